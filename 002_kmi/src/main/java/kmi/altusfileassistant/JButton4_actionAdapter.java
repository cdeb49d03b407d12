/*
 * Forwards each action event to MainFrame.jMenuItemParamEditor_actionPerformed, so the source
 * shares that handler; adds no logic of its own.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton4_actionAdapter implements ActionListener 
{
  private MainFrame adaptee;

  JButton4_actionAdapter(MainFrame adaptee) 
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) 
  {
    adaptee.jMenuItemParamEditor_actionPerformed(e);
  }
}
