/*
 * Moves the whole frame to a random position, x in 10..759 and y in 10..559, whenever the mouse
 * moves over the tabbed pane.
 */
package kmi.rtracker;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class TabPaneJiggleListener extends MouseMotionAdapter
{
	private final RTrackerFrame adaptee;

	TabPaneJiggleListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void mouseMoved(MouseEvent mouseEvent)
	{
	    adaptee.setLocation	(10 + (int) (Math.random() * 750),
                                10 + (int) (Math.random() * 550));
	}
}
