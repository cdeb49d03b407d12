package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds FileListerFrame and shows it.
 */
public class FileLister {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    FileListerFrame frame = new FileListerFrame(args);
    frame.validate();
    frame.setVisible(true);
  }
}
