package kmi.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 *Displays a text in a modal dialog window so it can be selected
 *and cut & paste.
 */
public class CopyDialog extends JDialog {
	private JTextArea jTextArea1 = new JTextArea();
	private JButton jButton1 = new JButton();
	private GridBagLayout gridBagLayout1 = new GridBagLayout();

	/**
	 * Sets up and shows the dialog.
	 *@param parent The parent window used to center the dialog.  Can be
	 *any widget
	 *@param text The text to be displayed
	 *@param title The title of the dialog
	 */
	public CopyDialog(Component parent, String text, String title) {
		// The owner is always a Frame. A parent outside any frame falls back to GUI.SCREEN_FRAME.
		super(GUI.getParentFrame(parent));
		setTitle(title);
		setModal(true);
		// The text is set before jbInit and pack so the packed size fits it.
		jTextArea1.setText(text);
		try {
			jbInit();
			pack();
			GUI.centerComponent(this,GUI.getParentFrame(parent));
			// The dialog is modal, so this call, and the constructor, return only after OK is
			// pressed or the window is closed.
			setVisible(true);
		} catch(Exception e) {
			// Setup failures are only printed. The dialog may never show, and the caller gets no
			// exception.
			e.printStackTrace();
		}
	}
	/**
	 * Builds the read-only, wrapping text area with a washed-out titled border, then the OK button
	 * below it.
	 */
	private void jbInit() throws Exception {
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setTabSize(4);
		jTextArea1.setOpaque(false);
		jTextArea1.setMargin(new Insets(5,5,5,5));
		Color color = GUI.getWashedOutColor(UIManager.getDefaults().getColor("Panel.background"));
		TitledBorder b = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color),"Select & Copy",TitledBorder.CENTER,TitledBorder.BOTTOM,new Font("Dialog",Font.PLAIN,12),color);
		jTextArea1.setBorder(b);
		jTextArea1.setEditable(false);
		jTextArea1.setFont(new Font("Dialog", 0, 16));
		getContentPane().setLayout(gridBagLayout1);
		setResizable(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		jButton1.setText("OK");
		jButton1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton1_actionPerformed(e);
				}
			});
		this.getContentPane().add(jButton1,      new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(13, 115, 11, 115), 15, -1));
		// Row 0 carries all the weight, so resizing grows the text area while the OK button keeps
		// its size.
		this.getContentPane().add(jTextArea1,     new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(11, 9, 0, 9), 0, 10));
	}
	
	/**
	 * Sets the text of the dialog
	 *@param text The text to be displayed
	 *@param title The title of the dialog
	 */
	public void setText(String text,String title) {
		// The constructor blocks until the dialog closes, so this only matters if the dialog is
		// shown again.
		jTextArea1.setText(text);
		setTitle(title);
	}
	
	private void jButton1_actionPerformed(ActionEvent e) {
		// OK only hides the dialog, while the close box disposes it.
		setVisible(false);
	}
}
