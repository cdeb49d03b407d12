/*
 * Forwards the abort button's action events to PebbleTestFrame.abortButton_actionPerformed on the
 * frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PebbleTestFrame_abortButton_actionAdapter implements ActionListener {
	PebbleTestFrame adaptee;

	PebbleTestFrame_abortButton_actionAdapter(PebbleTestFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.abortButton_actionPerformed(e);
	}
}
