/*
 * Splits MiniSEED files by sample rate, renaming the channel id of each data record. The
 * constructor does all the work on the calling thread. It picks files in a chooser, finds each
 * file's record size with tryRead, then reads the file record by record. Each data record gets the
 * id the user assigned to its sample rate, written into header bytes 15 to 17. The record is then
 * appended to a file in a new split_out directory beside the first input. Ids are asked for once
 * per rate and reused for every later file.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class MSeedSplit {
	String[] pArgs = null;
	File[] sourceFile = null;
	MiniSeedChannelHolder mSeed = null;
	String VERSION = "1.0";

	String localCfgName = System.getProperty("user.home") + File.separatorChar
			+ "MSSplitSettings.cfg";
	// Channel Id start offset in the record header
	public static final int CHANNELID = 15;

	public MSeedSplit(String[] pargs) {
		pArgs = pargs;
		GUI.floater("MSeedSplit Converter - Version " + VERSION);

		Misc.sleep(4000);
		GUI.floater(null);

		ConfigFile cfg = new ConfigFile(localCfgName);
		try {
			cfg.read();
		} catch (IOException e) {
		}

		JFileChooser chooser = new JFileChooser(cfg.getValue(
				"CurrentDirectory", ""));

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		chooser.setDialogTitle("Select MiniSEED file(s) to Convert.");
		chooser.setMultiSelectionEnabled(true);
		int stat = chooser.showOpenDialog(null);
		if (stat != JFileChooser.APPROVE_OPTION) {
			// Cancelling returns from the constructor without converting anything.
			return;
		}

		// Save the current directory
		cfg.setValue("CurrentDirectory", "" + chooser.getCurrentDirectory());

		sourceFile = chooser.getSelectedFiles();
		if (sourceFile.length < 1) {
			GUI.error("*** Must select at least one file");
			System.exit(0);
		}

		String inDir = sourceFile[0].getParent();
		// Outputs go to split_out in the first file's parent folder. It must be new, because
		// output files are appended to once they exist, so leftovers from an earlier run would be
		// extended.
		String outDir = inDir + File.separatorChar + "split_out";
		File outFile = new File(outDir);
		if (outFile.exists()) {
			GUI.error("*** Output directory " + outDir + " must not exist!");
			System.exit(0);
		}

		Hashtable chanSrates = new Hashtable();

		// For each input file read, identify the sample rate and
		// and write to an output file specific to the sample rate.
		for (int ii = 0; ii < sourceFile.length; ii++) {
			String inPath = sourceFile[ii].toString();
			String inName = sourceFile[ii].getName();
			int smpsize = -1;

			// Record sizes are tried as 9, 10 and 12, and the first size that yields a data record
			// is used; a file that fits none ends the program.
			if (!tryRead(inPath, 9)) {
				if (!tryRead(inPath, 10)) {
					if (!tryRead(inPath, 12)) {
						GUI.error("*** Cannot open " + inPath);
						System.exit(0);
					} else {
						smpsize = 12;
					}
				} else {
					smpsize = 10;
				}
			} else {
				smpsize = 9;
			}

			// Record length in bytes is 2 to the power smpsize: 512, 1024 or 4096, all of which
			// fit in a short.
			short bufSize = (short) Math.pow(2, (smpsize * 1.0));
			byte buf[] = null;
			FileInputStream mseedStream = null;

			try {
				mseedStream = new FileInputStream(inPath);

				String inName1 = "";
				String inName3 = "";

				// Extract the station name
				StringTokenizer tokens = new StringTokenizer(inName, ".");
				// The name needs at least three dot-separated parts. The second part is dropped
				// and the later parts are rejoined, so "ABC.X.Y.msd" yields "ABC" and "Y.msd", and
				// outputs are named "ABC.<id>.Y.msd".
				if (tokens.countTokens() >= 3) {
					inName1 = tokens.nextToken();
					tokens.nextToken(); // ignore comp. for now

					inName3 = tokens.nextToken();
					while (tokens.hasMoreTokens()) {
						inName3 = inName3 + ".";
						inName3 = inName3 + tokens.nextToken();
					}
				} else {
					GUI.error("*** Name is malformed: " + inName);
					System.exit(0);
				}

				buf = new byte[bufSize];

				// Read a record
				while ((mseedStream.read(buf)) >= bufSize) {

					MiniSeedChannelHolder cHolder = null;
					StringBuffer tbuf = new StringBuffer();
					// ------------------ Initialize the next record

					int ret = 0;
					cHolder = new MiniSeedChannelHolder(smpsize);
					// Process the current record into the channel holder record
					ret = cHolder.processRecord(0, buf, false, tbuf);
					// 0 and 1 are data records
					if ((ret == 0) || (ret == 1)) {
						// The lookup key is the sample rate as text, so records with equal rates
						// share one id and one output file even if they came from different
						// channels.
						String chanId = (String) chanSrates.get(""
								+ cHolder.getSamplerate());

						if (chanId == null) {
							chanId = GUI.getString("ID to use for "
									+ cHolder.getSamplerate() + "?",
									"Channel Id");
							// Cancelling the id prompt or leaving it empty ends the program.
							if (chanId != null && chanId.length() > 0) {
								chanId = chanId.toUpperCase();
								chanSrates.put(
										"" + cHolder.getSamplerate(),
										chanId);
							} else {
								System.exit(0);
							}
						}
						byte[] chanIdBytes = chanId.getBytes();
						// Only the id bytes present are copied, up to three: an id of "HH"
						// replaces bytes 15 and 16 and leaves byte 17 as read.
						buf[15] = chanIdBytes[0];
						if (chanIdBytes.length > 1) {
							buf[16] = chanIdBytes[1];
							if (chanIdBytes.length > 2) {
								buf[17] = chanIdBytes[2];
							}
						}
						File test = new File(outDir);
						if (!test.isDirectory())
							test.mkdirs();

						// newFile is passed as FileOutputStream's append flag. It is false for the
						// first record, which creates the file, and true for each record after
						// that.
						boolean newFile = false;
						File tempFile = new File(outDir + File.separatorChar
								+ inName1 + "." + chanId + "." + inName3);
						if (tempFile.exists()) {
							newFile = true;
						}

						// The output is opened and closed for every record, so no handle is held
						// across records or input files.
						DataOutputStream ofp = new DataOutputStream(
								new BufferedOutputStream(
										new FileOutputStream(outDir
												+ File.separatorChar + inName1
												+ "." + chanId + "." + inName3,
												newFile)));
						ofp.write(buf);
						ofp.flush();
						ofp.close();
					}
				}
				mseedStream.close();
			} catch (IOException e) {
				GUI.error("*** Error converting " + inPath + ": " + e.getMessage());
				System.exit(0);
			} finally {
				if (mseedStream != null) {
					try {
						mseedStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		GUI.info("All done!");
	}

	/**
	 * Probes fname from its start with records of 2 to the power smpsize bytes. It returns true at
	 * the first record that processRecord reports as data (0 or 1). It returns false on a -1
	 * result, a short read, an IOException, or a file smaller than one record. Any other result
	 * moves on to the next record.
	 */
	public boolean tryRead(String fname, int smpsize) {
		short bufSize = (short) Math.pow(2, (smpsize * 1.0));
		byte buf[] = null;
		FileInputStream mseedStream = null;

		try {
			mseedStream = new FileInputStream(fname);
			int inFileSize;
			int recordCount;

			inFileSize = mseedStream.available();
			recordCount = inFileSize / bufSize;
			// This dialog appears for each size tried, so a file under 512 bytes shows it three
			// times before "Cannot open".
			if (recordCount <= 0) {
				GUI.error("There are no data records in the file");
				mseedStream.close();
				return false;
			}

			buf = new byte[bufSize];

			// Read records until a data record or an error is found
			while (true) {
				int bytesRead = mseedStream.read(buf);
				if (bytesRead < bufSize) {
					mseedStream.close();
					return false;
				}

				MiniSeedChannelHolder cHolder = null;
				StringBuffer tbuf = new StringBuffer();
				// ------------------ Initialize the next record

				int ret = 0;
				cHolder = new MiniSeedChannelHolder(smpsize);
				// Process the current record into the channel holder record
				ret = cHolder.processRecord(0, buf, false, tbuf);
				// -1 is an error
				if (ret == -1) {
					mseedStream.close();
					return false;
				}
				// 0 and 1 are data records
				if ((ret == 0) || (ret == 1)) {
					mseedStream.close();
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}

	public static void main(String allargs[]) {
		MSeedSplit x = new MSeedSplit(allargs);
	}
}
