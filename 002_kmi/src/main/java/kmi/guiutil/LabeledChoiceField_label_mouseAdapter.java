/*
 * Forwards label clicks to LabeledChoiceField so that a click on the label moves keyboard focus to
 * the combo box.
 */
package kmi.guiutil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LabeledChoiceField_label_mouseAdapter extends MouseAdapter {
    private LabeledChoiceField adaptee;
    LabeledChoiceField_label_mouseAdapter(LabeledChoiceField adaptee) {
        this.adaptee = adaptee;
    }
    public void mouseClicked(MouseEvent e) {
        adaptee.label_mouseClicked(e);
    }
}
