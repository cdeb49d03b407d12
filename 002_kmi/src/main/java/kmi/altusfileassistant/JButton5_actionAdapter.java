/*
 * Forwards each action event to MainFrame.jMenuItemSensorEditor_actionPerformed, so the source
 * shares that handler; adds no logic of its own.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton5_actionAdapter implements ActionListener 
{
  private MainFrame adaptee;

  JButton5_actionAdapter(MainFrame adaptee) 
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) 
  {
    adaptee.jMenuItemSensorEditor_actionPerformed(e);
  }
}
