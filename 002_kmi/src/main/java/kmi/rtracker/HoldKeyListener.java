/*
 * Passes every key typed in the OnHold list to holdJListKeyTyped, which acts only when the key is
 * Enter.
 */
package kmi.rtracker;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class HoldKeyListener extends KeyAdapter
{
	private final RTrackerFrame adaptee;
	
	HoldKeyListener (RTrackerFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void keyTyped (KeyEvent keyEvent)
	{
	   adaptee.holdJListKeyTyped(keyEvent);
	}

}
