package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds CD1P1DataTesterFrame and shows it.
 */
public class CD1P1DataTester {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    CD1P1DataTesterFrame frame = new CD1P1DataTesterFrame(args);
    frame.validate();
    frame.setVisible(true);
  }
}
