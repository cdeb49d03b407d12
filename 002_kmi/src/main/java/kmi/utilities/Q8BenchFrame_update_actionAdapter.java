/*
 * Passes every action event it receives, unchanged, to update_actionPerformed on the Q8BenchFrame
 * supplied when the listener is built.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_update_actionAdapter implements ActionListener {
   Q8BenchFrame adaptee;
   Q8BenchFrame_update_actionAdapter(Q8BenchFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.update_actionPerformed(e);
   }
}
