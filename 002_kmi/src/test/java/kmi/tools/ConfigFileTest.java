package kmi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConfigFile reread(String path) throws IOException {
		ConfigFile cf = new ConfigFile(path);
		cf.read();
		return cf;
	}

	/** A missing file throws on read, the getters give their defaults, and the first setValue creates it. */
	@Test
	public void missingFileGivesDefaultsAndSetValueWritesThrough() throws IOException {
		String path = new File(tmp.getRoot(), "unit.cfg").getPath();
		ConfigFile cfg = new ConfigFile(path);
		try {
			cfg.read();
			fail("read of a missing file");
		}
		catch (FileNotFoundException e) {
			// the callers fall back on the defaults
		}
		assertNull(cfg.getValue("Port"));
		assertEquals("COM1", cfg.getValue("Port", "COM1"));
		assertEquals(9600, cfg.getInt("Baud", 9600));
		assertEquals(2.5, cfg.getDouble("Gain", 2.5), 0.0);
		assertTrue(cfg.getBoolean("Verbose", true));

		cfg.setValue("Port", "/dev/ttyS0");
		cfg.setValue("Gain", Misc.places(1.25, 3));
		cfg.incIntParam("Count", 2);
		cfg.incIntParam("Count", 1);
		ConfigFile again = reread(path);
		assertEquals("/dev/ttyS0", again.getValue("Port"));
		assertEquals(1.25, again.getDouble("Gain", 0), 0.0);
		assertEquals(3, again.getInt("Count", 0));

		// a key set to null is removed from the file
		again.setValue("Port", null);
		assertNull(reread(path).getValue("Port"));
		assertEquals(2, reread(path).size());
	}

	/** With deferred writing the file changes only on write(); comments and bad numbers are handled. */
	@Test
	public void deferredWriteAndFileFormat() throws IOException {
		File f = new File(tmp.getRoot(), "license.cfg");
		FileWriter w = new FileWriter(f);
		w.write("# Registration information\nName = Lab 1\nSerial=12x\nUrl=http://h/?a=b\n");
		w.close();
		ConfigFile cfg = reread(f.getPath());
		assertEquals(3, cfg.size());
		assertEquals("Lab 1", cfg.getValue("Name"));
		assertEquals("http://h/?a=b", cfg.getValue("Url"));
		assertEquals(7, cfg.getInt("Serial", 7));

		cfg.setDeferredWrite(true);
		cfg.setValue("Name", "Lab 2");
		assertEquals("Lab 1", reread(f.getPath()).getValue("Name"));
		cfg.write();
		assertEquals("Lab 2", reread(f.getPath()).getValue("Name"));
		assertFalse(reread(f.getPath()).getBoolean("Name", true));
	}
}
