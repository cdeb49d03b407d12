package kmi.nmsmapper;

import javax.swing.UIManager;

/**
 * Launcher that builds Frame1 (the NMS Mapper window and its map web server) and shows it.
 */
public class NMSMapper {
  boolean packFrame = false;

  //Construct the application
  public NMSMapper(String[] args) {
    Frame1 frame = new Frame1();
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }
    frame.setVisible(true);
  }

  //Main method
  public static void main(String[] args) {
    try  {
      // If the system look and feel cannot be set, the trace is printed and the default is kept.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    new NMSMapper(args);
  }
}
