package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds RHDBFrame and shows it.
 */
public class RHDB {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    RHDBFrame frame = new RHDBFrame();
    frame.validate();
    frame.setVisible(true);
  }
}
