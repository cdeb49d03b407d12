/*
 * Listener bound to one SensorAnalystFrame at construction; every action event goes straight to
 * that frame's fileExit_actionPerformed, with nothing checked or changed on the way.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards fileExit clicks to the frame's handler.
 */
class SensorAnalystFrame_fileExit_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_fileExit_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.fileExit_actionPerformed(e);
    }
}
