/*
 * Forwards about-button clicks to the frame's aboutButton_actionPerformed, using the frame passed
 * in at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EvtTsFixFrame_aboutButton_actionAdapter implements ActionListener
{
   EvtTsFixFrame adaptee;

   EvtTsFixFrame_aboutButton_actionAdapter(EvtTsFixFrame adaptee)
   {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e)
   {
      adaptee.aboutButton_actionPerformed(e);
   }

}
