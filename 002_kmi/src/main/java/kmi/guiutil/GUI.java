package kmi.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

/**
 *This class contains a bunch of useful methods and classes
 *that help you write java programs that have graphical user interfaces.
 */
public abstract class GUI {
    public static Dimension SCREEN_SIZE;
    public static Frame     SCREEN_FRAME;
    public static Border    STANDARD_RAISED_BORDER;
	public static Border    STANDARD_LOWERED_BORDER;

    // No one can insantiate a GUI object
    private GUI() {};

    private static       boolean         _stackTraceErrors = false;
    private static       Container       _guiObject       = SCREEN_FRAME;
    /**
     * One shared splash window and one shared floater. Only the synchronized methods below create
     * or replace them.
     */
    private static       SplashWindow    _splash          = null;
    private static       Floater         _floater         = null;
	private static       String          _appName         = "";
	private static       String          _appVersion      = "";
	private static       String          _copyright       = "";
	private static       ScrollMessageDialog _scrollMsg   = null;
	private static       Image           _defaultIconImage= null;
    /**
     * Computed once by getVirtualScreenBounds and never refreshed.
     */
    private static       Rectangle       _virtualBounds   = null;

    static {
        init();
    }

    private static final void init() {
        // Read once, at class load. Only the presence of the property matters, and it turns on
        // stack traces in error().
        if(null != System.getProperty("STACKTRACEERRORS")) {
            _stackTraceErrors = true;
        }
        SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();
        // An invisible frame covering the whole screen. It serves as owner and centering target
        // when no real frame is available.
        SCREEN_FRAME = new Frame();
        SCREEN_FRAME.setBounds(0,0,SCREEN_SIZE.width,SCREEN_SIZE.height);
        _guiObject = SCREEN_FRAME;

		STANDARD_LOWERED_BORDER = BorderFactory.createCompoundBorder(
				BorderFactory.createRaisedBevelBorder()
				,BorderFactory.createLoweredBevelBorder()
			);
		STANDARD_RAISED_BORDER = BorderFactory.createCompoundBorder(
				BorderFactory.createRaisedBevelBorder()
				,BorderFactory.createEtchedBorder()
			);
    }


    /**
     * Gets the virtual screen bounds.  For two monitors, it
     * returns the rectangle formed from two standard screens
     * side by side
     */
    public static final Rectangle getVirtualScreenBounds() {
        // Cached on the first call, so monitors added or removed later are not reflected.
        if(_virtualBounds == null) {
            int nco = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
            if(nco < 1) nco = 1;
            if(nco > 2) nco = 2;  //can only calculate 1 and 2 monitor setups
            // Example: a 1920x1080 screen with two monitors gives 4224x1188 at origin 0,0.
            _virtualBounds = new Rectangle((int)(SCREEN_SIZE.width*nco*1.1),(int)(SCREEN_SIZE.height*1.1));
        }
        return _virtualBounds;
    }
    
    /**
     * Sets the internal GUI Object (see getGUIObject())
     *@param o The gui object otherwise null means SCREEN_FRAME
     */
    public static final synchronized void setGUIObject(Container o) {
        // Null restores SCREEN_FRAME as the default owner.
        if(o == null) {
            _guiObject = SCREEN_FRAME;
        } else {
            _guiObject = o;
        }
    }
    /**
	 * Returns the "current" gui object.  In other words, this is
	 *the object that "owns" the most recent popup--e.g., all popups
	 *put up will appear to come from this object.  Useful if you roll
	 *your own message dialogs, and is used by default by this class'
	 *methods
	 */
    public static final synchronized Container getGUIObject() {
        return _guiObject;
    }

	/**
	 *Sets the default icon that will appear in the upper left corner of all windows
	 *@param filename The name of the GIF file.  Make it about 16 x 16.
	 */ 
	public static final synchronized void setIconFile(String filename) {
		// getImage returns at once and loads lazily. Only SCREEN_FRAME gets the icon here; other
		// frames must use getIconImage.
		_defaultIconImage = Toolkit.getDefaultToolkit().getImage(filename);
		SCREEN_FRAME.setIconImage(_defaultIconImage);
	}
	/**
	 *Returns the icon image if it has been set (to use yourself in your own frames)
	 */
	public static final synchronized Image getIconImage() { return _defaultIconImage; }
    
    /**
     * Pops up a message dialog with an OK button
     *@param parent The component cooridnates are relative to (use null for screen top left)
     *@param message The message
     *@param title The title of the dialog
     */
    public static final void info(Container parent,String message,String title) {
        // All dialogs build their title through reformTitle, so a null title shows the app name
        // alone.
        JOptionPane.showMessageDialog(parent,message,GUI.reformTitle(title),JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Pops up a message dialog with an OK button
     *@param message The message
     *@param title The title of the dialog
     */
    public static final void info(String message,String title) {
        GUI.info(GUI.getGUIObject(),message,title);
    }
    /**
     * Pops up a message dialog with an OK button
     *@param message The message
     */
    public static final void info(String message) {
        GUI.info(GUI.getGUIObject(),message,null);
    }
    /**
     * Pops up a message dialog with an OK button
     *@param parent The component cooridnates are relative to (use null for screen top left)
     *@param message The message
     */
    public static final void info(Container parent,String message) {
        GUI.info(parent,message,null);
    }
	/**
	 *Pops up a scrollable message.  The difference between this
	 *and info() is that the text is put inside a scrollable text pane.
	 *It makes for a bigger window but is useful if the text is more than
	 *3-4 lines.  The exit button is a "close" button and has no action
	 *when clicked except to close the window
	 *@param parent The component cooridnates are relative to (use null for screen top left)
	 *@param message The message
	 *@param title   The title of the window message
	 */
	public static final synchronized void scrollInfo(Container parent,String message,String title) {
		if(_scrollMsg == null) {
			// One dialog is shared. Later calls only change its text and title, and the parent
			// from the first call stays.
			_scrollMsg = new ScrollMessageDialog(parent,message,GUI.reformTitle(title));
		} else {
			_scrollMsg.setText(message,GUI.reformTitle(title));
		}
	}
	public static final synchronized void scrollInfo(String message,String title) {
		GUI.scrollInfo(GUI.getGUIObject(),message,title);
	}
    /**
     * Pops up a warning dialog with an OK button
     *@param parent The component coordinates are relative to (use null for screen top left)
     *@param message The warning message
     */
    public static final void warning(Container parent,String message) {
        JOptionPane.showMessageDialog(parent,message,GUI.reformTitle("Warning"),JOptionPane.WARNING_MESSAGE);
    }
    /**
     * Pops up a warning dialog with an OK button using the
     *internal gui object as the parent window
     *@param message The warning message
     */
    public static final void warning(String message) {
        GUI.warning(GUI.getGUIObject(),message);
    }
    /**
     * Pops up an error dialog with an OK button
     *@param parent The component coordinates are relative to (use null for screen top left)
     *@param message The error message
     */
    public static final void error(Container parent,String message) {
		if(_stackTraceErrors) {
			// The Throwable is created here, so the printed trace shows the caller of error().
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(message);
			(new Throwable()).printStackTrace(pw);
			pw.flush();
			System.err.println(sw.toString());
		}
        JOptionPane.showMessageDialog(parent,message,GUI.reformTitle("Error"),JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Pops up a error dialog with an OK button using the
     *internal gui object as the parent window
     *@param message The error message
     */
    public static final void error(String message) {
        GUI.error(GUI.getGUIObject(),message);
    }

	/** 
	 *Pops up a dialog which can show multiline text that can be
	 *COPIED but not edited.  The dialog has an OK button on the bottom
	 *that causes the dialog to go away.  Unlike a regular info() dialog,
	 *the line breaks you put in the text are kept and the text can be
	 *copied.
	 *@param text The text BLOB.  Carriage returns are maintained, but beware
	 *that lines that are longer than a certain length will be wrapped with no
	 *warning.
	 *@param title The title of the dialog
	 */
	public static final void copyDialog(String text,String title) {
		// The dialog is modal, so this returns only after it is closed. It is always owned by
		// SCREEN_FRAME.
		new CopyDialog(SCREEN_FRAME,text,title);
	}

    /**
     * Pops up a dialog which asks for OK or Cancel
     *@param parent The component coordinates are relative to (use null for screen top left)
     *@param question The question to ask
     *@param title The title of the dialog
     *@return Returns true if OK is pressed, false if Cancel or the X at the upper right is selected
     */
    public static final boolean getOKCancel(Container parent,String question,String title) {
        // Closing the window returns CLOSED_OPTION, which is not OK_OPTION, so it counts as
        // Cancel.
        return (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(parent,question,GUI.reformTitle(title),JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE));
    }
    /**
     * Pops up a dialog which asks for OK or Cancel
     *@param question The question to ask
     *@param title The title of the dialog
     *@return Returns true if OK is pressed, false if Cancel or the X at the upper right is selected
     */
    public static final boolean getOKCancel(String question,String title) {
        return GUI.getOKCancel(GUI.getGUIObject(),question,title);
    }
    /**
     * Pops up a dialog which asks for Yes or No
     *@param parent The component coordinates are relative to (use null for screen top left)
     *@param question The question to ask
     *@param title The title of the dialog
     *@return Returns true if YES is pressed, false if NO or the X at the upper right is selected
     */
    public static final boolean getYesNo(Container parent,String question,String title) {
        return (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(parent,question,GUI.reformTitle(title),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE));
    }
    /**
     * Pops up a dialog which asks for Yes or No
     *@param question The question to ask
     *@param title The title of the dialog
     *@return Returns true if YES is pressed, false if NO or the X at the upper right is selected
     */
    public static final boolean getYesNo(String question,String title) {
        return GUI.getYesNo(GUI.getGUIObject(),question,title);
    }
    /**
     * Pops up a dialog which asks for Yes, No or Cancel
     *@param parent The component coordinates are relative to (use null for screen top left)
     *@param question The question to ask
     *@param title The title of the dialog
     *@return Returns 1 if YES is pressed, 0 if NO and -1 if Cancel or the X at the upper right is selected
     */
    public static final int getYesNoCancel(Container parent,String question,String title) {
        switch(JOptionPane.showConfirmDialog(parent,question,GUI.reformTitle(title),JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)) {
            case JOptionPane.YES_OPTION: return 1; 
            case JOptionPane.NO_OPTION: return 0;
            // Both Cancel and CLOSED_OPTION land here.
            default: return -1;
        }
    }
    /**
     * Pops up a dialog which asks for Yes, No or Cancel
     *@param question The question to ask
     *@param title The title of the dialog
     *@return Returns 1 if YES is pressed, 0 if NO and -1 if Cancel or the X at the upper right is selected
     */
    public static final int getYesNoCancel(String question,String title) {
        return GUI.getYesNoCancel(GUI.getGUIObject(),question,title);
    }
    /**
     * Pops up a dialog which asks for a string
     *@param parent The component cooridnates are relative to (use null for screen top left)
     *@param question The string prompt
     *@param title The title of the dialog
     *@return The string that the user entered or null if cancel
     */
    public static final String getString(Container parent,String question,String title) {
        return JOptionPane.showInputDialog(parent,question,GUI.reformTitle(title),JOptionPane.QUESTION_MESSAGE);
    }
	/**
	 * Pops up a dialog which asks for a string
	 *@param parent The component cooridnates are relative to (use null for screen top left)
	 *@param question The string prompt
	 *@param title The title of the dialog
	 *@param initialValue The default string value if the user does no input
	 *@return The string that the user entered or null if cancel
	 */
	public static final String getString(Container parent,String question,String title,String initialValue) {
		// With no selection values the dialog shows a text field, so the result is the typed
		// String or null.
		return (String)JOptionPane.showInputDialog(parent,question,GUI.reformTitle(title),JOptionPane.QUESTION_MESSAGE,null,null,initialValue);
	}
	/**
	 *Name says it all.
	 */
	public static final String getString(String question,String title,String initialValue) {
		return (String)JOptionPane.showInputDialog(GUI.getGUIObject(),question,GUI.reformTitle(title),JOptionPane.QUESTION_MESSAGE,null,null,initialValue);
	}
    /**
     * Pops up a dialog which asks for a string
     *@param question The string prompt
     *@param title The title of the dialog
     *@return The string that the user entered or null if cancel
     */
    public static final String getString(String question,String title) {
        return GUI.getString(GUI.getGUIObject(),question,title);
    }
	/**
	 * Pops up a dialog which asks to select a particular choice.
	 *@param parent The component cooridnates are relative to (use null for screen top left)
	 *@param question The string prompt
	 *@param title The title of the dialog
	 *@param selections The valid selections
	 *@param selected The previously selected choice (null if none)
	 *@return The string that the user selected or null if cancel
	 */
	public static final String getChoice(Container parent,String question,String title,String[] selections,String selected) {
		// With selections given, the result is one of them, or null on cancel.
		return (String)JOptionPane.showInputDialog(parent,question,GUI.reformTitle(title),JOptionPane.QUESTION_MESSAGE,null,selections,selected);
	}
	/**
	 *Name says it all
	 */
	public static final String getChoice(String question,String title,String[] selections,String selected) {
		return GUI.getChoice(GUI.getGUIObject(),question,title,selections,selected);
	}


    /**
     *Sets up and displays a splash window (see documentation on SplashWindow for details).
     *This call brings up the splash window every time, so handle repeated calls appropriately
     *(e.g., only call this once).
     *@param msg0 The top msg or null to disable
     *@param msg1 The middle message or null to disable
     *@param msg2 The bottom message or null to disable
     *@param image The image file or null to disable
     */
    public static final synchronized void splash(String msg0,String msg1,String msg2,String image) {
        // Built once with the first image. Every call still resets the image and all three
        // messages.
        if(_splash == null) {
            _splash = new SplashWindow(image);
        }
        _splash.setImageFile(image);
        _splash.setText(msg0,msg1,msg2);
    }

    /**
     *Sets up and displays a "floater" window at a location or removes it (depending on
     *the msg parameter).  A floater is a small, "borderless" window that hangs around
     *but does not get focus when the window behind it does (a regular frame will as well)
     *@param parent The component cooridnates are relative to (use null for screen top left)
     *@param msg The floater text, null will disable it
     *@param font The floater font, null will leave one alone
     *@see kmi.guiutil.Floater
     */
    public static final synchronized void floater(Container parent,String msg,Font font) {
        // The parent is used only when a new floater is created. An existing floater is hidden
        // first.
        if(_floater == null) {
            _floater = new Floater(parent);
        } else {
            _floater.setText(null);
        }
        if(font != null) {
            // setFont also shows the window with whatever text the label already holds, before the
            // new text is set.
            _floater.setFont(font);
        }
        _floater.setText(msg);
        if(msg == null) {
            // Dropping the floater on null means the next message builds a new one with the
            // current parent.
            _floater = null;
        }
    }
    /**
     *Wrapper for floater(Container,String,Font)
     */
    public static final synchronized void floater(String msg) {
        GUI.floater(GUI.getGUIObject(),msg,null);
    }
    /**
     *Wrapper for floater(Container,String,Font)
     */
    public static final synchronized void floater(String msg,Font font) {
        GUI.floater(GUI.getGUIObject(),msg,font);
    }
    /**
     * If there is a splash window up, this forces code
     *to sleep for the delay period calculated in the
     *SplashWindow class
     */
    public static final void waitSplashDelay() {
        if(_splash != null) {
            _splash.waitSplashDelay();
        }
    }

    /**
     * Allows you to set an application name which will then be prepended to
     *all dialog titles prefaced by a dash, for example:  "myapp - New File".
     *@param appName The name of the application to use in titles
     */
	public static final void setAppName(String appName) {
		_appName = appName;
	}
    /**
     * Allows you to set an application version
     *@param appVersion The version of the application
     */
	public static final void setAppVersion(String appVersion) {
		_appVersion = appVersion;
	}
    /**
     * Allows you to set an application copyright
     *@param copyright The copyright of the application to use in the about box
     */
	public static final void setCopyright(String copyright) {
		_copyright = copyright;
	}
    /**
     * Gets the application name currently in use
     *@see GUI#setAppName(String)
     */
	public static final String getAppName() {
		return _appName;
	}
    /**
     * Gets the application version currently in use
     *@see GUI#setAppVersion(String)
     */
	public static final String getAppVersion() {
		return _appVersion;
	}
    /**
     * Gets the application copyright to use in the about box
     *@see GUI#setCopyright(String)
     */
	public static final String getCopyright() {
		return _copyright;
	}
	/**
	 *Returns white for a dark input color and black for a light one
	 */
	public static final Color getContrastingColor(Color inColor) {
		// A sum below 384 means an average channel under 128. For example, (100,100,100) sums to
		// 300 and gets white.
		if(inColor.getRed() + inColor.getGreen() + inColor.getBlue() < 384) {
			return new Color(Color.white.getRGB());
		}
		return new Color(Color.black.getRGB());
	}
	/**
	 *Returns a washed out version of a color (used to make things less bright)
	 */
	public static final Color getWashedOutColor(Color inColor) {
		if(inColor == null) { return Color.gray; }
		int r = inColor.getRed();
		int g = inColor.getGreen();
		int b = inColor.getBlue();
		// Each channel moves a third of the way toward 128, and integer division truncates toward
		// zero. 255 gives 212 and 0 gives 44, so the result stays in range.
		r = 128 + 2*((r-128)/3);
		g = 128 + 2*((g-128)/3);
		b = 128 + 2*((b-128)/3);
		return new Color(r,g,b);
	}
	/**
	 *Centers a component over a parent 
	 *@param c    The component
	 *@param parent The frame/dialog it is centered over or null for the total screen region
	 */
	public static final void centerComponent(Component c,Container parent) {
		// Example: a parent at x=50 with width 400 and a child of width 600 give 50 + (400-600)/2
		// = -50, which is clamped to 0.
		Rectangle  cBounds = c.getBounds();  //bounds of thing to be centered
		Rectangle  pBounds = null;           //bounds of the thing it is to be centered over
		if(parent == null) {
			pBounds = new Rectangle(0,0,SCREEN_SIZE.width,SCREEN_SIZE.height); 
		} else {
			pBounds = parent.getBounds();
		}
		int x,y;
		// A component at least as large as the screen is pinned to the left or top edge.
		if(cBounds.width  >= SCREEN_SIZE.width ) { x = 0; } else { x = pBounds.x + (pBounds.width - cBounds.width)/2; }
		if(cBounds.height >= SCREEN_SIZE.height) { y = 0; } else { y = pBounds.y + (pBounds.height- cBounds.height)/2; }
		if(x < 0) x = 0;
		if(y < 0) y = 0;
		c.setLocation(x,y);
	}
	/**
	 * Gets a parent that is guranteed to be a Frame (so you can pass it
	 *to routines that need a frame).  Basically grabs the frame that is the
	 *root of the component tree this object belongs to or, if there is no
	 *root (parent) frame, returns the screen.  An almost identical implementation
	 *is available via JOptionPane.getFrameForComponent(), but that method
	 *returns the rootFrame when the component is outside of a Frame parent,
	 *which is often undesireable behavior.
	 * @param comp The component you wish the parent for
	 */
	public static final Frame getParentFrame(Component comp) {
		// Null gives the screen frame rather than JOptionPane's shared root frame.
		if(comp == null) return SCREEN_FRAME;
		if(comp instanceof Frame) {
			return (Frame)comp; //it is a frame
		}
		Frame f = JOptionPane.getFrameForComponent(comp);
		// JOptionPane's shared root frame is swapped for SCREEN_FRAME.
		if(f == JOptionPane.getRootFrame()) return SCREEN_FRAME;
		return f;
	}
	/**
	 *Sets the bounds of a component to a max-height, max-width location
	 */
	public static final void maximizeComponent(Component c) {
		// Example: a 1920x1080 screen gives 1910x1025 at 0,0.
		c.setSize(SCREEN_SIZE.width-10,SCREEN_SIZE.height-55);
		c.setLocation(0,0);
	}
	/**
	 *Enables a component after a set number of seconds
	 *@param c The component to delay enable
	 *@param inSeconds The number of seconds to wait until enabling it
	 */
	public static final void delayedEnable(Component c,int inSeconds) {
		// The wait runs on a new background thread, so this returns at once.
		new DelayedEnabler(c,inSeconds);
	}
	/**
	 *Forces a component to request the focus
	 * @param comp The component you wish to have input focus
	 */
	public static final void requestFocus(Component comp) {
		// Focus is requested from a new background thread, so this returns at once.
		new FocusRequester(comp);
	}
	/**
	 *Standard utility functions don't want to be creating strings union
	 *with the application title (see GUI.setAppName()), so this reforms
	 *the title the way it should be presented in popups, etc.
	 *@param title The input title (may be null)
	 */
	public static final String reformTitle(String title) {
		if(title == null) return _appName;  //just show the app name
		if(_appName == null || _appName.length() < 1) return title;
		// Example: app name "myapp" and title "New File" give "myapp - New File".
		return (_appName + " - " + title);
	}
}
