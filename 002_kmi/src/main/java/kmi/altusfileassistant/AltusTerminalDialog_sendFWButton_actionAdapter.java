/*
 * Forwards action events from the Send Firmware button to
 * AltusTerminalDialog.sendFWButton_actionPerformed, which may start a background transfer.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusTerminalDialog_sendFWButton_actionAdapter implements ActionListener
{
  private AltusTerminalDialog adaptee;

  AltusTerminalDialog_sendFWButton_actionAdapter(AltusTerminalDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.sendFWButton_actionPerformed(e);
  }
}
