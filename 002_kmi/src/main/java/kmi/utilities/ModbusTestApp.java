/*
 * Console tool for exchanging raw Modbus frames with a TCP host. init asks for host and port,
 * connects a SimpleSocket and starts two threads that share it. CltTxWorker reads lines of hex
 * bytes from the keyboard, sends them followed by their Modbus CRC16, and clears the shared
 * _inputIx so the reply lands at the start of the receive buffer. CltRxWorker collects incoming
 * bytes and, after about a second of silence, prints the frame with both the received and the
 * computed CRC.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.ModBusCRC16;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class ModbusTestApp
{
  boolean _rxThreadPause = false;
	CltRxWorker _rxWorker;
	CltTxWorker _txWorker;
  SimpleSocket _ss = null;
	int    portNo = 0;
	String orbHost = "";
	int    _inputIx;
	/**
	 * One reader on System.in, shared by the prompts in init and by the transmit thread.
	 */
	protected static BufferedReader _keybReader = new BufferedReader(new InputStreamReader(System.in));

	//=============================================================================
	public static void main (String args [])
	//=============================================================================
	{
		UserMsg.info("Modbus Test App" + Misc.EOL);
		try
		{
		  ModbusTestApp ml = new ModbusTestApp();
		  ml.init();
		}
		catch(Exception e) { UserMsg.debug(e); }
	}
	public void init()
	{
		while (orbHost.length() == 0)
		{
			System.out.print("Host: ");
			orbHost = kbReadLine();
		}
		// The prompt repeats while portNo is 0, so an entry that atoi turns into 0 is asked for
		// again; end of input ends init.
		while (portNo == 0)
		{
			System.out.print("Port: ");
			String portStr = kbReadLine();
			if (portStr == null)
				return;
			portNo = Misc.atoi(portStr);
		}
    
    _ss = new SimpleSocket (orbHost, portNo);
    
		if (_ss != null)
		{
      // A failed connect prints the error and returns before either thread is started.
      try { _ss.connect(); }
			catch(Exception e) { System.err.println("Error: " + e.toString()); return; }
		    
		  // Start Receive Worker thread
		  _rxWorker = new CltRxWorker (this, "CltRThread");
		  _rxWorker.start();

		  // Start Transmit Worker thread
		  _txWorker = new CltTxWorker (this, "CltTThread");
		  _txWorker.start();
			
			Misc.sleep(2000);
		}
	}
	/**
	 * Writes are dropped when there is no connected socket, and write errors are ignored.
	 */
	protected void ssSend(byte buf[]) 
	{ 
		if (_ss == null || !_ss.isConnected()) 
			return;
 
		try { _ss.getOutputStream().write(buf); }
    catch (IOException ioe) {}
	}
	protected void ssSend(final String s) { ssSend(s.getBytes()); }
	/**
	 * Sends s, then zero bytes up to len characters: ("AB", 5) sends A, B and three zeros. A
	 * string at least len long is sent whole, with no padding.
	 */
	protected void ssSend(final String s, final int len)
	{
		ssSend(s); byte c[] = new byte[1]; c[0] = 0;
		int pad = len - s.length();
		for (int i=0; i<pad; i++) ssSend(c);
	}
	protected void ssSend(final int i) { byte b[] = new byte[4]; ByteUtil.stuffInt(i, b, 0); ssSend(b); }
  protected void ssSendShort(int i) { byte b[] = new byte[2]; ByteUtil.stuff2ByteInt(i, b, 0); ssSend(b); }
	protected void ssSend(final double f)  { byte b[] = new byte[8]; ByteUtil.stuffDouble(f, b, 0); ssSend(b); }

	protected static final String kbReadLine()
	{
		// After each line, any leftover typed input is discarded; null means end of input or a
		// read error.
		try { String input = _keybReader.readLine(); kbFlush(); return input; } catch(Exception e){}
		return null;
	}
	protected static final int kbReadChar()
	{
		try { return _keybReader.read(); } catch(Exception e){}
		return 0;
	}
  /**
   * Polls every 200 ms and discards whatever is waiting, stopping after a pause in which nothing
   * arrived; each call therefore takes at least 200 ms.
   */
  protected static final void kbFlush() 
	{ 
		boolean numFlushed = true; 
		while (numFlushed) 
		{ 
			Misc.sleep(200); 
			numFlushed = false; 
			try 
			{ 
				while (System.in.available() > 0) 
				{ 
					kbReadChar(); 
					numFlushed = true; 
				} 
			} 
			catch (IOException ioe) { } 
		} 
	}

  //***********
  // === CltRxWorker: This is the thread that receives data from the server and prints it with its CRC
  //***********
  //-----------------------------------------------------------------------------
  private static class CltRxWorker extends Thread
  //-----------------------------------------------------------------------------
  {
     boolean _isRunning = true;
     /**
      * Bytes past the 200th of a frame are dropped, but they still reset the idle count.
      */
     byte ibuf[] = new byte[200];
		int _tmo = 0;
		private final ModbusTestApp owner;

		// Construct the worker
		public CltRxWorker(ModbusTestApp owner, String name)
		{ 
			super(name); 
			this.owner = owner;
			_isRunning = true; 
		}
    public void gracefulExit() { _isRunning = false; }
    public void run()
     {
			owner._inputIx = 0;
			_tmo = 0;
			//--------------------------------------------------------------------
			// Loop to receive packets from server
			//--------------------------------------------------------------------
			while ( _isRunning)
			{
				try
				{
					int b = -1;
					// available() is checked first, so the loop never blocks in read and can keep
					// counting idle polls.
					if (owner._ss.getInputStream().available() > 0)
					{
						b = owner._ss.getInputStream().read();
					}
					if ( b != -1)
					{
						if (owner._inputIx < ibuf.length)
							ibuf[owner._inputIx++] = (byte) b;
						_tmo = 0;
					}
					else
					{
						Misc.sleep(20);
						if (owner._inputIx > 0)
						{
							_tmo++;
							// Each idle poll sleeps 20 ms, so a frame is printed after 51 empty
							// polls, about one second without new bytes.
							if (_tmo > 50)
							{ 
								ModBusCRC16 crc = new ModBusCRC16();
								System.out.print("Read:");
								// The last two bytes are taken as the received CRC, so the CRC is
								// computed only over the bytes before them.
								for (int i=0; i<owner._inputIx-2; i++) 
                {
                  crc.update(ibuf[i]);
                  System.out.print(" " + Misc.toHex(ibuf[i], 2)); 
                }
                System.out.println("");
                if (owner._inputIx >= 2)
                  System.out.println("iCRC: " + Misc.toHex(ibuf[owner._inputIx-1], 2) + Misc.toHex(ibuf[owner._inputIx-2], 2));
                System.out.println("cCRC: " + Misc.toHex(crc.value() >> 8, 2) + Misc.toHex(crc.value() & 0xFF , 2));
				        owner._inputIx = 0;                
							}
						}
  				}
		   	}
				catch(Exception e)	 { System.err.println("Error: " + e.toString()); _isRunning = false; }
			}
		}
  }

  //-----------------------------------------------------------------------------
  private static class CltTxWorker extends Thread
  //-----------------------------------------------------------------------------
  {
    boolean _isRunning = true;
    String wstr;
		private final ModbusTestApp owner;

    public CltTxWorker (ModbusTestApp owner, String name) 
		{ 
			super(name); 
			this.owner = owner;
			this._isRunning = true;
		}
    public void gracefulExit() { _isRunning = false; }
    public void run()
		{ 
		  ModbusTestApp.kbFlush();
      while(_isRunning) 
      { 
				System.out.print("Packet to send: ");
				wstr = kbReadLine(); 
				// Input has ended: nothing more can be sent, so the receiver stops too.
				if (wstr == null) { owner._rxWorker.gracefulExit(); return; }
			  StringTokenizer st = new StringTokenizer(wstr);
				byte b[] = new byte[1];
        int val;
				ModBusCRC16 crc = new ModBusCRC16();
				// Clearing the shared index makes the reply start at the beginning of the receive
				// buffer.
				owner._inputIx = 0;
        while(st.hasMoreTokens())
				{
          // Each token is read as hex and only its low byte is sent: "01 03 00 00 00 0A" sends six
          // bytes, then the CRC low byte and high byte.
          val = Misc.htoi(st.nextToken());
          crc.update((byte) val);
          b[0] = (byte) (val);
					owner.ssSend(b);
				}
        b[0] = (byte)(crc.value() & 0xff);
        owner.ssSend(b);
        b[0] = (byte)((crc.value() & 0xff00) >> 8);
        owner.ssSend(b);
				// The pause outlasts the receiver's one-second idle wait, so a reply that arrives
				// promptly is printed before the next prompt.
				Misc.sleep(5000);
			}
		}
  }
}
