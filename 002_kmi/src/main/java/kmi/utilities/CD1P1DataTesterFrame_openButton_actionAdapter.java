/*
 * ActionListener that passes each action event to the frame's openButton_actionPerformed; jbInit
 * registers it on the open button.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CD1P1DataTesterFrame_openButton_actionAdapter implements ActionListener
	{
		CD1P1DataTesterFrame adaptee;

		CD1P1DataTesterFrame_openButton_actionAdapter(CD1P1DataTesterFrame frame)
		{
			adaptee = frame;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.openButton_actionPerformed(e);
		}
	}
