/*
 * Forwards the run button's action events to KDMSFrame.runButton_actionPerformed, which builds and
 * opens the document index for the selected entry.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KDMSFrame_runButton_actionAdapter
    implements ActionListener
{
  KDMSFrame adaptee;
  KDMSFrame_runButton_actionAdapter(KDMSFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.runButton_actionPerformed(e);
  }
}
