/*
 * Runs a Swing test station that finds networked units, pairs each one with the serial port of its
 * LBB board, runs a scripted test sequence on all of them and writes the reports. Button handlers
 * on the frame start worker threads. DiscoveryWorker builds the PebbleBTestUnit list, and
 * ComTestWorker matches COM ports to units. BatchTestWorker reads the script line by line and,
 * through runOnAllUnits, launches one CommandWorkerThread per unit for each command. Each command
 * thread drives the LBB over serial with doLBBCommand and the unit console over TCP with
 * doRHCommand, records readings through accumRawData and posts ERROR, WARNING and INFO lines
 * through PebbleBTestUnit.intermediateMsg. When the script ends, processReports turns unitdirs.cfg
 * and the per-unit .steps files into HTML, text, batch and CSV reports, while static fields such
 * as _cfg, _batchTestWorker and the scroll pane carry state that every thread reads.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import gnu.io.CommPortIdentifier;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import kmi.parameditor.ParamEditor;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.UserMsg;
import java.awt.GridLayout;
import javax.swing.JViewport;
import kmi.tools.DataSet;
import kmi.tools.SCPCom;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;
import java.util.TimeZone;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import kmi.tools.ByteUtil;
import kmi.tools.SimpleSocket;
import kmi.tools.SimpleSerialPort;
import kmi.tools.DataConnection;

//////////////////////////////////////////////////////////////////////////
/**
 * Swing frame that checks a test script, estimates its run time, finds serial ports and starts,
 * aborts and configures batch tests across PebbleBTestUnit entries.
 *
 * Swing frame that gathers the results of a batch of unit tests into a report folder named after
 * the batch start time.
 *
 *  Display and control PebbleB units under test
 *
 * Frame for discovering and testing Pebble units.
 */
public class PebbleTestFrame extends JFrame {
  JPanel contentPane;
  ImageIcon image0;
  ImageIcon image1;
  /**
   * Log area that initGUIForTest clears and addToGUI appends to, one line per call.
   */
  JTextArea textArea = new JTextArea();
  /**
   * Static so that static helpers and every worker thread reach the same pane. Its viewport holds
   * the unit grid that updateGUIDisplay rebuilds and that DiscoveryWorker empties before a scan.
   */
  public static JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * Built while the instance is constructed but bound to the static scroll pane, which already
   * exists from class load. Every frame instance therefore scrolls the same pane.
   *
   * The static jScrollPane1 is set up when the class loads, before any instance field, so it is
   * never null here.
   */
  ScrollPaneScroller kScroller = new ScrollPaneScroller(PebbleTestFrame.jScrollPane1);
  JButton setupButton = new JButton();
  JButton aboutButton = new JButton();
  JButton selectButton = new JButton();
  JButton editButton = new JButton();
  JButton reprocessButton = new JButton();
  JButton scanButton = new JButton();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel lowerPanel = new JPanel();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JLabel statusBar = new JLabel();
  JLabel scriptBar = new JLabel();
  /**
   * Shared by jPanel1 and jPanel2; both rows are laid out left-aligned by this one FlowLayout
   * instance.
   */
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);

    // Span compensation factors
    static final double _hvSpanCompensation = 1.0;
    static final double _lvSpanCompensation = 1.0;

  /**
   * Path of the settings file in the user's home directory. It is set in jbInit and also handed to
   * ParamEditor, so values edited there land in the file that _cfg re-reads.
   */
  private String _cfgName = null;
  /**
   * Shared settings that processReports reads ReportDir, DBDir, RetrieveData and Script from, so
   * it must be assigned before any report is built.
   *
   * Must be set before either worker starts, because both read it without a null check.
   */
  public static ConfigFile _cfg = null;

  /**
   * Handshake between the All COM thread and ComTestWorker. It holds 0 while a search runs, 1 when
   * a port matched and -1 when none did. The polling loop waits while it is 0 and stops the whole
   * sequence on a negative value.
   */
  private static int _comFindState = 0;


  /**
   * Set to this frame only after jbInit returns without an exception; setupButton passes it to
   * ParamEditor as the owner window.
   */
  private PebbleTestFrame _testGUI = null;

  /**
   * Set by startButton before the worker starts, and cleared by abortTest(1) or at the end of run.
   * updateGUIDisplay treats null as meaning no batch is running when it enables buttons.
   */
  public static BatchTestWorker _batchTestWorker = null;

  /**
   * These five buttons are static so that the worker threads can enable and disable them without a
   * frame reference.
   */
  public static JButton _discoverButton = new JButton();
  public static JButton _allLBBButton   = new JButton();
  public static JButton _allCOMButton   = new JButton();
  public static JButton _startButton    = new JButton();
  public static JButton _abortButton    = new JButton();

  /**
   * TCP port of the unit console that doRHCommand opens a fresh connection to for every attempt.
   */
  static final int RHCONSOLEPORT  = 9991;

  /**
   * Arguments for abortTest. Only the value 1 runs the full cleanup; any other value, including
   * the 0 sent by the Abort button, just clears the worker's running flag.
   */
  static final int ABORT_GENTLE = 0;
  static final int ABORT_HARD   = 1;

  static final String PebbleLBBCOMMAND_BITINIT = "BITINIT";
  static final String PebbleLBBCOMMAND_I2CINIT = "I2CBITS 0 0 0 0";

  static final String PebbleLBBCOMMAND_HR_PLUS  = "I2CBITS 0 63 24 0";
  static final String PebbleLBBCOMMAND_HR_MINUS = "I2CBITS 0 63 28 0";
  static final String PebbleLBBCOMMAND_LR_PLUS  = "I2CBITS 0 63 16 0";
  static final String PebbleLBBCOMMAND_LR_MINUS = "I2CBITS 0 63 20 0";

  static final String PebbleLBBCOMMAND_COMP     = "BITSOUT 5 0 1";
  static final String PebbleLBBCOMMAND_NONCOMP  = "BITSOUT 5 0 0";

  /**
   * HEAD and TAIL pieces are meant to be joined around a per-call number, in the way mposSpanTest
   * builds "I2CBITS <bits> 0 32 0" and adcShortingTest builds "I2CBITS 0 <bits> 24 0" inline.
   */
  static final String PebbleLBBCOMMAND_MPOSSTEP_HEAD = "I2CBITS ";
  static final String PebbleLBBCOMMAND_MPOSSHORT_TAIL = " 0 32 0";
  static final String PebbleLBBCOMMAND_MPOSPLUS_TAIL = " 0 120 0";
  static final String PebbleLBBCOMMAND_MPOSMINUS_TAIL = " 0 124 0";

  static final String PebbleLBBCOMMAND_SHORT_HEAD  = "I2CBITS 0 ";
  static final String PebbleLBBCOMMAND_SHORT_TAIL  = " 24 0";
  static final String PebbleLBBCOMMAND_SCLOAD_HEAD = "I2CBITS 0 ";

  static final String PebbleLBBCOMMAND_I2CCH4NOLOAD  = "I2CBITS 0 8 2 0";
  static final String PebbleLBBCOMMAND_I2CCH4LOADED  = "I2CBITS 0 8 130 0";

  static final String PebbleLBBREQUEST_SCREAD_HEAD = "ADCVAL";

  public static Object _sync = new Object();

  /**
   * Replaced by a new empty table at the start of each batch run.
   */
  static Hashtable _fileDetails = new Hashtable();

  /**
   * Start time in milliseconds of the running batch, or 0 when none runs. scanButton uses it to
   * switch from an estimate to the time remaining, and Abort and the end of a run reset it.
   */
  long _testStartTime = 0;

  /**
   * Serial port names collected by the Discover button. ComTestWorker tries them in order and
   * removes each port it matches, so the next unit does not probe it again.
   */
  public static Vector _commPortList = new Vector();
  /**
   * Last numeric TEMP setpoint taken from the script; every batch start resets it to 25.
   */
  public static int _commandedTemperature = 25;

  static double railUpperLimit = 12.6;        // Tolerance limits...
  static double railLowerLimit = 11.4;
  static double v3p3pUpperLimit = 3.35;
  static double v3p3pLowerLimit = 3.25;
  static double rep2p048UpperLimit = 2.05;
  static double ref2p048LowerLimit = 2.046;

  /**
   * Reloaded from the MaxErrorsAllowed setting at every batch start, with 1000000 as the default.
   */
  public static int _maxErrorsAllowed = 1000000;

  /**
   * Used for the floating notice that names each file while processReports downloads it.
   */
  Font bigFont = new Font("Dialog", 1, 18);
  /**
   * Shown in the About box and written into every unit report.
   */
  String _version = "0.16";

  Vector _digitizerTests = null;

  // output of eepromread, filled in by PlinkWorker
  String[] pebbleInfoResults = null;

  /**
   * Latest SUBTITLE text, with its words joined by underscores. accumRawData puts it at the front
   * of every key, so keys recorded before any SUBTITLE line begin with the text null.
   */
  String _subTitle = null;

  // Used for csv summary spreadsheet
  Parameters _csvResults = new Parameters();

  /**
   * Set to HIGH or LOW after a successful HIGHRANGE or LOWRANGE, and back to NA by a scan.
   * NOISETEST keys include it, and the unit that finishes last decides its value.
   */
  String _selectedRange = "NA";

  double[] _ntCoefficients
         = {0.15110624, -0.56299006, 0.36484468,
	    0.30340136, 0.36484468, 1.0824182,
	    -0.1330018, 0.5764792, 0.0, -0.5764792,
	    1.96964764, -0.97214246, 0.98491358, -1.96898008, 0.98491358};

  //--------------------------------------------------------------------------
  public PebbleTestFrame() {
    // Window events are enabled so processWindowEvent receives them. The close itself goes through
    // SymWindow, because jbInit sets DO_NOTHING_ON_CLOSE.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Any exception from jbInit is printed and swallowed. The frame can then appear partly built,
    // and _testGUI stays null.
    try {
      jbInit();

      _testGUI = this;

    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  //--------------------------------------------------------------------------
  //Component initialization
  private void jbInit() throws Exception {

    // Registers the icon file and this frame with the static GUI helper, which every dialog in
    // this class goes through.
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);

    // Image Icon for the app...
    setIconImage(Toolkit.getDefaultToolkit().getImage(PebbleTestFrame.class.getResource("kmilogo.gif")));

    // Images are looked up as resources next to this class; getResource returns null for a missing
    // file, and the ImageIcon constructor then fails.
    image0 = new ImageIcon(PebbleTestFrame.class.getResource("Wizard.gif"));
    image1 = new ImageIcon(PebbleTestFrame.class.getResource("help.gif"));

    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    setSize(new Dimension(1600, 300));
    setTitle("PebbleTest");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");

    // Make some tool buttons...

    setupButton.setIcon(image0);
    setupButton.addActionListener(new PebbleTestFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup Pebble Test");

    aboutButton.setIcon(image1);
    aboutButton.addActionListener(new PebbleTestFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");

    selectButton.addActionListener(new PebbleTestFrame_selectButton_actionAdapter(this));
    selectButton.setText("Test Select");
    selectButton.setToolTipText("Select test cycle script file");

    editButton.addActionListener(new PebbleTestFrame_editButton_actionAdapter(this));
    editButton.setText("Edit");
    editButton.setToolTipText("Edit the selected test cycle script file");

    reprocessButton.addActionListener(new PebbleTestFrame_reprocessButton_actionAdapter(this));
    reprocessButton.setText("Reprocess");
    reprocessButton.setToolTipText("Reprocess report files from intermediate results");

    scanButton.addActionListener(new PebbleTestFrame_scanButton_actionAdapter(this));
    scanButton.setText("Scan");
    scanButton.setToolTipText("Scan the selected test cycle script file");

    // All Unit, All COM, Start and Abort begin disabled. DiscoveryWorker enables the first three
    // once units are found, BatchTestWorker.run enables Abort, and updateGUIDisplay keeps them
    // consistent with running tests.
    _discoverButton.addActionListener(new PebbleTestFrame_discoverButton_actionAdapter(this));
    _discoverButton.setText("Discover");
    _discoverButton.setToolTipText("Discover test units on the test LANs");

    _allLBBButton.addActionListener(new PebbleTestFrame_allLBBButton_actionAdapter(this));
    _allLBBButton.setText("All LBB");
    _allLBBButton.setToolTipText("Enter LBB SNs for all units");
    _allLBBButton.setEnabled(false);

    _allCOMButton.addActionListener(new PebbleTestFrame_allCOMButton_actionAdapter(this));
    _allCOMButton.setText("All COM find");
    _allCOMButton.setToolTipText("Find LBB COM ports for all units");
    _allCOMButton.setEnabled(false);

    _startButton.addActionListener(new PebbleTestFrame_startButton_actionAdapter(this));
    _startButton.setText("Start");
    _startButton.setToolTipText("Start test cycle on all selected units");
    _startButton.setEnabled(false);

    _abortButton.addActionListener(new PebbleTestFrame_abortButton_actionAdapter(this));
    _abortButton.setText("Abort");
    _abortButton.setToolTipText("Abort the test cycle");
    _abortButton.setEnabled(false);

    // Status display...

    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");

    scriptBar.setBackground(Color.black);
    scriptBar.setForeground(Color.blue);
    scriptBar.setText("");

    // Main add-ons...

    contentPane.add(toolBar, BorderLayout.NORTH);
    toolBar.add(setupButton);
    toolBar.add(aboutButton);

    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    contentPane.add(lowerPanel, BorderLayout.SOUTH);

    lowerPanel.setLayout(borderLayout2);

    // Bring in the config file, if there is one...

    _cfgName = System.getProperty("user.home") + File.separatorChar + "PebbleTest.cfg";
    _cfg = new ConfigFile(_cfgName);
    _cfg.read();

    jPanel1.setLayout(flowLayout1);
    jPanel1.add(selectButton);
    jPanel1.add(editButton);
    jPanel1.add(reprocessButton);
    jPanel1.add(scanButton);
    jPanel1.add(scriptBar);

    jPanel2.setLayout(flowLayout1);
    jPanel2.add(_discoverButton);
    jPanel2.add(_allLBBButton);
    jPanel2.add(_allCOMButton);
    jPanel2.add(_startButton);
    jPanel2.add(_abortButton);
    jPanel2.add(statusBar);

    lowerPanel.add(jPanel1, BorderLayout.NORTH);
    lowerPanel.add(jPanel2, BorderLayout.SOUTH);

    // Make sure we can exit properly

    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new SymWindow(this));

    // Show the script file from the config value...

    scriptMsg(_cfg.getValue("Script", ""));
  }

  //--------------------------------------------------------------------------
  //Window closing
  void TesterFrame_windowClosing(WindowEvent e) {
    // Exceptions from the confirmation dialog are ignored, which leaves the window open.
    try {
        exitApplication();
    } catch (Exception ex) {}
  }

  //--------------------------------------------------------------------------
  void exitApplication() {

    // The JVM exits only on a Yes answer; System.exit ends every worker thread without waiting for
    // it.
    if (GUI.getYesNo("Exit the Tester program?", "Really??")) {
        this.setVisible(false);
        this.dispose();
        System.exit(0);
    }
  }
  //--------------------------------------------------------------------------
  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    // Exits at once with no confirmation, unlike the window close path.
    System.exit(0);
  }
  //--------------------------------------------------------------------------
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
  }
  //--------------------------------------------------------------------------

  void selectButton_actionPerformed(ActionEvent e) {

    // The chooser starts in the SeqDir setting. A save dialog is used so that a new file name can
    // be typed as well as an existing one picked.
    JFileChooser saveChooser = new JFileChooser(_cfg.getValue("SeqDir", "C:\\Pebble\\"));

    saveChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    saveChooser.setDialogTitle("Choose test sequence script");
    saveChooser.setFileFilter(new ExtFileFilter(".seq"));

    int state = saveChooser.showSaveDialog(this);
    if (state != JFileChooser.APPROVE_OPTION)  {
      statusMsg("File Selection was aborted");
      return;
    }

    String newName;
    newName = saveChooser.getSelectedFile().getPath();
    // Names typed without the extension get .seq appended, so "burnin" becomes "burnin.seq".
    if (!newName.endsWith(".seq")) {
         newName = newName + ".seq";
    }

    // Stored under Script, which the scan, edit, start and processReports paths all read.
    _cfg.setValue("Script", newName);
    statusMsg("Ready");

    scriptMsg(newName);
  }

  void editButton_actionPerformed(ActionEvent e) {

    try {
      // Opens the chosen script in an external editor. With no Script setting, blank.seq relative
      // to the working directory is opened; a failure to start the editor is only printed.
      String[] command = new String[2];

      command[0] = "notepad";
      command[1] = _cfg.getValue("Script", "blank.seq");
      // Open the selected script in notepad.
      SystemCall.run(command, false);

    } catch (Exception ex) {
      System.err.println("Problem with notepad: " + ex.toString());
    }
  }
  //--------------------------------------------------------------------------
  void reprocessButton_actionPerformed(ActionEvent e) {

    // Lets a finished batch be reported again. The chosen folder must be an intermediate batch
    // folder holding unitdirs.cfg and the per-unit .steps files.
    JFileChooser dirChooser = new JFileChooser(_cfg.getValue("IntermedDir", "C:\\Pebble\\"));

    dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    dirChooser.setDialogTitle("Directory containing input data");

    int state = dirChooser.showOpenDialog(null);

    if (state != JFileChooser.APPROVE_OPTION)  {
      return;
    }

    String newName;
    newName = dirChooser.getSelectedFile().getAbsolutePath();
    if (!newName.endsWith(File.separator)) {
         newName = newName + File.separator;
    }
    processReports(newName);
  }
  //--------------------------------------------------------------------------
    // Accumulates data records keyed by subtitle, test name and channel.

    void accumRawData(String testName, int channel, String value) {

        // Callers pass the unit index as channel. With subtitle Hot, test CMRR_HIGH_Ch1 and unit 2
        // the key is "Hot_CMRR_HIGH_Ch1|2". processReports splits keys at '|' to choose the row
        // and the unit column, and a repeated key overwrites the earlier value.
        String key = _subTitle + "_" + testName + "|" + channel;
        _csvResults.setValue(key, value);
    }
  //--------------------------------------------------------------------------

    static class SymWindow extends WindowAdapter
    {
	private final PebbleTestFrame frame;

	SymWindow(PebbleTestFrame frame)
	{
	    this.frame = frame;
	}

	public void windowClosing(WindowEvent event)
	{
	    // Forwards closing events only when they come from the owning frame.
	    Object object = event.getSource();
	    if (object == frame)
		frame.TesterFrame_windowClosing(event);
	}
    }

	// ********************************************************************************************

	void scanButton_actionPerformed(ActionEvent e) {
		String errMsg;

		// first check the CRC
		errMsg = FileUtil.crcCheck(_cfg.getValue("Script", "blank.seq"), ";");
		// crcCheck has four outcomes here. null means the check passed, and an empty string means
		// the file could not be opened. Text starting with '*' is a notice that is shown before
		// scanning goes on, and any other text is a fatal error.
		if (errMsg != null) {
			if (errMsg.equals("")) {
				GUI.error("Script file could not be opened");
				return;
			}
			if (!errMsg.startsWith("*")) {
				GUI.error(errMsg);
				statusMsg(errMsg);
				return;
			}
			GUI.info(errMsg.substring(1));
		}


		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(_cfg.getValue("Script", "blank.seq"))));
		}
		catch (FileNotFoundException ex) {
			GUI.error("Script file not found at scan!");
			return;
		}


		String line = null;
		String keyword = null;
		String timeStr = null;
		long totalTime = 0;					// total test time in milliseconds
		byte[] c;
		boolean valid = true;
		boolean isOK = true;
		// Each scan starts a new result table and resets the range label, so it discards CSV
		// values gathered by any earlier run.
		_csvResults = new Parameters();		// start a-fresh
		_selectedRange = "NA";

		// isOK turns false on the first bad line and ends the loop. valid stays true unless the
		// keyword is unknown, and it decides which message is shown at the end.
		while (isOK) {
			try {
				line = br.readLine();
			}
			catch (IOException ex1) {
				line = null;
			}
			
			if (line == null)
				break;
			if (line.length() == 0)
				continue;

			c = line.getBytes();
			boolean isCommand = true;
			// A line whose first byte is # or ; is a comment and adds no time.
			switch (c[0]) {
				case '#':
				case ';':
					isCommand = false;
			}

			if (isCommand) {
				StringTokenizer et = new StringTokenizer(line);

				// keyword takes the first token and et keeps the rest, so countTokens below counts
				// only the arguments. A line made only of spaces has no token, and nextToken
				// throws NoSuchElementException.
				keyword = et.nextToken();

				// Keywords match by prefix on the upper-cased line, so a line such as "ENDURANCE"
				// is taken as END. Keywords tested with a trailing space, such as "SLEEP ", need
				// at least one argument on the line to match at all.
				if (line.toUpperCase().indexOf("ADCSHORT") == 0) {
					// ADCSHORT
					if (et.countTokens() > 0)
						isOK = false;
					// Each addition is a fixed estimate in milliseconds; here 144000 ms is 2.4
					// minutes. A bad line still adds its time, but totals are only shown when
					// every line passed.
					totalTime += 144000;
				} else if (line.toUpperCase().indexOf("CALDAC") == 0) {
					// CALDAC <CAL channel> <gain> <seconds>
					if (et.countTokens() == 3) {
						// 656000 ms, about 10.9 minutes, for each CALDAC line with exactly three
						// arguments.
						totalTime += 656000;
					}
					else
						isOK = false;
				} else if (line.toUpperCase().indexOf("CMRR") == 0) {
					// CMRR (three arguments)
					if (et.countTokens() == 3) {
						int a1;
						double a2;
						double a3;
						a1 = Misc.atoi(et.nextToken());
						a2 = Misc.atod(et.nextToken());
						a3 = Misc.atod(et.nextToken());
						if (a2 > 20 && a2 < 140) {
							if (a3 > 20 && a3 < 140) {
								// Both limits must lie strictly between 20 and 140. For a first
								// argument of 5, ((5+10)*8+90)*1000 = 210000 ms, which is 3.5
								// minutes.
								int tt = ((((a1 + 10) * 8) + 90) * 1000);
								totalTime += tt;
							}
							else {
								isOK = false;
							}
						}
						else {
							isOK = false;
						}
					}
					else {
						isOK = false;
					}
				} else if (line.toUpperCase().indexOf("DEVICES") == 0) {
					// DEVICES
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;
				} else if (line.toUpperCase().indexOf("END") == 0) {
					// END
					if (et.countTokens() > 0)
						isOK = false;

				} else if (line.toUpperCase().indexOf("HIGHRANGE") == 0) {
					// HIGHRANGE
					if (et.countTokens() > 0)
						isOK = false;
					// 90000 ms, or 1.5 minutes, booked for the range change.
					totalTime += 90000;

				} else if (line.toUpperCase().indexOf("HIGHSPAN") == 0) {
					// HIGHSPAN <+%> <-%>
					if (et.countTokens() == 2) {
						double d1 = Misc.atod(et.nextToken());
						double d2 = Misc.atod(et.nextToken());
						// Both percentages must lie strictly between 0 and 100. 50000+50000 books
						// 100 s for the line.
						if (!(d1 > 0.0 && d1 < 100.0)) {
							isOK = false;
						}
						else if (!(d2 > 0.0 && d2 < 100.0)) {
							isOK = false;
						}
						else
							totalTime += 50000+50000;
					}
					else {
						isOK = false;
					}

				} else if (line.toUpperCase().indexOf("LOWRANGE") == 0) {
					// LOWRANGE
					if (et.countTokens() > 0)
						isOK = false;
					totalTime += 90000;

				} else if (line.toUpperCase().indexOf("LOWSPAN") == 0) {
					// LOWSPAN <+%> <-%>
					if (et.countTokens() == 2) {
						double d1 = Misc.atod(et.nextToken());
						double d2 = Misc.atod(et.nextToken());
						if (!(d1 > 0.0 && d1 < 100.0)) {
							isOK = false;
						}
						else if (!(d2 > 0.0 && d2 < 100.0)) {
							isOK = false;
						}
						else
							totalTime += 50000+50000;
					}
					else {
						isOK = false;
					}

				} else if (line.toUpperCase().indexOf("MPOSSHORT") == 0) {
					// MPOSSHORT
					if (et.countTokens() > 0)
						isOK = false;
					totalTime += 282000;

				} else if (line.toUpperCase().indexOf("MPOSSPAN") == 0) {
					// MPOSSPAN <+%> <-%> <seconds>
					if (et.countTokens() != 3)
						isOK = false;
					// The three arguments are counted but not range checked, and 100 s is booked
					// even when the count is wrong.
					totalTime += 50000+50000;

				} else if (line.toUpperCase().indexOf("NOISETEST ") == 0) {
					// NOISETEST <seconds> <sample-rate>
					if (et.countTokens() == 2) {
						int a1 = Misc.atoi(et.nextToken());
						double a2 = Misc.atod(et.nextToken());
						// The duration must exceed 30 and the second value 40.0. Only the duration
						// adds time, so "NOISETEST 600 50" adds 600000 ms.
						if (a1 > 30) {
							if (a2 > 40.0) {
								totalTime += (a1 * 1000);
							}
							else
								isOK = false;
						}
						else
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SDTEST") == 0) {
					// SDTEST
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SENSORCTRL") == 0) {
					// SENSORCTRL
					if (et.countTokens() == 0)
						totalTime += 450000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SLEEP ") == 0) {
					// SLEEP <hours>:<minutes>
					if (et.countTokens() == 1) {
						timeStr = et.nextToken();
						StringTokenizer ts = new StringTokenizer(timeStr, ":");
						if (ts.countTokens() == 2) {
							String h = ts.nextToken();
							String m = ts.nextToken();
							if ((h = validateNumber(h, false)) == null || (m = validateNumber(m, false)) == null)
								isOK = false;
							else {
								// hh:mm, where both parts may hold only digits or dots. For
								// example "1:30" adds (1*60+30)*60*1000 = 5400000 ms.
								totalTime += ((Misc.atoi(h) * 60 + Misc.atoi(m)) * 60 * 1000);
							}
						}
						else
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("SUBTITLE ") == 0) {
					// SUBTITLE <title>
					if (et.countTokens() >= 1)
						;	// should check for other keywords, but we ignore it
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("RAMP ") == 0) {
					// RAMP [from] [to] [seconds]
					if (et.countTokens() == 3) {
						String s1 = et.nextToken();
						String s2 = et.nextToken();
						String s3 = et.nextToken();
						if (validateNumber(s1, true) == null) isOK = false;
						if (validateNumber(s2, true) == null) isOK = false;
						if (validateNumber(s3, true) == null) isOK = false;
						if (isOK) {
							int a1 = Misc.atoi(s2);
							int a2 = Misc.atoi(s1);
							int a3 = Misc.atoi(s3);
							// Books one dwell per degree of difference. "RAMP 20 25 60" adds
							// |25-20|*60*1000 = 300000 ms, while BatchTestWorker dwells at every
							// value from 20 to 25 inclusive, six dwells of 60 s.
							totalTime += Math.abs(a1 - a2) * a3 * 1000;
						}
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("TEMP ") == 0) {
					// TEMP [set-temp] OR
					// TEMP (ON | OFF)
					if (et.countTokens() == 1) {
						// Accepts a signed number, or ON or OFF in any case. No time is booked for
						// TEMP.
						String s1 = et.nextToken();
						if (validateNumber(s1, true) == null && !s1.equalsIgnoreCase("off") && !s1.equalsIgnoreCase("on"))
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("TIMING ") == 0) {
					// TIMING [ptp | gps]
					if (et.countTokens() == 1) {
						// gps or ptp in any case; 240000 ms, or 4 minutes, is booked.
						String s1 = et.nextToken();
						if (s1.equalsIgnoreCase("gps") || s1.equalsIgnoreCase("ptp"))
							totalTime += 240000;
						else
							isOK = false;
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("USB1TEST") == 0) {
					// USB1TEST
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("USB0TEST") == 0) {
					// USB0TEST
					if (et.countTokens() == 0)
						totalTime += 120000;
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("VCOCHECK") == 0) {
					// VCOCHECK <seconds> (at least three more arguments)
					if (et.countTokens() >= 4) {
						// Needs at least four arguments, and only the first, read as seconds, adds
						// time.
						totalTime += (Misc.atoi(et.nextToken()) * 1000);
					}
					else
						isOK = false;

				} else if (line.toUpperCase().indexOf("VCOVERIFY") == 0) {
					// VCOVERIFY LOCKED | UNLOCKED [seconds]
					if (et.countTokens() >= 1)
						;	// should check these but we ignore it
					else
						isOK = false;
					// no time allocated for this

				} else if (line.toUpperCase().indexOf("WAITGPS ") == 0) {
					// WAITGPS (at least two arguments)
					if (et.countTokens() >= 2)
						;	// should check these but we ignore it
					else
						isOK = false;

				} else {
					// don't know this command!
					GUI.error("Invalid sequence command: " + line);
					// An unknown keyword is reported in a dialog, and clearing valid keeps the
					// status bar message below from repeating it.
					valid = false;
					isOK = false;
				}

			}
		}


		// With no batch running the total is shown as an estimate. During a run the elapsed time
		// is taken off, so a 2 h estimate 30 min after start shows 01:30, and a negative remainder
		// is shown as time overdue.
		if (isOK) {
			if (_testStartTime == 0)
				GUI.info("Estimated run time: " + timeToHHMM(totalTime) + " (hh:mm)");
			else {
				totalTime -= (System.currentTimeMillis() - _testStartTime);
				if (totalTime >= 0)
					GUI.info("Test should complete in: " + timeToHHMM(totalTime) + " (hh:mm)");
				else
					GUI.info("Test should have completed: " + timeToHHMM(-totalTime) + " (hh:mm) ago");
			}
		}
		else {
			// For a known keyword with bad arguments, the status bar names the keyword and shows
			// the full line that stopped the scan.
			if (valid)
				statusMsg("Invalid " + keyword + " command: " + line);
		}
	}

	// ********************************************************************************************

	void discoverButton_actionPerformed(ActionEvent e) {
		// Rebuilds the port list from the serial port library, keeping only serial ports, before
		// the network discovery starts. ComTestWorker later tries these names in this order.
		_commPortList = new Vector();			// clear out any previous search
		CommPortIdentifier portId;
		Enumeration en = CommPortIdentifier.getPortIdentifiers();

		// iterate through the ports
		while (en.hasMoreElements()) {
			portId = (CommPortIdentifier) en.nextElement();
			switch (portId.getPortType()) {
				case CommPortIdentifier.PORT_SERIAL:
					_commPortList.add(portId.getName());
			}
		}

		// Discovery runs on its own thread because it pings and queries every address in the
		// configured range.
		new DiscoveryWorker(this).start();
	}

	// ********************************************************************************************

	void allLBBButton_actionPerformed(ActionEvent e) {
		String input;
		PebbleBTestUnit puBT;

		// Asks once per discovered unit. Any entry not 7 characters long is left-padded to 4
		// digits and prefixed with 510, so "47" becomes "5100047" and "12345" becomes "51012345";
		// a 7-character entry is kept as typed.
		GUI.info("510xxxx LBBs supported.\nAn entry like 47 will become 5100047\nor you can enter the full 7 digits");
		for (int i = 0; i < PebbleBTestUnit.count(); i++) {
			input = GUI.getString("Low 2-4 digits of LBB SN", PebbleBTestUnit.getSN(i));
			puBT = PebbleBTestUnit.getUnit(i);

			if (input.length() != 7) {
				while (input.length() < 4)
					input = "0" + input;
				input = "510" + input;
			}

			puBT.setLBBSN(input);
		}

		// The grid is rebuilt so the new LBB numbers show.
		updateGUIDisplay(jScrollPane1);
	}

	// ********************************************************************************************

	void allCOMButton_actionPerformed(ActionEvent e) {
		// run in separate thread
		new Thread(new Runnable() {
			public void run() {
				// Units are searched one at a time because they share _commPortList. The thread
				// polls _comFindState every 2 s and stops at the first unit with no match, so
				// later units keep their old ports.
				for (int i = 0; i < PebbleBTestUnit.count(); i++) {
					_comFindState = 0;
					startAComTest(i);
					while (_comFindState == 0)
						Misc.sleep(2000);
					if (_comFindState < 0)				// break out on fail
						break;
				}
	
				updateGUIDisplay(jScrollPane1);
			}
		}).start();
	}

	// ********************************************************************************************

	void startButton_actionPerformed(ActionEvent e) {
		// The start time is recorded before the worker exists, so a scan during the run shows the
		// time remaining. Start is disabled once the worker's run calls updateGUIDisplay.
		_testStartTime = System.currentTimeMillis();
		// The frame is passed both as owner, which abortTest uses, and as stf.
		_batchTestWorker = new BatchTestWorker(this, this);
		_batchTestWorker.start();			// start testing
		statusMsg("Test running");
	}

	// ********************************************************************************************

	void abortButton_actionPerformed(ActionEvent e) {
		// abortTest(0) only clears the worker's running flag. The script loop and any RAMP or
		// SLEEP wait notice it within 5 s and end, and run then writes the reports. Commands
		// already inside runOnAllUnits go on until they finish or reach their deadline.
		if (_batchTestWorker != null) {
			System.out.println("ABORT button");
			_batchTestWorker.abortTest(0);			// abort all of'em
			statusMsg("Test aborted");
		}
		// Clearing the start time makes a scan show an estimate again.
		_testStartTime = 0;
	}

	// ********************************************************************************************

	void setupButton_actionPerformed(ActionEvent e) {
		// (see if configuration file exists)
		String edFileName = "PebbleTest.ped";
		// The editor description file is looked up in the working directory. Without it no editor
		// opens.
		File f = new File(edFileName);
		if (f.exists() == false) {
			GUI.error(edFileName + " does not exist!");
			return;
		}

		// get edited values
		ParamEditor PEd = new ParamEditor (_testGUI, "Pebble Chamber Test Parameter Editor", edFileName, _cfgName);

		// if we clicked OK in the parameter editor...
		if (!PEd.isCancelled()) {
			try {
				// On OK the settings are read again, so new values apply to the next action; a
				// failed read is ignored.
				_cfg.read();			// get the new settings
			}
			catch (IOException ex) {
			}
		}
	}

	// ********************************************************************************************

	void aboutButton_actionPerformed(ActionEvent e) {
		GUI.info("PebbleTest - v" + _version + "\nCopyright (c) 2022-2023, Example Instruments, Inc.");
	}

	// ********************************************************************************************
	// *** MISC and UTILITY ROUTINES **************************************************************
	// ********************************************************************************************

	String validateNumber(String s, boolean canBeNeg) {
		// Returns s unchanged when every character is a digit or '.', or also '+' or '-' when
		// canBeNeg is true, and null otherwise. The empty string passes, and signs and dots are
		// accepted in any position and any number.
		char[] c = s.toCharArray();

		for (int i = 0; i < s.length(); i++) {
			if ((c[i] >= '0' && c[i] <= '9') || c[i] == '.' || ((c[i] == '-' || c[i] == '+') && canBeNeg))
				;
			else
				return null;
		}
		return s;
	}

	// ********************************************************************************************

	boolean setTheTemperature(String t) {
		// With IgnoreChamber true nothing is run and true is returned, so scripts can run without
		// a chamber. Otherwise the settemp command gets the text as is, such as "25", "on" or
		// "off", and only an exception counts as failure.
		if (_cfg.getBoolean("IgnoreChamber", false) == false) {
			try {
				SystemCall.run("settemp " + t, false);
			}
			catch (Exception ex) {
				UserMsg.error("*** Can't set temperature: " + ex.getMessage());
				return false;
			}
		}
		return true;
	}

	// ********************************************************************************************
	// *** TIME ROUTINES **************************************************************************
	// ********************************************************************************************

	public static String convertTime(long m, boolean useLocal) {
		// Zero means unset and prints "none".
		if (m == 0)
			return "none";

		GregorianCalendar gc = null;
		if (useLocal)
			gc = new LocalCalendar(m);
		else
			gc = new GMTCalendar(m);
		StringBuffer sb = new StringBuffer();
		String monthStr = "JanFebMarAprMayJunJulAugSepOctNovDec";
		// m is reused as the month's offset into monthStr. March is month 2, so characters 6 to 8
		// give "Mar".
		m = gc.get(Calendar.MONTH) * 3;				// reuse m
		sb.append(monthStr.substring((int)m, (int)m + 3));
		sb.append(" " + gc.get(Calendar.DAY_OF_MONTH));
		sb.append(", " + gc.get(Calendar.YEAR));
		sb.append("  " + Misc.itoa(gc.get(Calendar.HOUR_OF_DAY), 2));
		sb.append(":" + Misc.itoa(gc.get(Calendar.MINUTE), 2));
		sb.append(":" + Misc.itoa(gc.get(Calendar.SECOND), 2));
		sb.append("." + Misc.itoa(gc.get(Calendar.MILLISECOND), 3));
		return sb.toString();
	}

	// ********************************************************************************************

	String timeToHHMM(long t) {
		// Formats a span of milliseconds as hh:mm, with at least two digits per field and no
		// grouping, so 100 hours prints as "100:00".
		DecimalFormat fmt = new DecimalFormat();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumIntegerDigits(2);
		fmt.setGroupingUsed(false);
		String s = "";
		// A negative span gets a leading '-'. For example -90000 ms gives "-00:02".
		if (t < 0) {
			s = "-";
			t = -t;
		}

		// Rounds to whole seconds, then adds 30 s before dividing by 60 so the minutes round to
		// nearest. 5400000 ms becomes 5400 s, then 5430/60 = 90 minutes, "01:30"; 89 min 29 s
		// stays at 89.
		t = (t + 500) / 1000;
		t += 30;
		t /= 60;		// now minutes

		String mm = ":" + fmt.format(t % 60);
		s = s + fmt.format(t / 60) + mm;
		return (s);
	}

	// ********************************************************************************************

	String timeToHHMMSS(long t) {
		DecimalFormat fmt = new DecimalFormat();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		fmt.setMinimumIntegerDigits(2);
		fmt.setGroupingUsed(false);
		String s = "";
		if (t < 0) {
			s = "-";
			t = -t;
		}

		// Rounds to whole seconds and then splits the value: 3725499 ms gives 3725 s, which prints
		// as "01:02:05".
		t = (t + 500) / 1000;

		String rest = ":" + fmt.format(t % 60);
		t /= 60;		// now minutes
		rest = ":" + fmt.format(t % 60) + rest;
		s = s + fmt.format(t / 60) + rest;
		return (s);
	}

	// ********************************************************************************************
	// *** GUI HANDLING ROUTINES ******************************************************************
	// ********************************************************************************************

	void statusMsg(String s) {
		// There is a single status line shared by the event thread and every worker, so the last
		// writer's text stays.
		statusBar.setText(s);
	}

	// ********************************************************************************************

	void scriptMsg(String s) {
		scriptBar.setText(s);
	}

	// ********************************************************************************************

	void initGUIForTest() {
		textArea.setText("");
	}
	// ********************************************************************************************

	void addToGUI(String s) {
		// Each call appends one line with the platform line separator and scrolls the shared pane
		// through kScroller.
		textArea.append(s);
		textArea.append(System.getProperty("line.separator"));
		kScroller.scroll();
	}

void updateGUIDisplay(JScrollPane sp)
  {
    // Builds a new grid panel on every call instead of updating cells, then puts it into the
    // pane's viewport.
    boolean testsInProgress = false;
    JPanel p = new JPanel();
    p.setLayout(new FlowLayout(FlowLayout.LEFT));
    JPanel p1 = new JPanel();
    GridLayout g = new GridLayout();
    Font headingFont = new Font("Dialog", Font.BOLD, 14);

    g.setHgap(4);
    g.setVgap(1);
    // One header row plus one row per unit. With rows fixed and columns left at 0, GridLayout
    // derives the columns from the component count, and each row adds 13 items to match the 12
    // headings plus a blank.
    g.setRows(PebbleBTestUnit.count() + 1);
    p1.setLayout(g);

    JLabel l;

    l = new JLabel("Eth0");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("S/N");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("ESN");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("LBB SN");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("LBB COM");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("COM Find");  l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Info");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Comm Test");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Testing");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Actions");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Throw out"); l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Resurrect"); l.setFont(headingFont);  p1.add(l);
    p1.add(new JLabel(""));

    for(int i = 0; i < PebbleBTestUnit.count(); i++)
    {
      p1.add(new JLabel(PebbleBTestUnit.getEth1(i)));
      p1.add(new JLabel(PebbleBTestUnit.getSN(i)));
      p1.add(new JLabel(PebbleBTestUnit.getESN(i)));

      // The LBB field, the buttons and the per-unit labels are components owned by
      // PebbleBTestUnit. A Swing component has one parent, so adding one here takes it out of the
      // previous grid.
      p1.add(PebbleBTestUnit.currentLBB(i));

      p1.add(new JLabel(PebbleBTestUnit.getCommPort(i)));
      //  Find Comm Button
      p1.add(PebbleBTestUnit.comFindButton(i));
      // COM find, start and remove are enabled only with no batch running and no test on that
      // unit. Fail and heal, set below, need a batch.
      PebbleBTestUnit.comFindButton(i).setEnabled((_batchTestWorker == null && !PebbleBTestUnit.testInProgress(i)));

      p1.add(PebbleBTestUnit.infoButton(i));

      if(PebbleBTestUnit.testInProgress(i))
      {
        testsInProgress = true;

      }
      //  Start Button
      p1.add(PebbleBTestUnit.testButton(i));
      PebbleBTestUnit.testButton(i).setEnabled((_batchTestWorker == null && !PebbleBTestUnit.testInProgress(i)));
      //  Current Test Box
      l = new JLabel(PebbleBTestUnit.currentTest(i).getText());
      l.setBackground(Color.black);
      l.setForeground(Color.blue);
      // New labels replace the unit's stored current-test and error-count labels after copying
      // their text, so later updates from workers reach the label that is now shown.
      PebbleBTestUnit.setCurrentTestLabel(i, l);
      p1.add(l);
      //  Status Box
      l= new JLabel(""+PebbleBTestUnit.getUnit(i)._errorCount);
      l.setBackground(Color.black);
      l.setForeground(Color.black);
      PebbleBTestUnit.setErrorCountLabel(i, l);
      p1.add(l);
      p1.add(PebbleBTestUnit.failButton(i));
      PebbleBTestUnit.failButton(i).setEnabled(_batchTestWorker != null);
      p1.add(PebbleBTestUnit.healButton(i));
      PebbleBTestUnit.healButton(i).setEnabled(_batchTestWorker != null);
      p1.add(PebbleBTestUnit.removeButton(i));
      PebbleBTestUnit.removeButton(i).setEnabled((_batchTestWorker == null && !PebbleBTestUnit.testInProgress(i)));
    }

    // The global buttons also stay off while any single unit has a test in progress.
    _discoverButton.setEnabled((_batchTestWorker == null && !testsInProgress));
    _startButton.setEnabled((_batchTestWorker == null && !testsInProgress));
    _allLBBButton.setEnabled((_batchTestWorker == null && !testsInProgress));
    _allCOMButton.setEnabled((_batchTestWorker == null && !testsInProgress));

    p.add(p1);
    // A viewport holds a single view, so adding the new panel replaces the old grid.
    JViewport vp = sp.getViewport();
    vp.add(p,null);
  }

DataSet extract(DataSet inputSet, int ofs, int rows, int cols)
  {
    // Copies rows*cols points from inputSet, starting at ofs, into a new DataSet, truncating each
    // to int and padding with 0 once the source runs out. With 5 points, ofs 3 and a 2 by 2 shape,
    // the result is points 3 and 4, then 0 and 0.
    int products = rows * cols;
    int data[] = new int[products];
    int j = 0;

    int pts = inputSet.points();
    int src = ofs;

    while(products > 0)
    {
      if(src < pts)
      {
        data[j] = (int) inputSet.valueAt(src);
        src++;
      }
      else
      {
        data[j] = 0;
      }

      j++;
      products--;
    }

    return(new DataSet(data));
  }

void debugSampleOutput(DataSet d)
  {
    // Prints the values ten per line and ends the last partial line.
    int sc = 0;

    for(int i=0; i<d.points(); i++)
    {
      System.out.print(d.valueAt(i) + " ");
      sc++;

      if(sc >= 10)
      {
        System.out.println("");
        sc = 0;
      }
    }

    if(sc > 0)
    {
      System.out.println("");
    }
  }

boolean download(String destination_IP, String dest_file, String source_file)
  {
    // Fetches one file over SCP on port 22. Callers pass the remote path second and the local
    // folder third, and any non-zero status from SCPCom.get counts as failure.
    if(SCPCom.get(30, destination_IP, 22, "root", "<PASSWORD>", dest_file, source_file) != 0)
    {
      System.err.println("* SCP transfer failed");

      return(false);
    }

    return(true);
  }

// Builds the report folder for a batch of unit tests: retrieves unit data,
// writes per-unit HTML and text reports, then the batch summary and CSV.
void processReports(String batchDir)
{
   int i;
   String serialNumber;
   String esn;
   String eth1;
   String lbb;
   // Reads the keys BatchTestWorker.run sets on its unitdirs ConfigFile: UnitSN1, UnitESN1,
   // UnitEth11 and UnitLBB1 onwards, plus the batch times, temperatures and abort flag.
   ConfigFile cfg=new ConfigFile(batchDir+File.separator+"unitdirs.cfg");
   int unitsToDownload;
   int unitsDownloaded;
   int unit;
   try {
      // A missing or unreadable file ends the whole report with one error dialog.
      cfg.read();
   }
   catch (IOException e) {
      GUI.error("Intermediate batch data not found");
      return;
   }

   double adcRes=(double)0x800000;  // 2^23 counts
   // gain is 20.0/2^23, about 2.38e-6 per count; a LOWRANGE step line changes it to 2.5/2^23.
   double gain=20.0/adcRes;
   double logGainRatio=Math.log(10.0);

   long sTime=cfg.getLong("StartTime",0);
   long eTime=cfg.getLong("EndTime",0);
   int lowTemp=cfg.getInt("LowTemp",0);
   int highTemp=cfg.getInt("HighTemp",0);
   // Missing keys default to 0, 0 and false.
   boolean wasAborted=cfg.getBoolean("Aborted",false);

   LocalCalendar lc=new LocalCalendar(sTime);
   // The report folder is named from the batch start time, so reprocessing the same batch targets
   // the same folder, which the check below refuses if it exists.
   String reportName=lc.toFileName();
   String reportDir=_cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+reportName;
   boolean getData=_cfg.getBoolean("RetrieveData",true);

   // Create the report directory
   File dir=new File(reportDir);
   // Refusing an existing folder keeps an earlier report from being overwritten; it must be moved
   // before a reprocess.
   if (dir.exists()) {
      GUI.error("Report directory "+reportDir+" already exists!");
      return;
   }
   dir.mkdirs();

   // Count the units so the per-unit error and warning lists can be sized
   i=0;
   // Counts the consecutive UnitSN1, UnitSN2, and later keys up to the first gap; units after a
   // gap are not reported.
   for (;;) {
      unit=i+1;
      serialNumber=cfg.getValue("UnitSN"+unit);
      if (serialNumber==null)
         break;
      i++;
   }
   unitsToDownload=i;
   // One error list and one warning list per unit, indexed from 0 while the config keys count from
   // 1.
   Vector errs[]=new Vector[unitsToDownload];
   Vector warnings[]=new Vector[unitsToDownload];

   String failUnits="";
   String passUnits="";
	String reviewUnits="";  // PASS units that need to be reviewed

   unitsDownloaded=0;
   // Each pass handles unit unitsDownloaded+1. A missing LBB entry breaks out, which skips that
   // unit and every later one, and the batch files then list only the units handled so far.
   do {
      unit=unitsDownloaded+1;

      serialNumber=cfg.getValue("UnitSN"+unit);
      esn=cfg.getValue("UnitESN"+unit);
      eth1=cfg.getValue("UnitEth1"+unit);
      lbb=cfg.getValue("UnitLBB"+unit);
      if (serialNumber == null)
         break;

      String dbDir=_cfg.getValue("DBDir","C:\\Temp\\");
      if (dbDir.endsWith(File.separator) == false)
         dbDir=dbDir+File.separator;

      // The unit's LBB database entry must be readable before its report is built.
      String fname=dbDir+"LBB_"+lbb+".cfg";
      ConfigFile lbbCfg=new ConfigFile(fname);
      try {
         lbbCfg.read();
      }
      catch (IOException e) {
         GUI.info("Could not open LBB entry(1)");
         break;
      }
      double highRef=lbbCfg.getDouble("HighRangeRef",19.504762);
      double lowRef=lbbCfg.getDouble("LowRangeRef",2.048);
      lowRef=lowRef*8.0;

      // The fourth character of a data file name encodes its hour (0-9, then A-Z)
      String alphaString="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String fileString;

      errs[unitsDownloaded]=new Vector();
      warnings[unitsDownloaded]=new Vector();

      try {
         // Retrieve data files from the unit

         if (getData) {
            // With RetrieveData false nothing is copied, and only the reports are built from the
            // steps file.
            String destDir2=_cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+reportName
               +File.separatorChar+"unit_"+serialNumber+"_data";
            dir=new File(destDir2);
            dir.mkdirs();

            String srcDir="/data/cont/P"+serialNumber+"/Data/";
            String destDir;
            String dateDirectory;
            String fileName;

            // Get data for all days covered by the test sequence

            // start of the first day, in ms since epoch
            long days=sTime/86400000;
            // Rounding down to a multiple of 86400000 gives midnight GMT, the same day boundary
            // the GMT calendar below uses for folder names.
            days=days*86400000;
            String subDir;
            Calendar fileCal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            fileCal.setTime(new Date(sTime));
            // Files of the first day are taken from two hours before the start hour, clamped at 0.
            // A 01:30 GMT start gives -1, then 0, so the whole day is fetched; later days start at
            // hour 0.
            int startHour=fileCal.get(Calendar.HOUR_OF_DAY)-2; // Could be previous day
            if (startHour < 0)
               startHour=0;
            // One pass per GMT day up to eTime; with an eTime of 0 nothing is fetched.
            while (days < eTime) {
               // The millisecond date used in the loop begins at 00:00:00 on the day
               // of interest.
               fileCal.setTime(new Date(days));
               // Day folders are named D followed by the two-digit year, month and day, and the
               // same name is used on the unit and locally.
               subDir="D";
               subDir+=Misc.itoa((fileCal.get(Calendar.YEAR)%100),2);
               subDir+=Misc.itoa((fileCal.get(Calendar.MONTH)+1),2);
               subDir+=Misc.itoa((fileCal.get(Calendar.DAY_OF_MONTH)),2);
               destDir=destDir2+File.separatorChar+subDir;
               dir=new File(destDir);
               dir.mkdirs();
               srcDir="/data/cont/P"+serialNumber+"/Data/"+subDir;
               // The listing runs on the unit through an external ssh command, and each output
               // line is taken as one file name.
               String cmd="plink -ssh root@"+eth1+" -pw YOUR_PASSWORD \"ls -1 "+srcDir+"\"";
               try {
                  String rv[]=SystemCall.runWithStdIO(cmd,null,null);
                  int j;
                  for (j=0; j<rv.length; j++) {
                     fileName=rv[j];
                     // The fourth character of each name picks an hour through alphaString, and
                     // names with an hour before startHour are skipped. A character not in
                     // alphaString is always fetched. A name shorter than four characters throws,
                     // and the catch below then ends retrieval for that unit.
                     fileString=fileName.substring(3,4);
                     int k;
                     int skip=0;
                     for (k=0; k<alphaString.length(); k++) {
                        if (fileString.equals(alphaString.substring(k,k+1))) {
                           if (k<startHour)
                              skip=1;
                           break;
                        }
                     }
                     if (skip == 1)
                        continue;
                     GUI.floater("Get "+serialNumber+": "+subDir+"/"+fileName, bigFont);
                     // A failed transfer stops the rest of that day's files, skipping the floater
                     // reset, and the loop then moves on to the next day.
                     if (download(eth1,srcDir+"/"+fileName,destDir) == false)
                        break;
                     GUI.floater(null);
                  }
               }
               catch (Exception e) {
                  System.err.println("Retrieval listing failure for "+srcDir+": "+e.toString());
                  break;
               }
               days=days+86400000;
               // startHour limits only the first day.
               startHour=0;
            }
         }

         // Now generate report for unit

         BufferedWriter reportFile=new BufferedWriter(new FileWriter(
                                                         _cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+
                                                         reportName+File.separatorChar+"unit_"+serialNumber+".html"));
         // Two report files per unit go in the report folder. The text file gets only the command
         // word of each step line.
         BufferedWriter reportFileTxt=new BufferedWriter(new FileWriter(
                                                            _cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+
                                                            reportName+File.separatorChar+"unit_"+serialNumber+".txt"));

         // Open unit report 'steps' file
         BufferedReader inFile=new BufferedReader(new FileReader(batchDir+File.separator+serialNumber+".steps"));

         String logEntry;
         String moreString="";
         // A missing .steps file throws FileNotFoundException, which the IOException handler below
         // reports as a unit report that could not be created.
         while (inFile != null) {
            logEntry=inFile.readLine();
            if (logEntry==null)
               break;
            System.out.println("Step line: "+logEntry);
            // Each step line is "timestamp COMMAND args". A line with fewer than two tokens throws
            // NoSuchElementException, which is not an IOException and so leaves processReports
            // entirely.
            StringTokenizer st=new StringTokenizer(logEntry);
            st.nextToken(); // Skip time stamp
            String command=st.nextToken();
            reportFileTxt.write(command);
            reportFileTxt.newLine();

            // Known step words add one HTML line to moreString. Words that match none of these
            // cases, other than WARNING, leave no trace in the HTML but are still written to the
            // text file.
            if (command.equalsIgnoreCase("ADCSHORT")) {
               moreString+="ADC Shorting Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("CALDAC")) {
               moreString+="CALDAC Span Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("CMRR")) {
               moreString+="CMRR Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("DEVICES")) {
               moreString+="Storage devices check";
               moreString+="<BR>";
               continue;
            }

            // ERROR lines are rebuilt with single spaces, shown in red and recorded; any recorded
            // error marks the unit Failed.
            if (command.equalsIgnoreCase("ERROR")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+="<font color=red>";
               moreString+="Error: "+errString;
               moreString+="</font>";
               moreString+="<BR>";
               errs[unitsDownloaded].add(errString);
               continue;
            }

            if (command.equalsIgnoreCase("INFO")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+=errString;
               moreString+="<BR>";
               continue;
            }

            // HIGHRANGE and LOWRANGE change gain for the step lines that follow.
            if (command.equalsIgnoreCase("HIGHRANGE")) {
               gain=20.0/adcRes;
               moreString+="Set to HIGH range";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("LOWRANGE")) {
               gain=2.5/adcRes;
               moreString+="Set to LOW range";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("MPOSSHORT")) {
               moreString+="Mass Position shorting check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("MPOSSPAN")) {
               moreString+="Mass Position span/zero check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("NOISETEST")) {
               moreString+="Noise Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("SENSORCTRL")) {
               moreString+="Sensor Control check";
               moreString+="<BR>";
               continue;
            }

            // SUBTITLE starts a new H2 section in the unit's log.
            if (command.equalsIgnoreCase("SUBTITLE")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+="<H2>";
               moreString+=errString;
               moreString+="</H2>";
               continue;
            }

            // RAMP needs three argument tokens, and TEMP, TIMING and WAITGPS need one; fewer throw
            // NoSuchElementException out of processReports.
            if (command.equalsIgnoreCase("RAMP")) {
               int tempFrom=Misc.atoi(st.nextToken());
               int tempTo=Misc.atoi(st.nextToken());
               Misc.atoi(st.nextToken()); // ramp minutes
               moreString+="Temperature ramped "+tempFrom+" to "+tempTo;
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("SDTEST")) {
               moreString+="SD card check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("TEMP")) {
               moreString+="Temperature set to "+st.nextToken();
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("TIMING")) {
               moreString+="Timing mode set to "+st.nextToken();
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("USB1TEST")) {
               moreString+="USB1 check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("USB0TEST")) {
               moreString+="USB0 check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("VCOCHECK")) {
               moreString+="VCO Pull Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("VCOVERIFY")) {
               moreString+="VCO Recovery Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("WAITGPS")) {
               String waitString=st.nextToken();
               int percent=Misc.atoi(waitString);
               moreString+="Waited for GPS "+percent+"%";
               moreString+="<BR>";
               continue;
            }

            // WARNING is the last case, so it needs no continue. Warnings put a unit up for review
            // but do not fail it.
            if (command.equalsIgnoreCase("WARNING")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+="Warning: "+errString;
               moreString+="<BR>";
               warnings[unitsDownloaded].add(errString);
            }
         }

         if (reportFile != null) {
            String linkColor="\"#0011CC\"";    // link color (blue)
            String visitedColor="\"#0011CC\""; // visited link color (blue)
            String activeColor="\"#FF3333\"";  // active (selected) link color (red)
            String color="bgcolor=\"#E0E0E0\"";

            String sHTML="";
               sHTML+="<!DOCTYPE html><HTML>\r\n";
               sHTML+="<HEAD>\r\n";
               sHTML+="<META http-equiv=\"Content-Type\" content=\"text/plain; charset=iso-8859-1\">";
               sHTML+="<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n";
               sHTML+="<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n";
               sHTML+="<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n";
            sHTML+="<TITLE>";
            reportFile.write(sHTML);
            reportFile.newLine();
            // The title text follows a newLine, so the head spans two lines in the file. The color
            // strings already carry their own quotes for the attributes.
            sHTML="UNIT REPORT";
            sHTML+="</TITLE>\r\n";
            sHTML+="</HEAD>\r\n";
				sHTML+="<BODY "+"link="+linkColor+" alink="+activeColor+" vlink="+visitedColor+" "+color+" "+"style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;\""+">";
            reportFile.write(sHTML);

            reportFile.write("<H1>");
            reportFile.write("UNIT REPORT");
            reportFile.write("</H1>");

            reportFile.write("For S/N: "+serialNumber);
            reportFile.write("<BR>");
            reportFile.write("  Eth0: "+eth1);
            reportFile.write("<BR>");
            reportFile.write("  ESN: "+esn);
            reportFile.write("<BR>");
            reportFile.write("  LBB: "+lbb);
            reportFile.write("<P>");

            reportFile.write("Started: "+new LocalCalendar(sTime).toString());
            reportFile.write("<BR>");
            // Pass or fail depends only on ERROR lines. With none, the end time is printed with
            // PASS, or with Aborted when the batch was aborted; otherwise Failed is printed,
            // followed by every error.
            if (errs[unitsDownloaded].size() > 0) {
               reportFile.write("<font color=red>");
               reportFile.write("Failed.");
               reportFile.write("</font>");
               reportFile.write("<BR>");
            }
            if (errs[unitsDownloaded].size() <= 0) {
               reportFile.write("Ended: "+new LocalCalendar(eTime).toString());
               if (wasAborted)
                  reportFile.write(" - (Aborted)");
               else
                  reportFile.write(" - PASS");
            }
            else  {
               if (errs[unitsDownloaded].size() > 0) {
                  reportFile.write("Error(s):");
                  reportFile.write("<BR>");
               }
               for (int m=0; m<errs[unitsDownloaded].size(); m++) {
                  String errString=(String)errs[unitsDownloaded].get(m);
                  reportFile.write("&nbsp&nbsp<font color=red>");
                  reportFile.write(errString);
                  reportFile.write("</font>");
                  reportFile.write("<BR>");
               }
            }
            reportFile.write("<BR>");

            if (warnings[unitsDownloaded].size() > 0) {
               reportFile.write("Warning(s):");
               reportFile.write("<BR>");
            }
            for (int m=0; m<warnings[unitsDownloaded].size(); m++) {
               String warnString=(String)warnings[unitsDownloaded].get(m);
               reportFile.write("&nbsp&nbsp");
               reportFile.write(warnString);
               reportFile.write("<BR>");
            }
            reportFile.write("<P>");

            reportFile.write("Pebble ATE Software: v"+_version);

            reportFile.write("<P>");
            reportFile.newLine();
            // Integer.MAX_VALUE is the seed that BatchTestWorker stores when no TEMP or RAMP line
            // ran, and it is shown as N/A.
            if (lowTemp == Integer.MAX_VALUE)
               reportFile.write("Temperature range: N/A");
            else
               reportFile.write("Temperature range: "+lowTemp+" to "+highTemp);
            reportFile.write("<P>");

            // The step log collected above forms the body of the report.
            reportFile.write(moreString);

            reportFile.write("<BR>");
            reportFile.write("</BODY>\r\n</HTML>");
            reportFile.newLine();
            reportFile.close();
            reportFileTxt.close();
         }
      }
      catch (IOException e) {
         GUI.error("Cannot create unit "+serialNumber+" report");
      }
      // The full errs array is passed after each unit, with entries beyond the current unit still
      // null.
      PebbleBTestUnit.reportUnitErrors(errs);
      unitsDownloaded++;
   } while (true);

   // Insert a copy of the test script into the report folder
   try {
      // The script's base name is the last token of its path split on File.separator. The copy is
      // taken from the current Script setting, so a script changed since the run is what gets
      // copied.
      StringTokenizer seqTokens=new StringTokenizer(_cfg.getValue("Script","blank.seq"),File.separator);
      String baseName=null;
      while (seqTokens.hasMoreTokens()) {
         baseName=seqTokens.nextToken();
      }
      FileUtil.copy(_cfg.getValue("Script","blank.seq"),
                    _cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+reportName+File.separatorChar+baseName);
   }
   catch (IOException e) {
      GUI.error("Cannot copy script");
   }

   // Insert overall unit test report in report saved directory
   try {
      // batch.txt sorts the handled units into passed, failed and review lists. A unit with both
      // errors and warnings appears as failed and again for review.
      BufferedWriter batchFile=new BufferedWriter(new FileWriter(reportDir+File.separatorChar+"batch.txt"));
      if (batchFile != null) {
         batchFile.write("BATCH REPORT");
         batchFile.newLine();
         batchFile.newLine();
         batchFile.write("Started: "+new LocalCalendar(sTime).toString());
         batchFile.newLine();
         batchFile.write("Ended: "+new LocalCalendar(eTime).toString());
         if (wasAborted)
            batchFile.write(" - (Aborted)");
         batchFile.newLine();
         batchFile.newLine();
         if (lowTemp == Integer.MAX_VALUE)
            batchFile.write("Temperature range: N/A");
         else
            batchFile.write("Temperature range: "+lowTemp+" to "+highTemp);
         batchFile.newLine();
         batchFile.newLine();
         for (int m=0; m<unitsDownloaded; m++) {
            unit=m+1;

            serialNumber=cfg.getValue("UnitSN"+unit);
            esn=cfg.getValue("UnitESN"+unit);
            eth1=cfg.getValue("UnitEth1"+unit);
            lbb=cfg.getValue("UnitLBB"+unit);

            String fileString="NA";
            if (errs[m].size() > 0) {
               failUnits+="   S/N "+serialNumber+" - FAILED (see unit report)\r\n";
               fileString="fail";
            }
            else if (wasAborted) {
               passUnits+="   S/N "+serialNumber+"\r\n";
               fileString="aborted";
            }
            else {
               passUnits+="   S/N "+serialNumber+" - Passed\r\n";
               fileString="done";
            }

            if (warnings[m].size() > 0) {
               reviewUnits+="   S/N "+serialNumber+" - Needs review\r\n";
               fileString="warning";
            }
         }
         if (wasAborted)
            batchFile.write("Unit tests aborted:");
         else
            batchFile.write("Units passed:");
         batchFile.newLine();
         if (passUnits.length() == 0)
            batchFile.write("   NONE\r\n");
         else
            batchFile.write(passUnits);
         batchFile.newLine();
         batchFile.write("Units failed:");
         batchFile.newLine();
         if (failUnits.length() == 0)
            batchFile.write("   NONE\r\n");
         else
            batchFile.write(failUnits);
         batchFile.newLine();
         batchFile.write("Units with warnings:");
         batchFile.newLine();
         if (reviewUnits.length() == 0)
            batchFile.write("   NONE\r\n");
         else
            batchFile.write(reviewUnits);
         batchFile.newLine();
         batchFile.close();
      }

      int j;
      String tagName;
      // batch.csv has one column per unit in the current PebbleBTestUnit list rather than in
      // unitdirs.cfg, so after a new discovery the values pair with the units listed now.
      BufferedWriter csvFile=new BufferedWriter(new FileWriter(reportDir+File.separatorChar+"batch.csv"));
      if (csvFile != null) {
         csvFile.write("Unit SN");
         for (j=0; j<PebbleBTestUnit.count(); j++)
            csvFile.write(","+PebbleBTestUnit.getSN(j));
         csvFile.newLine();
         csvFile.write("Unit ESN");
         for (j=0; j<PebbleBTestUnit.count(); j++)
            csvFile.write(","+PebbleBTestUnit.getESN(j));
         csvFile.newLine();
         csvFile.write("LBB");
         for (j=0; j<PebbleBTestUnit.count(); j++)
            csvFile.write(","+PebbleBTestUnit.getLBBSN(j));
         csvFile.newLine();

          // Build a list of the distinct test names in the result tags (name|unit)
          Vector tags=new Vector();
          Enumeration e=_csvResults.getTags();
          while (e.hasMoreElements()) {
              String tag=(String)e.nextElement();

              // Keys that split on '|' into exactly two parts contribute their test name; a key
              // with an extra '|', for example from a subtitle, is skipped.
              StringTokenizer st=new StringTokenizer(tag,"|");
              if (st.countTokens() != 2)
                  continue;  // Bad tag
              String testName=st.nextToken();

              // Add the test name if it is not listed yet
              boolean tagFound=false;
              int k;
              for (k=0; k<tags.size(); k++) {
                  // Names are compared ignoring case, so names that differ only in case share one
                  // row, and that row is looked up with the first spelling seen.
                  if (((String)tags.get(k)).equalsIgnoreCase(testName)) {
                      tagFound=true;
                      break;
                  }
              }
              if (!tagFound)
                  tags.add(testName);
          } // while (e.hasMoreElements())

          // Sort the test names alphabetically
          boolean sorted=true;
          // Bubble sort with case-sensitive compareTo, so upper-case names sort before lower-case
          // ones. The pass repeats until none swaps, and the flag named sorted records that a swap
          // happened.
          while (sorted == true)  {
              sorted=false;
              for (int k=0; k<tags.size()-1; k++) {
                String first=(String)tags.get(k);
                String second=(String)tags.get(k+1);
                if (first.compareTo(second) > 0) {
                    tags.set(k,second);
                    tags.set(k+1,first);
                    sorted=true;
                }
              }
          }
          
          // Now insert data into csv file based on tags found
          for (int k=0; k<tags.size(); k++) {
              tagName=(String)tags.get(k);
              csvFile.write(tagName);
              for (j=0; j<PebbleBTestUnit.count(); j++) {
                  // Each cell looks up "name|unit index", with NA for a unit that never reported
                  // that test. Row Hot_CMRR_LOW_Ch2 in column 0 reads the key
                  // "Hot_CMRR_LOW_Ch2|0".
                  String key=tagName+"|"+j;
                  String value="NA";
                  value=_csvResults.getValue(key,"NA");
                  csvFile.write(","+value);
              }
              csvFile.newLine();
          }
         

         csvFile.close();
      }
   }
   catch (IOException e) {
      GUI.error("Cannot create batch report");
   }
} // processReports()

	public void startAComTest(int action) {
		// Each call starts a new thread. ComTestWorker's constructor resets _comFindState to 0 so
		// the caller can poll it for the result.
		ComTestWorker ctw = new ComTestWorker(action);
		ctw.start();
	}

	Vector getInfo(String ipAddress, String userCmds) {
		// Runs the given commands on the unit through an external ssh command in batch mode and
		// keeps the non-empty output lines. A null result, an empty result or an exception is
		// logged and returns an empty Vector, never null.
		Vector<String> v = new Vector<String>();

		// Run the commands on the unit over ssh and collect the non-empty output lines
		try {
			String cmd = "plink -batch -no-antispoof -ssh root@" + ipAddress + " -pw PASSWORD_PLACEHOLDER " + "\"" + userCmds + "\"";
			String[] result = SystemCall.runWithStdIO(cmd, null, null);
			if (result != null) {
				if (result.length>0) {
					for (int i=0; i<result.length; i++) {
						if (result[i].length()==0)
							continue;
						v.add(result[i]);
					}
				}
				else
					System.err.println("* No data from " + userCmds);
			}
			else
				System.err.println("* No response to " + userCmds);
		}
		catch (Exception ex) {
			System.err.println("* " + userCmds + ": " + ex.toString());
		}
		return v;
	}

	void contentPurge(Vector<String> content, String pattern) {
		// Removes every line that contains pattern. i steps back after a removal so that the line
		// moving into slot i is checked too.
		for (int i=0; i<content.size(); i++) {
			String s = content.get(i);
			int match = s.indexOf(pattern);
			if (match >= 0) {
				content.remove(i);
				i--;
			}
		}
	}

	void contentHide(Vector<String> content, String pattern) {
		// Cuts each line at the first occurrence of pattern and keeps the text before it, so
		// pattern "#" turns "a=1 #x" into "a=1 ".
		for (int i=0; i<content.size(); i++) {
			String s = content.get(i);
			int match = s.indexOf(pattern);
			if (match >= 0) {
				s = s.substring(0, match);
				content.set(i, s);
			}
		}
	}

    public static Vector runRHRequest(int action, String samcliAction, long timeoutSeconds) {
		// Shows the request in the unit's current-test label, which doRHCommand then overwrites
		// with its own stages, and clears the label afterwards even when null comes back.
		PebbleBTestUnit.currentTest(action, samcliAction);
		Vector status = doRHCommand(action, samcliAction, timeoutSeconds);
		PebbleBTestUnit.currentTest(action, "");
		return status;
	}

    public static String getLineRH(SimpleSocket sock, long timeout) throws IOException {
		// Reads until a CR or LF arrives, before the absolute deadline timeout, keeping only
		// printable ASCII. The line end is not stored, so a CR LF pair gives this line and then an
		// empty one, which doRHCommand skips. It returns null with no stream or at end of stream,
		// and the partial text on timeout or disconnect.
		StringBuffer resp = new StringBuffer();
		resp.setLength(0);
		InputStream is = sock.getInputStream();
		if (is==null)
			return null;
		int ch = 0;
		int prevc = 0;
		while (System.currentTimeMillis()<timeout && sock.isConnected() && ch!=0x0d && ch!=0x0a) {
			if (is.available()>0) {
				ch = is.read();
				if (ch==-1)
					return null;
				if (ch==0x0a && prevc==0x0d){
					ch = 0;
					continue;
				}
				if (ch>=0x20 && ch<=0x7e)
					resp.append((char)(ch&0xff));
			}
			else
				Misc.sleep(100);
		}
		return resp.toString();
    }

	static Vector doRHCommand(int action, String rhCmd, long timeoutSeconds) {
        // Makes up to 5 attempts, each on a new connection. An attempt waits for a greeting, logs
        // in through sendPassword, writes rhCmd and collects lines until one contains " complete"
        // or " error" in lower case, or the deadline passes. The first attempt that collects any
        // line returns them; otherwise the result is null.
        String NAV_IP = PebbleBTestUnit.getEth1(action);
		String serialNumber = PebbleBTestUnit.getSN(action);
		System.out.println(serialNumber + ": RH " + rhCmd);
        int retriesL = 5;
        for (int t=0; t<retriesL; t++) {
            SimpleSocket s = null;
            // timeoutSeconds bounds only the reading phase; the greeting wait, the login and the
            // fixed sleeps add to it.
            long timeout = timeoutSeconds * 1000;
            OutputStream os = null;
            Vector<String> response = new Vector<String>();
            PebbleBTestUnit.currentTest(action, "Console login");
            s = new SimpleSocket(NAV_IP, RHCONSOLEPORT);
            boolean success = false;
            try {
                s.connect();
                int secondsToIncubate = 5;
                boolean connected = false;
                // Each of the 5 passes either drops one waiting byte or sleeps 1 s. At most 5
                // greeting bytes are eaten here, and the rest is left for sendPassword to scan.
                for (int w=0; w<secondsToIncubate; w++) {
                    if (s.getInputStream().available() > 0) {
                        connected = true;
                        int idle = s.getInputStream().read();
                    }
                    else
                        Misc.sleep(1000);
                }
                if (!connected) {
                    s.disconnect();
                    s = null;
                    continue;
                }
                Misc.sleep(2000);
                // A console that sends nothing during login makes sendPassword return false, which
                // becomes an exception and an immediate retry.
                if (!sendPassword(s)) {
                    throw new Exception("Can't send password");
                }
                os = s.getOutputStream();
                os.write(rhCmd.getBytes());
                os.flush();
                Misc.sleep(1000);
                PebbleBTestUnit.currentTest(action, "Processing");
                long timeToQuit = System.currentTimeMillis() + timeout;
                while (System.currentTimeMillis()<timeToQuit) {
                    String nxt = getLineRH(s, timeToQuit);
                    // Lines longer than 2 characters are echoed to stdout as a log.
                    if (nxt != null && nxt.length() > 2) {
                        System.out.println("resp: " + nxt);
                    }
                    if (nxt==null || nxt.length()<=0) {
                        Misc.sleep(100);
                        continue;
                    }
                    // The terminating line stays in the result so that callers can look for
                    // "complete", as vcoVerifyTest and vcoCheckTest do.
                    if (nxt.toLowerCase().indexOf(" complete")>=0 || nxt.toLowerCase().indexOf(" error")>=0) {
                        response.add(nxt);
                        break;
                    }
                    else
                        response.add(nxt);
                }
                PebbleBTestUnit.currentTest(action, "");
                s.disconnect();
                s = null;
                if (response.size() > 0) {
                    success = true;
                    return response;
                }
                // No response?
            }
            catch (Exception ex) {
                // Any exception, including a failed connect or login, retries at once, without the
                // one-minute pause.
                continue;
            }
            // Reached only when an exchange ended with no lines; the one-minute pause comes before
            // the next attempt.
            if (!success)
                Misc.sleep(1*60*1000);
        }
        return null;
	}

    public static boolean sendPassword(SimpleSocket s) throws IOException {
        // Drains all available input, noting any '>' character. After a 1 s lull it returns false
        // if nothing was read in this round and true if '>' appeared; otherwise it sends the
        // password line and starts a new round. The outer loop has no limit, so a console that
        // keeps answering without '>' keeps receiving the password.
        timeout: for (;;) {
            boolean seenPrompt = false;
            int read = 0;
            old: for (;;) {
                if (s.getInputStream().available() > 0) {
                    int c = s.getInputStream().read();
                    read++;
                    if (c == '>') {
                        seenPrompt = true;
                    }
                }
                else {
                    Misc.sleep(1000);
                    if (s.getInputStream().available() > 0)
                        continue old;
                    if (read == 0)
                        return false;
                    if (seenPrompt)
                        return true;
                    seenPrompt = false;
                    String password = "PASSWORD_PLACEHOLDER\n";
                    OutputStream os = s.getOutputStream();
                    os.write(password.getBytes());
                    os.flush();
                    Misc.sleep(1000);
                    continue timeout;
                }
            }
        }
    }

    /**
     * Runs one batch. It starts the tester program on every unit and checks each unit's COM port,
     * LBB number, database entry and serial link. It then runs the script, sending each command to
     * all units through runOnAllUnits, and finally records the batch in unitdirs and calls
     * processReports. Any setup failure calls abortTest(1) and returns before the script is
     * opened.
     */
    class BatchTestWorker extends Thread {
		/**
		 * volatile because abortTest runs on the Swing thread while run and its wait loops poll
		 * the flag.
		 */
		volatile boolean running;
		PebbleTestFrame _stf = null;
		static final int DIAG_MODE_MASK = 0x1000;
		/**
		 * bidx and enckey hold the key being built: addstring XORs bytes into enckey at byte
		 * position bidx, which wraps after 16 bytes.
		 */
		int bidx;
		int tteakeySz;
		int[] enckey;
		private final PebbleTestFrame _owner;

		BatchTestWorker(PebbleTestFrame owner, PebbleTestFrame stf) {
			_owner = owner;
			running = false;
			_stf = null;
			bidx=0;
			tteakeySz=4;
			enckey = new int[tteakeySz];
			_stf = stf;
			running = false;
		}

		/** Override superclass method to kill batch processing worker */
		public void interrupt() {
			super.interrupt();
		}

		/** Abort a batch test.
		 *  Clean up and disable the abort button.
		 *  Stop the worker thread.
		 *  Set test start time to 0 so batch status won't know there's a test.
		 *  <br> Input: Test identifier */
		public void abortTest(int testType) {

			// Only type 1 does the cleanup described above; any other value, including the 0 from
			// the Abort button, only clears running.
			switch (testType) {
				case 1:
					_abortButton.setEnabled(false);
					_owner._testStartTime = 0;
					System.out.println("Kill batch test worker");
					_batchTestWorker = null;
					_owner.updateGUIDisplay(jScrollPane1);
					break;
			}
			this.running = false;
		}

		/** Show a message in the intermediate window of every unit.
		 *  <br> Input: Millis since 1970, Text to display */
		public void allIntermediateMsg(long millis, String text) {
			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				PebbleBTestUnit.intermediateMsg(idx, millis, text);
			}
		}

		/** Close all intermediate windows */
		public void closeAllIntermediates() {
			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				PebbleBTestUnit.closeIntermediate(idx);
			}
		}

		public void debugLog(String s1, String s2, String s3) {
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			String ts = df.format(new Date());
		}

		/** For all units run a command.
		 * 	<br> Input: Action, Completion time, Interval of completion queries,
		 * 	whether to report a timeout */
		public void runOnAllUnits(String action,
								  String completionSeconds, int queryInterval, boolean displayError) {
			// Millis since 1970
			long testEndTime = System.currentTimeMillis() + Misc.atol(completionSeconds)*1000L;

			// The first word of the action is used only in messages; an action with no token
			// throws here.
			String samcli = (new StringTokenizer(action)).nextToken();

			boolean ok = false;
			CommandWorkerThread[] cmds = new CommandWorkerThread[PebbleBTestUnit.count()];
			boolean[] finished = new boolean[PebbleBTestUnit.count()];

			// Units already over their error limit get an ERROR step line and are marked finished,
			// so they are never started.
			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				if (PebbleBTestUnit.tooManyErrors(idx)) {
					PebbleBTestUnit.intermediateMsg(idx, testEndTime, "ERROR " + samcli + " Unit rejected for too many errors");
					finished[idx] = true;
				}
				else
					finished[idx] = false;
			}
			// Each round starts a new CommandWorkerThread for every unfinished unit, then polls
			// every 2 s for queryInterval seconds. If all finish, it stops; otherwise it
			// interrupts them and starts fresh ones while the completionSeconds deadline has not
			// passed. The deadline is checked only between rounds, so DEVICES, with 300 and 240,
			// restarts a unit still running at 240 s and gives it another full 240 s.
			while (System.currentTimeMillis()<testEndTime) {
				for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
					if (!finished[idx]) {
						String sn = PebbleBTestUnit.getSN(idx);
						cmds[idx] = new CommandWorkerThread(
								idx, sn, action);
						cmds[idx].start();
					}
				}
				ok = false;
				// queryInterval is in seconds.
				long nextCheckTime = System.currentTimeMillis() + (queryInterval*1000);
				while (System.currentTimeMillis()<nextCheckTime) {
					ok = true;
					String stillWaiting = "";
					for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
						// cmds[idx] is null only for units finished before the first round, and
						// finished short-circuits the test, so done() is never called on null.
						if (finished[idx] || cmds[idx].done())
							finished[idx] = true;
						else {
							if (stillWaiting.length() > 0)
								stillWaiting += ",";
							stillWaiting += PebbleBTestUnit.getSN(idx);
							ok = false;
						}
					}
					if (ok)
						break;
					if (samcli!=null)
						_owner.statusMsg(samcli + " waiting for " + stillWaiting);
					else
						_owner.statusMsg("NO COMMAND waiting for " + stillWaiting);
					Misc.sleep(2000);
				}
				if (ok)
					break;
				// Not all units finished in time: stop the threads before starting them again.
				for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
					// interrupt sets the thread's _aborted flag. Its run loop checks the flag only
					// between passes, so a test method already running is not stopped by it.
					if (cmds[idx]!=null)
						cmds[idx].interrupt();
					cmds[idx] = null;
				}
			}
			// A timeout is reported only for units that never finished, and only when displayError
			// is true.
			if (!ok) {
				for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
					if (!finished[idx]) {
						if (displayError) {
							PebbleBTestUnit.intermediateMsg(idx, testEndTime, "ERROR " + samcli + " Timed out");
						}
					}
				}
			}
			// Threads are interrupted on every exit, success included, so a command still looping,
			// such as WAITGPS polling, stops at its next pass.
			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				if (cmds[idx]!=null)
					cmds[idx].interrupt();
				cmds[idx] = null;
			}
		}

		//
		// TEA encryption
		//

		/* Encrypts data with a key made from id1 and id2.
         * return value is the encrypted data in hex, or null for empty data */
		String encrypt(String id1, String id2, String data) {
			String encryptedData = null;
			// Null or empty data returns null.
			if (data!=null && data.length() >= 1) {
				// Generate the key.
				generate_key(id1, id2);

				// pad data length up to a multiple of 8 with zeros
				int clearLen = data.length();

				// The length is rounded up to a multiple of 8 and padded with zeros, so 13 bytes
				// give (13+7)/8*8 = 16.
				clearLen += 7;
				int paddedLen = (clearLen/8)*8;

				byte[] paddedData = new byte[paddedLen];
				for (int i=0; i<data.length(); i++)
					paddedData[i] = data.getBytes()[i];

				byte[] encryptedBytes = new byte[paddedLen];
				encryptedBytes[0] = (byte) paddedLen;
				for (int i=0; i<paddedLen/8; i++) {
					encipher(paddedData, i*8, encryptedBytes, i*8, enckey);
				}

				encryptedData = "";
				// Each output byte becomes two hex digits, so 16 bytes give 32 characters.
				for (int i=0; i<paddedLen; i++)
					encryptedData +=  Misc.toHex(encryptedBytes[i], 2);
			}
		return encryptedData;
		} // End encrypt

		void generate_key(String id1, String id2) {
			int i;
			// enckey and bidx are reset before every key is built, so one call's key does not
			// carry into the next.
			for (i=0; i<tteakeySz; i++) {
				enckey[i] = 0;
			}
			// XOR both ids and a fixed suffix into the 16 byte key
			bidx = 0;
			addstring(id1);
			addstring(id2);
			addstring("00000000");
		}

		/** Encipher one 8 byte block of v at vi into w at wi with TEA, 32 rounds. */
		void encipher(byte[] v, int vi, byte[] w, int wi, int[] k) {
			// Each 4-byte half is read, byte-swapped and widened to long, so the round arithmetic
			// can mask results back to 32 bits with 0xffffffffL.
			long y = (long) ByteUtil.swapInt(ByteUtil.toInt4(v, vi+0));
			long z = (long) ByteUtil.swapInt(ByteUtil.toInt4(v, vi+4));
			long sum = 0;
			long DELTA = 0x9e3779b9L;

			int n = 32;	// 32-bit rounds...
			while (n-- > 0) {
				// '+' binds before '&', so the whole sum y + (...) is masked to 32 bits, and sum +
				// DELTA is masked the same way below.
				y = y + ((((z<<4)^(z>>5))+z)^(sum+(long)k[(int)(sum&3)]))&0xffffffffL;
				sum = sum + DELTA&0xffffffffL;
				// (sum>>11)&3 picks the key word for the z half, while sum&3 picks it for y, as in
				// standard TEA.
				z = z + ((((y<<4)^(y>>5))+y)^(sum+k[(int)(sum>>11)&3]))&0xffffffffL;
			}
			// Both halves are swapped back to the byte order they were read in and stored at wi
			// and wi+4.
			ByteUtil.stuffInt(ByteUtil.swapInt((int)y), w, wi+0);
			ByteUtil.stuffInt(ByteUtil.swapInt((int)z), w, wi+4);
		}

		void addstring(String k) {
			int p;
			// Byte p of k goes into key byte bidx, which is word bidx>>2 shifted by 8*(bidx&3), so
			// byte 5 lands in bits 8 to 15 of enckey[1]. Bytes past 16 wrap to the start and XOR
			// over earlier ones, and a negative byte sign-extends, XORing ones into the higher
			// bits of its word.
			byte[] bdata = k.getBytes();
            for (p=0; p<k.length(); p++) {
                byte b = bdata[p];
                enckey[bidx>>2] ^=  (int) b << (8*(bidx&0x03));
                bidx++;
                if (bidx>=16)
                    bidx = 0;
            }
		}
		public void run()
			{

			// startButton has already set _batchTestWorker, so this grid rebuild disables Start
			// and the per-unit controls.
			_fileDetails = new Hashtable ();
			_abortButton.setEnabled( true );
			running = true;
			updateGUIDisplay( jScrollPane1 );
			//Start program on all units
			for (int unitIndex=0; unitIndex< PebbleBTestUnit.count(); unitIndex++)
				{			    
				try
					{  
						// Launches the tester program on each unit through an external ssh
						// command; only an exception while starting it aborts the batch.
						SystemCall.run( "plink -no-antispoof -ssh root@" + PebbleBTestUnit.getEth1( unitIndex ) + " -pw PASSWORD \"kmiex @KMITester\"", true );
						
						statusMsg("Running");
					}
				catch (Exception e)
					{  //Unable to start application
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
				}
			
			
			//Get max errors from config file
			_maxErrorsAllowed = _cfg.getInt("MaxErrorsAllowed", 1000000);
			
			// Get all the communications sockets set up
			long startTime = System.currentTimeMillis();
			// Assume unreasonably wide ranges for the tests to seed min & max
			                                                                           
			int overallMinTemp = Integer.MAX_VALUE; 
			// Minimum and maximum start at the opposite extremes, so the first TEMP or RAMP value
			// sets both. If none runs they are stored unchanged, and the reports print N/A.
			int overallMaxTemp = Integer.MIN_VALUE;
			_commandedTemperature = 25; //just to be set to something
			boolean testAborted = false;
			
			// Every unit must have a COM port set, an LBB number, an LBB_<n>.cfg file in DBDir and
			// a serial link that opens. The first failure explains itself and aborts the whole
			// batch.
			for (int i=0; i< PebbleBTestUnit.count(); i++)
				{
				
				String SN = PebbleBTestUnit.getSN( i ); 
				String eth1 = PebbleBTestUnit.getEth1( i );
				String commPort = PebbleBTestUnit.getCommPort( i );
				
				if ( commPort.length() <= 0 )
					{ 
					GUI.error("The COMM Port is not specified for unit "+SN);
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
				
				String LBB = PebbleBTestUnit.currentLBB(i).getText();
				
				if ( LBB.length() <= 0 )
					{ 
					GUI.error("The LBB is not specified for unit "+SN);
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
					
				// The LBB text is normalized to 7 digits and written back to the unit's field, so
				// "510047" becomes "0510047".
				LBB = ""+ Misc.atoi(LBB);
				while (LBB.length() < 7)
					LBB = "0" + LBB;
				
				PebbleBTestUnit.currentLBB(i).setText( LBB );
				
				//Check for current LBB in database
				String DBDir = _cfg.getValue("DBDir", "C:\\Temp\\");
				
				if (!DBDir.endsWith( File.separator ))
					DBDir += File.separator;
				
				File dbDirFile = new File(DBDir);
				// DBDir is created if it is missing, and the LBB file check below then fails.
				if (!dbDirFile.exists())
					dbDirFile.mkdirs(); //Create any parent folders that don't exist
				
				String fileName = DBDir + "LBB_" + LBB + ".cfg";
				
				boolean found = new File(fileName).exists();
				
				if (!found)
					{
					GUI.error("Database entry not found for LBB "+LBB+"!");
					statusMsg("Aborted");
					abortTest( 1 );
					return;      	
					}
				
				
				// Three tries to open the serial port at 115200 baud, 15 s apart. The port object
				// is created once and kept on the unit, so the command threads reuse it.
				int connected=0, numTries = 3;
				for (int j=0; j<numTries; j++)
					{
					
					
					if (PebbleBTestUnit.getLBBSocket(i) == null)
						PebbleBTestUnit.setLBBSocket( i, new SimpleSerialPort( PebbleBTestUnit.getCommPort( i ), 115200, "8N1N" ));
					
					try
						{
						if (!PebbleBTestUnit.getLBBSocket(i).isConnected())
							{
							PebbleBTestUnit.getLBBSocket(i).connect();
							}
						connected = 1;
						break;
						}
					catch (Exception e)
						{
						//Wait before the next attempt
						Misc.sleep( 15000 );
						continue;
						}
					}
				
				if ( connected==0 )
					{
					GUI.error("Cannot connect "+SN+" LBB socket");
					statusMsg("Aborted");
					abortTest( 1 );
					
					return;      	
					}
				
				}
			
			String seqFile = _cfg.getValue("Script", "blank.seq"); 
			//Check crc04s
			String errorCode = FileUtil.crcCheck( seqFile, ";" );
			
			// The same checksum outcomes as in scanButton apply: an empty string or plain text
			// aborts, and a '*' message is only shown.
			if ( errorCode != null )
				{
				if ( errorCode.equals( "" ) )
					{
					statusMsg("Script file could not be opened");
					abortTest( 1 );
					return;      	
					}
				else if ( !errorCode.startsWith( "*" ))
					{
					GUI.error(errorCode); 
					statusMsg(errorCode);
					
					abortTest( 1 );
					return;
					}
				else
					{
					GUI.info(errorCode.substring( 1 ));
					}
				}
			
			BufferedReader sequenceFile = null;
			
			if (sequenceFile == null)
				{
				try
					{
					File f = new File(_cfg.getValue("Script", "blank.seq"));
					FileReader fr = new FileReader(f);
					sequenceFile = new BufferedReader(fr);
					}
				catch (FileNotFoundException fnfe)
					{
					statusMsg("Script file not found at run!");
					abortTest( 1 );
					
					return;
					}
				}
			
			
			// The intermediate folder is named from startTime under IntermedDir. processReports
			// names the report folder from the same StartTime value.
			LocalCalendar c = new LocalCalendar(startTime);
			
			String fn = c.toFileName();
			
			String defaultIntermedDir = "C:\\Temp\\Intermediate\\";
			String intermedDir =  _cfg.getValue("IntermedDir", defaultIntermedDir) + File.separatorChar;
			intermedDir += fn;
			
			//Ensure intermediate dir exists
			(new File(intermedDir)).mkdirs();
			
			
			
			//Set intermediate dir for each unit
			
			String pebbleDir = _cfg.getValue("PebbleDir", "C:\\Pebble\\");
			String progDir = _cfg.getValue("PebblePrograms", "C:\\Pebble\\Programs\\");
			
			//Save values to unitdirs.cfg
			ConfigFile unitdirs = new ConfigFile(intermedDir + File.separator + "unitdirs.cfg");
			// Unit keys count from 1 in list order, and UnitLBB takes the label text normalized
			// above.
			for (int i=0; i<PebbleBTestUnit.count(); i++)
				{
				String SN = PebbleBTestUnit.getSN( i );
				String dataDir = pebbleDir + "Units" + File.separator + SN + "_1" + File.separator + "Data";
				
				unitdirs.setValue( "UnitData"+(i+1), dataDir );
				unitdirs.setValue( "UnitSN"+(i+1), SN );
				unitdirs.setValue( "UnitESN"+(i+1), PebbleBTestUnit.getESN( i ));
				unitdirs.setValue( "UnitEth1"+(i+1), PebbleBTestUnit.getEth1( i ));
				unitdirs.setValue( "UnitLBB"+(i+1), PebbleBTestUnit.currentLBB(i).getText());
				
				// Every unit is pointed at the same intermediate folder for this batch.
				PebbleBTestUnit.setIntermediate( i, intermedDir );
				}
			
			_digitizerTests = new Vector ();
			
			if (sequenceFile != null)
				{
				String nextLine = null, lastNonReportLine = null, lastTestName = null;
				
				//Stop running at the first invalid or failed line
				boolean nonBlankLinesRemain = true, readyForNextLine = true;
				
				int lineCount = 0;
				// Runs until END, end of file, an invalid or failed line, or an abort clearing
				// running. Blank lines are skipped without counting, and comment lines count
				// toward lineCount.
				while (running && nonBlankLinesRemain)
					{
					
					try
						{
						nextLine = sequenceFile.readLine();
						}
					catch (IOException ioe)
						{
						break;
						}
					
					if (nextLine == null)
						{
						statusMsg("Ready");
						break;
						}
					
					if (nextLine.length() == 0)
						{
						statusMsg("Ready");
						continue;
						}

					//Process next line here
					lineCount++;
					// A line made only of spaces makes nextToken throw below, which ends run
					// before the summary, the reports and the button cleanup.
					byte firstChar = nextLine.getBytes()[0];
					
					switch (firstChar)
						{ //Explicitly mention each type but take the default action: assume a test name 
						case ';' :
						case '#' : //Don't process these
							break;
							
						default : //Assume test name but ensure a proper complement of items
							StringTokenizer testDetailsTokens = new StringTokenizer(nextLine); 
							String testName = testDetailsTokens.nextToken();
							
							// Every line that runs is shown in the status bar and written, with
							// the current time, to every unit's intermediate log.
							statusMsg("Line "+lineCount+": "+nextLine);
							allIntermediateMsg(System.currentTimeMillis(), nextLine );
				
							// Matching follows scanButton's prefix checks, but the counts are
							// stricter here: VCOCHECK needs exactly 4 arguments, VCOVERIFY exactly
							// 1 and WAITGPS exactly 2. The runOnAllUnits arguments are the overall
							// deadline in seconds as text and the restart interval in seconds.
							if (nextLine.toUpperCase().indexOf("ADCSHORT") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("ADCSHORT", "1000", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("CALDAC") == 0)
								{
								if (testDetailsTokens.countTokens() == 3)
									runOnAllUnits(nextLine, "800", 800, true);   
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("CMRR") == 0)
								{
								if (testDetailsTokens.countTokens() == 3)
									{
									int time= (Misc.atoi( testDetailsTokens.nextToken() )+10)*8+90;
									// CMRR passes the whole line so the unit thread can read the
									// channel count and both limits.
									runOnAllUnits(nextLine, "3000", 1000, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("DEVICES") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("DEVICES", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("END") == 0)
								{
								// END stops the loop by clearing running; the testAborted
								// expression below tells it apart from an abort.
								statusMsg("Ready");
								running = false;
								continue;
								}
							
							else if (nextLine.toUpperCase().indexOf("HIGHRANGE") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("HIGHRANGE", "450", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("HIGHSPAN") == 0)
								{
								if (testDetailsTokens.countTokens() == 2)
									runOnAllUnits(nextLine, "800", 400, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("LOWRANGE") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("LOWRANGE", "450", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("LOWSPAN") == 0)
								{
								if (testDetailsTokens.countTokens() == 2)
									runOnAllUnits(nextLine, "800", 400, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("MPOSSHORT") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("MPOSSHORT", "1500", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("MPOSSPAN") == 0)
								{
								if (testDetailsTokens.countTokens() == 3)
									{
									double diff0to2 = 0;
									double diff2to0 = 0;
									double diff01to2 = 0;
									
									
									// The three values are parsed and joined again, so "5 5 5" is
									// sent as "MPOSSPAN 5.0 5.0 5.0".
									diff0to2 = Misc.atod(testDetailsTokens.nextToken());
									
									diff2to0 = Misc.atod(testDetailsTokens.nextToken());
									
									diff01to2 = Misc.atod(testDetailsTokens.nextToken());
									
									runOnAllUnits("MPOSSPAN "+diff0to2+" "+diff2to0+" "+diff01to2, "1500", 500, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("NOISETEST ") == 0)
								{
									int minutes;
									double sampleRate;
									
								if (testDetailsTokens.countTokens() == 2)
									{
										// The inputs are first shorted through SHORTADC. NOISETEST
										// then runs with its deadline and restart interval both
										// set to the first argument plus 240 seconds, so 600 gives
										// 840.
										minutes = Misc.atoi(testDetailsTokens.nextToken());
										sampleRate = Misc.atod(testDetailsTokens.nextToken());
										runOnAllUnits("SHORTADC", "30", 10, true);
										Misc.sleep(2000);
										runOnAllUnits("NOISETEST "+minutes+" "+sampleRate, minutes+240+"", minutes + 240, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
									
							else if (nextLine.toUpperCase().indexOf("SDTEST") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("SDTEST", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							
									
							else if (nextLine.toUpperCase().indexOf("SENSORCTRL") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("SENSORCTRL", "2400", 900, true);  
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("SUBTITLE ") == 0)
								{
								if (testDetailsTokens.countTokens() < 1)
									nonBlankLinesRemain = false; //Likely input error!
								else
									{
									String _subTitleA = "";
									while (testDetailsTokens.hasMoreTokens())
										{
										if (_subTitleA.length() > 0)
											_subTitleA += "_";
									
										_subTitleA = _subTitleA + testDetailsTokens.nextToken();
										}
									
									// Words are joined with underscores, so "SUBTITLE Hot soak"
									// sets Hot_soak, which prefixes the accumRawData keys that
									// follow.
									_subTitle = _subTitleA;									  
									}
								}
							
						
							
							else if (nextLine.toUpperCase().indexOf("RAMP ") == 0)
								{
										PebbleBTestUnit.reportUnitErrors(null);
										
								
								if (testDetailsTokens.countTokens() == 3)
									{
									String startRamp = testDetailsTokens.nextToken();
									
									 if (validateNumber(startRamp, true) != null)
										{
										String endRamp = testDetailsTokens.nextToken();
										if (validateNumber(endRamp, true) != null)
											{
											String duration = testDetailsTokens.nextToken();
											if (validateNumber(duration, true) != null)
												{
												int rampStart = Misc.atoi(startRamp);
												int rampEnd = Misc.atoi(endRamp);
												int rampTime = Misc.atoi(duration);
												
												// The ramp's endpoints widen the batch temperature
												// range even if setting a later step fails.
												if (rampStart > overallMaxTemp)
													overallMaxTemp = rampStart;
												if (rampStart < overallMinTemp)
													overallMinTemp = rampStart;
												if (rampEnd > overallMaxTemp)
													overallMaxTemp = rampEnd;
												if (rampEnd < overallMinTemp)
													overallMinTemp = rampEnd;
												
												if (rampStart < rampEnd) //if range is 25 - 30 then step from start to end (low to high)
													{
													// Steps one degree at a time, both ends included,
													// dwelling rampTime seconds at each in 5 s slices,
													// so an abort or a failure is seen within 5 s. "RAMP
													// 20 25 60" sets 20 through 25 and waits 6 minutes
													// in all.
													for (int i=rampStart; i<=rampEnd; i++)
														{
														if (!setTheTemperature( "" + i ))
															{
															statusMsg("Could not set temperature: "+i);
															nonBlankLinesRemain = false; //Stop execution
															break;
															}
														
														// rampTime*1000 is computed in int before widening
														// to long, so dwells above about 2147483 s, roughly
														// 24.8 days, overflow.
														for (long remaining = rampTime*1000; running && nonBlankLinesRemain && remaining > 0; remaining -= 5000)
															{
															statusMsg("Line "+lineCount+": RAMPING "+rampStart+" to "+rampEnd+" ("+i+": "+timeToHHMMSS(remaining)+")");
															if (remaining >= 5000)
																Misc.sleep(5000);
															else
																Misc.sleep(remaining);
															}
														}
													}
													
												else //if range is 30 to 25 then step from start to end (high to low)
													{
													// Equal start and end values take this branch and
													// set the temperature once.
													for (int i=rampStart; i>=rampEnd; i--)
														{
														
														if (!setTheTemperature( "" + i ))
															{
															statusMsg("Could not set temperature: "+i);
															nonBlankLinesRemain = false; //Stop execution
															break;
															}
														
														for (long remaining = rampTime*1000; running && nonBlankLinesRemain && remaining > 0; remaining -= 5000)
															{
															statusMsg("Line "+lineCount+": RAMPING "+rampStart+" to "+rampEnd+" ("+i+": "+timeToHHMMSS(remaining)+")");
															if (remaining >= 5000)
																Misc.sleep(5000);
															else
																Misc.sleep(remaining);
															}
														}
													}
												
												}

											else
												nonBlankLinesRemain = false; //Likely input error!
											}
										
										else
											nonBlankLinesRemain = false; //Likely input error!
										}
									
									else
										nonBlankLinesRemain = false; //Likely input error!
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								
								
								}
							
							else if (nextLine.toUpperCase().indexOf("TEMP ") == 0)
								{
								if (testDetailsTokens.countTokens() == 1)
									{
									String theTemperature = testDetailsTokens.nextToken();
									if (validateNumber(theTemperature, true) != null)
										{
										int setTemp = Misc.atoi(theTemperature);
										// Only numeric TEMP values update the commanded
										// temperature and the range; on and off go straight to the
										// chamber command.
										_commandedTemperature = setTemp;
										
										if (setTemp > overallMaxTemp)
											overallMaxTemp = setTemp;
										if (setTemp < overallMinTemp)
											overallMinTemp = setTemp;
										
										if (!setTheTemperature(theTemperature))
											{
											statusMsg("Could not set temperature: "+nextLine);
											nonBlankLinesRemain = false; //Stop execution
											}
										}
									
									else if (theTemperature.equalsIgnoreCase("off"))
										{ 
										if (!setTheTemperature(theTemperature))
											{
											statusMsg("Could not turn off chamber: "+nextLine);
											nonBlankLinesRemain = false; //Stop execution
											}
										}
									
									else if (theTemperature.equalsIgnoreCase("on"))
										{
										if (!setTheTemperature(theTemperature))
											{
											statusMsg("Could not turn on chamber: "+nextLine);
											nonBlankLinesRemain = false; //Stop execution
											}
										}
									
									else
										nonBlankLinesRemain = false; //Likely input error!
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
						
							else if (nextLine.toUpperCase().indexOf("TIMING ") == 0)
								{
								if (testDetailsTokens.countTokens() == 1)
									{
									String gpsOrPtp = testDetailsTokens.nextToken();
									if (gpsOrPtp.equalsIgnoreCase("gps") || gpsOrPtp.equalsIgnoreCase("ptp"))
										runOnAllUnits("TIMING "+gpsOrPtp, "300", 240, true);
									else
										nonBlankLinesRemain = false; //Likely input error!
									}
								else
									nonBlankLinesRemain = false; //Likely input error!	
								}
							
							else if (nextLine.toUpperCase().indexOf("VCOCHECK") == 0)
								{
								if (testDetailsTokens.countTokens() == 4)
									runOnAllUnits("VCOCHECK "+testDetailsTokens.nextToken()+" "+testDetailsTokens.nextToken()+" "+testDetailsTokens.nextToken()+" "+testDetailsTokens.nextToken(), "1000", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("VCOVERIFY") == 0)
								{
								if (testDetailsTokens.countTokens() == 1)
									runOnAllUnits("VCOVERIFY "+ testDetailsTokens.nextToken(), "1000", 500, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("WAITGPS ") == 0)
								{
								if (testDetailsTokens.countTokens() == 2)
									{
									// The second argument becomes the deadline in seconds, with a
									// restart every 60 s; each unit polls until its time quality
									// reaches the first argument.
									runOnAllUnits("WAITGPS "+ testDetailsTokens.nextToken(), testDetailsTokens.nextToken(), 60, true);
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
									}
							
							
								
							
							else if (nextLine.toUpperCase().indexOf("SLEEP ") == 0)
								{
								//Sleep time is given as hours:minutes
								long waitTime = 0;
								// A bad argument clears nonBlankLinesRemain, so the wait below is
								// skipped and the script stops.
								if (testDetailsTokens.countTokens() == 1)
									{
									nextLine = testDetailsTokens.nextToken();
									
									StringTokenizer numDetails = new StringTokenizer(nextLine, ":");
									if (numDetails.countTokens() == 2)
										{
										String hoursString = validateNumber(numDetails.nextToken(), false);
										String minutesString = validateNumber(numDetails.nextToken(), false);
										if (hoursString != null && minutesString != null)
											waitTime += (long) ((Misc.atoi(hoursString)*60 + Misc.atoi(minutesString))*60*1000); //Convert hours to minutes, then to milliseconds
										else
											nonBlankLinesRemain = false; //Likely input error!
										}
									else
										nonBlankLinesRemain = false; //Likely input error!					
									}
								else
									nonBlankLinesRemain = false; //Likely input error!
								
								// Polls every 5 s so an abort is seen within one interval; "2:15"
								// waits 2*60+15 = 135 minutes.
								long resumeTime = System.currentTimeMillis()+waitTime;
								
								while (running && nonBlankLinesRemain && resumeTime > System.currentTimeMillis())
									{
									long timeLeft = resumeTime-System.currentTimeMillis();
									statusMsg("Line "+lineCount+": Sleeping "+timeToHHMMSS(timeLeft));
									
									Misc.sleep(5000);
									}
								}
							
							else if (nextLine.toUpperCase().indexOf("USB0TEST") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("USB0TEST", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							else if (nextLine.toUpperCase().indexOf("USB1TEST") == 0)
								{
								if (testDetailsTokens.countTokens() == 0)
									runOnAllUnits("USB1TEST", "300", 240, true);
								else
									nonBlankLinesRemain = false; //Likely input error!
								}
							
							
							
							
								
							else //Invalid test name
								{
								// An unknown command stops the script, and the summary and reports
								// are still written.
								statusMsg("Invalid sequence command: "+nextLine);
								nonBlankLinesRemain = false; //Stop execution
								}
						
							break;
						}
					}
				
				// The summary is written whenever the script loop ends, including after an invalid
				// line or END. If no TEMP or RAMP line ran, LowTemp and HighTemp keep their seed
				// values.
				// Abort clears running; so does END, which is no abort.
				testAborted = !running && nextLine != null && nextLine.toUpperCase().indexOf("END") != 0;
				// The end time is taken after the last line, so it includes the final command's
				// run.
				long endTime = System.currentTimeMillis(); // Log how long test took;
				unitdirs.setValue("LowTemp", ""+overallMinTemp);
				unitdirs.setValue("HighTemp", ""+overallMaxTemp);
				unitdirs.setValue("StartTime", ""+startTime);
				unitdirs.setValue("EndTime", ""+endTime);
				unitdirs.setValue("Aborted", ""+testAborted);
				sequenceFile = null;
				
				//Complete the intermediate file here
				closeAllIntermediates();
				
				// processReports runs here on the worker thread, with the same folder the
				// Reprocess button would choose.
				processReports(intermedDir);
				statusMsg("Tests complete");
				}
			
			// Cleanup matching abortTest(1): Abort is disabled, the start time and worker are
			// cleared, and the grid is rebuilt so the buttons enable again.
			_abortButton.setEnabled( false );
			
			running = false;
			_testStartTime = 0;
			System.out.println("Kill batch test worker");
			_batchTestWorker = null; 					
			updateGUIDisplay( jScrollPane1 ); 
			}
	}
	/**
	 * Worker for one unit, indexed by _uix, that drives the LBB over a serial port and runs the
	 * ADC/DAC checks. Results come back through _result, _response and _localerror, so one
	 * instance should run one sequence of steps at a time.
	 *
	 * Each test method sends commands through runLBBCommand and runRHRequest and reports through
	 * PebbleBTestUnit, always passing the same _uix.
	 */
	/** Worker thread that runs one test command for a unit */
	class CommandWorkerThread  extends Thread {

		/**
		 * Set only when a command reached a result; runOnAllUnits polls it through done().
		 */
		boolean _done = false;
		/**
		 * Failure text from the latest LBB exchange, or null after a PASS; doLBBCommand derives
		 * _result from it.
		 */
		String _localerror;
		String _sn, _cmd;
		int _uix;
		/**
		 * Time allowed for the echo line and then for the whole reply; each run method sets it to
		 * 4000 ms.
		 */
		long _shortTimeout = 4000;   // enough for LBB response
		/**
		 * key=value pairs parsed from an LBB reply when _wantResponse is set, null when none came.
		 */
		Parameters _response;
		Vector _responseVector;
		boolean _wantResponse;
		boolean _result;
		/**
		 * Set by interrupt; run checks it at the top of each pass.
		 */
		boolean _aborted;

		CommandWorkerThread (int uix, String sn, String cmd) {
			// The enclosing frame, used for accumRawData, download and _selectedRange.
			_parent = PebbleTestFrame.this;
			_sn = sn;
			_uix = uix;
			_cmd = cmd;
			_done = false;
			_response = null;
			_responseVector = null;
			_result = false;
			_aborted = false;
		}

		public void interrupt()
		{
			super.interrupt();
			_aborted = true;
		}

		boolean  done() { return _done; }

		String error() { return _localerror; }

		Parameters runLBBRequest(String cmd) {
			// Clears _response, asks for key=value data and allows 5 tries; it returns null if the
			// LBB gave no pairs or the exchange failed.
			_response = null;
			_wantResponse = true;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			doLBBCommand(cmd, 5);
			PebbleBTestUnit.currentTest(_uix, "");
			return _response;
		}

		Parameters runLBBRequestQuick(String cmd) {
			// Same as runLBBRequest with 2 tries, so a wrong port fails sooner; ComTestWorker
			// probes each port with it.
			_response = null;
			_wantResponse = true;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			doLBBCommand(cmd, 2);
			PebbleBTestUnit.currentTest(_uix, "");
			return _response;
		}

		boolean runLBBCommand(String cmd) {
			// For commands that need no data; it returns _result, which is true when no error text
			// remains after the last try.
			_wantResponse = false;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			doLBBCommand(cmd, 5);
			PebbleBTestUnit.currentTest(_uix, "");
			return _result;
		}

		boolean runLBBCommandQuick(String cmd) {
			_wantResponse = false;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			// Only one try, with no retry pause.
			doLBBCommand(cmd, 1);
			PebbleBTestUnit.currentTest(_uix, "");
			return _result;
		}

		public String getLineLBB(DataConnection c, long killtime) throws IOException {
			// Collects printable characters until a line end, dropping every CR and '>' character.
			// An LF with nothing collected is skipped, so blank lines and CR LF pairs do not end
			// the read, while an LF after text does. It returns null with no stream or at end of
			// stream, and whatever was collected when the deadline passes or the link drops.
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			{
				int b=0;      // newline scanning
				InputStream in = c.getInputStream();
				if (in == null)
					return null;
				while (System.currentTimeMillis() < killtime &&
					c.isConnected() && b != '\r' && b != '\n') {
					if (in.available() > 0) {
						b = in.read();
						if (b == -1) return null;     // EOF
						if (b=='\r' || b == '>') {
							b=0;
							continue;
						} else if (b=='\n') {
							if (sb.length() == 0) {
								b=0;
								continue; // keep looking for start of line
							}
						} else {
							if (b >= ' ' && b <= 126)
								sb.append((char)(0xff & b));
							continue;
						}
					} else {
						Misc.sleep(100);   // avoid CPU spin
					}
				}
			}
			return sb.toString();
		}


		void doLBBCommand(String cmd, int tries) {
			String sn;

			// A unit over its error limit skips the exchange, and the run method then returns the
			// _result left from before.
			if (PebbleBTestUnit.tooManyErrors(_uix))
				return;

			// On each try the serial port is reused or created, then connected and flushed. The
			// command is sent with a CR, and after 200 ms the echo must arrive within
			// _shortTimeout before the reply lines are read.
			for (int it = 0; it < tries; it++) {
				int c=-1;
				try {
					if (PebbleBTestUnit.getLBBSocket(_uix) == null) {

						SimpleSerialPort sock =
							new SimpleSerialPort(PebbleBTestUnit.getCommPort(_uix), 115200, "8N1N");
								
						if (sock == null) {
							if (PebbleBTestUnit.countThisAsAnError(_uix))
								break;
							else {
								for (int i = 0; i < 600; i++)  // simulate a long timeout
									Misc.sleep(100);
								continue;
							}
						}
						PebbleBTestUnit.setLBBSocket(_uix, sock);
					}

					if (!PebbleBTestUnit.getLBBSocket(_uix).isConnected())
						PebbleBTestUnit.getLBBSocket(_uix).connect();

						/* flush out stuff at connect time  */
					InputStream in = PebbleBTestUnit.getLBBSocket(_uix).getInputStream();
					// Stale bytes are drained first so that an old reply is not taken as this
					// command's echo.
					while (in.available() > 0 && in.read() != -1)
						;

					OutputStream out = PebbleBTestUnit.getLBBSocket(_uix).getOutputStream();

					out.write(cmd.getBytes());
					out.write("\r".getBytes());
					out.flush();

						// read line and discard echo.
						// request was returned without garbage and echo'd.

					Misc.sleep(200);
					long killtime = System.currentTimeMillis() + _shortTimeout;
					String line = getLineLBB(PebbleBTestUnit.getLBBSocket(_uix), killtime);

					// process response, if any.

					if (line != null) {
						sn = PebbleBTestUnit.getSN(_uix);
						System.out.println(sn + ": LBB " + cmd);
						// The echo is compared with the upper-cased command, so "adcval 9" expects
						// a line starting "ADCVAL 9".
						if (line.startsWith(cmd.toUpperCase())) {

								/* got apparent line echo */
							String echo = line;
							// A single window starts at the echo, so all reply lines must arrive
							// within _shortTimeout of it.
							killtime = System.currentTimeMillis() + _shortTimeout;

							while (true) {   // loop body on returned lines to local input buffer

								line = getLineLBB(PebbleBTestUnit.getLBBSocket(_uix), killtime);

								System.out.println("resp: " + line);

								// getLineLBB returns an empty string, not null, when the window
								// runs out, so a silent LBB leaves this loop through the branches
								// below.
								if (line == null)
									break;

								int cpos = line.indexOf('\n');  // keep only the first line
								if (cpos > 0)
									line = line.substring(0, cpos);

								// PASS ends the reply. If data was wanted and no pair arrived,
								// PASS still records "No response".
								if (line.startsWith("PASS")) {
									if (_wantResponse && _response == null)
										_localerror = "FAIL: No response";
									else
										_localerror = null;
									break;
								} else if (line.startsWith("FAIL")) {
									System.out.println("Echo on fail: " + echo);
									_localerror = line;
									break;
								} else if (!_wantResponse) {
									break;
								} else {
									if (_response == null)
										_response = new Parameters();

									// A data line must be exactly one key=value pair, such as
									// SENAB.B.PR1=4.8. Anything else, including the empty line
									// left by a timeout, records a FAIL and ends the reply.
									StringTokenizer stoke = new StringTokenizer(line, "=");
									if (stoke.countTokens() != 2) {
										System.out.println("Odd response: " + line);
										_localerror = "FAIL: " + line;
										break;
									}
									String a = stoke.nextToken();
									String b = stoke.nextToken();
									_response.setValue(a, b);
								}
							}
							// Retries only a data request that ended with an error and no pairs,
							// after 60 s made of 600 sleeps of 100 ms, unless countThisAsAnError
							// says to stop or only one try was allowed. Every other outcome ends
							// the loop here.
							if (_localerror != null && _wantResponse && _response == null) {
								if (PebbleBTestUnit.countThisAsAnError(_uix)) {
									break;
								} else if (tries == 1) {
									break;
								} else {
									for (int i = 0; i < 600; i++)  // simulate a long timeout
										Misc.sleep(100);
									continue;
								}
							} else {
								break;   // SUCCESS or response previously complain
							}
						} else {
							// Without an echo the port is closed and dropped after a 4 s pause, so
							// the next try opens it again.
							_localerror = "No echo of LBB command " + cmd;
							System.err.println("Retry: " + _localerror);
							if (PebbleBTestUnit.countThisAsAnError(_uix)) {
								break;
							} else {
								if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
									PebbleBTestUnit.getLBBSocket(_uix).disconnect();
									Misc.sleep(4000);    // let LBB restart
									PebbleBTestUnit.setLBBSocket(_uix,  null);
								}
							}
						}
					} else {
						// A null line means the stream ended; after 1 s and a 4 s pause the port
						// is dropped and opened again on the next try.
						_localerror= "No response to LBB command " + cmd;
						System.err.println("Retry: " + _localerror);
						if (PebbleBTestUnit.countThisAsAnError(_uix)) {
							break;
						} else {
							Misc.sleep(1000);    // let LBB reset
							if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
								PebbleBTestUnit.getLBBSocket(_uix).disconnect();
								Misc.sleep(4000);    // let LBB restart
								PebbleBTestUnit.setLBBSocket(_uix, null);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Open or I/O failures also drop the port unless the unit reached its error
					// limit, and the loop goes on to the next try.
					System.err.println("IO e1: " + e.toString());
					_localerror = _sn + ": LBB connection cannot be made";
					if (!PebbleBTestUnit.countThisAsAnError(_uix)) {
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
							Misc.sleep(4000);    // let LBB restart
							PebbleBTestUnit.setLBBSocket(_uix, null);
						}
					}
				}
			}
			// _result reflects _localerror after the last try, so a later PASS that cleared the
			// error still reports success.
			if (_localerror != null) {
				System.out.println("* LBB Error " + _localerror);
				_result = false;
			} else {
				_result = true;
			}
		}

		void message(String s)
		{
			System.out.println(s);
		}

		/**
		 * Returns true once a pblvrng reply line contains r. After setting the range it waits for
		 * pblpubl to report TRUE, and the next round checks the range again. Up to 5 rounds are
		 * made, each with a 30 s wait and up to 30 pblpubl polls.
		 */
		boolean setRange(int uix, String r)
		{
			// range_ok is 0 once the range reads as set, 1 while it does not, and 2 after pblpubl
			// reported TRUE, when the next round checks again.
			int	range_ok = 1;
			Vector rv = null;
			Parameters prm = null;

			{
				for (int tries = 0; tries < 5; tries++) {
	
					range_ok = 1;
					// Each round first asks pblvrng for the current setting; any reply line
					// containing r, such as "20.0", counts as already set.
					rv = runRHRequest(uix, "pblvrng\r", 5L);
					if (rv != null) {
						for (int i = 0; i < rv.size(); i++) {
							String z = (String) rv.get(i);
							if (z.contains(r)) {
								range_ok = 0;
								break;
							}
						}
					} else {
						Misc.sleep(2000);     // invalid response will chew comm up, we will say.
					}
					if (range_ok == 0) {
						break;
					} else {
						runRHRequest(uix, "pblvrng " + r + "\r", 5L);
						Misc.sleep(30000);   // let it take hold
						for (int i = 0; i < 30; i++) {
							rv = runRHRequest(uix, "pblpubl\r", 5L);
							if (rv != null) {
								for (int j = 0; j < rv.size(); j++) {
									String z =(String) rv.get(j);
									if (z.contains("TRUE")) {
											range_ok = 2;
											break;
									 } else  {
										Misc.sleep(2000);     // invalid response will chew comm up
									}
								}
							} else {
								Misc.sleep(2000);     // invalid response will chew comm up
							}
							if (range_ok == 2)
								break;
						}
					}
				}
			}
			if (range_ok != 0) {
				return false;
			} else {
				return true;
			}
		}

		// show a countdown in the unit's status while waiting

		void countdown(String msg, int secs)
		{
			// Counts down in 2 s steps, so odd values round up: 5 shows 5, 3 and 1 and takes 6 s.
			for (int sleep_min = secs; sleep_min > 0; sleep_min -= 2) {
				PebbleBTestUnit.currentTest(_uix, msg + ": " + sleep_min + "s");
				Misc.sleep(2000);
			}
			PebbleBTestUnit.currentTest(_uix, "");
		}

		/*  checks each ADC channel for shorts to the other channels  */

		boolean adcShortingTest()
		{
			// Returns false only when the first two LBB commands fail. Measurement problems are
			// logged as ERROR lines and it still returns true, which run takes as done.
			int  sleep_min = 5;
			int volts = 5;
			int errorCount = 0;
			String shorted = "";
			Vector cl = null;
			String chn_real = "";
			String chn_other = "";
			double limit = 10.0;  // a reading above this on another channel counts as a short

			// init BITS pointercounter
			if (!runLBBCommand("BITINIT"))
				return false;

			// step 1: disconnect ADC input and DAC output

			if (!runLBBCommand("I2CBITS 0 0 0 0"))
				return false;

			// step 2: command high range

			long intermedTime = System.currentTimeMillis();
			PebbleBTestUnit.currentTest(_uix, "Checking range");

			// A range failure is logged, and the test goes on with whatever range is active.
			if (!setRange(_uix, "20.0")) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT could not set high range");
				errorCount++;
			}

			// for all 3 channels:
			int bits = 8;
			// Drives channels 1 to 3 in turn, with bits doubling from 8 to 16 to 32, so each pass
			// sends a different second I2CBITS argument.
			for (int ch = 0; ch < 3; ch++) {
				chn_real = "Ch" + (ch+1);
					// step 3: connect only one channel at a time

				runLBBCommand("I2CBITS 0 " + bits + " 24 0");
				countdown("Settling", sleep_min);
				PebbleBTestUnit.currentTest(_uix, "ADCSHORT Checking levels");

				// step 4:  check voltage on all channels
				cl = runRHRequest(_uix, "pblchl " + volts + "\r",
										volts + 300);

				// pblchl 5 is read with a timeout of 5+300 = 305 s. A missing reply counts one
				// error and the pass continues with no readings.
				if (cl == null || cl.size() == 0) {
					PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT Timeout");
					cl = new Vector();
					errorCount++;
				}
				shorted = "";
				for (int i = 0; i < cl.size(); i++) {
					String chs = (String) cl.get(i);
					// Reply lines look like "Ch2: 0.013". After the cut at "Ch" there must be
					// exactly two tokens, the first ending in ':'. Only channels other than the
					// driven one are recorded, for example ADCSHORT_Ch1vCh2, and compared with
					// limit.
					int pos = chs.indexOf("Ch");
					if (pos >= 0) {
						chs = chs.substring(pos);
						// now should read Chnn:  v
						StringTokenizer stoke = new StringTokenizer(chs);
						if (stoke.countTokens() == 2) {
							String chn_chk = stoke.nextToken();
							if (chn_chk.endsWith(":")) {
								chn_other = chn_chk.substring(0, chn_chk.length()-1);
								if (!chn_real.equalsIgnoreCase(chn_other)) {
									double voltage = Misc.atod(stoke.nextToken());
									accumRawData("ADCSHORT_" + chn_real + "v" + chn_other, _uix, "" + voltage);
									if (voltage > limit) {
										if (shorted.length() > 0)
											shorted += ",";
										shorted += chn_other;
									}
								}
							}
						}
					}
				}
				if (shorted.length() > 0) {
					PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT " +
																chn_real + " is shorted with channels " + shorted);
					errorCount++;
				}
				bits *= 2;  // next ADC channel
			}

			// step 5: undo channel
					

			runLBBCommand("I2CBITS 0 0 0 0");
			countdown("Reset ADC", sleep_min);
			// INFO is logged only when no error was counted.
			if (errorCount == 0)
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "INFO ADCSHORT test OK");
			return true;
		}

		boolean caldacTest(double minunv, double maxunv, double minloadv)
		{
			// Drives channel 1 from the DAC at both extremes, unloaded and loaded. Unloaded
			// readings must lie within minunv to maxunv and loaded ones at or above minloadv.
			// Minus readings are negated so the same limits serve both polarities: -9.8 is checked
			// as 9.8 but recorded as -9.8.
			int  sleep3_min = 10;
			int levels = 15;
			double voltage;
			Vector cl = null;
			String chn_real = "";

			// init BITS pointercounter
			if (!runLBBCommand("BITINIT"))
				return false;

			// step 1: disconnect ADC input and DAC output

			if (!runLBBCommand("I2CBITS 0 0 0 0"))
				return false;

			// step 2: command high range

			long intermedTime = System.currentTimeMillis();
			PebbleBTestUnit.currentTest(_uix, "Checking range");

			int errorCount = 0;
			if (!setRange(_uix, "20.0")) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT could not set high range");
				errorCount++;
			}

			// step 3:  connect ch1 to the DAC, DAC at full positive output

			PebbleBTestUnit.currentTest(_uix, "DAC Plus step");
			runLBBCommand("I2CBITS 0 8 2 0");
 			String s = "pbldac 65535\r";
			runRHRequest(_uix, s, (long)10);
			countdown("Settling", sleep3_min);
			runRHRequest(_uix, s, (long)10);   // why send twice??
			countdown("Settling", sleep3_min);

			// step 4:  check voltage on channels
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}
			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				// Only lines containing Ch1 are parsed, so readings from the other channels are
				// ignored.
				int pos = chs.indexOf("Ch1");   // for now
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							voltage = Misc.atod(stoke.nextToken());
							accumRawData("CALDAC_PLUS_UNLOADED_" + chn_real, _uix, "" + voltage);
							if (voltage < minunv || voltage > maxunv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
										"ERROR CALDAC+ unloaded out of range :" + voltage +
										" (limits " + minunv + ":" + maxunv + ")");
								errorCount++;
							}
						}
					}
				}
			}
						
			PebbleBTestUnit.currentTest(_uix, "Applying load");
			runLBBCommand("I2CBITS 0 8 130 0");
			countdown("Settling", sleep3_min);

			// step 5:  check voltage on channel
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}
			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				int pos = chs.indexOf("Ch1");    // for now just this one
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							voltage = Misc.atod(stoke.nextToken());
							accumRawData("CALDAC_PLUS_LOADED_" + chn_real, _uix, "" + voltage);
							if (voltage < minloadv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
														"ERROR CALDAC+ loaded out of range :" + voltage +
														" (limits " + minloadv + ")");
								errorCount++;
							}
						}
					}
				}
			}

			// step 6: change direction of the DAC and re-check result
			PebbleBTestUnit.currentTest(_uix, "DAC Minus step");
			runLBBCommand("I2CBITS 0 8 2 0");  // disconnect load
			s = "pbldac 0\r";
			runRHRequest(_uix, s, (long)10);
			countdown("Settling", sleep3_min);
			runRHRequest(_uix, s, (long)10);   // why send twice??
			countdown("Settling", sleep3_min);

			// step 7:  check voltage on channel
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}

			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				int pos = chs.indexOf("Ch1");      // for now just channel 1
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							voltage = -Misc.atod(stoke.nextToken());  // note negate value
							accumRawData("CALDAC_MINUS_UNLOADED_" + chn_real, _uix, "" + (-voltage));
							// After negation the check matches the plus case, and the message
							// shows the limits negated back.
							if (voltage < minunv || voltage > maxunv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
																"ERROR CALDAC- unloaded out of range :" + (-voltage) +
																" (limits " + -minunv + ":" + -maxunv + ")");
								errorCount++;
							}
						}
					}
				}
			}
						
			// step 8:  re-connect the load
			PebbleBTestUnit.currentTest(_uix, "Applying load");
			runLBBCommand("I2CBITS 0 8 130 0");  // connect load
			countdown("Settling", sleep3_min);
			
			// step 9:  check voltage on channel
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}

			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				int pos = chs.indexOf("Ch1");       // for now just channel 1
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							voltage = -Misc.atod(stoke.nextToken());  // note negate value
							accumRawData("CALDAC_MINUS_LOADED_" + chn_real, _uix, "" + (-voltage));
							if (voltage < minloadv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
														"ERROR CALDAC- loaded out of range :" + (-voltage) +
														" (limits " + -minloadv + ")");
								errorCount++;
							}
						}
					}
				}
			}
			
			// step 10: disconnect and set DAC off.
			PebbleBTestUnit.currentTest(_uix, "Clearing control inputs, resetting DAC");
			runLBBCommand("I2CBITS 0 0 0 0");
			s = "pbldac off\r";
			runRHRequest(_uix, s, (long)10);
			countdown("Settling", sleep3_min);
			if (errorCount == 0)
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "INFO CALDAC test OK");
			return true;
		}

        boolean cmrrTest(String ss_ch, String ss_lim1, String ss_lim2) {
            //  Measure the channel levels after a plus and a minus common mode
            //  step, first uncompensated and then compensated, on the high and
            //  then on the low range.  The rejection of each channel is computed
            //  as 20*log of the ratio of the two level differences.

            //  Seconds to wait after each step before reading the levels.
            int settle_time=5;

            // ch is also the pblchl argument, and the read timeout is ch+300 s.
            int ch=Misc.atoi(ss_ch);
            double hilim=Misc.atod(ss_lim1);
            double lolim=Misc.atod(ss_lim2);
            // Eight sets of three channel levels: high or low range, plus or minus step, and
            // compensation off (nc) or on (c).
            double[] high_pos_nc=new double[3];
            double[] high_pos_c=new double[3];
            double[] high_neg_nc=new double[3];
            double[] high_neg_c=new double[3];
            double[] low_pos_nc=new double[3];
            double[] low_pos_c=new double[3];
            double[] low_neg_nc=new double[3];
            double[] low_neg_c=new double[3];

            Vector resplines;
            int validct;

            //  Set up to high range
            PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
            if(runLBBCommand("BITINIT")==false)return false;
            if(runLBBCommand("I2CBITS 0 0 0 0")==false) return false;
            if(runLBBCommand("BITSOUT 5 0 0")==false) return false;
            boolean any_failure=false;

            long ets=System.currentTimeMillis();

            PebbleBTestUnit.currentTest(_uix,"Checking range");
            if(setRange(_uix,"20.0")==false) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRR could not set high range");
                any_failure=true;
            }
            //  Now step up the positive levels.   First uncompensated
            PebbleBTestUnit.currentTest(_uix,"High Plus step");
            runLBBCommand("I2CBITS 0 63 24 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            // The number after "Ch" becomes the array index, so "Ch2:" fills slot
                            // 1. A label outside Ch1 to Ch3 throws ArrayIndexOutOfBoundsException
                            // and ends the thread.
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_PLUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            high_pos_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            // All three channels must report; otherwise an Invalid error is logged, and the
            // missing slots keep 0 for the CMRR below.
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }   		
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_PLUS_C_Ch"+(chno+1),_uix,""+chlev);
                            high_pos_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");

            runLBBCommand("BITSOUT 5 0 0");
            PebbleBTestUnit.currentTest(_uix,"High Minus step");
            runLBBCommand("I2CBITS 0 63 28 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_MINUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            high_neg_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_MINUS_C_Ch"+(chno+1),_uix,""+chlev);
                            high_neg_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");
            runLBBCommand("BITSOUT 5 0 0");  //Turn off compensation

            countdown("Settling",settle_time);
            //  Compute the CMRR for each channel from the level differences
            //  between the plus and minus steps, uncompensated and compensated.
            for(int i=0;i<3;++i){
                double dXl=Math.abs(high_pos_nc[i]-high_neg_nc[i]);
                double dYl=Math.abs(high_pos_c[i]-high_neg_c[i]);
                String cmrrS="OK";
                double cmrr=200.0;
                // CMRR is 20*log10 of the compensated over the uncompensated difference, made
                // positive, with 2.302585093 standing for ln 10. Differences of 2.0 uncompensated
                // and 0.002 compensated give 20*log10(0.001) = -60, reported as 60. An
                // uncompensated difference under 1e-5 leaves 200 with the text OK.
                if(dXl>=1.0E-5){
                    cmrr=20.0*Math.log(dYl/dXl)/2.302585093;
                    if(cmrr<0.0)cmrr=-cmrr;	 
                    cmrrS=""+cmrr;
                }
                accumRawData("CMRR_HIGH_Ch"+(i+1),_uix,""+cmrrS);
                // A value below hilim fails; otherwise an INFO line with the value is logged.
                if(cmrr<hilim) {
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR HighCMRR Ch"+(i+1)+" out of range :"+cmrrS+
                            " (limit "+(hilim)+")");
                    any_failure=true;
                }else{
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"INFO HighCMRR Ch"+(i+1)+":"+cmrrS+
                            " (limit "+hilim+")");

                }
            }
            //   Now do the low range.
            PebbleBTestUnit.currentTest(_uix,"Checking range");
            // The low range repeats the sequence with the low-range step commands and lolim.
            if(setRange(_uix,"2.5")==false) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRR could not set low range");
                any_failure=true;
            }
            //  Now step up the positive levels.   First uncompensated
            PebbleBTestUnit.currentTest(_uix,"Low Plus step");
            runLBBCommand("I2CBITS 0 63 16 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_PLUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            low_pos_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }   		
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_PLUS_C_Ch"+(chno+1),_uix,""+chlev);
                            low_pos_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");
            runLBBCommand("BITSOUT 5 0 0");
            PebbleBTestUnit.currentTest(_uix,"Low Minus step");
            runLBBCommand("I2CBITS 0 63 20 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_MINUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            low_neg_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_MINUS_C_Ch"+(chno+1),_uix,""+chlev);
                            low_neg_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");
            runLBBCommand("BITSOUT 5 0 0");
            countdown("Settling",settle_time);
            //   Compute CMRR for low range
            for(int i=0;i<3;++i){
                double dXl=Math.abs(low_pos_nc[i]-low_neg_nc[i]);
                double dYl=Math.abs(low_pos_c[i]-low_neg_c[i]);
                String cmrrS="OK";
                double cmrr=200.0;
                if(dXl>=1.0E-5){
                    cmrr=20.0*Math.log(dYl/dXl)/2.302585093;
                    if(cmrr<0.0)cmrr=-cmrr;	 
                    cmrrS=""+cmrr;
                }
                accumRawData("CMRR_LOW_Ch"+(i+1),_uix,""+cmrrS);
                if(cmrr<lolim) {
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR LowCMRR Ch"+(i+1)+" out of range :"+cmrrS+
                            " (limit "+(lolim)+")");
                    any_failure=true;
                }else{
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"INFO LowCMRR Ch"+(i+1)+":"+cmrrS+
                            " (limit "+lolim+")");
                }
            }
            PebbleBTestUnit.currentTest(_uix,"Clearing control inputs");
            runLBBCommand("I2CBITS 0 0 0 0");
            runLBBCommand("BITINIT");
            countdown("Settling",settle_time);

            if(any_failure==false) PebbleBTestUnit.intermediateMsg(_uix,ets,"INFO CMRR test OK");
            return true;
        }

    boolean adcHighSpanTest(String sepandiff,String zeroband)
    {
      // Reads pblchl 30 at each step, with a timeout of 30+10*30 = 330 s.
      int numValues = 30;
      int postResetTime = 30;
      Integer timeToSettle = new Integer(15);

      String id = PebbleBTestUnit.currentLBB(_uix).getText();
      String lbbdbdir = _cfg.getValue("DBDir","C:\\Temp\\");
      if (!lbbdbdir.endsWith(File.separator))
        lbbdbdir = lbbdbdir+File.separator;
      String BBUnitFile = lbbdbdir+"LBB_"+id+".cfg";

      ConfigFile BBUnit = new ConfigFile(BBUnitFile);
      try
        {BBUnit.read();}
      catch (IOException ioex)
      {
        GUI.info("Could not open LBB entry(hst)");
        return(false);
      }

      double highspanH=BBUnit.getDouble("HighRangeRef",18.0);
      BBUnit.getDouble("LowRangeRef",2.048);
      // Percent limits become fractions, so "0.5" gives 0.005.
      double highspanOffsetSep = Misc.atod(sepandiff)/100.0;
      double highspanZeroOffsetSep = Misc.atod(zeroband)/100.0;

      if (!runLBBCommand("BITINIT"))
          return(false);

      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      boolean errorPresent = false;
      long timeNow = System.currentTimeMillis();

      PebbleBTestUnit.currentTest(_uix,"Checking range");
      if (!setRange(_uix,"20.0"))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN could not set high range");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step plus");
      runLBBCommand("I2CBITS 0 63 24 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"HIGHSPAN Checking levels");
      String readHighSpan = "pblchl "+numValues+"\r";
      Vector result = runRHRequest(_uix,readHighSpan,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      int chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              // The plus-step error is |reading - ref|/ref. With ref 19.5, a reading of 19.4 gives
              // 0.0051, over a 0.005 limit.
              double chldif = Math.abs(chlread-highspanH)/highspanH;
              accumRawData("HIGHSPAN_PLUS_"+chlname,_uix,chlread+"");
              chlCount++;
              if (chldif > highspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR HIGHSPAN "+s+":"+Misc.places(chldif,2)+
                  " (limit "+highspanH+":"+highspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      // Each step needs exactly three channel readings.
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HSPAN+ Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step minus");
      runLBBCommand("I2CBITS 0 63 28 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"HIGHSPAN Checking levels");
      String readHighSpanMinus = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readHighSpanMinus,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              // The minus step expects -ref, so its error is |reading + ref|/ref.
              double chldif = Math.abs(chlread+highspanH)/highspanH;
              accumRawData("HIGHSPAN_MINUS_"+chlname,_uix,chlread+"");
              chlCount++;

              if (chldif > highspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR HIGHSPAN "+s+":"+Misc.places(chldif,2)+
                  " (limit "+highspanH+":"+highspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HSPAN- Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
      runLBBCommand("I2CBITS 0 0 0 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"HIGHSPAN Checking levels");
      String readHighSpanZeroDiff = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readHighSpanZeroDiff,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              // With the inputs shorted the reading should be 0; its size relative to ref is
              // checked against the zero-band fraction.
              double chldif = (Math.abs(chlread))/highspanH;
              accumRawData("HIGHSPAN_ZERO_"+chlname,_uix,chlread+"");
              chlCount++;

              if (chldif > highspanZeroOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR HIGHSPAN "+s+":"+Misc.places(chldif,2)+
                  " (limit "+highspanH+":"+highspanZeroOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HSPAN_ZERO Invalid");
        errorPresent = true;
      }

      if (!errorPresent)
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "INFO High Span test OK");
      return(true);
    }

    boolean adcLowSpanTest(String sepandiff,String zeroband)
    {
      // Same three steps as the high span test, but on the 2.5 range, with LowRangeRef, default
      // 2.048, as the reference.
      int numValues = 30;
      int postResetTime = 30;
      Integer timeToSettle = new Integer(15);

      String id = PebbleBTestUnit.currentLBB(_uix).getText();
      String bbdbdir = _cfg.getValue(
        "DBDir","C:\\Temp\\");
      if (!bbdbdir.endsWith(File.separator))
        bbdbdir = bbdbdir+File.separator;
      String BBUnitFile = bbdbdir+"LBB_"+id+".cfg";

      ConfigFile BBUnit = new ConfigFile(BBUnitFile);
      try
        {BBUnit.read();}
      catch (IOException ioex)
      {
        GUI.info("Could not open LBB entry(hst)");
        return(false);
      }

      BBUnit.getDouble("HighRangeRef",18.0);
      double lowspanH=BBUnit.getDouble("LowRangeRef",2.048);
      double lowspanOffsetSep = Misc.atod(sepandiff)/100.0;
      double lowspanZeroOffsetSep = Misc.atod(zeroband)/100.0;

      if (!runLBBCommand("BITINIT"))
          return(false);

      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      boolean errorPresent = false;
      long timeNow = System.currentTimeMillis();

      PebbleBTestUnit.currentTest(_uix,"Checking range");
      if (!setRange(_uix,"2.5"))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN could not set low range");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step plus");
      runLBBCommand("I2CBITS 0 63 16 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"LOWSPAN Checking levels");
      String readLowSpan = "pblchl "+numValues+"\r";
      Vector result = runRHRequest(_uix,readLowSpan,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      int chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              accumRawData("LOWSPAN_PLUS_"+chlname,_uix,chlread+"");
              chlCount++;
              // With ref 2.048, a reading of 2.040 gives 0.008/2.048, about 0.0039.
              if (Math.abs(chlread-lowspanH)/lowspanH > lowspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR LOWSPAN "+s+":"+
                  Misc.places(Math.abs(chlread-lowspanH)/lowspanH,2)+
                  " (limit "+lowspanH+":"+lowspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LSPAN+ Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step minus");
      runLBBCommand("I2CBITS 0 63 20 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"LOWSPAN Checking levels");
      String readLowSpanMinus = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readLowSpanMinus,
        numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              accumRawData("LOWSPAN_MINUS_"+chlname,_uix,chlread+"");
              chlCount++;
              if (Math.abs(chlread+lowspanH)/lowspanH > lowspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR LOWSPAN "+s+":"+
                  Misc.places(Math.abs(chlread+lowspanH)/lowspanH,2)+
                  " (limit "+lowspanH+":"+lowspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LSPAN- Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
      runLBBCommand("I2CBITS 0 0 0 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"LOWSPAN Checking levels");
      String readLowSpanZeroDiff = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readLowSpanZeroDiff,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              accumRawData("LOWSPAN_ZERO_"+chlname,_uix,chlread+"");
              chlCount++;
              if ((Math.abs(chlread))/lowspanH > lowspanZeroOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR LOWSPAN "+s+":"+
                  Misc.places((Math.abs(chlread))/lowspanH,2)+
                  " (limit "+lowspanH+":"+lowspanZeroOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LSPAN_ZERO Invalid");
        errorPresent = true;
      }

      if (!errorPresent)
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "INFO Low Span test OK");
      return(true);
    }

    boolean sensorCtrlTest()
    {
      // For each of four control bits, pblscb sets bit 1, 2, 4 or 8, all four ADC channels are
      // read unloaded, then the bit's load value is applied and its channel read again. adcch,
      // adcpr and adcma are indexed by bit: the ADCVAL channel, the PR suffix of the reply key,
      // and the last I2CBITS value.
      Integer timeToSettle = new Integer(5);
      int[] adcch = new int[] {9,10,11,8};
      int[] adcpr = new int[] {1,2,3,0};
      int[] adcma = new int[] {239,223,191,247};
      double okInf = 4.2;
      double okSup = 5.2;
      double missing = 2.4;
      double tooHigh = 3.2;

      PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
      if (!runLBBCommand("BITINIT"))
          return(false);

      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      boolean errorPresent = false;
      long timeNow = System.currentTimeMillis();

      int bit = 1;
      for (int i=0; i<4; i++)
      {
        PebbleBTestUnit.currentTest(_uix,"Testing sensor control "+(i+1));
        runLBBCommand("I2CBITS 0 192 0 255");

        String writeCmdBitPort =
          "pblscb "+bit+"\r";
        runRHRequest(_uix,writeCmdBitPort,10);
        countdown("Settling",timeToSettle.intValue());

        for (int j=0; j<4; j++)
        {
          String msg = "ADCVAL "+adcch[j];
          Parameters adcv = runLBBRequest(msg);
          if (adcv == null)
            adcv = new Parameters();
          // A missing reply or key reads as 99.0, which fails the unloaded window, the shorted
          // check and the loaded window alike.
          double test = adcv.getDouble("SENAB.B.PR"+adcpr[j],99.0);
          if (i==j)
          {
            accumRawData("SENSORCTRL_UNLOADED_"+(i+1),_uix,test+"");
            // The driven bit must read between 4.2 and 5.2 unloaded, and every other bit at most
            // 2.4.
            if (test > okSup || test < okInf)
            {
              PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                "ERROR SCBIT "+(i+1)+
                " unloaded out of range :"+test+
                " (limits "+okSup+":"+okInf+")");
              errorPresent = true;
            }
          }
          else
          {
            accumRawData("SENSORCTRL_"+(i+1)+"v"+(j+1),_uix,test+"");
            if (test > missing)
            {
              PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                "ERROR SCBIT "+(i+1)+
                " shorted with "+(j+1)+": "+test);
              errorPresent = true;
            }
          }
        }

        String str = "I2CBITS 0 192 0 "+adcma[i];
        runLBBCommand(str);
        countdown("Settling",timeToSettle.intValue());

        String msg = "ADCVAL "+adcch[i];
        Parameters adcv = runLBBRequest(msg);
        if (adcv == null)
          adcv = new Parameters();
        double test = adcv.getDouble("SENAB.B.PR"+adcpr[i],99.0);
        accumRawData("SENSORCTRL_LOADED_"+(i+1),_uix,test+"");
        // Loaded, the driven bit must read between 2.4 and 3.2.
        if (test > tooHigh || test < missing)
        {
          PebbleBTestUnit.intermediateMsg(_uix,timeNow,
            "ERROR SCBIT "+(i+1)+
            " loaded out of range :"+test+
            " (limits "+tooHigh+":"+missing+")");
          errorPresent = true;
        }

        bit = bit*2;
      }

      PebbleBTestUnit.currentTest(_uix,"Clearing control bits");
      String writeCmdBitClear =
        "pblscb "+0+"\r";
      // pblscb 0 clears all bits before the inputs are reset.
      runRHRequest(_uix,writeCmdBitClear,10);
      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      if (!errorPresent)
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "INFO SENSORCTRL test OK");

      return(true);
    }

    	boolean mposSpanTest (String toler, String zero, String span) {
    		// Checks three MPOS inputs in four states, open, shorted, plus and minus, against
    		// 1.073, 0, 9 and -9. toler, zero and span are absolute tolerances, so a plus reading
    		// of 8.7 passes with span 0.5, since |8.7-9| = 0.3.
    		int sec = 15;
    		int num_mpos = 3;
    		final double open_decidac = 1.073;
    		final double short_decidac = 0.000;
    		final double plus_decidac = 9.000;
    		final double minus_decidac = -9.000;
    		final double mpos_toler = Misc.atod(toler);
    		final double mpos_zero_toler = Misc.atod(zero);
    		final double mpos_span_toler = Misc.atod(span);
    		
    		long lStartTime = System.currentTimeMillis ();	
    		
    		if (!runLBBCommand("BITINIT")) return false;

    		// Open POS inputs
    		if (!runLBBCommand("I2CBITS 0 0 0 0")) return false;
    		
    		// Input bits driven for the short, plus and minus steps
    		int mpos_bitval = 0x38;
    		boolean open_ok = true;
    		
    		countdown("Open MPOS",sec);
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		
    		Vector htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		// Unlike the ADC tests, a missing pblmpos reply returns false, so run starts the whole
    		// test again after 2 s.
    		if (htout == null) return false;  // should be treated as test end
    		int cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			// Each line is cut at "MPOS" and must leave two tokens, the input name and its
    			// value, such as "MPOS1 1.070".
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);

    				accumRawData ("MPOSSPAN_OPEN_"+mtestbk,_uix,""+mval);
    				cntinp++;
    				
    				if (Math.abs(mval - open_decidac) > mpos_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Open "+mtestbk+" error: "+mvalbk+" (limit "+mpos_toler+")"+"" ));
    					open_ok = false;
    				}
    			}	
    		}
    		if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS_OPEN Invalid");
        		open_ok = false;
    		}
    		
    		// Apply BOTTOM
    		runLBBCommand("I2CBITS "+mpos_bitval+" 0 32 0");
			countdown("Short MPOS",sec);

    		// Measure BOTTOM
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		if (htout == null) return false;  // should be treated as test end
    		cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);

    				accumRawData ("MPOSSPAN_SHORT_"+mtestbk,_uix,""+mval);
    				
    				cntinp++;					
    				if (Math.abs(mval - short_decidac) > mpos_zero_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Short "+mtestbk+" error: "+mvalbk+" (limit "+mpos_zero_toler+")"+"" ));
    					open_ok = false;
    				}
    			}
    		}
			if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS_ZERO Invalid");
        		open_ok = false;
    		}
    		
    		// Apply TOP
    		runLBBCommand("I2CBITS "+mpos_bitval+" 0 120 0");
 			countdown("Plus MPOS",sec);
    		
    		// Measure TOP
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		if (htout == null) return false;  // should be treated as test end
    		cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);

        			accumRawData ("MPOSSPAN_PLUS_"+mtestbk,_uix,""+mval);
       				cntinp++;					

    				if (Math.abs(mval - plus_decidac) > mpos_span_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Plus "+mtestbk+" error: "+mvalbk+" (limit "+mpos_span_toler+")"+"" ));
    					open_ok = false;
    				}
    			}
    		}
    		if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS+ Invalid");
        		open_ok = false;
    		}
    		
    		// Apply negative level
    		runLBBCommand("I2CBITS "+mpos_bitval+" 0 124 0");
    		countdown("Minus MPOS",sec);
    		
    		// Measure negative level
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		if (htout == null) return false;  // should be treated as test end
    		cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);
    				accumRawData ("MPOSSPAN_MINUS_"+mtestbk,_uix,""+mval);
    				cntinp++;					

    				if (Math.abs(mval - minus_decidac) > mpos_span_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Minus "+mtestbk+" error: "+mvalbk+" (limit "+mpos_span_toler+")"+"" ));
    					open_ok = false;
    				}
    			}
    		}
    		if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS- Invalid");
        		open_ok = false;
    		}
    		
    		// Reset guys
    		if (!runLBBCommand("I2CBITS 0 0 0 0"))  return false;
    		
    		countdown("Reset MPOS",sec);
    		if (open_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    				new String ("INFO MPOS Span test OK"));
			return true;
    	}

    	
    	boolean mposShortingTest () {
    		// Drives one MPOS input at a time, with the first I2CBITS argument going 8, 16, 32.
    		// Each time the driven input must read at least 9/2 = 4.5 and the others at most 4.5.
    		int sec = 15;

    		int num_mpos = 3;
     		final double open_decidac=1.073;
    		final double short_decidac = 0.000;
    		final double plus_decidac = 9.000;
    		final double minus_decidac = -9.000;

    		if (!runLBBCommand("BITINIT")) return false;

    		// Open POS inputs
    		if (!runLBBCommand("I2CBITS 0 0 0 0")) return false;
    		
    		int mpos_val = 0x8;     // Start with MPOS1 assert
    		boolean open_ok = true;
    		long lStartTime = System.currentTimeMillis ();	
    		
    		for (int i=0;i<num_mpos;i++) {
    			// Measure all MPOS inputs
    			if (!runLBBCommand("I2CBITS "+mpos_val+" 0 120 0")) return false;
    			countdown("Short MPOS"+(i+1),sec);
    			// Evaluate all MPOS lines. The driven one should step above half
    			// range, all others should stay below it.
    			Vector htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    			if (htout == null) return false;  // should be treated as test end
    			int cntinp = 0;  // nmbr of MPOS guys seen		
    			
    			for (int j=0;j<htout.size();++j){
        			double mpos_toler = short_decidac + plus_decidac / 2.;				
    				String temp = (String)htout.get(j), mtitl, mtestbk, mvalbk;
    				int imtytl = temp.indexOf("MPOS");
    				if (imtytl >= 0){
    					mtitl  = temp.substring(imtytl);
    					StringTokenizer mtstk = new StringTokenizer (mtitl);
    					if (mtstk.countTokens()!= 2) continue;
    					mtestbk = mtstk.nextToken();
    					mvalbk = mtstk.nextToken();
    					double mval =  Misc.atod(mvalbk);
    					
    					// The text after "MPOS" gives the input number, so MPOS3 is index 2; only
    					// readings from inputs not being driven are recorded.
    					String mposn = mtestbk.substring(4);
       					cntinp++;					
    					int chkout = Misc.atoi(mposn)-1;
    					if (i == (chkout)) {
    						// This guy is the driven one.. should have stepped above toler
    						if (mval < mpos_toler) {
    							PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    									new String ("ERROR MPOS" + (i+1)+ " did not step: "+mval+" (limit "+mpos_toler+")"+"" ));
    	    					open_ok = false;
    						}
    					}
    					else {
    						// the others must stay below toler
    						accumRawData("MPOSSHORT_"+(i+1)+"v"+(chkout+1),_uix,""+mval);
    						if (mval > mpos_toler) {
    							PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    									new String ("ERROR MPOS" + (i+1)+ " shorted with MPOS"+(chkout+1)+"" ));
    	    					open_ok = false;
    						}
    					}
    				}					
    			}
    			
    			
    			if (cntinp != num_mpos) {
    				PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    						"ERROR MPOS_SHORT Invalid");
    				open_ok = false;
    			}

    			mpos_val <<= 1;
    		}

    		// Reset guys
    		if (!runLBBCommand("I2CBITS 0 0 0 0"))  return false;
    		
    		if (open_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    				new String ("INFO Shorting test OK"));
			return true;
    	}

    	
    	boolean vcoVerifyTest (int toler) {
    		// toler 0 only sends "vcoverify 0" and logs INFO with the value -1. Otherwise the
    		// reply needs a "complete" line and a "VCO stability check" line whose fifth token,
    		// sixth after a "> " prompt, is the value; its absolute value must not exceed toler.
    		boolean verify_ok = true;
    		int loopvl = -1;
    		long lStartTime = System.currentTimeMillis ();	
    		
	    		if (toler == 0) {
	    			// Process the message and forget it
	    			PebbleTestFrame.runRHRequest (_uix,new String("vcoverify 0\r"),5);
	    		}
	    		else {
    			Vector pvout = PebbleTestFrame.runRHRequest (_uix,new String("vcoverify "+toler+"\r"), 5);
    		if (pvout == null || pvout.size()==0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY Timeout"));
    			verify_ok = false;
    			pvout = new Vector ();
    		}
    		
    		int complt_stat = 0;
    		for (int i=0; verify_ok && i<pvout.size();i++) {
    			String temp = (String)pvout.get(i);
    			if (temp.indexOf("VCO stability check") >= 0) {
    				StringTokenizer pvstk = new StringTokenizer (temp);
    				if (temp.startsWith("> ")) pvstk.nextToken();
    				pvstk.nextToken();pvstk.nextToken();pvstk.nextToken();pvstk.nextToken();
    				loopvl = Math.abs(Misc.atoi(pvstk.nextToken()));
    			}
    			if (temp.indexOf("complete") >= 0) complt_stat=1;
    		}
    		if (verify_ok && complt_stat == 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY not complete"));
    			pvout = new Vector ();
    			verify_ok = false;
    		}
    		else if (verify_ok && loopvl < 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY no value returned"));
    			pvout = new Vector ();
    			verify_ok = false;
    			
    		}
    		else if (verify_ok && loopvl > toler) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY out of range: "+loopvl+" vs "+toler));
    			pvout = new Vector ();
    			verify_ok = false;    		
    		}
	    		}
    		if(verify_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
				new String ("INFO VCO Verify OK: "+loopvl));
		return true;
    		
    	}
		
    	boolean vcoCheckTest (int time, int avg, int min_val, int max_val) {
    		// The timeout is time+60 s. The fifth token of the "VCO pull rate" line is made
    		// positive and multiplied by 1000, so 0.0123 becomes 12.3, and must lie within min_val
    		// to max_val inclusive.
    		boolean verify_ok = true;
    		double loopvl = -1;
    		long lStartTime = System.currentTimeMillis ();	
    			
    			
    			Vector pvout = PebbleTestFrame.runRHRequest (_uix,new String("vcocheck "+time+" "+avg+" "+min_val+" "+max_val+"\r"),
    						time+60);
    			if (pvout == null || pvout.size()==0) {
    				PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    						new String ("ERROR VCOCHECK Timeout"));
    				verify_ok = false;
    				pvout = new Vector ();
    			}
    		
	    	
    		int complt_stat = 0;
    		for (int i=0; verify_ok && i<pvout.size();i++) {
    			String temp = (String)pvout.get(i);
    			if (temp.indexOf("VCO pull rate") >= 0) {
    				StringTokenizer pvstk = new StringTokenizer (temp);
    				if (temp.startsWith("> "))
    					pvstk.nextToken();
    				pvstk.nextToken();
    				pvstk.nextToken();
    				pvstk.nextToken();
    				pvstk.nextToken();
    				loopvl = Math.abs(Misc.atod(pvstk.nextToken()))*1000.;
       	
    			}
    			if (temp.indexOf("complete") >= 0) complt_stat=1;
    		}
    		if (verify_ok && complt_stat == 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOCHECK not complete"));
    			pvout = new Vector ();
    			verify_ok = false;
    		}
    		else if (verify_ok && loopvl < 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOCHECK no value returned"));
    			pvout = new Vector ();
    			verify_ok = false;
    			
    		}
    		else if (verify_ok && (loopvl < min_val || loopvl > max_val)) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOCHECK out of range: "+loopvl+" vs "+min_val+","+max_val));
    			pvout = new Vector ();
    			verify_ok = false;    		
    		}
    		if(verify_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    				new String ("INFO VCO Check OK: "+loopvl+" vs "+min_val+","+max_val));
		return true;
    		
    	}
		private final PebbleTestFrame _parent;
		/**
		 * Takes the parent explicitly, with the command before the unit index.
		 */
		public CommandWorkerThread(PebbleTestFrame aParent, String cmd, int uix) {
			_parent = aParent;
			_cmd = cmd;
			_uix = uix;
		}
		
		public void run() {
			// Read the current LBB file
			ConfigFile lbbCfg;
			// The unit's LBB database entry is read first. On failure an error is shown and run
			// returns without _done, so runOnAllUnits keeps waiting and later restarts the
			// command.
			String dbDir = PebbleTestFrame._cfg.getValue("DBDir", "C:\\Temp\\");
			if (!dbDir.endsWith(File.separator)) {
				dbDir = dbDir + File.separator;
			}
			String filename = dbDir + "LBB_" + PebbleBTestUnit.currentLBB(_uix).getText() + ".cfg";
			lbbCfg = new ConfigFile(filename);
			try {
				lbbCfg.read();
			} catch (IOException ex) {
				GUI.error("Could not open LBB entry(2): " + filename);
				return;
			}
			
			// Each pass dispatches on the first word of _cmd. A test returning true sets _done and
			// exits; false or an incomplete result sleeps 2 s and tries again. The loop ends when
			// the unit exceeds its error limit, which counts as done, or when interrupt sets
			// _aborted.
			while (true) {
				// The tokenizer is rebuilt every pass so the arguments are read from the start
				// again.
				StringTokenizer toker = new StringTokenizer(_cmd);
				String name = toker.nextToken();
				
				// First thing is to see if we need to abort?
				if (PebbleBTestUnit.tooManyErrors(_uix)) {
					_done = true;
					return;
				}
				if (_aborted) {
					break;
				}
				
				if (name.equalsIgnoreCase("ADCSHORT")) {
					if (adcShortingTest()) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test ADCs for shorts");
					}
				} else if (name.equalsIgnoreCase("CALDAC")) {
					if (caldacTest(Misc.atod(toker.nextToken()), Misc.atod(toker.nextToken()), 
								   Misc.atod(toker.nextToken()))) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test CALDAC");
					}
				} else if (name.equalsIgnoreCase("CMRR")) {
					if (cmrrTest(toker.nextToken(), toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test CMRR");
					}
				} else if (name.equalsIgnoreCase("DEVICES")) {
					boolean passedDevices = false;
					long startTime = System.currentTimeMillis();
					try {
						// Runs the media check on the unit through ssh. Output lines starting with
						// "Error:" are logged, and a line starting with PASS passes. The LBB port
						// is then closed and dropped so later commands open it again; pass or
						// fail, one attempt completes the command.
						String eth1 = PebbleBTestUnit.getEth1(_uix);
						// Run the test
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_mediacomp\"";
						
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "DEVICES" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedDevices = true;
									break;
								}
							}
						}
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
						
					} catch (Exception ex) { }					
					if (passedDevices) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": DEVICES OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO DEVICES OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": DEVICES FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR DEVICES FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedDevices) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "DEVICES" + ": " + "Failed storage device test");
						System.out.println("* Failed storage device test");
					}
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("HIGHSPAN")) {
					if (adcHighSpanTest(toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test ADC high span/zero");
					}
				} else if (name.equalsIgnoreCase("HIGHRANGE")) {
					// Sets _selectedRange on the shared frame, so the last unit to finish decides
					// the label that NOISETEST keys use.
					if (setRange(_uix, "20.0")) {
						_parent._selectedRange = "HIGH";
						_done = true;
						return;
					} else {
						System.out.println("* Unable to set high range");
					}
				} else if (name.equalsIgnoreCase("LOWRANGE")) {
					if (setRange(_uix, "2.5")) {
						_parent._selectedRange = "LOW";
						_done = true;
						return;
					} else {
						System.out.println("* Unable to set low range");
					}
				} else if (name.equalsIgnoreCase("LOWSPAN")) {
					if (adcLowSpanTest(toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test ADC low span/zero");
					}
				} else if (name.equalsIgnoreCase("MPOSSHORT")) {
					if (mposShortingTest()) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test MPOS for shorts");
					}
				} else if (name.equalsIgnoreCase("MPOSSPAN")) {
					if (mposSpanTest(toker.nextToken(), toker.nextToken(), toker.nextToken())) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test MPOS span/zero");
					}
				} else if (name.equalsIgnoreCase("SDTEST")) {
					long startTime = System.currentTimeMillis();
					boolean passedTest = false;
					try {

						// Same pattern as DEVICES with the SD card check: one attempt, Error:
						// lines logged, PASS required, LBB port released.
						String eth1 = PebbleBTestUnit.getEth1(_uix);
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_sd2\"";
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "SDTEST" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedTest = true;
									break;
								}
							}
						}
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
						
					} catch (Exception ex) { }					
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": SDTEST OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO SDTEST OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": SDTEST FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR SDTEST FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "SDTEST" + ": " + "Failed SD card test");
						System.out.println("* Failed SD card test");
					}
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("SENSORCTRL")) {
					if (sensorCtrlTest()) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test SENSORCTRL");
					}
				} else if (name.equalsIgnoreCase("SHORTADC")) {
					// Done once BITINIT succeeds, even if shorting the inputs afterwards fails.
					if (runLBBCommand("BITINIT")) {
						if (!runLBBCommand("I2CBITS 0 0 0 0")) {
							System.out.println("* Unable to short ADC inputs (2)");
						}
						_done = true;
						return;
					} else {
						System.out.println("* Unable to short ADC inputs (1)");
					}
				} else if (name.equalsIgnoreCase("NOISETEST")) {
					// The second argument is the lowest acceptable noise figure, and a channel
					// below it fails. The console request is given the first argument plus 180 s.
					int noiseTestTimeSeconds = Misc.atoi(toker.nextToken());
					double maxNoise = Misc.atod(toker.nextToken());
					Vector reply = PebbleTestFrame.runRHRequest(_uix, "noisetest ext " + noiseTestTimeSeconds + " 0 0 0\r", noiseTestTimeSeconds + 180);
					if (reply != null) {
						boolean worked = false;
						boolean failed = false;
						long startTime = System.currentTimeMillis();
						int chNum = 0;
						// Lines are cut at "Ch" and need three tokens, such as "Ch1: 135.2 dB":
						// the channel, the figure and one more.
						for (int ii=0; ii < reply.size(); ii++) {
							String s2 = (String) reply.get(ii);
							int ix = s2.indexOf("Ch");
							if (ix >= 0) {
								String s3 = s2.substring(ix);
								StringTokenizer tok3 = new StringTokenizer(s3);
								if (tok3.countTokens() == 3) {
									
									String chNameStr = tok3.nextToken();
									if (chNameStr.endsWith(":")) {
										chNameStr = chNameStr.substring(0, chNameStr.length() - 1);
									}
									double noise = Misc.atod(tok3.nextToken());
									_parent.accumRawData(name + "_" + _parent._selectedRange + "_" + chNameStr, _uix, "" + noise);
									
									chNum++;
									if (noise < maxNoise) {
										// Didn't pass
										PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + chNameStr + ": " + 
												Misc.places(noise, 1) + "dB (vs " +
												Misc.places(maxNoise, 1) + ")");
										System.out.println("* " + s3 + " (limit " + maxNoise + ")");
										failed = true;
									} else {
										PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO " + chNameStr + ": " + 
												Misc.places(noise, 1) + "dB (vs " +
												Misc.places(maxNoise, 1) + ")");
									}
									worked = true;
								}
							}
						}
						// Exactly three channel lines are required.
						if (chNum != 3) {
							PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR NOISETEST Invalid");
							failed = true;
						}
						// Without any parsed channel line the thread returns without _done, so
						// runOnAllUnits restarts it or reports a timeout.
						if (worked) {
							if (!failed) {
								PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO NoiseTest OK");
							}
							_done = true;
						}
						return;
					} else {
						System.out.println("* Unable to perform noise test");
					}
				} else if (name.equalsIgnoreCase("TIMING")) {
					boolean passedTest = false;
					// TIMING gps|ptp
					long startTime = System.currentTimeMillis();
					String mode = toker.nextToken();
					
					String eth1 = PebbleBTestUnit.getEth1(_uix);
					String sn = PebbleBTestUnit.getSN(_uix);
					
					// Switches the unit's time source by editing a config file on the unit. The
					// file is downloaded and its TimeSource compared; if it differs, the new value
					// is written and uploaded and a restart command runs on the unit.
					String configFile = "_dig1_1_PebbleFrontEnd.cfg";
					String remoteConfigDir = "/usr/rock/SMARTSDist/config/modules/";
					String remoteConfigFile = remoteConfigDir + configFile;
					String timeSource = null;
					if (mode.equalsIgnoreCase("gps")) {
						timeSource = "2-GPS Internal";
					}
					if (mode.equalsIgnoreCase("ptp")) {
						timeSource = "7-PTP Slave";
					}
					
					// Files are staged in a folder per serial number so units do not overwrite
					// each other's copies.
					String tempDir = "C:\\Temp\\";
					if (!new File(tempDir).exists()) {
						new File(tempDir).mkdirs();
					}
					tempDir = tempDir + sn + "\\";
					if (!new File(tempDir).exists()) {
						new File(tempDir).mkdirs();
					}
					String localFile = tempDir + configFile;
					// The local copy is deleted before and after, so a stale file is never read as
					// a new download.
					new File(localFile).delete();
					try {
						// passedTest depends on the download and read succeeding; the upload's
						// status only decides whether the restart runs.
						if (_parent.download(eth1, remoteConfigFile, tempDir)) {
							ConfigFile cfg = new ConfigFile(localFile);
							cfg.read();
							if (!cfg.getValue("TimeSource").equalsIgnoreCase(timeSource)) {
								// Change and upload
								cfg.setValue("TimeSource", timeSource);
								cfg.write();
								String keyFile = null;
								if (SCPCom.put(60, eth1, 22, "root", "PASSWORD",
										localFile, remoteConfigDir, configFile) == 0) {
									// Restart the device
									System.out.println("Unit " + sn + ": Timing changed to " + mode);
									String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"rock restart\"";
									SystemCall.run(cmd, true);
								}
							} else {
								System.out.println("Unit " + sn + ": Timing is already " + mode);
							}
							passedTest = true;
						}					
					} catch (Exception ex) { }
					if (new File(localFile).exists()) {
						new File(localFile).delete();
					}
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": TIMING OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO TIMING OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": TIMING FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR TIMING FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "TIMING" + ": " + "Failed timing mode change to " + mode);
						System.out.println("* Failed TIMING test");
					}
					_done = true;
					return;
					
				} else if (name.equalsIgnoreCase("USB0TEST")) {
					// Same pattern as DEVICES with the usb0 drive check.
					boolean passedTest = false;
					long startTime = System.currentTimeMillis();
					try {
						String eth1 = PebbleBTestUnit.getEth1(_uix);
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_usbdrv usb0\"";
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB0TEST" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedTest = true;
									break;
								}
							}
						}
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
	
					} catch (Exception ex) { }					
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": USB0TEST OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO USB0TEST OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": USB0TEST FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR USB0TEST FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB0TEST" + ": " + "Failed USB0 test");
						System.out.println("* Failed USB0 test");
					}
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("USB1TEST")) {
					// Same pattern as DEVICES with the usb1 drive check.
					boolean passedTest = false;
					long startTime = System.currentTimeMillis();
					try {
						String eth1 = PebbleBTestUnit.getEth1(_uix);
						String cmd = "plink -no-antispoof -ssh root@" + eth1 + " -pw PASSWORD \"/root/bin/test_usbdrv usb1\"";
						String[] results = SystemCall.runWithStdIO(cmd, null, null);
						if ((results != null) && (results.length > 0)) {
							for (int ii=0; ii<results.length; ii++) {
								if (results[ii].startsWith("Error:")) {
									PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB1TEST" + ": " + results[ii]);
								}
								if (results[ii].startsWith("PASS")) {
									passedTest = true;
									break;
								}
							}
						}
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
						}
						Misc.sleep(2000);
						PebbleBTestUnit.setLBBSocket(_uix, null);
						
					} catch (Exception ex) { }					
					if (passedTest) {
						System.out.println("- " + PebbleBTestUnit.getSN(_uix) + ": USB1TEST OK");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "INFO USB1TEST OK");
						_parent.accumRawData(name, _uix, "OK");
					} else {
						System.out.println("* " + PebbleBTestUnit.getSN(_uix) + ": USB1TEST FAIL");
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR USB1TEST FAIL");
						_parent.accumRawData(name, _uix, "FAIL");
					}
					if (!passedTest) {
						long elapsedTime = System.currentTimeMillis() - startTime;
						PebbleBTestUnit.intermediateMsg(_uix, startTime, "ERROR " + "USB1TEST" + ": " + "Failed USB1 test");
						System.out.println("* Failed USB1 test");
					}
					_done = true;
					return;
				} else if (name.equalsIgnoreCase("VCOCHECK")) {
					// Four integer arguments in script order: time, average, minimum and maximum.
					if (vcoCheckTest(Misc.atoi(toker.nextToken()), Misc.atoi(toker.nextToken()), 
							Misc.atoi(toker.nextToken()), Misc.atoi(toker.nextToken()))) 
					{
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test VCO pull");
					}
				} else if (name.equalsIgnoreCase("VCOVERIFY")) {
					if (vcoVerifyTest(Misc.atoi(toker.nextToken()))) {
						_done = true;
						return;
					} else {
						System.out.println("* Unable to test VCO Return");
					}
				} else if (name.equalsIgnoreCase("WAITGPS")) {
					// First parameter is time quality to wait for
					int expectedTQ = Misc.atoi(toker.nextToken());
					
					// Peek at time quality
					int lastTQ = 0;
					// Polls pbltq for TQ=<n> lines and records the highest value seen in this
					// reply. Reaching the target sets _done but does not return, so polling
					// continues every 2 s until runOnAllUnits interrupts the thread.
					Vector v = PebbleTestFrame.runRHRequest(_uix, "pbltq\r", 5L);
					if (v != null) {
						for (int ii=0; ii<v.size(); ii++) {
							String s = (String) v.get(ii);
							StringTokenizer tok2 = new StringTokenizer(s, "=");
							if ((tok2.countTokens() == 2) && (tok2.nextToken().equalsIgnoreCase("TQ"))) {
								int tq = Misc.atoi(tok2.nextToken());
								if (tq > lastTQ) {
									lastTQ = tq;
								}								

								if (tq >= expectedTQ) {
									_done = true;
									break;
								}
							}
						}
						// Log last TQ
						_parent.accumRawData(name, _uix, "" + lastTQ);
					} else {
						System.out.println("* Unable to request time quality");
					}
				}
				// Reached after a failed or incomplete pass, and after every WAITGPS poll.
				Misc.sleep(2000);
			}
		}

	}

  /**
   * Rebuilds the unit list from the network. An external scan tool lists units, then every host
   * from Eth1Start to Eth1End on each comma-separated Eth1Network prefix is checked. Addresses the
   * scan reported are pinged and their EEPROM fields read. The outer loop runs once, since it sets
   * _done at the end.
   */
  class DiscoveryWorker extends Thread
  {
    /**
     * Also set by interrupt; run checks it only before each pass.
     */
    boolean _done = false;
    PebbleTestFrame _stf = null;

    DiscoveryWorker(PebbleTestFrame stf) { // constructor
      _stf = stf;
    }

    public void error(String message)
    {
    }

    public void interrupt() {
      if (!_done) {
        _done = true;
        super.interrupt();
      }
    }

    public void run()
    {
      // The batch buttons stay disabled and the grid stays empty until discovery ends.
      PebbleBTestUnit.init(_stf);
      _allLBBButton.setEnabled(false);
      _allCOMButton.setEnabled(false);
      _startButton.setEnabled(false);
      _abortButton.setEnabled(false);
      jScrollPane1.getViewport().removeAll();

      while (!_done) {
        String tmpDir =
            System.getProperty("java.io.tmpdir");
        if (!tmpDir.endsWith(File.separator)) {
          tmpDir += File.separator;
        }
        String ipaddrList =
            _cfg.getValue("Eth1Network", "192.168.1.");
        // Host numbers 2 to 254 are tried by default.
        int list_ipaddr_start =
            _cfg.getInt("Eth1Start", 2);
        int list_ipaddr_end =
            _cfg.getInt("Eth1End", 254);

        // output of the unit scan
        String results_output[] = null;

        // Reset list of known Pebbles.
        // These are rebuilt with each
        // new scan.
        String pebble_ipaddr[] = new String[255];
        // Room for 255 scanned units; a 256th Pebble line would throw outside any try block and
        // end discovery.
        String pebble_sn[] = new String[255];
        String pebble_osver[] = new String[255];
        int pebble_count = 0;
        for (int i = 0; i < 255; i++) {
          pebble_ipaddr[i] = null;
          pebble_sn[i] = null;
          pebble_osver[i] = null;
        }

        // First, re-scan for autodiscovered Pebbles
        String PebbleDir = _cfg.getValue("PebbleDir", "C:\\Pebble\\");
        try {
          statusMsg("Polling for units...");

          // re-init the arrays with
          // list of known Pebbles
          String scan_cmd[] = new String[5];
          // The scan tool runs as a separate Java process from the Programs folder under
          // PebbleDir, given the network prefix setting.
          scan_cmd[0] = "java";
          scan_cmd[1] = "-jar";
          scan_cmd[2] = PebbleDir + "Programs" + File.separator + "KMIScan.jar";
          scan_cmd[3] = "-text";
          scan_cmd[4] = _cfg.getValue("Eth1Network", "192.168.1.");
          results_output = SystemCall.runWithStdIO(scan_cmd, null, null);

        }
        catch (Exception ex) {
          ex.printStackTrace();
        }

        // store the results
        if (results_output != null) {
          for (int i = 0; i < results_output.length; i++) {
            StringTokenizer st = new StringTokenizer(results_output[i]);
            // Only lines with four tokens and type Pebble are kept, for example "ipadd=<ip>
            // type=Pebble tag=0123 osver=<v>"; each key= prefix is stripped if present.
            if (st.countTokens() == 4) {
              String ipaddr = st.nextToken();
              if (ipaddr.startsWith("ipadd=")) ipaddr = ipaddr.substring(6);
              String type = st.nextToken();
              if (type.startsWith("type=")) type = type.substring(5);
              if (type.equalsIgnoreCase("Pebble")) {
                String sn = st.nextToken();
                if (sn.startsWith("tag=")) sn = sn.substring(4);
                String osver = st.nextToken();
                if (osver.startsWith("osver=")) osver = osver.substring(6);
                pebble_ipaddr[pebble_count] = ipaddr;
                pebble_sn[pebble_count] = sn;
                pebble_osver[pebble_count] = osver;
                pebble_count++;
              }
            }
          }
        }

        // Second, let's ping everything and
        // see who is alive
        StringTokenizer ip_st = new StringTokenizer(ipaddrList, ",");
        StringBuffer cmd = new StringBuffer();
        while (ip_st.hasMoreTokens()) {
          String ipaddr = ip_st.nextToken();
          if (!ipaddr.endsWith(".")) ipaddr += ".";
          // Every host number from start to end inclusive is visited, but only addresses the scan
          // reported are probed further.
          int i = list_ipaddr_start;
          for (; i <= list_ipaddr_end; i++) {
            String ip = ipaddr + i;
            statusMsg("Polling " + ip + "...");
            // autodiscovered?
            boolean autodiscovered = false;
            for (int j = 0; j < pebble_count; j++) {
              if (ip.equalsIgnoreCase(pebble_ipaddr[j])) {
                autodiscovered = true;
                break;
              }
            }
            try {
              // if autodiscovered,
              // check that it answers a ping
              if (autodiscovered) {
                cmd = new StringBuffer();
                // One ping with a 500 ms wait; exit code 0 counts as alive.
                cmd.append("ping -n 1 -w 500 ").append(ip);
                int result = SystemCall.run(cmd.toString(), true);
                if (result == 0) {

                  // K, ping result good
                  // This has to be a Pebble
                  String id = "0123456789ABCDEF";
                  String tag = "1";

                  Parameters eepromread =
                      new Parameters();

                  // we try to read eepromread
                  // 3 times, after which we give up
                  for (int j = 0; j < 3; j++) {
                    // Up to three tries. PlinkWorker clears pebbleInfoResults and runs the EEPROM
                    // read while this thread waits up to 10 s in 100 ms steps. After a failed try
                    // an interactive ssh session opens so the unit's host key can be accepted.
                    PlinkWorker pworker =
                        new PlinkWorker(ip);
                    pworker.start();
                    // Now let's allow plink up to 10s
                    // to finish
                    for (int k = 0; k < 100 && pebbleInfoResults == null; k++) {
                      Misc.sleep(100);
                    }
                    // plink output available?
                    if (pebbleInfoResults != null) {
                      break;
                    }
                    // let's let user know
                    // we have to mess up his
                    // PuTTY settings
                    statusMsg("Accept keys of unknown unit with PuTTY");
                    pworker.interrupt();
                    pworker = null;
                    String putty[] = new String[2];
                    putty[0] = "putty";
                    putty[1] = ip;
                    int putty_result = SystemCall.run(putty, true);
                  }

                  // plink worked, lets
                  // read its output
                  if (pebbleInfoResults != null) {
                    if (pebbleInfoResults.length > 0) {
                      for (int j = 0; j < pebbleInfoResults.length; j++) {
                        // EEPROM output lines of the form Key=Value fill eepromread, from which
                        // ESerialNo and UnitTagNo are taken.
                        StringTokenizer st = new StringTokenizer(pebbleInfoResults[j], "=");
                        if (st.countTokens() == 2) {
                          eepromread.setValue(st.nextToken(), st.nextToken());
                        }
                      }
                    }
                  }

                  // outputs read?
                  if (eepromread.size() > 0) {
                    id = eepromread.getValue("ESerialNo", id);
                    tag = eepromread.getValue("UnitTagNo", tag);
                  }

                  // make sure tag is
                  // a 4-digit string
                  while (tag.length() < 4) {
                    tag = "0" + tag;
                  }

                  // remember Pebble?
                  if (tag != null && !tag.equals("0001")) {
                    // The index for the new unit's socket is taken from count() before the unit is
                    // created.
                    int ix = PebbleBTestUnit.count();
                    PebbleBTestUnit unit = new PebbleBTestUnit();
                    unit.setEth1(ip);
                    unit.setSN(tag);
                    unit.setESN(id);
                    PebbleBTestUnit.setLBBSocket(ix, null);
                    unit._lbbConnection = null;
                    // The grid is rebuilt after each unit, so units appear as they are found.
                    updateGUIDisplay(jScrollPane1);
                  }
                }
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }

        // The batch buttons are enabled only when at least one unit exists.
        if (PebbleBTestUnit.count() <= 0) {
          statusMsg("Discovery completed - No units found");
        }
        else {
          statusMsg("Discovery completed");
          _allLBBButton.setEnabled(true);
          _allCOMButton.setEnabled(true);
          _startButton.setEnabled(true);
          GUI.info("" + PebbleBTestUnit.count() + " units discovered");
        }

        _done = true;
      }
    }
    boolean dataAvailable(SimpleSocket xs)
    {
      // An IOException counts as no data.
      try {
        if (xs.getInputStream().available() > 0) {
          return true;
        }
        return false;
      }
      catch (IOException ex) {
        return false;
      }
    }
    int getTelnetByte(SimpleSocket xs)
    {
      // Returns -1 when nothing is waiting or on error; read is called only when bytes are
      // available.
      try {
        // Is data available?
        if (xs.getInputStream().available() <= 0) {
          return -1;
        }
        return xs.getInputStream().read();
      }
      catch (IOException ex) {}
      return -1;
    }
    boolean sendTelnetByte(SimpleSocket xs, int b)
    {
      try {
        xs.getOutputStream().write(b);
      }
      catch (IOException ex) {
        return false;
      }
      return true;
    }
    boolean sendTelnetBuf(SimpleSocket xs, String str)
    {
      if (!str.equals("\r")) {
        DateFormat logdf = new SimpleDateFormat("HH:mm:ss");
        logdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timetag = logdf.format(new java.util.Date());
      }
      try {
        xs.getOutputStream().write(str.getBytes());
      }
      catch (IOException ex) {
        return false;
      }
      return true;
    }
    boolean wait(SimpleSocket xs, int ch, int timeout)
    {
      // Waits for byte ch, with timeout in milliseconds spent in 100 ms sleeps. Every other byte
      // received restarts the timeout, so a steady stream without ch keeps it waiting.
      int timer = timeout;

      while (timer > 0) {
        int rxed = getTelnetByte(xs);
        if (rxed >= 0) {
          DateFormat logdf = new SimpleDateFormat("HH:mm:ss");
          logdf.setTimeZone(TimeZone.getTimeZone("GMT"));
          String timetag = logdf.format(new java.util.Date());
          if (rxed == ch) {
            return true;
          }
          timer = timeout;
        }
        else {
          Misc.sleep(100);
          timer -= 100;
        }
      }

      return false;
    }

    void waitIdle(SimpleSocket xs, int timeout) {
      // Returns after timeout milliseconds with no input, discarding every byte read meanwhile.
      int timer = timeout;

      while (timer > 0) {
        int rxed = getTelnetByte(xs);
        if (rxed >= 0) {
          timer = timeout;
        }
        else {
          Misc.sleep(100);
          timer -= 100;
        }
      }
    }

    boolean waitSomething(SimpleSocket xs, int timeout) {
      // Here timeout is in seconds: timeout*10 checks, 100 ms apart.
      for (int i = 0; i < (timeout * 10); i++) {
        if (dataAvailable(xs)) {
          return true;
        }
        Misc.sleep(100);
      }
      return false;
    }
  }

  /**
   * Finds the serial port that reaches this unit's LBB. Control bit 1 is set through the unit
   * console, then each candidate port is asked for ADCVAL 9, and the first whose SENAB.B.PR1
   * reading is at least 2 is taken. The result goes to _comFindState and the unit's _lbbCommPort.
   */
  class ComTestWorker extends Thread
  {
    int _uix;
    boolean _done = false;

    ComTestWorker(int uix) { // constructor
      _uix = uix;
      // Resets the shared state so the All COM loop waits for this search.
      _comFindState = 0;
    }

    public void interrupt() {
      if (!_done) {
        _done = true;
        super.interrupt();
      }
    }

    /**
     * Writes the unit's label directly and leaves the last count shown.
     */
    void countdown(String msg, int timeout)
    {
      for (int i = timeout; i > 0; i -= 2) {
        ((PebbleBTestUnit) PebbleBTestUnit._units.get(_uix))._currentTestLabel.
            setText(msg + " " + i + "s");
        Misc.sleep(2000);
      }
    }

    public void run()
    {
      int countdownTimeout = 5;
      String comport = null;
      Object resObj = null;
      Vector comPortExclList = new Vector();

      // NonComList names ports to skip, separated by commas, semicolons or spaces; matching
      // ignores case.
      if (_cfg.getValue("NonComList") != null) {
        StringTokenizer nst =
            new StringTokenizer(_cfg.getValue("NonComList"),
                ",; ");
        while (nst.hasMoreTokens()) {
          comPortExclList.add(nst.nextToken());
        }
      }

      String ldSN = PebbleBTestUnit.getSN(_uix);
      Parameters resp = null;

      // Set SCB 1 on the unit and wait
      CommandWorkerThread scbt =
              new CommandWorkerThread(_uix, ldSN, "ADCVAL");
      // The CommandWorkerThread above is never started; it only lends runLBBRequestQuick to this
      // thread for the unit's index. pblscb 1 sets the bit that identifies the right port, and
      // pblscb 0 clears it after the search.
      runRHRequest(_uix, "pblscb 1\r", 5);
      countdown("" + ldSN + " SCB 1", countdownTimeout);

      // Run loop for each com port
      loop:
          for (int ix = 0; ix < _commPortList.size(); ix++) {
            String port = (String) _commPortList.get(ix);
            for (int iy = 0; iy < comPortExclList.size(); iy++) {
              if (port.equalsIgnoreCase((String) comPortExclList.get(iy))) {
                port = null;
                break;
              }
            }
            // Port excluded?
            if (port == null) {
              continue loop;
            }

            // Reset error counter
            ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
                _errorCount = 0;
            // The count is reset for every port, so errors on earlier candidates do not carry
            // over.
            PebbleBTestUnit.updateErrorCountLabel(_uix);

            // Enter program port to device data
            ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
                _lbbCommPort = port;
            ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
                _currentTestLabel.setText(port);
            // The port under test is now the unit's port, so doLBBCommand opens it.
            updateGUIDisplay(jScrollPane1);

            // Release pre-existing socket to LBB
            DataConnection dc = PebbleBTestUnit.getLBBSocket(_uix);
            // Any open LBB connection is closed and dropped so the probe opens the candidate port.
            if (dc != null) {
              if (dc.isConnected()) {
                dc.disconnect();
              }
            }
            PebbleBTestUnit.setLBBSocket(_uix, null);

            // Run command to eventual result
            System.out.println("Trying " + port);
            // Two tries per port.
            resp = scbt.runLBBRequestQuick("ADCVAL 9");

            // LBB talking?
            if (resp != null) {
              // SCBIT 1 set?
              double scbit = resp.getDouble("SENAB.B.PR1", -1);
              // A reading below 2, or the -1 default for a missing key, means the port answered
              // but is not this unit's LBB.
              if (scbit < 2) {
                System.out.println("* SCBIT 1 is not set");
              }
              else {
                // con-grats, you've found the program port at last!
                // remove from list of unused ports
                _commPortList.remove(port);
                // The matched port was removed from _commPortList so the next unit does not probe
                // it.
                comport = port; // keep this matched port
                break loop;
              }
            }
          }

      ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
          _currentTestLabel.setText("");
      runRHRequest(_uix, "pblscb 0\r", 5);
      if (scbt != null) {
        scbt.interrupt();
      }
      scbt = null;
      resp = null;
      ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
          _errorCount = 0;
      PebbleBTestUnit.updateErrorCountLabel(_uix);

      // With no match the port is cleared and the state set to -1, which stops the All COM
      // sequence.
      if (comport == null) {
        GUI.error("No COM port match for unit " + ldSN);
        _comFindState = -1;
        ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
            _lbbCommPort = "";
        updateGUIDisplay(jScrollPane1);
      }
      else {
        _comFindState = 1;
      }

      _done = true;
    }
  }

  /**
   * Runs the unit's EEPROM read through an external ssh command and stores the output lines in the
   * frame's pebbleInfoResults.
   */
  private class PlinkWorker extends Thread
  {
    String _addr;

    PlinkWorker(String addr) { // constructor
      _addr = addr;
      // Clearing the shared result lets the caller poll for this worker's output.
      pebbleInfoResults = null;
    }

    public void run()
    {
      try {
        StringBuffer cmd = new StringBuffer();
        cmd.append("plink \u002D").append("no-antispoof \u002D").append("ssh root@").append(_addr).append(" \u002D").append("pw PASSWORD \"").append("/usr/sbin/eepromread").append(
            "\"");
        pebbleInfoResults = SystemCall.runWithStdIO(cmd.toString(), null, null);
      }
      catch (Exception ex) {
        // On failure pebbleInfoResults stays null, so the caller's wait runs out.
        System.out.println("Failed plink: " + ex.toString());
      }
    }
  };

}
