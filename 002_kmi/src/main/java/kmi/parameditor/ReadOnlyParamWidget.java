package kmi.parameditor;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JTextField;

import kmi.tools.Parameters;

//------------------------------------------------------------------------------
//  Module:  ReadOnlyParamWidget.class
//
//  Description:
//  Shows a parameter's value in a text field that can't be edited; the value
//  is given back unchanged.
//
//------------------------------------------------------------------------------
//
public class ReadOnlyParamWidget extends ParamWidget {

	//--------------------------------------------------------------------------
	// Method:  init()
	//
	public void init(Parameters cfgBlk, Parameters values, Frame parent) {

		// A stored value takes priority over the block's Default.
		String value = initRow(cfgBlk, values, parent);

	    JTextField txtField = new JTextField();
	    txtField.setFont(StringParamWidget._textFont);
	    txtField.setText(value);
	    txtField.setEditable(false);
	    setComponent(txtField);
	}

    public String getCurrentVal() {
		return ((JTextField)getComponent()).getText();
    }

    public boolean isValidContent(Component parent) {
		return true;
    }
}
