/*
 * Connects the about button of ObsidianTestFrame to the frame's handler. The adapter holds only
 * the frame reference and hands each ActionEvent over as received.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards about button clicks to the frame's handler method.
 */
class ObsidianTestFrame_aboutButton_actionAdapter implements java.awt.event.ActionListener{
    ObsidianTestFrame adaptee;

    /**
     * The frame must exist before the adapter is built and registered, since every later click
     * goes to this one instance.
     */
    ObsidianTestFrame_aboutButton_actionAdapter(ObsidianTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.aboutButton_actionPerformed(e);
    }
}
