package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** PGrader's Launch QGrader starts the grader named by QGraderPath in ~/PGrader.cfg. */
public class PGraderFrameTest {
	@Test
	public void launchStartsTheGrader() throws Exception {
		File dir = EvtFiles.tempDir();
		RGraderFrameTest.write(new File(dir, "PGrader.cfg"), "QGraderPath=QGrader\n");
		File log = new File(dir, "qgrader.log");

		RGraderFrameTest.run(dir, log, "DRIVER: handlers done", "--", "kmi.utilities.PGrader", "++", "qgrButton_actionPerformed");

		assertTrue(new String(Files.readAllBytes(log.toPath())).trim().endsWith(" QGrader"));
	}
}
