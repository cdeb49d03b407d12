/*
 * Modal dialog that asks for a user name, a password and a save-password choice, with the caller's
 * values filled in. The constructor lays out fixed-position components and then shows the dialog;
 * because it is modal, the constructor does not return until OK, Enter in the user field, Cancel
 * or the window's close button ends it. The action handlers copy the fields into the underscore
 * fields that the getters return, so callers read the getters after construction, and accepted
 * tells whether OK was chosen.
 */
package kmi.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 *  Dialog for simple username/password input.
 * 
 */
public class UsernamePasswordDialog
        extends JDialog
{
    private boolean          frameSizeAdjusted = false;
    private JLabel           msgLabel = new JLabel();
    private JTextField       userField = new JTextField();
    private JButton          okButton = new JButton();
    private JButton          cancelButton = new JButton();
    private JPasswordField   passwordField = null;
    private JLabel           userLabel = new JLabel();
    private JLabel           passwordLabel = new JLabel();
    private JLabel           rememberLabel = new JLabel();
    private JCheckBox        rememberCheckBox = new JCheckBox();

    private String           _password = null;
    private String           _userName = null;
    private boolean          _remember = false;
    /**
     * Stays false unless OK or Enter was used; closing the window leaves it false.
     */
    private boolean          _accepted = false;

    /**
     * The dialog is parented to the frame found from xOwner and centred on it; the remember flag
     * preselects the checkbox.
     */
    public UsernamePasswordDialog( Component xOwner, String msg,
                                   String title, String name, String password,
                                   boolean remember )
    {
        super( GUI.getParentFrame(xOwner) );

        this.setTitle( title );
        this.setModal( true );
        msgLabel.setText( msg );
        // Absolute positioning: every component below needs its own bounds.
        getContentPane().setLayout(null);
        this.setSize(320,250);
        this.setVisible(false);
        getContentPane().add(msgLabel);
        msgLabel.setForeground(java.awt.Color.black);
        msgLabel.setFont(new java.awt.Font("Dialog", 0, 14));
        msgLabel.setBounds(10,10,300,30);
        getContentPane().add(userField);
        userField.setBackground(java.awt.Color.white);
        userField.setForeground(java.awt.Color.red);
        userField.setFont(new java.awt.Font("Dialog", 0, 14));
        userField.setBounds(140,55,170,30);
        userField.setText( name );
        okButton.setText("OK");
        okButton.setActionCommand("OK");
        getContentPane().add(okButton);
        okButton.setBounds(40,200,90,30);
        cancelButton.setText("Cancel");
        cancelButton.setActionCommand("Cancel");
        getContentPane().add(cancelButton);
        cancelButton.setBounds(185,200,90,30);
        passwordField = new JPasswordField(password);
        getContentPane().add(passwordField);
        passwordField.setBackground(java.awt.Color.white);
        passwordField.setForeground(java.awt.Color.red);
        passwordField.setFont(new java.awt.Font("Dialog", 0, 14));
        passwordField.setBounds(140,100,170,30);
        userLabel.setText("User Name");
        getContentPane().add(userLabel);
        userLabel.setFont(new java.awt.Font("Dialog", 0, 14));
        userLabel.setBounds(10,55,120,30);
        passwordLabel.setText("Password");
        getContentPane().add(passwordLabel);
        passwordLabel.setFont(new java.awt.Font("Dialog", 0, 14));
        passwordLabel.setBounds(10,100,120,30);
        rememberLabel.setText("Save Password");
        getContentPane().add(rememberLabel);
        rememberLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        rememberLabel.setBounds(10,145,120,30);
        getContentPane().add(rememberCheckBox);
        rememberCheckBox.setBounds(140,145,30,30);
        rememberCheckBox.setSelected( remember );
        this.setResizable( false );
        // Closing with the window button runs no handler, so the values stored just below stay as
        // given and accepted stays false.
        this.setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
        SymAction lSymAction = new SymAction();
        okButton.addActionListener(lSymAction);
        cancelButton.addActionListener(lSymAction);
        userField.addActionListener(lSymAction);
        // Set before showing so the getters return the caller's values if the dialog is closed
        // without OK or Cancel.
        _userName = name;
        _password = password;
        _remember = remember;
        GUI.centerComponent( this, GUI.getParentFrame(xOwner) );
        // Blocks here until the dialog is hidden, since it is modal.
        this.setVisible( true );
    }

    public String password()
    {
        return _password;
    }

    public String username()
    {
        return _userName;
    }

    public boolean remember()
    {
        return _remember;
    }

    public boolean accepted()
    {
        return _accepted;
    }

    /**
     * The size set in the constructor is meant for the content area. Insets are only known once
     * the native peer exists, so they are added after super.addNotify, and the flag makes this
     * happen once. With 320 by 250 and insets of 30 at the top and 4 on the other sides, the
     * window becomes 328 by 284.
     */
    public void addNotify()
    {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();
        super.addNotify();

        if ( frameSizeAdjusted )	{
            return;
        }
        frameSizeAdjusted = true;

        // Adjust size of frame according to the insets
        Insets insets = getInsets();
        setSize( insets.left + insets.right + size.width,
                 insets.top + insets.bottom + size.height );
    }

    void okButton_actionPerformed( ActionEvent event )
    {
        // An empty password field yields "" rather than null, which tells OK apart from Cancel.
        _password = "";
        if ( passwordField.getPassword().length > 0 )
        {
            // getPassword returns a char array; it is turned into a String for the getter.
            _password = new String( passwordField.getPassword() );
        }
        _userName = userField.getText();
        _remember = rememberCheckBox.isSelected();
        this.setVisible( false );
        _accepted = true;
    }

    /**
     * Cancel clears every result to null or false, discarding the values the caller filled in.
     */
    void cancelButton_actionPerformed( ActionEvent event )
    {
        _password = null;
        _userName = null;
        _remember = false;
        this.setVisible( false );
        _accepted = false;
    }

    /**
     * Enter in the user field acts as OK.
     */
    void userField_actionPerformed( ActionEvent event )
    {
        okButton_actionPerformed( event );
    }

    ///////////////////////////////////////////////////////////////////////
    // Inner class
    private class SymAction
            implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            Object object = e.getSource();
            // The source is compared by identity to pick the handler; events from any other source
            // are ignored.
            if ( object == okButton )
            {
                okButton_actionPerformed( e );
            }
            else if ( object == cancelButton )
            {
                cancelButton_actionPerformed( e );
            }
            else if ( object == userField )
            {
                userField_actionPerformed( e );
            }
        }
    }
}
