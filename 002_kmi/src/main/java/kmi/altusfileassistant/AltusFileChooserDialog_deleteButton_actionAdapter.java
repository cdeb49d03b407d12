/*
 * Forwards Delete button clicks to deleteButton_actionPerformed, which calls the adapter only when
 * a row is selected.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusFileChooserDialog_deleteButton_actionAdapter implements ActionListener {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_deleteButton_actionAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.deleteButton_actionPerformed(e);
  }
}
