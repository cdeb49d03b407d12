/*
 * Forwards the start button's action events to PebbleTestFrame.startButton_actionPerformed on the
 * frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PebbleTestFrame_startButton_actionAdapter implements ActionListener {
	PebbleTestFrame adaptee;

	PebbleTestFrame_startButton_actionAdapter(PebbleTestFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.startButton_actionPerformed(e);
	}
}
