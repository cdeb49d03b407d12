package kmi.parameditor;

import java.awt.Component;
import java.awt.Frame;

import kmi.tools.Parameters;

//------------------------------------------------------------------------------
//  Module:  TitleParamWidget.class
//
//  Description:
//  Separator row: shows its Prompt only and holds no value (it has no Name,
//  so the editor writes nothing for it).
//
//------------------------------------------------------------------------------
//
public class TitleParamWidget extends ParamWidget {

	public void init(Parameters cfgBlk, Parameters values, Frame parent) {
		initRow(cfgBlk, values, parent);
	}

    public String getCurrentVal() {
		return "";
    }

    public boolean isValidContent(Component parent) {
		return true;
    }
}
