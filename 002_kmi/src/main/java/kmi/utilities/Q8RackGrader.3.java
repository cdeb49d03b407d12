package kmi.utilities;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import kmi.guiutil.GUI;
import kmi.tools.Misc;
import kmi.tools.SCPCom;
import kmi.tools.SystemCall;

public class Q8RackGrader
{
	/**
	 * Each array holds two windows, selected by the which argument.
	 */
	long[] _startTimes = new long[2];
	long[] _endTimes = new long[2];
	int _nExtractedChannels;
	String[] _extractedChannels;
	int[] _extractedLength;
	int[][] _extractedRawData;
	int[] _extractedGaps;
	long[] _extractedLastTime;
	long[] _extractedStartTime;
	int[] _extractedCount;
	double[] _extractedSPS;
	Vector _statisticsTitles;
	Vector _statisticsValues;

	Font bigFont = new Font("Dialog",Font.BOLD,18);

	void dummyUpF2Stats(String station,String chan)
	{
		String prefix = "F2_";
		_statisticsTitles.add(prefix + station + "_" + chan + "_Noise");
		_statisticsValues.add("NA");
		_statisticsTitles.add(prefix + station + "_" + chan + "_Peak");
		_statisticsValues.add("NA");
	}

	// Returns the higher of the two status values
	int noiseStatus(int status,int nstatus)
	{
		if (nstatus > status)
			status = nstatus;
		return status;
	}

	//
	// Remote access methods
	//

	/**
	 * Obtain output from a command on a remote system
	 * @param station The remote host.
	 * @param cmd The command to execute
	 * @return Output from the command.  The command should produce output one line at a time.
	 */
	Vector getInfo(String station,String cmd)
	{
		Vector records = new Vector();
		try
		{
			String[] sysout = SystemCall.runWithStdIO(
				"plink -ssh root@" + station + " -pw PASSWORD \"" + cmd + "\"",
				null,null);
			// A null result and an empty result are reported separately, but the caller always
			// gets a vector, possibly empty.
			if (sysout == null)
				System.err.println("* No response to " + cmd);
			else if (sysout.length > 0)
			{
				for (int i = 0; i < sysout.length; i++)
					if (sysout[i].length() != 0)
						records.add(sysout[i]);
			}
			else
				System.err.println("* No data from " + cmd);
		}
		catch (Exception e)
		{
			System.err.println("* " + cmd + ": " + e.toString());
		}
		return records;
	}

	/**
	 * Read the non-empty lines of a file.
	 * @param fileName The name of the file to get the data from
	 * @return A vector of the lines read, or null if the file could not be read.
	 */
	Vector getAddlData(String fileName)
	{
		// Unlike getInfo, a read failure here yields null rather than an empty vector.
		Vector records = new Vector();
		try
		{
			BufferedReader fin = new BufferedReader(
			new FileReader(fileName));
			while (fin != null)
			{
				String line = fin.readLine();
				if (line == null)
					break;
				if (line.length() != 0)
					records.add(line);
			}
			fin.close();
			fin = null;
		}
		catch (FileNotFoundException e)
		{
			System.err.println(fileName + ": not found");
			return null;
		}
		catch (IOException e)
		{
			System.err.println(fileName + ": " + e.toString());
			return null;
		}
		return records;
	}

	/**
	 * Download a file from remote system
	 * @param host Remote host to get file from
	 * @param remoteFile name of remote file
	 * @param localFile what to call the local copy
	 */
	boolean download(String host,String remoteFile,String localFile)
	{
		if (SCPCom.get(30,host,22,"root","PASSWORD",remoteFile,localFile) != 0)
		{
			System.err.println("* SCP transfer failed");
			return false;
		}
		return true;
	}

	//
	// Data analysis methods
	//

	/**
	 * Extract the trace data from the grading data set, storing the data traces
	 * extracted into members of the class.
	 * @param tmp Temp message for error tracking
	 * @param working Directory holding the ascii data file
	 * @param sysout Output lines listing the records written
	 * @param file Name of the ascii data file within the working directory
	 * @param which Index of the time window to keep
	 * @return true if all was fine
	 */
	boolean gatherWorkingData(String tmp,String working,String[] sysout,String file,int which)
	{
		// The count is reset first, so a failed extraction leaves no channels for the gap checks.
		_nExtractedChannels = 0;
		try
		{
			if (sysout != null)
			{
				if (sysout.length > 0)
				{
					// Each array has one slot per output line, the upper bound on distinct
					// channels.
					_extractedChannels = new String[sysout.length];
					_extractedLength = new int[sysout.length];
					_extractedRawData = new int[sysout.length][];
					_extractedGaps = new int[sysout.length];
					_extractedLastTime = new long[sysout.length];
					_extractedStartTime = new long[sysout.length];
					_extractedCount = new int[sysout.length];
					_extractedSPS = new double[sysout.length];
					// First pass to count up channels
					for (int ln = 0; ln < sysout.length; ln++)
					{
						if (sysout[ln].length() != 0)
						{
							if (sysout[ln].startsWith("Wrote"))
							{
								StringTokenizer parser = new StringTokenizer(sysout[ln]);
								if (parser.countTokens() >= 7)
								{
									parser.nextToken();
									// The second token is the sample count and the fifth is the
									// record name. The channel is the third "_" field of that
									// name.
									int nSamples = Misc.atoi(parser.nextToken());
									parser.nextToken();
									parser.nextToken();
									String name = parser.nextToken();
									StringTokenizer fileName = new StringTokenizer(name,"_");
									if (fileName.countTokens() >= 4)
									{
										fileName.nextToken();
										fileName.nextToken();
										String chan = fileName.nextToken();
										fileName.nextToken();
										// Slots fill in order, so the first empty slot means the
										// channel has not been seen yet.
										for (int i = 0; i < sysout.length; i++)
										{
											if (_extractedChannels[i] == null)
											{
												// First sign of this channel
												_extractedChannels[i] = chan;
												_extractedLength[i] = nSamples;
												_extractedGaps[i] = 0;
												_nExtractedChannels++;
												break;
											}
											else if (_extractedChannels[i].equals(chan))
											{
												// Adding to existing
												_extractedLength[i] += nSamples;
												break;
											}
										}
									}
								}
							}
						}
					}
					// Buffers are sized from the first pass's sample totals. If the second pass
					// stores more samples than that, the write overflows into the outer catch and
					// the method returns false.
					for (int i = 0; i < _nExtractedChannels; i++)
						if (_extractedChannels[i] != null)
							_extractedRawData[i] = new int[_extractedLength[i]];

					GUI.floater("Processing data " + tmp,bigFont);

					TimeZone tz = TimeZone.getTimeZone("GMT");
					try
					{
						BufferedReader fin = new BufferedReader(new FileReader(working + file));
						while (true)
						{
							String line = fin.readLine();
							if (line == null)
								break;
							if (line.startsWith("TIMESERIES"))
							{
								StringTokenizer parser = new StringTokenizer(line);
								if (parser.countTokens() >= 7)
								{
									parser.nextToken();
									String name = parser.nextToken();
									int nSamples = Misc.atoi(parser.nextToken());
									parser.nextToken();
									double sps = Misc.atod(parser.nextToken());
									// The interval is truncated to whole milliseconds, so 40 sps
									// gives 25 ms but 3 sps gives 333 ms instead of 333.33.
									long tinc = (long) (1000.0/sps);
									parser.nextToken();
									String time = parser.nextToken();
									StringTokenizer fileName = new StringTokenizer(name,"_");
									if (fileName.countTokens() >= 4)
									{
										fileName.nextToken();
										fileName.nextToken();
										String chan = fileName.nextToken();
										fileName.nextToken();
										int chanIndex;
										for (chanIndex = 0; chanIndex < _nExtractedChannels; chanIndex++)
											if (_extractedChannels[chanIndex] == null)
											{
												System.err.println("* No real data for " + chan);
												return false;
											}
											else if (_extractedChannels[chanIndex].equals(chan))
												break;
										StringTokenizer tokenized = new StringTokenizer(time,"-T:");
										if (tokenized.countTokens() >= 6)
										{
											int year = Misc.atoi(tokenized.nextToken());
											int month = Misc.atoi(tokenized.nextToken());
											int day = Misc.atoi(tokenized.nextToken());
											int hour = Misc.atoi(tokenized.nextToken());
											int minute = Misc.atoi(tokenized.nextToken());
											double sec = Misc.atod(tokenized.nextToken());
											Calendar c = Calendar.getInstance(tz);
											c.set(Calendar.YEAR,year);
											// Calendar months are zero-based.
											c.set(Calendar.MONTH,month-1);
											c.set(Calendar.DAY_OF_MONTH,day);
											c.set(Calendar.HOUR_OF_DAY,hour);
											c.set(Calendar.MINUTE,minute);
											c.set(Calendar.SECOND,(int) sec);
											// The cast binds before the modulus, so 12.345 s gives
											// 12345 % 1000 = 345 ms.
											c.set(Calendar.MILLISECOND,(int) (sec*1000.0)%1000);
											long recordStart = c.getTime().getTime();
											// This is the time of the last sample, not one past
											// it. For example, 100 samples at 10 ms end 990 ms
											// after the start.
											long recordEnd = recordStart+(nSamples-1)*tinc;
											// A record is kept if any part of it overlaps the
											// window, with both ends inclusive.
											if (recordEnd >= _startTimes[which] && recordStart <= _endTimes[which])
											{
												// A last time of zero means the channel has not yet
												// had a record in this window. The first record
												// fixes its start time, rate and count.
												if (_extractedLastTime[chanIndex] != 0)
												{
													// A record counts as a gap when its start is half a
													// sample interval or more away from the previous end
													// plus one interval. At 100 sps, tinc is 10 ms, so
													// after an end at 1000 the next start is expected at
													// 1010, and anything outside 1005 to 1014 adds one
													// gap. Channels starting with "A" are never counted.
													if (Math.abs(_extractedLastTime[chanIndex]+tinc-recordStart) >= tinc/2 && !chan.startsWith("A"))
														_extractedGaps[chanIndex]++;
												}
												else
												{
													_extractedStartTime[chanIndex] = recordStart;
													_extractedSPS[chanIndex] = sps;
													_extractedCount[chanIndex] = 0;
												}
												_extractedLastTime[chanIndex] = recordEnd;
												// This is a channel we care about
												int dataIndex = _extractedCount[chanIndex];
												// Sample lines follow their header, one value per
												// line. Lines of records outside the window are
												// passed over by the TIMESERIES check.
												for (int i = 0; i < nSamples; i++)
												{
													String dataLine = fin.readLine();
													if (dataLine == null)
													{
														System.err.println("* End of samples unexpectedly looking for " + chan);
														return false;
													}
													_extractedRawData[chanIndex][dataIndex+i] = Misc.atoi(dataLine);
												}
												_extractedCount[chanIndex] += nSamples;
											}
										}
									}
								}
							}
						}
						fin.close();
						fin = null;
					}
					catch (IOException e)
					{
						System.err.println("* Error reading MSEED data " + e.toString());
						return false;
					}
				}
				else
				{
					System.err.println("* No mseed2ascii2 output in " + tmp);
					return false;
				}
			}
			else
			{
				System.err.println("* No mseed2ascii1 output in " + tmp);
				return false;
			}
		}
		catch (Exception e)
		{
			System.err.println("* Extraction error: " + e.toString());
			return false;
		}
		return true;
	}	// End gatherWorkingData

	void contentPurge(Vector raw,String excl)
	{
		for (int i = 0; i < raw.size(); i++)
		{
			String line = (String) raw.get(i);
			if (line.indexOf(excl) >= 0)
			{
				raw.remove(i);
				// Stepping back re-examines the element that shifted into this slot.
				i--;
			}
		}
	}
	void contentHide(Vector raw,String excl)
	{
		for (int i = 0; i < raw.size(); i++)
		{
			String line = (String) raw.get(i);
			int k = line.indexOf(excl);
			if (k >= 0)
			{
				// Keeps only the text before the first match.
				line = line.substring(0,k);
				raw.set(i,line);
			}
		}
	}
	/**
	 * Alphabetically sort the lines in a vector.
	 * @param raw Vector of lines
	 * @param comments if true treat lines beginning with # as comments and
	 * don't move them down
	 */
	void sort(Vector raw,boolean comments)
	{
		if (raw.size() <= 1)
			return;
		// Adjacent passes repeat until one makes no swap.
		boolean change = true;
		while (change)
		{
			change = false;
			for (int i = 0; i < raw.size()-1; i++)
			{
				String line1 = (String) raw.get(i);
				String line2 = (String) raw.get(i+1);
				// A # line is never swapped with the line after it, so it can only move up.
				if (comments && line1.startsWith("#"))
					continue;
				if (line1.compareTo(line2) > 0)
				{
					raw.set(i,line2);
					raw.set(i+1,line1);
					change = true;
				}
			}
		}
	}

	boolean anyDataGaps()
	{
		for (int i = 0; i < _nExtractedChannels; i++)
			if (_extractedGaps[i] > 0)
				return true;
		return false;
	}
	void listDataGaps(Vector results)
	{
		for (int i = 0; i < _nExtractedChannels; i++)
			if (_extractedGaps[i] > 0)
				results.add("Gaps found (" + _extractedGaps[i] + ") in " +
					_extractedChannels[i]);
	}
}
