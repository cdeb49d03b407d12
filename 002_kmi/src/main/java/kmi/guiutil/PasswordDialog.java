/*
 * Shows a modal password prompt whose constructor does not return until the dialog is hidden, so
 * the caller reads getPassword() right after construction. OK, or Enter in the field, stores the
 * typed characters and hides the dialog, but only when at least one character was typed. Cancel
 * hides it with the password left null, and closing the window disposes it, also leaving null. The
 * layout uses absolute bounds, and addNotify grows the window by its decoration insets so those
 * bounds fit.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class PasswordDialog extends JDialog {
    private boolean frameSizeAdjusted = false;
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JLabel msgLabel = new JLabel();
    JPasswordField JPasswordField1 = new JPasswordField();
        /**
         * Stays null unless OK or Enter is accepted with a non-empty field, so null means the
         * prompt was cancelled or closed.
         */
        private String _password = null;
    public PasswordDialog(Component parent, String message, String title) {
        super(GUI.getParentFrame(parent));

        // Set the title, make this dialog modal
        setTitle(title);
        setModal(true);

        // Add the message label, set color, font and location.
        msgLabel.setText(message);

        // Set the dialog layout
        getContentPane().setLayout(null);
        // This is the intended content size; addNotify later adds the window insets around it.
        setSize(230,150);
        setVisible(false);
        getContentPane().add(msgLabel);
        msgLabel.setForeground(Color.black);
        msgLabel.setFont(new Font("Dialog", Font.PLAIN, 16));
        msgLabel.setBounds(15, 10, 200, 30);

        // Insert a button.
        okButton.setText("OK");
        okButton.setActionCommand("OK");
        getContentPane().add(okButton);
        okButton.setBounds(20, 105, 80, 30);

        // Insert another button.
        cancelButton.setText("Cancel");
        cancelButton.setActionCommand("Cancel");
        getContentPane().add(cancelButton);
        cancelButton.setBounds(130, 105, 80, 30);

        // Insert a text field.
        getContentPane().add(JPasswordField1);
        JPasswordField1.setBackground(Color.white);
        JPasswordField1.setForeground(Color.red);
        JPasswordField1.setFont(new Font("Dialog", Font.PLAIN, 16));
        JPasswordField1.setBounds(15, 55, 200, 30);

        // Don't allow resize and dispose on close
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Add listeners.
        SymAction actionListener = new SymAction();
        okButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);
        JPasswordField1.addActionListener(actionListener);
        // Focus is requested through invokeLater so that it lands in the password field after
        // activation has finished, rather than being overridden by it.
        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent we) {
                Runnable rr = new Runnable() { public void run()
                      { JPasswordField1.requestFocus(); }
                };
                SwingUtilities.invokeLater(rr);
            }
         });

        // Set the dialog's location
        GUI.centerComponent(this, GUI.getParentFrame(parent));

        // Because the dialog is modal, this call blocks the constructor until a handler hides the
        // dialog or the window is closed.
        setVisible(true);
    }

    public String getPassword() { return _password; }

    public void addNotify() {
        // Record the size of the window/frame prior to calling
        // parents addNotify.
        Dimension d = getSize();

        super.addNotify();

        // The flag limits the inset growth to the first addNotify. For example, 230x150 with
        // insets of 4 on every side becomes 238x158 once, and is not enlarged again on a later
        // display.
        if (frameSizeAdjusted)
            return;
        frameSizeAdjusted = true;

        Insets insets = getInsets();
        setSize(insets.left + insets.right + d.width,
                insets.top + insets.bottom + d.height);
    }

    private void okButton_actionPerformed(ActionEvent event) {
      char[] pw = JPasswordField1.getPassword();
      // An empty field leaves the dialog open and the password unchanged, so OK does nothing until
      // something has been typed.
      if (pw.length > 0) {
        _password = new String(pw);
        setVisible(false);
      }
    }

    private void cancelButton_actionPerformed(ActionEvent event) {
      setVisible(false);
    }

    private void JPasswordField1_actionPerformed(ActionEvent event) {
      // Same as pressing the OK button
      okButton_actionPerformed(event);
    }

    // Listener class
    private class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            // Routes each event by its source to the matching handler; Enter in the field takes
            // the same path as OK.
            if (object == okButton)
              okButton_actionPerformed(event);
            else if (object == cancelButton)
              cancelButton_actionPerformed(event);
            else if (object == JPasswordField1)
              JPasswordField1_actionPerformed(event);
        }
    }

}
