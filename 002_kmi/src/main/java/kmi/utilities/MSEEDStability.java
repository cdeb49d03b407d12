/*
 * Runs an endless round-trip test of Steim1 compression. Each pass fills 360000 samples with a
 * random offset plus small noise and dumps them as text to MSEEDStability.txt. It loads them into
 * a MiniSeedChannelHolder through a FileBasedTempDataArray, compresses them and writes the records
 * to MSEEDStability.C01. It then reads that file back and compares every sample. The method
 * returns on a mismatch, a wrong sample count or an I/O failure; otherwise the pass counter grows
 * forever.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.UserMsg;

public class MSEEDStability
	{
	
	/**
	 * Samples per pass; the scan count read back must equal it exactly.
	 */
	static final int DATASIZE = 360000;
	static final int NOISE = 40;
	final private static int DEFAULT_MSEED_EXP = 9;
	static final int RAMSAMPLES = 40000;

	public MSEEDStability(String[] args)
		{
		System.out.println("MSEEDStability v1.0");
		
		int pass = 1;
		int offset, isample;
		
		int[] samples = new int[DATASIZE];
		String fadd;
		// Carries the compressor's last value from one pass into the next, starting at 0.
		int laststeim = 0;
		while (true)
			{			
			System.out.print("Pass " + pass);
			// Math.random() - 0.5 lies in [-0.5, 0.5), so the offset lies in [-16000, 16000) after
			// truncation toward zero.
			offset = (int)(32000d*(Math.random() - 0.5));
			System.out.println(", Offset " + offset);
		
			File ftempo = new File("MSEEDStability.txt");
			// Removes the previous pass's outputs before new ones are written.
			ftempo.delete();
			ftempo = new File("MSEEDStability.C01");
			ftempo.delete();

			for (isample = 0; isample < DATASIZE; isample++)
   			     samples[isample] = offset + (int)(NOISE*(Math.random() - 0.5));
		    try 
     			{
				BufferedWriter bw = new BufferedWriter(new FileWriter("MSEEDStability.txt"));
				for (isample = 0; isample < DATASIZE; isample++) 
					{
					bw.write("" + samples[isample]);
					bw.newLine();
					}
				bw.close();
				bw = null;
				}
			catch (IOException e)
				{
				System.out.println("FAIL: Could not output dump text file");
				return;
			}
			

			
			MiniSeedChannelHolder mdcHolder = new MiniSeedChannelHolder(DATASIZE,DEFAULT_MSEED_EXP,100);
			mdcHolder.setStationName("KMI".getBytes());
			mdcHolder.setNetworkCode("KX".getBytes());
			mdcHolder.setLocationCode("L1".getBytes());
			long lTime;
	
			// Convert data to an FBTDA
		
			FileBasedTempDataArray fbtda = null;
			try
				{
				fbtda = new FileBasedTempDataArray("mshsamples",RAMSAMPLES,DATASIZE);
				}
			catch (IOException e)
				{
				UserMsg.error("MSWriter cannot create working sample array");
				return;
				}
			for (isample = 0; isample < DATASIZE; isample++)
				{
				fbtda.set(samples[isample], isample);
				fbtda.setClock((byte)100, isample);
				}
				
			mdcHolder.loadData(fbtda);

			mdcHolder.setChannelName("C01".getBytes());

			lTime = System.currentTimeMillis();
			mdcHolder.setTime((int) (lTime / 1000), (short) (lTime % 1000));

			int nout = 0;
			mdcHolder.setLastValue(laststeim);
			nout = mdcHolder.compress_steim1(false);
			laststeim = mdcHolder.getLastValue();
										
			fadd = "MSEEDStability.C01";
			boolean writeOK = true;
			try 
				{			
				DataOutputStream fout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fadd, false)));
		
				int idx;
				FileBasedIntArray cbuff = mdcHolder.getCompressedData();
				int t = mdcHolder.getDataRecLen() / 4;
				// Each record holds getDataRecLen()/4 ints, so m is the int count over all nout
				// compressed records.
				int m = t * nout;
				for (idx = 0; idx < m; idx++)  	
 				   fout.writeInt(cbuff.get(idx));
 
 				// Cleanup comes only after the loop has read every compressed int from cbuff.
 				fbtda.cleanup();
 				mdcHolder.cleanup();

				fout.flush();
				fout.close();		
				}
			catch (IOException e)
				{
				writeOK = false;
				UserMsg.error("Writing: " + e.getMessage());
				return;
				}
				
			int scnct = DATASIZE;
			if (writeOK)
				{
				// Read the file back and compare it with the generated samples
			  	MiniSeedChannelHolder mdhTest = null;			
				int ix;
				boolean stat = true;
			  		  	
			  	try 
			   	   {
			  		mdhTest = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
			  		StringBuffer errmsg = new StringBuffer();
			  		boolean rstat =  mdhTest.readFile("MSEEDStability.C01", errmsg);
	
				    if (!rstat) 			
				   	    {
						System.out.println("File: MSEEDStability.C01 not read.");
						return;
						}
					    
				    scnct = mdhTest.getScanCount();
	
				    if (scnct != DATASIZE)
				      {
					  System.out.println("Data is wrong size: " + scnct);
					  stat = false;
					  }
					else
						{
 				 		// Every mismatch is printed, not just the first; stat then ends the test
 				 		// after the loop.
 				 		for (ix = 0; ix < scnct; ix++)
							if (samples[ix] != mdhTest.getMData(ix))
								{
								System.out.println("Sample " + ix + " wrong: " + samples[ix] + " sb " + mdhTest.getMData(ix));
								stat = false;
 								}
					  	}
					mdhTest.cleanupBeforeExit();			  			
			   	    }
			  	catch (IOException jc)
			   	    {
			  	    System.out.println("*** Can't deal with input file");
			  	    return;
			  	    }
				if (!stat)
					return;  
				}
		
			pass++;
		
    		}
		}


	public static void main(String[] args)
		{
		new MSEEDStability(args);
		}
	}
