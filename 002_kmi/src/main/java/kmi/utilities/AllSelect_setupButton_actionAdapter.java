/*
 * Sets one selector column of every TestUnit row from a single checkbox. Checked picks index 1 in
 * each row's selector for that column, and unchecked picks index 0. whichOne is fixed when the
 * adapter is built and chooses the column. Each click rewrites all rows, so choices made row by
 * row in that column are overwritten.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Applies one checkbox to a single selector column on every TestUnit at once.
 */
class AllSelect_setupButton_actionAdapter implements ActionListener {
    SlateTestFrame adaptee;
    JCheckBox jc;
    /**
     * Column code: 0 general, 1 serial, 2 CF 1, 3 CF 2, 4 SD, 5 GPIO. Any other value makes a
     * click do nothing.
     */
    int whichOne;


    AllSelect_setupButton_actionAdapter(SlateTestFrame adaptee, JCheckBox jc, int whichOne) {
        this.adaptee = adaptee;
        this.jc = jc;
        this.whichOne = whichOne;
    }

    public void actionPerformed(ActionEvent e) {
        for (int x = 0; x < TestUnit.count(); x++) {
            // Reset for each row, so an unchecked box always selects index 0.
            int index = 0;

            switch (whichOne) {
            case 0: // Test_Setup
                if (jc.isSelected()) index = 1;
                TestUnit.generalSelect(x).setSelectedIndex(index);
                break;
            case 1: // sERIAL EEPROM
                if (jc.isSelected()) index = 1;
                TestUnit.serialSelect(x).setSelectedIndex(index);
                break;
            case 2: // Compact FLASH 1
                if (jc.isSelected()) index = 1;
                TestUnit.cf1Select(x).setSelectedIndex(index);
                break;
            case 3: // Compact FLASH 2
                if (jc.isSelected()) index = 1;
                TestUnit.cf2Select(x).setSelectedIndex(index);
                break;
            case 4: // sd card
                if (jc.isSelected()) index = 1;
                TestUnit.sdSelect(x).setSelectedIndex(index);
                break;
            case 5: // GPIO
                if (jc.isSelected()) index = 1;
                TestUnit.gpioSelect(x).setSelectedIndex(index);
                break;
            default: // invalid
                break;
            }
        }
    }
}
