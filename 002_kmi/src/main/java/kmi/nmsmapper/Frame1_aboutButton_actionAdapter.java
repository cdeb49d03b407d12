package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards Help button clicks to Frame1's package-private handler.
 */
class Frame1_aboutButton_actionAdapter implements ActionListener
 {
 Frame1 adaptee;

 Frame1_aboutButton_actionAdapter(Frame1 adaptee)
  {
  this.adaptee = adaptee;
  }

 public void actionPerformed(ActionEvent e)
  {
  adaptee.aboutButton_actionPerformed(e);
  }
 }
