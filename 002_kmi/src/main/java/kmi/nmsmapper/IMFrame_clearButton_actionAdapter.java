/*
 * Forwards each action event from the clear button to IMFrame.clearButton_actionPerformed, which
 * asks before emptying the message area.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IMFrame_clearButton_actionAdapter implements ActionListener {
    IMFrame adaptee;

    IMFrame_clearButton_actionAdapter(IMFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.clearButton_actionPerformed(e);
    }
}
