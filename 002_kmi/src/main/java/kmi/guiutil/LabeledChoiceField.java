/*
 * A panel that pairs a label with a combo box, placed side by side in one grid row or stacked in
 * two rows. Its border swaps between a normal and a focus line border as the combo box, or its
 * editor when editable, gains and loses focus, and a click on the label moves focus to the combo
 * box. Both borders are static and shared by every instance, so setBorders and setFocusColor
 * change them for all fields of this class. Other fields show the change only at their next focus
 * event.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class LabeledChoiceField extends JPanel {
	private JLabel label = new JLabel();
	private GridLayout gridLayout;

	private static Border normalBorder = 
		new LineBorder(Color.gray, 2);

	/**
	 * The colour comes from a desktop property, falling back to (255,255,64), then brightened; the
	 * fallback becomes (255,255,91) because 64 / 0.7 truncates to 91.
	 */
	private static Border focusBorder = 
		new LineBorder(((Color) LookAndFeel.getDesktopPropertyValue("win.item.highlightColor", 
				new Color(255,255,64))).brighter(), 2);
	private JComboBox comboBox = null;

	public LabeledChoiceField() {
		this("", null, false, null);
	}

	/**
	 * The delegate constructor has already added the children; swapping in a two-row, one-column
	 * grid stacks the label above the combo box.
	 */
	public LabeledChoiceField(String labelText, String[] items, boolean editable, Dimension dims, boolean stacked) {
		this(labelText, items, editable, dims);
		if (stacked) {
			gridLayout = new GridLayout(2,1);
			setLayout(gridLayout);
		}
	}

	/**
	 * The combo box must exist before jbInit, which adds it and attaches its focus listener. A
	 * failure in jbInit is printed and construction carries on.
	 */
	public LabeledChoiceField(String labelText, String[] items, boolean editable, Dimension dims) {
		gridLayout = new GridLayout();
		if (items != null) {
			comboBox = new JComboBox(items);
		} else {
			comboBox = new JComboBox();
		}
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		label.setText(labelText);
		comboBox.setEditable(editable);
		if (editable) {
			// An editable combo box takes focus in its editor component, so that component needs
			// its own focus listener for the border to change.
			comboBox.getEditor().getEditorComponent().addFocusListener(new LabeledChoiceField_focusAdapter(this));
		}
		if (dims != null) {
			setPreferredSize(dims);
		}
		// Width may grow without limit while height is held at the preferred height. That height
		// is read after dims is applied.
		setMaximumSize(new Dimension(65535, getPreferredSize().height));
	}

	void jbInit() throws Exception {
		setLayout(gridLayout);
		// jbInit clears the label, and the constructor sets the real text afterwards.
		label.setText("");
		label.addMouseListener(new LabeledChoiceField_label_mouseAdapter(this));
		setBorder(normalBorder);
		comboBox.addFocusListener(new LabeledChoiceField_focusAdapter(this));

		add(label, null);
		add(comboBox, null);
	}

	public JLabel getLabel() {
		return label;
	}

	public JComboBox getComboBox() {
		return comboBox;
	}

	/**
	 * Returns null when nothing is selected, for example when the box has no items.
	 */
	public String getText() {
		Object selected = comboBox.getSelectedItem();
		return selected == null ? null : selected.toString();
	}

	/**
	 * Adds an item without duplicates and selects it; a null item is ignored. With items [a, b],
	 * addChoice("b") selects index 1, while addChoice("c") gives [c, a, b] with index 0 selected.
	 * Matching compares each item's toString with equals.
	 */
	public void addChoice(String item) {
		int ipos, nitems;
		if (item == null) return;
		nitems = comboBox.getItemCount();
		for (ipos = 0; ipos < nitems; ipos++) {
			if (item.equals(comboBox.getItemAt(ipos).toString())) {
				comboBox.setSelectedIndex(ipos);
				return;
			}
		}
		comboBox.insertItemAt(item, 0);
		comboBox.setSelectedIndex(0);
	}

	public void setFocusColor(Color focusColor) {
		// Replaces the shared focus border with a line border that is one pixel wide, unlike the
		// two-pixel default.
		focusBorder = BorderFactory.createLineBorder(focusColor);
	}

	public void setBorders(Border normalBorder, Border focusBorder) {
		LabeledChoiceField.normalBorder = normalBorder;
		LabeledChoiceField.focusBorder = focusBorder;
		setBorder(normalBorder);
	}

	void comboBox_focusGained(FocusEvent e) {
		setBorder(focusBorder);
	}

	void comboBox_focusLost(FocusEvent e) {
		setBorder(normalBorder);
	}

	void label_mouseClicked(MouseEvent e) {
		comboBox.requestFocus();
	}

	/**
	 * Only the label gets the tooltip; the panel itself gets none.
	 */
	public void setToolTipText(String toolTipText) {
		label.setToolTipText(toolTipText);
	}
}
