/*
 * Passes each action event it receives to the startingPoint_actionPerformed method of the
 * Q8OrbTestFrame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q8OrbTestFrame_startingPoint_actionAdapter implements ActionListener
    {
    Q8OrbTestFrame adaptee;

    Q8OrbTestFrame_startingPoint_actionAdapter(Q8OrbTestFrame adaptee)
        {this.adaptee = adaptee;}

    public void actionPerformed(ActionEvent e)
        {adaptee.startingPoint_actionPerformed(e);}
    }
