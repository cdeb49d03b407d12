package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds AsciiFrameBB and shows it.
 */
public class AsciiBB {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    AsciiFrameBB frame = new AsciiFrameBB();
    frame.validate();
    frame.setVisible(true);
  }
}
