/*
 * Runs a Swing test station that finds units on two networks, checks a line-based test script,
 * runs it against every unit, and writes reports for each run. Discover starts a DiscoveryWorker
 * thread. It pings two address ranges, logs in to each unit that answers over telnet, and reads
 * the unit's serial number, serial ports and GPIO data into TestUnit entries. Scan reads the
 * chosen script once to check its syntax and estimate the run time, without acting on any unit.
 * Start hands the same script to a BatchTestWorker thread, which commands temperatures, runs timed
 * subtests and commands on every unit without an error, and records SOH limits. When the script
 * ends, that worker checks each unit's SOH log, fetches result files, and writes everything into a
 * directory named from the end time. The static _batchTestWorker, jScrollPane1 and the three
 * static buttons are shared by the frame and both workers, and updateGUIDisplay rebuilds the unit
 * grid from TestUnit whenever either side changes it.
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
import java.io.FileNotFoundException;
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
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class SlateTestFrame extends JFrame {
    JPanel contentPane;
    ImageIcon setupIcon;
    ImageIcon helpIcon;
    JTextArea textArea = new JTextArea();
    /**
     * Static so both worker threads can pass it to updateGUIDisplay or clear its viewport
     * directly; the viewport holds the unit grid rather than a text log.
     */
    public static JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Built from the static jScrollPane1, which already exists when the class loads, before this
     * instance field is initialized; addToGUI uses it to keep the newest text in view.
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
     * Set by the Start handler just before the thread starts and set back to null on every exit
     * path of BatchTestWorker.run. updateGUIDisplay reads it: while it is non-null, Start,
     * Discover and every unit's Test and Reset buttons stay disabled.
     */
    public static BatchTestWorker _batchTestWorker = null;
    /**
     * Kept only so a Discover click can tell whether the previous discovery thread is still alive.
     */
    DiscoveryWorker _discoveryWorker = null;
    /**
     * Static so the worker threads can enable and disable them without a frame reference.
     */
    public static JButton _discoverButton = new JButton();
    public static JButton _startButton = new JButton();
    public static JButton _abortButton = new JButton();
    /**
     * Keyword searched for at the start of a line of owview output; the text after it and one
     * separator character becomes the unit's serial number.
     */
    final static String UNITSERIALNO = "UnitTagNo";
    final static String REMOTETEMP = "/tmp";
    final static String REMOTECF1 = "/tmp";
    final static String REMOTECF2 = "/tmp";
    final static String REMOTESD = "/tmp";
    final static String FTPSEND = "ftpsend.dat";
    final static String FTPRETURN = "ftpreturn.dat";
    final static String PROCDIR = "/proc";
    final static String PROCMOUNTS = "mounts";
    final static String PROCRETURN = "mounts.dat";
    final static String CF1MOUNT = "/dev/hda1";
    final static String CF2MOUNT = "/dev/hdb1";
    final static String SDMOUNT = "/dev/mmca1";
    /**
     * Passed to getRemoteValue as the user argument during discovery.
     */
    final static String FTPUSER = "root";
    /**
     * Number of attempts to mirror a unit's event directory before the operator is told to check
     * it by hand.
     */
    final static int FTPRETRIES = 2;
    /**
     * Port of the telnet session opened by getRemoteValue during discovery.
     */
    final static int TELNETPORT = 23;
    final static int RHCONSOLEPORT = 9900;
    public static Object _sync = new Object();
    String _baseDir = null;
    long _testStartTime = 0;
    /**
     * Temperature named by the latest TEMP line of a run; reset to 25 at the start of each run.
     */
    public static int _commandedTemperature = 25;
    /**
     * A SOH log line is checked only if it splits on whitespace into exactly SOH_TOKENS fields.
     * The SOH_* constants below are indexes into that field array, and index 0 is never read by
     * the limit checks.
     */
    public static final int SOH_TOKENS = 17;
    public static final int SOH_SETTEMP = 1;
    public static final int SOH_READTEMP = 2;
    public static final int SOH_MEASTEMP = 3;
    public static final int SOH_HUMIDITY = 4;
    public static final int SOH_FLAGS = 5;
    public static final int SOH_VOFSC = 6;
    public static final int SOH_VOF1_8VCORE = 7;
    public static final int SOH_VOFVCC = 8;
    public static final int SOH_VOFVBOOST = 9;
    public static final int SOH_VOF12VPOE = 10;
    public static final int SOH_VOF12EXTDC = 11;
    public static final int SOH_VOFBATT = 12;
    public static final int SOH_VOFV12BATT = 13;
    public static final int SOH_VOFSYSPWR = 14;
    public static final int SOH_IOFSYSPWR = 15;
    public static final int SOH_VOFVXSCORE = 16;
    /**
     * A temperature-derived battery reading must be out of range on more than this many samples in
     * a row, so the sixth consecutive failure is the first one reported.
     */
    public static final int BATTERY_CONSECUTIVE_FAILURES = 5;

    /**
     * Shown in the About box and written into every unit report.
     */
    String _version = "3.1a";
    /**
     * Each check flag is set, and its low and high pair filled and ordered, when the running
     * script contains the matching directive; a later line of the same kind replaces earlier
     * values. run clears all of them before reading the script, so a directive missing from the
     * script leaves its check off. The pairs are read only after the script ends, when each unit's
     * SOH log is examined.
     */
    boolean _measTempCheck = false;
    double _lowMeasTemp = 0.0;
    double _highMeasTemp = 0.0;
    boolean _humidityCheck = false;
    double _lowHumidity = 0.0;
    double _highHumidity = 0.0;
    boolean _vofSCCheck = false;
    double _lowVofSC = 0.0;
    double _highVofSC = 0.0;
    boolean _vof1_8VCoreCheck = false;
    double _lowVof1_8VCore = 0.0;
    double _highVof1_8VCore = 0.0;
    boolean _vofVCCCheck = false;
    double _lowVofVCC = 0.0;
    double _highVofVCC = 0.0;
    boolean _vofVBoostCheck = false;
    double _lowVofVBoost = 0.0;
    double _highVofVBoost = 0.0;
    boolean _vof12VPOECheck = false;
    double _lowVof12VPOE = 0.0;
    double _highVof12VPOE = 0.0;
    boolean _vof12ExtDCCheck = false;
    double _lowVof12ExtDC = 0.0;
    double _highVof12ExtDC = 0.0;
    boolean _vofBattCheck = false;
    double _lowVofBatt = 0.0;
    double _highVofBatt = 0.0;
    boolean _vofV12BattCheck = false;
    double _lowVofV12Batt = 0.0;
    double _highVofV12Batt = 0.0;
    boolean _vofSysPwrCheck = false;
    double _lowVofSysPwr = 0.0;
    double _highVofSysPwr = 0.0;
    boolean _iofSysPwrCheck = false;
    double _lowIofSysPwr = 0.0;
    double _highIofSysPwr = 0.0;
    boolean _vofVXSCoreCheck = false;
    double _lowVofVXSCore = 0.0;
    double _highVofVXSCore = 0.0;
    boolean _batteryCheck = false;
    double _lowBatteryCheck = 0.0;
    double _highBatteryCheck = 0.0;
    /**
     * Test names from RTFINISH lines, in script order. Each name is both a results file fetched
     * from the unit and a section of the unit report.
     */
    Vector _digitizerTests = null;

    //Construct the frame
    public SlateTestFrame() {
        // Lets processWindowEvent receive window events; the actual close request is answered by
        // SymWindow.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            // Any exception while building the UI is only printed, so the frame can appear partly
            // built.
            jbInit();
	    } catch(Exception e) {
            e.printStackTrace();
        }
    }
    //Component initialization
    private void jbInit() throws Exception  {
        // Configure GUI utility
        GUI.setIconFile("kmilogo.gif");
        // GUI's static message and dialog helpers are tied to this frame before any message box
        // can appear.
        GUI.setGUIObject(this);

        // The icons come from class-path resources stored beside this class.
        setIconImage(Toolkit.getDefaultToolkit().getImage(SlateTestFrame.class.getResource("kmilogo.gif")));
        setupIcon = new ImageIcon(SlateTestFrame.class.getResource("Wizard.gif"));
        helpIcon = new ImageIcon(SlateTestFrame.class.getResource("help.gif"));
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(600, 300));
        this.setTitle("SlateTest");
        textArea.setBorder(BorderFactory.createRaisedBevelBorder());
        textArea.setText("");
        setupButton.setIcon(setupIcon);
        setupButton.addActionListener(new SlateTestFrame_setupButton_actionAdapter(this));
        setupButton.setToolTipText("Setup Slate Test");
        aboutButton.setIcon(helpIcon);
        aboutButton.addActionListener(new SlateTestFrame_aboutButton_actionAdapter(this));
        aboutButton.setToolTipText("Help");
        selectButton.addActionListener(new SlateTestFrame_selectButton_actionAdapter(this));
        selectButton.setText("Test Select");
        selectButton.setToolTipText("Select test cycle script file");
        editButton.addActionListener(new SlateTestFrame_editButton_actionAdapter(this));
        editButton.setText("Edit");
        editButton.setToolTipText("Edit the selected test cycle script file");
        scanButton.addActionListener(new SlateTestFrame_scanButton_actionAdapter(this));
        scanButton.setText("Scan");
        scanButton.setToolTipText("Scan the selected test cycle script file");
        _discoverButton.addActionListener(new SlateTestFrame_discoverButton_actionAdapter(this));
        _discoverButton.setText("Discover");
        _discoverButton.setToolTipText("Discover test units on the test LANs");
        _startButton.addActionListener(new SlateTestFrame_startButton_actionAdapter(this));
        _startButton.setText("Start");
        _startButton.setToolTipText("Start test cycle on all selected units");
        // Start stays disabled until a discovery finds at least one unit, and Abort stays disabled
        // until a run begins.
        _startButton.setEnabled(false);
        _abortButton.addActionListener(new SlateTestFrame_abortButton_actionAdapter(this));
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
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // Closing is confirmed by the window listener
        addWindowListener(new SymWindow(this));
        // The directory the program started in; each run's result directory is created under it.
        _baseDir = System.getProperty("user.dir");
        // Settings are loaded before getScriptFile is asked for the name shown in the script bar.
        SlateTestSetupDlg.readParams();
        scriptMsg(SlateTestSetupDlg.getScriptFile());
    }
    /**
     * Reached from SymWindow. Any exception raised while asking or exiting is swallowed, so the
     * window simply stays open.
     */
    void TesterFrame_windowClosing(WindowEvent e) {
        try {
            exitApplication();
        }
        catch (Exception ex) {  }
    }
    //Exit application
    void exitApplication() {
        // Only a Yes answer exits; the frame is hidden and disposed before System.exit ends the
        // process.
        if(GUI.getYesNo(Language.translate("Exit the Tester program?"), "Really??")){
            this.setVisible(false);
            this.dispose();
            System.exit(0);
        }
    }
    //File | Exit action performed
    public void fileExit_actionPerformed(ActionEvent e) {
        // Ends the process at once, without the confirmation that exitApplication asks for.
        System.exit(0);
    }
    /**
     * Passes window events through unchanged. The close request reaches SymWindow because the
     * default close operation is set to do nothing.
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
    }
    void selectButton_actionPerformed(ActionEvent e) {
        // The chooser opens in the folder saved by the previous selection, and only .seq files are
        // listed.
        JFileChooser fc = new JFileChooser(SlateTestSetupDlg.getFilePath());
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle("Choose test sequence script");
        fc.setFileFilter(new ExtFileFilter(".seq"));
        // A save dialog accepts a typed name that need not exist yet; cancelling leaves the script
        // selection as it was.
        int returnVal = fc.showSaveDialog(this);
        if(returnVal != JFileChooser.APPROVE_OPTION) {
            statusMsg("File Selection was aborted");
            return;
        }

        // Set the path of the selected file, then append the default
        // extender if necessary.
        SlateTestSetupDlg.setFilePath(fc.getCurrentDirectory().getPath());
        // A typed name ending in cycle becomes cycle.seq, while a name that already ends in .seq
        // is kept as is.
        String fileName = fc.getSelectedFile().getPath();
        if(!fileName.endsWith(".seq"))
            fileName += ".seq";

        // Set the statusbar message to ready
        statusMsg("Ready");

        // Save the selected script file
        SlateTestSetupDlg.setScriptFile(fileName);
        // The new script name is stored in the setup settings, which Scan, Edit and Start all read
        // from.
        scriptMsg(fileName);
    }
    /**
     * Opens the current script through the setup dialog's editor helper, whether or not it has
     * been scanned.
     */
    void editButton_actionPerformed(ActionEvent e) {
        // Get the file name
        SlateTestSetupDlg.editFile(SlateTestSetupDlg.getScriptFile());
    }
    /**
     * Reads the selected script once and checks each line's syntax against the same command set
     * that run accepts, without touching any unit. It also adds up the time that SLEEP, SUBTEST
     * and RHCOMMAND lines will take. If every line is valid, it shows the estimate, or the time
     * left while a run started by Start is in progress. The first bad line stops the scan and is
     * reported on the status bar.
     */
    void scanButton_actionPerformed(ActionEvent e) {
        // Check the integrity of the script file
        String err = FileUtil.crcCheck(SlateTestSetupDlg.getScriptFile(), ";");

        // A null result goes straight on to the scan. An empty string is reported as an unopenable
        // file. Text starting with * is shown without the star and the scan continues. Any other
        // text is an error that ends the scan.
        if(err != null) {
            if(err.equals("")) {
                statusMsg("Script file could not be opened");
                return;
            }
            else if(!err.startsWith("*")) {
                GUI.error(err);
                statusMsg(err);
                return;
            }
            else
                GUI.info(err.substring(1));
        }

        // Create a buffered reader for reading lines from the selected file
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(new File(SlateTestSetupDlg.getScriptFile())));
        }
        catch (FileNotFoundException ex) {
            statusMsg("Script file not found at scan!");
            return;
        }

        // Process all lines in input file
        String k = null;
        String command = null;
        StringTokenizer tok = null;
        // isOkToConvert drops to 0 on the first bad line and ends the loop. invalidCommand drops
        // to 0 only for an unknown keyword; that case has already put its own message on the
        // status bar, so the generic message after the loop is not shown over it.
        int isOkToConvert = 1;
        int invalidCommand = 1;
        // Running total of the estimate, in milliseconds.
        long sleepTime = 0;

        while(isOkToConvert != 0) { // Only while every line is valid
            try {
                k = in.readLine();
            }
            catch (IOException ex1) {
                break;
            }
            if(k == null)
                // End of file
                break;

            // Blank lines are skipped before the first byte is examined, so getBytes()[0] below
            // always has an element to read.
            if(k.trim().length() == 0)
                // Skip blank line
                continue;

            // A comment marker counts only in the first column. An indented ; or # line falls
            // through to keyword matching and is rejected as unknown, as is any indented command,
            // because every test below needs the keyword at position 0.
            switch(k.getBytes()[0]) {
                case ';':
                case '#':
                    // Skip comment lines
                    continue;

                default:
                    break;
            }

            // Tokenize the line using specified delimiters
            tok = new StringTokenizer(k);

            // Get the command
            command = tok.nextToken();

            // Check for any events
            if(k.toUpperCase().indexOf("TEMP ") == 0) {
                // Keywords match in any case and need a trailing space, so a MEASTEMP line never
                // matches TEMP here. The keyword has already been taken from tok, so countTokens
                // counts only the arguments: TEMP takes exactly one number, which may carry a
                // sign.
                if(tok.countTokens() == 1) {
                    if(validateNumber(tok.nextToken(), true) == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("MEASTEMP ") == 0) {
                // Each limit directive takes exactly two numbers that may carry signs, the low and
                // high limits in either order; scanning checks only their characters.
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("HUMIDITY ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOFSC ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOF1_8VCORE ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOFVCC ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOFVBOOST ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOF12VPOE ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOF12EXTDC ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOFBATT ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOFV12BATT ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOFSYSPWR ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("IOFSYSPWR ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("VOFVXSCORE ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("BATTERYCHECK ") == 0) {
                if(tok.countTokens() == 2) {
                    String sLo = validateNumber(tok.nextToken(), true);
                    String sHi = validateNumber(tok.nextToken(), true);
                    if(sLo == null || sHi == null)
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("SLEEP ") == 0) {
                // SLEEP takes one hh:mm value, and neither part may carry a sign. For SLEEP 01:30
                // the total grows by (1*60+30)*60*1000 = 5,400,000 ms.
                if(tok.countTokens() == 1) {
                    StringTokenizer tok1 = new StringTokenizer(tok.nextToken(), ":");
                    if(tok1.countTokens() == 2) {
                        String sHH = validateNumber(tok1.nextToken(), false);
                        String sMM = validateNumber(tok1.nextToken(), false);
                        if(sHH != null && sMM != null)
                            sleepTime += (Misc.atoi(sHH) * 60 + Misc.atoi(sMM)) * 60 * 1000;
                        else
                            isOkToConvert = 0;
                    }
                    else
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("SUBTEST ") == 0) {
                // SUBTEST takes a total span and an optional per-cycle time, both hh:mm. Only the
                // total span is added to the estimate, because run repeats cycles inside that
                // span; the second value is only checked.
                if(tok.countTokens() == 1 || tok.countTokens() == 2) {
                    StringTokenizer tok1 = new StringTokenizer(tok.nextToken(), ":");
                    String sHHt = null;
                    String sMMt = null;
                    if(tok1.countTokens() == 2) {
                        sHHt = validateNumber(tok1.nextToken(), false);
                        sMMt = validateNumber(tok1.nextToken(), false);
                        if(sHHt != null && sMMt != null)
                            sleepTime += (Misc.atoi(sHHt) * 60 + Misc.atoi(sMMt)) * 60 * 1000;
                        else
                            isOkToConvert = 0;
                    }
                    else
                        isOkToConvert = 0;

                    if(tok.hasMoreTokens()) {
                        tok1 = new StringTokenizer(tok.nextToken(), ":");
                        if(tok1.countTokens() == 2) {
                            String sHH = validateNumber(tok1.nextToken(), false);
                            String sMM = validateNumber(tok1.nextToken(), false);
                            if(sHH == null || sMM == null)
                                isOkToConvert = 0;
                        }
                        else
                            isOkToConvert = 0;
                    }
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("RHCOMMAND ") == 0) {
                // RHCOMMAND needs a wait in whole seconds followed by at least one command word.
                // The wait is added to the estimate, so RHCOMMAND 90 x adds 90,000 ms.
                if(tok.countTokens() >= 2) {
                    String sS = validateNumber(tok.nextToken(), false);
                    if(sS != null) {
                        long waitTime = Misc.atol(sS) * 1000;
                        sleepTime += waitTime;
                    }
                    else
                        isOkToConvert = 0;
                }
                else
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("SUBTITLE ") == 0) {
                // SUBTITLE needs at least one word of text and adds no time.
                if(tok.countTokens() < 1)
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("RTSETUP") == 0) {
                // RTSETUP must stand alone, so any argument makes the line invalid. Like RTFINISH,
                // it is matched without a trailing space, so any first word that begins with these
                // letters is taken as this command.
                if(tok.countTokens() >= 1)
                    isOkToConvert = 0;
            }
            else
            if(k.toUpperCase().indexOf("RTFINISH") == 0) {
                // RTFINISH needs at least one test name and adds no time.
                if(tok.countTokens() < 1)
                    isOkToConvert = 0;
            }
            else {
                statusMsg("Invalid sequence command: " + k);
                isOkToConvert = 0;
                invalidCommand = 0;
            }
        } // End of while scanning lines
        // The reader is closed whether the loop ended at end of file, on a read error or on a bad
        // line.
        try { in.close(); } catch (IOException ex) {}

        // Display the estimated run time, then return
        if(isOkToConvert != 0) {
            // _testStartTime is 0 unless a run is in progress. Example: with a 2-hour estimate and
            // 30 minutes elapsed, 7,200,000 - 1,800,000 = 5,400,000 ms, shown as 01:30 left. Once
            // the elapsed time passes the estimate, the message instead gives how long ago the run
            // should have finished.
            if(_testStartTime == 0)
                GUI.info("Estimated run time: " + timeToHHMM(sleepTime) + " (hh:mm)");
            else {
                long _SleepTime = sleepTime - (System.currentTimeMillis() - _testStartTime);
                if(_SleepTime >= 0)
                    GUI.info("Test should complete in: " + timeToHHMM(_SleepTime) + " (hh:mm)");
                else
                    GUI.info("Test should have completed: " + timeToHHMM(-_SleepTime) + " (hh:mm) ago");
            }
        }
        else if(invalidCommand != 0)
            statusMsg("Invalid " + command + " command: " + k);
    }
    /**
     * Each accepted click creates a new DiscoveryWorker. That worker calls TestUnit.init and
     * clears the grid before polling the networks again.
     */
    void discoverButton_actionPerformed(ActionEvent e) {
        // A click while a discovery is still polling is ignored.
        if(_discoveryWorker != null && _discoveryWorker.isAlive())
            return;
        DiscoveryWorker diskWorker = new DiscoveryWorker(this);
        _discoveryWorker = diskWorker;
        diskWorker.start();
    }
    /**
     * The start time is recorded first so Scan can report the time left at once. _batchTestWorker
     * is assigned before start() so the worker's first grid refresh already sees a run in progress
     * and disables Start, Discover and the per-unit buttons.
     */
    void startButton_actionPerformed(ActionEvent e) {
        _testStartTime = System.currentTimeMillis();
        _batchTestWorker = new BatchTestWorker(this);
        _batchTestWorker.start();
        statusMsg("Test running");
    }
    /**
     * abortTest only clears the worker's running flag. The worker notices it at its next loop
     * check, aborts units that are still testing, writes its reports and then resets the buttons
     * itself. _testStartTime is cleared here at once, so Scan stops reporting time left even
     * before the worker finishes.
     */
    void abortButton_actionPerformed(ActionEvent e) {
        if(_batchTestWorker != null) {
            System.out.println("ABORT button");
            _batchTestWorker.abortTest();
            statusMsg("Test aborted");
        }
        _testStartTime = 0;
    }
    /**
     * The dialog is centred over the frame. With the frame 600 wide at x 100 and a dialog 400
     * wide, x = (600 - 400) / 2 + 100 = 200. Because the dialog is modal, show() returns only
     * after it closes.
     */
    void setupButton_actionPerformed(ActionEvent e) {
        SlateTestSetupDlg setupDlg = new SlateTestSetupDlg(this);
        Dimension dlgSize = setupDlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        setupDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        setupDlg.setModal(true); // Can't do anything else until dialog is closed
        setupDlg.show();
    }
    void aboutButton_actionPerformed(ActionEvent e) {
        GUI.info("SlateTest - v" + _version + "\n" +
                 "Copyright (c) 2006-2013, Example Instruments Corp.");
    }
    /**
     * Returns its argument when every character is a digit or '.', and also allows '+' and '-'
     * when allowSign is set; otherwise it returns null. It checks only which characters occur, not
     * their order or count, and leaves the numeric conversion to Misc.
     */
    String validateNumber(String s, boolean allowSign) {
        for(int c = 0; c < s.length(); c++) {
            char chrTest = s.charAt(c);
            if(!('0' <= chrTest && chrTest <= '9') && chrTest != '.' && (!allowSign || (chrTest != '-' && chrTest != '+')))
                return null;
        }
        return s;
    }
    /**
     * Runs the external settemp command unless the setup says to ignore the chamber, in which case
     * it reports success without doing anything. Any exception from the call is shown to the user
     * and returns false, and run then stops the script at that TEMP line.
     */
    boolean setTheTemperature(int temp) {
        if(!SlateTestSetupDlg.getIgnoreChamber()) {
            try {
                SystemCall.run("settemp " + temp, false);
            }
            catch (Exception e) {
                UserMsg.error("*** Can't set temperature: " + e.getMessage());
                return(false);
            }
        }
        return(true);
    }
    /**
     * Formats a millisecond time as month abbreviation, day, year, then hours, minutes, seconds
     * and milliseconds, in local time or GMT; a time of 0 gives none. The month comes from one
     * packed string, three letters per month: MONTH 2 gives mi = 6 and the substring Mar.
     */
    public static String convertTime(long TIME, boolean isLocal) {
        if(TIME == 0)
            return "none";

        GregorianCalendar T;

        if(isLocal)
            T = new LocalCalendar(TIME);
        else
            T = new GMTCalendar(TIME);

        StringBuffer res = new StringBuffer();
        String mons = "JanFebMarAprMayJunJulAugSepOctNovDec";
        int mi = T.get(Calendar.MONTH) * 3;
        res.append(mons.substring(mi, mi + 3));
        res.append(" " + T.get(Calendar.DATE));
        res.append(", " + T.get(Calendar.YEAR));
        res.append("  " + Misc.itoa(T.get(Calendar.HOUR_OF_DAY), 2));
        res.append(":" + Misc.itoa(T.get(Calendar.MINUTE), 2));
        res.append(":" + Misc.itoa(T.get(Calendar.SECOND), 2));
        res.append("." + Misc.itoa(T.get(Calendar.MILLISECOND), 3));
        return res.toString();
    }
    /**
     * Rounds a millisecond span to whole minutes and formats it as hh:mm, each part at least two
     * digits; hours do not wrap at 24. Example: 5,400,000 ms becomes (5,400,000 + 500) / 1000 =
     * 5400 s, then (5400 + 30) / 60 = 90 min, which gives :30 and 90 / 60 = 1, so 01:30. A
     * negative span gets a leading minus.
     */
    String timeToHHMM(long tm) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(0);
        df.setMinimumIntegerDigits(2);
        df.setGroupingUsed(false);

        String szMinus = "";
        if(tm < 0) {
            szMinus = "-";
            tm = -tm;
        }
        tm = (tm + 500) / 1000;
        tm = (tm + 30) / 60;
        String sMin = ":" + df.format(tm % 60);
        tm = tm / 60;
        return szMinus + df.format(tm) + sMin;
    }
    /**
     * Works like timeToHHMM but keeps the seconds and rounds only to whole seconds. Example:
     * 3,725,400 ms rounds to 3725 s, giving :05; that is 62 min, giving :02; and then 1 h, so the
     * result is 01:02:05.
     */
    String timeToHHMMSS(long tm) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(0);
        df.setMinimumIntegerDigits(2);
        df.setGroupingUsed(false);

        String szMinus = "";
        if(tm < 0) {
            szMinus = "-";
            tm = -tm;
        }
        tm = (tm + 500) / 1000;
        String sSec = ":" + df.format(tm % 60);
        tm = (tm) / 60;
        String sMin = ":" + df.format(tm % 60) + sSec;
        tm = tm / 60;
        return szMinus + df.format(tm) + sMin;
    }
    /**
     * Both bar setters are called from the worker threads as well as from the event thread.
     */
    void statusMsg(String msg) {
        statusBar.setText(msg);
    }
    void scriptMsg(String msg) {
        scriptBar.setText(msg);
    }
    void initGUIForTest() {
        textArea.setText("");
    }
    /**
     * Appends the text and the platform line separator, then scrolls through kScroller to keep the
     * end in view.
     */
    void addToGUI(String k) {
        textArea.append(k);
        textArea.append(System.getProperty("line.separator"));
        kScroller.scroll();
    }
    String getBaseDir() {
        return(_baseDir);
    }
    /**
     * Rebuilds the whole unit grid from TestUnit on every call and installs it as the scroll
     * pane's view, so each discovery hit and each run start or end shows the current units.
     * Discover and Start are enabled only when no batch worker exists and no unit reports a test
     * in progress. Both worker threads call it.
     */
    void updateGUIDisplay(JScrollPane JSP) {
        boolean isTestRunning = false;
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        JPanel GridPanel = new JPanel();
        GridLayout layout = new GridLayout();
        Font font = new Font("Dialog", Font.BOLD, 14);

        layout.setHgap(4);
        layout.setVgap(1);
        layout.setColumns(16);
        // The row count is non-zero, so GridLayout ignores the 16 columns and works out the column
        // count from the components. The 16 + 10 header cells plus 13 cells per unit, spread over
        // count + 2 rows, give exactly 13 columns. As a result, the three blank labels after the
        // 13 titles open the second row, and the six All boxes fall under General through GPIO.
        layout.setRows(TestUnit.count() + 2);
        GridPanel.setLayout(layout);

        JLabel lbl;
        lbl = new JLabel("Eth0"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("Eth1"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("S/N"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("General"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("Serial"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("CF 1"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("CF 2"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("SD Card"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("GPIO"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("Info"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("Test"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("Reset"); lbl.setFont(font);
        GridPanel.add(lbl);
        lbl = new JLabel("Testing"); lbl.setFont(font);
        GridPanel.add(lbl);
        GridPanel.add(new JLabel(""));
        GridPanel.add(new JLabel(""));
        GridPanel.add(new JLabel(""));

        JCheckBox checkBoxBigAll;
        // The All boxes carry column indexes 0 to 5, in the order General, Serial, CF 1, CF 2, SD
        // Card, GPIO. Their ticks are set fresh on every rebuild, on for General, Serial and GPIO,
        // whatever the unit boxes currently show.
        checkBoxBigAll = new JCheckBox("All", true);
        checkBoxBigAll.addActionListener(new AllSelect_setupButton_actionAdapter(this, checkBoxBigAll, 0));
        GridPanel.add(checkBoxBigAll);
        checkBoxBigAll = new JCheckBox("All", true);
        checkBoxBigAll.addActionListener(new AllSelect_setupButton_actionAdapter(this, checkBoxBigAll, 1));
        GridPanel.add(checkBoxBigAll);
        checkBoxBigAll = new JCheckBox("All", false);
        checkBoxBigAll.addActionListener(new AllSelect_setupButton_actionAdapter(this, checkBoxBigAll, 2));
        GridPanel.add(checkBoxBigAll);
        checkBoxBigAll = new JCheckBox("All", false);
        checkBoxBigAll.addActionListener(new AllSelect_setupButton_actionAdapter(this, checkBoxBigAll, 3));
        GridPanel.add(checkBoxBigAll);
        checkBoxBigAll = new JCheckBox("All", false);
        checkBoxBigAll.addActionListener(new AllSelect_setupButton_actionAdapter(this, checkBoxBigAll, 4));
        GridPanel.add(checkBoxBigAll);
        checkBoxBigAll = new JCheckBox("All", true);
        checkBoxBigAll.addActionListener(new AllSelect_setupButton_actionAdapter(this, checkBoxBigAll, 5));
        GridPanel.add(checkBoxBigAll);
        GridPanel.add(new JLabel(""));
        GridPanel.add(new JLabel(""));
        GridPanel.add(new JLabel(""));
        GridPanel.add(new JLabel(""));

        // Each unit row adds 13 cells that line up with the titles: the two addresses, the serial
        // number, six select boxes, then the Info, Test and Reset buttons and the current-test
        // cell.
        for(int i = 0; i < TestUnit.count(); i++) {
            GridPanel.add(new JLabel(TestUnit.getEth1(i)));
            GridPanel.add(new JLabel(TestUnit.getEth2(i)));
            GridPanel.add(new JLabel(TestUnit.getSN(i)));
            GridPanel.add(TestUnit.generalSelect(i));
            GridPanel.add(TestUnit.serialSelect(i));
            GridPanel.add(TestUnit.cf1Select(i));
            GridPanel.add(TestUnit.cf2Select(i));
            GridPanel.add(TestUnit.sdSelect(i));
            GridPanel.add(TestUnit.gpioSelect(i));
            GridPanel.add(TestUnit.infoButton(i));
            if(TestUnit.testInProgress(i))
                isTestRunning = true;
            GridPanel.add(TestUnit.testButton(i));
            // A unit's Test and Reset buttons work only between batch runs, and only while that
            // unit has no test of its own in progress.
            TestUnit.testButton(i).setEnabled(_batchTestWorker == null && !TestUnit.testInProgress(i));
            GridPanel.add(TestUnit.resetButton(i));
            TestUnit.resetButton(i).setEnabled(_batchTestWorker == null && !TestUnit.testInProgress(i));
            GridPanel.add(TestUnit.currentTest(i));
        }

        _discoverButton.setEnabled(_batchTestWorker == null && !isTestRunning);
        _startButton.setEnabled(_batchTestWorker == null && !isTestRunning);

        contentPanel.add(GridPanel);
        // Adding to the viewport replaces its single view, so the previous grid is dropped.
        JSP.getViewport().add(contentPanel, null);
    }

    // Asks for confirmation when the window is closed
    class SymWindow extends WindowAdapter {
        /**
         * The adaptee argument is not stored; the inner class reaches its frame through
         * SlateTestFrame.this.
         */
        SymWindow(SlateTestFrame adaptee) {
        }
        public void windowClosing(WindowEvent event) {
            Object object = event.getSource();
            // Only a close request for this frame leads to the exit prompt.
            if(object == SlateTestFrame.this)
                TesterFrame_windowClosing(event);
        }
    }
    /**
     * Runs one pass of the selected script on its own thread and then writes the reports.
     * abortTest clears the volatile running flag, and every script and wait loop tests that flag.
     * An abort therefore takes effect after the current 2- or 5-second sleep, or after a step that
     * does not check the flag, such as RTSETUP or the report phase.
     */
    class BatchTestWorker extends Thread {
        volatile boolean running;
        SlateTestFrame _stf;
        /**
         * Bit in the SOH flags field that switches the battery check to the fixed BATTERYCHECK
         * limits instead of the temperature-derived ones.
         */
        final static int DIAG_MODE_MASK = 0x1000;

        BatchTestWorker(SlateTestFrame stf) {
            this._stf = null;
            this.running = false;
            this._stf = stf;
            this.running = false;
        }
        public void interrupt() {
            super.interrupt();
        }
        public void abortTest() {
            running = false;
        }
        /**
         * Prints one tagged line with the GMT time of day to standard output, in the form btw:
         * hh:mm:ss: serial stage text.
         */
        public void debugLog(String szSN, String szWho, String szWhat) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
            sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
            String szTime = sdf1.format(new Date());
            System.out.println("btw: " + szTime + ": " + szSN + " " + szWho + " " + szWhat);
        }
        // Hide the root password before a WinSCP command is logged
        String hidePassword(String szCommand) {
            // Every occurrence of the password is replaced with asterisks. With a null or empty
            // password there is nothing to replace, so the command comes back unchanged.
            String szPassword = SlateTestSetupDlg.getRootPassword();
            if(szPassword == null || szPassword.length() == 0)
                return szCommand;
            return szCommand.replace(szPassword, "****");
        }
        /**
         * Runs the script line by line until end of file, a bad line or an abort. Whatever the
         * reason it stopped, it then writes the batch report and the unit reports into a directory
         * named from the end time and copies the logs and the script there. If the script fails
         * its check or cannot be opened, the method returns early after restoring the same idle
         * state that the normal end leaves.
         */
        public void run() {
            // Abort is enabled before anything else so the run can be stopped during any step.
            SlateTestFrame._abortButton.setEnabled(true);
            running = true;
            // This first refresh disables Start, Discover and the per-unit buttons, because the
            // Start handler has already set _batchTestWorker.
            _stf.updateGUIDisplay(jScrollPane1);
            long TestCycleStartTime = System.currentTimeMillis();
            // Sentinels: a run with no TEMP line leaves minTemp at Integer.MAX_VALUE, which both
            // reports print as N/A.
            int minTemp = Integer.MAX_VALUE;
            int maxTemp = Integer.MIN_VALUE;
            _commandedTemperature = 25;

            // Every limit is cleared so a directive from an earlier run's script cannot carry over
            // into this one.
            _measTempCheck = false;
            _lowMeasTemp = 0.0;
            _highMeasTemp = 0.0;
            _humidityCheck = false;
            _lowHumidity = 0.0;
            _highHumidity = 0.0;
            _vofSCCheck = false;
            _lowVofSC = 0.0;
            _highVofSC = 0.0;
            _vof1_8VCoreCheck = false;
            _lowVof1_8VCore = 0.0;
            _highVof1_8VCore = 0.0;
            _vofVCCCheck = false;
            _lowVofVCC = 0.0;
            _highVofVCC = 0.0;
            _vofVBoostCheck = false;
            _lowVofVBoost = 0.0;
            _highVofVBoost = 0.0;
            _vof12VPOECheck = false;
            _lowVof12VPOE = 0.0;
            _highVof12VPOE = 0.0;
            _vof12ExtDCCheck = false;
            _lowVof12ExtDC = 0.0;
            _highVof12ExtDC = 0.0;
            _vofBattCheck = false;
            _lowVofBatt = 0.0;
            _highVofBatt = 0.0;
            _vofV12BattCheck = false;
            _lowVofV12Batt = 0.0;
            _highVofV12Batt = 0.0;
            _vofSysPwrCheck = false;
            _lowVofSysPwr = 0.0;
            _highVofSysPwr = 0.0;
            _iofSysPwrCheck = false;
            _lowIofSysPwr = 0.0;
            _highIofSysPwr = 0.0;
            _vofVXSCoreCheck = false;
            _lowVofVXSCore = 0.0;
            _highVofVXSCore = 0.0;
            _batteryCheck = false;
            _lowBatteryCheck = 0.0;
            _highBatteryCheck = 0.0;

            // These are reinitialized every run
            int nTestCyclesCompletedThisRun = 0;
            // Set to 1 when an abort ends a SUBTEST or RHCOMMAND wait. The reports then mark the
            // end time Aborted and list error-free units without the word Passed.
            int aborted = 0;

            // Create a clean directory
            File logDir = new File("testlogs");
            // testlogs is emptied of a previous run's files, or created if absent. Each unit's SOH
            // log is read from it later, and the whole directory is copied into the result
            // directory.
            if(logDir.exists()) {
                // Remove the old log files from a previous run
                File logFiles[] = logDir.listFiles();
                for(int fi = 0; fi < logFiles.length; fi++)
                    logFiles[fi].delete();
            }
            else
                logDir.mkdirs();

            // Check the integrity of the script file
            String err = FileUtil.crcCheck(SlateTestSetupDlg.getScriptFile(), ";");
            // The check result is handled as in Scan, except that a failure also ends the run and
            // restores the idle state: Abort off, start time cleared, and _batchTestWorker set to
            // null before the grid refresh so Start comes back.
            if(err != null) {
                if(err.equals("")) {
                    _stf.statusMsg("Script file could not be opened");
                    _abortButton.setEnabled(false);
                    running = false;
                    _stf._testStartTime = 0;
                    _batchTestWorker = null;
                    _stf.updateGUIDisplay(jScrollPane1);
                    return;
                }
                else if(!err.startsWith("*")) {
                    GUI.error(err);
                    _stf.statusMsg(err);
                    _abortButton.setEnabled(false);
                    running = false;
                    _stf._testStartTime = 0;
                    _batchTestWorker = null;
                    _stf.updateGUIDisplay(jScrollPane1);
                    return;
                }
                else
                    GUI.info(err.substring(1));
            }

            // Create a buffered reader for reading lines from the selected file
            BufferedReader in = null;

            try {
                in = new BufferedReader(new FileReader(new File(SlateTestSetupDlg.getScriptFile())));
            }
            catch (FileNotFoundException ex) {
                _stf.statusMsg("Script file not found at run!");
                _abortButton.setEnabled(false);
                running = false;
                _stf._testStartTime = 0;
                _batchTestWorker = null;
                _stf.updateGUIDisplay(jScrollPane1);
                return;
            }

            // Process all lines in input file
            if(in != null) {
                String k = null;
                String command = null;
                StringTokenizer tok = null;
                int isOkToConvert = 1;
                int invalidCommand = 1;
                int linesRead = 0;

                // Digitizer test results list
                _digitizerTests = new Vector();

                // Process each line in the file
                while(running && isOkToConvert != 0) {
                    try {
                        k = in.readLine();
                    }
                    catch (IOException ex1) {
                        break;
                    }

                    if(k == null)
                        // End of script file
                        break;
                    if(k.trim().length() == 0)
                        // Skip blank line
                        continue;

                    // Counts non-blank lines, comments included, to number the status messages.
                    linesRead++;
                    switch(k.getBytes()[0]) {
                        case '#':
                        case ';':
                            // Skip comment lines
                            continue;
                        default: break;
                    }

                    // Tokenize the line using specified delimiters
                    tok = new StringTokenizer(k);

                    // Extract the command to the dispatching case statement
                    command = tok.nextToken();

                    // The status bar shows the line being executed, so after a stop it still names
                    // the last command reached.
                    _stf.statusMsg("Line " + linesRead + ": " + k);

                    // Check for any events that need sequencing in the list
                    if(k.toUpperCase().indexOf("SUBTITLE ") == 0) {
                        if(tok.countTokens() < 1)
                            isOkToConvert = 0;
                    }
                    else
                    if(k.toUpperCase().indexOf("TEMP ") == 0) {
                        // TEMP updates the temperature range printed in the reports before the
                        // temperature is commanded. If the command fails, the script stops here.
                        if(tok.countTokens() == 1) {
                            String sT = validateNumber(tok.nextToken(), true);
                            if(sT != null) {
                                _commandedTemperature = Misc.atoi(sT);
                                if(_commandedTemperature > maxTemp)
                                    maxTemp = _commandedTemperature;
                                if(_commandedTemperature < minTemp)
                                    minTemp = _commandedTemperature;
                                boolean tempSet = setTheTemperature(_commandedTemperature);
                                if(!tempSet) {
                                    _stf.statusMsg("Could not set temperature: " + k);
                                    isOkToConvert = 0;
                                }
                            }
                            else
                                isOkToConvert = 0;
                        }
                        else
                            isOkToConvert = 0;
                    }
                    else
                    if(k.toUpperCase().indexOf("MEASTEMP ") == 0) {
                        // Limits may be written high before low; they are swapped so that low <=
                        // high. MEASTEMP limits are offsets from each SOH line's set temperature,
                        // not absolute temperatures.
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowMeasTemp = Misc.atod(sLo);
                                _highMeasTemp = Misc.atod(sHi);
                                if(_lowMeasTemp > _highMeasTemp) {
                                    double dT = _lowMeasTemp;
                                    _lowMeasTemp = _highMeasTemp;
                                    _highMeasTemp = dT;
                                }
                                _measTempCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("HUMIDITY ") == 0) {
                        // Humidity and the later supply limits are absolute bounds compared
                        // directly with single SOH values. The exceptions are VOFBATT and
                        // VOFV12BATT, which are offsets from a derived voltage, and IOFSYSPWR,
                        // which bounds an average.
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowHumidity = Misc.atod(sLo);
                                _highHumidity = Misc.atod(sHi);
                                if(_lowHumidity > _highHumidity) {
                                    double db = _lowHumidity;
                                    _lowHumidity = _highHumidity;
                                    _highHumidity = db;
                                }
                                _humidityCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOFSC ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVofSC = Misc.atod(sLo);
                                _highVofSC = Misc.atod(sHi);
                                if(_lowVofSC > _highVofSC) {
                                    double db = _lowVofSC;
                                    _lowVofSC = _highVofSC;
                                    _highVofSC = db;
                                }
                                _vofSCCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOF1_8VCORE ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVof1_8VCore = Misc.atod(sLo);
                                _highVof1_8VCore = Misc.atod(sHi);
                                if(_lowVof1_8VCore > _highVof1_8VCore) {
                                    double db = _lowVof1_8VCore;
                                    _lowVof1_8VCore = _highVof1_8VCore;
                                    _highVof1_8VCore = db;
                                }
                                _vof1_8VCoreCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOFVCC ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVofVCC = Misc.atod(sLo);
                                _highVofVCC = Misc.atod(sHi);
                                if(_lowVofVCC > _highVofVCC) {
                                    double db = _lowVofVCC;
                                    _lowVofVCC = _highVofVCC;
                                    _highVofVCC = db;
                                }
                                _vofVCCCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOFVBOOST ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVofVBoost = Misc.atod(sLo);
                                _highVofVBoost = Misc.atod(sHi);
                                if(_lowVofVBoost > _highVofVBoost) {
                                    double db = _lowVofVBoost;
                                    _lowVofVBoost = _highVofVBoost;
                                    _highVofVBoost = db;
                                }
                                _vofVBoostCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOF12VPOE ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVof12VPOE = Misc.atod(sLo);
                                _highVof12VPOE = Misc.atod(sHi);
                                if(_lowVof12VPOE > _highVof12VPOE) {
                                    double db = _lowVof12VPOE;
                                    _lowVof12VPOE = _highVof12VPOE;
                                    _highVof12VPOE = db;
                                }
                                _vof12VPOECheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOF12EXTDC ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVof12ExtDC = Misc.atod(sLo);
                                _highVof12ExtDC = Misc.atod(sHi);
                                if(_lowVof12ExtDC > _highVof12ExtDC) {
                                    double db = _lowVof12ExtDC;
                                    _lowVof12ExtDC = _highVof12ExtDC;
                                    _highVof12ExtDC = db;
                                }
                                _vof12ExtDCCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOFBATT ") == 0) {
                        // VOFBATT limits are added to the voltage derived from the measured
                        // temperature. For example, -0.5 and 0.5 accept V0 - 0.5 to V0 + 0.5.
                        // VOFV12BATT works the same way for the second battery.
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVofBatt = Misc.atod(sLo);
                                _highVofBatt = Misc.atod(sHi);
                                if(_lowVofBatt > _highVofBatt) {
                                    double db = _lowVofBatt;
                                    _lowVofBatt = _highVofBatt;
                                    _highVofBatt = db;
                                }
                                _vofBattCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOFV12BATT ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVofV12Batt = Misc.atod(sLo);
                                _highVofV12Batt = Misc.atod(sHi);
                                if(_lowVofV12Batt > _highVofV12Batt) {
                                    double db = _lowVofV12Batt;
                                    _lowVofV12Batt = _highVofV12Batt;
                                    _highVofV12Batt = db;
                                }
                                _vofV12BattCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOFSYSPWR ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVofSysPwr = Misc.atod(sLo);
                                _highVofSysPwr = Misc.atod(sHi);
                                if(_lowVofSysPwr > _highVofSysPwr) {
                                    double db = _lowVofSysPwr;
                                    _lowVofSysPwr = _highVofSysPwr;
                                    _highVofSysPwr = db;
                                }
                                _vofSysPwrCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("IOFSYSPWR ") == 0) {
                        // IOFSYSPWR bounds are compared with the average current over a unit's
                        // whole SOH log, not with single samples.
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowIofSysPwr = Misc.atod(sLo);
                                _highIofSysPwr = Misc.atod(sHi);
                                if(_lowIofSysPwr > _highIofSysPwr) {
                                    double db = _lowIofSysPwr;
                                    _lowIofSysPwr = _highIofSysPwr;
                                    _highIofSysPwr = db;
                                }
                                _iofSysPwrCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("VOFVXSCORE ") == 0) {
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowVofVXSCore = Misc.atod(sLo);
                                _highVofVXSCore = Misc.atod(sHi);
                                if(_lowVofVXSCore > _highVofVXSCore) {
                                    double db = _lowVofVXSCore;
                                    _lowVofVXSCore = _highVofVXSCore;
                                    _highVofVXSCore = db;
                                }
                                _vofVXSCoreCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("BATTERYCHECK ") == 0) {
                        // BATTERYCHECK limits apply to both battery voltages, and only on SOH
                        // lines whose flags field has the diagnostic-mode bit set.
                        if(tok.countTokens() == 2) {
                            String sLo = validateNumber(tok.nextToken(), true);
                            String sHi = validateNumber(tok.nextToken(), true);
                            if(sLo == null || sHi == null)
                                isOkToConvert = 0;
                            else {
                                _lowBatteryCheck = Misc.atod(sLo);
                                _highBatteryCheck = Misc.atod(sHi);
                                if(_lowBatteryCheck > _highBatteryCheck) {
                                    double db = _lowBatteryCheck;
                                    _lowBatteryCheck = _highBatteryCheck;
                                    _highBatteryCheck = db;
                                }
                                _batteryCheck = true;
                            }
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("SLEEP ") == 0) {
                        // The sleep is taken in 5-second slices so an abort is noticed within 5 s.
                        // SLEEP 00:01 gives 60,000 ms, or 12 slices, and the status line counts
                        // down once per slice.
                        long dwSleepTime = 0;
                        if(tok.countTokens() == 1) {
                            StringTokenizer tok1 = new StringTokenizer(tok.nextToken(), ":");
                            if(tok1.countTokens() == 2) {
                                String sHH = validateNumber(tok1.nextToken(), false);
                                String sMM = validateNumber(tok1.nextToken(), false);
                                if(sHH != null && sMM != null)
                                    dwSleepTime += (Misc.atoi(sHH) * 60 + Misc.atoi(sMM)) * 60 * 1000;
                                else
                                    isOkToConvert = 0;
                            }
                            else
                                isOkToConvert = 0;
                        }
                        else
                            isOkToConvert = 0;

                        // Do small sleep times till done
                        while(running && isOkToConvert != 0 && dwSleepTime > 0) {
                            _stf.statusMsg("Line " + linesRead + ": Sleeping " + _stf.timeToHHMMSS(dwSleepTime));
                            int nSleep = 5 * 1000;
                            Misc.sleep(nSleep);
                            dwSleepTime -= nSleep;
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("SUBTEST ") == 0) {
                        // The defaults of 0 make a missing per-cycle time mean no wait between
                        // cycles.
                        String sHHt = "0";
                        String sMMt = "0";
                        String sHHpc = "0";
                        String sMMpc = "0";
                        StringTokenizer tok1 = null;

                        if(tok.countTokens() == 1 || tok.countTokens() == 2) {
                            tok1 = new StringTokenizer(tok.nextToken(), ":");
                            if(tok1.countTokens() == 2) {
                                sHHt = validateNumber(tok1.nextToken(), false);
                                sMMt = validateNumber(tok1.nextToken(), false);
                                if(sHHt == null || sMMt == null)
                                    isOkToConvert = 0;

                                // Optional per cycle time
                                if(tok.hasMoreTokens()) {
                                    tok1 = new StringTokenizer(tok.nextToken(), ":");
                                    if(tok1.countTokens() == 2) {
                                        sHHpc = validateNumber(tok1.nextToken(), false);
                                        sMMpc = validateNumber(tok1.nextToken(), false);
                                        if(sHHpc == null || sMMpc == null)
                                            isOkToConvert = 0;
                                    }
                                    else
                                        isOkToConvert = 0;
                                }
                            }
                            else
                                isOkToConvert = 0;
                        }
                        else
                            isOkToConvert = 0;

                        // SUBTEST 02:00 00:30 gives dwSubTestTime = 120 * 60 * 1000 = 7,200,000 ms
                        // and dwPerCycleTime = 1,800,000 ms.
                        long dwSubTestTime = (Misc.atoi(sHHt) * 60 + Misc.atoi(sMMt)) * 60 * 1000;
                        long dwPerCycleTime = (Misc.atoi(sHHpc) * 60 + Misc.atoi(sMMpc)) * 60 * 1000;
                        long SubTestStartTime = System.currentTimeMillis();
                        long PerCycleStartTime;

                        int iterationCount = 0;
                        // A new cycle starts only while more than 15 s of the span remain, so in a
                        // 2-hour span the last cycle can begin up to 01:59:45 after the start. A
                        // cycle that is already running is waited for even past the end of the
                        // span.
                        while(running && isOkToConvert != 0 && System.currentTimeMillis() < SubTestStartTime + dwSubTestTime - 15000) {
                            PerCycleStartTime = System.currentTimeMillis();
                            Vector testList = new Vector();

                            // Every unit without a recorded error starts a cycle and receives the
                            // iteration number. Its index is kept as a string and read back with
                            // Misc.atoi below.
                            for(int i = 0; i < TestUnit.count(); i++) {
                                if(TestUnit.getError(i) == null) {
                                    TestUnit.getUnit(i).runTest(false, iterationCount);
                                    testList.add("" + i);
                                }
                            }

                            iterationCount++;

                            // When every unit already has an error, nothing starts and the script
                            // stops. invalidCommand is cleared so this message stays on the status
                            // bar.
                            if(testList.size() == 0) {
                                _stf.statusMsg("All units have failed the tests!");
                                isOkToConvert = 0;
                                invalidCommand = 0;
                            }
                            else {
                                // Wait for all test thread to complete
                                while(running && isOkToConvert != 0) {
                                    String szUnitsRemaining = "";
                                    int nUnitsRemaining = 0;
                                    for(int i = 0; i < testList.size(); i++) {
                                        int idx = Misc.atoi((String) testList.get(i));
                                        if(TestUnit.testInProgress(idx) && TestUnit.getError(idx) == null) {
                                            nUnitsRemaining++;
                                            if(szUnitsRemaining.length() == 0)
                                                szUnitsRemaining += TestUnit.getSN(idx);
                                            else
                                                szUnitsRemaining += ", " + TestUnit.getSN(idx);
                                        }
                                    }
                                    if(nUnitsRemaining == 0)
                                        break;

                                    // The status line names each waiting unit by serial number, or
                                    // shows Several once more than 10 remain.
                                    if(nUnitsRemaining > 10)
                                        szUnitsRemaining = "Several";
                                    _stf.statusMsg("Line " + linesRead + ": Subtest (" + timeToHHMMSS(dwSubTestTime - (System.currentTimeMillis() - SubTestStartTime)) +
                                        ") waiting for " + szUnitsRemaining);

                                    Misc.sleep(2000);

                                    // Stop them if they don't stop
                                    if(dwSubTestTime + 1800000 - (System.currentTimeMillis() - SubTestStartTime) < 0) {
                                        for(int i = 0; i < testList.size(); i++) {
                                            int idx = Misc.atoi((String) testList.get(i));
                                            if(TestUnit.testInProgress(idx) && TestUnit.getError(idx) == null)
                                                TestUnit.getUnit(idx).setError("Subtest did not complete in specified time");
                                        }
                                    }
                                }
                                // On abort, each unit still testing is told to abort and the run
                                // is marked aborted. A wait that ends normally counts as one
                                // finished cycle for the reports.
                                if(!running) {
                                    for(int i = 0; i < testList.size(); i++) {
                                        int idx = Misc.atoi((String) testList.get(i));
                                        if(TestUnit.testInProgress(idx) && TestUnit.getError(idx) == null)
                                            TestUnit.abortTest(idx);
                                    }
                                    aborted = 1;
                                }
                                else
                                    nTestCyclesCompletedThisRun++;
                            }

                            // Wait till the sync sleep time expires
                            while(running && isOkToConvert != 0 && System.currentTimeMillis() < PerCycleStartTime + dwPerCycleTime && (System.currentTimeMillis() < SubTestStartTime + dwSubTestTime)) {
                                _stf.statusMsg("Line " + linesRead + ": Subtest delay " +
                                    timeToHHMMSS(dwSubTestTime - (System.currentTimeMillis() - SubTestStartTime)) + "  " +
                                    timeToHHMMSS(dwPerCycleTime - (System.currentTimeMillis() - PerCycleStartTime)));
                                Misc.sleep(5000);
                            }
                            // With no per-cycle time the wait above never runs, so back-to-back
                            // cycles are separated by a fixed 5 s pause.
                            if(dwPerCycleTime <= 0)
                                Misc.sleep(5000);
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("RHCOMMAND ") == 0) {
                        // RHCOMMAND 30 Foo bar gives waitTime 30,000 ms, rhCommand Foo bar and
                        // rhCommand_l foo: only the first word is lowercased, and both forms are
                        // passed to each unit.
                        if(tok.countTokens() >= 2) {
                            String sS = validateNumber(tok.nextToken(), false);
                            if(sS != null) {
                                long waitTime = Misc.atol(sS) * 1000;
                                long startTime = System.currentTimeMillis();
                                String rhCommand = null;
                                String rhCommand_l = null;

                                // Extract the command. Robot commands are assumed to be single word
                                while(tok.hasMoreTokens()) {
                                    if(rhCommand == null) {
                                        rhCommand = tok.nextToken();
                                        rhCommand_l = rhCommand.toLowerCase();
                                    }
                                    else
                                        rhCommand += " " + tok.nextToken();
                                }

                                // Launch the robot command on all the online units
                                Vector testList = new Vector();
                                // The command starts on every error-free unit and is then waited
                                // for the same way as a subtest cycle, but with no overtime
                                // cutoff. Here waitTime only feeds the countdown shown on the
                                // status line.
                                for(int i = 0; i < TestUnit.count(); i++) {
                                    if(TestUnit.getError(i) == null) {
                                        TestUnit.getUnit(i).runRHCommand(false, waitTime, rhCommand_l, rhCommand);
                                        testList.add("" + i);
                                    }
                                }

                                if(testList.size() == 0) {
                                    _stf.statusMsg("All units have failed the tests!");
                                    isOkToConvert = 0;
                                    invalidCommand = 0;
                                }
                                else {
                                    // Wait for all rhcommands to complete
                                    while(running && isOkToConvert != 0) {
                                        String szUnitsRemaining = "";
                                        int nUnitsRemaining = 0;
                                        for(int i = 0; i < testList.size(); i++) {
                                            int idx = Misc.atoi((String) testList.get(i));
                                            if(TestUnit.testInProgress(idx) && TestUnit.getError(idx) == null) {
                                                nUnitsRemaining++;
                                                if(szUnitsRemaining.length() == 0)
                                                    szUnitsRemaining += TestUnit.getSN(idx);
                                                else
                                                    szUnitsRemaining += ", " + TestUnit.getSN(idx);
                                            }
                                        }
                                        if(nUnitsRemaining == 0)
                                            break;

                                        if(nUnitsRemaining > 10)
                                            szUnitsRemaining = "Several";
                                        _stf.statusMsg("Line " + linesRead + ": Command " + rhCommand_l + " (" + timeToHHMMSS(waitTime - (System.currentTimeMillis() - startTime)) +
                                            ") waiting for " + szUnitsRemaining);

                                        Misc.sleep(2000);
                                    }
                                    if(!running) {
                                        for(int i = 0; i < testList.size(); i++) {
                                            int idx = Misc.atoi((String) testList.get(i));
                                            if(TestUnit.testInProgress(idx) && TestUnit.getError(idx) == null)
                                                TestUnit.abortTest(idx);
                                        }
                                        aborted = 1;
                                        // This break leaves the script loop at once. The SUBTEST
                                        // abort path instead lets the loop condition see that
                                        // running is false.
                                        break;
                                    }
                                }
                            }
                            else
                                isOkToConvert = 0;
                        }
                        else
                            isOkToConvert = 0;
                    }
                    else
                    if(k.toUpperCase().indexOf("RTSETUP") == 0) {
                        // Counts the units on which all four clean-up commands succeeded; if none
                        // did, the script stops.
                        int s = 0;
                        // Fetch the SMARTS error log from each unit with WinSCP
                        for(int i = 0; i < TestUnit.count(); i++) {
                            if(TestUnit.getError(i) == null) {
                                _stf.statusMsg("Line " + linesRead + ": WinSCP init");

                                String szWinSCpCommand = "WinSCP /console /command " +
                                                        "\"open scp://root:" + SlateTestSetupDlg.getRootPassword() + "@" + TestUnit.getUnit(i)._eth1 + "\" " +
                                                        "\"cd /usr/rock/SMARTSDist\" " +
                                                        "\"option transfer ascii\" " +
                                                        "\"option confirm off\" " +
                                                        "\"get SMARTSError.txt " + System.getProperty("user.home") + "\\\" " +
                                                        "\"exit\"";

                                String szTemp = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
                                File fToc = new File(szTemp);
    					        if(fToc.exists())
                                    fToc.delete();

                                try {
                                    FileWriter fToc1 = new FileWriter(szTemp);
                                    fToc1.write("start /WAIT " + szWinSCpCommand);
                                    fToc1.close();
                                    String args[] = new String[1];
                                    args[0] = szTemp;
                                    SystemCall.runWithStdIO(args, null, null);
                                }
                                catch(Exception e) {
                                    System.err.println("WinSCP BAT Err: " + e.toString());
                                }
                            }
                        }

                        for(int i = 0; i < TestUnit.count(); i++) {
                            if(TestUnit.getError(i) == null) {
                                _stf.statusMsg("Line " + linesRead + ": RTSETUP");
                                // Do deletes on the unit
                                boolean doContinue;
                                // The four commands run in order on each unit and stop at the
                                // first one that reports failure.
                                doContinue = TestUnit.getUnit(i).runXSCommand("rm -rf /data/events/*");
                                if(doContinue) doContinue = TestUnit.getUnit(i).runXSCommand("rm -rf /tmp/*.txt");
                                if(doContinue) doContinue = TestUnit.getUnit(i).runXSCommand("initdconfig ttymon off");
                                if(doContinue) doContinue = TestUnit.getUnit(i).runXSCommand("/etc/init.d/ttymon stop");
                                if(doContinue)
                                     s++;
                            }
                        }
                        if(s == 0) {
                            _stf.statusMsg("All units have failed the tests!");
                            isOkToConvert = 0;
                            invalidCommand = 0;
                        }
                    }
                    else
                    if(k.toUpperCase().indexOf("RTFINISH") == 0) {
                        // RTFINISH only records test names; fetching and reporting happen after
                        // the script ends. Several RTFINISH lines all add to the same list.
                        while(tok.hasMoreTokens())
                            _digitizerTests.add(tok.nextToken());
                    }
                    else {
                        _stf.statusMsg("Invalid sequence command: " + k);
                        isOkToConvert = 0;
                        invalidCommand = 0;
                    }
                }
                // From here on, the reports are written whether the script ended normally, on a
                // bad line or by abort.
                try { in.close(); } catch (IOException ex) {}

                long TestCycleEndTime = System.currentTimeMillis();

                // Give the run a new directory
                String SN = new LocalCalendar(TestCycleEndTime).toFileName();
                File baseDir = new File(_stf.getBaseDir() + File.separatorChar + SN);
                baseDir.mkdirs();

                // Write batch report
                try {
                    BufferedWriter bb = new BufferedWriter(new FileWriter(_stf.getBaseDir() + File.separatorChar + SN + File.separatorChar + "batch.txt"));
                    if(bb != null) {
                        bb.write("BATCH REPORT");
                        bb.newLine();
                        bb.newLine();
                        bb.write("Started: " + new LocalCalendar(TestCycleStartTime).toString());
                        bb.newLine();
                        bb.write("Ended: " + new LocalCalendar(TestCycleEndTime).toString());
                        if(aborted != 0)
                            bb.write(" - (Aborted)");
                        bb.newLine();
                        bb.newLine();
                        if(minTemp == Integer.MAX_VALUE)
                            bb.write("Temperature range: N/A");
                        else
                            bb.write("Temperature range: " + minTemp + " to " + maxTemp);
                        bb.newLine();
                        bb.newLine();
                        // The count is the number of subtest cycles that finished without an
                        // abort, summed over all SUBTEST lines of the run.
                        bb.write("Test cycles: " + nTestCyclesCompletedThisRun);
                        bb.newLine();

                        bb.newLine();
                        String szPassedUnits = "";
                        String szFailedUnits = "";
                        String szWarningsUnits = "";
                        // For each unit, SOH limit problems become a warning first. The unit is
                        // then listed as passed or failed depending on whether it has an error,
                        // and a warning also adds it to the review list.
                        for(int i = 0; i < TestUnit.count(); i++) {

                            String szSOHErrors = "";
                            try {
                                // Each unit's SOH log is expected in testlogs as
                                // unit_<serial>_soh.txt. A missing file is itself recorded as an
                                // SOH problem and produces a warning.
                                String szSOHFile = "testlogs" + File.separatorChar + "unit_" + TestUnit.getSN(i) + "_soh.txt";
                                BufferedReader in1 = null;
                                try {
                                    in1 = new BufferedReader(new FileReader(new File(szSOHFile)));
                                }
                                catch (FileNotFoundException ex1) {
                                    szSOHErrors = "SOH file for " + TestUnit.getSN(i) + " not found at scan!";
                                }
                                if(in1 != null) {
                                    String k1 = null;
                                    int linesRead1 = 0;

                                    // Local copies of the flags make each check report at most
                                    // once per unit: a failing check clears its copy, and the next
                                    // unit starts again from the run's flags.
                                    boolean measCheck = _measTempCheck;
                                    boolean humiCheck = _humidityCheck;
                                    boolean vsc = _vofSCCheck;
                                    boolean v1_8vc = _vof1_8VCoreCheck;
                                    boolean vvc = _vofVCCCheck;
                                    boolean vvb = _vofVBoostCheck;
                                    boolean v12vp = _vof12VPOECheck;
                                    boolean v12edc = _vof12ExtDCCheck;
                                    boolean vb = _vofBattCheck;
                                    boolean v12b = _vofV12BattCheck;
                                    boolean vsp = _vofSysPwrCheck;
                                    boolean isp = _iofSysPwrCheck;
                                    boolean vvxscore = _vofVXSCoreCheck;
                                    boolean dbat = _batteryCheck;

                                    // Sum of IofSysPwr over the checked lines, averaged once the
                                    // file has been read.
                                    double isumtot = 0;

                                    // Counts of consecutive out-of-range samples for the two
                                    // batteries, reset by any in-range sample.
                                    int ibatfail = 0;
                                    int i12batfail = 0;

                                    while(true) {
                                        try {
                                            k1 = in1.readLine();
                                        }
                                        catch (IOException ex2) {
                                            break;
                                        }
                                        if(k1 == null)
                                            // End of SOH file
                                            break;
                                        // Blank lines are skipped before linesRead1 is
                                        // incremented, so the two lines skipped below are the
                                        // first two non-blank ones.
                                        if(k1.length() == 0)
                                            // Skip blank line
                                            continue;

                                        // Skip the first two lines
                                        if(linesRead1 >= 2) {
                                            // Tokenize the line
                                            StringTokenizer tok1 = new StringTokenizer(k1);
                                            // Only lines with exactly SOH_TOKENS fields are
                                            // checked; any other line is passed over without a
                                            // message.
                                            if(tok1.countTokens() == SOH_TOKENS) {
                                                String toks[] = new String[SOH_TOKENS];
                                                for(int sc = 0; sc < SOH_TOKENS; sc++)
                                                    toks[sc] = tok1.nextToken();

                                                // The measured temperature must lie between set
                                                // temperature + low and set temperature + high. With
                                                // a set temperature of 25 and limits -2 and 3,
                                                // readings from 23 to 28 pass.
                                                if(measCheck && (Misc.atod(toks[SOH_MEASTEMP]) < (Misc.atod(toks[SOH_SETTEMP]) + _lowMeasTemp) || Misc.atod(toks[SOH_MEASTEMP]) > (Misc.atod(toks[SOH_SETTEMP]) + _highMeasTemp))) {
                                                    szSOHErrors += "     Measured temperature out of range\r\n";
                                                    measCheck = false;
                                                }

                                                if(humiCheck && (Misc.atod(toks[SOH_HUMIDITY]) < _lowHumidity || Misc.atod(toks[SOH_HUMIDITY]) > _highHumidity)) {
                                                    szSOHErrors += "     Measured humidity out of range\r\n";
                                                    humiCheck = false;
                                                }

                                                if(vsc && (Misc.atod(toks[SOH_VOFSC]) < _lowVofSC || Misc.atod(toks[SOH_VOFSC]) > _highVofSC)) {
                                                    szSOHErrors += "     Measured VofSC out of range\r\n";
                                                    vsc = false;
                                                }

                                                if(v1_8vc && (Misc.atod(toks[SOH_VOF1_8VCORE]) < _lowVof1_8VCore || Misc.atod(toks[SOH_VOF1_8VCORE]) > _highVof1_8VCore)) {
                                                    szSOHErrors += "     Measured Vof1_8VCore out of range\r\n";
                                                    v1_8vc = false;
                                                }

                                                if(vvc && (Misc.atod(toks[SOH_VOFVCC]) < _lowVofVCC || Misc.atod(toks[SOH_VOFVCC]) > _highVofVCC)) {
                                                    szSOHErrors += "     Measured VofVCC out of range\r\n";
                                                    vvc = false;
                                                }

                                                if(vvb && (Misc.atod(toks[SOH_VOFVBOOST]) < _lowVofVBoost || Misc.atod(toks[SOH_VOFVBOOST]) > _highVofVBoost)) {
                                                    szSOHErrors += "     Measured VofVBoost out of range\r\n";
                                                    vvb = false;
                                                }

                                                if(v12vp && (Misc.atod(toks[SOH_VOF12VPOE]) < _lowVof12VPOE || Misc.atod(toks[SOH_VOF12VPOE]) > _highVof12VPOE)) {
                                                    szSOHErrors += "     Measured Vof12VPOE out of range\r\n";
                                                    v12vp = false;
                                                }

                                                if(v12edc && (Misc.atod(toks[SOH_VOF12EXTDC]) < _lowVof12ExtDC || Misc.atod(toks[SOH_VOF12EXTDC]) > _highVof12ExtDC)) {
                                                    szSOHErrors += "     Measured Vof12ExtDC out of range\r\n";
                                                    v12edc = false;
                                                }

                                                // With the diagnostic mode flag set both battery voltages are checked
                                                // against the battery limits, otherwise against a temperature-derived voltage
                                                if(dbat && (Misc.atoi(toks[SOH_FLAGS]) & DIAG_MODE_MASK) != 0) {
                                                    // Both voltages are compared with the same absolute
                                                    // pair. Once either fails, dbat is false, and later
                                                    // diagnostic-mode lines match neither this branch
                                                    // nor the one below, so they are not checked again.
                                                    if(Misc.atod(toks[SOH_VOFBATT]) < _lowBatteryCheck || Misc.atod(toks[SOH_VOFBATT]) > _highBatteryCheck) {
                                                        szSOHErrors += "     Measured battery vofbatt w/o charger out of range\r\n";
                                                        dbat = false;
                                                    }
                                                    if(Misc.atod(toks[SOH_VOFV12BATT]) < _lowBatteryCheck || Misc.atod(toks[SOH_VOFV12BATT]) > _highBatteryCheck) {
                                                        szSOHErrors += "     Measured battery vofv12batt w/o charger out of range\r\n";
                                                        dbat = false;
                                                    }
                                                    // A diagnostic-mode line that passes clears both
                                                    // temperature-derived failure counts.
                                                    if(dbat) {
                                                        // Reset the counts
                                                        ibatfail = 0;
                                                        i12batfail = 0;
                                                    }
                                                }
                                                else if((Misc.atoi(toks[SOH_FLAGS]) & DIAG_MODE_MASK) == 0){
                                                    // Check Vbatt against the temperature-derived voltage
                                                    if(vb) {
                                                        if(Misc.atod(toks[SOH_VOFBATT]) > 11) {
                                                            // Don't bother if MBS is disconnected
                                                            double TB = Misc.atod(toks[SOH_MEASTEMP]);
                                                            if(TB > 40)
                                                                TB = 40;
                                                            // V0 falls by 0.023439 V per degree from 14.213 V,
                                                            // with the temperature capped at 40. At 25 degrees,
                                                            // V0 = 14.213 - 0.585975 = 13.627025, so limits of
                                                            // -0.5 and 0.5 accept about 13.127 to 14.127 V.
                                                            // Readings of 11 V or less are not checked at all.
                                                            double V0 = 14.213 - TB * 0.023439;
                                                            if(Misc.atod(toks[SOH_VOFBATT]) < V0 + _lowVofBatt || Misc.atod(toks[SOH_VOFBATT]) > V0 + _highVofBatt) {
                                                                // An out-of-range sample only adds to the count. The
                                                                // warning is added when the count passes 5, on the
                                                                // sixth consecutive miss, and the check then stops
                                                                // for this unit.
                                                                ibatfail++;
                                                                if(ibatfail > BATTERY_CONSECUTIVE_FAILURES) {
                                                                    szSOHErrors += "     Measured VofBatt out of range (derived from temperature)\r\n";
                                                                    vb = false;
                                                                }
                                                            }
                                                            else
                                                                ibatfail = 0;
                                                        }
                                                    }

                                                    // Check the other battery
                                                    if(v12b) {
                                                        if(Misc.atod(toks[SOH_VOFV12BATT]) > 11) {
                                                            // Don't bother if MBS is disconnected
                                                            double TB = Misc.atod(toks[SOH_MEASTEMP]);
                                                            if(TB > 40)
                                                                TB = 40;
                                                            double V0 = 14.213 - TB * 0.023439;
                                                            if(Misc.atod(toks[SOH_VOFV12BATT]) < V0 + _lowVofV12Batt || Misc.atod(toks[SOH_VOFV12BATT]) > V0 + _highVofV12Batt) {
                                                                i12batfail++;
                                                                if(i12batfail > BATTERY_CONSECUTIVE_FAILURES) {
                                                                    szSOHErrors += "     Measured VofV12Batt out of range (derived from temperature)\r\n";
                                                                    v12b = false;
                                                                }
                                                            }
                                                            else
                                                                i12batfail = 0;
                                                        }
                                                    }
                                                }

                                                if(vsp && (Misc.atod(toks[SOH_VOFSYSPWR]) < _lowVofSysPwr || Misc.atod(toks[SOH_VOFSYSPWR]) > _highVofSysPwr)) {
                                                    szSOHErrors += "     Measured VofSysPwr out of range\r\n";
                                                    vsp = false;
                                                }

                                                // Current is summed on every checked line, and the
                                                // average is compared with its limits once the file
                                                // ends.
                                                if(isp) {
                                                    double iSysPwr = Misc.atod(toks[SOH_IOFSYSPWR]);
                                                    isumtot += iSysPwr;
                                                }

                                                if(vvxscore && (Misc.atod(toks[SOH_VOFVXSCORE]) < _lowVofVXSCore || Misc.atod(toks[SOH_VOFVXSCORE]) > _highVofVXSCore)) {
                                                    szSOHErrors += "     Measured VofVXSCore out of range\r\n";
                                                    vvxscore = false;
                                                }
                                            }
                                        }
                                        linesRead1++;
                                    }
                                    // The divisor counts every non-blank line after the first two,
                                    // whatever its field count. For example, 12 non-blank lines
                                    // give linesRead1 = 12 and divide the sum by 10.
                                    if(linesRead1 > 2 && isp) {
                                        isumtot /= (linesRead1 - 2);
                                        if(isumtot < _lowIofSysPwr || isumtot > _highIofSysPwr)
                                            szSOHErrors += "     Average IofSysPwr out of range\r\n";
                                    }
                                    in1.close();
                                }
                            }
                            catch (IOException e1) {
                                GUI.info("Cannot process " + TestUnit.getSN(i) + " SOH results");
                            }

                            // The SOH problems become a warning headed SOH LIMIT CHECKS, which
                            // also puts the unit on the review list below.
                            if(szSOHErrors.length() > 0)
                                TestUnit.getUnit(i).setWarning("SOH LIMIT CHECKS:\r\n" + szSOHErrors);

                            if(TestUnit.getError(i) == null) {
                                // In an aborted run, an error-free unit is listed without Passed,
                                // under the heading Unit tests aborted.
                                if(aborted != 0)
                                    szPassedUnits += "   S/N " + TestUnit.getSN(i) + "\r\n";
                                else
                                    szPassedUnits += "   S/N " + TestUnit.getSN(i) + " - Passed\r\n";
                            }
                            else
                                szFailedUnits += "   S/N " + TestUnit.getSN(i) + " - " + TestUnit.getError(i) + "\r\n";

                            if(TestUnit.getWarning(i) != null)
                                szWarningsUnits += "   S/N " + TestUnit.getSN(i) + " - Needs review\r\n";
                        }
                        // The heading depends only on whether the run was aborted; an empty list
                        // is printed as NONE.
                        if(aborted != 0)
                            bb.write("Unit tests aborted:");
                        else
                            bb.write("Units passed:");
                        bb.newLine();

                        if(szPassedUnits.length() == 0)
                            bb.write("   NONE\r\n");
                        else
                            bb.write(szPassedUnits);

                        bb.newLine();
                        bb.write("Units failed:");
                        bb.newLine();
                        if(szFailedUnits.length() == 0)
                            bb.write("   NONE\r\n");
                        else
                            bb.write(szFailedUnits);

                        bb.newLine();
                        bb.write("Units with warnings:");
                        bb.newLine();
                        if(szWarningsUnits.length() == 0)
                            bb.write("   NONE\r\n");
                        else
                            bb.write(szWarningsUnits);

                        bb.newLine();
                        bb.close();
                    }
                }
                catch (IOException e) {
                    GUI.info("Cannot create batch report");
                }

                for(int i = 0; i < TestUnit.count(); i++) {
                    // Skip units whose failure time is more than 10 seconds after the end of the test
                    if(TestCycleEndTime + 10000 > TestUnit.getFailureTime(i)) {
                        try {
                            // Combine the results
                            boolean doContinue;
                            // This runs on every included unit whatever the RTFINISH list holds. A
                            // failure is only reported, and the unit report is still written.
                            doContinue = TestUnit.getUnit(i).runXSCommand("cat /tmp/*.txt > /tmp/complete_results.txt");

                            if(!doContinue)
                                GUI.info("Cannot combine unit " + TestUnit.getSN(i) + " result data");

                            String szUnitDataPath = _stf.getBaseDir() + File.separatorChar + SN + File.separatorChar + "unit_" + TestUnit.getSN(i) + "_data";

                            // Results are fetched only when RTFINISH named tests. Each transfer
                            // writes toclaunch.bat in the user's home, logs the command with the
                            // password masked, and then runs the batch file and waits for it.
                            if(_digitizerTests.size() > 0) {
                                File z = new File(szUnitDataPath);
    					        z.mkdirs();

                                try {
                                    String szWinSCpCommand = "WinSCP /console /command " +
                                                    "\"open scp://root:" + SlateTestSetupDlg.getRootPassword() + "@" + TestUnit.getUnit(i)._eth1 + "\" " +
                                                    "\"cd /tmp\" " +
                                                    "\"option transfer ascii\" " +
                                                    "\"get *.txt " + szUnitDataPath + "\\\" "+
                                                    "\"exit\"";
                                    debugLog(TestUnit.getSN(i), "RTFINISH1", hidePassword(szWinSCpCommand));

                                    // Create the .BAT file
                                    String szTemp = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
                                    File fToc = new File(szTemp);
    					            if(fToc.exists())
                                        fToc.delete();
                                    FileWriter fToc1 = new FileWriter(szTemp);
                                    fToc1.write("start /WAIT " + szWinSCpCommand);
                                    fToc1.close();
                                    String args[] = new String[1];
                                    args[0] = szTemp;
                                    SystemCall.run(args, true);
                                    debugLog(TestUnit.getSN(i), "RTFINISH1", "completed");
                                }
                                catch(Exception e) {
                                    // If this first transfer throws, the unit is skipped entirely:
                                    // no events or logs are fetched and no unit report is written.
                                    GUI.info("Cannot upload unit " + TestUnit.getSN(i) + " data");
                                    continue;
                                }

                                // Makes up to FTPRETRIES attempts to mirror the unit's event
                                // directory. Success is judged only by whether the dig1 entry now
                                // exists locally, and the operator is told after each miss.
                                for(int cntr = 0; cntr < FTPRETRIES; cntr++) {
                                    try {
                                        // Event files
                                        File y = new File(szUnitDataPath + "\\events");
    					                y.mkdirs();

                                        String szWinSCpCommand = "WinSCP /console /command " +
                                                        "\"open scp://root:" + SlateTestSetupDlg.getRootPassword() + "@" + TestUnit.getUnit(i)._eth1 + "\" " +
                                                        "\"synchronize local -criteria=size " + szUnitDataPath + "\\events" + " /data/events" + "\" " +
                                                        "\"exit\"";
                                        debugLog(TestUnit.getSN(i), "RTFINISH2", hidePassword(szWinSCpCommand));

                                        // Create the .BAT file
                                        String szTemp = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
                                        File fToc = new File(szTemp);
    					                if(fToc.exists())
                                            fToc.delete();
                                        FileWriter fToc1 = new FileWriter(szTemp);
                                        fToc1.write("start /WAIT " + szWinSCpCommand);
                                        fToc1.close();
                                        String args[] = new String[1];
                                        args[0] = szTemp;
                                        SystemCall.run(args, true);
                                        debugLog(TestUnit.getSN(i), "RTFINISH2", "completed");
                                    }
                                    catch(Exception e) {
                                        GUI.info("Cannot upload unit " + TestUnit.getSN(i) + " events");
                                    }

                                    String szEventFile = szUnitDataPath + File.separatorChar + "events" + File.separatorChar + "dig1";
                                    File fT = new File(szEventFile);

                                    if(fT.exists())
                                        break;
                                    if(cntr == 0)
                                        GUI.info("Unit " + TestUnit.getSN(i) + " dig1 directory missing. Will try to fetch one more time");
                                    else
                                        GUI.info("Unit " + TestUnit.getSN(i) + " dig1 directory could not be fetched. You\'ll have to check this manually");
                                }

                                // SMARTS files are at /usr/rock/SMARTSDist
                                try {
                                    File y = new File(szUnitDataPath + "\\SMARTSDist");
    					            y.mkdirs();

                                    String szWinSCpCommand = "WinSCP /console /command " +
                                                    "\"open scp://root:" + SlateTestSetupDlg.getRootPassword() + "@" + TestUnit.getUnit(i)._eth1 + "\" " +
                                                    "\"cd /usr/rock/SMARTSDist\" " +
                                                    "\"option transfer ascii\" " +
                                                    "\"get SMARTS*.txt " + szUnitDataPath + "\\SMARTSDist\\\" "+
                                                    "\"exit\"";
                                    debugLog(TestUnit.getSN(i), "RTFINISH3", hidePassword(szWinSCpCommand));

                                    // Create the .BAT file
                                    String szTemp = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
                                    File fToc = new File(szTemp);
    					            if(fToc.exists())
                                        fToc.delete();
                                    FileWriter fToc1 = new FileWriter(szTemp);
                                    fToc1.write("start /WAIT " + szWinSCpCommand);
                                    fToc1.close();
                                    String args[] = new String[1];
                                    args[0] = szTemp;
                                    SystemCall.run(args, true);
                                    debugLog(TestUnit.getSN(i), "RTFINISH3", "completed");
                                }
                                catch(Exception e) {
                                    GUI.info("Cannot upload unit " + TestUnit.getSN(i) + " logs");
                                }
                            }

                            // Create the report
                            BufferedWriter bb = new BufferedWriter(new FileWriter(_stf.getBaseDir() + File.separatorChar + SN + File.separatorChar + "unit_" + TestUnit.getSN(i) + ".txt"));
                            if(bb != null) {
                                bb.write("UNIT REPORT");
                                bb.newLine();
                                bb.newLine();
                                bb.write("For S/N: " + TestUnit.getSN(i));
                                bb.newLine();
                                bb.newLine();
                                bb.write("Started: " + new LocalCalendar(TestCycleStartTime).toString());
                                bb.newLine();

                                // An error-free unit shows the run's end time with PASS or
                                // Aborted; a failed unit shows its own failure time and error text
                                // instead.
                                if(TestUnit.getError(i) == null) {
                                    bb.write("Ended: " + new LocalCalendar(TestCycleEndTime).toString());
                                    if(aborted != 0)
                                        bb.write(" - (Aborted)");
                                    else
                                        bb.write(" - PASS");
                                }
                                else {
                                    bb.write("Failed: " + new LocalCalendar(TestUnit.getFailureTime(i)).toString());
                                    bb.newLine();
                                    bb.write("Error: " + TestUnit.getError(i));
                                }
                                bb.newLine();
                                if(TestUnit.getWarning(i) != null)
                                    bb.write("Warning(s): " + TestUnit.getWarning(i));

                                bb.newLine();
                                bb.newLine();
                                // The software line carries the same version shown in the About
                                // box.
                                bb.write("ATE Software: 300630 v" + _version);
                                bb.newLine();
                                bb.newLine();
                                bb.write(TestUnit.getInfoString(i, false));
                                bb.newLine();
                                if(minTemp == Integer.MAX_VALUE)
                                    bb.write("Temperature range: N/A");
                                else
                                    bb.write("Temperature range: " + minTemp + " to " + maxTemp);
                                bb.newLine();
                                bb.newLine();
                                // The cycle count is printed only for a unit that passed a run
                                // that was not aborted.
                                if(TestUnit.getError(i) == null && aborted == 0) {
                                    bb.write("Test cycles: " + nTestCyclesCompletedThisRun);
                                    bb.newLine();
                                }
                                // Copy the details of each test
                                for(int j = 0; j < _digitizerTests.size(); j++) {
                                    String szDigitizerTest = (String) _digitizerTests.get(j);

                                    String szDigitizerTestX = szDigitizerTest;

                                    // Write each test
                                    if(szDigitizerTest.equalsIgnoreCase("calibration"))
                                        szDigitizerTestX = "Main Channel Calibration";
                                    else if(szDigitizerTest.equalsIgnoreCase("noise_results"))
                                        szDigitizerTestX = "Noise Test";
                                    else if(szDigitizerTest.equalsIgnoreCase("calchk_results"))
                                        szDigitizerTestX = "Calibration Check";
                                    else if(szDigitizerTest.equalsIgnoreCase("dacchk_results"))
                                        szDigitizerTestX = "Calibration DAC Check";
                                    else if(szDigitizerTest.equalsIgnoreCase("vcochk_results"))
                                        szDigitizerTestX = "VCO Pull Check";

                                    debugLog(TestUnit.getSN(i), "RTFINISH3", szDigitizerTestX);

                                    bb.newLine();
                                    bb.write(szDigitizerTestX + ":");
                                    bb.newLine();

                                    BufferedReader in1 = null;

                                    try {
                                        // Reads <name>.txt from the unit's data folder, fetched
                                        // from /tmp earlier. If the file is missing, the section
                                        // says so and the next test follows.
                                        in1 = new BufferedReader(new FileReader(new File(szUnitDataPath + File.separatorChar + szDigitizerTest +  ".txt")));
                                    }
                                    catch (FileNotFoundException ex1) {
                                        bb.write("* Test file results not found");
                                        bb.newLine();
                                        continue;
                                    }
                                    String k2 = null;

                                    debugLog(TestUnit.getSN(i), "RTFINISH4", szDigitizerTestX);

                                    // Skim through the file and write all lines to the file writer
                                    while(true) {
                                        try {
                                            k2 = in1.readLine();
                                        }
                                        catch (IOException ex2) {
                                            break;
                                        }
                                        if(k2 == null || k2.length() == 0)
                                            // End of the results or first blank line
                                            break;

                                        // Skip lines with temperatures
                                        if(!k2.startsWith("At temperature")) {
                                            bb.write(k2);
                                            bb.newLine();
                                        }
                                    }
                                    try { in1.close(); } catch (IOException ex) {}
                                }
                                bb.close();

                                debugLog(TestUnit.getSN(i), "RTFINISH5", "Closing");
                            }
                        }
                        catch (IOException e) {
                            GUI.info("Cannot create unit " + TestUnit.getSN(i) + " report");
                        }
                    }
                }
                try {
                   // Copies the testlogs files, including the SOH logs read above, into the result
                   // directory, followed by the script itself.
                   FileUtil.dirCopy("testlogs" + File.separatorChar, _stf.getBaseDir() + File.separatorChar + SN + File.separatorChar);

                    // Copy the script file
                    StringTokenizer st = new StringTokenizer(SlateTestSetupDlg.getScriptFile(), File.separator);
                    String szScriptFileName = null;
                    while(st.hasMoreTokens())
                        szScriptFileName = st.nextToken();
                    FileUtil.copy(SlateTestSetupDlg.getScriptFile(), _stf.getBaseDir() + File.separatorChar + SN + File.separatorChar + szScriptFileName);
                }
                catch(IOException e1) {
                    GUI.info("Cannot copy test logs");
                }

                // A run that ends normally shows its completion time. A bad line other than an
                // unknown keyword shows the generic message built from the last line read. After
                // an abort, the status bar keeps the Test aborted text set by the Abort handler.
                if(running) {
                    if(isOkToConvert != 0)
                        _stf.statusMsg("Test complete at: " + new LocalCalendar(TestCycleEndTime).toString());
                    else if(invalidCommand != 0)
                        _stf.statusMsg("Invalid " + command + " command: " + k);
                }
            }
            // The final reset runs in this order: Abort off, flag and start time cleared, then
            // _batchTestWorker set to null before the refresh. The null is what lets
            // updateGUIDisplay enable Start, Discover and the per-unit buttons again.
            _abortButton.setEnabled(false);
            running = false;
            _stf._testStartTime = 0;
            System.out.println("Kill batch test worker");
            _batchTestWorker = null;
            _stf.updateGUIDisplay(jScrollPane1);
        }
    }
    // Process discover processing
    class DiscoveryWorker extends Thread {
        /**
         * Ends the polling loop. run sets it after one full pass over both address ranges, so the
         * loop body runs at most once.
         */
        boolean _done;
        SlateTestFrame _stf;

        DiscoveryWorker(SlateTestFrame stf) {
          this._stf = null;
          this._done = false;
          this._stf = stf;
        }
        /**
         * Sets _done and interrupts only on the first call; later calls do nothing.
         */
        public void interrupt() {
            if(!_done) {
                _done = true;
                super.interrupt();
            }
        }
        /**
         * Resets the unit list through TestUnit.init, disables Start and Abort, and empties the
         * grid. It then pings each address of the Eth1 range followed by the Eth2 range, and logs
         * in to each one that replies to read its serial number.
         */
        public void run() {
            TestUnit.init(_stf);
            _startButton.setEnabled(false);
            _abortButton.setEnabled(false);
            jScrollPane1.getViewport().removeAll();

            while(!_done) {
                String TmpDir = System.getProperty("java.io.tmpdir");
                if(!TmpDir.endsWith(File.separator))
                    TmpDir += File.separator;

                // Scan Eth1
                String eth1Sub = SlateTestSetupDlg.getEth1Network();
                // A network prefix without a trailing dot gets one, so prefix P with a range of 5
                // to 7 polls P.5, P.6 and P.7, bounds included.
                if(!eth1Sub.endsWith("."))
                    eth1Sub += ".";

                int eth1Start = SlateTestSetupDlg.getEth1Start();
                int eth1End = SlateTestSetupDlg.getEth1End();
                for(int i = eth1Start; i <= eth1End; i++) {
                    String szEth1 = eth1Sub + i;
                    _stf.statusMsg("Polling " + szEth1 + "...");

                    try {
                        String args[] = new String[1];
                        args[0] = "ping -n 1 -w 500 " + szEth1;
                        // A ping exit code of 0 is taken as a reply; any other code skips the
                        // address.
                        boolean doContinue = SystemCall.run(args[0], true) == 0;
                        if(doContinue) {

                            ArrayList serialPorts = new ArrayList();
                            ArrayList GPIOList = new ArrayList();
                            ArrayList GPIOPorts = new ArrayList();
                            // Only the Eth1 pass asks for serial ports and GPIOs, by handing
                            // getRemoteValue lists to fill.
                            String szSN = getRemoteValue(szEth1, FTPUSER, SlateTestSetupDlg.getRootPassword(), serialPorts, GPIOList, GPIOPorts, UNITSERIALNO);

                            if(szSN != null) {
                                // Serial number found
                                TestUnit t1 = new TestUnit();
                                t1.setEth1(szEth1);
                                t1.setSerialPorts(serialPorts);
                                t1.setGPIOs(GPIOList);
                                t1.setGPIOPorts(GPIOPorts);
                                t1.setSN(szSN);
                                _stf.updateGUIDisplay(jScrollPane1);
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // Scan Eth2
                String eth2Sub = SlateTestSetupDlg.getEth2Network();
                if(!eth2Sub.endsWith("."))
                    eth2Sub += ".";

                int eth2Start = SlateTestSetupDlg.getEth2Start();
                int eth2End = SlateTestSetupDlg.getEth2End();
                for(int i = eth2Start; i <= eth2End; i++) {
                    String szEth2 = eth2Sub + i;
                    _stf.statusMsg("Polling " + szEth2 + "...");

                    try {
                        String args[] = new String[1];
                        args[0] = "ping -n 1 -w 500 " + szEth2;
                        boolean doContinue = SystemCall.run(args[0], true) == 0;
                        if(doContinue) {

                            // The Eth2 pass reads only the serial number. A unit already found on
                            // Eth1 with that number takes this address as its second one;
                            // otherwise a new unit is created with empty port and GPIO lists.
                            String szSN = getRemoteValue(szEth2, FTPUSER, SlateTestSetupDlg.getRootPassword(), null, null, null, UNITSERIALNO);

                            if(szSN != null) {
                                // Serial number found
                                TestUnit t1 = TestUnit.exists(szSN);
                                if(t1 != null) {
                                    t1.setEth2(szEth2);
                                    _stf.updateGUIDisplay(jScrollPane1);
                                }
                                else {
                                    TestUnit t2 = new TestUnit();
                                    t2.setEth2(szEth2);
                                    t2.setSerialPorts(new ArrayList());
                                    t2.setGPIOs(new ArrayList());
                                    t2.setGPIOPorts(new ArrayList());
                                    t2.setSN(szSN);
                                    _stf.updateGUIDisplay(jScrollPane1);
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // Start is enabled only when at least one unit was found.
                if(TestUnit.count() <= 0) {
                    _stf.statusMsg("Discovery completed - No units found");
                }
                else {
                    _stf.statusMsg("Discovery completed");
                    _startButton.setEnabled(true);
                }
                _done = true;
            }
        }
        public void error(String str) {
        }
        // Serial numbers become part of local file names and WinSCP batch commands
        private boolean isValidFileNamePart(String szName) {
            // Rejects null, an empty name, . and .., any control character or DEL, and any of the
            // characters \ / : * ? " < > | %. For example, a value containing a slash is refused.
            if(szName == null || szName.length() == 0 || szName.equals(".") || szName.equals(".."))
                return(false);
            for(int c = 0; c < szName.length(); c++) {
                char ch = szName.charAt(c);
                if(ch < 0x20 || ch == 0x7F || "\\/:*?\"<>|%".indexOf(ch) >= 0)
                    return(false);
            }
            return(true);
        }
        /**
         * Non-blocking check of the socket's input; an IOException counts as no data.
         */
        boolean dataAvailable(SimpleSocket sTB) {
            try {
                if(sTB.getInputStream().available() > 0)
                    return (true);
                else
                    return (false);
            }
            catch (IOException e) {
            }
            return(false);
        }
        /**
         * Returns the next byte, or -1 when none is waiting or the read fails, so callers never
         * block here.
         */
        int getTelnetByte(SimpleSocket sTB) {
            try {
                if(sTB.getInputStream().available() > 0)
                    return sTB.getInputStream().read();
                else
                    return -1;
            }
            catch (IOException e) {
            }
            return(-1);
        }
        boolean sendTelnetByte(SimpleSocket sTB, int iR) {
            try {
                sTB.getOutputStream().write(iR);
            }
            catch (IOException e) {
                return(false);
            }
            return(true);
        }
        boolean sendTelnetBuf(SimpleSocket sTB, String szR) {
            return sendTelnetBuf(sTB, szR, true);
        }
        // Passwords are sent with bLog false so they never reach the console
        boolean sendTelnetBuf(SimpleSocket sTB, String szR, boolean bLog) {
            // A lone carriage return is never logged, and lines are stamped with the GMT time of
            // day.
            if(bLog && !szR.equals("\r")) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
                sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
                String szTime = sdf1.format(new Date());
                System.out.println("dbg: " + szTime + " STB1: " + szR);
            }
            try {
                sTB.getOutputStream().write(szR.getBytes());
            }
            catch (IOException e) {
                return(false);
            }
            return(true);
        }
        /**
         * Waits for byte iW, reading without blocking and sleeping 100 ms whenever nothing is
         * available. Any other byte restarts the countdown, so iToctr limits silence rather than
         * total time: with 30000, the wait fails after 30 s with no input, but a steady stream of
         * other bytes keeps it waiting. Bytes before iW are consumed and dropped.
         */
        boolean wait(SimpleSocket sTB, int iW, int iToctr) {
            int iToc = iToctr;
            while(iToc > 0) {
                int z = getTelnetByte(sTB);
                if(z >= 0) {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
                    sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String szTime = sdf1.format(new Date());
                    if(z == iW)
                        return(true);
                    else
                        iToc = iToctr;
                }
                else {
                    Misc.sleep(100);        // Unconditionally sleep
                    iToc -= 100;
                }
            }
            return(false);
        }
        /**
         * Reads and drops input until iToctr ms pass with nothing arriving; with 1000 it returns
         * after one quiet second.
         */
        void waitIdle(SimpleSocket sTB, int iToctr) {
            int iToc = iToctr;
            while(iToc > 0) {
                int z = getTelnetByte(sTB);
                if(z >= 0) {
                    iToc = iToctr;
                }
                else {
                    Misc.sleep(100);        // Unconditionally sleep
                    iToc -= 100;
                }
            }
        }
        /**
         * iToctr is in seconds here, so 40 allows 400 polls of 100 ms. It returns as soon as a
         * byte is available and does not consume that byte.
         */
        boolean waitSomething(SimpleSocket sTB, int iToctr) {
            int iToc = iToctr * 10;
            while(iToc > 0) {
                if(dataAvailable(sTB))
                    return(true);
                else {
                    Misc.sleep(100);        // Unconditionally sleep
                    --iToc;
                }
            }
            return(false);
        }
        /**
         * Logs in to a unit over telnet and reads the value after szKeyword from owview output,
         * also filling the serial port and GPIO lists when they are given. Every failure after
         * connecting disconnects and returns null.
         */
        String getRemoteValue(String szEth1, String szUser, String szPassword, ArrayList serialPorts, ArrayList GPIOList, ArrayList GPIOPorts, String szKeyword) {
            int iRetriesCount = 5;

            SimpleSocket sTB = null;
            // Up to 5 connection attempts with a 10 s pause after each failure, so an unreachable
            // unit costs about 50 s before discovery moves on.
            for(int cntr = 0; cntr < iRetriesCount; cntr++) {
                sTB = new SimpleSocket(szEth1, TELNETPORT);
                try {
                    sTB.connect();
                    break;
                }
                catch(Exception e) {
                    Misc.sleep(10000); // Sleep 10 seconds for a long reset
                }
            }
            // The loop always leaves sTB set, so the outcome depends on isConnected().
            if(sTB != null && sTB.isConnected()) {
                waitSomething(sTB, 40);  // 40 seconds for a long reset

                if(sTB.isConnected()) {
                    // Telnet option negotiation: refuse every option the server asks for
                    while(true) {
                        waitSomething(sTB, 20);
                        // The loop ends on the first byte that is not 0xFF, which is consumed and
                        // dropped, or on -1 after 20 s of silence.
                        if(getTelnetByte(sTB) == 0xFF) {

                            waitSomething(sTB, 20);
                            if(getTelnetByte(sTB) == 0xFD) {
                                // IAC DO <option> is answered with IAC WONT <option>
                                waitSomething(sTB, 20);
                                int z = getTelnetByte(sTB);
                                sendTelnetByte(sTB, 0xFF);
                                sendTelnetByte(sTB, 0xFC);
                                sendTelnetByte(sTB, z);
                            }
                            else
                                // Skip the option byte of any other command
                                getTelnetByte(sTB);
                        }
                        else
                            break;
                    }
                }

                if(sTB.isConnected()) {
                    // Login sequence: wait for byte 58, then send the login name and a 13; wait
                    // for byte 58 again, then send the password without a 13; then send 13 up to
                    // 20 times until byte 36 arrives. The same steps repeat for su and finish when
                    // byte 35 arrives. waitIdle drains trailing output before each send.
                    if(!wait(sTB, 58, 30000)) {
                        error(szEth1 + ": Cannot get telnet login (1)");
                        sTB.disconnect();
                        return(null);
                    }
                    else {
                        // Might still get some more
                        waitIdle(sTB, 1000);
                        sendTelnetBuf(sTB, "ateuser");
                        sendTelnetByte(sTB, 13);
                    }
                }

                if(sTB.isConnected()) {
                    if(!wait(sTB, 58, 40000)) {
                        error(szEth1 + ": Cannot get telnet pwd request");
                        sTB.disconnect();
                        return(null);
                    }
                    else {
                        waitIdle(sTB, 1000);
                        sendTelnetBuf(sTB, szPassword, false);
                        // Do not process the CR usually expected
                    }
                }

                if(sTB.isConnected()) {
                    boolean bGotPrompt = false;
                    // Each attempt sends a 13 and allows 40 s of silence for byte 36, so all 20
                    // attempts together may take up to 800 s on a unit that stays quiet.
                    for(int cntr = 0; cntr < 20; cntr++) {
                        sendTelnetByte(sTB, 13);
                        if(wait(sTB, 36, 40000)) {
                            bGotPrompt = true;
                            break;
                        }
                    }
                    if(!bGotPrompt) {
                        error(szEth1 + ": Cannot get the telnet prompt (a)");
                        sTB.disconnect();
                        return(null);
                    }
                    else {
                        waitIdle(sTB, 1000);
                        // All subsequent commands will have CR explicitly added
                        sendTelnetBuf(sTB, "su");
                        sendTelnetByte(sTB, 13);
                    }

                    if(!wait(sTB, 58, 40000)) {
                        error(szEth1 + ": Cannot get telnet pwd request");
                        sTB.disconnect();
                        return(null);
                    }
                    else {
                        waitIdle(sTB, 1000);
                        sendTelnetBuf(sTB, szPassword, false);
                        // Do not process the CR usually expected
                    }
                }

                if(sTB.isConnected()) {
                    boolean bGotPrompt = false;
                    for(int cntr = 0; cntr < 20; cntr++) {
                        sendTelnetByte(sTB, 13);
                        if(wait(sTB, 35, 40000)) {
                            bGotPrompt = true;
                            break;
                        }
                    }
                    if(!bGotPrompt) {
                        error(szEth1 + ": Cannot get the telnet prompt (a)");
                        sTB.disconnect();
                        return(null);
                    }
                    else {
                        waitIdle(sTB, 1000);
                        // All subsequent commands will have CR explicitly added
                    }
                }

                // Get the serial port list
                if(serialPorts != null) {
                    // With dynamic detection, the unit's lsoptions listing decides the ports;
                    // otherwise ttyS0 and ttyS3 are used.
                    boolean bDoWeDynamicDetect = SlateTestSetupDlg.getDynamicSerialPorts();
                    if(bDoWeDynamicDetect) {
                        // Get the serial port port list
                        sendTelnetBuf(sTB, "lsoptions");
                        sendTelnetByte(sTB, 13);
                        ArrayList ports = new ArrayList();
                        // ttyS0 is seeded first under the second word Mainboard; a modem line
                        // whose second word is Mainboard removes it like any other port.
                        ports.add("ttyS0  Mainboard");
                        int iToc = 500;                // Limited wait
                        StringBuffer szBuf5 = new StringBuffer();
                        // Reads until 500 polls of 20 ms, 10 s in all, pass with no data; each
                        // byte restarts that count. CR and LF each end a line, so CR LF gives one
                        // line plus an empty one that is ignored.
                        while(iToc > 0) {
                            if(dataAvailable(sTB)) {
                                int z = getTelnetByte(sTB);
                                switch(z) {
                                    case 10:
                                    case 13:   // End of line
                                        if(szBuf5.length() > 0) {
                                            if(szBuf5.toString().startsWith("ttyS"))
                                               ports.add(szBuf5.toString());
                                            // A modem line removes every listed port whose second
                                            // word equals the modem's second word. The i1-- keeps
                                            // the index on the element that slid into the removed
                                            // slot.
                                            if(szBuf5.toString().startsWith("modem")) {
                                               StringTokenizer st = new StringTokenizer(szBuf5.toString());
                                               if(st.countTokens() >= 2) {
                                                   st.nextToken();  // token0
                                                   String szToc = st.nextToken();
                                                   for(int i1 = 0; i1 < ports.size(); i1++) {
                                                        String szK = (String) ports.get(i1);
                                                        StringTokenizer st1 = new StringTokenizer(szK);
                                                        st1.nextToken();    // token0
                                                        String szKK = st1.nextToken();
                                                       if(szKK.equals(szToc))
                                                           ports.remove(i1--);
                                                   }
                                               }
                                            }
                                            // With dynamic GPIOs, each gpio line adds the number
                                            // after its first four characters to GPIOList. Its
                                            // slot word maps Slot-1 to Slot-3 onto /dev/ttyS3 to
                                            // /dev/ttyS5 in GPIOPorts; any other slot word adds no
                                            // port, so the two lists can differ in length.
                                            if(szBuf5.toString().startsWith("gpio")) {
                                                if(GPIOList != null) {
                                                   if(SlateTestSetupDlg.getDynamicGPIOs()) {
                                                       GPIOList.add("" + Misc.atoi(szBuf5.toString().substring(4)));
                                                       StringTokenizer st = new StringTokenizer(szBuf5.toString());
                                                       if(st.countTokens() >= 2 && GPIOPorts != null) {
                                                           st.nextToken();  // token0
                                                           String szToc = st.nextToken();
                                                           if(szToc.equalsIgnoreCase("Slot-1"))
                                                               GPIOPorts.add("/dev/ttyS3");
                                                           else if(szToc.equalsIgnoreCase("Slot-2"))
                                                               GPIOPorts.add("/dev/ttyS4");
                                                           else if(szToc.equalsIgnoreCase("Slot-3"))
                                                               GPIOPorts.add("/dev/ttyS5");
                                                       }
                                                   }
                                               }
                                            }
                                        }

                                        szBuf5.setLength(0);
                                        break;
                                    default:
                                        szBuf5.append((char) z);
                                        break;
                                }
                                iToc = 500;
                            }
                            else {
                                Misc.sleep(20);  // Poll every 20 ms
                                --iToc;
                            }
                        }
                        // Only the first word of each remaining entry, such as ttyS0, goes into
                        // serialPorts.
                        for(int i1 = 0; i1 < ports.size(); i1++) {
                            String szK = (String) ports.get(i1);
                            StringTokenizer st = new StringTokenizer(szK);
                            String szToc = st.nextToken();
                            st.nextToken();
                            serialPorts.add(szToc);
                        }
                    }
                    else {
                        serialPorts.add("ttyS0");
                        serialPorts.add("ttyS3");
                    }
                }

                // Get the I-button serial number
                sendTelnetBuf(sTB, "owview");
                sendTelnetByte(sTB, 13);
                // owview output is read the same way, with a 5 s silence limit of 250 polls of 20
                // ms. The first line starting with szKeyword returns the text after it and one
                // separator, so UnitTagNo 12345 gives 12345, provided isValidFileNamePart accepts
                // it.
                int iToc = 250;                // Limited wait
                StringBuffer szBuf4 = new StringBuffer();
                while(iToc > 0) {
                    if(dataAvailable(sTB)) {
                        int z = getTelnetByte(sTB);
                        switch(z) {
                            case 10:
                            case 13:   // End of line
                                if(szBuf4.length() > 0) {
                                    if(szBuf4.toString().startsWith(szKeyword)) {
                                        String szValue = szBuf4.substring(szKeyword.length() + 1);
                                        if(!isValidFileNamePart(szValue)) {
                                            error(szEth1 + ": Invalid serial number");
                                            sTB.disconnect();
                                            return(null);
                                        }
                                        sTB.disconnect();
                                        return(szValue);
                                    }
                                }
                                szBuf4.setLength(0);
                                break;
                            default:
                                szBuf4.append((char) z);
                                break;
                        }
                        iToc = 250;
                    }
                    else {
                        Misc.sleep(20);  // Poll every 20 ms
                        --iToc;
                    }
                }
                // If no matching line arrives within the silence limit, the session is closed and
                // null is returned.
                sTB.disconnect();
            }
            else
                error(szEth1 + ": Telnet connection cannot be made");

            return(null);
        }
    }
}
