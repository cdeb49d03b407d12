/*
 * Dumps the records of one fixed binary file for inspection. After a fixed header it reads
 * type-and-size prefixed records, inflates each compressed body, and prints the inflated bytes one
 * per line as hex.
 */
package kmi.utilities;

import java.io.FileInputStream;
import java.util.zip.Inflater;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;

public class mtest
{
	String THE_FILE = "C:\\data\\events\\matlab32.mat";
	byte []buf = new byte[4096];

	//*******************************************************************

	public mtest(String[] args)
	{
		try (FileInputStream is = new FileInputStream(THE_FILE))
		{

			if (is != null)
			{
				// The first 128 bytes are read into buf and discarded as a header before the first
				// record.
				int count = 128;
				int size = 0;
				int expectedType = 15; // 15 - compress, 14 -dont
				
				is.read(buf, 0, count);
				for (int n = 0; n < 25; ++n)
				{
					//data type: 15 = compress, 14 not
					is.read(buf, 0, 4);
					// Each record starts with a 4-byte type and then a 4-byte size, both
					// byte-order reversed by swapInt; reading stops at the first type other than
					// expectedType, or after 25 records.
					int dataType = ByteUtil.swapInt(ByteUtil.toInt4(buf, 0));
					if (dataType != expectedType)
						break;
					
					System.out.println("Record: "+n);
					
					//get the size
					is.read(buf, 0, 4);
					size = ByteUtil.swapInt(ByteUtil.toInt4(buf, 0));
					System.out.println("size: "+size);
					
					// The compressed body of size bytes goes into buf and is inflated into at most
					// 4000 bytes; resultLength is how many were produced.
					is.read(buf, 0, size);
					Inflater de = new Inflater();
					de.setInput(buf, 0, size);
					byte[] result = new byte[4000];
					int resultLength = de.inflate(result);
					de.end();
					System.out.println("resultLength: "+resultLength);
					
					for (int c = 0; c < resultLength; ++c)
					{
						byte ch = result[c];
						// Bytes from 33 to 126 are printable, so their character is printed beside
						// the hex value.
						if (ch > ' ' && ch < 127)
						{
							byte []b = new byte[2];
							b[0] = result[c];
							b[1] = 0;
							System.out.println("["+c+"] "+Misc.toHex(ch,2) + " ("+new String(b)+")");
							
						}
						else
							System.out.println("["+c+"] "+Misc.toHex(ch,2));
					}
				}
			 }
		} 
		catch (Exception e) 
		{
			System.err.println("Err: "+e.toString());
		}
	}
		
	//***********************************************************************
	
	public static void main(String[] args)
	{
		new mtest(args);
	}

}
