/*
 * Forwards action events from the Log Session button to
 * AltusTerminalDialog.loggingButton_actionPerformed, which toggles session logging.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusTerminalDialog_loggingButton_actionAdapter implements ActionListener
{
  private AltusTerminalDialog adaptee;

  AltusTerminalDialog_loggingButton_actionAdapter(AltusTerminalDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.loggingButton_actionPerformed(e);
  }
}
