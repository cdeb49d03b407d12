package kmi.smarts.lib;

/**
 * Thrown by a module's onCreate when it can't start.
 */
public class SMARTSException extends Exception {
	public SMARTSException( String s) {
		super(s);
	}
}
