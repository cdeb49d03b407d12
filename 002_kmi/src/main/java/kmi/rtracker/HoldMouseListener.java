/*
 * Passes each click on the OnHold list to holdJListMouseClicked, which responds only to a
 * double-click.
 */
package kmi.rtracker;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoldMouseListener extends MouseAdapter
{
	private final RTrackerFrame adaptee;

	HoldMouseListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void mouseClicked(MouseEvent mouseEvent)
	{
	   adaptee.holdJListMouseClicked(mouseEvent);
	}


}
