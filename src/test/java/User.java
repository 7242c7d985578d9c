import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plays the user in Reader's window. The steps answer the modal dialogs in the order they open,
 * from a thread of their own, and keep the text that each dialog showed.
 */
class User {

	final List<String> seen = new ArrayList<>();
	private final Set<Dialog> answered = new HashSet<>();
	private final Thread thread;
	private volatile Throwable failure;

	@SafeVarargs
	User(Consumer<Dialog>... steps) {
		thread = new Thread(() -> {
			try {
				for (Consumer<Dialog> step : steps) {
					Dialog d = next();
					seen.add(text(d));
					answered.add(d);
					step.accept(d);
				}
			} catch (Throwable t) {
				failure = t;
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Waits until every step has run; a step that failed fails the caller. */
	List<String> done() throws Throwable {
		thread.join(20000);
		if (thread.isAlive()) throw new AssertionError("dialogs still expected; seen " + seen);
		if (failure != null) throw failure;
		return seen;
	}

	/** The next dialog to show: one not answered yet, or answered and shown again since. */
	private Dialog next() throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			answered.removeIf(d -> !d.isShowing());
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && !answered.contains(w)) {
					Thread.sleep(100);
					return (Dialog)w;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog opened");
	}

	static String text(Container c) {
		StringBuilder sb = new StringBuilder(c instanceof Dialog ? ((Dialog)c).getTitle() + ": " : "");
		for (Component k : c.getComponents()) {
			if (k instanceof Label) sb.append(((Label)k).getText()).append('\n');
			else if (k instanceof TextComponent) sb.append(((TextComponent)k).getText()).append('\n');
			else if (k instanceof Container) sb.append(text((Container)k));
		}
		return sb.toString();
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) found.add(type.cast(k));
			if (k instanceof Container) found.addAll(all((Container)k, type));
		}
		return found;
	}

	static Button button(Container c, String label) {
		for (Button b : all(c, Button.class))
			if (b.getLabel().equals(label)) return b;
		throw new AssertionError("no button " + label);
	}

	/** Clicks an enabled button; its handler runs in the calling thread. */
	static void click(Container c, String label) {
		Button b = button(c, label);
		if (!b.isEnabled()) throw new AssertionError(label + " is greyed out");
		for (ActionListener l : b.getActionListeners())
			l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
	}

	/** Clicks a button of the dialog on the event thread, as a mouse click would. */
	static Consumer<Dialog> press(String label) {
		return d -> {
			button(d, label);
			EventQueue.invokeLater(() -> click(d, label));
		};
	}

	/** Fills the dialog's text fields in order, then presses the button. */
	static Consumer<Dialog> type(String label, String... values) {
		return d -> {
			List<TextField> fields = all(d, TextField.class);
			for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
			press(label).accept(d);
		};
	}

	/** Ticks the named boxes, then presses the button. */
	static Consumer<Dialog> tick(String label, String... boxes) {
		return d -> {
			for (Checkbox b : all(d, Checkbox.class))
				for (String name : boxes)
					if (b.getLabel().equals(name)) b.setState(true);
			press(label).accept(d);
		};
	}

	/** Chooses the file in a file dialog. */
	static Consumer<Dialog> file(String path) {
		return d -> {
			File f = new File(path).getAbsoluteFile();
			FileDialog fd = (FileDialog)d;
			fd.setDirectory(f.getParent() + File.separator);
			fd.setFile(f.getName());
			fd.setVisible(false);
		};
	}

	/** Closes the window without pressing anything. */
	static Consumer<Dialog> close() {
		return d -> d.setVisible(false);
	}
}
