package kmi.parameditor;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComboBox;

import kmi.tools.Parameters;

//------------------------------------------------------------------------------
//  Module:  ChoiceParamWidget.class
//
//  Description:
//  Drop-down list parameter widget. The value is one of the entries.
//
//	Choices=entry~entry~...
//
//------------------------------------------------------------------------------
//
public class ChoiceParamWidget extends ParamWidget {

	//--------------------------------------------------------------------------
	// Method:  init()
	//
	public void init(Parameters cfgBlk, Parameters values, Frame parent) {

		// A stored value takes priority over the block's Default.
		String value = initRow(cfgBlk, values, parent);

	    JComboBox box = new JComboBox(cfgBlk.getValue("Choices", "").split("~"));
	    box.setFont(StringParamWidget._textFont);
	    // A value that is not listed leaves nothing selected, and an empty value is given back.
	    box.setSelectedIndex(-1);
	    box.setSelectedItem(value);
	    setComponent(box);
	}

    //--------------------------------------------------------------------------
    // Method:  getCurrentVal()
    //
	// Returns:
	// 		The entry selected.
    //
    public String getCurrentVal() {
		Object sel = ((JComboBox)getComponent()).getSelectedItem();
		return sel == null ? "" : sel.toString();
    }

    //--------------------------------------------------------------------------
    // Method:  isValidContent()
    //
	// Description:
	//		Only listed entries can be selected.
	//
    public boolean isValidContent(Component parent) {
		return true;
    }
}
