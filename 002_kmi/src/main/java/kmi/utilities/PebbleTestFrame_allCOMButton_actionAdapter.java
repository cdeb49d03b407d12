/*
 * Forwards the all-COM button's action events to PebbleTestFrame.allCOMButton_actionPerformed on
 * the frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PebbleTestFrame_allCOMButton_actionAdapter implements ActionListener {
	PebbleTestFrame adaptee;

	PebbleTestFrame_allCOMButton_actionAdapter(PebbleTestFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.allCOMButton_actionPerformed(e);
	}
}
