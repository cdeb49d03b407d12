package kmi.tools;

import java.util.TimeZone;

/** A LocalCalendar fixed to UTC. */
public class GMTCalendar extends LocalCalendar {

	/** Now. */
	public GMTCalendar() {
		this(System.currentTimeMillis());
	}

	/** The instant ms milliseconds after 1970-01-01 00:00 UTC. */
	public GMTCalendar(long ms) {
		setTimeZone(TimeZone.getTimeZone("GMT"));
		setTimeInMillis(ms);
	}
}
