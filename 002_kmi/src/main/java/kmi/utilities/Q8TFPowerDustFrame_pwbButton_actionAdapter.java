/*
 * Forwards every action event it receives to the frame's pwbButton_actionPerformed handler,
 * keeping only that frame as state.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8TFPowerDustFrame_pwbButton_actionAdapter implements ActionListener{
	Q8TFPowerDustFrame adaptee;

	Q8TFPowerDustFrame_pwbButton_actionAdapter(Q8TFPowerDustFrame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.pwbButton_actionPerformed(e);
	}
}
