/*
 * Passes each click on the Shipped list to shippedJListMouseClicked, which responds only to a
 * double-click.
 */
package kmi.rtracker;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ShippedMouseListener extends MouseAdapter
{
	private final RTrackerFrame adaptee;
	
	ShippedMouseListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void mouseClicked(MouseEvent mouseEvent)
	{
	    adaptee.shippedJListMouseClicked(mouseEvent);
	}


}
