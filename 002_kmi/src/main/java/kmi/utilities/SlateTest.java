/*
 * Starts the program: it tries to switch to the platform's native look and feel, prints any
 * failure and carries on, then validates, maximizes and shows a new SlateTestFrame.
 */
package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds SlateTestFrame and shows it.
 */
public class SlateTest {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    SlateTestFrame frame = new SlateTestFrame();
    frame.validate();
    frame.setExtendedState(frame.MAXIMIZED_BOTH);
    frame.setVisible(true);
  }
}
