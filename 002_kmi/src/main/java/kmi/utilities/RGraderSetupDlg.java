/*
 * Lets the user edit four paths and keeps them, along with an input directory, output directory
 * and unit type, in a static cache. The static accessors load that cache from the configuration
 * file on first use. The _updateNeeded flag drives the cache: when it is true, the next readParams
 * rereads the file and clears the flag. The constructor forces a reread and copies the cached
 * values into four text fields, and the Browse buttons fill those fields from file choosers. OK
 * copies the fields back into the statics and writes all seven values, while Cancel just closes,
 * so edits in the fields are dropped.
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
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ExtFileFilter;
import kmi.tools.ConfigFile;

/**
 * Setup dialog for the QGrader and ZIP executable paths, the archival base directory and the
 * station.ini template that RGraderFrame copies into each new unit directory. The values live in
 * static fields shared by every instance and by the static accessors, and are kept in
 * RGraderConfig.ini.
 */
public class RGraderSetupDlg extends JDialog
	{
	Border titledBorder1;
	Border titledBorder2;
	Border qgraderWindowBorder;
	Border zipWindowBorder;
	Border baseWindowBorder;
	Border stationWindowBorder;
	JPanel parametersPane 	= new JPanel();
	JPanel innerPane 				= new JPanel();
	JPanel qgraderWindowPane = new JPanel();
	JPanel zipWindowPane 	= new JPanel();

	JPanel baseWindowPane	= new JPanel();
	JPanel stationWindowPane	= new JPanel();
	JPanel mainPane 				= new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel okCancelPane 		= new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	GridLayout gridLayout1 	= new GridLayout();
	GridLayout gridLayout2 	= new GridLayout();
	GridLayout gridLayout3 	= new GridLayout();
	JButton cancelButton 		= new JButton();
	JButton okButton 				= new JButton();
	FlowLayout flowLayout1 	= new FlowLayout();
	JTextField qgraderWindow = new JTextField();
	JTextField zipWindow 		= new JTextField();
	JTextField baseWindow	= new JTextField();
	JTextField stationWindow	= new JTextField();
	JButton qgraderBrowse	= new JButton();
	JButton zipBrowse	= new JButton();
	JButton baseBrowse	= new JButton();
	JButton stationBrowse	= new JButton();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * These cached values are shared by all instances and are replaced only by readParams, by the
	 * three setters or by OK.
	 */
	static String _qgraderWindow = "";
	static String _zipWindow = "" ;
	static String _baseWindow = "" ;
	static String _stationWindow = "" ;
	static String _inputDirectory = ".";
	static String _outputDirectory ="."; 
	/**
	 * Before any read, unitType() returns this initializer, whereas readParams looks up UnitType
	 * with "Granite" as its second argument.
	 */
	static String _unitType ="Etna2";
	/**
	 * True means the cache is stale and the next readParams loads the file. OK also reuses the
	 * flag to learn whether writeParams succeeded, and on success leaves it true so the next
	 * accessor rereads what was just written.
	 */
	static boolean _updateNeeded = true;

	/**
	 * Receives the success or failure message when OK is pressed.
	 */
	RGraderFrame _parent = null;

	public RGraderSetupDlg(RGraderFrame parent)
		{
		super(parent);
		_parent = parent;
		// Forcing the flag makes readParams reread the file every time the dialog opens, even if
		// an accessor already loaded it. This must come before jbInit, which copies the statics
		// into the text fields.
		_updateNeeded = true;
		readParams();
		try
			{
			// If layout setup throws, the trace is printed and the dialog is still packed and
			// usable with whatever was built.
			jbInit();
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			}
		pack();
		}

	private void jbInit() throws Exception
		{
		this.getContentPane().setBackground(SystemColor.control);
		this.setTitle("RGrader Setup");
		qgraderWindowBorder = BorderFactory.
			createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"QGrader Executable Link",TitledBorder.LEFT, TitledBorder.TOP,
			new Font("Dialog", 0, 12), Color.black);
		zipWindowBorder = BorderFactory.
			createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"ZIP Executable Link",TitledBorder.LEFT, TitledBorder.TOP,
			new Font("Dialog", 0, 12), Color.black);
		baseWindowBorder = BorderFactory.
			createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"Archival Base Directory",TitledBorder.LEFT, TitledBorder.TOP,
			new Font("Dialog", 0, 12), Color.black);
		stationWindowBorder = BorderFactory.
			createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"Station.ini Template",TitledBorder.LEFT, TitledBorder.TOP,
			new Font("Dialog", 0, 12), Color.black);
		mainPane.setLayout(borderLayout2);
		innerPane.setMinimumSize(new Dimension(119, 91));
		innerPane.setLayout(borderLayout1);
		parametersPane.setLayout(gridLayout2);
		okCancelPane.setLayout(gridLayout1);
		// Two rows by one column, so Cancel sits above OK at the east edge of the bottom pane.
		gridLayout1.setColumns(1);
		gridLayout1.setRows(2);
		gridLayout1.setVgap(5);
		// Four rows, one per path pane, in the order the panes are added below.
		gridLayout2.setColumns(1);
		gridLayout2.setRows(4);
		gridLayout2.setVgap(1);
		gridLayout3.setColumns(2);
		gridLayout3.setRows(2);
		gridLayout3.setVgap(1);
		cancelButton.addActionListener(
				new RGraderSetupDlg_cancelButton_actionAdapter(this));
		cancelButton.setToolTipText("Exit and discard changes");
		cancelButton.setText("Cancel");
		okButton.addActionListener(
				new RGraderSetupDlg_okButton_actionAdapter(this));
		okButton.setText("OK");
		okButton.setToolTipText("Save the modified parameters");
		qgraderWindowPane.setLayout(flowLayout1);
		qgraderWindowPane.setBorder(qgraderWindowBorder);
		qgraderBrowse.addActionListener(
				new RGraderSetupDlg_browseButton_actionAdapter(this));
		qgraderBrowse.setText("Browse");
		qgraderBrowse.setToolTipText("QGrader link to the executable image");
		zipWindowPane.setLayout(flowLayout1);
		zipWindowPane.setBorder(zipWindowBorder);
		zipBrowse.addActionListener(
				new RGraderSetupDlg_zbrowseButton_actionAdapter(this));
		zipBrowse.setText("Browse");
		zipBrowse.setToolTipText("ZIP link to the executable image");
		baseWindowPane.setLayout(flowLayout1);
		baseWindowPane.setBorder(baseWindowBorder);
		baseBrowse.addActionListener(
				new RGraderSetupDlg_bbrowseButton_actionAdapter(this));
		baseBrowse.setText("Browse");
		baseBrowse.setToolTipText("Base directory for data archival");
		stationWindowPane.setLayout(flowLayout1);
		stationWindowPane.setBorder(stationWindowBorder);
		stationBrowse.addActionListener(
				new RGraderSetupDlg_sbrowseButton_actionAdapter(this));
		stationBrowse.setText("Browse");
		stationBrowse.setToolTipText("station.ini template for new units (\"xxx\" becomes the unit name)");
		// flowLayout1 is shared by all four path panes, so this left alignment applies to each of
		// them even though it is set after they were assigned.
		flowLayout1.setAlignment(FlowLayout.LEFT);
		getContentPane().setLayout(borderLayout4);
		getContentPane().add(innerPane, BorderLayout.CENTER);
		innerPane.add(parametersPane,BorderLayout.NORTH);
		parametersPane.add(qgraderWindowPane, null);
		parametersPane.add(zipWindowPane, null);
		parametersPane.add(baseWindowPane,null);
		parametersPane.add(stationWindowPane,null);
		qgraderWindowPane.add(qgraderWindow, null);
		qgraderWindowPane.add(qgraderBrowse,null);
		zipWindowPane.add(zipWindow, null);
		zipWindowPane.add(zipBrowse,null);
		baseWindowPane.add(baseWindow,null);
		baseWindowPane.add(baseBrowse,null);
		stationWindowPane.add(stationWindow,null);
		stationWindowPane.add(stationBrowse,null);
		innerPane.add(mainPane,BorderLayout.SOUTH);
		mainPane.add(okCancelPane, BorderLayout.EAST);
		okCancelPane.add(cancelButton, null);
		okCancelPane.add(okButton, null);
		// The fields start from the cached statics, so they show what readParams loaded in the
		// constructor. The 60-column width only sets the preferred size that pack uses.
		qgraderWindow.setText(_qgraderWindow);
		qgraderWindow.setColumns(60);
		zipWindow.setText(_zipWindow);
		zipWindow.setColumns(60);
		baseWindow.setText(_baseWindow);
		baseWindow.setColumns(60);
		stationWindow.setText(_stationWindow);
		stationWindow.setColumns(60);
		}

	public static void readParams()
		{ 
		// Skipped while the cache is current, so the accessors read the file at most once each
		// time the flag is set.
		if(_updateNeeded)
			{
			_updateNeeded = false;
			ConfigFile cf;
			cf = new ConfigFile("RGraderConfig.ini");
			// A missing or unreadable file is ignored here, and the seven lookups below still run
			// and overwrite every cached value.
			try { cf.read(); } catch (IOException e) { }
			_qgraderWindow = cf.getValue("QGraderLink","");
			_zipWindow	= cf.getValue("ZIPLink","");
			_baseWindow	= cf.getValue("BaseLink","");
			_stationWindow	= cf.getValue("StationLink","");
			_inputDirectory	= cf.getValue("InputDirectory",".");
			_outputDirectory	= cf.getValue("OutputDirectory",".");
			_unitType	= cf.getValue("UnitType","Granite");
			}
		}

	/**
	 * Each of the four link accessors calls readParams first, so the first call after the flag is
	 * set triggers a file read.
	 */
	public static String qgraderWindow()
		{
		readParams();
		return _qgraderWindow;
		}

	public static String zipWindow()
		{
		readParams();
		return _zipWindow;
		}

	public static String baseWindow()
		{
		readParams();
		return _baseWindow;
		}

	public static String stationWindow()
		{
		readParams();
		return _stationWindow;
		}

	/**
	 * The three setters change only the cache, and the new value reaches the file only when
	 * writeParams next runs.
	 */
	public static void setInputDirectory(String directory)
		{
		_inputDirectory = directory;
		}

	public static void setOutputDirectory(String directory)
		{
		_outputDirectory = directory;
		}

	public static void setUnitType(String type)
		{
		_unitType = type;
		}

	/**
	 * Unlike the four link accessors, this and the next two do not call readParams. They return
	 * the last value set or read, which before any read is the field initializer.
	 */
	public static String inputDirectory()
		{
		return _inputDirectory;
		}

	public static String outputDirectory()
		{
		return _outputDirectory;
		}

	public static String unitType()
		{
		return _unitType;
		}

	/**
	 * Copies the four text fields into the statics and saves them together with the current input
	 * directory, output directory and unit type.
	 */
	void okButton_actionPerformed(ActionEvent e) 
		{
		// Text is taken as typed, including empty strings, and nothing checks that the paths
		// exist.
		_qgraderWindow = qgraderWindow.getText();
		_zipWindow = zipWindow.getText();
		_baseWindow = baseWindow.getText();
		_stationWindow = stationWindow.getText();
		// writeParams swallows its own IOException and sets _updateNeeded only on success.
		_updateNeeded = false;
		writeParams();
		// A false flag here means writeParams threw before its final assignment. The dialog stays
		// open so the user can retry or cancel.
		if(!_updateNeeded)
			{
			_parent.addToGUI("Configuration could not be saved");
			return;
			}
		_parent.addToGUI("Configuration updated");
		dispose();
		}

	/**
	 * Saves all seven cached values in one write.
	 */
	public static void writeParams()
		{
		ConfigFile cf;
		cf = new ConfigFile("RGraderConfig.ini");
		try { cf.read(); } catch (IOException e) { }
		try
			{
			// The "" prefix turns a null link into the text "null", while the last three keys pass
			// their fields unchanged.
			cf.setValue("QGraderLink",""+_qgraderWindow);
			cf.setValue("ZIPLink",""+_zipWindow);
			cf.setValue("BaseLink",""+_baseWindow);
			cf.setValue("StationLink",""+_stationWindow);
			cf.setValue("InputDirectory",_inputDirectory);
			cf.setValue("OutputDirectory",_outputDirectory);
			cf.setValue("UnitType",_unitType);
			cf.write();
			// Reached only after write returns, so an IOException from any setValue or from write
			// leaves the flag as the caller set it.
			_updateNeeded = true;
			}
		 catch (IOException e) 
		 	{ 
			}
		}

	void browseButton_actionPerformed(ActionEvent ev)
		{
		// The chooser starts in the working directory, not at the path currently in the field.
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Select the QGrader executable");
		chooser.setFileFilter(new ExtFileFilter(".exe"));
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal != JFileChooser.APPROVE_OPTION) return;
		String fileName = chooser.getSelectedFile().getPath();
		// The check ignores case, so QGRADER.EXE is kept as is, while a typed name
		// C:\tools\qgrader becomes C:\tools\qgrader.exe.
		if(!fileName.toLowerCase().endsWith(".exe"))
			fileName += ".exe";
		qgraderWindow.setText(fileName);
		}

	/**
	 * Mirrors the QGrader browser for the ZIP field, including the .exe rule.
	 */
	void zbrowseButton_actionPerformed(ActionEvent ev)
		{
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Select the ZIP executable");
		chooser.setFileFilter(new ExtFileFilter(".exe"));
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal != JFileChooser.APPROVE_OPTION) return;
		String fileName = chooser.getSelectedFile().getPath();
		if(!fileName.toLowerCase().endsWith(".exe"))
			fileName += ".exe";
		zipWindow.setText(fileName);
		}

	void bbrowseButton_actionPerformed(ActionEvent ev)
		{
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select the base directory");
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal != JFileChooser.APPROVE_OPTION) return;
		// A backslash is always appended, so choosing C:\data stores C:\data\ and the base ends
		// with a separator.
		String fileName = chooser.getSelectedFile().getPath()+"\\";
		baseWindow.setText(fileName);
		}

	void sbrowseButton_actionPerformed(ActionEvent ev)
		{
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Select the station.ini template");
		chooser.setFileFilter(new ExtFileFilter(".ini"));
		// Unlike the executable browsers, this one forces no extension onto a typed name.
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		stationWindow.setText(chooser.getSelectedFile().getPath());
		}

	void cancelButton_actionPerformed(ActionEvent e) 
		{
		// Browse only changes the text fields, so disposing here leaves the statics and the file
		// untouched.
		dispose();
		}

/**
 * Each of the six adapters holds the dialog and forwards its event to one handler. browseButton
 * feeds the QGrader field, zbrowse the ZIP field, bbrowse the base directory and sbrowse the
 * template.
 */
class RGraderSetupDlg_cancelButton_actionAdapter implements ActionListener {
	RGraderSetupDlg adaptee;

	RGraderSetupDlg_cancelButton_actionAdapter(RGraderSetupDlg adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.cancelButton_actionPerformed(e);
	}
}

class RGraderSetupDlg_okButton_actionAdapter implements ActionListener {
	RGraderSetupDlg adaptee;

	RGraderSetupDlg_okButton_actionAdapter(RGraderSetupDlg adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.okButton_actionPerformed(e);
	}
}

class RGraderSetupDlg_bbrowseButton_actionAdapter implements ActionListener {
	RGraderSetupDlg adaptee;

	RGraderSetupDlg_bbrowseButton_actionAdapter(RGraderSetupDlg adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.bbrowseButton_actionPerformed(e);
	}
}

class RGraderSetupDlg_zbrowseButton_actionAdapter implements ActionListener {
	RGraderSetupDlg adaptee;

	RGraderSetupDlg_zbrowseButton_actionAdapter(RGraderSetupDlg adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.zbrowseButton_actionPerformed(e);
	}
}

class RGraderSetupDlg_sbrowseButton_actionAdapter implements ActionListener {
	RGraderSetupDlg adaptee;

	RGraderSetupDlg_sbrowseButton_actionAdapter(RGraderSetupDlg adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.sbrowseButton_actionPerformed(e);
	}
}

class RGraderSetupDlg_browseButton_actionAdapter implements ActionListener {
	RGraderSetupDlg adaptee;

	RGraderSetupDlg_browseButton_actionAdapter(RGraderSetupDlg adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.browseButton_actionPerformed(e);
	}
}
	}
