package kmi.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

// QTestUnit
//
// Class to hold data about a single test unit on the test bench
//
class QTestUnit {
	
	// Static Data
	//
	// Number of test units
	static int _count;

	// Vector of all test units
	static Vector _units;

	// Bench frame holding the shared sockets and results
	static Q8BenchFrame _stf;

	// Per test unit data
	
	// Serial number
	String _sn;
	
	// ESN
	String _esn;
	
	// Address of the unit
	String _eth1;
	
	// Error
	String _error;
	
	// Warning
	String _warning;
	
	// Failure time
	long _failureTime;
	
	// true Test in progress
	boolean _testInProgress;
	
	// Set when digitizer commands are run
	boolean _digitizerTests;
	
	int _testCounter;

	// Initialise static data
	public static void init(Q8BenchFrame stf) {
		// Must run before the first constructor, which adds to _units. Calling it again drops
		// every existing unit.
		_count = 0;
		_units = new Vector();
		_stf = stf;
	}
	
	// Constructor
	//
	QTestUnit() {
		
		// Addd to global list of test units
		_units.add(this);

		// Initialise data
		_eth1 = "NONE";
		
		_sn = "NONE";
		
		_esn = "NONE";
		
		// Error string
		_error = null;
		
		_warning = null;
		
		_failureTime = 0;
		
		// true Test in progress
		_testInProgress = false;
		
		_digitizerTests = false;
		
		// Counts units built since init, matching the size of _units.
		_count++;

	}
	
	//	Set eth1 number
	//
	void setEth1(String eth1) {
		_eth1 = eth1;
	}
	
	//	Set serial number
	//
	void setSN(String sn) {
		_sn = sn;
	}
	
	//	Set ESN
	//
	void setESN(String esn) {
		_esn = esn;
	}
	
	//	Set error string
	//		If error is not null store failure time
	//
	void setError(String error) {
		// Failure time is in ms since the epoch. Clearing the error also resets it to 0.
		_error = error;
		if (_error != null) {
			_failureTime = System.currentTimeMillis();
		} else {
			_failureTime = 0;
		}
	}
	
	//	Set warning string
	//
	void setWarning(String warning) {
		
		// Second warning concatenate
		if (warning != null && _warning != null) {
			
			// New warning is old one followed by new warning
			warning = _warning + "\r\n" + warning;
		}
		
		// Store modified warning
		_warning = warning;
	}

	//	Get the eth1 of a particular test unit
	//		index, 0 first, 1 second etc
	public static String getEth1(int index) {
		if (index >= _units.size())
			return null;

		return ((QTestUnit)_units.get(index))._eth1;
	}
	
	//	Get the sn of a particular test unit
	//		index, 0 first, 1 second etc
	public static String getSN(int index) {
		if (index >= _units.size())
			return null;

		return ((QTestUnit)_units.get(index))._sn;
	}
	
	//	Get the esn of a particular test unit
	//		index, 0 first, 1 second etc
	public static String getESN(int index) {
		if (index >= _units.size())
			return null;

		return ((QTestUnit)_units.get(index))._esn;
	}
	
	// See if already have a test unit with serial number sn
	// Assumes would be unique
	//
	static QTestUnit exists(String sn) {
		for (int i=0; i<_units.size(); i++) {
			// The first unit with a matching serial number wins. Units never given one match
			// "NONE".
			if (getSN(i).equals(sn))
				return (QTestUnit)_units.get(i);
		}
		
		return null;
	}
	
	// Run an LBB command on this tester
	//
	static boolean lbbCommand(int tester, String command) {
		// tester must be an existing index, since getUnit gives null past the end.
		return getUnit(tester).runLBBCommand(command);
	}
	
	// Get the LBB status parameters held by the bench frame
	//
	public static Parameters lbbStatus() {
		return _stf._lbbStatus;
	}

	//	Run a command on the board under test
	//		tester, 0 fist, 1 second etc.
	static boolean wsCommand(int tester, String command) {
		return getUnit(tester).runWSCommand(command);
	}
	
	//	Run a request and return response
	//		tester, 0 fist, 1 second etc.
	//		command to send
	public static boolean wsRequest(int tester, String command, long timeout) {
		// Only the presence of a response is checked, not the worker's result.
		if (getUnit(tester).runWSRequest(command, timeout) == null)
			return false;
		
		return true;
	}

	// See if a test is in progress
	public static boolean testInProgress(int tester) {
		
		// Ignore bogus tester number
		if (tester >= _units.size())
			return false;
		
		return ((QTestUnit)_units.get(tester))._testInProgress;
	}
	
	// Abort a test
	public static void abortTest(int tester) {
		
		// Ignore bogus tester number
		if (tester >= _units.size())
			return;
		
		((QTestUnit)_units.get(tester))._testInProgress = false;
	}
	
	// Get reference to a test unit
	public static QTestUnit getUnit(int index) {
		if (index >= _units.size())
			return null;
		
		return (QTestUnit)_units.get(index);
	}
	
	// Get reference to a test units error
	public static String getError(int index) {
		if (index >= _units.size())
			return null;
		
		return ((QTestUnit)_units.get(index))._error;
	}
	
	// Get reference to a test units warning
	public static String getWarning(int index) {
		if (index >= _units.size())
			return null;
		
		return ((QTestUnit)_units.get(index))._warning;
	}
	
	//	Get warning string
	//
	public String getWarning() {
		return _warning;
	}
	
	// Get failure time of a test unit
	public static long getFailureTime(int index) {
		if (index >= _units.size())
			return 0;
		
		return ((QTestUnit)_units.get(index))._failureTime;
	}
	
	// Get number of test units
	static int count() {
		return _count;
	}
	
	//	Send a command to test port on a test unit
	//		command to send
	boolean runWSCommand(String command) {

		// Set as soon as a board command is attempted, even if it later fails.
		_digitizerTests = true;
		
		
		WSCommandWorker cw = new WSCommandWorker(this, this, command);

		cw.start();
		
		// Blocks the caller, polling once a second, so completion may be seen up to a second late.
		while (!cw.completed()) {
			Misc.sleep(1000);
		}
		
		return cw.result();
	}

	
	//	Send a command on test port on a test unit, wait for the response and return the PLL error and VCO DAC word
	//		command to send
	//		timeout, time for command in milli sec
	boolean runWSCommandToGetPLLInfo(String command, long timeout) {

		// Results are left in the bench frame's PLL fields, not returned. They are cleared first
		// so values from an earlier command are not reported when the response lacks those lines.
		_digitizerTests = true;
		
		// Clear out response values
		_stf._pllErr = null;
		_stf._pllVCO = null;

		// New worker
		WSCommandWorker cw = new WSCommandWorker(this, this, command);
		cw.wantItAll(timeout);
		cw.start();
		
		// Wait for worker to finish
		while (!cw.completed()) {
			Misc.sleep(1000);
		}
		
		return cw.result();
	}
		
	//	Send a command on test port on a test unit, wait for the response and return the GPS serial number and type
	//		command to send
	//		timeout, time for command in milli sec
	boolean runWSCommandToGetGPSSN(String command, long timeout) {

		// Results are left in the bench frame's GPS fields. They are cleared first so values from
		// an earlier command are not reported when the response lacks those lines.
		_digitizerTests = true;
		
		// Clear out response values
		_stf._gpsSN = null;
		_stf._gpsType = null;

		// Send WS
		WSCommandWorker cw = new WSCommandWorker(this, this, command);
		cw.wantItAll(timeout);
		cw.start();
		
		// Wait for worker to finish
		while (!cw.completed())
			Misc.sleep(1000);
		
		return cw.result();
	}
	
	//	Send a command on test port on a test unit, wait for the response and return scale and offsets
	//		command to send
	//		timeout, time for command in milli sec
	boolean runWSCommandToGetXYZOffset(String command, long timeout) {

		// Scales and offsets are left in the bench frame, cleared first so stale values are not
		// reported when a line is missing.
		_digitizerTests = true;
		_stf._xOffset = null;
		_stf._xScale = null;
		_stf._yOffset = null;
		_stf._yScale = null;
		_stf._zOffset = null;
		_stf._zScale = null;

		// Send WS
		WSCommandWorker cw = new WSCommandWorker(this, this, command);
		cw.wantItAll(timeout);
		cw.start();
		
		while (!cw.completed()) {
			Misc.sleep(1000);
		}
		
		return cw.result();
	}
	
	//	Send a command to test port on a test unit, and wait for response
	//		command to send
	//		timeout time to wait for response in ms
	Parameters runWSRequest(String command, long timeout) {

		_digitizerTests = true;
		
		WSCommandWorker cw = new WSCommandWorker(this, this, command);

		cw.wantResponse(timeout);
		cw.start();
		
		while (!cw.completed()) {
			Misc.sleep(1000);
		}
		return cw.response();
	}

	//	Send a command to LBB port on a test unit
	//		command to send
	boolean runLBBCommand(String command) {

		_digitizerTests = true;
		 
		// Run the comamnd in a worker
		LBBCommandWorker cw = new LBBCommandWorker(this, this, command);
		cw.start();
		
		// Wiat for it to finuys
		while (!cw.completed()) {
			Misc.sleep(1000);
		}
		
		// Return result
		return cw.result();
	}

	//	Send a request to LBB port on a test unit, wait for response and return parameters
	//		command to send
	Parameters runLBBRequest(String command) {
		
		_digitizerTests = true;
		
		LBBCommandWorker cw = new LBBCommandWorker(this, this, command);

		// The response is built from key=value lines that arrive before PASS.
		cw.wantResponse();
		
		cw.start();

		while (!cw.completed())
			Misc.sleep(1000);
		
		return cw.response();
	}
	
	static class LBBCommandWorker extends Thread {
		QTestUnit _tu;
		String _command;
		boolean _result;
		volatile boolean _completed;
		int _timeout;
		
		boolean _wantResponse;
		
		Parameters _response;

		// Unit that created the worker
		private final QTestUnit _owner;

		// Constructor
		LBBCommandWorker(QTestUnit owner, QTestUnit tu, String command) {
			_owner = owner;
			// 4000 ms is allowed for the echo, then another 4000 ms from the echo for the
			// response.
			_timeout = 4000;
			_tu = tu;
			_command = command;
			_result = false;
			_completed = false;
			_wantResponse = false;
			_response = null;
		}

		// Set a flag indicating want a response to report
		public void wantResponse() {
			_wantResponse = true;
		}

		public void interrupt() {
			super.interrupt();
		}

		public void error(String err) {
			_tu.setError(err);
		}

		public void interactiveStatus(String what, String msg) {
			_stf.statusMsg(what + ": " + msg);
		}

		public boolean result() {
			return _result;
		}

		public Parameters response() {
			return _response;
		}

		public boolean completed() {
			return _completed;
		}
		
		String localerror;

		/**
		 * Reads one printable line from the LBB port. CR, '>' and a LF before any text are
		 * skipped, a LF after text ends the line, and other control bytes are dropped. Example:
		 * "\r\nPASS\r\n>" gives "PASS" and leaves '>' unread. When the deadline passes or the
		 * socket disconnects it returns whatever was collected, which may be empty. It returns
		 * null only at end of stream or when there is no input stream.
		 */
		public String getLine(SimpleSocket s, long to) throws IOException {
			int c = 0;
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			
			InputStream in = s.getInputStream();
			if (in == null)
				return null;
			
			// Read chars until timeout or end of line
			while (System.currentTimeMillis() < to && s.isConnected() && c != '\r' && c != '\n') {
				
				// New chars?
				if (in.available() > 0) {

					// Yes - read it
					c = in.read();
					// End of stream discards any partial line.
					if (c == -1)
						return null;
					
					// Ignore CR and prompt, a LF after text ends the line
					if (c == '\r' || c == '>')
						c = 0;
					else if (c == '\n' && sb.length() == 0)
						c = 0;
					else if (c >= ' ' && c <= '~')
						
						// Save valid char
						sb.append((char)(0xff & c));
				} else
					Misc.sleep(100);
			}
			
			return sb.toString();
		}

		public void debugLog(String msg, String a, String b) {
			DateFormat formatter;
			formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			formatter.format(new Date());
		}

		public void run() {
			
			// Snapshot taken once at the start. The wait below can only be cut short if a batch
			// test was already running when the worker began.
			boolean testRunning = false;
			
			// Check is still running test
			if (QTestUnit._stf._batchTestWorker != null)
				testRunning = QTestUnit._stf._batchTestWorker.isRunning();
			
			// Try this 5 times before giving up
			for (int retry = 0; retry < 5; retry++) {				
				
				String line;
				
				try {
					
					// Connect to tester
					if (_stf._lbbSocket == null) {
						// Created on first use with this unit's eth1 address and then reused by
						// every LBB worker until dropped, so it stays bound to the address it was
						// created with.
						_stf._lbbSocket = new SimpleSocket(_tu._eth1, 18801);
					}
					
					// Already connected?
					if (!_stf._lbbSocket.isConnected()) {
						
						// Let user know trying to connect 
						interactiveStatus(_tu._eth1, "LBB connect");
						
						// Try to connect
						System.out.println("Try connect: " + _command);
						_stf._lbbSocket.connect();
						System.out.println("Connected");
						
						// Send blank line for prompt
						OutputStream out = _stf._lbbSocket.getOutputStream();
						// A bare CR after connecting draws a prompt. The 200 ms pause lets it
						// arrive so the drain below discards it.
						out.write("\r".getBytes());
						out.flush();
						
						Misc.sleep(200);
					}
					
					// Discard any pending input
					int c = -1;
					// Drain bytes left over from earlier commands so they are not taken as this
					// command's echo.
					while (_stf._lbbSocket.getInputStream().available() > 0 && (c = _stf._lbbSocket.getInputStream().read()) != -1)
						;

					interactiveStatus(_tu._eth1, "Send " + _command);
					
					// Send command
					OutputStream out = _stf._lbbSocket.getOutputStream();
					out.write(_command.getBytes());
					out.write("\r".getBytes());
					out.flush();
					
					Misc.sleep(200);
					
					// Give the command some time
					long timeout = System.currentTimeMillis() + _timeout;
					
					// Get the command echo back
					line = getLine(_stf._lbbSocket, timeout);
					if (line != null) {
						
						System.out.println("LBB Command " + _command);
						// The echo must begin with the command in upper case. Any other first line
						// counts as no echo, drops the socket and uses up one of the five
						// attempts.
						if (line.startsWith(_command.toUpperCase())) {
							
							// Keep the echo for reporting
							String echo = line;
							
							// Give as long again to finish
							long rto = System.currentTimeMillis() + _timeout;
							boolean getMore = true;
							
							do {
								
								// Get line of response
								line = getLine(_stf._lbbSocket, rto);
								System.out.println("resp: " + line);
								if (line != null) {
									
									int n;

									// Trim off anything after the new line
									//
									n = line.indexOf('\n');
									if (n > 0)
										line = line.substring(0, n);
									
									// Got good response, no more after this
									if (line.startsWith("PASS")) {
										
										if (_wantResponse) {
											if (_response == null) {
												// A PASS with no key=value lines before it counts as
												// a failure when a response was wanted.
												localerror = "FAIL: No response";
											} else
												localerror = null;
										} else
											localerror = null;

										getMore = false;
									}
									
									// Log the error
									else if (line.startsWith("FAIL")) {
										System.out.println("Echo on fail: " + echo);
										
										// Store the failure line
										localerror = line;
										
										getMore = false;
									} else
										
										// Try to decode response
										if (_wantResponse) {
											
											if (_response == null)
												_response = new Parameters();
											
											// Exactly two tokens are needed. StringTokenizer skips
											// empty tokens, so "A=1" and "A==1" both store A to 1,
											// while "A=1=2" and "=1" fail.
											StringTokenizer st = new StringTokenizer(line, "=");
											if (st.countTokens() == 2)
												_response.setValue(st.nextToken(), st.nextToken());
											else {
												
												// Not a key=value pair, fail
												System.out.println("Odd response: " + line);
												// A line that is neither PASS, FAIL nor a single
												// key=value pair ends reading with an error.
												localerror = "FAIL: " + line;
												
												getMore = false;
											}
										} else {
											
											// No response wanted, done
											getMore = false;
										}
								} else
									
									// Give up after trying
									getMore = false;
							} while (getMore);
							
							// Check that we have if one was needed
							//
							if (_wantResponse && _response == null) {

								// No response, wait and retry
								for (long to = 0; to < 600; to++) {
									
									// Stop if the batch test was running and has ended
									if (testRunning) {
										// Returning here stores no error on the unit and skips the
										// GUI update.
										if (!QTestUnit._stf._batchTestWorker.isRunning()) {
											_result = false;
											_completed = true;
											return;
										}
									}
									
									// 600 sleeps of 100 ms wait about 60 s before the next
									// attempt.
									Misc.sleep(100);
								}
							} else
								break;
						} else {
							localerror = "No response to LBB command " + _command;
							System.err.println("Retry: " + localerror);
							
							Misc.sleep(1000);

							if (_stf._lbbSocket != null) {
								if (_stf._lbbSocket.isConnected()) {
									_stf._lbbSocket.disconnect();
									Misc.sleep(2000);
								}
								// Dropping the socket makes the next attempt create and connect a
								// new one.
								_stf._lbbSocket = null;
							}
						}
					} else {
						
						// No echo
						localerror = "No echo or LBB command " + _command;
						System.err.println("Retry: " + localerror);
						
						Misc.sleep(1000);
						if (_stf._lbbSocket != null) {
							if (_stf._lbbSocket.isConnected()) {
								_stf._lbbSocket.disconnect();
								Misc.sleep(2000);
							}
							_stf._lbbSocket = null;
						}
					}
				} catch(Exception e) {
					System.err.println("IO e: " + e.toString());
					
					localerror = _tu._eth1 + ": LBB connection cannot be made";
					
					// Drop the socket so the next try reconnects
					if (_stf._lbbSocket != null) {
						if (_stf._lbbSocket.isConnected()) {
							_stf._lbbSocket.disconnect();
							Misc.sleep(2000);
						}
						_stf._lbbSocket = null;
					}
				}
			}
			
			// Process any final result
			if (localerror != null) {
				
				// Report failure
				System.out.println("* LBB Error " + localerror);
				
				// Store error in test unit
				error(localerror);
				
				// localerror carries over between attempts and only a PASS line clears it, so the
				// last error left standing decides the result.
				_result = false;
			} else
				_result = true;
			
			
			// Update status
			QTestUnit._stf.updateGUIDisplay(QTestUnit._stf.jScrollPane1);
			
			// Set last, after result and error, because callers poll this flag and then read
			// result().
			_completed = true;
		}
	}
	
	static class WSCommandWorker extends Thread {
		QTestUnit _tu;
		String _command;
		boolean _result;
		volatile boolean _completed;
		long _shortTimeout;
		
		boolean _wantResponse;
		boolean _wantItAll;
		
		Parameters _response;

		// Unit that created the worker
		private final QTestUnit _owner;

		// Constructor
		WSCommandWorker(QTestUnit owner, QTestUnit tu, String command) {
			_owner = owner;
			// The default of 4000 ms is replaced by the timeout given to wantResponse or
			// wantItAll.
			_shortTimeout = 4000;
			_tu = tu;
			_command = command;
			_wantResponse = false;
			_wantItAll = false;
			_result = false;
			_completed = false;
			_response = null;
			_shortTimeout = 4000;
		}

		// Set a flag indicating want a response to report
		public void wantResponse(long timeout) {
			_wantResponse = true;
			_shortTimeout = timeout;
		}

		// Set a flag to read all response lines
		public void wantItAll(long timeout) {
			_wantItAll = true;
			_shortTimeout = timeout;
		}
		
		public void interrupt() {
			super.interrupt();
		}

		public void error(String err) {
			_tu.setError(err);
		}

		public void interactiveStatus(String what, String msg) {
			_stf.statusMsg(what + ": " + msg);
		}

		public boolean result() {
			return _result;
		}

		public Parameters response() {
			return _response;
		}

		public boolean completed() {
			return _completed;
		}

		/**
		 * Same as the LBB reader with CR and LF swapped. LF, '>' and a CR before any text are
		 * skipped, and a CR after text ends the line. Example: "\r\nPASS\r\n" gives "PASS" and
		 * leaves the last LF for the next call to skip.
		 */
		public String getLine(SimpleSocket s, long to) throws IOException {
			int c = 0;
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			
			InputStream in = s.getInputStream();
			if (in == null)
				return null;
			
			// Read chars until timeout or end of line
			while (System.currentTimeMillis() < to && s.isConnected() && c != '\r' && c != '\n') {
				
				// New chars?
				if (in.available() > 0) {

					// Yes - read it
					c = in.read();
					if (c == -1)
						return null;
					
					// Ignore LF and prompt, a CR after text ends the line
					if (c == '\n' || c == '>')
						c = 0;
					else if (c == '\r' && sb.length() == 0)
						c = 0;
					else if (c >= ' ' && c <= '~')
						
						// Save valid char
						sb.append((char)(0xff & c));
				} else
					Misc.sleep(100);
			}
			
			return sb.toString();
		}

		public void debugLog(String msg, String a, String b) {
			DateFormat formatter;
			formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			formatter.format(new Date());
		}
		
		String localerror;

		public void run() {
			
			boolean testRunning = false;
			
			// Check is still running test
			if (QTestUnit._stf._batchTestWorker != null)
				testRunning = QTestUnit._stf._batchTestWorker.isRunning();
			
			// Try this 5 times before giving up
			for (int retry = 0; retry < 5; retry++) {				
				
				String line;
				
				try {
					
					// Connect to tester
					if (_stf._wsSocket == null) {
						// Created on first use with this unit's eth1 address and then reused by
						// every WS worker until dropped, so it stays bound to the address it was
						// created with.
						_stf._wsSocket = new SimpleSocket(_tu._eth1, 18821);
					}
					
					// Already connected?
					if (!_stf._wsSocket.isConnected()) {
						
						// Let user know trying to connect 
						interactiveStatus(_tu._eth1, "WS connect");
						
						// Try to connect
						System.out.println("Try connect: " + _command);
						_stf._wsSocket.connect();
						System.out.println("Connected");
					}
					
					// Discard any pending input
					int c = -1;
					// Drain bytes left over from earlier commands so they are not taken as this
					// command's echo.
					while (_stf._wsSocket.getInputStream().available() > 0 && (c = _stf._wsSocket.getInputStream().read()) != -1)
						;

					interactiveStatus(_tu._eth1, "Send " + _command);
					
					// Send command
					OutputStream out = _stf._wsSocket.getOutputStream();
					out.write((_command + "\r").getBytes());
					out.flush();
					
					Misc.sleep(200);
					
					// REBOOT does not wait for an echo. It ends the attempts with no error, so it
					// is reported as success.
					if (_command.equalsIgnoreCase("REBOOT")) {
						localerror = null;
						_result = true;
						_completed = true;
						break;
					}
					
					// Give the command some time
					long timeout = System.currentTimeMillis() + _shortTimeout;
					
					// Get the command echo back
					line = getLine(_stf._wsSocket, timeout);
					if (line != null) {
						
						System.out.println("WS Command " + _command);
						if (line.startsWith(_command.toUpperCase())) {
							
							// Keep the echo for reporting
							String echo = line;
							
							// Give as long again to finish
							long rto = System.currentTimeMillis() + _shortTimeout;
							boolean getMore = true;
							
							do {
								
								// Get line of response
								line = getLine(_stf._wsSocket, rto);
								System.out.println("resp: " + line);
								// Every line read, including a null at the end, is left on the
								// bench frame.
								_stf._resp = line;
								if (line != null) {
									
									int n;

									// Trim off anything after the new line
									//
									n = line.indexOf('\n');
									if (n > 0)
										line = line.substring(0, n);
									
									// Got good response, no more after this
									if (line.startsWith("PASS")) {
										
										if (_wantResponse) {
											if (_response == null) {
												localerror = "FAIL: No response";
												
												getMore = false;
											} else
												localerror = null;
										} else
											localerror = null;
										
										// With wantItAll a PASS ends reading. Otherwise the check
										// after the branches ends it.
										if (_wantItAll)
											getMore = false;
									} else
										
									// Log the error
									if (line.startsWith("FAIL")) {
										System.out.println("Echo on fail: " + echo);
										
										// Store the failure line
										localerror = line;
										
										if (_wantItAll)
											getMore = false;
									} else
										
									// Try to decode response
									if (_wantResponse) {
										if (_response == null)
											_response = new Parameters();
										
										StringTokenizer st = new StringTokenizer(line, "=");
										if (st.countTokens() == 2) {
											
											// Store it and read the next line
											_response.setValue(st.nextToken(), st.nextToken());
											// continue goes to the loop test with getMore still
											// true. The next line is read and the stop after the
											// branches is skipped.
											continue;
										} else {
											
											// Not a key=value pair, fail
											System.out.println("Odd response: " + line);
											localerror = "FAIL: " + line;
											
											getMore = false;
										}
									} else 
										
									// Get all responses
									if (_wantItAll) {
										
										// Get serial number
										if (line.startsWith("S) ")) {
											// Keeps the last whitespace token, so "S) ab 123"
											// gives "123".
											StringTokenizer st = new StringTokenizer(line);
											String s = null;
											while (st.hasMoreTokens())
												s = st.nextToken();
											_stf._gpsSN = s;
										}
										
										// Get type
										if (line.startsWith("G) ")) {
											StringTokenizer st = new StringTokenizer(line);
											String s = null;
											while (st.hasMoreTokens())
												s = st.nextToken();
											_stf._gpsType = s;
										}
										
										String s1;
										String s2;
										
										// Get X offset
										// Get X scale
										if (line.startsWith("X) ")) {
											// Keeps the last two tokens split on spaces and
											// commas. "X) 1.5, -20" gives scale "1.5" and offset
											// "-20". A bare "X)" gives a null scale.
											StringTokenizer st = new StringTokenizer(line, " ,");
											s1 = null;
											s2 = null;
											while (st.hasMoreTokens()) {
												s1 = s2;
												s2 = st.nextToken();
											}
											_stf._xScale = s1;
											_stf._xOffset = s2;
										}
										
										// Get Y offset
										// Get Y scale
										if (line.startsWith("Y) ")) {
											StringTokenizer st = new StringTokenizer(line, " ,");
											s1 = null;
											s2 = null;
											while (st.hasMoreTokens()) {
												s1 = s2;
												s2 = st.nextToken();
											}
											_stf._yScale = s1;
											_stf._yOffset = s2;
										}
										
										// Get Z offset
										// Get Z scale
										if (line.startsWith("Z) ")) {
											StringTokenizer st = new StringTokenizer(line, " ,");
											s1 = null;
											s2 = null;
											while (st.hasMoreTokens()) {
												s1 = s2;
												s2 = st.nextToken();
											}
											_stf._zScale = s1;
											_stf._zOffset = s2;
										}
										// Get time error
										if (line.startsWith("Time Error=")) {
											// Keeps the text after the last '=', so "Time
											// Error=12" gives "12".
											StringTokenizer st = new StringTokenizer(line, "=");
											String s = null;
											while (st.hasMoreTokens())
												s = st.nextToken();
											_stf._pllErr = s;
										}
										// Get VCO control
										if (line.startsWith("VCO Control=")) {
											StringTokenizer st = new StringTokenizer(line, "=");
											String s = null;
											while (st.hasMoreTokens())
												s = st.nextToken();
											_stf._pllVCO = s;
										}
									}
									
									// Stop unless reading all lines before the deadline
									if (!_wantItAll || System.currentTimeMillis() >= rto)
										getMore = false;
								} else
									
									// Give up after trying
									getMore = false;
							} while (getMore);
							
							// Check that we have if one was needed
							//
							if (localerror != null && _wantResponse && _response == null) {

								// No response, wait and retry
								for (long to = 0; to < 600; to++) {
									
									// Stop if the batch test was running and has ended
									if (testRunning) {
										// Returning here stores no error on the unit, skips the
										// GUI update and discards any partial response.
										if (!QTestUnit._stf._batchTestWorker.isRunning()) {
											_result = false;
											_response = null;
											_completed = true;
											return;
										}
									}
									
									Misc.sleep(100);
								}
							} else
								break;
						} else {
							localerror = "No echo of WS command " + _command;
							System.err.println("Retry: " + localerror);
							
							Misc.sleep(1000);
							if (_stf._wsSocket != null) {
								if (_stf._wsSocket.isConnected()) {
									_stf._wsSocket.disconnect();
									Misc.sleep(2000);
								}
								// Dropping the socket makes the next attempt create and connect a
								// new one.
								_stf._wsSocket = null;
							}
						}
					} else {
						
						// No line received
						localerror = "No response to WS command " + _command;
						System.err.println("Retry: " + localerror);
						
						Misc.sleep(1000);
						if (_stf._wsSocket != null) {
							if (_stf._wsSocket.isConnected()) {
								_stf._wsSocket.disconnect();
								Misc.sleep(2000);
							}
							_stf._wsSocket = null;
						}
					}
				} catch(Exception e) {
					System.err.println("IO e: " + e.toString());
					
					localerror = _tu._eth1 + ": WS connection cannot be made";
					
					// Drop the socket so the next try reconnects
					if (_stf._wsSocket != null) {
						if (_stf._wsSocket.isConnected()) {
							_stf._wsSocket.disconnect();
							Misc.sleep(2000);
						}
						_stf._wsSocket = null;
					}
				}
			}
			
			// Process any final result
			if (localerror != null) {
				
				// Report failure
				System.out.println("* WS Error " + localerror);
				
				// Store error in test unit
				error(localerror);
				
				_result = false;
			} else
				_result = true;
			
			// Update status
			QTestUnit._stf.updateGUIDisplay(QTestUnit._stf.jScrollPane1);
			
			// Set last, after result and error, because callers poll this flag and then read
			// result().
			_completed = true;
		}
	}
}
