/*
 * Copies every .org file from a chosen input directory into a chosen output directory under the
 * same name. It rewrites fixed positions of the 1024-byte header and cuts each following record to
 * its first 2048 bytes. Both directories are picked in dialogs that start from values in a
 * settings file in the user's home directory. Files are handled in turn, and several failure cases
 * end the whole run rather than skipping one file.
 */
package kmi.utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.tools.ConfigFile;
import kmi.tools.ExtFilenameFilter;

public class orgconvert
{
	//***********************************************************************

	public orgconvert(String[] args)
	{
		// directory 
		String opath = "";
		String ipath = "";
		
		// A missing or unreadable settings file is ignored, so both directories then default to
		// the user's home directory.
		ConfigFile cf = new ConfigFile(System.getProperty("user.home") +
									   File.separatorChar+ "orgconvert.ini");
		try { cf.read(); } catch (IOException e) {}
		ipath = cf.getValue("IPATH", System.getProperty("user.home"));
		opath = cf.getValue("OPATH", System.getProperty("user.home"));

		JFileChooser fc = new JFileChooser(ipath);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Open ORG input file directory");
		int rc = fc.showOpenDialog(null);
		if (rc == JFileChooser.APPROVE_OPTION)
		{
			// A trailing separator is added so that ipath + fn and opath + fn below form full file
			// paths.
			ipath = fc.getSelectedFile().getAbsolutePath() + File.separator;
			cf.setValue("IPATH", ipath);
		}
		else
			return;

		fc = new JFileChooser(opath);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Open ORG output file directory");
		rc = fc.showSaveDialog(null);
		if (rc == JFileChooser.APPROVE_OPTION)
		{
			opath = fc.getSelectedFile().getAbsolutePath() + File.separator;
			cf.setValue("OPATH", opath);
		}
		else
			return;
		
		System.out.println("ORGConvert v1.0");
		
		// open input file
		System.out.println("Processing directory "+ipath);
		
		// With equal directories ofn would equal ifn, and opening the output stream would empty
		// the input before it is read.
		if (ipath.equalsIgnoreCase(opath))
		{
			System.out.println("* Directories CANNOT be the same!");
			return;
		}

		// scan input directory
		File dir = new File(ipath);
		// listFiles returns null when the path is not a readable directory; a directory with no
		// matching files gives an empty array and the loop does nothing.
		File fc2[] = dir.listFiles(new ExtFilenameFilter("org"));
		if (fc2 == null)
		{
			System.out.println("* There are no ORG files!");
			return;
		}

		for (int i = 0; i < fc2.length; ++i)
		{
			String fn = fc2[i].getName();
			String ifn = ipath + fn;
			String ofn = opath + fn;
			
			System.out.println("Processing "+fn);
			
			// does the file have any data?
			File g = new File(ifn);
			// A file shorter than one 1024-byte header stops the run here, so files later in the
			// list are not processed.
			if (g.length() < 1024)
			{
				System.out.println("* File has no data in it!");
				return;
			}
			
			DataInputStream is;
			try
			{
				is = new DataInputStream(new FileInputStream(ifn));
			} 
			catch (FileNotFoundException e)
			{
				System.out.println("* File disappeared mid-flight!");
				return;
			}
			
			DataOutputStream os;
			try
			{
				os = new DataOutputStream(new FileOutputStream(ofn));
			} 
			catch (IOException e)
			{
				System.out.println("* File open error!");
				try { is.close(); } catch (IOException e2) {}
				return;
			}
			
			if (is != null)
			{
				// copy first 1024 byte block
				try
				{
					byte [] block1 = new byte[1024];
					for (int n = 0; n < 1024; ++n)
						block1[n] = is.readByte();
					
					// header starts with "43"
					block1[0] = 52;
					block1[1] = 51;
					
						block1[52] = 32; //' ';
	    				block1[53] = 32; //' ';
	    				block1[54] = 53; //'5';
	    				block1[55] = 32; //' ';
	    				block1[56] = 32; //' ';
	    				block1[57] = 53; //'5';
	    				block1[58] = 32; //' ';
	    				block1[59] = 32; //' ';
	    				block1[60] = 53; //'5';
	    				block1[61] = 32; //' ';
	    				block1[62] = 32; //' ';
	    				block1[63] = 53; //'5';
	    				block1[64] = 32; //' ';
	    				block1[65] = 32; //' ';
	    				block1[66] = 53; //'5';
	    				block1[67] = 32; //' ';
	    				block1[68] = 32; //' ';
	    				block1[69] = 53; //'5';
	    				
					// length of messages, if set, is 4096
    				int eml = 2048;
    				// Byte 109 must be tested before the loop below fills bytes 105 to 1017 with
    				// spaces, which would overwrite it.
    				if (block1[109] == 50)
    					eml = 4096;	// there are messages
    				
    				System.out.println("Record length: "+eml);
    				
    				// a few spaces
    				for (int n = 105; n < 1018; ++n)
    				{
    					block1[n] = 32;
    				}
    				
    				// add "generator number"
    				block1[1018] = 52;
    				block1[1019] = 46;
    				block1[1020] = 50;
    				block1[1021] = 53;
    				
					for (int n = 0; n < 1024; ++n)
						os.writeByte(block1[n]);

					// the rest: copy only the first 2048 bytes of each record
					int z = 0; // byte count
					
					while (true)
					{
						byte b = is.readByte();
						
						// With eml 4096, bytes 0 to 2047 of each record are written and bytes 2048
						// to 4095 are dropped, and z returns to 0 at 4096; with eml 2048 every
						// byte is copied.
						if (z < 2048) // only the first 2048 bytes of a record are kept
						{
							os.writeByte(b);
						}
						
						++z;
						if (z >= eml) // end of record
						{
							z = 0;
							System.out.println("Record finished");
						}
					}
				} 
				catch (IOException e)
				{
					// finished
					try
					{
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					}
					catch (IOException e2)
					{
					}
					// Reading past the end throws EOFException, which is the normal way out of the
					// loop: both streams are closed and the next file follows, while any other I/O
					// error ends the run.
					if (!(e instanceof EOFException))
					{
						System.out.println("* File read/write error!");
						return;
					}
				}
			}
		}
	}

	//***********************************************************************

	public static void main(String[] args)
	{
		new orgconvert(args);
	}
}
