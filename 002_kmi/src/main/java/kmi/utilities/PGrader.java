package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds PGraderFrame and shows it.
 */
public class PGrader {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    PGraderFrame frame = new PGraderFrame();
    frame.validate();
    frame.setVisible(true);
  }
}
