package kmi.parameditor;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JCheckBox;

import kmi.tools.Parameters;

//------------------------------------------------------------------------------
//  Module:  BoolParamWidget.class
//
//  Description:
//  Yes/no parameter widget: a check box, whose value is "true" or "false".
//
//------------------------------------------------------------------------------
//
public class BoolParamWidget extends ParamWidget {

	//--------------------------------------------------------------------------
	// Method:  init()
	//
	public void init(Parameters cfgBlk, Parameters values, Frame parent) {

		// A stored value takes priority over the block's Default.
		String value = initRow(cfgBlk, values, parent);

	    JCheckBox box = new JCheckBox();
	    box.setSelected(value != null && value.trim().equalsIgnoreCase("true"));
	    setComponent(box);
	}

    //--------------------------------------------------------------------------
    // Method:  getCurrentVal()
    //
	// Returns:
	// 		"true" when checked, otherwise "false".
    //
    public String getCurrentVal() {
		return ((JCheckBox)getComponent()).isSelected() ? "true" : "false";
    }

    public boolean isValidContent(Component parent) {
		return true;
    }
}
