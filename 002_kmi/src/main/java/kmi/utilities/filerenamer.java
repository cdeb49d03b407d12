/*
 * Copies every entry of a source directory into a target directory, both picked in folder dialogs,
 * keeping each name unchanged. Cancelling either dialog stops before any copy, and an IOException
 * from a copy ends the loop with a message.
 */
package kmi.utilities;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.tools.FileUtil;

public class filerenamer {

  String inputDir;
  String outputDir;

  /** Creates a new instance of filerenamer */
  public filerenamer(String[] args) {

    try {

      JFileChooser fc = new JFileChooser(".");
      fc.setFileSelectionMode(fc.DIRECTORIES_ONLY);
      fc.setDialogTitle("Select the source directory");

      if ( fc.showOpenDialog(null) != fc.APPROVE_OPTION)
        return;

      inputDir = fc.getSelectedFile().getAbsolutePath();
      // A trailing separator is added so entry names can be appended directly to form paths.
      inputDir += File.separator;

      fc = new JFileChooser(".");
      fc.setFileSelectionMode(fc.DIRECTORIES_ONLY);
      fc.setDialogTitle("Select the target directory");

      if ( fc.showSaveDialog(null) != fc.APPROVE_OPTION)
        return;

      outputDir = fc.getSelectedFile().getAbsolutePath();
      outputDir += File.separator;

      // copy all files of the source directory to the target directory
      File dir = new File(inputDir);
      String[] children = dir.list();
      for (int i=0; i < children.length; i++) {
        System.out.println("file: "+inputDir+children[i]);
        FileUtil.copy(inputDir+children[i], outputDir+children[i]);
      }

    }
    catch (IOException e) {
      System.err.println("Read error: " + e.toString());
    }

  }

  public static void main(String[] args) {
    new filerenamer(args);
  }

}
