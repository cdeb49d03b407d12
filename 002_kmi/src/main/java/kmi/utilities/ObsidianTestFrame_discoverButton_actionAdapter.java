/*
 * Bridges discover button clicks to ObsidianTestFrame. The event object is handed over untouched,
 * so the handler sees the original source and command.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards discover button clicks to the frame's handler.
 */
class ObsidianTestFrame_discoverButton_actionAdapter implements ActionListener{
    ObsidianTestFrame adaptee;

    ObsidianTestFrame_discoverButton_actionAdapter(ObsidianTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Runs on the thread that fires the event, so the frame's handler decides itself whether the
     * work stays on it.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.discoverButton_actionPerformed(e);
    }
}
