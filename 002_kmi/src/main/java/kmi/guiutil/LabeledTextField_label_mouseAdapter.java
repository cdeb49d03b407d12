/*
 * Forwards label clicks to LabeledTextField so that a click on the label gives the text field
 * keyboard focus.
 */
package kmi.guiutil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LabeledTextField_label_mouseAdapter extends MouseAdapter {
    private LabeledTextField adaptee;
    LabeledTextField_label_mouseAdapter(LabeledTextField adaptee) {
        this.adaptee = adaptee;
    }
    public void mouseClicked(MouseEvent e) {
        adaptee.label_mouseClicked(e);
    }
}
