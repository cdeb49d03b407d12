/*
 * Runs a Swing test station that finds units on an address range, checks a line-oriented test
 * script and estimates its run time, then runs the script against every found unit and writes text
 * reports. The Discover button starts a DiscoveryWorker thread, which pings each address, logs in
 * over telnet and registers units that report an accepted type and serial. The Start button starts
 * a BatchTestWorker thread, which reads the script line by line, drives the units through
 * ETestUnit, then fetches result files with WinSCP and writes a batch report and one report per
 * unit. Both workers are inner classes, so they read and set the frame's limit fields, status bar
 * and unit grid directly. The static _batchTestWorker and the Discover, Start and Abort buttons
 * carry the busy state between threads: while a worker exists or a unit is in progress, Discover
 * and Start stay off. Script commands are matched by uppercase prefix at the start of a line, and
 * a # or ; in the first column marks a comment.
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
import javax.swing.filechooser.FileFilter;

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

/**
 * Main window; its instance holds the script limits and run state that the two inner worker
 * threads update while they run.
 */
public class EtnaTestFrame extends JFrame {
  JPanel contentPane;
  ImageIcon wizardIcon;
  ImageIcon helpIcon;
  JTextArea textArea = new JTextArea();
  /**
   * One scroll pane for the whole program: updateGUIDisplay replaces its view, and kScroller
   * scrolls it.
   */
  public static JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * Scrolls jScrollPane1 after each line that addToGUI appends.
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
   * Non-null only while a batch run is active. updateGUIDisplay treats it as the busy flag,
   * abortButton_actionPerformed uses it to reach the running worker, and BatchTestWorker.run sets
   * it back to null when it ends.
   */
  public static BatchTestWorker _batchTestWorker = null;
  /**
   * Shared by the frame and both worker threads, which turn these buttons on and off as discovery
   * and batch runs start and finish.
   */
  public static JButton _discoverButton = new JButton();
  public static JButton _startButton = new JButton();
  public static JButton _abortButton = new JButton();

  /**
   * Line prefix that getRemoteValue looks for in the owview output; the text after it and one
   * separator character is taken as the unit's serial number.
   */
  static final String UNITSERIALNO = "UnitTagNo";
  static final String REMOTETEMP = "/tmp";
  static final String REMOTECF1 = "/tmp";
  static final String REMOTECF2 = "/tmp";
  static final String REMOTESD = "/tmp";
  static final String FTPSEND = "ftpsend.dat";
  static final String FTPRETURN = "ftpreturn.dat";
  static final String PROCDIR = "/proc";
  static final String PROCMOUNTS = "mounts";
  static final String PROCRETURN = "mounts.dat";
  static final String CF1MOUNT = "/dev/hda1";
  static final String CF2MOUNT = "/dev/hdb1";
  static final String SDMOUNT = "/dev/mmca1";
  /**
   * User name sent at the telnet login prompt during discovery.
   */
  static final String FTPUSER = "root";
  static final int FTPRETRIES = 2;
  /**
   * Port that getRemoteValue connects to for the telnet login.
   */
  static final int TELNETPORT = 23;
  static final int RHCONSOLEPORT = 9900;
  public static Object _sync = new Object();

  String _baseDir = null;
  /**
   * Wall-clock start of the running batch in milliseconds, or 0 when none is running. Scan uses it
   * to choose between a total estimate and a time-remaining figure.
   */
  long _testStartTime = 0;
  /**
   * Last numeric value from a TEMP line; each batch run resets it to 25 before reading the script.
   */
  public static int _commandedTemperature = 25;

  public static final int SOH_TOKENS = 16;
  public static final int SOH_CMDTEMP = 1;
  public static final int SOH_MEASTEMP = 2;
  public static final int SOH_HUMIDITY = 3;
  public static final int SOH_FLAGS = 4;
  public static final int SOH_VOFSC = 5;
  public static final int SOH_VOF1_8VCORE = 6;
  public static final int SOH_VOFVCC = 7;
  public static final int SOH_VOFVBOOST = 8;
  public static final int SOH_VOF12VPOE = 9;
  public static final int SOH_VOF12EXTDC = 10;
  public static final int SOH_VOFBATT = 11;
  public static final int SOH_VOFV12BATT = 12;
  public static final int SOH_VOFSYSPWR = 13;
  public static final int SOH_IOFSYSPWR = 14;
  public static final int SOH_VOFVXSCORE = 15;
  public static final int BATTERY_CONSECUTIVE_FAILURES = 5;

  /**
   * Shown in the About box and written into each unit report.
   */
  String _version = "1.02";
  /**
   * Each check flag is paired with a low and a high limit. BatchTestWorker.run clears all of them
   * at the start, and a valid two-number script line of the matching name sets the pair and raises
   * the flag.
   */
  boolean _measTempCheck = false;
  double _lowMeasTemp = 0, _highMeasTemp = 0;
  boolean _humidityCheck = false;
  double _lowHumidity = 0, _highHumidity = 0;
  boolean _vofSCCheck = false;
  double _lowVofSC = 0, _highVofSC = 0;
  boolean _vof1_8VCoreCheck = false;
  double _lowVof1_8VCore = 0, _highVof1_8VCore = 0;
  boolean _vofVCCCheck = false;
  double _lowVofVCC = 0, _highVofVCC = 0;
  boolean _vofVBoostCheck = false;
  double _lowVofVBoost = 0, _highVofVBoost = 0;
  boolean _vof12VPOECheck = false;
  double _lowVof12VPOE = 0, _highVof12VPOE = 0;
  boolean _vof12ExtDCCheck = false;
  double _lowVof12ExtDC = 0, _highVof12ExtDC = 0;
  boolean _vofBattCheck = false;
  double _lowVofBatt = 0, _highVofBatt = 0;
  boolean _vofV12BattCheck = false;
  double _lowVofV12Batt = 0, _highVofV12Batt = 0;
  boolean _vofSysPwrCheck = false;
  double _lowVofSysPwr = 0, _highVofSysPwr = 0;
  boolean _iofSysPwrCheck = false;
  double _lowIofSysPwr = 0, _highIofSysPwr = 0;
  boolean _vofVXSCoreCheck = false;
  double _lowVofVXSCore = 0, _highVofVXSCore = 0;
  boolean _batteryCheck = false;
  double _lowBatteryCheck = 0, _highBatteryCheck = 0;
  /**
   * Result file names from RTFINISH lines; each one is read as <name>.txt from a unit's data
   * folder when that unit's report is written.
   */
  Vector _digitizerTests = null;
  /**
   * Lines of the form SN<serial>:text, copied into the matching unit's report; each batch run
   * starts with a new empty vector.
   */
  static Vector _linuxTests = null;

  /**
   * Window events are enabled so that processWindowEvent receives them. A setup failure is only
   * printed, and the frame is still constructed.
   */
  public EtnaTestFrame() {
    super();
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the layout: toolbar on top, the shared scroll pane in the center, and two button rows
   * at the bottom. It then restores the saved setup and shows the saved script path.
   */
  private void jbInit() throws Exception {
    SymWindow aSymWindow = new SymWindow(this);
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    this.setIconImage(Toolkit.getDefaultToolkit().getImage(EtnaTestFrame.class.getResource("kmilogo.gif")));
    this.wizardIcon = new ImageIcon(EtnaTestFrame.class.getResource("Wizard.gif"));
    this.helpIcon = new ImageIcon(EtnaTestFrame.class.getResource("help.gif"));

    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 300));
    this.setTitle("Etna2Test");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    setupButton.setIcon(wizardIcon);
    setupButton.addActionListener(new EtnaTestFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup Etna Test");
    aboutButton.setIcon(helpIcon);
    aboutButton.addActionListener(new EtnaTestFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    selectButton.addActionListener(new EtnaTestFrame_selectButton_actionAdapter(this));
    selectButton.setText("Test Select");
    selectButton.setToolTipText("Select test cycle script file");
    editButton.addActionListener(new EtnaTestFrame_editButton_actionAdapter(this));
    editButton.setText("Edit");
    editButton.setToolTipText("Edit the selected test cycle script file");
    scanButton.addActionListener(new EtnaTestFrame_scanButton_actionAdapter(this));
    scanButton.setText("Scan");
    scanButton.setToolTipText("Scan the selected test cycle script file");
    _discoverButton.addActionListener(new EtnaTestFrame_discoverButton_actionAdapter(this));
    _discoverButton.setText("Discover");
    _discoverButton.setToolTipText("Discover test units on the test LANs");
    _startButton.addActionListener(new EtnaTestFrame_startButton_actionAdapter(this));
    _startButton.setText("Start");
    _startButton.setToolTipText("Start test cycle on all selected units");
    // Start stays off until a discovery finds at least one unit, and Abort stays off until a batch
    // run begins.
    _startButton.setEnabled(false);
    _abortButton.addActionListener(new EtnaTestFrame_abortButton_actionAdapter(this));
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
    // Closing the window does nothing by itself; SymWindow routes the close to exitApplication,
    // which asks for confirmation first.
    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(aSymWindow);

    /* remember the current working directory */
    _baseDir = System.getProperty("user.dir");

    /* read last saved setup parms */
    EtnaTestSetupDlg.readParams();
    /* show last saved script */
    scriptMsg(EtnaTestSetupDlg.getScriptFile());
  }

  /**
   * Any exception from the exit dialog is swallowed, so the window stays open.
   */
  void TesterFrame_windowClosing(WindowEvent e) {
    try {
      exitApplication();
    } catch (Exception exc) {}
  }

  /**
   * Only a Yes answer ends the program; on No the frame is left as it was.
   */
  void exitApplication() {
    String sQ = "Really??";
    String sM = "Exit the Tester program?";
    sM = Language.translate(sM);
    if (GUI.getYesNo(sM, sQ)) {
      this.setVisible(false); /* hide the Frame */
      this.dispose();         /* free the system resources */
      System.exit(0);         /* close the application */
    }
  }

  /**
   * Ends the process at once, without the confirmation that exitApplication asks for.
   */
  public void fileExit_actionPerformed(ActionEvent e) {
    System.exit(0);
  }

  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
  }

  /**
   * Lets the user pick or type a .seq script path. The directory is remembered in the setup, and a
   * name typed without the extension gets it appended, so 'cycle' becomes 'cycle.seq'.
   */
  void selectButton_actionPerformed(ActionEvent e) {
    JFileChooser fileChooser = new JFileChooser(EtnaTestSetupDlg.getFilePath());
    FileFilter filt = new ExtFileFilter(".seq");

    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setDialogTitle("Choose test sequence script");
    fileChooser.setFileFilter(filt);
    // A save dialog is used so that a new file name can be typed as well as an existing file
    // chosen.
    if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      EtnaTestSetupDlg.setFilePath(fileChooser.getCurrentDirectory().getPath());
      String fileName = fileChooser.getSelectedFile().getPath();
      if (!fileName.endsWith(".seq")) {
        fileName += ".seq";
      }
      statusMsg("Ready");
      EtnaTestSetupDlg.setScriptFile(fileName);
      scriptMsg(fileName);
    } else {
      statusMsg("File Selection was aborted");
    }
  }

  void editButton_actionPerformed(ActionEvent e) {
    EtnaTestSetupDlg.editFile(EtnaTestSetupDlg.getScriptFile());
  }

  /**
   * Checks the current script without running it, using the same command set as
   * BatchTestWorker.run, and adds up the time that SLEEP and RHCOMMAND lines imply. Scanning stops
   * at the first bad line. An unknown command is reported at once; a known command with bad
   * arguments is reported after the loop from thisToken and buf, which still hold that line.
   */
  void scanButton_actionPerformed(ActionEvent e) {
    long totTime = 0;
    String buf;
    BufferedReader fp = null;
    String temp1, temp2;
    StringTokenizer st, st2;
    boolean noErrors = true;
    boolean furtherScan = true;
    String thisToken = null;

    temp1 = temp2 = null;
    buf = null;

    /* open the script file for read */
    try {
      // A missing script only changes the status text; no dialog is shown.
      fp = new BufferedReader(new FileReader(new File(EtnaTestSetupDlg.getScriptFile())));
    } catch (FileNotFoundException err) {
       statusMsg("Script file not found at scan!");
       return;
    }

    while (furtherScan) {
      try {
        buf = fp.readLine();
      } catch (IOException err) {
        // A read error is treated like end of file, so the estimate covers only the lines read so
        // far.
        break;
      }
      if (buf == null) {
        break;
      }

      // Blank lines are skipped before the comment test, which keeps getBytes()[0] from indexing
      // an empty array.
      if (buf.trim().length() == 0) {
        continue;
      }
      /* look for a comment */
      if (buf.getBytes()[0] == '#' || buf.getBytes()[0] == ';') {
        continue;
      }

      // Only a # or ; in the very first column marks a comment. An indented '#' reaches the
      // command checks and fails as an unknown command.
      st = new StringTokenizer(buf);
      // The first token is the command word, so the countTokens() calls below count only the
      // arguments after it.
      thisToken = st.nextToken();

      // Matching is on a prefix of the uppercased line that includes the trailing space, so 'temp
      // 25' matches but a line starting with a space does not. TEMP takes one argument: a number,
      // 'on' or 'off'.
      if (buf.toUpperCase().indexOf("TEMP ") == 0) {
        if (st.countTokens() == 1) {
          temp1 = st.nextToken();
          if (validateNumber(temp1, true) == null && !temp1.equalsIgnoreCase("off") && !temp1.equalsIgnoreCase("on")) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("MEASTEMP ") == 0) {
        // MEASTEMP and each limit command after it need exactly two numbers, with a sign allowed.
        // Their order is not checked here, because run swaps the two when the higher one comes
        // first.
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("HUMIDITY ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOFSC ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOF1_8VCORE ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOFVCC ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOFVBOOST ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOF12VPOE ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOF12EXTDC ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOFBATT ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOFV12BATT ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOFSYSPWR ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("IOFSYSPWR ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("VOFVXSCORE ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("BATTERYCHECK ") == 0) {
        if (st.countTokens() == 2) {
          temp1 = validateNumber(st.nextToken(), true);
          temp2 = validateNumber(st.nextToken(), true);
          if (temp1 == null || temp2 == null) {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("SLEEP ") == 0) {
        // SLEEP takes hours:minutes without signs. For example, 'SLEEP 1:30' adds
        // (1*60+30)*60*1000 = 5,400,000 ms to the estimate.
        long sleepTime = 0;
        if (st.countTokens() == 1) {
          st2 = new StringTokenizer(st.nextToken(), ":");
          if (st2.countTokens() == 2) {
            temp1 = validateNumber(st2.nextToken(), false);
            temp2 = validateNumber(st2.nextToken(), false);
            if (temp1 != null && temp2 != null) {
              sleepTime = ((Misc.atoi(temp1) * 60 + Misc.atoi(temp2)) * 60 * 1000);
              totTime += sleepTime;
            } else {
              furtherScan = false;
            }
          } else {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("RHCOMMAND ") == 0) {
        // RHCOMMAND needs a timeout in seconds followed by at least one command word. The full
        // timeout counts toward the estimate, so 'RHCOMMAND 90 x' adds 90,000 ms.
        if (st.countTokens() >= 2) {
          temp1 = validateNumber(st.nextToken(), false);
          if (temp1 != null) {
            totTime += (Misc.atol(temp1) * 1000L);
          } else {
            furtherScan = false;
          }
        } else {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("COMMAND ") == 0) {
        // COMMAND and SUBTITLE need at least one word after the command and add no time to the
        // estimate.
        if (st.countTokens() < 1) {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("SUBTITLE ") == 0) {
        if (st.countTokens() < 1) {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("RTSETUP") == 0) {
        // RTSETUP must stand alone, while RTFINISH needs at least one result name after it.
        // Neither prefix includes a trailing space, so any line starting with these letters is
        // matched here.
        if (st.countTokens() >= 1) {
          furtherScan = false;
        }
      } else if (buf.toUpperCase().indexOf("RTFINISH") == 0) {
        if (st.countTokens() < 1) {
          furtherScan = false;
        }
      } else {
        // An unknown command also clears noErrors, so the message shown here is not replaced by
        // the generic one after the loop.
        statusMsg("Invalid sequence command: " + buf);
        noErrors = furtherScan = false;
      }
    }

    try { fp.close(); } catch (IOException err) {}

    // Example: a total of 5,400,000 ms shows as 01:30. If a batch started 2,000,000 ms ago, the
    // remaining 3,400,000 ms shows as 00:57.
    if (furtherScan) {
      if (_testStartTime == 0) {
        GUI.info("Estimated run time: " + timeToHHMM(totTime) + " (hh:mm)");
      } else {
        // A negative remainder means the estimated end has already passed; its size is shown as
        // time ago.
        long runRemaining = totTime - (System.currentTimeMillis() - _testStartTime);
        if (runRemaining >=0) {
          GUI.info("Test should complete in: " + timeToHHMM(runRemaining) + " (hh:mm)");
        } else {
          GUI.info("Test should have completed: " + timeToHHMM(-runRemaining) + " (hh:mm) ago");
        }
      }
    } else if (noErrors) {
      statusMsg("Invalid " + thisToken + " command: " + buf);
    }
}

  /**
   * Discovery runs on its own thread, so the window stays responsive while each address is pinged
   * and logged into.
   */
  void discoverButton_actionPerformed(ActionEvent e) {
    DiscoveryWorker dw = new DiscoveryWorker(this);
    dw.start();
  }

  /**
   * The start time recorded here is what scan compares against to show the time remaining.
   */
  void startButton_actionPerformed(ActionEvent e) {
    _testStartTime = System.currentTimeMillis();
    _batchTestWorker = new BatchTestWorker(this);
    _batchTestWorker.start();
    statusMsg("Test running");
  }

  /**
   * Only clears the worker's running flag. The worker notices at its next check, such as the next
   * 5 s SLEEP step or 2 s command poll, and then stops units that are still in progress.
   */
  void abortButton_actionPerformed(ActionEvent e) {
    if (_batchTestWorker != null) {
System.out.println("ABORT button");
      _batchTestWorker.abortTest();
      statusMsg("Test aborted");
    }
    // Cleared even when no worker exists, so a later scan shows a full estimate.
    _testStartTime = 0;
  }

  /**
   * Centers the setup dialog over the frame: with a 600x300 frame and a 400x200 dialog, the dialog
   * sits 100, 50 from the frame's corner. show() on a modal dialog blocks until the dialog closes.
   */
  void setupButton_actionPerformed(ActionEvent e) {
    EtnaTestSetupDlg dlg = new EtnaTestSetupDlg(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.show();
  }

  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("Etna2Test - v" + _version + "\nCopyright (c) 2015-2017, Acme Instruments, Inc.");
  }

  /**
   * Returns the text unchanged when every character is a digit or '.', or also '-' or '+' when
   * isTemp is set, and null otherwise. Only the set of characters is checked, not their order or
   * count, so '1.2.3' passes; callers convert the text with Misc afterwards.
   */
  String validateNumber(String buf, boolean isTemp) {
    int i;

    for (i = 0; i < buf.length(); i++) {
      if ((buf.charAt(i) >= '0' && buf.charAt(i) <= '9') || buf.charAt(i) == '.' ||
          (isTemp && (buf.charAt(i) == '-' || buf.charAt(i) == '+'))) {
        continue;
      } else {
        return null;
      }
    }
    return buf;
  }

  /**
   * Returns false only when the external settemp call throws. With the chamber ignored in setup,
   * it does nothing and returns true. The value is passed on as given, so 'on' and 'off' reach the
   * program unchanged.
   */
  boolean setTheTemperature(String tempStr) {
    if (!EtnaTestSetupDlg.getIgnoreChamber()) {
      try {
        SystemCall.run("settemp " + tempStr, false);
      } catch (Exception err) {
        UserMsg.error("*** Can't set temperature: " + err.getMessage());
        return false;
      }
    }
    return true;
  }

  /**
   * Returns 'none' for 0, and otherwise a month abbreviation, day, year and time of day down to
   * milliseconds, in local time or GMT. The month index picks three letters from the abbreviation
   * string: MONTH 2 gives offset 6, the letters 'Mar'.
   */
  public static String convertTime(long time, boolean localTime) {
    if (time == 0) {
      return ("none");
    }

    GregorianCalendar cal = localTime ? new LocalCalendar(time) : new GMTCalendar(time);

    StringBuffer buf = new StringBuffer();

    String abbr = "JanFebMarAprMayJunJulAugSepOctNovDec";
    int i = cal.get(Calendar.MONTH) * 3;
    buf.append(abbr.substring(i, i + 3));
    buf.append(" " + cal.get(Calendar.DAY_OF_MONTH));
    buf.append(", " + cal.get(Calendar.YEAR));
    buf.append("  " + Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
    buf.append(":" + Misc.itoa(cal.get(Calendar.MINUTE), 2));
    buf.append(":" + Misc.itoa(cal.get(Calendar.SECOND), 2));
    buf.append("." + Misc.itoa(cal.get(Calendar.MILLISECOND), 3));
    return (buf.toString());
  }

  /**
   * Formats a duration as hh:mm, rounding first to the nearest second and then to the nearest
   * minute. For 5,429,600 ms: (5,429,600+500)/1000 = 5430 s and (5430+30)/60 = 91 min, giving
   * '01:31'. Hours are not capped at 24, and a negative input gets a leading '-'.
   */
  String timeToHHMM(long ms_time) {
    String hrsStr, minStr;

    DecimalFormat f = new DecimalFormat();
    f.setMinimumFractionDigits(0);
    f.setMaximumFractionDigits(0);
    f.setMinimumIntegerDigits(2);
    // With grouping off and at least two integer digits, 5 hours prints as 05 and 100 hours as
    // 100, with no separator.
    f.setGroupingUsed(false);

    String mns = "";

    if (ms_time < 0) {
      mns = "-";
      ms_time = -ms_time;
    }

    long tms = (ms_time + 500) / 1000;
    long tmn = (tms + 30) / 60;

    minStr = ":" + f.format(tmn % 60);
    hrsStr = f.format(tmn / 60);
    return (mns + hrsStr + minStr);
  }

  /**
   * Like timeToHHMM, but keeps the seconds and truncates to the minute instead of rounding.
   * 3,725,400 ms rounds to 3725 s, which is 62 min 5 s, giving '01:02:05'.
   */
  String timeToHHMMSS(long ms_time) {
    String hrsStr, minStr, secStr;

    DecimalFormat f = new DecimalFormat();
    f.setMinimumFractionDigits(0);
    f.setMaximumFractionDigits(0);
    f.setMinimumIntegerDigits(2);
    f.setGroupingUsed(false);

    String mns = "";

    if (ms_time < 0) {
      mns = "-";
      ms_time = -ms_time;
    }

    long tms = (ms_time + 500) / 1000;
    long tmn = tms / 60;

    secStr = ":" + f.format(tms % 60);
    minStr = ":" + f.format(tmn % 60) + secStr;
    hrsStr = f.format(tmn / 60);
    return (mns + hrsStr + minStr);
  }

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
   * Appends one line plus the platform line separator, then scrolls the shared scroll pane to
   * follow it.
   */
  void addToGUI(String msg) {
    textArea.append(msg);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
  }

  /**
   * Directory the program was started in, captured during jbInit; each run's report folder is
   * created beneath it.
   */
  String getBaseDir() {
    return(_baseDir);
  }

  /**
   * Rebuilds the unit grid from ETestUnit's current list and swaps it into the given scroll pane.
   * It then sets Discover and Start from the busy state: both stay off while a batch worker exists
   * or any unit is in progress.
   */
  void updateGUIDisplay(JScrollPane jScrollPane) {
    JPanel jp;
    boolean testInProgress = false;

    jp = new JPanel();
    jp.setLayout(new FlowLayout(FlowLayout.LEFT));

    JPanel displayPanel = new JPanel();
    GridLayout gridLayout = new GridLayout();
    Font f = new Font("Dialog", Font.BOLD, 14);

    gridLayout.setHgap(4);
    gridLayout.setVgap(1);
    gridLayout.setColumns(16);
    // Because the row count is set, GridLayout ignores the 16 columns and derives the column count
    // from the components. The header adds 14 components and each unit adds 7, so 14+7n components
    // over n+2 rows give 7 columns. Adding or removing a component in either place shifts every
    // later cell.
    gridLayout.setRows(ETestUnit.count() + 2);
    displayPanel.setLayout(gridLayout);

    // The first header row holds Eth0, S/N, Info, PreTest, Reset, Testing and a blank; the second
    // header row is all blanks.
    JLabel label1 = new JLabel("Eth0");
    label1.setFont(f);
    displayPanel.add(label1);
    label1 = new JLabel("Eth1");
    label1.setFont(f);
    label1 = new JLabel("S/N");
    label1.setFont(f);
    displayPanel.add(label1);

    label1 = new JLabel("General");
    label1.setFont(f);

    label1 = new JLabel("Serial");
    label1.setFont(f);
    label1 = new JLabel("CF 1");
    label1.setFont(f);
    label1 = new JLabel("CF 2");
    label1.setFont(f);
    label1 = new JLabel("SD Card");
    label1.setFont(f);
    label1 = new JLabel("GPIO");
    label1.setFont(f);

    label1 = new JLabel("Info");
    label1.setFont(f);
    displayPanel.add(label1);
    label1 = new JLabel("PreTest");
    label1.setFont(f);
    displayPanel.add(label1);
    label1 = new JLabel("Reset");
    label1.setFont(f);
    displayPanel.add(label1);
    label1 = new JLabel("Testing");
    label1.setFont(f);
    displayPanel.add(label1);
    label1 = new JLabel("");
    displayPanel.add(label1);
    label1 = new JLabel("");
    displayPanel.add(label1);
    label1 = new JLabel("");
    displayPanel.add(label1);

    JCheckBox allButton0 = new JCheckBox("All", true);
    allButton0.addActionListener(new EtnaAllSelect_setupButton_actionAdapter(this, allButton0, 0));
    JCheckBox allButton1 = new JCheckBox("All", true);
    allButton1.addActionListener(new EtnaAllSelect_setupButton_actionAdapter(this, allButton1, 1));
    JCheckBox allButton2 = new JCheckBox("All", false);
    allButton2.addActionListener(new EtnaAllSelect_setupButton_actionAdapter(this, allButton2, 2));
    JCheckBox allButton3 = new JCheckBox("All", false);
    allButton3.addActionListener(new EtnaAllSelect_setupButton_actionAdapter(this, allButton3, 3));
    JCheckBox allButton4 = new JCheckBox("All", false);
    allButton4.addActionListener(new EtnaAllSelect_setupButton_actionAdapter(this, allButton4, 4));
    JCheckBox allButton5 = new JCheckBox("All", true);
    allButton5.addActionListener(new EtnaAllSelect_setupButton_actionAdapter(this, allButton5, 5));

    label1 = new JLabel("");
    displayPanel.add(label1);
    label1 = new JLabel("");
    displayPanel.add(label1);
    label1 = new JLabel("");
    displayPanel.add(label1);
    label1 = new JLabel("");
    displayPanel.add(label1);
    label1 = new JLabel("");
    displayPanel.add(label1);

    // Each unit fills one row of seven cells: address, serial, info button, test button, reset
    // button, current-test component and a blank.
    for (int i = 0; i < ETestUnit.count(); i++) {
      label1 = new JLabel(ETestUnit.getEth1(i));
      displayPanel.add(label1);

      label1 = new JLabel(ETestUnit.getSN(i));
      displayPanel.add(label1);

      displayPanel.add(ETestUnit.infoButton(i));

      if (ETestUnit.testInProgress(i)) {
        testInProgress = true;
      }

      displayPanel.add(ETestUnit.testButton(i));
      // A unit's test and reset buttons work only when no batch is running and that unit is idle.
      ETestUnit.testButton(i).setEnabled(_batchTestWorker == null && !ETestUnit.testInProgress(i));

      displayPanel.add(ETestUnit.resetButton(i));
      ETestUnit.resetButton(i).setEnabled(_batchTestWorker == null && !ETestUnit.testInProgress(i));

      displayPanel.add(ETestUnit.currentTest(i));

      label1 = new JLabel("");
      displayPanel.add(label1);
    }

    _discoverButton.setEnabled(_batchTestWorker == null && !testInProgress);
    _startButton.setEnabled(_batchTestWorker == null && !testInProgress);

    jp.add(displayPanel);
    // Adding to the viewport replaces its previous view, so each call shows one fresh grid.
    jScrollPane.getViewport().add(jp, null);
  }

/**
 * Runs one script over all discovered units on its own thread. As an inner class, its unqualified
 * names such as statusMsg, the limit fields and _digitizerTests refer to the frame that created
 * it.
 */
class BatchTestWorker extends Thread {
  EtnaTestFrame _stf;
  /**
   * Set true at the start of run and cleared by abortTest or when run ends. It is volatile so that
   * a clear made on the event thread is seen by the loops that poll it.
   */
  volatile boolean running;

  static final int DIAG_MODE_MASK    = 0x1000;

  BatchTestWorker(EtnaTestFrame stf) {
    running = false;
    _stf = null;
    _stf = stf;
    running = false;
  }

  public void interrupt() {
    super.interrupt();
  }

  /**
   * Only the flag changes. Run's loops see it at their next check, and its command waits then call
   * ETestUnit.abortTest for units still in progress.
   */
  public void abortTest() {
	running = false;
  }

  /**
   * Writes a line tagged 'btw:' to standard output, with a GMT HH:mm:ss stamp, the serial, a step
   * name and the message.
   */
  public void debugLog(String sn, String task, String msg) {
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	String timecode = sdf.format(new Date());
	System.out.println("btw: " + timecode + ": " + sn + " " + task + " " + msg);
  }

  /* hide the root password in a WinSCP command line before it is logged */
  String maskPassword(String cmd) {
    return cmd.replace("scp://root:" + EtnaTestSetupDlg.getRootPassword() + "@", "scp://root:****@");
  }

  /* begin processing the outer loop for the systems test */
  public void run() {
    // Cleared when the stop is not a script syntax problem, such as all units having failed or an
    // unknown command already reported, so the final 'Invalid command' message is suppressed.
    boolean reportErrors = true;

    _abortButton.setEnabled(true);

    running = true;

    // Redraws the grid while a worker exists, which turns off Discover, Start and the per-unit
    // buttons.
    updateGUIDisplay(jScrollPane1);

    /* get the current time */
    long startTime = System.currentTimeMillis();

    // These start at the opposite extremes so that the first numeric TEMP sets both. If minTemp is
    // still MAX_VALUE at the end, no numeric TEMP ran, and the reports print N/A.
    int minTemp = Integer.MAX_VALUE;
    int maxTemp = Integer.MIN_VALUE;

      // Limits from a previous batch must not carry over, so every check is turned off until the
      // script sets it again.
      _commandedTemperature = 25;
      _measTempCheck = false;
      _lowMeasTemp = _highMeasTemp = 0;
      _humidityCheck = false;
      _lowHumidity = _highHumidity = 0;
      _vofSCCheck = false;
      _lowVofSC = _highVofSC = 0;
      _vof1_8VCoreCheck = false;
      _lowVof1_8VCore = _highVof1_8VCore = 0;
      _vofVCCCheck = false;
      _lowVofVCC = _highVofVCC = 0;
      _vofVBoostCheck = false;
      _lowVofVBoost = _highVofVBoost = 0;
      _vof12VPOECheck = false;
      _lowVof12VPOE = _highVof12VPOE = 0;
      _vof12ExtDCCheck = false;
      _lowVof12ExtDC = _highVof12ExtDC = 0;
      _vofBattCheck = false;
      _lowVofBatt = _highVofBatt = 0;
      _vofV12BattCheck = false;
      _lowVofV12Batt = _highVofV12Batt = 0;
      _vofSysPwrCheck = false;
      _lowVofSysPwr = _highVofSysPwr = 0;
      _iofSysPwrCheck = false;
      _lowIofSysPwr = _highIofSysPwr = 0;
      _vofVXSCoreCheck = false;
      _lowVofVXSCore = _highVofVXSCore = 0;
      _batteryCheck = false;
      _lowBatteryCheck = _highBatteryCheck = 0;

    boolean abortedTests = false;

    // Files left in testlogs by an earlier run are deleted, so only this run's logs are copied
    // into the report folder at the end.
    File logDir = new File("testlogs");
    if (logDir.exists()) {
      File[] logFiles = logDir.listFiles();
      for (int i = 0; i < logFiles.length; i++) {
        logFiles[i].delete();
      }
    } else {
      logDir.mkdirs();
    }

    String line = null, token = null;
    BufferedReader fp = null;

    try {
      fp = new BufferedReader(new FileReader(new File(EtnaTestSetupDlg.getScriptFile())));
    } catch (FileNotFoundException err) {
       // Without a script, the run undoes its own setup: Abort off, no start time, no worker, and
       // a redraw that turns Discover and Start back on.
       statusMsg("Script file not found at scan!");
       _abortButton.setEnabled(false);
       running = false;
       _testStartTime = 0;
       _batchTestWorker = null;
       updateGUIDisplay(jScrollPane1);
       return;
    }
    // RTFINISH names and Linux test lines are collected per run, starting empty.
    _digitizerTests = new Vector();
    _linuxTests = new Vector();

  // The outer loop body runs once; the break at its end leaves after the reports are written.
  for (;;) {
    if (fp != null) {
      boolean furtherTest = true;
      // Counts every non-blank line, comments included, for the status text.
      int showLineNumber = 0;
      for (;;) {
        // Checked before each line, so an abort or a failed step stops the script before the next
        // command starts.
        if (!running || !furtherTest) {
          break;
        }

        try {
          line = fp.readLine();
        } catch(IOException err) {
          break;
        }
        if (line == null) {
          break;
        }
        if (line.trim().length() == 0) {
          continue;
        }
        showLineNumber++;
        /* look for a comment */
        if (line.getBytes()[0] == '#' || line.getBytes()[0] == ';') {
          continue;
        }

        StringTokenizer st = new StringTokenizer(line);
        token = st.nextToken();

        statusMsg("Line " + showLineNumber + ": " + line);

        // Commands and matching follow scanButton_actionPerformed, except that a limit line with
        // the wrong argument count is skipped here without stopping the script.
        if (line.toUpperCase().indexOf("SUBTITLE ") == 0) {
          if (st.countTokens() < 1) {
            furtherTest = false;
          }
        } else if (line.toUpperCase().indexOf("TEMP ") == 0) {
          // A numeric TEMP updates _commandedTemperature and the lowest and highest values seen
          // before the chamber is set; TEMP 40 followed by TEMP -10 gives a report range of -10 to
          // 40. 'on' and 'off' are forwarded without changing the range.
          if (st.countTokens() == 1) {
            String temp = st.nextToken();
            if (validateNumber(temp, true) != null) {
              _commandedTemperature = Misc.atoi(temp);
              if (_commandedTemperature > maxTemp) {
                maxTemp = _commandedTemperature;
              }
              if (_commandedTemperature < minTemp) {
                minTemp = _commandedTemperature;
              }
              if (!setTheTemperature(temp)) {
                statusMsg("Could not set temperature: " + line);
                furtherTest = false;
              }
            } else if (temp.equalsIgnoreCase("off")) {
              if (!setTheTemperature(temp)) {
                statusMsg("Could not turn off chamber: " + line);
                furtherTest = false;
              }
            } else if (temp.equalsIgnoreCase("on")) {
              if (!setTheTemperature(temp)) {
                statusMsg("Could not turn on chamber: " + line);
                furtherTest = false;
              }
            } else {
              furtherTest = false;
            }
          } else {
            furtherTest = false;
          }
        } else if (line.toUpperCase().indexOf("MEASTEMP ") == 0) {
          // Stores the pair as low and high, swapping them when the higher comes first: 'MEASTEMP
          // 30 20' stores 20 and 30. Each limit command below does the same.
          if (st.countTokens() == 2) {
            String lowestTemp = validateNumber(st.nextToken(), true);
            String highestTemp = validateNumber(st.nextToken(), true);
            if (lowestTemp == null || highestTemp == null) {
              furtherTest = false;
            } else {
              _lowMeasTemp = Misc.atod(lowestTemp);
              _highMeasTemp = Misc.atod(highestTemp);
              if (_lowMeasTemp > _highMeasTemp) {
                double temp = _lowMeasTemp;
                _lowMeasTemp = _highMeasTemp;
                _highMeasTemp = temp;
              }
              _measTempCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("HUMIDITY ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowHumidity = Misc.atod(lowest);
              _highHumidity = Misc.atod(highest);
              if (_lowHumidity > _highHumidity) {
                double temp = _lowHumidity;
                _lowHumidity = _highHumidity;
                _highHumidity = temp;
              }
              _humidityCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOFSC ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVofSC = Misc.atod(lowest);
              _highVofSC = Misc.atod(highest);
              if (_lowVofSC > _highVofSC) {
                double temp = _lowVofSC;
                _lowVofSC = _highVofSC;
                _highVofSC = temp;
              }
              _vofSCCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOF1_8VCORE ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVof1_8VCore = Misc.atod(lowest);
              _highVof1_8VCore = Misc.atod(highest);
              if (_lowVof1_8VCore > _highVof1_8VCore) {
                double temp = _lowVof1_8VCore;
                _lowVof1_8VCore = _highVof1_8VCore;
                _highVof1_8VCore = temp;
              }
              _vof1_8VCoreCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOFVCC ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVofVCC = Misc.atod(lowest);
              _highVofVCC = Misc.atod(highest);
              if (_lowVofVCC > _highVofVCC) {
                double temp = _lowVofVCC;
                _lowVofVCC = _highVofVCC;
                _highVofVCC = temp;
              }
              _vofVCCCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOFVBOOST ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVofVBoost = Misc.atod(lowest);
              _highVofVBoost = Misc.atod(highest);
              if (_lowVofVBoost > _highVofVBoost) {
                double temp = _lowVofVBoost;
                _lowVofVBoost = _highVofVBoost;
                _highVofVBoost = temp;
              }
              _vofVBoostCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOF12VPOE ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVof12VPOE = Misc.atod(lowest);
              _highVof12VPOE = Misc.atod(highest);
              if (_lowVof12VPOE > _highVof12VPOE) {
                double temp = _lowVof12VPOE;
                _lowVof12VPOE = _highVof12VPOE;
                _highVof12VPOE = temp;
              }
              _vof12VPOECheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOF12EXTDC ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVof12ExtDC = Misc.atod(lowest);
              _highVof12ExtDC = Misc.atod(highest);
              if (_lowVof12ExtDC > _highVof12ExtDC) {
                double temp = _lowVof12ExtDC;
                _lowVof12ExtDC = _highVof12ExtDC;
                _highVof12ExtDC = temp;
              }
              _vof12ExtDCCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOFBATT ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVofBatt = Misc.atod(lowest);
              _highVofBatt = Misc.atod(highest);
              if (_lowVofBatt > _highVofBatt) {
                double temp = _lowVofBatt;
                _lowVofBatt = _highVofBatt;
                _highVofBatt = temp;
              }
              _vofBattCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOFV12BATT ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVofV12Batt = Misc.atod(lowest);
              _highVofV12Batt = Misc.atod(highest);
              if (_lowVofV12Batt > _highVofV12Batt) {
                double temp = _lowVofV12Batt;
                _lowVofV12Batt = _highVofV12Batt;
                _highVofV12Batt = temp;
              }
              _vofV12BattCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOFSYSPWR ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVofSysPwr = Misc.atod(lowest);
              _highVofSysPwr = Misc.atod(highest);
              if (_lowVofSysPwr > _highVofSysPwr) {
                double temp = _lowVofSysPwr;
                _lowVofSysPwr = _highVofSysPwr;
                _highVofSysPwr = temp;
              }
              _vofSysPwrCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("IOFSYSPWR ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowIofSysPwr = Misc.atod(lowest);
              _highIofSysPwr = Misc.atod(highest);
              if (_lowIofSysPwr > _highIofSysPwr) {
                double temp = _lowIofSysPwr;
                _lowIofSysPwr = _highIofSysPwr;
                _highIofSysPwr = temp;
              }
              _iofSysPwrCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("VOFVXSCORE ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowVofVXSCore = Misc.atod(lowest);
              _highVofVXSCore = Misc.atod(highest);
              if (_lowVofVXSCore > _highVofVXSCore) {
                double temp = _lowVofVXSCore;
                _lowVofVXSCore = _highVofVXSCore;
                _highVofVXSCore = temp;
              }
              _vofVXSCoreCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("BATTERYCHECK ") == 0) {
          if (st.countTokens() == 2) {
            String lowest = validateNumber(st.nextToken(), true);
            String highest = validateNumber(st.nextToken(), true);
            if (lowest == null || highest == null) {
              furtherTest = false;
            } else {
              _lowBatteryCheck = Misc.atod(lowest);
              _highBatteryCheck = Misc.atod(highest);
              if (_lowBatteryCheck > _highBatteryCheck) {
                double temp = _lowBatteryCheck;
                _lowBatteryCheck = _highBatteryCheck;
                _highBatteryCheck = temp;
              }
              _batteryCheck = true;
            }
          }
        } else if (line.toUpperCase().indexOf("SLEEP ") == 0) {
          // The parsed time is slept in 5 s steps, so an abort is noticed within one step. Whole
          // minutes divide evenly by 5 s, so 'SLEEP 0:02' gives 120,000 ms and runs exactly 24
          // steps.
          long ms = 0;
          if (st.countTokens() == 1) {
            StringTokenizer st2 = new StringTokenizer(st.nextToken(), ":");
            if (st2.countTokens() == 2) {
              String hrs = validateNumber(st2.nextToken(), false);
              String mns = validateNumber(st2.nextToken(), false);
              if (hrs != null && mns != null) {
                ms += ((Misc.atoi(hrs) * 60 + Misc.atoi(mns)) * 60 * 1000);
              } else {
                furtherTest = false;
              }
            } else {
              furtherTest = false;
            }
          } else {
            furtherTest = false;
          }
          while (running && furtherTest && ms > 0) {
            statusMsg("Line " + showLineNumber + ": Sleeping " + timeToHHMMSS(ms));
            Misc.sleep(5000);
            ms -= 5000;
          }
        } else if (line.toUpperCase().indexOf("RHCOMMAND ") == 0) {
          // The arguments are a timeout in seconds and then the command words. cmd1 joins all the
          // words with single spaces, cmd2 is the first word in lower case, and both are passed to
          // each unit.
          if (st.countTokens() >= 2) {
            String rt = "";
            String cmdTimeoutS = validateNumber(st.nextToken(), false);
            if (cmdTimeoutS != null) {
              long cmdTimeout = Misc.atol(cmdTimeoutS) * 1000L;

              long timeBegin = System.currentTimeMillis();
              String cmd1 = null, cmd2 = null;
              while (st.hasMoreTokens()) {
                if (cmd1 == null) {
                  cmd1 = st.nextToken();
                  cmd2 = cmd1.toLowerCase();
                } else {
                  cmd1 = cmd1 + " " + st.nextToken();
                }
              }

              Vector reportResults = new Vector();
              // Only units without a recorded error receive the command; their indexes are kept as
              // strings in reportResults for the polling below.
              for (int i = 0; i < ETestUnit.count(); i++) {
                if (ETestUnit.getError(i) == null) {
                  ETestUnit.getUnit(i).runRHCommand(false, cmdTimeout, cmd2, cmd1);
                  reportResults.add("" + i);
                }
              }

              // With no unit left there is nothing to wait for. continue returns to the top of the
              // loop, which exits because furtherTest is now false.
              if (reportResults.size() == 0) {
                statusMsg("All units have failed the tests!");
                furtherTest = false;
                reportErrors = false;
                continue;
              }

              // Polls every 2 s until no listed unit is both in progress and error-free. The list
              // of waiting serials is replaced by 'Several' when more than 10 units are waiting.
              while (running && furtherTest) {
                int unitsWaiting = 0;
                String wFunits = "";

                for (int j = 0; j < reportResults.size(); j++) {
                  int ix = Misc.atoi((String)reportResults.get(j));
                  if (ETestUnit.testInProgress(ix)) {
                    if (ETestUnit.getError(ix) == null) {
                      unitsWaiting++;
                      if (wFunits.length() == 0) {
                        wFunits = "" + ETestUnit.getSN(ix);
                      } else {
                        wFunits += (", " + ETestUnit.getSN(ix));
                      }
                    }
                  }
                }
                if (unitsWaiting == 0) {
                  break;
                }
                if (unitsWaiting > 10) {
                  wFunits = "Several";
                }

                // When the timeout runs out, only the countdown in the status bar restarts and
                // 'Retrying...' is added. This loop sends nothing new and keeps waiting on the
                // units.
                if (cmdTimeout - (System.currentTimeMillis() - timeBegin) < 0) {
                  timeBegin = System.currentTimeMillis();
                  rt = "Retrying...";
                }
                statusMsg("Line " + showLineNumber + ": Command " + cmd2 + " (" + timeToHHMMSS(cmdTimeout - (System.currentTimeMillis() - timeBegin)) + ") " + rt + " waiting for " + wFunits);
                Misc.sleep(2000);
              }
              // After an abort, each unit still running the command is told to stop, and the
              // reports are marked as aborted.
              if (!running) {
                for (int j = 0; j < reportResults.size(); j++) {
                  int ix = Misc.atoi((String)reportResults.get(j));
                  if (ETestUnit.testInProgress(ix)) {
                    if (ETestUnit.getError(ix) == null) {
                      ETestUnit.abortTest(ix);
                    }
                  }
                }
                abortedTests = true;
              }

            } else {
              furtherTest = false;
            }
          } else {
            furtherTest = false;
          }
        } else if (line.toUpperCase().indexOf("COMMAND") == 0) {
// COMMAND lines use a fixed 100 s countdown and send every word after the command, each followed
// by a space, so 'COMMAND a b' sends 'a b ' through runXSTestCommand. Waiting and abort handling
// match RHCOMMAND above.
System.out.println("Sending COMMAND cmd: " + line);
          long cmdTimeout = 100 * 1000L;

          String rt = "";
          long timeBegin = System.currentTimeMillis();
          String cmd1 = "";
          while (st.hasMoreTokens()) {
            cmd1 += st.nextToken() + " ";
          }
System.out.println("COMMAND: " + cmd1);

          Vector reportResults = new Vector();
          for (int i = 0; i < ETestUnit.count(); i++) {
            if (ETestUnit.getError(i) == null) {
              ETestUnit.getUnit(i).runXSTestCommand(cmd1);
              reportResults.add("" + i);
            }
          }

          if (reportResults.size() == 0) {
System.out.println("units failed...");
            statusMsg("All units have failed the tests!");
            furtherTest = false;
            reportErrors = false;
            continue;
          }

          while (running && furtherTest) {
System.out.println("Still running...");
            int unitsWaiting = 0;
            String wFunits = "";

            for (int j = 0; j < reportResults.size(); j++) {
              int ix = Misc.atoi((String)reportResults.get(j));
              if (ETestUnit.testInProgress(ix)) {
                if (ETestUnit.getError(ix) == null) {
                  unitsWaiting++;
                  if (wFunits.length() == 0) {
                    wFunits = "" + ETestUnit.getSN(ix);
                  } else {
                    wFunits += (", " + ETestUnit.getSN(ix));
                  }
                }
              }
            }
            if (unitsWaiting == 0) {
              break;
            }
            if (unitsWaiting > 10) {
              wFunits = "Several";
            }

            if (cmdTimeout - (System.currentTimeMillis() - timeBegin) < 0) {
              timeBegin = System.currentTimeMillis();
              rt = "Retrying...";
            }
            statusMsg("Line " + showLineNumber + ": Command " + cmd1 + " (" + timeToHHMMSS(cmdTimeout - (System.currentTimeMillis() - timeBegin)) + ") " + rt + " waiting for " + wFunits);
            Misc.sleep(2000);
          }
          if (!running) {
            for (int j = 0; j < reportResults.size(); j++) {
              int ix = Misc.atoi((String)reportResults.get(j));
              if (ETestUnit.testInProgress(ix)) {
                if (ETestUnit.getError(ix) == null) {
                  ETestUnit.abortTest(ix);
                }
              }
            }
            abortedTests = true;
          }

        } else if (line.toUpperCase().indexOf("RTSETUP") == 0) {
          // RTSETUP first copies SMARTSError.txt from each error-free unit into the user's home
          // folder through a generated batch file. It then clears event data and text files and
          // stops ttymon on each unit.
          int good = 0;

          // fetch SMARTSError.txt from each unit that has not failed
          for (int i = 0; i < ETestUnit.count(); i++) {
            if (ETestUnit.getError(i) == null) {
              statusMsg("Line " + showLineNumber + ": WinSCP init");
              // Any previous toclaunch.bat is removed first, and 'start /WAIT' in the file makes
              // the batch wait for WinSCP to exit.
              String cmd = "WinSCP /console /command \"open scp://root:" + EtnaTestSetupDlg.getRootPassword() + "@" + ETestUnit.getUnit(i)._eth1 +
                "\" \"cd /usr/rock/SMARTSDist\" \"option transfer ascii\" \"option confirm off\" \"get SMARTSError.txt " +
                System.getProperty("user.home") + "\\\" \"exit\"";

              String batFileName = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
              File batFile = new File(batFileName);
              if (batFile.exists()) {
                batFile.delete();
              }
              try {
                FileWriter os = new FileWriter(batFileName);
                os.write("start /WAIT " + cmd);
                os.close();
                SystemCall.runWithStdIO(batFileName, null, null);
              } catch(Exception err) {
                // A failure here is only printed; the unit still goes on to the setup commands
                // below.
                System.err.println("WinSCP BAT Err: " + err.toString());
              }
            }
          }

          for (int i = 0; i < ETestUnit.count(); i++) {
            if (ETestUnit.getError(i) == null) {
              statusMsg("Line " + showLineNumber + ": RTSETUP");
              // The four commands run in order, and && stops at the first one that fails. A unit
              // counts as good only if all four succeed.
              if (ETestUnit.getUnit(i).runXSCommand("rm -rf /data/events/*")
                  && ETestUnit.getUnit(i).runXSCommand("rm -rf /tmp/*.txt")
                  && ETestUnit.getUnit(i).runXSCommand("initdconfig ttymon off")
                  && ETestUnit.getUnit(i).runXSCommand("/etc/init.d/ttymon stop")) {
                good++;
              }
            }
          }
          // If no unit completed setup, the script stops without an 'Invalid command' message.
          if (good == 0) {
            statusMsg("All units have failed the tests!");
            furtherTest = false;
            reportErrors = false;
          }

        } else if (line.toUpperCase().indexOf("RTFINISH") == 0) {
          // Each word after RTFINISH names a result file that is read for the unit reports after
          // the script ends.
          while (st.hasMoreTokens()) {
            _digitizerTests.add(st.nextToken());
          }
        } else {
          // An unknown command stops the script, and its message stays because reportErrors is
          // cleared.
          statusMsg("Invalid sequence command: " + line);
          reportErrors = furtherTest = false;
        }
      }

      try { fp.close(); } catch (IOException err) {}

      // Reports are written however the script ended: completed, stopped by a bad line, or
      // aborted.
      long finishTime = System.currentTimeMillis();

      // Each run gets a new folder under the base directory, named from the finish time by
      // LocalCalendar.
      String logDirName = new LocalCalendar(finishTime).toFileName();
      File logDirFile = new File(_stf.getBaseDir() + File.separatorChar + logDirName);
      logDirFile.mkdirs();

      // If batch.txt cannot be written, only a message is shown; the unit reports are still
      // attempted.
      try {
        BufferedWriter bw = new BufferedWriter(new FileWriter(_stf.getBaseDir() + File.separatorChar +
          logDirName + File.separatorChar + "batch.txt"));
        if (bw != null) {
          bw.write("BATCH REPORT");
          bw.newLine();
          bw.newLine();
          bw.write("Started: " + new LocalCalendar(startTime).toString());
          bw.newLine();
          bw.write("Ended: " + new LocalCalendar(finishTime).toString());
          // Aborted runs are marked after the end time, and their error-free units are listed
          // under 'Unit tests aborted' instead of 'Units passed'.
          if (abortedTests) {
            bw.write(" - (Aborted)");
          }
          bw.newLine();
          bw.newLine();

          if (minTemp == Integer.MAX_VALUE) {
            bw.write("Temperature range: N/A");
          } else {
            bw.write("Temperature range: " + minTemp + " to " + maxTemp);
          }
          bw.newLine();
          bw.newLine();
          bw.newLine();

          String statPassed = "";
          String statFailed = "";
          String statWarning = "";

          // A unit with an error goes to the failed list with that error. Any unit with a warning
          // is also listed under warnings, so a unit can appear twice.
          for (int i = 0; i < ETestUnit.count(); i++) {
            String full = "";

            if (ETestUnit.getError(i) == null) {
              if (abortedTests) {
                full = "   S/N " + ETestUnit.getSN(i) + "\r\n";
              } else {
                full = "   S/N " + ETestUnit.getSN(i) + " - Passed\r\n";
              }
              statPassed += full;

            } else {
              full += ("   S/N " + ETestUnit.getSN(i) + " - " + ETestUnit.getError(i));
              full += "\r\n";
              statFailed += full;
            }
            if (ETestUnit.getWarning(i) != null) {
              full = "   S/N " + ETestUnit.getSN(i) + " - Needs review\r\n";
              statWarning += full;
            }
          }
          if (abortedTests) {
            bw.write("Unit tests aborted:");
          } else {
            bw.write("Units passed:");
          }
          bw.newLine();
          if (statPassed.length() == 0) {
            bw.write("   NONE\r\n");
          } else {
            bw.write(statPassed);
          }
          bw.newLine();
          bw.write("Units failed:");
          bw.newLine();
          if (statFailed.length() == 0) {
            bw.write("   NONE\r\n");
          } else {
            bw.write(statFailed);
          }
          bw.newLine();
          bw.write("Units with warnings:");
          bw.newLine();
          if (statWarning.length() == 0) {
            bw.write("   NONE\r\n");
          } else {
            bw.write(statWarning);
          }

          bw.newLine();
          bw.close();
        }
      } catch (IOException err) {
        GUI.info("Cannot create batch report");
      }

      // Only units whose failure time is before finishTime plus 10 s get result files and a unit
      // report; for example, a unit whose failure time is 15 s after finishTime is skipped.
      for (int i = 0; i < ETestUnit.count(); i++) {
        if (finishTime + 10000 > ETestUnit.getFailureTime(i)) {
          try {
            String rptPath;

            // Joins the unit's /tmp text files into complete_results.txt on the unit. A failure is
            // reported, but the unit's files are still fetched.
            if (!ETestUnit.getUnit(i).runXSCommand("cat /tmp/*.txt > /tmp/complete_results.txt")) {
              GUI.info("Cannot combine unit " + ETestUnit.getSN(i) + " result data");
            }

            rptPath = _stf.getBaseDir() + File.separatorChar + logDirName + File.separatorChar +
              "unit_" + ETestUnit.getSN(i) + "_data";
            // Files are fetched only when RTFINISH named at least one result. The unit's data
            // folder is unit_<serial>_data inside the run folder.
            if (_digitizerTests.size() > 0) {
              new File(rptPath).mkdirs();
              int z;
              try {
                String cmd = "WinSCP /console /command \"open scp://root:" + EtnaTestSetupDlg.getRootPassword() + "@" + ETestUnit.getUnit(i)._eth1 +
                  "\" \"cd /tmp\" \"option transfer ascii\" \"get *.txt " + rptPath + "\\\" \"exit\"";
debugLog(ETestUnit.getSN(i), "RTFINISH1", maskPassword(cmd));
                SystemCall.run(cmd, true);
debugLog(ETestUnit.getSN(i), "RTFINISH1", "completed");
                z = 0;
              } catch (Exception e) {
                GUI.info("Cannot upload unit " + ETestUnit.getSN(i) + " data");
                // If the text files cannot be fetched, continue skips this unit's events, its logs
                // and its report file.
                continue;
              }
              // Up to two passes synchronize /data/events into the local events folder, stopping
              // early once events/dig1 exists. After the second miss, the operator is told to
              // check by hand.
              for (; z < 2; z++) {
                try {
                  new File(rptPath + "\\events").mkdirs();
                  String cmd = "WinSCP /console /command \"open scp://root:" + EtnaTestSetupDlg.getRootPassword() + "@" + ETestUnit.getUnit(i)._eth1 +
                    "\" \"synchronize local -criteria=size " + rptPath + "\\events /data/events\" \"exit\"";
debugLog(ETestUnit.getSN(i), "RTFINISH2", maskPassword(cmd));
                  SystemCall.run(cmd, true);
debugLog(ETestUnit.getSN(i), "RTFINISH2", "completed");
                } catch (Exception e) {
                  GUI.info("Cannot upload unit " + ETestUnit.getSN(i) + " events");
                }
                File file = new File(rptPath + File.separatorChar + "events" + File.separatorChar + "dig1");
                if (file.exists() || file.exists()) {
                  break;
                }
                file.getParentFile().mkdirs();
                if (file.exists()) {
                  break;
                }
                if (z == 0) {
                  GUI.info("Unit " + ETestUnit.getSN(i) + " dig1 directory missing. Will try to fetch one more time");
                } else {
                  GUI.info("Unit " + ETestUnit.getSN(i) + " dig1 directory could not be fetched. You'll have to check this manually");
                }
              }
              // Copies the unit's SMARTS*.txt files into a SMARTSDist subfolder. A failure is
              // reported, and the report is still written.
              try {
                new File(rptPath + "\\SMARTSDist").mkdirs();
                String cmd = "WinSCP /console /command \"open scp://root:" + EtnaTestSetupDlg.getRootPassword() + "@" + ETestUnit.getUnit(i)._eth1 +
                  "\" \"cd /usr/rock/SMARTSDist\" \"option transfer ascii\" \"get SMARTS*.txt " + rptPath + "\\SMARTSDist\\\" \"exit\"";
debugLog(ETestUnit.getSN(i), "RTFINISH3", maskPassword(cmd));
                SystemCall.run(cmd, true);
debugLog(ETestUnit.getSN(i), "RTFINISH3", "completed");
              } catch (Exception e) {
                GUI.info("Cannot upload unit " + ETestUnit.getSN(i) + " logs");
              }
            }

            // The unit report is named unit_<serial>.txt and sits next to that unit's data folder.
            BufferedWriter bw = new BufferedWriter(new FileWriter(_stf.getBaseDir() + File.separatorChar + logDirName +
              File.separatorChar +  "unit_" + ETestUnit.getSN(i) + ".txt"));
            if (bw != null) {
              bw.write("UNIT REPORT");
              bw.newLine();
              bw.newLine();
              bw.write("For S/N: " + ETestUnit.getSN(i));
              bw.newLine();
              bw.newLine();
              bw.write("Started: " + new LocalCalendar(startTime).toString());
              bw.newLine();
              // An error-free unit shows its end time with PASS, or with Aborted if the run was
              // aborted. A failed unit shows its failure time and error instead.
              if (ETestUnit.getError(i) == null) {
                bw.write("Ended: " + new LocalCalendar(finishTime).toString());
                if (abortedTests) {
                  bw.write(" - (Aborted)");
                } else {
                  bw.write(" - PASS");
                }
              } else {
                bw.write("Failed: " + new LocalCalendar(ETestUnit.getFailureTime(i)).toString());
                bw.newLine();
                bw.write("Error: " + ETestUnit.getError(i));
              }
              bw.newLine();

              if (ETestUnit.getWarning(i) != null) {
                bw.write("Warning(s): " + ETestUnit.getWarning(i));
              }
              bw.newLine();
              bw.newLine();
              bw.write("Etna2Test ATE Software: 303027 v" + _version);
              bw.newLine();
              bw.newLine();
              bw.write(ETestUnit.getInfoString(i, false));
              bw.newLine();
              if (minTemp == Integer.MAX_VALUE) {
                bw.write("Temperature range: N/A");
              } else {
                bw.write("Temperature range: " + minTemp + " to " + maxTemp);
              }
              bw.newLine();
              bw.newLine();
              if (ETestUnit.getError(i) == null && !abortedTests) {
              }
              // Copies each Linux test line for this serial from its colon onward: 'SN42:memory
              // ok' for serial 42 writes ':memory ok'.
              for (int linux = 0; linux < _linuxTests.size(); linux++) {
                String linux1 = (String)_linuxTests.get(linux);
                String linux2 = linux1;
                if (linux1.startsWith("SN" + ETestUnit.getSN(i) + ":")) {
                  bw.newLine();
                  bw.write(linux2.substring(linux2.indexOf(":")));
                  bw.newLine();
                }
              }
              for (int digi = 0; digi < _digitizerTests.size(); digi++) {
                String digi1 = (String)_digitizerTests.get(digi);
                String digi2;
                // Known result names get a readable section title; any other name is used as the
                // title as it stands.
                if (digi1.equalsIgnoreCase("calibration")) {
                  digi2 = "Main Channel Calibration";
                } else if (digi1.equalsIgnoreCase("noise_results")) {
                  digi2 = "Noise Test";
                } else if (digi1.equalsIgnoreCase("calchk_results")) {
                  digi2 = "Calibration Check";
                } else if (digi1.equalsIgnoreCase("dacchk_results")) {
                  digi2 = "Calibration DAC Check";
                } else if (digi1.equalsIgnoreCase("vcochk_results")) {
                  digi2 = "VCO Pull Check";
                } else {
                  digi2 = digi1;
                }
debugLog(ETestUnit.getSN(i), "RTFINISH3", digi2);
                bw.newLine();
                bw.write(digi2 + ":");
                bw.newLine();

                BufferedReader br = null;
                try {
                  // A missing result file puts a note in the report and moves on to the next
                  // result name.
                  br = new BufferedReader(new FileReader(new File(rptPath + File.separatorChar + digi1 + ".txt")));
                } catch(FileNotFoundException err) {
                   bw.write("* Test file results not found");
                   bw.newLine();
                   continue;
                }
                String str = null;
debugLog(ETestUnit.getSN(i), "RTFINISH4", digi2);
                while (true) {
                  try {
                    str = br.readLine();
                  } catch(IOException err) {
                    break;
                  }
                  // Copies lines up to the first empty line or the end of the file, leaving out
                  // lines that start with 'At temperature'.
                  if (str == null || str.length() == 0) {
                    break;
                  }
                  if (str.startsWith("At temperature")) {
                    continue;
                  }
                  bw.write(str);
                  bw.newLine();
                }
                try { br.close(); } catch (IOException err) {}
              }
              bw.close();
debugLog(ETestUnit.getSN(i), "RTFINISH5", "Closing");
            }
          } catch (IOException err) {
            GUI.info("Cannot create unit " + ETestUnit.getSN(i) + " report");
          }
        }
      }
      // Copies this run's testlogs and the script itself into the run folder. The script's file
      // name is the last part of its path, split on the platform separator.
      try {
        FileUtil.dirCopy("testlogs" + File.separatorChar, _stf.getBaseDir() + File.separatorChar +
          logDirName + File.separatorChar);
        StringTokenizer sk = new StringTokenizer(EtnaTestSetupDlg.getScriptFile(), File.separator);
        String fName = null;
        while (sk.hasMoreTokens()) {
          fName = sk.nextToken();
        }

        FileUtil.copy(EtnaTestSetupDlg.getScriptFile(), _stf.getBaseDir() + File.separatorChar +
          logDirName + File.separatorChar + fName);
      } catch(IOException err) {
        GUI.info("Cannot copy test logs");
      }

      // The final status is set only when the run was not aborted: the completion time when the
      // script ran through, otherwise the offending command, unless reportErrors was cleared.
      if (running) {
        if (furtherTest) {
          statusMsg("Test complete at: " + new LocalCalendar(finishTime).toString());
        } else if (reportErrors) {
          statusMsg("Invalid " + token + " command: " + line);
        }
      }
    }
    break;
  }

    // Clearing _batchTestWorker before the redraw is what turns Discover, Start and the per-unit
    // buttons back on.
    _abortButton.setEnabled(false);
    running = false;
    _testStartTime = 0;
System.out.println("Kill batch test worker");
    _batchTestWorker = null;
    updateGUIDisplay(jScrollPane1);
  }
}

/**
 * Finds units on the configured address range on its own thread. It pings each address, logs in
 * over telnet, reads the unit type and serial, and registers units of an accepted type with
 * ETestUnit.
 */
class DiscoveryWorker extends Thread {
  boolean _done;
  EtnaTestFrame _stf;

  DiscoveryWorker(EtnaTestFrame stf) {
    _done = false;
    _stf = null;
    _stf = stf;
  }

  /**
   * Sets _done at most once. The scan loop checks it only between passes, so an interrupt does not
   * cut short an address loop already in progress.
   */
  public void interrupt() {
    if (!_done) {
      _done = true;
      super.interrupt();
    }
  }

  /**
   * The old grid is removed and Start and Abort are turned off before the scan; Start comes back
   * on only if at least one unit is found.
   */
  public void run() {
    _discoverButton.setEnabled(false);
    ETestUnit.init(_stf);
    _startButton.setEnabled(false);
    _abortButton.setEnabled(false);
    jScrollPane1.getViewport().removeAll();

    // Runs a single pass, because _done is set at the end of the body.
    while (!_done) {
      String tempDir = System.getProperty("java.io.tmpdir");
      if (!tempDir.endsWith(File.separator)) {
        tempDir += File.separator;
      }
      // A dot is appended when missing, so a prefix P with start 2 and end 4 probes P.2, P.3 and
      // P.4, both ends included.
      String eth1String = EtnaTestSetupDlg.getEth1Network();
      if (!eth1String.endsWith(".")) {
        eth1String += ".";
      }
      for (int i = EtnaTestSetupDlg.getEth1Start(); i <= EtnaTestSetupDlg.getEth1End(); i++) {
        String ipAddr = eth1String + i;
        /* contact the host and ask for its serial number */
        statusMsg("Polling " + ipAddr + "...");
        try {
          // One echo request with a 500 ms wait screens out empty addresses before the slower
          // telnet login. Only a zero result from the call goes on to the login.
          if (SystemCall.run("ping -n 1 -w 500 " + ipAddr, true) == 0) {
            ArrayList serialPorts = new ArrayList();
            ArrayList gpios = new ArrayList();
            ArrayList gpioPorts = new ArrayList();
            String result;
            result = getRemoteValue(ipAddr, FTPUSER, EtnaTestSetupDlg.getRootPassword(), serialPorts, gpios, gpioPorts,
              UNITSERIALNO);
            // A unit is added only when getRemoteValue returns a serial, which requires an
            // accepted unit type and a serial usable in file names.
            if (result != null) {
              ETestUnit unit = new ETestUnit();
              unit.setEth1(ipAddr);
              unit.setSerialPorts(serialPorts);
              unit.setGPIOs(gpios);
              unit.setGPIOPorts(gpioPorts);
              unit.setSN(result);
              updateGUIDisplay(jScrollPane1);
              _discoverButton.setEnabled(false);
            }
          }
        } catch(Exception exc) {
// Any failure for one address is printed, and the scan moves on to the next address.
exc.printStackTrace();
        }
      }
      if (ETestUnit.count() <= 0) {
        statusMsg("Discovery completed - No units found");
      } else {
        statusMsg("Discovery completed");
        _startButton.setEnabled(true);
      }
      _done = true;
    }

    _discoverButton.setEnabled(true);
  }

  public void error(String s) {
  }

  /* return true if there is data to be read from the channel */
  boolean dataAvailable(SimpleSocket socket) {
    try {
      if (socket.getInputStream().available() <= 0) {
        return(false);
      }
    } catch(IOException err) {
      return(false);
    }
    return(true);
  }

  /**
   * Returns the next byte without blocking, or -1 when nothing is buffered yet or on a read error,
   * so callers cannot tell an idle line from a failure.
   */
  int getTelnetByte(SimpleSocket socket) {
    int b;

    try {
      if (socket.getInputStream().available() <= 0) {
        return(-1);
      }
      b = socket.getInputStream().read();
    } catch(IOException err) {
      return(-1);
    }
    return(b);
  }

  boolean sendTelnetByte(SimpleSocket socket, int b) {
    try {
      socket.getOutputStream().write(b);
    } catch(IOException err) {
      return(false);
    }
    return(true);
  }

  /**
   * Logs each text sent with a GMT time stamp, except a lone carriage return and text equal to the
   * root password from setup. No line ending is added, so callers send byte 13 themselves where
   * one is needed.
   */
  boolean sendTelnetBuf(SimpleSocket socket, String obuf) {
    try {
      if (!obuf.equals("\r") && !obuf.equals(EtnaTestSetupDlg.getRootPassword())) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    String timecode = sdf.format(new Date());
        System.out.println("dbg: " + timecode + " STB1: " + obuf);
      }
      socket.getOutputStream().write(obuf.getBytes());
    } catch(IOException err) {
      return(false);
    }
    return(true);
  }

  /**
   * Waits for the byte crit and discards everything before it. The time limit restarts whenever
   * any byte arrives, so it limits silence rather than total time: with 30000 ms, a unit that
   * keeps sending text keeps the wait going past 30 s.
   */
  boolean wait(SimpleSocket socket, int crit, int msecs) {
    int b;
    int msecx = msecs;

    while (msecs > 0) {
      b = getTelnetByte(socket);
      if (b >= 0) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timecode = sdf.format(new Date());
        if (b == crit) {
          return(true);
        }
        msecs = msecx;
      } else {
        Misc.sleep(100);
        msecs -= 100;
      }
    }
    return(false);
  }

  /**
   * Discards input until msecs pass with no byte. It runs after a prompt so that leftover text
   * does not satisfy the next wait.
   */
  void waitIdle(SimpleSocket socket, int msecs) {
    int msecx = msecs;

    while (msecs > 0) {
      if (getTelnetByte(socket) >= 0) {
        msecs = msecx;
      } else {
        Misc.sleep(100);
        msecs -= 100;
      }
    }
  }

  /**
   * Polls every 100 ms for up to secs seconds, so 40 gives up to 400 polls. It returns as soon as
   * any byte is buffered, without reading it.
   */
  boolean waitSomething(SimpleSocket socket, int secs) {
    int si;

    for (si = 0; si < secs * (1000 / 100); si++) {
      if (dataAvailable(socket)) {
        return(true);
      }
      Misc.sleep(100);
    }
    return(false);
  }

  /**
   * Logs in over telnet as FTPUSER, becomes root with su, runs owview and returns the serial from
   * its output. It returns null when a login step times out or no accepted unit type and serial
   * are read. Fixed serial port names are added to serialPorts here.
   */
  String getRemoteValue(String unit, String guestName, String guestPassword, ArrayList serialPorts,
      ArrayList gpios, ArrayList gpioPorts, String moduleSerial) {

System.out.println("..get remote value...");
    SimpleSocket telSock = null;

    int tries = 0;
    // Makes up to three connection attempts, one second apart, each with a new socket.
    while (tries < 3) {
      telSock = new SimpleSocket(unit, TELNETPORT);
      try {
        telSock.connect();
      } catch(Exception err) {
        Misc.sleep(1000);
        tries++;
        continue;
      }
      break;
    }
    // After three failures, telSock holds the last unconnected socket, which this check catches.
    if (telSock == null || !telSock.isConnected()) {
      error(unit + ": Telnet connection cannot be made");
      return(null);
    }

    // Gives the unit up to 40 s to send its first bytes, then answers its option requests before
    // looking for the login prompt.
    waitSomething(telSock, 40);
    if (telSock.isConnected()) {
      /* refuse every telnet option the unit asks for (IAC DO x -> IAC WONT x) */
      for (;;) {
        waitSomething(telSock, 20);
        // Any byte other than 255 ends the negotiation and is consumed.
        if (getTelnetByte(telSock) != 255) {
          break;
        }
        waitSomething(telSock, 20);
        if (getTelnetByte(telSock) == 253) {
          waitSomething(telSock, 20);
          int option = getTelnetByte(telSock);
          sendTelnetByte(telSock, 255);
          sendTelnetByte(telSock, 252);
          sendTelnetByte(telSock, option);
          continue;
        }
        // A command other than 253 is followed by one more byte, which is read and dropped without
        // a reply.
        getTelnetByte(telSock);
      }
    }

System.out.println("getting telnet login...");
    if (telSock.isConnected()) {
      // The login prompt is recognized by its ':'. The user name is sent after the prompt text
      // drains, followed by a carriage return.
      if (!wait(telSock, ':', 30000)) {
        error(unit + ": Cannot get telnet login (1)");
        telSock.disconnect();
        return(null);
      }
      waitIdle(telSock, 1000);
      sendTelnetBuf(telSock, FTPUSER);
      sendTelnetByte(telSock, 13);
    }

System.out.println("get telnet pwd request...");
    if (telSock.isConnected()) {
      if (!wait(telSock, ':', 40000)) {
        error(unit + ": Cannot get telnet pwd request");
        telSock.disconnect();
        return(null);
      }
      waitIdle(telSock, 1000);
      // The password is sent without a carriage return; the first return sent in the prompt loop
      // below ends it.
      sendTelnetBuf(telSock, guestPassword);
    }

System.out.println("getting : prompt...");
    if (telSock.isConnected()) {
      boolean gotPrompt = false;
      // Sends up to 20 returns, each followed by a wait for a '#' in the output, to give the shell
      // time to come up.
      for (int j = 0; j < 20; j++) {
        sendTelnetByte(telSock, 13);
        if (wait(telSock, '#', 40000)) {
          gotPrompt = true;
          break;
        }
      }
      if (!gotPrompt) {
        error(unit + ": Cannot get the telnet prompt (a)");
        telSock.disconnect();
        return(null);
      }
      waitIdle(telSock, 1000);
      // The same password is sent again at su's own ':' prompt.
      sendTelnetBuf(telSock, "su");
      sendTelnetByte(telSock, 13);
      if (!wait(telSock, ':', 40000)) {
        error(unit + ": Cannot get telnet pwd request");
        telSock.disconnect();
        return(null);
      }
      waitIdle(telSock, 1000);
System.out.println("sending password...");
      sendTelnetBuf(telSock, guestPassword);
    }

    if (telSock.isConnected()) {
      boolean gotPrompt = false;
      for (int j = 0; j < 20; j++) {
        sendTelnetByte(telSock, 13);
        if (wait(telSock, '#', 40000)) {
          gotPrompt = true;
          break;
        }
      }
      if (!gotPrompt) {
        error(unit + ": Cannot get the telnet prompt (a)");
        telSock.disconnect();
        return(null);
      }
      waitIdle(telSock, 1000);
    }

System.out.println("getting serial ports...");
    // Unless setup asks for dynamic ports, the two fixed serial port names are used.
    if (serialPorts != null && !EtnaTestSetupDlg.getDynamicSerialPorts()) {
      serialPorts.add("ttyS0");
      serialPorts.add("ttyS3");
    }

System.out.println("getting serial #");
    // The output is read until 250 checks of 20 ms, about 5 s, pass with no byte; each byte
    // restarts the count.
    int idle = 250;
    int ch;
    StringBuffer sb = new StringBuffer();

    sendTelnetBuf(telSock, "owview");
    sendTelnetByte(telSock, 13);
    String newUType = null, newdNS = null;
    while (idle > 0) {
      if (dataAvailable(telSock)) {
        ch = getTelnetByte(telSock);
        // Carriage return and line feed both end a line, so a CR LF pair yields one line and an
        // empty one, which is skipped.
        switch (ch) {
          case 10:
          case 13:
            if (sb.length() > 0) {
              if (sb.toString().startsWith("UnitType")) {
                // substring(9) drops 'UnitType' and the one character after it. The serial
                // likewise drops the UnitTagNo prefix and one separator, so 'UnitTagNo=A7' yields
                // 'A7'.
                newUType = sb.toString().substring(9);
              }
              if (sb.toString().startsWith(moduleSerial)) {
                newdNS = sb.substring(moduleSerial.length() + 1);
              }
            }
            sb.setLength(0);
            break;
          default:
            sb.append((char)ch);
            break;
        }
        idle = 250;
        continue;
      }
      Misc.sleep(20);
      idle--;
    }
    telSock.disconnect();

    // The serial is returned only when the unit type matches one of the two accepted names,
    // ignoring case, and both lines were seen.
    if (newUType != null && (newUType.equalsIgnoreCase("Etna2") || newUType.equalsIgnoreCase("iCOBI3")) && newdNS != null) {
      if (!isPlainFileNamePart(newdNS)) {
        error(unit + ": Invalid serial number reported");
        return(null);
      }
      return newdNS;
    }
    return(null);
  }

  /* the serial number becomes part of report file names and WinSCP command lines */
  private boolean isPlainFileNamePart(String s) {
    // Rejects control characters below 32 and the characters \ / : * ? " < > |; an empty string
    // passes.
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0) {
        return false;
      }
    }
    return true;
  }
}

  /**
   * Passes the close of this frame only, not of other windows, to the confirming exit handler.
   */
  static class SymWindow extends WindowAdapter {
    private final EtnaTestFrame outer;

    SymWindow(EtnaTestFrame adaptee) {
      outer = adaptee;
    }

    public void windowClosing(WindowEvent event) {
      Object source = event.getSource();
      if (source == outer) {
        outer.TesterFrame_windowClosing(event);
      }
    }
  }
}
