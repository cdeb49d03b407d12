package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the setup button's click to the frame's handler.
 */
class Q8BETFFrame_setupButton_actionAdapter implements ActionListener {
  Q8BETFFrame adaptee;

  Q8BETFFrame_setupButton_actionAdapter(Q8BETFFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.setupButton_actionPerformed(e);
  }
}
