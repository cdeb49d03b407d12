/*
 * Forwards the select button's action events to PebbleTestFrame.selectButton_actionPerformed on
 * the frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PebbleTestFrame_selectButton_actionAdapter implements ActionListener {
	PebbleTestFrame adaptee;

	PebbleTestFrame_selectButton_actionAdapter(PebbleTestFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.selectButton_actionPerformed(e);
	}
}
