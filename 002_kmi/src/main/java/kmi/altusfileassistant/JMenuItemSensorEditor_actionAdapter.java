/*
 * Relays action events from the Sensor Editor menu item to MainFrame, which starts the
 * sensor-editor task, even when working offline.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JMenuItemSensorEditor_actionAdapter implements ActionListener {
  private MainFrame adaptee;

  JMenuItemSensorEditor_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuItemSensorEditor_actionPerformed(e);
  }
}
