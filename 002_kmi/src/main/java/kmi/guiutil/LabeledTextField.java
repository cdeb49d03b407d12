/*
 * A panel that pairs a label with a text field, side by side or stacked in two rows, and shows a
 * focus border while the field has focus. Focus border swaps and label clicks that focus the field
 * are wired only when the field is editable. A read-only field gets no listeners, and its panel is
 * made non-focusable. As in the choice field, both borders are static and shared by every instance
 * of this class.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class LabeledTextField extends JPanel {
	private JLabel label = new JLabel();
	private JTextField textField = new JTextField();
	/**
	 * Created with the field declaration because jbInit sets it as the layout before the
	 * constructor body runs.
	 */
	private GridLayout gridLayout = new GridLayout();

	private static Border normalBorder = 
		new LineBorder(Color.gray, 2);

	private static Border focusBorder = 
		new LineBorder(((Color) LookAndFeel.getDesktopPropertyValue("win.item.highlightColor", 
				new Color(255,255,64))).brighter(), 2);
	private boolean _editable = false;

	public LabeledTextField() {
		this("", "", true, null);
	}

	public LabeledTextField(String labelText, String text, boolean editable, 
			Dimension dims, boolean stacked) {
		this(labelText, text, editable, dims);
		if (stacked) {
			gridLayout = new GridLayout(2,1);
			setLayout(gridLayout);
		}
	}

	/**
	 * jbInit must run first because it clears the label and the text; the caller's values are
	 * applied after it.
	 */
	public LabeledTextField(String labelText, String text, boolean editable, Dimension dims) {

		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		label.setText(labelText);
		textField.setEditable(editable);			
		textField.setText(text);
		if (editable) {
			label.addMouseListener(new LabeledTextField_label_mouseAdapter(this));
			textField.addFocusListener(new LabeledTextField_textField_focusAdapter(this));
		} else {
			// Only the panel is marked non-focusable here; the text field itself is left as it is.
			setFocusable(false);
		}
		if (dims != null) {
			setPreferredSize(dims);
		}
		// Height is capped at the preferred height, which already reflects dims, while the width
		// may stretch.
		setMaximumSize(new Dimension(65535, getPreferredSize().height));
	}

	void jbInit() throws Exception {
		setLayout(gridLayout);
		// Ties the label to the field for accessibility and mnemonic use.
		label.setLabelFor(textField);
		label.setText("");
		setBorder(normalBorder);
		textField.setText("");

		add(label, null);
		add(textField, null);
	}

	public JLabel getLabel() {
		return label;
	}

	public JTextField getTextField() {
		return textField;
	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		// A null argument clears the field instead of being passed on.
		if (text == null) {
			text = "";
		}
		textField.setText(text);
	}

	public void setBorders(Border normalBorder, Border focusBorder) {
		LabeledTextField.normalBorder = normalBorder;
		LabeledTextField.focusBorder = focusBorder;
		setBorder(normalBorder);
	}

	public void setFocusColor(Color focusColor) {
		// Replaces the shared focus border for every instance, one pixel wide, unlike the
		// two-pixel default.
		focusBorder = BorderFactory.createLineBorder(focusColor);
	}

	void textField_focusGained(FocusEvent event) {
		setBorder(focusBorder);
	}

	void textField_focusLost(FocusEvent e) {
		setBorder(normalBorder);
	}

	void label_mouseClicked(MouseEvent e) {
		textField.requestFocus();
	}

	public void setToolTipText(String toolTipText) {
		label.setToolTipText(toolTipText);
	}
}
