/*
 * Forwards Retrieve button clicks with their event to retrieveButton_actionPerformed, which reads
 * the Shift modifier from that event before retrieving.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusFileChooserDialog_retrieveButton_actionAdapter implements ActionListener {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_retrieveButton_actionAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.retrieveButton_actionPerformed(e);
  }
}
