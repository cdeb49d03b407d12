/*
 * Writes temporary licence files with fixed registration fields plus one module=code line, points
 * RegMgr at each one with setRegFile, and checks that validate refuses every case: an arbitrary
 * code, a code from RegCalc.calc over the RegData's seed and composite, a missing licence file,
 * and a hardware id that differs from the file's HWId.
 */
package kmi.registration;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class RegMgrTest {
	/**
	 * The module name becomes the key for the code. The file is removed when the JVM exits.
	 */
	private static File licence(String module, String code) throws Exception {
		File f = File.createTempFile("license", ".cfg");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("# Registration information\nProgramName=ROCK\nCopyright=Example Instruments Co. 2010\n"
				+ "SerialNumber=1234\nRegisteredTo=Someone\nHWId=00:11:22:33:44:55\n" + module + "=" + code + "\n");
		w.close();
		return f;
	}

	@Test
	public void refusesMadeUpAndGeneratedCodes() throws Exception {
		RegData rd = new RegData("ROCK", "Main", "Example Instruments Co. 2010", "Someone", "1234", "00:11:22:33:44:55");
		RegMgr.setRegFile(licence("Main", "12345678").getPath());
		assertFalse(RegMgr.validate(rd));
		// a code made the way the licence generators make it unlocks nothing either
		long generated = RegCalc.calc(rd.getMagicSeed(), rd.getRegComposite());
		RegMgr.setRegFile(licence("Main", "" + generated).getPath());
		assertFalse(RegMgr.validate(rd));
	}

	@Test
	public void missingFileOrOtherHardwareIsRefused() throws Exception {
		// setRegFile reports false for a path that does not exist, and validate afterwards still
		// refuses.
		assertFalse(RegMgr.setRegFile("/nonexistent/license.cfg"));
		assertFalse(RegMgr.validate(new RegData("ROCK", "Main", "", "", "", "x")));
		RegMgr.setRegFile(licence("Main", "1").getPath());
		assertFalse(RegMgr.validate(new RegData("ROCK", "Main", "", "", "", "other-hw")));
	}
}
