/*
 * Edits the batch-check parameters for one unit type in a Swing dialog and keeps them in two
 * ConfigFile objects, under keys made of the unit type plus a suffix. The constructor stores the
 * config objects and unit type in static fields, then calls readParams to load every value into
 * static string caches. After that, jbInit builds the panels and copies the caches into the
 * widgets. OK copies the widgets back into the caches and calls writeParams, which stores them and
 * marks the caches for reload; Cancel only closes the dialog. The verbosity value lives in the
 * local config, every other value in the main one.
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
import kmi.tools.ConfigFile;

/**
 * Dialog whose parameter values live in static fields, so they outlive each dialog instance and
 * are shared by all of them and by the static accessors.
 */
public class EpiBatchCheckSetupDlg extends JDialog
{
	Border titledBorder1;
	Border titledBorder2;
	Border spsWindowBorder;
	Border hoursWindowBorder;
	Border glitchWindowBorder;
	Border rejectWindowBorder;
	Border filterWindowBorder;
	Border filterPathWindowBorder;

	JPanel parametersPane = new JPanel();
	JPanel innerPane = new JPanel();
	JPanel spsWindowPane = new JPanel();
	JPanel hoursWindowPane = new JPanel();
	JPanel glitchWindowPane = new JPanel();
	JPanel rejectWindowPane = new JPanel();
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
	 * The sample-rate choices are fixed; a stored rate outside this list cannot be shown as
	 * selected.
	 */
	String[] spsChoices = {"50","100","200","250","500","1000"};
	JComboBox spsWindow = new JComboBox(spsChoices);
	JTextField firstHourWindow = new JTextField();
	JTextField lastHourWindow = new JTextField();
	JTextField glitchLengthWindow = new JTextField();
	JTextField quietL1Window = new JTextField();
	JTextField glitchL1Window = new JTextField();
	JTextField glitchL2Window = new JTextField();
	JTextField verbosityWindow = new JTextField();
	JTextField rejectL1Window = new JTextField();
	JTextField rejectL2Window = new JTextField();
	JTextField rejectCoherenceWindow = new JTextField();
	JTextField rejectPSD1HzWindow = new JTextField();
	JTextField rejectPSD10HzWindow = new JTextField();

	JTextField filterWindow = new JTextField();
	JTextField filterPathWindow = new JTextField();
	JButton filterBrowse = new JButton();
	JButton filterPathBrowse = new JButton();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * Cached parameter text, stored exactly as typed or read from config with no numeric check;
	 * readParams fills these and okButton_actionPerformed overwrites them.
	 */
	static String _spsWindow = "";
	static String _firstHourWindow = "";
	static String _lastHourWindow = "";
	static String _glitchLengthWindow = "";
	static String _quietL1Window = "";
	static String _glitchL1Window = "";
	static String _glitchL2Window = "";
	static String _verbosityWindow = "";
	static String _rejectL1Window = "";
	static String _rejectL2Window = "";
	static String _rejectCoherenceWindow = "";
	static String _rejectPSD1HzWindow = "";
	static String _rejectPSD10HzWindow = "";
	static String _filterWindow = "";
	static String _filterPathWindow = "";
	/**
	 * Directories default to the working directory and change only through the setters; this class
	 * neither reads them from config nor writes them back.
	 */
	static String _inputDirectory = ".";
	static String _outputDirectory = ".";
	/**
	 * True means the caches must be reloaded from config on the next readParams; it starts true so
	 * the first call loads.
	 */
	static boolean _updateNeeded = true;
	/**
	 * Set again by every constructor, so they always refer to the most recently opened dialog's
	 * frame, configs and unit type.
	 */
	static EpiBatchCheckFrame _parent = null;
	static ConfigFile _cfg = null;
	static ConfigFile _localCfg = null;
	static String _unitType = null;


    /**
     * Config objects and unit type are assigned before readParams because it builds keys from
     * _unitType and reads both configs. Forcing _updateNeeded to true makes a dialog for a
     * different unit type reload instead of showing the previous unit's cache.
     */
    public EpiBatchCheckSetupDlg(EpiBatchCheckFrame frame,ConfigFile cfg,ConfigFile localCfg, String unitType)
    {
        super(frame);
		_parent = frame;
		_cfg = cfg;
		_localCfg = localCfg;
        _unitType = unitType;
		_updateNeeded = true;
        // Has to run before jbInit, which copies the cached strings into the text fields.
        readParams();
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            // A failure while building the widgets is only printed; the dialog is still packed
            // with whatever was built.
            e.printStackTrace();
        }
		pack();
    }

	private void jbInit() throws Exception
	{
		this.getContentPane().setBackground(SystemColor.control);

		setTitle("EpiBatchCheck Setup ("+_unitType+")");

		spsWindowBorder = BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.black),"Sample Rate",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
		hoursWindowBorder = BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.black),"Hours Processed",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
		glitchWindowBorder = BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.black),"Glitch Detection (length (sec), Quiet (counts), L1 (counts), L2 (counts), verbosity)",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
		rejectWindowBorder = BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.black),"Rejection Limits (L1 triggers, L2 triggers, Coherence (dB@1Hz), PSD (dB@1Hz), PSD (dB@10Hz))",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
		filterWindowBorder = BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.black),"Band-pass Filter",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
		filterPathWindowBorder = BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.black),"Filter Path",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
			
		mainPane.setLayout(borderLayout2);
		innerPane.setMinimumSize(new Dimension(119, 91));
		innerPane.setLayout(borderLayout1);
		// Six rows, one column: one row for each of the six bordered panes added below.
		parametersPane.setLayout(gridLayout2);
		// Two rows, one column, so Cancel is stacked above OK at the right of the bottom pane.
		okCancelPane.setLayout(gridLayout1);
		gridLayout1.setColumns(1);
		gridLayout1.setRows(2);
		gridLayout1.setVgap(5);
		gridLayout2.setColumns(1);
		gridLayout2.setRows(6);
		gridLayout2.setVgap(1);
		gridLayout3.setColumns(2);
		gridLayout3.setRows(2);
		gridLayout3.setVgap(1);
		cancelButton.addActionListener(new EpiBatchCheckSetupDlg_cancelButton_actionAdapter(this));
		cancelButton.setToolTipText("Exit and discard changes");
		cancelButton.setText("Cancel");
		okButton.addActionListener(new EpiBatchCheckSetupDlg_okButton_actionAdapter(this));
		okButton.setText("OK");
		okButton.setToolTipText("Save the modified parameters");
		// All six panes share this single FlowLayout, so the left alignment set on it later
		// applies to every one of them.
		spsWindowPane.setLayout(flowLayout1);
		spsWindowPane.setBorder(spsWindowBorder);
		hoursWindowPane.setLayout(flowLayout1);
		hoursWindowPane.setBorder(hoursWindowBorder);
		glitchWindowPane.setLayout(flowLayout1);
		glitchWindowPane.setBorder(glitchWindowBorder);
		rejectWindowPane.setLayout(flowLayout1);
		rejectWindowPane.setBorder(rejectWindowBorder);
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
		// Alignment 0 is FlowLayout.LEFT, which keeps each row of fields flush with the left edge
		// of its border.
		flowLayout1.setAlignment(0);
		getContentPane().setLayout(borderLayout4);
		this.getContentPane().add(innerPane, BorderLayout.CENTER);
		innerPane.add(parametersPane, BorderLayout.NORTH);
		parametersPane.add(spsWindowPane, null);
		parametersPane.add(hoursWindowPane, null);
		parametersPane.add(glitchWindowPane, null);
		parametersPane.add(rejectWindowPane, null);
		// The filter path pane is added before the filter file pane, so the path row shows above
		// the file row.
		parametersPane.add(filterPathWindowPane, null);
		parametersPane.add(filterWindowPane, null);
		spsWindowPane.add(spsWindow, null);
		hoursWindowPane.add(firstHourWindow, null);
		hoursWindowPane.add(lastHourWindow, null);
		glitchWindowPane.add(glitchLengthWindow, null);
		glitchWindowPane.add(quietL1Window, null);
		glitchWindowPane.add(glitchL1Window, null);
		glitchWindowPane.add(glitchL2Window, null);
		glitchWindowPane.add(verbosityWindow, null);
		rejectWindowPane.add(rejectL1Window, null);
		rejectWindowPane.add(rejectL2Window, null);
		rejectWindowPane.add(rejectCoherenceWindow, null);
		rejectWindowPane.add(rejectPSD1HzWindow, null);
		rejectWindowPane.add(rejectPSD10HzWindow, null);
		filterWindowPane.add(filterWindow, null);
		filterWindowPane.add(filterBrowse, null);
		filterPathWindowPane.add(filterPathWindow, null);
		filterPathWindowPane.add(filterPathBrowse, null);
		innerPane.add(mainPane, BorderLayout.SOUTH);
		mainPane.add(okCancelPane, BorderLayout.EAST);
		okCancelPane.add(cancelButton, null);
		okCancelPane.add(okButton, null);

		// If the cached rate is not in spsChoices, for example the empty default when no
		// SampleRate key exists, the combo box keeps its current selection. That is the first
		// choice, "50", and it is what OK would save.
		spsWindow.setSelectedItem(_spsWindow);
		spsWindow.setToolTipText("SPS");
		firstHourWindow.setText(_firstHourWindow);
		firstHourWindow.setToolTipText("First hour processed each day (0-23)");
		firstHourWindow.setColumns(5);
		lastHourWindow.setText(_lastHourWindow);
		lastHourWindow.setToolTipText("Last hour processed each day (0-23)");
		lastHourWindow.setColumns(5);
		glitchLengthWindow.setText(_glitchLengthWindow);
		glitchLengthWindow.setColumns(5);
		glitchLengthWindow.setToolTipText("Length of glitch detection window in seconds");
		quietL1Window.setText(_quietL1Window);
		quietL1Window.setColumns(5);
		quietL1Window.setToolTipText("Size of quiet limit in counts");
		glitchL1Window.setText(_glitchL1Window);
		glitchL1Window.setColumns(5);
		glitchL1Window.setToolTipText("Size of level 1 glitch in counts");
		glitchL2Window.setText(_glitchL2Window);
		glitchL2Window.setColumns(5);
		glitchL2Window.setToolTipText("Size of level 2 glitch in counts");
		verbosityWindow.setText(_verbosityWindow);
		verbosityWindow.setColumns(5);
		verbosityWindow.setToolTipText("Verbosity of processing details (0...)");
		rejectL1Window.setText(_rejectL1Window);
		rejectL1Window.setColumns(5);
		rejectL1Window.setToolTipText("Number of level 1 glitches allowed");
		rejectL2Window.setText(_rejectL2Window);
		rejectL2Window.setColumns(5);
		rejectL2Window.setToolTipText("Number of level 2 glitches allowed");
		rejectCoherenceWindow.setText(_rejectCoherenceWindow);
		rejectCoherenceWindow.setColumns(5);
		rejectCoherenceWindow.setToolTipText("Limit of coherence at 1Hz (dB), 0 ignores");
		rejectPSD1HzWindow.setText(_rejectPSD1HzWindow);
		rejectPSD1HzWindow.setColumns(5);
		rejectPSD1HzWindow.setToolTipText("PSD difference from reference channel at 1Hz, in dB");
		rejectPSD10HzWindow.setText(_rejectPSD10HzWindow);
		rejectPSD10HzWindow.setColumns(5);
		rejectPSD10HzWindow.setToolTipText("PSD difference from reference channel at 10Hz, in dB");
		filterWindow.setText(_filterWindow);
		// The path fields are 60 columns wide, against 5 for the numeric fields.
		filterWindow.setColumns(60);
		filterPathWindow.setText(_filterPathWindow);
		filterPathWindow.setColumns(60);
	}

	/**
	 * Loads all fifteen parameters only when _updateNeeded is set, and clears the flag first, so
	 * repeated calls reuse the caches until writeParams or a constructor sets it again. Needs
	 * _cfg, _localCfg and _unitType, which only the constructor assigns. The second argument of
	 * each getValue is the text used when the key is absent; for example, a missing FirstHour
	 * gives "3".
	 */
	public static void readParams()
	{
		if (_updateNeeded)
		{
			_updateNeeded = false;
			// For unit type "U" the key is "U.SampleRate"; each unit type therefore has its own
			// set of entries in the same config.
			_spsWindow = _cfg.getValue(_unitType+".SampleRate","");
			_firstHourWindow = _cfg.getValue(_unitType+".FirstHour","3");
			_lastHourWindow = _cfg.getValue(_unitType+".LastHour","15");
			_glitchLengthWindow = _cfg.getValue(_unitType+".GlitchLength","10");
			_quietL1Window = _cfg.getValue(_unitType+".QuietL1","5");
			_glitchL1Window = _cfg.getValue(_unitType+".GlitchL1","10");
			_glitchL2Window = _cfg.getValue(_unitType+".GlitchL2","50");
			// Verbosity is read from the local config, not the main one, and writeParams stores it
			// back there too.
			_verbosityWindow =  _localCfg.getValue(_unitType+".Verbosity","0");
			_rejectL1Window = _cfg.getValue(_unitType+".RejectL1","3");
			_rejectL2Window = _cfg.getValue(_unitType+".RejectL2","1");
			_rejectCoherenceWindow = _cfg.getValue(_unitType+".RejectCoherence","-110");
			_rejectPSD1HzWindow = _cfg.getValue(_unitType+".RejectPSD1Hz","3");
			_rejectPSD10HzWindow = _cfg.getValue(_unitType+".RejectPSD10Hz","3");
			_filterPathWindow = _cfg.getValue(_unitType+".FilterPath","");
			_filterWindow = _cfg.getValue(_unitType+".FilterFile","");
		}
	}

	/**
	 * Directory setters and getters only hold a value for other code; nothing in this class uses
	 * them.
	 */
	public static void setInputDirectory(String directory)
	{
		_inputDirectory = directory;
	}

	public static void setOutputDirectory(String directory)
	{
		_outputDirectory = directory;
	}

	public static String inputDirectory()
	{
		return (_inputDirectory);
	}

	public static String outputDirectory()
	{
		return (_outputDirectory);
	}

	/**
	 * Returns the unit type of the last constructed dialog, or null if none has been constructed
	 * yet.
	 */
	public static String unitType()
	{
		return(_unitType);
	}

	/**
	 * Reports the update on the parent frame, copies every widget value into the static caches,
	 * then persists them through writeParams and closes. The text is not checked, so a non-numeric
	 * entry is stored as typed.
	 */
	void okButton_actionPerformed(ActionEvent event)
	{
		_parent.addToGUI("Configuration updated");
		// The cast holds because the combo box contains only the String choices.
		_spsWindow = (String)spsWindow.getSelectedItem();
		_firstHourWindow = firstHourWindow.getText();
		_lastHourWindow = lastHourWindow.getText();
		_glitchLengthWindow = glitchLengthWindow.getText();
		_quietL1Window = quietL1Window.getText();
		_glitchL1Window = glitchL1Window.getText();
		_glitchL2Window = glitchL2Window.getText();
		_verbosityWindow = verbosityWindow.getText();
		_rejectL1Window = rejectL1Window.getText();
		_rejectL2Window = rejectL2Window.getText();
		_rejectCoherenceWindow = rejectCoherenceWindow.getText();
		_rejectPSD1HzWindow = rejectPSD1HzWindow.getText();
		_rejectPSD10HzWindow = rejectPSD10HzWindow.getText();
		_filterPathWindow = filterPathWindow.getText();
		_filterWindow = filterWindow.getText();
		// writeParams reads the static caches rather than the widgets, which is why they are
		// filled just above.
		writeParams();
		dispose();
	}

	/**
	 * Writes every cache back under the same keys readParams uses, with verbosity going to the
	 * local config. Whether the configs are then saved anywhere depends on ConfigFile. Setting
	 * _updateNeeded afterwards makes the next readParams reload from the configs instead of
	 * trusting the caches.
	 */
	public static void writeParams()
	{
		_cfg.setValue(_unitType+".SampleRate",""+_spsWindow);
		_cfg.setValue(_unitType+".FirstHour",""+_firstHourWindow);
		_cfg.setValue(_unitType+".LastHour",""+_lastHourWindow);
		_cfg.setValue(_unitType+".GlitchLength",""+_glitchLengthWindow);
		_cfg.setValue(_unitType+".QuietL1",""+_quietL1Window);
		_cfg.setValue(_unitType+".GlitchL1",""+_glitchL1Window);
		_cfg.setValue(_unitType+".GlitchL2",""+_glitchL2Window);
		_localCfg.setValue(_unitType+".Verbosity",""+_verbosityWindow);
		_cfg.setValue(_unitType+".RejectL1",""+_rejectL1Window);
		_cfg.setValue(_unitType+".RejectL2",""+_rejectL2Window);
		_cfg.setValue(_unitType+".RejectCoherence",""+_rejectCoherenceWindow);
		_cfg.setValue(_unitType+".RejectPSD1Hz",""+_rejectPSD1HzWindow);
		_cfg.setValue(_unitType+".RejectPSD10Hz",""+_rejectPSD10HzWindow);
		_cfg.setValue(_unitType+".FilterPath",""+_filterPathWindow);
		_cfg.setValue(_unitType+".FilterFile",""+_filterWindow);
		_updateNeeded = true;
	}

	/**
	 * Picks a band-pass filter file, starting in the working directory and listing files through
	 * ExtFileFilter with ".out". Any result other than approve leaves the field as it was.
	 */
	void filterBrowseButton_actionPerformed(ActionEvent event)
	{
		String filename;
		JFileChooser fc = new JFileChooser(".");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle("Select a Filter file");
		fc.setFileFilter(new ExtFileFilter(".out"));
		int result = fc.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) return;
		File selFile = fc.getSelectedFile();
		filename = selFile.getPath();
		// The suffix test ignores case, so "bp" becomes "bp.out" while "BP.OUT" is kept unchanged.
		if (!filename.toLowerCase().endsWith(".out")) filename += ".out";
		filterWindow.setText(filename);
	}

	/**
	 * Picks a directory only and shows it in the path field; cancelling the chooser leaves the
	 * field untouched.
	 */
	void filterPathBrowseButton_actionPerformed(ActionEvent event)
	{
		String path;
		JFileChooser fc = new JFileChooser(".");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Select the filter file path");
		int result = fc.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) return;
		File selFile = fc.getSelectedFile();
		// A backslash is always appended, so a chosen folder "filters" becomes "filters\".
		path = selFile.getPath()+"\\";
		filterPathWindow.setText(path);
	}

	/**
	 * Closes without touching the caches or the configs, so edits are lost; the next dialog shows
	 * the cached values again.
	 */
	void cancelButton_actionPerformed(ActionEvent event)
	{
		dispose();
	}

	/**
	 * Adapter that forwards the button event to the dialog's handler method; the three adapters
	 * below follow the same pattern for the other buttons.
	 */
	class EpiBatchCheckSetupDlg_cancelButton_actionAdapter implements ActionListener
	{
		EpiBatchCheckSetupDlg adaptee;

		EpiBatchCheckSetupDlg_cancelButton_actionAdapter(EpiBatchCheckSetupDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.cancelButton_actionPerformed(e);
		}
	}

	/**
	 * Forwards OK clicks to okButton_actionPerformed on the dialog it was given.
	 */
	class EpiBatchCheckSetupDlg_okButton_actionAdapter implements ActionListener
	{
		EpiBatchCheckSetupDlg adaptee;

		EpiBatchCheckSetupDlg_okButton_actionAdapter(EpiBatchCheckSetupDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.okButton_actionPerformed(e);
		}
	}

	/**
	 * Forwards clicks on the filter path Browse button to the directory chooser handler.
	 */
	class EpiBatchCheckSetupDlg_filterPathBrowseButton_actionAdapter implements ActionListener
	{
		EpiBatchCheckSetupDlg adaptee;

		EpiBatchCheckSetupDlg_filterPathBrowseButton_actionAdapter(EpiBatchCheckSetupDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.filterPathBrowseButton_actionPerformed(e);
		}
	}

	/**
	 * Forwards clicks on the filter file Browse button to the ".out" file chooser handler.
	 */
	class EpiBatchCheckSetupDlg_filterBrowseButton_actionAdapter implements ActionListener
	{
		EpiBatchCheckSetupDlg adaptee;

		EpiBatchCheckSetupDlg_filterBrowseButton_actionAdapter(EpiBatchCheckSetupDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.filterBrowseButton_actionPerformed(e);
		}
	}
}
