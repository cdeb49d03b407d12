/*
 * Provides a Swing dialog for loading recorder parameters from a .par file or from a connected
 * recorder. The user edits them one category at a time and writes them back to a file or to the
 * recorder. Each editable field is a ClassedParameter in _paramList. A category button turns the
 * matching entries into row definitions for ParamEditor, and the typed get/set methods translate
 * between the shared GenericEvent in _evt and the editor's strings. Recorder traffic runs on two
 * threads: DigitizerTxWorker sends and DigitizerRxWorker receives. They coordinate through dialog
 * fields (_evt, _stat, _gotAck, _ackType) and by setting each other's _state.
 */
package kmi.altus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.tools.DataConnection;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Callers can block in waitFor until exitDlg disposes the dialog. exitDlg is reached from the
 * window close box, from the Close button, and from either worker thread when its loop throws.
 */
public class ParamEditDlg extends JDialog
{
   private Border titledBorder1;
   private Border titledBorder2;
   /**
    * Titled border around the grid of category buttons. Only this border is attached to a panel in
    * jbInit, and only its title goes through Language.translate.
    */
   private Border recorderParamsBorder;
   private JPanel fromRecorderPane = new JPanel();
   private JPanel toRecorderPane = new JPanel();
   private JPanel recorderParamsPane = new JPanel();
   private JPanel parametersPane = new JPanel();
   private JPanel innerPane = new JPanel();
   private JPanel mainPane = new JPanel();
   private BorderLayout borderLayout3 = new BorderLayout();
   private JPanel okCancelPane = new JPanel();
   private BorderLayout borderLayout2 = new BorderLayout();
   private GridLayout gridLayout1 = new GridLayout();
   private GridLayout gridLayout2 = new GridLayout();
   private GridLayout gridLayout3 = new GridLayout();
   /**
    * The buttons are created here so jbInit can configure them, and so buttonEnables and
    * saveButtonEnables can switch them on and off as parameters are loaded and released.
    */
   JButton fromRecorderButton = new JButton();
   JButton fromFileButton = new JButton();
   JButton toRecorderButton = new JButton();
   JButton toFileButton = new JButton();
   JButton stationParamsButton = new JButton();
   JButton channelSelectButton = new JButton();
   JButton mappingSelectButton = new JButton();
   JButton triggerParamsButton = new JButton();
   JButton timingParamsButton = new JButton();
   JButton modemParamsButton = new JButton();
   JButton channelParamsButton = new JButton();
   JButton streamsParamsButton = new JButton();
   JButton digFldStationParamsButton = new JButton();
   JButton serialDataParamsButton = new JButton();
   JButton closeButton = new JButton();
   FlowLayout flowLayout1 = new FlowLayout();
   BorderLayout borderLayout4 = new BorderLayout();
   BorderLayout borderLayout1 = new BorderLayout();
   /**
    * Red status text mirroring _changesMade; setChanges and clearAllChanges are the only writers,
    * so label and flag always change together.
    */
   JLabel changeStatus = new JLabel();
   private ImageIcon image1;
   private ImageIcon image2;
   private ImageIcon image3;
   private ImageIcon image4;
   /**
    * Set after the first pack, so later showings do not pack again and keep the dialog's current
    * size.
    */
   private boolean _packed = false;

   /**
    * Latest status reply. The RX worker writes it in THR_GETSTATUS and the TX worker polls it in
    * THR_WAITSTAT; toRecorderButton_actionPerformed clears it first, so a status from an earlier
    * run is not taken as the new answer.
    */
   AltusPacket		_stat = null;
   /**
    * True after any accepted category dialog until a save to file, a completed send to the
    * recorder, or a new load; the load and exit paths ask before discarding when it is set.
    */
   boolean		_changesMade = false;
   /**
    * Re-entry guard for exitDlg, so a second close request (for example from a failing worker
    * while the discard prompt is open) returns at once instead of running the shutdown twice.
    */
   boolean		_exiting = false;
   /**
    * Cleared by the TX worker before each ACQ_OFF, SEND_PARMS or ACQ_ON request and set by the RX
    * worker when a matching ACK arrives; the TX worker's THR_WAITACK polls it.
    */
   boolean		_gotAck = false;
   /**
    * Set by setupParamsToEdit when the header version is at or below AltusParms.ETNA; it narrows
    * the sampling rate choices and enables the DFS decimation row.
    */
   boolean		_isOldOrEtna = false;
   /**
    * Set by setupParamsToEdit for K2 and MTW header versions; it adds trigger filter, trigger type
    * and anti-alias rows and lets SDS be edited regardless of app version.
    */
   boolean		_newK2Header = false;
   /**
    * When false, saveButtonEnables keeps both recorder buttons disabled, so the dialog works on
    * files only.
    */
   boolean		_online = true;
   DataConnection	_con = null;
   /**
    * Created on the first recorder action and then reused: later actions only redirect the running
    * threads with initialState.
    */
   DigitizerRxWorker	_digitizerRxWorker = null;
   DigitizerTxWorker	_digitizerTxWorker = null;
   /**
    * The parameter header being edited; null means nothing is loaded, and every category button
    * then reports readFirst instead of opening a dialog.
    */
   GenericEvent		_evt = null;
   /**
    * Packet type whose ACK the RX worker should accept; compared, cast to byte, with the first
    * data byte of each ACK packet.
    */
   int			_ackType = 0;
   /**
    * Counts calls to forceAltusToBlockMode; only calls where the count before incrementing is a
    * multiple of 3 actually send bytes.
    */
   int			_blockModeCount = 0;
   /**
    * Incremented before every outgoing packet and by every forceAltusToBlockMode call; packets
    * carry it cast to byte, so 255 goes out as -1 and 256 as 0.
    */
   int			_packetSequenceNoCounter = 0;
   JFrame		_parent = null;
   /**
    * Time the last text message was shown, used by messagePacket to show partial text at most
    * every 500 ms.
    */
   long			_lastMessagePacketTime = 0;
   /**
    * Monitor used by waitFor and exitDlg: exitDlg calls notifyAll on it after disposing, which
    * releases any waiting caller.
    */
   Object		_exitSync = new Object();
   /**
    * Text collected from TEXT packets until a carriage return completes the message.
    */
   String		_pktmsg = "";
   /**
    * Script built in THR_SENDSENSORPARMS; each CommandListEntry constructor appends itself here,
    * so entries run in creation order.
    */
   Vector		_commandList = new Vector();
   /**
    * Every editable field as a ClassedParameter in creation order; setupParamsToEdit replaces it
    * and triggerParamsButton_actionPerformed rewrites its CAT_TRIGINFO part.
    */
   Vector		_paramList = new Vector();

   /**
    * Category codes select which entries a category button shows; editParamList filters _paramList
    * on _category alone.
    */
   static final int	CAT_STATION = 1;	// Classes for parameter categories
   static final int	CAT_CHANSELECT = 2;
   static final int	CAT_TIMING = 3;
   static final int	CAT_MODEM = 4;
   static final int	CAT_CHANNELS = 5;
   static final int	CAT_TRIGINFO = 6;
   static final int	CAT_STREAMS = 7;
   static final int	CAT_SDS = 8;
   static final int	CAT_DFS = 9;
   static final int	CAT_MAPPING = 10;
   static final int	CAT_SNSTYPES = 11;
   static final int	CAT_SNSPARAMS = 12;

   /**
    * The type picks the get/set pair that reads and writes the value, plus the widget and
    * validation string built in editParamList; TYPE_SEPARATOR entries become title rows with no
    * value and are created with index -1.
    */
   static final int	TYPE_SEPARATOR = 0;	// Classes for parameter types
   static final int	SEPARATOR = -1;		// Index used for separator rows
   static final int	TYPE_INTEGER = 1;
   static final int	TYPE_STRING = 2;
   static final int	TYPE_DOUBLE = 3;
   static final int	TYPE_CHOICE = 4;
   static final int	TYPE_BOOLEAN = 5;

   /**
    * Indexes for TYPE_INTEGER entries, resolved by getInteger and setInteger. Numbering restarts
    * in every type group (1 is STATION_SN here, but LATITUDE, STATION_ID, IRIG_TYPE and
    * AUTO_ANSWER below), so an index has meaning only together with its entry's _type.
    */
   static final int	STATION_SN = 1;
   static final int	USED_CHANNELS = 2;
   static final int	ELEVATION = 3;
   static final int	USERCODE1 = 4;
   static final int	USERCODE2 = 5;
   static final int	USERCODE3 = 6;
   static final int	USERCODE4 = 7;
   static final int	GPSONINTERVAL = 8;
   static final int	GPSMAXDURATION = 9;
   static final int	DAILYCKIDAYS = 10;
   static final int	MODEM_WAIT = 11;
   static final int	MODEM_PAUSE = 12;
   static final int	MODEM_MAXDIALS = 13;
   static final int	MODEM_EXTEND = 14;
   static final int	CHAN_SENSORSN = 15;
   static final int	CHAN_GAIN = 16;
   static final int	CHAN_RELNORTH = 17;
   static final int	CHAN_RELEAST = 18;
   static final int	CHAN_RELUP = 19;
   static final int	CHAN_RELALTI = 20;
   static final int	CHAN_RELAZIM = 21;
   static final int	PRE_EVENT = 22;
   static final int	POST_EVENT = 23;
   static final int	MIN_RUNTIME = 24;
   static final int	CHAN_VOTES = 25;
   static final int	KEYB_VOTES = 26;
   static final int	EXTERN_VOTES = 27;
   static final int	TRIG_WEIGHT = 28;
   static final int	DETRIG_WEIGHT = 29;
   static final int	SDS_BUFFER = 30;
   static final int	DFS_SAMPLE_RATE = 31;

   /**
    * Indexes for TYPE_DOUBLE entries, resolved by getDouble and setDouble.
    */
   static final int	LATITUDE = 1;
   static final int	LONGITUDE = 2;
   static final int	UTCOFFSET = 3;
   static final int	CHAN_ALARM = 4;
   static final int	CHAN_FULLSCALE = 5;
   static final int	CHAN_SENSITIVITY = 6;
   static final int	CHAN_NATFREQ = 7;
   static final int	CHAN_DAMPING = 8;
   static final int	CHAN_EPICALCOIL = 9;
   static final int	CHAN_THR_TRIG = 10;
   static final int	CHAN_THR_DETRIG = 11;

   /**
    * Indexes for TYPE_STRING entries, resolved by getString and setString.
    */
   static final int	STATION_ID = 1;
   static final int	COMMENT = 2;
   static final int	MODEM_INIT = 3;
   static final int	DAILYCKITIME = 4;
   static final int	MODEM_PREFIX = 5;
   static final int	MODEM_SUFFIX = 6;
   static final int	MODEM_HANGUP = 7;
   static final int	MODEM_PHONE1 = 8;
   static final int	MODEM_PHONE2 = 9;
   static final int	CHAN_ID = 10;
   static final int	CHAN_SENSORTYPE = 11;
   static final int	CHAN_EPIRANGE = 12;
   static final int	CHAN_EPIGAIN = 13;
   static final int	SDS_MODE2_CONT = 14;
   static final int	SITE_ID = 15;
   static final int	CHAN_NETWORK = 16;
   static final int	CHAN_LOCATION = 17;

   /**
    * Indexes for TYPE_CHOICE entries, resolved by getChoice and setChoice.
    */
   static final int	IRIG_TYPE = 1;
   static final int	GPS_MODE = 2;
   static final int	FILTER_TYPE = 3;
   static final int	TRIGGER_TYPE = 4;
   static final int	STA_LENGTH = 5;
   static final int	LTA_LENGTH = 6;
   static final int	STALTA_TRIG_RATIO = 7;
   static final int	STALTA_DETRIG_RATIO = 8;
   static final int	PRIMARY_STORAGE = 9;
   static final int	SECONDARY_STORAGE = 10;
   static final int	SAMPLING_RATE = 11;
   static final int	ANTIALIAS_FILTER = 12;
   static final int	SDS_MODE = 13;
   static final int	SDS_SAMPLING = 14;
   static final int	DFS_PROTOCOL = 15;
   static final int	DFS_BAUDRATE = 16;
   static final int	DFS_DECIMATION = 17;
   static final int	TRIAX_MAPPING = 18;
   static final int	CHAN_MAPPING = 19;
   static final int	SENS_TYPE_CHOICE = 20;
   static final int	SENS_EPIGAIN_CHOICE = 21;
   static final int	SENS_EPIRANGE_CHOICE = 22;
   static final int	BUF256 = 23;

   /**
    * Indexes for TYPE_BOOLEAN entries, resolved by getBoolean and setBoolean; the CALL_* ones and
    * AUTO_ANSWER each map to one modem flag bit.
    */
   static final int	AUTO_ANSWER = 1;	// Classes for individual editable parameters
   static final int	COMPLETE_CALL = 2;
   static final int	CALL_EVENT = 3;
   static final int	CALL_BATTERY = 4;
   static final int	CALL_ACLOSS = 5;
   static final int	CALL_GPSLOSS = 6;
   static final int	CALL_HITEMP = 7;
   static final int	CALL_ALARM = 8;
   static final int	CALL_DAILY = 9;
   static final int	CHAN_SELECT = 10;
   static final int	SDS_FORMAT = 11;
   static final int	SDS_CHAN_SELECT = 12;
   static final int	DFS_CHAN_SELECT = 13;

   /**
    * States of both worker state machines. Some values, such as THR_WAITACK and THR_WAITRESPONSE,
    * have a case in each worker that does different work, and the TX worker writes the RX worker's
    * _state directly to drive it.
    */
   static final int	THR_INIT = 0;
   static final int	THR_WAIT = 1;
   static final int	THR_REQPARMS = 2;
   static final int	THR_GETPARMS = 3;
   static final int	THR_WAITEVT = 4;
   static final int	THR_FORCEBLOCK = 5;
   static final int	THR_GETSTATUS = 6;
   static final int	THR_REQSTATUS = 7;
   static final int	THR_WAITSTAT = 8;
   static final int	THR_GETAQOFF = 9;
   static final int	THR_AQOFF = 10;
   static final int	THR_GETNEWPARMS = 11;
   static final int	THR_NEWPARMS = 12;
   static final int	THR_WAITACK = 13;
   static final int	THR_GETAQON = 14;
   static final int	THR_AQON = 15;
   static final int	THR_PARMUPDATEDONE = 16;
   static final int	THR_SENDSENSORPARMS = 17;
   static final int	THR_DORXFLUSH = 18;
   static final int	THR_GOTRXFLUSH = 19;
   static final int	THR_SENDCOMMAND = 20;
   static final int	THR_WAITRESPONSE = 21;
   static final int	THR_WAITPROMPT = 22;
   static final int	THR_GOTRESPONSE = 23;
   static final int	THR_WAITCMDECHO = 24;
   static final int	THR_TIMEOUTCHECK = 25;
   static final int	THR_ACCUMRESPONSE = 26;

   /**
    * The dialog itself, used where an inner object needs it, such as the parent for file choosers
    * and centering.
    */
   private ParamEditDlg self = null;
   /**
    * Minimum app version at which an instrument of type AltusParms.ETNA2_CODE also gets the
    * trigger filter and trigger type rows.
    */
   static final int	ETNA_STA_LTA = 1000;

   /**
    * Stores the frame as parent for centering and for ParamEditor. When a connection is given but
    * not connected, it warns and returns before jbInit, so none of the widgets are built or wired;
    * a null connection is accepted, and the recorder actions then report that no connection is
    * available.
    */
   public ParamEditDlg(JFrame frame, DataConnection con, boolean online)
   {
      super(frame);
      _parent = frame;
      _con = con;
      _online = online;
      self = this;
      if ((_con != null) && (!con.isConnected()))
      {
         GUI.warning(Language.translate("Communications are disconnected."));
         return;
      }
      // Exceptions while building the UI are printed and not rethrown, so construction always
      // yields a dialog object.
      try
      {
         jbInit();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Packs only before the first showing. It centers on the parent on every call, including calls
    * that hide the dialog.
    */
   public void setVisible(boolean flag)
   {
      if(flag && !_packed)
      {
         pack();
         _packed = true;
      }
      GUI.centerComponent(self, _parent);
      super.setVisible(flag);
   }

   /**
    * Builds the widgets and wires every button to its adapter. The file and recorder buttons share
    * one 2-row, 3-column GridLayout, and the ten category buttons sit in a 5-row, 2-column grid
    * inside the titled border.
    */
   private void jbInit() throws Exception
   {
      image1 = loadImage("fromfile.gif");
      image2 = loadImage("tofile.gif");
      image3 = loadImage("fromaltus.gif");
      image4 = loadImage("toaltus.gif");
      addWindowListener(new ParamEditDlg_windowAdapter(this, this));
      getContentPane().setBackground(SystemColor.control);
      setTitle(Language.translate("Altus Parameter Edit"));
      titledBorder1 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Example file param 1",1,2,new Font("Dialog", 0, 12),Color.black);
      titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Example file param 2",1,2,new Font("Dialog", 0, 12),Color.black);
      recorderParamsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),Language.translate("Parameters"),1,2,new Font("Dialog", 0, 12),Color.black);
      mainPane.setLayout(borderLayout2);
      innerPane.setMinimumSize(new Dimension(119, 91));
      innerPane.setLayout(borderLayout1);
      fromRecorderPane.setLayout(gridLayout2);
      toRecorderPane.setLayout(gridLayout2);
      recorderParamsPane.setLayout(gridLayout3);
      parametersPane.setLayout(flowLayout1);
      okCancelPane.setLayout(gridLayout1);
      gridLayout1.setColumns(3);
      gridLayout1.setRows(1);
      gridLayout1.setVgap(5);
      gridLayout2.setColumns(3);
      gridLayout2.setRows(2);
      gridLayout2.setVgap(5);
      gridLayout3.setColumns(2);
      gridLayout3.setRows(5);
      gridLayout3.setVgap(1);
      changeStatus.setBackground(Color.black);
      changeStatus.setForeground(Color.red);
      closeButton.addActionListener(new ParamEditDlg_closeButton_actionAdapter(this));
      closeButton.setText(Language.translate("Close"));
      fromRecorderButton.setIcon(image3);
      fromRecorderButton.addActionListener(new ParamEditDlg_fromRecorderButton_actionAdapter(this));
      fromRecorderButton.setToolTipText(Language.translate("Read parameters FROM recorder"));
      fromRecorderButton.setText(Language.translate("From Recorder"));
      // Enabled here only with a connection, but the releaseEvt call below ends in
      // saveButtonEnables, which sets this button to _online instead.
      fromRecorderButton.setEnabled(_con != null);
      fromFileButton.setIcon(image1);
      fromFileButton.addActionListener(new ParamEditDlg_fromFileButton_actionAdapter(this));
      fromFileButton.setToolTipText(Language.translate("Read parameters FROM file"));
      fromFileButton.setText(Language.translate("From File"));
      toRecorderButton.setIcon(image4);
      toRecorderButton.addActionListener(new ParamEditDlg_toRecorderButton_actionAdapter(this));
      toRecorderButton.setToolTipText(Language.translate("Write parameters TO recorder"));
      toRecorderButton.setText(Language.translate("To Recorder"));
      toFileButton.setIcon(image2);
      toFileButton.addActionListener(new ParamEditDlg_toFileButton_actionAdapter(this));
      toFileButton.setToolTipText(Language.translate("Write parameters TO file"));
      toFileButton.setText(Language.translate("To File"));
      stationParamsButton.addActionListener(new ParamEditDlg_stationParamsButton_actionAdapter(this));
      stationParamsButton.setToolTipText(Language.translate("Station parameters"));
      stationParamsButton.setText(Language.translate("Station"));
      channelSelectButton.addActionListener(new ParamEditDlg_channelSelectButton_actionAdapter(this));
      channelSelectButton.setToolTipText(Language.translate("Channel selection"));
      channelSelectButton.setText(Language.translate("Channel Select"));
      mappingSelectButton.addActionListener(new ParamEditDlg_mappingSelectButton_actionAdapter(this));
      mappingSelectButton.setToolTipText(Language.translate("Channel mapping and axis orientation"));
      mappingSelectButton.setText(Language.translate("Channel Mapping"));
      timingParamsButton.addActionListener(new ParamEditDlg_timingParamsButton_actionAdapter(this));
      timingParamsButton.setToolTipText(Language.translate("Timing and GPS parameters"));
      timingParamsButton.setText(Language.translate("Timing"));
      modemParamsButton.addActionListener(new ParamEditDlg_modemParamsButton_actionAdapter(this));
      modemParamsButton.setToolTipText(Language.translate("Modem and dialing parameters"));
      modemParamsButton.setText(Language.translate("Modem"));
      channelParamsButton.addActionListener(new ParamEditDlg_channelParamsButton_actionAdapter(this));
      channelParamsButton.setToolTipText(Language.translate("Channel parameters"));
      channelParamsButton.setText(Language.translate("Channels"));
      triggerParamsButton.addActionListener(new ParamEditDlg_triggerParamsButton_actionAdapter(this));
      triggerParamsButton.setToolTipText(Language.translate("Triggering levels"));
      triggerParamsButton.setText(Language.translate("Triggering"));
      streamsParamsButton.addActionListener(new ParamEditDlg_streamsParamsButton_actionAdapter(this));
      streamsParamsButton.setToolTipText(Language.translate("Stream parameters"));
      streamsParamsButton.setText(Language.translate("Streams"));
      digFldStationParamsButton.addActionListener(new ParamEditDlg_digFldStationParamsButton_actionAdapter(this));
      digFldStationParamsButton.setToolTipText(Language.translate("Digital Field Station parameters"));
      digFldStationParamsButton.setText(Language.translate("DigFldStation"));
      serialDataParamsButton.addActionListener(new ParamEditDlg_serialDataParamsButton_actionAdapter(this));
      serialDataParamsButton.setToolTipText(Language.translate("Serial Data Streams parameters"));
      serialDataParamsButton.setText(Language.translate("Serial Data"));
	  
      // Both calls need the widgets to exist. clearAllChanges blanks the status label, and
      // releaseEvt disables the save and category buttons until parameters are loaded.
      clearAllChanges();
      releaseEvt();
      flowLayout1.setAlignment(FlowLayout.LEFT);
      getContentPane().setLayout(borderLayout4);
      getContentPane().add(innerPane, BorderLayout.CENTER);
      innerPane.add(parametersPane, BorderLayout.NORTH);
      innerPane.add(mainPane, BorderLayout.SOUTH);
      parametersPane.add(fromRecorderPane, null);
      parametersPane.add(recorderParamsPane, null);
      parametersPane.add(toRecorderPane, null);
      mainPane.add(changeStatus, BorderLayout.CENTER);
      mainPane.add(okCancelPane, BorderLayout.EAST);
      okCancelPane.add(closeButton, null);
      fromRecorderPane.add(fromRecorderButton, null);
      fromRecorderPane.add(fromFileButton, null);
      recorderParamsPane.add(stationParamsButton, null);
      recorderParamsPane.add(streamsParamsButton, null);
      recorderParamsPane.add(channelSelectButton, null);
      recorderParamsPane.add(mappingSelectButton, null);
      recorderParamsPane.add(channelParamsButton, null);
      recorderParamsPane.add(triggerParamsButton, null);
      recorderParamsPane.add(timingParamsButton, null);
      recorderParamsPane.add(modemParamsButton, null);
      recorderParamsPane.add(digFldStationParamsButton, null);
      recorderParamsPane.add(serialDataParamsButton, null);
      recorderParamsPane.setBorder(recorderParamsBorder);
      toRecorderPane.add(toRecorderButton, null);
      toRecorderPane.add(toFileButton, null);
   }

	/**
	 * Loads an icon in ImageIcon format from the supplied resource name.
	 */
	ImageIcon loadImage(String fileName)
	{
		ImageIcon icon = null;
		// The name is resolved relative to this class's package on the classpath. A missing image
		// prints a message and yields null, so the button is shown without an icon.
		URL url = this.getClass().getResource(fileName);
		if (url != null)
		{
			// create an icon from the image
			icon = new ImageIcon(url);
		}
		else
		{
			System.err.println("Unable to open " + fileName);
		}
		return icon;
	}

   /**
    * Drops the loaded parameters: it lets the event release its resources, then disables saving
    * and all category buttons. fromRecorderButton_actionPerformed calls it before a read, so the
    * TX worker's THR_WAITEVT can detect the new load by _evt becoming non-null.
    */
   void releaseEvt()
   {
      if (_evt != null)
      {
         _evt.cleanupBeforeExit();
         _evt = null;
      }
      saveButtonEnables(false);
      buttonEnables(false);
   }

   /**
    * Runs ParamEditor on a copy of params, so a cancel leaves the caller's values untouched.
    * isCancelled is read right after construction, and only when it reports false are the edits
    * loaded back into params and true returned.
    */
   boolean editParameters(String dialogName, Parameters params, Parameters[] rowDefinitions)
   {
      boolean	retVal = false;
      Parameters changedParams = new Parameters();
      changedParams.load(params);

      ParamEditor editor = new ParamEditor(_parent, dialogName, rowDefinitions, changedParams);
      _parent.repaint();

      if (editor.isCancelled() == false)
      {
         retVal = true;
         params.load(changedParams);
      }
      return retVal;
   }

   /**
    * Runs one category dialog in three passes over _paramList: collect current values as strings
    * keyed by entry name, build a row definition for each entry including separators, then write
    * each non-read-only value back through the typed setters. Returns true whenever the dialog is
    * accepted, even if nothing changed; a setter error is shown for that field and the remaining
    * fields are still written.
    */
   boolean editParamList(int category, String dialogName)
   {
      Parameters params = new Parameters();
      int count = 0;
      // First pass: count includes separators, because each one still needs a title row, but the
      // switch has no separator case, so they contribute no value.
      for (int ix = 0; ix < _paramList.size(); ix++)
      {
         ClassedParameter cParam = (ClassedParameter)_paramList.get(ix);
         if (cParam._category == category)
         {
            count++;
            switch(cParam._type)
            {
               case TYPE_STRING:
                  params.setValue(cParam._name, getString(cParam._index, cParam._chix));
                  break;

               case TYPE_INTEGER:
                  params.setValue(cParam._name, getInteger(cParam._index, cParam._chix));
                  break;

               case TYPE_DOUBLE:
                  params.setValue(cParam._name, getDouble(cParam._index, cParam._dPlaces, cParam._chix));
                  break;

               case TYPE_CHOICE:
                  params.setValue(cParam._name, getChoice(cParam._index, cParam._choices, cParam._chix));
                  break;

               case TYPE_BOOLEAN:
                  params.setValue(cParam._name, getBoolean(cParam._index, cParam._chix));
                  break;
            }
         }
      }

      // Second pass, in the same list order, so rows appear in the order setupParamsToEdit created
      // the entries.
      Parameters[] defs = new Parameters[count];
      int row = 0;
      for (int ix = 0; ix < _paramList.size(); ix++)
      {
         ClassedParameter cParam = (ClassedParameter)_paramList.get(ix);
         if (cParam._category == category)
         {
            defs[row] = new Parameters();

            if (cParam._type == TYPE_SEPARATOR)
            {
               defs[row].setValue("Type", "TitleParamWidget");
               defs[row].setValue("Prompt", Language.translate(cParam._descr));
               row++;
            }
            else
            {
               defs[row].setValue("Type", "StringParamWidget");
               defs[row].setValue("Name", cParam._name);
               defs[row].setValue("ExtName", cParam._name);
               defs[row].setValue("Prompt", Language.translate(cParam._descr));
               defs[row].setValue("Help", Language.translate(cParam._helpStr));
               // ClassIndex is the entry's position in _paramList; the write-back loop uses it to
               // find the entry again. Title rows lack it, so getInt falls back to -1 and they are
               // skipped.
               defs[row].setValue("ClassIndex", "" + ix);

               switch(cParam._type)
               {
                  case TYPE_STRING:
                     // For strings the first two fields hold the length limits from stringLimits;
                     // Station ID, for example, gives "0,4,0,0,0".
                     defs[row].setValue("Validate", "" + cParam._iLimitLo + "," + cParam._iLimitHi + "," + 0 + "," + 0 + "," + 0);
                     break;

                  case TYPE_INTEGER:
                     {
                        // The width is the longer of the two limits written out: 0..255 gives
                        // widths 1 and 3, hence "1,3,0,255,0", and -32000..32000 gives 6 and 5,
                        // hence "1,6,-32000,32000,0". Entries without intLimits keep the full int
                        // range from the constructor, giving width 11.
                        int maxPlaces = ("" + cParam._iLimitLo).length();
                        int txtPlaces = ("" + cParam._iLimitHi).length();
                        if (txtPlaces > maxPlaces)
                        {
                           maxPlaces = txtPlaces;
                           txtPlaces = maxPlaces;
                        }
                        defs[row].setValue("Validate", "" + 1 + "," + maxPlaces + "," + cParam._iLimitLo + "," + cParam._iLimitHi + "," + 0);
                     }
                     break;

                  case TYPE_DOUBLE:
                     {
                        // The width is the upper limit's text plus the decimal places plus one,
                        // unless the lower limit's text is longer. Latitude, -90.0..90.0 with 4
                        // places, gives max(4+4+1, 5) = 9, hence "1,9,-90.0,90.0,4".
                        int maxPlaces = ("" + cParam._dLimitLo).length();
                        int txtPlaces = ("" + cParam._dLimitHi).length() + cParam._dPlaces + 1;
                        if (txtPlaces < maxPlaces)
                        {
                           txtPlaces = maxPlaces;
                        }
                        defs[row].setValue("Validate", "" + 1 + "," + txtPlaces + "," + cParam._dLimitLo + "," + cParam._dLimitHi + "," + cParam._dPlaces);
                     }
                     break;

                  case TYPE_CHOICE:
                     defs[row].setValue("Type", "ChoiceParamWidget");
                     // Labels are joined with "~" (IRIG Type gives "IRIG-E~IRIG-H"); the numeric
                     // codes stay in _choices and setChoice maps the chosen label back to its
                     // code.
                     String choiceString = "";
                     for (int cx = 0; cx < cParam._choices.size(); cx++)
                     {
                        if (cx > 0)
                           choiceString += "~";
                        choiceString += ((Choice)cParam._choices.get(cx))._string;
                     }
                     defs[row].setValue("Choices", choiceString);
                     break;

                  case TYPE_BOOLEAN:
                     defs[row].setValue("Type", "BoolParamWidget");
                     break;
               }
               // Read-only replaces whatever widget type was chosen above, so these rows display
               // the value but are skipped in write-back.
               if (cParam._readOnly)
                  defs[row].setValue("Type", "ReadOnlyParamWidget");
               row++;
            }
         }
      }

      // Write-back runs only after acceptance. It walks the row definitions rather than
      // _paramList, so only entries that were shown are written.
      if (editParameters(dialogName, params, defs))
      {
         String errMsg = null;
         for (int ix = 0; ix < defs.length; ix++)
         {
            int index = defs[ix].getInt("ClassIndex", -1);
            if (index >= 0)
            {
               ClassedParameter cParam = (ClassedParameter)_paramList.get(index);
               if (!cParam._readOnly)
               {
                  switch(cParam._type)
                  {
                     case TYPE_STRING:
                        // Missing values default to "", 0 or false. Fields are written in list
                        // order, which matters where one setter reads what an earlier one wrote:
                        // SDS mode before the Mode 2 continuation, and Auto-Answer before the
                        // call-out reasons.
                        errMsg = setString(cParam._index, params.getValue(cParam._name, ""), cParam._chix);
                        break;

                     case TYPE_INTEGER:
                        errMsg = setInteger(cParam._index, params.getInt(cParam._name, 0), cParam._chix);
                        break;

                     case TYPE_DOUBLE:
                        errMsg = setDouble(cParam._index, params.getDouble(cParam._name, 0), cParam._chix);
                        break;

                     case TYPE_CHOICE:
                        errMsg = setChoice(cParam._index, params.getValue(cParam._name, ""), cParam._choices, cParam._chix);
                        break;

                     case TYPE_BOOLEAN:
                        errMsg = setBoolean(cParam._index, params.getBoolean(cParam._name, false), cParam._chix);
                        break;
                  }
                  if (errMsg != null)
                  {
                     GUI.error("\"" + cParam._descr + "\" " + errMsg);
                  }
               }
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Reads one floating value and formats it with exactly dPlaces decimals and no grouping. Alarm
    * and trigger thresholds are stored as fractions and shown as percent, so a stored alarm of
    * 0.02 with 3 places appears as 2.000 (decimal separator per default locale). An index with no
    * case gives 0.
    */
   private String getDouble(int index, int dPlaces, int chix)
   {
      double value = 0.0;
      switch(index)
      {
         case LATITUDE:
            value = _evt.getLatitude();
            break;

         case LONGITUDE:
            value = _evt.getLongitude();
            break;

         case UTCOFFSET:
            value = _evt.getGpsLocalOffset();
            break;

         case CHAN_ALARM:
            value = _evt.getAlarmThreshold(chix) * 100.0;
            break;

         case CHAN_FULLSCALE:
            value = _evt.getFullScale(chix);
            break;

         case CHAN_SENSITIVITY:
            value = _evt.getSensitivity(chix);
            break;

         case CHAN_NATFREQ:
            value = _evt.getNaturalFrequency(chix);
            break;

         case CHAN_DAMPING:
            value = _evt.getDamping(chix);
            break;

         case CHAN_EPICALCOIL:
            value = _evt.getCalCoilSensitivity(chix);
            break;

         case CHAN_THR_TRIG:
            value = _evt.getThreshold(chix) * 100.0;
            break;

         case CHAN_THR_DETRIG:
            value = _evt.getDetriggerThreshold(chix) * 100.0;
            break;
      }
      DecimalFormat df = new DecimalFormat();
      df.setMinimumFractionDigits(dPlaces);
      df.setMaximumFractionDigits(dPlaces);
      df.setGroupingUsed(false);
      return df.format(value);
   }

   /**
    * Inverse of getDouble: percent fields are divided by 100 again (2.0 becomes 0.02), and most
    * values are narrowed to float before storing. Always returns null.
    */
   private String setDouble(int index, double value, int chix)
   {
      String errMsg = null;
      switch(index)
      {
         case LATITUDE:
            _evt.setLatitude((float)value);
            break;

         case LONGITUDE:
            _evt.setLongitude((float)value);
            break;

         case UTCOFFSET:
            _evt.setGpsLocalOffset(value);
            break;

         case CHAN_ALARM:
            _evt.setAlarmThreshold((float)(value/100.0), chix);
            break;

         case CHAN_SENSITIVITY:
            _evt.setSensitivity((float)value, chix);
            break;

         case CHAN_NATFREQ:
            _evt.setNaturalFrequency((float)value, chix);
            break;

         case CHAN_DAMPING:
            _evt.setDamping((float)value, chix);
            break;

         case CHAN_EPICALCOIL:
            _evt.setCalCoilSensitivity((float)value, chix);
            break;

         case CHAN_THR_TRIG:
            _evt.setThreshold((float)(value/100.0), chix);
            break;

         case CHAN_THR_DETRIG:
            _evt.setDetriggerThreshold((float)(value/100.0), chix);
            break;

      }
      return errMsg;
   }

   /**
    * Sets modem flag bit 0x01, the bit getBoolean reports as Auto-Answer. Passing false leaves the
    * bit unchanged, so switching a reason off never clears it.
    */
   private void forceCallMode(boolean value)
   {
      if (value == true)
         _evt.setModemBitMask(1);
   }

   /**
    * Each case isolates one flag bit or reads a boolean getter, and any non-zero result reads as
    * "true". For channel bitmaps the bit is 1<<chix: with chix 2 and bitmap 0b0101, 0b0101 &
    * 0b0100 is non-zero, so "true".
    */
   private String getBoolean(int index, int chix)
   {
      int flags = 0;
      switch(index)
      {
         case AUTO_ANSWER:
            flags = _evt.getModemFlags()&0x01;
            break;

         case COMPLETE_CALL:
            if (_evt.getModemCompleteCall() == true)
               flags = 1;
            break;

         case CALL_EVENT:
            flags = _evt.getModemFlags()&0x10;
            break;

         case CALL_BATTERY:
            flags = _evt.getModemFlags()&0x02;
            break;

         case CALL_ACLOSS:
            flags = _evt.getModemFlags()&0x04;
            break;

         case CALL_GPSLOSS:
            flags = _evt.getModemFlags()&0x20;
            break;

         case CALL_HITEMP:
            flags = _evt.getModemFlags()&0x08;
            break;

         case CALL_ALARM:
            flags = _evt.getModemFlags()&0x40;
            break;

         case CALL_DAILY:
            if (_evt.getDailyCheckin() == true)
               flags = 1;
            break;

         case CHAN_SELECT:
            flags = _evt.getHeaderChannelBitmap()&(1<<chix);
            break;

         case SDS_FORMAT:
            if (_evt.getSDSCompression() == true)
               flags = 1;
            break;

         case SDS_CHAN_SELECT:
            flags = _evt.getSDSChannelMap()&(1<<chix);
            break;

         case DFS_CHAN_SELECT:
            flags = _evt.getDFSChannelMap()&(1<<chix);
            break;
      }
      if (flags != 0)
         return "true";
      return "false";
   }

   /**
    * Applies one checkbox. Each call-out reason sets or clears its own flag bit and, when switched
    * on, also sets bit 0x01 through forceCallMode. Auto-Answer is written first in the modem list,
    * so ticking any reason leaves 0x01 set even when Auto-Answer was unticked. Always returns
    * null.
    */
   private String setBoolean(int index, boolean value, int chix)
   {
      String errMsg = null;
      switch(index)
      {
         case AUTO_ANSWER:
            if (value)
               _evt.setModemBitMask(0x01);
            else
               _evt.clearModemBitMask(0x01);
            break;

         case COMPLETE_CALL:
            _evt.setModemCompleteCall(value);
            forceCallMode(value);
            break;

         case CALL_EVENT:
            if (value)
            {
               _evt.setModemBitMask(0x10);
               forceCallMode(value);
            }
            else
               _evt.clearModemBitMask(0x10);
            break;

         case CALL_BATTERY:
            if (value)
            {
               _evt.setModemBitMask(0x02);
               forceCallMode(value);
            }
            else
               _evt.clearModemBitMask(0x02);
            break;

         case CALL_ACLOSS:
            if (value)
            {
               _evt.setModemBitMask(0x04);
               forceCallMode(value);
            }
            else
               _evt.clearModemBitMask(0x04);
            break;

         case CALL_GPSLOSS:
            if (value)
            {
               _evt.setModemBitMask(0x20);
               forceCallMode(value);
            }
            else
               _evt.clearModemBitMask(0x20);
            break;

         case CALL_HITEMP:
            if (value)
            {
               _evt.setModemBitMask(0x08);
               forceCallMode(value);
            }
            else
               _evt.clearModemBitMask(0x08);
            break;

         case CALL_ALARM:
            if (value)
            {
               _evt.setModemBitMask(0x40);
               forceCallMode(value);
            }
            else
               _evt.clearModemBitMask(0x40);
            break;

         case CALL_DAILY:
            _evt.setDailyCheckin(value);
            forceCallMode(value);
            break;

         case CHAN_SELECT:
            // Channel selections change one channel's bit through the event rather than writing
            // the bitmap, so the other channels keep their state.
            _evt.channelIsEnabled(value, chix);
            break;

         case SDS_FORMAT:
            _evt.setSDSCompression(value);
            break;

         case SDS_CHAN_SELECT:
            _evt.channelIsSDSEnabled(value, chix);
            break;

         case DFS_CHAN_SELECT:
            _evt.channelIsDFSEnabled(value, chix);
            break;
      }
      return errMsg;
   }

   /**
    * Reads one integer field as decimal text; an unmatched index gives "0". The four user codes
    * share one case using their offset from USERCODE1, so USERCODE3 reads code 2.
    */
   private String getInteger(int index, int chix)
   {
      int value = 0;
      switch(index)
      {
         case STATION_SN:
            value = _evt.getSerialNumber();
            break;

         case USED_CHANNELS:
            value = _evt.getUsedChannels();
            break;

         case ELEVATION:
            value = _evt.getElevation();
            break;

         case USERCODE1:
         case USERCODE2:
         case USERCODE3:
         case USERCODE4:
            value = _evt.getUserCode(index - USERCODE1);
            break;

         case GPSONINTERVAL:
            value = _evt.getGpsTurnOnInterval();
            break;

         case GPSMAXDURATION:
            value = _evt.getGpsMaxTurnOnTime();
            break;

         case DAILYCKIDAYS:
            value = _evt.getDailyCkiDays();
            break;

         case MODEM_WAIT:
            value = _evt.getModemWait();
            break;

         case MODEM_PAUSE:
            value = _evt.getModemPause();
            break;

         case MODEM_MAXDIALS:
            value = _evt.getModemMaxDials();
            break;

         case MODEM_EXTEND:
            value = _evt.getModemExtendCall();
            break;

         case CHAN_SENSORSN:
            value = _evt.getSensorSN(chix);
            break;

         case CHAN_GAIN:
            value = _evt.getSensorGain(chix);
            break;

         case CHAN_RELNORTH:
            value = _evt.getSensorOffsetN(chix);
            break;

         case CHAN_RELEAST:
            value = _evt.getSensorOffsetE(chix);
            break;

         case CHAN_RELUP:
            value = _evt.getSensorOffsetUp(chix);
            break;

         case CHAN_RELALTI:
            value = _evt.getSensorAltitude(chix);
            break;

         case CHAN_RELAZIM:
            value = _evt.getSensorAzimuth(chix);
            break;

         case PRE_EVENT:
            value = _evt.getPreEvent();
            break;

         case POST_EVENT:
            value = _evt.getPostEvent();
            break;

         case MIN_RUNTIME:
            value = _evt.getMinRunTime();
            break;

         case CHAN_VOTES:
            value = _evt.getChannelVotes(chix);
            break;

         case KEYB_VOTES:
            value = _evt.getKeyboardVotes();
            break;

         case EXTERN_VOTES:
            value = _evt.getExternalVotes();
            break;

         case TRIG_WEIGHT:
            value = _evt.getTriggerVotes();
            break;

         case DETRIG_WEIGHT:
            value = _evt.getDetriggerVotes();
            break;

         case SDS_BUFFER:
            value = _evt.getSDSBufferSize();
            break;

         case DFS_SAMPLE_RATE:
            value = _evt.getSampleRate();
            break;

      }
      return "" + value;
   }

   private String setInteger(int index, int value, int chix)
   {
      String errMsg = null;
      switch(index)
      {
         case STATION_SN:
            _evt.setSerialNumber(value);
            break;

         case USED_CHANNELS:
            // Only a changed count rebuilds the selection: the bitmap is cleared, channels
            // 0..value-1 are enabled, then the count is stored. Changing 6 to 3 leaves exactly the
            // first three channels selected, while re-entering the same count keeps a custom
            // selection.
            if (_evt.getUsedChannels() != value)
            {
               /*
                * Reset the channel selection to the first "value" channels
                */
               _evt.setHeaderChannelBitmap(0);
               for (int ix = 0; ix < value; ix++)
                  _evt.channelIsEnabled(true, ix);
               _evt.setUsedChannels(value);
            }
            break;

         case ELEVATION:
            _evt.setElevation(value);
            break;

         case USERCODE1:
         case USERCODE2:
         case USERCODE3:
         case USERCODE4:
            _evt.setUserCode(index - USERCODE1, value);
            break;

         case GPSONINTERVAL:
            _evt.setGpsTurnOnInterval(value);
            break;

         case GPSMAXDURATION:
            _evt.setGpsMaxTurnOnTime(value);
            break;

         case DAILYCKIDAYS:
            _evt.setDailyCkiDays(value);
            break;

         case MODEM_WAIT:
            _evt.setModemWait(value);
            break;

         case MODEM_PAUSE:
            _evt.setModemPause(value);
            break;

         case MODEM_MAXDIALS:
            _evt.setModemMaxDials(value);
            break;

         case MODEM_EXTEND:
            _evt.setModemExtendCall(value);
            break;

         case CHAN_SENSORSN:
            _evt.setSensorSN(value, chix);
            break;

         case CHAN_GAIN:
            _evt.setSensorGain(value, chix);
            break;

         case CHAN_RELNORTH:
            _evt.setSensorOffsetN(value, chix);
            break;

         case CHAN_RELEAST:
            _evt.setSensorOffsetE(value, chix);
            break;

         case CHAN_RELUP:
            _evt.setSensorOffsetUp(value, chix);
            break;

         case CHAN_RELALTI:
            _evt.setSensorAltitude(value, chix);
            break;

         case CHAN_RELAZIM:
            _evt.setSensorAzimuth(value, chix);
            break;

         case PRE_EVENT:
            _evt.setPreEvent(value);
            break;

         case POST_EVENT:
            _evt.setPostEvent(value);
            break;

         case MIN_RUNTIME:
            _evt.setMinRunTime(value);
            break;

         case CHAN_VOTES:
            _evt.setChannelVotes(value, chix);
            break;

         case KEYB_VOTES:
            _evt.setKeyboardVotes(value);
            break;

         case EXTERN_VOTES:
            _evt.setExternalVotes(value);
            break;

         case TRIG_WEIGHT:
            _evt.setTriggerVotes(value);
            break;

         case DETRIG_WEIGHT:
            _evt.setDetriggerVotes(value);
            break;

         case SDS_BUFFER:
            _evt.setSDSBufferSize(value);
            break;
      }
      return errMsg;
   }

   /**
    * Reads one text field; an unmatched index gives "". Sensor type, range and gain codes are
    * turned into text by GenericEvent's conversion helpers.
    */
   private String getString(int index, int chix)
   {
      String value = "";
      switch(index)
      {
         case STATION_ID:
            value = _evt.getStationID();
            break;

         case COMMENT:
            value = _evt.getComment();
            break;

         case MODEM_INIT:
            value = _evt.getModemInit();
            break;

         case DAILYCKITIME:
            {
               // Minutes since midnight become HH:MM with zero padding: 545 gives "0" + "9:" + "0"
               // + "5" = "09:05", and 750 gives "12:30".
               int minutes = _evt.getDailyCkiMinutes();
               String timeString = "";
               if (minutes < 600)
                  timeString += "0";
               timeString += (minutes/60) + ":";
               minutes %= 60;
               if (minutes < 10)
                  timeString += "0";
               timeString += minutes;
               value = timeString;
            }
            break;

         case MODEM_PREFIX:
            value = _evt.getModemPrefix();
            break;

         case MODEM_SUFFIX:
            value = _evt.getModemSuffix();
            break;

         case MODEM_HANGUP:
            value = _evt.getModemHangup();
            break;

         case MODEM_PHONE1:
         case MODEM_PHONE2:
            value = _evt.getPhoneNumber(index - MODEM_PHONE1);
            break;

         case CHAN_ID:
            value = _evt.getChannelID(chix);
            break;

         case CHAN_SENSORTYPE:
            value = GenericEvent.intToSensorType(_evt.getSensorType(chix));
            break;

         case CHAN_EPIRANGE:
            value = GenericEvent.intToRangeCodeString(_evt.getSensorRangeCode(chix));
            break;

         case CHAN_EPIGAIN:
            value = GenericEvent.intToRangeGainString(_evt.getSensorRangeCode(chix), _evt.getEpiSensorGain(chix));
            break;

         case SDS_MODE2_CONT:
            // A timeout of 0 or -1 encodes Mode 1 or Mode 3 (see getChoice), so only a positive
            // timeout has a continuation value; otherwise the field shows "N/A".
            if (_evt.getSDSTimeout() <= 0)
               value = "N/A";
            else
               value = "" + _evt.getSDSTimeout();
            break;

         case SITE_ID:
            value = _evt.getSiteID();
            break;

         case CHAN_NETWORK:
            value = _evt.getChannelNetworkCode(chix);
            break;

         case CHAN_LOCATION:
            value = _evt.getChannelLocationCode(chix);
            break;
      }
      return value;
   }

   /**
    * Writes one text field. Only the check-in time and the Mode 2 continuation are checked here;
    * they return a message when a value is replaced, and the other cases return null.
    */
   private String setString(int index, String value, int chix)
   {
      int minutes = 0, ipVal;
      String errMsg = null;
      switch(index)
      {
         case STATION_ID:
            _evt.setStationID(value);
            break;

         case COMMENT:
            _evt.setComment(value);
            break;

         case MODEM_INIT:
            _evt.setModemInit(value);
            break;

         case DAILYCKITIME:
            {
               // Parses "HH:MM" as hours*60 + minutes: "09:05" gives 545 and "7" gives 420. A
               // result of 1440 or more ("24:00") is stored as 0 with an error message; an empty
               // string yields no tokens and also stores 0.
               StringTokenizer st = new StringTokenizer(value, ":");
               if (st.hasMoreTokens())
               {
                  minutes = Misc.atoi(st.nextToken());
                  minutes *= 60;
                  if (st.hasMoreTokens())
                  {
                     minutes += Misc.atoi(st.nextToken());
                  }
                  if (minutes >= 1440)
                  {
                     minutes = 0;
                     errMsg = Language.translate("must be between 00:00 and 23:59");
                  }
               }
               _evt.setDailyCkiMinutes(minutes);
            }
            break;

         case MODEM_PREFIX:
            _evt.setModemPrefix(value);
            break;

         case MODEM_SUFFIX:
            _evt.setModemSuffix(value);
            break;

         case MODEM_HANGUP:
            _evt.setModemHangup(value);
            break;

         case MODEM_PHONE1:
         case MODEM_PHONE2:
            _evt.setPhoneNumber(value, index-MODEM_PHONE1);
            break;

         case CHAN_ID:
            _evt.setChannelID(value, chix);
            break;

         case SDS_MODE2_CONT:
            // Written only while the stored timeout is positive, that is in Mode 2. SDS_MODE is
            // applied earlier in the same pass, so choosing Mode 2 first stores 64 and then this
            // field is checked. Values outside 6..32767 are replaced by 64 with a message.
            if (_evt.getSDSTimeout() > 0)
            {
               ipVal = Misc.atoi(value);
               if ((ipVal < 6) || (ipVal > 32767))
               {
                  ipVal = 64;
                  errMsg = Language.translate("must be between 6 and 32767 - Set to 64");
               }
               _evt.setSDSTimeout(ipVal);
            }
            break;

         case SITE_ID:
            _evt.setSiteID(value);
            break;

         case CHAN_NETWORK:
            _evt.setChannelNetworkCode(value, chix);
            break;

         case CHAN_LOCATION:
            _evt.setChannelLocationCode(value, chix);
            break;
      }
      return errMsg;
   }

   /**
    * Reads the stored code and returns the label of the first choice with that code, or "" when
    * none matches. Despite being a read, the mapping cases may reset an invalid triax group
    * through validateChannelMapping and show a warning.
    */
   private String getChoice(int index, Vector choices, int chix)
   {
      String result = "";
      int value = 0;
      String head = "";
      switch(index)
      {
         case IRIG_TYPE:
            value = _evt.getIrigType();
            break;

         case GPS_MODE:
            value = _evt.getGpsMode();
            break;

         case FILTER_TYPE:
            value = _evt.getTriggerFilterType(chix);
            break;

         case TRIGGER_TYPE:
            value = _evt.getTriggerType(chix);
            break;

         // STA length and trigger ratio are stored as floats and indexed in tenths: 0.5 s is
         // choice 5, ratio 1.5 is choice 15. STA length is rounded and the ratio truncated, so a
         // stored value between listed steps may match no choice.
         case STA_LENGTH:
            // Rounding here keeps values such as 0.5 stored as 0.49999 mapped to choice 5.
            value = (int)Math.round(_evt.getSTALength(chix) * 10.0);
            break;

         case LTA_LENGTH:
            value = _evt.getLTALength(chix);
            break;

         case STALTA_TRIG_RATIO:
            value = (int)(_evt.getSTALTATriggerRatio(chix) * 10.0);
            break;

         case STALTA_DETRIG_RATIO:
            value = (int)_evt.getSTALTADetriggerPercent(chix);
            break;

         case PRIMARY_STORAGE:
            value = _evt.getPrimaryStorage();
            break;

         case SECONDARY_STORAGE:
            value = _evt.getSecondaryStorage();
            break;

         case SAMPLING_RATE:
            value = _evt.getSampleRate();
            break;

         case ANTIALIAS_FILTER:
            value = _evt.getAntiAliasFilter();
            break;

         case SDS_MODE:
            // The SDS timeout encodes the mode: 0 is Mode 1, -1 is Mode 3, and any other value is
            // Mode 2.
            int beTimeout = _evt.getSDSTimeout();
            switch(beTimeout)
            {
               case 0:
                  value = 1;
                  break;

               case -1:
                  value = 3;
                  break;

               default:
                  value = 2;
                  break;
            }
            break;

         case SDS_SAMPLING:
            value = _evt.getSDSSampleRate();
            break;

         case DFS_PROTOCOL:
            value = _evt.getDFSProtocol();
            break;

         case DFS_BAUDRATE:
            value = _evt.getDFSBaudRate();
            break;

         case DFS_DECIMATION:
            value = _evt.getDFSDecimation();
            break;

         case TRIAX_MAPPING:
            // Starts as 3 ("Other") and changes only when all three channels of the group match a
            // known pattern: for chix 0, mappings 130, 128, 129 give 1. Validation runs first, so
            // a group it has just reset reads as 0.
            value = 3;
            String errMsg = validateChannelMapping(chix);
            if (errMsg != null)
               GUI.warning(errMsg);
            if ((_evt.getChannelPhysicalMapping(chix) == chix)
            &&  (_evt.getChannelPhysicalMapping(chix+1) == chix+1)
            &&  (_evt.getChannelPhysicalMapping(chix+2) == chix+2))
               value = 0;
            if ((_evt.getChannelPhysicalMapping(chix) == chix + 130)
            &&  (_evt.getChannelPhysicalMapping(chix+1) == chix + 128)
            &&  (_evt.getChannelPhysicalMapping(chix+2) == chix + 129))
               value = 1;
            if ((_evt.getChannelPhysicalMapping(chix)   == chix + 129)
            &&  (_evt.getChannelPhysicalMapping(chix+1) == chix + 130)
            &&  (_evt.getChannelPhysicalMapping(chix+2) == chix + 128))
               value = 2;
            break;

         case CHAN_MAPPING:
            // Only the first channel of each group triggers validation, so a group is checked once
            // per dialog build, not three times.
            if ((chix % 3) == 0)
            {
               errMsg = validateChannelMapping(chix);
               if (errMsg != null)
                  GUI.warning(errMsg);
            }
            value = _evt.getChannelPhysicalMapping(chix);
            break;

         case SENS_TYPE_CHOICE:
            value = _evt.getSensorType(chix);
            break;

         case SENS_EPIGAIN_CHOICE:
            value = _evt.getEpiSensorGain(chix);
            break;

         case SENS_EPIRANGE_CHOICE:
            value = _evt.getSensorRangeCode(chix);
            break;

         case BUF256:
            value = _evt.getBuf256();
            break;
      }
      // Linear search; the first choice with the matching code wins, and a code that no choice
      // lists leaves the result "".
      for (int ix = 0; ix < choices.size(); ix++)
      {
         Choice choice = (Choice)choices.get(ix);
         if (value == choice._index)
         {
            result = choice._string;
            break;
         }
      }
      return result;
   }

   /**
    * Maps the chosen label back to its code by case-insensitive match; a label matching no choice
    * leaves code 0. Always returns null.
    */
   private String setChoice(int index, String value, Vector choices, int chix)
   {
      String result = null;
      int intValue = 0;
      for (int ix = 0; ix < choices.size(); ix++)
      {
         Choice choice = (Choice)choices.get(ix);
         if (value.equalsIgnoreCase(choice._string))
         {
            intValue = choice._index;
            break;
         }
      }

      switch(index)
      {
         case IRIG_TYPE:
            _evt.setIrigType(intValue);
            break;

         case GPS_MODE:
            _evt.setGpsMode(intValue);
            break;

         case FILTER_TYPE:
            _evt.setTriggerFilterType(intValue, chix);
            break;

         case TRIGGER_TYPE:
            _evt.setTriggerType(intValue, chix);
            break;

         case STA_LENGTH:
            _evt.setSTALength(intValue / 10.0F, chix);
            break;

         case LTA_LENGTH:
            _evt.setLTALength(intValue, chix);
            break;

         case STALTA_TRIG_RATIO:
            _evt.setSTALTATriggerRatio(intValue / 10.0F, chix);
            break;

         case STALTA_DETRIG_RATIO:
            _evt.setSTALTADetriggerPercent(intValue, chix);
            break;

         case PRIMARY_STORAGE:
            _evt.setPrimaryStorage(intValue);
            break;

         case SECONDARY_STORAGE:
            _evt.setSecondaryStorage(intValue);
            break;

         case SAMPLING_RATE:
            _evt.setSampleRate(intValue);
            break;

         case ANTIALIAS_FILTER:
            _evt.setAntiAliasFilter(intValue);
            break;

         case SDS_MODE:
            // Inverse of the SDS_MODE read: Mode 1 stores 0, Mode 2 stores a timeout of 64, and
            // Mode 3 stores -1.
            switch(intValue)
            {
               case 1:
                  intValue = 0;
                  break;

               case 2:
                  intValue = 64;
                  break;

               case 3:
                  intValue = -1;
                  break;
            }
            _evt.setSDSTimeout(intValue);
            break;

         case SDS_SAMPLING:
            _evt.setSDSSampleRate(intValue);
            // The chosen rate is stored both as the SDS sample rate and as the SDS transmit block
            // size.
            _evt.setSdsTxBlockSize(intValue);
            break;

         case DFS_PROTOCOL:
            _evt.setDFSProtocol(intValue);
            break;

         case DFS_BAUDRATE:
            _evt.setDFSBaudRate(intValue);
            break;

         case DFS_DECIMATION:
            _evt.setDFSDecimation(intValue);
            break;

         case TRIAX_MAPPING:
            // Rewrites all three channels of the group. Choice 3 ("Other") has no case, so picking
            // it keeps the current mapping. Codes of 128 and up select the inverted physical
            // channel, as the mapping dialog labels them.
            switch(intValue)
            {
               case 0:  /* Direct mapping */
                  _evt.setChannelPhysicalMapping(chix, chix);
                  _evt.setChannelPhysicalMapping(chix + 1, chix + 1);
                  _evt.setChannelPhysicalMapping(chix + 2, chix + 2);
                  break;

               case 1:	/* XYZ <- LVT */
                  _evt.setChannelPhysicalMapping(chix + 130, chix);
                  _evt.setChannelPhysicalMapping(chix + 128, chix + 1);
                  _evt.setChannelPhysicalMapping(chix + 129, chix + 2);
                  break;

               case 2:  /* LVT <- XYZ */
                  _evt.setChannelPhysicalMapping(chix + 129, chix);
                  _evt.setChannelPhysicalMapping(chix + 130, chix + 1);
                  _evt.setChannelPhysicalMapping(chix + 128, chix + 2);
                  break;
            }
            break;

         case CHAN_MAPPING:
            // The chosen code is the physical channel, plus 128 for the inverted form, as listed
            // in the Channel Mapping dialog.
            _evt.setChannelPhysicalMapping(intValue, chix);
         	break;

         case SENS_TYPE_CHOICE:
         	_evt.setSensorType(intValue, chix);
         	break;

         case SENS_EPIGAIN_CHOICE:
         	_evt.setEpiSensorGain(intValue, chix);
         	break;

         case SENS_EPIRANGE_CHOICE:
         	_evt.setSensorRangeCode(intValue, chix);
         	break;

         case BUF256:
         	_evt.setBuf256(intValue);
         	break;
      }
      return result;
   }

   /**
    * Loads parameters from a .par file. After an optional discard prompt and a file choice, it
    * reads the file, replaces _evt, rebuilds the entry list, clears the change marker and enables
    * the buttons.
    */
   void fromFileButton_actionPerformed(ActionEvent e)
   {
      if (_changesMade)
      {
         if (!GUI.getYesNo(Language.translate("Load new parameters without saving changes?"),
                           Language.translate("Discard?")))
            return;
      }
      JFileChooser chooser = new JFileChooser(".");
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle(Language.translate("Open an Altus parameter file"));
      chooser.setFileFilter(new ExtFileFilter(".par"));
      if (chooser.showOpenDialog(self) != JFileChooser.APPROVE_OPTION)
         return;

      String fileName = chooser.getSelectedFile().getPath();
      // ".par" is appended when missing, compared without case: "site" becomes "site.par", while
      // "SITE.PAR" stays as it is.
      if (!fileName.toLowerCase().endsWith(".par"))
         fileName += ".par";
      try
      {
         FileInputStream in = new FileInputStream(fileName);
         // A single read call fills at most 4096 bytes of this buffer; loadHeader then parses the
         // header from it.
         byte[] eventBuf = new byte[4096];
         try
         {
            in.read(eventBuf);
         }
         finally
         {
            in.close();
         }
         // The old event is released only after a successful read, so a missing file leaves the
         // current parameters in place; a header that fails to parse releases the new event as
         // well.
         releaseEvt();
         _evt = new GenericEvent();
         if (_evt.loadHeader(eventBuf) == false)
         {
            GUI.error(Language.translate("Unable to open parameters"));
            releaseEvt();
            return;
         }
         setupParamsToEdit();
         clearAllChanges();
         saveButtonEnables(true);
         buttonEnables(true);
      }
      catch (FileNotFoundException e1)
      {
         GUI.error(Language.translate("Unable to open parameter file") + ": " + fileName + " - " + e1);
      }
      catch (IOException e2)
      {
         GUI.error(Language.translate("Unable to read parameter file") +": " + fileName + " - " + e2);
         releaseEvt();
      }
   }

   /**
    * Shows progress text from either worker through the GUI floater; callers pass null when an
    * exchange ends.
    */
   private void rxtxMsg(String msg)
   {
      GUI.floater(msg);
   }

   /**
    * Builds recorder text messages from TEXT packets. Data is cut at the first NUL; when a CR is
    * present, the buffered text plus everything before the CR is shown and the buffer emptied.
    * Without a CR, text is appended while the buffer is under 70 characters (so one packet can
    * take it past 70), and the buffer is shown at most every 500 ms without being cleared.
    */
   private synchronized void messagePacket(AltusPacket pkt)
   {
      String pMessage = new String(pkt.getData());

      int nullPos = pMessage.indexOf((char)0);
      if (nullPos >= 0)
         pMessage = pMessage.substring(0, nullPos);
      int crPos = pMessage.indexOf((char)13);
      if (crPos >= 0)
      {

         rxtxMsg(_pktmsg + pMessage.substring(0, crPos));
         _lastMessagePacketTime = System.currentTimeMillis();
         _pktmsg = "";
      }
      else
      {
         if (_pktmsg.length() < 70)
            _pktmsg += pMessage;
         if (_lastMessagePacketTime + 500 < System.currentTimeMillis())
         {
            rxtxMsg(_pktmsg);
            _lastMessagePacketTime = System.currentTimeMillis();
         }
      }
   }

   /**
    * Switches the ten category buttons together. It is called from the UI thread and from the RX
    * worker after a recorder load, hence synchronized on the dialog.
    */
   synchronized void buttonEnables(boolean state)
   {
      stationParamsButton.setEnabled(state);
      channelSelectButton.setEnabled(state);
      mappingSelectButton.setEnabled(state);
      triggerParamsButton.setEnabled(state);
      timingParamsButton.setEnabled(state);
      modemParamsButton.setEnabled(state);
      channelParamsButton.setEnabled(state);
      streamsParamsButton.setEnabled(state);
      digFldStationParamsButton.setEnabled(state);
      serialDataParamsButton.setEnabled(state);
   }

   /**
    * To File follows state. To Recorder also needs a connection and online mode. From Recorder is
    * set to _online on every call, whatever state is.
    */
   private synchronized void saveButtonEnables(boolean state)
   {
      toFileButton.setEnabled(state);
      fromRecorderButton.setEnabled(_online);
      if (state)
         toRecorderButton.setEnabled((_con != null) && (_online));
      else
         toRecorderButton.setEnabled(state);
   }

   void fromRecorderButton_actionPerformed(ActionEvent e)
   {
      if (_con == null)
      {
         GUI.error(Language.translate("Data connection not available"));
      }
      else
      {
         if (_changesMade)
         {
            if (!GUI.getYesNo(Language.translate("Load new parameters without saving changes?"),
                              Language.translate("Discard?")))
               return;
         }
         // _evt must be null before the request starts, because the TX worker's THR_WAITEVT treats
         // a non-null _evt as the arrived reply.
         releaseEvt();

         if (_digitizerRxWorker == null)
         {
            _digitizerRxWorker = new DigitizerRxWorker(this);
            _digitizerRxWorker.setName("RXWorker");
         }
         if (_digitizerTxWorker == null)
         {
            _digitizerTxWorker = new DigitizerTxWorker(this);
            _digitizerTxWorker.setName("TXWorker");
         }

         // The TX side will request parameters and the RX side will wait for the PARMS reply.
         // Running workers switch state in place; startNewWorkers starts only those just created.
         _digitizerRxWorker.initialState(THR_GETPARMS);
         _digitizerTxWorker.initialState(THR_GETPARMS);
         startNewWorkers();
      }
   }

   /**
    * Starts the workers that were just created. Their first state is set before they start, so
    * that a new worker's THR_INIT pass cannot overwrite it.
    */
   private void startNewWorkers()
   {
      if (_digitizerRxWorker.getState() == Thread.State.NEW)
         _digitizerRxWorker.start();
      if (_digitizerTxWorker.getState() == Thread.State.NEW)
         _digitizerTxWorker.start();
   }

   /**
    * Polls the connection every 200 ms until it is ready to transmit. After 76 unsuccessful sleeps
    * (about 15 s), or if the thread is interrupted, it throws InterruptedIOException.
    */
   private synchronized void checkTxReady() throws InterruptedIOException
   {
      try
      {
         int checks = 75;
         for (;;)
         {
            if (_con.isTxReady())
               break;
            Thread.sleep(200);
            if (--checks < 0)
               throw new InterruptedIOException();
         }
      }
      catch (InterruptedException e)
      {
         throw new InterruptedIOException();
      }
   }

   /**
    * Serializes the packet, writes it and flushes. Odd retry counts, which include each first try
    * and every keep-alive (they pass 1), send it in one write. Even counts send 512-byte slices
    * with 100 ms pauses, so 1300 bytes go out as 512, 512 and 276.
    */
   private synchronized void writePacket(AltusPacket pak, int retries) throws IOException
   {
      final int txSize = 512;
      final long pause = 100;
      int offset = 0;
      byte[] data = pak.prepForTx();

      /*
       * Odd retry counts send the whole packet at once
       */
      if ((retries & 0x01) == 0x01)
         _con.getOutputStream().write(data);
      else
      {
         /*
          * Attempt to slow things down for the Digitizer
          */
         while ((data.length - offset) > txSize)
         {
            _con.getOutputStream().write(data, offset, txSize);
            Misc.sleep(pause);
            offset += txSize;
         }
         _con.getOutputStream().write(data, offset, data.length - offset);
      }
      _con.getOutputStream().flush();
   }

   /*
    * This forces block mode of the Altus
    */
   private synchronized void forceAltusToBlockMode()
   throws	IOException,
		InterruptedException
   {
      // Every call uses up a sequence number even when nothing is sent. The count starts at 0, so
      // the first call sends, the next two are skipped, and the fourth sends again. A sending call
      // blocks about 2 s (four 500 ms pauses) while holding the dialog's lock.
      _packetSequenceNoCounter++;
      /*
       * Only every third call sends the "q" / "bloc" sequence
       */
      if ((_blockModeCount++ % 3) == 0)
      {
         byte[] data = {0x71, 0x0d};
         byte[] bBlock = {0x62, 0x6c, 0x6f, 0x63, 0x0d};
         _con.getOutputStream().write(data);
         _con.getOutputStream().flush();
         Thread.sleep(500);

         _con.getOutputStream().write(data);
         _con.getOutputStream().flush();
         Thread.sleep(500);

         _con.getOutputStream().write(data);
         _con.getOutputStream().flush();
         Thread.sleep(500);

         _con.getOutputStream().write(bBlock);
         _con.getOutputStream().flush();
         Thread.sleep(500);

         _con.getOutputStream().write(bBlock);
         _con.getOutputStream().flush();
      }
   }

	/**
	 * Rebuilds _paramList from the loaded header. Which entries exist depends on header version,
	 * app version, instrument type, installed and used channel counts, and each channel's sensor
	 * type. Entries add themselves on construction, so the creation order here is the row order of
	 * every dialog. Must run after each load of _evt.
	 */
	void setupParamsToEdit()
	{
		 _newK2Header = false;
		 if ((_evt.getHeaderVersion() == AltusParms.K2)
		 ||  (_evt.getHeaderVersion() == AltusParms.MTW))
			_newK2Header = true;

		 /*
		  * Older headers (and Etna) use header version 130 or below
		  */
		 _isOldOrEtna = false;
		 if (_evt.getHeaderVersion() <= AltusParms.ETNA)
			 _isOldOrEtna = true;

		 // Replaced before any entry is created, because the ClassedParameter constructor appends
		 // to whatever list this field holds.
		 _paramList = new Vector();

		/* STATION */

		 new ClassedParameter(CAT_STATION, STATION_ID, TYPE_STRING, "STAID", "Station ID", "Station ID string").
			stringLimits(0, 4);

		 new ClassedParameter(CAT_STATION, SITE_ID, TYPE_STRING, "SITEID", "Site ID", "Site ID descriptive string").
			stringLimits(0, 16);

		 // Used channels may range from 1 to the installed count; setInteger then resets the
		 // channel selection to the first N channels.
		 new ClassedParameter(CAT_STATION, USED_CHANNELS, TYPE_INTEGER, "USEDCH", "Used Channels", "Number of channels selected").
			intLimits(1, _evt.getInstalledChan());

		 new ClassedParameter(CAT_STATION, LATITUDE, TYPE_DOUBLE, "LATITUDE","Latitude", "Latitude of station in degrees north").
			doubleLimits(-90.0, 90.0, 4);

		 new ClassedParameter(CAT_STATION, LONGITUDE, TYPE_DOUBLE, "LONGITUDE","Longitude", "Longitude of station in degrees east").
			doubleLimits(-180.0, 180.0, 4);

		 new ClassedParameter(CAT_STATION, ELEVATION, TYPE_INTEGER, "ELEVATION","Elevation", "Elevation of station in meters").
			intLimits(-32000, 32000);

		 // Dynamic packet sizing appears from app version 299; from version 302 a third option
		 // with code 2 is offered.
		 if (_evt.getAppVersion() >= 299)
		 {
			 ClassedParameter bp = new ClassedParameter(CAT_STATION, BUF256, TYPE_CHOICE, "BUF256", "Dynamic Packet sizing",
				 "Dynamic packet sizing allows automatic sizing of packets for " +
				 "block file transfers to maximize transmission speed. If disabled, " +
				 "packets are fixed at 256 bytes.");
			if (_evt.getAppVersion() >= 302)
			{
				bp.newChoice(0, "Dynamic 2048");
				bp.newChoice(1, "Fixed 256");
				bp.newChoice(2, "Dynamic 4096");
			}
			else
			{
				bp.newChoice(0, "Dynamic 2048");
				bp.newChoice(1, "Fixed 256");
			}
		 }
		 ClassedParameter cPar = new ClassedParameter(CAT_STATION, IRIG_TYPE, TYPE_CHOICE, "IRIG_TYPE","IRIG Type", "IRIG type generated by the recorder");
		 cPar.newChoice(1, "IRIG-E");
		 cPar.newChoice(2, "IRIG-H");

		 new ClassedParameter(CAT_STATION, COMMENT, TYPE_STRING, "COMMENT","Comment", "Comment string").
			stringLimits(0, 32);

		 // The user codes are integer rows but call stringLimits. That writes the same
		 // _iLimitLo/_iLimitHi fields as intLimits, so editParamList treats -32767..32767 as their
		 // integer range.
		 new ClassedParameter(CAT_STATION, USERCODE1, TYPE_INTEGER, "USERCODE1","User Code 1", "User code").
			stringLimits(-32767, 32767);

		 new ClassedParameter(CAT_STATION, USERCODE2, TYPE_INTEGER, "USERCODE2","User Code 2", "User code").
			stringLimits(-32767, 32767);

		 new ClassedParameter(CAT_STATION, USERCODE3, TYPE_INTEGER, "USERCODE3","User Code 3", "User code").
			stringLimits(-32767, 32767);

		 new ClassedParameter(CAT_STATION, USERCODE4, TYPE_INTEGER, "USERCODE4","User Code 4", "User code").
			stringLimits(-32767, 32767);

		 new ClassedParameter(CAT_TIMING, UTCOFFSET, TYPE_DOUBLE, "UTCOFFSET","UTC Offset", "UTC Offset (hours relative to UTC)").
			doubleLimits(-24.0, 24.0, 2);

		 new ClassedParameter(CAT_TIMING, GPSONINTERVAL, TYPE_INTEGER, "GPSINTERV","GPS Power On Interval", "GPS power on interval (minutes). 0 means always on if GPS max duration set greater than zero").
			intLimits(0, 255);

		 new ClassedParameter(CAT_TIMING, GPSMAXDURATION, TYPE_INTEGER, "GPSMAXDUR","GPS Max. Power On Duration", "GPS maximum power on duration (minutes). 0 means always off").
			intLimits(0, 255);

		if (_evt.getAppVersion() >= 288)
		{
			cPar = new ClassedParameter(CAT_TIMING, GPS_MODE, TYPE_CHOICE, "GPS_MODE", "GPS Mode",
				"GPS operatonal mode");
			cPar.newChoice(0, "Free Field");
			cPar.newChoice(1, "Master");
			cPar.newChoice(2, "Slave");
		}

		/* MODEM  */

		 new ClassedParameter(CAT_MODEM, -1, TYPE_SEPARATOR, null, "Auto Call / Answer", null);

		 new ClassedParameter(CAT_MODEM, AUTO_ANSWER, TYPE_BOOLEAN, "AUTO_ANSWER", "Auto-Answer Mode",
			"Auto-Answer mode. When enabled, the unit will enter ANSWER mode " +
			"after booting, or after 5 minutes of inactivity");
		// Complete Call is offered only from app version 287; older headers get no row, so the
		// setting is not written.
		if (_evt.getAppVersion() >= 287)
			new ClassedParameter(CAT_MODEM, COMPLETE_CALL, TYPE_BOOLEAN, "COMPLETE_CALL", "Complete Call Required",
				"Complete call required. When enabled, call must be terminated " +
				"with the ANSWER command or the recorder will assume the call " +
				"failed and will call back");

		 new ClassedParameter(CAT_MODEM, -1, TYPE_SEPARATOR, null, "Call Out Reasons - Call If:", null);

		 new ClassedParameter(CAT_MODEM, CALL_EVENT, TYPE_BOOLEAN, "CALL_EVENT", "Event Detected",
			"Call out when event detected (unit is triggered)");

		 new ClassedParameter(CAT_MODEM, CALL_BATTERY, TYPE_BOOLEAN, "CALL_BATTERY", "Battery Low",
			"Call out when battery voltage low");

		 new ClassedParameter(CAT_MODEM, CALL_ACLOSS, TYPE_BOOLEAN, "CALL_ACLOSS", "Loss of AC Power",
			"Call out when AC input lost and battery no longer charging");

		 new ClassedParameter(CAT_MODEM, CALL_GPSLOSS, TYPE_BOOLEAN, "CALL_GPSLOSS", "GPS Failed to Lock",
			"Call out when GPS failed to obtain a lock");

		 new ClassedParameter(CAT_MODEM, CALL_HITEMP, TYPE_BOOLEAN, "CALL_HITEMP", "Extreme Temperature",
			"Call out when internal recorder temperatures are very high or very low");

		 new ClassedParameter(CAT_MODEM, CALL_ALARM, TYPE_BOOLEAN, "CALL_ALARM", "Alarm Level Exceeded",
			"Call out when alarm threshold is exceeded");

		 new ClassedParameter(CAT_MODEM, -1, TYPE_SEPARATOR, null, "Daily Checkin Parameters", null);

		 new ClassedParameter(CAT_MODEM, CALL_DAILY, TYPE_BOOLEAN, "CALL_DAILY", "Daily Checkin", "Call out when the specified time arrives");

		 // Length limits 3 to 5 cover texts from "9:5" to "23:59", which setString parses as hours
		 // and minutes.
		 new ClassedParameter(CAT_MODEM, DAILYCKITIME, TYPE_STRING, "DAILYCKITIME", "at Time", "Daily checkin time of day (00:00 - 23:59)").
			stringLimits(3, 5);

		 new ClassedParameter(CAT_MODEM, DAILYCKIDAYS, TYPE_INTEGER, "DAILYCKIDAYS", "Interval (days)", "Daily checkin interval (0=Daily, 1=Skip one day)").
			intLimits(0, 15);

		 new ClassedParameter(CAT_MODEM, -1, TYPE_SEPARATOR, null, "Modem Setup", null);

		 new ClassedParameter(CAT_MODEM, MODEM_INIT, TYPE_STRING, "MODEM_INIT", "Modem Initialization",
			"Modem initialization string. Default is AT&FE0&C1S0=1&W").
			stringLimits(1, 63);

		 new ClassedParameter(CAT_MODEM, MODEM_PREFIX, TYPE_STRING, "MODEM_PREFIX", "Dialing Prefix",
			"Dialing prefix string - Sent to modem before the phone number. Default is ATDT").
			stringLimits(1, 15);

		 new ClassedParameter(CAT_MODEM, MODEM_SUFFIX, TYPE_STRING, "MODEM_SUFFIX", "Dialing Suffix",
			"Dialing suffix string - Sent to modem after the phone number. Default is no suffix").
			stringLimits(0, 15);

		 new ClassedParameter(CAT_MODEM, MODEM_HANGUP, TYPE_STRING, "MODEM_HANGUP", "Hangup Command",
			"Hangup command string - Sent to modem to cause hangup. Default is ATH0").
			stringLimits(1, 15);

		 new ClassedParameter(CAT_MODEM, MODEM_PHONE1, TYPE_STRING, "MODEM_PHONE1", "Primary Phone Number",
			"Primary phone number to dial. Default is none").
			stringLimits(0, 23);

		 new ClassedParameter(CAT_MODEM, MODEM_PHONE2, TYPE_STRING, "MODEM_PHONE2", "Secondary Phone Number",
			"Secondary phone number to dial. Default is none").
			stringLimits(0, 23);

		 new ClassedParameter(CAT_MODEM, MODEM_WAIT, TYPE_INTEGER, "MODEM_WAIT", "Wait for Connection",
			"Time to wait for connection after dialing (seconds). Default is 45").
			intLimits(0, 255);

		 new ClassedParameter(CAT_MODEM, MODEM_PAUSE, TYPE_INTEGER, "MODEM_PAUSE", "Pause Between Calls",
			"Time to pause between call attempts (seconds). 0=Random. Default is 10").
			intLimits(0, 255);

		 new ClassedParameter(CAT_MODEM, MODEM_MAXDIALS, TYPE_INTEGER, "MODEM_MAXDIALS", "Max. Dial Attempts",
			"Maximum number of dialing attempts. Default is 10").
			intLimits(0, 255);

		// Modem Extend Call appears only from app version 286.
		if (_evt.getAppVersion() >= 286)
		{
			new ClassedParameter(CAT_MODEM, MODEM_EXTEND, TYPE_INTEGER, "MODEM_EXTEND", "Modem Extend Call",
				"Set in minutes. Greatly extends call attempts by doubling MODEM PAUSE " +
				"until this value is reached. Treats one of these sequences as one dial " +
				"attempt. Default is 0 (unused)").
				intLimits(0, 254);
		}

		/*
		 * Channel Selects
		 */

		for (int ix = 0; ix < _evt.getInstalledChan(); ix++)
		{
			// One checkbox per installed channel, not just per used channel. channelIndex turns
			// the names into CHAN_SELECT.1, CHAN_SELECT.2 and so on, keeping them distinct in the
			// Parameters map.
			new ClassedParameter(CAT_CHANSELECT, CHAN_SELECT, TYPE_BOOLEAN, "CHAN_SELECT", "Ch " + (ix+1), "" +
				"Channel selection for recording").
				channelIndex(ix);
         	}

		if (_evt.getAppVersion() >= 260)
		{
			new ClassedParameter(CAT_CHANSELECT, -1, TYPE_SEPARATOR, null, "Channel Mapping", null);

			// A triax row exists only for complete groups of three: with 8 installed channels the
			// groups start at 0 and 3, and channels 7 and 8 get no row.
			for (int ix = 0; ((ix + 2) < _evt.getInstalledChan()); ix += 3)
			{
				cPar = new ClassedParameter(CAT_CHANSELECT, TRIAX_MAPPING, TYPE_CHOICE, "CHAN_MAPPING", "Ch " + (ix+1) + "-" + (ix+3),
											"Channel mapping selection for triax. 1:1 is no mapping, " +
											"XYZ<--LVT makes an LVT sensor look like XYZ, " +
											"LVT<--XYZ makes an XYZ sensor looks like LVT, " +
											"or OTHER");
				cPar.newChoice(0, "Direct 1:1 mapping");
				cPar.newChoice(1, "XYZ <-- LVT");
				cPar.newChoice(2, "LVT <-- XYZ");
				cPar.newChoice(3, "Other");
				cPar.channelIndex(ix);
			}
		}

		/*
		 * Channel Types & Coords
		 */
		for (int ix = 0; ix < _evt.getUsedChannels(); ix++)
		{
			// For each used channel: a title row, then mostly read-only sensor rows, then the
			// editable ID, codes, alarm, trigger choices and position rows.
			new ClassedParameter(CAT_CHANNELS, -1, TYPE_SEPARATOR, null, "Channel " + (ix+1), null);

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_SENSORTYPE, TYPE_STRING, "CHAN_SENSORTYPE", "Sensor Type",
										"Sensor type. This is sensor specific and is changed as " +
										"part of the sensor parameters");
			cPar.channelIndex(ix);
			cPar.readOnly();

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_SENSORSN, TYPE_INTEGER, "CHAN_SENSORSN", "Sensor SN",
										"Sensor serial number. This is sensor specific and is changed as " +
										"part of the sensor parameters");
			cPar.channelIndex(ix);
			cPar.readOnly();

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_FULLSCALE, TYPE_DOUBLE, "CHAN_FULLSCALE", "Full Scale",
										"Channel full scale value in volts. This is hardware related and is not changeable");
			cPar.doubleLimits(0.01, 100, 1);
			cPar.channelIndex(ix);
			cPar.readOnly();

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_SENSITIVITY, TYPE_DOUBLE, "CHAN_SENSITIVITY", "Sensitivity",
										"Sensor sensitivity, usually in volts/g. This is sensor specific " +
										"and is changed as part of the sensor parameters");
			cPar.doubleLimits(-5000.0, 5000.0, 3);
			cPar.channelIndex(ix);
			cPar.readOnly();

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_NATFREQ, TYPE_DOUBLE, "CHAN_NATFREQ", "Natural Frequency",
										"Sensor natural frequency, in Hz. This is sensor specific " +
										"and is changed as part of the sensor parameters");
			cPar.doubleLimits(0.0, 250.0, 4);
			cPar.channelIndex(ix);
			cPar.readOnly();

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_DAMPING, TYPE_DOUBLE, "CHAN_DAMPING", "Damping",
										"Sensor damping. This is sensor specific and is changed as part " +
										"of the sensor parameters");
			cPar.doubleLimits(0.0, 1.0, 4);
			cPar.channelIndex(ix);
			cPar.readOnly();

			// Sensor type 32 adds three more read-only rows; the TX worker's cha sens command
			// tests the same value to decide its extra fields.
			if (_evt.getSensorType(ix) == 32)
			{
				cPar = new ClassedParameter(CAT_CHANNELS, CHAN_EPICALCOIL, TYPE_DOUBLE, "CHAN_EPICALCOIL", "Cal Coil Sensitivity",
											"EpiSensor cal coil sensitivity in g/volt. This is sensor specific and is changed as part " +
											"of the sensor parameters");
				cPar.doubleLimits(0.0, 1.0, 4);
				cPar.channelIndex(ix);
				cPar.readOnly();

				cPar = new ClassedParameter(CAT_CHANNELS, CHAN_EPIRANGE, TYPE_STRING, "CHAN_EPIRANGE", "Range Code",
											"EpiSensor range code. This is sensor specific and is changed as " +
											"part of the sensor parameters");
				cPar.channelIndex(ix);
				cPar.readOnly();

				cPar = new ClassedParameter(CAT_CHANNELS, CHAN_EPIGAIN, TYPE_STRING, "CHAN_EPIGAIN", "Sensor Gain",
											"EpiSensor sensor gain. This is sensor specific and is changed as " +
											"part of the sensor parameters.");
				cPar.channelIndex(ix);
				cPar.readOnly();
			}

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_GAIN, TYPE_INTEGER, "CHAN_GAIN", "Gain",
										"Channel gain. This is sensor specific and is changed as " +
										"part of the sensor parameters");
			cPar.channelIndex(ix);
			cPar.readOnly();

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_ID, TYPE_STRING, "CHAN_ID", "ID String", "Channel ID string");
			cPar.stringLimits(0, 4);
			cPar.channelIndex(ix);

			// Network and location codes appear only from app version 302.
			if (_evt.getAppVersion() >= 302)
			{
				cPar = new ClassedParameter(CAT_CHANNELS, CHAN_NETWORK, TYPE_STRING, "CHAN_NETWORK", "Network Code",
											"Channel specific network code string");
				cPar.stringLimits(0, 2);
				cPar.channelIndex(ix);

				cPar = new ClassedParameter(CAT_CHANNELS, CHAN_LOCATION, TYPE_STRING, "CHAN_LOCATION", "Location Code",
											"Channel specific location code string");
				cPar.stringLimits(0, 2);
				cPar.channelIndex(ix);
			}

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_ALARM, TYPE_DOUBLE, "CHAN_ALARM", "Alarm Trigger",
										"Channel alarm trigger level in % of full scale. Default is 2%");
			cPar.doubleLimits(0.01, 100.0, 3);
			cPar.channelIndex(ix);

			// Filter and trigger type rows exist for _newK2Header headers and for ETNA2_CODE
			// instruments from ETNA_STA_LTA on. The trigger type chosen here decides which rows
			// triggerParamsButton_actionPerformed builds for the channel.
			if (_newK2Header || 
			   (_evt.getRawInstrumentType() == AltusParms.ETNA2_CODE && _evt.getAppVersion()>=ETNA_STA_LTA))
			{
				cPar = new ClassedParameter(CAT_CHANNELS, FILTER_TYPE, TYPE_CHOICE, "FILTER_TYPE", "Trigger Filter",
											"Used to pre-filter data before the triggering. " +
											"Does not affect recorded samples.");
				cPar.newChoice(0, "IIR-A");
				cPar.newChoice(1, "Classic Strong Motion");
				cPar.newChoice(2, "IIR-C");
				cPar.channelIndex(ix);

				cPar = new ClassedParameter(CAT_CHANNELS, TRIGGER_TYPE, TYPE_CHOICE, "TRIGGER_TYPE", "Trigger Type",
											"Type of trigger used to determine channel trigger. " +
											"Does not affect recorded samples.");
				cPar.newChoice(0, "Threshold");
				cPar.newChoice(1, "STA/LTA");
				cPar.channelIndex(ix);
			}

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_RELNORTH, TYPE_INTEGER, "CHAN_RELNORTH", "North", "Sensor relative position north (meters)");
			cPar.intLimits(-32000, 32000);
			cPar.channelIndex(ix);

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_RELEAST, TYPE_INTEGER, "CHAN_RELEAST", "East", "Sensor relative position east (meters)");
			cPar.intLimits(-32000, 32000);
			cPar.channelIndex(ix);

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_RELUP, TYPE_INTEGER, "CHAN_RELUP", "Up", "Sensor relative position up (meters)");
			cPar.intLimits(-32000, 32000);
			cPar.channelIndex(ix);

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_RELALTI, TYPE_INTEGER, "CHAN_RELALTI", "Altitude", "Sensor relative altitude. zenith +90, horizontal 0, nadir -90");
			cPar.intLimits(-90, 90);
			cPar.channelIndex(ix);

			cPar = new ClassedParameter(CAT_CHANNELS, CHAN_RELAZIM, TYPE_INTEGER, "CHAN_RELAZIM", "Azimuth",
										"Sensor relative azimuth. Degrees, clockwise from north");
			cPar.intLimits(0, 360);
			cPar.channelIndex(ix);
		}

		/*
		 * Stream information, PreEvent, PostEvent, MinRuntime, storage, vote sources, thresholds
		 */
		new ClassedParameter(CAT_STREAMS, PRE_EVENT, TYPE_INTEGER, "PRE_EVENT","Pre-event", "Pre-event time, in seconds").
			intLimits(0, 65000);

		 new ClassedParameter(CAT_STREAMS, POST_EVENT, TYPE_INTEGER, "POST_EVENT","Post-event", "Post-event time, in seconds").
			intLimits(0, 65000);

		 new ClassedParameter(CAT_STREAMS, MIN_RUNTIME, TYPE_INTEGER, "MIN_RUNTIME","Min Run-Time", "Minimum event run time, in seconds").
			intLimits(0, 65000);

		 cPar = new ClassedParameter(CAT_STREAMS, PRIMARY_STORAGE, TYPE_CHOICE, "PRIMARY_STORAGE", "Primary Storage", "Primary storage drive");
		 cPar.newChoice(0, "PCMCIA A:");
		 cPar.newChoice(1, "PCMCIA B:");

		 cPar = new ClassedParameter(CAT_STREAMS, SECONDARY_STORAGE, TYPE_CHOICE, "SECONDARY_STORAGE", "Secondary Storage", "Secondary storage drive");
		 cPar.newChoice(0, "PCMCIA A:");
		 cPar.newChoice(1, "PCMCIA B:");

		 cPar = new ClassedParameter(CAT_STREAMS, SAMPLING_RATE, TYPE_CHOICE, "SAMPLING_RATE", "Sampling Rate", "Sampling rate for triggering, recording and/or streaming");
		// 20, 40 and 50 sps are offered only for headers that are not old or Etna and from app
		// version 254; 100, 200 and 250 sps are always offered.
		if (_isOldOrEtna == false)
		{
			if (_evt.getAppVersion() >= 254)
			{
				cPar.newChoice(20, 	"20 sps");
				cPar.newChoice(40, 	"40 sps");
				cPar.newChoice(50, 	"50 sps");
			}
		}
		 cPar.newChoice(100, "100 sps");
		 cPar.newChoice(200, "200 sps");
		 cPar.newChoice(250, "250 sps");

		 // The anti-alias filter choice exists only for _newK2Header headers.
		 if (_newK2Header)
		 {
			cPar = new ClassedParameter(CAT_STREAMS, ANTIALIAS_FILTER, TYPE_CHOICE, "ANTIALIAS_FILTER", "Final Anti-Alias Filter",
				"Final Anti-Alias filter applied to data");
			cPar.newChoice(0, "Non-causal");
			cPar.newChoice(1, "Causal");
		 }

		new ClassedParameter(CAT_STREAMS, -1, TYPE_SEPARATOR, null, "Trigger Vote Sources", null);

		 // One vote row per used channel; each is named CHAN_VOTES.n through channelIndex.
		 for (int ix = 0; ix < _evt.getUsedChannels(); ix++)
		 {
			cPar = new ClassedParameter(CAT_STREAMS, CHAN_VOTES, TYPE_INTEGER, "CHAN_VOTES", "Ch " + (ix+1), "Channel votes contributed toward triggering");
			cPar.intLimits(-10000, 10000);
			cPar.channelIndex(ix);
		 }

		 new ClassedParameter(CAT_STREAMS, KEYB_VOTES, TYPE_INTEGER, "KEYB_VOTES", "Keyboard", "Keyboard votes contributed toward triggering").
			intLimits(-10000, 10000);

		 new ClassedParameter(CAT_STREAMS, EXTERN_VOTES, TYPE_INTEGER, "EXTERN_VOTES", "External", "External votes contributed toward triggering").
			intLimits(-10000, 10000);

		new ClassedParameter(CAT_STREAMS, -1, TYPE_SEPARATOR, null, "Voting Thresholds", null);

		 new ClassedParameter(CAT_STREAMS, TRIG_WEIGHT, TYPE_INTEGER, "TRIG_WEIGHT", "Trigger Weight", "Total votes needed to trigger recording").
			intLimits(0, 10000);

		 new ClassedParameter(CAT_STREAMS, DETRIG_WEIGHT, TYPE_INTEGER, "DETRIG_WEIGHT", "Detrigger Weight", "Total votes needed to continue recording once the system has been triggered").
			intLimits(0, 10000);

		/*
		 * Serial Data Stream parameters
		 */

		 cPar = new ClassedParameter(CAT_SDS, SDS_MODE, TYPE_CHOICE, "SDS_MODE", "Mode",
									 "SDS transmission mode. 1=Automatic negative acknowledgement mode, " +
									 "2=Continuation packets periodically required, 3=Host driven transfer (request/reply)");
		 cPar.newChoice(1, "Mode 1");
		 cPar.newChoice(2, "Mode 2");
		 cPar.newChoice(3, "Mode 3");

		 /*
		  * Mode 2 continuation, only used if Mode 2 selected
		  */
		 new ClassedParameter(CAT_SDS, SDS_MODE2_CONT, TYPE_STRING, "SDS_MODE2_CONT", "Mode 2 Continuation",
							  "Mode 2 continuation interval. ONLY APPLIES if using mode 2, in which case " +
							  "continuation packets must be sent at least at the interval indicated in " +
							  "order to keep data flowing").
			stringLimits(1, 5);

		 /*
		  * Compressed data or not, if not compressed then 24 bit samples are transmitted
		  */
		 cPar = new ClassedParameter(CAT_SDS, SDS_FORMAT, TYPE_BOOLEAN, "SDS_FORMAT", "Compressed",
									 "Data format of SDS data stream - Uncompressed 24 bit samples or 16 bit difference compression");

		 /*
		  * Buffer size, in 16k blocks - 64 blocks = 1mb
		  */
		 new ClassedParameter(CAT_SDS, SDS_BUFFER, TYPE_INTEGER, "SDS_BUFFER", "Buffer Size",
							  "SDS Buffer file size in 16k blocks (64 blocks = 1mb)").
			intLimits(0, 65535);

		 // OFF is code 0. The low rates need a newer header and app version 290; 200 and 250 sps
		 // need version 290 on any header.
		 cPar = new ClassedParameter(CAT_SDS, SDS_SAMPLING, TYPE_CHOICE, "SDS_SAMPLING", "Transmit Sample Rate",
									 "Sampling rate for SDS transmission. Must be the same as for " +
									 "triggering and recording. Set to OFF to turn off streaming");
		 cPar.newChoice(0, "OFF");
		 if (_isOldOrEtna == false)
		 {
			if (_evt.getAppVersion() >= 290)
			{
				cPar.newChoice(20, "20 sps");
				cPar.newChoice(40, "40 sps");
				cPar.newChoice(50, "50 sps");
			}
		 }
		 cPar.newChoice(100, "100 sps");
		if (_evt.getAppVersion() >= 290)
		{
			cPar.newChoice(200, "200 sps");
			cPar.newChoice(250, "250 sps");
		}

		 new ClassedParameter(CAT_SDS, -1, TYPE_SEPARATOR, null, "Streamed Channels (Limit 6)", null);

		 for (int ix = 0; ix < _evt.getUsedChannels(); ix++)
		 {
			cPar = new ClassedParameter(CAT_SDS, SDS_CHAN_SELECT, TYPE_BOOLEAN, "SDS_CHAN_SELECT", "Ch " + (ix+1), "Streamed channels (a total of any 6 channels allowed)");
			cPar.channelIndex(ix);
		 }


		/*
		 * DFS parameters
		 */

		 new ClassedParameter(CAT_DFS, DFS_SAMPLE_RATE, TYPE_INTEGER, "DFS_SAMPLE_RATE", "System SPS",
			 "System sample rate. Must be 100 or 200 in order to use DFS").readOnly();

		 cPar = new ClassedParameter(CAT_DFS, DFS_PROTOCOL, TYPE_CHOICE, "DFS_PROTOCOL", "Protocol",
									 "DFS Protocol. CRLF protocol is limited to 3 channels only, " +
									 "KMI 20Hz can be used on all channels");
		 cPar.newChoice(0, "CRLF: 16-bit (up to 3 channels)");
		 cPar.newChoice(1, "KMI 20Hz");

		 cPar = new ClassedParameter(CAT_DFS, DFS_BAUDRATE, TYPE_CHOICE, "DFS_BAUDRATE", "Baud Rate",
									 "DFS Baud Rate. Select between available baud rates or OFF");
		 cPar.newChoice(0, "OFF");
		 cPar.newChoice(1, "4800");
		 cPar.newChoice(2, "9600");
		 cPar.newChoice(3, "19200");

		// Decimation is offered only for old or Etna headers from app version 266.
		if ((_isOldOrEtna == true) && (_evt.getAppVersion() >= 266))
		{
			cPar = new ClassedParameter(CAT_DFS, DFS_DECIMATION, TYPE_CHOICE, "DFS_DECIMATION", "100Hz Decimation",
										"100Hz decimation. 1:1 is no decimation, 1:2 filters and " +
										"decimates output by 2 (50Hz). Only applies to CRLF format " +
										"at a base sample rate of 100Hz");
			cPar.newChoice(0, "1:1 (no decimation)");
			cPar.newChoice(1, "1:2 (100Hz becomes 50Hz)");
		}

		 new ClassedParameter(CAT_DFS, -1, TYPE_SEPARATOR, null, "DFS Channels", null);

		 for (int ix = 0; ix < _evt.getUsedChannels(); ix++)
		 {
			cPar = new ClassedParameter(CAT_DFS, DFS_CHAN_SELECT, TYPE_BOOLEAN, "DFS_CHAN_SELECT", "Ch " + (ix+1), "DFS channels (3 channels max for CRLF protocol)");
			cPar.channelIndex(ix);
		 }



		// Channel mapping rows: each complete triax group gets a title, then one choice per
		// recorded channel listing the group's physical channels plain (i..i+2) and inverted
		// (i+128..i+130). For the group starting at 3, the codes are 3, 131, 4, 132, 5 and 133.
		if (_evt.getAppVersion() >= 260)	{
			int channel = 0;
			for (int i=0;((i+2)<_evt.getInstalledChan());i+=3)		{
				new ClassedParameter(CAT_MAPPING, -1, TYPE_SEPARATOR, null, "Ch " + (i+1) + "-" + (i+3), null).
					channelIndex(i);
				for (channel = i; (channel < i+3); channel++)		{
					cPar = new ClassedParameter(CAT_MAPPING, CHAN_MAPPING, TYPE_CHOICE, "CHAN_MAPPING",
						"Recorded Ch " + (channel+1), "Physical mapping of recorded channels. Select physical channel and " +
						"orientation from the pulldown list");
					cPar.newChoice(i, "Physical Ch " + (i+1));
					cPar.newChoice(i+128, "Physical Ch " + (i+1) + " - Inverted");
					cPar.newChoice(i+1,   "Physical Ch " + (i+2));
					cPar.newChoice(i+129, "Physical Ch " + (i+2) + " - Inverted");
					cPar.newChoice(i+2, "Physical Ch " + (i+3));
					cPar.newChoice(i+130, "Physical Ch " + (i+3) + " - Inverted");
					cPar.channelIndex(channel);
				}
			}
		}
	}  /* End of SetupParamsToEdit  */

   /**
    * Saves the current header to a .par file, asking before overwriting an existing file.
    */
   void toFileButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         JFileChooser chooser = new JFileChooser(".");
         chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         chooser.setDialogTitle(Language.translate("Save to an Altus parameter file"));
         chooser.setFileFilter(new ExtFileFilter(".par"));

         if (chooser.showSaveDialog(self) != JFileChooser.APPROVE_OPTION)
            return;

         String fileName = chooser.getSelectedFile().getPath();
         if (!fileName.toLowerCase().endsWith(".par"))
            fileName += ".par";
         File f = new File(fileName);
         if (f.isFile())
         {
            if (!GUI.getYesNo(fileName + " " + Language.translate("exists on destination: Overwrite?"),
               Language.translate("Overwrite?")))
            {
               return;
            }
         }
         try
         {
            FileOutputStream out = new FileOutputStream(fileName);
            try
            {
               // Writes exactly getHeaderSize bytes produced by storeHeader, the form
               // fromFileButton_actionPerformed reads back.
               byte[] eventData = new byte[_evt.getHeaderSize()];
               _evt.storeHeader(eventData);
               out.write(eventData);
            }
            finally
            {
               out.close();
            }
            // A successful save clears the change marker; a failed write leaves it set, so the
            // exit prompt still appears.
            clearAllChanges();
         }
         catch (IOException e1)
         {
            GUI.error(Language.translate("Unable to write parameter file") + ": " + fileName + " - " + e1);
         }
      }
      else
      {
         GUI.error(Language.translate("You must read parameters first before you can save them"));
      }
   }

   /**
    * Sends the edited parameters to the recorder on the worker threads; it returns at once, and
    * progress and errors are reported by the workers.
    */
   void toRecorderButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         if (_con == null)
         {
            GUI.error(Language.translate("Data connection not available"));
         }
         else
         {
            if (_digitizerRxWorker == null)
            {
               _digitizerRxWorker = new DigitizerRxWorker(this);
               _digitizerRxWorker.setName("RXWorker");
            }
            if (_digitizerTxWorker == null)
            {
               _digitizerTxWorker = new DigitizerTxWorker(this);
               _digitizerTxWorker.setName("TXWorker");
            }

            // Cleared first because the TX worker's THR_WAITSTAT treats any non-null _stat as the
            // reply to its request.
            _stat = null;
            toRecorderStates();
            startNewWorkers();
         }
      }
      else
         readFirst();
   }

   /**
    * The workers' first states for To Recorder, set before new workers start: a status request.
    */
   void toRecorderStates()
   {
      // From here the TX worker asks for status, turns acquisition off if it was on, sends the
      // header, and turns acquisition back on. The RX worker starts by waiting for the STATUS
      // reply.
      _digitizerRxWorker.initialState(THR_GETSTATUS);
      _digitizerTxWorker.initialState(THR_GETSTATUS);
   }

   void readFirst()
   {
      GUI.error(Language.translate("You must read parameters first before you can edit them"));
   }

   /**
    * Checks that recorded channels chan..chan+2 map, ignoring the inversion bit 128, onto exactly
    * the physical channels chan..chan+2. For chan 3, mappings 3, 132, 5 reduce to 3, 4, 5 and
    * pass. Mappings 3, 3, 5 leave offset 1 unfound, so the group is reset to direct 3, 4, 5 and
    * the message is returned for the caller to show.
    */
   private String validateChannelMapping(int chan)
   {
      String errMsg = null;
      boolean allZero = true;
      boolean found[] = {false, false, false};
      for (int ix = chan; ix < chan + 3; ix++)
      {
         int physCheck = _evt.getChannelPhysicalMapping(ix)&0x7f;
         if (physCheck != 0)
            allZero = false;
         int rec = physCheck - chan;
         if ((rec >= 0) && (rec <= 2))
            found[rec] = true;
      }
      if ((found[0] == false) || (found[1] == false) || (found[2] == false))
         errMsg = Language.translate("Invalid channel mapping for triax") + " " + (chan+1) + "-" +
                  (chan+3) + " - " + Language.translate("Resetting mapping");
      if (allZero || (errMsg != null))
      {
         _evt.setChannelPhysicalMapping(chan, chan);
         _evt.setChannelPhysicalMapping(chan+1, chan+1);
         _evt.setChannelPhysicalMapping(chan+2, chan+2);
      }
      return errMsg;
   }

   /**
    * Every category button follows this pattern: without loaded parameters it calls readFirst;
    * otherwise it runs editParamList for its category and marks unsaved changes when the dialog
    * was accepted.
    */
   void stationParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         boolean changed = editParamList(CAT_STATION, Language.translate("Station Parameters"));
         if (changed)
            setChanges(stationParamsButton);
      }
      else
         readFirst();
   }

   void channelSelectButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         boolean changed = editParamList(CAT_CHANSELECT, Language.translate("Channel Select"));
         if (changed)
         {
            // Used channels is recounted from the bitmap over all installed channels: bitmap
            // 0b1011 with 4 installed channels gives 3. Entries created per used channel keep the
            // count from the last setupParamsToEdit call.
            int count = 0;
            int bitmap = _evt.getHeaderChannelBitmap();
            for (int ix = 0; ix < _evt.getInstalledChan(); ix++)
            {
               if ((bitmap & (1 << ix)) != 0)
                  count++;
            }
            _evt.setUsedChannels(count);
            setChanges(channelSelectButton);
         }
      }
      else
         readFirst();
   }

   void mappingSelectButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         // Channel mapping needs app version 260, the same threshold setupParamsToEdit uses to
         // create the CAT_MAPPING entries.
         if (_evt.getAppVersion() >= 260)
         {
            boolean changed = editParamList(CAT_MAPPING, Language.translate("Channel Mapping"));
            if (changed)
               setChanges(mappingSelectButton);
         }
         else
         {
            GUI.error(Language.translate("This instrument does not support Channel Mapping"));
         }
      }
      else
         readFirst();
   }

   void triggerParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
	int ix = 0;
	boolean doAgain = true;
	// Removes every old CAT_TRIGINFO entry, restarting the scan after each removal because
	// removing shifts the later indexes.
	while (doAgain)
	{
	    doAgain = false;
	    for (ix = 0; ix < _paramList.size(); ix++)
	    {
		ClassedParameter cParam = (ClassedParameter)_paramList.get(ix);
		if (cParam._category == CAT_TRIGINFO)
		{
		    _paramList.remove(ix);
		    doAgain = true;
		    break;
		}
	    }
	}

	ClassedParameter cPar;

	// Rebuilt on every click, so the rows follow each channel's current trigger type. Type 0 gets
	// trigger and detrigger percent rows; any other type gets the four STA/LTA lists. STA length
	// and trigger ratio codes are the shown value times 10, and detrigger codes are the percentage
	// itself.
	for (int i = 0; i < _evt.getUsedChannels(); i++)
	{
	    new ClassedParameter(CAT_TRIGINFO, -1, TYPE_SEPARATOR, null, "Channel " + (i+1), null);

	    if (_evt.getTriggerType(i) == 0)
	    {
		cPar = new ClassedParameter(CAT_TRIGINFO, CHAN_THR_TRIG, TYPE_DOUBLE, "CHAN_THR_TRIG", "Threshold Trigger",
		"Channel trigger threshold in % of full scale. Default is 2%");
		cPar.doubleLimits(0.01, 100.0, 3);
		cPar.channelIndex(i);

		cPar = new ClassedParameter(CAT_TRIGINFO, CHAN_THR_DETRIG, TYPE_DOUBLE, "CHAN_THR_DETRIG", "Threshold Detrigger",
		"Channel de-trigger threshold in % of full scale. Default is 2%");
		cPar.doubleLimits(0.01, 100.0, 3);
		cPar.channelIndex(i);
	    }
	    else
	    {
		cPar = new ClassedParameter(CAT_TRIGINFO, STA_LENGTH, TYPE_CHOICE, "STA_LENGTH", "STA Length",
		"STA Length in seconds");
		cPar.newChoice(1, "0.1");
		cPar.newChoice(2, "0.2");
		cPar.newChoice(3, "0.3");
		cPar.newChoice(4, "0.4");
		cPar.newChoice(5, "0.5");
		cPar.newChoice(6, "0.6");
		cPar.newChoice(8, "0.8");
		cPar.newChoice(10, "1.0");
		cPar.newChoice(12, "1.2");
		cPar.newChoice(14, "1.4");
		cPar.newChoice(16, "1.6");
		cPar.newChoice(18, "1.8");
		cPar.newChoice(20, "2.0");
		cPar.newChoice(25, "2.5");
		cPar.newChoice(30, "3.0");
		cPar.newChoice(50, "5.0");
		cPar.newChoice(100, "10.0");
		cPar.channelIndex(i);

		cPar = new ClassedParameter(CAT_TRIGINFO, LTA_LENGTH, TYPE_CHOICE, "LTA_LENGTH", "LTA Length",
                 "LTA Length in seconds");
		cPar.newChoice(20, "20");
		cPar.newChoice(30, "30");
		cPar.newChoice(40, "40");
		cPar.newChoice(50, "50");
		cPar.newChoice(60, "60");
		cPar.newChoice(80, "80");
		cPar.newChoice(100, "100");
		cPar.newChoice(120, "120");
		cPar.channelIndex(i);

		cPar = new ClassedParameter(CAT_TRIGINFO, STALTA_TRIG_RATIO, TYPE_CHOICE,
					    "STALTA_TRIG_RATIO", "STA/LTA Trigger Ratio",
					    "STA/LTA trigger ratio");
		cPar.newChoice(15, "1.5");
		cPar.newChoice(20, "2");
		cPar.newChoice(30, "3");
		cPar.newChoice(40, "4");
		cPar.newChoice(60, "6");
		cPar.newChoice(80, "8");
		cPar.newChoice(100, "10");
		cPar.newChoice(200, "20");
		cPar.newChoice(300, "30");
		cPar.newChoice(400, "40");
		cPar.newChoice(600, "60");
		cPar.newChoice(1000, "100");
		cPar.channelIndex(i);

		cPar = new ClassedParameter(CAT_TRIGINFO, STALTA_DETRIG_RATIO, TYPE_CHOICE,
					    "STALTA_DETRIG_RATIO", "STA/LTA Detrigger Ratio",
					    "STA/LTA detrigger percentage, a percentage of the trigger ratio");
		cPar.newChoice(10, "10%");
		cPar.newChoice(15, "15%");
		cPar.newChoice(20, "20%");
		cPar.newChoice(40, "40%");
		cPar.newChoice(60, "60%");
		cPar.newChoice(100, "100%");
		cPar.channelIndex(i);
	    }
	}

        // The new CAT_TRIGINFO entries were appended at the end of _paramList, so this dialog
        // lists them in the order just created.
        boolean changed = editParamList(CAT_TRIGINFO, Language.translate("Trigger Levels"));
         if (changed)
            setChanges(triggerParamsButton);
      }
      else
         readFirst();
   }

   void timingParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         boolean changed = editParamList(CAT_TIMING, Language.translate("Timing Parameters"));
         if (changed)
            setChanges(timingParamsButton);
      }
      else
         readFirst();
   }

   void streamsParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         boolean changed = editParamList(CAT_STREAMS, Language.translate("Stream Parameters"));
         if (changed)
            setChanges(streamsParamsButton);
      }
      else
         readFirst();
   }

   void digFldStationParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         boolean changed = editParamList(CAT_DFS, Language.translate("Digital Field Station Parameters"));
         if (changed)
         {
            // Checks run only when DFS is on (baud rate code above 0) and some channel is
            // selected. Under protocol 0 each selected channel after the third is deselected while
            // counting continues: selecting channels 1, 2, 4 and 5 keeps 1, 2 and 4, drops 5, and
            // reports the error because the count is 4.
            if ((_evt.getDFSBaudRate() > 0) && (_evt.getDFSChannelMap() != 0))
            {
               if ((_evt.getSampleRate() != 100) && (_evt.getSampleRate() != 200))
                  GUI.warning(Language.translate("To use DFS, recording sample rate must be 100 or 200!"));
               int count = 0;
               int bitmap = _evt.getDFSChannelMap();
               for (int ix = 0; ix < _evt.getUsedChannels(); ix++)
               {
                  if ((bitmap & (1 << ix)) != 0)
                  {
                     if ((_evt.getDFSProtocol() == 0) && (count >= 3))
                        _evt.channelIsDFSEnabled(false, ix);
                     count++;
                  }
               }
               if ((_evt.getDFSProtocol() == 0) && (count > 3))
                  GUI.error(Language.translate("Only 3 channels supported in DFS CRLF protocol!"));
            }
            setChanges(digFldStationParamsButton);
         }
      }
      else
         readFirst();
   }

   void serialDataParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         // SDS requires app version 242 or a _newK2Header header.
         if ((_evt.getAppVersion() < 242) && (_newK2Header == false))
         {
            GUI.error(Language.translate("This instrument does not support SDS"));
         }
         else
         {
            boolean changed = editParamList(CAT_SDS, Language.translate("Serial Data Streams Parameters"));
            if (changed)
            {
               if ((_evt.getSDSSampleRate() > 0) && (_evt.getSampleRate() != _evt.getSDSSampleRate()))
                  GUI.warning(Language.translate("Recording sample rate MUST MATCH the SDS sample rate, or streaming will be disabled!"));
               // At most six streamed channels are kept; from the seventh selected channel on,
               // each is deselected, and the count still reaches the error message.
               int count = 0;
               int bitmap = _evt.getSDSChannelMap();
               for (int ix = 0; ix < _evt.getUsedChannels(); ix++)
               {
                  if ((bitmap & (1 << ix)) != 0)
                  {
                     if (count >= 6)
                        _evt.channelIsSDSEnabled(false, ix);
                     count++;
                  }
               }
               if (count > 6)
                  GUI.error(Language.translate("Only 6 channels can be streamed!"));
               setChanges(serialDataParamsButton);
            }
         }
      }
      else
         readFirst();
   }

   void modemParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         boolean changed = editParamList(CAT_MODEM, Language.translate("Modem Parameters"));
         if (changed)
            setChanges(modemParamsButton);
      }
      else
         readFirst();
   }

   void channelParamsButton_actionPerformed(ActionEvent e)
   {
      if (_evt != null)
      {
         boolean changed = editParamList(CAT_CHANNELS, Language.translate("Channel Parameters"));
         if (changed)
            setChanges(channelParamsButton);
      }
      else
         readFirst();
   }

   /**
    * Blocks the calling thread on _exitSync until exitDlg calls notifyAll after disposing, or
    * until the thread is interrupted.
    */
   public void waitFor()
   {
      synchronized(_exitSync)
      {
         try
         {
            _exitSync.wait();
         }
         catch (InterruptedException ex){}
      }
   }

   void this_windowClosing(WindowEvent e)
   {
      exitDlg(false);
   }

   void closeButton_actionPerformed(ActionEvent e)
   {
      exitDlg(false);
   }

   /**
    * Shuts down the dialog.  But check first if any
    * changes are unsaved.
    */
   public void exitDlg(boolean force)
   {
      // Called before the re-entry check, so a repeated close still clears the floater.
      rxtxMsg(null);
      if (_exiting)
         return;
      _exiting = true;
      synchronized(_exitSync)
      {
         // When the user declines to discard, _exiting is reset so a later close can run again.
         if (_changesMade && !force)		// force skips the unsaved-changes prompt
         {
            if (!GUI.getYesNo(Language.translate("Exit without saving changes?"),
                              Language.translate("Discard?")))
            {
               _exiting = false;
               return;
            }
         }
         // The workers' interrupt sets their _done flag and wakes any sleep, so their loops end;
         // the dialog does not wait for them to finish.
         if (_digitizerRxWorker != null)
            _digitizerRxWorker.interrupt();
         if (_digitizerTxWorker != null)
            _digitizerTxWorker.interrupt();

         if (_evt != null)
         {
            _evt.cleanupBeforeExit();
            _evt = null;
         }

         this.setVisible(false);
         this.dispose();
         // Wakes any thread blocked in waitFor, now that the dialog is hidden and disposed.
         _exitSync.notifyAll();
      }
      _exiting = false;
   }

   /**
    * Marks unsaved changes for the label and for the prompts in the load and exit paths; the
    * button argument is not read.
    */
   void setChanges(JButton butt)
   {
      changeStatus.setText(Language.translate("Unsaved changes made"));
      _changesMade = true;
   }

   void clearAllChanges()
   {
      changeStatus.setText(" ");
      _changesMade = false;
   }

   /**
    * Routes the window's close box to this_windowClosing, which calls exitDlg without force, so
    * unsaved changes are prompted.
    */
   static class ParamEditDlg_windowAdapter extends WindowAdapter
   {
      private ParamEditDlg adaptee;
      private final ParamEditDlg owner;

      ParamEditDlg_windowAdapter(ParamEditDlg owner, ParamEditDlg adaptee)
      {
         this.owner = owner;
         this.adaptee = adaptee;
      }

      public void windowClosing(WindowEvent e)
      {
         adaptee.this_windowClosing(e);
      }
   }

   /**
    * One adapter per button; each forwards actionPerformed to the dialog method with the matching
    * name.
    */
   class ParamEditDlg_closeButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_closeButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.closeButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_channelParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_channelParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.channelParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_modemParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_modemParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.modemParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_timingParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_timingParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.timingParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_serialDataParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_serialDataParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.serialDataParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_digFldStationParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_digFldStationParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.digFldStationParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_streamsParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_streamsParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.streamsParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_triggerParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_triggerParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.triggerParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_mappingSelectButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_mappingSelectButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.mappingSelectButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_channelSelectButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_channelSelectButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.channelSelectButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_stationParamsButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_stationParamsButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.stationParamsButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_toRecorderButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_toRecorderButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.toRecorderButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_toFileButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_toFileButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.toFileButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_fromRecorderButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_fromRecorderButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.fromRecorderButton_actionPerformed(e);
      }
   }

   class ParamEditDlg_fromFileButton_actionAdapter implements ActionListener
   {
      ParamEditDlg adaptee;

      ParamEditDlg_fromFileButton_actionAdapter(ParamEditDlg adaptee)
      {
         this.adaptee = adaptee;
      }

      public void actionPerformed(ActionEvent e)
      {
         adaptee.fromFileButton_actionPerformed(e);
      }
   }

   /**
    * One option of a choice list: _index is the code stored in the header, and _string is the
    * label shown and matched back in setChoice.
    */
   class Choice
   {
      int _index;
      String _string;

      Choice(int index, String string)
      {
         _index = index;
         _string = string;
      }
   }

   /**
    * One editable field: category (which dialog), type and index (which get/set case), key name,
    * prompt, help text, limits, choices, channel and read-only flag. Each instance adds itself to
    * the dialog's current _paramList.
    */
   class ClassedParameter
   {
      int _category;
      int _index;
      int _type;
      String _name;
      String _descr;
      String _helpStr;
      int _iLimitLo;
      int _iLimitHi;
      double _dLimitLo;
      double _dLimitHi;
      int _dPlaces;
      Vector _choices;
      int _chix;
      boolean _readOnly;

      ClassedParameter(int category, int index, int type, String name, String descr, String helpStr)
      {
         _category = category;
         _index = index;
         _type = type;
         _name = name;
         _descr = descr;
         _helpStr = helpStr;
         // Integer limits default to the full int range; double limits and places stay 0 until
         // doubleLimits is called, so getDouble then formats with no decimals.
         _iLimitLo = Integer.MIN_VALUE;
         _iLimitHi = Integer.MAX_VALUE;
         _choices = null;
         // -1 marks a field that is not tied to a channel; the getters and setters ignore chix for
         // such indexes.
         _chix = -1;
         _readOnly = false;
         _paramList.add(this);
      }

      void doubleLimits(double lo, double hi, int places)
      {
         _dLimitLo = lo;
         _dLimitHi = hi;
         _dPlaces = places;
      }

      void intLimits(int lo, int hi)
      {
         _iLimitLo = lo;
         _iLimitHi = hi;
      }

      /**
       * Shares its fields with intLimits: for strings they hold the minimum and maximum length,
       * for integer rows the value range.
       */
      void stringLimits(int minLen, int maxLen)
      {
         _iLimitLo = minLen;
         _iLimitHi = maxLen;
      }

      void newChoice(int index, String string)
      {
         if (_choices == null)
            _choices = new Vector();
         _choices.add(new Choice(index, string));
      }

      /**
       * Appends the 1-based channel to the name: "CHAN_GAIN" with chix 0 becomes "CHAN_GAIN.1", so
       * per-channel rows get distinct keys. A second call would append again.
       */
      void channelIndex(int chix)
      {
         _name = _name + "." + (chix + 1);
         _chix = chix;
      }

      void readOnly()
      {
         _readOnly = true;
      }
   }

   /**
    * One step of the EDIT-mode script. _editMode selects the prompt awaited before sending,
    * _response is the text expected after the command echo, and _timeout is the number of wait
    * ticks allowed for it. Each instance appends itself to _commandList.
    */
   class CommandListEntry
   {
      boolean _editMode;
      String _description;
      String _command;
      String _response;
      int _timeout;

      CommandListEntry(boolean editMode, String description, String command, String response, int timeout)
      {
         _editMode = editMode;
         _description = description;
         _command = command;
         _response = response;
         _timeout = timeout;
         _commandList.add(this);
      }
   }

   /**
    * Receive side of the recorder exchange. Depending on _state it parses packets for parameters,
    * status or acknowledgements, or it flushes and collects raw text for the EDIT-mode script. The
    * TX worker and the button handlers change its _state.
    */
   static class DigitizerRxWorker extends Thread
   {
      int _state;
      int _wait;
      int _nextState;
      InputStream _in;
      AltusPacket pkt;
      String _responseBuf;
      boolean _done;
      private final ParamEditDlg self;

      DigitizerRxWorker(ParamEditDlg editDlg)
      {
         self = editDlg;
         _state = THR_INIT;
         _wait = 0;
         _nextState = THR_INIT;
         _in = null;
         pkt = null;
         _responseBuf = "";
         _done = false;
      }

      /**
       * Sets both the current and the follow-up state, so a wait in progress resumes into the new
       * state rather than the old one.
       */
      public void initialState(int state)
      {
         _state = state;
         _nextState = state;
      }

      /**
       * Sets _done once and then interrupts the thread, ending any sleep in progress; later calls
       * do nothing.
       */
      public void interrupt()
      {
         if (!_done)
         {
            _done = true;
            super.interrupt();
         }
      }

      /**
       * A bad packet only warns and restarts the loop, which fetches the input stream again. Any
       * other exception ends the thread and closes the dialog with force, skipping the
       * unsaved-changes prompt.
       */
      public void run()
      {
         for (;;)
         {
            try
            {
               digitizerRxLoop();
               _done = true;
            }
            catch (AltusPacketException ape)
            {
               UserMsg.warning(Language.translate("Bad packet"));
            }
            catch (Exception ex)
            {
               _done = true;
               self.exitDlg(true);
            }
            if (_done)
               break;
         }
      }

      private void digitizerRxLoop() 
	throws AltusPacketException, IOException, InterruptedException
      {
         _in = self._con.getInputStream();

         while (_done == false)
         {
            switch(_state)
            {
               case THR_INIT:
                  _nextState = THR_INIT;
                  _state = THR_WAIT;
                  _wait = 10;
                  break;

               case THR_WAIT:
                  sleep(100);
                  // _state is checked after sleeping because another thread may have set it
                  // meanwhile; moving on to _nextState here would overwrite it. Otherwise this
                  // waits _wait+1 ticks of 100 ms.
                  if (_state != THR_WAIT)
                     break;
                  if (_wait > 0)
                  {
                     _wait--;
                     break;
                  }
                  _state = _nextState;
                  break;

               case THR_GETPARMS:
                  pkt = null;
                  // Blocks until the next packet arrives. TEXT packets are shown, and any other
                  // type but PARMS is ignored.
                  pkt = new AltusPacket(_in);
                  if (pkt.getTypeCode() == AltusPacket.TEXT)		// message text
                     self.messagePacket(pkt);
                  if (pkt.getTypeCode() == AltusPacket.PARMS)		// parameter reply
                  {
                     self.rxtxMsg(null);
                     AltusParms altusParms = new AltusParms(pkt);
                     GenericEvent evt = new GenericEvent();
                     // On a header that fails to parse, the state stays THR_GETPARMS, so the next
                     // PARMS packet is tried.
                     if (evt.loadHeader(altusParms.getBuf()) == false)
                     {
                        evt.cleanupBeforeExit();
                        self.releaseEvt();
                        break;
                     }
                     // Setting _evt is what the TX worker's THR_WAITEVT polls for; the entry list
                     // and buttons are then rebuilt from this thread.
                     self._evt = evt;
                     self.setupParamsToEdit();
                     self.clearAllChanges();
                     self.saveButtonEnables(true);
                     self.buttonEnables(true);
                     initialState(THR_INIT);
                  }
                  break;

               case THR_GETSTATUS:
                  pkt = null;
                  pkt = new AltusPacket(_in);
                  if (pkt.getTypeCode() == AltusPacket.TEXT)		// message text
                     self.messagePacket(pkt);
                  if (pkt.getTypeCode() == AltusPacket.STATUS)		// status reply
                  {
                     // Storing the packet completes the TX worker's THR_WAITSTAT; this side
                     // returns to idle.
                     self._stat = pkt;
                     initialState(THR_INIT);
                  }
                  break;

               case THR_WAITACK:
                  pkt = null;
                  pkt = new AltusPacket(_in);
                  if (pkt.getTypeCode() == AltusPacket.TEXT)		// message text
                     self.messagePacket(pkt);
                  // Only an ACK whose first data byte equals the expected type counts, so an ACK
                  // for an earlier request cannot complete a later one.
                  if ((pkt.getTypeCode() == AltusPacket.ACK)	// acknowledge
                  &&  (pkt.getData()[0] == (byte)self._ackType))
                  {
                     self._gotAck = true;
                     initialState(THR_INIT);
                  }
                  break;

               case THR_DORXFLUSH:
                  // Discards the bytes already buffered, then idles in THR_GOTRXFLUSH, which the
                  // TX worker waits for before it sends a CR.
                  int flush = _in.available();
                  if (flush > 0)
                     _in.skip(flush);
                  _state = THR_GOTRXFLUSH;
                  break;

               case THR_GOTRXFLUSH:
                  sleep(100);
                  break;

               case THR_WAITRESPONSE:
                  // A fresh buffer each time the TX worker sets this state, so text from the
                  // previous step cannot match.
                  _responseBuf = "";
                  _state = THR_ACCUMRESPONSE;
                  break;

               case THR_GOTRESPONSE:
                  sleep(100);
                  break;

               case THR_ACCUMRESPONSE:
                  // Reads one byte at a time and searches the growing buffer for the TX worker's
                  // _response after each byte; a match anywhere, even after other output, ends
                  // collection.
                  if (_in.available() > 0)
                  {
                     int byt = _in.read();
                     _responseBuf += (char)(0xff & byt);
                     if (_responseBuf.indexOf(self._digitizerTxWorker._response) >= 0)
                     {
                        _state = THR_GOTRESPONSE;
                     }
                  }
                  else
                     sleep(100);
                  break;
            }
         }
      }
   }

   /**
    * Transmit side and coordinator. It sends keep-alives while idle, runs the parameter read and
    * write request sequences with retries and block-mode recovery, and drives the RX worker by
    * writing its _state.
    */
   static class DigitizerTxWorker extends Thread
   {
      int _state;
      int _wait;
      int _nextState;
      int _ackState;
      int _noAckState;
      int _requests;
      int _commandIx;
      byte[] dataID;
      AltusPacket outpkt;
      boolean _acqWasOn;
      String _response;
      boolean _done;
      long _lastStatusRequest;
      byte _requestType;
      private final ParamEditDlg self;

      DigitizerTxWorker(ParamEditDlg editDlg)
      {
         self = editDlg;
         _state = THR_INIT;
         _wait = 0;
         _nextState = THR_INIT;
         _ackState = THR_INIT;
         _noAckState = THR_INIT;
         _requests = 0;
         _commandIx = 0;
         dataID = new byte[1];
         outpkt = null;
         _acqWasOn = false;
         _response = "";
         _done = false;
         _lastStatusRequest = 0;
         // The first keep-alive uses request type 3; THR_INIT then alternates it with 30.
         _requestType = 3;
      }

      public void initialState(int state)
      {
         _state = state;
         _nextState = state;
      }

      public void interrupt()
      {
         if (!_done)
         {
            _done = true;
            super.interrupt();
         }
      }

      /**
       * Any exception, including an interrupt during a sleep, ends the worker and calls exitDlg
       * with force.
       */
      public void run()
      {
         try
         {
            digitizerTxLoop();
            _done = true;
         }
         catch (Exception ex)
         {
            _done = true;
            self.exitDlg(true);
         }
      }

      private void digitizerTxLoop()
	throws IOException, InterruptedException
      {
         for (; _done == false; )
         {

            switch(_state)
            {
               case THR_INIT:
                  /*
                   * Every 2 seconds send a keep-alive request,
                   * alternating between request types 3 and 30
                   */
                  if ((System.currentTimeMillis() - _lastStatusRequest) > 2000)
                  {
                     dataID[0] = 1;

                     self._packetSequenceNoCounter++;
                     // The sequence number is cast to byte, so it wraps every 256 packets.
                     outpkt = new AltusPacket(_requestType, (byte)self._packetSequenceNoCounter,
                                              1, 0,
                                              dataID.length, dataID);
                     self.writePacket(outpkt, 1);
                     if (_requestType == 3)
                     {
                        _requestType = 30;
                     }
                     else
                     {
                        _requestType = 3;
                     }
                     _lastStatusRequest = System.currentTimeMillis();
                  }

                  // Then it idles about 1.1 s in THR_WAIT before checking again, so a keep-alive
                  // goes out on the first pass after 2 s have passed.
                  _nextState = THR_INIT;
                  _state = THR_WAIT;
                  _wait = 10;
                  break;

               case THR_WAIT:
                  sleep(100);
                  if (_wait > 0)
                  {
                     _wait--;
                     break;
                  }
                  _state = _nextState;
                  break;

               case THR_REQPARMS:
                  // Gives up after 11 requests: both workers return to idle and, if no parameters
                  // arrived, an error is shown. Each request waits up to 100 ticks of about 100
                  // ms.
                  if (_requests > 10)
                  {
                     self._digitizerRxWorker.initialState(THR_INIT);
                     self._digitizerTxWorker.initialState(THR_INIT);

                     if (self._evt == null)
                     {
                        GUI.error(Language.translate("Parameters not received!"));
                        self.releaseEvt();
                     }
                     self.rxtxMsg(null);
                     break;
                  }

                  _requests++;
                  self.rxtxMsg(Language.translate("Requesting parameters"));
                  dataID[0] = 1;

                  self._packetSequenceNoCounter++;
                  outpkt = new AltusPacket((byte)AltusPacket.REQ_PARMS,
                                           (byte)self._packetSequenceNoCounter,
                                           1, 0,
                                           dataID.length, dataID);
                  // The request count is passed as the retry number, so attempts alternate between
                  // one whole write and 512-byte slices.
                  self.writePacket(outpkt, _requests);
                  _wait = 100;
                  _state = THR_WAITEVT;
                  break;

               case THR_GETPARMS:
                  // Starting state for a read: resets the request count, then sends the first
                  // request.
                  _requests = 0;
                  _state = THR_REQPARMS;
                  break;

               case THR_WAITEVT:
                  sleep(100);
                  // Done once the RX worker has set _evt; on timeout, a block-mode attempt
                  // precedes the next request.
                  if (self._evt != null)
                  {
                     initialState(THR_INIT);
                     break;
                  }
                  if (_wait > 0)
                  {
                     _wait--;
                     break;
                  }
                  _nextState = THR_REQPARMS;
                  _state = THR_FORCEBLOCK;
                  break;

               case THR_FORCEBLOCK:
                  // Runs the block-mode sequence, which sends only on every third call, then
                  // continues with the retry state queued in _nextState.
                  self.rxtxMsg(Language.translate("Entering block mode"));

                  self.forceAltusToBlockMode();
                  _state = _nextState;
                  break;

               case THR_GETSTATUS:
                  // Starting state for a write: resets the count and requests status first.
                  _requests = 0;
                  _state = THR_REQSTATUS;
                  break;

               case THR_REQSTATUS:
                  if (_requests > 10)
                  {
                     self._digitizerRxWorker.initialState(THR_INIT);
                     self._digitizerTxWorker.initialState(THR_INIT);

                     if (self._stat == null)
                        GUI.error(Language.translate("Status not received!"));
                     self.rxtxMsg(null);
                     break;
                  }

                  _requests++;
                  self.rxtxMsg(Language.translate("Requesting status"));
                  dataID[0] = 1;

                  self._packetSequenceNoCounter++;
                  outpkt = new AltusPacket((byte)AltusPacket.REQ_STATUS,
                                           (byte)self._packetSequenceNoCounter,
                                           1, 0,
                                           dataID.length, dataID);
                  self.writePacket(outpkt, _requests);
                  _wait = 100;
                  _state = THR_WAITSTAT;
                  break;

               case THR_WAITSTAT:
                  sleep(100);
                  if (self._stat != null)
                  {
                     // The acquisition state is remembered so it can be restored after the
                     // parameters are sent; if acquisition is off, this goes straight to sending.
                     _acqWasOn = new StatusPacket(self._stat).isAcqOn();
                     if (_acqWasOn)
                        _state = THR_GETAQOFF;
                     else
                        _state = THR_GETNEWPARMS;
                     break;
                  }
                  if (_wait > 0)
                  {
                     _wait--;
                     break;
                  }
                  _nextState = THR_REQSTATUS;
                  _state = THR_FORCEBLOCK;
                  break;

               case THR_GETAQOFF:
                  // Clears the ack flag and sets the expected type before the request goes out, so
                  // the RX worker cannot match a stale ACK.
                  self._gotAck = false;
                  self._ackType = AltusPacket.ACQ_OFF;
                  _requests = 0;
                  _state = THR_AQOFF;
                  break;

               case THR_AQOFF:
                  if (_requests > 10)
                  {
                     self._digitizerRxWorker.initialState(THR_INIT);
                     self._digitizerTxWorker.initialState(THR_INIT);

                     if (!self._gotAck)
                        GUI.error(Language.translate("AQ OFF response not received!"));
                     self.rxtxMsg(null);
                     break;
                  }
                  _requests++;
                  self.rxtxMsg(Language.translate("Requesting AQ OFF"));
                  dataID[0] = 0;
                  // RX is switched to ack mode before writing, so the reply is not read while RX
                  // still expects a different packet type.
                  self._digitizerRxWorker._state = THR_WAITACK;

                  self._packetSequenceNoCounter++;
                  outpkt = new AltusPacket((byte)AltusPacket.ACQ_OFF,
                                           (byte)self._packetSequenceNoCounter,
                                           1, 0,
                                           0, dataID);
                  self.writePacket(outpkt, _requests);

                  _wait = 100;
                  _ackState = THR_GETNEWPARMS;
                  _noAckState = THR_AQOFF;
                  _state = THR_WAITACK;
                  break;

               case THR_GETNEWPARMS:
                  // Same preparation as THR_GETAQOFF, now expecting the ACK for SEND_PARMS.
                  self._gotAck = false;
                  self._ackType = AltusPacket.SEND_PARMS;
                  _requests = 0;
                  _state = THR_NEWPARMS;
                  break;

               case THR_NEWPARMS:
                  {
                     if (_requests > 10)
                     {
                        self._digitizerRxWorker.initialState(THR_INIT);
                        self._digitizerTxWorker.initialState(THR_INIT);

                        if (!self._gotAck)
                           GUI.error(Language.translate("Parameter send response not received!"));
                        self.rxtxMsg(null);
                        break;
                     }

                     _requests++;
                     self.rxtxMsg(Language.translate("Sending parameters"));
                     dataID[0] = 0;
                     self._digitizerRxWorker._state = THR_WAITACK;

                     // The packet carries the whole header, getHeaderSize bytes from storeHeader,
                     // as in a saved file.
                     byte[] data = new byte[self._evt.getHeaderSize()];
                     self._evt.storeHeader(data);

                     self._packetSequenceNoCounter++;
                     outpkt = new AltusPacket((byte)AltusPacket.SEND_PARMS,
                                              (byte)self._packetSequenceNoCounter,
                                              1, 0,
                                              self._evt.getHeaderSize(), data);
                     self.writePacket(outpkt, _requests);
                     // Allows 200 ticks (about 20 s) for the ACK; afterwards acquisition is turned
                     // back on only if it was on before.
                     _wait = 200;
                     if (_acqWasOn)
                        _ackState = THR_GETAQON;
                     else
                        _ackState = THR_PARMUPDATEDONE;
                     _noAckState = THR_NEWPARMS;
                     _state = THR_WAITACK;
                  }
                  break;

               case THR_WAITACK:
                  sleep(100);
                  // Moves to _ackState once the RX worker reports the ACK. On timeout, block mode
                  // is forced and _noAckState repeats the same request.
                  if (self._gotAck)
                  {
                     _state = _ackState;
                     break;
                  }
                  if (_wait > 0)
                  {
                     _wait--;
                     break;
                  }
                  _nextState = _noAckState;
                  _state = THR_FORCEBLOCK;
                  break;

               case THR_GETAQON:
                  // Same preparation again, expecting the ACK for ACQ_ON.
                  self._gotAck = false;
                  self._ackType = AltusPacket.ACQ_ON;
                  _requests = 0;
                  _state = THR_AQON;
                  break;

               case THR_AQON:
                  if (_requests > 10)
                  {
                     self._digitizerRxWorker.initialState(THR_INIT);
                     self._digitizerTxWorker.initialState(THR_INIT);

                     if (!self._gotAck)
                        GUI.error(Language.translate("AQ ON response not received!"));
                     self.rxtxMsg(null);
                     break;
                  }
                  _requests++;
                  self.rxtxMsg(Language.translate("Requesting AQ ON"));
                  dataID[0] = 0;
                  self._digitizerRxWorker._state = THR_WAITACK;

                  self._packetSequenceNoCounter++;
                  outpkt = new AltusPacket((byte)AltusPacket.ACQ_ON,
                                           (byte)self._packetSequenceNoCounter,
                                           1, 0,
                                           0, dataID);
                  self.writePacket(outpkt, _requests);
                  // Waits up to 900 ticks, about 90 s, for the ACQ_ON acknowledgement.
                  _wait = 900;
                  _ackState = THR_PARMUPDATEDONE;
                  _noAckState = THR_AQON;
                  _state = THR_WAITACK;
                  break;

               case THR_PARMUPDATEDONE:
                  // The recorder now holds the edited parameters, so the unsaved-changes marker
                  // clears before the worker goes idle.
                  self.clearAllChanges();
                  self.rxtxMsg(null);
                  initialState(THR_INIT);
                  break;

               /*
                * Build the list of EDIT mode commands that send the sensor parameters
                */
               case THR_SENDSENSORPARMS:
                  // The script starts with EDIT, sent from outside edit mode, allowing 30 ticks
                  // for "EDIT> ". Then three commands follow for each used channel, and finally q,
                  // which allows 300 ticks for a "* " prompt.
                  self._commandList = new Vector();

                  self.new CommandListEntry(
                        false,
                        Language.translate("Entering EDIT mode"), "EDIT", "EDIT> ", 30);

			for (int i = 0; i < self._evt.getUsedChannels(); i++)
			{
               // Commands are built from current values; channel 1 with gain 1, for example, gives
               // "cha gain 1 1".
               self.new CommandListEntry(
                        true,
                        Language.translate("Updating Ch") + (i+1) + " " + Language.translate("Sensor Gain"), 
			"cha gain " + (i + 1) + " " + self.getInteger(CHAN_GAIN, i), "EDIT> ", 30);

               // For sensor type 32, cha sens also carries the cal-coil sensitivity with 4
               // decimals, the range code and the gain.
               self.new CommandListEntry(
                        true,
                        Language.translate("Updating Ch") + (i+1) + " " + Language.translate("Sensor Types"), 
			"cha sens " + (i + 1) + " " +
			self._evt.getSensorType(i) + " " +
			self.getInteger(CHAN_SENSORSN, i) +
			(self._evt.getSensorType(i) == 32 ?
			(" " + self.getDouble(CHAN_EPICALCOIL, 4, i) + " " +
			 self._evt.getSensorRangeCode(i) + " " + self._evt.getEpiSensorGain(i)) : ""),
			 "EDIT> ", 30);
	       
               // Full scale and natural frequency go out with 1 decimal, sensitivity with 3 and
               // damping with 4, formatted by getDouble.
               self.new CommandListEntry(
                        true,
                        Language.translate("Updating Ch") + (i+1) + " " + Language.translate("Sensor Calibration"),
			"cha cal " + (i + 1) + " " +
			self.getDouble(CHAN_FULLSCALE, 1, i) + " " +
			self.getDouble(CHAN_SENSITIVITY, 3, i) + " " +
			self.getDouble(CHAN_NATFREQ, 1, i) + " " +
			self.getDouble(CHAN_DAMPING, 4, i), "EDIT> ", 30);
			}
                  self.new CommandListEntry(
                        true,
                        Language.translate("Saving updated parameters"), "q", "* ", 300);

                  // RX flushes first; THR_SENDCOMMAND waits until RX reports the flush done.
                  _commandIx = 0;
                  _requests = 0;
                  self._digitizerRxWorker._state = THR_DORXFLUSH;
                  _state = THR_SENDCOMMAND;
                  break;

               case THR_SENDCOMMAND:
                  sleep(100);
                  // Once RX has flushed, this sends a bare CR to prompt the recorder, picks the
                  // prompt expected for this entry, allows 40 ticks and has RX start collecting.
                  // The prompt message is shown for the first command and for retries only.
                  if (self._digitizerRxWorker._state == THR_GOTRXFLUSH)
                  {
                     self._con.getOutputStream().write(13);
                     self._con.getOutputStream().flush();

                     if (((CommandListEntry)self._commandList.get(_commandIx))._editMode)
                        _response = "EDIT> ";
                     else
                        _response = "* ";

                     if ((_commandIx == 0) || (_requests > 0))
                        self.rxtxMsg(Language.translate("Getting") + " " + _response + Language.translate("prompt"));
                     _wait = 40;
                     self._digitizerRxWorker._state = THR_WAITRESPONSE;
                     _state = THR_WAITPROMPT;
                  }
                  break;

               case THR_WAITRESPONSE:
                  sleep(100);
                  // When the entry's response arrives, this moves to the next command with a fresh
                  // retry count; after the last command it clears the change marker and goes idle.
                  // Each tick here sleeps 100 ms and THR_TIMEOUTCHECK another 100 ms, so a timeout
                  // of 30 lasts about 6 s and one of 300 about 60 s.
                  if (self._digitizerRxWorker._state == THR_GOTRESPONSE)
                  {
                     _commandIx++;
                     if (_commandIx >= self._commandList.size())
                     {
                        self.clearAllChanges();
                        self.rxtxMsg(null);
                        initialState(THR_INIT);
                        break;
                     }
                     _requests = 0;
                     self._digitizerRxWorker._state = THR_DORXFLUSH;
                     _state = THR_SENDCOMMAND;
                     break;
                  }
                  _nextState = THR_WAITRESPONSE;
                  _state = THR_TIMEOUTCHECK;
                  break;

               case THR_WAITPROMPT:
                  // Once the prompt is seen, sends the command and a CR, then allows 20 ticks for
                  // RX to see the command text echoed back.
                  if (self._digitizerRxWorker._state != THR_GOTRESPONSE)
                  {
                     _nextState = THR_WAITPROMPT;
                     _state = THR_TIMEOUTCHECK;
                     break;
                  }
                  self.rxtxMsg(((CommandListEntry)self._commandList.get(_commandIx))._description);
                  String cmd = ((CommandListEntry)self._commandList.get(_commandIx))._command;

                  self._con.getOutputStream().write(cmd.getBytes());
                  self._con.getOutputStream().write(13);
                  self._con.getOutputStream().flush();
                  _response = cmd;
                  _wait = 20;
                  self._digitizerRxWorker._state = THR_WAITRESPONSE;
                  _state = THR_WAITCMDECHO;
                  break;

               case THR_WAITCMDECHO:
                  // The echo has arrived; now the entry's own response is awaited, with the
                  // entry's own timeout.
                  if (self._digitizerRxWorker._state != THR_GOTRESPONSE)
                  {
                     _nextState = THR_WAITCMDECHO;
                     _state = THR_TIMEOUTCHECK;
                     break;
                  }
                  _response = ((CommandListEntry)self._commandList.get(_commandIx))._response;
                  _wait = ((CommandListEntry)self._commandList.get(_commandIx))._timeout;
                  self._digitizerRxWorker._state = THR_WAITRESPONSE;
                  _state = THR_WAITRESPONSE;
                  break;

               case THR_TIMEOUTCHECK:
                  // Shared tick counter for the three waiting states: while _wait lasts, it
                  // returns to the caller state in _nextState. When _wait runs out, up to 11
                  // recovery rounds per command are tried before both workers go idle with an
                  // error.
                  sleep(100);
                  if (_wait > 0)
                  {
                     _state = _nextState;
                     _wait--;
                     break;
                  }
                  if (_requests > 10)
                  {
                     self._digitizerRxWorker.initialState(THR_INIT);
                     self._digitizerTxWorker.initialState(THR_INIT);

                     GUI.error(Language.translate("Could not send updated sensor parameters!"));
                     self.rxtxMsg(null);
                     break;
                  }
                  _requests++;
                  self.rxtxMsg(Language.translate("Entering command mode"));

                  byte[] newData = {0x71, 0x0d};
                  byte[] escapeData = {0x0d, '\\', '\\', '\\', 0x0d};

                  /*
                   * Outside EDIT mode, send "q" three times first
                   */
                  if (!((CommandListEntry)self._commandList.get(_commandIx))._editMode)
				  {
                     self._con.getOutputStream().write(newData);
                     self._con.getOutputStream().flush();
                     sleep(1000);
                     self._con.getOutputStream().write(newData);
                     self._con.getOutputStream().flush();
                     sleep(1000);
                     self._con.getOutputStream().write(newData);
                     self._con.getOutputStream().flush();
                     sleep(1000);
				  }

                  // The escape bytes go out in every recovery; then RX is flushed and the same
                  // command index is tried again from THR_SENDCOMMAND.
                  self._con.getOutputStream().write(escapeData);
                  self._con.getOutputStream().flush();
                  sleep(1000);

				  self._digitizerRxWorker._state = THR_DORXFLUSH;
				  _state = THR_SENDCOMMAND;
                  break;
            }
         }
      }
   }
}
