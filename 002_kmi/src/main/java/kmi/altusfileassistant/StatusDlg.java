/*
 * Shows a live status dialog for an Altus recorder reached through a DataConnection, and lets the
 * user send a few control commands to it. The constructor builds the Swing layout and starts two
 * threads that share the connection and the dialog's fields. The receive thread parses incoming
 * packets and writes status text, button labels and enable states into the dialog. The transmit
 * thread first forces the recorder into block mode and then polls it with status requests every
 * two seconds. Button handlers never write to the connection themselves; they set a transmit state
 * or queue a one-byte packet type that the transmit thread sends on its next pass, and exitDlg
 * interrupts both threads, disposes the dialog and wakes any caller blocked in waitFor.
 */
package kmi.altusfileassistant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketException;
import kmi.altus.ExtStatusPacket;
import kmi.altus.StatusPacket;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.DataConnection;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Handler methods and several fields are package-private so the top-level adapter classes at the
 * end of the file can call in; the nested workers reach everything through their owner reference.
 */
public class StatusDlg extends JDialog {

  // defines

    private static final int PKT_DEBUG = 0;
  
  // first status pane

    private JPanel statusPane1 = new JPanel();
      /**
       * Filled by the receive thread from status packets; these three are stacked vertically in
       * statusPane1 at WIDE_STATUS columns.
       */
      private LabeledTextField timeField = new LabeledTextField( Language.translate("Time:"), "", false, null );
      private LabeledTextField acqField = new LabeledTextField( Language.translate("Acquisition:"), "", false, null );
      private LabeledTextField alarmField = new LabeledTextField( Language.translate("Alarm:"), "", false, null );
    /**
     * Each of statusPane2 to statusPane5 is a horizontal row of two NARROW_STATUS fields, itself
     * stacked inside statusPane1 below the wide fields.
     */
    private JPanel statusPane2 = new JPanel();
      private LabeledTextField snField = new LabeledTextField( Language.translate("S/N:"), "", false, null );
      private LabeledTextField eventsField = new LabeledTextField( Language.translate("Events:"), "", false, null );
    private JPanel statusPane3 = new JPanel();
      private LabeledTextField driveAField = new LabeledTextField( Language.translate("Drive")+" A:", "", false, null );
      private LabeledTextField driveBField = new LabeledTextField( Language.translate("Drive")+" B:", "", false, null );
    private JPanel statusPane4 = new JPanel();
      /**
       * Starts as N/A and changes only when an extended status packet arrives, which the transmit
       * thread requests on every other poll.
       */
      private LabeledTextField temperatureField = new LabeledTextField( Language.translate("Temperature:"), Language.translate("N/A"), false, null );
      private LabeledTextField batteryField = new LabeledTextField( Language.translate("Battery:"), "", false, null );
    private JPanel statusPane5 = new JPanel();
      private LabeledTextField errorsField = new LabeledTextField( Language.translate("Errors:"), "", false, null );
      private LabeledTextField hardwareField = new LabeledTextField( Language.translate("Hardware:"), "", false, null );

  private JPanel innerPane = new JPanel();
  private JPanel mainPane = new JPanel();
  private JPanel okCancelPane = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private BorderLayout borderLayout2 = new BorderLayout();
  private GridLayout gridLayout1 = new GridLayout();
  JButton refreshButton = new JButton();
  JButton clockSetButton = new JButton();
  JButton acqCtrlButton = new JButton();
  JButton kbTriggerButton = new JButton();
  JButton ftButton = new JButton();
  JButton closeButton = new JButton();
  JButton pktTestButton = new JButton("Packet Test");
  BorderLayout borderLayout4 = new BorderLayout();
  JLabel statusMsg = new JLabel();

  // clock source names, indexed by status packet clock source
    
    final String[] clockSources =  {
      Language.translate("RTC"), Language.translate("KEYBOARD"), Language.translate("EXTERNAL"), Language.translate("GPS")
    };

  private JPanel buttonPane = new JPanel();

  private ImageIcon image1;
  private ImageIcon image2;
  private ImageIcon image3;
  private ImageIcon image4;
  private ImageIcon image5;

  /**
   * Column counts handed to setField: wide for the three single-field rows, narrow for the paired
   * rows.
   */
  final int WIDE_STATUS = 40;
  final int NARROW_STATUS = 10;

  /**
   * Guards setVisible so pack runs only on the first show.
   */
  private boolean _packed = false;
  
  JFrame _parent = null;
  DataConnection _con = null;
  AltusPacket _stat = null;
  /**
   * Set while exitDlg runs so a second caller, such as a worker thread failing during a close,
   * returns early.
   */
  boolean _exiting = false;

  // packet I/O
  long _lastReceivedPacket = 0;
  /**
   * Created and started in the constructor; both hold this dialog as owner and use its connection
   * and fields.
   */
  DigitizerRxWorker _digitizerRxWorker = null;
  DigitizerTxWorker _digitizerTxWorker = null;
  /**
   * Counts forceAltusToBlockMode calls so the wake-up bytes are written only on calls 0, 3, 6 and
   * so on.
   */
  int _blockModeCount = 0;
  /**
   * Shared sequence number, bumped before each outgoing packet and cast to byte when placed in it,
   * so it wraps: 300 becomes (byte)300 = 44.
   */
  int _packetSequenceNoCounter = 0;

  // time and message display

  long _lastMessagePacketTime = 0;
  /**
   * Holds the time at which the shown message expires, set by rxtxMsg to now plus 3000 ms.
   */
  long _lastMessageTime = 0;
  /**
   * Last instrument time from a status packet, in milliseconds since 1970; it seeds the Set Time
   * dialog.
   */
  long _lastReportedTime = 0;
  /**
   * Time chosen in the Set Time dialog, -1 while none is chosen; the transmit thread converts it
   * in place to recorder seconds before sending.
   */
  long _newTime = 0;
  
  /**
   * Non-null while a message is shown; the transmit loop clears the display once _lastMessageTime
   * has passed.
   */
  String _lastMessageText = null;
  /**
   * Monitor that waitFor waits on and exitDlg notifies.
   */
  Object _exitSync = new Object();

  /**
   * Accumulates text packets that have not yet ended with a carriage return.
   */
  String _pktmsg = "";
  
  Vector _commandList = new Vector();

  /**
   * Cached enable states matching the buttons, so the enable methods touch Swing only on a real
   * change; all start true so the first disable call in jbInit takes effect.
   */
  boolean _buttonsEnabled = true;
  boolean _triggerEnabled = true;
  boolean _ftEnabled = true;
  boolean _setTimeEnabled = true;

  // TxWorker commands

  static final int TX_FORCE_BLOCK = 0;
  /**
   * Transmit thread states; setState from a button handler selects the action of the next loop
   * pass.
   */
  static final int TX_MONITOR = 1;
  static final int TX_SETTIME = 2;
  static final int TX_REQSUMMARY = 3;
  

//---------------------------------------------------------------------------------------
// constructor
//---------------------------------------------------------------------------------------

  private StatusDlg __this = null;
  
  /**
   * When a connection is given but not connected, this warns and returns before any layout is
   * built or thread started; otherwise it builds the layout and starts both workers.
   */
  public StatusDlg(JFrame parent, DataConnection con) {
    super(parent);
    _parent = parent;
    _con = con;
    __this = this;

    if( _con != null ) {
      if( !con.isConnected() ) {
        GUI.warning( Language.translate("Communications are disconnected.") );
        return;
      }
    }
    
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    // initialize comms
    
    if( _digitizerRxWorker == null ) {
        _digitizerRxWorker = new DigitizerRxWorker(StatusDlg.this);
        _digitizerRxWorker.setName("RXWorker");
        _digitizerRxWorker.start();
      }
      
      if( _digitizerTxWorker == null ) {
        _digitizerTxWorker = new DigitizerTxWorker(StatusDlg.this);
        _digitizerTxWorker.setName("TXWorker");
        _digitizerTxWorker.start();
      }
  
      // The first transmit pass wakes the recorder and enters block mode before any polling.
      _digitizerTxWorker.setState(TX_FORCE_BLOCK);
  }

//---------------------------------------------------------------------------------------
// setVisible - override to allow auto-packing
//---------------------------------------------------------------------------------------

  public void setVisible(boolean vis) {
    
    // Pack only on the first show so later shows do not resize the dialog again.
    if( vis && _packed == false ) {
      pack();
      _packed = true;
    }
    
    // Re-centred over the parent on every call, including when hiding.
    GUI.centerComponent( this, _parent );
    super.setVisible(vis);
  }
  
//---------------------------------------------------------------------------------------
// jbInit - private initializer
//---------------------------------------------------------------------------------------

  BoxLayout boxLayout1 = new BoxLayout(statusPane1, BoxLayout.Y_AXIS);
  BoxLayout boxLayout2 = new BoxLayout(statusPane2,BoxLayout.X_AXIS);
  BoxLayout boxLayout3 = new BoxLayout(statusPane3,BoxLayout.X_AXIS);
  BoxLayout boxLayout4 = new BoxLayout(statusPane4,BoxLayout.X_AXIS);
  BoxLayout boxLayout5 = new BoxLayout(statusPane5,BoxLayout.X_AXIS);

  /**
   * Loads the button icons, wires each button to its adapter and assembles the panes: status
   * fields at the top, action buttons in the centre, and the message label with the Close button
   * at the bottom.
   */
  private void jbInit() throws Exception {
    image1 = loadImage( "refresh.gif" );
    image2 = loadImage( "settime.gif" );
    image3 = loadImage( "aqctrl.gif" );
    image4 = loadImage( "kbtrigger.gif" );
    image5 = loadImage( "functest.gif" );

    // main window frame
    
    this.addWindowListener(new StatusDlg_windowAdapter(this, this));
    this.getContentPane().setBackground(SystemColor.control);
    this.setTitle( Language.translate("Altus Status") );
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);

    // fields

    statusPane1.setLayout( boxLayout1 );
    statusPane2.setLayout( boxLayout2 );
    statusPane3.setLayout( boxLayout3 );
    statusPane4.setLayout( boxLayout4 );
    statusPane5.setLayout( boxLayout5 );
    okCancelPane.setLayout(gridLayout1);

    gridLayout1.setColumns(3);
    gridLayout1.setRows(1);
    gridLayout1.setVgap(5);
    statusMsg.setBackground(Color.black);
    statusMsg.setForeground(Color.red);
    closeButton.addActionListener(new StatusDlg_closeButton_actionAdapter(this));
    closeButton.setText( Language.translate("Close") );
    refreshButton.addActionListener(new StatusDlg_refreshButton_actionAdapter(this));
    refreshButton.setToolTipText( Language.translate("Refresh status from recorder") );
    refreshButton.setText( Language.translate("Refresh") );
    refreshButton.setIcon( image1 );
    clockSetButton.addActionListener(new StatusDlg_clockSetButton_actionAdapter(this));
    clockSetButton.setToolTipText( Language.translate("Set instrument time. Acquisition must be disabled.") );
    clockSetButton.setText( Language.translate("Set Time") );
    clockSetButton.setIcon( image2 );
    acqCtrlButton.addActionListener(new StatusDlg_acqCtrlButton_actionAdapter(this));
    acqCtrlButton.setToolTipText( Language.translate("Acquisition on/off") );
    acqCtrlButton.setText( Language.translate("AQ Off") );
    acqCtrlButton.setIcon( image3 );
    kbTriggerButton.addActionListener(new StatusDlg_kbTriggerButton_actionAdapter(this));
    kbTriggerButton.setToolTipText( Language.translate("Keyboard trigger/detrigger") );
    kbTriggerButton.setText( Language.translate("KB Trigger") );
    kbTriggerButton.setIcon( image4 );
    ftButton.addActionListener(new StatusDlg_ftButton_actionAdapter(this));
    ftButton.setToolTipText( Language.translate("Command functional test") );
    ftButton.setText( Language.translate("Functional Test") );
    ftButton.setIcon( image5 );
    this.getContentPane().setLayout( borderLayout4 );

    this.getContentPane().add(innerPane,  BorderLayout.CENTER);
      innerPane.add(statusPane1,  BorderLayout.NORTH);
        statusPane1.add(timeField, null);
          setField( timeField, WIDE_STATUS, Language.translate("Current instrument time and time source") );
        statusPane1.add(acqField, null);
          setField( acqField, WIDE_STATUS, Language.translate("Acquisition and trigger status") );
        statusPane1.add(alarmField, null);
          setField( alarmField, WIDE_STATUS, Language.translate("Alarm trigger status") );  
        statusPane1.add(statusPane2, null);
        statusPane1.add(statusPane3, null);
        statusPane1.add(statusPane4, null);
        statusPane1.add(statusPane5, null);
          statusPane2.add(snField, null);
            setField( snField, NARROW_STATUS, Language.translate("Instrument serial number") );
          statusPane2.add(eventsField, null);
            setField( eventsField, NARROW_STATUS, Language.translate("Event count") );
          statusPane3.add(driveAField, null);
            setField( driveAField, NARROW_STATUS, Language.translate("Drive") +" A "+ Language.translate("status and remaining storage") );
          statusPane3.add(driveBField, null);
            setField( driveBField, NARROW_STATUS, Language.translate("Drive") +" B "+ Language.translate("status and remaining storage") );
          statusPane4.add(temperatureField, null);
            setField( temperatureField, NARROW_STATUS, Language.translate("Current temperature") );
          statusPane4.add(batteryField, null);
            setField( batteryField, NARROW_STATUS, Language.translate("Battery current status") );
          statusPane5.add(hardwareField, null);
            setField( hardwareField, NARROW_STATUS, Language.translate("Hardware current status") );
          statusPane5.add(errorsField, null);
            setField( errorsField, NARROW_STATUS, Language.translate("Recording error count") );
            
      // Added with a null constraint, which BorderLayout places in the centre between the status
      // fields and the message row.
      innerPane.add(buttonPane,  null);
        buttonPane.add(refreshButton, null);
        buttonPane.add(clockSetButton, null);
        buttonPane.add(acqCtrlButton, null);
        buttonPane.add(kbTriggerButton, null);
        buttonPane.add(ftButton, null);
        
      innerPane.add(mainPane,  BorderLayout.SOUTH);
        mainPane.add(statusMsg, BorderLayout.CENTER);
        mainPane.add(okCancelPane, BorderLayout.EAST);
          okCancelPane.add(closeButton, null);

    // Everything but Refresh and Close starts disabled; the receive thread re-enables the
    // acquisition button on the first packet and setAcqState restores the rest.
    enableLiveButtons(false);
    
    return;
  }

  //----------------------------------------------------------------------------
  // loadImage - load and return icon image
  //----------------------------------------------------------------------------
      
    ImageIcon loadImage(String strPath) {
      URL urlMediaFile = null;
      ImageIcon imiRetval = null;
              
      // Resolves the name relative to this class's package; a missing image only logs and returns
      // null, which leaves the button showing text alone.
      urlMediaFile = this.getClass().getResource(strPath);
      if (urlMediaFile  != null) {
          imiRetval = new ImageIcon(urlMediaFile);
      } 
      else {
        System.err.println( "Unable to open " + strPath);
      }
      
      return imiRetval;
  }
        

  //----------------------------------------------------------------------------
  // setField - standardize text field
  //----------------------------------------------------------------------------
      
    void setField( LabeledTextField fld, int width, String tip ) {
      // The column count goes to the text field, but the tooltip is put on the label only.
      fld.getTextField().setColumns( width );
      fld.getLabel().setToolTipText( tip );
      fld.getTextField().setBackground( Color.WHITE );
      fld.getTextField().setForeground( Color.BLUE );
    }
  
  //----------------------------------------------------------------------------
  // enableLiveButtons
  //----------------------------------------------------------------------------
      
    void enableLiveButtons( boolean enable ) {
      // Enabling restores only the acquisition button; trigger, functional test and Set Time come
      // back through setAcqState once a status packet shows the acquisition state. Disabling turns
      // all four off.
      if( _buttonsEnabled != enable ) {
        acqCtrlButton.setEnabled( enable );
        if( !enable ) {
          enableTriggerButton( enable );
          enableFTButton( enable );
          enableSetTimeButton( enable );
        }
        _buttonsEnabled = enable;
      }
    }

  //----------------------------------------------------------------------------
  // enableTriggerButton - control trigger button
  //----------------------------------------------------------------------------
      
    void enableTriggerButton( boolean enable ) {
      // Driven by setAcqState so the trigger button is enabled only while acquisition is on.
      if( _triggerEnabled != enable ) {
        kbTriggerButton.setEnabled( enable );
        _triggerEnabled = enable;
      }
    }

  //----------------------------------------------------------------------------
  // enableFTButton - control functional test button
  //----------------------------------------------------------------------------
      
    void enableFTButton( boolean enable ) {
      if( _ftEnabled != enable ) {
        ftButton.setEnabled( enable );
        _ftEnabled = enable;
      }
    }
  
  //----------------------------------------------------------------------------
  // enableSetTimeButton - control set time button
  //----------------------------------------------------------------------------
      
    void enableSetTimeButton( boolean enable ) {
      // Set Time follows the opposite rule to trigger and functional test: setAcqState enables it
      // only while acquisition is off.
      if( _setTimeEnabled != enable ) {
        clockSetButton.setEnabled( enable );
        _setTimeEnabled = enable;
      }
    }

  //----------------------------------------------------------------------------
  // displaySize - format free storage size
  //----------------------------------------------------------------------------
      
    String displaySize( long val ) {
      // Divides by 1024 with rounding at least once, so the result is never shown in plain bytes.
      // Example: 1,500,000 gives (1500000+512)/1024 = 1465, still at least 1024, so
      // (1465+512)/1024 = 1 and the text is 1 MB FREE; 500 gives 0 KB FREE.
      String postfix[] = { "B", "KB", "MB", "GB", "TB" };
      int i = 0;
      
      do {
        val = (val + 512)/1024;
        i++;
      } while( val >= 1024 );
      
      return ""+ val +" "+ postfix[i] +" "+ Language.translate("FREE");
    }

  //---------------------------------------------------------------------------------------
  // rxtxMsg - display message array
  //---------------------------------------------------------------------------------------

  private void rxtxMsg( String str ) {

    // A null argument clears the label and, through _lastMessageText, stops the transmit loop from
    // timing it out again.
    if( str == null )                         // no message - clear display
      statusMsg.setText("");
    else {                                    // set message - reset time out
      statusMsg.setText( str );
      // Shown messages expire three seconds later; the transmit loop checks this on each pass.
      _lastMessageTime = System.currentTimeMillis() + 3000;
    }
    
    _lastMessageText = str;
  }

  //---------------------------------------------------------------------------------------
  // messagePacket - build multiple packets into a single message
  //---------------------------------------------------------------------------------------

  private synchronized void messagePacket( AltusPacket pkt ) {
    // Decodes the payload with the platform default charset; synchronized because it reads and
    // appends to _pktmsg.
    String	str = new String( pkt.getData() );
    int i, j;

    // extract message
    
    i = str.indexOf(0);
    // Only the text before the first NUL is kept.
    if( i >= 0 )
      str = str.substring( 0, i );

    // if we have a carriage return, we pass this message on to the main window

    j = str.indexOf( 0x0d );
    // A CR completes the message: buffered parts plus the text before the CR are shown and the
    // buffer is reset; text after the CR in this packet is not kept.
    if( j >= 0 ) {                            // packet contains final CR
      rxtxMsg( _pktmsg + str.substring( 0, j) );
      _lastMessagePacketTime = System.currentTimeMillis();
      _pktmsg = "";
    }
    else {                                    // multi-part herky jerky packet stream
      // The length check comes before the append, so one packet can carry the buffer past 70: with
      // 65 buffered, a 20-character part makes 85, and further parts are dropped until a CR resets
      // it.
      if( _pktmsg.length() < 70 )             // limit message length
        _pktmsg += str;

      // Without a CR the partial buffer is still shown once 500 ms have passed since the last
      // shown message, so a slow stream appears as it builds up.
      if( _lastMessagePacketTime + 500 < System.currentTimeMillis() ) {
        rxtxMsg( _pktmsg );
        _lastMessagePacketTime = System.currentTimeMillis();
      }
    }
  }
  
  //---------------------------------------------------------------------------------------
  // refreshButton_actionPerformed - refresh status request
  //---------------------------------------------------------------------------------------

  void refreshButton_actionPerformed(ActionEvent e) {
    // Re-runs block-mode entry on the next transmit pass, which also resets the display flags and
    // restarts polling.
    if( _con == null )
      GUI.error( Language.translate("Data connection not available") );
    else
      _digitizerTxWorker.setState( TX_FORCE_BLOCK );
  }

  //---------------------------------------------------------------------------------------
  // clockSetButton_actionPerformed - send time set packet
  //---------------------------------------------------------------------------------------

  void clockSetButton_actionPerformed(ActionEvent e) {
    TimeSetDlg dlg;
    
    if( _con == null )
      GUI.error( Language.translate("Data connection not available") );
    else {
      // Cleared first so the transmit thread never sees a stale time; the modal dialog blocks here
      // until closed, and a negative result means no time was chosen.
      _newTime = -1;                          // invalidate caught time
      dlg = new TimeSetDlg( _parent, _lastReportedTime );
      dlg.setModal( true );
      dlg.setVisible( true );
      _newTime = dlg.getTime();
      // Only a non-negative time switches the transmitter to TX_SETTIME, which converts and sends
      // it once.
      if( _newTime >= 0 )
        _digitizerTxWorker.setState( TX_SETTIME );
    }
  }

  //---------------------------------------------------------------------------------------
  // acqCtrlButton_actionPerformed - compile parameter packet
  //---------------------------------------------------------------------------------------

  void acqCtrlButton_actionPerformed(ActionEvent e) {

    if( _con == null )
      GUI.error( Language.translate("Data connection not available") );
    else {
      // Sends 11 when the last status showed acquisition on and 10 otherwise; conditionalPacket
      // drops the request unless the transmitter is monitoring.
      if( _digitizerRxWorker.acqIsOn() )
        _digitizerTxWorker.conditionalPacket( (byte)11 );
      else
        _digitizerTxWorker.conditionalPacket( (byte)10 );
    }
  }

  //---------------------------------------------------------------------------------------
  // kbTriggerButton_actionPerformed - compile parameter packet
  //---------------------------------------------------------------------------------------

  void kbTriggerButton_actionPerformed(ActionEvent e) {
    if( _con == null )
      GUI.error( Language.translate("Data connection not available") );
    else if( _digitizerRxWorker.acqIsOn() ) { // can only trigger with acquisition active
      // Sends 25 when triggered and 24 when not; with acquisition off the click does nothing.
      if( _digitizerRxWorker.acqIsTriggered() )
        _digitizerTxWorker.conditionalPacket( (byte)25 );
      else
        _digitizerTxWorker.conditionalPacket( (byte)24 );
    }
  }

  //---------------------------------------------------------------------------------------
  // ftButton_actionPerformed - initiate functional test
  //---------------------------------------------------------------------------------------

  void ftButton_actionPerformed(ActionEvent e) {
    // Packet 21 is queued only while acquisition is on; otherwise the click does nothing.
    if( _con == null )
      GUI.error( Language.translate("Data connection not available") );
    else if( _digitizerRxWorker.acqIsOn() )       // cannot do it when acquisition is disabled
      _digitizerTxWorker.conditionalPacket( (byte)21 );
  }


	//---------------------------------------------------------------------------------------
  // checkTxReady
  //---------------------------------------------------------------------------------------

  private synchronized void checkTxReady( ) throws InterruptedIOException {
    int i = 75;                   // 15 seconds maximum wait

    try {
      // wait for serial port to be ready for transmission

      while( !(_con.isTxReady()) ) {
        Thread.sleep( 200 );
        if( --i < 0 )             // timed out?
          throw new InterruptedIOException();
      }
    }
    catch( InterruptedException e ) {
      throw new InterruptedIOException();
    }
  }

	//---------------------------------------------------------------------------------------
  // writePacket
  //---------------------------------------------------------------------------------------

  private synchronized void writePacket( AltusPacket pkt ) throws IOException {
    int i;
    byte buf[];

    // prepForTx yields the bytes to write, and the flush pushes them out before the method
    // returns; synchronized on the dialog like forceAltusToBlockMode.
    buf = pkt.prepForTx();

    _con.getOutputStream().write( buf );
    _con.getOutputStream().flush();
  }

	//---------------------------------------------------------------------------------------
  // forceAltusToBlockMode - wake up Altus and go into block mode
  //---------------------------------------------------------------------------------------

  private synchronized void forceAltusToBlockMode( ) throws IOException, InterruptedException {

    // The sequence counter advances on every call, even when no bytes are sent.
    _packetSequenceNoCounter++;             // mandatory control packet

    // send block mode start - only every 3rd time

    if( _blockModeCount++ % 3 == 0 ) {

      // Sent on calls 0, 3, 6 and so on; since TX_FORCE_BLOCK is re-entered after each 10-second
      // silence, the bytes go out on the first, fourth, seventh attempt. Three q+CR writes then
      // two b,l,o,c+CR writes, with a 500 ms pause after all but the last, take about two seconds.
      byte quitBuf[] = { (byte)'q', (byte)0x0d };
      byte blockBuf[] = { (byte)'b', (byte)'l', (byte)'o', (byte)'c', (byte)0x0d };

      _con.getOutputStream().write( quitBuf );      // force idle state
      _con.getOutputStream().flush();
      Thread.sleep( 500 );
  
      _con.getOutputStream().write( quitBuf );      // force idle state
      _con.getOutputStream().flush();
      Thread.sleep( 500 );
  
      _con.getOutputStream().write( quitBuf );      // force idle state
      _con.getOutputStream().flush();
      Thread.sleep( 500 );

      _con.getOutputStream().write( blockBuf );     // start block mode
      _con.getOutputStream().flush();
      Thread.sleep( 500 );
  
      _con.getOutputStream().write( blockBuf );     // start block mode
      _con.getOutputStream().flush();
    }    
  }

  //---------------------------------------------------------------------------------------
  // wait until the dialog has exited
  //---------------------------------------------------------------------------------------

  public void waitFor() {
    // Blocks the calling thread until exitDlg calls notifyAll; an interrupt also ends the wait,
    // silently. There is no condition check, so the caller must already be waiting when exitDlg
    // runs for the notify to reach it.
    synchronized( _exitSync ) {
      try {
        _exitSync.wait();
      }
      catch( InterruptedException e ) {
      }
    }
  }
  
//---------------------------------------------------------------------------------------
// this_windowClosing - respond to close box click
//---------------------------------------------------------------------------------------

  void this_windowClosing(WindowEvent e) {
    // Closing through the window box and through Close take the same shutdown path.
    exitDlg(false);
  }

//---------------------------------------------------------------------------------------
// closeButton_actionPerformed - process close button
//---------------------------------------------------------------------------------------

  void closeButton_actionPerformed(ActionEvent e) {
    exitDlg(false);
  }

//---------------------------------------------------------------------------------------
// pktTestButton_actionPerformed - process packet test
//---------------------------------------------------------------------------------------

  private String _fname = null;
  
  void pktTestButton_actionPerformed(ActionEvent e) {
    // A null name sends nothing; otherwise the transmit thread sends the name on its next pass.
    _fname = GUI.getString( "File name to be summarized", "Filename" );

    if( _fname != null )
      _digitizerTxWorker.setState( TX_REQSUMMARY );
  }
  
//---------------------------------------------------------------------------------------
// exitDlg - shut down packet senders and prepare to exit
//---------------------------------------------------------------------------------------

  public void exitDlg( boolean error ) {

    // The display is cleared even when another exit is already under way.
    rxtxMsg( null );                        // clear displays

    // exit already in progress?
    
    if( _exiting )
      return;
      
    _exiting = true;
    
    // Shutdown runs under _exitSync so notifyAll can wake a thread in waitFor.
    synchronized( _exitSync ) {

      // kill TX and RX threads
      
      if( _digitizerRxWorker != null ) 
        _digitizerRxWorker.interrupt();
      // Both workers override interrupt to set _done first, so each loop ends on its next check
      // even when the thread is not blocked.
      if( _digitizerTxWorker != null ) 
        _digitizerTxWorker.interrupt();
      
      setVisible(false);
      dispose();
      // Wakes every thread blocked in waitFor.
      _exitSync.notifyAll();
    }
    
    // Cleared once shutdown is done, so a later call repeats the hide, dispose and notify.
    _exiting = false;
  }

  //---------------------------------------------------------------------------------------
  // CommandListEntry - structure for command list entry
  //---------------------------------------------------------------------------------------

    class CommandListEntry {
      
      boolean _editMode;
      String _description;
      String _command;
      String _response;
      int _timeout;

      CommandListEntry( boolean em, String desc, String cmd, String resp, int timeout ) {
        _editMode = em;
        _description = desc;
        _command = cmd;
        _response = resp;
        _timeout = timeout;
        _commandList.add( this );
      }
    }

  //---------------------------------------------------------------------------------------
  // DigitizerRxWorker - thread to receive and parse packets from digitizer
  //---------------------------------------------------------------------------------------

    static class DigitizerRxWorker extends Thread {

      /**
       * Fetched afresh from the connection at the start of each digitizerRxLoop run.
       */
      InputStream _in;
        
      AltusPacket pkt;
      /**
       * Ends both run's retry loop and digitizerRxLoop's read loop; set by interrupt or when an
       * error ends the thread.
       */
      boolean _done;
      /**
       * Last acquisition and trigger states applied to the buttons; the button handlers read them
       * through acqIsOn and acqIsTriggered.
       */
      boolean _acqState;
      boolean _triggerState;

      private final StatusDlg owner;

      DigitizerRxWorker(StatusDlg owner) {
        this.owner = owner;
        _in = null;
        pkt = null;
        _done = false;
        _acqState = false;
        _triggerState = false;
      }

    //
    //  public methods
    //
      
      public void interrupt() {

        // Sets _done only once, so repeated calls from exitDlg have no further effect and the
        // thread is interrupted a single time.
        if( !_done ) {
          _done = true;
          super.interrupt();
        }
      }

      public boolean acqIsOn() {
        return _acqState;
      }
      
      public boolean acqIsTriggered() {
        return _triggerState;
      }

    //
    //  display state methods
    //
      
      public void flagInit() {
        // Resets both states to off and disables Set Time, so after a block-mode entry every
        // state-dependent button stays off until the next status packet sets it again.
        setAcqState( false );
        setTriggerState( false );
        owner.enableSetTimeButton( false );
      }
      
      protected void setAcqState( boolean acqState ) {

        // The label offers the action the button will take: AQ Off while acquisition is on, AQ On
        // while it is off.
        _acqState = acqState;
        if( _acqState )
          owner.acqCtrlButton.setText( Language.translate("AQ Off") );
        else
          owner.acqCtrlButton.setText( Language.translate("AQ On") );
        
        // Trigger and functional test follow acquisition; Set Time is the reverse.
        owner.enableTriggerButton( _acqState );
        owner.enableFTButton( _acqState );
        owner.enableSetTimeButton( !_acqState );
      }
      
      protected void setTriggerState( boolean trigState ) {

        // The label likewise offers the opposite of the current trigger state.
        _triggerState = trigState;
        if( _triggerState )
          owner.kbTriggerButton.setText( Language.translate("KB Detrigger") );
        else
          owner.kbTriggerButton.setText( Language.translate("KB Trigger") );
      }
      
    //
    //  run - receive until done, resuming after bad packets
    //
      
      public void run() {

        // Starts from the off state so the button updates in digitizerRxLoop are decided by the
        // first status packet.
        flagInit();                       // clear shared display flags

        // An AltusPacketException re-enters digitizerRxLoop, which fetches the input stream again;
        // any other exception ends the thread and closes the dialog with error set.
        do {
          try {
            digitizerRxLoop();
            _done = true;
          }
          catch( AltusPacketException e ) { // catch bad packet exceptions and resume communications
            UserMsg.warning( Language.translate("Bad packet") );
          }
          catch( Exception e ) {            // catch all other IO exceptions and die
            _done = true;
            owner.exitDlg( true );
          }
        }
        while( !_done );
      }

      
    //
    // private support methods
    //
        
      private void digitizerRxLoop() throws AltusPacketException, IOException, InterruptedException {
        _in = owner._con.getInputStream();

        while( !_done ) {

          // gather packet data
          
          // The connection is polled, so that once the dialog closes the loop sees _done rather
          // than staying in a read that takes the bytes meant for the next tool (the terminal).
          if( !owner._con.isRxReady() ) {
            Misc.sleep( 10 );
            continue;
          }

          pkt = null;
          pkt = new AltusPacket( _in );
          // The arrival time feeds the transmit thread's 10-second watchdog; each packet also
          // re-enables the acquisition button.
          owner._lastReceivedPacket = System.currentTimeMillis();
          owner.enableLiveButtons( true );

          // parse packet data

          if( pkt.getTypeCode() == AltusPacket.TEXT )            // message packet
            owner.messagePacket( pkt );
          else if( pkt.getTypeCode() == AltusPacket.EXT_STATUS ) {   // extended status packet
            ExtStatusPacket stat = new ExtStatusPacket( pkt );
            DecimalFormat fmt = new DecimalFormat();
            fmt.setMinimumFractionDigits( 1 );
            fmt.setMaximumFractionDigits( 1 );
            fmt.setGroupingUsed( false );
            // Divided by ten and shown with exactly one decimal and no grouping: a raw value of
            // 235 shows as 23.5.
            owner.temperatureField.setText( fmt.format( stat.getTemperature()/10. ) );
          }
          else if( pkt.getTypeCode() == AltusPacket.STATUS ) {   // status packet
            StatusPacket stat;
            DecimalFormat fmt;
            String timeStr;
            SimpleDateFormat sdf;
            
            fmt = new DecimalFormat();
            fmt.setMinimumFractionDigits( 1 );
            fmt.setMaximumFractionDigits( 1 );
            fmt.setGroupingUsed( false );
            
            stat = new StatusPacket( pkt );
            sdf = new SimpleDateFormat( "MMM dd, yyyy HH:mm:ss" );
            sdf.setTimeZone( TimeZone.getTimeZone("GMT") );
            // Packet time is in seconds; scaling to milliseconds and adding get1970To1980MS gives
            // a Java epoch time, which is formatted in GMT regardless of the local zone.
            owner._lastReportedTime = stat.getSystemTime() * 1000L + AltusPacket.get1970To1980MS();
            timeStr = sdf.format( new Date( owner._lastReportedTime ) );
            // The clock source code indexes clockSources: 0 RTC, 1 KEYBOARD, 2 EXTERNAL, 3 GPS.
            timeStr += " "+ owner.clockSources[ stat.getClockSource() ];
            owner.timeField.setText( timeStr );

            // Button text and enable states are touched only when the acquisition state changes or
            // Set Time is out of step with it.
            if( _acqState != stat.isAcqOn() || owner._setTimeEnabled == stat.isAcqOn() )
              setAcqState( stat.isAcqOn() );

            boolean trigState = stat.isAcqTriggered();

            if( !stat.isAcqOn() )         // trigger only valid when acquisition is active!
              trigState = false;

            // The trigger label changes only when the state differs, with the state forced to
            // false while acquisition is off.
            if( _triggerState != trigState )
              setTriggerState( trigState );

            if( stat.isAcqOn() ) {        // acquisition in progress
              if( stat.isAcqTriggered() )
                owner.acqField.setText( Language.translate("ACQUISITION TRIGGERED") );
              else
                owner.acqField.setText( Language.translate("Acquisition detriggered") );
            }
            else                          // acquisition disabled
              owner.acqField.setText( Language.translate("ACQUISITION DISABLED") );

            if( stat.isAlarmTriggered() )
              owner.alarmField.setText( Language.translate("ALARM TRIGGERED") );
            else
              owner.alarmField.setText( Language.translate("Alarm not triggered") );

            owner.snField.setText( "" + stat.getSerialNumber() );
            owner.eventsField.setText( "" + stat.getEventCount() );
            owner.errorsField.setText( "" + stat.getRecordingErrors() );
            // A battery reading of zero or less is shown as Charging instead of a voltage.
            if( stat.getBatteryVolts() > 0 )
              owner.batteryField.setText( fmt.format( stat.getBatteryVolts() ) );
            else
              owner.batteryField.setText( Language.translate("Charging") );

            if( stat.isHardwareFault() )
              owner.hardwareField.setText( Language.translate("FAULT") );
            else
              owner.hardwareField.setText( Language.translate("OK") );

            // A negative byte count is shown as NOT READY; otherwise displaySize formats it, so
            // 1,500,000 shows as 1 MB FREE.
            if( stat.getDriveABytesAvailable() >= 0 )
              owner.driveAField.setText( owner.displaySize( stat.getDriveABytesAvailable() ) );
            else
              owner.driveAField.setText( Language.translate("NOT READY") );
            if( stat.getDriveBBytesAvailable() >= 0 )
              owner.driveBField.setText( owner.displaySize( stat.getDriveBBytesAvailable() ) );
            else
              owner.driveBField.setText( Language.translate("NOT READY") );
          }
        }
      }
    }

  //---------------------------------------------------------------------------------------
  // DigitizerTxWorker - thread to transmit periodic packets to the Altus digitizer
  //---------------------------------------------------------------------------------------

    static class DigitizerTxWorker extends Thread {

      /**
       * Current action; written by setState from the button handlers and by the loop itself.
       */
      int _state;
      /**
       * One-byte packet type queued by a button, 0 when none; guarded by this worker's monitor.
       */
      byte _xmitPacket;
      /**
       * Shared payload buffer: byte 0 is set to 1 for status requests, bytes 0 to 3 carry the time
       * for TX_SETTIME, and button packets pass it with length 0.
       */
      byte dataID[];
      AltusPacket outpkt;
      String _response;
      boolean _done;
      /**
       * Time of the last status request; 0 forces one on the first monitoring pass.
       */
      long _lastStatusRequest;
      /**
       * Alternates between 3 and 30 on each poll, starting at 3 after every block-mode entry.
       */
      byte _requestType;

      private final StatusDlg owner;

      DigitizerTxWorker(StatusDlg owner) {
        this.owner = owner;
        _state = TX_FORCE_BLOCK;
        _xmitPacket = 0;                  // do nothing
        dataID = new byte[20];
        outpkt = null;
        _response = "";
        _done = false;
        _lastStatusRequest = 0;
        _requestType = 3;
      }

    //
    //  public methods
    //
      
      public void setState( int state ) {
        _state = state;
      }

      /**
       * Queues only in TX_MONITOR; clicks during block-mode entry or a one-shot send are dropped,
       * and a second click before the next pass replaces the first.
       */
      synchronized void conditionalPacket( byte packettype ) {
        if( _state == TX_MONITOR )
          _xmitPacket = packettype;
      }

      /**
       * Reads and clears under the monitor so a click between the two steps is not lost.
       */
      private synchronized byte takeXmitPacket() {
        byte packettype = _xmitPacket;
        _xmitPacket = 0;
        return packettype;
      }
      
      public void interrupt() {
        if( !_done ) {
          _done = true;
          super.interrupt();
        }
      }

    //
    //  run - transmit until done or failed
    //
      
      public void run() {
      
        // Any exception, including the InterruptedException from sleep when exitDlg interrupts the
        // thread, ends the loop and calls exitDlg.
        try {
          digitizerTxLoop();
          _done = true;
        }
        catch( Exception e ) {
          _done = true;
          owner.exitDlg( true );
        }
      }

    //
    //  private methods
    //

      private void digitizerTxLoop() throws IOException, InterruptedException {

        while( !_done ) {

          switch( _state ) {
            case TX_FORCE_BLOCK:
              owner.rxtxMsg( Language.translate("Entering block mode") );
              owner.forceAltusToBlockMode();
              // Buttons stay disabled until the receive thread gets a packet after the wake-up.
              owner.enableLiveButtons( false );
              owner._digitizerRxWorker.flagInit(); // clear shared display flags
              // Restarts the 10-second watchdog so monitoring does not time out at once because of
              // the wake-up's own pauses.
              owner._lastReceivedPacket = System.currentTimeMillis();
              // Forces a status request on the first monitoring pass.
              _lastStatusRequest = 0;
              _requestType = 3;

              _state = TX_MONITOR;
              // falls through to monitoring
            
            case TX_MONITOR:
              // Ten seconds without a received packet sends the loop back to block-mode entry on
              // its next pass.
              if( System.currentTimeMillis() - owner._lastReceivedPacket > 10000 ) // 10 seconds maximum wait
                _state = TX_FORCE_BLOCK;
              else {
                // Every 2 s a request with a one-byte payload goes out; with the type alternating,
                // each of types 3 and 30 is sent every 4 s.
                if( System.currentTimeMillis() - _lastStatusRequest > 2000 ) { // 2 seconds between status
                  dataID[0] = 1;
                  owner._packetSequenceNoCounter++;
                  outpkt = new AltusPacket( _requestType, (byte)owner._packetSequenceNoCounter, 1, 0, 1, dataID );

                  owner.writePacket( outpkt );

                  if( _requestType == 3 )
                    _requestType = 30;
                  else
                    _requestType = 3;

                  _lastStatusRequest = System.currentTimeMillis();
                }

                // A queued button packet goes out after the poll, with an empty payload.
                byte xmitPacket = takeXmitPacket();
                if( xmitPacket > 0 ) {        // force packet request
                  owner._packetSequenceNoCounter++;
                  outpkt = new AltusPacket(xmitPacket, (byte)owner._packetSequenceNoCounter, 1, 0, 0, dataID );
                  owner.writePacket( outpkt );
                }

                // The 100 ms pause sets the loop rate, so a queued button packet leaves within
                // about a tenth of a second.
                sleep( 100 );
              }
            break;

            case TX_SETTIME:
              owner._packetSequenceNoCounter++;
              // Converts milliseconds since 1970 to seconds counted from the get1970To1980MS
              // offset, overwriting _newTime in place.
              owner._newTime = (owner._newTime - AltusPacket.get1970To1980MS())/1000;

							// convert to big-endian byte order
							
              for( int i=3; i>=0; i-- ) {
                // The lowest byte is written last into dataID[0], so seconds 0x01020304 become 01
                // 02 03 04 in bytes 0 to 3.
                dataID[i] = (byte)(owner._newTime & 0xff);
                owner._newTime >>= 8;
              }

              // transmit packet
              
              outpkt = new AltusPacket((byte)26, (byte)owner._packetSequenceNoCounter, 1, 0, 4, dataID );
              owner.writePacket( outpkt );
              
              // One-shot states return to monitoring after a single send.
              _state = TX_MONITOR;

            break;

            case TX_REQSUMMARY:

              // transmit packet - file name as null-terminated string
                              
              owner._packetSequenceNoCounter++;
              // Name bytes use the platform default charset plus a NUL, so abc goes out as 4 bytes
              // a, b, c, 0.
              byte tmpBytes[] = owner._fname.getBytes();
              byte outbytes[] = new byte[ tmpBytes.length + 1 ];
              System.arraycopy( tmpBytes, 0, outbytes, 0, tmpBytes.length );
              outbytes[ outbytes.length - 1 ] = 0;
              outpkt = new AltusPacket( (byte)27, (byte)owner._packetSequenceNoCounter, 1, 0, outbytes.length, outbytes );
              owner.writePacket( outpkt );
              
              _state = TX_MONITOR;

            break;
          }


          // flush timed out message display
          
          if( owner._lastMessageText != null ) {
            // Checked on every pass whatever the state, so an expired message clears within one
            // loop period.
            if( owner._lastMessageTime < System.currentTimeMillis() ) {
              owner.rxtxMsg( null );
            }
          }
        }
      }
    }
}

/**
 * Routes the window close box to the dialog's shutdown path.
 */
class StatusDlg_windowAdapter extends WindowAdapter {
  private StatusDlg adaptee;
  private final StatusDlg owner;
  StatusDlg_windowAdapter(StatusDlg owner, StatusDlg adaptee) {
    this.owner = owner;
    this.adaptee = adaptee;
  }
  public void windowClosing(WindowEvent e) {
    adaptee.this_windowClosing(e);
  }
}

/**
 * Each adapter below only forwards the event to the dialog method of the matching name.
 */
class StatusDlg_pktTestButton_actionAdapter implements 
  ActionListener {
  StatusDlg adaptee;

  StatusDlg_pktTestButton_actionAdapter(StatusDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.pktTestButton_actionPerformed(e);
  }
}

class StatusDlg_closeButton_actionAdapter implements ActionListener {
  StatusDlg adaptee;

  StatusDlg_closeButton_actionAdapter(StatusDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.closeButton_actionPerformed(e);
  }
}

class StatusDlg_ftButton_actionAdapter implements 
    ActionListener {
  StatusDlg adaptee;

  StatusDlg_ftButton_actionAdapter(StatusDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.ftButton_actionPerformed(e);
  }
}

class StatusDlg_kbTriggerButton_actionAdapter implements 
  ActionListener {
  StatusDlg adaptee;

  StatusDlg_kbTriggerButton_actionAdapter(StatusDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.kbTriggerButton_actionPerformed(e);
  }
}

class StatusDlg_acqCtrlButton_actionAdapter implements 
    ActionListener {
  StatusDlg adaptee;

  StatusDlg_acqCtrlButton_actionAdapter(StatusDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.acqCtrlButton_actionPerformed(e);
  }
}

class StatusDlg_clockSetButton_actionAdapter implements 
  ActionListener {
  StatusDlg adaptee;

  StatusDlg_clockSetButton_actionAdapter(StatusDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.clockSetButton_actionPerformed(e);
  }
}

class StatusDlg_refreshButton_actionAdapter implements 
    ActionListener {
  StatusDlg adaptee;

  StatusDlg_refreshButton_actionAdapter(StatusDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.refreshButton_actionPerformed(e);
  }
}
