/*
 * Forwards each minus button action to minusButton_actionPerformed, which moves the character grid
 * back one 256-code page.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XlateHelpFrame_minusButton_actionAdapter implements ActionListener {
	XlateHelpFrame adaptee;

	XlateHelpFrame_minusButton_actionAdapter(XlateHelpFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.minusButton_actionPerformed(e);
	}
}
