/*
 * Routes each ActionEvent from the setup button, unchanged, to setupButton_actionPerformed on the
 * SlateTestFrame instance this adapter was constructed with and keeps.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards setup button clicks to the frame's handler method.
 */
class SlateTestFrame_setupButton_actionAdapter implements java.awt.event.ActionListener {
    SlateTestFrame adaptee;
    SlateTestFrame_setupButton_actionAdapter(SlateTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.setupButton_actionPerformed(e);
    }
}
