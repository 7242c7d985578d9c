/*
 * Drives Reader's menu jobs end to end: each test builds a window, clicks its buttons, lets a User
 * thread answer the dialogs that open, and checks dialog texts, button states and written files.
 * Fixtures come from the test classpath, outputs are deleted before they are written, and frames
 * are disposed after each test.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs run from Reader's window as a user runs them; User answers the dialogs. Files the
 * program writes go to the working directory, target/ under Maven.
 */
public class ReaderTest {

	static String res(String name) throws Exception {
		// Turns the classpath resource into a file path, since the file dialogs take a directory
		// and a name.
		return new File(ReaderTest.class.getResource("/" + name).toURI()).getPath();
	}

	static String out(String name) {
		File f = new File(name).getAbsoluteFile();
		// Deleting first keeps an output check from passing on a file from an earlier run.
		f.delete();
		return f.getPath();
	}

	static Reader start() throws Exception {
		Reader r = new Reader();
		r.editor();
		return r;
	}

	static Reader load(String file) throws Throwable {
		Reader r = start();
		User u = new User(User.file(file));
		User.click(r.main, "Load...");
		u.done();
		return r;
	}

	static String triggers(MapUnderstanding mu) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		mu.showTriggers(new PrintStream(b));
		return b.toString();
	}

	@After
	public void closeWindows() {
		// User answers any showing dialog, so a window left open would catch the next test's
		// steps.
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	@Test(timeout = 60000)
	public void loadShowsProtectionAndRefusesOtherFiles() throws Throwable {
		String[][] kinds = {
			{"gups.chk", "Protected with GUEdit beta by MapCrafter\nProtection Level: 50\nAuthor: Test Map"},
			{"prot.chk", "Protected with SCMToolkit by ToolSmith\nProtection Level: Encrypted"},
			{"edit.chk", "Protected with SCM/SCX Protector by Quillwright"},
			{"scum.chk", "Protected with Scum Protector 1.1 by Sentinel"}};
		Reader r = start();
		for (String[] kind : kinds) {
			User u = new User(User.file(res(kind[0])), User.press("OK"));
			User.click(r.main, "Load...");
			// Index 0 is the file dialog; index 1 is the message shown after the load.
			String shown = u.done().get(1);
			assertTrue(shown, shown.startsWith("Protected: " + kind[1]));
			// The same Reader is reused, so these states are the ones this load set.
			assertFalse(User.button(r.main, "Protect...").isEnabled());
			assertFalse(User.button(r.main, "Save CHK...").isEnabled());
			assertTrue(User.button(r.main, "Save...").isEnabled());
		}
		String text = out("notamap.chk");
		Files.write(Paths.get(text), "plain text".getBytes());
		User u = new User(User.file(text), User.press("OK"));
		User.click(r.main, "Load...");
		assertEquals("Error: 505: Start Load. class java.io.IOException:Not a map file\n", u.done().get(1));
	}

	@Test(timeout = 60000)
	public void saveWritesTheEditedArchiveUnderANewName() throws Throwable {
		String archive = res("map.scx"), target = out("edited.scx");
		Reader r = load(archive);
		// Closing the file dialog without choosing leaves the archive loaded, as the enabled
		// Protect button shows.
		User u = new User(User.close());
		User.click(r.main, "Load...");
		u.done();
		assertTrue(User.button(r.main, "Protect...").isEnabled());
		u = new User(User.type("OK", "9", "8", "7", "6", "5", "4", "3", "2"));
		User.click(r.main, "Change Player Colors...");
		u.done();
		// Three tries at Save: the archive itself, a name without .scm or .scx, then a fresh .scx;
		// a message follows each file dialog, hence indices 1, 3 and 5.
		u = new User(User.file(archive), User.press("OK"), User.file(out("edited.chk")), User.press("OK"),
			User.file(target), User.press("OK"));
		User.click(r.main, "Save...");
		List<String> seen = u.done();
		assertEquals("Error: 201: Cannot overwrite original.\n", seen.get(1));
		assertEquals("Error: 203: Filename should end in .scm or .scx (BroodWar only)\n", seen.get(3));
		assertEquals("Done: 399: Map '" + target + "' successfully written.\n", seen.get(5));

		Reader again = start();
		// A fresh Reader reads the written archive to prove the eight colours reached the file.
		again.loadMapFile(again.mu, target);
		assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 3, 2}, again.mu.getPlayerColors());
		// Copying the archive over the target leaves the two files byte for byte equal.
		Reader.copy(archive, target);
		assertArrayEquals(Files.readAllBytes(Paths.get(archive)), Files.readAllBytes(Paths.get(target)));
	}

	@Test(timeout = 60000)
	public void copySectionsImportsTheTickedGroupsFromAnArchive() throws Throwable {
		Reader r = load(res("ash.chk"));
		User u = new User(User.file(res("map.scx")), User.tick("Import Sections", "Terrain", "Player Colors"),
			User.press("OK"));
		User.click(r.main, "Copy Sections...");
		// The file dialog is 0, the section choice 1 and the error 2; the terrain reads 4
		// afterwards.
		assertEquals("Error: 602: Section copy failed. class MapUnderstanding$MapException:Lookup failed: Color\n",
			u.done().get(2));
		assertEquals(4, r.mu.getTerrain());
	}

	@Test(timeout = 60000)
	public void protectWritesTheAuthorAndTheNextStartRemembersIt() throws Throwable {
		// Starts with no status.dat so the remembered author can come only from this test.
		new File("status.dat").delete();
		Reader r = load(res("map.chk"));
		User u = new User(User.type("Full Protect(beta)", "Ann Author", "ann@example.org"), User.press("OK"));
		User.click(r.main, "Protect...");
		assertEquals("Done: 503: Protection Enabled.\n", u.done().get(1));
		String saved = out("protected.chk");
		u = new User(User.file(saved));
		User.click(r.main, "Save CHK...");
		u.done();

		u = new User(User.file(saved), User.press("OK"));
		User.click(r.main, "Load...");
		assertEquals("Protected: Protected with GUEdit beta by MapCrafter\nProtection Level: 50\n"
			+ "Author: Ann Author\nE-mail: ann@example.org\n\n", u.done().get(1));
		assertFalse(User.button(r.main, "Protect...").isEnabled());
		// Loading an unprotected map turns Protect back on; its dialog is closed unanswered.
		u = new User(User.file(res("map.chk")), User.close());
		User.click(r.main, "Load...");
		User.click(r.main, "Protect...");
		u.done();
		assertTrue(User.button(r.main, "Protect...").isEnabled());

		closeWindows();
		// Reload opens a new window, taken as the last frame; its Protect dialog shows the author
		// and e-mail given before.
		Reader.reload();
		Frame next = Frame.getFrames()[Frame.getFrames().length - 1];
		u = new User(User.file(res("map.chk")));
		User.click(next, "Load...");
		u.done();
		u = new User(User.close());
		User.click(next, "Protect...");
		assertEquals("User Info: Name\nAnn Author\nE-mail\nann@example.org\n", u.done().get(0));
	}

	@Test(timeout = 60000)
	public void triggersSaveAsTextAndLoadBackOnlyWithoutErrors() throws Throwable {
		Reader r = load(res("map.chk"));
		String text = out("triggers.txt");
		User u = new User(User.file(text), User.press("OK"));
		User.click(r.main, "Save Triggers...");
		assertEquals("Done: 599: Triggers written to '" + text + "' successfully.\n", u.done().get(1));
		String saved = new String(Files.readAllBytes(Paths.get(text)));
		assertTrue(saved, saved.contains("\nLeast Resources: Current player has the least 'Gas'.\n"));
		// The saved file is exactly what showTriggers prints for the loaded map.
		assertEquals(triggers(r.mu), saved);

		String faulty = out("faulty.txt");
		Files.write(Paths.get(faulty),
			saved.replace("'Zerg Zergling'", "'No Such Unit'").replace("'Hello there'", "'Bye'").getBytes());
		u = new User(User.file(faulty));
		User.click(r.main, "Load Triggers...");
		u.done();
		String errors = new String(Files.readAllBytes(Paths.get("errors.txt")));
		assertTrue(errors, errors.contains("Error in Condition line 5 Command: 'Player 1' commands 'at least' '5' 'No Such Unit'."));
		assertTrue(errors, errors.contains("There were 1 errors in loading. Triggers not changed."));
		// With any error the triggers stay as they were.
		assertEquals(saved, triggers(r.mu));

		// A text over line breaks with a doubled quote loads, and after a store and load prints
		// back the same.
		String edited = saved.replace("'Hello there'", "'+\r\nIt''s+\r\nopen'");
		Files.write(Paths.get(text), edited.getBytes());
		u = new User(User.file(text));
		User.click(r.main, "Load Triggers...");
		u.done();
		MapUnderstanding stored = new MapUnderstanding();
		stored.load(r.mu.store());
		assertEquals(edited, triggers(stored));

		// Importing the archive's triggers brings back the saved ones.
		u = new User(User.file(res("map.scx")), User.tick("Import Sections", "Triggers"));
		User.click(r.main, "Copy Sections...");
		u.done();
		stored.load(r.mu.store());
		assertEquals(saved, triggers(stored));
	}

	@Test(timeout = 60000)
	public void menuJobsReportWhatTheyCannotDo() throws Throwable {
		Reader r = load(res("ash.chk"));
		// Each of the three jobs shows only an error on this map, answered by one OK each.
		User u = new User(User.press("OK"), User.press("OK"), User.press("OK"));
		User.click(r.main, "Change Terrain Type...");
		User.click(r.main, "Change Player Colors...");
		User.click(r.main, "Repair Location Bug");
		assertEquals(List.of(
			"Error: 501: Conversion Impossible. Only Jungle, Desert, Ice, and Twilight can be converted. \n",
			"Error: 506: Player colors are only available in BroodWar maps.\n",
			"Error: 506: No corrupted locations detected.\n"), u.done());

		// The entries one and x make the two jobs report NumberFormatException under 408 and 409.
		u = new User(User.type("OK", "3", "one"), User.press("OK"), User.type("OK", "100", "x"), User.press("OK"));
		User.click(r.main, "Set Upgrades...");
		User.click(r.main, "Edit Costs...");
		List<String> seen = u.done();
		assertTrue(seen.get(1), seen.get(1).startsWith("Error: 408: java.lang.NumberFormatException"));
		assertTrue(seen.get(3), seen.get(3).startsWith("Error: 409: java.lang.NumberFormatException"));

		String target = out("fromchk.scx");
		// Saving to .scx after loading this CHK fixture ends in error 305.
		u = new User(User.file(target), User.press("OK"));
		User.click(r.main, "Save...");
		assertEquals("Error: 305: Save error writing '" + target + "'.\n", u.done().get(1));
	}
}
