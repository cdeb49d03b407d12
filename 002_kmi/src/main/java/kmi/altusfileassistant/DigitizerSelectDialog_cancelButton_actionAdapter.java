/*
 * Forwards action events from the Cancel button to
 * DigitizerSelectDialog.cancelButton_actionPerformed, which disposes the dialog without setting a
 * flag.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DigitizerSelectDialog_cancelButton_actionAdapter implements ActionListener
{
  private DigitizerSelectDialog adaptee;

  DigitizerSelectDialog_cancelButton_actionAdapter(DigitizerSelectDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.cancelButton_actionPerformed(e);
  }
}
