/*
 * Forwards every ActionEvent it receives, unchanged, to the initEprom_actionPerformed method of
 * the Q8BenchFrame passed to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_initEprom_actionAdapter implements ActionListener {

  Q8BenchFrame adaptee;

  Q8BenchFrame_initEprom_actionAdapter(Q8BenchFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.initEprom_actionPerformed(e);
  }
}
