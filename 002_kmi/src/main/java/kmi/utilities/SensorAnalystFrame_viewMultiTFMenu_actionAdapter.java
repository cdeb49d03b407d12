package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the View Multiple TF menu item to the frame's handler.
 */
class SensorAnalystFrame_viewMultiTFMenu_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewMultiTFMenu_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        // Shows the TF of all channels, as the All button does.
        adaptee.allButton_actionPerformed(e);
    }
}
