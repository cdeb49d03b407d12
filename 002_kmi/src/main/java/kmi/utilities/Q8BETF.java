package kmi.utilities;

import java.awt.Frame;

import javax.swing.UIManager;

public class Q8BETF {

  /**
   * False keeps the frame's preset size: it is validated, not packed.
   */
  boolean packFrame = false;

  /**
   * Constructor
   */

  public Q8BETF() {
    Q8BETFFrame frame = new Q8BETFFrame();

    // Validate frames that have preset sizes
    // Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();

    } else {
      frame.validate();
    }

    // Shows the frame as a normal window rather than minimized or maximized.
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

    new Q8BETF();
  }
}
