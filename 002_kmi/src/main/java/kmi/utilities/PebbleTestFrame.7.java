package kmi.utilities;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;

public class PebbleTestFrame extends JFrame
{
	/**
	 * Worker for one unit, indexed by _uix, that drives the LBB over a serial port and runs the
	 * ADC/DAC checks. Results come back through _result, _response and _localerror, so one
	 * instance should run one sequence of steps at a time.
	 */
	class CommandWorkerThread  extends Thread {

		boolean _done = false;
		String _localerror;
		String _sn, _cmd;
		int _uix;
		long _shortTimeout = 4000;   // enough for LBB response
		Parameters _response;
		Vector _responseVector;
		boolean _wantResponse;
		boolean _result;
		boolean _aborted;

		CommandWorkerThread (int uix, String sn, String cmd) {
			_sn = sn;
			_uix = uix;
			_cmd = cmd;
			_done = false;
			_response = null;
			_responseVector = null;
			_result = false;
			_aborted = false;
		}

		public void interrupt()
		{
			super.interrupt();
			// Only sets the flag; nothing else in this class reads _aborted.
			_aborted = true;
		}

		boolean  done() { return _done; }

		String error() { return _localerror; }

		/**
		 * Expects key=value lines back and gets 5 attempts; the Quick variant gets 2. Returns null
		 * when no pairs were parsed.
		 */
		Parameters runLBBRequest(String cmd) {
			_wantResponse = true;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			doLBBCommand(cmd, 5);
			PebbleBTestUnit.currentTest(_uix, "");
			return _response;
		}

		Parameters runLBBRequestQuick(String cmd) {
			_wantResponse = true;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			doLBBCommand(cmd, 2);
			PebbleBTestUnit.currentTest(_uix, "");
			return _response;
		}

		/**
		 * Expects only PASS or FAIL back; the Quick variant makes a single attempt.
		 */
		boolean runLBBCommand(String cmd) {
			_wantResponse = false;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			doLBBCommand(cmd, 5);
			PebbleBTestUnit.currentTest(_uix, "");
			return _result;
		}

		boolean runLBBCommandQuick(String cmd) {
			_wantResponse = false;
			_shortTimeout = 4000;
			PebbleBTestUnit.currentTest(_uix, cmd);
			doLBBCommand(cmd, 1);
			PebbleBTestUnit.currentTest(_uix, "");
			return _result;
		}

		/**
		 * Returns the next non-empty line of printable characters. Carriage returns and '>'
		 * prompts are dropped, and bare newlines before any text are skipped. Returns null only
		 * for a missing stream or EOF. At killtime or on disconnect it returns whatever was
		 * gathered, possibly "".
		 */
		public String getLineLBB(DataConnection c, long killtime) throws IOException {
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			{
				int b=0;      // newline scanning
				InputStream in = c.getInputStream();
				if (in == null)
					return null;
				while (System.currentTimeMillis() < killtime &&
					c.isConnected() && b != '\r' && b != '\n') {
					if (in.available() > 0) {
						b = in.read();
						if (b == -1) return null;     // EOF
						if (b=='\r' || b == '>') {
							b=0;
							continue;
						} else if (b=='\n') {
							if (sb.length() == 0) {
								b=0;
								continue; // keep looking for start of line
							}
						} else {
							// Only bytes 32..126 are kept; other control and high bytes are
							// dropped silently.
							if (b >= ' ' && b <= 126)
								sb.append((char)(0xff & b));
							continue;
						}
					} else {
						Misc.sleep(100);   // avoid CPU spin
					}
				}
			}
			return sb.toString();
		}


		/**
		 * Sends cmd and parses the reply, retrying up to tries times. _result ends up true exactly
		 * when _localerror is null after the loop.
		 */
		void doLBBCommand(String cmd, int tries) {
			String sn;

			// When the unit is over its error budget nothing is sent, and _result keeps its
			// previous value.
			if (PebbleBTestUnit.tooManyErrors(_uix))
				return;

			for (int it = 0; it < tries; it++) {
				int c=-1;
				try {
					if (PebbleBTestUnit.getLBBSocket(_uix) == null) {

						SimpleSerialPort sock =
							new SimpleSerialPort(PebbleBTestUnit.getCommPort(_uix), 115200, "8N1N");
								
						if (sock == null) {
							if (PebbleBTestUnit.countThisAsAnError(_uix))
								break;
							else {
								// 600 x 100 ms = 60 s pause before the next try.
								for (int i = 0; i < 600; i++)  // simulate a long timeout
									Misc.sleep(100);
								continue;
							}
						}
						PebbleBTestUnit.setLBBSocket(_uix, sock);
					}

					if (!PebbleBTestUnit.getLBBSocket(_uix).isConnected())
						PebbleBTestUnit.getLBBSocket(_uix).connect();

						/* flush out stuff at connect time  */
					InputStream in = PebbleBTestUnit.getLBBSocket(_uix).getInputStream();
					// Drain stale input so the first line read after the write is this command's
					// echo.
					while (in.available() > 0 && in.read() != -1)
						;

					OutputStream out = PebbleBTestUnit.getLBBSocket(_uix).getOutputStream();

					out.write(cmd.getBytes());
					out.write("\r".getBytes());
					out.flush();

						// read line and discard echo.
						// request was returned without garbage and echo'd.

					Misc.sleep(200);
					// The clock starts after the 200 ms pause, so the echo has _shortTimeout (4000
					// ms) to arrive.
					long killtime = System.currentTimeMillis() + _shortTimeout;
					String line = getLineLBB(PebbleBTestUnit.getLBBSocket(_uix), killtime);

					// process response, if any.

					if (line != null) {
						sn = PebbleBTestUnit.getSN(_uix);
						System.out.println(sn + ": LBB " + cmd);
						// A reply counts as an echo only if it starts with the command in upper
						// case. Anything else is treated as no echo, and the port is dropped and
						// reopened.
						if (line.startsWith(cmd.toUpperCase())) {

								/* got apparent line echo */
							String echo = line;
							// One deadline covers all response lines together, not each line.
							killtime = System.currentTimeMillis() + _shortTimeout;

							while (true) {   // loop body on returned lines to local input buffer

								line = getLineLBB(PebbleBTestUnit.getLBBSocket(_uix), killtime);

								System.out.println("resp: " + line);

								if (line == null)
									break;

								int cpos = line.indexOf('\n');  // keep only the first line
								if (cpos > 0)
									line = line.substring(0, cpos);

								// PASS ends the reply. In request mode a PASS without any
								// key=value lines is still a failure.
								if (line.startsWith("PASS")) {
									if (_wantResponse && _response == null)
										_localerror = "FAIL: No response";
									else
										_localerror = null;
									break;
								} else if (line.startsWith("FAIL")) {
									System.out.println("Echo on fail: " + echo);
									_localerror = line;
									break;
								} else if (!_wantResponse) {
									break;
								} else {
									if (_response == null)
										_response = new Parameters();

									// Empty tokens are skipped, so "a=b" and "a==b" both give two
									// tokens, while "a=", "=b" and "a=b=c" fail.
									StringTokenizer stoke = new StringTokenizer(line, "=");
									if (stoke.countTokens() != 2) {
										System.out.println("Odd response: " + line);
										_localerror = "FAIL: " + line;
										break;
									}
									String a = stoke.nextToken();
									String b = stoke.nextToken();
									_response.setValue(a, b);
								}
							}
							// Only a data request that ended with an error and no data is retried
							// here. With tries == 1 it stops; otherwise it waits 60 s first.
							if (_localerror != null && _wantResponse && _response == null) {
								if (PebbleBTestUnit.countThisAsAnError(_uix)) {
									break;
								} else if (tries == 1) {
									break;
								} else {
									for (int i = 0; i < 600; i++)  // simulate a long timeout
										Misc.sleep(100);
									continue;
								}
							} else {
								break;   // SUCCESS or response previously complain
							}
						} else {
							_localerror = "No echo of LBB command " + cmd;
							System.err.println("Retry: " + _localerror);
							if (PebbleBTestUnit.countThisAsAnError(_uix)) {
								break;
							} else {
								// Drop the port so the next attempt builds a new SimpleSerialPort
								// after the 4 s pause.
								if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
									PebbleBTestUnit.getLBBSocket(_uix).disconnect();
									Misc.sleep(4000);    // let LBB restart
									PebbleBTestUnit.setLBBSocket(_uix,  null);
								}
							}
						}
					} else {
						_localerror= "No response to LBB command " + cmd;
						System.err.println("Retry: " + _localerror);
						if (PebbleBTestUnit.countThisAsAnError(_uix)) {
							break;
						} else {
							Misc.sleep(1000);    // let LBB reset
							if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
								PebbleBTestUnit.getLBBSocket(_uix).disconnect();
								Misc.sleep(4000);    // let LBB restart
								PebbleBTestUnit.setLBBSocket(_uix, null);
							}
						}
					}
				}
				catch (Exception e)
				{
					System.err.println("IO e1: " + e.toString());
					_localerror = _sn + ": LBB connection cannot be made";
					if (!PebbleBTestUnit.countThisAsAnError(_uix)) {
						if (PebbleBTestUnit.getLBBSocket(_uix) != null) {
							PebbleBTestUnit.getLBBSocket(_uix).disconnect();
							Misc.sleep(4000);    // let LBB restart
							PebbleBTestUnit.setLBBSocket(_uix, null);
						}
					}
				}
			}
			if (_localerror != null) {
				System.out.println("* LBB Error " + _localerror);
				_result = false;
			} else {
				_result = true;
			}
		}

		void message(String s)
		{
			System.out.println(s);
		}

		/**
		 * Returns true once a pblvrng reply line contains r, or once pblpubl reports TRUE after
		 * the range is set. Up to 5 rounds are made, each with a 30 s wait and up to 30 pblpubl
		 * polls.
		 */
		boolean setRange(int uix, String r)
		{
			int	range_ok = 1;
			Vector rv = null;
			Parameters prm = null;

			{
				for (int tries = 0; tries < 5; tries++) {
	
					rv = runRHRequest(uix, "pblvrng\r", 5L);
					if (rv != null) {
						for (int i = 0; i < rv.size(); i++) {
							String z = (String) rv.get(i);
							// Substring match: any reply line containing r counts.
							if (z.contains(r)) {
								range_ok = 0;
								break;
							}
						}
					} else {
						Misc.sleep(2000);     // invalid response will chew comm up, we will say.
					}
					if (range_ok == 0) {
						break;
					} else {
						runRHRequest(uix, "pblvrng " + r + "\r", 5L);
						Misc.sleep(30000);   // let it take hold
						for (int i = 0; i < 30; i++) {
							rv = runRHRequest(uix, "pblpubl\r", 5L);
							if (rv != null) {
								for (int j = 0; j < rv.size(); j++) {
									String z =(String) rv.get(j);
									if (z.contains("TRUE")) {
											range_ok = 0;
											break;
									 } else  {
										// This sleep runs for every reply line that lacks TRUE, so
										// a long reply adds 2 s per line.
										Misc.sleep(2000);     // invalid response will chew comm up
									}
								}
							} else {
								Misc.sleep(2000);     // invalid response will chew comm up
							}
							if (range_ok == 0)
								break;
						}
						if (range_ok == 0)
							break;
					}
				}
			}
			if (range_ok != 0) {
				return false;
			} else {
				return true;
			}
		}

		// show a countdown in the unit's status while waiting

		void countdown(String msg, int secs)
		{
			// Updates the display every 2 s. With secs = 5 it shows 5, 3, 1 and waits 6 s in all.
			for (int sleep_min = secs; sleep_min > 0; sleep_min -= 2) {
				PebbleBTestUnit.currentTest(_uix, msg + ": " + sleep_min + "s");
				Misc.sleep(2000);
			}
			PebbleBTestUnit.currentTest(_uix, "");
		}

		/*  checks each ADC channel for shorts to the other channels  */

		boolean adcShortingTest()
		{
			// The false return covers only BITINIT and the first I2CBITS. Measurement failures are
			// reported through intermediateMsg and still return true.
			int  sleep_min = 5;
			int volts = 5;
			int errorCount = 0;
			String shorted = "";
			Vector cl = null;
			String chn_real = "";
			String chn_other = "";
			double limit = 10.0;  // a reading above this on another channel counts as a short

			// init BITS pointercounter
			if (!runLBBCommand("BITINIT"))
				return false;

			// step 1: disconnect ADC input and DAC output

			if (!runLBBCommand("I2CBITS 0 0 0 0"))
				return false;

			// step 2: command high range

			long intermedTime = System.currentTimeMillis();
			PebbleBTestUnit.currentTest(_uix, "Checking range");

			// A range failure is counted, but the channel checks still run.
			if (!setRange(_uix, "20.0")) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT could not set high range");
				errorCount++;
			}

			// for all 3 channels:
			int bits = 8;
			// bits selects the channel under test: 8, 16, 32 for Ch1..Ch3.
			for (int ch = 0; ch < 3; ch++) {
				chn_real = "Ch" + (ch+1);
					// step 3: connect only one channel at a time

				runLBBCommand("I2CBITS 0 " + bits + " 24 0");
				countdown("Settling", sleep_min);
				PebbleBTestUnit.currentTest(_uix, "ADCSHORT Checking levels");

				// step 4:  check voltage on all channels
				cl = runRHRequest(_uix, "pblchl " + volts + "\r",
										volts + 300);

				// The empty Vector lets the parse loop run zero times for this channel.
				if (cl == null || cl.size() == 0) {
					PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT Timeout");
					cl = new Vector();
					errorCount++;
				}
				shorted = "";
				for (int i = 0; i < cl.size(); i++) {
					String chs = (String) cl.get(i);
					// Each reply line should contain "ChN: value". The name loses its ':' and is
					// compared case-insensitively with the channel under test, so only the other
					// channels are checked against limit.
					int pos = chs.indexOf("Ch");
					if (pos >= 0) {
						chs = chs.substring(pos);
						// now should read Chnn:  v
						StringTokenizer stoke = new StringTokenizer(chs);
						if (stoke.countTokens() == 2) {
							String chn_chk = stoke.nextToken();
							if (chn_chk.endsWith(":")) {
								chn_other = chn_chk.substring(0, chn_chk.length()-1);
								if (!chn_real.equalsIgnoreCase(chn_other)) {
									double voltage = Misc.atod(stoke.nextToken());
									// Key example: testing Ch1 and reading Ch2 gives
									// "ADCSHORT_Ch1vCh2".
									accumRawData("ADCSHORT_" + chn_real + "v" + chn_other, _uix, "" + voltage);
									if (voltage > limit) {
										if (shorted.length() > 0)
											shorted += ",";
										shorted += chn_other;
									}
								}
							}
						}
					}
				}
				if (shorted.length() > 0) {
					PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT " +
																chn_real + " is shorted with channels " + shorted);
					errorCount++;
				}
				bits *= 2;  // next ADC channel
			}

			// step 5: undo channel
					

			runLBBCommand("I2CBITS 0 0 0 0");
			countdown("Reset ADC", sleep_min);
			if (errorCount == 0)
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "INFO ADCSHORT test OK");
			return true;
		}

		/**
		 * Same result rule as adcShortingTest: out-of-range readings are reported and counted, and
		 * only LBB setup failures return false.
		 */
		boolean caldacTest(double minunv, double maxunv, double minloadv)
		{
			int  sleep3_min = 10;
			int levels = 15;
			double voltage;
			Vector cl = null;
			String chn_real = "";

			// init BITS pointercounter
			if (!runLBBCommand("BITINIT"))
				return false;

			// step 1: disconnect ADC input and DAC output

			if (!runLBBCommand("I2CBITS 0 0 0 0"))
				return false;

			// step 2: command high range

			long intermedTime = System.currentTimeMillis();
			PebbleBTestUnit.currentTest(_uix, "Checking range");

			int errorCount = 0;
			if (!setRange(_uix, "20.0")) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR ADCSHORT could not set high range");
				errorCount++;
			}

			// step 3:  connect ch1 to the DAC, DAC at full positive output

			PebbleBTestUnit.currentTest(_uix, "DAC Plus step");
			runLBBCommand("I2CBITS 0 8 2 0");
 			String s = "pbldac 65535\r";
			runRHRequest(_uix, s, (long)10);
			countdown("Settling", sleep3_min);
			runRHRequest(_uix, s, (long)10);   // why send twice??
			countdown("Settling", sleep3_min);

			// step 4:  check voltage on channels
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			// The timeout passed is levels + 300 = 315.
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}
			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				int pos = chs.indexOf("Ch1");   // for now
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							voltage = Misc.atod(stoke.nextToken());
							accumRawData("CALDAC_PLUS_UNLOADED_" + chn_real, _uix, "" + voltage);
							if (voltage < minunv || voltage > maxunv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
										"ERROR CALDAC+ unloaded out of range :" + voltage +
										" (limits " + minunv + ":" + maxunv + ")");
								errorCount++;
							}
						}
					}
				}
			}
						
			PebbleBTestUnit.currentTest(_uix, "Applying load");
			// Same first two values as the unloaded setting; only the third differs, 130 instead
			// of 2.
			runLBBCommand("I2CBITS 0 8 130 0");
			countdown("Settling", sleep3_min);

			// step 5:  check voltage on channel
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}
			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				int pos = chs.indexOf("Ch1");    // for now just this one
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							voltage = Misc.atod(stoke.nextToken());
							accumRawData("CALDAC_PLUS_LOADED_" + chn_real, _uix, "" + voltage);
							if (voltage < minloadv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
														"ERROR CALDAC+ loaded out of range :" + voltage +
														" (limits " + minloadv + ")");
								errorCount++;
							}
						}
					}
				}
			}

			// step 6: change direction of the DAC and re-check result
			PebbleBTestUnit.currentTest(_uix, "DAC Minus step");
			runLBBCommand("I2CBITS 0 8 2 0");  // disconnect load
			s = "pbldac 0\r";
			runRHRequest(_uix, s, (long)10);
			countdown("Settling", sleep3_min);
			runRHRequest(_uix, s, (long)10);   // why send twice??
			countdown("Settling", sleep3_min);

			// step 7:  check voltage on channel
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}

			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				int pos = chs.indexOf("Ch1");      // for now just channel 1
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							// The minus-side reading is negated so the same positive limits apply:
							// a reading of -9.5 is checked as 9.5 against minunv..maxunv, and it
							// is logged with its original sign.
							voltage = -Misc.atod(stoke.nextToken());  // note negate value
							accumRawData("CALDAC_MINUS_UNLOADED_" + chn_real, _uix, "" + (-voltage));
							if (voltage < minunv || voltage > maxunv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
																"ERROR CALDAC- unloaded out of range :" + (-voltage) +
																" (limits " + -minunv + ":" + -maxunv + ")");
								errorCount++;
							}
						}
					}
				}
			}
						
			// step 8:  re-connect the load
			PebbleBTestUnit.currentTest(_uix, "Applying load");
			// The minus-side loaded check uses the same minloadv as the plus side, compared with
			// the negated reading.
			runLBBCommand("I2CBITS 0 8 130 0");  // connect load
			countdown("Settling", sleep3_min);
			
			// step 9:  check voltage on channel
			PebbleBTestUnit.currentTest(_uix, "CALDAC Checking levels");
			cl = runRHRequest(_uix, "pblchl " + levels + "\r",
										levels + 300);
			if (cl == null || cl.size() == 0) {
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "ERROR CALDAC Timeout");
				cl = new Vector();
				errorCount++;
			}

			for (int i = 0; i < cl.size(); i++) {
				String chs = (String) cl.get(i);
				int pos = chs.indexOf("Ch1");       // for now just channel 1
				if (pos >= 0) {
					chs = chs.substring(pos);
					// now should read Chnn:  v
					StringTokenizer stoke = new StringTokenizer(chs);
					if (stoke.countTokens() == 2) {
						String chn_chk = stoke.nextToken();
						if (chn_chk.endsWith(":")) {
							chn_real = chn_chk.substring(0, chn_chk.length()-1);
							voltage = -Misc.atod(stoke.nextToken());  // note negate value
							accumRawData("CALDAC_MINUS_LOADED_" + chn_real, _uix, "" + (-voltage));
							if (voltage < minloadv) {
								PebbleBTestUnit.intermediateMsg(_uix, intermedTime,
														"ERROR CALDAC- loaded out of range :" + (-voltage) +
														" (limits " + -minloadv + ")");
								errorCount++;
							}
						}
					}
				}
			}
			
			// step 10: disconnect and set DAC off.
			PebbleBTestUnit.currentTest(_uix, "Clearing control inputs, resetting DAC");
			runLBBCommand("I2CBITS 0 0 0 0");
			s = "pbldac off\r";
			runRHRequest(_uix, s, (long)10);
			countdown("Settling", sleep3_min);
			if (errorCount == 0)
				PebbleBTestUnit.intermediateMsg(_uix, intermedTime, "INFO CALDAC test OK");
			return true;
		}

	}

}
