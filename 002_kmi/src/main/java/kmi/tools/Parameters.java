package kmi.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * A set of named text values, kept in the order they were first set. Typed getters return the
 * given default when a key is absent or its text is no number.
 */
public class Parameters {

	protected LinkedHashMap _values = new LinkedHashMap();

	/** The value of key, or null when it is absent. */
	public String getValue(String key) {
		return (String)_values.get(key);
	}

	/** The value of key, or dflt when it is absent. */
	public String getValue(String key, String dflt) {
		String v = getValue(key);
		return v == null ? dflt : v;
	}

	/** Sets key to value; a null value removes the key. */
	public void setValue(String key, String value) {
		if (value == null)
			_values.remove(key);
		else
			_values.put(key, value);
	}

	public int getInt(String key, int dflt) {
		return (int)getLong(key, dflt);
	}

	public long getLong(String key, long dflt) {
		String v = getValue(key);
		if (v == null)
			return dflt;
		try {
			return Long.parseLong(v.trim());
		}
		catch (NumberFormatException e) {
			return (long)getDouble(key, dflt);
		}
	}

	public double getDouble(String key, double dflt) {
		String v = getValue(key);
		if (v == null)
			return dflt;
		try {
			return Double.parseDouble(v.trim());
		}
		catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** true when the value is "true" (any case), dflt when the key is absent. */
	public boolean getBoolean(String key, boolean dflt) {
		String v = getValue(key);
		if (v == null)
			return dflt;
		return v.trim().equalsIgnoreCase("true");
	}

	/** The keys, in the order they were first set. */
	public Enumeration getTags() {
		return Collections.enumeration(new ArrayList(_values.keySet()));
	}

	/** The number of keys. */
	public int size() {
		return _values.size();
	}

	/** Sets every value of other here. */
	public void load(Parameters other) {
		Enumeration e = other.getTags();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			setValue(key, other.getValue(key));
		}
	}

	/** All entries as "key=value", in order, joined by ", ". */
	public String toString() {
		return toSingleLine(", ");
	}

	/** All entries as "key=value", in order, joined by sep. */
	public String toSingleLine(String sep) {
		StringBuffer sb = new StringBuffer();
		Enumeration e = getTags();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			sb.append(key).append('=').append(getValue(key));
			if (e.hasMoreElements())
				sb.append(sep);
		}
		return sb.toString();
	}
}
