/*
 * Routes program messages through three static handlers shared by every caller; setting a handler
 * to null brings back console output. Warnings share the error handler, prefixed with "Warning: ",
 * while log and debug skip the handlers and print to System.out.
 */
package kmi.tools;

/**
 * The program's message sink. Errors and warnings go to System.err, the rest to System.out,
 * unless a handler has been set for error, info or status messages.
 */
public final class UserMsg {

	private static StringCallback _errorHandler = null;
	private static StringCallback _infoHandler = null;
	private static StringCallback _statusHandler = null;

	private UserMsg() {}

	public static void setErrorHandler(StringCallback h) {
		_errorHandler = h;
	}

	public static void setInfoHandler(StringCallback h) {
		_infoHandler = h;
	}

	public static void setStatusHandler(StringCallback h) {
		_statusHandler = h;
	}

	public static void error(String msg) {
		send(_errorHandler, msg, true);
	}

	/**
	 * Sends e.toString(), the class name and message, with no stack trace; debug(Exception) prints
	 * the trace instead.
	 */
	public static void error(Exception e) {
		error(e.toString());
	}

	public static void warning(String msg) {
		send(_errorHandler, "Warning: " + msg, true);
	}

	public static void info(String msg) {
		send(_infoHandler, msg, false);
	}

	public static void status(String msg) {
		send(_statusHandler, msg, false);
	}

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void debug(String msg) {
		System.out.println(msg);
	}

	public static void debug(Exception e) {
		e.printStackTrace(System.out);
	}

	/**
	 * A set handler gets the message in place of the console; the error flag chooses System.err
	 * over System.out only when h is null.
	 */
	private static void send(StringCallback h, String msg, boolean error) {
		if (h != null)
			h.handle(msg);
		else if (error)
			System.err.println(msg);
		else
			System.out.println(msg);
	}
}
