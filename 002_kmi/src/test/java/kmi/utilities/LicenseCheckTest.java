package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LicenseCheck has the converter (~/LicenseCheck.ini ExcelUtil, here the stand-in exceltotext.exe)
 * turn the licence table into text pages in c:\temp (a folder of that name in the working folder)
 * and writes the expired and badly dated rows to c:\temp\license_rpt.txt, which notepad shows.
 */
public class LicenseCheckTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsExpiredAndMalformedRows() throws Exception {
		File d = tmp.getRoot();
		Files.write(new File(d, "LicenseCheck.ini").toPath(), ("ExcelUtil=" + onPath("exceltotext.exe") + "\n").getBytes());
		File temp = new File(d, "c:\\temp");
		temp.mkdir();
		// a page left from an earlier run is not reported again
		Files.write(new File(temp, "out.page9.txt").toPath(), "Old\n\nProduct  From      To\nStale    1/1/2000  1/1/2001\n".getBytes());
		File table = new File(d, "licences 2026.csv");
		Files.write(table.toPath(), ("Design software,,\n,,\nProduct,From,To\n\"Alpha, CAD\",1/1/2020,12/31/2021\n"
				+ "Beta Sim,3/1/2024,12/31/2099\nGamma,13/1/2020,unk\nDelta,1/1/2020,2/30\n,5/5/2020,5/5/2021\nEpsilon,unknown,1/1/2001\n").getBytes());

		String out = DialogAnswers.run(d, "kmi.utilities.LicenseCheck", new String[0], table.getPath());

		assertEquals(out, Arrays.asList("Design software", "  Alpha, CAD: Expired, please check", "  Gamma: Malformed FROM date",
				"  Delta: Malformed TO date"), Files.readAllLines(new File(temp, "license_rpt.txt").toPath()));
		// notepad (the stand-in) logs the call and the text it shows
		String want = "license_rpt.txt\nDesign software\n", log = "";
		for (int i = 0; i < 50 && !log.contains(want); i++, Thread.sleep(100))
			if (new File(d, "standin.log").exists())
				log = new String(Files.readAllBytes(new File(d, "standin.log").toPath()));
		assertTrue(log, log.contains(want));
	}

	static String onPath(String name) {
		for (String p : System.getenv("PATH").split(File.pathSeparator))
			if (new File(p, name).canExecute())
				return new File(p, name).getPath();
		throw new AssertionError(name + " is not on PATH");
	}
}
