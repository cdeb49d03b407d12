/*
 * Passes every action event it receives, unchanged, to MainFrame's disconnect handler, which asks
 * for confirmation when connected and then stops the current task.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JMenuItemDisconnect_actionAdapter implements ActionListener {
  private MainFrame adaptee;

  JMenuItemDisconnect_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuItemDisconnect_actionPerformed(e);
  }
}
