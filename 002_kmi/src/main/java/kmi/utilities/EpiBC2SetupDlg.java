/*
 * Shows a dialog for editing the batch check parameters of one unit type, stored in a ConfigFile
 * under keys that start with that type. The constructor stores the frame, both configs and the
 * type in static fields. It then loads every value into static strings with readParams, builds the
 * panes in jbInit and fills each field from those strings. OK copies each field back into the
 * statics, and writeParams passes them to the configs; Cancel only disposes the dialog. Because
 * this state is static, every instance and every static method uses the config and type given to
 * the most recent constructor, and readParams needs a constructor to have run first.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.LabeledChoiceField;
import kmi.tools.ConfigFile;

/**
 * While the dialog is open, its widgets hold the working values; the static values change only
 * when OK is pressed.
 */
public class EpiBC2SetupDlg extends JDialog
{
	Border titledBorder1;
	Border titledBorder2;
	Border spsWindowBorder;
	Border initWindowBorder;
	Border quietWindowBorder;
	Border ftWindowBorder;
	Border anomalyWindowBorder;
	Border coherWindowBorder;
	Border filterWindowBorder;
	Border filterPathWindowBorder;
	JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel spsWindowPane = new JPanel();
    JPanel initWindowPane = new JPanel();
    JPanel quietWindowPane = new JPanel();
    JPanel ftWindowPane = new JPanel();
    JPanel anomalyWindowPane = new JPanel();
    JPanel coherWindowPane = new JPanel();
    JPanel filterWindowPane = new JPanel();
    JPanel filterPathWindowPane = new JPanel();
    JPanel mainPane = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JPanel okCancelPane = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    GridLayout gridLayout3 = new GridLayout();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    /**
     * Sample-rate choices; the combo box holds exactly these strings, so a stored rate outside the
     * list cannot be selected.
     */
    String[] spsChoices = {"50", "100", "200", "250", "500", "1000"};
    JComboBox spsWindow = new JComboBox(spsChoices);
    JTextField quietSizeWindow = new JTextField();
    JTextField quietScanWindow = new JTextField();
    JTextField ftStepMinWindow = new JTextField();
    JTextField ftStepMaxWindow = new JTextField();
    JTextField dcLowFreqWindow = new JTextField();
    JTextField dcHighFreqWindow = new JTextField();
    JTextField coherLimitWindow = new JTextField();
    JTextField psdLowFreqWindow = new JTextField();
    JTextField psdHighFreqWindow = new JTextField();
    JTextField psdLimitWindow = new JTextField();
    JTextField dcLowFreqWindow2 = new JTextField();
    JTextField dcHighFreqWindow2 = new JTextField();
    JTextField coherLimitWindow2 = new JTextField();
    JTextField psdLowFreqWindow2 = new JTextField();
    JTextField psdHighFreqWindow2 = new JTextField();
    JTextField psdLimitWindow2 = new JTextField();
    JTextField hskipWindow = new JTextField();
    JTextField verbosityWindow = new JTextField();
    /**
     * Index 0 is "No" and index 1 is "Yes"; jbInit and okButton_actionPerformed convert the
     * single-channel flag to and from these indexes.
     */
    String[] states = { "No", "Yes" };
    LabeledChoiceField singleWindow = new LabeledChoiceField("Single Channels:", states, false, null);
    JTextField autounitWindow = new JTextField();
    JTextField stoSettleWindow = new JTextField();
    JTextField anomSizeWindow = new JTextField();
    JTextField noiseLimWindow = new JTextField();
    JTextField spikeLimWindow = new JTextField();
    JTextField noiseCountWindow = new JTextField();
    JTextField rejectCountWindow = new JTextField();
    JTextField eqnLimitWindow = new JTextField();
    JTextField eqnLimitWindow2 = new JTextField();
    JTextField filterWindow = new JTextField();
    JTextField filterPathWindow = new JTextField();
    JButton filterBrowse = new JButton();
    JButton filterPathBrowse = new JButton();
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Static copies of the field values, shared by every dialog instance. readParams fills them
     * from the configs, OK fills them from the widgets, and writeParams writes them back.
     */
    static String _spsWindow = "";
    static String _quietSizeWindow = "";
    static String _quietScanWindow = "";
    static String _ftStepMinWindow = "";
    static String _ftStepMaxWindow = "";
    static String _dcLowFreqWindow = "";
    static String _dcHighFreqWindow = "";
    static String _coherLimitWindow = "";
    static String _psdLowFreqWindow = "";
    static String _psdHighFreqWindow = "";
    static String _psdLimitWindow = "";
    static String _dcLowFreqWindow2 = "";
    static String _dcHighFreqWindow2 = "";
    static String _coherLimitWindow2 = "";
    static String _psdLowFreqWindow2 = "";
    static String _psdHighFreqWindow2 = "";
    static String _psdLimitWindow2 = "";
    static String _hskipWindow = "";
    static String _verbosityWindow = "";
    static boolean _singleWindow = false;
    static String _autounitWindow = "";
    static String _stoSettleWindow = "";
    static String _anomSizeWindow = "";
    static String _noiseLimWindow = "";
    static String _spikeLimWindow = "";
    static String _noiseCountWindow = "";
    static String _rejectCountWindow = "";
    static String _eqnLimitWindow = "";
    static String _eqnLimitWindow2 = "";
    static String _filterWindow = "";
    static String _filterPathWindow = "";
    /**
     * Both directories start as "." and change only through the setters below.
     */
    static String _inputDirectory = ".";
    static String _outputDirectory = ".";
    /**
     * Cache flag for readParams: while it is false, readParams keeps the statics as they are. The
     * constructor and writeParams both set it to true, so the next read reloads from the configs.
     */
    static boolean _updateNeeded = true;
	/**
	 * Set by each constructor and used by the static methods, so those methods act on the frame,
	 * configs and unit type of the most recently built dialog.
	 */
	static EpiBC2Frame _parent = null;
	static ConfigFile _cfg = null;
	static ConfigFile _localCfg = null;
	static String _unitType = null;

    public EpiBC2SetupDlg( EpiBC2Frame parent, ConfigFile cfg, ConfigFile localCfg, String unitType)
    {
	    super( parent);
	    _parent = parent;
	    _cfg = cfg;
	    _localCfg = localCfg;
	    _unitType = unitType;
	    // Forces readParams to reload even if an earlier dialog left the flag false, so a new
	    // dialog always shows the current config values for its unit type.
	    _updateNeeded = true;
		// Must run before jbInit, because jbInit copies the statics into the fields.
		readParams();
	    try
	    {
		    jbInit();
	    }
	    catch( Exception e)
	    {
		    // A failure in jbInit is only printed; pack still runs on whatever was built up to
		    // that point.
		    e.printStackTrace();
	    }
	pack();
    }

    /**
     * Builds the borders and layouts, nests the panes and wires the buttons, then loads the static
     * values into the widgets. Loading comes last, so every field already sits in its pane when it
     * receives its text.
     */
    private void jbInit() throws Exception
    { 
	    this.getContentPane().setBackground( SystemColor.control);
	    // The title shows the unit type; for a type "X" it reads "EpiBatchCheck Setup (X)".
	    this.setTitle( "EpiBatchCheck Setup ("+_unitType+")");
	    // All eight titled borders use the same black one-pixel line, left-top title position and
	    // 12-point Dialog font; only the title text differs.
	    spsWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "Sample Rate", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
	    initWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "General Setup (Hours to skip, verbosity, auto unit, single channels)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
	    quietWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "Quiet Section (Size in sec, Scan step in sec)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
	    ftWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "FT (Step threshold in counts)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
	    anomalyWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "Anomaly Limits (Samples to settle, scan in seconds, trip ratio, trip count)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
	    coherWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "Coherence Limits (Low Freq, High Freq, Coherence Limit (vs 1.0), dB Limit)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
	    filterWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "Band-pass Filter", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);
	    filterPathWindowBorder = BorderFactory.createTitledBorder( BorderFactory.createLineBorder( Color.black, 1), "Filter Path", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", 0, 12), Color.black);

	    mainPane.setLayout( borderLayout2);
	    innerPane.setMinimumSize( new Dimension( 119, 91));
	    innerPane.setLayout( borderLayout1);
	    parametersPane.setLayout( gridLayout2);
	    okCancelPane.setLayout( gridLayout1);
	    // Two rows in one column, so Cancel sits above OK, in the order they are added.
	    gridLayout1.setColumns( 1);
	    gridLayout1.setRows( 2);
	    gridLayout1.setVgap( 5);
	    // One column of eight rows, one row for each of the eight titled panes added below, in
	    // that order.
	    gridLayout2.setColumns( 1);
	    gridLayout2.setRows( 8);
	    gridLayout2.setVgap( 1);
	    // Because rows is fixed at 2, GridLayout derives the column count from the components. The
	    // fourteen coherence fields give 7 columns, so the first set of seven fields forms the top
	    // row and the "2" set forms the bottom row.
	    gridLayout3.setColumns( 7);
	    gridLayout3.setRows( 2);
	    gridLayout3.setVgap( 1);
	    // Each button reaches its handler through one of the adapter classes at the end of this
	    // class, which holds this dialog.
	    cancelButton.addActionListener( new EpiBatchCheckSetupDlg_cancelButton_actionAdapter( this));
	    cancelButton.setToolTipText( "Exit and discard changes");
	    cancelButton.setText( "Cancel");
	    okButton.addActionListener( new EpiBatchCheckSetupDlg_okButton_actionAdapter( this));
	    okButton.setText( "OK");
	    okButton.setToolTipText( "Save the modified parameters");
	    // flowLayout1 is a single instance shared by seven panes, so the LEFT alignment set
	    // further down applies to all of them.
	    spsWindowPane.setLayout( flowLayout1);

        spsWindowPane.setBorder(spsWindowBorder);
	    initWindowPane.setLayout( flowLayout1);
        initWindowPane.setBorder(initWindowBorder);
	    quietWindowPane.setLayout( flowLayout1);
        quietWindowPane.setBorder(quietWindowBorder);
	    ftWindowPane.setLayout(flowLayout1);
        ftWindowPane.setBorder(ftWindowBorder);
	    anomalyWindowPane.setLayout(flowLayout1);
        anomalyWindowPane.setBorder(anomalyWindowBorder);
	    coherWindowPane.setLayout(gridLayout3);
        coherWindowPane.setBorder(coherWindowBorder);
	    filterWindowPane.setLayout(flowLayout1);
        filterWindowPane.setBorder(filterWindowBorder);
	    filterBrowse.addActionListener(new EpiBatchCheckSetupDlg_filterBrowseButton_actionAdapter(this));
	    filterBrowse.setText("Browse");
	    filterBrowse.setToolTipText("Select existing band-pass filter file");
	    filterPathWindowPane.setLayout(flowLayout1);
        filterPathWindowPane.setBorder(filterPathWindowBorder);
	    filterPathBrowse.addActionListener(new EpiBatchCheckSetupDlg_filterPathBrowseButton_actionAdapter(this));
	    filterPathBrowse.setText("Browse");
	    filterPathBrowse.setToolTipText("Filter Path to where filter files are stored");
	    flowLayout1.setAlignment(FlowLayout.LEFT);
	    getContentPane().setLayout( borderLayout4);
	    getContentPane().add(innerPane, java.awt.BorderLayout.CENTER);
	    // The parameter grid sits at the top of innerPane, and mainPane with the buttons is added
	    // at the bottom.
	    innerPane.add(parametersPane, java.awt.BorderLayout.NORTH);
	    parametersPane.add(spsWindowPane, null);
	    parametersPane.add(initWindowPane, null);
	    parametersPane.add(quietWindowPane, null);
	    parametersPane.add(ftWindowPane, null);
	    parametersPane.add(anomalyWindowPane, null);
	    parametersPane.add(coherWindowPane, null);
	    parametersPane.add(filterPathWindowPane, null);
	    parametersPane.add(filterWindowPane, null);
	    spsWindowPane.add(spsWindow, null);
	    initWindowPane.add(hskipWindow, null);
	    initWindowPane.add(verbosityWindow, null);
	    initWindowPane.add(autounitWindow, null);
	    initWindowPane.add(singleWindow, null);
	    quietWindowPane.add(quietSizeWindow, null);
	    quietWindowPane.add(quietScanWindow, null);
	    ftWindowPane.add(ftStepMinWindow, null);
	    ftWindowPane.add(ftStepMaxWindow, null);
	    anomalyWindowPane.add(stoSettleWindow, null);
	    anomalyWindowPane.add(anomSizeWindow, null);
	    anomalyWindowPane.add(noiseLimWindow, null);
	    anomalyWindowPane.add(spikeLimWindow, null);
	    anomalyWindowPane.add(noiseCountWindow, null);
	    anomalyWindowPane.add(rejectCountWindow, null);
	    // Within each row the order is: low frequency, high frequency, coherence limit, spectrum
	    // dB limit, then PSD low, PSD high and PSD limit. Only the first four match the border
	    // title.
	    coherWindowPane.add(dcLowFreqWindow, null);
	    coherWindowPane.add(dcHighFreqWindow, null);
	    coherWindowPane.add(coherLimitWindow, null);
	    coherWindowPane.add(eqnLimitWindow, null);
	    coherWindowPane.add(psdLowFreqWindow, null);
	    coherWindowPane.add(psdHighFreqWindow, null);
	    coherWindowPane.add(psdLimitWindow, null);
	    coherWindowPane.add(dcLowFreqWindow2, null);
	    coherWindowPane.add(dcHighFreqWindow2, null);
	    coherWindowPane.add(coherLimitWindow2, null);
	    coherWindowPane.add(eqnLimitWindow2, null);
	    coherWindowPane.add(psdLowFreqWindow2, null);
	    coherWindowPane.add(psdHighFreqWindow2, null);
	    coherWindowPane.add(psdLimitWindow2, null);
	    filterWindowPane.add(filterWindow, null);
	    filterWindowPane.add(filterBrowse, null);
	    filterPathWindowPane.add(filterPathWindow, null);
	    filterPathWindowPane.add(filterPathBrowse, null);
	    innerPane.add(mainPane, java.awt.BorderLayout.SOUTH);
	    // Putting okCancelPane in the EAST of mainPane keeps the buttons at the right edge.
	    mainPane.add(okCancelPane, java.awt.BorderLayout.EAST);
	    okCancelPane.add(cancelButton, null);
	    okCancelPane.add(okButton, null);

		// This combo box is not editable, so a value not found in spsChoices, such as the empty
		// SampleRate default, leaves the current selection in place. That selection is the first
		// choice, "50", which OK would then save.
		spsWindow.setSelectedItem( _spsWindow);
		spsWindow.setToolTipText( "SPS");
		quietSizeWindow.setText( _quietSizeWindow);
		quietSizeWindow.setToolTipText( "Size of quiet section in seconds");
		quietSizeWindow.setColumns( 5);
		quietScanWindow.setText( _quietScanWindow);
		quietScanWindow.setToolTipText( "Size of quiet scan step in seconds");
		quietScanWindow.setColumns( 5);
		ftStepMinWindow.setText( _ftStepMinWindow);
		ftStepMinWindow.setColumns( 5);
		ftStepMinWindow.setToolTipText( "Min size of FT step in counts");
		ftStepMaxWindow.setText( _ftStepMaxWindow);
		ftStepMaxWindow.setColumns( 5);
		ftStepMaxWindow.setToolTipText( "Max size of FT step in counts");
		dcLowFreqWindow.setText( _dcLowFreqWindow);
		dcLowFreqWindow.setColumns( 5);
		dcLowFreqWindow.setToolTipText( "Lowest frequency for Coherence check (Hz)");
		dcHighFreqWindow.setText( _dcHighFreqWindow);
		dcHighFreqWindow.setColumns( 5);
		dcHighFreqWindow.setToolTipText( "Highest frequency for Coherence check (Hz)");
		coherLimitWindow.setText( _coherLimitWindow);
		coherLimitWindow.setColumns( 5);
		coherLimitWindow.setToolTipText( "Coherence Limit (vs 1.0)");
		psdLowFreqWindow.setText( _psdLowFreqWindow);
		psdLowFreqWindow.setColumns( 5);
		psdLowFreqWindow.setToolTipText( "Lowest frequency for PSD check (Hz)");
		psdHighFreqWindow.setText( _psdHighFreqWindow);
		psdHighFreqWindow.setColumns( 5);
		psdHighFreqWindow.setToolTipText( "Highest frequency for PSD check (Hz)");
		psdLimitWindow.setText( _psdLimitWindow);
		psdLimitWindow.setColumns( 5);
		psdLimitWindow.setToolTipText( "PSD Limit, in dB - Set to zero to disable");
		dcLowFreqWindow2.setText( _dcLowFreqWindow2);
		dcLowFreqWindow2.setColumns( 5);
		dcLowFreqWindow2.setToolTipText( "Lowest frequency for 2nd Coherence check (Hz)");
		dcHighFreqWindow2.setText( _dcHighFreqWindow2);
		dcHighFreqWindow2.setColumns( 5);
		dcHighFreqWindow2.setToolTipText( "Highest frequency for 2nd Coherence check (Hz)");
		coherLimitWindow2.setText( _coherLimitWindow2);
		coherLimitWindow2.setColumns( 5);
		coherLimitWindow2.setToolTipText( "Coherence 2nd Limit (vs 1.0)");
		psdLowFreqWindow2.setText( _psdLowFreqWindow2);
		psdLowFreqWindow2.setColumns( 5);
		psdLowFreqWindow2.setToolTipText( "Lowest frequency for 2nd PSD check (Hz)");
		psdHighFreqWindow2.setText( _psdHighFreqWindow2);
		psdHighFreqWindow2.setColumns( 5);
		psdHighFreqWindow2.setToolTipText( "Highest frequency for 2nd PSD check (Hz)");
		psdLimitWindow2.setText( _psdLimitWindow2);
		psdLimitWindow2.setColumns( 5);
		psdLimitWindow2.setToolTipText( "PSD 2nd Limit, in dB - Set to zero to disable");
		hskipWindow.setText( _hskipWindow);
		hskipWindow.setColumns(5);
		hskipWindow.setToolTipText( "Number of hours to skip at start");
		verbosityWindow.setText( _verbosityWindow);
		verbosityWindow.setColumns(5);
		verbosityWindow.setToolTipText( "Verbosity of processing details (0...)");
		autounitWindow.setText( _autounitWindow);
		autounitWindow.setColumns(5);
		autounitWindow.setToolTipText( "Auto Unit name prefix (blank for none)");
		// Converts the flag to an index in states: true selects 1 ("Yes") and false selects 0
		// ("No").
		int selected = 0;
		if ( _singleWindow)
			selected = 1;
		// The selection is set on the inner combo box returned by getComboBox, the same box OK
		// reads back.
		this.singleWindow.getComboBox().setSelectedIndex( selected);
		singleWindow.setToolTipText( "Single channel sensors (ES-U2)");
		stoSettleWindow.setText( _stoSettleWindow);
		stoSettleWindow.setColumns( 5);
		stoSettleWindow.setToolTipText( "Samples to settle the filter before anomaly check");
		anomSizeWindow.setText( _anomSizeWindow);
		anomSizeWindow.setColumns( 5);
		anomSizeWindow.setToolTipText( "Size of the anomaly check in seconds");
		noiseLimWindow.setText( _noiseLimWindow);
		noiseLimWindow.setColumns( 5);
		noiseLimWindow.setToolTipText( "Noise limit ratio during anomaly scan");
		spikeLimWindow.setText( _spikeLimWindow);
		spikeLimWindow.setColumns( 5);
		spikeLimWindow.setToolTipText( "Spike limit ratio during anomaly scan");
		noiseCountWindow.setText( _noiseCountWindow);
		noiseCountWindow.setColumns( 5);
		noiseCountWindow.setToolTipText( "Noise count (times must exceed ratios to fail)");
		rejectCountWindow.setText( _rejectCountWindow);
		rejectCountWindow.setColumns( 5);
		rejectCountWindow.setToolTipText( "Noise count (times must exceed ratios to reject)");
		eqnLimitWindow.setText( _eqnLimitWindow);
		eqnLimitWindow.setColumns( 5);
		eqnLimitWindow.setToolTipText( "Coherence spectrum limit, in dB");
		eqnLimitWindow2.setText( _eqnLimitWindow2);
		eqnLimitWindow2.setColumns( 5);
		eqnLimitWindow2.setToolTipText( "Coherence 2nd spectrum limit, in dB");
		// The two path fields get 60 columns, against 5 for the numeric fields.
		filterWindow.setText( _filterWindow);
		filterWindow.setColumns( 60);
		filterPathWindow.setText( _filterPathWindow);
		filterPathWindow.setColumns( 60);
	}
	/**
	 * Loads every parameter from the configs into the statics, but only while _updateNeeded is
	 * set. It clears the flag first, so repeated calls reuse the loaded values. Each key is the
	 * unit type, a dot and a parameter name; for type "X" it reads "X.QuietSize" with "3600" given
	 * as the default. It uses _cfg and _localCfg, so a dialog must be constructed before this is
	 * called.
	 */
	public static void readParams()
	{
        if ( _updateNeeded) {
            _updateNeeded = false;
            _spsWindow = _cfg.getValue(_unitType + ".SampleRate","");
            _quietSizeWindow = _cfg.getValue(_unitType + ".QuietSize","3600");
            _quietScanWindow = _cfg.getValue(_unitType + ".QuietScan","300");
            _ftStepMinWindow = _cfg.getValue(_unitType + ".FTStepMin","250000");
            _ftStepMaxWindow = _cfg.getValue(_unitType + ".FTStepMax","350000");
            _dcLowFreqWindow = _cfg.getValue(_unitType + ".DCLowFreq","0.5");
            _dcHighFreqWindow = _cfg.getValue(_unitType + ".DCHighFreq","4.0");
            _coherLimitWindow = _cfg.getValue(_unitType + ".CoherLimit","0.9");
            _psdLowFreqWindow = _cfg.getValue(_unitType + ".PSDLowFreq","0.09");
            _psdHighFreqWindow = _cfg.getValue(_unitType + ".PSDHighFreq","0.11");
            _psdLimitWindow = _cfg.getValue(_unitType + ".PSDLimit","8");
            _dcLowFreqWindow2 = _cfg.getValue(_unitType + ".DCLowFreq2","0.01");
            _dcHighFreqWindow2 = _cfg.getValue(_unitType + ".DCHighFreq2","0.1");
            _coherLimitWindow2 = _cfg.getValue(_unitType + ".CoherLimit2","0.65");
            _psdLowFreqWindow2 = _cfg.getValue(_unitType + ".PSDLowFreq2","0.009");
            _psdHighFreqWindow2 = _cfg.getValue(_unitType + ".PSDHighFreq2","0.011");
            _psdLimitWindow2 = _cfg.getValue(_unitType + ".PSDLimit2","0");
            _hskipWindow = _cfg.getValue(_unitType + ".HSkip","3");
            // Verbosity alone is read from the local config, and writeParams writes it back there
            // as well.
            _verbosityWindow = _localCfg.getValue(_unitType + ".Verbosity","0");
            // A stored value equal to "yes" in any letter case turns the flag on; anything else,
            // including the "No" default, turns it off.
            String single = _cfg.getValue(_unitType + ".Single","No");
            _singleWindow = single.equalsIgnoreCase( "yes");
            _autounitWindow = _cfg.getValue(_unitType + ".AutoUnit","");
            _stoSettleWindow = _cfg.getValue(_unitType + ".SamplesToSettle","12000");
            _anomSizeWindow = _cfg.getValue(_unitType + ".AnomSize","60");
            _noiseLimWindow = _cfg.getValue(_unitType + ".NoiseLim","1.5");
            _spikeLimWindow = _cfg.getValue(_unitType + ".SpikeLim","1.9");
            _noiseCountWindow = _cfg.getValue(_unitType + ".NoiseCount","3");
            _rejectCountWindow = _cfg.getValue(_unitType + ".RejectCount","100");
            _eqnLimitWindow = _cfg.getValue(_unitType + ".EQNLimit","-115");
            _eqnLimitWindow2 = _cfg.getValue(_unitType + ".EQNLimit2","-110");
            _filterPathWindow = _cfg.getValue(_unitType + ".FilterPath","");
            _filterWindow = _cfg.getValue(_unitType + ".FilterFile","");
        }
	}
	/**
	 * Stores the directory in a static field, so the value outlives any dialog and is returned by
	 * inputDirectory().
	 */
	public static void setInputDirectory( String inputDirectory)
	{
		_inputDirectory = inputDirectory;
	}
	/**
	 * Static for the same reason as the input directory; outputDirectory() returns this value.
	 */
	public static void setOutputDirectory( String outputDirectory)
	{
		_outputDirectory = outputDirectory;
	}
	public static String inputDirectory()
	{
		return _inputDirectory;
	}
	public static String outputDirectory()
	{
		return _outputDirectory;
	}
	/**
	 * Returns the type given to the most recent constructor, or null if no dialog has been built.
	 */
	public static String unitType()
	{
		return _unitType;
	}

    /**
     * Copies every widget value into its static in the same order readParams loads them.
     * writeParams then passes them to the configs, and the dialog is disposed. Text is stored
     * exactly as typed, with no numeric checks.
     */
    void okButton_actionPerformed( ActionEvent e)
    {
		// The message goes to the parent frame before any value is copied or written.
		_parent.addToGUI("Configuration updated");
		// The cast holds because the combo box contains only the strings from spsChoices.
		_spsWindow = (String)this.spsWindow.getSelectedItem();
		_quietSizeWindow = this.quietSizeWindow.getText();
		_quietScanWindow = this.quietScanWindow.getText();
		_ftStepMinWindow = this.ftStepMinWindow.getText();
		_ftStepMaxWindow = this.ftStepMaxWindow.getText();
		_dcLowFreqWindow = this.dcLowFreqWindow.getText();
		_dcHighFreqWindow = this.dcHighFreqWindow.getText();
		_coherLimitWindow = this.coherLimitWindow.getText();
		_psdLowFreqWindow = this.psdLowFreqWindow.getText();
		_psdHighFreqWindow = this.psdHighFreqWindow.getText();
		_psdLimitWindow = this.psdLimitWindow.getText();
		_dcLowFreqWindow2 = this.dcLowFreqWindow2.getText();
		_dcHighFreqWindow2 = this.dcHighFreqWindow2.getText();
		_coherLimitWindow2 = this.coherLimitWindow2.getText();
		_psdLowFreqWindow2 = this.psdLowFreqWindow2.getText();
		_psdHighFreqWindow2 = this.psdHighFreqWindow2.getText();
		_psdLimitWindow2 = this.psdLimitWindow2.getText();
		_hskipWindow = this.hskipWindow.getText();
		_verbosityWindow = this.verbosityWindow.getText();
		// Index 1 is "Yes" in states, so any other index stores false.
		_singleWindow = this.singleWindow.getComboBox().getSelectedIndex() == 1;
		_autounitWindow = this.autounitWindow.getText();
		_stoSettleWindow = this.stoSettleWindow.getText();
		_anomSizeWindow = this.anomSizeWindow.getText();
		_noiseLimWindow = this.noiseLimWindow.getText();
		_spikeLimWindow = this.spikeLimWindow.getText();
		_noiseCountWindow = this.noiseCountWindow.getText();
		_rejectCountWindow = this.rejectCountWindow.getText();
		_eqnLimitWindow = this.eqnLimitWindow.getText();
		_eqnLimitWindow2 = this.eqnLimitWindow2.getText();
		_filterPathWindow = this.filterPathWindow.getText();
		_filterWindow = this.filterWindow.getText();
		writeParams();
		this.dispose();
    }
	/**
	 * Writes every static back under the same keys readParams uses, then sets _updateNeeded so
	 * that the next readParams reloads from the configs instead of keeping the statics. It calls
	 * only setValue on the two configs.
	 */
	public static void writeParams()
	{
		// The "" + prefix always gives setValue a String; a null static would become the text
		// "null".
		_cfg.setValue( _unitType + ".SampleRate", ""+_spsWindow);
		_cfg.setValue( _unitType + ".QuietSize", ""+_quietSizeWindow);
		_cfg.setValue( _unitType + ".QuietScan", ""+_quietScanWindow);
		_cfg.setValue( _unitType + ".FTStepMin", ""+_ftStepMinWindow);
		_cfg.setValue( _unitType + ".FTStepMax", ""+_ftStepMaxWindow);
		_cfg.setValue( _unitType + ".DCLowFreq", ""+_dcLowFreqWindow);
		_cfg.setValue( _unitType + ".DCHighFreq", ""+_dcHighFreqWindow);
		_cfg.setValue( _unitType + ".CoherLimit", ""+_coherLimitWindow);
		_cfg.setValue( _unitType + ".PSDLowFreq", ""+_psdLowFreqWindow);
		_cfg.setValue( _unitType + ".PSDHighFreq", ""+_psdHighFreqWindow);
		_cfg.setValue( _unitType + ".PSDLimit", ""+_psdLimitWindow);
		_cfg.setValue( _unitType + ".DCLowFreq2", ""+_dcLowFreqWindow2);
		_cfg.setValue( _unitType + ".DCHighFreq2", ""+_dcHighFreqWindow2);
		_cfg.setValue( _unitType + ".CoherLimit2", ""+_coherLimitWindow2);
		_cfg.setValue( _unitType + ".PSDLowFreq2", ""+_psdLowFreqWindow2);
		_cfg.setValue( _unitType + ".PSDHighFreq2", ""+_psdHighFreqWindow2);
		_cfg.setValue( _unitType + ".PSDLimit2", ""+_psdLimitWindow2);
		_cfg.setValue( _unitType + ".HSkip", ""+_hskipWindow);
		// Verbosity goes to the local config, matching where readParams reads it.
		_localCfg.setValue( _unitType + ".Verbosity", ""+_verbosityWindow);
		// The flag is written as "Yes" or "No", which readParams reads back without regard to
		// letter case.
		if ( _singleWindow)
			_cfg.setValue( _unitType + ".Single", "Yes");
		else
			_cfg.setValue( _unitType + ".Single", "No");
		_cfg.setValue( _unitType + ".AutoUnit", ""+_autounitWindow);
		_cfg.setValue( _unitType + ".SamplesToSettle", ""+_stoSettleWindow);
		_cfg.setValue( _unitType + ".AnomSize", ""+_anomSizeWindow);
		_cfg.setValue( _unitType + ".NoiseLim", ""+_noiseLimWindow);
		_cfg.setValue( _unitType + ".SpikeLim", ""+_spikeLimWindow);
		_cfg.setValue( _unitType + ".NoiseCount", ""+_noiseCountWindow);
		_cfg.setValue( _unitType + ".RejectCount", ""+_rejectCountWindow);
		_cfg.setValue( _unitType + ".EQNLimit", ""+_eqnLimitWindow);
		_cfg.setValue( _unitType + ".EQNLimit2", ""+_eqnLimitWindow2);
		_cfg.setValue( _unitType + ".FilterPath", ""+_filterPathWindow);
		_cfg.setValue( _unitType + ".FilterFile", ""+_filterWindow);
		_updateNeeded = true;
	}

    /**
     * Lets the user pick a filter file, starting in the current directory, and puts its path in
     * filterWindow. The config changes only when OK is pressed.
     */
    void filterBrowseButton_actionPerformed(ActionEvent e)
    {
		File file;
        // The chooser opens in the working directory, not in the path shown in filterPathWindow.
        JFileChooser fc = new JFileChooser( ".");
        fc.setFileSelectionMode( JFileChooser.FILES_ONLY);
        fc.setDialogTitle( "Select a Filter file");
        // The chooser is given ExtFileFilter with ".out"; the check below still adds ".out" to a
        // chosen name that lacks it.
        fc.setFileFilter( new ExtFileFilter( ".out"));
		// Cancelling or closing the chooser leaves the field unchanged.
		if ( fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		file = fc.getSelectedFile();
		String path = file.getPath();
		// The test ignores letter case: "bp" becomes "bp.out", while "BP.OUT" stays as it is.
		if ( ! path.toLowerCase().endsWith( ".out"))
			path += ".out";
		filterWindow.setText( path);
    }


    /**
     * Lets the user pick a directory and puts its path, followed by a backslash, in
     * filterPathWindow. For example, choosing C:\filters gives C:\filters\.
     */
    void filterPathBrowseButton_actionPerformed(ActionEvent e)
    {
		File file;
        JFileChooser fc = new JFileChooser( ".");
        // Only directories can be chosen, so getSelectedFile returns the chosen directory itself.
        fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle( "Select the filter file path");
		if ( fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		file = fc.getSelectedFile();
		String path = file.getPath()+"\\";
		filterPathWindow.setText( path);
    }


    /**
     * Disposes without touching the statics or the configs, so any edits made in the fields are
     * dropped.
     */
    void cancelButton_actionPerformed( ActionEvent e)
    {
		dispose();
    }

/**
 * Forwards Cancel clicks to the dialog it was built with.
 */
class EpiBatchCheckSetupDlg_cancelButton_actionAdapter implements ActionListener
{
	/**
	 * The dialog whose handler receives each event.
	 */
	EpiBC2SetupDlg adaptee;

	EpiBatchCheckSetupDlg_cancelButton_actionAdapter( EpiBC2SetupDlg adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed( ActionEvent e)
	{
		adaptee.cancelButton_actionPerformed( e);
	}
}

/**
 * Forwards OK clicks to the dialog it was built with, which stores and writes the values.
 */
class EpiBatchCheckSetupDlg_okButton_actionAdapter implements ActionListener
{
	EpiBC2SetupDlg adaptee;

	EpiBatchCheckSetupDlg_okButton_actionAdapter( EpiBC2SetupDlg adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed( ActionEvent e)
	{
		adaptee.okButton_actionPerformed( e);
	}
}

/**
 * Forwards clicks on the filter-path Browse button to the dialog's directory chooser.
 */
class EpiBatchCheckSetupDlg_filterPathBrowseButton_actionAdapter implements ActionListener
{
	EpiBC2SetupDlg adaptee;

	EpiBatchCheckSetupDlg_filterPathBrowseButton_actionAdapter( EpiBC2SetupDlg adaptee)
	{
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e)
	{
		adaptee.filterPathBrowseButton_actionPerformed(e);
	}
}


/**
 * Forwards clicks on the filter-file Browse button to the dialog's file chooser.
 */
class EpiBatchCheckSetupDlg_filterBrowseButton_actionAdapter implements ActionListener
{
	EpiBC2SetupDlg adaptee;

	EpiBatchCheckSetupDlg_filterBrowseButton_actionAdapter( EpiBC2SetupDlg adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.filterBrowseButton_actionPerformed( e);
	}
}
}

/* vi: set ts=4: */
