package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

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

import kmi.filtergen.FilterScreen;
import kmi.guiutil.GUI;
import kmi.guiutil.KFont;
import kmi.guiutil.KImage;
import kmi.guiutil.PngEncoder;
import kmi.guiutil.StringSelectDialog;
import kmi.seismic.IIRFilterImpl1;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.DualCoherenceDataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class EpiBC2Frame extends JFrame {
	static EpiBC2Frame primaryFrame = null;
	JPanel contentPane;
	JTextArea textArea = new JTextArea();
	JScrollPane jScrollPane1 = new JScrollPane();
	JButton aboutButton = new JButton();
	JButton setupButton = new JButton();
	ImageIcon image2;
	ImageIcon image3;
	ImageIcon image4;
	JButton procButton = new JButton();
	ImageIcon image6;
	ImageIcon image7;
	JToolBar toolBar = new JToolBar();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	static JLabel statusBar = new JLabel();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	JMenuBar jMenuBar1 = new JMenuBar();
	JMenu jMenu2 = new JMenu();
	JMenuItem jMenuItem4 = new JMenuItem();
	JMenuItem jMenuItem5 = new JMenuItem();
	JMenuItem jMenuItem7 = new JMenuItem();
	JMenu jMenu3 = new JMenu();
	JMenuItem jMenuItem6 = new JMenuItem();
	ConfigFile _cfg = null;
	ConfigFile _localCfg = null;
	String _unitType = null;
	String _batchName = null;
	String _filterPath = null;
	String _filterFile = null;
	double _gRange = 2.0;
	double _vRange = 20.0;
	/*
	 * data regarding the selected filter file.
	 */
	double _NumeratorCoefficients[];
	double _DenominatorCoefficients[];
	int _coeffCount = 0;
	double _filterGain = 0.0;
	/*
	 * data regarding the units to be processed.
	 */
	String _unitArray[];
	double _unitGRange[];
	double _unitVRange[];
	boolean _unitSkipped[];
	/*
	 * channels to be processed.
	 */
	String _chIdArray[];
	/*
	 * and some other useful crap...
	 */
	int _sps = 200;
	int _verbosity;
	/*
	 * data set for the run 
	 */
	Hashtable _channelList = null;
	Vector _failureSaveList = null;
	String _f1str;
	String _p1str;
	String _d1str;
	String _h1str;
	String _f2str;
	String _p2str;
	String _d2str;
	String _h2str;
	String _wdstr;
	int _dataFileCount = 0;
	int _dataFilesRead = 0;
	int _quietSize = 3600;
	int _quietScan = 300;
	int _ftStepMin = 250000;
	int _ftStepMax = 350000;
	int _anomSize = 60;
	int _hskip = 3;
	double _noiseLim = 1.5;
	double _spikeLim = 1.9;
	int _noiseCount = 3;
	int _rejectCount = 100;
	int _samplesToSettle = 12000;
	double _dcLowFreq = 0.5;
	double _dcHighFreq = 4.0;
	double _coherLimit = 0.9;
	double _eqnLimit = -115;
	double _psdLowFreq = 0.09;
	double _psdHighFreq = 0.11;
	double _psdLimit = -120;
	double _dcLowFreq2 = 0.01;
	double _dcHighFreq2 = 0.1;
	double _coherLimit2 = 0.65;
	double _eqnLimit2 = -110;
	double _psdLowFreq2 = 0.009;
	double _psdHighFreq2 = 0.011;
	double _psdLimit2 = 0.0;
	boolean _single = false;
	boolean _unitPrecheck = true;
	int _quietOffset = -1;	// sample offset of the quietest spot in the data
	long _quietTime = 0;	// start time in msec of the scanned data
	double _quietRMS = 0.0;
	/*
	 * versioning stuff
	 */
	String _version = "2.6";
	String _scriptVer = "NA";
	String _debugMode = null;
	BPWorker _bpWorker = null;
	String _processing = null;	// so we can report what we're doing
	String _progressStr = null;		// last progress message we show in status bar
	/**
	 * Math.log10(10.0) is 1.0, so dividing by log10 leaves a base-10 logarithm unchanged.
	 */
	static final double log10 = Math.log10(10.0);
	static final int height = 600;
	static final int width = 780;
	static final int LM_X = 75;
	static final int RM_X = 5;
	static final int TM_Y = 15;
	static final int BM_Y = 20;
	static final int CHAR_H = 12;
	static final int CHAR_W = 7;
	/**
	 * Severity in the report runs BAD, then NOTFOUND, then OK.
	 */
	static final int FT_OK = 1;
	static final int FT_NOTFOUND = 0;
	static final int FT_BAD = -1;
	/*
	 * number of anomaly hours tracked per channel
	 */
	final int MAX_ANOM_TRACK = 5;

	//Construct the frame
	public EpiBC2Frame() {
		// Lets processWindowEvent receive window events without a registered listener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// choiceSelect uses primaryFrame as the dialog parent. It is set only after jbInit.
		primaryFrame = this;
	}
	//Component initialization
	private void jbInit() throws Exception {
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);
		setIconImage(Toolkit.getDefaultToolkit().getImage(EpiBC2Frame.class.getResource("kmilogo.gif")));
		image2 = new ImageIcon(EpiBC2Frame.class.getResource("Wizard.gif"));
		image3 = new ImageIcon(EpiBC2Frame.class.getResource("help.gif"));
		image4 = new ImageIcon(EpiBC2Frame.class.getResource("multich.gif"));
		image6 = new ImageIcon(EpiBC2Frame.class.getResource("open.gif"));
		image7 = new ImageIcon(EpiBC2Frame.class.getResource("save.gif"));
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(600, 300));
		this.setTitle("KMI EpiBatchCheck");
		textArea.setBorder(BorderFactory.createRaisedBevelBorder());
		textArea.setText("");
		setupButton.setIcon(image2);
		setupButton.addActionListener(new EpiBatchCheckFrame_setupButton_actionAdapter(this));
		setupButton.setToolTipText("Setup");
		aboutButton.setIcon(image3);
		aboutButton.addActionListener(new EpiBatchCheckFrame_aboutButton_actionAdapter(this));
		aboutButton.setToolTipText("Help");
		procButton.setIcon(image6);
		procButton.addActionListener(new EpiBatchCheckFrame_procButton_actionAdapter(this));
		procButton.setToolTipText("Process Batch");
		jPanel1.setLayout(borderLayout2);
		statusBar.setBackground(Color.black);
		statusBar.setForeground(Color.red);
		statusBar.setText("Ready");
		jPanel2.setLayout(borderLayout3);
		jPanel3.setLayout(borderLayout4);
		jMenu2.setText("Process");
		jMenuItem4.addActionListener(new EpiBatchCheckFrame_setupButton_actionAdapter(this));
		jMenuItem4.setText("EpiBatchCheck Setup");
		jMenuItem5.addActionListener(new EpiBatchCheckFrame_procButton_actionAdapter(this));
		jMenuItem5.setText("Process Rock Batch");
		jMenuItem7.addActionListener(new EpiBatchCheckFrame_filterButton_actionAdapter(this));
		jMenuItem7.setText("Generate Filter File");
		jMenu3.setText("Help");
		jMenuItem6.addActionListener(new EpiBatchCheckFrame_aboutButton_actionAdapter(this));
		jMenuItem6.setText("About");
		jPanel3.add(jMenuBar1, BorderLayout.NORTH);
		jPanel3.add(toolBar, BorderLayout.SOUTH);
		contentPane.add(jPanel3, BorderLayout.NORTH);
		toolBar.add(setupButton);
		toolBar.add(procButton);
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
		jMenu2.add(jMenuItem7);
		jMenu3.add(jMenuItem6);
		//
		// read configuration data
		//
		String cfgFile = System.getProperty("user.home") + File.separatorChar + "EpiBatchCheck.cfg";		
		// The per-user file in the home folder only points at the shared Common config. Both are
		// required, and the program exits if either can't be read.
		_localCfg = new ConfigFile(cfgFile);
		try {
			_localCfg.read();
		} catch (IOException ioe) {
			GUI.error("No EpiBatchCheck.cfg defined");
			System.exit(1);
		}
		String commonCfgFile = _localCfg.getValue("Common");
		if (commonCfgFile == null) {
			GUI.error("No Common cfg file in config");
			System.exit(1);
		} else {
			// null means the check passed, and "" means the file could not be opened. Any other
			// text without a leading "*" is an error that exits.
			String crcRet = FileUtil.crcCheck(commonCfgFile, "#");
			if (crcRet != null) {
				if (crcRet.equals("")) {
					GUI.error("Config file could not be opened");
					System.exit(1);
				} else if (crcRet.startsWith("*")) {	// a leading "*" only reports the debug flag, not an error
					GUI.info(crcRet.substring(1));
					// The debug text is also written near the top of batch.txt.
					_debugMode = crcRet.substring(1);
				} else {
					GUI.error(crcRet);
					System.exit(1);
				}
			}
		}
		_scriptVer = FileUtil.crcDateVer(commonCfgFile, "#");
		if (_scriptVer == null) {
			_scriptVer = "No Date/Version info";
		}
		_cfg = new ConfigFile(commonCfgFile);
		try {
			_cfg.read();
		} catch (IOException ioe) {
			GUI.error("No Common EpiBatchCheck.cfg file found");
			System.exit(1);
		}
	}
	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
		}
		super.processWindowEvent(e);

		// The program exits only after the superclass has handled the close.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			System.exit(0);
		}
	}
	//File | Exit action performed
	public void fileExit_actionPerformed(ActionEvent e) {
		System.exit(0);
	}
	//Help | About action performed
	void aboutButton_actionPerformed(ActionEvent e) {
		GUI.info("KMI EpiBatchTest Program - v" + _version + "\nConfig: " + _scriptVer + "\nCopyright (c) 2012-2016, Example Instruments Corp.");
	}
	/**
	 * pops up the setup dialog (finally).
	 */
	void setupButton_actionPerformed(ActionEvent e) {
		//
		// get the unit type
		//
		_unitType = choiceSelect("Select Sensor Type", "Unit Type", new String[] {"Basalt", "TSA", "ES-T", "ES-U", "PBB-120S", "Etna2"});
		if (_unitType == null) return;
		primaryFrame.setTitle("KMI EpiBatchCheck (" + _unitType + ")");
		//
		// now we can start with the setup.
		//
		EpiBC2SetupDlg setupDialog = new EpiBC2SetupDlg(this, _cfg, _localCfg, _unitType);
		Dimension sdd = setupDialog.getPreferredSize();
		Dimension fd = getSize();
		Point fp = this.getLocation();
		// Centres the dialog over the frame. The modal show blocks until it closes.
		setupDialog.setLocation((fd.width - sdd.width)/2 + fp.x, (fd.height - sdd.height)/2 + fp.y);
		setupDialog.setModal(true);
		setupDialog.show();
	}
	/**
	 * Start the process batch thread.
	 * This is called from the menu and buttons - it
	 * can't take too long so it spawns off a thread
	 * that calls batchProcess().
	 */
	void procButton_actionPerformed(ActionEvent e) {
		// Only one batch runs at a time. BPWorker.run clears _bpWorker after batchProcess returns
		// by any path.
		if (_bpWorker != null) {
			GUI.error("Process thread is busy!");
			return;
		}
		_bpWorker = new BPWorker(this);
		_bpWorker.start();
	}
	/**
	 * do a batch process.
	 */
	void batchProcess() {
		// This runs on the BPWorker thread. Any early return leaves no report, because batch.txt
		// is written only after every channel is analysed.
		statusMsg("Ready");
		//
		// get the unit type
		//
		_unitType = choiceSelect("Select Sensor Type", "Unit Type", new String[] {"Basalt", "TSA", "ES-T", "ES-U", "PBB-120S", "Etna2"});
		if (_unitType == null) return;
		//
		// get the batch name
		//
		_batchName = GUI.getString("Batch name: ", "Batch ID");
		if (_batchName == null) return;
		primaryFrame.setTitle("KMI EpiBatchCheck (" + _unitType + ")");
		//
		// more useful info.
		//
		_filterPath = _cfg.getValue(_unitType + ".FilterPath", "");
		if ((_filterPath == null) || (_filterPath.length() == 0)) {
			GUI.error("No band-pass filter path defined");
			return;
		}
		_filterFile = _cfg.getValue(_unitType + ".FilterFile", "");
		if ((_filterFile == null) || (_filterFile.length() == 0)) {
			GUI.error("No band-pass filter file selected");
			return;
		}
		//
		// load this filter config data now.
		//
		_gRange = _cfg.getDouble(_unitType + ".GRange", 2.0);
		_vRange = _cfg.getDouble(_unitType + ".VRange", 20.0);
		//
		// get the band code for the selected samples/sec
		// ex. 200 samples/sec would be band "B"
		//
		String spsCode = null;
		// Only these rates are accepted. For example, 200 sps selects band "B", and channel
		// extensions must then start with "B".
		_sps = _cfg.getInt(_unitType + ".SampleRate", 200);
		switch (_sps) {
		case 1000: spsCode = "M"; break;
		case 500: spsCode = "D"; break;
		case 250: spsCode = "S"; break;
		case 200: spsCode = "B"; break;
		case 100: spsCode = "C"; break;
		case 50: spsCode = "L"; break;
		default: break;
		}
		if (spsCode == null) {
			GUI.error("Unrecognized sample rate: " + _cfg.getInt(_unitType + ".SampleRate", -1));
			return;
		}
		_verbosity = _localCfg.getInt(_unitType + ".Verbosity", 0);
		// Single mode treats every channel as its own unit. Otherwise four consecutive channels
		// form one unit.
		_single = _cfg.getValue(_unitType + ".Single", "No").equalsIgnoreCase("yes");
		/*
		 * chanSuffix is the end part of the filename, such as ".B01"
		 */
		String chanSuffix = "." + spsCode + "01";
		//
		// get first folder
		//
		String ld1Path = _localCfg.getValue("LastDataPath", System.getProperty("user.home"));
		JFileChooser ld1Chooser = new JFileChooser(ld1Path);
		ld1Chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		ld1Chooser.setDialogTitle("Select FIRST date folder to be processed");
		//
		// get FIRST date to process.
		//
		if (ld1Chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		// this is the date folder
		File ld1File = ld1Chooser.getSelectedFile();
		// and its parent is the data archive
		//
		_f1str = ld1File.getPath();
		_p1str = ld1File.getParent();
		_d1str = new File(_f1str).getName();
		//
		// get the first hour to process
		//
		String hourCharTable = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		_h1str = GUI.getString("Starting hour: ", "00-23");
		if (_h1str == null) return;
		int hourInt = Misc.atoi(_h1str);
		if ((hourInt < 0) || (hourInt > 23)) {
			GUI.error("Unrecognized hour: " + _h1str);
			return;
		}
		// this will be the value for the MSCH file, such as "K00__."
		_h1str = "" + hourCharTable.charAt(hourInt) + "00__.";
		//
		// get last folder
		//
		JFileChooser ld2Chooser = new JFileChooser(_p1str);
		ld2Chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		ld2Chooser.setDialogTitle("Select LAST date folder to be processed");
		//
		// get LAST date to process.
		//
		if (ld2Chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File ld2File = ld2Chooser.getSelectedFile();
		_f2str = ld2File.getPath();
		_p2str = ld2File.getParent();
		_d2str = new File(_f2str).getName();
		//
		// or last hour to process
		//
		_h2str = GUI.getString("Ending hour: ", "00-23");
		if (_h2str == null) return;
		int endHourInt = Misc.atoi(_h2str);
		if ((endHourInt < 0) || (endHourInt > 23)) {
			GUI.error("Unrecognized hour: " + _h2str);
			return;
		}
		// this will be the value for the MSCH file, such as "K00__."
		_h2str = "" + hourCharTable.charAt(endHourInt) + "00__.";
		//
		// save data path for a later run
		//
		_localCfg.setValue("LastDataPath", _p2str);
		String rootPath = _p2str;
		Vector _chidArray = new Vector();
		//
		// get list of channels
		//
		/*
		 * scan for files with channel names in them.
		 */
		if (!(_p1str.endsWith(File.separator))) _p1str += File.separator;
		File rootFile = new File(_p1str);
		File wdirFiles[] = rootFile.listFiles();
		//
		// scan each working folder, searching for files that look like data.
		// files are "data" if they are from the first time to the last time.
		// some files can be hours or megabytes in size, so we don't want to
		// read them right now.
		//
		for (int w = 0; w < wdirFiles.length; w++) {
			if (wdirFiles[w].isDirectory()) {
				String wDirName = wdirFiles[w].getName();
				// Date folders are chosen by string comparison of their names, first and last
				// inclusive, so folder names must sort in date order.
				if ((wDirName.compareTo(_d1str) >= 0) && (wDirName.compareTo(_d2str) <= 0)) {
					// this is one of the directories we want to process.
					String wDirPath = _p1str + wDirName;
					File wDir = new File(wDirPath);
					File list[] = null;
					String path = null;
					String name = null;
					list = wDir.listFiles();
					Arrays.sort(list);
					for (int i = 0; i < list.length; i++) {
						name = list[i].getName();
		                // check for the hour part of the file name
		                if ((wDirName.equalsIgnoreCase(_d1str)) && (name.substring(3, 9).compareTo(_h1str) < 0)) continue;
		                if ((wDirName.equalsIgnoreCase(_d2str)) && (name.substring(3, 9).compareTo(_h2str) > 0)) continue;
		                int extDotDex = name.lastIndexOf('.');
		                if (extDotDex > 0) {
		                	String ext = name.substring(extDotDex + 1);
		                	// check for band-only hits.
		                	if (ext.startsWith(spsCode)) {
		                		if (!_chidArray.contains(ext)) {
		                			_chidArray.add(ext);
		                		}
		                	}
		                }
					}
				}
			}
		}
		/*
		 * Each contiguous set of 4 channels can now represent a single unit,
		 * unless _single is true, in which case each channel represents a unit.
		 */
		String caption = "I see data for " + (_chidArray.size() / 4) + " units/triaxes. Correct?";
		if (_single) {
			caption = "I see data for " + (_chidArray.size()) + " channels. Correct?";
		}
		if (!GUI.getYesNo(caption, "Unit count")) {
			// Any answer below 2 or above the count seen ends the run. Otherwise the list is cut
			// to that many units, times 4 in triaxial mode.
			int guessNumberOfUnits = Misc.atoi(GUI.getString("Unit Count: ", "Units used"));
			int seenUnits = _single ? _chidArray.size() : (_chidArray.size() / 4);
			if ((guessNumberOfUnits < 2) || (guessNumberOfUnits > seenUnits)) {
				return;
			}
			if (_single) {
				_chidArray.setSize(guessNumberOfUnits);
			} else {
				_chidArray.setSize(guessNumberOfUnits * 4);
			}
		}
		/*
		 * chidArray will have the full list of names of channels (as on the data).
		 * It will be COPIED into the chIdArray[] - pared down to disclude the
		 * 4th channel of each unit.
		 * Each contiguous set of 4 channels represents one unit.
		 */
		if (_single) {
			_chIdArray = new String[(_chidArray.size())];
		} else {
			// Example: 12 extensions leave 9 channels, three per unit.
			_chIdArray = new String[(_chidArray.size() / 4) * 3];
		}
		int chIx = 0;
		for (int c = 0; c < _chidArray.size(); c++) {
			if (_single) {
				_chIdArray[chIx++] = (String)_chidArray.get(c);
			} else {
				// The fourth extension of each four, in name order, is the one dropped.
				int uc = c % 4;
				if (uc != 3) {
					// this is a triaxial (not the mass position). Copy it.
					_chIdArray[chIx++] = (String)_chidArray.get(c);
				} else {
					// skip this channel
				}
			}
		}
		// Sorting comes after the fourth channels are dropped. From here channel i belongs to unit
		// i / 3 with axis i % 3, so each unit's three channel names must sort next to each other.
		Arrays.sort(_chIdArray);
		/*
		 * ok, now lets go get info on each unit.
		 * get the unit ids, one at a time.
		 * all aux info will be an array that matches _unitArray[].
		 */
		int unitCount = (_chidArray.size() / 4);
		if (_single) unitCount = (_chidArray.size());
		//
		// out main arrays are dimmed for unit-specific data.
		//
		_unitArray = new String[unitCount];
		_unitGRange = new double[unitCount];
		_unitVRange = new double[unitCount];
		_unitSkipped = new boolean[unitCount];
		for (int u = 0; u < _unitArray.length; u++) {
			// With an AutoUnit prefix the dialog is offered the prefix plus the 1-based unit
			// number. For example, "AB" gives "AB1", "AB2".
			String lastUnit = _cfg.getValue(_unitType + ".AutoUnit", "");
			if (lastUnit.length() > 0) {
				lastUnit = lastUnit + "" + (u + 1);
			}
			EpiBCUnitDlg dialog = new EpiBCUnitDlg(this, this, "Unit #" + (u + 1), lastUnit, _single);
			dialog.setModal(true);
			dialog.setVisible(true);
			/*
			 * What if the user canceled the "dialog", huh?
			 */
			if ((dialog.getUnitID() == null) || (dialog.getUnitID().length() <= 0)) {
				GUI.error("No unit description entered");
				return;
			}
			_unitArray[u] = dialog.getUnitID();
			// Every unit gets the type-wide G and V ranges from the config.
			_unitGRange[u] = _gRange;
			_unitVRange[u] = _vRange;
			_unitSkipped[u] = dialog.getSkipMe();
		}
		/*
		 * Some obscurity here - if a unit is found to be "malfed" then _unitPrecheck gets
		 * set to true (here we go again!) Doh.
		 */
		_unitPrecheck = true;
		while (_unitPrecheck == true) {
			_unitPrecheck = false;
			//
			// next, get the filter coefficients.
			// first, count the rows.
			// the first non-comment line is the gain, not a coefficient row.
			//
			_coeffCount = 0;
			_filterGain = 0.0;
			String line;
			boolean first;
			try {
				first = true;
				BufferedReader br = new BufferedReader(new FileReader(_filterFile));
				while (true) {
					line = br.readLine();
					if (line == null) break;
					line = line.trim();
					if (line.startsWith(";")) continue;	// filter 4 comments
					if (line.length() <= 0) continue;	// filter 4 blank spaces
					if (first) {
						first = false;
						continue;
					}
					_coeffCount++;
				}
				br.close();
			} catch (IOException ioe) {
				GUI.error("Problems reading filter coefficients file: " + ioe.toString());
				return;
			}
			_NumeratorCoefficients = new double[_coeffCount];
			_DenominatorCoefficients = new double[_coeffCount];
			//
			// now process the coefficients data
			//
			try {
				first = true;
				BufferedReader br = new BufferedReader(new FileReader(_filterFile));
				int coeffIx = 0;
				while (true) {
					line = br.readLine();
					if (line == null) break;
					line = line.trim();
					if (line.startsWith(";")) continue;	// filter 4 comments
					if (line.length() <= 0) continue;	// filter 4 blank spaces
					StringTokenizer st = new StringTokenizer(line, " \r\n\t");
					if (first) {
						/*
						 * first actual line should be the Gain constant.
						 */
						first = false;
						if (st.countTokens() != 1) {
							GUI.error("Wrong filter gain count");
							br.close();
							return;
						}
						String tstr;
						tstr = st.nextToken();
						_filterGain = Misc.atod(tstr);
						continue;
					}
					if (st.countTokens() != 2) {
						GUI.error("Wrong filter coefficient count");
						br.close();
						return;
					}
					String tstr;
					// still have to double-check this
					tstr = st.nextToken();
					_DenominatorCoefficients[coeffIx] = Misc.atod(tstr);
					tstr = st.nextToken();
					_NumeratorCoefficients[coeffIx] = Misc.atod(tstr);
					coeffIx++;
				}
				br.close();
			} catch (IOException ioe) {
				GUI.error("Problems reading filter coefficients file: " + ioe.toString());
				return;
			}
			//
			// initialize data
			//
			_failureSaveList = new Vector();
			File rdirFiles[] = new File(_p1str).listFiles();
			Arrays.sort(rdirFiles);
			//
			// number of leading hours of each channel that are ignored.
			//
			_hskip = _cfg.getInt(_unitType + ".HSkip", 3);
			_samplesToSettle = _cfg.getInt(_unitType + ".SamplesToSettle", 12000);
			_dataFileCount = 0;
			_dataFilesRead = 0;
			_channelList = new Hashtable();
			for (int w = 0; w < rdirFiles.length; w++) {
				if (rdirFiles[w].isDirectory()) {
					String wDirName = rdirFiles[w].getName();
					if ((wDirName.compareTo(_d1str) >= 0) && (wDirName.compareTo(_d2str) <= 0)) {
						_wdstr = wDirName;
						GUI.floater("Processing: " + _wdstr);
						GUI.floater("Locating data files in " + _wdstr);
						// The first date folder creates each ChannelInfo, whose constructor scans
						// _p1str + _wdstr itself. Later folders only add files through processDir,
						// so _wdstr must be set before either happens.
						for (int i = 0; i < _chIdArray.length; i++) {
							String chid = _chIdArray[i];
							int uix = i / 3;
							if (_single) uix = i;
							String uid = _unitArray[uix];
							// Only G ranges 2 and 4 are accepted, and both use a gain factor of 1.
							// Any other range ends the run.
							int gainFac = 1;	// gain factor is 1x for all supported ranges
							switch ((int)_unitGRange[uix]) {
							case 4:
							case 2:
								break;
							default:
								GUI.error("Unsupported G range: " + _gRange);
								return;
							}
							ChannelInfo channel = (ChannelInfo)_channelList.get(chid);
							if (channel == null) {
								ChannelInfo ci;
								if (_single) {
									ci = new ChannelInfo(chid, uid, i, gainFac, _hskip, _unitSkipped[uix]);
								} else {
									ci = new ChannelInfo(chid, uid, (i % 3), gainFac, _hskip, _unitSkipped[uix]);
								}
								_channelList.put(chid, ci);
							} else {
								// we'll have to fix up _dataFileCount
								channel.processDir(new File(_p1str + _wdstr), _wdstr);
							}
						}
					}
				}
			}
			GUI.floater("Scanning for Quiet Area...");
			_processing = "Scanning for Quiet Area";
			/*
			 * scan for quiet hour.
			 * this section has been laid out just like below,
			 * where we are looking for "noisy" and "spikey" hours
			 * but this is looking for one low-noise hour.
			 *
			 * default is 3600 for a one-hour peak-to-peak scan.
			 */
			_quietOffset = -1;
			_quietRMS = Double.MAX_VALUE;
			_quietSize = _cfg.getInt(_unitType + ".QuietSize", 3600);
			_quietScan = _cfg.getInt(_unitType + ".QuietScan", 300);
			int channelCount = _chIdArray.length;
			int activeCount = channelCount;
			{
				for (int u = 0; u < channelCount; u++) {
					String chid = _chIdArray[u];
					ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
					if (qch.isSkipped()) activeCount--;
					// setWindowSize also rewinds each channel to its first file, so every scan
					// starts from the beginning of the data.
					qch.setWindowSize(_quietSize * _sps);
				}
				int quietIx = 0;
				boolean gotOne = true;
				// This slides a QuietSize window in QuietScan steps and keeps the start offset
				// with the lowest RMS summed over the active channels. It stops as soon as any
				// active channel runs out of data. With the defaults at 200 sps, a 720000-sample
				// window moves 60000 samples at a time.
				while (gotOne) {
					double sumQuiets = 0.0;
					for (int u = 0; u < channelCount; u++) {
						String chid = _chIdArray[u];
						ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
						if (qch.isSkipped()) continue;
						if (!qch.fillWindow(true)) {
							gotOne = false;
							break;
						}
						double qrms = qch.getWindowRMS();
						sumQuiets += qrms;
					}
					if (gotOne) {
						if (sumQuiets < _quietRMS) {
							_quietRMS = sumQuiets;
							_quietOffset = quietIx;	
						}
						for (int u = 0; u < channelCount; u++) {
							String chid = _chIdArray[u];
							ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
							qch.purgeData(_quietScan * _sps);
						}
						quietIx += _quietScan * _sps;
					}
				}
			}
			// This is the start time of the first active channel. It turns _quietOffset into clock
			// time in the report.
			_quietTime = getCh0StartTime();
			System.out.println("Quietest spot at: " + (_quietOffset / _sps) + " sec");
			//
			// Try to locate all FTs in the data, while measuring amplitude.
			//
			GUI.floater("Looking for FTs...");
			_processing = "Looking for FT";
			_ftStepMin = _cfg.getInt(_unitType + ".FTStepMin", 250000);
			_ftStepMax = _cfg.getInt(_unitType + ".FTStepMax", 350000);
			int ftBase[] = new int[_chIdArray.length];
			int ftLevel1[] = new int[_chIdArray.length];
			int ftLevel2[] = new int[_chIdArray.length];
			int ftMark1[] = new int[_chIdArray.length];
			int ftMark2[] = new int[_chIdArray.length];
			int ftStage[] = new int[_chIdArray.length];
			int ftCount[] = new int[_chIdArray.length];
			int ft_s[] = new int[_chIdArray.length];
			int ftTime = 0;
			boolean V0[] = new boolean[_chIdArray.length];
			{
				for (int u = 0; u < channelCount; u++) {
					String chid = _chIdArray[u];
					ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
					qch.setWindowSize(_sps);
					ftStage[u] = 0;
					V0[u] = true;
				}
				boolean gotOne = true;
				while (gotOne) {
					for (int u = 0; u < channelCount; u++) {
						String chid = _chIdArray[u];
						ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
						if (qch.isSkipped()) continue;
						if (!qch.fillWindow(true)) {
							gotOne = false;
							break;
						}
						int avg = qch.getWindowMean();
						// This is a per-channel state machine on one-second means. Stage 0 tracks
						// the baseline until a rise between FTStepMin and FTStepMax above it.
						// Stage 1 waits for a return to within FTStepMin/10 of the baseline. Stage
						// 2 waits for a fall of the same size below it. Stage 3 waits for the
						// return again. Stage 4 is done and stays. Stages 1 to 3 start over from a
						// fresh baseline after more than 10 seconds. With the defaults a step is
						// 250000 to 350000 counts, and "back" means within 25000.
						switch (ftStage[u]) {
						case 0:
							if (V0[u]) {
								ftBase[u] = avg;
								V0[u] = false;
							} else {
								if ((avg > ftBase[u] + _ftStepMin) && (avg < ftBase[u] + _ftStepMax)) {
									// found it!
									ftMark2[u] = avg;
									ftCount[u] = 0;
									// The FT start is set five seconds before the second in which
									// the rise was seen. It is negative if the rise comes within
									// the first five seconds.
									ft_s[u] = ftTime - (5 * _sps);
									ftStage[u] = 1;
								} else {
									// Outside a step the baseline follows each new one-second
									// mean, so slow drift is not taken for a rise.
									ftBase[u] = avg;
								}
							}
							break;
						case 1: // stabilize
							ftCount[u]++;
							if (ftCount[u] > 10) {
								ftStage[u] = 0;
								V0[u] = true;
							} else {
								if (Math.abs(avg - ftBase[u]) < (_ftStepMin / 10)) {
									ftLevel1[u] = avg;
									ftCount[u] = 0;
									ftStage[u] = 2;
								}
							}
							break;
						case 2: // stabilize
							ftCount[u]++;
							if (ftCount[u] > 10) {
								ftStage[u] = 0;
								V0[u] = true;
							} else {
								if ((avg < ftBase[u] - _ftStepMin) && (avg > ftBase[u] - _ftStepMax)) {
									ftMark1[u] = avg;
									ftCount[u] = 0;
									ftStage[u] = 3;
								}
							}
							break;
						case 3:	// stabilize
							ftCount[u]++;
							if (ftCount[u] > 10) {
								ftStage[u] = 0;
								V0[u] = true;
							} else {
								if (Math.abs(avg - ftBase[u]) < (_ftStepMin / 10)) {
									ftLevel2[u] = avg;
									ftCount[u] = 0;
									ftStage[u] = 4;
								}
							}
							break;
						default:
							break;
						}
					}
					if (gotOne) {
						for (int u = 0; u < channelCount; u++) {
							String chid = _chIdArray[u];
							ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
							qch.purgeData(_sps);
						}
						ftTime += _sps;
					}
				}
			}
			for (int u = 0; u < _chIdArray.length; u++) {
				String chid = _chIdArray[u];
				ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
				if (qch.isSkipped()) continue;
				// An FT starting before the quiet window counts as not found. Channels where no
				// rise was seen keep ft_s at 0.
				if (ft_s[u] < _quietOffset) {
					System.out.println("FT " + u + " misplaced or not found (" + (ft_s[u] / _sps) + " sec)");
					qch.ftState(FT_NOTFOUND, -1);
				} else if (ftStage[u] == 4) {
					int ampHi = ftMark2[u] - ftBase[u];
					int ampLo = ftMark1[u] - ftBase[u];
					// ampHi is the rise and ampLo the negative fall, so this passes when the fall
					// is more than 95% of the rise. Example: rise 300000 and fall -290000 give
					// 10000 < 15000, OK. A fall of -280000 gives 20000, which is malformed.
					if ((ampHi + ampLo) < (ampHi / 20)) {
						qch.ftState(FT_OK, ft_s[u]);
					} else {
						System.out.println("FT " + u + " malformed (" + (ft_s[u] / _sps) + " sec)");
						qch.ftState(FT_BAD, -1);
					}
				} else {
					System.out.println("FT " + u + " not found");
					qch.ftState(FT_NOTFOUND, -1);
				}
			}
			//
			// Ok, look for noisy and/or spiky hours
			//
			GUI.floater("Scanning for Anomalies...");
			_processing = "Scanning for Anomalies";
			_anomSize = _cfg.getInt(_unitType + ".AnomSize", 60);
			_noiseLim = _cfg.getDouble(_unitType + ".NoiseLim", 1.5);
			_spikeLim = _cfg.getDouble(_unitType + ".SpikeLim", 1.9);
			_noiseCount = _cfg.getInt(_unitType + ".NoiseCount", 3);
			_rejectCount = _cfg.getInt(_unitType + ".RejectCount", 100);
			_dcLowFreq = _cfg.getDouble(_unitType + ".DCLowFreq", 0.5);
			_dcHighFreq = _cfg.getDouble(_unitType + ".DCHighFreq", 4.0);
			_coherLimit = _cfg.getDouble(_unitType + ".CoherLimit", 0.9);
			_eqnLimit = _cfg.getDouble(_unitType + ".EQNLimit", -115.0);
			_psdLowFreq = _cfg.getDouble(_unitType + ".PSDLowFreq", 0.09);
			_psdHighFreq = _cfg.getDouble(_unitType + ".PSDHighFreq", 0.11);
			_psdLimit = _cfg.getDouble(_unitType + ".PSDLimit", -120.0);
			_dcLowFreq2 = _cfg.getDouble(_unitType + ".DCLowFreq2", 0.01);
			_dcHighFreq2 = _cfg.getDouble(_unitType + ".DCHighFreq2", 0.1);
			_coherLimit2 = _cfg.getDouble(_unitType + ".CoherLimit2", 0.65);
			_eqnLimit2 = _cfg.getDouble(_unitType + ".EQNLimit2", -110.0);
			_psdLowFreq2 = _cfg.getDouble(_unitType + ".PSDLowFreq2", 0.009);
			_psdHighFreq2 = _cfg.getDouble(_unitType + ".PSDHighFreq2", 0.011);
			_psdLimit2 = _cfg.getDouble(_unitType + ".PSDLimit2", 0.0);
			int anomOffset = 0;
			{
				double rmsk[] = new double[channelCount];
				double rmsMeasure[] = new double[channelCount];
				int timeOfRms[] = new int[channelCount];
				double spkMeasure[] = new double[channelCount];
				double spkk[] = new double[channelCount];
				int timeOfSpk[] = new int[channelCount];
				for (int u = 0; u < channelCount; u++) {
					String chid = _chIdArray[u];
					ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
					qch.setWindowSize(_anomSize * _sps);
					qch.clearExceptions();
					rmsMeasure[u] = 0.0;
					timeOfRms[u] = -1;
					spkMeasure[u] = 0.0;
					timeOfSpk[u] = -1;
				}
				boolean gotOne = true;
				while (gotOne) {
					double sumRMS = 0.0;
					for (int u = 0; u < channelCount; u++) {
						String chid = _chIdArray[u];
						ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
						if (qch.isSkipped()) continue;
						if (!qch.fillWindow(true)) {
							gotOne = false;
							break;
						}
						// A found FT ends the anomaly scan for all channels once the scan reaches
						// its start, so the FT itself is never scored as noise.
						if ((qch.ftState() == FT_OK) && (anomOffset >= ft_s[u])) {
							gotOne = false;
							break;
						}
						/*
						 * time to filter the data
						 */
						qch.filterWindow();
						rmsk[u] = qch.getWindowRMS();
						spkk[u] = qch.getWindowSpike();
					}
					if (gotOne) {
						for (int u = 0; u < channelCount; u++) {
							String chid = _chIdArray[u];
							ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
							if (qch.isSkipped()) continue;
							double sumSameAx = 0.0;
							double sumSpk = 0.0;
							for (int u2 = 0; u2 < channelCount; u2++) {
								if (_single) {
									if (u != u2) {
										sumSameAx += rmsk[u2];
										sumSpk += spkk[u2];
									}
								} else {
									// In triaxial mode channel u is axis u % 3, so each channel is
									// compared only with the same axis of the other units.
									if ((u != u2) && ((u % 3) == (u2 % 3))) {
										sumSameAx += rmsk[u2];
										sumSpk += spkk[u2];
									}
								}
							}
							double meanRMS;
							double meanSpk;
							if (_single) {
								// Skipped channels leave rmsk and spkk at 0, so they add nothing.
								// The divisor counts only the other active units. Example: 4
								// active triaxial units give activeCount 12 and a divisor of 12/3
								// - 1 = 3.
								meanRMS = sumSameAx / (activeCount - 1);
								meanSpk = sumSpk / (activeCount - 1);
							} else {
								meanRMS = sumSameAx / ((activeCount / 3) - 1);
								meanSpk = sumSpk / ((activeCount / 3) - 1);
							}
							// Windows before SamplesToSettle are filtered but not scored, which
							// lets the IIR filter settle. The default of 12000 samples at 200 sps
							// is the whole first 60-second window.
							if (anomOffset >= _samplesToSettle) {
								double lk = rmsk[u] / meanRMS;
								double rk = spkk[u] / meanSpk;
								if (lk > rmsMeasure[u]) {
									rmsMeasure[u] = lk;
									timeOfRms[u] = anomOffset;
								}
								if (rk > spkMeasure[u]) {
									spkMeasure[u] = rk;
									timeOfSpk[u] = anomOffset;
								}
								// A window above NoiseLim times the peer mean counts one
								// exception, and one above SpikeLim counts another. So a single
								// window can count twice.
								if (rmsk[u] > (meanRMS * _noiseLim)) { // 1.5
									if (_verbosity > 1) {
										double ratio = rmsk[u] / meanRMS;
										System.out.println("Exception " + u + " - " + Misc.places(ratio, 2) + " (s/b " + Misc.places(_noiseLim, 2) + ")");
									}
									qch.exception(anomOffset);
								}
								if (spkk[u] > (meanSpk * _spikeLim)) { // 1.9
									if (_verbosity > 1) {
										double ratio = spkk[u] / meanSpk;
										System.out.println("Spike exception " + u + " - " + Misc.places(ratio, 2) + " (s/b " + Misc.places(_spikeLim, 2) + ")");
									}
									qch.exception(anomOffset);
								}
							}
							// Purging the whole window means consecutive anomaly windows never
							// overlap.
							qch.purgeData(_anomSize * _sps);
						}
						// anomOffset is the sample offset of the current window's start and is
						// shared by all channels.
						anomOffset += _anomSize * _sps;
					}
				}
				/*
				 * this is just a little bit of semi-verbose drivel
				 */
				for (int u = 0; u < channelCount; u++) {
					String chid = _chIdArray[u];
					ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
					if (qch.isSkipped()) continue;
					if (_verbosity > 2) {
						System.out.println("Peak " + u + " - " + Misc.places(rmsMeasure[u], 3) + " at " + (timeOfRms[u] / _sps) + " sec");
					}
					// With the defaults, 3 or more exceptions are reported and more than 100
					// remove the whole unit.
					if (qch.exceptions() >= _noiseCount) {
						System.out.println("Exceptions: " + u + ": " + qch.exceptions());
						/*
						 * Here we check for removal of "bad" units
						 */
						if (qch.exceptions() > _rejectCount) {
							/*
							 * too many errors! The unit is removed from the
							 * test and we start over.
							 * We'll do that until fewer than 2 units are left - at that point
							 * we cancel the test.
							 */
							int rua = u / 3;	// the unit *containing* this channel
							if (_single) rua = u;
							_unitSkipped[rua] = true;	// remove this unit
							int activeCount2 = 0;
							String skipStr = null;
							for (int u2 = 0; u2 < unitCount; u2++) {
								if (_unitSkipped[u2] == false) {
									activeCount2++;
								} else {
									if (skipStr == null) {
										skipStr = "Skipped " + _unitArray[u2];
									} else {
										skipStr += ",";
										skipStr += _unitArray[u2];
									}
								}
							}
							// With fewer than 2 active units there is no peer left, and the
							// divisor above would be zero.
							if (activeCount2 < 2) {
								GUI.error("There aren't enough good units to run the test - Sorry.");
								for (int u2 = 0; u2 < _chIdArray.length; u2++) {
									String chid2 = _chIdArray[u2];
									ChannelInfo qch2 = (ChannelInfo)_channelList.get(chid2);
									qch2.cleanup();
								}
								statusMsg("Ready");
								return;
							}
							/*
							 * release everything and try it again
							 */
							if (skipStr == null) {
								statusMsg("Ready");
							} else {
								statusMsg(skipStr);
							}
							GUI.floater(chid + " (" + qch.getUid() + "): Is too bad to continue (" + qch.exceptions() + " anomalies) - It will be removed");
							// Releases every channel's data file before the rerun. The next pass
							// starts with a new _channelList, so errors noted in this pass are
							// dropped.
							for (int u2 = 0; u2 < _chIdArray.length; u2++) {
								String chid2 = _chIdArray[u2];
								ChannelInfo qch2 = (ChannelInfo)_channelList.get(chid2);
								qch2.cleanup();
							}
							_unitPrecheck = true;
							// Leaves the report loop. The continue below then restarts the outer
							// while.
							break;
						} else {
							qch.error("" + qch.exceptions() + " anomalies in these hours:");
							int anomCount = qch.anomalies();
							for (int a = 0; a < anomCount; a++) {
								// Listed times are hour starts in UTC.
								GMTCalendar ts = new GMTCalendar(qch.anomaly(a));
								qch.error("    " + ts.toUSAString() + " UTC");
							}
							if (qch.anomalies() >= MAX_ANOM_TRACK) {
								qch.error("    ... and more");
							}
						}
					}
				}
				if (_unitPrecheck == true) {
					// get our ass back out there and do it again.
					continue;
				}
			}
		} // !_unitPrecheck
		//
		// Geeze.
		//
		statusMsg("Ready");
		/*
		 * This is where we do the dual coherence checks and the
		 * determination of good/bad/ugly of the code.
		 */
		unitCount = _chIdArray.length;
		int errorCount = 0;
		int totalErrors = 0;
		GUI.floater("Dual Coherence check...");
		_processing = "Dual Coherence Check";
		boolean dcPlotOk[] = new boolean[unitCount];
		boolean psdPlotOk[] = new boolean[unitCount];
		String dcErrStr[] = new String[unitCount];
		String psdErrStr[] = new String[unitCount];
		boolean dcPlotOk2[] = new boolean[unitCount];
		boolean psdPlotOk2[] = new boolean[unitCount];
		String dcErrStr2[] = new String[unitCount];
		String psdErrStr2[] = new String[unitCount];
		for (int u = 0; u < unitCount; u++) {
			int unitOf = u % 3;
			if (_single) unitOf = u;
			dcPlotOk[u] = false;
			psdPlotOk[u] = false;
			dcPlotOk2[u] = false;
			psdPlotOk2[u] = false;
			String chid = _chIdArray[u];
			ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
			if (qch.isSkipped()) continue;
			/*
			 * perform dual coherence method versus all other units
			 */
			GUI.floater("Dual Coherence check for " + chid);
			_processing = "" + chid + ": Dual Coherence";
			boolean gotOne = true;
			int quietOffset = 0;
			boolean okFailed = false;
			{
				//
				// load quiet file A
				//
				for (int u2 = 0; u2 < _chIdArray.length; u2++) {
					String chid2 = _chIdArray[u2];
					ChannelInfo qch2 = (ChannelInfo)_channelList.get(chid2);
					qch2.setWindowSize(_quietScan * _sps);
				}
				while (gotOne) {
					if (quietOffset >= _quietOffset) {
						// this is where we want to be
						qch.resizeWindow(_quietSize * _sps);
						if (!qch.fillWindow(false)) {
							okFailed = true;
						}
						break;
					}
					if (!qch.fillWindow(false)) {
						okFailed = true;
						break;
					}
					qch.purgeData(_quietScan * _sps);
					quietOffset += _quietScan * _sps;
				}
			}
			// A channel whose quiet area can't be loaded keeps all four DC and PSD checks marked
			// failed.
			if (okFailed) {
				qch.error("Failed to load quiet area");
				System.out.println("* Failed to load quiet area: " + u);
				continue;
			}
			// Only the first QuietSize * _sps samples are copied.
			int dataA[] = qch.getWindow();
			double quietA[] = new double[_quietSize * _sps];
			for (int q = 0; q < (_quietSize * _sps); q++) {
				quietA[q] = (double)dataA[q];
			}
			// PSD starts as passing and any failing pairing clears it. DC (dcPlotOk) starts as
			// failing and any one passing pairing sets it. The error text kept is always from the
			// last failing pairing.
			psdPlotOk[u] = true;	// start with the presumption that there's no PSD error.
			psdPlotOk2[u] = true;	// and no PSD2 error. Sigh.
			for (int u2 = 0; u2 < unitCount; u2++) {
				int unitOf2 = u2 % 3;
				if (_single) unitOf2 = u2;
				if ((!_single) && (unitOf != unitOf2)) continue;
				if (u == u2) continue;
				String chid2 = _chIdArray[u2];
				ChannelInfo qch2 = (ChannelInfo)_channelList.get(chid2);
				if (qch2.isSkipped()) continue;
				gotOne = true;
				quietOffset = 0;
				okFailed = false;
				{
					//
					// load quiet2 file B
					//
					qch2.setWindowSize(_quietScan * _sps);
					while (gotOne) {
						if (quietOffset >= _quietOffset) {
							// this is where we want to be
							qch2.resizeWindow(_quietSize * _sps);
							if (!qch2.fillWindow(false)) {
								okFailed = true;
							}
							break;
						}
						if (!qch2.fillWindow(false)) {
							okFailed = true;
							break;
						}
						qch2.purgeData(_quietScan * _sps);
						quietOffset += _quietScan * _sps;
					}
				}
				if (okFailed) {
					qch2.error("Failed to load quiet2 area");
					System.out.println("* Failed to load quiet3 area: " + u2);
					continue;
				}
				int dataB[] = qch2.getWindow();
				double quietB[] = new double[_quietSize * _sps];
				for (int q = 0; q < (_quietSize * _sps); q++) {
					quietB[q] = (double)dataB[q];
				}
				// Each pair is run twice: once here for PSD, and again in the loop below for
				// DC/EQN. So B's quiet area is read from the files twice.
				DualCoherenceDataSet dc = new DualCoherenceDataSet(quietA, quietB, quietA.length, _sps);
				dc.setStepsPerDecade(20);
				dc.run();
				/*
				 * ok, now check on the PSD.
				 */
				boolean psdOk = true;
				double psdFreqLow = Double.MAX_VALUE;
				double psdFreqHigh = Double.MIN_VALUE;
				for (int x = 0; x < dc.dcSpectrumPoints(); x++) {
					if ((dc.dcBandCenterAt(x) < _psdLowFreq) || (dc.dcBandCenterAt(x) > _psdHighFreq)) continue;
					// PSD and EQN values are all lowered by 20 dB before being compared with the
					// limits.
					double psdAVal = dc.dcAPSDAt(x) - 20;
					// A limit of zero or above turns this check off.
					if ((_psdLimit < -0.0001) && (psdAVal > _psdLimit)) {	// -120 dB
						if (_verbosity > 1) {
							System.out.println("" + chid + "/" + chid2 + " (" + Misc.places(dc.dcBandCenterAt(x), 2) + "Hz): APSD " + Misc.places(psdAVal, 2));
						}
						if (dc.dcBandCenterAt(x) > psdFreqHigh) {
							psdFreqHigh = dc.dcBandCenterAt(x);
						}
						if (dc.dcBandCenterAt(x) < psdFreqLow) {
							psdFreqLow = dc.dcBandCenterAt(x);
						}
						psdOk = false;
					}
				}
				if (!psdOk) {
					psdPlotOk[u] = false;
					// A single flagged frequency is reported as, e.g., "0.10", and several as
					// "low-high", both to two places.
					if (Misc.places(psdFreqLow, 2).equals(Misc.places(psdFreqHigh, 2))) {
						psdErrStr[u] = Misc.places(psdFreqLow, 2);
					} else {
						psdErrStr[u] = Misc.places(psdFreqLow, 2) + "-" + Misc.places(psdFreqHigh, 2);
					}
				}
				/*
				 * do it all again for psdLimit2
				 */
				psdOk = true;
				psdFreqLow = Double.MAX_VALUE;
				psdFreqHigh = Double.MIN_VALUE;
				for (int x = 0; x < dc.dcSpectrumPoints(); x++) {
					if ((dc.dcBandCenterAt(x) < _psdLowFreq2) || (dc.dcBandCenterAt(x) > _psdHighFreq2)) continue;
					double psdAVal = dc.dcAPSDAt(x) - 20;
					// With the default PSDLimit2 of 0.0 this second PSD check never flags a band.
					if ((_psdLimit2 < -0.0001) && (psdAVal > _psdLimit2)) {
						if (_verbosity > 1) {
							System.out.println("" + chid + "/" + chid2 + " (" + Misc.places(dc.dcBandCenterAt(x), 2) + "Hz): APSD " + Misc.places(psdAVal, 2));
						}
						if (dc.dcBandCenterAt(x) > psdFreqHigh) {
							psdFreqHigh = dc.dcBandCenterAt(x);
						}
						if (dc.dcBandCenterAt(x) < psdFreqLow) {
							psdFreqLow = dc.dcBandCenterAt(x);
						}
						psdOk = false;
					}
				}
				if (!psdOk) {
					psdPlotOk2[u] = false;
					if (Misc.places(psdFreqLow, 2).equals(Misc.places(psdFreqHigh, 2))) {
						psdErrStr2[u] = Misc.places(psdFreqLow, 2);
					} else {
						psdErrStr2[u] = Misc.places(psdFreqLow, 2) + "-" + Misc.places(psdFreqHigh, 2);
					}
				}
			}	// next u2

			/*
			 * again, for the second run on each channel (in u2) - time for EQN/COH.
			 */
			for (int u2 = 0; u2 < unitCount; u2++) {
				int unitOf2 = u2 % 3;
				if (_single) unitOf2 = u2;
				if ((!_single) && (unitOf != unitOf2)) continue;
				if (u == u2) continue;
				String chid2 = _chIdArray[u2];
				ChannelInfo qch2 = (ChannelInfo)_channelList.get(chid2);
				if (qch2.isSkipped()) continue;
				gotOne = true;
				quietOffset = 0;
				okFailed = false;
				{
					//
					// load quiet2 file B
					//
					qch2.setWindowSize(_quietScan * _sps);
					while (gotOne) {
						if (quietOffset >= _quietOffset) {
							// this is where we want to be
							qch2.resizeWindow(_quietSize * _sps);
							if (!qch2.fillWindow(false)) {
								okFailed = true;
							}
							break;
						}
						if (!qch2.fillWindow(false)) {
							okFailed = true;
							break;
						}
						qch2.purgeData(_quietScan * _sps);
						quietOffset += _quietScan * _sps;
					}
				}
				if (okFailed) {
					qch2.error("Failed to load quiet2 area");
					System.out.println("* Failed to load quiet2 area: " + u2);
					continue;
				}
				int dataB[] = qch2.getWindow();
				double quietB[] = new double[_quietSize * _sps];
				for (int q = 0; q < (_quietSize * _sps); q++) {
					quietB[q] = (double)dataB[q];
				}
				DualCoherenceDataSet dc = new DualCoherenceDataSet(quietA, quietB, quietA.length, _sps);
				dc.setStepsPerDecade(20);
				dc.run();
				/*
				 * ok, now check on the coherence and EQN.
				 */
				boolean dcOk = true;
				double dcFreqLow = Double.MAX_VALUE;
				double dcFreqHigh = Double.MIN_VALUE;
				for (int x = 0; x < dc.dcSpectrumPoints(); x++) {
					if ((dc.dcBandCenterAt(x) < _dcLowFreq) || (dc.dcBandCenterAt(x) > _dcHighFreq)) continue;
					double eqnVal = dc.dcEqnPSDAt(x) - 20;
					double cohVal = dc.dcCoherenceAt(x);
					// A band fails only when the EQN level is above its limit and the coherence is
					// below its limit at the same time.
					if ((eqnVal > _eqnLimit) && (cohVal < _coherLimit)) { // -115, 0.9
						if (_verbosity > 1) {
							System.out.println(chid + "/" + chid2 + " (" + Misc.places(dc.dcBandCenterAt(x), 2) + "Hz): Eqn " + Misc.places(eqnVal, 2) + " (" + Misc.places(_eqnLimit, 2) + "), Coh " + Misc.places(cohVal, 2) + " (" + Misc.places(_coherLimit, 2) + ")");
						}
						if (dc.dcBandCenterAt(x) > dcFreqHigh) {
							dcFreqHigh = dc.dcBandCenterAt(x);
						}
						if (dc.dcBandCenterAt(x) < dcFreqLow) {
							dcFreqLow = dc.dcBandCenterAt(x);
						}
						dcOk = false;
					}
				}
				if (dcOk) {
					dcPlotOk[u] = true;
				} else {
					if (Misc.places(dcFreqLow, 2).equals(Misc.places(dcFreqHigh, 2))) {
						dcErrStr[u] = Misc.places(dcFreqLow, 2);
					} else {
						dcErrStr[u] = Misc.places(dcFreqLow, 2) + "-" + Misc.places(dcFreqHigh, 2);
					}
				}
				/*
				 * again, for the limit2 values
				 */
				dcOk = true;
				dcFreqLow = Double.MAX_VALUE;
				dcFreqHigh = Double.MIN_VALUE;
				for (int x = 0; x < dc.dcSpectrumPoints(); x++) {
					if ((dc.dcBandCenterAt(x) < _dcLowFreq2) || (dc.dcBandCenterAt(x) > _dcHighFreq2)) continue;
					double eqnVal = dc.dcEqnPSDAt(x) - 20;
					double cohVal = dc.dcCoherenceAt(x);
					if ((eqnVal > _eqnLimit2) && (cohVal < _coherLimit2)) { // -110, 0.65
						if (_verbosity > 1) {
							System.out.println(chid + "/" + chid2 + " (" + Misc.places(dc.dcBandCenterAt(x), 2) + "Hz): Eqn " + Misc.places(eqnVal, 2) + " (" + Misc.places(_eqnLimit2, 2) + "), Coh " + Misc.places(cohVal, 2) + " (" + Misc.places(_coherLimit2, 2) + ")");
						}
						if (dc.dcBandCenterAt(x) > dcFreqHigh) {
							dcFreqHigh = dc.dcBandCenterAt(x);
						}
						if (dc.dcBandCenterAt(x) < dcFreqLow) {
							dcFreqLow = dc.dcBandCenterAt(x);
						}
						dcOk = false;
					}
				}
				if (dcOk) {
					dcPlotOk2[u] = true;
				} else {
					if (Misc.places(dcFreqLow, 2).equals(Misc.places(dcFreqHigh, 2))) {
						dcErrStr2[u] = Misc.places(dcFreqLow, 2);
					} else {
						dcErrStr2[u] = Misc.places(dcFreqLow, 2) + "-" + Misc.places(dcFreqHigh, 2);
					}
				}
			}
		}
		/*
		 * first, report the dual-coherence checks
		 */
		for (int u = 0; u < unitCount; u++) {
			String chid = _chIdArray[u];
			ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
			if (qch.isSkipped()) continue;
			if (!dcPlotOk[u]) {
				qch.error("Elevated noise (DC) " + dcErrStr[u] + "Hz");
			}
			if (!dcPlotOk2[u]) {
				qch.error("Elevated noise (DC2) " + dcErrStr2[u] + "Hz");
			}
			if (!psdPlotOk[u]) {
				qch.error("Elevated noise (PSD) " + psdErrStr[u] + "Hz");
			}
			if (!psdPlotOk2[u]) {
				qch.error("Elevated noise (PSD2) " + psdErrStr2[u] + "Hz");
			}
		}
		//
		// dump out batch results
		//
		try {
			boolean allPass = true;
			// The report goes into the last date folder, built from the first folder's parent, so
			// both folders must sit in the same archive. An existing batch.txt is overwritten.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(_p1str + _d2str + File.separator + "batch.txt", false));
			String outStr = "Test Results for " + _unitType + " Batch Test (v" + _version + ")\r\n";
			bos.write(outStr.getBytes());
			if (_debugMode != null) {
				outStr = "  " + _debugMode + "\r\n";
				bos.write(outStr.getBytes());
			}
			outStr = "  Config: " + _scriptVer + "\r\n";
			bos.write(outStr.getBytes());
			LocalCalendar lNow = new LocalCalendar(System.currentTimeMillis());
			outStr = "Batch: " + _batchName + "\r\n";
			bos.write(outStr.getBytes());
			outStr = "Processing date: " + lNow.toUSAString() + " (local)\r\n\r\n";
			bos.write(outStr.getBytes());
			outStr = "SPS: " + _sps + "\r\n";
			bos.write(outStr.getBytes());
			outStr = "Data Archive: " + _p1str + "\r\n";
			bos.write(outStr.getBytes());
			outStr = "Dates Processed: " + _d1str + " (from " + hourInt + ":00) through " + _d2str + " (to " + endHourInt + ":00)\r\n";
			bos.write(outStr.getBytes());
			// The quiet offset is cut to whole seconds before conversion. Example: offset 1200000
			// at 200 sps is 6000 s, which adds 6000000 ms to the start time.
			long quietTime = _quietTime + ((_quietOffset / _sps) * 1000);
			GMTCalendar qCal = new GMTCalendar(quietTime);
			outStr = "Quiet Time: " + qCal.toUSAString() + " UTC (" + _quietSize + " sec)\r\n\r\n";
			bos.write(outStr.getBytes());
			outStr = "Summary:\r\n";
			bos.write(outStr.getBytes());
			// Columns start at fixed places: Unit Id at 0, G Range at 10, Channels at 20, then
			// axes from 30 in steps of 10, then FT and Result.
			String foo = "Unit Id";
			foo = padTo(foo, 10);
			foo += "G Range";
			foo = padTo(foo, 20);
			foo += "Channels";
			int fooTab = 30;
			foo = padTo(foo, fooTab);
			if (_single) {
				foo += "Axis";
				fooTab += 10;
			} else if (_unitType.equalsIgnoreCase("Etna2")) {
				foo += "X-Axis";
				fooTab += 10;
				foo = padTo(foo, fooTab);
				foo += "Y-Axis";
				fooTab += 10;
				foo = padTo(foo, fooTab);
				foo += "Z-Axis";
				fooTab += 10;
			} else {
				foo += "Z-Axis";
				fooTab += 10;
				foo = padTo(foo, fooTab);
				foo += "N-Axis";
				fooTab += 10;
				foo = padTo(foo, fooTab);
				foo += "E-Axis";
				fooTab += 10;
			}
			foo = padTo(foo, fooTab);
			foo += "FT";
			fooTab += 10;
			foo = padTo(foo, fooTab);
			foo += "Result";
			outStr = foo + "\r\n";
			bos.write(outStr.getBytes());
			for (int u = 0; u < _unitArray.length; u++) {
				foo = _unitArray[u];
				foo = padTo(foo, 10);
				foo += Misc.places(_unitGRange[u], 1);
				foo = padTo(foo, 20);
				if (_single) {
					foo += _chIdArray[u];
				} else {
					foo += _chIdArray[(u * 3) + 0] + "-" + _chIdArray[(u * 3) + 2];
				}
				foo = padTo(foo, 30);
				boolean uPass = true;
				// The worst FT state among the unit's channels wins: BAD over NOTFOUND over OK.
				int ftBest = FT_OK;
				if (!_single) {
					boolean removed = false;
					for (int ac = 0; ac < 3; ac++) {
						String chid = _chIdArray[(u * 3) + ac];
						ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
						if (qch.isSkipped()) {
							foo += "** Removed from test";
							outStr = foo + "\r\n";
							bos.write(outStr.getBytes());
							removed = true;
							break;
						}
						// An axis without errors leaves its column blank, and padTo then moves on
						// to the next column.
						if (qch.errors() != null) {
							foo += "FAIL";
							uPass = false;	// while we're at it...
						}
						// Axis columns start at 30, 40 and 50, so after axis ac the line is padded
						// to 40 + ac*10. FT then starts at 60 and Result at 70; in single mode
						// they start at 40 and 50.
						foo = padTo(foo, 40 + (ac * 10));
						switch (qch.ftState()) {
						case FT_BAD:
							ftBest = FT_BAD;
							break;
						case FT_NOTFOUND:
							if (ftBest == FT_BAD) break;
							ftBest = FT_NOTFOUND;
							break;
						case FT_OK:
						default:
							break;
						}
					}
					if (removed) continue;	// the line for this unit is already written
				} else {
					String chid = _chIdArray[u];
					ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
					if (qch.isSkipped()) {
						foo += "** Removed from test";
						outStr = foo + "\r\n";
						bos.write(outStr.getBytes());
						continue;	// not the channel loop, but the unit loop
					}
					if (qch.errors() != null) {
						foo += "FAIL";
						uPass = false;	// while we're at it...
					}
					foo = padTo(foo, 40);
					switch (qch.ftState()) {
					case FT_BAD:
						ftBest = FT_BAD;
						break;
					case FT_NOTFOUND:
						if (ftBest == FT_BAD) break;
						ftBest = FT_NOTFOUND;
						break;
					case FT_OK:
					default:
						break;
					}
				}
				switch(ftBest) {
				case FT_BAD: foo += "BAD"; break;
				case FT_NOTFOUND: foo += "PROBLEM"; break;
				case FT_OK: foo += "OK"; break;
				}
				if (_single) {
					foo = padTo(foo, 50);
				} else {
					foo = padTo(foo, 70);
				}
				// Pass/FAIL follows only the channel error lists. A bad or missing FT shows in the
				// FT column but does not fail the unit.
				if (uPass) {
					foo += "Pass";
				} else {
					foo += "FAIL";
					allPass = false;
				}
				outStr = foo + "\r\n";
				bos.write(outStr.getBytes());
			}
			// Details, including FT problems, are written only when some unit failed.
			if (allPass == false) {
				outStr = "\r\nDetails:\r\n";
				bos.write(outStr.getBytes());
				for (int u = 0; u < unitCount; u++) {
					String chid = _chIdArray[u];
					ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
					if (qch.isSkipped()) continue;	// done already
					if ((qch.errors() == null) && (qch.ftState() == FT_OK)) continue;
					String header = qch.getUid() + " - " + chid + ":";
					outStr = header + "\r\n";
					bos.write(outStr.getBytes());
					if (qch.errors() != null) {
						for (int e = 0; e < qch.errors().size(); e++) {
							String ln = "    " + (String)qch.errors().get(e);
							outStr = ln + "\r\n";
							bos.write(outStr.getBytes());
						}
					}
					if (qch.ftState() != FT_OK) {
						if (qch.ftState() == FT_BAD) {
							outStr = "    FT is malformed" + "\r\n";
							bos.write(outStr.getBytes());
						}
						if (qch.ftState() == FT_NOTFOUND) {
							outStr = "    FT is missing or has wrong amplitude" + "\r\n";
							bos.write(outStr.getBytes());
						}
					}
				}
			}
			bos.close();
		} catch (IOException ioe) {
			System.err.println("Error writing batch report: " + ioe.toString());
		}
		/*
		 * Ok, done with this batch folder.
		 */
		for (int u = 0; u < unitCount; u++) {
			String chid = _chIdArray[u];
			ChannelInfo qch = (ChannelInfo)_channelList.get(chid);
			qch.cleanup();
		}
		/*
		 * launch notepad with the batch.txt file.
		 */
		String cmdLn = "notepad " + _p1str + _d2str + File.separator + "batch.txt";
		try {
			SystemCall.run(cmdLn, false);
		} catch (Exception e) {
			System.err.println("Can't run notepad: " + e.toString());
		}
	}
	/**
	 * pads passed string until it's as long as the _limit_ value.
	 * Goofy but it works <grin>
	 */
	public String padTo(String foo, int limit) {
		// A string already at or past limit comes back unchanged, so a long value shifts the rest
		// of the line. Example: padTo("Unit", 10) appends six spaces.
		while (foo.length() < limit) {
			foo += " ";
		}
		return foo;
	}
	/**
	 * A PSD value at the first band (from index 1) whose center is below freq, or -1.
	 */
	public double getPsdAVal(DualCoherenceDataSet dc, double freq) {
		int d = dc.dcSpectrumPoints();
		for (int x = 1; x < d; x++) {
			if (dc.dcBandCenterAt(x) < freq) {
				return dc.dcAPSDAt(x);
			}
		}
		return -1.0;
	}
	/**
	 * B PSD value at the first band (from index 1) whose center is below freq, or -1.
	 */
	public double getPsdBVal(DualCoherenceDataSet dc, double freq) {
		int d = dc.dcSpectrumPoints();
		for (int x = 1; x < d; x++) {
			if (dc.dcBandCenterAt(x) < freq) {
				return dc.dcBPSDAt(x);
			}
		}
		return -1.0;
	}
	/**
	 * Eqn PSD value at the first band (from index 1) whose center is below freq, or -1.
	 */
	public double getCohVal(DualCoherenceDataSet dc, double freq) {
		int d = dc.dcSpectrumPoints();
		for (int x = 1; x < d; x++) {
			if (dc.dcBandCenterAt(x) < freq) {
				return dc.dcEqnPSDAt(x);
			}
		}
		return -1.0;
	}
	/**
	 * Generates the PSD plot image.
	 * 
	 * @param dc	dual coherence results to plot
	 * @param aUid	first channel
	 * @param bUid	second channel, shown in the axis label
	 * @return		the plot
	 */
	KImage produceAPlot(DualCoherenceDataSet dc, String aUid, String bUid) {
		KImage image = new KImage();
		image.setSize(width, height);
		image.fill(0, 0, width, height, 0xf0f0f0);
		/*
		 * top labels to the right.
		 */
		int baseline = TM_Y + height - 50;
		KFont font = new KFont(image, Font.PLAIN, 12, 2);
		LocalCalendar now = new LocalCalendar(System.currentTimeMillis());
		String txt = "DATE: " + now.toUSAString();
		font.render(424, TM_Y, txt);
		/*
		 * axis labels
		 */
		font.setAlign(9);
		String foo = "PSD (DB RE CTS2/HZ) -";
		foo += " ";
		foo += bUid.toUpperCase();
		// Centres the label on y = 300 by its full length, then each piece moves midY up by its
		// own length times CHAR_W. Example: bUid "X" gives 23 characters, so midY starts at 300 +
		// 161/2 = 380 and the "2" is drawn at 282.
		int midY = 300 + ((foo.length() * CHAR_W) / 2);
		font.setColor(0x0);
		font.render(6, midY, "PSD (DB RE CTS");
		// the "2" of CTS2 is drawn apart, then the rest of the label further up
		midY -= 14 * CHAR_W;
		font.render(0, midY, "2");
		midY -= CHAR_W;
		font.render(6, midY, "/HZ) -");
		midY -= 6 * CHAR_W;
		foo = " " + bUid.toUpperCase();
		font.setColor(0x0);
		font.render(6, midY, foo);
		/*
		 * logarithmic and linear scale tics.
		 * Next, find the frequency limits.
		 * I.e. the highest frequency that has data.
		 */
		int npts = 0;
		// npts ends as the last band index with a centre above 0.01 Hz. Points 1 to npts-1 are
		// plotted, and index 0 never is.
		for (int p = 1; p < dc.dcSpectrumPoints(); p++) {
			double freq = dc.dcBandCenterAt(p);
			if (freq > 0.01) {	// this is a trade-off so the plot fills better.
				npts = p;
			}
		}
		/*
		 * find the min/max data points for linear tics.
		 */
		double maxDataValue = -Double.MAX_VALUE;
		double minDataValue = Double.MAX_VALUE;
		// Band centres are taken to fall with the index: the lowest plotted frequency is at npts-1
		// and the highest at 1.
		double minFreq = dc.dcBandCenterAt(npts - 1);
		double maxFreq = dc.dcBandCenterAt(1);
		for (int p = 1; p < npts; p++) {
			double value = dc.dcAPSDAt(p);
			if (value > maxDataValue) {
				maxDataValue = value;
			}
			if (value < minDataValue) {
				minDataValue = value;
			}
		}
		for (int p = 1; p < npts; p++) {
			double value = dc.dcBPSDAt(p);
			if (value > maxDataValue) {
				maxDataValue = value;
			}
			if (value < minDataValue) {
				minDataValue = value;
			}
		}
		for (int p = 1; p < npts; p++) {
			double value = dc.dcEqnPSDAt(p);
			if (value > maxDataValue) {
				maxDataValue = value;
			}
			if (value < minDataValue) {
				minDataValue = value;
			}
		}
		drawXLogTickMarks(image, minFreq, maxFreq);
		drawYLinearTickMarks(image, minDataValue, maxDataValue);
		font.setAlign(2);
		foo = "FREQUENCY (HZ)";
		foo = foo.toUpperCase();
		font.setColor(0x0);
		font.render(425, 570, foo);
		/*
		 * And finally, the PSD lines:
		 * A PSD black, B PSD blue, Eqn PSD red.
		 */
		drawPSD(image, dc, npts, 0, minFreq, maxFreq, minDataValue, maxDataValue, 0x0, 1);
		drawPSD(image, dc, npts, 1, minFreq, maxFreq, minDataValue, maxDataValue, 0xff, 2);
		drawPSD(image, dc, npts, 2, minFreq, maxFreq, minDataValue, maxDataValue, 0xff0000, 1);
		/*
		 * And draw a border around the chart.
		 */
		image.rectangle(LM_X, TM_Y, width - LM_X - RM_X, height - TM_Y - BM_Y, 0);
		return image;
	}
	/**
	 * Draw the x-axis logarithmic tick marks.
	 * 
	 * @param image
	 * @param minFreq
	 * @param maxFreq
	 */
	void drawXLogTickMarks(KImage image, double minFreq, double maxFreq) {
		KFont font = new KFont(image, Font.PLAIN, 12, 5);
		/*
		 * draw both x-axis value labels and tic marks, as well as the
		 * vertical (light) lines from top to bottom.
		 */
		double decFreq = minFreq;
		double decensity = maxFreq;
		double minPow = Math.floor(Math.log10(decFreq) / log10);
		double maxPow = Math.ceil(Math.log10(decensity) / log10);
		// decades is ceil(log max) - floor(log min) and must be at least 1 for the division below.
		// Example: 0.01 to 100 Hz gives 4 decades of 175 pixels each.
		int decades = (int)(maxPow - minPow);
		int pixelsInDecade = (width - LM_X - RM_X) / decades;
		int largeTic = 10;
		for (int t = 0; t <= decades; t++) {
			double newTick = Math.pow(10, t);
			for (int s = 1; s < 11; s++) {
				boolean  isSmall = true;
				if (s == 1) {
					isSmall = false;
				} else if (t == decades) {
					break;
				}
				int dbs = 0;
				// Tick s of decade t sits log10(s * 10^t) decades from the left edge. Only s = 1
				// is drawn in the last decade. Major ticks get a second line and a "10" label with
				// exponent minPow + t.
				int x = (int)(LM_X + pixelsInDecade * (Math.log10(s * newTick) / log10));
				image.line(x, TM_Y, x, height - BM_Y - 1, 0xc0c0c0);
				if (! isSmall) {
					image.line(x + 1, TM_Y, x + 1, height - BM_Y - 1, 0xc0c0c0);
				}
				if (s == 1) {
					String str = "" + (int)(minPow + t);
					// The exponent label is left out if it would run past the right margin.
					if ((x + (str.length() * CHAR_W)) < (width - RM_X)) {
						font.setAlign(4);
						font.render(x, height - BM_Y + 6, "10");
						font.setAlign(3);
						font.render(x, height - BM_Y, str);
					}
				}
			}
		}
	}
	/**
	 * Draw the y-axis linear tick marks.
	 * 
	 * @param image
	 * @param minV
	 * @param maxV
	 */
	void drawYLinearTickMarks(KImage image, double minV, double maxV) {
		KFont font = new KFont(image, Font.PLAIN, 12, 5);
		/*
		 * now draw y-axis value labels and tick marks, as well as
		 * drawing the light horizontal lines from left to right.
		 */
		double rMaxY = maxV;
		double rMinY = minV;
		double rYRange = rMaxY - rMinY;
		double scaleF = 1;
		rYRange = scaleF * Math.abs(rMaxY - rMinY);
		// tYRange becomes the smallest power of ten, from 1e-7 up, at or above the data range. The
		// loop below then divides it by 2, 2.5 and 2 in turn until the range holds at least 4
		// steps. Example: a range of 37 goes 100, 50, 20, 10, 5, giving labelled lines every 5 and
		// grid lines every 1.
		double tYRange = 0.0000001;
		while (tYRange < rYRange) tYRange *= 10;
		/*
		 * first step is to find the "span" of the data, the scaled difference
		 * between maximum and minimum values.
		 * Then we detect the leading edge of the span, such as 27 for a span
		 * of 270, or 2 for a span of 23.7
		 * We then establish that number as our tic value.
		 */
		int cycle = 0;
		while (true) {
			if ((rYRange / tYRange) < 4.0) {
				switch (cycle) {
				case 0:
					tYRange /= 2;
					cycle++;
					break;
				case 1:
					tYRange /= 2.5;
					cycle++;
					break;
				case 2:
					tYRange /= 2;
					cycle = 0;
					break;
				}
			} else {
				break;
			}
		}
		int yTickCount = 5;
		double delta = tYRange / yTickCount;
		// this is the 'snap to grid' code for the bottom line
		double tYMin = ((int)(rMinY * scaleF / delta)) * delta;
		double tYMax = rMaxY * scaleF;
		// The full plot height of 565 pixels spans the minimum to the maximum.
		double tOffset = (height - TM_Y - BM_Y) / (tYMax - (rMinY * scaleF));
		int lOffset = 10;
		int linY = (height - BM_Y);
		for (double line = tYMin; line <= tYMax; line += delta) {
			if (line < (rMinY * scaleF)) continue;	// outside visible range for the line
			linY = (int)((height - BM_Y) - (line - (rMinY * scaleF)) * tOffset);
			image.line(LM_X, linY, width - RM_X, linY, 0xc0c0c0 /*LIGHT_GRAY*/);
		}
		/*
		 * finally, draw the tic marks for the y-axis
		 */
		tYMin = ((int)(rMinY * scaleF / tYRange)) * tYRange;
		tYMax = rMaxY * scaleF;
		linY = height - BM_Y;
		tOffset = (double)(height - TM_Y - BM_Y) / (tYMax - (rMinY * scaleF));
		int ticWidth = (int)(tYRange * tOffset);
		int lineStep = 0;
		// With lineStep 0 the labels show whole numbers only.
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(lineStep);
		df.setMaximumFractionDigits(lineStep);
		df.setGroupingUsed(false);
		if (lineStep >= 0) {
			for (double line = tYMin; line <= tYMax; line += tYRange) {
				if (line < (rMinY * scaleF)) continue;
				linY = (int)((height - BM_Y) - (line - (rMinY * scaleF)) * tOffset);
				image.line(LM_X, linY + 1, width - RM_X, linY + 1, 0xc0c0c0 /*LIGHT_GRAY*/);
				String tick = df.format(line);
				font.setAlign(4);
				font.render(LM_X - 7, linY - 6, tick);
			}
		}
	}
	/**
	 * Draws one PSD curve, from the highest band index down.
	 * 
	 * @param image
	 * @param dc
	 * @param npts
	 * @param lineType 0=APSD, 1=BPSD, 2=EqnPSD
	 * @param minFreq
	 * @param maxFreq
	 * @param rMinY
	 * @param rMaxY
	 * @param lineColor
	 * @param lineWidth
	 */
	void drawPSD(KImage image, DualCoherenceDataSet dc, int npts, int lineType, double minFreq, double maxFreq, double rMinY, double rMaxY, int lineColor, int lineWidth) {
		// The loop runs from npts-1 down to index 2, each segment joining the previous point to
		// band p. The first segment has zero length.
		double lastX = dc.dcBandCenterAt(npts - 1);
		double lastY = 0;
		switch (lineType) {
		case 0:	lastY = dc.dcAPSDAt(npts - 1); break;
		case 1:	lastY = dc.dcBPSDAt(npts - 1); break;
		case 2:	lastY = dc.dcEqnPSDAt(npts - 1); break;
		}
		double decFreq = minFreq;
		double decensity = maxFreq;
		double minPow = Math.floor(Math.log10(decFreq) / log10);
		double maxPow = Math.ceil(Math.log10(decensity) / log10);
		int decades = (int)(maxPow - minPow);
		decades += 0;
		int pixelsInDecade = (width - LM_X - RM_X) / decades;
		double pixels = pixelsInDecade;
		for (int p = npts - 1; p > 1; p--) {
			int lastXi = rawToX(lastX, minPow, pixels);
			int lastYi = rawToY(lastY, rMinY, rMaxY);
			double xVal = dc.dcBandCenterAt(p);
			int xi = rawToX(xVal, minPow, pixels);
			double yVal = 0;
			switch (lineType) {
			case 0:	yVal = dc.dcAPSDAt(p); break;
			case 1:	yVal = dc.dcBPSDAt(p); break;
			case 2:	yVal = dc.dcEqnPSDAt(p); break;
			}
			int yi = rawToY(yVal, rMinY, rMaxY);
			// Wider lines are drawn as copies, each shifted down one more pixel.
			for (int aw = 0; aw < lineWidth; aw++) {
				image.line(lastXi, lastYi + aw, xi, yi + aw, lineColor);
			}
			lastX = xVal;
			lastY = yVal;
		}
	}
	/**
	 * Maps a frequency to a plot x coordinate on the log scale.
	 */
	int rawToX(double rawX, double minLog10Pow, double pixelsPerDecade) {
		double xVal = Math.log10(rawX) / log10;
		xVal -= minLog10Pow;
		// Example: with minPow -2 and 175 pixels per decade, 1 Hz lands at 75 + 350 = 425.
		return (int)(LM_X + pixelsPerDecade * xVal);
	}
	/**
	 * Maps a value to a plot y coordinate on the linear scale.
	 */
	int rawToY(double rawY, double minV, double maxV) {
		double rMaxY = maxV;
		double rMinY = minV;
		double scaleF = 1;
		rMinY *= scaleF;
		double foo = rawY - (rMinY);
		double bar = (double)(height - TM_Y - BM_Y) / (scaleF * rMaxY - (rMinY));
		// The minimum maps to y = 580 and the maximum to 15 (TM_Y).
		return (int)(height - BM_Y - bar * foo);
	}
	/**
	 * Replaces every occurrence of oldStr in source with newStr.
	 */
	String strReplace(String source, String oldStr, String newStr) {
		int i = 0;
		int oldLen = oldStr.length();
		// Each pass searches from the start of the result, so newStr must not contain oldStr and
		// oldStr must not be empty. Otherwise the loop never ends.
		while (i >= 0) {
			i = source.indexOf(oldStr);
			if (i >= 0) {
				source = source.substring(0, i) + newStr + source.substring(i + oldLen);
			}
		}
		return source;
	}
	/**
	 * write PNG image to file.
	 * 
	 * @param image
	 * @param fileName
	 */
	public void saveImage(KImage image, String fileName) {
		PngEncoder pe = new PngEncoder(image, 0, 9);
		try {
			FileOutputStream bfos = new FileOutputStream(fileName);
			byte imgbites[] = pe.pngEncode();
			// A null encoding still leaves an empty file at fileName.
			if (imgbites == null) {
				System.out.println("Null image");
			} else {
				bfos.write(imgbites);
			}
			bfos.flush();
			bfos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	/**
	 * return time of first channel with data
	 */
	public long getCh0StartTime() {
		long ret = 0L;
		if (_chIdArray == null) {
			System.out.println("getCh0StartTime(): _chIdArray is null");
			return ret;
		}
		for (int u = 0; u < _chIdArray.length; u++) {
			String chUid = _chIdArray[u];
			if (chUid == null) {
				System.out.println("getCh0StartTime(): _chIdArray[" + u + "] is null");
				return ret;
			}
			if (_channelList == null) {
				System.out.println("getCh0StartTime(): _channelList is null");
				return ret;
			}
			ChannelInfo qch = (ChannelInfo)_channelList.get(chUid);
			if (qch == null) {
				System.out.println("getCh0StartTime(): qch is null");
				return ret;
			}
			// Returns the start time of the first channel that isn't skipped. It returns 0 if all
			// are skipped or the lists aren't set up.
			if (!qch.isSkipped()) {
				ret = qch.getStartTime();
				break;
			}
		}
		return ret;
	}
	//--------------- bandpass filter generation ---------------
	/**
	 * Opens the filter generation screen.
	 */
	void filterButton_actionPerformed(ActionEvent e) {
		String defPath = _cfg.getValue(_unitType + ".FilterPath", System.getProperty("user.home"));
		FilterScreen fs = new FilterScreen(defPath, _cfg, _unitType + ".FilterPath");
		fs.pack();
		fs.show();
	}
//--------------------- convenience methods ---------------------
	public static String choiceSelect(String chiceTitle, String chiceMsg, String chiceChoices[]) {
		// Uses primaryFrame as parent, so call this only after the frame is constructed.
		StringSelectDialog ssd = new StringSelectDialog(primaryFrame, chiceTitle, chiceMsg, chiceChoices);
		return ssd.getSelection();
	}
	public static String[] multiChoiceSelect(String chiceTitle, String chiceMsg, String chiceChoices[]) {
		StringSelectDialog ssd = new StringSelectDialog(primaryFrame, chiceTitle, chiceMsg, chiceChoices, true);
		return ssd.getSelections();
	}
	public static boolean confirm(String confirmo) {
		return GUI.getYesNo("Are you sure you want to do this?", confirmo);
	}
	public static void statusMsg(String msg) {
		statusBar.setText(msg);
	}
	void initGUIForTest() {
		textArea.setText("");
	}
	void addToGUI(String txt) {
		textArea.append(txt);
		textArea.append("\n");
	}
//--------------- workers ---------------
/**
 * Runs batchProcess() off the event thread.
 */
protected static class BPWorker extends Thread {
	private final EpiBC2Frame frame;
	/**
	 * Creates a new <CODE>BPWorker</CODE>.
	 * 
	 * @param frame
	 */
	public BPWorker(EpiBC2Frame frame) {
		super();
		this.frame = frame;
	}
	/**
	 * Clears the floating window and the busy marker whether batchProcess finished or returned
	 * early.
	 */
	public void run() {
		try {
			frame.batchProcess();
		} finally {
			GUI.floater(null);	// clear floating window
			frame._bpWorker = null;
		}
	}
}
/**
 * 
 * This helper class contains data and processing for
 * a single channel worth of data.
 * 
 * It also records the initial position and the first scan to
 * be used for data processing.
 *
 */
private class ChannelInfo {
	/*
	 * data about the channel.
	 */
	String _chid;	// channel ID (the data file extension)
	String _uid;	// unit used
	int _ax;		// axis used, 0-1-2
	int _gain;
	Vector _error;
	/*
	 * where the data lives
	 */
	String _workingDir;
	/*
	 * data processing mechanics
	 */
	MiniSeedChannelHolder _msch = null;
	int _sampleIx = 0;
	IIRFilterImpl1 _filter = null;
	Vector _fileList;
	int _fileIx = 0;
	String latestFile;
	/*
	 * anomalies
	 */
	long _anomalies[] = new long[MAX_ANOM_TRACK];
	KImage _image = null;
	/*
	 * sliding window -this is where data lives
	 */
	int _window[] = null;	// data in the window
	DataSet _windowDS = null;
	int _windowSize = 0;	// max allowed number of slots in window
	int _windowHas = 0;		// how many samples this window contains
	int _ftState = FT_NOTFOUND;
	int _ftOffset = -1;		// sample offset of the FT
	int _exceptions = 0;
	int _anomalyCount = 0;
	int _hoursToSkip = 0;
	boolean _skipped;
	/*
	 * timing
	 */
	long _startTime = 0;			// start time as milliseconds since epoch
	/**
	 * ctor - set up the things.
	 * 
	 * @param chid
	 * @param uid
	 * @param ax
	 * @param gain
	 * @param hoursToSkip
	 * @param skipped
	 */
	public ChannelInfo(String chid, String uid, int ax, int gain, int hoursToSkip, boolean skipped) {
		_chid = chid;
		_uid = uid;
		_ax = ax;
		_gain = gain;
		_error = new Vector();
		_hoursToSkip = hoursToSkip;
		_skipped = skipped;
		/*
		 * restart processing lists of hours of data, etc.
		 */
		_msch = null;
		_sampleIx = 0;
		// The constructor reads the outer filter coefficients, _samplesToSettle, _p1str and
		// _wdstr. So it must run after the filter file is parsed and with _wdstr naming the folder
		// to scan first.
		_filter = new IIRFilterImpl1(_samplesToSettle);
		_filter.setCoefficients(_NumeratorCoefficients, _DenominatorCoefficients, _filterGain, 0, 1);
		/*
		 * build list of files to process
		 */
		_fileList = new Vector();
		processDir(new File(_p1str + _wdstr), _wdstr);
		_fileIx = 0;
		/*
		 * reset all peak-tracking variables
		 */
		_ftState = FT_NOTFOUND;
		_ftOffset = -1;
		_startTime = 0;
		// Also clears the outer _progressStr, so the next progress message is always shown.
		_progressStr = "";
	}
	/*
	 * reset - reset file pointer only (go back to the beginning).
	 */
	public void reset() {
		_fileIx = 0;
		// Also zeroes the shared _dataFilesRead, so progress restarts whenever any channel
		// rewinds.
		_dataFilesRead = 0;
		if (_msch != null) {
			_msch.cleanupBeforeExit();
			_msch = null;
		}
		if (_filter != null) {
			_filter.reset();
		}
		_startTime = 0;
	}
	/**
	 * cleanup - release the data holder, image and filter.
	 */
	public void cleanup() {
		if (_msch != null) {
			_msch.cleanupBeforeExit();
			_msch = null;
		}
		_image = null;
		_filter = null;
		_startTime = 0;
	}
	/*
	 * straightforward getters
	 */
	public String getWorkingDir() {
		return _workingDir;
	}
	public IIRFilterImpl1 getFilter() {
		return _filter;
	}
	public int getGain() {
		return _gain;
	}
	/**
	 * building list of files to process could take a bit of time, especially
	 * on a slow machine, especially if there are a lot
	 * of files!
	 */
	public void processDir(File dir, String dname) {
		File list[] = dir.listFiles();
		Arrays.sort(list);
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile()) {
				String name = list[i].getName();
				String base = name;
				String ext = null;
                // check for the hour part of the file name
                if ((dname.equalsIgnoreCase(_d1str)) && (name.substring(3, 9).compareTo(_h1str) < 0)) continue;
                if ((dname.equalsIgnoreCase(_d2str)) && (name.substring(3, 9).compareTo(_h2str) > 0)) continue;
                // The extension here is everything after the first dot. It must equal the channel
                // ID exactly, case included.
                int p = name.indexOf(".");
                if (p > 0) {
                	base = name.substring(0, p);
                	ext = name.substring(p + 1);
                }
				if ((ext != null) && ext.equals(_chid)) {
					char cStation = base.toUpperCase().charAt(3);
					int station = 0;
					switch (cStation) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						station = cStation - '0';
						break;
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
					case 'G':
					case 'H':
					case 'I':
					case 'J':
					case 'K':
					case 'L':
					case 'M':
					case 'N':
						station = 10 + (cStation - 'A');
						break;
					}
					// _hoursToSkip counts down across calls, so the files skipped are the first
					// matches in name order over all folders.
					if (_hoursToSkip > 0) {
						_hoursToSkip--;
					} else {
						_fileList.add(list[i].getPath());
						// This is the total over all channels and serves as the 100% mark of the
						// progress message.
						_dataFileCount++;
					}
				}
			}
		}
	}
	/**
	 * Allocates a new window for this channel and resets the
	 * sample pointer so we can start over.
	 * 
	 * @param winSize
	 */
	public void setWindowSize(int winSize) {
		_windowSize = winSize;
		_windowHas = 0;			// how many samples this window contains
		_window = new int[winSize];
		_windowDS = null;
		_sampleIx = 0;
		// Also rewinds to the first file, resets the filter and clears the start time.
		reset();	// rewind sample file
	}
	/**
	 * Allocates a new window for this channel and retains the sample
	 * pointer so we can retain its location in the data.
	 * 
	 * @param winSize
	 */
	public void resizeWindow(int winSize) {
		_windowSize = winSize;
		_windowHas = 0;			// how many samples this window contains
		_window = new int[winSize];
		// Keeps the file and sample position, so reading continues where the last window stopped.
		_windowDS = null;
	}
	/**
	 * Returns current data for the window.
	 */
	public int[] getWindow() {
		return _window;
	}
	/**
	 * Start time of the first data read, in msec since epoch.
	 */
	public long getStartTime() {
		return _startTime;
	}
	/**
	 * Fill the window with data, by retrieving it from the sample file.
	 * 
	 * @return			true if all is well, or false if we've run out of data
	 */
	public boolean fillWindow(boolean doMessage) {
		while (_windowHas < _windowSize) {
			if (needsData()) {
				if (! readMoreData(doMessage)) return false;
				if (_startTime == 0) {
					// The start time comes from the first file read after a rewind.
					_startTime = _msch.getStartTimeMsec();
				}
			}
			int curSample = _msch.getMData(_sampleIx++);
			int newVal = curSample * _gain;
			_window[_windowHas++] = newVal;
		}
		return true;
	}
	/**
	 * calculate RMS value of data in window
	 */
	public double getWindowRMS() {
		_windowDS = new DataSet(_window);
		return _windowDS.rms();
	}
	/**
	 * calculate spike (peak to peak measurement) of the data in the window.
	 */
	public double getWindowSpike() {
		_windowDS = new DataSet(_window);
		_windowDS.removeMean();
		return _windowDS.maxPeak() - _windowDS.minPeak();
	}
	/**
	 * find mean (average) of the data in the window
	 */
	public int getWindowMean() {
		double sum = 0;
		// Uses the full window size, so the window must be full when this is called.
		for (int i = 0; i < _windowSize; i++) {
			int vint = _window[i];
			double v = (double)vint;
			sum += v;
		}
		sum /= _windowSize;
		return (int)sum;
	}
	/**
	 * IIR bandpass filter - filter the window of data ("live" version),
	 * keeping the absolute filtered values.
	 */
	public void filterWindow() {
		for (int i = 0; i < _windowSize; i++) {
			int vint = _window[i];
			// Filter state carries over between windows, so consecutive windows are filtered as
			// one continuous stream. Each window must be filtered exactly once.
			_filter.filter(vint);
			int filterValue = _filter.filtered();
			// The window is replaced by absolute filtered values, so RMS and spike taken
			// afterwards measure the rectified signal.
			_window[i] = Math.abs(filterValue);
		}
	}
	/**
	 * Remove some samples - this allows us to use the same window over and over.
	 * First _count_ samples are deleted.
	 * 
	 * @param count
	 */
	public void purgeData(int count) {
		// Shifts the window left by count samples, and count must not exceed the window size.
		// Example: the quiet scan keeps 660000 of 720000 samples, while the anomaly scan purges
		// the whole window.
		for (int i = 0; i < _windowSize - count; i++) {
			_window[i] = _window[i + count];
		}
		_windowHas -= count;	// how many samples this window contains
	}
	/**
	 * true if we need to fetch more data.
	 */
	public boolean needsData() {
		if (_msch == null) return true;
		if (_sampleIx >= _msch.getScanCount()) return true;
		return false;
	}
	/**
	 * Sets the FT state and its sample offset.
	 */
	public void ftState(int state, int offset) {
		_ftState = state;
		_ftOffset = offset;
	}
	public int ftState() {
		return _ftState;
	}
	public void clearExceptions() {
		_exceptions = 0;
		_anomalyCount = 0;
	}
	/**
	 * Counts an exception and records its hour (up to MAX_ANOM_TRACK distinct hours).
	 * 
	 * @param time	sample offset of the exception
	 */
	public void exception(long time) {
		if (_anomalyCount < MAX_ANOM_TRACK) {
			boolean found = false;
			// Rounds down to the hour. Example: start 10:59:30 plus 12000 samples at 200 sps gives
			// 11:00:30, recorded as 11:00.
			long hour = _startTime + ((time / _sps) * 1000);
			hour /= (1000 * 60 * 60);
			hour *= (1000 * 60 * 60);
			for (int w = 0; w < _anomalyCount; w++) {
				if (hour == _anomalies[w]) {
					found = true;
					break;
				}
			}
			if (! found) {
				_anomalies[_anomalyCount] = hour;
				_anomalyCount++;
			}
		}
		// Every exception is counted, even once MAX_ANOM_TRACK distinct hours are filled.
		_exceptions++;
	}
	public int exceptions() {
		return _exceptions;
	}
	public int anomalies() {
		return _anomalyCount;
	}
	public long anomaly(int i) {
		return _anomalies[i];
	}
	/**
	 * readMoreData() - do what the function name says.
	 * 
	 * @return	false when no more files or a file can't be read
	 */
	public boolean readMoreData(boolean doMessage) {
		if (_msch != null) {
			_msch.cleanupBeforeExit();
			_msch = null;
		}
		if (_fileIx >= _fileList.size()) return false;
		// _dataFileCount can't be 0 here, because a non-empty file list means processDir counted
		// at least one file.
		int dataFileProgress = (_dataFilesRead * 100) / _dataFileCount;
		if (doMessage) {
			String str = _processing + " (" + dataFileProgress + "%)";
			// The floater is updated only when the text changes.
			if (! str.equals(_progressStr)) {
				_progressStr = str;
				GUI.floater(_progressStr);
			}
		}
		// Three holder settings are tried in turn, and only the error text from the last attempt
		// is kept.
		_msch = new MiniSeedChannelHolder(9);
		StringBuffer err = new StringBuffer();
		boolean opOK = false;
		try {
			latestFile = (String)_fileList.get(_fileIx);
			opOK = _msch.readFile((String)_fileList.get(_fileIx), err);
			if (! opOK) {
				_msch = new MiniSeedChannelHolder(10);
				err = new StringBuffer();
				opOK = _msch.readFile((String)_fileList.get(_fileIx), err);
				if (! opOK) {
					_msch = new MiniSeedChannelHolder(12);
					err = new StringBuffer();
					opOK = _msch.readFile((String)_fileList.get(_fileIx), err);
				}
			}
		} catch (IOException ioe) {
			_error.add("Opening data file: " + ioe.toString());
			return false;
		}
		if (! opOK) {
			_error.add("Opening data file: " + err);
			return false;
		}
		_sampleIx = 0;
		_fileIx++;
		_dataFilesRead++;
		return true;
	}
	/**
	 * true if the current file holds exactly one hour of samples.
	 */
	public boolean fullHour() {
		if (_msch != null) {
			// Example: at 200 sps a full hour is 720000 scans.
			if (_msch.getScanCount() != (3600 * _sps)) {
				_error.add("Scan count wrong: " + _msch.getScanCount() + ", s/b " + (3600 * _sps) + " - " + latestFile);
				return false;
			}
			return true;
		}
		_error.add("No MiniSEED file open");
		return false;
	}
	public MiniSeedChannelHolder getMsch() {
		return _msch;
	}
	public void error(String msg) {
		_error.add(msg);
	}
	/**
	 * the error list, or null if there are none.
	 */
	public Vector errors() {
		// null means no errors, and the report treats any non-null list as FAIL.
		if ((_error == null) || (_error.size() == 0)) {
			return null;
		}
		return _error;
	}
	public void setImage(KImage image) {
		_image = image;
	}
	/**
	 * Writes the image as PNG, with ":" in the time stamp replaced by ".".
	 */
	void writeImage(String fileLoc, String timeStamp) {
		// For example, "12:30:00" becomes "12.30.00".
		timeStamp = strReplace(timeStamp, ":", ".");
		saveImage(_image, fileLoc + timeStamp + ".png");
	}
	/**
	 * Stamps PASS or FAIL on the image.
	 */
	public void setPassFail(boolean passed) {
		String msg = "PASS";
		int x = 89;
		int y = 560;
		// _image must be set before this is called.
		KFont font = new KFont(_image, Font.PLAIN, 24, 0);
		if (passed) {
			font.setColor(0x00ff00);
		} else {
			font.setColor(0xff0000);
			msg = "FAIL";
		}
		// The text is drawn three times, each one pixel down and right, to thicken it.
		for (int i = 0; i < 3; i++) {
			font.render(x + i, y + i, msg);
		}
	}
	public String getUid() {
		return _uid;
	}
	public String getChid() {
		return _chid;
	}
	public int getAx() {
		return _ax;
	}
	public boolean isSkipped() {
		return _skipped;
	}
}
//----------- GUI listener stuff ---------------
class EpiBatchCheckFrame_aboutButton_actionAdapter implements java.awt.event.ActionListener {
	EpiBC2Frame adaptee;

	EpiBatchCheckFrame_aboutButton_actionAdapter(EpiBC2Frame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.aboutButton_actionPerformed(e);
	}
}
class EpiBatchCheckFrame_exitButton_actionAdapter implements java.awt.event.ActionListener {
	EpiBC2Frame adaptee;

	EpiBatchCheckFrame_exitButton_actionAdapter(EpiBC2Frame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.fileExit_actionPerformed(e);
	}
}
class EpiBatchCheckFrame_setupButton_actionAdapter implements java.awt.event.ActionListener {
	EpiBC2Frame adaptee;

	EpiBatchCheckFrame_setupButton_actionAdapter(EpiBC2Frame adaptee) {
	    this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.setupButton_actionPerformed(e);
	}
}
class EpiBatchCheckFrame_procButton_actionAdapter implements java.awt.event.ActionListener {
	EpiBC2Frame adaptee;

	EpiBatchCheckFrame_procButton_actionAdapter(EpiBC2Frame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.procButton_actionPerformed(e);
	}
}
class EpiBatchCheckFrame_filterButton_actionAdapter implements java.awt.event.ActionListener {
	EpiBC2Frame adaptee;

	EpiBatchCheckFrame_filterButton_actionAdapter(EpiBC2Frame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.filterButton_actionPerformed(e);
	}
}
}
