/*
 * Forwards every action event it receives to the test frame's aboutButton_actionPerformed handler,
 * keeping only that frame as state.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//implement the event handler
class Q8TestFrame_aboutButton_actionAdapter implements ActionListener{
	Q8TestFrame adaptee;

	Q8TestFrame_aboutButton_actionAdapter(Q8TestFrame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.aboutButton_actionPerformed(e);
	}
}
