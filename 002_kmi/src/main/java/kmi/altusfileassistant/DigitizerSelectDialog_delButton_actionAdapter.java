/*
 * Forwards action events from the Delete button to
 * DigitizerSelectDialog.delButton_actionPerformed, which asks for confirmation before closing.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DigitizerSelectDialog_delButton_actionAdapter implements ActionListener
{
  private DigitizerSelectDialog adaptee;

  DigitizerSelectDialog_delButton_actionAdapter(DigitizerSelectDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.delButton_actionPerformed(e);
  }
}
