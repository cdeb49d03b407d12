/*
 * Builds a small status window and, on a background thread, turns command-line arguments (source
 * directory, destination directory, output list file, a flag string and an optional age in days)
 * into a text list of source entries. The constructor lays out the window and starts the worker
 * thread. The worker validates the arguments, reporting the first problem in red, then matches
 * each source entry against the mask and writes one line per chosen entry according to the mode
 * letter. Distinct and delete modes walk each entry's tree to check that no file is newer than the
 * age cutoff. The worker and the window's exit handlers share the volatile _exit flag as a stop
 * request and reply.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import kmi.guiutil.GUI;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

public class FileListerFrame extends JFrame {

	// The most recently constructed frame.
	//
	static FileListerFrame primaryFrame = null;

	JPanel contentPane;
	JToolBar toolBar = new JToolBar();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	/**
	 * The three labels are static, so every frame instance shares them; the worker thread writes
	 * source, destination and status text into them.
	 */
	static JLabel sourceBar = new JLabel();
	static JLabel destBar = new JLabel();
	static JLabel statusBar = new JLabel();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenu3 = new JMenu();
	JMenuItem jMenuItem6 = new JMenuItem();
	JMenu jMenuF = new JMenu();
	JMenuItem jMenuItemFX = new JMenuItem();

	/**
	 * Raw arguments, read by the worker in this order: srcdir, destdir, outlist, flags, agedays.
	 */
	String[] _args;

	String _srcDir = null;
	String _destDir = null;
	String _outList = null;
	/**
	 * Non-null while a worker is running; the worker clears it when it finishes after an error,
	 * and the exit handlers clear it after their wait.
	 */
	private MasterThread _master = null;

	private boolean _distinct = false;
	private boolean _deletelist = false;

	/**
	 * Stop request shared between the worker and the event thread: a failed check or an exit
	 * handler sets it true, and the worker sets it back to false when it ends after an error,
	 * which releases the handlers' wait loop.
	 */
	private volatile boolean _exit = false;
	/**
	 * Latches after the first errorMsg, so later status text cannot overwrite the error.
	 */
	private boolean _error = false;

	/**
	 * Newest modification time seen by dirScan in the current entry; distinct mode uses it to date
	 * the destination name.
	 */
	long _newestFileTime = 0;
	String _newestFileName = null;
	/**
	 * Records the file that stopped a scan by being newer than _cutoffTime.
	 */
	long _cutoffFileTime = 0;
	String _cutoffFileName = null;

	String _flags = "";
	String _atype = null;
	String _subdirMask = null;

	long _age = 0;
	long _currentTime = 0;
	/**
	 * Threshold in milliseconds; it equals the start time when no age is given, so then only files
	 * stamped after the start time stop a scan.
	 */
	long _cutoffTime = 0;

	BufferedWriter _out = null;

	// File names skipped while scanning (Windows thumbnail cache).
	//
	String[] _exceptions = { "Thumbs.db" };

	/**
	 * Minimum accepted age, in days.
	 */
	private static final long MIN_AGE = 30;

	// Construct the frame
	public FileListerFrame(String[] akargs) {
		super();

		// Needed so processWindowEvent receives the window-closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		_args = akargs;
		try {
			jbInit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		primaryFrame = this;
	}

	// Component initialization
	private void jbInit() throws Exception	{

		// Set the display.
		//
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);

		setIconImage(Toolkit.getDefaultToolkit().getImage(FileListerFrame.class.getResource("kmilogo.gif")));
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(800, 150));
		this.setTitle("KMI File Lister");

		sourceBar.setBackground(Color.black);
		sourceBar.setForeground(Color.blue);
		sourceBar.setText("Source:");
		destBar.setBackground(Color.black);
		destBar.setForeground(Color.blue);
		destBar.setText("Dest:");
		statusBar.setBackground(Color.black);
		statusBar.setForeground(Color.black);
		statusBar.setText("Ready");
		jPanel2.setLayout(new GridLayout(3, 1, 5, 5));
		jPanel3.setLayout(borderLayout4);
		jMenu3.setText("Help");
		jMenuItem6.addActionListener(new FileListerFrame_aboutButton_actionAdapter(this));
		jMenuItem6.setText("About");
		jMenuF.setText("File");
		jMenuItemFX.setText("Exit");
		jMenuItemFX.addActionListener(new FileListerFrame_exit_actionAdapter(this));
		jPanel3.add(jMenuBar1, BorderLayout.NORTH);
		jPanel3.add(toolBar, BorderLayout.SOUTH);
		contentPane.add(jPanel3, BorderLayout.NORTH);
		contentPane.add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(sourceBar);
		jPanel2.add(destBar);
		jPanel2.add(statusBar);
		jMenuBar1.add(jMenuF);
		jMenuBar1.add(jMenu3);
		jMenu3.add(jMenuItem6);
		jMenuF.add(jMenuItemFX);

		// The worker starts as the last step of setup, after the labels it writes to have been
		// built.
		if (_master == null)
			{
			_exit = false;
			_error = false;

			_master = new MasterThread(this);
			_master.start();
			}

		}

	// This is the wildcard matcher.
	//
	private boolean wildcardMatch(String pattern, String filename) {

		// A null mask matches every name.
		if (pattern == null)	return true;

		// A NUL end marker is appended to both strings; the final state becomes true only when the
		// name's marker meets the mask's marker, which forces the whole name to be consumed.
		String name = filename + (char)0;
		String mask = pattern + (char)0;

		int mask_len = mask.length();

		// State rows: temp[j] is true when the first j mask characters can match the name
		// characters read so far, and match is the row after the current character. Matching is
		// case-sensitive.
		boolean[] match = new boolean[mask_len + 1];
		boolean[] temp = new boolean[mask_len + 1];

		temp[0] = true;
		for (int i = 0; i < name.length(); i++)
			{
			char nameschar = name.charAt(i);
			match = new boolean[mask_len + 1];

			for (int j = 0; j < mask_len; j++)
				{
				char maskschar = mask.charAt(j);

				// A '*' lets the state skip ahead within the same row as an empty match, chaining
				// through consecutive stars because j rises. It can also consume the current
				// character, either staying put or moving on.
				if (temp[j] && maskschar == '*')	temp[j + 1] = true;
				if (temp[j] && maskschar == nameschar)	match[j + 1] = true;
				if (temp[j] && maskschar == '?')	match[j + 1] = true;
				if (temp[j] && maskschar == '*')	match[j] = true;
				if (temp[j] && maskschar == '*')	match[j + 1] = true;
				}

			temp = match;
			}

		// Example: mask "a*" against "ab" becomes "a*\0" and "ab\0". After 'a' state 1 is set,
		// after 'b' states 1 and 2, and the final NUL moves state 2 to 3, so match[3] is true.
		return match[mask_len];
	}

	// Scan the directories and find the newest file.
	//
	boolean dirScan(String full_fn, Vector list, int level, String distinct_dir)	{

		int i;
		boolean skip;
		long fs;

		// Returns false on a stop request, on any file newer than the cutoff, or on an unreadable
		// directory; true means every file checked is at or before the cutoff.
		if (_exit)	return false;

		// Every visited path, file or directory, is appended to list before any check.
		list.add(full_fn);

		File lf = new File(full_fn);

		if (!lf.isDirectory())
			{
			String pn = full_fn.substring(full_fn.lastIndexOf(File.separator) + 1);

			skip = false;
			for (i = 0; i < _exceptions.length; i++)
				{
				// Names in _exceptions are compared ignoring case and skip both time checks.
				if (pn.equalsIgnoreCase(_exceptions[i]) )	{
					skip = true;
					}
				}

			if (skip)	{
				return true;
				}

			fs = lf.lastModified();

			// The newest time is recorded before the cutoff test, so a file that stops the scan
			// also counts as the newest.
			if (fs > _newestFileTime)
				{
				_newestFileTime = fs;
				_newestFileName = full_fn;
				}

			// See if we have the cutoff time ready.
			//
			if (fs > _cutoffTime)
				{
				_cutoffFileTime = fs;
				_cutoffFileName = full_fn;

				return false;
				}
			}

		if (lf.isDirectory())
			{
			String[] s1 = lf.list();

			// An unreadable folder cannot show that its files are old enough.
			if (s1 == null)	return false;

			for (i = 0; i < s1.length; i++) {

				// With distinct_dir set, plain files are still checked at every level, but only
				// subdirectories with that name (in any case) are descended; with "Data",
				// entry/Data is walked and entry/Other is not.
				if ( distinct_dir == null || !(new File(full_fn + File.separator + s1[i])).isDirectory()
						|| s1[i].equalsIgnoreCase(distinct_dir) ) {

					statusMsg("Scanning: " + full_fn + File.separator + s1[i]);

					// A false from any child ends the whole walk at once.
					if ( !dirScan(full_fn + File.separator + s1[i], list, level + 1, distinct_dir) )	return false;
					}
				}
			}

		return true;
		}

	// Close down on "Exit" from the Menu bar
	public void fileExit_actionPerformed(ActionEvent e) {

		// Asks the running worker to stop and polls once a second until the worker clears _exit on
		// its way out.
		if (_master != null)
			{
			_exit = true;

			while (_exit)	{
				Misc.sleep(1000);
				}

			_master = null;
			}

		System.exit(0);
 		}

	// Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		// Same stop handshake as the Exit menu item.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)	{

			if (_master != null)
				{
				_exit = true;

				while (_exit)
					{
					Misc.sleep(1000);
					}

				_master = null;
				}

			System.exit(0);
			}
	}

	// Show the About box from the Help menu
	void aboutButton_actionPerformed(ActionEvent e) {

		GUI.info(
			"KMI File Lister Program - v1.2\n" +
			"Copyright (c) 2012-2013, Example Systems, Inc.\n\n" +
			"Params: srcdir destdir outlist flags (agedays)\n" +
			"Flags: D = Distinct, I = Indistinct, X = Delete\n" +
			"Flag character followed by a subdirectory name mask that can include\n" +
			"\"*\" and \"?\" characters as well as standard characters." );
	}

	/**
	 * Once an error is shown, status text is ignored so the error stays visible.
	 */
	public void statusMsg(String msg)	{
		if (_error)	return;
		statusBar.setText(msg);
		statusBar.setForeground(Color.black);
	}

	public void errorMsg(String msg)	{
		// Only the first error is shown; later errors are dropped.
		if (!_error)	{
			statusBar.setText(msg);
			statusBar.setForeground(Color.red);
			_error = true;
		}
	}

	public void sourceMsg(String msg)	{

		sourceBar.setText(msg);
	}

	public void destMsg(String msg)	{

		destBar.setText(msg);
	}

	public void listMsg(String msg)	{
	}

	// Main loop of the program.
	//
	private static class MasterThread extends Thread	{

		private final FileListerFrame frame;

		private MasterThread(FileListerFrame frame) {

			this.frame = frame;
			}

		public void run()	{

			// With no arguments the thread clears its own state and ends, leaving the error on
			// screen until the window is closed.
			if (frame._args.length == 0)	{

				frame.errorMsg("Params: srcdir destdir outfile flags (agedays)");
				frame._exit = false;
				frame._master = null;
				return;
				}

			frame._srcDir = frame._args[0];
			frame.sourceMsg("Source: " + frame._srcDir);
			File srcfile = new File(frame._srcDir);

			// A failed check sets _exit, but validation goes on; errorMsg keeps only the first
			// message, so the earliest problem is the one shown.
			if (frame._srcDir.endsWith(File.separator))	{

				frame.errorMsg("Src: Cannot end with slash");
				frame._exit = true;
				}

			if (!srcfile.exists())	{

				frame.errorMsg("Src: Directory does not exist");
				frame._exit = true;
				}

			if (!srcfile.isDirectory())	{

				frame.errorMsg("Src: Is not a directory");
				frame._exit = true;
				}

			frame._destDir = null;
			File destdirectory = null;

			if (frame._args.length >= 2)
				{
				frame._destDir = frame._args[1];
				frame.destMsg("Dest: " + frame._destDir);
				destdirectory = new File(frame._destDir);

				if (frame._destDir.endsWith(File.separator))
					{
					frame.errorMsg("Dest: Cannot end with slash");
					frame._exit = true;
					}

				if (!destdirectory.exists())
					{
					frame.errorMsg("Dest: Directory does not exist");
					frame._exit = true;
					}

				if (!destdirectory.isDirectory())
					{
					frame.errorMsg("Dest: Is not a directory");
					frame._exit = true;
					}

				// Exactly two arguments is an error, so a run that proceeds always has a
				// destination.
				if (frame._args.length == 2)
					{
					frame.errorMsg("Params: srcdir destdir outfile flags (agedays)");
					frame._exit = true;
					}
				}

			frame._outList = null;
			File outlist = null;

			if (frame._args.length >= 3)
				{
				frame._outList = frame._args[2];
				frame.listMsg("List: " + frame._outList);
				outlist = new File(frame._outList);

				if (frame._outList.endsWith(File.separator))
					{
					frame.errorMsg("Output list: Cannot end with slash");
					frame._exit = true;
					}

				if (outlist.isDirectory())
					{
					frame.errorMsg("Output list: Is a directory!");
					frame._exit = true;
					}

				if (frame._args.length == 3)
					{
					frame.errorMsg("Params: srcdir destdir outfile flags (agedays)");
					frame._exit = true;
					}
				}

			frame._distinct = false;
			frame._deletelist = false;

			if (frame._args.length >= 4)
				{
				frame._flags = frame._args[3];

				// The first flag character picks the mode and the rest is the mask, so "D*" gives
				// distinct mode with mask "*".
				frame._atype = frame._flags.substring(0,1);

				if (frame._atype.equalsIgnoreCase("D"))
					{
					frame._distinct = true;
					frame._deletelist = false;
					}
				else if (frame._atype.equalsIgnoreCase("I"))
					{
					frame._distinct = false;
					frame._deletelist = false;
					}
				else if (frame._atype.equalsIgnoreCase("X"))
					{
					frame._distinct = true;
					frame._deletelist = true;
					}
				else
					{
					frame.errorMsg("Params: srcdir destdir outfile flags(D=Distinct, I=Indistinct, X=Delete)Mask");
					frame._exit = true;
					}

				// If we are deleting a snapshot list then we absolutely need
				//	the age!
				//
				if (frame._deletelist)
					{
					if (frame._args.length == 4)
						{
						frame.errorMsg("Params: srcdir destdir outfile flags (agedays)");
						frame._exit = true;
						}
					}

				if (!frame._exit)	{

					if (frame._flags.length() < 2)	{

						frame.errorMsg("Flags: No file mask defined");
						frame._exit = true;
						}

					frame._subdirMask = frame._flags.substring(1);
					}

				}

			frame._age = 0;
			frame._currentTime = System.currentTimeMillis();
			frame._cutoffTime = frame._currentTime;

			if (frame._args.length >= 5)	{

				frame._age = Misc.atol(frame._args[4]);

				if (frame._age < MIN_AGE)	{

					frame.errorMsg("Age: Minimum age is " + MIN_AGE + " days");
					frame._exit = true;
					}

				// Days become milliseconds in long arithmetic: 30 days gives 30 * 86,400,000 =
				// 2,592,000,000 ms, and the cutoff lies that far before the start time.
				frame._age = frame._age * 24 * 60 * 60 * 1000;
				frame._cutoffTime = frame._currentTime - frame._age;

				}

			// By now _age is in milliseconds, or 0 when no age was given, so this catches delete
			// mode without a fifth argument.
			if (frame._deletelist)	{
				if (frame._age < MIN_AGE)	{
					frame.errorMsg("Delete mode specified without an age");
					frame._exit = true;
					}
				}

			if (!frame._exit)	{

				try {

					// FileWriter creates the output list or truncates an existing one.
					frame._out = new BufferedWriter(new FileWriter(frame._outList));
					}

				catch (IOException ex)	{

					frame.errorMsg("Create: " + ex.toString());
					frame._exit = true;
					}

				// The body runs once, because its last step sets _exit; a stop request during the
				// scan ends the entry loop early but still closes the file.
				while (!frame._exit)	{

					frame._newestFileTime = 0;
					frame._newestFileName = null;
					frame._cutoffFileTime = 0;
					frame._cutoffFileName = null;

					String[] s2 = srcfile.list();

					for (int td = 0; td < s2.length && !frame._exit; td++)	{

						// The mask is tested against the whole path, source directory included, so
						// a mask without a leading '*' must spell out that path.
						if (frame.wildcardMatch(frame._subdirMask, frame._srcDir + File.separator + s2[td]) )	{

							if (frame._atype.equalsIgnoreCase("D"))	{

								String distinct_dir = null;

								frame.statusMsg("Scanning: " + frame._srcDir + File.separator + s2[td]);

								frame._newestFileTime = 0;
								Vector ff = new Vector();

								// Only list the directory when the scan did not hit the cutoff time.
								//
								if (frame.dirScan(frame._srcDir + File.separator + s2[td], ff, 0, "Data") && destdirectory != null)	{

									String difn = frame._destDir + File.separator + s2[td];

									String dfn = difn;

									try {
										boolean exists = false;

										// The first four, next two and next two characters of the
										// short name form the year, month and day, so dest/name
										// becomes dest/name-YYYY-MM-DD, dated by the entry's
										// newest file.
										String shortName = (new LocalCalendar(frame._newestFileTime)).toShortFileName();

										dfn += "-";
										String y4 = shortName.substring(0, 4);
										dfn += y4;
										dfn += "-";
										String mm = shortName.substring(4, 6);
										dfn += mm;
										dfn += "-";
										String dd = shortName.substring(6, 8);
										dfn += dd;

										// If that dated folder already exists, the line is written
										// with a leading ';'.
										if ( (new File(dfn)).exists() )	exists = true;

										if (exists)
											{
											frame._out.write(";" + frame._srcDir + File.separator + s2[td] + " " + dfn);
											}
										else
											{
											frame._out.write(frame._srcDir + File.separator + s2[td] + " " + dfn);
											}

										frame._out.newLine();
										}

									catch (IOException ex)	{

										frame.errorMsg("Distinct: " + ex.toString());
										frame._exit = true;
										}
									}

								}

							else if (frame._atype.equalsIgnoreCase("I"))	{

								try {
									// Indistinct mode does no scan and writes the source path and
									// dest/name for every matching entry.
									frame._out.write(frame._srcDir + File.separator + s2[td] + " " + frame._destDir + File.separator + s2[td]);
									frame._out.newLine();
									}

								catch (IOException ex)	{

									frame.errorMsg("Indistinct: " + ex.toString());
									frame._exit = true;
									}

								}

							else if (frame._atype.equalsIgnoreCase("X"))
								{
								frame.statusMsg("Scanning: " + frame._srcDir + File.separator + s2[td]);

								Vector ff = new Vector();

								// Delete mode walks the whole tree with no subdirectory filter and
								// lists the entry only when no file is newer than the cutoff.
								if (!frame.dirScan(frame._srcDir + File.separator + s2[td], ff, 0, null))
									{
									}
								else if (destdirectory != null)
									{
									try	{
										frame._out.write(frame._srcDir + File.separator + s2[td]);
										frame._out.newLine();
										}

									catch (IOException ex)	{

										frame.errorMsg("Deleting: " + ex.toString());
										frame._exit = true;
										}

									}

								}

							}

						}

					try	{
						frame._out.flush();
						frame._out.close();
						}

					catch (IOException ex)	{

						frame.errorMsg(ex.toString());
						frame._exit = true;
						}

					finally	{
						try	{ frame._out.close(); } catch (IOException ex)	{ }
						}

					frame._out = null;
					frame._exit = true;

					}

				}

			// A run without errors exits the program after ten seconds. After an error the thread
			// instead resets _exit and _master, which keeps the window open with the message and
			// releases any exit handler's wait loop.
			if (!frame._error)	{

				Misc.sleep(10000);
				System.exit(0);
				}

			frame._exit = false;
			frame._master = null;

			}
		}

	/**
	 * Forwards the Exit menu item to fileExit_actionPerformed.
	 */
	class FileListerFrame_exit_actionAdapter implements ActionListener {
		FileListerFrame adaptee;

		FileListerFrame_exit_actionAdapter(FileListerFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.fileExit_actionPerformed(e);
		}
	}

	/**
	 * Forwards the About menu item to aboutButton_actionPerformed.
	 */
	class FileListerFrame_aboutButton_actionAdapter implements ActionListener {
		FileListerFrame adaptee;

		FileListerFrame_aboutButton_actionAdapter(FileListerFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.aboutButton_actionPerformed(e);
		}
	}

}
