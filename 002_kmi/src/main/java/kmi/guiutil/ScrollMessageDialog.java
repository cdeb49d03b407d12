/*
 * Shows a message in a modal, resizable, read-only scrolling text area with an OK button and, on
 * request, a Cancel button. Every constructor chains to the nine-argument one. When both a save
 * path and a save extension are given, it adds a button that writes the text to a chosen file,
 * and, where Misc.isWindows() is true, a button that opens a temporary copy with notepad. The
 * constructor blocks until the dialog is hidden; result() then tells whether OK was pressed, and
 * getSavePath() gives the last directory saved to. Both file actions rewrite line breaks as the
 * platform separator using the same tokenizing loop.
 */
package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class ScrollMessageDialog extends JDialog {
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JButton writeButton = new JButton();
    private JButton notepadButton = new JButton();
    private JScrollPane JScrollPane1 = new JScrollPane();
    private JTextArea msgTextArea = new JTextArea();
    private JPanel buttonPanel = new JPanel();
    private boolean returnValue = false;  // only true for okay
    /**
     * Starting directory for the save chooser. It is replaced by the parent directory of each
     * accepted save, so the next chooser opens there.
     */
    private String _savePath = System.getProperty("user.home");
    /**
     * Extension used in three places: as the chooser filter, appended to save names that contain
     * no dot, and as the suffix of the notepad temporary file.
     */
    private String _saveType = ".txt";

    public ScrollMessageDialog(Component parent, String msg, String title) {
      this(parent, msg, title, new Font("Dialog", Font.PLAIN, 14), 350, 250);
    }

    public ScrollMessageDialog(Component parent, String msg, String title, boolean showCancel) {
      this(parent, msg, title, new Font("Dialog", Font.PLAIN, 14), 350, 250, showCancel);
    }

    public ScrollMessageDialog(Component parent, String msg, String title, Font font, int width, int height) {
      this(parent, msg, title, font, width, height, false);
    }

    public ScrollMessageDialog(Component parent, String msg, String title, Font font, int width, int height, boolean showCancel) {
      this(parent, msg, title, font, width, height, showCancel, null, null);
    }

    public ScrollMessageDialog(Component parent, String msg, String title, Font font, int width, int height, boolean showCancel, String savePath, String saveType) {
        super(GUI.getParentFrame(parent));  // parent is not necessarily a frame
        setModal(true);


        // Set up save options
        int save = 0;
        // Save options apply only when both values are given; if either is null, the defaults
        // above stay and no save buttons appear.
        if ((savePath != null) && (saveType != null)) {
          save = 1;
          _savePath = savePath;
          _saveType = saveType;
        }

        // Set the dialog title and text. The user chooses ok or cancel.
        setTitle(title);
        msgTextArea.setText(msg);
        setVisible(false);

        // Set the dialog layout
        setResizable(true);
        getContentPane().setLayout(new BorderLayout());
        setSize(width, height);
        getContentPane().add(JScrollPane1, BorderLayout.CENTER);
        msgTextArea.setBackground(Color.white);
        msgTextArea.setFont(font);
        // Word wrapping keeps long lines within the dialog width, so only vertical scrolling is
        // normally needed.
        msgTextArea.setLineWrap(true);
        msgTextArea.setWrapStyleWord(true);
        msgTextArea.setTabSize(4);
        msgTextArea.setEditable(false);
        JScrollPane1.getViewport().add(msgTextArea);

        // Insert the buttons
        okButton.setText("OK");
        okButton.setOpaque(false);
        okButton.setMnemonic(KeyEvent.VK_O);

        if (showCancel) {
          cancelButton.setText("Cancel");
          cancelButton.setOpaque(false);
          cancelButton.setMnemonic(KeyEvent.VK_C);
        }
        // The Write and Notepad buttons are labelled here and placed on the panel below only when
        // saving is enabled, and Notepad additionally only when Misc.isWindows() is true.
        if (save == 1) {
          writeButton.setText("Write to file");
          writeButton.setOpaque(false);
          writeButton.setMnemonic(KeyEvent.VK_W);
          if (Misc.isWindows()) {
            notepadButton.setText("Notepad");
            notepadButton.setOpaque(false);
            notepadButton.setMnemonic(KeyEvent.VK_N);
          }
        }

        // Set up button panel
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(okButton);
        if (showCancel)
          buttonPanel.add(cancelButton);
        if (save == 1) { 
          buttonPanel.add(writeButton);
          if (Misc.isWindows())
            buttonPanel.add(notepadButton);
        }
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);


        // Add listeners.
        SymAction actionListener = new SymAction();
        okButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);
	// Listeners are attached even to buttons left off the panel; those buttons are never
	// displayed, so their handlers cannot run.
	writeButton.addActionListener(actionListener);
        if (Misc.isWindows())
	  notepadButton.addActionListener(actionListener);

        // Dispose on close
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Set the dialog's location and focus
        GUI.centerComponent(this, GUI.getParentFrame(parent));
        GUI.requestFocus(okButton);
        // Reset before showing so that closing the window, rather than pressing a button, reports
        // false.
        returnValue = false;
        // The modal display blocks here until OK, Cancel or a window close hides the dialog.
        setVisible(true);
    }

    public void setText(String msg, String title) {
      // Passing null for both clears and hides the dialog. Otherwise the new text is shown, and
      // because the dialog is modal, the call blocks until it is hidden again.
      if ((msg == null) && (title == null)) {
        setTitle("");
        msgTextArea.setText("");
        setVisible(false);
      }
      else {
        setTitle(title);
        msgTextArea.setText(msg);
        setVisible(true);
      }
    }

    public boolean result() { return returnValue; }
    public String getSavePath() { return _savePath; }

    private void okButton_actionPerformed(ActionEvent event) {
        setVisible(false);
        returnValue = true;
    }

    private void cancelButton_actionPerformed(ActionEvent event) {
        setVisible(false);
        returnValue = false;
    }

    private void writeButton_actionPerformed(ActionEvent event) {
      JFileChooser chooser = new JFileChooser(_savePath);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle("Save the to file");
      chooser.setFileFilter(new ExtFileFilter(_saveType));
      int retval = chooser.showSaveDialog(null);
      if (retval == JFileChooser.APPROVE_OPTION) {
        File selectedFile = chooser.getSelectedFile();
        String path = selectedFile.getParent();

	// Reuse path for next time.
	if (selectedFile == null)
	  return;
	_savePath = path;

        String name = selectedFile.getName();
        // A name without any dot gets the save extension, so report becomes report.txt, while a
        // name such as notes.log is kept as typed.
        if (name.indexOf(".") < 0) {
          name = name + _saveType;
        }
        String savefile = path + File.separator + name;
        try {
          BufferedWriter dest = new BufferedWriter(new FileWriter(savefile));
          try {

          // Convert line endings to newlines
          String string = msgTextArea.getText();
          // Separators are returned as tokens, and each \r, \n or \r\n is written as the platform line
          // separator. A \r\n pair yields one line break.
          StringTokenizer st = new StringTokenizer(string, "\r\n", true);
          String prev = "";
          while (st.hasMoreTokens()) {
            String s = st.nextToken();
            // Example: the text a\r\nb tokenizes as a, \r, \n, b. The \r writes one line break and
            // the following \n is skipped, which gives two lines.
            boolean pairEnd = s.equals("\n") && prev.equals("\r");
            prev = s;
            if (pairEnd) {
              continue;
            }
            if (s.equals("\n") || s.equals("\r")) {
              dest.newLine();
            }
            else {
              dest.write(s);
            }
          }
          }
          finally {
            dest.close();
          }
        }
        catch (IOException ex) {
          // Write failures are only reported on standard error. The dialog stays open, and the
          // save path already points at the chosen directory.
          System.err.println("Error: " + ex.toString());
        }
      }
    }

    private void notepadButton_actionPerformed(ActionEvent event) {
        try {
          // Create temporary file and copy the text to it.
          File tmpFile = File.createTempFile("AFv_", _saveType);
          String path = tmpFile.getPath();
          try {
          BufferedWriter dest = new BufferedWriter(new FileWriter(path));
          try {

          // Convert line endings to newlines
          String string = msgTextArea.getText();
          StringTokenizer st = new StringTokenizer(string, "\r\n", true);
          String prev = "";
          while (st.hasMoreTokens()) {
            String s = st.nextToken();
            boolean pairEnd = s.equals("\n") && prev.equals("\r");
            prev = s;
            if (pairEnd) {
              continue;
            }
            if (s.equals("\n") || s.equals("\r")) {
              dest.newLine();
            }
            else {
              dest.write(s);
            }
          }
          }
          finally {
            dest.close();
          }
          }
          catch (IOException ex) {
            // A failed write removes the temporary file and rethrows, so the outer catch reports
            // the error and notepad is not started.
            tmpFile.delete();
            throw ex;
          }

	  try {
            String notepad = "notepad " + path;
            // Whether this call succeeds or throws, the temporary file is deleted right after it.
            SystemCall.run(notepad, true);
	  }
          catch (Exception ex) {
	    GUI.error(Language.translate("Can't notepad for") + " (" + path + "): " + ex);
	  }
	  (new File(path)).delete();
        }
        catch (IOException ex) {
          System.err.println("Error: " + ex.toString());
        }
    }

    // Listener class
    private class SymAction implements ActionListener {
        /**
         * The checks are independent, but each event has a single source, so at most one handler
         * runs per click.
         */
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == okButton)
              okButton_actionPerformed(event);
            if (object == cancelButton)
              cancelButton_actionPerformed(event);
            if (object == writeButton)
              writeButton_actionPerformed(event);
            if (object == notepadButton)
              notepadButton_actionPerformed(event);
        }
    }

}
