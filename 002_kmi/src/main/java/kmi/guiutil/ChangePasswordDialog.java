/*
 * Modal dialog that collects an old password, a new password and its confirmation. The constructor
 * lays the widgets out at fixed pixel positions and then shows the dialog, which blocks until OK
 * or Cancel hides it. Callers read getOldPassword and getNewPassword after the constructor
 * returns. OK stores the old password only when it is non-empty and stores the new one only when
 * it matches the confirmation. Cancel clears both, so a null new password means the user backed
 * out.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class ChangePasswordDialog extends JDialog {

  /**
   * Guards addNotify so the window insets are added to the size only once.
   */
  private boolean frameSizeAdjusted = false;
  private JLabel msgLabel = new JLabel();
  private JPasswordField oldPasswordField = new JPasswordField();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();
  private JPasswordField newPasswordField = new JPasswordField();
  private JLabel oldLabel = new JLabel();
  private JLabel newLabel = new JLabel();
  private JLabel confirmLabel = new JLabel();
  private JPasswordField confirmPasswordField = new JPasswordField();

  private String _newPassword = null;
  private String _oldPassword = null;

  public ChangePasswordDialog(Component parent, String msg, String title) {
    super(GUI.getParentFrame(parent));
    setTitle(title);
    setModal(true);
    msgLabel.setText(msg);
    // With no layout manager, every setBounds below gives absolute pixels inside the content pane.
    // The 320x250 size is grown by the insets in addNotify.
    getContentPane().setLayout(null);
    setSize(320, 250);
    setVisible(false);
    getContentPane().add(msgLabel);
    msgLabel.setForeground(Color.black);
    msgLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
    msgLabel.setBounds(10, 10, 300, 30);
    getContentPane().add(oldPasswordField);
    oldPasswordField.setBackground(Color.white);
    oldPasswordField.setForeground(Color.red);
    oldPasswordField.setFont(new Font("Dialog", Font.PLAIN, 14));
    oldPasswordField.setBounds(140, 55, 170, 30);
    okButton.setText("OK");
    okButton.setActionCommand("OK");
    getContentPane().add(okButton);
    okButton.setBounds(40, 200, 90, 30);
    cancelButton.setText("Cancel");
    cancelButton.setActionCommand("Cancel");
    getContentPane().add(cancelButton);
    cancelButton.setBounds(185, 200, 90, 30);
    getContentPane().add(newPasswordField);
    newPasswordField.setBackground(Color.white);
    newPasswordField.setForeground(Color.red);
    newPasswordField.setFont(new Font("Dialog", Font.PLAIN, 14));
    newPasswordField.setBounds(140, 100, 170, 30);
    oldLabel.setText("Old Password");
    getContentPane().add(oldLabel);
    oldLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
    oldLabel.setBounds(10, 55, 120, 30);
    newLabel.setText("New Password");
    getContentPane().add(newLabel);
    newLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
    newLabel.setBounds(10, 100, 120, 30);
    confirmLabel.setText("Confirm");
    getContentPane().add(confirmLabel);
    confirmLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
    confirmLabel.setBounds(10, 145, 120, 30);
    getContentPane().add(confirmPasswordField);
    confirmPasswordField.setBackground(Color.white);
    confirmPasswordField.setForeground(Color.red);
    confirmPasswordField.setFont(new Font("Dialog", Font.PLAIN, 16));
    confirmPasswordField.setBounds(140, 145, 170, 30);
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // Register wigets with listener
    SymAction lSymAction = new SymAction();
    okButton.addActionListener(lSymAction);
    cancelButton.addActionListener(lSymAction);
    // Enter in the old password field acts like OK. The new and confirm fields are not registered
    // with the listener.
    oldPasswordField.addActionListener(lSymAction);

    GUI.centerComponent(this, GUI.getParentFrame(parent));
    // Because the dialog is modal, this call does not return until a handler hides the dialog. The
    // getters only mean something after the constructor has finished.
    setVisible(true);
  }

  public String getNewPassword() {
    return _newPassword;
  }

  public String getOldPassword() {
    return _oldPassword;
  }

  /**
   * The size is read before super.addNotify, which creates the native window and so fixes the
   * insets. The insets are then added so the content area, not the whole frame, is 320x250. For
   * example, with insets of 30 on top and 4 on each other side, the window becomes 328x284.
   */
  public void addNotify() {
    // Record the size of the window prior to calling parents addNotify.
    Dimension size = getSize();
    super.addNotify();
    if (frameSizeAdjusted) {
      return;
    }
    frameSizeAdjusted = true;
    // Add the insets
    Insets insets = getInsets();
    setSize(insets.left + insets.right + size.width,
            insets.top + insets.bottom + size.height);
  }


  private class SymAction implements java.awt.event.ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Routes each event by its source component to the matching handler.
      Object object = event.getSource();
      if (object == okButton) {
        okButton_actionPerformed(event);
      } else if (object == cancelButton) {
        cancelButton_actionPerformed(event);
      } else if (object == oldPasswordField) {
        oldPasswordField_actionPerformed(event);
      }
    }
  }

  void okButton_actionPerformed(ActionEvent event) {
    // A blank old password field leaves _oldPassword as it was, which is null on the first try.
    if (oldPasswordField.getPassword().length > 0) {
      _oldPassword = new String(oldPasswordField.getPassword());
    }
    String p = new String(newPasswordField.getPassword());
    String c = new String(confirmPasswordField.getPassword());
    // If the fields differ, an error is shown and the dialog stays open. Two empty fields match,
    // so an empty new password is stored as "".
    if (p.equals(c)) {
      _newPassword = p;
      setVisible(false);
    } else {
      GUI.error("New Password does not confirm.");
    }
  }

  /**
   * Closing the window instead disposes it without running this, so the stored values are left as
   * they were.
   */
  void cancelButton_actionPerformed(ActionEvent event) {
    _newPassword = null;
    _oldPassword = null;
    setVisible(false);
  }

  void oldPasswordField_actionPerformed(ActionEvent event) {
    okButton_actionPerformed(event);
  }



}
