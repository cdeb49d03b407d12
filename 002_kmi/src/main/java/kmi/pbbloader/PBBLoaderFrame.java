/*
 * Shows a Swing window for choosing a serial port and two firmware text files, then sends both
 * images to a device over that port using framed, CRC-checked packets. Settings (port prefix and
 * range, chosen port, both file paths) come from a preferences file in the user's home folder,
 * read once in PBBLoaderInit and again at the start of every action event. An upload runs on
 * uploadThread, which calls uploadProcess, which calls upload for the host image and then the
 * sensor image. Each upload opens the port, sends a start command, erases a fixed partition,
 * streams the file as write packets, sends a length-and-CRC packet and, for the sensor only, a
 * reset. The phases share _con, endTime, responseMSG and uploadProgress, each phase waits for a
 * reply before the next begins, and the window appears only once PBBLoaderFrame() is called.
 */
package kmi.pbbloader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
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
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarButton;
import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

/**
 * Acts as its own listener for every menu item and button, so all user input funnels into
 * actionPerformed.
 */
public class PBBLoaderFrame implements ActionListener {

	/**
	 * Defaults to COM, replaced by SerialPortPrefix when the preferences file has it; it is read in
	 * PBBLoaderInit and at every action.
	 */
	public String COMPrefix = "COM";
    public String[] COMList;
    public String CurrentCOM = null;
    public int COMcount;
	public int COMminimum = 1;
	public int COMmaximum = 10;
    
    public String hostfilepath = null;
    public String sensorfilepath = null;
    private String _comPort = null;
    private int baudrate;
    private String portParams = null;
    
    BufferedReader fbuf;
    
    private byte[] hostCRC = null;
    private byte[] sensorCRC = null;
    
    CRC16 pbbCRC = null;
    
    /**
     * Reply bytes collected as signed decimal text, each followed by a comma, so a reply can be
     * compared as one string. It is cleared at the start of each upload and after a reply matches.
     */
    String responseMSG = "";
    
    /**
     * Preferences path built from the user's home folder, the platform separator and a fixed file
     * name.
     */
    String localCfgName = System.getProperty("user.home") + File.separatorChar + "PBB preferences.cfg";
    
    /**
     * Shared deadline, in milliseconds since the epoch, for every reply wait in upload; each wait
     * sets it 10 seconds ahead and each received byte pulls it to 50 ms ahead.
     */
    public long endTime = 0;
    
    /**
     * Only the value 1 makes postMsg write its trace text (raw reply bytes, packet dumps) to the
     * status area.
     */
    public int DEBUG = 0;
    
    public String VERSION = "1.0.1";
    
    DataConnection _con = null;
    OutputStream os = null;
    InputStream is = null;
    
    /**
     * upload's switch and several branches test the literals 0 and 1, so these two values must
     * stay 0 and 1 to pick the right base address and file.
     */
    public int HOST = 0;
    public int SENSOR = 1;
    
    
    JFrame frame = new JFrame("PBB Loader");
    
    JPanel comselection = new JPanel();
    JPanel mainpanel = new JPanel();
    JPanel uploadpanel = new JPanel();
    JPanel statusPanel = new JPanel(new BorderLayout());
    JPanel fileselector1 = new JPanel();
    JPanel fileselector2 = new JPanel();
    JPanel uploadpane = new JPanel();
    
    JToolBar toolbar = new JToolBar();
    ToolBarButton openButton = null;
    JMenuBar menuBar = new JMenuBar();
    
    
    /**
     * One chooser serves both the host and sensor pickers, so the second dialog opens in the
     * folder where the first one left off.
     */
    final JFileChooser fchooser = new JFileChooser();
    
    /**
     * Range 0 to 100; uploadProcess and upload both write notes and progress to it, and its cancel
     * state is polled during erasing and writing.
     */
    ProgressMonitor uploadProgress = new ProgressMonitor(mainpanel, "Uploading...", "", 0, 100);
    
    JMenu mfile = new JMenu("File");
    JMenu help = new JMenu("Help");
    
    JMenuItem ComMenuItem = new JMenuItem(Language.translate("Select COM Port"));
    JMenuItem fileitem1 = new JMenuItem(Language.translate("Select Host Box Firmware"));
    JMenuItem fileitem2 = new JMenuItem(Language.translate("Select Sensor Firmware"));
    JMenuItem fileupload = new JMenuItem(Language.translate("Upload"));
    JMenuItem helpAbout = new JMenuItem(Language.translate("About"));
    
    
    JButton combutton = new JButton(Language.translate("Select"));
    JButton filebutton1 = new JButton(Language.translate(" Browse"));
    JButton filebutton2 = new JButton(Language.translate("Browse"));
    JButton uploadButton = new JButton(Language.translate("Upload"));
    
    
    JTextField hostfilename = new JTextField(20);
    JTextField sensorfilename = new JTextField(20);
    
    JLabel selectCOM = new JLabel(Language.translate("Com Port: "));
    JLabel hostlabel = new JLabel(Language.translate("Host File: "));
    JLabel sensorlabel = new JLabel(Language.translate("Sensor File: "));
    JLabel statuslabel = new JLabel(Language.translate("Status:"));
    
    JTextArea statusarea = new JTextArea(9,58);
    
    
    /**
     * Set when a path is loaded from the preferences or picked in a dialog; uploadReadyCheck needs
     * both file flags true before Upload can be used.
     */
    public boolean hostisready = false;
    public boolean sensorisready = false;
    
    public boolean comportready = false;
    public boolean uploadready = false;
    
    
    /**
     * Because the declaration has a void return type, Java treats this as an ordinary method, so
     * creating the object builds nothing until this is called. It lays out four width-capped rows
     * plus a status panel, wires listeners, loads settings, then shows a 450 by 450 window that
     * cannot be resized.
     */
    public void PBBLoaderFrame(){
    	frame.setIconImage(Toolkit.getDefaultToolkit().getImage("Metro.png"));
    	mainpanel.setLayout(new BoxLayout(mainpanel, BoxLayout.Y_AXIS));
    	comselection.setLayout(new BoxLayout(comselection, BoxLayout.LINE_AXIS));
    	fileselector1.setLayout(new BoxLayout(fileselector1, BoxLayout.LINE_AXIS));
    	fileselector2.setLayout(new BoxLayout(fileselector2, BoxLayout.LINE_AXIS));
    	uploadpanel.setLayout(new BoxLayout(uploadpanel, BoxLayout.LINE_AXIS));
    	
    	// Caps inside a vertical BoxLayout stop the rows from stretching to fill the frame's
    	// height.
    	uploadpanel.setMaximumSize(new Dimension(450,50));
    	comselection.setMaximumSize(new Dimension(450,50));
    	fileselector1.setMaximumSize(new Dimension(450,50));
    	fileselector2.setMaximumSize(new Dimension(450,50));
    	statusPanel.setMaximumSize(new Dimension(420,175));
    	
    	statusPanel.setBorder(new TitledBorder(new EtchedBorder(), Language.translate("Status:")  ));
    	
    	hostfilename.setMaximumSize(new Dimension(200,25));
    	// Path fields are read-only; paths change only through the file dialogs or the preferences
    	// file.
    	hostfilename.setEditable(false);
    	sensorfilename.setMaximumSize(new Dimension(200,25));
    	sensorfilename.setEditable(false);
    	selectCOM.setMaximumSize(new Dimension(100,25));
    	hostlabel.setMaximumSize(new Dimension(100,25));
    	sensorlabel.setMaximumSize(new Dimension(100,25));
    	
    	selectCOM.setHorizontalAlignment(SwingConstants.RIGHT);
    	hostlabel.setHorizontalAlignment(SwingConstants.RIGHT);
    	sensorlabel.setHorizontalAlignment(SwingConstants.RIGHT);
    	
    	combutton.setMaximumSize(new Dimension(75,26));
    	filebutton1.setMaximumSize(new Dimension(85,26));
    	filebutton2.setMaximumSize(new Dimension(85,26));
    	uploadButton.setMaximumSize(new Dimension(100,26));
    	
    	statusarea.setEditable(false);
    	JScrollPane pane = new JScrollPane(statusarea);
    	
    	mfile.add(ComMenuItem);
    	mfile.add(fileitem1);
    	mfile.add(fileitem2);
    	mfile.add(fileupload);
    	
    	menuBar.add(mfile);
    	help.add(helpAbout);
    	menuBar.add(help);
    	
    	
    	// All nine controls share this one listener; actionPerformed tells them apart by source
    	// object or by action command text.
    	fileitem1.addActionListener(this);
    	fileitem2.addActionListener(this);
    	combutton.addActionListener(this);
    	filebutton1.addActionListener(this);
    	filebutton2.addActionListener(this);
    	uploadButton.addActionListener(this);
    	ComMenuItem.addActionListener(this);
    	fileupload.addActionListener(this);
    	helpAbout.addActionListener(this);
    	
    	// Rigid areas push the lone COM button and Upload button toward the middle of rows that
    	// have no text field.
    	comselection.add(Box.createRigidArea(new Dimension(125,0)));
    	comselection.add(selectCOM);
    	comselection.add(combutton);
    	
    	fileselector1.add(hostlabel);
    	fileselector1.add(hostfilename);
    	fileselector1.add(filebutton1);
    	
    	
    	
    	fileselector2.add(sensorlabel);
    	fileselector2.add(sensorfilename);
    	fileselector2.add(filebutton2);
    	
    	 uploadpanel.add(Box.createRigidArea(new Dimension(175,0)));
    	 uploadpanel.add(uploadButton);
    	 
    	 
    	 statusPanel.add(pane, BorderLayout.CENTER);
    	 
    	 frame.setJMenuBar(menuBar);
    	 
    	 mainpanel.add(comselection);
    	 mainpanel.add(fileselector1);
    	 mainpanel.add(fileselector2);
    	 mainpanel.add(uploadpanel);
    	 mainpanel.add(statusPanel);
    	 
    	 
    	 frame.add(mainpanel);
    	 
    	 // Loading settings after the buttons exist but before the frame shows lets the saved port
    	 // and paths appear at once and sets the Upload enabled state through uploadReadyCheck.
    	 PBBLoaderInit();
    	 
    	 frame.setSize(450,450);
    	 frame.setLocation(450,250);
    	 frame.setResizable(false);
    	 frame.setVisible(true);
    	
    }
    
	/**
	 * Enables both the Upload button and the File menu's Upload item only when both file flags are
	 * true and disables both otherwise; e.g. host chosen but sensor not gives disabled and false.
	 * The shown callers ignore the return value.
	 */
	public boolean uploadReadyCheck(){    		

		if (hostisready == true && sensorisready == true){
					
			uploadButton.setEnabled(true);
			fileupload.setEnabled(true);
			
			return true;
		}
		else{
			
			uploadButton.setEnabled(false);
			fileupload.setEnabled(false);
			
			
			return false;
		}
	}
	
	/**
	 * Every event first re-reads the preferences and reapplies prefix, port range, button label
	 * and paths, so edits to the file take effect on the next click; then exactly one branch runs,
	 * chosen by which control fired.
	 */
	public void actionPerformed(ActionEvent e){
    	
		ConfigFile file = new ConfigFile(localCfgName);
    	
    	// A read failure is ignored and the checks below proceed with whatever values the object
    	// holds.
    	try {file.read();}
    	catch(IOException ex){}
    	
    	// For each setting, a missing key gets the current field value written into this
    	// ConfigFile object, while a present key overwrites the field.
    	if(file.getValue("SerialPortPrefix") == null){
    		file.setValue("SerialPortPrefix","COM");
    	}else{
    		COMPrefix = file.getValue("SerialPortPrefix","COM");
    	}
    	if(file.getValue("SerialPortMinimum") == null){
    		file.setValue("SerialPortMinimum",""+COMminimum);
    	}else{
    		COMminimum= Misc.atoi(file.getValue("SerialPortMinimum","1"));
    	}
    	if(file.getValue("SerialPortMaximum") == null){
    		file.setValue("SerialPortMaximum",""+COMmaximum);
    	}else{
    		COMmaximum = Misc.atoi(file.getValue("SerialPortMaximum","30"));
    	}if(file.getValue("CurrentSerialPort") != null){
    		combutton.setText(file.getValue("CurrentSerialPort","COM1"));
    	}else{
    		// With no stored port, the button shows the prefix joined to the minimum, e.g. "COM"
    		// and 1 give "COM1"; unlike PBBLoaderInit this path leaves CurrentCOM unchanged.
    		combutton.setText(file.getValue("CurrentSerialPort",COMPrefix+COMminimum));
    	}
    	if (file.getValue("HostFilePath") != null){
    		hostfilepath = file.getValue("HostFilePath","");
    		hostfilename.setText(hostfilepath);
    		hostisready = true;
    	}else{
    			hostisready = false;
    	}
    	if (file.getValue("SensorFilePath") != null){
    		sensorfilepath = file.getValue("SensorFilePath",null);
    		sensorfilename.setText(sensorfilepath);
    		sensorisready = true;
    	}else{
    			sensorisready = false;
    	}
    	uploadReadyCheck();
    	
	    
		// Each test uses the non-short-circuit |, so getActionCommand is evaluated even when the
		// source already matches. Menu items are matched by translated label, so these strings
		// must stay identical to the ones given to the JMenuItem constructors; the COM button is
		// matched by source because its label becomes a port name.
		if (e.getSource() == combutton | e.getActionCommand().equals(Language.translate("Select COM Port")) ){
			// Inclusive range size, e.g. minimum 1 and maximum 10 give 10 candidates COM1 to
			// COM10; a maximum more than one below the minimum gives a negative size and the array
			// allocation throws.
			COMcount = (COMmaximum + 1) - COMminimum;
			String[] comPorts = new String[COMcount];
			
			 
			
			int portNo = COMminimum;
			int openCount = 0;
			String[] openPorts;
			
			int i;
			
			
			// probe every port in the configured range and keep the ones that open
			for(i=0;i<COMcount;i++){
				// Each candidate is opened at 9600 baud with "8N1U" and closed straight away; any
				// Throwable from connect marks it unavailable, and _con ends up holding the last
				// candidate probed.
				SimpleSerialPort sp = null;
				_con = new SimpleSerialPort(COMPrefix+portNo, 9600, "8N1U"); 
				
				try{
					_con.connect();
					// Open names are packed from index 0, so comPorts holds openCount names
					// followed by nulls.
					comPorts[openCount] = COMPrefix+portNo;
					openCount++;
					_con.disconnect();
								
				}
				catch(Throwable t){
				}
				portNo++;
				}
			
			// Copies the non-null names into an exact-size array for the dialog; e.g. if only COM3
			// and COM7 open, openPorts is {"COM3","COM7"}. With none open the dialog gets an empty
			// list.
			openPorts=new String[openCount];
			int t;
			int u = 0;
			for(t =0;t<COMcount;t++){
				
				if(comPorts[t] != null){
					openPorts[u] = comPorts[t];
					u++;
				}
			}	
				
				StringSelectDialog dialog = new StringSelectDialog(mainpanel, "Select COM Port", "COM Ports", openPorts,false);
				
				
				
				String[] selections = dialog.getSelections();
				
				
				// A null result (no choice made) leaves the stored port as it was; otherwise the
				// first selection becomes the button label, the ConfigFile value and CurrentCOM,
				// which is the port upload opens.
				if (dialog.getSelections() != null){
				combutton.setText(selections[0]);
				file.setValue("CurrentSerialPort",selections[0]);
				CurrentCOM = selections[0];
				_con.disconnect();
				}
				
			
				}//end combutton selection block
					
			else if(e.getSource() == filebutton1 | e.getActionCommand().equals(Language.translate("Select Host Box Firmware"))){
				
				 int returnVal = fchooser.showOpenDialog(mainpanel);
				 
				
				 // Only an approved choice stores the absolute path into the field, the ConfigFile
				 // object and hostfilepath, marks the host file ready and re-evaluates the Upload
				 // controls.
				 if(returnVal == JFileChooser.APPROVE_OPTION){
					 File file0 = fchooser.getSelectedFile();
					 statusarea.append(Language.translate("Selected Host File: ")+file0.getName()+".\n");
					 hostfilename.setText(file0.getAbsolutePath());
					 file.setValue("HostFilePath",file0.getAbsolutePath());
					 hostfilepath = file0.getAbsolutePath();
					 
					 
					 hostisready = true;
					 uploadReadyCheck();
					 
				 }
				 else{
					statusarea.append(Language.translate("File Selection Cancelled\n"));    
				 }
				
		}
		else if(e.getSource() == filebutton2 | e.getActionCommand().equals(Language.translate("Select Sensor Firmware"))){
			 int returnVal = fchooser.showOpenDialog(mainpanel);
			 
			
			 if(returnVal == JFileChooser.APPROVE_OPTION){
				 File file1 = fchooser.getSelectedFile();
				 statusarea.append(Language.translate("Selected Sensor File: ")+file1.getName()+Language.translate(".")+"\n");
				 sensorfilename.setText(file1.getAbsolutePath());
				 file.setValue("SensorFilePath",file1.getAbsolutePath());
				 sensorfilepath = file1.getAbsolutePath();
				 
				 
				 sensorisready = true;
				 uploadReadyCheck();
			 }
			 else{
				 statusarea.append(Language.translate("File Selection Cancelled")+"\n");    
			 }
		}
		
		else if(e.getSource() == uploadButton | e.getActionCommand().equals(Language.translate("Upload"))){
			
			try{
				// The upload runs on its own thread so the blocking waits and sleeps in upload do
				// not freeze the event dispatch thread.
				new uploadThread(this).start();
			}
			catch(Exception ex){}
		}
		
		else if (e.getActionCommand().equals(Language.translate("About"))){
			
				GUI.info("Northwind PBB Loader v" + VERSION + "\nCopyright (c) 2012, Northwind Instruments");
			
		}
		
    	
	}
	
	
    /**
     * Same preference loading as the start of actionPerformed, with two differences: a missing
     * CurrentSerialPort is set to "COM1", and CurrentCOM is always set from the stored or default
     * port, giving upload a port before the user picks one.
     */
    public void PBBLoaderInit(){

        ConfigFile file = new ConfigFile(localCfgName);
	    	
	    	try {file.read();}
	    	catch(IOException ex){}
	    	
	    	if(file.getValue("SerialPortPrefix") == null){
	    		file.setValue("SerialPortPrefix","COM");
	    	}else{
	    		COMPrefix = file.getValue("SerialPortPrefix","COM");
	    	}
	    	if(file.getValue("SerialPortMinimum") == null){
	    		file.setValue("SerialPortMinimum",""+COMminimum);
	    	}else{
	    		COMminimum= Misc.atoi(file.getValue("SerialPortMinimum","1"));
	    	}
	    	if(file.getValue("SerialPortMaximum") == null){
	    		file.setValue("SerialPortMaximum",""+COMmaximum);
	    	}else{
	    		COMmaximum = Misc.atoi(file.getValue("SerialPortMaximum","30"));
	    	}if(file.getValue("CurrentSerialPort") != null){
	    		combutton.setText(file.getValue("CurrentSerialPort","COM1"));
	    		CurrentCOM = combutton.getText();
	    	}else{
	    		file.setValue("CurrentSerialPort","COM1");
	    		combutton.setText(file.getValue("CurrentSerialPort"));
	    		CurrentCOM = file.getValue("CurrentSerialPort");
	    	}
	    	if (file.getValue("HostFilePath") != null){
	    		hostfilepath = file.getValue("HostFilePath","");
	    		hostfilename.setText(hostfilepath);
	    		hostisready = true;
	    	}else{
	    			hostisready = false;
	    	}
	    	if (file.getValue("SensorFilePath") != null){
	    		sensorfilepath = file.getValue("SensorFilePath",null);
	    		sensorfilename.setText(sensorfilepath);
	    		sensorisready = true;
	    	}else{
	    			sensorisready = false;
	    	}
	    	uploadReadyCheck();
	}
	
	
	/**
	 * Sends the host image and then the sensor image only if the host one succeeded; the first
	 * failure shows an error and stops, so the sensor upload never runs after a failed host
	 * upload. Progress starts at 5 and ends at 99 on success.
	 */
	public void uploadProcess(){
		
		// One millisecond makes the monitor's dialog pop up almost at once.
		uploadProgress.setMillisToPopup(1);
		uploadProgress.setNote("Starting Firmware Update...");
		uploadProgress.setProgress(5);
		
		
		
		if (!upload(HOST)){
			GUI.error("Failed to upload host firmware.");
			statusarea.append("\nFailed to upload firmware.\n");
			uploadProgress.close();
			// A new monitor replaces the closed one so the next run has one to report to.
			uploadProgress = new ProgressMonitor(mainpanel, "Uploading...", "", 0, 100);
    		uploadProgress.setMillisToPopup(1);
			return;
			}
				
		if(!upload(SENSOR)){
			GUI.error("Failed to upload sensor firmware.");
			statusarea.append("\nFailed to upload firmware.\n");
			uploadProgress.close();
			uploadProgress = new ProgressMonitor(mainpanel, "Uploading...", "", 0, 100);
    		uploadProgress.setMillisToPopup(1);
			return;
			}
		
			
		uploadProgress.setProgress(99);
			
			
			GUI.info("Upload Complete");
			statusarea.append("\nUpload Complete.");
			
    		uploadProgress.close();
    		
	}
	
	
	/**
	 * Returns true only after every phase has been acknowledged. Each phase sits inside the
	 * reply-received branch of the previous phase's wait loop, so reaching a later phase means
	 * every earlier reply matched, and every exit, success or failure, is a return that closes the
	 * file and port.
	 */
	public boolean upload(int fwType){
		_con = new SimpleSerialPort(CurrentCOM,9600,"8N1U");
		// Cleared so bytes left from an earlier call cannot join the first reply of this one.
		responseMSG = "";
		int len = 0;
		int baseAddr = 0;
		ByteUtil bu = new ByteUtil();
		
		switch (fwType) {
        // Partition base for each image kind; a fwType other than 0 or 1 leaves baseAddr at 0.
        case 0: baseAddr = 0x019C00;
                break;
        case 1: baseAddr = 0x02DC00;
                break;
     }
		
		
		os = _con.getOutputStream();
		is = _con.getInputStream();
		
		// Both paths are checked on every call whatever fwType is, so a missing sensor file also
		// stops the host upload before the port is opened.
		if(!new File(hostfilepath).exists()){
			GUI.error("Failed to Read Host File");
			statusarea.append(Language.translate("\nFailed to Read Host File")+"\n");
			return false;
		}
		
		if(!new File(sensorfilepath).exists()){
			GUI.error("Failed to Read Sensor File");
			statusarea.append(Language.translate("\nFailed to Read Sensor File")+"\n");
			return false;
		}
		
		try{
			
			if (fwType == 0){
				uploadProgress.setProgress(5);
				uploadProgress.setNote("Uploading Host File...");
				fbuf = new BufferedReader(new FileReader(hostfilepath));
			}
			else if (fwType == 1){
				uploadProgress.setNote("Uploading Sensor File...");
				fbuf = new BufferedReader(new FileReader(sensorfilepath));
			}
			
			
		try{
		// Connect failures land in the inner catch below, which reports a communication error.
		_con.connect();
		
			// One second pause after opening the port before the start command is sent.
			Misc.sleep(1000);
			// Fixed start command; any reply to it counts as acceptance, and its bytes are only
			// traced, not compared.
			byte[] bslCMD = {0x53,0x54,0x41,0x52,0x54,0x42,0x53,0x4c,0xa};
			// Spins with no timeout until the port reports it can transmit.
			while (!_con.isTxReady()){
				// wait until the port is ready to transmit
			}
			oswrite(bslCMD);
			Misc.sleep(100);
			
			postMsg("\nStart BSL command sent...");
			
			// The reply to the start command must begin within 10 seconds.
			endTime = System.currentTimeMillis() + 10000;
			
			do{
                //This will check for a response from the board
				
				if (_con.getInputStream().available() != 0 ){ //A response was recieved within 10 seconds
					// Drains the start reply, pausing 25 ms after each byte so trailing bytes can
					// arrive before the erase phase begins.
					while (_con.getInputStream().available() > 0) {
						byte b = (byte)_con.getInputStream().read();
						postMsg("\nResponse = " + b);
                        Misc.sleep(25);
					}
					
					
					//erase chip
					int flag1=0;
					
					uploadProgress.setNote("Erasing Partition...");
					statusarea.append("\nErasing Partition...");
					
					// 156 erase commands step 512 bytes from the base, covering offsets 0 to
					// 79871; e.g. for the host, l = 2 erases at 0x019C00 + 0x400 = 0x01A000.
					for (int l=0; l < 156; l++){
					CRC16 eraseCRC = new CRC16(0xffff);
					// Byte 0 holds -128 as in every packet here; bytes 1 and 2 hold 4, the count
					// of bytes 3 to 6 (command plus 3-byte address), matching makeWritePacket's
					// newLen + 4 rule; byte 3 is the command sent for each erase.
					byte[] eraseBuffer = {(byte)-128, 0x04, 0x00, 0x12, 0, 0, 0, 0, 0};
					// The address passes through ByteUtil's 3-byte swap into bytes 4 to 6, so it
					// must fit in 24 bits; the largest address used here, 0x02DC00 + 79999, does.
					bu.stuff3ByteInt(bu.swap3ByteUnsignedInt(baseAddr+(l*512)),eraseBuffer,4);

					// The CRC, seeded with 0xffff and fresh for each packet, covers the command
					// and address only, not bytes 0 to 2; it goes into bytes 7 and 8.
					for(int i=3;i<=6;i++){
						eraseCRC.update(eraseBuffer[i]);
					}
					
					
					bu.stuff2ByteInt(bu.swap2ByteUnsignedInt(eraseCRC.value()),eraseBuffer,7);
					oswrite(eraseBuffer);
					postMsg("\nErase Response:\n");
					
					// Each erase reply gets its own 10 second window; flag1 records whether a
					// matching reply arrived.
					endTime = System.currentTimeMillis() + 10000;
					flag1 = 0;
					
					do{
						if(_con.getInputStream().available()!=0){
						
						// Reads a reply as a burst: after each byte it spins up to 50 ms for the
						// next, so a gap longer than 50 ms ends the reply. Moving endTime this way
						// also shortens the enclosing loop's window, but both branches below leave
						// that loop at once.
						while (_con.getInputStream().available() > 0) {
							byte b = (byte)_con.getInputStream().read();
							postMsg(""+b + ",");
							responseMSG = responseMSG + b + ",";
							
							endTime = System.currentTimeMillis() + 50;
							while(_con.getInputStream().available() == 0 & System.currentTimeMillis() <= endTime){}
						}
						// The whole reply must equal this exact text, one signed value plus a
						// comma per byte; a longer, shorter or different reply fails at once with
						// no retry.
						if(responseMSG.equals("0,-128,2,0,59,0,96,-60,")){
							flag1 = 1;
							responseMSG = "";
							break;
						}else{
							GUI.error("Failed to Erase Partition.");
							statusarea.append("\nFailed to erase partition");
							flag1 = 0;
							fbuf.close();
							_con.disconnect();
							return false;
						}	
						
					}
				}while(System.currentTimeMillis() <= endTime);
					
					// Still 0 here only when no byte arrived before the deadline.
					if(flag1 == 0){
						fbuf.close();
						_con.disconnect();
						statusarea.append("\nUpload Failed.  Device Timed Out.");
						return false;
					}
					
					// Cancel is honoured between erase blocks, after the current block has been
					// acknowledged.
					if(uploadProgress.isCanceled()){
    		    		fbuf.close();
    		    		_con.disconnect();
    		    		statusarea.append("\nUpload Canceled.");
    		    		return false;
    		    	}
					
					}//end for loop for chip erasing
					
					
					// this erases the last block of the partition
					byte[] lastpkt2erase = {(byte) -128, 0x04, 0x00, 0x12,0,0,0,0,0};
					// The final erase targets baseAddr + 79999, the last offset of the 80000-byte
					// partition, which the 512-byte steps stop short of; for the host that is
					// 0x019C00 + 79999 = 0x2D47F.
					bu.stuff3ByteInt(bu.swap3ByteUnsignedInt(baseAddr+80000-1),lastpkt2erase,4);
					
					CRC16 lastCRC = new CRC16(0xffff);
					for(int z=3;z<=6;z++){
						lastCRC.update(lastpkt2erase[z]);
					}
					
					
					bu.stuff2ByteInt(bu.swap2ByteUnsignedInt(lastCRC.value()),lastpkt2erase,7);
					lastCRC.reset();
					
					oswrite(lastpkt2erase);
					Misc.sleep(100);
					
					endTime = System.currentTimeMillis() + 10000;
					
					// A matching reply here does not break out; the write phase, the checksum
					// packet and the final return all run inside this branch.
					do{
					
					if(_con.getInputStream().available()!=0){
						
						while (_con.getInputStream().available() > 0) {
							byte b = (byte)_con.getInputStream().read();
							postMsg(""+b + ",");
							responseMSG = responseMSG + b + ",";
							endTime = System.currentTimeMillis() + 50;
							while(_con.getInputStream().available() == 0 & System.currentTimeMillis() <= endTime){}
														
						}
						
						if(responseMSG.equals("0,-128,2,0,59,0,96,-60,")){
							
							responseMSG = "";

						}else{
							
							GUI.error("Failed to Erase Partition.");
							statusarea.append("\nFailed to erase segment of memory");
							fbuf.close();
							_con.disconnect();
							return false;
						}
					
					
					
					int nextadd = 0;
					//send firmware chunks
					if(fwType == HOST){
						// Progress shows 33 while the host image is written and 66 while the
						// sensor image is written.
						uploadProgress.setNote("Uploading Host File...");
						statusarea.append("\nUploading Host File...");
						uploadProgress.setProgress(33);
						
					}
					else if (fwType == SENSOR){
						uploadProgress.setNote("Uploading Sensor File...");
						statusarea.append("\nUploading Sensor File...");
						
						uploadProgress.setProgress(66);
					}
					
					
					// Count of bytes stored since the last packet was sent, from 0 up to 240.
					int chunkCount = 0;
					
					// Gaps between address blocks stay 0xff and are included in the total CRC sent
					// later. Offsets of 80000 or more throw ArrayIndexOutOfBoundsException, which
					// ends in the inner catch's communication error.
					byte[] fwChunk2 = new byte[80000]; //buffer that stores the full partition size
					for (int i=0; i < 80000; i++){
						fwChunk2[i] = (byte)0xff;
					}
					int startNodeAddr = 0;
					// e is the image offset of the next data byte, measured from the first line's
					// address.
					int e = 0;
					byte[] write2fwChunk = null;
					
					// The first line must be "@" plus a hex address; e.g. "@4400" gives 17408, and
					// all later addresses are stored relative to it. An empty file gives a null
					// line, and the exception reaches the inner catch.
					String tmpLine = fbuf.readLine();
					startNodeAddr = Integer.parseInt(tmpLine.substring(1),16);
					
					// the second line carries the hardware ID
					tmpLine = fbuf.readLine();
					// Characters 24 to 28 of the second line are trimmed and compared as text,
					// space included, with the value expected for this fwType; a line shorter than
					// 29 characters throws.
					String read2 = tmpLine.substring(24, 29).trim();
					if(fwType == 0){
						if(!read2.equals("A5 50")){
							
							GUI.error("Failed to Process Host File.  Hardware ID Verification Failed.");
							_con.disconnect();
							fbuf.close();
							return false;
						}
					}
					else if (fwType == 1){
						if(!read2.equals("C3 A4")){
							GUI.info("\nRead HardwareID = " + read2);
							GUI.error("Failed to Process Sensor File.  Hardware ID Verification Failed.");
							_con.disconnect();
							fbuf.close();
							return false;
						}
					}
					
					
					// The second line is not re-read, so after the hardware check its tokens are
					// parsed as image data like any other line. The loop ends at a line starting
					// with "q"; a file without one reaches a null line and throws.
					while(!tmpLine.startsWith("q")){						
						if(tmpLine.startsWith("@")){
							// An "@" line starts a block at a new address; e.g. with a first
							// address of 0x4400, "@4500" gives len = 256.
							nextadd = Integer.parseInt(tmpLine.substring(1),16);
							postMsg("\nNext address = " + tmpLine);
							
							len = nextadd - startNodeAddr;
							
							// flush the bytes collected before the new address
							if (chunkCount > 0) {
								// The pending bytes sit at offsets e - chunkCount to e - 1, so the
								// packet address is e - chunkCount + baseAddr; e.g. 10 bytes with
								// e = 100 go to baseAddr + 90.
								write2fwChunk = new byte[chunkCount];
								for (int i = 0; i < chunkCount;i++){
								write2fwChunk[i] = fwChunk2[e-chunkCount+i];
								}
								
								byte[] lastPkt = makeWritePacket(write2fwChunk,chunkCount,e-chunkCount+baseAddr);
								oswrite(lastPkt);
								postMsg("\nContents of Packet: ");
	                            for(int i=0;i < chunkCount + 9;i++){
	                                postMsg(Integer.toHexString(lastPkt[i])+",");
	                            }
	                            postMsg("\n");
                                        
	                            // Each write packet gets the same 10 second wait, burst reading
	                            // and exact-match rule as the erase replies.
	                            endTime = System.currentTimeMillis() + 10000;
	                            flag1 = 0;
	                            
	                            do{
	                                if(_con.getInputStream().available() != 0){
	                                    while (_con.getInputStream().available() > 0) {
	                                        byte b = (byte)_con.getInputStream().read();
	                                        postMsg(""+b + ",");
	                                        responseMSG = responseMSG + b + ",";
	                                        endTime = System.currentTimeMillis() + 50;
	                                        while(_con.getInputStream().available() == 0 & System.currentTimeMillis() <= endTime){}
	                                    }
	                                    if(responseMSG.equals("0,-128,2,0,59,0,96,-60,")){
	                                        flag1 = 1;
	                                        responseMSG = "";
	                                        break;
	                                    }
	                                    else{
	                                        statusarea.append("\nFailed to write segment of memory");
	                                        fbuf.close();
	                                        _con.disconnect();
	                                        return false;          
	                                    }
	                                    
	                                }
	                            }while(System.currentTimeMillis() <= endTime);
	                            
	                            if(flag1 == 0){
	                            	fbuf.close();
	                            	_con.disconnect();
	                            	statusarea.append("\nUpload Failed.  Device Timed Out.");
	                            	return false;
	                            }
							
							}
							
							// The pending bytes were either just sent or there were none, so the
							// new block starts with an empty packet.
							chunkCount = 0;
							
							
							if(uploadProgress.isCanceled()){
				    		    		fbuf.close();
				    		    		_con.disconnect();
				    		    		statusarea.append("\nUpload Canceled.");
				    		    		return false;
				    		    	}		
							
							// Moves the write cursor to the new block's offset; len then rises
							// with every token, so after the last line it is one past the highest
							// offset written.
							e = len;
														
						}//end @ section
						
						else{
						
						// Tokens are whitespace-separated hex bytes, e.g. "3F" stores 63; a token
						// that is not hex throws NumberFormatException into the inner catch.
						StringTokenizer strt = new StringTokenizer(tmpLine);
						
						while(strt.hasMoreTokens()){
							String read = strt.nextToken();
							
							len++;
							// the first 8 bytes of the file are not written
							if(e >= 8){
								// Offsets below 8 are neither stored nor sent, and the total CRC
								// below also starts at offset 8. Values above 127 wrap on the byte
								// cast, e.g. "FF" is stored as -1.
								fwChunk2[e] = (byte)Integer.parseInt(read,16);
								chunkCount++;
							}
							
							e++;
							
							
							// A full packet carries 240 payload bytes, 249 bytes on the wire once
							// its 9 framing bytes are added.
							if(chunkCount == 240){					
								
								write2fwChunk = new byte[chunkCount];
								for (int i = 0; i < chunkCount;i++){
								write2fwChunk[i] = fwChunk2[(e-chunkCount) + i];
								}
								
								
								byte[] sendChunk = makeWritePacket(write2fwChunk,chunkCount,e-chunkCount+baseAddr);
								oswrite(sendChunk); //chunk sent
								postMsg("\nContents of Packet: ");
                                for(int i=0;i < chunkCount + 9;i++){
                                    postMsg(Integer.toHexString(sendChunk[i])+",");
                                }
                                postMsg("\n");
								
                                endTime = System.currentTimeMillis() + 10000;
                                flag1 = 0;
                                
                                do{
                                    if(_con.getInputStream().available() != 0){
                                        while (_con.getInputStream().available() > 0) {
                                            byte b = (byte)_con.getInputStream().read();
                                            postMsg(""+b + ",");
                                            responseMSG = responseMSG + b + ",";
                                            endTime = System.currentTimeMillis() + 50;
                                            while(_con.getInputStream().available() == 0 & System.currentTimeMillis() <= endTime){}
                                        }
                                        if(responseMSG.equals("0,-128,2,0,59,0,96,-60,")){
                                            flag1 = 1;
                                            responseMSG = "";
                                            break;
                                        }
                                        else{
                                            statusarea.append("\nFailed to write segment of memory");
                                            fbuf.close();
                                            _con.disconnect();
                                            return false;          
                                        }
                                        
                                    }
                                }while(System.currentTimeMillis() <= endTime);
                                
                                if(flag1 == 0){
                                	fbuf.close();
                                	_con.disconnect();
                                	statusarea.append("\nUpload Failed.  Device Timed Out.");
                                	return false;
                                }
								
								write2fwChunk = null;
								chunkCount = 0;
								
							}
							
							// Cancel is checked after every token, so a cancel stops within one
							// byte of input, after any packet in flight has been acknowledged.
							if(uploadProgress.isCanceled()){
				    		    		fbuf.close();
				    		    		_con.disconnect();
				    		    		statusarea.append("\nUpload Canceled.");
				    		    		return false;
				    		    	}
							
						}//end while line tokenizer loop
						
						}
						
						tmpLine = fbuf.readLine();
						
					}//end string numerical line section
					
					
						//code here to send final packet
						if (chunkCount > 0) {
							// Sends whatever bytes remain after the "q" line, with the same wait
							// and match rules.
							write2fwChunk = new byte[chunkCount];
							
							for (int i = 0; i < chunkCount;i++){
							write2fwChunk[i] = fwChunk2[(e-chunkCount) + i];
							}
							
							byte[] finalPkt = makeWritePacket(write2fwChunk,chunkCount,(e-chunkCount+baseAddr));
							
							oswrite(finalPkt);
							postMsg("\nFinalPacket Being sent.\n");
	                        
	                        endTime = System.currentTimeMillis() + 10000;
	                        flag1 = 0;
	                        
	                        do{
	                               	                            
	                            if(_con.getInputStream().available() != 0){
	                                while (_con.getInputStream().available() > 0) {
	                                    byte b = (byte)_con.getInputStream().read();
	                                    postMsg(""+b + ",");
	                                    responseMSG = responseMSG + b + ",";
	                                    endTime = System.currentTimeMillis() + 50;
	                                    while(_con.getInputStream().available() == 0 & System.currentTimeMillis() <= endTime){}
	                                }
	                                if(responseMSG.equals("0,-128,2,0,59,0,96,-60,")){
	                                    flag1 = 1;
	                                    responseMSG = "";
	                                    break;
	                                }
	                                else{
	                                    statusarea.append("\nFailed to write segment of memory.");
	                                    fbuf.close();
	                                    _con.disconnect();
	                                    return false;
	                                }                               
	                            }
	                        }while(System.currentTimeMillis() <= endTime);
	                        
	                        if(flag1 == 0){
	                        	fbuf.close();
	                        	_con.disconnect();
	                        	statusarea.append("\nUpload Failed.  Device Timed Out.");
	                        	return false;
	                        }
	                        
						}
						
						
						
						//no more firmware to send, send total file checksum and length
						CRC16 totalCRC = new CRC16(0xffff);
						// CRC over offsets 8 to len - 1 of the image, gaps included as 0xff; e.g.
						// len 1000 covers 992 bytes.
						for (int i = 8; i < len; i++){
							totalCRC.update(fwChunk2[i]);
						}
						int crc = totalCRC.value();
						CRC16 crchead = new CRC16(0xffff);
						// 17 bytes: -128, length 12 in bytes 1 and 2 (for bytes 3 to 14), command
						// 0x10 in byte 3, base address in 4 to 6, total length from offset 7,
						// image CRC from offset 11, header CRC in 15 and 16.
						byte[] crcBuffer = new byte[17];
						crcBuffer[0] = (byte)-128;
						crcBuffer[1] = 0x0c;
						crcBuffer[2] = 0x00;
						crcBuffer[3] = 0x10;
						bu.stuff3ByteInt(bu.swap3ByteUnsignedInt(baseAddr),crcBuffer,4);
						
						
						// len is sent rather than the number of bytes written, so it includes the
						// 8 skipped offsets and any gaps.
						int temp0 = bu.swapInt(len);
						postMsg("Total Length = "+temp0);
						bu.stuffInt(temp0,crcBuffer,7);
						
						
						int temp1 = bu.swapInt(crc);
						postMsg("CRC Value = "+temp1);
						bu.stuffInt(temp1,crcBuffer,11);
						// The header CRC covers command, address, length and image CRC, bytes 3 to
						// 14.
						for(int i=3;i<=14;i++){
							crchead.update(crcBuffer[i]);
						}
						
						bu.stuff2ByteInt(bu.swap2ByteUnsignedInt(crchead.value()),crcBuffer,15);
						
						postMsg("Length and CRC array contents: \n");
						for (int i = 0; i < 17;i++){
							postMsg(" "+crcBuffer[i]+",");
						}
						
						
						oswrite(crcBuffer);
						
						// A matching reply to the checksum packet leads to the reset step for the
						// sensor and to the success return for both kinds.
						endTime = System.currentTimeMillis() + 10000;
						
						do{
                                                   	
                            if(_con.getInputStream().available() != 0){
                                while (_con.getInputStream().available() > 0) {
                                	byte b = (byte)_con.getInputStream().read();
                                	postMsg(" "+b);
                                	responseMSG = responseMSG + b + ",";
                                	endTime = System.currentTimeMillis() + 50;
                                	while(_con.getInputStream().available() == 0 & System.currentTimeMillis() <= endTime){}
                                	}
                                if(responseMSG.equals("0,-128,2,0,59,0,96,-60,")){
                                	responseMSG = "";
                                    
                                }
                                else{
                                	statusarea.append("\nFailed to write segment of memory.");
                                    fbuf.close();
                                    _con.disconnect();
                                    return false;
                                }
	                                
                                // Only the sensor upload ends with a reset packet; the host upload
                                // returns true straight after the checksum reply.
                                if(fwType == 1){
                                	// Six bytes: -128, length 1 (only the command byte counts),
                                	// command 0x1c, then a CRC over that single byte in bytes 4
                                	// and 5.
                                	byte[] reset = new byte[6];
                                	reset[0] = (byte)-128;
                                	reset[1] = 0x01;
                                	reset[2] = 0x00;
                                	reset[3] = 0x1c;
                                	reset[4] = 0;
                                	reset[5] = 0;
                                	CRC16 resetCRC = new CRC16(0xffff);
                                	
                                	resetCRC.update(reset[3]);
                                	int crcTmp = resetCRC.value();
                                	postMsg("Reset CRC Value = "+crcTmp);
                                	bu.stuff2ByteInt(bu.swap2ByteUnsignedInt(crcTmp),reset,4);
                                	postMsg("Contents of resetCRC packet: \n");
                                	for (int i = 0; i < 6; i++){
                                		postMsg(""+reset[i]+",");
                                	}
                                	oswrite(reset);
                                	uploadProgress.setNote("Resetting Device");
                                	uploadProgress.setProgress(90);
                                	postMsg("\n");
                                	
                                	// Waits 10 seconds before listening, then up to 10 more for
                                	// any reply, so this step can take about 20 seconds.
                                	Misc.sleep(10000);
                                	
                                	endTime = System.currentTimeMillis() + 10000;
                                	flag1 = 0;
                                	
                                	do{
                                		
                                		if(_con.getInputStream().available() != 0){
                                            while (_con.getInputStream().available() > 0) {
                                                byte b = (byte)_con.getInputStream().read();
                                                postMsg(" "+b);
                                            }
                                            // Any byte counts as success here; its content is only
                                            // traced.
                                            flag1 = 1;
                                            break;
                                        }
                                	}while(System.currentTimeMillis() <= endTime);
                                	
                                	if(flag1 == 0){
                                		fbuf.close();
                                		_con.disconnect();
                                		statusarea.append("\nUpload Failed.  Device Timed Out.");
                                		return false;
                                	}
                                }
                                    
                                	// The only path that returns true.
                                	postMsg("\n");
                                    fbuf.close();
                                    _con.disconnect();
                                    return true;
                                
                            }
                            
						}while(System.currentTimeMillis() <= endTime);
						// Reached when no reply to the checksum packet arrived within its window.
						fbuf.close();
						_con.disconnect();
						statusarea.append("\nUpload Failed.  Device Timed Out.");
						return false;
				}
                
				}while(System.currentTimeMillis() <= endTime);
				
				// Reached when no reply to the final erase arrived within its window.
				fbuf.close();
				_con.disconnect();
				statusarea.append("\nUpload Failed.  Device Timed Out.");
				return false;
				
				}
		}while(System.currentTimeMillis() <= endTime);
			
			
			// Reached when nothing answered the start command within 10 seconds.
			fbuf.close();
			_con.disconnect();
			
			statusarea.append("\nUpload Failed.  Device Timed Out.");
			return false;
			
		}
		catch(Exception ex){
				// Any exception after the file was opened, from the port, parsing or array bounds,
				// ends here; the monitor is closed too, and uploadProcess then closes and replaces
				// it.
				GUI.error("Failed to Communicate With Serial Device");
				_con.disconnect();
				uploadProgress.close();
				fbuf.close();
				return false;
			}
		
		}catch(Exception ex){
			// Reached when the firmware file cannot be opened, and also when closing fbuf in the
			// inner catch throws.
			if (fwType == HOST){
				GUI.error("Failed to Read Host File");
				statusarea.append(Language.translate("Failed to Read Host File") +"\n");
			}
			else if (fwType == SENSOR){
				GUI.error("Failed to Read Sensor File");
				statusarea.append(Language.translate("Failed to Read Sensor File") + "\n");
			}
			
			return false;
		
	}
}
	
	
	
	
	private void oswrite(byte[] bytes) {
        // Writes only while connected; otherwise the bytes are dropped. On a write failure the
        // port is closed and an error shown, but the caller is not told and goes on to wait for a
        // reply.
        if(_con.isConnected()) {
            try {
                _con.getOutputStream().write(bytes);
                _con.getOutputStream().flush();
            }
            catch(Exception e) {
                _con.disconnect();
                GUI.error("Error: " + e.getMessage());
                return;
                
            }
        }
        return;
    }
	
	/**
	 * Builds a write frame of newLen + 9 bytes: -128 in byte 0, newLen + 4 in bytes 1 and 2,
	 * command 0x10 in byte 3, address in 4 to 6, payload from 7, CRC in the last two bytes. E.g.
	 * newLen 240 gives 249 bytes, a length field of 244 and a CRC over indices 3 to 246; payload
	 * must hold at least newLen bytes.
	 */
	public byte[] makeWritePacket(byte[] payload, int newLen, int addr){
        byte[] ans = new byte[newLen+9];
        CRC16 crc = new CRC16(0xffff);

        int i;
        
        
        ans[0] = (byte)-128;
        ans[3] = (byte)0x10;

        // memory address
        ByteUtil.stuff3ByteInt(ByteUtil.swap3ByteUnsignedInt(addr),ans,4);

        // set packet length
        
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(newLen+4),ans,1);
        
        
        //payload      
        for(i=0;i<newLen;i++){
            ans[i+7] = payload[i];
        }
        
        
        
        // Covers command, address and payload, indices 3 to newLen + 6, skipping byte 0 and the
        // length field.
        for(i=3;i<=(newLen+6);i++){
        	crc.update(ans[i]);
        }
        // CRC over command, address and payload
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(crc.value()),ans,newLen+7);
        
        return ans;
	}
	
/**
 * Trace output reaches the status area only when DEBUG is 1; otherwise messages are dropped.
 */
public void postMsg(String msg){
		
		if (DEBUG == 1){
			statusarea.append(msg);
			
		}
		
		
	}

/**
 * Runs one upload off the event dispatch thread, holding the frame whose controls and state it
 * uses.
 */
static class uploadThread extends Thread{
	
	
private final PBBLoaderFrame owner;
	
	uploadThread(PBBLoaderFrame frame){
		owner = frame;
	}
	
    
	/**
	 * Disables both Browse buttons, the COM and Upload buttons and both menus so no setting
	 * changes mid-upload, runs the blocking upload, then re-enables all of them whatever the
	 * outcome.
	 */
	public void run(){
		
		owner.filebutton1.setEnabled(false);
		owner.filebutton2.setEnabled(false);
		owner.uploadButton.setEnabled(false);
		owner.combutton.setEnabled(false);
		owner.mfile.setEnabled(false);
		owner.help.setEnabled(false);
		
		owner.uploadProcess();
		
		
		owner.filebutton1.setEnabled(true);
		owner.filebutton2.setEnabled(true);
		owner.uploadButton.setEnabled(true);
		owner.mfile.setEnabled(true);
		owner.combutton.setEnabled(true);
		owner.help.setEnabled(true);
		
	}
	
}
	
}
