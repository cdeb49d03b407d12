/*
 * Runs commands on a unit under test over two links: a serial cable for the LBB commands and a TCP
 * socket on port 9900 for the RH commands. It records an error, its failure time and accumulated
 * warnings for each unit. Each run method starts a worker thread and then polls the worker's
 * completed flag once a second, so the caller blocks while the worker drains input, sends the
 * command, checks the echo, reads result lines and retries up to five times. The serial port, the
 * socket and the parsed readings live on the static frame set by init, so init must run before any
 * command, and the static helpers go through PConfig._globalTestUnit rather than an instance.
 */
package kmi.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;

	class PTestUnit {
		/**
		 * Shared frame holding the LBB serial port, the RH socket, the status and the parsed
		 * readings; both workers read and replace its connections.
		 */
		static PConfig.PConfigFrame _stf;
		String _eth1;
		String _sn;
		String _error;
		String _warning;
		/**
		 * Milliseconds since the epoch at which the last non-null error was set, or 0 after the
		 * error is cleared.
		 */
		long _failureTime;
		boolean _testInProgress;
		boolean _digitizerTests;
		int _testCounter;
		
		public static void init(PConfig.PConfigFrame stf) {
			_stf = stf;
		}
		
		PTestUnit(String eth, String sn) {
			_eth1 = eth;
			_sn = sn;
			_error = null;
			_warning = null;
			_failureTime = 0l;
			_testInProgress = false;
			_digitizerTests = false;
		}
		
		void setEth1(String eth) {
			_eth1 = eth;
		}
		
		void setSN(String sn) {
			_sn = sn;
		}
		
		/**
		 * A null error clears the failure time to 0; any other value replaces the previous error
		 * and stamps the current time, so repeating an error moves the time forward.
		 */
		void setError(String error) {
			_error = error;
			if (_error != null) {
				_failureTime = System.currentTimeMillis();
			} else {
				_failureTime = 0l;
			}
		}
		
		/**
		 * Warnings accumulate rather than replace: setting "A" and then "B" leaves "A\r\nB", while
		 * null clears everything.
		 */
		void setWarning(String warning) {
			if (warning != null && _warning != null) {
				warning = _warning + "\r\n" + warning;
			}
			_warning = warning;
		}
		
		public String getEth1() {
			return _eth1;
		}
		
		public String getSN() {
			return _sn;
		}
		
		/**
		 * These static helpers ignore any instance and delegate to PConfig._globalTestUnit, which
		 * must already be set.
		 */
		static boolean lbbCommand(String command) {
			return PConfig._globalTestUnit.runLBBCommand(command);
		}
		
		static Parameters lbbRequest(String command) {
			return PConfig._globalTestUnit.runLBBRequest(command);
		}
		
		public static Parameters lbbStatus() {
			return _stf._lbbStatus;
		}
		
		static boolean rhCommand(String command) {
			return PConfig._globalTestUnit.runRHCommand(command);
		}
		
		/**
		 * Returns true only when the worker parsed at least one key=value pair; the pairs
		 * themselves are discarded.
		 */
		public static boolean rhRequest(String command, long timeout) {
			if (PConfig._globalTestUnit.runRHRequest(command, timeout) == null) {
				return false;
			}
			return true;
		}
		
		public boolean testInProgress() {
			return _testInProgress;
		}
		
		/**
		 * Only clears the flag; a worker already running is not stopped.
		 */
		public void abortTest() {
			_testInProgress = false;
		}
		
		public String getError() {
			return _error;
		}
		
		public String getWarning() {
			return _warning;
		}
		
		public long getFailureTime() {
			return _failureTime;
		}
		
		/**
		 * The worker sleeps at least 200 ms before finishing, so the first poll misses it and the
		 * call returns after about a second at the earliest.
		 */
		boolean runRHCommand(String command) {
		// Run the command in a separate worker thread and wait for it
			_digitizerTests = true;
			RHCommandWorker worker = new RHCommandWorker(this, command);
			worker.start();
			
			while (!worker.completed()) {
				Misc.sleep(1000l);
			}

			return worker.result();
		}
		
		/**
		 * Clears the PLL readings first, so a value still null on return means its line was not
		 * seen during this run; wantItAll makes the worker read past ordinary lines.
		 */
		boolean runRHCommandToGetPLLInfo(String command, long timeout) {
		// Run the command in a separate worker thread and wait for it
			_digitizerTests = true;
			_stf._pllErr = null;
			_stf._pllVCO = null;
			RHCommandWorker worker = new RHCommandWorker(this, command);
			worker.wantItAll(timeout);
			worker.start();
			
			while (!worker.completed()) {
				Misc.sleep(1000l);
			}

			return worker.result();
		}
		
		/**
		 * Same pattern as the PLL variant, clearing the GPS serial number and type before the
		 * worker fills them in.
		 */
		boolean runRHCommandToGetGPSSN(String command, long timeout) {
		// Run the command in a separate worker thread and wait for it
			_digitizerTests = true;
			_stf._gpsSN = null;
			_stf._gpsType = null;
			RHCommandWorker worker = new RHCommandWorker(this, command);
			worker.wantItAll(timeout);
			worker.start();
			
			while (!worker.completed()) {
				Misc.sleep(1000l);
			}

			return worker.result();
		}
		
		/**
		 * Clears all six axis values first; each axis is filled in only if its labelled line
		 * arrives before PASS, FAIL or the deadline.
		 */
		boolean runRHCommandToGetXYZOffset(String command, long timeout) {
		// Run the command in a separate worker thread and wait for it
			_digitizerTests = true;
			_stf._xOffset = null;
			_stf._xScale = null;
			_stf._yOffset = null;
			_stf._yScale = null;
			_stf._zOffset = null;
			_stf._zScale = null;
			RHCommandWorker worker = new RHCommandWorker(this, command);
			worker.wantItAll(timeout);
			worker.start();
			
			while (!worker.completed()) {
				Misc.sleep(1000l);
			}

			return worker.result();
		}
		
		/**
		 * Returns the parsed key=value pairs, or null when none were parsed; the timeout sets the
		 * worker's read deadline in milliseconds.
		 */
		Parameters runRHRequest(String command, long timeout) {
		// Run the command in a separate worker thread and wait for it
			_digitizerTests = true;
			RHCommandWorker worker = new RHCommandWorker(this, command);
			worker.wantResponse(timeout);
			worker.start();
			
			while (!worker.completed()) {
				Misc.sleep(1000l);
			}

			return worker.response();
		}
		
		/**
		 * The LBB worker always uses its fixed 4000 ms read deadline.
		 */
		boolean runLBBCommand(String command) {
		// Run the command in a separate worker thread and wait for it
			_digitizerTests = true;
			LBBCommandWorker worker = new LBBCommandWorker(this, this, command);
			worker.start();
			
			while (!worker.completed()) {
				Misc.sleep(1000l);
			}

			return worker.result();
		}
		
		Parameters runLBBRequest(String command) {
		// Run the command in a separate worker thread and wait for it
			_digitizerTests = true;
			LBBCommandWorker worker = new LBBCommandWorker(this, this, command);
			worker.wantResponse();
			worker.start();
			
			while (!worker.completed()) {
				Misc.sleep(1000l);
			}

			return worker.response();
		}
		
	// ---------- Command Worker Class
	static class LBBCommandWorker extends Thread {
		PTestUnit _tu;
		String _command;
		/**
		 * Milliseconds given to the echo read, and again as one shared deadline for all the lines
		 * that follow it.
		 */
		int _timeout;
		/**
		 * Last failure text; when the retry loop ends, null means success.
		 */
		String localerror;
		boolean _result;
		/**
		 * Written by the worker and polled from the caller's thread; it is set last, so the result
		 * and response are already in place when the caller sees it.
		 */
		volatile boolean _completed;
		boolean _wantResponse;
		Parameters _response;
		
		LBBCommandWorker(PTestUnit tuu, PTestUnit tu, String command) {
			_timeout = 4000;
			_tu = tu;
			_command = command;
			_result = false;
			_completed = false;
			_wantResponse = false;
			_response = null;
		}
		
		public void wantResponse() {
			_wantResponse = true;
		}
		
		public void interrupt() {
			super.interrupt();
		}
		
		public void error(String error) {
			_tu.setError(error);
		}
		
		public void interactiveStatus(String device, String status) {
			System.out.println(device + ": " + status);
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
		 * Reads bytes one at a time, checking availability and sleeping 100 ms when none are
		 * waiting, until a line feed ends a non-empty line, the deadline passes or the link drops.
		 * Carriage returns and '>' are discarded, a leading line feed is skipped and other
		 * non-printable bytes are dropped. For example, "\n>OK\r\n" yields "OK". It returns null
		 * for a missing stream or end of stream; on timeout it returns whatever text was gathered,
		 * possibly empty.
		 */
		public String getLine(DataConnection dc, long timeout) throws IOException
		{
			int c = 0;
			StringBuffer sb = new StringBuffer();
			String s = null;
			sb.setLength(0);
			InputStream li = dc.getInputStream();
	        if (li == null) {
	            return null;
	        }
	        
			while (System.currentTimeMillis() < timeout && dc.isConnected() && c != 0x0d && c != 0x0a) {
	            if (li.available() > 0) {
	                c = li.read();
	                if (c == -1) {
	                    return null;
	                }
	
	                // Resetting c to 0 keeps these bytes from ending the loop.
	                if (c == 0x0d || c == 0x3e) {
	                    c = 0;
	                } else if (c == 0x0a && sb.length() == 0) {
	                    c = 0;
	                } else {
	                    if (c >= 0x20 && c <= 0x7e) {
	                        sb.append((char) (c & 0xff));
	                    }
	                }
			} else {
	                Misc.sleep(100);
				}
			}
			s = sb.toString();
			return(s);
		}
		
		public void debugLog(String prefix, String response, String command) {
			DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			dateFormat.format(new Date());
		}
		
		public void run() {
			int rcount;
			String r;
			StringTokenizer st;
			
			rcount = 0;
			
			boolean overslept = false;
			
			// overslept is true only when the global unit has no recorded error as the worker
			// starts.
			if (PConfig._globalTestUnit.getError() == null) {
				overslept = PConfig._globalTestUnit.getError() == null;
			}
			
			while (rcount < 5) {
				try {
				// Send the command 
					if (_stf._lbbSerial == null) {
						_stf._lbbSerial = new SimpleSerialPort(_stf.findMeAComPort(_stf.lbbComPort, "LBB cable"), _stf.baudRate, "8N1S");
					}
				
				// Ignore some characters and flush
					if (!_stf._lbbSerial.isConnected()) {
						System.out.println("Try connect: " + _command);
						_stf._lbbSerial.connect();
						System.out.println("Connected");
						OutputStream outs = _stf._lbbSerial.getOutputStream();
						outs.write("\r".getBytes());
						outs.flush();
						Misc.sleep(200);
					}
	
					// Draining pending bytes keeps stale output from being read as this command's
					// echo.
					int chn = -1;
					while (_stf._lbbSerial.getInputStream().available() > 0) {
						chn = _stf._lbbSerial.getInputStream().read();
						if (chn == -1) {
							break;
						}
					}
				
					OutputStream outs = _stf._lbbSerial.getOutputStream();
					outs.write(_command.getBytes());
					outs.write("\r".getBytes());
					outs.flush();
					Misc.sleep(200);
					
				// Collect the response
					long timeout = System.currentTimeMillis() + _timeout;
					r = getLine(_stf._lbbSerial, timeout);
					if (r != null) {
						System.out.println("LBB Command " + _command);
	 					// The echo must start with the command in upper case; for example, "set x"
	 					// expects a line beginning "SET X".
	 					if (r.startsWith(_command.toUpperCase())) {
							String echo = r;
							timeout = System.currentTimeMillis() + _timeout;
							while(true) {
								r = getLine(_stf._lbbSerial, timeout);
								System.out.println("resp: " + r);
	
								if (r == null) {
									break;
								}
								chn = r.indexOf((char)0x0a);
								if (chn > 0) {
									r = r.substring(0, chn);
								}
								// PASS succeeds unless a response was wanted and no pair was
								// parsed. FAIL keeps its own line as the error. With no response
								// wanted, any other line ends the read and leaves localerror as it
								// was.
								if (r.startsWith("PASS")) {
									if (_wantResponse && _response == null) {
										localerror = "FAIL: No response";
									} else {
										localerror = null;
									}
									break;
								} else if (r.startsWith("FAIL")) {
									System.out.println("Echo on fail: " + echo);
									localerror = r;
									break;
								} else {
									if (!_wantResponse) {
										break;
									}
									if (_response == null) {
										_response = new Parameters();
									}
									
									// A response line must split into exactly two tokens on '=':
									// "VOLT=12" stores VOLT as 12, while "A=B=C" fails.
									st = new StringTokenizer(r, "=");
									if (st.countTokens() != 2) {
										System.out.println("Odd response: " + r);
										localerror = "FAIL: " + r;
										break;
									}
									_response.setValue(st.nextToken(), st.nextToken());
								}
							}
							// When a response was wanted but none was parsed, the worker waits up
							// to 600 × 100 ms = 60 s, ending early with a false result if the
							// global unit still has no error and overslept is set; otherwise it
							// tries again. Any other outcome leaves the loop.
							if (_wantResponse && _response == null) {
								chn = 0;
								while (chn < 600) {
									if (overslept && PConfig._globalTestUnit.getError() == null) {
										_result = false;
										_completed = true;
										return;
									}
									Misc.sleep(100);		
									chn++;
								}
							} else {
								break;
							}
							rcount++;
						} else {
							localerror = "No response to LBB command " + _command;
							System.err.println("Retry: " + localerror);
							rcount++;
							Misc.sleep(1000);
							if (_stf._lbbSerial != null) {
								if (_stf._lbbSerial.isConnected()) {
									_stf._lbbSerial.disconnect();
									Misc.sleep(2000);
								}
								_stf._lbbSerial = null;
							}
						}
					} else {
						localerror = "No echo or LBB command " + _command;
						System.err.println("Retry: " + localerror);
						rcount++;
						Misc.sleep(1000);
						if (_stf._lbbSerial != null) {
							if (_stf._lbbSerial.isConnected()) {
								_stf._lbbSerial.disconnect();
								Misc.sleep(2000);
							}
							_stf._lbbSerial = null;
						}
					}
				} catch (Exception e) {
					System.err.println("IO e: " + e.toString());
					localerror = _tu._eth1 + ": LBB connection cannot be made";
					rcount++;
					if (_stf._lbbSerial != null) {
						if (_stf._lbbSerial.isConnected()) {
							_stf._lbbSerial.disconnect();
							Misc.sleep(2000);
						}
						_stf._lbbSerial = null;
					}
				}
			}
				
			// The error left by the last attempt decides the result and is passed to the unit
			// through setError.
			if (localerror != null) {
				System.out.println("* LBB Error " + localerror);
				error(localerror);
				_result = false;
			} else {
				_result = true;
			}
			_completed = true;
		}
	}

// ---------- Command Worker Class
	static class RHCommandWorker extends Thread {
		PTestUnit _tu;
		String _command;
		/**
		 * Defaults to 4000 ms; wantResponse or wantItAll replace it with the caller's timeout.
		 */
		long _shortTimeout;
		String localerror;
		boolean _result;
		volatile boolean _completed;
		boolean _wantResponse;
		/**
		 * With this set, lines other than PASS or FAIL are scanned for labelled readings and
		 * reading continues until PASS, FAIL, an empty line after the deadline or null.
		 */
		boolean _wantItAll;
		Parameters _response;
		
		RHCommandWorker(PTestUnit tu, String command) {
			_shortTimeout = 4000;
			// Errors always go to the global unit, whichever unit is passed in.
			_tu = PConfig._globalTestUnit;
			_command = command;
			_wantResponse = false;
			_wantItAll = false;
			_result = false;
			_completed = false;
			_response = null;
			_shortTimeout = 4000l;
		}
		
		public void wantResponse(long timeout) {
			_wantResponse = true;
			_shortTimeout = timeout;
		}
		
		public void wantItAll(long timeout) {
			_wantItAll = true;
			_shortTimeout = timeout;
		}
		
		public void interrupt() {
			super.interrupt();
		}
		
		public void error(String error) {
			_tu.setError(error);
		}
		
		public void interactiveStatus(String device, String status) {
			System.out.println(device + ": " + status);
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
		 * Unlike the LBB reader, a carriage return ends the line, while line feeds and '>' are
		 * discarded and a leading carriage return is skipped. For example, "\r\nPASS\r" yields
		 * "PASS".
		 */
		public String getLine(DataConnection dc, long timeout) throws IOException
	{
		int c = 0;
		StringBuffer sbuff = new StringBuffer();
		String s = null;
		sbuff.setLength(0);
		InputStream li = dc.getInputStream();
		if (li == null) return null;
	
		while (System.currentTimeMillis() < timeout && dc.isConnected()
				&& c != 0x0d && c != 0x0a) {
			if (li.available() > 0) {
				c = li.read();
				if (c == -1)
					return (null);
	
				if (c == 0x0a || c == 0x3e) {
					c = 0;
				} else if (c == 0x0d && sbuff.length() == 0) {
					// ignore if blank
					c = 0;
				} else {
					if (c >= 0x20 && c <= 0x7e)
						sbuff.append((char) (c & 0xff));
				}
			} else
				Misc.sleep(100);
			}
			s = sbuff.toString();
			return(s);
		}
		
		public void debugLog(String prefix, String response, String command) {
			DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			dateFormat.format(new Date());
		}
		
		public void run() {
			int rcount;
			String r;
			StringTokenizer st;
			
			rcount = 0;
			
			boolean overslept = false;
			
			if (PConfig._globalTestUnit.getError() == null) {
				overslept = true;
			}
			
			while (rcount < 5) {
				try {
				// Send the command 
					if (_stf._rhSocket == null) {
						// The socket goes to the unit's eth1 address on port 9900 and is reused by
						// later workers until a failure sets it to null.
						_stf._rhSocket = new SimpleSocket(_tu._eth1, 9900);
					}
				
					// On a new connection, pending bytes are drained and "kmi" plus a carriage
					// return is sent before any command.
					if (!_stf._rhSocket.isConnected()) {
						interactiveStatus(_tu._eth1, "RH connect");
						System.out.println("Try connect: " + _command);
						_stf._rhSocket.connect();
						System.out.println("Connected");
						int chn = -1;
						while (_stf._rhSocket.getInputStream().available() > 0) {
							chn = _stf._rhSocket.getInputStream().read();
							if (chn == -1) {
								break;
							}
						}
						interactiveStatus(_tu._eth1, "Send kmi");
						OutputStream outs = _stf._rhSocket.getOutputStream();
						outs.write("kmi\r".getBytes());
						outs.flush();
						Misc.sleep(200);
					}
				
				// Ignore some characters and flush
					int chn = -1;
					while (_stf._rhSocket.getInputStream().available() > 0) {
						chn = _stf._rhSocket.getInputStream().read();
						if (chn == -1) {
							break;
						}
					}
				
					interactiveStatus(_tu._eth1, "Send " + _command);
					OutputStream outs = _stf._rhSocket.getOutputStream();
					outs.write((_command + "\r").getBytes());
					outs.flush();
					Misc.sleep(200);
					
				// Collect the response
					if (_command.equalsIgnoreCase("VMEXIT")) {
						_result = true;
						_completed = true;
						localerror = null;
						break;
					}
					long timeout = System.currentTimeMillis() + _shortTimeout;
					r = getLine(_stf._rhSocket, timeout);
					if (r != null) {
						System.out.println("RH Command " + _command);
	 					if (r.startsWith(_command.toUpperCase())) {
							String echo = r;
							timeout = System.currentTimeMillis() + _shortTimeout;
							while(true) {
								r = getLine(_stf._rhSocket, timeout);
								System.out.println("resp: " + r);
								// The frame keeps the last line read, including a null one.
								_stf._resp = r;
								// An empty line read after the deadline ends the read instead of
								// being parsed.
								if (r != null && r.length() == 0 && System.currentTimeMillis() >= timeout) {
									break;
								}
	
								if (r == null) {
									break;
								}
								chn = r.indexOf((char)0x0a);
								if (chn > 0) {
									r = r.substring(0, chn);
								}
								// Without wantItAll, PASS and FAIL fall through to the break
								// below, so the result is the same either way.
								if (r.startsWith("PASS")) {
									if (_wantResponse && _response == null) {
										localerror = "FAIL: No response";
										break;
									}
									localerror = null;
									if (_wantItAll) break;
								} else if (r.startsWith("FAIL")) {
									System.out.println("Echo on fail: " + echo);
									localerror = r;
									if (_wantItAll) break;
								} else if (_wantResponse) {
									
									// Pairs are parsed only when a response was wanted; continue
									// keeps reading more pairs.
									st = new StringTokenizer(r, "=");
									if (st.countTokens() != 2) {
										System.out.println("Odd response: " + r);
										localerror = "FAIL: " + r;
										break;
									}
									if (_response == null) {
										_response = new Parameters();
									}
									_response.setValue(st.nextToken(), st.nextToken());
									continue;
								}
								// The GPS lines keep their last whitespace token. Each axis line
								// is split on spaces and commas, keeping the last token as the
								// offset and the one before as the scale: "X) 1.5, 0.02" gives
								// scale 1.5 and offset 0.02. The PLL lines keep the text after the
								// last '='.
								if (_wantItAll) {
									if (r.startsWith("S) ")) {
										st = new StringTokenizer(r);
										String value = null;
										while (st.hasMoreTokens()) {
											value = st.nextToken();
										}
										_stf._gpsSN = value;
									}
									if (r.startsWith("G) ")) {
										st = new StringTokenizer(r);
										String value = null;
										while (st.hasMoreTokens()) {
											value = st.nextToken();
										}
										_stf._gpsType = value;
									}
									if (r.startsWith("X) ")) {
										st = new StringTokenizer(r, " ,");
										String value = null;		// scale
										String value2 = null;		// offset
										while (st.hasMoreTokens()) {
											value = value2;
											value2 = st.nextToken();
										}
										_stf._xScale = value;
										_stf._xOffset = value2;
									}
									if (r.startsWith("Y) ")) {
										st = new StringTokenizer(r, " ,");
										String value = null;		// scale
										String value2 = null;		// offset
										while (st.hasMoreTokens()) {
											value = value2;
											value2 = st.nextToken();
										}
										_stf._yScale = value;
										_stf._yOffset = value2;
									}
									if (r.startsWith("Z) ")) {
										st = new StringTokenizer(r, " ,");
										String value = null;		// scale
										String value2 = null;		// offset
										while (st.hasMoreTokens()) {
											value = value2;
											value2 = st.nextToken();
										}
										_stf._zScale = value;
										_stf._zOffset = value2;
									}									
									if (r.startsWith("Time Error=")) {
										st = new StringTokenizer(r, "=");
										String value = null;
										while (st.hasMoreTokens()) {
											value = st.nextToken();
										}
										_stf._pllErr = value;
									}
									if (r.startsWith("VCO Control=")) {
										st = new StringTokenizer(r, "=");
										String value = null;
										while (st.hasMoreTokens()) {
											value = st.nextToken();
										}
										_stf._pllVCO = value;
									}
								}
								// Without wantItAll, the first line that is not a key=value pair
								// ends the read.
								if (!_wantItAll) {
									break;
								}
							}
							// The 60 s wait and retry happen only when an error was recorded, a
							// response was wanted and none was parsed; every other case leaves the
							// loop.
							if (localerror != null && _wantResponse && _response == null) {
								chn = 0;
								while (chn < 600) {
									if (overslept && PConfig._globalTestUnit.getError() == null) {
										_result = false;
										_response = null;
										_completed = true;
										return;
									}
									Misc.sleep(100);		
									chn++;
								}
							} else {
								break;
							}
							rcount++;
						} else {
							// A line that does not match the echo leads to a retry with a fresh
							// socket, after the same 1 s and 2 s pauses.
							localerror = "No echo of RH command " + _command;
							System.err.println("Retry: " + localerror);
							rcount++;
							Misc.sleep(1000);
							if (_stf._rhSocket != null) {
								if (_stf._rhSocket.isConnected()) {
									_stf._rhSocket.disconnect();
									Misc.sleep(2000);
								}
								_stf._rhSocket = null;
							}
						}
					} else {
						// A null line means the stream was missing or ended, and is retried the
						// same way.
						localerror = "No response to RH command " + _command;
						System.err.println("Retry: " + localerror);
						rcount++;
						Misc.sleep(1000);
						if (_stf._rhSocket != null) {
							if (_stf._rhSocket.isConnected()) {
								_stf._rhSocket.disconnect();
								Misc.sleep(2000);
							}
							_stf._rhSocket = null;
						}
					}
				} catch (Exception e) {
					System.err.println("IO e: " + e.toString());
					localerror = _tu._eth1 + ": RH connection cannot be made";
					rcount++;
					if (_stf._rhSocket != null) {
						if (_stf._rhSocket.isConnected()) {
							_stf._rhSocket.disconnect();
							Misc.sleep(2000);
						}
						_stf._rhSocket = null;
					}
				}
			}
				
			if (localerror != null) {
				System.out.println("* RH Error " + localerror);
				error(localerror);
				_result = false;
			} else {
				_result = true;
			}
			_completed = true;
		}
	}
	}
