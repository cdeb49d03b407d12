/*
 * Forwards setup-button clicks to the frame's setupButton_actionPerformed, which opens the modal
 * year-range dialog centred on the frame.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EvtTsFixFrame_setupButton_actionAdapter implements ActionListener
{
   EvtTsFixFrame adaptee;

   EvtTsFixFrame_setupButton_actionAdapter(EvtTsFixFrame adaptee)
   {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e)
   {
      adaptee.setupButton_actionPerformed(e);
   }

}
