package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds EpiBatchCheckFrame and shows it.
 */
public class EpiBatchCheck {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    EpiBatchCheckFrame frame = new EpiBatchCheckFrame();
    frame.validate();
    frame.setVisible(true);
  }
}
