package kmi.utilities;

import java.awt.Frame;

import javax.swing.UIManager;

/**
 * <p>
 * Title: Q8Bench
 * </p>
 * <p>
 * Description: Q8 Bench program
 * </p>
 */

public class Q8Bench {

  /**
   * False means the frame is validated at its preset size instead of packed to its preferred size.
   */
  boolean packFrame = false;

  /**
   * Constructor
   */

  public Q8Bench() {
    Q8BenchFrame frame = new Q8BenchFrame();

    // Validate frames that have preset sizes
    // Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();

    } else {
      frame.validate();
    }

    // Opens the frame in normal state, neither iconified nor maximized.
    frame.setExtendedState(Frame.NORMAL);

    frame.setVisible(true);
  }

  // Main entry

  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    } catch (Exception e) {
      e.printStackTrace();
    }

    new Q8Bench();
  }
}
