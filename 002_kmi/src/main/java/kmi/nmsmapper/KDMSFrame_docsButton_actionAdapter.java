/*
 * Forwards the docs button's action events to KDMSFrame.docsButton_actionPerformed, which opens
 * the document-list dialog for the selected index.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KDMSFrame_docsButton_actionAdapter
    implements ActionListener
{
  KDMSFrame adaptee;
  KDMSFrame_docsButton_actionAdapter(KDMSFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.docsButton_actionPerformed(e);
  }
}
