/*
 * Forwards each click of the viewDataTF button to SensorAnalystFrame.viewDataTF_actionPerformed
 * with false as the first argument, where the View DataTF menu adapter passes true.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards viewDataTF button clicks to the frame's handler.
 */
class SensorAnalystFrame_viewDataTFButton_actionAdapter implements ActionListener {
    SensorAnalystFrame adaptee;

    SensorAnalystFrame_viewDataTFButton_actionAdapter(SensorAnalystFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.viewDataTF_actionPerformed(false, e);
    }
}
