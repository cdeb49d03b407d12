/*
 * Terminates the whole Java process with status zero whenever this listener receives an action
 * event.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EConfigExitListener implements ActionListener {
  private final EConfig.EConfigFrame frame;
  
  EConfigExitListener(EConfig.EConfigFrame frame) {
    this.frame = frame;
  }  

  public void actionPerformed(ActionEvent e) {
    System.exit(0);
  }
}
