/*
 * Forwards the scan button's action events to PebbleTestFrame.scanButton_actionPerformed on the
 * frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PebbleTestFrame_scanButton_actionAdapter implements ActionListener {
	PebbleTestFrame adaptee;

	PebbleTestFrame_scanButton_actionAdapter(PebbleTestFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.scanButton_actionPerformed(e);
	}
}
