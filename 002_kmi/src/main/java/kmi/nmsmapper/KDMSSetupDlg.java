/*
 * Edits and caches four KDMS settings (index template file, Word executable, index database file
 * and default document root), stored under fixed keys in C:\KDMSConfig.ini. The static accessors
 * return values from static fields. readParams refills those fields from the file only when
 * _updateNeeded is set, which happens on first use, whenever a dialog is built, and after a
 * successful OK. The dialog copies the cached values into four text fields, the browse buttons
 * replace field text from file choosers, and OK writes all four fields back to the file. Small
 * adapter classes route each button's action event to its handler method.
 */
package kmi.nmsmapper;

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

//
//  Dialog for setting various directories, databases, etc, used by KDMS.
//  Values are stored in the config file C:\KDMSConfig.ini
public class KDMSSetupDlg extends JDialog {
	Border titledBorder1;
	Border titledBorder2;
	Border indexTemplateBorder;
	Border msWordBorder;
	Border indexDatabaseBorder;
	Border documentRootBorder;
	JPanel parametersPane = new JPanel();
	JPanel innerPane = new JPanel();
	JPanel indexTemplatePane = new JPanel();
	JPanel msWordPane = new JPanel();
	JPanel indexDatabasePane = new JPanel();
	JPanel documentRootPane = new JPanel();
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
	JTextField indexTemplate = new JTextField();
	JTextField msWord = new JTextField();
	JTextField indexDatabase = new JTextField();
	JTextField documentRoot = new JTextField();
  JButton indexTemplateBrowseButton = new JButton();
  JButton msWordBrowseButton = new JButton();
  JButton indexDatabaseBrowseButton = new JButton();
  JButton documentRootBrowseButton = new JButton();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * Cached setting values shared by every dialog instance and by the static accessors; they stay
	 * empty strings until readParams first runs.
	 */
	static String _indexTemplate = "";
	static String _msWord = "";
	static String _indexDatabase = "";
	static String _documentRoot = "";
	/**
	 * When true, the next readParams call rereads the file. It starts true so the first accessor
	 * call loads values, and it is set again by the constructor and by a successful OK.
	 */
	static boolean _updateNeeded = true;
	/**
	 * Frame that receives status messages from okButton_actionPerformed through addToGUI.
	 */
	KDMSFrame _parent = null;

  // Constructor
	public KDMSSetupDlg(KDMSFrame frame) {
		super(frame);
		_parent = frame;
		// Forcing the flag makes readParams reread the file, so the fields show what is on disk
		// now rather than values cached by an earlier call.
		_updateNeeded = true;
		// Must run before jbInit, which copies the static values into the text fields.
		readParams();
		try {
			jbInit();
		} catch(Exception e) {
			// A failure while building the UI is only printed; the dialog is still packed and
			// returned, possibly only partly built.
			e.printStackTrace();
		}
		// Sizes the dialog to its preferred size, after every component has been added.
		pack();
	}

  // Create, add layout managers, etc to the instance variables
	private void jbInit() throws Exception {
		getContentPane().setBackground(SystemColor.control);
		setTitle("KDMS Setup");
    
    //
    // Initialize titled border for the various components
    indexTemplateBorder =
	       BorderFactory.createTitledBorder(
	       BorderFactory.createLineBorder(Color.black),
	       "Index Template", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), Color.black);
	    msWordBorder =
	       BorderFactory.createTitledBorder(
	       BorderFactory.createLineBorder(Color.black),
	       "Location of MS Word", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), Color.black);
	    indexDatabaseBorder =
	       BorderFactory.createTitledBorder(
	       BorderFactory.createLineBorder(Color.black),
	       "Index DataBase", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), Color.black);
	    documentRootBorder =
	       BorderFactory.createTitledBorder(
	       BorderFactory.createLineBorder(Color.black),
	       "Default Document Root", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), Color.black);
    
		mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    // Four rows by one column: one titled pane per setting, stacked in the order they are added
    // below.
    parametersPane.setLayout(gridLayout2);
    // Two rows by one column, so Cancel sits above OK rather than beside it.
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(4);
    gridLayout2.setVgap(1);
    gridLayout3.setColumns(2);
    gridLayout3.setRows(2);
    gridLayout3.setVgap(1);
    cancelButton.addActionListener(new KDMSSetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new KDMSSetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");
    // flowLayout1 is shared by all four setting panes, so the LEFT alignment set further down
    // applies to each of them through the same instance.
    indexTemplatePane.setLayout(flowLayout1);
    indexTemplatePane.setBorder(indexTemplateBorder);
    indexTemplate.setToolTipText("Index Template File");
    indexTemplateBrowseButton.addActionListener(new KDMSSetupDlg_indexTemplateBrowseButton_actionAdapter(this));
    indexTemplateBrowseButton.setToolTipText("Browse to locate index template file");
    indexTemplateBrowseButton.setText("Browse");
    msWordPane.setLayout(flowLayout1);
    msWordPane.setBorder(msWordBorder);
    msWord.setToolTipText("Location of MSWord executable (WINWORD.EXE)");
    msWordBrowseButton.addActionListener(new KDMSSetupDlg_msWordBrowseButton_actionAdapter(this));
    msWordBrowseButton.setToolTipText("Browse to locate MSWord executable (WINWORD.EXE)");
    msWordBrowseButton.setText("Browse");
    indexDatabasePane.setLayout(flowLayout1);
    indexDatabasePane.setBorder(indexDatabaseBorder);
    indexDatabase.setToolTipText("Index Database File");
    indexDatabaseBrowseButton.addActionListener(new KDMSSetupDlg_indexDatabaseBrowseButton_actionAdapter(this));
    indexDatabaseBrowseButton.setToolTipText("Browse to locate index database file");
    indexDatabaseBrowseButton.setText("Browse");
    documentRootPane.setLayout(flowLayout1);
    documentRootPane.setBorder(documentRootBorder);
    documentRoot.setToolTipText("Default Document Root");
    documentRootBrowseButton.addActionListener(new KDMSSetupDlg_documentRootBrowseButton_actionAdapter(this));
    documentRootBrowseButton.setToolTipText("Browse to locate default document root directory");
    documentRootBrowseButton.setText("Browse Dir");
    flowLayout1.setAlignment(FlowLayout.LEFT);
    getContentPane().setLayout(borderLayout4);
    // Nesting: the content pane holds innerPane. innerPane's NORTH is the grid of setting panes,
    // and its SOUTH is mainPane, which pins the OK/Cancel column to its EAST edge.
    getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    parametersPane.add(indexTemplatePane, null);
    parametersPane.add(msWordPane, null);
    parametersPane.add(indexDatabasePane, null);
    parametersPane.add(documentRootPane, null);
    indexTemplatePane.add(indexTemplate, null);
    indexTemplatePane.add(indexTemplateBrowseButton, null);
    msWordPane.add(msWord, null);
    msWordPane.add(msWordBrowseButton, null);
    indexDatabasePane.add(indexDatabase, null);
    indexDatabasePane.add(indexDatabaseBrowseButton, null);
    documentRootPane.add(documentRoot, null);
    documentRootPane.add(documentRootBrowseButton, null);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);

// init text controls based on persistent storage values
	indexTemplate.setText(_indexTemplate);
	// Fifty columns sets each field's preferred width, which pack then uses to size the dialog.
	indexTemplate.setColumns(50);
	msWord.setText(_msWord);
	msWord.setColumns(50);;
	indexDatabase.setText(_indexDatabase);
	indexDatabase.setColumns(50);
	documentRoot.setText(_documentRoot);
	documentRoot.setColumns(50);
	}
  
  //
  // Read profile values from persistant storage
  public static void readParams() {
	// The flag is cleared before reading, so a missing or unreadable file still counts as loaded.
	// Later calls keep these values until the flag is set again.
	if(_updateNeeded) {
		_updateNeeded = false;
		ConfigFile config = new ConfigFile("C:\\KDMSConfig.ini");
		try {
			// An IOException is ignored, so a missing or unreadable file does not stop the lookups
			// below.
			config.read();
		} catch(IOException ie) {
		}
		
		_indexTemplate = config.getValue("IndexTemplate", "");
		// Only MSWord is given a non-empty second argument: a Program Files path without a drive
		// letter.
		_msWord = config.getValue("MSWord", "\\Program Files\\Microsoft Office\\Office\\WinWord.exe");
		_indexDatabase = config.getValue("IndexDatabase", "");
		_documentRoot = config.getValue("DocumentRoot", "");
	}
  }
	/**
	 * Each accessor calls readParams first, so it returns the cached value without touching the
	 * file unless a reload is pending.
	 */
	public static String indexTemplate() {
		readParams();
		return _indexTemplate;
	}
	public static String msWord() {
		readParams();
		return _msWord;
	}
	public static String indexDatabase() {
		readParams();
		return _indexDatabase;
	}
	public static String documentRoot() {
		readParams();
		return _documentRoot;
	}
  
  //
  // OK button pressed, so write profile parameters then quit
	void okButton_actionPerformed(ActionEvent e) {
		// Reads the current file before setting the four keys. A read failure is ignored, and the
		// set and write steps are still attempted.
		ConfigFile config = new ConfigFile("C:\\KDMSConfig.ini");
		try {
			config.read();
		} catch(IOException ie) {
		}
		
		try {
			// Field text is saved as typed, including empty strings; nothing checks that the paths
			// exist.
			config.setValue("IndexTemplate", indexTemplate.getText());
			config.setValue("MSWord", msWord.getText());
			config.setValue("IndexDatabase", indexDatabase.getText());
			config.setValue("DocumentRoot", documentRoot.getText());
			config.write();
			// The reload is requested only after a successful write. On failure the cached values
			// stay as they were and the dialog stays open with the edits.
			_updateNeeded = true;
			_parent.addToGUI("Configuration updated");
			dispose();
		} catch(IOException ie) {
			_parent.addToGUI("Configuration could not be saved: " + ie.getMessage());
		}
	}

  // Cancel button pressed so don't change profile values, just close
	void cancelButton_actionPerformed(ActionEvent e) {
		// Nothing is written and the cached static values are untouched, so any edits made in the
		// fields are dropped.
		dispose();
	}

  // Locat the index template using a file chooser dialog
	void indexTemplateBrowseButton_actionPerformed(ActionEvent e) {
		// Starts in the process's current working directory, and the ExtFileFilter is built with
		// .rtf.
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Open an index template file");
		chooser.setFileFilter(new ExtFileFilter(".rtf"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The chosen path replaces the field text only on approval; cancelling leaves the
			// field as it was. Nothing is saved until OK.
			indexTemplate.setText(chooser.getSelectedFile().getPath());
	    }
	}
  
  // Locate Microsoft Word executable using a file chooser dialog
	void msWordBrowseButton_actionPerformed(ActionEvent e) {
		// "\\" starts the chooser at the root of the current drive on Windows, unlike the other
		// choosers, which start in the working directory.
		JFileChooser chooser = new JFileChooser("\\");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Locate MS Word executable (WINWORD.EXE)");
		chooser.setFileFilter(new ExtFileFilter(".exe"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			msWord.setText(chooser.getSelectedFile().getPath());
		}
	}
  
  // Locate index database file using a file chooser dialog
	void indexDatabaseBrowseButton_actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Open an index database file");
		// The ExtFileFilter is built with .cfg for the index database file.
		chooser.setFileFilter(new ExtFileFilter(".cfg"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			indexDatabase.setText(chooser.getSelectedFile().getPath());
		}
	}

  // Locate default document root directory using a file chooser dialog
	void documentRootBrowseButton_actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser(".");
		// DIRECTORIES_ONLY lets the user pick a folder rather than a file.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Open default document root directory");
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// A trailing backslash is appended, so choosing C:\Docs fills the field with C:\Docs\.
			// Text typed into the field by hand gets no such suffix.
			documentRoot.setText(chooser.getSelectedFile().getAbsolutePath() + "\\");
		}
	}

/**
 * Each inner adapter forwards one button's ActionEvent to the matching handler on the dialog
 * passed in; all six follow the same pattern.
 */
class KDMSSetupDlg_documentRootBrowseButton_actionAdapter implements ActionListener {
  KDMSSetupDlg adaptee;

  KDMSSetupDlg_documentRootBrowseButton_actionAdapter(KDMSSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.documentRootBrowseButton_actionPerformed(e);
  }
}

/**
 * Registered on the index database Browse button in jbInit.
 */
class KDMSSetupDlg_indexDatabaseBrowseButton_actionAdapter implements ActionListener {
  KDMSSetupDlg adaptee;

  KDMSSetupDlg_indexDatabaseBrowseButton_actionAdapter(KDMSSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.indexDatabaseBrowseButton_actionPerformed(e);
  }
}

/**
 * Registered on the MS Word Browse button in jbInit.
 */
class KDMSSetupDlg_msWordBrowseButton_actionAdapter implements ActionListener {
  KDMSSetupDlg adaptee;

  KDMSSetupDlg_msWordBrowseButton_actionAdapter(KDMSSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.msWordBrowseButton_actionPerformed(e);
  }
}

/**
 * Registered on the index template Browse button in jbInit.
 */
class KDMSSetupDlg_indexTemplateBrowseButton_actionAdapter implements ActionListener {
  KDMSSetupDlg adaptee;

  KDMSSetupDlg_indexTemplateBrowseButton_actionAdapter(KDMSSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.indexTemplateBrowseButton_actionPerformed(e);
  }
}

/**
 * Registered on the Cancel button, whose handler closes the dialog without writing.
 */
class KDMSSetupDlg_cancelButton_actionAdapter implements ActionListener {
  KDMSSetupDlg adaptee;

  KDMSSetupDlg_cancelButton_actionAdapter(KDMSSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}

/**
 * Registered on the OK button, whose handler writes the config file.
 */
class KDMSSetupDlg_okButton_actionAdapter implements ActionListener {
  KDMSSetupDlg adaptee;

  KDMSSetupDlg_okButton_actionAdapter(KDMSSetupDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.okButton_actionPerformed(e);
  }
}
}
