package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.seismic.IIRFilterImpl;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

/**
 * Frame whose processReports turns one batch directory into a report folder named after the batch
 * start time. The folder gets one .html and one .txt report per unit, a copy of each unit's data
 * files, a copy of the script and batch.txt. Each unit's steps come from <batchDir>/<sn>.steps and
 * are handled in file order, because some steps read further edge lines and change the scale state
 * used by later steps.
 */
public class Q8TestFrame extends JFrame
{

	// currently selected input range
	static String _currentRange = "NA";

	// configuration
	public static ConfigFile _cfg = null;

	// version: MAJOR.MINOR
	String _version = "7.9";

	// mean offset limit (counts) for the noise test
	public static int _ntZLimit = (8 * 1024 * 1024);

	// noise test filter coefficients
	double[] _ntCoefficients = new double[] {
			0.15110624, -0.56299006, 0.36484468, 0.30340136, 0.36484468,
			1.0824182, -0.1330018, 0.5764792, 0.0, -0.5764792, 1.96964764,
			-0.97214246, 0.98491358, -1.96898008, 0.98491358
			};

	// process the reports for an entire batch
	void processReports(String batchDir)
	{
		// open a configuration file
		ConfigFile unitDirsCfg = new ConfigFile(batchDir + File.separator
				+ "unitdirs.cfg");

		// try to read configuration
		try
		{
			unitDirsCfg.read();
		}
		catch (IOException e)
		{
			GUI.error("Intermediate batch data not found");
			return;
		}

		// initialize temporary variables
		String di, line, dir, udir, sn, lbb, esn, eth1;
		File fr;
		DataSet[] ds;
		Vector[] errors;
		Vector[] warnings;
		BufferedWriter repFile;
		BufferedWriter unitFile;
		BufferedReader stepFile;

		// initialize reference value variables
		double HiRange = 20;
		// Full scale 20 over 2^23 counts, about 2.384e-6 per count. HiRange and HiLSB are shared
		// by every step of every unit. Range steps and several tests overwrite them, and NOISETEST
		// and VCOVKI scale by whatever the last step left; after a CMRR step, for example, they
		// stay at 2.5 and about 2.98e-7.
		double HiLSB = HiRange / (1 << 23);
		// Natural log of 10; dividing a natural log by it gives log10, so 20 * ln(x) / LogScale is
		// a level in dB.
		double LogScale = Math.log(10);

		// get information from unitdirs file
		long startTime 			= unitDirsCfg.getLong("StartTime",0);
		long endTime 			= unitDirsCfg.getLong("EndTime",0);
		// A missing key yields 0 and prints as "0 to 0"; only Integer.MAX_VALUE is shown as N/A.
		int lowTemp 			= unitDirsCfg.getInt("LowTemp",0);
		int highTemp 			= unitDirsCfg.getInt("HighTemp",0);
		// An aborted batch still produces full reports; error-free units are then listed as
		// aborted rather than passed.
		boolean aborted 		= unitDirsCfg.getBoolean("Aborted",false);

		// The report folder is named from the batch start time, so processing the same batch twice
		// lands on the same folder and stops at the existence check below.
		LocalCalendar utcDay = new LocalCalendar(startTime);
		String nowStr = utcDay.toFileName();
		// Same base path as the unit folders, the unit reports and the script copy below; they
		// must stay in step.
		dir = _cfg.getValue("ReportDir", "C:\\Temp\\")
				+ File.separatorChar + nowStr;

		// check if directory already exists
		if ((new File(dir)).exists())
		{
			GUI.error("Report directory " + dir + " already exists!");
			return;
		}

		// make the directory
		(new File(dir)).mkdirs();

		// Counts consecutive UnitSN1, UnitSN2, ... keys and stops at the first gap, so UnitSN3 is
		// never seen if UnitSN2 is missing. The error and warning arrays are sized from this
		// count, and the unit loop stops at the same gap, so its index stays inside them.
		int unitCount = 0;
		while (unitDirsCfg.getValue("UnitSN" + (unitCount + 1)) != null)
		{
			unitCount++;
		}

		// report generation per unit
		errors = new Vector[unitCount];
		warnings = new Vector[unitCount];
		int i = 0;

		String passedUnits = "";
		String failedUnits = "";
		String reviewUnits = "";

		// i serves as the key suffix minus one, as the index into errors and warnings, and as the
		// unit index passed to Q8BTestUnit.
		while (true)
		{
			// get information from unitdirs file
			sn = unitDirsCfg.getValue("UnitSN" + (i + 1));
			esn = unitDirsCfg.getValue("UnitESN" + (i + 1));
			eth1 = unitDirsCfg.getValue("UnitEth1" + (i + 1));
			lbb = unitDirsCfg.getValue("UnitLBB" + (i + 1));

			if (sn == null)
			{
				break;
			}

			// open the LBB configuration file
			String dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");

			if (!dbDir.endsWith(File.separator))
			{
				dbDir += File.separator;
			}

			// A missing UnitLBB key gives the file name LBB_null.cfg through string concatenation.
			ConfigFile unitCfg = new ConfigFile(dbDir + "LBB_" + lbb + ".cfg");

			// try to read configuration
			try
			{
				unitCfg.read();
			}
			catch (IOException e)
			{
				GUI.info("Could not open LBB entry(1)");
				// Break, not continue: an unreadable LBB file ends processing for this and every
				// later unit, and batch.txt lists only indices below i, so those units are left
				// out of it.
				break;
			}

			// read configuration values
			double highRangeRef = unitCfg.getDouble("HighRangeRef",19.504762);
			double lowRangeRef  = unitCfg.getDouble("LowRangeRef",2.048);
			// Defaults apply when the LBB file lacks a key. The HIGH8 reference is eight times the
			// low reference: 2.048 * 8 = 16.384 with defaults.
			double highRangeRef8 = lowRangeRef * 8;

			// set message lists
			errors[i] = new Vector();
			// Lists exist only for units already reached; later slots stay null.
			warnings[i] = new Vector();

			// get the unit directory and create local unit directory
			try
			{
				// Q8Dir needs its own trailing separator, since "UNITS" is appended to it
				// directly.
				udir = _cfg.getValue("ReportDir", "C:\\Temp\\")
						+ File.separatorChar + nowStr + File.separatorChar
						+ "unit_" + sn + "_data";

				// create directory
				(new File(udir)).mkdirs();

				// copy all files to the local directory
				String unitdir = _cfg.getValue("Q8Dir", "C:\\Q8\\")
						+ "UNITS" + File.separator + sn + "_1";

				// get the directory listing
				fr = new File(unitdir);
				File[] fl = fr.listFiles();
				// A missing or unreadable unit directory gives null here; nothing is copied and
				// the report is still built.
				if (fl != null)
				{
					for (int k = 0; k < fl.length; ++k)
					{
						// get the name and extension
						String fn = fl[k].getName();

						// test if it is a sub-directory
						if (fl[k].isDirectory())
						{
							// create subdirectory
							di = udir + File.separatorChar + fn;
							(new File(di)).mkdirs();

							// copy contents of subdirectory
							File fs = new File(unitdir + File.separatorChar
									+ fn);

							// Only one level of subdirectories is copied; folders inside a
							// subdirectory are skipped.
							File[] fc = fs.listFiles();
							for (int l = 0; l < fc.length; ++l)
							{
								String fs2 = fc[l].getName();

								// path not included, must be file
								if (!fc[l].isDirectory())
								{
									 FileUtil.copy(unitdir + File.separatorChar + fn
												+ File.separatorChar + fs2,
												di + File.separatorChar + fs2);
								}
							}
						}
						else
						{
							FileUtil.copy(unitdir + File.separatorChar + fn, udir
									+ File.separatorChar + fn);
						}
					}
				}

				// open the unit report
				unitFile = new BufferedWriter(new FileWriter(_cfg.getValue(
						"ReportDir", "C:\\Temp\\")
						+ File.separatorChar + nowStr + File.separatorChar
						+ "unit_" + sn + ".html"));

				// open the ascii version of the unit report
				repFile = new BufferedWriter(new FileWriter(_cfg.getValue(
						"ReportDir", "C:\\Temp\\")
						+ File.separatorChar + nowStr + File.separatorChar
						+ "unit_" + sn + ".txt"));

				// process the unit's steps
				stepFile = new BufferedReader(new FileReader(batchDir
						+ File.separator + sn + ".steps"));

				// report string
				String rep = "";

				// process the report
				while (stepFile != null)
				{
					// read a line
					line = stepFile.readLine();

					if (line == null)
					{
						break;
					}

					System.out.println("Step line: " + line);

					// zap the first token (the date/time)
					StringTokenizer st = new StringTokenizer(line);
					// Each step line is "<time> <STEP> [args...]", and some steps expect their
					// edge lines directly after it as "<time> <TAG> <times...>". At least two
					// tokens are required; nextToken throws NoSuchElementException on a shorter
					// line, and only IOException is caught below.
					st.nextToken();

					// get the step name
					String step = st.nextToken();
					// Names compare case-insensitively. A name that matches no branch below, such
					// as an edge tag left unread by a skipped step, produces only this .txt line.
					repFile.write(step);
					repFile.newLine();

					// ***** step specific processing ****************** //

					if (step.equalsIgnoreCase("ADCSHORT"))
					{
						// constants
						int adcShortLen = 100;

						// read in next line
						line = stepFile.readLine();

						// The next line is consumed even when its tag turns out wrong, and such a
						// line is then lost rather than handled as a step.
						if (line != null)
						{
							// parse it
							st = new StringTokenizer(line);
							st.nextToken();

							if (st.nextToken().equalsIgnoreCase("ADCSEDGES"))
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								// Edge times go to getData as t0 and (t1 - t0) / 1000, truncated
								// to int.
								long t1 = Misc.atol(st.nextToken());

								// get the number of channels, converted to
								// the count for RESOLUTION_MODE
								int shortChannelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								// A unit reporting 7 channels overrides the configured count, so
								// ECA is tested as well.
								if (Q8BTestUnit.getNCh(i) == 7)
								{
									shortChannelCount = 7;
								}

								// set the channel names based on the channel
								// count
								String[] channelNames;

								// Only the counts 3 and 6 get short lists; any other count gets
								// all seven names. Index k follows this order, and k = 6 is ECA.
								if (shortChannelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (shortChannelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								// wait until all data available
								ds = getData(sn, channelNames, adcShortLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								// unable to find all data
								if (ds == null)
								{
									String msg = "ADCSHORT extraction problem";

									// report error
									rep += "<font color=red>Error: " + msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									// Continue goes straight to the next step line, so no ADCSHORT
									// summary line is written.
									continue;
								}

								boolean ok = true;

								// test each channel
								for (int k = 0; k < shortChannelCount; ++k)
								{
									int n = 0;

									// step up threshold (90%) and short limit
									double limitValue = highRangeRef * 0.9;
									// With the default reference 19.504762 the step threshold is
									// about 17.55 and the short limit about 2.93e-4, both in the
									// units of count * HiLSB.
									double shortLimit = highRangeRef * 1.5e-05;

									if (k < 6)
									{
										HiRange = 20;
										HiLSB = HiRange / (1 << 23);
									}
									else
									{
										// The 8.388608E06 factors cancel, leaving
										// getCh7BitWeight(i) / 1e6 per count. Only HiLSB changes
										// here; HiRange stays 20, and after a 7-channel run this
										// weight is what HiLSB holds for later steps.
										HiLSB = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
									}

									// n stops one past the first sample above the threshold.
									while (n < ds[k].points())
									{
										// get the current value
										double curr = ds[k].valueAt(n++) * HiLSB;

										if (curr > limitValue)
										{
											break;
										}
									}

									// out of points without finding it
									if (n >= ds[k].points())
									{
										errors[i]
												.add("ADCSHORT could not find step up");
										ok = false;
										// The break leaves the channel loop, so channels after the
										// first one without a step up are not checked.
										break;
									}

									// calculate base point
									int base = n + adcShortLen / 2;

									// list of channels shorted with this one
									String shorted = "";

									// test against each other channel
									for (int l = 0; l < shortChannelCount; ++l)
									{
										// don't test to self
										if (l == k)
										{
											continue;
										}

										double weight;

										// Same weight rule as HiLSB above, computed locally so it
										// does not depend on HiRange.
										if (l < 6)
										{
											weight = 20.0 / 8.388608E06;
										}
										else
										{
											weight = Q8BTestUnit.getCh7BitWeight(i)
													* 8.388608E06 / 1E06 / 8.388608E06;
										}

										// value of the other channel at the
										// middle of the step
										double pegged = ds[l].valueAt(base)
												* weight;

										// The other channel is sampled at base = n + 50, half an
										// adcShortLen past the detected edge. A magnitude at or
										// above shortLimit lists it as shorted.
										repFile.write("StepUp," + k + "," + l
												+ "," + pegged);
										repFile.newLine();

										// check for a pegged value
										if (Math.abs(pegged) >= shortLimit)
										{
											if (shorted.length() > 0)
											{
												shorted += ",";
											}
											// Channel numbers in messages are 1-based.
											shorted += "" + (l + 1);
										}
									}

									// check for shorted channels
									if (shorted.length() > 0)
									{
										errors[i]
												.add("ADCSHORT Channel "
														+ (k + 1)
														+ " is shorted with channels "
														+ shorted);

										// set failure
										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "ADCSHORT test failed";

									// report error
									rep += msg;
									rep += "<BR>";

									// add to errors
									errors[i].add(msg);
								}
								else
								{
									rep += "ADCSHORT test OK";
									rep += "<BR>";
								}
							}
							else
							{
								// error
								line = null;
							}
						}

						// Reached both for a missing line and for a wrong tag.
						if (line == null)
						{
							String msg = "ADCSHORT edges missing";

							// report error
							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							// add to errors
							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("CALDAC"))
					{
						// default
						boolean ok = false;

						// set the base range and LSB
						HiRange = 20;
						// CALDAC always scales at 20 / 2^23, whatever earlier range steps set, and
						// leaves HiLSB at that value.
						HiLSB = HiRange / (1 << 23);

						// constants
						int calLen = 100;
						// Offsets are in points. The search starts at calDelay * calLen = 9000,
						// unloaded averaging starts calWait * calLen = 1000 past the edge, and
						// loaded averaging starts calStep * calLen + calWait * calLen = 2500 after
						// that. extract gets calStep - 2 = 13 and calLen.
						int calDelay = 90;
						int calStep = 15;
						int calWait = 10;
						int calMonPlus = 0;
						int calMonMinus = 0;

						// variables needed
						long t0APlus = 0, t1APlus = 0;
						long t0AMinus = 0, t1AMinus = 0;
						long t0BPlus = 0, t1BPlus = 0;
						long t0BMinus = 0, t1BMinus = 0;

						// get limits
						double unloadedMin = Misc.atod(st.nextToken());
						// The step line supplies unloadedMin, unloadedMax and loadedMin. The minus
						// halves check the mirrored values: unloadedMin 1 and unloadedMax 3
						// require -3 <= unloaded <= -1.
						double unloadedMax = Misc.atod(st.nextToken());
						double loadedMin = Misc.atod(st.nextToken());

						// get the number of channels, converted to the count
						// for RESOLUTION_MODE
						int calDacChannelCount = resModeChannels(_cfg.getInt(
								"ChannelCount", 6));

						// is7chan only affects which channels are fetched and the cal monitor
						// checks. The B half depends on the converted configured count, not on it.
						boolean is7chan = false;

						if (Q8BTestUnit.getNCh(i) == 7)
						{
							is7chan = true;
						}

						// read in next line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							// The four edge lines must follow in exactly the order AP, AM, BP, BM.
							// Any missing or out-of-order line fails the whole step, every line
							// read up to the mismatch is consumed, and the B edges are required
							// even when the B half is not measured.
							if (st.nextToken().equalsIgnoreCase("CALDACAPEDGES"))
							{
								t0APlus = Misc.atol(st.nextToken());
								t1APlus = Misc.atol(st.nextToken());

								line = stepFile.readLine();

								if (line != null)
								{
									st = new StringTokenizer(line);
									st.nextToken();

									if (st.nextToken().equalsIgnoreCase("CALDACAMEDGES"))
									{
										t0AMinus = Misc.atol(st.nextToken());
										t1AMinus = Misc.atol(st.nextToken());

										line = stepFile.readLine();

										if (line != null)
										{
											st = new StringTokenizer(line);
											st.nextToken();

											if (st.nextToken().equalsIgnoreCase("CALDACBPEDGES"))
											{
												t0BPlus = Misc.atol(st.nextToken());
												t1BPlus = Misc.atol(st.nextToken());

												line = stepFile.readLine();

												if (line != null)
												{
													st = new StringTokenizer(line);
													st.nextToken();

													if (st.nextToken().equalsIgnoreCase("CALDACBMEDGES"))
													{
														t0BMinus = Misc.atol(st.nextToken());
														t1BMinus = Misc.atol(st.nextToken());

														// all edges found
														ok = true;
													}
												}
											}
										}
									}
								}
							}
						}

						// ok starts false and becomes true only after all four edge lines parse;
						// the measurements below can only clear it again.
						if (!ok)
						{
							String msg = "CALDAC edges missing";

							// report error
							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
						else
						{
							// set channel names based on the channel count
							String[] channelNames;

							// ECA is fetched as row 1, the cal monitor, only when the unit does
							// not report 7 channels.
							if (!is7chan)
							{
								channelNames = new String[2];
								channelNames[0] = "ELZ";
								channelNames[1] = "ECA";
							}
							else
							{
								channelNames = new String[1];
								channelNames[0] = "ELZ";
							}

							// wait until all data available
							ds = getData(sn, channelNames, calLen, t0APlus,
									(int) ((t1APlus - t0APlus) / 1000), 300);

							// Continue skips the remaining halves and the CALDAC summary line.
							if (ds == null)
							{
								String msg = "Cal+ A extraction problem";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);
								continue;
							}

							// step up (row 0)
							int idx = 0;

							// point ahead past the delay to the positive step
							int n = calDelay * calLen;

							// Scans from point 9000 and leaves n one past the first sample above
							// unloadedMin.
							while (n < ds[idx].points())
							{
								double curr = ds[idx].valueAt(n++) * HiLSB;

								if (curr > unloadedMin)
								{
									break;
								}
							}

							if (n >= ds[idx].points())
							{
								String msg = "Cal+ A could not find step up";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							// point ahead to unloaded value
							n += calWait * calLen;

							// unloaded value
							int unloaded = (int) extract(ds[idx], n, calStep - 2,
									calLen).mean();

							repFile.write("UnloadedAPlusStepUp," + unloaded
									* HiLSB);
							repFile.newLine();

							// The monitor's largest sample must reach 1,000,000 counts, about 2.38
							// at 20 / 2^23.
							if (!is7chan)
							{
								// cal monitor (row 1)
								calMonPlus = (int) ds[1].maxPeak();

								repFile.write("CalMonitorPlus," + calMonPlus
										* HiLSB);
								repFile.newLine();
							}

							if (unloaded * HiLSB < unloadedMin)
							{
								String msg = "Cal+ A unloaded too low (limit "
										+ unloadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (unloaded * HiLSB > unloadedMax)
							{
								String msg = "Cal+ A unloaded too high (limit "
										+ unloadedMax + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (!is7chan && calMonPlus < 1000000)
							{
								String msg = "Cal Monitor+ too low";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							// loaded value
							int loaded = (int) extract(ds[idx],
									n + calStep * calLen + calWait * calLen,
									calStep - 2, calLen).mean();

							repFile.write("LoadedAPlusStepUp," + loaded
									* HiLSB);
							repFile.newLine();

							if (loaded * HiLSB < loadedMin)
							{
								String msg = "Cal+ A loaded too low (limit "
										+ loadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (!is7chan)
							{
								channelNames = new String[2];
								channelNames[0] = "ELZ";
								channelNames[1] = "ECA";
							}
							else
							{
								channelNames = new String[1];
								channelNames[0] = "ELZ";
							}

							ds = getData(sn, channelNames, calLen, t0AMinus,
									(int) ((t1AMinus - t0AMinus) / 1000), 300);

							if (ds == null)
							{
								String msg = "Cal- A extraction problem";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);
								continue;
							}

							// point ahead past the delay to the negative step
							n = calDelay * calLen;

							while (n < ds[idx].points())
							{
								double curr = ds[idx].valueAt(n++) * HiLSB;

								// The minus half looks for the first sample below -unloadedMin.
								if (curr < -unloadedMin)
								{
									break;
								}
							}

							if (n >= ds[idx].points())
							{
								String msg = "Cal- A could not find step down";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							n += calWait * calLen;

							unloaded = (int) extract(ds[idx], n, calStep - 2,
									calLen).mean();

							repFile.write("UnloadedAMinusStepUp," + unloaded
									* HiLSB);
							repFile.newLine();

							if (!is7chan)
							{
								// The monitor's smallest sample must reach -1,000,000 counts or
								// lower.
								calMonMinus = (int) ds[1].minPeak();

								repFile.write("CalMonitorMinus," + calMonMinus
										* HiLSB);
								repFile.newLine();
							}

							// For the minus half the pass window is -unloadedMax <= unloaded <=
							// -unloadedMin.
							if (unloaded * HiLSB > -unloadedMin)
							{
								String msg = "Cal- A unloaded too low (limit "
										+ unloadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (unloaded * HiLSB < -unloadedMax)
							{
								String msg = "Cal- A unloaded too high (limit "
										+ unloadedMax + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							if (!is7chan && calMonMinus > -1000000)
							{
								String msg = "Cal Monitor- too low";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							loaded = (int) extract(ds[idx],
									n + calStep * calLen + calWait * calLen,
									calStep - 2, calLen).mean();

							repFile.write("LoadedAMinusStepUp," + loaded
									* HiLSB);
							repFile.newLine();

							// Loaded must be at or below -loadedMin.
							if (loaded * HiLSB > -loadedMin)
							{
								String msg = "Cal- A loaded too low (limit "
										+ loadedMin + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}

							// The B half uses EHZ only and runs only when the converted configured
							// count is 6.
							if (calDacChannelCount == 6)
							{
								channelNames = new String[1];
								channelNames[0] = "EHZ";

								ds = getData(sn, channelNames, calLen, t0BPlus,
										(int) ((t1BPlus - t0BPlus) / 1000), 300);

								if (ds == null)
								{
									String msg = "Cal+ B extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);
									continue;
								}

								n = calDelay * calLen;

								while (n < ds[idx].points())
								{
									double curr = ds[idx].valueAt(n++) * HiLSB;

									if (curr > unloadedMin)
									{
										break;
									}
								}

								if (n >= ds[idx].points())
								{
									String msg = "Cal+ B could not find step up";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								n += calWait * calLen;

								unloaded = (int) extract(ds[idx], n, calStep - 2,
										calLen).mean();

								repFile.write("UnloadedBPlusStepUp," + unloaded
										* HiLSB);
								repFile.newLine();

								if (unloaded * HiLSB < unloadedMin)
								{
									String msg = "Cal+ B unloaded too low (limit "
											+ unloadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								if (unloaded * HiLSB > unloadedMax)
								{
									String msg = "Cal+ B unloaded too high (limit "
											+ unloadedMax + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								loaded = (int) extract(ds[idx],
										n + calStep * calLen + calWait * calLen,
										calStep - 2, calLen).mean();

								repFile.write("LoadedBPlusStepUp," + loaded
										* HiLSB);
								repFile.newLine();

								if (loaded * HiLSB < loadedMin)
								{
									String msg = "Cal+ B loaded too low (limit "
											+ loadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								channelNames = new String[1];
								channelNames[0] = "EHZ";

								ds = getData(sn, channelNames, calLen, t0BMinus,
										(int) ((t1BMinus - t0BMinus) / 1000), 300);

								if (ds == null)
								{
									String msg = "Cal- B extraction timeout";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);
									continue;
								}

								n = calDelay * calLen;

								while (n < ds[idx].points())
								{
									double curr = ds[idx].valueAt(n++) * HiLSB;

									if (curr < -unloadedMin)
									{
										break;
									}
								}

								if (n >= ds[idx].points())
								{
									String msg = "Cal- B could not find step down";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								n += calWait * calLen;

								unloaded = (int) extract(ds[idx], n, calStep - 2,
										calLen).mean();

								repFile.write("UnloadedBMinusStepUp," + unloaded
										* HiLSB);
								repFile.newLine();

								if (unloaded * HiLSB > -unloadedMin)
								{
									String msg = "Cal- B unloaded too low (limit "
											+ unloadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								if (unloaded * HiLSB < -unloadedMax)
								{
									String msg = "Cal- B unloaded too high (limit "
											+ unloadedMax + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}

								loaded = (int) extract(ds[idx],
										n + calStep * calLen + calWait * calLen,
										calStep - 2, calLen).mean();

								repFile.write("LoadedBMinusStepUp," + loaded
										* HiLSB);
								repFile.newLine();

								if (loaded * HiLSB > -loadedMin)
								{
									String msg = "Cal- B loaded too low (limit "
											+ loadedMin + ")";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									ok = false;
								}
							}
						}

						// check results
						if (!ok)
						{
							String msg = "CALDAC test failed";

							rep += msg;
							rep += "<BR>";

							errors[i].add(msg);
						}
						else
						{
							rep += "CALDAC test OK";
							rep += "<BR>";
						}
					}
					else if (step.equalsIgnoreCase("CMRR"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the CMRRHREDGES and CMRRLREDGES lines. They
							// are then read as steps, match no branch and only appear as names in
							// the .txt report.
							continue;
						}

						// default
						boolean ok = true;

						// constants
						int cmrrLen = 100;

						// get initial parameters
						int cmrrDuration = Misc.atoi(st.nextToken());
						// Arguments are the duration, hi limit, lo limit, hi limit for channel 7
						// and lo limit for channel 7, in that order.
						double hiCmrrLimit = Misc.atod(st.nextToken());
						double loCmrrLimit = Misc.atod(st.nextToken());
						double hiCmrrLimitCh7 = Misc.atod(st.nextToken());
						double loCmrrLimitCh7 = Misc.atod(st.nextToken());

						// variables
						int[] I1 = new int[7];
						// Means are stored per channel in fixed 7-entry arrays; channels not
						// measured stay 0.
						int[] I2 = new int[7];
						int[] I3 = new int[7];
						int[] I4 = new int[7];
						int[] L1 = new int[7];
						int[] L2 = new int[7];
						int[] L3 = new int[7];
						int[] L4 = new int[7];

						String[] channelNames;

						// channel count converted for RESOLUTION_MODE
						int cmrrChannelCount = resModeChannels(_cfg.getInt(
								"ChannelCount", 6));

						if (Q8BTestUnit.getNCh(i) == 7)
						{
							cmrrChannelCount = 7;
						}

						// read in next line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							// The edge line carries four start times t0..t3. Each window is
							// cmrrDuration long and averaged on its own.
							if (!st.nextToken().equalsIgnoreCase("CMRRHREDGES"))
							{
								line = null;
							}
							else
							{
								// set the base range and LSB
								HiRange = 20;
								HiLSB = HiRange / (1 << 23);

								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());
								long t2 = Misc.atol(st.nextToken());
								long t3 = Misc.atol(st.nextToken());

								repFile.write("HiCMRRTimes," + t0 + "," + t1
										+ "," + t2 + "," + t3);
								repFile.newLine();

								if (cmrrChannelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (cmrrChannelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, cmrrLen, t0,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									// This continue also skips the Lo edge line, which is then
									// read as an unmatched step, and skips both CMRR calculations
									// and the summary.
									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I1[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t1,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I2[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t2,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I3[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t3,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									I4[k] = (int) ds[k].mean();
								}
							}
						}

						if (line == null)
						{
							String msg = "CMRR Hi edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);

							ok = false;
						}

						// read in next line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("CMRRLREDGES"))
							{
								line = null;
							}
							else
							{
								// set the base range and LSB
								HiRange = 2.5;
								HiLSB = HiRange / (1 << 23);

								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());
								long t2 = Misc.atol(st.nextToken());
								long t3 = Misc.atol(st.nextToken());

								repFile.write("LoCMRRTimes," + t0 + "," + t1
										+ "," + t2 + "," + t3);
								repFile.newLine();

								if (cmrrChannelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (cmrrChannelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, cmrrLen, t0,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L1[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t1,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L2[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t2,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L3[k] = (int) ds[k].mean();
								}

								ds = getData(sn, channelNames, cmrrLen, t3,
										cmrrDuration, 300);

								if (ds == null)
								{
									String msg = "CMRR extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								for (int k = 0; k < cmrrChannelCount; ++k)
								{
									L4[k] = (int) ds[k].mean();
								}
							}
						}

						if (line == null)
						{
							String msg = "CMRR Lo edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);

							ok = false;
						}

						// I1..I4 become PNV, PCV, MNV and MCV in that order. delta = |PNV - MNV|
						// is the swing between the first and third windows, and epsilon = |PCV -
						// MCV| the swing between the second and fourth.
						double delta, epsilon, PCV, PNV, MCV, MNV, CMRR;

						// set the base range and LSB
						HiRange = 20;
						HiLSB = HiRange / (1 << 23);

						// HI CMRR calculation
						for (int k = 0; k < cmrrChannelCount; ++k)
						{
							double weight, limit;

							// Channels 1 to 6 use the range LSB and the common limits; channel 7
							// uses getCh7BitWeight(i) / 1e6 and its own limits.
							if (k < 6)
							{
								weight = HiLSB;
								limit = hiCmrrLimit;
							}
							else
							{
								weight = Q8BTestUnit.getCh7BitWeight(i)
										* 8.388608E06 / 1E06 / 8.388608E06;
								limit = hiCmrrLimitCh7;
							}

							PNV = I1[k] * weight;
							PCV = I2[k] * weight;
							MNV = I3[k] * weight;
							MCV = I4[k] * weight;

							delta = Math.abs(PNV - MNV);
							epsilon = Math.abs(PCV - MCV);
							repFile.write("HiCMRR_HPNV," + k + "," + PNV);
							repFile.newLine();
							repFile.write("HiCMRR_HPCV," + k + "," + PCV);
							repFile.newLine();
							repFile.write("HiCMRR_HMNV," + k + "," + MNV);
							repFile.newLine();
							repFile.write("HiCMRR_HMCV," + k + "," + MCV);
							repFile.newLine();
							repFile.write("HiCMRR_FS," + k + "," + delta);
							repFile.newLine();
							repFile.write("HiCMRR_ERR," + k + "," + epsilon);
							repFile.newLine();

							// calculate CMRR in dB
							CMRR = 20 * Math.log(epsilon / delta) / 2.302585093;

							// 20 * ln(r) / 2.302585093 equals 20 * log10(r). Example: delta 20 and
							// epsilon 0.002 give r = 1e-4, that is -80 dB, reported as 80. A
							// channel fails when this falls below its limit.
							if (CMRR < 0)
							{
								CMRR = -CMRR;
							}

							repFile.write("HiCMRR," + k + "," + CMRR);
							repFile.newLine();

							if (CMRR < limit)
							{
								String msg = "CMRR: Hi CMRR";
								msg += ", channel " + (k + 1);
								msg += " (" + CMRR + ")";
								msg += " (limit " + limit + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}
						}

						// set the base range and LSB
						HiRange = 2.5;
						// The Lo pass scales at 2.5 / 2^23, about 2.98e-7 per count, and leaves
						// HiRange at 2.5 for following steps.
						HiLSB = HiRange / (1 << 23);

						// LO CMRR calculation
						for (int k = 0; k < cmrrChannelCount; ++k)
						{
							double weight, limit;

							if (k < 6)
							{
								weight = HiLSB;
								limit = loCmrrLimit;
							}
							else
							{
								weight = Q8BTestUnit.getCh7BitWeight(i)
										* 8.388608E06 / 1E06 / 8.388608E06;
								limit = loCmrrLimitCh7;
							}

							PNV = L1[k] * weight;
							PCV = L2[k] * weight;
							MNV = L3[k] * weight;
							MCV = L4[k] * weight;

							delta = Math.abs(PNV - MNV);
							epsilon = Math.abs(PCV - MCV);
							repFile.write("LoCMRR_LPNV," + k + "," + PNV);
							repFile.newLine();
							repFile.write("LoCMRR_LPCV," + k + "," + PCV);
							repFile.newLine();
							repFile.write("LoCMRR_LMNV," + k + "," + MNV);
							repFile.newLine();
							repFile.write("LoCMRR_LMCV," + k + "," + MCV);
							repFile.newLine();
							repFile.write("LoCMRR_FS," + k + "," + delta);
							repFile.newLine();
							repFile.write("LoCMRR_ERR," + k + "," + epsilon);
							repFile.newLine();

							// calculate CMRR in dB
							CMRR = 20 * Math.log(epsilon / delta) / 2.302585093;

							if (CMRR < 0)
							{
								CMRR = -CMRR;
							}

							repFile.write("LoCMRR," + k + "," + CMRR);
							repFile.newLine();

							if (CMRR < limit)
							{
								String msg = "CMRR: Lo CMRR";
								msg += ", channel " + (k + 1);
								msg += " (" + CMRR + ")";
								msg += " (limit " + limit + ")";

								rep += "<font color=red>Error: ";
								rep += msg + "</font>";
								rep += "<BR>";

								errors[i].add(msg);

								ok = false;
							}
						}

						// check results
						if (!ok)
						{
							String msg = "CMRR test failed";

							rep += msg;
							rep += "<BR>";

							errors[i].add(msg);
						}
						else
						{
							rep += "CMRR test OK";
							rep += "<BR>";
						}
					}
					else if (step.equalsIgnoreCase("DEVICES"))
					{
						// Informational steps only add a report line; they carry no measurements
						// and never fail.
						rep += "Storage devices check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("FESTART"))
					{
						rep += "FE Restart Count baseline";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("FETESTMODE"))
					{
						rep += "FE Test Mode";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("FEVERIFY"))
					{
						rep += "FE Restart Count verify";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGH1SPAN"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the ADCHSEDGES line, which then passes as an
							// unmatched step.
							continue;
						}

						// constants
						int spanLen = 100;
						// Span timing is in points. spanDelay = 1000 is used both as the search
						// start and as the settling wait after each edge. extract gets 16 for plus
						// and minus and 36 for zero, each with spanLen 100.
						int plusMinusLen = 20;
						int zeroLen = 20 * 2;
						int spanDelay = 10 * spanLen;

						double[] Plus = new double[7];
						double[] Minus = new double[7];
						double[] Zero = new double[7];

						// edges line
						line = stepFile.readLine();

						// get tolerances (percent)
						double plusMinusTol = Misc.atod(st.nextToken()) / 100;
						// The edge line is already read, but st still tokenizes the step line
						// until it is replaced below, so the four tolerance tokens come from the
						// step line. Tolerances are given in percent: 0.5 becomes 0.005.
						double zeroTol = Misc.atod(st.nextToken()) / 100;
						double plusMinusTolCh7 = Misc.atod(st.nextToken()) / 100;
						double zeroTolCh7 = Misc.atod(st.nextToken()) / 100;

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("ADCHSEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// channel count converted for RESOLUTION_MODE
								int high1channelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								if (Q8BTestUnit.getNCh(i) == 7)
								{
									high1channelCount = 7;
								}

								String[] channelNames;

								if (high1channelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (high1channelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, spanLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "HIGH1SPAN extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// set the weight constants for High 1
								HiRange = 20;
								// HIGH1SPAN forces the 20 / 2^23 scale and leaves it set.
								HiLSB = HiRange / (1 << 23);

								// test each channel
								for (int k = 0; k < high1channelCount; ++k)
								{
									double weight, tol, zTol;

									if (k < 6)
									{
										weight = HiLSB;
										tol = plusMinusTol;
										zTol = zeroTol;
									}
									else
									{
										weight = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
										tol = plusMinusTolCh7;
										zTol = zeroTolCh7;
									}

									// point ahead to the step up (90%)
									int n = spanDelay;
									// 90% of the default 19.504762 is about 17.55, roughly 7.36
									// million counts at 20 / 2^23.
									double upLimit = highRangeRef * 0.9;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr > upLimit)
										{
											break;
										}
									}

									// A missing edge only records an error; the channel is still
									// processed from where n stopped.
									if (n >= ds[k].points())
									{
										String msg = "HIGH1SPAN: Could not find step up";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// point ahead to stable position
									n += spanDelay;

									// Plus is averaged spanDelay (1000) points after the detected
									// edge.
									Plus[k] = extract(ds[k], n, plusMinusLen - 4,
											spanLen).mean() * weight;

									repFile.write("Plus," + k + "," + Plus[k]);
									repFile.newLine();

									// point ahead to the step down
									double downLimit = -(highRangeRef * 0.9);

									// The step-down search continues from where Plus was taken, so
									// the edges must come in the order up, down, zero.
									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr < downLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH1SPAN: Could not find step down";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									n += spanDelay;

									Minus[k] = extract(ds[k], n,
											plusMinusLen - 4, spanLen).mean()
											* weight;

									repFile.write("Minus," + k + "," + Minus[k]);
									repFile.newLine();

									// point ahead to the return to zero (10%)
									double zeroLimit = highRangeRef * 0.1;

									// Return to zero is the first sample whose magnitude is below
									// 10% of the reference.
									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (Math.abs(curr) < zeroLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH1SPAN: Could not find return to zero";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// Zero is averaged a further spanDelay points after that
									// sample.
									Zero[k] = extract(ds[k], n + spanDelay,
											zeroLen - 4, spanLen).mean()
											* weight;

									repFile.write("Zero," + k + "," + Zero[k]);
									repFile.newLine();

									// Relative error against the reference: reference 19.504762
									// and Plus 19.45 give 0.281%, which passes a tolerance of
									// 0.005.
									if (Math.abs(highRangeRef - Plus[k]) / highRangeRef > tol)
									{
										String msg = "HIGH1SPAN: Plus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef - Plus[k])
																/ highRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// Minus should be near minus the reference, so the sum is the
									// error.
									if (Math.abs(highRangeRef + Minus[k]) / highRangeRef > tol)
									{
										String msg = "HIGH1SPAN: Minus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef + Minus[k])
																/ highRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// Zero is judged as a fraction of the reference as well.
									if (Math.abs(Zero[k]) / highRangeRef > zTol)
									{
										String msg = "HIGH1SPAN: Zero for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(Zero[k]) / highRangeRef
																* 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "HIGH1SPAN test failed";

									rep += msg;
									rep += "<BR>";

									errors[i].add(msg);
								}
								else
								{
									rep += "HIGH1SPAN test OK";
									rep += "<BR>";
								}
							}
						}

						if (line == null)
						{
							String msg = "HIGH1SPAN edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("HIGH8SPAN"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the ADCHSEDGES line, which then passes as an
							// unmatched step.
							continue;
						}

						// constants
						int spanLen = 100;
						int plusMinusLen = 20;
						int zeroLen = 20 * 2;
						int spanDelay = 10 * spanLen;

						double[] Plus = new double[7];
						double[] Minus = new double[7];
						double[] Zero = new double[7];

						// edges line
						line = stepFile.readLine();

						// get tolerances
						double plusMinusTol = Misc.atod(st.nextToken()) / 100;
						double zeroTol = Misc.atod(st.nextToken()) / 100;
						double ch7Tol = Misc.atod(st.nextToken()) / 100;
						double zeroTolCh7 = Misc.atod(st.nextToken());
						double plusMinusTolCh7 = ch7Tol / 100;

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("ADCHSEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// channel count converted for RESOLUTION_MODE
								int high8channelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								if (Q8BTestUnit.getNCh(i) == 7)
								{
									high8channelCount = 7;
								}

								String[] channelNames;

								if (high8channelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (high8channelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, spanLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "HIGH8SPAN extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// set the weight constants for High 8
								HiRange = 20;
								HiLSB = HiRange / (1 << 23);

								// test each channel
								for (int k = 0; k < high8channelCount; ++k)
								{
									double weight, tol, zTol;

									if (k < 6)
									{
										weight = HiLSB;
										tol = plusMinusTol;
										zTol = zeroTol;
									}
									else
									{
										weight = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
										tol = plusMinusTolCh7;
										zTol = zeroTolCh7;
									}

									// point ahead to the step up (90%)
									int n = spanDelay;
									// HIGH8SPAN compares against highRangeRef8, eight times
									// lowRangeRef (16.384 with defaults), while still scaling at
									// 20 / 2^23.
									double upLimit = highRangeRef8 * 0.9;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr > upLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH8SPAN: Could not find step up";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// point ahead to stable position
									n += spanDelay;

									Plus[k] = extract(ds[k], n, plusMinusLen - 4,
											spanLen).mean() * weight;

									repFile.write("Plus," + k + "," + Plus[k]);
									repFile.newLine();

									// point ahead to the step down
									double downLimit = -(highRangeRef8 * 0.9);

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr < downLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH8SPAN: Could not find step down";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									n += spanDelay;

									Minus[k] = extract(ds[k], n,
											plusMinusLen - 4, spanLen).mean()
											* weight;

									repFile.write("Minus," + k + "," + Minus[k]);
									repFile.newLine();

									// point ahead to the return to zero (10%)
									double zeroLimit = highRangeRef8 * 0.1;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (Math.abs(curr) < zeroLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "HIGH8SPAN: Could not find return to zero";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									Zero[k] = extract(ds[k], n + spanDelay,
											zeroLen - 4, spanLen).mean()
											* weight;

									repFile.write("Zero," + k + "," + Zero[k]);
									repFile.newLine();

									if (Math.abs(highRangeRef8 - Plus[k]) / highRangeRef8 > tol)
									{
										String msg = "HIGH8SPAN: Plus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef8 - Plus[k])
																/ highRangeRef8 * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(highRangeRef8 + Minus[k]) / highRangeRef8 > tol)
									{
										String msg = "HIGH8SPAN: Minus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(highRangeRef8 + Minus[k])
																/ highRangeRef8 * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(Zero[k]) / highRangeRef8 > zTol)
									{
										String msg = "HIGH8SPAN: Zero for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(Zero[k]) / highRangeRef8
																* 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "HIGH8SPAN test failed";

									rep += msg;
									rep += "<BR>";

									errors[i].add(msg);
								}
								else
								{
									rep += "HIGH8SPAN test OK";
									rep += "<BR>";
								}
							}
						}

						if (line == null)
						{
							String msg = "HIGH8SPAN edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("ERROR"))
					{
						// Tokens are rejoined with single spaces, so runs of whitespace collapse.
						// Error text counts as a unit failure.
						String errStr = "";
						while (st.hasMoreTokens())
						{
							if (errStr.length() > 0)
							{
								errStr += " ";

							}
							errStr += st.nextToken();
						}

						// report error
						rep += "<font color=red>Error: ";
						rep += errStr + "</font>";
						rep += "<BR>";

						// add to errors
						errors[i].add(errStr);
					}
					else if (step.equalsIgnoreCase("INFO"))
					{
						String infoStr = "";
						while (st.hasMoreTokens())
						{
							if (infoStr.length() > 0)
							{
								infoStr += " ";

							}
							infoStr += st.nextToken();
						}

						rep += infoStr;
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGH1RANGE"))
					{
						// set the base range and LSB
						HiRange = 20;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to HIGH1 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGH8RANGE"))
					{
						// set the base range and LSB
						HiRange = 20;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to HIGH8 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HIGHRES"))
					{
						highResMode(true);

						rep += "Set to High Resolution mode";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("ISOPWR"))
					{
						rep += "ISO power check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("LOW8RANGE"))
					{
						// set the base range and LSB
						HiRange = 2.5;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to LOW8 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("LOW64RANGE"))
					{
						// set the base range and LSB
						HiRange = 2.5;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to LOW64 range";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("LOW128RANGE"))
					{
						// set the base range and LSB
						HiRange = 2.5;
						HiLSB = HiRange / (1 << 23);

						rep += "Set to LOW128 range";
						rep += "<BR>";
					}
					if (step.equalsIgnoreCase("LOW8SPAN"))
					{
						// don't do it if this flag is set
						if (_cfg.getBoolean("FastLevelChecks", false))
						{
							// Skipped without reading the ADCLSEDGES line, which then passes as an
							// unmatched step.
							continue;
						}

						// constants
						int spanLen = 100;
						int plusMinusLen = 20;
						int zeroLen = 20 * 2;
						int spanDelay = 10 * spanLen;

						double[] Plus = new double[7];
						double[] Minus = new double[7];
						double[] Zero = new double[7];

						// edges line
						line = stepFile.readLine();

						// get tolerances (percent)
						double plusMinusTol = Misc.atod(st.nextToken()) / 100;
						double zeroTol = Misc.atod(st.nextToken()) / 100;
						double plusMinusTolCh7 = Misc.atod(st.nextToken()) / 100;
						double zeroTolCh7 = Misc.atod(st.nextToken()) / 100;

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("ADCLSEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// channel count converted for RESOLUTION_MODE
								int low8channelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								if (Q8BTestUnit.getNCh(i) == 7)
								{
									low8channelCount = 7;
								}

								String[] channelNames;

								if (low8channelCount == 3)
								{
									channelNames = new String[3];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
								}
								else if (low8channelCount == 6)
								{
									channelNames = new String[6];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
								}
								else
								{
									channelNames = new String[7];
									channelNames[0] = "ELZ";
									channelNames[1] = "ELN";
									channelNames[2] = "ELE";
									channelNames[3] = "EHZ";
									channelNames[4] = "EHN";
									channelNames[5] = "EHE";
									channelNames[6] = "ECA";
								}

								ds = getData(sn, channelNames, spanLen, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "LOW8SPAN extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// set the weight constants for Low 8
								HiRange = 2.5;
								// LOW8SPAN forces the 2.5 / 2^23 scale and leaves HiRange at 2.5.
								HiLSB = HiRange / (1 << 23);

								// test each channel
								for (int k = 0; k < low8channelCount; ++k)
								{
									double weight, tol, zTol;

									if (k < 6)
									{
										weight = HiLSB;
										tol = plusMinusTol;
										zTol = zeroTol;
									}
									else
									{
										weight = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06 / 8.388608E06;
										tol = plusMinusTolCh7;
										zTol = zeroTolCh7;
									}

									// point ahead to the step up (90%)
									int n = spanDelay;
									// The default lowRangeRef 2.048 is about 6.87 million counts
									// at 2.5 / 2^23, so 90% is about 6.18 million.
									double upLimit = lowRangeRef * 0.9;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr > upLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "LOW8SPAN: Could not find step up";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									// point ahead to stable position
									n += spanDelay;

									Plus[k] = extract(ds[k], n, plusMinusLen - 4,
											spanLen).mean() * weight;

									repFile.write("Plus," + k + "," + Plus[k]);
									repFile.newLine();

									// point ahead to the step down
									double downLimit = -(lowRangeRef * 0.9);

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (curr < downLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "LOW8SPAN: Could not find step down";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									n += spanDelay;

									Minus[k] = extract(ds[k], n,
											plusMinusLen - 4, spanLen).mean()
											* weight;

									repFile.write("Minus," + k + "," + Minus[k]);
									repFile.newLine();

									// point ahead to the return to zero (10%)
									double zeroLimit = lowRangeRef * 0.1;

									while (n < ds[k].points())
									{
										double curr = ds[k].valueAt(n++) * weight;

										if (Math.abs(curr) < zeroLimit)
										{
											break;
										}
									}

									if (n >= ds[k].points())
									{
										String msg = "LOW8SPAN: Could not find return to zero";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									Zero[k] = extract(ds[k], n + spanDelay,
											zeroLen - 4, spanLen).mean()
											* weight;

									repFile.write("Zero," + k + "," + Zero[k]);
									repFile.newLine();

									if (Math.abs(lowRangeRef - Plus[k]) / lowRangeRef > tol)
									{
										String msg = "LOW8SPAN: Plus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(lowRangeRef - Plus[k])
																/ lowRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(lowRangeRef + Minus[k]) / lowRangeRef > tol)
									{
										String msg = "LOW8SPAN: Minus step for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(lowRangeRef + Minus[k])
																/ lowRangeRef * 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}

									if (Math.abs(Zero[k]) / lowRangeRef > zTol)
									{
										String msg = "LOW8SPAN: Zero for Ch";
										msg += (k + 1);
										msg += " ("
												+ Misc.places(
														Math.abs(Zero[k]) / lowRangeRef
																* 100.0, 4) + "%)";

										rep += "<font color=red>Error: ";
										rep += msg + "</font>";
										rep += "<BR>";

										errors[i].add(msg);

										ok = false;
									}
								}

								// check results
								if (!ok)
								{
									String msg = "LOW8SPAN test failed";

									rep += msg;
									rep += "<BR>";

									errors[i].add(msg);
								}
								else
								{
									rep += "LOW8SPAN test OK";
									rep += "<BR>";
								}
							}
						}

						if (line == null)
						{
							String msg = "LOW8SPAN edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("LOWRES"))
					{
						highResMode(false);

						rep += "Set to Low Resolution mode";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("MEMTEST"))
					{
						rep += "FE Packet memory test";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("MPOSSHORT"))
					{
						rep += "Mass Position shorting check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("MPOSSPAN"))
					{
						rep += "Mass Position span/zero check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("NOISETEST"))
					{
						// get the parameters
						int antiAlias = Misc.atoi(st.nextToken());
						// Arguments are antiAlias, an integer parsed and discarded, the limit for
						// channels 1 to 6, the channel 7 limit, and an optional trailing integer,
						// also discarded.
						Misc.atoi(st.nextToken());
						double noiseLimit = Misc.atod(st.nextToken());
						double noiseLimitCh7 = Misc.atod(st.nextToken());

						if (st.hasMoreTokens())
						{
							Misc.atoi(st.nextToken());
						}

						// edges line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("NTEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								// 0: plain RMS, otherwise low pass filtered
								int mode = 0;

								// mode is an optional fifth token on the NTEDGES line; when absent
								// it is 0.
								if (st.hasMoreTokens())
								{
									mode = Misc.atoi(st.nextToken());
								}

								// channel count converted for RESOLUTION_MODE
								int noiseChannelCount = resModeChannels(_cfg
										.getInt("ChannelCount", 6));

								// Seven channels only when _currentRange reads Low8 or High1 in
								// any case. This method never assigns _currentRange, so while it
								// holds its initial "NA" the converted configured count applies.
								if ((_currentRange.equalsIgnoreCase("Low8") || _currentRange
										.equalsIgnoreCase("High1"))
										&& Q8BTestUnit.getNCh(i) == 7)
								{
									noiseChannelCount = 7;
								}

								String[] channelNames;

								if (noiseChannelCount == 3)
								{
									channelNames = new String[3];

									// antiAlias 1 selects the L-prefixed names and 100 the
									// E-prefixed ones; any other value leaves the entries null.
									// antiAlias is also getData's third argument.
									switch (antiAlias)
									{
									case 1:
										channelNames[0] = "LLZ";
										channelNames[1] = "LLN";
										channelNames[2] = "LLE";
										break;
									case 100:
										channelNames[0] = "ELZ";
										channelNames[1] = "ELN";
										channelNames[2] = "ELE";
										break;
									default:
										break;
									}
								}
								else if (noiseChannelCount == 6)
								{
									channelNames = new String[6];

									switch (antiAlias)
									{
									case 1:
										channelNames[0] = "LLZ";
										channelNames[1] = "LLN";
										channelNames[2] = "LLE";
										channelNames[3] = "LHZ";
										channelNames[4] = "LHN";
										channelNames[5] = "LHE";
										break;
									case 100:
										channelNames[0] = "ELZ";
										channelNames[1] = "ELN";
										channelNames[2] = "ELE";
										channelNames[3] = "EHZ";
										channelNames[4] = "EHN";
										channelNames[5] = "EHE";
										break;
									default:
										break;
									}
								}
								else
								{
									channelNames = new String[7];

									switch (antiAlias)
									{
									case 1:
										channelNames[0] = "LLZ";
										channelNames[1] = "LLN";
										channelNames[2] = "LLE";
										channelNames[3] = "LHZ";
										channelNames[4] = "LHN";
										channelNames[5] = "LHE";
										channelNames[6] = "LCA";
										break;
									case 100:
										channelNames[0] = "ELZ";
										channelNames[1] = "ELN";
										channelNames[2] = "ELE";
										channelNames[3] = "EHZ";
										channelNames[4] = "EHN";
										channelNames[5] = "EHE";
										channelNames[6] = "ECA";
										break;
									default:
										break;
									}
								}

								// create filters for each channel
								IIRFilterImpl[] iif = new IIRFilterImpl[noiseChannelCount];

								ds = getData(sn, channelNames, antiAlias, t0,
										(int) ((t1 - t0) / 1000), 300);

								if (ds == null)
								{
									String msg = "NOISETEST extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								// report as it was before this test
								String repBefore = rep;

								rep += "Noise test:";
								rep += "<BR>";

								// channels with a plausible (> 8 dB) result
								int plausibleCount = 0;

								for (int k = 0; k < noiseChannelCount; ++k)
								{
									double range, weight, limit;

									// Channels 1 to 6 use the range and LSB left by earlier steps;
									// channel 7 builds both from getCh7BitWeight(i).
									if (k < 6)
									{
										range = HiRange;
										weight = HiLSB;
										limit = noiseLimit;
									}
									else
									{
										// range = getCh7BitWeight(i) * 8.388608 and weight = range
										// / 2^23.
										range = Q8BTestUnit.getCh7BitWeight(i)
												* 8.388608E06 / 1E06;
										weight = range / 8.388608E06;
										limit = noiseLimitCh7;
									}

									// Noise is the RMS relative to range / sqrt(2), the RMS of a
									// full-scale sine, as positive dB rounded to one decimal. At
									// range 20, an RMS of 100 counts is 2.384e-4, divided by
									// 14.142 gives 1.69e-5, which is -95.5 dB, reported as 95.5.
									// Higher means quieter, and a value below the limit fails.
									double noise;

									// Mode 0 takes the plain RMS after an offset check against
									// _ntZLimit. Any other mode filters the data instead and skips
									// the offset check.
									if (mode == 0)
									{
										// test the offset before removing the
										// mean
										if (Math.abs(ds[k].mean()) > _ntZLimit)
										{
											rep += "&nbsp&nbsp<font color=red>";
											rep += "Ch" + (k + 1);
											rep += ": Large offset ("
													+ ds[k].mean()
													+ " counts)</font>";

											ok = false;
										}

										// The mean is removed first, so the RMS measures only the
										// variation around it.
										ds[k].meanType(2);
										ds[k].removeMean();

										// RMS in dB, rounded to one place
										noise = Misc.atod(Misc.places(Math.abs(20.0
												* Math.log(ds[k].rms() * weight
														/ (range * 2.0 / (2.0 * Math.sqrt(2.0))))
												/ LogScale), 1));
									}
									else
									{
										// set and initialize the low pass filter
										iif[k] = new IIRFilterImpl(0);
										// Takes the 15 values of _ntCoefficients as they stand.
										iif[k].setCoefficients(_ntCoefficients, 1);

										// prime the filter
										int seed = (int) Math.round(ds[k].mean());

										// Feeding the rounded mean 30000 times lets the filter
										// state settle at the data's DC level, so the first
										// samples do not add a start-up transient to the RMS.
										for (int t = 0; t < 30000; ++t)
										{
											iif[k].filter(seed);
										}

										// get the values
										int pnt = ds[k].points();
										double vals[] = ds[k].values();

										// filter the values
										double[] r = new double[pnt];
										for (int t = 0; t < pnt; ++t)
										{
											// Samples are rounded to whole counts before
											// filtering.
											iif[k].filter((int) Math
													.round((vals[t])));
											r[t] = iif[k].filtered();
										}

										// convert to DataSet
										ds[k] = new DataSet(r);

										// ds[k] now holds the filtered series, so the RMS below
										// uses filtered data.
										ds[k].meanType(2);
										ds[k].removeMean();

										// RMS in dB, rounded to one place
										noise = Misc.atod(Misc.places(Math.abs(20.0
												* Math.log(ds[k].rms() * weight
														/ (range * 2.0 / (2.0 * Math.sqrt(2.0))))
												/ LogScale), 1));
									}

									// The .txt report receives every channel's value, even when
									// the results are discarded below.
									repFile.write("Noise," + k + "," + noise);
									repFile.newLine();

									// A channel is plausible above 8 dB, that is, with its RMS
									// more than 8 dB below a full-scale sine.
									if (noise > 8.0)
									{
										++plausibleCount;
									}

									// check for error
									if (noise < limit)
									{
										rep += "&nbsp&nbsp<font color=red>";
										rep += "Ch" + (k + 1);
										rep += ": "
												+ Misc.places(noise, 1)
												+ "dB (limit "
												+ limit
												+ ")</font>";

										ok = false;
									}
									else
									{
										rep += "&nbsp&nbsp";
										rep += "Ch" + (k + 1);
										rep += ": "
												+ Misc.places(noise, 1)
												+ "dB";
									}

									rep += "<BR>";
								}

								// no plausible values: discard the results
								if (plausibleCount == 0)
								{
									// With no plausible channel, the per-channel lines, offset
									// warnings included, are dropped and the step passes
									// regardless of the limits.
									rep = repBefore;
									rep += "Noise test:";
									rep += "<BR>";
									rep += "&nbsp&nbspBogus results ignored";
									rep += "<BR>";

									ok = true;
								}

								if (!ok)
								{
									// Only one generic entry goes to the error list; per-channel
									// details appear only in the HTML.
									errors[i].add("NOISETEST failed");
								}
							}
						}

						if (line == null)
						{
							String msg = "NOISETEST edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("NTZLIMIT"))
					{
						// Applied only with exactly one argument that validateNumber accepts. The
						// value is static and nothing here resets it, so it holds for later units
						// of the batch and for later calls.
						if (st.countTokens() == 1)
						{
							String limit = st.nextToken();

							if (validateNumber(limit, false) != null)
							{
								_ntZLimit = Misc.atoi(limit);
							}
						}
					}
					else if (step.equalsIgnoreCase("VCOVKI"))
					{
						double noise[] = new double[2];
						double tolerance[] = new double[2];

						// get the limits
						Misc.atoi(st.nextToken());
						// Arguments are an integer parsed and discarded, the VCO limit, the VKI
						// limit, and the ratio bounds.
						tolerance[0] = Misc.atod(st.nextToken());
						tolerance[1] = Misc.atod(st.nextToken());
						double ratioMin = Misc.atod(st.nextToken());
						double ratioMax = Misc.atod(st.nextToken());

						// edges line
						line = stepFile.readLine();

						if (line != null)
						{
							st = new StringTokenizer(line);
							st.nextToken();

							if (!st.nextToken().equalsIgnoreCase("VVEDGES"))
							{
								line = null;
							}
							else
							{
								// get the times
								long t0 = Misc.atol(st.nextToken());
								long t1 = Misc.atol(st.nextToken());

								String[] channelNames = new String[2];
								channelNames[0] = "VCO";
								channelNames[1] = "VKI";

								ds = getData(sn, channelNames, 0.1, t0,
										(int) ((t1 - t0) / 1000), 7200);

								if (ds == null)
								{
									String msg = "VCOVKI extraction problem";

									rep += "<font color=red>Error: ";
									rep += msg + "</font>";
									rep += "<BR>";

									errors[i].add(msg);

									continue;
								}

								boolean ok = true;

								rep += "VCOVKI test:";
								rep += "<BR>";

								// rms is taken in raw counts with no LSB applied, against HiRange
								// as the last range-setting step left it.
								for (int k = 0; k < 2; ++k)
								{
									ds[k].meanType(2);
									ds[k].removeMean();

									// RMS in dB
									noise[k] = Math.abs(20.0
											* Math.log(ds[k].rms()
													/ (HiRange * 2.0 / (2.0 * Math.sqrt(2.0))))
											/ LogScale);

									// round to one place past the decimal point
									noise[k] = Misc
											.atod(Misc.places(noise[k], 1));

									repFile.write(channelNames[k] + "RMS,"
											+ noise[k]);
									repFile.newLine();

									if (noise[k] < tolerance[k])
									{
										rep += "&nbsp&nbsp<font color=red>";
										rep += channelNames[k] + "RMS";
										rep += ": "
												+ Misc.places(noise[k], 1)
												+ "dB (limit "
												+ tolerance[k]
												+ ")</font>";

										ok = false;
									}
									else
									{
										rep += "&nbsp&nbsp";
										rep += channelNames[k] + "RMS";
										rep += ": "
												+ Misc.places(noise[k], 1)
												+ "dB";
									}

									rep += "<BR>";
								}

								// This is a ratio of the two dB values, not of amplitudes: 60 and
								// 40 dB give 1.5. A VKI value of 0 makes the ratio infinite, which
								// is outside any finite bounds.
								double ratio = noise[0] / noise[1];

								// check tolerance
								if (ratio < ratioMin
										|| ratio > ratioMax)
								{
									rep += "&nbsp&nbsp<font color=red>";
									rep += "VCOVKIRatio";
									rep += ": " + Misc.places(ratio, 1)
											+ "</font>";

									ok = false;
								}
								else
								{
									rep += "&nbsp&nbsp";
									rep += "VCOVKIRatio";
									rep += ": " + Misc.places(ratio, 1);
								}

								rep += "<BR>";

								if (!ok)
								{
									errors[i].add("VCOVKI failed");
								}
							}
						}

						if (line == null)
						{
							String msg = "VCOVKI edges missing";

							rep += "<font color=red>Error: ";
							rep += msg + "</font>";
							rep += "<BR>";

							errors[i].add(msg);
						}
					}
					else if (step.equalsIgnoreCase("POWEROFF"))
					{
						rep += "Power Off/On check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("REBOOT"))
					{
						rep += "Reboot after FE Test";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("SENSORCTRL"))
					{
						rep += "Sensor Control check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("SENSORPWR"))
					{
						rep += "Sensor power check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("SUBTITLE"))
					{
						String title = "";
						while (st.hasMoreTokens())
						{
							if (title.length() > 0)
							{
								title += " ";

							}
							title += st.nextToken();
						}

						rep += "<H2>" + title + "</H2>";
					}
					else if (step.equalsIgnoreCase("RAMP"))
					{
						// get the parameters
						int final_1 = Misc.atoi(st.nextToken());
						int final_2 = Misc.atoi(st.nextToken());
						// The third token is parsed and discarded.
						Misc.atoi(st.nextToken());

						// report the process
						rep += "Temperature ramped " + final_1 + " to "
								+ final_2;
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("TCXO_BORN"))
					{
						// report the process
						rep += "Set TCXO offset";
						rep += "<BR>";
						rep += "Set Born-On time";
						rep += "<BR>";
						rep += "Reset runtime counters";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("TEMP"))
					{
						// At least one argument token is required; only the first is shown.
						rep += "Temperature set to " + st.nextToken();
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("USB1TEST"))
					{
						rep += "USB1 device check";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("WAITGPS"))
					{
						// get the parameter
						int pctGPS = Misc.atoi(st.nextToken());

						// report the process
						rep += "Waited for GPS " + pctGPS + "%";
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("WIFI"))
					{
						rep += "WIFI level set to " + st.nextToken();
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("HUMIDITY"))
					{
						// get the percentage
						int pct = Misc.atoi(st.nextToken());

						rep += "HUMIDITY must be less than " + pct;
						rep += "<BR>";
					}
					else if (step.equalsIgnoreCase("WARNING"))
					{
						// Warnings do not fail the unit; they mark it "Needs review" in batch.txt.
						String warning = "";
						while (st.hasMoreTokens())
						{
							if (warning.length() > 0)
							{
								warning += " ";

							}
							warning += st.nextToken();
						}

						rep += "Warning: " + warning;
						rep += "<BR>";

						// add warning
						warnings[i].add(warning);
					}
				}

				stepFile.close();

				// all done with report, write out unit file
				if (unitFile != null)
				{
					String chain = "<!DOCTYPE html><HTML>\r\n<HEAD>\r\n"
							+ "<META http-equiv=\"Content-Type\" content=\"text/plain; charset=iso-8859-1\">"
							+ "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
							+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
							+ "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
							+ "<TITLE>";

					String title = "UNIT REPORT";

					String body = "link=\"#0011CC\" alink=\"#FF3333\" vlink=\"#0011CC\" bgcolor=\"#E0E0E0\" "
							+ "style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;\"";

					unitFile.write(chain);
					unitFile.newLine();

					// title
					unitFile.write(title);

					chain = "</TITLE>\r\n</HEAD>\r\n<BODY " + body + ">";

					unitFile.write(chain);

					// h1
					unitFile.write("<H1>");
					unitFile.write(title);
					unitFile.write("</H1>");

					// header text
					unitFile.write("For S/N: " + sn);
					unitFile.write("<BR>");
					unitFile.write("  Eth0: " + eth1);
					unitFile.write("<BR>");
					unitFile.write("  ESN: " + esn);
					unitFile.write("<BR>");
					unitFile.write("  LBB: " + lbb);
					unitFile.write("<P>");

					unitFile.write("Started: "
							+ new LocalCalendar(startTime).toString());
					unitFile.write("<BR>");

					// A pass requires an empty error list; a failed unit's header shows no end
					// time.
					if (errors[i].size() <= 0)
					{
						unitFile.write("Ended: "
								+ new LocalCalendar(endTime).toString());

						if (aborted)
						{
							unitFile.write(" - (Aborted)");
						}
						else
						{
							unitFile.write(" - PASS");
						}
					}
					else
					{
						unitFile.write("<font color=red>Failed.</font>");
						unitFile.write("<BR>");

						if (errors[i].size() > 0)
						{
							unitFile.write("Error(s):");
							unitFile.write("<BR>");
							for (int k = 0; k < errors[i].size(); ++k)
							{
								String err1 = (String) errors[i].get(k);
								unitFile.write("&nbsp&nbsp<font color=red>"
										+ err1 + "</font>");
								unitFile.write("<BR>");
							}
						}
					}

					unitFile.write("<BR>");

					// list all warnings
					if (warnings[i].size() > 0)
					{
						unitFile.write("Warning(s):");
						unitFile.write("<BR>");

						for (int k = 0; k < warnings[i].size(); ++k)
						{
							String warn1 = (String) warnings[i].get(k);
							unitFile.write("&nbsp&nbsp" + warn1);
							unitFile.write("<BR>");
						}
					}

					unitFile.write("<P>");
					unitFile.write("Q8 ATE Software: v" + _version);
					unitFile.write("<P>");

					// temperature range
					unitFile.newLine();

					// Integer.MAX_VALUE is the only value shown as N/A.
					if (lowTemp == Integer.MAX_VALUE)
					{
						unitFile.write("Temperature range: N/A");
					}
					else
					{
						unitFile.write("Temperature range: " + lowTemp + " to "
								+ highTemp);
					}

					unitFile.write("<P>");

					// report
					unitFile.write(rep);
					unitFile.write("<BR>");

					chain = "</BODY>\r\n</HTML>";

					// write html tail
					unitFile.write(chain);
					unitFile.newLine();

					unitFile.close();
					repFile.close();
				}
			}
			catch (IOException e)
			{
				// Also reached when the .steps file is missing; the .html and .txt files created
				// just before are then left empty.
				GUI.error("Cannot create unit " + sn + " report");
			}

			// report other unit errors
			Q8BTestUnit.reportUnitErrors(errors);

			// next unit
			i++;
		}

		// get the script name
		try
		{
			// The copy is named after the last File.separator-separated part of the Script path.
			StringTokenizer st = new StringTokenizer(_cfg.getValue("Script", "blank.seq"), File.separator);
			String script = null;
			while (st.hasMoreTokens())
			{
				script = st.nextToken();
			}

			// copy it over
			FileUtil.copy(_cfg.getValue("Script", "blank.seq"),
					_cfg.getValue("ReportDir", "C:\\Temp\\")
					+ File.separatorChar + nowStr + File.separatorChar
					+ script);
		}
		catch (IOException e)
		{
			GUI.error("Cannot copy script");
		}

		try
		{
			// create the file
			repFile = new BufferedWriter(new FileWriter(dir
					+ File.separatorChar + "batch.txt"));

			if (repFile != null)
			{
				// all done with report, write out batch file

				repFile.write("BATCH REPORT");
				repFile.newLine();
				repFile.newLine();

				repFile.write("Started: "
						+ new LocalCalendar(startTime).toString());
				repFile.newLine();
				repFile.write("Ended: " + new LocalCalendar(endTime).toString());

				if (aborted)
				{
					repFile.write(" - (Aborted)");
				}

				repFile.newLine();
				repFile.newLine();

				// temperature range
				if (lowTemp == Integer.MAX_VALUE)
				{
					repFile.write("Temperature range: N/A");
				}
				else
				{
					repFile.write("Temperature range: " + lowTemp + " to "
							+ highTemp);
				}

				repFile.newLine();
				repFile.newLine();

				// list all processed units and their status
				for (int k = 0; k < i; ++k)
				{
					// get information from unitdirs file
					sn = unitDirsCfg.getValue("UnitSN" + (k + 1));
					// Only indices below i are listed, matching the units processed above.
					esn = unitDirsCfg.getValue("UnitESN" + (k + 1));
					eth1 = unitDirsCfg.getValue("UnitEth1" + (k + 1));
					lbb = unitDirsCfg.getValue("UnitLBB" + (k + 1));

					String testPhase;

					// get status
					if (errors[k].size() <= 0)
					{
						// With aborted set, error-free units are listed without "- Passed" under
						// the aborted heading.
						if (aborted)
						{
							passedUnits += "   S/N " + sn + "\r\n";
							testPhase = "aborted";
						}
						else
						{
							passedUnits += "   S/N " + sn + " - Passed\r\n";
							testPhase = "done";
						}
					}
					else
					{
						failedUnits += "   S/N " + sn
								+ " - FAILED (see unit report)\r\n";
						testPhase = "fail";
					}

					// check for warnings
					if (warnings[k].size() > 0)
					{
						// A warning overrides the phase label, so a failed unit with warnings gets
						// "warning" and appears under both failed and review.
						reviewUnits += "   S/N " + sn + " - Needs review\r\n";
						testPhase = "warning";
					}

					try
					{
						String cmd = "plink -no-antispoof -ssh root@"
								+ Q8BTestUnit.getEth1(k) + " -pw PASSWORD "
								+ "\"/root/bin/testphase chamber_" + testPhase + "\"";

						// The phase label chosen above is sent through plink to
						// Q8BTestUnit.getEth1(k). A failure only warns, and batch.txt is still
						// written.
						SystemCall.run(cmd, true);
					}
					catch (Exception e)
					{
						GUI.warning("Can't set final testphase!");
					}
				}

				// now add it all to the file

				if (aborted)
				{
					repFile.write("Unit tests aborted:");
				}
				else
				{
					repFile.write("Units passed:");
				}

				repFile.newLine();

				// An empty list prints NONE.
				if (passedUnits.length() == 0)
				{
					repFile.write("   NONE\r\n");
				}
				else
				{
					repFile.write(passedUnits);
				}

				repFile.newLine();

				repFile.write("Units failed:");
				repFile.newLine();

				if (failedUnits.length() == 0)
				{
					repFile.write("   NONE\r\n");
				}
				else
				{
					repFile.write(failedUnits);
				}

				repFile.newLine();

				repFile.write("Units with warnings:");
				repFile.newLine();

				if (reviewUnits.length() == 0)
				{
					repFile.write("   NONE\r\n");
				}
				else
				{
					repFile.write(reviewUnits);
				}

				repFile.newLine();
				repFile.close();
			}
		}
		catch (IOException e)
		{
			GUI.error("Cannot create batch report");
		}
	}
}
