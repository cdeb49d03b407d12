/*
 * Forwards the setup button's action events to Frame1.setupButton_actionPerformed, which opens the
 * modal SetupDlg centred on the frame.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame1_setupButton_actionAdapter implements ActionListener
 {
 Frame1 adaptee;

 Frame1_setupButton_actionAdapter(Frame1 adaptee)
  {
  this.adaptee = adaptee;
  }

 public void actionPerformed(ActionEvent e)
  {
  adaptee.setupButton_actionPerformed(e);
  }
 }
