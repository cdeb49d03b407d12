package kmi.utilities;

import java.awt.Frame;

import javax.swing.UIManager;

public class ObsidianTest {
  /**
   * When false, the frame keeps its preset size through validate. Either way it is maximized
   * afterwards.
   */
  boolean packFrame = false;

  //Construct the application
  public ObsidianTest() {
    ObsidianTestFrame frame = new ObsidianTestFrame();
    //Validate frames that have preset sizes
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }
    
    // Resize to full screen.
    final int maxState = Frame.MAXIMIZED_BOTH;
    frame.setExtendedState( maxState );
    
    frame.setVisible(true);
  }
  //Main method
  public static void main(String[] args) {
    try {
      // If the system look and feel fails, the trace is printed and the default stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    new ObsidianTest();
  }
}
