/*
 * Forwards open-button clicks to the frame's openButton_actionPerformed, which reads the
 * configuration, shows the chooser and processes the chosen files.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EvtTsFixFrame_openButton_actionAdapter implements ActionListener
{
   EvtTsFixFrame adaptee;

   EvtTsFixFrame_openButton_actionAdapter(EvtTsFixFrame adaptee)
   {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e)
   {
      adaptee.openButton_actionPerformed(e);
   }

}
