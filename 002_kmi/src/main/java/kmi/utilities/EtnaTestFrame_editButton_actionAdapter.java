/*
 * Forwards every ActionEvent it receives, unchanged, to editButton_actionPerformed on the
 * EtnaTestFrame passed to its constructor, keeping the handling in that frame.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EtnaTestFrame_editButton_actionAdapter implements java.awt.event.ActionListener{
    EtnaTestFrame adaptee;

    EtnaTestFrame_editButton_actionAdapter(EtnaTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.editButton_actionPerformed(e);
    }
}
