package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the data button's click to the frame's handler.
 */
class Q8BETFFrame_dataButton_actionAdapter implements ActionListener {
  Q8BETFFrame adaptee;

  Q8BETFFrame_dataButton_actionAdapter(Q8BETFFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.dataButton_actionPerformed(e);
  }
}
