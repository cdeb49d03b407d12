package kmi.parameditor;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import kmi.tools.Misc;
import kmi.tools.Parameters;

//------------------------------------------------------------------------------
//  Module:  StringParamWidget.class
//
//  Description:
//  Single text entry parameter widget.
//
//	Validate=minLen, maxLen, minVal, maxVal, maxDecimalPlaces, case
//	 A numeric range check is done only when minVal < maxVal.
//	 case: 1 converts the entry to uppercase, 2 converts it to lowercase.
//
//------------------------------------------------------------------------------
//
public class StringParamWidget extends ParamWidget {
	
    //--------------------------------------------------------------------------
    // Global Variables
    //
    static Font _textFont = new Font("Dialog", 0, 14);
	
    //--------------------------------------------------------------------------
    // Member variables.
    //
    boolean _upperCaseConv = false;
    boolean _lowerCaseConv = false;
    int		_minLen = 0;
    int		_maxLen = 0;
    float	_minVal = (float)0;
    float	_maxVal = (float)0;
    int		_maxMantissa = 0;
    String 	_invalidMsg = null;

    
	//--------------------------------------------------------------------------
	// Method:  StringParamWidget()
	//
	public void StringParamWidget() {;}

    
	//--------------------------------------------------------------------------
	// Method:  init()
	//
	// Access:
	//		Public.
	//
	public void init(Parameters cfgBlk, Parameters values, Frame parent) {
		
		String validate;
		
	    setParentFrame(parent);
	    setKey(cfgBlk.getValue("Name"));
		setPrompt(cfgBlk.getValue("Prompt"));
		setHelp(cfgBlk.getValue("Help"));
		
		String tempDefaultVal = cfgBlk.getValue("Default");
		// A stored value takes priority over the block's Default. Since it also becomes the
		// default value, an invalid entry reverts to the last saved value.
		String value = values.getValue(getKey(), tempDefaultVal);
		setDefaultVal(value);
		
		validate = cfgBlk.getValue("Validate");
		
	    // Create a text field and add it to this window.
	    JTextField txtField2 = new JTextField();
	    txtField2.setFont(_textFont);
	    txtField2.setText(value);
	    setComponent(txtField2);
		
		
	    // Decode the validation settings.
		if(validate !=null) {
			 try {
				 // Tokens may be separated by commas or spaces. For example, "1,5,0,100,2,1" means
				 // length 1-5, range 0-100, up to 2 decimal places, and uppercase.
				 StringTokenizer st = new StringTokenizer(validate,", ");
				 String temp ="";
				 
				 _minLen 		= Misc.atoi(st.nextToken());
				 _maxLen 		= Misc.atoi(st.nextToken());
				 _minVal 		= (new Float(st.nextToken())).floatValue();
				 _maxVal 		= (new Float(st.nextToken())).floatValue();
				 _maxMantissa 	= Misc.atoi(st.nextToken());
				 // This is built only after five tokens parse. If parsing fails earlier, the
				 // fields already read keep their values and the message stays null.
				 _invalidMsg 	= getPrompt() + "\n\nInvalid entry.\n\nThe parameter must conform to the following criteria:\n"; 
				
				 if(_minVal < _maxVal) {
					 if(_maxMantissa > 0) {
						_invalidMsg += "Type:  Numeric\nRange:  "+ _minVal +" - "+ _maxVal +"\nDecimal Places:  "+ _maxMantissa +
									   "\nLength:  "+ _minLen +" - "+  _maxLen +" characters.";
					 } 
					 else
						_invalidMsg += "Type:  Numeric\nRange:  "+ (int)_minVal +" - "+ (int)_maxVal +"\nDecimal Places:  "+ _maxMantissa +
									   "\nLength:  "+ _minLen +" - "+  _maxLen +" characters.";
				 } 
				 else {
					_invalidMsg += "Type:  Alpha-Numeric\nLength:  "+ _minLen +" - "+  _maxLen +" characters.";
				 }
					
				// If there is no sixth token, nextToken throws and the catch below ends decoding
				// with no case conversion.
				temp = st.nextToken();
				if(temp != null)
					switch(Misc.atoi(temp)) {
						case 1: _upperCaseConv = true;
						case 2: _lowerCaseConv = true;
					}
			 }
			 catch(Exception e ) {}
		 }
	}


    //--------------------------------------------------------------------------
    // Method:  getCurrentVal()
    //
	// Returns:
	// 		String containing the current value in the wiget.
    //
    public String getCurrentVal() {
		return ((JTextField)getComponent()).getText();
    }
	
	
    //--------------------------------------------------------------------------
    // Method:  isValidContent()
    //
	// Access:
	//		Public.
	//
	// Description:
	//		Tests the current value for valid content.  
	//		If not accepted a message is shown to the user advising why, and
	//		the default value is restored to the parameter box that triggered the message.
	//
	// Returns:
	//		True if valid content found, false otherwise.
    //
    public boolean isValidContent(Component parent) {
			
		// Uppercase is tested first, so it applies even when both flags are set. The conversion is
		// written back to the field before validation.
		if(_upperCaseConv)
			((JTextField)getComponent()).setText((getCurrentVal()).toUpperCase());
		else
			if(_lowerCaseConv)
				((JTextField)getComponent()).setText((getCurrentVal()).toLowerCase());
		
		if(!validCheck()) {
			JTextField thisComp = (JTextField)getComponent();
			JOptionPane.showMessageDialog(parent, _invalidMsg, "Warning",JOptionPane.WARNING_MESSAGE);				
			thisComp.setText(getDefaultVal());
			
			return false;
		}
		
		return true;
    }
	
	
    //--------------------------------------------------------------------------
    // Method:  validCheck()
    //
	// Access:
	//		Private.
	//
	// Description:
	//		Tests the current value for valid content.  
	//
	// Returns:
	//		True if valid content found, false otherwise.
    //
    private boolean validCheck() {
		
		//Get the value set.
		String temp = getCurrentVal();
		
		// No validation settings were decoded, so any entry is accepted.
		if(_invalidMsg == null)
			return true;
		
		//Is it within the length parameters.
		if(temp.length() < _minLen)
			return false;
		if(temp.length() > _maxLen)
			return false;
		
		//Is it a range value and is it numeric.
		if(_minVal < _maxVal) {
			try {
				Float tempFloat = new Float(temp);
				if(tempFloat.isNaN() || temp.trim().matches(".*[fFdD]"))
					return false;
				
				//Is it between max and min?
				if(tempFloat.floatValue() < _minVal)
					return false;
				if(tempFloat.floatValue() > _maxVal)
					return false;

				// Example: "3.14" gives 2 and "5." gives 0. With no decimal places allowed, any
				// '.' at all is rejected.
				int mantissaLength = mantissaLen(temp); 
					
				//Is it within maximum decimal places.
				if(_maxMantissa > 0) {
					// It has decimal places, is it within tolerance.
					if(mantissaLength > _maxMantissa)
						return false;
					else
						return true;
				}
					
				// Does it comply with no decimal places.
				if(mantissaLength == -1)
					return true;
				else
					return false;
				
			}
			catch(Exception e) {
				// Wasn't numeric.
				return false;			
			}
		}
		
		//Alpha-numeric and within length	
		return true;
    }
	
	
    //--------------------------------------------------------------------------
    // Method:  mantissaLen()
    //
	// Access:
	//		Private.
	//
	// Description:
	//		If a decimal place is found the number of decimal places 
	//		are counted and returned.
	//
	// Returns:
	//		Count of decimal places.  -1 then signifies no decimal places are present and is valid.
    //
	private int mantissaLen(String number) {
		
		int mantissa = number.indexOf('.'); 
		
		if(mantissa == -1)
			return mantissa ;
		else {
			return number.length() - (mantissa+1);
		}
	}

}
