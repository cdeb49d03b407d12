/*
 * Forwards focus gained and focus lost events to LabeledChoiceField, which swaps its border; it is
 * attached to the combo box and, when editable, to its editor.
 */
package kmi.guiutil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LabeledChoiceField_focusAdapter extends FocusAdapter {
    private LabeledChoiceField adaptee;
    LabeledChoiceField_focusAdapter(LabeledChoiceField adaptee) {
        this.adaptee = adaptee;
    }
    public void focusGained(FocusEvent e) {
        adaptee.comboBox_focusGained(e);
    }

    public void focusLost(FocusEvent e) {
        adaptee.comboBox_focusLost(e);
    }
}
