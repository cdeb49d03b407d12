package kmi.altusfileassistant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketException;
import kmi.altus.AltusParms;
import kmi.altus.SDSDataPacket;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.LabeledChoiceField;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.DataSet;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

// SerialDataDlg
// Displays SDS data from digitizer in a dialog window.

public class SerialDataDlg extends JDialog
{
   /**
    * Rows of one column, one panel per SDS channel, are added by the TX worker once parameters
    * arrive.
    */
   private JPanel graphicPanes = new JPanel();

   private JPanel innerPane = new JPanel();
   private JPanel mainPane = new JPanel();
   private JPanel buttonPane = new JPanel();
   private JPanel okCancelPane = new JPanel();

   /**
    * These arrays are filled by the TX worker and read by the RX worker. All three are null until
    * parameters have been checked.
    */
   private KGraphicPanel[] _graphicPanels = null;  // One panel per channel
   private int[] _channelIndex = null;             // Stream number to channel number (len=32 array)
   private volatile SDSDataPacket[][] _dataPackets = null;  // 2D channels x TIME_WINDOW matrix of data packets

   private BorderLayout borderLayout1 = new BorderLayout();
   private BorderLayout borderLayout2 = new BorderLayout();
   private GridLayout gridLayout2 = new GridLayout();

   JButton closeButton = new JButton();
   
   private String zoomChoices[] = {"x 1", "x 2", "x 4", "x 8", "x 16", "x 32", "x 64", "x 128", "x 256", "x 512", "x 1024", "x 2048"};
   private LabeledChoiceField zoomGain = new LabeledChoiceField("Zoom:", zoomChoices, false, null, false);

   private String meanChoices[] = {"ON", "OFF"};
   private LabeledChoiceField meanRemove = new LabeledChoiceField(Language.translate("Mean Remove:"), meanChoices, false, null, false);
   
   BorderLayout borderLayout4 = new BorderLayout();

   JLabel statusMsg = new JLabel();
   
   Font titleFont = new Font("Dialog", Font.BOLD, 14);
   Font superFont = new Font("Dialog", Font.BOLD, 10);
   private boolean _packed = true;                 // True if dialog has been packed

   // Altus attributes specific to SDS
   volatile AltusParms _params = null;
   boolean _exiting = false;
   DataConnection _con = null;
   
// Worker threads for TX and RX
   long _lastReceivedPacket = 0;
   DigitizerRxWorker _digitizerRxWorker = null;
   DigitizerTxWorker _digitizerTxWorker = null;
   int _blockModeCount = 0;
   int _packetSequenceNoCounter = 0;

   // Class properties and attributes - mostly for easy access from worker threads
   JFrame _parent = null;              // Parent frame for GUI/centering/etc

   long _lastMessagePacketTime = 0;    // Message:  Last packet display time
   long _lastMessageTime = 0;          //  This version for simple text display
   String _lastMessageText = null;     //   held for at least 3s per message
   /**
    * Lock and condition used by waitFor and exitDlg.
    */
   Object _exitSync = new Object();

   String _pktmsg = "";                // Message packets are sent and processed in chunks
   int _zoomFactor = 1;                // Default to no zoom
   boolean _meanRemove = true;         // True to remove mean
   int _chCount = 0;                   // Number of channels acquiring
   int _sps = 0;                       // Scans per second

   // Transmitter states
   static final int TX_FORCE_BLOCK = 0;
   static final int TX_GETPARAMS = 1;
   static final int TX_WAITPARAMS = 2;
   static final int TX_MONITOR = 3;

   /**
    * Each slot of a channel's buffer holds one second of data.
    */
   static final int TIME_WINDOW = 20;  // Time window (seconds) shown on screen

   private SerialDataDlg self = null;
   
  /**
   * Constructor for the SerialDataDlg object
   * @param parent  Parent frame to anchor dialog
   * @param con Data connection (already open) to digitizer
   */
   public SerialDataDlg(JFrame parent, DataConnection con)
   {
      super(parent);

      _parent = parent;
      _con = con;
      self = this;
      
      // A disconnected connection returns before the UI or any worker thread is built.
      if (_con != null && !con.isConnected())
      {
         GUI.warning(Language.translate("Communications are disconnected."));
         return;
      }
      
      try
      {
         jbInit();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }

      if (_digitizerRxWorker == null)
      {
         _digitizerRxWorker = new DigitizerRxWorker(this);
         _digitizerRxWorker.setName("RXWorker");
         _digitizerRxWorker.start();
      }

      if (_digitizerTxWorker == null)
      {
         _digitizerTxWorker = new DigitizerTxWorker(this);
         _digitizerTxWorker.setName("TXWorker");
         _digitizerTxWorker.start();
      }

      _digitizerTxWorker.setState(TX_FORCE_BLOCK);
   }

  /**
   * Public function to display dialog window
   * @param b True to launch/re-launch the window
   */
   public void setVisible(boolean b)
   {
      if (b && !_packed)
      {
         pack();
         _packed = true;
      }
      GUI.centerComponent(this, _parent);
      super.setVisible(b);
   }

  /**
   * Generated method to build all of the components
   * @exception Exception  Thrown on errors
   */
   private void jbInit() throws Exception
   {
      addWindowListener(new SerialDataDlg_windowAdapter(this, this));
      this.getContentPane().setBackground(SystemColor.control);
      this.setTitle(Language.translate("Altus Serial Data"));
      this.setSize(new Dimension(600, 400));
      mainPane.setLayout(borderLayout2);
      innerPane.setLayout(borderLayout1);
      
      statusMsg.setBackground(Color.black);
      statusMsg.setForeground(Color.red);
      
      closeButton.addActionListener(new SerialDataDlg_closeButton_actionAdapter(this));
      closeButton.setText(Language.translate("Close"));
      
      // Retrieve settings from preferences file
      _zoomFactor = 1;
      ConfigFile zoomFile = new ConfigFile("preferences.cfg");         // Constructing the ConfigFile class does NOT read file; only sets up defaults
      try                        // If user preferences exist. .cfg file will be read.
      {
         zoomFile.read();
      }
      catch (IOException ioe)
      {
      }

      // The preference stores only the number, so "x " is added to match the choice text. The
      // default is 64. A value matching no choice leaves _zoomFactor at 1 and the combo box
      // unchanged.
      String zoomSetting = "x "+zoomFile.getValue("Zoom", "64");
      for (int i=0; i<zoomChoices.length; i++)
      {
         if (zoomSetting.equals(zoomChoices[i]))
         {
            zoomGain.getComboBox().setSelectedIndex(i);
            // substring(2) removes the "x " prefix.
            _zoomFactor = Misc.atoi(zoomSetting.substring(2));
            break;
         }
      }
      
      // Listeners are added after the initial selection, so loading the preference does not
      // trigger the save handlers.
      this.zoomGain.getComboBox().addActionListener(new SerialDataDlg_zoomGain_actionAdapter(this));
      
      if (zoomFile.getValue("Mean", "ON").equals("ON"))
      {
         this.meanRemove.getComboBox().setSelectedIndex(0);
         _meanRemove = true;
      }
      else
      {
         this.meanRemove.getComboBox().setSelectedIndex(1);
         _meanRemove = false;
      }
      // As with zoom, the listener is attached after the stored value is selected.
      this.meanRemove.getComboBox().addActionListener(new SerialDataDlg_meanRemove_actionAdapter(this));

      this.getContentPane().setLayout(borderLayout4);
      this.getContentPane().add(innerPane, BorderLayout.CENTER);
      innerPane.add(graphicPanes, BorderLayout.CENTER);
      innerPane.add(mainPane, BorderLayout.SOUTH);
      buttonPane.add(this.meanRemove, null);
      buttonPane.add(this.zoomGain, null);

      mainPane.add(statusMsg,BorderLayout.CENTER);
      mainPane.add(okCancelPane, BorderLayout.EAST);
      okCancelPane.add(buttonPane, null);
      okCancelPane.add(closeButton, null);


   }

  /**
   * Loads image for use on buttons and labels
   * @param fileName Name/path to file resource
   * @return ImageIcon of image or null if not loadable
   */
   ImageIcon loadImage(String fileName)
   {
      ImageIcon ii = null;
      // The path is resolved relative to this class's package. A missing resource returns null.
      URL url = getClass().getResource(fileName);
      if (url != null)
         return new ImageIcon(url);
       else
         System.err.println("Unable to open "+fileName);
      return null;
   }

  /**
   * Writes RxTx message to status label
   * @param msg Message to be displayed on screen
   */
   private void rxtxMsg(String msg)
   {
      if (msg == null)
         statusMsg.setText("");
       else
      {
         statusMsg.setText(msg);
         // This stores the expiry time, not the time shown. The TX loop clears the text after it
         // passes.
         _lastMessageTime = System.currentTimeMillis()+3000;  // Hold text for 3s min
      }
      _lastMessageText = msg;
   }

  /**
   * Routine to format and display data packet messages
   * @param pkt  Altus packet with message
   */
   private synchronized void messagePacket(AltusPacket pkt)
   {
      String s = new String(pkt.getData());

      // Strip of specified end or CR as end of message
      int i = s.indexOf(0);
      // A NUL byte ends the text early.
      if (i >= 0) s = s.substring(0, i);
      i = s.indexOf('\r');
      if (i < 0)
      {
         // Partial text keeps accumulating until it reaches 70 characters, and later chunks are
         // dropped until a CR arrives. The screen is refreshed at most every 500 ms.
         if (_pktmsg.length() < 70) _pktmsg += s;
         if (_lastMessagePacketTime+500 < System.currentTimeMillis())
         {
            rxtxMsg(_pktmsg);
            _lastMessagePacketTime = System.currentTimeMillis();
         }
         return;
      }

      // If a CR is found (EOT of message), display message and exit
      rxtxMsg(_pktmsg+s.substring(0, i));
      _lastMessagePacketTime = System.currentTimeMillis();
      _pktmsg = "";
   }

  /**
   * Waits until the connection is ready to transmit.
   * @exception InterruptedIOException    Thrown on timeout or if interrupted
   */
   private synchronized void checkTxReady() throws InterruptedIOException
   {
      try
      {
         int cnt = 75;     // Waits up to 15s
         while (!_con.isTxReady())
         {
            Thread.sleep(200);
            cnt--;
            if (cnt < 0) throw new InterruptedIOException();
         }
      }
      catch (InterruptedException ie)
      {
         throw new InterruptedIOException();
      }
   }

  /**
   * Routine for transmitter to send data back to receiver/digitizer.
   * @param pkt  Packet to be sent.
   * @exception IOException    Thrown on write error
   */
   private synchronized void writePacket(AltusPacket pkt) throws IOException
   {
      int snl = 0;
      byte[] x = pkt.prepForTx();

      // Synchronized on the dialog, so a packet write does not interleave with the block mode
      // command bytes.
      _con.getOutputStream().write(x);
      _con.getOutputStream().flush();
   }

  /**
   * Sends the block configuration command
   * @exception IOException      Thrown on DataConnection errors
   * @exception InterruptedException  Thrown if user exits
   */
   private synchronized void forceAltusToBlockMode() throws IOException, InterruptedException
   {
      byte[] b = {0x71, 0x0D};               // qCR - Quit loader
      byte[] bc = {0x62, 0x6c, 0x6f, 0x63, 0x0D};   // bloc - Block mode

      _packetSequenceNoCounter++;
      // The sequence counter above advances on every call, including skipped ones. The commands go
      // out on calls 0, 3, 6 and so on, so the first call always sends.
      if ((_blockModeCount++ % 3) != 0) return;          // Only send the commands on every third call

      _con.getOutputStream().write(b);
      _con.getOutputStream().flush();
      // The four 500 ms pauses make this take about 2 s. This method holds the dialog's lock for
      // that long, so RX calls to messagePacket wait until it finishes.
      Thread.sleep(500);
      _con.getOutputStream().write(b);
      _con.getOutputStream().flush();
      Thread.sleep(500);
      _con.getOutputStream().write(b);
      _con.getOutputStream().flush();
      Thread.sleep(500);
      _con.getOutputStream().write(bc);
      _con.getOutputStream().flush();
      Thread.sleep(500);
      _con.getOutputStream().write(bc);
      _con.getOutputStream().flush();
   }

  /**
   * Blocks until dialog has signaled it is closing
   */
   public void waitFor()
   {
      synchronized (_exitSync)
      {
         try
         {
            _exitSync.wait();
         }
          catch (InterruptedException i) {}
      }
   }

  /**
   * Handler for user close or Exit-X from window menu items
   * @param e Window activation event
   */
   void this_windowClosing(WindowEvent e)
   {
     exitDlg(false);
   }

  /**
   * Windows event handlers for closing windows
   */
   static class SerialDataDlg_windowAdapter extends WindowAdapter
   {
      private final SerialDataDlg dialog;
      private SerialDataDlg adaptee;

      SerialDataDlg_windowAdapter(SerialDataDlg dlg, SerialDataDlg adaptee)
      {
         dialog = dlg;
         this.adaptee = adaptee;
      }
      public void windowClosing(WindowEvent e)
      {
         adaptee.this_windowClosing(e);
      }
   }

   /**
   * Adapter for handling user actions when Meanremove selection is changed
   * @param e Event
   */
   class SerialDataDlg_meanRemove_actionAdapter implements ActionListener
   {
      SerialDataDlg adaptee;

      SerialDataDlg_meanRemove_actionAdapter(SerialDataDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.meanRemove_actionPerformed(e);
      }
   }
   
   /**
   * Mean remove selection.  Sets mean removal on or off and stores the preference
   * @param e Selection event
   */
   void meanRemove_actionPerformed(ActionEvent e)
   {
      if (meanRemove.getText().equals("ON"))
      {
         _meanRemove = true;
      }
      else
      {
         _meanRemove = false;
      }
      ConfigFile z = new ConfigFile("preferences.cfg");         
      try                        // If user preferences exist. .cfg file will be read.
      {
         z.read();
      }
      catch (IOException ioe)
      {
      }
      z.setValue("Mean", ""+meanRemove.getText());
    }   
   
   /**
   * Adapter for handling user actions when Zoom selection is changed
   * @param e Event
   */
   class SerialDataDlg_zoomGain_actionAdapter implements ActionListener
   {
      SerialDataDlg adaptee;

      SerialDataDlg_zoomGain_actionAdapter(SerialDataDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.zoomGain_actionPerformed(e);
      }
   }
   
   /**
   * Zoom selection.  Sets selected zoom factor and stores the preference
   * @param e Selection event
   */
   void zoomGain_actionPerformed(ActionEvent e)
   {
      // The choice text is "x N", so the number starts at index 2.
      _zoomFactor = Misc.atoi(zoomGain.getText().substring(2));
      ConfigFile z = new ConfigFile("preferences.cfg");         
      try                        // If user preferences exist. .cfg file will be read.
      {
         z.read();
      }
      catch (IOException ioe)
      {
      }
      z.setValue("Zoom", ""+_zoomFactor);

   }   
   
   
  /**
   * Adapter for handling user actions when the close button is presed
   * @param e Event
   */
   class SerialDataDlg_closeButton_actionAdapter implements ActionListener
   {
      SerialDataDlg adaptee;

      SerialDataDlg_closeButton_actionAdapter(SerialDataDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.closeButton_actionPerformed(e);
      }
   }

  /**
   * Handles user pressing close button or using Exit from menu
   * @param e  Event (press of close button)
   */
   void closeButton_actionPerformed(ActionEvent e)
   {
      exitDlg(false);
   }

  /**
   * Orderly exit from dialog
   */
   public void exitDlg(boolean t)
   {
      // The status text is cleared even when the call returns early at the next line.
      rxtxMsg(null);
      // This guard stops nested calls while the shutdown is running. It is cleared at the end, so
      // a later call runs again.
      if (_exiting) return;  // Prevents re-entrance locks up when timeouts and other errors occur
      _exiting = true;
      synchronized (_exitSync)
      {
         if (_digitizerRxWorker != null) _digitizerRxWorker.interrupt();
         if (_digitizerTxWorker != null) _digitizerTxWorker.interrupt();
         setVisible(false);
         dispose();
         // This wakes every thread blocked in waitFor.
         _exitSync.notifyAll();
      }
      _exiting = false;
   }

  /**
   * Receiver thread - receives packets from serial port, parses and displays on screen
   */
   static class DigitizerRxWorker extends Thread
   {
      private final SerialDataDlg dialog;
      // RX process variables
      InputStream _in = null;
      AltusPacket pkt = null;
      boolean _done = false;

      DigitizerRxWorker(SerialDataDlg dlg)
      {
         dialog = dlg;
      }

      /**
       * Only the first interrupt takes effect. Setting _done also stops the read loop once the
       * blocking read returns.
       */
      public void interrupt()
      {
         if (!_done)
         {
            _done = true;
            super.interrupt();
         }
      }

      public void run()
      {
         // A malformed packet is reported and reading resumes. Any other exception ends the thread
         // and closes the dialog.
         do
         {
            try
            {
               digitizerRxLoop();
               _done = true;
            }
            catch (AltusPacketException ape)
            {
               UserMsg.warning(Language.translate("Bad packet: ")+ape.toString());
            }
            catch (Exception e)
            {
               _done = true;
               dialog.exitDlg(true);
            }
         }
         while (!_done);     // Loop any bad packet errors
      }

      private void digitizerRxLoop() throws AltusPacketException, IOException, InterruptedException
      {
         _in = dialog._con.getInputStream();

         while (!_done)
         {
            pkt = null;
            // This reads one whole packet from the stream. Bad framing raises
            // AltusPacketException.
            pkt = new AltusPacket(_in);

            dialog._lastReceivedPacket = System.currentTimeMillis();

            // Process message packets (typecode 00)
            if (pkt.getTypeCode() == AltusPacket.TEXT)
            {
               dialog.messagePacket(pkt);
            }
            else if (pkt.getTypeCode() == AltusPacket.PARMS)
            {
               // The TX worker polls for this to finish waiting for parameters.
               dialog._params = new AltusParms(pkt);
            }
            else if (pkt.getTypeCode() == 0x8A)
            {
               // _dataPackets is allocated last by the TX worker, after the panels and channel
               // index. A null value therefore means the display is not ready, and data packets
               // are dropped until it is.
               if (dialog._dataPackets == null) continue;  // Display not set up yet
               SDSDataPacket p = new SDSDataPacket(pkt.getData(), pkt.getTypeCode());
               // The stream number indexes rows sized _chCount, so streams must be numbered 0 to
               // _chCount-1. _channelIndex turns a stream number into its channel number for the
               // title.
               int ch = p.getStreamNo();
               long second = p.getTimetag()/1000;  // Timetag is in ms; packets are placed by second

               // Adjusts linear buffer array to fit the new packet
               //   YUCK - messy, but these array shifts keep things pretty and printable, not wrapping around
               if (dialog._dataPackets[ch][0] == null)
               {
                  dialog._dataPackets[ch][0] = p;
               }
               else
               {
                  // If queue is empty, assume this new packet is aligned with the 0th record
                  //   Otherwise, align this packet as the delta from first record
                  long delta = second - dialog._dataPackets[ch][0].getTimetag()/1000;
                  if (delta >= 0)
                  {
                     if (delta >= TIME_WINDOW)
                     {
                        // From delta 39 on, slideCount would be 20 or more and nothing old would
                        // remain, so the buffer restarts with this packet alone in slot 0.
                        if (delta >= 2*TIME_WINDOW-1)
                        {
                           dialog._dataPackets[ch][0] = p;
                           for (int i=1; i<TIME_WINDOW; i++)
                              dialog._dataPackets[ch][i] = null;
                        }
                        else
                        {
                           // The newest packet must land in the last slot, so the window moves
                           // forward by delta-19 seconds. For example, delta 25 gives slideCount
                           // 6: slots 6..19 move to 0..5+8, slots 14..19 are cleared, and the
                           // packet goes in slot 19.
                           int slideCount = (int) ((delta) - TIME_WINDOW + 1);

                           for (int i=slideCount; i<TIME_WINDOW; i++) dialog._dataPackets[ch][i-slideCount] = dialog._dataPackets[ch][i];
                           for (int i=TIME_WINDOW-slideCount; i<TIME_WINDOW; i++) dialog._dataPackets[ch][i] = null;

                           dialog._dataPackets[ch][TIME_WINDOW-1] = p;

                           // Adjust first data queue entry to make 0th pointer non-null, if it is null.
                           if (dialog._dataPackets[ch][0] == null)
                           {
                              // Later deltas are measured from slot 0's timetag, so slot 0 must
                              // hold a packet. Slot 19 always holds p here, so the search always
                              // finds a slot. Shifting by firstNonNull moves the base forward by
                              // that many seconds.
                              int firstNonNull = 1;
                              for (int i=1; i<TIME_WINDOW; i++)
                              {
                                 if (dialog._dataPackets[ch][i] != null)
                                 {
                                    firstNonNull = i;
                                    break;
                                 }
                              }
                              for (int i=firstNonNull; i<TIME_WINDOW; i++) dialog._dataPackets[ch][i-firstNonNull] = dialog._dataPackets[ch][i];
                              for (int i=TIME_WINDOW-firstNonNull; i<TIME_WINDOW; i++) dialog._dataPackets[ch][i] = null;
                           }  // end of remove top entry

                        }
                     }
                     else
                     {
                        dialog._dataPackets[ch][(int) delta] = p;
                     }
                  }  // end of IF accepting record (>= 0 delta)
                  // else do not accept; it's out of time sequence
               }

               // Stuff data into display buffer
               final int SAMPLEABUFSIZE = dialog.TIME_WINDOW* dialog._sps;
               double[] samples = new double[SAMPLEABUFSIZE];
               for (int i=0; i<dialog.TIME_WINDOW; i++)
               {
                  int si = i* dialog._sps;
                  p = dialog._dataPackets[ch][i];
                  if (p != null)
                  {
                     // getScans must return at least _sps values, or the copy below runs past its
                     // end.
                     int[] scans = p.getScans(dialog._sps);
                     for (int j=0; j<dialog._sps; j++) samples[si+j] = scans[j];
                  }
                  else for (int j=0; j<dialog._sps; j++) samples[si+j] = 0;
               }

               // Display data in graphic window
               DataSet ds;
               ds = new DataSet(samples);
               if (dialog._meanRemove) ds.removeMean();

               // Channel IDs are looked up 1-based. An empty ID falls back to "Ch n".
               if (dialog._params.getChannelID(dialog._channelIndex[ch]+1).length() == 0)
                  dialog._graphicPanels[ch].setRightTitle("Ch "+(dialog._channelIndex[ch]+1), dialog.titleFont, Color.black);
                else
                  dialog._graphicPanels[ch].setRightTitle(dialog._params.getChannelID(dialog._channelIndex[ch]+1), dialog.titleFont,
                                                  Color.black);

               // The vertical range is ±lim. For example, zoom 64 gives 8388608/64 = 131072.
               int lim = (1<<23)/dialog._zoomFactor;
               dialog._graphicPanels[ch].setLinearDataLimits(0.0, lim, SAMPLEABUFSIZE, -lim);
               dialog._graphicPanels[ch].setDataSet(0, ds);
               dialog._graphicPanels[ch].repaint();
            }
         }
      }

   }

  /**
   * Transmitter thread - transmits packets on serial port to Altus target
   */
   static class DigitizerTxWorker extends Thread
   {
      private final SerialDataDlg dialog;
      // TX processing variables
      int _state = TX_FORCE_BLOCK;
      int _chbit = 1;
      long _waitTimeOut = 0;
      byte _xmitPacket = 0;
      byte[] dataID = new byte[20];
      AltusPacket outpkt = null;
      String _response = "";
      boolean _done = false;

      DigitizerTxWorker(SerialDataDlg dlg)
      {
         dialog = dlg;
         // Constructor for thread
      }

      public void setState(int s)
      {
         _state = s;
      }

      /**
       * Queues a packet type for the TX worker to send on its next monitoring pass.
       */
      void conditionalPacket(byte pkt)
      {
         // Requests are accepted only while monitoring and are ignored in every other state.
         if (_state == TX_MONITOR) _xmitPacket = pkt;
      }

      public void interrupt()
      {
         if (!_done)
         {
            _done = true;
            super.interrupt();
         }
      }

      public void run()
      {
         try
         {
            digitizerTxLoop();
            // Any exception from the loop, including an interrupt during sleep, closes the dialog.
            _done = true;
         }
         catch (Exception e)
         {
            _done = true;
            dialog.exitDlg(true);
         }
      }

      private void digitizerTxLoop() throws IOException, InterruptedException
      {
         // Testing vars for display
         boolean firstTime = true;

         while (!_done)
         {
            switch (_state)
            {
               case TX_FORCE_BLOCK:
                  dialog.rxtxMsg(Language.translate("Entering block mode"));
                  dialog.forceAltusToBlockMode();
                  dialog._lastReceivedPacket = System.currentTimeMillis();    // So we don't immediately force another, but give time for unit to respond
                  if (!firstTime && dialog._dataPackets != null)
                  {
                     _state = TX_MONITOR;
                     break;
                  }
                  // Parameters are requested until the panels are built. Later passes only re-enter
                  // block mode and go back to monitoring with the panels already built.
                  _state = TX_GETPARAMS;
                  firstTime = false;

                  // First time through, go straight on to requesting parameters

               case TX_GETPARAMS:
                  dialog.rxtxMsg(Language.translate("Requesting parameters"));
                  // Clearing _params makes TX_WAITPARAMS wait for a fresh 0x81 packet parsed by
                  // the RX worker, not accept an older one.
                  dialog._params = null;                       // Set again when new parameters have been received
                  dataID[0] = 0x01;
                  // This value is cast to a byte for the packet, so it wraps, for example 128
                  // becomes -128.
                  dialog._packetSequenceNoCounter++;
                  outpkt = new AltusPacket((byte) AltusPacket.REQ_PARMS, (byte) dialog._packetSequenceNoCounter, 1, 0, 1, dataID);  // Request parameters (type 0x01)
                  dialog.writePacket(outpkt);
                  _state = TX_WAITPARAMS;
                  // The reply is polled every 100 ms for up to 5 s.
                  _waitTimeOut = System.currentTimeMillis() + 5000;

                  // Now immediately wait for the parameters

               case TX_WAITPARAMS:                             // When params are received and parsed, monitor data
                  if (dialog._params == null)
                  {
                     if (_waitTimeOut > System.currentTimeMillis())
                     {
                        sleep(100);
                        break;
                     }
                     // After a timeout, block mode is forced again before anything else is tried.
                     _state = TX_FORCE_BLOCK;                   // Param request times out, redo block mode/param get sequence
                     break;
                  }

                  // Check configuration items for valid SDS settings
                  dialog._sps = dialog._params.getSampleRate();
                  // A rate of 0 means SDS is off, and it gets its own message.
                  if (dialog._params.getSdsSampleRate() != dialog._sps)
                  {
                     if (dialog._params.getSdsSampleRate() == 0)
                        GUI.error(Language.translate("SDS is not enabled"));
                      else
                        GUI.error(Language.translate("SDS sample rate does not match stream sample rate"));
                     dialog.exitDlg(false);
                     break;
                  }
                  // The buffer keeps one packet per second and takes _sps scans from each, so the
                  // block size must equal the sample rate.
                  if (dialog._params.getSdsTxBlockSize() != dialog._sps)
                  {
                     GUI.error(Language.translate("SDS sample rate does not match SDS block size"));
                     dialog.exitDlg(false);
                     break;
                  }
                  if (dialog._params.getSdsTimeOut() != 0)
                  {
                     GUI.error(Language.translate("SDS must be in mode 1"));
                     dialog.exitDlg(false);
                     break;
                  }
                  if (dialog._params.getModemFlags() != 0)
                  {
                     if (!GUI.getYesNo(Language.translate("Modem functions are enabled. Continue?"), Language.translate("Modem Enabled")))
                     {
                        dialog.exitDlg(false);
                        break;
                     }
                  }
                  if (dialog._params.getSdsChannelMap() == 0)
                  {
                     GUI.error(Language.translate("No SDS channels are selected"));
                     dialog.exitDlg(false);
                     break;
                  }
                  // Every SDS channel must also be set in the active channel map. In other words,
                  // the SDS map must be a subset of it.
                  if ((dialog._params.getChannelMap() & dialog._params.getSdsChannelMap()) != dialog._params.getSdsChannelMap())
                  {
                     GUI.error(Language.translate("SDS channels must all be selected as active channels")+" "+Misc.toHex(dialog._params.getChannelMap(), 8)+" v "+
                               Misc.toHex(dialog._params.getSdsChannelMap(), 8));
                     dialog.exitDlg(false);
                     break;
                  }

                  // Map each SDS stream to its channel number
                  dialog._chCount = 0;
                  _chbit = 1;
                  dialog._channelIndex = new int[32];
                  // The k-th set bit of the SDS map becomes stream k. For example, map 0x0000000A
                  // gives _chCount 2, index[0]=1 and index[1]=3, with the rest -1, and the titles
                  // read "Ch 2" and "Ch 4". Each entry is reset before it can be assigned, and
                  // since _chCount never exceeds ch, an assigned entry is not overwritten by a
                  // later reset.
                  for (int ch = 0; ch < 32; ch++)
                  {
                     dialog._channelIndex[ch] = -1;  // Used to find not active channels
                     if ((dialog._params.getSdsChannelMap() & _chbit) != 0)
                     {
                        dialog._channelIndex[dialog._chCount] = ch;
                        dialog._chCount++;
                     }
                     _chbit <<= 1;
                  }

                  // Add channel display panels (one per channel)
                  dialog.graphicPanes.setLayout(dialog.gridLayout2);
                  dialog.gridLayout2.setColumns(1);
                  dialog.gridLayout2.setRows(dialog._chCount);
                  dialog.gridLayout2.setVgap(5);
                  dialog._graphicPanels = new KGraphicPanel[dialog._chCount];
                  // This is published after _channelIndex and _graphicPanels are complete because the
                  // RX worker treats a non-null _dataPackets as "display ready" and then uses both.
                  SDSDataPacket[][] dataPackets = new SDSDataPacket[dialog._chCount][dialog.TIME_WINDOW];
                  for (int ch = 0; ch < dialog._chCount; ch++)
                  {
                     // Create and store the pointers to graphic panel
                     dialog._graphicPanels[ch] = new KGraphicPanel();
                     dialog._graphicPanels[ch].setBorder(BorderFactory.createRaisedBevelBorder());
                     dialog._graphicPanels[ch].setBackground(Color.white);
                     dialog._graphicPanels[ch].setDataColor(0, Color.blue);
                     dialog._graphicPanels[ch].setSps(0);
                     dialog._graphicPanels[ch].setAxisLegends(dialog.titleFont, dialog.superFont, Color.black, Color.gray);
                     dialog._graphicPanels[ch].setZoom(false);
                     dialog.graphicPanes.add(dialog._graphicPanels[ch], null);

                     // Init the buffers that hold the data packets
                     for (int i=0; i<dialog.TIME_WINDOW; i++) dataPackets[ch][i] = null;
                  }
                  dialog.graphicPanes.revalidate();
                  dialog.graphicPanes.repaint();
                  dialog._dataPackets = dataPackets;

                  _state = TX_MONITOR;

                  // Now immediately drop to monitoring

               case TX_MONITOR:
                  // If data stops (10s timeout) force block mode again
                  if (System.currentTimeMillis()-dialog._lastReceivedPacket > 10000)
                  {
                     _state = TX_FORCE_BLOCK;
                     break;
                  }
                  // Zero means nothing is pending. The slot is cleared after sending, so each
                  // request goes out once.
                  if (_xmitPacket > 0)
                  {
                     dialog._packetSequenceNoCounter++;
                     outpkt = new AltusPacket(_xmitPacket, (byte) dialog._packetSequenceNoCounter, 1, 0, 0, dataID);
                     dialog.writePacket(outpkt);
                     _xmitPacket = 0;
                  }
                  sleep(100);
                  break;
            }  // End of switch

            // _lastMessageTime is an expiry time, so text is cleared once its hold has passed.
            if (dialog._lastMessageText != null && dialog._lastMessageTime<System.currentTimeMillis()) dialog.rxtxMsg(null);  // Message on screen time-out
         }  // end of while not done
      }  // end of DigitizerTxLoop
   }  // end of tx worker class

}  // end of SDS dialog class
