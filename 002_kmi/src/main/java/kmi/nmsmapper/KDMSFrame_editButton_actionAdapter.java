/*
 * Forwards the edit button's action events to KDMSFrame.editButton_actionPerformed, which edits
 * the indices and then rebuilds the index combo box.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KDMSFrame_editButton_actionAdapter
    implements ActionListener
{
  KDMSFrame adaptee;
  KDMSFrame_editButton_actionAdapter(KDMSFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.editButton_actionPerformed(e);
  }
}
