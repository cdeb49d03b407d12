/*
 * Forwards every action event it receives to the test frame's allLBBButton_actionPerformed
 * handler.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//**********************************************************************
//**
//**			Class Q8TestFrame_allLBBButton_actionAdapter
//**
//**********************************************************************

//implement the event handler
class Q8TestFrame_allLBBButton_actionAdapter implements ActionListener{
	/**
	 * The frame that receives each forwarded event; set once by the constructor and never
	 * replaced.
	 */
	Q8TestFrame adaptee;

	Q8TestFrame_allLBBButton_actionAdapter(Q8TestFrame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.allLBBButton_actionPerformed(e);
	} // actionPerformed
	
}
