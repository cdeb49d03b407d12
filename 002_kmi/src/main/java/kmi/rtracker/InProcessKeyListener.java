/*
 * Passes every key typed in the In Process list to inProcessJListKeyTyped, where Enter opens the
 * parameter editor.
 */
package kmi.rtracker;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class InProcessKeyListener extends KeyAdapter 
{
	private final RTrackerFrame adaptee;

	InProcessKeyListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void keyTyped (KeyEvent keyEvent)
	{
	     adaptee.inProcessJListKeyTyped(keyEvent);
	}


}
