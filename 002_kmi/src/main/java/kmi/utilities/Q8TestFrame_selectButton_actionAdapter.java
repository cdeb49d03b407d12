/*
 * Forwards every action event it receives to the test frame's selectButton_actionPerformed
 * handler.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//**********************************************************************
//**
//**			Class Q8TestFrame_selectButton_actionAdapter
//**
//**********************************************************************

//implement the event handler
class Q8TestFrame_selectButton_actionAdapter implements ActionListener {
	/**
	 * The frame that receives each forwarded event; set once by the constructor and never
	 * replaced.
	 */
	Q8TestFrame adaptee;
	Q8TestFrame_selectButton_actionAdapter(Q8TestFrame adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.selectButton_actionPerformed(e);
	}
}
