/*
 * A Swing application that drives a leak tester device over a socket connection and logs each test
 * result to a CSV file. On first run it asks for a station name, a test configuration file, a log
 * file and the device IP, then syncs those values with a per-user settings file through initGUI.
 * Product names come from lines starting with "." in the configuration file, and ";" lines under a
 * product are shown as test details. Pressing Run stops the checkConnection status poller and
 * starts a runTest thread, which sends the selected product's lines to the device, each ending in
 * "]", and writes a CSV row whenever an "SRP" line returns a result. The UI and all the nested
 * threads share the frame's fields through an ltf reference; before a poller is replaced, it is
 * stopped and awaited through its endThread/threadDone handshake.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * Holds the frame class; its constructor builds a LeakTesterFrame and immediately calls that
 * frame's setup method.
 */
public class LeakTester {
    /**
     * Every button, both menu items and the product drop-down register this object as their
     * listener, and actionPerformed dispatches on the event source. The nested thread classes read
     * and write these fields directly through their ltf reference.
     */
    public static class LeakTesterFrame implements ActionListener {
        // <editor-folder defaultstate="collapsed" desc="Application Members">
        String VERSION, _scriptVer; 
        /**
         * IP and PORT are the target of every SimpleSocket that connectToTester creates; PORT is
         * set to 23 in the constructor and IP is replaced from the settings file or the user's
         * input.
         */
        String IP;
        /**
         * curThread gates the "Please Wait" floater in connectToTester, which is shown only while
         * it is 0; the reconnect handlers reset it to 0.
         */
        int PORT, curThread;

        /**
         * Captured from Con after a successful connect; beginTest instead calls
         * Con.getOutputStream and Con.getInputStream on each use.
         */
        OutputStream outputStream; InputStream inputStream;

        /**
         * Con is the live device connection, replaced by a new SimpleSocket on each
         * connectToTester call and disconnected by the reconnect handlers.
         */
        DataConnection Con;
        /**
         * Set to null in the constructor; setup and initGUI each work with a local ConfigFile of
         * the same name.
         */
        ConfigFile cfg;

        /**
         * The current status poller. Any code that replaces it first calls stopMe and then spins
         * on threadDone, so only one poller updates the status label at a time.
         */
        checkConnection conThread;
        JFrame frame;
        JMenu mfile, help;
        JMenuItem helpAbout, closeProgram;
        JPanel toolbarPanel, mainPanel;
        JPanel testSelectionPanel, productSelection, testParameters;
        JPanel testerInitials, serialNumberEntry, parameterDisplay, runPanel;
        JButton connectButton, saveParameters, runButton;
        JButton refreshConnection, logFileOpen, cancelTest;
        JToolBar toolBar; JMenuBar menuBar; JFileChooser fchooser;
        JLabel productLabel, testerLabel, serialNumberLabel;
        JLabel connectStatus, testTypeLabel;
        JTextField serialField, testerField; JTextArea paramDisplayField;

        /**
         * productDropDown is replaced in setup by a combo box filled from loadTests; testType is
         * filled from testTypeArray.
         */
        JComboBox productDropDown, testType;
        /**
         * Set by the cancel button and checked by beginTest between configuration lines;
         * runTest.run clears it after each test.
         */
        boolean testCancelled;

        //Misc
        String fname = "", userInitials, serialNumber;
        String[] productArray, testTypeArray;
        /**
         * Numeric modes and codes set in the constructor; loadTests reads the configuration only
         * when its mode equals INIT.
         */
        int TEST_FAILED, TEST_NOT_FOUND, UNABLE_TO_CONNECT, INIT, DROPDOWN_SELECTION;
        // paths

        String stationName, logFilePath, localCfgName, lanTestCfgName;
        /**
         * Shared reader over lanTestCfgName. loadTests, the drop-down handler and beginTest each
         * open a fresh reader here and close it when they finish.
         */
        BufferedReader testCfg;
        /**
         * Maps each setter command in cmds to the command that reads its current value back.
         * beginTest looks it up before writing a value, so it must be filled, which setup does
         * before any test can run.
         */
        HashMap reads;
        /**
         * Prefixes tested in array order by beginTest; the first prefix that a configuration line
         * starts with decides how that line is handled.
         */
        String[] cmds;

        /**
         * Prefixes for the status label text. CONNECTED stays empty until setup assigns it, and
         * checkConnection appends IP to it.
         */
        String NOT_CONNECTED, CONNECTED;
        Font font;
        Vector guiParts;
        DataConnection con;
        /**
         * Back reference to the owning LeakTester instance.
         */
        private final LeakTester tester;
        // </editor-folder>

        /**
         * Initializes the frame's members; the GUI itself is built by
         * LeakTesterFrame(String[]).
         */
        public LeakTesterFrame(LeakTester tester) {
            this.tester = tester;
            VERSION = "1.1.6";
            _scriptVer = "";
            cfg = null;

            // <editor-folder desc="Definitions & Constants">
            TEST_NOT_FOUND = 0; TEST_FAILED = 1; UNABLE_TO_CONNECT = 3;
            INIT = 0; DROPDOWN_SELECTION = 1;

            // No connection exists until setup calls connectToTester; cancelCheck and curThread
            // start cleared.
            Con = null; cancelCheck = false; curThread = 0;

            outputStream = null; inputStream = null;

            helpAbout = new JMenuItem("About");
            closeProgram = new JMenuItem("Close");
            testCfg=null;  testCancelled = false;
            // Dialogs that pass the field frame as their parent use this instance. The visible
            // window built in setup is held in a local variable with the same name.
            firstConnect = false; frame = new JFrame();
            productArray = new String[]{"Basalt", "Granite", "TSASMA"};
            testTypeArray = new String[]{"Pressure", "Vaccuum"};
            // Default initials and serial number; initGUI replaces userInitials from the settings
            // file.
            userInitials = "AA"; serialNumber = "0000";

            NOT_CONNECTED = "  Leak Tester ";
            CONNECTED = "";
            conBool=false;
            reads = new HashMap(); conThread = null; guiParts = new Vector();

            // SAVE_BUTTON (0) makes initGUI write the current IP and initials to settings, while
            // SETTINGS_INIT (1) makes it load them. IP keeps this default until settings or the
            // user supply one.
            SAVE_BUTTON = 0; SETTINGS_INIT = 1; IP = "0.0.0.0";

            PORT = 23;
            font = new Font("Verdana", Font.BOLD, 12);
            con = null; mfile = new JMenu("File"); help = new JMenu("Help");
            
            toolbarPanel = new JPanel(); mainPanel = new JPanel();
            testSelectionPanel = new JPanel(); productSelection = new JPanel();
            testParameters = new JPanel(); testerInitials = new JPanel();
            serialNumberEntry = new JPanel(); parameterDisplay = new JPanel();
            runPanel = new JPanel();
            
            connectButton = new JButton(); saveParameters = new JButton();
            runButton = new JButton(); refreshConnection = new JButton();
            logFileOpen = new JButton(); cancelTest = new JButton();
            
            toolBar = new JToolBar(); menuBar = new JMenuBar();
            fchooser = new JFileChooser();
            fname = "";
            
            productLabel  = new JLabel(); testerLabel = new JLabel();
            serialNumberLabel = new JLabel(); testTypeLabel  = new JLabel();
            connectStatus = new JLabel();
            
            productDropDown = new JComboBox();
            testType = new JComboBox();
            serialField = new JTextField(); testerField = new JTextField();
            paramDisplayField = new JTextArea();
            
            // Per-user settings file in the home directory. Whether it exists decides if setup
            // runs the first-time prompts.
            localCfgName = System.getProperty("user.home")
                + File.separatorChar + "Leak Tester Settings.cfg";
            // Default paths, overwritten by initGUI with the LANTestFile and LogFilePath values
            // from settings when those are present.
            lanTestCfgName = "X:\\Pool\\UserA\\Leak Test Configs.cfg";
            logFilePath ="X:\\Pool\\UserA\\Leak Tester Log.csv";
            stationName = "Leak Tester - Station 00";
            // Setter commands recognized by beginTest; each entry has a read command in the reads
            // map filled by setup.
            cmds = new String[]{"STP","SPTP","SPTM","SLN","SER","SEC","ST1",
                "ST2", "ST8","ST9","SCV1", "SCV2", "ST3","ST4","ST5","ST6","ST7",
                "SFA","SFP","SVA","SML","SLD","SMD","SLS","STV","STT","SFH","SFL",
                "SBH","SBL","SMD","SRR","SCP","SPN","SDP","SDR","SAP","SPU","SSL",};
            // </editor-folder>
        }

        /**
         * Setup routine: a void method named like the class, not a constructor, which LeakTester
         * calls right after construction; args is not read. The order of its steps matters.
         * initGUI(SETTINGS_INIT) must run before loadTests so that lanTestCfgName comes from the
         * settings file, and the first connect attempt sets firstConnect, which decides whether
         * the status poller it starts at the end keeps running.
         */
        public void LeakTesterFrame(String[] args) {
            // Fills the setter-to-read mapping. For example, a configuration line "STP 5" makes
            // beginTest send "RTP]" and compare the reply with 5 before it decides whether to
            // resend the line.
            reads.put("STP", "RTP"); reads.put("SPTP", "RPTP");
            reads.put("SPTM", "RPTM"); reads.put("SLN", "RLN");
            reads.put("SER", "RER"); reads.put("SEC", "REC");
            reads.put("ST1", "RT1"); reads.put("ST2", "RT2");
            reads.put("ST8", "RT8"); reads.put("ST9", "RT9");
            reads.put("SCV1", "RCV1"); reads.put("SCV2", "RCV2");
            reads.put("SCH", "RCH"); reads.put("ST3", "RT3");
            reads.put("ST4", "RT4"); reads.put("ST5", "RT5");
            reads.put("ST6", "RT6");reads.put("ST7", "RT7");
            reads.put("SFA", "RFA");reads.put("SFP", "RFD");
            reads.put("SVA", "RVA"); reads.put("SML", "RML");
            reads.put("SLD", "RLD"); reads.put("SMD", "RMD");
            reads.put("SLS", "RLS"); reads.put("STV", "RTV");
            reads.put("STT", "RTT"); reads.put("SFH", "RFH");
            reads.put("SFL", "RFL"); reads.put("SBH", "RBH");
            reads.put("SBL", "RBL"); reads.put("SMD", "RMD");
            reads.put("SRR", "RRR"); reads.put("SCP", "RCP");
            reads.put("SPN", "RPN"); reads.put("SDP", "RDP");
            reads.put("SDR", "RDR"); reads.put("SAP", "RAP");
            reads.put("SPU", "RPU"); reads.put("SSL", "RSL");
            
            // Prefix used by checkConnection while conBool is true; IP is appended at display
            // time.
            CONNECTED = "  Leak Tester Connected  @ ";
            logFilePath ="X:\\Pool\\UserA\\Leak Tester Log.csv";

            help.add(helpAbout); mfile.add(closeProgram);
            
            // If the settings file exists, its StationName value is used. Otherwise the user is
            // prompted, and cancelling the prompt makes showInputDialog return null, which is then
            // concatenated into the title as text.
            if (new File(localCfgName).exists()) {
                ConfigFile cfg = new ConfigFile(localCfgName);
            
                // A read failure is ignored and the lookup below still runs on the ConfigFile
                // object.
                try {
                    cfg.read();
                } catch (IOException e) {}
                
                stationName = "Leak Tester - "+cfg.getValue("StationName");
            } else {
                stationName = "Leak Tester - " + JOptionPane
                    .showInputDialog(frame, "Enter the Station Name");
            }
            
            // The visible main window, titled with the station name; closing it exits the JVM.
            JFrame frame = new JFrame(stationName);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400,500); frame.setLocation(450,250);
            frame.setResizable(false);

            // FileUtil.getResourceFile gets the bundled resource stream and a name, and the string
            // it returns is passed to getImage as an image file name. The same pattern loads each
            // toolbar icon below.
            fname = FileUtil.getResourceFile(this.getClass()
                    .getResourceAsStream("leak.gif"), "leak.gif");
            frame.setIconImage(Toolkit.getDefaultToolkit()
                .getImage(fname));

            testType = new JComboBox(testTypeArray);
            productLabel =  new JLabel("Select A Product Test: ");
            testerLabel = new JLabel("Tester Initials: ");
            serialNumberLabel = new JLabel("Product Serial Number: ");
            testTypeLabel  = new JLabel("Test Type: ");
            connectStatus.setText("  Leak Tester Not Connected  ");
            connectStatus.setForeground(Color.RED);

            new JDialog(frame);
            serialField.setMaximumSize(new Dimension(120,40));
            testerField.setMaximumSize(new Dimension(40,40));
            serialField.setFont(font); testerField.setFont(font);
            paramDisplayField = new JTextArea();
            // A single etched border is shared by both titled borders; each title is then centered
            // separately.
            Border blackline = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
            TitledBorder title = BorderFactory.createTitledBorder(blackline,"Product/Test Selection");
            TitledBorder title2= BorderFactory.createTitledBorder(blackline,"Test Details");
            
            title.setTitleJustification(TitledBorder.CENTER);
            title2.setTitleJustification(TitledBorder.CENTER);
            
            toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            
            // The selection panel stacks the product, serial and initials rows vertically, with
            // 15-pixel rigid gaps between them.
            testSelectionPanel.setLayout(new BoxLayout(testSelectionPanel, BoxLayout.Y_AXIS));
            testParameters.setLayout(new BorderLayout());
            runPanel.setLayout(new BoxLayout(runPanel, BoxLayout.Y_AXIS));
            testSelectionPanel.setMaximumSize(new Dimension(400,225));
            testParameters.setSize(400,225); runPanel.setSize(400,50);
            
            testParameters.setBorder(title2); paramDisplayField.setSize(390,220);
            paramDisplayField.setFont(font); testSelectionPanel.setBorder(title);
            productSelection.setSize(400,76); serialNumberEntry.setSize(400,76);
            testerInitials.setSize(400,76); runButton.setSize(150,30);

            // An alignmentX of 0.5 centers the button inside runPanel's vertical BoxLayout.
            runButton.setText("Run Test"); runButton.setAlignmentX(.5f);
            runPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            runPanel.add(runButton);
            runPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            productSelection.setLayout(new BoxLayout(productSelection, BoxLayout.X_AXIS));
            serialNumberEntry.setLayout(new BoxLayout(serialNumberEntry, BoxLayout.X_AXIS));
            testerInitials.setLayout(new BoxLayout(testerInitials, BoxLayout.X_AXIS));
            
            testSelectionPanel.add(Box.createRigidArea(new Dimension(0, 15)));
            testSelectionPanel.add(productSelection);
            testSelectionPanel.add(Box.createRigidArea(new Dimension(0, 15)));
            testSelectionPanel.add(serialNumberEntry);
            testSelectionPanel.add(Box.createRigidArea(new Dimension(0, 15)));
            testSelectionPanel.add(testerInitials);
            testSelectionPanel.add(Box.createRigidArea(new Dimension(0, 15)));
            testParameters.add(paramDisplayField,BorderLayout.CENTER);
            
            productSelection.add(productLabel); serialNumberEntry.add(serialNumberLabel);
            serialNumberEntry.add(serialField); testerInitials.add(testerLabel);
            testerInitials.add(testerField);
            
            String iconFile = FileUtil.getResourceFile(this.getClass()
                .getResourceAsStream("connectIcon.gif"), "connectIcon.gif");
            connectButton = new JButton();
            connectButton.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(iconFile)));
            
            iconFile = FileUtil.getResourceFile(this.getClass()
                .getResourceAsStream("icon-document.gif"), "icon-document.gif");
            logFileOpen = new JButton();
            logFileOpen.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(iconFile)));
            
            iconFile = FileUtil.getResourceFile(this.getClass()
                .getResourceAsStream("save.gif"), "save.gif");
            saveParameters = new JButton();
            saveParameters.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(iconFile)));
            
            iconFile = FileUtil.getResourceFile(this.getClass()
                .getResourceAsStream("refresh.gif"), "refresh.gif");
            refreshConnection = new JButton();
            refreshConnection.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(iconFile)));
            
            iconFile = FileUtil.getResourceFile(this.getClass()
                .getResourceAsStream("red-x-icon.gif"), "red-x-icon.gif");
            cancelTest = new JButton();
            cancelTest.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(iconFile)));
            
            connectButton.setToolTipText("Connect To Leak Tester");
            logFileOpen.setToolTipText("Open Log File");
            saveParameters.setToolTipText("Save Current Settings");
            refreshConnection.setToolTipText("Refresh Connection");
            cancelTest.setToolTipText("Cancel Test");
            // The main panel stacks the toolbar, menu bar, selection panel, details panel and run
            // panel top to bottom in the order they are added.
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            connectButton.setSize(20,20); logFileOpen.setSize(20,20);
            toolBar.setSize(200,30); toolBar.add(connectButton);
            toolBar.add(logFileOpen); toolBar.add(saveParameters);
            toolBar.add(refreshConnection); toolBar.add(cancelTest);
            toolBar.add(connectStatus); toolBar.setFloatable(false);
            paramDisplayField.setEditable(false);
            paramDisplayField.setBackground(Color.lightGray);
            toolbarPanel.setSize(200,30); toolbarPanel.add(toolBar);
            mainPanel.add(toolbarPanel); menuBar.add(mfile);
            menuBar.add(help); mainPanel.add(menuBar);
            mainPanel.add(testSelectionPanel); mainPanel.add(testParameters);
            mainPanel.add(runPanel); frame.setJMenuBar(menuBar);
            // Run stays disabled until a checkConnection pass sees conBool set.
            frame.add(mainPanel); runButton.setEnabled(false);
            
            // check for settings file, if it exists just load the local
            // settings, if it doesn't exist do a one time settings setup
            if (!new File(localCfgName).exists()) {
                // First-run path only. The user picks the configuration and log files through
                // choosers limited to .cfg and .csv, and cancelling a chooser keeps the default
                // path.
                CFGFilter filter = new CFGFilter(this);
                fchooser = new JFileChooser();

                fchooser.setFileFilter(filter);
                fchooser.setAcceptAllFileFilterUsed(false);
                fchooser.setDialogTitle("Please Select a Test Configuration File");
                
                if (fchooser.showOpenDialog(mainPanel)
                        == JFileChooser.APPROVE_OPTION) {
                    lanTestCfgName = fchooser.getSelectedFile().getAbsolutePath();
                }
                
                LOGFilter filter2 = new LOGFilter(this);
                fchooser = new JFileChooser();
                fchooser.setFileFilter(filter2);
                fchooser.setAcceptAllFileFilterUsed(false);
                fchooser.setDialogTitle("Please Select a Log File");
                
                if (fchooser.showOpenDialog(mainPanel)
                        == JFileChooser.APPROVE_OPTION) {
                    logFilePath = fchooser.getSelectedFile().getAbsolutePath();
                }

                String temp = JOptionPane.showInputDialog(frame,
                    "Enter The Leak Tester IP Address: ");
                
                if (temp == null || temp.equals("")) {
                    IP = "0.0.0.0";
                } else {
                    IP = temp;
                }
                
                // The chosen paths, IP and station name are set on a ConfigFile for localCfgName;
                // initGUI reads that same file right afterwards.
                ConfigFile cfg = new ConfigFile(localCfgName);
                
                try {
                    cfg.read();
                } catch (IOException e) {}
                
                cfg.setValue("LANTestFile", lanTestCfgName);
                cfg.setValue("LogFilePath", logFilePath);
                cfg.setValue("ConnectionIP", IP);
                cfg.setValue("StationName", stationName);
            }
            
            // Loads IP, initials, both paths and the station name from settings, and puts the
            // stored initials into testerField.
            initGUI(SETTINGS_INIT);

            // loadTests also appends the details of the first product in the file to the details
            // area. A null result yields an empty drop-down.
            String productNames[] = loadTests(INIT);
            productDropDown = new JComboBox(productNames != null ? productNames : new String[0]);
            productDropDown.setPreferredSize(new Dimension(160,20));
            productSelection.add(productDropDown); 
            // Listeners are added after the drop-down is built, so its initial selection does not
            // fire the drop-down handler.
            connectButton.addActionListener(this);
            logFileOpen.addActionListener(this);
            saveParameters.addActionListener(this);
            runButton.addActionListener(this); productDropDown.addActionListener(this);
            refreshConnection.addActionListener(this);
            helpAbout.addActionListener(this); closeProgram.addActionListener(this);
            cancelTest.addActionListener(this); cancelTest.setEnabled(false);
            frame.setVisible(true);

            // verify the checksum of the test configuration file
            String msg = FileUtil.crcCheck(lanTestCfgName, ";"); 

            if (msg != null) {
                if (msg.equals("")) {
                    GUI.error("Config file could not be opened");
                    System.exit(1);
                }
                if (msg.startsWith("*")) {
                    GUI.info(msg.substring(1));
                } else {
                    GUI.error(msg);
                    System.exit(1);
                }
            }
            
            // A null date/version result is replaced by placeholder text for the About dialog.
            _scriptVer = FileUtil.crcDateVer(lanTestCfgName, ";");
            
            if (_scriptVer == null) {
                _scriptVer = "No Date/Version info";
            }


            // First connection attempt, with the connect button disabled while it runs. On
            // failure, firstConnect stays false, so the poller created below is built already
            // stopped.
            try {
                connectButton.setEnabled(false); connectToTester();
            } catch (Exception e) {
                GUI.floater("Unable to Connect to Tester.");
                firstConnect = false; conBool=false;
                Misc.sleep(2000); GUI.floater(null);
                runButton.setEnabled(false);
                connectStatus.setText(NOT_CONNECTED+"@ " +IP+ " Not Connected");
                connectStatus.setForeground(Color.RED);
                
            }
            
            // Re-enabled whether or not the attempt succeeded.
            connectButton.setEnabled(true);
            // With firstConnect false, the boolean constructor marks the poller ended and done, so
            // its run loop never executes.
            conThread = new checkConnection(this ,firstConnect);
            conThread.start();
        }

        /**
         * Attempts to connect to the Leak Tester device
         * @throws java.lang.Exception
         */
        public void connectToTester() throws java.lang.Exception {
            // Each call replaces Con with a new socket. If connect throws, the exception reaches
            // the caller and the floater call at the end is skipped; each caller in this file
            // shows its own floater and later clears it.
            Con = new SimpleSocket(IP, PORT);
            
            if (curThread == 0) {
                GUI.floater("\nPlease Wait. Attempting to connect...");
            }
            
            Con.connect();
            
            // conBool and the stream fields change only when the socket reports it is connected;
            // otherwise they keep their previous values.
            if (Con.isConnected()) {
                firstConnect= true;
                outputStream = Con.getOutputStream();
                inputStream = Con.getInputStream();
                conBool = true;
            }
            
            GUI.floater(null);
        }

        /**
         * Loads all the test names from the lanTestCfg file.
         * @param mode only INIT loads the tests
         * @return the test names, or null if none were loaded
         */
        public String[] loadTests(int mode) {
            // counter counts the product headers seen so far. Detail lines are appended only while
            // counter is 1, that is, the ";" lines between the first and second headers. For
            // example, ".A", ";x", ".B", ";y" yields names [A, B] and displays "-x".
            int counter = 0;
            Vector v = new Vector();
            String[] data = null;
            
            try {
                if(mode == INIT) {
                    // Any mode other than INIT skips reading and returns null.
                    testCfg = new BufferedReader(new FileReader(lanTestCfgName));
                    String line = testCfg.readLine();
                    
                    while (line != null) {
                        
                        if (line.startsWith(".")) { counter++; v.add(line.substring(1)); }
                        
                        line = testCfg.readLine();
                        if(line!=null&&line.startsWith(";")){
                            if(counter==1)
                                //remove semicolon and display test info
                                paramDisplayField.append("-" + line.substring(1) + "\n");
                        }
                    }
                    
                    testCfg.close();
                    // Copies the collected names into an array in file order; a file with no "."
                    // lines gives an empty array, not null.
                    data = new String[v.size()];
                    for(int i=0; i<v.size(); i++)
                        data[i] = (String)v.elementAt(i); //convert vector to string array 
                }
            } catch (Exception e) { paramDisplayField.setText(" "); paramDisplayField.append("Failed to read test cfg file or something..."); }
            // If reading fails, the details area shows the failure text, and data is still null
            // unless the exception came after the array was built.
            return data;
        }
        
        /**
         * Dispatches on the event source. The reconnect and run branches stop the current poller
         * and wait for it before they change the connection.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == saveParameters) {
                // Writes the current IP and the initials field to the settings file.
                initGUI(SAVE_BUTTON);
            } else if (e.getSource() == cancelTest) {
                // testCancelled is checked by beginTest between lines. cancelCheck only makes the
                // wait for an SRP reply show a notice that the test cannot be cancelled from here.
                testCancelled = true; cancelCheck = true;
            } else if (e.getSource() == connectButton) {
                // Cancelling the IP prompt leaves everything unchanged. Otherwise the poller is
                // stopped and awaited, the old connection is dropped, and newConnection connects
                // on its own thread. A new poller built with the DataConnection constructor then
                // runs regardless of firstConnect and tracks conBool.
                String temp; String s = IP;
                temp = JOptionPane.showInputDialog(frame, "Enter The Leak Tester IP Address: ");
                if (temp != null) {
                    conThread.stopMe();
                    // Busy-waits in 20 ms steps until the old poller finishes its current pass, so
                    // it cannot write the status label after the reset.
                    while(!conThread.threadDone){Misc.sleep(20);}
                    curThread = 0; Con.disconnect();
                    conBool = false; IP =temp;
                    new newConnection(this).start();
                    conThread = new checkConnection(this, Con);
                    conThread.start();
                }
            } else if (e.getSource() == refreshConnection) {
                conThread.stopMe();
                while(!conThread.threadDone){Misc.sleep(20);}
                curThread = 0; Con.disconnect(); conBool = false;
                new newConnection(this).start();
                conThread = new checkConnection(this, Con);
                conThread.start();
            } else if (e.getSource() == productDropDown) {
                int counter = 0;
                String selectedItem = (String)productDropDown.getSelectedItem();
                paramDisplayField.setText("No Test Details Specified");
                
                try {
                    testCfg = new BufferedReader(new FileReader(lanTestCfgName));
                    String line = testCfg.readLine();
                    
                    while (line != null) {
                        // After the matched block ends at the next header, the outer loop keeps
                        // scanning, so a later header with the same name would add its details
                        // too.
                        if (line.equals("." + selectedItem)) {
                            line = testCfg.readLine();
                            
                            while (line != null && !line.startsWith(".")) {
                                if (line.startsWith(";")) {
                                    // The placeholder is cleared only on the first detail line, so
                                    // a block without ";" lines keeps it.
                                    if (counter == 0) { paramDisplayField.setText(""); }
                                    counter++;
                                    paramDisplayField.append("-" + line.substring(1) + "\n");
                                    line = testCfg.readLine();
                                } else if (line.startsWith("//")) {
                                    line = testCfg.readLine();
                                } else {
                                    line = testCfg.readLine();
                                }
                            }
                        } else {
                            line = testCfg.readLine();
                        }
                    }
                    testCfg.close();
                } catch (Exception ex) {}
            } else if (e.getSource() == logFileOpen) {
                // Opens the log on a separate thread so the desktop call does not block the event
                // thread.
                new openCSVFile(this).start();
            } else if (e.getSource() == helpAbout) {
                JOptionPane.showMessageDialog(
                    frame, "Leak Tester v" + VERSION + "\nCopyright (c) 2016, Acme Instruments, Inc.\n Test Configuration Info: " + _scriptVer,
                    "About", JOptionPane.INFORMATION_MESSAGE);
            } else if (e.getSource() == closeProgram) {
                System.exit(0);
            } else if (e.getSource() == runButton) {
                // Both the serial and initials fields must be non-empty. The settings are saved
                // first, and then the poller is stopped and awaited so it cannot re-enable Run
                // while the test is in progress.
                if (!(serialField.getText().length() == 0 || testerField.getText().length() == 0)) {
                    initGUI(SAVE_BUTTON);
                    conThread.stopMe(); while(!conThread.threadDone){Misc.sleep(20);}
                    new runTest(this).start();
                } else {
                    JOptionPane.showMessageDialog(frame,
                        "Please Enter Both A Product Serial Number and Tester Initials.",
                        "Field Blank", JOptionPane.WARNING_MESSAGE);
                }
            }
        }

        /**
         * Attempts to connect to the specified IP address.
         */
        static class newConnection extends Thread {
            private final LeakTesterFrame ltf;

            newConnection(LeakTesterFrame ltf) {
                this.ltf = ltf;
            }

            @Override
            public void run() {
                ltf.connectButton.setEnabled(false);
                // In SAVE_BUTTON mode, initGUI stores the new IP under ConnectionIP when that key
                // already exists.
                ltf.initGUI(ltf.SAVE_BUTTON);
                
                try {
                    ltf.connectToTester();
                } catch (Exception e) {
                    GUI.floater("Unable to Connect to Tester.");
                    Misc.sleep(2000); GUI.floater(null);
                    // Failure leaves conBool false, so the poller started alongside this thread
                    // shows the red status.
                    ltf.conBool=false; ltf.runButton.setEnabled(false);
                    ltf.connectStatus.setText(ltf.NOT_CONNECTED+"@ " +ltf.IP+ " Not Connected") ;
                    ltf.connectStatus.setForeground(Color.RED);
                }
                ltf.connectButton.setEnabled(true);
            }
        }

        /**
         * Chooser filter for the log file: .csv files in any letter case, plus directories so the
         * user can navigate.
         */
        static class LOGFilter extends FileFilter {
            private final LeakTesterFrame ltf;

            LOGFilter(LeakTesterFrame ltf) {
                this.ltf = ltf;
            }

            @Override
            public boolean accept(File f) {
                // && binds tighter than ||, so any directory is accepted and a plain file must end
                // in ".csv".
                return f.isFile() && f.getName().toLowerCase().endsWith(".csv") || f.isDirectory();
            }

            @Override
            public String getDescription() { return "*.csv"; }
        }

        /**
         * Chooser filter for the test configuration: .cfg files in any letter case, plus
         * directories.
         */
        static class CFGFilter extends FileFilter {
            private final LeakTesterFrame ltf;

            CFGFilter(LeakTesterFrame ltf) {
                this.ltf = ltf;
            }

            @Override
            public boolean accept(File f) {
                return f.isFile() && f.getName().toLowerCase().endsWith(".cfg") || f.isDirectory();
            }

            @Override
            public String getDescription() { return "*.cfg"; }
        }

        /**
         * Status poller that updates Run and the status label from conBool roughly every 200 ms,
         * with an extra 500 ms while disconnected. stopMe requests the end, and threadDone is set
         * once the loop exits; callers spin on it before they replace the poller or start a test.
         */
        public static class checkConnection extends Thread {
            boolean endThread, threadDone;
            private final LeakTesterFrame ltf;

            /**
             * The connection argument is not stored; this form always starts in the running state.
             */
            public checkConnection(LeakTesterFrame ltf, DataConnection connection) {
                this.ltf = ltf;
                endThread = false; threadDone = false;
            }

            /**
             * Passing false creates the poller already ended and done, so run skips its loop and
             * returns at once.
             */
            public checkConnection(LeakTesterFrame ltf, boolean t) {
                this.ltf = ltf;
                endThread = false; threadDone = false;
                if(!t){endThread=true;threadDone=true;}
            }

            /**
             * Only requests the stop. The loop finishes its current pass, sleeps included, before
             * threadDone turns true.
             */
            public final void stopMe(){endThread=true;}
            
            @Override
            public void run() {
                double startTime = System.currentTimeMillis();

                while (!endThread) {
                    try {
                        // The branch is chosen by conBool: true enables Run and shows the
                        // connected text in green, and false disables Run and shows the red text.
                        if (ltf.conBool &&ltf.serialField.getText() !=null&&ltf.testerField.getText()!=null ) {
                            ltf.runButton.setEnabled(true);
                            ltf.connectStatus.setText(ltf.CONNECTED +ltf.IP);
                            ltf.connectStatus.setForeground(Color.GREEN.darker());
                        } else if (!ltf.conBool || ltf.serialField.getText() ==null||ltf.testerField.getText()==null) {
                            ltf.runButton.setEnabled(false);
                            ltf.connectStatus.setText(ltf.NOT_CONNECTED+"@ " +ltf.IP+ " Not Connected") ;
                            ltf.connectStatus.setForeground(Color.RED);
                            Misc.sleep(500);
                        }
                        
                    } catch (Exception ex) {
                        endThread =true;
                        GUI.floater("Unable to Connect to Tester.");
                        ltf.conBool=false;
                        Misc.sleep(2000); GUI.floater(null);
                        ltf.runButton.setEnabled(false);
                        ltf.connectStatus.setText(ltf.NOT_CONNECTED+"@ " +ltf.IP+ " Not Connected") ;
                        ltf.connectStatus.setForeground(Color.RED);
                    }
                    
                    // Each pass re-enables the connect button before the 200 ms pause.
                    ltf.connectButton.setEnabled(true);
                    Misc.sleep(200);
                }
                threadDone=true;
            }
        }

        /**
         * Test thread started by Run. It locks the controls, runs beginTest, shows a result dialog
         * chosen from its flags, restores the controls and starts a new poller. failedToConnect
         * starts true, so an early return before connecting reports a connection failure.
         */
        public static class runTest extends Thread {
            boolean testComplete, testPassed, fileFound, failedToConnect;
            String logFile;
            private final LeakTesterFrame ltf;

            public runTest(LeakTesterFrame ltf){
                this.ltf = ltf;
                testComplete=false; testPassed = false;
                fileFound = false; failedToConnect = true;
                logFile = "";
            }

            /**
             * Resets the test state flags.
             */
            public void runTest() {
                ltf.testCancelled = false; testPassed = false;
                fileFound = false; failedToConnect = true;
                logFile = ltf.logFilePath;
            }

            @Override
            public void run() {
                // Controls are locked for the duration of the test, and only Cancel is enabled.
                ltf.connectButton.setEnabled(false);
                ltf.saveParameters.setEnabled(false);
                ltf.refreshConnection.setEnabled(false);
                ltf.runButton.setEnabled(false);
                ltf.testerField.setEditable(false);
                ltf.serialField.setEditable(false);
                ltf.productDropDown.setEditable(false);
                ltf.logFileOpen.setEnabled(false);
                ltf.cancelTest.setEnabled(true);
                // The floater stays up while beginTest runs on this thread and is cleared as soon
                // as it returns.
                Misc.sleep(500);
                GUI.floater("Test(s) in progress.  Please Wait...");
                beginTest();
                GUI.floater(null);
                
                // Dialogs are checked in this order: passed with the log written, failed with the
                // log written, cancelled, connection failure, then log not found. A completed
                // product block with no SRP line leaves fileFound false and failedToConnect false,
                // so it ends in the last branch.
                if (testPassed && fileFound) {
                    Object[] options = {"OK", "View Log"};
                    int result = JOptionPane.showOptionDialog(ltf.frame,
                        "Test(s) Passed", "Test Result", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                    
                    // Index 1 is "View Log" in the options array, which opens the log with the
                    // desktop's default application.
                    if (result == 1) {
                        try {
                            Desktop.getDesktop().open(new File(ltf.logFilePath));
                        } catch (Exception ex) {
                            GUI.warning("Log File Not Found or In Use.");
                        }
                    }
                } else if (!testPassed && fileFound) {
                    Object[] options = {"OK", "View Log"};
                    int result = JOptionPane.showOptionDialog(ltf.frame,
                        "Test(s) Failed", "Test Result", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                    if (result == 1) {
                        try {
                            Desktop.getDesktop().open(new File(ltf.logFilePath));
                        } catch (Exception ex) {
                            GUI.warning("Log File Not Found or In Use.");
                        }
                    }
                } else if (ltf.testCancelled && !testPassed) {
                    Object[] options = {"OK", "View Log"};
                    int result = JOptionPane.showOptionDialog(ltf.frame,
                        "Test(s) Cancelled", "Test Result", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                    
                    if (result == 1) {
                        try {
                            Desktop.getDesktop().open(new File(ltf.logFilePath));
                        } catch (Exception ex) {
                            GUI.warning("Log File Not Found or In Use.");
                        }
                    }
                } else if (failedToConnect) {
                    GUI.warning("Failed to connect to Leak Tester.  Test Aborted.");
                } else if (!fileFound) {
                    Object[] options = {"OK"};
                    JOptionPane.showOptionDialog(ltf.frame,
                        "Log File Not Found or In Use. Test Cancelled.", "Test Result",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                }
                ltf.connectButton.setEnabled(true);
                ltf.saveParameters.setEnabled(true);
                ltf.refreshConnection.setEnabled(true);
                ltf.testerField.setEditable(true);
                ltf.serialField.setEditable(true);
                ltf.productDropDown.setEditable(true);
                ltf.logFileOpen.setEnabled(true);
                ltf.cancelTest.setEnabled(false);
                // Clears both cancel flags so that a press during this test does not affect the
                // next one.
                ltf.testCancelled = false;
                ltf.cancelCheck = false;
                // The new poller uses the DataConnection constructor, so it runs regardless of
                // firstConnect. The serial field is cleared for the next unit.
                ltf.conThread = new checkConnection(ltf, ltf.Con);
                ltf.serialField.setText("");
                ltf.conThread.start();
            }

            /**
             * Sends the selected product's block to the device line by line until a null, empty or
             * "." line. "//" and ";" lines are skipped. An "SRP" line runs the test and logs the
             * reply. A line matching a cmds prefix is written only if the device's current value
             * differs. Any other line is sent as it stands. Every message sent ends with "]".
             */
            public void beginTest(){          
                String reply = "";
                String date, time, testType, results, value, programName, programNumber;
                
                int i, j;
                String tmp = "";
                
                // Saves the IP and the initials before the test, so the row written later uses the
                // stored initials.
                ltf.initGUI(ltf.SAVE_BUTTON);
                FileWriter fwriter = null;
                
                // Reconnects if the link dropped. If that fails, failedToConnect stays true and
                // the method returns before opening the configuration.
                if(!ltf.Con.isConnected()) {
                    try {
                        ltf.connectToTester();
                    } catch (Exception e) {
                        testPassed = false;
                        fileFound = false;
                        failedToConnect = true;
                        ltf.conBool=false; ltf.runButton.setEnabled(false);
                        ltf.connectStatus.setText(ltf.NOT_CONNECTED+"@ " +ltf.IP+ " Not Connected") ;
                        ltf.connectStatus.setForeground(Color.RED);
                        return;
                    }
                }

                failedToConnect = false;
                try {
                    ltf.testCfg = new BufferedReader(new FileReader(ltf.lanTestCfgName));
                    String line;
                    line = ltf.testCfg.readLine();

                    // Finds the block by exact match of "." plus the selected name; the first line
                    // after the header starts the loop.
                    while (!line.equals("." + (String)ltf.productDropDown.getSelectedItem())) { line = ltf.testCfg.readLine(); }

                    line = ltf.testCfg.readLine();
                    while (line != null && !line.equals("") && !line.startsWith(".")) {
                        if (line.startsWith("//")) {
                            line = ltf.testCfg.readLine();
                            if (line != null && line.startsWith(".")) { }  } 
                        else if (line.startsWith(";")) { line = ltf.testCfg.readLine(); }
                      //This area deals with preliminary read data ie; Date, Time, Prog#, etc.
                        else if (line.startsWith("SRP")) { 
                            // Clears any earlier cancel press so the notice below appears only for
                            // presses made while waiting.
                            ltf.cancelCheck=false;
                            // Appends the "]" terminator to the line bytes; for example "SRP" is
                            // sent as the four bytes S, R, P, ].
                            byte[] byteArray = line.getBytes();
                            byte[] byteArray2 = new byte[byteArray.length+1];
                            for(int k = 0; k < byteArray.length; k++) { byteArray2[k] = byteArray[k]; }
                            byteArray2[byteArray2.length-1] = ']';
                            while (!ltf.Con.isTxReady()) { Misc.sleep(20); }
                            ltf.Con.getOutputStream().write(byteArray2);
                            ltf.Con.getOutputStream().flush();

                            // Waits for the first byte of the device's reply. A cancel press here
                            // only shows a notice, because the test is running on the device.
                            while(ltf.Con.getInputStream().available() ==0) {
                                if(ltf.cancelCheck){
                                    GUI.floater("Test cannot be cancelled at this time.  Please abort test through Leak Tester front panel.");
                                    ltf.cancelCheck=false;
                                }
                                Misc.sleep(20);
                            }
                            
                            Misc.sleep(100L);
                            fileFound = false;
                            
                            // Retries every 2 seconds until the log file opens for appending; a
                            // missing file is created with a header row first. On an error the
                            // user is asked to fix it, and the loop blocks until the file can be
                            // opened.
                            while (!fileFound) {
                                Misc.sleep(2000L);
                                try {
                                    File f = new File(ltf.logFilePath);
                                    
                                    if (!f.exists()) {
                                        f.getParentFile().mkdirs();
                                        f.createNewFile();
                                        fwriter = new FileWriter(ltf.logFilePath, true);
                                        fwriter.append("Unit Type, Serial No.  , Date  , Time  , Test Type  , Results  , Value  , Test Station , Program # , Program Name  , Tester Initials  ,\n");
                                        fileFound = true;
                                    } else {
                                        fwriter = new FileWriter(ltf.logFilePath, true);
                                        fileFound = true;
                                    }
                                } catch (Exception e) {
                                    Object[] options = {"OK"};
                                    JOptionPane.showOptionDialog(ltf.frame,
                                        "Log File Not Found or In Use. Please Resolve and Press OK To Continue", "Log File Notification", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]  );
                                    fileFound = false;
                                }
                            }
                            
                            //Parse data out to write to file
                            Misc.sleep(1000L); reply = ""; //Give a slight pause for return data
                            
                            // Reads while bytes are available, pausing 50 ms before each byte so
                            // that slower bytes arrive before available() drops to zero.
                            while (!ltf.Con.isRxReady()) { Misc.sleep(20); }
                            
                            while (ltf.Con.getInputStream().available() > 0) {
                                Misc.sleep(50L);
                                reply += (char) ltf.Con.getInputStream().read();
                            }
                            
                            // The reply is cut into fixed-width fields: date 0–9, time 9–18,
                            // program number 18–21, program name 21–36, test type 36–43, result
                            // 43–56 and value 56–65. A reply shorter than 65 characters makes
                            // substring throw, the outer catch takes over, and with fileFound
                            // already true run() shows the failed dialog.
                            date = reply.substring(0, 9).trim(); time = reply.substring(9, 18).trim();
                            programNumber = reply.substring(18, 21).trim();
                            
                            programName = reply.substring(21, 36).trim();
                            
                            // Keeps only the text before the first "]" of the program name; if
                            // there is no token, the trimmed slice stays as it is.
                            StringTokenizer tokens = new StringTokenizer(programName, "]");
                            
                            if (tokens.hasMoreTokens()) {
                                programName = tokens.nextToken();
                            }
                            
                            testType = reply.substring(36, 43).trim(); 
                            results = reply.substring(43, 56).trim(); 
                            value = reply.substring(56, 65).trim();
                            
                            //Write data to file
                            fwriter.append(ltf.productDropDown.getSelectedItem()+",");
                            // Columns follow the header row: product, serial, date, time, test
                            // type, result, value, station, program number, program name,
                            // initials, each followed by a comma.
                            fwriter.append(ltf.serialField.getText() + ","); 
                            fwriter.append(date + ",");
                            fwriter.append(time + ","); 
                            fwriter.append(testType + ","); 
                            fwriter.append(results + ","); 
                            fwriter.append(value + ",");
                            fwriter.append(ltf.stationName + ","); 
                            fwriter.append(programNumber + ","); 
                            fwriter.append(programName + ","); 
                            fwriter.append(ltf.testerField.getText() + ",");
                            fwriter.flush();
                            // The newline ends the row, and the writer is closed, so a second SRP
                            // line in the same block reopens the file through the loop above.
                            fwriter.write("\n");
                            fwriter.flush();
                            fwriter.close();
                            // The test passes if the result contains "pass" in any letter case;
                            // then the next line is read and leftover input is drained. A failure
                            // drains the input and returns at once, skipping the rest of the
                            // block.
                            if (results.toLowerCase().contains("Pass".toLowerCase())) {
                                testPassed = true;
                                line = ltf.testCfg.readLine();
                                Misc.sleep(100L);

                                while (ltf.Con.getInputStream().available() > 0) {
                                    ltf.Con.getInputStream().read();
                                }
                            } else {
                                testPassed = false;
                                Misc.sleep(100L);

                                while (ltf.Con.getInputStream().available() > 0) {
                                    ltf.Con.getInputStream().read();
                                }
                                return;
                            }
                //This is where ALL test commands are parsed and executed    
                } else if (ltf.testCancelled) {
                            // Cancel is checked only for lines that are not comments, details or
                            // SRP lines; it ends the block with testPassed false.
                            testPassed = false; return;
                        } else {
                            // canContinue records whether any cmds prefix matched this line.
                            boolean canContinue = false;

                            // Sends the read command mapped to the first matching prefix, then
                            // compares the reply with the line's value. For example, "STP 5" sends
                            // "RTP]", and a reply of 5 means the line is not resent.
                            for (i = 0; i < ltf.cmds.length; i++) {
                                if (line.startsWith(ltf.cmds[i])) {
                                    canContinue = true;
                                    String s = (String) ltf.reads.get(ltf.cmds[i]);
                                    s += "]";
                                    byte b[] = s.getBytes();

                                    while (!ltf.Con.isTxReady()) {
                                        Misc.sleep(20);
                                    }

                                    ltf.Con.getOutputStream().write(b);
                                    ltf.Con.getOutputStream().flush();
                                    String read = "";

                                    // Waits until the connection reports received data, gives the
                                    // reply 200 ms, then collects it byte by byte like the SRP
                                    // reply.
                                    while (!ltf.Con.isRxReady()) {
                                        Misc.sleep(20);
                                    }

                                    Misc.sleep(200L);

                                    while (ltf.Con.getInputStream().available() > 0) {
                                        Misc.sleep(50L);
                                        read += (char) ltf.Con.getInputStream().read();
                                    }

                                    read = read.trim();

                                    // SPN values are compared as trimmed text; for example, "SPN
                                    // ABC" with the reply "ABC" sends nothing.
                                    if (line.startsWith("SPN")) {
                                        tmp = line.substring(3).trim();

                                        if (tmp.equals(read.trim())) {
                                            line = ltf.testCfg.readLine();
                                        } else {
                                            byte[] byteArray = line.getBytes();
                                            byte[] byteArray2 = new byte[byteArray.length + 1];

                                            for (j = 0; j < byteArray.length; j++) {
                                                byteArray2[j] = byteArray[j];
                                            }

                                            byteArray2[byteArray2.length - 1] = ']';

                                            while (!ltf.Con.isTxReady()) {
                                                Misc.sleep(20);
                                            }

                                            ltf.Con.getOutputStream().write(byteArray2);
                                            ltf.Con.getOutputStream().flush();
                                            Misc.sleep(1000L);

                                            line = ltf.testCfg.readLine();
                                        }
                                    } else {
                                        // Other commands parse the text after the prefix with
                                        // Misc.atof and compare it with the parsed reply by exact
                                        // float equality. If they differ, the whole line plus "]"
                                        // is sent, followed by a 1 second pause.
                                        float val = Misc.atof(line.substring(ltf.cmds[i].length()));

                                        if (Misc.atof(read) == val) {
                                            line = ltf.testCfg.readLine();
                                        } else {
                                            byte[] byteArray = line.getBytes();
                                            byte[] byteArray2 = new byte[byteArray.length + 1];

                                            for (j = 0; j < byteArray.length; j++) {
                                                byteArray2[j] = byteArray[j];
                                            }

                                            byteArray2[byteArray2.length - 1] = ']';

                                            while (!ltf.Con.isTxReady()) {
                                                Misc.sleep(20);
                                            }

                                            ltf.Con.getOutputStream().write(byteArray2);
                                            ltf.Con.getOutputStream().flush();
                                            Misc.sleep(1000L);

                                            line = ltf.testCfg.readLine();
                                        }
                                    }
                                    // Stops at the first matching prefix, so later entries in cmds
                                    // are not tried for this line.
                                    break;
                                }
                            }

                            // Unmatched lines are sent verbatim with the terminator (for example
                            // "ABC" becomes "ABC]"). No reply is read here; leftover input is
                            // drained after the block.
                            if (!canContinue) {
                                byte b[] = line.getBytes();
                                byte[] byteArray2 = new byte[b.length + 1];

                                for (j = 0; j < b.length; j++) {
                                    byteArray2[j] = b[j];
                                }

                                byteArray2[byteArray2.length - 1] = ']';

                                while (!ltf.Con.isTxReady()) {
                                    Misc.sleep(20);
                                }

                                ltf.Con.getOutputStream().write(byteArray2);
                                ltf.Con.getOutputStream().flush();
                                Misc.sleep(1000L);

                                line = ltf.testCfg.readLine();
                            }//no known command matched, send the line as it is
                        }
                    }//End of outer while

                    // Discards any replies still pending after the block ends.
                    Misc.sleep(100L);

                    while (ltf.Con.getInputStream().available() > 0) {
                        ltf.Con.getInputStream().read();
                    }

                    if (fwriter != null) { fwriter.close(); }

                    if (line != null && !line.startsWith(".")) { }
                    else {
                        Misc.sleep(100L);

                            while (ltf.Con.getInputStream().available() > 0) {
                                ltf.Con.getInputStream().read();
                            }                       
                    }//endif
                } catch (Exception ex) {
                    // Any exception, such as an I/O error, a missing header or a short reply, is
                    // shown in a floater. The flags keep the values they had reached, and those
                    // values choose run()'s dialog.
                    GUI.floater("Error: " + ex);
                } finally {
                    // The writer and the configuration reader are closed on every exit path,
                    // including early returns; close errors are ignored.
                    try {
                        if (fwriter != null) { fwriter.close(); }
                    } catch (IOException ex) {}
                    try {
                        if (ltf.testCfg != null) { ltf.testCfg.close(); }
                    } catch (IOException ex) {}
                }
            }
        }

        /**
         * Opens the log file with the desktop's default application on its own thread; any failure
         * shows a warning.
         */
        static class openCSVFile extends Thread {
            private final LeakTesterFrame ltf;

            openCSVFile(LeakTesterFrame ltf) {
                this.ltf = ltf;
            }

            @Override
            public void run() {
                try {
                    Desktop.getDesktop().open( new File(ltf.logFilePath));
                } catch (Exception e) {
                    GUI.warning("Log File Not Found "
                        + "or In Use.");
                }
            }
        }

        /**
         * Mode values for initGUI, set to 0 and 1 in the constructor.
         */
        int SAVE_BUTTON; int SETTINGS_INIT;
        /**
         * Set by Cancel; only the SRP reply wait reads it, and it clears the flag after showing
         * its notice.
         */
        boolean cancelCheck;
        /**
         * Set when connectToTester succeeds; setup passes it to the first poller to decide whether
         * that poller runs.
         */
        boolean firstConnect;
        /**
         * Connection state that the pollers read to update Run and the status label.
         */
        boolean conBool; 
        /**
         * Syncs fields with the settings file. A missing ConnectionIP or UserInitials key is first
         * created with its default, whatever the mode. SETTINGS_INIT copies the stored values into
         * IP and the initials field, and SAVE_BUTTON writes the current IP and field text back.
         * Both paths and the station name are then read from the file, with each path falling back
         * to its current value.
         */
        public void initGUI(int mode)
        {
            ConfigFile cfg = new ConfigFile(localCfgName);
           
            try {
                cfg.read();
            } catch (IOException e) {}
            
            // When the key is missing, IP is read back from the value just set, which replaces
            // whatever IP held before the call.
            if(cfg.getValue("ConnectionIP")==null)
            {
                cfg.setValue("ConnectionIP", "0.0.0.0");
                IP=cfg.getValue("ConnectionIP","0.0.0.0");
            } else if(cfg.getValue("ConnectionIP")!=null &&mode==SETTINGS_INIT){
                 IP=cfg.getValue("ConnectionIP","0.0.0.0"); 
            } else if(cfg.getValue("ConnectionIP")!=null && mode==SAVE_BUTTON){
                cfg.setValue("ConnectionIP",IP);
            }
            
            if(cfg.getValue("UserInitials")==null){
                cfg.setValue("UserInitials", "AA");
                userInitials=cfg.getValue("UserInitials","AA");
            } else if(cfg.getValue("UserInitials")!=null &&mode==SETTINGS_INIT){
                userInitials=cfg.getValue("UserInitials","AA");
                testerField.setText(userInitials);
            } else if(cfg.getValue("UserInitials")!=null && mode==SAVE_BUTTON) {
                // The initials are saved from the field and read back, so the field shows the
                // stored value.
                cfg.setValue("UserInitials",testerField.getText());
                userInitials = cfg.getValue("UserInitials","AA");
                testerField.setText(userInitials);
            }

            lanTestCfgName = cfg.getValue("LANTestFile",lanTestCfgName);
            logFilePath = cfg.getValue("LogFilePath", logFilePath);
            // StationName is read without a fallback, unlike the two paths above it.
            stationName = cfg.getValue("StationName");
        }
        
        public void updateSettings(){
        }
    }    

    /**
     * Builds the frame and runs its setup on the calling thread, which is the main thread when
     * started through main.
     */
    public LeakTester(String[] args) {
        new LeakTesterFrame(this).LeakTesterFrame(args);
    }

    /**
     * Program entry point; the arguments are passed on, and the setup method does not read them.
     */
    public static void main(String[] args) {
        new LeakTester(args);
    }
}
