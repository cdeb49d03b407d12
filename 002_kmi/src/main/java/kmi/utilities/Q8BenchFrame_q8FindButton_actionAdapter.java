/*
 * Forwards every ActionEvent it receives, unchanged, to the q8FindButton_actionPerformed method of
 * the one Q8BenchFrame passed to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_q8FindButton_actionAdapter implements ActionListener {

  Q8BenchFrame adaptee;

  Q8BenchFrame_q8FindButton_actionAdapter(Q8BenchFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.q8FindButton_actionPerformed(e);
  }
}
