/*
 * Polls two remote units over a remote shell for per-satellite SNR readings on an hourly schedule,
 * then writes them out as a CSV table. The constructor does all the work in order: it loads and
 * updates the saved settings, asks for both addresses and the CSV path, fetches each unit's tag,
 * collects readings into _readings, then builds a sorted list of every satellite number seen.
 * Finally it writes one row per reading, with one column per satellite. SVNSNRReading ties a unit
 * tag and a timestamp to a map from satellite number to SNR text. Any exception ends the run with
 * a stack trace.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class SVNSNR
{
	/**
	 * Settings file path, built in the constructor from the user's home directory.
	 */
	private String _cfgName = null;
	
	public static ConfigFile _cfg = null;
	
	String _baseDir = System.getProperty("user.dir");
	
	String _unit1IP;
	String _unit2IP;
	String _csvFile;
	
	String _unit1Tag;
	String _unit2Tag;
	
	/**
	 * Holds one SVNSNRReading per unit per set, in collection order; unit 1 and unit 2 alternate,
	 * so the CSV rows alternate too.
	 */
	Vector _readings;

	/**
	 * The hour loop runs for h from 0 to NHOURS inclusive, so NHOURS of 10 gives 11 rounds of
	 * NSETS sets each; SETDELAY is in seconds and HOURDELAY in hours.
	 */
	static final int NHOURS = 10;
	static final int HOURDELAY = 1; // hours
	static final int NSETS = 5;
	static final int SETDELAY = 60; // seconds
	
	/**
	 * Size of the table of distinct satellite numbers gathered for the CSV columns.
	 */
	static final int MAXSVNS = 500;
	
	/**
	 * One poll of one unit: the unit tag, the poll time in milliseconds, and a map from satellite
	 * number to SNR string.
	 */
	class SVNSNRReading
	{
		String _tag;
		long _time;
		Parameters _sats;
		
		SVNSNRReading(String tag,long time)
		{
			_tag = tag;
			_time = time;
			
			_sats = new Parameters();
		}
		
		void newSat(String sat,String snr)
		{
			_sats.setValue(sat,snr);
		}
		
		String getTag()
		{
			return _tag;
		}
		
		long getTime()
		{
			return _time;
		}
		
		Parameters getSats()
		{
			return _sats;
		}
	}
	
	public SVNSNR(String[] pArgs)
	{
		_cfgName = System.getProperty("user.home")+File.separatorChar+"SVNSNR.cfg";
		String[] satOutput;
		
		try
		{
			_cfg = new ConfigFile(_cfgName);
		
			// A missing or unreadable settings file is ignored, so the prompts simply start with
			// no defaults.
			try { _cfg.read(); } catch (IOException e) {}
			
			_unit1IP = GUI.getString("IP of unit 1","Unit 1",_cfg.getValue("Unit1IP"));
			// Cancelling either prompt ends the run before any unit is contacted.
			if (_unit1IP == null) { return; }
			_cfg.setValue("Unit1IP",_unit1IP);
			
			_unit2IP = GUI.getString("IP of unit 2","Unit 2",_cfg.getValue("Unit2IP"));
			if (_unit2IP == null) { return; }
			_cfg.setValue("Unit2IP",_unit2IP);
			
			_csvFile = _cfg.getValue("CSVFile","");
			JFileChooser chooser = new JFileChooser(_csvFile);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setSelectedFile(new File(_csvFile));
			chooser.setFileFilter(new ExtFileFilter(".csv"));
			chooser.setDialogTitle("Select a CSV file for results");
			int returnVal = chooser.showOpenDialog(null);
			if (returnVal != JFileChooser.APPROVE_OPTION ) { return; }
			
			_csvFile = chooser.getSelectedFile().getPath();
			// Appends the extension when the chosen name lacks it, e.g. "results" becomes
			// "results.csv".
			if (!_csvFile.endsWith(".csv")) { _csvFile += ".csv"; }
			
			_cfg.setValue("CSVFile",_csvFile);

			// Get unit 1 tag #
			
			satOutput = SystemCall.runWithStdIO("plink -ssh root@"+_unit1IP+" -pw PASSWORD \"owview | grep UnitTagNo\"",null,null);
			// The first output line is expected to look like "UnitTagNo=1234"; the second
			// "="-separated token, "1234", becomes the tag in the CSV's Unit column. Empty output
			// throws and aborts the whole run.
			StringTokenizer tokens = new StringTokenizer(satOutput[0],"=");
			tokens.nextToken();
			_unit1Tag = tokens.nextToken();

			// Get unit 2 tag #
			
			satOutput = SystemCall.runWithStdIO("plink -ssh root@"+_unit2IP+" -pw PASSWORD \"owview | grep UnitTagNo\"",null,null);
			tokens = new StringTokenizer(satOutput[0],"=");
			tokens.nextToken();
			_unit2Tag = tokens.nextToken();
			
			_readings = new Vector();
			
			for (int h=0; h<=NHOURS; h++)
			{
				System.out.println("Hour "+h);
				
				// The hour deadline is taken before the sets run, so the wait below only fills
				// what remains of the hour after the sets and their delays.
				long nextHour = System.currentTimeMillis() + (HOURDELAY*3600000L);
				
				for (int s=0; s<NSETS; s++)
				{
					System.out.println("Set "+(s+1));

					// **********************************************
					// Do unit 1
					// **********************************************

					SVNSNRReading reading = new SVNSNRReading(_unit1Tag,System.currentTimeMillis());
					
					satOutput = SystemCall.runWithStdIO("plink -ssh root@"+_unit1IP+" -pw PASSWORD \"cat /dev/shm/kmitiming/gps\"",null,null);
					for (int j=0; j<satOutput.length; j++)
					{
						String line = satOutput[j];
						// Only lines that start with "Sat" and contain "Signal" later on are used.
						// For a line "Sat12Signal=45" the satellite is the text between index 3
						// and "Signal", "12", and the text after the single "=" is the SNR, "45".
						// Lines with more than one "=" or with an empty value are skipped.
						if (line.indexOf("Sat") == 0)
						{
							if (line.indexOf("Signal") > 0)
							{
								String sat = line.substring(3,line.indexOf("Signal"));
						
								tokens = new StringTokenizer(line,"=");
								
								if (tokens.countTokens() == 2)
								{
									tokens.nextToken();
									String snr = tokens.nextToken();
									if (snr.length() > 0) { reading.newSat(sat,snr); }
								}
							}
						}
					}
					_readings.add(reading);

					// **********************************************
					// Do unit 2
					// **********************************************
					
					reading = new SVNSNRReading(_unit2Tag,System.currentTimeMillis());
					
					satOutput = SystemCall.runWithStdIO("plink -ssh root@"+_unit2IP+" -pw PASSWORD \"cat /dev/shm/kmitiming/gps\"",null,null);
					for (int j=0; j<satOutput.length; j++)
					{
						String line = satOutput[j];
						if (line.indexOf("Sat") == 0)
						{
							if (line.indexOf("Signal") > 0)
							{
								// Same parsing as for unit 1.
								String sat = line.substring(3,line.indexOf("Signal"));
						
								tokens = new StringTokenizer(line,"=");
								
								if (tokens.countTokens() == 2)
								{
									tokens.nextToken();
									String snr = tokens.nextToken();
									if (snr.length() > 0) { reading.newSat(sat,snr); }
								}
							}
						}
					}
					_readings.add(reading);
					
					// No pause after the last set, so the hour wait starts right away.
					if (s < (NSETS-1)) { Misc.sleep(SETDELAY*1000); }
				}
				
				// The final round skips the wait, so the report is written as soon as its sets
				// finish.
				if (h < NHOURS)
				{
					while (System.currentTimeMillis() < nextHour)
					{
						Misc.sleep(1000);
					}
				}
			}
			
			// Zero marks a free slot in this table; svns counts the filled slots from the front.
			int[] sats = new int[MAXSVNS];
			for (int i=0; i<MAXSVNS; i++) { sats[i] = 0; }
			int svns = 0;
			
			for (int i=0; i<_readings.size(); i++)
			{
				Parameters thisSats = ((SVNSNR.SVNSNRReading) _readings.get(i)).getSats();
				Enumeration keyEnum = thisSats.getTags();
				while (keyEnum.hasMoreElements())
				{
					String thisKey = (String) keyEnum.nextElement();
					int thisSVN = Misc.atoi(thisKey);
					for (int k=0; k<MAXSVNS; k++)
					{
						// A new number takes the first free slot; a match sets k to MAXSVNS to
						// stop the scan, so each number is stored once.
						if (sats[k] == 0) { sats[k] = thisSVN; svns++; break; }
						else if (sats[k] == thisSVN) { k = MAXSVNS; }
					}
				}
			}
			
			// Now sort SVNs numerically
			
			boolean sorted = true;
			// Bubble sort over the first svns entries. The flag is set whenever a swap happens,
			// and the loop repeats until a full pass swaps nothing; e.g. 17,3,9 becomes 3,9,17.
			while (sorted)
			{
				sorted = false;
				for (int i=0; i<svns-1; i++)
				{
					if (sats[i] > sats[i+1])
					{
						int sTemp = sats[i];
						sats[i] = sats[i+1];
						sats[i+1] = sTemp;
						sorted = true;
					}
				}
			}

			// Output report
			
			File x = new File(_csvFile);
			// The existing report is removed before writing, so each run replaces it.
			if (x.exists()) { x.delete(); }
			
			BufferedWriter output = null;
			try
			{
				output = new BufferedWriter(new FileWriter(_csvFile));
				
			}
			catch (IOException e)
			{
				GUI.error("Report file: "+e.toString());
				return;
			}
			
			output.write("Unit,Date,Time,Data Type");
			for (int i=0; i<svns; i++)
			{
				output.write(","+sats[i]);
			}
			output.newLine();
			
			for (int i=0; i<_readings.size(); i++)
			{
				SVNSNRReading reading = (SVNSNRReading) _readings.get(i);
				
				output.write(reading.getTag());
				output.write(",");
				LocalCalendar cal = new LocalCalendar(reading.getTime());
				// The first two whitespace-separated tokens of the formatted time fill the Date
				// and Time columns.
				tokens = new StringTokenizer(cal.toUSAString());
				output.write(tokens.nextToken());
				output.write(",");
				output.write(tokens.nextToken());
				output.write(",");
				output.write("SNR,");
				for (int j=0; j<svns; j++)
				{
					String key = ""+sats[j];
					String snr = reading.getSats().getValue(key);
					// A satellite this reading did not see leaves an empty cell, keeping the row
					// aligned with the header's columns.
					if (snr == null) { output.write(","); }
					else
					{
						double dbSNR = Misc.atod(snr);
						// Converts the dB value to a linear figure relative to 27 dB: 47 dB gives
						// 10^((47-27)/20) = 10.00 and 27 dB gives 1.00, written with two decimals.
						double mvSNR = Math.pow(10.0,(dbSNR-27.0) / 20.0);
						output.write(Misc.places(mvSNR,2));
						output.write(",");
					}
				}
				
				output.newLine();
			}
			
			output.close();
			output = null;
			
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public static void main(String[] args) { SVNSNR app = new SVNSNR(args); }
}
