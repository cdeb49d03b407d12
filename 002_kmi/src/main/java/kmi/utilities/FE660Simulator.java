/*
 * Runs a TCP server on port 9980 that imitates an instrument answering line-based text commands,
 * and it serves one client at a time. The constructor opens the listening socket and then loops
 * forever: waitForConnection blocks until a client connects, a TxWorker thread echoes the client's
 * bytes and passes each complete line to process, and the constructor joins that thread before
 * accepting the next client. process dispatches on the first word to the command handlers, which
 * reply through output. The channel values in chUp and chData persist across connections because
 * they belong to the simulator, not to the worker.
 */
package kmi.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

/**
 * Simulates an FE660 unit answering simple text commands over TCP
 */
public class FE660Simulator {

	ServerSocket _serverSocket = null;
	DataConnection _dataCon = null;
	int _tcpPort;
	/**
	 * Per-channel direction flags for nextData; true means the next value rises.
	 */
	boolean chUp[] = {true,true,true,true,true,true,true,true};
	/**
	 * Current value of each of the eight simulated channels, starting at 0 through 7.
	 */
	int chData[] = {0,1,2,3,4,5,6,7};
	final int UPPER_LIMIT = 20;
	final int LOWER_LIMIT = -20;
	

	/**
	 * Constructor
	 * 
	 */
	public FE660Simulator(String[] args) {

		System.out.println("FE660Simulator v1.0");
		_tcpPort = 9980;
		try {
			// Allows a backlog of 10 pending connections; if binding fails the constructor returns
			// and main exits without serving.
			_serverSocket = new ServerSocket(_tcpPort, 10);
		} catch (IOException e) {
			System.err.println("Socket open: " + e.getMessage());
			return;
		}

		while (true) {

			System.out.println("Waiting for connection on port " + _tcpPort);

			DataConnection con = waitForConnection(_tcpPort);
			if (con == null)
				break;

			TxWorker txWorker = new TxWorker(this, "FE660Simulator", con);
			txWorker.start();

			// Wait for workers to clean up
			try {
				// Joining here keeps only one client active, since the next accept happens only
				// after this worker ends.
				txWorker.join();
			} catch (InterruptedException e) {
				System.err.println("FE660Simulator (Tx) " + e.getMessage());
			}
			System.out.println("Dropped connection");
			Misc.sleep(100);
		}
	}

	/**
	 * Thread that echoes input and answers each complete line
	 */
	private static class TxWorker extends Thread {

		private final FE660Simulator s;

		/**
		 * constructor
		 */
		public TxWorker(FE660Simulator s, String threadName, DataConnection dataCon) {
			super(threadName);
			this.s = s;
			// The connection is stored on the shared simulator so that process and output write to
			// this client's socket.
			s._dataCon = dataCon;
		}

		/**
		 * run
		 */
		public void run() {

			String str = "";
			try {
				while (true) {
					int b = s._dataCon.getInputStream().read();
					if (b < 0)
						break;
					// Either CR or LF ends a line; with CRLF input the second terminator finds str
					// empty and is skipped, so one line gives one reply.
					if (b == '\n' || b == '\r') {
						if (str.length() > 0) {
							// CRLF is sent before the reply so the bracketed answer starts on a
							// new line after the echoed command.
							s._dataCon.getOutputStream().write('\r');
							s._dataCon.getOutputStream().write('\n');

							System.out.println("Processing " + str);

							// Now process whole line
							s.process(str);

							str = "";
						}
					} else {
						// Each byte that is not a terminator is echoed back at once, like a
						// terminal's local echo.
						s._dataCon.getOutputStream().write(b);
						str += (char) b;
					}
				}
			} catch (IOException e) {
				// connection dropped
			} finally {
				s._dataCon.disconnect();
			}
		}
	}
	
	private void process(String str) throws IOException
	{
		// Commands match case-insensitively; a blank line or an unknown first word answers UC, and
		// the handlers answer IP for a wrong number of arguments.
		StringTokenizer st = new StringTokenizer(str.toUpperCase());
		if(st.countTokens() == 0)
			output("UC");
		else
		{
			String tok1 = st.nextToken();
			if(tok1.equals("CA"))
				caCommand(st);
			else if(tok1.equals("DL"))
				dlCommand(st);
			else if(tok1.equals("FR"))
				frCommand(st);
			else if(tok1.equals("P1"))
				p1Command(st);
			else
				output("UC");
		}	
	}
	
	private void caCommand(StringTokenizer st) throws IOException
	{
		if(st.countTokens() == 0)
			output("OK=00D8BFDF");
		else if(st.countTokens() == 2)
			output("OK");
		else
			output("IP"); // error
	}

	private void dlCommand(StringTokenizer st) throws IOException
	{
		if(st.countTokens() != 1)
		{
			output("IP"); // error
			return;
		}
		String sleep = st.nextToken();
		// Blocks the worker thread, so no further input is echoed or processed until the delay
		// ends.
		Misc.sleep(Misc.atoi(sleep));
		output("OK");
	}

	private void frCommand(StringTokenizer st) throws IOException
	{
		if(st.countTokens() != 1)
		{
			output("IP"); // error
			return;
		}
		String chan = st.nextToken();
		Misc.atoi(chan);
		output("OK=15360");
	}

	private void p1Command(StringTokenizer st) throws IOException
	{
		if(st.countTokens() < 1)
		{
			output("IP"); // error
			return;
		}
		String res = "OK=";
		String hex = st.nextToken();
		int chans = 0;
		int mask = Misc.htoi(hex);
		// Bits 8-15 of the mask must equal 0xC0, and the low byte then picks the channel count:
		// 0xFF gives 8, 0x7F gives 7, and anything else gives IP. For example "P1 C07F" returns
		// OK=0000 followed by seven values, each written as eight hex digits split into two
		// space-separated groups of four.
		if((mask & 0xff00) != 0xc000)
			output("IP"); // error
		else
		{
			chans = -1;
			if((mask & 0xff) == 0xff)
				chans = 8;
			if((mask & 0xff) == 0x7f)
				chans = 7;
			if(chans > 1)
			{
				res += "0000";
				for(int i = 0; i < chans; ++i)
				{
					String str = Misc.toHex(nextData(i),8);
					res += " ";
					res += str.substring(0,4);
					res += " ";
					res += str.substring(4,8);
				}
				output(res);
			}
			else
				output("IP"); // error
			}
	}

	/**
	 * Produces a triangle wave for each channel: channel 0 returns 1, 2, ... 20, then turns and
	 * returns 19, 18, ... -20, then rises again.
	 */
	private int nextData(int ch)
	{
		int val;
		boolean inc = chUp[ch];
		
		if(inc)
		{
			val = ++chData[ch];
			if(val >= UPPER_LIMIT)
				chUp[ch] = false;
		}
		else
		{
			val = --chData[ch];
			if(val <= LOWER_LIMIT)
				chUp[ch] = true;
		}
		chData[ch] = val;
		return val;
	}

	private void output(String str) throws IOException
	{
		// Each reply is framed as "[text]" plus CRLF, for example "[OK]\r\n".
		OutputStream os = _dataCon.getOutputStream();
		
		os.write("[".getBytes());
		os.write(str.getBytes());
		os.write("]\r\n".getBytes());
	}

	/**
	 * Wait for connection
	 */
	private DataConnection waitForConnection(int port) {
		// Retries forever with a one-second pause after each failed connection attempt, so it
		// returns only a connected DataConnection.
		DataConnection dataCon = null;

		while (true) {
			try {
				dataCon = new SimpleSocket(_serverSocket);
				dataCon.connect();
				break;
			} catch (Exception e) {
				if (dataCon != null) {
					dataCon.disconnect();
					dataCon = null;
				}
				String msg = "ATPServer WFC " + e.getMessage();
				UserMsg.error(msg);
				Misc.sleep(1000);
			}
		}
		return dataCon;
	}

	public static void main(String[] args) {
		new FE660Simulator(args);
	}	
}
