/*
 * Relays action events from the Param Editor menu item to MainFrame, which starts the
 * parameter-editor task, even when working offline.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JMenuItemParamEditor_actionAdapter implements ActionListener {
  private MainFrame adaptee;

  JMenuItemParamEditor_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuItemParamEditor_actionPerformed(e);
  }
}
