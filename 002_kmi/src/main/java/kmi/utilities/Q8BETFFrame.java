/*
 * Drives a board test through a serial test fixture from a Swing window, checks the reported
 * values against limits held in a per-user config file, and merges stored results into a CSV. The
 * Run Test handler asks for operator initials and board serial number, reusing recent entries,
 * then a background thread sends a fixed sequence of single-character commands through
 * sendCommand, which parses name = value lines into a Parameters set until a RESULT line arrives.
 * The collected values are shown as colored fields by updateGUIDisplay and written, with
 * out-of-limit markers, to a per-board config file in the test folder. Merge later appends each
 * such file not yet marked ABSORBED to the CSV as one row. The static config _cfg is shared by all
 * handlers, and each button's adapter runs its handler on a new thread.
 */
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;

/**
 * Main window; every action starts from one of five buttons, each wired in jbInit to an adapter
 * class declared after this one.
 */
public class Q8BETFFrame extends JFrame {
    JPanel contentPane;
    ImageIcon image0;
    ImageIcon image1;
    ImageIcon image2;
    JTextArea  textArea = new JTextArea();
    /**
     * Results view; updateGUIDisplay swaps its viewport content on each call, and the field is
     * static so the test thread reaches it directly.
     */
    public static JScrollPane  jScrollPane1 = new JScrollPane();
    /**
     * Static fields are initialized before instance fields, so the scroller is always built around
     * an existing pane.
     */
    ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
    JButton  setupButton = new JButton();
    JButton  dataButton = new JButton();
    JButton aboutButton = new JButton();
    JToolBar toolBar = new JToolBar();
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel lowerPanel = new JPanel();
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JLabel statusBar = new JLabel();
    JLabel unitBar = new JLabel();
    FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
    private String _cfgName = null;           // path of Q8BETF.cfg in the user home
    public static ConfigFile _cfg = null;     // holds values from the config file
    /**
     * Set only after jbInit succeeds; passed as the parent window of the parameter editor.
     */
    private Q8BETFFrame _testGUI = null;
    /**
     * Static and public, but their listeners are bound to this frame instance in jbInit.
     */
    public static JButton _startButton = new JButton();
    public static JButton _mergeButton = new JButton();
    static final int TEST_NORMAL = 0;
    static final int TEST_PASS   = 1;
    static final int TEST_FAIL   = -1;
    public static Object _sync = new Object();
    /**
     * Working directory at startup, returned by getBaseDir.
     */
    String _baseDir = null;
    String _version = "0.01";
    /**
     * Set by the start handler before each run and copied by sendCommand into the results when the
     * fixture reports SN; merge clears boardSN.
     */
    String initials = null;
    String boardSN = null;
    /**
     * Becomes the zero-padded test date once the fixture reports SN and forms part of the result
     * file name.
     */
    String reportTime = null;
    /**
     * Consecutive empty polls inside sendCommand; reset at the start of each command and on every
     * byte received.
     */
    int count = 0;
    
    //Construct the frame
    public Q8BETFFrame() {
        // Routes window events to processWindowEvent, which hands them to the superclass for
        // delivery to SymWindow.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try  {
            // An exception from jbInit is only printed, leaving a partly built frame with _testGUI
            // still null.
            jbInit();
            _testGUI = this;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception  {
        // Icon images are loaded as class resources, so the gif files must sit beside this class
        // on the classpath.
        GUI.setIconFile("kmilogo.gif");
        GUI.setGUIObject(this);
        setIconImage(Toolkit.getDefaultToolkit().getImage(Q8BETFFrame.class.getResource("kmilogo.gif")));
        image0 = new ImageIcon(Q8BETFFrame.class.getResource("Wizard.gif"));
        image1 = new ImageIcon(Q8BETFFrame.class.getResource("help.gif"));
        image2 = new ImageIcon(Q8BETFFrame.class.getResource("open.gif"));
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(1000, 500));
        this.setTitle("Q8BETF");
        textArea.setBorder(BorderFactory.createRaisedBevelBorder());
        textArea.setText("");
        setupButton.setIcon(image0);
        setupButton.addActionListener(new Q8BETFFrame_setupButton_actionAdapter(this));
        setupButton.setToolTipText("Setup Q8 Test");
        dataButton.setIcon(image2);
        dataButton.addActionListener(new Q8BETFFrame_dataButton_actionAdapter(this));
        dataButton.setToolTipText("Data folder");
        aboutButton.setIcon(image1);
        aboutButton.addActionListener(new Q8BETFFrame_aboutButton_actionAdapter(this));
        aboutButton.setToolTipText("Help");
        _startButton.addActionListener(new Q8BETFFrame_startButton_actionAdapter(this));
        _startButton.setText("Run Test");
        _startButton.setToolTipText("Test BE board via the test fixture");
        _mergeButton.addActionListener(new Q8BETFFrame_mergeButton_actionAdapter(this));
        _mergeButton.setText("Merge");
        _mergeButton.setToolTipText("Merge any unprocessed test results to CSV");
        statusBar.setBackground(Color.black);
        statusBar.setForeground(Color.red);
        statusBar.setText("Ready");
        unitBar.setBackground(Color.black);
        unitBar.setForeground(Color.black);
        unitBar.setText("Idle");
        
        // Layout: toolbar at the top, results pane in the middle, and a lower panel with the unit
        // label above a row holding Run Test, Merge and the status label.
        contentPane.add(toolBar, BorderLayout.NORTH);
        toolBar.add(setupButton);
        toolBar.add(dataButton);
        toolBar.addSeparator();
        toolBar.add(aboutButton);
        contentPane.add(jScrollPane1, BorderLayout.CENTER);
        contentPane.add(lowerPanel, java.awt.BorderLayout.SOUTH);

        lowerPanel.setLayout(borderLayout2);
        jPanel1.setLayout(flowLayout1);
        jPanel1.add(unitBar);
        jPanel2.setLayout(flowLayout1);
        jPanel2.add(_startButton);
        jPanel2.add(_mergeButton);
        jPanel2.add(statusBar);
        lowerPanel.add(jPanel1, java.awt.BorderLayout.CENTER);
        lowerPanel.add(jPanel2, java.awt.BorderLayout.SOUTH);
        // enable the WindowListener for window closing, etc
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // With closing disabled, the window only goes away through SymWindow and the confirmation
        // in exitApplication.
        this.addWindowListener(new SymWindow(this));
        _baseDir = System.getProperty("user.dir");
        // The config lives in the user's home directory and is read at once, so every handler can
        // query it from the first click.
        _cfgName = System.getProperty("user.home") + File.separatorChar + "Q8BETF.cfg";
        _cfg = new ConfigFile(_cfgName);
        _cfg.read();
        // Reset the stored timestamps so initials and board SN are asked for again
        _cfg.setValue("LASTINITIALSTIME","0");
        _cfg.setValue("LASTBOARDTIME","0");
    }

    /**
     * Any exception from the exit dialog is ignored and the window stays open.
     */
    void TesterFrame_windowClosing(WindowEvent e) {
        try {
             exitApplication();
        }
        catch(Exception close) {}
    }
    
    void exitApplication() {
      // Answering no returns without change; yes hides, disposes and ends the process.
      if(GUI.getYesNo("Exit the Tester program?","Really??"))  {
          setVisible(false);
          dispose();
          System.exit(0);
      }
    }
    
    // Handler for closing the app's window
    static class SymWindow extends WindowAdapter {
      /**
       * Kept so windowClosing reacts only to close requests whose source is this frame.
       */
      private final Q8BETFFrame frame;
      SymWindow(Q8BETFFrame frame) {
          this.frame = frame;
      }
      public void windowClosing(WindowEvent e) {
          Object object = e.getSource();
          if(object == frame)
             frame.TesterFrame_windowClosing(e);
      }
    }

    /**
     * Ends the process at once, without the confirmation exitApplication asks for.
     */
    public void fileExit_actionPerformed(ActionEvent e) {
      System.exit(0);
    }
    
    protected void processWindowEvent(WindowEvent e) {
      // Only delegates; the superclass dispatches the event to registered listeners such as
      // SymWindow.
      super.processWindowEvent(e);
    }
    
    // Parse response from module looking for the RESULT field
    boolean sendCommand(DataConnection com, String command, Parameters parms, String suffix) throws Exception {
        // Bytes before '=' build the name and bytes after it build the value, spaces are dropped
        // and CR or LF closes the line; for example "VOUT = 3.30" with suffix Loaded is stored as
        // "Loaded VOUT" with value "3.30".
        com.getOutputStream().write(command.getBytes());
        // Counts stored keys starting with I2C; since a suffix is put in front of the key, only
        // calls with a null suffix can raise it.
        int i2cCount = 0;
        byte[] response = new byte[256];
        byte[] value = new byte[256];
        int respPtr = 0;
        int valPtr = 0;
        boolean collecting = true;
        boolean returnCode = false;
        // Resetting here gives each command its own timeout.
        count = 0;
        while(true) {
            // Polling available() instead of a blocking read lets the loop measure silence and
            // give up.
            if(com.getInputStream().available() > 0) {
                int charRead;
                if((charRead = com.getInputStream().read()) >= 0) {
                    byte ch = (byte) charRead;
                    switch(ch)  {
                        case '=':
                            // Any further '=' on the same line is dropped while the value keeps
                            // collecting.
                            collecting = false;
                            break;
                        case ' ':
                            break;
                        case '\r':
                        case '\n':
                            // Lines missing a name or a value, such as the LF after a CR or a bare
                            // prompt, are discarded but still clear the buffers below.
                            if( (respPtr > 0) && (valPtr > 0) ) {
                                String report = new String(response, 0, respPtr);
                                // RESULT ends the exchange with true, but only if it carries a
                                // value; I2CS is stored only when at least one I2C key was seen,
                                // so with none the key is absent.
                                if(report.equals("RESULT")) {
                                    returnCode = true;
                                    if(i2cCount != 0)
                                        parms.setValue("I2CS", "" + i2cCount);
                                    return returnCode;
                                }
                                String strBuffer = new String(value,0,valPtr);
                                // The suffix keeps values from commands sent more than once under
                                // separate keys.
                                String indicator = suffix!=null ? (suffix + " " + report) : report;
                                System.out.println(indicator + " = " + strBuffer + "");
                                parms.setValue(indicator, strBuffer);
                                // Only an unsuffixed SN line stamps the board SN, technician and
                                // test date into the results.
                                if( indicator.equals("SN") ) {
                                    parms.setValue("UUT_SN", boardSN);
                                     parms.setValue("TECH", initials);
                                     Calendar calendar = Calendar.getInstance();
                                     calendar.setTime(new Date(System.currentTimeMillis()));
                                     // TESTED uses unpadded month/day/year, while reportTime pads
                                     // to four-digit year, two-digit month and two-digit day, so
                                     // month 3 day 7 gives 03 and 07 after the year.
                                     String temp = (calendar.get(Calendar.MONTH)+1) + "/" +
                                                   calendar.get(Calendar.DATE) + "/" +
                                                   calendar.get(Calendar.YEAR);
                                     String strYear = "" + calendar.get(Calendar.YEAR);
                                     while (strYear.length() < 4)
                                         strYear = "0" + strYear;
                                     String strMonth = "" + (calendar.get(Calendar.MONTH) + 1);
                                     while (strMonth.length() < 2)
                                         strMonth = "0" + strMonth;
                                     String strDay = "" + (calendar.get(Calendar.DATE));
                                     while (strDay.length() < 2)
                                         strDay = "0" + strDay;
                                     reportTime = strYear + strMonth + strDay;
                                     parms.setValue("TESTED",temp);
                                }
                                if(indicator.startsWith("I2C"))
                                    i2cCount++;
                            }
                            // Every line end starts a fresh name, stored or not.
                            respPtr = 0;
                            valPtr = 0;
                            collecting = true;
                            break;
                        default:
                            if(collecting)
                                response[respPtr++] = ch;
                            else
                                value[valPtr++] = ch;
                            break;
                    }
                    // Each byte resets the idle counter, so the timeout measures continuous
                    // silence rather than total run time.
                    count = 0;
                }
            }
            else {
                // wait up to about 15 seconds without data before giving up
                Misc.sleep(250);
                // With 250 ms per empty poll, the 61st in a row returns false, about 15.25 seconds
                // of silence.
                if(++count > 60)
                    return false;
            }
        }
    }

    // Main method to actually perform a board qualification test.
    void startButton_actionPerformed(ActionEvent e) {
        // NOTE:  Initials are stored in the config file and only requested
        // again 12 hours after the last entry
        long pastTime = _cfg.getLong("LASTINITIALSTIME",0);
        // 12*60*60*1000 is 43,200,000 ms; with the stored time at 0, as the constructor sets it,
        // the first run after launch always prompts.
        if( System.currentTimeMillis() < pastTime + 12*60*60*1000)
            initials = _cfg.getValue("INITIALS");
        else
            initials = null;
        // A cancelled prompt returns null and ends the handler before any config value changes.
        if(initials == null) {
            initials = GUI.getString("Enter your initials here", "Who are you?");
            if(initials == null)
                return;
        }
        _cfg.setValue("INITIALS",initials);
        // Refreshed on every run, so the 12 hours count from the latest run, not the first entry.
        _cfg.setValue("LASTINITIALSTIME",""+System.currentTimeMillis());
        // Board SN is reused for 15 minutes after the last entry
        pastTime = _cfg.getLong("LASTBOARDTIME",0);
        // 15*60*1000 is 900,000 ms, counted like the initials window from the latest run.
        if( System.currentTimeMillis() < pastTime + 15*60*1000)
            boardSN = _cfg.getValue("BOARDSN");
        else
            boardSN = null;
        if(boardSN == null) {
            boardSN = GUI.getString("Enter BE SN here", "UUT?");
            if(boardSN == null)
                return;
        }
        _cfg.setValue("BOARDSN",boardSN);
        _cfg.setValue("LASTBOARDTIME",""+System.currentTimeMillis());

        // Stays NA if the fixture never reports SN, and the result file name then carries NA.
        reportTime = "NA";
        // Kick off the background task that will perform the tests.
        // It will update the GUI as it progresses.
        new Thread(new Runnable() {
            public void run() {
                unitBar.setText("Reading...");
                updateGUIDisplay(jScrollPane1,null);

                // Open the serial port to the test fixture
                DataConnection com = null;
                // The port name comes from COMTF with a fixed default; speed and framing are
                // fixed.
                com = new SimpleSerialPort(Q8BETFFrame._cfg.getValue("COMTF","COM13"),115200,"8N1N");
                // Collects the values reported by the fixture
                Parameters parms = new Parameters();
                DataConnection localCopy = com;
                try
                {
                    localCopy.connect();
                    // Run the fixture command sequence; abort on the first timeout
                    if(sendCommand(localCopy,".",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"P",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    // Commands 0, 6 and 7 are sent twice, tagged Unloaded and then Loaded, with L
                    // in between, so their report names land under different keys.
                    if(sendCommand(localCopy,"0",parms,"Unloaded") == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"6",parms,"Unloaded") == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"7",parms,"Unloaded") == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"L",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"0",parms,"Loaded") == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"6",parms,"Loaded") == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"7",parms,"Loaded") == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }

                    // These commands run untagged, so a name reported by two of them shares one
                    // key.
                    if(sendCommand(localCopy,"l",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"5",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"4",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"1",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }
                    if(sendCommand(localCopy,"p",parms,null) == false) {
                        parms.setValue("ABORTED","Y");
                        updateGUIDisplay(jScrollPane1,parms);
                        return;
                    }

                    unitBar.setText("Idle");
                    // Results are shown before the limit check and file write.
                    updateGUIDisplay(jScrollPane1,parms);
                    // Save parms to specific file name from cfg
                    String fileName = Q8BETFFrame._cfg.getValue("TestDir", "C:\\Temp\\") + "Q8_PDBoard_" + boardSN + "_" + reportTime + ".cfg";
                    ConfigFile file = new ConfigFile(fileName);
                    // Evaluate the parms in terms of pass/fail and write the final cfg
                    Enumeration e = parms.getTags();
                    while(e.hasMoreElements()) {
                        String tag = (String) e.nextElement();
                        String val = parms.getValue(tag);
                        // -5000 marks a missing limit; any limit below -1000 counts as unset, so
                        // real limits must lie above -1000.
                        double maxVal = Q8BETFFrame._cfg.getDouble(tag + "_MAX",-5000.0);
                        double minVal = Q8BETFFrame._cfg.getDouble(tag + "_MIN",-5000.0);
                        if((maxVal < -1000.0) || (minVal < -1000.0)) {
                            // I2CS has no configured limits but a count below 4 is still flagged.
                            if(tag.equalsIgnoreCase("I2CS")) {
                                if(Misc.atoi(val) < 4)
                                    file.setValue(tag, "!_>"+val);
                                else
                                    file.setValue(tag, val);
                            }
                            else {
                                file.setValue(tag, val);   // NO BOUND LIMITS EXCEPT FOR NOT EXISTING FOR I2C
                            }
                        }
                        else {
                            // With MIN 4.5 and MAX 5.5, a reading of 4.2 is stored as "!_>4.2",
                            // 5.8 as "!_<5.8", and 5.0 unchanged.
                            double readVal = Misc.atod(val);
                            if( readVal < minVal )
                                file.setValue(tag, "!_>"+val);
                            else if( readVal > maxVal )
                                file.setValue(tag, "!_<"+val);
                            else
                                file.setValue(tag, val);
                        }
                    }
                    file.write();

                    // Nulling com after disconnecting keeps finally from disconnecting a second
                    // time.
                    localCopy = null;
                    com.disconnect();
                    com = null;
                }
                catch(Exception e)
                {
                    // Any exception in the block, including read or file-write failures, ends
                    // here.
                    GUI.error("Cannot open COM port");
                    unitBar.setText("Error");
                }
                finally
                {
                    // Failures while disconnecting are ignored.
                    try {
                        if(com != null)
                            com.disconnect();
                    }
                    catch(Exception ex) {}
                }
            }

        }).start();
    }

    // Append the results of all not yet absorbed test cfg files to the CSV
    void mergeButton_actionPerformed(ActionEvent e) {
        // CSVFile has no default; without it nothing is merged.
        String csvName = _cfg.getValue("CSVFile");
        if( csvName == null) {
            GUI.error("No CSV specified");
            return;
        }
        // Decides both append versus create and whether a header is written; set to true after the
        // first row lands in a new CSV.
        boolean csvExists = false;
        File csv = new File(csvName);
        if( csv.exists() ) {
            csvExists = true;
        }
        // same default folder the test results are written to
        String dirName = _cfg.getValue("TestDir", "C:\\Temp\\");
        File fDir = new File(dirName);
        // Creating the folder first means a missing TestDir gives an empty listing instead of no
        // directory to list.
        fDir.mkdirs();
        File[] fileList = fDir.listFiles();
        int numFiles = fileList.length;
        for(int i = 0; i < numFiles; i++) {
            String actualFileName = fileList[i].getName();
            // Matches any name containing .cfg after its first character, not only names ending in
            // it.
            int indexOfCFG = actualFileName.indexOf(".cfg");
            if(indexOfCFG > 0) {
                try {
                    // Path is built by concatenation, so TestDir needs a trailing separator.
                    ConfigFile testFile =
                            new ConfigFile(dirName + actualFileName);
                    testFile.read();
                    // Files already merged are skipped, so Merge can be pressed again without
                    // duplicating rows.
                    if( testFile.getBoolean("ABSORBED",false) )  // skip this one
                        continue;
                    // Names and values go into parallel arrays in the file's tag order.
                    String[] litList = new String[testFile.size()];
                    String[] valList = new String[testFile.size()];
                    Enumeration enum1 = testFile.getTags();
                    int index = 0;
                    while(enum1.hasMoreElements()) {
                        String tag = (String) enum1.nextElement();
                        litList[index] = tag;
                        valList[index] = testFile.getValue(tag);
                        index++;
                    }
                    // Moves UUT_SN, SN, CAL, TECH and TESTED into columns 0 to 4 so every CSV row
                    // starts the same way. The file must hold at least five tags.
                    for(int j=0; j < testFile.size(); j++ ) {
                        // Each match is swapped into its fixed slot, and the checks after it in
                        // the same pass see whatever was swapped into position j.
                        if(litList[j].equalsIgnoreCase("UUT_SN")) {
                            String tempVal = valList[j];
                            String tempTag = litList[j];
                            valList[j] = valList[0];
                            valList[0] = tempVal;
                            litList[j] = litList[0];
                            litList[0] = tempTag;
                        }
                        if(litList[j].equalsIgnoreCase("SN")) {
                            String tempVal = valList[j];
                            String tempTag = litList[j];
                            valList[j] = valList[1];
                            valList[1] = tempVal;
                            litList[j] = litList[1];
                            litList[1] = tempTag;
                        }
                        if(litList[j].equalsIgnoreCase("CAL")) {
                            String tempVal = valList[j];
                            String tempTag = litList[j];
                            valList[j] = valList[2];
                            valList[2] = tempVal;
                            litList[j] = litList[2];
                            litList[2] = tempTag;
                        }
                        if(litList[j].equalsIgnoreCase("TECH")) {
                            String tempVal = valList[j];
                            String tempTag = litList[j];
                            valList[j] = valList[3];
                            valList[3] = tempVal;
                            litList[j] = litList[3];
                            litList[3] = tempTag;
                        }
                        if(litList[j].equalsIgnoreCase("TESTED")) {
                            String tempVal = valList[j];
                            String tempTag = litList[j];
                            valList[j] = valList[4];
                            valList[4] = tempVal;
                            litList[j] = litList[4];
                            litList[4] = tempTag;
                        }
                    }
                    // Bubble-sorts columns from index 5 onward by case-sensitive String.compareTo,
                    // so uppercase names sort before lowercase, repeating until a pass makes no
                    // swap.
                    boolean swapped = true;
                    while(swapped) {
                        swapped = false;
                        for(int j=5; j < testFile.size()-1; j++ ) {
                            if( litList[j].compareTo(litList[j+1]) > 0 ) {
                                String valTemp = valList[j];
                                String litTemp = litList[j];
                                valList[j] = valList[j + 1];
                                valList[j + 1] = valTemp;
                                litList[j] = litList[j + 1];
                                litList[j + 1] = litTemp;
                                swapped = true;
                            }
                        }
                    }
                    // Opens in append mode when the CSV already existed, otherwise creates it.
                    BufferedOutputStream writer =
                                new BufferedOutputStream(new FileOutputStream(csvName,csvExists));
                    // The header comes from the first file merged into a new CSV; later rows
                    // follow their own tag order without a check against it.
                    if(!csvExists) {
                        String header = "";
                        for(int j=0; j < testFile.size(); j++) {
                            if( j != 0 )
                                header += ",";
                            // Each name is quoted with a leading space, for example UUT_SN becomes
                            // " UUT_SN" in quotes, while values are written unquoted.
                            header += "\" " + litList[j] + "\"";
                        }
                        writer.write(header.getBytes());
                        writer.write("\r\n".getBytes());
                        csvExists = true;
                    }
                    String values = "";
                    for(int j=0; j < testFile.size(); j++) {
                        if( j != 0 )
                            values = values + ",";
                        values = values + valList[j];
                    }
                    writer.write(values.getBytes());
                    writer.write("\r\n".getBytes());
                    // The stream is closed per file and reopened in append mode for the next one.
                    writer.close();
                    writer = null;
                    // Marked only after its row is written, so an IOException before this leaves
                    // the file to be merged again next time.
                    testFile.setValue("ABSORBED","true");
                    testFile.write();
                    testFile = null;
                }
                catch (IOException error) {
                    // A failure affects only this file; the loop goes on with the next.
                    System.out.println("Problem with CSV absorb: " + error.toString());
                }
            }
        }
        // reset state so the next test asks for a new board SN
        count = 200;
        // Clearing the SN and its timestamp makes the next run prompt for a new board.
        boardSN = null;
        _cfg.setValue("LASTBOARDTIME","0");
        GUI.info("CSV Merge complete");
    }

    void setupButton_actionPerformed(ActionEvent e) {
        // Checked relative to the working directory.
        if( !(new File("Q8BETF.ped")).exists() ) {
            GUI.error("Q8BETF.ped does not exist!");
            return;
        }
        ParamEditor TesterParamEditor =
                new ParamEditor(_testGUI, "Q8 BE TF Parameter Editor", "Q8BETF.ped", _cfgName);
        // Cancelling leaves the in-memory config as it was.
        if( TesterParamEditor.isCancelled() )
            return;
        try {
            // Re-reading brings the in-memory config up to the file's current content; an
            // IOException keeps the previous values.
            _cfg.read();
        }
        catch(IOException ioErr) {
        }
    }

    void aboutButton_actionPerformed(ActionEvent e) {
        // Shows the version held in _version.
        GUI.info("Q8BETF - v" + _version + "\nCopyright (c) 2006-2020, Sample Devices Corp.");
    }

    void dataButton_actionPerformed(ActionEvent e) {
        try
        {
          // Opens TestDir in Windows Explorer; waitFor blocks only the adapter's worker thread,
          // and failures are printed to stderr.
          Runtime.getRuntime().exec("explorer " + Q8BETFFrame._cfg.getValue("TestDir", "C:\\Temp\\")).waitFor();
        }
        catch(Exception ee)
        {
          System.err.println(ee.getMessage());
        }
    }

    /**
     * Returns the input if every character is a digit or '.', or also '+' or '-' when allowSign is
     * set, else null; sign position and dot count are not checked, so "1.2.3" and "5-" pass and an
     * empty string comes back unchanged.
     */
    String validateNumber(String numberString, boolean allowSign) {
        String whatWeHave = numberString;
        for(int i=0; i < whatWeHave.length(); i++)  {
            char ch = whatWeHave.charAt(i);
            if( ((ch < '0') || (ch > '9')) && (ch != '.') )     {
                if(!allowSign) {
                    return null;
                }
                else {
                    if((ch != '-') && (ch != '+')) {
                        return null;
                    }
                }
            }
        }
        return whatWeHave;
    }

    public static String convertTime(long l, boolean useLocalTime){
        // A zero time yields "none" instead of a date.
        if(l == 0L)
            return "none";
        GregorianCalendar gregoriancalendar;
        if(useLocalTime)
            gregoriancalendar = new LocalCalendar(l);
        else
            gregoriancalendar = new GMTCalendar(l);
        StringBuffer stringbuffer = new StringBuffer();
        // Field 2 is the zero-based month, so times 3 indexes its abbreviation, for example 11
        // selects characters 33 to 36, "Dec".
        int i = gregoriancalendar.get(2) * 3;
        stringbuffer.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(i, i + 3));
        // Fields 5, 1, 11, 12, 13 and 14 are day of month, year, hour of day, minute, second and
        // millisecond.
        stringbuffer.append(" " + gregoriancalendar.get(5));
        stringbuffer.append(", " + gregoriancalendar.get(1));
        stringbuffer.append("  " + Misc.itoa(gregoriancalendar.get(11), 2));
        stringbuffer.append(":" + Misc.itoa(gregoriancalendar.get(12), 2));
        stringbuffer.append(":" + Misc.itoa(gregoriancalendar.get(13), 2));
        stringbuffer.append("." + Misc.itoa(gregoriancalendar.get(14), 3));
        return stringbuffer.toString();
    }

    String timeToHHMM(long l){
        // Two-digit minimum with no grouping, so 7 prints as 07 and 100 hours as 100.
        DecimalFormat nf = new DecimalFormat();
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumIntegerDigits(2);
        nf.setGroupingUsed(false);
        String s1 = "";
        // Negative durations get a leading minus and are formatted by magnitude.
        if(l < 0L){
            s1 = "-";
            l = -l;
        }
        // Rounds milliseconds to the nearest second, then to the nearest minute: 5,430,000 ms
        // gives 5430 s, then (5430+30)/60 = 91 minutes, printed "01:31"; hours do not wrap at 24.
        long l1 = l + 500L;
        l1 /= 1000L;
        l1 += 30L;
        l1 /= 60L;
        String s2 = ":" + nf.format(l1 % 60L);
        l1 /= 60L;
        return s1 + nf.format(l1) + s2;
    }

    String timeToHHMMSS(long l){
        DecimalFormat nf = new DecimalFormat();
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumIntegerDigits(2);
        nf.setGroupingUsed(false);
        String s1 = "";
        if(l < 0L){
            s1 = "-";
            l = -l;
        }
        // Rounds to the nearest second only: 3,725,400 ms gives 3725 s, which splits into 5
        // seconds, 2 minutes and 1 hour, printed "01:02:05".
        long l1 = l + 500L;
        l1 /= 1000L;
        String s3 = ":" + nf.format(l1 % 60L);
        l1 /= 60L;
        String s2 = ":" + nf.format(l1 % 60L) + s3;
        l1 /= 60L;
        return s1 + nf.format(l1) + s2;
    }

    void statusMsg(String what) {
        statusBar.setText(what);
    }

    void unitMsg(String what) {
        unitBar.setText(what);
    }

    void initGUIForTest() {
        textArea.setText("");
    }

    void addToGUI(String newStuff) {
        textArea.append(newStuff);
        // Each entry ends with the platform line separator, then the view is scrolled.
        textArea.append(System.getProperty("line.separator"));
        kScroller.scroll();
    }

    String getBaseDir()
    {
       return _baseDir;
    }

    // Write this to scroll panel
    void updateGUIDisplay(JScrollPane jScroll, Parameters parms) {
        // show a summary for each test
        int rows = 0;
        // A new panel is built on every call; a null parms leaves it empty, which clears the view
        // at the start of a run.
        JPanel displayPanel = new JPanel();
        displayPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JPanel summaryPanel = new JPanel();
        GridLayout pGrid = new GridLayout();
        Font currFont = new Font("Dialog", Font.BOLD, 14);
        if(parms != null) {
            // setLayout to Grid Layout
            pGrid.setHgap(4);
            pGrid.setVgap(1);
            pGrid.setColumns(4);    // fixed number of columns
            // Four columns with rows rounded up, for example 10 values give (10+3)/4 = 3 rows; the
            // count includes tags skipped below.
            pGrid.setRows((parms.size() + 3)/4);
            summaryPanel.setLayout(pGrid);
            Enumeration e = parms.getTags();
            while(e.hasMoreElements()) {
                String tag = (String) e.nextElement();
                String val = parms.getValue(tag);
                // First pass shows tags with no _MAX entry, so unlimited values always appear
                // before limited ones; tags starting with '.' are hidden.
                if(_cfg.getValue(tag + "_MAX") == null) {
                    if( !tag.startsWith(".") ) {
                        String boxVal = tag + "=" + val;
                        // Relabels the unsuffixed SN as the fixture's serial number in the
                        // display.
                        if(tag.equals("SN"))
                            boxVal = "TF SN=" + val;
                        JTextField oneVal = new JTextField(boxVal);
                        oneVal.setFont(currFont);
                        oneVal.setBackground(Color.white);
                        oneVal.setForeground(Color.black);
                        oneVal.setToolTipText(null);
                        if(tag.equals("CAL")) {
                            // Green only for exactly "Y"; any other value, including an empty one,
                            // shows red.
                            if(val.equals("Y")) {
                                oneVal.setBackground(Color.green);
                                oneVal.setForeground(Color.black);
                            }
                            else {
                                oneVal.setBackground(Color.red);
                                oneVal.setForeground(Color.white);
                            }
                        }
                        // Check for I2C element and count -- need 4
                        if(tag.startsWith("I2C")) {
                            // Every tag starting with I2C, not only I2CS, is judged by whether its
                            // value parses to exactly 4.
                            if(Misc.atoi(val) == 4) {
                                oneVal.setBackground(Color.green);
                                oneVal.setForeground(Color.black);
                            }
                            else  {
                                oneVal.setBackground(Color.red);
                                oneVal.setForeground(Color.white);
                                oneVal.setToolTipText(val + " I2C found, need 4");
                            }
                        }
                        oneVal.setEditable(false);
                        summaryPanel.add(oneVal);
                    }
                }
            }
            // Second pass shows only tags that have a _MAX entry.
            Enumeration f = parms.getTags();
            while(f.hasMoreElements()) {
                String tag = (String) f.nextElement();
                String val = parms.getValue(tag);
                if(_cfg.getValue(tag + "_MAX") != null) {
                    String boxVal = tag + "=" + val;
                    JTextField oneVal = new JTextField(boxVal);
                    oneVal.setFont(currFont);
                    oneVal.setToolTipText(null);
                    double actualVal = Misc.atod(val);
                    double maxVal = _cfg.getDouble(tag + "_MAX",-5000.0);
                    double minVal = _cfg.getDouble(tag + "_MIN",-5000.0);
                    // A _MAX entry with a missing or unset _MIN shows plain white, with no
                    // judgement.
                    if((maxVal < -1000.0) || (minVal < -1000.0)) {
                        oneVal.setBackground(Color.white);
                        oneVal.setForeground(Color.black);
                    }
                    else {
                        // Both limits are inclusive, so a reading equal to MIN or MAX shows green.
                        if((actualVal >= minVal) && (actualVal <= maxVal)) {
                            oneVal.setBackground(Color.green);
                            oneVal.setForeground(Color.black);
                        }
                        else {
                            oneVal.setBackground(Color.red);
                            oneVal.setForeground(Color.white);
                            oneVal.setToolTipText("Limits " + minVal + " to " + maxVal);
                        }
                    }
                    oneVal.setEditable(false);
                    summaryPanel.add(oneVal);
                }
            }
        }
        displayPanel.add(summaryPanel);
        // Adding to the viewport replaces whatever view it showed before.
        jScroll.getViewport().add(displayPanel,null);
    }

}

/**
 * Runs the data-folder handler on a new thread per click, so the Explorer wait never holds up the
 * window.
 */
class Q8BETFFrame_dataButton_actionAdapter implements ActionListener,Runnable{
    private Q8BETFFrame adaptee;
    private ActionEvent ae;

    Q8BETFFrame_dataButton_actionAdapter(Q8BETFFrame adaptee){
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent actionevent){
        // The event is kept in a field for run to pass on.
        ae = actionevent;
        (new Thread(this)).start();
    }

    public void run() {
        adaptee.dataButton_actionPerformed(ae);
    }

}

/**
 * Runs the about handler on a new thread per click.
 */
class Q8BETFFrame_aboutButton_actionAdapter implements ActionListener,Runnable{
    private Q8BETFFrame adaptee;
    private ActionEvent ae;

    Q8BETFFrame_aboutButton_actionAdapter(Q8BETFFrame adaptee){
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent actionevent){
        ae = actionevent;
        (new Thread(this)).start();
    }

    public void run() {
        adaptee.aboutButton_actionPerformed(ae);
    }

}

/**
 * Runs the setup handler on a new thread per click, so the parameter editor opens off the event
 * thread.
 */
class Q8BETFFrame_setupButton_actionAdapter implements ActionListener,Runnable{
    private Q8BETFFrame adaptee;
    private ActionEvent ae;

    Q8BETFFrame_setupButton_actionAdapter(Q8BETFFrame adaptee){
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent actionevent){
        ae = actionevent;
        (new Thread(this)).start();
    }

    public void run() {
        adaptee.setupButton_actionPerformed(ae);
    }

}

/**
 * Runs the start handler on a new thread per click; the handler then starts one more thread for
 * the port work.
 */
class Q8BETFFrame_startButton_actionAdapter implements ActionListener,Runnable{
    private Q8BETFFrame adaptee;
    private ActionEvent ae;

    Q8BETFFrame_startButton_actionAdapter(Q8BETFFrame adaptee){
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent actionevent){
        ae = actionevent;
        (new Thread(this)).start();
    }

    public void run() {
        adaptee.startButton_actionPerformed(ae);
    }

}

/**
 * Runs the merge handler on a new thread per click, so file and CSV work never holds up the
 * window.
 */
class Q8BETFFrame_mergeButton_actionAdapter implements ActionListener,Runnable{
    private Q8BETFFrame adaptee;
    private ActionEvent ae;

    Q8BETFFrame_mergeButton_actionAdapter(Q8BETFFrame adaptee){
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent actionevent){
        ae = actionevent;
        (new Thread(this)).start();
    }

    public void run() {
        adaptee.mergeButton_actionPerformed(ae);
    }

}
