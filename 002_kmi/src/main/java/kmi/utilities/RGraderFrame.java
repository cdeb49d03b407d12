/*
 * Runs a desktop window that turns a recorded batch directory into graded results and can archive
 * the batch. A batch holds one .seq file and unit_*_data folders, each with an events folder of
 * .evt files. Processing reads per-test temperatures and subtitles from the sequence file and
 * checks each unit's event count against them. Each event file then goes through process, which
 * writes Steim1 miniSEED files to c:\qrpttemp, runs the configured grader on them and copies the
 * RDX files it produces, with patched unit bytes, into c:\data\events\rgrader; that folder is
 * finally zipped into the batch. Archiving copies a batch into the base directory layout,
 * registers each unit in station.ini and stations.ini, and can then run processBatch on the copy
 * and exit. The handlers set fzboxcombine before processing and process reads it, while the static
 * primaryFrame and statusBar let the static helpers reach the window.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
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
import javax.swing.SwingUtilities;

import kmi.altus.GenericEvent;
import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class RGraderFrame
  extends JFrame
{
  /**
   * Assigned at the end of the constructor; the static prompt helpers use it as dialog owner, so
   * it is null until a frame has been built.
   */
  static RGraderFrame primaryFrame = null;

  JPanel contentPane;
  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();

  JButton aboutButton = new JButton();
  JButton setupButton = new JButton();
  JButton procButton = new JButton();
  JButton archButton = new JButton();
  JButton qgrButton = new JButton();

  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Static so statusMsg can change it without a frame reference; every instance shares this one
   * label.
   */
  static JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();

  ImageIcon image2;
  ImageIcon image3;
  ImageIcon image4;
  ImageIcon image6;
  ImageIcon image7;

  JMenuBar jMenuBar1 = new JMenuBar();
  JMenu jMenu2 = new JMenu();
  JMenuItem jMenuItem4 = new JMenuItem();
  JMenuItem jMenuItem5 = new JMenuItem();
  JMenuItem jMenuItem7 = new JMenuItem();
  JMenuItem jMenuItem8 = new JMenuItem();

  JMenu jMenu3 = new JMenu();
  JMenuItem jMenuItem6 = new JMenuItem();

  /**
   * When true, process renames channels to C plus two digits and rewrites RDX unit fields for a
   * single freezer box. The Process and Archive handlers reset it to false and set it only after a
   * yes answer, while processBatch keeps whatever value its caller left.
   */
  boolean fzboxcombine = false;
  /**
   * Passed as the second constructor argument of each MiniSeedChannelHolder built in process.
   */
  private static final int DEFAULT_MSEED_EXP = 9;
  final int MAX_ARRAY = 52000000;
  /**
   * Passed together with the scan count to each FileBasedTempDataArray created per channel in
   * process.
   */
  final int RAMSAMPLES = 1000000;

  //Construct the frame
  public RGraderFrame()
  {
    // Window events must be enabled for processWindowEvent below to receive the closing event.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
// Load in all 'sticky' parameters
      RGraderSetupDlg.readParams();

      // readParams runs before the widgets are built so stored parameters are in place before any
      // handler reads them. An exception from either step is only printed, and the frame is still
      // registered as primaryFrame afterwards.
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    primaryFrame = this;
  }

  private void jbInit() throws Exception
  {
// Application icon
    GUI.setIconFile( "kmilogo.gif" );
    // Hands this frame to GUI before any of the info, error, warning or yes/no prompts used by the
    // handlers can be shown.
    GUI.setGUIObject( this );

// Icon for GUI
    setIconImage(Toolkit.getDefaultToolkit().getImage(RGraderFrame.class.getResource("kmilogo.gif")));

    // Icons are loaded as resources from the same location as this class.
    image2 = new ImageIcon(RGraderFrame.class.getResource("Wizard.gif"));
    image3 = new ImageIcon(RGraderFrame.class.getResource("help.gif"));
    image4 = new ImageIcon(RGraderFrame.class.getResource("multich.gif"));
    image6 = new ImageIcon(RGraderFrame.class.getResource("open.gif"));
    image7 = new ImageIcon(RGraderFrame.class.getResource("save.gif"));

    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);

// title and size
    this.setSize(new Dimension(600, 300));
    this.setTitle("KMI RGrader");

// Text area
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");

// Button: Setup
    setupButton.setIcon(image2);
    setupButton.addActionListener(new RGraderFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup");

// Button: About
    aboutButton.setIcon(image3);
    aboutButton.addActionListener(new RGraderFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");

// Button: Process Batch
    procButton.setIcon(image6);
    procButton.addActionListener(new RGraderFrame_procButton_actionAdapter(this));
    procButton.setToolTipText("Process Batch");

// Button: Archive and Process Batch
    archButton.setIcon(image7);
    archButton.addActionListener(new RGraderFrame_archButton_actionAdapter(this));
    archButton.setToolTipText("Archive and Process Batch");

// Button: Launch QGrader
    qgrButton.setIcon(image4);
    qgrButton.addActionListener(new RGraderFrame_qgrButton_actionAdapter(this));
    qgrButton.setToolTipText("Launch QGrader");

// Layouts...
    jPanel1.setLayout(borderLayout2);
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");

    jPanel2.setLayout(borderLayout3);
    jPanel3.setLayout(borderLayout4);

// Menu - Process
    jMenu2.setText("Process");

    // The menu items reuse the adapter classes of the toolbar buttons, so a button and its menu
    // item call the same handler.
    jMenuItem4.addActionListener(new RGraderFrame_setupButton_actionAdapter(this));
    jMenuItem4.setText("RGrader Setup");

    jMenuItem5.addActionListener(new RGraderFrame_procButton_actionAdapter(this));
    jMenuItem5.setText("Process Rock Batch");

    jMenuItem8.addActionListener(new RGraderFrame_archButton_actionAdapter(this));
    jMenuItem8.setText("Archive Rock Batch");

    jMenuItem7.addActionListener(new RGraderFrame_qgrButton_actionAdapter(this));
    jMenuItem7.setText("Launch QGrader");

// Menu - Help
    jMenu3.setText("Help");

    jMenuItem6.addActionListener(new RGraderFrame_aboutButton_actionAdapter(this));
    jMenuItem6.setText("About");

// General layout
    jPanel3.add(jMenuBar1, BorderLayout.NORTH);
    jPanel3.add(toolBar, BorderLayout.SOUTH);
    contentPane.add(jPanel3, BorderLayout.NORTH);
    // Only the setup, archive and help buttons go on the toolbar; processing and launching the
    // grader are reached through the Process menu.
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
    jMenu2.add(jMenuItem5);
    jMenu2.add(jMenuItem8);
    jMenu2.add(jMenuItem7);

    jMenu3.add(jMenuItem6);
  }

  //Exit action performed
  public void fileExit_actionPerformed(ActionEvent e)
  {
    System.exit(0);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e)
  {
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
    }
    // The superclass handles the event first; a closing event then ends the whole JVM rather than
    // only hiding the window.
    super.processWindowEvent(e);

    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      System.exit(0);
    }
  }

  //Help | About action performed
  void aboutButton_actionPerformed(ActionEvent e)
  {
    GUI.info("KMI RGrader Program - v1.6\nCopyright (c) 2009-2016, Example Instruments Corp.");
  }

  //
  // Button "Setup" clicked
  //
  void setupButton_actionPerformed(ActionEvent e)
  {
    RGraderSetupDlg setupDlg= new RGraderSetupDlg(this);
    Dimension frameSize = setupDlg.getPreferredSize();
    Dimension dialogSize = this.getSize();
    Point loc = this.getLocation();
    // Centres the dialog over the frame. Despite the names, frameSize holds the dialog's preferred
    // size and dialogSize this frame's size: a 600x300 frame at (100,100) with a 400x200 dialog
    // places it at (200,150).
    setupDlg.setLocation( (dialogSize.width - frameSize.width) / 2 + loc.x, (dialogSize.height - frameSize.height) / 2 + loc.y);
    // Modal, so show() blocks this handler until the dialog is closed.
    setupDlg.setModal(true);
    setupDlg.show();
  }

  //
  // Process batch after opening directory
  //
  boolean processBatch( String sInDir )
  {
    // Non-interactive processing used after archiving. sInDir must end in a separator because
    // every path is built by concatenation. It returns false when the sequence file is missing,
    // duplicated or unreadable, or the zip program cannot be started. Unlike the Process handler
    // it asks nothing about freezer boxes and renames mismatched units aside instead of stopping.
    RGraderSetupDlg.setOutputDirectory(sInDir);
    RGraderSetupDlg.writeParams();

// Determine sequence file name from directory
    addToGUI("Processing " + sInDir);
    int nseq = 0;
    String sSeqFile = null;
    // Exactly one name ending in .seq, in any letter case, is allowed; with several, sSeqFile
    // keeps the last one listed, but the count check below rejects that case.
    File[] raF = new File(sInDir).listFiles();
    for(int i= 0; i < raF.length; i++)
    {
      String sName = raF[i].getName();
      if( sName.toUpperCase().endsWith(".SEQ") )
      { nseq++; sSeqFile = sName; }
    }
    addToGUI("Sequence: " + sSeqFile);
    if( nseq != 1 )
    {
      GUI.error("There must be 1 and only 1 sequence file. There are " + nseq);
      return(false);
    }

// Find all 'rhcommand' lines in the sequence file
    int nRHCmds= 0;
    // Parallel arrays: entry k holds the TEMP and SUBTITLE values in force when the k-th
    // qualifying RHCOMMAND line was read, with room for 512 entries.
    int raTemp[] = new int[512];
    String raSubTitle[] = new String[512];
    String sSubTitle= null;;
    try
    {
      int nTemp= 0;
      sSubTitle= null;
      BufferedReader toSeq = new BufferedReader(new FileReader(sInDir + sSeqFile));
      for(;;)
      {
        String sLine = toSeq.readLine();
        if( sLine == null ) break;
        sLine = sLine.trim();
        if( sLine.length() > 0 )
        {
          // TEMP and SUBTITLE lines only update the values in force; each keeps the rest of the
          // line after its keyword and space.
          if( sLine.toUpperCase().startsWith("TEMP ")) nTemp = Misc.atoi( sLine.substring(5) );
          if( sLine.toUpperCase().startsWith("SUBTITLE ")) sSubTitle = sLine.substring(9);
          if( sLine.toUpperCase().startsWith("RHCOMMAND") )
          {
            StringTokenizer st = new StringTokenizer(sLine);
            // A command counts only with exactly eight whitespace-separated tokens, NOISETEST in
            // any case as the third, and a positive eighth. RHCOMMAND 1 NOISETEST a b c d 600
            // records the current temperature and subtitle; the same line ending in 0 is ignored.
            if( st.countTokens() == 8 )
            {
              st.nextToken(); st.nextToken();
              if( st.nextToken().equalsIgnoreCase("NOISETEST") )
              {
                st.nextToken(); st.nextToken(); st.nextToken(); st.nextToken();
                if( Misc.atoi( st.nextToken() ) > 0 )
                {
                  raSubTitle[ nRHCmds ] = sSubTitle;
                  raTemp[ nRHCmds++ ] = nTemp;
                }
              }
            }
          }
        }
      }
      toSeq.close();
    }
    catch( IOException e ) // Fatal error
    {
      GUI.error("Sequence file access: " + e);
      return(false);
    }

// Check EVT file count for each unit
    int nunits = 0;
    // Each unit must hold one .evt set per counted command, a set being a name with five
    // dot-separated parts whose third is exactly ch1, such as a.b.ch1.d.evt. A unit with another
    // count gets a ~ prefix, so its folder no longer starts with unit_ and the processing loop,
    // which lists the directory again, skips it.
    File[] raF2 = new File(sInDir).listFiles();
    for(int j= 0; j < raF2.length; j++)
    {
      if( raF2[j].isDirectory() )
      {
        String sDirName = raF2[j].getName();
        if( sDirName.startsWith("unit_") && sDirName.endsWith("_data") )
        {
          nunits++;
          File fEvents = new File(sInDir + sDirName + File.separatorChar + "events");
          int netemp = 0;
          File[] raF3 = fEvents.listFiles();
          for(int i= 0; i < raF3.length; i++)
          {
            String sName = raF3[i].getName();
            if( sName.endsWith(".evt") )
            {
              StringTokenizer st = new StringTokenizer(sName,".");
              if( st.countTokens() == 5 )
              {
                st.nextToken(); st.nextToken();
                if( st.nextToken().equals("ch1") ) netemp++;
              }
            }
          }
          if( nRHCmds != netemp )
          {
            GUI.warning("There must be " + nRHCmds + " sets of EVT files for each unit. " + sDirName + " has " + netemp + " sets.");
            raF2[j].renameTo(new File(sInDir + "~" + sDirName));
          }
        }
      }
    }

// Create events directory
    File fDir= new File("c:\\data\\events\\");
    fDir.mkdirs();

// Delete previous TXT and MSEED files
    File d = new File("c:\\data\\events\\rgrader\\");
    // The rgrader folder is emptied before the batch so the zip built at the end holds only this
    // run's TXT and RDX files.
    d.mkdirs();
    File[] raF2b= d.listFiles();
    for(int fc= 0; fc < raF2b.length; fc++) raF2b[fc].delete();

// Loop on input directories; copy associated .TXT and process unit+events
    File[] dirs = new File(sInDir).listFiles();
    for ( int df = 0; df < dirs.length; df++ )
    {
      if( dirs[df].isDirectory() )
      {
        String sDirName = dirs[df].getName();
        if( sDirName.startsWith("unit_") && sDirName.endsWith("_data") )
        {
// Move pertinent TXT files
          File fUnitDir = new File(sInDir + sDirName);
          File[] raF4 = fUnitDir.listFiles();
          for(int h= 0; h < raF4.length; h++)
          {
            String sFN = raF4[h].getName();
            // Copies unit_*.txt files other than the _soh.txt ones into the rgrader folder; a
            // failed copy is logged in the window and the loop goes on.
            if( sFN.startsWith("unit_") && sFN.endsWith(".txt") && !sFN.endsWith("_soh.txt") )
            {
              try
              {
                addToGUI("Moving " + sInDir + sDirName + File.separatorChar + sFN);
                FileUtil.copy(sInDir + sDirName + File.separatorChar + sFN,"c:\\data\\events\\rgrader\\" + sFN);
              }
              catch( IOException e )
              { addToGUI("** Problem1 moving " + sInDir + sDirName + File.separatorChar + sFN + ": " + e.toString()); }
            }
          }

// Get EVT file names
          int nevt = 0;
          File fEvents = new File(sInDir + sDirName + File.separatorChar + "events");
          File[] raE = fEvents.listFiles();
          for(int i= 0; i < raE.length; i++)
            if( raE[i].getName().endsWith(".evt") ) nevt++;
          String raEvts[] = new String[nevt];
          int nEvt = 0;
          int nChans = 0;
          for(int i= 0; i < raE.length; i++)
          {
            String sEventName = raE[i].getName();
            if( sEventName.endsWith(".evt") ) raEvts[nEvt++] = sEventName;
          }
          // Sorting the names is what lets the loops below treat a change in the Misc.atol value
          // of consecutive names as the start of the next test. Units that passed the count check
          // have at least one .evt whenever nRHCmds is nonzero, so raEvts[0] then exists.
          Arrays.sort(raEvts);

// Process time series
          int nSame = 0;
          int nSeqPos = 0;
          long ctEvent = Misc.atol(raEvts[0]);
          for(int i= 0; i < raEvts.length; i++)
          {
            String sEventName = raEvts[i];
            if( Misc.atol(raEvts[i]) != ctEvent )
            { nSeqPos++; nSame++; ctEvent = Misc.atol(raEvts[i]); }
            // A null subtitle entry, left when no SUBTITLE line came before the command, is passed
            // on as is; process turns it into an empty string for the grader.
            process(sInDir + sDirName + File.separatorChar + "events" + File.separatorChar + raEvts[i],"F","Time Series",
                sSubTitle = raSubTitle[nSame],raTemp[nSame],nSeqPos);
          }

// Process PSD
          nSame = 0;
          // The PSD pass sends the same files again with sensor P, continuing the position count
          // one past the last time-series position; the example above gives 2,2,2,3,3,3 while
          // nSame restarts at 0.
          nSeqPos++;
          ctEvent = Misc.atol(raEvts[0]);
          for(int i= 0; i < raEvts.length; i++)
          {
            String sEventName = raEvts[i];
            if( Misc.atol(raEvts[i]) != ctEvent )
            { nSeqPos++; nSame++; ctEvent = Misc.atol(raEvts[i]); }
            process(sInDir + sDirName + File.separatorChar + "events" + File.separatorChar + raEvts[i],"P","PSD",
                sSubTitle = raSubTitle[nSame],raTemp[nSame],nSeqPos);
          }
        }
      }
    }

// Compress results
    addToGUI("Compressing results...");

    try { new File(sInDir + "rdxarchive.zip").delete(); }
    catch( Exception e ) {}

    // The command is the zip program path from the setup parameters, the quoted archive path
    // inside the batch directory, and a wildcard for every file in the rgrader folder.
    String[] saRun = new String[3];
    try
    {
      saRun[0]= RGraderSetupDlg.zipWindow();
      saRun[1]= "\"" + sInDir + "rdxarchive.zip\"";
      saRun[2]= "c:\\data\\events\\rgrader\\*";
      // Only an exception while starting the zip program makes this method return false.
      SystemCall.run(saRun,false);
    }
    catch( Exception e )
    {
      GUI.error("Can't start ZIP1 to compress results: " + e);
      return(false);
    }

    addToGUI("Done.");
    return(true);
  }

  //
  // Button "Process" clicked
  //
  void procButton_actionPerformed(ActionEvent e)
  {
    // Interactive batch processing; cancelling the chooser changes nothing. The steps match
    // processBatch, except that a unit with the wrong event count is renamed aside and ends the
    // run, and a batch with one unit offers to combine freezer box channels.
    JFileChooser fcg = new JFileChooser(RGraderSetupDlg.outputDirectory());
    fcg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fcg.setDialogTitle("Select a batch directory to process");

    int r = fcg.showOpenDialog(this);
    if( r != JFileChooser.APPROVE_OPTION ) return;

    // The trailing separator is needed because every later path is built by plain concatenation
    // onto sInDir.
    String sInDir = (fcg.getSelectedFile().getAbsolutePath() + File.separator);

    // Saved at once, so the next chooser opens here even if processing fails below.
    RGraderSetupDlg.setOutputDirectory(sInDir);
    RGraderSetupDlg.writeParams();

// Determine sequence file name from directory
    addToGUI("Processing " + sInDir);
    int nseq = 0;
    String sSeqFile = null;
    File[] raF = new File(sInDir).listFiles();
    for(int i= 0; i < raF.length; i++)
    {
      String sName = raF[i].getName();
      if( sName.toUpperCase().endsWith(".SEQ") )
      { nseq++; sSeqFile = sName; }
    }
    addToGUI("Sequence: " + sSeqFile);
    if( nseq != 1 )
    {
      GUI.error("There must be 1 and only 1 sequence file. There are " + nseq);
      return;
    }

// Find all 'rhcommand' lines in the sequence file
    int nRHCmds= 0;
    // Parsed exactly as in processBatch, so a change to the sequence format has to be made in both
    // places.
    int raTemp[] = new int[512];
    String raSubTitle[] = new String[512];
    String sSubTitle= null;;
    try
    {
      int nTemp= 0;
      sSubTitle= null;
      BufferedReader toSeq = new BufferedReader(new FileReader(sInDir + sSeqFile));
      for(;;)
      {
        String sLine = toSeq.readLine();
        if( sLine == null ) break;
        sLine = sLine.trim();
        if( sLine.length() > 0 )
        {
          if( sLine.toUpperCase().startsWith("TEMP ")) nTemp = Misc.atoi( sLine.substring(5) );
          if( sLine.toUpperCase().startsWith("SUBTITLE ")) sSubTitle = sLine.substring(9);
          if( sLine.toUpperCase().startsWith("RHCOMMAND") )
          {
            StringTokenizer st = new StringTokenizer(sLine);
            if( st.countTokens() == 8 )
            {
              st.nextToken(); st.nextToken();
              if( st.nextToken().equalsIgnoreCase("NOISETEST") )
              {
                st.nextToken(); st.nextToken(); st.nextToken(); st.nextToken();
                if( Misc.atoi( st.nextToken() ) > 0 )
                {
                  raSubTitle[ nRHCmds ] = sSubTitle;
                  raTemp[ nRHCmds++ ] = nTemp;
                }
              }
            }
          }
        }
      }
      toSeq.close();
    }
    catch( IOException e2 ) // Fatal error
    {
      GUI.error("Sequence file access: " + e2);
      return;
    }

// Check EVT file count for each unit
    int nunits = 0;
    File[] raF2 = new File(sInDir).listFiles();
    for(int j= 0; j < raF2.length; j++)
    {
      if( raF2[j].isDirectory() )
      {
        String sDirName = raF2[j].getName();
        if( sDirName.startsWith("unit_") && sDirName.endsWith("_data") )
        {
          nunits++;
          File fEvents = new File(sInDir + sDirName + File.separatorChar + "events");
          int netemp = 0;
          File[] raF3 = fEvents.listFiles();
          // A unit without an events folder gives a null listing here and counts as zero sets.
          for(int i= 0; raF3 != null && i < raF3.length; i++)
          {
            String sName = raF3[i].getName();
            if( sName.endsWith(".evt") )
            {
              StringTokenizer st = new StringTokenizer(sName,".");
              if( st.countTokens() == 5 )
              {
                st.nextToken(); st.nextToken();
                if( st.nextToken().equals("ch1") ) netemp++;
              }
            }
          }
          if( nRHCmds != netemp )
          {
            GUI.warning("There must be " + nRHCmds + " sets of EVT files for each unit. " + sDirName + " has " + netemp + " sets.");
            // Unlike processBatch, the first mismatching unit ends the run after its folder is
            // renamed, so later units are not checked and nothing is processed.
            raF2[j].renameTo(new File(sInDir + "~" + sDirName));
            return;
          }
        }
      }
    }

// Check for single freezer box -- offer to combine channels
    fzboxcombine= false;
    // All counted units passed the check by now; combining is offered only when exactly one did,
    // otherwise fzboxcombine stays false for this run.
    if( nunits == 1 )
    {
      if( GUI.getYesNo("Combine single freezer box channels?",null) )
        fzboxcombine= true;
    }

// Create events directory
    File fDir= new File("c:\\data\\events\\");
    fDir.mkdirs();

// Delete previous TXT and MSEED files
    File d = new File("c:\\data\\events\\rgrader\\");
    // Emptied as in processBatch so the zip holds only this run's output.
    d.mkdirs();
    File[] raF2b= d.listFiles();
    for(int fc= 0; fc < raF2b.length; fc++) raF2b[fc].delete();

// Loop on input directories; copy associated .TXT and process unit+events
    File[] dirs = new File(sInDir).listFiles();
    // From here to the zip step the code matches processBatch step for step, including the
    // grouping and numbering of events, and the two must be kept in line.
    for ( int df = 0; df < dirs.length; df++ )
    {
      if( dirs[df].isDirectory() )
      {
        String sDirName = dirs[df].getName();
        if( sDirName.startsWith("unit_") && sDirName.endsWith("_data") )
        {
// Move pertinent TXT files
          File fUnitDir = new File(sInDir + sDirName);
          File[] raF4 = fUnitDir.listFiles();
          for(int h= 0; h < raF4.length; h++)
          {
            String sFN = raF4[h].getName();
            if( sFN.startsWith("unit_") && sFN.endsWith(".txt") && !sFN.endsWith("_soh.txt") )
            {
              try
              {
                addToGUI("Moving " + sInDir + sDirName + File.separatorChar + sFN);
                FileUtil.copy(sInDir + sDirName + File.separatorChar + sFN,"c:\\data\\events\\rgrader\\" + sFN);
              }
              catch( IOException e2 )
              { addToGUI("** Problem2 moving " + sInDir + sDirName + File.separatorChar + sFN + ": " + e2.toString()); }
            }
          }

// Get EVT file names
          int nevt = 0;
          File fEvents = new File(sInDir + sDirName + File.separatorChar + "events");
          File[] raE = fEvents.listFiles();
          for(int i= 0; i < raE.length; i++)
            if( raE[i].getName().endsWith(".evt") ) nevt++;
          String raEvts[] = new String[nevt];
          int nEvt = 0;
          int nChans = 0;
          for(int i= 0; i < raE.length; i++)
          {
            String sEventName = raE[i].getName();
            if( sEventName.endsWith(".evt") ) raEvts[nEvt++] = sEventName;
          }
          Arrays.sort(raEvts);

// Process time series
          int nSame = 0;
          int nSeqPos = 0;
          long ctEvent = Misc.atol(raEvts[0]);
          for(int i= 0; i < raEvts.length; i++)
          {
            String sEventName = raEvts[i];
            if( Misc.atol(raEvts[i]) != ctEvent )
            { nSeqPos++; nSame++; ctEvent = Misc.atol(raEvts[i]); }
            process(sInDir + sDirName + File.separatorChar + "events" + File.separatorChar + raEvts[i],"F","Time Series",
                sSubTitle = raSubTitle[nSame],raTemp[nSame],nSeqPos);
          }

// Process PSD
          nSame = 0;
          nSeqPos++;
          ctEvent = Misc.atol(raEvts[0]);
          for(int i= 0; i < raEvts.length; i++)
          {
            String sEventName = raEvts[i];
            if( Misc.atol(raEvts[i]) != ctEvent )
            { nSeqPos++; nSame++; ctEvent = Misc.atol(raEvts[i]); }
            process(sInDir + sDirName + File.separatorChar + "events" + File.separatorChar + raEvts[i],"P","PSD",
                sSubTitle = raSubTitle[nSame],raTemp[nSame],nSeqPos);
          }
        }
      }
    }

// Compress results
    addToGUI("Compressing results...");

    try { new File(sInDir + "rdxarchive.zip").delete(); }
    catch( Exception e2 ) {}

    String[] saRun = new String[3];
    try
    {
      saRun[0]= RGraderSetupDlg.zipWindow();
      saRun[1]= "\"" + sInDir + "rdxarchive.zip\"";
      saRun[2]= "c:\\data\\events\\rgrader\\*";
      // A failure to start the zip program is reported, but the run still ends with Done in the
      // log.
      SystemCall.run(saRun,false);
    }
    catch( Exception e2 )
    { GUI.error("Can't start ZIP2 to compress results: " + e2); }

    addToGUI("Done.");
  }

  //
  // Process information
  //
  void process(String sPath, String sSensor, String sTypeDesc, String sSubTitle, int nTemp, int nSeqPos)
  {
    // Handles one .evt file. Each channel becomes an MSEED file in c:\qrpttemp, the configured
    // grader runs on them, and the RDX files it leaves in c:\data\events are copied with patched
    // unit bytes into the rgrader folder. Sensor P scales samples by a further 1000; I/O errors on
    // the event are logged, not thrown.
    addToGUI("Processing " + sPath + "...");

// Delete the old MSEED files
    File qt = new File("c:\\qrpttemp\\");
    // Clearing c:\qrpttemp makes the grader run below see only the channel files written for this
    // event.
    qt.mkdirs();
    File[] fileQt = qt.listFiles();
    for( int i = 0; i < fileQt.length; i++ )
      fileQt[i].delete();

// Delete old RDX files
    File qd = new File("c:\\data\\events\\");
    // Old RDX files are removed so the patch loop picks up only files left by this call's grader
    // run; both callers create c:\data\events beforehand.
    File[] fileQd = qd.listFiles();
    for( int i = 0; i < fileQd.length; i++ )
      if( fileQd[i].getName().toUpperCase().endsWith(".RDX") )
        fileQd[i].delete();

// Convert to MSEED and save into c:\QRPTEMP --> <SN>.<CHANNEL>.m
    try
    {
      GenericEvent event = new GenericEvent();
      if( event.loadFromFile(sPath) )
      {
        StringBuffer sb= new StringBuffer();
        // On false, sb carries the reader's message, which is logged in the else branch below and
        // no grader runs.
        if( event.readTimeSeriesFromFile(sPath,sb) )
        {
          int nScans = event.getScanCount();
          int nChannels = event.getUsedChannels();
          int nMsPerSample = 1000 / event.getSampleRate();
          int nSampleRate = event.getSampleRate();
          int nSerialNumber = event.getSerialNumber();
          // Fold large serial numbers into four digits
          if( nSerialNumber > 10000 ) nSerialNumber = (nSerialNumber + 65536) % 10000;
          // Large serials fold to four digits: 12345 gives (12345+65536)%10000 = 7881, while 10000
          // itself is not above the limit and keeps five digits. Shorter values are left-padded
          // with zeros, so 42 becomes 0042.
          String sSN = "" + nSerialNumber;
          while( sSN.length() < 4 ) sSN = "0" + sSN;
          for(int i= 0; i < nChannels; i++ )
          {
            // Each channel gets its own temporary array of nScans samples, released by
            // samps.cleanup() at the end of the channel loop.
            FileBasedTempDataArray samps = new FileBasedTempDataArray("samples", RAMSAMPLES, nScans );
            // channelIndex(i) minus one is the index given to getFullScale below.
            int nChanIndex = event.channelIndex(i) - 1;
            String sTC = event.getChannelID(i);
            // For a full scale of 2.5 the factor is 8388.608/2.5 = 3355.4432, so a sample of 1.0
            // is stored as (int)(3355.4432+0.5) = 3355; with sensor P the factor becomes
            // 3355443.2.
            double fnRawFactor = 8388.608 / event.getFullScale(nChanIndex);
            if( sSensor.indexOf("P") >= 0 ) fnRawFactor *= 1000.0;
            for( int j = 0; j < nScans; j++ )
            {
              int tmpval = (int) ((event.getEvtData(i, j) * fnRawFactor) + 0.5);
              samps.set(tmpval, j);
            }

            // The start time is split into whole seconds and a millisecond remainder:
            // 1234567890123 gives ctime 123 and setTime(1234567890, 123).
            long ltime = event.getStartTime();
            int ctime = (int)(ltime % 1000 );
            ltime -= ctime;

            // create empty channel with enough data, sample rate is as obtained from event
            MiniSeedChannelHolder ts = new MiniSeedChannelHolder(nScans,
                      DEFAULT_MSEED_EXP, nSampleRate);

            ts.setStationName(sSN.getBytes());
            ts.setNetworkCode("KMI".getBytes());
            ts.setLocationCode("".getBytes());
            ts.loadData( samps );

            // Combining names each channel C plus the number after the ID's first character,
            // padded to two digits, so an ID ending in 5 becomes C05. The output file name below
            // still uses the original ID.
            if( fzboxcombine )
            {
              int fzUnit= 0 + (Misc.atoi(sTC.substring(1)));
              String sFzUnit= "";
              sFzUnit += fzUnit;
              while( sFzUnit.length() < 2 ) sFzUnit = ("0" + sFzUnit);
              ts.setChannelName(("C" + sFzUnit).getBytes());
            }
            else
              ts.setChannelName(sTC.getBytes());
            ts.setTime( (int) (ltime / 1000), (short) ctime );
            // The returned record count sizes the write of the compressed buffer below.
            int nRecords = ts.compress_steim1(false);
            String sChannelName = sTC;

// Save mseed records with the <SN>.<CHANNEL>.m naming convention
            String sOutPath = "c:\\qrpttemp\\" + sSN + "." + sChannelName + ".m";
            try {
              File df2 = new File("c:\\qrpttemp\\");
              if (df2.isDirectory() == false) df2.mkdirs();
              DataOutputStream dosout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sOutPath, false)));
              try {
              //save mseed records

              FileBasedIntArray dataContent = ts.getCompressedData();
              // Records are written as ints, so the count is records times record length over
              // four: three 512-byte records are 384 ints.
              int nwrite = nRecords * (ts.getDataRecLen() / 4);
              for (int k = 0; k < nwrite; k++) dosout.writeInt( dataContent.get(k) );
              dosout.flush();
              } finally { dosout.close(); }
            }
            catch (IOException ex) {
            }
            finally { ts.cleanup(); }
            // ts is released in the finally above even if the write fails; samps is released here
            // once per channel.
            samps.cleanup();
          }

// Run qgrader
          String sQGP = RGraderSetupDlg.qgraderWindow();
          // With no grader configured the MSEED files stay in c:\qrpttemp, no RDX patching
          // happens, and the info box appears once for each event file in each pass.
          if( sQGP != null && sQGP.length() > 0 )
          {
            try
            {
              if( sSubTitle == null ) sSubTitle = "";
              String[] saRun2 = new String[2];
              // The one argument packs fields separated by |: folder plus serial, sequence
              // position, rate and temperature with the type text, subtitle, and sensor. Serial
              // 0042, position 3, 100 sps, 25, time series, no subtitle and sensor F give
              // c:\qrpttemp\0042|3|100sps, 25C (Time Series)||F.
              saRun2[0]= sQGP;
              saRun2[1]= "c:\\qrpttemp\\" + sSN + "|" + "" +
                  nSeqPos + "|" + nSampleRate + "sps, " + nTemp +
                  "C (" + sTypeDesc + ")|" + "" + sSubTitle + "|" + sSensor;
              // Unlike the zip and launcher calls this passes true; the loop below reads whatever
              // RDX files are in c:\data\events at the moment it runs.
              SystemCall.run(saRun2,true);
            }
            catch( Exception e2 )
            { GUI.error("Can't start QGrader: " + e2); }

// Change RDX unit numbers
            File e = new File("c:\\data\\events\\");
            e.mkdirs();
            File[] fileQe = e.listFiles();
            // Each RDX file found is copied, patched, into the rgrader folder; the original stays
            // in c:\data\events until the next call removes it.
            for( int i = 0; i < fileQe.length; i++ )
            {
              String uFN= fileQe[i].getName();
              try
              {
                if( uFN.toUpperCase().endsWith(".RDX") )
                {
                  int nUnit = 0;
                  String sRDX_FN = fileQe[i].getName();
                  StringTokenizer st1 = new StringTokenizer(sRDX_FN,".");
                  // Names need four dot-separated parts; the unit is the third part without its
                  // first character, minus one, so U3 gives nUnit 2. A malformed name leaves
                  // process at once, skipping the remaining files and the event cleanup at the
                  // end.
                  if (st1.countTokens() != 4)
                  {
                    UserMsg.log("* Malformed RDX file name: "+sRDX_FN);
                    return;
                  }
                  st1.nextToken(); st1.nextToken();
                  nUnit = -1 + Misc.atoi(st1.nextToken().substring(1));

                  DataInputStream inBin = new DataInputStream(new FileInputStream(fileQe[i]));
                  byte[] fileData = new byte[inBin.available()];
                  inBin.readFully(fileData);
                  inBin.close();

                  String sNewUnit= "";
                  if( fzboxcombine )
                  {
                    // For a combined freezer box the first four bytes become BF0 followed by
                    // nUnit/4, so nUnit 5 gives BF01; only four characters are copied, so a
                    // quotient of 10 or more keeps its first digit.
                    sNewUnit= ("BF0" + ((nUnit/4) + 0));
                    fileData[ 0 ]= (byte)sNewUnit.charAt(0);
                    fileData[ 1 ]= (byte)sNewUnit.charAt(1);
                    fileData[ 2 ]= (byte)sNewUnit.charAt(2);
                    fileData[ 3 ]= (byte)sNewUnit.charAt(3);
                  }

                  // Locate the unit byte after the sixth line feed
                  int nLF= 0, nPos= 0;
                  while( nLF < 5 ) { if( fileData[nPos] == '\n' ) nLF++; nPos++; }
                  // Four bytes after the fifth line feed are skipped before the scan goes on; nPos
                  // ends one past the sixth line feed, at the byte rewritten below.
                  nPos += 4;
                  while( nLF < 6 ) { if( fileData[nPos] == '\n' ) nLF++; nPos++; }

                  if( fzboxcombine )
                  {
                    // The two characters starting three bytes before nPos hold a unit number; one
                    // less, modulo 4, is stored at nPos and written as P01 to P04 into the three
                    // bytes starting four before nPos. Digits 06 give nUnitZ 5, byte 1 and text
                    // P02.
                    int nUnitZ= (Misc.atoi(new String(fileData,nPos-3,2))) - 1;
                    fileData[nPos]= (byte)( nUnitZ % 4 );

                    sNewUnit= ("P0" + ((nUnitZ % 4) + 1));
                    fileData[ nPos - 4 ]= (byte)sNewUnit.charAt(0);
                    fileData[ nPos - 3 ]= (byte)sNewUnit.charAt(1);
                    fileData[ nPos - 2 ]= (byte)sNewUnit.charAt(2);
                  }
                  else
                  {
                    // Without combining, the byte takes the zero-based unit from the file name,
                    // cast to a byte.
                    fileData[nPos] = (byte) nUnit;
                  }

                  // Same name in the rgrader folder, so a copy left by an earlier event with that
                  // name is replaced.
                  DataOutputStream outBin = new DataOutputStream(new FileOutputStream("c:\\data\\events\\rgrader\\"+sRDX_FN));
                  outBin.write(fileData);
                  outBin.close();
                }
              }
              catch( IOException e2 )
              { UserMsg.log("* I/O error patching RDX file: "+e2.toString()); }
            }
          }
          else
          {
            GUI.info("No QGrader executable has been specified!");
          }
        }
        else
        {
          // The reader's message is logged and this file gets no MSEED output or grader run.
          UserMsg.log("* "+sb.toString());
        }
      }
      // Also reached when loadFromFile returns false, but not after an IOException or the
      // malformed-name return above.
      event.cleanupBeforeExit();
    }
    catch( IOException e2 ) { UserMsg.log("* I/O error on reading EVT file"); }
  }

  //
  // Archive the selected directory
  //
  void archButton_actionPerformed(ActionEvent e)
  {
    // Copies a chosen batch into the base directory: the batch under Batch Tests, each unit's
    // MSEED data under Units, plus station.ini and stations.ini entries. nObsidian and nEtna2
    // become 1 when any unit gets that type, which switches the MSEED source folder for every unit
    // in the copy loop.
    int nObsidian= 0;
    int nEtna2= 0;
    JFileChooser fcg = new JFileChooser(RGraderSetupDlg.outputDirectory());
    fcg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fcg.setDialogTitle("Select a batch directory to archive");

    int r = fcg.showOpenDialog(this);
    if( r != JFileChooser.APPROVE_OPTION ) return;

    String sInDir = (fcg.getSelectedFile().getAbsolutePath() + File.separator);
    RGraderSetupDlg.setOutputDirectory(sInDir);
    RGraderSetupDlg.writeParams();
    // The directory is stored before the confirmation, so answering No still changes where the
    // next chooser opens.
    if( !confirm("Archive " + sInDir) ) return;

    addToGUI("Archiving " + sInDir);
    String sTestName = fcg.getSelectedFile().getName();
    // A name starting with a digit gets a prefix, so 0412 becomes Batch test 0412.
    if( Character.isDigit(sTestName.charAt(0)) ) sTestName = "Batch test " + sTestName;
    String sName = sTestName;

    String sOutDir = RGraderSetupDlg.baseWindow() + "Batch Tests" + File.separator + sName + File.separator;
    File dOutDir2 = new File(sOutDir);
    dOutDir2.mkdirs();

//  Determine unit names
    File[] fdUnitDirs= new File(sInDir).listFiles();
    // saNames is indexed like fdUnitDirs and the copy loop walks the same array, so saNames[f] is
    // the type chosen for that entry, or null when it is no unit folder or the choice was
    // cancelled.
    String[] saNames= new String[ fdUnitDirs.length ];
    String unitName;
    int nUnitNo;
    String sUT;
    boolean bFound= false;
    for(int u= 0; u < fdUnitDirs.length; u++)
    {
      unitName= fdUnitDirs[u].getName();
      if( unitName.toUpperCase().endsWith(".SEQ") ) continue;
      if( unitName.toUpperCase().endsWith(".ZIP") ) continue;
      if( unitName.startsWith("unit_") && unitName.endsWith("_data") )
      {
        // The number is read by Misc.atoi from the text after unit_ and is shown in the prompt.
        nUnitNo= Misc.atoi(unitName.substring(5));
        sUT= GUI.getChoice("Select unit "+nUnitNo+" type", "Batch archive",
            new String[] { "FreezerBox", "Granite", "Basalt", "Obsidian", "Etna2" }, RGraderSetupDlg.unitType());
        if( sUT != null )
        {
          if( sUT.equalsIgnoreCase("FreezerBox") ) bFound= true;
          if( sUT.equalsIgnoreCase("Obsidian") ) nObsidian= 1;
          if( sUT.equalsIgnoreCase("Etna2") ) nEtna2= 1;
          // The chosen type becomes the default offered for the next unit.
          RGraderSetupDlg.setUnitType(sUT);
          saNames[u]= sUT;
        }
      }
    }

    // Both questions come before any copying; combining is offered only when at least one unit was
    // typed FreezerBox.
    boolean bProc= GUI.getYesNo("Process batch after archival?", sTestName);

    fzboxcombine= false;
    if( bFound )
    {
      if( GUI.getYesNo("Combine single freezer box channels?",null) )
        fzboxcombine= true;
    }

// Loop on input directory files
    for ( int f = 0; f < fdUnitDirs.length; f++ )
    {
      String sName2 = fdUnitDirs[f].getName();
      // .seq and .zip files go straight into the batch output folder; a failed copy is logged and
      // the loop continues.
      if( sName2.toUpperCase().endsWith(".SEQ") ) // CANNED SEQ file
      {
        try
        {
          addToGUI("Moving " + sInDir + sName2);
          FileUtil.copy(sInDir + sName2, sOutDir + sName2);
        }
        catch( IOException e2 )
        { addToGUI("** Problem moving3 " + sInDir + sName2 + ": " + e2.toString()); }
        continue;
      }
      if( sName2.toUpperCase().endsWith(".ZIP") ) // CANNED ZIP file
      {
        try
        {
          addToGUI("Moving " + sInDir + sName2);
          FileUtil.copy(sInDir + sName2, sOutDir + sName2);
        }
        catch( IOException e2 )
        { addToGUI("** Problem moving4 " + sInDir + sName2 + ": " + e2.toString()); }
        continue;
      }
      if( sName2.startsWith("unit_") && sName2.endsWith("_data") ) // UNIT DATA directory
      {
//      Get unit name from dir name and create output directory for this unit
        int nUnit = Misc.atoi(sName2.substring(5));
        String sType = saNames[f];
        // Unit folders whose type prompt was cancelled are skipped entirely.
        if( sType== null ) continue;
        // Saves the stored parameters, including the last chosen unit type.
        RGraderSetupDlg.writeParams();

        // With type Granite and unit 7 this is the base folder, Units, then Granite7_1, holding
        // MSEED data and station.ini, while the batch copy goes to the unit's folder under the
        // batch with an events subfolder.
        String sUnitOutDir = RGraderSetupDlg.baseWindow()+"Units"+File.separator+sType+nUnit+"_1"+File.separator;
        File fd4= new File(sUnitOutDir);
        fd4.mkdirs();

        String sUnitOutDir2 = sOutDir+sName2+File.separator;
        String sUnitOutDir3 = sOutDir+sName2+File.separator+"events"+File.separator;
        File fd5= new File(sUnitOutDir3);
        fd5.mkdirs();

        String sUnitInDir = sInDir+sName2+File.separator;
        String sInEventsDir = sInDir+sName2+File.separator+"events"+File.separator;

// Move EVT files from IN/<UNITNAME>/events/*.evt  to   OUT/batchfolder/<UNITNAME>/events/*.evt
          addToGUI("Moving events: "+sInEventsDir);
          File[] fileInFiles = new File(sInEventsDir).listFiles();
          // A missing events folder gives a null listing and an error box, but the unit's
          // remaining steps still run.
          if( fileInFiles != null )
          {
            for( int j= 0; j < fileInFiles.length; j++ )
            {
              String sTL = (fileInFiles[j].getName()).toUpperCase();
              if( sTL.endsWith(".EVT") )
              {
                try
                {
                  FileUtil.copy(sInEventsDir+fileInFiles[j].getName(), sUnitOutDir3+fileInFiles[j].getName());
                }
                catch( IOException e2 )
                { addToGUI("** Problem moving5 " + sInEventsDir+fileInFiles[j].getName() + ": " + e2.toString()); }
              }
            }
          }
          else
            GUI.error("** Problem moving6 " + sInEventsDir);

// Move UNIT_IN/*.TXT  to   UNIT_OUT/*.TXT
          addToGUI("Moving TXT: " + sUnitInDir);
          fileInFiles = new File(sUnitInDir).listFiles();
          if( fileInFiles != null )
          {
            for( int j= 0; j < fileInFiles.length; j++ )
            {
              String sTL = (fileInFiles[j].getName()).toUpperCase();
              if( sTL.endsWith(".TXT") )
              {
                try
                {
                  FileUtil.copy(sUnitInDir+fileInFiles[j].getName(), sUnitOutDir2+fileInFiles[j].getName());
                }
                catch( IOException e2 )
                { addToGUI("** Problem moving7 " + sUnitInDir+fileInFiles[j].getName() + ": " + e2.toString()); }
              }
            }
          }
          else
            GUI.error("** Problem moving8 " + sUnitInDir);

// Move Mseed data directories
          String m6= sInEventsDir+"dig1"+File.separator+"Data"+File.separator;
          // MSEED data normally sits in events, dig1, Data; if any unit in the batch was typed
          // Obsidian or Etna2 the other folder name is used for all units. Each channel
          // subdirectory is copied whole into the unit's Data folder.
          if( nObsidian != 0 || nEtna2 != 0 )
            m6= sInEventsDir+"KMI"+File.separator+"Data"+File.separator;
          String m7= sUnitOutDir+"Data"+File.separator;
          File fd6= new File(m7);
          fd6.mkdirs();
          addToGUI("Moving MSEED: " + m6);
          File[] fileINMSDir = new File(m6).listFiles();
          if( fileINMSDir != null )
          {
            for( int j= 0; j < fileINMSDir.length; j++ )
            {
              if( fileINMSDir[j].isDirectory() )
              {
                String sChad = fileINMSDir[j].getName();
                addToGUI("Move: " + m6+sChad+"\\ to " + m7+sChad+"\\");
                try
                {
                  FileUtil.dirCopy(m6+sChad+File.separator, m7+sChad+File.separator);
                }
                catch( IOException e2 )
                { addToGUI("** Problem moving9 " + m6+sChad + ": " + e2.toString()); }
              }
            }
          }

// Create STATION.INI if necessary
          if( !(new File(sUnitOutDir+"station.ini")).exists() )
          {
            // Made only once per unit folder, from the template named by stationWindow; lines are
            // trimmed and each xxx becomes type plus number, such as Granite7.
            addToGUI("Creating: " + sUnitOutDir+"station.ini");
            try
            {
              BufferedReader fileSta=new BufferedReader(new FileReader(RGraderSetupDlg.stationWindow()));
              try {
              BufferedWriter fileStaOut = new BufferedWriter(new FileWriter(sUnitOutDir+"station.ini"));
              try {
              for(;;)
              {
                String sStaLine= fileSta.readLine();
                if( sStaLine == null ) break;
                sStaLine = sStaLine.trim();
                if( sStaLine.indexOf("xxx") >= 0 )
                  sStaLine= sStaLine.replaceAll("xxx",""+sType+nUnit);
                fileStaOut.write(sStaLine);
                fileStaOut.newLine();
              }
              } finally { fileStaOut.close(); }
              } finally { fileSta.close(); }
            }
            catch( IOException e2 )
            { addToGUI("** Problem creating " + sUnitOutDir+"station.ini: " + e2.toString()); }
          }

// Add line to STATIONS.INI if necessary
          boolean found= false;
          // stations.ini lives in the base Programs folder. A unit counts as present when any line
          // contains its name such as Granite7_1, which the dir= line written below does; if the
          // file cannot be read, found stays false and a section is appended.
          String sBaseDir= RGraderSetupDlg.baseWindow()+"Programs"+File.separator;
          String sUnit2= sType+nUnit+"_1";
          try
          {
            BufferedReader fileStats=new BufferedReader(new FileReader(sBaseDir+"stations.ini"));
            for(;;)
            {
              String s= fileStats.readLine();
              if( s == null ) break;
              if( (s.trim()).indexOf(sUnit2) >= 0 )
              {
                found= true;
                break;
              }
            }
            fileStats.close();
            fileStats= null;
          }
          catch( IOException e2 )
          { addToGUI("** Problem reading " + sUnitOutDir+"station.ini: "+e2.toString()); }
          if( !found )
          {
            addToGUI("Adding " + sUnit2 + " to stations.ini");
            try
            {
              BufferedWriter fileStatsOut = new BufferedWriter(new FileWriter(sBaseDir+"stations.ini",true));
              if( fileStatsOut != null )
              {
                fileStatsOut.newLine();
                // The header uses the first two letters of the type and the unit padded to four
                // digits, so Granite7_1 gives [Gr0007_1].
                String sNN2= sUnit2.substring(0,2);
                String sNN3= ""+nUnit;
                while( sNN3.length() < 4 ) sNN3= "0"+sNN3;
                fileStatsOut.write("[" + sNN2 + sNN3 + "_1]");   fileStatsOut.newLine();
                fileStatsOut.write("desc=");     fileStatsOut.newLine();
                fileStatsOut.write("dir="+RGraderSetupDlg.baseWindow()+"Units\\"+sUnit2+"\\");  fileStatsOut.newLine();
                fileStatsOut.write("source=q330");  fileStatsOut.newLine();
              }
              fileStatsOut.close();
            }
            catch( IOException e2 )
            { addToGUI("** Problem updating " + sBaseDir+"stations.ini: " + e2.toString()); }
          }
      }
      else if( sName2.startsWith("unit_") && sName2.toUpperCase().endsWith(".TXT") ) // UNIT .TXT file
      {
        // A top-level unit text file goes into the unit folder named by its first two parts, split
        // on _ and ., so unit_3_cfg.txt lands in unit_3_data, created if needed; names with fewer
        // than three parts are skipped.
        StringTokenizer st1 = new StringTokenizer(sName2, "_.");
        if( st1.countTokens() < 3 ) continue;
        String sOutDirName = null;
        try
        {
          sOutDirName = st1.nextToken() + "_" + st1.nextToken() + "_data";
          File fOutDir = new File(sOutDir + sOutDirName);
          fOutDir.mkdirs();
          addToGUI("Moving " + sInDir + sName2);
          FileUtil.copy(sInDir + sName2, sOutDir + sOutDirName + File.separator + sName2);
        }
        catch( IOException e2 )
        { addToGUI("** Problem moving11 " + sInDir + sName2 + ": " + e2.toString()); }
      }
      else if( sName2.toUpperCase().endsWith(".TXT") ) // Some other .TXT file
      {
        try
        {
          addToGUI("Moving " + sInDir + sName2);
          FileUtil.copy(sInDir + sName2, sOutDir + File.separator + sName2);
        }
        catch( IOException e2 )
        { addToGUI("** Problem moving12 " + sInDir + sName2 + ": " + e2.toString()); }
      }
    }

    addToGUI("- Archival complete -");

    if( bProc )
      if( processBatch(sOutDir) )
      {
        // Reached only when processing was requested and processBatch on the archived copy
        // succeeded: a task queued on the event thread sleeps 5000 ms and then exits the JVM.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            Misc.sleep( 5000 );
            System.exit(0);
          }
        });
      }
  }

  //
  // Button "Launch QGrader" clicked
  //
  void qgrButton_actionPerformed(ActionEvent e)
  {
    // Starts the configured grader with only its path, no batch arguments, passing false to
    // SystemCall.run.
    String sQGP = RGraderSetupDlg.qgraderWindow();
    if( sQGP != null && sQGP.length() > 0 )
    {
      try
      {
        String[] saRun = new String[1];
        saRun[0]= sQGP;
        SystemCall.run(saRun,false);
      }
      catch( Exception e2 )
      {
        GUI.error("Can't start QGrader: " + e2);
      }
    }
    else
    {
      GUI.info("No QGrader executable has been specified!");
    }
  }

  // Prompt the user to select a choice
  public static String choiceSelect( String sLine1, String[] raChoices )
  {
    // Returns the selection from a StringSelectDialog owned by primaryFrame, which is null until a
    // frame has been built.
    StringSelectDialog qgd= new StringSelectDialog(primaryFrame,sLine1,"ModuleDoc",raChoices);
    return(qgd.getSelection());
  }

  // Prompt the user to select multiple choices
  public static String[] multiChoiceSelect( String sLine1, String[] raChoices )
  {
    // Same as choiceSelect, but passes true so several entries can be chosen, and returns them as
    // an array.
    StringSelectDialog qgd= new StringSelectDialog(primaryFrame,sLine1,"ModuleDoc",raChoices,true);
    return(qgd.getSelections());
  }

  // Prompt the user to confirm an action
  public static boolean confirm( String sDetails )
  {
    return(GUI.getYesNo("Are you sure you want to do this?",sDetails));
  }

  // Set status info label
  public static void statusMsg( String sMsg )
  {
    statusBar.setText(sMsg);
  }

// Prepare GUI for test
  void initGUIForTest()
  {
    textArea.setText("");
  }

// Add line of text to GUI
  void addToGUI( String sLine )
  {
    // Every handler reports its progress and copy problems through this log area, one line per
    // call.
    textArea.append(sLine);
    textArea.append("\n");
  }

  /**
   * Each adapter keeps the frame and forwards its ActionEvent to one handler; a new instance is
   * made for each button or menu item that uses it.
   */
  class RGraderFrame_setupButton_actionAdapter implements java.awt.event.ActionListener {
    RGraderFrame adaptee;

    RGraderFrame_setupButton_actionAdapter(RGraderFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.setupButton_actionPerformed(e);
    }
  }

  /**
   * Forwards to fileExit_actionPerformed, which ends the JVM.
   */
  class RGraderFrame_exitButton_actionAdapter implements java.awt.event.ActionListener {
    RGraderFrame adaptee;

    RGraderFrame_exitButton_actionAdapter(RGraderFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.fileExit_actionPerformed(e);
    }
  }

  class RGraderFrame_procButton_actionAdapter
      implements java.awt.event.ActionListener {
    RGraderFrame adaptee;

    RGraderFrame_procButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.procButton_actionPerformed(e);
    }
  }

  class RGraderFrame_archButton_actionAdapter
      implements java.awt.event.ActionListener {
    RGraderFrame adaptee;

    RGraderFrame_archButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.archButton_actionPerformed(e);
    }
  }

  class RGraderFrame_qgrButton_actionAdapter
      implements java.awt.event.ActionListener {
    RGraderFrame adaptee;

    RGraderFrame_qgrButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.qgrButton_actionPerformed(e);
    }
  }

  class RGraderFrame_aboutButton_actionAdapter
      implements java.awt.event.ActionListener {
    RGraderFrame adaptee;

    RGraderFrame_aboutButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.aboutButton_actionPerformed(e);
    }
  }

}
