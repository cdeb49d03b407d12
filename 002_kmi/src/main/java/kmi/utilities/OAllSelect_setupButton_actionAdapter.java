/*
 * Sets the same selector on every test unit from one "select all" checkbox: when the action fires,
 * each unit's chosen combo box gets index 1 if the box is checked, otherwise index 0.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class OAllSelect_setupButton_actionAdapter implements ActionListener {
   ObsidianTestFrame adaptee;
   JCheckBox jc;
   /**
    * Picks the selector column: 0 general, 1 serial, 2 sd1, 3 sd2, 5 gpio; 4 or any other value
    * changes nothing.
    */
   int whichOne;

   OAllSelect_setupButton_actionAdapter(ObsidianTestFrame adaptee, JCheckBox jc, int whichOne)
   {
     this.adaptee = adaptee;
     this.jc = jc;
     this.whichOne = whichOne;
   }

   public void actionPerformed(ActionEvent e)
     {
	int vv = 0;
	// The unit count is read from OTestUnit on every pass.
	for (int i=0; i<OTestUnit.count(); i++)
	  {
	     // Reset per unit, so an unchecked box yields index 0.
	     vv = 0;
	     switch (whichOne)
     	       {
		  case 0:
		    if (jc.isSelected()) vv = 1;
		    OTestUnit.generalSelect(i).setSelectedIndex(vv);
		    break;
		  case 1:
		    if (jc.isSelected()) vv = 1;
		    OTestUnit.serialSelect(i).setSelectedIndex(vv);
		    break;
		  case 2:
		    if (jc.isSelected()) vv = 1;
		    OTestUnit.sd1Select(i).setSelectedIndex(vv);
		    break;
		  case 3:
		    if (jc.isSelected()) vv = 1;
		    OTestUnit.sd2Select(i).setSelectedIndex(vv);
		    break;
		  // Case 4 leaves every unit untouched.
		  case 4:
		    break;
		  case 5:
		    if (jc.isSelected()) vv = 1;
		    OTestUnit.gpioSelect(i).setSelectedIndex(vv);
		    break;
	       }
	  }
    }
}
