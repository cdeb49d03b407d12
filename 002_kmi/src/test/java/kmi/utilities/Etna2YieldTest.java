/*
 * Builds one fixture folder of three unit result files, runs Etna2Yield through DialogDriver with
 * the folder's parent as the answer, and checks the results.txt written there. Lines zero to five
 * hold the per-fixture summary. Lines six to nine hold the failure causes, and line ten holds the
 * totals.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Etna2Yield reports, for a chosen parent folder of fixture folders of unit results, the yield per fixture and the failure causes. */
public class Etna2YieldTest {
	static void result(File file, String... lines) throws Exception {
		PrintWriter out = new PrintWriter(file);
		for (String line : lines)
			out.println(line);
		out.close();
	}

	@Test
	public void yieldAndFailureCauses() throws Exception {
		File dir = EvtFiles.tempDir();
		File fix = new File(dir, "results/fixA");
		fix.mkdirs();
		result(new File(fix, "u1-1.txt"), "Test TEST_GAIN: PASS", "Elapsed secs 200");
		result(new File(fix, "u2-1.txt"), "Test TEST_GAIN: FAIL low", "Elapsed secs 240");
		// u3 reports PASS, yet the expected causes count it as ABORTED with "Aborted early". Only
		// u1 passes, so 1 of 3 gives 33% yield.
		result(new File(fix, "u3-1.txt"), "Test TEST_GAIN: PASS", "Elapsed secs 50");

		// Arguments before "--" answer the program's prompts; the class after it is the program
		// run. The captured output serves only as the assertion message.
		String out = MSeedFiles.run(dir, "DRIVER: main returned", "kmi.utilities.DialogDriver", fix.getParent(), "--", "kmi.utilities.Etna2Yield");

		List<String> lines = Files.readAllLines(new File(fix.getParent(), "results.txt").toPath());
		assertEquals(out, Arrays.asList("For fixA", "1 passed out of 3 units (33% yield)", "0 passed on another fixture", "----", "",
				"TOTALS:"), lines.subList(0, 6));
		// There is one fixture, so the totals repeat its summary line.
		assertEquals("1 passed out of 3 units (33% yield)", lines.get(10));
		// the causes come in hash order
		assertEquals(new HashSet<String>(Arrays.asList("1 failed due to ABORTED\n    fixA: Aborted early",
				"1 failed due to TEST_GAIN\n    fixA: FAIL low")),
				new HashSet<String>(Arrays.asList(lines.get(6) + "\n" + lines.get(7), lines.get(8) + "\n" + lines.get(9))));
	}
}
