/*
 * Forwards the open button's action events to openButton_actionPerformed, which prompts for a .cfg
 * file and loads its messages.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XlateHelpFrame_openButton_actionAdapter implements ActionListener {
	XlateHelpFrame adaptee;

	XlateHelpFrame_openButton_actionAdapter(XlateHelpFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.openButton_actionPerformed(e);
	}
}
