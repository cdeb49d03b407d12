/*
 * Drives a Swing tool that configures units over a serial port or a telnet socket. EConfigFrame
 * builds the window and, for each toolbar action, starts a loadConfig thread that sends shell
 * commands to the unit and waits for its replies. A unitConnection thread reads the link, splits
 * the bytes into lines and, while cfgRunning is set, queues them in responseVec for loadConfig's
 * wait and read helpers. Files reach the unit through a generated ftp script and are checked by
 * listing the target directory. DiscoverUnits probes an address range for batch SHIP runs, and
 * databaseSync keeps a local module database copy current.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultCaret;

import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.terminal.EConfigTerminalFrame;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SystemCall;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import javax.swing.JList;
import kmi.tools.HTMLTemplateMgr;
import kmi.tools.Parameters;
import java.awt.Desktop;
import java.text.DateFormat;
import java.util.TimeZone;
import javax.swing.filechooser.FileFilter;
import kmi.guiutil.StringSelectDialog;
import kmi.tools.SimpleSocket;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import kmi.nmsmapper.EpiDB;
import kmi.registration.RegCalc;
import kmi.registration.RegData;
import kmi.tools.MD5Calc;
import kmi.tools.UserMsg;

/**
 * Launcher only: main builds an EConfig, whose constructor creates the EConfigFrame and hands it
 * the arguments; everything after that runs inside the frame and the threads it starts.
 */
public class EConfig
{
    /**
     * frame.EConfigFrame(passedArgs) below is an ordinary void method that shares its class's
     * name, not a second constructor call, and it is what reads the settings, shows the window and
     * starts the background threads. The arguments are passed on but that method does not read
     * them.
     */
    public EConfig ( String[ ] passedArgs ) {
        // Generate a frame and pass our instance to it.
        EConfigFrame frame = new EConfigFrame (this);
        frame.EConfigFrame(passedArgs);
    }

    /**
     * Returns as soon as the window is up; the Swing and worker threads keep the process alive,
     * and closing the window or the Close menu item ends it.
     */
    public static void main(String[] args) {
     new EConfig(args);
    }

    /**
     * Holds the tool's shared state: settings from EConfigs.cfg, the current connection in mbCon
     * (and sp for serial runs), the reader thread in reqThread, the responseVec line queue gated
     * by cfgRunning, and the Swing widgets. The worker classes below reach this state as inner
     * classes or through a stored EConfigFrame reference, and read and write these plain fields
     * directly from their own threads.
     */
    public static class EConfigFrame implements ActionListener {
        private final EConfig owner;

        // define variables
        String VERSION = "1.62";
        String _scriptVer = "";
        ConfigFile cfg = null;
        /**
         * Outcome lines of the form '<currentUnitName>: SUCCESS <msg>' or '<currentUnitName>: FAIL
         * <msg>', added by postAppSuccessMsg and postAppFailMsg. The single-unit buttons clear it
         * before starting a run; DiscoverUnits replaces it before a batch and afterwards shows its
         * contents and saves them to a report file.
         */
        Vector results = new Vector();
        /**
         * Board part numbers used as directory names: a board record lives at
         * <DataBaseDir>/Boards/<part number>/InProcess/<board serial>.cfg, and the prechecks, INIT
         * and SHIP look records up there. The sensor interface part number serves all three sensor
         * boards.
         */
        String frontPanelPN    = "114250-PL";
        String sdBoardPN       = "114255-PL";
        String cpuBoardPN      = "811473";
        String carrierBoardPN  = "114260-PL";
        String sensorBoardPN   = "114265-PL";
        String epiModulePN     = "110300-PL";
        /**
         * Units picked in the batch selection dialog, each in the '<ip>:SN <tag>' form built by
         * FindUnit. The dialog only runs while updateFirmware is true, so the second batch pass
         * processes the same array the first pass chose.
         */
        String units[]         = null;
        /**
         * Raw 'RockUnitType' value from the unit's database record, set by loadConfig.run and 'NA'
         * until then. It names the versions file, the update and config directories and, with the
         * serial, the data sheet. The blocks that write the EEPROM file declare a local unitType
         * with a rewritten spelling, which shadows this field inside them.
         */
        String unitType        = "NA";
        /**
         * Discovery results shared by all FindUnit threads of one pass; DiscoverUnits.run replaces
         * it with an empty Vector at the start of each pass.
         */
        Vector unitsVector     = null;
        /**
         * Position codes for the unit type that offers Generic, Top, Middle and Bottom choices.
         * They are also the indexes of the matching entries in the selection dialog's choices
         * array, and iCOBI3Type keeps the chosen code for the config jar name and the network
         * settings later in SHIP.
         */
        int GENERIC            = 0;
        int TOP                = 1;
        int MIDDLE             = 2;
        int BOTTOM             = 3;
        int iCOBI3Type         = GENERIC;
        /**
         * Run kinds passed to loadConfig; its constructor maps 1 to 'INIT', 2 to 'ATE', 3 to
         * 'SHIP' and 4 to 'TESTUPDATE', and run branches on that name.
         */
        int INIT               = 1;
        int ATE                = 2;
        int SHIP               = 3;
        int TESTUPDATE         = 4;
        int TEST_NOT_FOUND     = 0;
        int TEST_FAILED        = 1;
        int UNABLE_TO_CONNECT  = 3;
        DefaultListModel model = new DefaultListModel ();
        /**
         * Base directory of the shared database. Paths are formed by plain concatenation such as
         * databaseDir + "TCSheets", so the value needs a trailing separator; loadConfig and
         * generateTCSheet reload it from DataBaseDir in EConfigs.cfg.
         */
        String databaseDir     = "\\";
        String optDataBaseDir  = "\\opt\\";
        String comPort         = "COM1";
        int baudRate           = 115200;
        /**
         * Path of the source module database. databaseSync copies it to /temp/epimodule.mdb, and
         * the EpiDB lookups in loadConfig read that copy rather than this path.
         */
        String moduleDb       = "\\";
        String dbFileName      = "";
        /**
         * Prefix of each results line. Serial runs set it to '<ip>:<sn> ' once both are known;
         * batch runs set it to the selected '<ip>:SN <tag>' entry before starting each unit.
         */
        String currentUnitName = "";
        boolean isCurrentConfigTelnet = false;
        int cr                 = 13;
        /**
         * Open terminal window, if any; unitConnection stops reading the connection while it is
         * showing.
         */
        EConfigTerminalFrame eTermFrame = null;
        /**
         * The one reader thread. Each new loadConfig, openTerminal and the success and failure
         * posts stop it through its overridden interrupt and wait until isRunning turns false.
         */
        unitConnection reqThread        = null;
        int DROPDOWN_SELECTION = 1;
        DataConnection Con = null;
        boolean cancelCheck = false;
        int curThread = 0;
        OutputStream os = null;
        InputStream is = null;
        /**
         * Complete lines received from the unit, oldest first. unitConnection appends only while
         * cfgRunning is true; loadConfig's helpers clear it, send a command, then consume entries
         * from index 0 until they see the text they expect or their time runs out. Anything queued
         * before a clear is lost.
         */
        Vector responseVec = new Vector ();
        /**
         * Batch SHIP pass flag: true on the first pass, where each unit only receives firmware and
         * reboots, and false on the second pass, started by DiscoverUnits after its wait, which
         * runs the full SHIP config without asking the operator.
         */
        boolean updateFirmware = true;
        JMenuItem helpAbout = new JMenuItem ("About");
        JMenuItem closeProgram = new JMenuItem ("Close");
        /**
         * True while a config run is in progress. It gates queuing in unitConnection, is polled by
         * the batch loop to know a unit has finished, and stops databaseSync from replacing the
         * module database copy during a run.
         */
        boolean cfgRunning = false;
        JFrame frame = new JFrame ();
        Font font = new Font ("Verdana", Font.BOLD, 12);
        DataConnection con = null;

        // The buttons;
        JMenu mfile = new JMenu ("File"), help = new JMenu ("Help");
        JPanel
            toolbarPanel          = new JPanel ( ),
            mainPanel             = new JPanel ( ),
            eConfigMsgsPanel      = new JPanel ( ),
            unitMsgsPanel         = new JPanel ( );
        JButton
            settingsButton        = new JButton ( ),
            terminalButton        = new JButton ( ),
            initConfigButton      = new JButton ( ),
            ateConfigButton       = new JButton ( ),
            shipConfigButton      = new JButton ( ),
            uploadTestButton      = new JButton ( );
        /**
         * sp is the serial port of the last serial action; each button that starts a serial run
         * builds a fresh one. mbCon is the connection every command goes through, replaced when
         * unitConnection's constructor stores the connection a loadConfig was given.
         */
        SimpleSerialPort sp       = null;
        DataConnection mbCon      = null;
        JToolBar toolBar          = new JToolBar ( );
        JMenuBar menuBar          = new JMenuBar ( );
        JFileChooser fchooser     = new JFileChooser ( );
        String fname              = "";
        JLabel
            eConfigLog            = new JLabel ( ),
            unitMsgsLog           = new JLabel ( );

        JTextArea
            eConfigMsgs           = new JTextArea ( ),
            unitLog               = new JTextArea ( );
        /**
         * Local settings file read by initGUI; the other readers use the literal name
         * 'EConfigs.cfg', which is the same file.
         */
        String localCfgName       = "EConfigs.cfg";
        String lanTestCfgName     = "";
        String logFilePath        = "";
        String stationName        = "Station 00";

        public EConfigFrame (EConfig passedConfig) {
            // Set our owner to the EConfig frame.
            owner = passedConfig;
        }

        /**
         * Startup sequence: read EConfigs.cfg (creating an empty file when it is absent), build
         * and show the window, attach listeners, check for a newer EConfig.jar under the database
         * and, if one is found, copy it over the local jar and exit; otherwise the last step
         * starts a databaseSync thread. Settings missing from the file fall back to the defaults
         * given to getInt and getValue.
         */
        public void EConfigFrame(String[ ] args) {
            File file = null;
            // This local shadows the cfg field, which stays null.
            ConfigFile cfg = null;

            // Read the local config file, creating it if it doesn't exist
            file = new File("EConfigs.cfg");
            // A read failure is only logged; the getInt and getValue calls below then return their
            // defaults.
            cfg = new ConfigFile("EConfigs.cfg");

            try {
                if (file.exists()) {
                    cfg.read();
                } else {
                    file.createNewFile();
                }
            } catch (Exception e) {
                postAppMsg("Error reading cfg file.  Please check file.");
            }

            // Serial settings come from BaudRate and ComPort, the database root from DataBaseDir
            // (default '\\'), and the module database path from ModuleDataBase.
            baudRate   = cfg.getInt("BaudRate", 115200);
            comPort    = cfg.getValue("ComPort", "COM1");
            databaseDir = cfg.getValue("DataBaseDir", "\\");
            moduleDb    = cfg.getValue("ModuleDataBase", "epimodule.mdb");
            // Keeps only the last path component, e.g. on Windows a ModuleDataBase of
            // 'D:\\db\\epimodule.mdb' yields 'epimodule.mdb'. loadConfig.run declares its own
            // dbFileName for the unit record, which shadows this field there.
            dbFileName = new File (moduleDb).getName ();

            // Get a handle of the frame and set up all the menus.
            help.add (helpAbout);
            mfile.add (closeProgram);
            // This local window is the one shown; the frame field, passed to dialogs elsewhere, is
            // a separate JFrame.
            JFrame frame = new JFrame("EConfig");
            frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
            frame.setLocation (450,250);
            frame.setResizable(true);
            // getResourceFile takes the bundled resource stream and a name and returns a path,
            // which Toolkit.getImage(String) then loads; the same pattern supplies each toolbar
            // icon below.
            fname = FileUtil.getResourceFile(getClass().getResourceAsStream("EConfig.gif"), "EConfig.gif");
            frame.setIconImage (Toolkit.getDefaultToolkit ().getImage (fname));
            unitLog           = new JTextArea (17, 50);
            // Both areas start at 17 rows by 50 columns. The caret policy set next makes the caret
            // follow appended text even when append runs off the event thread, as it does from the
            // worker threads.
            eConfigMsgs       = new JTextArea (17, 50);
            ((DefaultCaret)eConfigMsgs.getCaret()).setUpdatePolicy (DefaultCaret.ALWAYS_UPDATE);
            ((DefaultCaret)unitLog.getCaret()).setUpdatePolicy (DefaultCaret.ALWAYS_UPDATE);

            JScrollPane eConfigScroller       = new JScrollPane (eConfigMsgs);
            JScrollPane unitLogScroller       = new JScrollPane (unitLog);

            Border etchedBorder = BorderFactory.createEtchedBorder (EtchedBorder.LOWERED);
            TitledBorder titled2 = BorderFactory.createTitledBorder(etchedBorder, "EConfig Log");
            TitledBorder titled3 = BorderFactory.createTitledBorder(etchedBorder, "Unit Messages");
            titled2.setTitleJustification(TitledBorder.CENTER);
            titled3.setTitleJustification(TitledBorder.CENTER);
            toolbarPanel      = new JPanel (new FlowLayout (FlowLayout.LEFT));
            // BoxLayout ignores the BorderLayout.CENTER constraint passed when the scroller is
            // added below, so the scroller simply fills the panel along the Y axis.
            eConfigMsgsPanel.setLayout (new javax.swing.BoxLayout (eConfigMsgsPanel, javax.swing.BoxLayout.Y_AXIS));
            unitMsgsPanel.setLayout (new BorderLayout ());
            eConfigMsgsPanel.setSize (400, 225);
            unitMsgsPanel.setSize (400, 225);
            unitMsgsPanel.setBorder (titled3);

            unitLog.setSize(390, 220);
            unitLog.setFont(font);
            eConfigMsgs.setSize(390, 220);
            eConfigMsgs.setFont(font);

            eConfigMsgsPanel.setBorder (titled2);
            unitMsgsPanel.add (unitLogScroller, BorderLayout.CENTER);
            eConfigMsgsPanel.add (eConfigScroller, BorderLayout.CENTER);

            // Add the toolbar buttons.
            String fname = FileUtil.getResourceFile(getClass().getResourceAsStream("connectIcon.gif"), "connectIcon.gif");
            // Each button is recreated here, replacing the instance from the field initializer,
            // and given an icon loaded the same way as the window icon; the local fname above
            // shadows the field.
            terminalButton = new JButton( );
            terminalButton.setIcon (new ImageIcon (Toolkit.getDefaultToolkit ().getImage (fname)));
            fname = FileUtil.getResourceFile(getClass().getResourceAsStream("icon-document.gif"), "icon-document.gif");
            settingsButton = new JButton( );
            settingsButton.setIcon (new ImageIcon (Toolkit.getDefaultToolkit ().getImage (fname)));
            fname = FileUtil.getResourceFile(getClass().getResourceAsStream("shipConfig.gif"), "shipConfig.gif");
            shipConfigButton = new JButton( );
            shipConfigButton.setIcon (new ImageIcon (Toolkit.getDefaultToolkit ().getImage (fname)));
            fname = FileUtil.getResourceFile(getClass().getResourceAsStream("testIcon.gif"), "testIcon.gif");
            uploadTestButton = new JButton( );
            uploadTestButton.setIcon (new ImageIcon (Toolkit.getDefaultToolkit ().getImage (fname)));
            fname = FileUtil.getResourceFile(getClass().getResourceAsStream("initConfig.gif"), "initConfig.gif");
            initConfigButton = new JButton( );
            initConfigButton.setIcon (new ImageIcon (Toolkit.getDefaultToolkit ().getImage (fname)));
            fname = FileUtil.getResourceFile(getClass().getResourceAsStream("ateConfig.gif"), "ateConfig.gif");
            ateConfigButton = new JButton( );
            ateConfigButton.setIcon (new ImageIcon (Toolkit.getDefaultToolkit ().getImage (fname)));

            // Main Panel
            mainPanel.setLayout (new BoxLayout (mainPanel, BoxLayout.Y_AXIS));

            // Toolbar Panel
            toolBar.setSize(200,30);
            // Toolbar order is settings, INIT, ATE, SHIP, test upload, terminal.
            toolBar.add (settingsButton);
            toolBar.add (initConfigButton);
            toolBar.add (ateConfigButton);
            toolBar.add (shipConfigButton);
            toolBar.add (uploadTestButton);
            toolBar.add (terminalButton);
            // A non-floatable toolbar cannot be dragged out of the window.
            toolBar.setFloatable (false);

            unitLog.setEditable(false);
            unitLog.setBackground(Color.LIGHT_GRAY);
            eConfigMsgs.setEditable(false);
            eConfigMsgs.setBackground(Color.LIGHT_GRAY);
            toolbarPanel.setSize(200,30);
            toolbarPanel.add(toolBar);

            // Add everything to the main panel
            mainPanel.add (toolbarPanel);
            // The menu bar is added to mainPanel here and later passed to setJMenuBar; a Swing
            // component has one parent, so it ends up in the frame's menu bar slot.
            menuBar.add (mfile);
            menuBar.add (help);
            mainPanel.add (menuBar);
            mainPanel.add (eConfigMsgsPanel);
            mainPanel.add (unitMsgsPanel);

            // Finally link all the panes together.
            frame.setJMenuBar (menuBar);
            frame.add(mainPanel);
            frame.setSize (new Dimension (750, 750));
            // initGUI posts the startup lines once the log area exists.
            initGUI();

            /* ADD THE ACTION LISTENERS */
            settingsButton.addActionListener (this);
            // The frame itself handles the toolbar buttons in actionPerformed, which tells them
            // apart by event source.
            terminalButton.addActionListener (this);
            initConfigButton.addActionListener (this);
            ateConfigButton.addActionListener (this);
            shipConfigButton.addActionListener (this);
            uploadTestButton.addActionListener (this);

            // helpAbout gets two listeners: this frame, whose actionPerformed matches none of its
            // branches for it, and the anonymous one that shows the version.
            helpAbout.addActionListener (this);
            helpAbout.addActionListener (new ActionListener ( ) {
                public void actionPerformed (ActionEvent e) {
                    GUI.info ("Developed using Kestrel, Python, and a dash of C\n" +
                            "Build Version: "+ VERSION);
                }
            });

            // Close ends the whole process, including any config thread still running.
            closeProgram.addActionListener (new ActionListener ( ) {
                        public void actionPerformed (ActionEvent e) {
                            System.exit (0);
                        }
                    });

            // The window is shown before the update check so its log is visible while the jars are
            // compared.
            frame.setVisible(true);

            // For self updating... check the distro directory on the Latest EConfig directory,
            // If the file is newer, copy it to the current folder.
            File currentEConfig = new File ("EConfig.jar");
            // Self-update check. lastModified returns 0 for a missing file, so a missing copy
            // under '<databaseDir>Latest EConfig' never triggers the update, while a missing local
            // EConfig.jar makes any existing copy count as newer. On update the copy overwrites
            // the local jar, EConfigUpdate.bat runs and the process exits; a failed copy only
            // prints to standard output and startup continues.
            File distroEConfig = new File (databaseDir + "Latest EConfig\\EConfig.jar");
            if (distroEConfig.lastModified() >  currentEConfig.lastModified()) {
                try {
                    FileUtil.copy(distroEConfig.getAbsolutePath(), currentEConfig.getAbsolutePath());
                    SystemCall.run("EConfigUpdate.bat", true);
                    System.exit (0);
                }
                catch (Exception e) {
                    System.out.println("Failed to update EConfig on startup.  Error: " + e);
                }
            }

            // Sync the database on startup
            new databaseSync(this).start();
        }

        /**
         * Re-reads the local settings, tolerating a missing file, and posts the version and
         * startup lines to the EConfig log.
         */
        public void initGUI() {
            ConfigFile cfg= new ConfigFile(localCfgName);
            try {
                cfg.read();
            } catch (IOException e) {
                // File does not exist
            }

            postAppMsg("EConfig Ver. " + VERSION);
            postAppMsg("Starting EConfig Program...");
            postAppMsg("EConfig Program Initialized.");
        }

        /**
         * Post to the eConfigMsgs section
         */
        public void postAppMsg(String msg) {
            // Each message goes on a new line, then the caret moves to the start of the last line
            // so the scroll pane keeps the newest text in view; a BadLocationException from
            // getLineStartOffset is ignored. Worker threads call this as well as the event thread.
            eConfigMsgs.append("\n" + msg);
            try {
                eConfigMsgs.setCaretPosition (eConfigMsgs.getLineStartOffset(eConfigMsgs.getLineCount( ) - 1));
            } catch (Exception badLocation2) {
                // end of text...
            }
        }

        /**
         * Post to the eConfigMsgs section. And indicate success.  Should be used to
         * note important points.
         *
         * @param msg
         */
        public void postAppSuccessMsg(String msg) {
            // Records the outcome in results while the log shows only msg, then stops the reader
            // thread and waits for it, which ends use of the connection for this run. E.g.
            // currentUnitName 'U1 ' and msg 'SHIP config complete.' give 'U1 : SUCCESS SHIP config
            // complete.'.
            String outMsg = null;
            outMsg = currentUnitName + ": SUCCESS " + msg;
            results.add (outMsg);
            eConfigMsgs.append("\n" + msg);
            try {
                eConfigMsgs.setCaretPosition (eConfigMsgs.getLineStartOffset(eConfigMsgs.getLineCount( ) - 1));
            } catch (Exception badLocation2) {
                // end of text...
            }
            // unitConnection.interrupt only sets its stop flag; the reader notices it within about
            // 20 ms, disconnects mbCon and clears running, which this loop polls every 20 ms.
            if (reqThread != null) {
                reqThread.interrupt();
                while (reqThread.isRunning( )) {
                    Misc.sleep(20);
                }
            }
        }

        /**
         * Post to the eConfigMsgs section. And indicate failure.  Should be used to
         * note important points.
         *
         * @param msg
         */
        public void postAppFailMsg(String msg) {
            // Same as postAppSuccessMsg with 'FAIL' in the results line; loadConfig calls it on
            // failed steps, so a failed run also closes the connection.
            String outMsg = null;
            outMsg = currentUnitName + ": FAIL " + msg;
            results.add (outMsg);
            eConfigMsgs.append("\n" + msg);
            try {
                eConfigMsgs.setCaretPosition (eConfigMsgs.getLineStartOffset(eConfigMsgs.getLineCount( ) - 1));
            } catch (Exception badLocation2) {
                // end of text...
            }
            if (reqThread != null) {
                reqThread.interrupt();
                while (reqThread.isRunning( )) {
                    Misc.sleep(20);
                }
            }
        }
        /**
         * Post to the unitMsgs section
         */
        public void postUnitMsg(String msg) {
            // Echoes a line received from the unit into the unit messages pane with the same
            // scroll-to-end handling as postAppMsg; unitConnection calls it for each completed
            // line.
            unitLog.append("\n" + msg);
            try {
                unitLog.setCaretPosition (unitLog.getLineStartOffset(unitLog.getLineCount( ) - 1));
            } catch (Exception badLocation2) {
                // end of text...
            }
        }

        /**
         * Opens an interactive terminal on the serial port. It re-reads the port settings, stops
         * the reader thread so nothing else consumes the input, creates the serial port on first
         * use and connects it, then hands mbCon to a new terminal window. The con argument is not
         * read; a connect failure is shown for two seconds and logged, and the terminal is opened
         * after it as well.
         */
        private void openTerminal(DataConnection con) throws IOException {
            File file = new File("EConfigs.cfg");
            String logPath = null;

            // Open the file and read.
            ConfigFile cfg = new ConfigFile("EConfigs.cfg");
            try {
                if (file.exists()) {
                    cfg.read();
                } else {
                    file.createNewFile();
                }
            } catch (Exception e) {
                postAppMsg("Error reading cfg file.  Please check file.");
            }

            baudRate   = cfg.getInt("BaudRate", 115200);
            comPort    = cfg.getValue("ComPort", "COM1");
            logPath = FileUtil.fixPath("/logs");

            // add separator if needed
            if (!logPath.endsWith (File.separator)) {
                logPath += File.separator;
            }

            // Connect to the host unit.
            try {
                if (reqThread != null) {
                    reqThread.interrupt();
                    while (reqThread.isRunning( )) {
                        Misc.sleep(20);
                    }
                }
                // sp is only created when null, so a terminal reuses whatever port the last serial
                // action built; that port becomes mbCon.
                if (sp == null) {
                    sp = new SimpleSerialPort (comPort, baudRate, "8N1S");
                    mbCon = sp;
                }
                postAppMsg("Connecting...");
                if (!mbCon.isConnected ()) {
                    mbCon.connect ();
                }
            } catch (Exception e) {
                GUI.floater("EConfig failed to connect to host. Error: " + e);
                Misc.sleep(2000);
                GUI.floater(null);
                postAppMsg("EConfig failed to connect to host. Error: " + e);
            }

            // Continue with the connection
            postAppMsg("Opening terminal session");
            Misc.sleep (1000);

            // The window title combines port and rate, e.g. 'COM1:115200'.
            eTermFrame = new EConfigTerminalFrame(comPort + ":" + baudRate, null);
            eTermFrame.beginSession (mbCon);

        }

        /**  actionPerformed
         *
         *  @param e
         */
        public void actionPerformed (ActionEvent e) {
            // Branches by the button that fired. Settings opens the parameter editor on
            // EConfigs.cfg; terminal opens a serial terminal; INIT, ATE and test upload ask for
            // confirmation and start a loadConfig thread on a new serial port; SHIP defers to
            // shipConfig. Work that talks to a unit runs on a separate thread, so the event thread
            // returns at once.
            if (e.getSource ( ) == settingsButton) {
                String parameterFileName = "EConfigParams.ped";
                String configFileName    = "EConfigs.cfg";
                String title             = "Parameter Editor";

                File file = new File(configFileName);
                ConfigFile cfg = null;
                try {
                    // The settings file is created when absent so that read and the editor have a
                    // file to open; any failure shows the exception text and abandons the action.
                    if (!file.exists ()) {
                        file.createNewFile ();
                    }
                    // Create the config file name
                    cfg = new ConfigFile (configFileName);
                    cfg.read ();
                } catch (Exception ex) {
                    GUI.error (ex.getMessage());
                    return;
                }

                // Create the parameter editor
                ParamEditor editor = new ParamEditor (frame,
                        title,
                        parameterFileName,
                        configFileName);
                boolean result = editor.isCancelled ();
                if (result == true) {
                }
            } else if (e.getSource ( ) == terminalButton) {
                try {
                    openTerminal (mbCon);
                } catch (Exception ex) {
                    postAppMsg ("Failed to open terminal: " + ex);
                }
            } else if (e.getSource ( ) == initConfigButton) {
                int result = JOptionPane.showConfirmDialog(null, "Are you sure you want to load an INIT config?", "Confirm", JOptionPane.YES_NO_OPTION);
                // 0 is JOptionPane.YES_OPTION; No or closing the dialog logs a cancellation.
                if (result == 0) {
                    // A fresh serial port per run; the loadConfig constructor stops the previous
                    // reader, disconnects the old mbCon and starts a reader on this port, which
                    // connects it.
                    sp = new SimpleSerialPort (comPort, baudRate, "8N1S");
                    SimpleSerialPort host = sp;
                    loadConfig configLoader = null;
                    // results is cleared so this run's outcome lines are not mixed with an earlier
                    // run's.
                    results.clear( );
                    configLoader = new loadConfig(this, INIT, host, false);
                    configLoader.start();
                }
                else {
                    postAppMsg("INIT config cancelled...");
                }
        } else if (e.getSource ( ) == ateConfigButton) {
                // Start ATE config in a thread
                int result = -1;
                // The start line is posted before the confirmation, so a cancelled ATE shows both
                // lines in the log.
                postAppMsg("Starting ATE config...");
                result = JOptionPane.showConfirmDialog(null, "Are you sure you want to load an ATE config?", "Confirm", JOptionPane.YES_NO_OPTION);
                if (result == 0) {
                    sp = new SimpleSerialPort (comPort, baudRate, "8N1S");
                    SimpleSerialPort host = sp;
                    loadConfig configLoader = null;
                    results.clear( );
                    configLoader = new loadConfig(this, ATE, host, false);
                    configLoader.start();
                }
                else {
                    postAppMsg("ATE config cancelled...");
                }
            } else if (e.getSource ( ) == uploadTestButton) {
                int result = -1;
                result = JOptionPane.showConfirmDialog(null, "Are you sure you want to upload the latest test package?", "Confirm", JOptionPane.YES_NO_OPTION);
                if (result == 0) {
                    sp = new SimpleSerialPort (comPort, baudRate, "8N1S");
                    SimpleSerialPort host = sp;
                    loadConfig configLoader = null;
                    results.clear( );
                    // TESTUPDATE (4) only checks versions, then pushes and unpacks the test
                    // package.
                    configLoader = new loadConfig(this, TESTUPDATE, host, false);
                    configLoader.start();
                }
                else {
                    postAppMsg("Test Package Update cancelled...");
                }
                    } else if (e.getSource ( ) == shipConfigButton) {
                // A button press starts from the first pass, where SHIP over telnet includes the
                // firmware upload.
                updateFirmware = true;
                shipConfig( );
            }
        }

        //  shipConfig
        public void shipConfig( ) {
            // Asks for batch (network) or single (serial) SHIP. Option 0 starts DiscoverUnits,
            // option 1 starts a serial loadConfig, and Cancel or closing the dialog (which returns
            // -1) does nothing more. With updateFirmware false the dialog and the batch notice are
            // skipped and batch is chosen directly.
            postAppMsg("Starting SHIP config...");
            Object[ ] options = { "Batch", "Single", "Cancel" };
            int result = -1;
            if (updateFirmware) {
                result = JOptionPane.showOptionDialog(frame, "Would you like to run a BATCH (network)"
                        + " ship config or SINGLE (serial)?", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
            } else {
                result = 0;
            }
            if (result == 0) {
                if (updateFirmware) {
                    GUI.info("Before continuing with batch ship config, please note/check the following:\n\n" +
                        "- All units must be in ATE config state in order to be discovered by EConfig");
                }
                DiscoverUnits devicesAvail = new DiscoverUnits(this);
                devicesAvail.start();
            }
            else if (result == 1) {
                sp = new SimpleSerialPort (comPort, baudRate, "8N1S");
                SimpleSerialPort host = sp;
                loadConfig configLoader = null;
                results.clear();
                configLoader = new loadConfig(this,SHIP, host, false);
                configLoader.start();
            }
            else {
                return;
            }
        }

        // fourPlaces
        private String fourPlaces(int num) {
            // Left-pads the decimal text with zeros to at least four characters: 7 gives '0007',
            // 12345 stays '12345', and -5 gives '00-5' since the sign counts toward the length.
            String no = "" + num;
            while (no.length() < 4) {
                no = "0" + no;
            }
            return no;
        }

        /**
         * Builds the test-and-config sheet for unitName, which has the form '<serial> <type>'. It
         * re-reads DataBaseDir, reads InProcess/<type>_<serial>.cfg, finds the newest
         * unit_<serial>.txt under the first test directory and then under 'testarchive', and
         * passes config, file and header text to createTCSheet. Returns the PDF path, '' when
         * createTCSheet fails, or null after an error dialog when no test data exists. The SHIP
         * caller passes its HTML report as rockIpAddress.
         */
        public String generateTCSheet (String unitName, String rockIpAddress) throws Exception {
            String fname = null;
            File file = null;
            ConfigFile cfg = new ConfigFile("EConfigs.cfg");

            cfg.read();
            databaseDir = cfg.getValue("DataBaseDir");
            // The candidate name carries the current second as a time stamp, so the exists check
            // below only skips generation when a sheet for this unit was already written in the
            // same second; '' is then returned.
            fname = toTCSFilename(databaseDir + "TCSheets", unitName);
            file = new File(fname);

            String tcSheet = "";

            if (!file.exists()) {
                // The unit record is located with toCfgFilename, so the serial loses any leading
                // zeros in the file name.
                cfg = new ConfigFile(toCfgFilename(databaseDir + "InProcess", unitName));
                cfg.read();
                cfg.getValue("RockUnitBaseType", "ETNA2");
                // Test data is searched one directory level deep: latestFile looks for
                // unit_<serial>.txt directly in the test directory and in each of its
                // subdirectories, and the newest by modification time wins.
                String latest = latestTestData(databaseDir + "Tests", "ETNA2", unitName);
                if (latest == null) {
                    latest = latestTestData(databaseDir + "Tests", "testarchive", unitName);
                    if (latest == null) {
                        latestTestData(databaseDir + "Tests", "ETNA2", unitName);
                        GUI.error("No Test Data found.");
                        return null;
                    }
                }
                tcSheet = createTCSheet(cfg, latest, rockIpAddress);
            }
            return tcSheet;
        }

    public String toCfgFilename(String dirName, String sn) {
      // Maps '<serial> <type> ...' to '<dirName>/<type>_<serial>.cfg'. The serial goes through
      // Misc.atoi into an int, so any leading zeros disappear from the name; with dirName null the
      // bare file name is returned. Fewer than two tokens makes nextToken throw
      // NoSuchElementException.
      StringTokenizer st = new StringTokenizer(sn);
      int serialno = Misc.atoi(st.nextToken());
      String type = st.nextToken();
      String p;
      if (dirName != null)
        p = dirName + File.separator + type + "_" + serialno + ".cfg";
      else
        p = type + "_" + serialno + ".cfg";
      return p;
    }

    /**
     * Get latest file
     * @param dir
     * @param fname
     * @param latest only files modified after this time are considered
     * @return the directory holding the most recently modified file named fname
     * (dir itself or one of its subdirectories), or null if none is newer than latest
     */
    public String latestFile( String dir, String fname, long latest)  {
      // fileName stays null until a match newer than the running latest value is seen; the
      // comparison is strict, so on equal times the entry listed first keeps its place.
      String fileName = null;
      // File.list returns null when dir is missing or not a directory, and the method then returns
      // null.
      String[] entries = new File(dir).list();
      if (entries != null) {
        for (int l=0; l<entries.length; ++l) {
          File v = new File(dir + File.separator + entries[l]);
          // A subdirectory is a candidate when it holds fname directly (it is not searched further
          // down), and the result is the subdirectory path; a plain file matching fname
          // case-insensitively makes dir itself the candidate. E.g. dir T holding A/unit_5.txt
          // modified at 100 and B/unit_5.txt at 200, with latest -1, returns 'T/B'.
          if (v.isDirectory()) {
            v = new File(dir + File.separator + entries[l] + File.separator + fname);
            if (v.exists()) {
              long fImTDate = v.lastModified();
              if (fImTDate  > latest) {
                latest = fImTDate;
                fileName = dir + File.separator + entries[l];
              }
            }
          } else {
            if (entries[l].equalsIgnoreCase(fname)) {
              v = new File(dir + File.separator + fname);
              long fImTDate = v.lastModified();
              if (fImTDate  > latest) {
                latest = fImTDate;
                fileName = dir;
              }
            }
          }
        }
      } 
      return fileName;
    }
    
    /**
     * Find latest rock data file if any existing (from the serial number, the selected test directory)
     * this is for a given selected test directory
     * @param baseTestDirString base directory
     * @param testDirString
     * @param sn
     * @return path of the latest data file, or null if none was found
     */
    public String latestTestData(String baseTestDirString, String testDirString, String sn) {
      // Looks for 'unit_<serial>.txt' in <base>/<test dir> and its immediate subdirectories and
      // returns the newest one's full path. The serial is the first token of sn through Misc.atoi;
      // passing -1 to latestFile lets any existing file qualify. E.g. sn '5 TYPE' returns
      // '<absolute dir>/unit_5.txt', or null when none exists.
      StringTokenizer st = new StringTokenizer(sn);
      int serNo = Misc.atoi(st.nextToken());
      File f = new File(baseTestDirString + File.separator + testDirString);
      String path = f.getAbsolutePath();
      String fname = "unit_" + serNo + ".txt";
      String res = latestFile(path, fname, -1);
      // latestFile returns a directory, so the file name is appended to form the full path.
      if (res != null) res += File.separator + fname;
      return res;
    }
    
    public String toTCSFilename(String dirName, String sn) {
      // Builds '<dirName>/<yyyyMMddHHmmss>_<type>_<serial>.html' from '<serial> <type> ...'. Only
      // one zero is added when the serial is shorter than four characters, so '7' becomes '07' and
      // '123' becomes '0123'. Without a dirName the name has no time stamp. The stamp uses the
      // local clock, so calls in different seconds produce different names.
      StringTokenizer st = new StringTokenizer(sn);
      String serialno = st.nextToken();
      if (serialno.length() < 4)
        serialno = "0" + serialno;
      Date date = new Date(System.currentTimeMillis());
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      String str = sdf.format(date);
      String p;
      if (dirName != null)
        p = dirName + File.separator + str + "_" + st.nextToken() + "_" + serialno + ".html";
      else
        p = st.nextToken() + "_" + serialno + ".html";
      return p;
    }

    public String createTCSheet(Parameters P, String dataFilename, String unitConfigHeader) throws IOException  {
      // Fills the data-sheet template and converts it to PDF. The test data file is read whole;
      // P's TestDataResults becomes the header followed by that text, the template
      // '<databaseDir><type>_TestAndConfigSheet.tf' is filled from P and written under TCSheets,
      // and the converter produces '<html>.pdf'. Returns that PDF path, or '' when P has no serial
      // or when writing or converting fails.
      String sn = P.getValue("RockUnitSerialNo");
      String type = P.getValue("RockUnitType");
      if (sn == null) {
        return "";
      }

      FileOutputStream out = null;
      String testData = "*** NO ATE TEST DATA ***\n";

      //Read in the test data file
      if (dataFilename != null) {
        FileReader r = null;
        BufferedReader br;
        try {
          r = new FileReader(dataFilename);
          // testData is emptied only once the file has opened, so a file that cannot be opened
          // leaves the placeholder text in the sheet.
          testData = "";
        } catch (FileNotFoundException ex) {
        }
        br = null;
        if (r != null) {
          br = new BufferedReader(r);
        }
        String line = null;
        // Reads line by line until end of file or the first read error, adding '\n' back to each
        // line.
        while (br != null) {
          try {
            line = br.readLine();
          } catch (IOException ex1) {
            break;
          }
          if (line == null) {
            break;
          }

          testData += (line + "\n");
        }
        if (br != null) {
          try {
            br.close();
          } catch (IOException ex2) {
          }
        }
      }

      //create TC Sheet
      P.setValue("TestDataResults", unitConfigHeader + testData);
      // toShortString pads a serial shorter than four characters with one zero and toTCSFilename
      // may pad again: serial '7' becomes '07' and then '007' in the file name, '42' becomes '042'
      // and then '0042', and '123' becomes '0123' and stays.
      String htmlFilename = toTCSFilename(this.databaseDir + "/TCSheets/", toShortString(P));
      try {
        out = new FileOutputStream(htmlFilename);
        // HTMLTemplateMgr.getHTML receives the template path built from the unit type together
        // with P; the string it returns is written in the platform default encoding by getBytes.
        String s = HTMLTemplateMgr.getHTML(this.databaseDir + type + "_TestAndConfigSheet.tf", P);
        out.write(s.getBytes());
      } catch (Throwable t) {
        if (out != null) {
          out.close();
        }
        postAppMsg("Failed to create TC Sheet: " + t);
        return "";
      }
      if (out != null) {
        out.close();
      }
      try {
        // The returned name is the one the converter was told to write; an IOException or
        // InterruptedException from running it gives ''.
        postAppMsg("Generating TC Sheet PDF");
        runPdfConverter(htmlFilename);
        return htmlFilename + ".pdf";
      } catch (Exception e) {
        postAppMsg("Failed to create PDF TC Sheet.");
        return "";
      }
    }

    private void runPdfConverter(String htmlFilename) throws IOException, InterruptedException {
      // Runs the external HTML-to-PDF converter with local file access enabled, writing
      // '<htmlFilename>.pdf'. Standard error is merged into standard output, which is read and
      // discarded until end of stream so the child cannot block on a full pipe, and waitFor then
      // waits for it to exit.
      ProcessBuilder pb = new ProcessBuilder("wkhtmltopdf", "--enable-local-file-access", htmlFilename, htmlFilename + ".pdf");
      pb.redirectErrorStream(true);
      Process proc = pb.start();
      InputStream in = proc.getInputStream();
      try {
        byte[] buf = new byte[1024];
        while (in.read(buf) != -1) {
        }
      } finally {
        in.close();
      }
      proc.waitFor();
    }

    public String toShortString(Parameters P) {
      // Returns '<serial>    <type>    <IPAddr>    <Comment>' with four-space separators, or null
      // without a serial; a serial shorter than four characters gets one leading zero, so '42'
      // becomes '042'. A missing Comment gives an empty last field. toTCSFilename reads the first
      // two tokens.
      StringBuffer sb = new StringBuffer();
      String sn = P.getValue("RockUnitSerialNo");
      if (sn == null) {
        return null;
      }
      if (sn.length() < 4) {
        sb.append("0");
      }
      sb.append(sn);
      sb.append("    ");
      sb.append(P.getValue("RockUnitType"));
      sb.append("    ");
      sb.append(P.getValue("IPAddr"));
      sb.append("    ");
      sb.append(P.getValue("Comment", ""));
      return sb.toString();
    }

    public void disableUI()  {
      // Greys out every toolbar button so no second run can start while a worker is busy; enableUI
      // reverses it. Both are called from worker threads.
      terminalButton.setEnabled(false);
      initConfigButton.setEnabled(false);
      ateConfigButton.setEnabled(false);
      shipConfigButton.setEnabled(false);
      settingsButton.setEnabled(false);
      uploadTestButton.setEnabled(false);
    }

    public void enableUI()  {
      // Re-enables the same six buttons; the config threads call it on their exit paths.
      terminalButton.setEnabled(true);
      initConfigButton.setEnabled(true);
      ateConfigButton.setEnabled(true);
      shipConfigButton.setEnabled(true);
      settingsButton.setEnabled(true);
      uploadTestButton.setEnabled(true);
    }

    public boolean ftpDocsFile(String FTPsite, String ftpFilePath, String serverDir)  {
      // Sends one file with the platform ftp client by writing a script to \\temp\\ftp.txt: login
      // lines, 'cd serverDir', 'bin' for binary mode, 'put "<ftpFilePath>"' and 'quit', then
      // running 'ftp -s:<script> <FTPsite>'. Returns true once the command has been run, whatever
      // the transfer's outcome, which the caller checks with verifyFile; false when writing the
      // script throws.
      try {
        File fc = new File("\\temp\\ftp.txt");
        // Deleting and recreating leaves an empty script file either way; the FileWriter below
        // truncates it as well.
        if (fc.exists()) {
          fc.delete();
          fc.createNewFile();
        } else {
          fc.createNewFile();
        }

        BufferedWriter out = new BufferedWriter(new FileWriter(fc));
        out.write("root");
        out.newLine();
        out.write("<ftp-password>");
        out.newLine();
        out.write("cd " + serverDir);
        out.newLine();
        out.write("bin");
        out.newLine();
        postAppMsg("Preparing to send registration file.");
        out.write("put \""+ftpFilePath+"\"");
        out.newLine();
        out.write("quit");
        out.newLine();
        out.flush();
        out.close();
        String s = "ftp -s:\\temp\\ftp.txt "+FTPsite;
        SystemCall.run(s, true);
        fc.delete(); // the script holds the units' root password
        return true;
      } catch (Exception ex) {
        postAppMsg("Failed to write ftp files."
            + "  Exception: " + ex);
      }
      return false;
    }

    static class ListConfirm extends JFrame {
      /**
       * A small window listing entries with Go and Remove buttons. It replaces owner.model with a
       * new DefaultListModel that the JList uses directly, so Remove edits the owner's model in
       * place.
       */
      private JPanel topPanel;
      JList listbox;
      JButton goButton;
      JButton removeButton;
      private JPanel buttonsPanel;

      private EConfigFrame owner;

      public ListConfirm(EConfigFrame owner,  Vector listEntries)  {
        this.owner = owner;
        String fileName = FileUtil.getResourceFile(getClass().
            getResourceAsStream("EConfig.gif"), "EConfig.gif");
        setIconImage(Toolkit.getDefaultToolkit().getImage(fileName));
        setTitle("Select/Remove Units to Ship Config");
        // Height grows by 50 pixels per entry, e.g. four entries give a 300 by 200 window.
        setSize(300, listEntries.size() * 50);
        setBackground(Color.gray);

        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        getContentPane().add(topPanel);

        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());

        removeButton = new JButton("Remove");
        // The model is installed before the Remove listener and the fill loop below use it.
        owner.model = new DefaultListModel();
        removeButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent rbpae) {
            if (owner.model == null) {
              return;
            }
            Object[] ss = listbox.getSelectedValues();
            for (int ll = 0; ll < ss.length; ++ll) {
              owner.model.removeElement(ss[ll]);
            }
          }
        });
        goButton = new JButton("Go");
        goButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent po) {
          }
        });

        // Entries are stored as their string form.
        for (int l = 0; l < listEntries.size(); ++l) {
          owner.model.addElement("" + listEntries.elementAt(l));
        }
        listbox = new JList(owner.model);

        topPanel.add(listbox, BorderLayout.CENTER);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        buttonsPanel.add(goButton, BorderLayout.CENTER);
        buttonsPanel.add(removeButton, BorderLayout.EAST);
      }
    }
        
    /**
     * Batch SHIP driver. One pass scans the address range with FindUnit threads, lists the units
     * found, lets the operator pick (first pass only), runs prechecks, and then runs a telnet SHIP
     * loadConfig on each chosen unit in turn. On the first pass (updateFirmware true) each run
     * only uploads firmware; the thread then waits fifteen minutes and starts a new DiscoverUnits
     * for the second pass, which performs the full SHIP config on the same selection.
     */
    class DiscoverUnits extends Thread  {

      /**
       * Guards the single discovery pass; set when the settings file cannot be read, at the end of
       * the pass, or by interrupt.
       */
      boolean _done;
      /**
       * Precheck messages collected by databaseCheck, one per problem found.
       */
      Vector unitPrecheckErrors = new Vector();
      private EConfigFrame owner;

      DiscoverUnits( EConfigFrame owner) {
        this.owner = owner;
        _done = false;
      }

      /**
       * Acts once: the first call sets _done and interrupts the thread, later calls return at
       * once.
       */
      public void interrupt() {
        if (_done) {
          return;
        }
        _done = true;
        super.interrupt();
      }

         /**
          * Precheck for the selected units. For each '<ip>:SN <tag>' entry it reads
          * InProcess/<fixed type prefix>_<tag>.cfg, checks technician, customer and sales order,
          * then follows the board records in a fixed chain (front panel, SD, CPU, carrier, sensor
          * interfaces 1 to 3), stopping at the first missing serial or file. Each problem adds a
          * line to unitPrecheckErrors; an entry passing all checks goes to listConfirmEntry.
          * Returns false only when EConfigs.cfg cannot be read.
          */
         public boolean databaseCheck(String[] listEntries) {

           // check to see if all internal boards exist in database,
           // and the correct customer name has been entered.

           Vector listConfirmEntry = new Vector();
           String errString = "";

           ConfigFile infoFile = new ConfigFile("EConfigs.cfg");
           try {
             infoFile.read();
           }
           catch(Exception e1) {
             GUI.error("Could not read config file EConfigs.cfg");
             return false;
           }

           // dir ends with a separator, so the record name is appended directly.
           String dir = infoFile.getValue("DataBaseDir") +
             File.separator+"InProcess"+File.separator;

           for (int i = 0; i < listEntries.length; ++i) {
             // Entry parsing: '<ip>:SN 123' splits on ':' into the address and 'SN 123', which
             // splits on ' ' into 'SN' and '123'; the last token is the tag used in the record
             // name.
             StringTokenizer serialTokens = new StringTokenizer(listEntries[i], ":");
             serialTokens.nextToken();
             StringTokenizer serialNumbers = new StringTokenizer(serialTokens.nextToken()," ");
             serialNumbers.nextToken();
             String currentSN = serialNumbers.nextToken();

             ConfigFile cpuInfo = new ConfigFile(dir +
               "ETNA2_"+currentSN+".cfg");
             try {
               cpuInfo.read();
             String techName = cpuInfo.getValue("TechnicianName","");
             if(techName.equals("")) {
               errString = "SN: "+currentSN+": No Technician name entered for "+
                 "this product in database.";
               unitPrecheckErrors.add(errString);
             }

             // Absent keys default to 'None', so an unset customer or sales order is flagged the
             // same as one literally set to 'None'.
             String custName = cpuInfo.getValue("Customer Name","None");
             if(custName.equals("None")) {
               errString = "SN: "+currentSN+": No customer name entered for this "+
                 "product in database.  ";
               unitPrecheckErrors.add(errString);
             }

             String soNumber =  cpuInfo.getValue("KMI Sales Order Number","None");
             if(soNumber.equals("None")) {
               errString = "SN: "+currentSN+": No sales order number entered for " +
                 "this product in database. ";
               unitPrecheckErrors.add(errString);
             }

             // Check front panel board
             String fpboard = cpuInfo.getValue("FrontPanelSerialNo","");
             if(fpboard.equals("")) {
               errString = "SN"+currentSN+": No front panel serial entry exists.";
               unitPrecheckErrors .add(errString);
             }
             else {
               if(!(new File(infoFile.getValue("DataBaseDir")+
                            File.separator+"Boards"+File.separator+owner.frontPanelPN+File.separator+"InProcess"+File.separator+fpboard+".cfg")).exists()) {
                 errString = "SN"+currentSN+": No front panel board serial "+
                   "entry exists for "+fpboard;
                 unitPrecheckErrors .add(errString);
               }
               else {
                 // Check SD card board
                 String sdCard = cpuInfo.getValue("SDSerialNo","");
                 if(sdCard.equals("")) {
                   errString = "SN"+currentSN+": No sd board entry exists.";
                   unitPrecheckErrors .add(errString);
                 }
                 else {
                   new ConfigFile(
                     infoFile.getValue("DataBaseDir")+
                     File.separator+"Boards"+File.separator+owner.sdBoardPN+File.separator+"InProcess"+File.separator+sdCard+".cfg"
                     );

                   if(!(new File(infoFile.getValue("DataBaseDir")+
                           File.separator+"Boards"+File.separator+owner.sdBoardPN+File.separator+"InProcess"+File.separator+sdCard+".cfg")).exists()) {
                     errString = "SN"+currentSN+": No sd board file exists for "
                       +sdCard;
                   unitPrecheckErrors .add(errString);
                   }
                   else {
                     // Check CPU Board
                     String cpu = cpuInfo.getValue("CPUBoardSerialNo", "");
                     if(cpu.equals("")) {
                       errString = "SN"+currentSN+": No cpu board entry exists.";
                       unitPrecheckErrors .add(errString);
                     }
                     else {
                       if(!(new File(infoFile.getValue("DataBaseDir")+
                           File.separator+"Boards"+File.separator+owner.cpuBoardPN+File.separator+"InProcess"+File.separator+cpu+".cfg")).exists()) {
                         errString = "SN"+currentSN+": No cpu board file exists "
                           +"for "+cpu;
                         unitPrecheckErrors .add(errString);
                       }
                       else {
                         // Check Carrier Board
                         String carrierBoard = cpuInfo.getValue("CarrierSerialNo","");
                         if(carrierBoard.equals("")) {
                           errString = "SN"+currentSN+": No carrier board serial entry exists.";
                           unitPrecheckErrors.add(errString);
                         }
                         else {
                           if(!(new File(infoFile.getValue("DataBaseDir")+
                                         File.separator+"Boards"+File.separator+owner.carrierBoardPN+File.separator+"InProcess"+File.separator+carrierBoard+".cfg")).exists()) {

                             errString = "SN"+currentSN+": No carrier board file exists for "+carrierBoard;
                             unitPrecheckErrors .add(errString);
                           }
                           else {
                             // Check Sensor Interface Board #1
                             String sensorIB1 = cpuInfo.getValue("SensorInterface1SerialNo","");
                             if(sensorIB1.equals("")) {
                               errString = "SN"+currentSN+": No Sensor Interface 1 serial entry exists.";
                               unitPrecheckErrors.add(errString);
                             }
                             else {
                               if(!(new File(infoFile.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+owner.sensorBoardPN+File.separator+"InProcess"+File.separator+sensorIB1+".cfg")).exists()) {
                                 errString = "SN"+currentSN+": No sensor board file exists for "+sensorIB1;
                                 unitPrecheckErrors .add(errString);
                               }
                               else {
                                 // Check Sensor Interface Board #2
                                 String sensorIB2 = cpuInfo.getValue("SensorInterface2SerialNo","");
                                 if(sensorIB2.equals("")) {
                                   errString = "SN"+currentSN+": No Sensor Interface 2 serial entry exists.";
                                   unitPrecheckErrors.add(errString);
                                 }
                                 else {
                                   if(!(new File(infoFile.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+owner.sensorBoardPN+File.separator+"InProcess"+File.separator+sensorIB2+".cfg")).exists()) {
                                     errString = "SN"+currentSN+": No sensor board file exists for "+sensorIB2;
                                     unitPrecheckErrors .add(errString);
                                   }
                                   else {
                                     // Check Sensor Interface Board #3
                                     String sensorIB3 = cpuInfo.getValue("SensorInterface3SerialNo","");
                                     if(sensorIB3.equals("")) {
                                       errString = "SN"+currentSN+": No Sensor Interface 3 serial entry exists.";
                                       unitPrecheckErrors.add(errString);
                                     }
                                     else {
                                       if(!(new File(infoFile.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+owner.sensorBoardPN+File.separator+"InProcess"+File.separator+sensorIB3+".cfg")).exists()) {
                                         errString = "SN"+currentSN+": No sensor board file exists for "+sensorIB3;
                                         unitPrecheckErrors .add(errString);
                                       }
                                       else {
                                         listConfirmEntry.add(listEntries[i]);
                                       }
                                     }
                                   }
                                 }
                               }
                             }
                           }
                         }
                       }
                     }
                   }
                 }
               }
             }
             }
             catch(Exception e2) {
               // An exception while reading or checking this unit's record, e.g. a missing file,
               // adds one message and the loop moves on to the next entry.
               errString = "Could not read config file for SN " + currentSN;
               unitPrecheckErrors.add(errString);
             }
           }

           if(listConfirmEntry.size() > 0) {
             String ip[] = new String[listConfirmEntry.size()];
             for(int tmp=0;tmp<listConfirmEntry.size();tmp++) {
               ip[tmp] = (String) listConfirmEntry.elementAt(tmp);
             }
           }
           return true;
         }
            public void run()
            {
                // Buttons stay disabled for the whole batch; enableUI runs at the end of the pass
                // or on the cancel paths.
                disableUI();           
            	GUI.floater("Discovering units...");
            	unitsVector = new Vector();
    	        File configFileTest = new File("EConfigs.cfg");
    	        ConfigFile configFile = new ConfigFile("EConfigs.cfg");
    	        try
    	            {
    	                if (configFileTest.exists())
    	                	configFile.read();
    	                else
    	                	configFileTest.createNewFile();
    	            }
    	        catch (Exception e)
    	            {
    	            	postAppMsg("Error reading EConfig cfg file.  Please check file.");
    	            	GUI.floater("Error reading EConfig cfg file.  Please check file.");
    	            	Misc.sleep(2000);
    	            	_done = true;
   	              }
            	// Runs once: _done is set after the pass, and was already set if the settings
            	// could not be read.
            	while (!_done) 
            	{
            		String tmpDir = System.getProperty("java.io.tmpdir");
            		if (!tmpDir.endsWith(File.separator))
            			tmpDir += File.separator;
            		//Network base I am reading in is like: 10.0.93;

            		String ipBase = configFile.getValue("NetworkBase", "");
            		if(!ipBase.endsWith("."))
            			ipBase = ipBase + ".";
            		String ip = "";

            		Vector<FindUnit> threads = new Vector<FindUnit>();
            		// One FindUnit per host number from StartingIP to EndingIP inclusive (defaults
            		// 2 and 254, so 253 threads), all started at once; they add to the shared
            		// unitsVector, whose add is synchronized because it is a Vector.
            		for(int i = configFile.getInt("StartingIP", 2); i <= configFile.getInt("EndingIP", 254); i++)
            		{
            			ip = ipBase + i;
            			FindUnit tmpThread = new FindUnit(ip, unitsVector);
            			tmpThread.start();
            			threads.add(tmpThread);
            		}                
            		// Spins without sleeping until every FindUnit has set its finished flag.
            		boolean done = false;
            		while(!done)
            		{
            			done = true;
            			for(int i = 0; i < threads.size(); i++)
            				if(!threads.elementAt(i).isFinished())
            					done = false;                    	
            		}               	

            		if (unitsVector.size() <= 0 )
            		{
            			postAppMsg("Discovery completed - No units found");
                        GUI.floater("Discovery completed - No units found");
                        Misc.sleep(2000);
            			GUI.floater(null);
            		}
            		else
            		{
            			String listToPrint = "";
            			postAppMsg("Discovery completed.  Units found: ");
            			for(int i = 0; i < unitsVector.size(); i++)
            				postAppMsg(unitsVector.elementAt(i) + "");

                        GUI.floater("Discovery completed.");
                        Misc.sleep(3000);
            			GUI.floater(null);
            		}
            		_done = true;
	            	GUI.floater(null);
	            	if(unitsVector.size() > 0 )
	            	{
	            		// The selection dialog appears only on the first pass; the second pass
	            		// keeps units from the first.
	            		if(updateFirmware)
	                	{
	            			String[] tmp = new String[unitsVector.size()];
	            			for (int c=0; c<unitsVector.size(); c++)
	            				tmp[c] = unitsVector.elementAt(c)+"";
		            				            			
	                		StringSelectDialog tmpDialog = new StringSelectDialog(null, "Select Units to Ship Config", "Ship Config Selection", tmp, true);
	                		units = tmpDialog.getSelections();
	                	}
	                
	                	// A null selection ends the pass with a cancellation message.
	                	if(units != null)
	                	{
	                		postAppMsg("Units selected: ");
	                		for (int c=0; c<units.length; c++)
	                			postAppMsg(units[c]+"");
	                                   
	                		// A fresh results list collects one line per unit for the report
	                		// below.
	                		results = new Vector();
	                		postAppMsg("Doing PreChecks...");                
	                		if(!databaseCheck(units))
	                		{
	                			postAppMsg("Prechecks failed...");
	                			enableUI();
	                			cfgRunning = false;
	                			return;
	                		}
	                		postAppMsg("Error count: " + unitPrecheckErrors.size());
	                		if(unitPrecheckErrors.size() > 0)
	                		{
	                			String missingIDErrors = "";
	                			for(int i = 0; i < unitPrecheckErrors.size(); i++)
	                				missingIDErrors = missingIDErrors + unitPrecheckErrors.elementAt(i) + "\n";
	                			int unqualifiedResponse = 0;
	                			// On the second pass the precheck problems were already accepted,
	                			// so the confirmation is skipped. OK_OPTION and YES_OPTION are
	                			// both 0, so a Yes answer continues.
	                			if(!updateFirmware) unqualifiedResponse = JOptionPane.OK_OPTION;
	                			else unqualifiedResponse = JOptionPane.showConfirmDialog(null, "The following units have these missing database entries:\n " + missingIDErrors + " \n\nAre you sure you want to continue with SHIP config? (These units will be skipped)", "Confirm", JOptionPane.YES_NO_OPTION);
	                			if(unqualifiedResponse != JOptionPane.OK_OPTION)
	                			{
	                				postAppMsg("Batch ship config cancelled...");
	                				enableUI();
	                				cfgRunning = false;
	                				return;
	                			}
	                		}
	                		// Units run strictly one after another. Each gets its own telnet
	                		// socket on port 23 and a loadConfig; the loop then polls cfgRunning
	                		// every three seconds until that run clears it.
	                		for (int o=0; o<units.length; o++)
	                		{
	                			// Wait until current ports is closed before allowing new to open
	                			StringTokenizer st1 = new StringTokenizer(units[o], ":");
	                			// The address is the text before ':' in the '<ip>:SN <tag>' entry.
	                			String chosenIPaddress = st1.nextToken();
	                			SimpleSocket con = new SimpleSocket(chosenIPaddress, 23);
	                			if(updateFirmware)
	                                GUI.floater("Updating firmware on Unit @ " + chosenIPaddress);
	                			else
	                				GUI.floater("Running SHIP config on Unit @" + chosenIPaddress);
	                			// Constructing the loadConfig stops the previous reader,
	                			// disconnects the old mbCon and starts a reader on this socket,
	                			// which connects it; the config thread itself starts below.
	                			loadConfig tempConfig = new loadConfig(EConfigFrame.this, SHIP, con, true);
	                			currentUnitName = units[o]+"";
	                			// Set here as well as in loadConfig.run so the wait loop below
	                			// cannot see false before the new thread has started.
	                			cfgRunning = true;
	                			tempConfig.start();
	                			while(cfgRunning) { Misc.sleep(3000); }
	                			GUI.floater(null);
	                		}
	                		
	            			// End of the first pass: clear updateFirmware, wait 15 * 60 * 1000 =
	            			// 900000 ms for the units to apply the firmware and restart, then
	            			// start a new DiscoverUnits for the second pass. The return skips the
	            			// report and enableUI; the new thread handles both.
	            			if(updateFirmware)
	            			{
	            				updateFirmware = false;
	                			GUI.floater("Waiting for units to update and restart...");
	                			Misc.sleep(15 * 60 * 1000);
	                			GUI.floater(null);
	                			DiscoverUnits tmpDiscover = new DiscoverUnits(EConfigFrame.this);
		            			tmpDiscover.start();
		            			return;
	            			}
	            			
	                		String infoList = "";
							// The report lists every results line, is shown in a dialog, and is
							// written to '/EConfig_Batch_tests/EConfig Batch
							// Test-<yyyyMMddHHmmss>.txt' at the root of the current drive.
							if(!results.isEmpty())
							{
								for (int l=0; l<results.size(); l++)
								{
									infoList = infoList+results.elementAt(l)+"\n";
								}
			        			if(!(infoList.equals(""))) GUI.info("Results of Batch Ship Config:\n"+ infoList);
			        	        long currentTime = System.currentTimeMillis();
			        	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			        	        String currentDatetime = sdf.format(new java.util.Date(currentTime));

			        	        String results_folder = "/EConfig_Batch_tests/";
			        	        new File(results_folder).mkdirs();
			        	         
			        	        File results_file = new File(results_folder + "EConfig Batch Test-" + currentDatetime + ".txt");
								try {
										BufferedWriter file = new BufferedWriter(new FileWriter(results_file));
										file.write(infoList);
										file.flush();
										file.close();
										Misc.sleep(3000);
										// After three seconds the report opens in the desktop
										// editor; a failure to write or open it shows an error
										// dialog.
										Desktop.getDesktop().edit(results_file);
								} catch (Exception e1) {
									GUI.error("Failed to write results file: " + e1);
								}
							}
							postAppMsg("Batch ship complete...");
	                 	}
	                	else postAppMsg("units selection cancelled...");  
	            	}
            	}	
                // Re-enables the buttons after a finished pass or an unreadable settings file.
                enableUI();
            }

            public void error(String s) { }

            /**
             * True only when bytes can be read without blocking; an IOException counts as no data.
             */
            boolean dataAvailable(SimpleSocket sock)
            {
                try { if(sock.getInputStream().available() <= 0) return false;
                } 
                catch(IOException e) { return false;
                }

                return true;
             }

             /**
              * Non-blocking read: -1 when nothing is buffered or on error, otherwise a byte value
              * 0 to 255. The for loop body returns on its first pass.
              */
             int getTelnetByte(SimpleSocket sock)
             {
                for(;;)
                {
                	try
                	{
                		if(sock.getInputStream().available() <= 0) return -1;
                		return sock.getInputStream().read();
                	}
                	catch(IOException e)
                    { return -1;
                    }
                }
             }
         
             /**
              * Writes one byte, returning false on an IOException; the for loop body runs once.
              */
             boolean sendTelnetByte(SimpleSocket sock, int val)
             {
                for(;;)
                {
                	try
                	{
                		sock.getOutputStream().write(val);
                	}
                	catch(IOException e)
                	{ return false;
                	}
                	return true;
                }
             }
              
             /**
              * Writes the string's bytes in the platform default charset with no line end; callers
              * send '\r' separately. A bare carriage return is written without the debug line.
              */
             boolean sendTelnetBuf(SimpleSocket sock, String buf)
             {
                if(!buf.equals("\r"))
                {
                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String s=df.format(new Date());
                    // Only the length is logged, the buffer may hold a password
                    System.out.println("dbg: " + s + " STB1: " + buf.length() + " chars");
                }
                for(;;)
                {
                	try
                	{
                		sock.getOutputStream().write(buf.getBytes());
                	}
                	catch(IOException e)
                	{ return false;
                	}
                	return true;
                }
         
             }

		    /**
		     * Reads bytes until one equals val. timeOutMS is an idle limit, not a total: each
		     * non-matching byte received restores it, and only 100 ms polls with nothing to read
		     * use it up. E.g. 30000 fails after 300 empty polls in a row, while a steady stream of
		     * other bytes keeps it waiting.
		     */
		    boolean wait(SimpleSocket sock, int val, int timeOutMS)
		    {
		        int miniInterval = 100;
		        int interval = timeOutMS;
		        for(;;)
		        {
	                if(interval <= 0) return false;
	                int nextChar = getTelnetByte(sock);               
	                if(nextChar >= 0)                                                                 
	                {
	                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
	                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
	                    String s=df.format(new Date());
	                	if(nextChar == val)                         
	                		return true;
	                    interval = timeOutMS;
	                }
	                else
	                {
	                	Misc.sleep(miniInterval);
	                	interval -= miniInterval;
	                }
		        }
		    }

             /**
              * Reads and discards input until nothing has arrived for timeOutMS, with the same
              * reset on each byte as wait. getRemoteValue calls it after each prompt so the rest
              * of the prompt output is gone before it types.
              */
             void waitIdle(SimpleSocket sock, int timeOutMS)
             {
                int miniInterval = 100;
                int interval = timeOutMS;
                for(;;)
                {
                    if(interval <= 0) break;
                    int nextChar = getTelnetByte(sock);
                    if(nextChar >= 0)
                    {
                        interval = timeOutMS;
                    }
                    else
                    {
                        Misc.sleep(miniInterval);
                        interval -= miniInterval;
                    }

                }

             }
         
             /**
              * Polls timeOutSeconds * (1000 / 100) times at 100 ms, e.g. 40 seconds gives 400
              * polls, returning true as soon as a byte is ready; the byte is left unread.
              */
             boolean waitSomething(SimpleSocket sock, int timeOutSeconds)
             {
                int miniInterval = 100;
                int interval = timeOutSeconds * (1000/miniInterval);
                for(;;)
                {
                	for(int i = 0;i < interval;i++)
                	{
                		if(dataAvailable(sock)) return true;
                		Misc.sleep(miniInterval);
                	}
                	
                	return false;
                }
             }
    
             /**
              * Logs into a unit by telnet and returns the text after 'key=' in the output of a
              * unit command, provided that output also reports one of the two unit types accepted
              * at the end; otherwise null. It opens port 9998 first (three tries, 3 s apart) and
              * keeps that socket open for the session, then port 23 (three tries, 1 s apart). Both
              * sockets are closed in the finally block, on every return.
              */
             String getRemoteValue(String ip, String logIn, String logInpwd, String key)
             {   
            	 SimpleSocket sock = null;
                 System.out.println("Connecting to " + ip + "at port 9998...");
                // Each try builds a new socket; after three failures sock is the last unconnected
                // one, which the isConnected check below rejects.
                for(int x = 0; x < 3; x++)
                {
                	sock = new SimpleSocket(ip, 9998);                	
					try
					{ sock.connect();
					}
					catch(Exception e)
					{ Misc.sleep(3000);
					 continue;
					}
                	break;
                }
				
                if( sock == null || !sock.isConnected())
                {
                	postAppMsg(ip + ": Telnet connection cannot be made");
                	return null;
                }

                System.out.println("..get remote value...");
                // portSock keeps the port 9998 socket so the finally block can close it after sock
                // is reused for port 23.
                SimpleSocket portSock = sock;
                try {
                 for(int i = 0; i < 3; i++)
                 {
                    sock = new SimpleSocket(ip, 23);
                    try
                    	{
                    		sock.connect();
                    	}
                    	catch(Exception e)
                    	{
                    		Misc.sleep(1000);                    			
                    		continue;
                    	}
                    break;
                }
			
                 if(sock == null || !sock.isConnected())
                 {
                     postAppMsg(ip + ": Telnet connection cannot be made");
                     return null;
                 }

                 // Waits up to 40 s for the server's first bytes, which begin the option
                 // negotiation.
                 waitSomething(sock, 40);
                 if(sock.isConnected())
                 {
                     // Refuse every option the server asks for (IAC DO x -> IAC WONT x)
                     while(true)
                     {
                        waitSomething(sock, 20);
                        // Each round handles one three-byte command that starts with 255. The
                        // first byte that is not 255 ends the loop and is consumed; the waits that
                        // follow look for a ':' that comes later in the login prompt.
                        if(getTelnetByte(sock) != 255) break;
                        waitSomething(sock, 20);
                        int i = getTelnetByte(sock);
                        if(i == 253)
                        {
                            waitSomething(sock, 20);
                            int refuseThis = getTelnetByte(sock);
                            sendTelnetByte(sock, 255);
                            sendTelnetByte(sock, 252);
                            sendTelnetByte(sock, refuseThis);
                        }
                        else
                        {
                            // Any command other than 253 has its option byte read and no reply
                            // sent.
                            getTelnetByte(sock);
                        }
                     }      //Telnet Negotiation block
                 }


                System.out.println("getting telnet login...");
                 if(sock.isConnected())
                 {
                     // Login prompt: wait for a ':' with up to 30 s of silence allowed.
                     if(!wait(sock, ':', 30000))
                     {
                         postAppMsg(ip + ": Cannot get telnet login (1)");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     // The user name written is the literal here; the logIn argument is not read.
                     sendTelnetBuf(sock, "root");
                     sendTelnetByte(sock, '\r');
                 }
         
                 System.out.println("get telnet pwd request...");
                 if(sock.isConnected())
                 {
                     if(!wait(sock, ':', 40000))
                     {
                         postAppMsg(ip + ": Cannot get telnet pwd request");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     // The password is sent without a line end; the prompt loop below sends '\r'
                     // before each wait, which completes it.
                     sendTelnetBuf(sock, logInpwd);
                 }
                 System.out.println("getting : prompt...");
                 if(sock.isConnected())
                 {
                     boolean  isPassed = false;
                     // Up to 20 rounds of sending '\r' and waiting for '#', each round allowing 40
                     // s of silence.
                     for(int i = 0; i < 20; i++)
                     {
                         sendTelnetByte(sock, '\r');
                         if(wait(sock, '#', 40000))
                         {
                             isPassed = true;
                             break;
                         }
                     }

                     if(!isPassed)
                     {
                         postAppMsg(ip + ": Cannot get the telnet prompt (a)");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     // After the first shell prompt, 'su' is run and answered with the same
                     // password.
                     sendTelnetBuf(sock, "su");
                     sendTelnetByte(sock, '\r');
                     if(!wait(sock, ':', 40000))
                     {
                         postAppMsg(ip + ": Cannot get telnet pwd request");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     System.out.println("sending password...");
                     sendTelnetBuf(sock, logInpwd);
                 }
                 if(sock.isConnected())
                 {
                     boolean isPassed = false;
                   
                     for(int i = 0; i < 20; i++)
                     {
                         sendTelnetByte(sock, '\r');
                         if(wait(sock, '#', 40000))
                         {
                             isPassed = true;
                             break;
                         }
                     }

                     if(!isPassed)
                     {
                         postAppMsg(ip + ": Cannot get the telnet prompt (a)");
                         return null;
                     }
                     waitIdle(sock, 1000);
                 }

                   postAppMsg("getting serial #");
                   // The unit command's output is read as 'name=value' lines.
                   sendTelnetBuf(sock, "owview");
                   sendTelnetByte(sock, '\r');
                   // Reading stops after 250 consecutive 20 ms polls with no data, i.e. 5 s of
                   // silence; each byte restores the count.
                   int timeOut = 250;
                   StringBuffer out = new StringBuffer();                    
                   String type = null;
                   String id = null;
                   
                   while(true)
                   {
                       if(timeOut <= 0) break;
                       if(dataAvailable(sock))
                       {
	                       int i = getTelnetByte(sock);
	                       switch(i)
	                       {
           	                  // CR or LF ends a line; empty lines are skipped, so CRLF pairs do
           	                  // not produce blank entries.
           	                  case '\r':
           	                  case '\n':
	                              if(out.length() > 0)
	                              {                               
	                                  // 'UnitType=' is nine characters, so 'UnitType=X' yields
	                                  // 'X'. For the key, 'UnitTagNo=123' with key 'UnitTagNo'
	                                  // yields '123', skipping the key and the '='.
	                                  if(out.toString().startsWith("UnitType"))
	                                  {  type = out.toString().substring(9);
	                                     postAppMsg("Unit type = " + type);
	                                  }
	                                  if(out.toString().startsWith(key))
	                                  {                                        
	                                      id = out.substring(key.length()+1);
	                                      postAppMsg("Unit SN = " + id);
	                                  }
	                              }                               
	                              out.setLength(0);
	                              break;
	                          default:
	                          out.append((char)i);
	                          break;
	                      }
	                      timeOut = 250;
                       }
                       else
                       {
                           Misc.sleep(20);
                           timeOut--;
                       }
                   }

                   // The type check is case-insensitive against the two accepted names; a missing
                   // or different type returns null even when an id was read.
                   return (type != null && (type.equalsIgnoreCase("Etna2") || type.equalsIgnoreCase("iCOBI3"))) ?  id : null;                
                } finally {
                   if(portSock.isConnected()) portSock.disconnect();
                   if(sock != portSock && sock.isConnected()) sock.disconnect();
                }
             } //Get Remote Value
   
             /**
              * Probe for one address: a single ping with a 500 ms timeout and, on exit code 0, a
              * telnet login that reads 'UnitTagNo'. A found unit is added to the enclosing
              * unitsVector as '<ip>:SN <tag>', the form databaseCheck and the batch loop parse;
              * the vector argument is not stored.
              */
             public class FindUnit extends Thread 
             {
            	 	String address;
            	 	boolean amDone;
            	 	public FindUnit(String ip,                             
                             Vector vector)
            	 	{amDone = false;
            	 		address = ip;
            	 	}
            	 	
            	 	public boolean isFinished()
            	 	{ return amDone;
            	 	}
            	 	
                public void run() {  
                	GUI.floater("Polling units...");
                    try 
                    {                    	
                    	// '-n 1 -w 500' are the Windows ping options for one echo request with a
                    	// 500 ms wait; exit code 0 is taken as a reply.
                    	int retval = SystemCall.run("ping -n 1 -w 500 " + address, true);
                        if (retval == 0)
                        {
                            String id = null;
                            id = getRemoteValue(address, "root", "<password>", "UnitTagNo");
                            if (id != null)
                                unitsVector.add(address + ":SN " + id);
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Set after the probe whatever its outcome, including an exception, so the
                    // spin loop in DiscoverUnits.run can finish.
                    amDone = true;
                    
                }
             }            

    }

        /**
         * File chooser filter showing .cfg files (case-insensitive) and directories, so folders
         * can still be navigated.
         */
        class CFGFilter extends FileFilter 
        {
            public boolean accept(File file) {
                return (file.isFile() && file.getName().toLowerCase().endsWith(".cfg")) || file.isDirectory();
            }
            public String getDescription() {
                return "*.cfg";
            }
        }

        /**
         * Same as CFGFilter for .csv files.
         */
        class LOGFilter extends FileFilter 
        {
            public boolean accept(File file) {
                return (file.isFile() && file.getName().toLowerCase().endsWith(".csv")) || file.isDirectory();
            }
            public String getDescription() {
                return "*.csv";
            }
        }
        
        /**
         * Beeps every five seconds until stopBeeping clears its flag. The flag is checked after
         * each beep, so a stop during the sleep still lets one more beep sound.
         */
        class beeper extends Thread
        {
        	boolean continueBeeping;
        	public beeper()
        	{ continueBeeping = true; }

        	public void run()
        	{ while(continueBeeping)
        	 	{ Misc.sleep(5000);
        	 	 Misc.beep();
        	 	}
        	}
        	
        	public void stopBeeping()
        	{ continueBeeping = false; }
        }
        
        /*
         * Class for loading econfig data from configuration database.  Uses local config file EConfigs.cfg for parameters.
         */
        public class loadConfig extends Thread
        {
            /**
             * type holds the run kind 1 to 4 and config its name, which run branches on; sn and
             * ipAddr are read from the unit by getSN and getIP, isTelnet selects prompt and dialog
             * behaviour, and currentCon is the connection this run was given.
             */
            int type;
            String config;
            String sn;
            String ipAddr;
            boolean isTelnet;
            DataConnection currentCon;
            /**
             * Version and identity values read from the unit: linuxVer, rhVer and
             * linuxUpdateVersion by getLinuxVersions and getVersions; macAddr, hwID and
             * hwIDExtended by getHWId. null means not read.
             */
            String linuxVer;
            String rhVer;
            String linuxUpdateVersion;
            String macAddr;
            String hwID;
            String hwIDExtended;
            
        	/**
        	 * A void method that happens to share the class name; it is not a constructor and does
        	 * nothing.
        	 */
        	public void loadConfig() { }
        	
            /**
             * Prepares one run: names the config from type, stops and waits for the previous
             * reader, disconnects the old mbCon, and starts a new unitConnection whose constructor
             * makes con the shared mbCon. The reader starts here, before the run thread, so it can
             * connect and answer telnet negotiation meanwhile.
             */
            public loadConfig(EConfigFrame eframe, int type, DataConnection con, boolean isTelnet) 
            {
            	this.configFrame = eframe;
            	linuxVer = null;
            	rhVer = null;
            	linuxUpdateVersion = null;
            	macAddr = null;
            	hwID = null;
            	hwIDExtended = null;
                this.type = 0;
                config = "";
                sn = "";
                ipAddr = "";             
                this.isTelnet = false;
                // Also records on the frame whether the current run is over telnet.
                isCurrentConfigTelnet = isTelnet;    
                
                this.type = type;
                
                this.isTelnet = isTelnet;               
                // Values other than 1 to 4 leave config empty, which matches none of run's
                // branches.
                switch(this.type)
                {
                    case 1:
                        config = "INIT";
                        break;                    
                    case 2:
                        config = "ATE";
                        break;                    
                    case 3:
                        config = "SHIP";
                        break;
                    case 4:
                        config = "TESTUPDATE";
                        break;
                    default: break;
                }
            	
                if(reqThread != null)
                {
                	reqThread.interrupt();
                	while(reqThread.isRunning()) Misc.sleep(20);
                }
                if ((mbCon != null) && mbCon.isConnected()) 
                	mbCon.disconnect();
                
                currentCon = con;
                reqThread = new unitConnection(EConfigFrame.this, con, isTelnet);
                reqThread.start();      
            }

   /**
    * Order of a run: wake the shell and wait for '#', read the IP and serial, wait again, read the
    * hardware ID, find the unit's InProcess record by serial and its unit type, then branch.
    * TESTUPDATE pushes the test package and stops; INIT imports board data, checks firmware and
    * writes the EEPROM file; SHIP checks records and firmware, writes a signed EEPROM file and
    * builds the data sheet. INIT, ATE and SHIP then send and install the config jar, and SHIP
    * finishes with registration, network setup and cleanup.
    */
   public void run() {
    
    postAppMsg("Starting "+config+" config process...");
    disableUI();
    // cfgRunning turns on queuing of received lines in unitConnection, which every wait and read
    // helper below depends on.
    cfgRunning = true;
    boolean got = false;
    long t1;
    try {
     t1 = System.currentTimeMillis();
     // Tries for up to five seconds, once a second, until the reader thread has connected mbCon. A
     // pass that finds it connected ends in a return or in the break at the bottom, so the work
     // below runs at most once; got records that it ran.
     do {
      if (mbCon.isConnected()) {
       got = true;
       // A bare carriage return makes the shell print a fresh prompt.
       mbCon.getOutputStream().write('\r');
       mbCon.getOutputStream().flush();
       // Allows 120 s for a prompt; waitForPrompt also answers a login prompt if one appears.
       if(!waitForPrompt(120, isTelnet)){
        postAppMsg(config+" config timed out or failed...");
        enableUI();
        cfgRunning = false;
        return;
       }
       ConfigFile appCfg = new ConfigFile("EConfigs.cfg");
       appCfg.read();
       databaseDir = appCfg.getValue("DataBaseDir");
       // getIP resets both sn and ipAddr, so it has to run before getSN.
       getIP();
       if(config.equals("INIT")){
		// INIT asks the operator for the serial first and then reads any serial already on the
		// unit; when the unit has none, the entered serial is used.
		String enteredSN = GUI.getString("Serial Number", "Serial Number");
		getSN();
		if(sn == null){
		  sn = enteredSN;
		}else{
		  // A different serial already on the unit needs confirmation before it is replaced; No
		  // cancels the run.
		  if(!sn.equals(enteredSN) && !sn.equals(enteredSN)){
		    int ans = JOptionPane.showConfirmDialog(null, "The Serial number you've entered does not match the serial number that was previously applied to this unit."
							    +"  Are you sure you would like to convert the serial number from"+sn+" to "+enteredSN+"?", "Confirm", JOptionPane.YES_NO_OPTION);
		    if(ans != JOptionPane.YES_OPTION){
		      postAppMsg("INIT config cancelled...");
		      enableUI();
		      cfgRunning = false;
		      return;
		    }else{
		      sn = enteredSN;
		    }
		  }
		}
       }else{
		getSN();       
       }
       postAppMsg("SN: "+sn+"  IP: "+ipAddr);
       if(sn == null || ipAddr == null){
        postAppFailMsg(" No SN or ipAddr found ");
        enableUI();
        cfgRunning = false;
        return;
       }
	// Serial runs name the unit '<ip>:<sn> ' for the results lines; batch telnet runs keep the
	// name the batch loop set.
	if(!isTelnet){
		currentUnitName = ipAddr + ":" + sn + " ";
	}
        mbCon.getOutputStream().write('\r');
        mbCon.getOutputStream().flush();
	if(!waitForPrompt(120, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	}
	// getHWId also derives macAddr, which is what is checked here.
	getHWId();
	if(macAddr == null){
		postAppFailMsg("Failed to get Macc Addr.");
		enableUI();
		cfgRunning = false;
		return;
	}
       
       //Attempt file operations...
	File f1 = new File(appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator);
	postAppMsg("getting database info from:"+f1);
	// listFiles returns null when the InProcess directory is missing; the loop below then throws,
	// ending the run through the outer catch.
	File [] files = f1.listFiles();
	String fileName = "";

	String dbFileName = "noname.cfg";
	int myCount = 0;
	// Picks the record whose name ends with '_<sn>.cfg'; if several match, the last one listed
	// wins, and 'noname.cfg' means none. E.g. sn '123' matches 'T_123.cfg' but not 'T_1123.cfg',
	// because the underscore is part of the suffix.
	for(int i = 0; i < files.length; i++){
	  String these = files[i].getName();
	  if(these.endsWith("_"+sn+".cfg")){	  
	    dbFileName = these;
	  }
	}

	postAppMsg("db file name= "+dbFileName);
	if(dbFileName.equals("noname.cfg")){
	  postAppFailMsg("Database entry for serial number "+sn+" timed out or failed.  Please verify database entry exists and retry.");
	  if(!isTelnet)
	     GUI.error("Database entry for serial number "+sn+" timed out or failed.  Please verify database entry exists and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	}

	
	ConfigFile dbCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator+dbFileName);
	try{
	dbCfg.read();
	}catch(Exception err){
	  postAppFailMsg("Database read for db timed out or failed... Error: "+err);
	  enableUI();
	  cfgRunning = false;
	  return;	  
	}
	// unitType is the frame field, so the value stays set for later steps; the data-sheet step
	// reads it through EConfigFrame.this. 'NA' marks a record without a type.
	unitType = dbCfg.getValue("RockUnitType", "NA"); 	
	UserMsg.info("Unit type = "+unitType);
	if(unitType.equals("NA")){
	  postAppFailMsg("Failed to read unit type from database entry "+dbFileName);
	  enableUI();
	  cfgRunning = false;
	  return;	  
	}
	
        // TESTUPDATE: the unit's filesystem and update versions must match <unitType>versions.cfg
        // exactly; then ftp and telnet are switched on through inetdconf, fsunlock runs, the test
        // package goes to /etc, its unpack command runs, and fslock follows. Each command waits
        // for a prompt before the next.
        if(config.equals("TESTUPDATE")) {
	 getLinuxVersions(10);
	 if(linuxVer == null) {
	  postAppFailMsg("Failed to get linux versions from unit.  Test Package update aborted.");
	  cfgRunning = false;
	  enableUI();
	  return;
	 }
	 File fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+unitType+"versions.cfg");
	 if(!fileT.exists()){
	  postAppFailMsg("No versions file found in "+appCfg.getValue("DataBaseDir")+". Please fix and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 
	 }
	 ConfigFile versionCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+unitType+"versions.cfg");
	 versionCfg.read();
	 // Update-level rule, the same as sameVersion: both absent, or both present and equal. E.g.
	 // the unit reports no update but the versions file lists one, so the check fails.
	 boolean linUpdateOK = true;
         if(linuxUpdateVersion != null && !linuxUpdateVersion.equals(versionCfg.getValue("LatestLinuxUpdate"))) {
          linUpdateOK = false;
         }
         if(linuxUpdateVersion == null && versionCfg.getValue("LatestLinuxUpdate", null) != null) {
          linUpdateOK = false;
         }
	 if(!linuxVer.equals(versionCfg.getValue("LatestLinuxVersion")) || !linUpdateOK) {
	  GUI.error("Versions on the device are not up to date. Please fix and retry.");
	  postAppFailMsg("Versions on the device are not up to date. Please fix and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 // The 250 ms pause lets the command start before waitForPrompt clears the queue, sends '\r'
	 // and waits for a fresh '#'.
	 writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	 Misc.sleep(250);
	 if(!waitForPrompt(120, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 writeOut(mbCon.getOutputStream(), "inetdconf telnet on");
	 Misc.sleep(250);
	 if(!waitForPrompt(120, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 postAppMsg("fsunlock...");
	 writeOut(mbCon.getOutputStream(), "fsunlock");
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	   return;
	 }
	 File tpFile = new File(appCfg.getValue("DataBaseDir") + File.separator+"TestPackage"+File.separator+"kmi.dat");
	 if(!tpFile.exists()) {
	  if(!isTelnet)
	    GUI.error("No kmi.dat file exists in database.  Aborting config.");
	  postAppFailMsg("No kmi.dat file exists in database.  Aborting config.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }

	 // The ftp script is rewritten for each upload; ftpAFile deletes it when it is done.
	 File fileF = new File("\\temp\\ftp.txt");
	if(fileF.exists()) {
	  fileF.delete();
	  fileF.createNewFile();
	}
	else {
	 fileF.createNewFile();
	}

	BufferedWriter bfwF = new BufferedWriter(new FileWriter(fileF));
	 bfwF.write("root");
	 bfwF.newLine();
	 bfwF.write("kmi");
	 bfwF.newLine();
	 bfwF.write("cd /etc/");
	 bfwF.newLine();
	 bfwF.write("bin");
	 bfwF.newLine();
	 bfwF.write("put \""+tpFile.getAbsolutePath()+"\"");
	 bfwF.newLine();
	 bfwF.write("quit");
	 bfwF.newLine();
	 bfwF.flush();
	 bfwF.close();
	 
	 // ftpAFile runs the script and then lists /etc/ on the unit, succeeding when a line contains
	 // the package file name.
	 if(!ftpAFile(ipAddr, "/etc/","kmi.dat")) {
	  if(!isTelnet)
	    GUI.error("Failed to send kmi.dat file via FTP.  Aborting config");
	  postAppFailMsg("Failed to send kmi.dat file via FTP.  Aborting config");
	  enableUI();
	  cfgRunning = false;
	  return;	    
	 }
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	   return;
	 }
	 
	 writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 writeOut(mbCon.getOutputStream(), "fslock");
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }

	 // postAppSuccessMsg also stops the reader thread, ending the session.
	 postAppSuccessMsg("Test package update complete.");
	 enableUI();
	 cfgRunning = false;
	 return;
	}else if(config.equals("INIT")){
	  // A failed import is only logged; the record checks below catch anything still missing.
	  if(!getBoardInfo(dbCfg)){
	    postAppMsg("No board info file found or failed to import ALL board information...  Continuing with config...");
	  } 
		
	  // The record is read again after getBoardInfo, which stores board serials through setValue
	  // on a ConfigFile for the same path.
	  dbCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator+dbFileName);
	  dbCfg.read();
		// getINITCalibration fills /temp/calibrationextras.cfg; that file is uploaded only when at
		// least one value was found.
		if (getINITCalibration() == true) {
			writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
			Misc.sleep(250);
			if (!waitForPrompt(120, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}
			File fileF = new File("\\temp\\ftp.txt");
			if (fileF.exists()) {
				fileF.delete();
				fileF.createNewFile();
			} else {
				fileF.createNewFile();
			}

			BufferedWriter bfwF = new BufferedWriter(new FileWriter(fileF));
			bfwF.write("root");
			bfwF.newLine();
			bfwF.write("kmi");
			bfwF.newLine();
			bfwF.write("cd /usr/rock/SMARTSDist/");
			bfwF.newLine();
			bfwF.write("bin");
			bfwF.newLine();

			bfwF.write("put \"/temp/calibrationextras.cfg\"");
			
			bfwF.newLine();
			bfwF.write("quit");
			bfwF.newLine();
			bfwF.flush();
			bfwF.close();

			// Verification lists the target directory and looks for a line containing
			// 'calibrationextras'.
			if (!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/", "calibrationextras")) {
				if (!isTelnet)
					GUI.error("Failed to send calibration extras  file via FTP.  Aborting config");
				postAppFailMsg("Failed to send calibration extras file via FTP.  Aborting config");
				enableUI();
				cfgRunning = false;
				return;
			}
			if (!waitForPrompt(60, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}
		}
	  // A missing test log does not stop INIT.
	  if(!getTFTestLog(sn)){
	    postAppMsg("No tf test log info file found.  Continuing with config...");
	  }
	 getLinuxVersions(10);
	 if(linuxVer == null) {
	  postAppFailMsg("Failed to get linux versions from unit.  Config load aborted.");
	  cfgRunning = false;
	  enableUI();
	  return;
	 }
	 File fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+unitType+"versions.cfg");
	 if(!fileT.exists()){
	  postAppFailMsg("No versions file found in "+appCfg.getValue("DataBaseDir")+". Please fix and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }

	 ConfigFile versionCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+unitType+"versions.cfg");
	 versionCfg.read();
	 boolean linUpdateOK = true;
         if(linuxUpdateVersion != null && !linuxUpdateVersion.equals(versionCfg.getValue("LatestLinuxUpdate"))) {
          linUpdateOK = false;
         }
         if(linuxUpdateVersion == null && versionCfg.getValue("LatestLinuxUpdate", null) != null) {
          linUpdateOK = false;
         }

          // On a mismatch: Yes uploads firmware and waits for the unit to come back, No continues
          // with the installed firmware, and Cancel or closing the dialog aborts.
          if(!linuxVer.equals(versionCfg.getValue("LatestLinuxVersion")) || !linUpdateOK) {
	   int ans = JOptionPane.showConfirmDialog(null, "Firmware versions on device do not match latest in database.  Would you like to upload latest firmware?", "Version Mismatch", JOptionPane.YES_NO_CANCEL_OPTION);
	   if(ans == JOptionPane.YES_OPTION) {
            JOptionPane.showMessageDialog(null,"Ok, will now update to latest firmware versions.  Come back later when I'm finished.");
	    postAppMsg("Uploading latest firmware.");
	     writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	     Misc.sleep(250);
	     if(!waitForPrompt(120, isTelnet)){
	      postAppFailMsg(config + " config timed out or failed...");
	      enableUI();
	      cfgRunning = false;
	      return;
	     }

		    // Before uploading, the previous update result files and the contents of /data are
		    // removed, each waiting for a prompt.
		    writeOut(mbCon.getOutputStream(), "rm /opt/kmi/updates/update.failure");
		    Misc.sleep(250);
		    if (!waitForPrompt(120, isTelnet)) {
			    postAppFailMsg(config + " config timed out or failed...");
			    enableUI();
			    cfgRunning = false;
			    return;
		    }
		    writeOut(mbCon.getOutputStream(), "rm /opt/kmi/updates/update.log");
		    Misc.sleep(250);
		    if (!waitForPrompt(120, isTelnet)) {
			    postAppFailMsg(config + " config timed out or failed...");
			    enableUI();
			    cfgRunning = false;
			    return;
		    }
		    writeOut(mbCon.getOutputStream(), "rm -r /data/*");
		    Misc.sleep(250);
		    if (!waitForPrompt(120, isTelnet)) {
			    postAppFailMsg(config + " config timed out or failed...");
			    enableUI();
			    cfgRunning = false;
			    return;
		    }

	     File fileF2 = new File("\\temp\\ftp.txt");
	     if(fileF2.exists()) {
	      fileF2.delete();
	      fileF2.createNewFile();
	     }
	     else {
	      fileF2.createNewFile();
	     }

	     BufferedWriter bfwF2 = new BufferedWriter(new FileWriter(fileF2));
	     bfwF2.write("root");
	     bfwF2.newLine();
	     bfwF2.write("kmi");
	     bfwF2.newLine();
	     bfwF2.write("cd /opt/kmi/updates/pending/");
	     bfwF2.newLine();
	     bfwF2.write("bin");
	     bfwF2.newLine();
	     File dbDirF2 = new File(appCfg.getValue("OptDataBaseDir")+"\\updates\\"+unitType+"\\");
	     File[] filesToFtpF2 = dbDirF2.listFiles();
	     String updFile = "";
	     String jarFile = "";
	     if(filesToFtpF2 == null || filesToFtpF2.length == 0) {
	      postAppFailMsg(appCfg.getValue("OptDataBaseDir")+"\\updates\\"+unitType+"\\"+"  database directory empty.  Aborting.");
	      enableUI();
	      cfgRunning = false;
	      return;
	     }
	     else {
	      // updFile ends as the last file listed and jarFile as the last .jar; ftpAFile verifies
	      // with updFile. listFiles has no defined order, so which file is last depends on the
	      // file system.
	      for(int j = 0; j < filesToFtpF2.length; j++) {
	       if(filesToFtpF2[j].isFile()){
		if(filesToFtpF2[j].getName().endsWith(".jar")){
		 jarFile = filesToFtpF2[j].getName();
		}
		updFile = filesToFtpF2[j].getName();
		postAppMsg("Preparing to Sending File "+filesToFtpF2[j].getAbsolutePath());
		bfwF2.write("put \""+filesToFtpF2[j].getAbsolutePath()+"\"");
		bfwF2.newLine();
	       }
	      }
	      bfwF2.write("quit");
	      bfwF2.newLine();
	      bfwF2.flush();
	      bfwF2.close();
		      if(!ftpAFile(ipAddr, "/opt/kmi/updates/pending/",updFile)) {
	       if(!isTelnet)
		 GUI.error("Failed to send update files via FTP.  Aborting config");
	       postAppFailMsg("Failed to send update files via FTP.  Aborting config");
	       enableUI();
	       cfgRunning = false;
	       return;	    
	      }
	      // A jar from the update set is moved to update.jar in the unit's injar directory.
	      if(!jarFile.equals("")) {
	       writeOut(mbCon.getOutputStream(), "mv /opt/kmi/updates/pending/"+jarFile+" /usr/rock/SMARTSDist/injar/update.jar");
	       if(!waitForPrompt(60,isTelnet)) {
		postAppFailMsg(config+" config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	       }
	      }

	      writeOut(mbCon.getOutputStream(), "reboot");
	      // A telnet run stops here because the reboot drops the session; the FAIL line tells the
	      // operator the unit needs a new ship config.
	      if(isTelnet) {
	       postAppFailMsg("Firmware uploaded.  Unit requires re-ship config.  Rebooting device...");
	       enableUI();
	       cfgRunning = false;
	       return;
	      }
	      else {
	       GUI.floater("Firmware upload finished.  Rebooting device.  Please wait...");
	      }

	      // Serial runs wait ten minutes (600000 ms) for the reboot, then up to 3000 s for a
	      // prompt.
	      Misc.sleep(600000);

	      linuxVer = null;
              linuxUpdateVersion = null;

	      if(!waitForPrompt(3000, isTelnet)){
	       postAppFailMsg(config + " config timed out or failed...");
	       enableUI();
	       cfgRunning = false;
	       return;
	      }

	      long waitTime = System.currentTimeMillis();

	      // Versions are polled once a second for up to 300000 ms (five minutes) until the
	      // filesystem version can be read, then for up to 600000 ms (ten minutes) until they
	      // match the versions file.
	      while(linuxVer == null) {
	       if(System.currentTimeMillis() > waitTime + 300000) {
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	       }
	       Misc.sleep(1000);
	       getLinuxVersions(10);
	      }

	      // The versions file is read again here with a backslash separator in its path.
	      ConfigFile versionCfg4C = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
	      versionCfg4C.read();

	      waitTime = System.currentTimeMillis();

              while(!linuxVer.equals(versionCfg4C.getValue("LatestLinuxVersion")) || !sameVersion(linuxUpdateVersion, versionCfg4C.getValue("LatestLinuxUpdate", null))) {
	       if(System.currentTimeMillis() > waitTime + 600000) {
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	       }
	       Misc.sleep(1000);
	       getLinuxVersions(10);
	      }

	      GUI.floater("Update successful.  Proceeding with Init config.");
	      Misc.sleep(3000);
	      GUI.floater(null);
	     }
           }
           else if(ans == JOptionPane.NO_OPTION) {
            // No update: switch ftp on and continue with INIT on the installed firmware.
            JOptionPane.showMessageDialog(null, "Ok, will NOT do firmware update. Continuing with config.");
	    postAppMsg("Continuing with current config.");
	     writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	     Misc.sleep(250);
	     if(!waitForPrompt(120, isTelnet)){
	      postAppFailMsg(config + " config timed out or failed...");
	      enableUI();
	      cfgRunning = false;
	      return;
	     }
           }
           else {
	     // Cancel or a closed dialog ends INIT with a failure line.
	     JOptionPane.showMessageDialog(null, "Ok, please replace card and retry.  Aborting config.");
	     postAppFailMsg("Versions update cancelled.  Aborting config upload.");
	     enableUI();
	     cfgRunning = false;
	     return;
           }
          }

          // Each check here runs independently, so one pass reports every missing record at once;
          // the message goes to the log and, on serial runs, to a dialog.
          Vector pwdVec = new Vector();

	  if(dbCfg.getValue("TechnicianName", "").equals("")){
	    pwdVec.add("No Technician name entered for this product in database.  Aborting config.");
	  }
	  String fpSN = dbCfg.getValue("FrontPanelSerialNo","");
	  if(fpSN.equals("")){
	    pwdVec.add("No front panel serial entry exists.");
	  }
	  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+frontPanelPN+File.separator+"InProcess"+File.separator+fpSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No front panel board serial entry exists for "+fpSN);
	  }	  
	  String sdSN = dbCfg.getValue("SDSerialNo","");
	  if(sdSN.equals("")){
	    pwdVec.add("No sd board entry exists.");
	  }	  
	  ConfigFile sdFile = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sdBoardPN+File.separator+"InProcess"+File.separator+sdSN+".cfg");
	  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sdBoardPN+File.separator+"InProcess"+File.separator+sdSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sd board file exists for "+sdSN);
	  }
	  String cpuSN = dbCfg.getValue("CPUBoardSerialNo", "");
	  if(cpuSN.equals("")){
	    pwdVec.add("No cpu board entry exists.");
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+cpuBoardPN+File.separator+"InProcess"+File.separator+cpuSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No cpu board file exists for "+cpuSN);
	  }
	  String caSN = dbCfg.getValue("CarrierSerialNo", "");
	  if(caSN.equals("")){
	    pwdVec.add("No carrier board serial entry exists.");
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+carrierBoardPN+File.separator+"InProcess"+File.separator+caSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No carrier board file exists for "+caSN);
	  }
	  // A blank sensor interface serial is asked for, together with the matching module serial;
	  // both go into dbCfg, which the EEPROM step below reads.
	  String seSN = dbCfg.getValue("SensorInterface1SerialNo", "");
	  if(seSN.equals("")){
	          dbCfg.setValue("SensorInterface1SerialNo", GUI.getString("Sensor Interface 1 Serial Number", "Sensor Interface 1 Serial Number")); 
	          seSN = dbCfg.getValue("SensorInterface1SerialNo", "");
		  dbCfg.setValue("Module1SerialNo", GUI.getString("Sensor MODULE 1 Serial Number", "Sensor MODULE 1 Serial Number"));
	    
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+seSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sensor board file exists for "+seSN);
	  }	  
	  seSN = dbCfg.getValue("SensorInterface2SerialNo", "");
	  if(seSN.equals("")){
	          dbCfg.setValue("SensorInterface2SerialNo", GUI.getString("Sensor Interface 2 Serial Number", "Sensor Interface 2 Serial Number")); 
	          seSN = dbCfg.getValue("SensorInterface2SerialNo", "");
		  dbCfg.setValue("Module2SerialNo", GUI.getString("Sensor MODULE 2 Serial Number", "Sensor MODULE 2 Serial Number"));
	    
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+seSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sensor board file exists for "+seSN);
	  }
	  
	  seSN = dbCfg.getValue("SensorInterface3SerialNo", "");
	  if(seSN.equals("")){
	          dbCfg.setValue("SensorInterface3SerialNo", GUI.getString("Sensor Interface 3 Serial Number", "Sensor Interface 3 Serial Number")); 
	          seSN = dbCfg.getValue("SensorInterface3SerialNo", "");
		  dbCfg.setValue("Module3SerialNo", GUI.getString("Sensor MODULE 3 Serial Number", "Sensor MODULE 3 Serial Number"));
	    
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+seSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sensor board file exists for "+seSN);
	  }

          
          if(pwdVec.size() > 0 ){
	    String message = "";
	    for(int i = 0; i < pwdVec.size(); i++){
	      message += pwdVec.elementAt(i) + "\n";
	    }
	    postAppFailMsg(message);
	    if(!isTelnet)	    
	      GUI.error(message);
	    enableUI();
	    cfgRunning = false;
	    return;
          }

	  // Same upload sequence as TESTUPDATE: switch services on, fsunlock, send the test package to
	  // /etc, unpack it, fslock.
	  writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	  Misc.sleep(250);
	  if(!waitForPrompt(120, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  writeOut(mbCon.getOutputStream(), "inetdconf telnet on");
	  Misc.sleep(250);
	  if(!waitForPrompt(120, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  postAppMsg("fsunlock...");
	  writeOut(mbCon.getOutputStream(), "fsunlock");
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  postAppMsg("doing init config ftp...");
	  File fw = new File(appCfg.getValue("DataBaseDir")+File.separator+"TestPackage"+File.separator+"kmi.dat");
	  if(!fw.exists()){
	    if(!isTelnet)
	      GUI.error("No kmi.dat file exists in database.  Aborting config.");
	    postAppFailMsg("No kmi.dat file exists in database.  Aborting config.");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }

	File f = new File("\\temp\\ftp.txt");
	if(f.exists()) {
	  f.delete();
	  f.createNewFile();
	}
	else {
	  f.createNewFile();
	}

	BufferedWriter bfw = new BufferedWriter(new FileWriter(f));
	  bfw.write("root");
	  bfw.newLine();
	  bfw.write("kmi");
	  bfw.newLine();
	  bfw.write("cd /etc/");
	  bfw.newLine();
	  bfw.write("bin");
	  bfw.newLine();
	  bfw.write("put \""+fw.getAbsolutePath()+"\"");
	  bfw.newLine();
	  bfw.write("quit");
	  bfw.newLine();
	  bfw.flush();
	  bfw.close();
	  postAppMsg("verifying ftp transfer...");
	  if(!ftpAFile(ipAddr, "/etc/","kmi.dat")) {
	    if(!isTelnet)
	      GUI.error("Failed to send kmi.dat file via FTP.  Aborting config");
	    postAppFailMsg("Failed to send kmi.dat file via FTP.  Aborting config");
	    enableUI();
	    cfgRunning = false;
	    return;	    
	  }
	  postAppMsg("done with init config ftp...");
	  
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  writeOut(mbCon.getOutputStream(), "fslock");
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  
	  //Remove mergedcustmodules.cfg file...
	  writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/mergedcustmodules.cfg");
	  Misc.sleep(250);
	  if (!waitForPrompt(120, isTelnet)) {
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
	  }

	  // The record is checked again before the EEPROM file is written from it.
	  File dbFile = new File(appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator+dbFileName);
	  postAppMsg("Searching for DataBase entry for "+appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator+dbFileName);
	  if(!dbFile.exists()){
	    postAppFailMsg("Database entry not found for Etna2 SN "+sn);
	    enableUI();
	    cfgRunning = false;
	    return;		
	  }else{
	    postAppMsg("Database entry found.");

	    BufferedWriter bw = null;
	    try{
	      String eepromData = "";
	      // eepromFile is written in the working directory as 'name=value' lines and later sent to
	      // /tmp on the unit.
	      File eepromFile = new File("eepromFile");
	      bw = new BufferedWriter(new FileWriter(eepromFile));
	      
	      // This local unitType shadows the field for the EEPROM block; upper-case database
	      // spellings of the two known types are rewritten to the mixed-case names written into
	      // the file.
	      String unitType = dbCfg.getValue("RockUnitType", "Etna2");		    
	      if(unitType.equals("ETNA2")){
	        unitType = "Etna2";
	      }
              if(unitType.equals("ICOBI3")){
                unitType = "iCOBI3";
              }
	      bw.write("UnitType="+unitType);
	      bw.newLine();
	      bw.write("UnitTagNo="+sn);
	      bw.newLine();
	      postAppMsg("Reading epi module database info...");
	      GUI.floater("Looking up epi module information...");

	      String epi1 = dbCfg.getValue("Module1SerialNo", "");
	      String epi2 = dbCfg.getValue("Module2SerialNo", "");
	      String epi3 = dbCfg.getValue("Module3SerialNo", "");
	      
	      postAppMsg("Epi1: "+epi1);
	      postAppMsg("Epi2: "+epi2);
	      postAppMsg("Epi3: "+epi3);
	      
	      // All three module serials are required for the module lookup.
	      if(epi1.equals("") || epi2.equals("") || epi3.equals("")){
		if(!isTelnet)
		 GUI.error("Failed to read epi module info.");
		GUI.floater(null);
		postAppFailMsg("Failed to read epimodule info.");
		enableUI();
		cfgRunning = false;
		return;		 
	      }
	      // Module serials are looked up through EpiDB in the local copy /temp/epimodule.mdb kept
	      // by databaseSync; a null result or an 'Error' tag fails the run.
	      int[] sernums = {Misc.atoi(epi1),Misc.atoi(epi2),Misc.atoi(epi3)};
	      EpiDB db = new EpiDB();
	      postAppMsg("Starting Epi Module lookup...");
	      Parameters results = db.epiModuleLookup("/temp/epimodule.mdb", sernums);
	      if(results == null){
		if(!isTelnet)
		  GUI.error("No valid result from DB lookup");
		postAppFailMsg("No valid result from DB lookup");
		enableUI();
		cfgRunning = false;
		return;		 
	      }else{
		Enumeration tags = results.getTags();
		if(results.getValue("Error", null) != null){
		  if(!isTelnet)
		    GUI.error("No valid result from DB lookup: "+results.getValue("Error"));
		  postAppFailMsg("No valid result from DB lookup: "+results.getValue("Error"));
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		// Every tag of the lookup result is written as 'tag=value'.
		while(tags.hasMoreElements()){
		  String tag = (String) tags.nextElement();
		  String value = results.getValue(tag, "");
		  bw.write(tag+"="+value);
		  bw.newLine();
		}
		postAppMsg("Done with epi lookup.");
		GUI.floater(null);
		String serNo = dbCfg.getValue("FrontPanelSerialNo","");
		if(serNo.equals("")){
		  postAppFailMsg("No front panel serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("FrontPanelSerialNo="+serNo);
		bw.newLine();
		bw.write("FrontPanelPartNo="+frontPanelPN);
		bw.newLine();
		ConfigFile fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+frontPanelPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
		fpFile.read();

		// Dash number, revision and PL revision are written only when set in the board record; the
		// test date is written in any case, as 'N/A' when absent. The same pattern repeats for
		// each board below.
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("FrontPanelDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("FrontPanelBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("FrontPanelBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}
		
		bw.write("FrontPanelTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
	        bw.newLine();

		serNo = dbCfg.getValue("SDSerialNo","");
		if(serNo.equals("")){
		  postAppFailMsg("No sd board entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SDSerialNo="+serNo);
		bw.newLine();
		bw.write("SDPartNo="+sdBoardPN);
		bw.newLine();

		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sdBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SDBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SDBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SDBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}
		
		bw.write("SDBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
	        bw.newLine();

		
		serNo = dbCfg.getValue("CPUBoardSerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No cpu board serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("CPUBoardSerialNo="+serNo);
		bw.newLine();
		bw.write("CPUBoardPartNo="+cpuBoardPN);
			bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+cpuBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("CPUBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("CPUBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("CPUBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}		
		bw.write("CPUBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		
		serNo = dbCfg.getValue("CarrierSerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No carrier board serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("CarrierBoardSerialNo="+serNo);
		bw.newLine();
		bw.write("CarrierBoardPartNo="+carrierBoardPN);
		bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+carrierBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("CarrierBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("CarrierBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("CarrierBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}
		bw.write("CarrierBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();
		
		serNo = dbCfg.getValue("SensorInterface1SerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No sensor interface entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SensorInterface1SerialNo="+serNo);
		bw.newLine();
		bw.write("SensorInterface1PartNo="+sensorBoardPN);
		bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SensorInterface1DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SensorInterface1Rev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SensorInterface1PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}	
		bw.write("SensorInterface1TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		serNo = dbCfg.getValue("SensorInterface2SerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No sensor interface serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SensorInterface2SerialNo="+serNo);
		bw.newLine();
		bw.write("SensorInterface2PartNo="+sensorBoardPN);
	bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SensorInterface2DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SensorInterface2Rev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SensorInterface2PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}	
		bw.write("SensorInterface2TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		serNo = dbCfg.getValue("SensorInterface3SerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No sensor interface entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SensorInterface3SerialNo="+serNo);
		bw.newLine();
		bw.write("SensorInterface3PartNo="+sensorBoardPN);
	bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SensorInterface3DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SensorInterface3Rev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SensorInterface3PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}	

		bw.write("SensorInterface3TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		//Do Calibration Info...
		Vector calValues = new Vector();
		// getCalibrationExtras fails only on an exception; an empty list still passes, and
		// whatever it found is written as-is.
		if(!getCalibrationExtras(calValues)){
		  if(!isTelnet)
		    GUI.error("Failed to read/write calibration values.");
		  postAppFailMsg("Failed to read/write calibration values....");
		  enableUI();
		  cfgRunning = false;
		  return;		 		  
		}
		if(!calValues.isEmpty()){
		  for(int i = 0; i < calValues.size(); i++){
		    bw.write(""+calValues.elementAt(i));
		    bw.newLine();
		  }
		}
		
		// INIT writes a fixed KAUTH value without a trailing newline; SHIP computes an MD5 value
		// instead.
		bw.write("KAUTH=SpecialFirstTimeAuthorization");	      
		
		bw.flush();
		bw.close();

		File f2 = new File("\\temp\\ftp.txt");
		if(f2.exists()) {
		  f2.delete();
		  f2.createNewFile();
		}
		else {
		  f2.createNewFile();
		}

		BufferedWriter bfw2 = new BufferedWriter(new FileWriter(f2));
		bfw2.write("root");
		bfw2.newLine();
		bfw2.write("kmi");
		bfw2.newLine();
		bfw2.write("cd /tmp/");
		bfw2.newLine();
		bfw2.write("bin");
		bfw2.newLine();
		bfw2.write("put \""+eepromFile.getAbsolutePath()+"\"");
		bfw2.newLine();
		bfw2.write("quit");
		bfw2.newLine();
		bfw2.flush();
		bfw2.close();
		
		if(!ftpAFile(ipAddr, "/tmp/","eepromFile")) {
		  if(!isTelnet)
		    GUI.error("Failed to send EEPROM file via FTP.  Aborting config");
		  postAppFailMsg("Failed to send EEPROM file via FTP.  Aborting config");
		  enableUI();
		  cfgRunning = false;
		  return;	    
		}
		// fdwrite is applied to the uploaded file, which is removed right after; no prompt is
		// awaited between the two commands.
		writeOut(mbCon.getOutputStream(), "fdwrite /tmp/eepromFile");
		writeOut(mbCon.getOutputStream(), "rm /tmp/eepromFile");


		postAppMsg("Sending persistent.cfg file...");
		// persistent.cfg is created locally when absent, NStartups is set to 1 on its ConfigFile,
		// and the file is uploaded to the unit's config directory.
		File f3 = new File("/temp/persistent.cfg");
		if(!f3.exists()){
		  f3.createNewFile();
		}
		ConfigFile cFile = new ConfigFile("/temp/persistent.cfg");
		cFile.read();
		cFile.setValue("NStartups", "1");
		File f4 = new File("\\temp\\ftp.txt");
		if(f4.exists()) {
		  f4.delete();
		  f4.createNewFile();
		}
		else {
		  f4.createNewFile();
		}

		BufferedWriter bfw3 = new BufferedWriter(new FileWriter(f4));
		bfw3.write("root");
		bfw3.newLine();
		bfw3.write("kmi");
		bfw3.newLine();
		bfw3.write("cd /usr/rock/SMARTSDist/config/");
		bfw3.newLine();
		bfw3.write("bin");
		bfw3.newLine();
		bfw3.write("put \""+f3.getAbsolutePath()+"\"");
		bfw3.newLine();
		bfw3.write("quit");
		bfw3.newLine();
		bfw3.flush();
		bfw3.close();
		
		if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/config/","persistent.cfg")) {
		  if(!isTelnet)
		    GUI.error("Failed to send persistent.cfg file via FTP.  Aborting config");
		  postAppFailMsg("Failed to send persistent.cfg file via FTP.  Aborting config");
		  enableUI();
		  cfgRunning = false;
		  return;	    
		}
		
	      }
	    }catch(Exception err2){
	      if(!isTelnet)
		GUI.error("Failed to read/write eeprom file. Error: "+err2);
	      postAppFailMsg("Failed to read/write eeprom file.");
	      enableUI();
	      cfgRunning = false;
	      return;
	    }finally{
	      if(bw != null) try{ bw.close(); }catch(IOException closeErr){}
	    }
	  }
	 	}
       
	// SHIP: choose the position for the positional unit type, check the record, run the unpack
	// command, switch services on, check firmware (updating when needed or on the first batch
	// pass), write the signed EEPROM file, and build the data sheet and docs jar.
	if (config.equals("SHIP")) {
		  postAppMsg("Doing ship config on unittype = "+unitType);
                  // Compared against the raw database spelling held in the field. The dialog
                  // repeats until a selection is made; the selection is compared by reference with
                  // the choices entries, and a non-generic choice sets UnitLocation.
                  if(unitType.equals("ICOBI3")) {
		    String selection = null;
                    while(selection == null) {
		     String[] choices = { "Generic", "Top", "Middle", "Bottom" };
		     StringSelectDialog ssd = new StringSelectDialog(frame, "Select iCobi3 Type:", "iCOBI3 Type", choices);
		     selection = ssd.getSelection();
                     String iCobiPos = "";
		     if(selection == choices[GENERIC]) {
		      iCOBI3Type = GENERIC;
		     }
                     else if(selection == choices[TOP]) {
                      iCOBI3Type = TOP;
                      iCobiPos = "Top";
                     }
                     else if(selection == choices[MIDDLE]) {
                      iCOBI3Type = MIDDLE;
                      iCobiPos = "Middle";
                     }
                     else if(selection == choices[BOTTOM]) {
                      iCOBI3Type = BOTTOM;
                      iCobiPos = "Bottom";
                     }
                     // Generic (0) leaves UnitLocation untouched.
                     if(iCOBI3Type > 0){
                      dbCfg.setValue("UnitLocation", iCobiPos);
                     }
                    }
                  }
		  Vector pwdVec = new Vector();
		  if(dbCfg.getValue("TechnicianName", "").equals("")){
		    pwdVec.add("No Technician name entered for this product in database.  Aborting config.");
		  }
		  // A customer name is required only when any of RHLicense1 to RHLicense10 is set, and one
		  // message is added per set license, e.g. three licenses and no customer give three
		  // identical lines.
		  for(int i = 1; i <= 10; i++){
		    if(!dbCfg.getValue("RHLicense"+i, "NA").equals("NA")){
		      if(dbCfg.getValue("Customer Name", "None").equals("None")){		    
			pwdVec.add("No customer name entered for this product in database.  Aborting config.");
		      }
		    }
		  }
		  if(dbCfg.getValue("KMI Sales Order Number", "None").equals("None")){
		    pwdVec.add("No sales order number entered for this product in database.  Aborting config.");
		  }

		  // SHIP also needs both SD manufacturer entries in the record.
		  if(dbCfg.getValue("SystemSDMfg", "").equals("")){
		    pwdVec.add("No sd manufacturer entry exists. Aborting.");
		  }
		  if(dbCfg.getValue("DataSDMfg", "").equals("")){
		    pwdVec.add("No data manufacturer entry exists. Aborting.");
		  }

		  String fpSN = dbCfg.getValue("FrontPanelSerialNo","");
		  if(fpSN.equals("")){
		    pwdVec.add("No front panel serial entry exists.");
		  }
		  File fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+frontPanelPN+File.separator+"InProcess"+File.separator+fpSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No front panel board serial entry exists for "+fpSN);
		  }	  
		  String sdSN = dbCfg.getValue("SDSerialNo","");
		  if(sdSN.equals("")){
		    pwdVec.add("No sd board entry exists.");
		  }	  
		  ConfigFile sdFile = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sdBoardPN+File.separator+"InProcess"+File.separator+sdSN+".cfg");
		  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sdBoardPN+File.separator+"InProcess"+File.separator+sdSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sd board file exists for "+sdSN);  
		  }
		  String cpuSN = dbCfg.getValue("CPUBoardSerialNo", "");
		  if(cpuSN.equals("")){
		    pwdVec.add("No cpu board entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+cpuBoardPN+File.separator+"InProcess"+File.separator+cpuSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No cpu board file exists for "+cpuSN);  
		  }
		  String caSN = dbCfg.getValue("CarrierSerialNo", "");
		  if(caSN.equals("")){
		    pwdVec.add("No carrier board serial entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+carrierBoardPN+File.separator+"InProcess"+File.separator+caSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No carrier board file exists for "+caSN);  
		  }
		  String seSN = dbCfg.getValue("SensorInterface1SerialNo", "");
		  if(seSN.equals("")){
		    pwdVec.add("No sensor interface 1 entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+seSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sensor board file exists for "+seSN);  
		  }	  
		  seSN = dbCfg.getValue("SensorInterface2SerialNo", "");
		  if(seSN.equals("")){
		    pwdVec.add("No sensor interface 2 entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+seSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sensor board file exists for "+seSN);  
		  }
		  seSN = dbCfg.getValue("SensorInterface3SerialNo", "");
		  if(seSN.equals("")){
		    pwdVec.add("No sensor interface 3 entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+seSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sensor board file exists for "+seSN);  
		  }
		  if(pwdVec.size() > 0 ){
		    String message = "";
		    for(int i = 0; i < pwdVec.size(); i++){
		      message += pwdVec.elementAt(i) + "\n";
		    }
		    postAppFailMsg(message);
		    if(!isTelnet)	    
		      GUI.error(message);  
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  postAppMsg("fsunlock...");
		  writeOut(mbCon.getOutputStream(), "fsunlock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

			writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
			postAppMsg("Unpacking utils with @KMITester...");
			if (!waitForPrompt(60, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}
		  writeOut(mbCon.getOutputStream(), "fslock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  writeOut(mbCon.getOutputStream(), "inetdconf telnet on");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  //check versions...
		  getVersions(10);
		  if(linuxVer == null || rhVer == null) {
		   postAppFailMsg("Failed to get versions from unit.  Config load aborted.");
		   cfgRunning = false;
		   enableUI();
		   return;
		  }
		  File fileT2 = new File(appCfg.getValue("DataBaseDir")+File.separator+unitType+"versions.cfg");
		  if(!fileT2.exists()){
		   postAppFailMsg("No versions file found in "+appCfg.getValue("DataBaseDir")+". Please fix and retry.");
		   enableUI();
		   cfgRunning = false;
		   return;
		  }

		  ConfigFile versionCfg2 = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+unitType+"versions.cfg");
		  versionCfg2.read();
		  boolean linUpdateOK = true;
		  if(linuxUpdateVersion != null && !linuxUpdateVersion.equals(versionCfg2.getValue("LatestLinuxUpdate"))) {
		   linUpdateOK = false;
		  }
		  if(linuxUpdateVersion == null && versionCfg2.getValue("LatestLinuxUpdate", null) != null) {
		   linUpdateOK = false;
		  }
		  // The update path is entered on any version difference, and also unconditionally on the
		  // first batch pass (telnet with updateFirmware set).
		  if(!linuxVer.equals(versionCfg2.getValue("LatestLinuxVersion")) || !rhVer.equals(versionCfg2.getValue("LatestRockhoundVersion")) || !linUpdateOK || (isTelnet && updateFirmware)){
		   int ans;
		   // Serial runs ask; telnet runs update on the first batch pass and fail on a mismatch in
		   // the second.
		   if(!isTelnet) {
		    ans = JOptionPane.showConfirmDialog(null, "Firmware versions on device do not match latest in database.  Would you like to upload latest firmware?", "Version Mismatch", JOptionPane.YES_NO_OPTION);
		   }
		   else {
		    if(updateFirmware) {
		     ans = JOptionPane.YES_OPTION;
		    }
		    else {
		     postAppFailMsg("Firmware versions on device do not match latest in database.");
		     enableUI();
		     cfgRunning = false;
		     return;
		    }
		   }
		   if(ans == JOptionPane.YES_OPTION) {
		    if(!isTelnet)
		      JOptionPane.showMessageDialog(null,"Ok, will now update to latest firmware versions.  Come back later when I'm finished.");
		    postAppMsg("Uploading latest firmware.");
		    File f5 = new File("\\temp\\ftp.txt");
		    if(f5.exists()) {
		      f5.delete();
		      f5.createNewFile();
		    }
		    else {
		      f5.createNewFile();
		    }
		    

		    BufferedWriter bfw5 = new BufferedWriter(new FileWriter(f5));
		    bfw5.write("root");
		    bfw5.newLine();
		    bfw5.write("kmi");
		    bfw5.newLine();
		    bfw5.write("cd /opt/kmi/updates/pending/");
		    bfw5.newLine();
		    bfw5.write("bin");
		    bfw5.newLine();
		    // Update files come from OptDataBaseDir/updates/<unitType>/, as in INIT, and the last
		    // .jar is moved to update.jar.
		    File dbDir = new File(appCfg.getValue("OptDataBaseDir")+File.separator+"updates"+File.separator+unitType+File.separator);
		    File[] filesToFtp = dbDir.listFiles();
		    String updFile = "";
		    String jarFile = "";
		    if(filesToFtp == null || filesToFtp.length == 0) {
		     postAppFailMsg(appCfg.getValue("OptDataBaseDir")+"\\updates\\"+unitType+"\\"+"  database directory empty.  Aborting.");
		     enableUI();
		     cfgRunning = false;
		     return;
		    }
		    else {
		     for(int j = 0; j < filesToFtp.length; j++) {
		      if(filesToFtp[j].isFile()){
		       if(filesToFtp[j].getName().endsWith(".jar")){
			jarFile = filesToFtp[j].getName();
		       }
		       updFile = filesToFtp[j].getName();
		       postAppMsg("Preparing to Sending File "+filesToFtp[j].getAbsolutePath());
		       bfw5.write("put \""+filesToFtp[j].getAbsolutePath()+"\"");
		       bfw5.newLine();
		      }
		     }
		     bfw5.write("quit");
		     bfw5.newLine();
		     bfw5.flush();
		     bfw5.close();
		     if(!ftpAFile(ipAddr, "/opt/kmi/updates/pending/",updFile)) {
		      if(!isTelnet)
			GUI.error("Failed to send update files via FTP.  Aborting config");
		      postAppFailMsg("Failed to send update files via FTP.  Aborting config");
		      enableUI();
		      cfgRunning = false;
		      return;	    
		     }
		     if(!jarFile.equals("")) {
		      writeOut(mbCon.getOutputStream(), "mv /opt/kmi/updates/pending/"+jarFile+" /usr/rock/SMARTSDist/injar/update.jar");
		      if(!waitForPrompt(60, isTelnet)){
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		      }
		     }
                     // 'initdconfig rock on' runs before the reboot.
                     writeOut(mbCon.getOutputStream(), "initdconfig rock on");
                     if(!waitForPrompt(30, isTelnet)) {
                      postAppFailMsg(config + " config timed out or failed...");
                      enableUI();
                      cfgRunning = false;
                      return;
                     }
		     writeOut(mbCon.getOutputStream(), "reboot");
		     // The first batch pass ends after the reboot command: cfgRunning is cleared so the
		     // batch loop moves to the next unit, and enableUI is left to DiscoverUnits, which
		     // owns the buttons during a batch.
		     if(updateFirmware && isTelnet) {
		      postAppMsg("Firmware upload finished.");
		      cfgRunning = false;
		      return;
		     }
		     else {
		      GUI.floater("Firmware upload finished.  Rebooting device.  Please wait...");
		     }

		     // After 30 s, serial runs wait up to 3600 s for the unit's startup banner; telnet
		     // runs wait 60 s for a prompt.
		     Misc.sleep(30000);
		     
		     if(!isTelnet) {
		      if(!waitForRockhound(3600,isTelnet)) {
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return; 
		      }
		     }
		     else {
		       if(!waitForPrompt(60, isTelnet)){
			 postAppFailMsg(config + " config timed out or failed...");
			 enableUI();
			 cfgRunning = false;
			 return;
		       }		     		     
		     }

		     // Versions are cleared and polled once a second: up to five minutes until all are
		     // read, then up to 20 minutes (1200000 ms) until they match the versions file.
		     linuxVer = null;
		     rhVer = null;
		     linuxUpdateVersion = null;

		     if(!waitForPrompt(600, isTelnet)){
		      postAppFailMsg(config + " config timed out or failed...");
		      enableUI();
		      cfgRunning = false;
		      return;
		     }

		     long waitTime = System.currentTimeMillis();

		     while(linuxVer == null || rhVer == null) {
		      if(System.currentTimeMillis() > waitTime + 300000) {
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		      }
		      Misc.sleep(1000);
		      getVersions(10);
		     }

		     ConfigFile versionCfg3 = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
		     versionCfg3.read();

		     waitTime = System.currentTimeMillis();

		     while(!linuxVer.equals(versionCfg3.getValue("LatestLinuxVersion")) || !rhVer.equals(versionCfg3.getValue("LatestRockhoundVersion")) || !sameVersion(linuxUpdateVersion, versionCfg3.getValue("LatestLinuxUpdate", null))) {
		      if(System.currentTimeMillis() > waitTime + 1200000) {
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		      }
		      Misc.sleep(1000);
		      getVersions(10);
		     }

		     GUI.floater("Update successful.  Proceeding with Ship config.");
		     Misc.sleep(3000);
		     GUI.floater(null);
		     // The unpack command runs again after the update, and the new versions are stored in
		     // dbCfg.
		     writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
		     if(!waitForPrompt(60, isTelnet)){
		      postAppFailMsg(config + " config timed out or failed...");
		      enableUI();
		      cfgRunning = false;
		      return;
		     }
		     dbCfg.setValue("RHVersion", rhVer);
		     dbCfg.setValue("LinuxVersion", linuxVer);
		     if(linuxUpdateVersion != null) {
		      dbCfg.setValue("LinuxUpdateVersion", linuxUpdateVersion);
		     }
		    }
		   }
		   else {
		    JOptionPane.showMessageDialog(null, "Ok, please replace card and retry.  Aborting config.");
		    postAppFailMsg("Versions update cancelled.  Aborting config upload.");
		    enableUI();
		    cfgRunning = false;
		    return;
		   }
		  }
		  else {
		   // Versions already match; they are recorded in dbCfg.
		   dbCfg.setValue("RHVersion", rhVer);
		   dbCfg.setValue("LinuxVersion", linuxVer);
		   if(linuxUpdateVersion != null){
		    dbCfg.setValue("LinuxUpdateVersion", linuxUpdateVersion);
		   }
		  }
		  // Same EEPROM content as INIT, plus the MD5 input string built alongside it and board
		  // details copied into dbCfg.
		  File dbF = new File(appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator+dbFileName);
		  postAppMsg("Searching for DataBase entry for "+appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator+dbFileName);
		  if(dbF.exists()){
		    postAppMsg("Database entry found.");
		    
		    BufferedWriter bw = null;
		    try{
		      String reportData = "";
		      File eepromFile = new File("eepromFile");
		      bw = new BufferedWriter(new FileWriter(eepromFile));
		      
		      String unitType = dbCfg.getValue("RockUnitType", "Etna2");		    
		      if(unitType.equals("ETNA2")){
			unitType = "Etna2";
		      }
                      if(unitType.equals("ICOBI3")){
                        unitType = "iCOBI3";
                      }
		      bw.write("UnitType="+unitType);
		      // eepromData mirrors the file contents without line breaks and starts with hwID,
		      // e.g. hwID 'AB12', type 'T' and serial '5' begin 'AB12UnitType=TUnitTagNo=5'. Its
		      // MD5 becomes the KAUTH line, which ties the file to this unit.
		      String eepromData = hwID+"UnitType="+unitType;
		      bw.newLine();
		      bw.write("UnitTagNo="+sn);
		      eepromData += "UnitTagNo="+sn;
		      bw.newLine();
		      postAppMsg("Reading epi module database info...");
		      GUI.floater("Looking up epi module information...");

		      String epi1 = dbCfg.getValue("Module1SerialNo", "");
		      String epi2 = dbCfg.getValue("Module2SerialNo", "");
		      String epi3 = dbCfg.getValue("Module3SerialNo", "");

		      postAppMsg("Epi1: "+epi1);
		      postAppMsg("Epi2: "+epi2);
		      postAppMsg("Epi3: "+epi3);

		      if(epi1.equals("") || epi2.equals("") || epi3.equals("")){
			if(!isTelnet)
			 GUI.error("Failed to read epi module info. Module Record/SN Blank.");
			GUI.floater(null);
			postAppFailMsg("Failed to read epimodule info.  Module Record/SN Blank.");
			enableUI();
			cfgRunning = false;
			return;		 
		      }
		      int[] sernums = {Misc.atoi(epi1),Misc.atoi(epi2),Misc.atoi(epi3)};
		      EpiDB db = new EpiDB();
		      postAppMsg("Starting Epi Module lookup...");
		      Parameters results = db.epiModuleLookup("/temp/epimodule.mdb", sernums);
		      if(results == null){
			if(!isTelnet)
			  GUI.error("No valid result from DB lookup");
			postAppFailMsg("No valid result from DB lookup");
			enableUI();
			cfgRunning = false;
			return;		 
		      }else{
			Enumeration tags = results.getTags();
			if(results.getValue("Error", null) != null){
			  if(!isTelnet)
			    GUI.error("No valid result from DB lookup: "+results.getValue("Error"));
			  postAppFailMsg("No valid result from DB lookup: "+results.getValue("Error"));
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			while(tags.hasMoreElements()){
			  String tag = (String) tags.nextElement();
			  String value = results.getValue(tag, "");
			  bw.write(tag+"="+value);
			  bw.newLine();
			  eepromData += tag+"="+value;
			}
			postAppMsg("Done with epi lookup.");
			GUI.floater(null);
			String serNo = dbCfg.getValue("FrontPanelSerialNo","");
			if(serNo.equals("")){
			  postAppFailMsg("No front panel serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("FrontPanelSerialNo="+serNo);
			eepromData += "FrontPanelSerialNo="+serNo;
			bw.newLine();
			bw.write("FrontPanelPartNo="+frontPanelPN);
			eepromData += "FrontPanelPartNo="+frontPanelPN;
			bw.newLine();
			ConfigFile fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+frontPanelPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
			fpFile.read();
			
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("FrontPanelDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "FrontPanelDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  // SHIP also stores each board's dash number, revision and PL revision in the unit
			  // record.
			  dbCfg.setValue("FrontPanelDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("FrontPanelBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "FrontPanelBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("FrontPanelBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("FrontPanelBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "FrontPanelBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("FrontPanelBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}
		      
			bw.write("FrontPanelTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "FrontPanelTestDate="+fpFile.getValue("BoardTestDate", "N/A");
	        bw.newLine();

			serNo = dbCfg.getValue("SDSerialNo","");
			if(serNo.equals("")){
			  postAppFailMsg("No sd board entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SDSerialNo="+serNo);
			eepromData += "SDSerialNo="+serNo;
			bw.newLine();
			bw.write("SDPartNo="+sdBoardPN);
			eepromData += "SDPartNo="+sdBoardPN;
			bw.newLine();

			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sdBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SDBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SDBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SDBoardDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SDBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SDBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SDBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SDBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SDBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SDBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}		
			bw.write("SDBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SDBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A");
	        bw.newLine();

			
			serNo = dbCfg.getValue("CPUBoardSerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No cpu board serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("CPUBoardSerialNo="+serNo);
			eepromData += "CPUBoardSerialNo="+serNo;
			bw.newLine();
			bw.write("CPUBoardPartNo="+cpuBoardPN);
			eepromData += "CPUBoardPartNo="+cpuBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+cpuBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("CPUBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "CPUBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("CPUBoardDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("CPUBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "CPUBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("CPUBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("CPUBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "CPUBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("CPUBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}		
			bw.write("CPUBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "CPUBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			serNo = dbCfg.getValue("CarrierSerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No carrier board serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("CarrierBoardSerialNo="+serNo);
			eepromData += "CarrierBoardSerialNo="+serNo;
			bw.newLine();
			bw.write("CarrierBoardPartNo="+carrierBoardPN);
			eepromData += "CarrierBoardPartNo="+carrierBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+carrierBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("CarrierBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "CarrierBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("CarrierBoardDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("CarrierBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "CarrierBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("CarrierBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("CarrierBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "CarrierBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("CarrierBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}
			bw.write("CarrierBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "CarrierBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();
			
			serNo = dbCfg.getValue("SensorInterface1SerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No sensor interface entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SensorInterface1SerialNo="+serNo);
			eepromData += "SensorInterface1SerialNo="+serNo;
			bw.newLine();
			bw.write("SensorInterface1PartNo="+sensorBoardPN);
			eepromData += "SensorInterface1PartNo="+sensorBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SensorInterface1DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SensorInterface1DashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SensorInterface1DashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SensorInterface1Rev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SensorInterface1Rev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SensorInterface1Rev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SensorInterface1PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SensorInterface1PLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SensorInterface1PLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}	
			bw.write("SensorInterface1TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SensorInterface1TestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			serNo = dbCfg.getValue("SensorInterface2SerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No sensor interface serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SensorInterface2SerialNo="+serNo);
			eepromData += "SensorInterface2SerialNo="+serNo;
			bw.newLine();
			bw.write("SensorInterface2PartNo="+sensorBoardPN);
			eepromData += "SensorInterface2PartNo="+sensorBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SensorInterface2DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SensorInterface2DashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SensorInterface2DashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SensorInterface2Rev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SensorInterface2Rev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SensorInterface2Rev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SensorInterface2PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SensorInterface2PLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SensorInterface2PLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}	
			bw.write("SensorInterface2TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SensorInterface2TestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			serNo = dbCfg.getValue("SensorInterface3SerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No sensor interface entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SensorInterface3SerialNo="+serNo);
			eepromData += "SensorInterface3SerialNo="+serNo;
			bw.newLine();
			bw.write("SensorInterface3PartNo="+sensorBoardPN);
			eepromData += "SensorInterface3PartNo="+sensorBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+File.separator+"Boards"+File.separator+sensorBoardPN+File.separator+"InProcess"+File.separator+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SensorInterface3DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SensorInterface3DashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SensorInterface3DashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SensorInterface3Rev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SensorInterface3Rev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SensorInterface3Rev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SensorInterface3PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SensorInterface3PLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SensorInterface3PLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}	

			bw.write("SensorInterface3TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SensorInterface3TestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			//Do Calibration Info...
			Vector calValues = new Vector();
			if(!getCalibrationExtras(calValues)){
			  if(!isTelnet)
			    GUI.error("Failed to read/write calibration values.");
			  postAppFailMsg("Failed to read/write calibration values....");
			  enableUI();
			  cfgRunning = false;
			  return;		 		  
			}
			if(!calValues.isEmpty()){
			  for(int i = 0; i < calValues.size(); i++){
			    bw.write(""+calValues.elementAt(i));
			    eepromData+= ""+calValues.elementAt(i);
			    bw.newLine();
			  }
			}
			
			String authCode = "SpecialFirstTimeAuthorization"; 
  
			// getBytes uses the platform default charset, so the digest input depends on it for
			// non-ASCII values.
			byte [] bareau = eepromData.getBytes();


			try {

				// Each digest byte becomes two hex digits via Misc.toHex, and the result is
				// lower-cased; a 16-byte digest gives 32 characters.
				byte [] digest2 = MD5Calc.calc(bareau, 0, bareau.length);
				StringBuffer digestSB = new StringBuffer();
				for (int i = 0; i < digest2.length; i++) {
				  digestSB.append(Misc.toHex(digest2[i], 2));
				}
			  authCode = digestSB.toString().toLowerCase();  	       	

		          // KAUTH is the last line and has no trailing newline.
		          bw.write("KAUTH="+authCode);	      
	    

			  bw.flush();
			  bw.close();	      
		       } 
		       catch(Exception err){
		          postAppFailMsg("* Authorization MD5 error: " + err.toString());
			  enableUI();
	                  cfgRunning = false;
	                  return;		          
	               }

			
			File f2 = new File("\\temp\\ftp.txt");
			if(f2.exists()) {
			  f2.delete();
			  f2.createNewFile();
			}
			else {
			  f2.createNewFile();
			}

			BufferedWriter bfw2 = new BufferedWriter(new FileWriter(f2));
			bfw2.write("root");
			bfw2.newLine();
			bfw2.write("kmi");
			bfw2.newLine();
			bfw2.write("cd /tmp/");
			bfw2.newLine();
			bfw2.write("bin");
			bfw2.newLine();
			bfw2.write("put \""+eepromFile.getAbsolutePath()+"\"");
			bfw2.newLine();
			bfw2.write("quit");
			bfw2.newLine();
			bfw2.flush();
			bfw2.close();

			System.out.println("ftp -s:\\temp\\ftp.txt "+ipAddr+" true");
			postAppMsg("ftp -s:\\temp\\ftp.txt "+ipAddr+" true");
			
			if(!ftpAFile(ipAddr, "/tmp/","eepromFile")) {
			  if(!isTelnet)
			    GUI.error("Failed to send EEPROM file via FTP.  Aborting config");
			  postAppFailMsg("Failed to send EEPROM file via FTP.  Aborting config");
			  enableUI();
			  cfgRunning = false;
			  return;	    
			}
			writeOut(mbCon.getOutputStream(), "fdwrite /tmp/eepromFile");
			writeOut(mbCon.getOutputStream(), "rm /tmp/eepromFile");

			

			// HTML report for the data sheet: a sensitivity table for the three modules, followed
			// by a script that plots phase and gain for each.
			String mReport = reportData+"<br>";
			mReport += "<tr><th colspan = \"7\" style=\"min-width:300px\">Sensitivity Values (V/g)</th></tr>";
			mReport += "<tr><td>Axis</td><td>SN</td><td>1G</td><td>2G</td><td>4G</td><td>NF(Hz)</td><td>Date Tested</td>";
			int adjustInt = 0;
			// Modules 0 and 1 are the X and Y axes and use horizontal spans; module 2 is Z and
			// uses vertical spans.
			for(int i = 0; i < 3; i++){
			  if(i == 0 || i == 1){
			    if(i == 0){
			      mReport += "<tr><td>X<td>"+epi1;
			    }else{
			      mReport += "<tr><td>Y<td>"+epi2;
			    }
			    adjustInt = Misc.atoi(results.getValue("M"+i+"_SensorGain"));
			    
			    String gainAdjust = "2.5";
			    
			    // Spans are scaled by gainAdjust / 2.5 from SensorGain: 1 gives 0.5, 2 gives 1, 4
			    // gives 2, 8 gives 4, and anything else 1. E.g. gain 4 with a 1g span of -0.8
			    // prints 0.8 × 2 = 1.6.
			    switch(adjustInt){
			      case 1:
				gainAdjust = "1.25";
				break;
			      case 2:
				gainAdjust = "2.5";
				break;
			      case 4:
				gainAdjust = "5.0";
				break;
			      case 8:
				gainAdjust = "10.0";
				break;
			      default:
				// keep the default adjust of 2.5...
				break;
			    }
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_1gHorizontalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_2gHorizontalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_4gHorizontalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+results.getValue("M"+i+"_NatFreq", "N/A");
			    mReport += "</td><td>"+results.getValue("M"+i+"_DateTested", "N/A");
			  }else{
			    adjustInt = Misc.atoi(results.getValue("M"+i+"_SensorGain"));
			    String gainAdjust = "2.5";
			    switch(adjustInt){
			      case 1:
				gainAdjust = "1.25";
				break;
			      case 2:
				gainAdjust = "2.5";
				break;
			      case 4:
				gainAdjust = "5.0";
				break;
			      case 8:
				gainAdjust = "10.0";
				break;
			      default:
				// keep the default adjust of 2.5...
				break;
			    }
			    mReport += "<tr><td>Z<td>"+epi3;
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_1gVerticalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_2gVerticalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_4gVerticalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+results.getValue("M"+i+"_NatFreq", "N/A");
			    mReport += "</td><td>"+results.getValue("M"+i+"_DateTested", "N/A");
			  }
			}

			mReport += "</table></center>  <br><br>\n";
			mReport += "<script src=\"Scripts/jquery-1.6.min.js\" type=\"text/javascript\"></script>\n"+
				"<script src=\"Scripts/canvasChart.js\" type=\"text/javascript\"></script>\n" +
				"<script type=\"text/javascript\">\n"+
				"var xPadding = 30;\n"+
				"var yPadding = 30;\n";
			// Phase and gain plot data for each of the three modules
			for(int i = 0; i < 3; i++){
			  // getSensCalcs is called for each module, and the M<i> keys select its data. The
			  // phase series has 101 points at X = 0, 2, ... 200, with Y 0 at the first and
			  // |token| for the next 100. The gain series reads 101 tokens: the first is the
			  // reference and point j is |reference| minus token j, e.g. reference 10 and token 7
			  // give 3. Fewer tokens make nextToken throw, which fails the run.
			  Parameters params = db.getSensCalcs();
			  String phaseDataString = ""+params.getValue("M"+i+"_PhaseData");
			  String xFerDataString = ""+params.getValue("M"+i+"_XferData");
			  postAppMsg("Reading phaseData for module "+i);
			  StringTokenizer st = new StringTokenizer(phaseDataString, ",");
			  StringTokenizer stg = new StringTokenizer(xFerDataString, ",");
			  mReport += "var data"+(i*2)+" = { values:[\n";
			  for(int j = 0; j < 101; j++){
			    if(j == 0){
			      mReport += "{ X: \""+(j*2)+"\", Y: 0 },\n";
			    }else{
			      mReport += "{ X: \""+(j*2)+"\", Y: "+Math.abs(Misc.atod(st.nextToken()))+" },\n";
			    }
			  }
			  //Added X-Axis spacing...
			  mReport += "{ X: \""+202+"\", Y: 0 },\n";
			  // Four zero points at X 202 to 208 widen the axis through values.length in
			  // getXPixel; the line drawing stops at index 100, so they are not plotted.
			  mReport += "{ X: \""+204+"\", Y: 0 },\n";
			  mReport += "{ X: \""+206+"\", Y: 0 },\n";
			  mReport += "{ X: \""+208+"\", Y: 0 },\n";
			  mReport += "]};\n";
			  mReport += "var data"+((i*2)+1)+" = { values:[\n";
			  postAppMsg("Reading xFer for module "+i);								  
			  double value = 0;
			  for(int j = 0; j < 101; j++){
			    if(j == 0){
			      value = Math.abs(Misc.atod(stg.nextToken()));
			      mReport += "{ X: \""+(j*2)+"\", Y: 0 },\n";
			      postAppMsg("xFerReference = "+value);
			    }else{
			      double subValue = Misc.atod(stg.nextToken());
			      mReport += "{ X: \""+(j*2)+"\", Y: "+(value-subValue) +" },\n";
			    }
			  }
			  //Added X-Axis spacing...
			  mReport += "{ X: \""+202+"\", Y: 0 },\n";
			  mReport += "{ X: \""+204+"\", Y: 0 },\n";
			  mReport += "{ X: \""+206+"\", Y: 0 },\n";
			  mReport += "{ X: \""+208+"\", Y: 0 },\n";
			  mReport += "]};\n";
			  
			}
			postAppMsg("DataSheet plots complete... Check HTML file.");

			// dataArray pairs each module's phase series (even index) with its gain series (odd
			// index), matching canvases graph0 to graph5.
			mReport += "var dataArray = [data0, data1, data2, data3, data4, data5];\n";

		   // The same drawing routine repeats for each canvas. Phase plots use a fixed 190-unit
		   // scale (getYPixel); gain plots scale to getMaxY, the data maximum raised to the next
		   // multiple of ten, with ten more added when it already is one, e.g. 23 gives 30 and 20
		   // gives 30. Y grows downward from yPadding, under the '-' labels, and X labels are
		   // drawn for every tenth point.
		   mReport += " function getMaxY(dat) {\n"+
			"    var max = 0;\n"+
			"    for(var i = 0; i < dat.values.length; i ++) {\n"+
			"        if(dat.values[i].Y > max) {\n"+
			"            max = dat.values[i].Y;\n"+
			"        }\n"+
			"    }\n"+
			"    max += 10 - max % 10;\n"+
			"    return max;\n"+
			"}\n"+
			"function getXPixel(val, dat, grph) {\n"+
			"    return ((grph.width() - xPadding) / dat.values.length) * val + (xPadding);\n"+
			"}\n"+
			"function getYPixelGain(val, grph, dat) {\n"+
			"    return (((grph.height() - yPadding) / getMaxY(dat)) * val) + yPadding;\n"+
			"}\n"+
			"function getYPixel(val, grph, dat) {\n"+
			"    return (((grph.height() - yPadding) / 190) * val) + yPadding;\n"+
			"}\n"+
			"$(document).ready(function() {\n"+
			"\tvar graphArray = [$('#graph0'), $('#graph1'), $('#graph2'), $('#graph3'), $('#graph4'), $('#graph5')];\n"+
			"\t\t\tvar data = dataArray[0];\n"+
			"\t\tvar graph = graphArray[0];\n"+
		   "\t\tvar c = graph[0].getContext('2d');\n"+
		   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
              	   " \t\t //Draw the axises...\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
		   "\t\t c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
		  "  //draw the x value texts \n"+
                   "                for(var i = 0; i < data.values.length; i++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t\t}\n"+
				"\t\t\t\t}\n"+
                   "                //Draw the y values...\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 190; i += 10) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixel(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixel(data.values[0].Y, graph, data));\n"+
		   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
		   "\t\t\tc.lineTo(getXPixel(i, data, graph), getYPixel(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
		   
		   "\t\t\t\tdata = dataArray[1];\n"+
		   "\t\tgraph = graphArray[1];\n"+
                   "\t\tc = graph[0].getContext('2d');\n"+
                   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
                   " // Draw the axises\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
                   "                for(var i = 0; i < data.values.length; i ++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t}"+
				"                }\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 10; i += 1) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixelGain(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixelGain(data.values[0].Y, graph, data));\n"+
                   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
                   "                    c.lineTo(getXPixel(i, data, graph), getYPixelGain(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+

			"\t\t\t\tdata = dataArray[2];\n"+
		   "\t\tgraph = graphArray[2];\n"+
		   "\t\tc = graph[0].getContext('2d');\n"+
		   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
              	   " \t\t //Draw the axises...\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
		   "\t\t c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
		  "  //draw the x value texts \n"+
                   "                for(var i = 0; i < data.values.length; i++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t\t}\n"+
				"\t\t\t\t}\n"+
                   "                //Draw the y values...\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 190; i += 10) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixel(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixel(data.values[0].Y, graph, data));\n"+
		   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
		   "\t\t\tc.lineTo(getXPixel(i, data, graph), getYPixel(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
		   
		   "\t\t\t\tdata = dataArray[3];\n"+
		   "\t\tgraph = graphArray[3];\n"+
                   "\t\tc = graph[0].getContext('2d');\n"+
                   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
                   " // Draw the axises\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
                   "                for(var i = 0; i < data.values.length; i ++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t}"+
				"                }\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 10; i += 1) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixelGain(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixelGain(data.values[0].Y, graph, data));\n"+
                   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
                   "                    c.lineTo(getXPixel(i, data, graph), getYPixelGain(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
			"\t\t\t\tdata = dataArray[4];\n"+
		   "\t\tgraph = graphArray[4];\n"+
		   "\t\tc = graph[0].getContext('2d');\n"+
		   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
              	   " \t\t //Draw the axises...\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
		   "\t\t c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
		  "  //draw the x value texts \n"+
                   "                for(var i = 0; i < data.values.length; i++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t\t}\n"+
				"\t\t\t\t}\n"+
                   "                //Draw the y values...\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 190; i += 10) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixel(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixel(data.values[0].Y, graph, data));\n"+
		   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
		   "\t\t\tc.lineTo(getXPixel(i, data, graph), getYPixel(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
		   
		   "\t\t\t\tdata = dataArray[5];\n"+
		   "\t\tgraph = graphArray[5];\n"+
                   "\t\tc = graph[0].getContext('2d');\n"+
                   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
                   " // Draw the axises\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
                   "                for(var i = 0; i < data.values.length; i ++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t}"+
				"                }\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 10; i += 1) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixelGain(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixelGain(data.values[0].Y, graph, data));\n"+
                   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
                   "                    c.lineTo(getXPixel(i, data, graph), getYPixelGain(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+

		   		   "});\n"+
		   
			"   </script>\n"+
			"\t<div>\n"+
			"\t\t<b>Module SN "+epi1+" Phase, \n\t\tX - Frequency (Hz), \n\t\tY - Degrees (-)  <br>\n\t\t</b>\n\t</div>\n"+
			"<br>\n"+
			" <canvas id=\"graph0\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			" <div>\n\t\t<b>Module SN "+epi1+" Gain, \n\t\tX - Frequency (Hz), \n\t\tY - dB Gain (-)  <br>\n\t\t</b>\n\t</div>\n\t<br>\n"+
			" <canvas id=\"graph1\" width=\"550\" height=\"300\"></canvas><br><br>"+
			"<p style=\"page-break-before: always\">\n"+
			" \t<div>\n\t\t<b>Module SN "+epi2+" Phase, \n\t\tX - Frequency (Hz), \n\t\tY - Degrees (-)  <br>\n\t\t</b>\n\t</div>\n"+
			"<br>\n"+
			" <canvas id=\"graph2\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			" <div>\n\t\t<b>Module SN "+epi2+" Gain, \n\t\tX - Frequency (Hz), \n\t\tY - dB Gain (-)  <br>\n"+
			"</b>\n"+
			"</div>\n\t<br>\n"+
			" <canvas id=\"graph3\" width=\"550\" height=\"300\"></canvas><br><br>"+
			"<p style=\"page-break-before: always\">\n"+
			"<div>\n"+
			"<b>Module SN "+epi3+" Phase, \nX - Frequency (Hz), \nY - Degrees (-)  <br>\n</b>\n</div>\n<br>\n<canvas id=\"graph4\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			"<div>\n"+
			"<b>Module SN "+epi3+" Gain \nX - Frequency (Hz) \nY - dB Gain (-)  <br>\n</b>\n</div>\n<br>\n<canvas id=\"graph5\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			"<br>\n";

			// repData is passed to generateTCSheet as the header text placed before the test data
			// in the sheet.
			String repData = mReport + "<p style=\"page-break-before: always\">"+
			"<TABLE align=\"CENTER\" width=\"90%\" border=0 STYLE=\"font-size: x-small\"><pre>";
			String tcSheetName = generateTCSheet(sn+" "+EConfigFrame.this.unitType, repData);
			if(tcSheetName == null){
			  postAppFailMsg("Failed to read/write TCSheet!");
			  enableUI();
			  cfgRunning = false;
			  return;		 						
			}
			// A non-empty name is the PDF path; the unit's docs directory is emptied first.
			if(!tcSheetName.equals("") && tcSheetName != null){
				writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/docs/*");
				if (!waitForPrompt(60, isTelnet)) {
					postAppFailMsg(config + " config timed out or failed...");
					enableUI();
					cfgRunning = false;
					return;
				}
				// <databaseDir>/docs/<unitType>/ must exist, hold files and contain
				// appendtemplate.cfg.
				String fileRoot = databaseDir+"/docs/"+EConfigFrame.this.unitType+"/";
				File f3 = new File(fileRoot);
				if(f3.exists() && f3.isDirectory() && f3.list().length > 0){
					//Do jar stuff...
					String appFileName = fileRoot+"appendtemplate.cfg";
					File appFile = new File(appFileName);
					if(!appFile.exists()){
						postAppFailMsg("appendtemplate.cfg does not exist in database!");
						enableUI();
						cfgRunning = false;
						return;
					}
					// The template is copied to /temp/append.cfg so the database copy is left as
					// it was.
					FileUtil.copy(appFile.getAbsolutePath(), "/temp/append.cfg");
					ConfigFile appendCfg = new ConfigFile("/temp/append.cfg");
					appendCfg.read();
					// The key is the sheet file name without '.pdf' and '.html', e.g.
					// '<stamp>_T_0123.html.pdf' gives '<stamp>_T_0123'.
					appendCfg.setValue((new File(tcSheetName)).getName().replace(".pdf", "").replace(".html", ""), "Documents|DataSheet");
					String ext = ".pdf";
					try{
						String jarFileName = "/temp/docs.jar";
						File jarFile = new File(jarFileName);
						jarFile.delete();
						JarOutputStream jos = 
							new JarOutputStream(new FileOutputStream(jarFileName));
						jos.putNextEntry(new ZipEntry("append.cfg"));
						BufferedReader br = new BufferedReader(new FileReader("/temp/append.cfg"));

						int i;
						while ((i = br.read()) >= 0)
						    jos.write(i);
						br.close();
						jos.closeEntry();

							String docName = tcSheetName.substring(tcSheetName.lastIndexOf(File.separator)+1).replace(".html", "");
							jos.putNextEntry(new ZipEntry(docName));

							BufferedInputStream frdocs= new BufferedInputStream(new FileInputStream(tcSheetName));
							byte[] buffer = new byte[16384];
							int bytesRead = 0;

							while ((bytesRead = frdocs.read(buffer)) >= 0) {
							    jos.write(buffer, 0, bytesRead);
							}

							jos.closeEntry();
							frdocs.close();

						File[] filesDir = f3.listFiles();
						for(int j = 0; j < filesDir.length; j++){
							String docPath = filesDir[j].getAbsolutePath();
							if(docPath.endsWith(ext)){
								String docsName = docPath.substring(docPath.lastIndexOf(File.separator)+1);
								jos.putNextEntry(new ZipEntry(docsName));
								BufferedInputStream frdoc= new BufferedInputStream(new FileInputStream(docPath));


								byte[] buffer2 = new byte[16384];
								int bytesRead2 = 0;

								while ((bytesRead2 = frdoc.read(buffer2)) >= 0) {
								    jos.write(buffer2, 0, bytesRead2);
								}
								jos.closeEntry();
								frdoc.close();
							}
						}
						jos.close();
						if(!ftpDocsFile(ipAddr, jarFileName,"/usr/rock/SMARTSDist/injar/")) {
							    postAppFailMsg("Failed to ftp write docs.jar file.");
							    enableUI();
							    cfgRunning = false;
							    return;	    
						}
						if(!verifyFile("/usr/rock/SMARTSDist/injar/","docs.jar")) {
						  if(!isTelnet)
						    GUI.error("Failed to send docs.jar file via FTP.  Aborting config");
						  postAppFailMsg("Failed to send docs.jar file via FTP.  Aborting config");
						  enableUI();
						  cfgRunning = false;
						  return;	    
						}

						} catch(IOException ioe) {
						if(!isTelnet)
						  GUI.error("Cannot create JAR file: "+ioe.toString());
						postAppFailMsg("Cannot create JAR file: "+ioe.toString());
						enableUI();
						cfgRunning = false;
						return;
					}
				}else{
					postAppFailMsg("/docs Directory in database does not exist or is empty!");
					enableUI();
					cfgRunning = false;
					return;
				}
			}else{
			  postAppFailMsg("Failed to read/write TCSheet!");
			  enableUI();
			  cfgRunning = false;
			  return;		 						

			}

			}
		    }catch(Exception err){
		    if(!isTelnet)
		      GUI.error("Failed to read/write eeprom file. Error: "+err);
		    postAppFailMsg("Failed to read/write eeprom file.");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }finally{
		    if(bw != null) try{ bw.close(); }catch(IOException closeErr){}
		  }
		  
		}else{
		  postAppFailMsg("Database entry not found for SN "+sn);
		  enableUI();
		  cfgRunning = false;
		  return;		  
		  
		}
	      }
	      
  	      File f6 = new File("\\temp\\ftp.txt");
	      if(f6.exists()) {
		f6.delete();
		f6.createNewFile();
	      }
	      else {
		f6.createNewFile();
	      }
	      
	      BufferedWriter bfw6 = new BufferedWriter(new FileWriter(f6));
	      bfw6.write("root");
	      bfw6.newLine();
	      bfw6.write("kmi");
	      bfw6.newLine();
              bfw6.write("cd /usr/rock/SMARTSDist/injar/");
	      bfw6.newLine();
	      bfw6.write("bin");
	      bfw6.newLine();

              File fw6 = null;
              String cFile2 = "";
              if(dbCfg.getValue("RHSpecialConfig", null) != null){
                fw6 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\"+dbCfg.getValue("RHSpecialConfig")+".jar");
                if(!fw6.exists()) {
 	          bfw6.close();
 	          postAppFailMsg("Unable to find/send file "+fw6+".  Aborting.");
	          enableUI();
	          cfgRunning = false;
	          return;
                }else{
	          postAppMsg("Preparing to Sending File "+fw6);
	          bfw6.write("put \""+fw6.getAbsolutePath()+"\"");
	          bfw6.newLine();
                }
              
              }else{

                if(unitType.equals("ICOBI3")) {
                  // 0 generic, 1 top, 2 middle, 3 bottom
                  switch(iCOBI3Type) {
                   case 0:
                    cFile2 = config;
                    break;
                   case 1:
                    cFile2 = "top";
                    break;
                   case 2:
                    cFile2 = "middle";
                    break;
                   case 3:
                    cFile2 = "bottom";
                    break;
                   default:
                    break;
                  }
                  if(config.equals("INIT") || config.equals("ATE")) {
                   fw6 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\"+config.toLowerCase()+"_config.jar");
                  }
                  else {
                   fw6 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\"+cFile2.toLowerCase()+"_config.jar");
                  }
                }
                else {
		 fw6 = new File(appCfg.getValue("OptDataBaseDir")+File.separator+"config"+File.separator+unitType+File.separator+config+File.separator+config.toLowerCase()+"_config.jar");
                }
		
		if(!fw6.exists()) {
		  bfw6.close();
		  postAppFailMsg("Unable to find/send file "+fw6+".  Aborting.");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
		else {
		  postAppMsg("Preparing to Sending File "+fw6);
		  bfw6.write("put \""+fw6.getAbsolutePath()+"\"");
		  bfw6.newLine();
		}
              }

	      File nsFile = null;
	      File cpuFile = null;
		    
	      bfw6.write("quit");
	      bfw6.newLine();
	      bfw6.flush();
	      bfw6.close();
	      
	      if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/injar/",fw6.getName())) {
                if(!isTelnet)
		  GUI.error("Failed to send config file via FTP.  Aborting config");
		postAppFailMsg("Failed to send config file via FTP.  Aborting config");
		enableUI();
		cfgRunning = false;
		return;	    
	      }

              if(unitType.equals("ICOBI3") && config.equals("SHIP")) {
	       File f7 = new File("\\temp\\ftp.txt");
	       if(f7.exists()) {
		 f7.delete();
		 f7.createNewFile();
	       }
	       else {
		 f7.createNewFile();
	       }
	       
	       BufferedWriter bfw7 = new BufferedWriter(new FileWriter(f7));
	       bfw7.write("root");
	       bfw7.newLine();
	       bfw7.write("kmi");
	       bfw7.newLine();
	       bfw7.write("cd /usr/rock/SMARTSDist/save/");
	       bfw7.newLine();
	       bfw7.write("bin");
	       bfw7.newLine();
	       File f8 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\ship_config.jar");
	        if(!f8.exists()) {
		 postAppFailMsg("Unable to find/send file "+f8+".  Aborting.");
		 enableUI();
		 cfgRunning = false;
		 return;
		}
		 postAppMsg("Preparing to Sending File "+f8);
		 bfw7.write("put \""+f8.getAbsolutePath()+"\"");
		 bfw7.newLine();
		 bfw7.write("quit");
		 bfw7.newLine();
		 bfw7.flush();
		 bfw7.close();

		 if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/save/","ship_config.jar")) {
		  GUI.error("Failed to send config file via FTP.  Aborting config");
 		  postAppFailMsg("Failed to send config file via FTP.  Aborting config");
		  enableUI();
		  cfgRunning = false;
		  return;	    
		 }
               }

	      writeOut(mbCon.getOutputStream(), "chmod 755 /opt/kmi/updates/pending/");
	      if(!waitForPrompt(60, isTelnet)){
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	      }
              if(unitType.equals("ICOBI3") && config.equals("SHIP")) {
               writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+cFile2.toLowerCase()+"_config.jar /usr/rock/SMARTSDist/injar/config.jar");
               writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/save/ship_config.jar /usr/rock/SMARTSDist/save/iCOBI3_generic.jar");
               writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+cFile2.toLowerCase()+"_config.jar");
              }
              else if(config.equals("SHIP")) {
               if(dbCfg.getValue("RHSpecialConfig", null) != null){
                writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+dbCfg.getValue("RHSpecialConfig", config.toLowerCase())+".jar /usr/rock/SMARTSDist/injar/config.jar");
                writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+dbCfg.getValue("RHSpecialConfig", config.toLowerCase())+".jar");

               }else{
                writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar /usr/rock/SMARTSDist/injar/config.jar");
                writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar");
               }

              }
              else {
 	       writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar /usr/rock/SMARTSDist/injar/config.jar");
 	       writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar");
              }
	      Misc.sleep(1000);
	      if(verifyFileOp("/usr/rock/SMARTSDist/injar/", config.toLowerCase()+"_config.jar")){
					 postAppFailMsg("Failed to delete "+config.toLowerCase()+"_config.jar in /usr/rock/SMARTSDist/injar/");
		 enableUI();
		 cfgRunning = false;
		 return;
	      
	      }
	      if(!waitForPrompt(60, isTelnet)){
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	      }
	      if(config.equals("ATE")){
		postAppMsg("Doing initdconfigs and enabling prus...");
		writeOut(mbCon.getOutputStream(), "initdconfig rock on");		
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
		writeOut(mbCon.getOutputStream(), "initdconfig tomcat on");		
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
		writeOut(mbCon.getOutputStream(), "initdconfig prus on");		
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
	      }
	      if(config.equals("SHIP")){
		writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/config/smartsregistration.cfg");
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}


		boolean doLicense = false;
		
		ConfigFile dbFileIn = new ConfigFile(appCfg.getValue("DataBaseDir")+File.separator+"InProcess"+File.separator+dbFileName);
		dbFileIn.read();
		Vector features = null;
		
		boolean hasLicense = false;
		for(int i = 1; i <= 10; i++){
		  if(!dbFileIn.getValue("RHLicense"+i, "NA").equals("NA")){
		    hasLicense = true;
		    break;
		  }
		}
		getHWId();
		if(hwID == null) {
			postAppFailMsg("Failed to get hw ID from device.  Aborting config.");
			cfgRunning = false;
			enableUI();
			return;
		}
		dbCfg.read();
		dbCfg.setValue("MacAddress", macAddr);
		dbCfg.setValue("HWId", hwID);
		if(hasLicense){
        	  String custName = dbFileIn.getValue("Customer Name", "None");
        	  if(custName.equals("None")){
        	    postAppFailMsg("No customer name entered for this product in database.  Aborting config.");
        	    enableUI();
        	    cfgRunning = false;
        	    return;		 
        	  }
        	  doLicense = true;
	          
		  
		  BufferedWriter bfw6lic = new BufferedWriter(new FileWriter("/temp/smartsregistration.cfg"));
		  Date currentDate = new Date(System.currentTimeMillis());
		  SimpleDateFormat fmtdate = new SimpleDateFormat("EEE, MMM d, HH:mm:ss, z, yyyy");
		  int serNumModForDate = Misc.atoi(sn);
		  serNumModForDate += 10000;
		  String regSerialNo = serNumModForDate+"";
		  while(regSerialNo.length() < 8) {
		   regSerialNo = "0"+regSerialNo;
		  }
		  bfw6lic.write("# Registration Information");
		  bfw6lic.newLine();
		  bfw6lic.write("# "+fmtdate.format(currentDate));
		  bfw6lic.newLine();
		  bfw6lic.write("# Customer: "+custName);
		  bfw6lic.newLine();
		  bfw6lic.write("# Site: Etna 2, SN: "+sn);
		  bfw6lic.newLine();
		  
		  bfw6lic.write("ProgramName=ROCK");
		  bfw6lic.newLine();
		  bfw6lic.write("Copyright=Example Instruments Co.");
		  bfw6lic.newLine();
		  bfw6lic.write("SerialNumber="+regSerialNo);
		  bfw6lic.newLine();
		  bfw6lic.write("RegisteredTo="+custName);
		  bfw6lic.newLine();
		  bfw6lic.write("HWId="+hwID);
		  bfw6lic.newLine();
		  
		  	  int latestID = 6283;
			  String mainName = "ROCK";
			  String mainCopyright = "Example Instruments Co.";
			  String mainRegUsername = custName;
			  String mainSerial = regSerialNo;
			  String mainUnitDescr = dbCfg.getValue("RockUnitType", "Etna2")+", SN: "+sn;
			  RegData regKey = new RegData(mainName, "Main", mainCopyright, mainRegUsername,mainSerial,hwID);
			  long mainRegMod = RegCalc.calc((short) latestID, regKey.getRegComposite());
			  bfw6lic.write("Main="+mainRegMod);
			  bfw6lic.newLine();
		  
			  Vector regFeatureVec = new Vector();
			  String s = "";
			  for(int y = 1; y < 30; y++) {
		           String pkg = dbFileIn.getValue("RHLicense"+y, "None");
		           if(!pkg.equals("None") && !pkg.equals("NA")){

		            if(pkg.equals("PACKAGE-CustomModules")){
		              regFeatureVec.add("CustomCode");
		            } else if(pkg.equals("PACKAGE-AllDataFormats")) {
		              regFeatureVec.add("SACArchiver");
		              regFeatureVec.add("COSMOSArchiver");
		              regFeatureVec.add("MSMArchiver");
		              regFeatureVec.add("MatLabL5Archiver");
		              regFeatureVec.add("MatLabArchiver");
		              regFeatureVec.add("SEISANArchiver");
		              regFeatureVec.add("SUDSArchiver");
		              regFeatureVec.add("BCSIMSArchiver");
		              regFeatureVec.add("SEISLOGArchiver");
		            } else if(pkg.equals("PACKAGE-AltusEmulation")) {
		              regFeatureVec.add("AltusRS232Emulator");
		              regFeatureVec.add("AltusTCPEmulator");
		            } else if(pkg.equals("PACKAGE-JMAModule")) {
		              regFeatureVec.add("JMASummary");
		            } else if(pkg.equals("PACKAGE-CGSVersionChanges")) {
		              regFeatureVec.add("CGSAltusRS232Emulator");
		              regFeatureVec.add("CGSAltusTCPEmulator");
		              regFeatureVec.add("CGSVoter");
		              regFeatureVec.add("SOHFileGenerator");
		              regFeatureVec.add("FTPSender");
		              regFeatureVec.add("SCPSender");
		            } else if(pkg.equals("PACKAGE-USGSSOHFileGenerator")) {
		              regFeatureVec.add("SOHFileGenerator");
		            } else if(pkg.equals("PACKAGE-FTPSCPModules")) {
		              regFeatureVec.add("FTPSender");
		              regFeatureVec.add("SCPSender");
		              regFeatureVec.add("SLinkMirror");
		            } else if(pkg.equals("PACKAGE-EMailSenders")) {
		              regFeatureVec.add("EMailMsgSender");
		              regFeatureVec.add("EMailFileSender");
		            }
		            else { 
		             boolean assigned = false;
		             if(regFeatureVec.size() > 0) {
		              for(int t = 0; t < regFeatureVec.size(); t++) { 
		               if(pkg.equals(regFeatureVec.elementAt(t)+"")) {
		                assigned = true;
		               }
		              }  
		             }
		             if(!assigned) {
		                regFeatureVec.add(pkg);
		             }
		            }
		           }
		          }
		          if(regFeatureVec.size() > 0) {
		           for(int z = 0; z < regFeatureVec.size(); z++) {
		            String regFeature = "Feature."+regFeatureVec.elementAt(z);
		            if((regFeatureVec.elementAt(z)+"").equals("QSCDPush"))
		             regFeature = regFeatureVec.elementAt(z)+"";
		  
		              RegData featureRegKey = new RegData(mainName, regFeature, mainCopyright, mainRegUsername,mainSerial,hwID);
		              long featureRegMod = RegCalc.calc((short) latestID, featureRegKey.getRegComposite());
		              bfw6lic.write(regFeature+"="+featureRegMod);
		              bfw6lic.newLine();
		           }
		          }
			        
                         bfw6lic.flush();
                         bfw6lic.close();

		        File fw7 = new File("\\temp\\ftp.txt");
			if(fw7.exists()) {
			  fw7.delete();
			  fw7.createNewFile();
			}
			else {
			  fw7.createNewFile();
			}
			
			BufferedWriter bfw7lic = new BufferedWriter(new FileWriter(fw7));
			bfw7lic.write("root");
			bfw7lic.newLine();
			bfw7lic.write("kmi");
			bfw7lic.newLine();
			bfw7lic.write("cd /usr/rock/SMARTSDist/config/");
			bfw7lic.newLine();
			bfw7lic.write("bin");
			bfw7lic.newLine();
			postAppMsg("Preparing to send registration file.");
			bfw7lic.write("put \""+"/temp/smartsregistration.cfg"+"\"");
			bfw7lic.newLine();
			bfw7lic.write("quit");
			bfw7lic.newLine();
			bfw7lic.flush();
			bfw7lic.close();
      
				      if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/config/", "smartsregistration.cfg")) {
					if(!isTelnet)
					  GUI.error("Failed to send registration file via FTP.  Aborting config");
					postAppFailMsg("Failed to send registration file via FTP.  Aborting config");
					enableUI();
					cfgRunning = false;
					return;	    
				      }
				
		        }
		        
		  writeOut(mbCon.getOutputStream(), "fsunlock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  
                  if(doLicense){
		   writeOut(mbCon.getOutputStream(), "rm -f /usr/rock/SMARTSDist/disallowed.cfg");
		   if(!waitForPrompt(60, isTelnet)){
		     postAppFailMsg(config + " config timed out or failed...");
		     enableUI();
		     cfgRunning = false;
		     return;
		   }

 		   File fl2U = new File("\\temp\\ftp.txt");
		   if(fl2U.exists()) {
		     fl2U.delete();
		     fl2U.createNewFile();
		   }
		   else {
		     fl2U.createNewFile();
		   }
		   
		   BufferedWriter bfw2Up = new BufferedWriter(new FileWriter(fl2U));
		   bfw2Up.write("root");
		   bfw2Up.newLine();
		   bfw2Up.write("kmi");
		   bfw2Up.newLine();
		   bfw2Up.write("cd /opt/kmi/updates/pending/");
		   bfw2Up.newLine();
		   bfw2Up.write("bin");
		   bfw2Up.newLine();
		   File dbDirlic = new File(appCfg.getValue("OptDataBaseDir")+"\\license\\updates\\"+unitType+"\\");
		   File[] filesToFtplic = dbDirlic.listFiles();
		   String updFilelic = "";
		   if(filesToFtplic == null || filesToFtplic.length == 0){
		     bfw2Up.close();
		     postAppFailMsg(appCfg.getValue("OptDataBaseDir")+"\\license\\updates\\"+unitType+"\\"+" database directory empty.  Aborting.");
		     enableUI();
		     cfgRunning = false;
		     return;
		   }else{
		     for(int i = 0; i < filesToFtplic.length; i++){
		       if(filesToFtplic[i].isFile()){
			 if(filesToFtplic[i].getName().endsWith(".jar")){
			    updFilelic = filesToFtplic[i].getName();
			 }
			 postAppMsg("Preparing to Sending File "+filesToFtplic[i].getAbsolutePath());
			 bfw2Up.write("put \""+filesToFtplic[i].getAbsolutePath()+"\"");
			 bfw2Up.newLine();
		       }
		     }
		     bfw2Up.write("quit");
		     bfw2Up.newLine();
		     bfw2Up.flush();
		     bfw2Up.close();
		     if(!ftpAFile(ipAddr, "/opt/kmi/updates/pending/",updFilelic.equals("") ? ".jar" : updFilelic)) {
		       if(!isTelnet)
			 GUI.error("Failed to send update file via FTP.  Aborting config");
		       postAppFailMsg("Failed to send update file via FTP.  Aborting config");
		       enableUI();
		       cfgRunning = false;
		       return;	    
		     }
		     writeOut(mbCon.getOutputStream(), "mv /opt/kmi/updates/pending/"+updFilelic+" /usr/rock/SMARTSDist/injar/update.jar");
		     if(!waitForPrompt(60, isTelnet)){
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		     }

		   }		   
		  }
		  
			//Remove mergedcustmodules.cfg file...
			writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/mergedcustmodules.cfg");
			Misc.sleep(250);
			if (!waitForPrompt(120, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}

			  writeOut(mbCon.getOutputStream(), "cp /usr/rock/SMARTSDist/injar/config.jar /usr/rock/SMARTSDist/save/factory.jar");
			  writeOut(mbCon.getOutputStream(), "cp /usr/rock/SMARTSDist/injar/config.jar /usr/rock/SMARTSDist/save/user.jar");
			  if(!verifyFileOp("/usr/rock/SMARTSDist/save/", "factory.jar")){
			    postAppFailMsg("Failed to copy factory.jar file.");
			    enableUI();
			    cfgRunning = false;
			    return;			  
			  }
			  if(!verifyFileOp("/usr/rock/SMARTSDist/save/", "user.jar")){
			    postAppFailMsg("Failed to copy user.jar file.");
			    enableUI();
			    cfgRunning = false;
			    return;			  
			  }
                          if(unitType.equals("ICOBI3")) {
                           // 0 generic, 1 top, 2 middle, 3 bottom
                           switch(iCOBI3Type) {
                            case 0:
                             writeOut(mbCon.getOutputStream(), "echo -e \"# Maintained by netconfig\n\nauto lo eth0\n\niface lo inet loopback\n\niface eth0 inet dhcp\n\nauto eth0:1\niface eth0:1 inet static\naddress 192.168.222.245\nnetmask 255.255.255.0\n\n\" > /etc/network/interfaces");
                             break;
                            case 1:
                             writeOut(mbCon.getOutputStream(), "netconfig TOP \"\" static \"192.168.1.33\" 255.255.255.0 1 \"192.168.1.1\" \"\" \"\"");
                             break;
                            case 2:
                             writeOut(mbCon.getOutputStream(), "netconfig MIDDLE \"\" static \"192.168.1.22\" 255.255.255.0 1 \"192.168.1.1\" \"\" \"\"");
                             break;
                            case 3:
                             writeOut(mbCon.getOutputStream(), "netconfig BOTTOM \"\" static \"192.168.1.11\" 255.255.255.0 1 \"192.168.1.1\" \"\" \"\"");
                             break;
                            default:
                             break;
                           }// End of switch.
                           switch(iCOBI3Type) {
                            case 1:
                            case 2:
                            case 3:
			     if(!waitForPrompt(60, isTelnet)){
			      postAppFailMsg(config + " config timed out or failed...");
			      enableUI();
			      cfgRunning = false;
			      return;
		             }
                             writeOut(mbCon.getOutputStream(), "grep -v \" mtu \" /etc/network/interfaces > /run/nfix.tmp; fsunlock; cp /run/nfix.tmp /etc/network/interfaces; fslock");
                             break;
                            default:
                             break;
                           }
                          }
                          else {
                           writeOut(mbCon.getOutputStream(), "echo -e \"# Maintained by netconfig\n\nauto lo eth0\n\niface lo inet loopback\n\niface eth0 inet dhcp\n\nauto eth0:1\niface eth0:1 inet static\naddress 192.168.222.245\nnetmask 255.255.255.0\n\n\" > /etc/network/interfaces");
                          }
			  if(!waitForPrompt(60, isTelnet)){
			   postAppFailMsg(config + " config timed out or failed...");
			   enableUI();
			   cfgRunning = false;
			   return;
			  }
			  writeOut(mbCon.getOutputStream(), "rm /mnt/sysrw/etc/resolv.conf");
			  if(!waitForPrompt(10, isTelnet)){
			   postAppFailMsg(config + " config timed out or failed...");
			   enableUI();
			   cfgRunning = false;
			   return;
			  }
			  writeOut(mbCon.getOutputStream(), "rm /mnt/sysrw/etc/pocreply");
			  if(!waitForPrompt(10, isTelnet)){
			   postAppFailMsg(config + " config timed out or failed...");
			   enableUI();
			   cfgRunning = false;
			   return;
			  }
			  writeOut(mbCon.getOutputStream(), "fslock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
 		  writeOut(mbCon.getOutputStream(), "inetdconf ftp off");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

                  if(!isTelnet) {
 		   writeOut(mbCon.getOutputStream(), "inetdconf telnet off");
		   if(!waitForPrompt(60, isTelnet)){
		     postAppFailMsg(config + " config timed out or failed...");
		     enableUI();
		     cfgRunning = false;
		     return;
		   }
                  }

        	  writeOut(mbCon.getOutputStream(), "pscutoff high");
        	  if(!waitForPrompt(60, isTelnet)){
    		    postAppFailMsg(config + " config timed out or failed...");
    		    enableUI();
    		    cfgRunning = false;
    		    return;
    		  }
		  writeOut(mbCon.getOutputStream(), "rm -rf /data/*");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  writeOut(mbCon.getOutputStream(), "rm -f /usr/rock/SMARTSDist/config/persistent.cfg");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  postAppMsg("Doing initdconfigs and enabling prus...");
		  writeOut(mbCon.getOutputStream(), "initdconfig rock on");		
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  writeOut(mbCon.getOutputStream(), "initdconfig tomcat on");		
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  writeOut(mbCon.getOutputStream(), "initdconfig prus on");		
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
                  postAppMsg("Rebooting device and cleaning up...");
                  if(!isTelnet) {
		   writeOut(mbCon.getOutputStream(), "reboot");
		   if(!waitForPreEvent(900,isTelnet)){
		    if(!isTelnet)
		      GUI.error("Config Failed or timed out after reboot");
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		   }
                  }
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  String plPasswd = "kmi"+sn;
		  writeOut(mbCon.getOutputStream(),"setallpasswds " + plPasswd + " " + plPasswd);
		  if(!waitForDone(60,isTelnet)) {
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;		    
		  }
		  writeOut(mbCon.getOutputStream(), "kmicleanup");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

                  if(isTelnet) {
		   writeOut(mbCon.getOutputStream(), "inetdconf telnet off");
		   if(!waitForPrompt(60, isTelnet)){
		     postAppFailMsg(config + " config timed out or failed...");
		     enableUI();
		     cfgRunning = false;
		     return;
 		  }
                  Misc.sleep(30000);
		  writeOut(mbCon.getOutputStream(), "reboot");
                  }
		  //If the config is ICOBI3, display end note to tech to place colored sticker.
		  if(unitType.equals("ICOBI3")){
		    GUI.info("iCOBI3 config complete.  Please remember to place Top/Middle/Bottom STICKER on the unit.");
		  }
		  postAppSuccessMsg(config+" config complete.");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
	      break;
	  }
	  Misc.sleep(1000);
	} while(System.currentTimeMillis() <= t1 + 5000);
	if(!got){
	  postAppFailMsg("Connection timed out...");
	  enableUI();
	  cfgRunning = false;
	  return;
	}
       } catch (Exception e) {
	enableUI();
	cfgRunning = false;
        postAppFailMsg("Failed to load config.  Error: "+e);
	return;
       }
       enableUI();
       cfgRunning = false;
       postAppSuccessMsg(config+" config complete.");
      }

            // Reads the board info file from the unit and records each board in the config database.

            public boolean getBoardInfo(ConfigFile configFile) {
                boolean allBoardInfoFound = true;
                String tempLine;
                boolean briFound = false;
                Vector kmiboardinfo = new Vector();
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "ls /data/kmitest/");
                    long time = System.currentTimeMillis() / 1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + 5) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("kmiboardinfo.txt")) {
                                    briFound = true;
                                    break;
                                }
                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    if(!briFound) {
                        postAppMsg("No board import file found.");
                        return false;
                    }

                    ConfigFile eConfig = new ConfigFile("EConfigs.cfg");
                    try {
                        eConfig.read();
                    } catch (Exception e) {
                        postAppMsg("Error reading EConfig cfg file.  Please check file.");
                        return false;
                    }
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmiboardinfo.txt");
                    time = System.currentTimeMillis() / 1000;
                    lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + 4) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                kmiboardinfo.add("" + responseVec.elementAt(0));
                                responseVec.removeElementAt(0);
                            }
                        }
                    }

                    String [] bTypes = {"MainBoard", "Processor", "FrontPanel", "SDGPS", "SensorInterface1", "SensorInterface2", "SensorInterface3"};
                    String [] bPartNumbers = {"114260-PL", "811473", "114250-PL", "114255-PL", "114265-PL", "114265-PL", "114265-PL"};
                    for(int i = 0; i < bTypes.length; i++) {
                        String boardType = "";
                        String boardPartNumber = "";
                        String boardState = "";
                        String boardSN = null;
                        String boardDash = "";
                        String boardRev = "";
                        String boardPLRev = "";
                        String boardTestDate = "";
                        String bTypeCompare = bTypes[i];
                        for(int j = 0; j < kmiboardinfo.size(); j++) {
                            tempLine = "" + kmiboardinfo.elementAt(j);
                            if(tempLine.startsWith(bTypeCompare + "_BoardType="))
                                boardType = "" + tempLine.substring(bTypeCompare.length() + 11);

                            if(tempLine.startsWith(bTypeCompare + "_BoardPartNo="))
                                boardPartNumber = "" + tempLine.substring(bTypeCompare.length() + 13);

                            if(tempLine.startsWith(bTypeCompare + "_BoardState="))
                                boardState = "" + tempLine.substring(bTypeCompare.length() + 12);

                            if(tempLine.startsWith(bTypeCompare + "_BoardSerialNo="))
                                boardSN = "" + tempLine.substring(bTypeCompare.length() + 15);

                            if(tempLine.startsWith(bTypeCompare + "_BoardDashNumber="))
                                boardDash = "" + tempLine.substring(bTypeCompare.length() + 17);

                            if(tempLine.startsWith(bTypeCompare + "_BoardRev="))
                                boardRev = "" + tempLine.substring(bTypeCompare.length() + 10);

                            if(tempLine.startsWith(bTypeCompare + "_BoardPLRev="))
                                boardPLRev = "" + tempLine.substring(bTypeCompare.length() + 12);

                            if(tempLine.startsWith(bTypeCompare + "_BoardTestDate="))
                                boardTestDate = "" + tempLine.substring(bTypeCompare.length() + 15);

                        }
                        if(boardSN == null) {
                            postAppMsg("Failed to read board serial number.  Empty.");
                            allBoardInfoFound = false;
                        }
                        else if(boardType.equals("")) {
                            postAppMsg("Failed to read board type.  Empty.");
                            allBoardInfoFound = false;
                        }
                        else if(boardPartNumber.equals("")) {
                            postAppMsg("Failed to read board part number.  Empty.");
                            allBoardInfoFound = false;
                        }
                        else if(!isPlainFileName(boardPartNumber) || !isPlainFileName(boardSN)) {
                            postAppMsg("Invalid board part number or serial number: " + boardPartNumber + ", " + boardSN);
                            allBoardInfoFound = false;
                        }
                        else {
                            postAppMsg("Processing imported board type " + boardType + ",  board serial number " + boardSN + "  Board part number " + boardPartNumber);
                            File Inpro = new File(eConfig.getValue("DataBaseDir") + File.separator+"Boards"+File.separator + boardPartNumber + File.separator+"InProcess"+File.separator + boardSN + ".cfg");
                            if(Inpro.exists()) {
                                postAppMsg("Board type: " + boardType + " with serial number: " + boardSN + " already exists in INPROCESS database.  Please correct.");
                                allBoardInfoFound = false;
                            } else {
                                //Then check to see if this board exists in the shipped board directory
                                File Ship = new File(eConfig.getValue("DataBaseDir") + File.separator+"Boards"+File.separator + boardPartNumber + File.separator+"Shipped"+File.separator + boardSN + ".cfg");
                                if(Ship.exists()){
                                    if(JOptionPane.showConfirmDialog(null, boardType + " board for serial number " + boardSN + " already exists in database.  Overwrite?", "Board Duplicate", JOptionPane.YES_NO_OPTION) == 0) {
                                        ConfigFile cf = new ConfigFile(eConfig.getValue("DataBaseDir") + File.separator+"Boards"+File.separator  + boardPartNumber + File.separator+"InProcess"+File.separator + boardSN + ".cfg");
                                        cf.setValue("BoardType", boardType);
                                        cf.setValue("BoardSerialNo", boardSN);
                                        cf.setValue("BoardPartNo", boardPartNumber);
                                        cf.setValue("BoardDashNumber", boardDash);
                                        cf.setValue("BoardRev", boardRev);
                                        cf.setValue("BoardPLRev", boardPLRev);
                                        cf.setValue("BoardState", boardState);
                                        cf.setValue("BoardTestDate", boardTestDate);

                                        if(boardType.equals("Main Board"))
                                            configFile.setValue("CarrierSerialNo", boardSN);
                                        else if(boardType.equals("Front Panel"))
                                            configFile.setValue("FrontPanelSerialNo", boardSN);
                                        else if(boardType.equals("SD/GPS"))
                                            configFile.setValue("SDSerialNo", boardSN);
                                        else if(boardType.equals("SensorInterface1"))
                                            configFile.setValue("SensorInterface1SerialNo", boardSN);
                                        else if(boardType.equals("SensorInterface2"))
                                            configFile.setValue("SensorInterface2SerialNo", boardSN);
                                        else if(boardType.equals("SensorInterface3"))
                                            configFile.setValue("SensorInterface3SerialNo", boardSN);
                                        else if(boardType.equals("Processor"))
                                            configFile.setValue("CPUBoardSerialNo", boardSN);
                                    }
                                }else{
                                    ConfigFile cf = new ConfigFile(eConfig.getValue("DataBaseDir") + File.separator+"Boards"+File.separator  + boardPartNumber + File.separator+"InProcess"+File.separator + boardSN + ".cfg");
                                    cf.setValue("BoardType", boardType);
                                    cf.setValue("BoardSerialNo", boardSN);
                                    cf.setValue("BoardPartNo", boardPartNumber);
                                    cf.setValue("BoardDashNumber", boardDash);
                                    cf.setValue("BoardRev", boardRev);
                                    cf.setValue("BoardPLRev", boardPLRev);
                                    cf.setValue("BoardState", boardState);
                                    cf.setValue("BoardTestDate", boardTestDate);

                                    if(boardType.equals("Main Board"))
                                        configFile.setValue("CarrierSerialNo", boardSN);
                                    else if(boardType.equals("Front Panel"))
                                        configFile.setValue("FrontPanelSerialNo", boardSN);
                                    else if(boardType.equals("SD/GPS"))
                                        configFile.setValue("SDSerialNo", boardSN);
                                    else if(boardType.equals("SensorInterface1"))
                                        configFile.setValue("SensorInterface1SerialNo", boardSN);
                                    else if(boardType.equals("SensorInterface2"))
                                        configFile.setValue("SensorInterface2SerialNo", boardSN);
                                    else if(boardType.equals("SensorInterface3"))
                                        configFile.setValue("SensorInterface3SerialNo", boardSN);
                                    else if(boardType.equals("Processor"))
                                        configFile.setValue("CPUBoardSerialNo", boardSN);
                                }


                            }

                        }
                    }
                    if(allBoardInfoFound) {
                        postAppMsg("All board information properly imported. ");
                    }
                    else {
                        postAppMsg("Failed to read all board information.");
                    }
                    return allBoardInfoFound;
                } catch (Exception e) {

                    postAppMsg("Error reading board information: " + e);
                    return false;
                }
            }

            // Returns true if the name is a single path component.

            private boolean isPlainFileName(String name) {
                return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
            }

            private boolean sameVersion(String have, String want) {
                return have == null ? want == null : have.equals(want);
            }

            // Retrieves the MainBoard and combined linux versions

            public void getLinuxVersions(int maxWaitTime){
                linuxVer = null; linuxUpdateVersion = null;
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "versions");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + maxWaitTime) {
                        if((System.currentTimeMillis()/1000 >= lastTime + 3)) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "versions");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("KMI Etna2 Arm Filesystem")) {
                                    linuxVer = tempLine.substring(25).trim();
                                }else if(tempLine.contains("KMI Etna2 Update")) {
                                    linuxUpdateVersion = tempLine.substring(16).trim();
                                }
                                responseVec.removeElementAt(0);

                            }
                        }
                    }
                    if(linuxVer != null) {
                        postAppMsg("Versions received.");
                    }
                    else {
                        postAppMsg("Failed to read version information.");
                    }
                } catch (Exception e) {
                    postAppMsg("Failed to read version information: " + e);
                }
            }

            // Retrieves RH firmware and combined linux versions

            public void getVersions(int maxWaitTime){
                linuxVer = null;
                rhVer = null; linuxUpdateVersion = null;
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "versions");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + maxWaitTime) {
                        if(System.currentTimeMillis()/1000 >= lastTime + 3) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "versions");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("KMI Etna2 Arm Filesystem")) {
                                    linuxVer = tempLine.substring(25).trim();
                                }
                                else if(tempLine.contains("KMI Rockhound")) {
                                    rhVer = tempLine.substring(13).trim();
                                }
                                else if(tempLine.contains("KMI Etna2 Update")) {
                                    linuxUpdateVersion = tempLine.substring(16).trim();
                                }
                                responseVec.removeElementAt(0);

                            }
                        }
                    }
                    if(linuxVer != null && rhVer != null) {
                        postAppMsg("Versions received.");
                    }
                    else {
                        postAppMsg("Failed to read version information.");
                    }
                } catch (Exception e) {
                    postAppMsg("Failed to read version information: " + e);
                }
            }

            public boolean getTFTestLog(String serialNum) {

                boolean tfTestLog = true;
                String tempLine;
                boolean tftlFound = false;
                Vector kmiboardinfo = new Vector();
                try {
                    // Check if file exists from Rockhound

                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "ls /data/kmitest/");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + 5) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("kmitftestlog.txt")) {
                                    tftlFound = true;
                                    break;
                                }
                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    if(!tftlFound) {
                        postAppMsg("No tf test log file found.");
                        return false;
                    }

                    // Get the econfigs file

                    ConfigFile eConfig = new ConfigFile("EConfigs.cfg");
                    try {
                        eConfig.read();
                    } catch (Exception e) {
                        postAppMsg("Error reading EConfig cfg file.  Please check file.");
                        return false;
                    }
                    responseVec.clear();

                    // Download the file

                    writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmitftestlog.txt");
                    time = System.currentTimeMillis()/1000;
                    lastTime = time;
                    File file = new File(eConfig.getValue("OptDataBaseDir") + File.separator+"tftestlogs"+File.separator);
                    if(!file.exists())
                        file.mkdirs();
                    File outFile = new File(eConfig.getValue("OptDataBaseDir") + File.separator+"tftestlogs"+File.separator + "Unit_" + serialNum + "_" + System.currentTimeMillis());
                    BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
                    while(System.currentTimeMillis()/1000 <= time + 4) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                out.write("" + responseVec.elementAt(0));
                                out.newLine();
                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    out.close();
                    return true;
                } catch (Exception e) {

                    postAppMsg("Error reading board information: " + e);
                    return false;
                }
            }

            // Gets calibration variables from Etna.
            
            public boolean getINITCalibration() {
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmicalibration.txt");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    boolean getCalibration = false;
                    StringTokenizer st;
                    ConfigFile cf = new ConfigFile("/temp/calibrationextras.cfg");
                    while(System.currentTimeMillis()/1000 <= time + 10) {
                        if((System.currentTimeMillis()/1000 >= lastTime + 3) && !getCalibration) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmicalibration.txt");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.startsWith("DACScaleFactor")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }
                                if(tempLine.startsWith("DACOffset")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }
                                if(tempLine.startsWith("ADCScaleFactor")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }
                                if(tempLine.startsWith("ISysCorr")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }

                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    if(!getCalibration)
                        return false;
                } catch (Exception e) {
                    postAppMsg("Failed to read calibration values...: " + e);
                    return false;
                }
                return true;
            }

            public boolean getCalibrationExtras(Vector calibrationExtras) {
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /usr/rock/SMARTSDist/calibrationextras.cfg");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    boolean getCalibration = false;
                    StringTokenizer st;
                    while(System.currentTimeMillis()/1000 <= time + 10) {
                        if((System.currentTimeMillis()/1000 >= lastTime + 3) && !getCalibration) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "cat /usr/rock/SMARTSDist/calibrationextras.cfg");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);

                                st = new StringTokenizer(tempLine, "=");

                                if(!tempLine.startsWith(";") && !tempLine.startsWith("#") && st.countTokens() == 2) {
                                    calibrationExtras.add(st.nextToken() + "=" + st.nextToken());
                                    getCalibration = true;
                                }

                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                } catch (Exception e) {
                    postAppMsg("Failed to read calibration values...: " + e);
                    return false;
                }
                return true;
            }

            // Retrieves the hardware ID from the processor

            public void getHWId(){
                hwID = null;
                hwIDExtended = null;
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /proc/kmiuid");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + 30) {
                        if(System.currentTimeMillis()/1000 >= lastTime + 5) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "cat /proc/kmiuid");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            // Stop at the first line that yields an ID
                            while(!responseVec.isEmpty() && hwIDExtended == null) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("KUID=")) {
                                    hwID = tempLine.substring("KUID=".length()).trim();
                                    hwIDExtended = hwID;
                                    while(hwIDExtended.length()< 12){
                                        hwIDExtended = '0' + hwIDExtended;
                                    }
                                }
                                responseVec.removeElementAt(0);
                            }

                            if(hwIDExtended != null) {
                                postAppMsg("HW ID: " + hwIDExtended);
                                //Now convert to MAC address.
                                macAddr = hwIDExtended.substring(10, 12) + hwIDExtended.substring(8, 10) + hwIDExtended.substring(6, 8) + hwIDExtended.substring(4, 6) + hwIDExtended.substring(2, 4) + hwIDExtended.substring(0, 2);
                                postAppMsg("MAC addr: " + macAddr);
                                return;
                            }
                        }
                    }
                    postAppMsg("Failed to read hardware ID");
                } catch (Exception e) {
                    postAppMsg("Failed to read SN or IP: " + e);
                }
            }
         private final EConfigFrame configFrame;

         loadConfig(EConfigFrame eframe)
         {
           this.configFrame=eframe;
         }
         
       public boolean verifyFileOp(String filename, String extMsg)
       {
         String s1 = "";
         long secs;
         try
         {

           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(), "ls "+filename);
           secs = System.currentTimeMillis()/1000;
           while(System.currentTimeMillis()/1000 <= secs+10)
           {
             if(configFrame.responseVec.isEmpty()) {
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = "" + configFrame.responseVec.elementAt(0);
                 if (s1.contains(extMsg))
                 {
                   return true;
                 } else {
                   configFrame.responseVec.removeElementAt(0);
                 }
             }
           }
         }
         catch(Exception e){
           return false;
         }
         return false;
       }

       public boolean verifyFile(String filename, String extMsg)
       {
         try
         {
           String s1 = "";
           long secs;

           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(), "ls "+filename);
           secs = System.currentTimeMillis()/1000;
           while(System.currentTimeMillis()/1000 <= secs+10)
           {
             if(configFrame.responseVec.isEmpty()) {
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = "" + configFrame.responseVec.elementAt(0);
                 if (s1.contains(extMsg))
                 {
                   return true;
                 } else {
                   configFrame.responseVec.removeElementAt(0);
                 }
             }
           }
           configFrame.postAppMsg("Failed to verify file transfer of file: "+extMsg);
           return false;
         }
         catch(Exception e){
             configFrame.postAppMsg("Failed to verify file transfer of file: "+extMsg+" Exception: "+e);
           return false;
         }
       }
       
       public void getSN()
       {
         String s1;
         long sec1;
         
         sn = null;
         try
         {
           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(),"fddisplay");
           sec1 = System.currentTimeMillis()/1000;
           long sec2 = sec1;

           while(System.currentTimeMillis()/1000 <= sec1+5)
           {
             // resend the request every 5 seconds
             if(System.currentTimeMillis()/1000 >= sec2+5){
               sec2 = System.currentTimeMillis()/1000;
               writeOut(configFrame.mbCon.getOutputStream(),"fddisplay");
             }
             if(configFrame.responseVec.isEmpty()) {
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = (" " + configFrame.responseVec.elementAt(0)).trim();
                 if (s1.contains("UnitTagNo="))
                 {
                     sn = s1.substring(10).trim();
                 }
                 configFrame.responseVec.removeElementAt(0);
                 if(sn != null) {
                     configFrame.postAppMsg("SN get success");
                     return;
                 }
             }
           }
         configFrame.postAppMsg("Failed to read SN or IP");
         return;
         }
         catch(Exception e){
           configFrame.postAppMsg("Failed to read SN or IP: "+e);
           return;
         }
       }
       
       public void getIP()
       {
         String s1;
         long sec1;
         
         sn = null;
         ipAddr = null;
         try
         {
           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(), "ifconfig eth0 | grep \"inet addr\"");
           sec1 = System.currentTimeMillis()/1000;
           long sec2 = sec1;

           while(System.currentTimeMillis()/1000 <= sec1+30)
           {
             // resend the request every 5 seconds
             if(System.currentTimeMillis()/1000 >= sec2+5){
               sec2 = System.currentTimeMillis()/1000;
               writeOut(configFrame.mbCon.getOutputStream(),"ifconfig eth0 | grep \"inet addr\"");
             }
             if(configFrame.responseVec.isEmpty()) {
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = (" " + configFrame.responseVec.elementAt(0)).trim();
                 if (s1.contains("inet addr:"))
                 {
                     ipAddr = s1.substring(10, s1.indexOf("Bcast")-1);
                   
                 }
                 configFrame.responseVec.removeElementAt(0);
                 if(ipAddr != null) {
                     configFrame.postAppMsg("IP get success");
                     return;
                 }
             }
           }
         configFrame.postAppMsg("Failed to read SN or IP");
         return;
         }
         catch(Exception e){
           configFrame.postAppMsg("Failed to read SN or IP: "+e);
           return;
         }
       }
       
       public boolean ftpAFile(String fname, String verify, String ftpFile)
       {
           try
           {
             boolean debug = true;
             boolean success = true;
             for(int i = 0; i < 3; i++) // retry loop of 3
             {
               SystemCall.run("ftp -s:\\temp\\ftp.txt "+fname,debug);

               if(debug) configFrame.postAppMsg("Sending cmd: ftp -s:\\temp\\ftp.txt "+fname);
               if(verifyFile(verify,ftpFile)) return true;

               success = false;
             }
             return success;
           }
           catch(Exception e)
           {
             configFrame.postAppMsg("Exception writing ftp file: "+e);
             return false;
           }
           finally
           {
             // the script holds the units' root password
             new File("\\temp\\ftp.txt").delete();
           }
       }
       
       public void writeOut(OutputStream os, String msg) throws Exception
       {
         os.write(msg.getBytes());
         os.write('\r');
         os.flush();
       }
       
       public boolean waitForPreEvent(int seconds, boolean debug)
       {
           int s;
           s=0;
           long sec1, lastRequest;
           String s1="";

           if(configFrame.mbCon ==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   if (s1.contains("Pre-Event buffer ready")) {
                       return true;
                   } else if(s1.contains("Invalid authorization") || s1.contains("Authorization MD5 error") || s1.contains("Mismatched unit type")) {
                       return false;
                   } else {
                       configFrame.responseVec.removeElementAt(0);
                   }
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }
       
       public boolean waitForRockhound(int seconds, boolean debug)
       {
           int s;
           s=0;
           long sec1, lastRequest;
           String s1="";

           if(configFrame.mbCon ==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   if (s1.contains("Northwind Rockhound Software") || s1.contains("Starting Northwind Rockhound")) {
                       return true;
                   } else {
                       configFrame.responseVec.removeElementAt(0);
                   }
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }
       
       public boolean waitForDone(int seconds, boolean debug)
       {
           int s;
           s=0;
           long sec1, lastRequest;
           String s1="";
           boolean working = false;

           if(configFrame.mbCon==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
               configFrame.mbCon.getOutputStream().write(13);           
               
               configFrame.mbCon.getOutputStream().flush();

             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   if (s1.contains("Working...")) {
                       working = true;
                   } else if (s1.contains("Done")) {
                       Misc.sleep(3000);
                       return working;
                   }
                   configFrame.responseVec.removeElementAt(0);
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }
       
       public boolean waitForPrompt(int seconds, boolean jb1)
       {
           long sec1, lastRequest;
           String s1="";
           boolean login=false;

           if(configFrame.mbCon ==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
                configFrame.mbCon.getOutputStream().write(13);
                configFrame.mbCon.getOutputStream().flush();

             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   if (s1.contains("#")) {
                       return true;
                   } else if (s1.contains("login:") && !login) {
                       login = true;
                       configFrame.postAppMsg("Logging in");
                       String username = "";
                       if(jb1)
                           username = "root";
                       else
                           username = "root";
                       byte[] user = username.getBytes();
                      
                           configFrame.mbCon.getOutputStream().write(user);
                           
                      
                       configFrame.mbCon.getOutputStream().write('\r');
                       configFrame.mbCon.getOutputStream().flush();
                       Misc.sleep(1000);

                   } else if(s1.contains("Password:")) {
                       byte[] user = "PASSWORD_PLACEHOLDER".getBytes();
                       
                           configFrame.mbCon.getOutputStream().write(user);
                           
                       
                       configFrame.mbCon.getOutputStream().write('\r');
                       configFrame.mbCon.getOutputStream().flush();
                       Misc.sleep(1000);
                   }
                   configFrame.responseVec.removeElementAt(0);
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }

        }// END loadConfig
       
       public static class unitConnection extends Thread {
         OutputStream os = null;
         InputStream is = null;
         boolean isTelnet = false;
         volatile boolean stop = false;
         boolean running = false;
         private final EConfigFrame configFrame;

         public void unitConnection() {}

         public unitConnection (EConfigFrame eframe, DataConnection mbCon, boolean telnet)
         {
             this.configFrame=eframe;
             isTelnet = telnet;
             this.configFrame.mbCon = mbCon;
         }

         int getTelnetByte(DataConnection dcon)
         {
           try
           {
             if(dcon.getInputStream().available() > 0)
               return dcon.getInputStream().read();
             return -1;
           }
           catch(IOException e){
             return -1;
           }
         }
         
         boolean sendTelnetByte(DataConnection dcon, int byt)
         {
           try
           {
             dcon.getOutputStream().write(byt);
             return true;
           }
           catch(IOException e){
             return false;
           }
         }

         boolean dataAvailable(DataConnection dcon)
         {
           try
           {
             if(dcon.getInputStream().available() > 0)
               return true;
             else
               return false;
           }
           catch(IOException e){
             return false;
           }
         }
         
         DataConnection waitForConnection()
         {
           try
           {

             configFrame.postAppMsg("Creating Connection...");
             configFrame.mbCon.connect();

             if(isTelnet) {
               waitSomething(configFrame.mbCon,40);
               if(configFrame.mbCon.isConnected()){
                 // refuse every telnet option the host asks for (IAC DO x -> IAC WONT x)
                 while(true){
                   waitSomething(configFrame.mbCon,20);
                   if(getTelnetByte(configFrame.mbCon) != 255)
                     break;
                   waitSomething(configFrame.mbCon,20);
                   if(getTelnetByte(configFrame.mbCon) == 253){
                     waitSomething(configFrame.mbCon,20);
                     int rtn = getTelnetByte(configFrame.mbCon);
                     sendTelnetByte(configFrame.mbCon,255);
                     sendTelnetByte(configFrame.mbCon,252);
                     sendTelnetByte(configFrame.mbCon,rtn);
                   } else {
                     getTelnetByte(configFrame.mbCon);
                   }
                 }
               }
             }
           }
           catch(Exception e)
           {
             Misc.sleep(2000);
             configFrame.postAppMsg("EConfig failed to connect to host. Error: "+e);
             configFrame.mbCon.disconnect();
             return null;
           }
           return configFrame.mbCon;
         }
         
         boolean waitSomething(DataConnection dcon, int secs)
         {
           for(int i=0;i<secs*10;i++)
           {
             if(dataAvailable(dcon))
               return true;
             Misc.sleep(100);
           }
           return false;
         }

         public void interrupt()
         {
             stop = true;
         }

         public void continueSerial()
         {
             stop = false;
         }

         public boolean isRunning()
         {
           return running;
         }
         
         public void run()
         {
             while(true) {
                 Misc.sleep(20);
                 if(configFrame.eTermFrame != null && configFrame.eTermFrame.isShowing())
                     continue;
                 if(stop)
                     break;
                 running = true;
                 String serialAppendStr = "";
                 String s = "";
                 try
                 {
                   if(configFrame.mbCon == null || !configFrame.mbCon.isConnected())
                   {
                     configFrame.mbCon = waitForConnection();
                     if(configFrame.mbCon == null)
                     {
                       running = false;
                       return;
                     }
                     os = configFrame.mbCon.getOutputStream();
                     is = configFrame.mbCon.getInputStream();
                   }
                   Misc.sleep(100);
                   while(!configFrame.mbCon.isTxReady())
                       Misc.sleep(20);
                   while (is.available() > 0) { // while bytes waiting
                     int c = is.read();
                     // split lines on CR/LF; prompts arrive without a line end
                     switch (c) {
                         case 10:
                         case 13:
                             if(!serialAppendStr.equals("")) {
                                 configFrame.postUnitMsg(serialAppendStr);
                                 if(configFrame.cfgRunning) {
                                     s = "" + serialAppendStr;
                                     configFrame.responseVec.add(s);
                                 }
                                 serialAppendStr = "";
                             }
                             break;
                         default:
                             serialAppendStr = serialAppendStr + (char) c;
                             if (serialAppendStr.contains("login:") || serialAppendStr.contains("Password:") || serialAppendStr.endsWith("#")) {
                                 configFrame.postUnitMsg(serialAppendStr);
                                 if(configFrame.cfgRunning) {
                                     s = "" + serialAppendStr;
                                     configFrame.responseVec.add(s);
                                 }
                                 serialAppendStr = "";
                             }
                             break;
                     }
                   }
                 }
                 catch(Exception e)
                 {
                   configFrame.postAppMsg("Failed to Connect to unit: "+e);
                   if(configFrame.mbCon.isConnected())
                     configFrame.mbCon.disconnect();
                   running = false;
                   return;
                 }
             }
             if(configFrame.mbCon.isConnected())
                 configFrame.mbCon.disconnect();
             running = false;
         }
       }

       public static class databaseSync extends Thread
       {
         long startTime;
         private final EConfigFrame configFrame;

         public databaseSync(EConfigFrame eframe)
         {
           this.configFrame=eframe;
           startTime = 0;
         }

         public void databaseSync() {}
             
         public void run()
         {
           String dbPath = "", s="";
           startTime = System.currentTimeMillis()/1000;
           File fcfg = new File("EConfigs.cfg");
           ConfigFile cfg = new ConfigFile("EConfigs.cfg");
           
           try
           {
             if(fcfg.exists())
               cfg.read();
             else
               fcfg.createNewFile();
           }
           catch(Exception e){configFrame.postAppMsg("Error reading cfg file.  Please check file.");}
           dbPath = cfg.getValue("DataBaseDir","\\");
           configFrame.moduleDb = cfg.getValue("ModuleDataBase","epimodule.mdb");
           
           File epiCopy = new File(configFrame.moduleDb);
           File epiTemp = new File("/temp/epimodule.mdb");
           File tempFolder = new File ("/temp/");
           tempFolder.mkdirs();
           
           try
           {
             if (!epiCopy.exists()) {
                 GUI.error("Module database file at " + configFrame.moduleDb + " does not exist!  Please check and restart program...");
                 return;
             }
             if(!epiTemp.exists()) {
                 GUI.floater("Please wait... Syncing module database...");
                 configFrame.disableUI();
                 FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
                 GUI.floater("Sync complete.");
                 Misc.sleep(1000);
                 configFrame.enableUI();
                 GUI.floater(null);
             } else if(epiCopy.lastModified() > epiTemp.lastModified() || epiCopy.length() != epiTemp.length()){
               GUI.floater("Please wait... Syncing module database...");
               configFrame.disableUI();
               FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
               GUI.floater("Sync complete.");
               Misc.sleep(1000);
               configFrame.enableUI();
               GUI.floater(null);
             }
           }
           catch(Exception e) {
             GUI.error("Failed to copy module database file.  Error: "+e);
           }
           while(true)
           {
             try
             {
               if(System.currentTimeMillis()/1000 > startTime+(60*60)) { //update database every hour.
                 if(!configFrame.cfgRunning) { // don't modify database while configing
                   startTime = System.currentTimeMillis()/1000;
                   if (!epiCopy.exists()) {
                       GUI.error("Module database file does not exist!  Please check and restart program...");
                       return;
                   }
                   if(!epiTemp.exists()) {
                       GUI.floater("Please wait... Syncing module database...");
                       configFrame.disableUI();
                       FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
                       GUI.floater("Sync complete.");
                       Misc.sleep(1000);
                       configFrame.enableUI();
                       GUI.floater(null);
                   } else if(epiCopy.lastModified() > epiTemp.lastModified() || epiCopy.length() != epiTemp.length()){
                       GUI.floater("Please wait... Syncing module database...");
                       configFrame.disableUI();
                       FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
                       GUI.floater("Sync complete.");
                       Misc.sleep(1000);
                       configFrame.enableUI();
                       GUI.floater(null);
                   }
                 }
               }

             }
             catch(Exception e) {
               GUI.error("Failed to copy module database file.  Error: "+e);
             }
             Misc.sleep(300*1000);
           }
         }
       }
    }
}
