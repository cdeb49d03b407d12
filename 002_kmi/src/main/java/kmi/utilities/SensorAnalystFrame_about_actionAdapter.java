/*
 * Listener that hands each action event unchanged to about_actionPerformed on the
 * SensorAnalystFrame passed to its constructor, keeping no state beyond that reference.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards about clicks to the frame's handler.
 */
class SensorAnalystFrame_about_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_about_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.about_actionPerformed(e);
    }
}
