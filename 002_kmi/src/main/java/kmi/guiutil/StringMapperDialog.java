/*
 * Shows a modal dialog for assigning each parameter tag one string from a list of choices, and
 * writes the result into a Parameters object when OK is pressed. The constructor fills two list
 * models. One holds the choices; the other holds one "label=value" entry per tag, taken from the
 * current parameter values. Until OK, the entry texts are the only record of assignments, and they
 * are parsed back with parseTagAndVal. The user clicks a parameter, then a choice; Un-Assign, Auto
 * and sortIn move strings between the two models. isCanceled tells the caller whether OK finished.
 */
package kmi.guiutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kmi.tools.Misc;
import kmi.tools.Parameters;

public class StringMapperDialog
extends JDialog
{
	/**
	 * When false, OK refuses to close while any entry has no value after its '='.
	 */
	private boolean _allowUnassignedParams = false;
	/**
	 * Stays true unless OK completes, so Cancel and closing the window both read as cancelled.
	 */
	private boolean _isCanceled = true;
	private boolean _resortChoices = false;
	/**
	 * When false, an assigned choice leaves the choice list and returns to it when un-assigned, so
	 * no two parameters share one; when true, choices are never removed.
	 */
	private boolean _multiassign = false;

	private DefaultListModel _choiceListModel = new DefaultListModel();
	/**
	 * Entries stay in tag order, and entry i belongs to _tags[i]; OK relies on this position
	 * match, because the text holds the label, not the tag.
	 */
	private DefaultListModel _tagListModel = new DefaultListModel();
	
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private JButton autoButton = new JButton();
	private JButton cancelButton = new JButton();
	private JButton okButton = new JButton();
	private JButton unassignButton = new JButton();
	private JLabel choicesLabel = new JLabel();
	private JLabel paramLabel = new JLabel();
	private JList choiceList = new JList();
	private JList paramList = new JList();
	private JPanel panel1 = new JPanel();
	private JScrollPane choiceScrollPane = new JScrollPane();
	private JScrollPane paramScrollPane = new JScrollPane();

	private Parameters _params = null;
	private String[] _choices = null;
	private String[] _labels = null;
	private String[] _tags = null;
	private String _postfix = null;
	private String _cleared = null;

	/**
	 * tags and labels are parallel arrays. The dialog is modal, so setVisible(true) blocks and the
	 * constructor returns only after the dialog is hidden; the caller then reads isCanceled. For
	 * example, tag A with label "Chan" and value "x 3" becomes the entry "Chan=x 3".
	 */
	public StringMapperDialog(Component parentComponent,
		String title, Parameters params, String[] tags, String[] labels, 
		String[] choices, String postfix, String cleared,
		boolean allowUnassignedParams, boolean sort, boolean multiassign)
	{
		super(GUI.getParentFrame(parentComponent), true);
		_tags = tags;
		_labels = labels;
		_params = params;
		_choices = choices;
		_allowUnassignedParams = allowUnassignedParams;
		_resortChoices = sort;
		_postfix = postfix;
		_cleared = cleared;
		_multiassign = multiassign;

		for (int i = 0; i < _choices.length; i++)
			_choiceListModel.addElement(_choices[i]);

		for (int i = 0; i < _tags.length; i++)
		{
			String val = _params.getValue(_tags[i]);
			String str = _labels[i] + "=";

			if (val != null)
			{
				// removeElement drops only the first equal choice, so each assigned value uses up
				// one copy.
				if (! _multiassign && _choiceListModel.contains(val))
					_choiceListModel.removeElement(val);
				str = str + val;
			}
				
			_tagListModel.addElement(str);
		}

		setTitle(title);
		paramList.setModel(_tagListModel);
		choiceList.setModel(_choiceListModel);

		// A layout failure is printed and swallowed, so the dialog may never be shown and
		// isCanceled stays true.
		try
		{
			jbInit();
			pack();
			GUI.centerComponent(this, GUI.getParentFrame(parentComponent));
			setVisible(true);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return;
	}

	/**
	 * Wires the handlers and the grid layout. The choice list starts disabled, so a choice can be
	 * picked only after a parameter has been clicked.
	 */
	void jbInit() throws Exception
	{
		panel1.setLayout(gridBagLayout1);
		okButton.setText("OK");
		okButton.addActionListener
		(
			new ActionListener() 
			{  
				public void actionPerformed(ActionEvent e) 
				{ 
					okButton_actionPerformed(e); 
				} 
			}
		);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener
		(
			new ActionListener() 
			{  
				public void actionPerformed(ActionEvent e) 
				{ 
					cancelButton_actionPerformed(e); 
				} 
			}
		);

		paramLabel.setToolTipText("");
		paramLabel.setText("Parameters");
		choicesLabel.setText("Choices");
		unassignButton.setText("Un-Assign");
		unassignButton.addActionListener
		(
			new ActionListener() 
			{  
				public void actionPerformed(ActionEvent e) 
				{ 
					unassignButton_actionPerformed(e); 
				} 
			}
		);

		autoButton.setText("Auto");
		autoButton.addActionListener
		(
			new ActionListener() 
			{  
				public void actionPerformed(ActionEvent e) 
				{ 
					autoButton_actionPerformed(e); 
				} 
			}
		);

		paramList.addListSelectionListener
		(
			new ListSelectionListener() 
			{  
				public void valueChanged(ListSelectionEvent e) 
				{ 
					paramList_valueChanged(e); 
				} 
			}
		);

		paramList.addMouseListener
		(
			new MouseAdapter()
			{  
				public void mouseReleased(MouseEvent me)
				{
					paramList_mouseReleased(me);
				}
			}
		);

		choiceList.addListSelectionListener
		(
			new ListSelectionListener() 
			{  
				public void valueChanged(ListSelectionEvent e) 
				{ 
					choiceList_valueChanged(e); 
				} 
			}
		);

		choiceList.addMouseListener
		(
			new MouseAdapter()
			{  
				public void mouseReleased(MouseEvent me)
				{
					choiceList_mouseReleased(me);
				}
			}
		);
		
		// Single selection on both lists, because the handlers read only getSelectedValue.
		paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		getContentPane().add(panel1);

		panel1.add
		(
			paramScrollPane,
			new GridBagConstraints
			(
				0, 
				1, 
				1, 
				2, 
				1.0, 
				1.0,
				GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, 
				new Insets(6, 7, 9, 0), 
				-60, 
				123
			)
		);

		paramScrollPane.getViewport().add(paramList, null);

		panel1.add
		(
			paramLabel,
			new GridBagConstraints
			(
				0, 
				0, 
				1, 
				1, 
				0.0, 
				0.0,
				GridBagConstraints.WEST, 
				GridBagConstraints.NONE, 
				new Insets(12, 7, 0, 100), 
				34, 
				0
			)
		);

		panel1.add
		(
			choicesLabel,
			new GridBagConstraints
			(
				1, 
				0, 
				2, 
				1, 
				0.0, 
				0.0,
				GridBagConstraints.WEST, 
				GridBagConstraints.NONE, 
				new Insets(12, 8, 0, 17), 
				54, 
				0
			)
		);

		panel1.add
		(
			choiceScrollPane,
			new GridBagConstraints
			(
				1, 
				1, 
				3, 
				1, 
				1.0, 
				1.0,
				GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, 
				new Insets(6, 7, 0, 10), 
				-66, 
				87
			)
		);

		panel1.add
		(
			unassignButton,
			new GridBagConstraints
			(
				1, 
				2, 
				1, 
				1, 
				1.0, 
				0.0,
				GridBagConstraints.EAST, 
				GridBagConstraints.NONE, 
				new Insets(9, 7, 9, 0), 
				0, 
				0
			)
		);

		panel1.add
		(
			autoButton,
			new GridBagConstraints
			(
				2, 
				2, 
				1, 
				1, 
				1.0, 
				0.0,
				GridBagConstraints.EAST, 
				GridBagConstraints.NONE, 
				new Insets(9, 0, 9, 0), 
				0, 
				0
			)
		);

		panel1.add
		(
			okButton,
			new GridBagConstraints
			(
				3, 
				2, 
				1, 
				1, 
				0.0, 
				0.0,
				GridBagConstraints.EAST, 
				GridBagConstraints.NONE, 
				new Insets(9, 0, 9, 0), 
				0, 
				0
			)
		);

		panel1.add
		(
			cancelButton,
			new GridBagConstraints
			(
				4, 
				2, 
				1, 
				1, 
				0.0, 
				0.0,
				GridBagConstraints.EAST, 
				GridBagConstraints.NONE, 
				new Insets(9, 0, 9, 10), 
				0, 
				0
			)
		);

		choiceScrollPane.getViewport().add(choiceList, null);
		choiceList.setEnabled(false);
	}

	/**
	 * Splits at the first '=': "Chan=x 3" gives {"Chan","x 3"}, "Chan=" gives {"Chan",null}, and
	 * text without '=' gives {null,null}. A null second element is how every method recognises an
	 * unassigned entry.
	 */
	private String[] parseTagAndVal(String str)
	{
		String[] tv = new String[2];
		int index = str.indexOf('=');

		if (index != -1)
		{
			tv[0] = str.substring(0, index);
			if (index < str.length() - 1)
				tv[1] = str.substring(index + 1);
		}

		return tv;
	}

	public boolean isCanceled()
	{
		return _isCanceled;
	}

	/**
	 * Resets every entry to "label=" and rebuilds the choice list in its original order, which
	 * drops any placement made by sortIn.
	 */
	private void unAssignAll()
	{
		for (int i = 0; i < _tagListModel.size(); i++)
		{
			String[] tv = parseTagAndVal((String) _tagListModel.elementAt(i));
			_tagListModel.setElementAt(tv[0] + "=", i);
		}

		_choiceListModel.clear();
		for (int i = 0; i < _choices.length; i++)
			_choiceListModel.addElement(_choices[i]);

		return;
	}
	
	/**
	 * With no entry selected, or with the selected entry already empty, this asks whether to clear
	 * everything. Otherwise it clears only the selected entry and, when assignment is exclusive,
	 * returns its old value to the choices.
	 */
	void unassignButton_actionPerformed(ActionEvent ae)
	{
		String msg = "Un-Assign all parameters?";
		choiceList.setEnabled(false);

		String str = (String) paramList.getSelectedValue();

		if (str == null)
		{
			if (GUI.getYesNo(this, msg, "Un-Assign"))
				unAssignAll();
			return;
		}

		String[] tv = parseTagAndVal(str);
		if (tv[1] == null)
		{
			if (GUI.getYesNo(this, msg, "Un-Assign"))
				unAssignAll();
			return;
		}
		
		if (tv[0] == null)
			return;

		int index = _tagListModel.indexOf(str);
		_tagListModel.setElementAt(tv[0] + "=", index);
		if (tv[1] != null && ! _multiassign)
			sortIn(tv[1]);

		return;
	}

	/**
	 * The match text is trimmed and the postfix appended. Everything is then cleared, and each tag
	 * in order takes the first remaining choice of exactly two whitespace tokens whose second
	 * token equals the match. Example: match "3" with choices "x 3", "y 3", "y 4", exclusive: the
	 * first tag gets "x 3", the second "y 3", and the third gets nothing; with multiassign every
	 * tag gets "x 3".
	 */
	void autoButton_actionPerformed(ActionEvent ae)
	{
		String msg = "Enter an Auto-Set Match value.";
		String match = GUI.getChoice(this, msg, "Auto-Set", null, "");

		if (match == null)
			return;

		match = match.trim();

		if (match.length() < 1)
			return;

		if (_postfix != null)
			match = match + _postfix;

		int i, j;
		boolean matchFound = false;

		// This check looks only for a substring, while the loop below needs an exact second token,
		// so it can pass and still assign nothing.
		for (i = 0; i < _choices.length; i++)
		{
			if (_choices[i].indexOf(match) != -1)
			{
				matchFound = true;
				break;
			}
		}

		if (! matchFound)
		{
			msg = "This is not a useful Auto-Set Match value.\n" +
				"Use a Match value that is part of a valid choice.";
			GUI.info(this, msg);
			return;
		}

		unAssignAll();
		int lastAssignedTagIndex = -1;

		for (i = 0; i < _tagListModel.size(); i++)
		{
			String[] tv = parseTagAndVal((String) _tagListModel.elementAt(i));

			// Stops once exclusive assignment has used up every choice.
			if (_choiceListModel.size() <= 0)
				break;

			for (j = 0; j < _choiceListModel.size(); j++)
			{
				String str = (String) _choiceListModel.elementAt(j);

				StringTokenizer st = new StringTokenizer(str.trim());
				if (st.countTokens() != 2)
					continue;

				st.nextToken();

				String str1 = st.nextToken();

				if (str.indexOf(match) != -1 && str1.equals(match))
				{
					if (! _multiassign)
						_choiceListModel.removeElementAt(j);

					_tagListModel.setElementAt(tv[0] + "=" + str, i);
					lastAssignedTagIndex = i;
					break;
				}
			}
		}

		// Tags after the last matched one get the "cleared" choice.
		if (_cleared != null)
		{
			// It starts after lastAssignedTagIndex, so when nothing matched (-1) every tag is
			// considered, and unmatched tags before the last match stay empty. The comparison
			// ignores case but stores the choice list's own spelling; once no copy is left, later
			// tags stay empty.
			for (i = lastAssignedTagIndex + 1; i < _tagListModel.size(); i++)
			{
				String[] tv = parseTagAndVal(
					(String) _tagListModel.elementAt(i));

				if (_choiceListModel.size() <= 0)
					break;

				for (j = 0; j < _choiceListModel.size(); j++)
				{
					String str = (String) _choiceListModel.elementAt(j);

					if (! str.equalsIgnoreCase(_cleared))
						continue;

					if (! _multiassign)
						_choiceListModel.removeElementAt(j);

					_tagListModel.setElementAt(tv[0] + "=" + str, i);
					break;
				}
			}
		}

		return;
	}
	
	/**
	 * Unassigned entries, when allowed, pass a null value to setValue. _isCanceled turns false
	 * only after every value has been written.
	 */
	void okButton_actionPerformed(ActionEvent ae)
	{
		if (! _allowUnassignedParams)
			for (int i = 0; i < _tagListModel.size(); i++)
			{
				String[] tv = 
					parseTagAndVal((String)_tagListModel.elementAt(i));

				if (tv[1] == null)
				{
					GUI.info("All parameters must be assigned.");
					return;
				}
			}

		for (int i = 0; i < _tagListModel.size(); i++)
		{
			String[] tv = parseTagAndVal((String)_tagListModel.elementAt(i));
			_params.setValue(_tags[i], tv[1]);
		}

		setVisible(false);
		_isCanceled = false;
		return;
	}

	/**
	 * Only hides the dialog; params are untouched and _isCanceled remains true.
	 */
	void cancelButton_actionPerformed(ActionEvent ae)
	{
		setVisible(false);
		return;
	}

	void paramList_valueChanged(ListSelectionEvent lse)
	{
		return;
	}

	/**
	 * Clicking a parameter enables the choice list; the next choice click makes the assignment.
	 */
	void paramList_mouseReleased(MouseEvent me)
	{
		choiceList.clearSelection();
		choiceList.setEnabled(true);
		return;
	}

	void choiceList_valueChanged(ListSelectionEvent lse)
	{
		return;
	}

	/**
	 * When _resortChoices is false, the string is simply appended. Otherwise each two-token string
	 * gives a major number (first token minus its first two characters) and a minor number (second
	 * token) through Misc.atoi. It is inserted before the first choice with a larger major, or
	 * with an equal-or-larger major and an equal-or-larger minor. Other strings keep MAX_VALUE and
	 * sort last. Example: "ab5 2" into ["ab4 1","ab5 1","ab5 3"] fails at index 0 and index 1
	 * (minor 1 < 2), then goes in at index 2.
	 */
	void sortIn(String str)
	{
		int i;

		if (! _resortChoices)
		{
			_choiceListModel.addElement(str);
			return;
		}

		int biggestNum = Integer.MAX_VALUE;
		int minorNum = Integer.MAX_VALUE;

		StringTokenizer st = new StringTokenizer(str);

		if (st.countTokens() == 2)
		{
			biggestNum = Misc.atoi(st.nextToken().substring(2));
			minorNum = Misc.atoi(st.nextToken());
		}

		for (i = 0; i < _choiceListModel.size(); i++)
		{
			st = new StringTokenizer((String) _choiceListModel.get(i));
			int biggestNum1 = Integer.MAX_VALUE;
			int minorNum1 = Integer.MAX_VALUE;

			if (st.countTokens() == 2)
			{
				biggestNum1 = Misc.atoi(st.nextToken().substring(2));
				minorNum1 = Misc.atoi(st.nextToken());
			}

			if (biggestNum1 > biggestNum)
			{
				_choiceListModel.add(i, str);
				break;
			}
			else if (biggestNum1 >= biggestNum && minorNum1 >= minorNum)
			{
				_choiceListModel.add(i, str);
				break;
			}
		}

		// Goes after all existing choices.
		if (i >= _choiceListModel.size())
			_choiceListModel.addElement(str);
		
		return;
	}

	/**
	 * Needs both a selected parameter and a selected choice. The old value goes back to the
	 * choices before the new one is removed, so a swap keeps the choice count.
	 */
	void choiceList_mouseReleased(MouseEvent me)
	{
		String str = (String) paramList.getSelectedValue();
		if (str == null)
			return;

		str = (String) choiceList.getSelectedValue();
		if (str == null)
			return;

		String[] tv = parseTagAndVal((String) paramList.getSelectedValue());

		if (tv[0] == null)
			return;

		if (tv[1] != null && ! _multiassign)
			sortIn(tv[1]);

		if (! _multiassign)
			_choiceListModel.removeElement(str);

		// The lookup uses the selected text, which still matches because the entry has not been
		// changed yet.
		int index = _tagListModel.indexOf(paramList.getSelectedValue());
		_tagListModel.setElementAt(tv[0] + "=" + str, index);

		// Disabling the choice list again forces the next assignment to start with a parameter
		// click.
		choiceList.clearSelection();
		choiceList.setEnabled(false);
		paramList.requestFocus();
		return;
	}
}
