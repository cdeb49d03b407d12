/*
 * Passes each click, with its event unchanged, to AsciiFrameBB.openButton_actionPerformed, so the
 * frame given to the constructor must not be null.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards open button clicks to the frame's handler.
 */
class AsciiFrameBB_openButton_actionAdapter implements ActionListener{
    AsciiFrameBB adaptee;

    AsciiFrameBB_openButton_actionAdapter(AsciiFrameBB adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.openButton_actionPerformed(e);
    }
}
