package kmi.tools;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/** A calendar in this host's time zone, with the text forms the programs print. */
public class LocalCalendar extends GregorianCalendar {

	/** Now. */
	public LocalCalendar() {}

	/** The instant ms milliseconds after 1970-01-01 00:00 UTC. */
	public LocalCalendar(long ms) {
		setTimeInMillis(ms);
	}

	protected String format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(getTimeZone());
		return f.format(getTime());
	}

	/** "MM/dd/yyyy HH:mm:ss". */
	public String toUSAString() {
		return format("MM/dd/yyyy HH:mm:ss");
	}

	/** "MM/dd/yyyy HH:mm:ss", as the reports print it. */
	public String toString() {
		return toUSAString();
	}

	/** "MM/dd/yyyy". */
	public String toShortUSAString() {
		return format("MM/dd/yyyy");
	}

	/** "MM/dd/yy HH:mm:ss". */
	public String toShortString() {
		return format("MM/dd/yy HH:mm:ss");
	}

	/** "yyyyMMdd_HHmmss", for file and folder names. */
	public String toFileName() {
		return format("yyyyMMdd_HHmmss");
	}

	/** "yyyyMMdd". */
	public String toShortFileName() {
		return format("yyyyMMdd");
	}

	/** The offset of the time zone from UTC in ms at this instant, summer time included. */
	public long getTimeZoneOffset() {
		return getTimeZone().getOffset(getTimeInMillis());
	}
}
