/*
 * Forwards every ActionEvent it receives, unchanged, to startButton_actionPerformed on the
 * EtnaTestFrame passed to its constructor, keeping the handling in that frame.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EtnaTestFrame_startButton_actionAdapter implements ActionListener{
    EtnaTestFrame adaptee;

    EtnaTestFrame_startButton_actionAdapter(EtnaTestFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.startButton_actionPerformed(e);
    }
}
