/*
 * Passes each action event it receives to the startButton_actionPerformed method of the
 * Q8SCBoardTesterFrame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8SCBoardTesterFrame_startButton_actionAdapter implements java.awt.event.ActionListener
    {
    Q8SCBoardTesterFrame adaptee;

    Q8SCBoardTesterFrame_startButton_actionAdapter(Q8SCBoardTesterFrame adaptee)
        {this.adaptee = adaptee;}

    public void actionPerformed(ActionEvent e)
        {adaptee.startButton_actionPerformed(e);}
    }
