/*
 * Forwards the setup button's action events to KDMSFrame.setupButton_actionPerformed, which opens
 * the modal setup dialog centered over the frame.
 */
package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KDMSFrame_setupButton_actionAdapter
    implements ActionListener
{
  KDMSFrame adaptee;
  KDMSFrame_setupButton_actionAdapter(KDMSFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.setupButton_actionPerformed(e);
  }
}
