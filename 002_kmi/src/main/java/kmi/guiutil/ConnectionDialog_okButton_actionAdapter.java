/*
 * Forwards each OK-button action event to the dialog's okButton_actionPerformed method, so the
 * dialog itself holds the click logic.
 */
package kmi.guiutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectionDialog_okButton_actionAdapter implements ActionListener {
	private ConnectionDialog adaptee;

	ConnectionDialog_okButton_actionAdapter(ConnectionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.okButton_actionPerformed(e);
	}
}
