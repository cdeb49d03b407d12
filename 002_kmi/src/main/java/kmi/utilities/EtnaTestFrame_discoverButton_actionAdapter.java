/*
 * Forwards every ActionEvent it receives, unchanged, to discoverButton_actionPerformed on the
 * EtnaTestFrame passed to its constructor, keeping the handling in that frame.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EtnaTestFrame_discoverButton_actionAdapter implements ActionListener{
    EtnaTestFrame adaptee;

    EtnaTestFrame_discoverButton_actionAdapter(EtnaTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.discoverButton_actionPerformed(e);
    }
}
