/*
 * Copies a directory tree of miniSEED files into a new tree and replaces the station code in every
 * record header with one the user types. The constructor gets the source directory, target
 * directory and station ID through dialogs, and pads the ID to five bytes in staBytes. It then
 * starts firstReadDir, which recurses through the source, recreates each directory under the
 * target and passes every plain file to firstReadFile. firstReadFile finds the record length with
 * test reads, then copies the file one record at a time and patches each record.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;

public class MSEEDFixer 
	{

	String inputDir;
	String outputDir;
	String staID;
	/**
	 * Station ID padded to exactly five bytes; firstReadFile copies it into every record, so it
	 * must be set before any file is processed.
	 */
	byte[] staBytes = null;
	
	public MSEEDFixer(String[] args)
		{
		System.out.println("MSEEDFixer v1.0");

		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select the source directory");
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		inputDir = chooser.getSelectedFile().getAbsolutePath();
		
		JFileChooser chooser2 = new JFileChooser(".");
		chooser2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser2.setDialogTitle("Select the target directory");
		if (chooser2.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		outputDir = chooser2.getSelectedFile().getAbsolutePath();

		staID = GUI.getString("Station ID?", "MSEEDFixer");
		// A longer ID cannot fit the five-byte header field, so the run stops before any file is
		// touched.
		if (staID.length() < 1 || staID.length() > 5)
			{
			System.out.println("Invalid Station ID: " + staID);
			return;
			}
		// Pads with spaces to five characters, e.g. "KMI" becomes "KMI  ".
		while (staID.length() < 5)
			staID += " ";
		staBytes = staID.getBytes();
			
		System.out.println("Initial file scan...");
		firstReadDir(inputDir, outputDir);
		
		}

	
	public void firstReadFile(String inFile, String outFile)
		{	
		if (inFile.endsWith("."))
			return;
		
		System.out.println("Processing: " + inFile);
		
		// exp and dataRecLen change together through the fallbacks below: 9 with 512, 10 with 1024
		// and 12 with 4096.
		int exp = 9;
		int dataRecLen = 512;
		
		MiniSeedChannelHolder mdcHolder = new MiniSeedChannelHolder(exp);
		int ptr1, ptr2;
	
		StringBuffer errmsg = new StringBuffer();
	
		int ix  = 0;
		FileInputStream in = null;
		DataOutputStream out = null;
		try
			{
			boolean stat = mdcHolder.readFile(inFile,errmsg);
			if (!stat) // Exponent wrong, probably
				{
				dataRecLen = 1024;
				exp = 10;
				mdcHolder = new MiniSeedChannelHolder(exp);
				stat = mdcHolder.readFile(inFile,new StringBuffer());
				if (!stat)
					{
					dataRecLen = 4096;
					exp = 12;
					mdcHolder = new MiniSeedChannelHolder(exp);
					stat = mdcHolder.readFile(inFile,new StringBuffer());
					}
				}
			if (stat)
				{	
				// The holder only checks the format and settles the record length; the copy below
				// works on raw bytes.
				mdcHolder.cleanupBeforeExit();
				ptr1 = 0;
				ptr2 = 0;
				int nrecs;
				in = new FileInputStream(inFile);
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
				// Integer division drops any tail shorter than one record, e.g. 1300 bytes at 512
				// per record gives 2 records, and 276 bytes are not copied.
				nrecs = in.available()/dataRecLen;
				if (nrecs <= 0)
					{
					System.out.println("There are no data records in the file");
					in.close();
					out.close();
					// The output file was already created empty, so it is removed rather than left
					// behind.
					new File(outFile).delete();
					return;
					}
				byte[] data = new byte[dataRecLen];
				for (int i = 0; i < nrecs; i++)
					{
					in.read(data);
					// Overwrite the station field of the record header
					for (int j = 0; j < 5; j++)
						{
						// Offsets 8 to 12 hold the station code in the miniSEED fixed header;
						// every other byte is written unchanged.
						data[8 + j] = staBytes[j];
						}
					out.write(data);
					}
				if (in != null)
					in.close();
				if (out != null)
					{
					out.flush();
					out.close();
					}
				}
			else
				System.out.println("NOT Valid MiniSEED: " + inFile);
			}
		catch (IOException e)
			{
			System.out.println("Read error1: " + e.toString());
			try
			   {
			   if (in != null)
			   	in.close();
			   if (out != null)
			   	{
			   	out.flush();
			   	out.close();
			   	}
			   }
			catch (IOException e1)
				{
			   }
			}
		}

	public void firstReadDir(String inPath, String outPath)
		{
		File ep = new File(inPath);
		if (ep.exists())
		{
		if (ep.isDirectory())
			{
			String s;
			File op = new File(outPath);
			if (!op.exists())	// Recreate any sub-directories here
				op.mkdirs();
			File[] files = ep.listFiles();
			for (int ii = 0; files != null && ii < files.length; ii++)
				{
				s = files[ii].getName();
				// Each entry keeps its name under the target, so the output tree mirrors the input
				// tree.
				firstReadDir(inPath + File.separatorChar + s, outPath + File.separatorChar + s);
				}
			}
		else
			firstReadFile(inPath, outPath);
		}
		}


	public static void main(String[] args)
		{
		new MSEEDFixer(args);
		}
	}
