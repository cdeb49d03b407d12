/*
 * Splits miniSEED files into separate files, each holding the samples of one UTC clock hour. The
 * constructor keeps the last source and destination folders in MSEEDToHours.cfg in the user's home
 * and asks for a destination parent and a set of .00 files. It reads each file in name order and
 * feeds every decoded sample to pushSample. pushSample stamps each sample by adding the sample
 * period to a running clock, buffers it in _data and calls flushAnyData when the clock enters a
 * new hour. flushAnyData Steim1-compresses the buffer into one file under a per-day directory. The
 * three share the underscore fields, which are set again for each input file.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class MSEEDToHours
	{
	final static int HOUR_SECS = 3600;
	final private static int DEFAULT_MSEED_EXP = 9;
	final static int RAMSAMPLES = 40000;
	
	ConfigFile _localCfg = null;
	String [] _dfiles = null;
	String _outputDir = null, _inputDir = null, _path = null;
	String _channelId = null, _stationId = null, _networkId = null, _locationId = null;
	/**
	 * _chnum is the file's 1-based position in the sorted list and goes into every output name
	 * made from that file.
	 */
	int _sps, _periodMS, _scanCount, _chnum;
	int[] _data = null;
	/**
	 * _hourIx counts the samples buffered for the current hour; _lastValue passes compressor state
	 * from one hourly flush to the next.
	 */
	int _hourIx, _lastValue;
	/**
	 * _currTime is the epoch-millisecond stamp of the next sample; _hourStart is the stamp of the
	 * first sample in _data.
	 */
	long _startTime, _currTime, _hourStart;

	public MSEEDToHours(String[] args)
		{
		System.out.println("MSEEDToHours 1.0. When asked, select input and output directories.");

		String cfgPath = System.getProperty("user.home") + File.separatorChar + "MSEEDToHours.cfg";  
		_localCfg = new ConfigFile(cfgPath);
		try{	
			_localCfg.read();
			}
		catch (IOException e)
			{
			// A failed read is reported but does not stop the run; the getValue defaults below
			// then apply.
			GUI.error("No MSEEDToHours.cfg defined");
			}

		String stemp = _localCfg.getValue("LastDstPath",System.getProperty("user.home"));
		JFileChooser chooseDst = new JFileChooser(stemp);
		chooseDst.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooseDst.setDialogTitle("Open Parent Path to Destination Data");
		if (chooseDst.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) 
			System.exit(0);
		// A separator is appended because file names are later concatenated directly onto this
		// path.
		_outputDir = chooseDst.getSelectedFile().getAbsolutePath() + Misc.FILESEP;
		_localCfg.setValue("LastDstPath", _outputDir);
		
		String stemp2 = _localCfg.getValue("LastSrcPath",System.getProperty("user.home"));
		JFileChooser choose = new JFileChooser(stemp2);
		choose.setFileSelectionMode(JFileChooser.FILES_ONLY);
		choose.setMultiSelectionEnabled(true);
		choose.setDialogTitle("Select .00 files to convert to hours");
		ExtFileFilter efFilt = new ExtFileFilter(".00");
		choose.setFileFilter(efFilt);
		if (choose.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) 
			System.exit(0);
		
		_dfiles = null;
		File[] files =  choose.getSelectedFiles();
		if (files.length > 0)
			{
			_dfiles = new String[files.length];
			for (int ii = 0; ii < files.length; ii++)
			_dfiles[ii] = files[ii].getName();
			}

		_localCfg.setValue("LastSrcPath", choose.getCurrentDirectory().getPath());
		_inputDir = choose.getCurrentDirectory().getPath() + Misc.FILESEP;

		// Sorting fixes the processing order and so each file's _chnum.
		Arrays.sort(_dfiles);
		for (int fx=0; fx<_dfiles.length; fx++) 
			{
		  	try 
		   	   {
		  		MiniSeedChannelHolder mdcHolder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
			  	StringBuffer errmsg = new StringBuffer();
				int ptr1 = 0;
			    boolean rstat = false;
			    rstat = mdcHolder.readFile(_inputDir+_dfiles[fx], errmsg);
			    // Retries with exponents 10 and then 12 when the default exponent fails.
			    if (!rstat)
			    	{			  
			 		mdcHolder = new MiniSeedChannelHolder(10);
			  		errmsg = new StringBuffer();
			  		rstat = mdcHolder.readFile(_inputDir+_dfiles[fx], errmsg);
			  		if (!rstat)
				  		{			  
				 		mdcHolder = new MiniSeedChannelHolder(12);
				  		errmsg = new StringBuffer();
				  		rstat = mdcHolder.readFile(_inputDir+_dfiles[fx], errmsg);
				  		}
					}
		
			    if (rstat) 
			    	{
			    	// Each input file starts a new compression chain.
			    	_lastValue = 0;

				    _channelId  = mdcHolder.getChannelID();
				    _stationId  = mdcHolder.getStationID();
				    _networkId  = mdcHolder.getNetworkCode();
				    _locationId = mdcHolder.getLocationID();
				    
			    	_sps = mdcHolder.getSamplerate();
			    	// Integer division, e.g. 100 sps gives 10 ms and 3 sps gives 333 ms.
			    	_periodMS = 1000/_sps;
			    	
				    _startTime = mdcHolder.getStartTimeMsec();
				    _currTime = _startTime;
				    _scanCount = mdcHolder.getScanCount();
				    _chnum = fx + 1;
				    // Buffer for one hour of samples at the truncated period, e.g. 3600000 / 10 ms = 360000.
				    // Above 1000 sps the period truncates to 0, so the buffer holds an hour at the rate as before.
				    _data = new int[_periodMS > 0 ? (HOUR_SECS * 1000 + _periodMS - 1) / _periodMS : HOUR_SECS * _sps];
				    _hourIx = 0;
		
				    for (int sx=0; sx < _scanCount; sx++)
				       pushSample(mdcHolder.getMData(sx));
				    // Writes out the partial hour that is left when the samples run out.
				    flushAnyData();
				    }		
			    else
			    	{
			   		GUI.error("* " + errmsg.toString());
					mdcHolder.cleanupBeforeExit();
				   	}
			  		
			    mdcHolder.cleanupBeforeExit();
			   	}
		  	catch (IOException jc)
		   	   {
		  	    GUI.error(Language.translate("*** Can't process input file"));
		  	    continue;
		  	    }
		  	}
		
		System.exit(0);
		return;
		
			
		}

	
	void pushSample(int aSample)
		{	
		// The first sample of a chunk chooses the output directory Data/DYYMMDD from its own GMT
		// date; Calendar months are zero-based, hence the +1.
		if (_hourIx == 0)
			{
			Calendar thisDay = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			thisDay.setTime(new Date(_currTime));
			_path = _outputDir + "Data" + Misc.FILESEP + "D" + Misc.itoa(thisDay.get(Calendar.YEAR) % 100, 2) +
			 				 Misc.itoa(thisDay.get(Calendar.MONTH) + 1, 2) +
			 				 Misc.itoa(thisDay.get(Calendar.DAY_OF_MONTH), 2) + Misc.FILESEP;

			File pathDirs = new File(_path);
			if (!pathDirs.isDirectory())
				pathDirs.mkdirs();
			_hourStart = _currTime;	
			}
	
		// Compares whole hours since the epoch. With a 10 ms period, a sample stamped 10:59:59.990
		// is stored and moves the clock to 11:00:00.000. The next sample then causes a flush and
		// is pushed again; with _hourIx now 0, _hourStart becomes the current time, so the
		// recursion goes only one level deep.
		if (_hourStart/(60*60*1000L) != _currTime/(60*60*1000L))
			{
			flushAnyData();
			pushSample(aSample);
			return;
			}
		
		_data[_hourIx++] = aSample;
		_currTime += _periodMS;
		}
	 

	void flushAnyData()
		{	
		int exp = DEFAULT_MSEED_EXP;

	    if (_hourIx > 0)
	        {
	    	MiniSeedChannelHolder mdcHolder = new MiniSeedChannelHolder(_hourIx,exp,_sps);				
	    	mdcHolder.setStationName(_stationId.getBytes());
	    	mdcHolder.setNetworkCode(_networkId.getBytes());
	    	mdcHolder.setLocationCode(_locationId.getBytes());

				// Convert data to an FBTDA
			FileBasedTempDataArray fbtda = null;
			try
				{
				// Sized to exactly the buffered count.
				fbtda = new FileBasedTempDataArray("mshsamples",RAMSAMPLES,_hourIx);
				}
			catch (IOException e)
				{
				UserMsg.error("MSWriter cannot create working sample array");
				// Without a temp array the buffered samples are discarded, and the next sample
				// starts a new chunk.
				_hourIx = 0;
				return;
				}
			for (int isample = 0; isample < _hourIx; isample++)
				{
				fbtda.set(_data[isample], isample);
				fbtda.setClock((byte)100, isample);
				}
				
			mdcHolder.loadData(fbtda);

	    	mdcHolder.setChannelName(_channelId.getBytes());
	    
			// The record start time is the chunk's first sample, split into whole seconds and
			// milliseconds.
			mdcHolder.setTime((int) (_hourStart/1000), (short)(_hourStart%1000));
			
			int nout = 0;
			// Seeds the compressor with the value left by the previous flush and keeps the new one
			// for the next.
			mdcHolder.setLastValue(_lastValue);
			nout = mdcHolder.compress_steim1(false);
			_lastValue = mdcHolder.getLastValue();
	
			// Standard file name
			String fname = mdcHolder.makeFileName((int) (_hourStart/1000), _stationId.getBytes(), _networkId.getBytes(), 
				_locationId.getBytes(), _chnum, _channelId.getBytes(), false, true, true, 1, false);
	
			DataOutputStream fout = null;
			try 
				{			
				// The file goes into the day directory chosen when this chunk began.
				fout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_path + fname, false)));
		
				int idx;
				FileBasedIntArray cbuff = mdcHolder.getCompressedData();
				int t = mdcHolder.getDataRecLen() / 4;
				int m = t * nout;
				for (idx = 0; idx < m; idx++)  	
 				   fout.writeInt(cbuff.get(idx));
 
				fout.flush();
				fout.close();		
				}
			catch (IOException e)
				{
				UserMsg.error("Writing: " + e.getMessage());
				}
			finally
				{
				try
					{
					fbtda.cleanup();
					mdcHolder.cleanup();
					if (fout != null)
						fout.close();
					}
				catch (IOException ce)
					{
					}
				}

	        // Reset happens even after a write error, so a failed hour is not retried.
	        _hourIx = 0;
	        }
		}
	
	public static void main(String[] args)
		{
		new MSEEDToHours(args);
		}
	}
