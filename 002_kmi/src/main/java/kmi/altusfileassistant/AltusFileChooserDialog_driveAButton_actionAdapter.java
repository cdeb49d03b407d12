/*
 * Forwards drive A: button clicks to driveAButton_actionPerformed, which sets the path to "A:\"
 * and notifies the adapter.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusFileChooserDialog_driveAButton_actionAdapter implements ActionListener {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_driveAButton_actionAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.driveAButton_actionPerformed(e);
  }
}
