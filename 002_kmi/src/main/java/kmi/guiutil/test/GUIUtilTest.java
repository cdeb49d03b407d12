/*
 * Runs the guiutil popups and dialogs one after another on the main thread. It sets the system
 * look and feel, shows a splash and then two timed floaters, and sets the app name and version. It
 * then opens the message, question, string-select and password dialogs in turn, prints the
 * string-select results to standard output, and exits.
 */
package kmi.guiutil.test;

import java.awt.Font;

import javax.swing.UIManager;

import kmi.guiutil.ChangePasswordDialog;
import kmi.guiutil.GUI;
import kmi.guiutil.PasswordDialog;
import kmi.guiutil.StringSelectDialog;
import kmi.tools.Misc;

public class GUIUtilTest {

  /**
  * The usual main method.
  */

  public static void main(String [] a) {

    // Try to make the dialog look like a native dialog.

    try {
      // If the system look and feel cannot be loaded, the exception is ignored and Swing keeps its
      // default look, so the test still runs.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {}

    // Test the GUI splash form - first a simple splash.

    GUI.splash("Top", "Middle", "Bottom", null);
    GUI.waitSplashDelay();

    // Now a floater.

    GUI.splash(null, null, null, null);
    // Pause a little before showing the floater.
    Misc.sleep(500);
    // The five seconds promised in this message come only from the 5000 ms sleep below, after
    // which floater is called with null.
    GUI.floater("Here's a floater that will disappear in 5 seconds.");
    Misc.sleep(5000);
    GUI.floater(null);

    // Now a floater with a different font.

    Font font = new Font("Dialog", Font.BOLD, 18);
    Misc.sleep(500);
    GUI.floater("Here's a BIG font!", font);
    Misc.sleep(3000);
    GUI.floater(null);

    // Fill in constants used by dialogs.

    GUI.setAppName("GUIUtil Test App");
    GUI.setAppVersion("0.02");

    // Test the GUI text dialogs

    GUI.copyDialog("This is a CopyDialog", "Title");

    GUI.info("Info 1");
    GUI.info("Info 2", "Title");
    GUI.scrollInfo(
      "Scroll Info\naaaa\nbbbb\ncccc\ndddd\neeee\nffff\ngggg\nhhhh\niiii\njjjj", "Title");
    GUI.warning("Warning");
    GUI.error("Error");

    // Test the get dialogs.

    GUI.getYesNo("GetYesNo", "Title");
    GUI.getYesNoCancel("GetYesNoCancel", "Title");
    GUI.getChoice("GetChoice 1", "Title",
      new String [] { "Choice 1", "Choice 2", "Choice 3", "Choice 4", "Choice 5", "Choice 6",
      "Choice 7", "Choice 8 - The longest choice determines width." }, null);
    // These two calls pass null for the choices array, one with an initial string and one with
    // null there as well.
    GUI.getChoice("GetChoice 2", "Title", null, "Initial Choice");
    GUI.getChoice("GetChoice 3", "Title", null, null);
    GUI.getString("GetString", "Title");

    // Test the StringSelect dialogs.

    String [] st1 = {
      "Choice 1|This is choice 1 help",
      "Choice 2",
      "Choice 3",
      "Choice 4",
      "Choice 5|This is choice 5 help",
      "Choice 6",
      "Choice 7",
      "Choice 8|This is choice 8 help"
    };

    // Some st1 entries put help text after a '|' and others do not, so both entry forms appear;
    // each selected string is then printed by printStrArray.
    printStrArray(new StringSelectDialog(null, "StringSelectDialog", "Title", st1).
      getSelections());

    String [] st2 = {
      "Choice 1|This is choice 1 help",
      "Choice 2|This is choice 2 help",
      "Choice 3|This is choice 3 help",
      "Choice 4",
      "Choice 5",
      "Choice 6",
      "Choice 7",
      "Choice 8 - The longest choice determines width and possible horizontal scroll bar " +
        ">---------------------------------------------------------------------------------<",
      "Choice 9",
      "Choice A",
      "Choice B",
      "Choice C",
      "Choice D",
      "Choice E",
      "Choice F",
      "Choice G",
      "Choice H",
      "Choice I",
      "Choice J|This is choice J help",
      "Choice K",
      "Choice L",
      "Choice M",
      "Choice N",
      "Choice O",
      "Choice P|This is choice P help",
      "Choice Q",
      "Choice R",
      "Choice S",
      "Choice T",
      "Choice U",
      "Choice V",
      "Choice W",
      "Choice X",
      "Choice Y",
      "Choice Z|This is choice Z help"
    };
    // The same dialog, called with a fifth argument of true and the 35-entry st2 list, whose very
    // long eighth entry stretches the width.
    printStrArray(
      new StringSelectDialog(null, "StringSelectDialog", "Title", st2, true).getSelections());

    // Test the PasswordDialog

    new PasswordDialog(null, "PasswordDialog", "Title");

    // Test the ChangePasswordDialog

    new ChangePasswordDialog(null, "ChangePasswordDialog", "Title");

    // Exit nicely.

    System.exit(0);
  }

  /**
   * Prints one element per line; a null array prints nothing, so the call sites need no null
   * check.
   */
  private static void printStrArray(String [] s) {
    if (s != null) {
      for(int i = 0; i < s.length; i++) {
        System.out.println(s[i]);
      }
    }
  }

  // Shows a floater from a separate thread.
  private static class FloaterWorker extends Thread {
    /**
     * Runs the same 500 ms wait, floater message, 5000 ms wait and null floater call that main
     * performs inline, but on its own thread once started.
     */
    public void run() {
      Misc.sleep(500);
      GUI.floater("Here's a floater that will disappear in 5 seconds.");
      Misc.sleep(5000);
      GUI.floater(null);
    }
  }
}
