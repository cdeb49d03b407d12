/*
 * Forwards Refresh button clicks to refreshButton_actionPerformed, which empties the list and asks
 * the adapter to relist the path.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusFileChooserDialog_refreshButton_actionAdapter implements ActionListener {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_refreshButton_actionAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.refreshButton_actionPerformed(e);
  }
}
