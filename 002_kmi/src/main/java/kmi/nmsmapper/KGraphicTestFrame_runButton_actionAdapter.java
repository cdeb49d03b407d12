/*
 * Forwards each action event it receives to runButton_actionPerformed on the KGraphicTestFrame
 * supplied when the adapter was built.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KGraphicTestFrame_runButton_actionAdapter implements java.awt.event.ActionListener {

	KGraphicTestFrame adaptee;

	KGraphicTestFrame_runButton_actionAdapter(KGraphicTestFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.runButton_actionPerformed(e);
	}
}
