/*
 * Passes every action event it receives, unchanged, to setupButton_actionPerformed on the
 * Q8ConvertFrame supplied when the listener is built.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8ConvertFrame_setupButton_actionAdapter implements ActionListener {
  Q8ConvertFrame adaptee;
  Q8ConvertFrame_setupButton_actionAdapter(Q8ConvertFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.setupButton_actionPerformed(e);
  }
}
