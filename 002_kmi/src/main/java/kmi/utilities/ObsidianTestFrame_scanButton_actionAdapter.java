/*
 * Hands scan button events to ObsidianTestFrame. It keeps the frame from construction and adds no
 * checks or state, so each click reaches the handler once.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards scan button clicks to the frame's handler.
 */
class ObsidianTestFrame_scanButton_actionAdapter implements ActionListener{
    ObsidianTestFrame adaptee;

    ObsidianTestFrame_scanButton_actionAdapter(ObsidianTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Each registration of this adapter on the button adds another call per click.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.scanButton_actionPerformed(e);
    }
}
