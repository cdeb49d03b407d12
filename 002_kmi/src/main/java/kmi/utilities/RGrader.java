package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds RGraderFrame and shows it.
 */
public class RGrader {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    RGraderFrame frame = new RGraderFrame();
    frame.validate();
    frame.setVisible(true);
  }
}
