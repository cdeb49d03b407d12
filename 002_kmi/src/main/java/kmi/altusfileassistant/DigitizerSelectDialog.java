/*
 * Lets the user pick a digitizer configuration name from a list or type a new one, and records how
 * the dialog was closed. OK, Edit and Delete each set their own closedBy flag and dispose the
 * dialog; Cancel and the window close button only dispose, so wasCanceled reports true when no
 * flag is set. OK requires a non-empty trimmed name, and Delete asks for confirmation first. When
 * built modal, showing it blocks until a handler disposes it, after which the was* methods and
 * getChoice can be read.
 */
package kmi.altusfileassistant;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.tools.Language;

/**
 * Digitizer selection dialog.
 */
public class DigitizerSelectDialog extends JDialog
{
  /**
   * Each handler that sets one of these flags disposes the dialog right after, so one outcome is
   * recorded per close.
   */
  private boolean closedByEditButton = false;
  private boolean closedByDelButton = false;
  private boolean closedByOkButton = false;
  private BorderLayout borderLayout1 = new BorderLayout();
  private JButton cancelButton = new JButton();
  private JButton delButton = new JButton();
  private JButton editButton = new JButton();
  private JButton okButton = new JButton();
  private JLabel helpLabel = new JLabel("(" + Language.translate("To add a new configuration type a new name and click edit") + ")", JLabel.RIGHT);
  private JPanel jPanel1 = new JPanel();
  private JPanel jPanel2 = new JPanel();
  private JPanel panel1 = new JPanel();
  /**
   * Built in the constructor because it needs the choices passed in.
   */
  private LabeledChoiceField digitizerField = null;
  private VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();

  /**
   * @param choices A list of available configurations.
   */
  public DigitizerSelectDialog(Frame frame, String title, boolean modal, String[] choices)
  {
    super(frame, title, modal);
    // A null list becomes a single empty entry, so the field always has a list to show.
    if (choices == null)
    {
      choices = new String[1];
      choices[0] = "";
    }
    digitizerField = new LabeledChoiceField(Language.translate("Digitizer"), choices, true, new Dimension(400, 23));
    try
    {
      jbInit();
      pack();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // Move the dialog slightly.
    if (frame != null)
    {
      // Places the dialog at the frame's left edge, 40 pixels below its top: a frame at (100, 50)
      // puts it at (100, 90).
      setLocation
        (frame.getBounds().x, frame.getBounds().y + 40);
    }
  }

  public DigitizerSelectDialog()
  {
    // No owner, empty title, non-modal and one empty choice.
    this(null, "", false, null);
  }

  public boolean wasCanceled()
  {
    // All three flags false gives true, so Cancel and closing the window both count as cancel.
    return !(closedByEditButton | closedByOkButton | closedByDelButton);
  }

  public boolean wasDelete()
  {
    return closedByDelButton;
  }

  public boolean wasEdit()
  {
    return closedByEditButton;
  }

  public boolean wasOk()
  {
    return closedByOkButton;
  }

  /**
   * Get the selected or entered digitizer name.
   */
  public String getChoice()
  {
    String s = digitizerField.getText();
    // Null text becomes ""; trimming turns "  abc " into "abc" and a blank entry into "", which OK
    // rejects.
    return s == null ? "" : s.trim();
  }
  
  private void jbInit() throws Exception
  {
    helpLabel.setForeground(Color.blue);
    panel1.setLayout(borderLayout1);
    jPanel1.setLayout(verticalFlowLayout1);
    delButton.setText(Language.translate("Delete"));
    delButton.setToolTipText(Language.translate("Delete the configuration"));
    delButton.addActionListener(new DigitizerSelectDialog_delButton_actionAdapter(this));
    digitizerField.setToolTipText(Language.translate("Select from the list or type a new name"));
    cancelButton.setText(Language.translate("Cancel"));
    cancelButton.setToolTipText(Language.translate("Cancel and close this dialog"));
    cancelButton.addActionListener(new DigitizerSelectDialog_cancelButton_actionAdapter(this));
    okButton.setText(Language.translate("OK"));
    okButton.setToolTipText(Language.translate("Accept and continue"));
    okButton.addActionListener(new DigitizerSelectDialog_okButton_actionAdapter(this));
    editButton.setText(Language.translate("Edit"));
    editButton.setToolTipText(Language.translate("Edit or create the configuration listed"));
    editButton.addActionListener(new DigitizerSelectDialog_editButton_actionAdapter(this));
    this.addWindowListener(new DigitizerSelectDialog_this_windowAdapter(this));
    this.getContentPane().add(panel1);
    panel1.add(jPanel1, BorderLayout.CENTER);
    this.getContentPane().add(jPanel2, BorderLayout.SOUTH);
    jPanel1.add(digitizerField);
    jPanel1.add(helpLabel);
    jPanel2.add(okButton, null);
    jPanel2.add(editButton, null);
    jPanel2.add(delButton, null);
    jPanel2.add(cancelButton, null);
  }

  void cancelButton_actionPerformed(ActionEvent e)
  {
    dispose();
  }

  void okButton_actionPerformed(ActionEvent e)
  {
    // An empty name keeps the dialog open and returns focus to the field.
    if (getChoice().length() < 1)
    {
      digitizerField.requestFocus();
      return;
    }
    closedByOkButton = true;

    dispose();
  }

  void editButton_actionPerformed(ActionEvent e)
  {
    // Unlike OK, Edit closes without checking that the name is non-empty.
    closedByEditButton = true;

    dispose();
  }

  void this_windowClosing(WindowEvent e)
  {
    dispose();
  }

  void delButton_actionPerformed(ActionEvent e)
  {
    // The prompt reads "Delete <name>?"; declining leaves the dialog open with no flag set.
    if (!GUI.getYesNo(Language.translate("Delete") + " " + getChoice() + "?", Language.translate("Confirm")))
      return;

    closedByDelButton = true;

    dispose();
  }
}
