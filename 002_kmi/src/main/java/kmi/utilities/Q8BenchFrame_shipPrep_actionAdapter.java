/*
 * Passes every action event it receives, unchanged, to shipPrep_actionPerformed on the
 * Q8BenchFrame supplied when the listener is built.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_shipPrep_actionAdapter implements ActionListener {
   Q8BenchFrame adaptee;
   Q8BenchFrame_shipPrep_actionAdapter(Q8BenchFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.shipPrep_actionPerformed(e);
   }
}
