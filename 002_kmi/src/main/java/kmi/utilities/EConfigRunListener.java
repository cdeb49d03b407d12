/*
 * Asks the user to confirm with a yes/no dialog. On Yes it disables the confirm panel's go and
 * remove buttons, calls Misc.sleep with 3000, then enables both again. Any other answer, including
 * closing the dialog, leaves everything untouched, and no unit is actually configured.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import kmi.tools.Misc;

class EConfigRunListener implements ActionListener {
  private final EConfig.EConfigFrame frame;
  private final EConfig.EConfigFrame.ListConfirm confirm;

  EConfigRunListener(EConfig.EConfigFrame.ListConfirm confirm, EConfig.EConfigFrame frame) {
    this.confirm = confirm;
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e) {
    // Fake it!

    if (JOptionPane.showConfirmDialog(null,
                                      "Are you sure you want to run ship config on the listed units?",
                                      "Confirm", JOptionPane.YES_NO_OPTION) ==
        JOptionPane.YES_OPTION) {
      confirm.goButton.setEnabled(false);
      confirm.removeButton.setEnabled(false);
      Misc.sleep(3000);
      confirm.goButton.setEnabled(true);
      confirm.removeButton.setEnabled(true);
    }
  }
}
