/*
 * Prints each key-press string it receives, tagged app2, with the given panel's mouse edit sample
 * index to standard output.
 */
package kmi.nmsmapper;

import kmi.guiutil.KGraphicPanel;
import kmi.tools.StringCallback;

class KeyPressCallback2 implements StringCallback {

	KGraphicPanel _panel = null;

	public KeyPressCallback2(KGraphicPanel panel)
	{
		_panel = panel;
	}
	public void handle(String arg) {
		System.out.println("Key press seen by calling app2: " + arg + " ix: " + _panel.getMouseEditSampleIx());

	}
}
