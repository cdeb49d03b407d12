package kmi.nmsmapper;

import javax.swing.UIManager;

/**
 * Launcher that builds KGraphicTestFrame and shows it.
 */
public class KGraphicTest {
  boolean packFrame = false;

  //Construct the application
  public KGraphicTest(String[] args) {
    KGraphicTestFrame frame = new KGraphicTestFrame();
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
    new KGraphicTest(args);
  }
}
