/*
 * Forwards action events from the Cancel button to ConnectionDialog.cancelButton_actionPerformed,
 * which lets that package-private handler serve as the button's listener.
 */
package kmi.guiutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectionDialog_cancelButton_actionAdapter implements ActionListener {
  private ConnectionDialog adaptee;
  ConnectionDialog_cancelButton_actionAdapter(ConnectionDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}
