package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds AgedFileMoveFrame and shows it.
 */
public class AgedFileMove {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    AgedFileMoveFrame frame = new AgedFileMoveFrame(args);
    frame.validate();
    frame.setVisible(true);
  }
}
