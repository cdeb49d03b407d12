/*
 * Forwards every ActionEvent it receives, unchanged, to aboutButton_actionPerformed on the
 * EtnaTestFrame passed to its constructor, keeping the handling in that frame.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EtnaTestFrame_aboutButton_actionAdapter implements java.awt.event.ActionListener{
    EtnaTestFrame adaptee;

    EtnaTestFrame_aboutButton_actionAdapter(EtnaTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.aboutButton_actionPerformed(e);
    }
}
