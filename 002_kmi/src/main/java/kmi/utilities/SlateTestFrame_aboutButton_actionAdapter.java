/*
 * Routes each ActionEvent from the about button, unchanged, to aboutButton_actionPerformed on the
 * SlateTestFrame instance this adapter was constructed with and keeps.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards about button clicks to the frame's handler method.
 */
class SlateTestFrame_aboutButton_actionAdapter implements java.awt.event.ActionListener{
    SlateTestFrame adaptee;

    SlateTestFrame_aboutButton_actionAdapter(SlateTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.aboutButton_actionPerformed(e);
    }
}
