package kmi.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.Misc;

public class CD1p1Extract
	{
	public CD1p1Extract(String[] args)
		{
		extract(args);
		}

	public CD1p1Extract(String[] args, boolean dataTestMode)
		{
		this.dataTestMode = dataTestMode;
		extract(args);
		}

	public String getResults()
		{
		return testResults;
		}

	public boolean getTestResult()
		{
		return testFailed;
		}

	public void postMsgDebug(String msg)
		{
		System.out.println(msg);
		}

	String _filePath, _MSEEDPath;
	Hashtable _accumulators;
	long _lastEpoch = -1;
	boolean _batchMode = false;
	boolean _checkOnly = false;
	boolean _no1k = false;
	static gap _firstGap = null;
	File _specifiedFile = null;

	// Dummy CD channels: calibration in progress, vault open, digitizer open,
	// authentication, GPS off, GPS unlocked, clock differential large
	static final int XCA = 0;
	static final int XVI = 1;
	static final int XDI = 2;
	static final int XAU = 3;
	static final int XGP = 4;
	static final int XCU = 5;
	static final int XCD = 6;
	static final int N_CD_VALS = 7;
	static final int LAST = 0; // Last values we used (in case we'll have to use them to fill in 1-second data if we move beyond it)
	static final int CURRENT = 1; // Current values we've entered for future use
	int[][] _cdValues = new int[N_CD_VALS][2];
	String[] _cdNames =
		{
			"XCA", "XVI", "XDI", "XAU", "XGP", "XCU", "XCD"
		};

	boolean dataTestMode = false;
	boolean testFailed = false;
	String testResults = "OK";

	Vector channelIDs = new Vector();

	private static final int CANCOMP_SUCCESS = 0;
	private static final int CANCOMP_NOT_20 = 1; // nSamples is not a multiple of 20
	private static final int CANCOMP_CORRUPT = 2; // Compressed data corrupt
	private static final int CANCOMP_EXCEED = 3; // Decompressed data exceeds buffer size

	static boolean dbg = true;
	static int corrupt = 0;
	static final int RAMSAMPLES = 40000;
	private static final int DEFAULT_MSEED_EXP = 9;

	public void extract(String[] args)
		{

		// fetch last folders used
		ConfigFile cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "cd1p1extract.ini");
		try
			{
			cfg.read();
			}
		catch(IOException e)
			{
			}
		_filePath = cfg.getValue("PATH", System.getProperty("user.home"));
		_MSEEDPath = cfg.getValue("MPATH", System.getProperty("user.home") + Misc.FILESEP);

		_batchMode = false;
		_checkOnly = false;
		_no1k = false;
		_specifiedFile = null;
		_firstGap = null;

		if(args.length > 0)
			{
			for(int a = 0; a < args.length; a++)
				{
				if(args[a].startsWith("-"))
					{
					if(args[a].equalsIgnoreCase("-check"))
						_checkOnly = true;
					else if(args[a].equalsIgnoreCase("-no1k"))
						_no1k = true;
					else
						{
						System.err.println("* Invalid argument: " + args[a]);
						System.exit(1);
						}
					}
				else
					{
					// Non-arguments are the list of 11bin files to process
					if(dataTestMode)
						_checkOnly = true;
					if(_specifiedFile == null)
						{
						_specifiedFile = new File(args[a]);
						if(!_specifiedFile.exists())
							{
							System.err.println("* Specified file does not exist: " + _specifiedFile.toString());
							System.exit(1);
							}
						_batchMode = true;
						}
					else
						{
						System.err.println("* Only one file can be specified in batch mode");
						System.exit(1);
						}
					}
				}
			}

		_accumulators = new Hashtable();

		if(!_batchMode)
			GUI.info("CD1p1Extract processes one of more CD1.1 .11bin files\n" + "that have been extracted from the SSI PC.\n\n" + "First, select one or more .11bin files, and then\n" + "select a Cimarron unit directory (just above the data\n" + "directory). The unit QT1_1 is a good example.");

		String version = "1.13";

		try
			{
			postMsgDebug("CD1.1 Extract program v" + version);
			File[] dir;
			if(!_batchMode)
				{
				// load file dialog so use can choose files to be processed (.11bin files)
				JFileChooser fc = new JFileChooser(_filePath);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setMultiSelectionEnabled(true);
				fc.setDialogTitle(Language.translate("Open CD1.1 BIN files"));
				fc.setFileFilter(new ExtFileFilter(".11bin"));
				if(fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) // modal
					return;

				dir = fc.getSelectedFiles();
				if(dir.length <= 0)
					{
					System.err.println("* You must select at least one file");
					return;
					}
				// Store path for next time
				cfg.setValue("PATH", fc.getCurrentDirectory().getPath());
				_filePath = fc.getCurrentDirectory().getPath();
				if(!_checkOnly || dataTestMode)
					{
					// now ask for mseed path where MSEED file directory should go
					JFileChooser fc2 = new JFileChooser(_MSEEDPath);
					fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc2.setDialogTitle("Select target MSEED directory (Unit ID)");
					if(fc2.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) // modal
						return;
					String mmm = fc2.getSelectedFile().getAbsolutePath() + Misc.FILESEP;
					cfg.setValue("MPATH", mmm);
					_MSEEDPath = mmm;
					}
				}
			else
				{
				// Batch mode
				dir = new File[1];
				dir[0] = _specifiedFile;
				}
			// Loop through all files
			for(int x = 0; x < dir.length; x++)
				{
				DataInputStream dis = null;
				try
					{
					String s = dir[x].getPath();
					postMsgDebug("Processing File: " + s);
					dis = new DataInputStream(new BufferedInputStream(new FileInputStream(s)));
					// Read until the end of the file
					while(dis.available() > 0)
						{
						// Read frame header then process.
						int frameType = dis.readInt();
						switch(frameType)
							{
							case 3: // Acquisition Control
								int i;
								for(i = 0; i < 8; i++)
									dis.readInt();
								int numLogValues = dis.readInt();
								for(int a = 0; a < numLogValues; a++)
									{
									int ID = dis.readInt();
									int byteCount = dis.readInt();
									int wordCount = (byteCount + 3) / 4;
									for(int x1 = 0; x1 < wordCount; x1++)
										dis.readInt();
									}
								break;
							case 5: // Telemetry
								for(i = 0; i < 8; i++)
									{
									dis.readInt(); // Skip first 8 ints in CNI frame
									}
								int numblocks = dis.readInt();
								// Also skip CNI frame header
								for(i = 0; i < 7; i++)
									{
									dis.readInt();
									}
								// Skip CNI frame's quantized high and low limits
								int chBytes = (numblocks * 10 + 3) / 4;
								for(i = 0; i < chBytes; i++)
									dis.readInt();
								// Then get data from one or more CNI frames of data. Each CNI frame contains at least 1 sector's worth of telemetry data
								for(int q = 0; q < numblocks; q++)
									{
									dis.readInt(); // Skip initialized date
									dis.readInt(); // Skip specified date
									int c = dis.readInt();
									int auth = (c >> 24) & 0xff;
									int compress = ((c >> 16) & 0xff); // 0=no compress, 1=Canada Compress
									byte[] baadj = new byte[5];
									for(i = 0; i < 5; i++)
										baadj[i] = dis.readByte();
									String adjust = (new String(baadj)).trim();
									byte[] badelta = new byte[3];
									for(i = 0; i < 3; i++)
										badelta[i] = dis.readByte();
									String delta = (new String(badelta)).trim(); // In theory, this should be the same as adjust (QT or QP or PQ or whatever)
									if(!channelIDs.contains(delta))
										channelIDs.add(delta);
									byte[] baloc = new byte[2];
									for(i = 0; i < 2; i++)
										baloc[i] = dis.readByte();
									String loc = (new String(baloc)).trim(); // Location

									for(i = 0; i < 10; i++)
										dis.readByte(); // Skip 10 bytes from PNI

									// ASCII time stamp
									byte[] ba = new byte[20];
									for(i = 0; i < 20; i++)
										ba[i] = dis.readByte(); // 16-19 - 20-byte time stamp
									String ts = (new String(ba)).trim();
									int yr = Misc.atoi(ts.substring(0, 4));
									int day = Misc.atoi(ts.substring(4));
									int hr = Misc.atoi(ts.substring(8));
									int min = Misc.atoi(ts.substring(11));
									double sec = Misc.atod(ts.substring(14));
									long lmsec = Math.round(sec * 1000.);
									int isec = (int)(lmsec / 1000);
									int msec = (int)(lmsec % 1000);
									Calendar c2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
									c2.set(Calendar.YEAR, yr);
									c2.set(Calendar.DAY_OF_YEAR, day);
									c2.set(Calendar.HOUR_OF_DAY, hr);
									c2.set(Calendar.MINUTE, min);
									c2.set(Calendar.SECOND, isec);
									c2.set(Calendar.MILLISECOND, msec);
									long epoch1 = c2.getTimeInMillis();
									int period = dis.readInt(); // 21 - Period in microseconds
									int numSamples = dis.readInt(); // 22 - Number of samples per sector
									int sps = numSamples / (period / 1000); // Should return integer #s/sec.
									int datalen = (dis.readInt() + 3) / 4; // 23 - Number of data bytes per sector
									byte[] bastatus = new byte[8];
									for(i = 0; i < 8; i++)
										bastatus[i] = dis.readByte(); // 24-25 - 8 bytes (2 words) of status
									datalen -= 2; // Back off status from datalen
									int[] samples;
									for(i = 0; i < datalen; i++)
										dis.readInt(); // Skip data words here - process after compression checked below
									int numBytes = dis.readInt();
									samples = new int[numSamples];
									switch(compress)
										{
										case 0: // Uncompressed data
											int nWords = numBytes / 4;
											for(int j = 0; j < nWords; j++)
												samples[j] = dis.readInt();
											break;
										case 1: // canada compressed data
											// Augment numBytes to be a multiple of 4
											numBytes = ((numBytes + 3) / 4) * 4;
											byte[] decompressed = new byte[numBytes + 20];
											for(i = 0; i < numBytes; i++)
												decompressed[i] = dis.readByte();
											samples = decompress(decompressed, numSamples, compress);
											break;
										default:
											System.err.println("* Invalid compression mode: " + compress);
											return;
										}
									if(samples != null)
										queueData("QT", adjust, delta, loc, samples, sps, numSamples, epoch1, auth, bastatus);

									// Dummy reads to skip past checksum and any post-cni frames
									dis.readInt(); // Skip checksum
									dis.readInt(); // Skip record beg+end flag
									numBytes = (dis.readInt() + 3) / 4; // Post-CNI
									for(int n = 0; n < numBytes; n++)
										dis.readInt();
									}
								break;
							case 7: // EVT frame
								for(i = 0; i < 8; i++)
									dis.readInt(); // Skip first 8 ints in EVT frame
								int numBytes = (dis.readInt() + 3) / 4; // Post-CNI
								for(int n = 0; n < numBytes; n++)
									dis.readInt();
								break;
							default:
								System.err.println("* Unknown frame type: " + frameType);
								System.exit(1);
								break;
							}
						// These groups of reads should be right after telemetry, etc.
						dis.readInt(); // Skip "record beginning/end" word
						int numBytes = (dis.readInt() + 3) / 4; // Get trailing optional user space (checksum); round up to nearest int for word-alignment
						for(int n = 0; n < numBytes; n++)
							dis.readInt(); // Skip all bytes of post-frame optional user space
						dis.readLong(); // Skip 64-bit checksum (verifies entire frame)
						}
					dis.close();
					dis = null;
					}
				catch(EOFException e)
					{
					// This is no big deal, so don't print it
					if(dis != null)
						{
						dis.close();
						dis = null;
						}
					}
				finally
					{
					if(dis != null)
						dis.close();
					}
				}
			}
		catch(Exception e)
			{
			System.err.println("* Err: " + e.toString());
			return;
			}
		// Dump what's left to each DataAccumulator so it finishes writing any "leftover" samples to last file
		// First process all channels except CD (dummy) data 
		String ssid;
		DataAccumulator da;
		for(Enumeration e = _accumulators.keys(); e.hasMoreElements(); )
			{
			ssid = (String)e.nextElement();
			da = (DataAccumulator)_accumulators.get(ssid);
			if(!da._location.equalsIgnoreCase("CD"))
				{
				da.dumpQueue();
				da.purge("EOF1");
				}
			}
		// Then write CD channels because any missing values in data will come from the last values written, just prior to EOF
		for(Enumeration e = _accumulators.keys(); e.hasMoreElements(); )
			{
			ssid = (String)e.nextElement();
			da = (DataAccumulator)_accumulators.get(ssid);
			if(da._location.equalsIgnoreCase("CD"))
				{
				da.dumpQueue();
				da.purge("EOF2");
				}
			}
		if(_firstGap != null)
			{
			gap g = _firstGap;
			int nGaps = 0;
			while(true)
				{
				GMTCalendar gc = new GMTCalendar(g._gapstart);
				String gapTime = gc.toUSAString();
				postMsgDebug("GAP: " + gapTime + " Ch " + g._chanid + " for " + (g._spacing / 1000) + " secs");
				nGaps++;
				if(g._next == null)
					break;
				g = g._next;
				}
			postMsgDebug("Found " + nGaps + " gaps");
			if(dataTestMode)
				{
				testFailed = true;
				testResults = "Found " + nGaps + " gaps";
				}
			if(!dataTestMode)
				System.exit(1);
			}
		else
			postMsgDebug("No gaps.");

		if(!dataTestMode)
			System.exit(0);
		}

	int[] decompress(byte[] buf, int nSamples, int mode)
		{
		int[] samples = new int[nSamples + 20]; // 20 samples of padding at end
		try
			{
			int stat = canada_uncompress(buf, samples, buf.length, nSamples, 0);
			if(stat != 0)
				{
				System.err.println("* Decomression fail: " + stat);
				System.exit(1);
				}
			return samples;
			}
		catch(Exception e)
			{
			System.err.println("* UCErr: " + e.toString());
			return null;
			}
		}

	void queueData(String CDID, String adjID, String dataID, String loc, int[] msi, int sps, int nSamples, long epoch, int auth, byte[] bastatus)
		{
		String ss;
		ss = CDID + "_" + adjID + "_" + dataID;
		if(loc != null && loc.length() > 0)
			ss += "_" + loc;
		if(_no1k && sps >= 1000)
			return;
		DataAccumulator da = (DataAccumulator)_accumulators.get(ss);
		if(da == null)
			{
			da = new DataAccumulator(ss, CDID, adjID, dataID, loc, sps, epoch);
			_accumulators.put(ss, da);
			}
		da.add(msi, sps, nSamples, epoch, auth, bastatus);
		}

	int[] cc_bitunpack(int acc, int olen, int b_ino, int nin, byte[] ba, int baBase)
		{
		int bias = 0;
		int stat1 = bias;
		int stat2 = bias;
		int stat3 = bias;
		int stat4 = bias;

		int[] retVals = new int[
		3];
		if(b_ino - nin + 1 < 0)
			{

			int jj = b_ino + 1;
			stat1 = acc | (ba[olen + baBase] << -(b_ino - nin + 1) & ((1 << jj) - 1 << -(b_ino - nin + 1)));

			stat2 = olen + 1;
			stat3 = 7;
			stat4 = nin - jj;
			int[] sub = cc_bitunpack(stat1, stat2, stat3, stat4, ba, baBase);
			stat1 = sub[0];
			stat2 = sub[1];
			stat3 = sub[2];
			}
		else
			{
			int msk = (1 << nin) - 1;
			if(b_ino - nin == -1)
				{
				stat1 = acc | (ba[olen + baBase] & msk);
				stat2 = olen + 1;
				stat3 = 7;
				}
			else
				{
				stat1 = acc | ((ba[olen + baBase] >> (b_ino - nin + 1)) & msk);
				stat2 = olen;
				stat3 = b_ino - nin;
				}
			}

		retVals[0] = stat1;
		retVals[1] = stat2;
		retVals[2] = stat3;
		return retVals;
		}

	/***********************************************************************************
	 * ucanada decodes a Canada-compressed buffer into integrated samples.
	 *   
	 * @param inbuf		The buffer containing the compressed data
	 * @param bufsps	The length of the buffer in bytes
	 * @param outbuf	The buffer receiving the samples
	 * @return			The number of samples decoded, or -1 on error
	 ***********************************************************************************/
	int ucanada(byte[] inbuf, int bufsps, int[] outbuf)
		{
		int[] nbits_bb = new int[
		5]; /* bit numbers for Canada format */

		if(inbuf != null && bufsps >= 6)
			{
			int out_count = 0;
			int base = 0;
			int ibytes = 0;
			int base_bits = 0;
			int ckey = 0;
			int ibtot = 7;
			int nbits = bufsps * 8 - 32;
			int[] retVal;

			//>> Read the keys to count the samples
			while(true)
				{
				nbits -= 16;
				if(nbits <= 0)
					{
					if(out_count == 0)
						return (out_count);

					int keyBase = 0;
					int first = out_count / 10;
					ibytes = 0;
					ibtot = 7;
					int last_1 = 0;
					int last_2 = 7;
					int nblocks = out_count / 20;
					int outIdx = 0;
					// The first word after the keys is the initial sample value
					int firstSample = ByteUtil.toInt4(inbuf, first);
					first += 4;
					outbuf[outIdx++] = firstSample;
					int dataStart = out_count / 10 + 4;
					for(int l = 0; l < nblocks; l++)
						{
						retVal = cc_bitunpack(0, ibytes, ibtot, 1, inbuf, keyBase);
						ibytes = retVal[1];
						ibtot = retVal[2];
						int blockBits = retVal[0] * 8;
						for(int k = 0; k < 5; k++)
							{
							retVal = cc_bitunpack(0, ibytes, ibtot, 3, inbuf, keyBase);
							ibytes = retVal[1];
							ibtot = retVal[2];
							int key = retVal[0];

							switch(key + blockBits)
								{
								case 0:
								case 8:
									nbits_bb[k] = 4;
									break;
								case 1:
									nbits_bb[k] = 6;
									break;
								case 2:
								case 9:
									nbits_bb[k] = 8;
									break;
								case 3:
									nbits_bb[k] = 10;
									break;
								case 4:
								case 10:
									nbits_bb[k] = 12;
									break;
								case 5:
									nbits_bb[k] = 14;
									break;
								case 6:
								case 11:
									nbits_bb[k] = 16;
									break;
								case 7:
									nbits_bb[k] = 18;
									break;
								case 12:
									nbits_bb[k] = 20;
									break;
								case 13:
									nbits_bb[k] = 24;
									break;
								case 14:
									nbits_bb[k] = 28;
									break;
								default:
									nbits_bb[k] = 32;
								}

							int stat5 = 0;
							int stat6 = 0;
							int stat7 = 0;
							int stat8 = 0;
							retVal = cc_bitunpack(stat5, last_1, last_2, nbits_bb[k], inbuf, first);
							stat5 = retVal[0];
							last_1 = retVal[1];
							last_2 = retVal[2];
							retVal = cc_bitunpack(stat6, last_1, last_2, nbits_bb[k], inbuf, first);
							stat6 = retVal[0];
							last_1 = retVal[1];
							last_2 = retVal[2];
							retVal = cc_bitunpack(stat7, last_1, last_2, nbits_bb[k], inbuf, first);
							stat7 = retVal[0];
							last_1 = retVal[1];
							last_2 = retVal[2];
							retVal = cc_bitunpack(stat8, last_1, last_2, nbits_bb[k], inbuf, first);
							stat8 = retVal[0];
							last_1 = retVal[1];
							last_2 = retVal[2];

							if(dataStart + last_1 > bufsps)
								{
								System.err.println("* ucanada: Illegal input data: compressed buffer too small.");
								return (-1);
								}

							// Sign extend the unpacked values
							if(32 - nbits_bb[k] > 0)
								{
								outbuf[outIdx++] = (stat5 << (32 - nbits_bb[k])) >> (32 - nbits_bb[k]);
								outbuf[outIdx++] = (stat6 << (32 - nbits_bb[k])) >> (32 - nbits_bb[k]);
								outbuf[outIdx++] = (stat7 << (32 - nbits_bb[k])) >> (32 - nbits_bb[k]);
								outbuf[outIdx++] = (stat8 << (32 - nbits_bb[k])) >> (32 - nbits_bb[k]);
								}
							else
								{
								outbuf[outIdx++] = stat5;
								outbuf[outIdx++] = stat6;
								outbuf[outIdx++] = stat7;
								outbuf[outIdx++] = stat8;
								}
							}
						}
					if(dataStart + last_1 + 4 < bufsps)
						{
						System.err.println("* ucanada: Illegal input data: compressed buffer too big.");
						return (-1);
						}
					// integrate the samples
					for(int n = 2; n < out_count + 1; n++)
						outbuf[n] += outbuf[n - 1];
					int ss = outbuf[0];
					for(int n = 0; n < out_count; n++)
						{
						int next = outbuf[n + 1];
						outbuf[n] = ss;
						ss += next;
						}
					outbuf[out_count] = ss;
					return out_count;
					}

				retVal = cc_bitunpack(base_bits, ibytes, ibtot, 1, inbuf, base);
				ibytes = retVal[1];
				ibtot = retVal[2];
				base_bits = retVal[0] * 8;
				for(int i = 0; i < 5; i++)
					{
					retVal = cc_bitunpack(ckey, ibytes, ibtot, 3, inbuf, base);
					ckey = retVal[0];
					ibytes = retVal[1];
					ibtot = retVal[2];

					switch(ckey + base_bits)
						{
						case 0:
						case 8:
							nbits_bb[i] = 4;
							break;
						case 1:
							nbits_bb[i] = 6;
							break;
						case 2:
						case 9:
							nbits_bb[i] = 8;
							break;
						case 3:
							nbits_bb[i] = 10;
							break;
						case 4:
						case 10:
							nbits_bb[i] = 12;
							break;
						case 5:
							nbits_bb[i] = 14;
							break;
						case 6:
						case 11:
							nbits_bb[i] = 16;
							break;
						case 7:
							nbits_bb[i] = 18;
							break;
						case 12:
							nbits_bb[i] = 20;
							break;
						case 13:
							nbits_bb[i] = 24;
							break;
						case 14:
							nbits_bb[i] = 28;
							break;
						default:
							nbits_bb[i] = 32;
						}
					nbits -= nbits_bb[i] * 4;
					if(nbits < 0)
						break;
					}
				out_count += 20;
				}
			}
		System.err.println("* ucanada: Illegal input data: compressed buffer too small");
		return (-1);
		}


	/* _____________________ canada_uncompress() ________________________ */
	/**
	 * <p/>
	 * this method is a Java version of the Canada decompression algorithm
	 *
	 * @param inbuf    this is the compressed input data buffer
	 * @param outbuf   this is the output data buffer
	 * @param buflen   this is the length of the compressed data
	 * @param nSamples this the amount of samples to be Decompressed
	 */
	public static int canada_uncompress(byte[] inbuf, int[] outbuf, int buflen, int nSamples, int d)
	throws Exception
		{
		corrupt = 0;
		ByteBuffer buf = ByteBuffer.wrap(inbuf);

		int adbl = nSamples / 10; // the keys come first, then the initial sample value, then the packed data
		buf.position(adbl);

		int ns = buf.getInt();
		adbl += 4;

		int ii = 0;
		int jj = 0;
		while(jj < (nSamples + 9) / 10)
			{
			buf.position(jj); // set buffer position so we can read the key with the getShort call
			short ckey = buf.getShort();
			if((ckey & 0x8000) != 0)
				{
				int k = ckey & 0x7fff;
				if(ii < nSamples)
					adbl = unpack(((k >> 10) & 0x1c) + 4, outbuf, ii, buf, adbl);
				if(ii + 4 < nSamples)
					adbl = unpack(((k >> 7) & 0x1c) + 4, outbuf, ii + 4, buf, adbl);
				if(ii + 8 < nSamples)
					adbl = unpack(((k >> 4) & 0x1c) + 4, outbuf, ii + 8, buf, adbl);
				if(ii + 12 < nSamples)
					adbl = unpack(((k >> 1) & 0x1c) + 4, outbuf, ii + 12, buf, adbl);
				if(ii + 16 < nSamples)
					adbl = unpack(((k << 2) & 0x1c) + 4, outbuf, ii + 16, buf, adbl);
				}
			else
				{
				if(ii < nSamples)
					adbl = unpack(((ckey >> 11) & 0xe) + 4, outbuf, ii, buf, adbl);
				if(ii + 4 < nSamples)
					adbl = unpack(((ckey >> 8) & 0xe) + 4, outbuf, ii + 4, buf, adbl);
				if(ii + 8 < nSamples)
					adbl = unpack(((ckey >> 5) & 0xe) + 4, outbuf, ii + 8, buf, adbl);
				if(ii + 12 < nSamples)
					adbl = unpack(((ckey >> 2) & 0xe) + 4, outbuf, ii + 12, buf, adbl);
				if(ii + 16 < nSamples)
					adbl = unpack(((ckey << 1) & 0xe) + 4, outbuf, ii + 16, buf, adbl);
				}
			if(adbl > buflen)
				throw new Exception("Ran out of decompress buffer before all samples were decoded " + adbl + ">" + buflen + " ns=" + ii + " of " + nSamples);
			jj += 2;
			ii += 20;
			}
		// integrate the samples
		for(ii = 1; ii < nSamples; ii++)
			{
			outbuf[ii] += outbuf[ii - 1];
			}
		/* perform constant juggling of values so key will start with initial sample value */
		for(ii = 0; ii < nSamples; ii++)
			{
			int diff = outbuf[ii];
			outbuf[ii] = ns;
			ns += diff;
			}
		if((nSamples % 4 != 0) && (nSamples != 10))
			{
			throw new Exception("Number of samples is not a multiple of 4=" + nSamples);
			}
		if(corrupt != 0)
			{
			throw new Exception("Buffer being decompressed is corrupt");
			}
		return 0;
		}

	// Unpack four samples of nin bits each from buf at adbl into asample[ii..ii+3], returning the new offset
	public static int unpack(int nin, int[] asample, int ii, ByteBuffer buf, int adbl)
		{
		long l;
		byte sl0;
		short ll;

		int sample0 = 0;
		int sample1 = 0;
		int sample2 = 0;
		int sample3 = 0;
		int il = 0;
		int key0 = 0;

		byte[] ba = new byte[
		4];
		byte[] ba2 = new byte[
		4];
		buf.position(adbl);
		switch(nin)
			{
			case 4:
				sl0 = buf.get();
				sample0 = sl0 >> 4; // shift with sign extend
				sample1 = sl0 & 0xF; // then AND out sign extend bits

				sl0 = buf.get();
				sample2 = sl0 >> 4; // shift with sign extend
				sample3 = sl0 & 0xF; // then AND out sign extend bits

				if((sample0 & 8) != 0)
					sample0 = sample0 | 0xfffffff0;
				if((sample1 & 8) != 0)
					sample1 = sample1 | 0xfffffff0;
				if((sample2 & 8) != 0)
					sample2 = sample2 | 0xfffffff0;
				if((sample3 & 8) != 0)
					sample3 = sample3 | 0xfffffff0;
				adbl += 2;
				break;
			case 8:
				sample0 = buf.get();
				sample1 = buf.get();
				sample2 = buf.get();
				sample3 = buf.get();
				if((sample0 & 128) != 0)
					sample0 = sample0 | 0xffffff00;
				if((sample1 & 128) != 0)
					sample1 = sample1 | 0xffffff00;
				if((sample2 & 128) != 0)
					sample2 = sample2 | 0xffffff00;
				if((sample3 & 128) != 0)
					sample3 = sample3 | 0xffffff00;
				adbl += 4;
				break;
			case 6:
				il = buf.getInt();
				buf.position(buf.position() - 1); /* We have to back up to get 3 bytes into 4 samples. */

				sample0 = il >> 26;
				sample1 = (il >> 20) & 0x003f;
				sample2 = (il >> 14) & 0x003f;
				sample3 = (il >> 8) & 0x003f;

				if((sample0 & 32) != 0)
					sample0 = sample0 | 0xffffffc0;
				if((sample1 & 32) != 0)
					sample1 = sample1 | 0xffffffc0;
				if((sample2 & 32) != 0)
					sample2 = sample2 | 0xffffffc0;
				if((sample3 & 32) != 0)
					sample3 = sample3 | 0xffffffc0;

				adbl += 3;
				break;
			case 10:
				l = buf.getLong();
				buf.position(buf.position() - 3); /* We have to back up to get 5 bytes into 4 samples. */
				sample0 = (int)(l >> 54);
				sample1 = (int)(l >> 44) & 0x03FF;
				sample2 = (int)(l >> 34) & 0x03FF;
				sample3 = (int)(l >> 24) & 0x03FF;

				if((sample0 & 512) != 0)
					sample0 = sample0 | 0xfffffc00;
				if((sample1 & 512) != 0)
					sample1 = sample1 | 0xfffffc00;
				if((sample2 & 512) != 0)
					sample2 = sample2 | 0xfffffc00;
				if((sample3 & 512) != 0)
					sample3 = sample3 | 0xfffffc00;

				adbl += 5;
				break;
			case 12:
				l = buf.getLong();
				buf.position(buf.position() - 2); /* We have to back up to get 6 bytes into 4 samples. */
				sample0 = (int)(l >> 52);
				sample1 = (int)(l >> 40) & 0x0FFF;
				sample2 = (int)(l >> 28) & 0x0FFF;
				sample3 = (int)(l >> 16) & 0x0FFF;

				if((sample0 & 2048) != 0)
					sample0 = sample0 | 0xfffff000;
				if((sample1 & 2048) != 0)
					sample1 = sample1 | 0xfffff000;
				if((sample2 & 2048) != 0)
					sample2 = sample2 | 0xfffff000;
				if((sample3 & 2048) != 0)
					sample3 = sample3 | 0xfffff000;

				adbl += 6;
				break;
			case 14:
				l = buf.getLong();
				buf.position(buf.position() - 1); /* We have to back up to get 7 bytes into 4 samples. */

				sample0 = (int)(l >> 50);
				sample1 = (int)(l >> 36) & 0x3FFF;
				sample2 = (int)(l >> 22) & 0x3FFF;
				sample3 = (int)(l >> 8) & 0x3FFF;

				if((sample0 & 8192) != 0)
					sample0 = sample0 | 0xffffc000;
				if((sample1 & 8192) != 0)
					sample1 = sample1 | 0xffffc000;
				if((sample2 & 8192) != 0)
					sample2 = sample2 | 0xffffc000;
				if((sample3 & 8192) != 0)
					sample3 = sample3 | 0xffffc000;

				adbl += 7;
				break;
			case 16:
				sample0 = buf.getShort();
				sample1 = buf.getShort();
				sample2 = buf.getShort();
				sample3 = buf.getShort();
				if((sample0 & 32768) != 0)
					sample0 = (sample0 | 0xffff0000);
				if((sample1 & 32768) != 0)
					sample1 = (sample1 | 0xffff0000);
				if((sample2 & 32768) != 0)
					sample2 = (sample2 | 0xffff0000);
				if((sample3 & 32768) != 0)
					sample3 = (sample3 | 0xffff0000);
				adbl += 8;
				break;
			case 18:
				l = buf.getLong();
				sl0 = buf.get();

				sample0 = (int)(l >> 46);
				sample1 = (int)(l >> 28) & 0x03FFFF;
				sample2 = (int)(l >> 10) & 0x03FFFF;
				sample3 = (int)((l & 0x03FFL) << 8) | (sl0 & 0xff);

				if((sample0 & 131072) != 0)
					sample0 = sample0 | 0xfffc0000;
				if((sample1 & 131072) != 0)
					sample1 = sample1 | 0xfffc0000;
				if((sample2 & 131072) != 0)
					sample2 = sample2 | 0xfffc0000;
				if((sample3 & 131072) != 0)
					sample3 = sample3 | 0xfffc0000;
				adbl += 9;
				break;
			case 20:
				l = buf.getLong();
				ll = buf.getShort();

				sample0 = (int)(l >> 44) & 0x000fffff;
				sample1 = (int)(l >> (24)) & 0x000FFFFF;
				sample2 = (int)(l >> (4)) & 0x000FFFFF;
				sample3 = (int)((l & 0xfL) << 16) | (((int)ll) & 0x00ffff);

				if((sample0 & 0x00080000) != 0)
					sample0 = 0xfff00000 | sample0;
				if((sample1 & 0x00080000) != 0)
					sample1 = 0xfff00000 | sample1;
				if((sample2 & 0x00080000) != 0)
					sample2 = 0xfff00000 | sample2;
				if((sample3 & 0x00080000) != 0)
					sample3 = 0xfff00000 | sample3;
				adbl += 10;
				break;
			case 24:
				l = buf.getLong();
				il = buf.getInt();
				sample0 = ((int)(l >> 40)) & 0x00ffffff;
				sample1 = ((int)(l >> 16)) & 0x00ffffff;
				sample2 = (((int)((l & 0xffff) << 8)) & 0xffff00) | ((il >> 24) & 0xff);
				sample3 = il & 0x00ffffff;

				if((sample0 & 0x00800000) != 0)
					sample0 = 0xff000000 | sample0;
				if((sample1 & 0x00800000) != 0)
					sample1 = 0xff000000 | sample1;
				if((sample2 & 0x00800000) != 0)
					sample2 = 0xff000000 | sample2;
				if((sample3 & 0x00800000) != 0)
					sample3 = 0xff000000 | sample3;
				adbl += 12;
				break;
			case 28:
				il = buf.getInt();
				sample0 = il >> 4;
				int iil = il;
				il = buf.getInt();
				sample1 = ((iil & 0x0000000f) << 24) | ((il >> 8) & 0x00ffffff);

				iil = buf.getInt();
				sample2 = ((il & 0x000000ff) << 20) | ((iil >> 12) & 0x000fffff);
				il = buf.getInt();
				buf.position(adbl + 14);
				sample3 = ((iil & 0x00000fff) << 16) | ((il >> 16) & 0x0000ffff);

				if((sample0 & 0x08000000) != 0)
					sample0 = 0xf0000000 | sample0;
				if((sample1 & 0x08000000) != 0)
					sample1 = 0xf0000000 | sample1;
				if((sample2 & 0x08000000) != 0)
					sample2 = 0xf0000000 | sample2;
				if((sample3 & 0x08000000) != 0)
					sample3 = 0xf0000000 | sample3;
				adbl += 14;
				break;
			case 32:
				sample0 = buf.getInt();
				sample1 = buf.getInt();
				sample2 = buf.getInt();
				sample3 = buf.getInt();
				adbl += 16;
				break;
			default:
				corrupt = 1;
				break;
			}
		if(buf.position() != adbl)
			if(CD1p1Extract.dbg)
				System.err.println("* J and position misaligned");

		asample[ii] = sample0;
		asample[ii + 1] = sample1;
		asample[ii + 2] = sample2;
		asample[ii + 3] = sample3;
		return adbl;
		}

	public static void main(String[] args)
		{
		new CD1p1Extract(args);
		}

	private class DataAccumulator
		{
		String _key, _network, _siteid, _chanid, _location;
		long _startHour; // Start of hour
		long _nextHour; // Start of next hour
		long _startingTime;
		int[] _samples; // Enough space for an hour of data at _sps + some fudge
		int _totsamples;
		long _nextsample;
		int _sps, _speriod;

		// Variables for bit-changing monitoring
		int _auth = -1;
		int _housingOpen = -1;
		int _digitizerOpen = -1;
		int _vaultOpen = -1;
		int _sealBroken = -1;
		int _clockDiffLarge = -1;
		int _gpsIsOff = -1;
		int _gpsRecvrUnlocked = -1;
		int _calInProcess = -1;

		Vector _dataVector;
		boolean _discardData;
		long _nextSampleTime;

		public DataAccumulator(String key, String network, String siteid, String chanid, String location, int sps, long epoch)
			{
			_key = key;
			_network = network;
			_siteid = siteid;
			_chanid = chanid;
			_location = location;
			setStartEnd(epoch);
			setsps(sps);
			_nextsample = epoch;
			_dataVector = new Vector();
			_discardData = false;
			_nextSampleTime = 0;
			}

		void add(int[] msi, int sps, int nSamples, long epoch, int auth, byte[] bastatus)
			{
			int i;
			boolean change = false;
			String dbstr = null;
			String timeStr = (new GMTCalendar(epoch)).toUSAString();

			if(_auth != auth)
				{
				if(auth == 0)
					dbstr = "* " + timeStr + ": Authentication DISABLED for " + _key;
				else
					dbstr = "* " + timeStr + ": Authentication enabled for " + _key;
				System.err.println(dbstr);
				_auth = auth;
				change = true;
				}

			i = bastatus[2] & 1;
			if(_housingOpen != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": Equipment housing closed for " + _key;
				else
					dbstr = "* " + timeStr + ": Equipment housing OPEN for " + _key;
				System.err.println(dbstr);
				_housingOpen = i;
				change = true;
				}
			i = bastatus[2] & 2;
			if(_digitizerOpen != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": Digitizer equipment closed for " + _key;
				else
					dbstr = "* " + timeStr + ": Digitizer equipment OPEN for " + _key;
				System.err.println(dbstr);
				_digitizerOpen = i;
				change = true;
				}
			i = bastatus[2] & 4;
			if(_vaultOpen != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": Vault door closed for " + _key;
				else
					dbstr = "* " + timeStr + ": Vault door OPEN for " + _key;
				System.err.println(dbstr);
				_vaultOpen = i;
				change = true;
				}
			i = bastatus[2] & 8;
			if(_sealBroken != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": Authenticator seal OK for " + _key;
				else
					dbstr = "* " + timeStr + ": Authenticator seal BROKEN for " + _key;
				System.err.println(dbstr);
				_sealBroken = i;
				change = true;
				}
			i = bastatus[3] & 1;
			if(_clockDiffLarge != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": Clock differential OK for " + _key;
				else
					dbstr = "* " + timeStr + ": Clock differential LARGE for " + _key;
				System.err.println(dbstr);
				_clockDiffLarge = i;
				change = true;
				}
			i = bastatus[3] & 2;
			if(_gpsIsOff != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": GPS receiver ON for " + _key;
				else
					dbstr = "* " + timeStr + ": GPS receiver OFF for " + _key;
				System.err.println(dbstr);
				_gpsIsOff = i;
				change = true;
				}
			i = bastatus[3] & 4;
			if(_gpsRecvrUnlocked != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": GPS receiver locked for " + _key;
				else
					dbstr = "* " + timeStr + ": GPS receiver UNLOCKED for " + _key;
				System.err.println(dbstr);
				_gpsRecvrUnlocked = i;
				change = true;
				}
			i = bastatus[1] & 8;
			if(_calInProcess != i)
				{
				if(i == 0)
					dbstr = "* " + timeStr + ": Calibration NIP for " + _key;
				else
					dbstr = "* " + timeStr + ": Calibration IP for " + _key;
				System.err.println(dbstr);
				_calInProcess = i;
				change = true;
				}
			if(change)
				{
				System.err.println("  " + timeStr + ": Channel Status: " + Misc.toHex(bastatus[2] & 0xF, 2) + ":" + Misc.toHex(bastatus[3] & 0xF, 2));
				}
			if(sps != _sps)
				{
				purge("SPS change");
				setsps(sps);
				}
			_dataVector.add(new DataChunk(msi, nSamples, epoch));
			/* Write values for dummy channels below, one sample per second */
			long thisEpoch = epoch / 1000;
			if(thisEpoch > _lastEpoch && !_location.equalsIgnoreCase("CD"))
				{
				// Skip below if there is no last epoch to work off of
				if(_lastEpoch > 0)
					{
					// Update values from this sector for use with missing values in next sector
					_cdValues[XCA][CURRENT] = _calInProcess; // CAL IP bit
					_cdValues[XVI][CURRENT] = _vaultOpen;
					_cdValues[XDI][CURRENT] = _digitizerOpen;
					_cdValues[XAU][CURRENT] = auth;
					_cdValues[XGP][CURRENT] = _gpsIsOff;
					_cdValues[XCU][CURRENT] = _gpsRecvrUnlocked;
					_cdValues[XCD][CURRENT] = _clockDiffLarge;
					// Write seconds from lastEpoch to this epoch using lastEpoch's value then use the "current" value above
					int[] dataBuf = new int[(int)(thisEpoch - _lastEpoch)];
					long startMSecs = _lastEpoch * 1000;
					for(int c = 0; c < N_CD_VALS; c++)
						{
						// Write samples with last epoch's values
						int q;
						for(q = 0; q < dataBuf.length; q++)
							dataBuf[q] = _cdValues[c][LAST];
						queueData(_network, _siteid, _cdNames[c], "CD", dataBuf, 1, dataBuf.length, startMSecs, auth, bastatus);
						// Make the "now" value the "last" value for next round
						_cdValues[c][LAST] = _cdValues[c][CURRENT];
						}
					}
				_lastEpoch = thisEpoch;
				}
			}

		void setStartEnd(long epoch)
			{
			// First take the epoch to the hour for file naming
			_startHour = epoch / 3600000;
			_startHour *= 3600000;
			_nextHour = _startHour + 3600000;
			_totsamples = 0;
			_startingTime = epoch;
			_discardData = false;

			// If the file already exists, find the end of its latest record within this hour
			String ss = path() + filename();
			File ff = new File(ss);
			if(ff.exists())
				{
				_nextSampleTime = 0;
				int packExp = DEFAULT_MSEED_EXP;
				short dataRecLen = (short)Math.pow(2, packExp);
				byte[] dat = new byte[dataRecLen];
				boolean done = false;
				MiniSeedChannelHolder msch = new MiniSeedChannelHolder(packExp);
				StringBuffer errormsg = new StringBuffer();
				long lastEpoch = 0x7fffffffffffffffL;
				long firstEpoch = 0x8000000000000000L;
				long startHour = _startHour;
				long endHour = _nextHour - _speriod; // Less 1 so we "touch" hour, we should not "touch" next hour

				// Read each record of the file and track the latest end time within this hour
				BufferedInputStream bis2 = null;
				try
					{
					ss = path() + filename();
					int recordCount = 0;
					bis2 = new BufferedInputStream(new FileInputStream(ss));
					int fileLen = bis2.available();
					recordCount = fileLen / dataRecLen;
					long recStart, recEnd;
					for(int i = 0; i < recordCount; i++)
						{
						bis2.read(dat);
						msch.preset(fileLen, errormsg);
						int stat = msch.processRecord(0, dat, false, errormsg);
						switch(stat)
							{
							case -1:
								done = true;
								break;
							case 0:
								recStart = msch.getStartTimeMsec();
								recEnd = msch.getStartTimeMsec() + (long)(msch.getScanCount() * 1000. / msch.getSamplerate());
								if(recEnd < startHour || recStart > endHour)
									{
									// exceeds this hour
									if(recStart > endHour)
										done = true;
									break;
									}
								// Set nextSampleTime based upon latest value
								if(recEnd > _nextSampleTime)
									_nextSampleTime = recEnd;
								break;
							case 1:
								recStart = msch.getStartTimeMsec();
								recEnd = msch.getStartTimeMsec() + (long)(msch.getScanCount() * 1000. / msch.getSamplerate());
								if(recEnd < startHour || recStart > endHour)
									{
									// exceeds this hour
									if(recStart > endHour)
										done = true;
									break;
									}
								// Set nextSampleTime based upon latest value
								if(recEnd > _nextSampleTime)
									_nextSampleTime = recEnd;
								break;
							default:
								break;
							}
						if(msch != null)
							{
							msch.cleanupBeforeExit();
							}
						if(done)
							break;
						}
					bis2.close();
					bis2 = null;
					}
				catch(IOException e)
					{
					}
				if(msch != null)
					{
					msch.cleanupBeforeExit();
					}
				// If the file already reaches the end of the hour, no new data can be written to it
				if(_nextSampleTime >= _nextHour)
					_discardData = true;
				}
			}

		void setsps(int sps)
			{
			// Allocate room for an hour of samples, it will be compressed when purged
			_samples = new int[
			sps * 3600 + 200];
			_sps = sps;
			_speriod = 1000 / sps;
			}

		// Remove and return DataChunk with earliest epoch
		DataChunk getEarliest(long expectedEpoch, boolean override)
			{
			DataChunk ec, ecSave;
			long earliest = Long.MAX_VALUE;

			ec = ecSave = null;
			int i;
			for(i = 0; i < _dataVector.size(); i++)
				{
				ec = (DataChunk)_dataVector.get(i);
				if(ec.epoch() < earliest)
					{
					ecSave = ec;
					earliest = ec.epoch();
					}
				}
			// separate slightly less than a minute's difference
			if(earliest != expectedEpoch && !override && earliest - expectedEpoch < 60000)
				return null; // Not veery different
			if(ecSave != null)
				_dataVector.remove(ecSave);
			return ecSave;
			}

		// Write queued chunks into the sample buffer in time order, detecting gaps and hour changes
		void dumpQueue()
			{
			DataChunk ctcs;
			while((ctcs = getEarliest(_nextsample, true)) != null)
				{
				int[] cSamples = ctcs.data();
				int nSamples = ctcs.nsamples();
				long epoch = ctcs.epoch();

				// Detect GAPs before writing samples - call purge and then
				// setStartTime, if necessary, and write data to file.
				if(epoch - _nextsample > _speriod)
					{
					// Found a Gap - so purge data and start a new file for the next data
					purge("DGap");
					new gap(_chanid, _sps, _nextsample, epoch - _nextsample);
					_nextsample = epoch;
					// Set things back up to start gap at next epoch
					setStartEnd(_nextsample);
					}

				// Data can be greater than hour if so purge and set new time
				for(int i = 0; i < nSamples; i++)
					{
					if(_nextsample >= this._nextHour)
						{
						purge("New hour");
						setStartEnd(_nextsample);
						}
					_samples[_totsamples++] = cSamples[i];
					// Until the last value is set, increase nextsample
					_nextsample += _speriod;
					}
				}
			}

		String filename()
			{
			String ss = "";
			String baserow = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			gc.setTime(new Date(_startHour));
			StringBuffer sb = new StringBuffer(80);
			sb.append("C");
			// Month, day of month and hour as base-36 digits
			sb.append(baserow.charAt(gc.get(Calendar.MONTH) + 1));
			sb.append(baserow.charAt(gc.get(Calendar.DAY_OF_MONTH)));
			sb.append(baserow.charAt(gc.get(Calendar.HOUR_OF_DAY)));
			sb.append("00");
			if(_location == null || _location.equals("") || _location.equals("  ") || _location.equals("__"))
				sb.append("__");
			else
				{
				ss = _location;
				if(ss.length() > 2)
					ss = ss.substring(0, 2);
				while(ss.length() < 2)
					ss = ss + "_";
				sb.append(ss);
				}
			sb.append(".");
			sb.append(new String(_chanid));
			return sb.toString();
			}

		String path()
			{
			Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			gc.setTime(new Date(_startHour));
			String ss = "Data" + Misc.FILESEP + "D" + Misc.itoa(gc.get(Calendar.YEAR) % 100, 2) // Year
				+ Misc.itoa(gc.get(Calendar.MONTH) + 1, 2) // UTC month 1-based
				+ Misc.itoa(gc.get(Calendar.DAY_OF_MONTH), 2); // and day of month 1-based
			return _MSEEDPath + ss + Misc.FILESEP;
			}

		// Write the buffered samples for this hour to the MSEED file
		void purge(String purgeReason)
			{
			if(!CD1p1Extract.this._checkOnly && _totsamples > 0)
				{
				// Create directory for every purge - should be enough to ensure it exists if changed during operation
				new File(path()).mkdirs();
				boolean append = false;
				// If file exists, append to it
				String fileName = path() + filename();
				if(_discardData)
					{
					_totsamples = 0;
					return;
					}
				File f = new File(fileName);
				if(f.exists())
					append = true;
				FileBasedTempDataArray tsa = null;
				try
					{
					// Max of 40,000 samples in RAM
					tsa = new FileBasedTempDataArray("samples", RAMSAMPLES, _totsamples);
					}
				catch(IOException ioe)
					{
					System.err.println("* MSEED: " + ioe.getMessage());
					}
				for(int a = 0; a < _totsamples; a++)
					{
					tsa.set(_samples[a], a);
					tsa.setClock((byte)100, a);
					}
				// Set start time
				long secs = _startingTime / 1000;
				int msecs = (int)(_startingTime % 1000);
				MiniSeedChannelHolder msch = new MiniSeedChannelHolder(_totsamples, DEFAULT_MSEED_EXP, _sps);
				msch.setStationName(_siteid.getBytes());
				msch.setNetworkCode(_network.getBytes());
				msch.setChannelName(_chanid.getBytes());
				msch.setLocationCode(_location.getBytes());
				boolean swapBytes = false;
				msch.loadData(tsa);
				msch.setTime((int)secs, (short)msecs);
				int encodeSteimFrames = 0;
				encodeSteimFrames = msch.compress_steim2(swapBytes);
				DataOutputStream ds = null;
				try
					{
					File dir = new File(path());
					if(!dir.isDirectory())
						dir.mkdirs();
					ds = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName, append)));
					FileBasedIntArray data = msch.getCompressedData();
					int wroteBytes = (msch.getDataRecLen() / 4) * encodeSteimFrames;
					for(int x = 0; x < wroteBytes; x++)
						ds.writeInt(data.get(x));
					msch.cleanup();
					msch = null;
					ds.flush();
					ds.close();
					ds = null;
					}
				catch(IOException ioe)
					{
					System.err.println("* MSEED: " + ioe.getMessage());
					}
				finally
					{
					if(ds != null)
						{
						try
							{
							ds.close();
							}
						catch(IOException ioe)
							{
							}
						}
					}
				tsa.cleanup();
				tsa = null;
				}
			_totsamples = 0;
			}
		} // DataAccumulator

	private class DataChunk
		{
		int[] _data;
		int _nsamples;
		long _epoch;

		public DataChunk(int[] samples, int nSamples, long epoch)
			{
			_data = new int[
			samples.length]; // Keep a private copy of the samples
			System.arraycopy(samples, 0, _data, 0, samples.length);
			_nsamples = nSamples;
			_epoch = epoch;
			}

		int[] data()
			{
			return _data;
			}

		int nsamples()
			{
			return _nsamples;
			}

		long epoch()
			{
			return _epoch;
			}
		}

	private class gap
		{
		String _chanid;
		int _sps;
		long _gapstart;
		long _spacing;
		gap _next;

		public gap(String chanid, int sps, long epoch, long spacing)
			{
			_chanid = chanid;
			_sps = sps;
			_gapstart = epoch;
			_spacing = spacing;
			_next = null;
			if(_firstGap != null)
				{
				gap g = _firstGap;
				while(g._next != null)
					g = g._next;
				g._next = this;
				}
			else
				_firstGap = this;
			}
		}

	}
