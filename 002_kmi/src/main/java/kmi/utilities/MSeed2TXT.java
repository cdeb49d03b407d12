/*
 * Converts MiniSEED files into text files of "milliseconds sample" lines, with the same launch
 * flow as the CSV converter. A FileSelection thread started from the constructor converts the path
 * given as the first argument, or the files picked in a chooser, and then calls System.exit.
 * Before converting, writeTXT probes the input with holder sizes 9, 10 and 12 and keeps the first
 * size whose readFile succeeds. It then reads the file again with a fresh holder of that size.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class MSeed2TXT {
	String[] pArgs = null;
	String localCfgName = System.getProperty("user.home") + File.separatorChar + "MStoTXTSettings.cfg";

	public MSeed2TXT(String[] pargs) {
		pArgs = pargs;
		(new FileSelection(this)).start();
	}

	public static void main(String allargs[]) {
		MSeed2TXT x = new MSeed2TXT(allargs);
	}

	public static class FileSelection extends Thread {
		File[] sourceFile = null;
		MiniSeedChannelHolder mSeed = null;
		String VERSION = "1.1";
		boolean batLaunch = false;
		private final MSeed2TXT owner;

		public FileSelection(MSeed2TXT owner) {
			this.owner = owner;
		}

		public void run() {
			GUI.floater("MiniSEED to TXT Converter Software Version " + VERSION);

			Misc.sleep(4000);
			GUI.floater(null);

			// Any argument selects batch mode, which converts only the first argument and sends
			// outMsg text to the console.
			if (owner.pArgs.length > 0) {
				batLaunch = true;
				sourceFile = new File[1];
				sourceFile[0] = new File(owner.pArgs[0]);

				// Directory entries are converted one level deep, and the method exits here
				// without showing the chooser.
				if (sourceFile[0].isDirectory()) {
					File dir = new File(sourceFile[0].getAbsolutePath());
					File fileList[] = dir.listFiles();
					for (int i = 0; i < fileList.length; i++)
						writeTXT(fileList[i]);

					System.exit(0);
				} else {
					for (int i = 0; i < sourceFile.length; i++)
						writeTXT(sourceFile[i]);
				}
				System.exit(0);
			}

			ConfigFile cfg = new ConfigFile(owner.localCfgName);
			try {
				cfg.read();
			} catch (IOException e) {
			}

			JFileChooser chooser = new JFileChooser(cfg.getValue("CurrentDirectory"));

			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setDialogTitle("Select MiniSEED file(s) or Directory to Convert.");
			chooser.setMultiSelectionEnabled(true);
			int stat = chooser.showOpenDialog(null);
			if (stat != JFileChooser.APPROVE_OPTION) {
				System.exit(0);
				return;
			}

			// Save the current directory
			cfg.setValue("CurrentDirectory", "" + chooser.getCurrentDirectory());

			sourceFile = chooser.getSelectedFiles();
			// When the first selection is a directory, only its entries are converted.
			if (sourceFile[0].isDirectory()) {
				File dir = new File(sourceFile[0].getAbsolutePath());
				File fileList[] = dir.listFiles();
				for (int i = 0; i < fileList.length; i++)
					writeTXT(fileList[i]);

				System.exit(0);
			} else {
				for (int i = 0; i < sourceFile.length; i++)
					writeTXT(sourceFile[i]);
			}
			System.exit(0);

			System.out.println("Done with conversion.");
			GUI.floater("Done with conversion.");
			Misc.sleep(2000);
			System.exit(0);
		}

		/**
		 * The output is fname plus ".txt"; if that file already exists, the input is skipped.
		 */
		public void writeTXT(File fname) {
			String outfilename = fname + ".txt";
			File outfile = new File(outfilename);
			if (!outfile.exists()) {
				// Prescan: each failed readFile prints its message buffer, and the next size is
				// tried. If all three fail, smpsize stays 12 and the main read below reports the
				// file as not convertible. An IOException keeps whatever size had been reached at
				// that point.
				int smpsize = 9;
				MiniSeedChannelHolder holder = new MiniSeedChannelHolder(9);
				StringBuffer inbuf = new StringBuffer();
				// First try to prescan to determine block size
				try {
					smpsize = 9;
					if (!holder.readFile(fname.getAbsolutePath(), inbuf)) {
						System.out.println("9 error: " + inbuf);
						smpsize = 10;
						holder = new MiniSeedChannelHolder(10);
						inbuf = new StringBuffer();
						if (!holder.readFile(fname.getAbsolutePath(), inbuf)) {
							System.out.println("10 error: " + inbuf);
							smpsize = 12;
							holder = new MiniSeedChannelHolder(12);
							inbuf = new StringBuffer();
							if (!holder.readFile(fname.getAbsolutePath(), inbuf)) {
								System.out.println("12 error: " + inbuf);
							}
						}
					}
				} catch (IOException ioe) {
					System.out.println("Prescan error: " + ioe.toString());
				}
				// The probe holder is released before a new holder of the chosen size reads the
				// whole file again for the conversion.
				holder.cleanupBeforeExit();
				mSeed = new MiniSeedChannelHolder(smpsize);

				inbuf = new StringBuffer();
				try {
					outMsg("Converting File " + fname);
					if (mSeed.readFile(fname.getAbsolutePath(), inbuf)) {
						long stime = mSeed.getStartTimeMsec();
						int numscans = mSeed.getScanCount();
						int numSeconds = mSeed.getSamplerate();
						long timeSpacing = 1000 / numSeconds;
						System.out.println(" " + stime + " " + numscans + " " + numSeconds + " " + timeSpacing);
						BufferedWriter ofp = new BufferedWriter(new FileWriter(outfilename));
						long t = stime;
						try {
							for (int i = 0; i < numscans; i++) {
								ofp.write("" + t + " " + mSeed.getMData(i) + "\n");
								// Timestamps come from the sample index: at 100 Hz, sample 250 is
								// written as stime + 2500 ms.
								t = stime + (i + 1) * 1000L / numSeconds;
							}
							ofp.flush();
						} finally {
							// The finally block closes the file even when writing fails, before
							// the catch below deletes it.
							ofp.close();
						}
						mSeed.cleanupBeforeExit();
					} else {
						outMsg("Could not convert file: " + fname);
						Misc.sleep(3000);
						mSeed.cleanupBeforeExit();
					}
				} catch (Exception e) {
					// The output did not exist when this call started, so the delete only removes
					// what this call created.
					outfile.delete();
					outMsg("Could not convert file: " + fname + "\nException: " + e);
					Misc.sleep(3000);
					mSeed.cleanupBeforeExit();
				}
			}
			if (mSeed != null)
				mSeed.cleanupBeforeExit();
		}

		public void outMsg(String s) {
			if (batLaunch)
				System.out.println("" + s);
			else
				GUI.floater("" + s);
		}
	}
}
