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

public class EConfig
{
    public EConfig ( String[ ] passedArgs ) {
        // Generate a frame and pass our instance to it.
        EConfigFrame frame = new EConfigFrame (this);
        // The constructor only records the owner. All window building, config loading and the
        // startup self-update happen in this same-named method, so it has to be called once after
        // construction.
        frame.EConfigFrame(passedArgs);
    }

    public static void main(String[] args) {
     new EConfig(args);
    }

    public static class EConfigFrame implements ActionListener {
        private final EConfig owner;

        // define variables
        String VERSION = "1.62";
        String _scriptVer = "";
        ConfigFile cfg = null;
        Vector results = new Vector();
        String frontPanelPN    = "114250-PL";
        String sdBoardPN       = "114255-PL";
        String cpuBoardPN      = "811473";
        String carrierBoardPN  = "114260-PL";
        String sensorBoardPN   = "114265-PL";
        String epiModulePN     = "110300-PL";
        String units[]         = null;
        String unitType        = "NA";
        Vector unitsVector     = null;
        int GENERIC            = 0;
        int TOP                = 1;
        int MIDDLE             = 2;
        int BOTTOM             = 3;
        int iCOBI3Type         = GENERIC;
        int INIT               = 1;
        int ATE                = 2;
        int SHIP               = 3;
        int TESTUPDATE         = 4;
        int TEST_NOT_FOUND     = 0;
        int TEST_FAILED        = 1;
        int UNABLE_TO_CONNECT  = 3;
        DefaultListModel model = new DefaultListModel ();
        /**
         * Paths are built by appending folder names to this value, so it keeps a trailing
         * backslash.
         */
        String databaseDir     = "\\";
        String optDataBaseDir  = "\\opt\\";
        String comPort         = "COM1";
        int baudRate           = 115200;
        String moduleDb       = "\\";
        String dbFileName      = "";
        String currentUnitName = "";
        boolean isCurrentConfigTelnet = false;
        /**
         * 13 is the ASCII carriage return.
         */
        int cr                 = 13;
        EConfigTerminalFrame eTermFrame = null;
        unitConnection reqThread        = null;
        int DROPDOWN_SELECTION = 1;
        DataConnection Con = null;
        boolean cancelCheck = false;
        int curThread = 0;
        OutputStream os = null;
        InputStream is = null;
        Vector responseVec = new Vector ();
        boolean updateFirmware = true;
        JMenuItem helpAbout = new JMenuItem ("About");
        JMenuItem closeProgram = new JMenuItem ("Close");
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
        String localCfgName       = "EConfigs.cfg";
        String lanTestCfgName     = "";
        String logFilePath        = "";
        String stationName        = "Station 00";

        public EConfigFrame (EConfig passedConfig) {
            // Set our owner to the EConfig frame.
            owner = passedConfig;
        }

        public void EConfigFrame(String[ ] args) {
            File file = null;
            // This local hides the cfg field, so the field is not filled here.
            ConfigFile cfg = null;

            // Read the local config file, creating it if it doesn't exist
            file = new File("EConfigs.cfg");
            cfg = new ConfigFile("EConfigs.cfg");

            // A missing file is created empty, and the getters below then fall back to their
            // defaults. For example, the baud rate defaults to 115200 and the port to COM1.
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
            databaseDir = cfg.getValue("DataBaseDir", "\\");
            moduleDb    = cfg.getValue("ModuleDataBase", "epimodule.mdb");
            // Only the last path component is kept. With the default "epimodule.mdb" this is the
            // same string.
            dbFileName = new File (moduleDb).getName ();

            // Get a handle of the frame and set up all the menus.
            help.add (helpAbout);
            mfile.add (closeProgram);
            // This local hides the field of the same name. The field frame, used as the parent for
            // the parameter editor and the ship dialog, is not this window.
            JFrame frame = new JFrame("EConfig");
            frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
            frame.setLocation (450,250);
            frame.setResizable(true);
            fname = FileUtil.getResourceFile(getClass().getResourceAsStream("EConfig.gif"), "EConfig.gif");
            frame.setIconImage (Toolkit.getDefaultToolkit ().getImage (fname));
            unitLog           = new JTextArea (17, 50);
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
            toolBar.add (settingsButton);
            toolBar.add (initConfigButton);
            toolBar.add (ateConfigButton);
            toolBar.add (shipConfigButton);
            toolBar.add (uploadTestButton);
            toolBar.setFloatable (false);

            unitLog.setEditable(false);
            unitLog.setBackground(Color.LIGHT_GRAY);
            eConfigMsgs.setEditable(false);
            eConfigMsgs.setBackground(Color.LIGHT_GRAY);
            toolbarPanel.setSize(200,30);
            toolbarPanel.add(toolBar);

            // Add everything to the main panel
            mainPanel.add (toolbarPanel);
            menuBar.add (mfile);
            menuBar.add (help);
            mainPanel.add (menuBar);
            mainPanel.add (eConfigMsgsPanel);
            mainPanel.add (unitMsgsPanel);

            // Finally link all the panes together.
            frame.setJMenuBar (menuBar);
            frame.add(mainPanel);
            frame.setSize (new Dimension (750, 750));
            // initGUI posts the startup lines, so it must run after eConfigMsgs was replaced
            // above, or the lines go to a text area that is never shown.
            initGUI();

            /* ADD THE ACTION LISTENERS */
            settingsButton.addActionListener (this);
            terminalButton.addActionListener (this);
            initConfigButton.addActionListener (this);
            ateConfigButton.addActionListener (this);
            shipConfigButton.addActionListener (this);
            uploadTestButton.addActionListener (this);

            helpAbout.addActionListener (this);
            helpAbout.addActionListener (new ActionListener ( ) {
                public void actionPerformed (ActionEvent e) {
                    GUI.info ("Developed using Kestrel, Python, and a dash of C\n" +
                            "Build Version: "+ VERSION);
                }
            });

            closeProgram.addActionListener (new ActionListener ( ) {
                        public void actionPerformed (ActionEvent e) {
                            System.exit (0);
                        }
                    });

            // The window is shown before the update check, so it may appear briefly and then close
            // when an update is applied.
            frame.setVisible(true);

            // For self updating... check the distro directory on the Latest EConfig directory,
            // If the file is newer, copy it to the current folder.
            File currentEConfig = new File ("EConfig.jar");
            // databaseDir is joined to subfolder names without a separator, so the configured
            // value must end in a backslash. With the default "\\" this resolves against the root
            // of the current drive.
            File distroEConfig = new File (databaseDir + "Latest EConfig\\EConfig.jar");
            // lastModified is 0 for a missing file. So a missing distro jar never triggers an
            // update, while a missing local EConfig.jar always does if the distro copy exists.
            if (distroEConfig.lastModified() >  currentEConfig.lastModified()) {
                try {
                    // On a successful copy, the batch file is run and the process exits, so the
                    // database sync below only starts when no update was applied. A failed copy is
                    // only printed to stdout and startup continues.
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
            eConfigMsgs.append("\n" + msg);
            try {
                // Moving the caret to the start of the last line scrolls the pane to the newest
                // message. A bad offset is ignored.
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
            String outMsg = null;
            // The results entry carries the unit name and outcome, e.g. "UNIT7: SUCCESS done", but
            // the log pane shows only the bare message.
            outMsg = currentUnitName + ": SUCCESS " + msg;
            results.add (outMsg);
            eConfigMsgs.append("\n" + msg);
            try {
                eConfigMsgs.setCaretPosition (eConfigMsgs.getLineStartOffset(eConfigMsgs.getLineCount( ) - 1));
            } catch (Exception badLocation2) {
                // end of text...
            }
            // This blocks the caller, polling every 20 ms until reqThread reports it has stopped.
            // There is no timeout.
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
            String outMsg = null;
            // Same as the success path, but the results entry is tagged FAIL. The request thread
            // is stopped the same way.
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
            unitLog.append("\n" + msg);
            try {
                unitLog.setCaretPosition (unitLog.getLineStartOffset(unitLog.getLineCount( ) - 1));
            } catch (Exception badLocation2) {
                // end of text...
            }
        }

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

            // The config is reread so that edits made in the parameter editor take effect here.
            // The config buttons reuse comPort and baudRate as last read at startup or here.
            baudRate   = cfg.getInt("BaudRate", 115200);
            comPort    = cfg.getValue("ComPort", "COM1");
            logPath = FileUtil.fixPath("/logs");

            // add separator if needed
            if (!logPath.endsWith (File.separator)) {
                logPath += File.separator;
            }

            // Connect to the host unit.
            try {
                // Any running request thread is stopped first, so it does not share the serial
                // line with the terminal.
                if (reqThread != null) {
                    reqThread.interrupt();
                    while (reqThread.isRunning( )) {
                        Misc.sleep(20);
                    }
                }
                // A port object is created only when none exists. The config buttons replace sp,
                // so later terminals reuse the port from the last config run.
                if (sp == null) {
                    sp = new SimpleSerialPort (comPort, baudRate, "8N1S");
                    mbCon = sp;
                }
                postAppMsg("Connecting...");
                if (!mbCon.isConnected ()) {
                    mbCon.connect ();
                }
            } catch (Exception e) {
                // The floater stays up for two seconds and then clears. This runs on the calling
                // thread, which is the event thread when started from the button.
                GUI.floater("EConfig failed to connect to host. Error: " + e);
                Misc.sleep(2000);
                GUI.floater(null);
                postAppMsg("EConfig failed to connect to host. Error: " + e);
            }

            // Continue with the connection
            postAppMsg("Opening terminal session");
            Misc.sleep (1000);

            // The session title is the port and rate, e.g. "COM1:115200". The terminal opens even
            // if the connect above failed.
            eTermFrame = new EConfigTerminalFrame(comPort + ":" + baudRate, null);
            eTermFrame.beginSession (mbCon);

        }

        /**  actionPerformed
         *
         *  @param e
         */
        public void actionPerformed (ActionEvent e) {
            if (e.getSource ( ) == settingsButton) {
                String parameterFileName = "EConfigParams.ped";
                String configFileName    = "EConfigs.cfg";
                String title             = "Parameter Editor";

                File file = new File(configFileName);
                ConfigFile cfg = null;
                try {
                    // The file is created first so the read does not fail on a first run. Any
                    // error is shown and the editor is not opened.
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
                // 0 is the Yes answer. A fresh port object replaces sp, results is cleared so it
                // holds only this run's lines, and the load runs on its own thread.
                if (result == 0) {
                    sp = new SimpleSerialPort (comPort, baudRate, "8N1S");
                    SimpleSerialPort host = sp;
                    loadConfig configLoader = null;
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
                // Unlike the other config buttons, this message is posted before the user
                // confirms.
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
                    configLoader = new loadConfig(this, TESTUPDATE, host, false);
                    configLoader.start();
                }
                else {
                    postAppMsg("Test Package Update cancelled...");
                }
                    } else if (e.getSource ( ) == shipConfigButton) {
                // Forcing updateFirmware true makes shipConfig ask Batch or Single. When it is
                // false, batch discovery starts without any dialog.
                updateFirmware = true;
                shipConfig( );
            }
        }

        //  shipConfig
        public void shipConfig( ) {
            postAppMsg("Starting SHIP config...");
            Object[ ] options = { "Batch", "Single", "Cancel" };
            int result = -1;
            if (updateFirmware) {
                // The answers map by option index: 0 Batch, 1 Single, 2 Cancel, which is the
                // default. Closing the dialog returns -1, which falls through to the final return.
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
            // This left-pads with zeros to at least four characters. For example, 7 becomes
            // "0007", while 12345 is returned unchanged.
            String no = "" + num;
            while (no.length() < 4) {
                no = "0" + no;
            }
            return no;
        }

        /**
         * This returns an empty string when a sheet already exists, null when no test data is
         * found under ETNA2 or testarchive, and otherwise the created sheet. Read errors propagate
         * to the caller.
         */
        public String generateTCSheet (String unitName, String rockIpAddress) throws Exception {
            String fname = null;
            File file = null;
            ConfigFile cfg = new ConfigFile("EConfigs.cfg");

            cfg.read();
            // This overwrites the databaseDir field, so later path building anywhere in the frame
            // uses this value.
            databaseDir = cfg.getValue("DataBaseDir");
            fname = toTCSFilename(databaseDir + "TCSheets", unitName);
            file = new File(fname);

            String tcSheet = "";

            if (!file.exists()) {
                cfg = new ConfigFile(toCfgFilename(databaseDir + "InProcess", unitName));
                cfg.read();
                cfg.getValue("RockUnitBaseType", "ETNA2");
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
    }
}
