package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
* This class is an abstract class to be inherited by Modules that wish to implement a
* Console Class. A "Console" is a human-driven class that accepts commands in text form.
* The ConsoleBase class abstracts the following functionality:
* <BR><BR>1) Generate the Console thread complete with built-in RxWorker
* <BR>2) onConnect, onDisconnect and onCommand
* <BR>3) Batch Processing
* <BR>4) Control of Local/Remote echo
* <BR>5) configuration options
*/
public abstract class ConsoleBase extends SMARTSModule {
	protected RxWorker 		_rxWorker = null;
	protected BatchProcessor _batch = new BatchProcessor();
	protected int			_batchLoops = 0;
	protected int			_tcpPort = 0;
	private boolean			_echo = true;
	private boolean			_autoEcho = true;
	protected Vector		_clientList = null;
	private TCPServiceProvider _serviceProvider = new ServiceStarter();
	private TCPServer		_tcpServer = null;
	
	/**
	 * Telnet command bytes. The _RAW int forms are for comparing with InputStream.read(), which
	 * returns 0..255: (byte)0xff is -1 and would never equal the 255 that read() returns.
	 */
	protected static final byte IAC_CMD = (byte)0xff;
	protected static final int IAC_CMD_RAW = 0xff;
	protected static final byte IAC_WILL = (byte)0xfb;
	protected static final int IAC_WILL_RAW = 0xfb;
	protected static final byte IAC_WONT = (byte)0xfc;
	protected static final int IAC_WONT_RAW = 0xfc;
	protected static final byte IAC_DO = (byte)0xfd;
	protected static final int IAC_DO_RAW = 0xfd;
	protected static final byte IAC_DONT = (byte)0xfe;
	protected static final int IAC_DONT_RAW = 0xfe;
	protected static final byte IAC_BINARY = (byte)0;
	protected static final byte IAC_ECHO = (byte)1;
	protected static final byte IAC_SUPRGOAHEAD = (byte)3;
	protected static final byte IAC_STATUS = (byte)5;
	protected static final byte IAC_TIMEMARK = (byte)6;
	protected static final byte IAC_TERMTYPE = (byte)24;
	protected static final byte IAC_WINSIZE = (byte)31;
	protected static final byte IAC_TERMSPD = (byte)32;
	protected static final byte IAC_RMTFLOW = (byte)33;
	protected static final byte IAC_LINEMODE = (byte)34;
	protected static final byte IAC_ENVVARS = (byte)36;

	//-------------------------------------------------------------------------- After Constructor
	/**
	* Manditory call-back method. Called by the Kernel just after construction of an SMARTSModule
	* is complete.
	* @exception SMARTSException is thrown for startup errors.
	**/
	protected void onCreate() throws SMARTSException {
		// Config keys Echo, AutoEcho and TCPPort default to true, true and 9900.
		_echo = getConfig().getBoolean("Echo", true);
		_autoEcho = getConfig().getBoolean("AutoEcho", true);
		_tcpPort = getConfig().getInt("TCPPort", 9900);

		_clientList = new Vector();
		_tcpServer = new TCPServer(_serviceProvider, _tcpPort);
		// The server accepts on its own thread, so onCreate returns at once.
		new Thread(_tcpServer).start();
	}



	/**
	* Manditory call-back method. Called by the Kernel when all modules have been created
	* and we are ready to work.
	**/
	protected void onInit() {
		// Nothing to do
	}



	/**
	* Called when someone successfully connects to our socket.
	**/
	protected abstract void onConnect();
	


	/**
	* Called when someone disconnects from our socket.
	**/
	protected abstract void onDisconnect();



	/**
	* Called when a command has been received.
	**/
	protected abstract void onCommand( String s);



	//--------------------------------------
	protected boolean getEcho() {
		return _echo;
	}



	//--------------------------------------
	protected void setEcho( boolean b) {
		_echo = b;
	}



	protected boolean getAutoEcho() {
		return _autoEcho;
	}



	protected void setAutoEcho( boolean b) {
		_autoEcho = b;
	}



	protected boolean batchOpen( String sFilename) {
		// The counter is reset here and open() adds one, so the first pass counts as 1 and each
		// KMILOOP reopen adds one more.
		_batchLoops = 0;
		return _batch.open(sFilename);
	}



	protected boolean batchActive() {
		return _batch.active();
	}



	//---------------------------------------
	public String getCategory() {
		return "Console";
	}



	//=======================================================================
	//				I N N E R     C L A S S E S
	//=======================================================================
	class BatchProcessor {
		BufferedReader _reader;
		String _filename;
		boolean _active;
		
		
		public void BatchProcessor() {
			_reader = null;
			_filename = null;
			_active = false;
		}



		public boolean open( String sFilename) {
			try {
				if (_reader != null) try { _reader.close(); } catch (IOException e) {}
				_reader = new BufferedReader(new FileReader(sFilename));
				_filename = sFilename;
				_active = true;
				_batchLoops++;
			}
			catch (IOException e) {
				_reader = null;
				_filename = null;
				_active = false;
				return false;
			}
			return true;
		}



		public boolean active() {
			return _active;
		}



		/**
		 * Returns the next batch command, skipping lines that start with ';' or '#'. Returns null
		 * once the batch is inactive.
		 */
		public String command() {
			String s;
			// Ignore comments and process loopback
			while (_active) {
				if (_reader != null) {
					try {
						s = _reader.readLine();
						// An empty line ends the batch just like end of file, so blank lines
						// cannot separate commands.
						if ((s == null)||(s.length() <= 0)) {
							_reader.close();
							_reader = null;
							_filename = null;
							_active = false;
						} else {
							if (!s.startsWith(";")) {
								if (!s.startsWith("#")) {
									if (s.startsWith("KMILOOP")) {
										// KMILOOP command to loop to top of batch file
										if (_rxWorker != null) _rxWorker.tx("KMILOOP: " + _batchLoops + "\r\n");
										_reader.close();
										// KMILOOP reopens the same file and continues from its
										// first line.
										if (open(_filename)) continue;
									}
									return s;
								}
							}
						}
					}
					catch (IOException e) {
						_reader = null;
						_filename = null;
						_active = false;					
					}
				}
			}
			return null;
		}
	}



	//-------------------------------------------------------------ServiceStarter
	/**
	* Class that instantiates a new service provider, _rxWorker, for every
	* client that has connected to our port.
	*/
	class ServiceStarter implements TCPServiceProvider {
	    public void provideService( SimpleSocket sock) {
	    	
	    	// Only one console client is kept. The earlier client is disconnected before the new
	    	// worker starts, and any failure while doing so is ignored.
	    	if (_clientList.size() > 0) {
				UserMsg.log(getName() + " Logoff forced by new console connection");
	    		try { ((RxWorker)_clientList.get(0)).disconnect(); }
	    		catch (Exception e) {}
	    	}
	 		// _rxWorker always refers to the newest client, and batch KMILOOP messages are sent to
	 		// it.
	 		_rxWorker = new RxWorker(ConsoleBase.this, getName(), sock);
	    	_clientList.add(_rxWorker);
	        _rxWorker.start();
	        
	    }
	}



	//=======================================================================
	//                      P R O T E C T E D   R X   W O R K E R
	//=======================================================================
	/**
	* The local TCP server RxWorker that intercepts console commands from a socket
	* connection.
	*/
	protected static class RxWorker extends Thread {
		private StringBuffer	_rxBuf;
		private InputStream		_inStream;
		private int				_lastChar;
		private boolean			_loggedIn;
		protected DataConnection _dataCon;
		private final ConsoleBase console;

		public RxWorker( ConsoleBase cb, String sRole, DataConnection con)
		  { super(sRole);
			console = cb;
			_rxBuf = new StringBuffer();
			_inStream = null;
			_lastChar=0;
			_loggedIn = false;
			_dataCon = null;
			_dataCon = con;
			_loggedIn = false;
		   }



		public DataConnection connection() {
			return _dataCon;
		}



		public void loggedIn( boolean b) { _loggedIn = b; }
		public boolean loggedIn() { return _loggedIn; }

		public void close() {
			if (_inStream != null) {
				try { _inStream.close(); _inStream = null; }
				catch (IOException e) {}
			}
		}



		public void run() {
			// This returns before the try, so onConnect and onDisconnect are not called for a
			// worker that never starts.
			if (console.isQuit() || !console.isEnabled()) return;

			try {
				_lastChar = 0;
				_inStream = _dataCon.getInputStream();
				UserMsg.log(getName() + " Connected: " + _dataCon.toString());
				console.onConnect();
				// Each connection starts with a fresh, inactive batch processor, so a batch from
				// an earlier session does not carry over.
				if (console._batch._reader != null) try { console._batch._reader.close(); } catch (IOException e) {}
				console._batch = console.new BatchProcessor();

				while (!console.isQuit() && _dataCon.isConnected()) {
					String s = console._batch.command();
					if (s != null)
					{
						// A batch line that arrives before login becomes null, which ends the
						// session at the check below.
						if (!_loggedIn) s = null;
						else if (console.getEcho()) tx(s + "\r\n");
					}
					else 
					{
						s = getLine(false);
					}
					if (s == null)
						break;
					console.onCommand(s);
				}
			}
			catch (Exception e) {
				// Errors are logged only while still running and connected. Failures caused by a
				// quit or a forced disconnect stay quiet.
				if (!console.isQuit() && _dataCon.isConnected())
					UserMsg.log(getName() + ": " + e.getMessage());
			}
			finally
			{
				// Runs whether the loop ended on null input, on quit or on an exception.
				// onDisconnect always follows onConnect here.
				disconnect();
				UserMsg.log(getName() + " Disconnected.");
				console.onDisconnect();
			}
		}



		//-------------------------------------
		public void disconnect() {
			close();
			interrupt();
			if (_dataCon != null) _dataCon.disconnect();
			console._clientList.remove(this);
		}



		public void errorMsg( String s) {
			tx("\r\nERROR\r\n" + s + "\r\n");
		}



		public void prompt() {
			// With echo on, the typed CR has already been echoed as CR LF, so the prompt needs no
			// line break. Without echo, the prompt starts with CR LF (13, 10).
			byte oCmd[] = { (byte)'>', (byte)' ' };
			byte oCmdLF[] = { 13, 10, (byte)'>', (byte)' ' };
			if (console.getEcho()) tx(oCmd);
			else tx(oCmdLF);
		}



		public void tx( String sTxt) {
			tx(sTxt.getBytes());
		}
	
	
	
		public void tx( byte[] oData) {
			// Writes are skipped once the module is quitting or the link is down. A write error
			// disconnects this worker.
			if (!console.isQuit() && _dataCon.isConnected())
			{
				try
				{
					_dataCon.getOutputStream().write(oData);
					_dataCon.getOutputStream().flush();
				}
				catch (IOException e) {
					if (console.isDebugMask(1))
						UserMsg.error(getName() + ": " + e.getMessage());
					disconnect();
				}
			}
		}



		public void flushIncoming() {
			try { rxFlushIncoming(); }
			catch (IOException e) {}
		}



		public void rxFlushIncoming() throws IOException {
			// Discards only the bytes that are available now. It does not wait for more.
			int nAvail = _inStream.available();
			while (nAvail-- > 0) _inStream.read();
		}



		public boolean isIncoming() {
			boolean rc = false;
			try { rc = rxIsIncoming(); }
			catch (IOException e) {return true;}
			return rc;
		}



		public boolean rxIsIncoming() throws IOException {
			return (_inStream.available() > 0);
		}



		//---------------------------------------------------------------------------
		public int rxInputCheck() {
			// Returns -1 without blocking when nothing is waiting.
			int cInput = -1;
			if ((_inStream != null) && isIncoming()) {
				try { cInput = _inStream.read(); }
				catch (IOException e) {cInput = -1;}
			}
			return cInput;
		}



		public String getLine( boolean bAbortOnControlC) throws IOException {
			int cInput;
			boolean bFlush = false;
	
			_rxBuf.setLength(0);	
			if (_inStream == null) return null;
		   
			cInput = 0;
			while (!console.isQuit() && _dataCon.isConnected())
			{
				// The terminator checks come before the read, so a CR or LF that was just read and
				// echoed ends the line on the next pass.
				if (cInput == '\r') break;
				if (cInput == '\n') break;
				cInput = _inStream.read();
				if (cInput == -1) return null;
				// Skip the LF of a CR/LF pair
				if (cInput == '\n') if (_lastChar == '\r') { cInput = 0; continue; }
	
				// Handle funky telnet escaped characters
				if (cInput == '\033') {
					// ESC is dropped along with the next two bytes, as in a three-byte cursor key
					// sequence.
					_inStream.read();
					_inStream.read();
					continue;
				}
				// Handle telnet options (cmd codes)
				if (console._autoEcho && (cInput == IAC_CMD_RAW)) {
					// Only when AutoEcho is on, IAC and the two bytes after it are consumed. Only
					// DO ECHO and DONT ECHO change the echo state. With AutoEcho off, 255 is not
					// printable and is ignored.
					int cInput1 = _inStream.read();
					int cInput2 = _inStream.read();
					if ((cInput1 == IAC_DO_RAW) && (cInput2 == IAC_ECHO)) console._echo = true;
					if ((cInput1 == IAC_DONT_RAW) && (cInput2 == IAC_ECHO)) console._echo = false;
					continue;
				}
			
				// Handle CTRL-C if necessary
				if (bAbortOnControlC) {
					if (cInput == 3) throw new IOException("User aborted with CTRL-C");
				}
				// Only printable ASCII 32..126 is buffered. Tabs and other control bytes are
				// dropped.
				if ((cInput >= 32) && (cInput <= 126)) {
					_rxBuf.append((char)(cInput & 0xff));
					bFlush = true;
				}
				else if (cInput == 8) {
					// Backspace
					if (_rxBuf.length() > 0) {
						_rxBuf.setLength(_rxBuf.length() - 1);
						// Writes BS and a space here; the shared echo below then writes BS again.
						// The terminal sees BS, space, BS, which erases the last character.
						if (console.getEcho() && _loggedIn) {
							_dataCon.getOutputStream().write(cInput);
							_dataCon.getOutputStream().write(' ');
							_dataCon.getOutputStream().flush();
						}
					}
					bFlush = true;
				}
				if (console.getEcho() && _loggedIn && (bFlush || (cInput == '\r') || (cInput == '\n'))) {
					bFlush = false;
					_dataCon.getOutputStream().write(cInput);
					if (cInput == '\r') _dataCon.getOutputStream().write('\n');
					_dataCon.getOutputStream().flush();
				}
			}

			// The terminator is kept so the next call can skip it. With "abc\r\n", this call
			// returns "abc", and the next call reads '\n', sees _lastChar '\r' and drops it.
			_lastChar = cInput;
			return _rxBuf.toString();		
		}
	}
}
