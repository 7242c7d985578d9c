/*
 * A desktop AWT editor for map files: it loads a map into a MapUnderstanding, lets the user change
 * it through modal dialogs, and writes it back out. Loading checks the file's first bytes and
 * reads the map data either directly or after an external tool pulls the scenario entry out of an
 * archive. Saving writes that data to a scratch file, copies the original archive to the new name
 * and has the same tool add the scratch file to it. The user's name, e-mail and last loaded path
 * are serialized to a status file so the next run starts with them. A single main window holds the
 * buttons, and two Enabler groups switch them on and off as the map's loaded and protected state
 * changes.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Only username, useremail and infile take part in serialization; the frame, the current map, the
 * Enablers and option are transient, so a restored instance must have initFrame called before any
 * dialog is built.
 */
public class Reader implements Serializable {
	//Debug level, only settable from the command line when already non-zero.
	public static int debug=0;
	public static void main(String args[]) {
		if (debug!=0) {
			if (args.length>0) {
				try {
					debug=Integer.parseInt(args[0]);
				} catch (NumberFormatException e) {
					//Bad format is IGNORED!
				}
			}
		}
		// reload picks either a restored or a fresh instance and runs it; main itself never builds
		// the window.
		reload();
	}
	
	private final static String PROG_NAME="GUEdit 2.3 alpha 1";
	/**
	 * Scratch map-data file in the working directory, used both as the extraction target on load
	 * and as the source added back into the archive on save.
	 */
	private final static String IN_FILE="scenario.chk";	
	
	//Output Files
	private final static String TMP_FILE="scenario.out";
	/**
	 * Holds the serialized Reader that reload restores from on the next start.
	 */
	private final static String STAT_FILE="status.dat";
	
	/**
	 * Default folder for the save dialog, applied only when it exists on this machine.
	 */
	private final static String SC_MAPS="c:\\program files\\starcraft\\maps";	
	
	//use to emulate static global vars different instantiations should arrive at the same
	//val.
	String username=null;
	String useremail=null;
	
	/**
	 * AWT windows are not serialized; initFrame rebuilds this, and every dialog uses it as its
	 * owner.
	 */
	transient Frame main;
	

	/**
	 * Called from the constructor and again after deserialization, because readObject does not run
	 * this class's constructor and would leave main null.
	 */
	public void initFrame() {	
		main = new Frame(PROG_NAME);
		main.setSize(200,200);
	}	

	public Reader() {
		initFrame();
	}

	private void run() throws IOException	{
		System.err.println(PROG_NAME + " Copyright 2000 by MapCrafter");
		editor();
	}

	/**
	 * There are three routes to an instance: restore from STAT_FILE, a fresh Reader when that file
	 * is missing, or a fresh Reader when restoring fails. A failed restore silently drops the
	 * saved name, e-mail and path.
	 */
	public static void reload() {
		Reader r=null;
		try	{
			//Restore saved status if present
			File f=new File(STAT_FILE);
			if (f.exists()) {
				if (debug>5) {
					System.err.println(f.getName() + " exists");
				}
				try {
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
					r = (Reader) in.readObject();
					in.close();
					r.initFrame();		//remake old objects
				} catch (Exception e2) {
					r = new Reader();					
				}
			} else {
				r = new Reader();
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reader();
		}
		// An exception escaping the editor setup is printed and ends the process with exit status
		// -1.
		try {
			r.run();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * The argument is not written; the file gets this object's non-transient fields and overwrites
	 * the previous status file.
	 */
	private void saveStatus(int status) throws IOException {
		//Save Status Info...
		
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STAT_FILE));
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}		
	}

	/**
	 * Shows the code and message as "errno: errmsg" in a modal dialog titled Error. Because the
	 * dialog is modal, show() returns only after OK or the window's close button hides it.
	 */
	private void error(int errno,String errmsg) {
		error("Error",errno,errmsg);
	}
	
	/**
	 * The three-argument form lets callers reuse the same dialog for success notices, such as
	 * title Done with code 503.
	 */
	private void error(String errstr,int errno,String errmsg) {
		final Dialog d=new Dialog(main,errstr,true);
		Container p=new Panel();
		p.add(new Label(""+errno+": "+errmsg));
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		});
		p.add(ok);
		d.add(p);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.setVisible(false);
			}
		});
		d.pack();
		d.show();
	}
	
	/**
	 * Shows a multi-line message in a read-only text area instead of a single label, so long
	 * notices with line breaks stay readable.
	 */
	private void showText(String header,String msg) {
		final Dialog d=new Dialog(main,header,true);
		Container p=new Panel();
		p.setLayout(new BorderLayout());
		TextComponent t=new TextArea(msg);
		t.setEditable(false);
		p.add(t,BorderLayout.CENTER);
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		});
		p.add(ok,BorderLayout.SOUTH);
		d.add(p);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.setVisible(false);
			}
		});
		d.pack();
		d.show();
	}	

	/**
	 * Modal, so show() returns only once the dialog is hidden. Only the protect button copies the
	 * fields and sets option to 1; closing the window copies nothing and leaves option at 0.
	 */
	private void getUserInfo() {
		// Reset first so that closing the window without pressing the button reads as cancelled to
		// the caller.
		option=0;
		final Dialog d=new Dialog(main,"User Info",true);		
		Container p=new Panel();
		p.setLayout(new GridLayout(3,1));
		Container q=new Panel();
		q.add(new Label("Name"));
		final TextField t =new TextField(30);
		if (username != null) t.setText(username);
		q.add(t);
		p.add(q);
		q=new Panel();
		q.add(new Label("E-mail"));
		final TextField u=new TextField(40);
		if (useremail != null) u.setText(useremail);
		q.add(u);
		p.add(q);
		Button protect = new Button("Full Protect(beta)");
		protect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				username = t.getText();
				useremail = u.getText();
				option=1;
				d.setVisible(false);
			}
		});
		p.add(protect);
		d.add(p);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.setVisible(false);
			}
		});		
		d.pack();
		d.show();
	}
	
	/**
	 * A null array from getPlayerColors means this map has no colour data, which gives error 506
	 * and no dialog. Otherwise the array is edited in place and handed back through
	 * setPlayerColors.
	 */
	private void showPlayerColors(MapUnderstanding mu) {
		final int[] pcs = mu.getPlayerColors();
		
		if (pcs!=null) {		
			final Dialog d=new Dialog(main,"Player Colors",true);
			Container p=new Panel();
			p.setLayout(new BorderLayout());
			
			// Field index i-1 holds player i, matching the array slots 0 to 7.
			final TextField[] tf = new TextField[8];
			Container pc=new Panel();
			pc.setLayout(new GridLayout(-1,1));
			for (int i=1;i<=8;i++) {
				Container q=new Panel();
				q.add(new Label("Player "+i));
				tf[i-1]=new TextField(8);
				// Reads slots 0 to 7, so the array must have at least eight entries or building
				// the dialog throws.
				tf[i-1].setText(Integer.toString(pcs[i-1]));
				q.add(tf[i-1]);
				pc.add(q);
			}
			p.add(pc,BorderLayout.CENTER);
			TextComponent t =new TextArea("Key: \n00 = red \n01 = blue \n02 = teal \n03 = purple \n04 = orange \n05 = brown \n06 = white \n07 = yellow \n08 = green \n09 = pale yellow \n10 = tan \n11 = aqua(neutral color) \nAfter this point, may be different on different terrains \n12 = pale green \n13 = blueish gray \n14 = pale yellow(same as 09) \n15 = cyan \n17 = black \n");
			t.setEditable(false);
			p.add(t,BorderLayout.EAST);
			Container q=new Panel();
			Button ok = new Button("OK");
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					//Modify the data structure
					for (int i=0;i<8;i++) {
						try {
							pcs[i]=Integer.parseInt(tf[i].getText());
						} catch (Exception e2) {
							// A blank or non-numeric entry falls back to the slot index, so text
							// "abc" for Player 3 (i=2) stores colour 2.
							pcs[i]=i;		//Assume default color
						}
					}
					// A refusal from setPlayerColors shows error 504, and the dialog still closes,
					// so the edits are dropped.
					if (!mu.setPlayerColors(pcs)) error(504,"Unable set player colors. Player colors are only in SCXs.");
					d.setVisible(false);
				}
			});
			q.add(ok);
			Button cancel = new Button("Cancel");
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					d.setVisible(false);
				}
			});
			q.add(cancel);			
			p.add(q,BorderLayout.SOUTH);
			d.add(p);
			d.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					d.setVisible(false);
				}
			});		
			d.pack();
			d.show();						
		} else {
			error(506,"Player colors are only available in BroodWar maps.");
		}		
	}	
	
	/**
	 * All three fields start at 100 and are parsed only on OK. A non-integer entry or any
	 * exception from adjustUpgradeCosts is reported as error 409, and the dialog closes either
	 * way.
	 */
	private void editCosts(MapUnderstanding mu) {
		final Dialog d=new Dialog(main,"Adjust Costs",true);
		Container p=new Panel();
		p.setLayout(new BorderLayout());
		Container q=new Panel();
		q.setLayout(new GridLayout(-1,1));
		final TextField oretf = new TextField("100");
		final TextField gastf = new TextField("100");
		final TextField timetf = new TextField("100");
		Container one = new Panel();
		one.add(new Label("Ore Cost"));
		one.add(oretf);
		one.add(new Label("%"));
		q.add(one);
		Container two = new Panel();
		two.add(new Label("Gas Cost"));
		two.add(gastf);
		two.add(new Label("%"));
		q.add(two);
		Container three = new Panel();
		three.add(new Label("Time Cost"));
		three.add(timetf);
		three.add(new Label("%"));
		q.add(three);
		p.add(q,BorderLayout.CENTER);
		Container r=new Panel();
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				int ore = Integer.parseInt(oretf.getText());
				int gas = Integer.parseInt(gastf.getText());
				int time = Integer.parseInt(timetf.getText());
				// No range check happens here; the three percentages go to adjustUpgradeCosts as
				// typed.
				mu.adjustUpgradeCosts(ore,gas,time);
				} catch (Exception err) {
					error(409,err.toString());
				}
				d.setVisible(false);
			}
		});
		r.add(ok);
		Button cancel = new Button("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		});
		r.add(cancel);			
		p.add(r,BorderLayout.SOUTH);
		d.add(p);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.setVisible(false);
			}
		});		
		d.pack();
		d.show();
	}
	
	/**
	 * Parses player, minimum and maximum on OK and passes them unchecked to setUpgradeSettings.
	 * The meanings of 0 and -1 given in the labels are left to that method. Parse failures give
	 * error 408, and the dialog closes in every case.
	 */
	private void editUpgrades(MapUnderstanding mu) {
		//Prompt for parameters
		final Dialog d=new Dialog(main,"Set Upgrades",true);
		Container p=new Panel();
		p.setLayout(new BorderLayout());
		Container q=new Panel();
		q.setLayout(new GridLayout(-1,1));
		final TextField playertf = new TextField("0");
		final TextField mintf = new TextField("3");
		final TextField maxtf = new TextField("255");
		Container one = new Panel();
		one.add(new Label("Player (0=default)"));
		one.add(playertf);
		q.add(one);
		Container two = new Panel();
		two.add(new Label("Min Upgrade (-1=don't change)"));
		two.add(mintf);
		q.add(two);
		Container three = new Panel();
		three.add(new Label("Max Upgrade (-1=don't change)"));
		three.add(maxtf);
		q.add(three);
		p.add(q,BorderLayout.CENTER);
		Container r=new Panel();
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
				int player = Integer.parseInt(playertf.getText());
				int min = Integer.parseInt(mintf.getText());
				int max = Integer.parseInt(maxtf.getText());
				mu.setUpgradeSettings(player,min,max);
				} catch (Exception err) {
					error(408,err.toString());
				}
				d.setVisible(false);
			}
		});
		r.add(ok);
		Button cancel = new Button("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		});
		r.add(cancel);			
		p.add(r,BorderLayout.SOUTH);
		d.add(p);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.setVisible(false);
			}
		});		
		d.pack();
		d.show();
	}	

	/**
	 * Results of identify that loadMapFile switches on.
	 */
	private final static int MPQ_FILE_TYPE=2;
	private final static int CHK_FILE_TYPE=1;
	private final static int UNKNOWN_FILE_TYPE=0;
	
	/**
	 * Looks only at the first four bytes: a leading "MPQ" marks an archive and a leading "TYPE"
	 * marks raw map data.
	 */
	private int identify(String filename) throws IOException {
		RandomAccessFile in=new RandomAccessFile(filename, "r");
		byte[] bytes = new byte[4];
		in.read(bytes);
		in.close();
		// Decoded with the platform default charset; both markers are plain ASCII.
		String start = new String(bytes);
		if (start.startsWith("MPQ")) {
			return MPQ_FILE_TYPE;
		} else if (start.startsWith("TYPE")) {
			return CHK_FILE_TYPE;
		}
		
		return UNKNOWN_FILE_TYPE;
	}
	
	/**
	 * An unrecognised file becomes an IOException, which promptForFile passes on to the Load
	 * button's handler as error 505.
	 */
	public void loadMapFile(MapUnderstanding mu,String filename) throws IOException {
		int type;
		type=identify(filename);
		
		switch (type) {
			case MPQ_FILE_TYPE: readMPQ(mu,filename);break;
			case CHK_FILE_TYPE: readCHK(mu,filename);break;
			default: throw new IOException("Not a map file");
		}
	}
	
	/**
	 * The scratch file is deleted first so that a failed extraction leaves nothing to load,
	 * instead of quietly reloading the previous map.
	 */
	private void readMPQ(MapUnderstanding mu,String filename) throws IOException {
		File f;
		f=new File(IN_FILE);
		if (f.exists()) f.delete();
		try {
			System.out.println("Starting...");
			// The command is passed as an array, so each argument reaches the process whole even
			// when the path has spaces. It extracts the archive entry named staredit\ plus
			// IN_FILE, and IN_FILE is then read from the working directory.
			String[] cmd={"mpq2k\\mpq2k","e",filename,"staredit\\"+IN_FILE};
			Process p=Runtime.getRuntime().exec(cmd);
			final InputStream in = p.getInputStream();
			//Display Output Thread
			(new Thread("outreader") {
				public void run() {
					try {
						byte[] buf=new byte[80];
						int avail=0;
						int readed=0;
						while (readed != -1) {
							avail=in.available();
							// With nothing reported available, it asks for one byte, which blocks
							// until output arrives or the stream ends; larger requests are capped
							// at the 80-byte buffer.
							if (avail <=0) avail=1;
							if (avail > buf.length) avail=buf.length;
							// read returns -1 at end of stream, which ends the loop; the print
							// loop runs zero times for that value.
							readed=in.read(buf,0,avail);
							for(int i=0;i<readed;i++) {
								System.out.print((char)buf[i]);
							}
							System.out.flush();
						}
					} catch (Exception e) { }
					System.out.println();
				}
			}).start();
			// The exit status is not checked here; success is judged later by whether readCHK can
			// read IN_FILE.
			p.waitFor();
			in.close();
			readCHK(mu,IN_FILE);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to start or wait for the tool triggers a repair attempt. If files were
			// moved into place, the user is asked to retry; otherwise the error is shown as 405.
			if (attemptInstallationRepair()) {
				error("Install Error Corrected",404,"Installation repaired. Try again.");
			} else {
				error(405,"Unable to start mpq2k. "+e.getClass()+":"+e.getMessage());
			}
		}
	}
	
	//Prompts for a map file name.	Returns the file selected as a result.
	public String promptForFile(MapUnderstanding mu) throws IOException {
		// getFile() is null when the dialog is cancelled. The concatenated path is therefore built
		// before that check but used only after it.
		FileDialog chooser = new FileDialog(main,"Load Map",FileDialog.LOAD);
		chooser.show();
		String filename=chooser.getDirectory()+chooser.getFile();
		if (chooser.getFile()!=null) {
			// Paths containing a double quote are refused with error 401 and null is returned; any
			// other chosen path is loaded and returned.
			if (filename.indexOf('\"')==-1) {
				loadMapFile(mu,filename);
			} else {
				error(401,"Filename cannot contain quotes(\"). Rename the map first.");
				filename = null;
			}
			return filename;
		}
		return null;
	}
	
	//Prompts for triggers to Load. Places them in the structure.
	public void loadTriggers(MapUnderstanding mu) throws IOException {
		// Parse diagnostics go to errors.txt in the working directory, which is overwritten on
		// every trigger load. The local named debug hides the static debug level inside this
		// method.
		FileDialog chooser = new FileDialog(main,"Load Trigger Text",FileDialog.LOAD);
		chooser.show();
		String filename=chooser.getDirectory()+chooser.getFile();
		if (chooser.getFile()!=null) {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			final PrintWriter debug = new PrintWriter(new FileWriter("errors.txt"));
			try {
				mu.parseTriggers(in,debug);
			} finally {
				in.close();
				debug.close();
			}
		}
	}
	
	//Prompts for triggers to Save.  Places them in a text file.
	public void saveTriggers(MapUnderstanding mu) throws IOException {
		FileDialog chooser = new FileDialog(main,"Save Trigger Text",FileDialog.SAVE);
		chooser.show();
		String filename=chooser.getDirectory()+chooser.getFile();
		if (chooser.getFile()!=null) {
			PrintStream out = new PrintStream(new FileOutputStream(filename));
			mu.showTriggers(out);
			out.close();
			// Success is reported through the error dialog under the title Done with code 599.
			error("Done",599,"Triggers written to '"+filename+"' successfully.");
		}
	}
	
	/**
	 * Returns true only when the tool's files were found loose in the working directory and copied
	 * into the mpq2k subfolder. If all four files are already in the subfolder it returns false
	 * quietly. Every other layout shows error 402, and a failed copy shows error 403.
	 */
	private boolean attemptInstallationRepair() {
		if (!new File("mpq2k\\mpq2k.exe").exists() && new File("mpq2k.exe").exists()) {
			try {
				File f = new File("mpq2k");
				if (!f.exists()) f.mkdir();
				// The folder is checked after mkdir, so a plain file already using that name is
				// reported as error 404.
				if (!f.isDirectory()) {
					//Error
					error(404,"Directory create failed.");
					return false;
				} else {
					copy("mpq2k.exe","mpq2k\\mpq2k.exe");
					copy("lmpqapi.dll","mpq2k\\lmpqapi.dll");
					copy("storm.dll","mpq2k\\storm.dll");
					copy("staredit.exe","mpq2k\\staredit.exe");			
					return true;
				}
			} catch (IOException e) {
				error(403,"File error fixing installation. "+e.getClass()+":"+e.getMessage());
				return false;
			}
		} else if (new File("mpq2k\\mpq2k.exe").exists() &&
			  new File("mpq2k\\lmpqapi.dll").exists() &&
			  new File("mpq2k\\storm.dll").exists() &&
			  new File("mpq2k\\staredit.exe").exists()) {
			return false;	//Assume something else is wrong
		}
		error(402,"MPQ2K not installed correctly.");
		return false;
	}

	/**
	 * option carries getUserInfo's result, 1 for confirmed and 0 for closed. mu is the map being
	 * edited; editor creates it before the menu exists.
	 */
	transient int option=0;
	transient MapUnderstanding mu=null;
	
	/**
	 * mapNoProtect holds the editing buttons, which work only on a loaded, unprotected map.
	 * mapNoLoaded holds Save, which needs only a loaded map.
	 */
	transient Enabler mapNoProtect;
	transient Enabler mapNoLoaded;
	
	//Used to enable/disable groups of components
	private class Enabler {
		private boolean status;
		public boolean getStatus() {
			return status;
		}
		public void setStatus(boolean status) {
			this.status=status;
			updateComponents();
		}
	
		private Vector components = new Vector();
		
		public void add(Component c) {
			components.add(c);
			c.setEnabled(status);
		}
	
		private void updateComponents() {
			Enumeration e=components.elements();
			while (e.hasMoreElements()) {
				((Component)e.nextElement()).setEnabled(status);
			}
		}
	}
	
	private void showMenu() {
		// The groups must exist before the buttons are added to them; they are rebuilt each time
		// the menu is built, since they are transient.
		mapNoProtect=new Enabler();
		mapNoLoaded=new Enabler();
				
		Container p=new Panel();
		p.setLayout(new GridLayout(-1,1));
		Button load = new Button("Load...");
		load.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String chosen=promptForFile(mu);
					// A cancelled or refused choice returns null and leaves infile at the last
					// loaded path, which later becomes the copy source for Save.
					if (chosen!=null) infile=chosen;
					setButtonStatus();
				} catch (IOException err) {
					error(505,"Start Load. "+err.getClass()+":"+err.getMessage());
				}
			}
		});
		p.add(load);
		Button prot = new Button("Protect...");
		prot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getUserInfo();
				// option is non-zero only after the protect button. The status file is written
				// before protecting, and a write failure is reported as error 507 but does not
				// stop the protection.
				if (option!=0) {
					try {
						saveStatus(option);
					} catch (IOException err) {
						error(507,"Unable to save "+STAT_FILE+". "+err.getClass()+":"+err.getMessage());
					}
					mu.setName(username);
					mu.setEMail(useremail);
					mu.fullProtect();
					error("Done",503,"Protection Enabled.");
					// Once mu reports itself protected, this disables the mapNoProtect group,
					// leaving Load, Save and Quit usable.
					setButtonStatus();
				}
			}
		});
		mapNoProtect.add(prot);
		p.add(prot);
		Button changeTerrain = new Button("Change Terrain Type...");
		changeTerrain.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int t=mu.getTerrain();
				// Only terrain codes 4 to 7 open the changer; these are the four codes the
				// changer's choice list produces.
				if (t>=4 && t<=7) showTerrainChanger();
				else error(501,"Conversion Impossible. Only Jungle, Desert, Ice, and Twilight can be converted. ");
			}
		});
		mapNoProtect.add(changeTerrain);
		p.add(changeTerrain);				
		Button setUpgrades = new Button("Set Upgrades...");
		setUpgrades.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editUpgrades(mu);
			}
		});
		mapNoProtect.add(setUpgrades);		
		p.add(setUpgrades);
		Button editCosts = new Button("Edit Costs...");
		editCosts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editCosts(mu);
			}
		});
		mapNoProtect.add(editCosts);		
		p.add(editCosts);
		Button playerColors = new Button("Change Player Colors...");
		playerColors.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPlayerColors(mu);
			}
		});
		mapNoProtect.add(playerColors);		
		p.add(playerColors);
		Button repairbug = new Button("Repair Location Bug");
		repairbug.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// true means at least one location was removed. Both outcomes use the same dialog,
				// and only the title and code differ.
				if (mu.repairLocationStrings()) {
					error("Success",505,"1 or more locations deleted.");
				} else {
					error(506,"No corrupted locations detected.");
				}
			}
		});
		mapNoProtect.add(repairbug);		
		p.add(repairbug);
		Button loadTriggers = new Button("Load Triggers...");
		loadTriggers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					loadTriggers(mu);
				} catch (IOException err) {
					error(503,"Error loading triggers. "+err.getClass()+":"+err.getMessage());
				}
			}
		});
		mapNoProtect.add(loadTriggers);		
		p.add(loadTriggers);		
		Button saveTriggers = new Button("Save Triggers...");
		saveTriggers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					saveTriggers(mu);
				} catch (IOException err) {
					error(504,"Error saving triggers. "+err.getClass()+":"+err.getMessage());
				}
			}
		});
		mapNoProtect.add(saveTriggers);
		p.add(saveTriggers);
		Button copySections = new Button("Copy Sections...");
		copySections.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					copySection();
				} catch (IOException err) {
					error(505,"Error copying sections: "+err.getClass()+":"+err.getMessage());
				}
			}
		});
		mapNoProtect.add(copySections);
		p.add(copySections);						
		Button saveChk = new Button("Save CHK...");
		saveChk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//This saves it as a .chk file for Starcraft
				FileDialog chooser = new FileDialog(main,"Save CHK",FileDialog.SAVE);
				chooser.show();
				String filename=chooser.getDirectory()+chooser.getFile();
				if (chooser.getFile()!=null) {
					writeCHK(filename);
				}
			}
		});
		mapNoProtect.add(saveChk);
		p.add(saveChk);
		Button saveMap = new Button("Save...");
		saveMap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current map is written to the scratch file first, because promptForSaveFile
				// adds that file into the copied archive. The save dialog opens only when the
				// scratch file exists.
				writeCHK(IN_FILE);
				File f = new File(IN_FILE);
				if (f.exists()) {
					try {
						promptForSaveFile();
					} catch (IOException err) {
						error(503,"Error in saving...");
					}
				}
			}
		});
		// Save belongs to the loaded-only group, so a map can still be saved after it is
		// protected.
		mapNoLoaded.add(saveMap);		
		p.add(saveMap);
		
		Button quit = new Button("Quit (No Save)");
		quit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		p.add(quit);
		
		// Closing the main window exits at once, with the same effect as Quit and no save.
		main.add(p);
		main.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});		
		
		setButtonStatus();
		main.pack();
		main.show();
	}

	/**
	 * For example, a loaded but protected map gives mapNoProtect false and mapNoLoaded true. With
	 * no map loaded, both groups are false. It runs when the menu is built, after each load and
	 * after protecting.
	 */
	private void setButtonStatus() {
		mapNoProtect.setStatus(mu.isLoaded() && !mu.isProtected());
		mapNoLoaded.setStatus(mu.isLoaded());
	}

	private void showTerrainChanger() {
		//Prompt for TERRAIN Type
		final Dialog d=new Dialog(main,"Terrain Changer",true);
		Container p=new Panel();
		p.setLayout(new GridLayout(2,1));
		final Choice choice = new Choice();
		choice.add("Jungle");
		choice.add("Desert");
		choice.add("Ice World");
		choice.add("Twilight");
		p.add(choice);
		Button convert = new Button("Convert Terrain");
		convert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Maps the choice index onto terrain codes, so Jungle at index 0 becomes 4 and
				// Twilight at index 3 becomes 7. Choosing the current terrain just closes the
				// dialog.
				int tt=choice.getSelectedIndex()+4;
				if (tt!=mu.getTerrain()) {
					if (mu.convertTerrain(tt)) {
					//Success
						showText("Warning","550: Conversion done.\nTerrain conversion is not very exact.\nYou need to open the map in StarEdit and correct\nany terrain errors and fix any misplaced units and doodads.");
					} else {
					//Conversion Impossible, expect no changes		
						error(501,"Conversion Impossible. Only Jungle, Desert, Ice, and Twilight can be converted. ");
					}
				}
				d.setVisible(false);
			}
		});		
		p.add(convert);
		d.add(p);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.setVisible(false);
			}
		});		
		d.pack();
		d.show();
	}
	
	/**
	 * Loads the chosen map into a separate MapUnderstanding, so the open map in mu is untouched
	 * until sections are imported from u's store.
	 */
	private void copySection() throws IOException {
		MapUnderstanding u=new MapUnderstanding();
		promptForFile(u);
		try {
			showCopySection(u.getMap());
		} catch (Exception e) {
			e.printStackTrace();
			error(601,"Error in copy "+e.getClass()+":"+e.getMessage()+".");
		}
	}

	/**
	 * Each ticked group copies its listed sections from store into mu, in order. A MapException
	 * stops the rest of that group with error 602, but later groups still run. Player Unit
	 * Restrictions belongs to both settings groups, so ticking both copies it twice.
	 */
	@SuppressWarnings("deprecation")
	private void showCopySection(final Understanding.MapStore store) {
		
		//Prompt for Flags
		final Dialog d=new Dialog(main,"Copy Sections",true);
		Container p=new Panel();
		p.setLayout(new GridLayout(-1,1));
		
		final Checkbox terrain = new Checkbox("Terrain");
		p.add(terrain);
		final Checkbox triggers = new Checkbox("Triggers");
		p.add(triggers);
		final Checkbox color = new Checkbox("Player Colors");
		p.add(color);
		final Checkbox psetup = new Checkbox("Player Setup");
		p.add(psetup);
		final Checkbox units = new Checkbox("Units");
		p.add(units);
		final Checkbox scsetting = new Checkbox("StarCraft Settings");
		p.add(scsetting);
		final Checkbox bwsetting = new Checkbox("Broodwar Settings");
		p.add(bwsetting);
										
		//Then Copy/Import
		Button op = new Button("Import Sections");
		op.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					
					if (terrain.getState()) {
						try {
							mu.copySection("Tileset",store);						
							mu.copySection("Dimensions",store);
							mu.copySection("ISOM",store);
							mu.copySection("TILE",store);
							mu.copySection("MTXM",store);
							mu.copySection("Fog Of War",store);																		
							mu.copySection("Doodads",store);
							mu.copySection("Thingy",store);							
						} catch (MapUnderstanding.MapException err) {
							error(602,"Section copy failed. "+err.getClass()+":"+err.getMessage());
						}
					}
					
					if (triggers.getState()) {
						try {
							mu.copySection("WAVs",store);
							mu.copySection("Triggers",store);														
							mu.copySection("Briefing",store);
							mu.copySection("Locations",store);																		
							mu.copySection("Strings",store);
							mu.copySection("Forces",store);
							mu.copySection("Scenario",store);
							mu.copySection("Switches",store);							
							mu.copySection("UPUS",store);
							mu.copySection("UPRP",store);
						} catch (MapUnderstanding.MapException err) {
							error(602,"Section copy failed. "+err.getClass()+":"+err.getMessage());
						}
					}
					
					if (color.getState()) {
						try {
							mu.copySection("Color",store);
						} catch (MapUnderstanding.MapException err) {
							error(602,"Section copy failed. "+err.getClass()+":"+err.getMessage());
						}
					}
					
					if (psetup.getState()) {
						try {
							mu.copySection("Race",store);
							mu.copySection("Slot Control",store);
							mu.copySection("StarEdit Owner",store);							
						} catch (MapUnderstanding.MapException err) {
							error(602,"Section copy failed. "+err.getClass()+":"+err.getMessage());
						}
					}
					
					if (units.getState()) {
						try {
							mu.copySection("Units",store);																
						} catch (MapUnderstanding.MapException err) {
							error(602,"Section copy failed. "+err.getClass()+":"+err.getMessage());
						}
					}
					
					if (scsetting.getState()) {
						try {
							mu.copySection("Player Unit Restrictions",store);															
							mu.copySection("Player Upgrade Restrictions",store);
							mu.copySection("Player Technology Restrictions",store);
							mu.copySection("Unit Settings",store);
							mu.copySection("Upgrade Settings",store);
							mu.copySection("Technology Settings",store);
						} catch (MapUnderstanding.MapException err) {
							error(602,"Section copy failed. "+err.getClass()+":"+err.getMessage());
						}
					}
					
					if (bwsetting.getState()) {
						try {
							mu.copySection("Player Unit Restrictions",store);															
							mu.copySection("Player Upgrade Restrictions Extended",store);
							mu.copySection("Player Technology Restrictions Extended",store);
							mu.copySection("Unit Settings Extended",store);
							mu.copySection("Upgrade Settings Extended",store);
							mu.copySection("Technology Settings Extended",store);
						} catch (MapUnderstanding.MapException err) {
							error(602,"Section copy failed. "+err.getClass()+":"+err.getMessage());
						}
					}					
				}	catch (Exception excpt) {
					excpt.printStackTrace();
				}
				d.setVisible(false);
			}
		});
		p.add(op);
				
		
		d.add(p);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.setVisible(false);
			}
		});		
		d.pack();
		d.show();
	}	

	public void mainMenu() throws IOException {
		showMenu();
	}


	/**
	 * Path of the last loaded map. It is not transient, so it is stored in the status file.
	 * promptForSaveFile uses it as the archive to copy and as the one name that may not be
	 * overwritten.
	 */
	String infile=null;
	/**
	 * A fixed value keeps an existing status file readable across rebuilds, as long as the
	 * serialized fields stay compatible.
	 */
	private static final long serialVersionUID = 8959264854951834821L;

	/**
	 * Repeats the save dialog until the user cancels or gives an acceptable name. For example, the
	 * original file gives error 201, "map.txt" gives error 203, and a name containing a quote
	 * gives error 202, and each reopens the dialog. After the tool runs, the loop ends whether the
	 * save succeeded or not.
	 */
	public void promptForSaveFile() throws IOException {		
		//Bring Up a File Save Box
		FileDialog chooser = new FileDialog(main,"Save Map",FileDialog.SAVE);
		File f = new File(SC_MAPS);
		if (f.exists()) {
			chooser.setDirectory(SC_MAPS);
		}
		
		String filename=null;
		boolean done=false;
		//Ask again until a valid name is given or the dialog is cancelled
		while(!done) {
			chooser.show();
			filename=chooser.getDirectory()+chooser.getFile();
			if (chooser.getFile()!=null) {
				if (!filename.equals(infile)) {
					if (filename.indexOf('\"')==-1) {
						if (filename.toLowerCase().endsWith(".scx") || filename.toLowerCase().endsWith(".scm")) {
							// The original archive is copied to the target first, so every other
							// entry in it carries over; the tool then adds IN_FILE into the copy
							// as the staredit\ scenario entry.
							copy(infile,filename);
					
							String c[]={"mpq2k\\mpq2k","a",filename,IN_FILE,"staredit\\"+IN_FILE};
							Process p=Runtime.getRuntime().exec(c);
							final InputStream in = p.getInputStream();
							//Display Output Thread
							(new Thread("outreader") {
								public void run() {
									try {
										byte[] buf=new byte[80];
										int avail=0;
										int readed=0;
										while (readed != -1) {
											avail=in.available();
											if (avail <=0) avail=1;
											if (avail > buf.length) avail=buf.length;
											readed=in.read(buf,0,avail);
											for(int i=0;i<readed;i++) {
												System.out.print((char)buf[i]);
											}
											System.out.flush();
										}
									} catch (Exception e) { e.printStackTrace(); }
									System.out.println();
								}
							}).start();
							try {
								// Success is judged by the tool's exit status and the target file
								// existing after the tool exits.
								if (p.waitFor()==0 && new File(filename).exists()) {
									error("Done",399,"Map '"+filename+"' successfully written.");
								} else {
									error(305,"Save error writing '"+filename+"'.");
								}
							} catch (Exception e) {
								e.printStackTrace();
								error(306,"Error running mpq2k "+e.getClass()+":"+e.getMessage()+".");
							}
							done=true;
						} else {
							error(203,"Filename should end in .scm or .scx (BroodWar only)");	
						}			
					} else {
						error(202,"Filename cannot contain quotes(\").");							
					}
				} else {
					error(201,"Cannot overwrite original.");
				}
			} else {
				done=true;
			}
		}
	}

	public void editor() throws IOException {
		// Each run starts with an empty MapUnderstanding, so the editing buttons start disabled
		// until a map is loaded.
		mu=new MapUnderstanding();			
		mainMenu();
	}

/**
 * Sizes the buffer from the file length cast to int and fills it with one read call.
 */
private byte[] readFile(String filename) throws IOException {
	byte[] bytes;

	RandomAccessFile in = new RandomAccessFile(filename, "r");

    bytes = new byte[(int) in.length()];
    in.read(bytes);
    in.close();                                   
    return bytes;
  }
  
	/**
	 * Every exception is printed and shown as error 406 but not passed on, so callers cannot tell
	 * that a load failed, and mu keeps whatever state load() left it in. Because of this,
	 * readMPQ's catch only sees failures from starting or waiting on the tool.
	 */
	public void readCHK(MapUnderstanding mu,String infile) {
		//This reads the file.
		try {
			byte[] indata;
			indata=readFile(infile);

			if (debug>0) System.err.println("Debug mode: "+debug);
			
			// load receives the whole file as bytes; parse problems come back as exceptions and
			// end up as error 406 below.
			mu.load(indata);

		
			//Dump on debug mode
			if (debug>0) {
				mu.dump();
				// Level 1 and above dumps the parsed map; above 5 the strings are printed as well.
				if (debug>5) {
					mu.showStrings();
				}
			}
			
			// 0 means unprotected and shows nothing. The negative codes name other protection
			// tools, 1 shows this program's stored info, and any other value is reported as an
			// unknown version of this program.
			switch (mu.getProtectionVersion()) {
				case -3:
					showText("Protected","Protected with SCMToolkit by ToolSmith\n"+mu.getSTInfo());break;
				case -2:
					showText("Protected","Protected with SCM/SCX Protector by Quillwright");break;
				case -1:
					showText("Protected","Protected with Scum Protector 1.1 by Sentinel");break;
				case 1:
					showText("Protected","Protected with GUEdit beta by MapCrafter\n"+mu.getGUInfo());break;
				case 0:
					break;
				default:
					showText("Protected","Protected with GUEdit Unknown Version\n"+mu.getGUInfo());break;					
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			error(406,"Unable to read "+infile+". "+e.getClass()+":"+e.getMessage());
		} 
	}

	/**
	 * Serializes the current map with store and overwrites outfile. Write failures are shown as
	 * error 502 and not passed on, so the callers carry on afterwards.
	 */
	public void writeCHK(String outfile) {
		//This saves the file.
			byte[] outdata=mu.store();
			if (debug>2) System.err.println("New Size "+outdata.length);			
			try {
				FileOutputStream out = new FileOutputStream(outfile);
				try {
					out.write(outdata);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				error(502,"Unable to write "+outfile+". "+e.getClass()+":"+e.getMessage());
			}
	}
	
	/**
	 * Reads the whole source into memory, then writes it over outfile, cutting off whatever outfile
	 * held past it.
	 */
	public static void copy(String infile,String outfile) throws IOException	{
		RandomAccessFile in = new RandomAccessFile(infile, "r");

 		byte[] bytes = new byte[(int)in.length()];
    	in.read(bytes);
    	in.close();

		RandomAccessFile out = new RandomAccessFile(outfile, "rw");
		try {
			out.write(bytes);
			out.setLength(bytes.length);
		} finally {
			out.close();
		}		
	}
}
