/*
 * Forwards the reprocess button's action events to PebbleTestFrame.reprocessButton_actionPerformed
 * on the frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PebbleTestFrame_reprocessButton_actionAdapter implements ActionListener {
	PebbleTestFrame adaptee;

	PebbleTestFrame_reprocessButton_actionAdapter(PebbleTestFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.reprocessButton_actionPerformed(e);
	}
}
