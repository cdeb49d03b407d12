package kmi.utilities;

import javax.swing.UIManager;

/**
 * Launcher that builds FE660SequencerFrame and shows it.
 */
public class FE660Sequencer {
  //Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    FE660SequencerFrame frame = new FE660SequencerFrame();
    frame.validate();
    frame.setVisible(true);
  }
}
