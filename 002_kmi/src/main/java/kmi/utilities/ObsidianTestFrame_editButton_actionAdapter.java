/*
 * Routes edit button events from Swing to ObsidianTestFrame. Nothing is filtered or changed, and
 * the only state is the frame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards edit button clicks to the frame's handler.
 */
class ObsidianTestFrame_editButton_actionAdapter implements java.awt.event.ActionListener{
    ObsidianTestFrame adaptee;

    ObsidianTestFrame_editButton_actionAdapter(ObsidianTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    /**
     * The handler is reached directly, so it must stay visible to this package-private class,
     * which rules out making it private.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.editButton_actionPerformed(e);
    }
}
