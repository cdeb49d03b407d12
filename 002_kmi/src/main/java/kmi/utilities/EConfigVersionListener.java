/*
 * Shows an informational message made of "EConfig Version " followed by the frame's VERSION value,
 * each time the action fires.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import kmi.guiutil.GUI;

class EConfigVersionListener implements ActionListener {
  private final EConfig.EConfigFrame frame;
  
  EConfigVersionListener(EConfig.EConfigFrame frame) {
    this.frame = frame;
  }
  
  public void actionPerformed(ActionEvent e) {
    GUI.info("EConfig Version " + frame.VERSION);
  }
}
