package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the View DataDac menu item to the frame's handler.
 */
class SensorAnalystFrame_viewDataDacMenu_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewDataDacMenu_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.viewDataDac_actionPerformed(true, e);
    }
}
