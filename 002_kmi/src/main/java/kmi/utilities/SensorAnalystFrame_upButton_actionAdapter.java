/*
 * Listener bound to one SensorAnalystFrame at construction; every action event goes straight to
 * that frame's upButton_actionPerformed, with nothing checked or changed on the way.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards upButton clicks to the frame's handler.
 */
class SensorAnalystFrame_upButton_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_upButton_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.upButton_actionPerformed(e);
    }
}
