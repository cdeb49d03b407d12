package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards Tools > Edit Digitizers clicks to the frame's handler.
 */
class JMenuItemEditDigitizers_actionAdapter implements ActionListener {
  private MainFrame adaptee;

  JMenuItemEditDigitizers_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuItemEditDigitizers_actionPerformed(e);
  }
}
