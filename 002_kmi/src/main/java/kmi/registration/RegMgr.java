/*
 * Keeps one registration file as shared static state and checks caller-supplied registration data
 * against it, so setRegFile should run before the other methods. validate requires the program
 * name and hardware id to match case-insensitively, then checks that RegCalc's result from the
 * magic seed and stored composite equals the stored unlock code.
 */
package kmi.registration;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class RegMgr {
	private static String		_regFilename = null;
	private static ConfigFile	_regFile = null;
	
	
	//---------------------------------------------------------------
	public static boolean setRegFile( String sFilename) {
		_regFilename = sFilename;
		_regFile = new ConfigFile(sFilename);
		try { _regFile.read(); }
		catch (Exception e) {
			System.err.println("Registration file failure, " + sFilename);
			// Clearing the file makes validate return false and getInfoString return "Unknown
			// Registration" until a later call succeeds.
			_regFile = null;
			return false;
		}
		return true;
	}



	public static String getRegFilename() {
		return _regFilename;
	}



	//---------------------------------------------------------------
	public static boolean validate( RegData rd) {
		if (_regFile == null) return false;

		RegData rfd = new RegData( _regFile, rd.getModuleName());

		if (!rfd.getProgramName().equalsIgnoreCase(rd.getProgramName())) return false;
		if (!rfd.getHWIdString().equalsIgnoreCase(rd.getHWIdString())) return false;

		String sComposite = Long.toString(rfd.getRegComposite());
		// Composites under eight digits are rejected before calculation; for example, 1234567 has
		// seven characters and fails.
		if (sComposite.length() < 8) return false;

		long lCalc = RegCalc.calc(rd.getMagicSeed(), sComposite);
		long lRFCode = 0;
		// A non-numeric stored unlock code counts as a failed validation instead of throwing.
		try { lRFCode = Long.parseLong(rfd.getUnlockCode()); }
		catch (NumberFormatException e) { return false; }

		return (lCalc == lRFCode);
	}



	//---------------------------------------------------------------
	public static boolean showRegEntryDialog( RegData rd) {
		// After a failed setRegFile, a fresh unread ConfigFile with the same name receives
		// whatever the dialog stores.
		if (_regFile == null) _regFile = new ConfigFile(_regFilename);

		try {
			if (!new RegDialog(rd).isCancelled()) rd.storeTo(_regFile);
		}
		catch (Exception e) {
			GUI.error("Registration Error:" + Misc.EOL + e.getMessage());
			return false;
		}

		// A cancelled dialog stores nothing, yet the result still reflects whatever registration
		// the file already holds.
		return validate(rd);
	}



	//---------------------------------------------------------------
	public static void showRegInfoDialog( RegData rd) {
		if (_regFile == null) return;
		new RegInfoDlg(rd, _regFile);
	}



	//---------------------------------------------------------------
	public static String getInfoString( RegData rd) {
		if (_regFile == null) return "Unknown Registration";

		StringBuffer sb = new StringBuffer(256);
		sb.append("Program       : ");
		sb.append(rd.getProgramName());
		sb.append(Misc.EOL);
		sb.append("Copyright     : (C) ");
		sb.append(rd.getCopyrightCo());
		sb.append(' ');
		sb.append(rd.getCopyrightYr());
		sb.append("  All rights reserved.");
		sb.append(Misc.EOL);
		sb.append("Registered To : ");
		sb.append(_regFile.getValue("RegisteredTo", ""));
		sb.append(Misc.EOL);
		sb.append("Registration #: ");
		sb.append(_regFile.getValue("SerialNumber", ""));

		return sb.toString();
	}
}
