/*
 * Runs a board test over a serial link from a Swing frame and records each result as a line in a
 * CSV log. Run Test asks for the operator's initials and the board serial, reusing them for 12
 * hours and 15 minutes. A worker thread then runs a fixed sequence: discharge, GPS check, supply
 * voltage, VCAP_BOT, a logged charge watch and a final discharge. It reaches the board only
 * through command(), which queues text in outMsg and waits for lines in responseVec; a
 * ConnectionThread drains outMsg, splits incoming bytes into lines and routes ACCEL lines to the
 * three channel fields. The static _cfg holds both settings and per-run state, and Merge folds the
 * per-board .cfg result files in TestDir into one CSV.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.UserMsg;

/**
 * 
 * Main frame of the Q8SCBoardTester program.
 */

public class Q8SCBoardTesterFrame extends JFrame
{

	JPanel contentPane;

	ImageIcon wizardIcon;
	ImageIcon helpIcon;
	ImageIcon openIcon;

	JTextArea textArea = new JTextArea();
	JTextArea consoleArea = new JTextArea();

	/**
	 * Static pane that kScroller scrolls for addToGUI and that is handed to updateGUIDisplay;
	 * textArea and consoleArea get their own panes in jbInit.
	 */
	public static JScrollPane jScrollPane1 = new JScrollPane();
	ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);

	JButton setupButton = new JButton();
	JButton dataButton = new JButton();
	JButton aboutButton = new JButton();

	JToolBar toolBar = new JToolBar();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();

	JPanel lowerPanel = new JPanel();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();

	JLabel statusBar = new JLabel();
	JLabel unitBar = new JLabel();

	JLabel c1 = new JLabel("Ch1:");
	JTextField ch1 = new JTextField();
	JLabel c2 = new JLabel("Ch2:");
	JTextField ch2 = new JTextField();
	JLabel c3 = new JLabel("Ch3:");
	JTextField ch3 = new JTextField();

	/**
	 * Created anew for each run in startButton_actionPerformed; the stop button and failTest reach
	 * it through this field.
	 */
	ConnectionThread conThread;

	/**
	 * Lines received from the board, added by ConnectionThread and taken oldest-first by
	 * command(); the Vector's own locking is what makes the cross-thread add and remove work.
	 */
	Vector responseVec = new Vector();
	/**
	 * Commands waiting to go out, added by command() and sent one per pass by ConnectionThread.
	 */
	Vector outMsg = new Vector();

	/**
	 * Shown in textArea at startup, while _version is the one the About box shows.
	 */
	String version = "1.0";

	LogFile logFile;

	FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
	JTextField statusField = new JTextField();
	private String _cfgName = null;// config file name
	/**
	 * Loaded from Q8SCBoardTester.cfg in the user's home directory; besides settings it carries
	 * per-run INITIALS, BOARDSN and the timestamps, and it is static so dataButton_actionPerformed
	 * can reach it through the class.
	 */
	public static ConfigFile _cfg = null;
	private Q8SCBoardTesterFrame _testGUI = null;

	public static JButton _startButton = new JButton();
	public static JButton _stopButton = new JButton();
	public static JButton _mergeButton = new JButton();

	final static int TEST_NORMAL = 0x0;
	final static int TEST_PASS = 0x1;
	final static int TEST_FAIL = -0x1;

	public static Object _sync = new Object();

	String _baseDir = null;

	String _version = "1.6";

	/**
	 * Operator initials and board serial of the current run, also mirrored into _cfg; reportTime
	 * is set to NA on each start.
	 */
	String initials = null;
	String boardSN = null;
	String reportTime = null;

	int count = 0;

	// Construct the frame

	public Q8SCBoardTesterFrame()
	{
		// Enables window events so processWindowEvent receives them and the listener added in
		// jbInit sees windowClosing.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try
		{
			// A failure here (a missing resource or an unwritable config file) is only printed;
			// the frame is still built, but _testGUI then stays null.
			jbInit();
			textArea.append("Version = " + version + "\n");
			// The setup button passes this as the ParamEditor owner.
			_testGUI = this;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Component initialization

	private void jbInit() throws Exception
	{
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				Q8SCBoardTesterFrame.class.getResource("kmilogo.gif")));
		wizardIcon = new ImageIcon(Q8SCBoardTesterFrame.class
				.getResource("Wizard.gif"));
		helpIcon = new ImageIcon(Q8SCBoardTesterFrame.class
				.getResource("help.gif"));
		openIcon = new ImageIcon(Q8SCBoardTesterFrame.class
				.getResource("open.gif"));
		contentPane = (JPanel) getContentPane();
		contentPane.setLayout(borderLayout1);
		setSize(new Dimension(600, 500));

		
		setTitle("Q8SCBoardTester");

		textArea.setBorder(BorderFactory.createRaisedBevelBorder());
		textArea.setText("");
		
		consoleArea.setBorder(BorderFactory.createRaisedBevelBorder());
		consoleArea.setText("");
		 
		JScrollPane pane = new JScrollPane(textArea);
		JScrollPane pane1 = new JScrollPane(consoleArea);
		setupButton.setIcon(wizardIcon);
		setupButton.addActionListener(new Q8SCBoardTesterFrame_setupButton_actionAdapter(
				this));
		setupButton.setToolTipText("Setup Q8 Test");
		dataButton.setIcon(openIcon);
		dataButton.addActionListener(new Q8SCBoardTesterFrame_dataButton_actionAdapter(
				this));
		dataButton.setToolTipText("Data folder");
		aboutButton.setIcon(helpIcon);
		aboutButton.addActionListener(new Q8SCBoardTesterFrame_aboutButton_actionAdapter(
				this));
		aboutButton.setToolTipText("Help");
		_startButton
				.addActionListener(new Q8SCBoardTesterFrame_startButton_actionAdapter(
						this));
		_stopButton
				.addActionListener(new Q8SCBoardTesterFrame_stopButton_actionAdapter(
						this));
		_stopButton.setText("Stop Test");
		_stopButton.setToolTipText("Stop Test Power/Dust board via the test fixture");
		_startButton.setText("Run Test");
		_startButton.setToolTipText("Test Power/Dust board via the test fixture");
		_mergeButton
				.addActionListener(new Q8SCBoardTesterFrame_mergeButton_actionAdapter(
						this));
		_mergeButton.setText("Merge");
		_mergeButton.setToolTipText("Merge any unprocessed test results to CSV");
		statusBar.setBackground(Color.black);
		statusBar.setForeground(Color.red);
		statusBar.setText("Ready");
		unitBar.setBackground(Color.black);
		unitBar.setForeground(Color.black);
		unitBar.setText("Idle");

		contentPane.add(toolBar, BorderLayout.NORTH);
		toolBar.add(setupButton);
		toolBar.addSeparator();

		contentPane.add(lowerPanel, BorderLayout.CENTER);

		lowerPanel.setLayout(borderLayout2);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pane.setPreferredSize(new Dimension(400, 195));
		pane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pane1.setPreferredSize(new Dimension(400, 195));
		jPanel1.setLayout(new BorderLayout());

		textArea.setEditable(false);		
		textArea.setPreferredSize(new Dimension(400, 200));

		consoleArea.setEditable(false);		
		consoleArea.setSize(new Dimension(400, 195));

		// textArea holds the step-by-step PASS/FAIL summary at the top; consoleArea below it
		// echoes every raw line that command() consumes.
		jPanel1.add(pane, BorderLayout.PAGE_START);
		jPanel1.add(pane1, BorderLayout.CENTER);

		jPanel2.setLayout(flowLayout1);

		jPanel2.add(_startButton);
		jPanel2.add(_stopButton);

		// Filled by ConnectionThread from ACCEL lines once the test is complete; each run's start
		// resets them to white.
		ch1.setColumns(12);
		ch2.setColumns(12);
		ch3.setColumns(12);
		jPanel2.add(ch1);
		jPanel2.add(ch2);
		jPanel2.add(ch3);
		
		lowerPanel.add(jPanel1, BorderLayout.NORTH);
		lowerPanel.add(jPanel2, BorderLayout.SOUTH);

		// Closing goes through SymWindow and a confirmation; DO_NOTHING_ON_CLOSE keeps the window
		// open when the user answers no.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new SymWindow(this));

		// get the base program directory
		_baseDir = System.getProperty("user.dir");

		// Created empty on first run, before ConfigFile reads it from the same path.
		File cfgFile = new File(System.getProperty("user.home")
				+ File.separatorChar + "Q8SCBoardTester.cfg");

		if (!cfgFile.exists())
			cfgFile.createNewFile();

		_cfgName = System.getProperty("user.home") + File.separatorChar
				+ "Q8SCBoardTester.cfg";

		_cfg = new ConfigFile(_cfgName);
		_cfg.read();
		// Zeroing both times at startup makes the first Run Test after launch prompt for initials
		// and serial, because now is never below 0 plus the window.
		_cfg.setValue("LASTINITIALSTIME", "0");
		_cfg.setValue("LASTBOARDTIME", "0");

		// The path has a default here, but merge reads CSVFile without one; logFile keeps the path
		// read at startup even if the setting is edited later.
		String CSVFilename = _cfg.getValue("CSVFile", "C:\\Temp\\SCBoardResults.csv");

		logFile = new LogFile(CSVFilename);

	}// end jbInit()

	// Asks for confirmation before exiting when the window is closed
	void TesterFrame_windowClosing(WindowEvent e)
	{
		try
		{
			exitApplication();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Exits the JVM only on a yes; otherwise nothing changes and the window stays open.
	 */
	void exitApplication()
	{
		if (GUI.getYesNo("Exit the Tester program?", "Really??"))
		{
			this.setVisible(false);
			this.dispose();
			System.exit(0);
		}
	}

	public void fileExit_actionPerformed(ActionEvent e)
	{
		System.exit(0);
	}

	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
	}

	/**
	 * Only sets the connection thread's stop flag; a running test sequence is not interrupted, so
	 * its pending command() calls wait out their timeouts.
	 */
	void stopButton_actionPerformed(ActionEvent e)
	{
		if (conThread != null) conThread.end();
	}

	void startButton_actionPerformed(ActionEvent e)
	{
		// Initials are reused when last entered under 12 hours ago (1000*60*60*12 = 43,200,000
		// ms); otherwise the user is asked, and cancelling returns before anything starts.
		initials = null;
		long lastTime = _cfg.getLong("LASTINITIALSTIME", 0L);
		if( System.currentTimeMillis() < (lastTime+(1000L*60L*60L*12L)))
		{
			initials = _cfg.getValue("INITIALS");
		}
		
		if (initials == null)
		{
			initials = GUI.getString("Enter your initials here",
					"Who are you?");
			if (initials == null)
				return;
		}
		// Storing the time restarts the 12-hour window on every run; TESTSTARTTIME becomes the
		// first field of the CSV line.
		_cfg.setValue("INITIALS", initials);
		_cfg.setValue("LASTINITIALSTIME", ""+System.currentTimeMillis());
		_cfg.setValue("TESTSTARTTIME", ""+System.currentTimeMillis());

		boardSN = null;
		long lastBoard = _cfg.getLong("LASTBOARDTIME", 0L);
		// Same scheme for the serial with a 15-minute window (900,000 ms), so several runs on one
		// board in a row need no re-entry.
		if( System.currentTimeMillis() < (lastBoard+(1000L*60L*15L)))
		{
			boardSN = _cfg.getValue("BOARDSN");
		}
		
		if (boardSN == null)
		{
			boardSN = GUI
					.getString("Enter SN here", "SN");
			if (boardSN == null)
				return;
		}
		_cfg.setValue("BOARDSN", boardSN);
		_cfg.setValue("LASTBOARDTIME", ""+System.currentTimeMillis());

		reportTime = "NA";

		// The sequence runs on its own thread because command() blocks for seconds at a time;
		// Swing components are updated directly from it.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				
				ch1.setBackground(Color.white);
				ch2.setBackground(Color.white);
				ch3.setBackground(Color.white);
				updateGUIDisplay(jScrollPane1, null, null);
				// The early returns go through failTest, which re-enables these buttons itself;
				// the other paths reach the end of run().
				_startButton.setEnabled(false);
				_stopButton.setEnabled(true);

				System.out.println("Creating port...");
				DataConnection con = null;
				BufferedWriter testFile = null;

				// Port name comes from COM (default COM1), at 115200 baud with the framing string
				// 8N1N.
				con = new SimpleSerialPort(_cfg.getValue("COM", "COM1"), 115200, "8N1N");

				try
				{
					System.out.println("connecting..");
					con.connect();

					// This x goes straight to the port before the connection thread exists; every
					// later command passes through outMsg.
					con.getOutputStream().write("x".getBytes());
					
					conThread = new ConnectionThread(Q8SCBoardTesterFrame.this, con);
					conThread.start();

					System.out.println("writing ?...");

					int timeouts = 0;
					int bytesAvail = 0;
					int respCnt = 0;

					count = 0;
					
					int subState = 1;

					byte[] buf = new byte[256];
					byte[] eventBuf = new byte[256];

					ArrayList eventList = new ArrayList();
					ArrayList eventRespList = new ArrayList();

				
					Misc.sleep(1000L);
					
					textArea.append("Starting discharge and checking voltage... ");
					
					// With match 0 the whole reply line comes back and is dropped; the call still
					// consumes that line, so the next command reads its own reply.
					command(con, "d", 0);
										
					Misc.sleep(3000L);
					// Match 6 means the reply must have exactly six space-separated tokens; the
					// sixth is returned and its V suffix is stripped before parsing.
					String volts = command(con, "3", 6);
					
					volts = volts.replace("V", "");
					double val = Misc.atod(volts);
					
					// Polls every 3 s until the reading is at or below DischargeLimit (default 0.5
					// V); a board not there within two minutes, as long as the charge is watched
					// below, fails.
					long dTime = System.currentTimeMillis();
					while(val > Misc.atod(_cfg.getValue("DischargeLimit",".5")))
					{   
						if (System.currentTimeMillis() > (dTime+(1000L*60L*2L)))
						{
							textArea.append("FAIL\n");
							failTest(con, "Discharge failed.");
							return;
						}
						Misc.sleep(3000L);
						volts = command(con, "3", 6);
						volts = volts.replace("V", "");
						val = Misc.atod(volts);
						   
					}
					
					textArea.append("PASS\n");

					textArea.append("Programming GPS engine to receive NMEA data stream: ");

					Misc.sleep(1000L);
					// Match 2 returns the second token of a two-token reply, and only the exact
					// string True passes.
					String gpsOk = command(con, "g", 2);
				    if( !gpsOk.equals("True") ) 
				    {
					   textArea.append("Fail\n");
					   failTest(con, "GPS read/ping failed.");
					   return;
				    }
					textArea.append("Pass\n");
				   
					
					// Verify VDD 3.3V
					textArea.append("Verifying Voltages: ");
				    
					volts = command(con, "0", 6);
				
					volts = volts.replace("V", "");
					val = Misc.atod(volts);
				
					// Passes within ±1% of VDDL_Volts, so with the default 3.3 the reading must be
					// between 3.267 and 3.333 inclusive.
					if( !(val >= Misc.atod(_cfg.getValue("VDDL_Volts", "3.3")) * 0.99) || !(val <= Misc.atod(_cfg.getValue("VDDL_Volts", "3.3")) * 1.01)) 
					{
					   textArea.append("FAIL\n");
					   failTest(con, "VDDL Volts read failed.");
					   return;
					}
					
					textArea.append("PASS\n");
					System.out.println("Verifying voltage:" + volts);
					
					

					// Verify VCAP- below .25V
					textArea.append("Verifying VCAP_BOT below .25v:");
					
					String vcap = command(con, "4", 6);
					System.out.println("Response: " + vcap);
                   	Misc.sleep(1000L);
               
					volts = vcap.replace("V", "");
										
					val = Misc.atod(volts);
					System.out.println("val: " + val);
					// The reading must be strictly below VCAP_BOTLimit (default .25); a reading
					// equal to the limit fails.
					if( !(val < Misc.atod(_cfg.getValue("VCAP_BOTLimit", ".25"))))
					{
						textArea.append(" FAIL\n" );
						failTest(con, "VCAP BOT Limit read failed.");
						return;
						
					}
					
					textArea.append(" PASS\n");
					System.out.println("VCAP: "+volts);
					
					textArea.append("Deactivating discharge and monitoring VCAP+ and VCAP_BOT:");
					
					// c ends the discharge so the capacitors start charging; every reading from
					// here on goes to the test file.
					command(con, "c", 0);
					
					Misc.sleep(500L);

					new File("/temp/").mkdirs();
					// One file per run, named by the current millisecond time; each value is
					// flushed at once so the file holds every reading taken so far if the run ends
					// early.
					testFile = new BufferedWriter(new FileWriter("/temp/"+System.currentTimeMillis()+"_test.txt"));

					try
				    {
					   volts=command(con, "3", 6);
	 				   volts = volts.replace("V", "");
					   
					   testFile.write(volts);
					   testFile.newLine();
					   testFile.flush();
					 
					   // A fixed two-minute window that keeps sampling whatever the readings are;
					   // each pass takes the 1 s sleep plus the command's own wait.
					   long bTime = System.currentTimeMillis();
					 
					   while( System.currentTimeMillis() < (bTime+(1000L*60L*2L)))
			           {
				          Misc.sleep(1000L);
					      volts = command(con, "3", 6);
						  volts = volts.replace("V", "");
					 	  testFile.write(volts);
				   		  testFile.newLine();
						  testFile.flush();
					  }
				    }
					
					catch(Exception  e)
				    {   
					   textArea.append("Failed to create/write log file...");
					   failTest(con, "Failed to read/write log File.");
					   testFile.close();
				       return;
				    }
	   
					   volts = command(con, "3", 6);
					   volts = volts.replace("V", "");
				  	   testFile.write(volts);
					   testFile.newLine();
					   testFile.flush();

					// Halfway check: with the default VCAPFull of 7.35 the per-cell target is 7.35
					// / 3 = 2.45 V, so a reading below 1.225 V after the first window fails.
					if( Misc.atod(volts) < (Misc.atod(_cfg.getValue("VCAPFull", "7.35")) / 3.0) / 2.0) 
					{
						textArea.append("FAIL\n" + volts + " volts. SC's not charging fast enough... Quitting.\n");
						failTest(con, "SC Charge failed");
						testFile.close();
						return;
					}

					// Keeps logging each second until the reading reaches the full per-cell
					// target, 2.45 V with the default VCAPFull. A board that took the two minutes to
					// reach half of it gets two more for the rest, and fails when not there by then.
					long cTime = System.currentTimeMillis();
					while((Misc.atod(volts) < (Misc.atod(_cfg.getValue("VCAPFull", "7.35")) / 3.0)))
					{
						if (System.currentTimeMillis() > (cTime+(1000L*60L*2L)))
						{
							textArea.append("FAIL\n" + volts + " volts. SC's not charging to full... Quitting.\n");
							failTest(con, "SC Charge failed");
							testFile.close();
							return;
						}
				         Misc.sleep(1000L);
					 	 volts = command(con, "3", 6);
						 volts = volts.replace("V", "");
					  	 testFile.write(volts);
						 testFile.newLine();
						 testFile.flush();
					 	 System.out.println("VCAP charging: " + volts);
					}
					testFile.close();
					textArea.append("PASS\n");
					
					textArea.append("Activating discharge: PASS\n");
					
					// The PASS message is printed before d is sent, so it reflects no reply from
					// the board.
					command(con, "d", 0);

					Misc.sleep(2000L);

					textArea.append("Configuring accelerometer: N/A\n");

					Misc.sleep(1000L);

					Misc.sleep(2000L);

					textArea.append("All Tests Complete/Passed.\n");
					System.out.println("All Tests Complete/Passed.\n");
					consoleArea.append("\nAll Tests Complete/Passed. \n");
					
					// From here the connection thread sends x on every pass and shows ACCEL data,
					// so this loop waits until Stop Test calls end(); the PASS line is only logged
					// after that.
					conThread.testComplete();

					while (conThread.isRunning())
					{
						Misc.sleep(500L);
					}
					con.disconnect();
					con = null;
					// PASS line: start time, initials, serial and PASS, read back from _cfg with
					// fallbacks.
					logFile.append(null, _cfg.getValue("TESTSTARTTIME", "N/A")
							+ "," + _cfg.getValue("INITIALS", "N/A") + ","
							+ _cfg.getValue("BOARDSN", "000") + ",PASS");
					logFile.flush();
					logFile.close();
				}
				catch (Exception Q8Exception)
				{
					try { if (testFile != null) testFile.close(); } catch (IOException ioe) {}
					// Errors are reported and the port closed only when the test had not reached
					// completion; after testComplete an exception here is silently dropped.
					if (conThread == null || !conThread.testComplete)
					{
						GUI.error("Error in test: " + Q8Exception);
						unitBar.setText("Error");
						con.disconnect();
						con = null;
					}
				}

				_startButton.setEnabled(true);
				_stopButton.setEnabled(false);
			}
		}).start();

	}

	/**
	 * Logs FAIL with the reason, then winds down the connection thread: testComplete first, a 3 s
	 * pause, end(), a wait until the thread leaves its loop, then 2 s more before disconnecting.
	 * During the 3 s pause the thread may already be sending x as it would after a pass. Callers
	 * return right after this, since the buttons are already reset.
	 */
	public void failTest(DataConnection con, String reason)  throws Exception
    {
	    logFile.append(null, _cfg.getValue("TESTSTARTTIME", "N/A")
			+ "," + _cfg.getValue("INITIALS", "N/A") + ","
			+ _cfg.getValue("BOARDSN", "000") + ",FAIL - "+reason);
	    logFile.flush();
	    logFile.close();
	    conThread.testComplete();

   	    Misc.sleep(3000L);
        conThread.end();
		while (conThread.isRunning())
		{
		  Misc.sleep(500L);
		}

		Misc.sleep(2000L);

		con.disconnect();
		con = null;
	
		System.out.println("re-enabling test buttons...");
		_startButton.setEnabled(true);
		_stopButton.setEnabled(false);
	}

	/**
	 * Appends one CSV row for each .cfg file in TestDir not yet marked ABSORBED, then marks it, so
	 * running Merge twice adds each file only once.
	 */
	void mergeButton_actionPerformed(ActionEvent e)
	{
		// Validate if we have a good CSV
		String CSVFilename = _cfg.getValue("CSVFile");
		if (CSVFilename == null)
		{
			GUI.error("No CSV specified");
			return;
		}
		File CSVExists = new File(CSVFilename);
		// A header row is written only when the CSV did not exist before this merge, and at most
		// once per merge.
		boolean skipHeader = CSVExists.exists();

		// Go through all .cfg files that haven't been absorbed
		String dirName = _cfg.getValue("TestDir");
		// TestDir has no default here; the folder is created if missing, and file paths are built
		// as dirName + fileName, so the setting needs its trailing separator.
		File dir = new File(dirName);
		dir.mkdirs();

		File[] files = dir.listFiles();
		for (int x = 0; x < files.length; x++)
		{
			String fileName = files[x].getName();
			// Any name with .cfg after its first character is taken, not only names ending in it.
			if (fileName.indexOf(".cfg") > 0)
			{
				try
				{
					ConfigFile cfg = new ConfigFile(dirName + fileName);
					cfg.read();
					if (cfg.getBoolean("ABSORBED", false))
						continue; // If we've already been absorbed, skip

					// Copy the tags and values into sortable arrays
					String[] tags = new String[cfg.size()];
					String[] values = new String[cfg.size()];
					int tagCnt = 0;
					for (Enumeration e2 = cfg.getTags(); e2.hasMoreElements();)
					{
						String tag = (String) e2.nextElement();
						tags[tagCnt] = tag;
						values[tagCnt] = cfg.getValue(tag);
						tagCnt++;
					}

					// Move the key fields to the front, then sort the rest by name
					for (int cnt = 0; cnt < cfg.size(); cnt++)
					{
						// Each key found is swapped into its fixed slot: UUT SN to 0, SN to 1, CAL
						// to 2, TECH to 3, TESTED to 4, whatever tag sat there moving to cnt.
						if (tags[cnt].equalsIgnoreCase("UUT SN"))
						{
							String tmpVal = values[cnt];
							String tmpTag = tags[cnt];
							values[cnt] = values[0];
							values[0] = tmpVal;
							tags[cnt] = tags[0];
							tags[0] = tmpTag;
						}
						if (tags[cnt].equalsIgnoreCase("SN"))
						{
							String tmpVal = values[cnt];
							String tmpTag = tags[cnt];
							values[cnt] = values[1];
							values[1] = tmpVal;
							tags[cnt] = tags[1];
							tags[1] = tmpTag;
						}
						if (tags[cnt].equalsIgnoreCase("CAL"))
						{
							String tmpVal = values[cnt];
							String tmpTag = tags[cnt];
							values[cnt] = values[2];
							values[2] = tmpVal;
							tags[cnt] = tags[2];
							tags[2] = tmpTag;
						}
						if (tags[cnt].equalsIgnoreCase("TECH"))
						{
							String tmpVal = values[cnt];
							String tmpTag = tags[cnt];
							values[cnt] = values[3];
							values[3] = tmpVal;
							tags[cnt] = tags[3];
							tags[3] = tmpTag;
						}
						if (tags[cnt].equalsIgnoreCase("TESTED"))
						{
							String tmpVal = values[cnt];
							String tmpTag = tags[cnt];
							values[cnt] = values[4];
							values[4] = tmpVal;
							tags[cnt] = tags[4];
							tags[4] = tmpTag;
						}
					}
					// Bubble sort of slots 5 onward by case-sensitive tag name, repeated until a
					// pass makes no swap; tags b, A, a end up as A, a, b because uppercase sorts
					// first.
					boolean didSort = true;
					while (didSort)
					{
						didSort = false;
						for (int cnt = 5; cnt < (cfg.size() - 1); cnt++)
						{
							if (tags[cnt].compareTo(tags[cnt + 1]) > 0)
							{
								String tmpVal = values[cnt];
								String tmpTag = tags[cnt];
								values[cnt] = values[cnt + 1];
								values[cnt + 1] = tmpVal;
								tags[cnt] = tags[cnt + 1];
								tags[cnt + 1] = tmpTag;
								didSort = true;
							}
						}
					}

					// open up the CSV file, writing the header if it is new
					BufferedOutputStream csvFile = new BufferedOutputStream(
							new FileOutputStream(CSVFilename, skipHeader));
					// Each header tag is quoted with a leading space inside the quotes, e.g. " UUT
					// SN" in double quotes.
					if (skipHeader == false)
					{
						String out = "";
						for (int cnt = 0; cnt < cfg.size(); cnt++)
						{
							if (cnt != 0) out += ",";
							out += "\" ";
							out += tags[cnt];
							out += "\"";
						}
						csvFile.write(out.getBytes());
						csvFile.write("\r\n".getBytes());
						skipHeader = true;
					}
					// Write out the values
					String out = "";
					for (int cnt = 0; cnt < cfg.size(); cnt++)
					{
						if (cnt != 0) out += ",";
						out += values[cnt];
					}
					csvFile.write(out.getBytes());
					csvFile.write("\r\n".getBytes());
					csvFile.close();
					csvFile = null;
					// Remember that we were absorbed into the CSV
					cfg.setValue("ABSORBED", "true");
					cfg.write();
					cfg = null;

				}
				catch (IOException e3)
				{
					System.out.println("Problem with CSV absorb: "
							+ e3.toString());
				}
			}
		}

		// Clear out what we've done...
		count = 200;
		// Forgetting the serial and zeroing LASTBOARDTIME makes the next Run Test ask for a new
		// serial.
		boardSN = null;
		_cfg.setValue("LASTBOARDTIME", "0");
		GUI.info("CSV Merge complete");
	}

	/**
	 * Needs Q8SCBoardTester.ped in the working directory; unless the editor is cancelled, _cfg is
	 * re-read so edited settings apply to the next run.
	 */
	void setupButton_actionPerformed(ActionEvent e)
	{
		if (!(new File("Q8SCBoardTester.ped").exists()))
		{
			GUI.error("Q8SCBoardTester.ped does not exist!");
			return;
		}

		if (!new ParamEditor(this._testGUI, "Q8 Super Cap Board Tester Parameter Editor",
				"Q8SCBoardTester.ped", _cfgName).isCancelled())
		{
			try
			{
				_cfg.read();
			}
			catch (IOException ex)
			{
				GUI.error("Could not re-read settings: " + ex);
			}
		}
	}

	void aboutButton_actionPerformed(ActionEvent e)
	{
		GUI.info("Q8SCBoardTester - v" + _version +
		"\nCopyright (c) 2006-2020, Example Devices Ltd.");
	}

	/**
	 * Opens TestDir (default C:\Temp\) with the explorer command and waits for that process to
	 * end, holding the calling thread until then.
	 */
	void dataButton_actionPerformed(ActionEvent e)
	{
		try
		{
			Runtime.getRuntime().exec(
					"explorer " + Q8SCBoardTesterFrame._cfg.getValue("TestDir", "C:\\Temp\\")).waitFor();
		}
		catch (Exception ex)
		{
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Returns num unchanged when each character is a digit, a dot or, with allowSign, a plus or
	 * minus, else null; positions and counts are not checked, so 1.2.3 and 5- pass, as does an
	 * empty string.
	 */
	String validateNumber(String num, boolean allowSign)
	{
		for (int x = 0; x < num.length(); x++)
		{
			char ch = num.charAt(x);
			if (ch < '0' || ch > '9')
			{
				if (ch == '.')
				{}
				else if (allowSign && (ch == '-' || ch == '+'))
				{}
				else
				{
					return (null);
				}
			}
		}
		return (num);
	}

	public static String convertTime(long t, boolean isLocal)
	{
		GregorianCalendar cal;

		// A time of 0 gives none; any other value is formatted as month, day, year, two spaces,
		// then hours, minutes, seconds and milliseconds.
		if (t == 0) return ("none");

		if (isLocal)
			cal = new LocalCalendar(t);
		else
			cal = new GMTCalendar(t);
		StringBuffer tsb = new StringBuffer();

		String m = "JanFebMarAprMayJunJulAugSepOctNovDec";
		// MONTH is 0-based, so index times 3 picks the three-letter name: index 2 takes characters
		// 6 to 9, Mar.
		int mi = cal.get(Calendar.MONTH) * 3;
		tsb.append(m.substring(mi, mi + 3)); // Month
		tsb.append(" " + cal.get(Calendar.DAY_OF_MONTH)); // Day
		tsb.append(", " + cal.get(Calendar.YEAR)); // Year
		tsb.append("  " + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2)); // Hour
		tsb.append(":" + Misc.itoa(cal.get(Calendar.MINUTE), 2)); // Minute
		tsb.append(":" + Misc.itoa(cal.get(Calendar.SECOND), 2)); // Second
		tsb.append("." + Misc.itoa(cal.get(Calendar.MILLISECOND), 3)); // Milliseconds
		return (tsb.toString());
	}

	/**
	 * Rounds to the nearest second, then to the nearest minute: 5,430,000 ms gives 5430 s, then
	 * (5430 + 30) / 60 = 91 min, giving 01:31. Hours do not wrap at 24, and negatives get a
	 * leading minus.
	 */
	String timeToHHMM(long time)
	{
		String min, hour, sign = "";
		DecimalFormat df = new DecimalFormat();
		long m;
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);
		df.setMinimumIntegerDigits(2);
		df.setGroupingUsed(false);
		if (time < 0L)
		{
			sign = "-";
			time = -time;
		}
		m = (time + 500L) / 1000L;
		m = (m + 30) / 60;
		min = ":" + df.format(m % 60);
		hour = df.format(m / 60);
		return (sign + hour + min);
	}

	/**
	 * Rounds to the nearest second only: 3,725,600 ms gives 3726 s, 3726 % 60 = 6, then 62 min
	 * gives :02 and 1 h, so 01:02:06.
	 */
	String timeToHHMMSS(long time)
	{
		String sec, min, hour, sign = "";
		DecimalFormat df = new DecimalFormat();
		long m;
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);
		df.setMinimumIntegerDigits(2);
		df.setGroupingUsed(false);
		if (time < 0L)
		{
			sign = "-";
			time = -time;
		}
		m = (time + 500L) / 1000L;
		sec = ":" + df.format(m % 60);
		m = m / 60;
		min = ":" + df.format(m % 60);
		hour = df.format(m / 60);
		return (sign + hour + min + sec);
	}

	void statusMsg(String s)
	{
		statusBar.setText(s);
	}

	void unitMsg(String s)
	{
		unitBar.setText(s);
	}

	void initGUIForTest()
	{
		textArea.setText("");
	}

	/**
	 * Adds the platform line separator after each line and scrolls jScrollPane1 through kScroller.
	 */
	void addToGUI(String line)
	{
		textArea.append(line);
		textArea.append(System.getProperty("line.separator"));
		kScroller.scroll();
	}

	String getBaseDir()
	{
		return _baseDir;
	}

	/**
	 * The body is empty, so the call at the start of each run changes nothing.
	 */
	void updateGUIDisplay(JScrollPane jScrollPane1, ArrayList output,
			ArrayList stats)
	{}

	
	/**
	 * Uses a 30-second timeout.
	 */
	public String command(DataConnection con, String cmd, int match) throws Exception
    {
		return(command(con, cmd, 30, match));
    }

	/**
	 * Queues cmd for the connection thread and blocks until that thread puts a line into
	 * responseVec. The thread sends at most one queued command per one-second pass, so each call
	 * takes about a second or more. The inner wait polls every 500 ms until a line arrives; "n/a"
	 * comes back when no line arrives within timeOut seconds, when the connection is already down or
	 * a line has the wrong token count.
	 */
	public String command(DataConnection con, String cmd, int timeOut, int match) throws Exception
	{

		// The add takes the Vector's own lock, the same monitor the connection thread holds while
		// it sends and removes the head.
		outMsg.add(cmd);

		long endTime = System.currentTimeMillis() + (timeOut * 1000L);

		String line = "";

		// In practice this runs once: the first line that arrives ends the call, and an empty
		// queue after the inner wait means time is up.
		while (con.isConnected() && System.currentTimeMillis() < endTime)
		{

			while (responseVec.size() == 0 && System.currentTimeMillis() < endTime)
			{
				Misc.sleep(500l);
			}

			if (responseVec.size() > 0)
			{
				// Each command is meant to produce exactly one line, which is why even match-0
				// calls take their reply off the queue.
				line = (String) responseVec.elementAt(0);
				responseVec.removeElementAt(0);
				consoleArea.append(line+"\n");
				// Moves the caret to the start of the last line so the console shows the newest
				// output.
				consoleArea.setCaretPosition(consoleArea.getLineStartOffset(consoleArea.getLineCount()-1));
				if (match > 0)
				{
					// Return the last of the expected space separated tokens
					StringTokenizer st = new StringTokenizer(line, " ");
					// A wrong token count returns n/a at once, even with time left; the line is
					// already gone from the queue.
					if (st.countTokens() != match)
					{
						textArea.append("FAILED to get voltage(s).");
						return "n/a";
					}

					// Skips match - 1 tokens, so match 6 skips five and returns the sixth; this
					// loop's count shadows the count field.
					for (int count = 1; count < match; count++)
					{
						st.nextToken();
					}

					return st.nextToken();

				}
				else
					return line;

			}
		}
		return "n/a";
	}

	public void sendCommand(DataConnection con, String cmd) throws Exception
	{

		// Writes the command's bytes in the platform default charset with no line terminator, then
		// flushes.
		con.getOutputStream().write(cmd.getBytes());
		con.getOutputStream().flush();
	}

	/**
	 * Sends windowClosing on to the frame's confirmation path, but only for events whose source is
	 * that frame.
	 */
	static class SymWindow extends WindowAdapter
	{
		private final Q8SCBoardTesterFrame frame;

		SymWindow(Q8SCBoardTesterFrame frame) {
			this.frame = frame;
		}

		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if (object == frame) frame.TesterFrame_windowClosing(event);
		}
	}

	/**
	 * Owns the serial I/O for one run: once a second it sends at most one queued command and
	 * assembles incoming bytes into lines split at CR or LF. The three volatile flags carry stop
	 * and completion requests from other threads and report when the loop has ended.
	 */
	static class ConnectionThread extends Thread
	{

		/**
		 * Set while run() is inside its loop; failTest and the test thread poll it to know when
		 * the port can be closed.
		 */
		volatile boolean isRunning;
		DataConnection _con;
		volatile boolean stop;
		volatile boolean testComplete;
		private final Q8SCBoardTesterFrame frame;

		public ConnectionThread(Q8SCBoardTesterFrame frame, DataConnection con)
		{
			this.frame = frame;
			isRunning = false;
			stop = false;
			testComplete = false;

			_con = con;
		}

		public void end()
		{
			stop = true;
		}

		public boolean isRunning()
		{
			return isRunning;
		}

		public void testComplete()
		{
			testComplete = true;
		}

		public void run()
		{
			isRunning = true;
			String input = "";
			// The loop ends on disconnect, on end(), or on any exception, which breaks out below.
			while (_con.isConnected() && !stop)
			{

				// This sleep paces everything: one command per pass means a queue of n commands
				// takes at least n seconds.
				Misc.sleep(1000l);

				try
				{
					// Handle outgoing data

					synchronized (frame.outMsg)
					{

						if (frame.outMsg.size() > 0)
						{
							String out = (String) frame.outMsg.elementAt(0);
							frame.sendCommand(_con, out);
							frame.outMsg.removeElementAt(0);
							Misc.sleep(30L);
						}
					}

					int c;

					// We are done with test. Read the accel. input and print it out.
					if (testComplete && !stop)
					{
						// Once testComplete is set and no stop was requested, every pass sends "x"
						// and then polls every 100 ms until some input is available or end() is called.
						frame.sendCommand(_con, "x");
						while (_con.getInputStream().available() == 0 && !stop)
						{
							Misc.sleep(100L);
						}
						UserMsg.info("Getting accel...\n");
					}

					// incoming data...
					while (_con.getInputStream().available() > 0)
					{
						c = _con.getInputStream().read();
						if (c >= 0)
						{
							char ch = (char) c;
							// CR or LF closes the line and is not kept; the LF of a CR LF pair is
							// among the bytes discarded below.
							if (c == 0x0a || c == 0x0d)
							{
								// ACCEL lines never reach responseVec, so they cannot answer a
								// pending command() wait.
								if (input.contains("ACCEL:"))
								{
									UserMsg.info(input);
									// Takes the text after the first colon, splits it on commas
									// and uses each field's first character as its value, so a
									// field starting with A shows 65.
									StringTokenizer st = new StringTokenizer(input, ":");
									st.nextToken();
									st = new StringTokenizer(st.nextToken(), ",");
									char xHiByte = st.nextToken().charAt(0);
									// A char is never negative, so this is true for any first
									// character with code 10 or more; green is only cleared at the
									// next run's start.
									if (Math.abs(xHiByte) >= 10)
									{
										frame.ch1.setBackground(Color.green);
									}
									frame.ch1.setText("" + (int) (xHiByte));
									xHiByte = st.nextToken().charAt(0);
									if (Math.abs(xHiByte) >= 10)
									{
										frame.ch2.setBackground(Color.green);
									}
									frame.ch2.setText("" + (int) (xHiByte));
									xHiByte = st.nextToken().charAt(0);
									if (Math.abs(xHiByte) >= 10)
									{
										frame.ch3.setBackground(Color.green);
									}
									frame.ch3.setText("" + (int) (xHiByte));
									// The fourth field's first character gives the low bits and
									// the fifth's gives bits 8 to 11: codes 0x41 and 0x03 make
									// 0x341, which is 833.
									xHiByte = st.nextToken().charAt(0);
									int xVal = xHiByte;
									xVal = xVal | ((st.nextToken().charAt(0) << 0x08) & 0x0f00);
								}
								else
								{
									// Any other complete line, including an empty one, is queued
									// for command().
									frame.responseVec.add(input);
								}
								// Discard whatever else is pending after the line end
								while (_con.getInputStream().available() > 0)
								{
									Misc.sleep(30);
									_con.getInputStream().read();
								}
								input = "";
								continue;
							}
							input += ch;

						}
					}

				}
				catch (Exception ex)
				{
					System.out.println("Error in msg thread: " + ex);
					break;
				}
			}
			// isRunning is cleared last, which releases the waits in failTest and at the end of a
			// passing run.
			stop = false;
			isRunning = false;

		}

	}

}
