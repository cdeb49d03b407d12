/*
 * Forwards action events from the Select Firmware button to
 * AltusTerminalDialog.selectFWButton_actionPerformed, which records the chosen firmware path.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusTerminalDialog_selectFWButton_actionAdapter implements ActionListener
{
  private AltusTerminalDialog adaptee;

  AltusTerminalDialog_selectFWButton_actionAdapter(AltusTerminalDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.selectFWButton_actionPerformed(e);
  }
}
