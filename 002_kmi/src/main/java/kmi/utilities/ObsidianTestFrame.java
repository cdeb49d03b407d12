/*
 * Runs a bench test station from one Swing window: the operator picks a .seq script, scans it for
 * syntax and an estimated run time, discovers units by pinging an address range and logging in
 * over telnet, and then starts a batch run. BatchTestWorker reads the script one line at a time,
 * sends commands to every unit that has no error yet, records the limits set by the script in the
 * frame's fields, and afterwards checks each unit's SOH log against those limits. It then writes a
 * batch report, one report per unit and copies of the logs into a directory named from the end
 * time. Discover is the step that enables Start, and Start creates the worker and stores it in the
 * static _batchTestWorker. Abort only clears the worker's running flag. Button states and the unit
 * grid are rebuilt through updateGUIDisplay, which reads _batchTestWorker and each unit's
 * in-progress state.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.FTPCom;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Main window for the tester; it owns the shared widgets, the per-run limit fields and the two
 * worker threads as inner classes, so those workers read and write these instance fields directly.
 */
public class ObsidianTestFrame extends JFrame
{
	JPanel contentPane;
	ImageIcon  image0;
	ImageIcon  image1;

	JTextArea textArea = new JTextArea();
	/**
	 * Static so the worker threads can reach it; updateGUIDisplay replaces its viewport content
	 * with a freshly built unit grid each time it runs.
	 */
	public static JScrollPane jScrollPane1 = new JScrollPane();

	/**
	 * addToGUI calls scroll on this after every appended line, so the view follows the newest
	 * output.
	 */
	ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);

	JButton setupButton = new JButton();
	JButton aboutButton = new JButton();
	JButton selectButton = new JButton();
	JButton editButton = new JButton();
	JButton scanButton = new JButton();

	JToolBar toolBar = new JToolBar();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel lowerPanel = new JPanel();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JLabel statusBar = new JLabel();
	JLabel scriptBar = new JLabel();
	FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);

/**
 * Non-null exactly while a batch run is active; updateGUIDisplay enables Discover, Start and each
 * unit's Test and Reset buttons only when this is null, and the worker sets it back to null on
 * every exit path.
 */
public static BatchTestWorker _batchTestWorker = null;
/**
 * Kept only so a second Discover click can tell whether the previous discovery thread is still
 * alive.
 */
DiscoveryWorker _discoveryWorker = null;

/**
 * These buttons are static so the worker threads can enable and disable them while they run.
 */
public static JButton _discoverButton = new JButton();
public static JButton _startButton = new JButton();
public static JButton _abortButton = new JButton();

/**
 * Passed as the match prefix to getRemoteValue; the first line of remote output that starts with
 * it supplies the serial number that follows it.
 */
static final String UNITSERIALNO = "UnitTagNo"; // Data element we need to match
/**
 * Module type that moduleExists looks for in the unit's layout configuration; a unit that lacks it
 * is reported in an error box but is still kept.
 */
static final String CONTINUOUSRECORDER = "ContinuousRecorder";
static final String REMOTETEMP = "/tmp";
static final String REMOTESD1 = "/tmp";
static final String REMOTESD2 = "/tmp";
static final String FTPSEND = "ftpsend.dat";
static final String FTPRETURN = "ftpreturn.dat";
static final String PROCDIR = "/proc";
static final String PROCMOUNTS = "mounts";
static final String PROCRETURN = "mounts.dat";
static final String FTPUSER = "root";
/**
 * Handed to FTPCom.getAsciiFile as its own retry count, and btGetAsciiFile calls that up to 20
 * times, so the two retry layers multiply.
 */
static final int FTPRETRIES = 2;
/**
 * Port used for both telnet sessions in discovery, one to read the serial number and one to check
 * the module.
 */
static final int TELNETPORT = 23;
static final int RHCONSOLEPORT = 9900;

/**
 * btGetAsciiFile holds this lock for its whole retry loop, so FTP fetches done through it run one
 * at a time across threads.
 */
public static Object _sync = new Object(); // when doing FTP

String _baseDir = null;
long _testStartTime = 0;

/**
 * Set by each numeric TEMP script line and reset to 25 at the start of every run; it is public
 * static so other classes can read the current setting.
 */
public static int _commandedTemperature = 25; // Defaults to 25C

/**
 * An SOH log data line is checked only if it splits into exactly this many whitespace tokens; the
 * SOH_* constants below are indexes into that token array, and index 0 is never checked.
 */
public static final int SOH_TOKENS = 22;
public static final int SOH_SETTEMP       = 1;
public static final int SOH_READTEMP      = 2;
public static final int SOH_MEASTEMP      = 3;
public static final int SOH_HUMIDITY      = 4;
public static final int SOH_FLAGS         = 5;
public static final int SOH_BBVOLTS       = 6;
public static final int SOH_VOFSC         = 7;
public static final int SOH_VOF1_8VCORE   = 8;
public static final int SOH_VOFVCC        = 9;
public static final int SOH_VOFVBOOST     = 10;
public static final int SOH_VOF12VPOE     = 11;
public static final int SOH_VOF12EXTDC    = 12;
public static final int SOH_VOFBATTCHARGE = 13;
public static final int SOH_VOFV12BATT    = 14;
public static final int SOH_VOFSYSPWR     = 15;
public static final int SOH_VOFIOFSYSPWR  = 16;
public static final int SOH_VOFIOFBBIN    = 17;
public static final int SOH_VOFIOFBC      = 18;
public static final int SOH_VOFSNSRPWRSW  = 19;
public static final int SOH_VOFVBB        = 20;
public static final int SOH_VOFSAGFILT    = 21;

/**
 * The temperature-derived VofV12Batt check reports only after more than this many consecutive
 * out-of-range lines, that is, on the sixth one in a row.
 */
public static final int BATTERY_CONSECUTIVE_FAILURES    = 5;

/**
 * Shown in the About box and written into every unit report.
 */
String _version = "3.7";

/**
 * Each flag, low and high triple below follows one rule: a script limit command sets the pair with
 * low no greater than high and turns the flag on, run clears all of them at its start, and the
 * report phase reads them. For MEASTEMP only, the pair is an offset added to the set temperature.
 */
boolean _measTempCheck = false;
double _lowMeasTemp = 0;
double _highMeasTemp = 0;

boolean _humidityCheck = false;
double _lowHumidity = 0;
double _highHumidity = 0;

boolean _vofSCCheck = false;
double _lowVofSC = 0;
double _highVofSC = 0;

boolean _vof1_8VCoreCheck = false;
double _lowVof1_8VCore = 0;
double _highVof1_8VCore = 0;

boolean _vofVCCCheck = false;
double _lowVofVCC = 0;
double _highVofVCC = 0;

boolean _vofVBoostCheck = false;
double _lowVofVBoost = 0;
double _highVofVBoost = 0;

boolean _vof12VPOECheck = false;
double _lowVof12VPOE = 0;
double _highVof12VPOE = 0;

boolean _vof12ExtDCCheck = false;
double _lowVof12ExtDC = 0;
double _highVof12ExtDC = 0;

boolean _vofV12BattCheck = false;
double _lowVofV12Batt = 0;
double _highVofV12Batt = 0;

boolean _vofSysPwrCheck = false;
double _lowVofSysPwr = 0;
double _highVofSysPwr = 0;

boolean _vofIofSysPwrCheck = false;
double _lowVofIofSysPwr = 0;
double _highVofIofSysPwr = 0;

boolean _vofBattChargeCheck = false;
double _lowVofBattCharge = 0;
double _highVofBattCharge = 0;

boolean _vofIofBCCheck = false;
double _lowVofIofBC = 0;
double _highVofIofBC = 0;

boolean _vofVBBCheck = false;
double _lowVofVBB = 0;
double _highVofVBB = 0;

boolean _bbVoltsCheck = false;
double _lowBBVolts = 0;
double _highBBVolts = 0;

boolean _vofIofBBInCheck = false;
double _lowVofIofBBIn = 0;
double _highVofIofBBIn = 0;

boolean _vofSnsrPwrSwCheck = false;
double _lowVofSnsrPwrSw = 0;
double _highVofSnsrPwrSw = 0;

boolean _vofSagFiltCheck = false;
double _lowVofSagFilt = 0;
double _highVofSagFilt = 0;

/**
 * The battery limits are applied to the VofV12Batt field, and only on SOH lines whose flags field
 * has DIAG_MODE_MASK set.
 */
boolean _batteryCheck = false;
double _lowBatteryCheck = 0;
double _highBatteryCheck = 0;

/**
 * Holds the argument names from RTFINISH lines in script order; each name is a result file called
 * name.txt in the unit's data directory, and a non-empty list is what triggers fetching unit data
 * after the run.
 */
Vector _digitizerTests = null;



  //Construct the frame
  public ObsidianTestFrame()
  {
    // Window events have to be enabled so processWindowEvent and the SymWindow listener receive
    // the closing event; any exception from jbInit is only printed, so the frame may show partly
    // built.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void jbInit() throws Exception
  {
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    // The frame icon and the two toolbar images are loaded as class resources that sit next to
    // this class.
    this.setIconImage(Toolkit.getDefaultToolkit().getImage(ObsidianTestFrame.class.getResource("kmilogo.gif")));

    image0 = new ImageIcon(ObsidianTestFrame.class.getResource("Wizard.gif"));
    image1 = new ImageIcon(ObsidianTestFrame.class.getResource("help.gif"));

    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 300));
    this.setTitle("ObsidianTest");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    setupButton.setIcon(image0);
    setupButton.addActionListener(new ObsidianTestFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup Obsidian Test");
    aboutButton.setIcon(image1);
    aboutButton.addActionListener(new ObsidianTestFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");

    selectButton.addActionListener(new ObsidianTestFrame_selectButton_actionAdapter(this));
    selectButton.setText("Test Select");
    selectButton.setToolTipText("Select test cycle script file");
    editButton.addActionListener(new ObsidianTestFrame_editButton_actionAdapter(this));
    editButton.setText("Edit");
    editButton.setToolTipText("Edit the selected test cycle script file");
    scanButton.addActionListener(new ObsidianTestFrame_scanButton_actionAdapter(this));
    scanButton.setText("Scan");
    scanButton.setToolTipText("Scan the selected test cycle script file");

    _discoverButton.addActionListener(new ObsidianTestFrame_discoverButton_actionAdapter(this));
    _discoverButton.setText("Discover");
    _discoverButton.setToolTipText("Discover test units on the test LANs");
    _startButton.addActionListener(new ObsidianTestFrame_startButton_actionAdapter(this));
    _startButton.setText("Start");
    _startButton.setToolTipText("Start test cycle on all selected units");
    // Start stays off until a discovery finds at least one unit, and Abort stays off until a batch
    // run begins.
    _startButton.setEnabled(false);
    _abortButton.addActionListener(new ObsidianTestFrame_abortButton_actionAdapter(this));
    _abortButton.setText("Abort");
    _abortButton.setToolTipText("Abort the test cycle");
    _abortButton.setEnabled(false);

    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");

    scriptBar.setBackground(Color.black);
    scriptBar.setForeground(Color.blue);
    scriptBar.setText("");

    contentPane.add(toolBar, BorderLayout.NORTH);
    toolBar.add(setupButton);
    toolBar.add(aboutButton);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    contentPane.add(lowerPanel, BorderLayout.SOUTH);

    lowerPanel.setLayout(borderLayout2);
    jPanel1.setLayout(flowLayout1);
    jPanel1.add(selectButton);
    jPanel1.add(editButton);
    jPanel1.add(scanButton);
    jPanel1.add(scriptBar);
    jPanel2.setLayout(flowLayout1);
    jPanel2.add(_discoverButton);
    jPanel2.add(_startButton);
    jPanel2.add(_abortButton);
    jPanel2.add(statusBar);
    lowerPanel.add(jPanel1, BorderLayout.NORTH);
    lowerPanel.add(jPanel2, BorderLayout.SOUTH);

    //Frame Setup
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // Because the default close action does nothing, the window closes only when exitApplication
    // gets a yes; otherwise it stays open.
    addWindowListener(new SymWindow());

    // Application specific init
    _baseDir = System.getProperty("user.dir");
    // Saved settings have to be loaded before the script path is shown, because getScriptFile
    // returns the value read here.
    ObsidianTestSetupDlg.readParams();
    scriptMsg(ObsidianTestSetupDlg.getScriptFile());
  }

  // Ask before exiting when the window is closed
  void TesterFrame_windowClosing(WindowEvent e)
  {
      try
      {
	  exitApplication();
      }
      catch(Exception iex)
      {
      }
  }

  void exitApplication()
  {
      // On a yes the window is hidden and disposed and the JVM exits, which also ends any running
      // worker thread; on a no the method returns and nothing changes.
      if(GUI.getYesNo(Language.translate("Exit the Tester program?"),"Really??"))
      {
          this.setVisible(false);
          this.dispose();
	  System.exit(0);
      }
  }

  public void fileExit_actionPerformed(ActionEvent e)
  {
      // Exits at once with no confirmation, unlike the window close path.
      System.exit(0);
  }

  protected void processWindowEvent(WindowEvent e)
  {
    // Only delegates; the closing logic itself lives in SymWindow.
    super.processWindowEvent(e);
  }

// Test script file select
void selectButton_actionPerformed(ActionEvent e)
{
    // The chooser opens in the last saved directory, and a save dialog is used so the operator can
    // type a new name as well as pick an existing one.
    JFileChooser chooser = new JFileChooser(ObsidianTestSetupDlg.getFilePath());
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle("Choose test sequence script");
    chooser.setFileFilter(new ExtFileFilter(".seq"));
    if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
    {
	statusMsg("File Selection was aborted");
	return;
    }

    // The directory is saved even before the extension check, so the next chooser opens where this
    // one ended.
    ObsidianTestSetupDlg.setFilePath(chooser.getCurrentDirectory().getPath());

    String name = chooser.getSelectedFile().getPath();

    // A missing extension is appended, so a typed "burnin" becomes "burnin.seq"; the file does not
    // have to exist yet.
    if(!name.endsWith(".seq"))
    {
	name += ".seq";
    }

    statusMsg("Ready");
    ObsidianTestSetupDlg.setScriptFile(name);
    scriptMsg(name);
}

// Edit test script file
void editButton_actionPerformed(ActionEvent e)
{
    ObsidianTestSetupDlg.editFile(ObsidianTestSetupDlg.getScriptFile());
}

// Check the selected test file
void scanButton_actionPerformed(ActionEvent e)
{
// crcCheck has three outcomes: null means go on silently, an empty string means the file could not
// be opened, and any other string is a message. A message that starts with "*" is informational
// and is shown without the star before scanning continues; any other message is an error that
// stops the scan.
String s = FileUtil.crcCheck(ObsidianTestSetupDlg.getScriptFile(),";");
	if(s != null)
	{
	    if(s.equals(""))
	    {
		statusMsg("Script file could not be opened");
		return;
	    }

	    if(!s.startsWith("*"))
	    {
		GUI.error(s);
		statusMsg(s);
		return;
	    }
	    else
	    {
		GUI.info(s.substring(1));
	    }
	}

// The file is reopened here and every command line is checked against the same grammar the batch
// run uses, while the time that SLEEP, SUBTEST, RHCOMMAND and USBTEST contribute is added up as an
// estimate.
BufferedReader rf = null;

    try
    {
	rf = new BufferedReader(new FileReader(new File(ObsidianTestSetupDlg.getScriptFile())));
    }
    catch(java.io.FileNotFoundException fne)
    {
	statusMsg("Script file not found at scan!");
	return;
    }

String line = null;
String tok = null;

boolean ok = true;
boolean showInvalid = true;

long estimatedRuntime = 0;

    // The loop stops at the first invalid line; line and tok keep their values so the final
    // message can quote them.
    while(ok)
    {
	try
	{
	    line = rf.readLine();
	}
	catch(java.io.IOException ioe)
	{
	    break;
	}

	if(line == null)	// EOF
	{
	    break;
	}

	// Blank lines are skipped; a comment needs '#' or ';' as its very first byte, so an indented
	// comment is read as a command and rejected.
	if(line.trim().length() == 0)
	{
	    continue;
	}

	switch(line.getBytes()[0])
	{
	    case '#':
	    case ';':
		continue; // ignore comments
	}

	StringTokenizer st = new StringTokenizer(line);

	// Only the first word is kept in tok, and it is used solely for the "Invalid ... command"
	// message.
	tok = st.nextToken();

	// Each command is matched as a prefix of the uppercased line with a trailing space, so "temp
	// 40" matches while a bare "TEMP" with no argument matches nothing and ends as an invalid
	// command. "MEASTEMP " does not begin with "TEMP ", so the order of these branches does not
	// change which branch applies.
	if(line.toUpperCase().indexOf("TEMP ") == 0)
	{
	    // TEMP takes exactly one argument, either a number that may carry a sign or the word on or
	    // off in any case.
	    if(st.countTokens() == 1)
	    {
		String t = st.nextToken();

		if(validateNumber(t, true) != null || t.equalsIgnoreCase("off") || t.equalsIgnoreCase("on"))
		{
		}
		else
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("MEASTEMP ") == 0)
	{
	    // Each limit command needs exactly two numbers that may carry a sign; their order is not
	    // checked here because the run swaps them when low is given above high.
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("HUMIDITY ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFSC ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOF1_8VCORE ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFVCC ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFVBOOST ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOF12VPOE ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOF12EXTDC ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFV12BATT ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFSYSPWR ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFIOFSYSPWR ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFBATTCHARGE ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFIOFBC ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFVBB ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("BBVOLTS ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFIOFBBIN ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFSNSRPWRSW ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("VOFSAGFILT ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("BATTERYCHECK ") == 0)
	{
	    if(st.countTokens() == 2)
	    {
		String t0 = validateNumber(st.nextToken(), true);
		String t1 = validateNumber(st.nextToken(), true);

		if(t0 == null || t1 == null)
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("SLEEP ") == 0)
	{
	    // SLEEP takes one hh:mm argument made only of digits and dots; for example "1:30" adds
	    // (1*60 + 30) * 60 * 1000 = 5,400,000 ms to the estimate.
	    if(st.countTokens() == 1)
	    {
		String t = st.nextToken();

		StringTokenizer at = new StringTokenizer(t, ":");

		if(at.countTokens() == 2)
		{
		    String hours = validateNumber(at.nextToken(), false);
		    String mins = validateNumber(at.nextToken(), false);

		    if(hours != null && mins != null)
		    {
			estimatedRuntime += (Misc.atoi(hours) * 60 + Misc.atoi(mins)) * 60 * 1000;
		    }
		    else
		    {
			ok = false;
		    }
		}
		else
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("SUBTEST ") == 0)
	{
	    // SUBTEST takes a run time and an optional delay, both hh:mm; only the run time counts
	    // toward the estimate, and the delay is only validated.
	    if(st.countTokens() == 1 || st.countTokens() == 2)
	    {
		String rt = st.nextToken();

		String hours = null;
		String mins = null;
		String delayHours = "0";
		String delayMins = "0";

		StringTokenizer rtt = new StringTokenizer(rt, ":");

		if(rtt.countTokens() == 2)
		{
		    hours = validateNumber(rtt.nextToken(), false);
		    mins = validateNumber(rtt.nextToken(), false);

		    if(hours != null && mins != null)
		    {
			estimatedRuntime += (Misc.atoi(hours) * 60 + Misc.atoi(mins)) * 60 * 1000;
		    }
		    else
		    {
			ok = false;
		    }

		    if(st.hasMoreTokens())
		    {
			String delay = st.nextToken();

			StringTokenizer dt = new StringTokenizer(delay, ":");

			if(dt.countTokens() == 2)
			{
			    delayHours = validateNumber(dt.nextToken(), false);
			    delayMins = validateNumber(dt.nextToken(), false);

			    if(delayHours == null || delayMins == null)
			    {
				ok = false;
			    }
			}
			else
			{
			    ok = false;
			}
		    }
		}
		else
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("RHCOMMAND ") == 0)
	{
	    // RHCOMMAND needs a timeout in seconds followed by at least one command word; the timeout
	    // counts in full, so "RHCOMMAND 120 ls" adds 120,000 ms.
	    if(st.countTokens() >= 2)
	    {
		String ts = validateNumber(st.nextToken(), false);

		if(ts != null)
		{
		    estimatedRuntime += Misc.atol(ts) * 1000;
		}
		else
		{
		    ok = false;
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("USBTEST ") == 0)
	{
	    // A numeric first argument to USBTEST counts as seconds toward the estimate in the same
	    // way as RHCOMMAND.
	    if(st.countTokens() >= 1)
	    {
		String ts = validateNumber(st.nextToken(), false);

		if(ts != null)
		{
		    estimatedRuntime += Misc.atol(ts) * 1000;
		}
		else
		{
		    ok = true; // a non-numeric timeout is tolerated
		}
	    }
	    else
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("SUBTITLE ") == 0)
	{
	    if(st.countTokens() < 1)
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("RTSETUP") == 0)
	{
	    if(st.countTokens() >= 1)
	    {
		ok = false;
	    }

	    continue;
	}
	else if(line.toUpperCase().indexOf("RTFINISH") == 0)
	{
	    if(st.countTokens() < 1)
	    {
		ok = false;
	    }

	    continue;
	}

	// The whole unknown line is shown, and showInvalid is cleared so the generic message after the
	// loop does not overwrite it.
	statusMsg("Invalid sequence command: " + line);
	showInvalid = false;

	ok = false;
    }
    try { rf.close(); } catch(java.io.IOException ioe) {}

    if(ok)
    {
	// A zero _testStartTime means no run is active, so the full estimate is shown; otherwise
	// elapsed time is subtracted. For example, an estimate of 5,400,000 ms with 1,800,000 ms
	// elapsed gives 3,600,000 ms, shown as "01:00"; a negative remainder is shown as time since
	// the expected end.
	if(_testStartTime == 0)
	{
	    GUI.info("Estimated run time: " + timeToHHMM(estimatedRuntime) + " (hh:mm)");
	}
	else
	{
	    long remTime = estimatedRuntime - (System.currentTimeMillis() - _testStartTime);

	    if(remTime >= 0)
	    {
		GUI.info("Test should complete in: " + timeToHHMM(remTime) + " (hh:mm)");
	    }
	    else
	    {
		GUI.info("Test should have completed: " + timeToHHMM(-remTime) + " (hh:mm) ago");
	    }
	}
    }
    else
    {
	if(showInvalid)
	{
	    statusMsg("Invalid " + tok + " command: " + line);
	}
    }
}

// Discover Units on the network
void discoverButton_actionPerformed(ActionEvent e)
{
    // A click while a discovery is still polling is ignored.
    if(_discoveryWorker != null && _discoveryWorker.isAlive())
    {
	// Returning here keeps two discovery threads from polling and adding units at the same time.
	return;
    }

    // A new thread is made for each discovery, since a Thread can be started only once.
    DiscoveryWorker dw = new DiscoveryWorker(this);

    _discoveryWorker = dw;
    dw.start();
}


// Start Sequence
void startButton_actionPerformed(ActionEvent e)
{
    // The start time is recorded so a scan during the run can report the remaining time; the
    // worker is published in the static field before start so updateGUIDisplay, which run calls
    // first, already sees a run in progress.
    _testStartTime = System.currentTimeMillis();
    _batchTestWorker = new BatchTestWorker(this);
    _batchTestWorker.start();
    statusMsg("Test running");
}

// Abort Sequence
void abortButton_actionPerformed(ActionEvent e)
{
    // abortTest only clears the worker's running flag; the worker notices it at its next poll,
    // aborts units still in progress, still writes the reports and then clears itself.
    // _testStartTime is reset at once, so a scan from now on shows the full estimate.
    if(_batchTestWorker != null)
    {
System.out.println("ABORT button");
        _batchTestWorker.abortTest();
        statusMsg("Test aborted");
    }

    _testStartTime = 0;
}

// Setup dialog
void setupButton_actionPerformed(ActionEvent e)
{
    ObsidianTestSetupDlg dlg = new ObsidianTestSetupDlg(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    // The dialog is centred over the frame; for example a 600x300 frame at (100,100) and a 400x200
    // dialog give (100+100, 50+100) = (200,150).
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    // With the dialog modal, show blocks this handler until the dialog closes.
    dlg.show();
}

void aboutButton_actionPerformed(ActionEvent e)
{
	GUI.info("ObsidianTest - v" + _version + "\nCopyright (c) 2006-2017, Example Instruments, Inc.");
}

// private methods

String validateNumber(
final String t,
final boolean positive)
{
    // Returns t unchanged if each character is a digit or '.', or, when positive is true, also '+'
    // or '-'; otherwise it returns null. "-3.5" passes with true and fails with false, and shape
    // is not checked, so "1.2.3" passes and an empty string comes back as itself.
    for(int x = 0;x < t.length();x++)
    {
	char c = t.charAt(x);

	if((c >= '0' && c <= '9') || c == '.' || ((positive && (c == '-' || c == '+'))))
	{
	}
	else
	{
	    return(null);
	}
    }

    return(t);
}

boolean setTheTemperature(
final String t)
{
    // When the setup says to ignore the chamber, the method returns true without running anything;
    // otherwise it runs the external settemp command with t, which may be a number, on or off, and
    // returns false only when that call throws.
    if(!ObsidianTestSetupDlg.getIgnoreChamber())
    {
	try
	{
	    SystemCall.run("settemp " + t, false);
	}
	catch(Exception e)
	{
	    UserMsg.error("*** Can't set temperature: " + e.getMessage());

	    return(false);
	}
    }

    return(true);
}

static public String convertTime(
final long utc_millis, 
final boolean useLocal)
{
    // Zero is treated as no time and becomes "none"; any other value is formatted in the local
    // zone or in GMT, depending on useLocal.
    if(utc_millis == 0)
    {
	return("none");
    }

    GregorianCalendar gc = null;

    if(useLocal)
    {
        gc = new LocalCalendar(utc_millis);
    }
    else
    {
        gc = new GMTCalendar(utc_millis);
    }

    StringBuffer b = new StringBuffer();

    String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
    // The month is cut from a 36-character string three characters at a time; Calendar.MONTH is
    // zero-based, so March (2) gives offset 6 and "Mar".
    int offset = gc.get(Calendar.MONTH) * 3;
    b.append(months.substring(offset, offset + 3));
    b.append(" " + gc.get(Calendar.DATE));
    b.append(", " + gc.get(Calendar.YEAR));

    // The result reads as month, day, year, then hour, minute, second and millisecond, with the
    // widths 2, 2, 2 and 3 passed to Misc.itoa.
    b.append("  " + Misc.itoa(gc.get(Calendar.HOUR_OF_DAY),2));
    b.append(":" + Misc.itoa(gc.get(Calendar.MINUTE),2));
    b.append(":" + Misc.itoa(gc.get(Calendar.SECOND),2));
    b.append("." + Misc.itoa(gc.get(Calendar.MILLISECOND),3));

    return(b.toString());
}

String timeToHHMM(
final long t)
{
    // The formatter prints whole numbers with at least two digits and no grouping, so 5 prints as
    // "05" and 123 as "123".
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(0);
    df.setMinimumIntegerDigits(2);
    df.setGroupingUsed(false);

    long tt = t;
    String neg = "";

    // The sign is taken off first so the rounding below works on a positive value and a single "-"
    // goes in front.
    if(tt < 0)
    {
	neg = "-";
	tt = -tt;
    }

    // Rounding happens in two stages, milliseconds to seconds and then seconds to minutes; for
    // example 5,429,600 ms gives 5430 s, then (5430 + 30) / 60 = 91 min, which prints as "01:31".
    // Hours have no upper cap.
    tt = (tt + 500) / 1000; // round off to seconds
    tt = (tt + 30) / 60; // round off to minutes

    long m = tt % 60;
    String os = ":" + df.format(m);
    tt = tt / 60;

    long h = tt;

    return(neg + df.format(h) + os);
}

String timeToHHMMSS(
final long t)
{
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(0);
    df.setMinimumIntegerDigits(2);
    df.setGroupingUsed(false);

    long tt = t;
    String neg = "";

    if(tt < 0)
    {
	neg = "-";
	tt = -tt;
    }

    // Only the seconds are rounded; for example 3,725,400 ms gives 3725 s, which is 1 h, 2 min and
    // 5 s, printed as "01:02:05".
    tt = (tt + 500) / 1000; // round off to seconds

    long s = tt % 60;
    String os = ":" + df.format(s);
    tt = tt / 60;

    long m = tt % 60;
    String om = ":" + df.format(m) + os;
    tt = tt / 60;

    long h = tt;

    return(neg + df.format(h) + om);
}

void statusMsg(
final String s)
{
    // The worker threads also call this to report progress, so the label always shows the latest
    // step of a running script.
    statusBar.setText(s);
}

void scriptMsg(
final String s)
{
    scriptBar.setText(s);
}

void initGUIForTest()
{
    textArea.setText("");
}

void addToGUI(
final String s)
{
    // Each call adds one line ending with the platform separator and then scrolls so the newest
    // text stays visible.
    textArea.append(s);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
}

String getBaseDir()
{
    return(_baseDir);
}

void updateGUIDisplay(JScrollPane sp)
{
    // Rebuilds the whole unit grid each time it is called and puts it into sp's viewport, which
    // replaces the previous view; testing records whether any unit still has a test in progress.
    boolean testing = false;

    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));

    JPanel grid = new JPanel();
    GridLayout gl = new GridLayout();
    Font oFont = new Font("Dialog", Font.BOLD, 14);

    gl.setHgap(4);
    gl.setVgap(1);
    gl.setColumns(14);
    // With the row count non-zero, GridLayout works out the number of columns from the total
    // number of components, so the column count set above does not fix the width.
    gl.setRows(OTestUnit.count() + 2);
    grid.setLayout(gl);

    JLabel j;

    // The header row has eleven titles and two empty cells.
    j = new JLabel("Eth0");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("S/N");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("General");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("Serial");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("SD 1");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("SD 2");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("GPIO");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("Info");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("Test");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("Reset");
    j.setFont(oFont);
    grid.add(j);
    j = new JLabel("Testing");
    j.setFont(oFont);
    grid.add(j);
    grid.add(new JLabel(""));
    grid.add(new JLabel(""));

    // Each "All" checkbox starts checked and hands its own code (0, 1, 2, 3 or 5) to
    // OAllSelect_setupButton_actionAdapter, which receives the checkbox as well.
    JCheckBox x = new JCheckBox("All", true);
    x.addActionListener(new OAllSelect_setupButton_actionAdapter(this, x, 0));
    grid.add(x);
    x = new JCheckBox("All", true);
    x.addActionListener(new OAllSelect_setupButton_actionAdapter(this, x, 1));
    grid.add(x);
    x = new JCheckBox("All", true);
    x.addActionListener(new OAllSelect_setupButton_actionAdapter(this, x, 2));
    grid.add(x);
    x = new JCheckBox("All", true);
    x.addActionListener(new OAllSelect_setupButton_actionAdapter(this, x, 3));
    grid.add(x);
    x = new JCheckBox("All", true);
    x.addActionListener(new OAllSelect_setupButton_actionAdapter(this, x, 5));
    grid.add(x);

    grid.add(new JLabel(""));
    grid.add(new JLabel(""));
    grid.add(new JLabel(""));
    grid.add(new JLabel(""));

    // Each unit adds one row of cells: address, serial number, five select widgets, Info, Test,
    // Reset and its current-test display. The widgets come from OTestUnit and are re-added on
    // every rebuild.
    for(int i = 0;i < OTestUnit.count();i++)
    {
	grid.add(new JLabel(OTestUnit.getEth1(i)));
	grid.add(new JLabel(OTestUnit.getSN(i)));
	grid.add(OTestUnit.generalSelect(i));
	grid.add(OTestUnit.serialSelect(i));
	grid.add(OTestUnit.sd1Select(i));
	grid.add(OTestUnit.sd2Select(i));
	grid.add(OTestUnit.gpioSelect(i));
	grid.add(OTestUnit.infoButton(i));
	if(OTestUnit.testInProgress(i))
	{
	    testing = true;
	}
	grid.add(OTestUnit.testButton(i));
	// Test and Reset for a unit can be used only when no batch run exists and that unit is not
	// already testing.
	OTestUnit.testButton(i).setEnabled(_batchTestWorker == null && !OTestUnit.testInProgress(i));
	grid.add(OTestUnit.resetButton(i));
	OTestUnit.resetButton(i).setEnabled(_batchTestWorker == null && !OTestUnit.testInProgress(i));
        grid.add(OTestUnit.currentTest(i));
    }

    // A single unit that is still testing is enough to keep Discover and Start disabled.
    _discoverButton.setEnabled(_batchTestWorker == null && !testing);
    _startButton.setEnabled(_batchTestWorker == null && !testing);

    panel.add(grid);
    sp.getViewport().add(panel, null);
}

// Runs the selected test script on all discovered units

class BatchTestWorker extends Thread
{

/**
 * Set true when run begins and cleared by abortTest or when the run ends; every wait loop in run
 * polls it, and volatile makes a change from the Abort button thread visible here.
 */
volatile boolean running = false;
ObsidianTestFrame _stf = null;

/**
 * Bit in the SOH flags field that picks the battery-limit path instead of the temperature-derived
 * VofV12Batt check.
 */
static final int DIAG_MODE_MASK = 0x1000;

    BatchTestWorker(
    final ObsidianTestFrame stf)
    {
	running = false;
	_stf = stf;
    }

    /**
     * Only delegates; stopping a run goes through abortTest and the running flag, not through
     * interruption.
     */
    public void interrupt()
    {
	super.interrupt();
    }

    public void abortTest()
    {
	running = false; // Pull the plug
    }

    int btGetAsciiFile(
    final FTPCom ftp,
    final String ffile,
    final String lfile,
    final String remoteDir,
    final String user,
    final String pwd,
    final int retries,
    final String unitSn,
    final String tag)
    {
	// Stays -1 only if the loop never calls ftp; otherwise it holds the result of the last
	// attempt.
	int r = -1;

	// The lock is held across all attempts and sleeps, so in the worst case, 20 failures with 4 s
	// pauses, other code that locks _sync waits about 80 s plus the FTP time.
	synchronized(ObsidianTestFrame._sync)
	{
	    for(int x = 0;x < 20;x++)
	    {
	    debugLog(unitSn, tag, "btGetAsciiFile retry attempt " + x);

		r = ftp.getAsciiFile(ffile, lfile, remoteDir, user, pwd, retries);

		// A positive return counts as success and ends the retries; a pause follows each failed
		// attempt, including the last one.
		if(r > 0)
		{
		    break;
		}

		Misc.sleep(4 * 1000); // 4 secs
	    }

	    debugLog(unitSn, tag, "btGetAsciiFile final result " + r);
	}

	return(r);
    }

public void debugLog(
final String unitSn,
final String tag,
final String msg)
{
    // Writes to standard output with a GMT HH:mm:ss stamp, the unit serial and a tag, so
    // interleaved output from several units can be told apart.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    String s = new String("");
    Date now = new Date();
    s = sdf.format(now);
System.out.println("btw: " + s + ": " + unitSn + " " + tag + " " + msg);
}

    public void run()
    {
        // Abort is enabled and running set before the first redraw; because _batchTestWorker was
        // set by the Start handler, this redraw turns off Discover, Start and every unit's Test
        // and Reset.
        ObsidianTestFrame._abortButton.setEnabled(true);
        running = true;

	updateGUIDisplay(jScrollPane1);

	long startTime = System.currentTimeMillis();
	long endTime = 0;

	// The extreme starting values mean that if minTemp is still Integer.MAX_VALUE at report time,
	// no numeric TEMP line ran and the reports print "N/A".
	int maxTemp = Integer.MIN_VALUE;
	int minTemp = Integer.MAX_VALUE;

	// Every limit is reset so that checks from an earlier run in the same session do not apply
	// unless this script sets them again.
	ObsidianTestFrame._commandedTemperature = 25; // Room temp
	_measTempCheck = false;
	_lowMeasTemp = 0;
	_highMeasTemp = 0;

	_humidityCheck = false;
	_lowHumidity = 0;
	_highHumidity = 0;

	_vofSCCheck = false;
	_lowVofSC = 0;
	_highVofSC = 0;

	_vof1_8VCoreCheck = false;
	_lowVof1_8VCore = 0;
	_highVof1_8VCore = 0;

	_vofVCCCheck = false;
	_lowVofVCC = 0;
	_highVofVCC = 0;

	_vofVBoostCheck = false;
	_lowVofVBoost = 0;
	_highVofVBoost = 0;

	_vof12VPOECheck = false;
	_lowVof12VPOE = 0;
	_highVof12VPOE = 0;

	_vof12ExtDCCheck = false;
	_lowVof12ExtDC = 0;
	_highVof12ExtDC = 0;

	_vofV12BattCheck = false;
	_lowVofV12Batt = 0;
	_highVofV12Batt = 0;

	_vofSysPwrCheck = false;
	_lowVofSysPwr = 0;
	_highVofSysPwr = 0;

	_vofIofSysPwrCheck = false;
	_lowVofIofSysPwr = 0;
	_highVofIofSysPwr = 0;

	_vofBattChargeCheck = false;
	_lowVofBattCharge = 0;
	_highVofBattCharge = 0;

	_vofIofBCCheck = false;
	_lowVofIofBC = 0;
	_highVofIofBC = 0;

	_vofVBBCheck = false;
	_lowVofVBB = 0;
	_highVofVBB = 0;

	_bbVoltsCheck = false;
	_lowBBVolts = 0;
	_highBBVolts = 0;

	_vofIofBBInCheck = false;
	_lowVofIofBBIn = 0;
	_highVofIofBBIn = 0;

	_vofSnsrPwrSwCheck = false;
	_lowVofSnsrPwrSw = 0;
	_highVofSnsrPwrSw = 0;

	_vofSagFiltCheck = false;
	_lowVofSagFilt = 0;
	_highVofSagFilt = 0;

	_batteryCheck = false;
	_lowBatteryCheck = 0;
	_highBatteryCheck = 0;


	// Counts completed SUBTEST cycles that were not aborted; it is printed in the batch report and
	// in the report of each passing unit.
	int count = 0;
	boolean aborted = false;

	// The local testlogs directory is emptied or created; File.delete fails on a subdirectory that
	// is not empty, and such a subdirectory stays in place.
	File d = new File("testlogs");
	if(d.exists())
	{
	    File [] fa = d.listFiles();
	    for(int i = 0;i < fa.length;i++)
	    {
		fa[i].delete();
	    }
	}
	else
	{
	    d.mkdirs();
	}

	// Same crcCheck handling as the scan; each early exit below undoes the run state in the same
	// order as the end of run, so the redraw turns the buttons back on.
	String s = FileUtil.crcCheck(ObsidianTestSetupDlg.getScriptFile(),";");
	if(s != null)
	{
	    if(s.equals(""))
	    {
		_stf.statusMsg("Script file could not be opened");
		ObsidianTestFrame._abortButton.setEnabled(false);
		running = false;
		_stf._testStartTime = 0;
		ObsidianTestFrame._batchTestWorker = null;
		updateGUIDisplay(jScrollPane1);
		return;
	    }

	    if(!s.startsWith("*"))
	    {
		GUI.error(s);
		_stf.statusMsg(s);
		ObsidianTestFrame._abortButton.setEnabled(false);
		running = false;
		_stf._testStartTime = 0;
		ObsidianTestFrame._batchTestWorker = null;
		updateGUIDisplay(jScrollPane1);
		return;
	    }
	    else
	    {
		GUI.info(s.substring(1));
	    }
	}

BufferedReader rf = null;

	try
	{
	    rf = new BufferedReader(new FileReader(new File(ObsidianTestSetupDlg.getScriptFile())));
	}
	catch(java.io.FileNotFoundException fne)
	{
	    _stf.statusMsg("Script file not found at run!");
	    ObsidianTestFrame._abortButton.setEnabled(false);
	    running = false;
	    _stf._testStartTime = 0;
	    ObsidianTestFrame._batchTestWorker = null;
	    updateGUIDisplay(jScrollPane1);
	    return;
	}

	// Made fresh for each run so that RTFINISH names from an earlier script do not carry over.
	_digitizerTests = new Vector();

	if(rf != null)
	{
	    String line = null;
	    String tok = null;
	    boolean ok = true;
	    boolean showInvalid = true;
	    int lineNum = 0;

	    // The loop stops at EOF, on a read error, at the first invalid or failed line, or on
	    // abort.
	    while(running && ok)
	    {
		try
		{
		    line = rf.readLine();
		}
		catch(java.io.IOException ioe)
		{
		    break;
		}

		if(line == null)	// EOF
		{
		    break;
		}

		if(line.trim().length() == 0)
		{
		    continue;
		}

		// lineNum counts non-blank lines, including comment lines, because it is incremented
		// before the comment check.
		lineNum++;

		switch(line.getBytes()[0])
		{
		    case '#':
		    case ';':
			continue; // ignore comments
		}

		StringTokenizer st = new StringTokenizer(line);

		tok = st.nextToken();

		_stf.statusMsg("Line " + lineNum + ": " + line);

		if(line.toUpperCase().indexOf("SUBTITLE ") == 0)
		{
		    if(st.countTokens() < 1)
		    {
			ok = false;
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("TEMP ") == 0)
		{
		    if(st.countTokens() == 1)
		    {
			String t = st.nextToken();

			if(_stf.validateNumber(t, true) != null)
			{
			    // The set point is parsed with Misc.atoi and tracked as the minimum and maximum
			    // reported later; a chamber failure ends the script.
			    ObsidianTestFrame._commandedTemperature = Misc.atoi(t);

			    if(ObsidianTestFrame._commandedTemperature > maxTemp)
			    {
				maxTemp = ObsidianTestFrame._commandedTemperature;
			    }

			    if(ObsidianTestFrame._commandedTemperature < minTemp)
			    {
				minTemp = ObsidianTestFrame._commandedTemperature;
			    }

			    if(!_stf.setTheTemperature(t))
			    {
				_stf.statusMsg("Could not set temperature: " + line);
				ok = false;
			    }
			}
			else if(t.equalsIgnoreCase("off"))
			{
			    // on and off are passed as is to setTheTemperature; they are not recorded as
			    // temperatures.
			    if(!_stf.setTheTemperature(t))
			    {
				_stf.statusMsg("Could not turn off chamber: " + line);
				ok = false;
			    }
			}
			else if(t.equalsIgnoreCase("on"))
			{
			    if(!_stf.setTheTemperature(t))
			    {
				_stf.statusMsg("Could not turn on chamber: " + line);
				ok = false;
			    }
			}
			else
			{
			    ok = false;
			}
		    }
		    else
		    {
			ok = false;
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("MEASTEMP ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			// Both values must pass validateNumber; a line with other than two arguments changes
			// nothing here, and the scan is what rejects it.
			if(t0 != null && t1 != null)
			{
			    // The offsets are taken relative to the set temperature in each SOH line, so
			    // "MEASTEMP -2 3" with a setting of 40 allows 38 to 43.
			    _lowMeasTemp = Misc.atod(t0);
			    _highMeasTemp = Misc.atod(t1);

			    // Reversed limits are swapped, so "MEASTEMP 3 -2" acts as -2 to 3; a later line
			    // for the same command replaces earlier limits.
			    if(_lowMeasTemp > _highMeasTemp)
			    {
				double t = _lowMeasTemp;
				_lowMeasTemp = _highMeasTemp;
				_highMeasTemp = t;
			    }

			    _measTempCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("HUMIDITY ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowHumidity = Misc.atod(t0);
			    _highHumidity = Misc.atod(t1);

			    if(_lowHumidity > _highHumidity)
			    {
				double t = _lowHumidity;
				_lowHumidity = _highHumidity;
				_highHumidity = t;
			    }

			    _humidityCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFSC ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofSC = Misc.atod(t0);
			    _highVofSC = Misc.atod(t1);

			    // The same swap applies to every limit command below, so "VOFSC 5 3" is stored as
			    // low 3 and high 5.
			    if(_lowVofSC > _highVofSC)
			    {
				double t = _lowVofSC;
				_lowVofSC = _highVofSC;
				_highVofSC = t;
			    }

			    _vofSCCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOF1_8VCORE ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVof1_8VCore = Misc.atod(t0);
			    _highVof1_8VCore = Misc.atod(t1);

			    if(_lowVof1_8VCore > _highVof1_8VCore)
			    {
				double t = _lowVof1_8VCore;
				_lowVof1_8VCore = _highVof1_8VCore;
				_highVof1_8VCore = t;
			    }

			    _vof1_8VCoreCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFVCC ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofVCC = Misc.atod(t0);
			    _highVofVCC = Misc.atod(t1);

			    if(_lowVofVCC > _highVofVCC)
			    {
				double t = _lowVofVCC;
				_lowVofVCC = _highVofVCC;
				_highVofVCC = t;
			    }

			    _vofVCCCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFVBOOST ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofVBoost = Misc.atod(t0);
			    _highVofVBoost = Misc.atod(t1);

			    if(_lowVofVBoost > _highVofVBoost)
			    {
				double t = _lowVofVBoost;
				_lowVofVBoost = _highVofVBoost;
				_highVofVBoost = t;
			    }

			    _vofVBoostCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOF12VPOE ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVof12VPOE = Misc.atod(t0);
			    _highVof12VPOE = Misc.atod(t1);

			    if(_lowVof12VPOE > _highVof12VPOE)
			    {
				double t = _lowVof12VPOE;
				_lowVof12VPOE = _highVof12VPOE;
				_highVof12VPOE = t;
			    }

			    _vof12VPOECheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOF12EXTDC ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVof12ExtDC = Misc.atod(t0);
			    _highVof12ExtDC = Misc.atod(t1);

			    if(_lowVof12ExtDC > _highVof12ExtDC)
			    {
				double t = _lowVof12ExtDC;
				_lowVof12ExtDC = _highVof12ExtDC;
				_highVof12ExtDC = t;
			    }

			    _vof12ExtDCCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFV12BATT ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofV12Batt = Misc.atod(t0);
			    _highVofV12Batt = Misc.atod(t1);

			    if(_lowVofV12Batt > _highVofV12Batt)
			    {
				double t = _lowVofV12Batt;
				_lowVofV12Batt = _highVofV12Batt;
				_highVofV12Batt = t;
			    }

			    _vofV12BattCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFSYSPWR ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofSysPwr = Misc.atod(t0);
			    _highVofSysPwr = Misc.atod(t1);

			    if(_lowVofSysPwr > _highVofSysPwr)
			    {
				double t = _lowVofSysPwr;
				_lowVofSysPwr = _highVofSysPwr;
				_highVofSysPwr = t;
			    }

			    _vofSysPwrCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFIOFSYSPWR ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofIofSysPwr = Misc.atod(t0);
			    _highVofIofSysPwr = Misc.atod(t1);

			    if(_lowVofIofSysPwr > _highVofIofSysPwr)
			    {
				double t = _lowVofIofSysPwr;
				_lowVofIofSysPwr = _highVofIofSysPwr;
				_highVofIofSysPwr = t;
			    }

			    _vofIofSysPwrCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFBATTCHARGE ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofBattCharge = Misc.atod(t0);
			    _highVofBattCharge = Misc.atod(t1);

			    if(_lowVofBattCharge > _highVofBattCharge)
			    {
				double t = _lowVofBattCharge;
				_lowVofBattCharge = _highVofBattCharge;
				_highVofBattCharge = t;
			    }

			    _vofBattChargeCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFIOFBC ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofIofBC = Misc.atod(t0);
			    _highVofIofBC = Misc.atod(t1);

			    if(_lowVofIofBC > _highVofIofBC)
			    {
				double t = _lowVofIofBC;
				_lowVofIofBC = _highVofIofBC;
				_highVofIofBC = t;
			    }

			    _vofIofBCCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFVBB ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofVBB = Misc.atod(t0);
			    _highVofVBB = Misc.atod(t1);

			    if(_lowVofVBB > _highVofVBB)
			    {
				double t = _lowVofVBB;
				_lowVofVBB = _highVofVBB;
				_highVofVBB = t;
			    }

			    _vofVBBCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("BBVOLTS ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowBBVolts = Misc.atod(t0);
			    _highBBVolts = Misc.atod(t1);

			    if(_lowBBVolts > _highBBVolts)
			    {
				double t = _lowBBVolts;
				_lowBBVolts = _highBBVolts;
				_highBBVolts = t;
			    }

			    _bbVoltsCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFIOFBBIN ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofIofBBIn = Misc.atod(t0);
			    _highVofIofBBIn = Misc.atod(t1);

			    if(_lowVofIofBBIn > _highVofIofBBIn)
			    {
				double t = _lowVofIofBBIn;
				_lowVofIofBBIn = _highVofIofBBIn;
				_highVofIofBBIn = t;
			    }

			    _vofIofBBInCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFSNSRPWRSW ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofSnsrPwrSw = Misc.atod(t0);
			    _highVofSnsrPwrSw = Misc.atod(t1);

			    if(_lowVofSnsrPwrSw > _highVofSnsrPwrSw)
			    {
				double t = _lowVofSnsrPwrSw;
				_lowVofSnsrPwrSw = _highVofSnsrPwrSw;
				_highVofSnsrPwrSw = t;
			    }

			    _vofSnsrPwrSwCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("VOFSAGFILT ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowVofSagFilt = Misc.atod(t0);
			    _highVofSagFilt = Misc.atod(t1);

			    if(_lowVofSagFilt > _highVofSagFilt)
			    {
				double t = _lowVofSagFilt;
				_lowVofSagFilt = _highVofSagFilt;
				_highVofSagFilt = t;
			    }

			    _vofSagFiltCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("BATTERYCHECK ") == 0)
		{
		    if(st.countTokens() == 2)
		    {
			String t0 = _stf.validateNumber(st.nextToken(), true);
			String t1 = _stf.validateNumber(st.nextToken(), true);

			if(t0 != null && t1 != null)
			{
			    _lowBatteryCheck = Misc.atod(t0);
			    _highBatteryCheck = Misc.atod(t1);

			    if(_lowBatteryCheck > _highBatteryCheck)
			    {
				double t = _lowBatteryCheck;
				_lowBatteryCheck = _highBatteryCheck;
				_highBatteryCheck = t;
			    }

			    _batteryCheck = true;
			}
			else
			{
			    ok = false;
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("SLEEP ") == 0)
		{
		    // The sleep is counted down in 5 s steps, so an abort is seen within about 5 s; for
		    // example "0:01" gives 60,000 ms, which is 12 steps.
		    long sleep_time = 0;

		    if(st.countTokens() == 1)
		    {
			String t = st.nextToken();

			StringTokenizer at = new StringTokenizer(t, ":");

			if(at.countTokens() == 2)
			{
			    String hours = _stf.validateNumber(at.nextToken(), false);
			    String mins = _stf.validateNumber(at.nextToken(), false);

			    if(hours != null && mins != null)
			    {
				sleep_time += (Misc.atoi(hours) * 60 + Misc.atoi(mins)) * 60 * 1000;
			    }
			    else
			    {
				ok = false;
			    }
			}
			else
			{
			    ok = false;
			}
		    }
		    else
		    {
			ok = false;
		    }

		    while(running && ok && sleep_time > 0)
		    {
			_stf.statusMsg("Line " + lineNum + ": Sleeping " + _stf.timeToHHMMSS(sleep_time)); 

			Misc.sleep(5 * 1000);

			sleep_time -= 5 * 1000;
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("SUBTEST ") == 0)
		{
		    // SUBTEST runTime [delay]: repeat test cycles on all good units
		    // until runTime has passed, waiting [delay] from the start of
		    // one cycle to the start of the next

		    if(st.countTokens() == 1 || st.countTokens() == 2)
		    {
			String rt = st.nextToken();

			// The defaults of "0" hold only when the run time has no ':' part, in which case ok is
			// already false and no cycle starts.
			String hours = "0";
			String mins = "0";
			String delayHours = "0";
			String delayMins = "0";

			StringTokenizer rtt = new StringTokenizer(rt, ":");

			if(rtt.countTokens() == 2)
			{
			    hours = _stf.validateNumber(rtt.nextToken(), false);
			    mins = _stf.validateNumber(rtt.nextToken(), false);

			    if(hours == null || mins == null)
			    {
				ok = false;
			    }

			    if(st.hasMoreTokens())
			    {
				String delay = st.nextToken();

				StringTokenizer dt = new StringTokenizer(delay, ":");

				if(dt.countTokens() == 2)
				{
				    delayHours = _stf.validateNumber(dt.nextToken(), false);
				    delayMins = _stf.validateNumber(dt.nextToken(), false);

				    if(delayHours == null || delayMins == null)
				    {
					ok = false;
				    }
				}
				else
				{
				    ok = false;
				}
			    }
			}
			else
			{
			    ok = false;
			}


			// Both times are in milliseconds; for example "1:00 0:30" gives sub_time 3,600,000 and
			// delay_time 1,800,000.
			long sub_time = (Misc.atoi(hours) * 60 + Misc.atoi(mins)) * 60 * 1000;
			long delay_time = (Misc.atoi(delayHours) * 60 + Misc.atoi(delayMins)) * 60 * 1000;

			long subTestStartTime = System.currentTimeMillis();

			// Run one test

			int subCount = 0;

			// A new cycle starts only while more than 15 s of the run time remain; with a run time
			// of 1:00, the last start must come before 3,585,000 ms have passed.
			while(running && ok && System.currentTimeMillis() < subTestStartTime + sub_time - 15 * 1000)
			{
			    long delayTestStartTime = System.currentTimeMillis();

			    Vector vt = new Vector();

			    // Start ALL good units

			    for(int i = 0;i < OTestUnit.count();i++)
			    {
				// Only units with no error take part, and runTest receives the cycle index; vt
				// keeps their indexes as strings for the wait and abort loops.
				if(OTestUnit.getError(i) == null)
				{
				    OTestUnit.getUnit(i).runTest(false, subCount);

				    vt.add("" + i);
				}
			    }

			    subCount += 1;

			    // Once no unit is left without an error, the script ends here and the message is
			    // kept by clearing showInvalid.
			    if(vt.size() == 0)
			    {
				_stf.statusMsg("All units have failed the tests!");
	    			showInvalid = false;

				ok = false;
			    }
			    else
			    {
				// wait for good units to complete or a fail thru or time

				while(running && ok)
				{
				    // Every 2 s this counts the started units that are still running without an
				    // error; the status lists their serials, or "Several" when more than 10 are
				    // running.
				    int tip = 0;
				    String units = "";

				    for(int i = 0;i < vt.size();i++)
				    {
					int k = Misc.atoi((String)vt.get(i));

					if(OTestUnit.testInProgress(k) && OTestUnit.getError(k) == null)
					{
					    tip += 1;
					    if(units.length() == 0)
					    {
						units = "" + OTestUnit.getSN(k);
					    }
					    else
					    {
						units = units + ", " + OTestUnit.getSN(k);
					    }
					}
				    }

				    if(tip != 0)
				    {
					if(tip > 10)
					{
					    units = "Several";
					}

					long trem = sub_time - (System.currentTimeMillis() - subTestStartTime);
					_stf.statusMsg("Line " + lineNum + ": Subtest (" + _stf.timeToHHMMSS(trem) + ") waiting for " + units);
					Misc.sleep(2 * 1000);

					// Once the run time plus 30 minutes has passed, each unit still running gets
					// an error, which leaves it out of the next count so the wait can end.
					if(sub_time + 30 * 60 * 1000 - (System.currentTimeMillis() - subTestStartTime) < 0)
					{
					    // units still running 30 minutes past the run time are marked as failed

					    for(int i = 0;i < vt.size();i++)
					    {
						int k = Misc.atoi((String)vt.get(i));
						if(OTestUnit.testInProgress(k) && OTestUnit.getError(k) == null)
						{
						    OTestUnit.getUnit(k).setError("Subtest did not complete in specified time");
						}
					    }
					}
				    }
				    else
				    {
					break;
				    }
				} // wait for one test

				// On abort, units still running are aborted and the report is marked aborted;
				// otherwise the finished cycle is counted.
				if(!running)
				{
				    for(int i = 0;i < vt.size();i++)
				    {
					int k = Misc.atoi((String)vt.get(i));
					if(OTestUnit.testInProgress(k) && OTestUnit.getError(k) == null)
					{
					    OTestUnit.abortTest(k);
					}
				    }

				    aborted = true;
				}
				else
				{
				    count += 1;
				}
			    }

			    // The delay is measured from the start of this cycle, so a 0:30 delay after a 10
			    // minute cycle waits about 20 more minutes, and never past the end of the run
			    // time.
			    while(running && ok && System.currentTimeMillis() < delayTestStartTime + delay_time && System.currentTimeMillis() < subTestStartTime + sub_time)
			    {
				_stf.statusMsg("Line " + lineNum + ": Subtest delay " + _stf.timeToHHMMSS(sub_time - (System.currentTimeMillis() - subTestStartTime)) + "  " + _stf.timeToHHMMSS(delay_time - (System.currentTimeMillis() - delayTestStartTime)));

				Misc.sleep(5 * 1000);
			    }

			    // With no delay, a fixed 5 s pause still separates cycles.
			    if(delay_time <= 0)
			    {
				Misc.sleep(5 * 1000);
			    }

			} // do this subtest

			continue;
		    }
		    else
		    {
			ok = false;
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("RHCOMMAND ") == 0)
		{
		    // run a command on all good units with the specified timeout

		    if(st.countTokens() >= 2)
		    {
			String timeoutStr = _stf.validateNumber(st.nextToken(), false);

			if(timeoutStr != null)
			{
			    // The timeout is given in seconds and is handed to each unit in milliseconds.
			    long timeout_time = Misc.atol(timeoutStr) * 1000L;

			    long commandStartTime = System.currentTimeMillis();

			    // Grab the command off the line. No parsing is done on this - it is
			    // assumed to be perfect as is - include quotes etc

			    String cmdLine = null;
			    String saveCmd = null;

			    // The remaining words are joined again with single spaces, so runs of spaces in
			    // the script are lost; the lowercased first word acts as the command's label.
			    while(st.hasMoreTokens())
			    {
				String v = st.nextToken();
				if(cmdLine == null)
				{
				    cmdLine = v;
				    saveCmd = cmdLine.toLowerCase();
				}
				else
				{
				    cmdLine += " " + v;
				}
			    }

			    // Start ALL good units

			    Vector vt = new Vector();

			    for(int i = 0;i < OTestUnit.count();i++)
			    {
				if(OTestUnit.getError(i) == null)
				{
				    OTestUnit.getUnit(i).runRHCommand(false, timeout_time, saveCmd, cmdLine);

				    vt.add("" + i);
				}
			    }

			    // With no unit left to run the command, the script ends here, and the break skips
			    // the continue below.
			    if(vt.size() == 0)
			    {
				_stf.statusMsg("All units have failed the tests!");
	    			showInvalid = false;

				ok = false;
				break;
			    }

			    // wait for good units to complete or a fail thru or time

			    while(running && ok)
			    {
				int tip = 0;
				String units = "";

				for(int i = 0;i < vt.size();i++)
				{
				    int k = Misc.atoi((String)vt.get(i));

				    if(OTestUnit.testInProgress(k) && OTestUnit.getError(k) == null)
				    {
					tip += 1;
					if(units.length() == 0)
					{
					    units = "" + OTestUnit.getSN(k);
					}
					else
					{
					    units = units + ", " + OTestUnit.getSN(k);
					}
				    }
				}

				if(tip != 0)
				{
				    if(tip > 10)
				    {
					units = "Several";
				    }

				    long trem = timeout_time - (System.currentTimeMillis() - commandStartTime);
				    _stf.statusMsg("Line " + lineNum + ": Command " + saveCmd + " (" + _stf.timeToHHMMSS(trem) + ") waiting for " + units);
				    Misc.sleep(2 * 1000);
				}
				else
				{
				    break;
				}
			    } // wait

			    // On abort, units still running are aborted and the script loop is left at once.
			    if(!running)
			    {
				for(int i = 0;i < vt.size();i++)
				{
				    int k = Misc.atoi((String)vt.get(i));
				    if(OTestUnit.testInProgress(k) && OTestUnit.getError(k) == null)
				    {
					OTestUnit.abortTest(k);
				    }
				}

				aborted = true;
				break;
			    }
			}
			else
			{
			    ok = false;
			}
		    }
		    else
		    {
			ok = false;
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("USBTEST ") == 0)
		{
		    // run the USB drive test on all good units

		    if(st.countTokens() >= 1)
		    {
			String timeoutStr = _stf.validateNumber(st.nextToken(), false);

			if(timeoutStr != null)
			{
			    // The timeout is parsed here, but each unit is then handled in turn by the steps
			    // below.
			    long timeout_time = Misc.atol(timeoutStr) * 1000L;

			    long commandStartTime = System.currentTimeMillis();

			    int testsRun = 0;
	 		    String tempDir = System.getProperty("java.io.tmpdir");
			    if(!tempDir.endsWith(File.separator))
			    {
				tempDir += File.separator;
			    }

			    // Units are handled one at a time: the old result file is removed, the drive test
			    // runs with its output sent to /tmp/usbdrvtest.msg, the file is fetched over FTP
			    // into a local temp file named by serial, and the test passes if a line starts
			    // with PASS in any case.
			    for(int i = 0;i < OTestUnit.count();i++)
			    {
				String error = null;

				if(OTestUnit.getError(i) == null)
				{
				    _stf.statusMsg("Line " + lineNum + ": USBTEST, SN" + OTestUnit.getSN(i));

				    // When either remote command fails, the unit is skipped with no warning.
				    if(!OTestUnit.getUnit(i).runXSCommand("rm /tmp/usbdrvtest.msg"))
				    {
					continue;
				    }

				    if(!OTestUnit.getUnit(i).runXSCommand("bash -c \"/root/bin/usbdrvtest > /tmp/usbdrvtest.msg\""))
				    {
					continue;
				    }

				    _stf.statusMsg("SN" + OTestUnit.getSN(i) + " Retrieving the USB test results");

				    int rv = btGetAsciiFile(new FTPCom(OTestUnit.getUnit(i)._eth1), "usbdrvtest.msg", tempDir + "USBTest_sn" + OTestUnit.getSN(i) + "_result.txt" , "/tmp", "root", ObsidianTestSetupDlg.getRootPassword(), FTPRETRIES, OTestUnit.getSN(i), "USBTEST");

				    // Only a return value of exactly 1 counts as fetched here; any other value
				    // leads to the retrieval warning.
				    if(rv == 1)
				    {
					BufferedReader l = null;

					try
					{
					    l = new BufferedReader(new FileReader(new File(tempDir + "USBTest_sn" + OTestUnit.getSN(i) + "_result.txt")));
					}
					catch(java.io.FileNotFoundException fne)
					{
					    OTestUnit.getUnit(i).setWarning("USBTEST: USB test results file not found locally");
					    continue;
					}

					line = null;
					boolean found = false;

					try
					{
					    while(true)
					    {
						line = l.readLine();

						if(line == null) // EOF
						{
						    break;
						}

						if(line.length() == 0)
						{
						    line = null;
						    continue;
						}

						if(line.toUpperCase().startsWith("PASS"))
						{
						    found = true;
						    break;
						}
					    }
					}
					catch(java.io.IOException ioe)
					{
					}
					try { l.close(); } catch(java.io.IOException ioe) {}

					// On a failure the remote result is copied on the unit under a timestamped
					// name so the next USBTEST does not remove it, and a warning is set; warnings
					// do not stop a unit from running later steps.
					if(!found)
					{
					    long current_utc = System.currentTimeMillis();
					    String stamp = new LocalCalendar(current_utc).toFileName();

					    String cmd = new String("cp /tmp/usbdrvtest.msg " + "/tmp/" + stamp + "_usbdrvtest_result.txt");
					    debugLog(OTestUnit.getSN(i), "USBTEST", cmd);
					    OTestUnit.getUnit(i).runXSCommand(cmd);
					    error = "USBTEST: FAILED";
					}
					else
					{
					    testsRun += 1;
					}
				    }
				    else
				    {
					error = "USBTEST: Cannot retrieve remote result file";
				    }
				}

				if(error != null)
				{
				    debugLog(OTestUnit.getSN(i), "USBTEST", error);
				    OTestUnit.getUnit(i).setWarning(error);
				}
			    } // all units

			    // Unlike the other commands, no passing unit here only updates the status and does
			    // not end the script.
			    if(testsRun == 0)
			    {
				_stf.statusMsg("All units have failed the USB tests!");
			    }
			}
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("RTSETUP") == 0)
		{
		    // The first pass writes a batch file in the user's home directory that starts the
		    // console SCP client and waits for it, to copy the unit's SMARTSError.txt into the
		    // home directory; the file is deleted and rewritten for each unit, and errors are only
		    // printed.
		    int rtUnits = 0;

		    for(int i = 0;i < OTestUnit.count();i++)
		    {
			if(OTestUnit.getError(i) == null)
			{
			    _stf.statusMsg("Line " + lineNum + ": WinSCP init");

			    // Create a BAT that runs WinSCP and invoke it

			    String wscmd = "WinSCP /console /command \"open scp://root:" + ObsidianTestSetupDlg.getRootPassword() + "@" + OTestUnit.getUnit(i)._eth1 + "\" \"cd /usr/rock/SMARTSDist\" \"option transfer ascii\" \"option confirm off\" \"get SMARTSError.txt " + System.getProperty("user.home") + "\\\" \"exit\"";

			    String filename = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";

			    File f = new File(filename);

			    if(f.exists())
			    {
				f.delete();
			    }

			    try
			    {
				FileWriter fw = new FileWriter(filename);
				fw.write("start /WAIT " + wscmd);
				fw.close();

				String [] sa = new String[1];

				sa[0] = filename;

				SystemCall.runWithStdIO(sa, null, null);
			    }
			    catch(Exception ioe)
			    {
				System.err.println("WinSCP BAT Err: " + ioe.toString());
			    }
			}
		    }

		    // The second pass runs five remote commands on each good unit in order, and the first
		    // one that fails skips the rest for that unit; such a unit is not given an error, it
		    // only goes uncounted.
		    for(int i = 0;i < OTestUnit.count();i++)
		    {
			if(OTestUnit.getError(i) == null)
			{
			    _stf.statusMsg("Line " + lineNum + ": RTSETUP");

			    boolean ok1 = true;

			    // remove event files
			    if(!OTestUnit.getUnit(i).runXSCommand("rm -rf /data/events/*"))
			    {
				ok1 = false;
			    }

			    // remove temp files
			    if(ok1 && !OTestUnit.getUnit(i).runXSCommand("rm -rf /tmp/*.txt"))
			    {
				ok1 = false;
			    }

			    // wipe the USB drive
			    if(ok1 && !OTestUnit.getUnit(i).runXSCommand("/root/bin/usbdrvwipe -y"))
			    {
				ok1 = false;
			    }

			    // stop ttymon
			    if(ok1 && !OTestUnit.getUnit(i).runXSCommand("initdconfig ttymon off"))
			    {
				ok1 = false;
			    }
			    if(ok1 && !OTestUnit.getUnit(i).runXSCommand("/etc/init.d/ttymon stop"))
			    {
				ok1 = false;
			    }

			    if(ok1)
			    {
				rtUnits += 1;
			    }
			}
		    }

		    // If the preparation worked on no unit, the script ends.
		    if(rtUnits == 0)
		    {
			_stf.statusMsg("All units have failed the tests!");
	    		showInvalid = false;

			ok = false;
		    }

		    continue;
		}
		else if(line.toUpperCase().indexOf("RTFINISH") == 0)
		{
		    // Each RTFINISH line adds its names to the list, so the same name given twice is
		    // reported twice.
		    while(st.hasMoreTokens())
		    {
			_digitizerTests.add(st.nextToken());
		    }

		    continue;
		}

		// Any other line is an unknown command; showInvalid is cleared so the final status keeps
		// this message.
		_stf.statusMsg("Invalid sequence command: " + line);
		showInvalid = false;

		ok = false;
	    }
	    try { rf.close(); } catch(java.io.IOException ioe) {}

	    endTime = System.currentTimeMillis();
	    // All output for this run goes under the base directory, in a folder named from the end
	    // time.
	    String currentDir = new LocalCalendar(endTime).toFileName();

	    File dir = new File(_stf.getBaseDir() + File.separatorChar + currentDir);

	    dir.mkdirs();

	    try
	    {
		BufferedWriter bw = new BufferedWriter(new FileWriter(_stf.getBaseDir() + File.separatorChar + currentDir + File.separatorChar + "batch.txt"));

		if(bw != null)
		{
		    bw.write("BATCH REPORT");		
		    bw.newLine();
		    bw.newLine();
		    bw.write("Started: " + new LocalCalendar(startTime).toString());
		    bw.newLine();
		    bw.write("Ended: " + new LocalCalendar(endTime).toString());
		    if(aborted)
		    {
			bw.write(" - (Aborted)");
		    }
		    bw.newLine();
		    bw.newLine();
		    // Temperature range is "N/A" unless a numeric TEMP line ran.
		    if(minTemp == Integer.MAX_VALUE)
		    {
			bw.write("Temperature range: N/A");
		    }
		    else
		    {
			bw.write("Temperature range: " + minTemp + " to " + maxTemp);
		    }
		    bw.newLine();
		    bw.newLine();
		    bw.write("Test cycles: " + count);
		    bw.newLine();
		    bw.newLine();

		    String pass = "";
		    String fail = "";
		    String warn = "";

		    // Each unit's SOH log is checked before its pass or fail line is written, so any limit
		    // failure appears in the warnings list of the same report.
		    for(int i = 0;i < OTestUnit.count();i++)
		    {
			// SOH limit checks

			String error = "";

			try
			{
			    // The log is read from the local testlogs directory; if it is missing, that fact
			    // becomes the unit's SOH warning.
			    String sohFile = "testlogs" + File.separatorChar + "unit_" + OTestUnit.getSN(i) + "_soh.txt";

			    BufferedReader l = null;

			    try
			    {
				l = new BufferedReader(new FileReader(new File(sohFile)));
			    }
			    catch(java.io.FileNotFoundException fne)
			    {
				error = "SOH file for " + OTestUnit.getSN(i) + " not found at scan!";
			    }

			    if(l != null)
			    {
				int c = 0;
				String sohLine = null;
				StringTokenizer st = null;

				// Copies of the flags are used per unit so that each limit is reported at most
				// once per unit: a copy is turned off after its first failure, and the next unit
				// starts again from the run's settings.
				boolean measTempCheck = _measTempCheck;
				boolean humidityCheck = _humidityCheck;
				boolean vofSCCheck = _vofSCCheck;
				boolean vof1_8VCoreCheck = _vof1_8VCoreCheck;
				boolean vofVCCCheck = _vofVCCCheck;
				boolean vofVBoostCheck = _vofVBoostCheck;
				boolean vof12VPOECheck = _vof12VPOECheck;
				boolean vof12ExtDCCheck = _vof12ExtDCCheck;
				boolean vofV12BattCheck = _vofV12BattCheck;
				boolean vofSysPwrCheck = _vofSysPwrCheck;
				boolean vofIofSysPwrCheck = _vofIofSysPwrCheck;
				boolean vofBattChargeCheck = _vofBattChargeCheck;
				boolean vofIofBCCheck = _vofIofBCCheck;
				boolean vofVBBCheck = _vofVBBCheck;
				boolean bbVoltsCheck = _bbVoltsCheck;
				boolean vofIofBBInCheck = _vofIofBBInCheck;
				boolean vofSnsrPwrSwCheck = _vofSnsrPwrSwCheck;
				boolean vofSagFiltCheck = _vofSagFiltCheck;
				boolean batteryCheck = _batteryCheck;

				double totalVofIofSysPwr = 0;

				int batteryFailures = 0;
				int batteryFlags = 0;

				while(true)
				{
				    try
				    {
					sohLine = l.readLine();
				    }
				    catch(java.io.IOException ioe)
				    {
					break;
				    }

				    if(sohLine == null)	// EOF
				    {
					break;	
				    }
				    if(sohLine.length() == 0)
				    {
					continue;	
				    }

				    // c counts every non-empty line, so the first two are skipped as headers;
				    // lines with the wrong token count are also skipped but still counted in c.
				    if(c >= 2) // skip first 2 lines (headers)
				    {
					st = new StringTokenizer(sohLine);

					if(st.countTokens() == SOH_TOKENS)
					{
					    String fields[] = new String[SOH_TOKENS];

					    for(int x = 0;x < SOH_TOKENS;x++)
					    {
						fields[x] = st.nextToken();
					    }

					    //
					    // Test versus Limits
					    //

					    if(measTempCheck)
					    {
						if(Misc.atod(fields[SOH_MEASTEMP]) < (Misc.atod(fields[SOH_SETTEMP]) + _lowMeasTemp) || Misc.atod(fields[SOH_MEASTEMP]) > (Misc.atod(fields[SOH_SETTEMP]) + _highMeasTemp))
						{
						    error += "     Measured temperature out of range\r\n";
						    measTempCheck = false;
						}
					    }

					    if(humidityCheck)
					    {
						if(Misc.atod(fields[SOH_HUMIDITY]) < _lowHumidity || Misc.atod(fields[SOH_HUMIDITY]) > _highHumidity)
						{
						    error += "     Measured humidity out of range\r\n";
						    humidityCheck = false;
						}
					    }

					    if(vofSCCheck)
					    {
						if(Misc.atod(fields[SOH_VOFSC]) < _lowVofSC || Misc.atod(fields[SOH_VOFSC]) > _highVofSC)
						{
						    error += "     Measured VofSC out of range\r\n";
						    vofSCCheck = false;
						}
					    }

					    if(vof1_8VCoreCheck)
					    {
						if(Misc.atod(fields[SOH_VOF1_8VCORE]) < _lowVof1_8VCore || Misc.atod(fields[SOH_VOF1_8VCORE]) > _highVof1_8VCore)
						{
						    error += "     Measured Vof1_8VCore out of range\r\n";
						    vof1_8VCoreCheck = false;
						}
					    }

					    if(vofVCCCheck)
					    {
						if(Misc.atod(fields[SOH_VOFVCC]) < _lowVofVCC || Misc.atod(fields[SOH_VOFVCC]) > _highVofVCC)
						{
						    error += "     Measured VofVCC out of range\r\n";
						    vofVCCCheck = false;
						}
					    }

					    if(vofVBoostCheck)
					    {
						if(Misc.atod(fields[SOH_VOFVBOOST]) < _lowVofVBoost || Misc.atod(fields[SOH_VOFVBOOST]) > _highVofVBoost)
						{
						    error += "     Measured VofVBoost out of range\r\n";
						    vofVBoostCheck = false;
						}
					    }

					    if(vof12VPOECheck)
					    {
						if(Misc.atod(fields[SOH_VOF12VPOE]) < _lowVof12VPOE || Misc.atod(fields[SOH_VOF12VPOE]) > _highVof12VPOE)
						{
						    error += "     Measured Vof12VPOE out of range\r\n";
						    vof12VPOECheck = false;
						}
					    }

					    if(vof12ExtDCCheck)
					    {
						if(Misc.atod(fields[SOH_VOF12EXTDC]) < _lowVof12ExtDC || Misc.atod(fields[SOH_VOF12EXTDC]) > _highVof12ExtDC)
						{
						    error += "     Measured Vof12ExtDC out of range\r\n";
						    vof12ExtDCCheck = false;
						}
					    }

					    // With the diag bit set, VofV12Batt is held to the battery limits; a
					    // passing line also resets the consecutive-failure counter used by the
					    // other path.
					    if(batteryCheck && (Misc.atoi(fields[SOH_FLAGS]) & DIAG_MODE_MASK) != 0)
					    {
						if(Misc.atod(fields[SOH_VOFV12BATT]) < _lowBatteryCheck || Misc.atod(fields[SOH_VOFV12BATT]) > _highBatteryCheck)
						{
						    error += "     Measured battery vofv12batt w/o charger out of range\r\n";
						    batteryCheck = false;
						}

						if(batteryCheck)
						{
						    batteryFlags = 0;
						    batteryFailures = 0;
						}
					    }
					    else if(vofV12BattCheck && (Misc.atoi(fields[SOH_FLAGS]) & DIAG_MODE_MASK) == 0 && Misc.atod(fields[SOH_VOFV12BATT]) > 11)
					    {
						// expected battery voltage derived from the measured temperature (capped at 40)

						double temp = Misc.atod(fields[SOH_MEASTEMP]);

						if(temp > 40)
						{
						    temp = 40;
						}

						// The expected voltage falls linearly with temperature, using the measured
						// temperature capped at 40: at 25 it is 14.213 - 0.585975 = 13.627, so
						// VOFV12BATT -0.5 0.5 allows about 13.127 to 14.127. This path is used
						// only for non-diag lines above 11 V.
						double computed = 14.213 - 0.023439 * temp;

						if(Misc.atod(fields[SOH_VOFV12BATT]) < (computed + _lowVofV12Batt) || Misc.atod(fields[SOH_VOFV12BATT]) > (computed + _highVofV12Batt))
						{
						    // Only a run of more than five failing lines in a row reports, and any
						    // line in range resets the run.
						    if((batteryFailures += 1) > BATTERY_CONSECUTIVE_FAILURES)
						    {
							error += "     Measured VofV12Batt out of range (derived from temperature)\r\n";
							vofV12BattCheck = false;
						    }
						}
						else
						{
						    batteryFailures = 0;
						}
					    }

					    if(vofSysPwrCheck)
					    {
						if(Misc.atod(fields[SOH_VOFSYSPWR]) < _lowVofSysPwr || Misc.atod(fields[SOH_VOFSYSPWR]) > _highVofSysPwr)
						{
						    error += "     Measured VofSysPwr out of range\r\n";
						    vofSysPwrCheck = false;
						}
					    }

					    // accumulate for the average check

					    if(vofIofSysPwrCheck)
					    {
						// VofIofSysPwr is judged only on its average, so the values are summed
						// here and compared after the file has been read.
						totalVofIofSysPwr += Misc.atod(fields[SOH_VOFIOFSYSPWR]);
					    }

					    if(vofBattChargeCheck)
					    {
						if(Misc.atod(fields[SOH_VOFBATTCHARGE]) < _lowVofBattCharge || Misc.atod(fields[SOH_VOFBATTCHARGE]) > _highVofBattCharge)
						{
						    error += "     Measured VoBattChargef out of range\r\n";
						    vofBattChargeCheck = false;
						}
					    }

					    if(vofIofBCCheck)
					    {
						if(Misc.atod(fields[SOH_VOFIOFBC]) < _lowVofIofBC || Misc.atod(fields[SOH_VOFIOFBC]) > _highVofIofBC)
						{
						    error += "     Measured VofIofBC out of range\r\n";
						    vofIofBCCheck = false;
						}
					    }

					    if(vofVBBCheck)
					    {
						if(Misc.atod(fields[SOH_VOFVBB]) < _lowVofVBB || Misc.atod(fields[SOH_VOFVBB]) > _highVofVBB)
						{
						    error += "     Measured VofVBB out of range\r\n";
						    vofVBBCheck = false;
						}
					    }

					    if(bbVoltsCheck)
					    {
						if(Misc.atod(fields[SOH_BBVOLTS]) < _lowBBVolts || Misc.atod(fields[SOH_BBVOLTS]) > _highBBVolts)
						{
						    error += "     Measured BBVolts out of range\r\n";
						    bbVoltsCheck = false;
						}
					    }

					    if(vofIofBBInCheck)
					    {
						if(Misc.atod(fields[SOH_VOFIOFBBIN]) < _lowVofIofBBIn || Misc.atod(fields[SOH_VOFIOFBBIN]) > _highVofIofBBIn)
						{
						    error += "     Measured VofIofBBIn out of range\r\n";
						    vofIofBBInCheck = false;
						}
					    }

					    if(vofSnsrPwrSwCheck)
					    {
						if(Misc.atod(fields[SOH_VOFSNSRPWRSW]) < _lowVofSnsrPwrSw || Misc.atod(fields[SOH_VOFSNSRPWRSW]) > _highVofSnsrPwrSw)
						{
						    error += "     Measured VofSnsrPwrSw out of range\r\n";
						    vofSnsrPwrSwCheck = false;
						}
					    }

					    if(vofSagFiltCheck)
					    {
						if(Misc.atod(fields[SOH_VOFSAGFILT]) < _lowVofSagFilt || Misc.atod(fields[SOH_VOFSAGFILT]) > _highVofSagFilt)
						{
						    error += "     Measured VofSagFilt out of range\r\n";
						    vofSagFiltCheck = false;
						}
					    }
					}
				    }

				    c += 1;
				}

				//
				// Average Test against Average Limits
				//

				int lines = c - 2;

				if(lines > 0)
				{
				    if(vofIofSysPwrCheck)
				    {
					double val = totalVofIofSysPwr / lines;

					if(val < _lowVofIofSysPwr || val > _highVofIofSysPwr)
					{
					    error += "     Average VofIofSysPwr out of range\r\n";
					}
				    }
				}

				// Errors found in the SOH checks become a warning, not an error, so the unit can
				// still be listed as passed and also appear under warnings.
				l.close();
			    }
			}
			catch(IOException ioe)
			{
			    GUI.info("Cannot process " + OTestUnit.getSN(i) + " SOH results");
			}
			if(error.length() > 0)
			{
			    OTestUnit.getUnit(i).setWarning("SOH LIMIT CHECKS:\r\n" + error);
			}

			if(OTestUnit.getError(i) == null)
			{
			    // A unit's place in the report depends only on its error; in an aborted run units
			    // without an error are listed without the "Passed" suffix.
			    if(aborted)
			    {
				pass += "   S/N " + OTestUnit.getSN(i) + "\r\n";
			    }
			    else
			    {
				pass += "   S/N " + OTestUnit.getSN(i) + " - Passed\r\n";
			    }
			}
			else
			{
			    fail += "   S/N " + OTestUnit.getSN(i) + " - " + OTestUnit.getError(i) + "\r\n";
			}

			if(OTestUnit.getWarning(i) != null)
			{
			    warn += "   S/N " + OTestUnit.getSN(i) + " - Needs review\r\n";
			}
		    }

		    if(aborted)
		    {
			bw.write("Unit tests aborted:");
		    }
		    else
		    {
			bw.write("Units passed:");
		    }
		    bw.newLine();
		    if(pass.length() == 0)
		    {
			pass = "   NONE\r\n";
		    }
		    bw.write(pass);
		    bw.newLine();
		    bw.write("Units failed:");
		    bw.newLine();
		    if(fail.length() == 0)
		    {
			fail = "   NONE\r\n";
		    }
		    bw.write(fail);
		    bw.newLine();
		    bw.write("Units with warnings:");
		    bw.newLine();
		    if(warn.length() == 0)
		    {
			warn = "   NONE\r\n";
		    }
		    bw.write(warn);
		    bw.newLine();

		    bw.close();
		}
	    }
	    catch(IOException ioe)
	    {
		GUI.info("Cannot create batch report");
	    }

	    for(int i = 0;i < OTestUnit.count();i++)
	    {
		// Reports and data are made only for units whose getFailureTime is less than 10 s after
		// the end time.
		if(endTime + 10000 > OTestUnit.getFailureTime(i))
		{
		    try
		    {
			// combine all results files into one - on each unit
			if(!OTestUnit.getUnit(i).runXSCommand("cat /tmp/*.txt > /tmp/complete_results.txt"))
			{
			    GUI.info("Cannot combine unit " + OTestUnit.getSN(i) + " result data");
			}

			String netDir = _stf.getBaseDir() + File.separatorChar + currentDir + File.separatorChar + "unit_" + OTestUnit.getSN(i) + "_data";

			// fetch the result, event and log files

			if(_digitizerTests.size() > 0)
			{
			    File dataDir = new File(netDir);
			    dataDir.mkdirs();

			    try
			    {
				// grab all results text files from /tmp

				String filename = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";

				String wscmd ="WinSCP /console /command \"open scp://root:" + ObsidianTestSetupDlg.getRootPassword() + "@" + OTestUnit.getUnit(i)._eth1 + "\" \"cd /tmp\" \"option transfer ascii\" \"get *.txt " + netDir + "\\\" \"exit\"";

				// The logged command has the password replaced by "****"; if this fetch fails, the
				// unit's report is skipped entirely by the continue.
				debugLog(OTestUnit.getSN(i), "RTFINISH1", wscmd.replace("root:" + ObsidianTestSetupDlg.getRootPassword() + "@", "root:****@"));

				File f = new File(filename);

				if(f.exists())
				{
				    f.delete();
				}

				FileWriter fw = new FileWriter(filename);
				fw.write("start /WAIT " + wscmd);
				fw.close();

				String [] sa = new String[1];

				sa[0] = filename;

				SystemCall.run(sa, true);

				debugLog(OTestUnit.getSN(i), "RTFINISH1", "completed");
			    }
			    catch(Exception ioe)
			    {
				GUI.info("Cannot upload unit " + OTestUnit.getSN(i) + " data");
				continue;
			    }

			    // fetch the event files, retrying once if events/KMI is missing

			    for(int x = 0;x < 2;x++)
			    {
				try
				{
				    new File(netDir + "\\events").mkdirs();

				    String wscmd1 = "WinSCP /console /command \"open scp://root:" + ObsidianTestSetupDlg.getRootPassword() + "@" + OTestUnit.getUnit(i)._eth1 + "\" \"synchronize local -criteria=size " + netDir + "\\events /data/events\" \"exit\"";

				    debugLog(OTestUnit.getSN(i), "RTFINISH2", wscmd1.replace("root:" + ObsidianTestSetupDlg.getRootPassword() + "@", "root:****@"));

				    String filename1 = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";

				    File f1 = new File(filename1);
	
				    if(f1.exists())
				    {
					f1.delete();
				    }

				    FileWriter fw1 = new FileWriter(filename1);
				    fw1.write("start /WAIT " + wscmd1);
				    fw1.close();

				    String [] sa1 = new String[1];

				    sa1[0] = filename1;

				    SystemCall.run(sa1, true);

				    debugLog(OTestUnit.getSN(i), "RTFINISH2", "completed");
				}
				catch(Exception ioe)
				{
				    GUI.info("Cannot upload unit " + OTestUnit.getSN(i) + " events");
				}

				File e = new File(netDir + File.separatorChar + "events" + File.separatorChar + "KMI");

				if(e.exists())
				{
				    break;
				}

				if(x == 0)
				{
				    GUI.info("Unit " + OTestUnit.getSN(i) + " events/KMI directory missing. Will try to fetch one more time");
				}
				else
				{
				    GUI.info("Unit " + OTestUnit.getSN(i) + " events/KMI directory could not be fetched. You'll have to check this manually");
				}
			    }

			    try
			    {
				// fetch the SMARTS log files
				new File(netDir + "\\SMARTSDist").mkdirs();

				String wscmd2 = "WinSCP /console /command \"open scp://root:" + ObsidianTestSetupDlg.getRootPassword() + "@" + OTestUnit.getUnit(i)._eth1 + "\" \"cd /usr/rock/SMARTSDist\" \"option transfer ascii\" \"get SMARTS*.txt " + netDir + "\\SMARTSDist\\\" \"exit\"";

				debugLog(OTestUnit.getSN(i), "RTFINISH3", wscmd2.replace("root:" + ObsidianTestSetupDlg.getRootPassword() + "@", "root:****@"));

				String filename2 = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";

				File f2 = new File(filename2);

				if(f2.exists())
				{
				    f2.delete();
				}

				FileWriter fw2 = new FileWriter(filename2);
				fw2.write("start /WAIT " + wscmd2);
				fw2.close();

				String [] sa2 = new String[1];

				sa2[0] = filename2;

				SystemCall.run(sa2, true);

				debugLog(OTestUnit.getSN(i), "RTFINISH3", "completed");
			    }
			    catch(Exception ioe)
			    {
				GUI.info("Cannot upload unit " + OTestUnit.getSN(i) + " logs");
			    }
			}

			// The unit report records start and end times, or the failure time and error, along
			// with warnings, version, unit info, temperature range and each RTFINISH result file.
			BufferedWriter bw = new BufferedWriter(new FileWriter(_stf.getBaseDir() + File.separatorChar + currentDir + File.separatorChar + "unit_" + OTestUnit.getSN(i) + ".txt"));

			if(bw != null)
			{
			    bw.write("UNIT REPORT");		
			    bw.newLine();
			    bw.newLine();
			    bw.write("For S/N: " + OTestUnit.getSN(i));
			    bw.newLine();
			    bw.newLine();
			    bw.write("Started: " + new LocalCalendar(startTime).toString());
			    bw.newLine();
			    if(OTestUnit.getError(i) == null)
			    {
				bw.write("Ended: " + new LocalCalendar(endTime).toString());
				if(aborted)
				{
				    bw.write(" - (Aborted)");
				}
				else
				{
				    bw.write(" - PASS");
				}
			    }
			    else
			    {
				bw.write("Failed: " +  new LocalCalendar(OTestUnit.getFailureTime(i)).toString());
				bw.newLine();
				bw.write("Error: " + OTestUnit.getError(i));
			    }
			    bw.newLine();
			    if(OTestUnit.getWarning(i) != null)
			    {
				bw.write("Warning(s): " + OTestUnit.getWarning(i));
			    }
			    bw.newLine();
			    bw.newLine();
			    bw.write("Obsidian ATE Software: v" + _stf._version);
			    bw.newLine();
			    bw.newLine();
			    bw.write(OTestUnit.getInfoString(i, false));
			    bw.newLine();
			    if(minTemp == Integer.MAX_VALUE)
			    {
				bw.write("Temperature range: N/A");
			    }
			    else
			    {
				bw.write("Temperature range: " + minTemp + " to " + maxTemp);
			    }
			    bw.newLine();
			    bw.newLine();

			    // The cycle count is written only for a unit that passed in a run that was not
			    // aborted.
			    if(OTestUnit.getError(i) == null && aborted == false)
			    {
				bw.write("Test cycles: " + count);
				bw.newLine();
			    }

			    for(int x = 0;x < _digitizerTests.size();x++)
			    {
				String testType = (String)_digitizerTests.get(x);

				String type = testType;

				// Known result names get readable titles; any other name is used as given.
				if(testType.equalsIgnoreCase("calibration"))
				{
				    type = "Main Channel Calibration";
				}
				else if(testType.equalsIgnoreCase("noise_results"))
				{
				    type = "Noise Test";
				}
				else if(testType.equalsIgnoreCase("calchk_results"))
				{
				    type = "Calibration Check";
				}
				else if(testType.equalsIgnoreCase("dacchk_results"))
				{
				    type = "Calibration DAC Check";
				}
				else if(testType.equalsIgnoreCase("vcochk_results"))
				{
				    type = "VCO Pull Check";
				}

				debugLog(OTestUnit.getSN(i), "RTFINISH3", type);

				bw.newLine();
				bw.write(type + ":");
				bw.newLine();

				BufferedReader l = null;

				try
				{
				    // The file for a test is the name given on the RTFINISH line plus ".txt" in
				    // the unit's data directory; if it is missing, a note is written and the next
				    // test follows.
				    l = new BufferedReader(new FileReader(new File(netDir + File.separatorChar + testType + ".txt")));
				}
				catch(java.io.FileNotFoundException fne)
				{
				    bw.write("* Test file results not found");
				    bw.newLine();
				    continue;
				}

				String resultLine = null;

				boolean pastError = false;

				debugLog(OTestUnit.getSN(i), "RTFINISH4", type);

				while(true)
				{
				    try
				    {
					resultLine = l.readLine();
				    }
				    catch(java.io.IOException ioe)
				    {
					break;
				    }

				    // Copying stops at the first empty line as well as at EOF, and lines that
				    // start with "At temperature" are left out.
				    if(resultLine == null || resultLine.length() == 0)	// EOF
				    {
					break;	
				    }

				    if(pastError || !resultLine.startsWith("At temperature"))
				    {
					bw.write(resultLine);
					bw.newLine();
				    }
				}
				try { l.close(); } catch(java.io.IOException ioe) {}
			    } // all test files

			    bw.close();

			    debugLog(OTestUnit.getSN(i), "RTFINISH5", "Closing");
			}
		    }
		    catch(IOException ioe)
		    {
			GUI.info("Cannot create unit " + OTestUnit.getSN(i) + " report");
		    }
		}
	    } // all units

	    try
	    {
		// copy all results files to save
		FileUtil.dirCopy("testlogs" + File.separatorChar, _stf.getBaseDir() + File.separatorChar + currentDir + File.separatorChar);

		// The last token of the script path is its file name, so the script is copied into the run
		// folder next to the logs.
		StringTokenizer st = new StringTokenizer(ObsidianTestSetupDlg.getScriptFile(), File.separator);

		String fp = null;

		while(st.hasMoreTokens())
		{
		    fp = st.nextToken();
		}

		FileUtil.copy(ObsidianTestSetupDlg.getScriptFile(), _stf.getBaseDir() + File.separatorChar + currentDir + File.separatorChar + fp);
	     }
	     catch(IOException ioe)
	     {
		GUI.info("Cannot copy test logs");
	     }

	    // The final status is set only when the run was not aborted, so "Test aborted" from the
	    // button stays visible; a message already shown for an unknown command is not replaced.
	    if(running)
	    {
		if(ok == false)
		{
		    if(showInvalid)
		    {
			_stf.statusMsg("Invalid " + tok + " command: " + line);
		    }
		}
		else
		{
		    _stf.statusMsg("Test complete at: " + new LocalCalendar(endTime).toString());
		}
	    }
        }
	
	// The same cleanup as the early exits; _batchTestWorker is cleared before the redraw so the
	// buttons come back on.
	ObsidianTestFrame._abortButton.setEnabled(false);

	running = false;

	_stf._testStartTime = 0;

System.out.println("Kill batch test worker");
	ObsidianTestFrame._batchTestWorker = null;

	// clear test running statuses

	updateGUIDisplay(jScrollPane1);

    }

}

// Discover the Units on the Ethernet LAN

class DiscoveryWorker extends Thread
{

/**
 * Marks discovery as finished; interrupt sets it once, and run sets it after its single pass over
 * the address range.
 */
boolean _done = false;
ObsidianTestFrame _stf = null;

    DiscoveryWorker(
    final ObsidianTestFrame stf)
    {
	_done = false;
	_stf = stf;
    }

    public void interrupt()
    {
	if(!_done)
	{
	    _done = true;
	    super.interrupt();
	}
    }

   public void run()
   {
	   // OTestUnit.init is called with the frame before polling; Start and Abort are disabled and
	   // the grid cleared until new units are found.
	   OTestUnit.init(_stf);

	   _startButton.setEnabled(false);
	   _abortButton.setEnabled(false);

	   jScrollPane1.getViewport().removeAll();

	   // The body runs once in practice, since it sets _done at its end.
	   while(!_done)
	   {
		   String tempDir = System.getProperty("java.io.tmpdir");
		   if(!tempDir.endsWith(File.separator))
		   {
			   tempDir += File.separator;
		   }

		   String eth1 = ObsidianTestSetupDlg.getEth1Network();
		   // The network prefix gets a trailing dot, and the host numbers from the start value to
		   // the end value, both inclusive, are appended to it.
		   if(!eth1.endsWith("."))
		   {
			   eth1 += ".";
		   }

		   int imin = ObsidianTestSetupDlg.getEth1Start();
		   int imax = ObsidianTestSetupDlg.getEth1End();

		   for(int i = imin;i <= imax;i++)
		   {
			   String ip = eth1 + i;

			   _stf.statusMsg("Polling " + ip + "...");

			   try
			   {
				   // One echo request with a 500 ms wait; only an exit code of 0 leads on to the
				   // telnet steps.
				   if(SystemCall.run("ping -n 1 -w 500 " + ip, true) == 0)
				   {
					   ArrayList opl = new ArrayList();
					   ArrayList ogl = new ArrayList();
					   ArrayList osl = new ArrayList();

					   String sn = getRemoteValue(ip, FTPUSER, ObsidianTestSetupDlg.getRootPassword(), opl, ogl, osl, UNITSERIALNO);

					   // Only a unit that returns a serial number is created; the new object is
					   // not stored here, and the grid is redrawn from OTestUnit right after.
					   if(sn != null)
					   {
						   OTestUnit u = new OTestUnit();
						   u.setEth1(ip);
						   u.setSerialPorts(opl);
						   u.setSN(sn);

						   updateGUIDisplay(jScrollPane1);

						   // Check the Modules - Specifically Continuous Recorder

						   if(!moduleExists(ip, FTPUSER, ObsidianTestSetupDlg.getRootPassword(), CONTINUOUSRECORDER))
						   {
							  GUI.error("Unit " + sn + " has no Continuous Recording");
						   }
					   }
				   }
			   }
			   catch(Exception e)
			   {
				   e.printStackTrace();
			   }
	       }

	       // Start is enabled only when at least one unit was found.
	       if(OTestUnit.count() <= 0)
	       {
		       _stf.statusMsg("Discovery completed - No units found");
	       }
	       else
	       {
		       _stf.statusMsg("Discovery completed");
		       _startButton.setEnabled(true);
	       }

	       _done = true;
	   }
   }

/**
 * Failures during login and reading are ignored, and the calling method just returns null or
 * false.
 */
public void error(
final String msg)
{
    // discovery errors are not reported
}

boolean dataAvailable(
final SimpleSocket s)
{
    try
    {
	// Checks without blocking by using available(), and any IOException counts as no data.
	if(s.getInputStream().available() <= 0)
	{
	    return(false);
	}

	return(true);
    }
    catch(java.io.IOException ioe)
    {
    }

    return(false);
}

int getTelnetByte(
final SimpleSocket s)
{
    try
    {
	// Returns -1 when nothing is buffered or on an error, so callers poll instead of blocking.
	if(s.getInputStream().available() <= 0)
	{
	    return(-1);
	}

	return(s.getInputStream().read());
    }
    catch(java.io.IOException ioe)
    {
    }

    return(-1);
}

boolean sendTelnetByte(
final SimpleSocket s,
final int b)
{
    try
    {
	s.getOutputStream().write(b);
	return(true);
    }
    catch(java.io.IOException ioe)
    {
    }

    return(false);
}

boolean sendTelnetBuf(
final SimpleSocket s,
final String ss)
{
    // Debug output leaves out the bare carriage return and the password.
    if(!ss.equals("\r") && !ss.equals(ObsidianTestSetupDlg.getRootPassword()))
    {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    String ts = new String("");
    Date now = new Date();
    ts = sdf.format(now);
System.out.println("dbg: " + ts + " STB1: " + ss);
    }

    try
    {
	s.getOutputStream().write(ss.getBytes());

	return(true);
    }
    catch(java.io.IOException ioe)
    {
    }

    return(false);
}

boolean wait(
final SimpleSocket s,
final int target,
final int timeout)
{
    // The timeout measures silence: any byte that is not the target resets it. For example 30,000
    // ms means 300 empty 100 ms polls in a row before giving up.
    int rem = timeout;

    while(rem > 0)
    {
	int c = getTelnetByte(s);

	if(c >= 0)
	{
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

	    String ts = new String("");
	    Date now = new Date();
	    ts = sdf.format(now);
	    if(c == target)
	    {
		return(true);
	    }

	    rem = timeout;
	}
	else
	{
	    Misc.sleep(100);
	    rem -= 100;
	}
    }

    return(false);
}

void waitIdle(
final SimpleSocket s,
final int timeout)
{
    // Reads and throws away output until timeout ms pass with no byte received.
    int rem = timeout;
    while(rem > 0)
    {
	int c = getTelnetByte(s);

	if(c >= 0)
	{
	    rem = timeout;
	}
	else
	{
	    Misc.sleep(100);
	    rem -= 100;
	}
    }
}

boolean waitSomething(
final SimpleSocket s,
final int timeout)
{
// timeout is in seconds, since each step sleeps 100 ms; 4 * 10 gives up to 40 s and 2 * 10 up to
// 20 s.
int x = 0;

    while(x < timeout * 10)
    {
	if(dataAvailable(s))
	{
	    return(true);
	}

	Misc.sleep(100);

	x += 1;
    }

    return(false);
}

String getRemoteValue(
final String eth1,
final String userName,
final String password,
final ArrayList oserialPorts,
final ArrayList ogpsPorts,
final ArrayList osdPorts,
final String match)
{
    SimpleSocket s = null;

    // Up to five connection attempts with 10 s pauses; s is non-null after the loop, so
    // isConnected decides whether the login steps run.
    for(int x = 0;x < 5;x++)
    {
	s = new SimpleSocket(eth1, TELNETPORT);

	try
	{
	    s.connect();
	}
	catch(Exception e)
	{
	    Misc.sleep(10 * 1000);
	    continue;
	}

	break;
    }

    if(s == null || !s.isConnected())
    {
	error(eth1 + ": Telnet connection cannot be made");
    }
    else
    {
	// Wait for initial linux telnet sequence to complete.

	waitSomething(s, 4 * 10);

	if(s.isConnected())
	{
	    // Answers each option request of the form IAC (255) DO (253) x with IAC WONT (252) x;
	    // other IAC commands are skipped one byte further. The loop ends at the first byte that is
	    // not IAC, and that byte is consumed.
	    while(true)
	    {
		// answer telnet option requests (IAC DO x) with IAC WONT x

		waitSomething(s, 2 * 10);

		int c = getTelnetByte(s);

		if(c == 255)
		{
		    waitSomething(s, 2 * 10);

		    c = getTelnetByte(s);

		    if(c == 253)
		    {
			waitSomething(s, 2 * 10);
			c = getTelnetByte(s);

			sendTelnetByte(s, 255);
			sendTelnetByte(s, 252);
			sendTelnetByte(s, c);
		    }
		    else
		    {
			getTelnetByte(s);
		    }
		}
		else
		{
		    break;
		}
	    }
	}

	// Each while below runs at most once and works as a guarded block: it is skipped if the
	// connection dropped, and break leaves after one pass.
	while(s.isConnected())
	{
	    // Byte 58 is ':' at the end of the login prompt; waitIdle lets the rest of the prompt
	    // arrive before the reply is sent.
	    if(!wait(s, 58, 30 * 1000))	// 58 - ":"
	    {
		error(eth1 + ": Cannot get telnet login (1)");
		s.disconnect();
		return(null);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, "kmi");

	    sendTelnetByte(s, 13);

	    break;
	}

	while(s.isConnected())
	{
	    if(!wait(s, 58, 40 * 1000))	// 58 - ":"
	    {
		error(eth1 + ": Cannot get telnet pwd request");
		s.disconnect();
		return(null);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, password);

	    break;
	}

	// A carriage return is sent up to 20 times until the '$' (36) user prompt appears, then su is
	// entered and the password given at its ':' prompt.
	while(s.isConnected())
	{
	    boolean ok = false;

	    for(int x = 0;x < 20;x++)
	    {
		sendTelnetByte(s, 13);

		if(wait(s, 36, 40 * 1000))	// shell prompt
		{
		    ok = true;
		    break;
		}
	    }

	    if(!ok)
	    {
		error(eth1 + ": Cannot get the telnet prompt (a)");
		s.disconnect();
		return(null);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, "su");
	    sendTelnetByte(s, 13);

	    if(!wait(s, 58, 40 * 1000))	// 58 - ":"
	    {
		error(eth1 + ": Cannot get telnet pwd request");
		s.disconnect();
		return(null);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, password);

	    break;
	}

	// Byte 35 is the '#' root prompt; only after it appears are root commands sent.
	while(s.isConnected())
	{
	    boolean ok = false;
	    for(int x = 0;x < 20;x++)
	    {
		sendTelnetByte(s, 13);
		if(wait(s, 35, 40 * 1000))	// root prompt
		{
		    ok = true;
		    break;
		}
	    }

	    if(!ok)
	    {
		error(eth1 + ": Cannot get the telnet prompt (a)");
		s.disconnect();
		return(null);
	    }

	    waitIdle(s, 1 * 1000);

	    break;
	}

    	if(oserialPorts != null)
	{
	    oserialPorts.add("serial1");
	    oserialPorts.add("serial2");
	    oserialPorts.add("serial3");
	}

	// read the unit tag now

	String ts = "";
	// Each 20 ms poll without data counts down from 250, so reading ends after about 5 s of
	// silence, and each byte received resets the count.
	long loopGovenor = (5 * 1000) / 20;

	sendTelnetBuf(s, "owview");
	sendTelnetByte(s, 13);

	while(loopGovenor > 0)
	{
	    if(dataAvailable(s))
	    {
		loopGovenor = (5 * 1000) / 20;

		int c = getTelnetByte(s);

		switch(c)
		{
		    case '\n':
		    case '\r':
		    {
			// Output is gathered into lines; the first line starting with match returns the text
			// after match and one separator character, for example "UnitTagNo 1234" gives "1234".
			if(ts.length() > 0 && ts.startsWith(match))
			{
			    s.disconnect();
			    return(ts.substring(match.length() + 1));
			}

			ts = "";

			break;
		    }
		    default:
		    {
			ts += (char)c;
			break;
		    }
		}
	    }
	    else
	    {
		Misc.sleep(20);
		loopGovenor -= 1;
	    }
	}

	s.disconnect();
    }

    return(null);
}

boolean moduleExists(
final String eth1,
final String userName,
final String password,
final String match)
{
    SimpleSocket s = null;

    for(int x = 0;x < 5;x++)
    {
	s = new SimpleSocket(eth1, TELNETPORT);

	try
	{
	    s.connect();
	}
	catch(Exception e)
	{
	    Misc.sleep(10 * 1000);
	    continue;
	}

	break;
    }

    if(s == null || !s.isConnected())
    {
	error(eth1 + ": Telnet connection cannot be made");
    }
    else
    {
	// Wait for initial linux telnet sequence to complete.

	waitSomething(s, 4 * 10);

	if(s.isConnected())
	{
	    while(true)
	    {
		// answer telnet option requests (IAC DO x) with IAC WONT x

		waitSomething(s, 2 * 10);

		int c = getTelnetByte(s);

		if(c == 255)
		{
		    waitSomething(s, 2 * 10);

		    c = getTelnetByte(s);

		    if(c == 253)
		    {
			waitSomething(s, 2 * 10);
			c = getTelnetByte(s);

			sendTelnetByte(s, 255);
			sendTelnetByte(s, 252);
			sendTelnetByte(s, c);
		    }
		    else
		    {
			getTelnetByte(s);
		    }
		}
		else
		{
		    break;
		}
	    }
	}

	while(s.isConnected())
	{
	    if(!wait(s, 58, 30 * 1000))	// 58 - ":"
	    {
		error(eth1 + ": Cannot get telnet login (1)");
		s.disconnect();
		return(false);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, "kmi");

	    sendTelnetByte(s, 13);

	    break;
	}

	while(s.isConnected())
	{
	    if(!wait(s, 58, 40 * 1000))	// 58 - ":"
	    {
		error(eth1 + ": Cannot get telnet pwd request");
		s.disconnect();
		return(false);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, password);

	    break;
	}

	while(s.isConnected())
	{
	    boolean ok = false;

	    for(int x = 0;x < 20;x++)
	    {
		sendTelnetByte(s, 13);

		if(wait(s, 36, 40 * 1000))	// shell prompt
		{
		    ok = true;
		    break;
		}
	    }

	    if(!ok)
	    {
		error(eth1 + ": Cannot get the telnet prompt (a)");
		s.disconnect();
		return(false);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, "su");
	    sendTelnetByte(s, 13);

	    if(!wait(s, 58, 40 * 1000))	// 58 - ":"
	    {
		error(eth1 + ": Cannot get telnet pwd request");
		s.disconnect();
		return(false);
	    }

	    waitIdle(s, 1 * 1000);

	    sendTelnetBuf(s, password);

	    break;
	}

	while(s.isConnected())
	{
	    boolean ok = false;
	    for(int x = 0;x < 20;x++)
	    {
		sendTelnetByte(s, 13);
		if(wait(s, 35, 40 * 1000))	// root prompt
		{
		    ok = true;
		    break;
		}
	    }

	    if(!ok)
	    {
		error(eth1 + ": Cannot get the telnet prompt (a)");
		s.disconnect();
		return(false);
	    }

	    waitIdle(s, 1 * 1000);

	    break;
	}

	// read the unit's layout config and look for the module type

	long loopGovenor;

	String ts = "";

	// The layout file is printed and scanned line by line under the same 5 s silence rule as
	// getRemoteValue.
	sendTelnetBuf(s, "cat /usr/rock/SMARTSDist/config/layout.cfg");
	sendTelnetByte(s, 13);

	loopGovenor = (5 * 1000) / 20;

	while(loopGovenor > 0)
	{
	    if(dataAvailable(s))
	    {
		loopGovenor = (5 * 1000) / 20;

		int c = getTelnetByte(s);

		switch(c)
		{
		    case '\n':
		    case '\r':
		    {
			// A match is a line starting with "Type" whose remainder after one separator equals
			// match ignoring case, such as "Type ContinuousRecorder".
			if(ts.length() > 0 && ts.startsWith("Type") && match.equalsIgnoreCase(ts.substring("Type".length() + 1)))
			{
			    s.disconnect();
			    return(true);
			}

			ts = "";

			break;
		    }
		    default:
		    {
			ts += (char)c;
		    }
		}
	    }
	    else
	    {
		Misc.sleep(20);
		loopGovenor -= 1;
	    }
	}

	s.disconnect();
    }

    return(false);
}
}

/**
 * Sends the closing event of this frame to TesterFrame_windowClosing, which asks before exiting.
 */
class SymWindow extends WindowAdapter
{
  public void windowClosing(WindowEvent e)
  {
    Object source = e.getSource();
    if(source == ObsidianTestFrame.this)
    {
	TesterFrame_windowClosing(e);
    }
  }
}

}
