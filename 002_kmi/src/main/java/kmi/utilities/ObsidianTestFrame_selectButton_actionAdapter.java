/*
 * Passes select button clicks to ObsidianTestFrame's handler. The adapter is a thin ActionListener
 * whose sole state is the frame it was built with.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards select button clicks to the frame's handler method.
 */
class ObsidianTestFrame_selectButton_actionAdapter implements java.awt.event.ActionListener {
    ObsidianTestFrame adaptee;

    ObsidianTestFrame_selectButton_actionAdapter(ObsidianTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    /**
     * The event goes on as received, and any exception from the handler propagates back to the
     * caller that fired it.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.selectButton_actionPerformed(e);
    }
}
