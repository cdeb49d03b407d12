/*
 * Overrides only windowClosing, forwarding it to AltusTerminalDialog.this_windowClosing, which
 * ends the terminal session and disposes the dialog.
 */
package kmi.altusfileassistant;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AltusTerminalDialog_this_windowAdapter extends WindowAdapter
{
  private AltusTerminalDialog adaptee;

  AltusTerminalDialog_this_windowAdapter(AltusTerminalDialog adaptee)
  {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e)
  {
    adaptee.this_windowClosing(e);
  }
}
