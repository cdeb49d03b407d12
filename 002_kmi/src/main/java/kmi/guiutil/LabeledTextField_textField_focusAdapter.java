/*
 * Forwards focus gained and focus lost events from the text field to LabeledTextField, which swaps
 * the panel's border.
 */
package kmi.guiutil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LabeledTextField_textField_focusAdapter extends FocusAdapter {
    private LabeledTextField adaptee;
    LabeledTextField_textField_focusAdapter(LabeledTextField adaptee) {
        this.adaptee = adaptee;
    }
    public void focusGained(FocusEvent e) {
        adaptee.textField_focusGained(e);
    }

    public void focusLost(FocusEvent e) {
        adaptee.textField_focusLost(e);
    }
}
