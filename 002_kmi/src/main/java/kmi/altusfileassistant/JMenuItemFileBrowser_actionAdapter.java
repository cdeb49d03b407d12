/*
 * Relays action events from the File Browser menu item to MainFrame, which starts a file-browser
 * task only while a digitizer is online.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JMenuItemFileBrowser_actionAdapter implements ActionListener {
  private MainFrame adaptee;

  JMenuItemFileBrowser_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuItemFileBrowser_actionPerformed(e);
  }
}
