/*
 * Edits the lists of indexes, document types and document categories kept in the index database
 * file named by KDMSSetupDlg.indexDatabase(). readParams loads that file into static arrays and
 * counts, which the static getters expose to the rest of the program; the constructor forces this
 * load before it builds the widgets. The Add, Delete, Rename, Browse and privacy handlers change
 * those arrays in place through the add/del/set helpers, then call an update*Selection method to
 * refill the matching combo box. OK writes the arrays back under numbered keys and disposes the
 * dialog, while Cancel rereads the file, which drops the in-memory edits. Each small adapter class
 * at the end forwards one widget's ActionEvent to its handler here.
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/**
 * Dialog to define the index, file types, and file categories
 */

public class KDMSIndexDlg extends JDialog
{
Border         titledBorder1;
Border         titledBorder2;
Border         indexBorder;
Border         indexFileBorder;
Border         indexPrivacyBorder;
Border         documentTypesBorder;
Border         documentCategoriesBorder;

/**
 * parametersPane stacks the five titled sections, and innerPane places it above mainPane, which
 * carries the Cancel and OK buttons.
 */
JPanel         parametersPane      = new JPanel();
JPanel         innerPane            = new JPanel();
JPanel         indexPane        = new JPanel();
JPanel         indexFilePane       = new JPanel();
JPanel         indexPrivacyPane    = new JPanel();
JPanel         documentTypesPane   = new JPanel();
JPanel         documentCategoriesPane = new JPanel();
JPanel         mainPane             = new JPanel();
BorderLayout   borderLayout3         = new BorderLayout();

JPanel         okCancelPane         = new JPanel();

BorderLayout   borderLayout2         = new BorderLayout();
GridLayout     gridLayout1           = new GridLayout();
GridLayout     gridLayout2           = new GridLayout();
GridLayout     gridLayout3           = new GridLayout();
JButton        cancelButton          = new JButton();
JButton        okButton              = new JButton();

FlowLayout indexLayout = new FlowLayout();
JComboBox indexSelection = new JComboBox();
JButton indexSelectAdd = new JButton();
JButton indexSelectDel = new JButton();
JButton indexSelectRen = new JButton();

JTextField indexFileName = new JTextField();
JButton indexFileBrowseButton = new JButton();

JCheckBox indexPrivacyButton = new JCheckBox();
JTextField indexPrivacyOwner = new JTextField();

JComboBox typeSelection = new JComboBox();
JButton typeSelectAdd = new JButton();
JButton typeSelectDel = new JButton();
JButton typeSelectRen = new JButton();

JComboBox categorySelection = new JComboBox();
JButton categorySelectAdd = new JButton();
JButton categorySelectDel = new JButton();
JButton categorySelectRen = new JButton();

BorderLayout borderLayout4 = new BorderLayout();
BorderLayout borderLayout1 = new BorderLayout();

// Shared parameters read from the index database

static boolean      _updateNeeded      = true;
/**
 * Each count is the number of live entries, and the matching arrays are at least one slot long, so
 * a count of 0 leaves one null slot. All of this state is static, so every dialog instance and
 * every caller of the static getters see the same data. The _updateNeeded flag declared above
 * decides whether readParams reloads it.
 */
static int _indexCount = 0;
/**
 * The four index arrays are parallel: position i in each describes the same index.
 */
private static String[]       _indexTitles;
private static String[]       _indexFileNames;
private static boolean[]      _indexPrivacy;
private static String[]    _indexPrivacyOwner;
static int _typeCount = 0;
/**
 * Each type entry is one string of the form 'EXT;description', as built by addTypeInfo and
 * typeRename, for example 'DOC;Word Document'.
 */
private static String[]       _typeDescriptions;
static int _categoryCount = 0;
private static String[]       _categoryNames;

/**
 * Positions last passed to each update*Selection method. The add and delete handlers set -1 just
 * before a refresh, and _indexEditIndex picks the slot that the Browse handler writes the chosen
 * file path into.
 */
int _indexEditIndex    = 0;
int _typeEditIndex     = 0;
int _categoryEditIndex = 0;

/**
 * Owning frame; the OK handler reports a successful save through its addToGUI.
 */
KDMSFrame     _parent            = null;

/////////////////////////////////////////////////////////////////////////
public KDMSIndexDlg( KDMSFrame parent)
{
  super( parent);

  _parent = parent;
  // Setting the flag before readParams forces a fresh load of the index database each time the
  // dialog is built. The load must come before jbInit, whose last steps fill the combo boxes from
  // the loaded arrays.
  _updateNeeded = true;
  readParams();

  try {
    // A failure while building the widgets is only printed; the dialog is still packed.
    jbInit();
  }
  catch( Exception e) {  e.printStackTrace();}

  pack();
}

/////////////////////////////////////////////////////////////////////////
//Component initialization
private void jbInit() throws Exception
{
  this.getContentPane().setBackground(SystemColor.control);
  this.setTitle( "KDMS Index Edit");
  
  // All five section borders use the same black one-pixel line with a left-aligned title in
  // 12-point Dialog font.
  indexBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Index Selection",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12), Color.black);
  indexFileBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Index File",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12), Color.black);
  indexPrivacyBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Private Indeces",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12), Color.black);
  documentTypesBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Document Types",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12), Color.black);
  documentCategoriesBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Document Categories",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12), Color.black);

  mainPane.setLayout(borderLayout2);
  innerPane.setMinimumSize(new Dimension(119, 91));
  innerPane.setLayout(borderLayout1);
  // parametersPane uses gridLayout2 (one column, five rows), so the sections stack in the order
  // they are added below. okCancelPane uses gridLayout1 (one column, two rows), which puts Cancel
  // above OK.
  parametersPane.setLayout(gridLayout2);
  okCancelPane.setLayout(gridLayout1);

  gridLayout1.setColumns(1);
  gridLayout1.setRows(2);
  gridLayout1.setVgap(5);

  gridLayout2.setColumns(1);
  gridLayout2.setRows(5);
  gridLayout2.setVgap(1);

  gridLayout3.setColumns(2);
  gridLayout3.setRows(2);
  gridLayout3.setVgap(1);

  // Every widget gets its own adapter object, which calls back the matching *_actionPerformed
  // method of this dialog.
  cancelButton.addActionListener(new KDMSIndexDlg_cancelButton_actionAdapter(this));
  cancelButton.setToolTipText("Exit and discard changes");
  
  cancelButton.setText("Cancel");
  okButton.addActionListener(new KDMSIndexDlg_okButton_actionAdapter(this));
  okButton.setText("OK");
  okButton.setToolTipText("Save the modified parameters");

  // indexLayout is a single FlowLayout object shared by all five section panes, so the LEFT
  // alignment set further down applies to each of them.
  indexPane.setLayout(indexLayout);
  indexPane.setBorder(indexBorder);
  
  indexSelection.addActionListener(new KDMSIndexDlg_indexSelection_actionAdapter(this));
  indexSelection.setToolTipText("Select an index for editing");
  indexSelectAdd.addActionListener(new KDMSIndexDlg_indexAdd_actionAdapter(this));
  indexSelectAdd.setToolTipText("Add a new index entry to the list");
  indexSelectAdd.setText("Add");
  indexSelectDel.addActionListener(new KDMSIndexDlg_indexDel_actionAdapter(this));
  indexSelectDel.setToolTipText("Delete the current index entry from the list");
  indexSelectDel.setText("Delete");
  indexSelectRen.addActionListener(new KDMSIndexDlg_indexRename_actionAdapter(this));
  indexSelectRen.setToolTipText("Rename the current index entry");
  indexSelectRen.setText("Rename");
  
  indexFilePane.setLayout(indexLayout);
  indexFilePane.setBorder(indexFileBorder);
  indexFileName.setToolTipText("Index File");
  // The file field is disabled; its text changes only through updateIndexSelection and the Browse
  // handler.
  indexFileName.setEnabled(false);
  indexFileBrowseButton.addActionListener(new KDMSIndexDlg_indexFileBrowseButton_actionAdapter(this));
  indexFileBrowseButton.setToolTipText("Browse to locate index file");
  indexFileBrowseButton.setText("Browse");
  
  indexPrivacyPane.setLayout(indexLayout);
  indexPrivacyPane.setBorder(indexPrivacyBorder);
  indexPrivacyButton.setText("Private");
  indexPrivacyButton.addActionListener(new KDMSIndexDlg_indexPrivacyButton_actionAdapter(this));
  indexPrivacyButton.setToolTipText("Check this box if some files are located on your local PC");
  indexPrivacyOwner.setToolTipText("Owner of the private index");
    // The owner field is disabled as well; the owner comes from the user.name system property when
    // the Private box is ticked.
    indexPrivacyOwner.setEnabled(false);
  
  documentTypesPane.setLayout(indexLayout);
  documentTypesPane.setBorder(documentTypesBorder);
  typeSelection.addActionListener(new KDMSIndexDlg_typeSelection_actionAdapter(this));
  typeSelection.setToolTipText("Select a type for editing");
  typeSelectAdd.addActionListener(new KDMSIndexDlg_typeAdd_actionAdapter(this));
  typeSelectAdd.setToolTipText("Add a new type entry to the list");
  typeSelectAdd.setText("Add");
  typeSelectDel.addActionListener(new KDMSIndexDlg_typeDel_actionAdapter(this));
  typeSelectDel.setToolTipText("Delete the current type entry from the list");
  typeSelectDel.setText("Delete");
  typeSelectRen.addActionListener(new KDMSIndexDlg_typeRename_actionAdapter(this));
  typeSelectRen.setToolTipText("Rename the current type entry");
  typeSelectRen.setText("Rename");
  
  documentCategoriesPane.setLayout(indexLayout);
  documentCategoriesPane.setBorder(documentCategoriesBorder);
  categorySelection.addActionListener(new KDMSIndexDlg_categorySelection_actionAdapter(this));
  categorySelection.setToolTipText("Select a category for editing");
  categorySelectAdd.addActionListener(new KDMSIndexDlg_categoryAdd_actionAdapter(this));
  categorySelectAdd.setToolTipText("Add a new category entry to the list");
  categorySelectAdd.setText("Add");
  categorySelectDel.addActionListener(new KDMSIndexDlg_categoryDel_actionAdapter(this));
  categorySelectDel.setToolTipText("Delete the current category entry from the list");
  categorySelectDel.setText("Delete");
  categorySelectRen.addActionListener(new KDMSIndexDlg_categoryRename_actionAdapter(this));
  categorySelectRen.setToolTipText("Rename the current category entry");
  categorySelectRen.setText("Rename");
  // The alignment can be set after the panes received the layout because FlowLayout reads it each
  // time it lays out a container.
  indexLayout.setAlignment(FlowLayout.LEFT);
  getContentPane().setLayout(borderLayout4);
  
  // Show the GUI
  
  this.getContentPane().add(innerPane, BorderLayout.CENTER);
  // The sections are added in display order: index selection, index file, privacy, document types,
  // document categories.
  innerPane.add(parametersPane, BorderLayout.NORTH);
  parametersPane.add(indexPane, null);
  parametersPane.add(indexFilePane, null);
  parametersPane.add(indexPrivacyPane, null);
  parametersPane.add(documentTypesPane, null);
  parametersPane.add(documentCategoriesPane, null);
  
  indexPane.add(indexSelection, null);
  indexPane.add(indexSelectAdd, null);
  indexPane.add(indexSelectDel, null);
  indexPane.add(indexSelectRen, null);
  
  indexFilePane.add(indexFileName, null);
  indexFilePane.add(indexFileBrowseButton, null);
  
  indexPrivacyPane.add(indexPrivacyButton, null);
  indexPrivacyPane.add(indexPrivacyOwner, null);
  
  documentTypesPane.add(typeSelection, null);
  documentTypesPane.add(typeSelectAdd, null);
  documentTypesPane.add(typeSelectDel, null);
  documentTypesPane.add(typeSelectRen, null);
  
  documentCategoriesPane.add(categorySelection, null);
  documentCategoriesPane.add(categorySelectAdd, null);
  documentCategoriesPane.add(categorySelectDel, null);
  documentCategoriesPane.add(categorySelectRen, null);
  
  // mainPane sits below the sections and holds the button column at its EAST edge, which puts the
  // buttons at the right.
  innerPane.add(mainPane, BorderLayout.SOUTH);
  mainPane.add(okCancelPane,  BorderLayout.EAST);
  okCancelPane.add(cancelButton, null);
  okCancelPane.add(okButton, null);

  // This placeholder is replaced by the selected index's file path when updateIndexSelection runs
  // with at least one index defined.
  indexFileName.setText("Loading...");
  // The 50 and 20 columns set the preferred widths that pack() in the constructor uses for the two
  // text fields.
  indexFileName.setColumns(50);
  indexPrivacyOwner.setColumns(20);

  // The combo boxes are filled last, after all listeners and panes are in place, starting at
  // position 0 of each list.
  updateIndexSelection( _indexEditIndex);
  updateTypeSelection( _typeEditIndex);
  updateCategorySelection( _categoryEditIndex);
}

/////////////////////////////////////////////////////////////////////////
//  Reads the index, type and category definitions from the index database
public static void readParams()
{
   // Loads only while _updateNeeded is set. The flag is cleared first, so later calls reuse the
   // arrays until the constructor, OK or Cancel sets it again.
   if (_updateNeeded) {
      _updateNeeded = false;

      ConfigFile cfg = new ConfigFile( KDMSSetupDlg.indexDatabase());
      
      // A read failure is ignored, and the lookups below still run, each with its default (0 for
      // counts, an empty string or false for entries).
      try {
         cfg.read();
      }
         catch( IOException ex) { ; }

         // Keys are numbered from 0 by position: with IndexCount=2 the file holds IndexName0,
         // IndexFile0, IndexPrivacy0 and IndexOwner0, then the same four keys ending in 1.
         _indexCount = cfg.getInt("IndexCount",0);
         _typeCount = cfg.getInt("TypeCount",0);
         _categoryCount = cfg.getInt("CategoryCount",0);
         
         int i;
         // The arrays get at least one slot even when a count is 0, so position 0 exists. Example:
         // IndexCount=0 gives a=1, the loop runs zero times, and slot 0 stays null (false for
         // privacy).
         int a = _indexCount;
         if (a<1) {
            a=1;
         }
         _indexTitles = new String[a];
         _indexFileNames = new String[a];
         _indexPrivacy = new boolean[a];
         _indexPrivacyOwner = new String[a];
         
         for(i=0;i<_indexCount;i++) {
            _indexTitles[i] = cfg.getValue("IndexName"+i,"");
            _indexFileNames[i] = cfg.getValue("IndexFile"+i,"");
            _indexPrivacy[i] = cfg.getBoolean("IndexPrivacy"+i,false);
            _indexPrivacyOwner[i] = cfg.getValue("IndexOwner"+i,"");
         }
         
         a = _typeCount;
         if (a<1) {
            a=1;
         }
         _typeDescriptions = new String[a];
         for(i=0;i<_typeCount;i++) {
            // Type entries are stored whole, in their 'EXT;description' form, and are not split
            // here.
            _typeDescriptions[i] = cfg.getValue("TypeDescr"+i,"");
         }
         
         a = _categoryCount;
         if (a<1) {
            a=1;
         }
         _categoryNames = new String[a];
         for(i=0;i<_categoryCount;i++) {
            // Category names are kept under CategoryDescr keys, the same prefix the OK handler
            // writes.
            _categoryNames[i] = cfg.getValue("CategoryDescr"+i,"");
         }
      
   }
}

/////////////////////////////////////////////////////////////////////////
//  Method to update parameter values in UI components.

void updateIndexSelection( int entryNo) 
{
  // The list is refilled and an entry selected only when entryNo is a valid position. Otherwise,
  // for example with -1 from an empty selection, the widgets are left as they are and only
  // _indexEditIndex is updated below.
  if ((entryNo >= 0) && (entryNo < _indexCount)) {
    indexSelection.removeAllItems();
    // insert the new entries
    for( int i = 0; i < _indexCount; i++) {
      // An empty name is shown as its 1-based position, so a blank third entry appears as '3'.
      int rep = i+1;
      String entry = getIndexName(i);
      if (entry.length() == 0) {
         entry = ""+rep;
      }
      indexSelection.addItem( entry);
    }
    
    indexSelection.setSelectedIndex( entryNo);
    // The file, privacy box and owner fields show the entry just selected. The owner text is blank
    // whenever that entry is not private, even if an owner is still stored for it.
    indexFileName.setText(_indexFileNames[entryNo]);
    indexPrivacyButton.setSelected(_indexPrivacy[entryNo]);
      if (_indexPrivacy[entryNo] == true) {
        indexPrivacyOwner.setText(_indexPrivacyOwner[entryNo]);
      } else {
        indexPrivacyOwner.setText("");
      }
  }
  
  // Stored in every case; the Browse handler later writes its path into this slot.
  _indexEditIndex = entryNo;
}

/////////////////////////////////////////////////////////////////////////
//  Method to update type selection entry in UI components.
void updateTypeSelection( int entryNo) 
{
  // The list is rebuilt only when entryNo is below the type count. The labels are the raw
  // 'EXT;description' strings, and a blank one is shown as its 1-based position.
  if (entryNo < _typeCount) {
    typeSelection.removeAllItems();
    // insert the new entries
    for( int i = 0; i < _typeCount; i++) {
      int rep = i+1;
      String entry = getTypeRawEntry(i);
      if (entry.length() == 0) {
         entry = ""+rep;
      }
      typeSelection.addItem( entry);
    }
    
    typeSelection.setSelectedIndex( entryNo);
  }
  
  _typeEditIndex = entryNo;
}

/////////////////////////////////////////////////////////////////////////
//  Method to update category selection entry in UI components.
void updateCategorySelection( int entryNo)
{
  // Follows the same refill pattern as the type list, with category names as labels.
  if (entryNo < _categoryCount) {
    categorySelection.removeAllItems();
    // insert the new entries
    for( int i = 0; i < _categoryCount; i++) {
      int rep = i+1;
      String entry = getCategoryName(i);
      if (entry.length() == 0) {
         entry = ""+rep;
      }
      categorySelection.addItem( entry);
    }
    
    categorySelection.setSelectedIndex( entryNo);
  }
  
  _categoryEditIndex = entryNo;
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for index name
public static String getIndexName( int indexNo)
{
   // Valid for positions 0 to getIndexCount()-1. Positions shift after a delete: removing position
   // 1 of 3 moves the entry at 2 down to 1.
   return _indexTitles[indexNo];
}

/////////////////////////////////////////////////////////////////////////
//  Setter for index name
public void setIndexName( String value, int indexNo)
{
   // This is an instance method, yet it writes the static array, so every reader sees the new name
   // at once. Nothing reaches the file until OK.
   _indexTitles[indexNo] = value;
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for number of defined indeces
public static int getIndexCount()
{
   return _indexCount;
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for index privacy flag
public static boolean getIndexPrivacy( int indexNo)
{
   return _indexPrivacy[indexNo];
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for index privacy owner
public static String getIndexPrivacyOwner( int indexNo)
{
   // Meaningful only while the privacy flag at the same position is true; updateIndexSelection
   // hides it otherwise.
   return _indexPrivacyOwner[indexNo];
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for index file name
public static String getIndexFileName( int indexNo)
{
   // Holds the path chosen through Browse, or an empty string for an index added in this dialog
   // and not yet given a file.
   return _indexFileNames[indexNo];
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for number of defined document types
public static int getTypeCount()
{
   return _typeCount;
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for type info in raw form (i.e. as entered delimited by ;)
public static String getTypeRawEntry( int typeNo)
{
   // Returns the combined string. typeAdd and typeRename split it on ';' to get the extension and
   // the description.
   return _typeDescriptions[typeNo];
}

/////////////////////////////////////////////////////////////////////////
//  Setter for type info in raw form (i.e. as entered delimited by ;)
public void setTypeRawEntry( String value, int typeNo)
{
    // The caller passes the already combined 'EXT;description' string.
    _typeDescriptions[typeNo] = value;
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for number of defined categoriess
public static int getCategoryCount()
{
   return _categoryCount;
}

/////////////////////////////////////////////////////////////////////////
//  Static getter for category name
public static String getCategoryName( int catNo)
{
   return _categoryNames[catNo];
}

/////////////////////////////////////////////////////////////////////////
//  Setter for category name
public void setCategoryName( String value, int catNo)
{
    _categoryNames[catNo] = value;
}

/////////////////////////////////////////////////////////////////////////
// Method to add an index to our database
public void addIndexInfo( String title)
{
   int i;
   
   // Java arrays cannot grow, so four new arrays one slot longer are built and the old entries
   // copied in. The new index goes last, with no file, no privacy and no owner. Example: with 2
   // indexes the new arrays have 3 slots and the new title goes to slot 2.
   String[] tmpTitles = new String[_indexCount+1];
   String[] tmpFileNames = new String[_indexCount+1];
   boolean[] tmpPrivacy = new boolean[_indexCount+1];
   String[] tmpOwner = new String[_indexCount+1];
   
   for(i=0;i<_indexCount;i++) {
      tmpTitles[i] = _indexTitles[i];
      tmpFileNames[i] = _indexFileNames[i];
       tmpPrivacy[i] = _indexPrivacy[i];
      tmpOwner[i] = _indexPrivacyOwner[i];
   }
   tmpTitles[_indexCount] = title;
   tmpFileNames[_indexCount] = "";
   tmpPrivacy[_indexCount] = false;
   tmpOwner[_indexCount] = "";
   
   _indexTitles = tmpTitles;
   _indexFileNames = tmpFileNames;
   _indexPrivacy = tmpPrivacy;
   _indexPrivacyOwner = tmpOwner;
   // The count is raised only after all four arrays are swapped in, which keeps the count in step
   // with the array lengths.
   _indexCount++;
}

/////////////////////////////////////////////////////////////////////////
// Method to remove an index from our database
public void delIndexInfo( int index)
{
   int i,j;
   
   // Needs _indexCount of at least 1; indexDel_actionPerformed calls it only when 2 or more exist.
   // Example: deleting position 1 of 3 builds 2-slot arrays, and j copies old entries 0 and 2 into
   // slots 0 and 1.
   String[] tmpTitles = new String[_indexCount-1];
   String[] tmpFileNames = new String[_indexCount-1];
   boolean[] tmpPrivacy = new boolean[_indexCount-1];
   String[] tmpOwner = new String[_indexCount-1];
   
   j = 0;
   for(i=0;i<_indexCount;i++) {
      if (i != index) {
         tmpTitles[j] = _indexTitles[i];
         tmpFileNames[j] = _indexFileNames[i];
         tmpPrivacy[j] = _indexPrivacy[i];
      // j moves on only here, after all four copies for the kept entry are done.
      tmpOwner[j++] = _indexPrivacyOwner[i];
      }
   }
   
   _indexTitles = tmpTitles;
   _indexFileNames = tmpFileNames;
   _indexPrivacy = tmpPrivacy;
   _indexPrivacyOwner = tmpOwner;
   _indexCount--;
}

/////////////////////////////////////////////////////////////////////////
// Method to add a type entry to our database
public void addTypeInfo( String extension, String descr)
{
   int i;
   
   String[] tmp = new String[_typeCount+1];
   
   for(i=0;i<_typeCount;i++) {
      tmp[i] = _typeDescriptions[i];
   }
   
   // The extension is upper-cased and joined to the description with ';', so ('doc', 'Word
   // Document') becomes 'DOC;Word Document'.
   String combo = extension.toUpperCase()+";"+descr;
   tmp[_typeCount] = combo;
   
   _typeDescriptions = tmp;
   _typeCount++;
}

/////////////////////////////////////////////////////////////////////////
// Method to delete a type entry from our database
public void delTypeInfo( int index)
{
   int i,j;
   
   // Uses the same shifting copy as delIndexInfo, on the single type array.
   String[] tmp = new String[_typeCount-1];
   
   j = 0;
   for(i=0;i<_typeCount;i++) {
      if (i != index) {
         tmp[j++] = _typeDescriptions[i];
      }
   }
   
   _typeDescriptions = tmp;
   _typeCount--;
}

/////////////////////////////////////////////////////////////////////////
// Method to add a category entry to our database
public void addCategoryInfo( String category)
{
   int i;
   
   String[] tmp = new String[_categoryCount+1];
   
   for(i=0;i<_categoryCount;i++) {
      tmp[i] = _categoryNames[i];
   }
   
   // Appended at the end, so the new category's position equals the old count, which the Add
   // handler then selects.
   tmp[_categoryCount] = category;
   
   _categoryNames = tmp;
   _categoryCount++;
}

/////////////////////////////////////////////////////////////////////////
// Method to delete a category entry from our database
public void delCategoryInfo( int index)
{
   int i,j;
   
   // Uses the same shifting copy as delIndexInfo, on the category array.
   String[] tmp = new String[_categoryCount-1];
   
   j = 0;
   for(i=0;i<_categoryCount;i++) {
      if (i != index) {
         tmp[j++] = _categoryNames[i];
      }
   }
   
   _categoryNames = tmp;
   _categoryCount--;
}

/////////////////////////////////////////////////////////////////////////
//  Method to persist changes
void okButton_actionPerformed(ActionEvent e) 
{
  // The existing file is read first, the keys below are set on it, and the whole file is then
  // written back.
  ConfigFile cfg = new ConfigFile( KDMSSetupDlg.indexDatabase());
  try {
    // A missing or unreadable file does not stop the save; writing goes ahead with whatever cfg
    // holds.
    cfg.read();
  }
    catch( IOException ex) { ; }
  
  try {
  
     // Counts and flags are stored as strings; a privacy flag becomes 'true' or 'false', which
     // readParams reads back with getBoolean.
     cfg.setValue("IndexCount",""+_indexCount);
     cfg.setValue("TypeCount",""+_typeCount);
     cfg.setValue("CategoryCount",""+_categoryCount);
  
     for(int i=0;i<_indexCount;i++) {
        cfg.setValue("IndexName"+i,_indexTitles[i]);
        cfg.setValue("IndexFile"+i,_indexFileNames[i]);
        cfg.setValue("IndexPrivacy"+i,""+_indexPrivacy[i]);
        cfg.setValue("IndexOwner"+i,_indexPrivacyOwner[i]);
     }
  
     for(int i=0;i<_typeCount;i++) {
        cfg.setValue("TypeDescr"+i,_typeDescriptions[i]);
     }
  
     for(int i=0;i<_categoryCount;i++) {
        cfg.setValue("CategoryDescr"+i,_categoryNames[i]);
     }
  
     cfg.write();
     // The flag is set only after a successful write, so the next readParams reloads what was just
     // saved.
     _updateNeeded = true;
  
  }
     catch( IOException ex) {
        // On a write failure the dialog stays open with the edits still in memory, so the user can
        // try OK again or cancel.
        GUI.error( "Can't write index database");
        return;
     }

  // Reports the save to the parent frame.
  _parent.addToGUI( "Configuration updated");
  // The dialog closes only after the save succeeded.
  dispose();
}

/////////////////////////////////////////////////////////////////////////
//  Callback for Cancel button
void cancelButton_actionPerformed(ActionEvent e) 
{
  // Edits already made to the static arrays are rolled back here by rereading the file.
  _updateNeeded = true;
  readParams();
  dispose();
}

/////////////////////////////////////////////////////////////////////////
//  Callback for index.Add button
void indexAdd_actionPerformed(ActionEvent e) 
{
   int selectedItem = indexSelection.getSelectedIndex();
   int curCount = _indexCount;

   // A null result means the prompt was cancelled. An empty name is accepted and later shown as
   // its position number.
   String value = GUI.getString( "Name of the new index (like Rock Documents)","Index Add");
   if (value == null) return;

   // Make sure it's not a duplicate
   
   for (int i=0;i<curCount;i++) {
      // Names are compared ignoring case, so 'Rock' is refused when 'ROCK' already exists.
      if (value.equalsIgnoreCase( getIndexName(i))) {
         GUI.error("That index is already in use");
         return;
      }
   }

   addIndexInfo( value);
   _indexEditIndex = -1;
   // The new entry sits at the old count; for example, adding to 2 indexes selects position 2.
   updateIndexSelection( curCount);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for index.Delete button
void indexDel_actionPerformed(ActionEvent e) 
{
   int selectedItem = indexSelection.getSelectedIndex();
   int curCount = _indexCount;

   // At least one index must remain.
   if (curCount <= 1) {
      GUI.error("Sorry, you must have at least one index defined");
      return;
   }

   // Make sure they want to do this
   
   if (!GUI.getYesNo( "Are you SURE you want to do this?","Index Delete")) return;
      
   // Now delete this entry

   delIndexInfo( selectedItem);

   // Update the display

   curCount--;
   
   // If the last entry was removed, the selection moves to the new last one: deleting position 2
   // of 3 leaves 2 entries, and since 2 >= 2, position 1 is selected. Otherwise the following
   // entry slides into the same position and stays selected.
   int newSelection = selectedItem;
   if (newSelection >= curCount) {
      newSelection--;
   }
   _indexEditIndex = -1;
   updateIndexSelection( newSelection);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for index Rename button
void indexRename_actionPerformed(ActionEvent e) 
{
   int selectedItem = indexSelection.getSelectedIndex();
   // -1 means no entry is selected, so there is nothing to rename.
   if (selectedItem < 0) return;
   String indexName = getIndexName( selectedItem);
   
   String value = GUI.getString( "New name for index '"+getIndexName(selectedItem)+"'","Index Rename (CR if no change)");
   if (value == null) {
      return; // Cancelled
   }
   // An empty answer keeps the old name, as the '(CR if no change)' title says.
   if (value.length() == 0) {
     value = indexName;
   }

   setIndexName( value, selectedItem);
      
   // Rebuilds the list so the combo box shows the new label.
   updateIndexSelection( selectedItem);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for index file Browse button
void indexFileBrowseButton_actionPerformed(ActionEvent e) 
{
   // Set up an open dialog showing directories & "*.cfg"
   
   JFileChooser chooser = new JFileChooser(".");
   // The chooser opens in the working directory and applies the .cfg file filter.
   chooser.setFileSelectionMode( JFileChooser.FILES_ONLY);
   chooser.setDialogTitle("Open an index file");
   chooser.setFileFilter( new ExtFileFilter( ".cfg"));

   int choose = chooser.showOpenDialog( this);
   if (choose == JFileChooser.APPROVE_OPTION) {
   
      // Does the chosen file exist? If not, offer to create it
      
      File test = new File(chooser.getSelectedFile().getPath());
      boolean fileOK = true;
      boolean created = false;
      // A missing file is created only after the user confirms; declining leaves the stored path
      // unchanged.
      if (!test.exists()) {
         fileOK = GUI.getYesNo( "Create "+chooser.getSelectedFile().getPath()+"?","Confirm");
         created = fileOK;
      }
      if (fileOK) {
      
         // Open the file and create a start record
         
         if (created) {
            try {
               // The new file gets a single empty line.
               BufferedWriter out = new BufferedWriter( new FileWriter( chooser.getSelectedFile().getPath()));
               out.newLine();
               out.close();
            }
            catch( IOException ex) {
               GUI.error( "Can't create index file");
               return;
            }         
         }
         // The path goes into slot _indexEditIndex, the entry last shown by updateIndexSelection.
         _indexFileNames[_indexEditIndex] = chooser.getSelectedFile().getPath();
         indexFileName.setText(_indexFileNames[_indexEditIndex]);
      }
   }
}

/////////////////////////////////////////////////////////////////////////
//  Private index checkbox event
void indexPrivacyButton_actionPerformed (ActionEvent e) 
{
   int selectedItem = indexSelection.getSelectedIndex();
   if (selectedItem < 0) return;
  
   // Store the state of the privacy checkbox; a private index is owned by the current user
   _indexPrivacy[selectedItem] = indexPrivacyButton.isSelected();
   // Ticking the box records the current login name from user.name as owner. Unticking keeps the
   // stored owner, which updateIndexSelection then hides.
   if (_indexPrivacy[selectedItem] == true) {
      _indexPrivacyOwner[selectedItem] = System.getProperty("user.name");
   }
  // The refresh also redisplays the owner field to match the new flag.
  updateIndexSelection( selectedItem);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for type Rename button
void typeRename_actionPerformed(ActionEvent e) 
{
   int selectedItem = typeSelection.getSelectedIndex();
   // The raw entry must hold an extension; a missing description is taken as empty.
   // StringTokenizer skips empty tokens between separators.
   StringTokenizer strtok = new StringTokenizer(getTypeRawEntry( selectedItem),";");
   // Example: 'DOC;Word Document' gives oldExt 'DOC' and oldDesc 'Word Document'.
   String oldExt = strtok.nextToken();
   String oldDesc = strtok.hasMoreTokens() ? strtok.nextToken() : "";
   String ext = null;
   String desc = null;
   
   // Cancelling either prompt leaves the entry unchanged, because nothing is stored until both
   // answers are in.
   ext = GUI.getString( "New extension for type '"+getTypeRawEntry(selectedItem)+"'","Type Rename (CR if no change)");
   if (ext == null) {
      return; // Cancelled
   }
   if (ext.length() == 0) {
     ext = oldExt;
   }

   desc = GUI.getString( "New description for type '"+getTypeRawEntry(selectedItem)+"'","Type Rename (CR if no change)");
   if (desc == null) {
      return; // Cancelled
   }
   if (desc.length() == 0) {
     desc = oldDesc;
   }
   
   // The extension is upper-cased again on save, so 'pdf' is stored as 'PDF;' followed by the
   // description.
   setTypeRawEntry( ext.toUpperCase()+";"+desc, selectedItem);
      
   updateTypeSelection( selectedItem);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for type.Add button
void typeAdd_actionPerformed(ActionEvent e) 
{
   int selectedItem = typeSelection.getSelectedIndex();
   int curCount = _typeCount;

   String extension = null;
   String description = null;
   
   // Both prompts must be answered; cancelling either one stops without changes.
   extension = GUI.getString( "File extension of the new type (like DOC)","Type Add");
   if (extension == null) return;
   
   description = GUI.getString( "Description of the new type (like Word Document)","Type Add");
   if (description == null) return;
   
   // Make sure it's not a duplicate
   
   for( int i = 0; i < curCount; i++) {
      // Only the part before the first ';' is compared, ignoring case, so 'doc' clashes with an
      // existing 'DOC;Word Document' whatever the description.
      String combo = new StringTokenizer( getTypeRawEntry(i),";").nextToken();
      if (extension.equalsIgnoreCase( combo)) {
         GUI.error("That type is already in use");
         return;
      }
   }
   
   addTypeInfo( extension, description);
   _typeEditIndex = -1;
   // The new type sits at the old count and is selected.
   updateTypeSelection( curCount);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for type.Delete button
void typeDel_actionPerformed(ActionEvent e) 
{
   int selectedItem = typeSelection.getSelectedIndex();
   int curCount = _typeCount;

   // At least one type must remain.
   if (curCount <= 1) {
      GUI.error("Sorry, you must have at least one type defined");
      return;
   }

   // Make sure they want to do this
   
   if (!GUI.getYesNo( "Are you SURE you want to do this?","Type Delete")) return;
      
   // Now delete this entry

   delTypeInfo( selectedItem);

   // Update the display

   curCount--;
   
   // Same rule as the index list: removing the last entry selects the new last one.
   int newSelection = selectedItem;
   if (newSelection >= curCount) {
      newSelection--;
   }
   _typeEditIndex = -1;
   updateTypeSelection( newSelection);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for category Rename button
void categoryRename_actionPerformed(ActionEvent e) 
{
   int selectedItem = categorySelection.getSelectedIndex();
   String indexName = getCategoryName( selectedItem);
   
   // An empty answer keeps the old category name.
   String value = GUI.getString( "New name for category '"+getCategoryName(selectedItem)+"'","Category Rename (CR if no change)");
   if (value == null) {
      return; // Cancelled
   }
   if (value.length() == 0) {
     value = indexName;
   }

   setCategoryName( value, selectedItem);
      
   updateCategorySelection( selectedItem);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for category.Add button
void categoryAdd_actionPerformed(ActionEvent e) 
{
   int selectedItem = categorySelection.getSelectedIndex();
   int curCount = _categoryCount;

   String value = GUI.getString( "Name of the new category (like Test Report)","Category Add");
   if (value == null) return;

   // Make sure it's not a duplicate
   
   for (int i=0;i<curCount;i++) {
      // Names are compared ignoring case, as for indexes.
      if (value.equalsIgnoreCase( getCategoryName(i))) {
         GUI.error("That category is already in use");
         return;
      }
   }

   addCategoryInfo( value);
   _categoryEditIndex = -1;
   // The new category sits at the old count and is selected.
   updateCategorySelection( curCount);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for category.Delete button
void categoryDel_actionPerformed(ActionEvent e) 
{
   int selectedItem = categorySelection.getSelectedIndex();
   int curCount = _categoryCount;

   // At least one category must remain.
   if (curCount <= 1) {
      GUI.error("Sorry, you must have at least one category defined");
      return;
   }

   // Make sure they want to do this
   
   if (!GUI.getYesNo( "Are you SURE you want to do this?","Category Delete")) return;
      
   // Now delete this entry

   delCategoryInfo( selectedItem);

   // Update the display

   curCount--;
   
   // Same rule as the index list: removing the last entry selects the new last one.
   int newSelection = selectedItem;
   if (newSelection >= curCount) {
      newSelection--;
   }
   _categoryEditIndex = -1;
   updateCategorySelection( newSelection);
}

/////////////////////////////////////////////////////////////////////////
//  Callback for index select changed events
void indexSelection_actionPerformed(ActionEvent e) 
{
   // Shows the file and privacy details of the entry the user picked. getSelectedIndex can return
   // -1, which updateIndexSelection only records.
   updateIndexSelection( indexSelection.getSelectedIndex());
}

/////////////////////////////////////////////////////////////////////////
//  Callback for type select changed events
void typeSelection_actionPerformed(ActionEvent e) 
{
}

/////////////////////////////////////////////////////////////////////////
//  Callback for category select changed events
void categorySelection_actionPerformed(ActionEvent e) 
{
}

}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_okButton_actionAdapter implements java.awt.event.ActionListener
{
  /**
   * Dialog whose okButton_actionPerformed receives each OK click.
   */
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_okButton_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.okButton_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener
{
  /**
   * Dialog whose cancelButton_actionPerformed rereads the file and closes.
   */
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_cancelButton_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.cancelButton_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_indexSelection_actionAdapter implements java.awt.event.ActionListener
{
  /**
   * Index combo box changes go to indexSelection_actionPerformed, which refreshes the detail
   * fields.
   */
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_indexSelection_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.indexSelection_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_indexAdd_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_indexAdd_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.indexAdd_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_indexDel_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_indexDel_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.indexDel_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_indexRename_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_indexRename_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.indexRename_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_indexPrivacyButton_actionAdapter implements java.awt.event.ActionListener
{
  /**
   * Forwards checkbox clicks, which store the flag and the owner.
   */
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_indexPrivacyButton_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.indexPrivacyButton_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_indexFileBrowseButton_actionAdapter implements java.awt.event.ActionListener
{
  /**
   * Forwards Browse clicks to the file chooser handler.
   */
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_indexFileBrowseButton_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.indexFileBrowseButton_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_typeSelection_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_typeSelection_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.typeSelection_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_typeAdd_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_typeAdd_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.typeAdd_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_typeDel_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_typeDel_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.typeDel_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_typeRename_actionAdapter implements java.awt.event.ActionListener
{
  /**
   * Forwards type Rename clicks, which ask for the extension and then the description.
   */
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_typeRename_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.typeRename_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_categorySelection_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_categorySelection_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.categorySelection_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_categoryAdd_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_categoryAdd_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.categoryAdd_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_categoryDel_actionAdapter implements java.awt.event.ActionListener
{
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_categoryDel_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.categoryDel_actionPerformed(e);
  }
}

/////////////////////////////////////////////////////////////////////////
class KDMSIndexDlg_categoryRename_actionAdapter implements java.awt.event.ActionListener
{
  /**
   * Forwards category Rename clicks to categoryRename_actionPerformed.
   */
  KDMSIndexDlg adaptee;

  KDMSIndexDlg_categoryRename_actionAdapter(KDMSIndexDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.categoryRename_actionPerformed(e);
  }
}
