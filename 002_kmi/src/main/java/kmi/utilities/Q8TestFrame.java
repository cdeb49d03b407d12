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
import gnu.io.CommPortIdentifier;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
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
import java.awt.Font;
import java.awt.GridLayout;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.TimeZone;
import kmi.tools.DataSet;
import java.io.BufferedWriter;
import kmi.seismic.IIRFilterImpl;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import java.io.InputStream;
import java.io.OutputStream;
import kmi.tools.Parameters;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Q8 chamber test control GUI frame.
 *
 * Frame whose processReports turns one batch directory into a report folder named after the batch
 * start time. The folder gets one .html and one .txt report per unit, a copy of each unit's data
 * files, a copy of the script and batch.txt. Each unit's steps come from <batchDir>/<sn>.steps and
 * are handled in file order, because some steps read further edge lines and change the scale state
 * used by later steps.
 *
 * Test frame whose shared state is static, so the worker thread and the GUI see the same config,
 * abort button and unit settings.
 */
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
  // currently selected input range
  /**
   * Holds "NA" until setRange confirms or sets a range.
   */
  static String _currentRange = "NA";
  private String _cfgName = null;
  // configuration
  /**
   * Shared configuration that both span tests read without a null check. It must be assigned
   * before a worker runs.
   *
   * Shared by all worker threads. run() reads DBDir and LBBViaSerial from it, so it must be set
   * before any CommandWorkerThread starts.
   */
  public static ConfigFile _cfg = null;
  /**
   * Shared with the thread started by allCOMButton_actionPerformed. 0 means waiting, and a
   * negative value stops the COM loop.
   */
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
  /**
   * Cache keyed by absolute data file path, shared by all instances.
   */
  static Hashtable _fileDetails = new Hashtable();
  /**
   * Set when Start is pressed and reset to 0 on Abort. While it is nonzero, Scan reports the
   * time remaining instead of the total.
   */
  long _testStartTime = 0L;
  long _lastUSBCommand = 0L;
  public static Vector _commPortList = new Vector();
  public static int _commandedTemperature = 25;
  /**
   * These limits are static and shared by every instance. sensorPwrTest checks them against the
   * rail, V3P3P and REF2P048 readings.
   */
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
  // version: MAJOR.MINOR
  String _version = "7.9";
  Vector _digitizerTests = null;
  String[] q8InfoResults = null;
  // noise test filter coefficients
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
    // The Class object is set once and cached in the static
    // class$kmi$utilities$Q8TestFrame field, and the later icon loads reuse it. getResource
    // resolves each image name relative to the kmi/utilities package.
    setIconImage(Toolkit.getDefaultToolkit()
        .getImage((class$kmi$utilities$Q8TestFrame == null
            ? (class$kmi$utilities$Q8TestFrame = Q8TestFrame.class)
            : class$kmi$utilities$Q8TestFrame).getResource("kmilogo.gif")));
    image0 = new ImageIcon((class$kmi$utilities$Q8TestFrame == null
        ? (class$kmi$utilities$Q8TestFrame = Q8TestFrame.class)
        : class$kmi$utilities$Q8TestFrame).getResource("Wizard.gif"));
    image1 = new ImageIcon((class$kmi$utilities$Q8TestFrame == null
        ? (class$kmi$utilities$Q8TestFrame = Q8TestFrame.class)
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
    final String batchPath = absolutePath;
    // Report processing can wait a long time for unit data, so it runs off the Swing event thread.
    new Thread(new Runnable() {
      public void run() {
        processReports(batchPath);
      }
    }).start();
  }

    /**
     * Checks the script file and estimates its run time. A crcCheck result of "" means the file
     * could not be opened, and a result starting with "*" is an info message shown without its
     * leading star. Any other non-null result is an error that stops the scan. A null result goes
     * straight on to the line check.
     */
    void scanButton_actionPerformed(ActionEvent e) {
        String buff = FileUtil.crcCheck(_cfg.getValue("Script", "blank.seq"), ";");
        if (buff != null) {
            if (buff.equals("")) {
                GUI.error("Script file could not be opened");
                return;
            }
            if (!buff.startsWith("*")) {
                GUI.error(buff);
                statusMsg(buff);
                return;
            }
            GUI.info(buff.substring(1));
        }

        StringTokenizer stk = null;
        BufferedReader inBlank = null;
        try {
            inBlank = new BufferedReader(
                new FileReader(new File(_cfg.getValue("Script", "blank.seq"))));
        } catch (FileNotFoundException ex) {
            GUI.error("Script file not found at scan!");
            return;
        }
        boolean valid = true;
        boolean valid2 = true;
        String sbuff = null;
        String firstToken = null;
        long millis = 0;
        while (valid) {
            try {
                sbuff = inBlank.readLine();
            } catch (IOException ex1) {
                break;
            }
            if (sbuff == null) {
                break;
            }
            if (sbuff.length() == 0) {
                continue;
            }
            // Lines whose first byte is '#' or ';' are comments. Empty lines were skipped above,
            // so index 0 exists here.
            switch (sbuff.getBytes()[0]) {
                case '#':
                case ';':
                    continue;

                default:
            }

            // firstToken is the command word, so countTokens() below counts only its arguments.
            stk = new StringTokenizer(sbuff);
            firstToken = stk.nextToken();

            // Commands are matched by prefix on the upper-cased line, and the first match wins. A
            // new keyword that begins with an earlier one (for example, anything starting with
            // END) would be taken as the earlier command. Keywords written with a trailing space
            // need an argument; without one the line falls through to "Invalid sequence command".
            if (sbuff.toUpperCase().indexOf("ADCSHORT") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                // 18 steps of 8 s each gives 144000 ms.
                millis += 8000 * 18;
            }
            else if (sbuff.toUpperCase().indexOf("CALDAC") == 0) {
                if (stk.countTokens() == 3) {
                    millis += 656000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("CMRR") == 0) {
                if (stk.countTokens() == 5) {
                    int n = Misc.atoi(stk.nextToken());
                    double fMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    if (fMin <= 20.0 || fMin >= 140.0 || aMin <= 20.0 || aMin >= 140.0) {
                        valid = false;
                    }
                    else if (fMax <= 20.0 || fMax >= 140.0 || aMax <= 20.0 ||
                        aMax >= 140.0) {
                        valid = false;
                    }
                    else {
                        // The time is n + 10 cycles of 8 s plus 90 s. For n = 50 that is 60 * 8000
                        // + 90000 = 570000 ms (9.5 min). All four limits must lie strictly between
                        // 20 and 140.
                        millis += (n + 10) * 8 * 1000 + 90 * 1000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("DEVICES") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 120000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("END") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("FESTART") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 2000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("FETESTMODE") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 450000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("FEVERIFY") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 2000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HIGH1RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("HIGH8RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("HIGH1SPAN") == 0) {
                if (stk.countTokens() == 4) {
                    double fMin = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    // The span limits must lie strictly between 0 and 100, and the same rule holds
                    // for HIGH8SPAN and LOW8SPAN.
                    if (fMin <= 0.0 || fMin >= 100.0 || aMin <= 0.0 || aMin >= 100.0) {
                        valid = false;
                    }
                    else if (fMax <= 0.0 || fMax >= 100.0 || aMax <= 0.0 ||
                        aMax >= 100.0) {
                        valid = false;
                    }
                    else {
                        millis += 100000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HIGH8SPAN") == 0) {
                if (stk.countTokens() == 4) {
                    double fMin = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    if (fMin <= 0.0 || fMin >= 100.0 || aMin <= 0.0 || aMin >= 100.0) {
                        valid = false;
                    }
                    else if (fMax <= 0.0 || fMax >= 100.0 || aMax <= 0.0 ||
                        aMax >= 100.0) {
                        valid = false;
                    }
                    else {
                        millis += 100000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HIGHRES") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("ISOPWR") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 140000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("LOW8RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("LOW64RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("LOW128RANGE") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("LOW8SPAN") == 0) {
                if (stk.countTokens() == 4) {
                    double fMin = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    if (fMin <= 0.0 || fMin >= 100.0 || aMin <= 0.0 || aMin >= 100.0) {
                        valid = false;
                    }
                    else if (fMax <= 0.0 || fMax >= 100.0 || aMax <= 0.0 ||
                        aMax >= 100.0) {
                        valid = false;
                    }
                    else {
                        millis += 100000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("LOWRES") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 90000;
            }
            else if (sbuff.toUpperCase().indexOf("MEMTEST") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 30 * 60 * 1000;
            }
            else if (sbuff.toUpperCase().indexOf("MPOSSHORT") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 282000;
            }
            else if (sbuff.toUpperCase().indexOf("MPOSSPAN") == 0) {
                if (stk.countTokens() > 0) {
                    valid = false;
                }
                millis += 100000;
            }
            else if (sbuff.toUpperCase().indexOf("NOISETEST ") == 0) {
                // Takes four or five arguments. mode must be 1 or 100, count must be above 30, and
                // both levels must be above 40. The estimate is count seconds.
                if (stk.countTokens() >= 4) {
                    int x5 = stk.countTokens();
                    int mode = Misc.atoi(stk.nextToken());
                    int count = Misc.atoi(stk.nextToken());
                    double x2 = Misc.atod(stk.nextToken());
                    double x3 = Misc.atod(stk.nextToken());
                    int n5 = 0;
                    if (x5 == 5) {
                        n5 = Misc.atoi(stk.nextToken());
                    }
                    if (mode != 1 && mode != 100) {
                        valid = false;
                    }
                    else if (count <= 30) {
                        valid = false;
                    }
                    else if (x2 <= 40.00 || x3 <= 40.00) {
                        valid = false;
                    }
                    else {
                        millis += count * 1000;
                    }
                }
                else {
                    valid = false;
                }

            }
            else if (sbuff.toUpperCase().indexOf("NTZLIMIT ") == 0) {
                if (stk.countTokens() == 1) {
                    String s = validateNumber(stk.nextToken(), false);
                    if (s == null) {
                        valid = false;
                        // The break leaves the scan loop at once, and the invalid-command message
                        // below still reports this line.
                        break;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("VCOVKI ") == 0) {
                if (stk.countTokens() == 5) {
                    int n = Misc.atoi(stk.nextToken());
                    double fMin = Misc.atod(stk.nextToken());
                    double fMax = Misc.atod(stk.nextToken());
                    double aMin = Misc.atod(stk.nextToken());
                    double aMax = Misc.atod(stk.nextToken());
                    // n is in seconds and must be at least 600; n = 600 adds 10 minutes.
                    if (n < 600) {
                        valid = false;
                    }
                    else {
                        millis += n * 1000;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("POWEROFF") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 600000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("REBOOT") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 180000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SENSORCTRL") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 450000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SENSORPWR") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 45000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SLEEP ") == 0) {
                if (stk.countTokens() == 1) {
                    StringTokenizer stk3 = new StringTokenizer(stk.nextToken(), ":");
                    if (stk3.countTokens() == 2) {
                        String h = validateNumber(stk3.nextToken(), false);
                        String m = validateNumber(stk3.nextToken(), false);
                        if (h == null || m == null) {
                            valid = false;
                        }
                        else {
                            // The argument is h:m. For example, 1:30 gives (60 + 30) * 60 * 1000 =
                            // 5400000 ms.
                            millis += (Misc.atoi(h) * 60 + Misc.atoi(m)) * 60 * 1000;
                        }
                    }
                    else {
                        valid = false;
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("SUBTITLE ") == 0) {
                if (stk.countTokens() < 1) {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("RAMP ") == 0) {
                if (stk.countTokens() == 3) {
                    int startTemp = 0;
                    int stopTemp = 0;
                    int ramp = 0;
                    String startStr = stk.nextToken();
                    if (validateNumber(startStr, true) == null) {
                        valid = false;
                    }
                    String stopStr = stk.nextToken();
                    if (validateNumber(stopStr, true) == null) {
                        valid = false;
                    }
                    String rampStr = stk.nextToken();
                    if (validateNumber(rampStr, true) == null) {
                        valid = false;
                    }
                    if (valid) {
                        startTemp = Misc.atoi(startStr);
                        stopTemp = Misc.atoi(stopStr);
                        ramp = Misc.atoi(rampStr);
                        // The time is the temperature span times ramp seconds per degree. From -20
                        // to 60 at 30 that is 80 * 30 * 1000 = 2400000 ms (40 min). The direction
                        // of the ramp does not matter.
                        millis += (long) (Math.abs(stopTemp - startTemp) * ramp * 1000);
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("TCXO_BORN") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 15000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("TEMP ") == 0) {
                if (stk.countTokens() == 1) {
                    String s = stk.nextToken();
                    if (validateNumber(s, true) == null) {
                        // Accepts either a number (sign allowed) or the words on or off. It adds
                        // no time.
                        if (!s.equalsIgnoreCase("off") &&
                            !s.equalsIgnoreCase("on")) {
                            valid = false;
                        }
                    }
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("USB1TEST") == 0) {
                if (stk.countTokens() == 0) {
                    millis += 120000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("WAITGPS ") == 0) {
                if (stk.countTokens() < 2) {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("WIFI") == 0) {
                if (stk.countTokens() == 1) {
                    String s = stk.nextToken();
                    // Accepts a number from 0 to 20 or the word off. Any other word ends the scan
                    // immediately.
                    if (validateNumber(s, false) == null) {
                        if (!s.equalsIgnoreCase("off")) {
                            valid = false;
                            break;
                        }
                    }
                    else {
                        int n = 0;
                        n = Misc.atoi(s);
                        if (n < 0 || n > 20) {
                            valid = false;
                        }
                    }
                    millis += 10000;
                }
                else {
                    valid = false;
                }
            }
            else if (sbuff.toUpperCase().indexOf("HUMIDITY") == 0) {
                if (stk.countTokens() < 1) {
                    valid = false;
                }
                else {
                    millis += 5000;
                }
            }
            else {
                // valid2 is cleared so the status line does not repeat an error already shown in a
                // dialog.
                GUI.error("Invalid sequence command: " + sbuff);
                valid = false;
                valid2 = false;
            }
        }

        try {
            inBlank.close();
        } catch (IOException ex) {
        }

        // With no test started (_testStartTime is 0), this shows the whole estimate. Otherwise it
        // shows the estimate minus the time elapsed, and a negative value means the run is past
        // its estimate.
        if (valid) {
            if (_testStartTime == 0) {
                GUI.info("Estimated run time: " + timeToHHMM(millis) + " (hh:mm)");
            }
            else {
                long mil = millis - (System.currentTimeMillis() - _testStartTime);
                if (mil >= 0) {
                    GUI.info("Test should complete in: " + timeToHHMM(mil) + " (hh:mm)");
                }
                else {
                    GUI.info("Test should have completed: " + timeToHHMM( -mil) +
                        " (hh:mm) ago");
                }
            }
        }
        else {
            if (valid2 == true) {
                // sbuff and firstToken still hold the line that failed, because the loop stops
                // right after it.
                statusMsg("Invalid " + firstToken + " command: " + sbuff);
            }
        }
    }

    /**
     * The shared port list is rebuilt with serial-port names only, and this happens before the
     * DiscoveryWorker starts, so the worker sees this scan's list.
     */
    void discoverButton_actionPerformed(ActionEvent e) {
        _commPortList = new Vector();
        Enumeration portList = gnu.io.CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId;
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            switch (portId.getPortType()) {
                case CommPortIdentifier.PORT_SERIAL:
                    _commPortList.add(portId.getName());
                    break;
            }
        }
        new DiscoveryWorker(this).start();
    }

    void allLBBButton_actionPerformed(ActionEvent e) {
        GUI.info("510xxxx and 518xxxx LBBs supported.\n" +
                 "An entry like 47 will become 5180047\n" +
                 "while 012 will become 5100012");
        for (int k = 0; k < Q8BTestUnit.count(); ++k) {
            String str = GUI.getString("Low 2 digits of LBB SN",
                                       Q8BTestUnit.getSN(k));
            Q8BTestUnit unit = Q8BTestUnit.getUnit(k);
            // A three-character entry starting with 0 gets the 510 prefix ("012" becomes 5100012).
            // Any other entry gets the 518 prefix ("47" becomes 5180047).
            if (str.length() == 3 && str.startsWith("0")) {
                unit.setLBBSN("5100" + str);
            }
            else {
                unit.setLBBSN("51800" + str);
            }
        }
        updateGUIDisplay(jScrollPane1);
    }

    void allCOMButton_actionPerformed(ActionEvent e) {

        // The polling runs off the Swing event thread so that the 2 s sleeps do not freeze the
        // GUI. The units are tested one at a time, and the loop moves to the next unit only when
        // _comFindState leaves 0 with a non-negative value.
        new Thread(new Runnable() {
            public void run() {
                for (int k = 0; k < Q8BTestUnit.count(); ++k) {
                    _comFindState = 0;
                    startAComTest(k);
                    while (_comFindState == 0) {
                        Misc.sleep(2000);
                    }
                    if (_comFindState < 0) {
                        break;
                    }
                }
                updateGUIDisplay(jScrollPane1);
            }
        }).start();
    }

    void startButton_actionPerformed(ActionEvent e) {
        // RelayCycles defaults to 0 when the config has no value. The start time is recorded
        // before the worker starts, so Scan can measure elapsed time.
        _relayCycles = _cfg.getInt("RelayCycles", 0);
        _testStartTime = System.currentTimeMillis();
        _batchTestWorker = new BatchTestWorker(this, this);
        _batchTestWorker.start();
        statusMsg("Test running");
    }

    void abortButton_actionPerformed(ActionEvent e) {
        if (_batchTestWorker != null) {
            System.out.println("ABORT button");
            _batchTestWorker.abortTest(0);
            statusMsg("Test aborted");
        }
        // This is reset even when no worker exists, so Scan goes back to showing the full
        // estimate.
        _testStartTime = 0;
    }

    void setupButton_actionPerformed(ActionEvent e) {
        File cfgFile = new File("Q8Test.ped");
        if (!cfgFile.exists()) {
            GUI.error("Q8Test.ped does not exist!");
            return;
        }
        ParamEditor pEdit = new ParamEditor(this._testGUI,
                                            "Q8 Chamber Test Parameter Editor",
                                            "Q8Test.ped",
                                            this._cfgName);
        // The config is reread only when the editor was not cancelled. A read error leaves the
        // editor closed with no message.
        if (!pEdit.isCancelled()) {
            try {
                _cfg.read();
            }
            catch (IOException ioe) {
            }
        }
    }

    void aboutButton_actionPerformed(ActionEvent e) {
        GUI.info("Q8Test - v" + _version +
                 "\nCopyright (c) 2020-2023, Example Instruments, Inc.");
    }

    /**
     * Returns s when every character is a digit or '.', plus '+' or '-' when includeMinus is true;
     * otherwise it returns null. Only the character set is checked, not the order or count of
     * characters, so "1.2" and "1-2" both pass.
     */
    String validateNumber(String s, boolean includeMinus) {
        char ch;
        for (int k = 0; k < s.length(); ++k) {
            ch = s.charAt(k);
            if (ch < '0' || ch > '9') {
                if (ch != '.') {
                    if (includeMinus) {
                        if (ch != '-' && ch != '+') {
                            return null;
                        }
                    }
                    else {
                        return null;
                    }
                }
            }
        }
        return s;
    }
    /**
     * Returns false only when running settemp throws. With IgnoreChamber set, no command is run
     * and the result is true.
     */
    boolean setTheTemperature(String temp) {
        if (!_cfg.getBoolean("IgnoreChamber", false)) {
            try {
                SystemCall.run("settemp " + temp, false);
            }
            catch (Exception e) {
                UserMsg.error("*** Can't set temperature: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * A time of 0 gives "none". Other times are formatted as "Mon D, YYYY  HH:MM:SS.mmm", in local
     * time or GMT depending on the flag.
     */
    public static String convertTime(long t, boolean local) {
        if (t == 0L) {
            return "none";
        }
        GregorianCalendar cal;
        if (local) {
            cal = new LocalCalendar(t);
        }
        else {
            cal = new GMTCalendar(t);
        }
        StringBuffer out = new StringBuffer();
        String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
        // Calendar.MONTH is zero-based, so month 2 gives offset 6, and the three characters there
        // are "Mar".
        int i = cal.get(Calendar.MONTH) * 3;
        out.append(MONTHS.substring(i, i + 3));
        out.append(" " + cal.get(Calendar.DATE));
        out.append(", " + cal.get(Calendar.YEAR));
        out.append("  " + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
        out.append(":" + Misc.itoa(cal.get(Calendar.MINUTE), 2));
        out.append(":" + Misc.itoa(cal.get(Calendar.SECOND), 2));
        out.append("." + Misc.itoa(cal.get(Calendar.MILLISECOND), 3));
        return out.toString();
    }

  //====================================================
  // Time to string in HH:MM
  //====================================================
  String timeToHHMM(long mSecs) {
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(0);
    // Two-digit zero padding without grouping, so large hour counts print without separators.
    df.setMinimumIntegerDigits(2);
    df.setGroupingUsed(false);
    String sign = "";
    if (mSecs < 0) {sign = "-"; mSecs = -mSecs;}
    // Rounded to the nearest minute
    long roundedMins = ((mSecs+500)/1000+30)/60;
    long minsSincePrevHour = roundedMins-(roundedMins/60)*60;
    String sMins = ":" + df.format(minsSincePrevHour);
    long hours = roundedMins/60;
    return sign + df.format(hours) + sMins;
  }
  
  //====================================================
  // Time to string in HH:MM:SS
  //====================================================
  String timeToHHMMSS(long mSecs) {
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(0);
    df.setMinimumIntegerDigits(2);
    df.setGroupingUsed(false);
    String sign = "";
    if (mSecs < 0) {sign = "-"; mSecs = -mSecs;}
    long rounded = (mSecs+500)/1000;
    long secsSincePrevMinute = rounded-(rounded/60)*60;
    String sSecs = ":" + df.format(secsSincePrevMinute);
    long minsSincePrevHour = rounded/60;
    // e.g. 3,661,400 ms rounds to 3661 s, giving "01:01:01". Hours do not wrap at 24.
    minsSincePrevHour = minsSincePrevHour-(minsSincePrevHour/60)*60;
    String sMins = ":" + df.format(minsSincePrevHour);
    long hours = rounded/(60*60);
    return sign + df.format(hours) + sMins + sSecs;
  }
  
  //====================================================
  // Status message on the form
  //====================================================
  void statusMsg(String msg) {
    statusBar.setText(msg);
  }
  
  //====================================================
  // Script message on the form
  //====================================================
  void scriptMsg(String msg) {
    scriptBar.setText(msg);
  }
  
  //====================================================
  // Initialise the GUI for a test
  //====================================================
  void initGUIForTest() {
    textArea.setText(""); // Clear GUI
  }
  
  //====================================================
  // Write something to GUI
  //====================================================
  void addToGUI(String msg) {                 
    // Appends the message as its own line and scrolls the view.
    textArea.append(msg); 
    textArea.append(System.getProperty("line.separator"));                  
    kScroller.scroll();
  }
  
  
  //====================================================
  // Update the display for the whole GUI
  //====================================================
  void updateGUIDisplay(JScrollPane jScrollPane1) {
    boolean testInProgress = false;
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    JPanel table = new JPanel();
    GridLayout gl = new GridLayout();
    Font boldFont = new Font("Dialog", Font.BOLD, 14);
    gl.setHgap(4);
    gl.setVgap(1);
    // With rows fixed and no column count set, GridLayout derives the columns from the cell count.
    // The header row and every unit row must therefore add the same number of cells (11, or 13
    // with LBBViaSerial). The blank label pads the header to match.
    gl.setRows(Q8BTestUnit.count()+1);
    table.setLayout(gl);
    JLabel item1Label = new JLabel("Eth0"); item1Label.setFont(boldFont); table.add(item1Label);
    JLabel item2Label = new JLabel("S/N"); item2Label.setFont(boldFont); table.add(item2Label);
    JLabel item3Label = new JLabel("ESN"); item3Label.setFont(boldFont); table.add(item3Label);
    JLabel item4Label = new JLabel("LBB SN"); item4Label.setFont(boldFont); table.add(item4Label);
    // _cfg must be set before this is called.
    if (_cfg.getBoolean("LBBViaSerial", false)) {
      JLabel item5Label = new JLabel("LBB COM");  item5Label.setFont(boldFont); table.add(item5Label);
      JLabel item6Label = new JLabel("COM Find"); item6Label.setFont(boldFont); table.add(item6Label);
    }
    JLabel item7Label = new JLabel("Info"); item7Label.setFont(boldFont); table.add(item7Label);
    JLabel item8Label = new JLabel("Comm Test"); item8Label.setFont(boldFont); table.add(item8Label);
    JLabel item9Label = new JLabel("Testing"); item9Label.setFont(boldFont); table.add(item9Label);
    JLabel item10Label = new JLabel("Actions"); item10Label.setFont(boldFont); table.add(item10Label);
    
    JLabel item11Label = new JLabel("Throw out"); item11Label.setFont(boldFont); table.add(item11Label);
    JLabel item12Label = new JLabel("Resurrect"); item12Label.setFont(boldFont); table.add(item12Label);
    
    
    JLabel blankLabel = new JLabel(""); table.add(blankLabel);
    for (int i = 0; i < Q8BTestUnit.count(); i++) {
      table.add(new JLabel(Q8BTestUnit.getEth1(i)));
      table.add(new JLabel(Q8BTestUnit.getSN(i)));
      table.add(new JLabel(Q8BTestUnit.getESN(i)));
      table.add(Q8BTestUnit.currentLBB(i));
      if (_cfg.getBoolean("LBBViaSerial", false)) {
        table.add(new JLabel(Q8BTestUnit.getCommPort(i)));
        table.add(Q8BTestUnit.comFindButton(i)); 
        // Per-unit buttons are locked while a batch run is active or that unit is testing. Fail
        // and heal are enabled only during a batch run.
        Q8BTestUnit.comFindButton(i).setEnabled(_batchTestWorker == null && !Q8BTestUnit.testInProgress(i));
      }
      table.add(Q8BTestUnit.infoButton(i)); 
      if (Q8BTestUnit.testInProgress(i)) testInProgress = true;
      table.add(Q8BTestUnit.testButton(i));
      Q8BTestUnit.testButton(i).setEnabled(_batchTestWorker == null && !Q8BTestUnit.testInProgress(i));
      JLabel ctLabel = new JLabel(Q8BTestUnit.currentTest(i).getText());
      ctLabel.setBackground(Color.black);
      ctLabel.setForeground(Color.blue);
      Q8BTestUnit.setCurrentTestLabel(i, ctLabel);
      table.add(ctLabel); 
      JLabel ecLabel = new JLabel(""+Q8BTestUnit.getUnit(i)._errorCount);
      ecLabel.setBackground(Color.black);
      ecLabel.setForeground(Color.black);
      Q8BTestUnit.setErrorCountLabel(i, ecLabel);
      table.add(ecLabel);
      table.add(Q8BTestUnit.failButton(i));
      Q8BTestUnit.failButton(i).setEnabled(_batchTestWorker != null);
      table.add(Q8BTestUnit.healButton(i));
      Q8BTestUnit.healButton(i).setEnabled(_batchTestWorker != null);
      table.add(Q8BTestUnit.removeButton(i));
      Q8BTestUnit.removeButton(i).setEnabled(_batchTestWorker == null && !Q8BTestUnit.testInProgress(i));
     }
 
    // One unit under test is enough to lock the global buttons.
    _discoverButton.setEnabled(_batchTestWorker == null && !testInProgress);
    _startButton.setEnabled(_batchTestWorker == null && !testInProgress);
    _allLBBButton.setEnabled(_batchTestWorker == null && !testInProgress);
    _allCOMButton.setEnabled(_batchTestWorker == null && !testInProgress);
    panel.add(table);
    // Adding to the viewport replaces the previous view with the rebuilt table.
    jScrollPane1.getViewport().add(panel, null);
  }
  
  //====================================================
  // Extract some data points from a dataset
  //====================================================
  DataSet extract(DataSet ds, int start, int n, int total) {
    // Always returns n*total points starting at index start. Points past the end of ds are zero,
    // and values are truncated to int.
    int count = n*total;
    int[] data = new int[count]; 
    int ix = 0;
    int totalPoints = ds.points();
    while (count > 0) {
      if (start < totalPoints) data[ix] = (int)ds.valueAt(start++);
      else data[ix] = 0;
      ix++;
      count--;
    }
    return new DataSet(data);
  }
  
  //====================================================
  // For debugging
  //====================================================
  void debugSampleOutput(DataSet ds) {
    int cnt = 0;
    for (int i = 0; i < ds.points(); i++) {
      System.out.print(ds.valueAt(i) + " ");
      cnt++;
      // Ten values per line, ending with a newline for any partial last line.
      if (cnt >= 10) {cnt = 0; System.out.println("");}
    }
    if (cnt > 0) System.out.println("");
  }
  
  //====================================================
  // Get data sets for all channels for the unit 
  //====================================================
  DataSet[] getData(String unit, String[] chanArray, double rate, long capStart, int secs, int testLength) {
    // The gap count is static and reset on each call, so it reflects only the latest extraction.
    _ntGaps = 0;
    statusMsg("Waiting for data");
    System.out.println("Data extraction: " + unit + " - " + capStart);
    // The capture start is rounded up to a whole second, e.g. 1,000,250 becomes 1,001,000.
    capStart = ((capStart+999)/1000)*1000;
    // Timeout is the test length + 2 hours
    long endTime = System.currentTimeMillis() + (2*60*60 + testLength)*1000;
    DataSet[] dArray = new DataSet[chanArray.length];
    int[] pointNums = new int[chanArray.length];
    long[] lastPrevSampleStartMSecs = new long[chanArray.length];
    long[] lastPrevSampleStopMSecs = new long[chanArray.length];
    int[] lastPrevSampleNPoints = new int[chanArray.length];
    long[] curLastTimeAdded = new long[chanArray.length];
    int ix;
    int totalToExtract = 0;
    long latestBlockTime = 0;
    // The number of points per channel, truncated, e.g. 50 sps for 600 s gives 30000.
    totalToExtract = (int)(rate * secs);
    // We make these arrays big so that no danger of out of bounds
    int[][] pdata = new int[chanArray.length][totalToExtract+100];
    for (int i = 0; i < chanArray.length; i++) {
      pointNums[i] = 0; // Nothing collected
      lastPrevSampleStartMSecs[i] = 0l;
      lastPrevSampleStopMSecs[i] = 0l;
      lastPrevSampleNPoints[i] = 0;
      curLastTimeAdded[i] = 0; // Nothing collected
    }
    while (true) {
      // Get the data files for the unit
      String Q8Exe = _cfg.getValue("Q8Dir", "C:\\Q8\\");
      String ProgDir = _cfg.getValue("Q8Programs", "C:\\Q8\\Programs\\");
      File fileDir = new File(Q8Exe + "Units" + File.separator + unit + "_1" + File.separator + "DATA");
      if (fileDir != null) {
          File[] listFiles = fileDir.listFiles();
          if (listFiles != null) {
          // Sort the file names
          String[] fNames = new String[listFiles.length];
          // Preset the file names
          for (int i = 0; i < listFiles.length; i++) fNames[i] = listFiles[i].getAbsolutePath();
          // Bubble sort (small numbers)
          boolean more = true;
          // Files are handled in ascending path order, so sample order depends on names sorting
          // chronologically.
          while (more) {
            more = false;
            for (int i = 0; i < listFiles.length-1; i++) {
              String f1 = fNames[i];
              String f2 = fNames[i+1];
              if (f1.compareTo(f2) > 0) {fNames[i] = f2; fNames[i+1] = f1; more = true;}
            }
          }
          // Go through all the files in name order
          for (int i = 0; i < listFiles.length; i++) {
            String fName = fNames[i];
            String cName = Q8Exe + unit + ".txt";
            // The previous output is removed so a failed conversion cannot leave stale text to be
            // read. A missing file then raises an IOException below, which is ignored, and the
            // channel gets nothing from this file.
            if ((new File(cName)).exists()) (new File(cName)).delete();
            long fileSize = (new File(fName)).length();
            boolean processIt = true;
            Q8ChamberFileDetails fd = (Q8ChamberFileDetails)_fileDetails.get(fName);
            // Skip an unchanged file whose data all ends before the capture start
            if (fd != null) {
              if (fd.fileSize()==fileSize && capStart > fd.latestTime()) {
                processIt = false;
              }
            }
            if (processIt) {
              // Run a program to extract the data to text
              String[] cmd = {
                "TEMP",  
                "TEMP", 
                "TEMP",
                "TEMP"
              };
              cmd[0] = ProgDir + "mseed2ascii.exe";
              cmd[1] = "-o"; cmd[2] = '\"' + cName + '\"'; cmd[3] = '\"' + fName + '\"';
              try {

                String appCmd = cmd[0] + " " + cmd[1] + " " + cmd[2] + " " + cmd[3];
                String batchFile = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
                File batchFL = new File(batchFile);
                if (batchFL.exists()) batchFL.delete();
                FileWriter fw = new FileWriter(batchFile);
                // start /WAIT makes the batch file wait until the converter exits before the text
                // output is read. The paths are quoted so that spaces survive.
                fw.write("start /WAIT " + appCmd);
                fw.close();
                SystemCall.run(batchFile, true);
                latestBlockTime = 0l;
              } catch (Exception ex) {
                System.err.println("Extraction fail: " + ex.toString());
                // Any failure to launch the converter abandons the whole collection, with null.
                return null;
              }
              for (ix = 0; ix < chanArray.length; ix++) {
                // Only read channels that still need data
                if (pointNums[ix] < totalToExtract) {
                  int samplesToRead = 0;
                  BufferedReader textFile = null;
                  String line;
                  try {
                    textFile = new BufferedReader(new FileReader(cName));
                    // Non-header lines, including the samples of blocks for other channels or
                    // skipped blocks, fail the TIMESERIES test and are passed over.
                    while ((line = textFile.readLine()) != null) {
                      // Header format:
                      // TIMESERIES 0001_01_STXN_H3_R_D, 52969 samples, 50 sps, 2012-05-26T16:03:11.110000, TSPAIR, INTEGER, Counts
                      if (line.startsWith("TIMESERIES")) {
                        StringTokenizer st1 = new StringTokenizer(line);
                        if (st1.countTokens() >= 7) {
                          String junk = st1.nextToken();
                          String seriesName = st1.nextToken();
                          int npoints = Misc.atoi(st1.nextToken());
                          junk = st1.nextToken();
                          junk = st1.nextToken();
                          junk = st1.nextToken();
                          String timeStr = st1.nextToken();
                          st1 = new StringTokenizer(seriesName, "_");
                          if (st1.countTokens() >= 4) {
                            junk = st1.nextToken();
                            junk = st1.nextToken();
                            String chName = st1.nextToken();
                            junk = st1.nextToken();
                            if (chName.equalsIgnoreCase(chanArray[ix])) {
                              st1 = new StringTokenizer(timeStr, "-T:");
                              if (st1.countTokens() >= 6) {
                                int year = Misc.atoi(st1.nextToken());
                                int month = Misc.atoi(st1.nextToken());
                                int date = Misc.atoi(st1.nextToken());
                                int hrs = Misc.atoi(st1.nextToken());
                                int minutes = Misc.atoi(st1.nextToken());
                                double seconds = Misc.atod(st1.nextToken());
                                
                                // Header times are UTC. Every field is set, including
                                // milliseconds, so nothing is kept from the current time.
                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month-1);
                                cal.set(Calendar.DATE, date);
                                cal.set(Calendar.HOUR_OF_DAY, hrs);
                                cal.set(Calendar.MINUTE, minutes);
                                long msec = Math.round(seconds*1000);
                                cal.set(Calendar.SECOND, (int)(msec/1000));
                                cal.set(Calendar.MILLISECOND, (int)(msec%1000));
                                long sampleStartTime = cal.getTime().getTime(); // GMT!!
                                // The sample period is 1000/rate truncated to whole milliseconds.
                                // At 50 sps a 52969-sample block ends 52968 * 20 = 1,059,360 ms
                                // after its start.
                                long sampleStopTime = sampleStartTime + (long)(npoints-1)*(long)(1000/rate);
                                // Save the last time
                                if (sampleStopTime > latestBlockTime) latestBlockTime = sampleStopTime;
                                samplesToRead = 0;
                                // Don't write any if too early
                                if (sampleStopTime >= capStart) {
                                  // Skip a block already taken from an earlier file
                                  if (
                                    !(sampleStopTime <= lastPrevSampleStopMSecs[ix] && npoints <= lastPrevSampleNPoints[ix])
                                  ) { 
                                    // Check for a gap before adding to data array
                                    if (lastPrevSampleStopMSecs[ix] != 0l) {
                                      // A new block counts as a gap when its start is at least
                                      // half a sample period from where the previous block should
                                      // have continued. At 50 sps the period is 20 ms: a previous
                                      // stop of 1,000,000 expects 1,001,020 minus 1,000 =
                                      // 1,000,020, so a start of 1,000,035 (off by 15, at least
                                      // 10) is counted. Overlaps count too, because of the
                                      // absolute value.
                                      if (lastPrevSampleStartMSecs[ix] != sampleStartTime) {
                                        long expectedStart = lastPrevSampleStopMSecs[ix] + (long)(1000/rate);
                                        long psiDiff = Math.abs(expectedStart - sampleStartTime); 
                                        if (psiDiff >= (long)(1000/rate)/2) {
                                          _ntGaps++;
                                        }
                                        
                                      } 
                                    }           
                                    lastPrevSampleStartMSecs[ix] = sampleStartTime;
                                    lastPrevSampleStopMSecs[ix] = sampleStopTime;
                                    lastPrevSampleNPoints[ix] = npoints;
                                    samplesToRead = npoints;
                                    // Read the block's samples
                                    int[] sFile = new int[samplesToRead];
                                    int pos;
                                    for (pos = 0; pos < samplesToRead; pos++) {
                                      if ((line=textFile.readLine()) != null) sFile[pos] = Misc.atoi(line);
                                      else {
                                        System.err.println("End of samples unexpectedly looking for " + chName);
                                        // A block shorter than its header count abandons the whole
                                        // collection, with null.
                                        return null;
                                      }
                                    }
                                    int addPos = pointNums[ix];
                                    long sampleTime2 = sampleStartTime;
                                    for (int xx = 0; xx < sFile.length; xx++) {
                                      if (sampleTime2 >= capStart) {
                                        // Samples older than the last one appended for this
                                        // channel are dropped, so overlapping blocks only add
                                        // newer data. The break keeps addPos within
                                        // totalToExtract, well inside the extra 100 slots of
                                        // pdata.
                                        if (sampleTime2 >= curLastTimeAdded[ix]) {
                                          pdata[ix][addPos++] = sFile[xx];
                                          curLastTimeAdded[ix] = sampleTime2;
                                          if (addPos >= totalToExtract) break;
                                        }
                                      }
                                      sampleTime2 += (long)(1000/rate);
                                    }
                                    pointNums[ix] = addPos;
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  } catch (IOException ioe) {
                  } finally { if (textFile != null) { try {textFile.close();} catch (IOException ioe) { } textFile = null;}}
                }
              }
              // Update the last time for this file and size
              _fileDetails.put(fName, new Q8ChamberFileDetails(latestBlockTime, fileSize, System.currentTimeMillis()));
              // Check if all the channel buffers are full
              boolean allFull = true;
              for (ix = 0; ix < chanArray.length; ix++) {
                if (pointNums[ix] < totalToExtract) {allFull = false; break;}
              }
              // Completion is checked after each converted file, so data is returned as soon as
              // every channel holds totalToExtract points, even if more files remain.
              if (allFull) {
                for (ix = 0; ix < chanArray.length; ix++) {
                  dArray[ix] = new DataSet(pdata[ix], totalToExtract);
                  // Find the peak values
                  int maxVal = -10000000;
                  int maxPos = 0;
                  int minVal = 10000000;
                  int minPos = 0;
                  for (int p = 0; p < totalToExtract; p++) {
                    int value = pdata[ix][p];
                    if (value > maxVal) {maxVal = value; maxPos = p;}
                    if (value < minVal) {minVal = value; minPos = p;}
                  }
                  System.out.println("Peaks: Ch" + (ix+1) + " " + capStart + " " + minPos + ":" + minVal + " " + maxPos + ":" + maxVal);
                }
                statusMsg("Got data");
                return dArray;
              }
            }
          }
        }
      }
      if (System.currentTimeMillis() > endTime) {
        statusMsg("Data timeout");
        System.out.println("* Data extraction timeout: " + unit);
        return null;
      }
      // Report progress using the shortest channel
      int minLen = Integer.MAX_VALUE;
      for (ix = 0; ix < chanArray.length; ix++) {
        if (pointNums[ix] < minLen) minLen = pointNums[ix];
      }
      statusMsg("Collecting " + minLen + "/" + totalToExtract);
      // Waits 30 s between passes over the data directory.
      for (ix = 0; ix < 30; ix++) Misc.sleep((long)1000);  
    }
 }

	// process the reports for an entire batch
	void processReports(String batchDir)
	{
		// open a configuration file
		ConfigFile unitDirsCfg = new ConfigFile(batchDir + File.separator
				+ "unitdirs.cfg");

		// try to read configuration
		try
		{
			unitDirsCfg.read();
		}
		catch (IOException e)
		{
			GUI.error("Intermediate batch data not found");
			return;
		}

		// initialize temporary variables
		String di, line, dir, udir, sn, lbb, esn, eth1;
		File fr;
		DataSet[] ds;
		Vector[] errors;
		Vector[] warnings;
		BufferedWriter repFile;
		BufferedWriter unitFile;
		BufferedReader stepFile;

		// initialize reference value variables
		double HiRange = 20;
		// Full scale 20 over 2^23 counts, about 2.384e-6 per count. HiRange and HiLSB are shared
		// by every step of every unit. Range steps and several tests overwrite them, and NOISETEST
		// and VCOVKI scale by whatever the last step left; after a CMRR step, for example, they
		// stay at 2.5 and about 2.98e-7.
		double HiLSB = HiRange / (1 << 23);
		// Natural log of 10; dividing a natural log by it gives log10, so 20 * ln(x) / LogScale is
		// a level in dB.
		double LogScale = Math.log(10);

		// get information from unitdirs file
		long startTime 			= unitDirsCfg.getLong("StartTime",0);
		long endTime 			= unitDirsCfg.getLong("EndTime",0);
		// A missing key yields 0 and prints as "0 to 0"; only Integer.MAX_VALUE is shown as N/A.
		int lowTemp 			= unitDirsCfg.getInt("LowTemp",0);
		int highTemp 			= unitDirsCfg.getInt("HighTemp",0);
		// An aborted batch still produces full reports; error-free units are then listed as
		// aborted rather than passed.
		boolean aborted 		= unitDirsCfg.getBoolean("Aborted",false);

		// The report folder is named from the batch start time, so processing the same batch twice
		// lands on the same folder and stops at the existence check below.
		LocalCalendar utcDay = new LocalCalendar(startTime);
		String nowStr = utcDay.toFileName();
		// Same base path as the unit folders, the unit reports and the script copy below; they
		// must stay in step.
		dir = _cfg.getValue("ReportDir", "C:\\Temp\\")
				+ File.separatorChar + nowStr;

		// check if directory already exists
		if ((new File(dir)).exists())
		{
			GUI.error("Report directory " + dir + " already exists!");
			return;
		}

		// make the directory
		(new File(dir)).mkdirs();

		// Counts consecutive UnitSN1, UnitSN2, ... keys and stops at the first gap, so UnitSN3 is
		// never seen if UnitSN2 is missing. The error and warning arrays are sized from this
		// count, and the unit loop stops at the same gap, so its index stays inside them.
		int unitCount = 0;
		while (unitDirsCfg.getValue("UnitSN" + (unitCount + 1)) != null)
		{
			unitCount++;
		}

		// report generation per unit
		errors = new Vector[unitCount];
		warnings = new Vector[unitCount];
		int i = 0;

		String passedUnits = "";
		String failedUnits = "";
		String reviewUnits = "";

		// i serves as the key suffix minus one, as the index into errors and warnings, and as the
		// unit index passed to Q8BTestUnit.
		while (true)
		{
			// get information from unitdirs file
			sn = unitDirsCfg.getValue("UnitSN" + (i + 1));
			esn = unitDirsCfg.getValue("UnitESN" + (i + 1));
			eth1 = unitDirsCfg.getValue("UnitEth1" + (i + 1));
			lbb = unitDirsCfg.getValue("UnitLBB" + (i + 1));

			if (sn == null)
			{
				break;
			}

			// open the LBB configuration file
			String dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");

			if (!dbDir.endsWith(File.separator))
			{
				dbDir += File.separator;
			}

			// A missing UnitLBB key gives the file name LBB_null.cfg through string concatenation.
			ConfigFile unitCfg = new ConfigFile(dbDir + "LBB_" + lbb + ".cfg");

			// try to read configuration
			try
			{
				unitCfg.read();
			}
			catch (IOException e)
			{
				GUI.info("Could not open LBB entry(1)");
				// Break, not continue: an unreadable LBB file ends processing for this and every
				// later unit, and batch.txt lists only indices below i, so those units are left
				// out of it.
				break;
			}

			// read configuration values
			double highRangeRef = unitCfg.getDouble("HighRangeRef",19.504762);
			double lowRangeRef  = unitCfg.getDouble("LowRangeRef",2.048);
			// Defaults apply when the LBB file lacks a key. The HIGH8 reference is eight times the
			// low reference: 2.048 * 8 = 16.384 with defaults.
			double highRangeRef8 = lowRangeRef * 8;

			// set message lists
			errors[i] = new Vector();
			// Lists exist only for units already reached; later slots stay null.
			warnings[i] = new Vector();

			// get the unit directory and create local unit directory
			unitFile = null;
			repFile = null;
			try
			{
				// Q8Dir needs its own trailing separator, since "Units" is appended to it
				// directly.
				udir = _cfg.getValue("ReportDir", "C:\\Temp\\")
						+ File.separatorChar + nowStr + File.separatorChar
						+ "unit_" + sn + "_data";

				// create directory
				(new File(udir)).mkdirs();

				// copy all files to the local directory
				String unitdir = _cfg.getValue("Q8Dir", "C:\\Q8\\")
						+ "Units" + File.separator + sn + "_1";

				// get the directory listing
				fr = new File(unitdir);
				File[] fl = fr.listFiles();
				// A missing or unreadable unit directory gives null here; nothing is copied and
				// the report is still built.
				if (fl != null)
				{
					for (int k = 0; k < fl.length; ++k)
					{
						// get the name and extension
						String fn = fl[k].getName();

						// test if it is a sub-directory
						if (fl[k].isDirectory())
						{
							// create subdirectory
							di = udir + File.separatorChar + fn;
							(new File(di)).mkdirs();

							// copy contents of subdirectory
							File fs = new File(unitdir + File.separatorChar
									+ fn);

							// Only one level of subdirectories is copied; folders inside a
							// subdirectory are skipped.
							File[] fc = fs.listFiles();
							for (int l = 0; l < fc.length; ++l)
							{
								String fs2 = fc[l].getName();

								// path not included, must be file
								if (!fc[l].isDirectory())
								{
									 FileUtil.copy(unitdir + File.separatorChar + fn
												+ File.separatorChar + fs2,
												di + File.separatorChar + fs2);
								}
							}
						}
						else
						{
							FileUtil.copy(unitdir + File.separatorChar + fn, udir
									+ File.separatorChar + fn);
						}
					}
				}

				// open the unit report
				unitFile = new BufferedWriter(new FileWriter(_cfg.getValue(
						"ReportDir", "C:\\Temp\\")
						+ File.separatorChar + nowStr + File.separatorChar
						+ "unit_" + sn + ".html"));

				// open the ascii version of the unit report
				repFile = new BufferedWriter(new FileWriter(_cfg.getValue(
						"ReportDir", "C:\\Temp\\")
						+ File.separatorChar + nowStr + File.separatorChar
						+ "unit_" + sn + ".txt"));

				// process the unit's steps
				stepFile = new BufferedReader(new FileReader(batchDir
						+ File.separator + sn + ".steps"));

				// report string
				String rep = "";

				// process the report
				while (stepFile != null)
				{
					// read a line
					line = stepFile.readLine();

					if (line == null)
					{
						break;
					}

					System.out.println("Step line: " + line);

					// zap the first token (the date/time)
					StringTokenizer st = new StringTokenizer(line);
					// Each step line is "<time> <STEP> [args...]", and some steps expect their
					// edge lines directly after it as "<time> <TAG> <times...>". At least two
					// tokens are required; nextToken throws NoSuchElementException on a shorter
					// line, and only IOException is caught below.
					st.nextToken();

					// get the step name
					String step = st.nextToken();
					// Names compare case-insensitively. A name that matches no branch below, such
					// as an edge tag left unread by a skipped step, produces only this .txt line.
					repFile.write(step);
					repFile.newLine();

					// ***** step specific processing ****************** //

					if (step.equalsIgnoreCase("ADCSHORT"))
					{
						// constants
						int adcShortLen = 100;

						// read in next line
						line = stepFile.readLine();

						// The next line is consumed even when its tag turns out wrong, and such a
						// line is then lost rather than handled as a step.
						if (line != null)
						{
							// parse it
							st = new StringTokenizer(line);
							st.nextToken();

							if (st.nextToken().equalsIgnoreCase("ADCSEDGES"))
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								// Edge times go to getData as t0 and (t1 - t0) / 1000, truncated
								// to int.
								long t1 = Misc.atol(st.nextToken());

								// get the number of channels, converted to
								// the count for RESOLUTION_MODE
								int shortChannelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								// A unit reporting 7 channels overrides the configured count, so
								// ECA is tested as well.
								if (Q8BTestUnit.getNCh(i) == 7)
								{
									shortChannelCount = 7;
								}

								// set the channel names based on the channel
								// count
								String[] channelNames;

								// Only the counts 3 and 6 get short lists; any other count gets
								// all seven names. Index k follows this order, and k = 6 is ECA.
								if (shortChannelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (shortChannelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								// wait until all data available
								ds = getData(sn, channelNames, adcShortLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								// unable to find all data
								if (ds == null)
								{
									String msg = "ADCSHORT extraction problem";

									// report error
									rep += "<font color=red>Error: " + msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									// Continue goes straight to the next step line, so no ADCSHORT
									// summary line is written.
									continue;
								}

								boolean ok = true;

								// test each channel
								for (int k = 0; k < shortChannelCount; ++k)
								{
									int n = 0;

									// step up threshold (90%) and short limit
									double limitValue = highRangeRef * 0.9;
									// With the default reference 19.504762 the step threshold is
									// about 17.55 and the short limit about 2.93e-4, both in the
									// units of count * HiLSB.
									double shortLimit = highRangeRef * 1.5e-05;

									if (k < 6)
									{
										HiRange = 20;
										HiLSB = HiRange / (1 << 23);
									}
									else
									{
										// The 8.388608E06 factors cancel, leaving
										// getCh7BitWeight(i) / 1e6 per count. Only HiLSB changes
										// here; HiRange stays 20, and after a 7-channel run this
										// weight is what HiLSB holds for later steps.
										HiLSB = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
									}

									// n stops one past the first sample above the threshold.
									while (n < ds[k].points())
									{
										// get the current value
										double curr = ds[k].valueAt(n++) * HiLSB;

										if (curr > limitValue)
										{
											break;
										}
									}

									// out of points without finding it
									if (n >= ds[k].points())
									{
										errors[i]
												.add("ADCSHORT could not find step up");
										ok = false;
										// The break leaves the channel loop, so channels after the
										// first one without a step up are not checked.
										break;
									}

									// calculate base point
									int base = n + adcShortLen / 2;

									// list of channels shorted with this one
									String shorted = "";

									// test against each other channel
									for (int l = 0; l < shortChannelCount; ++l)
									{
										// don't test to self
										if (l == k)
										{
											continue;
										}

										double weight;

										// Same weight rule as HiLSB above, computed locally so it
										// does not depend on HiRange.
										if (l < 6)
										{
											weight = 20.0 / 8.388608E06;
										}
										else
										{
											weight = Q8BTestUnit.getCh7BitWeight(i)
													* 8.388608E06 / 1E06 / 8.388608E06;
										}

										// value of the other channel at the
										// middle of the step
										double pegged = ds[l].valueAt(base)
												* weight;

										// The other channel is sampled at base = n + 50, half an
										// adcShortLen past the detected edge. A magnitude at or
										// above shortLimit lists it as shorted.
										repFile.write("StepUp," + k + "," + l
												+ "," + pegged);
										repFile.newLine();

										// check for a pegged value
										if (Math.abs(pegged) >= shortLimit)
										{
											if (shorted.length() > 0)
											{
												shorted += ",";
											}
											// Channel numbers in messages are 1-based.
											shorted += "" + (l + 1);
										}
									}

									// check for shorted channels
									if (shorted.length() > 0)
									{
										errors[i]
												.add("ADCSHORT Channel "
														+ (k + 1)
														+ " is shorted with channels "
														+ shorted);

										// set failure
										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "ADCSHORT test failed";

									// report error
									rep += msg;
									rep += "<BR>";

									// add to errors
									errors[i].add(msg);
								}
								else
								{
									rep += "ADCSHORT test OK";
									rep += "<BR>";
								}
							}
							else
							{
								// error
								line = null;
							}
						}

						// Reached both for a missing line and for a wrong tag.
						if (line == null)
						{
							String msg = "ADCSHORT edges missing";

							// report error
							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							// add to errors
							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("CALDAC"))
					{
						// default
						boolean ok = false;

						// set the base range and LSB
						HiRange = 20;
						// CALDAC always scales at 20 / 2^23, whatever earlier range steps set, and
						// leaves HiLSB at that value.
						HiLSB = HiRange / (1 << 23);

						// constants
						int calLen = 100;
						// Offsets are in points. The search starts at calDelay * calLen = 9000,
						// unloaded averaging starts calWait * calLen = 1000 past the edge, and
						// loaded averaging starts calStep * calLen + calWait * calLen = 2500 after
						// that. extract gets calStep - 2 = 13 and calLen.
						int calDelay = 90;
						int calStep = 15;
						int calWait = 10;
						int calMonPlus = 0;
						int calMonMinus = 0;

						// variables needed
						long t0APlus = 0, t1APlus = 0;
						long t0AMinus = 0, t1AMinus = 0;
						long t0BPlus = 0, t1BPlus = 0;
						long t0BMinus = 0, t1BMinus = 0;

						// get limits
						double unloadedMin = Misc.atod(st.nextToken());
						// The step line supplies unloadedMin, unloadedMax and loadedMin. The minus
						// halves check the mirrored values: unloadedMin 1 and unloadedMax 3
						// require -3 <= unloaded <= -1.
						double unloadedMax = Misc.atod(st.nextToken());
						double loadedMin = Misc.atod(st.nextToken());

						// get the number of channels, converted to the count
						// for RESOLUTION_MODE
						int calDacChannelCount = resModeChannels(_cfg.getInt(
								"ChannelCount", 6));

						// is7chan only affects which channels are fetched and the cal monitor
						// checks. The B half depends on the converted configured count, not on it.
						boolean is7chan = false;

						if (Q8BTestUnit.getNCh(i) == 7)
						{
							is7chan = true;
						}

						// read in next line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							// The four edge lines must follow in exactly the order AP, AM, BP, BM.
							// Any missing or out-of-order line fails the whole step, every line
							// read up to the mismatch is consumed, and the B edges are required
							// even when the B half is not measured.
							if (st.nextToken().equalsIgnoreCase("CALDACAPEDGES"))
							{
								t0APlus = Misc.atol(st.nextToken());
								t1APlus = Misc.atol(st.nextToken());

								line = stepFile.readLine();

								if (line != null)
								{
									st = new StringTokenizer(line);
									st.nextToken();

									if (st.nextToken().equalsIgnoreCase("CALDACAMEDGES"))
									{
										t0AMinus = Misc.atol(st.nextToken());
										t1AMinus = Misc.atol(st.nextToken());

										line = stepFile.readLine();

										if (line != null)
										{
											st = new StringTokenizer(line);
											st.nextToken();

											if (st.nextToken().equalsIgnoreCase("CALDACBPEDGES"))
											{
												t0BPlus = Misc.atol(st.nextToken());
												t1BPlus = Misc.atol(st.nextToken());

												line = stepFile.readLine();

												if (line != null)
												{
													st = new StringTokenizer(line);
													st.nextToken();

													if (st.nextToken().equalsIgnoreCase("CALDACBMEDGES"))
													{
														t0BMinus = Misc.atol(st.nextToken());
														t1BMinus = Misc.atol(st.nextToken());

														// all edges found
														ok = true;
													}
												}
											}
										}
									}
								}
							}
						}

						// ok starts false and becomes true only after all four edge lines parse;
						// the measurements below can only clear it again.
						if (!ok)
						{
							String msg = "CALDAC edges missing";

							// report error
							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
						else
						{
							// set channel names based on the channel count
							String[] channelNames;

							// ECA is fetched as row 1, the cal monitor, only when the unit does
							// not report 7 channels.
							if (!is7chan)
							{
								channelNames = new String[2];
								channelNames[0] = "ELZ";
								channelNames[1] = "ECA";
							}
							else
							{
								channelNames = new String[1];
								channelNames[0] = "ELZ";
							}

							// wait until all data available
							ds = getData(sn, channelNames, calLen, t0APlus,
									(int) ((t1APlus - t0APlus) / 1000), 300);

							// Continue skips the remaining halves and the CALDAC summary line.
							if (ds == null)
							{
								String msg = "Cal+ A extraction problem";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);
								continue;
							}

							// step up (row 0)
							int idx = 0;

							// point ahead past the delay to the positive step
							int n = calDelay * calLen;

							// Scans from point 9000 and leaves n one past the first sample above
							// unloadedMin.
							while (n < ds[idx].points())
							{
								double curr = ds[idx].valueAt(n++) * HiLSB;

								if (curr > unloadedMin)
								{
									break;
								}
							}

							if (n >= ds[idx].points())
							{
								String msg = "Cal+ A could not find step up";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							// point ahead to unloaded value
							n += calWait * calLen;

							// unloaded value
							int unloaded = (int) extract(ds[idx], n, calStep - 2,
									calLen).mean();

							repFile.write("UnloadedAPlusStepUp," + unloaded
									* HiLSB);
							repFile.newLine();

							// The monitor's largest sample must reach 1,000,000 counts, about 2.38
							// at 20 / 2^23.
							if (!is7chan)
							{
								// cal monitor (row 1)
								calMonPlus = (int) ds[1].maxPeak();

								repFile.write("CalMonitorPlus," + calMonPlus
										* HiLSB);
								repFile.newLine();
							}

							if (unloaded * HiLSB < unloadedMin)
							{
								String msg = "Cal+ A unloaded too low (limit "
										+ unloadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (unloaded * HiLSB > unloadedMax)
							{
								String msg = "Cal+ A unloaded too high (limit "
										+ unloadedMax + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (!is7chan && calMonPlus < 1000000)
							{
								String msg = "Cal Monitor+ too low";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							// loaded value
							int loaded = (int) extract(ds[idx],
									n + calStep * calLen + calWait * calLen,
									calStep - 2, calLen).mean();

							repFile.write("LoadedAPlusStepUp," + loaded
									* HiLSB);
							repFile.newLine();

							if (loaded * HiLSB < loadedMin)
							{
								String msg = "Cal+ A loaded too low (limit "
										+ loadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (!is7chan)
							{
								channelNames = new String[2];
								channelNames[0] = "ELZ";
								channelNames[1] = "ECA";
							}
							else
							{
								channelNames = new String[1];
								channelNames[0] = "ELZ";
							}

							ds = getData(sn, channelNames, calLen, t0AMinus,
									(int) ((t1AMinus - t0AMinus) / 1000), 300);

							if (ds == null)
							{
								String msg = "Cal- A extraction problem";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);
								continue;
							}

							// point ahead past the delay to the negative step
							n = calDelay * calLen;

							while (n < ds[idx].points())
							{
								double curr = ds[idx].valueAt(n++) * HiLSB;

								// The minus half looks for the first sample below -unloadedMin.
								if (curr < -unloadedMin)
								{
									break;
								}
							}

							if (n >= ds[idx].points())
							{
								String msg = "Cal- A could not find step down";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							n += calWait * calLen;

							unloaded = (int) extract(ds[idx], n, calStep - 2,
									calLen).mean();

							repFile.write("UnloadedAMinusStepUp," + unloaded
									* HiLSB);
							repFile.newLine();

							if (!is7chan)
							{
								// The monitor's smallest sample must reach -1,000,000 counts or
								// lower.
								calMonMinus = (int) ds[1].minPeak();

								repFile.write("CalMonitorMinus," + calMonMinus
										* HiLSB);
								repFile.newLine();
							}

							// For the minus half the pass window is -unloadedMax <= unloaded <=
							// -unloadedMin.
							if (unloaded * HiLSB > -unloadedMin)
							{
								String msg = "Cal- A unloaded too low (limit "
										+ unloadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (unloaded * HiLSB < -unloadedMax)
							{
								String msg = "Cal- A unloaded too high (limit "
										+ unloadedMax + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (!is7chan && calMonMinus > -1000000)
							{
								String msg = "Cal Monitor- too low";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							loaded = (int) extract(ds[idx],
									n + calStep * calLen + calWait * calLen,
									calStep - 2, calLen).mean();

							repFile.write("LoadedAMinusStepUp," + loaded
									* HiLSB);
							repFile.newLine();

							// Loaded must be at or below -loadedMin.
							if (loaded * HiLSB > -loadedMin)
							{
								String msg = "Cal- A loaded too low (limit "
										+ loadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							// The B half uses EHZ only and runs only when the converted configured
							// count is 6.
							if (calDacChannelCount == 6)
							{
								channelNames = new String[1];
								channelNames[0] = "EHZ";

								ds = getData(sn, channelNames, calLen, t0BPlus,
										(int) ((t1BPlus - t0BPlus) / 1000), 300);

								if (ds == null)
								{
									String msg = "Cal+ B extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);
									continue;
								}

								n = calDelay * calLen;

								while (n < ds[idx].points())
								{
									double curr = ds[idx].valueAt(n++) * HiLSB;

									if (curr > unloadedMin)
									{
										break;
									}
								}

								if (n >= ds[idx].points())
								{
									String msg = "Cal+ B could not find step up";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								n += calWait * calLen;

								unloaded = (int) extract(ds[idx], n, calStep - 2,
										calLen).mean();

								repFile.write("UnloadedBPlusStepUp," + unloaded
										* HiLSB);
								repFile.newLine();

								if (unloaded * HiLSB < unloadedMin)
								{
									String msg = "Cal+ B unloaded too low (limit "
											+ unloadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								if (unloaded * HiLSB > unloadedMax)
								{
									String msg = "Cal+ B unloaded too high (limit "
											+ unloadedMax + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								loaded = (int) extract(ds[idx],
										n + calStep * calLen + calWait * calLen,
										calStep - 2, calLen).mean();

								repFile.write("LoadedBPlusStepUp," + loaded
										* HiLSB);
								repFile.newLine();

								if (loaded * HiLSB < loadedMin)
								{
									String msg = "Cal+ B loaded too low (limit "
											+ loadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								channelNames = new String[1];
								channelNames[0] = "EHZ";

								ds = getData(sn, channelNames, calLen, t0BMinus,
										(int) ((t1BMinus - t0BMinus) / 1000), 300);

								if (ds == null)
								{
									String msg = "Cal- B extraction timeout";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);
									continue;
								}

								n = calDelay * calLen;

								while (n < ds[idx].points())
								{
									double curr = ds[idx].valueAt(n++) * HiLSB;

									if (curr < -unloadedMin)
									{
										break;
									}
								}

								if (n >= ds[idx].points())
								{
									String msg = "Cal- B could not find step down";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								n += calWait * calLen;

								unloaded = (int) extract(ds[idx], n, calStep - 2,
										calLen).mean();

								repFile.write("UnloadedBMinusStepUp," + unloaded
										* HiLSB);
								repFile.newLine();

								if (unloaded * HiLSB > -unloadedMin)
								{
									String msg = "Cal- B unloaded too low (limit "
											+ unloadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								if (unloaded * HiLSB < -unloadedMax)
								{
									String msg = "Cal- B unloaded too high (limit "
											+ unloadedMax + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								loaded = (int) extract(ds[idx],
										n + calStep * calLen + calWait * calLen,
										calStep - 2, calLen).mean();

								repFile.write("LoadedBMinusStepUp," + loaded
										* HiLSB);
								repFile.newLine();

								if (loaded * HiLSB > -loadedMin)
								{
									String msg = "Cal- B loaded too low (limit "
											+ loadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}
							}
						}

						// check results
						if (!ok)
						{
							String msg = "CALDAC test failed";

							rep += msg;
							rep += "<BR>";

							errors[i].add(msg);
						}
						else
						{
							rep += "CALDAC test OK";
							rep += "<BR>";
						}
					}
					else if (step.equalsIgnoreCase("CMRR"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the CMRRHREDGES and CMRRLREDGES lines. They
							// are then read as steps, match no branch and only appear as names in
							// the .txt report.
							continue;
						}

						// default
						boolean ok = true;

						// constants
						int cmrrLen = 100;

						// get initial parameters
						int cmrrDuration = Misc.atoi(st.nextToken());
						// Arguments are the duration, hi limit, lo limit, hi limit for channel 7
						// and lo limit for channel 7, in that order.
						double hiCmrrLimit = Misc.atod(st.nextToken());
						double loCmrrLimit = Misc.atod(st.nextToken());
						double hiCmrrLimitCh7 = Misc.atod(st.nextToken());
						double loCmrrLimitCh7 = Misc.atod(st.nextToken());

						// variables
						int[] I1 = new int[7];
						// Means are stored per channel in fixed 7-entry arrays; channels not
						// measured stay 0.
						int[] I2 = new int[7];
						int[] I3 = new int[7];
						int[] I4 = new int[7];
						int[] L1 = new int[7];
						int[] L2 = new int[7];
						int[] L3 = new int[7];
						int[] L4 = new int[7];

						String[] channelNames;

						// channel count converted for RESOLUTION_MODE
						int cmrrChannelCount = resModeChannels(_cfg.getInt(
								"ChannelCount", 6));

						if (Q8BTestUnit.getNCh(i) == 7)
						{
							cmrrChannelCount = 7;
						}

						// read in next line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							// The edge line carries four start times t0..t3. Each window is
							// cmrrDuration long and averaged on its own.
							if (!st.nextToken().equalsIgnoreCase("CMRRHREDGES"))
							{
								line = null;
							}
							else
							{
								// set the base range and LSB
								HiRange = 20;
								HiLSB = HiRange / (1 << 23);

								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());
								long t2 = Misc.atol(st.nextToken());
								long t3 = Misc.atol(st.nextToken());

								repFile.write("HiCMRRTimes," + t0 + "," + t1
										+ "," + t2 + "," + t3);
								repFile.newLine();

								if (cmrrChannelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (cmrrChannelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, cmrrLen, t0,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									// This continue also skips the Lo edge line, which is then
									// read as an unmatched step, and skips both CMRR calculations
									// and the summary.
									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I1[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t1,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I2[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t2,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I3[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t3,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I4[k] = (int) ds[k].mean();
								}
							}
						}

						if (line == null)
						{
							String msg = "CMRR Hi edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);

							ok = false;
						}

						// read in next line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("CMRRLREDGES"))
							{
								line = null;
							}
							else
							{
								// set the base range and LSB
								HiRange = 2.5;
								HiLSB = HiRange / (1 << 23);

								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());
								long t2 = Misc.atol(st.nextToken());
								long t3 = Misc.atol(st.nextToken());

								repFile.write("LoCMRRTimes," + t0 + "," + t1
										+ "," + t2 + "," + t3);
								repFile.newLine();

								if (cmrrChannelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (cmrrChannelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, cmrrLen, t0,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L1[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t1,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L2[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t2,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L3[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t3,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L4[k] = (int) ds[k].mean();
								}
							}
						}

						if (line == null)
						{
							String msg = "CMRR Lo edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);

							ok = false;
						}

						// I1..I4 become PNV, PCV, MNV and MCV in that order. delta = |PNV - MNV|
						// is the swing between the first and third windows, and epsilon = |PCV -
						// MCV| the swing between the second and fourth.
						double delta, epsilon, PCV, PNV, MCV, MNV, CMRR;

						// set the base range and LSB
						HiRange = 20;
						HiLSB = HiRange / (1 << 23);

						// HI CMRR calculation
						for (int k = 0; k < cmrrChannelCount; ++k)
						{
							double weight, limit;

							// Channels 1 to 6 use the range LSB and the common limits; channel 7
							// uses getCh7BitWeight(i) / 1e6 and its own limits.
							if (k < 6)
							{
								weight = HiLSB;
								limit = hiCmrrLimit;
							}
							else
							{
								weight = Q8BTestUnit.getCh7BitWeight(i)
										* 8.388608E06 / 1E06 / 8.388608E06;
								limit = hiCmrrLimitCh7;
							}

							PNV = I1[k] * weight;
							PCV = I2[k] * weight;
							MNV = I3[k] * weight;
							MCV = I4[k] * weight;

							delta = Math.abs(PNV - MNV);
							epsilon = Math.abs(PCV - MCV);
							repFile.write("HiCMRR_HPNV," + k + "," + PNV);
							repFile.newLine();
							repFile.write("HiCMRR_HPCV," + k + "," + PCV);
							repFile.newLine();
							repFile.write("HiCMRR_HMNV," + k + "," + MNV);
							repFile.newLine();
							repFile.write("HiCMRR_HMCV," + k + "," + MCV);
							repFile.newLine();
							repFile.write("HiCMRR_FS," + k + "," + delta);
							repFile.newLine();
							repFile.write("HiCMRR_ERR," + k + "," + epsilon);
							repFile.newLine();

							// calculate CMRR in dB
							CMRR = 20 * Math.log(epsilon / delta) / 2.302585093;

							// 20 * ln(r) / 2.302585093 equals 20 * log10(r). Example: delta 20 and
							// epsilon 0.002 give r = 1e-4, that is -80 dB, reported as 80. A
							// channel fails when this falls below its limit.
							if (CMRR < 0)
							{
								CMRR = -CMRR;
							}

							repFile.write("HiCMRR," + k + "," + CMRR);
							repFile.newLine();

							if (CMRR < limit)
							{
								String msg = "CMRR: Hi CMRR";
								msg += ", channel " + (k + 1);
								msg += " (" + CMRR + ")";
								msg += " (limit " + limit + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}
						}

						// set the base range and LSB
						HiRange = 2.5;
						// The Lo pass scales at 2.5 / 2^23, about 2.98e-7 per count, and leaves
						// HiRange at 2.5 for following steps.
						HiLSB = HiRange / (1 << 23);

						// LO CMRR calculation
						for (int k = 0; k < cmrrChannelCount; ++k)
						{
							double weight, limit;

							if (k < 6)
							{
								weight = HiLSB;
								limit = loCmrrLimit;
							}
							else
							{
								weight = Q8BTestUnit.getCh7BitWeight(i)
										* 8.388608E06 / 1E06 / 8.388608E06;
								limit = loCmrrLimitCh7;
							}

							PNV = L1[k] * weight;
							PCV = L2[k] * weight;
							MNV = L3[k] * weight;
							MCV = L4[k] * weight;

							delta = Math.abs(PNV - MNV);
							epsilon = Math.abs(PCV - MCV);
							repFile.write("LoCMRR_LPNV," + k + "," + PNV);
							repFile.newLine();
							repFile.write("LoCMRR_LPCV," + k + "," + PCV);
							repFile.newLine();
							repFile.write("LoCMRR_LMNV," + k + "," + MNV);
							repFile.newLine();
							repFile.write("LoCMRR_LMCV," + k + "," + MCV);
							repFile.newLine();
							repFile.write("LoCMRR_FS," + k + "," + delta);
							repFile.newLine();
							repFile.write("LoCMRR_ERR," + k + "," + epsilon);
							repFile.newLine();

							// calculate CMRR in dB
							CMRR = 20 * Math.log(epsilon / delta) / 2.302585093;

							if (CMRR < 0)
							{
								CMRR = -CMRR;
							}

							repFile.write("LoCMRR," + k + "," + CMRR);
							repFile.newLine();

							if (CMRR < limit)
							{
								String msg = "CMRR: Lo CMRR";
								msg += ", channel " + (k + 1);
								msg += " (" + CMRR + ")";
								msg += " (limit " + limit + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}
						}

						// check results
						if (!ok)
						{
							String msg = "CMRR test failed";

							rep += msg;
							rep += "<BR>";

							errors[i].add(msg);
						}
						else
						{
							rep += "CMRR test OK";
							rep += "<BR>";
						}
					}
					else if (step.equalsIgnoreCase("DEVICES"))
					{
						// Informational steps only add a report line; they carry no measurements
						// and never fail.
						rep += "Storage devices check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("FESTART"))
					{
						rep += "FE Restart Count baseline";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("FETESTMODE"))
					{
						rep += "FE Test Mode";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("FEVERIFY"))
					{
						rep += "FE Restart Count verify";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGH1SPAN"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the ADCHSEDGES line, which then passes as an
							// unmatched step.
							continue;
						}

						// constants
						int spanLen = 100;
						// Span timing is in points. spanDelay = 1000 is used both as the search
						// start and as the settling wait after each edge. extract gets 16 for plus
						// and minus and 36 for zero, each with spanLen 100.
						int plusMinusLen = 20;
						int zeroLen = 20 * 2;
						int spanDelay = 10 * spanLen;

						double[] Plus = new double[7];
						double[] Minus = new double[7];
						double[] Zero = new double[7];

						// edges line
						line = stepFile.readLine();

						// get tolerances (percent)
						double plusMinusTol = Misc.atod(st.nextToken()) / 100;
						// The edge line is already read, but st still tokenizes the step line
						// until it is replaced below, so the four tolerance tokens come from the
						// step line. Tolerances are given in percent: 0.5 becomes 0.005.
						double zeroTol = Misc.atod(st.nextToken()) / 100;
						double plusMinusTolCh7 = Misc.atod(st.nextToken()) / 100;
						double zeroTolCh7 = Misc.atod(st.nextToken()) / 100;

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("ADCHSEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// channel count converted for RESOLUTION_MODE
								int high1channelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								if (Q8BTestUnit.getNCh(i) == 7)
								{
									high1channelCount = 7;
								}

								String[] channelNames;

								if (high1channelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (high1channelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, spanLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "HIGH1SPAN extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// set the weight constants for High 1
								HiRange = 20;
								// HIGH1SPAN forces the 20 / 2^23 scale and leaves it set.
								HiLSB = HiRange / (1 << 23);

								// test each channel
								for (int k = 0; k < high1channelCount; ++k)
								{
									double weight, tol, zTol;

									if (k < 6)
									{
										weight = HiLSB;
										tol = plusMinusTol;
										zTol = zeroTol;
									}
									else
									{
										weight = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
										tol = plusMinusTolCh7;
										zTol = zeroTolCh7;
									}

									// point ahead to the step up (90%)
									int n = spanDelay;
									// 90% of the default 19.504762 is about 17.55, roughly 7.36
									// million counts at 20 / 2^23.
									double upLimit = highRangeRef * 0.9;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr > upLimit)
										{
											break;
										}
									}

									// A missing edge only records an error; the channel is still
									// processed from where n stopped.
									if (n >= ds[k].points())
									{
										String msg = "HIGH1SPAN: Could not find step up";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// point ahead to stable position
									n += spanDelay;

									// Plus is averaged spanDelay (1000) points after the detected
									// edge.
									Plus[k] = extract(ds[k], n, plusMinusLen - 4,
											spanLen).mean() * weight;

									repFile.write("Plus," + k + "," + Plus[k]);
									repFile.newLine();

									// point ahead to the step down
									double downLimit = -(highRangeRef * 0.9);

									// The step-down search continues from where Plus was taken, so
									// the edges must come in the order up, down, zero.
									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr < downLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH1SPAN: Could not find step down";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									n += spanDelay;

									Minus[k] = extract(ds[k], n,
											plusMinusLen - 4, spanLen).mean()
											* weight;

									repFile.write("Minus," + k + "," + Minus[k]);
									repFile.newLine();

									// point ahead to the return to zero (10%)
									double zeroLimit = highRangeRef * 0.1;

									// Return to zero is the first sample whose magnitude is below
									// 10% of the reference.
									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (Math.abs(curr) < zeroLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH1SPAN: Could not find return to zero";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// Zero is averaged a further spanDelay points after that
									// sample.
									Zero[k] = extract(ds[k], n + spanDelay,
											zeroLen - 4, spanLen).mean()
											* weight;

									repFile.write("Zero," + k + "," + Zero[k]);
									repFile.newLine();

									// Relative error against the reference: reference 19.504762
									// and Plus 19.45 give 0.281%, which passes a tolerance of
									// 0.005.
									if (Math.abs(highRangeRef - Plus[k]) / highRangeRef > tol)
									{
										String msg = "HIGH1SPAN: Plus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef - Plus[k])
																/ highRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// Minus should be near minus the reference, so the sum is the
									// error.
									if (Math.abs(highRangeRef + Minus[k]) / highRangeRef > tol)
									{
										String msg = "HIGH1SPAN: Minus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef + Minus[k])
																/ highRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// Zero is judged as a fraction of the reference as well.
									if (Math.abs(Zero[k]) / highRangeRef > zTol)
									{
										String msg = "HIGH1SPAN: Zero for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(Zero[k]) / highRangeRef
																* 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "HIGH1SPAN test failed";

									rep += msg;
									rep += "<BR>";

									errors[i].add(msg);
								}
								else
								{
									rep += "HIGH1SPAN test OK";
									rep += "<BR>";
								}
							}
						}

						if (line == null)
						{
							String msg = "HIGH1SPAN edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("HIGH8SPAN"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the ADCHSEDGES line, which then passes as an
							// unmatched step.
							continue;
						}

						// constants
						int spanLen = 100;
						int plusMinusLen = 20;
						int zeroLen = 20 * 2;
						int spanDelay = 10 * spanLen;

						double[] Plus = new double[7];
						double[] Minus = new double[7];
						double[] Zero = new double[7];

						// edges line
						line = stepFile.readLine();

						// get tolerances
						double plusMinusTol = Misc.atod(st.nextToken()) / 100;
						double zeroTol = Misc.atod(st.nextToken()) / 100;
						double ch7Tol = Misc.atod(st.nextToken()) / 100;
						double zeroTolCh7 = Misc.atod(st.nextToken()) / 100;
						double plusMinusTolCh7 = ch7Tol;

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("ADCHSEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// channel count converted for RESOLUTION_MODE
								int high8channelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								if (Q8BTestUnit.getNCh(i) == 7)
								{
									high8channelCount = 7;
								}

								String[] channelNames;

								if (high8channelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (high8channelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, spanLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "HIGH8SPAN extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// set the weight constants for High 8
								HiRange = 20;
								HiLSB = HiRange / (1 << 23);

								// test each channel
								for (int k = 0; k < high8channelCount; ++k)
								{
									double weight, tol, zTol;

									if (k < 6)
									{
										weight = HiLSB;
										tol = plusMinusTol;
										zTol = zeroTol;
									}
									else
									{
										weight = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
										tol = plusMinusTolCh7;
										zTol = zeroTolCh7;
									}

									// point ahead to the step up (90%)
									int n = spanDelay;
									// HIGH8SPAN compares against highRangeRef8, eight times
									// lowRangeRef (16.384 with defaults), while still scaling at
									// 20 / 2^23.
									double upLimit = highRangeRef8 * 0.9;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr > upLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH8SPAN: Could not find step up";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// point ahead to stable position
									n += spanDelay;

									Plus[k] = extract(ds[k], n, plusMinusLen - 4,
											spanLen).mean() * weight;

									repFile.write("Plus," + k + "," + Plus[k]);
									repFile.newLine();

									// point ahead to the step down
									double downLimit = -(highRangeRef8 * 0.9);

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr < downLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH8SPAN: Could not find step down";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									n += spanDelay;

									Minus[k] = extract(ds[k], n,
											plusMinusLen - 4, spanLen).mean()
											* weight;

									repFile.write("Minus," + k + "," + Minus[k]);
									repFile.newLine();

									// point ahead to the return to zero (10%)
									double zeroLimit = highRangeRef8 * 0.1;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (Math.abs(curr) < zeroLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH8SPAN: Could not find return to zero";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									Zero[k] = extract(ds[k], n + spanDelay,
											zeroLen - 4, spanLen).mean()
											* weight;

									repFile.write("Zero," + k + "," + Zero[k]);
									repFile.newLine();

									if (Math.abs(highRangeRef8 - Plus[k]) / highRangeRef8 > tol)
									{
										String msg = "HIGH8SPAN: Plus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef8 - Plus[k])
																/ highRangeRef8 * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(highRangeRef8 + Minus[k]) / highRangeRef8 > tol)
									{
										String msg = "HIGH8SPAN: Minus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef8 + Minus[k])
																/ highRangeRef8 * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(Zero[k]) / highRangeRef8 > zTol)
									{
										String msg = "HIGH8SPAN: Zero for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(Zero[k]) / highRangeRef8
																* 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "HIGH8SPAN test failed";

									rep += msg;
									rep += "<BR>";

									errors[i].add(msg);
								}
								else
								{
									rep += "HIGH8SPAN test OK";
									rep += "<BR>";
								}
							}
						}

						if (line == null)
						{
							String msg = "HIGH8SPAN edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("ERROR"))
					{
						// Tokens are rejoined with single spaces, so runs of whitespace collapse.
						// Error text counts as a unit failure.
						String errStr = "";
						while (st.hasMoreTokens())
						{
							if (errStr.length() > 0)
							{
								errStr += " ";

							}
							errStr += st.nextToken();
						}

						// report error
						rep += "<font color=red>Error: ";
						rep += errStr + "</font>";
						rep += "<BR>";

						// add to errors
						errors[i].add(errStr);
					}
					else if (step.equalsIgnoreCase("INFO"))
					{
						String infoStr = "";
						while (st.hasMoreTokens())
						{
							if (infoStr.length() > 0)
							{
								infoStr += " ";

							}
							infoStr += st.nextToken();
						}

						rep += infoStr;
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGH1RANGE"))
					{
						// set the base range and LSB
						HiRange = 20;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to HIGH1 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGH8RANGE"))
					{
						// set the base range and LSB
						HiRange = 20;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to HIGH8 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGHRES"))
					{
						highResMode(true);

						rep += "Set to High Resolution mode";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("ISOPWR"))
					{
						rep += "ISO power check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("LOW8RANGE"))
					{
						// set the base range and LSB
						HiRange = 2.5;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to LOW8 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("LOW64RANGE"))
					{
						// set the base range and LSB
						HiRange = 2.5;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to LOW64 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("LOW128RANGE"))
					{
						// set the base range and LSB
						HiRange = 2.5;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to LOW128 range";
						rep += "<BR>";
					}
					if (step.equalsIgnoreCase("LOW8SPAN"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the ADCLSEDGES line, which then passes as an
							// unmatched step.
							continue;
						}

						// constants
						int spanLen = 100;
						int plusMinusLen = 20;
						int zeroLen = 20 * 2;
						int spanDelay = 10 * spanLen;

						double[] Plus = new double[7];
						double[] Minus = new double[7];
						double[] Zero = new double[7];

						// edges line
						line = stepFile.readLine();

						// get tolerances (percent)
						double plusMinusTol = Misc.atod(st.nextToken()) / 100;
						double zeroTol = Misc.atod(st.nextToken()) / 100;
						double plusMinusTolCh7 = Misc.atod(st.nextToken()) / 100;
						double zeroTolCh7 = Misc.atod(st.nextToken()) / 100;

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("ADCLSEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// channel count converted for RESOLUTION_MODE
								int low8channelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								if (Q8BTestUnit.getNCh(i) == 7)
								{
									low8channelCount = 7;
								}

								String[] channelNames;

								if (low8channelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (low8channelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, spanLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "LOW8SPAN extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// set the weight constants for Low 8
								HiRange = 2.5;
								// LOW8SPAN forces the 2.5 / 2^23 scale and leaves HiRange at 2.5.
								HiLSB = HiRange / (1 << 23);

								// test each channel
								for (int k = 0; k < low8channelCount; ++k)
								{
									double weight, tol, zTol;

									if (k < 6)
									{
										weight = HiLSB;
										tol = plusMinusTol;
										zTol = zeroTol;
									}
									else
									{
										weight = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
										tol = plusMinusTolCh7;
										zTol = zeroTolCh7;
									}

									// point ahead to the step up (90%)
									int n = spanDelay;
									// The default lowRangeRef 2.048 is about 6.87 million counts
									// at 2.5 / 2^23, so 90% is about 6.18 million.
									double upLimit = lowRangeRef * 0.9;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr > upLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "LOW8SPAN: Could not find step up";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// point ahead to stable position
									n += spanDelay;

									Plus[k] = extract(ds[k], n, plusMinusLen - 4,
											spanLen).mean() * weight;

									repFile.write("Plus," + k + "," + Plus[k]);
									repFile.newLine();

									// point ahead to the step down
									double downLimit = -(lowRangeRef * 0.9);

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr < downLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "LOW8SPAN: Could not find step down";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									n += spanDelay;

									Minus[k] = extract(ds[k], n,
											plusMinusLen - 4, spanLen).mean()
											* weight;

									repFile.write("Minus," + k + "," + Minus[k]);
									repFile.newLine();

									// point ahead to the return to zero (10%)
									double zeroLimit = lowRangeRef * 0.1;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (Math.abs(curr) < zeroLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "LOW8SPAN: Could not find return to zero";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									Zero[k] = extract(ds[k], n + spanDelay,
											zeroLen - 4, spanLen).mean()
											* weight;

									repFile.write("Zero," + k + "," + Zero[k]);
									repFile.newLine();

									if (Math.abs(lowRangeRef - Plus[k]) / lowRangeRef > tol)
									{
										String msg = "LOW8SPAN: Plus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(lowRangeRef - Plus[k])
																/ lowRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(lowRangeRef + Minus[k]) / lowRangeRef > tol)
									{
										String msg = "LOW8SPAN: Minus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(lowRangeRef + Minus[k])
																/ lowRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(Zero[k]) / lowRangeRef > zTol)
									{
										String msg = "LOW8SPAN: Zero for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(Zero[k]) / lowRangeRef
																* 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "LOW8SPAN test failed";

									rep += msg;
									rep += "<BR>";

									errors[i].add(msg);
								}
								else
								{
									rep += "LOW8SPAN test OK";
									rep += "<BR>";
								}
							}
						}

						if (line == null)
						{
							String msg = "LOW8SPAN edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("LOWRES"))
					{
						highResMode(false);

						rep += "Set to Low Resolution mode";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("MEMTEST"))
					{
						rep += "FE Packet memory test";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("MPOSSHORT"))
					{
						rep += "Mass Position shorting check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("MPOSSPAN"))
					{
						rep += "Mass Position span/zero check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("NOISETEST"))
					{
						// get the parameters
						int antiAlias = Misc.atoi(st.nextToken());
						// Arguments are antiAlias, an integer parsed and discarded, the limit for
						// channels 1 to 6, the channel 7 limit, and an optional trailing integer,
						// also discarded.
						Misc.atoi(st.nextToken());
						double noiseLimit = Misc.atod(st.nextToken());
						double noiseLimitCh7 = Misc.atod(st.nextToken());

						if (st.hasMoreTokens())
						{
							Misc.atoi(st.nextToken());
						}

						// edges line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("NTEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// 0: plain RMS, otherwise low pass filtered
								int mode = 0;

								// mode is an optional fifth token on the NTEDGES line; when absent
								// it is 0.
								if (st.hasMoreTokens())
								{
									mode = Misc.atoi(st.nextToken());
								}

								// channel count converted for RESOLUTION_MODE
								int noiseChannelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								// Seven channels only when _currentRange reads Low8 or High1 in
								// any case. This method never assigns _currentRange, so while it
								// holds its initial "NA" the converted configured count applies.
								if ((_currentRange.equalsIgnoreCase("Low8") || _currentRange
										.equalsIgnoreCase("High1"))
										&& Q8BTestUnit.getNCh(i) == 7)
								{
									noiseChannelCount = 7;
								}

								String[] channelNames;

								if (noiseChannelCount == 3)
								{
									channelNames = new String[3];

									// antiAlias 1 selects the L-prefixed names and 100 the
									// E-prefixed ones; any other value leaves the entries null.
									// antiAlias is also getData's third argument.
									switch (antiAlias)
									{
									case 1:
										channelNames[0] = "LLZ";
										channelNames[1] = "LLN";
										channelNames[2] = "LLE";
										break;
									case 100:
										channelNames[0] = "ELZ";
										channelNames[1] = "ELN";
										channelNames[2] = "ELE";
										break;
									default:
										break;
									}
								}
								else if (noiseChannelCount == 6)
								{
									channelNames = new String[6];

									switch (antiAlias)
									{
									case 1:
										channelNames[0] = "LLZ";
										channelNames[1] = "LLN";
										channelNames[2] = "LLE";
										channelNames[3] = "LHZ";
										channelNames[4] = "LHN";
										channelNames[5] = "LHE";
										break;
									case 100:
										channelNames[0] = "ELZ";
										channelNames[1] = "ELN";
										channelNames[2] = "ELE";
										channelNames[3] = "EHZ";
										channelNames[4] = "EHN";
										channelNames[5] = "EHE";
										break;
									default:
										break;
									}
								}
								else
								{
									channelNames = new String[7];

									switch (antiAlias)
									{
									case 1:
										channelNames[0] = "LLZ";
										channelNames[1] = "LLN";
										channelNames[2] = "LLE";
										channelNames[3] = "LHZ";
										channelNames[4] = "LHN";
										channelNames[5] = "LHE";
										channelNames[6] = "LCA";
										break;
									case 100:
										channelNames[0] = "ELZ";
										channelNames[1] = "ELN";
										channelNames[2] = "ELE";
										channelNames[3] = "EHZ";
										channelNames[4] = "EHN";
										channelNames[5] = "EHE";
										channelNames[6] = "ECA";
										break;
									default:
										break;
									}
								}

								// create filters for each channel
								IIRFilterImpl[] iif = new IIRFilterImpl[noiseChannelCount];

								ds = getData(sn, channelNames, antiAlias, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "NOISETEST extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// report as it was before this test
								String repBefore = rep;

								rep += "Noise test:";
								rep += "<BR>";

								// channels with a plausible (> 8 dB) result
								int plausibleCount = 0;

								for (int k = 0; k < noiseChannelCount; ++k)
								{
									double range, weight, limit;

									// Channels 1 to 6 use the range and LSB left by earlier steps;
									// channel 7 builds both from getCh7BitWeight(i).
									if (k < 6)
									{
										range = HiRange;
										weight = HiLSB;
										limit = noiseLimit;
									}
									else
									{
										// range = getCh7BitWeight(i) * 8.388608 and weight = range
										// / 2^23.
										range = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06;
										weight = range / 8.388608E06;
										limit = noiseLimitCh7;
									}

									// Noise is the RMS relative to range / sqrt(2), the RMS of a
									// full-scale sine, as positive dB rounded to one decimal. At
									// range 20, an RMS of 100 counts is 2.384e-4, divided by
									// 14.142 gives 1.69e-5, which is -95.5 dB, reported as 95.5.
									// Higher means quieter, and a value below the limit fails.
									double noise;

									// Mode 0 takes the plain RMS after an offset check against
									// _ntZLimit. Any other mode filters the data instead and skips
									// the offset check.
									if (mode == 0)
									{
										// test the offset before removing the
										// mean
										if (Math.abs(ds[k].mean()) > _ntZLimit)
										{
											rep += "&nbsp&nbsp<font color=red>";
											rep += "Ch" + (k + 1);
											rep += ": Large offset ("
													+ ds[k].mean()
													+ " counts)</font>";

											ok = false;
										}

										// The mean is removed first, so the RMS measures only the
										// variation around it.
										ds[k].meanType(2);
										ds[k].removeMean();

										// RMS in dB, rounded to one place
										noise = Misc.atod(Misc.places(Math.abs(20.0
												* Math.log(ds[k].rms() * weight
														/ (range * 2.0 / (2.0 * Math.sqrt(2.0))))
												/ LogScale), 1));
									}
									else
									{
										// set and initialize the low pass filter
										iif[k] = new IIRFilterImpl(0);
										// Takes the 15 values of _ntCoefficients as they stand.
										iif[k].setCoefficients(_ntCoefficients, 1);

										// prime the filter
										int seed = (int) Math.round(ds[k].mean());

										// Feeding the rounded mean 30000 times lets the filter
										// state settle at the data's DC level, so the first
										// samples do not add a start-up transient to the RMS.
										for (int t = 0; t < 30000; ++t)
										{
											iif[k].filter(seed);
										}

										// get the values
										int pnt = ds[k].points();
										double vals[] = ds[k].values();

										// filter the values
										double[] r = new double[pnt];
										for (int t = 0; t < pnt; ++t)
										{
											// Samples are rounded to whole counts before
											// filtering.
											iif[k].filter((int) Math
													.round((vals[t])));
											r[t] = iif[k].filtered();
										}

										// convert to DataSet
										ds[k] = new DataSet(r);

										// ds[k] now holds the filtered series, so the RMS below
										// uses filtered data.
										ds[k].meanType(2);
										ds[k].removeMean();

										// RMS in dB, rounded to one place
										noise = Misc.atod(Misc.places(Math.abs(20.0
												* Math.log(ds[k].rms() * weight
														/ (range * 2.0 / (2.0 * Math.sqrt(2.0))))
												/ LogScale), 1));
									}

									// The .txt report receives every channel's value, even when
									// the results are discarded below.
									repFile.write("Noise," + k + "," + noise);
									repFile.newLine();

									// A channel is plausible above 8 dB, that is, with its RMS
									// more than 8 dB below a full-scale sine.
									if (noise > 8.0)
									{
										++plausibleCount;
									}

									// check for error
									if (noise < limit)
									{
										rep += "&nbsp&nbsp<font color=red>";
										rep += "Ch" + (k + 1);
										rep += ": "
												+ Misc.places(noise, 1)
												+ "dB (limit "
												+ limit
												+ ")</font>";

										ok = false;
									}
									else
									{
										rep += "&nbsp&nbsp";
										rep += "Ch" + (k + 1);
										rep += ": "
												+ Misc.places(noise, 1)
												+ "dB";
									}

									rep += "<BR>";
								}

								// no plausible values: discard the results
								if (plausibleCount == 0)
								{
									// With no plausible channel, the per-channel lines, offset
									// warnings included, are dropped and the step passes
									// regardless of the limits.
									rep = repBefore;
									rep += "Noise test:";
									rep += "<BR>";
									rep += "&nbsp&nbspBogus results ignored";
									rep += "<BR>";

									ok = true;
								}

								if (!ok)
								{
									// Only one generic entry goes to the error list; per-channel
									// details appear only in the HTML.
									errors[i].add("NOISETEST failed");
								}
							}
						}

						if (line == null)
						{
							String msg = "NOISETEST edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("NTZLIMIT"))
					{
						// Applied only with exactly one argument that validateNumber accepts. The
						// value is static and nothing here resets it, so it holds for later units
						// of the batch and for later calls.
						if (st.countTokens() == 1)
						{
							String limit = st.nextToken();

							if (validateNumber(limit, false) != null)
							{
								_ntZLimit = Misc.atoi(limit);
							}
						}
					}
					else if (step.equalsIgnoreCase("VCOVKI"))
					{
						double noise[] = new double[2];
						double tolerance[] = new double[2];

						// get the limits
						Misc.atoi(st.nextToken());
						// Arguments are an integer parsed and discarded, the VCO limit, the VKI
						// limit, and the ratio bounds.
						tolerance[0] = Misc.atod(st.nextToken());
						tolerance[1] = Misc.atod(st.nextToken());
						double ratioMin = Misc.atod(st.nextToken());
						double ratioMax = Misc.atod(st.nextToken());

						// edges line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("VVEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								String[] channelNames = new String[2];
								channelNames[0] = "VCO";
								channelNames[1] = "VKI";

								ds = getData(sn, channelNames, 0.1, t0,
										(int) ((t1 - t0) / 1000), 7200);

								if (ds == null)
								{
									String msg = "VCOVKI extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								rep += "VCOVKI test:";
								rep += "<BR>";

								// rms is taken in raw counts with no LSB applied, against HiRange
								// as the last range-setting step left it.
								for (int k = 0; k < 2; ++k)
								{
									ds[k].meanType(2);
									ds[k].removeMean();

									// RMS in dB
									noise[k] = Math.abs(20.0
											* Math.log(ds[k].rms()
													/ (HiRange * 2.0 / (2.0 * Math.sqrt(2.0))))
											/ LogScale);

									// round to one place past the decimal point
									noise[k] = Misc
											.atod(Misc.places(noise[k], 1));

									repFile.write(channelNames[k] + "RMS,"
											+ noise[k]);
									repFile.newLine();

									if (noise[k] < tolerance[k])
									{
										rep += "&nbsp&nbsp<font color=red>";
										rep += channelNames[k] + "RMS";
										rep += ": "
												+ Misc.places(noise[k], 1)
												+ "dB (limit "
												+ tolerance[k]
												+ ")</font>";

										ok = false;
									}
									else
									{
										rep += "&nbsp&nbsp";
										rep += channelNames[k] + "RMS";
										rep += ": "
												+ Misc.places(noise[k], 1)
												+ "dB";
									}

									rep += "<BR>";
								}

								// This is a ratio of the two dB values, not of amplitudes: 60 and
								// 40 dB give 1.5. A VKI value of 0 makes the ratio infinite, which
								// is outside any finite bounds.
								double ratio = noise[0] / noise[1];

								// check tolerance
								if (ratio < ratioMin
										|| ratio > ratioMax)
								{
									rep += "&nbsp&nbsp<font color=red>";
									rep += "VCOVKIRatio";
									rep += ": " + Misc.places(ratio, 1)
											+ "</font>";

									ok = false;
								}
								else
								{
									rep += "&nbsp&nbsp";
									rep += "VCOVKIRatio";
									rep += ": " + Misc.places(ratio, 1);
								}

								rep += "<BR>";

								if (!ok)
								{
									errors[i].add("VCOVKI failed");
								}
							}
						}

						if (line == null)
						{
							String msg = "VCOVKI edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("POWEROFF"))
					{
						rep += "Power Off/On check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("REBOOT"))
					{
						rep += "Reboot after FE Test";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("SENSORCTRL"))
					{
						rep += "Sensor Control check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("SENSORPWR"))
					{
						rep += "Sensor power check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("SUBTITLE"))
					{
						String title = "";
						while (st.hasMoreTokens())
						{
							if (title.length() > 0)
							{
								title += " ";

							}
							title += st.nextToken();
						}

						rep += "<H2>" + title + "</H2>";
					}
					else if (step.equalsIgnoreCase("RAMP"))
					{
						// get the parameters
						int final_1 = Misc.atoi(st.nextToken());
						int final_2 = Misc.atoi(st.nextToken());
						// The third token is parsed and discarded.
						Misc.atoi(st.nextToken());

						// report the process
						rep += "Temperature ramped " + final_1 + " to "
								+ final_2;
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("TCXO_BORN"))
					{
						// report the process
						rep += "Set TCXO offset";
						rep += "<BR>";
						rep += "Set Born-On time";
						rep += "<BR>";
						rep += "Reset runtime counters";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("TEMP"))
					{
						// At least one argument token is required; only the first is shown.
						rep += "Temperature set to " + st.nextToken();
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("USB1TEST"))
					{
						rep += "USB1 device check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("WAITGPS"))
					{
						// get the parameter
						int pctGPS = Misc.atoi(st.nextToken());

						// report the process
						rep += "Waited for GPS " + pctGPS + "%";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("WIFI"))
					{
						rep += "WIFI level set to " + st.nextToken();
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HUMIDITY"))
					{
						// get the percentage
						int pct = Misc.atoi(st.nextToken());

						rep += "HUMIDITY must be less than " + pct;
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("WARNING"))
					{
						// Warnings do not fail the unit; they mark it "Needs review" in batch.txt.
						String warning = "";
						while (st.hasMoreTokens())
						{
							if (warning.length() > 0)
							{
								warning += " ";

							}
							warning += st.nextToken();
						}

						rep += "Warning: " + warning;
						rep += "<BR>";

						// add warning
						warnings[i].add(warning);
					}
				}

				stepFile.close();

				// all done with report, write out unit file
				if (unitFile != null)
				{
					String chain = "<!DOCTYPE html><HTML>\r\n<HEAD>\r\n"
							+ "<META http-equiv=\"Content-Type\" content=\"text/plain; charset=iso-8859-1\">"
							+ "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
							+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
							+ "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
							+ "<TITLE>";

					String title = "UNIT REPORT";

					String body = "link=\"#0011CC\" alink=\"#FF3333\" vlink=\"#0011CC\" bgcolor=\"#E0E0E0\" "
							+ "style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;\"";

					unitFile.write(chain);
					unitFile.newLine();

					// title
					unitFile.write(title);

					chain = "</TITLE>\r\n</HEAD>\r\n<BODY " + body + ">";

					unitFile.write(chain);

					// h1
					unitFile.write("<H1>");
					unitFile.write(title);
					unitFile.write("</H1>");

					// header text
					unitFile.write("For S/N: " + sn);
					unitFile.write("<BR>");
					unitFile.write("  Eth0: " + eth1);
					unitFile.write("<BR>");
					unitFile.write("  ESN: " + esn);
					unitFile.write("<BR>");
					unitFile.write("  LBB: " + lbb);
					unitFile.write("<P>");

					unitFile.write("Started: "
							+ new LocalCalendar(startTime).toString());
					unitFile.write("<BR>");

					// A pass requires an empty error list; a failed unit's header shows no end
					// time.
					if (errors[i].size() <= 0)
					{
						unitFile.write("Ended: "
								+ new LocalCalendar(endTime).toString());

						if (aborted)
						{
							unitFile.write(" - (Aborted)");
						}
						else
						{
							unitFile.write(" - PASS");
						}
					}
					else
					{
						unitFile.write("<font color=red>Failed.</font>");
						unitFile.write("<BR>");

						if (errors[i].size() > 0)
						{
							unitFile.write("Error(s):");
							unitFile.write("<BR>");
							for (int k = 0; k < errors[i].size(); ++k)
							{
								String err1 = (String) errors[i].get(k);
								unitFile.write("&nbsp&nbsp<font color=red>"
										+ err1 + "</font>");
								unitFile.write("<BR>");
							}
						}
					}

					unitFile.write("<BR>");

					// list all warnings
					if (warnings[i].size() > 0)
					{
						unitFile.write("Warning(s):");
						unitFile.write("<BR>");

						for (int k = 0; k < warnings[i].size(); ++k)
						{
							String warn1 = (String) warnings[i].get(k);
							unitFile.write("&nbsp&nbsp" + warn1);
							unitFile.write("<BR>");
						}
					}

					unitFile.write("<P>");
					unitFile.write("Q8 ATE Software: v" + _version);
					unitFile.write("<P>");

					// temperature range
					unitFile.newLine();

					// Integer.MAX_VALUE is the only value shown as N/A.
					if (lowTemp == Integer.MAX_VALUE)
					{
						unitFile.write("Temperature range: N/A");
					}
					else
					{
						unitFile.write("Temperature range: " + lowTemp + " to "
								+ highTemp);
					}

					unitFile.write("<P>");

					// report
					unitFile.write(rep);
					unitFile.write("<BR>");

					chain = "</BODY>\r\n</HTML>";

					// write html tail
					unitFile.write(chain);
					unitFile.newLine();

					unitFile.close();
					repFile.close();
				}
			}
			catch (IOException e)
			{
				// Also reached when the .steps file is missing; the .html and .txt files created
				// just before are then left empty.
				GUI.error("Cannot create unit " + sn + " report");
			}
			finally
			{
				try { if (unitFile != null) unitFile.close(); } catch (IOException ioe) { }
				try { if (repFile != null) repFile.close(); } catch (IOException ioe) { }
			}

			// report other unit errors
			Q8BTestUnit.reportUnitErrors(errors);

			// next unit
			i++;
		}

		// get the script name
		try
		{
			// The copy is named after the last File.separator-separated part of the Script path.
			StringTokenizer st = new StringTokenizer(_cfg.getValue("Script", "blank.seq"), File.separator);
			String script = null;
			while (st.hasMoreTokens())
			{
				script = st.nextToken();
			}

			// copy it over
			FileUtil.copy(_cfg.getValue("Script", "blank.seq"),
					_cfg.getValue("ReportDir", "C:\\Temp\\")
					+ File.separatorChar + nowStr + File.separatorChar
					+ script);
		}
		catch (IOException e)
		{
			GUI.error("Cannot copy script");
		}

		try
		{
			// create the file
			repFile = new BufferedWriter(new FileWriter(dir
					+ File.separatorChar + "batch.txt"));

			if (repFile != null)
			{
				// all done with report, write out batch file

				repFile.write("BATCH REPORT");
				repFile.newLine();
				repFile.newLine();

				repFile.write("Started: "
						+ new LocalCalendar(startTime).toString());
				repFile.newLine();
				repFile.write("Ended: " + new LocalCalendar(endTime).toString());

				if (aborted)
				{
					repFile.write(" - (Aborted)");
				}

				repFile.newLine();
				repFile.newLine();

				// temperature range
				if (lowTemp == Integer.MAX_VALUE)
				{
					repFile.write("Temperature range: N/A");
				}
				else
				{
					repFile.write("Temperature range: " + lowTemp + " to "
							+ highTemp);
				}

				repFile.newLine();
				repFile.newLine();

				// list all processed units and their status
				for (int k = 0; k < i; ++k)
				{
					// get information from unitdirs file
					sn = unitDirsCfg.getValue("UnitSN" + (k + 1));
					// Only indices below i are listed, matching the units processed above.
					esn = unitDirsCfg.getValue("UnitESN" + (k + 1));
					eth1 = unitDirsCfg.getValue("UnitEth1" + (k + 1));
					lbb = unitDirsCfg.getValue("UnitLBB" + (k + 1));

					String testPhase;

					// get status
					if (errors[k].size() <= 0)
					{
						// With aborted set, error-free units are listed without "- Passed" under
						// the aborted heading.
						if (aborted)
						{
							passedUnits += "   S/N " + sn + "\r\n";
							testPhase = "aborted";
						}
						else
						{
							passedUnits += "   S/N " + sn + " - Passed\r\n";
							testPhase = "done";
						}
					}
					else
					{
						failedUnits += "   S/N " + sn
								+ " - FAILED (see unit report)\r\n";
						testPhase = "fail";
					}

					// check for warnings
					if (warnings[k].size() > 0)
					{
						// A warning overrides the phase label, so a failed unit with warnings gets
						// "warning" and appears under both failed and review.
						reviewUnits += "   S/N " + sn + " - Needs review\r\n";
						testPhase = "warning";
					}

					try
					{
						String cmd = "plink -no-antispoof -ssh root@"
								+ eth1 + " -pw PASSWORD "
								+ "\"/root/bin/testphase chamber_" + testPhase + "\"";

						// The phase label chosen above is sent through plink to
						// the unit's recorded Eth1 address. A failure only warns, and batch.txt is still
						// written.
						SystemCall.run(cmd, true);
					}
					catch (Exception e)
					{
						GUI.warning("Can't set final testphase!");
					}
				}

				// now add it all to the file

				if (aborted)
				{
					repFile.write("Unit tests aborted:");
				}
				else
				{
					repFile.write("Units passed:");
				}

				repFile.newLine();

				// An empty list prints NONE.
				if (passedUnits.length() == 0)
				{
					repFile.write("   NONE\r\n");
				}
				else
				{
					repFile.write(passedUnits);
				}

				repFile.newLine();

				repFile.write("Units failed:");
				repFile.newLine();

				if (failedUnits.length() == 0)
				{
					repFile.write("   NONE\r\n");
				}
				else
				{
					repFile.write(failedUnits);
				}

				repFile.newLine();

				repFile.write("Units with warnings:");
				repFile.newLine();

				if (reviewUnits.length() == 0)
				{
					repFile.write("   NONE\r\n");
				}
				else
				{
					repFile.write(reviewUnits);
				}

				repFile.newLine();
				repFile.close();
			}
		}
		catch (IOException e)
		{
			GUI.error("Cannot create batch report");
		}
	}

    public void startAComTest(int ti) {
        new ComTestWorker(ti).start(); //start a new test worker.

    }







    /**
     * Empty output lines are dropped; on any failure the Vector is returned empty, never null.
     */
    Vector getInfo(String ip, String commando) {
        Vector content = new Vector();
        String[] stuff = null;
        try {
            stuff = SystemCall.runWithStdIO("plink -batch -no-antispoof -ssh root@" + ip
                + " -pw PASSWORD \"" + commando + "\"", null, null);
            if (stuff != null) {
                if (stuff.length > 0) {
                    // parse information into buffer
                    for (int i = 0; i < stuff.length; i++) {

                        if (stuff[i].length() != 0) {
                            content.add(stuff[i]);
                        }
                    }
                } else {
                    System.err.println("* No data from " + commando);
                }
            } else {
                System.err.println("* No response to " + commando);
            }

        } catch (Exception e) {
            System.err.println("* " + commando + ": " + e.toString());
        }
        return content;
    }


    void contentPurge(Vector cont, String fraggo) {
        int i;

        String line;
        for (i = 0; i < cont.size(); i++) {
            line = (String) cont.get(i);
            int fpos = line.indexOf(fraggo);
            if (fpos >= 0) {
                // Step back so the element shifted into position i is checked too. An empty fraggo
                // matches every line and removes them all.
                cont.remove(i);
                i--;
            }
        }
    }


    void contentHide(Vector cont, String fraggo) {
        int i;

        String line;
        for (i = 0; i < cont.size(); i++) {
            line = (String) cont.get(i);
            int fpos = line.indexOf(fraggo);
            if (fpos >= 0) {
                // Keeps the text before the first match; an empty fraggo empties every line.
                cont.set(i, line.substring(0, fpos));
            }

        }
    }

    /** Worker thread that prepares all units and runs the test script on them.
     */
    class BatchTestWorker extends Thread {

        public void interrupt() {
            super.interrupt();

        }

        /** Keepgoing flag. */
        boolean running = false;
        Q8TestFrame _stf = null;
        private final Q8TestFrame parent;


        BatchTestWorker(Q8TestFrame parent, Q8TestFrame stf) {
            this.parent = parent;
            _stf = stf;
            running = false;
        }

        public void abortTest(int maybe) {
            // Only code 1 resets the abort button, start time and GUI; any code clears running.
            switch (maybe) {
                case 1: {
                    _abortButton.setEnabled(false);
                    parent._testStartTime = 0;
                    System.out.println("Kill batch test worker");
                    _batchTestWorker = null;
                    parent.updateGUIDisplay(jScrollPane1);

                }
            }
            running = false;
        }


        public void allIntermediateMsg(long then, String msg) {
            int i = 0;

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                Q8BTestUnit.intermediateMsg(i, then, msg);
            }


        }

        public void closeAllIntermediates() {
            int i = 0;

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                Q8BTestUnit.closeIntermediate(i);
            }
        }

        public void debugLog(String where, String what, String p1) {
            // The formatted time is currently not written anywhere.
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            df.format(new Date());
        }

        public void runOnAllUnits(String command, String timeout, int intervalSecs, boolean tellUserOfTimeout) {
            int i = 0;
            // The timeout string is taken as seconds.
            long timeoutTime = System.currentTimeMillis() + Misc.atol(timeout) * 1000L;
            StringTokenizer tokenizer = new StringTokenizer(command);
            // Only the first whitespace-separated token is used as the label in messages; an empty
            // or blank command makes nextToken throw NoSuchElementException.
            String cmd = tokenizer.nextToken();

            boolean everyoneDone = false;

            CommandWorkerThread[] cwt = new CommandWorkerThread[Q8BTestUnit.count()];
            boolean[] queued = new boolean[Q8BTestUnit.count()];

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                if (Q8BTestUnit.tooManyErrors(i)) {
                    // Unit is rejected.  Post message.
                    Q8BTestUnit.intermediateMsg(i, timeoutTime, "ERROR " + cmd + " Unit rejected for too many errors");
                    // A queued unit counts as finished and is never started or timed out again.
                    queued[i] = true;
                } else {
                    queued[i] = false;
                }
            }


            while (System.currentTimeMillis() < timeoutTime) {

                // Each outer pass starts fresh workers only for units that have not finished yet.
                for (i = 0; i < Q8BTestUnit.count(); i++) {
                    if (queued[i] == false) {
                        // Retrieve the serial number of each test unit
                        String sn = Q8BTestUnit.getSN(i);
                        cwt[i] = new CommandWorkerThread(i, sn, command);
                        cwt[i].start();
                    }


                }


                everyoneDone = false;
                // Poll every 2 s for up to intervalSecs; with intervalSecs 30 a pass lasts at most
                // about 30 s before unfinished workers are interrupted and restarted.
                long checkEndTime = System.currentTimeMillis() + (intervalSecs * 1000);
                while (System.currentTimeMillis() < checkEndTime) {
                    everyoneDone = true;
                    String sendDebugString = "";
                    for (i = 0; i < Q8BTestUnit.count(); i++) {
                        // queued[i] is tested first so cwt[i].done() is never called for rejected
                        // units, whose slot stays null.
                        if ((queued[i] == false) && (cwt[i].done() == false)) {

                            if (sendDebugString.length() > 0)
                                sendDebugString += ",";

                            sendDebugString += Q8BTestUnit.getSN(i);
                            everyoneDone = false;
                        } else {
                            queued[i] = true;
                        }


                    }


                    if (everyoneDone == true) {
                        break;
                    }


                    if (cmd != null) {
                        parent.statusMsg(cmd + " waiting for " + sendDebugString);
                    } else {
                        parent.statusMsg("NO COMMAND" + " waiting for " + sendDebugString);

                    }

                    Misc.sleep(2000);
                }
                if (everyoneDone == true) {
                    break;
                }
                for (i = 0; i < Q8BTestUnit.count(); i++) {
                    if (cwt[i] != null) {
                        cwt[i].interrupt();
                        try {
                            cwt[i].join();
                        } catch (InterruptedException ie) {
                        }
                    }
                    cwt[i] = null;
                }

            }


            // Also true when the timeout has already passed before the first pass, in which case
            // no worker was started.
            if (everyoneDone == false) {
                // we timed out

                for (i = 0; i < Q8BTestUnit.count(); i++) {
                    if (queued[i] == false && tellUserOfTimeout) {
                        Q8BTestUnit.intermediateMsg(i, timeoutTime, "ERROR " + cmd + " Timed out");
                    }
                }
            }

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                if (cwt[i] != null) {
                    cwt[i].interrupt();
                    cwt[i] = null;
                }
            }
        }


        // Used for encipherment
        int bidx = 0;
        int tteakeySz = 4;
        int enckey[] = new int[tteakeySz];

        static final int DIAG_MODE_MASK = 0x1000;


        String encrypt(String state, String diagmode, String plain) {
            int i = 0;
            // Null or empty input yields null rather than a hex string.
            if ((plain == null) || (plain.length() < 1))
                return null;

            // The key is derived from the state and the diagnostic mode.
            generate_key(state, diagmode);
            // Rounds the length up to whole 8-byte blocks, zero-padded; 13 characters give ((13 +
            // 7) / 8) * 8 = 16 bytes.
            byte[] message = new byte[((plain.length() + 8 - 1) / 8) * 8];
            byte[] encrypted;

            for (i = 0; i < plain.length(); i++) {
                message[i] = plain.getBytes()[i];
            }
            encrypted = new byte[message.length];
            encrypted[0] = (byte) message.length;
            for (i = 0; i < message.length / 8; i++) {
                encipher(message, i * 8, encrypted, i * 8, enckey);
            }
            String result = "";
            for (i = 0; i < encrypted.length; i++) {
                result += Misc.toHex(encrypted[i], 2);
            }
            return result;
        }

        /**
         * The key is cleared and bidx reset first, so it depends only on these strings and on the
         * order in which they are added.
         */
        void generate_key(String state, String diagmode) {
            int i;
            for (i = 0; i < tteakeySz; i++) {
                enckey[i] = 0;
            }
            bidx = 0;
            addstring(state);
            addstring(diagmode);
            addstring("00000000");
        }

        void encipher(byte[] indata, int start_in, byte[] outdata, int start_out, int[] enckey) {
            long sum = 0;
            long y, z, delta = 0x9e3779b9L;
            int i;

            // Words are byte-swapped on read and swapped back on write, so the two sides must
            // change together.
            y = ByteUtil.swapInt(ByteUtil.toInt4(indata, start_in));
            start_in += 4;
            z = ByteUtil.swapInt(ByteUtil.toInt4(indata, start_in));
            // Encipher 32 times
            for (i = 32; i > 0; i--) {
                // Java binds + tighter than ^, so each half-round is (((z << 4) ^ (z >> 5)) + z) ^
                // (sum + key), the XTEA round shape; masking after every add keeps y, z and sum as
                // unsigned 32-bit values inside a long.
                y += ((z << 4) ^ (z >> 5)) + z ^ (sum + enckey[(int) (sum & 3)]);
                y &= 0x00000000FFFFFFFFL;
                sum += delta;
                sum &= 0x00000000FFFFFFFFL;
                z += ((y << 4) ^ (y >> 5)) + y ^ (sum + enckey[(int) ((sum >> 11) & 3)]);
                z &= 0x00000000FFFFFFFFL;
            }
            ByteUtil.stuffInt(ByteUtil.swapInt((int) y), outdata, start_out);
            start_out += 4;
            ByteUtil.stuffInt(ByteUtil.swapInt((int) z), outdata, start_out);
        }

        void addstring(String s) {
            byte[] b = s.getBytes();
            for (int i = 0; i < s.length(); i++) {
                // Key bytes fill the four ints round-robin: byte position bidx goes into
                // enckey[bidx >> 2] at bits 8 * (bidx & 3); for example bidx 5 lands in enckey[1],
                // bits 8 to 15. After 16 bytes the position wraps and later bytes are XORed over
                // earlier ones.
                enckey[bidx >> 2] = enckey[bidx >> 2] ^ (b[i] << (8 * (bidx & 3)));
                bidx++;
                if (bidx >= 16)
                    bidx = 0;
            }
        }


        void usbkeepup() {
            // Debounce the USB keepup.
            if (System.currentTimeMillis() > (parent._lastUSBCommand + 1000 * 3600 * 2)) {
                parent._lastUSBCommand = System.currentTimeMillis();
                parent.statusMsg("Commanding USB power on");
                for (int i = 0; i < Q8BTestUnit.count(); i++) {
                    try {
                        SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(i) + " -pw PASSWORD \"usbpwr on\"", true);
                        SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(i) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
                        parent.statusMsg("Running");
                    } catch (Exception e) {
                        System.out.println("Could not turn on USB power on UIX " + i);
                    }
                }
            }
        }

		/** Prepare the units and Pecos4, then execute the script line by line. */
		public void run() {
			String commandLine;
			// File details start empty for each run.
			_fileDetails = new Hashtable();
			_abortButton.setEnabled(true);
			running = true;
			updateGUIDisplay(jScrollPane1);

			// check the list of units; they must all have the same number of channels.
			int nchna = -1;
			// The first unit's channel count is the reference; any unit that differs stops the run
			// before anything is commanded.
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				int nch = Q8BTestUnit.getNCh(i);
				if (nchna < 0) {
					nchna = nch;
				} else if (nchna != nch) {
					GUI.error("Unit "+Q8BTestUnit.getSN(i)+" has "+nch+" channels, others have "+nchna);
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
			}
			
			// whenever the test program starts, turn USB power ON for all units
			statusMsg("Commanding USB power on");
			// A failure on any unit aborts the whole run. Units earlier in the list have already
			// received these commands.
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				try {
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"usbpwr on\"";
					SystemCall.run(commandLine, true);
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"echo '604800\n' > /tmp/stayon\"";
					SystemCall.run(commandLine, true);
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"kmiex @KMITester\"";
					SystemCall.run(commandLine, true);
					commandLine = "plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(i)+" -pw CHANGE_ME \"/root/bin/testphase chamber\"";
					SystemCall.run(commandLine, true);
					
					Q8BTestUnit.getUnit(i)._feBootCount = -1;
					Q8BTestUnit.showWifiStateOn(i, false);
					
					statusMsg("Running");
				} catch (Exception ex) {
					GUI.error("Could not turn on USB power: "+ex);
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
			}
			// Records when USB commands were last sent to the units.
			_lastUSBCommand = System.currentTimeMillis();
			
			// check pre-requisites for ALL units
			_maxErrorsAllowed = _cfg.getInt("MaxErrorsAllowed", 1000000);
			// Captured after USB power-up. It serves as both the intermediate folder name and the
			// recorded StartTime.
			long testStartAt = System.currentTimeMillis();
			int lowTemp = Integer.MAX_VALUE;
			int highTemp = Integer.MIN_VALUE;
			// Reset to 25 on every run, so a TEMP value from a previous run does not carry over.
			_commandedTemperature = 25;
			boolean aborted = false;
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				String sn = Q8BTestUnit.getSN(i);
				String eth = Q8BTestUnit.getEth1(i);
				if (_cfg.getBoolean("LBBViaSerial", false)) { // is lbb serial port specified yet?
					if (Q8BTestUnit.getCommPort(i).length() <= 0) {
						GUI.error("The COMM Port is not specified for unit "+sn);
						statusMsg("Aborted");
						abortTest(1);
						return;
					}
				}
				String lbb = Q8BTestUnit.currentLBB(i).getText();
				if (lbb.length() <= 0) {
					GUI.error("The LBB is not specified for unit "+sn);
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
				// always store and operate on the LBB zero-padded to 7 digits
				lbb = Misc.atoi(lbb)+"";
				while (lbb.length() < 7) lbb = "0" + lbb;
				Q8BTestUnit.currentLBB(i).setText(lbb);
				
				String dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");
				if (!dbDir.endsWith(File.separator)) dbDir += File.separator;
				File dbF = new File(dbDir);
				if (!dbF.exists()) dbF.mkdirs();
				// The unit's database file must already exist as LBB_<7 digits>.cfg. Creating the
				// directory above does not create this file.
				String dbFullPath = dbDir + "LBB_"+lbb+".cfg";
				if (!new File(dbFullPath).exists()) {
					GUI.error("Database entry not found for LBB "+lbb+"!");
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
				// The WS socket is created once per unit, reused on later runs, and reconnected
				// only when it is not already connected.
				if (Q8BTestUnit.getWSSocket(i) == null) {
					Q8BTestUnit.setWSSocket(i, new SimpleSocket(eth, WS_PORT));
				}
				try {
					if (!Q8BTestUnit.getWSSocket(i).isConnected()) {
						Q8BTestUnit.getWSSocket(i).connect();
					}
				} catch (Exception ex) {
					GUI.error("Cannot connect "+sn+" WS socket: "+ex.toString());
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
				boolean connected = false;
				// Up to three attempts. The same connection object is kept across retries, and 15
				// s are slept after every failure including the last, so a unit that never
				// connects costs about 45 s before the abort.
				for (int ii=0; ii<3; ii++) {
					if (Q8BTestUnit.getLBBSocket(i) == null) {
						DataConnection dataConn;
						if (_cfg.getBoolean("LBBViaSerial", false)) {
							dataConn = new SimpleSerialPort(Q8BTestUnit.getCommPort(i), 115200, "8N1N");
						} else {
							dataConn = new SimpleSocket(eth, LBB_PORT);
						}
						Q8BTestUnit.setLBBSocket(i, dataConn);
					}
					try {
						if (!Q8BTestUnit.getLBBSocket(i).isConnected()) {
							Q8BTestUnit.getLBBSocket(i).connect();
						}
						connected = true;
						break;
					} catch (Exception ex) {
						Misc.sleep(15000);	// up to three tries, fifteen seconds between retries
					}
				}
				if (!connected) {
					GUI.error("Cannot connect "+sn+" LBB socket");
					statusMsg("Aborted");
					abortTest(1);
					return;
				}
			}

			// Answering No runs the full Pecos4 preparation and launch. Answering Yes skips
			// straight to the script, and then no purge is offered.
			if (!GUI.getYesNo("Pecos4 MUST be running.\nIs it already running?", "Pecos4?")) {
				
				// now prepare the pecos station file
				boolean purgeData = false;
				if (GUI.getYesNo("Purge the data directories before starting (recommended)?", "Purge?")) {
					purgeData = true;
				}
				int maxKB = 0;
				int maxMB = 0;
				String desiredMax = _cfg.getValue("Pecos4Storage", "2GB");
				// maxKB is always twice maxMB in KB. For example, "2GB" gives filemax=4194304 and
				// totaldisk=2048. Any value not in this list leaves both at 0, and 0 is what goes
				// into station.ini.
				if (desiredMax.equals("64MB")) {
					maxKB = 128 * 1024;
					maxMB = 64;
				} else if (desiredMax.equals("128MB")) {
					maxKB = 256 * 1024;
					maxMB = 128;
				} else if (desiredMax.equals("256MB")) {
					maxKB = 512 * 1024;
					maxMB = 256;
				} else if (desiredMax.equals("512MB")) {
					maxKB = 1024 * 1024;
					maxMB = 512;
				} else if (desiredMax.equals("1GB")) {
					maxKB = 2 * 1024 * 1024;
					maxMB = 1024;
				} else if (desiredMax.equals("2GB")) {
					maxKB = 4 * 1024 * 1024;
					maxMB = 2048;
				} else if (desiredMax.equals("4GB")) {
					maxKB = 8 * 1024 * 1024;
					maxMB = 4096;
				} else if (desiredMax.equals("8GB")) {
					maxKB = 16 * 1024 * 1024;
					maxMB = 8192;
				} else if (desiredMax.equals("16GB")) {
					maxKB = 32 * 1024 * 1024;
					maxMB = 16384;
				}
				
				String q8Dir = _cfg.getValue("Q8Dir", "C:\\Q8\\");
				String q8Progs = _cfg.getValue("Q8Programs", "C:\\Q8\\Programs\\");
				File s660Old = new File(q8Progs + "stations660.old");
				s660Old.delete();		// ignore return code
				// The current stations660.ini becomes stations660.old, and the old .old was
				// deleted first so the rename has a free name. If there is no .ini to rename,
				// reading .old fails and the test aborts.
				File s660Ini = new File(q8Progs + "stations660.ini");
				s660Ini.renameTo(new File(q8Progs + "stations660.old"));
				try {
					BufferedReader br = new BufferedReader(new FileReader(q8Progs + "stations660.old"));
					BufferedWriter bw = new BufferedWriter(new FileWriter(q8Progs + "stations660.ini"));
					boolean skipRead = false;
					for (;;) {
						String cline;					
						if (br == null) break;
						cline = br.readLine();
						if (cline == null) break;
						// Once the [Pecos4_Stations] header is seen, that line and everything
						// after it are dropped. The section is written fresh at the end of the
						// file after all unit stanzas.
						if (!skipRead) {
							if (cline.equals("[Pecos4_Stations]")) {
								skipRead = true;
								continue;
							}
							bw.write(cline);
							bw.newLine();
						}
					}
					br.close();
					br = null;
					bw.close();
					bw = null;
				} catch (FileNotFoundException fnfe) {
					statusMsg("stations660.old not found");
					abortTest(1);
					return;
				} catch (IOException io) {
					statusMsg("stations660.ini: "+io.toString());
					abortTest(1);
					return;
				}
				for (int i=0; i<Q8BTestUnit.count(); i++) {
					String sn = Q8BTestUnit.getSN(i);
					String eth = Q8BTestUnit.getEth1(i);
					String esn = Q8BTestUnit.getESN(i);
					boolean haveBase = false;
					boolean haveWifi = false;
					try {
						BufferedReader br = new BufferedReader(new FileReader(q8Progs + "stations660.ini"));
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							if (cline.equals("["+sn+"_1]")) {
								haveBase = true;
							}
							if (cline.equals("["+sn+"-1-W]")) {
								haveWifi = true;
							}
						}
						br.close();
						br = null;
					} catch (FileNotFoundException fnfe) {
						statusMsg("stations660.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("stations660.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// A stanza is appended only when its exact header line is missing, so repeated
					// runs do not duplicate [SN_1] or [SN-1-W].
					if (!haveBase || !haveWifi) {
						try {
							BufferedWriter bw = new BufferedWriter(new FileWriter(q8Progs + "stations660.ini", true));

							if (!haveBase) {
								bw.write("["+sn+"_1]");
								bw.newLine();
								bw.write("desc=");
								bw.newLine();
								bw.write("dir="+q8Dir+"Units"+File.separator+sn+"_1"+File.separator);
								bw.newLine();
								bw.write("source=Pecos");
								bw.newLine();
							}
							if (!haveWifi) {
								bw.write("["+sn+"-1-W]");
								bw.newLine();
								bw.write("desc=");
								bw.newLine();
								bw.write("dir="+q8Dir+"UNITS"+File.separator+sn+"-1-W"+File.separator);
								bw.newLine();
								bw.write("source=Cimarron");
								bw.newLine();
							}
							
							bw.close();
							bw = null;
						} catch (IOException io) {
							statusMsg("stations660.ini: "+io.toString());
							abortTest(1);
							return;
						}
					}
					
					// Got stanza(s) into stations660.ini.  Now create the directories

					File unitDir = new File(q8Dir+"Units");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"DATA");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"IDX");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"ASL");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"DATASETS");
					if (!unitDir.exists()) unitDir.mkdirs();
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"FOURK");
					if (!unitDir.exists()) unitDir.mkdirs();
					
					// now create the station.ini file in the base station.
					// delete the existing one first (ignore return code)
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station.ini");
					unitDir.delete();
					try {
						BufferedReader br = 
							new BufferedReader(new FileReader(q8Dir+"Models"+File.separator+"station.ini"));
						BufferedWriter bw = 
							new BufferedWriter(new FileWriter(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station.ini"));
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							// Only lines starting with these keys are replaced; every other line
							// of the model file is copied unchanged.
							if (cline.startsWith("data=")) {
								bw.write("data="+q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"DATA");
								bw.newLine();
							} else if (cline.startsWith("idx=")) {
								bw.write("idx="+q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"IDX");
								bw.newLine();
							} else if (cline.startsWith("q660eth=")) {
								bw.write("q660eth="+eth);
								bw.newLine();
							} else if (cline.startsWith("q660sn=")) {
								bw.write("q660sn="+esn);
								bw.newLine();
							} else if (cline.startsWith("webport=")) {
								// The serial number is joined as text. For SN "1234" this gives
								// webport=11234, and line 366 gives station=XX-01234.
								bw.write("webport=1"+sn);
								bw.newLine();
							} else if (cline.startsWith("station=")) {
								bw.write("station=XX-0"+sn);
								bw.newLine();
							} else if (cline.startsWith("filemax=")) {
								bw.write("filemax="+maxKB);
								bw.newLine();
							} else if (cline.startsWith("totaldisk=")) {
								bw.write("totaldisk="+maxMB);
								bw.newLine();
							} else {
								bw.write(cline);
								bw.newLine();
							}
						}
						br.close();
						br = null;
						bw.close();
						bw = null;
					} catch (FileNotFoundException fnfe) {
						statusMsg("Model station.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("station.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// now create the station660.ini file in the base station.
					// delete the existing one first (ignore return code)
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station660.ini");
					unitDir.delete();
					try {
						BufferedReader br = 
							new BufferedReader(new FileReader(q8Dir+"Models"+File.separator+"station660.ini"));
						BufferedWriter bw = 
							new BufferedWriter(new FileWriter(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station660.ini"));
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							if (cline.startsWith("path_0=")) {
								bw.write("path_0="+q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"FOURK");
								bw.newLine();
							} else if (cline.startsWith("id=")) {
								bw.write("id="+sn+"_1");
								bw.newLine();
							} else if (cline.startsWith("name_0=")) {
								bw.write("name_0="+sn+"_1");
								bw.newLine();
							} else {
								bw.write(cline);
								bw.newLine();
							}
						}
						br.close();
						br = null;
						bw.close();
						bw = null;
					} catch (FileNotFoundException fnfe) {
						statusMsg("Model station660.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("station660.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// now create the station660.ini file in the wifi station.
					// delete the existing one first (ignore return code)
					unitDir = new File(q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"station660.ini");
					unitDir.delete();
					try {
						FileUtil.copy(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"station660.ini", 
								q8Dir+"Units"+File.separator+sn+"-1-W"+File.separator+"station660.ini");
					} catch (IOException ioe) {
						GUI.error(sn+": Cannot copy station660.ini");
						abortTest(1);
						return;
					}
					
					// if not in auth.ini, create a hash key
					try {
						BufferedReader br = 
							new BufferedReader(new FileReader(q8Progs + "auth.ini"));
						boolean matched = false;
						for (;;) {
							String cline;					
							if (br == null) break;
							cline = br.readLine();
							if (cline == null) break;
							// A prefix match, so any line that begins with the ESN counts as an
							// existing entry. A hash is created and appended only when none is
							// found.
							if (cline.startsWith(esn)) {
								matched = true;
								break;
							}
						}
						br.close();
						br = null;
						if (!matched) {
							// must create a database entry.
							// But, must know the Q8Programs drive serial number.
							// To find that, write a batch file.  Then call it via SystemCall.runWithStdIO()
							String q8SN = null;
					        String batFullPath = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
					        File batF = new File(batFullPath);
					        if (batF.exists()) {
					            batF.delete();
					        }
					        FileWriter bwf = new FileWriter(batFullPath);
							// Writes "vol" followed by the first two characters of Q8Dir, so Q8Dir
							// is expected to start with a drive letter and colon.
							bwf.write("vol "+q8Dir.substring(0,2));	// "c:" typically
							bwf.close();
							String rdata[] = SystemCall.runWithStdIO(new String [] {batFullPath}, null, null);
							if (rdata == null) {
								GUI.error("Could not request Q8 programs volume!");
								abortTest(1);
								return;
							}
							// look for the line with "Volume Serial Number"
							// will look like " Volume Serial Number is 3921-06D3" 
							// the tokenizer splits on both spaces and the dash.
							for (int ii=0; ii<rdata.length; ii++) {
								// Requires "Volume Serial Number" after the first character, as in
								// the indented vol output. The line is split on blanks and '-' and
								// must give exactly 6 tokens. The 5th and 6th are joined: "3921"
								// and "06D3" become "392106D3".
								if (rdata[ii].indexOf("Volume Serial Number") > 0) {
									StringTokenizer st = new StringTokenizer(rdata[ii].toUpperCase(), " -");
									if (st.countTokens() == 6) {
										st.nextToken();
										st.nextToken();
										st.nextToken();
										st.nextToken();
										String sn1 = st.nextToken();
										String sn2 = st.nextToken();
										q8SN = sn1 + sn2;
									}
								}
							}
							if (q8SN == null) {
								GUI.error("Could not extract Q8 programs volume!");
								abortTest(1);
								return;
							}
							// hash the S/N
							String hash = encrypt(esn, q8SN, "Data Priority 1");
							BufferedWriter bw = 
								new BufferedWriter(new FileWriter(q8Progs + "auth.ini", true));
							bw.write(esn+"="+hash);
							bw.newLine();
							bw.close();
							bw = null;
						}
					} catch (FileNotFoundException fnfe) {
						statusMsg("auth.ini not found");
						abortTest(1);
						return;
					} catch (IOException io) {
						statusMsg("auth.ini: "+io.toString());
						abortTest(1);
						return;
					} catch (Exception io) {
						statusMsg("auth.ini: "+io.toString());
						abortTest(1);
						return;
					}
					
					// Only files directly inside IDX and DATA are deleted. A missing directory
					// gives a null listing and is skipped.
					if (purgeData) {
						GUI.floater("Purging data directories");
						File f = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"IDX");
						if (f != null) {
							File[] fa = f.listFiles();
							if (fa != null) {
								for (int ii=0; ii<fa.length; ii++) {
									String fname = fa[ii].getAbsolutePath();
									f = new File(fname);
									f.delete();
								}
							}
						}
						f = new File(q8Dir+"Units"+File.separator+sn+"_1"+File.separator+"DATA");
						if (f != null) {
							File[] fa = f.listFiles();
							if (fa != null) {
								for (int ii=0; ii<fa.length; ii++) {
									String fname = fa[ii].getAbsolutePath();
									f = new File(fname);
									f.delete();
								}
							}
						}
						GUI.floater(null);
					}
				}
		
				
				// now add the station pointers to the stations660.ini file
				try {
					// Appends the station list after the per-unit stanzas, numbered from 0. For
					// example, units "101" and "102" give name_0=101_1 and name_1=102_1.
					BufferedWriter bw = new BufferedWriter(new FileWriter(q8Progs + "stations660.ini", true));
					bw.write("[Pecos4_Stations]");
					bw.newLine();
					for (int i=0; i<Q8BTestUnit.count(); i++) {
						String sn = Q8BTestUnit.getSN(i);
						bw.write("name_"+i+"="+sn+"_1");
						bw.newLine();
					}
					bw.close();
					bw = null;
				} catch (IOException io) {
					statusMsg("stations660.ini: "+io.toString());
					abortTest(1);
					return;
				}
				
				
				// finally, launch pecos4.exe
				try {
					String infoDir = System.getProperty("user.home");
					String scriptSpec = infoDir + File.separatorChar + "rclaunch.bat";
				    File scriptF = new File(scriptSpec);
				    if (scriptF.exists()) {
				    	scriptF.delete();
				    }
				    BufferedWriter bw = new BufferedWriter(new FileWriter(scriptSpec));
				    int colonAt = q8Dir.indexOf(":");
				    if (colonAt > 0) {
				    	String drive = q8Progs.substring(0, colonAt+1);	// should be "c:"
				    	String pathPortion = q8Progs.substring(colonAt+1);
				    	bw.write(drive);
				    	bw.newLine();
				        bw.write("cd "+pathPortion);
				        bw.newLine();
				    } else {
				        bw.write("cd "+q8Progs);
				        bw.newLine();
				    }
				    // "start" opens Pecos4 in its own window, so this script returns without
				    // waiting for it.
				    bw.write("start ."+File.separatorChar+"Pecos4.exe"); // run it in its own command window.
				    bw.newLine();
				    bw.close();
				    bw = null;
				    SystemCall.run(new String [] {scriptSpec}, false);
				} catch (Exception e) {
					GUI.error("Cannot start Pecos4: "+e.toString());
					abortTest(1);
					return;
				}
				// A fixed 8 s pause lets Pecos4 come up before the operator is asked to start
				// collection.
				Misc.sleep(8000);
				GUI.info("Start Pecos4 collecting data on all stations");
			}
			
			
			String scriptName = _cfg.getValue("Script", "blank.seq");
			// A null result means no check was reported, and the run continues. "" means the file
			// could not be opened. Text starting with '*' is shown as information with the '*'
			// removed. Any other text is an error and aborts.
			String scriptExists = FileUtil.crcCheck(scriptName, ";");
			if (scriptExists != null) {
					if (scriptExists.equals("")) {
						statusMsg("Script file could not be opened");
						abortTest(1);
						return;
					} else if (!scriptExists.startsWith("*")) {
						GUI.error(scriptExists);
						statusMsg(scriptExists);
						abortTest(1);
						return;
					} else {
						GUI.info(scriptExists.substring(1));
					}
			}
			GUI.warning("Make SURE all units are producing 6 channels.\n\n" +
					"If they aren't, you will waste your time\n" +
					"running this test."
			);
			BufferedReader pscript = null;
			try {
				pscript = new BufferedReader(new FileReader(new File(scriptName)));
			} catch (FileNotFoundException e) {
				statusMsg("Script file not found at run!");
				abortTest(1);
				return;
			}

			String nowAsFile = new LocalCalendar(testStartAt).toFileName();
			// The folder is named from testStartAt, the time taken before the pre-checks, so it is
			// the same value recorded as StartTime.
			String intermediateStartLocation = _cfg.getValue("IntermedDir", "C:\\Temp\\Intermediate\\")+File.separatorChar+nowAsFile;
			File idir = new File(intermediateStartLocation);
			idir.mkdirs();

			String q8Dir2 = _cfg.getValue("Q8Dir", "C:\\Q8\\");
			_cfg.getValue("Q8Programs", "C:\\Q8\\Programs\\");
			ConfigFile unitDirs = new ConfigFile(intermediateStartLocation+File.separator+"unitdirs.cfg");

			// tell the units where to place their data copies...
			for (int i=0; i<Q8BTestUnit.count(); i++) {
				String sn = Q8BTestUnit.getSN(i);
				// Keys are numbered from 1, so unit index 0 is written as UnitData1, UnitSN1, and
				// so on.
				unitDirs.setValue("UnitData"+(i+1), q8Dir2+"Units"+File.separator+sn+"_1"+File.separator+"Data");
				unitDirs.setValue("UnitSN"+(i+1), sn);
				unitDirs.setValue("UnitESN"+(i+1), Q8BTestUnit.getESN(i));
				unitDirs.setValue("UnitEth1"+(i+1), Q8BTestUnit.getEth1(i));
				unitDirs.setValue("UnitLBB"+(i+1), Q8BTestUnit.currentLBB(i).getText());
				Q8BTestUnit.setIntermediate(i, intermediateStartLocation);
			}

			_digitizerTests = new Vector();

			if (pscript != null) {
				StringTokenizer st;
				String txtline = "";
				boolean lineIsOk = true;	// sequence file line is valid?
				int lineNum = 0;

				_cfg.getBoolean("FastLevelChecks", false);
				outer_loop:
					while (running && lineIsOk) {
						try {
							txtline = pscript.readLine();
						} catch (IOException e) {
							break outer_loop;
						}
						if (txtline == null) {
							statusMsg("Ready");
							break;
						}
						if (txtline.length() == 0) {
							statusMsg("Ready");
							continue;
						}
						// lineNum counts only non-blank lines, so it matches the file's line
						// number only when the script has no empty lines above.
						lineNum++;
						// Only the first byte is checked, so a line whose very first character is
						// '#' or ';' is a comment. A marker after leading blanks does not count,
						// and the line goes on to the command branches.
						switch(txtline.getBytes()[0]) {
						case '#':
						case ';':
							break;
						default:
							st = new StringTokenizer(txtline);
							// After the command word is consumed, countTokens() is the number of
							// arguments. Every branch checks its argument count against this.
							st.nextToken();		// skip the command itself
							statusMsg("Line "+lineNum+": "+txtline);
							// Every non-comment line is recorded with its timestamp before it
							// runs, including lines that are then rejected.
							allIntermediateMsg(System.currentTimeMillis(), txtline);
							// Commands match case-insensitively as a prefix of the line.
							// "ADCSHORTX" would still run ADCSHORT. A trailing space in the
							// pattern (for example "TEMP ") means the command must be followed by
							// an argument.
							if (txtline.toUpperCase().indexOf("ADCSHORT") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("ADCSHORT", "200", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("CALDAC") == 0) {
								if (st.countTokens() == 3) {
									// Commands that take arguments pass the whole script line
									// through, not only the command word.
									runOnAllUnits(txtline, "800", 800, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("CMRR") == 0) {
								if (st.countTokens() == 5) {
									String token = st.nextToken();
									int amplifier = (Misc.atoi(token) + 10) * 8 + 6 + 84;
									runOnAllUnits(txtline, "3000", 1000, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("DEVICES") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("DEVICES", "300", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("END") == 0) {
								statusMsg("Ready");
								running = false;
							} else if (txtline.toUpperCase().indexOf("FESTART") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("FESTART", "180", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("FETESTMODE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("FETESTMODE", "1200", 450, false);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("FEVERIFY") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("FEVERIFY", "180", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH1RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("HIGH1RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH8RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("HIGH8RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH1SPAN") == 0) {
								if (st.countTokens() == 4) {
									runOnAllUnits(txtline, "800", 400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGH8SPAN") == 0) {
								if (st.countTokens() == 4) {
									runOnAllUnits(txtline, "800", 400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HIGHRES") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("HIGHRES", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("ISOPWR") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("ISOPWR", "600", 200, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW8RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOW8RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW64RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOW64RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW128RANGE") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOW128RANGE", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOW8SPAN") == 0) {
								if (st.countTokens() == 4) {
									runOnAllUnits(txtline, "800", 400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("LOWRES") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("LOWRES", "450", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("MEMTEST") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("MEMTEST", "2400", 2400, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("MPOSSHORT") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("MPOSSHORT", "1500", 500, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("MPOSSPAN") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("MPOSSPAN", "1500", 500, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("NOISETEST ") == 0) {
								int ntokens = st.countTokens();
								// Four or more arguments are accepted. A fifth, the pulse width,
								// is read only when there are exactly five; any extra arguments
								// are ignored.
								if (ntokens >= 4) {
									int lowChannel = Misc.atoi(st.nextToken());
									int nseconds = Misc.atoi(st.nextToken());
									double stdev = Misc.atod(st.nextToken());
									double mean = Misc.atod(st.nextToken());
									int pdPulseWidth = 0;
									if (ntokens == 5) pdPulseWidth = Misc.atoi(st.nextToken());
									// Seconds become milliseconds and count down in 5 s steps. For
									// example, 60 s gives 12 status updates.
									nseconds *= 1000;
									runOnAllUnits("SHORTADC", "30", 10, true);
									Misc.sleep(2000);
									long edgeStart = System.currentTimeMillis();
									while ((nseconds > 0) && running) {
										String completionText = "Line " + lineNum + ": Noisetest " + timeToHHMMSS(nseconds);
										statusMsg(completionText);
										Misc.sleep(5000);
										nseconds -= 5000;
									}
									// The NTEDGES time window is logged only when the wait was not
									// stopped, so an aborted noise test leaves no edge record.
									if (running) {
										long edgeEnd = System.currentTimeMillis();
										allIntermediateMsg(System.currentTimeMillis(), "NTEDGES " + edgeStart + " " + edgeEnd + " " + pdPulseWidth);
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("NTZLIMIT ") == 0) {
								if (st.countTokens() < 1) {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("VCOVKI ") == 0) {
								int ntokens = st.countTokens();
								if (ntokens == 5) {
									int timeSeconds = Misc.atoi(st.nextToken());
									double pdrms = Misc.atod(st.nextToken());
									double pdLowFreq = Misc.atod(st.nextToken());
									double pdHighFreq = Misc.atod(st.nextToken());
									double dohm = Misc.atod(st.nextToken());
									timeSeconds *= 1000;
									long vvEdgeStart = System.currentTimeMillis();
									// For example, VCOVKI 600 ... ends 600000 ms after start. The
									// deadline is fixed here, so time spent in usbkeepup and
									// preScanSomeData inside the loop counts against it.
									long vvEdgeEnd = System.currentTimeMillis() + timeSeconds;
									while ((running) && lineIsOk && (vvEdgeEnd > System.currentTimeMillis())) {
										usbkeepup();
										long dt = vvEdgeEnd - System.currentTimeMillis();
										String completionText = "Line " + lineNum + ": VCOVKI " + timeToHHMMSS(dt);
										statusMsg(completionText);
										preScanSomeData();
										Misc.sleep(5000);
									}
									if (running) {
										allIntermediateMsg(System.currentTimeMillis(), "VVEDGES "+vvEdgeStart + " " + vvEdgeEnd);
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("POWEROFF") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("POWEROFF", "800", 740, false);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("REBOOT") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("REBOOT", "800", 740, false);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SENSORCTRL") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("SENSORCTRL", "2400", 900, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SENSORPWR") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("SENSORPWR", "400", 120, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SUBTITLE ") == 0) {
								if (st.countTokens() < 1) {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("RAMP ") == 0) {
								Q8BTestUnit.reportUnitErrors(null);
								if (st.countTokens() == 3) {
									String stmp = st.nextToken();
									if (validateNumber(stmp, true) != null) {
										int fromt = Misc.atoi(stmp);
										stmp = st.nextToken();
										if (validateNumber(stmp, true) != null) {
											int tot = Misc.atoi(stmp);
											stmp = st.nextToken();
											if (validateNumber(stmp, true) != null) {
												int sds = Misc.atoi(stmp);
												// Ramp endpoints widen the LowTemp/HighTemp range
												// recorded at the end of the run, even if the ramp
												// is later stopped.
												if (fromt > highTemp) highTemp = fromt;
												if (fromt < lowTemp) lowTemp = fromt;
												if (tot > highTemp) highTemp = tot;
												if (tot < lowTemp) lowTemp = tot;
												if (fromt < tot) {
													// Steps one degree at a time, including both ends,
													// and holds each setpoint for sds seconds in 5 s
													// slices with a shorter last slice. For example,
													// RAMP 20 23 12 sets 20, 21, 22, 23, and each hold
													// is 5+5+2 s.
													for (int ii=fromt; ii<=tot; ii++) {
														if (!setTheTemperature(""+ii)) {
															statusMsg("Could not set temperature: " + ii);
															lineIsOk = false;
															break;
														}
														long ms = sds * 1000;
														while (running && lineIsOk && (ms > 0)) {
															usbkeepup();
															statusMsg("Line " + lineNum + ": RAMPING " + fromt + " to " + tot + " (" + ii + ": " + timeToHHMMSS(ms) + ")");
															if (ms >= 5000) {
																Misc.sleep(5000);
															} else {
																Misc.sleep(ms);
															}
															ms -= 5000;
														}
													}
												} else {
													for (int ii=fromt; ii>=tot; ii--) {
														if (!setTheTemperature(""+ii)) {
															statusMsg("Could not set temperature: " + ii);
															lineIsOk = false;
															break;
														}
														long ms = sds * 1000;
														while (running && lineIsOk && (ms > 0)) {
															usbkeepup();
															statusMsg("Line " + lineNum + ": RAMPING " + fromt + " to " + tot + " (" + ii + ": " + timeToHHMMSS(ms) + ")");
															if (ms >= 5000) {
																Misc.sleep(5000);
															} else {
																Misc.sleep(ms);
															}
															ms -= 5000;
														}
													}
												}
											} else {
												lineIsOk = false;
											}
										} else {
											lineIsOk = false;
										}
									} else {
										lineIsOk = false;
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("TCXO_BORN") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("TCXO_BORN", "180", 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("TEMP ") == 0) {
								if (st.countTokens() == 1) {
									String stmp = st.nextToken();
									if (validateNumber(stmp, true) != null) {
										// Only a numeric setpoint updates _commandedTemperature
										// and the recorded range. "on" and "off" go to the chamber
										// unchanged and leave both alone.
										_commandedTemperature = Misc.atoi(stmp);
										if (_commandedTemperature > highTemp) highTemp = _commandedTemperature;
										if (_commandedTemperature < lowTemp) lowTemp = _commandedTemperature;
										if (!setTheTemperature(stmp)) {
											statusMsg("Could not set temperature: " + txtline);
											lineIsOk = false;
										}
									} else {
										if (stmp.equalsIgnoreCase("off")) {
											if (!setTheTemperature(stmp)) {
												statusMsg("Could not turn off chamber: " + txtline);
												lineIsOk = false;
											}
										} else if (stmp.equalsIgnoreCase("on")) {
											if (!setTheTemperature(stmp)) {
												statusMsg("Could not turn on chamber: " + txtline);
												lineIsOk = false;
											}
										} else {
											lineIsOk = false;
										}
									}
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("USB1TEST") == 0) {
								if (st.countTokens() == 0) {
									runOnAllUnits("USB1TEST", "300", 240, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("SLEEP ") == 0) {
								long ms = 0;
								if (st.countTokens() == 1) {
									String stmp = st.nextToken();
									StringTokenizer st2 = new StringTokenizer(stmp, ":");
									int ntok = st2.countTokens();
									if (ntok == 2) {
										String mins, secs;
										mins = validateNumber(st2.nextToken(), false);
										secs = validateNumber(st2.nextToken(), false);
										if ((mins != null) && (secs != null)) {
											int minutes = Misc.atoi(mins);
											int seconds = Misc.atoi(secs);
											seconds += minutes * 60;
											seconds *= 60;
											ms += seconds * 1000;
										} else {
											lineIsOk = false;
										}
									} else {
										lineIsOk = false;
									}
								} else {
									lineIsOk = false;
								}
								long ms0 = System.currentTimeMillis();
								ms0 += ms;
								while (running && lineIsOk && (ms0 > System.currentTimeMillis())) {
									usbkeepup();
									long dt = ms0 - System.currentTimeMillis();
									statusMsg("Line " + lineNum + ": Sleeping " + timeToHHMMSS(dt));
									preScanSomeData();
									Misc.sleep(5000);
								}
							} else if (txtline.toUpperCase().indexOf("WAITGPS ") == 0) {
								if (st.countTokens() == 2) {
									// The first argument is added to the command. The second takes
									// the place of the fixed string the other commands pass in
									// this position.
									runOnAllUnits("WAITGPS " + st.nextToken(), st.nextToken(), 60, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("WIFI ") == 0) {
								if (st.countTokens() == 1) {
									runOnAllUnits("WIFI " + st.nextToken(), "120", 30, true);
								} else {
									lineIsOk = false;
								}
							} else if (txtline.toUpperCase().indexOf("HUMIDITY ") == 0) {
								if (st.countTokens() == 1) {
									runOnAllUnits("HUMIDITY " + st.nextToken(), "240", 60, true);
								} else {
									lineIsOk = false;
								}
							} else {
								statusMsg("Invalid sequence command: " + txtline);
								lineIsOk = false;
							}
							break;
						}
					}
				try {
					pscript.close();
				} catch (IOException ioe) {
				}
				// Abort clears running; so does END, which is no abort.
				aborted = !running && txtline != null && txtline.toUpperCase().indexOf("END") != 0;
				long testEndAt = System.currentTimeMillis();
				// If no numeric TEMP or RAMP ran, these keep their initial Integer.MAX_VALUE and
				// Integer.MIN_VALUE.
				unitDirs.setValue("LowTemp", ""+lowTemp);
				unitDirs.setValue("HighTemp", ""+highTemp);
				unitDirs.setValue("StartTime", ""+testStartAt);
				unitDirs.setValue("EndTime", ""+testEndAt);
				unitDirs.setValue("Aborted", ""+aborted);
				unitDirs = null;

				// Summary values are set before the intermediate files are closed and the reports
				// are built from this folder.
				closeAllIntermediates();	// now allow the process tests to complete
				processReports(intermediateStartLocation);
				statusMsg("Tests complete");
			}

			// Reached only when the script finishes. Every earlier return goes through abortTest
			// instead of this cleanup.
			_abortButton.setEnabled(false);
			running = false;
			_testStartTime = 0;
			System.out.println("Kill batch test worker");
			// Clears the shared reference so a new worker can be started.
			_batchTestWorker = null;
			updateGUIDisplay(jScrollPane1);
		}
		void preScanSomeData()
		{
			// 1000 / 100 = 10 ms per sample, which assumes 100 samples per second.
			long millisPerSample = 1000 / 100;
			for(int i = 0;i < Q8BTestUnit.count();i++)
			{
				String sn = Q8BTestUnit.getSN(i);
				String base = _cfg.getValue("Q8Dir","C:\\Q8\\");
				String q8progs = _cfg.getValue("Q8Programs","C:\\Q8\\Programs\\");
				String[] chans;
				if (resModeChannels(_cfg.getInt("ChannelCount", 6)) == 3)
				{
					chans = new String[3];
					chans[0] = "ELZ";
					chans[1] = "ELN";
					chans[2] = "ELE";
				}
				else
				{
					chans = new String[6];
					chans[0] = "ELZ";
					chans[1] = "ELN";
					chans[2] = "ELE";
					chans[3] = "EHZ";
					chans[4] = "EHN";
					chans[5] = "EHE";
				}
				File dataPath = new File(base + "Units" + File.separator + sn + "_1" 
						+ File.separator + "DATA");
				
				if (dataPath != null)
				{
					File[] dataFiles = dataPath.listFiles();
					if (dataFiles != null)
					{									
						String[] files = new String[dataFiles.length];
						int j;
						for(j = 0;j < dataFiles.length;j++)
							files[j] = dataFiles[j].getAbsolutePath();
						// Sort by name
						boolean sorted = true;
						// Bubble sort on the full path, ascending by String.compareTo. It repeats
						// until a pass makes no swap.
						for(sorted = true;sorted;)
						{
							sorted = false;
							for(j = 0;j < dataFiles.length - 1;j++)
							{
								String s1 = files[j];
								String s2 = files[j + 1];
								if (s1.compareTo(s2) > 0)
								{
									files[j] = s2;
									files[j+1] = s1;
									sorted = true;
								}
							}
						}
						
						for(j = 0;j < dataFiles.length;j++)
						{
							String datafile = files[j];
							String tmpfile = base + sn + ".txt";
							// The text output is removed first so an earlier run's output is never
							// parsed as this file's result. This happens for every file in the
							// loop, even ones that are not rescanned.
							if (new File(tmpfile).exists())
								new File(tmpfile).delete();
							
							long newestData = 0;

							long fileSize = new File(datafile).length();
							
							Q8ChamberFileDetails details = 
								(Q8ChamberFileDetails)_fileDetails.get(datafile);
							// A file is rescanned when it has no cache entry, or when its size
							// changed and at least 5 * 60 * 1000 = 300000 ms have passed since it
							// was last checked. A file whose size is unchanged keeps its cached
							// result.
							if (details == null || 
									(details.fileSize() != fileSize && System.currentTimeMillis() -
										details.timeChecked() >= 5 * 60 * 1000L))
							{
							
								// run mseed2ascii to see the last data the Q8 has.
								String[] chamlinks = new String[4];
								chamlinks[0] = q8progs + "mseed2ascii.exe";
								chamlinks[1] = "-o";
								chamlinks[2] = "\"" + tmpfile + "\"";
								chamlinks[3] = "\"" + datafile + "\"";						
								try
								{
									String cmd = chamlinks[0] + " " + chamlinks[1] + " " + 
										chamlinks[2] + " " + chamlinks[3];								
									String toclaunch = 
										System.getProperty("user.home") + 
										File.separatorChar + "toclaunch.bat";
									File f = new File(toclaunch);
									if (f.exists())
										f.delete();
									FileWriter fw = new FileWriter(toclaunch);
									// "start /WAIT" makes the batch file wait for the converter to
									// finish, so the output file is complete before it is read
									// below.
									fw.write("start /WAIT " + cmd);
									fw.close();
									SystemCall.run(toclaunch, true);										
								}	
								catch(Exception ex)
								{
									System.err.println("Prescan fail1: " + ex.toString());
									// On failure nothing is cached for this file, so the next call
									// tries it again.
									return;
								}
								
								String line;
								try
								{
									BufferedReader in = 
										new BufferedReader(new FileReader(tmpfile));
									for(;(line = in.readLine()) != null;)
									{
										if (line.startsWith("TIMESERIES"))
										{
											StringTokenizer st = new StringTokenizer(line);
											if (st.countTokens() >= 7)
											{
												st.nextToken(); // TIMESERIES
												String id = st.nextToken();
												int nSamps = Misc.atoi(st.nextToken()); // # samps
												st.nextToken();
												st.nextToken();
												st.nextToken();
												String lastSamp = st.nextToken();
												
												StringTokenizer idst = new StringTokenizer(id,"_");
												// The third '_' field of the id is the channel code.
												// It is matched without regard to case against the
												// wanted channels.
												if (idst.countTokens() >= 4)
												{
													idst.nextToken();
													idst.nextToken();
													String compText = idst.nextToken();
													idst.nextToken();
													// Check if we want this channel for calcs
													boolean wanted = false;
													for(int chEi = 0;chEi < chans.length;chEi++)
													{
														if (compText.equalsIgnoreCase(chans[chEi]))
														{
															wanted = true;
															break;
														}
													}
													if (wanted)
													{
														// Splitting on '-', 'T' and ':' gives six fields:
														// year, month, day, hour, minute and seconds with a
														// fraction.
														st = new StringTokenizer(lastSamp,"-T:");
														if (st.countTokens() >= 6)
														{
															int year = Misc.atoi(st.nextToken());
															int month = Misc.atoi(st.nextToken());
															int day = Misc.atoi(st.nextToken());
															int hour = Misc.atoi(st.nextToken());
															int min = Misc.atoi(st.nextToken());
															double sec = Misc.atod(st.nextToken());
															// if this stamp is later than the
															// current newestData, update newestData						
															Calendar cal = Calendar.getInstance(
																TimeZone.getTimeZone("GMT"));
															cal.set(Calendar.YEAR, year);
															// Calendar months start at 0, so month 1 is stored
															// as 0.
															cal.set(Calendar.MONTH, month - 1);
															cal.set(Calendar.DAY_OF_MONTH, day);
															cal.set(Calendar.HOUR_OF_DAY, hour);
															cal.set(Calendar.MINUTE, min);
															long msec = Math.round(sec * 1000);
															cal.set(Calendar.SECOND, (int)(msec / 1000));
															// Keeps the fractional seconds. For example, sec =
															// 12.345 gives 12345 % 1000 = 345 ms.
															cal.set(Calendar.MILLISECOND, (int)(msec % 1000));
															long stampMillis = cal.getTime().getTime();
															// Adjust stamp for # valid samples
															stampMillis = stampMillis + 
																((nSamps - 1) * millisPerSample);
															if (stampMillis > newestData)
																newestData = stampMillis;															
														}
													}
												}
											}
										}
									}
									in.close();
								}
								catch(IOException e)
								{
									System.err.println("Prescan fail2: " + e.toString());
									return;
								}
								
								// A zero newestData is cached when no wanted channel was found.
								_fileDetails.put(datafile, 
										new Q8ChamberFileDetails(newestData,fileSize,
												System.currentTimeMillis()));
								// Only one data file is rescanned per call: once a file is parsed
								// and cached, the whole prescan returns, so later files and later
								// units wait for the next call.
								return;
							}							
						}
					}
				}
			}
		}		

    }

	/**
	 * Worker that sends commands to a unit's WS and LBB channels and collects the responses
	 *
	 * Runs one test command against the unit at index _uix. The first whitespace-separated token
	 * selects the test, and the remaining tokens are its arguments. A test that returns false is
	 * retried every 2 seconds until it passes, the error limit is reached or _aborted is set.
	 */
	class CommandWorkerThread extends Thread
	{
		boolean _done;
		
		String _sn;
		String _cmd;
		/**
		 * Zero-based unit index, since unitNum is _uix + 1. Unit lookups and messages are keyed by
		 * it.
		 *
		 * Passed as the unit argument to every Q8BTestUnit call.
		 *
		 * Index of the unit under test in Q8BTestUnit. Every status and message call is keyed by
		 * it.
		 */
		int _uix;
		long _shortTimeout;
		Parameters _response;
		Vector _responseVector;
		boolean _wantResponse;
		boolean _result;
		/**
		 * The abort flag is checked only at the top of each pass. An abort therefore takes effect only
		 * after the current test step and the 2-second pause have returned, and it leaves _done false.
		 */
		boolean _aborted;
		String _localerror;
		
		CommandWorkerThread(int uix,String sn,String cmd)
		{
			_done = false;
			_shortTimeout = 4000L;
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
			// The flag is set after the thread's interrupt so that running command loops can see
			// the abort.
			_aborted = true;
		}
		
		boolean done()
		{
			return _done;
		}

		String error()
		{
			return _localerror;
		}
		
		Vector runFERequest(String request,long timeout)
		{
			_wantResponse = true;
			_shortTimeout = timeout;
			doFECommand(request);
			return _responseVector;
		}
		
		Parameters runWSRequest(String request)
		{
			_response = null;
			_wantResponse = true;
			_shortTimeout = 4000L;
			Q8BTestUnit.currentTest(_uix, request);
			doWSCommand(request);
			Q8BTestUnit.currentTest(_uix, "");
			return _response;
		}
		
		Parameters runWSRequest(String request,long timeout)
		{
			_response = null;
			_wantResponse = true;
			_shortTimeout = timeout;
			Q8BTestUnit.currentTest(_uix, request);
			doWSCommand(request);
			Q8BTestUnit.currentTest(_uix, "");
			return _response;
		}
		
		boolean runWSCommand(String command)
		{
			// The do*Command methods read _wantResponse and _shortTimeout from fields, so every
			// run* method must set both first.
			_wantResponse = false;
			_shortTimeout = 4000L;
			Q8BTestUnit.currentTest(_uix, command);
			doWSCommand(command);
			Q8BTestUnit.currentTest(_uix, "");
			return _result;
		}
		
		/**
		 * The idle states are never cycled. Any other I2CBITS or BITSOUT command is toggled
		 * against its idle state _relayCycles times, one second apart, and always ends on the
		 * requested state.
		 */
		void chatterRelays(String s,int connectCount)
		{
			if (s.equals("I2CBITS 0 0 0 0") || s.equals("BITINIT"))
				return;
			
			if (s.startsWith("I2CBITS"))
			{
				for(int i = 0;i < _relayCycles;i++)
				{
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, 
						"I2CBITS 0 0 0 0");
					doLBBCommand("I2CBITS 0 0 0 0",connectCount);
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, s);
					doLBBCommand(s,connectCount);
				}
			}
			else if (s.startsWith("BITSOUT"))
			{
				for(int i = 0;i < _relayCycles;i++)
				{
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, "BITINIT");
					doLBBCommand("BITINIT",connectCount);
					Misc.sleep(1000L);
					_wantResponse = true;
					_shortTimeout = 4000L;
					Q8BTestUnit.currentTest(_uix, s);
					doLBBCommand(s,connectCount);
				}			
			}
		}
		
		/**
		 * Uses 5 for connectCount and then cycles the relays. The Quick variant uses 2, and
		 * runLBBCommandQuick uses 1 with no cycling.
		 */
		Parameters runLBBRequest(String request)
		{
			_response = null;
			_wantResponse = true;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,5);
				chatterRelays(request,5);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _response;
		}

		Parameters runLBBRequestQuick(String request)
		{
			_response = null;
			_wantResponse = true;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,2);
				chatterRelays(request,2);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _response;
		}
		
		boolean runLBBCommand(String request)
		{
			_wantResponse = false;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,5);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _result;
		}

		boolean runLBBCommandQuick(String request)
		{
			_wantResponse = false;
			_shortTimeout = 4000L;
			{
				Q8BTestUnit.currentTest(_uix, request);
				doLBBCommand(request,1);
				Q8BTestUnit.currentTest(_uix, "");
			}
			return _result;
		}
		
		public String getLineFE(SimpleSocket s,long maxTime)
			throws IOException
		{
			StringBuffer line = new StringBuffer();
			line.setLength(0);
			int loop = 0;
			InputStream in = s.getInputStream();
			if (in == null)
				return null;
			while(System.currentTimeMillis() < maxTime && s.isConnected())
			{
				// A terminator read on the previous pass ends the line here. A '\n' ends it only
				// after some text, because a leading '\n' is skipped below.
				if (loop == '\r' || loop == '\n')
					break;
				if (in.available() > 0)
				{
					loop = in.read();
					if (loop == -1)
						return null;
					// Carriage returns and the '>' prompt are dropped, and so is every byte
					// outside printable ASCII 32..126.
					if (loop == '\r' || loop == '>')
					{
						loop = 0;
						continue;
					}
					if (loop == '\n' && line.length() == 0)
					{
						loop = 0;
						continue;
					}
					if (loop >= 32 && loop <= 126)
						line.append((char)(loop & 0xff));
				}
				else
					Misc.sleep(100L);
			}
			// On timeout or disconnect this returns whatever was collected, possibly an empty
			// string. Null means end of stream or no input stream.
			return line.toString();
		}

		public String getLineWS(SimpleSocket s,long maxTime)
			throws IOException
		{
			StringBuffer line = new StringBuffer();
			line.setLength(0);
			int loop = 0;
			InputStream i = s.getInputStream();
			if (i == null)
				return null;
			while(System.currentTimeMillis() < maxTime && s.isConnected())
			{
				if (loop == '\r' || loop == '\n')
					break;
				if (i.available() > 0)
				{
					loop = i.read();
					if (loop == -1)
						return null;
					// Unlike the FE and LBB readers, here '\n' is dropped and '\r' ends the line.
					if (loop == '\n' || loop == '>')
					{
						loop = 0;
						continue;
					}
					if (loop == '\r' && line.length() == 0)
					{
						loop = 0;
						continue;
					}
					if (loop >= 32 && loop <= 126)
						line.append((char)(loop & 0xff));
				}
				else
					Misc.sleep(100L);
			}
			return line.toString();
		}

		public String getLineLBB(DataConnection s,long maxTime)
			throws IOException
		{
			StringBuffer line = new StringBuffer();
			line.setLength(0);
			int loop = 0;
			InputStream i = s.getInputStream();
			if (i == null)
				return null;
			while(System.currentTimeMillis() < maxTime && s.isConnected())
			{
				if (loop == '\r' || loop == '\n')
					break;
				if (i.available() > 0)
				{
					loop = i.read();
					if (loop == -1)
						return null;
					if (loop == '\r' || loop == '>')
					{
						loop = 0;
						continue;
					}
					if (loop == '\n' && line.length() == 0)
					{
						loop = 0;
						continue;
					}
					if (loop >= 32 && loop <= 126)
						line.append((char)(loop & 0xff));
				}
				else
					Misc.sleep(100L);
			}
			return line.toString();
		}

		void restartWS660()
		{
			try
			{
				SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD_PLACEHOLDER \"killall -9 ws660\"",true);
				countdown("ws660",20);
			}
			catch(Exception e)
			{
				System.err.println("killall ws660: " + e.toString());
			}
		}
		
		void doFECommand(String cmd)
		{
			_localerror = null;
			// Returns with _localerror null and leaves _result at its previous value.
			if (Q8BTestUnit.tooManyErrors(_uix))
				return;
			// Up to 5 attempts. A failed attempt drops the socket so the next attempt reopens it.
			for(int rloop = 0;rloop < 5;rloop++)
			{		
				try
				{
					int count = -1;
					String line = null;
					// Open the socket
					if (Q8BTestUnit.getFESocket(_uix) == null)
					{
						SimpleSocket s = new SimpleSocket(
								Q8BTestUnit.getEth1(_uix), FE_PORT);
						if (s == null)
						{
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							// 600 sleeps of 100 ms wait 60 s before the next attempt.
							for(int i = 0;i < 600;i++)
								Misc.sleep(100L);
							continue;
						}
						Q8BTestUnit.setFESocket(_uix, s);
					}
					if (!Q8BTestUnit.getFESocket(_uix).isConnected())
					{
						Q8BTestUnit.getFESocket(_uix).connect();
						// Waits 2 s after connecting before any bytes are read or sent.
						Misc.sleep(2000L);
					}
					// Eat up anything that's there
					while(Q8BTestUnit.getFESocket(_uix).getInputStream().available() > 0)
						if (Q8BTestUnit.getFESocket(_uix).getInputStream().read() == -1)
							break;
					// Send the command
					OutputStream o = Q8BTestUnit.getFESocket(_uix).getOutputStream();
					// The FE side takes '\r' as the command terminator.
					o.write((cmd + '\r').getBytes());
					o.flush();
					Misc.sleep(200L);
					// Get the response
					_responseVector = new Vector();
					long maxTime = System.currentTimeMillis() + _shortTimeout;
					line = getLineFE(Q8BTestUnit.getFESocket(_uix),maxTime);
					// First line must be echo of the cmd
					if (line != null)
					{				
						System.out.println("FE Command " + cmd);
						// The first line must echo the command in upper case. Otherwise the socket
						// is dropped and the command retried.
						if (line.startsWith(cmd.toUpperCase()))
						{
							String echo = line;
							// Read the other lines
							maxTime = System.currentTimeMillis() + _shortTimeout;
							while(true)
							{
								line = getLineFE(Q8BTestUnit.getFESocket(_uix),maxTime);
								// An empty line or a timeout ends the response.
								if (line == null || line.length() < 1)
									break;
								if (line.length() > 0)
									System.out.println("resp: *" + line + "*");
								int idx = line.indexOf('\n');
								if (idx > 0)
									line = line.substring(0,idx);
								if (line.startsWith("[OK"))
								{
									if (_wantResponse && _responseVector == null)
										_localerror = "FAIL: No response";
									else if (!_wantResponse)
										_localerror = null;
									else
									{
										if (_responseVector == null)
											_responseVector = new Vector();
										_responseVector.add(line.toString());
										continue;
									}
								}
								else if (line.startsWith("FAIL"))
								{
									System.out.println("Echo on fail: " + echo);
									_localerror = line;
								}
								else if (_wantResponse)
								{
									if (_responseVector == null)
										_responseVector = new Vector();
									_responseVector.add(line.toString());
									continue;
								}
								break;
							}
							if (_localerror == null || !_wantResponse || 
								_responseVector != null)
								break;
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							for(int i = 0;i < 600;i++)
								Misc.sleep(100L);
						}
						else
						{
							_localerror = "No echo of FE command " + cmd;
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							System.err.println("Retry: " + _localerror);
							Misc.sleep(1000L);
							if (Q8BTestUnit.getFESocket(_uix) != null)
							{
								Q8BTestUnit.getFESocket(_uix).disconnect();
								Misc.sleep(2000L);
								Q8BTestUnit.setFESocket(_uix, null);
							}
						}
					}
					else
					{
						_localerror = "No response to FE command " + cmd;
						if (Q8BTestUnit.countThisAsAnError(_uix))
							break;
						System.err.println("Retry: " + _localerror);
						Misc.sleep(1000L);
						if (Q8BTestUnit.getFESocket(_uix) != null)
						{
							Q8BTestUnit.getFESocket(_uix).disconnect();
							Misc.sleep(2000L);
							Q8BTestUnit.setFESocket(_uix, null);
						}						
					}
				}
				catch(Exception e)
				{
					System.err.println("IO e8: " + e.toString());
					_localerror = _sn + ": FE connection cannot be made";
					if (!Q8BTestUnit.countThisAsAnError(_uix))
					{
						if (Q8BTestUnit.getFESocket(_uix) != null)
						{
							Q8BTestUnit.getFESocket(_uix).disconnect();
							Misc.sleep(2000L);
							Q8BTestUnit.setFESocket(_uix, null);
						}
					}
				}
			}
			// Success means only that no error text remains after the attempts.
			if (_localerror != null)
				_result = false;
			else
				_result = true;
		}
		
		void doWSCommand(String command) {
			if (Q8BTestUnit.tooManyErrors(_uix))
				return;
			// Up to 5 attempts. Each ends in a break on success or when countThisAsAnError signals
			// the unit has used up its error budget.
			for (int cyc = 0; cyc < 5; ++cyc) {
				try {
					int ch = -1;
					if (Q8BTestUnit.getWSSocket(_uix) == null) {
						SimpleSocket s = new SimpleSocket(Q8BTestUnit.getEth1(_uix), WS_PORT);
						if (s == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							for (int i = 0; i < 600; ++i)
								Misc.sleep(100);
							continue;
						}
						Q8BTestUnit.setWSSocket(_uix, s);
					}
					
					if (!Q8BTestUnit.getWSSocket(_uix).isConnected())
						Q8BTestUnit.getWSSocket(_uix).connect();
					
					// discard anything still pending on the input
					while (Q8BTestUnit.getWSSocket(_uix).getInputStream().available() > 0) {
						ch = Q8BTestUnit.getWSSocket(_uix).getInputStream().read();
						if (ch == -1)
							break;
					}
					
					OutputStream os = Q8BTestUnit.getWSSocket(_uix).getOutputStream();
					String send = command + "\r";
					os.write(send.getBytes());
					os.flush();
					
					Misc.sleep(200);
					// REBOOT gets no echo or PASS check, since the unit goes down. It is reported
					// as success right after sending.
					if (command.equalsIgnoreCase("REBOOT")) {
						_localerror = null;
						break;
					}
					
					long timeout = System.currentTimeMillis() + _shortTimeout;
					String resp = getLineWS(Q8BTestUnit.getWSSocket(_uix), timeout);
					if (resp != null) {
						System.out.println("WS Command " + command);
						// The first line back must start with the upper-cased command. Otherwise
						// the socket is dropped, WS660 is restarted and the attempt is repeated.
						if (!resp.startsWith(command.toUpperCase())) {
							_localerror = "No echo of WS command " + command;
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							System.err.println("Retry: " + _localerror);
							
							Misc.sleep(1000);
							if (Q8BTestUnit.getWSSocket(_uix) != null) {
								Q8BTestUnit.getWSSocket(_uix).disconnect();
								Misc.sleep(2000);
								Q8BTestUnit.setWSSocket(_uix, null);
							}
							restartWS660();
							continue;
						}
						String echo = resp;
						timeout = System.currentTimeMillis() + _shortTimeout;
						while (true) {
							resp = getLineWS(Q8BTestUnit.getWSSocket(_uix), timeout);
							System.out.println("resp: " + resp);
							if (resp == null) {
								break;
							}
							
							// Only a newline after the first character truncates the line. A line
							// that begins with '\n' (nl == 0) is kept whole.
							int nl = resp.indexOf('\n');
							if (nl > 0)
								resp = resp.substring(0,nl);
							
							// PASS ends the exchange. If a response was wanted, PASS without any
							// name=value line before it still counts as an error.
							if (resp.startsWith("PASS")) {
								if (_wantResponse && _response == null)
									_localerror = "FAIL: No response";
								else
									_localerror = null;
								break;
							}
							else if (resp.startsWith("FAIL")) {
								System.out.println("Echo on fail: " + echo);
								_localerror = resp;
								break;
							}
							
							// When no response is wanted, the first line that is neither PASS nor
							// FAIL ends the read and leaves _localerror unchanged.
							if (!_wantResponse)
								break;
							
							if (_response == null)
								_response = new Parameters();
							// Each data line must split into exactly two tokens around '='.
							// StringTokenizer drops empty tokens, so "A=" gives one token and
							// "A=B=C" gives three, and both end the exchange as a FAIL.
							StringTokenizer strtok = new StringTokenizer(resp, "=");
							if (strtok.countTokens() != 2) {
								System.out.println("Odd response: " + resp);
								_localerror = "FAIL: " + resp;
								break;
							}
							else {
								String pn = strtok.nextToken();
								String pv = strtok.nextToken();
								_response.setValue(pn, pv);
								continue;
							}
						}
						
						// Retries only when a response was wanted and no name=value line was
						// collected. The wait is 600 x 100 ms = 60 s before the next attempt.
						if (_localerror != null && _wantResponse && _response == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							for (int i = 0; i < 600; ++i)
								Misc.sleep(100);
							continue;
						}
						break;
					}
					
					// Reached only when no echo line arrived within _shortTimeout.
					_localerror = "No response to WS command " + command;
					if (Q8BTestUnit.countThisAsAnError(_uix))
						break;
					
					System.err.println("Retry: " + _localerror);
					
					Misc.sleep(1000);
					if (Q8BTestUnit.getWSSocket(_uix) != null) {
						Q8BTestUnit.getWSSocket(_uix).disconnect();
						Misc.sleep(2000);
						Q8BTestUnit.setWSSocket(_uix, null);
					}
					restartWS660();
				} catch (Exception e1) {
					System.err.println("IO e2: " + e1.toString());
					_localerror = _sn + ": WS connection cannot be made";
					if (!Q8BTestUnit.countThisAsAnError(_uix)) {
						if (Q8BTestUnit.getWSSocket(_uix) != null) {
							Q8BTestUnit.getWSSocket(_uix).disconnect();
							Misc.sleep(2000);
							Q8BTestUnit.setWSSocket(_uix, null);
						}
						restartWS660();
					}
				}
			}
			if (_localerror != null) {
				System.out.println("* WS Error " + _localerror);
				_result = false;
			}
			else {
				_result = true;
			}
		}
		
		void doLBBCommand(String command, int cycles) {
			// Waits are counted in 100 ms steps: 600 gives 60 s, and 20 for LBBSN gives 2 s.
			int waitCycles = 600;
			if (command.equals("LBBSN"))
				waitCycles = 20;
			if (Q8BTestUnit.tooManyErrors(_uix))
				return;
			for (int cyc = 0; cyc < cycles; ++cyc) {
				try {
					int ch = -1;
					if (Q8BTestUnit.getLBBSocket(_uix) == null) {
						DataConnection s;
						// LBBViaSerial switches the LBB channel from TCP port 18801 on eth1 to the
						// unit's comm port at 115200 baud, "8N1N".
						if (_cfg.getBoolean("LBBViaSerial", false))
							s = new SimpleSerialPort(Q8BTestUnit.getCommPort(_uix), 
									115200, "8N1N");
						else
							s = new SimpleSocket(Q8BTestUnit.getEth1(_uix), LBB_PORT);
						if (s == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							
							for (int i = 0; i < waitCycles; ++i)
								Misc.sleep(100);
							continue;
						}
						Q8BTestUnit.setLBBSocket(_uix, s);
					}
					
					if (!Q8BTestUnit.getLBBSocket(_uix).isConnected())
						Q8BTestUnit.getLBBSocket(_uix).connect();
					
					// discard anything still pending on the input
					while (Q8BTestUnit.getLBBSocket(_uix).getInputStream().available() > 0) {
						ch = Q8BTestUnit.getLBBSocket(_uix).getInputStream().read();
						if (ch == -1)
							break;
					}
					
					OutputStream os = Q8BTestUnit.getLBBSocket(_uix).getOutputStream();
					// The command and its CR are written separately here, while the WS path sends
					// them as one string.
					os.write(command.getBytes());
					os.write("\r".getBytes());
					os.flush();
					
					Misc.sleep(200);
					
					long timeout = System.currentTimeMillis() + _shortTimeout;
					String resp = getLineLBB(Q8BTestUnit.getLBBSocket(_uix), timeout);
					if (resp != null) {
						System.out.println("LBB Command " + command);
						if (!resp.startsWith(command.toUpperCase())) {
							_localerror = "No echo of LBB command " + command;
							System.err.println("Retry: " + _localerror);
							
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							
							if (Q8BTestUnit.getLBBSocket(_uix) != null) {
								Q8BTestUnit.getLBBSocket(_uix).disconnect();
								// switch the unit's USB power back on and keep it awake
								SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"usbpwr on\"", true);
								SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
								Misc.sleep(4000);
								Q8BTestUnit.setLBBSocket(_uix, null);
							}
							continue;
						}
						String echo = resp;
						timeout = System.currentTimeMillis() + _shortTimeout;
						while (true) {
							resp = getLineLBB(Q8BTestUnit.getLBBSocket(_uix), timeout);
							System.out.println("resp: " + resp);
							if (resp == null) {
								break;
							}
							
							int nl = resp.indexOf('\n');
							if (nl > 0)
								resp = resp.substring(0,nl);
							
							if (resp.startsWith("PASS")) {
								if (_wantResponse && _response == null)
									_localerror = "FAIL: No response";
								else
									_localerror = null;
								break;
							}
							else if (resp.startsWith("FAIL")) {
								System.out.println("Echo on fail: " + echo);
								_localerror = resp;
								break;
							}
							
							if (!_wantResponse)
								break;
							
							if (_response == null)
								_response = new Parameters();
							StringTokenizer strtok = new StringTokenizer(resp, "=");
							if (strtok.countTokens() != 2) {
								System.out.println("Odd response: " + resp);
								_localerror = "FAIL: " + resp;
								break;
							}
							else {
								String pn = strtok.nextToken();
								String pv = strtok.nextToken();
								_response.setValue(pn, pv);
								continue;
							}
						}
						
						if (_localerror != null && _wantResponse && _response == null) {
							if (Q8BTestUnit.countThisAsAnError(_uix))
								break;
							
							// With a single cycle there is no later attempt, so the wait is
							// skipped.
							if (cycles == 1)
								;
							else
								for (int i = 0; i < waitCycles; ++i)
									Misc.sleep(100);
							continue;
						}
						break;
					}
					
					_localerror = "No response to LBB command " + command;
					System.err.println("Retry: " + _localerror);
					if (Q8BTestUnit.countThisAsAnError(_uix))
						break;
					
					Misc.sleep(1000);
					if (Q8BTestUnit.getLBBSocket(_uix) != null) {
						Q8BTestUnit.getLBBSocket(_uix).disconnect();
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"usbpwr on\"", true);
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
						Misc.sleep(4000);
						Q8BTestUnit.setLBBSocket(_uix, null);
					}
				} catch (Exception e2) {
					System.err.println("IO e1: " + e2.toString());
					_localerror = _sn + ": LBB connection cannot be made";
					// Recovery runs only when retries remain and a socket exists. plink failures
					// are caught so the socket is still cleared afterwards.
					if (!Q8BTestUnit.countThisAsAnError(_uix) && Q8BTestUnit.getLBBSocket(_uix) != null) {
						Q8BTestUnit.getLBBSocket(_uix).disconnect();
						try {
							SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"usbpwr on\"", true);
							SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(_uix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
						} catch (Exception e3) {
							System.err.println("USBPWR e2: " + e3.toString());
						}
						Misc.sleep(4000);
						Q8BTestUnit.setLBBSocket(_uix, null);
					}
				}
			}
			if (_localerror != null) {
				System.out.println("* LBB Error " + _localerror);
				_result = false;
			}
			else {
				_result = true;
			}
		}
		
		void message(String msg) {
			System.out.println(msg);
		}
		
		/**
		 * True only when every tested channel reports the same known range as range, matched
		 * case-insensitively. A missing CHANNELn stops the scan with what was found so far, so
		 * CHANNEL1=LOW8 with no CHANNEL2 gives "Low8". A mix such as HIGH1 then LOW8 gives
		 * "Unknown".
		 */
		boolean rangeVerify(String range) {
			Parameters checkRange = runWSRequest("CHECKRANGE");
			if (checkRange == null) {
				message("Cannot request range");
				return false;
			}
			
			String reportedRange = "Unknown";
			int chan2test = resModeChannels(_cfg.getInt("ChannelCount", 6));
			for (int i = 0; i < chan2test; ++i) {
				String modeChan = checkRange.getValue("CHANNEL" + (i+1));
				if (modeChan == null)
					break;
				else if (modeChan.equalsIgnoreCase("HIGH1")) {
					if (i == 0)
						reportedRange = "High1";
					else if (!reportedRange.equalsIgnoreCase("High1")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("HIGH8")) {
					if (i == 0)
						reportedRange = "High8";
					else if (!reportedRange.equalsIgnoreCase("High8")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("LOW8")) {
					if (i == 0)
						reportedRange = "Low8";
					else if (!reportedRange.equalsIgnoreCase("Low8")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("LOW64")) {
					if (i == 0)
						reportedRange = "Low64";
					else if (!reportedRange.equalsIgnoreCase("Low64")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else if (modeChan.equalsIgnoreCase("LOW128")) {
					if (i == 0)
						reportedRange = "Low128";
					else if (!reportedRange.equalsIgnoreCase("Low128")) {
						reportedRange = "Unknown";
						break;
					}
				}
				else {
					reportedRange = "Unknown";
					break;
				}
			}
			
			if (reportedRange.equalsIgnoreCase(range))
				return true;
			return false;
		}
		
		/**
		 * atTop marks the outermost call. Only it retries, with up to 3 nested calls where atTop
		 * is false, and only it bumps _feBootCount. A nested call first runs rangeVerify, so it
		 * returns at once if the range has settled.
		 */
		boolean setRange(String range, boolean atTop) {
			if (rangeVerify(range)) {
				_currentRange = range;
				return true;
			}
			
			String rangeCommand = null;
			if (range.equalsIgnoreCase("High1"))
				rangeCommand = "RANGE,HIGH1,HIGH1";
			if (range.equalsIgnoreCase("High8"))
				rangeCommand = "RANGE,HIGH8,HIGH8";
			if (range.equalsIgnoreCase("Low8"))
				rangeCommand = "RANGE,LOW8,LOW8";
			if (range.equalsIgnoreCase("Low64"))
				rangeCommand = "RANGE,LOW64,LOW64";
			if (range.equalsIgnoreCase("Low128"))
				rangeCommand = "RANGE,LOW128,LOW128";
			
			if (!runWSCommand(rangeCommand)) {
				message("Cannot command " + range + " range");
				return false;
			}

			statusMsg("Waiting for command to accept");
			Misc.sleep(2000);
			
			if (!runWSCommand("APPLYCHANGES")) {
				message("Cannot apply changes");
				return false;
			}
			
			// The unit restarts after APPLYCHANGES, so the old WS socket is dropped and a new one
			// is made after the wait.
			if (Q8BTestUnit.getWSSocket(_uix) != null) {
				Q8BTestUnit.getWSSocket(_uix).disconnect();
				Q8BTestUnit.setWSSocket(_uix, null);
			}

			// 180 s countdown in 2 s steps, which gives 90 status updates.
			int waitDown = 180;
			while (waitDown > 0) {
				statusMsg("Waiting for restart: " + waitDown + "s");
				Misc.sleep(2000);
				waitDown -= 2;
			}
			
			Q8BTestUnit.setWSSocket(_uix, new SimpleSocket(Q8BTestUnit.getEth1(_uix), WS_PORT));
			// Up to 10 connect attempts, 1 s apart after each failure.
			for (int cyc = 0; cyc < 10; ++cyc) {
				try {
					if (Q8BTestUnit.getWSSocket(_uix).isConnected())
						continue;
					System.out.println("Try connect");
					Q8BTestUnit.getWSSocket(_uix).connect();
					System.out.println("Connected");
					break;
				} catch (Exception e) {
					Misc.sleep(1000);
				}
			}
			if (Q8BTestUnit.getWSSocket(_uix).isConnected()) {
				// TIMEQUAL is polled up to 10 times, 1 s apart. The first reply carrying a
				// TIMEQUAL value is taken as the unit being ready for the range check.
				for (int timeout = 0; timeout < 10; ++timeout) {
					Parameters timeEqual = runWSRequest("TIMEQUAL");
					if (timeEqual != null) {
						String modeChan = timeEqual.getValue("TIMEQUAL");
						if (modeChan != null) {
							if (!rangeVerify(range)) {
								if (atTop) {
									for (int retry = 0; retry < 3; ++retry) {
										if (setRange(range, false)) {
											if (atTop)
												Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
											_currentRange = range;
											return true;
										}
									}
									message("Range change to " + range + " failed after multiple retries");
									return false;
								}
								return false;
							}
							
							if (atTop)
								Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
							statusMsg(range + " range set");
							_currentRange = range;
							return true;
						}
					}
					Misc.sleep(1000);
				}
				message("Cannot re-establish WS socket");
				return false;
			}
			else {
				message("Cannot reconnect WS socket");
				return false;
			}
		}
		
		/**
		 * range is "ON" or "OFF" and is compared case-insensitively with the HIGHRES value. If it
		 * already matches, the method returns without any restart.
		 */
		boolean setResMode(String range, boolean atTop) {
			Parameters checkRange = runWSRequest("GETHIGHRES");
			if (checkRange == null) {
				message("Cannot request resolution mode");
				return false;
			}
			
			String reportedRange = "Unknown";
			String modeChan = checkRange.getValue("HIGHRES");
			if (modeChan == null) {
				message("Cannot change high resolution to " + range);
				return false;
			}
			
			String rangeCommand = null;
			if (modeChan.equalsIgnoreCase(range))
				return true;
			
			if (range.equalsIgnoreCase("OFF"))
				rangeCommand = "HIGHRES_OFF";
			if (range.equalsIgnoreCase("ON"))
				rangeCommand = "HIGHRES_ON";
			
			if (!runWSCommand(rangeCommand)) {
				message("Cannot command high resolution to " + range);
				return false;
			}
	
			statusMsg("Waiting for command to accept");
			Misc.sleep(2000);
			
			if (!runWSCommand("APPLYCHANGES")) {
				message("Cannot apply changes");
				return false;
			}
			
			// Counted once APPLYCHANGES succeeds, before the restart wait. A successful top-level
			// call adds one more at the end.
			Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
			
			if (Q8BTestUnit.getWSSocket(_uix) != null) {
				Q8BTestUnit.getWSSocket(_uix).disconnect();
				Q8BTestUnit.setWSSocket(_uix, null);
			}
	
			int waitDown = 180;
			while (waitDown > 0) {
				statusMsg("Waiting for restart: " + waitDown + "s");
				Misc.sleep(2000);
				waitDown -= 2;
			}
			
			Q8BTestUnit.setWSSocket(_uix, new SimpleSocket(Q8BTestUnit.getEth1(_uix), WS_PORT));
			for (int cyc = 0; cyc < 10; ++cyc) {
				try {
					if (Q8BTestUnit.getWSSocket(_uix).isConnected())
						continue;
					System.out.println("Try connect");
					Q8BTestUnit.getWSSocket(_uix).connect();
					System.out.println("Connected");
					break;
				} catch (Exception e) {
					Misc.sleep(1000);
				}
			}
			if (Q8BTestUnit.getWSSocket(_uix).isConnected()) {
				for (int timeout = 0; timeout < 10; ++timeout) {
					Parameters timeEqual = runWSRequest("TIMEQUAL");
					if (timeEqual != null) {
						modeChan = timeEqual.getValue("TIMEQUAL");
						if (modeChan != null) {
							boolean passed = true;

							// After the restart the mode is read again. A failed request, a
							// missing HIGHRES value or a different value all clear passed.
							checkRange = runWSRequest("GETHIGHRES");
							if (checkRange == null) {
								message("Cannot request resolution mode");
								passed = false;
							}
							
							reportedRange = "Unknown";
							modeChan = (checkRange != null) ? checkRange.getValue("HIGHRES") : null;
							if (checkRange != null && modeChan == null) {
								message("Cannot change high resolution to " + range);
								passed = false;
							}
							
							if (modeChan != null && !modeChan.equalsIgnoreCase(range))
								passed = false;
							
							if (!passed) {
								if (atTop) {
									for (int retry = 0; retry < 3; ++retry) {
										if (setResMode(range, false)) {
											if (atTop)
												Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
											return true;
										}
									}
									message("Mode change to " + range + " failed after multiple retries");
									return false;
								}
								return false;
							}
							
							if (atTop)
								Q8BTestUnit.getUnit(_uix)._feBootCount += 1;
							statusMsg("High res set " + range);
							return true;
						}
					}
					Misc.sleep(1000);
				}
				message("Cannot re-establish WS socket");
				return false;
			}
			else {
				message("Cannot reconnect WS socket");
				return false;
			}
		}
		void countdown(String msg, int secs) {
			// Turn on USB power if not turned on in a while
			if (System.currentTimeMillis() > _lastUSBCommand + 120 * 60 * 1000) {
				_lastUSBCommand = System.currentTimeMillis();
				statusMsg("Commanding USB power on");
				for (int ix = 0; ix < Q8BTestUnit.count(); ix++) {
					try {
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(ix) + " -pw PASSWORD \"usbpwr on\"", true);
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(ix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
						statusMsg("Running");
					}
					catch (Exception e) { 
						System.out.println("Could not turn on USB power on UIX "+ix);
					}
				}
			}

			// Each step sleeps 2 s, so odd times round up: secs=1 waits 2 s and secs=15 waits 16
			// s. With secs <= 0 there is no wait, only the clear below.
			for (int ix = secs; ix > 0; ix -= 2) {
				Q8BTestUnit.currentTest(_uix, (msg + ": " + ix + "s"));
				Misc.sleep(2000);
			}
			Q8BTestUnit.currentTest(_uix, "");
		}

		boolean adcShortingTest() {
			int j;
			final double lsbHigh = 20.0/8388608.0;
			
			int nCh = resModeChannels(_cfg.getInt("ChannelCount", 6));
			// The unit's own 7-channel report overrides the configured count. Channel 7 is driven
			// through the 240 pattern, not the first-argument 0.
			if (Q8BTestUnit.getNCh(_uix) == 7) nCh = 7;
			
			// Set point for high range
			long edgeA;
			long edgeB;
			if (!runLBBCommand("BITINIT")) return(false);
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			// Each channel gets its own bit (1 << j) stepped up then down. Each step takes 2 s, so
			// 6 channels take about 24 s plus 2 s of settling between the two edges.
			for (j=0, edgeA=System.currentTimeMillis(); j<nCh; j++) {
				if (j < 6) {
					if (!runLBBCommand("I2CBITS 0 "+(1 << j)+" 24 0")) return(false);
				} else {
					if (!runLBBCommand("I2CBITS 240 "+(1 << j)+" 24 0")) return(false);
				}
				countdown("Step up",1);
				if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
				countdown("Step down",1);
			}
			countdown("Settling",2);
			edgeB = System.currentTimeMillis();
										
			Q8BTestUnit.intermediateMsg(_uix, edgeB, "ADCSEDGES "+edgeA+" "+edgeB);
		
			return(true);
		}
		
		boolean caldacTest(double lsb, double zeroNoLoad, double zeroLoaded) {
			final int tPropagation = 10;		// Propagation delay
			final int tCalStart = 90;				// CalStart
			final int tGetValue = 15;			// GetValue       		
			final int tCalStop = 15;			// CalStop
			
			int nCh = resModeChannels(_cfg.getInt("ChannelCount", 6));
			
			long calARPEdge = 0;
			long calAFPEdge = 0;
			long calAMRPEdge = 0;
			long calAMFPEdge = 0;
			long calBRPEdge = 0;
			long calBFPEdge = 0;
			long calBMRPEdge = 0;
			long calBMFPEdge = 0;
		
			// Ensure high range; a failure is reported but the test goes on
			long edgeA = System.currentTimeMillis();
			// Unlike cmrrTest, a range failure here is only reported and the sequence continues.
			if (!setRange("High1", true)) {
				Q8BTestUnit.intermediateMsg(_uix, edgeA, "ERROR CALDAC: Cannot set high range");
			}

			final double lsbHigh = 20.0/8388608.0;
			
			// Set point for high range
			if (!runLBBCommand("BITINIT")) return(false);

			if (!runLBBCommand("I2CBITS 0 1 1 0")) return(false);
		
			// ---- SENSCAL A ---------------------------------------------------------------
			calARPEdge = System.currentTimeMillis();
			if (!runWSCommand("SENSCAL_STEP_A,600,0,0,0,0")) return(false);
			// Each polarity holds about 90 + 10 + 16 + 10 + 16 = 142 s before STOPCAL, because the
			// odd 15 s steps round up to 16 s.
			countdown("Waiting Cal Start",tCalStart);
			countdown("Settling",tPropagation);
			countdown("Get Plus, no load",tGetValue);
			// 129 is the no-load pattern 1 with bit 128 added, which applies the load. The B half
			// uses 130, which is 2 + 128, the same way.
			if (!runLBBCommand("I2CBITS 0 1 129 0")) return(false);
			countdown("Settling",tPropagation);
			countdown("Get Plus, loaded",tGetValue);
			calAFPEdge = System.currentTimeMillis();
			if (!runWSCommand("STOPCAL")) return(false);
			if (!runLBBCommand("I2CBITS 0 1 1 0")) return(false);
			countdown("Wait Cal stop",tCalStop);
			calAMRPEdge = System.currentTimeMillis();
			if (!runWSCommand("SENSCAL_STEP_A,600,1,0,0,0")) return(false);
			countdown("Waiting Cal Start",tCalStart);
			countdown("Settling",tPropagation);
			countdown("Get Minus, no load",tGetValue);
			if (!runLBBCommand("I2CBITS 0 1 129 0")) return(false);
			countdown("Settling",tPropagation);
			countdown("Get Minus, loaded",tGetValue);
			calAMFPEdge = System.currentTimeMillis();
			if (!runWSCommand("STOPCAL")) return(false);
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			countdown("Wait Cal stop",tCalStop);

			// ---- SENSCAL B ---------------------------------------------------------------
			if (nCh == 6) {
				if (!runLBBCommand("I2CBITS 0 8 2 0")) return(false);
				calBRPEdge = System.currentTimeMillis();
				if (!runWSCommand("SENSCAL_STEP_B,600,0,0,0,0")) return(false);
				countdown("Waiting Cal Start",tCalStart);
				countdown("Settling",tPropagation);
				countdown("Get Plus, no load",tGetValue);
				if (!runLBBCommand("I2CBITS 0 8 130 0")) return(false);
				countdown("Settling",tPropagation);
				countdown("Get Plus, loaded",tGetValue);
				calBFPEdge = System.currentTimeMillis();
				if (!runWSCommand("STOPCAL")) return(false);
				if (!runLBBCommand("I2CBITS 0 8 2 0")) return(false);
				countdown("Wait Cal stop",tCalStop);
				calBMRPEdge = System.currentTimeMillis();
				if (!runWSCommand("SENSCAL_STEP_B,600,1,0,0,0")) return(false);
				countdown("Waiting Cal Start",tCalStart);
				countdown("Settling",tPropagation);
				countdown("Get Minus, no load",tGetValue);
				if (!runLBBCommand("I2CBITS 0 8 130 0")) return(false);
				countdown("Settling",tPropagation);
				countdown("Get Minus, loaded",tGetValue);
				calBMFPEdge = System.currentTimeMillis();
				if (!runWSCommand("STOPCAL")) return(false);
			}

			// Leave all relays off
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACAPEDGES "+calARPEdge+" "+calAFPEdge);
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACAMEDGES "+calAMRPEdge+" "+calAMFPEdge);
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACBPEDGES "+calBRPEdge+" "+calBFPEdge);
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACBMEDGES "+calBMRPEdge+" "+calBMFPEdge);
					
			return(true);
		}
		
		boolean cmrrTest(String tSettleS, 
						 String minChallS, String minClblS, 
						 String minC7alS, String minC7blS 
		) {
			int i;
			
			final int tPropagation = 10;		// Propagation delay
			// This parsed time plus 2 s is the hold per level when the levels are not read
			// locally.
			final int tGetValue = Misc.atoi(tSettleS);				
			double minC1a = Misc.atod(minChallS);
			double minC1b = Misc.atod(minClblS);
			double minC7a = Misc.atod(minC7alS);
			double minC7b = Misc.atod(minC7blS);
			boolean cmrrPassedHigh = true;
			boolean cmrrPassedLow = true;

			boolean fastLevelChecks = _cfg.getBoolean("FastLevelChecks", false);
			
			int nCh = resModeChannels(_cfg.getInt("ChannelCount", 6));
			// The array sizes follow nCh, so channel indices 6 and above exist only for 7-channel
			// units.
			if (Q8BTestUnit.getNCh(_uix) == 7) nCh = 7;

			double[] hrncrp = new double[nCh];
			double[] hrcrp = new double[nCh];
			double[] hrncrn = new double[nCh];
			double[] hrcrn = new double[nCh];

			double[] lrncrp = new double[nCh];
			double[] lrcrp = new double[nCh];
			double[] lrncrn = new double[nCh];
			double[] lrcrn = new double[nCh];

			Parameters p;
			
			long edgeA;
			long edgeB;
			long edgeC;
			long edgeD;
			
			// Ensure high range
			long edgeX;
			edgeX = System.currentTimeMillis();
			if (!setRange("High1", true)) {
				Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR: Cannot set high range");
				return(false);
			}

			final double lsbHigh = 20.0/8388608.0;
			final double lsbLow = 2.5/8388608.0;
			
			// Set point for high range
			if (!runLBBCommand("BITINIT")) return(false);
			if (nCh != 7) {
				// 24 and 28 are the high-range patterns, and 16 and 20 the low-range ones. Each
				// pair differs only in bit 4.
				if (!runLBBCommand("I2CBITS 0 63 24 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 24 0")) return(false);

			}
			countdown("Settling",tPropagation);
			edgeA = System.currentTimeMillis();
			if (fastLevelChecks) {
				// Each local read waits up to 40000 ms. A null reply or any missing ChannelN key
				// aborts the whole test with false.
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrncrp[i] = p.getDouble("Channel"+(i+1),0);			
					hrncrp[i] = hrncrp[i]*lsbToUse;
				}
				// The socket is cleared after every local read, before the next relay command is
				// sent.
				clearSocket();
			} else {
				countdown("Get HRNC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeB = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrcrp[i] = p.getDouble("Channel"+(i+1),0);			
					hrcrp[i] = hrcrp[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get HRC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 0")) return(false);

								
			if (nCh != 7) {
				if (!runLBBCommand("I2CBITS 0 63 28 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 28 0")) return(false);
			}
			countdown("Settling",tPropagation);
			edgeC = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrncrn[i] = p.getDouble("Channel"+(i+1),0);			
					hrncrn[i] = hrncrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get HRNC-",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeD = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrcrn[i] = p.getDouble("Channel"+(i+1),0);			
					hrcrn[i] = hrcrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get HRC-",tGetValue+2);
			}
				
			// The high-range edges are always reported. The low-range edges are reported only when
			// the levels are not evaluated here.
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CMRRHREDGES "+edgeA+" "+edgeB+" "+edgeC+" "+edgeD);

			// End of high range test

			if (!runLBBCommand("BITSOUT 5 0 0")) return(false);
			
			
			// Ensure low range
			if (!setRange("Low8", true)) {
				// The error timestamp is edgeX, the start of the test, not the low-range start.
				Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR: Cannot set low range");
				return(false);
			}

			// Set point for low range
			if (!runLBBCommand("BITINIT")) return(false);
			if (nCh != 7) {
				if (!runLBBCommand("I2CBITS 0 63 16 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 16 0")) return(false);
			}
			countdown("Settling",tPropagation);
			edgeA = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrncrp[i] = p.getDouble("Channel"+(i+1),0);			
					lrncrp[i] = lrncrp[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRNC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeB = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrcrp[i] = p.getDouble("Channel"+(i+1),0);			
					lrcrp[i] = lrcrp[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 0")) return(false);

								
			if (nCh != 7) {
				if (!runLBBCommand("I2CBITS 0 63 20 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 20 0")) return(false);
			}
			countdown("Settling",tPropagation);
			edgeC = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrncrn[i] = p.getDouble("Channel"+(i+1),0);			
					lrncrn[i] = lrncrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRNC-",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeD = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrcrn[i] = p.getDouble("Channel"+(i+1),0);			
					lrcrn[i] = lrcrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRC-",tGetValue+2);
			}
			
			
			if (!runLBBCommand("BITINIT")) return(false);
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			if (!fastLevelChecks) {
					Q8BTestUnit.intermediateMsg(_uix, edgeA, "CMRRLREDGES "+edgeA+" "+edgeB+" "+edgeC+" "+edgeD);
			} else {
				// Do the test selections locally
				double lsb = 20.0/8388608.0;
				double minCalc = minC1a;
				double minCblc = minC1b;
				for (i=0; i<nCh; i++) {
					// Channel 7 switches to its own limits. They are reset before the low-range
					// loop, because that loop starts again at channel 1.
					if (i == 6) {minCalc = minC7a; minCblc = minC7b;}
					double hri = Math.abs((hrncrp[i])-(hrncrn[i]));
					// 2.302585093 is ln 10, so this is 20*log10(|C+ − C−| / |NC+ − NC−|) in dB,
					// and the sign is then dropped. A ratio of 0.001 gives −60, reported as 60. If
					// the NC difference is zero the result is Infinity and passes. If both
					// differences are zero it is NaN, which compares false, so the channel is
					// logged as INFO and passes.
					double val = 20.0*Math.log((Math.abs(hrcrp[i]-hrcrn[i]))/(hri))/2.302585093;
					if (val < 0.0) val = -val;
					// The high range is judged against the "a" limits and the low range against
					// the "b" limits.
					if (val < minCalc) {
						cmrrPassedHigh = false;
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR HR C"+(i+1)+": "+val+" (vs "+minCalc+")");
					} else {
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "INFO CMRR HR C"+(i+1)+": "+val+" (vs "+minCalc+")");
					}
				}
				lsb = 2.5/8388608.0;
				minCalc = minC1a;
				minCblc = minC1b;
				for (i=0; i<nCh; i++) {
					if (i == 6) {minCalc = minC7a; minCblc = minC7b;}
					double lri = Math.abs((lrncrp[i])-(lrncrn[i]));
					double val = 20.0*Math.log(Math.abs(lrcrp[i]-lrcrn[i])/lri)/2.302585093;
					if (val < 0.0) val = -val;
					if (val < minCblc) {
						cmrrPassedLow = false;
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR LR C"+(i+1)+": "+val+" (vs "+minCblc+")");
					} else {
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "INFO CMRR LR C"+(i+1)+": "+val+" (vs "+minCblc+")");
					}
				}
				if (cmrrPassedHigh && cmrrPassedLow) {
					Q8BTestUnit.intermediateMsg(_uix, edgeX, "INFO CMRR test OK");
				}
			}
			// True only means the sequence completed. A failed CMRR appears only as ERROR
			// messages.
			return(true);		
		}

		boolean feStartTest() {
			Parameters p = runWSRequest("GETFEBOOTS");
			if (p != null) {
				// A missing FEBoots key reads as −1 and makes the test fail.
				int feBootCount = p.getInt("FEBoots", -1);
				if (feBootCount >= 0) {
					statusMsg("FE boot count: "+feBootCount);
					System.out.println("- "+Q8BTestUnit.getSN(_uix)+": FE boot count "+feBootCount);
					// The count is stored on the unit only when the reply is valid.
					Q8BTestUnit.getUnit(_uix)._feBootCount = feBootCount;
					return true;
				}
			}
			return false;
		}

		boolean feVerifyTest()
		{
			long start = System.currentTimeMillis();
			Parameters p;
			p = runWSRequest("GETFEBOOTS");
			int fenb;
			if(  (p != null) && ( (fenb=p.getInt("FEBoots", -1)) >= 0))
			{
				statusMsg("FE boot count: "+fenb+" vs "+Q8BTestUnit.getUnit(_uix)._feBootCount);
				// Counts within 3 of the stored count pass. A mismatch is logged, but the method
				// still returns true. False only means there was no reply or no non-negative
				// FEBoots value.
				if(Math.abs(fenb - Q8BTestUnit.getUnit(_uix)._feBootCount) < 4)
				{
					System.out.println("- "+Q8BTestUnit.getSN(_uix)+": FE boot count VERIFIED");
				}
				else
				{
					System.out.println("* "+Q8BTestUnit.getSN(_uix)+": FE boot count FAIL "+fenb+" vs "+Q8BTestUnit.getUnit(_uix)._feBootCount);
					Q8BTestUnit.intermediateMsg(_uix, start, "ERROR FEVERIFY "+fenb+" vs "+Q8BTestUnit.getUnit(_uix)._feBootCount);
				}
				return true;
			}
			else
			{
				return false;
			}
		}

		void clearSocket()
		{
			;
		}
		
		// limits are given in percent
		boolean adcHigh1SpanTest( String spanLimit, String zeroLimit, String spanLimit7, String zeroLimit7)
		{
			int readWaitMs   = 20;
			int afterMinusMs = 40;
			int afterZeroMs  = 10;
			double wsfsr = 20.0;
			double adcfsr = 8388608.0;
			// One ADC count in the same units as the span: 20.0 / 8388608 (2^23), about 2.384e-6
			// per count.
			double bitw = wsfsr/adcfsr*1;
			int ch7bits = 240;

			int retv = 1;
			
			int	ci;

			String sn = Q8BTestUnit.currentLBB(_uix).getText();
			String dbfolder = _cfg.getValue("DBDir", "C:\\Temp\\");
			// Makes sure the folder ends in a separator before "LBB_<sn>.cfg" is appended.
			if(!dbfolder.endsWith(File.separator))
				dbfolder += File.separator;
			String dbfn = dbfolder+"LBB_"+sn+ ".cfg";
			ConfigFile dbcfg = new ConfigFile(dbfn);
			try{
				dbcfg.read();
			}
			catch(IOException ioe)
			{
				GUI.info("Could not open LBB entry(hst)");
				return false;
			}
			double hi1span= dbcfg.getDouble("HighRangeRef", 19.504762);
			double lo1span= dbcfg.getDouble("LowRangeRef", 2.048) * 8.0;
			boolean fastlc = _cfg.getBoolean("FastLevelChecks", false);

			// A unit reporting 7 channels overrides the configured channel mode.
			int chnls = resModeChannels(_cfg.getInt("ChannelCount", 6));
			if(Q8BTestUnit.getNCh(_uix) == 7)
			{
				chnls = 7;
			}
			
			long ctm;

			double [] plusjump	= new double[chnls];
			double [] minusjump	= new double[chnls];
			double [] zerochange= new double[chnls];
			// Limits are given in percent and converted to fractions; "0.5" becomes 0.005.
			double spanmult		= Misc.atod(spanLimit)/100.0;
			double zeromult		= Misc.atod(zeroLimit)/100.0;
			double spanmult7	= Misc.atod(spanLimit7)/100.0;
			double zeromult7	= Misc.atod(zeroLimit7)/100.0;

			long starttm = System.currentTimeMillis();

			if(!setRange("High1", true))
			{
				Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Cannot set high range");
				return false;
			}
			
			if( ! runLBBCommand("BITINIT"))
				return false;

			// set zero at start
			if( ! runLBBCommandQuick("I2CBITS 0 0 0 0"))
				return false;
			ctm = System.currentTimeMillis();
			countdown("Settling", afterZeroMs);
			
			// jump up
			String cs = chnls == 7  ?  "I2CBITS "+ch7bits+" 63 24 0"  :  "I2CBITS 0 63 24 0";
			if( ! runLBBCommandQuick(cs))
				return false;
			countdown("Settling", afterZeroMs);
			if(fastlc)
			{
				Parameters p;
				p = runWSRequest("GETAVG30", 40000L);
				if( ( p == null))
				{
					return false;
				}

				// The step up must reach 90% of hi1span; the default 19.504762 needs at least
				// 17.554.
				double lim1 = hi1span *0.9;
				for( ci=0; ci < chnls; ci++)
				{
					// For channel 7, adcfsr cancels out, so the weight is getCh7BitWeight / 1e6; a
					// weight of 2.0 gives 2e-6 per count.
					double bw = (ci<6)  ?  bitw  : (Q8BTestUnit.getCh7BitWeight(_uix) * adcfsr/1000000.0/adcfsr);
					// A channel missing from the reply aborts the whole test.
					if( p.getValue("Channel"+(ci+1)) == null)
					{
						return false;
					}
					plusjump[ci] = p.getDouble("Channel"+(ci+1), 0.0)*bw;
					
					if( plusjump[ci] < lim1)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: C"+(ci+1)+
							" did not step up ("+plusjump[ci]+")");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: C"+(ci+1)+
							" step up ("+plusjump[ci]+")");
					}
				}
				clearSocket();
			}
			else
			{
				countdown("Get Plus", readWaitMs);
			}
			
			// jump down
			cs = chnls == 7  ?  "I2CBITS "+ch7bits+" 63 28 0"  :  "I2CBITS 0 63 28 0";
			if( ! runLBBCommandQuick(cs))
				return false;
			countdown("Settling", afterZeroMs);
			if(fastlc)
			{
				Parameters p;
				p = runWSRequest("GETAVG30", 40000L);
				if( p == null)
				{
					return false;
				}
				double lim2 = -(hi1span *0.9);
				
				for( ci=0; ci < chnls; ci++)
				{
					double bw = (ci<6)  ?  bitw  :  (Q8BTestUnit.getCh7BitWeight(_uix) * adcfsr/1000000.0/adcfsr);
					if( p.getValue("Channel"+(ci+1)) == null)
					{
						return false;
					}
					minusjump[ci] = p.getDouble("Channel"+(ci+1), 0.0) *bw;
					
					if( minusjump[ci] > lim2)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: C"+(ci+1)+
							" did not step down ("+minusjump[ci]+")");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: C"+(ci+1)+
							" step down ("+minusjump[ci]+")");
					}
				}
				clearSocket();
			}
			else
			{
				countdown("Get Minus", readWaitMs);
			}
				
			// return to zero
			if( ! runLBBCommandQuick("I2CBITS 0 0 0 0"))
				return false;
			countdown("Settling", afterZeroMs);
			if(fastlc)
			{
				Parameters p;
				p = runWSRequest("GETAVG30", 40000L);
				if( p == null)
				{
					return false;
				}
				// Return to zero must lie within ±10% of hi1span, about ±1.950 by default.
				double lim3 = hi1span *0.1;
			
				for( ci=0; ci < chnls; ci++)
				{
					double bw = (ci<6)  ?  bitw  :  (Q8BTestUnit.getCh7BitWeight(_uix) * adcfsr/1000000.0/adcfsr);
					if( p.getValue("Channel"+(ci+1)) == null)
					{
						return false;
					}
					zerochange[ci] = p.getDouble("Channel"+(ci+1), 0.0) *bw;
				
					if( Math.abs(zerochange[ci]) > lim3)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: C"+(ci+1)+
							" did not return to zero ("+zerochange[ci]+")");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: C"+(ci+1)+
							" return to zero ("+zerochange[ci]+")");
					}
				}
				clearSocket();
			}
			else
			{
				countdown("Get Zero", readWaitMs);
			}

			long stoptm = System.currentTimeMillis();
			// Without fast level checks, the arrays stay at zero. Only the time window from ctm
			// (after the first zero) to now is reported, for evaluation elsewhere.
			if(!fastlc)
			{
				Q8BTestUnit.intermediateMsg(_uix, stoptm, "ADCHSEDGES "+ctm+" "+stoptm);
				return true;
			}


			double mm;
			for( ci=0; ci < chnls; ci++)
			{
				mm= (ci<6) ? spanmult : spanmult7;

				// Relative span error against hi1span. With a limit of "0.5" (mm = 0.005) and
				// hi1span 19.504762, a plus step of 19.40 gives 0.00537 and fails.
				if( Math.abs(hi1span - plusjump[ci])/hi1span > mm)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Plus step for Ch"+(ci+1)+
							" ("+Misc.places(Math.abs(hi1span - plusjump[ci])/hi1span*100.0, 4)+"%)");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: Plus step for Ch"+(ci+1)+
							" ("+Misc.places(Math.abs(hi1span - plusjump[ci])/hi1span*100.0, 4)+"%)");
					}
		
				// The minus step should be close to -hi1span, so the sum is the error.
				if( Math.abs(hi1span + minusjump[ci])/hi1span > mm)
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Minus step for Ch"+(ci+1)+
						" ("+Misc.places(Math.abs(hi1span + minusjump[ci])/hi1span*100.0, 4)+"%)");
					retv = 0;
				}
				else
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: Minus step for Ch"+(ci+1)+
						" ("+Misc.places(Math.abs(hi1span + minusjump[ci])/hi1span*100.0, 4)+"%)");
				}
		
				mm= (ci<6) ? zeromult : zeromult7;
				if( Math.abs(zerochange[ci])/hi1span > mm)
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Zero for Ch"+(ci+1)+" ("+
						Misc.places(Math.abs(zerochange[ci])/hi1span*100.0,4)+"%)");
					retv = 0;
				}
				else
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: Zero for Ch"+(ci+1)+" ("+
						Misc.places(Math.abs(zerochange[ci])/hi1span*100.0,4)+"%)");
				}
		
			} //-- for plus negative and zero change
			
			if(retv == 1)
			{
				Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO Highspan1 test OK");
			}

			// Returns true even when retv is 0. False means only that a command, request or file
			// read did not complete; limit failures appear only as ERROR messages.
			return true;
		}

    	boolean adcLow8SpanTest(String plusErrVal, String zeroErrVal, String plusErrVal7, String zeroErrVal7) {
    		int measureWaitSec = 20;
    		int longWaitSec = 40;
    		int settleWaitSec = 10;
    		double rangeVoltage = 2.5;
    		// 8388608 is 2^23, so a raw count of 8388608 maps to exactly rangeVoltage. Each count
    		// is 2.5 / 8388608 ≈ 2.98e-7 here.
    		double targetBitWeight = rangeVoltage / 8388608 * 1.0;
    		int unitNum = _uix + 1;
    		boolean okFlag = true;
    		String serverNum = Q8BTestUnit.currentLBB(_uix).getText();
    		String temp = _cfg.getValue("DBDir", "C:\\Temp\\");
    		// This makes sure a separator sits between the directory and "LBB_<serverNum>.cfg"
    		// when DBDir lacks a trailing one.
    		if( !temp.endsWith(File.separator) ) {
    			temp += File.separator;
    		}
    		String fileName = temp + "LBB_" + serverNum + ".cfg";
    		double systemWeight;
    		ConfigFile cfgLbb = new ConfigFile(fileName);

    		// Without this unit's LBB entry there is no reference value, so the test stops before
    		// touching the hardware.
    		try {
    			cfgLbb.read();
    		} catch(IOException ex) {
    			GUI.info("Could not open LBB entry(hst)");
    			return false;
    		}
    		cfgLbb.getDouble("HighRangeRef", 19.504762);
    		systemWeight = cfgLbb.getDouble("LowRangeRef", 2.048);
    		double scaledRef = systemWeight * 8;
    		// Quick checks are off unless FastLevelChecks is set.
    		boolean quickTest = _cfg.getBoolean("FastLevelChecks", false);
    		int numOfChannels = resModeChannels(_cfg.getInt("ChannelCount", 6));
    		// A unit reporting 7 channels overrides the configured channel count. Index 6 then
    		// takes the channel 7 weight and tolerances.
    		if( Q8BTestUnit.getNCh(_uix) == 7 ) {
    			numOfChannels = 7;
    		}

    		double[] firstTry = new double[numOfChannels];
    		double[] secondTry = new double[numOfChannels];
    		double[] thirdTry = new double[numOfChannels];

    		// Tolerances arrive as percent strings and are turned into fractions here. Channels 1
    		// to 6 share the nominal pair, and channel 7 uses its own pair.
    		double plusErrNom = Misc.atod(plusErrVal) / 100;
    		double zeroErrNom = Misc.atod(zeroErrVal) / 100;
    		double plusErrCH7 = Misc.atod(plusErrVal7) / 100;
    		double zeroErrCH7 = Misc.atod(zeroErrVal7) / 100;

    		long startT = System.currentTimeMillis();

    		// The range is set first because every later step and the reference are tied to it.
    		if(!setRange("Low8", true)) {
    			Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Cannot set low range");
    			return false;
    		}

    		// The order of steps is BITINIT, clear the bits, plus input, minus input, then clear
    		// again. Each change gets settleWaitSec before it is read.
    		String command = "BITINIT";
    		if(!runLBBCommand(command))
    			return false;

    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		// The timestamp is taken after all bits are cleared. The reported window therefore
    		// starts at the first settling wait.
    		long lsVoltT = System.currentTimeMillis();

    		countdown("Settling", settleWaitSec);

    		// Get value of + input
    		command = "I2CBITS 0 63 16 0";
    		// The 7-channel form changes only the first value to 240. The rest matches the
    		// 6-channel command.
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 16 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		// The quick path reads averaged values straight away. The other path only waits
    		// measureWaitSec for each level.
    		if(quickTest) {
	    		Parameters params = runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		// This is a coarse step check before the criteria pass. With the default 2.048, a
	    		// channel must read at least 1.8432.
	    		double levelTest = systemWeight * 0.9;		// 90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			// Indices 0 to 5 share the fixed range weight, and only index 6 uses the
	    			// per-unit channel 7 weight.
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = targetBitWeight;
	    			}
	    			else {
	    				// fullRange times 8388608 and divided back out leaves bitWeight equal to
	    				// getCh7BitWeight / 1000000. For example, a weight of 0.3 gives 3e-7 per
	    				// count.
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608);
	    			}

	    			// A channel missing from the reply ends the test with false. A present but
	    			// unparsable value falls back to 0.0 and is then judged by the level check.
	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			firstTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( firstTry[i] < levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: C" + (i+1) + " did not step up (" + firstTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: C" + (i+1) + " step up (" + firstTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Plus", measureWaitSec);

    		// Get value of - input
    		command = "I2CBITS 0 63 20 0";
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 20 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		if(quickTest) {
	    		Parameters params = runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		// A channel must read at or below -90% of the reference, which is -1.8432 with the
	    		// default 2.048.
	    		double levelTest = -(systemWeight * 0.9);		// -90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = targetBitWeight;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608);
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			secondTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( secondTry[i] > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: C" + (i+1) + " did not step down (" + secondTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: C" + (i+1)  + " step down (" + secondTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Minus", measureWaitSec);

    		// Clear all I2C bits
    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		// Get values
    		if(quickTest) {
	    		Parameters params = runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		// The magnitude must stay within 10% of the reference, which is 0.2048 with the
	    		// default 2.048.
	    		double levelTest = systemWeight * 0.1;				// 10%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = targetBitWeight;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608);
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			thirdTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( Math.abs(thirdTry[i]) > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: C" + (i+1) + " did not return to zero (" + thirdTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: C" + (i+1) + " return to zero (" + thirdTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Zero", measureWaitSec);

    		long lsVoltT2 = System.currentTimeMillis();

    		// Without quick checks nothing is measured here. Only the start and end times of the
    		// whole step sequence are reported.
    		if( !quickTest ) {
    			// Report the start and end times of the level steps
    			command = "ADCLSEDGES " + lsVoltT + " " + lsVoltT2;
				Q8BTestUnit.intermediateMsg(_uix, lsVoltT2, command);
			} else {
	    		// Check criteria
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double plusErr;
	    			double zeroErr;
	    			if( i < 6 ) {
	    				plusErr = plusErrNom;
	    				zeroErr = zeroErrNom;
	    			}
	    			else {
	    				plusErr = plusErrCH7;
	    				zeroErr = zeroErrCH7;
	    			}

	    			// This is a relative error compared against a fraction. An input of "0.5"
	    			// becomes 0.005, so 2.040 against 2.048 (≈0.39%) passes.
	    			if( Math.abs(systemWeight - firstTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			// secondTry is expected near -systemWeight, so adding the two gives the
	    			// deviation. For example, with -2.040 against 2.048 the result is 0.008 /
	    			// 2.048 ≈ 0.39%.
	    			if( Math.abs(systemWeight + secondTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			if( Math.abs(thirdTry[i])/systemWeight > zeroErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    			}

	    		}	// END-for

	    		if(okFlag)
	    			Q8BTestUnit.intermediateMsg(_uix, startT, "INFO Lowspan8 test OK");
    		}	// END-if


    		// Failed level or criteria checks only clear okFlag and post messages. The return
    		// value is false only when the config read, the range change, an LBB command, a WS
    		// request or a channel value fails.
    		return true;
    	}

    	boolean adcHigh8SpanTest(String plusErrVal, String zeroErrVal, String plusErrVal7, String zeroErrVal7) {
    		int measureWaitSec = 20;
    		int longWaitSec = 40;
    		int settleWaitSec = 10;
    		double rangeVoltage = 20;
    		// With 20 as the range, each count is 20 / 8388608 ≈ 2.38e-6.
    		double targetBitWeight = rangeVoltage / 8388608 * 1.0;
    		int unitNum = _uix + 1;
    		boolean okFlag = true;
    		String serverNum = Q8BTestUnit.currentLBB(_uix).getText();
    		String temp = _cfg.getValue("DBDir", "C:\\Temp\\");
    		if( !temp.endsWith(File.separator) ) {
    			temp += File.separator;
    		}
    		String fileName = temp + "LBB_" + serverNum + ".cfg";
    		double systemWeight;
    		ConfigFile cfgLbb = new ConfigFile(fileName);

    		try {
    			cfgLbb.read();
    		} catch(IOException ex) {
    			GUI.info("Could not open LBB entry(hst)");
    			return false;
    		}
    		cfgLbb.getDouble("HighRangeRef", 19.504762);
    		// The high range reference is the low range reference times 8, not HighRangeRef. With
    		// the default 2.048 that gives 16.384, so the step limits become 14.7456 (90%) and
    		// 1.6384 (10%).
    		systemWeight = cfgLbb.getDouble("LowRangeRef", 2.048) * 8;
    		boolean quickTest = _cfg.getBoolean("FastLevelChecks", false);
    		int numOfChannels = resModeChannels(_cfg.getInt("ChannelCount", 6));
    		if( Q8BTestUnit.getNCh(_uix) == 7 ) {
    			numOfChannels = 7;
    		}

    		double[] firstTry = new double[numOfChannels];
    		double[] secondTry = new double[numOfChannels];
    		double[] thirdTry = new double[numOfChannels];

    		double plusErrNom = Misc.atod(plusErrVal) / 100;
    		double zeroErrNom = Misc.atod(zeroErrVal) / 100;
    		double plusErrCH7 = Misc.atod(plusErrVal7) / 100;
    		double zeroErrCH7 = Misc.atod(zeroErrVal7) / 100;

    		long startT = System.currentTimeMillis();

    		// The high range must be set before the bit sequence because bitWeight and
    		// systemWeight assume it.
    		if(!setRange("High8", true)) {
    			Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Cannot set high range");
    			return false;
    		}

    		String command = "BITINIT";
    		if(!runLBBCommand(command))
    			return false;

    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		long lsVoltT = System.currentTimeMillis();

    		countdown("Settling", settleWaitSec);

    		// Get value of + input
    		command = "I2CBITS 0 63 16 0";
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 16 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		if(quickTest) {
	    		Parameters params = runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		double levelTest = systemWeight * 0.9;		// 90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = targetBitWeight;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				// On the high range the channel 7 weight is also scaled by 8, which
	    				// matches the factor of 8 on systemWeight. The low range test does not
	    				// apply this factor.
	    				bitWeight =  fullRange / (8388608) * 8;
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			firstTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( firstTry[i] < levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: C" + (i+1) + " did not step up (" + firstTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: C" + (i+1) + " step up (" + firstTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Plus", measureWaitSec);

    		// Get value of - input
    		command = "I2CBITS 0 63 20 0";
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 20 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		if(quickTest) {
	    		Parameters params = runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		double levelTest = -(systemWeight * 0.9);		// -90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = targetBitWeight;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608) * 8;
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			secondTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( secondTry[i] > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: C" + (i+1) + " did not step down (" + secondTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: C" + (i+1)  + " step down (" + secondTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Minus", measureWaitSec);

    		// Clear all I2C bits
    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		// Get values
    		if(quickTest) {
	    		Parameters params = runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		double levelTest = systemWeight * 0.1;				// 10%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = targetBitWeight;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608) * 8;
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			thirdTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( Math.abs(thirdTry[i]) > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: C" + (i+1) + " did not return to zero (" + thirdTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: C" + (i+1) + " return to zero (" + thirdTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Zero", measureWaitSec);

    		long lsVoltT2 = System.currentTimeMillis();

    		if( !quickTest ) {
    			// Report the start and end times of the level steps
    			command = "ADCHSEDGES " + lsVoltT + " " + lsVoltT2;
				Q8BTestUnit.intermediateMsg(_uix, lsVoltT2, command);
			} else {
	    		// Check criteria
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double plusErr;
	    			double zeroErr;
	    			if( i < 6 ) {
	    				plusErr = plusErrNom;
	    				zeroErr = zeroErrNom;
	    			}
	    			else {
	    				plusErr = plusErrCH7;
	    				zeroErr = zeroErrCH7;
	    			}

	    			if( Math.abs(systemWeight - firstTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			if( Math.abs(systemWeight + secondTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			if( Math.abs(thirdTry[i])/systemWeight > zeroErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    			}

	    		}	// END-for

	    		if(okFlag)
	    			Q8BTestUnit.intermediateMsg(_uix, startT, "INFO Highspan8 test OK");
    		}	// END-if


    		// As in the low range test, failed checks only clear okFlag and post messages. False
    		// is returned only on a setup, command or data failure.
    		return true;
    	}
		
		/**
		 * Steps through ten sensor-control channels, checking the unloaded, loaded and cleared
		 * feedback of each. A failed command or a null reply returns false at once. Otherwise
		 * every channel is checked and the result is true only if all checks passed.
		 */
		boolean sensorCtrlTest() {
			
			int setWaitSecs = 5;
			int loadWaitSecs = 4;
			
			double off_vLowerLimit = 4.2;
			double off_vUpperLimit = 5.2;
			
			double on_vLowerLimit = 1.9;
			double on_vUpperLimit = 2.5;
			
			long onTimeoutInMillis = 40 * 1000;
			
			
			boolean is_ok = true;
			
			
			// Passed with every intermediate message of this test.
			long starttime = System.currentTimeMillis();
					
			if(runLBBCommand("BITINIT") == false) {
				return false;
			}
			

			for(int i=0;i<10;i++) {
				
				// Make sure everything is off then
				// measure the FB values unloaded
				
				if( runLBBCommand("I2CBITS 0 192 0 255") == false ) {
					return false;
				}
				
				long thisstart = System.currentTimeMillis();
				
				
				int devAStart = 0;
				int devAEnd= 5;
				String cmd = "SENSCTRL_A";
				
				// Passes 0 to 4 drive SENSCTRL_A and passes 5 to 9 drive SENSCTRL_B, and i%5 picks
				// the channel within the group. For example, i=7 sends "SENSCTRL_B,2,20".
				if( i/5 == 0) {
					devAStart = 0;
					devAEnd = 5;
					cmd = "SENSCTRL_A";
				}
				else {
					devAStart = 5;
					devAEnd = 10;
					cmd = "SENSCTRL_B";
				}
				
				if(runWSCommand(cmd+","+(i%5)+","+"20") == false) {
					return false;
				}
				
				countdown("SCB set",setWaitSecs);
				
				for(int j=devAStart;j<devAEnd;j++) {
					
					String fbCmd = "ADCVAL 0";
					String fbParam = "SENAB.A.PR";
					
					// Channels 0 to 4 use ADC channels 0 to 4 with SENAB.A.PR. Channels 5 to 9 use
					// ADC channels 8 to 12 with SENAB.B.PR. For example, j=7 sends "ADCVAL 10" and
					// reads SENAB.B.PR2.
					if(j/5 == 0) {
						fbCmd = "ADCVAL "+j;
						fbParam = "SENAB.A.PR";
					}
					else {
						fbCmd= "ADCVAL "+(j-5+8);
						fbParam = "SENAB.B.PR";
					}
					
					Parameters r1 = null;
					
					r1 = runLBBRequest(fbCmd);
					
					if( r1==null ) {
						return false;
					}
					
					// A missing key yields 500.0, which lies outside every limit here. It is
					// reported as out of range when i==j, as a short otherwise, and it never
					// counts as cleared in the polling loop.
					double devALoadVal=r1.getDouble(fbParam+(j%5), 500.0);
					
					// Only the channel picked by i should read 4.2 to 5.2 V unloaded. The other
					// four channels in the same group must stay within 1 V of zero. Channels in
					// the other group are not read this pass.
					if(i==j) {													
						
						if( 
								(devALoadVal < off_vLowerLimit) 		
								|| (devALoadVal > off_vUpperLimit)
						) {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" out of range ("+devALoadVal+"V)");
							System.out.println("* ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" out of range ("+devALoadVal+"V)");
							is_ok = false;
						}
						else {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: Unloaded SC bit "+(j+1)+" ("+devALoadVal+"V)");
						}
					}
					else {
						if(  Math.abs(devALoadVal-0.0) > 1.0) {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" shorted with "+(i+1));
							System.out.println("* ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" shorted with "+(i+1));
							is_ok = false;
						}
						else {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: Unloaded SC bit "+(j+1)+" short val "+(i+1));
						}
					}
				}
				
				
				boolean loadCmdSent = false;
					
				// Each case sends its own load command; the flag keeps the
				// fall-through cases from sending another one
				switch(i) {
				case 0:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 128 0 255") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 1:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 64 0 255") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 2:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 254") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 3:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 253") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 4:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 251") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 5:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 247") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 6:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 239") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 7:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 223") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 8:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 191") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 9:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 127") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				}
				
				countdown("Sensor Load set",loadWaitSecs);
				
				String fbCmd = "ADCVAL 0";
				String fbParam = "SENAB.A.PR";
				
				if(i/5 == 0) {
					fbCmd = "ADCVAL "+i;
					fbParam = "SENAB.A.PR";
				}
				else {
					fbCmd= "ADCVAL "+(i-5+8);
					fbParam = "SENAB.B.PR";
				}
				
				Parameters r2 = runLBBRequest(fbCmd);
				
				if( r2==null ) {
					return false;
				}
				
				double devALoadVal=r2.getDouble(fbParam+(i%5), 500.0);
				
				if( 
						(devALoadVal < on_vLowerLimit) 		
						|| (devALoadVal > on_vUpperLimit)
				) {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: Loaded SC bit "+(i+1)+" out of range ("+devALoadVal+"V)");
					System.out.println("* ERROR SENSORCTRL: Loaded SC bit "+(i+1)+" out of range ("+devALoadVal+"V)");
					is_ok = false;
				}
				else {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: Loaded SC bit "+(i+1)+" ("+devALoadVal+"V)");
				}
				
				
									
				// Turn the loads off again and wait for the bit to clear
				
				if( runLBBCommand("I2CBITS 0 192 0 255") == false ) {
					return false;
				}
				
				boolean unloaded = false;
				// The 40 s limit counts from thisstart, so the 5 s set wait, the 4 s load wait and
				// the request time are already used up. That leaves at most about 31 s of polling
				// at 2 s steps. If the limit has already passed, the loop never runs and the bit
				// is reported as not cleared, showing the loaded reading.
				while(System.currentTimeMillis() < thisstart+onTimeoutInMillis) {
					Parameters r3 = runLBBRequest(fbCmd);
					if(r3==null) {
						return false;
					}
					devALoadVal=r3.getDouble(fbParam+(i%5), 500.0);
					
					// Clearing needs a reading below 0.5 V, which is tighter than the 1 V used in
					// the short check.
					if( Math.abs(devALoadVal-0.0) < 0.5) {
						unloaded = true;
						break;
					}
					countdown("Bit clear wait",2);
				}
				
				if(!unloaded) {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: SC bit "+(i+1)+" did not clear ("+devALoadVal+"V)");
					System.out.println("* ERROR SENSORCTRL: SC bit "+(i+1)+" did not clear ("+devALoadVal+"V)");
					is_ok = false;
				}
				else {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: SC bit "+(i+1)+" clear ("+devALoadVal+"V)");
				}
			}
		
			// All I2C bits are zeroed only after all ten passes. Any early return false skips this
			// and leaves the last outputs in place.
			if(runLBBCommand("I2CBITS 0 0 0 0") == false) {
				return false;
			}
			
			if(is_ok) {
				System.out.println("- "+Q8BTestUnit.getSN(_uix)+": SENSORCTRL OK");				
			}
			else {
				System.out.println("* "+Q8BTestUnit.getSN(_uix)+": SENSORCTRL FAIL");				
			}

			return is_ok;
		}
		
		boolean sensorPwrTest() {
			
			int waitSecs = 5;
			
			boolean is_ok = true;
			
			long starttime = System.currentTimeMillis();
					
			if(runLBBCommand("BITINIT") == false) {
				return false;
			}
			
			// TURN ON SENSOR POWERS			
			if(runWSCommand("SENSPWR_ON") == false) {
				return false;
			}
			
			countdown("Sensor Pwr A&B",waitSecs);

			Parameters r1 = runLBBRequest("BITSIN");
			if( r1==null ) {
				return false;
			}
			String imAon = r1.getValue("P1");
			if( imAon==null ) {
				return false;
			}
			
			// P1 is read as a bit string, with index 6 for A and index 5 for B. A value shorter
			// than seven characters throws StringIndexOutOfBoundsException.
			if(imAon.charAt(6) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: AON is not on for AB");
				System.out.println("* SENSORPWR: AON is not on for AB");
				is_ok = false;
			}
			
			if(imAon.charAt(5) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: BON is not on for AB");
				System.out.println("* SENSORPWR: BON is not on for AB");
				is_ok = false;
			}

			
			if(runWSCommand("SENSPWR_AOFF_BON") == false) {
				return false;
			}
			
			countdown("Sensor Pwr B",waitSecs);
			
			Parameters r2 = runLBBRequest("BITSIN");
			if( r2==null ) {
				return false;
			}
			String imB = r2.getValue("P1");
			if( imB==null ) {
				return false;
			}
		
			if(imB.charAt(6) != '0') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: AON is not off for B");
				System.out.println("* SENSORPWR: AON is not off for B");
				is_ok = false;
			}
			
			if(imB.charAt(5) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: BON is not on for B");
				System.out.println("* SENSORPWR: BON is not on for B");
				is_ok = false;
			}
			
			
			if(runWSCommand("SENSPWR_AON_BOFF") == false) {
				return false;
			}
			
			countdown("Sensor Pwr A",waitSecs);
			
			Parameters r3 = runLBBRequest("BITSIN");
			if( r3==null ) {
				return false;
			}
			String imA = r3.getValue("P1");
			if( imA==null ) {
				return false;
			}
		
			if(imA.charAt(6) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: AON is not on for A");
				System.out.println("* SENSORPWR: AON is not on for A");
				is_ok = false;
			}
			
			if(imA.charAt(5) != '0') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: BON is not off for A");
				System.out.println("* SENSORPWR: BON is not off for A");
				is_ok = false;
			}
			
			
			// The rails and references are read with both sensor powers on.
			if(runWSCommand("SENSPWR_ON") == false) {
				return false;
			}
			
			Parameters r4 = runLBBRequest("BITSIN");
			if( r4==null ) {
				return false;
			}
			
			Parameters r5 = runLBBRequest("ADCVAL 5");
			if( r5==null ) {
				return false;
			}
			
			double prs = r5.getDouble("+RAIL", 500.0);
			
			if(  (prs < railLowerLimit) || (prs > railUpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: +RAIL out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: +RAIL out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: +RAIL ("+prs+"V)");
			}

			Parameters r6 = runLBBRequest("ADCVAL 6");
			if( r6==null ) {
				return false;
			}
			
			prs = r6.getDouble("-RAIL", 500.0);
			
			// -RAIL is negative, so the limits are mirrored. It passes from -12.6 to -11.4 V, so
			// -12.0 passes and -11.0 fails.
			if(  (prs > -railLowerLimit) || (prs < -railUpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: -RAIL out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: -RAIL out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: -RAIL ("+prs+"V)");
			}

			Parameters r7 = runLBBRequest("ADCVAL 7");
			if( r7==null ) {
				return false;
			}
			
			prs = r7.getDouble("V3P3P", 500.0);
			
			if(  (prs < v3p3pLowerLimit) || (prs > v3p3pUpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: V3P3P out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: V3P3P out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: V3P3P ("+prs+"V)");
			}

			Parameters r8 = runLBBRequest("ADCVAL 13");
			if( r8==null ) {
				return false;
			}
			
			prs = r8.getDouble("REF2P048", 500.0);
			
			// REF2P048 passes from 2.046 to 2.05 V.
			if(  (prs < ref2p048LowerLimit) || (prs > rep2p048UpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: REF2P048 out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: REF2P048 out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: REF2P048 ("+prs+"V)");
			}
	
			if(is_ok) {
				System.out.println("- "+Q8BTestUnit.getSN(_uix)+": SENSORPWR OK");				
			}
			else {
				System.out.println("* "+Q8BTestUnit.getSN(_uix)+": SENSORPWR FAIL");				
			}

			return is_ok;
		}
	
		/**
		 * Each of the four waits is 30 s, so a full pass takes at least 120 s.
		 */
		boolean isoPwrTest() {
			
			int waitSecs = 30;
			int errMargin = 10;
			
			boolean is_ok = true;
			
			long starttime = System.currentTimeMillis();
					
			if(runLBBCommand("BITINIT") == false) {
				return false;
			}
			
			// The first reading follows only BITINIT, so the ISO input is expected off before
			// feedback is turned on.
			countdown("ISO input off",waitSecs);
			
			Parameters r1 = runWSRequest("ISOINPUT");
			if( r1==null ) {
				return false;
			}
			// ISOINPUT is taken as a percentage. With errMargin 10, off passes for 0 to 10 and on
			// passes for 90 to 110. The default of 500 fails both checks.
			int iso = r1.getInt("ISOINPUT", 500);
			if( Math.abs(iso-0) > errMargin ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: ISO input not OFF ("+iso+"%)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: ISO input OFF ("+iso+"%)");
			}

			Parameters r2 = runLBBRequest("ADCVAL 15");
			if( r2==null ) {
				return false;
			}
			double prs = r2.getDouble("X.COM", 500.0);
			if( Math.abs(prs-0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.COM input not near zero ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: X.COM input near zero ("+prs+"V)");
			}

			// now turn on feedback to see that the ISO power returns
			if(runLBBCommand("BITSOUT 5 1 1") == false) {
				return false;
			}

			countdown("ISO input on",waitSecs);
			
			Parameters r3 = runWSRequest("ISOINPUT");
			if( r3==null ) {
				return false;
			}
			iso = r3.getInt("ISOINPUT", 500);
			if( Math.abs(iso-100) > errMargin ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: ISO input not ON ("+iso+"%)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: ISO input ON ("+iso+"%)");
			}
			
			Parameters r4 = runLBBRequest("ADCVAL 15");
			if( r4==null ) {
				return false;
			}

			prs = r4.getDouble("X.COM", 500.0);
			// After feedback is on, X.COM must read 3.0 to 5.0 V.
			if( Math.abs(prs-4.0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.COM input not near 4V ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: X.COM input near 4V ("+prs+"V)");
			}

			if(runWSCommand("ISOOUTPUT_OFF") == false) {
				return false;
			}
			
			countdown("ISO output off",waitSecs);

			Parameters r5 = runLBBRequest("ADCVAL 14");
			if( r5==null ) {
				return false;
			}

			prs = r5.getDouble("X.IO-", 500.0);
			if( Math.abs(prs-0.0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.IO input not near zero ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: X.IO input near zero ("+prs+"V)");
			}

			if(runWSCommand("ISOOUTPUT_ON") == false) {
				return false;
			}	
			
			countdown("ISO output on",waitSecs);
			
			Parameters r6 = runLBBRequest("ADCVAL 14");
			if( r6==null ) {
				return false;
			}

			prs = r6.getDouble("X.IO-", 500.0);
			if( Math.abs(prs-4.0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.IO input not near 4V ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: X.IO input near 4V ("+prs+"V)");
			}
			
			// The test ends with the ISO output off and the bits reinitialised. Any early return
			// false skips both steps.
			if(runWSCommand("ISOOUTPUT_OFF") == false) {
				return false;
			}

			if(runLBBCommand("BITINIT") == false) {
				return false;
			}

			if(is_ok) {
				System.out.println("- "+Q8BTestUnit.getSN(_uix)+": ISOPWR OK");				
			}
			else {
				System.out.println("* "+Q8BTestUnit.getSN(_uix)+": ISOPWR FAIL");				
			}

			return is_ok;
		}

		//generic units test methods
		    
		//MPOS span
		boolean mposSpanTest()
		{
			boolean State;
			long Got;
			// This value is in seconds and is handed to countdown as the settle time before each
			// reading.
			long Timeout = 30;
			int MposActive = Q8TestFrame.this.resModeChannels(_cfg.getInt("ChannelCount", 6));
			Parameters Param;
			String[] MposNames = {"MASSPOSA1", "MASSPOSA2", "MASSPOSA3",
										 "MASSPOSB1", "MASSPOSB2", "MASSPOSB3"};
			double MposError = 0.12;
			double DevVal = 1.680;
			double ExpZero = 0.0;
			double ExpPlus = 9.0;
			double ExpMinus = -9.0;
			
			int bits = 0x3F;
			try 
			{
				// Set all bits to initial state
				State = this.runLBBCommand("BITINIT");
				if (!State)
					return (false);
				// Disable all outputs to begin with
				State = this.runLBBCommand(
										 "I2CBITS 0 0 0 0");
				if (!State)
					return (false);
				// Seven-channel units test only the first four MPOS channels, and the bit mask
				// narrows to match (0xF instead of 0x3F).
				if (Q8BTestUnit.getNCh(_uix) == 7)
				{
					MposActive = 4;
					bits = 0xF;
				}
				// Check open settings
				State = false;
				// Each check gets up to four attempts and stops at the first one where every
				// active channel passes. Errors are posted only on the third attempt (k == 2), so
				// a unit that recovers does not log noise.
				for (int k = 0; k < MPOS_LOOPS; ++k)
				{
					if (State)
						break;
					State = true;
					this.countdown("Open MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						// A missing reading comes back as the -500 default. Anything below -100
						// counts as no response, well below the -9.0 to 9.0 range the checks
						// expect.
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Open: no response");
							State = false;
						}
						// The tolerance is MposError either side of the expected value. For the
						// open check, 1.680 ± 0.12 means readings from 1.56 to 1.80 pass.
						if (Math.abs(a - DevVal) > MposError)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set open");
							State = false;
						}
					}
				}
				
				// Check gnd settings
				State = false;
				for (int k = 0; k < MPOS_LOOPS; ++k)
				{
					if (State)
						break;
					State = true;
					// Set mposes to gnd
					State = this.runLBBCommand(
											 "I2CBITS " + bits + " 0 32 0");
					if (!State)
						return (false);
					this.countdown("Short MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Gnd: no response");
							State = false;
						}
						if (Math.abs(a - ExpZero) > MposError)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set GND");
							State = false;
						}
					}
				}

				// Check plus settings
				State = false;
				for (int k = 0; k < MPOS_LOOPS; ++k)
				{
					if (State)
						break;
					State = true;
					// Set mposes to +
					State = this.runLBBCommand(
											 "I2CBITS " + bits + " 0 120 0");
					if (!State)
						return (false);
					this.countdown("Plus MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Plus: no response");
							State = false;
						}
						if (Math.abs(a - ExpPlus) > MposError)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set plus");
							State = false;
						}
					}
				}

				// Check minus settings
				State = false;
				for (int k = 0; k < MPOS_LOOPS; ++k)
				{
					if (State)
						break;
					State = true;
					// Set mposes to -
					State = this.runLBBCommand(
											 "I2CBITS " + bits + " 0 124 0");
					if (!State)
						return (false);
					this.countdown("Minus MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Minus: no response");
							State = false;
						}
						if (Math.abs(a - ExpMinus) > MposError)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set minus");
							State = false;
						}
					}
					// A failing attempt is printed to the console here on every try, not only on
					// the third.
					if (!State)
						System.out.println(Q8BTestUnit.getSN(_uix) + ": MPOSSPAN FAIL " + (k+1) + " of 4");
				}

				// Return mposes to normal
				State = this.runLBBCommand(
										 "I2CBITS 0 0 0 0");
				if (!State)
					return (false);
				System.out.println("- " + Q8BTestUnit.getSN(_uix) + ": MPOSSPAN OK");
				return (true);
			} 
			finally 
			{
			}
		}

		
		boolean feMemoryTest()
		{
			long DeadLine;
			boolean allFine = true;
			boolean gotOK;
			long currTime;
			Vector v;
			long timeout = 35000;

			currTime = System.currentTimeMillis();
			// The deadline is 30 min = 1,800,000 ms. It is checked only before each pass, so the
			// run can overrun by one full pass. That pass is up to about 100 s + 50 s + 35 s
			// request timeouts plus the 60 s wait.
			DeadLine = currTime + (1000 * 60 * 30); // Half an hour in total
			try 
			{
				Q8BTestUnit.currentTest(_uix,"CPU Clk");

				// Raise FE cpu to max clock
				v = this.runFERequest("FR 54", 10000);
				gotOK = false;
				if (v != null)
				{
					for (int i = 0; i < v.size(); ++i)
					{
						// The first line starting with "[OK" counts as success. A reply that has
						// neither "[OK" nor "[ER" leaves gotOK false and the step fails.
						if (((String) v.get(i)).startsWith("[OK"))
						{
							gotOK = true;
							break;
						}
					}
				} 
				else
				{
					Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response FR");
					return (false);
				}
				if (false == gotOK)
				{
					Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST Cannot set max clock");
					return (false);
				} 

				// Repeat RB, RW and RL memory tests until the deadline
				while (DeadLine > System.currentTimeMillis())
				{
					// Test read memory
					Q8BTestUnit.currentTest(_uix,"RB Mem");
					v = this.runFERequest("RB", 100000);
					gotOK = false;
					if (v != null)
					{
						for (int i = 0; i < v.size(); ++i)
						{
							if (((String) v.get(i)).startsWith("[OK"))
							{
								gotOK = true;
								break;
							}
							// Whichever of "[OK" or "[ER" appears first in the reply decides the
							// result. Lines after it are not examined.
							if (((String) v.get(i)).startsWith("[ER"))
							{
								// Every memtest message carries currTime, the time the test
								// started, not the time of the failure.
								Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RB: " + ((String) v.get(i)));
								gotOK = false;
								break;
							}
						}
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response RB");
						return (false);
					}
					if (!gotOK)
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RB failed");
						return (false);
					}
					// Test write memory
					Q8BTestUnit.currentTest(_uix,"RW Mem");
					v = this.runFERequest("RW", 50000);
					gotOK = false;
					if (v != null)
					{
						for (int i = 0; i < v.size(); ++i)
						{
							if (((String) v.get(i)).startsWith("[OK"))
							{
								gotOK = true;
								break;
							}
							if (((String) v.get(i)).startsWith("[ER"))
							{
								Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RW: " + ((String) v.get(i)));
								gotOK = false;
								break;
							}
						}
					} 
					else
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response RW");
						return (false);
					}
					if (false == gotOK)
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RW failed");
						return (false);
					}
					
					// Test memory with RL request
					Q8BTestUnit.currentTest(_uix,"RL Mem");
					v = this.runFERequest("RL", timeout);
					gotOK = false;
					if (v != null)
					{
						for (int i = 0; i < v.size(); ++i)
						{
							if (((String) v.get(i)).startsWith("[OK"))
							{
								gotOK = true;
								break;
							}
							if (((String) v.get(i)).startsWith("[ER"))
							{
								Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RL: " + ((String) v.get(i)));
								gotOK = false;
								break;
							}
						}
					} 
					else
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response RL");
						return (false);
					}
					if (false == gotOK)
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RL failed");
						return (false);
					}
					Q8BTestUnit.currentTest(_uix,"Wait");
					Misc.sleep(60000);
				}
				Q8BTestUnit.intermediateMsg(_uix,currTime, "INFO MEMTEST test OK");
			} 
			finally 
			{
			}
			// allFine is never cleared, so any failure returns false earlier. Reaching here means
			// every pass succeeded until the deadline.
			return (allFine);
		}

		//mpos shorting
		boolean mposShortingTest()
		{
			boolean State;
			long Got;
			long Timeout = 30;
			Parameters Param;
			String[] MposNames = {"MASSPOSA1", "MASSPOSA2", "MASSPOSA3",
										 "MASSPOSB1", "MASSPOSB2", "MASSPOSB3"};
			double MposError = 1.0;
			double DevVal = 1.680;
			double ExpZero = 0.0;
			double ExpPlus = 9.0;
			double ExpMinus = -9.0;
			int MposActive = Q8TestFrame.this.resModeChannels(_cfg.getInt("ChannelCount", 6));			
			String s;
			
			State = false;
			for (int k = 0; k < MPOS_LOOPS; ++k)
			{
				if (State)
					break;
				State = true;
				// Exactly one bit is set and it moves left once per channel, so only channel i is
				// driven. For example, i = 2 gives 0x04. The mask restarts at 0x01 on each
				// attempt.
				int bits = 0x01;
				try
				{ 
					// Set up all mpos bits for open by default
					State = this.runLBBCommand(
											 "BITINIT");
					if (!State)
						return (false);
					// Disable all outputs to begin with
					State = this.runLBBCommand(
											 "I2CBITS 0 0 0 0");
					if (!State)
						return (false);
					if (Q8BTestUnit.getNCh(_uix) == 7)
					{
						MposActive = 4;
					}
					for (int i = 0; i < MposActive; ++i)
					{
						// Set gnd
						if (!this.runLBBCommand(
							 "I2CBITS " + bits + " 0 32 0"))
								return (false);
						this.countdown("Short MPOS" + (i + 1), (int)Timeout);
						Param = this.runWSRequest("MASSPOS");
						if (Param == null)
							return (false);
						Got = System.currentTimeMillis();
						s = "";
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " no response");
							// An else-if is used so that a channel with no response is reported
							// only once, not again as off-value.
							State = false;
						} 
						else if (Math.abs(a - ExpZero) > MposError)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set to zero");
							State = false;
						}
						// Every other active channel must stay within 1.0 of the open value 1.680.
						// A no-response reading of -500 fails this test too and is listed as a
						// short.
						for (int j = 0; j < MposActive; ++j)
						{
							if (j == i)
								continue;
							a = Param.getDouble(MposNames[j], -500);
							if (Math.abs(a - DevVal) < MposError)
								continue;
							if (s.length() > 0)
								s += ",";
							s += (j + 1);
						}
						if (s.length() > 0)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " is shorted with channels " + s);
							State = false;
						}
						// Set +
						if (!this.runLBBCommand(
											 "I2CBITS " + bits + " 0 120 0"))
							return (false);
						this.countdown("Step MPOS" + (i + 1), (int)Timeout);
						Param = this.runWSRequest("MASSPOS");
						if (Param == null)
							return (false);
						Got = System.currentTimeMillis();
						s = "";
						a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " no response");
							State = false;
						}
						else if (Math.abs(a - ExpPlus) > MposError)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set to plus");
							State = false;
						}
						for (int j = 0; j < MposActive; ++j)
						{
							if (j == i)
								continue;
							a = Param.getDouble(MposNames[j], -500);
							if (Math.abs(a - DevVal) < MposError)
								continue;
							if (s.length() > 0)
								s += ",";
							s += (j + 1);
						}
						if (s.length() > 0)
						{
							if (k == MPOS_LOOP_REPORT)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " is shorted with channels " + s);
							State = false;
						}
						bits = bits << 1;
					}
					// A failure is printed once per attempt. The next attempt re-runs BITINIT and
					// restarts from channel 1.
					if (!State)
						System.out.println(Q8BTestUnit.getSN(_uix) + ": MPOSSHORT FAIL " + (k+1) + " of 4");
				}
				finally
				{
				}
			}
			// Return mpos to normal
			State = this.runLBBCommand(
									 "I2CBITS 0 0 0 0");
			if (!State)
				return (false);
			System.out.println("- " + Q8BTestUnit.getSN(_uix) + ": MPOSSHORT OK");
			return (true);
		}

		//tcxo
		boolean tcxoBornTest()
		{
			boolean State;
			long Started;
			
			Started = System.currentTimeMillis();
			String sn = Q8BTestUnit.getSN(_uix);
			String ip = Q8BTestUnit.getEth1(_uix);

			/** Create mfgpasswd */
			try 
			{
				// The remote command runs before any WS command. If it throws, the method returns
				// before entering the MFG area.
				SystemCall.run("plink -no-antispoof -ssh root@" + ip + " -pw ROOT_PASSWORD \"echo -n \\\"MFG_PASSWORD\\\" > /opt/mfgpasswd\"", true);
			} 
			catch (Exception ex) 
			{
				System.out.println(sn + ": Cannot create mfgpasswd");
				return (false);
			}

			/** Enter MFG area */
			State = this.runWSCommand("DEBUGMFG");
			if (!State) 
			{
				System.out.println(sn + ": Cannot enter MFG area");
				return (false);
			}
			// Each MFG step is given a 3-second pause before the next command is sent. The final
			// write is followed by no pause.
			this.countdown("MFG area", 3);

			/** Set tcxo offset */
			State = this.runWSCommand("SETDAC");
			if (!State) 
			{
				System.out.println(sn + ": Cannot set TCXO offset");
				return (false);
			}
			this.countdown("TCXO offs", 3);

			/** Set born-on time */
			State = this.runWSCommand("DEBUGCMD:B");
			if (!State)
			{
				System.out.println(sn + ": Cannot set born-on time");
				return (false);
			}
			this.countdown("Set born-on", 3);

			/** Reset counters */
			State = this.runWSCommand("DEBUGCMD:R");
			if (!State)
			{
				System.out.println(sn + ": Cannot reset counters");
				return (false);
			}
			this.countdown("Reset counters", 3);
			
			/** Write MFG */
			State = this.runWSCommand("DEBUGCMD:W");
			if (!State)
			{
				System.out.println(sn + ": Cannot write MFG");
				return (false);
			}
			return (State);
		}		
    
    // NOTE: This overrides run() in Thread
    public void run()
    {
      // Open local configuration file for current LBB.
      String db=_cfg.getValue("DBDir","C:\\Temp\\");
      // Adds the platform separator only when it is missing, so a configured value with or without
      // a trailing separator gives the same path.
      if(!db.endsWith(File.separator))
        db+=File.separator;
      // For example, DBDir "C:\Temp\" and LBB "12" give "C:\Temp\LBB_12.cfg".
      String fn=db+"LBB_"+Q8BTestUnit.currentLBB(_uix).getText()+".cfg";
      ConfigFile cfg=new ConfigFile(fn);
      try
      {
        cfg.read();
      }
      catch(IOException e)
      {
        // A missing or unreadable file ends the thread before any test runs, leaving _done false.
        GUI.error("Could not open LBB entry(2): "+fn);
        return;
      }

      // Repeat the command until it succeeds, fails for good or is aborted
      while(true)
      {
        // Rebuilt on every pass so that each retry reads the arguments from the start. An empty or
        // all-blank command makes nextToken throw, which ends the thread.
        StringTokenizer stk=new StringTokenizer(_cmd);
        String tok=stk.nextToken();
        // The error limit is checked before the abort flag. Reaching it marks the command done, so
        // the run moves on. An external abort does not mark it done.
        boolean abort=Q8BTestUnit.tooManyErrors(_uix); // Too many errors halts all!
        if(abort)
        {
          _done=true;
          break;
        }
        if(_aborted)
          break;
        // A command whose test returns false falls through to the pause at the bottom of the loop
        // and runs again. There is no retry count here.
        if(tok.equalsIgnoreCase("ADCSHORT"))
        {
          if(!adcShortingTest())
          {
            System.out.println("* Unable to test ADCs for shorts");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("CALDAC"))
        {
          // Three numeric arguments are required. Fewer makes nextToken throw, which ends the
          // thread.
          double vMinus5=Misc.atod(stk.nextToken());
          double vZero=Misc.atod(stk.nextToken());
          double vPlus5=Misc.atod(stk.nextToken());
          if(!caldacTest(vMinus5,vZero,vPlus5))
          {
            System.out.println("* Unable to test CALDAC");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("CMRR"))
        {
          // The five arguments are passed on as strings without parsing.
          String mv0=stk.nextToken();
          String mv10=stk.nextToken();
          String mv13p5=stk.nextToken();
          String mv17=stk.nextToken();
          String mv1=stk.nextToken();
          if(!cmrrTest(mv0,mv10,mv13p5,mv17,mv1))
          {
            System.out.println("* Unable to test CMRR");
          }
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("DEVICES"))
        {
          // Marked done after a single attempt. Failures are reported through intermediateMsg
          // instead of by retrying.
          boolean ok=false;
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"/root/bin/test_storage chamber\"";
            String[] resp=SystemCall.runWithStdIO(command,null,null);
            if(resp!=null && resp.length>0)
            {
              for(int i=0; i<resp.length; i++)
              {
                // A line counts as an error when it has a colon after its first character and no
                // ": OK". For example, "sda: FAIL" is reported, while "sda: OK" and ":x" are not.
                if(resp[i].indexOf(":")>0 && resp[i].indexOf(": OK")==-1)
                {
                  long now=System.currentTimeMillis();
                  String msg="ERROR DEVICES: "+resp[i];
                  Q8BTestUnit.intermediateMsg(_uix,now,msg);
                } 
                // The first line starting with PASS ends the scan, so any lines after it are never
                // checked for errors.
                if(resp[i].startsWith("PASS"))
                {
                  ok=true;
                  break; // We don't want further processing
                }
              }
            } 
  
            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();
              
            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
  
            // Issue 'usbpwr on' to bring up USB port
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"usbpwr on\"";
            SystemCall.run(command,true);
  
            // Set wake interval (NOT a "must have" - may ignore errors)
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
            SystemCall.run(command,true);
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          if(ok)
            System.out.println("- "+Q8BTestUnit.getSN(_uix)+": DEVICES OK");
          else
            System.out.println("* "+Q8BTestUnit.getSN(_uix)+": DEVICES FAIL");

          if(!ok)
          {
            long now=System.currentTimeMillis();
            String msg="ERROR DEVICES: Failed storage device test";
            Q8BTestUnit.intermediateMsg(_uix,now,msg);
            System.out.println("* Failed storage device test");
          } 
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("USB1TEST"))
        {
          boolean ok=false;
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"/root/bin/test_usbdrv usb1\"";
            String[] resp=SystemCall.runWithStdIO(command,null,null);
            if(resp!=null && resp.length>0)
            {
              for(int i=0; i<resp.length; i++)
              {
                if(resp[i].indexOf(":")>0 && resp[i].indexOf(": OK")==-1)
                {
                  long now=System.currentTimeMillis();
                  String msg="ERROR USB1TEST: "+resp[i];
                  Q8BTestUnit.intermediateMsg(_uix,now,msg);
                }
                if(resp[i].startsWith("PASS"))
                {
                  ok=true;
                  break; // We don't want further processing
                }
              }
            } 
  
            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();
              
            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
  
            // Issue 'usbpwr on' to bring up USB port
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"usbpwr on\"";
            SystemCall.run(command,true);
  
            // Set wake interval (NOT a "must have" - may ignore errors)
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
            SystemCall.run(command,true);
          } 
          catch(Exception e)
          {
            // Ignore errors
          }

          if(ok)
            System.out.println("- "+Q8BTestUnit.getSN(_uix)+": USB1TEST OK");
          else
            System.out.println("* "+Q8BTestUnit.getSN(_uix)+": USB1TEST FAIL");

          if(!ok)
          {
            long now=System.currentTimeMillis();
            String msg="ERROR USB1TEST: Failed storage device test";
            Q8BTestUnit.intermediateMsg(_uix,now,msg);
            System.out.println("* Failed USB1 device test");
          } 
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("FESTART"))
        {
          if(!feStartTest())
          {
            System.out.println("* Unable to set FE Restart baseline");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("FETESTMODE"))
        {
          boolean ok=false;
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);
           
            // Put the FE in test mode
            Q8BTestUnit.currentTest(_uix,"FE entry");
            // Started through nohup in the background with its output discarded, so the remote
            // shell returns before fetestmode finishes. The 180-second countdown below covers the
            // boot.
            String command="plink -no-antispoof -ssh -no-antispoof root@"+eth1+
            " -pw PASSWORD \"/usr/bin/nohup  /root/bin/fetestmode &> /dev/null"+
            " &\"";
            SystemCall.run(command,false);

            // Count the FE boot
            Q8BTestUnit.getUnit(_uix)._feBootCount++;

            // This will take around three minutes or so to boot
            countdown("FE Test Entry",180);
            Q8BTestUnit.currentTest(_uix,"FE check");
     
            // Try a DL to see if we are in test mode.
            // If we are, we should get something OK back.
            Vector resp=runFERequest("DL 5",2000);
           
            if(resp!=null)
            {
              for(int i=0; i<resp.size(); i++)
              {
                String rec=(String)resp.get(i);
                if(rec.startsWith("[OK"))
                {
                  ok=true;
                  break; // Don't process the rest
                }
              }
            } 
            else
            {
              System.out.println("* "+Q8BTestUnit.getSN(_uix)+
              ": Did not get a DL response");
            }

            // Only a confirmed test mode sets _done.
            if(ok)
            {
              System.out.println("- "+Q8BTestUnit.getSN(_uix)+": FE Test Mode OK");
              _done=true;
              break;
            } 
            else
            {
              System.out.println("* "+Q8BTestUnit.getSN(_uix)+": FE rebooting");

              // Bring the FE Out of test mode (reboot)
              Q8BTestUnit.currentTest(_uix,"FE restart");
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"reboot\"";
              SystemCall.run(command,false);
     
              // Wait three and a half minutes for reboot
              countdown("Reboot",210);
             
              // Disconnect all sockets
              if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
              if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
              if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();

              // Wait two seconds
              Misc.sleep(2000);
              Q8BTestUnit.setFESocket(_uix,null);
              Q8BTestUnit.setWSSocket(_uix,null);
              Q8BTestUnit.setLBBSocket(_uix,null);
                
              // USB power and the stay-on value are restored only when the LBB is not on serial.
              // With LBBViaSerial true, the 30-second USB wait is skipped as well.
              if(!Q8TestFrame._cfg.getBoolean("LBBViaSerial",false))
              {
                // Issue 'usbpwr on' to bring up USB port
                command="plink -no-antispoof -ssh root@"+eth1+
                " -pw PASSWORD \"usbpwr on\"";
                SystemCall.run(command,true);
     
                // Set wake interval (NOT a "must have" - may ignore errors)
                command="plink -no-antispoof -ssh root@"+eth1+
                " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
                SystemCall.run(command,true);
   
                // Wait thirty seconds for USB to be ready
                countdown("USB PWR",30);
              }
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
        }
        else if(tok.equalsIgnoreCase("FEVERIFY"))
        {
          if(!feVerifyTest())
          {
            System.out.println("* Unable to verify FE Restart counts");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH1SPAN"))
        {
          // Four arguments are required, and they are passed on unparsed.
          String hicount=stk.nextToken();
          String hispan=stk.nextToken();
          String lowcount=stk.nextToken();
          String lowspan=stk.nextToken();

          if(!adcHigh1SpanTest(hicount,hispan,lowcount,lowspan))
          {
            System.out.println("* Unable to test ADC high span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH8SPAN"))
        {
          String hicount=stk.nextToken();
          String hispan=stk.nextToken();
          String lowcount=stk.nextToken();
          String lowspan=stk.nextToken();

          if(!adcHigh8SpanTest(hicount,hispan,lowcount,lowspan))
          {
            System.out.println("* Unable to test ADC high span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH1RANGE"))
        {
          if(!setRange("High1",true))
          {
            System.out.println("* Unable to set high range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH8RANGE"))
        {
          if(!setRange("High8",true))
          {
            System.out.println("* Unable to set high range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGHRES"))
        {
          if(!setResMode("ON",true))
          {
            System.out.println("* Unable to set high resolution");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("ISOPWR"))
        {
          if(!isoPwrTest())
          {
            System.out.println("* Unable to test ISOPWR");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW8RANGE"))
        {
          if(!setRange("Low8",true))
          {
            System.out.println("* Unable to set low range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW64RANGE"))
        {
          if(!setRange("Low64",true))
          {
            System.out.println("* Unable to set low range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW128RANGE"))
        {
          if(!setRange("Low128",true))
          {
            System.out.println("* Unable to set low range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW8SPAN"))
        {
          String hicount=stk.nextToken();
          String hispan=stk.nextToken();
          String lowcount=stk.nextToken();
          String lowspan=stk.nextToken();

          if(!adcLow8SpanTest(hicount,hispan,lowcount,lowspan))
          {
            System.out.println("* Unable to test ADC low span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOWRES"))
        {
          if(!setResMode("OFF",true))
          {
            System.out.println("* Unable to set low resolution");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("MEMTEST"))
        {
          if(!feMemoryTest())
          {
            System.out.println("* Unable to complete FE memory test");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("MPOSSHORT"))
        {
          if(!mposShortingTest())
          {
            System.out.println("* Unable to test MPOS for shorts");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("MPOSSPAN"))
        {
          if(!mposSpanTest())
          {
            System.out.println("* Unable to test MPOS span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("POWEROFF"))
        {
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);

            // Set wake interval (NOT a "must have" - may ignore errors)
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"echo '10\n' > /tmp/stayon";
            SystemCall.run(command,true);

            // Put FE to sleep and wait for it to power back on
            command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"poweroff\"";
            SystemCall.run(command,false);
            countdown("Wait PWR On",570);
     
            if(!_cfg.getBoolean("LBBViaSerial",false))
            {
              // Issue 'usbpwr on' to bring up USB port
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"usbpwr on\"";
              SystemCall.run(command,true);
   
              // Set wake interval (NOT a "must have" - may ignore errors)
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
              SystemCall.run(command,true);
   
              // Wait thirty seconds for USB to be ready
              countdown("USB PWR",30);
            }
  
            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();
              
            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("REBOOT"))
        {
          try
          {
            // Reboot and wait for it to come back
            String eth1=Q8BTestUnit.getEth1(_uix);
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"reboot\"";
            SystemCall.run(command,false);

            // Wait two and a half minute for reboot
            countdown("Reboot",150);

            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();

            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
              
            if(!_cfg.getBoolean("LBBViaSerial",false))
            {
              // Issue 'usbpwr on' to bring up USB port
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"usbpwr on\"";
              SystemCall.run(command,true);
   
              // Set wake interval (NOT a "must have" - may ignore errors)
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
              SystemCall.run(command,true);
   
              // Wait thirty seconds for USB to be ready
              countdown("USB PWR",30);
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("SENSORCTRL"))
        {
          if(!sensorCtrlTest())
          {
            System.out.println("* Unable to test SENSORCTRL");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("SENSORPWR"))
        {
          if(!sensorPwrTest())
          {
            System.out.println("* Unable to test SENSORPWR");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("SHORTADC"))
        {
          // BITINIT must succeed first. Once it does, the command is done even if I2CBITS fails;
          // that failure is only printed.
          if(!runLBBCommand("BITINIT"))
          {
            System.out.println("* Unable to short ADC inputs (1)");
          } 
          else
          {
            if(!runLBBCommand("I2CBITS 0 0 0 0"))
              System.out.println("* Unable to short ADC inputs (2)");
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("TCXO_BORN"))
        {
          if(!tcxoBornTest())
          {
            System.out.println("* Unable to set TCXO Offset and Born-On time");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("WAITGPS"))
        {
          // Repeats every 2 seconds until TIMEQUAL reaches the limit. A reply without TIMEQUAL
          // reads as 0, so a limit of 0 or less passes on the first answered request.
          int tqlim=Misc.atoi(stk.nextToken());
          // TIMEQUAL always gives us integer
          Parameters prms=runWSRequest("TIMEQUAL");
          if(prms==null)
          {
            System.out.println("* Unable to request time quality");
          } 
          else
          {
            int tq=prms.getInt("TIMEQUAL",0);
            if(tq>=tqlim)
            {
              _done=true;
              break;
            }
          }
        }
        else if(tok.equalsIgnoreCase("WIFI"))
        {
          String levStr=stk.nextToken();
          try
          {
            if(levStr.equalsIgnoreCase("off"))
            {
              // Shut down WIFI
              String command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
              " -pw PASSWORD \"netutil wlan0 down\"";
              SystemCall.run(command,true);
              Q8BTestUnit.showWifiStateOn(_uix,false);
            }
            else
            {
              // Set the power level
              int level=Misc.atoi(levStr);
              // Levels 0 to 20 inclusive are accepted. An out-of-range level is reported and
              // nothing is sent, yet the command still prints WIFI OK and is marked done.
              if(level<0 || level>20)
              {
                long now=System.currentTimeMillis();
                String msg="ERROR WIFI: Power level out of range";
                Q8BTestUnit.intermediateMsg(_uix,now,msg);
                System.out.println("* Failed WIFI level set");
              }
              else
              {
                // wlan0 is brought up only when the cached state says it is down. There is a
                // 10-second wait before the power level is set, and the cached state is updated
                // only after the up command.
                if(!Q8BTestUnit.getWifiState(_uix)) 
                {
                  // Bring up WIFI
                  String command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
                  " -pw PASSWORD \"netutil wlan0 up\"";
                  SystemCall.run(command,true);
                  Misc.sleep(10000);
                  Q8BTestUnit.showWifiStateOn(_uix,true);
                }
                // For example, level 15 sends "iwconfig wlan0 txpower 15".
                String command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
                " -pw PASSWORD \"iwconfig wlan0 txpower "+level+"\"";
                SystemCall.run(command,true);
              }
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          System.out.println("- "+Q8BTestUnit.getSN(_uix)+": WIFI OK");
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("HUMIDITY"))
        {
          // Read outside the try, so a missing limit ends the thread instead of being ignored.
          String maxStr=stk.nextToken();
          try
          {
            // Humidity limit
            double max=Misc.atoi(maxStr);

            // Reset the WS
            restartWS660();

            // Fetch the status page as text
            Vector html=getInfo(Q8BTestUnit.getEth1(_uix),
            "wget -t3 -T3 -O - 127.0.0.1:7330/Q/ 2> /dev/null | html2text -width 128");

            // Get rid of the junk
            contentPurge(html,"[Unknown INPUT type]");
            // Junk is removed before the emptiness check, so a page holding only junk lines counts
            // as empty.
            contentPurge(html,"######");
            contentHide(html,"Web_Page");

            // Verify we got something
            if(html.size()==0)
            {
              long now=System.currentTimeMillis();
              String msg="ERROR HUMIDITY: Cannot extract";
              Q8BTestUnit.intermediateMsg(_uix,now,msg);
              System.out.println("* Failed Humidity cannot extract");
            }

            // Every line starting with "Humidity" is checked, so several such lines can each raise
            // an error. When none is found, only the empty-page check can report a problem.
            for(int i=0; i<html.size(); i++)
            {
              String rec=(String)html.get(i);
              if(rec.startsWith("Humidity"))
              {
                StringTokenizer stz=new StringTokenizer(rec);
                // Skips exactly one token, the label, so "Humidity 45.2 %" reads 45.2.
                for(int j=0; j<1; j++) stz.nextToken();
                double humid=Misc.atod(stz.nextToken());
                System.out.println("Humidity found: U"+
                Q8BTestUnit.getSN(_uix)+" = "+humid);
                // Strictly greater, so a reading equal to the limit passes.
                if(humid>max)
                {
                  long now=System.currentTimeMillis();
                  String msg="ERROR HUMIDITY: Too high ("+humid+")";
                  Q8BTestUnit.intermediateMsg(_uix,now,msg);
                  System.out.println("* Failed Humidity too high");
                }
              }
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          _done=true;
          break;
        }
        // The pause between retries. Commands that break out of the loop skip it.
        Misc.sleep(2000);
      }
    }
	}
    /*
     * This thread scans the ethernet network looking for Q8 LBBs
     */
    class DiscoveryWorker extends Thread
    {
        boolean _done;
        Q8TestFrame _stf;
        public void interrupt()
        {
            if (!_done)
            {
                _done = true;
                super.interrupt();
            }
        }
        
        DiscoveryWorker(Q8TestFrame stf)
        {
            _done = false;
            _stf = null;
            _stf = stf;
        }

	public void error(String s)
	{
	}   	

	// Check for any characters from telnet Return TRUE if available
	boolean dataAvailable(SimpleSocket sock)
	{
	    try
	    {
		if (sock.getInputStream().available() <= 0)
		    return false;
		else
		    return true;
	    }
	    catch (IOException ex) 
	    {
		return false;
	    }
	}

	int getTelnetByte(SimpleSocket sock)
	{
	    try
	    {
		if (sock.getInputStream().available() <= 0)
		    return -1;
		else
		    return sock.getInputStream().read();
	    }
	    catch (IOException ex) 
	    {
		return -1;
	    }
	}
	boolean sendTelnetByte(SimpleSocket sock, int b)
	{
	    try
	    {
		sock.getOutputStream().write(b);
		return true;
	    }
	    catch (IOException ex) 
	    {
		return false;
	    }
	}
	boolean sendTelnetBuf(SimpleSocket sock, String s)
	{
	    DateFormat dateFormat;
	    Date date;
	    
	    if (!s.equals("\r"))
	    {
		dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		date = new Date();
		dateFormat.format(date);
	    }
	    try
	    {
		sock.getOutputStream().write(s.getBytes());
		return true;
	    }
	    catch (IOException ex) 
	    {
		return false;
	    }
	}
	boolean wait(SimpleSocket sock, int b, int msecs)
	{
	    int to, sc;
	    DateFormat dateFormat;
	    Date date;

	    to = msecs;
	    while (to > 0)
	    {
		sc = getTelnetByte(sock);
		if (sc < 0)
		{
		    Misc.sleep(100);
		    to -= 100;
		}
		else // There is something
		{
		    dateFormat = new SimpleDateFormat("HH:mm:ss");
		    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		    date = new Date();
		    dateFormat.format(date);

		    if (sc == b)
		    {
			return true;
		    }
		    to = msecs;
		}
	    }
	    return false;
	}
	void waitIdle(SimpleSocket sock, int msecs)
	{
	    int to, sc;
	    to = msecs;
	    
	    while (to > 0)
	    {
		sc = getTelnetByte(sock);
		if (sc < 0)
		{
		    Misc.sleep(100);
		    to -= 100;
		}
		else // There is something
		{
		    to = msecs;
		}
	    }
	}


	boolean waitSomething(SimpleSocket sock, int secs)
	{
	    int i;
	    for (i = 0; i < (secs*10); i++)
	    {
		if (dataAvailable(sock))
		    return true;
		Misc.sleep(100);
	    }
	    return false;
	}
	


	
        public void run()
        {
	    String udname = null;

	    StringTokenizer st;
	    int n;
	    String netpfx;
	    String ip;
	    int start, end, curip, ipc;
	    StringTokenizer octlist = null;
	    int oct;
	    String [] pingresult = null;
	    String [] discmd = null;
	    String ethnet;
	    String [] unithosts;
	    int uix;
	    int retries;
	    boolean hostfound;

	    String QuiD, QuPN;
	    Parameters unitpar;
	    Q8BTestUnit unit;
	    CommandWorkerThread lbbworker;
	    PlinkWorker plink;

	    // Sets _discoveryConnected once the unit accepts a connection
	    class OneShotTask implements Runnable
	    {
		String _ip;

		OneShotTask(String ip)
		{
		    _ip = ip;
		}

		public void run()
		{
		    try
		    {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(_ip, 22), 2000);
			_discoveryConnected = true;
			sock.close();
		    }
		    catch (IOException ex)
		    {
		    }
		}
	    }
	    
	    Q8BTestUnit.init(_stf);

	    _allLBBButton.setEnabled(false);
	    _allCOMButton.setEnabled(false);
	    _startButton.setEnabled(false);
	    _abortButton.setEnabled(false);

	    jScrollPane1.getViewport().removeAll();

	    while (!_done)
	    {
		udname = System.getProperty("java.io.tmpdir");
		if (!udname.endsWith(File.separator))
		    udname = udname + File.separator;

		ethnet = _cfg.getValue("Eth1Network", "192.168.1.");
		if (!ethnet.endsWith("."))
		    ethnet = ethnet + ".";
		
		start = 2;
		end = 254;
		if (_cfg.getValue("Eth1List") != null)
		    octlist = new StringTokenizer(_cfg.getValue("Eth1List"), ",; ");
		else
		{
		    start = _cfg.getInt("Eth1Start", 2);
		    end = _cfg.getInt("Eth1End", 254);
		}

		// Retrieve devices currently on the net
		pingresult = null;
		unithosts = new String[255];
		for (ipc=0; ipc<255; ipc++)
		    unithosts[ipc] = null;
		ipc = 0;

		// use Q8Scan for discovery
		String q8Dir = _cfg.getValue("Q8Dir", "C:\\Q8\\");
		
		try
		{
		    // Q8Scan 
		    statusMsg("Polling for units...");
		    discmd =  new String[4];
		    discmd[0] = "java";
		    discmd[1] = "-jar";
		    discmd[2] = q8Dir+"Programs"+File.separator+"Q8Scan.jar";
		    discmd[3] = _cfg.getValue("Eth1Network", "192.168.1.");

		    pingresult = SystemCall.runWithStdIO(discmd,null,null);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
		
		// parse the unit IP addresses in Q8Scan output
		if ((pingresult != null))
		{
		    for (int pdx=0; pdx < pingresult.length; pdx++)
		    {
			st = new StringTokenizer(pingresult[pdx]);
			ip = st.nextToken();
			if (ip.startsWith("ipadd="))
			{
			    ip = ip.substring(6);
			    unithosts[ipc++] = ip;
			}
		    }
		}
		
		// Discover the units on the network
		st = new StringTokenizer(ethnet, ",");
		while (st.hasMoreTokens())
		{
		    netpfx = st.nextToken();
		    for (curip = start; curip <= end; curip++)
		    {
			hostfound = false;
			if (octlist != null)
			{
			    if (octlist.hasMoreTokens())
			    {
				oct = Misc.atoi(octlist.nextToken());
				if ((oct < 2) || (oct > 254))
				{
				    GUI.error("Invalid octet list: "+_cfg.getValue("Eth1List"));
				    Q8BTestUnit.init(_stf);
				    break;
				}
				ip = netpfx+oct;
			    }
			    else
				break;
			}
			else
			    ip = netpfx+curip;

			statusMsg("Polling "+ip+"...");

			// Ping the possible unit
			try
			{
			    hostfound = false;
			    for (ipc=0; ipc < unithosts.length; ipc++)
			    {
				if (ip.equalsIgnoreCase(unithosts[ipc]))
				{
				    hostfound = true;
				    break;
				}
			    }
			    if (hostfound && SystemCall.run("ping -n 1 -w 500 "+ip, true) == 0)
			    {
				retries = 2;
				_discoveryConnected = false;
				for (int i=0; i<retries; i++)
				{
				    n = 20;
				    new Thread(new OneShotTask(ip)).start();
				    while ((!_discoveryConnected) && (n >= 0))
				    {
					Misc.sleep(100);
					n--;
				    }

				    if (_discoveryConnected)
					break;
				    else if (i < retries-1)
				    {
					Misc.sleep(2000);
				    }
				}
				
			    
				if (_discoveryConnected)
				{
				    QuiD = "1";
				    QuPN = "0123456789ABCDEF";
				    unitpar = new Parameters();

				    // Get the property tag from the unit
				    for (int k=0; k<3; k++)
				    {
					plink = new PlinkWorker(ip);
					plink.start();
					n = 100;
					while (n > 0 && q8InfoResults == null)
					{
					    n--;
					    Misc.sleep(100);
					}
					if (q8InfoResults != null)
					    break;
					statusMsg("Accept keys of unknown unit with PuTTY");
					// Try to force PuTTY to ask for permisson
					plink.interrupt();
					SystemCall.run(new String[] {"putty", ip}, true);
				    }

				    if (q8InfoResults != null && q8InfoResults.length > 0)
				    {
					for(int i=0; i<q8InfoResults.length; i++)
					{
					    st = new StringTokenizer(q8InfoResults[i],"=");	
					    if(st.countTokens()==2)
					    {
						unitpar.setValue(st.nextToken(),st.nextToken());
					    }
					}
				    }
				    
				    if(unitpar.size()>0)
				    {
					QuPN = unitpar.getValue("ser_no", QuPN);		    
					QuiD = unitpar.getValue("prop_tag", QuiD);		    
				    }
				    while(QuiD.length() < 4)
                    {
                    QuiD = "0" + QuiD;
                    }
				    
				    if ((QuiD != null) && !QuiD.equals("0001"))
				    {
					uix = Q8BTestUnit.count();
					unit = new Q8BTestUnit();
					unit.setEth1(ip);
					unit.setSN(QuiD);
					unit.setESN(QuPN);

					if (!unit.setNChBitW(ip))
					    statusMsg("Could not get Bit Weight for unit "+QuiD+"!");

					Q8BTestUnit.setLBBSocket(uix, null);


					SystemCall.run("plink -no-antispoof -ssh root@"+ip+" -pw PASSWORD "+"\"usbpwr on\"", true); 
					
					// make sure the Q8 stays on
					SystemCall.run("plink -no-antispoof -ssh root@"+ip+" -pw PASSWORD "+"\"echo '600\n' > /tmp/stayon", true); 
      
					if (_cfg.getBoolean("ReadSNFromLBB", false))
					{
					    lbbworker = new CommandWorkerThread(uix, QuiD, "LBBSN");
					    unitpar = lbbworker.runLBBRequest("LBBSN");
					    if (unitpar != null)
					    {
						n = unitpar.getInt("SN", -1);
						if (n > 0)
						    unit.setLBBSN(n+"");
						else
						    statusMsg("LBBSN not found for unit "+QuiD+"!");
					    }
					    else
						statusMsg("LBBSN not found for unit "+QuiD+"!");

					    // Close the LBB connection, we'll connect later
					    unit._lbbConnection.disconnect();
					    Misc.sleep(4000);
					    unit._lbbConnection = null;
					    if (lbbworker != null)
					    {
						lbbworker.interrupt();
						lbbworker = null;
					    }
					}

					updateGUIDisplay(jScrollPane1);
				    }
				}
			    }
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
		    }
		}


		if (Q8BTestUnit.count() <= 0)
		    statusMsg("Discovery completed - No units found");
		else
		{
		    statusMsg("Discovery completed");
		    _allLBBButton.setEnabled(true);
		    _allCOMButton.setEnabled(true);
		    _startButton.setEnabled(true);
		    GUI.info("" + Q8BTestUnit.count() + " units discovered");
		}

		_done = true;
	    }
    	}
	    
    }

    /*
     * This thread looks for the COM port connected to a unit's LBB
     */
    class ComTestWorker extends Thread
    {
	int _uix;
	boolean _done;

	ComTestWorker(int uix)
	{
	    _done = false;
	    _uix = uix;
	    _comFindState = 0;
	}

	public void interrupt()
	{
	    if (!_done)
	    {
		_done = true;
		super.interrupt();
	    }
	}

	void countdown(String txt, int secs)
	{
	    StringBuffer sb;
	    int s;

	    for (s=secs; s>0; s -=2)
	    {
		sb = new StringBuffer();
		sb.append(txt);
		sb.append(" ");
		sb.append(s);
		sb.append("s");
		((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._currentTestLabel.setText(sb.toString());
		Misc.sleep(2000);
	    }
	}

	public void run()
	{
	    int secs = 5;
	    String comport = null;
	    String cp;
	    Vector noncom = new Vector();
	    StringTokenizer st;
	    String sn;
	    CommandWorkerThread cmdworker;
	    DataConnection lbb;
	    Parameters par;
	    String p1;

	    // Ports which are never connected to an LBB
	    if (_cfg.getValue("NonComList") != null)
	    {
		st = new StringTokenizer(_cfg.getValue("NonComList"), ",; ");
		while (st.hasMoreTokens())
		    noncom.add(st.nextToken());
	    }

	    sn = Q8BTestUnit.getSN(_uix);
	    cmdworker = new CommandWorkerThread(_uix, sn, "SENSPWR_AON_BOFF");
	    if (cmdworker.runWSCommand("SENSPWR_AON_BOFF"))
	    {
		countdown(sn+" Pwr A", secs);
		for (int i=0; i<_commPortList.size(); i++)
		{
		    cp = (String)_commPortList.get(i);
		    for (int k=0; k<noncom.size(); k++)
		    {
			if (cp.equalsIgnoreCase((String)noncom.get(k)))
			{
			    cp = null;
			    break;
			}
		    }
		    if (cp != null)
		    {
			((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._errorCount = 0;
			Q8BTestUnit.updateErrorCountLabel(_uix);
			((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._lbbCommPort = cp;
			((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._currentTestLabel.setText(cp);
			updateGUIDisplay(jScrollPane1);

			lbb = Q8BTestUnit.getLBBSocket(_uix);
			if (lbb != null && lbb.isConnected())
			    lbb.disconnect();
			Q8BTestUnit.setLBBSocket(_uix, null);

			System.out.println("Trying "+cp);
			par = cmdworker.runLBBRequestQuick("BITSIN");
			if (par != null)
			{
			    p1 = par.getValue("P1");
			    if (p1 != null)
			    {
				// AON must be on and BON off on the matching port
				if (p1.charAt(6) != '1')
				    System.out.println("* SENSORPWR: AON is not on for A");
				else if (p1.charAt(5) == '0')
				{
				    _commPortList.remove(cp);
				    comport = cp;
				    break;
				}
				else
				    System.out.println("* SENSORPWR: BON is not off for A");
			    }
			}
		    }
		}
		((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._currentTestLabel.setText("");

		if (!cmdworker.runWSCommand("SENSPWR_ON"))
		{
		    GUI.error("Can't turn on sensor power for unit "+sn);
		    _comFindState = -1;
		}
		if (cmdworker != null)
		    cmdworker.interrupt();
		cmdworker = null;

		((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._errorCount = 0;
		Q8BTestUnit.updateErrorCountLabel(_uix);

		if (comport == null)
		{
		    GUI.error("No COM port match for unit "+sn);
		    _comFindState = -1;
		    ((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._lbbCommPort = "";
		    updateGUIDisplay(jScrollPane1);
		}
		else
		    _comFindState = 1;
	    }
	    else
	    {
		GUI.error("Can't set BOFF for unit "+sn);
		_comFindState = -1;
	    }
	    _done = true;
	}
    }

    /*
     * Reads the unit header with plink
     */
    private class PlinkWorker extends Thread
    {
	String _addr;

	PlinkWorker(String addr)
	{
	    _addr = addr;
	    q8InfoResults = null;
	}

	public void run()
	{
	    try
	    {
		q8InfoResults = SystemCall.runWithStdIO("plink -no-antispoof -ssh root@"+_addr+" -pw PASSWORD \"q8bepromutil -readhdr\"", null, null);
	    }
	    catch (Exception e)
	    {
		System.out.println("Failed plink: "+e.toString());
	    }
	}
    }
}
