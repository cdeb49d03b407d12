/*
 * Forwards each plus button action to plusButton_actionPerformed, which moves the character grid
 * forward one 256-code page.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XlateHelpFrame_plusButton_actionAdapter implements ActionListener {
	XlateHelpFrame adaptee;

	XlateHelpFrame_plusButton_actionAdapter(XlateHelpFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.plusButton_actionPerformed(e);
	}
}
