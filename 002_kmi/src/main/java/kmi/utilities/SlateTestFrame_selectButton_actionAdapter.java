/*
 * Routes each ActionEvent from the select button, unchanged, to selectButton_actionPerformed on
 * the SlateTestFrame instance this adapter was constructed with and keeps.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards select button clicks to the frame's handler method.
 */
class SlateTestFrame_selectButton_actionAdapter implements java.awt.event.ActionListener {
    SlateTestFrame adaptee;

    SlateTestFrame_selectButton_actionAdapter(SlateTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.selectButton_actionPerformed(e);
    }
}
