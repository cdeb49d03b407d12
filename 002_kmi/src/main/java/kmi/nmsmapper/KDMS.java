package kmi.nmsmapper;

import javax.swing.UIManager;

/**
 * Launcher that builds KDMSFrame, read-only unless the first argument is "edit" and shows it.
 */
public class KDMS {
  boolean packFrame = false;

  //Construct the application
  public KDMS(String[] args) {
    KDMSFrame frame = new KDMSFrame(args.length == 0 || !args[0].equals("edit"));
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
    new KDMS(args);
  }
}
