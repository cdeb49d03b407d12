/*
 * Forwards each action event from the setup button to IMFrame.setupButton_actionPerformed, which
 * opens the modal setup dialog centred over the frame.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IMFrame_setupButton_actionAdapter implements ActionListener {
    IMFrame adaptee;

    IMFrame_setupButton_actionAdapter(IMFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.setupButton_actionPerformed(e);
    }
}
