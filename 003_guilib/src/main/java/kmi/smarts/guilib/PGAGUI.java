/*
 * Shows a live status window for a set of digitizers, one table row per digitizer and one column
 * per enabled state-of-health parameter, with a footer of data-activity, event and alarm
 * indicators. The constructor loads settings from a config file in the user's home directory,
 * counts the digitizers found in the shared runtime parameters, builds the frame and starts a
 * StatusUpdateWorker thread. Every 10 seconds that thread reads the runtime parameters, refreshes
 * the table and footer, and writes periodic log lines. Callers outside the frame push data
 * arrivals through arrivals() and PGA broadcasts through broadcasts(). Three modal dialogs edit
 * the frame's settings, save them to the config file and then rebuild the display or reopen the
 * logs, pausing the worker while components are replaced.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.ScrollMessageDialog;
import kmi.guiutil.StringTableScrollPane;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 * Holds all state shared by the worker thread, the broadcast handlers and the three dialogs. The
 * dialogs and the worker are static nested classes that reach this state through an explicit owner
 * reference.
 */
public class PGAGUI extends JFrame {
  // Application members
  private static ConfigFile _cfg = null;
  /**
   * Set once by lookUpNDigitizers during initComponents. It sizes _arrivalTimes, _digitizerLogs,
   * the link menu and the table rows, and nothing shown recomputes it later.
   */
  private              int   _nDigitizers = 0;
  /**
   * Window title, edited in the General dialog and saved as CustomerTitleText.
   */
  private           String   _customerTitle = null;
  /**
   * Path of the logo image; an empty string means no logo is shown.
   */
  private           String   _customerLogo = null;
  private           String   _browserExe = null;
  /**
   * DigitizerParameters entries in display column order; null stands for no configured parameters,
   * and the worker and updateDisplayOrganization both test for that.
   */
  private            Vector  _parameters = null;
  /**
   * Index of the entry shown in the digitizer dialog, or -1 for none. It is kept on the frame, and
   * the dialog's handlers use it to decide which entry receives the edited fields.
   */
  private              int   _parameterSelectIndex = -1;
  /**
   * Index chosen in the No/Yes combo of the log dialog; any nonzero value makes setUpLogfiles open
   * log files.
   */
  private              int   _logsEnabled = 0;
  /**
   * Maximum size of each log file in kilobytes; setUpLogfiles multiplies it by 1024 to get bytes.
   */
  private              int   _logSizeInK = 10;
  /**
   * Minutes between per-digitizer log lines written by the worker.
   */
  private              int   _logInterval = 5;
  /**
   * Directory for log files; empty means the file names are used without a directory prefix.
   */
  private           String   _logDirectory = "";
  /**
   * Open system log, or null while logging is off or the open failed; systemLog skips writes when
   * null.
   */
  private          LogFile   _systemLog = null;
  /**
   * One log per digitizer, where index i belongs to "dig"+(i+1); the whole array is null when
   * logging is off, and single entries are null when their open failed.
   */
  private          LogFile[] _digitizerLogs = null;
  /**
   * Per digitizer, the worker tick time at which data last arrived. Zero means no data yet, and
   * the table then shows N/A for that row.
   */
  private             long[] _arrivalTimes = null;
  /**
   * Time in milliseconds of the worker's latest tick. arrivals() stamps data with this value
   * rather than the clock, so arrival times have the resolution of one tick.
   */
  private             long   _lastStatusUpdateTime = 0;

  JMenuBar jMenuBar = new JMenuBar();
  private JMenu     jMenuConfig = new JMenu();
  private JMenuItem jMenuConfigDigitizers = new JMenuItem();
  private JMenuItem jMenuConfigLogs = new JMenuItem();
  private JMenuItem jMenuConfigGeneral = new JMenuItem();

  private JMenu     jMenuResets = new JMenu();
  private JMenuItem jMenuResetEvents = new JMenuItem();
  private JMenuItem jMenuResetAlarms = new JMenuItem();

  private JMenu      jMenuLinks = new JMenu();
  private JMenuItem  jMenuLinksMyself = new JMenuItem();
  /**
   * One link item per digitizer, built in initComponents.
   */
  private JMenuItem[] _jMenuLinksDigitizer = null;

  private JLabel      customerBar = new JLabel();
  private JPanel      mainPanel = new JPanel();
  private JPanel      footerPanel = new JPanel();
  private JPanel      statusPane = new JPanel();
  private JScrollPane statusScrollPane = new JScrollPane();
  /**
   * Coloured square for overall data flow: gray until activity is seen, green while the data
   * counters move, red after 30 seconds without movement.
   */
  private JButton     systemActivity = new JButton();
  /**
   * Last colour given to systemActivity; the worker compares it so that "Data flow problems" is
   * logged once per change to red, not on every tick.
   */
  private Color       activityColor = Color.gray;
  /**
   * The three labelled fields are created anew on each call of updateDisplayOrganization, and the
   * worker writes to whichever instances are current.
   */
  private LabeledTextField  lastDataTime = null;
  private LabeledTextField  eventCount = null;
  private LabeledTextField  lastEvent = null;
  /**
   * Alarm and SOH buttons are kept across display rebuilds; broadcasts() turns them red or green.
   */
  private JButton     alarm1 = new JButton();
  private JButton     alarm2 = new JButton();
  private JButton     alarm3 = new JButton();
  private JButton     alarm4 = new JButton();
  private JButton     soh = new JButton();
  /**
   * Option names matched case-insensitively against Argv1 of a PGA broadcast to pick which button
   * to recolour.
   */
  static final String Alarm1GPIO = "Alarm1GPIO";
  static final String Alarm2GPIO = "Alarm2GPIO";
  static final String Alarm3GPIO = "Alarm3GPIO";
  static final String Alarm4GPIO = "Alarm4GPIO";
  static final String SOHGPIO = "SOHGPIO";
  /**
   * Maximum number of time-stamped messages kept in _sohMessages; addMessage drops the oldest
   * first.
   */
  static final int    SOH_LIMIT = 500;

  /**
   * Table replaced by updateDisplayOrganization. Column 0 holds the station name and each later
   * column one enabled parameter, in list order.
   */
  private StringTableScrollPane
                      digitizerActivity = null;

  /**
   * Created with the frame but started only at the end of initComponents, after the first display
   * build.
   */
  private StatusUpdateWorker
                      _statusUpdateWorker = new StatusUpdateWorker( this );

  /**
   * Dimensions of _msgText, compared against each MSG broadcast to decide whether the table must
   * be rebuilt.
   */
  private int         _digCount = 0;
  private int         _msgCount = 0;
  /**
   * Latest SOH message text per message number and digitizer. Any non-null entry makes the SOH
   * button report an alert.
   */
  private String[][]  _msgText;
  /**
   * Latched trigger state of alarms 1 to 4, written by buttonToggleCheck and read by the alarm
   * button handlers.
   */
  private boolean[]   _alarms = { false, false, false, false };
  /**
   * Reference to this frame, used as the dialog parent inside the anonymous Runnable of
   * soh_actionPerformed.
   */
  private PGAGUI      _pgaGUI = null;
  /**
   * Caption chosen by soh_actionPerformed and read by the thread it starts.
   */
  private String      _sohCaption = null;
  /**
   * Time-stamped SOH lines, oldest first, never more than SOH_LIMIT.
   */
  private Vector      _sohMessages = new Vector();
  /**
   * Class object cached on first use to locate the icon resource beside this class.
   */
  static Class        pgaGuiClass;

  /**
   * Reads settings in a fixed order: config path, look and feel, file contents, then fields with
   * defaults. Only after that does initComponents build, show and start everything.
   */
  public PGAGUI() {
    // read configuration
    _cfg = new ConfigFile(System.getProperty("user.home") +
        File.separatorChar + "PGAGUI.cfg");
    // A failure to set the system look and feel is ignored, and the default look and feel stays.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
    }
    // read configuration file if there is one
    try {
      // A read failure, such as a missing file on first run, is ignored, so every getValue below
      // falls back to its default.
      _cfg.read();
    }
    catch(IOException ioE) {
    }
    _customerTitle = _cfg.getValue(
        "CustomerTitleText", "PGA GUI - Status Display");
    _customerLogo = _cfg.getValue("CustomerLogo", "");
    // The default browser executable path applies only when BrowserEXE is absent.
    _browserExe = _cfg.getValue("BrowserEXE",
        "C:\\Program Files\\Internet Explorer\\Iexplore.exe");
    // DigParamCount says how many indexed groups ParamKey0.. to read, from 0 to count-1. Zero or a
    // missing key leaves _parameters null, which means no parameter columns.
    int count = _cfg.getInt("DigParamCount", 0);
    if (count > 0) {
      _parameters = new Vector();
      for (int i = 0; i < count; i++) {
        // Each entry is rebuilt from its indexed keys. Limits are stored as decimal text and
        // alerts as hex text, and the setters parse both back.
        DigitizerParameters digParam = new DigitizerParameters(
            _cfg.getValue("ParamKey" + i));
        digParam.setTitle(_cfg.getValue("ParamTitle" + i));
        digParam.setEnable(_cfg.getInt("ParamEnable" + i, 0));
        digParam.setTooltip(_cfg.getValue("ParamToolTip" + i));
        digParam.setType(_cfg.getInt("ParamType" + i, 0));
        digParam.setHighLimit(_cfg.getValue("ParamHighLimit" + i));
        digParam.setLowLimit(_cfg.getValue("ParamLowLimit" + i));
        digParam.setAlerts(_cfg.getValue("ParamAlerts" + i));
        _parameters.add(digParam);
      }
    }

    // Log settings must be loaded before initComponents, because setUpLogfiles runs inside it.
    _logsEnabled = _cfg.getInt("LogsEnabled", 0);
    _logSizeInK = _cfg.getInt("LogSizeInK", 10);
    _logInterval = _cfg.getInt("LogInterval", 5);
    _logDirectory = _cfg.getValue("LogDirectory", "");

    // initComponents shows the frame and starts the worker; _pgaGUI is assigned only after it
    // returns.
    initComponents();
    _pgaGUI = this;
  }

  /**
   * arrivals : log data arrival time for time out feedback
   *
   * @param data SMARTSData : data message extract
   */
  public void arrivals(SMARTSData data) {
    // Maps ids "dig1".."digN" to indexes 0..N-1; an unknown or null id changes nothing. For
    // example "dig3" stores the current tick time in _arrivalTimes[2]. Before the first tick that
    // time is 0, so the row stays N/A.
    String key = data.getDigitizerId();
    if (key != null) {
      for (int i = 0; i < _nDigitizers; i++) {
        if (key.equals("dig" + (i + 1))) {
          _arrivalTimes[i] = _lastStatusUpdateTime;
          break;
        }
      }
    }
  }

  /**
   * buttonToggleCheck : look for a match of comparison and perform appropriate
   * colour toggling of a button if it matches using the remaining parameters
   *
   * @param test String : test to check for
   * @param toggee JButton : target of colour change
   * @param type String : switch option
   * @param body String : text to look for activation/deactivation message
   * @param level int : array index of the form to be accessed or -1 for any
   */
  void buttonToggleCheck(String test, JButton toggee, String type,
      String body, int level) {
    // Acts only when the option names this button. A state of "TRUE" in any case turns the button
    // red and latches its alarm; any other state turns it green and clears the latch. A level of
    // -1, used for SOH, leaves _alarms alone.
    if (type.equalsIgnoreCase(test)) {
      if (body.equalsIgnoreCase("TRUE")) {
        toggee.setBackground(Color.red);
        // For example option "Alarm2GPIO" with state "true" on level 1 colours alarm2 red and sets
        // _alarms[1].
        if (level >= 0) {
          _alarms[level] = true;
        }
      }
      else {
        toggee.setBackground(Color.green);
        if (level >= 0) {
          _alarms[level] = false;
        }
      }
    }
  }

  /**
   * Adds one time-stamped line to the SOH history shown by soh_actionPerformed; a null message is
   * ignored.
   */
  void addMessage(String message) {
    if (message != null) {

      // generate a time stamp
      String stamp = (new GMTCalendar(System.currentTimeMillis())).toShortString();

      // add stamp to message
      message = stamp + " " + message;

      // add to the list
      _sohMessages.add(message);

      // prune off old messages
      while (_sohMessages.size() > SOH_LIMIT) {
        // Lines are appended at the end, so removing index 0 drops the oldest. The 501st line
        // pushes out the first.
        _sohMessages.remove(0);
      }
    }
  }

  /**
   * broadcasts : notification of received broadcast messages
   *
   * @param params Parameters : the command message content
   */
  public void broadcasts(Parameters params) {
    // state of health and alarm GPIO messages
    String command = params.getValue("Argv0", "");
    // Only broadcasts whose first argument is PGA are handled; all others are ignored.
    if (command.equalsIgnoreCase("PGA")) {

      // set message option and state to access toggle buttons
      String option = params.getValue("Argv1", "");
      // For GPIO options Argv2 is the TRUE/other state, while the MSGOK and MSG branches read the
      // same argument as an integer count.
      String state = params.getValue("Argv2", "");

      // now look for options
      buttonToggleCheck(SOHGPIO,    soh,    option, state, -1);
      // Each check ignores options other than its own, and the option names differ, so at most one
      // button changes per broadcast.
      buttonToggleCheck(Alarm1GPIO, alarm1, option, state, 0);
      buttonToggleCheck(Alarm2GPIO, alarm2, option, state, 1);
      buttonToggleCheck(Alarm3GPIO, alarm3, option, state, 2);
      buttonToggleCheck(Alarm4GPIO, alarm4, option, state, 3);

      // now look for special cases
      if (option.equalsIgnoreCase("MSGOK")) {
        // MSGOK carries the message and digitizer counts in Argv2 and Argv3, each defaulting to 1.
        // The table is recreated at that size with every entry null, so the SOH button then
        // reports OK. Negative counts skip the rebuild, but "SOH OK" is still logged.
        int msgCount = params.getInt("Argv2", 1);
        int digCount = params.getInt("Argv3", 1);
        if (msgCount >= 0 && digCount >= 0) {
          _digCount = digCount;
          _msgCount = msgCount;
          _msgText = new String[ msgCount ][ digCount ];
          for (int m = 0; m < msgCount; m++) {
            for (int d = 0; d < digCount; d++) {
              _msgText[m][d] = null;
            }
          }
        }
        // Logged whether or not the counts were accepted.
        addMessage("SOH OK");
      }
      else
      if (option.equalsIgnoreCase("MSG")) {
        //message  PGA   MSG   #Msgs #Digs msgno dig   msg
        //parm     Argv0 Argv1 Argv2 Argv3 Argv4 Argv5 Argv6
        int msgCount = params.getInt("Argv2", 1);
        // Missing arguments default to 1, so a bare MSG broadcast addresses message 1 of 1, which
        // fails the range check below.
        int digCount = params.getInt("Argv3", 1);
        int msgNo = params.getInt("Argv4", 1);
        int digNo = params.getInt("Argv5", 1);
        // Out-of-range input is dropped without logging. For example counts 2 and 3 with msgNo 2
        // are rejected, because msgNo must be 0 or 1.
        if (msgCount <= 0 || digCount <= 0 ||
            msgNo < 0 || msgNo >= msgCount ||
            digNo < 0 || digNo >= digCount) {
          return;
        }
        // A change in either dimension recreates the table, which also clears every message stored
        // earlier, not only those outside the new size.
        if (_msgText == null || _digCount != digCount || _msgCount != msgCount) {
          // rebuild the message array
          _digCount = digCount;
          _msgCount = msgCount;
          _msgText = new String[ msgCount ][ digCount ];
          for (int r = 0; r < msgCount; r++) {
            for (int c = 0; c < digCount; c++) {
              _msgText[r][c] = null;
            }
          }
        }

        // store the message in our message table
        _msgText[msgNo][digNo] = params.getValue("Argv6");

        // add it also to our state of health message list
        addMessage(_msgText[msgNo][digNo]);
      }
    }
  }

  /**
   * loadImageFromFile : load an image file
   *
   * @param name String : file name
   *
   * @return ImageIcon  : loaded image icon
   */
  ImageIcon loadImageFromFile(String name) {
    // The image is loaded straight from the file path; updateDisplayOrganization checks that the
    // file exists before calling this.
    return new ImageIcon(name);
  }

  /**
   * lookUpNDigitizers : get number of digitizers from configuration
   */
  private void lookUpNDigitizers() {
    // obtain digitizers count
    Parameters runParams = RuntimeParams.getParams();
    // Counts consecutive digitizers from dig1 upward whose Name key, built by ParamsList.tokenize,
    // has a value, stopping at the first gap. With dig1 and dig2 present and dig3 absent, the loop
    // ends at i = 3 and gives 2, even if dig4 exists.
    int i;
    for (i=1;
         runParams.getValue
          (ParamsList.tokenize("$sta$.Name", "sta", "dig" +
                              i)) != null;
         i++)
                ;
    // The loop exits one past the last digitizer found, hence the minus one.
    _nDigitizers = i-1;
  }

  /**
   * Merges the given list with the state-of-health keys published for the first digitizer.
   * Existing entries keep their settings and order, and each new key suffix is appended as a fresh
   * entry. Returns null when there is no current list and no key matches.
   */
  private Vector lookUpNSOHFields(Vector currentParams) {
    Vector collection = null;

    // obtain digitizers state-of-health parameters
    Parameters runParams = RuntimeParams.getParams();
    // A new Vector is built that holds the same entry objects, so appending never changes the
    // caller's Vector.
    if (currentParams != null) {
      // include entries from current list
      collection = new Vector();
      for (int i = 0; i < currentParams.size(); i++) {
        collection.add(currentParams.get(i));
      }
    }

    // look for local SOH entries of the first digitizer (prefixed again
    // with dig1 when republished)
    Enumeration keys = runParams.getTags();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      // The Republish flag picks the key shape. For example key "dig1.LocalBattery" under prefix
      // "dig1.Local" yields suffix "Battery", and with Republish set the key must read
      // "dig1.dig1.LocalBattery".
      boolean bRepub = runParams.getBoolean("Republish", false);
      String prefix = "dig1.Local";
      if (bRepub) {
        prefix = "dig1.dig1.Local";
      }

      // match the local SOH prefix
      if (key.startsWith(prefix)) {
        if (collection == null) {
          collection = new Vector();
        }

        // look for a duplicate
        String newKey = key.substring(prefix.length());
        boolean bFound = false;
        // Entries are compared by suffix only, so a key already in the list is never added twice
        // whatever its title or settings.
        for (int i = 0; i < collection.size(); i++) {
          DigitizerParameters item = (DigitizerParameters) collection.get(i);
          if (newKey.equals(item.getKeyname())) {
            bFound = true;
            break;
          }
        }

        // OK we can add it
        if (!bFound) {
          // New entries start disabled, as TEXT, with the suffix as title, and appear in the order
          // getTags returns the keys.
          collection.add(new DigitizerParameters(newKey));
        }
      }
    }

    return collection;
  }

  /**
   * initComponents : initialize the GUI form
   */
  private void initComponents() {
    // Closing the window does nothing by itself; the listener passes the event to exitForm.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exitForm(e);
      }
    });

    // initialize structures
    lookUpNDigitizers();
    // Sized right after the count is known; arrivals() indexes it only below _nDigitizers.
    _arrivalTimes = new long[_nDigitizers];

    // initialize log files
    setUpLogfiles();

    // save for posterity
    _cfg.setValue("NDigitizers", "" + _nDigitizers);

    // frame initialization
    setSize(new Dimension(640, 480));
    // This first call also pauses the not-yet-started worker and sleeps two seconds, which delays
    // startup by that amount.
    updateDisplayOrganization();

    // Get the run time parameters
    Parameters runParams = RuntimeParams.getParams();

    // register this frame and its icon with the GUI helper
    GUI.setIconFile("kmilogo.gif");
    // Registers the frame with the GUI helper; the GUI.error and GUI.getYesNo calls elsewhere in
    // the frame go through this helper.
    GUI.setGUIObject(this);

    // set the icon image so it is used when minimized
    setIconImage(Toolkit.getDefaultToolkit().getImage(
        (pgaGuiClass == null ?
        (pgaGuiClass = classForName("kmi.smarts.guilib.PGAGUI")) :
        pgaGuiClass).getResource("kmilogo.gif")));

    // create a menu bar
    // --Configuration
    jMenuConfig.setMnemonic('C');
    // Menu labels go through Language.translate, and the trailing spaces inside some labels are
    // part of the text passed in.
    jMenuConfig.setText(Language.translate("Configuration"));
    jMenuConfigDigitizers.setMnemonic('D');
    jMenuConfigDigitizers.setText(Language.translate("Digitizer Status        "));
    jMenuConfigDigitizers.addActionListener(new
        PGAGUI_digitizers_actionAdapter(this));
    jMenuConfigLogs.setMnemonic('L');
    jMenuConfigLogs.setText(Language.translate("Log Files"));
    jMenuConfigLogs.addActionListener(new PGAGUI_logs_actionAdapter(this));
    jMenuConfigGeneral.setMnemonic('G');
    jMenuConfigGeneral.setText(Language.translate("General"));
    jMenuConfigGeneral.addActionListener(new PGAGUI_general_actionAdapter(this));
    jMenuConfig.add(jMenuConfigDigitizers);
    jMenuConfig.add(jMenuConfigLogs);
    jMenuConfig.add(jMenuConfigGeneral);
    jMenuConfig.setBackground(Color.lightGray);

    // --Resets
    jMenuResets.setMnemonic('R');
    jMenuResets.setText(Language.translate("Resets"));
    jMenuResetEvents.setMnemonic('E');
    jMenuResetEvents.setText(Language.translate("Events        "));
    jMenuResetEvents.addActionListener(new PGAGUI_eventReset_actionAdapter(this));
    jMenuResetAlarms.setMnemonic('A');
    jMenuResetAlarms.setText(Language.translate("Alarms        "));
    jMenuResetAlarms.addActionListener(new PGAGUI_alarmReset_actionAdapter(this));
    jMenuResets.add(jMenuResetAlarms);
    jMenuResets.add(jMenuResetEvents);

    // --Useful Links
    jMenuLinks.setMnemonic('W');
    jMenuLinks.setText(Language.translate("Web Pages"));
    jMenuLinksMyself.setMnemonic('L');
    jMenuLinksMyself.setText(Language.translate("Local        "));
    jMenuLinksMyself.addActionListener(new PGAGUI_local_actionAdapter(this));
    jMenuLinks.add(jMenuLinksMyself);
    // Each item launches the browser on that digitizer's RBServer value as read now, so the target
    // is fixed when the menu is built.
    _jMenuLinksDigitizer = new JMenuItem[ _nDigitizers ];
    for (int i = 0; i < _nDigitizers; i++) {
      _jMenuLinksDigitizer[i] = new JMenuItem();
      String RBServer = runParams.getValue("dig" + (i+1) + ".RBServer");
      // Label reads as the station name followed by the server in parentheses.
      _jMenuLinksDigitizer[i].setText(
          runParams.getValue(
          ParamsList.tokenize("$sta$.Name", "sta", "dig" + (i+1))) +
          " (" + RBServer + ")");
      _jMenuLinksDigitizer[i].
          addActionListener(
          new PGAGUI_rblink_actionAdapter(this, RBServer));
      jMenuLinks.add(_jMenuLinksDigitizer[i]);
    }

    jMenuBar.add(jMenuConfig);
    jMenuBar.add(jMenuResets);
    jMenuBar.add(jMenuLinks);
    setJMenuBar(jMenuBar);

    // The frame is maximized and shown before the first log line and before the worker starts.
    setExtendedState(Frame.MAXIMIZED_BOTH);
    setVisible(true);
    // Written only if logging is enabled and the system log opened.
    systemLog("PGAGUI started");

    // finally start the background status update thread
    _statusUpdateWorker.start();
  }

  /**
   * updateDisplayOrganization : update display panes when the content of the
   * digitizer information pane changes automatically to make room for more or
   * fewer digitizers or alternatively due to a different and/or number of
   * parameters.
   */
  void updateDisplayOrganization() {
    // The worker checks this flag at the top of each tick, and a tick already running is not
    // stopped. The two-second sleep gives such a tick time to finish before digitizerActivity and
    // the footer fields are replaced below.
    _statusUpdateWorker.pause();
    Misc.sleep(2000);       //give the status display code
                            //time to pause fully.

    getContentPane().removeAll();
    // The content pane is emptied and refilled on every call, so repeated calls do not stack
    // components.
    getContentPane().setLayout(new BorderLayout(10, 10));
    getContentPane().add(mainPanel,   BorderLayout.CENTER);
    getContentPane().add(footerPanel, BorderLayout.SOUTH);

    mainPanel.removeAll();
    mainPanel.setLayout(new BorderLayout(10, 10));
    // One column for the station name plus one per entry with enable == 1. Three entries with two
    // enabled give three columns.
    int nColumns = 1;
    if (_parameters != null) {
      for (int i = 0; i < _parameters.size(); i++) {
        if (((DigitizerParameters)_parameters.get(i)).getEnable() == 1) {
          nColumns++;
        }
      }
    }
    // Titles and tooltips are filled in the same list order that the worker uses when writing
    // cells, which keeps values under the right header.
    String colTitles[] = new String[ nColumns ];
    int column = 1;
    colTitles[0] = Language.translate("Digitizer");
    if (_parameters != null) {
      for (int i = 0; i < _parameters.size(); i++) {
        DigitizerParameters parm = (DigitizerParameters)_parameters.get(i);
        if (parm.getEnable() == 1) {
          colTitles[column++] = parm.getTitle();
        }
      }
    }

    // One row per digitizer, with column count taken from the titles.
    digitizerActivity = new StringTableScrollPane(colTitles, _nDigitizers);
    // Slot 0 of the tooltip array stays null, so the station column has no tooltip.
    String colTips[] = new String[ nColumns ];
    column = 1;
    if (_parameters != null) {
      for (int i = 0; i < _parameters.size(); i++) {
        DigitizerParameters parm = (DigitizerParameters)_parameters.get(i);
        if (parm.getEnable() == 1) {
          colTips[column++] = parm.getTooltip();
        }
      }
    }
    digitizerActivity.setTooltips(colTips);

    mainPanel.add(digitizerActivity);
    mainPanel.setBackground(Color.lightGray);
    // An empty path shows no logo. A path to a missing file reports an error, but the rest of the
    // display is still built.
    if (_customerLogo.length() > 0) {
      if ((new File(_customerLogo)).exists()) {
        customerBar.setBackground(Color.lightGray);
        customerBar.setHorizontalAlignment(SwingConstants.CENTER);
        customerBar.setIcon(loadImageFromFile(_customerLogo));
        mainPanel.add(customerBar, BorderLayout.NORTH);
      }
      else {
        GUI.error("Logo file \"" + _customerLogo + "\" does not exist.");
      }
    }
    // The width of 1 is only a preferred size; the CENTER slot of the BorderLayout stretches the
    // panel across the frame.
    mainPanel.setPreferredSize(new Dimension(1, 400));
    mainPanel.setDoubleBuffered(true);
    digitizerActivity.setHeaderFont(new Font("Dialog", Font.BOLD, 16), 16);
    digitizerActivity.setCellFont(new Font("Dialog", Font.BOLD, 14));
    digitizerActivity.setBorder(new TitledBorder(
        GUI.STANDARD_LOWERED_BORDER, Language.translate("Digitizer Status"),
        TitledBorder.CENTER, TitledBorder.ABOVE_TOP, new Font("Dialog",
        Font.BOLD, 14), Color.white));
    digitizerActivity.setBackground(Color.gray);
    digitizerActivity.setDoubleBuffered(true);

    // The footer holds only the scroll pane, which wraps statusPane with its two rows.
    footerPanel.removeAll();
    footerPanel.setLayout(new BorderLayout(10, 10));
    footerPanel.add(statusScrollPane);
    footerPanel.setDoubleBuffered(true);

    statusPane.removeAll();
    statusPane.setDoubleBuffered(true);

    // two rows of status controls
    JPanel row1 = new JPanel();
    // The first row holds the activity square, data time, event count and last event; the second
    // holds the four alarm buttons and SOH.
    JPanel row2 = new JPanel();

    // status row part 1
    systemActivity.setText(" ");           // system activity
    systemActivity.setToolTipText(Language.translate("Green=OK, Red=No Data"));
    // Each rebuild resets the activity colour to gray; the worker turns it green on the next
    // change in the data counters.
    systemActivity.setBackground(Color.gray);
    activityColor = Color.gray;
    lastDataTime = new LabeledTextField(Language.translate("Data Time"),
        "", false, null, true);
    lastDataTime.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
    lastDataTime.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
    lastDataTime.setToolTipText(Language.translate("Time of last received data"));
    eventCount = new LabeledTextField(Language.translate("Events"),
        "", false, null, true);
    eventCount.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
    eventCount.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
    eventCount.setToolTipText(Language.translate("Events recorded since last restart"));
    lastEvent = new LabeledTextField(Language.translate("Last Event (Local)"),
        "", false, null, true);
    lastEvent.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
    lastEvent.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
    lastEvent.setToolTipText(Language.translate("Time of last recorded event"));

    // status row part 2
    alarm1.setText(Language.translate("Alarm 1"));
    alarm1.setToolTipText(Language.translate("Alarm1 Status"));
    // The buttons survive rebuilds, so a listener is added only when none is present. Without this
    // check every rebuild would add another listener and one click would run the handler several
    // times.
    if (alarm1.getActionListeners().length == 0) {
      alarm1.addActionListener(new PGAGUI_alarm1_actionAdapter(this));
    }
    alarm2.setText(Language.translate("Alarm 2"));
    alarm2.setToolTipText(Language.translate("Alarm2 Status"));
    if (alarm2.getActionListeners().length == 0) {
      alarm2.addActionListener(new PGAGUI_alarm2_actionAdapter(this));
    }
    alarm3.setText(Language.translate("Alarm 3"));
    alarm3.setToolTipText(Language.translate("Alarm3 Status"));
    if (alarm3.getActionListeners().length == 0) {
      alarm3.addActionListener(new PGAGUI_alarm3_actionAdapter(this));
    }
    alarm4.setText(Language.translate("Alarm 4"));
    alarm4.setToolTipText(Language.translate("Alarm4 Status"));
    if (alarm4.getActionListeners().length == 0) {
      alarm4.addActionListener(new PGAGUI_alarm4_actionAdapter(this));
    }
    soh.setText(Language.translate("SOH"));
    soh.setToolTipText(Language.translate("State-of-Health Status"));
    if (soh.getActionListeners().length == 0) {
      soh.addActionListener(new PGAGUI_soh_actionAdapter(this));
    }

    row1.setBackground(Color.lightGray);
    row1.add(systemActivity);
    row1.add(lastDataTime);
    row1.add(eventCount);
    row1.add(lastEvent);
    row2.setBackground(Color.lightGray);
    row2.add(alarm1);
    row2.add(alarm2);
    row2.add(alarm3);
    row2.add(alarm4);
    row2.add(soh);

    statusPane.setBackground(Color.lightGray);
    // Two rows and one column stack the two status rows.
    GridLayout gl = new GridLayout();
    gl.setRows(2);
    gl.setColumns(1);
    statusPane.setLayout(gl);
    statusPane.add(row1);
    statusPane.add(row2);

    statusScrollPane.setOpaque(true);
    statusScrollPane.getViewport().setBackground(Color.lightGray);
    // statusPane is placed into the viewport again after being emptied.
    statusScrollPane.getViewport().add(statusPane);
    statusScrollPane.setBorder(new TitledBorder(
        GUI.STANDARD_LOWERED_BORDER, Language.translate("System Status"),
        TitledBorder.CENTER, TitledBorder.ABOVE_TOP, new Font("Dialog",
        Font.BOLD, 14), Color.white));
    statusScrollPane.setBackground(Color.GRAY);
    statusScrollPane.setDoubleBuffered(true);

    setTitle(_customerTitle);

    // Lets the worker resume ticking against the new components.
    _statusUpdateWorker.unpause();
  }

  /**
   * setUpLogfiles : re-open, open or close the log files depending on current
   * configuration.
   */
  private synchronized void setUpLogfiles() {
    // close them first
    if (_systemLog != null) {
      // Everything is closed first, so a second call with changed settings reopens logs under the
      // new directory and size. The method is synchronized with systemLog and digitizerLog, so a
      // write cannot run while the logs are being swapped.
      _systemLog.close();
      _systemLog = null;
    }
    if (_digitizerLogs != null) {
      for (int i = 0; i < _digitizerLogs.length; i++) {
        if (_digitizerLogs[i] != null) {
          _digitizerLogs[i].close();
          _digitizerLogs[i] = null;
        }
      }
      _digitizerLogs = null;
    }

    // now open them if they are enabled
    if (_logsEnabled != 0) {
      String path = "";
      // A null or empty directory leaves the path prefix empty.
      if (_logDirectory != null && _logDirectory.length() > 0) {
        path = _logDirectory + File.separator;
      }
      // For example the default of 10 gives 10240 bytes per file.
      int byteSize = _logSizeInK * 1024;
      String fileName = null;
      try {
        fileName = path + "log_PGAGUI.txt";
        // A failure here reports an error and leaves _systemLog null, but opening the
        // per-digitizer logs is still attempted.
        _systemLog = new LogFile(fileName);
        _systemLog.setMaxSize(byteSize, 100);
      }
      catch(IOException ioE) {
        GUI.error("Cannot open Log file " + fileName);
      }

      // The array is allocated even when some opens fail; failed slots stay null, and digitizerLog
      // skips them.
      _digitizerLogs = new LogFile[_nDigitizers];
      Parameters runParams = RuntimeParams.getParams();
      for (int i = 0; i < _digitizerLogs.length; i++) {
        try {
          // Each file is named after the digitizer's station, as log_<station name>.txt in the
          // chosen directory.
          fileName = path + "log_" + runParams.getValue(
              ParamsList.tokenize("$sta$.Name", "sta", "dig" + (i+1))) + ".txt";
          _digitizerLogs[i] = new LogFile(fileName);
          _digitizerLogs[i].setMaxSize(byteSize, 100);
        }
        catch(IOException ioE) {
          GUI.error("Cannot open Log file " + fileName);
        }
      }
    }
  }

  /**
   * systemLog : write a message to the system log file if it is open.
   *
   * @param message String : message
   */
  private synchronized void systemLog(String message) {
    // Each line is flushed at once, so the file holds it even if the program stops abruptly.
    if (_systemLog != null) {
      _systemLog.append(null, message);
      _systemLog.flush();
    }
  }

  /**
   * digitizerLog : write a message to a specific digitizer log file if it is
   * open.
   *
   * @param digIndex int : digitizer index
   * @param message String : message
   */
  private synchronized void digitizerLog(int digIndex, String message) {
    // digIndex must be below _nDigitizers; nothing is written while logging is off or that
    // digitizer's log failed to open.
    if (_digitizerLogs != null && _digitizerLogs[digIndex] != null) {
      _digitizerLogs[digIndex].append(null, message);
      _digitizerLogs[digIndex].flush();
    }
  }

  /**
   * displaySize : format a byte size in suitable units
   *
   * @param longSize long : size
   *
   * @return String : formatted size in suitable units
   */
  String displaySize(long longSize) {
    // convert a size in bytes into a string of kb,mb,gb,tb and free
    String [] units = new String[5];

    // The loop divides at least once before it tests, so the result is in KB or larger.
    units[0]= "B";
    units[1]= "KB";
    units[2]= "MB";
    units[3]= "GB";
    units[4]= "TB";

    int scale=0;

    do
    {
      // Adding 512 before dividing by 1024 rounds to the nearest unit. 5,000,000 bytes gives 4883
      // KB, still at least 1024, then 5 MB, shown as "5 MB FREE".
      longSize=(longSize+512)/1024;  // round to nearest
      scale++;
    } while(longSize>=1024);
    return (longSize+" "+units[scale]+" "+
            Language.translate("FREE"));
  }

  /**
   * convertTime : convert to a readable time string format
   *
   * @param localTime long : local time
   * @param showLocal boolean : whether this time is local
   *
   * @return String : formatted time string
   */
  private String convertTime(long localTime, boolean showLocal) {
    // a time of zero means no time
    String readableTime;
    // Zero stands for no time and gives the untranslated text "None".
    if (localTime == 0) {
        readableTime = "None";
    } else {

      GregorianCalendar calendar;
      // format() always passes false, so TIME parameters in the table show GMT.
      if (showLocal) {
        calendar = new LocalCalendar(localTime);
      }
      else {
        calendar = new GMTCalendar(localTime);
      }

      String monthString = "JanFebMarAprMayJunJulAugSepOctNovDec";
      // Calendar.MONTH counts from 0, so times 3 gives the offset of the three-letter name; month
      // 2 gives characters 6 to 9, "Mar".
      int monthStart = calendar.get(Calendar.MONTH)*3;

      StringBuffer buffer = new StringBuffer();
      buffer.append(monthString.substring(monthStart, monthStart + 3));
      buffer.append(" " + calendar.get(Calendar.DAY_OF_MONTH));
      buffer.append(", " + calendar.get(Calendar.YEAR));
      // The fields produce the pattern "Mon D, YYYY  HH:MM:SS.mmm", with widths 2 and 3 passed to
      // Misc.itoa.
      buffer.append("  " + Misc.itoa(calendar.get(Calendar.HOUR_OF_DAY), 2));
      buffer.append(":" + Misc.itoa(calendar.get(Calendar.MINUTE), 2));
      buffer.append(":" + Misc.itoa(calendar.get(Calendar.SECOND), 2));
      buffer.append("." + Misc.itoa(calendar.get(Calendar.MILLISECOND), 3));
      readableTime = buffer.toString();
    }

    return readableTime;
  }

  // ***
  // *** menu handling
  // ***

  /**
   * exitForm : window closing handler (closing is ignored)
   */
  final void exitForm(WindowEvent e) {
  }

  /**
   * quit : orderly shutdown
   */
  private void quit() {
    // The interrupt ends the worker's loop through its isInterrupted check or through
    // InterruptedException from its sleep; the process then exits.
    _statusUpdateWorker.interrupt();
    System.exit(0);
  }

  // --Configuration menu items

  /**
   * digitizers_actionPerformed : change or alter the digitizer menu selections
   *
   * @param e ActionEvent : action
   */
  void digitizers_actionPerformed(ActionEvent e) {
    // Display digitize configuration dialog box
    DigitizerConfigDlg digConfDlg = new DigitizerConfigDlg(this, this);
    // Being modal, setVisible blocks until the dialog disposes itself on OK, Cancel or close.
    digConfDlg.setModal(true);
    digConfDlg.setVisible(true);
  }

  /**
   * logs_actionPerformed : change or alter the logfile menu selections
   *
   * @param e ActionEvent : action
   */
  void logs_actionPerformed(ActionEvent e) {
    // Display log file configuration dialog box
    LogConfigDlg logConfDlg = new LogConfigDlg(this, this);
    logConfDlg.setModal(true);
    logConfDlg.setVisible(true);
  }

  /**
   * general_actionPerformed : change or alter the general menu selections
   *
   * @param e ActionEvent : action
   */
  void general_actionPerformed(ActionEvent e) {
    // Display general configuration dialog box
    GeneralConfigDlg genConfDlg = new GeneralConfigDlg(this, this);
    genConfDlg.setModal(true);
    genConfDlg.setVisible(true);
  }

  // --Resets menu items

  /**
   * eventReset_actionPerformed : reset event count and last event information
   *
   * @param e ActionEvent : action
   */
  void eventReset_actionPerformed(ActionEvent e) {
    // Nothing changes unless the user confirms. The reset goes through the worker, and the footer
    // shows the new count on the next tick.
    if (!GUI.getYesNo(Language.translate("This will reset the event counter and last event time"),
        Language.translate("Are you sure you want to do this?")))
    {
      return;
    }

    _statusUpdateWorker.eventReset();
  }

  /**
   * alarmReset_actionPerformed : reset the alarms by broadcasting an OFF
   * notification
   *
   * @param e ActionEvent : action
   */
  void alarmReset_actionPerformed(ActionEvent e) {
    // Only the broadcast is sent here; the button colours and _alarms change only when
    // broadcasts() later receives matching PGA messages.
    if (!GUI.getYesNo(Language.translate("This will reset the alarm states"),
        Language.translate("Are you sure you want to do this?"))) {
      return;
    }

    _statusUpdateWorker.alarmReset();
  }

  // --Useful Links menu items

  /**
   * local_actionPerformed : invoke Web browser on local status pages
   *
   * @param e ActionEvent : action
   */
  void local_actionPerformed(ActionEvent e) {
    // Starts the configured browser with this machine's inside address as its only argument and
    // does not wait for it. Any failure, including a bad executable path, is shown as an error.
    try {
      String[] args = new String[2];
      args[0] = _browserExe;
      args[1] = Misc.getMyInsideIPAddress(false);
      SystemCall.run(args, false);   // don't wait for response
    } catch( Exception ue ) {
      GUI.error(getName() + ": Can't execute browser (" + _browserExe + ") : " + ue );
    }
  }

  /**
   * rblink_actionPerformed : invoke web browser on remote web server status
   * pages
   *
   * @param e ActionEvent : action
   * @param server String : the remote server
   */
  void rblink_actionPerformed(ActionEvent e, String server) {
    // Same as the local link, but the argument is the RBServer value fixed when the menu was
    // built.
    try {
      String[] args = new String[2];
      args[0] = _browserExe;
      args[1] = server;
      SystemCall.run(args, false);   // don't wait for reponse
    } catch( Exception ue ) {
      GUI.error(getName() + ": Can't execute browser (" + _browserExe + ") : " + ue );
    }
  }

  // ***
  // *** State of Health handling
  // ***

  void soh_actionPerformed(ActionEvent event) {
    // Reports OK only when every stored SOH message is null. A table emptied by MSGOK, or never
    // created, therefore reads OK, and any stored MSG text makes it an alert.
    boolean bSOHOK = true;

    _sohCaption = "State of Health Alert!";
    for (int m = 0; m < _msgCount; m++) {
      for (int d = 0; d < _digCount; d++) {
        if (_msgText[m][d] != null) {
          bSOHOK = false;
        }
      }
    }
    if (bSOHOK) {                    // produce message
        _sohCaption = "State of Health reports OK";
    }

    // The history is joined with newlines and the dialog is created on a new thread, so the click
    // handler returns right after starting it.
    Thread thread = new Thread(new Runnable() {
      public void run() {
        String message = "";
        for (int i = 0; i < _sohMessages.size(); i++) {
          message += (String) _sohMessages.get(i);
          message += "\n";
        }

        ScrollMessageDialog dlg = new ScrollMessageDialog(_pgaGUI, message, _sohCaption,
            new Font("Monospaced", Font.PLAIN, 12), 600, 400);
      }
    });

    thread.start();
  }

  // ***
  // *** Alarm GPIO handling
  // ***

  void alarm1_actionPerformed(ActionEvent e) {
    // Detail is shown only while alarm 1 is latched, read from the runtime PGAGPIO values. A
    // missing PGA value gives "Trigger incomplete"; otherwise the reading and all three levels are
    // listed.
    if (_alarms[0]) {
      Parameters params = RuntimeParams.getParams();
      String pga = params.getValue("PGAGPIO.PGA");
      String pgafs = params.getValue("PGAGPIO.PGAFS");
      String units = params.getValue("PGAGPIO.UNITS");
      String levels[] = {params.getValue("PGAGPIO.LEVEL2"),
                         params.getValue("PGAGPIO.LEVEL3"),
                         params.getValue("PGAGPIO.LEVEL4")};
      if (pga == null) {
        GUI.warning("Trigger incomplete");
      }
      else {
        // For example PGAFS "12", PGA "0.3" and UNITS "g" produce "PGA: 12%FS (0.3g)".
        String message = "PGA: " + pgafs + "%FS (" + pga + units + ")";
        message += "\n\nAlarm levels " + levels[0] + "%FS, ";
        message += levels[1] + "%FS and " + levels[2] + "%FS";
        GUI.warning(message);
      }
    }
    else {
      GUI.info("Alarm1 not triggered");
    }
  }

  /**
   * The values are read before the branch because the untriggered message also lists the levels.
   */
  void alarm2_actionPerformed(ActionEvent e) {
    Parameters params = RuntimeParams.getParams();
    String pga = params.getValue("PGAGPIO.PGA");
    String pgafs = params.getValue("PGAGPIO.PGAFS");
    String units = params.getValue("PGAGPIO.UNITS");
    String levels[] = {params.getValue("PGAGPIO.LEVEL2"),
                       params.getValue("PGAGPIO.LEVEL3"),
                       params.getValue("PGAGPIO.LEVEL4")};
    if (_alarms[1]) {
      if (pga == null) {
        GUI.warning("Trigger incomplete");
      }
      else {
        String message = "PGA: " + pgafs + "%FS (" + pga + units + ")";
        // Alarm 2 reports LEVEL2, the first element of levels.
        message += "\n\n" + "Alarm2 level is " + levels[0] + "%FS";
        GUI.warning(message);
      }
    }
    else {
      String message = "Alarm2 not triggered";
      message += "\n\n" + "Alarm levels " + levels[0] + "%FS, ";
      message += levels[1] + "%FS and " + levels[2] + "%FS";
      GUI.info(message);
    }
  }

  /**
   * Same pattern as alarm 2; when triggered, alarm 3 reports LEVEL3, levels[1].
   */
  void alarm3_actionPerformed(ActionEvent e) {
    Parameters params = RuntimeParams.getParams();
    String pga = params.getValue("PGAGPIO.PGA");
    String pgafs = params.getValue("PGAGPIO.PGAFS");
    String units = params.getValue("PGAGPIO.UNITS");
    String levels[] = {params.getValue("PGAGPIO.LEVEL2"),
                       params.getValue("PGAGPIO.LEVEL3"),
                       params.getValue("PGAGPIO.LEVEL4")};
    if (_alarms[2]) {
      if (pga == null) {
        GUI.warning("Trigger incomplete");
      }
      else {
        String message = "PGA: " + pgafs + "%FS (" + pga + units + ")";
        message += "\n\n" + "Alarm3 level is " + levels[1] + "%FS";
        GUI.warning(message);
      }
    }
    else {
      String message = "Alarm3 not triggered";
      message += "\n\n" + "Alarm levels " + levels[0] + "%FS and ";
      message += levels[1] + "%FS and " + levels[2] + "%FS";
      GUI.info(message);
    }
  }

  /**
   * Same pattern again; when triggered, alarm 4 reports LEVEL4, levels[2].
   */
  void alarm4_actionPerformed(ActionEvent e) {
    Parameters params = RuntimeParams.getParams();
    String pga = params.getValue("PGAGPIO.PGA");
    String pgafs = params.getValue("PGAGPIO.PGAFS");
    String units = params.getValue("PGAGPIO.UNITS");
    String levels[] = {params.getValue("PGAGPIO.LEVEL2"),
                       params.getValue("PGAGPIO.LEVEL3"),
                       params.getValue("PGAGPIO.LEVEL4")};
    if (_alarms[3]) {
      if (pga == null) {
        GUI.warning("Trigger incomplete");
      }
      else {
        String message = "PGA: " + pgafs + "%FS (" + pga + units + ")";
        message += "\n\n" + "Alarm4 level is " + levels[2] + "%FS";
        GUI.warning(message);
      }
    }
    else {
      String message = "Alarm4 not triggered";
      message += "\n\n" + "Alarm levels " + levels[0] + "%FS and ";
      message += levels[1] + "%FS and " + levels[2] + "%FS";
      GUI.info(message);
    }
  }

  /**
   * classForName : wrapper for Class.forName
   */
  static Class classForName( String className )
  {
    try
    {
      // The checked ClassNotFoundException is turned into an error, so the call can sit inside the
      // icon expression in initComponents without a try block.
      return Class.forName(className);
    }
    catch( ClassNotFoundException clE )
    {
      throw new NoClassDefFoundError(clE.getMessage());
    }
  }

  /**
   * Possible digitizer parameter setup
   */
  class DigitizerParameters {
    /**
     * The suffix after the Local prefix; the worker appends it to each digitizer's key to look up
     * the value.
     */
    String _keyname;
    String _title;
    /**
     * 0 or 1, matching the No/Yes combo index; only 1 puts the parameter on screen.
     */
    int    _enabled;
    String _tooltip;
    /**
     * One of the type constants below, stored directly from the type combo index.
     */
    int    _type;
    double _highLimit;
    double _lowLimit;
    /**
     * Bit mask applied to FLAGS values; a set bit that is also set in the value marks an alert.
     */
    int    _alerts;

    /**
     * The values must stay in the same order as the type choices in DigitizerConfigDlg, because
     * the combo index is stored as the type.
     */
    public final static int TEXT      = 0;
    public final static int NUMERIC   = 1;
    public final static int BATTERY   = 2;
    public final static int FREESPACE = 3;
    public final static int TIME      = 4;
    public final static int FLAGS     = 5;

    /**
     * A new entry is disabled, plain text, titled by its key, with zero limits and no alert bits.
     */
    public DigitizerParameters(String name) {
      _keyname = name;
      _title = name;
      _enabled = 0;
      _tooltip = "";
      _type = TEXT;
      _highLimit = 0;
      _lowLimit = 0;
      _alerts = 0;
    }

    public String getKeyname() { return _keyname; }
    public String getTitle() { return _title; }
    public void setTitle(String value) { _title = value; }
    public int getEnable() { return _enabled; }
    public void setEnable(int value) { _enabled = value; }
    public String getTooltip() { return _tooltip; }
    public void setTooltip(String value) { _tooltip = value; }
    public int getType() { return _type; }
    public void setType(int value) { _type = value; }
    /**
     * The double is returned as text, for example "0.0", which is also how it is saved to the
     * config.
     */
    public String getHighLimit() { return "" + _highLimit; }
    /**
     * Misc.atod parses the text; the same parsing applies when the limit comes from the config
     * file or from the dialog field.
     */
    public void setHighLimit(String value) { _highLimit = Misc.atod(value); }
    public String getLowLimit() { return "" + _lowLimit; }
    public void setLowLimit(String value) { _lowLimit = Misc.atod(value); }
    /**
     * The mask is written as hex text through Misc.toHex with width 4, and setAlerts parses it
     * back with Misc.htoi.
     */
    public String getAlerts() { return Misc.toHex(_alerts, 4); }
    public void setAlerts(String value) { _alerts = Misc.htoi(value); }

    /**
     * Turns a raw runtime value into cell text; null gives an empty string.
     */
    public String format(String value) {
      String disp = "";
      if (value != null) {
        switch(_type) {
          case TEXT:
            disp = value;
            break;
          case NUMERIC:
            disp = value;
            break;
          case BATTERY:
            // A value of zero or below shows as "Charging" instead of the number.
            if (Misc.atod(value) <= 0) {
              disp = Language.translate("Charging");
            }
            else {
              disp = value;
            }
            break;
          case FREESPACE:
            // The value is read as a byte count; 5,000,000 shows as "5 MB FREE".
            disp = displaySize(Misc.atol(value));
            break;
          case TIME:
            // The value is read as milliseconds and shown in GMT.
            disp = convertTime(Misc.atol(value), false);
            break;
          case FLAGS:
            // Value bits are ANDed with the alert mask. Value 0x12 with mask 0x04 gives 0 and
            // shows OK; with mask 0x02 it gives 2, so the raw value is shown.
            int activeFlags = Misc.htoi(value) & _alerts;
            if (activeFlags == 0) {
              disp = Language.translate("OK");
            }
            else {
              disp = value;
            }
            break;
          default:
            break;
        }
      }
      return disp;
    }

    /**
     * Cell background for a value; null keeps gray, and TEXT and TIME are always white.
     */
    public Color color(String value) {
      Color backgroundColor = Color.gray;
      if (value != null) {
        switch(_type) {
          case TEXT:
            backgroundColor = Color.white;
            break;
          case NUMERIC:
            // Both limits are inclusive. With low 11 and high 14, 10.5 turns red and 12 green.
            if (Misc.atod(value) < _lowLimit ||
                Misc.atod(value) > _highLimit) {
              backgroundColor = Color.red;
            }
            else {
              backgroundColor = Color.green;
            }
            break;
          case BATTERY:
            // Zero or below, shown as Charging, is green; any positive value is red.
            if (Misc.atod(value) <= 0) {
              backgroundColor = Color.green;
            }
            else {
              backgroundColor = Color.red;
            }
            break;
          case FREESPACE:
            // Only the low limit counts, compared with the raw byte count rather than the scaled
            // text.
            if (Misc.atod(value) < _lowLimit) {
              backgroundColor = Color.red;
            }
            else {
              backgroundColor = Color.green;
            }
            break;
          case TIME:
            backgroundColor = Color.white;
            break;
          case FLAGS:
            // Green when no alert bit is set in the value, red otherwise, matching the OK text
            // from format().
            int activeFlags = Misc.htoi(value) & _alerts;
            if (activeFlags == 0) {
              backgroundColor = Color.green;
            }
            else {
              backgroundColor = Color.red;
            }
            break;
          default:
            break;
        }
      }
      return backgroundColor;
    }

    /**
     * Text colour paired with color(): white on red cells and black on green or white ones, so the
     * text stays readable.
     */
    public Color fontColor(String value) {
      Color foregroundColor = Color.black;
      if (value != null) {
        switch(_type) {
          case TEXT:
          default:
            foregroundColor = Color.black;
            break;
          case NUMERIC:
            if (Misc.atod(value) < _lowLimit ||
                Misc.atod(value) > _highLimit) {
              foregroundColor = Color.white;
            }
            else {
              foregroundColor = Color.black;
            }
            break;
          case BATTERY:
            if (Misc.atod(value) <= 0) {
              foregroundColor = Color.black;
            }
            else {
              foregroundColor = Color.white;
            }
            break;
          case FREESPACE:
            if (Misc.atod(value) < _lowLimit) {
              foregroundColor = Color.white;
            }
            else {
              foregroundColor = Color.black;
            }
            break;
          case TIME:
            foregroundColor = Color.black;
            break;
          case FLAGS:
            int activeFlags = Misc.htoi(value) & _alerts;
            if (activeFlags == 0) {
              foregroundColor = Color.black;
            }
            else {
              foregroundColor = Color.white;
            }
            break;
        }
      }
      return foregroundColor;
    }
  }

  // ***
  // *** User GUI digitizer configuration dialog box
  // ***

  static class DigitizerConfigDlg extends JDialog {
    JPanel       panel1;
    JPanel       panel2;
    JPanel       insetsPanel1;
    JPanel       insetsPanel2;
    JPanel       insetsPanel3;
    JPanel       insetsPanel4;
    JPanel       insetsPanel5;
    JButton      closeButton;
    JButton      cancelButton;
    JButton      paramUpdate;
    JButton      paramUp;
    JButton      paramDown;
    JButton      paramDelete;
    JComboBox    paramSelect;
    JLabel       statusBar;

    /**
     * Editors for the selected entry; which limit and alert fields are enabled depends on the
     * selected type.
     */
    LabeledTextField    paramTitle = null;
    LabeledChoiceField  paramEnable = null;
    LabeledTextField    paramTooltip = null;
    LabeledChoiceField  paramType = null;
    LabeledTextField    paramHighLimit = null;
    LabeledTextField    paramLowLimit = null;
    LabeledTextField    paramFlagAlert = null;

    Border       paramsBorder;
    Border       propertiesBorder;
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    FlowLayout   flowLayout1 = new FlowLayout();
    FlowLayout   flowLayout2 = new FlowLayout();
    GridLayout   gridLayout2 = new GridLayout();
    /**
     * Frame to centre on and to re-pack after OK.
     */
    Frame        _parent = null;
    /**
     * A copy of owner._parameters, handed to the owner on OK; null stands for an empty list.
     */
    Vector       _wParameters = null;
    private final PGAGUI owner;

    // **********************************************************************
    // Standard form code
    // **********************************************************************

    public DigitizerConfigDlg(PGAGUI owner, Frame parent) {
      // The working copy is taken before the form is built, because jbInit's display update reads
      // it. A failing jbInit prints its trace and the dialog is still packed.
      super(parent);
      this.owner = owner;
      panel1 = new JPanel();
      panel2 = new JPanel();
      insetsPanel1 = new JPanel();
      insetsPanel2 = new JPanel();
      insetsPanel3 = new JPanel();
      insetsPanel4 = new JPanel();
      insetsPanel5 = new JPanel();
      closeButton = new JButton();
      cancelButton = new JButton();
      paramUpdate = new JButton();
      paramUp = new JButton();
      paramDown = new JButton();
      paramDelete = new JButton();
      paramSelect = new JComboBox();
      statusBar = new JLabel();
      _parent = parent;

      // work on a copy of the owner's parameter list, so it and its entries change only on OK
      _wParameters = copyParameters(owner._parameters);

      // Enables window events so processWindowEvent sees the close request.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      try {
        jbInit();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      pack();
    }

    /**
     * Copies every field into new entries, so edits made in the dialog leave the owner's entries
     * untouched until OK. Null stays null.
     */
    private Vector copyParameters(Vector src) {
      if (src == null) {
        return null;
      }
      Vector copy = new Vector();
      for (int i = 0; i < src.size(); i++) {
        DigitizerParameters dp = (DigitizerParameters) src.get(i);
        // DigitizerParameters is an inner class of PGAGUI, so each copy needs the owner as
        // enclosing instance.
        DigitizerParameters cp = owner.new DigitizerParameters(dp._keyname);
        cp._title = dp._title;
        cp._enabled = dp._enabled;
        cp._tooltip = dp._tooltip;
        cp._type = dp._type;
        cp._highLimit = dp._highLimit;
        cp._lowLimit = dp._lowLimit;
        cp._alerts = dp._alerts;
        copy.add(cp);
      }
      return copy;
    }

    public void setVisible(boolean b) {
      // The dialog is re-centred on its parent each time it is shown.
      GUI.centerComponent(this, _parent);
      super.setVisible(b);
    }

    /**
     * jbInit : layout the digitizer configuration form
     *
     * @exception Exception if box layout fails
     */
    private void jbInit() throws Exception {
      setTitle(Language.translate("Digitizer Parameter Setup"));
      setResizable(false);

      // updateParameterDisplays sets the shared index to -1 before refilling this combo, so any
      // select events the refill triggers skip the step that saves fields into an entry.
      paramSelect.addActionListener(new DigitizerConfigDlg_select_actionAdapter(this));
      paramSelect.setToolTipText(Language.translate("Parameter selection for editing or deletion"));
      paramSelect.removeAllItems();

      paramTitle = new LabeledTextField(Language.translate("Title"), "", true, null);
      paramTitle.getTextField().setColumns(30);
      paramTitle.setToolTipText(Language.translate("Parameter title to be displayed on the main page"));

      String [] enableChoices = new String[2];
      enableChoices[0] = "No";
      enableChoices[1] = "Yes";
      paramEnable = new LabeledChoiceField(Language.translate("Enabled"),
          enableChoices, false, null);
      paramEnable.setToolTipText(Language.translate("Parameter enabled for display"));
      paramTooltip = new LabeledTextField(Language.translate("Tool Tip"), "", true, null);
      paramTooltip.setToolTipText(Language.translate("Parameter tool tip to be displayed on the main page (blank is none)"));

      // The order must match TEXT through FLAGS, because the selected index is stored as the type.
      String [] typeChoices = new String[6];
      typeChoices[0] = "Text Only (no limits)";
      typeChoices[1] = "Numeric (with limits)";
      typeChoices[2] = "Battery Voltage (with limits)";
      typeChoices[3] = "Storage Free Space (with limits)";
      typeChoices[4] = "Time Value (no limits)";
      typeChoices[5] = "Flags";
      paramType = new LabeledChoiceField(Language.translate("Type"),
          typeChoices, false, null);
      paramType.getComboBox().addActionListener(new DigitizerConfigDlg_type_actionAdapter(this));
      paramType.setToolTipText(Language.translate("Parameter type - NOTE: Use Numeric for Battery voltage on Q330"));
      paramHighLimit = new LabeledTextField(Language.translate("High Limit"), "", true, null);
      paramHighLimit.setToolTipText(Language.translate("Numeric parameter high limits"));
      paramLowLimit = new LabeledTextField(Language.translate("Low Limit"), "", true, null);
      paramLowLimit.setToolTipText(Language.translate("Numeric parameter low limit"));
      paramFlagAlert = new LabeledTextField(Language.translate("Flag Alerts"), "", true, null);
      paramFlagAlert.setToolTipText(Language.translate("Flag parameter alert conditions"));

      paramsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
          Language.translate("Parameter Selection"), TitledBorder.LEFT, TitledBorder.TOP,
          new Font("Dialog", Font.PLAIN, 12), Color.black);
      propertiesBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
          Language.translate("Parameter Properties"), TitledBorder.LEFT, TitledBorder.TOP,
          new Font("Dialog", Font.PLAIN, 12), Color.black);

      panel1.setLayout(borderLayout1);
      panel2.setLayout(borderLayout2);
      insetsPanel1.setLayout(flowLayout1);
      // Seven rows, one per property field added below.
      gridLayout2.setRows(7);
      gridLayout2.setColumns(1);
      insetsPanel2.setLayout(new BorderLayout(10, 10));
      insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
      flowLayout2.setAlignment(FlowLayout.LEFT);
      insetsPanel3.setLayout(flowLayout2);
      insetsPanel4.setLayout(gridLayout2);

      // Action Buttons
      closeButton.addActionListener(new DigitizerConfigDlg_close_actionAdapter(this));
      closeButton.setText(Language.translate("OK"));
      cancelButton.addActionListener(new DigitizerConfigDlg_cancel_actionAdapter(this));
      cancelButton.setText(Language.translate("Cancel"));
      paramUpdate.addActionListener(new DigitizerConfigDlg_update_actionAdapter(this));
      paramUpdate.setToolTipText(Language.translate("Load all available parameters"));
      paramUpdate.setText(Language.translate("List Update"));
      paramDelete.addActionListener(new DigitizerConfigDlg_delete_actionAdapter(this));
      paramDelete.setToolTipText(Language.translate("Delete a parameter entry"));
      paramDelete.setText(Language.translate("Delete"));
      paramUp.addActionListener(new DigitizerConfigDlg_up_actionAdapter(this));
      paramUp.setToolTipText(Language.translate("Move a parameter entry up in the list"));
      paramUp.setText(Language.translate("Up"));
      paramDown.addActionListener(new DigitizerConfigDlg_down_actionAdapter(this));
      paramDown.setToolTipText(Language.translate("Move a parameter entry down in the list"));
      paramDown.setText(Language.translate("Down"));

      getContentPane().add(panel1, null);
      statusBar.setBackground(Color.lightGray);
      statusBar.setForeground(Color.blue);
      statusBar.setText(" ");

      insetsPanel2.add(insetsPanel3, BorderLayout.NORTH);
      insetsPanel2.add(insetsPanel4, BorderLayout.SOUTH);
      insetsPanel3.setBorder(paramsBorder);
      insetsPanel3.add(paramSelect);
      insetsPanel3.add(paramUpdate);
      insetsPanel3.add(paramUp);
      insetsPanel3.add(paramDown);
      insetsPanel3.add(paramDelete);
      insetsPanel4.setBorder(propertiesBorder);
      insetsPanel4.add(paramTitle);
      insetsPanel4.add(paramEnable);
      insetsPanel4.add(paramTooltip);
      insetsPanel4.add(paramType);
      insetsPanel4.add(paramHighLimit);
      insetsPanel4.add(paramLowLimit);
      insetsPanel4.add(paramFlagAlert);

      insetsPanel5.setLayout(new BorderLayout(10, 0));
      insetsPanel5.setBorder(new EmptyBorder(0, 10, 0, 10));
      insetsPanel5.add(statusBar);
      panel2.add(insetsPanel2, BorderLayout.CENTER);
      panel2.add(insetsPanel5, BorderLayout.SOUTH);
      insetsPanel1.add(closeButton, null);
      insetsPanel1.add(cancelButton, null);

      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      panel1.add(panel2, BorderLayout.NORTH);

      // now update parameter displays
      updateParameterDisplays();
    }

    /**
     * updateParameterDisplays : update the empty or non-empty display
     */
    void updateParameterDisplays() {
      // reset the current row
      owner._parameterSelectIndex = -1;

      // clear the select combo
      paramSelect.removeAllItems();
      // With no entries the combo shows a notice and every editor is disabled; the editors keep
      // whatever text they held.
      if (_wParameters == null) {
        // add parameter list empty to the select combo
        paramSelect.addItem("Parameter List is Empty");

        // then disable all of the fields
        paramTitle.getTextField().setEnabled(false);
        paramEnable.getComboBox().setEnabled(false);
        paramTooltip.getTextField().setEnabled(false);
        paramType.getComboBox().setEnabled(false);
        paramHighLimit.getTextField().setEnabled(false);
        paramLowLimit.getTextField().setEnabled(false);
        paramFlagAlert.getTextField().setEnabled(false);
      }
      else {
        // add the parameter keynames to the select combo
        for (int i = 0; i < _wParameters.size(); i++) {
          // Keys are listed in list order, so a combo index equals a list index; the select, up,
          // down and delete handlers rely on this.
          DigitizerParameters entry = (DigitizerParameters)_wParameters.get(i);
          paramSelect.addItem(entry.getKeyname());
        }

        // select and display the first item
        updateParameterSelection(_wParameters, 0);
      }
    }

    /**
     * updateParameterSelection : update the display after a selection change
     */
    void updateParameterSelection(Vector wParameters, int selectIndex) {
      // Shows the chosen entry and enables only the fields its type uses. An index out of range
      // only blanks the status bar.
      DigitizerParameters entry = null;
      if (selectIndex < 0 ||
          wParameters == null || selectIndex >= wParameters.size()) {
        statusBar.setText(" ");
      }
      else {
        // display the selected parameter and enable the fields that apply
        // to its type
        entry = (DigitizerParameters) wParameters.get(selectIndex);
        paramSelect.setSelectedIndex(selectIndex);

        paramTitle.setText(entry.getTitle());
        paramTitle.getTextField().setEnabled(true);
        paramEnable.getComboBox().setSelectedIndex(entry.getEnable());
        paramEnable.getComboBox().setEnabled(true);
        paramTooltip.setText(entry.getTooltip());
        paramTooltip.getTextField().setEnabled(true);
        paramType.getComboBox().setSelectedIndex(entry.getType());
        paramType.getComboBox().setEnabled(true);
        paramHighLimit.setText(entry.getHighLimit());
        // High limit applies to NUMERIC and BATTERY; the low limit also applies to FREESPACE;
        // alert bits apply only to FLAGS.
        paramHighLimit.getTextField().setEnabled(entry.getType() == DigitizerParameters.NUMERIC ||
            entry.getType() == DigitizerParameters.BATTERY);
        paramLowLimit.setText(entry.getLowLimit());
        paramLowLimit.getTextField().setEnabled(entry.getType() == DigitizerParameters.NUMERIC ||
            entry.getType() == DigitizerParameters.BATTERY ||
            entry.getType() == DigitizerParameters.FREESPACE);
        paramFlagAlert.setText(entry.getAlerts());
        paramFlagAlert.getTextField().setEnabled(entry.getType() == DigitizerParameters.FLAGS);
        // For example the second of five entries reads "Parameter 2 of 5".
        statusBar.setText(Language.translate("Parameter") + " " + (selectIndex+1) + " " +
            Language.translate("of") + " " + wParameters.size());
      }
      // Stored even when out of range, such as -1, so the other handlers treat that as no
      // selection.
      owner._parameterSelectIndex = selectIndex;
    }

    /**
     * up_actionPerformed : move parameter selection up the list
     */
    void up_actionPerformed(ActionEvent event) {
      // ignore if the list is empty or nothing is selected
      if (_wParameters != null && owner._parameterSelectIndex >= 0) {
        // take note of existing selection
        int selectIndex = owner._parameterSelectIndex;

        // first update the parameters
        if (!select_actionPerformed(event)) {
          // Stops if saving the current edits failed on misordered limits.
          return;
        }

        // ignore if first in list
        if (owner._parameterSelectIndex > 0) {
          // exchange the elements
          DigitizerParameters entry1 =
              (DigitizerParameters)
              _wParameters.get(owner._parameterSelectIndex);
          DigitizerParameters entry2 =
              (DigitizerParameters)
              _wParameters.get(owner._parameterSelectIndex-1);
          // Swaps the entry with the one before it. With index 2 selected, entries 1 and 2 trade
          // places and selection moves to 1.
          _wParameters.set(owner._parameterSelectIndex, entry2);
          _wParameters.set(owner._parameterSelectIndex-1, entry1);

          // rebuild the parameters and update the display
          updateParameterDisplays();
          // The rebuild selects entry 0 first, then this call moves the selection to the moved
          // entry.
          updateParameterSelection(_wParameters, selectIndex-1);
        }
        else {
          // oops
          GUI.error(Language.translate("This parameter is already at the front of the list"));
        }
      }
    }

    /**
     * down_actionPerformed : move parameter selection down the list
     */
    void down_actionPerformed(ActionEvent event) {
      // ignore if the list is empty or nothing is selected
      if (_wParameters != null && owner._parameterSelectIndex >= 0) {
        // take note of existing selection
        int selectIndex = owner._parameterSelectIndex;

        // first update the parameters
        if (!select_actionPerformed(event)) {
          return;
        }

        // ignore if last in list
        if (owner._parameterSelectIndex < (_wParameters.size() - 1)) {
          // exchange the elements
          DigitizerParameters entry1 =
              (DigitizerParameters)
              _wParameters.get(owner._parameterSelectIndex);
          DigitizerParameters entry2 =
              (DigitizerParameters)
              _wParameters.get(owner._parameterSelectIndex+1);
          // Swaps the entry with the one after it; the last entry cannot move down.
          _wParameters.set(owner._parameterSelectIndex, entry2);
          _wParameters.set(owner._parameterSelectIndex+1, entry1);

          // rebuild the parameters and update the display
          updateParameterDisplays();
          updateParameterSelection(_wParameters, selectIndex+1);
        }
        else {
          // oops
          GUI.error(Language.translate("This parameter is already at the end of the list"));
        }
      }
    }

    /**
     * delete_actionPerformed : delete parameter entry
     */
    void delete_actionPerformed(ActionEvent event) {
      // ignore if the list is empty or nothing is selected
      if (_wParameters == null || owner._parameterSelectIndex < 0) {
        // Does nothing without a list or a selection.
        return;
      }

      // now remove the selected entry
      if (!GUI.getYesNo(Language.translate("This will delete the current parameter from the list"),
          Language.translate("Are you sure you want to do this?"))) {
        return;
      }

      // take a note of the selected index
      int selectIndex = owner._parameterSelectIndex;

      // update the parameters list to reflect the deletion
      _wParameters.remove(owner._parameterSelectIndex);

      // empty the list if this was the last entry
      if (_wParameters.size() <= 0) {
        // An empty list is stored as null so the rest of the dialog sees the empty case.
        _wParameters = null;
      }

      // rebuild the parameters and update the display
      updateParameterDisplays();

      if (_wParameters != null) {
        // NOTE: parameter selection index will reflect the entry after
        // deletion since deletion represents a selection
        if (selectIndex >= _wParameters.size()) {
          // Stays on the same index if it still exists, else goes back to the first. Deleting
          // index 2 of 3 leaves 2 entries, so entry 0 is shown.
          updateParameterSelection(_wParameters, 0);
        }
        else {
          updateParameterSelection(_wParameters, selectIndex);
        }
      }
    }

    /**
     * type_actionPerformed : set limit entries according to the selected type
     */
    void type_actionPerformed(ActionEvent e) {
      // ignore if the list is empty or nothing is selected
      if (_wParameters != null && owner._parameterSelectIndex >= 0) {
        // Enables the editors for the newly chosen type without changing the stored entry; the
        // type is saved only by select_actionPerformed.
        paramHighLimit.getTextField().
            setEnabled(paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.NUMERIC ||
            paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.BATTERY);
        paramLowLimit.getTextField().
            setEnabled(paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.NUMERIC ||
            paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.BATTERY ||
            paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.FREESPACE);
        paramFlagAlert.getTextField().
            setEnabled(paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.FLAGS);
      }
    }

    /**
     * select_actionPerformed : parameter selection
     */
    boolean select_actionPerformed(ActionEvent e) {
      // ignore if the list is empty or nothing is selected
      if (_wParameters != null && owner._parameterSelectIndex >= 0) {
        // first update the existing entry
        DigitizerParameters entry =
            (DigitizerParameters) _wParameters.get(owner._parameterSelectIndex);
        // The editors are copied into the current entry before the selection changes, so moving to
        // another entry keeps the edits.
        entry.setTitle(paramTitle.getText());
        entry.setEnable(paramEnable.getComboBox().getSelectedIndex());
        entry.setTooltip(paramTooltip.getText());
        entry.setType(paramType.getComboBox().getSelectedIndex());
        entry.setHighLimit(paramHighLimit.getText());
        entry.setLowLimit(paramLowLimit.getText());
        entry.setAlerts(paramFlagAlert.getText());

        // validate high and low limits
        if ((paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.NUMERIC ||
            paramType.getComboBox().getSelectedIndex() ==
            DigitizerParameters.BATTERY) &&
            Misc.atod(paramHighLimit.getText()) <
            Misc.atod(paramLowLimit.getText())) {
          // oops
          GUI.error(Language.translate("High and Low parameter limits misordered!"));
          // Puts the combo back on the entry being edited, if the user had picked another one.
          if (paramSelect.getSelectedIndex() != owner._parameterSelectIndex) {
            // update with original selection if different
            updateParameterSelection(_wParameters, owner._parameterSelectIndex);
          }
          return false;
        }
      }

      // select from the list and display selected parameter
      int selectIndex = paramSelect.getSelectedIndex();
      // The combo's selection becomes the new current entry.
      updateParameterSelection(_wParameters, selectIndex);

      return true;
    }

    /**
     * update_actionPerformed : update from the digitizer
     */
    void update_actionPerformed(ActionEvent e) {
      // check with the user and if OK then update the list of parameters from
      // the available digitizer parameters
      if (!GUI.getYesNo(Language.translate("This will load and make available all digitizer run time parameters"),
          Language.translate("Are you sure you want to do this?"))) {
        return;
      }

      // first update the parameters
      if (!select_actionPerformed(e)) {
        // The current edits are saved first so the merge keeps them.
        return;
      }

      // refresh local parameters list (keeping any existing ones)
      _wParameters = owner.lookUpNSOHFields(_wParameters);
      updateParameterDisplays();
    }

    /**
     * close_actionPerformed : event handler (OK)
     */
    void close_actionPerformed(ActionEvent e) {
      // first update the parameters
      if (!select_actionPerformed(e)) {
        // A failed limit check keeps the dialog open with nothing saved.
        return;
      }

      // load global copy of the parameters list
      owner._parameters = _wParameters;

      // save the parameters and write out the configuration
      int count = owner._parameters == null ? 0 : owner._parameters.size();
      // Deferred writing is switched on for the batch of setValue calls and switched off again on
      // both the failure and success paths.
      PGAGUI._cfg.setDeferredWrite(true);
      // The count tells the constructor how many indexed groups to read on the next start; keys
      // left from a longer earlier list lie beyond the count and are not read.
      PGAGUI._cfg.setValue("DigParamCount", "" + count);
      for (int i = 0; i < count; i++) {
        DigitizerParameters digParam =
            (DigitizerParameters) owner._parameters.get(i);
        PGAGUI._cfg.setValue("ParamKey" + i, digParam.getKeyname());
        PGAGUI._cfg.setValue("ParamTitle" + i, digParam.getTitle());
        PGAGUI._cfg.setValue("ParamEnable" + i, "" + digParam.getEnable());
        PGAGUI._cfg.setValue("ParamToolTip" + i, digParam.getTooltip());
        PGAGUI._cfg.setValue("ParamType" + i, "" + digParam.getType());
        PGAGUI._cfg.setValue("ParamHighLimit" + i, "" + digParam.getHighLimit());
        PGAGUI._cfg.setValue("ParamLowLimit" + i, "" + digParam.getLowLimit());
        PGAGUI._cfg.setValue("ParamAlerts" + i, "" + digParam.getAlerts());
      }
      try {
        PGAGUI._cfg.write();
      }
      catch(IOException ioE) {
        // On a write failure the owner already holds the new list, but the display is not rebuilt
        // and the dialog stays open.
        GUI.error("Failed to write updated parameters");
        PGAGUI._cfg.setDeferredWrite(false);
        return;
      }

      PGAGUI._cfg.setDeferredWrite(false);

      // update secondary organization
      owner.updateDisplayOrganization();
      // The display is rebuilt just before this, so new columns appear; the log line is written
      // only when logging is on.
      owner.systemLog("Digitizer parameter configuration updated");

      // Re-packs and maximizes the parent so it fits the rebuilt table.
      _parent.pack();
      _parent.setExtendedState(Frame.MAXIMIZED_BOTH);

      // leave
      dispose();
    }

    /**
     * cancel_actionPerformed : event handler (Cancel)
     */
    void cancel_actionPerformed(ActionEvent e) {
      // Discards the working copy; the owner's list and entries are untouched.
      dispose();
    }

    /**
     * processWindowEvent : catch window close event
     */
    protected void processWindowEvent(WindowEvent e) {
      super.processWindowEvent(e);
      // Closing the window acts like Cancel.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        dispose();
      }
    }

    class DigitizerConfigDlg_select_actionAdapter implements java.awt.event.ActionListener {
       DigitizerConfigDlg adaptee;

       DigitizerConfigDlg_select_actionAdapter(DigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
       }

       public void actionPerformed(ActionEvent e) {
          // The true or false result is not needed for plain combo selections.
          adaptee.select_actionPerformed(e);
       }
    }

    class DigitizerConfigDlg_type_actionAdapter implements java.awt.event.ActionListener {
       DigitizerConfigDlg adaptee;

       DigitizerConfigDlg_type_actionAdapter(DigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
       }

       public void actionPerformed(ActionEvent e) {
          // Routes type combo changes so the right editors are enabled.
          adaptee.type_actionPerformed(e);
       }
    }

    class DigitizerConfigDlg_close_actionAdapter implements java.awt.event.ActionListener {
      DigitizerConfigDlg adaptee;

      DigitizerConfigDlg_close_actionAdapter(DigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.close_actionPerformed(e);
      }
    }

    class DigitizerConfigDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
      DigitizerConfigDlg adaptee;

      DigitizerConfigDlg_cancel_actionAdapter(DigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.cancel_actionPerformed(e);
      }
    }

    class DigitizerConfigDlg_update_actionAdapter implements java.awt.event.ActionListener {
      DigitizerConfigDlg adaptee;

      DigitizerConfigDlg_update_actionAdapter(DigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.update_actionPerformed(e);
      }
    }

    class DigitizerConfigDlg_delete_actionAdapter implements java.awt.event.ActionListener {
      DigitizerConfigDlg adaptee;

      DigitizerConfigDlg_delete_actionAdapter(DigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.delete_actionPerformed(e);
      }
    }

    class DigitizerConfigDlg_up_actionAdapter implements java.awt.event.ActionListener {
      DigitizerConfigDlg adaptee;

      DigitizerConfigDlg_up_actionAdapter(DigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.up_actionPerformed(e);
      }
    }

    class DigitizerConfigDlg_down_actionAdapter implements java.awt.event.ActionListener {
      DigitizerConfigDlg adaptee;

      DigitizerConfigDlg_down_actionAdapter(DigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.down_actionPerformed(e);
      }
    }
  }

  // ***
  // *** User GUI log file configuration dialog box
  // ***

  static class LogConfigDlg extends JDialog {
    JPanel       panel1;
    JPanel       panel2;
    JPanel       insetsPanel1;
    JPanel       insetsPanel2;
    JPanel       insetsPanel3;
    JPanel       insetsPanel4;
    JButton      closeButton;
    JButton      cancelButton;
    LabeledChoiceField logsEnabled = null;
    LabeledTextField logSizeInK = null;
    LabeledTextField logInterval = null;
    JButton      browseLogDirectory = new JButton();
    JTextField   logDirectory = null;
    Border       logDirBorder;
    Border       titleBorder;
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    FlowLayout   flowLayout1 = new FlowLayout();
    GridLayout   gridLayout1 = new GridLayout();
    GridLayout   gridLayout2 = new GridLayout();
    Frame        _parent = null;
    private final PGAGUI owner;

    // **********************************************************************
    // Standard form code
    // **********************************************************************

    public LogConfigDlg(PGAGUI owner, Frame parent) {
      super(parent);
      this.owner = owner;
      panel1 = new JPanel();
      panel2 = new JPanel();
      insetsPanel1 = new JPanel();
      insetsPanel2 = new JPanel();
      insetsPanel3 = new JPanel();
      insetsPanel4 = new JPanel();
      closeButton = new JButton();
      cancelButton = new JButton();
      _parent = parent;
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      try {
        jbInit();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      pack();
    }

    public void setVisible(boolean b) {
      GUI.centerComponent(this, _parent);
      super.setVisible(b);
    }

    /**
     * jbInit : layout the log file configuration form
     *
     * @exception Exception if box layout fails
     */
    private void jbInit() throws Exception {
      setTitle(Language.translate("Log File Setup"));
      setResizable(false);

      String [] enableChoices = new String[2];
      enableChoices[0] = "No";
      enableChoices[1] = "Yes";
      logsEnabled = new LabeledChoiceField(Language.translate("Enabled"),
          enableChoices, false, null);
      logsEnabled.setToolTipText(Language.translate("Logging enabled"));
      // The stored value is used as the combo index, so it must be 0 or 1.
      logsEnabled.getComboBox().setSelectedIndex(owner._logsEnabled);

      // Size and interval start as the current values in text form and are checked only on OK.
      logSizeInK =
          new LabeledTextField(Language.translate("Max Log Size (kb)"),
          "" + owner._logSizeInK, true, null);
      logSizeInK.setToolTipText(Language.translate("Maximum size of the log files (each) in kb"));

      logInterval =
          new LabeledTextField(Language.translate("Log Entry Interval (minutes)"),
          "" + owner._logInterval, true, null);
      logInterval.setToolTipText(Language.translate("Time interval (in minutes) between log entries"));

      // Starts with the current directory; an empty field means no directory prefix.
      logDirectory = new JTextField(owner._logDirectory, 30);
      logDirectory.setToolTipText(Language.translate("Log File Directory (none is current directory)"));

      browseLogDirectory.addActionListener(new LogConfigDlg_browse_actionAdapter(this));
      browseLogDirectory.setText(Language.translate("Browse"));

      titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
          Color.black), Language.translate("Log File Properties"), TitledBorder.LEFT,
          TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
          Color.black);
      logDirBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
          Color.black), Language.translate("Log Directory"), TitledBorder.LEFT,
          TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
          Color.black);
      panel1.setLayout(borderLayout1);
      insetsPanel1.setLayout(flowLayout1);
      gridLayout1.setRows(2);
      gridLayout1.setColumns(1);
      gridLayout2.setRows(3);
      gridLayout2.setColumns(1);
      insetsPanel2.setLayout(gridLayout1);
      insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
      insetsPanel3.setLayout(gridLayout2);
      insetsPanel4.setBorder(logDirBorder);

      // Action Buttons
      closeButton.addActionListener(new LogConfigDlg_close_actionAdapter(this));
      closeButton.setText(Language.translate("OK"));
      cancelButton.addActionListener(new LogConfigDlg_cancel_actionAdapter(this));
      cancelButton.setText(Language.translate("Cancel"));
      getContentPane().add(panel1, null);
      insetsPanel2.add(insetsPanel3);
      insetsPanel2.add(insetsPanel4);
      insetsPanel3.setBorder(titleBorder);
      insetsPanel3.add(logsEnabled);
      insetsPanel3.add(logSizeInK);
      insetsPanel3.add(logInterval);
      insetsPanel4.add(logDirectory);
      insetsPanel4.add(browseLogDirectory);
      panel2.add(insetsPanel2, BorderLayout.CENTER);
      insetsPanel1.add(closeButton, null);
      insetsPanel1.add(cancelButton, null);
      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      panel1.add(panel2, BorderLayout.NORTH);
    }

    /**
     * browse_actionPerformed : event handler (Log directory browse button)
     */
    void browse_actionPerformed(ActionEvent e) {
      // Only directories can be picked; cancelling leaves the field unchanged.
      JFileChooser fileChooser = new JFileChooser(".");
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fileChooser.setDialogTitle(Language.translate("Select a log file directory"));
      if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
        return;
      }

      String logDirectoryFile =
          (fileChooser.getSelectedFile()).getPath();
      logDirectory.setText(logDirectoryFile);
    }

    /**
     * close_actionPerformed : event handler (OK)
     */
    void close_actionPerformed(ActionEvent e) {
      // note that these must be done one at a time in order to enable checking

      owner._logsEnabled = logsEnabled.getComboBox().getSelectedIndex();
      // Each value is stored on the owner and in the config before the next is checked. An invalid
      // size therefore returns with the enabled flag already saved but the logs not reopened.
      PGAGUI._cfg.setValue("LogsEnabled", "" + owner._logsEnabled);

      int logSizeIn = Misc.atoi(logSizeInK.getText());
      // Zero or negative sizes are refused and the dialog stays open.
      if (logSizeIn <= 0) {
        GUI.error(Language.translate("Invalid maximum log size!"));
        return;
      }
      owner._logSizeInK = logSizeIn;
      PGAGUI._cfg.setValue("LogSizeInK", "" + owner._logSizeInK);

      int logIntervalIn = Misc.atoi(logInterval.getText());
      // Zero or negative intervals are refused after the size has already been saved.
      if (logIntervalIn <= 0) {
        GUI.error(Language.translate("Invalid log interval!"));
        return;
      }
      owner._logInterval = logIntervalIn;
      PGAGUI._cfg.setValue("LogInterval", "" + owner._logInterval);

      // Note that this isn't checked.
      owner._logDirectory = logDirectory.getText();
      PGAGUI._cfg.setValue("LogDirectory", owner._logDirectory);

      // Closes and reopens all logs with the new settings, so the next line goes to the new system
      // log.
      owner.setUpLogfiles();
      owner.systemLog("Log file configuration updated");

      dispose();
    }

    /**
     * cancel_actionPerformed
     */
    void cancel_actionPerformed(ActionEvent e) {
      dispose();
    }

    /**
     * processWindowEvent : catch window close event
     */
    protected void processWindowEvent(WindowEvent e) {
      super.processWindowEvent(e);
      // Closing the window acts like Cancel.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        dispose();
      }
    }

    class LogConfigDlg_browse_actionAdapter implements java.awt.event.ActionListener {
      LogConfigDlg adaptee;

      LogConfigDlg_browse_actionAdapter(LogConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.browse_actionPerformed(e);
      }
    }

    class LogConfigDlg_close_actionAdapter implements java.awt.event.ActionListener {
      LogConfigDlg adaptee;

      LogConfigDlg_close_actionAdapter(LogConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.close_actionPerformed(e);
      }
    }

    class LogConfigDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
      LogConfigDlg adaptee;

      LogConfigDlg_cancel_actionAdapter(LogConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.cancel_actionPerformed(e);
      }
    }
  }

  // ***
  // *** User GUI general configuration dialog box
  // ***

  static class GeneralConfigDlg extends JDialog {
    JPanel       panel1;
    JPanel       panel2;
    JPanel       insetsPanel1;
    JPanel       insetsPanel2;
    JPanel       insetsPanel3;
    JPanel       insetsPanel4;
    JPanel       insetsPanel5;
    JButton      closeButton;
    JButton      cancelButton;
    JButton      browseLogo = new JButton();
    JButton      browseBrowser = new JButton();
    JTextField   customerTitle = null;
    JTextField   customerLogo = null;
    JTextField   browserExe = null;
    Border       logoBorder;
    Border       titleBorder;
    Border       browserBorder;
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    FlowLayout   flowLayout1 = new FlowLayout();
    FlowLayout   flowLayout2 = new FlowLayout();
    GridLayout   gridLayout1 = new GridLayout();
    Frame        _parent = null;
    private final PGAGUI owner;

    // **********************************************************************
    // Standard form code
    // **********************************************************************

    public GeneralConfigDlg(PGAGUI owner, Frame parent) {
      super(parent);
      this.owner = owner;
      panel1 = new JPanel();
      panel2 = new JPanel();
      insetsPanel1 = new JPanel();
      insetsPanel2 = new JPanel();
      insetsPanel3 = new JPanel();
      insetsPanel4 = new JPanel();
      insetsPanel5 = new JPanel();
      closeButton = new JButton();
      cancelButton = new JButton();
      _parent = parent;
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      try {
        jbInit();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      pack();
    }

    public void setVisible(boolean b) {
      GUI.centerComponent(this, _parent);
      super.setVisible(b);
    }

    /**
     * jbInit : layout the general configuration form
     *
     * @exception Exception if box layout fails
     */
    private void jbInit() throws Exception {
      setTitle(Language.translate("General Setup"));
      setResizable(false);

      // Each field starts with the owner's current value.
      customerTitle = new JTextField(owner._customerTitle, 30);
      customerTitle.setToolTipText(Language.translate("Customizable window title"));

      customerLogo = new JTextField(owner._customerLogo, 30);
      customerLogo.setToolTipText(Language.translate("Customizable display logo file (blank is none)"));

      browserExe = new JTextField(owner._browserExe, 30);
      browserExe.setToolTipText(Language.translate("Full path to browser executable"));

      titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
          Color.black), Language.translate("Display Title"), TitledBorder.LEFT,
          TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
          Color.black);
      logoBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
          Color.black), Language.translate("Logo File"), TitledBorder.LEFT,
          TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
          Color.black);
      browserBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
          Color.black), Language.translate("Browser"), TitledBorder.LEFT,
          TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
          Color.black);
      panel1.setLayout(borderLayout1);
      panel2.setLayout(borderLayout2);
      insetsPanel1.setLayout(flowLayout1);
      gridLayout1.setRows(3);
      gridLayout1.setColumns(1);
      insetsPanel2.setLayout(gridLayout1);
      insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
      flowLayout2.setAlignment(FlowLayout.LEFT);
      insetsPanel3.setLayout(flowLayout2);
      insetsPanel4.setLayout(flowLayout2);
      insetsPanel5.setLayout(flowLayout2);

      // Browse Button
      browseLogo.addActionListener(new GeneralConfigDlg_browse_actionAdapter(this));
      browseLogo.setText(Language.translate("Browse"));
      browseBrowser.addActionListener(new GeneralConfigDlg_browse2_actionAdapter(this));
      browseBrowser.setText(Language.translate("Browse"));

      // Action Buttons
      closeButton.addActionListener(new GeneralConfigDlg_close_actionAdapter(this));
      closeButton.setText(Language.translate("OK"));
      cancelButton.addActionListener(new GeneralConfigDlg_cancel_actionAdapter(this));
      cancelButton.setText(Language.translate("Cancel"));
      getContentPane().add(panel1, null);
      insetsPanel2.add(insetsPanel3);
      insetsPanel2.add(insetsPanel4);
      insetsPanel2.add(insetsPanel5);
      insetsPanel3.setBorder(titleBorder);
      insetsPanel3.add(customerTitle);
      insetsPanel4.setBorder(logoBorder);
      insetsPanel4.add(customerLogo);
      insetsPanel4.add(browseLogo);
      insetsPanel5.setBorder(browserBorder);
      insetsPanel5.add(browserExe);
      insetsPanel5.add(browseBrowser);
      panel2.add(insetsPanel2, BorderLayout.CENTER);
      insetsPanel1.add(closeButton, null);
      insetsPanel1.add(cancelButton, null);
      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      panel1.add(panel2, BorderLayout.NORTH);
    }

    /**
     * browse2_actionPerformed : event handler (Browser browse button)
     */
    void browse2_actionPerformed(ActionEvent e) {
      // The chooser filters to .exe files, and a chosen name without that ending gets ".exe"
      // appended before it is put in the field.
      JFileChooser fileChooser = new JFileChooser(".");
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setDialogTitle(Language.translate("Select a browser executable"));
      ExtFileFilter filter = new ExtFileFilter(".exe");
      fileChooser.setFileFilter(filter);
      if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
        return;
      }

      String executablePath =
          (fileChooser.getSelectedFile()).getPath();
      if (!executablePath.toLowerCase().endsWith(".exe")) {
        executablePath += ".exe";
      }
      browserExe.setText(executablePath);
    }

    /**
     * browse_actionPerformed : event handler (Logo image browse button)
     */
    void browse_actionPerformed(ActionEvent e) {
      // Same as the browser picker, with ".gif" as the filter and the appended ending.
      JFileChooser fileChooser = new JFileChooser(".");
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setDialogTitle(Language.translate("Select a custom logo file"));
      ExtFileFilter filter = new ExtFileFilter(".gif");
      fileChooser.setFileFilter(filter);
      if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
        return;
      }

      String logoFile =
          (fileChooser.getSelectedFile()).getPath();
      if (!logoFile.toLowerCase().endsWith(".gif")) {
        logoFile += ".gif";
      }
      customerLogo.setText(logoFile);
    }

    /**
     * close_actionPerformed : event handler (OK)
     */
    void close_actionPerformed(ActionEvent e) {
      // Title, logo and browser are saved as typed, with no checks.
      owner._customerTitle = customerTitle.getText();
      PGAGUI._cfg.setValue("CustomerTitleText", owner._customerTitle);

      // Note that this isn't checked.
      owner._customerLogo = customerLogo.getText();
      PGAGUI._cfg.setValue("CustomerLogo", owner._customerLogo);

      // Note that this isn't checked.
      owner._browserExe = browserExe.getText();
      PGAGUI._cfg.setValue("BrowserEXE", owner._browserExe);

      // update secondary organization
      owner.updateDisplayOrganization();
      owner.systemLog("General configuration updated");

      // Re-packs and maximizes the parent after the rebuild.
      _parent.pack();
      _parent.setExtendedState(Frame.MAXIMIZED_BOTH);

      // leave
      dispose();
    }

    /**
     * cancel_actionPerformed
     */
    void cancel_actionPerformed(ActionEvent e) {
      dispose();
    }

    /**
     * processWindowEvent : catch window close event
     */
    protected void processWindowEvent(WindowEvent e) {
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        // Closing the window acts like Cancel.
        dispose();
      }
    }

    class GeneralConfigDlg_browse_actionAdapter implements java.awt.event.ActionListener {
      GeneralConfigDlg adaptee;

      GeneralConfigDlg_browse_actionAdapter(GeneralConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.browse_actionPerformed(e);
      }
    }

    class GeneralConfigDlg_browse2_actionAdapter implements java.awt.event.ActionListener {
      GeneralConfigDlg adaptee;

      GeneralConfigDlg_browse2_actionAdapter(GeneralConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.browse2_actionPerformed(e);
      }
    }

    class GeneralConfigDlg_close_actionAdapter implements java.awt.event.ActionListener {
      GeneralConfigDlg adaptee;

      GeneralConfigDlg_close_actionAdapter(GeneralConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.close_actionPerformed(e);
      }
    }

    class GeneralConfigDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
      GeneralConfigDlg adaptee;

      GeneralConfigDlg_cancel_actionAdapter(GeneralConfigDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.cancel_actionPerformed(e);
      }
    }
  }

  // ***
  // *** Main background status update thread
  // ***

  static class StatusUpdateWorker extends Thread {
    /**
     * Set by pause and unpause from other threads and read at the top of each tick.
     */
    boolean   _paused;
    /**
     * -1 until the data counters first move. The red check requires a positive value, so the
     * square never turns red before any activity is seen.
     */
    long      _timeOfLastSystemActivity;
    /**
     * Previous values of the integrator counters, compared on each tick to detect data flow.
     */
    long      _lastNArrivals;
    long      _lastNGroupsPublished;
    int       _lastDisplayedEventCount;
    long      _lastDataTime;
    /**
     * Starts at 0, so the first tick writes a line to every digitizer log.
     */
    long      _lastLogTime;
    /**
     * Last text shown in the last-event field, compared to avoid needless updates.
     */
    String    _lastDisplayedEventTime;
    /**
     * Scratch values for the digitizer and parameter being processed in the current tick.
     */
    String    pvalue;
    String    fvalue;
    StringBuffer lvalue;
    private final PGAGUI owner;

    /**
     * StatusUpdateWorker : constructor - data initialization
     */
    StatusUpdateWorker(PGAGUI owner) {
      this.owner = owner;
      _paused = false;
      _timeOfLastSystemActivity = -1;
      _lastNArrivals = 0;
      _lastNGroupsPublished = 0;
      _lastDisplayedEventCount = 0;
      _lastDataTime = 0;
      _lastLogTime = 0;
      _lastDisplayedEventTime = "";
    }

    /**
     * run : periodically update the status displays and log files until
     * interrupted
     */
    public void run() {
      // Each tick stamps the time, fills every table row, may log, resizes columns, updates the
      // activity square and the event fields, then repaints and sleeps 10 seconds. An interrupt
      // ends the loop.
      Parameters params = RuntimeParams.getParams();
      try {
        while (!this.isInterrupted()) {

          if (!_paused) {

            // arrivals() reads this stamp, so arrival times and the stale check use the same tick
            // clock.
            owner._lastStatusUpdateTime = System.currentTimeMillis();

            // update digitizer activity and status
            int column;
            boolean bLog = false;            // assume not logging
            // Each column starts at 1.5 times its header text width and only grows below.
            double columnSizes[] = new double[owner.digitizerActivity.getNColumns()];
            FontMetrics headerMetrics = owner.digitizerActivity.getFontMetrics(
                owner.digitizerActivity.getHeaderFont());
            for (int c = 0; c < owner.digitizerActivity.getNColumns(); c++) {
              columnSizes[c] =
                  1.5*headerMetrics.getStringBounds(
                      owner.digitizerActivity.getColumnTitle(c),
                      owner.digitizerActivity.getGraphics()).getWidth();
            }
            FontMetrics cellMetrics = owner.digitizerActivity.getFontMetrics(
                owner.digitizerActivity.getCellFont());
            for (int i = 0; i < owner._nDigitizers; i++) {
              lvalue = new StringBuffer("Status ");

              // fill in the site name for the digitizer
              String statName;
              statName = params.getValue(
                  ParamsList.tokenize("$sta$.Name", "sta", "dig" + (i+1)));
              // Column 0 always shows the station name, whatever the arrival state.
              owner.digitizerActivity.setTextAt(i, 0, statName);

              // get the digitizer status
              if (owner._arrivalTimes[i] > 0) {
                // Stale after 30 seconds of tick time. Data stamped at tick T turns red at the
                // tick of T+40000 if nothing newer arrives, because T+30000 is not greater than
                // T+30000.
                if (owner._lastStatusUpdateTime >
                    (owner._arrivalTimes[i] + 30000)) {
                  owner.digitizerActivity.setBgColorAt(i, 0, Color.red);
                  owner.digitizerActivity.setFgColorAt(i, 0, Color.white);
                  lvalue.append(Language.translate("NO DATA"));
                }
                else {
                  owner.digitizerActivity.setBgColorAt(i, 0, Color.green);
                  owner.digitizerActivity.setFgColorAt(i, 0, Color.black);
                  lvalue.append(Language.translate("OK"));
                }
              }
              else {
                // A digitizer with no arrival yet shows N/A in the log line, and its name cell
                // keeps its current colours.
                lvalue.append(Language.translate("N/A"));
              }

              // update the remaining state-of-health fields
              column = 1;
              // The column advances only for enabled entries, matching the header order built by
              // updateDisplayOrganization.
              if (owner._parameters != null) {
                for (int j = 0; j < owner._parameters.size(); j++) {
                  DigitizerParameters parm =
                      (DigitizerParameters)owner._parameters.get(j);
                  if (parm.getEnable() == 1) {

                    // lookup parameter value
                    boolean bRepub = params.getBoolean("Republish", false);
                    // For digitizer 2 and key "Battery" the lookup is "dig2.dig1.LocalBattery"
                    // when republished, else "dig2.LocalBattery".
                    if (bRepub) {
                      pvalue = params.getValue(
                          "dig" + (i + 1) + ".dig1.Local" + parm.getKeyname());
                    }
                    else {
                      pvalue = params.getValue(
                          "dig" + (i + 1) + ".Local" + parm.getKeyname());
                    }

                    // process the value according to parameter type
                    fvalue = Language.translate("N/A");
                    // A missing value shows N/A but leaves the cell's previous colours in place.
                    if (pvalue != null) {
                      fvalue = parm.format(pvalue);

                      // update the string table cell
                      owner.digitizerActivity.setTextAt(i, column, fvalue);
                      owner.digitizerActivity.setBgColorAt(i, column, parm.color(pvalue));
                      owner.digitizerActivity.setFgColorAt(i, column, parm.fontColor(pvalue));
                    }
                    else {
                      owner.digitizerActivity.setTextAt(i, column, fvalue);
                    }

                    // update column width to graphics size
                    double width = 1.2*cellMetrics.getStringBounds(
                        fvalue, owner.digitizerActivity.getGraphics()).getWidth();
                    // The widest of 1.2 times any cell text and 1.5 times the header decides the
                    // column width.
                    if (width > columnSizes[column]) {
                      columnSizes[column] = width;
                    }
                    // The log line grows as "Status OK" followed by each shown value, separated by
                    // commas.
                    lvalue.append(",");
                    lvalue.append(fvalue);
                    column++;
                  }
                }
              }

              // and possibly log this digitizer entry if that time is up.
              if (owner._lastStatusUpdateTime > _lastLogTime +
                  owner._logInterval * 60000) {
                // The interval is in minutes times 60000 ms; the default 5 logs once every 300000
                // ms. Every digitizer is logged in the same tick, because _lastLogTime changes
                // only after the loop.
                owner.digitizerLog(i, lvalue.toString());
                bLog = true;              // we've logged
              }
            }

            // resize columns
            for (int c = 0; c < owner.digitizerActivity.getNColumns(); c++) {

                // resize column using the larger of column title and contents
                owner.digitizerActivity.setColWidth(c, (int)columnSizes[c]);
            }

            // The log time is updated only after all rows are done, so every row sees the same due
            // time.
            if (bLog) {
              _lastLogTime = owner._lastStatusUpdateTime;
              bLog = false;
            }

            // data flow activity
            long nArrivals = params.getLong("DataIntegrator.NArrivals", 0);
            // Both the arrival count and the published-group count must differ from the last tick
            // to count as activity; a change in only one leaves the state as it was.
            long nGroupsPublished =
                params.getLong("DataIntegrator.NGroupsPublished", 0);
            if (nArrivals != _lastNArrivals &&
                nGroupsPublished != _lastNGroupsPublished) {

              // something has changed
              _lastNArrivals = nArrivals;
              _lastNGroupsPublished = nGroupsPublished;

              // ensure system is active (green)
              _timeOfLastSystemActivity = owner._lastStatusUpdateTime;
              // Any activity restores green and restarts the 30-second timer.
              owner.systemActivity.setBackground(Color.green);
              owner.activityColor = Color.green;
            }
            else {

              // allow up to 30 seconds before marking red (inactive)
              if (_timeOfLastSystemActivity > 0 &&
                  owner._lastStatusUpdateTime > _timeOfLastSystemActivity +
                  30000) {
                // Only the change to red sets the colour and logs; later idle ticks leave it alone
                // until activity returns.
                if (owner.activityColor != Color.red) {
                  owner.systemActivity.setBackground(Color.red);
                  owner.activityColor = Color.red;

                  // log it locally
                  owner.systemLog("Data flow problems");
                }
              }
            }

            // event, last event and record updates (relatively rare)
            boolean changed = false;

            // first newest queued data time
            long newestNomTQueued =
                params.getLong("DataIntegrator.NewestNomTQueued", 0);
            // Newest queued data time in milliseconds; 0 is shown as None.
            if (newestNomTQueued != _lastDataTime) {
              _lastDataTime = newestNomTQueued;
              changed = true;
            }

            // local event count
            int eventCount = SMARTSModule.getPersistentConfig().getInt("EventCount", 0);
            // The count is read from the persistent config, which eventReset sets to 0; each
            // change is logged.
            if (eventCount != _lastDisplayedEventCount) {
              _lastDisplayedEventCount = eventCount;
              changed = true;

              // log the new event count
              owner.systemLog("New event count: " + _lastDisplayedEventCount);
            }

            // and finally look for local last event update
            String lastEventLocal = params.getValue("LastEventLocal",
                Language.translate("None"));            // default to None
            // With no events, None is shown even if a last-event time is still published, so a
            // reset clears that field too.
            if (eventCount <= 0) {
              lastEventLocal = Language.translate("None");
            }
            // Fields are rewritten only when something changed, not on every tick.
            if (!_lastDisplayedEventTime.equals(lastEventLocal)) {
              _lastDisplayedEventTime = lastEventLocal;
              changed = true;
            }

            if (changed) {
              if (_lastDataTime == 0) {
                owner.lastDataTime.setText(Language.translate("None"));
              }
              else {
                // Shown as a GMT short string.
                owner.lastDataTime.setText(
                    (new GMTCalendar(_lastDataTime)).toShortString());
              }
              owner.eventCount.setText("" + _lastDisplayedEventCount);
              owner.lastEvent.setText(_lastDisplayedEventTime);

              // Makes the status rows lay out again after the text changes.
              owner.statusPane.revalidate();
            }

            // Repaints every tick so cell colour changes appear even when text stays the same.
            owner.digitizerActivity.repaint();
          }

          // Ten seconds between ticks. The sleep throws when the thread is interrupted, which ends
          // run.
          sleep(10000);   // update every 10 seconds

        }
      }
      catch(InterruptedException iE) {
      }
    }

    /**
     * eventReset : reset count and last event information
     */
    public void eventReset() {
      // Sets the persistent count to 0; the next tick shows 0 and None for the last event.
      SMARTSModule.getPersistentConfig().setValue("EventCount", "0");
      owner.systemLog("Event counts reset");
    }

    /**
     * alarmReset : reset alarms through a broadcast requests
     */
    public void alarmReset() {
      // Builds a three-argument "Notify Alarm OFF" message and broadcasts it; nothing local
      // changes here.
      Parameters params = new Parameters();
      params.setValue("Argc", "3");
      params.setValue("Argv0", "Notify");
      params.setValue("Argv1", "Alarm");
      params.setValue("Argv2", "OFF");
      SMARTSModule.broadcast(params);
      owner.systemLog("Alarm reset");
    }

    /**
     * pause : allow blocking
     */
    public void pause() {
      // Takes effect at the next tick; a tick already in progress runs to its end.
      _paused = true;
    }

    /**
     * unpause : enable non blocking
     */
    public void unpause() {
      // Ticks resume at the next loop pass after the current sleep.
      _paused = false;
    }
  }
}

// ***
// *** class listeners
// ***

class PGAGUI_eventReset_actionAdapter implements java.awt.event.ActionListener {
  /**
   * Each adapter below forwards one menu or button action to the frame method of the same name.
   */
  PGAGUI adaptee;

  PGAGUI_eventReset_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.eventReset_actionPerformed(e);
  }
}

class PGAGUI_alarmReset_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_alarmReset_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.alarmReset_actionPerformed(e);
  }
}

class PGAGUI_digitizers_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_digitizers_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.digitizers_actionPerformed(e);
  }
}

class PGAGUI_logs_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_logs_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.logs_actionPerformed(e);
  }
}

class PGAGUI_general_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_general_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.general_actionPerformed(e);
  }
}

class PGAGUI_local_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_local_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.local_actionPerformed(e);
  }
}

class PGAGUI_rblink_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;
  /**
   * Server fixed when the link menu was built and passed with each click.
   */
  String server;

  PGAGUI_rblink_actionAdapter(PGAGUI adaptee, String server) {
    this.adaptee = adaptee;
    this.server = server;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.rblink_actionPerformed(e, server);
  }
}

class PGAGUI_soh_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_soh_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.soh_actionPerformed(e);
  }
}

class PGAGUI_alarm1_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_alarm1_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.alarm1_actionPerformed(e);
  }
}

class PGAGUI_alarm2_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_alarm2_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.alarm2_actionPerformed(e);
  }
}

class PGAGUI_alarm3_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_alarm3_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.alarm3_actionPerformed(e);
  }
}

class PGAGUI_alarm4_actionAdapter implements java.awt.event.ActionListener {
  PGAGUI adaptee;

  PGAGUI_alarm4_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.alarm4_actionPerformed(e);
  }
}
