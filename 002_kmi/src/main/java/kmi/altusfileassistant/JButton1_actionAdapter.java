/*
 * Forwards each action event to MainFrame.jMenuItemFileBrowser_actionPerformed, so the source
 * shares that handler; adds no logic of its own.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton1_actionAdapter implements ActionListener 
{
  private MainFrame adaptee;

  JButton1_actionAdapter(MainFrame adaptee) 
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) 
  {
    adaptee.jMenuItemFileBrowser_actionPerformed(e);
  }
}
