/*
 * Command-line tool that turns a text file of integers into a miniSEED file. It takes a config
 * file and a data file as arguments. The config supplies encoding, sample rate, sample limit,
 * record exponent, station, network, location, channel and start time. Samples are read one per
 * line into a FileBasedTempDataArray and loaded into a MiniSeedChannelHolder. They are compressed
 * with Steim1 or Steim2, and the records are written to a fixed folder path under a name built
 * from the start time.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class MSWriter
	{
	final int RAMSAMPLES = 8000000;
	final int STEIM1 = 10;
	final int STEIM2 = 11;

	FileBasedTempDataArray sampleData = null;
	
	public MSWriter(String[] args)
		{
		if (args.length < 2)
			{
			UserMsg.error("Usage: MSWriter cfgfile datafile");
			return;
			}
			
		ConfigFile cfg = new ConfigFile(args[0]);
		try
			{
			cfg.read();
			}
		catch (IOException e)
			{
			UserMsg.error("MSWriter cannot read config file " + args[0] + ": " + e.toString());
			return;
			
			}
			
		int encoding = 0;
		String es = cfg.getValue("encoding");
		// Steim1 is used unless the value reads STEIM2 in any letter case.
		encoding = STEIM1;		
			
		if (es.equalsIgnoreCase("STEIM2"))
			encoding = STEIM2;

		int sps = cfg.getInt("sps", 1);
		// Upper limit on stored samples; with the default 0, no sample is kept.
		int samples = cfg.getInt("samples", 0);
		int exp = cfg.getInt("compress", 9);
		
		String staId = cfg.getValue("staid", "");
		String network = cfg.getValue("network", "");
		String location = cfg.getValue("location", "");
		String chid = cfg.getValue("chid", "C1");
		int startTime = cfg.getInt("starttime", 0);
		short  startMs = (short)cfg.getInt("startms", 0);

		UserMsg.info("Gathering data for " + staId + ":" + chid);

		int inx = 0;
		try 
			{
			sampleData = new FileBasedTempDataArray("samples",RAMSAMPLES,samples);
			}
		catch (IOException e)
			{
			UserMsg.error("MSWriter cannot create working sample array");
			return;
			}
		try (BufferedReader dif = new BufferedReader(new FileReader(args[1])))
			{
			if (dif == null)
				{
				UserMsg.error("MSWriter cannot open data file " + args[1]);
				return;
				}
			for (;;)
				{
				String s = dif.readLine();
				if (s == null)
					break;
				s = s.trim();
				// A blank line ends the input just as end of file does; lines past the sample
				// limit are read but dropped.
				if (s.length() <= 0)
					break;
				if (inx < samples)
					{
					sampleData.set(Misc.atoi(s), inx);
					sampleData.setClock((byte)100, inx++);
					}
				}			
			}
		catch (IOException e)
			{
			UserMsg.error("MSWriter data file problem: " + e.toString());
			return;
			}

		// Sized by the count actually read, which can be below the configured limit.
		MiniSeedChannelHolder mdcHolder = new MiniSeedChannelHolder(inx,exp,sps);

		mdcHolder.setStationName(staId.getBytes());
		mdcHolder.setNetworkCode(network.getBytes());
		mdcHolder.setLocationCode(location.getBytes());

		mdcHolder.loadData(sampleData);
		mdcHolder.setChannelName(chid.getBytes());
		mdcHolder.setTime(startTime, startMs);

		int compressNum = 0;	
		
		if (encoding == STEIM1)
			{
			compressNum = mdcHolder.compress_steim1(false);
			UserMsg.info("Compressing to Steim1");
			}
		else
			{
			compressNum = mdcHolder.compress_steim2(false);
			UserMsg.info("Compressing to Steim2");
			}
		
		// Output file name encodes month, day and hour of the start time
		Calendar thisDay = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The long cast before multiplying keeps times beyond 2147483 seconds from overflowing
		// int.
		thisDay.setTime(new Date((long)startTime * 1000));
		
		// Each field maps to one character of this base-36 alphabet, e.g. month 11, day 30 and
		// hour 23 give "bun".
		String alphabet = "0123456789abcdefghijklmnopqrstuvwxyz";
		String outName = "C:\\qrpttemp\\_" + staId + "__c" + alphabet.charAt(thisDay.get(Calendar.MONTH)+1) + 
			alphabet.charAt(thisDay.get(Calendar.DAY_OF_MONTH)) + 
			alphabet.charAt(thisDay.get(Calendar.HOUR_OF_DAY)) + "00__." + chid + ".m";
		
		UserMsg.info("out: " + compressNum + ":" + mdcHolder.getDataRecLen());
		
		try 
			{
			try (DataOutputStream fout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outName))))
			{
	
			int idx;
			FileBasedIntArray cbuff = mdcHolder.getCompressedData();
			int t = mdcHolder.getDataRecLen() / 4;
			// Total ints to write: ints per record times the number of compressed records.
			int m = t * compressNum;
			for (idx = 0; idx < m; idx++)  	
			    fout.writeInt(cbuff.get(idx));

			fout.flush();
			fout.close();
			}
			finally
				{
				// The temporary arrays are cleaned up whether or not the write succeeds.
				mdcHolder.cleanup();
				sampleData.cleanup();
				}
			}
		catch (IOException e)
			{
			UserMsg.error("*** Can't write output file");
			}
		}
	
	public static void main(String[] args)
		{
		new MSWriter(args);
		}
	}
