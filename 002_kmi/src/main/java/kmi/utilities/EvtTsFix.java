package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds EvtTsFixFrame and shows it.
 */
public class EvtTsFix {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    EvtTsFixFrame frame = new EvtTsFixFrame(args);
    frame.validate();
    frame.setVisible(true);
  }
}
