package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds Q8TestFrame and shows it.
 */
public class Q8Test {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    Q8TestFrame frame = new Q8TestFrame();
    frame.validate();
    frame.setExtendedState(frame.MAXIMIZED_BOTH);
    frame.setVisible(true);
  }
}
