/*
 * Swing dialog that lists directory entries on drives A: and B:, tracks the current path, and
 * hands each user action (drive choice, change directory, back, refresh, retrieve, delete, format,
 * viewer, cancel) to an AltusFileChooserAdapter. It passes itself to the adapter, so the adapter
 * can read the path and selection. The adapter updates the display back through setPath,
 * setDirEntries, workingMsg, notifyActivity and notifyRetrieveActivity. Every non-empty value
 * stored in currPath ends in a backslash, and a directory entry is recognised by a trailing
 * backslash in its 12-character name column. Buttons, double-clicks and keys all reach the same
 * handler methods, so the navigation rules are kept in one place.
 */
package kmi.altusfileassistant;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kmi.altus.AltusDirEntry;
import kmi.guiutil.GUI;
import kmi.tools.Language;

public class AltusFileChooserDialog extends JDialog
{
  private AltusFileChooserAdapter _adapter = null;
  private BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Captured from the status label after layout, so workingMsg(null) can restore the bottom panel
   * to its default background.
   */
  private Color normalStatusBG = null;
  /**
   * Dark blue shown while an operation runs; notifyActivity alternates it with the green
   * activityStatusBG below, so repeated calls make the status bar flash.
   */
  private Color workingStatusBG = new Color(0,0,128);
  private Color activityStatusBG = new Color(0,128,0);
  private JButton backButton = new JButton();
  private JButton cancelButton = new JButton();
  private JButton chdirButton = new JButton();
  private JButton deleteButton = new JButton();
  private JButton driveAButton = new JButton();
  private JButton driveBButton = new JButton();
  private JButton formatButton = new JButton();
  private JButton refreshButton = new JButton();
  private JButton retrieveButton = new JButton();
  private JButton viewerButton = new JButton();
  private JLabel statusBar = new JLabel();
  private JList dirList = new JList();
  private JPanel bottomPanel = new JPanel();
  private JPanel centerPanel = new JPanel();
  private JPanel rightPanel = new JPanel();
  private JPanel topPanel = new JPanel();
  private JScrollPane scrollPane = new JScrollPane();
  /**
   * Current directory on the drive. It is empty until a drive is chosen and otherwise ends in a
   * backslash, e.g. "A:\DIR\".
   */
  private String currPath = "";
  /**
   * Display strings of the current listing, rebuilt on each setDirEntries call and given to the
   * JList as its data.
   */
  private Vector dirEntryStrings = new Vector();
  private VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  /**
   * Flipped on each notifyActivity call to pick the next flash colour.
   */
  private boolean activityToggle = false;
  /**
   * Set only by the Retrieve button (true when Shift is held) and read through isCustomRetrieve.
   * Retrieval by Enter or double-click keeps the value from the last button press.
   */
  private boolean customRetrieve = false;

  public AltusFileChooserDialog(AltusFileChooserAdapter adapter, Frame parent, String title, boolean bModal)
  {
    super(parent, title, bModal);

    try
    {
      _adapter = adapter;
      // jbInit runs before pack so the packed size covers the built components; the 50 extra
      // pixels then widen the result.
      jbInit();
      pack();
      Dimension d = this.getSize();
      d.width += 50;
      this.setSize(d);
      GUI.centerComponent(this, parent);
      normalStatusBG = statusBar.getBackground();
    }
    catch(Exception ex)
    {
      // Exceptions during construction are only printed, and the constructor still returns the
      // dialog.
      ex.printStackTrace();
    }
  }

  /**
   * A null str ends the working state: it restores the colours and shows the current path again.
   * Any other string starts it, with white text on the dark blue panel and the centre panel
   * disabled.
   */
  public void workingMsg(String str)
  {
    if (str == null)
    {
      // working complete
      bottomPanel.setBackground(normalStatusBG);
      statusBar.setForeground(Color.black);
      setStatusBar(currPath);
      centerPanel.setEnabled(true);
    }
    else
    {
      // working has begun
      bottomPanel.setBackground(workingStatusBG);
      statusBar.setForeground(Color.white);
      setStatusBar(str);
      centerPanel.setEnabled(false);
    }
  }

  /**
   * A null argument empties the list and selects nothing. Otherwise each entry except "." and ".."
   * is shown by its toString text, and the first row is preselected so Enter or Retrieve acts at
   * once. Focus is requested first so DirListKeyAdapter receives keys right away.
   */
  public void setDirEntries(AltusDirEntry[] entrys)
  {
    dirList.requestFocus();
    dirEntryStrings.clear();
    if (entrys == null)
    {
      dirList.setListData(dirEntryStrings);
    }
    else
    {
      for (int i=0; i<entrys.length; i++)
      {
        String name = entrys[i].getName();
        if (!(name.equals(".") | name.equals(".."))) dirEntryStrings.add(entrys[i].toString());
      }
      dirList.setListData(dirEntryStrings);
      if (dirEntryStrings.size() > 0)  dirList.setSelectedIndex(0);
    }
  }

  /**
   * Takes the first 12 characters of the selected row, trimmed, as the entry name, so each row
   * must be at least 12 characters long with the name in that column. A directory name such as
   * "DATA\" keeps its trailing backslash. When several rows are selected, getSelectedValue gives
   * the first one.
   */
  public String getSelection()
  {
    if (dirList.isSelectionEmpty()) return null;
    String str = (String) dirList.getSelectedValue();
    if (str == null) return null;
    return str.substring(0,12).trim();
  }

  /**
   * Uses the same 12-character extraction for each selected row. Returns null, not an empty array,
   * when nothing is selected.
   */
  public String[] getSelections()
  {
    if (dirList.isSelectionEmpty()) return null;
    Object[] sel = dirList.getSelectedValues();
    if (sel == null) return null;
    String[] str = new String[sel.length];
    for (int i=0; i<str.length; i++)
    {
      str[i] = ((String) sel[i]).substring(0,12).trim();
    }
    return str;
  }

  public String getPath()
  {
    return currPath;
  }

  /**
   * Appends a backslash when it is missing, so "A:\DIR" becomes "A:\DIR\", and shows the result in
   * the status bar.
   */
  public void setPath(String path)
  {
    currPath = path;
    if (!currPath.endsWith("\\")) currPath += "\\";
    setStatusBar(currPath);
  }

  /**
   * Each call swaps the bottom panel between green and dark blue and leaves the status text
   * unchanged; workingMsg(null) restores the normal colour.
   */
  public void notifyActivity ()
  {
    activityToggle = !activityToggle;
    if (activityToggle) bottomPanel.setBackground(activityStatusBG);
    else bottomPanel.setBackground(workingStatusBG);
  }

  public void notifyRetrieveActivity(String str)
  {
    // Changes only the status text; colours and currPath are left alone.
    setStatusBar(str);
  }

  public boolean isCustomRetrieve()
  {
    return customRetrieve;
  }

/// ********************* Private / Non-public  Methods **********************

  private void setStatusBar(String str)
  {
    statusBar.setText(" " + str);
  }

  private ImageIcon loadImage(String path)
  {
    URL imgURL = null;
    // Resolves the image relative to this class's package on the classpath. A missing file is
    // logged to stderr and yields null, which leaves the button with text only.
    imgURL = this.getClass().getResource(path);
    if (imgURL != null)
    {
      return new  ImageIcon(imgURL);
    }
    else
    {
      System.err.println("Unable to open " + path);
      return null;
    }
  }

  private void jbInit() throws Exception {
    backButton.setIcon(loadImage("back.gif"));
    cancelButton.setIcon(loadImage("cancel.gif"));
    chdirButton.setIcon(loadImage("chdir.gif"));
    ImageIcon driveIcon = loadImage("drive.gif");
    driveAButton.setIcon(driveIcon);
    driveBButton.setIcon(driveIcon);
    deleteButton.setIcon(loadImage("delete.gif"));
    formatButton.setIcon(loadImage("format.gif"));
    refreshButton.setIcon(loadImage("refresh.gif"));
    retrieveButton.setIcon(loadImage("retrieve.gif"));
    viewerButton.setIcon(loadImage("viewer.gif"));
    centerPanel.setLayout(borderLayout1);
    backButton.setText(Language.translate("Back"));
    backButton.setToolTipText(Language.translate("Move back one directory level"));
    backButton.addActionListener(new AltusFileChooserDialog_backButton_actionAdapter(this));
    refreshButton.setText(Language.translate("Refresh"));
    refreshButton.setToolTipText(Language.translate("Refresh the current directory listing"));
    refreshButton.addActionListener(new AltusFileChooserDialog_refreshButton_actionAdapter(this));
    driveBButton.setText("B:");
    driveBButton.setToolTipText(Language.translate("Select drive") + " B:");
    driveBButton.addActionListener(new AltusFileChooserDialog_driveBButton_actionAdapter(this));
    driveAButton.setText("A:");
    driveAButton.setToolTipText(Language.translate("Select drive") + " A:");
    driveAButton.addActionListener(new AltusFileChooserDialog_driveAButton_actionAdapter(this));
    this.addWindowListener(new AltusFileChooserDialog_this_windowAdapter(this));
    statusBar.setText(" ");
    retrieveButton.setText(Language.translate("Retrieve"));
    retrieveButton.setToolTipText(Language.translate("Retrieve selected file(s). Shift-Click to override default destination"));
    retrieveButton.addActionListener(new AltusFileChooserDialog_retrieveButton_actionAdapter(this));
    cancelButton.setText(Language.translate("Cancel"));
    cancelButton.setToolTipText(Language.translate("Cancel and close this dialog"));
    cancelButton.addActionListener(new AltusFileChooserDialog_cancelButton_actionAdapter(this));
    formatButton.setText(Language.translate("Format Drive"));
    formatButton.setToolTipText(Language.translate("Permanently erase all data on the drive"));
    formatButton.addActionListener(new AltusFileChooserDialog_formatButton_actionAdapter(this));
    viewerButton.setText(Language.translate("File Viewer"));
    viewerButton.setToolTipText(Language.translate("Display retrieved files using an associated viewer"));
    viewerButton.addActionListener(new AltusFileChooserDialog_viewerButton_actionAdapter(this));
    rightPanel.setLayout(verticalFlowLayout1);
    deleteButton.setText(Language.translate("Delete"));
    deleteButton.setToolTipText(Language.translate("Permanently delete the selected file(s)"));
    deleteButton.addActionListener(new AltusFileChooserDialog_deleteButton_actionAdapter(this));
    chdirButton.setText(Language.translate("ChDir"));
    chdirButton.setToolTipText(Language.translate("Change to the selected directory"));
    chdirButton.addActionListener(new AltusFileChooserDialog_chdirButton_actionAdapter(this));
    verticalFlowLayout1.setAlignment(2);
    // A monospaced font keeps the fixed-width columns of each row aligned, including the
    // 12-character name column that getSelection reads.
    dirList.setFont(new Font("monospaced", 0, 12));
    dirList.addMouseListener(
      new DirListMouseAdapter(this)
    );
    dirList.addKeyListener(
      new DirListKeyAdapter(this)
    );
    bottomPanel.setBorder(BorderFactory.createEtchedBorder());
    // The list fills the centre, the status bar goes south, drive and navigation buttons go north,
    // and the action buttons are stacked on the east side.
    this.getContentPane().add(centerPanel);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    centerPanel.add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().add(dirList, null);
    centerPanel.add(bottomPanel, BorderLayout.SOUTH);
    centerPanel.add(topPanel, BorderLayout.NORTH);
    topPanel.add(driveAButton, null);
    topPanel.add(driveBButton, null);
    bottomPanel.add(statusBar, null);
    centerPanel.add(rightPanel, BorderLayout.EAST);
    rightPanel.add(retrieveButton, null);
    rightPanel.add(deleteButton, null);
    rightPanel.add(formatButton, null);
    rightPanel.add(viewerButton, null);
    rightPanel.add(cancelButton, null);
    topPanel.add(chdirButton, null);
    topPanel.add(backButton, null);
    topPanel.add(refreshButton, null);
  }

  public void close()
  {
    // Hides and disposes the dialog without calling the adapter, unlike Cancel and the window
    // close box, which report onCancel first.
    setVisible(false);
    this.dispose();
  }

  ///  ********* Button Event Responders *******************************

  void driveAButton_actionPerformed(ActionEvent e)
  {
    // Assigns currPath directly instead of going through setPath, so the status bar is not updated
    // here.
    currPath = "A:\\";
    _adapter.onDriveA(this);
  }

  void driveBButton_actionPerformed(ActionEvent e)
  {
    currPath = "B:\\";
    _adapter.onDriveB(this);
  }

  void refreshButton_actionPerformed(ActionEvent e)
  {
    // Empties the list first. The adapter is asked to relist only when a path is set, so before
    // any drive is chosen the list stays empty.
    setDirEntries(null);
    if (currPath.length() > 0) {
      _adapter.onChdir(this);
    }
  }

  void backButton_actionPerformed(ActionEvent e)
  {
    int len = currPath.length();
    if (len < 1) return;
    // Removes the last path component: "A:\DIR\SUB\" searches "A:\DIR\SUB", finds the backslash at
    // index 6 and sets "A:\DIR\". From "A:\" the search of "A:" finds none, so the root is never
    // left and the adapter is not called.
    int i = currPath.substring(0, len-1).lastIndexOf('\\');
    if (i > 0)
    {
      setPath(currPath.substring(0, i));
      _adapter.onChdir(this);
    }
  }

  void retrieveButton_actionPerformed(ActionEvent e)
  {
    // customRetrieve is set before onRetrieve so the adapter can see whether Shift was held.
    customRetrieve = false;
    if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
      customRetrieve = true;
    }
    String curr = getSelection();
    if (curr == null) return;
    // A selected directory (trailing backslash) is not retrieved, and nothing is sent to the
    // adapter.
    if (!curr.endsWith("\\")) {
      _adapter.onRetrieve(this);
    }
  }

  void deleteButton_actionPerformed(ActionEvent e)
  {
    // Nothing reaches the adapter unless at least one row is selected.
    if (getSelection() == null) return;
    _adapter.onDelete(this);
  }

  // A selected directory (ending in '\') is entered, any other selection is retrieved
  void listSelect_actionPerformed()
  {
    String curr = getSelection();
    if (curr == null) return;
    if (curr.endsWith("\\"))
    {
      // Directory names already end in a backslash, so "A:\" plus "DIR\" gives "A:\DIR\" before
      // the adapter lists it.
      setPath(currPath + curr);
      _adapter.onChdir(this);
    }
    else
    {
      _adapter.onRetrieve(this);
    }
  }

  void formatButton_actionPerformed(ActionEvent e) {
    _adapter.onFormat(this);
  }

  void viewerButton_actionPerformed(ActionEvent e) {
    _adapter.onViewer(this);
  }

  void cancelButton_actionPerformed(ActionEvent e) {
    // The adapter is notified before dispose releases the dialog; the close box below follows the
    // same order.
    _adapter.onCancel(this);
    dispose();
  }

  void this_windowClosing(WindowEvent e) {
    _adapter.onCancel(this);
    dispose();
  }


  ///  **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** ****
  ///     KeyAdapter and MouseAdapter classes for JList Component
  ///  **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** ****

  void dirList_mouseDoubleClicked()    { listSelect_actionPerformed(); }
  /**
   * These keyboard and mouse routes reuse the button handlers, and none of those handlers reads
   * the null event passed to it.
   */
  void dirList_enterKey()              { listSelect_actionPerformed(); }
  void dirList_backspaceKey()          { backButton_actionPerformed(null); }
  void dirList_altA_Key()              { driveAButton_actionPerformed(null); }
  void dirList_altB_Key()              { driveBButton_actionPerformed(null); }

  /**
   * Acts only on a click count of exactly 2 with one row selected, opening or retrieving that row;
   * any double click is consumed.
   */
  static class DirListMouseAdapter extends MouseAdapter {

    private final AltusFileChooserDialog dialog;

    DirListMouseAdapter(AltusFileChooserDialog dialog) {
      this.dialog = dialog;
    }
    public void mouseClicked(MouseEvent e) {
      // double-click responder
      if (e.getClickCount() != 2) return;
      // tolerate no more than one selection
      if (dialog.dirList.getSelectedValues().length == 1)
      {
        dialog.dirList_mouseDoubleClicked();
      }
      e.consume();
    }
  }

  static class DirListKeyAdapter extends KeyAdapter {

    private final AltusFileChooserDialog dialog;

    DirListKeyAdapter(AltusFileChooserDialog dialog) {
      this.dialog = dialog;
    }
    /**
     * Acts on key release. Enter (single selection only) opens or retrieves like a double-click,
     * Backspace goes up a level, and Alt+A or Alt+B switches drive. Each handled key is consumed.
     */
    public void keyReleased(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // tolerate no more than one selection
        if (dialog.dirList.getSelectedValues().length == 1)
        {
          dialog.dirList_enterKey();
        }
        e.consume();
      }
      if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
        dialog.dirList_backspaceKey();
        e.consume();
      }
      if (e.isAltDown()) {
        if (e.getKeyCode() == KeyEvent.VK_A) {
          dialog.dirList_altA_Key();
          e.consume();
        }
        if (e.getKeyCode() == KeyEvent.VK_B) {
          dialog.dirList_altB_Key();
          e.consume();
        }
      }
    }
  }

}
