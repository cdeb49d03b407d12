package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds BenchGraderFrame and shows it.
 */
public class BenchGrader {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    BenchGraderFrame frame = new BenchGraderFrame();
    frame.validate();
    frame.setVisible(true);
  }
}
