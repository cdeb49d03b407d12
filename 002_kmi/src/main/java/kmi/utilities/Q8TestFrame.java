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
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame {

  // Forwards window closing requests to the frame so the user can confirm the exit
  static class SymWindow extends WindowAdapter {
    private final Q8TestFrame frame;

    SymWindow(Q8TestFrame frame) {
      this.frame = frame;
    }

    public void windowClosing(WindowEvent event) {
      // Only events from the frame this adapter was built for are forwarded.
      if (event.getSource() == frame) {
        frame.TesterFrame_windowClosing(event);
      }
    }
  }

  //== Construction / Initialization
  JPanel contentPane;

  ImageIcon image0;
  ImageIcon image1;

  JTextArea textArea = new JTextArea();
  /**
   * The scroll pane is static and created when the class loads, so every instance and kScroller
   * share this one pane.
   */
  public static JScrollPane jScrollPane1 = new JScrollPane();
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);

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

  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
  static final double _hvSpanCompensation = 1.000;
  static final double _lvSpanCompensation = 1.000;
  static String _currentRange = "NA";
  private String _cfgName = null;
  public static ConfigFile _cfg = null;
  private static int _comFindState = 0;
  private Q8TestFrame _testGUI = null;
  public static BatchTestWorker _batchTestWorker = null;
  /**
   * These buttons are static, so all frames share them; their listeners are added each time a
   * frame is built.
   */
  public static JButton _discoverButton = new JButton();
  public static JButton _allLBBButton = new JButton();
  public static JButton _allCOMButton = new JButton();
  public static JButton _startButton = new JButton();
  public static JButton _abortButton = new JButton();
  int _relayCycles = 0;
  static final int DATASERVERPORT = 7332;
  static final int ZERO_CHUNK = 131072;
  static final int LBB_PORT = 18801;
  static final int WS_PORT = 18821;
  static final int FE_PORT = 18811;
  static final int ABORT_GENTLE = 0;
  static final int ABORT_HARD = 1;
  static final String Q8LBBCOMMAND_BITINIT = "BITINIT";
  static final String Q8LBBCOMMAND_I2CINIT = "I2CBITS 0 0 0 0";
  static final String Q8LBBCOMMAND_HR_PLUS = "I2CBITS 0 63 24 0";
  static final String Q8LBBCOMMAND_CH7_HR_PLUS = "I2CBITS 240 63 24 0";
  static final String Q8LBBCOMMAND_HR_MINUS = "I2CBITS 0 63 28 0";
  static final String Q8LBBCOMMAND_CH7_HR_MINUS = "I2CBITS 240 63 28 0";
  static final String Q8LBBCOMMAND_LR_PLUS = "I2CBITS 0 63 16 0";
  static final String Q8LBBCOMMAND_CH7_LR_PLUS = "I2CBITS 240 63 16 0";
  static final String Q8LBBCOMMAND_LR_MINUS = "I2CBITS 0 63 20 0";
  static final String Q8LBBCOMMAND_CH7_LR_MINUS = "I2CBITS 240 63 20 0";
  static final String Q8LBBCOMMAND_COMP = "BITSOUT 5 0 1";
  static final String Q8LBBCOMMAND_NONCOMP = "BITSOUT 5 0 0";
  static final String Q8LBBCOMMAND_MPOSSTEP_HEAD = "I2CBITS ";
  static final String Q8LBBCOMMAND_MPOSSHORT_TAIL = " 0 32 0";
  static final String Q8LBBCOMMAND_MPOSPLUS_TAIL = " 0 120 0";
  static final String Q8LBBCOMMAND_MPOSMINUS_TAIL = " 0 124 0";
  static final String Q8LBBCOMMAND_SHORT_HEAD = "I2CBITS 0 ";
  static final String Q8LBBCOMMAND_CH7_SHORT_HEAD = "I2CBITS 240 ";
  static final String Q8LBBCOMMAND_SHORT_TAIL = " 24 0";
  static final String Q8LBBCOMMAND_ISOON = "BITSOUT 5 1 1";
  static final String Q8LBBCOMMAND_SCLOAD_HEAD = "I2CBITS 0 ";
  static final String Q8LBBCOMMAND_I2CCH1NOLOAD = "I2CBITS 0 1 1 0";
  static final String Q8LBBCOMMAND_I2CCH1LOADED = "I2CBITS 0 1 129 0";
  static final String Q8LBBCOMMAND_I2CCH4NOLOAD = "I2CBITS 0 8 2 0";
  static final String Q8LBBCOMMAND_I2CCH4LOADED = "I2CBITS 0 8 130 0";
  static final String Q8LBBREQUEST_PLUSRAIL = "ADCVAL 5";
  static final String Q8LBBREQUEST_MINUSRAIL = "ADCVAL 6";
  static final String Q8LBBREQUEST_V3P3P = "ADCVAL 7";
  static final String Q8LBBREQUEST_REF2P048 = "ADCVAL 13";
  static final String Q8LBBREQUEST_XIO = "ADCVAL 14";
  static final String Q8LBBREQUEST_XCOM = "ADCVAL 15";
  static final String Q8LBBREQUEST_SCREAD_HEAD = "ADCVAL";
  static final String Q8LBBREQUEST_BITSIN = "BITSIN";
  static final String Q8WSCOMMAND_HIGH1RANGE = "RANGE,HIGH1,HIGH1";
  static final String Q8WSCOMMAND_HIGH8RANGE = "RANGE,HIGH8,HIGH8";
  static final String Q8WSCOMMAND_LOW8RANGE = "RANGE,LOW8,LOW8";
  static final String Q8WSCOMMAND_LOW64RANGE = "RANGE,LOW64,LOW64";
  static final String Q8WSCOMMAND_LOW128RANGE = "RANGE,LOW128,LOW128";
  static final String Q8WSCOMMAND_HIGHRES = "HIGHRES_ON";
  static final String Q8WSCOMMAND_LOWRES = "HIGHRES_OFF";
  static final String Q8WSCOMMAND_APPLYCHANGES = "APPLYCHANGES";
  static final String Q8WSCOMMAND_REBOOT = "REBOOT";
  static final String Q8WSCOMMAND_ISOOUTPUT_OFF = "ISOOUTPUT_OFF";
  static final String Q8WSCOMMAND_ISOOUTPUT_ON = "ISOOUTPUT_ON";
  static final String Q8WSCOMMAND_SNSPWR_AON_BOFF = "SENSPWR_AON_BOFF";
  static final String Q8WSCOMMAND_SNSPWR_AOFF_BON = "SENSPWR_AOFF_BON";
  static final String Q8WSCOMMAND_SNSPWR_AOFF_BOFF = "SENSPWR_AOFF_BOFF";
  static final String Q8WSCOMMAND_SNSPWR_ON = "SENSPWR_ON";
  static final String Q8WSCOMMAND_SCBITA_HEAD = "SENSCTRL_A";
  static final String Q8WSCOMMAND_SCBITB_HEAD = "SENSCTRL_B";
  static final String Q8WSCOMMAND_PLUSCALA = "SENSCAL_STEP_A,600,0,0,0,0";
  static final String Q8WSCOMMAND_PLUSCALA_SHORT = "SENSCAL_STEP_A,600,0,0,0,";
  static final String Q8WSCOMMAND_MINUSCALA = "SENSCAL_STEP_A,600,1,0,0,0";
  static final String Q8WSCOMMAND_PLUSCALB = "SENSCAL_STEP_B,600,0,0,0,0";
  static final String Q8WSCOMMAND_PLUSCALB_SHORT = "SENSCAL_STEP_B,600,0,0,0,";
  static final String Q8WSCOMMAND_MINUSCALB = "SENSCAL_STEP_B,600,1,0,0,0";
  static final String Q8WSCOMMAND_STOPCAL = "STOPCAL";
  static final String Q8WSCOMMAND_FEBOOTS = "GETFEBOOTS";
  static final String Q8WSCOMMAND_GETAVG10 = "GETAVG10";
  static final String Q8WSCOMMAND_GETAVG30 = "GETAVG30";
  static final String Q8WSCOMMAND_GETAVG60 = "GETAVG60";
  static final String Q8WSCOMMAND_GETAVG120 = "GETAVG120";
  static final String Q8WSCOMMAND_DEBUGMFG = "DEBUGMFG";
  static final String Q8WSCOMMAND_SETDAC = "SETDAC";
  static final String Q8WSCOMMAND_DEBUGCMD = "DEBUGCMD:";
  static final String Q8WSREQUEST_RANGE = "CHECKRANGE";
  static final String Q8WSREQUEST_ISOINPUT = "ISOINPUT";
  static final String Q8WSREQUEST_TIMEQUAL = "TIMEQUAL";
  static final String Q8WSREQUEST_MASSPOS = "MASSPOS";
  static final String Q8WSREQUEST_RESMODE = "GETHIGHRES";
  static final String Q8FEREQUEST_MAXCPU = "FR 54";
  static final String Q8FEREQUEST_RBMEM = "RB";
  static final String Q8FEREQUEST_RWMEM = "RW";
  static final String Q8FEREQUEST_RLMEM = "RL";
  static final int MPOS_LOOPS = 4;
  static final int MPOS_LOOP_REPORT = 2;
  public static Object _sync = new Object();
  static Hashtable _fileDetails = new Hashtable();
  long _testStartTime = 0L;
  long _lastUSBCommand = 0L;
  public static Vector _commPortList = new Vector();
  public static int _commandedTemperature = 25;
  static double railUpperLimit = 12.6;
  static double railLowerLimit = 11.4;
  static double v3p3pUpperLimit = 3.35;
  static double v3p3pLowerLimit = 3.25;
  static double rep2p048UpperLimit = 2.05;
  static double ref2p048LowerLimit = 2.046;
  static boolean _highResMode = false;
  static boolean _discoveryConnected = false;
  public static int _maxErrorsAllowed = 1000000;
  public static int _ntZLimit = 8388608; //(2**24)/2
  public static int _ntGaps = 0;
  String _version = "7.9";
  Vector _digitizerTests = null;
  String[] q8InfoResults = null;
  double[] _ntCoefficients = {0.15110624, -0.56299006, 0.36484468, 0.30340136, 0.36484468, 1.0824182, -0.1330018,
      0.5764792, 0.0, -0.5764792, 1.96964764, -0.97214246, 0.98491358, -1.96898008, 0.98491358};
  static Class class$kmi$utilities$Q8TestFrame;

  /**
   * If jbInit throws, the trace is printed and _testGUI stays null, leaving a partly built frame.
   */
  public Q8TestFrame() {
    // Window events stay enabled, so processWindowEvent runs for this frame even without
    // listeners.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
      _testGUI = this;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    // The Class object is looked up by name once and cached in the static
    // class$kmi$utilities$Q8TestFrame field, and the later icon loads reuse it. getResource
    // resolves each image name relative to the kmi/utilities package.
    setIconImage(Toolkit.getDefaultToolkit()
        .getImage((class$kmi$utilities$Q8TestFrame == null
            ? (class$kmi$utilities$Q8TestFrame = class$("kmi.utilities.Q8TestFrame"))
            : class$kmi$utilities$Q8TestFrame).getResource("kmilogo.gif")));
    image0 = new ImageIcon((class$kmi$utilities$Q8TestFrame == null
        ? (class$kmi$utilities$Q8TestFrame = class$("kmi.utilities.Q8TestFrame"))
        : class$kmi$utilities$Q8TestFrame).getResource("Wizard.gif"));
    image1 = new ImageIcon((class$kmi$utilities$Q8TestFrame == null
        ? (class$kmi$utilities$Q8TestFrame = class$("kmi.utilities.Q8TestFrame"))
        : class$kmi$utilities$Q8TestFrame).getResource("help.gif"));
    contentPane = (JPanel) getContentPane();
    contentPane.setLayout(borderLayout1);
    // The frame starts at a fixed 1600 by 300 size.
    setSize(new Dimension(1600, 300));
    setTitle("Q8Test");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    setupButton.setIcon(image0);
    setupButton.addActionListener(new Q8TestFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup Q8 Test");
    aboutButton.setIcon(image1);
    aboutButton.addActionListener(new Q8TestFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    selectButton.addActionListener(new Q8TestFrame_selectButton_actionAdapter(this));
    selectButton.setText("Test Select");
    selectButton.setToolTipText("Select test cycle script file");
    editButton.addActionListener(new Q8TestFrame_editButton_actionAdapter(this));
    editButton.setText("Edit");
    editButton.setToolTipText("Edit the selected test cycle script file");
    reprocessButton.addActionListener(new Q8TestFrame_reprocessButton_actionAdapter(this));
    reprocessButton.setText("Reprocess");
    reprocessButton.setToolTipText("Reprocess report files from intermediate results");
    scanButton.addActionListener(new Q8TestFrame_scanButton_actionAdapter(this));
    scanButton.setText("Scan");
    scanButton.setToolTipText("Scan the selected test cycle script file");
    _discoverButton.addActionListener(new Q8TestFrame_discoverButton_actionAdapter(this));
    _discoverButton.setText("Discover");
    _discoverButton.setToolTipText("Discover test units on the test LANs");
    _allLBBButton.addActionListener(new Q8TestFrame_allLBBButton_actionAdapter(this));
    _allLBBButton.setText("All LBB");
    _allLBBButton.setToolTipText("Enter LBB SNs for all units");
    // The batch-control buttons start disabled; only Discover and the script buttons are usable at
    // first.
    _allLBBButton.setEnabled(false);
    _allCOMButton.addActionListener(new Q8TestFrame_allCOMButton_actionAdapter(this));
    _allCOMButton.setText("All COM find");
    _allCOMButton.setToolTipText("Find LBB COM ports for all units");
    _allCOMButton.setEnabled(false);
    _startButton.addActionListener(new Q8TestFrame_startButton_actionAdapter(this));
    _startButton.setText("Start");
    _startButton.setToolTipText("Start test cycle on all selected units");
    _startButton.setEnabled(false);
    _abortButton.addActionListener(new Q8TestFrame_abortButton_actionAdapter(this));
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
    // The config file is read before jPanel2 is filled, because its LBBViaSerial value decides
    // whether the COM button is added. It lives in the user's home directory as Q8Test.cfg.
    _cfgName = System.getProperty("user.home") + File.separatorChar + "Q8Test.cfg";
    _cfg = new ConfigFile(_cfgName);
    _cfg.read();
    jPanel1.setLayout(flowLayout1);
    jPanel1.add(selectButton);
    jPanel1.add(editButton);
    jPanel1.add(reprocessButton);
    jPanel1.add(scanButton);
    jPanel1.add(scriptBar);
    // Both panels share one FlowLayout instance. This works because FlowLayout keeps no
    // per-container state.
    jPanel2.setLayout(flowLayout1);
    jPanel2.add(_discoverButton);
    jPanel2.add(_allLBBButton);
    // the COM port search is only offered when the LBB is reached over a serial line
    if (_cfg.getBoolean("LBBViaSerial", false)) {
      jPanel2.add(_allCOMButton);
    }
    jPanel2.add(_startButton);
    jPanel2.add(_abortButton);
    jPanel2.add(statusBar);
    lowerPanel.add(jPanel1, BorderLayout.NORTH);
    lowerPanel.add(jPanel2, BorderLayout.SOUTH);
    // Swing must not hide the frame on its own, so a close request goes only through SymWindow and
    // the confirmation dialog; with any other close operation the window could vanish before the
    // user answers.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new SymWindow(this));
    // The script path saved in the config is shown at startup, or an empty bar if none is stored.
    scriptMsg(_cfg.getValue("Script", ""));
  }

  /**
   * Any exception from the exit path is swallowed, so the window simply stays open.
   */
  void TesterFrame_windowClosing(WindowEvent event) {
    try {
      exitApplication();
    } catch (Exception e) {
    }
  }

  /**
   * The program only exits when the user answers yes. Otherwise the frame stays visible and
   * running.
   */
  void exitApplication() {
    if (GUI.getYesNo("Exit the Tester program?", "Really??")) {
      setVisible(false);
      dispose();
      System.exit(0);
    }
  }

  /**
   * This exits at once, without the confirmation that a window close asks for.
   */
  public void fileExit_actionPerformed(ActionEvent event) {
    System.exit(0);
  }

  /**
   * This only delegates to the superclass, so listeners such as SymWindow still get every window
   * event.
   */
  protected void processWindowEvent(WindowEvent event) {
    super.processWindowEvent(event);
  }

  /**
   * The flag is static, so it changes resModeChannels for every instance.
   */
  void highResMode(boolean z) {
    _highResMode = z;
  }

  // in high resolution mode only 3 channels are in use
  int resModeChannels(int i) {
    if (_highResMode) {
      return 3;
    }
    return i;
  }

  void selectButton_actionPerformed(ActionEvent event) {
    // The chooser falls back to C:\Q8\ when SeqDir is not set.
    JFileChooser chooser = new JFileChooser(_cfg.getValue("SeqDir", "C:\\Q8\\"));
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle("Choose test sequence script");
    chooser.setFileFilter(new ExtFileFilter(".seq"));
    // A save dialog lets the user type a new file name. A cancel or an error leaves the stored
    // Script unchanged.
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
      statusMsg("File Selection was aborted");
      return;
    }
    String path = chooser.getSelectedFile().getPath();
    // The check is case-sensitive: "run1" becomes "run1.seq", and "run1.SEQ" becomes
    // "run1.SEQ.seq".
    if (!path.endsWith(".seq")) {
      path = path + ".seq";
    }
    _cfg.setValue("Script", path);
    statusMsg("Ready");
    scriptMsg(path);
  }

  void editButton_actionPerformed(ActionEvent event) {
    try {
      String[] ss = new String[2];
      ss[0] = "notepad";
      // Without a stored Script, notepad is opened on "blank.seq".
      ss[1] = _cfg.getValue("Script", "blank.seq");
      SystemCall.run(ss, false);
    } catch (Exception e) {
      System.err.println("Problem with notepad: " + e.toString());
    }
  }

  void reprocessButton_actionPerformed(ActionEvent event) {
    JFileChooser chooser = new JFileChooser(_cfg.getValue("IntermedDir", "C:\\Q8\\"));
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Directory containing input data");
    // Cancelling leaves all reports untouched.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    String absolutePath = chooser.getSelectedFile().getAbsolutePath();
    // processReports always gets a path ending in the separator, e.g. C:\Q8\run becomes
    // C:\Q8\run\.
    if (!absolutePath.endsWith(File.separator)) {
      absolutePath = absolutePath + File.separator;
    }
    processReports(absolutePath);
  }
}
