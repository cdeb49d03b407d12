/*
 * Routes each ActionEvent from the discover button, unchanged, to discoverButton_actionPerformed
 * on the SlateTestFrame instance this adapter was constructed with.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards discover button clicks to the frame's handler.
 */
class SlateTestFrame_discoverButton_actionAdapter implements ActionListener{
    SlateTestFrame adaptee;

    SlateTestFrame_discoverButton_actionAdapter(SlateTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.discoverButton_actionPerformed(e);
    }
}
