/*
 * Runs one session with a remote digitizer on its own thread. If online, it connects first, then
 * the task code picks the work: a file browser loop, a terminal, the parameter or sensor editor, a
 * status window or a serial data window. The file browser starts a recorder, directory and file
 * retrievers and a packet router. It then takes text commands that the dialog callbacks queue
 * through exec and runs them one at a time on this thread, refreshing the dialog's listing on the
 * Swing event thread after each command. interrupt sets the quit flag and stops the router, the
 * recorder and any open editor window. Retrieved files are stored under a path chosen by the
 * StorageMethod setting and stamped with the creation time from the latest directory listing.
 */
package kmi.altusfileassistant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import kmi.altus.AltusDirEntry;
import kmi.altus.AltusDirRetriever;
import kmi.altus.AltusFileRetriever;
import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketHandler;
import kmi.altus.AltusPacketRouter;
import kmi.altus.AltusRecorder;
import kmi.altus.ParamEditDlg;
import kmi.altus.SensorEditDlg;
import kmi.guiutil.GUI;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

/**
 * Worker task (thread) for communicating with Altus Digital Seismometer. The Data Logger
 * is referred to as the "Digitizer".
 */
public class AltusIOTask extends Thread {
	// Constants
	public static final int FILEBROWSER_TASK = 1;
	/**
	 * Task codes that select the branch in run; any other value makes run throw an Error.
	 */
	public static final int TERMINAL_TASK = 2;
	public static final int PARAMEDITOR_TASK = 3;
	public static final int SENSOREDITOR_TASK = 4;
	public static final int STATUS_TASK = 5;
	public static final int SERIALDATA_TASK = 6;
	
	// Private vars
	private AltusDirRetriever _dirRetriever = null;
	private AltusFileChooserDialog _fileDlg = null;
	private AltusTerminalDialog _termDlg = null;
	private JFrame _gui = null;
	private ParamEditDlg _paramEditorDlg = null;
	private SensorEditDlg _sensorEditorDlg = null;
	private StatusDlg _statusDlg = null;
	private SerialDataDlg _serialDataDlg = null;
	private AltusFileRetriever _fileRetriever = null;
	private AltusPacketRouter _router = null;
	private AltusRecorder _recorder = null;
	private DigitizerConnection _digitizerCon = null;
	private String _name = null;					// Local name for the remote device
	private String _currDownload = "";
	/**
	 * Holds at most five pending commands. The head stays in the queue while it runs and is
	 * removed only after it finishes, so exec counts it toward the limit.
	 */
	private Vector _execQueue = new Vector();		// Queued up commands
	/**
	 * Destination paths of the files saved this session. The list is created in doFileBrowser just
	 * before the work loop starts.
	 */
	private ArrayList _recdFiles = null;
	/**
	 * Set only by interrupt; the file browser loop checks it before each command.
	 */
	private boolean _quit = false;
	/**
	 * Set when connecting fails or an IOException ends the session; callers read it through
	 * isError.
	 */
	private boolean _error = false;
	/**
	 * Lets the inner dialog adapter interrupt this task rather than the adapter object.
	 */
	private Thread _instance = this;
	private int _task = 0;
	private boolean _online = true;
	
	/**
	 * Constructor.
	 * @param gui Reference to GUI.
	 * @param digitizerCon Reference to connection information for the remote digitizer.
	 */
	public AltusIOTask(JFrame gui, DigitizerConnection digitizerCon, int task, boolean online) {
		_gui = gui;
		_digitizerCon = digitizerCon;
		_task = task;		
		_online = online;
	}
	
	/**
	 * Abort the task.
	 */
	public void interrupt() {
		// The quit flag is set before the thread is interrupted, so the work loop stops even if it
		// is between waits.
		_quit = true;
		super.interrupt();
		if(_router != null)
			_router.interrupt();
		if(_recorder != null)
			_recorder.interrupt();
		// For these four task codes this assumes run has already created the matching dialog.
		if(_task == PARAMEDITOR_TASK)
			_paramEditorDlg.exitDlg(true);
		if(_task == SENSOREDITOR_TASK)
			_sensorEditorDlg.exitDlg(true);
		if(_task == STATUS_TASK)
			_statusDlg.exitDlg(true);
		if(_task == SERIALDATA_TASK)
			_serialDataDlg.exitDlg(true);
	}
	
	/**
	 * Execute an Altus command.
	 * @param cmd Complete command string.
	 */
	public void exec(String cmd) {
		// When five commands are already pending the new one is dropped without notice. notify
		// wakes the work loop waiting on the queue.
		if(_execQueue.size() < 5) {
			synchronized(_execQueue) {
				_execQueue.add(cmd);
				_execQueue.notify();
			}
		}
	}

	public boolean isError() {
		return _error;
	}
	
	/**
	 * Main thread entry.
	 */
	public void run() {
		// The whole session runs while holding this object's monitor.
		try {
			synchronized(this) {
				DataConnection con;
				_error = false;
				UserMsg.status(Language.translate("Connecting - Please wait..."));
				con = null;
				// Offline, no connection is made and the task method receives a null connection.
				if(_online) {
					// Connect to remote system				
					try {
						con = _digitizerCon.getDataConnection();
					}
					catch(Exception e) {
						_error = true;
						UserMsg.status(Language.translate("Unable to connect"));
						return;
					}
					if(!con.isTxReady()) {
						_error = true;
						UserMsg.status(Language.translate("Unable to complete connection"));
						return;
					}
					UserMsg.status(Language.translate("Connected to") + " " + _digitizerCon.getName());
					// The storage directory is only logged here; getFile reads it again for each
					// file. It defaults to the platform separator and always ends with one.
					String storageDir = FileUtil.fixPath(
							_digitizerCon.getConfigFile().getValue("StorageDir", File.separator));				
					if(!storageDir.endsWith(File.separator))
						storageDir += File.separator;
					UserMsg.info(_digitizerCon.getName() + " " + Language.translate("Storage dir") +
								": " + storageDir);
				}
				switch(_task) {
					case FILEBROWSER_TASK : 
							doFileBrowser(con);
							break;
					case TERMINAL_TASK : 
							doTerminal(con);
							break;
					case PARAMEDITOR_TASK : 		
							doParamEditor(con);
							break;
					case SENSOREDITOR_TASK :
							doSensorEditor(con);
							break;
					case STATUS_TASK :
							doStatus(con);
							break;
					case SERIALDATA_TASK :
							doSerialData(con);
							break;
					default :
							// An Error is not caught by the handlers below.
							throw new Error("Bad task type.");				
				}
			}
		}
		catch(InterruptedException e) {
			// An interrupt is reported but, unlike an IOException, does not set the error flag.
			UserMsg.error(Language.translate("Communications interrupted"));
		}
		catch(IOException e) {
			_error = true;
			UserMsg.error(Language.translate("Communications interrupted"));
		}
	}

	/**
	 * Handles actions from the file chooser dialog by queueing Altus commands.
	 */
	class AltusFileChooserAdapterImpl implements AltusFileChooserAdapter {
		/**
		 * Drive buttons move the dialog to the drive root and queue a listing of it.
		 */
		public void onDriveA(AltusFileChooserDialog sender) {
			sender.setPath("A:\\");
			exec("DIR A:\\");
		}
		public void onDriveB(AltusFileChooserDialog sender) {
			sender.setPath("B:\\");
			exec("DIR B:\\");
		}	
		/**
		 * Builds a single command such as "GET A:\DATA\F1.EVT A:\DATA\F2.EVT " and skips entries
		 * that end in a backslash. A length of 4 is just "GET ", so nothing is queued when only
		 * directories are selected. Otherwise a fresh DIR of the same path is queued after the
		 * GET.
		 */
		public void onRetrieve(AltusFileChooserDialog sender) {
			StringBuffer buf = new StringBuffer();
			buf.append("GET ");
			String[] sel = sender.getSelections();
			String path = sender.getPath();
			for(int i=0; i < sel.length; i++) {
				String filename = sel[i];
				if(!filename.endsWith("\\")) {
					buf.append(path);
					buf.append(filename);
					buf.append(" ");
				}
			}
			if(buf.length() > 4) {
				exec(buf.toString());
				exec("DIR " + path);		// ReDIR
			}
		}

		/**
		 * Same pattern as onRetrieve, but for DEL, followed by a DIR so the listing no longer
		 * shows the deleted files.
		 */
		public void onDelete(AltusFileChooserDialog sender) {
			StringBuffer buf = new StringBuffer();
			buf.append("DEL ");
			String[] sel = sender.getSelections();
			String path = sender.getPath();
			for(int i=0; i < sel.length; i++) {
				String filename = sel[i];
				if(!filename.endsWith("\\")) {
					buf.append(path);
					buf.append(filename);
					buf.append(" ");
				}
			}
			if(buf.length() > 4) {
				exec(buf.toString());
				exec("DIR " + path);		// ReDIR
			}
		}
		
		public void onChdir(AltusFileChooserDialog sender) {
			String path = sender.getPath();
			exec("DIR " + path);
		}

		/**
		 * Ends the whole browser task through interrupt, which also closes the dialog in the
		 * finally block of doFileBrowser.
		 */
		public void onCancel(AltusFileChooserDialog sender) {
			_instance.interrupt();
		}

		/**
		 * If any files have been retrieved, opens a viewer.
		 * @param sender
		 */
		public void onViewer(AltusFileChooserDialog sender) {
			// With no retrieved files, the info message is shown and the viewer still opens, with
			// a null list.
			Vector v = null;
			int sz = _recdFiles.size();
			if(sz > 0) {
				v = new Vector();
				for(int i=0;i < sz; ++i)
					v.add(_recdFiles.get(i));
			}
			else
				GUI.info(Language.translate("There are no retrieved files to view"));
			ViewerDlg dlg = new ViewerDlg(_gui,v);
			dlg.setModal(true);
			dlg.setVisible(true);			
		}

		/**
		 * Send FORMAT command
		 * @param sender
		 */
		public void onFormat(AltusFileChooserDialog sender) {
			// The first two characters of the path give the drive; for example "B:\DATA\" gives
			// "B:". Only after confirmation are FORMAT and a DIR of the drive root queued, and the
			// dialog moved to that root.
			String drive = sender.getPath().substring(0,2);
			String msg = Language.translate("FORMAT") + " " + drive;
			if(GUI.getYesNo(Language.translate("Do you want to") + " " + msg + " ?", 
					Language.translate("Confirm"))) {
				exec("FORMAT " + drive);
				String path = drive + "\\";
				sender.setPath(path);
				exec("DIR " + path);
			}
		}
		
	};
	
	/**
	 * Callback handler for activity notifications from the packet router.
	 */
	class RouterActivityCallback implements StringCallback {
		public void handle(String msg) {
			// Any router activity is passed to the dialog; the message text is ignored.
			_fileDlg.notifyActivity();
		}
	};	
	
	/**
	 * Packet handler for text messages from Altus.
	 * @see AltusPacketRouter
	 */
	public class MsgHandler implements AltusPacketHandler {
		private StringBuffer buf = new StringBuffer();

		/**
		 * Claims only TEXT packets; other types are left to the other registered handlers.
		 */
		public boolean canHandle(AltusPacket p) {
			if(p.getTypeCode() == AltusPacket.TEXT)
				return true;
			else
				return false;
		}

		public boolean handle(AltusPacket p) {			
			// Message text starts at offset 9 of the packet buffer
			String s = new String(p.getBuf(), AltusPacket.HEADER_LEN, p.getDataLen()-1);
			buf.append(s);
			if(s.endsWith("\r")) {
				UserMsg.info(_digitizerCon.getName() + ": " + buf.toString());
				buf.setLength(0);
			}
			return true;
		}
	};	
	
	/**
	 * Callback for file retrieve activity notifications.
	 */
	class RetrieveActivityCallback implements StringCallback {
		public void handle(String msg) {
			// Prefixes progress messages with the name of the file being downloaded, which getFile
			// sets and clears.
			_fileDlg.notifyRetrieveActivity(_currDownload + ": " + msg);
		}
	};	
	
	/**
	 * Update the dialog with the latest directory entry data.
	 */
	class DlgDirEntryUpdateTask implements Runnable {
		public void run() {
			// Posted through invokeLater after each command, so the dialog reads the latest
			// listing on the event thread.
			_fileDlg.setDirEntries(_dirRetriever.getEntries());
		}
	};
	
	/**
	 * Disk Browser Dialog.
	 * @param con Connection info for digitizer.
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private void doFileBrowser(DataConnection con) throws InterruptedException, IOException {
		try {
			UserMsg.info(Language.translate("Opening file browser"));
			_fileDlg = new AltusFileChooserDialog(new AltusFileChooserAdapterImpl(), 
					_gui, Language.translate("File Browser") + " - " + 
					_digitizerCon.getName(), false);
			// The I/O timeout comes from IOTimeoutSec and defaults to 8 seconds. Debug output is
			// turned on by the DEBUG system property.
			_recorder = new AltusRecorder(con, 10, 
							_digitizerCon.getConfigFile().getInt("IOTimeoutSec", 8));
			_recorder.setDebug(System.getProperty("DEBUG") != null);
			_recorder.start();
			_dirRetriever = new AltusDirRetriever(_recorder);
			_fileRetriever = new AltusFileRetriever(_recorder, new RetrieveActivityCallback());
			_router = new AltusPacketRouter(_recorder, new RouterActivityCallback());
			_router.registerHandler(_dirRetriever);
			_router.registerHandler(_fileRetriever);
			_router.registerHandler(new MsgHandler());
			_router.start();
			_fileDlg.setVisible(true);
			_fileDlg.setPath("A:\\");
			sleep(500);		// Give dialog sufficient time to create
			// The first listing of drive A is queued before the loop starts, so the loop has work
			// straight away.
			exec("DIR A:\\");
			Object obj = null;
			_recdFiles = new ArrayList();
			while(!_quit) {
				// Work loop. Execute commands in the queue.
				sleep(500);
				synchronized(_execQueue) {
					// Waits until a command is queued. An interrupt during the wait ends the
					// browser, and the finally block still runs.
					while(_execQueue.size() == 0) {
						try {
							_execQueue.wait();
						} catch(InterruptedException e) { return; }
					}
				}
				// The head is read without the lock and left in the queue until it completes.
				String cmd = (String)_execQueue.elementAt(0);
				if(_recorder.isDebug())
					UserMsg.debug("AltusIOTask: Executing " + cmd);
				_fileDlg.workingMsg(Language.translate("Working..."));
        		// Blocks, checking every half second, until the connection can send again.
        		while(!con.isTxReady()) // Make sure port is open and working
        			sleep(500);
				try {
					// A missing argument makes nextToken throw NoSuchElementException. That case
					// is handled like an unknown verb: it is reported as a syntax error and the
					// whole queue, including later commands, is cleared.
					StringTokenizer st = new StringTokenizer(cmd);
					String tok1 = st.nextToken().toUpperCase();
					if(tok1.equals("DIR")) {
						String path = st.nextToken();
						_dirRetriever.getDir(path);
					}
					else if(tok1.equals("GET")) {
						// GET and DEL take one or more paths and handle each in turn. An
						// IOException from any file ends the browser and is passed up to run.
						do {
							String path = st.nextToken();
							getFile(path);
						} while(st.hasMoreTokens());
					}
					else if(tok1.equals("DEL")) {
						do {
							String path = st.nextToken();
							UserMsg.info(Language.translate("Deleting") + " " + path);
							_recorder.deleteFile(path);
						} while(st.hasMoreTokens());
					}
					else if(tok1.equals("FORMAT")) {
						String drive = st.nextToken();
						UserMsg.info(Language.translate("Formatting") + " " + drive);
						_recorder.formatDrive(drive);
						// Acquisition is started again after the drive is formatted.
						_recorder.acqStart();
					}
					else
						throw new NoSuchElementException();
					if(_recorder.isDebug())
						UserMsg.debug("AltusIOTask: Finished " + cmd);
					_execQueue.removeElementAt(0);
				}
				catch(NoSuchElementException e) {
					UserMsg.error(Language.translate("Syntax error") + ": " + cmd); 
					_execQueue.clear();
				}
				// Runs after both success and syntax errors, so the dialog always leaves its
				// working state and gets a refreshed listing.
				_fileDlg.workingMsg(null);
				SwingUtilities.invokeLater(new DlgDirEntryUpdateTask());
			}
		} finally {
			// Runs on quit, interrupt or I/O failure. It drops pending commands, closes the dialog
			// and stops the router and the recorder.
			_execQueue.clear();
			_fileDlg.close();
			if(_router != null)
				_router.interrupt();
			if(_recorder != null) {
				_recorder.interrupt();
				if(_recorder.isDebug())
					UserMsg.debug("AltusIOTask: End thread");
			}
			UserMsg.info(Language.translate("File browser closed"));
		}
	}

	/**
	 * Terminal emulator dialog.
	 * @param con Connection info for digitizer.
	 * @throws IOException
	 */
	private void doTerminal(DataConnection con) throws IOException {
		// The log directory defaults to .\logs\ and is given a trailing separator before it is
		// passed to the dialog.
		String logDir = FileUtil.fixPath(_digitizerCon.getConfigFile().getValue("TerminalLogDir",".\\logs\\"));
		if(!logDir.endsWith(File.separator))
			logDir += File.separator;
		_termDlg = new AltusTerminalDialog(_gui, _digitizerCon.getName());
		_termDlg.setDefaultLogDir(logDir);
		UserMsg.info(Language.translate("Opening terminal session"));
		_termDlg.beginSession(con);
		// endSession is called as soon as beginSession returns.
		_termDlg.endSession();
		UserMsg.info(Language.translate("Terminal session closed"));
	}

	/**
	 * Parameter Editor Dialog.
	 * @param con Connection info for digitizer.
	 */
	private void doParamEditor(DataConnection con) {
		// The editor receives the online flag, so it can work with the null connection given when
		// offline. This thread stays here until waitFor returns.
		_paramEditorDlg = new ParamEditDlg(_gui, con, _online);		
		UserMsg.info(Language.translate("Opening parameter editor"));						
		_paramEditorDlg.setVisible(true);
		_paramEditorDlg.waitFor();
		UserMsg.info(Language.translate("Parameter editor closed"));
	}
	
	/**
	 * Sensor Editor Dialog.
	 * @param con Connection info for digitizer.
	 */
	private void doSensorEditor(DataConnection con) {
		_sensorEditorDlg = new SensorEditDlg(_gui, con, _online);		
		UserMsg.info(Language.translate("Opening sensor editor"));						
		_sensorEditorDlg.setVisible(true);
		_sensorEditorDlg.waitFor();
		UserMsg.info(Language.translate("Sensor editor closed"));
	}
	
	/**
	 * Status Ticker Dialog.
	 * @param con Connection info for digitizer.
	 */
	private void doStatus(DataConnection con) {
		// Like the editors, this thread stays here until the window's waitFor returns.
		_statusDlg = new StatusDlg(_gui, con);		
		UserMsg.info(Language.translate("Opening status window"));						
		_statusDlg.setVisible(true);
		_statusDlg.waitFor();		
		UserMsg.info(Language.translate("Status window closed"));
	}
	
	
	/**
	 * Serial Data Window Dialog.
	 * @param con Connection info for digitizer.
	 */
	private void doSerialData(DataConnection con) {
		_serialDataDlg = new SerialDataDlg(_gui, con);		
		UserMsg.info(Language.translate("Opening Serial Data window"));						
		_serialDataDlg.setVisible(true);
		_serialDataDlg.waitFor();		// Show window until closed    
		UserMsg.info(Language.translate("Serial Data window closed"));
	}
	
	/**
	 * Get named file from the digitizer. Figures out where it should be stored and
	 * gets it.
	 * @param srcPath Path on Altus.
	 * @throws IOException,InterruptedException
	 */
	private void getFile(String srcPath) throws IOException, InterruptedException {
		String filename = AltusRecorder.getFilename(srcPath);
		_currDownload = filename;
		// Zero when the file is missing from the last listing; that value is later used as the
		// local modification time.
		long filedate = getDateForFile(filename);
		String basePath = FileUtil.fixPath(_digitizerCon.getConfigFile().getValue("StorageDir", File.separator));
		if(!basePath.endsWith(File.separator))
			basePath += File.separator;
		LocalCalendar cal = null;
		String destPath = null;
		// StorageMethod defaults to 1, which takes the default case. With base "C:\data\", station
		// "ST1" and file "X.EVT", method 1 gives C:\data\ST1_X.EVT and method 3 gives
		// C:\data\ST1\X.EVT. Method 2 uses a folder named from the file's date.
		switch(Misc.atoi(_digitizerCon.getConfigFile().getValue("StorageMethod","1"))) {
		case 2 : // Date\file.ext
			cal = new LocalCalendar(filedate);
			destPath = basePath + cal.toShortFileName() 
						+ File.separator + filename;
			break;
		case 3 :	// Station\file.ext
			destPath = basePath + _digitizerCon.getName() + File.separator + filename;
			break;
		case 4 :	// Mimic Altus directory structure under named root
			int iSlash;
			iSlash = srcPath.lastIndexOf('\\');		// Path of source file
			// Index 3 skips the drive prefix, so "A:\DATA\X.EVT" gives basePath + "DATA". A file
			// in the drive root is stored directly under basePath.
			destPath = basePath + srcPath.substring(3, Math.max(3, iSlash));
			destPath = FileUtil.fixPath(destPath);
			destPath += File.separator + filename;
			break;
		default :	// Station_file.ext
			destPath = basePath + _digitizerCon.getName() + "_" + filename;
			break;			
		}
		// In custom retrieve mode the user picks the destination, starting from the computed base.
		// Cancelling skips this file and returns before the current download name is cleared.
		if(_fileDlg.isCustomRetrieve()) {
			JFileChooser cfc = new JFileChooser(basePath);
			cfc.setDialogTitle(Language.translate("Select destination"));
			cfc.setApproveButtonText(Language.translate("Retrieve"));
			cfc.setSelectedFile(new File(filename));
			cfc.setMultiSelectionEnabled(false);
			cfc.setFileHidingEnabled(true);
			cfc.setDragEnabled(false);
			if(cfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) 
				return;
			File custFile = cfc.getSelectedFile();
			destPath = custFile.getPath();
		}
		File outfile = new File(destPath);
		boolean ok = true;
		// Declining the overwrite prompt skips the file and leaves the existing copy alone.
		if(outfile.exists()) {
			ok = GUI.getYesNo(destPath + "\n" +
					Language.translate("File exists. Overwrite?"), Language.translate("Confirm"));
		}
		if(ok) { 
			// Any existing file is removed before the download writes the new one.
			outfile.delete();
			_fileRetriever.getFile(srcPath, destPath);
			UserMsg.info(Language.translate("Saved") + " " + destPath + " [" + 
				_fileRetriever.getLastBPS() + " Bps]");
			_recdFiles.add(destPath);
			File of = new File(destPath);
			// Gives the local copy the digitizer's creation time, as found by getDateForFile.
			of.setLastModified(filedate);
		}
		_currDownload = "";
	}
	
	/**
	 * Get the create date from the already-retrieved directory entries for the named file.
	 * @param filename
	 * @return Date as high resolution long or zero if not found.
	 */
	private long getDateForFile(String filename) {
		// Searches the last listing by exact name, and the first match wins. The time zone offset
		// at that moment is subtracted from the creation time.
		AltusDirEntry[] dirent = _dirRetriever.getEntries();
		for(int i=0;i < dirent.length;++i) {
			AltusDirEntry ent = dirent[i];
			String n = ent.getName();
			if(n.equals(filename)) {
				long filedate = ent.getCreationTime();
				filedate = filedate - new LocalCalendar(filedate).getTimeZoneOffset();
				return filedate;
			}
		}
		return 0;
	}

};
