/*
 * Forwards a grid button's action event to gridButton_actionPerformed, together with the character
 * code fixed when repaintChars built that button.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XlateHelpFrame_gridButton_actionAdapter implements ActionListener {
	XlateHelpFrame adaptee;
	int charCode;

	XlateHelpFrame_gridButton_actionAdapter(XlateHelpFrame adaptee, int charCode) {
		this.adaptee = adaptee;
		this.charCode = charCode;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.gridButton_actionPerformed(e, charCode);
	}
}
