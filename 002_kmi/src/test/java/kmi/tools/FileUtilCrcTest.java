/*
 * Checks FileUtil's CRC stamping of text scripts in a temporary folder. crcSet writes a stamp line
 * at the top of the file. crcCheck returns null when the stamp matches and a message when it does
 * not. crcDateVer reads back the date and version stored in the stamp.
 */
package kmi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilCrcTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overwrites the named file each time, which is how the test swaps in changed content.
	 */
	private String write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	/** ConfigCRC stamps a script; the test frames accept it, and refuse it once a line changes. */
	@Test
	public void stampedScriptPassesUntilChanged() throws IOException {
		String script = write("test.seq", "; sequence\nSTEP 1\nWAIT 10\n");
		// null means the stamp was written, and the file then begins with ";CRC ".
		assertNull(FileUtil.crcSet(script, "2024/01/31", "v2"));
		String stamped = new String(Files.readAllBytes(new File(script).toPath()));
		assertTrue(stamped, stamped.startsWith(";CRC "));
		assertNull(FileUtil.crcCheck(script, ";"));
		assertEquals("DATE: 2024/01/31, VER: v2", FileUtil.crcDateVer(script, ";"));

		// stamping again gives the same single stamp
		assertNull(FileUtil.crcSet(script, "2024/02/01", "v3"));
		assertNull(FileUtil.crcCheck(script, ";"));

		write("test.seq", stamped.replace("WAIT 10", "WAIT 11"));
		// The stamp line is kept but one line below it changed, so the check reports a mismatch.
		assertEquals("CRC mismatch in " + script, FileUtil.crcCheck(script, ";"));
		// With "#" as the comment mark, the ";CRC" first line is not recognised as a stamp.
		assertTrue(FileUtil.crcCheck(script, "#").startsWith("CRC value is not first line"));
	}

	/** A debug stamp is the engineering mode ("*" text); a missing file gives "". */
	@Test
	public void engineeringModeAndMissingFile() throws IOException {
		String dbg = write("dbg.seq", ";CRC debug\nSTEP 1\n");
		// A "debug" stamp in place of a value is accepted, with text starting "*", and it carries
		// no date or version.
		assertTrue(FileUtil.crcCheck(dbg, ";").startsWith("*"));
		assertNull(FileUtil.crcDateVer(dbg, ";"));
		// A missing file gives an empty string from crcCheck, while crcSet reports that it does
		// not exist.
		assertEquals("", FileUtil.crcCheck(new File(tmp.getRoot(), "none.seq").getPath(), ";"));
		assertTrue(FileUtil.crcSet(new File(tmp.getRoot(), "none.seq").getPath(), "d", "v").endsWith("does not exist"));
		String bad = write("bad.cfg", "#CRC 12 34\nA=1\n");
		// A stamp holding two numbers is reported as malformed, with the file's path.
		assertEquals("Malformed CRC line at " + bad, FileUtil.crcCheck(bad, "#"));
	}
}
