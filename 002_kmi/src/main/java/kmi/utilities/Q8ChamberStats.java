/*
 * Builds a per-unit CSV of chamber test results by scanning a chosen directory for HTML reports
 * and appending one row per report to a chosen statistics file. The constructor does all the work:
 * it reads the previous choices from a ConfigFile, asks for the report directory and the CSV file,
 * then for each matching report it joins the non-blank lines, cuts the text into sections that
 * each start at a '<', and matches known section prefixes. The temperature and gain sections
 * update the range fields, which later sections use to build column tags, and grabParam stores
 * each value under its tag in _statsValues. _statsTitles sets the column order for both the header
 * and every data row.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.tools.ConfigFile;

//============================================================================================
// This class will be used to accumulate Q8 chamber statistics based on the HTML reports
public class Q8ChamberStats {

	/**
	 * Holds the WorkingDir and StatisticsFile keys; it is always constructed but only read when
	 * the file already exists, so a first run falls back to the getValue defaults.
	 */
	ConfigFile _cfg;

	// =========================
	String _version = "1.0"; // Version of this utility
	// =========================

	// Constants
	String _baseDir;
	/**
	 * Fixed location in the user's home directory, so the remembered folders are per user rather
	 * than per working directory.
	 */
	String _cfgName;
	// Variables
	String _workingDir;
	/**
	 * After the save dialog this always ends in ".csv"; it decides both where rows go and whether
	 * a header is written.
	 */
	String _statisticsFile;

	/**
	 * Parser state shared across sections and across files: _tempRange, _gainRange and _rawRange
	 * are never reset per report, so a report with no recognised <H2> heading or "Set to ...
	 * range" line keeps the previous report's values.
	 */
	String _tempRange = "Rm1"; // Room 1 / Cold / Hot / Room 2
	String _gainRange = "H1"; // H1 / H8 / L8 / L128
	String _rawRange = "HIGH1"; // HIGH1/HIGH8/LOW8/LOW128
	boolean _highRes = false; // false -> low resolution

	/**
	 * Column order for the CSV, with _statsValues index-aligned to it. Tags built in the parsing
	 * loop must match an entry exactly, so CMRR values from Cold or Hot blocks, which have no
	 * columns here, are reported as unknown and dropped.
	 */
	String[] _statsTitles = { "UnitSN", "LBBSN", "Rm1_H1_SpanPlus_C1", "Rm1_H1_SpanPlus_C2", "Rm1_H1_SpanPlus_C3",
			"Rm1_H1_SpanPlus_C4", "Rm1_H1_SpanPlus_C5", "Rm1_H1_SpanPlus_C6", "Rm1_H1_SpanMinus_C1",
			"Rm1_H1_SpanMinus_C2", "Rm1_H1_SpanMinus_C3", "Rm1_H1_SpanMinus_C4", "Rm1_H1_SpanMinus_C5",
			"Rm1_H1_SpanMinus_C6", "Rm1_H1_SpanZero_C1", "Rm1_H1_SpanZero_C2", "Rm1_H1_SpanZero_C3",
			"Rm1_H1_SpanZero_C4", "Rm1_H1_SpanZero_C5", "Rm1_H1_SpanZero_C6", "Rm1_H1_Noise_C1", "Rm1_H1_Noise_C2",
			"Rm1_H1_Noise_C3", "Rm1_H1_Noise_C4", "Rm1_H1_Noise_C5", "Rm1_H1_Noise_C6", "Rm1_H8_SpanPlus_C1",
			"Rm1_H8_SpanPlus_C2", "Rm1_H8_SpanPlus_C3", "Rm1_H8_SpanPlus_C4", "Rm1_H8_SpanPlus_C5",
			"Rm1_H8_SpanPlus_C6", "Rm1_H8_SpanMinus_C1", "Rm1_H8_SpanMinus_C2", "Rm1_H8_SpanMinus_C3",
			"Rm1_H8_SpanMinus_C4", "Rm1_H8_SpanMinus_C5", "Rm1_H8_SpanMinus_C6", "Rm1_H8_SpanZero_C1",
			"Rm1_H8_SpanZero_C2", "Rm1_H8_SpanZero_C3", "Rm1_H8_SpanZero_C4", "Rm1_H8_SpanZero_C5",
			"Rm1_H8_SpanZero_C6", "Rm1_H8_Noise_C1", "Rm1_H8_Noise_C2", "Rm1_H8_Noise_C3", "Rm1_H8_Noise_C4",
			"Rm1_H8_Noise_C5", "Rm1_H8_Noise_C6", "Rm1_L8_SpanPlus_C1", "Rm1_L8_SpanPlus_C2", "Rm1_L8_SpanPlus_C3",
			"Rm1_L8_SpanPlus_C4", "Rm1_L8_SpanPlus_C5", "Rm1_L8_SpanPlus_C6", "Rm1_L8_SpanMinus_C1",
			"Rm1_L8_SpanMinus_C2", "Rm1_L8_SpanMinus_C3", "Rm1_L8_SpanMinus_C4", "Rm1_L8_SpanMinus_C5",
			"Rm1_L8_SpanMinus_C6", "Rm1_L8_SpanZero_C1", "Rm1_L8_SpanZero_C2", "Rm1_L8_SpanZero_C3",
			"Rm1_L8_SpanZero_C4", "Rm1_L8_SpanZero_C5", "Rm1_L8_SpanZero_C6", "Rm1_L8_Noise_C1", "Rm1_L8_Noise_C2",
			"Rm1_L8_Noise_C3", "Rm1_L8_Noise_C4", "Rm1_L8_Noise_C5", "Rm1_L8_Noise_C6", "Rm1_L128_Noise_C1",
			"Rm1_L128_Noise_C2", "Rm1_L128_Noise_C3", "Rm1_L128_Noise_C4", "Rm1_L128_Noise_C5", "Rm1_L128_Noise_C6",
			"Rm1_CMRR_HR_C1", "Rm1_CMRR_HR_C2", "Rm1_CMRR_HR_C3", "Rm1_CMRR_HR_C4", "Rm1_CMRR_HR_C5", "Rm1_CMRR_HR_C6",
			"Rm1_CMRR_LR_C1", "Rm1_CMRR_LR_C2", "Rm1_CMRR_LR_C3", "Rm1_CMRR_LR_C4", "Rm1_CMRR_LR_C5", "Rm1_CMRR_LR_C6",
			"Cold_H1_SpanPlus_C1", "Cold_H1_SpanPlus_C2", "Cold_H1_SpanPlus_C3", "Cold_H1_SpanPlus_C4",
			"Cold_H1_SpanPlus_C5", "Cold_H1_SpanPlus_C6", "Cold_H1_SpanMinus_C1", "Cold_H1_SpanMinus_C2",
			"Cold_H1_SpanMinus_C3", "Cold_H1_SpanMinus_C4", "Cold_H1_SpanMinus_C5", "Cold_H1_SpanMinus_C6",
			"Cold_H1_SpanZero_C1", "Cold_H1_SpanZero_C2", "Cold_H1_SpanZero_C3", "Cold_H1_SpanZero_C4",
			"Cold_H1_SpanZero_C5", "Cold_H1_SpanZero_C6", "Cold_H1_Noise_C1", "Cold_H1_Noise_C2", "Cold_H1_Noise_C3",
			"Cold_H1_Noise_C4", "Cold_H1_Noise_C5", "Cold_H1_Noise_C6", "Cold_H8_SpanPlus_C1", "Cold_H8_SpanPlus_C2",
			"Cold_H8_SpanPlus_C3", "Cold_H8_SpanPlus_C4", "Cold_H8_SpanPlus_C5", "Cold_H8_SpanPlus_C6",
			"Cold_H8_SpanMinus_C1", "Cold_H8_SpanMinus_C2", "Cold_H8_SpanMinus_C3", "Cold_H8_SpanMinus_C4",
			"Cold_H8_SpanMinus_C5", "Cold_H8_SpanMinus_C6", "Cold_H8_SpanZero_C1", "Cold_H8_SpanZero_C2",
			"Cold_H8_SpanZero_C3", "Cold_H8_SpanZero_C4", "Cold_H8_SpanZero_C5", "Cold_H8_SpanZero_C6",
			"Cold_H8_Noise_C1", "Cold_H8_Noise_C2", "Cold_H8_Noise_C3", "Cold_H8_Noise_C4", "Cold_H8_Noise_C5",
			"Cold_H8_Noise_C6", "Cold_L8_SpanPlus_C1", "Cold_L8_SpanPlus_C2", "Cold_L8_SpanPlus_C3",
			"Cold_L8_SpanPlus_C4", "Cold_L8_SpanPlus_C5", "Cold_L8_SpanPlus_C6", "Cold_L8_SpanMinus_C1",
			"Cold_L8_SpanMinus_C2", "Cold_L8_SpanMinus_C3", "Cold_L8_SpanMinus_C4", "Cold_L8_SpanMinus_C5",
			"Cold_L8_SpanMinus_C6", "Cold_L8_SpanZero_C1", "Cold_L8_SpanZero_C2", "Cold_L8_SpanZero_C3",
			"Cold_L8_SpanZero_C4", "Cold_L8_SpanZero_C5", "Cold_L8_SpanZero_C6", "Cold_L8_Noise_C1", "Cold_L8_Noise_C2",
			"Cold_L8_Noise_C3", "Cold_L8_Noise_C4", "Cold_L8_Noise_C5", "Cold_L8_Noise_C6", "Cold_L128_Noise_C1",
			"Cold_L128_Noise_C2", "Cold_L128_Noise_C3", "Cold_L128_Noise_C4", "Cold_L128_Noise_C5", "Cold_L128_Noise_C6",
			"Hot_H1_SpanPlus_C1", "Hot_H1_SpanPlus_C2", "Hot_H1_SpanPlus_C3", "Hot_H1_SpanPlus_C4", "Hot_H1_SpanPlus_C5",
			"Hot_H1_SpanPlus_C6", "Hot_H1_SpanMinus_C1", "Hot_H1_SpanMinus_C2", "Hot_H1_SpanMinus_C3",
			"Hot_H1_SpanMinus_C4", "Hot_H1_SpanMinus_C5", "Hot_H1_SpanMinus_C6", "Hot_H1_SpanZero_C1",
			"Hot_H1_SpanZero_C2", "Hot_H1_SpanZero_C3", "Hot_H1_SpanZero_C4", "Hot_H1_SpanZero_C5", "Hot_H1_SpanZero_C6",
			"Hot_H1_Noise_C1", "Hot_H1_Noise_C2", "Hot_H1_Noise_C3", "Hot_H1_Noise_C4", "Hot_H1_Noise_C5",
			"Hot_H1_Noise_C6", "Hot_H8_SpanPlus_C1", "Hot_H8_SpanPlus_C2", "Hot_H8_SpanPlus_C3", "Hot_H8_SpanPlus_C4",
			"Hot_H8_SpanPlus_C5", "Hot_H8_SpanPlus_C6", "Hot_H8_SpanMinus_C1", "Hot_H8_SpanMinus_C2",
			"Hot_H8_SpanMinus_C3", "Hot_H8_SpanMinus_C4", "Hot_H8_SpanMinus_C5", "Hot_H8_SpanMinus_C6",
			"Hot_H8_SpanZero_C1", "Hot_H8_SpanZero_C2", "Hot_H8_SpanZero_C3", "Hot_H8_SpanZero_C4", "Hot_H8_SpanZero_C5",
			"Hot_H8_SpanZero_C6", "Hot_H8_Noise_C1", "Hot_H8_Noise_C2", "Hot_H8_Noise_C3", "Hot_H8_Noise_C4",
			"Hot_H8_Noise_C5", "Hot_H8_Noise_C6", "Hot_L8_SpanPlus_C1", "Hot_L8_SpanPlus_C2", "Hot_L8_SpanPlus_C3",
			"Hot_L8_SpanPlus_C4", "Hot_L8_SpanPlus_C5", "Hot_L8_SpanPlus_C6", "Hot_L8_SpanMinus_C1",
			"Hot_L8_SpanMinus_C2", "Hot_L8_SpanMinus_C3", "Hot_L8_SpanMinus_C4", "Hot_L8_SpanMinus_C5",
			"Hot_L8_SpanMinus_C6", "Hot_L8_SpanZero_C1", "Hot_L8_SpanZero_C2", "Hot_L8_SpanZero_C3",
			"Hot_L8_SpanZero_C4", "Hot_L8_SpanZero_C5", "Hot_L8_SpanZero_C6", "Hot_L8_Noise_C1", "Hot_L8_Noise_C2",
			"Hot_L8_Noise_C3", "Hot_L8_Noise_C4", "Hot_L8_Noise_C5", "Hot_L8_Noise_C6", "Hot_L128_Noise_C1",
			"Hot_L128_Noise_C2", "Hot_L128_Noise_C3", "Hot_L128_Noise_C4", "Hot_L128_Noise_C5", "Hot_L128_Noise_C6",
			"Rm2_H1_SpanPlus_C1", "Rm2_H1_SpanPlus_C2", "Rm2_H1_SpanPlus_C3", "Rm2_H1_SpanPlus_C4", "Rm2_H1_SpanPlus_C5",
			"Rm2_H1_SpanPlus_C6", "Rm2_H1_SpanMinus_C1", "Rm2_H1_SpanMinus_C2", "Rm2_H1_SpanMinus_C3",
			"Rm2_H1_SpanMinus_C4", "Rm2_H1_SpanMinus_C5", "Rm2_H1_SpanMinus_C6", "Rm2_H1_SpanZero_C1",
			"Rm2_H1_SpanZero_C2", "Rm2_H1_SpanZero_C3", "Rm2_H1_SpanZero_C4", "Rm2_H1_SpanZero_C5", "Rm2_H1_SpanZero_C6",
			"Rm2_H1_Noise_C1", "Rm2_H1_Noise_C2", "Rm2_H1_Noise_C3", "Rm2_H1_Noise_C4", "Rm2_H1_Noise_C5",
			"Rm2_H1_Noise_C6", "Rm2_H8_SpanPlus_C1", "Rm2_H8_SpanPlus_C2", "Rm2_H8_SpanPlus_C3", "Rm2_H8_SpanPlus_C4",
			"Rm2_H8_SpanPlus_C5", "Rm2_H8_SpanPlus_C6", "Rm2_H8_SpanMinus_C1", "Rm2_H8_SpanMinus_C2",
			"Rm2_H8_SpanMinus_C3", "Rm2_H8_SpanMinus_C4", "Rm2_H8_SpanMinus_C5", "Rm2_H8_SpanMinus_C6",
			"Rm2_H8_SpanZero_C1", "Rm2_H8_SpanZero_C2", "Rm2_H8_SpanZero_C3", "Rm2_H8_SpanZero_C4", "Rm2_H8_SpanZero_C5",
			"Rm2_H8_SpanZero_C6", "Rm2_H8_Noise_C1", "Rm2_H8_Noise_C2", "Rm2_H8_Noise_C3", "Rm2_H8_Noise_C4",
			"Rm2_H8_Noise_C5", "Rm2_H8_Noise_C6", "Rm2_L8_SpanPlus_C1", "Rm2_L8_SpanPlus_C2", "Rm2_L8_SpanPlus_C3",
			"Rm2_L8_SpanPlus_C4", "Rm2_L8_SpanPlus_C5", "Rm2_L8_SpanPlus_C6", "Rm2_L8_SpanMinus_C1",
			"Rm2_L8_SpanMinus_C2", "Rm2_L8_SpanMinus_C3", "Rm2_L8_SpanMinus_C4", "Rm2_L8_SpanMinus_C5",
			"Rm2_L8_SpanMinus_C6", "Rm2_L8_SpanZero_C1", "Rm2_L8_SpanZero_C2", "Rm2_L8_SpanZero_C3",
			"Rm2_L8_SpanZero_C4", "Rm2_L8_SpanZero_C5", "Rm2_L8_SpanZero_C6", "Rm2_L8_Noise_C1", "Rm2_L8_Noise_C2",
			"Rm2_L8_Noise_C3", "Rm2_L8_Noise_C4", "Rm2_L8_Noise_C5", "Rm2_L8_Noise_C6", "Rm2_L128_Noise_C1",
			"Rm2_L128_Noise_C2", "Rm2_L128_Noise_C3", "Rm2_L128_Noise_C4", "Rm2_L128_Noise_C5", "Rm2_L128_Noise_C6",
			"Rm2_CMRR_HR_C1", "Rm2_CMRR_HR_C2", "Rm2_CMRR_HR_C3", "Rm2_CMRR_HR_C4", "Rm2_CMRR_HR_C5", "Rm2_CMRR_HR_C6",
			"Rm2_CMRR_LR_C1", "Rm2_CMRR_LR_C2", "Rm2_CMRR_LR_C3", "Rm2_CMRR_LR_C4", "Rm2_CMRR_LR_C5", "Rm2_CMRR_LR_C6",
			"Rm2_H1_HRNoise_C1", "Rm2_H1_HRNoise_C2", "Rm2_H1_HRNoise_C3" }; // Array
																				// of
																				// the
																				// titles
																				// (row
																				// 1
																				// of
																				// CSV)
	String[] _statsValues; // Array to collect the data

	// Constructor
	public Q8ChamberStats(String[] args) {

		System.out.println("Q8ChamberStats v" + _version);
		System.out.println("=================");

		// *** Begin main routine ***
		try {
			_baseDir = System.getProperty("user.dir"); // base directory

			// Get the configuration (if it exists already)

			_cfgName = System.getProperty("user.home") + File.separatorChar + "Q8ChamberStats.cfg";
			// Creating the ConfigFile does not depend on the file existing; only read() is
			// guarded.
			_cfg = new ConfigFile(_cfgName);
			if ((new File(_cfgName)).exists()) {
				_cfg.read();
			}

			// Let the user select the input directory
			_workingDir = _cfg.getValue("WorkingDir", ".");
			// The default "." opens the chooser in the current directory on a first run.
			JFileChooser fileChooser = new JFileChooser(_workingDir);
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setDialogTitle("Select chamber report directory");

			// Cancelling returns from the constructor before System.exit, so main simply finishes.
			if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				// Cancelled: leave without exiting
				return;
			} else {
				// Get the selected directory
				File selectedFile = fileChooser.getSelectedFile();
				_workingDir = selectedFile.getPath();

				// Ensure it ends with file.separator
				if (!_workingDir.endsWith(File.separator)) {
					// A trailing separator is needed because full report paths are later built by
					// plain concatenation, _workingDir + itemName.
					_workingDir += File.separator;
				}
				_cfg.setValue("WorkingDir", _workingDir); // remember it for
															// next time

				// Let the user select the statistics file
				_statisticsFile = _cfg.getValue("StatisticsFile", "");
				// An empty default makes the chooser open in its platform default directory;
				// setSelectedFile then pre-fills the previous file name.
				JFileChooser fileChooser2 = new JFileChooser(_statisticsFile);
				fileChooser2.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser2.setSelectedFile(new File(_statisticsFile));
				ExtFileFilter csvFilter = new ExtFileFilter(".csv");
				fileChooser2.setFileFilter(csvFilter);
				fileChooser2.setDialogTitle("Select a CSV file for statistics accumulation");

				// A save dialog is used so the user can type a CSV name that does not exist yet; a
				// new file gets a header row.
				if (fileChooser2.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
					// Cancelled: leave without exiting
					return;
				} else {
					// Get the output file (may be altered)
					File selectedFile2 = fileChooser2.getSelectedFile(); // get
																			// the
																			// file
					_statisticsFile = selectedFile2.getPath();

					// Ensure it ends with .csv
					if (!_statisticsFile.endsWith(".csv")) {
						// The check is case-sensitive: "stats" becomes "stats.csv", and
						// "stats.CSV" becomes "stats.CSV.csv".
						_statisticsFile += ".csv";
					}

					_cfg.setValue("StatisticsFile", _statisticsFile); // remember
																		// it
																		// for
																		// next
																		// time

					// List the files
					File dirFile = new File(_workingDir);
					if (dirFile != null) {
						// Scan this directory - find .html
						File[] fileList = dirFile.listFiles();
						// listFiles returns null when the path is not a readable directory, in
						// which case no report is processed and no row is written.
						if (fileList != null) {
							// listFiles makes no ordering promise, so rows appear in the order the
							// file system returns the reports.
							for (int i = 0; i < fileList.length; i++) {
								if (fileList[i].isFile()) { // is a file
									// Only plain files ending in ".html" whose whole name is
									// exactly 16 characters are processed; for example an
									// 11-character base name plus ".html" qualifies, and any other
									// length is silently skipped.
									String itemName = fileList[i].getName(); // get
																				// next
																				// file
																				// or
																				// sub-directory
									if (itemName.endsWith(".html")) { // is a
																		// HTML
																		// file
										if (itemName.length() == 16) { // correct
																		// length
																		// of
																		// name

											String fullPath = _workingDir + itemName; // full
																						// path
											System.out.println("Processing: " + fullPath);

											// Read the HTML, joining the
											// non-blank lines
											try {
												// Lines are joined with no separator, so text that
												// ends a line runs straight into the next line's
												// first tag; the section matching below relies on
												// this, as in "</H2>Noise".
												String strHTML = "";
												// Resolution is reset for each report, unlike the
												// temperature and gain fields.
												_highRes = false; // assume
																	// low-res
																	// for a
																	// start
												BufferedReader reader = new BufferedReader(new FileReader(fullPath));
												int lineNo = 0;
												// The loop ends only through the break when readLine
												// returns null at end of file.
												while (reader != null) {
													String inputLine = reader.readLine(); // read
																							// next
																							// line
													if (inputLine == null) {
														break;
													}
													if (inputLine.length() != 0) // don't
																					// add
																					// it
																					// if
																					// it
																					// is
																					// blank
													{
														strHTML += inputLine;
														lineNo++;
													}
												}
												reader.close();
												reader = null;

												// Break the text into sections
												Vector sections = new Vector();

												// Setup the statistics array
												int arrayLen = _statsTitles.length;
												// A fresh array per report, filled with empty
												// strings so that missing measurements become empty
												// CSV fields such as ",,".
												_statsValues = new String[arrayLen];
												for (int j = 0; j < arrayLen; j++) {
													_statsValues[j] = "";
												}

												// Break into sections
												while (true) {
													// Searching from index 1 keeps the '<' at position 0
													// inside the current section, so each section runs
													// from one '<' up to the next. For example
													// "<H2>Cold</H2>..." yields the section "<H2>Cold",
													// and the rest starts with "</H2>".
													int nextPos = strHTML.indexOf("<", 1);
													if (nextPos == -1) {
														break;
													}
													sections.add(strHTML.substring(0, nextPos));
													strHTML = strHTML.substring(nextPos);
												}

												// The text after the last '<' is kept as the final
												// section.
												if (strHTML.length() > 0) {
													sections.add(strHTML);
												}

												// Analyse each one in turn
												for (int j = 0; j < sections.size(); j++) {
													String section = (String) sections.get(j);

													// Look for whatever we
													// want to be analysed

													// Serial numbers
													if (section.startsWith("</H1>For S/N")) {
														// Tokens are split on whitespace: "</H1>For", "S/N",
														// then the serial number as word 2.
														grabParam(section, "UnitSN", 2, "");
													}
													if (section.startsWith("<BR>  LBB:")) {
														// StringTokenizer merges the two spaces, so "<BR>",
														// "LBB:" and then the serial number as word 2.
														grabParam(section, "LBBSN", 2, "");
													}

													// Temperature block
													if (section.startsWith("<H2>")) {
														// Because the section stops before "</H2>", this is
														// the bare heading text, for example "Room 2"; any
														// other heading leaves _tempRange unchanged.
														String which = section.substring(4);
														if (which.equals("Room 1")) {
															_tempRange = "Rm1";
														}
														if (which.equals("Cold")) {
															_tempRange = "Cold";
														}
														if (which.equals("Hot")) {
															_tempRange = "Hot";
														}
														if (which.equals("Room 2")) {
															_tempRange = "Rm2";
														}
													}
													// In a section such as "<BR>Set to HIGH8 range",
													// word 2 is "HIGH8". An unrecognised range word
													// still replaces _rawRange but leaves _gainRange as
													// it was.
													if (section.startsWith("<BR>Set to") && section.endsWith("range")) {
														// Get the raw range
														String pm = grabToken(section, 2);
														if (pm != null) {
															if (pm.equals("HIGH1")) {
																_gainRange = "H1";
															}
															if (pm.equals("HIGH8")) {
																_gainRange = "H8";
															}
															if (pm.equals("LOW128")) {
																_gainRange = "L128";
															}
															if (pm.equals("LOW8")) {
																_gainRange = "L8";
															}
															_rawRange = pm;
														}
													}
													// The raw range is joined to "SPAN:" with no space,
													// so after "Set to HIGH8 range" only sections
													// starting "<BR>HIGH8SPAN:" match. In a Plus or
													// Minus step line, words 1 to 3 are "Plus step for",
													// word 4 is the channel and word 5 is the value;
													// Zero lines have one word fewer before the channel.
													if (section.startsWith("<BR>" + _rawRange + "SPAN:")
															&& section.indexOf("Plus step for") > 0) {
														// A word not starting with "Ch" gives null and the
														// measurement is skipped without a message.
														String ch = chanChToC(grabToken(section, 4));
														if (ch != null) {
															grabParam(section, _tempRange + "_" + _gainRange + "_SpanPlus_" + ch, 5,
																	"(%)");
														}
													}
													if (section.startsWith("<BR>" + _rawRange + "SPAN:")
															&& section.indexOf("Minus step for") > 0) {
														String ch = chanChToC(grabToken(section, 4));
														if (ch != null) {
															grabParam(section, _tempRange + "_" + _gainRange + "_SpanMinus_" + ch, 5,
																	"(%)");
														}
													}
													if (section.startsWith("<BR>" + _rawRange + "SPAN:")
															&& section.indexOf("Zero for") > 0) {
														String ch = chanChToC(grabToken(section, 3));
														if (ch != null) {
															grabParam(section, _tempRange + "_" + _gainRange + "_SpanZero_" + ch, 4,
																	"(%)");
														}
													}
													// <H2>Set to High
													// Resolution</H2>Noise...
													if (section.startsWith("</H2>Set to High Resolution")) {
														// This section begins with "</H2>" because the
														// preceding "<H2>Set to High Resolution" section
														// ended at the closing tag's '<'; that heading
														// itself matches none of the temperature names.
														_highRes = true;
													}
													// <H2>Set to Low
													// Resolution</H2>Noise...
													if (section.startsWith("</H2>Set to Low Resolution")) {
														_highRes = false;
													}
													if (section.startsWith("<BR>&nbsp&nbspCh")) {
														// "<BR>&nbsp&nbsp" is 4+5+5 = 14 characters, so
														// characters 14 to 16 give a three-character channel
														// such as "Ch1". A section shorter than 17
														// characters throws, and the outer catch then ends
														// the whole run.
														String ch = chanChToC(section.substring(14, 17));
														if (ch != null) {
															if (_highRes) {
																// Because "&nbsp" has no spaces, "<BR>&nbsp&nbspCh1"
																// is word 0 and the value is word 1. Stripping "dB"
																// turns "-85.2dB" into "-85.2". HRNoise titles exist
																// only for Rm2_H1 C1 to C3; any other combination is
																// reported as an unknown tag.
																grabParam(section, _tempRange + "_" + _gainRange + "_HRNoise_" + ch, 1,
																		"dB");
															} else {
																// The characters 'd' and 'B' are each stripped, so
																// "-85.2dB" is stored as "-85.2".
																grabParam(section, _tempRange + "_" + _gainRange + "_Noise_" + ch, 1,
																		"dB");
															}
														}
													}
													// <BR>CMRR LR XY
													// Ch.XX-YY %:
													if (section.startsWith("<BR>CMRR LR") || section.startsWith("<BR>CMRR HR")) {
														// Word 1 gives LR or HR, and the first two
														// characters of word 2 give the column suffix, so
														// word 2 must begin with something like "C3" to form
														// a tag such as "Rm1_CMRR_LR_C3".
														String lrhr = grabToken(section, 1);
														String chxy = grabToken(section, 2);
														if (chxy != null) {
															// A word 2 shorter than two characters throws
															// StringIndexOutOfBoundsException, which the outer
															// catch turns into the end of the whole run.
															String xy = chxy.substring(0, 2); // the
																								// first
																								// two
																								// characters
															grabToken(section, 3);
															// The preceding grabToken result is not kept, but it
															// throws if word 3 is missing, before grabParam
															// stores word 3 unchanged.
															grabParam(section, _tempRange + "_CMRR_" + lrhr + "_" + xy, 3, "");
														}
													}

												} // next j

												// In case the statistics file
												// doesn't yet exist
												boolean exists = false;
												// Existence decides both the FileWriter append flag
												// and the header: an existing file is appended to
												// with no header, while a new file is created and
												// gets the titles first. Rows appended to an older
												// CSV line up only if its header matches
												// _statsTitles.
												if ((new File(_statisticsFile)).exists()) {
													exists = true;
												}

												// Append a line to the
												// aggregated stats file
												BufferedWriter writer = new BufferedWriter(new FileWriter(_statisticsFile, exists));
												if (writer != null) {
													// In case of new file
													// (overwrite), write the
													// titles
													if (!exists) {
														// Fields are joined with bare commas and no quoting,
														// so a value containing a comma would shift later
														// columns.
														String raw = "";
														for (int j = 0; j < _statsTitles.length; j++) {
															if (raw.length() > 0) {
																raw += ",";
															}
															raw += _statsTitles[j];
														}
														writer.write(raw);
														writer.newLine();
													}
													// Write the data
													String raw = "";
													// Exactly one row per report, in title order, with
													// empty strings for values not found.
													for (int j = 0; j < _statsTitles.length; j++) {
														if (raw.length() > 0) {
															raw += ",";
														}
														raw += _statsValues[j];
													}
													writer.write(raw);
													writer.newLine();

													// Closing flushes the buffered row to disk before
													// the next report reopens the file.
													writer.close(); // close it
													writer = null;
												}

											}

											catch (FileNotFoundException ex) {
												System.err.println(fullPath + ": not found");
												// This break leaves the loop over directory entries,
												// so one unreadable report stops all later reports;
												// rows already appended remain in the CSV.
												break;
											}

											catch (IOException ex) {
												System.err.println(fullPath + ": " + ex.toString());
												// Same as above: an I/O error ends processing of the
												// remaining reports rather than skipping just this
												// one.
												break;
											}

										} // endif length==16

									} // endif file extension matches

								} // endif isFile

							} // next i - item in directory

						} // endif dirList
					} // endif dirFile

				} // endif statistics file selected
			}

		} // end try

		catch (Exception ex) {
			// Tokenizer and substring failures from any report end up here; processing stops,
			// earlier rows stay written, and the constructor still reaches System.exit.
			System.err.println("Error: " + ex.toString());
		}

		// *** End main routine ***

		System.exit(0);

	} // end constructor Q8ChamberStats

	//======================================================
	// Subroutines
	//======================================================

	//============================================================================================
	// grabParam - extract and store a parameter
	//--------------------------------------------------------------------------------------------
	void grabParam(String line, String tag, int whichWord, String remove) {

		// Default StringTokenizer delimiters are whitespace, so runs of spaces or tabs count as
		// one gap.
		StringTokenizer split = new StringTokenizer(line); // space delimited
		for (int i = 0; i < whichWord; i++) {
			// If the line has fewer than whichWord + 1 words, nextToken throws
			// NoSuchElementException, which is not caught here and ends the run through the
			// constructor's outer catch.
			split.nextToken(); // skip these
		}
		String value = split.nextToken(); // this part

		// Remove any unwanted chars
		int pos;
		// remove is treated as a set of single characters, not a substring, so every occurrence of
		// each character is deleted. For example "(12.3%)" with "(%)" becomes "12.3%)", then
		// "12.3)", then "12.3".
		for (int i = 0; i < remove.length(); i++) {
			String removeChar = remove.substring(i, i + 1);
			// Repeat removal whilst the char is still there
			while (true) {
				pos = value.indexOf(removeChar);
				if (pos < 0) {
					break;
				}
				if (pos >= 0) {
					String newValue = "";
					// The value is rebuilt around position pos, keeping the text before and after
					// the removed character; pos 0 keeps everything from index 1.
					if (pos > 0) {
						newValue = value.substring(0, pos);
						if (pos < value.length() - 1) {
							newValue += value.substring(pos + 1);
						}
					} else {
						newValue = value.substring(1);
					}
					value = newValue;
				}
			}
		}

		// Save the value within the statistics array
		boolean posn = true;
		// Linear search by exact tag; if a report contains the same measurement twice, the later
		// value overwrites the earlier one.
		for (int i = 0; i < _statsTitles.length; i++) {
			if (_statsTitles[i].equals(tag)) {
				_statsValues[i] = value; // replace
				posn = false;
				break;
			}
		}
		// An unknown tag is only logged; the value is dropped and parsing continues.
		if (posn) {
			System.err.println("* Tag " + tag + " not found");
		}

	}

	//============================================================================================
	// grabToken - extract and return a token
	//--------------------------------------------------------------------------------------------
	String grabToken(String line, int whichWord) {

		// Uses the same whitespace tokenizing as grabParam, so word numbers mean the same thing in
		// both methods.
		StringTokenizer split = new StringTokenizer(line); // space delimited
		for (int i = 0; i < whichWord; i++) {
			split.nextToken(); // skip these
		}
		// This never returns null; too few words throws NoSuchElementException instead, so the
		// null checks after calls to it never fire.
		String value = split.nextToken(); // this part

		return value;
	}

	//============================================================================================
	// chanChToC - convert from Ch1 to C1
	//--------------------------------------------------------------------------------------------
	String chanChToC(String str)
	// Convert 'Ch1' to 'C1'
		// Return null if not okay
	{
		// For example "Ch1" becomes "C1" and "Ch" becomes "C", while null or anything not starting
		// with "Ch" gives null, which callers use to skip the line.
		String result = null;
		if (str == null) {
			return result;
		}
		if (str.startsWith("Ch")) {
			result = "C" + str.substring(2);
		}
		return result;
	}

	//============================================================================================
	String TwoDigits(String strNo) {
		// Left-pads with zeros to at least two characters: "7" gives "07", "" gives "00", and
		// "123" is returned unchanged.
		String result = strNo;
		// Add leading zeroes
		while (result.length() < 2) {
			result = "0" + result;
		}
		return result;
	}

	//============================================================================================
	String ThreeDigits(String strNo) {
		// Left-pads to at least three characters: "5" gives "005", and longer input is returned
		// unchanged.
		String result = strNo;
		// Add leading zeroes
		while (result.length() < 3) {
			result = "0" + result;
		}
		return result;
	}

	// Program entry point routine
	public static void main(String[] args) {
		// All processing happens inside the constructor, which calls System.exit(0) when done
		// unless a dialog was cancelled.
		new Q8ChamberStats(args); // our main class
	}

}

//============================================================================================
