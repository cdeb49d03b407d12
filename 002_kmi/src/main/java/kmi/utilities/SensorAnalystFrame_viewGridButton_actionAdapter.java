/*
 * Forwards each click of the viewGrid button to SensorAnalystFrame.viewGrid_actionPerformed with
 * false as the first argument, where the View Grid menu adapter passes true.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards viewGrid button clicks to the frame's handler.
 */
class SensorAnalystFrame_viewGridButton_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewGridButton_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.viewGrid_actionPerformed(false, e);
    }
}
