/*
 * Removes from the frame's shared model the entries at the indices selected in the confirm panel's
 * list box.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EConfigRemoveListener implements ActionListener {
  private final EConfig.EConfigFrame frame;
  private final EConfig.EConfigFrame.ListConfirm confirm;
  
  EConfigRemoveListener(EConfig.EConfigFrame.ListConfirm confirm, EConfig.EConfigFrame frame) {
    this.confirm = confirm;
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e) {
    int indecies[] = confirm.listbox.getSelectedIndices();
    
    if (indecies.length > 0) {
      // Walks the ascending selected indices from last to first so each removal shifts only rows
      // after it; with selection {1,3}, removing 1 first would move the old row 3 to index 2.
      for (int i = indecies.length - 1; i >= 0; i--) {
        frame.model.removeElementAt(indecies[i]);
      }
    }
  }
}
