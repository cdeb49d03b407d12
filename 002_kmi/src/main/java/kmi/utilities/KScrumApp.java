package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher of KScrumAppFrame, which builds and shows its own window.
 */
public class KScrumApp {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    new KScrumAppFrame(args);
  }
}
