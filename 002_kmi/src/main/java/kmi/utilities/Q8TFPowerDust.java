package kmi.utilities;

import java.awt.Frame;
import javax.swing.UIManager;

//***** Q8TFpowerDust ******************************************************
//**
//**    Coordinate Q8 TangerineFast testing.
//**
//**************************************************************************
public class Q8TFPowerDust {

/**
 * Fixed at false, so the constructor always validates the frame at its preset size instead of
 * packing it.
 */
boolean packFrame = false;

//Construct the application
public Q8TFPowerDust() {
	Q8TFPowerDustFrame frame = new Q8TFPowerDustFrame();
	//Validate frames that have preset sizes
	//Pack frames that have useful preferred size info, e.g. from their layout
	if (packFrame) {
		frame.pack();
	}
	else {
		frame.validate();
	}
	frame.setExtendedState(Frame.NORMAL);
	frame.setVisible(true);
}

//Main method
public static void main(String[] args) {
	try {
		// A look-and-feel failure is only printed; the frame still opens with the default look and
		// feel.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
	catch(Exception e) {
		e.printStackTrace();
	}
	new Q8TFPowerDust();
} // main

} // End of public class Q8TFpowerDust
