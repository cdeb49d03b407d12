package kmi.utilities;

import java.awt.Dimension;

import javax.swing.UIManager;

// ***********************************************************************************************
// C L A S S C O M P A S S A P P
// ***********************************************************************************************
public class CompassApp 
	{
// ***********************************************************************************************
// M E M B E R V A L U E S
// ***********************************************************************************************
  private boolean packFrame = false;
	private String dfiles[] = null;
// ***********************************************************************************************
// C O N S T R U C T O R
// ***********************************************************************************************
  public CompassApp(String args[]) 
		{
		// create the frame
		CompassFrame frame = new CompassFrame();
		
		// Fixed size. Since packFrame is false the frame is validated rather than packed, so this
		// size is kept.
		frame.setSize(new Dimension(550,650));
		frame.setResizable(false);
		frame.setSysExitEnabled(true);

		//Validate frames that have preset sizes
		//Pack frames that have useful preferred size info, eg from their layout
		if (packFrame) {frame.pack();} 
		   else {frame.validate();}
		frame.setVisible(true);
		}
// ***********************************************************************************************
// M A I N
// ***********************************************************************************************
  public static void main(String[] args) 
		{
    try 
			{
      // Set before any frame is created so its components use the system look. On failure the
      // default look and feel stays and startup continues.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} 
		catch(Exception exception) 
			{
      exception.printStackTrace();
			}
    new CompassApp(args);
		}
	}
