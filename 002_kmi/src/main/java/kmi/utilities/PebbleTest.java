/*
 * Starts the Pebble test program: sets the system look and feel, going on with the default if that
 * fails, then shows PebbleTestFrame maximised.
 */
package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds PebbleTestFrame and shows it.
 */
public class PebbleTest {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    PebbleTestFrame frame = new PebbleTestFrame();
    frame.validate();
    frame.setExtendedState(frame.MAXIMIZED_BOTH);
    frame.setVisible(true);
  }
}
