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

//////////////////////////////////////////////////////////////////////////
public class PebbleTestFrame extends JFrame {
  JPanel contentPane;
  ImageIcon image0;
  ImageIcon image1;
  JTextArea textArea = new JTextArea();
  /**
   * Static, so every instance shares this one pane. A second frame would move it out of the first
   * frame's layout.
   */
  public static JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * Built while the instance is constructed but bound to the static scroll pane, which already
   * exists from class load. Every frame instance therefore scrolls the same pane.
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
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);

    // Span compensation factors
    static final double _hvSpanCompensation = 1.0;
    static final double _lvSpanCompensation = 1.0;

  private String _cfgName = null;
  public static ConfigFile _cfg = null;

  private static int _comFindState = 0;


  private PebbleTestFrame _testGUI = null;

  public static BatchTestWorker _batchTestWorker = null;

  /**
   * These buttons are static and are set up again in every jbInit. Each new frame adds one more
   * listener to the same buttons.
   */
  public static JButton _discoverButton = new JButton();
  public static JButton _allLBBButton   = new JButton();
  public static JButton _allCOMButton   = new JButton();
  public static JButton _startButton    = new JButton();
  public static JButton _abortButton    = new JButton();

  static final int RHCONSOLEPORT  = 9991;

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

  static Hashtable _fileDetails = new Hashtable();

  long _testStartTime = 0;

  public static Vector _commPortList = new Vector();
  public static int _commandedTemperature = 25;

  static double railUpperLimit = 12.6;        // Tolerance limits...
  static double railLowerLimit = 11.4;
  static double v3p3pUpperLimit = 3.35;
  static double v3p3pLowerLimit = 3.25;
  static double rep2p048UpperLimit = 2.05;
  static double ref2p048LowerLimit = 2.046;

  public static int _maxErrorsAllowed = 1000000;

  Font bigFont = new Font("Dialog", 1, 18);
  String _version = "0.16";

  Vector _digitizerTests = null;

  String[] pebbleInfoResults = null;

  String _subTitle = null;

  Parameters _csvResults = new Parameters();

  String _selectedRange = "NA";

  double[] _ntCoefficients
         = {0.15110624, -0.56299006, 0.36484468,
	    0.30340136, 0.36484468, 1.0824182,
	    -0.1330018, 0.5764792, 0.0, -0.5764792,
	    1.96964764, -0.97214246, 0.98491358, -1.96898008, 0.98491358};

  //--------------------------------------------------------------------------
  public PebbleTestFrame() {
    // Window events must be enabled for processWindowEvent to receive them.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();

      // Set only if jbInit completes. After a failure it stays null.
      _testGUI = this;

    } catch(Exception e) {
      // The exception is only printed, so a frame whose jbInit failed can still be shown half
      // built.
      e.printStackTrace();
    }
  }
  //--------------------------------------------------------------------------
  //Component initialization
  private void jbInit() throws Exception {

    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);

    // Image Icon for the app...
    setIconImage(Toolkit.getDefaultToolkit().getImage(PebbleTestFrame.class.getResource("kmilogo.gif")));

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

    _discoverButton.addActionListener(new PebbleTestFrame_discoverButton_actionAdapter(this));
    _discoverButton.setText("Discover");
    _discoverButton.setToolTipText("Discover test units on the test LANs");

    _allLBBButton.addActionListener(new PebbleTestFrame_allLBBButton_actionAdapter(this));
    // This button and the three after it start disabled. Nothing in this class enables them.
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
    // The config is replaced on every construction and must be loaded before the last step of
    // jbInit reads "Script" from it.
    _cfg = new ConfigFile(_cfgName);
    _cfg.read();

    jPanel1.setLayout(flowLayout1);
    jPanel1.add(selectButton);
    jPanel1.add(editButton);
    jPanel1.add(reprocessButton);
    jPanel1.add(scanButton);
    jPanel1.add(scriptBar);

    // Both button rows share one left-aligned FlowLayout, so they line up the same way.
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
    // Any failure during exit is ignored and the window stays open.
    try {
        exitApplication();
    } catch (Exception ex) {}
  }

  //--------------------------------------------------------------------------
  void exitApplication() {

    // The program exits only on a yes answer. On no, the window stays open and nothing changes.
    if (GUI.getYesNo("Exit the Tester program?", "Really??")) {
        this.setVisible(false);
        this.dispose();
        System.exit(0);
    }
  }
  //--------------------------------------------------------------------------
  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    // Unlike exitApplication, this exits at once without asking.
    System.exit(0);
  }
  //--------------------------------------------------------------------------
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
  }
  //--------------------------------------------------------------------------

  void selectButton_actionPerformed(ActionEvent e) {

    // "C:\Pebble\" is the fallback when no SeqDir is configured.
    JFileChooser saveChooser = new JFileChooser(_cfg.getValue("SeqDir", "C:\\Pebble\\"));

    saveChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    saveChooser.setDialogTitle("Choose test sequence script");
    saveChooser.setFileFilter(new ExtFileFilter(".seq"));

    // A save dialog is used so a name can be typed for a script that does not exist yet.
    int state = saveChooser.showSaveDialog(this);
    if (state != JFileChooser.APPROVE_OPTION)  {
      statusMsg("File Selection was aborted");
      return;
    }

    String newName;
    newName = saveChooser.getSelectedFile().getPath();
    // The check is case-sensitive. "cycle" becomes "cycle.seq", but "cycle.SEQ" becomes
    // "cycle.SEQ.seq".
    if (!newName.endsWith(".seq")) {
         newName = newName + ".seq";
    }

    _cfg.setValue("Script", newName);
    statusMsg("Ready");

    scriptMsg(newName);
  }

  void editButton_actionPerformed(ActionEvent e) {

    try {
      String[] command = new String[2];

      command[0] = "notepad";
      // "blank.seq" is opened when no script has been chosen.
      command[1] = _cfg.getValue("Script", "blank.seq");
      // Open the selected script in notepad.
      SystemCall.run(command, false);

    } catch (Exception ex) {
      // Launch failures are only logged, and the user sees nothing in the window.
      System.err.println("Problem with notepad: " + ex.toString());
    }
  }
  //--------------------------------------------------------------------------
  void reprocessButton_actionPerformed(ActionEvent e) {

    JFileChooser dirChooser = new JFileChooser(_cfg.getValue("IntermedDir", "C:\\Pebble\\"));

    dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    dirChooser.setDialogTitle("Directory containing input data");

    // The null parent centres the dialog on the screen instead of on this frame.
    int state = dirChooser.showOpenDialog(null);

    if (state != JFileChooser.APPROVE_OPTION)  {
      return;
    }

    String newName;
    newName = dirChooser.getSelectedFile().getAbsolutePath();
    // The path handed to processReports always ends in a separator, e.g. "C:\Pebble\run1" becomes
    // "C:\Pebble\run1\".
    if (!newName.endsWith(File.separator)) {
         newName = newName + File.separator;
    }
    processReports(newName);
  }
  //--------------------------------------------------------------------------
    // Accumulates data records keyed by subtitle, test name and channel.

    void accumRawData(String testName, int channel, String value) {

        // For example, subtitle "A", test "Gain" and channel 3 give "A_Gain|3". A null subtitle
        // gives the prefix "null_". A repeated key overwrites the earlier value.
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
	    Object object = event.getSource();
	    // Only closing events from the frame this adapter was built for are forwarded.
	    if (object == frame)
		frame.TesterFrame_windowClosing(event);
	}
    }

}
