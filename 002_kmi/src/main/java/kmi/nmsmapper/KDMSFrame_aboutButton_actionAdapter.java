package kmi.nmsmapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards About button clicks to the frame's aboutButton_actionPerformed handler method.
 */
class KDMSFrame_aboutButton_actionAdapter
    implements ActionListener
{
  KDMSFrame adaptee;
  KDMSFrame_aboutButton_actionAdapter(KDMSFrame adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.aboutButton_actionPerformed(e);
  }
}
