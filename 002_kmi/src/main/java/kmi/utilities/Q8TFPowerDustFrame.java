package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.parameditor.ParamEditor;
import kmi.tools.CRC16;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SystemCall;

public class Q8TFPowerDustFrame extends JFrame {
  JPanel contentPane;
  ImageIcon image0, image1, image2;
  JTextArea textArea = new JTextArea();
  public static JScrollPane jScrollPane1 = new JScrollPane();
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);

  JButton setupButton = new JButton();
  JButton dataButton = new JButton();
  JButton crcButton = new JButton();
  JButton diagButton = new JButton();
  JButton schButton = new JButton();
  JButton pwbButton = new JButton();
  JButton aboutButton = new JButton();
  JToolBar toolBar = new JToolBar();

  JProgressBar progressBar = new JProgressBar();

  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel lowerPanel = new JPanel();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel1a = new JPanel();
  JPanel jPanel1b = new JPanel();
  JPanel jPanel2 = new JPanel();
  JLabel statusBar = new JLabel();
  JLabel unitBar = new JLabel();
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);

  // This is the production configuration file - never change this!
  private String _cfgName = null;
  public static ConfigFile _cfg = null;
  // This is the local (to this machine) configuration file
  private String _cfgLocalName = null;
  public static ConfigFile _cfgLocal = null;
  // This is the dynamic configuration file (changes every run)
  private String _rtmName = null;
  public static ConfigFile _rtm = null;

  private Q8TFPowerDustFrame _testGUI = null;

  public static JButton _startButton = new JButton();
  public static JButton _mergeButton = new JButton();

  public static String _schematicPDF = "PowerDustSchematic.pdf";
  public static String _pwbPDF = "PowerDustPWB.pdf";

  // Result codes for GUI display feedback
  static final int TEST_NORMAL = 0;
  static final int TEST_PASS = 1;
  static final int TEST_FAIL = -1;

  /**
   * Used only to scale the progress bar, and may be exceeded.
   */
  static final int KEYS_EXPECTED = 53;

  public static Object _sync = new Object();

  String _baseDir = null;

  String _version = "2.4";

  String initials = null;
  String boardSN = null;
  String reportTime = null;
  String paramsValidated = null;
  /**
   * Idle-poll counter of the read thread, shared with mergeButton, which sets it to 200 to end a
   * read at its next idle poll.
   */
  int count = 0;
  /**
   * Command letters shown in the result tooltips, indexed by chIdx in updateGUIDisplay.
   */
  String CMDS = "ABCDEFGHIJKLMNOPQRSTUVXYZabcdefghijklmnpqrstuvwx";
  /**
   * Sized 100, but only indexes 0..49 are filled and searched.
   */
  String[] TPnumb = new String[100];
  String[] TPname = new String[100];
  String[] TPschp = new String[100];

  /**Construct the frame*/
  public Q8TFPowerDustFrame() {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
      // Set only after jbInit succeeds. ParamEditor uses it as its parent.
      _testGUI = this;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void progress(int percent, Color c) {
    progressBar.setValue(percent);
    progressBar.setForeground(c);
  }

  /**Component initialization*/
  private void jbInit() throws Exception {


    GUI.setIconFile("kmilogo.gif");

    GUI.setGUIObject(this);
    setIconImage(Toolkit.getDefaultToolkit().getImage(Q8TFPowerDustFrame.class.getResource("kmilogo.gif")));
    image0 = new ImageIcon(Q8TFPowerDustFrame.class.getResource("Wizard.gif"));
    image1 = new ImageIcon(Q8TFPowerDustFrame.class.getResource("help.gif"));
    image2 = new ImageIcon(Q8TFPowerDustFrame.class.getResource("open.gif"));

    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 800));
    this.setTitle("Q8TFPowerDust");

    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    setupButton.setIcon(image0);
    setupButton.addActionListener(new Q8TFPowerDustFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup Q8 Test");
    dataButton.setIcon(image2);
    dataButton.addActionListener(new Q8TFPowerDustFrame_dataButton_actionAdapter(this));
    dataButton.setToolTipText("Data folder");
    crcButton.addActionListener(new Q8TFPowerDustFrame_crcButton_actionAdapter(this));
    crcButton.setText("CRC");
    crcButton.setToolTipText("CRC Validate the configuration file");
    diagButton.addActionListener(new Q8TFPowerDustFrame_diagButton_actionAdapter(this));
    diagButton.setText("DIAG");
    diagButton.setToolTipText("Diagnosis mode");
    schButton.addActionListener(new Q8TFPowerDustFrame_schButton_actionAdapter(this));
    schButton.setText("Schematic");
    schButton.setToolTipText("Open PDF of the Schematic");
    pwbButton.addActionListener(new Q8TFPowerDustFrame_pwbButton_actionAdapter(this));
    pwbButton.setText("PWB");
    pwbButton.setToolTipText("Open PDF of the PWB");
    aboutButton.setIcon(image1);
    aboutButton.addActionListener(new Q8TFPowerDustFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    _startButton.addActionListener(new Q8TFPowerDustFrame_startButton_actionAdapter(this));
    _startButton.setText("Run Test");
    _startButton.setToolTipText("Test Power/Dust board via the test fixture");
    _mergeButton.addActionListener(new Q8TFPowerDustFrame_mergeButton_actionAdapter(this));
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
    toolBar.add(dataButton);
    toolBar.addSeparator();
    toolBar.add(crcButton);
    toolBar.addSeparator();
    toolBar.add(diagButton);
    toolBar.addSeparator();
    toolBar.add(schButton);
    toolBar.addSeparator();
    toolBar.add(pwbButton);
    toolBar.addSeparator();
    toolBar.add(aboutButton);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);

    contentPane.add(lowerPanel, BorderLayout.SOUTH);
    lowerPanel.setLayout(borderLayout2);
    jPanel1a.setLayout(new FlowLayout(FlowLayout.LEFT));
    jPanel1a.add(unitBar);
    progressBar.setPreferredSize(new Dimension(550, 30));
    TitledBorder titled = BorderFactory.createTitledBorder("Test Progress");
    jPanel1b.setBorder(titled);
    jPanel1b.setLayout(new FlowLayout(FlowLayout.LEFT));
    jPanel1b.add(progressBar);
    progressBar.setStringPainted(true);
    progress(0, Color.blue);
    jPanel1.setLayout(new BorderLayout());
    jPanel1.add(jPanel1a, BorderLayout.NORTH);
    jPanel1.add(jPanel1b, BorderLayout.CENTER);
    jPanel2.setLayout(flowLayout1);
    jPanel2.add(_startButton);
    jPanel2.add(_mergeButton);
    jPanel2.add(statusBar);
    lowerPanel.add(jPanel1, BorderLayout.NORTH);
    lowerPanel.add(jPanel2, BorderLayout.SOUTH);

    // Closing runs through SymWindow and a Yes/No prompt instead of closing directly.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    SymWindow aSymWindow = new SymWindow(this);
    this.addWindowListener(aSymWindow);

    // Initialize with the local configuration file (in users home directory)
    _baseDir = System.getProperty("user.dir");

    _cfgLocalName = System.getProperty("user.home") + File.separatorChar + "Q8TFPowerDustLocal.cfg";
    boolean exists = new File(_cfgLocalName).exists();
    // A missing local file is only reported. Startup goes on with an empty ConfigFile and the
    // defaults below.
    if (!exists)
      GUI.error("Q8TFPowerDustLocal.cfg does not exist!\n" +
                "Create it with Setup --> Fixture");

    _cfgLocal = new ConfigFile(_cfgLocalName);
    if (exists)
      _cfgLocal.read();

    String comPort = _cfgLocal.getValue("COM", "COM13");
    setTitle("Q8TFPowerDust (" + comPort + ")");

    // CFGFile in the local file overrides the default limit file in the home directory.
    _cfgName = _cfgLocal.getValue("CFGFile");
    if (_cfgName == null)
      _cfgName = System.getProperty("user.home") + File.separatorChar + "Q8TFPowerDust.cfg";
    if (!new File(_cfgName).exists()) {
      GUI.error(_cfgName + " does not exist!");
      // Without a limit file no test can be judged, so startup stops here.
      System.exit(1);
    }

    _cfg = new ConfigFile(_cfgName);
    _cfg.read();

    _rtmName = System.getProperty("user.home") + File.separatorChar + "Q8TFPowerDustRTM.cfg";
    exists = new File(_rtmName).exists();
    _rtm = new ConfigFile(_rtmName);
    if (exists)
      _rtm.read();
    // Initialize some stuff in the RTM
    _rtm.setValue("LASTINITIALSTIME", "0");
    _rtm.setValue("LASTBOARDTIME", "0");
  }

  // Asks before exiting when the window is closed
  void TesterFrame_windowClosing(WindowEvent e) {
    try {
      exitApplication();
    }
    catch (Exception ex) {
    }
  }

  void exitApplication() {
    // Answering No leaves the window open and running.
    if (GUI.getYesNo("Exit the Tester program?", "Really??")) {
      this.setVisible(false);
      this.dispose();
      System.exit(0);
    }
  };
  //File | Exit action performed

  public void fileExit_actionPerformed(ActionEvent e) {
    // Exits without the confirmation used for window closing.
    System.exit(0);
  }

  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
  }

 /**
  * Static CRC verification routine.
  * @param cfgName The name of the (text) file which has a CRC header
  * @param commentArrowHead The header string ";" or "#" designating a commented line
  * @return Status of CRC verification (if null, passed, otherwise an error message or *xxx if under development)
  */
 public static String crcCheck(String cfgName, String commentArrowHead) {
   // Returns null when the first line is a valid CRC header and matches the CRC of the body.
   // Returns "" when the file is missing or cannot be read. Returns a text starting with "*" for a
   // "debug" header, and any other text for every other failure.
   String rval = null;
   if (!new File(cfgName).exists())
     return "";     // Don't complain about it, just pass it through
   int calcCRC;
   int inCRC = 0;
   CRC16 crc = new CRC16();
   boolean foundCRC = false;
   boolean firstLine = true;
   Vector lines = new Vector();
   try {
     BufferedReader in = new BufferedReader(new FileReader(cfgName));
     String line;
     while ( (line = in.readLine()) != null) {
       if (firstLine) { // Make sure CRC precedes everything else
         // The first line must start with the given prefix directly followed by "CRC" and carry
         // the value crcSet writes, such as "#CRC 1A2B". A blank first line or a leading comment
         // fails here.
         if (line.startsWith(commentArrowHead + "CRC")) {
           StringTokenizer st = new StringTokenizer(line);
           // The header must be exactly two whitespace-separated tokens, so a trailing comment on
           // the CRC line makes it malformed.
           if (st.countTokens() == 2) {
             String s = st.nextToken();
             s = st.nextToken();
             if (s.equalsIgnoreCase("debug"))
               rval = "*" + cfgName + " is under development and is not released!";
             else
               inCRC = Misc.htoi(s);
             foundCRC = true;
           }
           else
             rval = "Malformed CRC line at " + cfgName;
         }
         else
           rval = "CRC value is not first line of " + cfgName;
       }
       else if (!line.startsWith(";") && !line.startsWith("#"))
         lines.add(line);
       firstLine = false;
     }
     in.close();
     // Now compute the CRC for the stored lines
     for (int idx = 0; idx < lines.size(); ++idx) {
       String l = (String) lines.get(idx);
       byte[] b = l.getBytes();
       for (int i = 0; i < b.length; ++i)
         crc.update(b[i]);
     }
   }
   catch (IOException ioe) {
     // An unreadable file gives the same "" as a missing one, which startButton treats as fatal.
     return "";
   }
   // Give mismatch warning
   if (rval == null) { // Rest of file was read, crc checked
     // A "debug" header already set rval, so such a file is never compared and always comes back
     // with the "*" text.
     if (foundCRC) {
       calcCRC = crc.value();
       if (inCRC != calcCRC)
         rval = "CRC mismatch in " + cfgName;
     }
     else
       rval = "CRC not found in " + cfgName;
   }
   return rval;
 }

 /**
  * Action button to run the Power/Dust test fixture (Q8TF)
  */
 void startButton_actionPerformed(ActionEvent e) {
   String s = _cfgLocal.getValue("TestDir");
   if (s == null || !new File(s).exists()) {
     GUI.error("Test Directory does not exist");
     return;
   }

   paramsValidated = "Valid";
   // Validate the parameter file
   s = crcCheck(_cfgName, "#");
   if (s != null) {
     // "" means the file was missing or unreadable, since crcCheck returns it for both.
     if (s.equals(""))  { // This is a fatal error
       GUI.error("Config file could not be opened");
       System.exit(1);
     }
     else if (s.startsWith("*")) { // Engineering mode
       GUI.info(s.substring(1));
       // Engineering files still run. The text is stored in each report's "Parameters" entry.
       paramsValidated = s.substring(1); // remove *
     }
     else {
       GUI.warning("Unverified parameters: " + s);
       paramsValidated = s;
     }
   }

   long lasttime = _rtm.getLong("LASTINITIALSTIME", 0);
   // 43200000 ms = 12 h x 3600 s x 1000. The stamp is rewritten on every run, so the window counts
   // from the last run, not the first entry.
   if (System.currentTimeMillis() < lasttime + 43200000) // Use same initials past 12 hours
     initials = _rtm.getValue("INITIALS");
   else
     initials = null;
   if (initials == null) {
     initials = GUI.getString("Enter your initials here", "Who are you?");
     if (initials == null)
       return;
   }
   _rtm.setValue("INITIALS", initials);
   _rtm.setValue("LASTINITIALSTIME", "" + System.currentTimeMillis());

   lasttime = _rtm.getLong("LASTBOARDTIME", 0);
   // 900000 ms = 15 min x 60 s x 1000.
   if (System.currentTimeMillis() < lasttime + 900000) // Use same boardSN past 15 minutes
     boardSN = _rtm.getValue("BOARDSN");
   else
     boardSN = null;
   if (boardSN == null) {
     boardSN = GUI.getString("Enter Power/Dust SN here", "UUT?");
     if (boardSN == null)
       return;
   }
   // The voltage is only shown as a reminder and is never checked against the fixture.
   s = _cfgLocal.getValue("SupplyVoltage", "13.2V"); // Default is 13.2 volts
   GUI.warning("Verify the Power Supply is set to " + s);
   _rtm.setValue("BOARDSN", boardSN);
   _rtm.setValue("LASTBOARDTIME", "" + System.currentTimeMillis());

   // The data records have the time appended to them
   reportTime = "NA";

   (new Thread(new Runnable() {
     // The read loop can poll for many seconds, so it runs on its own thread rather than on the
     // event thread that called this handler.
     public void run() {
       SwingUtilities.invokeLater(new Runnable() {
         public void run() {
           unitBar.setText("Reading...");
           _startButton.setEnabled(false);
           progress(0, Color.blue);
           updateGUIDisplay(jScrollPane1, null, null);
         }
       });
       DataConnection _conn = new SimpleSerialPort(_cfgLocal.getValue("COM", "COM13"), 115200, "8N1N");
       try {
         _conn.connect();
         OutputStream _out = _conn.getOutputStream();
         _out.write(".".getBytes());
         int I2Cfound = 0;
         int ndx = 0;
         int colIdx = 0;
         count = 0;
         boolean inSymbol = true;
         byte[] b1 = new byte[256];
         byte[] b2 = new byte[256];
         ArrayList names = new ArrayList();
         ArrayList values = new ArrayList();
         while (true) {
           if (_conn.getInputStream().available() > 0) {
             int i = _conn.getInputStream().read();
             if (i >= 0) {
               switch ( (byte) i) {
                 case '=':
                   inSymbol = false;
                   break;
                 case ' ':
                   break;
                 case '\r':
                 case '\n':
                   // A record is "NAME=VALUE" ended by CR or LF, with spaces dropped anywhere.
                   // CRLF pairs and lines without '=' leave colIdx at 0 and add nothing. The first
                   // '=' switches to the value, and further '=' characters are dropped.
                   if (ndx > 0 && colIdx > 0) {
                     String symbol = new String(b1, 0, ndx);
                     if (symbol.equals("KVMODE")) {
                       // This continue restarts the while loop and skips the buffer reset and the
                       // "count = 0" below. count stays above 60, so the loop ends at the first
                       // poll that finds no byte waiting.
                       count = 200;  // Indicates maintenance mode
                       continue;
                     }
                     String value = new String(b2, 0, colIdx);
                     System.out.println(symbol + " = " + value);
                     names.add(symbol);
                     values.add(value);
                     // SN is the only record that adds UUT SN, TECH and TESTED and sets
                     // reportTime. Without it the report file name ends in "_NA".
                     if (symbol.equals("SN")) {  // Special cases
                       names.add("UUT SN");
                       values.add(boardSN);
                       names.add("TECH");
                       values.add(initials);
                       Calendar tim = Calendar.getInstance();
                       Date now = new Date(System.currentTimeMillis());
                       tim.setTime(now);
                       // Calendar.MONTH is zero-based, hence the +1 here and for sm.
                       String date = (tim.get(Calendar.MONTH) + 1) + "/" + tim.get(Calendar.DAY_OF_MONTH) + "/" +
                           tim.get(Calendar.YEAR);
                       String sy = "" + tim.get(Calendar.YEAR);
                       while (sy.length() < 4)
                         sy = "0" + sy;
                       String sm = "" + (tim.get(Calendar.MONTH) + 1);
                       while (sm.length() < 2)
                         sm = "0" + sm;
                       String sd = "" + tim.get(Calendar.DAY_OF_MONTH);
                       while (sd.length() < 2)
                         sd = "0" + sd;
                       // The year is padded to 4 digits and month and day to 2, so month index 2
                       // and day 7 become "03" and "07" in this YYYYMMDD string.
                       reportTime = sy + sm + sd;
                       names.add("TESTED");
                       values.add(date);
                     }
                     if (symbol.startsWith("I2C"))
                       ++I2Cfound;
                   }
                   // Progress is scaled to KEYS_EXPECTED. For example, 26 names give 26*100/53 =
                   // 49%. The cap is needed because the SN record adds three extra names.
                   int p = names.size()*100/KEYS_EXPECTED;
                   if (p > 100)
                     p = 100;
                   progress(p, Color.blue);
                   ndx = 0;
                   colIdx = 0;
                   inSymbol = true;
                   break;
                 default:
                   if (inSymbol) {
                     // b1 and b2 hold 256 bytes each, so a longer symbol or value throws
                     // ArrayIndexOutOfBoundsException. The catch below reports it as a COM port
                     // failure.
                     b1[ndx++] = (byte) i;
                   } else {
                     b2[colIdx++] = (byte)i;
                   }
                   break;
               }
               count = 0;
             }
           } else {
             Misc.sleep(250);
             count++;
             if (count > 60) {  // 15 seconds of no activity triggers exit
               break;
             }
           }
         }
         // When no I2C record arrived, a placeholder row is added so the report and the CSV still
         // carry an I2CS column.
         if (I2Cfound == 0) {
           names.add("I2CS");
           values.add("NONE");
         }
         unitBar.setText("Idle");
         progress(100, Color.blue);
         updateGUIDisplay(jScrollPane1, names, values);
         // TestDir is joined without a separator, so its configured value must end with one. The
         // same SN tested on the same day produces the same file name.
         String fn = _cfgLocal.getValue("TestDir", "C:\\Temp\\") + "Q8_PDBoard_" +
             boardSN + "_" + reportTime + ".cfg";
         ConfigFile cf = new ConfigFile(fn);
         for (int idx = 0; idx < names.size(); ++idx) {
           String nam = (String) names.get(idx);
           String val = (String) values.get(idx);
           // Values outside the limits are flagged with a "!_" prefix in the local report
           double max = _cfg.getDouble(nam+"_MAX", -5000);
           double min = _cfg.getDouble(nam+"_MIN", -5000);
           if (max < -1000 || min < -1000) {
             if (nam.equalsIgnoreCase("I2CS")) {
               int i = Misc.atoi(val);
               // I2CS has no limits in _cfg but is flagged when fewer than 4 devices were counted.
               if (i < 4)
                 cf.setValue(nam, "!_>" + val);
               else
                 cf.setValue(nam, val);
             }
             else
               cf.setValue(nam, val);
             continue;
           }
           double v = Misc.atod(val);
           // "!_>" marks a value below its minimum and "!_<" one above its maximum. With limits
           // 3.2 to 3.4, a value of 3.1 is written as "!_>3.1".
           if (v < min)
             cf.setValue(nam, "!_>" + val);
           else if (v > max)
             cf.setValue(nam, "!_<" + val);
           else
             cf.setValue(nam, val);
         }
         // This records whether the limit file passed its CRC check, or the reason it did not.
         cf.setValue("Parameters", paramsValidated);
         cf.write();
         cf = null;
         _conn.disconnect();
         _conn = null;
       }
       catch (Exception ioe) {
         if (_conn != null)
           _conn.disconnect();
         String sy = "Cannot open COM port: " + ioe.toString();
         GUI.error(sy);
         unitBar.setText("Error");
       }
       // Reached after both success and failure, so the Run button is always re-enabled when the
       // thread ends.
       _startButton.setEnabled(true);
     }
   })).start();
 }

 /**
  * The merge button merges all unabsorbed result (.cfg) files from the test directory into the CSV file.
  */
 void mergeButton_actionPerformed(ActionEvent e) {
    String fn = _cfgLocal.getValue("CSVFile");
    if (fn == null) {
      GUI.error("No CSV specified");
      return;
    }
    // This decides whether the CSV is appended to or created with a header row.
    boolean exists = new File(fn).exists();
    String s = _cfgLocal.getValue("TestDir");
    if (s == null || !new File(s).exists()) {
      GUI.error("Test Directory does not exist");
      return;
    }
    File file = new File(s);
    // Runs only after TestDir is known to exist, so it creates nothing here.
    file.mkdirs();
    File[] arr = file.listFiles();                    // Scan the test directory for valid .cfg file
    for (int idx = 0; idx < arr.length; ++idx) {
      String name = arr[idx].getName();
      // Matches any name containing ".cfg" past its first character, including names where it is
      // not the extension.
      if (name.indexOf(".cfg") > 0) {
        try {
          ConfigFile cf = new ConfigFile(s+name);
          cf.read();
          // Files flagged by an earlier merge are skipped, so each report adds at most one CSV
          // row.
          if (cf.getBoolean("ABSORBED", false))
            continue;
          String[] keys = new String[cf.size()];
          String[] values = new String[cf.size()];
          int cidx = 0;
          Enumeration enumer = cf.getTags();
          while (enumer.hasMoreElements()) {
            String sy = (String) enumer.nextElement();
            keys[cidx] = sy;
            values[cidx] = cf.getValue(sy);
            ++cidx;
          }
          // Move the required entries to the front
          String sy, sz;
          // Fixed columns 0..4 are UUT SN, SN, CAL, TECH and TESTED, each swapped in as it is
          // found. The file must hold at least five keys, or the swaps index past the arrays with
          // an exception the IOException catch does not take.
          for (int idx2 = 0; idx2 < cf.size(); ++idx2) {
            if (keys[idx2].equalsIgnoreCase("UUT SN")) {
              sy = values[idx2]; sz = keys[idx2];
              values[idx2] = values[0]; values[0] = sy;
              keys[idx2] = keys[0]; keys[0] = sz;
            }
            if (keys[idx2].equalsIgnoreCase("SN")) {
              sy = values[idx2]; sz = keys[idx2];
              values[idx2] = values[1]; values[1] = sy;
              keys[idx2] = keys[1]; keys[1] = sz;
            }
            if (keys[idx2].equalsIgnoreCase("CAL")) {
              sy = values[idx2]; sz = keys[idx2];
              values[idx2] = values[2]; values[2] = sy;
              keys[idx2] = keys[2]; keys[2] = sz;
            }
            if (keys[idx2].equalsIgnoreCase("TECH")) {
              sy = values[idx2]; sz = keys[idx2];
              values[idx2] = values[3]; values[3] = sy;
              keys[idx2] = keys[3]; keys[3] = sz;
            }
            if (keys[idx2].equalsIgnoreCase("TESTED")) {
              sy = values[idx2]; sz = keys[idx2];
              values[idx2] = values[4]; values[4] = sy;
              keys[idx2] = keys[4]; keys[4] = sz;
            }
          }

          // Now beautify the order by symbol name (alphabetical) from symbol 5)
          boolean sorting = true;
          while (sorting) {
            sorting = false;
            // Columns from index 5 on are bubble-sorted with the case-sensitive compareTo, so
            // upper-case names sort before lower-case ones.
            for (int idx2 = 5; idx2 < cf.size()-1; ++idx2) {
              if (keys[idx2].compareTo(keys[idx2+1]) > 0) {
                sorting = true;
                sy = values[idx2]; sz = keys[idx2];
                values[idx2] = values[idx2+1]; values[idx2+1] = sy;
                keys[idx2] = keys[idx2+1]; keys[idx2+1] = sz;
              }
            }
          }

          // Now append the result to the CSV file, adding a header line if the file is new
          BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(fn, exists));
          // The header comes from the first unflagged file of a new CSV. Later rows line up only
          // if every file has the same key set.
          if (!exists) {
            String out = "";
            for (cidx = 0; cidx < cf.size(); ++cidx) {
              if (cidx != 0)
                out += ",";
              out += "\" "+keys[cidx] + "\""; // Embedded quotes allow proper spreadsheet parsing
            }
            bw.write(out.getBytes());
            bw.write("\r\n".getBytes());
            // After the header, later files in the same pass append instead of truncating.
            exists = true;
          }
          String out = "";
          for (cidx = 0; cidx < cf.size(); ++cidx) {
            if (cidx != 0)
              out = out + ",";
            // Values are written unquoted, so a value containing a comma shifts the later columns.
            out += values[cidx];
          }
          bw.write(out.getBytes());
          bw.write("\r\n".getBytes());
          bw.close();
          bw = null;
          // The flag is stored only after the row is appended. A failure between the two leaves
          // the file unflagged, and it is merged again next time.
          cf.setValue("ABSORBED", "true");  // Inhibit second absorbtion
          cf.write();
          cf = null;
        }
        catch (IOException ioe) {
          System.out.println("Problem with CSV absorb: " + ioe.toString());
        }
      }
    }
     // Now require a new serial number
    count = 200;
    boardSN = null;
    _rtm.setValue("LASTBOARDTIME", "0");
    GUI.info("CSV Merge complete");
  }

/**
 * If the Setup button is clicked, the selected configuration file
 * (in ped format) is passed to the parameter editor for interactive editing.
 * @param e ActionEvent
 */
  void setupButton_actionPerformed(ActionEvent e) {
    // Both .ped files are looked up in the working directory, not the home directory.
    if (!new File("Q8TFPowerDust.ped").exists()) {
      GUI.error("Q8TFPowerDust.ped does not exist!");
      return;
    }
    if (!new File("Q8TFPowerDustLocal.ped").exists()) {
      GUI.error("Q8TFPowerDustLocal.ped does not exist!");
      return;
    }

    String[] labels = new String[] { "Fixture", "Limits" };
    String cmd = GUI.getChoice("Select Configuration to edit", "Select", labels, null);
    if (cmd == null) {
      System.err.println("* No Configuration selected");
      return;
    }
    if (cmd.equalsIgnoreCase("Limits")) {
      String s = GUI.getString("Parameters are password protected", "Password?");
      if (s == null || !s.equals("OKtoModify")) {
        GUI.error("Not authorized");
        return;
      }

      // Read the CRC and date line of the existing config file, if any is found
      String crcLine = null;
      String dateLine = null;
      try {
        BufferedReader in = new BufferedReader(new FileReader(_cfgName));
        String line;
        int lc = 0;
        while ((line = in.readLine()) != null) {
          ++lc;
          // Only the first two lines are examined, and reading stops at the first line that is
          // neither #CRC nor #DATE.
          if (lc > 2)
            break;
          if (line.startsWith("#CRC"))
            crcLine = line;
          else if (line.startsWith("#DATE"))
            dateLine = line;
          else
            break;
        }
        in.close();
        in = null;
      }
      catch (IOException e1) {
        e1 = null;
      }

      ParamEditor pe = new ParamEditor(_testGUI, "Q8 Power/Dust TF Limit Parameters",
                                       "Q8TFPowerDust.ped", _cfgName);
      if (pe.isCancelled()) {
        pe = null;
        return;
      }
      pe = null;

      // Reinsert the original CRC and date lines at the top of the edited file
      try {
        // Both header lines must have been found. Otherwise the editor's output is left exactly as
        // written.
        if (crcLine != null && dateLine != null) {
          Vector lines = new Vector();
          // Now read the config file
          BufferedReader in = new BufferedReader(new FileReader(_cfgName));
          String line;
          while ((line = in.readLine()) != null) {
            lines.add(line);
          }
          in.close();
          in = null;
          // Now write the config file back out, with the crcLine, dateLine
          // followed by the remaining lines without CRC and date lines
          BufferedWriter out = new BufferedWriter(new FileWriter(_cfgName));
          // The old CRC value is put back unchanged, so changed limits fail crcCheck until a new
          // CRC is set with the CRC button.
          out.write(crcLine);
          out.newLine();
          out.write(dateLine);
          out.newLine();
          for (int idx = 0; idx < lines.size(); ++idx) {
            line = (String) lines.get(idx);
            if (line.startsWith("#CRC") || line.startsWith("#DATE"))
              continue;
            out.write(line);
            out.newLine();
          }
          out.close();
          out = null;
        }
        // Reloads the limits so the next run uses the edited values.
        _cfg.read();
      }
      catch (IOException ioe) {
        ;
      }
    }
    else {
      ParamEditor pe = new ParamEditor(_testGUI, "Q8 Power/Dust TF Fixture Parameters",
                                       "Q8TFPowerDustLocal.ped", _cfgLocalName);
      if (pe.isCancelled()) {
        pe = null;
        return;
      }
      pe = null;
      try {
        _cfgLocal.read();
        String comPort = _cfgLocal.getValue("COM", "COM13");
        setTitle("Q8TFPowerDust (" + comPort + ")");

        // The fixture file may point CFGFile elsewhere, so the limit file is resolved and loaded
        // again.
        _cfgName = _cfgLocal.getValue("CFGFile");
        if (_cfgName == null)
          _cfgName = System.getProperty("user.home") + File.separatorChar + "Q8TFPowerDust.cfg";
        if (!new File(_cfgName).exists()) {
          GUI.error(_cfgName + " does not exist!\n" +
                    "Defaulted to user directory default");
          _cfgLocal.setValue("CFGFile", "");
          System.exit(1);
        }

        _cfg = new ConfigFile(_cfgName);
        _cfg.read();
      }
      catch (IOException ie) {;}
    }
  }

  /**
   * Help message box
   * @param e ActionEvent
   */
  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("Q8TFPowerDust" + " - v" + _version +
              "\nCopyright (c) 2006-2020, Sample Instruments Corp.");
  }

  /**
   * Command line call to access the Windows "explorer" application.
   * @param e ActionEvent passed in
   */
  void dataButton_actionPerformed(ActionEvent e) {
    {
      String s = _cfgLocal.getValue("TestDir");
      if (s == null || !new File(s).exists()) {
        GUI.error("Test Directory does not exist");
        return;
      }
    }
    try {
      // waitFor blocks the event thread until the explorer process exits.
      Runtime.getRuntime().exec("explorer " + _cfgLocal.getValue("TestDir", "C:\\Temp\\")).waitFor();
    }
    catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  }

 /**
  * Static CRC setting routine.  Existing CRC and DATE lines are replaced,
  * all other lines are preserved.
  * @param cfgName The name of the (text) file which has a CRC header
  * @param releaseDate The date to put into the CRC data field
  * @param version A text string to put into the CRC version field
  * @return Status of CRC setting (if null, passed, otherwise an error message)
  */
 public static String crcSet(String cfgName, String releaseDate, String version) {
   String rval = null;
   String arrowHead = "#";
   File file = new File(cfgName);
   if (!file.exists())
     return cfgName + " does not exist";
   if (!file.canWrite())
     return cfgName + " is read only";
   Vector lines = new Vector();
   boolean headerFound = false;
   try {
     BufferedReader in = new BufferedReader(new FileReader(cfgName));
     String line;
     while ( (line = in.readLine()) != null) {
       // The prefix of an existing CRC header wins. Otherwise the last comment prefix seen in the
       // file wins, "#" when the file has none. It is used for both the header and the CRC exclusion.
       if (!headerFound) {
         if (line.startsWith(";"))
           arrowHead = ";";
         if (line.startsWith("#"))
           arrowHead = "#";
         if (line.startsWith(arrowHead + "CRC"))
           headerFound = true;
       }
       lines.add(line);
     }
     in.close();
   }
   catch (IOException ioe) {
     return cfgName + ioe.toString();
   }
   // Calculate the CRC for the stored lines in the Vector
   CRC16 crc = new CRC16();
   String dat = arrowHead + "DATE: " + releaseDate + ", VER: " + version;
   for (int idx = 0; idx < lines.size(); ++idx) {
     String line = (String) lines.get(idx);
     // Comment lines of either prefix, including any old CRC and DATE lines, stay out of the CRC,
     // as in crcCheck.
     if (line.startsWith(";") || line.startsWith("#"))
       continue;
     byte[] b = line.getBytes();
     for (int i = 0; i < b.length; ++i)
       crc.update(b[i]);
   }
   BufferedWriter out;
   // Now write the data to the same filename as originally found
   try {
     out = new BufferedWriter(new FileWriter(cfgName));
     // Written as a 4-digit hex token after prefix+"CRC", the two-token form crcCheck expects on
     // the first line.
     out.write(arrowHead + "CRC " + Misc.toHex(crc.value(), 4));
     out.newLine();
     out.write(dat);
     out.newLine();
     for (int idx = 0; idx < lines.size(); ++idx) {
       String line = (String) lines.get(idx);
       if (line.startsWith(arrowHead+"CRC") || line.startsWith(arrowHead+"DATE"))
         continue;
       out.write(line);
       out.newLine();
     }
   }
   catch (IOException ioe) {
     out = null;
     return cfgName + ioe.toString();
   }
   // A failed close is ignored and still reports success.
   try {
     out.close();
   }
   catch (IOException ioe) {
   }
   out = null;
   return rval;
 }

 /**
  * CRC set calculation button.  If clicked, it asks for a password, then
  * asks for a date string and then asks for a version string, and rewrites
  * the CRC header of the config file.
  * @param e The ActionEvent passed through here.
  */
  void crcButton_actionPerformed(ActionEvent e) {
    if (_cfgName == null || !(new File(_cfgName).exists())) {
      GUI.error("Config file does not exist");
      return;
    }
    String s = GUI.getString("CRC updates are password protected", "Password?");
    if (s == null || !s.equals("OKtoSetCRC")) {
      GUI.error("Not authorized");
      return;
    }
    String rel = GUI.getString("Use this form: YYYY/MM/DD", "Release date");
    if (rel == null) {
      return;
    }
    String vers = GUI.getString("Version information", "Identification");
    if (vers == null) {
      return;
    }

    // Now process the config file and reset the CRC and release date
    s = crcSet(_cfgName, rel, vers);
    if (s != null) {
      GUI.error(s);
    }
  }

  /**
   * Action button is used to display the schematic in a PDF file as hardcoded by _schematicPDF
   * @param e The ActionEvent passed through here.
   */
  void schButton_actionPerformed(ActionEvent e) {
    if (new File(_schematicPDF).exists()) {
      try {
        String cmd[] = new String[3];
        // rundll32 with url.dll,FileProtocolHandler opens the PDF in the default Windows viewer.
        // The path is relative to the working directory.
        cmd[0] = "rundll32";
        cmd[1] = "url.dll,FileProtocolHandler";
        cmd[2] = _schematicPDF;
        SystemCall.run(cmd, false);
      }
      catch (Exception ex) {
        GUI.error("Can't start viewer for " + _schematicPDF + ": " + ex);
      }
    }
    else
      GUI.error(_schematicPDF + " file was not found!");
  }

  /**
   * Action button is used to display the PWB layout in a PDF file as hardcoded by _pwbPDF
   * @param e The ActionEvent passed through here.
   */
  void pwbButton_actionPerformed(ActionEvent e) {
    if (new File(_pwbPDF).exists()) {
      try {
        String cmd[] = new String[3];
        cmd[0] = "rundll32";
        cmd[1] = "url.dll,FileProtocolHandler";
        cmd[2] = _pwbPDF;
        SystemCall.run(cmd, false);
      }
      catch (Exception ex) {
        GUI.error("Can't start viewer for " + _pwbPDF + ": " + ex);
      }
    }
    else
      GUI.error(_pwbPDF + " file was not found!");
  }

  /**
   * Diagnosis button displays simple dialog offering TF command codes to be sent
   * to the TF.  The response line is just echoed raw to the out screen.
   * @param e The ActionEvent passed through here.
   */
  void diagButton_actionPerformed(ActionEvent e) {
    int max;
    int i, j, b;
    boolean got;
    byte[] b1 = new byte[256];
    byte[] b2 = new byte[256];
    SimpleSerialPort _conn = null;

    _conn = new SimpleSerialPort(_cfgLocal.getValue("COM", "COM13"), 115200, "8N1N");
    try {
      _conn.connect();
      while (true) {
        String s = GUI.getString("Enter TF command code", "Code");
        if (s == null) // Cancel request
          break;
        // Input that is not exactly one character sends nothing but still waits for a response
        // line.
        if (s.length() == 1) {
          char ch = s.charAt(0);
          if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
            _conn.getOutputStream().write(s.getBytes());
          else {
            GUI.error("Invalid input");
            continue;
          }
        }
        // Display the first response line, waiting up to 10 seconds of idle time
        j = 0;
        max = 0;

        got = false;
        // j counts idle polls of 250 ms and is reset by any byte. The break after 40 leaves only
        // this wait, and the prompt returns.
        while (!got) {
          if (_conn.getInputStream().available() > 0) {
            i = _conn.getInputStream().read();
            if (i >= 0) {
              switch ( (byte) i) {
                case '\r':
                case '\n':
                  if (max>0) {
                    String sx = new String(b2, 0, max);
                    // The response goes to standard output, not to the window.
                    System.out.println(sx);
                    got = true;
                  }
                  break;
                default:
                  // max has no bound, so a response line over 256 bytes overflows b2.
                  b2[max++] = (byte) i;
                  break;
              }
              j = 0;
            }
            else {
              Misc.sleep(250);
              ++j;
              if (j > 40)
                break;
            }
          }
          else {
            Misc.sleep(250);
            ++j;
            if (j > 40)
              break;
          }
        }
      }
    }
    catch (Exception ioe) {
      String sy = "Cannot open COM port: " + ioe.toString();
      GUI.error(sy);
    }
    if (_conn != null)
      _conn.disconnect();
    _conn = null;
  }

  /**
   * Checks a string and returns it only if it is a valid ASCII representation
   * of a number.  Can be forced to accept signs or to only accept unsigned.
   * @param s String to be validated
   * @param sign True if the string is allowed to contain '+' or '-' signs.
   * @return If OK the string is returned, else null
   */
  String validateNumber(String s, boolean sign) {
    char c;
    // An empty string passes. Signs and dots are accepted in any position and any number, so
    // "1.2.3" and "5-" are returned as valid.
    for (int i = 0; i < s.length(); ++i) {
      c = s.charAt(i);
      // Only 0-9 or '.' are allowed.  Also '+' or '-' are allowed if sign is set
      if ( (c < '0' || c > '9') && (c != '.' && (!sign || (c != '-' && c != '+'))))
        return null;
    }
    return s;
  }

  /**
   * Convert 13-digit millisecond time value into calendar date &amp; month string.
   * @param t Millisecond clock value
   * @param local If true, use local time, else GMT time
   * @return Calendar string of date and time
   */
  public static String convertTime(long t, boolean local) {
    // A zero time means "never set" and is shown as "none", not as the epoch.
    if (t == 0)
      return "none";
    GregorianCalendar tim;
    if (local)
      tim = new LocalCalendar(t);
    else
      tim = new GMTCalendar(t);
    StringBuffer s = new StringBuffer();
    // Three letters per month in the packed string. For example, MONTH 2 gives sub 6 and "Mar".
    int sub = tim.get(Calendar.MONTH) * 3;
    String sh = "JanFebMarAprMayJunJulAugSepOctNovDec";
    String sx = sh.substring(sub, sub+3);
    s.append(sx);
    s.append(" " + tim.get(Calendar.DAY_OF_MONTH));
    s.append(", " + tim.get(Calendar.YEAR));
    s.append("  " + Misc.itoa(tim.get(Calendar.HOUR_OF_DAY), 2));
    s.append(":" + Misc.itoa(tim.get(Calendar.MINUTE), 2));
    s.append(":" + Misc.itoa(tim.get(Calendar.SECOND), 2));
    s.append("." + Misc.itoa(tim.get(Calendar.MILLISECOND), 3));
    return s.toString();
  }

  /**
   * Converts a long millisecond count into HH:MM format for use in displays.
   * @param millis A long time value in milliseconds
   * @return A 5 character string
   */
  String timeToHHMM(long millis) {   // Space is hours:minutes (minutes rounded)
    DecimalFormat _df = new DecimalFormat();
    _df.setMinimumFractionDigits(0);
    _df.setMaximumFractionDigits(0);
    _df.setMinimumIntegerDigits(2);
    _df.setGroupingUsed(false);

    String val = "";
    if (millis < 0) {
      val = "-";
      millis = -millis;
    }
    // The +500 rounds to the nearest second.
    long sec = (millis+500) / 1000L;
    // The +30 seconds then rounds to the nearest minute. 89,600 ms gives 90 s + 30 = 120 s =
    // "00:02", and 89,400 ms gives 89 + 30 = 119 s = "00:01". Hours are not capped, so 100 h gives
    // "100:00".
    sec += 30L;
    long min = sec / 60L;
    long hr = min / 60L;
    min = (min % 60L);
    val += _df.format(hr) + ":" + _df.format(min);
    return val;
  }

  /**
   * Converts a long millisecond count into HH:MM:SS format for use in displays.
   * @param millis A long time value in milliseconds
   * @return An 8 character string
   */
  String timeToHHMMSS(long millis) {
    DecimalFormat _df = new DecimalFormat();
    _df.setMinimumFractionDigits(0);
    _df.setMaximumFractionDigits(0);
    _df.setMinimumIntegerDigits(2);
    _df.setGroupingUsed(false);

    String val = "";
    if (millis < 0) {
      val = "-";
      millis = -millis;
    }
    // Rounded to the nearest second. For example, 3,725,400 ms gives 3725 s = "01:02:05".
    long sec = (millis+500) / 1000L;
    long min = sec / 60L;
    long hr = min / 60L;
    sec = (sec % 60L);
    min = (min % 60L);
    val += _df.format(hr) + ":" + _df.format(min) + ":" + _df.format(sec);
    return val;
  }

  /**
   * Display a status message in the bottom status bar
   * @param msg String to be displayed
   */
  void statusMsg(String msg) {
    statusBar.setText(msg);
  }

  /**
   * Display a cumulative message in the top unit information bar.
   * @param msg String to be displayed
   */
  void unitMsg(String msg) {
    unitBar.setText(msg);
  }

  /**
   * If called, this clears the contents of the main text dislay.
   */
  void initGUIForTest() {
    textArea.setText("");
  }

  /**
   * Adds a string to the main text display.  The text is scrolled into view, but not highlighted.
   * @param msg String to be added.
   */
  void addToGUI(String msg) {
    textArea.append(msg);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
  }

  /**
   * Return the current working directory
   * @return String  of the current working directory
   */
  String getBaseDir() {
    return _baseDir;
  }

  /**
   * Blasts the strings received & parsed from the Q8TF into the scroll pane.
   * @param jScrollPane1 JScrollPane
   * @param namesO ArrayList of symbol names
   * @param valuesO ArrayList of values
   */
  void updateGUIDisplay(JScrollPane jScrollPane1, ArrayList namesO, ArrayList valuesO) {
    // Rebuilds the result grid and replaces the scroll pane's view. Passing null lists shows an
    // empty panel, which clears the previous board's results.
    int i = 0;
    JPanel jPanel1 = new JPanel();
    jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
    JPanel jPanel2 = new JPanel();
    GridLayout gbl = new GridLayout();
    Font f = new Font("Dialog", Font.BOLD, 14);

    // Database of Q8TF test points
    TPnumb[0] = "E145";
    TPname[0] = "+SW0";
    TPschp[0] = "3 : 2A";
    TPnumb[1] = "E_63";
    TPname[1] = "U20OUT";
    TPschp[1] = "8 : 3D";
    TPnumb[2] = "E155";
    TPname[2] = "+VUPS0";
    TPschp[2] = "3 : 7A";
    TPnumb[3] = "E111";
    TPname[3] = "MUXGND";
    TPschp[3] = "10 : 5A";
    TPnumb[4] = "E_87";
    TPname[4] = "+3I3";
    TPschp[4] = "13 : 3C";
    TPnumb[5] = "E_75";
    TPname[5] = "+3G3";
    TPschp[5] = "8 : 4D";
    TPnumb[6] = "E_34";
    TPname[6] = "VDDENG";
    TPschp[6] = "8 : 6B";
    TPnumb[7] = "E_56";
    TPname[7] = "VIN3";
    TPschp[7] = "8 : 5B";
    TPnumb[8] = "E_99";
    TPname[8] = "+1U8_0";
    TPschp[8] = "5 : 7A";
    TPnumb[9] = "E_10";
    TPname[9] = "+1R8";
    TPschp[9] = "5 : 2A";
    TPnumb[10] = "E_18";
    TPname[10] = "+3R3";
    TPschp[10] = "2 : 3B";
    TPnumb[11] = "E_38";
    TPname[11] = "VDDANT";
    TPschp[11] = "8 : 5B";
    TPnumb[12] = "E152";
    TPname[12] = "+VCAP0";
    TPschp[12] = "3 : 2B";
    TPnumb[13] = "E_27";
    TPname[13] = "ANTPWR";
    TPschp[13] = "8 : 7B";
    TPnumb[14] = "E101";
    TPname[14] = "U40OUT";
    TPschp[14] = "10 : 5B";
    TPnumb[15] = "E176";
    TPname[15] = "+7.35";
    TPschp[15] = "4 : 4B";
    TPnumb[16] = "E175";
    TPname[16] = "FLT8V2";
    TPschp[16] = "4 : 4A";
    TPnumb[17] = "E131";
    TPname[17] = "U61OUT";
    TPschp[17] = "10 : 7B";
    TPnumb[18] = "E174";
    TPname[18] = "VIN1";
    TPschp[18] = "4 : 2A";
    TPnumb[19] = "E156";
    TPname[19] = "-7V";
    TPschp[19] = "17 : 3B";
    TPnumb[20] = "E105";
    TPname[20] = "+3U3_0";
    TPschp[20] = "5 : 7A";
    TPnumb[21] = "E_13";
    TPname[21] = "+3R3SW";
    TPschp[21] = "5 : 4A";
    TPnumb[22] = "E129";
    TPname[22] = "SW+3P3";
    TPschp[22] = "11 : 3B";
    TPnumb[23] = "E153";
    TPname[23] = "+10R2";
    TPschp[23] = "17 : 2B";
    TPnumb[24] = "E_76";
    TPname[24] = "-2V8U";
    TPschp[24] = "14 : 6A";
    TPnumb[25] = "E132";
    TPname[25] = "+2V9U";
    TPschp[25] = "14 : 6B";
    TPnumb[26] = "E150";
    TPname[26] = "Q10SRC";
    TPschp[26] = "17 : 2B";
    TPnumb[27] = "E112";
    TPname[27] = "VO_E11";
    TPschp[27] = "16 : 7A16 : 7A";
    TPnumb[28] = "E173";
    TPname[28] = "FLT8V1";
    TPschp[28] = "4 : 4A";
    TPnumb[29] = "E127";
    TPname[29] = "-DRAIL";
    TPschp[29] = "17 : 7B";
    TPnumb[30] = "E128";
    TPname[30] = "+DRAIL";
    TPschp[30] = "17 : 7B";
    TPnumb[31] = "E164";
    TPname[31] = "PRIPWR";
    TPschp[31] = "4 : 2B";
    TPnumb[32] = "E144";
    TPname[32] = "VOUT";
    TPschp[32] = "11 : 4A";
    TPnumb[33] = "E_84";
    TPname[33] = "+3R5_1";
    TPschp[33] = "15 : 3A";
    TPnumb[34] = "E_98";
    TPname[34] = "+3P3";
    TPschp[34] = "15 : 6B";
    TPnumb[35] = "E118";
    TPname[35] = "+3R5";
    TPschp[35] = "14 : 4C";
    TPnumb[36] = "E176";
    TPname[36] = "+7.35";
    TPschp[36] = "4 : 4B";
    TPnumb[37] = "E_74";
    TPname[37] = "-2V8R";
    TPschp[37] = "14 : 7A";
    TPnumb[38] = "E133";
    TPname[38] = "+3R5UF";
    TPschp[38] = "14 : 5C";
    TPnumb[39] = "E_53";
    TPname[39] = "-2V8";
    TPschp[39] = "14 : 7A";
    TPnumb[40] = "    ";
    TPname[40] = "      ";
    TPschp[40] = "";
    TPnumb[41] = "E115";
    TPname[41] = "CLIM";
    TPschp[41] = "4 : 6C";
    TPnumb[42] = "E_65";
    TPname[42] = "VDDLGC";
    TPschp[42] = "8 : 5D";
    TPnumb[43] = "E102";
    TPname[43] = "+3R5_2";
    TPschp[43] = "15 : 3B";
    TPnumb[44] = "E_41";
    TPname[44] = "+2V9";
    TPschp[44] = "14 : 7B";
    TPnumb[45] = "E_22";
    TPname[45] = "+10RLL";
    TPschp[45] = "13 : 8B";
    TPnumb[46] = "E_42";
    TPname[46] = "+2V9R";
    TPschp[46] = "14 : 7B";
    TPnumb[47] = "E_73";
    TPname[47] = "+3V3";
    TPschp[47] = "15 : 6A";
    TPnumb[48] = "E__6";
    TPname[48] = "VDDBCK";
    TPschp[48] = "8 : 6C";
    TPnumb[49] = "E151";
    TPname[49] = "SWON";
    TPschp[49] = "5 : 6C";


    if (namesO != null && valuesO != null) {
      gbl.setHgap(4);
      gbl.setVgap(1);
      gbl.setColumns(4);
      // Four columns with enough rows for all names, so 53 names give (53+3)/4 = 14 rows.
      gbl.setRows( (namesO.size() + 3) / 4);
      jPanel2.setLayout(gbl);
      // Do a scan of the I2C to see how many found
      int i2cFound = 0;
      for (int idx = 0; idx < namesO.size(); ++idx) {
        String nam = (String) namesO.get(idx);
        if (nam.startsWith("I2C"))
          ++i2cFound;
      }
      // Index of the command letter shown in the tooltips
      int chIdx = 0;
      for (int idx = 0; idx < namesO.size(); ++idx) {
        String nam = (String) namesO.get(idx);
        String val = (String) valuesO.get(idx);
        String Tnumb = null;
        String Tschp = null;
        for(int cx=0; cx<50; ++cx) {
          if (TPname[cx] != null) {
            if (TPname[cx].equals(nam)) {
              Tnumb = TPnumb[cx];
              Tschp = TPschp[cx];
              break;
            }
          }
        }
        String sx = nam + "=" + val;
        if (Tnumb != null)
          sx = nam + "=" + val;
        JTextArea jTA = new JTextArea(sx);
        if (nam.equals("SN")) {
            String sz = "TF " + sx;
            jTA = new JTextArea(sz);
            jTA.setBackground(Color.white);
            jTA.setForeground(Color.black);
            jTA.setToolTipText(null);
        }

        else if (nam.equals("CAL")) {
          if (val.equals("Y")) {
            jTA.setBackground(Color.green);
            jTA.setForeground(Color.black);
            jTA.setToolTipText(null);
          }
          else {
            jTA.setBackground(Color.red);
            jTA.setForeground(Color.white);
            jTA.setToolTipText("TF NOT calibrated");
          }
        }
        else if (nam.startsWith("I2C")) {
          if (i2cFound == 4) {
            jTA.setBackground(Color.green);
            jTA.setForeground(Color.black);
            jTA.setToolTipText(null);
          }
          else {
            jTA.setBackground(Color.red);
            jTA.setForeground(Color.white);
            jTA.setToolTipText("" + i2cFound + " I2C found, need 4");
          }
        }
        else {  // Normal check
          double v = Misc.atod(val);
          double max = _cfg.getDouble(nam+"_MAX", -5000);
          double min = _cfg.getDouble(nam+"_MIN", -5000);
          // chIdx must stay below CMDS.length() (48), or charAt throws. It advances only for
          // limit-checked names, so the letter follows the order in which values arrived.
          char c = CMDS.charAt(chIdx);
          // The same -5000 "no limit" sentinel as in the report writer, shown as a plain white
          // cell.
          if (max < -1000 || min < -1000) {
            jTA.setBackground(Color.white);
            jTA.setForeground(Color.black);
            jTA.setToolTipText(null);
          }
          else {
            if (v >= min && v <= max) {
              jTA.setBackground(Color.green);
              jTA.setForeground(Color.black);
              jTA.setToolTipText("(" + c + ") Limits " + min + " to " + max);
            }
            else {
              // Out-of-limit cells add the test point and schematic page from the table above.
              String sy = nam + "=" + val + "\n" + Tnumb + ": Pg " + Tschp;
              jTA = new JTextArea(sy);
              jTA.setBackground(Color.red);
              jTA.setForeground(Color.white);
              jTA.setToolTipText("(" + c + ") Limits " + min + " to " + max);
            }
          }
          // UUT SN, TECH and TESTED take no command letter
          if (!nam.startsWith("UUT") && !nam.equals("TECH") && !nam.equals("TESTED"))
            ++chIdx;
        }
        jTA.setEditable(false);
        jPanel2.add(jTA);
      }
    }
    // Display the panels in the jScrollPane1 viewport
    jPanel1.add(jPanel2);
    // Adding to the viewport replaces its current view.
    jScrollPane1.getViewport().add(jPanel1, null);
  }

 /** class WindowEventHandler for this frame's window events.
  */
  static class SymWindow extends WindowAdapter {
    private final Q8TFPowerDustFrame frame;
    SymWindow(Q8TFPowerDustFrame frame) {
      this.frame = frame;
    }

    public void windowClosing(WindowEvent winevent) {
      Object object = winevent.getSource();
      // Only closing events from this frame trigger the exit prompt.
      if (object == frame) {
        frame.TesterFrame_windowClosing(winevent);
      }
    }
  }

}
