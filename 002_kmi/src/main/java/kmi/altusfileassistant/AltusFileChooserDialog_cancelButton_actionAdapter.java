/*
 * Forwards Cancel button clicks to cancelButton_actionPerformed, which notifies the adapter
 * through onCancel and then disposes the dialog.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusFileChooserDialog_cancelButton_actionAdapter implements ActionListener {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_cancelButton_actionAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}
