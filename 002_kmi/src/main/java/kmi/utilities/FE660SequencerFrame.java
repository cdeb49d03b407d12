/*
 * Runs a line-oriented test script (a .q8 sequence file) against an instrument reached over a TCP
 * socket or a serial port, and shows progress in a Swing window. Start creates a SEQWorker thread,
 * which opens the link, wakes the unit and drains its output, then reads the script twice: once to
 * count lines, once to give each line an opcode and record label positions. It then interprets the
 * opcodes in a loop driven by a line index. Script variables, reply parameters, the sample buffer,
 * the response timeout and the open connection are all fields of the frame, so the GUI handlers
 * and the worker share them. The worker's finally block closes the log and the connection and
 * returns the buttons to idle. Settings come from static methods of FE660SequencerSetupDlg, loaded
 * once in the constructor.
 */
package kmi.utilities;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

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

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.guiutil.StringSelectDialog;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * Serves both as the window and as the store for all interpreter state. SEQWorker reads and writes
 * these fields through its frame reference rather than keeping copies of its own.
 */
public class FE660SequencerFrame extends JFrame 
{
   /**
    * Assigned at the end of the constructor. The static dialog helpers choiceSelect and
    * multiChoiceSelect use it as their owner window, so it is null until a frame has been built.
    */
   static FE660SequencerFrame primaryFrame = null;

   JPanel contentPane;
   ImageIcon setupIcon, helpIcon, startIcon, stopIcon, openIcon;
   JTextArea textArea = new JTextArea();
   JScrollPane jScrollPane1 = new JScrollPane();
   /**
    * Wraps the scroll pane; addToGUI calls scroll after each append so the newest output line
    * stays visible.
    */
   ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
   JButton aboutButton = new JButton();
   JButton setupButton = new JButton();
   JButton openButton = new JButton();
   JButton startButton = new JButton();
   JButton stopButton = new JButton();
   JToolBar toolBar = new JToolBar();
   BorderLayout borderLayout1 = new BorderLayout();
   JPanel jPanel3 = new JPanel();
   JPanel jPanel2 = new JPanel();
   JPanel jPanel1 = new JPanel();
   BorderLayout borderLayout2 = new BorderLayout();
   /**
    * Static so the static statusMsg and seqFileMsg can update them without a frame reference. The
    * worker thread calls them directly, not through the event queue.
    */
   static JLabel statusBar = new JLabel();
   static JLabel seqFileBar = new JLabel();
   BorderLayout borderLayout3 = new BorderLayout();
   BorderLayout borderLayout4 = new BorderLayout();
   JMenuBar jMenuBar1 = new JMenuBar();
   JMenu jMenu2 = new JMenu();
   JMenuItem jMenuItem2 = new JMenuItem();
   JMenuItem jMenuItem4 = new JMenuItem();
   JMenuItem jMenuItem5 = new JMenuItem();
   JMenuItem jMenuItem7 = new JMenuItem();
   JMenu jMenu3 = new JMenu();
   JMenuItem jMenuItem8 = new JMenuItem();

   /**
    * Connection state. makeConnection fills dataCon for the socket interface, or setupSerialPort
    * fills serialPort and its two streams for the serial interface. breakConnect closes and nulls
    * whichever one is open.
    */
   DataConnection dataCon = null;
   SerialPort serialPort = null;
   InputStream serialIn = null;
   OutputStream serialOut = null;
   boolean isSerial = false;
   /**
    * Non-null while a run exists. Start refuses to create a second worker while this is set. The
    * worker's finally block clears it, and Stop also clears it if the thread has already died.
    */
   SEQWorker seqWorker = null;
   /**
    * Rebuilt at the start of each run. labels maps an upper-cased label name to its line index,
    * stored as a decimal string. variables maps names such as V3, P2, DATE and UNIT to string
    * values.
    */
   Hashtable labels = null;
   Hashtable variables = null;
   /**
    * Opened at the start of each run and closed in the worker's finally block. While it is
    * non-null, addToGUI also writes every "* " message to it.
    */
   LogFile logFile = null;
   /**
    * Set by the UNIT command and required by SAVE. It is not cleared when a run starts, so a value
    * from an earlier run in the same session still satisfies SAVE.
    */
   String unitID = null;
   /**
    * Per-wait limit in milliseconds for the OK and OKX reply loops. TMO changes it, and the new
    * value also carries into later runs because it is never reset.
    */
   int responseTimeout = 3000; // Default is 3 seconds

   /**
    * Device command mnemonics. A script line whose first token exactly equals one of these is sent
    * to the unit verbatim, followed by a carriage return. Any other unknown first token aborts the
    * run during the second pass.
    */
   String[] feCmds = 
	  {
		 "FR", "DL", "CA", "CB", "CC", "RB", "RW", "RL", "IL", "II",
		 "DA", "SG", "SD", "SG", "SS", "P1", "P2"
	  };

   /**
    * Opcodes given to each script line in the second pass and dispatched by the switch in
    * SEQWorker.run. They only need to be distinct. OP_SKIP marks labels, comments and blank lines,
    * which run does not execute.
    */
   final int OP_SKIP      = 1;
   final int OP_ALLOC     = 2;
   final int OP_AND       = 3;
   final int OP_ASK       = 4;
   final int OP_ASKYN     = 5;
   final int OP_BEQ       = 6;
   final int OP_BGE       = 7;
   final int OP_BGT       = 8;
   final int OP_BLE       = 9;
   final int OP_BLT       = 10;
   final int OP_BNE       = 11;
   final int OP_CALL      = 12;
   final int OP_DATE      = 13;
   final int OP_DELAY     = 14;
   final int OP_DUMP      = 15;
   final int OP_END       = 16;
   final int OP_GOTO      = 17;
   final int OP_LOG       = 18;
   final int OP_OK        = 19;
   final int OP_OKX       = 20;
   final int OP_OR        = 21;
   final int OP_RET       = 22;
   final int OP_SAVE      = 23;
   final int OP_SCALE     = 24;
   final int OP_STORE     = 25;
   final int OP_TMO       = 26;
   final int OP_TODEC     = 27;
   final int OP_TOHEX     = 28;
   final int OP_UNIT      = 29;
   final int OP_V         = 30;
   final int OP_WRASC     = 31;
   final int OP_WRMSEED   = 32;
   final int OP_FE660CMD  = 33;

   /**
    * samples is indexed [channel][sample] and allocated by ALLOC. nSamples and nChannels stay at
    * -1 until the first ALLOC, which makes STORE, DUMP, WRASC and WRMSEED abort with "No channels
    * allocated". sampleIndex is the next free slot; ALLOC and each DUMP or write reset it to 0.
    * None of these fields are reset between runs.
    */
   int[][] samples = null;
   int nSamples = -1;
   int nChannels = -1;
   int sampleIndex = 0;

   String _tdir;
   String _purgedir;
   int _skipSeconds = 0;
   int _unitMax = 1000;

   /**
    * Passed unchanged as the second constructor argument of MiniSeedChannelHolder for each channel
    * that WRMSEED writes.
    */
   private final static int DEFAULT_MSEED_EXP = 9;
   final int MAX_ARRAY = 52000000;
   /**
    * ALLOC accepts sample counts from 10 up to 2 * RAMSAMPLES, which is 200000 per channel.
    */
   final int RAMSAMPLES = 100000;
   final int MSEED_EXP = 9;

   //Construct the frame 
   public FE660SequencerFrame() 
   {
	   // Enabling window events is what lets processWindowEvent see WINDOW_CLOSING even though no
	   // WindowListener is registered.
	   enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	   try 
	   {
		   // readParams must run before jbInit, because jbInit reads the stored sequence file name
		   // to fill seqFileBar. Any exception from either call is only printed, so the frame can
		   // still appear partly built.
		   FE660SequencerSetupDlg.readParams();
		   jbInit();
	   }
	   catch (Exception e) 
	   {
		   e.printStackTrace();
	   }

	  primaryFrame = this;
   }
   //Component initialization
   private void jbInit() throws Exception 
   {
	  // Set frame icon
	  GUI.setIconFile("qlogo.gif");
	  GUI.setGUIObject(this);
	  // Every image is looked up with getResource relative to this class's package, so the .gif
	  // files must be packaged beside this class.
	  setIconImage(Toolkit.getDefaultToolkit().getImage(FE660SequencerFrame.class.getResource("qlogo.gif")));
	  
	  setupIcon = new ImageIcon(FE660SequencerFrame.class.getResource("Wizard.gif"));
	  helpIcon = new ImageIcon(FE660SequencerFrame.class.getResource("help.gif"));
	  startIcon = new ImageIcon(FE660SequencerFrame.class.getResource("start.gif"));
	  stopIcon = new ImageIcon(FE660SequencerFrame.class.getResource("stop.gif"));
	  openIcon = new ImageIcon(FE660SequencerFrame.class.getResource("open.gif"));

	  contentPane = (JPanel) this.getContentPane();
	  contentPane.setLayout(borderLayout1);
	  this.setSize(new Dimension(600, 300));
	  this.setTitle("FE660Sequencer");
	  textArea.setBorder(BorderFactory.createRaisedBevelBorder());
	  textArea.setText("");
	  setupButton.setIcon(setupIcon);
	  // Each toolbar button and its matching menu item get an instance of the same adapter class,
	  // so both paths reach one handler method. displayRunState enables and disables each pair
	  // together.
	  setupButton.addActionListener(new FE660SequencerFrame_setupButton_actionAdapter(this));
	  setupButton.setToolTipText("Setup");
	  aboutButton.setIcon(helpIcon);
	  aboutButton.addActionListener(new FE660SequencerFrame_aboutButton_actionAdapter(this));
	  aboutButton.setToolTipText("Help");
	  startButton.setIcon(startIcon);
	  startButton.addActionListener(new FE660SequencerFrame_startButton_actionAdapter(this));
	  startButton.setToolTipText("Start");
	  stopButton.setIcon(stopIcon);
	  stopButton.addActionListener(new FE660SequencerFrame_stopButton_actionAdapter(this));
	  stopButton.setToolTipText("Stop");
	  openButton.setIcon(openIcon);
	  openButton.addActionListener(new FE660SequencerFrame_openButton_actionAdapter(this));
	  openButton.setToolTipText("Select a sequence file to run");

	  jPanel1.setLayout(borderLayout2);
	  statusBar.setBackground(Color.black);
	  statusBar.setForeground(Color.red);
	  statusBar.setText("Ready");

	  seqFileBar.setBackground(Color.black);
	  seqFileBar.setForeground(Color.blue);
	  seqFileBar.setText("NO FILE");

	  jPanel2.setLayout(borderLayout3);
	  jPanel3.setLayout(borderLayout4);
	  jMenu2.setText("File");
	  jMenuItem2.addActionListener(new FE660SequencerFrame_setupButton_actionAdapter(this));
	  jMenuItem2.setText("FE660Sequencer Setup");
	  jMenuItem7.addActionListener(new FE660SequencerFrame_openButton_actionAdapter(this));
	  jMenuItem7.setText("Open a sequence file");
	  jMenuItem4.addActionListener(new FE660SequencerFrame_startButton_actionAdapter(this));
	  jMenuItem4.setText("Start a test sequence");
	  jMenuItem5.addActionListener(new FE660SequencerFrame_stopButton_actionAdapter(this));
	  jMenuItem5.setText("Stop a currently active test sequence");
	  jMenu3.setText("Help");
	  jMenuItem8.addActionListener(new FE660SequencerFrame_aboutButton_actionAdapter(this));
	  jMenuItem8.setText("About");
	  // The north panel stacks the menu bar above the toolbar. The text area fills the centre. The
	  // south panel holds an empty jPanel1 on top, the sequence file line in the middle and the
	  // status line at the bottom.
	  jPanel3.add(jMenuBar1, BorderLayout.NORTH);
	  jPanel3.add(toolBar, BorderLayout.SOUTH);
	  contentPane.add(jPanel3, BorderLayout.NORTH);
	  toolBar.add(setupButton);
	  toolBar.add(openButton);
	  toolBar.add(startButton);
	  toolBar.add(stopButton);
	  toolBar.add(aboutButton);
	  contentPane.add(jScrollPane1, BorderLayout.CENTER);
	  jScrollPane1.getViewport().add(textArea, null);
	  contentPane.add(jPanel2,  BorderLayout.SOUTH);
	  jPanel2.add(seqFileBar,  BorderLayout.CENTER);
	  jPanel2.add(statusBar,  BorderLayout.SOUTH);
	  jPanel2.add(jPanel1, BorderLayout.NORTH);
	  jMenuBar1.add(jMenu2);
	  jMenuBar1.add(jMenu3);
	  jMenu2.add(jMenuItem2);
	  jMenu2.add(jMenuItem7);
	  jMenu2.add(jMenuItem4);
	  jMenu2.add(jMenuItem5);
	  jMenu3.add(jMenuItem8);

	  // Shows "NO FILE" when the stored name is null or empty, which are the same two cases in
	  // which SEQWorker.run refuses to start.
	  String seqFile = FE660SequencerSetupDlg.getSeqFile();
	  if ((seqFile == null) || (seqFile.length() < 1))
	  {
		 this.seqFileMsg("NO FILE");
	  }
	  else
	  {
		 this.seqFileMsg("File: " + seqFile);
	  }
	  // Starts in the idle state, with Start and Open enabled and Stop disabled.
	  displayRunState(false);
   }

   //Overridden so we can exit when window is closed
   protected void processWindowEvent(WindowEvent e) 
   {
	  if (e.getID() == WindowEvent.WINDOW_CLOSING)
	  {
	  }
	  // The superclass handles the event first so the window closes normally. System.exit then
	  // ends the whole JVM, including any SEQWorker still running, so the worker's finally block
	  // does not get to close the log or the connection.
	  super.processWindowEvent(e);
	  if (e.getID() == WindowEvent.WINDOW_CLOSING) 
	  {
		 System.exit(0);
	  }
   }

   /**
    * Shows the script-language summary in an information dialog. The command list mirrors the
    * opcodes parsed in SEQWorker.run, so adding or changing a command means editing both places.
    */
   void aboutButton_actionPerformed(ActionEvent e) 
   {
	  String help = "FE660Sequencer Program - v1.5\n" +
                    "Copyright (c) 2017, Example Instruments Co.\n";
 	  help += "\n; - Comment";
 	  help += "\n# - Comment";
 	  help += "\nPx - Parameter variable read by an OK response";
 	  help += "\nVx - User variable assigned and used as needed";
 	  help += "\n$var - Value of a Vx or Px variable";
 	  help += "\n";
 	  help += "\n:label - Label name used for branching target";
 	  help += "\nALLOC samples channels - Allocate memory for data acquisition";
 	  help += "\nAND var mask length - AND a hex variable value with a hex mask value";
 	  help += "\n  and store back into the variable as a hex value of length 1-8";
 	  help += "\nASK var question - Ask for a string and store in a V variable";
 	  help += "\nASKYN var question - Ask for a yes/no response and store in a V variable";
 	  help += "\nBEQ var1 var2 label - Branch to label if var1 equals var2";
 	  help += "\nBGE var1 var2 label - Branch to label if var1 >= var2";
 	  help += "\nBGT var1 var2 label - Branch to label if var1 > var2";
 	  help += "\nBLE var1 var2 label - Branch to label if var1 <= var2";
 	  help += "\nBLT var1 var2 label - Branch to label if var1 < var2";
 	  help += "\nBNE var1 var2 label - Branch to label if var1 does not equal var2";
 	  help += "\nCALL label - Subroutine call to label";
 	  help += "\nDATE - Store current date/time in DATE variable as YYYYMMDDHHMMSS";
 	  help += "\nDELAY ms - Delay execution by milliseconds";
 	  help += "\nDUMP - Dump acquired samples to stdout";
 	  help += "\nEND - End of sequence";
 	  help += "\nGOTO label - Branch to label";
 	  help += "\nLOG message - Write message to the log file (handles $ tokens)";
 	  help += "\nOK - Check for simple [OK] response to fe660 command";
 	  help += "\nOK xx yy xx - Check for exact match of OK response";
 	  help += "\nOKX n - Read response of n parameters into P1,P2,P...";
 	  help += "\nOR var mask length - OR a hex variable value with a hex mask value";
 	  help += "\n  and store back into the variable as a hex value of length 1-8";
 	  help += "\nRET - Return from a subroutine";
 	  help += "\nSAVE var value - Save a parameter var as value in Q8_unit.cfg";
 	  help += "\nSCALE var value - Scale a variable by a value";
 	  help += "\nSTORE - Store last acquired sample in sample memory";
 	  help += "\nTMO sec - Set response (OK) timeout in seconds - defaults to 3";
 	  help += "\nTODEC var - Convert hex variable to decimal";
 	  help += "\nTOHEX var - Convert decimal variable to hex";
 	  help += "\nUNIT - Request unit ID string";
 	  help += "\nVn value - Set V variable to value";
 	  help += "\nVn++ - Increment V variable";
 	  help += "\nVn-- - Decrement V variable";
 	  help += "\nWRASC filename - Write acquired data to filename as CSV";
 	  help += "\nWRMSEED ext sps filename - Write acquired data to filename";
 	  help += "\n  as MiniSEED at sample rate sps using extensions ext01, ext02...";

      GUI.info(help);
   }

   /**
    * Replaces every occurrence of toss by searching again from the start after each splice. For
    * example, strReplace("a-b-c", "-", "+") passes through "a+b-c", then "a+b+c", and stops when
    * indexOf returns -1.
    */
   String strReplace(String s, String toss, String keep)
   {
	  int n = 0;
	  int len = toss.length();
	  while (n >= 0)
	  {
		 n = s.indexOf(toss);
		 if (n >= 0)
		 {
			String s1 = s.substring(0, n);
			String s2 = s.substring(n+len);
			s = s1 + keep + s2;
		 }
	  }

	  return(s);
   }

   //File | Exit action performed 
   public void fileExit_actionPerformed(ActionEvent e) 
   {
		 System.exit(0);
   }

   /**
    * Centres the modal setup dialog over the frame. For a 600-wide frame at x=100 and a 400-wide
    * dialog, x = (600-400)/2 + 100 = 200, and y is computed the same way. show() blocks until the
    * dialog closes.
    */
   void setupButton_actionPerformed(ActionEvent e) 
   {
      FE660SequencerSetupDlg dlg = new FE660SequencerSetupDlg(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = this.getSize();
      Point loc = this.getLocation();
      dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
      dlg.setModal(true);
      dlg.show();
   }

   /**
    * Creates the configured sequence directory if it is missing, so the chooser can open there.
    */
   void openButton_actionPerformed(ActionEvent e) 
   {
	  File dir = new File(FE660SequencerSetupDlg.seqDirWindow());
	  if (!dir.exists())
	  {
		 dir.mkdirs();
	  }

	  JFileChooser fileChooser = new JFileChooser(FE660SequencerSetupDlg.seqDirWindow());
	  fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	  fileChooser.setDialogTitle("Select the FE660 sequence file");
	  fileChooser.setFileFilter(new ExtFileFilter(".q8"));
      int retVal = fileChooser.showOpenDialog(this);
      if (retVal == JFileChooser.APPROVE_OPTION)
      {
    	 String selFile = fileChooser.getSelectedFile().getPath();
    	 // The suffix check ignores case, so "RUN.Q8" is kept as typed, while a typed "test"
    	 // becomes "test.q8".
    	 if (!selFile.toLowerCase().endsWith(".q8"))
    	 {
    		selFile = selFile + ".q8";
    	 }
         // Stores the choice and writes the parameters at once, so the selection survives a
         // restart and SEQWorker.run reads it through getSeqFile.
         FE660SequencerSetupDlg.setSeqFile(selFile);
         FE660SequencerSetupDlg.writeParams();
         this.seqFileMsg("File: " + selFile);
      }
   }

   /**
    * Does nothing if a worker already exists. Otherwise it clears the text area and starts the
    * interpreter on its own thread, so the event thread stays free for the Stop button.
    */
   void startButton_actionPerformed(ActionEvent e) 
   {
	  if (seqWorker == null)
	  {
		this.initGUIForTest();
        seqWorker = new SEQWorker(this, "FE660Sequencer");
        seqWorker.start();
	  }
   }

   /**
    * The run loop checks the interrupt flag only between script lines, so a running DELAY or reply
    * wait may hold it longer. seqWorker is cleared after 2 s only if the thread has finished;
    * otherwise the worker clears it in its finally block.
    */
   void stopButton_actionPerformed(ActionEvent e) 
   {
	  if (seqWorker != null)
	  {
		 // These messages go out before the interrupt, while the worker still holds the log file,
		 // so addToGUI also records them there.
		 this.addToGUI("* Sequence stop commanded");
		 this.statusMsg("ABORTED");
		 seqWorker.interrupt();
		 // This 2 s sleep runs on the event thread, so the window does not repaint or respond
		 // during the wait.
		 Misc.sleep(2000);
		 if ((seqWorker != null) && !seqWorker.isAlive())
		 {
			seqWorker = null;
		 }
	  }
	  // Forces the idle button state at once, even if the worker is still finishing its current
	  // line.
	  this.displayRunState(false);
   }

   /**
    * Opens a port with the gnu.io (RXTX) API at 8 data bits, 1 stop bit and no parity, waiting up
    * to 2000 ms to acquire it. If the port is already owned, or the port is not a SerialPort, only
    * a message is printed and serialPort stays null, which makeConnection reports as failure. An
    * unknown port name makes getPortIdentifier throw, and that exception reaches run's catch
    * block.
    */
   void setupSerialPort(String portName, int baud) throws Exception
   {
	  CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
	  if(portId.isCurrentlyOwned())
	  {
		 System.out.println("* Error: Port is in use.");
	  }
	  else
	  {
		 CommPort commPort = portId.open(this.getClass().getName(), 2000);
		 if (commPort instanceof SerialPort)
		 {
			serialPort = (SerialPort) commPort;
			serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialIn = serialPort.getInputStream();
			serialOut = serialPort.getOutputStream();
		 }
		 else
		 {
			System.out.println("* Error: Unable to open port.");
		 }
	  }
   }

   /**
    * Called from the worker's finally block after every run, so each run opens a fresh link.
    * Either branch is skipped when that link was never opened.
    */
   void breakConnect()
   {
	  if (dataCon != null)
	  {
		 dataCon.disconnect();
		 dataCon = null;
	  }

	  if (serialPort != null)
	  {
		 serialPort.close();
		 serialPort = null;
	  }
   }

   /**
    * The interface setting is read again on every call. Value 0 writes to the socket stream; any
    * other value writes to the serial stream. The matching connection must already be open from
    * makeConnection.
    */
   void writeBytes(byte[] data) throws Exception
   {
	  if (FE660SequencerSetupDlg.interfaceWindow() == 0)
	  {
		 OutputStream out = dataCon.getOutputStream();
		 out.write(data);
	  }
	  else
	  {
		 serialOut.write(data);
	  }
   }

   void writeAByte(byte data) throws Exception
   {
	  if (FE660SequencerSetupDlg.interfaceWindow() == 0)
	  {
		 OutputStream out = dataCon.getOutputStream();
		 out.write(data);
	  }
	  else
	  {
		 serialOut.write(data);
	  }
   }

   /**
    * Non-blocking. It reads only when available() reports data, so it returns -1 when nothing is
    * waiting and otherwise one byte from 0 to 255. Callers poll it in loops and apply their own
    * deadlines.
    */
   int readAByte() throws Exception
   {
	  int numBytes = -1;
      if (FE660SequencerSetupDlg.interfaceWindow() == 0)
      {
    	 if(dataCon.getInputStream().available() > 0)
    	 {
    		 numBytes = dataCon.getInputStream().read();
    	 }
      }
      else if(serialIn.available() > 0)
      {
		 numBytes = serialIn.read();
      }
	  
	  return(numBytes); 
   }

   /**
    * Splits on whitespace, replaces each token that starts with $ by the named variable's value,
    * and rejoins with single spaces. With V1="12", the line "DL  $V1 x" becomes "DL 12 x". The
    * name is taken exactly, so "$V1," looks up "V1,". An unknown name throws, which ends the run
    * through run's catch block.
    */
   String tokenReplace(String s) throws Exception
   {
	  StringTokenizer st = new StringTokenizer(s);
	  String retVal = "";
	  while (st.hasMoreTokens())
	  {
		 String tok = st.nextToken();
		 if (tok.startsWith("$"))
		 {
			String varName = tok.substring(1);
			String varVal = (String) variables.get(varName);
			if (varVal == null)
			{
			   throw new Exception("Unrecognized variable " + varName);
			}
			if (retVal.length() > 0)
			{
			   retVal += " ";
			}
			retVal += varVal;
		 }
		 else
		 {
			if (retVal.length() > 0)
			{
			   retVal += " ";
			}
			retVal += tok;
		 }
	  }
	  return(retVal);
   }

   public static String choiceSelect(String prompt, String[] values)
   {
      // Uses primaryFrame as the dialog owner and returns whatever selection the dialog reports.
      StringSelectDialog dlg = new StringSelectDialog(primaryFrame, prompt, "ModuleDoc", values);
      return(dlg.getSelection());
   }

   public static String[] multiChoiceSelect(String prompt, String[] values)
   {
      StringSelectDialog dlg = new StringSelectDialog(primaryFrame, prompt, "ModuleDoc", values, true);
      return(dlg.getSelections());
   }

   public static boolean confirm(String prompt)
   {
	  // The fixed question is the first argument and the caller's prompt is the second.
	  return(GUI.getYesNo("Are you sure you want to do this?", prompt));
   }

   public static void statusMsg(String s)
   {
	  statusBar.setText(s);
   }

   public static void seqFileMsg(String s)
   {
	  seqFileBar.setText(s);
   }

   void initGUIForTest()
   {
	  textArea.setText("");
   }

   /**
    * Lines that start with "* " are status and error messages. They are always shown, and while a
    * log is open they are also logged and echoed to stdout. Other lines, such as the per-line
    * script echo, appear only when the lineout setting is non-zero, and they are never logged.
    */
   void addToGUI(String s)
   {
	  if (s.startsWith("* "))
	  {
	      textArea.append(s);
	      textArea.append("\n");
		  kScroller.scroll();
		  if (logFile != null)
		  {
			 logFile.append(null, s);
			 System.out.println(s);
		  }
	  }
	  else if (FE660SequencerSetupDlg.lineoutWindow() != 0)
	  {
	      textArea.append(s);
	      textArea.append("\n");
		  kScroller.scroll();
	  }
   }

   /**
    * true means running, with only Stop enabled; false means idle, with Start and Open enabled.
    * Each button is switched together with its menu item.
    */
   void displayRunState(boolean b)
   {
	  if (b == false)
	  {
    	 stopButton.setEnabled(false);
         jMenuItem5.setEnabled(false);
     	 startButton.setEnabled(true);
         jMenuItem4.setEnabled(true);
     	 openButton.setEnabled(true);
         jMenuItem7.setEnabled(true);
	  }
	  else
	  {
     	 stopButton.setEnabled(true);
         jMenuItem5.setEnabled(true);
     	 startButton.setEnabled(false);
         jMenuItem4.setEnabled(false);
     	 openButton.setEnabled(false);
         jMenuItem7.setEnabled(false);
	  }
   }

   /**
    * Forwards the action to the frame's handler. The adaptee is passed in explicitly instead of
    * being taken from the enclosing instance.
    */
   class FE660SequencerFrame_aboutButton_actionAdapter implements ActionListener
   {
	  FE660SequencerFrame adaptee;

      FE660SequencerFrame_aboutButton_actionAdapter(FE660SequencerFrame adaptee) 
	  {
	     this.adaptee = adaptee;
	  }

      public void actionPerformed(ActionEvent e) 
	  {
	     adaptee.aboutButton_actionPerformed(e);
	  }
   }

   class FE660SequencerFrame_stopButton_actionAdapter implements ActionListener
   {
	  FE660SequencerFrame adaptee;

      FE660SequencerFrame_stopButton_actionAdapter(FE660SequencerFrame adaptee) 
	  {
	     this.adaptee = adaptee;
	  }

      public void actionPerformed(ActionEvent e) 
	  {
	     adaptee.stopButton_actionPerformed(e);
	  }
   }

   class FE660SequencerFrame_startButton_actionAdapter implements ActionListener
   {
	  FE660SequencerFrame adaptee;

      FE660SequencerFrame_startButton_actionAdapter(FE660SequencerFrame adaptee) 
	  {
	     this.adaptee = adaptee;
	  }

      public void actionPerformed(ActionEvent e) 
	  {
	     adaptee.startButton_actionPerformed(e);
	  }
   }

   class FE660SequencerFrame_openButton_actionAdapter implements ActionListener
   {
	  FE660SequencerFrame adaptee;

      FE660SequencerFrame_openButton_actionAdapter(FE660SequencerFrame adaptee) 
	  {
	     this.adaptee = adaptee;
	  }

      public void actionPerformed(ActionEvent e) 
	  {
	     adaptee.openButton_actionPerformed(e);
	  }
   }

   class FE660SequencerFrame_setupButton_actionAdapter implements ActionListener 
   {
	  FE660SequencerFrame adaptee;

	  FE660SequencerFrame_setupButton_actionAdapter(FE660SequencerFrame adaptee) 
	  {
	     this.adaptee = adaptee;
	  }

      public void actionPerformed(ActionEvent e) 
	  {
	     adaptee.setupButton_actionPerformed(e);
	  }
   }

   class FE660SequencerFrame_exitButton_actionAdapter implements ActionListener 
   {
	  FE660SequencerFrame adaptee;

	  FE660SequencerFrame_exitButton_actionAdapter(FE660SequencerFrame adaptee) 
	  {
	     this.adaptee = adaptee;
	  }

      public void actionPerformed(ActionEvent e) 
	  {
	     adaptee.fileExit_actionPerformed(e);
	  }
   }

   /**
    * Runs one sequence per thread instance. All interpreter state lives in the frame, except the
    * line index, the subroutine return slot and the nesting level, which are locals of run.
    */
   private class SEQWorker extends Thread
   {
      private final FE660SequencerFrame frame;

      public SEQWorker(FE660SequencerFrame f, String threadName)
      {
         super(threadName);
         frame = f;
      }

      public void run()
      {
		 // Clears any socket left from an earlier run before the run starts.
		 frame.dataCon = null;
	     frame.statusMsg("RUNNING");
       	 frame.displayRunState(true);
		 try
	     {
	        String seqFile = FE660SequencerSetupDlg.getSeqFile();
	        // These early returns still pass through the finally block, which resets the buttons
	        // and clears seqWorker.
	        if ((seqFile == null) || (seqFile.length() < 1))
	 	    {
			   frame.addToGUI("* No sequence file defined");
   	 	       frame.statusMsg("ABORTED");
     	 	   return;
	 	    }
	        else
	        {
		   	   File f = new File(seqFile);
	 		   if (!f.exists())
	 		   {
	 			  frame.addToGUI("* Sequence file defined, but does not exist");
	   	 	      frame.statusMsg("ABORTED");
	     	 	  return;
	 		   }
	        }
	        // Uses the parent directory of the configured log path, or "." when the path has no
	        // parent, and creates it so LogFile can open the file.
	        String logDir = new File(FE660SequencerSetupDlg.logWindow()).getParent();
	        File f = new File((logDir == null) ? "." : logDir);
	        if (!f.exists())
	        {
	    	  f.mkdirs();
	        }

	  		frame.logFile = new LogFile(FE660SequencerSetupDlg.logWindow());
	  		frame.logFile.setMaxSize(100*1024, 20);

			frame.addToGUI("* Opening " + seqFile);
	        // If the link cannot be opened, the run ends here, and the finally block releases
	        // anything partly opened.
	        if (this.makeConnection() == false)
	        {
	     	   frame.addToGUI("* Unable to open connection");
	   	 	   frame.statusMsg("ABORTED");
   	 	       return;
	        }

			// Wake the unit and drain any pending output
			String nextCmd = "\r";
			frame.writeBytes(nextCmd.getBytes());
	        Misc.sleep(1000);
			// Drains until 1 s passes with no incoming byte. Each byte pushes the deadline out
			// again, so if bytes arrive at 0.2 s and 0.5 s the loop ends at about 1.5 s. A steady
			// stream keeps it looping until the worker is interrupted.
			long timeout = System.currentTimeMillis() + 1000;
	  		while (!isInterrupted())
	  		{
	  			int n = frame.readAByte();
		  		if (n >= 0)
		  		{
		  		   timeout = System.currentTimeMillis() + 1000;
		  		}
	  			else if (System.currentTimeMillis() > timeout)
	  			{
	  			   break;
	  			}
	  		}

			// First pass: count the lines of the sequence file
    		BufferedReader br = new BufferedReader(new FileReader(seqFile));
    		String line;
    		int cnt = 0;
    		while ((line = br.readLine()) != null)
    		{
    			cnt++;
    		}
    		br.close();
    		// Both arrays are sized from the first pass, and the second pass writes one entry per
    		// line, so the file must still have the same number of lines when it is read again.
    		String[] LINES = null;
    		int[] CMDS = null;
    		LINES = new String[cnt];
    		CMDS = new int[cnt];
    		frame.labels = new Hashtable();
    		frame.variables = new Hashtable();
    		// Pre-sets V1 to V99 and P1 to P99 to "0", so scripts can read or update them before
    		// assigning them. Names outside that range, such as V0 or V100, are absent, so
    		// commands that look them up abort, and $ references to them throw.
    		for (int i=1; i<100; i++)
    		{
    		   frame.variables.put("V"+i, "0");
    		   frame.variables.put("P"+i, "0");
    		}

			// Second pass: classify each line and record label positions
    		br = new BufferedReader(new FileReader(seqFile));
    		int n = 0;
    		while ((line = br.readLine()) != null)
    		{
    			LINES[n] = line;
    			CMDS[n] = OP_SKIP;
    			// The label name is upper-cased and trimmed and mapped to the label's own line
    			// index, and branches continue at index + 1. Branch commands look up their target
    			// token as written, without upper-casing, so the target must be spelled in upper
    			// case to match.
    			if (line.startsWith(":"))
    			{
    				String label = line.substring(1).toUpperCase().trim();
    				if (frame.labels.get(label) != null)
    				{
    					frame.addToGUI("* Label " + label + " multiply defined");
    	   	 	       frame.statusMsg("ABORTED");
    	     	 	  br.close();
    	     	 	  return;
    				}
    				frame.labels.put(label, "" + n);
    			}
    			else if (line.startsWith(";")  ||
   	 			         line.startsWith("#")  ||
						 (line.length() == 0)       )
    			{
    			}
    			else
				{
					// Matching is exact and case-sensitive on the first whitespace-separated
					// token. Because the V test is a prefix test, any token starting with V
					// becomes OP_V and is only checked when it executes. Device mnemonics are
					// checked after all the script commands.
					String cmd = new StringTokenizer(line).nextToken();
					if (cmd.equals("ALLOC"))
					{
						CMDS[n] = OP_ALLOC;
					}
					else if (cmd.equals("AND"))
					{
						CMDS[n] = OP_AND;
					}
					else if (cmd.equals("ASK"))
					{
						CMDS[n] = OP_ASK;
					}
					else if (cmd.equals("ASKYN"))
					{
						CMDS[n] = OP_ASKYN;
					}
					else if (cmd.equals("BEQ"))
					{
						CMDS[n] = OP_BEQ;
					}
					else if (cmd.equals("BGE"))
					{
						CMDS[n] = OP_BGE;
					}
					else if (cmd.equals("BGT"))
					{
						CMDS[n] = OP_BGT;
					}
					else if (cmd.equals("BLE"))
					{
						CMDS[n] = OP_BLE;
					}
					else if (cmd.equals("BLT"))
					{
						CMDS[n] = OP_BLT;
					}
					else if (cmd.equals("BNE"))
					{
						CMDS[n] = OP_BNE;
					}
					else if (cmd.equals("CALL"))
					{
						CMDS[n] = OP_CALL;
					}
					else if (cmd.equals("DATE"))
					{
						CMDS[n] = OP_DATE;
					}
					else if (cmd.equals("DELAY"))
					{
						CMDS[n] = OP_DELAY;
					}
					else if (cmd.equals("DUMP"))
					{
						CMDS[n] = OP_DUMP;
					}
					else if (cmd.equals("END"))
					{
						CMDS[n] = OP_END;
					}
					else if (cmd.equals("GOTO"))
					{
						CMDS[n] = OP_GOTO;
					}
					else if (cmd.equals("LOG"))
					{
						CMDS[n] = OP_LOG;
					}
					else if (cmd.equals("OK"))
					{
						CMDS[n] = OP_OK;
					}
					else if (cmd.equals("OKX"))
					{
						CMDS[n] = OP_OKX;
					}
					else if (cmd.equals("OR"))
					{
						CMDS[n] = OP_OR;
					}
					else if (cmd.equals("RET"))
					{
						CMDS[n] = OP_RET;
					}
					else if (cmd.equals("SAVE"))
					{
						CMDS[n] = OP_SAVE;
					}
					else if (cmd.equals("SCALE"))
					{
						CMDS[n] = OP_SCALE;
					}
					else if (cmd.equals("STORE"))
					{
						CMDS[n] = OP_STORE;
					}
					else if (cmd.equals("TMO"))
					{
						CMDS[n] = OP_TMO;
					}
					else if (cmd.equals("TODEC"))
					{
						CMDS[n] = OP_TODEC;
					}
					else if (cmd.equals("TOHEX"))
					{
						CMDS[n] = OP_TOHEX;
					}
					else if (cmd.equals("UNIT"))
					{
						CMDS[n] = OP_UNIT;
					}
					else if (cmd.startsWith("V"))
					{
						CMDS[n] = OP_V;
					}
					else if (cmd.equals("WRASC"))
					{
						CMDS[n] = OP_WRASC;
					}
					else if (cmd.equals("WRMSEED"))
					{
						CMDS[n] = OP_WRMSEED;
					}
					else
					{
						boolean found= false;
						for (int i=0; i<frame.feCmds.length; i++)
						{
							if (cmd.equals(frame.feCmds[i]))
							{
								found = true;
								break;
							}
						}
						if (!found)
						{
					       frame.addToGUI("* Unrecognized sequence command " + line);
			   	 	       frame.statusMsg("ABORTED");
			     	 	   br.close();
			     	 	   return;
						}
						CMDS[n] = OP_FE660CMD;
					}
				}
    			n++;
    		}
    		br.close();

			// Execute the sequence
    		n = 0;
    		int returnAddr = -1;
    		int level = 1;
    		boolean exit = false;
    		while ((exit == false)&&(!isInterrupted()))
    		{
    			if (n >= LINES.length)
    			{
    			  frame.addToGUI("* Reached EOF");
    			  frame.statusMsg("EOF");
    			  break;
    			}
    			String code = LINES[n];
    			// Every line, skipped ones included, is echoed with a 1-based number, subject to
    			// the lineout setting.
    			frame.addToGUI("" + (n+1) + ": " + code);
                if (CMDS[n] == OP_SKIP)
                {
                	n++;
                	continue;
                }

    			// After the command token is removed, countTokens counts only the operands, so
    			// "ALLOC 500 2" gives 2.
    			StringTokenizer st = new StringTokenizer(code);
    			String cmd = st.nextToken();
    			// Declared once before the switch because all cases share one scope, and several
    			// cases reuse these names.
    			String var, var2, varVal, msg, target, hi, lo;
    			int n1, len, num, sps;
    			boolean bol, bad;
    			switch(CMDS[n])
    			{
					case OP_ALLOC:
						// In every error branch, break leaves only the switch. The exit flag then
						// stops the main loop at the check that follows the switch.
						if (st.countTokens() != 2)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// Both counts are $-expanded. "ALLOC 500 2" allocates samples[2][500] and
						// empties the buffer, which discards samples stored earlier.
						frame.nSamples = Misc.atoi(frame.tokenReplace(st.nextToken()));
						if ((frame.nSamples < 10)||(frame.nSamples > (2 * frame.RAMSAMPLES)))
						{
							frame.addToGUI("* Invalid sample count");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						frame.nChannels = Misc.atoi(frame.tokenReplace(st.nextToken()));
						if ((frame.nChannels < 1)||(frame.nChannels > 8))
						{
							frame.addToGUI("* Invalid channel count");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						frame.samples = new int[frame.nChannels][frame.nSamples];
						frame.sampleIndex = 0;
						break;

					case OP_AND:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The variable operand names a V or P variable directly. Only the mask
						// operand is $-expanded.
						var = st.nextToken();
						if ((!var.startsWith("V")) && (!var.startsWith("P")))
						{
							frame.addToGUI("* Unrecognized variable");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						varVal = (String) frame.variables.get(var);
						if (varVal == null)
						{
							frame.addToGUI("* Invalid variable referenced");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var2 = st.nextToken();
						// Both values are parsed as hex and the result is formatted with len hex
						// digits. With V1="3C", "AND V1 0F 2" computes 0x3C & 0x0F = 0x0C and
						// stores Misc.toHex(12, 2).
						n1 = Misc.htoi(varVal) & Misc.htoi(frame.tokenReplace(var2));
						len = Misc.atoi(st.nextToken());
						if ((len < 1)||(len > 8))
						{
							frame.addToGUI("* Unrecognized length");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						frame.variables.put(var, Misc.toHex(n1, len));
						break;

					case OP_ASK:
						if (st.countTokens() < 2)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var = st.nextToken();
						if (!var.startsWith("V"))
						{
							frame.addToGUI("* Unrecognized variable");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The remaining tokens, joined with single spaces and not $-expanded, form
						// the prompt. Cancelling the dialog returns null and aborts the run.
						msg = "";
						while (st.hasMoreTokens())
						{
							if (msg.length() == 0)
							{
								msg = st.nextToken();
							}
							else
							{
								msg = msg + " " + st.nextToken();
							}
						}
						String enter = GUI.getString(msg, "ASK");
						if (enter == null)
						{
							frame.addToGUI("* You made no entry");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The answer is stored upper-cased, so later BEQ comparisons should use
						// upper-case literals.
						frame.variables.put(var, enter.toUpperCase());
						break;

					case OP_ASKYN:
						if (st.countTokens() < 2)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var = st.nextToken();
						if (!var.startsWith("V"))
						{
							frame.addToGUI("* Unrecognized variable");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						msg = "";
						while (st.hasMoreTokens())
						{
							if (msg.length() == 0)
							{
								msg = st.nextToken();
							}
							else
							{
								msg = msg + " " + st.nextToken();
							}
						}
						// The stored value is the literal "YES" or "NO", which BEQ and BNE can
						// test.
						boolean yn = GUI.getYesNo(msg, "ASK");
						if (yn == true)
						{
							frame.variables.put(var, "YES");
						}
						else
						{
							frame.variables.put(var, "NO");
						}
						break;

					case OP_BEQ:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// Both operands are $-expanded and compared as strings, so "1" and "01"
						// are not equal. The label is looked up before the comparison, so a
						// missing label aborts even when the branch would not be taken.
						String v1 = frame.tokenReplace(st.nextToken());
						String v2 = frame.tokenReplace(st.nextToken());
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (v1.equals(v2))
						{
							// continue restarts the main loop without the n++ at its end, so
							// execution resumes on the line after the label.
							n = Misc.atoi(target) + 1;
							continue;
						}
						break;

					case OP_BGE:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						v1 = frame.tokenReplace(st.nextToken());
						v2 = frame.tokenReplace(st.nextToken());
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The ordered branches compare values as numbers through Misc.atod. With
						// V1="5", "BGT $V1 3 LOOP" jumps because 5 > 3.
						if (Misc.atod(v1) >= Misc.atod(v2))
						{
							n = Misc.atoi(target) + 1;
							continue;
						}
						break;

					case OP_BGT:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						v1 = frame.tokenReplace(st.nextToken());
						v2 = frame.tokenReplace(st.nextToken());
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (Misc.atod(v1) > Misc.atod(v2))
						{
							n = Misc.atoi(target) + 1;
							continue;
						}
						break;

					case OP_BLE:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						v1 = frame.tokenReplace(st.nextToken());
						v2 = frame.tokenReplace(st.nextToken());
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (Misc.atod(v1) <= Misc.atod(v2))
						{
							n = Misc.atoi(target) + 1;
							continue;
						}
						break;

					case OP_BLT:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						v1 = frame.tokenReplace(st.nextToken());
						v2 = frame.tokenReplace(st.nextToken());
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (Misc.atod(v1) < Misc.atod(v2))
						{
							n = Misc.atoi(target) + 1;
							continue;
						}
						break;

					case OP_BNE:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						v1 = frame.tokenReplace(st.nextToken());
						v2 = frame.tokenReplace(st.nextToken());
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (!v1.equals(v2))
						{
							n = Misc.atoi(target) + 1;
							continue;
						}
						break;

					case OP_CALL:
						if (st.countTokens() != 1)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// A second CALL before RET aborts. level is raised before the label is
						// checked, but a missing label aborts the run anyway.
						if (level > 1)
						{
							frame.addToGUI("* Subroutines only allowed one level");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						level++;
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// Saves the line after the CALL for RET, then enters the subroutine on the
						// line after its label.
						returnAddr = n + 1;
						n = Misc.atoi(target) + 1;
						continue;

					case OP_DATE:
						// Stores a 14-digit yyyyMMddHHmmss stamp in GMT under the name DATE, which
						// scripts read as $DATE.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						String curDate = sdf.format(new Date(System.currentTimeMillis()));
						frame.variables.put("DATE", curDate);
						break;

					case OP_DELAY:
						if (st.countTokens() != 1)
						{
					       frame.addToGUI("* Invalid command format");
					       frame.statusMsg("ABORTED");
					       exit = true;
					       break;
						}
						// The operand is milliseconds and is not $-expanded. Values of 0 or less
						// skip the sleep. The stop request is only seen after the sleep ends.
						int delMSec = Misc.atoi(st.nextToken());
						if (delMSec > 0)
						{
							Misc.sleep(delMSec);
						}
						break;

					case OP_DUMP:
						if (st.countTokens() > 0)
						{
					       frame.addToGUI("* Invalid command format");
					       frame.statusMsg("ABORTED");
					       exit = true;
					       break;
						}
						if (frame.nChannels < 1)
						{
						   frame.addToGUI("* No channels allocated");
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						if (frame.sampleIndex < 1)
						{
						   frame.addToGUI("* No samples to dump");
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						// Prints one row per stored sample to stdout, with channels separated by
						// spaces and each value formatted by Misc.toHex with 8 digits. Resetting
						// sampleIndex afterwards empties the buffer for the next acquisition.
						for (int dump=0; dump<frame.sampleIndex; dump++)
						{
							String dumpRecord = "";
							for (int ch=0; ch<frame.nChannels; ch++)
							{
								if (ch != 0)
								{
									dumpRecord += (" ");
								}
								String valWd = Misc.toHex(frame.samples[ch][dump], 8);
								dumpRecord += valWd;
							}
							System.out.println(dumpRecord);
						}
						frame.sampleIndex = 0;
						break;

					case OP_END:
						frame.addToGUI("* Sequence ended");
						frame.statusMsg("END");
						exit = true;
						break;

					case OP_GOTO:
						if (st.countTokens() != 1)
						{
					       frame.addToGUI("* Invalid command format");
					       frame.statusMsg("ABORTED");
					       exit = true;
					       break;
						}
						var = st.nextToken();
						target = (String) frame.labels.get(var);
						if (target == null)
						{
							frame.addToGUI("* Target label doesn't exist");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						n = Misc.atoi(target) + 1;
						continue;

					case OP_LOG:
						if (st.countTokens() < 1)
						{
					       frame.addToGUI("* Invalid command format");
					       frame.statusMsg("ABORTED");
					       exit = true;
					       break;
						}
						if (frame.logFile != null)
						{
						   // The whole line, keyword included, is $-expanded. With V1="7", "LOG V1
						   // is $V1" is written as "L: LOG V1 is 7". Nothing is written when no
						   // log is open.
						   frame.logFile.append(null, "L: " + frame.tokenReplace(code));
						}
						break;

					case OP_OK:
						// With no operands the expected text is "[OK]". Otherwise the operands are
						// joined with spaces inside "[OK=" and "]", so "OK 01 02" expects "[OK=01
						// 02]".
						String expect = "";
						if (st.countTokens() < 1)
						{
							expect = "[OK]";
						}
						else
						{
							expect = "[OK=";
							while (st.hasMoreTokens())
							{
								if (expect.length() == 4)
								{
									expect += st.nextToken();
								}
								else
								{
									expect += " ";
									expect += st.nextToken();
								}
							}
							expect += "]";
						}
						byte[] expectBytes = expect.getBytes();
						int matched = 0;
						byte[] bytes = new byte[1000];
						int offset = 0;
						// Each expected character gets its own wait. Bytes that do not match are
						// skipped and restart the wait, so the expected text only has to appear in
						// order, with other bytes allowed between its characters. A wait with no
						// input longer than responseTimeout moves on without counting a match, so
						// a silent unit with "[OK]" and 3000 ms takes about 12 s to fail.
						for (int loop=0; loop<expectBytes.length; loop++)
						{
							timeout = System.currentTimeMillis() + frame.responseTimeout;
							while (true)
							{
								int some = frame.readAByte();
								if (some < 0)
								{
									if (System.currentTimeMillis() <= timeout)
									{
										continue;
									}
								}
								else
								{
									// Every received byte except CR and LF is kept, up to 1000
									// bytes, only to show in the error message.
									if ((some != '\r')&&(some != '\n')&&(offset < bytes.length))
									{
										bytes[offset++] = (byte) some;
									}
									if (expectBytes[loop] != some)
									{
									   timeout = System.currentTimeMillis() + frame.responseTimeout;
									   continue;
									}
									matched++;
								}
								break;
							}
						}

						int bi = -1;
						for (int bts=0; bts<offset; bts++)
						{
							if (bytes[bts] == '[')
							{
								bi = bts;
								break;
							}
						}

						// Success requires every expected character to have been matched.
						if (matched != expectBytes.length)
						{
							    frame.addToGUI("* Not expected: " + new String(bytes));
						       frame.statusMsg("ABORTED");
						       exit = true;
							break;
						}
						break;

					case OP_OKX:
						if (st.countTokens() != 1)
						{
					       frame.addToGUI("* Invalid command format");
					       frame.statusMsg("ABORTED");
					       exit = true;
					       break;
						}
						num = Misc.atoi(st.nextToken());
						if (num <= 0)
						{
					       frame.addToGUI("* Invalid parameter count");
					       frame.statusMsg("ABORTED");
					       exit = true;
					       break;
						}
						// Collects non-CR/LF bytes until a ']' arrives or the line stays silent
						// longer than responseTimeout. Each byte restarts that wait, so a reply
						// that keeps trickling in is read in full.
						bytes = new byte[1000];
						offset = 0;
						bol = true;
						while (bol == true)
						{
							timeout = System.currentTimeMillis() + frame.responseTimeout;
							while (true)
							{
							    int some = frame.readAByte();
							    if (some < 0)
								{
									if (System.currentTimeMillis() > timeout)
								    {
						    		    bol = false;
						    		    break;
								    }
								}
							    else
							    {
							       if ((some != '\r')&&(some != '\n'))
							       {
								      if (offset < bytes.length)
								      {
								         bytes[offset++] = (byte) some;
								      }
							          if (some == ']')
							          {
						    		      bol = false;
						    		      break;
							          }
							       }
							       timeout = System.currentTimeMillis() + frame.responseTimeout;
							    }
							}
						}
						bi = -1;
						bad = false;
						for (int bts=0; bts<offset; bts++)
						{
							if (bytes[bts] == '[')
							{
								bi = bts;
								break;
							}
						}

						// The reply must hold at least 6 bytes, contain "[OK=" starting at its
						// first '[', and end in ']'. The text between '=' and the final ']' must
						// split into exactly num whitespace-separated tokens.
						if (offset < 6)
						{
							bad = true;
						}
						else if (bi < 0)
						{
							bad = true;
						}
						else if (bytes[bi] != '[')
						{
							bad = true;
						}
						else if (bytes[bi+1] != 'O')
						{
							bad = true;
						}
						else if (bytes[bi+2] != 'K')
						{
							bad = true;
						}
						else if (bytes[bi+3] != '=')
						{
							bad = true;
						}
						else if (bytes[offset-1] != ']')
						{
							bad = true;
						}
						else
						{
							String s = new String(bytes).substring(bi+4, offset-1);
							st = new StringTokenizer(s);
							if (st.countTokens() != num)
							{
								bad = true;
							}
							else
							{
								// With "OKX 3" and the reply "[OK=12 34 56]", this sets P1="12",
								// P2="34" and P3="56". P variables above num keep their earlier
								// values.
								int param = 1;
								while (st.hasMoreTokens())
								{
							       frame.variables.put("P"+param++, st.nextToken());
								}
							}
						}

						if (bad == true)
						{
						   frame.addToGUI("* Not expected: " + new String(bytes));
					       frame.statusMsg("ABORTED");
					       exit = true;
							break;
						}
						break;

					case OP_OR:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var = st.nextToken();
						if ((!var.startsWith("V")) && (!var.startsWith("P")))
						{
							frame.addToGUI("* Unrecognized variable");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						varVal = (String) frame.variables.get(var);
						if (varVal == null)
						{
							frame.addToGUI("* Invalid variable referenced");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var2 = st.nextToken();
						// Works like AND but with bitwise OR. With V2="01", "OR V2 80 2" stores
						// Misc.toHex(0x81, 2).
						n1 = Misc.htoi(varVal) | Misc.htoi(frame.tokenReplace(var2));
						len = Misc.atoi(st.nextToken());
						if ((len < 1)||(len > 8))
						{
							frame.addToGUI("* Unrecognized length");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						frame.variables.put(var, Misc.toHex(n1, len));
						break;

					case OP_RET:
						if (level == 1)
						{
							frame.addToGUI("* Can't return from a subroutine unless called");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// Resumes at the saved line after the CALL and drops back to top level, so
						// another CALL is allowed again.
						n = returnAddr;
						level--;
						continue;

					case OP_SAVE:
						if (frame.unitID == null)
						{
							frame.addToGUI("* Unit ID not defined");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (st.countTokens() != 2)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// Both the key and the value are $-expanded before they are written.
						var = frame.tokenReplace(st.nextToken());
						var2 = frame.tokenReplace(st.nextToken());
						File dir = new File(FE660SequencerSetupDlg.cfgDirWindow());
						if (!dir.exists())
						{
							dir.mkdirs();
						}
						// The directory setting is joined directly to the file name, so it must
						// end with a path separator. With unit "A17" and "cfg/", the file is
						// "cfg/Q8_A17.cfg". A failed read is ignored, and the value is then set
						// and the file written.
						ConfigFile cfg = new ConfigFile(FE660SequencerSetupDlg.cfgDirWindow() + "Q8_" + frame.unitID + ".cfg");
						try
						{
							cfg.read();
						}
						catch (IOException ioe)
						{
						}
						cfg.setValue(var, var2);
						cfg.write();
						break;

					case OP_SCALE:
						if (st.countTokens() != 2)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var = st.nextToken();
						if ((!var.startsWith("V")) && (!var.startsWith("P")))
						{
							frame.addToGUI("* Unrecognized variable");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						varVal = (String) frame.variables.get(var);
						if (varVal == null)
						{
							frame.addToGUI("* Invalid variable referenced");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var2 = st.nextToken();
						// Multiplies as doubles and stores Java's double text, so "10" scaled by
						// "0.5" becomes "5.0". A later string comparison with BEQ against "5" is
						// therefore false, while the numeric branches still work.
						double d1 = Misc.atod(varVal) * Misc.atod(frame.tokenReplace(var2));
						frame.variables.put(var, "" + d1);
						break;

					case OP_STORE:
						if (st.countTokens() > 0)
						{
					       frame.addToGUI("* Invalid command format");
					       frame.statusMsg("ABORTED");
					       exit = true;
					       break;
						}
						if (frame.nChannels < 1)
						{
						   frame.addToGUI("* No channels allocated");
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						if (frame.sampleIndex >= frame.nSamples)
						{
						   frame.addToGUI("* Too many samples: " + frame.nSamples);
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						for (int ch=0; ch<frame.nChannels; ch++)
						{
							// For channel ch, the high part comes from P(2+2ch) and the low part
							// from P(3+2ch). The two strings are joined and parsed as hex. With
							// P2="12" and P3="34", channel 0 stores 0x1234 = 4660. An OKX reply
							// must therefore supply 1 + 2 * nChannels parameters; P1 is not used
							// here.
							hi = (String) frame.variables.get("P" + (2 + (2 * ch)));
							lo = (String) frame.variables.get("P" + (3 + (2 * ch)));
							frame.samples[ch][frame.sampleIndex] = Misc.htoi(hi+lo);
						}
						// The guard above keeps sampleIndex within nSamples, so STORE aborts
						// instead of writing past the buffer.
						frame.sampleIndex++;
						break;

					case OP_TMO:
						if (st.countTokens() != 1)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The operand is whole seconds, converted to milliseconds. Values of 0 or
						// less leave the timeout unchanged.
						int secs = Misc.atoi(st.nextToken());
						if (secs > 0)
						{
						   frame.responseTimeout = secs * 1000;
						}
						break;

					case OP_TODEC:
						if (st.countTokens() != 1)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var = st.nextToken();
						if ((!var.startsWith("V")) && (!var.startsWith("P")))
						{
							frame.addToGUI("* Unrecognized variable");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						varVal = (String) frame.variables.get(var);
						if (varVal == null)
						{
							frame.addToGUI("* Invalid variable referenced");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// Replaces a hex string with its decimal form, so "1F" becomes "31".
						frame.variables.put(var, "" + Misc.htoi(varVal));
						break;

					case OP_TOHEX:
						if (st.countTokens() != 2)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						var = st.nextToken();
						if ((!var.startsWith("V")) && (!var.startsWith("P")))
						{
							frame.addToGUI("* Unrecognized variable");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						varVal = (String) frame.variables.get(var);
						if (varVal == null)
						{
							frame.addToGUI("* Invalid variable referenced");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// This command needs both a variable and a digit count from 1 to 8. With
						// V1="255", "TOHEX V1 4" stores Misc.toHex(255, 4).
						len = Misc.atoi(st.nextToken());
						if ((len < 1)||(len > 8))
						{
							frame.addToGUI("* Unrecognized length");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						frame.variables.put(var, Misc.toHex(Misc.atoi(varVal), len));
						break;

					case OP_UNIT:
						// Unlike ASK, the entry is not upper-cased. It is kept both as the UNIT
						// variable and in frame.unitID, which SAVE uses to name the config file.
						String unitID = GUI.getString("Enter unit ID", "UNIT");
						if (unitID == null)
						{
							frame.addToGUI("* You made no entry");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						frame.variables.put("UNIT", unitID);
						frame.unitID = unitID;
						break;

					case OP_V:
						if (st.countTokens() != 1)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The command token is itself the variable name and must already exist.
						// Because only tokens that start with V reach this case, P variables
						// cannot be assigned here.
						String val = (String) frame.variables.get(cmd);
						if (val == null)
						{
							frame.addToGUI("* Invalid variable referenced");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The operand must be a separate token, as in "V3 ++". Written as "V3++",
						// the line has no operand and the format check aborts. Any other operand
						// is $-expanded and stored, so "V2 $P1" copies P1.
						String code1 = st.nextToken();
						if (code1.equals("++"))
						{
							frame.variables.put(cmd, "" + (Misc.atoi(val)+1));
						}
						else if (code1.equals("--"))
						{
							frame.variables.put(cmd, "" + (Misc.atoi(val)-1));
						}
						else
						{
							frame.variables.put(cmd, frame.tokenReplace(code1));
						}
						break;

					case OP_WRASC:
						if (st.countTokens() != 1)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (frame.nChannels < 1)
						{
						   frame.addToGUI("* No channels allocated");
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						if (frame.sampleIndex < 1)
						{
						   frame.addToGUI("* No samples to dump");
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						String filename = st.nextToken();
						BufferedWriter writer = null;
						// The file name is $-expanded and the file is overwritten. Each line holds
						// one sample, with each channel's decimal value separated by commas, for
						// example "4660,-3" for two channels.
						writer = new BufferedWriter(new FileWriter(frame.tokenReplace(filename), false));
						for (int dump=0; dump<frame.sampleIndex; dump++)
						{
							String dumpRecord = "";
							for (int ch=0; ch<frame.nChannels; ch++)
							{
								if (ch != 0)
								{
									dumpRecord += (",");
								}
								dumpRecord += ("" + frame.samples[ch][dump]);
							}
							writer.write(dumpRecord);
							writer.newLine();
						}
						writer.close();
						writer = null;
						frame.sampleIndex = 0;
						break;

					case OP_WRMSEED:
						if (st.countTokens() != 3)
						{
							frame.addToGUI("* Invalid command format");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						if (frame.nChannels < 1)
						{
						   frame.addToGUI("* No channels allocated");
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						if (frame.sampleIndex < 1)
						{
						   frame.addToGUI("* No samples to dump");
						   frame.statusMsg("ABORTED");
						   exit = true;
						   break;
						}
						// The extension must be a single letter, and it is upper-cased first.
						// Together with the two-digit channel number it forms the channel code,
						// such as B01 and B02, and the output name, such as "run1.B01".
						String ext = st.nextToken().toUpperCase();
						if (ext.length() != 1)
						{
							frame.addToGUI("* Extension must be 1 alpha");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						char ch = ext.charAt(0);
						if ((ch < 'A')|(ch > 'Z'))
						{
							frame.addToGUI("* Extension must be 1 alpha");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						sps = Misc.atoi(st.nextToken());
						if (sps <= 0)
						{
							frame.addToGUI("* Invalid sample rate");
							frame.statusMsg("ABORTED");
							exit = true;
							break;
						}
						// The base file name is used as written, without $ expansion.
						String outFile = st.nextToken();
						// One start time, in whole seconds since the epoch, is shared by every
						// channel written by this command.
						int mstime = (int) (System.currentTimeMillis() / 1000);
						MiniSeedChannelHolder mseed = null;
						FileBasedTempDataArray sampArray = null;
						int numRecsWritten;
						for (int ch1=0; ch1<frame.nChannels; ch1++)
						{
							// Each channel gets a new holder sized to the stored samples, and its
							// station, network, location and channel codes are set from the
							// strings given here.
							mseed = new MiniSeedChannelHolder(frame.sampleIndex, DEFAULT_MSEED_EXP, sps);
							mseed.setStationName("Q8".getBytes());
							mseed.setNetworkCode("KX".getBytes());
							mseed.setLocationCode("EXI".getBytes());
							String suf = "" + (ch1+1);
							while (suf.length() < 2)
							{
								suf = "0" + suf;
							}
							String ecgcn = "" + ext + suf;
							mseed.setChannelName(ecgcn.getBytes());
							mseed.setTime(mstime, (short) 0);
							// Copies the channel's samples into a temporary array for loadData,
							// with the same clock value set on each sample.
							sampArray = new FileBasedTempDataArray("q8samples", frame.sampleIndex, frame.sampleIndex);
							for (int ll=0; ll<frame.sampleIndex; ll++)
							{
								sampArray.set(frame.samples[ch1][ll], ll);
								sampArray.setClock((byte) 100, ll);
							}
							mseed.loadData(sampArray);
							numRecsWritten = mseed.compress_steim2(false);
							String ecgFile = outFile + "." + ecgcn;
							// The file opens in append mode, so running the command again with the
							// same names adds records to the existing files.
							DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ecgFile, true)));
							FileBasedIntArray sfile = mseed.getCompressedData();
							// The count is in 4-byte ints, not bytes: the record length divided by
							// 4, times the number of records. With a record length of 1024 and 2
							// records, 512 ints, or 2048 bytes, are written big-endian by
							// writeInt.
							int bytesWritten = mseed.getDataRecLen()/4 * numRecsWritten;
							for (int j=0; j<bytesWritten; j++)
							{
								dos.writeInt(sfile.get(j));
							}
							dos.flush();
							// Releases the temporary data and the holder after each channel,
							// before the next channel allocates its own.
							if (sampArray != null)
							{
								sampArray.cleanup();
								sampArray = null;
							}
							if (mseed != null)
							{
								mseed.cleanup();
								mseed = null;
							}
							if (dos != null)
							{
								dos.close();
								dos = null;
							}
						}
						frame.sampleIndex = 0;
						break;

					case OP_FE660CMD:
						// The raw line is sent with its original spacing and no $ expansion,
						// followed by a carriage return. No reply is read here; the script checks
						// the reply with a later OK or OKX.
						byte[] fe660cmd = code.getBytes();
						frame.writeBytes(fe660cmd);
						frame.writeAByte((byte) '\r');
						break;
    			}

    			// Set by END or by any failed check. Branch, CALL and RET cases never reach this
    			// point because they use continue.
    			if (exit == true)
    			{
    				break;
    			}
    			n++;
    			// Ends the run after the last line. The check at the top of the loop handles the
    			// same case when a branch lands past the end, for example on a label written as
    			// the file's last line.
    			if (n == LINES.length)
    			{
       			  frame.addToGUI("* Reached EOF");
    	 	      frame.statusMsg("EOF");
     	 	      break;
    			}
    		}
	     }
	     catch (Exception e)
	     {
	    	// Any exception ends the run, e.g. file I/O, an unknown $ variable, or an unreadable
	    	// line. The cause is printed to stdout and shown in the window.
	    	System.out.println("Something bad: " + e.toString());
	    	frame.addToGUI("* " + e.toString());
	    	frame.statusMsg("ABORTED");
	     }
	     finally
	     {
	    	// Runs on every way out of run, including early returns and exceptions. It closes the
	    	// log, drops the connection, restores the idle buttons and clears seqWorker so Start
	    	// works again.
	    	if (frame.logFile != null)
	    	{
	    		frame.logFile.close();
	    		frame.logFile = null;
	    	}
			frame.breakConnect();
	     	frame.displayRunState(false);
	    	frame.seqWorker = null;
	     }
      }

      /**
       * Interface 0 connects a SimpleSocket to the configured address and port, and a connect
       * exception is turned into a false return. Any other interface opens the configured serial
       * port at a fixed 921600 baud, and a port left null means failure. Exceptions from
       * setupSerialPort are not caught here and end the run through run's catch block.
       */
      private boolean makeConnection() throws Exception
      {
         DataConnection con = null;
         if (FE660SequencerSetupDlg.interfaceWindow() == 0)
         {
        	con = new SimpleSocket(FE660SequencerSetupDlg.ipaddrWindow(),FE660SequencerSetupDlg.ipportWindow());
		    try
		    {
		       con.connect();
     		   if (FE660SequencerSetupDlg.interfaceWindow() == 0)
		       {
		          frame.isSerial = false;
		       }
		       else
		       {
		          frame.isSerial = true;
		       }
		    }
		    catch (Exception e)
	        {
		       con = null;
		    }
		    if (con == null)
			{
			   return(false);
			}
			frame.dataCon = con;
		 }
		 else // Can only be serial at this point
		 {
			frame.setupSerialPort(FE660SequencerSetupDlg.comportWindow(), 921600);
			if (frame.serialPort == null)
			{
				return(false);
			}
		 }
	     return(true);
	  }
   }
}
