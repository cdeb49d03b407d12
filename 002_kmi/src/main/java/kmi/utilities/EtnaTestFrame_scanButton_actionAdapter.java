/*
 * Forwards every ActionEvent it receives, unchanged, to scanButton_actionPerformed on the
 * EtnaTestFrame passed to its constructor, keeping the handling in that frame.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EtnaTestFrame_scanButton_actionAdapter implements ActionListener{
    EtnaTestFrame adaptee;

    EtnaTestFrame_scanButton_actionAdapter(EtnaTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.scanButton_actionPerformed(e);
    }
}
