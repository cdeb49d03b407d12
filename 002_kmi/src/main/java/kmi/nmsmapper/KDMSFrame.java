/*
 * Main window of a document-index tool: a toolbar with setup, index-edit, index-choice,
 * document-list, run and help controls sits above a log text area and a status bar. The
 * constructor reads the settings of KDMSSetupDlg and KDMSIndexDlg before building the GUI, because
 * filling the index combo box queries KDMSIndexDlg. Running an index takes several steps: it reads
 * a template file and pulls the selected index's document entries from its config file into
 * parallel arrays. It then searches each document root for the newest matching file, sorts by
 * category and title, expands the template into an .rtf file and opens that file with the program
 * that KDMSSetupDlg.msWord() names. Buttons reach their package-private handlers through small
 * adapter classes.
 */
package kmi.nmsmapper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
 * Application main frame.
 */

public class KDMSFrame
    extends JFrame
{
  JPanel contentPane;
  ImageIcon image1;
  ImageIcon image2;
  ImageIcon image3;
  ImageIcon image4;
  ImageIcon image5;
  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * addToGUI calls scroll() on this after each append, which moves the scroll pane's view as new
   * lines arrive.
   */
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
  JButton aboutButton = new JButton();
  JButton setupButton = new JButton();
  JButton editButton = new JButton();
  JButton docsButton = new JButton();
  JButton runButton = new JButton();
  JComboBox indexSelect = new JComboBox();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  /**
   * Set by the constructor; when true, jbInit disables the edit and docs buttons.
   */
  boolean _readOnly = true;

  /**
   * Parallel arrays: position i in every document array describes the same document, so the sort
   * in runButton_actionPerformed must swap all eight together. runButton_actionPerformed
   * reallocates them on each run with length max(count, 1).
   */
  String[] documentTitles;
  String[] documentRoot;
  String[] documentNumber;
  String[] documentCategory;
  String[] documentType;
  String[] documentAbstract;
  String[] documentLink;
  /**
   * Last-modified time of the file chosen for each document; 0 means processDir has found no
   * matching file yet.
   */
  long[] documentDate;

  /**
   * Holds the defIndex last passed to updateIndexSelection, whether or not the combo was rebuilt.
   */
  int _indexRunIndex = 0;

  /**Constructs the frame*/
  public KDMSFrame(boolean readOnly)
  {
    _readOnly = readOnly;
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      // The settings must be loaded before jbInit, whose final updateIndexSelection call reads the
      // index count, names and privacy flags from KDMSIndexDlg.
      KDMSSetupDlg.readParams();
      KDMSIndexDlg.readParams();
      jbInit();
    }
    catch(Exception e)
    {
      // Any failure while loading settings or building components is only printed, so the frame
      // can still be shown only partly set up.
      e.printStackTrace();
    }
  }

  // Helper method to load an image file from the CLASSPATH
  ImageIcon loadImage(final String imgName)
  {
    Object obj = null;
    // The name is resolved relative to this class's package on the classpath.
    URL url = this.getClass().getResource(imgName);
    if(url == null)
    {
      System.err.println("Unable to open "+imgName);
      // A missing image yields null, and the button that receives it simply shows no icon.
      return null;
    }
    else
    {
      return new ImageIcon(url);
    }
  }

  //Component initialization
  private void jbInit()
    throws Exception
  {
    GUI.setIconFile("dmslogo.gif");
    GUI.setGUIObject(this);
    // The window icon comes from the same classpath resource that is handed to GUI.setIconFile.
    this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("dmslogo.gif")));
    image1 = loadImage("Wizard.gif");
    image2 = loadImage("dmsedit.gif");
    image3 = loadImage("dmsrun.gif");
    image4 = loadImage("help.gif");
    image5 = loadImage("dmsdocs.gif");

    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(400, 300));
    this.setTitle("Example Document Management System");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    setupButton.setIcon(image1);
    setupButton.addActionListener(new KDMSFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup KDMS");
    indexSelect.setToolTipText("Select the index to run");
    editButton.setIcon(image2);
    editButton.addActionListener(new KDMSFrame_editButton_actionAdapter(this));
    editButton.setToolTipText("Edit index properties");
    // The edit and docs buttons are available only when the frame was not opened read-only; the
    // setup, run and help buttons stay enabled in both modes.
    editButton.setEnabled(!_readOnly);
    docsButton.setIcon(image5);
    docsButton.addActionListener(new KDMSFrame_docsButton_actionAdapter(this));
    docsButton.setToolTipText("Edit document list for the selected index");
    docsButton.setEnabled(!_readOnly);
    runButton.setIcon(image3);
    runButton.addActionListener(new KDMSFrame_runButton_actionAdapter(this));
    runButton.setToolTipText("Generate the selected index");
    aboutButton.setIcon(image4);
    aboutButton.addActionListener(new KDMSFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    contentPane.add(toolBar, BorderLayout.NORTH);
    toolBar.add(setupButton);
    toolBar.add(editButton);
    toolBar.add(indexSelect);
    toolBar.add(docsButton);
    toolBar.add(runButton);
    toolBar.add(aboutButton);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(statusBar, BorderLayout.SOUTH);
    // Passing -1 fills the combo box but leaves nothing selected, so run and docs refuse to act
    // until the user picks an index.
    updateIndexSelection(-1);
  }

  /**
   * Rebuilds the combo box from KDMSIndexDlg, listing an index only if it is not private or if its
   * owner equals the user.name property, ignoring case. An unnamed index is shown by its 1-based
   * position in the full list, e.g. unnamed index 2 appears as "3". Hidden private indices make
   * combo positions differ from KDMSIndexDlg positions.
   */
  void updateIndexSelection(int defIndex)
  {
    if(defIndex < KDMSIndexDlg.getIndexCount())
    {
      indexSelect.removeAllItems();
      for(int i = 0; i < KDMSIndexDlg.getIndexCount(); i++)
      {
        if(!KDMSIndexDlg.getIndexPrivacy(i) ||
           KDMSIndexDlg.getIndexPrivacyOwner(i).equalsIgnoreCase(System.getProperty("user.name")))
        {
          String name = KDMSIndexDlg.getIndexName(i);
          if(name.length() == 0) name = "" + (i+1);
          indexSelect.addItem(name);
        }
      }
      indexSelect.setSelectedIndex(defIndex);
    }
    // Recorded even when the guard above skipped the rebuild.
    _indexRunIndex = defIndex;
  }

  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e)
  {
    // The application's own shutdown hook runs before the JVM exits, matching the window-close
    // path.
    KDMS.exitApp();
    System.exit(0);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e)
  {
    // The superclass is called first so that registered window listeners still receive the event
    // before the JVM exits.
    super.processWindowEvent(e);
    if(e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      KDMS.exitApp();
      System.exit(0);
    }
  }

  void aboutButton_actionPerformed(ActionEvent e)
  {
    GUI.info("Example Document Management System - v0.003\nCopyright (c) 2004, Example Instruments, Inc.");
  }

  void setupButton_actionPerformed(ActionEvent e)
  {
    // Centers the dialog over the frame: for a 400-wide frame at x = 100 and a 200-wide dialog, x
    // = (400 - 200) / 2 + 100 = 200. Because the dialog is modal, show() blocks until it closes.
    KDMSSetupDlg dlg = new KDMSSetupDlg(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.show();
  }

  void editButton_actionPerformed(ActionEvent e)
  {
    // Same centering and modal display as the setup dialog; afterwards the combo box is rebuilt
    // with no selection, since indices may have been added, removed or renamed.
    KDMSIndexDlg dlg = new KDMSIndexDlg(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.show();

    // Update the index selection combo in case the indices
    // have changed.
    updateIndexSelection(-1);
  }

  void docsButton_actionPerformed(ActionEvent e)
  {
    // The dialog receives the combo position, which counts only the indices visible to this user.
    if(indexSelect.getSelectedIndex() < 0)
    {
      GUI.error("You must first select an index before you can edit the document list!");
      return;
    }
    KDMSDocsDlg dlg = new KDMSDocsDlg(this, indexSelect.getSelectedIndex());
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    dlg.setLocation( (frmSize.width - dlgSize.width) / 2 + loc.x,
                     (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.show();
  }

  void runButton_actionPerformed(ActionEvent event)
  {
    if(indexSelect.getSelectedIndex() < 0)
    {
      GUI.error("You must first select an index before you can create an index!");
      return;
    }

    // The four lines holding per-document markers are kept out of docLines and later copied once
    // for each found document.
    String categoryLine = null;
    String linkTitleLine = null;
    String fileLinkLine = null;
    String abstractLine = null;
    String templateName = KDMSSetupDlg.indexTemplate();
    try
    {
      ArrayList docLines = new ArrayList();
      int insertionIndex = -1;
      BufferedReader reader = new BufferedReader(new FileReader(templateName));
      String line;
      int lineCount = 0;
      try
      {
      // Lines with markers are routed by the first marker they contain, in the order category,
      // link title, file link, abstract. insertionIndex is the count of lines kept before the
      // category line, so the generated block lands where that line stood. If several lines
      // qualify, the last one wins.
      while((line = reader.readLine()) != null)
      {
        // Empty template lines are skipped
        if(line.length() == 0) continue;
        if(line.indexOf("XxxCategory") >= 0)
        {
          categoryLine = line;
          insertionIndex = lineCount;
          continue;
        }
        if(line.indexOf("XxxLinkTitle") >= 0)
        {
          linkTitleLine = line;
          continue;
        }
        if(line.indexOf("XxxFileLink") >= 0)
        {
          // In the file-link template, every "datafield" is replaced with "ignore" once, at load
          // time.
          fileLinkLine = substituteLine(line, "datafield", "ignore");
          continue;
        }
        if(line.indexOf("XxxAbstract") >= 0)
        {
          abstractLine = line;
          continue;
        }
        docLines.add(line);
        lineCount++;
      }
      }
      finally
      {
        // The reader is closed even when reading fails midway.
        reader.close();
      }

      // These substitutions touch only the kept lines, not the four per-document lines held aside.
      substituteAll(docLines, "XxxTitle", (String)indexSelect.getSelectedItem());
      substituteAll(docLines, "XxxDate", new Date(System.currentTimeMillis()).toString());
      substituteAll(docLines, "XxxNote", "Note: This index was automatically generated using KDMS.");

      // First load the document information out of the index file
      // into 'doc' arrays of appropriate size
      int idxToRun = indexSelect.getSelectedIndex();
      // Maps the combo position back to a full index number by counting only visible indices.
      // Example: index 0 public, index 1 private to another user, index 2 public; combo position 1
      // gives i = 2.
      int idx = -1;
      for(int i = 0; i < KDMSIndexDlg.getIndexCount(); i++)
      {
        if(!KDMSIndexDlg.getIndexPrivacy(i) ||
          KDMSIndexDlg.getIndexPrivacyOwner(i).equalsIgnoreCase(System.getProperty("user.name")))
        {
          idx++;
          if(idx >= idxToRun)
          {
            idx = i;
            break;
          }
        }
      }
      ConfigFile cfg = new ConfigFile(KDMSIndexDlg.getIndexFileName(idx));
      // A read failure is ignored, so every lookup below falls back to its default, and
      // DocumentCount becomes 0.
      try
      {cfg.read();}
      catch(IOException e){}
      int count = cfg.getInt("DocumentCount", 0);

      // Allocate the document arrays (at least one entry)
      int size = count;
      // The arrays get at least one slot even when the index lists no documents.
      if(size < 1)
        size = 1;
      documentTitles = new String[size];
      documentRoot = new String[size];
      documentNumber = new String[size];
      documentCategory = new String[size];
      documentType = new String[size];
      documentAbstract = new String[size];
      documentLink = new String[size];
      documentDate = new long[size];
      String entry;
      // Keys are the field name followed by the document number, e.g. "DocumentTitle0". A missing
      // root, category or type falls back to the setup root, the first category name or the first
      // raw type entry.
      for(int i = 0; i < count; i++)
      {
        entry = "DocumentTitle" + i;
        documentTitles[i] = cfg.getValue(entry, "");
        entry = "DocumentRoot" + i;
        documentRoot[i] = cfg.getValue(entry, KDMSSetupDlg.documentRoot());
        entry = "DocumentNumber" + i;
        documentNumber[i] = cfg.getValue(entry, "");
        entry = "DocumentCategory" + i;
        documentCategory[i] = cfg.getValue(entry, KDMSIndexDlg.getCategoryName(0));
        entry = "DocumentType" + i;
        documentType[i] = cfg.getValue(entry, KDMSIndexDlg.getTypeRawEntry(0));
        entry = "DocumentAbstract" + i;
        documentAbstract[i] = cfg.getValue(entry, "");
        documentLink[i] = null;
        documentDate[i] = 0;
      }

      // Read all the directories and subdirectories and find
      // the most recent file corresponding to each document
      // number for verification and documentation
      for(int i = 0; i < count; i++)
        processDir(i, new File(documentRoot[i]));

      // Sort the documents by category, then by title
      boolean done = false;
      String tempTitle;
      String tempRoot;
      String tempNumber;
      String tempCategory;
      String tempType;
      String tempAbstract;
      String tempLink;
      long tempDate;
      // The loop finds the first adjacent pair out of order by category, then title, swaps it
      // across all arrays and restarts the scan. It ends after a full pass with no swap. The
      // comparison is String.compareTo, which is case-sensitive.
      while(!done)
      {
        done = true;
        for(int i = 0; i < count-1; i++)
        {
          if(documentCategory[i].compareTo(documentCategory[i+1]) > 0)
            done = false;
          if(documentCategory[i].compareTo(documentCategory[i+1]) == 0 &&
             documentTitles[i].compareTo(documentTitles[i+1]) > 0)
            done = false;
          if(!done)
          {
            tempTitle = documentTitles[i];
            tempRoot = documentRoot[i];
            tempNumber = documentNumber[i];
            tempCategory = documentCategory[i];
            tempType = documentType[i];
            tempAbstract = documentAbstract[i];
            tempLink = documentLink[i];
            tempDate = documentDate[i];
            documentTitles[i] = documentTitles[i+1];
            documentRoot[i] = documentRoot[i+1];
            documentNumber[i] = documentNumber[i+1];
            documentCategory[i] = documentCategory[i+1];
            documentType[i] = documentType[i+1];
            documentAbstract[i] = documentAbstract[i+1];
            documentLink[i] = documentLink[i+1];
            documentDate[i] = documentDate[i+1];
            documentTitles[i+1] = tempTitle;
            documentRoot[i+1] = tempRoot;
            documentNumber[i+1] = tempNumber;
            documentCategory[i+1] = tempCategory;
            documentType[i+1] = tempType;
            documentAbstract[i+1] = tempAbstract;
            documentLink[i+1] = tempLink;
            documentDate[i+1] = tempDate;
            break;
          }
        }
      }
      // A category header is emitted only when a found document's category differs from the
      // previous found one. Documents without a matching file are reported through GUI.info and
      // produce no lines.
      String lastCategory = "";
      for(int i = 0; i < count; i++)
      {
        if(documentDate[i] == 0)
        {
          GUI.info("Could not find " + documentTitles[i] + " (" + documentNumber[i] + ")");
        }
        else
        {
          if(!documentCategory[i].equals(lastCategory))
          {
            line = substituteLine(categoryLine, "XxxCategory", documentCategory[i]);
            // Post-incrementing keeps each document's lines in the order header, file link, link
            // title, abstract.
            docLines.add(insertionIndex++, line);
            lastCategory = documentCategory[i];
          }
          line = substituteLine(fileLinkLine, "XxxFileLink", documentLink[i]);
          docLines.add(insertionIndex++, line);
          // The link-title template takes two substitutions: the document title, then the document
          // number.
          line = substituteLine(linkTitleLine, "XxxDocTitle", documentTitles[i]);
          line = substituteLine(line, "XxxLinkTitle", documentNumber[i]);
          docLines.add(insertionIndex++, line);
          line = substituteLine(abstractLine, "XxxAbstract", documentAbstract[i]);
          docLines.add(insertionIndex++, line);
        }
      }

      // java.io.tmpdir does not always end with a separator, so one is appended before the file
      // name.
      String dir = System.getProperty("java.io.tmpdir");
      if(!dir.endsWith(File.separator))
        dir += File.separator;
      String fname = dir + "KDMSIndex.rtf";
      File file = new File(fname);
      // Any previous output is deleted first; the result of the delete is not checked.
      file.delete();

      BufferedWriter writer = new BufferedWriter(new FileWriter(fname));
      // readLine removed the line terminators, and none are written back, so the template lines
      // come out joined end to end.
      for(int i = 0; i < docLines.size(); i++)
        writer.write((String)docLines.get(i));
      writer.close();

      // The array form passes a path containing spaces as a single argument. The editor is started
      // without waiting for it to finish.
      Runtime.getRuntime().exec(new String[] { KDMSSetupDlg.msWord(), fname });
    }
    catch(IOException e)
    {
      // Only I/O failures are reported here; other exceptions propagate to the caller.
      GUI.error("Could not create the index: " + e.getMessage());
    }
  }

  /**
   * Replaces every occurrence of key in every list element in place, e.g. "XxxTitle - XxxTitle"
   * with "Docs" becomes "Docs - Docs".
   */
  void substituteAll(ArrayList list, String key, String value)
  {
    String line;
    int start, end;
    for(int i = 0; i < list.size(); i++)
    {
      line = (String)list.get(i);
      while(line.indexOf(key) >= 0)
      {
        start = 0;
        end = key.length();
        while(start >= 0)
        {
          start = line.indexOf(key);
          if(start >= 0)
          {
            line = line.substring(0,start) +
                   value +
                   line.substring(start+end);
          }
        }
        list.set(i, line);
      }
    }
  }

  /**
   * Single-string version of substituteAll; it returns the line with every occurrence of key
   * replaced by value.
   */
  String substituteLine(String line, String key, String value)
  {
    String temp = line;
    int start, end;
    while(temp.indexOf(key) >= 0)
    {
      start = 0;
      end = key.length();
      while(start >= 0)
      {
        start = temp.indexOf(key);
        if(start >= 0)
        {
          temp = temp.substring(0,start) +
                 value +
                 temp.substring(start+end);
        }
      }
    }
    return temp;
  }

  /**
   * Recursively walks dir and keeps, for document doc, the newest file whose upper-cased name
   * starts with the document number and ends with "." plus the first ';'-separated token of its
   * type. For example, the type "doc;x" matches names ending in ".DOC".
   */
  void processDir(int doc, File dir)
  {
    StringTokenizer tok = new StringTokenizer(documentType[doc], ";");
    String type = "." + tok.nextToken().toUpperCase();
    String[] dirContent = dir.list();
    // Missing or unreadable directory: the document stays unfound
    if(dirContent == null)
      return;
    int i;
    File file;
    String fname;
    for(i=0; i<dirContent.length; i++)
    {
      // Each entry's path is rebuilt from the directory's absolute path, so recursion gets
      // absolute paths.
      file = new File(dir.getAbsolutePath() + Misc.FILESEP + dirContent[i]);
      if(file.isDirectory())
        processDir(doc, new File(dir.getAbsolutePath() + Misc.FILESEP + dirContent[i]));
      else
      {
        fname = dirContent[i].toUpperCase();
        if(fname.startsWith(documentNumber[doc].toUpperCase()) &&
           fname.endsWith(type))
        {
          // The first match is taken unconditionally; a later one replaces it only if its
          // modification time is strictly newer, so a tie keeps the file found first.
          if(documentDate[doc] != 0)
          {
            if(file.lastModified() > documentDate[doc])
            {
              // Each backslash in the stored path becomes four backslashes, e.g. C:\d\x.doc
              // becomes C:\\\\d\\\\x.doc. off = idx + 4 resumes the search after the inserted
              // characters, so they are not expanded again.
              documentLink[doc] = dir.getAbsolutePath() + Misc.FILESEP + dirContent[i];
              int off = 0;
              int idx;
              while(documentLink[doc].indexOf("\\", off) >= 0)
              {
                idx = documentLink[doc].indexOf("\\", off);
                if(idx >= 0)
                {
                  documentLink[doc] = documentLink[doc].substring(0, idx) +
                                      "\\\\\\\\" +
                                      documentLink[doc].substring(idx+1);
                }
                off = idx + 4;
              }
              documentDate[doc] = file.lastModified();
            }
          }
          else
          {
            // Same path expansion as the newer-file branch above, applied to the first match.
            documentLink[doc] = dir.getAbsolutePath() + Misc.FILESEP + dirContent[i];
            int off = 0;
            int idx;
            while(documentLink[doc].indexOf("\\", off) >= 0)
            {
              idx = documentLink[doc].indexOf("\\", off);
              if(idx >= 0)
              {
                documentLink[doc] = documentLink[doc].substring(0, idx) +
                                    "\\\\\\\\" +
                                    documentLink[doc].substring(idx+1);
              }
              off = idx + 4;
            }
            documentDate[doc] = file.lastModified();
          }
        }
      }
    }
  }

  /**
   * Replaces the whole status-bar text.
   */
  void statusMsg(String msg)
  {
    statusBar.setText(msg);
  }

  /**
   * Clears the log area.
   */
  void initGUIForTest()
  {
    textArea.setText("");
  }

  /**
   * Appends one log line prefixed with the current Date's toString() and ending with the platform
   * line separator, then scrolls the view.
   */
  void addToGUI(String msg)
  {
    textArea.append(new Date(System.currentTimeMillis()).toString() + ": " +
                    msg);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
  }
}
