/*
 * Forwards each selection change in the combo box to IMFrame.userSelect_actionPerformed, which
 * only requests that focus return to the text field.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IMFrame_userSelect_actionAdapter implements ActionListener {
    IMFrame adaptee;

    IMFrame_userSelect_actionAdapter(IMFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.userSelect_actionPerformed(e);
    }
}
