package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds Q8OrbTestFrame from the command-line arguments and shows it.
 */
public class Q8OrbTest {
  boolean packFrame = false;

  //Construct the application
  public Q8OrbTest(String[] args) {
    Q8OrbTestFrame frame = new Q8OrbTestFrame(args);
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }
    frame.setVisible(true);
  }

  public static void exitApp()
    {System.exit(0);}

  //Main method
  public static void main(String[] args) {
    try  {
      // If the system look and feel cannot be set, the trace is printed and the default is kept.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    new Q8OrbTest(args);
  }
}
