/*
 * Reads the path of an Excel converter utility from LicenseCheck.ini in the user's home directory,
 * and asks for it with a file chooser when it is missing. It then runs the converter on the
 * workbook named by the first argument and scans every out.page*.txt file the converter leaves in
 * the temp directory. Rows whose From or To date is malformed, or whose To date has passed, are
 * written to a report grouped by section, which notepad then opens. The constructor does all the
 * work; getDate parses one date column and addToReport writes lines while tracking the current
 * section and line count in fields.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class LicenseCheck {

	String _util;
	/**
	 * Fixed Windows directory that holds both the converter's page files and the report.
	 */
	String _tempDir			= "c:\\temp" + File.separator;
	String _licenseReport	= "license_rpt.txt";
	/**
	 * Counts every report line, section headings included; zero at the end adds the "Nothing to
	 * report" line.
	 */
	int _linesWritten		= 0;
	/**
	 * Section whose heading was written last, so the findings of one section share a single
	 * heading.
	 */
	String _activeSection	= "";
	
	// ------------------------------------------------------------------------------------- LicenseCheck()
	
	public LicenseCheck(String[] args) {
		try {
			ConfigFile cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "LicenseCheck.ini");
		    // A missing or unreadable ini is ignored, which leaves ExcelUtil null so the user is
		    // prompted below.
		    try {cfg.read();}
		    catch (IOException e) {}		
		    
			// get location of util
		    _util = cfg.getValue("ExcelUtil");
			if (_util == null) {
				// get real util location from user
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setFileFilter(new ExtFileFilter(".exe"));
				fc.setDialogTitle("Select the Excel converter utility");
				int returnVal = fc.showOpenDialog(null);
				// Cancelling the chooser ends the program without an error.
				if (returnVal != JFileChooser.APPROVE_OPTION) System.exit(0);
				_util = fc.getSelectedFile().getPath();
				if (_util == null) {
					GUI.error("Excel converter utility not specified!");
					System.exit(1);
				}
				cfg.setValue("ExcelUtil", _util);
			}
			
			// clean up old output files
			File[] dirFiles = (new File(_tempDir)).listFiles();
			// Deletes page files from earlier runs so the scan below sees only pages produced by
			// this conversion.
			for (int i = 0; i < dirFiles.length; i++) {
				String fn = dirFiles[i].getName();
				if (fn.startsWith("out.page") && fn.toUpperCase().endsWith(".TXT")) {
					dirFiles[i].delete();
				}
			}
			
			// delete old results, if any
			(new File(_tempDir + _licenseReport)).delete();
			
			// convert current file
			try {
				// Each part is quoted so that paths with spaces stay single arguments once joined
				// into one command string; with no argument, args[0] throws, the error is printed,
				// and the scan still runs.
				String[] cmd = new String[5];
				cmd[0] = "\"" + _util + "\"";
				cmd[1] = "\"" + args[0] + "\"";
				cmd[2] = "\"" + _tempDir + "out.txt\"";
				cmd[3] = "-TD";
				cmd[4] = "CSV";
				SystemCall.run(String.join(" ", cmd), true);
			} catch (Exception e) {System.err.println("Problem with utility: " + e.toString());}
			_activeSection = "";
			
			// open report file
			BufferedWriter rptFile = new BufferedWriter(new FileWriter(_tempDir + _licenseReport));
			dirFiles = (new File(_tempDir)).listFiles();
			for (int i = 0; i < dirFiles.length; i++) {
				String fn = dirFiles[i].getName();
				if (fn.startsWith("out.page") && fn.toUpperCase().endsWith(".TXT")) {
					int lc = 0;
					String section = null;
					BufferedWriter rpt = null;
					// Fallback character offsets of the From and To columns, replaced by the
					// header positions on row 2.
					int start = 22;
					int end = 32;
					
					// go through converted excel table
					BufferedReader buf = new BufferedReader(new FileReader(_tempDir + fn));
					while (true) {
				        String line = buf.readLine();
				        if (line == null) break;
						line.trim();
						
				        // get section name and column headers
				        if (lc == 0) section = line;
				        if (lc == 2) {
				        	// Dates in each data row are read at the character positions where
				        	// "From" and "To" begin in the header.
				        	start = line.indexOf("From");
				        	end = line.indexOf("To");
				        }
				        
				        // scan lines with data
				        if (lc > 2) {
				        	// Text left of the From column is the model name; a blank row is
				        	// skipped, and the continue also skips the lc increment, which has no
				        	// effect once lc is past 2.
				        	String ln = line.substring(0, start).trim();
				        	if (ln.length() < 1) continue;

				        	long from = getDate(line, start);
				        	if (from < 0) addToReport(rptFile, section, ln, "Malformed FROM date");
				        	
				        	long to = getDate(line, end);
				        	if (to < 0) addToReport(rptFile, section, ln, "Malformed TO date");

				        	// getDate returns 0 for blank or unknown dates, so expiry is judged
				        	// only when both dates parsed.
				        	if (from > 0 && to > 0 && System.currentTimeMillis() > to) addToReport(rptFile, section, ln, "Expired, please check");
				        }
				        
				        lc++;
					}
				}
			}
			
			// finish up
			if (_linesWritten == 0) {
				rptFile.write("Nothing to report - Have a nice day.");
				rptFile.newLine();
			}
			rptFile.close();
			rptFile = null;
			
			// view results in notepad
			try {
				String[] cmd = new String[2];
				cmd[0] = "notepad";
				cmd[1] = _tempDir + _licenseReport;
				SystemCall.run(cmd, false);
			} catch (Exception e) {System.err.println("Problem with notepad: " + e.toString());}
			
		} catch (Exception e) {System.err.println("Err: " + e.toString());}
	}
	
	// ---------------------------------------------------------------------------------------------- getDate()
	
	long getDate(String str, int start) {
		// Returns 0 for a row shorter than the offset, a blank or one-character field, or
		// "unk"/"unknown"; returns -1 when there are not three slash parts or a part is out of
		// range; otherwise returns epoch milliseconds.
		if (str.length() < start) return 0;
		// Takes at most 10 characters and cuts at the first space, so a month/day/year field
		// followed by other text keeps only the date.
		String d1 = str.substring(start, Math.min(start + 10, str.length()));
		int sp = d1.indexOf(" ");
		if (sp > 0) d1 = d1.substring(0, sp);
		d1 = d1.trim();
		if (d1.length() < 2) return 0;
		if (d1.equalsIgnoreCase("unk") || d1.equalsIgnoreCase("unknown")) return 0;
		// The delimiter string is a set of characters, so each single slash splits a token.
		StringTokenizer dstk = new StringTokenizer(d1, "//");
		if (dstk.countTokens() < 3) return -1;
		int mon = Misc.atoi(dstk.nextToken());
		int day = Misc.atoi(dstk.nextToken());
		int year = Misc.atoi(dstk.nextToken());
		// Days are checked only against 31; the lenient Calendar rolls day 31 of a 30-day month
		// into the 1st of the next month.
		if (mon < 1 || mon > 12) return -1;
		if (day < 1 || day > 31) return -1;
		if (year < 1900 || year > 2100) return -1;
		// Only the year, month and day are set, so the time of day stays at the current GMT time.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, mon-1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal.getTime().getTime();
	}
	
	// ------------------------------------------------------------------------------------- addToReport()
	
	void addToReport(BufferedWriter rptFile, String section, String model, String problem) throws IOException {
		// Compared by reference; each page's section is a new string read from its file, so a page
		// with findings gets its own heading.
		if (_activeSection != section) {
			rptFile.write(section);
			rptFile.newLine();
			_activeSection = section;
			_linesWritten++;
		}
		rptFile.write("  " + model + ": " + problem);
		rptFile.newLine();
		_linesWritten++;
	}
	
	// ------------------------------------------------------------------------------------- main()
	
	public static void main(String[] args) {
		// The constructor does all the work, so the instance is not used afterwards.
		LicenseCheck licenseCheck = new LicenseCheck(args);
	}
}
