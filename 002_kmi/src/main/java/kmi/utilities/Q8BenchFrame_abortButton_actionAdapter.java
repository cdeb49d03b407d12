/*
 * Forwards every ActionEvent it receives, unchanged, to the abortButton_actionPerformed method of
 * the one Q8BenchFrame passed to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_abortButton_actionAdapter implements ActionListener {

  Q8BenchFrame adaptee;

  Q8BenchFrame_abortButton_actionAdapter(Q8BenchFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.abortButton_actionPerformed(e);
  }
}
