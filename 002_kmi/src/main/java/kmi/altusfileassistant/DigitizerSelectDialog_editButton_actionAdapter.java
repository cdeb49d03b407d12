/*
 * Forwards action events from the Edit button to DigitizerSelectDialog.editButton_actionPerformed,
 * which marks an edit and closes the dialog.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DigitizerSelectDialog_editButton_actionAdapter implements ActionListener
{
  private DigitizerSelectDialog adaptee;

  DigitizerSelectDialog_editButton_actionAdapter(DigitizerSelectDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.editButton_actionPerformed(e);
  }
}
