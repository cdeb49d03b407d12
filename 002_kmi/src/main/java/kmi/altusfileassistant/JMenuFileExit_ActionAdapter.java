/*
 * Forwards each action event to MainFrame.jMenuFileExit_actionPerformed, holding the MainFrame
 * given at construction; adds no logic of its own.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JMenuFileExit_ActionAdapter implements ActionListener 
{
  private MainFrame adaptee;
  JMenuFileExit_ActionAdapter(MainFrame adaptee) 
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) 
  {
    adaptee.jMenuFileExit_actionPerformed(e);
  }
}
