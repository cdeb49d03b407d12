/*
 * Forwards each action event it receives to aboutButton_actionPerformed on the KGraphicTestFrame
 * given at construction.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KGraphicTestFrame_aboutButton_actionAdapter implements ActionListener {
  KGraphicTestFrame adaptee;
  KGraphicTestFrame_aboutButton_actionAdapter(KGraphicTestFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.aboutButton_actionPerformed(e);
  }
}
