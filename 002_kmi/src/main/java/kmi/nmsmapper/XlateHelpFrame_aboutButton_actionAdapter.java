/*
 * Forwards each action event from the help button to aboutButton_actionPerformed on the frame
 * passed to the constructor.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XlateHelpFrame_aboutButton_actionAdapter implements ActionListener {
	XlateHelpFrame adaptee;

	XlateHelpFrame_aboutButton_actionAdapter(XlateHelpFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.aboutButton_actionPerformed(e);
	}
}
