/*
 * Forwards combo box action events to msgSelect_actionPerformed, which saves the current
 * translation and loads the newly selected message.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XlateHelpFrame_msgSelect_actionAdapter implements ActionListener {
	XlateHelpFrame adaptee;

	XlateHelpFrame_msgSelect_actionAdapter(XlateHelpFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.msgSelect_actionPerformed(e);
	}
}
