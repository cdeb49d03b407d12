package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds SensorAnalystFrame and shows it. An optional argument "-1" or "-2" turns
 * on the frame's debug output.
 */
public class SensorAnalyst {
  /** Called by the frame just before it exits. */
  public static void exitApp()
    {System.exit(0);}

  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    SensorAnalystFrame frame = new SensorAnalystFrame();
    if (args.length > 0) frame.setDebugLevel(args[0]);
    frame.validate();
    frame.setVisible(true);
  }
}
