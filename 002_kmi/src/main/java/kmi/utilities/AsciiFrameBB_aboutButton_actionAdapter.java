/*
 * Passes each click, with its event unchanged, to AsciiFrameBB.aboutButton_actionPerformed, so the
 * frame given to the constructor must not be null.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards about button clicks to the frame's handler.
 */
class AsciiFrameBB_aboutButton_actionAdapter implements ActionListener{
    AsciiFrameBB adaptee;

    AsciiFrameBB_aboutButton_actionAdapter(AsciiFrameBB adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.aboutButton_actionPerformed(e);
    }
}
