/*
 * Lets the user edit the document entries held in one index configuration file, where each entry
 * has a title, root directory, number, category, type and abstract. The constructor maps the
 * requested document position to an index file, readParams loads that file's entries into static
 * parallel arrays, and jbInit builds the form and shows entry 0. The handlers for selection, add,
 * delete, rename, browse, category and type change those arrays in memory and redraw the form
 * through updateDocumentSelection. Number and abstract text is copied back from the text fields
 * only when the selection changes, an entry is added or OK is pressed, and OK writes the arrays
 * back to the file as numbered keys.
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/**
 * Holds the widgets and per-dialog state, while the entry data lives in static arrays shared by
 * every instance, so each new dialog reloads them.
 */
public class KDMSDocsDlg extends JDialog {
  Border titledBorder1;
  Border titledBorder2;

  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel documentPane = new JPanel();
  JPanel documentRootPane = new JPanel();
  JPanel documentDefPane = new JPanel();
  JPanel documentAbstractPane = new JPanel();
  JPanel mainPane = new JPanel();
  Border documentBorder;
  Border documentRootBorder;
  Border documentDefBorder;
  Border documentAbstractBorder;
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  JComboBox documentSelection = new JComboBox();
  JButton documentSelectAdd = new JButton();
  JButton documentSelectDel = new JButton();
  JButton documentSelectRen = new JButton();
  JTextField documentRoot = new JTextField();
  JButton documentRootBrowseButton = new JButton();
  JTextField documentNumber = new JTextField();
  JComboBox documentCategory = new JComboBox();
  JComboBox documentType = new JComboBox();
  JTextArea documentAbstract = new JTextArea();
  JScrollPane abstractScroller = new JScrollPane();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();

  /**
   * Set before each load and after a successful save; readParams skips its file read while it is
   * false and clears it on entry, so each request reloads once.
   */
  static boolean _updateNeeded = true;
  /**
   * Number of entries held in the arrays below; when it is zero the arrays still have one slot.
   */
  static int _documentCount = 0;
  /**
   * Parallel arrays indexed by entry position: slot i of each belongs to the same entry and maps
   * to keys ending in i in the index file.
   */
  private static String[] _documentTitles;
  private static String[] _documentRoot;
  private static String[] _documentNumber;
  private static String[] _documentCategory;
  private static String[] _documentType;
  private static String[] _documentAbstract;
  /**
   * Entry whose number and abstract are currently shown in the text fields and will receive them
   * when they are flushed; -1 means no entry is bound, so nothing is copied back.
   */
  int _documentEditIndex = -1;
  
  KDMSFrame  _parent = null;
  /**
   * Absolute position in KDMSIndexDlg of the index file being edited, set in the constructor.
   */
  int        _index = 0;
  /**
   * Never changed from 0 here, so the form opens on the first entry.
   */
  int        _document = 0;

  //Construct the dialog
  public KDMSDocsDlg(KDMSFrame parent, int document) {
    super(parent);
    _parent = parent;
    
    //  calculate the index value needed for the actual file we are editting
    _index = -1;
    // Counts only indexes this user may see, meaning public ones or private ones owned by the
    // current user name, and stops at the one whose visible position reaches document, keeping its
    // absolute position. Example: with index 0 private to another user and indexes 1 and 2
    // visible, document 1 skips 0, counts 1 as position 0 and 2 as position 1, so _index becomes
    // 2.
    for(int i = 0; i < KDMSIndexDlg.getIndexCount(); i++) {
    	if(KDMSIndexDlg.getIndexPrivacy(i) && 
    			!KDMSIndexDlg.getIndexPrivacyOwner(i).equalsIgnoreCase(System.getProperty("user.name"))){
    		continue;
    	}
    	_index++;
    	if(_index>=document) {
    		_index = i;
    		break;
    	}
    } /* for() */

    // Forces readParams to reload from disk, dropping unsaved edits that an earlier cancelled
    // dialog left in the static arrays.
    _updateNeeded = true;
    // Must run before jbInit, which fills the widgets from the arrays this loads.
    readParams();
    try {
      // An exception while building the form is only printed; the dialog is still packed.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  //Component initialization
  private void jbInit() throws Exception  {
    // Lays out three bordered rows (selection, number with category and type, root) above the
    // abstract area, with Cancel and OK stacked at the bottom right, then fills the widgets from
    // entry _document.
    this.getContentPane().setBackground(SystemColor.control);
    setTitle("KDMS Document List Edit");  
    documentBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Document Selection",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    documentRootBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Document Root",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    documentDefBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Document Number and Type",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    documentAbstractBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Document Abstract",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    parametersPane.setLayout(gridLayout2);
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(3);
    gridLayout2.setVgap(1);
    gridLayout3.setColumns(2);
    gridLayout3.setRows(2);
    gridLayout3.setVgap(1);
    cancelButton.addActionListener(new KDMSDocsDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new KDMSDocsDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");
    documentPane.setLayout(flowLayout1);
    documentPane.setBorder(documentBorder);
    documentSelection.addActionListener(new KDMSDocsDlg_documentSelection_actionAdapter(this));
    documentSelection.setToolTipText("Select a document for editing");
    documentSelectAdd.addActionListener(new KDMSDocsDlg_documentAdd_actionAdapter(this));
    documentSelectAdd.setToolTipText("Add a new document entry to the index");
    documentSelectAdd.setText("Add");
    documentSelectDel.addActionListener(new KDMSDocsDlg_documentDel_actionAdapter(this));
    documentSelectDel.setToolTipText("Delete the current document entry from the index");
    documentSelectDel.setText("Delete");
    documentSelectRen.addActionListener(new KDMSDocsDlg_documentRename_actionAdapter(this));
    documentSelectRen.setToolTipText("Rename the current document entry");
    documentSelectRen.setText("Rename");
    documentRootPane.setLayout(flowLayout1);
    documentRootPane.setBorder(documentRootBorder);
    documentRoot.setToolTipText("Document root for this document");
    // The root field is read-only, so the Browse button is the only way to change a document root.
    documentRoot.setEnabled(false);
    documentRootBrowseButton.addActionListener(new KDMSDocsDlg_documentRootBrowseButton_actionAdapter(this));
    documentRootBrowseButton.setToolTipText("Browse to locate document root");
    documentRootBrowseButton.setText("Browse");
    documentDefPane.setLayout(flowLayout1);
    documentDefPane.setBorder(documentDefBorder);
    documentNumber.setToolTipText("Enter document number (or base filename) here");
    documentCategory.addActionListener(new KDMSDocsDlg_documentCategory_actionAdapter(this));
    documentCategory.setToolTipText("The category of document");
    documentType.addActionListener(new KDMSDocsDlg_documentType_actionAdapter(this));
    documentType.setToolTipText("The type of document");
    documentAbstractPane.setLayout(flowLayout1);
    documentAbstractPane.setBorder(documentAbstractBorder);
    abstractScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    abstractScroller.getViewport().add(documentAbstract, null);
    documentAbstractPane.add(abstractScroller, null);
    flowLayout1.setAlignment(FlowLayout.LEFT);
    this.getContentPane().setLayout(borderLayout4);
    this.getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    parametersPane.add(documentPane, null);
    parametersPane.add(documentDefPane, null);
    parametersPane.add(documentRootPane, null);
    documentPane.add(documentSelection, null);
    documentPane.add(documentSelectAdd, null);
    documentPane.add(documentSelectDel, null);
    documentPane.add(documentSelectRen, null);
    documentRootPane.add(documentRoot, null);
    documentRootPane.add(documentRootBrowseButton, null);
    documentDefPane.add(documentNumber, null);
    documentDefPane.add(documentCategory, null);
    documentDefPane.add(documentType, null);
    // Added with no constraint, so BorderLayout puts the abstract pane in the center of innerPane.
    innerPane.add(documentAbstractPane, null);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);
    
    // Stays visible only if updateDocumentSelection below finds no entry to show.
    documentRoot.setText("Loading...");
    documentRoot.setColumns(50);
    documentNumber.setColumns(50);
    documentAbstract.setColumns(80);
    documentAbstract.setRows(3);
    documentAbstract.setLineWrap(true);
    
    updateDocumentSelection(_document);
    
  } /* jbInit() */
  
  
  /**
   * Replaces all static arrays with the entries from the index file that KDMSIndexDlg names for
   * _index.
   */
  public void readParams() {
	  if(!_updateNeeded) return;
	  _updateNeeded = false;
	  ConfigFile file = new ConfigFile(KDMSIndexDlg.getIndexFileName(_index));
	  try {
		  // A failed read leaves DocumentCount at 0 and no entries loaded. A missing file starts
		  // empty; one that exists but can't be read is reported and OK is disabled, so the empty
		  // list is not written over it.
		  file.read();
	  } catch (IOException e) {
		  if(file.exists()) {
			  GUI.error("Can't read index file: "+e);
			  okButton.setEnabled(false);
		  }
	  }
	  // A missing key gives zero entries.
	  _documentCount = file.getInt("DocumentCount", 0);
	  
	  //  allocate arrays
	  int maxIndex = _documentCount;
	  // At least one slot is kept so that an empty list still has slot 0, which
	  // updateDocumentSelection binds and the OK handler writes into.
	  if(maxIndex<1) maxIndex = 1;
	  _documentTitles    = new String[maxIndex];
	  _documentRoot      = new String[maxIndex];
	  _documentNumber    = new String[maxIndex];
	  _documentCategory  = new String[maxIndex];
	  _documentType      = new String[maxIndex];
	  _documentAbstract  = new String[maxIndex];
	  
	  //  read all of our config
	  int i;
	  // Keys carry the entry number as a suffix, for example DocumentTitle0 and DocumentRoot0 for
	  // the first entry; a missing root, category or type falls back to the setup document root,
	  // the first category name or the first raw type entry.
	  for(i = 0; i < _documentCount; i++) {
		  _documentTitles[i]    = file.getValue("DocumentTitle"+i, "");
		  _documentRoot[i]      = file.getValue("DocumentRoot"+i, KDMSSetupDlg.documentRoot());
		  _documentNumber[i]    = file.getValue("DocumentNumber"+i, "");
		  _documentCategory[i]  = file.getValue("DocumentCategory"+i, KDMSIndexDlg.getCategoryName(0));
		  _documentType[i]      = file.getValue("DocumentType"+i, KDMSIndexDlg.getTypeRawEntry(0));
		  _documentAbstract[i]  = file.getValue("DocumentAbstract"+i, "");
	  } /* for(i) */
  }
  
  
  /**
   * Shows entry sel in every widget and binds it as the edit target. An out-of-range sel only
   * records the index and leaves the widgets as they are; for example sel 0 with no entries keeps
   * Loading... in the root field and binds slot 0.
   */
  void updateDocumentSelection(int sel) {
	  int i;
	  if(sel<0 || sel>=_documentCount) {
		  _documentEditIndex = sel;
		  return;
	  }
	  
	  //  load selection list
	  documentSelection.removeAllItems();
	  // Untitled entries are listed by their 1-based position, so an empty title in slot 2 shows
	  // as 3.
	  for(i = 0; i < _documentCount; i++) {
		  String s = _documentTitles[i];
		  if(s.length()==0) s = ""+(i+1);
		  documentSelection.addItem(s);
	  }
	  documentSelection.setSelectedIndex(sel);
	  
	  //  load selected items
	  documentRoot.setText(_documentRoot[sel]);
	  documentNumber.setText(_documentNumber[sel]);
	  
	  //  set category combo, current selection first
	  documentCategory.removeAllItems();
	  // The stored category goes first and is chosen with index 0, then every other known category
	  // follows with case-insensitive matches of it skipped; stored Spec with categories Plan,
	  // Spec, Test gives Spec, Plan, Test.
	  if(_documentCategory[sel]!=null) documentCategory.addItem(_documentCategory[sel]);
	  for(i = 0; i < KDMSIndexDlg.getCategoryCount(); i++) {
		  if(KDMSIndexDlg.getCategoryName(i).equalsIgnoreCase(_documentCategory[sel])) continue;
		  if(KDMSIndexDlg.getCategoryName(i)!=null) documentCategory.addItem(KDMSIndexDlg.getCategoryName(i));
	  }
	  documentCategory.setSelectedIndex(0);
	  
	  //  set type combo, current selection first
	  documentType.removeAllItems();
	  // Same ordering for the type combo, using raw type entries.
	  if(_documentType[sel]!=null) documentType.addItem(_documentType[sel]);
	  for(i = 0; i < KDMSIndexDlg.getTypeCount(); i++) {
		  if(KDMSIndexDlg.getTypeRawEntry(i).equalsIgnoreCase(_documentType[sel])) continue;
		  if(KDMSIndexDlg.getTypeRawEntry(i)!=null) documentType.addItem(KDMSIndexDlg.getTypeRawEntry(i));
	  }
	  documentType.setSelectedIndex(0);
	  
	  //  load abstract
	  documentAbstract.setText(_documentAbstract[sel]);
	  // Set last, after the widgets have been filled for entry sel.
	  _documentEditIndex = sel;
  }
  
  
  /**
   * Grows every array by one by copying into new arrays and appends an entry with the given title,
   * the setup document root, an empty number and abstract, and the first category and raw type.
   * The new entry's position is the old _documentCount.
   */
  public void addDocumentInfo(String newTitle) {
      String []docTitles     = new String[_documentCount+1];
      String []docNumbers    = new String[_documentCount+1];
      String []docRoots      = new String[_documentCount+1];
      String []docCategories = new String[_documentCount+1];
      String []docTypes      = new String[_documentCount+1];
      String []docAbstracts  = new String[_documentCount+1];
      	
      // Insert new document entry
      for(int i = 0; i < _documentCount; i++) {
    	  docTitles[i]    = _documentTitles[i];
    	  docRoots[i]     = _documentRoot[i];
    	  docNumbers[i]   = _documentNumber[i];
    	  docCategories[i] = _documentCategory[i];
    	  docTypes[i]     = _documentType[i];
    	  docAbstracts[i] = _documentAbstract[i];
      }
      docTitles[_documentCount]    = newTitle;
      docRoots[_documentCount]     = KDMSSetupDlg.documentRoot();
      docNumbers[_documentCount]   = "";
      docCategories[_documentCount] = KDMSIndexDlg.getCategoryName(0);
      docTypes[_documentCount]     = KDMSIndexDlg.getTypeRawEntry(0);
      docAbstracts[_documentCount] = "";
       
      _documentTitles = docTitles;
	  _documentRoot = docRoots;
	  _documentNumber = docNumbers;
	  _documentCategory = docCategories;
	  _documentType = docTypes;
	  _documentAbstract = docAbstracts;
      
      _documentCount++;
  }
  
  
  /**
   * Rebuilds every array one shorter, copying all entries except delIndex in order, so later
   * entries shift down one place. The delete handler only calls this with two or more entries, so
   * the new arrays keep at least one slot.
   */
  public void delDocumentInfo(int delIndex) {
      String []docTitles     = new String[_documentCount-1];
      String []docRoots      = new String[_documentCount-1];
      String []docNumbers    = new String[_documentCount-1];
      String []docCategories = new String[_documentCount-1];
      String []docTypes      = new String[_documentCount-1];
      String []docAbstracts  = new String[_documentCount-1];
      
      // Remove document entry
      int addIndex = 0;
      for(int i = 0; i < _documentCount; i++) {
    	  if(i==delIndex) continue;
    	  docTitles[addIndex]    = _documentTitles[i];
    	  docRoots[addIndex]     = _documentRoot[i];
    	  docNumbers[addIndex]   = _documentNumber[i];
    	  docCategories[addIndex]= _documentCategory[i];
    	  docTypes[addIndex]     = _documentType[i];
    	  docAbstracts[addIndex] = _documentAbstract[i];
    	  addIndex++;
      }
  
      _documentTitles = docTitles;
	  _documentRoot = docRoots;
	  _documentNumber = docNumbers;
	  _documentCategory = docCategories;
	  _documentType = docTypes;
	  _documentAbstract = docAbstracts;
  
      _documentCount--;
  }

  
  //  OK button selected
  void okButton_actionPerformed(ActionEvent e) {
	  // Flushes the text fields into the bound entry, since number and abstract are not copied
	  // while the user types.
	  if(_documentEditIndex>=0) {
	      _documentNumber[_documentEditIndex] = documentNumber.getText();
	      _documentAbstract[_documentEditIndex] = documentAbstract.getText();
	  }
	  _parent.addToGUI("Configuration updated");
	  // The file is read before its count and entry keys are set; a failed read is ignored and the
	  // write still goes ahead.
	  ConfigFile file = new ConfigFile(KDMSIndexDlg.getIndexFileName(_index));
	  try {
		  file.read();
	  } catch (IOException ie) {
	  }
	  try {
		  // readParams loads only keys below DocumentCount, so entries past the new count are not
		  // read back even if their keys remain.
		  file.setValue("DocumentCount", ""+_documentCount);
		  for(int i = 0; i < _documentCount; i++) {
			  file.setValue("DocumentTitle"+i, _documentTitles[i]);
			  file.setValue("DocumentRoot"+i, _documentRoot[i]);
			  file.setValue("DocumentNumber"+i, _documentNumber[i]);
			  file.setValue("DocumentCategory"+i, _documentCategory[i]);
			  file.setValue("DocumentType"+i, _documentType[i]);
			  file.setValue("DocumentAbstract"+i, _documentAbstract[i]);
		  } /* for(i) */
		  file.write();
		  // Makes the next readParams reload from the saved file.
		  _updateNeeded = true;
	  } catch (IOException ie) {
		  GUI.error("Problem writing config: "+ie);
	  }
	  // Closes the dialog whether or not the write succeeded.
	  dispose();
  }  /* okButton_actionPerformed() */

  //  cancel button selected
  void cancelButton_actionPerformed(ActionEvent e) {
	  // Edits stay only in the static arrays, and the next dialog's constructor reloads from the
	  // file, so they are dropped.
	  dispose();
  }

  
  //  add document to selection
  void documentAdd_actionPerformed(ActionEvent e) {
	  int i;
	  int sel = documentSelection.getSelectedIndex();
	  // The current count, which becomes the new entry's position.
	  int max = _documentCount;
	  
	  String newTitle = GUI.getString("Name of the new document (like Rock Acceptance Test Procedure)", "Document Add");
	  // Null means the prompt was cancelled.
	  if(newTitle==null) return;
	  // Titles are compared ignoring case, so Test Plan and test plan clash.
	  for(i = 0; i < max; i++) {
		  if(newTitle.equalsIgnoreCase(_documentTitles[i])) {
		      GUI.error("That document description is already in use");
			  return;
		  }
	  } /* for(i) */
      
      // Saves the fields of the entry being left before the arrays are replaced.
      if(_documentEditIndex>=0) {
          _documentNumber[_documentEditIndex] = documentNumber.getText();
          _documentAbstract[_documentEditIndex] = documentAbstract.getText();
      }
      addDocumentInfo(newTitle);
      // Unbinds the old entry before reselecting, so the selection handler does not copy the
      // previous entry's fields, still on screen, onto another entry.
      _documentEditIndex = -1;
      // Shows the new entry; with 3 entries before the add it shows slot 3.
      updateDocumentSelection(max);
  }  /* documentAdd_actionPerformed() */


  //  delete document from selection
  void documentDel_actionPerformed(ActionEvent e) {
	  int delIndex = documentSelection.getSelectedIndex();
      int max = _documentCount;
      
      // At least one entry must remain, which also keeps a valid entry to show afterwards.
      if(max<=1) {
    	  GUI.error("Sorry, you must have at least one document defined");
    	  return;
      }
      if(!GUI.getYesNo("Are you SURE you want to do this?", "Document Delete")) return;

      delDocumentInfo(delIndex);
	  max--;
      // Keeps the same position, which now holds the following entry, unless the last entry was
      // removed; deleting slot 2 of 3 leaves 2 entries and shows slot 1.
      int newSel = delIndex;
      if(newSel>=max) newSel--;
      
      // Unbound so the removed entry's fields are not copied onto the entry that moved into its
      // slot.
      _documentEditIndex = -1;
      updateDocumentSelection(newSel);
  }  /* documentDel_actionPerformed() */
  
  
  //  rename document in selection
  void documentRename_actionPerformed(ActionEvent e) {
	  int sel = documentSelection.getSelectedIndex();
      String docTitle = _documentTitles[sel];
      String newTitle = GUI.getString("New name for document '"+_documentTitles[sel]+"'", "Document Rename (CR if no change)");
      if(newTitle==null) return;
      // An empty answer keeps the old title.
      if(newTitle.length()==0) newTitle = docTitle;
      _documentTitles[sel] = newTitle;
      // Redraws so the selection combo lists the new title.
      updateDocumentSelection(sel);
  }  /* documentRename_actionPerformed() */


  //  browse button
  void documentRootBrowseButton_actionPerformed(ActionEvent e) {
      // Starts in the setup document root rather than the entry's current root, and accepts
      // directories only.
      JFileChooser fc = new JFileChooser(KDMSSetupDlg.documentRoot());
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setDialogTitle("Open document root directory");
      if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
          // Stored in the bound entry as an absolute path with a trailing separator.
          _documentRoot[_documentEditIndex] = fc.getSelectedFile().getAbsolutePath()+java.io.File.separator;
          documentRoot.setText(_documentRoot[_documentEditIndex]);
    }
  }  /*  documentRootBrowseButton_actionPerformed() */


  //  select new document for editting
  void documentSelection_actionPerformed(ActionEvent e) {
      // Saves the fields of the entry being left before showing the newly selected one.
      if(_documentEditIndex>=0) {
          _documentNumber[_documentEditIndex] = documentNumber.getText();
          _documentAbstract[_documentEditIndex] = documentAbstract.getText();
      }
      updateDocumentSelection(documentSelection.getSelectedIndex());
  }  /*  documentSelection_actionPerformed() */


  //  select new document category
  void documentCategory_actionPerformed(ActionEvent e) {
      // Writes the chosen category into the entry picked in the selection combo, then redraws so
      // it moves to the top of the category list.
      int sel = documentSelection.getSelectedIndex();
      String s = (String)documentCategory.getItemAt(documentCategory.getSelectedIndex());
      // getItemAt gives null when the combo is empty, as while it is cleared and refilled, so such
      // events change nothing.
      if(s!=null) {
          _documentCategory[sel] = s;
          updateDocumentSelection(sel);
      }
  }  // documentCategory_actionPerformed()

  
  //  select new document type
  void documentType_actionPerformed(ActionEvent e) {
      int sel = documentSelection.getSelectedIndex();
      String s = (String)documentType.getItemAt(documentType.getSelectedIndex());
      // Same null guard as the category handler; the chosen type then moves to the top of the type
      // list.
      if(s!=null) {
          _documentType[sel] = s;
          updateDocumentSelection(sel);
      }
  }  // documentType_actionPerformed()

} /* KDMSDocsDlg() */


/**
 * Forwards the Cancel button's action events to the dialog; the adapters below do the same for OK,
 * the selection combo, Add, Delete, Rename, Browse and the category and type combos.
 */
class KDMSDocsDlg_cancelButton_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_cancelButton_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}

class KDMSDocsDlg_okButton_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_okButton_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.okButton_actionPerformed(e);
  }
}

class KDMSDocsDlg_documentSelection_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_documentSelection_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.documentSelection_actionPerformed(e);
  }
}

class KDMSDocsDlg_documentAdd_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_documentAdd_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.documentAdd_actionPerformed(e);
  }
}

class KDMSDocsDlg_documentDel_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_documentDel_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.documentDel_actionPerformed(e);
  }
}

class KDMSDocsDlg_documentRename_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_documentRename_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
      adaptee.documentRename_actionPerformed(e);
  }
}

class KDMSDocsDlg_documentRootBrowseButton_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_documentRootBrowseButton_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.documentRootBrowseButton_actionPerformed(e);
  }
}

class KDMSDocsDlg_documentCategory_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_documentCategory_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.documentCategory_actionPerformed(e);
  }
}

class KDMSDocsDlg_documentType_actionAdapter implements ActionListener {
  KDMSDocsDlg adaptee;

  KDMSDocsDlg_documentType_actionAdapter(KDMSDocsDlg adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.documentType_actionPerformed(e);
  }
}

/* End of KDMSDocsDlg.java */
