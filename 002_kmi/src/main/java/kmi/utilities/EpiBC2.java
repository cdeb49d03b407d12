package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds EpiBC2Frame and shows it.
 */
public class EpiBC2 {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    EpiBC2Frame frame = new EpiBC2Frame();
    frame.validate();
    frame.setVisible(true);
  }
}
