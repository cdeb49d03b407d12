package kmi.utilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.DataConnection;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

/**
 * This is just a quick test program for loading a PSU image
 * over a serial port.
 */
public class psuloadtest
{
    DataConnection _con;
	InputStream _serialIn = null;
	OutputStream _serialOut = null;
	protected static final int BAUD_RATE = 9600;
	SimpleSerialPort sp = null;

	//***********************************************************************

	public psuloadtest(String[] args)
	{
		int rc;
		String port = null;
		String imageFile = null;
		
		try
		{
			System.out.println("PSU loader test program");

			// The first argument is the port and the second the image file; any that are missing
			// are asked for interactively.
			if (args.length > 0)
				port = args[0];
			else
				port = GUI.getString("COM port?", "COM");

			System.out.println("Port: "+port);
			
			if (args.length > 1)
				imageFile = args[1];
			else
			{
				JFileChooser fc = new JFileChooser(".");
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setDialogTitle(Language.translate("Open a PSU image file"));
				ExtFileFilter ef = new ExtFileFilter(".s28");
				fc.setFileFilter(ef);
				
				int fcrc = fc.showOpenDialog(null);
				if (fcrc == JFileChooser.APPROVE_OPTION)
				{
					// A typed name without ".s28" gets the extension appended.
					imageFile = fc.getSelectedFile().getPath();
					//see if we need to add the extension
					if (!imageFile.toLowerCase().endsWith(".s28"))
						imageFile = imageFile + ".s28";
				}
				else
				{
					return;
				}
			}

			System.out.println("Image: "+imageFile);

			// connect directly to the serial port
			setupSerialPort(port, BAUD_RATE);

			if (_con != null)
			{
				System.out.println("Port connected");

				// buffalo command: NL [BL] >
				sendNL();
				// Each command is sent only after the PSU prints its prompt.
				waitPrompt((byte)'>');

				// buffalo command DOFWUPDATE
				sendString("DOFWUPDATE");

				BufferedReader r = new BufferedReader(new FileReader(imageFile));
				try
				{

				// read file line by line
				String line = null;
				
				while ((line = r.readLine()) != null)
				{
					// send each line on the ^ prompt
					System.out.println("");
					// Every image line waits for the '^' prompt, so the PSU paces the upload.
					waitPrompt((byte)'^');
					// Image lines use a 4 ms gap per character, while commands use 1 ms.
					sendFastString(line);
				}

				}
				finally
				{
					r.close();
				}

				// finish transmission
				waitPrompt((byte)'^');
				sendString("DONE");

				// reset the PSU!
				waitPrompt((byte)'>');
				sendString("DORESET");
				
				byte b[] = new byte[1];

				// echo everything the PSU sends
				for (;;)
				{
				    // Echoes forever; the program ends only when stopped or when a read throws.
				    if (_serialIn.available() > 0)
				    {
						rc = _serialIn.read();
						if (rc >= 0)
						{
						    b[0] = (byte)rc;
						    System.out.write(b);
						}
				    }
				}
			}
			else
			{
				System.out.println("RXTX connection fail");
			}
		}
		catch (Exception e)
		{
			System.err.println("Err: "+e.toString());
		}
	}

	void setupSerialPort(String port, int baud)  throws Exception
	{
		sp = new SimpleSerialPort(port, baud, "8N1N");
		_con = sp;
		
		_con.connect();
		_serialIn = _con.getInputStream();
		_serialOut = _con.getOutputStream();
	}

    //***********************************************************************

    void sendNL() throws IOException
	{
		// Lines end with a single carriage return and no line feed.
		byte nl = '\r';
		_serialOut.write(nl);
	}

	//***********************************************************************

	void waitPrompt(byte prompt)  throws IOException
	{
		int rc;

		// read and echo until the prompt character arrives
		for (;;)
		{
		    // There is no timeout: this polls until the prompt byte arrives.
		    if (_serialIn.available() > 0)
		    {
				rc = _serialIn.read();
				echoCh(rc);
				// read() returns -1 at end of stream; echoCh skips it, but the byte cast makes it
				// compare as 0xFF.
				if ((byte)rc == prompt)
				    break;
		    }
		}
	}

	//***********************************************************************

	void echoCh(int c) throws IOException
	{
		if (c >= 0)
		{
		    // echo this char
		    byte bb[] = new byte[1];
		    bb[0] = (byte)c;
		    System.out.write(bb);
		}
	}
	
	//***********************************************************************

	void sendFastString(String s) throws IOException
	{
		// Uses the platform default charset.
		byte[] arr = s.getBytes();

		for (int n = 0; n < arr.length; ++n)
		{
			_serialOut.write(arr[n]);

			// delay between characters (value in milliseconds)
			Misc.sleep(4);
		}

		// write the newline
		sendNL();
	}

	//***********************************************************************

	void sendString(String s) throws IOException
	{
		byte[] arr = s.getBytes();

		for (int n = 0; n < arr.length; ++n)
		{
			_serialOut.write(arr[n]);

			// delay between characters (value in milliseconds)
			Misc.sleep(1);
		}

		// write the newline
		sendNL();
	}

	//***********************************************************************
	
	public static void main(String[] args)
	{
		new psuloadtest(args);
	}
}
