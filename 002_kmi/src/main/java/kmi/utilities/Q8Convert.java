package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds Q8ConvertFrame and shows it.
 */
public class Q8Convert {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    Q8ConvertFrame frame = new Q8ConvertFrame(args);
    frame.validate();
    frame.setVisible(true);
  }
}
