/*
 * Listener that calls viewDataDac_actionPerformed on the SensorAnalystFrame given at construction,
 * always passing false as the first argument, followed by the unchanged event.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards viewDataDac button clicks to the frame's handler.
 */
class SensorAnalystFrame_viewDataDacButton_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewDataDacButton_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.viewDataDac_actionPerformed(false, e);
    }
}
