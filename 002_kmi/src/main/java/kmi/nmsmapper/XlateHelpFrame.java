/*
 * Swing window for translating the messages of a .cfg message file: the user opens a file, whose
 * tags fill a combo box, then picks a message and edits its translation in a text field. A grid of
 * character buttons inserts one character at the caret, and the + and - buttons page the grid 256
 * codes at a time. Small adapter classes forward each button and combo action to a handler method
 * here. The text field holds the translation of the item at msgIndex. That text is stored back
 * into the loaded ConfigFile whenever the selection moves, including to -1 before opening another
 * file or closing the window.
 */
package kmi.nmsmapper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Misc;

/**
 * Main frame (windows) of the app
 */

public class XlateHelpFrame extends JFrame
{
	/**
	 * Content pane, taken from getContentPane in jbInit.
	 */
	JPanel contentPane;

	JPanel toolBarPane = new JPanel();

    ImageIcon openIcon;
	ImageIcon unusedIcon2;
	ImageIcon unusedIcon3;
    ImageIcon helpIcon;
	ImageIcon unusedIcon5;

	JButton aboutButton = new JButton();
	JButton openButton = new JButton();

	JButton plusButton = new JButton("+");
	JButton minusButton = new JButton("-");

    JLabel msgLabel = new JLabel();
	JComboBox msgSelect = new JComboBox();

    JLabel xlatedLabel = new JLabel();
	JTextField xlatedMsg = new JTextField();

    JToolBar toolBar1 = new JToolBar();
    JToolBar toolBar2 = new JToolBar();

    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * Character grid: 16 rows, each a label with the row's first code followed by 16 character
     * buttons.
     */
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
 	JLabel statusBar = new JLabel();

	BorderLayout borderLayout3 = new BorderLayout();

	Font bigFont = new Font("Dialog", Font.BOLD, 14);

	/**
	 * Loaded message file. It is null until a read succeeds and set back to null after a failed
	 * read, and updateMessageSelection checks it before every access.
	 */
	ConfigFile messages = null;

	/**
	 * Index in msgSelect whose translation the text field holds, or -1 for none;
	 * updateMessageSelection saves to this index before moving away.
	 */
	int msgIndex = 0;
	/**
	 * First character code of the page shown in the grid. It stays a multiple of 256 from 0 to
	 * 65280, so the last page ends at code 65535.
	 */
	int charBase = 0;

    /**Construct the frame*/
    public XlateHelpFrame()
    {
        super();
        // Enables window events so that processWindowEvent sees WINDOW_CLOSING.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**Load an image. If it cannot be found, log the error on standard error*/
    ImageIcon loadImage(String szImg)
    {
        Object im = null;
        // The name is resolved relative to this class's package, and a missing resource gives
        // null.
        URL url = getClass().getResource(szImg);

        if (url != null) {
            return(new ImageIcon(url));
        }

        System.err.println("Unable to open " + szImg);
        // Callers pass this null to setIcon, which leaves the button without an icon.
        return(null);
    }

    /**Component initialization*/
    private void jbInit() throws Exception
    {
        GUI.setIconFile("kmilogo.gif");
        GUI.setGUIObject(this);
        setIconImage
        (Toolkit.getDefaultToolkit().getImage
                      (this.getClass().getResource("kmilogo.gif")));

		openIcon    = loadImage("open.gif");
		helpIcon    = loadImage("help.gif");

        contentPane = (JPanel) this.getContentPane();
        this.setSize(new Dimension(800, 600));
        this.setTitle("KMI Translation Help System");
	    jPanel1.setDoubleBuffered(true);
		jPanel1.setBorder(GUI.STANDARD_RAISED_BORDER);
        // The 17 columns are one row label plus 16 character buttons.
        jPanel1.setLayout(new GridLayout(16, 17, 1, 1));
        openButton.setIcon(openIcon);
        openButton.addActionListener(new XlateHelpFrame_openButton_actionAdapter(this));
        openButton.setToolTipText("Open Translation File");
        msgLabel.setText(" Message:");
        msgSelect.setToolTipText("Select the message to translate");
        msgSelect.addActionListener(new XlateHelpFrame_msgSelect_actionAdapter(this));
        plusButton.addActionListener(new XlateHelpFrame_plusButton_actionAdapter(this));
        plusButton.setFont(bigFont);
        plusButton.setToolTipText("Next set of available characters");
        minusButton.addActionListener(new XlateHelpFrame_minusButton_actionAdapter(this));
        minusButton.setFont(bigFont);
        minusButton.setToolTipText("Previous set of available characters");
        aboutButton.setIcon(helpIcon);
        aboutButton.addActionListener(new XlateHelpFrame_aboutButton_actionAdapter(this));
        aboutButton.setToolTipText("Help");
        xlatedLabel.setText(" Translated: ");
		statusBar.setBackground(Color.black);
		statusBar.setForeground(Color.red);
        statusBar.setText("Ready");
        jPanel2.setLayout(borderLayout3);
		toolBarPane.setLayout(borderLayout1);
contentPane.add(toolBarPane, "North");
toolBarPane.add(toolBar1, "North");
toolBarPane.add(toolBar2, "South");

        toolBar1.add(openButton);
        toolBar1.add(msgLabel);
        toolBar1.add(msgSelect);
        toolBar1.add(aboutButton);

        toolBar2.add(xlatedLabel);
        toolBar2.add(xlatedMsg);
        toolBar2.add(plusButton);
        toolBar2.add(minusButton);
        // Fills the grid for charBase 0 before the panel is added to the content pane.
        this.repaintChars();
        contentPane.add(jPanel1, "Center");
        jPanel2.add(statusBar,  "South");
        contentPane.add(jPanel2, "South");

		// With no file loaded, messages is null and the combo box is empty, so this only sets
		// msgIndex to -1 and clears the combo selection.
		updateMessageSelection(-1);
	}

	void repaintChars()
	{
		// The grid is rebuilt from scratch on every page change, so old buttons and their
		// listeners are dropped here.
		jPanel1.removeAll();

    	JLabel[] rowLabels = new JLabel[16];
    	JButton[] charButtons = new JButton[256];
    	// One-element buffer reused to build each button's single-character text.
    	char[] c = new char[1];
    	int i = 0;

        for (int v = 0; v < 256; v += 16)
        {
			rowLabels[i] = new JLabel(Misc.toHex(charBase + v, 4));
			jPanel1.add(rowLabels[i]);
			for (int h = 0; h < 16; h++)
			{
				// Example: with charBase 256, the row with v = 32 holds codes 288 to 303.
				c[0] = (char) (charBase + v + h);
				charButtons[v + h] = new JButton(new String(c));
				charButtons[v + h].setFont(bigFont);
            	// Each adapter keeps its own code, so a click inserts that code even after
            	// charBase changes.
            	charButtons[v + h].addActionListener(new XlateHelpFrame_gridButton_actionAdapter(this, charBase + v + h));
				jPanel1.add(charButtons[v + h]);
			}
		}
// Lays out the newly added components so the new page appears.
this.validate();
	}

	void updateMessageSelection(int index)
	{
		// Indices past the end are ignored, while -1 always passes and means no selection.
		if (index<msgSelect.getItemCount())
		{
			// Save on trasition
			if (msgIndex != index)
			{
				if (msgIndex>=0 && messages != null)
				{
					String msgKey = (String) msgSelect.getItemAt(msgIndex);
					String value = xlatedMsg.getText();
					messages.setValue(msgKey, value);
				}
				// Loads the value of the newly selected key into the field; with index -1 the
				// field keeps its text.
				if (index>=0 && messages != null)
				{
					String msgKey = (String) msgSelect.getItemAt(index);
					String value = messages.getValue(msgKey);
					xlatedMsg.setText(value);
				}
			}
			msgIndex = index;
			msgSelect.setSelectedIndex(index);
		}
	}

	/**File | Exit action performed*/
    public void fileExit_actionPerformed(ActionEvent e)
    {
        XlateHelp.exitApp();
        System.exit(0);
    }

    /**Overridden so we can exit when window is closed*/
    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass runs first so normal window handling still takes place.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Stores the field text into messages before exitApp runs.
			updateMessageSelection(-1);
            XlateHelp.exitApp();
            System.exit(0);
        }
    }

    void aboutButton_actionPerformed(ActionEvent e)
    {
        GUI.info(
            "KMI Translation Help System - v0.001" +
            "\nCopyright (c) 2005, Example Instruments, Inc.");
    }

    void openButton_actionPerformed(ActionEvent e)
    {
		// Saves the field into the current messages before they can be replaced.
		updateMessageSelection(-1);

		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle(Language.translate("Open a message file"));
		chooser.setFileFilter(new ExtFileFilter(".cfg"));
		// Cancelling keeps the loaded file and its items, with no message selected.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		String path = chooser.getSelectedFile().getPath();
		// Example: "strings" becomes "strings.cfg", while "A.CFG" is kept as is.
		if (!path.toLowerCase().endsWith(".cfg"))
		{
			path = path + ".cfg";
		}
		statusBar.setText("Reading...");
		messages = new ConfigFile(path);
		try
		{
			messages.read();
		}
		catch (IOException err)
		{
			statusBar.setText("Cannot read message file");
			// A null chooser marks the failed read for the branch below.
			chooser = null;
		}
		if (chooser != null)
		{
			msgSelect.removeAllItems();
			Enumeration tags = messages.getTags();
			while (tags.hasMoreElements())
			{
				String msgKey = (String) tags.nextElement();
				msgSelect.addItem(msgKey);
			}

			// Setting -1 first makes updateMessageSelection(0) load the first message without
			// saving the field under a key of the new file. In a file with no tags, index 0 is not
			// below the item count of 0, so nothing is selected.
			msgIndex = -1;
			updateMessageSelection(0);
			this.setTitle("KMI Translation Help System - " + chooser.getSelectedFile().getName());
			statusBar.setText("Ready");
		}
		else
		{
			this.setTitle("KMI Translation Help System");
			msgSelect.removeAllItems();
			// After a failed read, messages is null, so later selections neither save nor load.
			msgIndex = -1;
			messages = null;
		}
	}

    void gridButton_actionPerformed(ActionEvent e, int charCode)
    {
    	// The caret's dot is its character offset in the field's text.
    	int caretPos = xlatedMsg.getCaret().getDot();
    	char[] c = new char[1];
    	c[0] = (char) charCode;
    	String text = xlatedMsg.getText();
    	// Example: text "ab" with the caret at 2 appends, giving "abx". With the caret at 1, the
    	// character is inserted, giving "axb" with the caret at 2.
    	if (caretPos >= text.length())
    	{
    		xlatedMsg.setText(text + new String(c));
    		// Returns keyboard focus to the field after the grid button click.
    		xlatedMsg.requestFocus();
    	}
    	else
    	{
    		xlatedMsg.setText(text.substring(0, caretPos) + new String(c) + text.substring(caretPos));
    		xlatedMsg.getCaret().setDot(caretPos + 1);
    		xlatedMsg.requestFocus();
    	}
	}

    void msgSelect_actionPerformed(ActionEvent e)
    {
		updateMessageSelection(msgSelect.getSelectedIndex());
	}

	void plusButton_actionPerformed(ActionEvent e)
	{
		// 256 * 255 = 65280 is the start of the last page, where clicks only redraw.
		if (charBase < (256 * 255))
		{
			charBase += 256;
		}
		this.repaintChars();
    }

	void minusButton_actionPerformed(ActionEvent e)
	{
		// At page 0, clicks only redraw.
		if (charBase > 0)
		{
			charBase -= 256;
		}
		this.repaintChars();
    }

    void statusMsg(String msg)
    {
		statusBar.setText(msg);
	}
}
