/*
 * Handles a key-press string from a StringCallback caller by printing it, tagged app1, with the
 * panel's mouse edit sample index.
 */
package kmi.nmsmapper;

import kmi.guiutil.KGraphicPanel;
import kmi.tools.StringCallback;

class  KeyPressCallback1 implements StringCallback {
	KGraphicPanel _panel = null;

	public KeyPressCallback1(KGraphicPanel panel)
	{
		_panel = panel;
	}

	public void handle(String arg) {
		System.out.println("Key press seen by calling app1: " + arg + " ix: " + _panel.getMouseEditSampleIx());
	}
}
