/*
 * Listener bound to one SensorAnalystFrame at construction; every action event goes straight to
 * that frame's sensorHeaderButton_actionPerformed, with nothing checked or changed on the way, and
 * the adapter keeps no other state.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards sensorHeaderButton clicks to the frame's handler.
 */
class SensorAnalystFrame_sensorHeaderButton_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_sensorHeaderButton_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.sensorHeaderButton_actionPerformed(e);
    }
}
