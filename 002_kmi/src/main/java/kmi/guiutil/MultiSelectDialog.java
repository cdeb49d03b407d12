/*
 * A modal dialog in which the user builds a delimited list of picks from a fixed list of choices,
 * adding the selected entry with Add or a double-click and removing the last entry with Del. Each
 * addition is checked against the maximum count and, if set, a no-duplicates rule. OK first checks
 * the minimum count. The constructor shows the dialog and blocks until it closes, so the caller
 * reads getSelections right after construction. The result is null unless the dialog was closed
 * with OK.
 */
package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class MultiSelectDialog extends JDialog {
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private JButton addButton = new JButton();
	private JButton cancelButton = new JButton();
	private JButton delButton = new JButton();
	private JButton okButton = new JButton();
	private JLabel jLabel1 = new JLabel();
	private JList jList1 = null;
	private JPanel panel1 = new JPanel();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JTextField jTextField1 = new JTextField();
	private String _initialSelections = null;
	private String [] _choices = null;
	/**
	 * _cancelled starts true, so closing by the title bar, Escape or Cancel all leave the result
	 * null.
	 */
	private boolean _allowDuplicates = true, _cancelled = true;
	private char _delim = ',';
	/**
	 * A limit below 1 means no limit.
	 */
	private int _maxSelections = 0, _minSelections = 0;

	public MultiSelectDialog(Component parent, String title, String [] choices, 
			String initialSelections, int minSelections, int maxSelections, boolean allowDuplicates) {

		// Passing true makes the dialog modal.
		super(GUI.getParentFrame(parent), title, true);
		_choices = choices;
		_initialSelections = initialSelections;
		_maxSelections = maxSelections;
		_minSelections = minSelections;
		_allowDuplicates = allowDuplicates;
		jList1 = new JList(_choices);
		// The initial text is shown as given and is not checked against the limits or duplicate
		// rule.
		jTextField1.setText(_initialSelections);
		try {
			jbInit();
			pack();
			GUI.centerComponent(this, GUI.getParentFrame(parent));
			// Because the dialog is modal, this call returns only after closeAndDispose hides it.
			setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text field's contents only after an OK close; otherwise it returns null.
	 */
	public String getSelections() {
		if (_cancelled) {
			return null;
		}
		return jTextField1.getText();
	}

	private void jbInit() throws Exception {
		panel1.setLayout(gridBagLayout1);
		jLabel1.setText("Current Selections:");
		jTextField1.setBorder(BorderFactory.createLoweredBevelBorder());
		jTextField1.setEditable(false);
		addButton.setMnemonic('A');
		addButton.setText("Add");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addButton_actionPerformed(e);
			}
		});
		delButton.setMnemonic('D');
		delButton.setText("Del");
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delButton_actionPerformed(e);
			}
		});
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		// Single selection means Add always takes one entry at a time.
		jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		panel1.setPreferredSize(new Dimension(300, 250));
		jScrollPane1.setViewportBorder(BorderFactory.createLoweredBevelBorder());
		jScrollPane1.setBorder(BorderFactory.createLoweredBevelBorder());
		addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				this_keyReleased(e);
			}
		});
		// The root-pane binding fires on Escape whichever child has focus, unlike the key listener
		// above, which needs the dialog itself focused.
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeAndDispose(true);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				this_windowClosed(e);
			}
		});
		jList1.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jList1_mouseClicked(e);
			}
		});
		getContentPane().add(panel1, BorderLayout.CENTER);
		panel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 10, 0, 71), 25, 12));
		panel1.add(jTextField1, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 217, 7));
		// The list spans rows 2 to 5 in column 0, beside the four buttons stacked in column 1.
		panel1.add(jScrollPane1, new GridBagConstraints(0, 2, 1, 4, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(14, 10, 10, 0), -100, -5));
		jScrollPane1.getViewport().add(jList1, null);
		panel1.add(addButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(13, 10, 0, 10), 0, 0));
		panel1.add(delButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		panel1.add(okButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		panel1.add(cancelButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
	}

	final void this_keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			closeAndDispose(true);
		}
	}

	final void this_windowClosed(WindowEvent e) {
	}

	private void addButton_actionPerformed(ActionEvent e) {
		String item = (String) jList1.getSelectedValue();
		addItem(item);
	}

	/**
	 * A null item, meaning nothing is selected, is ignored. The item is appended after the
	 * delimiter, so "a" plus "b" becomes "a,b".
	 */
	private void addItem(String item) {
		if (item == null) return;
		String textItems = jTextField1.getText();
		if (!validateAddition(textItems, item)) return;
		if ((textItems != null) && (textItems.length() > 0)) {
			jTextField1.setText(jTextField1.getText() + _delim + item);
		} else {
			jTextField1.setText(item);
		}
	}

	/**
	 * Counts the existing items as delimiters plus one and rejects the addition once that count
	 * reaches the maximum. With a maximum of 2, "a" accepts "b", but "a,b" rejects the next item
	 * at its first comma. When duplicates are barred, the first item is compared case-sensitively.
	 * Later items are matched against the delimiter plus the item, ignoring case, and only when
	 * the next character is a delimiter or the end of the text. So for "a,bc" the new item "b" is
	 * not a duplicate, because ",b" is followed by 'c'.
	 */
	private boolean validateAddition(String textItems, String item) {
		String duplicateMessage = "Duplicate selections are not permitted.";
		String maxMessage = "Maximum selection limit is ";
		
		// tests for quick return from method
		if ((textItems == null) || (textItems.length() < 1) ||
				((_allowDuplicates == true) && (_maxSelections < 1))) {
			// An empty list accepts anything, and when duplicates are allowed and there is no
			// maximum, there is nothing to count.
			return true;
		}
		int iStart = 1, iDelimPos = 0;
		String delimItem = null;
		
		// make item that is being compared match textItems delimiter specifications
		if (_allowDuplicates == false) {
			if (textItems.startsWith(item) == true && (textItems.length() == item.length()
					|| textItems.charAt(item.length()) == _delim)) {
				userMessage(duplicateMessage);
				return false;
			}
			delimItem = "" + _delim + item;
		}
		for(iDelimPos = 0; iDelimPos < textItems.length(); iDelimPos++) {
			if (textItems.charAt(iDelimPos) == _delim) {
				iStart++;
				if ((_maxSelections > 0) && (iStart >= _maxSelections)) {
					userMessage(maxMessage + _maxSelections + '.');
					return false;
				}
				if (_allowDuplicates == false) {
					if (textItems.regionMatches(true, iDelimPos, 
							delimItem, 0, delimItem.length())
							&& (iDelimPos + delimItem.length() == textItems.length()
							|| textItems.charAt(iDelimPos + delimItem.length()) == _delim)) {
						userMessage(duplicateMessage);
						return false;
					}
				}
			}
		}
		// a single existing item has no delimiter, so the limit is also checked here
		if ((_maxSelections > 0) && (iStart >= _maxSelections)) {
			userMessage(maxMessage + _maxSelections + '.');
			return false;
		}
		return true;
	}

	/**
	 * Passes when there is no minimum. Otherwise an empty list fails, and the item count is
	 * delimiters plus one, so "a,b" against a minimum of 3 fails with 2.
	 */
	private boolean validateMinSelections(String textItems) {
		if (_minSelections < 1) {
			return true;
		}
		String minMessage = "Minimum selection limit is ";
		if ((textItems == null) || (textItems.length() < 1)) {
			userMessage(minMessage + _minSelections + '.');
			return false;
		}
		int iStart = 1, iDelimPos = 0;
		
		for(iDelimPos = 0; iDelimPos < textItems.length(); iDelimPos++) {
			if (textItems.charAt(iDelimPos) == _delim) {
				iStart++;
			}
		}
		if (iStart < _minSelections) {
			userMessage(minMessage + _minSelections + '.');
			return false;
		}
		return true;
	}

	/**
	 * Drops the last item along with its delimiter, so "a,b,c" becomes "a,b". With no delimiter
	 * the whole text is cleared, and an empty list stays empty.
	 */
	private void delButton_actionPerformed(ActionEvent e) {
		String oldText = jTextField1.getText();
		int iPos = oldText.lastIndexOf((int) _delim);
		if (iPos == -1) {
			jTextField1.setText("");
		} else {
			String newText = oldText.substring(0, iPos);
			jTextField1.setText(newText);
		}
	}

	private void okButton_actionPerformed(ActionEvent e) {
		// When the minimum is not met, a warning is shown and the dialog stays open for more
		// picks.
		if (validateMinSelections(jTextField1.getText()) == true) {
		closeAndDispose(false);
		}
	}

	private void cancelButton_actionPerformed(ActionEvent e) {
		closeAndDispose(true);
	}

	final void jList1_mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			// The index is -1 when no cell lies at the point, as in an empty list.
			int index = jList1.locationToIndex(e.getPoint());
			if( index != -1) {
				String item = (String) jList1.getModel().getElementAt(index);
				addItem(item);
			}
		}
	}

	private void closeAndDispose(boolean cancelled) {
		// The flag is set before hiding, because hiding ends the modal wait in the constructor and
		// the caller then reads getSelections.
		_cancelled = cancelled;
		setVisible(false);
		dispose();
	}

	/**
	 * All validation warnings for this dialog pass through here to GUI.warning.
	 */
	private void userMessage(String msg) {
		GUI.warning(msg);
	}
}
