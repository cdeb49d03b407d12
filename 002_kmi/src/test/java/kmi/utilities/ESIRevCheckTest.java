/*
 * Runs ESIRevCheck in a child JVM on a drawing list written to esi.txt and checks phrases of its
 * combined output. Each test first builds, in a temporary folder, the drawing trees and files it
 * expects, then asserts what is reported bad and the closing count.
 */
package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * kmi.nmsmapper.ESIRevCheck checks the drawing list on its input ("number" "description" "unit"
 * "rev" "size" lines) against the drawing trees, literal names like N:\dwg\Orcad in the working
 * folder here, or with -history against C:\temp\history.ttx.
 */
public class ESIRevCheckTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] TREES = { "Protel", "Futurenet", "Altium", "Tango-Accel EDA", "Orcad", "Allegro", "Orcad_Layout",
			"Acad", "Inventor", "Abel", "ATPs", "300000", "eng_rpts", "Other Formats" };

	/**
	 * Uses this JVM's own java and class path, the temporary folder as working folder and esi.txt
	 * as standard input. Error output is merged in, and the output is read to its end before
	 * waiting, so the child never stalls on a full pipe; the wait is capped at 30 s.
	 */
	String run(String input, String... args) throws Exception {
		File in = new File(tmp.getRoot(), "esi.txt");
		Files.write(in.toPath(), input.getBytes());
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "kmi.nmsmapper.ESIRevCheck";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectInput(in).redirectErrorStream(true).start();
		String out = new String(readAll(p));
		p.waitFor(30, TimeUnit.SECONDS);
		return out;
	}

	static byte[] readAll(Process p) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read gives -1 at the end of the stream, which ends the loop.
		for (int n; (n = p.getInputStream().read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	@Test
	public void reportsWritableWrongRevAndMissingDrawings() throws Exception {
		// Every tree exists, so missing roots don't mask the drawing checks; only Orcad gets
		// drawings.
		for (String t : TREES)
			new File(tmp.getRoot(), "N:\\dwg\\" + t).mkdir();
		new File(tmp.getRoot(), "K:\\Completed Projects").mkdir();
		new File(tmp.getRoot(), "\\\\srv-filesrv\\Vol1\\document\\current").mkdir();
		File orcad = new File(tmp.getRoot(), "N:\\dwg\\Orcad");
		new File(orcad, "board1").mkdir();
		// Rev B of 123456, in a subfolder; a newly created file is writable, hence "file is not
		// read-only".
		new File(orcad, "board1/123456b.dsn").createNewFile();
		// Only rev A of 234567 exists while the list wants B: "incorrect rev only one found".
		new File(orcad, "234567a.dsn").createNewFile();
		new File(tmp.getRoot(), "specialdwg.txt").createNewFile();

		// The first line is a date; 345678 has size ND and must not show up at all, and 456789 has
		// no file anywhere.
		String out = run("12/17/2026\n"
				+ "\"123456\" \"Main board\" \"EA\" \"B\" \"B\"\n"
				+ "\"123456-PL\" \"Main board parts\" \"EA\" \"C\" \"A\"\n"
				+ "\"234567\" \"Power board\" \"EA\" \"B\" \"B\"\n"
				+ "\"345678\" \"Cable\" \"EA\" \"A\" \"ND\"\n"
				+ "\"456789\" \"Front panel\" \"EA\" \"A\" \"B\"\n");

		assertTrue(out, out.contains("123456, Rev B, file is not read-only\n    Main board (EA)\n"));
		assertTrue(out, out.contains("123456-PL NG: \"B---\" vs \"C\"\n"));
		assertTrue(out, out.contains("234567, Rev B, incorrect rev only one found\n    Power board (EA)\n"));
		assertTrue(out, out.contains("456789, Rev A, is in ESI, but not found on the LAN\n    Front panel (EA)\n"));
		assertTrue(out, !out.contains("345678"));
		// The four bad entries are 123456, 123456-PL, 234567 and 456789, out of five read.
		assertTrue(out, out.contains("Done. 4 bad out of 5 ESI entries\n"));
	}

	@Test
	public void layoutDrawingAndOneCharPartsListRevMatch() throws Exception {
		for (String t : TREES)
			new File(tmp.getRoot(), "N:\\dwg\\" + t).mkdir();
		new File(tmp.getRoot(), "K:\\Completed Projects").mkdir();
		new File(tmp.getRoot(), "\\\\srv-filesrv\\Vol1\\document\\current").mkdir();
		// The only drawing is a layout file, at the rev B the list asks for.
		new File(tmp.getRoot(), "N:\\dwg\\Orcad_Layout/234567b.max").createNewFile();
		new File(tmp.getRoot(), "specialdwg.txt").createNewFile();

		String out = run("12/17/2026\n\"234567\" \"Power board\" \"EA\" \"B\" \"B\"\n"
				+ "\"234567-PL\" \"Power board parts\" \"EA\" \"B\" \"A\"\n");

		// Neither the drawing nor its parts list, at rev B, may be reported.
		assertTrue(out, out.contains("Done. ") && !out.contains(" NG") && !out.contains("not found on the LAN"));
	}

	@Test
	public void historyReportsBackRevvedAndDroppedDrawings() throws Exception {
		// The history holds 123456 at rev C, 234567 at rev A and 999999, which the current list
		// lacks.
		Files.write(new File(tmp.getRoot(), "C:\\temp\\history.ttx").toPath(),
				("\"123456\" \"Main board\" \"EA\" \"C\" \"B\"\n\"234567\" \"Power board\" \"EA\" \"A\" \"B\"\n"
						+ "\"999999\" \"Old board\" \"EA\" \"A\" \"B\"\n").getBytes());

		String out = run("\"123456\" \"Main board\" \"EA\" \"B\" \"B\"\n\"234567\" \"Power board\" \"EA\" \"B\" \"B\"\n", "-history");

		assertTrue(out, out.contains("123456 back-revved - was C now B\n    Main board (EA)\n"));
		assertTrue(out, out.contains("999999 is not listed in the current database info\n    Old board (EA)\n"));
		// 234567 moved forward from A to B, so it is not reported.
		assertTrue(out, !out.contains("234567") && !out.contains("Clean."));
	}
}
