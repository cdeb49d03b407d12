/*
 * Forwards every ActionEvent it receives, unchanged, to the rangeChange_actionPerformed method of
 * the one Q8BenchFrame passed to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_rangeChange_actionAdapter implements ActionListener {

  Q8BenchFrame adaptee;

  Q8BenchFrame_rangeChange_actionAdapter(Q8BenchFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.rangeChange_actionPerformed(e);
  }
}
