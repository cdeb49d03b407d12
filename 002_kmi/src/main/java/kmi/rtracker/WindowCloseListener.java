/*
 * Sends the window's closing event to RTrackerFrame.exitForm, which ends the application through
 * RTracker.exitApp.
 */
package kmi.rtracker;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
	private final RTrackerFrame adaptee;
	
	WindowCloseListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}
	
	public void windowClosing (WindowEvent evt)
	{
		adaptee.exitForm(evt);
	}


}
