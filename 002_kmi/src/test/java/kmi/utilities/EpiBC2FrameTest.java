package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import kmi.tools.FileUtil;

/** EpiBC2 starts only with a Common config (named in ~/EpiBatchCheck.cfg) whose CRC stamp matches; About shows its date and version. */
public class EpiBC2FrameTest {
	static File common(File dir) throws Exception {
		File common = new File(dir, "common.cfg");
		Files.write(common.toPath(), ("# batch check limits\nBasalt.SampleRate=200\nBasalt.GRange=2.0\n").getBytes());
		Files.write(new File(dir, "EpiBatchCheck.cfg").toPath(), ("Common=" + common + "\n").getBytes());
		return common;
	}

	@Test
	public void startsWithAStampedConfig() throws Exception {
		File dir = EvtFiles.tempDir();
		assertTrue(FileUtil.crcSet(common(dir).getPath(), "2024/01/31", "v2") == null);

		String out = MSeedFiles.run(dir, "DRIVER: handlers done", "kmi.utilities.DialogDriver", "--", "kmi.utilities.EpiBC2", "++",
				"aboutButton_actionPerformed");

		assertTrue(out, out.contains("Config: DATE: 2024/01/31, VER: v2"));
	}

	@Test
	public void refusesAnAlteredConfig() throws Exception {
		File dir = EvtFiles.tempDir();
		File common = common(dir);
		FileUtil.crcSet(common.getPath(), "2024/01/31", "v2");
		String text = new String(Files.readAllBytes(common.toPath()));
		Files.write(common.toPath(), text.replace("GRange=2.0", "GRange=4.0").getBytes());

		String out = MSeedFiles.run(dir, null, "kmi.utilities.DialogDriver", "--", "kmi.utilities.EpiBC2");

		assertTrue(out, out.contains("DIALOG: CRC mismatch in " + common));
		assertTrue(out, !out.contains("DRIVER: main returned"));
	}
}
