/*
 * Forwards each action event from the help button to IMFrame.aboutButton_actionPerformed, which
 * shows the info dialog and requests refocus.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IMFrame_aboutButton_actionAdapter implements ActionListener {
    IMFrame adaptee;

    IMFrame_aboutButton_actionAdapter(IMFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.aboutButton_actionPerformed(e);
    }
}
