/*
 * Forwards action events from the OK button to DigitizerSelectDialog.okButton_actionPerformed,
 * which closes only when a name is entered.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DigitizerSelectDialog_okButton_actionAdapter implements ActionListener
{
  private DigitizerSelectDialog adaptee;

  DigitizerSelectDialog_okButton_actionAdapter(DigitizerSelectDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.okButton_actionPerformed(e);
  }
}
