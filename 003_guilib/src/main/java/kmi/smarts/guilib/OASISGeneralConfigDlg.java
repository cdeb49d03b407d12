/*
 * Dialog for editing a window title text and a logo file path, both prefilled from the owning
 * OASISGUI when the dialog is built. The Browse button opens a file chooser filtered to ".gif" and
 * copies the chosen path into the logo field. OK pushes both values into the owner and stores them
 * in the shared configuration under two keys. It then has the owner reorganize its display, logs
 * the change, re-packs and maximizes the parent frame, and closes. Cancel and the window close box
 * just dispose, leaving the owner unchanged.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.Language;

public class OASISGeneralConfigDlg extends JDialog {
  JPanel       panel1;
  JPanel       panel2;
  JPanel       insetsPanel1;
  JPanel       insetsPanel2;
  JPanel       insetsPanel3;
  JPanel       insetsPanel4;
  JButton      closeButton;
  JButton      cancelButton;
  JButton      browseLogo = new JButton();
  JTextField   customerTitle = null;
  JTextField   customerLogo = null;
  Border       logoBorder;
  Border       titleBorder;
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout   flowLayout1 = new FlowLayout();
  FlowLayout   flowLayout2 = new FlowLayout();
  GridLayout   gridLayout1 = new GridLayout();
  /**
   * Same object as owner, kept as a Frame for centering, packing and maximizing.
   */
  Frame        _parent = null;
  /**
   * Source of the initial field values and target of every change applied on OK.
   */
  private final OASISGUI owner;

  // **********************************************************************
  // Standard form code
  // **********************************************************************

  public OASISGeneralConfigDlg(OASISGUI owner) {
    super(owner);
    this.owner = owner;
    panel1 = new JPanel();
    panel2 = new JPanel();
    insetsPanel1 = new JPanel();
    insetsPanel2 = new JPanel();
    insetsPanel3 = new JPanel();
    insetsPanel4 = new JPanel();
    closeButton = new JButton();
    cancelButton = new JButton();
    _parent = owner;
    // Needed so processWindowEvent receives window events even though no WindowListener is
    // registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // If jbInit throws, the stack trace is printed and construction continues, so the dialog is
    // packed with only the components added before the failure.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // Sizes the dialog to its components' preferred sizes; since jbInit makes it non-resizable,
    // this stays its size.
    pack();
  }

  public void setVisible(boolean b) {
    // Re-centers over the parent on every call, including setVisible(false).
    GUI.centerComponent(this, _parent);
    super.setVisible(b);
  }

  /**
   * jbInit : layout the general configuration form
   *
   * @exception Exception if box layout fails
   */
  private void jbInit() throws Exception {
    setTitle(Language.translate("General Setup"));
    setResizable(false);

    // Field values are read once here, so later changes in the owner are not reflected while this
    // dialog instance exists.
    customerTitle = new JTextField(owner.customerTitle(), 30);
    customerTitle.setToolTipText(Language.translate("Customizable window title"));

    customerLogo = new JTextField(owner.customerLogo(), 30);
    customerLogo.setToolTipText(Language.translate("Customizable display logo file (blank is none)"));

    titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
        Color.black), Language.translate("Display Title"), TitledBorder.LEFT,
        TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
        Color.black);
    logoBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
        Color.black), Language.translate("Logo File"), TitledBorder.LEFT,
        TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
        Color.black);
    panel1.setLayout(borderLayout1);
    panel2.setLayout(borderLayout2);
    insetsPanel1.setLayout(flowLayout1);
    // Two rows and one column stack the title panel above the logo panel.
    gridLayout1.setRows(2);
    gridLayout1.setColumns(1);
    insetsPanel2.setLayout(gridLayout1);
    insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
    flowLayout2.setAlignment(FlowLayout.LEFT);
    insetsPanel3.setLayout(flowLayout2);
    // insetsPanel3 and insetsPanel4 share the single left-aligned flowLayout2 instance.
    insetsPanel4.setLayout(flowLayout2);

    // Browse Button
    browseLogo.addActionListener(new OASISGeneralConfigDlg_browse_actionAdapter(this));
    browseLogo.setText(Language.translate("Browse"));

    // Action Buttons
    closeButton.addActionListener(new OASISGeneralConfigDlg_close_actionAdapter(this));
    closeButton.setText(Language.translate("OK"));
    cancelButton.addActionListener(new OASISGeneralConfigDlg_cancel_actionAdapter(this));
    cancelButton.setText(Language.translate("Cancel"));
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

  /**
   * browse_actionPerformed : event handler (Logo image browse button)
   */
  void browse_actionPerformed(ActionEvent e) {
    // The chooser starts in the process working directory.
    JFileChooser fileChooser = new JFileChooser(".");
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setDialogTitle(Language.translate("Select a custom logo file"));
    ExtFileFilter filter = new ExtFileFilter(".gif");
    fileChooser.setFileFilter(filter);
    // Cancelling or closing the chooser leaves the logo field unchanged.
    if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
      return;
    }

    String logoFile =
        (fileChooser.getSelectedFile()).getPath();
    // Case-insensitive check; a name without the extension gets ".gif" appended.
    if (!logoFile.toLowerCase().endsWith(".gif")) {
      logoFile += ".gif";
    }
    customerLogo.setText(logoFile);
  }

  /**
   * close_actionPerformed : event handler (OK)
   */
  void close_actionPerformed(ActionEvent e) {
    // Each value is set on the owner first and then saved from the owner's getter, so the stored
    // text is whatever the owner holds after setting.
    owner.setCustomerTitle(customerTitle.getText());
    OASISGUI.cfg().setValue("CustomerTitleText", owner.customerTitle());

    // Note that this isn't checked.
    owner.setCustomerLogo(customerLogo.getText());
    OASISGUI.cfg().setValue("CustomerLogo", owner.customerLogo());

    // update secondary organization
    owner.updateDisplayOrganization();
    owner.systemLog("General configuration updated");

    // pack recomputes the layout for the changed title and logo before the frame is maximized.
    _parent.pack();
    _parent.setExtendedState(Frame.MAXIMIZED_BOTH);

    // leave
    dispose();
  }

  /**
   * cancel_actionPerformed
   */
  void cancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  /**
   * processWindowEvent : catch window close event
   */
  protected void processWindowEvent(WindowEvent e) {
    // The superclass runs first so registered window listeners still see the event; closing then
    // disposes exactly as Cancel does, without applying edits.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
  }

  /**
   * Forwards Browse clicks to browse_actionPerformed on the dialog it was built with.
   */
  class OASISGeneralConfigDlg_browse_actionAdapter implements java.awt.event.ActionListener {
    OASISGeneralConfigDlg adaptee;

    OASISGeneralConfigDlg_browse_actionAdapter(OASISGeneralConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.browse_actionPerformed(e);
    }
  }

  /**
   * Forwards OK clicks to close_actionPerformed.
   */
  class OASISGeneralConfigDlg_close_actionAdapter implements java.awt.event.ActionListener {
    OASISGeneralConfigDlg adaptee;

    OASISGeneralConfigDlg_close_actionAdapter(OASISGeneralConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }

  /**
   * Forwards Cancel clicks to cancel_actionPerformed.
   */
  class OASISGeneralConfigDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
    OASISGeneralConfigDlg adaptee;

    OASISGeneralConfigDlg_cancel_actionAdapter(OASISGeneralConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancel_actionPerformed(e);
    }
  }
}
