package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.XrRelayStandin;

/**
 * Xriotest against the relay board stand-in on a socat pty: typed hex bytes go out, the board's
 * answers are printed.
 */
public class XriotestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sendBytesPrintReplies() throws Exception {
		File dir = tmp.getRoot();
		Process socat = InstrumentRuns.ptyPair(dir, "xr", "brd");
		final XrRelayStandin board = new XrRelayStandin();
		final File brd = new File(dir, "brd");
		new Thread() {
			public void run() {
				try {
					board.serve(new FileInputStream(brd), new FileOutputStream(brd));
				} catch (Exception e) {
				}
			}
		}.start();
		try {
			InstrumentRuns app = new InstrumentRuns(dir, Xriotest.class);
			app.type(new File(dir, "xr") + "\n9600\n2\nfe 21\nfe 28 a5\nfe 18\n");
			String out = app.until("<A5>", 15000);
			assertEquals(0xA5, board.relays);
			assertTrue(out, out.contains("[FE][21]\n<55>\n> [FE][28][A5]\n<55>\n> [FE][18]\n<A5>"));
		} finally {
			socat.destroy();
		}
	}
}
