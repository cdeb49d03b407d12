/*
 * Enables a component after a delay in seconds, on a thread the constructor starts, so the caller
 * does not wait.
 */
package kmi.guiutil;

import java.awt.Component;

import kmi.tools.Misc;

class DelayedEnabler extends Thread {
	protected Component _c;
	protected int _inSeconds;

	DelayedEnabler(Component c,int inSeconds) {
		_c = c;
		_inSeconds = inSeconds;
		this.start();
	}

	public void run() {
		Misc.sleep(1000*_inSeconds);
		_c.setEnabled(true);
	}
}
