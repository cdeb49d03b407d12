package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the View DataCursor menu item to the frame's handler.
 */
class SensorAnalystFrame_viewDataCursorMenu_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewDataCursorMenu_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.viewDataCursor_actionPerformed(true, e);
    }
}
