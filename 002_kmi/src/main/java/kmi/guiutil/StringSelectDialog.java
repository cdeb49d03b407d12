package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
A modal dialog showing a selectable list of strings.
*/

public class StringSelectDialog extends JDialog
{
	/**
		Put up a dialog box showing the input list of strings, as a JList.
	The user may select one of the strings, or may cancel the
	selection. If an "ok" button is pressed instead of "cancel," the 
	return value of getSelections() will contain the selected strings
	in the order they appear in the list. The list is sorted.
		@param parent- The Component that is acting as parent.
		@param msg- A message to show in the dialog.
		@param title- The title to put in the dialog frame.
		@param list- The list of strings (source data) to show.
	*/
	public StringSelectDialog(Component parent, String msg, String title, 
		String[] list)
	{
		this(parent, msg, title, list, false, SORTED);
		return;
	}

	/**
		Same as the six-argument constructor, with the list sorted.
		@param parent- The Component that is acting as parent.
		@param msg- A message to show in the dialog.
		@param title- The title to put in the dialog frame.
		@param list- The list of strings (source data) to show.
		@param multiSelect- True: Allow multi-item selections.
	*/
	public StringSelectDialog(Component parent, String msg, String title, 
		String[] list, boolean multiSelect)
	{
		this(parent, msg, title, list, multiSelect, SORTED);
		return;
	}

	/**
	 * Bit flags, combined with '|'. Example: SORTED | ALLOWNEW is 5.
	 */
	final public static int SORTED = 1;
	final public static int OPTIONAL = 2;
	final public static int ALLOWNEW = 4;

	/**
		Put up a dialog box showing the input list of strings, as a JList.
	The user may select one or more of the strings, or may cancel the
	selection. If an "ok" button is pressed instead of "cancel," the 
	return value of getSelections() will contain the selected strings
	in the order they appear in the list.
		The list will only be sorted if StringSelectDialog.SORTED is part
	of the flags parameter.
		@param parent- The Component that is acting as parent.
		@param msg- A message to show in the dialog.
		@param title- The title to put in the dialog frame.
		@param list- The list of strings (source data) to show.
		@param multiSelect- True: Allow multi-item selections.
		@param flags- Option flags. <p>
		Add StringSelectDialog.ALLOWNEW to add a "new" button to the dialog.
		If this option is specified, then calling isNew() after setVisible(),
		and getting a <i>true</i> return value means the return should be
		handled as a "new" item.
		<p>The default ("select") option means no new item is allowed.<p>
		Add StringSelectDialog.OPTIONAL to label the buttons "Select" and
		"Close" instead of "OK" and "Cancel".
		<p>Add StringSelectDialog.SORTED to force sorting of the input list.
		<p>The default ("ignore sort") option shows the items in input order.
	*/
	public StringSelectDialog(Component parent, String msg, String title, 
		String[] list, boolean multiSelect, int flags)
	{
		super(GUI.getParentFrame(parent));
		this.setVisible(false);
		this.setModal(true);
		this.setTitle(title);
		this.setResizable(true);
		getContentPane().setLayout(new BorderLayout(10, 10));

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// This cuts entries down in the caller's array before the model is filled, so the list
		// never shows help text.
		parseForHelpStrings(list);

		if ((flags & SORTED) != 0)
			_listModel = new SortedStringListModel(false);
		else
			_listModel = new DefaultListModel();

		for (int i = 0; i < list.length; i++)
			_listModel.addElement(list[i]);

		selectionList = new JList(_listModel);

		msgLabel.setText(" " + msg);
		msgLabel.setForeground(Color.black);
		msgLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
		getContentPane().add(msgLabel, BorderLayout.NORTH);

		if ((flags & OPTIONAL) != 0)
		{
			okButton.setText("Select");
			_buttonPanel.add(okButton);
			cancelButton.setText("Close");
			_buttonPanel.add(cancelButton);
		}
		else
		{
			okButton.setText("OK");
			_buttonPanel.add(okButton);
			cancelButton.setText("Cancel");
			_buttonPanel.add(cancelButton);
		}

		// Help is offered only if at least one entry carried help text.
		if (_helpTable != null)
		{
			helpButton.setText("Help");
			_buttonPanel.add(helpButton);
		}

		if ((flags & ALLOWNEW) != 0)
		{
			newButton.setText("New");
			_buttonPanel.add(newButton);
		}

		getContentPane().add(_buttonPanel, BorderLayout.SOUTH);
		JScrollPane1.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JScrollPane1.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		getContentPane().add(JScrollPane1, BorderLayout.CENTER);

		if (multiSelect)
			selectionList.setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		else
			selectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane1.getViewport().add(selectionList);

		// The first item is preselected, so OK works without a click. With an empty list, OK does
		// nothing.
		if (list.length > 0)
			selectionList.setSelectedIndex(0);

		SymAction lSymAction = new SymAction();
		okButton.addActionListener(lSymAction);
		cancelButton.addActionListener(lSymAction);
		helpButton.addActionListener(lSymAction);
		newButton.addActionListener(lSymAction);

		// Sized to show every row, then clamped to the screen limits below.
		selectionList.setVisibleRowCount(list.length + 1);
		this.pack();
		int width = getWidth();
		int height = getHeight();

		if (width > _maxWidth)
			width = _maxWidth;

		if (height > _maxHeight)
			height = _maxHeight;

		this.setSize(width, height);

		GUI.centerComponent(this, GUI.getParentFrame(parent));

		GUI.requestFocus(selectionList);

		// The dialog is modal, so the constructor returns only after it closes. Read the results
		// afterwards.
		setVisible(true);
		return;
	}

	/**
		Entries of the form "item|help text" are cut down to "item" in place,
	and their help text is kept for the Help button.
	*/
	private void parseForHelpStrings(String[] list)
	{
		for (int i = 0; i < list.length; i++)
		{
			int index = list[i].indexOf('|');

			// Help text needs the '|' at index 1 or later and at least two characters after it.
			// Example: "abc|xy" becomes "abc" with help "xy", but "abc|x" and "|xy" stay as they
			// are. Only the first '|' splits. A repeated item keeps the last help text.
			if (index <= 0 || index >= list[i].length() - 2)
				continue;

			String str = list[i].substring(0, index);
			String val = list[i].substring(index + 1);
			list[i] = str;

			if (_helpTable == null)
				_helpTable = new Hashtable();

			_helpTable.put(str, val);
		}

		return;
	}

	public void setVisible(boolean b)
	{
		// Showing the dialog drops the result of an earlier showing. _index and _newRequested are
		// not reset here.
		if (b == true)
			_selection = null;

		super.setVisible(b);
	}

	/**
		Fetch the input string selections.
		@return The string items selected by the user.
	@see #setVisible
	*/
	public String[] getSelections()
	{
		return _selection;
	}

	/**
		Fetch the input string selection, if only one was allowed.
		@return The string item selected by the user.
	@see #setVisible
	*/
	public String getSelection()
	{
		if (_selection == null)
			return null;
		else
			return _selection[0];
	}

	/**
		Call with caution. The index refers to the list as shown, so it
	does not match the input list if StringSelectDialog.SORTED was specified
	in the flags parameter of the constructor.
		@return The list index of the selected item.
	*/
	public int getIndex()
	{
		return _index;
	}

	/**
		Call to determine whether the user pressed the "new" button.
	@see #setVisible
	*/
	public boolean isNew()
	{
		return _newRequested;
	}

	private JLabel msgLabel = new JLabel();
	private JList selectionList = null;
	private JButton cancelButton = new JButton();
	private JButton helpButton = new JButton();
	private JButton okButton = new JButton();
	private JButton newButton = new JButton();
	private JPanel _buttonPanel = new JPanel();
	private JScrollPane JScrollPane1 = new JScrollPane();

	private DefaultListModel _listModel = null;
	private String[] _selection = null;
	private int _index = -1;
	/**
	 * Three quarters of the screen, divided first. Example: height 1080 gives 270 * 3 = 810.
	 */
	private int _maxHeight = 3 * (GUI.SCREEN_SIZE.height / 4);
	private int _maxWidth = 3 * (GUI.SCREEN_SIZE.width / 4);
	private Hashtable _helpTable = null;
	private boolean _newRequested = false;

	/**
	 * A single listener for all four buttons, dispatching on the event source.
	 */
	private class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();

			if (object == okButton)
				okButton_actionPerformed(event);
			else if (object == cancelButton)
				cancelButton_actionPerformed(event);
			else if (object == helpButton)
				helpButton_actionPerformed(event);
			else if (object == newButton)
				newButton_actionPerformed(event);

			return;
		}
	}

   private void okButton_actionPerformed(ActionEvent event)
	{
		Object[] selObjs = selectionList.getSelectedValues();

		if (selObjs == null)
			return;

		// With nothing selected, OK leaves the dialog open and the selection unset.
		if (selObjs.length < 1)
			return;

		_selection = new String[selObjs.length];

		for (int i = 0; i < _selection.length; i++)
			_selection[i] = selObjs[i].toString();

		// With several items selected this is the smallest selected index in the list as shown.
		_index = selectionList.getSelectedIndex();

		setVisible(false);
		return;
	}

	private void cancelButton_actionPerformed(ActionEvent event)
	{
		_selection = null;
		setVisible(false);
		return;
	}

	private void newButton_actionPerformed(ActionEvent event)
	{
		_selection = null;
		_newRequested = true;
		setVisible(false);
		return;
	}

	private void helpButton_actionPerformed(ActionEvent event)
	{
		Object[] selObjs = selectionList.getSelectedValues();

		if (selObjs == null)
			return;

		if (selObjs.length < 1)
			return;

		_selection = new String[selObjs.length];
		StringBuffer helps = new StringBuffer();

		for (int i = 0; i < _selection.length; i++)
		{
			_selection[i] = selObjs[i].toString();
			helps.append(_selection[i]);
			helps.append("\n    ");
			// Reachable only when the Help button was added, which requires _helpTable to be
			// non-null. Items without help text get the fallback message.
			String str = (String) _helpTable.get(_selection[i]);

			if (str == null)
				str = "Help is unavailable for this item.";

			helps.append(str);
			helps.append("\n\n");
		}

		_selection = null;
		GUI.scrollInfo(helps.toString(), "Help");
		return;
	}
}
