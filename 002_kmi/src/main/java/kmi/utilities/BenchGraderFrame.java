/*
 * Swing frame that archives a chosen batch folder of unit subfolders and, if asked, grades the
 * copy on a background thread. archButton_actionPerformed copies the source into a new timestamped
 * directory and hands that copy to processBatch. processBatch finds time windows marked in .USR
 * files, collects three channels per unit into EVT files through writeEVTFile, and passes each EVT
 * file to process twice. process turns an EVT file back into Steim-1 compressed MiniSEED files in
 * a temp folder, runs the grader executable set in BenchGraderSetupDlg, and copies each RDX
 * result, with one byte rewritten, into c:\data\events\benchgrader. processBatch then zips that
 * folder through a generated batch script. The static primaryFrame and statusBar let the static
 * helpers reach the frame, and the volatile _batchRunning flag refuses a second batch while one is
 * running.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.altus.GenericEvent;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.guiutil.StringSelectDialog;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

//////////////////////////////////////////////////////////////////////////////////////
// Main application frame -- a boilerplate outline of a thick-client application.
//*****************************************************************************

public class BenchGraderFrame extends JFrame 
{
    /**
     * Set by the constructor to the most recently built frame. choiceSelect and multiChoiceSelect
     * use it as the owner of their dialog, so a frame must exist before they are called.
     */
    static BenchGraderFrame primaryFrame = null;
    JPanel contentPane;
    ImageIcon setupIcon;
    ImageIcon helpIcon;
    ImageIcon saveIcon;
    /**
     * Log area. addToGUI appends every progress and error line here and initGUIForTest clears it.
     */
    JTextArea textArea = new JTextArea();
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Wraps jScrollPane1. addToGUI calls scroll() on it after each append.
     */
    ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
    JButton aboutButton = new JButton();
    JButton setupButton = new JButton();
    JButton archButton = new JButton();
    JToolBar toolBar = new JToolBar();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel3 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    /**
     * Static so that the static statusMsg can set it without a frame reference. The one label is
     * shared by every instance of the frame.
     */
    static JLabel statusBar = new JLabel();
    BorderLayout borderLayout3 = new BorderLayout();
    BorderLayout borderLayout4 = new BorderLayout();
    JMenuBar jMenuBar1 = new JMenuBar();
    JMenu jMenu2 = new JMenu();
    JMenuItem jMenuItem4 = new JMenuItem();
    JMenuItem jMenuItem7 = new JMenuItem();
    JMenu jMenu3 = new JMenu();
    JMenuItem jMenuItem6 = new JMenuItem();
    
    //*******************************************************************************

    String _tdir;
    /**
     * Source folder the user picked, ending in a separator. After processBatch succeeds, the
     * worker thread deletes the contents of this folder.
     */
    String _purgedir;
    /**
     * Delay applied to the start of each marker window. processBatch adds _skipSeconds * 1000 ms
     * to the window start, so 30 moves the start 30000 ms later. The end of the window is not
     * moved.
     */
    int _skipSeconds = 0;
    /**
     * Upper limit on the units handled in each pass. Answering "All" at the prompt sets 1000; any
     * other answer is parsed with Misc.atoi.
     */
    int _unitMax = 1000;
    /**
     * Set on the event thread just before the batch thread starts and cleared in that thread's
     * finally block. Being volatile, the cleared value written by the worker is seen by the next
     * click on the event thread.
     */
    volatile boolean _batchRunning = false;

    /**
     * Argument used first for every MiniSeedChannelHolder in this class. When a read with it
     * fails, the readers try again with 10 and then with 12.
     */
    private static final int DEFAULT_MSEED_EXP = 9;
    final int MAX_ARRAY = 52000000;
    /**
     * Passed as the second constructor argument of each FileBasedTempDataArray that process
     * creates.
     */
    final int RAMSAMPLES = 100000;
    
    // Construct the frame
    public BenchGraderFrame() 
    {
    	// Without this mask processWindowEvent would not receive WINDOW_CLOSING, and closing the
    	// window would not end the program.
    	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try 
        {
            // Saved setup parameters load before the components are built. Any exception from
            // either step is only printed, and the frame is still registered as primaryFrame
            // below.
            BenchGraderSetupDlg.readParams();
            jbInit();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
        primaryFrame = this;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Component initialization. 
    //*********************************************************************************

    private void jbInit() throws Exception  
    {
        GUI.setIconFile("kmilogo.gif");
        GUI.setGUIObject(this);
        // Icons are loaded as class resources found next to BenchGraderFrame. loadClass turns a
        // missing class into a NoClassDefFoundError, which the constructor's catch does not
        // handle.
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(loadClass("kmi.utilities.BenchGraderFrame").getResource("kmilogo.gif")));
        setupIcon = new ImageIcon(loadClass("kmi.utilities.BenchGraderFrame").getResource("Wizard.gif"));
        helpIcon = new ImageIcon(loadClass("kmi.utilities.BenchGraderFrame").getResource("help.gif"));
        saveIcon = new ImageIcon(loadClass("kmi.utilities.BenchGraderFrame").getResource("save.gif"));
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(600, 300));
        this.setTitle("AIL BenchGrader");
        textArea.setBorder(BorderFactory.createRaisedBevelBorder());
        textArea.setText("");
        setupButton.setIcon(setupIcon);
        setupButton.addActionListener(new BenchGraderFrame_setupButton_actionAdapter(this));
        setupButton.setToolTipText("Setup");
        aboutButton.setIcon(helpIcon);
        aboutButton.addActionListener(new BenchGraderFrame_aboutButton_actionAdapter(this));
        aboutButton.setToolTipText("Help");
        archButton.setIcon(saveIcon);
        archButton.addActionListener(new BenchGraderFrame_archButton_actionAdapter(this));
        archButton.setToolTipText("Archive and Process Batch");
        jPanel1.setLayout(borderLayout2);
        statusBar.setBackground(Color.black);
        statusBar.setForeground(Color.red);
        statusBar.setText("Ready");
        jPanel2.setLayout(borderLayout3);
        jPanel3.setLayout(borderLayout4);
        jMenu2.setText("Process");
        // The menu item gets its own instance of the button's adapter class, so the menu item and
        // the tool bar button both reach setupButton_actionPerformed. The same pairing is used for
        // Archive and Help.
        jMenuItem4.addActionListener(new BenchGraderFrame_setupButton_actionAdapter(this));
        jMenuItem4.setText("BenchGrader Setup");
        jMenuItem7.addActionListener(new BenchGraderFrame_archButton_actionAdapter(this));
        jMenuItem7.setText("Process Etna2 Bench Batch");
        jMenu3.setText("Help");
        jMenuItem6.addActionListener(new BenchGraderFrame_aboutButton_actionAdapter(this));
        jMenuItem6.setText("About");
        // Layout: jPanel3 at the top holds the menu bar above the tool bar. The log text area in
        // its scroll pane fills the centre. jPanel2 at the bottom holds the status bar, with the
        // empty jPanel1 above it.
        jPanel3.add(jMenuBar1, BorderLayout.NORTH);
        jPanel3.add(toolBar, BorderLayout.SOUTH);
        contentPane.add(jPanel3, BorderLayout.NORTH);
        toolBar.add(setupButton);
        toolBar.add(archButton);
        toolBar.add(aboutButton);
        contentPane.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(textArea, null);
        contentPane.add(jPanel2, BorderLayout.SOUTH);
        jPanel2.add(statusBar, BorderLayout.SOUTH);
        jPanel2.add(jPanel1, BorderLayout.NORTH);
        jMenuBar1.add(jMenu2);
        jMenuBar1.add(jMenu3);
        jMenu2.add(jMenuItem4);
        jMenu2.add(jMenuItem7);
        jMenu3.add(jMenuItem6);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // File | Exit action performed. 
    // 
    //* @param e 
    //*********************************************************************************

    public void fileExit_actionPerformed(ActionEvent e)
    {
        // Ends the JVM at once with status 0, with no save step.
        System.exit(0);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Events to respond to from the system. We only use window events here, but you 
    // could provide other responses.
    //* @param e 
    //*********************************************************************************

    protected void processWindowEvent(WindowEvent e) 
    {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) 
        {
            // If your application opens other stuff or requires special save logic, add the code here.
        }
        // The superclass handles the event first, and only then does the JVM stop on
        // WINDOW_CLOSING. Closing the window therefore also ends any batch thread that is still
        // running.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) 
        {
            System.exit(0);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Menu Help | About action performed. This method is adapted to the about button as well.
    // 
    //* @param e 
    //*********************************************************************************

    void aboutButton_actionPerformed(ActionEvent e) 
    {
        // Reached from both the Help tool bar button and the About menu item. It shows fixed text
        // in an information dialog.
        GUI.info("AIL BenchGrader Program - v1.6\nCopyright (c) 2016-2017, Acme Instruments Ltd.");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Utility action: Show the setup dialog.
    // 
    //* @param e 
    //*********************************************************************************

    void setupButton_actionPerformed(ActionEvent e) 
    {
        BenchGraderSetupDlg dlg = new BenchGraderSetupDlg(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centres the dialog over the frame. For example, a 600x300 frame at (100, 50) and a
        // 400x200 dialog give (600-400)/2+100 = 200 and (300-200)/2+50 = 100.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setModal(true);
        // The dialog is modal, so show() returns only after the dialog closes.
        dlg.show();
    }
    
    //*******************************************************************************

    boolean processBatch(String batchDirectory)
    {
        // Runs on the worker thread started by archButton_actionPerformed. Every path here is
        // built by plain string concatenation, so batchDirectory must end in a separator. Returns
        // false as soon as a .USR or channel file cannot be read; otherwise returns true once the
        // zip script has been handled. Setup parameters are saved first.
        BenchGraderSetupDlg.writeParams();
        
        addToGUI("Processing " + batchDirectory);
        
        String dataPath;
        int nScanCount;
        int nDataIndex;
        long curTimems;
        long stepTimems;
        
        int a;
        String curName;

        // Purge the event directory
        
        new File("c:\\data\\events\\").mkdirs();
        // Clears the benchgrader folder so that the final archive holds only RDX copies from this
        // batch. File.delete removes plain files and empty folders only.
        File elistFile = new File("c:\\data\\events\\benchgrader\\");
        elistFile.mkdirs();
        File[] fileArray = elistFile.listFiles();
        for(int k = 0; k < fileArray.length; k++)
            fileArray[k].delete();

        // Scan for unstacked results
        
        addToGUI("Find unstacked 1,2,3 data");
        MiniSeedChannelHolder localMiniSeedChannelHolder;
        File root = new File(batchDirectory);
        File searchFileArray[] = root.listFiles();
        // First pass. Across every .USR file in every unit folder, each scan whose value equals
        // unitType (200 here) widens the window [firstUnstackedStart, lastUnstackedStart] and adds
        // one to unstackedUnits. Starting the two ends at MAX_VALUE and MIN_VALUE lets the first
        // match set both.
        long firstUnstackedStart = Long.MAX_VALUE;
        long lastUnstackedStart = Long.MIN_VALUE;
        int unstackedUnits = 0;
        int unitType = 200;
        for(a = 0; a < searchFileArray.length; a++)
        {
            String testFName = searchFileArray[a].getName();
            if(!searchFileArray[a].isDirectory())
                continue;
            String testPath = batchDirectory + testFName;
            File innerFolder = new File(testPath);
            File findFiles2[] = innerFolder.listFiles();
            for(int a2 = 0; a2 < findFiles2.length; a2++)
            {
                curName = findFiles2[a2].getName();
                if(!curName.endsWith(".USR"))
                    continue;
                dataPath = batchDirectory + testFName + File.separator + curName;
                localMiniSeedChannelHolder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
                StringBuffer errBuf = new StringBuffer();
                boolean readOK;
                try
                {
                    // Three tries: the default holder, then a holder built with 10, then one built
                    // with 12. An IOException, or failure on the last try, ends the whole batch
                    // with false.
                    readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                    if(!readOK)
                    {
                        localMiniSeedChannelHolder = new MiniSeedChannelHolder(10);
                        errBuf = new StringBuffer();
                        readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                        if(!readOK)
                        {
                            localMiniSeedChannelHolder = new MiniSeedChannelHolder(12);
                            errBuf = new StringBuffer();
                            readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                        }
                    }
                }
                catch(IOException e)
                {
                    addToGUI("* Opening data file: " + e.toString());
                    return(false);
                }
                if(!readOK)
                {
                    addToGUI("* Opening data file: " + errBuf.toString());
                    return(false);
                }

                // Scans in a .USR file are counted as one second apart from the file's start time.
                // A match at scan 120 of a file starting at t ms is recorded at t + 120000.
                curTimems = localMiniSeedChannelHolder.getStartTimeMsec();
                stepTimems = 1000;		// Advance 1 second at a time, i.e. look at every scan

                nScanCount = localMiniSeedChannelHolder.getScanCount();
                for(nDataIndex = 0; nDataIndex < nScanCount; nDataIndex++)
                {
                    if(localMiniSeedChannelHolder.getMData(nDataIndex) == unitType)
                    {
                        if(curTimems > lastUnstackedStart)
                            lastUnstackedStart = curTimems;
                        if(curTimems < firstUnstackedStart)
                            firstUnstackedStart = curTimems;
                        // Counts matching scans over all files, so the result is a number of
                        // seconds. It is used later to size the sample buffers.
                        unstackedUnits++;
                    }
                    curTimems += stepTimems;
                }
                localMiniSeedChannelHolder.cleanupBeforeExit();
                localMiniSeedChannelHolder = null;
            }   // end for all unstacked files on the inner folder
        }   // end for all outer folders
        // Only the start of the window moves. If the skip is larger than the window, no sample is
        // kept.
        firstUnstackedStart += _skipSeconds * 1000;

        // Find number of channels in the folder
        
        int highestChannel = 0;
        // Finds the highest channel number: for every file name containing ".C" after its first
        // character, the text after ".C" is parsed. For example, "x.C12" gives 12. The result
        // sizes both per-channel arrays and, divided by 4, gives the unit count.
        for(int a1 = 0; a1 < searchFileArray.length; a1++)
        {
            String testFName = searchFileArray[a1].getName();
            if(!searchFileArray[a1].isDirectory())
                continue;
            String testPath = batchDirectory + testFName;
            File innerFolder = new File(testPath);
            File findFiles2[] = innerFolder.listFiles();
            for(int a2 = 0; a2 < findFiles2.length; a2++)
            {
                curName = findFiles2[a2].getName();
                int ix = curName.indexOf(".C");
                if(ix > 0)
                {
                    int chanIndex = Misc.atoi(curName.substring(ix + 2));
                    if(chanIndex > highestChannel)
                        highestChannel = chanIndex;
                }
            }   // end for all unstacked files on the inner folder
        }   // end for all outer folders

        // Collect unstacked samples for each channel
        
        int chIndex;
        int folderIndex;
        // Channels come in groups of four per unit, and the first three of each group are read. A
        // highest channel of 16 gives 4 units reading channels 1-3, 5-7, 9-11 and 13-15. Integer
        // division drops a partial group, so 14 gives 3 units.
        int unstackedNumUnits = highestChannel / 4;
        if(unstackedNumUnits > _unitMax)
            unstackedNumUnits = _unitMax;
        // Number of kept samples per channel, indexed by channel number minus one. A count of zero
        // also means the buffer for that channel has not been allocated yet.
        int[] unstackedCurrentSamples = new int[highestChannel];
        int[][] unstackedChannelData = new int[highestChannel][];
        // The rate of the first channel file read is used for every later file in this pass, and
        // so is the step in milliseconds derived from it.
        int sampleRate = 0;
        long sampleTimems = 0;
        
        for(int a1 = 0; a1 < unstackedNumUnits; a1++)
        {
            // For example, unit a1 = 2 reads channels 9, 10 and 11 into chIndex 8, 9 and 10.
            int unstackedChannel = a1 * 4 + 1;
            int partNum = a1 + 1;
            for(int a2 = 0; a2 < 3; a2++)
            {
                chIndex = a1 * 4 + a2;
                String channelNum = "" + (unstackedChannel + a2);
                // Pads to two digits, so channel 1 looks for names ending in ".C01". Channel 10
                // and above are used unchanged.
                if(channelNum.length() < 2)
                    channelNum = "0" + channelNum;

                String element = ".C" + channelNum;
                for(int a3 = 0; a3 < searchFileArray.length; a3++)
                {
                    String testFName = searchFileArray[a3].getName();
                    if(!searchFileArray[a3].isDirectory())
                        continue;
                    String testPath = batchDirectory + testFName;
                    File innerFolder = new File(testPath);
                    File findFiles2[] = innerFolder.listFiles();
                    for(folderIndex = 0; folderIndex < findFiles2.length; folderIndex++)
                    {
                        curName = findFiles2[folderIndex].getName();
                        // Names are matched with endsWith across every unit folder. Samples from
                        // several files for one channel are appended in the order the folders and
                        // files are listed.
                        if(!curName.endsWith(element))
                            continue;
                        dataPath = batchDirectory + testFName + File.separator + curName;
                        localMiniSeedChannelHolder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
                        StringBuffer errBuf = new StringBuffer();
                        boolean readOK;
                        try
                        {
                            readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                            if(!readOK)
                            {
                                localMiniSeedChannelHolder = new MiniSeedChannelHolder(10);
                                errBuf = new StringBuffer();
                                readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                                if(!readOK)
                                {
                                    localMiniSeedChannelHolder = new MiniSeedChannelHolder(12);
                                    errBuf = new StringBuffer();
                                    readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                                }
                            }
                        }
                        catch(IOException e)
                        {
                            addToGUI("* Opening data file: " + e.toString());
                            return(false);
                        }
                        if(!readOK)
                        {
                            addToGUI("* Opening data file: " + errBuf.toString());
                            return(false);
                        }

                        curTimems = localMiniSeedChannelHolder.getStartTimeMsec();
                        if(sampleRate == 0)
                        {
                            sampleRate = localMiniSeedChannelHolder.getSamplerate();
                            // Integer milliseconds per sample: 100 sps gives 10 ms and 250 sps
                            // gives 4 ms.
                            sampleTimems = 1000/sampleRate;
                        }
                        
                        // The part number defaults to the unit position a1 + 1. It is replaced by
                        // Misc.atoi of network code plus location ID whenever that is positive.
                        // The last file read for the unit decides the value passed to
                        // writeEVTFile.
                        String partNumString = localMiniSeedChannelHolder.getNetworkCode() + localMiniSeedChannelHolder.getLocationID();
                        if(partNumString != null)
                        {
                            int partNumNew = Misc.atoi(partNumString);
                            if(partNumNew > 0)
                                partNum = partNumNew;
                        }
                        
                        nScanCount = localMiniSeedChannelHolder.getScanCount();
                        for(nDataIndex = 0; nDataIndex < nScanCount; nDataIndex++)
                        {
                            // Keeps only samples whose computed time lies inside the window, both
                            // ends included, appending them in order.
                            if(curTimems >= firstUnstackedStart && curTimems <= lastUnstackedStart)
                            {
                                if(unstackedCurrentSamples[chIndex] == 0)
                                    unstackedChannelData[chIndex] = new int[(unstackedUnits+30*60) * sampleRate];	// Room for 30 extra minutes of samples
                                unstackedChannelData[chIndex][unstackedCurrentSamples[chIndex]] = localMiniSeedChannelHolder.getMData(nDataIndex);
                                unstackedCurrentSamples[chIndex] += 1;
                            }
                            curTimems += sampleTimems;
                        }
                        localMiniSeedChannelHolder.cleanupBeforeExit();
                        localMiniSeedChannelHolder = null;
                    }
                }
            }
            
            // Create unstacked output file
            
            writeEVTFile(batchDirectory, "unstackedA", 0, firstUnstackedStart, a1, sampleRate, unstackedCurrentSamples, unstackedChannelData, partNum);

            // Process unstacked output file
            
            process(batchDirectory + "unstackedA" + a1 + ".evt", "E", "Time Series", "Ch 1,2,3", 25, 0);
	    	// Writes unstackedA<a1>.evt and processes it twice: an "E" run titled Time Series with
	    	// unit number 0, then a "P" run titled PSD with unit number 1. Both runs pass 25 as
	    	// the temperature.
	    	process(batchDirectory + "unstackedA" + a1 + ".evt", "P", "PSD", "Ch 1,2,3", 25, 1);
        }

        // Process unstacked 5,6,7 results
        
        addToGUI("Find unstacked 5,6,7 data");
        // Second pass. The marker scan and sample collection repeat with unitType 300 and a fresh
        // window and counter, while highestChannel and unstackedNumUnits from the first pass are
        // kept.
        firstUnstackedStart = Long.MAX_VALUE;
        lastUnstackedStart = Long.MIN_VALUE;
        unstackedUnits = 0;
        unitType = 300;

        for(a = 0; a < searchFileArray.length; a++)
        {
            String testFName = searchFileArray[a].getName();
            if(!searchFileArray[a].isDirectory())
                continue;
            String testPath = batchDirectory + testFName;
            File innerFolder = new File(testPath);
            File findFiles2[] = innerFolder.listFiles();
            for(int a2 = 0; a2 < findFiles2.length; a2++)
            {
                curName = findFiles2[a2].getName();
                if(!curName.endsWith(".USR"))
                    continue;
                dataPath = batchDirectory + testFName + File.separator + curName;
                localMiniSeedChannelHolder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
                StringBuffer errBuf = new StringBuffer();
                boolean readOK;
                try
                {
                    readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                    if(!readOK)
                    {
                        localMiniSeedChannelHolder = new MiniSeedChannelHolder(10);
                        errBuf = new StringBuffer();
                        readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                        if(!readOK)
                        {
                            localMiniSeedChannelHolder = new MiniSeedChannelHolder(12);
                            errBuf = new StringBuffer();
                            readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                        }
                    }
                }
                catch(IOException e)
                {
                    addToGUI("* Opening data file: " + e.toString());
                    return(false);
                }
                if(!readOK)
                {
                    addToGUI("* Opening data file: " + errBuf.toString());
                    return(false);
                }

                curTimems = localMiniSeedChannelHolder.getStartTimeMsec();
                stepTimems = 1000;		// Advance 1 second at a time, i.e. look at every scan

                nScanCount = localMiniSeedChannelHolder.getScanCount();
                for(nDataIndex = 0; nDataIndex < nScanCount; nDataIndex++)
                {
                    if(localMiniSeedChannelHolder.getMData(nDataIndex) == unitType)
                    {
                        if(curTimems > lastUnstackedStart)
                            lastUnstackedStart = curTimems;
                        if(curTimems < firstUnstackedStart)
                            firstUnstackedStart = curTimems;
                        unstackedUnits++;
                    }
                    curTimems += stepTimems;
                }
                localMiniSeedChannelHolder.cleanupBeforeExit();
                localMiniSeedChannelHolder = null;
            }   // end for all unstacked files on the inner folder
        }   // end for all outer folders
        firstUnstackedStart += _skipSeconds * 1000;

        // New arrays, so every count starts at zero and each channel gets a new buffer sized from
        // this pass's unstackedUnits.
        int unstackedCurrentSamples2[] = new int[highestChannel];
        int unstackedChannelData2[][] = new int[highestChannel][];
        sampleRate = 0;
        sampleTimems = 0;
        
        for(int a1 = 0; a1 < unstackedNumUnits; a1++)
        {
            int unstackedChannel = a1 * 4 + 1;
            int partNum = a1 + 1;
            for(int a2 = 0; a2 < 3; a2++)
            {
                // Reads the same channel files as the first pass (.C01 to .C03 for unit 0, and so
                // on); only the time window differs. writeEVTFile labels these C05 to C07 because
                // fileNumber 1 is passed.
                chIndex = a1 * 4 + a2;
                String channelNum = "" + (unstackedChannel + a2);
                if(channelNum.length() < 2)
                    channelNum = "0" + channelNum;

                String element = ".C" + channelNum;
                for(int a3 = 0; a3 < searchFileArray.length; a3++)
                {
                    String testFName = searchFileArray[a3].getName();
                    if(!searchFileArray[a3].isDirectory())
                        continue;
                    String testPath = batchDirectory + testFName;
                    File innerFolder = new File(testPath);
                    File findFiles2[] = innerFolder.listFiles();
                    for(folderIndex = 0; folderIndex < findFiles2.length; folderIndex++)
                    {
                        curName = findFiles2[folderIndex].getName();
                        if(!curName.endsWith(element))
                            continue;
                        dataPath = batchDirectory + testFName + File.separator + curName;
                        localMiniSeedChannelHolder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
                        StringBuffer errBuf = new StringBuffer();
                        boolean readOK;
                        try
                        {
                            readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                            if(!readOK)
                            {
                                localMiniSeedChannelHolder = new MiniSeedChannelHolder(10);
                                errBuf = new StringBuffer();
                                readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                                if(!readOK)
                                {
                                    localMiniSeedChannelHolder = new MiniSeedChannelHolder(12);
                                    errBuf = new StringBuffer();
                                    readOK = localMiniSeedChannelHolder.readFile(dataPath, errBuf);
                                }
                            }
                        }
                        catch(IOException e)
                        {
                            addToGUI("* Opening data file: " + e.toString());
                            return(false);
                        }
                        if(!readOK)
                        {
                            addToGUI("* Opening data file: " + errBuf.toString());
                            return(false);
                        }

                        curTimems = localMiniSeedChannelHolder.getStartTimeMsec();
                        if(sampleRate == 0)
                        {
                            sampleRate = localMiniSeedChannelHolder.getSamplerate();
                            sampleTimems = 1000/sampleRate;
                        }
                        
                        String partNumString = localMiniSeedChannelHolder.getNetworkCode() + localMiniSeedChannelHolder.getLocationID();
                        if(partNumString != null)
                        {
                            int partNumNew = Misc.atoi(partNumString);
                            if(partNumNew > 0)
                                partNum = partNumNew;
                        }
                        
                        nScanCount = localMiniSeedChannelHolder.getScanCount();
                        for(nDataIndex = 0; nDataIndex < nScanCount; nDataIndex++)
                        {
                            if(curTimems >= firstUnstackedStart && curTimems <= lastUnstackedStart)
                            {
                                if(unstackedCurrentSamples2[chIndex] == 0)
                                    unstackedChannelData2[chIndex] = new int[(unstackedUnits+30*60) * sampleRate];	// Room for 30 extra minutes of samples
                                unstackedChannelData2[chIndex][unstackedCurrentSamples2[chIndex]] = localMiniSeedChannelHolder.getMData(nDataIndex);
                                unstackedCurrentSamples2[chIndex] += 1;
                            }
                            curTimems += sampleTimems;
                        }
                        localMiniSeedChannelHolder.cleanupBeforeExit();
                        localMiniSeedChannelHolder = null;
                    }
                }
            }
            
            // Create unstacked output file
            
            writeEVTFile(batchDirectory, "unstackedB", 1, firstUnstackedStart, a1, sampleRate, unstackedCurrentSamples2, unstackedChannelData2, partNum);

            // Process unstacked output file
            
            process(batchDirectory + "unstackedB" + a1 + ".evt", "E", "Time Series", "Ch 5,6,7", 25, 2);
	    	// Writes unstackedB<a1>.evt and processes it as "E" with unit number 2, then as "P"
	    	// with unit number 3.
	    	process(batchDirectory + "unstackedB" + a1 + ".evt", "P", "PSD", "Ch 5,6,7", 25, 3);
        }

        // Compress results into a folder

        addToGUI("Compressing results...");
        // Removes an archive left in the batch directory by an earlier run. A failure here is
        // ignored.
        try
        {
            (new File(batchDirectory + "rdxarchive.zip")).delete();
        }
        catch(Exception e) {}
        
        try
        {
            // Writes ziplaunch.bat in the batch directory. Its first line is the configured zip
            // program, the quoted archive path and the benchgrader wildcard; its second line is
            // exit. Each line ends in CR LF.
            String zipBat = batchDirectory + "ziplaunch.bat";
            File tempfile = new File(zipBat);
            if(tempfile.exists())
                tempfile.delete();
            FileWriter outFile = new FileWriter(zipBat);
            String cmdline = BenchGraderSetupDlg.zipWindow() + " \"" + batchDirectory + "rdxarchive.zip\" c:\\data\\events\\benchgrader\\*";
            outFile.write(cmdline);
            outFile.write("\r\n");
            outFile.write("exit");
            outFile.write("\r\n");
            outFile.flush();
            outFile.close();

            // Actually start the batch script
            
            Misc.sleep(2000);
            String syscmd[] =
            { zipBat,
            };

            // The script is run with false as the second SystemCall.run argument, while process
            // passes true for the grader. "Done." is logged as soon as this call returns.
            SystemCall.run(syscmd, false);
        }
        catch(Exception ee)
        {
            // A failure to write or start the script is only logged. The method still returns
            // true, so the caller goes on to purge the input folder.
            addToGUI("Can't start batch command script: " + ee);
        }

        addToGUI("Done.");
        return(true);
    }  
    
    //*******************************************************************************
    // Write an EVT file
    
    void writeEVTFile(String batchDirectory, String filePrefix, int fileNumber, long firstUnstackedStart, int a1, int sampleRate, int unstackedCurrentSamples[], int[][] unstackedChannelData, int partNum)
    {
        // Builds a three-channel GenericEvent for unit a1 from array slots a1*4 to a1*4+2 and
        // writes it to batchDirectory + filePrefix + a1 + ".evt", for example unstackedA0.evt. An
        // I/O failure is shown in a dialog and logged but not returned to processBatch.
        GenericEvent evtEvent = new GenericEvent();
        evtEvent.setHeaderVersion(140);
        evtEvent.setInstrumentType(9);
        evtEvent.setStationID("");
        evtEvent.setSampleRate(sampleRate);
        evtEvent.setUsedChannels(3);
        evtEvent.setInstalledChan(3);
        evtEvent.setMaxChannels(3);
        // The scan count is the shortest of the three channels, so every channel has a value for
        // every scan. Counts of 1000, 998 and 1001 give 998. A channel with no kept samples makes
        // the count 0.
        int eventScanCount = Integer.MAX_VALUE;
        int unstackedInputChannel = a1 * 4;
        for(int a2 = 0; a2 < 3; a2++)
        {
            int inx = unstackedInputChannel + a2;
            if(unstackedCurrentSamples[inx] < eventScanCount)
                eventScanCount = unstackedCurrentSamples[inx];
        }
        // Memory and scan count are set up before any setEvtData call below.
        evtEvent.initialMemoryAlloc(eventScanCount);
        evtEvent.setNewScanCount(eventScanCount, false);
        evtEvent.initialChannelIndexes();
        evtEvent.setSerialNumber(partNum);
        evtEvent.setComment("");
        evtEvent.setBatteryVoltage(120.0);
        evtEvent.setTriggerTime(0L);
        evtEvent.setStartTime(firstUnstackedStart);
        evtEvent.setPreEvent(0);
        evtEvent.setPostEvent(0);
        evtEvent.setMinRunTime(0);
        evtEvent.setLatitude(0.0f);
        evtEvent.setLongitude(0.0f);
        evtEvent.setElevation(0);
        evtEvent.setBootVersion(0);
        evtEvent.setDspVersion(0);
        evtEvent.setAppVersion(0x012e);
        evtEvent.setInstrumentType(9);
        evtEvent.setTriggerBitmap(0);
        evtEvent.setStreamFlags(0);
        evtEvent.clearChannelVotes();
        evtEvent.setTriggerVotes(0);
        evtEvent.setDetriggerVotes(0);
        evtEvent.setStationID("U" + (a1 + 1));
        evtEvent.setA2DBits(24);
        int unstackedPhysmap = 0;
        for(int a2 = 0; a2 < 3; a2++)
            unstackedPhysmap |= (1 << a2);
        evtEvent.setHeaderChannelBitmap(unstackedPhysmap);
        // This value of 1 replaces the 0 set earlier in the header.
        evtEvent.setPreEvent(1);
        
        // Process each event channel
        
        for(int a2 = 0; a2 < 3; a2++)
        {
            int inx = a1 * 4 + a2;
            evtEvent.setSensitivity(1.25f, a2);
            evtEvent.setFullScale(2.5f, a2);
            evtEvent.setFullScaleADC(8388608,a2);
            // Scales counts by 2500 / 8388608, so 1000 counts become about 0.298. process applies
            // 8388.608 / 2.5 to get the counts back.
            double adcScale = 1.0 / 8388608.0 * 2500.0;
            for(int a3 = 0; a3 < eventScanCount; a3++)
                evtEvent.setEvtData(a2, a3, unstackedChannelData[inx][a3] * adcScale);
            
            String channelNum = "";
            // fileNumber 0 labels the channels C01 to C03; any other value labels them C05 to C07.
            if(fileNumber == 0)
                channelNum = "" + (a2 + 1);
            else
                channelNum = "" + (a2 + 5);
            if(channelNum.length() < 2)
                channelNum = "0" + channelNum;
            evtEvent.setChannelID("C" + channelNum, a2);
            evtEvent.setChannelNetworkCode("KX", a2);
            evtEvent.setChannelLocationCode("KL", a2);
            evtEvent.setSensorType(32, a2);
            evtEvent.setSensorGain(1,a2);
            evtEvent.setTriggerType(0,a2);
            evtEvent.setTriggerFilterType(1,a2);
            evtEvent.setThreshold(0.0f,a2);
            evtEvent.setDetriggerThreshold(0.0f,a2);
            evtEvent.setSTALength(0.0f,a2);
            evtEvent.setLTALength(0,a2);
            evtEvent.setSTALTATriggerRatio(0.0f,a2);
            evtEvent.setSTALTADetriggerPercent(0.0f,a2);
            evtEvent.setSensorOffsetN(0,a2);
            evtEvent.setSensorOffsetE(0,a2);
            evtEvent.setSensorOffsetUp(0,a2);
            evtEvent.setSensorAzimuth(0,a2);
            evtEvent.setSensorAltitude(0,a2);
            evtEvent.setChannelVotes(1,a2);
            evtEvent.setChannelPhysicalMapping(a2, a2);
        }
        // Each channel is updated only after all three channels have their data and settings.
        for(int a2 = 0; a2 < 3; a2++)
            evtEvent.updateEvtChannelData(a2);

        // Write the EVT file
        
        try
        {
            DataOutputStream evtOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(batchDirectory + filePrefix + a1 + ".evt")));
            // Peaks are calculated before the header is written, and the event is released before
            // the stream is closed.
            evtEvent.calculatePeaks();
            evtEvent.writeHeader(evtOut);
            evtEvent.writeData(evtOut, false);
            evtEvent.cleanupBeforeExit();
            evtOut.flush();
            evtOut.close();
        }
        catch(IOException e)
        {
            GUI.error("* " + e.toString());
            addToGUI("* EVT File Save failed");
        }
    }

    //--------------------------------------------------------------
    // Process EVT files into RDX files
    
    void process(String evtFilePath, String opType, String graphTitle, String channelList, int temperature, int unitNumber)
    {
        // Converts one EVT file into one MiniSEED file per channel in c:\qrpttemp and runs the
        // grader on them with a pipe-separated argument. It then copies each RDX output, with one
        // byte rewritten, into c:\data\events\benchgrader. Errors are logged or shown and the
        // method returns; processBatch is not told of them.
        addToGUI("Processing " + evtFilePath + "...");
        String channelID;
        int sampleRate;

        File tempfile;

        // Purge the temp folder
        
        File tempFolder = new File("c:\\qrpttemp\\");
        // Clears the temp folder and every .RDX file in c:\data\events on each call. This way the
        // grader sees only this EVT file's channels and the patch loop below sees only this run's
        // RDX files.
        tempFolder.mkdirs();
        File findFiles2[] = tempFolder.listFiles();
        for(int a2 = 0; a2 < findFiles2.length; a2++)
            findFiles2[a2].delete();

        // Purge the output folder
        
        File dataFolder = new File("c:\\data\\events\\");
        File findFiles3[] = dataFolder.listFiles();
        for(int a3 = 0; a3 < findFiles3.length; a3++)
        {
            String outFileName = findFiles3[a3].getName();
            if(outFileName.toUpperCase().endsWith(".RDX"))
                findFiles3[a3].delete();
        }

        try
        {
            // Read the .evt file
            GenericEvent evtEvent = new GenericEvent();
            if(evtEvent.loadFromFile(evtFilePath))
            {
                StringBuffer readErrorBuf = new StringBuffer();
                if(evtEvent.readTimeSeriesFromFile(evtFilePath, readErrorBuf))
                {
                    int evtScanCount = evtEvent.getScanCount();
                    int evtUsedChannels = evtEvent.getUsedChannels();
                    int evtTimeScale = 1000/evtEvent.getSampleRate();
                    sampleRate = evtEvent.getSampleRate();

                    int serialNo = evtEvent.getSerialNumber();
                    // Serial numbers above 10000 are folded to four digits: 70000 gives (70000 +
                    // 65536) % 10000 = 5536. The station name is then zero-padded, so 42 becomes
                    // "0042".
                    if(serialNo > 10000)
                        serialNo = (serialNo + 65536 ) % 10000;
                    String stationName = "" + serialNo;

                    while(stationName.length() < 4)
                        stationName = "0" + stationName;

                    for(int a2 = 0; a2 < evtUsedChannels; a2++)
                    {
                        // One file-backed array per channel, holding evtScanCount values.
                        FileBasedTempDataArray fbia = new FileBasedTempDataArray("samples", RAMSAMPLES, evtScanCount);

                        // channelIndex gives a number counted from one; subtracting one gives the
                        // index used for getFullScale.
                        int eventChannelNumber = evtEvent.channelIndex(a2) - 1;	// Return from logical to physical
                        channelID = evtEvent.getChannelID(a2);
                        // With full scale 2.5 this is 3355.4432, which exactly undoes adcScale in
                        // writeEVTFile. A value stored from 1000 counts comes back as 1000, while
                        // "P" runs multiply it further and give 1000000. Each value is rounded
                        // to the nearest integer.
                        double fsadc = 8388.608 / (evtEvent.getFullScale(eventChannelNumber));
                        if(opType.indexOf("P") >= 0)
                        {
                            fsadc *= 1000.0;
                        }
                        
                        for(int a4 = 0; a4 < evtScanCount; a4++)
                        {
                            double dataValue = evtEvent.getEvtData(a2, a4);
                            fbia.set((int) Math.round(dataValue * fsadc), a4);
                        }

                        // Split the start time into whole seconds and milliseconds
                        long startLongtime = evtEvent.getStartTime();
                        // For example, a start of 1234567 ms splits into 567 ms and 1234000 ms,
                        // which setTime receives as 1234 seconds and 567 milliseconds.
                        int startMillis = (int) (startLongtime % 1000);
                        long startMilliTime = startLongtime - startMillis;

                        MiniSeedChannelHolder holder = new MiniSeedChannelHolder(evtScanCount, DEFAULT_MSEED_EXP, sampleRate);
                        holder.setStationName(stationName.getBytes());
                        holder.setNetworkCode("AIL".getBytes());
                        holder.setLocationCode("".getBytes());
                        holder.loadData(fbia);
                        holder.setChannelName(channelID.getBytes());

                        int seconds = (int) (startMilliTime / 1000L);
                        short millisec = (short) startMillis;
                        holder.setTime(seconds, millisec);

                        // Steim-1 compression returns the number of data records produced. That
                        // number sets how many words are written below.
                        int msec_blocks_cnt = holder.compress_steim1(false);

                        // write the data out

                        String zfn = "c:\\qrpttemp\\" + stationName + "." + channelID + ".m";
                        try
                        {
                            // if the folder is missing, create it...
                            String theFolder = "c:\\qrpttemp\\";
                            File theFile = new File(theFolder);
                            if(!theFile.isDirectory())
                            {
                                theFile.mkdirs();
                            }
                            
                            // Write the data
                            
                            DataOutputStream deloutp = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(zfn, false)));
                            try {
                            FileBasedIntArray out_array = holder.getCompressedData();

                            // Record length is in bytes, data is written as 32-bit words
                            int rec_full = holder.getDataRecLen() / 4 * msec_blocks_cnt;
                            // For example, a record length of 512 bytes and 3 records give 128 * 3
                            // = 384 ints.
                            for(int a3 = 0; a3 < rec_full; a3++)
                                deloutp.writeInt(out_array.get(a3));

                            deloutp.flush();
                            } finally { deloutp.close(); }
                        }
                        catch(IOException e)
                        {
                            // A write failure ends the whole process call: the temp array and the
                            // event are released and the grader is not run. The holder is still
                            // released by the finally block.
                            addToGUI("* Writing " + zfn + ": " + e.toString());
                            fbia.cleanup();
                            evtEvent.cleanupBeforeExit();
                            return;
                        }
                        finally { holder.cleanup(); }
                        fbia.cleanup();
                    }

                    // Run Qgrader
                    String qgcall = BenchGraderSetupDlg.qgraderWindow();
                    if(qgcall != null && qgcall.length() > 0)
                    {
                        try 
                        {
                            if(channelList == null)
                                channelList = "";
                            // The second element is one argument. For example:
                            // c:\qrpttemp\0042|1|100sps, 25C (PSD)|Ch 1,2,3|P.
                            String syscmd[] =
                            { qgcall, "c:\\qrpttemp\\" + stationName + "|" + unitNumber + "|" + sampleRate + "sps, " + temperature + "C (" + graphTitle + ")|" + channelList + "|" + opType,
                            };
                            // Passes true, unlike the zip script call. The RDX patch loop below
                            // reads the output folder directly after this returns.
                            SystemCall.run(syscmd, true);
                       }
                        catch(Exception ee) 
                        {
                            GUI.error("Can't start QGrader: " + ee);
                       }
                        
                    	// Patch the RDX files

                        tempfile = new File("c:\\data\\events\\");
                        // For every .RDX file the grader left in c:\data\events, reads the unit
                        // index from its name, rewrites one byte, and writes the copy into the
                        // benchgrader folder that processBatch zips.
                        tempfile.mkdirs();
                        File listOfFiles[] = tempfile.listFiles();
                        for(int a3 = 0; a3 < listOfFiles.length; a3++)
                        {
                            String outputFileName = listOfFiles[a3].getName();
                            StringTokenizer st;
                            try
                            {
                                if(outputFileName.toUpperCase().endsWith(".RDX"))
                                {
                                    // The name has four dot-separated parts; the third one carries the unit index after a one-character prefix
                                    st = new StringTokenizer(outputFileName, ".");
                                    // A name without exactly four dot-separated parts ends the
                                    // whole process call, leaving any later RDX files unpatched.
                                    if( st.countTokens() != 4 )
                                    {
                                        UserMsg.log("* Malformed RDX file name: " + outputFileName);
                                        return;
                                    }

                                    st.nextToken();
                                    st.nextToken();
                                    // For example, "a.b.U3.RDX" gives the third token "U3".
                                    // Dropping its first character leaves "3", so unitIndex is 2.
                                    String zUnitIndex = st.nextToken();
                                    zUnitIndex = zUnitIndex.substring(1);
                                    int unitIndex = Misc.atoi(zUnitIndex) - 1;

                                	DataInputStream din = new DataInputStream(new FileInputStream(listOfFiles[a3]));
	                                // available() is taken as the file length, and the whole file
	                                // is read into memory.
	                                byte[] m_inRdx = new byte[din.available()];
	                                din.readFully(m_inRdx);
                                	din.close();
                                	din = null;

                                	// Skip over the headers #0, #1, #2, #3, #4 to find the serial number byte
                                	
                                	int offset = 0;
	                                // Advances until five newline bytes have been passed; offset
	                                // ends just after the fifth one.
	                                for(int a4 = 0; a4 < 5; )
	                                {
	                                	if(m_inRdx[offset] == '\n')
	                                		a4++;
	                                	offset++;
	                                }
	                                // Skip over serial number #5
	                                offset += 4;
	                                for(int a4 = 5; a4 < 6; )
	                                {
	                                	if(m_inRdx[offset] == '\n')
	                                		a4++;
	                                	offset++;
	                                }
	                                
                                    // Rewrite serial number byte
                                    
	                                m_inRdx[offset] = (byte)unitIndex;
                                    // The byte at offset now holds the low 8 bits of unitIndex.
                                    // The copy keeps the same file name. The original stays in
                                    // c:\data\events until the next process call deletes it.
                                    DataOutputStream out2 = new DataOutputStream(new FileOutputStream("c:\\data\\events\\benchgrader\\" + outputFileName));
                                    out2.write(m_inRdx);
                                    out2.close();
                                }
                            }
                            catch(IOException e) 
                            {
                                 UserMsg.log("* I/O error patching RDX file: " + e.toString());
                            }
                        }
                    }
                    else
                    {
                        // With no grader set, no RDX files are made for this EVT file, but
                        // processBatch goes on to the next one.
                        GUI.info("No QGrader executable has been specified!");
                    }
                }
                else
                    UserMsg.log("* " + readErrorBuf.toString());
            }   // end if loaded from file
            // Runs whenever loadFromFile returned, whether it succeeded or not.
            evtEvent.cleanupBeforeExit();
        }
        catch(IOException e)
        {
             UserMsg.log("* I/O error on reading EVT file");
        }
    }

    //*******************************************************************************
    // Construct an archive directory and copy the contents of the source directory there.
    
    void archButton_actionPerformed(ActionEvent e) 
    {
        // Runs on the event thread. It picks a source folder, asks for the skip seconds and the
        // unit limit, and copies the folder into a new timestamped directory. If the user agrees,
        // it then starts processBatch on a worker thread.
        if(_batchRunning)
        {
            GUI.info("A batch is still being processed.");
            return;
        }
        JFileChooser fileSelect = new JFileChooser(BenchGraderSetupDlg.outputDirectory());
        fileSelect.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileSelect.setDialogTitle("Select a batch directory to archive");
        int returnVal = fileSelect.showOpenDialog(this);
        if(returnVal != JFileChooser.APPROVE_OPTION)
            return;
        
        String archDir = fileSelect.getSelectedFile().getAbsolutePath() + File.separator;
        // The chosen folder is saved as the next starting point before the confirmation, so it is
        // saved even if the user then declines.
        BenchGraderSetupDlg.setOutputDirectory(archDir);
        BenchGraderSetupDlg.writeParams();
        if(!confirm("Archive " + archDir))
            return;

        String sleconds = GUI.getString("Seconds of data to skip?", "Skip", "0");
        if(sleconds == null)
        	return;		// User cancelled
        // The parsed number is stored for processBatch, which applies it to both marker windows.
        _skipSeconds = Misc.atoi(sleconds);
        sleconds = GUI.getString("Maximum number of units to process?", "Units", "All");
        if(sleconds == null)
        	return;		// User cancelled
        if(sleconds.equalsIgnoreCase("All"))
            _unitMax = 1000;
        else
            _unitMax = Misc.atoi(sleconds);
        
        addToGUI("Archiving " + archDir);
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyyMMddHHmmss");
        _tdir = "Batch test " + DateFormat2.format(currentDate);
        String scansubdir = _tdir;
        // _tdir becomes baseWindow() + "Batch Tests" + separator + "Batch test " + a timestamp to
        // the second + separator. The trailing separator is what processBatch's concatenated paths
        // need.
        _tdir = BenchGraderSetupDlg.baseWindow() + "Batch Tests" + File.separator + _tdir + File.separator;
        File thisFolder = new File(_tdir);
        thisFolder.mkdirs();

        File rootdir = new File(archDir);
        File[] findFiles = rootdir.listFiles();

        BenchGraderSetupDlg.setUnitType("Etna2");

        // Asked before copying starts, with the new folder name as the second argument.
        boolean proc = GUI.getYesNo("Process batch after archival?", scansubdir);
        
        // Unit folders are recreated and their direct entries copied; plain files at the top level
        // are copied beside them. A copy error is logged and the loop goes on with the next entry.
        for(int abr_tests = 0; abr_tests < findFiles.length; abr_tests++)
        {
            String sourcef = findFiles[abr_tests].getName();
            if(findFiles[abr_tests].isDirectory())
            {
                // Copy the unit folder contents
            	String unitDir = _tdir + sourcef;
                new File(unitDir).mkdirs();
                String testPath = archDir + sourcef;
                File unitf = new File(testPath);
                File findFiles2[] = unitf.listFiles();
                for(int a2 = 0; a2 < findFiles2.length; a2++)
                {
                    String fname = findFiles2[a2].getName();
                    try
                    {
                        addToGUI("Moving " + archDir + sourcef + "\\" + fname);
                        FileUtil.copy(archDir + sourcef + File.separator + fname, unitDir + File.separator + fname);
                    }
                    catch(IOException er)
                    {
                        addToGUI("** Problem moving2 " + unitDir + sourcef + ": " + er.toString());
                    }
                }
            }
            else
            {
                try
                {
                    addToGUI("Moving " + archDir + sourcef);
                    FileUtil.copy(archDir + sourcef, _tdir + sourcef);
                }
                catch(IOException er)
                {
                    addToGUI("** Problem moving3 " + archDir + sourcef + ": " + er.toString());
                }
            }
        }

        addToGUI("Archival complete");
        if(proc)
        {
            _purgedir = archDir;
            // On success, deletes the source folder's contents one level deep: files inside each
            // unit folder first, then the folder itself. It then waits 5 seconds and ends the JVM.
            // On failure nothing is deleted and the window stays open.
            Runnable batchWork = new Runnable()
            {
                public void run()
                {
                    if(processBatch(_tdir))
                    {
                        addToGUI("Purging input directory");
                        File[] findFiles = new File(_purgedir).listFiles();
                        for(int a = 0; a < findFiles.length; a++)
                        {
                            String fname = findFiles[a].getName();
                            if(findFiles[a].isDirectory())
                            {
                                // Delete the folder hierarchy
                                String testPath = _purgedir + fname;
                                File folder = new File(testPath);
                                File findFiles2[] = folder.listFiles();
                                for(int a2 = 0; a2 < findFiles2.length; a2++)
                                {
                                    String fname2 = findFiles2[a2].getName();
                                    File victim = new File(_purgedir + fname + File.separator + fname2);
                                    victim.delete();
                                }
                                File victim = new File(_purgedir + fname);
                                victim.delete();
                            }
                            else
                            {
                                File victim = new File(_purgedir + fname);
                                victim.delete();
                            }
                        }
                        addToGUI("Processing complete");
                        Misc.sleep(5000);
                        System.exit(0);
                    }
                }
            };
            // Set before the thread starts, so a second click is refused at once. The finally
            // block clears the flag even if processBatch throws.
            _batchRunning = true;
            (new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        batchWork.run();
                    }
                    finally
                    {
                        _batchRunning = false;
                    }
                }
            })).start();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Callable method in the screen to show a window. This is adapted and 
    // optimized for selecting strings from a list.
    // 
    // Call with:
    //                 // String to receive the selection 
    // String what = choiceSelect("Which type is it?", choices);
    // 
    //* @param prompt - Question to appear on the dialog.
    //* @return selected string or null if cancelled. 
    //*********************************************************************************

    public static String choiceSelect(String prompt, String[] thinglist)
    {
        // The dialog is owned by primaryFrame; its current selection is returned.
        StringSelectDialog dlg = new StringSelectDialog(primaryFrame, prompt, "ModuleDoc", thinglist);
        return(dlg.getSelection());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Callable method in the screen to show a window. This is adapted and 
    // optimized for multiple-selecting strings from a list.
    // 
    // Call with:
    //                 String[] what = multiChoiceSelect("Which types are they?", choices);
    // 
    //* @param prompt - Question to appear on the dialog.
    //* @return list of selected strings or null if cancelled. 
    //*********************************************************************************

    public static String[] multiChoiceSelect(String prompt, String[] thinglist)
    {
        // Same as choiceSelect, but the extra true argument is passed and getSelections returns
        // the chosen strings.
        StringSelectDialog dlg = new StringSelectDialog(primaryFrame, prompt, "ModuleDoc", thinglist, true);
        return(dlg.getSelections());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Callable method in the screen to confirm an operation before going ahead with it. 
    // Call with:
    //                 if(BenchGraderFrame.confirm("Abort operation?"))
    // 
    //* @param prompt - Question to appear on the dialog.
    //* @return Yes or No ("Is that okay?") 
    //*********************************************************************************

    public static boolean confirm(String prompt)
    {
        // The fixed question goes as the first GUI.getYesNo argument and the caller's prompt as
        // the second, the same order archButton_actionPerformed uses for its question and folder
        // name.
        return(GUI.getYesNo("Are you sure you want to do this?", prompt));
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Callable method in the screen to print a status message. 
    // Call with:
    //                 BenchGraderFrame.statusMsg("Ready");
    // 
    //* @param text - Message. 
    //*********************************************************************************

    public static void statusMsg(String text)
    {
        // The label is static, so this works from any thread or class without a frame reference.
        statusBar.setText(text);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Method to prepare the GUI for a new test
    //*********************************************************************************

    void initGUIForTest()
    {
        textArea.setText("");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Method to add a message to the GUI's edit box
    // 
    //* @param what - String to add 
    //*********************************************************************************

    void addToGUI(String what)
    {
        // Called from both the event thread and the batch thread. Each line is also printed to
        // standard output, so the log survives the JVM exit that ends a successful batch.
        textArea.append(what);
        textArea.append("\n");
        kScroller.scroll();
        System.out.println(what);
    }

    //*******************************************************************************

    static Class loadClass(String className)
    {
        try
        {
            // Used to find image resources next to this class. A missing class becomes a
            // NoClassDefFoundError instead of a checked exception.
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    
    class BenchGraderFrame_exitButton_actionAdapter implements ActionListener 
    {
        /**
         * Each adapter class keeps the frame it was built with and forwards actionPerformed to one
         * handler method of that frame.
         */
        BenchGraderFrame adaptee;

        BenchGraderFrame_exitButton_actionAdapter(BenchGraderFrame adaptee) 
        {
            this.adaptee = adaptee;
        }
    
        public void actionPerformed(ActionEvent e) 
        {
            adaptee.fileExit_actionPerformed(e);
        }
    }
    
    class BenchGraderFrame_aboutButton_actionAdapter implements java.awt.event.ActionListener 
    {
        BenchGraderFrame adaptee;

        BenchGraderFrame_aboutButton_actionAdapter(BenchGraderFrame adaptee) 
        {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) 
        {
            adaptee.aboutButton_actionPerformed(e);
        }
    }

    class BenchGraderFrame_setupButton_actionAdapter implements java.awt.event.ActionListener 
    {
        BenchGraderFrame adaptee;

        BenchGraderFrame_setupButton_actionAdapter(BenchGraderFrame adaptee) 
        {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) 
        {
            adaptee.setupButton_actionPerformed(e);
        }
    }
    
    class BenchGraderFrame_archButton_actionAdapter implements java.awt.event.ActionListener 
    {
        BenchGraderFrame adaptee;

        BenchGraderFrame_archButton_actionAdapter(BenchGraderFrame adaptee) 
        {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) 
        {
            adaptee.archButton_actionPerformed(e);
        }
    }
}
