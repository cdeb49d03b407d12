/*
 * Interactive console tool for sending raw bytes over a serial port and showing the reply. It asks
 * for port, baud rate and a per-byte delay, then opens the port. It then loops: each input line of
 * hex byte values is sent one byte at a time, and incoming bytes are printed until the line goes
 * quiet. End of console input or any exception ends the program.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

public class Xriotest 
{
	static final int CMD_MODE = 0xFE;
	static final int CMD_DEVICE = 0xFC;
	static final int CMD_DEVICE_XR = 0x31;
	static final int CMD_REPORTING = 0x1B;
	static final int CMD_SETRELAYS = 0x28;
	static final int CMD_GETRELAYS = 0x18;
	static final int CMD_COMTEST = 0x21;
	static final int CMD_RESPONSE = 0x55;
	
	static final int DEVICE0 = 0;
	static final int DEVICE0_XR = 1;
	
	static final int DELAY_OPENLOOP = 100;
	static final int DELAY_SPACING = 20;
	static final int DELAY_SHORT = 500;
	static final int DELAY_LONG = 10000;
	static final int DELAY_NORMAL = 1000;

	public Xriotest(String[] pArgs) 
	{
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

		try
		{
			System.out.print("COM port: ");
			String port = console.readLine();
			// readLine returns null at end of input, which ends the program before the port is
			// opened.
			if (port == null) { return; }
			System.out.println("Port: "+port);
			
			System.out.print("Baud rate: ");
			String baud = console.readLine();
			if (baud == null) { return; }
			System.out.println("Baud: "+baud);
			
			System.out.print("Char spacing (ms): ");
			String spacing = console.readLine();
			if (spacing == null) { return; }
			System.out.println("Spacing: "+spacing);
			
			// Connect...
			
			DataConnection conn = null;
			
			if (port != null)
			{
				SimpleSerialPort serialport = null;
				
				String mode = "8n1n";
				if (mode != null)
				{
					if (mode.length() > 0)
					{
						int bps = Misc.atoi(baud);
						
						// Opens the port with the parsed baud rate and the mode string "8n1n".
						serialport = new SimpleSerialPort(port,bps,mode);
					}
				}
				else
				{
					if (serialport == null) { serialport = new SimpleSerialPort(port,Misc.atoi(baud),"8N1U"); }
				}
				
				conn = (DataConnection) serialport;
			}
			
			// Get I/O streams...
		
			conn.disconnect();
			// Waits 2 seconds between disconnect and connect, so the port is closed before it is
			// reopened.
			Misc.sleep(2000);
			conn.connect();

			OutputStream out = conn.getOutputStream();
			InputStream in = conn.getInputStream();
			
			int spacingMs = Misc.atoi(spacing);
			
			// Main Loop
			
			while (true)
			{
				System.out.print("> ");
				String cmd = console.readLine();
				if (cmd == null) { return; }
				StringTokenizer tokens = new StringTokenizer(cmd);
				
				// Send out the command
				
				while (tokens.hasMoreTokens())
				{
					// Each token is read as hex, e.g. "FE 31" sends 254 then 49, and write sends
					// the low 8 bits of the value. A token that is not hex throws and ends the
					// program through the outer catch.
					int val = Integer.valueOf(tokens.nextToken(),16);
					
					out.write(val);
					
					Misc.sleep(spacingMs);
					
					System.out.print("["+Misc.toHex(val,2)+"]");
				}
				
				// Echo response
				
				System.out.println("");
				
				int lastVal = -1;
				// Reads until 21 consecutive 50 ms polls find nothing, about 1.05 s of silence;
				// each received byte resets the countdown to 20, so a steady reply keeps the loop
				// going.
				int loopDelay = 20;
				boolean receivedSomething = false;
				while (loopDelay >= 0)
				{
					if (in.available() > 0)
					{
						int val = in.read();
						System.out.print("<"+Misc.toHex(val,2)+">");
						lastVal = val;
						receivedSomething = true;
						loopDelay = 20;
					}
					else
					{
						Misc.sleep(50);
						loopDelay--;
					}
				}
				if (receivedSomething) { System.out.println(""); }
			}
		}
		catch (Exception e)
		{
			System.out.println("Err: "+e.toString());
		}
	}
	
	public static void main(String[] args)
	{
		Xriotest app = new Xriotest(args);	
	}
}
