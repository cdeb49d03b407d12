package kmi.registration;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/**
 * Shows the registration of a program: what RegMgr.getInfoString tells, and whether the module is
 * registered.
 */
public class RegInfoDlg {
	public RegInfoDlg(RegData rd, ConfigFile regFile) {
		String state = RegMgr.validate(rd) ? "Registered" : "Not registered";
		GUI.info(RegMgr.getInfoString(rd) + "\nModule " + rd.getModuleName() + ": " + state,
				"Registration - " + regFile.getValue("ProgramName", rd.getProgramName()));
	}
}
