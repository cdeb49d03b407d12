/*
 * Forwards every ActionEvent it receives, unchanged, to the rebootQ8_actionPerformed method of the
 * Q8BenchFrame passed to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_rebootQ8_actionAdapter implements ActionListener {

  Q8BenchFrame adaptee;

  Q8BenchFrame_rebootQ8_actionAdapter(Q8BenchFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.rebootQ8_actionPerformed(e);
  }
}
