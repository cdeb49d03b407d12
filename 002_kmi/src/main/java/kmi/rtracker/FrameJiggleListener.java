/*
 * Moves the frame to a random position whenever the mouse moves over it: x falls in 10..759 and y
 * in 10..559.
 */
package kmi.rtracker;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class FrameJiggleListener extends MouseMotionAdapter 
{
	private final RTrackerFrame adaptee;
	
	FrameJiggleListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void mouseMoved(MouseEvent mouseEvent)
	{
		adaptee.setLocation	(10 + (int) (Math.random() * 750),
                            10 + (int) (Math.random() * 550));

	}


}
