package kmi.smarts.lib;

import java.io.IOException;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
* This class is an abstract class to be inherited by Modules that wish to implement a
* <B>Telemetry</B> Class. We extend SMARTSModule and implement common telemetry features.
* <BR><BR>
* SMARTSData arriving through onArrival is buffered. A single TCP client may connect to our
* port; a new connection forces the previous client off. While a client is connected, a Tx
* worker thread calls onTxDataAvailable whenever buffered data is present, and an Rx worker
* thread calls onRxDataAvailable whenever incoming data is present. Derived classes MUST
* implement the abstract onXXX methods.
* <PRE>
* The read API looks and acts like a buffered TCP InputStream.
* Check nAvailable to guarantee successful and non-blocking reads.
* </PRE>
*/
public abstract class TelemetryBase extends SMARTSModule {
	private TCPServiceProvider _serviceProvider = new ServiceStarter();
	private TCPServer		_tcpServer = null;
	private final int 		_secondsBuffered = 300;	// buffer up to X X second data packets in the buffer
	private SMARTSData[]	_chData = null;
	private RxWorker        _rxWorker			= null;
	private TxWorker        _txWorker			= null;
	private JVector			_chDataBuf = null;
	protected Vector		_clientList = null;
	protected int			_tcpPort = 0;
	private int _bufSize = 0;
	private int _nChannels = 0;
	private int				_pushBack = -1;
	private boolean			_doingHouskeeping = false;



	//-------------------------------------------------------------------------- After Constructor
	/**
	* Manditory call-back method. Called by the Kernel just after construction of an SMARTSModule
	* is complete.
	* @exception SMARTSException is thrown for startup errors.
	**/
	protected void onCreate() throws SMARTSException {
		_tcpPort = getConfig().getInt("TCPPort", 9999);

		_clientList = new Vector();
		_tcpServer = new TCPServer(_serviceProvider, _tcpPort);
		new Thread(_tcpServer).start();
	}



	/**
	* Manditory call-back method. Called by the Kernel when all modules have been created
	* and we are ready to work.
	**/
	protected void onInit() {
		_nChannels = getHardwareConfig().getInt("NChannels", 1);
		// One slot per channel per second, plus one. For example, 4 channels give 1 + 4 * 300 =
		// 1201.
		_bufSize = 1 + (_nChannels * _secondsBuffered);
	
		// Initialize the channel buffer
		_chDataBuf = new JVector(this, _bufSize);
		_chDataBuf.removeAllElements();
	}



	//---------------------------------------------------------------------------
	protected void onArrival( String sSourceModule, SMARTSData sd) {
		if (!isEnabled() || isShutdownPending()) return;

		synchronized (_chDataBuf) {
			if (isDebugMask(8)) System.out.println("RX: " + sd.getUniqId());
			_chDataBuf.addElement(sd);
			// Trimming happens only while no Tx worker exists. _txWorker is cleared when the
			// client session ends, so while a client is connected, consumers must keep the size
			// down with chDataBufferRemoveOldest.
			if (_chDataBuf.size() >= _bufSize) {
				// Remove the oldest half of the buffer when buffer is full
				_doingHouskeeping = true;
				// With 4 channels, _bufSize is 1201 and the oldest 600 entries are removed.
				if (_txWorker == null) _chDataBuf.doRemoveRange(0, _bufSize/2);
				_doingHouskeeping = false;
			}
			// Wakes a Tx worker that is waiting for data.
			_chDataBuf.notifyAll();
		}
	}



	/**
	* Clears the channel data buffer when shutdown is pending.
	**/
	protected void onShutdownPending() {
		chDataBufferClear();
	}



	/**
	* Call-back method called on the Tx worker thread when buffered data is available
	* to be sent to the connected client.
	**/
	protected abstract void onTxDataAvailable() throws IOException;


	//--------------------------------------------------------------------------
	/**
	* Call-back method called on the Rx worker thread when incoming data is available
	* from the connected client.
	**/
	protected abstract void onRxDataAvailable() throws IOException;



	//-------------------------------------------------------------------------- when connected
	/**
	* Call-back method called on the Rx worker thread when a client has connected.
	**/
	protected abstract void onConnect() throws IOException;



	//-------------------------------------------------------------------------- if disconnected
	/**
	* Call-back method called on the Rx worker thread after the client connection
	* has been closed.
	**/
	protected abstract void onDisconnect();



	//---------------------------------------------------------------------------
	protected int nAvailable() throws IOException {
		int nAvail = 0;
		if (_rxWorker != null) {
			DataConnection dcon = _rxWorker.connection();
			if (dcon != null) {
				dcon.getInputStream();
				nAvail = dcon.getInputStream().available();
				// The byte already taken by the Rx worker counts as available.
				if (_pushBack != -1) ++nAvail;
			}
		}
		return nAvail;
	}

	//---------------------------------------------------------------------------
	protected DataConnection dataCon() {
		if (_rxWorker != null) {
			DataConnection dcon = _rxWorker.connection();
			if (dcon != null) return dcon;
		}
		return null;
	}



	//---------------------------------------------------------------------------
	protected int read() throws IOException {
		// The push-back byte is returned before anything else. Without a client this returns -1.
		if (_pushBack != -1) {
			int chB = _pushBack;
			_pushBack = -1;
			return chB;
		}
		if (_rxWorker != null) {
			DataConnection dcon = _rxWorker.connection();
			if (dcon != null) {
				dcon.getInputStream();
				return dcon.getInputStream().read();
			}
		}
		return -1;
	}



	//---------------------------------------
	public String getCategory() {
		return "Telemetry";
	}



	//-------------------------------------------------------------------------- chDataBufferNAvailable
	/**
	* This method returns the total number of unhandled datasets in the chDataBuffer.
	* @return The number of unhandled datasets (chDataBuffer array indices)
	**/
	public int chDataBufferNAvailable() {
		return _chDataBuf.size();
	}



	public SMARTSData chDataBufferGet( int nIndex) {
		SMARTSData sd = null;
		synchronized (_chDataBuf) {
			// An index at or past the end gives null.
			if (_chDataBuf.size() > nIndex) sd = (SMARTSData)_chDataBuf.elementAt(nIndex);
		}
		return sd;
	}



	public SMARTSData chDataBufferPop() {
		SMARTSData sd = null;
		synchronized (_chDataBuf) {
			if (_chDataBuf.size() > 0) {
				sd = (SMARTSData)_chDataBuf.elementAt(0);
				_chDataBuf.removeElementAt(0);
			}
		}
		return sd;
	}

	//-------------------------------------------------------------------------- chDataBufferClear
	/**
	* This method removes all datasets from the chDataBuffer.
	**/
	public void chDataBufferClear() {
		_chDataBuf.removeAllElements();
	}



	//-------------------------------------------------------------------------- chDataBufferRemoveOldest
	/**This method removes the oldest samples from the buffer. API users should call this
	* method after processing data from the buffer, and ideally, remove only as many samples
	* as they have consumed.
	* @param nSamples The oldest N samples.
	**/
	public void chDataBufferRemoveOldest( int nSamples) {
		synchronized (_chDataBuf) {
			// A count larger than the buffer is clamped to its size.
			if (nSamples > _chDataBuf.size()) nSamples = _chDataBuf.size();
			_chDataBuf.doRemoveRange(0, nSamples);
		}
	}



	//=======================================================================
	//				I N N E R     C L A S S E S
	//=======================================================================
	//-------------------------------------------------------------ServiceStarter
	/**
	* Class that starts a new RxWorker for every client that connects to our port,
	* forcing off any previously connected client.
	*/
	class ServiceStarter implements TCPServiceProvider {
	    public void provideService( SimpleSocket sock) {
			if (_clientList.size() > 0) {
				UserMsg.log(getName() + " Logoff forced by new telemetry connection");
				try { 
					((RxWorker)_clientList.get(0)).disconnect();
					// Blocks the accepting thread for 2 s, giving the old worker time to finish
					// before the new one starts.
					Misc.sleep(2000);
				}
				catch (Exception e) {}
			}
	 		_rxWorker = new RxWorker(TelemetryBase.this, getName(), sock);
			_clientList.add(_rxWorker);
	        _rxWorker.start();
		}
	}



	//-------------------------------------------------------------------------- T X   W O R K E R
	/**
	* The thread that waits for buffered data and hands it to onTxDataAvailable
	* while a client is connected.
	*/
	private static class TxWorker extends Thread {
		private boolean _quit				= false;
		private final TelemetryBase telemetry;

		public TxWorker( TelemetryBase tb, String sNickName) {
		  super(sNickName);
		  telemetry = tb;
		  _quit = false;
		}

		public void run() {
			// One below the inherited priority, so sending yields to other threads.
			setPriority(getPriority()-1);
			// Tx Available Loop
			while (!_quit) {
				try {
					// Don't lock/thrash the CPU, but be patient
					if (telemetry._chDataBuf.size() <= 0) synchronized (telemetry._chDataBuf) { telemetry._chDataBuf.wait(2000); }
					if (_quit) break;
					if (telemetry._chDataBuf.size() > 0) {
						if (telemetry.isDebugMask(2)) UserMsg.debug(getName() + " Tx available.");
						// Skipped during trimming. The loop retries after the 200 ms pause.
						if (telemetry._doingHouskeeping == false) telemetry.onTxDataAvailable();
						// Be patient to allow CPU to do your bidding
						Misc.sleep(200);
					}
				}
				catch (Exception e) {}
			}
		}

		public void quit() {
			_quit = true;
		}
	}



	//-------------------------------------------------------------------------- R X   W O R K E R
	/**
	* The thread that serves one client connection: it starts the TxWorker, reads incoming
	* data and calls onRxDataAvailable until the connection is lost.
	*/
	private static class RxWorker extends Thread {
		protected DataConnection _dataCon        = null;
		private final TelemetryBase telemetry;

		public RxWorker( TelemetryBase tb, String sNickName, DataConnection con) 
		  { super(sNickName);
			telemetry = tb;
			_dataCon = null;
			_dataCon = con;
		   }



		public void run() {
			// Any earlier Tx worker is told to quit before a new one starts.
			if (telemetry._txWorker != null) telemetry._txWorker.quit();
			telemetry._pushBack = -1;
			if (_dataCon.isConnected()) {
				// Start the Tx Worker
				telemetry._txWorker = new TxWorker(telemetry, getName());
				telemetry._txWorker.start();
				// A failing onConnect closes the connection. The Rx loop below checks isConnected
				// before its first read.
				try { telemetry.onConnect(); } catch(Exception e) { disconnect(); }
				UserMsg.log(getName() + " Connected: " + _dataCon.toString());
			}

			// Rx Available Loop
			while (!telemetry.isQuit() && _dataCon.isConnected()) {
				try {
					// Wait for one byte and keep it as push-back for read()
					if (telemetry._pushBack == -1) {
						// This read blocks for one byte instead of polling. The byte is held in
						// _pushBack and read() returns it first. onRxDataAvailable must consume
						// it; while it stays, the loop calls the handler again without reading.
						int chB = _dataCon.getInputStream().read();
						if (chB == -1) throw new IOException("EOS");
						telemetry._pushBack = chB;
					}
					if (telemetry.isDebugMask(1)) UserMsg.debug(getName() + " Rx available.");
					telemetry.onRxDataAvailable();
				}
				catch (Exception e) {
					// Any exception, including one from onRxDataAvailable or the EOS above, ends
					// the session.
					break;
				}
			}
			disconnect();
			UserMsg.log(getName() + " Disconnected");
			telemetry.onDisconnect();
			// The Tx worker is stopped only after onDisconnect has run.
			if (telemetry._txWorker != null) telemetry._txWorker.quit();
			telemetry._txWorker = null;
		}



		public DataConnection connection() {
			return _dataCon;
		}



		public void disconnect() {
			interrupt();
			if (_dataCon != null) _dataCon.disconnect();
			telemetry._clientList.remove(this);
		}
	}

	//===========================================================================
	static class JVector extends Vector {
		private final TelemetryBase telemetry;

		public JVector(TelemetryBase tb, int sz) {
			super(sz);
			telemetry = tb;
		}



		/**
		 * removeRange is protected in Vector. Its second argument is the exclusive end index, not
		 * a count; the two agree only because every caller here passes 0 as the start.
		 */
		public synchronized void doRemoveRange( int nIndex, int nEnd) {
			removeRange(nIndex, nEnd);
		}
	}
}
