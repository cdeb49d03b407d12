/*
 * Listener bound to one SensorAnalystFrame at construction; every action event goes straight to
 * that frame's allButton_actionPerformed, with nothing checked or changed on the way.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards allButton clicks to the frame's handler.
 */
class SensorAnalystFrame_allButton_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_allButton_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.allButton_actionPerformed(e);
    }
}
