/*
 * Listener that calls viewDataCursor_actionPerformed on its frame with false ahead of the event;
 * this flag is its only difference from the View menu adapter, which passes true.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards viewDataCursor button clicks to the frame's handler.
 */
class SensorAnalystFrame_viewDataCursorButton_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewDataCursorButton_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.viewDataCursor_actionPerformed(false, e);
    }
}
