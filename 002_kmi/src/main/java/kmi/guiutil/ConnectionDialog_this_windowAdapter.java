/*
 * Routes the dialog's window-closing event to its this_windowClosing method; other window events
 * fall to WindowAdapter's empty defaults.
 */
package kmi.guiutil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ConnectionDialog_this_windowAdapter extends WindowAdapter {
	private ConnectionDialog adaptee;

	ConnectionDialog_this_windowAdapter(ConnectionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
