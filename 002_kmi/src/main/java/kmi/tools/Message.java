package kmi.tools;

import java.util.Vector;

/** An ordered list of arguments; the order fixes each value's position in the message. */
public class Message {

	private Vector _args = new Vector();

	public void appendArg(String s) {
		_args.addElement(s);
	}

	public void appendArg(int v) {
		_args.addElement(new Integer(v));
	}

	public void appendArg(long v) {
		_args.addElement(new Long(v));
	}

	public void appendArg(float v) {
		_args.addElement(new Float(v));
	}

	public void appendArg(boolean v) {
		_args.addElement(Boolean.valueOf(v));
	}
}
