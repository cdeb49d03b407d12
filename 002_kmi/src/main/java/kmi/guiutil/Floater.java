package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * This (simple) class puts up a small "floating" window
 * on a frame with a message but unlike a message dialog it does
 * NOT steal the focus from the current window when updating the
 *message.<P>
 *
 *The window is a Java borderless JWindow and loses
 *focus when you click the mouse anywhere so it is important to
 *set the text to null when the operation is complete.
 *<P>
 *
 * Example:<BR>
 * Floater f = new Floater(this);
 * f.setText("getting data...");
 * f.setText(null);
 * <P>
 *
 */
public class Floater {

    /**
     * Counts visible floaters across all instances. OnFocusChange pulls focus back only while
     * exactly one is showing.
     */
    private static int _nVisible = 0;

    private Container _parent  = null;
    private JWindow   _window  = new JWindow();
    private JLabel    _label   = new JLabel();
    private JPanel    _panel   = new JPanel();
    private boolean   _visible = false;


    /**
     * Creates a floater with a black foreground and lightGray background
     *@param parent The parent component (usually a Frame or Dialog)
     */
    public Floater(Container parent) {
        this(parent,Color.black,Color.lightGray);
    }

    /**
     * Creates a floater with a specified foreground and background scheme
     *@param parent The parent component (usually a Frame or Dialog)
     *@param foregroundColor The color of the text
     *@param backgroundColor The color of the background
     */
    public Floater(Container parent,Color foregroundColor,Color backgroundColor) {
        _parent = parent;
        _window.setVisible(false);
        _window.getContentPane().setLayout(new BorderLayout());
        _panel.setLayout(new BorderLayout());
        _panel.setOpaque(true);
        _panel.setBorder(GUI.STANDARD_RAISED_BORDER);
        _panel.setBackground(backgroundColor);
        _label.setForeground(foregroundColor);
        _label.setBackground(backgroundColor);
        _label.setOpaque(false);
        _label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        _panel.add(_label);
        _window.getContentPane().add(_panel);
        _window.addFocusListener(new OnFocusChange());
    }

    /**
     * Sets the floater message
     *@param msg The message to display or null to remove it
     */
    public void setText(String msg) {
        if(msg != null) {
            _label.setText(msg);
            // The window is the label's preferred size plus 30 pixels each way, recentered on the
            // parent.
            _window.setSize(_label.getPreferredSize().width+30,_label.getPreferredSize().height+30);
            GUI.centerComponent(_window,_parent);
            makeVisible();
        } else {
            makeInvisible();
        }
    }

    /**
     * Sets the floater font
     *@param font The font
     */
    public void setFont(Font font) {
        if(font != null) {
            _label.setFont(font);
            _window.setSize(_label.getPreferredSize().width+30,_label.getPreferredSize().height+30);
            GUI.centerComponent(_window,_parent);
            // This also shows the window, even if no text has been set yet.
            makeVisible();
        }
    }

    /**
     * Returns whether or not the floater is visible
     */
    public boolean isVisible() {
        return _visible;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() {
        // Hiding first decrements _nVisible before the window is disposed.
        setText(null);
        _window.dispose();
    }

    private void makeVisible() {
        // The _visible guard keeps _nVisible balanced across repeated show and hide calls.
        if(!_visible) {
            _visible = true;
            _nVisible++;
            _window.setVisible(true);
            _window.requestFocus();
        }
    }
    private void makeInvisible() {
        if(_visible) {
            _visible = false;
            _nVisible--;
            _window.setVisible(false);
        }
    }

    /**
     * Requests focus back for the window whenever it loses focus while it is the only visible
     * floater.
     */
    private class OnFocusChange implements FocusListener {

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            if(_nVisible == 1) {
                // The request is deferred to the event thread and the count is checked again
                // there, since the floater may be hidden by then.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(_nVisible == 1) {
                             _window.requestFocus();
                            _window.repaint();
                        }
                     }
                 });
            }

        }

    }
}
