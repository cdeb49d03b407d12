/*
 * Forwards every ActionEvent it receives, unchanged, to the lbbCalButton_actionPerformed method of
 * the Q8BenchFrame passed to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8BenchFrame_lbbCalButton_actionAdapter implements ActionListener {
	Q8BenchFrame adaptee;

	Q8BenchFrame_lbbCalButton_actionAdapter(Q8BenchFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.lbbCalButton_actionPerformed(e);
	}
}
