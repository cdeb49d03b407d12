/*
 * Routes each ActionEvent from the scan button, unchanged, to scanButton_actionPerformed on the
 * SlateTestFrame this adapter was constructed with.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards scan button clicks to the frame's handler.
 */
class SlateTestFrame_scanButton_actionAdapter implements ActionListener{
    SlateTestFrame adaptee;

    SlateTestFrame_scanButton_actionAdapter(SlateTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.scanButton_actionPerformed(e);
    }
}
