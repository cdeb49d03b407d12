/*
 * Forwards each action event to MainFrame.jMenuItemTerminal_actionPerformed, so the source shares
 * that handler; adds no logic of its own.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton3_actionAdapter implements ActionListener 
{
  private MainFrame adaptee;

  JButton3_actionAdapter(MainFrame adaptee) 
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) 
  {
    adaptee.jMenuItemTerminal_actionPerformed(e);
  }
}
