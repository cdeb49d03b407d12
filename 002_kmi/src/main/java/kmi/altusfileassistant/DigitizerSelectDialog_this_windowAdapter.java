/*
 * Overrides only windowClosing, forwarding it to DigitizerSelectDialog.this_windowClosing, which
 * disposes the dialog as a cancel.
 */
package kmi.altusfileassistant;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DigitizerSelectDialog_this_windowAdapter extends WindowAdapter
{
  private DigitizerSelectDialog adaptee;

  DigitizerSelectDialog_this_windowAdapter(DigitizerSelectDialog adaptee)
  {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e)
  {
    adaptee.this_windowClosing(e);
  }
}
