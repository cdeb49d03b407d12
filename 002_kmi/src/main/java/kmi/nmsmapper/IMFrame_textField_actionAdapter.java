/*
 * Forwards each Enter press in the text field to IMFrame.textField_actionPerformed, which queues
 * the text for the selected peer.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IMFrame_textField_actionAdapter implements ActionListener {
    IMFrame adaptee;

    IMFrame_textField_actionAdapter(IMFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.textField_actionPerformed(e);
    }
}
