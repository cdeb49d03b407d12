/*
 * Forwards the all-LBB button's action events to PebbleTestFrame.allLBBButton_actionPerformed on
 * the frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PebbleTestFrame_allLBBButton_actionAdapter implements ActionListener {
	PebbleTestFrame adaptee;

	PebbleTestFrame_allLBBButton_actionAdapter(PebbleTestFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.allLBBButton_actionPerformed(e);
	}
}
