/*
 * Forwards each action event to MainFrame.jMenuItemDisconnect_actionPerformed, so the source
 * shares that handler; adds no logic of its own.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton2_actionAdapter implements ActionListener 
{
  private MainFrame adaptee;

  JButton2_actionAdapter(MainFrame adaptee) 
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) 
  {
    adaptee.jMenuItemDisconnect_actionPerformed(e);
  }
}
