/*
 * Passes each click on the In Process list to inProcessJListMouseClicked, where a double-click
 * opens the parameter editor.
 */
package kmi.rtracker;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class InProcessMouseListener extends MouseAdapter
{
	private final RTrackerFrame adaptee;

	InProcessMouseListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void mouseClicked(MouseEvent mouseEvent)
	{
	    adaptee.inProcessJListMouseClicked(mouseEvent);
	}


}
