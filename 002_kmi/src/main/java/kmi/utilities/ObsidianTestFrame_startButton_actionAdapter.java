/*
 * Forwards start button clicks from Swing to ObsidianTestFrame. The frame reference is the only
 * state, and each event is passed through unmodified.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards start button clicks to the frame's handler.
 */
class ObsidianTestFrame_startButton_actionAdapter implements ActionListener{
    ObsidianTestFrame adaptee;

    ObsidianTestFrame_startButton_actionAdapter(ObsidianTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    /**
     * The return happens only after the frame's handler finishes, so a long-running handler holds
     * up this call for as long as it runs.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.startButton_actionPerformed(e);
    }
}
