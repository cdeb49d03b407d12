package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/**
 * ATPServer on port 80 (runs are root) taken through a whole acceptance test with curl: unit,
 * user, the steps with their answers (a wrong one refused), the report and the statistics.
 */
public class ATPServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String curl(String path) throws Exception {
		Process p = new ProcessBuilder("curl", "-s", "-m", "10", "http://127.0.0.1" + path).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0; )
			out.write(c);
		p.waitFor();
		return out.toString();
	}

	@Test
	public void fullProcedure() throws Exception {
		File dir = tmp.getRoot();
		for (String d : new String[] { "data", "html", "exe", "report" })
			new File(dir, d).mkdir();
		FileWriter fw = new FileWriter(new File(dir, "q8.seq"));
		fw.write("title,Q8 acceptance test\nsubtitle,Bench 1\nunit,Q8\nDataDir," + dir + "/data/\nHTMLDir," + dir
				+ "/html/\nExeDir," + dir + "/exe/\nReportDir," + dir + "/report/\nTemplate,report.html\nUnitStr,Q8\n"
				+ "GenerateReport,TRUE\nLicense,Q8LIC\n\n"
				+ "step,power,Power-up check\nask,Supply current (mA),current,I,10,500\nyn,Power LED on?,led\n\n"
				+ "step,final,Final look\nyn,Case closed\\, screws in?,closed\n\n");
		fw.close();
		fw = new FileWriter(new File(dir, "html/report.html"));
		fw.write("<html>Unit $Q8SN$ by $UserID$: $current$ mA, LED $led$, closed $closed$</html>\n");
		fw.close();
		fw = new FileWriter(new File(dir, "html/productinfo.cfg"));
		fw.write("Q8LIC_max=50\n");
		fw.close();
		fw = new FileWriter(new File(dir, "ATPServer.cfg"));
		fw.write("Q8=" + dir + "/q8.seq\n");
		fw.close();
		// in a child JVM, so that port 80 is free again after the test
		InstrumentRuns server = new InstrumentRuns(dir, ATPServerTest.class, dir.getPath());
		try {
			for (int i = 0; i < 200 && !curl("/").contains("Q8 acceptance test"); i++)
				Thread.sleep(100);
			procedure(dir);
		} finally {
			server.process.destroy();
		}
	}

	/** A step that only shows details: starting it leads back to the steps page. */
	@Test
	public void stepWithDetailsOnly() throws Exception {
		File dir = tmp.getRoot();
		for (String d : new String[] { "data", "html" })
			new File(dir, d).mkdir();
		FileWriter fw = new FileWriter(new File(dir, "notes.seq"));
		fw.write("title,Notes only\nunit,Q8\nDataDir," + dir + "/data/\nHTMLDir," + dir + "/html/\nUnitStr,Q8\n\n"
				+ "step,notes,Read the notes\ndetails,notes\n\n");
		fw.close();
		fw = new FileWriter(new File(dir, "html/notes.html"));
		fw.write("<p>Handle with care</p>\n");
		fw.close();
		fw = new FileWriter(new File(dir, "ATPServer.cfg"));
		fw.write("Q8=" + dir + "/notes.seq\n");
		fw.close();
		for (int i = 0; i < 100 && !curl("/").isEmpty(); i++)
			Thread.sleep(100);
		InstrumentRuns server = new InstrumentRuns(dir, ATPServerTest.class, dir.getPath());
		try {
			for (int i = 0; i < 200 && !curl("/").contains("Notes only"); i++)
				Thread.sleep(100);
			assertTrue(curl("/UnitUpdate?unitno=102&UnitEntry=OK").contains("userid"));
			assertTrue(curl("/UserUpdate?userid=JT&UserEntry=OK").contains("Read the notes"));
			assertTrue(curl("/startatp").contains("Read the notes"));
		} finally {
			server.process.destroy();
			server.process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
		}
	}

	/** In the child JVM: the server with its settings in the home folder args[0]; its questions answered yes. */
	public static void main(String[] args) {
		System.setProperty("user.home", args[0]);
		InstrumentRuns.closeDialogs();
		new ATPServer(new String[0]);
	}

	static void procedure(File dir) throws Exception {
		// a new unit: the server asks whether to create it (answered yes)
		assertTrue(curl("/UnitUpdate?unitno=101&UnitEntry=OK").contains("userid"));
		assertTrue(curl("/UserUpdate?userid=JT&UserEntry=OK").contains("Power-up check"));
		assertTrue(curl("/startatp").contains("Supply current"));
		// out of range: refused, the step stays open
		curl("/SubstepUpdate?current=900&led=Yes&multistep=OK");
		ConfigFile unit = new ConfigFile(dir + "/data/Q8_101.cfg");
		unit.read();
		assertEquals(null, unit.getValue("power_complete"));
		curl("/SubstepUpdate?current=120&led=Yes&multistep=OK");
		assertTrue(curl("/startatp").contains("screws in?"));
		curl("/SubstepUpdate?closed=No&multistep=OK");
		curl("/genreport");
		curl("/genstats");

		unit.read();
		assertEquals("101", unit.getValue("Q8SN"));
		assertEquals("true", unit.getValue("power_complete"));
		assertEquals("JT", unit.getValue("final_doneby"));
		assertEquals("1", unit.getValue("Q8LIC_count"));
		assertEquals("<html>Unit 101 by JT: 120 mA, LED Yes, closed No</html>\n",
				new String(Files.readAllBytes(new File(dir, "report/Q8_101.html").toPath())));
		String stats = new String(Files.readAllBytes(new File(dir, "data/Q8.csv").toPath()));
		assertTrue(stats, stats.contains("120"));
	}
}
