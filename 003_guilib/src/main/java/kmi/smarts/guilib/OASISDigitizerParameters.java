/*
 * Holds the display settings for one named digitizer status row and turns a raw string value into
 * the row's display text, background color and font color. The _type constant picks the branch in
 * format, color and fontColor. The limits and the alert mask are the shared state those branches
 * compare against. Limits and mask move in and out as strings: the setters parse them with
 * kmi.tools.Misc helpers, and the mask getter renders it through toHex with width 4. A null value
 * gives empty text, a gray background and black font.
 */
package kmi.smarts.guilib;

import java.awt.Color;

public class OASISDigitizerParameters {
	String _keyname; // keyname
	String _title; // text to use as the long display name
	int _enabled; // display this row? (0 = no, else yes)
	String _tooltip; // tooltip de jour
	/**
	 * Holds one of the six constants below; any other value makes format return empty text and
	 * color return gray.
	 */
	int _type; // display type and "health"

	double _highLimit; // for numeric data, max value for Okay state
	double _lowLimit; // for numeric and free space data, min value for Okay state
	//for flags data, bitmask of alert if bit on
	int _alerts;

	public static final int TEXT = 0;
	public static final int NUMERIC = 1;
	public static final int BATTERY = 2;
	public static final int FREESPACE = 3;
	public static final int TIME = 4;
	public static final int FLAGS = 5;

	/**
	 * A new row starts disabled and of TEXT type, with its title equal to the keyname, both limits
	 * at 0.0 and an empty alert mask.
	 */
	public OASISDigitizerParameters(String keyname) {
		_keyname = keyname;
		_title = keyname;
		_enabled = 0;
		_tooltip = "";
		_type = TEXT;
		_highLimit = 0.0;
		_lowLimit = 0.0;
		_alerts = 0;
	}

	public String getKeyname() {
		return _keyname;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public int getEnable() {
		return _enabled;
	}

	public void setEnable(int enable) {
		_enabled = enable;
	}

	public String getTooltip() {
		return _tooltip;
	}

	public void setTooltip(String tooltip) {
		_tooltip = tooltip;
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		_type = type;
	}

	public String getHighLimit() {
		return "" + _highLimit;
	}

	public void setHighLimit(String value) {
		_highLimit = kmi.tools.Misc.atod(value);
	}

	public String getLowLimit() {
		return "" + _lowLimit;
	}

	public void setLowLimit(String value) {
		_lowLimit = kmi.tools.Misc.atod(value);
	}

	public String getAlerts() {
		return kmi.tools.Misc.toHex(_alerts, 4);
	}

	public void setAlerts(String value) {
		_alerts = kmi.tools.Misc.htoi(value);
	}

	public String format(String value) {
		String r = "";

		if (value == null)
			return r;

		switch (_type) {
		case TEXT:
			r = value;
			break;
		case NUMERIC:
			r = value;
			break;
		case BATTERY:
			if (kmi.tools.Misc.atod(value) <= 0)
				r = "Charging";
			else
				r = value;
			break;
		case FREESPACE:
			// The raw value is parsed as a long byte count before it is scaled into a size string.
			r = displaySize(kmi.tools.Misc.atol(value));
			break;
		case TIME:
			r = convertTime(kmi.tools.Misc.atol(value), false);
			break;
		case FLAGS:
			// Only bits set in _alerts count: with mask 4 and a value whose parsed bits are 3, 3 &
			// 4 = 0, so OK is shown.
			if ((kmi.tools.Misc.htoi(value) & _alerts) == 0) {
				r = "OK";
			} else
				r = value;
			break;
		}
		return r;
	}

	public Color color(String value) {
		Color r = Color.gray;

		if (value == null)
			return r;

		switch (_type) {
		case TEXT:
			return Color.white;
		case TIME:
			return Color.white;
		case NUMERIC:
			// Values outside the inclusive range from _lowLimit to _highLimit are red; with both
			// limits left at 0.0, any nonzero value is red.
			if (kmi.tools.Misc.atod(value) < _lowLimit
					|| kmi.tools.Misc.atod(value) > _highLimit)
				r = Color.red;
			else
				r = Color.green;
			break;
		case BATTERY:
			// Zero or below, which format shows as Charging, is green; any positive reading is
			// red.
			if (kmi.tools.Misc.atod(value) <= 0)
				r = Color.green;
			else
				r = Color.red;
			break;
		case FREESPACE:
			// Compares the raw number, not the rounded size, and only against _lowLimit.
			if (kmi.tools.Misc.atod(value) < _lowLimit)
				r = Color.red;
			else
				r = Color.green;
			break;
		case FLAGS:
			if ((kmi.tools.Misc.htoi(value) & _alerts) != 0) {
				r = Color.red;
			} else
				r = Color.green;
			break;
		}
		return r;
	}

	/**
	 * Mirrors color case by case: white text on red backgrounds, black text on green, white or
	 * gray ones.
	 */
	public java.awt.Color fontColor(String value) {
		Color r;

		if (value == null)
			return Color.black;

		switch (_type) {
		case TEXT:
			return Color.black;
		case TIME:
			return Color.black;
		case NUMERIC:
			if (kmi.tools.Misc.atod(value) < _lowLimit
					|| kmi.tools.Misc.atod(value) > _highLimit)
				r = Color.white;
			else
				r = Color.black;
			break;
		case BATTERY:
			if (kmi.tools.Misc.atod(value) <= 0)
				r = Color.black;
			else
				r = Color.white;
			break;
		case FREESPACE:
			if (kmi.tools.Misc.atod(value) < _lowLimit)
				r = Color.white;
			else
				r = Color.black;
			break;
		case FLAGS:
			if ((kmi.tools.Misc.htoi(value) & _alerts) != 0) {
				r = Color.white;
			} else
				r = Color.black;
			break;
		default:
			r = Color.black;
			break;
		}

		return r;
	}

	/**
	 * Divides by 1024 with rounding at least once, so the output never uses the B suffix. For
	 * example, 1500000 becomes 1465, which is still 1024 or more, then (1465+512)/1024 = 1, giving
	 * "1 MB FREE".
	 */
	String displaySize(long s) {
		StringBuffer sb = new StringBuffer();
		String[] suffix = { "B", "KB", "MB", "GB", "TB" };
		int i = 0; // start at bytes

		do {
			s = (s + 512) / 1024;
			i++;
		} while (s >= 1024);

		sb.append("" + s + " " + suffix[i] + " FREE");
		return sb.toString();
	}

	/**
	 * A time of zero prints None; format always passes false, so a GMTCalendar is built. The
	 * output pattern is "Mon D, YYYY  HH:MM:SS.mmm", with zero-padded clock fields.
	 */
	private String convertTime(long time, boolean local) {
		if (time == 0)
			return "None";

		java.util.GregorianCalendar cal = local ? new kmi.tools.LocalCalendar(
				time) : new kmi.tools.GMTCalendar(time);
		String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
		StringBuffer sb = new StringBuffer();
		// MONTH is zero-based, and each abbreviation takes three characters, so month 3 selects
		// substring 9 to 12, "Apr".
		int i = cal.get(java.util.Calendar.MONTH) * 3;

		sb.append(months.substring(i, i + 3));
		sb.append(" " + cal.get(java.util.Calendar.DAY_OF_MONTH));
		sb.append(", " + cal.get(java.util.Calendar.YEAR));
		sb.append("  " + kmi.tools.Misc.itoa(cal.get(java.util.Calendar.HOUR_OF_DAY), 2));
		sb.append(":" + kmi.tools.Misc.itoa(cal.get(java.util.Calendar.MINUTE), 2));
		sb.append(":" + kmi.tools.Misc.itoa(cal.get(java.util.Calendar.SECOND), 2));
		sb.append("." + kmi.tools.Misc.itoa(cal.get(java.util.Calendar.MILLISECOND), 3));
		return sb.toString();
	}
}
