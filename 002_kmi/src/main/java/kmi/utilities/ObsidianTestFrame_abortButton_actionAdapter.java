/*
 * Lets ObsidianTestFrame's abort button reach its handler through an ActionListener. Each event
 * passes on unchanged, and the adapter keeps no state of its own.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards abort button clicks to the frame's handler.
 */
class ObsidianTestFrame_abortButton_actionAdapter implements ActionListener{
    /**
     * Set only in the constructor. If it is null, the first click throws NullPointerException.
     */
    ObsidianTestFrame adaptee;

    ObsidianTestFrame_abortButton_actionAdapter(ObsidianTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.abortButton_actionPerformed(e);
    }
}
