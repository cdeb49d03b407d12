/*
 * Routes each ActionEvent from the start button, unchanged, to startButton_actionPerformed on the
 * SlateTestFrame instance this adapter was constructed with.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards start button clicks to the frame's handler.
 */
class SlateTestFrame_startButton_actionAdapter implements ActionListener{
    SlateTestFrame adaptee;

    SlateTestFrame_startButton_actionAdapter(SlateTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.startButton_actionPerformed(e);
    }
}
