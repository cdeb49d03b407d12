/*
 * Routes each ActionEvent from the abort button, unchanged, to abortButton_actionPerformed on the
 * SlateTestFrame instance this adapter was constructed with.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards abort button clicks to the frame's handler.
 */
class SlateTestFrame_abortButton_actionAdapter implements ActionListener{
    SlateTestFrame adaptee;

    SlateTestFrame_abortButton_actionAdapter(SlateTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.abortButton_actionPerformed(e);
    }
}
