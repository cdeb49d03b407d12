package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the Remove TF Ref menu item to the frame's handler.
 */
class SensorAnalystFrame_viewTFRefRemoveMenu_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewTFRefRemoveMenu_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        // The current channel's TF is redrawn with the reference curves in the background color.
        SensorAnalystFrame.viewTFRefRemove = true;
        adaptee.displayCurrentTF();
    }
}
