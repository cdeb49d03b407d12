/*
 * Forwards drive B: button clicks to driveBButton_actionPerformed, which sets the path to "B:\"
 * and notifies the adapter.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusFileChooserDialog_driveBButton_actionAdapter implements ActionListener {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_driveBButton_actionAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.driveBButton_actionPerformed(e);
  }
}
