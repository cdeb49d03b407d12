/*
 * Requests focus for a component from a background thread, once after a short pause and once more
 * on the event thread.
 */
package kmi.guiutil;

import java.awt.Component;

import javax.swing.SwingUtilities;

import kmi.tools.Misc;

class FocusRequester extends Thread {
	Component _comp = null;
	FocusRequester(Component comp) {
		// With a null component no thread starts, so run never touches a null field.
		if(comp != null) {
			_comp = comp;
			this.start();
		}
	}
	public void run() {
        Misc.sleep(100);
		_comp.requestFocus();
        // Request the focus a second time on the event thread
		SwingUtilities.invokeLater(new FocusSetter());
	}

    private class FocusSetter implements Runnable {
        public void run() {
            _comp.requestFocus();
        }
    }
}
