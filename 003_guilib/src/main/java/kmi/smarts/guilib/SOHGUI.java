package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import kmi.filtergen.FilterScreen;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.StringTableScrollPane;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Main frame. The constructor reads saved settings and calls initComponents, which builds the
 * menus and table and starts the worker thread, so an instance is live and visible once
 * constructed. Its fields are shared with the static nested dialogs and the worker through their
 * outer reference.
 */
public class SOHGUI extends JFrame {
	/**
	 * Static so the static nested dialogs can write settings straight into it; each SOHGUI
	 * constructor replaces it with a new ConfigFile for user.home/SOHGUI.cfg.
	 */
	private static ConfigFile _cfg = null;

	private Parameters _modcfg = null;
	private int _nDigitizers = 0;

	private String _customerTitle = null;
	private String _customerLogo = null;

	/**
	 * Production list of DigitizerParameters in column order; null when no fields are configured.
	 * The worker reads it on its own thread, and the digitizer dialog replaces the whole list on
	 * OK instead of editing its entries in place.
	 */
	private Vector _parameters = null;
	/**
	 * Index of the entry currently loaded into the digitizer dialog's editor fields, or -1 when
	 * none; held on the frame but read and written only by DigitizerConfigDlg.
	 */
	private int _parameterSelectIndex = -1;

	// log file related
	private int _logsEnabled;

	/**
	 * Together with _logsEnabled (0 off, 1 on, the index of the No/Yes combo), these hold the log
	 * settings read from the config file; the size is in kilobytes and defaults to 10.
	 */
	private int _logSizeInK;

	/**
	 * Minutes between rows written to each digitizer log by the worker, default 5; for 5 the
	 * worker logs when more than 300000 ms have passed since its last logged pass.
	 */
	private int _logInterval;

	private String _logDirectory;

	/**
	 * Open log files, or null when logging is off or a file could not be opened; _digitizerLogs
	 * has one slot per digitizer, indexed like the table rows.
	 */
	private LogFile _systemLog = null;

	private LogFile[] _digitizerLogs = null;

	// digitizer activity tracking - 30-seconds placeholder
	private long[] _arrivalTimes = null;

	/**
	 * Wall-clock time of the worker's latest pass. arrivals() stamps _arrivalTimes[d] with this
	 * value instead of the current time, and the worker compares the stamps against it for the
	 * 30-second no-data test; it is 0 until the worker first runs.
	 */
	private long _lastStatusUpdateTime = 0L;

	// Menu related declarations
	JMenuBar jMenuBar = new JMenuBar();

	private JMenu jMenuConfig = new JMenu();

	private JMenuItem jMenuConfigDigitizers = new JMenuItem();

	private JMenuItem jMenuConfigLogs = new JMenuItem();

	private JMenuItem jMenuConfigGeneral = new JMenuItem();

	private JMenu jMenuTools = new JMenu();

	private JMenuItem jMenuToolsInfo = new JMenuItem();

	private JMenuItem jMenuToolsViewer = new JMenuItem();

	private JMenuItem jMenuToolsCimarron = new JMenuItem();

	private JMenuItem jMenuToolsExtract = new JMenuItem();

	private JMenuItem jMenuToolsDecode = new JMenuItem();

	private JMenuItem jMenuToolsFilters = new JMenuItem();

	private JMenu jMenuToolsBrowser = new JMenu();

	private JMenuItem jMenuBrowseMyself = new JMenuItem();

	/**
	 * One item per digitizer under Unit Browser, each bound to that digitizer's RBServer value;
	 * stays null when no browser is configured or no digitizer is named.
	 */
	private JMenuItem[] _jMenuBrowseDigitizer = null;

	// JFrame top level container parts
	private JLabel customerBar = new JLabel();

	private JPanel JPanel0 = new JPanel();

	private JPanel JPanel2 = new JPanel(); // South

	// JPanel0 For digitizer status (Center)

	// JPanel2 For system controls (South)
	private JPanel statusPane = new JPanel();

	private JScrollPane JScrollPane2 = new JScrollPane();

	private JButton systemActivity = new JButton();

	/**
	 * Last colour given to the system activity button; the worker checks it so that the red state
	 * and its Data flow problems log line are set only once per outage.
	 */
	private Color activityColor = Color.gray;

	private LabeledTextField lastDataTime = null;

	private LabeledTextField eventCount = null;

	private LabeledTextField lastEvent = null;

	private JButton eventReset = new JButton();

	/**
	 * Digitizer table; a new one is made by every updateDisplayOrganization call, which is why the
	 * worker must be paused while it is replaced.
	 */
	private StringTableScrollPane digitizerActivity = null;

	// links to other programs
	private String _infolink = null;

	private String _fileviewer = null;

	private String _cimarron = null;

	private boolean _dataextract = false;

	private boolean _filtergen = false;

	private String _browser = null;

	// vim struct?
	public boolean _vimStruct = false;

	/**
	 * Passed as the second argument of each MiniSeedChannelHolder built during extraction.
	 */
	private static final int DEFAULT_MSEED_EXP = 9;

	/**
	 * Evaluates to 40000; passed to FileBasedTempDataArray together with the sample count when
	 * extraction builds its working sample array.
	 */
	static final int RAMSAMPLES = 2 * 20 * 1000;

	/**
	 * Paint thread
	 */
	private StatusUpdateWorker _statusUpdateWorker = new StatusUpdateWorker(
			this);

	/**
	 * Reads saved GUI settings and tool links, then builds the window. Display and log settings
	 * come from SOHGUI.cfg, while the paths of external tools come from modcfg.
	 */
	public SOHGUI(Parameters modcfg) {
		super();
		_modcfg = modcfg;

		String fname;
		// Settings live in the home directory of the user running the program, as
		// <home>/SOHGUI.cfg.
		fname = System.getProperty("user.home");
		fname = fname + File.separatorChar + "SOHGUI.cfg";
		_cfg = new ConfigFile(fname);
		// force the GUI standards
		try {
			// A failure here is ignored and the default look and feel stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}

		// parse the saved GUI configuration file, if it exists
		try {
			// A missing or unreadable file is not an error; every getValue and getInt below then
			// falls back to its default.
			_cfg.read();
		} catch (IOException e) {
		}

		_customerTitle = _cfg.getValue("CustomerTitleText", "SOH GUI - Status Display");

		_customerLogo = _cfg.getValue("CustomerLogo", "");

		// figure out what parameters are to be used
		int nparams = _cfg.getInt("DigParamCount", 0);
		// Rebuilds the field list from indexed keys ParamKey0, ParamTitle0 and so on up to
		// DigParamCount-1, the same layout DigitizerConfigDlg.close_actionPerformed writes. With a
		// count of 0 the list stays null and the table shows only the Digitizer column.
		if (nparams > 0) {
			_parameters = new Vector();
			for (int i = 0; i < nparams; i++) {
				DigitizerParameters dp = new DigitizerParameters(_cfg
						.getValue("ParamKey" + i));
				dp.setTitle(_cfg.getValue("ParamTitle" + i));
				dp.setEnable(_cfg.getInt("ParamEnable" + i, 0));
				dp.setTooltip(_cfg.getValue("ParamToolTip" + i));
				dp.setType(_cfg.getInt("ParamType" + i, 0));
				dp.setHighLimit(_cfg.getValue("ParamHighLimit" + i));
				dp.setLowLimit(_cfg.getValue("ParamLowLimit" + i));
				dp.setAlerts(_cfg.getValue("ParamAlerts" + i));

				_parameters.add(dp);
			}
		}

		// Defaults are logging off, 10 KB per file, a 5-minute interval, and an empty directory
		// meaning the current one.
		_logsEnabled = _cfg.getInt("LogsEnabled", 0);

		_logSizeInK = _cfg.getInt("LogSizeInK", 10);

		_logInterval = _cfg.getInt("LogInterval", 5);

		_logDirectory = _cfg.getValue("LogDirectory", "");

		// get the tool links
		_infolink = _modcfg.getValue("InfoLink");
		// Each tool path is normalised by FileUtil.fixPath; a null value means the tool is not
		// configured, and initComponents then leaves its menu item out.
		if (_infolink != null) {
			_infolink = FileUtil.fixPath(_infolink);
		}
		_fileviewer = _modcfg.getValue("FileViewer");
		if (_fileviewer != null) {
			_fileviewer = FileUtil.fixPath(_fileviewer);
		}
		_cimarron = _modcfg.getValue("Cimarron");
		if (_cimarron != null) {
			_cimarron = FileUtil.fixPath(_cimarron);
		}
		_filtergen = _modcfg.getBoolean("FilterGen", false);
		_dataextract = _modcfg.getBoolean("DataExtract", false);
		_browser = _modcfg.getValue("Browser");
		if (_browser != null) {
			_browser = FileUtil.fixPath(_browser);
		}

		// VIM-related? Use the registry
		_vimStruct = SMARTSModuleFactory.stringRegCheck("Product.VIMStruct");
		// Filter generator and data extraction are switched off unless the Product.VIM registry
		// check passes, whatever modcfg says.
		if (SMARTSModuleFactory.stringRegCheck("Product.VIM") == false) {
			_filtergen = false; // non-VIM can't run these
			_dataextract = false;
		}

		// initialize the GUI
		(SOHGUI.this).initComponents();
	}

	/**
	 * Method: arrivals, called to tell the GUI that data has arrived. For SOH,
	 * useful for looking at the connections to the digitizer's modules.
	 * 
	 * @param data SMARTSData
	 */
	public void arrivals(SMARTSData data) {
		// zap the time on the GUI array for that digitizer
		String digID = data.getDigitizerId();
		// Only ids of the form dig1, dig2 up to dig<_nDigitizers> match; any other id, or a null
		// one, is ignored. The stamp is the worker's last pass time: a stamp T still shows OK at a
		// pass at T+30 s and turns to NO DATA at a later pass such as T+40 s.
		if (digID != null) {
			for (int d = 0; d < _nDigitizers; d++) {
				if (digID.equals("dig" + (d + 1))) {
					// The loop bound _nDigitizers is 0 until initComponents has sized
					// _arrivalTimes, so an earlier call stamps nothing.
					_arrivalTimes[d] = _lastStatusUpdateTime;
					break;
				}
			}
		}
	}

	/** 
	 * ImageIcon loadImageFromFile(String imagePath)
	 * Convenience method to just create an image
	 *
	 */
	ImageIcon loadImageFromFile(String imagePath) {
		// Callers check that the file exists first, as updateDisplayOrganization does.
		return new ImageIcon(imagePath);
	}

	/**
	 * lookUpNDigitizers()
	 * 
	 * Looks up nDigitizers in the runtime parameters and stores it in
	 * _nDigitizers for later use.
	 */
	private void lookUpNDigitizers() {
		// Counts digitizers as consecutive names dig1.Name, dig2.Name and so on, built by
		// ParamsList.tokenize, stopping at the first missing one.
		Parameters runtimeConfig = RuntimeParams.getParams();
		String name;
		int i;
		// The loop stops at the first i whose name lookup returns null; the body repeats the same
		// lookup and keeps nothing from it.
		for (i = 1; (name = runtimeConfig.getValue(ParamsList.tokenize(
				"$sta$.Name", "sta", "dig" + i))) != null; i++) {
			name = runtimeConfig.getValue(ParamsList.tokenize("$sta$.Name",
					"sta", "dig" + i));
		}
		// i ends one past the last digitizer found: with dig1 and dig2 named and dig3 missing the
		// loop stops at i = 3, giving 2. A gap such as a missing dig2 hides every digitizer after
		// it.
		_nDigitizers = i - 1;
	}

	/**
	 * lookUpNSOHFields grabs updated parameter list from runtime config
	 * 
	 */
	private Vector lookUpNSOHFields(Vector oldNames) {
		// Merges the current field list with every field key present for dig1 in the runtime
		// parameters; returns null only when there is no old list and no matching key.
		Vector newNames = null;

		Parameters runtimeConfig = RuntimeParams.getParams();

		// do we have an old list to worry about? sync with it
		if (oldNames != null) {
			// The new Vector holds the same DigitizerParameters objects, so existing titles,
			// limits and order are kept and newly found keys are appended after them.
			newNames = new Vector();
			for (int i = 0; i < oldNames.size(); i++) {
				newNames.add(oldNames.get(i));
			}
		}

		// grab the outputs part of the parameter file
		Enumeration params = runtimeConfig.getTags();
		// Only dig1's keys are scanned, so a field published by other digitizers but not by dig1
		// is never offered.
		while (params.hasMoreElements()) {
			String param = (String) params.nextElement();
			// Republish selects the prefix dig1.dig1.Local instead of dig1.Local, matching the key
			// form the worker uses for each digitizer.
			boolean republish = runtimeConfig.getBoolean("Republish", false);
			String key = "dig1.Local";
			if (republish) {
				key = "dig1.dig1.Local";
			}
			if (param.startsWith(key)) {
				if (newNames == null) {
					newNames = new Vector();
				}

				// The prefix is stripped to form the key: tag dig1.LocalTemp gives key Temp, from
				// which the worker later rebuilds digN.LocalTemp.
				param = param.substring(key.length());
				boolean found = false;
				for (int i = 0; i < newNames.size(); i++) {
					if (param
							.equals(((DigitizerParameters) newNames.get(i))
									.getKeyname())) {
						found = true;
						break;
					}
				}
				// Duplicates are found by exact key match against entries already present,
				// including ones just added, so each key appears once.
				if (!found) {
					newNames.add(new DigitizerParameters(param));
				}
			}
		}

		return newNames;
	}

	/**
	 * Component initialization.
	 */
	private void initComponents() {
		// Closing the window is routed through the listener to quit(), so the worker is
		// interrupted before System.exit.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// in case user closes window with top-right "X"
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});

		// figure out how many digitizers for main panel
		lookUpNDigitizers();
		// The digitizer count must be known first, since the arrival array, the log files and the
		// table are all sized by it.
		_arrivalTimes = new long[_nDigitizers];
		setUpLogfiles();

		_cfg.setValue("NDigitizers", "" + _nDigitizers);

		this.setSize(new Dimension(640, 480));

		// Builds the table and status strip. The worker has not started yet, so pause and unpause
		// only set a flag, but the 2-second sleep inside still runs.
		updateDisplayOrganization();

		// The icon name is handed to the GUI helper, and the same image is loaded from the class
		// path next to this class for the frame.
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				SOHGUI.class.getResource("kmilogo.gif")));

		// analyze menu alive/dead situation
		jMenuConfig.setMnemonic('C');
		jMenuConfig.setText(Language.translate("Configuration"));
		jMenuConfigDigitizers.setMnemonic('D');
		jMenuConfigDigitizers.setText(Language
				.translate("Digitizer Status        "));
		jMenuConfigDigitizers.addActionListener(new SOHGUI_digitizers_actionAdapter(
				SOHGUI.this));
		jMenuConfigLogs.setMnemonic('L');
		jMenuConfigLogs.setText(Language.translate("Log Files"));
		jMenuConfigLogs.addActionListener(new SOHGUI_logs_actionAdapter(
				SOHGUI.this));
		jMenuConfigGeneral.setMnemonic('G');
		jMenuConfigGeneral.setText(Language.translate("General"));
		jMenuConfigGeneral.addActionListener(new SOHGUI_general_actionAdapter(
				SOHGUI.this));
		jMenuConfig.add(jMenuConfigDigitizers);
		jMenuConfig.add(jMenuConfigLogs);
		jMenuConfig.add(jMenuConfigGeneral);
		jMenuConfig.setBackground(Color.lightGray);
		jMenuBar.add(jMenuConfig);
		// tools menus
		if ((_infolink != null) || (_fileviewer != null) || (_cimarron != null)
				|| _filtergen || _dataextract || (_browser != null)) {
			// The Tools menu is added only when at least one tool is configured, and each item
			// below only for its own setting.
			jMenuTools.setMnemonic('T');
			jMenuTools.setText(Language.translate("Tools"));
			if (_infolink != null) {
				jMenuToolsInfo.setMnemonic('I');
				jMenuToolsInfo.setText(Language
						.translate("Information          "));
				jMenuToolsInfo
						.addActionListener(new SOHGUI_infolink_actionAdapter(
								SOHGUI.this));
				jMenuTools.add(jMenuToolsInfo);
			}
			if (_fileviewer != null) {
				jMenuToolsViewer.setMnemonic('F');
				jMenuToolsViewer.setText(Language
						.translate("File Viewer        "));
				jMenuToolsViewer
						.addActionListener(new SOHGUI_viewer_actionAdapter(
								SOHGUI.this));
				jMenuTools.add(jMenuToolsViewer);
			}
			if (_cimarron != null) {
				jMenuToolsCimarron.setMnemonic('C');
				jMenuToolsCimarron.setText(Language
						.translate("Cimarron         "));
				jMenuToolsCimarron
						.addActionListener(new SOHGUI_cimarron_actionAdapter(
								SOHGUI.this));
				jMenuTools.add(jMenuToolsCimarron);
			}
			// Recounts digitizers with the same dig<i>.Name rule as lookUpNDigitizers; with none
			// named, the Unit Browser submenu is left out even though a browser is set.
			if (_browser != null) {
				// go through the registry
				int i = 0;
				Parameters params = RuntimeParams.getParams();
				String name;
				for (; (name = params.getValue(ParamsList.tokenize("$sta$.Name",
						"sta", "dig" + (i + 1)))) != null; i++)
					;
				if (i > 0) {
					jMenuToolsBrowser.setMnemonic('B');
					jMenuToolsBrowser.setText(Language.translate("Unit Browser"));
					jMenuBrowseMyself.setMnemonic('L');
					jMenuBrowseMyself.setText(Language
							.translate("Local        "));
					jMenuBrowseMyself
							.addActionListener(new SOHGUI_local_actionAdapter(
									SOHGUI.this));
					jMenuToolsBrowser.add(jMenuBrowseMyself);
					// One item per digitizer, labelled <name> (<RBServer>); the RBServer string is
					// also the argument passed to the browser when that item is chosen.
					_jMenuBrowseDigitizer = new JMenuItem[i];
					for (int j = 0; j < i; j++) {
						_jMenuBrowseDigitizer[j] = new JMenuItem();
						String rbs = params.getValue("dig" + (j + 1)
								+ ".RBServer");
						_jMenuBrowseDigitizer[j].setText(params
								.getValue(ParamsList.tokenize("$sta$.Name",
										"sta", "dig" + (j + 1)))
								+ " (" + rbs + ")");
						_jMenuBrowseDigitizer[j]
								.addActionListener(new SOHGUI_rblink_actionAdapter(
										SOHGUI.this, rbs));
						jMenuToolsBrowser.add(_jMenuBrowseDigitizer[j]);
					}
					jMenuTools.add(jMenuToolsBrowser);
				}
			}
			if (_dataextract) {
				jMenuToolsExtract.setMnemonic('X');
				jMenuToolsExtract.setText(Language
						.translate("Data Extract      "));
				jMenuToolsExtract
						.addActionListener(new SOHGUI_extract_actionAdapter(
								SOHGUI.this));
				jMenuTools.add(jMenuToolsExtract);
				jMenuToolsDecode.setMnemonic('D');
				jMenuToolsDecode.setText(Language
						.translate("Decode/Encode Channel Names   "));
				jMenuToolsDecode
						.addActionListener(new SOHGUI_decode_actionAdapter(
								SOHGUI.this));
				jMenuTools.add(jMenuToolsDecode);
			}
			if (_filtergen) {
				jMenuToolsFilters.setMnemonic('G');
				jMenuToolsFilters.setText(Language
						.translate("Filter Generator  "));
				jMenuToolsFilters
						.addActionListener(new SOHGUI_filters_actionAdapter(
								SOHGUI.this));
				jMenuTools.add(jMenuToolsFilters);
			}
			jMenuTools.setBackground(Color.lightGray);
			jMenuBar.add(jMenuTools);
		}
		setJMenuBar(jMenuBar);

		// Shown maximised; the worker is started after this so its first pass sees a fully built
		// table.
		this.setExtendedState(JFrame.MAXIMIZED_BOTH);
		this.setVisible(true);

		// Written only if setUpLogfiles opened the system log.
		systemLog("SOHGUI started");

		// Starts the 10-second refresh loop on its own thread; it runs until quit() interrupts it.
		_statusUpdateWorker.start();
	}

	/**
	 * Tears down and rebuilds the whole content pane from _parameters, _customerLogo and
	 * _customerTitle. Called at start-up and after the digitizer and general dialogs. The worker
	 * is paused around the rebuild because the table object is replaced.
	 */
	void updateDisplayOrganization() {
		// stop the monitor thread - too dangerous while swing things around
		_statusUpdateWorker.pause();
		// A fixed 2-second wait lets a pass already under way finish before digitizerActivity is
		// replaced; pause only stops new passes from starting.
		Misc.sleep(2000); // make sure it's stopping (pessimism)
		// or it will crash on monitoring a removed entity

		getContentPane().removeAll();

		this.getContentPane()
				.setLayout(new BorderLayout(10, 10));
		this.getContentPane().add(JPanel0, BorderLayout.CENTER);
		this.getContentPane().add(JPanel2, BorderLayout.SOUTH);

		// Both panels are emptied and refilled, so repeated calls do not stack components.
		JPanel0.removeAll();

		JPanel0.setLayout(new BorderLayout(10, 10));
		// user-selected table of selectable attributes
		int size = 1; // for Digitizer (or Senstitivity)
		// The first pass counts columns: 1 for the Digitizer column plus one per entry with enable
		// equal to 1. Three entries with the first and third enabled give 3 columns.
		if (_parameters != null) {
			for (int i = 0; i < _parameters.size(); i++) {
				// count part of the string array if selected
				if (((DigitizerParameters) _parameters.get(i)).getEnable() == 1) {
					size++;
				}
			}
		}
		String[] columns = new String[size];

		// The second pass fills titles in list order, skipping disabled entries, so column c+1
		// belongs to the c-th enabled entry; the worker relies on this same order.
		size = 1;
		columns[0] = Language.translate("Digitizer");
		if (_parameters != null) {
			for (int i = 0; i < _parameters.size(); i++) {
				DigitizerParameters dp = ((DigitizerParameters) _parameters
						.get(i));
				if (dp.getEnable() == 1) {
					columns[size++] = dp.getTitle();
				}
			}
		}
		digitizerActivity = new StringTableScrollPane(columns,
				_nDigitizers);
		// now tooltips (nice touch)
		String[] tips = new String[size];
		// Tooltips use the same indexing as the titles; tips[0], for the Digitizer column, stays
		// null.
		size = 1;
		if (_parameters != null) {
			for (int i = 0; i < _parameters.size(); i++) {
				DigitizerParameters dp = ((DigitizerParameters) _parameters
						.get(i));
				if (dp.getEnable() == 1) {
					tips[size++] = dp.getTooltip();
				}
			}
		}
		digitizerActivity.setTooltips(tips);
		JPanel0.add(digitizerActivity);
		JPanel0.setBackground(Color.lightGray);

		// customer logo
		if (_customerLogo.length() > 0) {
			// A logo path that does not exist raises an error dialog on every rebuild and shows no
			// logo; an empty path skips the logo silently.
			File fnf = new File(_customerLogo);
			if (fnf.exists()) {
				customerBar.setBackground(Color.lightGray);
				customerBar.setHorizontalAlignment(SwingConstants.CENTER);
				customerBar.setIcon(loadImageFromFile(_customerLogo));
				JPanel0.add(customerBar, BorderLayout.NORTH);
			} else {
				GUI.error("Logo file \"" + _customerLogo
						+ "\" does not exist.");
			}
		}

		// Width 1 is a placeholder that the centre region of the BorderLayout stretches, while 400
		// sets the preferred height.
		JPanel0.setPreferredSize(new Dimension(1, 400));
		JPanel0.setDoubleBuffered(true);

		digitizerActivity
				.setHeaderFont(new Font("Dialog", Font.BOLD, 16), 16);
		digitizerActivity.setCellFont(new Font("Dialog", Font.BOLD, 14));
		digitizerActivity.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER,
				Language.translate("Digitizer Status"), TitledBorder.CENTER,
				TitledBorder.ABOVE_TOP, new Font("Dialog",
						Font.BOLD, 14), Color.white));
		digitizerActivity.setBackground(Color.gray);
		digitizerActivity.setDoubleBuffered(true);

		// The status strip is rebuilt the same way as the table panel, emptied first so repeated
		// rebuilds do not add duplicates.
		JPanel2.removeAll();
		JPanel2.setLayout(new BorderLayout(10, 10));
		JPanel2.add(JScrollPane2);
		JPanel2.setDoubleBuffered(true);

		statusPane.removeAll();
		statusPane.setDoubleBuffered(true);

		JPanel hpane = new JPanel();
		systemActivity.setText(" ");
		systemActivity.setToolTipText(Language
				.translate("Green=OK, Red=No Data"));
		systemActivity.setBackground(Color.gray);
		activityColor = Color.gray;
		lastDataTime = new LabeledTextField(Language.translate("Data Time"),
				"", false, null, true);
		lastDataTime.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		lastDataTime.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		lastDataTime.setToolTipText(Language
				.translate("Time of last received data"));
		eventCount = new LabeledTextField(Language.translate("Events"), "",
				false, null, true);
		eventCount.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		eventCount.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		eventCount.setToolTipText(Language
				.translate("Events recorded since last restart"));
		lastEvent = new LabeledTextField(Language
				.translate("Last Event (Local)"), "", false, null, true);
		lastEvent.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		lastEvent.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		lastEvent.setToolTipText(Language
				.translate("Time of last recorded event"));
		eventReset.setText(Language.translate("Event Reset"));
		eventReset.setToolTipText(Language.translate("Resets events seen since last restart"));
		// Rebuilds reuse the same eventReset button, so the listener is attached only once;
		// otherwise each rebuild would add another and one click would open the reset question
		// several times.
		if (eventReset.getActionListeners().length == 0) {
			eventReset.addActionListener(new SOHGUI_eventReset_actionAdapter(
					SOHGUI.this));
		}
		hpane.setBackground(Color.lightGray);
		hpane.add(systemActivity);
		hpane.add(lastDataTime);
		hpane.add(eventCount);
		hpane.add(lastEvent);
		hpane.add(eventReset);
		statusPane.setBackground(Color.lightGray);
		statusPane.add(hpane);
		JScrollPane2.setOpaque(true);
		JScrollPane2.getViewport().setBackground(Color.lightGray);
		// The three text fields are new objects on every rebuild and start empty; the worker
		// rewrites them only when data time, event count or event time changes.
		JScrollPane2.getViewport().add(statusPane);

		JScrollPane2.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER,
				Language.translate("System Status"), TitledBorder.CENTER,
				TitledBorder.ABOVE_TOP, new Font("Dialog",
						Font.BOLD, 14), Color.white));
		JScrollPane2.setBackground(Color.GRAY);
		JScrollPane2.setDoubleBuffered(true);
		// The title is applied on every rebuild, so a changed title from the general dialog shows
		// at once.
		this.setTitle(_customerTitle);

		// reinitialize and remove pause
		_statusUpdateWorker.unpause();
	}

	/**
	 * Closes any open logs and, when logging is enabled, opens one system log and one log per
	 * digitizer with the current directory and size settings. Synchronized with systemLog and
	 * digitizerLog so the worker never writes to a log while it is being swapped.
	 */
	private synchronized void setUpLogfiles() {
		// shut down any existing and:
		if (_systemLog != null) {
			// Existing logs are closed first so that a changed directory or size takes effect and
			// old handles are not kept open.
			_systemLog.close();
			_systemLog = null;
		}
		if (_digitizerLogs != null) {
			for (int i = 0; i < _digitizerLogs.length; i++) {
				if (_digitizerLogs[i] != null) {
					_digitizerLogs[i].close();
					_digitizerLogs[i] = null;
				}
			}
			_digitizerLogs = null;
		}

		if (_logsEnabled != 0) {

			String logdir = "";
			// prefix path?
			if ((_logDirectory != null) && (_logDirectory.length() > 0)) {
				// An empty directory means names relative to the current directory; otherwise the
				// separator is added, so logs plus log_SOHGUI.txt gives logs/log_SOHGUI.txt where
				// the separator is '/'.
				logdir = _logDirectory + File.separator;
			}
			// Kilobytes to bytes: the default 10 gives 10240.
			int maxlogsize = (_logSizeInK * 1024);
			String logname = null;
			try {
				logname = logdir + "log_SOHGUI.txt";
				_systemLog = new LogFile(logname);
				_systemLog.setMaxSize(maxlogsize, 100);
			} catch (IOException e) {
				GUI.error("Cannot open Log file " + logname);
			}

			// The array is created even if the system log failed; a digitizer whose file cannot be
			// opened keeps a null slot, which digitizerLog skips.
			_digitizerLogs = new LogFile[_nDigitizers];
			Parameters params = RuntimeParams.getParams();
			for (int i = 0; i < _digitizerLogs.length; i++) {
				try {
					// Each digitizer's file is log_<station name>.txt, using the same
					// dig<i+1>.Name lookup as the table's first column.
					logname = logdir + "log_"
							+ params.getValue(ParamsList.tokenize(
									"$sta$.Name", "sta", "dig" + (i + 1)))
							+ ".txt";
					_digitizerLogs[i] = new LogFile(logname);
					_digitizerLogs[i].setMaxSize(maxlogsize, 100);
				} catch (IOException e) {
					GUI.error("Cannot open Log file " + logname);
				}
			}
		}
	}

	/**
	 * Appends and flushes at once so each line reaches the file before the next; does nothing when
	 * logging is off.
	 */
	private synchronized void systemLog(String message) {
		if (_systemLog != null) {
			_systemLog.append(null, message);
			_systemLog.flush();
		}
	}

	/**
	 * dig is the 0-based row index; the array length equals _nDigitizers as of the last
	 * setUpLogfiles call.
	 */
	private synchronized void digitizerLog(int dig, String message) {
		if ((_digitizerLogs != null) && (_digitizerLogs[dig] != null)) {
			_digitizerLogs[dig].append(null, message);
			_digitizerLogs[dig].flush();
		}
	}

	/**
	 * Scales a byte count to the largest unit under 1024, rounding at each step, and appends the
	 * translated word FREE. The do-while divides at least once, so the result is never in bytes:
	 * 500 gives (500+512)/1024 = 0 KB. For 1500000, the first step gives 1465 KB and the second
	 * gives (1465+512)/1024 = 1 MB.
	 */
	String displaySize(long bytes) {
		String[] units = new String[5];

		units[0] = "B";
		units[1] = "KB";
		units[2] = "MB";
		units[3] = "GB";
		units[4] = "TB";

		int n = 0;
		// Adding 512 before dividing by 1024 rounds half up: 1536 bytes give 2 KB while 1535 give
		// 1 KB.
		do {
			bytes = (bytes + 512) / 1024;
			n++;
		} while (bytes >= 1024);

		return "" + bytes + " " + units[n] + " " + Language.translate("FREE");
	}

	/**
	 * convertTime(long msSince1970, boolean local) converts an msec version of
	 * time to a GMT or local time string in the form: Jun 9, 1998  14:11:46.718
	 * 
	 * @param msSince1970 Milliseconds since January 1, 1970 @param local
	 *            local or GMT time desired? @return String of converted time
	 */
	private String convertTime(long msSince1970, boolean local) {
		GregorianCalendar gc;
		StringBuffer time = new StringBuffer();

		// 0 is treated as no time at all and shown as None.
		if (msSince1970 == 0) {
			return "None";
		}

		if (local) {
			gc = new LocalCalendar(msSince1970);
		} else {
			gc = new GMTCalendar(msSince1970);
		}
		// Three letters per month; Calendar.MONTH is 0-based, so month 5 starts at index 15 and
		// gives Jun.
		String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
		int st = gc.get(GregorianCalendar.MONTH) * 3;
		time.append(months.substring(st, st + 3));
		time.append(" " + gc.get(GregorianCalendar.DAY_OF_MONTH));// day
		time.append(", " + gc.get(GregorianCalendar.YEAR)); // year
		time.append("  " + Misc.itoa(gc.get(GregorianCalendar.HOUR_OF_DAY), 2));
		time.append(":" + Misc.itoa(gc.get(GregorianCalendar.MINUTE), 2));
		time.append(":" + Misc.itoa(gc.get(GregorianCalendar.SECOND), 2));
		time.append("." + Misc.itoa(gc.get(GregorianCalendar.MILLISECOND), 3));

		return time.toString();
	}

	/*
	 * toFunnyHex converts an int to a string character representation 0..9 then
	 * A..Z
	 */
	public String toFunnyHex(int n) {
		// Returns the character at position n+1 of 0-9A-Z, so n = 0 gives '1', n = 9 gives 'A' and
		// n = 34 gives 'Z'; n outside -1..34 throws StringIndexOutOfBoundsException.
		String hc = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		return ("" + hc.charAt(n + 1));
	}

	/*
	 * lookUpName(int rms, int group, int comp, int ch) looks up the true
	 * channel name to use
	 */
	public String lookupName(int rms, int group, int comp, int ch) {
		String temp = null;

		// rms 0 picks the letter from Z, N, E and any other rms from V, Y, X, both by group 0..2;
		// any other group leaves temp null, which becomes the text null when concatenated below.
		if (rms == 0) {
			switch (group) {
			case 0:
				temp = "Z";
				break;
			case 1:
				temp = "N";
				break;
			case 2:
				temp = "E";
				break;
			}
		} else {
			switch (group) {
			case 0:
				temp = "V";
				break;
			case 1:
				temp = "Y";
				break;
			case 2:
				temp = "X";
				break;
			}
		}

		// Two more characters follow from toFunnyHex: rms 0, group 1, comp 0, ch 2 gives 'N' + '1'
		// + '3' = N13.
		temp = temp + toFunnyHex(comp);

		temp = temp + toFunnyHex(ch);

		// build the channel name out of the parts
		return temp;
	}

	/*
	 * lookUpRaw(int rms, int group, int comp, int ch) looks up the true
	 * channel name to use
	 */
	public String lookupRaw(int rms, int group, int comp, int ch) {
		String temp = null;

		// Flat 1-based channel number from group and component: group 1, comp 2 gives n = 6; ch is
		// not used here.
		int n = (3 * group) + comp + 1;
		if (rms == 0) {
			String[] chans = null;
			// With rms 0 the n-th id of readSources is returned, rescanning the runtime parameters
			// on each call; an n beyond that list throws ArrayIndexOutOfBoundsException.
			chans = readSources();
			temp = chans[n - 1];
		} else {
			// Otherwise the runtime parameter MappedChannelId<n> is returned, or NA if it is
			// absent.
			Parameters config = RuntimeParams.getParams();
			temp = config.getValue("MappedChannelId" + n, "NA");
		}

		// build the channel name out of the parts
		return temp;
	}

	final void exitForm(WindowEvent event) {
	}

	/**
	 * Interrupting the worker ends its sleep; System.exit then stops the JVM whatever other
	 * threads are running.
	 */
	private void quit() {
		_statusUpdateWorker.interrupt();
		// Shut down the program
		System.exit(0);
	}

	/**
	 * jMenuConfigDigitizers events
	 */
	void digitizers_actionPerformed(ActionEvent e) {
		// The dialog is modal, so this call returns only after OK, Cancel or close, by which time
		// the dialog has applied any changes itself.
		DigitizerConfigDlg dcd = new DigitizerConfigDlg(this, this);
		dcd.setModal(true);
		dcd.setVisible(true);
	}

	/**
	 * Modal editor for the field list. It works on a deep copy in _wParameters and keeps the
	 * selected index in the frame's _parameterSelectIndex. select_actionPerformed writes the
	 * editor fields back into the selected copy whenever the selection changes or a button needs
	 * it. OK swaps the copy into the frame and saves it, while Cancel and closing the window drop
	 * it.
	 */
	static class DigitizerConfigDlg extends JDialog {
		JPanel panel1;

		JPanel panel2;

		JPanel insetsPanel1;

		JPanel insetsPanel2;

		JPanel insetsPanel3;

		JPanel insetsPanel4;

		JPanel insetsPanel5;

		JButton closeButton;

		JButton cancelButton;

		JButton paramUpdate;

		JButton paramUp;

		JButton paramDown;

		JButton paramDelete;

		JComboBox paramSelect;

		JLabel statusBar;

		LabeledTextField paramTitle;

		LabeledChoiceField paramEnable;

		LabeledTextField paramTooltip;

		LabeledChoiceField paramType;

		LabeledTextField paramHighLimit;

		LabeledTextField paramLowLimit;

		LabeledTextField paramFlagAlert;

		Border paramsBorder;

		Border propertiesBorder;

		BorderLayout borderLayout1;

		BorderLayout borderLayout2;

		FlowLayout flowLayout1;

		FlowLayout flowLayout2;

		GridLayout gridLayout2;

		Frame _parent = null;

		Vector _wParameters = null;

		/**
		 * Frame whose fields this static nested class reads and writes.
		 */
		private final SOHGUI outer;

		// Constructors -------------------------------------------------------
		public DigitizerConfigDlg(SOHGUI parent, Frame frame) {
			super(frame);
			outer = parent;
			panel1 = new JPanel();
			panel2 = new JPanel();
			insetsPanel1 = new JPanel();
			insetsPanel2 = new JPanel();
			insetsPanel3 = new JPanel();
			insetsPanel4 = new JPanel();
			insetsPanel5 = new JPanel();
			closeButton = new JButton();
			cancelButton = new JButton();
			paramUpdate = new JButton();
			paramUp = new JButton();
			paramDown = new JButton();
			paramDelete = new JButton();
			paramSelect = new JComboBox();
			statusBar = new JLabel();
			paramTitle = null;
			paramEnable = null;
			paramTooltip = null;
			paramType = null;
			paramHighLimit = null;
			paramLowLimit = null;
			paramFlagAlert = null;

			borderLayout1 = new BorderLayout();
			borderLayout2 = new BorderLayout();
			flowLayout1 = new FlowLayout();
			flowLayout2 = new FlowLayout();
			gridLayout2 = new GridLayout();
			_parent = frame;
			// A copy, so the frame's list and its entries change only on OK.
			_wParameters = copyParameters(outer._parameters);
			// Needed so that processWindowEvent below receives window events and can dispose on
			// close.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pack();
		}

		// Centre window ------------------------------------------------------
		public void setVisible(boolean status) {
			// Centred on the parent frame each time before it is shown.
			GUI.centerComponent(this, _parent);
			super.setVisible(status);
		}

		// Component initialization -------------------------------------------
		private void jbInit() throws Exception {
			this.setTitle(Language.translate("Digitizer Parameter Setup"));
			this.setResizable(false);
			// Every combo selection change, including those caused by removeAllItems and addItem
			// while repopulating, runs select_actionPerformed.
			paramSelect
					.addActionListener(new DigitizerConfigDlg_select_actionAdapter(
							this));
			paramSelect
					.setToolTipText(Language
							.translate("Parameter selection for editing or deletion"));
			// The combo starts empty; updateParameterDisplays fills it at the end of jbInit.
			paramSelect.removeAllItems();

			paramTitle = new LabeledTextField(Language.translate("Title"), "",
					true, null);
			paramTitle.getTextField().setColumns(30);
			paramTitle.setToolTipText(Language
					.translate("Parameter title to be displayed on the main page"));

			// The combo index doubles as the stored enable value: No is 0 and Yes is 1, matching
			// the getEnable() == 1 tests elsewhere.
			String[] ynp = new String[] { "No", "Yes" };

			paramEnable = new LabeledChoiceField(Language.translate("Enabled"),
					ynp, false, null);
			paramEnable.setToolTipText(Language
					.translate("Parameter enabled for display"));

			paramTooltip = new LabeledTextField(Language
					.translate("Tool Tip"), "", true, null);
			paramTooltip
					.setToolTipText(Language
							.translate("Parameter tool tip to be displayed on the main page (blank is none)"));

			// The order must match the DigitizerParameters type constants TEXT = 0 through FLAGS =
			// 5, since the combo index is stored directly as the type.
			String[] types = new String[] {
					"Text Only (no limits)",
					"Numeric (with limits)",
					"Battery Voltage (with limits)",
					"Storage Free Space (with limits)",
					"Time Value (no limits)",
					"Flags" };
			paramType = new LabeledChoiceField(Language.translate("Type"),
					types, false, null);
			// Changing the type only toggles which limit fields are editable; the type itself is
			// stored at the next write-back.
			paramType
					.getComboBox()
					.addActionListener(new DigitizerConfigDlg_type_actionAdapter(
							this));
			paramType
					.setToolTipText(Language
							.translate("Parameter type - NOTE: Use Numeric for Battery voltage on Q330"));

			paramHighLimit = new LabeledTextField(Language
					.translate("High Limit"), "", true, null);
			paramHighLimit
					.setToolTipText(Language
							.translate("Numeric parameter high limits"));
			paramLowLimit = new LabeledTextField(Language
					.translate("Low Limit"), "", true, null);
			paramLowLimit
					.setToolTipText(Language
							.translate("Numeric parameter low limit"));

			paramFlagAlert = new LabeledTextField(Language
					.translate("Flag Alerts"), "", true, null);
			paramFlagAlert
					.setToolTipText(Language
							.translate("Flag parameter alert conditions"));

			paramsBorder = BorderFactory
					.createTitledBorder(BorderFactory
							.createLineBorder(Color.black), Language
							.translate("Parameter Selection"),
							TitledBorder.LEFT, TitledBorder.TOP, new Font(
									"Dialog", Font.PLAIN, 12), Color.black);
			propertiesBorder = BorderFactory.createTitledBorder(BorderFactory
					.createLineBorder(Color.black), Language
					.translate("Parameter Properties"), TitledBorder.LEFT,
					TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
					Color.black);
			panel1.setLayout(borderLayout1);
			panel2.setLayout(borderLayout2);
			insetsPanel1.setLayout(flowLayout1);
			// Seven rows, one per property field added below.
			gridLayout2.setRows(7);
			gridLayout2.setColumns(1);
			insetsPanel2.setLayout(new BorderLayout(10, 10));
			insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
			flowLayout2.setAlignment(FlowLayout.LEFT);
			insetsPanel3.setLayout(flowLayout2);
			insetsPanel4.setLayout(gridLayout2);
			closeButton
					.addActionListener(new DigitizerConfigDlg_close_actionAdapter(
							this));
			closeButton.setText(Language.translate("OK"));
			cancelButton
					.addActionListener(new DigitizerConfigDlg_cancel_actionAdapter(
							this));
			cancelButton.setText(Language.translate("Cancel"));
			paramUpdate
					.addActionListener(new DigitizerConfigDlg_update_actionAdapter(
							this));
			paramUpdate.setToolTipText(Language
					.translate("Load all available parameters"));
			paramUpdate.setText(Language.translate("List Update"));
			paramDelete
					.addActionListener(new DigitizerConfigDlg_delete_actionAdapter(
							this));
			paramDelete.setToolTipText(Language
					.translate("Delete a parameter entry"));
			paramDelete.setText(Language.translate("Delete"));
			paramUp.addActionListener(new DigitizerConfigDlg_up_actionAdapter(
					this));
			paramUp.setToolTipText(Language
					.translate("Move a parameter entry up in the list"));
			paramUp.setText(Language.translate("Up"));
			paramDown
					.addActionListener(new DigitizerConfigDlg_down_actionAdapter(
							this));
			paramDown.setToolTipText(Language
					.translate("Move a parameter entry down in the list"));
			paramDown.setText(Language.translate("Down"));

			getContentPane().add(panel1, null);
			statusBar.setBackground(Color.lightGray);
			statusBar.setForeground(Color.blue);
			statusBar.setText(" ");
			insetsPanel2.add(insetsPanel3, BorderLayout.NORTH);
			insetsPanel2.add(insetsPanel4, BorderLayout.SOUTH);
			insetsPanel3.setBorder(paramsBorder);
			insetsPanel3.add(paramSelect);
			insetsPanel3.add(paramUpdate);
			insetsPanel3.add(paramUp);
			insetsPanel3.add(paramDown);
			insetsPanel3.add(paramDelete);
			insetsPanel4.setBorder(propertiesBorder);
			insetsPanel4.add(paramTitle);
			insetsPanel4.add(paramEnable);
			insetsPanel4.add(paramTooltip);
			insetsPanel4.add(paramType);
			insetsPanel4.add(paramHighLimit);
			insetsPanel4.add(paramLowLimit);
			insetsPanel4.add(paramFlagAlert);
			insetsPanel5.setLayout(new BorderLayout(10, 0));
			insetsPanel5.setBorder(new EmptyBorder(0, 10, 0, 10));
			insetsPanel5.add(statusBar);
			panel2.add(insetsPanel2, BorderLayout.CENTER);
			panel2.add(insetsPanel5, BorderLayout.SOUTH);
			insetsPanel1.add(closeButton, null);
			insetsPanel1.add(cancelButton, null);
			panel1.add(insetsPanel1, BorderLayout.SOUTH);
			// After layout, the combo and fields are filled from the working copy.
			panel1.add(panel2, BorderLayout.NORTH);

			// populate the parameter displays
			updateParameterDisplays();
		}

		/**
		 * Deep copy: each entry is a new DigitizerParameters with every field copied, so edits in
		 * the dialog leave the frame's entries untouched until OK. A null source stays null,
		 * meaning an empty list.
		 */
		private Vector copyParameters(Vector src) {
			if (src == null) {
				return null;
			}
			Vector copy = new Vector();
			for (int i = 0; i < src.size(); i++) {
				DigitizerParameters dp = (DigitizerParameters) src.get(i);
				// outer.new is required because DigitizerParameters is an inner class of SOHGUI
				// and needs a frame instance.
				DigitizerParameters cp = outer.new DigitizerParameters(dp._keyname);
				cp._title = dp._title;
				cp._enabled = dp._enabled;
				cp._tooltip = dp._tooltip;
				cp._type = dp._type;
				cp._highLimit = dp._highLimit;
				cp._lowLimit = dp._lowLimit;
				cp._alerts = dp._alerts;
				copy.add(cp);
			}
			return copy;
		}

		// sets up displays
		void updateParameterDisplays() {
			// default is the first in the newly formed list
			outer._parameterSelectIndex = -1;

			// populate the name display combo box
			paramSelect.removeAllItems();
			// The index was set to -1 above before the combo is cleared, so the action events
			// fired by removeAllItems and addItem do not write editor text into any entry. A null
			// working list disables every field and shows a placeholder item.
			if (_wParameters == null) {
				paramSelect.addItem("Parameter List is Empty");
				paramTitle.getTextField().setEnabled(false);
				paramEnable.getComboBox().setEnabled(false);
				paramTooltip.getTextField().setEnabled(false);
				paramType.getComboBox().setEnabled(false);
				paramHighLimit.getTextField().setEnabled(false);
				paramLowLimit.getTextField().setEnabled(false);
				paramFlagAlert.getTextField().setEnabled(false);
			} else {
				for (int i = 0; i < _wParameters.size(); i++) {
					DigitizerParameters dp = (DigitizerParameters) _wParameters
							.get(i);
					paramSelect.addItem(dp.getKeyname());
				}
				// Always lands on the first entry; callers that need another selection call
				// updateParameterSelection again afterwards.
				updateParameterSelection(_wParameters, 0);
			}
		}

		void updateParameterSelection(Vector wParameters, int index) {
			// Out-of-range indexes, including -1 from an empty combo, only clear the status bar,
			// yet the index is still stored at the end.
			if ((index >= 0) && (wParameters != null)
					&& (index < wParameters.size())) {
				DigitizerParameters dp = (DigitizerParameters) wParameters
						.get(index);
				// actual selection index is set from listener code

				paramSelect.setSelectedIndex(index);
				// Loads every property of the chosen entry into the editor and enables the fields
				// that apply to its type.
				paramTitle.setText(dp.getTitle());
				paramTitle.getTextField().setEnabled(true);

				paramEnable.getComboBox().setSelectedIndex(dp.getEnable());
				paramEnable.getComboBox().setEnabled(true);

				paramTooltip.setText(dp.getTooltip());
				paramTooltip.getTextField().setEnabled(true);

				paramType.getComboBox().setSelectedIndex(dp.getType());
				paramType.getComboBox().setEnabled(true);

				paramHighLimit.setText(dp.getHighLimit());
				// The high limit is editable only for NUMERIC and BATTERY, the low limit also for
				// FREESPACE, which checks only a lower bound, and alerts only for FLAGS.
				paramHighLimit.getTextField().setEnabled(
						dp.getType() == DigitizerParameters.NUMERIC
								|| dp.getType() == DigitizerParameters.BATTERY);

				paramLowLimit.setText(dp.getLowLimit());
				paramLowLimit.getTextField().setEnabled(
						dp.getType() == DigitizerParameters.NUMERIC
								|| dp.getType() == DigitizerParameters.BATTERY
								|| dp.getType() == DigitizerParameters.FREESPACE);

				paramFlagAlert.setText(dp.getAlerts());
				paramFlagAlert.getTextField().setEnabled(
						dp.getType() == DigitizerParameters.FLAGS);

				// Shows a 1-based position, so index 2 of 5 displays Parameter 3 of 5.
				statusBar.setText(Language.translate("Parameter") + " "
						+ (index + 1) + " " + Language.translate("of") + " "
						+ wParameters.size());
			} else {
				statusBar.setText(" ");
			}
			// Stored after the fields hold this entry, so the next write-back goes to the entry
			// now shown.
			outer._parameterSelectIndex = index;
		}

		/**
		 * Moves the selected entry one place up. The editor is first written back, which can
		 * refuse on misordered limits; then the two entries swap and the display is rebuilt with
		 * the moved entry selected, so an entry at index 2 ends at 1.
		 */
		void up_actionPerformed(ActionEvent e) {
			if (_wParameters != null) {
				if (outer._parameterSelectIndex >= 0) {
					int select = outer._parameterSelectIndex;
					// A false return means the limit check failed, and nothing is moved.
					if (!select_actionPerformed(e)) {
						return;
					}

					// Index 0 cannot move up; an error dialog says so.
					if (outer._parameterSelectIndex > 0) {
						DigitizerParameters from = (DigitizerParameters) _wParameters
								.get(outer._parameterSelectIndex);
						DigitizerParameters to = (DigitizerParameters) _wParameters
								.get(outer._parameterSelectIndex - 1);
						_wParameters.set(outer._parameterSelectIndex, to);
						_wParameters.set(outer._parameterSelectIndex - 1, from);
						// updateParameterDisplays resets the selection to entry 0, so the saved
						// index minus one is selected again right after.
						updateParameterDisplays();
						updateParameterSelection(_wParameters, select - 1);
					} else {
						GUI
								.error(Language
										.translate("This parameter is already at the front of the list"));
					}
				}
			}
		}

		/**
		 * Mirror of up_actionPerformed: from index 2 in a list of 5 the entry swaps with index 3
		 * and stays selected there; the last entry reports an error.
		 */
		void down_actionPerformed(ActionEvent e) {
			if (_wParameters != null) {
				if (outer._parameterSelectIndex >= 0) {
					int select = outer._parameterSelectIndex;
					if (!select_actionPerformed(e)) {
						return;
					}

					// The last position is size - 1; an entry already there cannot move down.
					if (outer._parameterSelectIndex < _wParameters.size() - 1) {
						DigitizerParameters from = (DigitizerParameters) _wParameters
								.get(outer._parameterSelectIndex);
						DigitizerParameters to = (DigitizerParameters) _wParameters
								.get(outer._parameterSelectIndex + 1);
						_wParameters.set(outer._parameterSelectIndex, to);
						_wParameters.set(outer._parameterSelectIndex + 1, from);
						updateParameterDisplays();
						updateParameterSelection(_wParameters, select + 1);
					} else {
						GUI
								.error(Language
										.translate("This parameter is already at the end of the list"));
					}
				}
			}
		}

		/**
		 * After confirmation, removes the selected entry from the working copy; its editor
		 * contents are discarded, not written back.
		 */
		void delete_actionPerformed(ActionEvent e) {
			if (_wParameters != null) {
				if (outer._parameterSelectIndex >= 0) {
					if (!GUI
							.getYesNo(
									Language
											.translate("This will delete the current parameter from the list"),
									Language
											.translate("Are you sure you want to do this?"))) {
						return;
					}
					int select = outer._parameterSelectIndex;
					_wParameters.remove(outer._parameterSelectIndex);
					// An emptied list becomes null, which updateParameterDisplays shows as
					// Parameter List is Empty and close_actionPerformed saves as DigParamCount 0.
					if (_wParameters.size() <= 0) {
						_wParameters = null;
					}
					updateParameterDisplays();
					if (_wParameters != null) {
						// The selection stays at the same position, or goes to 0 when the last
						// entry was removed: deleting index 2 of 3 leaves 2 entries and selects
						// index 0.
						if (select >= _wParameters.size()) {
							updateParameterSelection(_wParameters, 0);
						} else {
							updateParameterSelection(_wParameters, select);
						}
					}
				}
			}
		}

		void type_actionPerformed(ActionEvent e) {
			if (_wParameters != null) {
				if (outer._parameterSelectIndex >= 0) {
					// Same enable rules as updateParameterSelection, but read from the live combo
					// so the fields react before the type is stored.
					paramHighLimit.getTextField().setEnabled(
							paramType.getComboBox().getSelectedIndex() == DigitizerParameters.NUMERIC
									|| paramType.getComboBox()
											.getSelectedIndex() == DigitizerParameters.BATTERY);
					paramLowLimit.getTextField().setEnabled(
							paramType.getComboBox().getSelectedIndex() == DigitizerParameters.NUMERIC
									|| paramType.getComboBox()
											.getSelectedIndex() == DigitizerParameters.BATTERY
									|| paramType.getComboBox()
											.getSelectedIndex() == DigitizerParameters.FREESPACE);
					paramFlagAlert.getTextField().setEnabled(
							paramType.getComboBox().getSelectedIndex() == DigitizerParameters.FLAGS);
				}
			}
		}

		/**
		 * Writes every editor field into the entry at _parameterSelectIndex, then selects whatever
		 * the combo now shows. It returns false, with the edits already stored, when a NUMERIC or
		 * BATTERY entry has its high limit below its low one. The combo is then moved back to the
		 * entry being edited so the user can correct it.
		 */
		boolean select_actionPerformed(ActionEvent e) {
			if (_wParameters != null) {
				if (outer._parameterSelectIndex >= 0) {
					DigitizerParameters dp = (DigitizerParameters) _wParameters
							.get(outer._parameterSelectIndex);
					dp.setTitle(paramTitle.getText());
					dp.setEnable(paramEnable.getComboBox().getSelectedIndex());
					dp.setTooltip(paramTooltip.getText());
					dp.setType(paramType.getComboBox().getSelectedIndex());
					dp.setHighLimit(paramHighLimit.getText());
					dp.setLowLimit(paramLowLimit.getText());
					dp.setAlerts(paramFlagAlert.getText());

					// range sanity check
					if (paramType.getComboBox().getSelectedIndex() == 1
							|| paramType.getComboBox().getSelectedIndex() == 2) {
						// Type indexes 1 and 2 are NUMERIC and BATTERY. Limits are compared as
						// parsed by Misc.atod: high 5 with low 10 fails, while equal limits pass.
						if (Misc.atod(paramHighLimit.getText()) < Misc
								.atod(paramLowLimit.getText())) {
							GUI
									.error(Language
											.translate("High and Low parameter limits misordered!"));
							// If the user had picked another entry, the editor is reloaded with
							// the entry in error instead of switching.
							if (paramSelect.getSelectedIndex() != outer._parameterSelectIndex) {
								updateParameterSelection(_wParameters,
										outer._parameterSelectIndex);
							}
							return false;
						}
					}
				}
			}
			// The combo index becomes the new selection; -1 from an empty combo only clears the
			// status bar.
			int index = paramSelect.getSelectedIndex();
			updateParameterSelection(_wParameters, index);
			return true;
		}

		/**
		 * After confirmation and a successful write-back, appends every dig1 runtime field not yet
		 * listed to the working copy and redisplays from the first entry.
		 */
		void update_actionPerformed(ActionEvent e) {
			if (!GUI
					.getYesNo(
							Language
									.translate("This will load and make available all digitizer run time parameters"),
							Language
									.translate("Are you sure you want to do this?"))) {
				return;
			}

			// first update the parameters
			if (!select_actionPerformed(e)) {
				return;
			}

			// lookUpNSOHFields keeps the existing entries and their order; it returns null only
			// when the copy was null and no field was found.
			_wParameters = outer.lookUpNSOHFields(_wParameters);
			// dump them on the screen
			updateParameterDisplays();
		}
		
		/**
		 * Commits the working copy. The frame adopts it, all entries are written to SOHGUI.cfg as
		 * indexed keys, and the main display is rebuilt. A limit error keeps the dialog open with
		 * nothing saved.
		 */
		void close_actionPerformed(ActionEvent e) {
		    if (!select_actionPerformed(e)) {
		      return;
		    }

			// set the production list, update the config file, and then set
			// the display
			outer._parameters = _wParameters;
			// A null list saves DigParamCount 0 and no entries; keys at or beyond the new count
			// are not rewritten, and the constructor never reads past DigParamCount.
			int nparams = (outer._parameters == null) ? 0 : outer._parameters.size();

			// change SOHGUI.cfg and save it
			_cfg.setDeferredWrite(true);
			// Deferred write is switched on around this batch of setValue calls and switched off
			// again on both exit paths after write().
			_cfg.setValue("DigParamCount", "" + nparams);
			for (int i = 0; i < nparams; i++) {
				DigitizerParameters dp = ((DigitizerParameters) outer._parameters.get(i));
				_cfg.setValue("ParamKey" + i, dp.getKeyname());
				_cfg.setValue("ParamTitle" + i, dp.getTitle());
				_cfg.setValue("ParamEnable" + i, "" + dp.getEnable());
				_cfg.setValue("ParamToolTip" + i, dp.getTooltip());
				_cfg.setValue("ParamType" + i, "" + dp.getType());
				// Limits go through the getters, so they are saved as double text such as 12.5,
				// and alerts as the Misc.toHex text of the mask.
				_cfg.setValue("ParamHighLimit" + i, "" + dp.getHighLimit());
				_cfg.setValue("ParamLowLimit" + i, "" + dp.getLowLimit());
				_cfg.setValue("ParamAlerts" + i, "" + dp.getAlerts());
			}
			// finally, do the write cycle
			try {
				_cfg.write();
			} catch (IOException ex) {
				GUI.error("Failed to write updated parameters");
				// On a failed write the frame already uses the new list for this session, and the
				// dialog stays open.
				_cfg.setDeferredWrite(false);
				return;
			}
			_cfg.setDeferredWrite(false);

			// now rebuild the display with the new parameter settings
			outer.updateDisplayOrganization();
			// Written after the display is rebuilt; nothing is written when logging is off.
			outer.systemLog("Digitizer parameter configuration updated");
			// Packing and then maximising restores the full-screen layout after the content pane
			// was replaced.
			_parent.pack();
			_parent.setExtendedState(JFrame.MAXIMIZED_BOTH);
			dispose();
		}
		
		/**
		 * Cancel drops the working copy; the frame's list was never touched.
		 */
		void cancel_actionPerformed(ActionEvent e) {
			dispose();
		}
		
		// Overridden so we can exit when window is closed --------------------
		protected void processWindowEvent(WindowEvent e) {
			// Closing the dialog window acts like Cancel.
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				dispose();
			}
		}

		/**
		 * The adapters below forward button and combo events to the dialog method of the matching
		 * name.
		 */
		class DigitizerConfigDlg_cancel_actionAdapter implements
				ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_cancel_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.cancel_actionPerformed(e);
			}
		}

		class DigitizerConfigDlg_close_actionAdapter implements ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_close_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.close_actionPerformed(e);
			}
		}

		class DigitizerConfigDlg_update_actionAdapter implements ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_update_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.update_actionPerformed(e);
			}
		}

		class DigitizerConfigDlg_select_actionAdapter implements ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_select_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.select_actionPerformed(e);
			}
		}

		class DigitizerConfigDlg_type_actionAdapter implements ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_type_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.type_actionPerformed(e);
			}
		}

		class DigitizerConfigDlg_delete_actionAdapter implements
				ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_delete_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.delete_actionPerformed(e);
			}
		}

		class DigitizerConfigDlg_down_actionAdapter implements ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_down_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.down_actionPerformed(e);
			}
		}

		class DigitizerConfigDlg_up_actionAdapter implements ActionListener {
			DigitizerConfigDlg adaptee;

			DigitizerConfigDlg_up_actionAdapter(DigitizerConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.up_actionPerformed(e);
			}
		}
	}

	/**
	 * jMenuConfigLogs events
	 */
	void logs_actionPerformed(ActionEvent e) {
		// Modal; returns once the dialog has closed.
		LogConfigDlg lcd = new LogConfigDlg(this, this);
		lcd.setModal(true);
		lcd.setVisible(true);
	}

	/**
	 * Modal editor for the log settings: enabled, size, interval and directory. OK copies each
	 * value into the frame and _cfg, then reopens the log files through setUpLogfiles.
	 */
	static class LogConfigDlg extends JDialog {
		JPanel panel1;

		JPanel panel2;

		JPanel insetsPanel1;

		JPanel insetsPanel2;

		JPanel insetsPanel3;

		JPanel insetsPanel4;

		JButton closeButton;

		JButton cancelButton;

		LabeledChoiceField logsEnabled;

		LabeledTextField logSizeInK;

		LabeledTextField logInterval;

		JButton browseLogDirectory;

		JTextField logDirectory;

		Border logDirBorder;

		Border titleBorder;

		BorderLayout borderLayout1;

		BorderLayout borderLayout2;

		FlowLayout flowLayout1;

		GridLayout gridLayout1;

		GridLayout gridLayout2;

		Frame _parent = null;

		private final SOHGUI outer;

		// Constructors -------------------------------------------------------
		public LogConfigDlg(SOHGUI parent, Frame frame) {
			super(frame);
			outer = parent;
			panel1 = new JPanel();
			panel2 = new JPanel();
			insetsPanel1 = new JPanel();
			insetsPanel2 = new JPanel();
			insetsPanel3 = new JPanel();
			insetsPanel4 = new JPanel();
			closeButton = new JButton();
			cancelButton = new JButton();
			logsEnabled = null;
			logSizeInK = null;
			logInterval = null;
			browseLogDirectory = new JButton();
			logDirectory = null;

			borderLayout1 = new BorderLayout();
			borderLayout2 = new BorderLayout();
			flowLayout1 = new FlowLayout();
			gridLayout1 = new GridLayout();
			gridLayout2 = new GridLayout();
			_parent = frame;

			// Needed so that processWindowEvent receives window events and can dispose on close.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pack();
		}

		// Centre window ------------------------------------------------------
		public void setVisible(boolean status) {
			GUI.centerComponent(this, _parent);
			super.setVisible(status);
		}

		// Component initialization -------------------------------------------
		private void jbInit() throws Exception {
			this.setTitle(Language.translate("Log File Setup"));
			this.setResizable(false);
			String[] ynp = new String[] { "No", "Yes" };

			logsEnabled = new LabeledChoiceField(Language.translate("Enabled"), ynp, false, null);
			logsEnabled.setToolTipText(Language.translate("Logging enabled"));
			// The No/Yes combo index is the stored _logsEnabled value, 0 or 1.
			logsEnabled.getComboBox().setSelectedIndex(outer._logsEnabled);
			logSizeInK = new LabeledTextField(Language.translate("Max Log Size (kb)"), ""
					+ outer._logSizeInK, true, null);
			logSizeInK.setToolTipText(Language.translate("Maximum size of the log files (each) in kb"));
			logInterval = new LabeledTextField(Language.translate("Log Entry Interval (minutes)"), ""
					+ outer._logInterval, true, null);
			logInterval.setToolTipText(Language.translate("Time interval (in minutes) between log entries"));

			// Empty text means the current directory, the rule setUpLogfiles applies.
			logDirectory = new JTextField(outer._logDirectory, 30);
			logDirectory.setToolTipText(Language.translate("Log File Directory (none is current directory)"));
			browseLogDirectory.addActionListener(new LogConfigDlg_browse_actionAdapter(
					this));
			browseLogDirectory.setText(Language.translate("Browse"));
			titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
					Language.translate("Log File Properties"), TitledBorder.LEFT, TitledBorder.TOP,
					new Font("Dialog", Font.PLAIN, 12), Color.black);
			logDirBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
					Language.translate("Log Directory"), TitledBorder.LEFT, TitledBorder.TOP, new Font(
							"Dialog", Font.PLAIN, 12), Color.black);
			panel1.setLayout(borderLayout1);
			insetsPanel1.setLayout(flowLayout1);
			gridLayout1.setRows(2);
			gridLayout1.setColumns(1);
			gridLayout2.setRows(3);
			gridLayout2.setColumns(1);
			insetsPanel2.setLayout(gridLayout1);
			insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
			insetsPanel3.setLayout(gridLayout2);
			insetsPanel4.setBorder(logDirBorder);
			insetsPanel4.add(logDirectory);
			insetsPanel4.add(browseLogDirectory);
			closeButton.addActionListener(new LogConfigDlg_close_actionAdapter(this));
			closeButton.setText(Language.translate("OK"));
			cancelButton.addActionListener(new LogConfigDlg_cancel_actionAdapter(this));
			cancelButton.setText(Language.translate("Cancel"));
			getContentPane().add(panel1, null);
			insetsPanel2.add(insetsPanel3);
			insetsPanel2.add(insetsPanel4);
			insetsPanel3.setBorder(titleBorder);
			insetsPanel3.add(logsEnabled);
			insetsPanel3.add(logSizeInK);
			insetsPanel3.add(logInterval);
			panel2.add(insetsPanel2, BorderLayout.CENTER);
			insetsPanel1.add(closeButton, null);
			insetsPanel1.add(cancelButton, null);
			panel1.add(insetsPanel1, BorderLayout.SOUTH);
			panel1.add(panel2, BorderLayout.NORTH);
		}

		void browse_actionPerformed(ActionEvent e) {
			// Browsing starts in the current directory and accepts only directories; a cancelled
			// chooser leaves the text field unchanged.
			JFileChooser fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle(Language.translate("Select a log file directory"));
			int rval = fc.showOpenDialog(this);
			// did we actually select?
			if (rval != JFileChooser.APPROVE_OPTION) {
				return;
			}
			String fname = fc.getSelectedFile().getPath();
			logDirectory.setText(fname);
		}
		
		/**
		 * Applies settings in the order enabled, size, interval, directory. Each is copied to the
		 * frame and _cfg as soon as it passes, so when size or interval fails its check the
		 * earlier values are already applied and the dialog stays open.
		 */
		void close_actionPerformed(ActionEvent e) {
			// go after parameters
			outer._logsEnabled = logsEnabled.getComboBox()
					.getSelectedIndex();
			_cfg.setValue("LogsEnabled", "" + outer._logsEnabled);
			// Misc.atoi converts the text; any result of 0 or below is rejected, such as 0 or -5.
			int val = Misc.atoi(logSizeInK.getText());
			if (val <= 0) {
				GUI.error(Language.translate("Invalid maximum log size!"));
				return;
			}
			outer._logSizeInK = val;
			_cfg.setValue("LogSizeInK", "" + outer._logSizeInK);
			val = Misc.atoi(logInterval.getText());
			if (val <= 0) {
				GUI.error(Language.translate("Invalid log interval!"));
				return;
			}
			outer._logInterval = val;
			_cfg.setValue("LogInterval", "" + outer._logInterval);

			// get log locations
			outer._logDirectory = logDirectory.getText();
			_cfg.setValue("LogDirectory", outer._logDirectory);
			// Reopens every log with the new settings; switching logging off here closes them all
			// and leaves the fields null.
			outer.setUpLogfiles();
			outer.systemLog("Log file configuration updated");

			dispose();
		}
		
		void cancel_actionPerformed(ActionEvent e) {
			dispose();
		}
		
		// Overridden so we can exit when window is closed --------------------
		protected void processWindowEvent(WindowEvent e) {
			// Closing the dialog window acts like Cancel.
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				dispose();
			}
		}

		class LogConfigDlg_cancel_actionAdapter implements ActionListener {
			LogConfigDlg adaptee;

			LogConfigDlg_cancel_actionAdapter(LogConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.cancel_actionPerformed(e);
			}
		}

		class LogConfigDlg_close_actionAdapter implements ActionListener {
			LogConfigDlg adaptee;

			LogConfigDlg_close_actionAdapter(LogConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.close_actionPerformed(e);
			}
		}

		class LogConfigDlg_browse_actionAdapter implements ActionListener {
			LogConfigDlg adaptee;

			LogConfigDlg_browse_actionAdapter(LogConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.browse_actionPerformed(e);
			}
		}
	}

	/**
	 * jMenuConfigGeneral events
	 */
	void general_actionPerformed(ActionEvent e) {
		// Modal; returns once the dialog has closed.
		GeneralConfigDlg gcd = new GeneralConfigDlg(this, this);
		gcd.setModal(true);
		gcd.setVisible(true);
	}

	/**
	 * Modal editor for the window title and logo path; OK stores both in the frame and _cfg and
	 * rebuilds the display so they take effect.
	 */
	static class GeneralConfigDlg extends JDialog {
		JPanel panel1;

		JPanel panel2;

		JPanel insetsPanel1;

		JPanel insetsPanel2;

		JPanel insetsPanel3;

		JPanel insetsPanel4;

		JButton closeButton;

		JButton cancelButton;

		JButton browseLogo;

		JTextField customerTitle;

		JTextField customerLogo;

		Border logoBorder;

		Border titleBorder;

		BorderLayout borderLayout1;

		BorderLayout borderLayout2;

		FlowLayout flowLayout1;

		FlowLayout flowLayout2;

		GridLayout gridLayout1;

		Frame _parent = null;

		private final SOHGUI outer;

		// Constructors -------------------------------------------------------
		public GeneralConfigDlg(SOHGUI parent, Frame frame) {
			super(frame);
			outer = parent;
			panel1 = new JPanel();
			panel2 = new JPanel();
			insetsPanel1 = new JPanel();
			insetsPanel2 = new JPanel();
			insetsPanel3 = new JPanel();
			insetsPanel4 = new JPanel();
			closeButton = new JButton();
			cancelButton = new JButton();
			browseLogo = new JButton();

			borderLayout1 = new BorderLayout();
			borderLayout2 = new BorderLayout();
			flowLayout1 = new FlowLayout();
			flowLayout2 = new FlowLayout();
			gridLayout1 = new GridLayout();
			_parent = frame;

			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pack();
		}

		// Centre window ------------------------------------------------------
		public void setVisible(boolean status) {
			GUI.centerComponent(this, _parent);
			super.setVisible(status);
		}

		// Component initialization -------------------------------------------
		private void jbInit() throws Exception {
			this.setTitle(Language.translate("General Setup"));
			this.setResizable(false);
			customerTitle = new JTextField(outer._customerTitle, 30);
			customerTitle.setToolTipText(Language
					.translate("Customizable window title"));
			customerLogo = new JTextField(outer._customerLogo, 30);
			customerLogo
					.setToolTipText(Language
							.translate("Customizable display logo file (blank is none)"));
			titleBorder = BorderFactory
					.createTitledBorder(BorderFactory
							.createLineBorder(Color.black), Language
							.translate("Display Title"), TitledBorder.LEFT,
							TitledBorder.TOP, new Font("Dialog", Font.PLAIN,
									12), Color.black);
			logoBorder = BorderFactory.createTitledBorder(BorderFactory
					.createLineBorder(Color.black), Language
					.translate("Logo File"), TitledBorder.LEFT,
					TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
					Color.black);
			panel1.setLayout(borderLayout1);
			panel2.setLayout(borderLayout2);
			insetsPanel1.setLayout(flowLayout1);
			gridLayout1.setRows(2);
			gridLayout1.setColumns(1);
			insetsPanel2.setLayout(gridLayout1);
			insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
			flowLayout2.setAlignment(FlowLayout.LEFT);
			insetsPanel3.setLayout(flowLayout2);
			// insetsPanel3 and insetsPanel4 share one left-aligned FlowLayout instance.
			insetsPanel4.setLayout(flowLayout2);
			closeButton
					.addActionListener(new GeneralConfigDlg_close_actionAdapter(
							this));
			closeButton.setText(Language.translate("OK"));
			cancelButton
					.addActionListener(new GeneralConfigDlg_cancel_actionAdapter(
							this));
			cancelButton.setText(Language.translate("Cancel"));
			browseLogo
					.addActionListener(new GeneralConfigDlg_browse_actionAdapter(
							this));
			browseLogo.setText(Language.translate("Browse"));
			getContentPane().add(panel1, null);
			insetsPanel2.add(insetsPanel3);
			insetsPanel2.add(insetsPanel4);
			insetsPanel3.setBorder(titleBorder);
			insetsPanel3.add(customerTitle);
			insetsPanel4.setBorder(logoBorder);
			insetsPanel4.add(customerLogo);
			insetsPanel4.add(browseLogo);
			panel2.add(insetsPanel2, BorderLayout.CENTER);
			insetsPanel1.add(closeButton, null);
			insetsPanel1.add(cancelButton, null);
			panel1.add(insetsPanel1, BorderLayout.SOUTH);
			panel1.add(panel2, BorderLayout.NORTH);
		}

		void browse_actionPerformed(ActionEvent e) {
			JFileChooser fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setDialogTitle(Language
					.translate("Select a custom logo file"));
			// The chooser offers .gif files, and the extension is also forced onto the chosen name
			// below.
			ExtFileFilter filter = new ExtFileFilter(".gif");
			fc.setFileFilter(filter);
			int rval = fc.showOpenDialog(this);
			// did we actually select?
			if (rval != JFileChooser.APPROVE_OPTION) {
				return;
			}

			// Make sure the extension is in it
			String fname = fc.getSelectedFile().getPath();
			// The check ignores case: logo.GIF is kept as it is, while logo becomes logo.gif.
			if (!(fname.toLowerCase().endsWith(".gif"))) {
				fname = fname + ".gif";
			}
			customerLogo.setText(fname);
		}
		
		/**
		 * Values are applied without checks; a logo path that does not exist raises an error
		 * during the rebuild.
		 */
		void close_actionPerformed(ActionEvent e) {
			// go after parameters
			outer._customerTitle = customerTitle.getText();
			_cfg.setValue("CustomerTitleText", outer._customerTitle);
			outer._customerLogo = customerLogo.getText();
			_cfg.setValue("CustomerLogo", outer._customerLogo);

			// now make changes
			outer.updateDisplayOrganization();
			outer.systemLog("General configuration updated");

			// Same pack-and-maximise step as the digitizer dialog, needed because the content pane
			// was rebuilt.
			_parent.pack();
			_parent.setExtendedState(JFrame.MAXIMIZED_BOTH);

			dispose();
		}
		
		void cancel_actionPerformed(ActionEvent e) {
			dispose();
		}
		
		// Overridden so we can exit when window is closed --------------------
		protected void processWindowEvent(WindowEvent e) {
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				// Closing the dialog window acts like Cancel.
				dispose();
			}
		}

		class GeneralConfigDlg_cancel_actionAdapter implements ActionListener {
			GeneralConfigDlg adaptee;

			GeneralConfigDlg_cancel_actionAdapter(GeneralConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.cancel_actionPerformed(e);
			}
		}

		class GeneralConfigDlg_close_actionAdapter implements ActionListener {
			GeneralConfigDlg adaptee;

			GeneralConfigDlg_close_actionAdapter(GeneralConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.close_actionPerformed(e);
			}
		}

		class GeneralConfigDlg_browse_actionAdapter implements
				ActionListener {
			GeneralConfigDlg adaptee;

			GeneralConfigDlg_browse_actionAdapter(
					GeneralConfigDlg adaptee) {
				this.adaptee = adaptee;
			}

			public void actionPerformed(ActionEvent e) {
				adaptee.browse_actionPerformed(e);
			}
		}
	}

	/**
	 * eventReset_actionPerformed asks for confirmation and resets the event
	 * counter
	 * 
	 * @param actionEvent e
	 */
	void eventReset_actionPerformed(ActionEvent e) {
		// After confirmation the worker zeroes the persistent EventCount; the display changes on
		// its next pass, when it sees the new count.
		if (!GUI
				.getYesNo(
						Language
								.translate("This will reset the event counter and last event time"),
						Language
								.translate("Are you sure you want to do this?"))) {
			return;
		}

		// tell the gui update worker
		_statusUpdateWorker.eventReset();
	}

	/**
	 * jMenuToolsInfo events
	 */
	void infolink_actionPerformed(ActionEvent e) {
		// Start the link program
		try {

			// break out parts of "path"
			int index = _infolink.lastIndexOf("\\");
			// Splits the configured path at the last backslash into directory and program, so
			// C:\Tools\app.exe gives C:\Tools and app.exe. A path without a backslash makes
			// lastIndexOf return -1; substring then throws and the catch shows the error dialog.
			String before = _infolink.substring(0, index);
			String after = _infolink.substring(index + 1);

			// Create the batch file to handle the situation
			String batch = System.getProperty("user.home") + File.separatorChar
					+ "toclaunch.bat";
			// Everything up to and including the first colon of the home path is dropped, so the
			// batch path starts at the root of the current drive.
			index = batch.indexOf(":");
			if (index > 0) {
				batch = batch.substring(index + 1);
			}
			// The batch file is written again on every launch; the info, viewer and Cimarron
			// launchers all use this same file name.
			File property = new File(batch);
			if (property.exists()) {
				property.delete();
			}

			// Create the batch file
			FileWriter propfile = new FileWriter(batch);

			// Cd to the directory
			propfile.write("cd \"" + before + "\"");
			// Lines end with CR LF, the form the Windows command processor reads.
			propfile.write("\r\n");

			// Invoke the whole string
			propfile.write("start /D \"" + before + "\" " + after);
			// start /D runs the program with its own directory as working directory, and the exit
			// line ends the batch once it has been started.
			propfile.write("\r\n");

			// Terminate the batch file
			propfile.write("exit");
			propfile.write("\r\n");
			propfile.flush();
			propfile.close();

			// now wait a bit and exec it
			Misc.sleep(2000);

			// The batch file path is the only element of the command handed to SystemCall.run.
			String[] args = new String[1];
			args[0] = batch;
			SystemCall.run(args, false);
		} catch (Exception ex) {
			// Any failure while splitting, writing or running ends here, with the path in the
			// message.
			GUI.error(Language
					.translate("Can't start info link for")
					+ " (" + _infolink + "): " + ex);
		}
	}

	/**
	 * jMenuToolsViewer events
	 */
	void viewer_actionPerformed(ActionEvent e) {
		// Start the viewer program
		try {

			// break out parts of "path"
			int index = _fileviewer.lastIndexOf("\\");
			// Same batch-file launch as infolink_actionPerformed, with the FileViewer path.
			String before = _fileviewer.substring(0, index);
			String after = _fileviewer.substring(index + 1);

			// Create the batch file to handle the situation
			String batch = System.getProperty("user.home") + File.separatorChar
					+ "toclaunch.bat";
			index = batch.indexOf(":");
			if (index > 0) {
				batch = batch.substring(index + 1);
			}
			File property = new File(batch);
			if (property.exists()) {
				property.delete();
			}

			// Create the batch file
			FileWriter propfile = new FileWriter(batch);

			// Cd to the directory
			propfile.write("cd \"" + before + "\"");
			propfile.write("\r\n");

			// Invoke the whole string
			propfile.write("start /D \"" + before + "\" " + after);
			propfile.write("\r\n");

			// Terminate the batch file
			propfile.write("exit");
			propfile.write("\r\n");
			propfile.flush();
			propfile.close();

			// now wait a bit and exec it
			Misc.sleep(2000);
			String[] args = new String[1];
			args[0] = batch;
			SystemCall.run(args, false);
		} catch (Exception ex) {
			GUI.error(Language
					.translate("Can't start viewer for")
					+ " (" + _fileviewer + "): " + ex);
		}
	}

	/**
	 * jMenuToolsCimarron events
	 */
	void cimarron_actionPerformed(ActionEvent e) {
		// Start the viewer program
		try {

			// break out parts of "path"
			int index = _cimarron.lastIndexOf("\\");
			// Same batch-file launch again, for the Cimarron path; its error text reuses the
			// viewer wording.
			String before = _cimarron.substring(0, index);
			String after = _cimarron.substring(index + 1);

			// Create the batch file to handle the situation
			String batch = System.getProperty("user.home") + File.separatorChar
					+ "toclaunch.bat";
			index = batch.indexOf(":");
			if (index > 0) {
				batch = batch.substring(index + 1);
			}
			File property = new File(batch);
			if (property.exists()) {
				property.delete();
			}

			// Create the batch file
			FileWriter propfile = new FileWriter(batch);

			// Cd to the directory
			propfile.write("cd \"" + before + "\"");
			propfile.write("\r\n");

			// Invoke the whole string
			propfile.write("start /D \"" + before + "\" " + after);
			propfile.write("\r\n");

			// Terminate the batch file
			propfile.write("exit");
			propfile.write("\r\n");
			propfile.flush();
			propfile.close();

			// now wait a bit and exec it
			Misc.sleep(2000);
			String[] args = new String[1];
			args[0] = batch;
			SystemCall.run(args, false);
		} catch (Exception ex) {
			GUI.error(Language
					.translate("Can't start viewer for")
					+ " (" + _cimarron + "): " + ex);
		}
	}

	/**
	 * jMenuToolsFilters events
	 */
	void filters_actionPerformed(ActionEvent e) {
		FilterScreen filters;
		// The last filter directory is kept in _cfg under FilterPath, defaulting to the home
		// directory; the config and key name are handed on to FilterScreen with it.
		String path = _cfg.getValue("FilterPath", System
				.getProperty("user.home"));

		filters = new FilterScreen(path, _cfg, "FilterPath");
		filters.pack();
		// Shown without being modal, so this method returns at once.
		filters.show();
	}

	/**
	 * String[] readSources()
	 * 
	 * Returns the channel ids of all digitizers.
	 */
	String[] readSources() {
		// Walks dig1, dig2 and so on, and for each its ch1, ch2 and so on, stopping each loop at
		// the first missing name or id. The result is flat: dig1 with 3 channels and dig2 with 2
		// give 5 ids, dig1's first. Position in this array is what extraction and lookupRaw treat
		// as the channel number.
		Vector channels = new Vector();
		String value;

		// A digitizer without a Name entry ends the scan, even if later ones exist.
		for (int d = 1; true; d++) {
			String station_d = "dig" + d;
			value = RuntimeParams.getParams().getValue(
					ParamsList.tokenize("$sta$.Name", "sta", station_d));
			if (value == null) {
				break;
			}
			// Channel keys come from two nested tokenize calls: first $sta$ is replaced by dig<d>,
			// then $ch$ by the channel number.
			for (int i = 1; true; i++) {
				value = RuntimeParams.getParams().getValue(
						ParamsList.tokenize(ParamsList.tokenize(
								"$sta$.ch$ch$.Id", "sta", station_d), "ch", ""
								+ i));
				if (value == null) {
					break;
				}
				channels.add(value);
			}
		}

		String[] s = new String[channels.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = (String) (channels.get(i));
		}
		return s;
	}

	/**
	 * String[] readStructs() returns the struct-level i.d.s
	 * 
	 */
	String[] readStructs() {
		Vector channels = new Vector();
		String value = null;

		// Reads VIMStructDescr1, 2 and so on until the first missing key; the array is empty if
		// VIMStructDescr1 is absent.
		for (int i = 1; true; i++) {
			value = RuntimeParams.getParams().getValue(
					"VIMStructDescr" + i);
			if (value == null) {
				break;
			}
			channels.add(value);
		}

		String[] s = new String[channels.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = (String) (channels.get(i));
		}
		return s;
	}

	/**
	 * String[] readFrequencies() returns the frequency descriptions
	 * 
	 */
	String[] readFrequencies() {
		Vector channels = new Vector();
		String value = null;

		// Same scan over VIMFreqDescr keys; extraction adds Hz to each for display.
		for (int i = 1; true; i++) {
			value = RuntimeParams.getParams().getValue(
					"VIMFreqDescr" + i);
			if (value == null) {
				break;
			}
			channels.add(value);
		}

		String[] s = new String[channels.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = (String) (channels.get(i));
		}
		return s;
	}

	/**
	 * long fileTime(String fname) converts a filename into an existing time
	 * 
	 */
	long fileTime(String fname) {
		// Reads the first 14 characters as YYYYMMDDhhmmss and returns that instant in GMT with
		// milliseconds zeroed; a name shorter than 14 characters throws
		// StringIndexOutOfBoundsException. Extraction uses it on RMS zip names.
		String year = fname.substring(0, 4);
		String month = fname.substring(4, 6);
		String day = fname.substring(6, 8);
		String hour = fname.substring(8, 10);
		String minute = fname.substring(10, 12);
		String second = fname.substring(12, 14);
		Calendar ctime = new GMTCalendar();
		ctime.set(Calendar.YEAR, Misc.atoi(year));
		// Calendar months are 0-based, so file month 01 becomes 0.
		ctime.set(Calendar.MONTH, Misc.atoi(month) - 1);
		ctime.set(Calendar.DAY_OF_MONTH, Misc.atoi(day));
		ctime.set(Calendar.HOUR_OF_DAY, Misc.atoi(hour));
		ctime.set(Calendar.MINUTE, Misc.atoi(minute));
		ctime.set(Calendar.SECOND, Misc.atoi(second));
		ctime.set(Calendar.MILLISECOND, 0);
		return ctime.getTimeInMillis();
	}

	/**
	 * extract_actionPerformed hooks the menu selection
	 * 
	 * @param actionEvent e
	 */
	void extract_actionPerformed(ActionEvent e) {
		// select event or continuous data using native dlg
		String[] contevt = new String[] { "events", "continuous" };
		// Takes the data type, source kind, time range, sites and frequencies from the user, then
		// scans day directories under VIMOutputDir for RMS zip files whose name time lies in
		// [start, end). For each file, site and frequency it unzips the text and takes one column
		// per data line. It drops samples already written in this run and appends the rest as
		// MiniSEED to a per-hour output file. Any cancel returns without changes, while a header
		// error aborts part way, leaving outputs written so far.
		String dtype = GUI.getChoice("Event or Continuous data?",
				"Data Extraction", contevt, null);
		// bail if canceled
		if (dtype == null) {
			return;
		}
		System.out.println("Extraction type: " + dtype);

		// select source or struct data
		String source = "source";
		// Structure data is offered only when the registry flag read in the constructor is set;
		// otherwise the source kind stays source.
		if (_vimStruct) {
			String ssess[] = new String[] { "source", "struct" };
			source = GUI.getChoice("Source or Structure data?",
					"Data Extraction", ssess, null);
			// bail if canceled
			if (source == null) {
				return;
			}
		}
		System.out.println("Source: " + source);

		// just pop up the date/time handler
		long start = -1L;
		DateTimeDlg dateTime = new DateTimeDlg(this, "Extract Start Time",
				System.currentTimeMillis(), false);
		dateTime.setModal(true);
		dateTime.setVisible(true);
		start = dateTime.getTime();
		// A DateTimeDlg.getTime result of 0 or below is treated as cancel.
		if (start <= 0) { // cancel
			return;
		}
		System.out.println("Start: " + start);

		// just pop up the date/time handler
		long end = -1L;
		// The end-time dialog opens at the chosen start.
		dateTime = new DateTimeDlg(this, "Extract End Time", start, false);
		dateTime.setModal(true);
		dateTime.setVisible(true);
		end = dateTime.getTime();
		if (end <= 0) { // cancel
			return;
		}
		System.out.println("End: " + end);
		// Equal start and end pass this check but select nothing, since a file must satisfy start
		// <= time < end.
		if (start > end) {
			GUI.error("Extract start time must be before extract end time!");
			return;
		}

		// pick up each channel or struct at a time
		String[] clist = null;
		// clist also fixes the numbering: a site's position in it becomes source_num, which picks
		// the output channel name and the data column.
		if (source.equalsIgnoreCase("source")) {
			clist = readSources();
		} else {
			clist = readStructs();
		}
		// arbitrary 10 max for now
		StringSelectDialog selder = new StringSelectDialog(this, "Up to 10 sites",
				"Data Extract", clist, true, 0);
		// null means the dialog was cancelled.
		String[] selist = selder.getSelections();
		if (selist == null) {
			return;
		}
		if (selist.length > 10) {
			GUI.error("Too many sites selected. Maximum is 10!");
			return;
		}
		String channels = "Sources: ";
		for (int i = 0; i < selist.length; i++) {
			channels = channels + selist[i];
			channels = channels + ",";
		}
		System.out.println(channels);

		// pick up each freq at a time
		String[] freqlist = readFrequencies();
		// Hz is appended here so that the displayed choices and the later matching against
		// freqlist use the same text.
		for (int i = 0; i < freqlist.length; i++) {
			freqlist[i] = freqlist[i] + " Hz";
		}
		// 10 max for now
		selder = new StringSelectDialog(this, "Up to 10 freqs", "Data Extract",
				freqlist, true, 0);
		String[] selfreq = selder.getSelections();
		if (selfreq == null) {
			return;
		}
		if (selfreq.length > 10) {
			GUI.error("Too many freqs selected. Maximum is 10!");
			return;
		}
		channels = "Freqs: ";
		for (int i = 0; i < selfreq.length; i++) {
			channels = channels + selfreq[i];
			channels = channels + ",";
		}
		System.out.println(channels);

		// running now
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// derive dir to look in for data
		String programs = FileUtil.fixPath(RuntimeParams.getParams().getValue("VIMOutputDir"));
		// Without VIMOutputDir there is nowhere to look; the cursor is restored before the error.
		if (programs == null) {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			GUI.error("Problem with the base data directory!");
			return;
		}
		if (!programs.endsWith(File.separator)) {
			programs = programs + File.separator;
		}
		// Event and continuous data sit under EVT_1 and CONT_1, each with a Data subdirectory, so
		// basedir becomes <out>/EVT_1/Data/ or <out>/CONT_1/Data/.
		if (dtype.equalsIgnoreCase("events")) {
			programs = programs + "EVT_1";
		} else {
			programs = programs + "CONT_1";
		}
		programs = programs + File.separator;
		String basedir = programs + "Data" + File.separator;
		System.out.println("Basedir: " + basedir);

		// check for any RMS files in the time range
		Vector rmssers = new Vector();
		// oneday is 86400000 ms and onehour 3600000 ms.
		long oneday = 24 * 60 * 60 * 1000L;
		long onehour = 60 * 60 * 1000L;
		// Integer division floors start to 00:00 GMT of its day, so a start at 13:20 GMT begins
		// the scan at that day's midnight and the whole first day directory is checked.
		long one = ((start / oneday) * oneday); // first day (midnight
			// before)
		System.out.println("First day: " + one);
		Hashtable lastgrouptimes = new Hashtable();
		// One directory per GMT day, from the start day up to the last day that begins before end.
		while (one < end) { // day-by-day from start to end
			Calendar ctime = new GMTCalendar(one);
			// The directory name is D plus two-digit year, month and day, that is DYYMMDD, with
			// RMS/Source or RMS/Structure below it.
			String dirname = "D" + Misc.itoa(ctime.get(Calendar.YEAR) % 100, 2)
					+ Misc.itoa(ctime.get(Calendar.MONTH) + 1, 2)
					+ Misc.itoa(ctime.get(Calendar.DAY_OF_MONTH), 2)
					+ File.separator;
			String fullpath = basedir + dirname + "RMS" + File.separator;
			if (source.equalsIgnoreCase("source")) {
				fullpath = fullpath + "Source" + File.separator;
			} else {
				fullpath = fullpath + "Structure" + File.separator;
			}
			System.out.println("RMSDir: " + fullpath);
			// look at time of file relative to start/end
			File fpath = new File(fullpath);
			// A day directory that does not exist gives a null list and is skipped.
			File[] flist = fpath.listFiles();
			if (flist != null) {
				for (int i = 0; i < flist.length; i++) {
					String fname = flist[i].getName();
					// filter out stuff that is definitely not .zips
					if (fname.endsWith(".zip") == false) {
						continue; // ===>
					}
					System.out.println("Checking: " + fname);
					// fileTime parses the leading 14 characters of the zip name.
					long filetime = fileTime(fname);
					// End of the file's hour minus one second; it is only printed.
					long filetimeplus = (((filetime / onehour) + 1) * onehour)
							- 1000L;
					System.out.println("Start/end: " + filetime + "-"
							+ filetimeplus);
					// A file is taken when its name time lies in [start, end); the data inside may
					// run past end.
					if ((filetime >= start) && (filetime < end)) {
						rmssers.add(fullpath + fname);
						System.out.println("Found: " + fullpath + fname);
					}
				}
			}
			one += oneday; // on to the next day
		}
		if (rmssers.size() == 0) {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			GUI.error("No RMS files found in the specified time period!");
			return;
		}

		// see if they exist, and if they do, zap them
		Vector existingfiles = new Vector();
		// This first pass walks the same files, sites and frequencies as the write pass below,
		// only to collect outputs that already exist. The write pass appends to an existing file,
		// so these are deleted after confirmation and a rerun does not extend earlier results.
		for (int k = 0; k < rmssers.size(); k++) {
			// create the group name
			String sfilename = (String) rmssers.elementAt(k);
			String zipfilename = null;
			// The name after the last separator is used, since fileTime needs the bare zip name.
			int ifind = sfilename.lastIndexOf(File.separator);
			if (ifind > 0) {
				zipfilename = sfilename.substring(ifind + 1);
			} else {
				zipfilename = sfilename;
			}
			long rmstime = fileTime(zipfilename);
			Calendar ctime = new GMTCalendar(rmstime);
			StringBuffer gname = new StringBuffer(80);
			String hc = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			// The group name is C, then month (1-12), day and hour (0-23) each as one character of
			// 0-9A-Z, then 00__. so month 3, day 15, hour 8 gives C3F800__. All files of the same
			// hour therefore share their outputs.
			gname.append("C");
			gname.append(hc.charAt(ctime.get(Calendar.MONTH) + 1));
			gname.append(hc.charAt(ctime.get(Calendar.DAY_OF_MONTH)));
			gname.append(hc.charAt(ctime.get(Calendar.HOUR_OF_DAY)));
			gname.append("00__.");
			// construct each file and test it
			Calendar c2 = new GMTCalendar(rmstime);
			String dirname = "D" + Misc.itoa(c2.get(Calendar.YEAR) % 100, 2)
					+ Misc.itoa(c2.get(Calendar.MONTH) + 1, 2)
					+ Misc.itoa(c2.get(Calendar.DAY_OF_MONTH), 2);
			String rmspath = basedir + dirname + File.separator;
			for (int i = 0; i < selist.length; i++) {
				String dsource = selist[i];
				int source_num = 0;
				// Linear search for the site's position in clist; source_num feeds the channel
				// name and the column index.
				for (; source_num < clist.length; source_num++) {
					if (dsource.equalsIgnoreCase(clist[source_num])) {
						break;
					}
				}
				for (int j = 0; j < selfreq.length; j++) {
					String dfreq = selfreq[j];
					int freq_num = 0;
					for (; freq_num < freqlist.length; freq_num++) {
						if (dfreq.equalsIgnoreCase(freqlist[freq_num])) {
							break;
						}
					}
					String channel = "";
					int group = 0;
					// group is 0 for source and 1 for structure and is passed as lookupName's
					// first (rms) argument, so source sites get Z, N or E and structure sites V, Y
					// or X.
					if (source.equalsIgnoreCase("source")) {
						group = 0;
					} else {
						group = 1;
					}
					// Sites come in threes: component = source_num % 3 picks the letter and ch_no
					// = source_num / 3 the first character. For source with source_num 4 and
					// freq_num 0, component is 1 and ch_no is 1, so lookupName returns 'N' + '2' +
					// '1' = N21.
					int component = source_num % 3;
					int ch_no = source_num / 3;
					channel = lookupName(group, component, ch_no, freq_num);
					// check for file's existence
					String outfile = rmspath + gname.toString() + channel;
					if (new File(outfile).exists()) {
						existingfiles.add(outfile);
					}
				}
			}
		}
		// ask for permission to zap them
		if (existingfiles.size() > 0) {
			// Declining aborts the whole extraction before anything is deleted or written.
			if (!GUI
					.getYesNo(
							Language
									.translate("This extraction will overwrite data extracted previously"),
							Language
									.translate("Are you sure you want to do this?"))) {
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				GUI.error("Extraction aborted!");
				return;
			} else {
				for (int i = 0; i < existingfiles.size(); i++) {
					new File((String) (existingfiles.elementAt(i))).delete();
				}
			}
		}

		// run this extraction
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// go through RMS files
		Vector rmsdirs = new Vector();
		// Write pass: for every RMS file, selected site and selected frequency, unzip, parse and
		// append. The zip is unzipped again for each site and frequency pair.
		for (int k = 0; k < rmssers.size(); k++) {
			// create the group name
			String sfilename = (String) rmssers.elementAt(k);
			String zipfilename = null;
			int ifind = sfilename.lastIndexOf(File.separator);
			if (ifind > 0) {
				zipfilename = sfilename.substring(ifind + 1);
			} else {
				zipfilename = sfilename;
			}
			long rmstime = fileTime(zipfilename);
			Calendar ctime = new GMTCalendar(rmstime);
			StringBuffer gname = new StringBuffer(80);
			String hc = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			gname.append("C");
			gname.append(hc.charAt(ctime.get(Calendar.MONTH) + 1));
			gname.append(hc.charAt(ctime.get(Calendar.DAY_OF_MONTH)));
			gname.append(hc.charAt(ctime.get(Calendar.HOUR_OF_DAY)));
			gname.append("00__.");
			// construct each file and fill it
			Calendar c2 = new GMTCalendar(rmstime);
			String dirname = "D" + Misc.itoa(c2.get(Calendar.YEAR) % 100, 2)
					+ Misc.itoa(c2.get(Calendar.MONTH) + 1, 2)
					+ Misc.itoa(c2.get(Calendar.DAY_OF_MONTH), 2);
			String rmspath = basedir + dirname + File.separator;
			for (int i = 0; i < selist.length; i++) {
				String dsource = selist[i];
				int source_num = 0;
				for (; source_num < clist.length; source_num++) {
					if (dsource.equalsIgnoreCase(clist[source_num])) {
						break;
					}
				}
				for (int j = 0; j < selfreq.length; j++) {
					String dfreq = selfreq[j];
					int freq_num = 0;
					for (; freq_num < freqlist.length; freq_num++) {
						if (dfreq.equalsIgnoreCase(freqlist[freq_num])) {
							break;
						}
					}
					String channel = "";
					int group = 0;
					if (source.equalsIgnoreCase("source")) {
						group = 0;
					} else {
						group = 1;
					}
					int component = source_num % 3;
					int ch_no = source_num / 3;
					channel = lookupName(group, component, ch_no, freq_num);

					// unzip the RMS file into a temporary file
					String dir_key = FileUtil.getKMITempDir();
					ZipInputStream zipin = null;
					FileOutputStream fos = null;
					try {
						// rmstemp.txt in the temp directory is shared by every iteration; it is
						// deleted first so that a zip that fails to open does not leave the
						// previous file's text to be read.
						if (new File(dir_key + File.separator + "rmstemp.txt").exists()) {
							new File(dir_key + File.separator + "rmstemp.txt").delete();
						}
						zipin = new ZipInputStream(new FileInputStream((String) rmssers
								.elementAt(k)));
						ZipEntry zipit = null;
						// Each entry reopens the temp file for writing, not appending, so after
						// the loop it holds only the last entry's bytes.
						while ((zipit = zipin.getNextEntry()) != null) {
							if (fos != null) {
								fos.close();
							}
							fos = new FileOutputStream(dir_key + File.separator
									+ "rmstemp.txt");
							byte[] binput = new byte[4096];
							int len = 0;
							// Copies in 4096-byte chunks until read returns -1 at the end of the
							// entry.
							while ((len = zipin.read(binput, 0, binput.length)) >= 0) {
								fos.write(binput, 0, len);
							}
						}
					} catch (IOException zex) {
						System.out.println("zex: " + zex.toString());
					}
					// The two streams are closed in separate blocks so a failure closing one does
					// not skip the other.
					try {
						if (zipin != null) {
							zipin.close();
						}
					} catch (IOException cex1) {
						System.out.println("e1: " + cex1.toString());
					}
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException cex2) {
						System.out.println("e2: " + cex2.toString());
					}

					// go through the contents in a line-wise fashion
					// -- parse the header, then collect the selected column
					// -- when done, write the samples out as MiniSEED
					int nchans = 0, nfilters = 0;
					// Per-channel header arrays, sized by the channel-count header line; they stay
					// null if that line is missing.
					String[] stationnames = null;
					String[] locationnames = null;
					String[] networknames = null;
					String[] channelnames = null;
					int[] clock = null;
					boolean headerparse = true;
					// Fixed buffer for the selected column of one file; below it may be replaced
					// by a shorter trimmed array.
					int[] rawdata = new int[7200];
					int ncount = 0;
					BufferedReader rms = null;
					try { // read the entire file
						rms = new BufferedReader(new FileReader(
								dir_key + File.separator + "rmstemp.txt"));
						String line = null;
						// Empty lines are skipped entirely, in the header and in the data.
						while ((line = rms.readLine()) != null) {
							if (line.length() > 0) {
								// scan the header info (first part)
								if (headerparse) {
									// The header is the leading run of lines starting with ';';
									// the first other non-empty line ends it and is itself parsed
									// as data further down.
									if (line.startsWith(";") == false) {
										headerparse = false;
									} else {
										// okay try to parse the line
										StringTokenizer stok = new StringTokenizer(line,
												"=");
										// Header lines are key=value; a line that splits into
										// other than two parts, such as one whose value contains
										// '=', is skipped.
										if (stok.countTokens() != 2) {
											continue;
										}
										String token = stok.nextToken();
										String value = stok.nextToken();
										// Source and structure files use different key names for
										// the same information, such as ;NumberOfChannels versus
										// ;NumberStructureOfChannels, while ;NumberOfFilters is
										// shared.
										if (source.equalsIgnoreCase("source")) {
											// The channel count must come before the per-channel
											// lists, since those are stored into the arrays it
											// allocates.
											if (token.equalsIgnoreCase(";NumberOfChannels")) {
												nchans = Misc.atoi(value);
												channelnames = new String[nchans];
												locationnames = new String[nchans];
												networknames = new String[nchans];
												stationnames = new String[nchans];
												clock = new int[nchans];
											} else if (token
													.equalsIgnoreCase(";NumberOfFilters")) {
												nfilters = Misc.atoi(value);
											} else if (token
													.equalsIgnoreCase(";StationCodes")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												// Each list must have exactly nchans comma-separated
												// entries; StringTokenizer drops empty ones, so A,,B
												// counts 2. A mismatch aborts the whole extraction
												// and leaves outputs written so far in place.
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect StationCode count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													stationnames[index++] = token;
												}
											} else if (token
													.equalsIgnoreCase(";NetworkCodes")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect NetworkCode count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													networknames[index++] = token;
												}
											} else if (token
													.equalsIgnoreCase(";ChannelIDs")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect ChannelId count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													channelnames[index++] = token;
												}
											} else if (token
													.equalsIgnoreCase(";LocationCodes")) {
												int index = 0, loc = 0;
												// Location codes may be empty, so commas are
												// returned as tokens and each empty slot is filled
												// with an empty string. 00,,10 yields 00, empty, 10
												// for 3 entries, ,B yields empty and B, and A,
												// yields A and, through needFinalNull, a trailing
												// empty entry.
												stok = new StringTokenizer(value, ",",
														true);
												boolean needFinalNull = false;
												while (stok.hasMoreTokens()) {
													value = stok.nextToken();
													if (value.equalsIgnoreCase(",") == true) {
														while (loc <= index) {
															locationnames[loc++] = "";
														}
														index++; // next string index
														needFinalNull = true;
													} else {
														locationnames[loc++] = value;
														needFinalNull = false;
													}
												}
												// A trailing comma leaves one slot still to fill
												// after the loop.
												if (needFinalNull) {
													locationnames[loc++] = "";
												}
												// A count mismatch aborts like the other lists.
												if (loc != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect LocationCode count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
											} else if (token
													.equalsIgnoreCase(";ClockQuality")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect Clock Quality count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													clock[index++] = Misc.atoi(token);
												}
											}
										} else {
											// The structure branch mirrors the source branch with
											// Structure-prefixed keys.
											if (token
													.equalsIgnoreCase(";NumberStructureOfChannels")) {
												nchans = Misc.atoi(value);
												channelnames = new String[nchans];
												locationnames = new String[nchans];
												networknames = new String[nchans];
												stationnames = new String[nchans];
												clock = new int[nchans];
											} else if (token
													.equalsIgnoreCase(";NumberOfFilters")) {
												nfilters = Misc.atoi(value);
											} else if (token
													.equalsIgnoreCase(";StructureStationCodes")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect StationCode count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													stationnames[index++] = token;
												}
											} else if (token
													.equalsIgnoreCase(";StructureNetworkCodes")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect NetworkCode count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													networknames[index++] = token;
												}
											} else if (token
													.equalsIgnoreCase(";StructureChannelIDs")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect ChannelId count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													channelnames[index++] = token;
												}
											} else if (token
													.equalsIgnoreCase(";StructureLocationCodes")) {
												int index = 0, loc = 0;
												stok = new StringTokenizer(value, ",",
														true);
												boolean needFinalNull = false;
												while (stok.hasMoreTokens()) {
													value = stok.nextToken();
													if (value.equalsIgnoreCase(",") == true) {
														while (loc <= index) {
															locationnames[loc++] = "";
														}
														index++; // next string index
														needFinalNull = true;
													} else {
														locationnames[loc++] = value;
														needFinalNull = false;
													}
												}
												if (needFinalNull) {
													locationnames[loc++] = "";
												}
												if (loc != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect LocationCode count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
											} else if (token
													.equalsIgnoreCase(";StructureClockQuality")) {
												int index = 0;
												stok = new StringTokenizer(value, ",");
												if (stok.countTokens() != nchans) {
													this.setCursor(new Cursor(
															Cursor.DEFAULT_CURSOR));
													GUI
															.error("Incorrect Clock Quality count - Extraction aborted!");
													return; // return/abort
													// extraction
												}
												while (stok.hasMoreTokens()) {
													token = stok.nextToken();
													clock[index++] = Misc.atoi(token);
												}
											}
										}
									}
								}
								// pick up a source - header is finished
								if (headerparse == false) {
									StringTokenizer ltok = new StringTokenizer(line, ",");
									// A data line is used only if it has exactly nchans * nfilters
									// fields, so 6 channels with 4 filters need 24; other lines
									// are skipped.
									if (ltok.countTokens() != (nchans * nfilters)) {
										continue; // ==>
									}
									// Columns are channel-major, with chan = source_num * nfilters
									// + freq_num, so source_num 2 and freq_num 1 with 4 filters
									// pick the field at 0-based position 9.
									String datum = null;
									// find the value for the selected source and
									// frequency
									int chan = (source_num * nfilters) + freq_num;
									// chan is counted down to 0 to reach the wanted field.
									while (ltok.hasMoreTokens()) {
										datum = ltok.nextToken();
										// if the token is in the proper slot then do it
										if (chan == 0) {
											// Values are scaled by 1000 and rounded to int, so 2.5
											// becomes 2500 and 0.0004 becomes 0.
											rawdata[ncount++] = (int) Math.round(Misc
													.atod(datum) * 1000);
											break;
										}
										chan--;
									}
								}
							}
						}

						// file done: write the collected samples out
						String outfile = rmspath + gname.toString() + channel;
						// Appending continues an output made earlier in this run from another RMS
						// file of the same hour; outputs from earlier runs were deleted by the
						// first pass.
						boolean append = false;
						if (new File(outfile).exists()) {
							append = true;
						}
						// With no samples nothing is written and lastgrouptimes is unchanged.
						if (ncount > 0) {
							// Station, network and location codes are taken from the header lists
							// at this site's position.
							MiniSeedChannelHolder holder = new MiniSeedChannelHolder(
									ncount, DEFAULT_MSEED_EXP, 1);
							holder.setStationName(stationnames[source_num].getBytes());
							holder.setNetworkCode(networknames[source_num].getBytes());
							holder.setLocationCode(locationnames[source_num].getBytes());
							// Sample n is dated rmstime + n * 1000 ms, one sample per second from
							// the file's name time.
							long sampletime = rmstime;
							long interval = 1000L;
							long lastgroup = 0L;
							// lastgrouptimes holds, per output channel name and only for this run,
							// the time one interval past the last sample written. Samples before
							// it are not written again when RMS files overlap.
							if (lastgrouptimes.get(channel) != null) {
								lastgroup = Misc.atol((String) lastgrouptimes.get(channel));
							}
							// count the samples newer than those already written
							int nnew = 0;
							// Sample n is dated rmstime + n * 1000 ms. Example: lastgroup =
							// rmstime + 5000 and ncount = 10 give sample times +0..+9000. Of
							// these, +5000..+9000 are newer, so nnew = 5 and rawdata[5..9] are
							// kept.
							for (int n = 0; n < ncount; n++) {
								if (sampletime >= lastgroup) {
									nnew++;
								}
								sampletime += interval;
							}
							if (nnew > 0) {
								// Time of the first kept sample: with rmstime T, ncount 10 and
								// nnew 5 it is T + 5000.
								long firsttime = rmstime + (ncount - nnew) * interval;
								// keep only the newest samples
								if (nnew != ncount) {
									// Samples are copied into a shorter array only when some were
									// dropped.
									int[] newdata = new int[nnew];
									int n2 = 0;
									for (int n = ncount - nnew; n < ncount; n++) {
										newdata[n2++] = rawdata[n];
									}
									rawdata = newdata;
									ncount = nnew;
								}
								FileBasedTempDataArray samples;
								try {
									// Working sample array created with RAMSAMPLES and the sample
									// count; a failure here aborts the whole extraction.
									samples = new FileBasedTempDataArray("mshsamples",
											RAMSAMPLES, ncount);
								} catch (IOException aex) {
									this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
									UserMsg.error("MSWriter cannot create working sample array");
									return;
								}
								// Each sample carries the clock quality of its site from the
								// header.
								for (int n = 0; n < ncount; n++) {
									samples.set(rawdata[n], n);
									samples.setClock((byte) clock[source_num], n);
								}
								holder.loadData(samples);
								holder.setChannelName(channelnames[source_num].getBytes());
								// The start time is split into whole seconds and remaining
								// milliseconds, so 1234567 ms gives 1234 s and 567 ms.
								holder.setTime((int) (firsttime / 1000L),
										(short) (firsttime % 1000L));
								// Returns the number of records produced, used below to size the
								// write.
								int nrecs = holder.compress_steim2(false);
								DataOutputStream mseed = null;
								try {
									mseed = new DataOutputStream(
											new BufferedOutputStream(new FileOutputStream(
													outfile, append)));
									FileBasedIntArray compressed = holder.getCompressedData();
									// Record length in bytes divided by 4 gives ints per record,
									// and times nrecs gives the count written with writeInt:
									// 512-byte records and 3 records give 384 ints.
									int nwords = holder.getDataRecLen() / 4 * nrecs;
									for (int n = 0; n < nwords; n++) {
										mseed.writeInt(compressed.get(n));
									}
									mseed.flush();
									mseed.close();
									mseed = null;
								} catch (IOException wex) {
									UserMsg.error("Writing: " + wex.getMessage());
								} finally {
									if (mseed != null) {
										try {
											mseed.close();
										} catch (IOException cex4) {
											System.out.println("e4: " + cex4.toString());
										}
									}
									// Both temporary holders are released whether or not the write
									// succeeded.
									samples.cleanup();
									holder.cleanup();
								}
								// sampletime now equals rmstime plus 1000 times the untrimmed
								// sample count, one interval past the last sample, and becomes the
								// cut-off for this channel's next file.
								lastgrouptimes.put(channel, "" + sampletime);
							} else {
								// Every sample was at or before earlier output, so only the holder
								// needs releasing.
								holder.cleanup();
							}
						}
					} catch (IOException eex3) {
						// Read errors, including a missing temp file after a failed unzip, are
						// printed and the next pair is processed.
						System.out.println("e3: " + eex3.toString());
					} finally {
						if (rms != null) {
							try {
								rms.close();
							} catch (IOException cex3) {
								System.out.println("e3: " + cex3.toString());
							}
						}
					}
				}
			}
		} // each RMS file
		// done!
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// Shown even when some pairs failed with printed errors.
		GUI.info("Extraction complete!");
	}

	/**
	 * jMenuToolsDecode events
	 */
	void decode_actionPerformed(ActionEvent e) {
		// Modal dialog for channel name decoding and encoding; returns once it has closed.
		DecodeDlg decode = new DecodeDlg(this);
		decode.setModal(true);
		decode.setVisible(true);
	}

	/**
	 * localBrowser events
	 */
	void local_actionPerformed(ActionEvent e) {
		// Start the link program
		try {
			// Starts the configured browser with this machine's inside IP address, from
			// Misc.getMyInsideIPAddress, as its single argument.
			String[] args = new String[2];
			args[0] = _browser;
			args[1] = Misc.getMyInsideIPAddress(false);
			SystemCall.run(args, false);
		} catch (Exception ex) {
			GUI.error(getName() + ": Can't execute browser ("
					+ _browser + ") : " + ex);
		}
	}

	/**
	 * remoteBrowser events
	 */
	void rblink_actionPerformed(ActionEvent e, String clickMe) {
		// Start the link program
		try {
			// Same launch, with the RBServer value bound to the clicked menu item.
			String[] args = new String[2];
			args[0] = _browser;
			args[1] = clickMe;
			SystemCall.run(args, false);
		} catch (Exception ex) {
			GUI.error(getName() + ": Can't execute browser ("
					+ _browser + ") : " + ex);
		}
	}

	/**
	 * One configurable status column: the runtime key suffix it reads, its title and tooltip,
	 * whether it is shown, how values are formatted and coloured, and its limits or alert mask. It
	 * is an inner class, not static, so format can call the frame's displaySize and convertTime.
	 */
	class DigitizerParameters {
		String _keyname;

		String _title;

		int _enabled;

		String _tooltip;

		int _type;

		/**
		 * Limits are parsed from text by Misc.atod in the setters and returned as double text by
		 * the getters.
		 */
		double _highLimit;

		double _lowLimit;

		/**
		 * Bit mask tested against FLAGS values, which are read as hex.
		 */
		int _alerts;

		/**
		 * A new key starts hidden, titled by its key, as plain text with zero limits and no alert
		 * bits.
		 */
		public DigitizerParameters(String keyname) {
			_keyname = keyname;
			_title = keyname;
			_enabled = 0;
			_tooltip = "";
			_type = TEXT;
			_highLimit = 0.0;
			_lowLimit = 0.0;
			_alerts = 0;
		}

		public String getKeyname() {
			return _keyname;
		}

		public String getTitle() {
			return _title;
		}

		public void setTitle(String title) {
			_title = title;
		}

		public int getEnable() {
			return _enabled;
		}

		public void setEnable(int enable) {
			_enabled = enable;
		}

		public String getTooltip() {
			return _tooltip;
		}

		public void setTooltip(String tooltip) {
			_tooltip = tooltip;
		}

		public int getType() {
			return _type;
		}

		public void setType(int type) {
			_type = type;
		}

		/**
		 * Returned as Java double text, 12.0 for a stored 12, which is what the editor and the
		 * config file receive.
		 */
		public String getHighLimit() {
			return "" + _highLimit;
		}

		public void setHighLimit(String limit) {
			_highLimit = Misc.atod(limit);
		}

		public String getLowLimit() {
			return "" + _lowLimit;
		}

		public void setLowLimit(String limit) {
			_lowLimit = Misc.atod(limit);
		}

		/**
		 * The mask is rendered by Misc.toHex with width 4, and setAlerts reads that text back with
		 * Misc.htoi.
		 */
		public String getAlerts() {
			return Misc.toHex(_alerts, 4);
		}

		public void setAlerts(String alerts) {
			_alerts = Misc.htoi(alerts);
		}

		/**
		 * Turns a raw runtime value into cell text according to _type; null gives an empty string.
		 */
		public String format(String sval) {
			if (sval != null) {
				switch (_type) {
				case TEXT:
					return sval;
				case NUMERIC:
					return sval;
				// Battery values of 0 or below are shown as Charging instead of the number.
				case BATTERY:
					if (Misc.atod(sval) <= 0) {
						return Language.translate("Charging");
					}
					return sval;
				case FREESPACE:
					// Free space is parsed as a byte count and shown through displaySize, so
					// 1500000 shows as 1 MB FREE.
					return displaySize(Misc.atol(sval));
				case TIME:
					// Times are parsed as ms since 1970 and shown in GMT; 0 shows None.
					return convertTime(Misc.atol(sval), false);
				case FLAGS:
					// Flags are hex: with no alert bit set the cell reads OK, otherwise it shows
					// the raw hex text. With mask 4 and value 6, 6 & 4 = 4, so 6 is shown, in red.
					if ((Misc.htoi(sval) & _alerts) == 0) {
						return Language.translate("OK");
					}
					return sval;
				}
			}
			return "";
		}

		/**
		 * Cell background for a raw value, with gray for null; fontColor pairs with it, giving
		 * white text on red and black otherwise.
		 */
		public Color color(String sval) {
			if (sval != null) {
				switch (_type) {
				case TEXT:
					return Color.white;
				case NUMERIC:
					// NUMERIC is red outside [low, high] with the limits themselves valid: low 10
					// and high 20 make 9 and 21 red and 10 and 20 green.
					if ((Misc.atod(sval) < _lowLimit)
							|| (Misc.atod(sval) > _highLimit)) {
						return Color.red;
					}
					return Color.green;
				case BATTERY:
					// BATTERY is green at 0 or below and red for any positive value; its limits
					// are not used here.
					if (Misc.atod(sval) <= 0) {
						return Color.green;
					}
					return Color.red;
				case FREESPACE:
					// FREESPACE is checked only against the low limit, on the raw byte count
					// rather than the displaySize text.
					if ((Misc.atod(sval) < _lowLimit)) {
						return Color.red;
					}
					return Color.green;
				case TIME:
					return Color.white;
				case FLAGS:
					// FLAGS is red when any alert bit is set in the hex value.
					if ((Misc.htoi(sval) & _alerts) != 0) {
						return Color.red;
					}
					return Color.green;
				}
			}
			return Color.gray;
		}

		/**
		 * Text colour that contrasts with color(): white wherever color() returns red, black
		 * elsewhere.
		 */
		public Color fontColor(String sval) {
			if (sval != null) {
				switch (_type) {
				case TEXT:
					return Color.black;
				case NUMERIC:
					if ((Misc.atod(sval) < _lowLimit)
							|| (Misc.atod(sval) > _highLimit)) {
						return Color.white;
					}
					return Color.black;
				case BATTERY:
					if (Misc.atod(sval) <= 0) {
						return Color.black;
					}
					return Color.white;
				case FREESPACE:
					if ((Misc.atod(sval) < _lowLimit)) {
						return Color.white;
					}
					return Color.black;
				case TIME:
					return Color.black;
				case FLAGS:
					if ((Misc.htoi(sval) & _alerts) != 0) {
						return Color.white;
					}
					return Color.black;
				}
			}
			return Color.black;
		}

		// format types for digitizer parameters
		public static final int TEXT = 0;

		/**
		 * These values must match the order of the type combo in DigitizerConfigDlg and the
		 * ParamType numbers stored in SOHGUI.cfg.
		 */
		public static final int NUMERIC = 1;

		public static final int BATTERY = 2;

		public static final int FREESPACE = 3;

		public static final int TIME = 4;

		public static final int FLAGS = 5;
	}

	/**
	 * StatusUpdateWorker has an interruptable run thread to update the display
	 * every 10 seconds
	 */
	static class StatusUpdateWorker extends Thread {
		// display modification control
		boolean _paused;

		// time control vars
		long _timeOfLastSystemActivity;

		/**
		 * With _lastNGroupsPublished, holds the DataIntegrator counters seen at the last detected
		 * activity, against which each pass looks for change.
		 */
		long _lastNArrivals;

		long _lastNGroupsPublished;

		/**
		 * Last event count and time shown; a difference from the current value triggers a status
		 * strip update.
		 */
		int _lastDisplayedEventCount;

		/**
		 * Last DataIntegrator.NewestNomTQueued value seen; 0 is displayed as None.
		 */
		long _lastDataTime;

		/**
		 * Pass time of the last digitizer log round; it starts at 0, so the first pass logs at
		 * once when logging is on.
		 */
		long _lastLogTime;

		String _lastDisplayedEventTime;

		// Needed for inner loop efficiency
		String pvalue;

		/**
		 * pvalue holds the raw runtime value, fvalue the formatted cell text, and lvalue the log
		 * line being built for the current digitizer.
		 */
		String fvalue;

		StringBuffer lvalue;

		private final SOHGUI outer;

		/**
		 * Starts unpaused with no activity seen; _timeOfLastSystemActivity of -1 keeps the red
		 * data-flow warning off until activity has been seen once.
		 */
		StatusUpdateWorker(SOHGUI parent) {
			outer = parent;
			_paused = false;
			_timeOfLastSystemActivity = -1L;
			_lastNArrivals = 0L;
			_lastNGroupsPublished = 0L;
			_lastDisplayedEventCount = 0;
			_lastDataTime = 0L;
			_lastLogTime = 0L;
			_lastDisplayedEventTime = "";
		}

		/**
		 * Refresh loop: every 10 seconds, unless paused, it fills the digitizer table, resizes its
		 * columns, writes log lines when due and updates the system status strip. It ends when
		 * interrupted by quit(), through the sleep or the loop test.
		 */
		public void run() {

			// Runtime parameters are fetched once; every later read goes through this same object.
			Parameters config = RuntimeParams.getParams();
			try {
				int d, c;
				for (; !isInterrupted();) {
					// When paused the pass is skipped but the 10-second sleep still runs, so a
					// rebuilt table is filled within about 10 seconds after unpause.
					if (_paused == false) {
						// One timestamp per pass, used for every age test below and for the stamps
						// arrivals() records.
						outer._lastStatusUpdateTime = System.currentTimeMillis();
						// adjust all column widths dynamically based on
						// headers/contents
						boolean updatenow = true;
						boolean logthis = false; // log a line this time around?
						// first need a worst-case column widths based on header
						double[] maxwidths = new double[outer.digitizerActivity.getNColumns()];
						FontMetrics fm1 = outer.digitizerActivity
								.getFontMetrics(outer.digitizerActivity.getHeaderFont());
						for (c = 0; c < outer.digitizerActivity.getNColumns(); c++) {
							maxwidths[c] = fm1.getStringBounds(
									outer.digitizerActivity.getColumnTitle(c),
									outer.digitizerActivity.getGraphics()).getWidth() * 1.5;
						}
						// then figure out worst-case width for contents
						FontMetrics fm2 = outer.digitizerActivity
								.getFontMetrics(outer.digitizerActivity.getCellFont());
						for (d = 0; d < outer._nDigitizers; d++) {
							// The log line for this digitizer starts with Status and its data
							// state, then one comma and text per shown field, such as Status
							// OK,12.5,N/A.
							lvalue = new StringBuffer("Status ");
							String name;
							name = config.getValue(ParamsList.tokenize(
									"$sta$.Name", "sta", "dig" + (d + 1)));
							outer.digitizerActivity.setTextAt(d, 0, name);
							// 0 means no arrival reported yet: the name cell keeps its colours and
							// the log line says N/A.
							if (outer._arrivalTimes[d] > 0) {
								// 30 seconds w/out data?
								if (outer._lastStatusUpdateTime > outer._arrivalTimes[d] + (30 * 1000)) {
									// More than 30 s between the stamp and this pass turns the
									// name cell red with NO DATA; otherwise it is green and OK.
									outer.digitizerActivity.setBgColorAt(d, 0,
											Color.red);
									outer.digitizerActivity.setFgColorAt(d, 0,
											Color.white);
									lvalue.append(Language.translate("NO DATA"));
								} else {
									outer.digitizerActivity.setBgColorAt(d, 0,
											Color.green);
									outer.digitizerActivity.setFgColorAt(d, 0,
											Color.black);
									lvalue.append(Language.translate("OK"));
								}
							} else {
								lvalue.append(Language.translate("N/A"));
							}

							// go through the parameter items, display each
							int col = 1;
							// Walks _parameters in the same order as updateDisplayOrganization, so
							// col matches the column of each enabled entry.
							if (outer._parameters != null) {
								for (int i = 0; i < outer._parameters.size(); i++) {
									// see if we're getting it from
									// ChannelMultiplexer (dig1.dig1.LocalXXX) or
									// not (dig1.LocalXXX)
									DigitizerParameters wpd = (DigitizerParameters) outer._parameters
											.get(i);
									if (wpd.getEnable() == 1) {
										// The key per digitizer is dig<d+1>.Local<key>, or
										// dig<d+1>.dig1.Local<key> when Republish is set.
										if (config.getBoolean("Republish", false)) {
											pvalue = config
													.getValue("dig"+ ( d + 1) + ".dig1.Local"+ wpd.getKeyname());
										} else {
											pvalue = config
													.getValue("dig"+ ( d + 1) + ".Local"+ wpd.getKeyname());
										}
										// A missing value shows N/A and leaves the cell's colours
										// as they were.
										fvalue = Language.translate("N/A");
										if (pvalue != null) {
											fvalue = wpd.format(pvalue);
											outer.digitizerActivity
													.setTextAt(d, col, fvalue);
											outer.digitizerActivity.setBgColorAt(
													d, col, wpd.color(pvalue));
											outer.digitizerActivity
													.setFgColorAt(d, col, wpd
															.fontColor(pvalue));
										} else {
											outer.digitizerActivity
													.setTextAt(d, col, fvalue);
										}
										double nw = fm2.getStringBounds(fvalue,
												outer.digitizerActivity.getGraphics()).getWidth() * 1.2;
										// maxwidths is indexed by col, so it grows only for shown
										// columns.
										if (nw > maxwidths[col]) {
											maxwidths[col] = nw;
										}
										// add to the log line?
										lvalue.append(",");
										lvalue.append(fvalue);
										col++;
									}
								}
							}

							// set this log flag?
							if (outer._lastStatusUpdateTime > _lastLogTime
									+ outer._logInterval * 60 * 1000) {
								// only log if enabled for that digitizer
								logthis = true;
								// Logging is due when more than _logInterval minutes have passed
								// since _lastLogTime; every digitizer gets its line in the same
								// pass, and digitizerLog skips missing logs.
								outer.digitizerLog(d, lvalue.toString());
							}
						}

						// lastly, transfer to column width array for
						// setColWidths
						for (int sw = 0; sw < outer.digitizerActivity
								.getNColumns(); sw++) {
							// Widths are truncated to whole pixels when applied.
							outer.digitizerActivity.setColWidth(sw,
									(int) maxwidths[sw]);
						}
						// _lastLogTime moves only after all digitizers have logged, so none is
						// skipped within the pass.
						if (logthis) {
							_lastLogTime = outer._lastStatusUpdateTime;
							logthis = false;
						}

						// system activity?
						long narrivals, ngroups;
						// Activity needs both counters to differ from their values at the last
						// activity; a change in only one counts as no activity.
						narrivals = config.getLong("DataIntegrator.NArrivals",
								0);
						ngroups = config.getLong(
								"DataIntegrator.NGroupsPublished", 0);
						// different numbers = activity
						if ((narrivals != _lastNArrivals)
								&& (ngroups != _lastNGroupsPublished)) {
							_lastNArrivals = narrivals;
							_lastNGroupsPublished = ngroups;
							_timeOfLastSystemActivity = outer._lastStatusUpdateTime;
							outer.systemActivity
									.setBackground(Color.green);
							outer.activityColor = Color.green;
						} else { // did we exceed the limit of time to wait for
							// data?
							if (_timeOfLastSystemActivity > 0) {
								// have we already warned about it?
								if ((outer._lastStatusUpdateTime > _timeOfLastSystemActivity
										+ (30 * 1000))
										&& (outer.activityColor != Color.red)) {
									// After more than 30 s without activity, once activity has
									// been seen, the button turns red and Data flow problems is
									// logged; the activityColor check keeps this to once until
									// activity returns.
									outer.systemActivity
											.setBackground(Color.red);
									outer.activityColor = Color.red;
									outer.systemLog("Data flow problems");
								}
							}
						}

						// any other signs of life? like data time or event
						// count change
						boolean systemStatusUpdate = false;

						// now figure out last arrival time if shown
						long thisDataTime = config.getLong(
								"DataIntegrator.NewestNomTQueued", 0);
						// Status strip changes are collected in systemStatusUpdate so the fields
						// are rewritten only when a value differs.
						if (thisDataTime != _lastDataTime) {
							_lastDataTime = thisDataTime;
							systemStatusUpdate = true;
						}

						// same for event count and time
						int ecount = SMARTSModule.getPersistentConfig().getInt("EventCount", 0);
						// EventCount is read from the persistent module config, the same value
						// eventReset zeroes; each change is also logged.
						if (ecount != _lastDisplayedEventCount) {
							_lastDisplayedEventCount = ecount;
							systemStatusUpdate = true;
							outer.systemLog("New event count: " + _lastDisplayedEventCount);
						}
						String etime = config.getValue("LastEventLocal", Language
								.translate("None"));
						// With no events the time shows None whatever LastEventLocal holds.
						if (ecount <= 0) {
							etime = Language.translate("None");
						}
						if (_lastDisplayedEventTime.equals(etime) == false) {
							_lastDisplayedEventTime = etime;
							systemStatusUpdate = true;
						}

						if (systemStatusUpdate) {
							// The data time is shown through GMTCalendar.toShortString, or as None
							// when 0.
							if (_lastDataTime == 0) {
								outer.lastDataTime
										.setText(Language.translate("None"));
							} else {
								outer.lastDataTime
										.setText(new GMTCalendar(_lastDataTime)
												.toShortString());
							}
							outer.eventCount.setText("" + _lastDisplayedEventCount);
							outer.lastEvent.setText(_lastDisplayedEventTime);
							outer.statusPane.revalidate();
						}
						// The table is repainted on every unpaused pass, whether or not anything
						// changed.
						outer.digitizerActivity.repaint();
					}
					// sleep throws InterruptedException on interrupt, which ends the loop through
					// the catch below.
					sleep(10000); // 10 seconds
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * eventReset for persistence
		 */
		public void eventReset() {
			// Only the persistent count is reset; the displayed count and time follow on the next
			// pass.
			SMARTSModule.getPersistentConfig().setValue("EventCount", "0");
			outer.systemLog("Event counts reset");
		}

		/**
		 * display updating stay paused until unpaused
		 */
		public void pause() {
			// Only new passes are held back; a pass already running finishes, hence the sleep in
			// updateDisplayOrganization.
			_paused = true;
		}

		/**
		 * display updating resumes
		 */
		public void unpause() {
			// The next pass after this fills the table that was current when unpause was called.
			_paused = false;
		}
	}
}

// ***
// *** class listeners
// ***

class SOHGUI_digitizers_actionAdapter implements ActionListener {
	/**
	 * The adapters below bind menu items and the event reset button to the frame's handler of the
	 * matching name.
	 */
	SOHGUI adaptee;

	SOHGUI_digitizers_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.digitizers_actionPerformed(e);
	}
}

class SOHGUI_logs_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_logs_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.logs_actionPerformed(e);
	}
}

class SOHGUI_general_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_general_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.general_actionPerformed(e);
	}
}

class SOHGUI_infolink_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_infolink_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.infolink_actionPerformed(e);
	}
}

class SOHGUI_viewer_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_viewer_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.viewer_actionPerformed(e);
	}
}

class SOHGUI_cimarron_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_cimarron_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.cimarron_actionPerformed(e);
	}
}

class SOHGUI_local_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_local_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.local_actionPerformed(e);
	}
}

class SOHGUI_extract_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_extract_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.extract_actionPerformed(e);
	}
}

class SOHGUI_decode_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_decode_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.decode_actionPerformed(e);
	}
}

class SOHGUI_filters_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_filters_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.filters_actionPerformed(e);
	}
}

class SOHGUI_eventReset_actionAdapter implements ActionListener {
	SOHGUI adaptee;

	SOHGUI_eventReset_actionAdapter(SOHGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.eventReset_actionPerformed(e);
	}
}

class SOHGUI_rblink_actionAdapter implements ActionListener {
	SOHGUI adaptee;
	String clickMe;

	SOHGUI_rblink_actionAdapter(SOHGUI adaptee, String clickMe) {
		this.adaptee = adaptee;
		// RBServer text captured when the menu was built and passed on each click.
		this.clickMe = clickMe;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.rblink_actionPerformed(e, clickMe);
	}
}
