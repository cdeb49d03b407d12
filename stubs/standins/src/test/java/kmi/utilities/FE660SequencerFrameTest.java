package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FE660SequencerFrame runs a sequence against the FE660Simulator (TCP 9980), over TCP and over a
 * serial port (a socat pty joined to the simulator). The frame reads its settings from the
 * working folder, so it runs in a child JVM, started by main below as FE660Sequencer starts it.
 */
public class FE660SequencerFrameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static InstrumentRuns simulator;

	/** The simulator in a child JVM, so that its port is free again after the tests. */
	@BeforeClass
	public static void simulator() throws Exception {
		simulator = new InstrumentRuns(new File(System.getProperty("java.io.tmpdir")), FE660Simulator.class);
		simulator.waitFor("Waiting for connection", 20000);
	}

	@AfterClass
	public static void stopSimulator() {
		simulator.process.destroy();
	}

	String end = "END\n";

	String run(String settings, String... args) throws Exception {
		File dir = tmp.getRoot();
		File seq = new File(dir, "check.q8");
		FileWriter fw = new FileWriter(seq);
		fw.write("; configuration, frequency and one scan of 8 channels\nCA\nOKX 1\nLOG Config $P1\nFR 1\nOK 15360\n"
				+ "CA 1 2\nOK\nP1 C0FF\nOKX 17\nLOG Status $P1\n" + end);
		fw.close();
		fw = new FileWriter(new File(dir, "FE660SequencerConfig.ini"));
		fw.write("LogLink=" + new File(dir, "fe660.log") + "\nSEQFile=" + seq + "\n" + settings);
		fw.close();
		String out = new InstrumentRuns(dir, FE660SequencerFrameTest.class, args).until("Done", 20000);
		assertTrue(out, out.contains("* Sequence ended\nEND\nDone"));
		String log = new String(Files.readAllBytes(new File(dir, "fe660.log").toPath()));
		assertTrue(log, log.contains("L: LOG Config 00D8BFDF") && log.contains("L: LOG Status 0000"));
		return out;
	}

	@Test
	public void sequenceOverTcp() throws Exception {
		run("Interface=0\nIPAddrLink=127.0.0.1\nIPPortLink=9980\n");
	}

	/** An END with a comment after it still ends the sequence. */
	@Test
	public void endWithAComment() throws Exception {
		end = "END ; last line\n";
		run("Interface=0\nIPAddrLink=127.0.0.1\nIPPortLink=9980\n");
	}

	@Test
	public void sequenceOverSerial() throws Exception {
		File pty = InstrumentRuns.ptyName(tmp.getRoot(), "fe");
		InstrumentRuns.socat(tmp.getRoot(), "pty,raw,echo=0,link=" + pty, "tcp:127.0.0.1:9980");
		for (int i = 0; i < 100 && !pty.exists(); i++)
			Thread.sleep(50);
		try {
			run("Interface=1\nCOMPortLink=" + pty + "\n", pty.getPath());
		} finally {
			InstrumentRuns.stopSocat();
		}
	}

	/** In the child JVM: the frame, Start pressed, its status and messages when it stops. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			System.setProperty("gnu.io.rxtx.SerialPorts", args[0]);
		FE660SequencerFrame frame = new FE660SequencerFrame();
		frame.validate();
		frame.setVisible(true);
		frame.startButton_actionPerformed(null);
		for (int i = 0; i < 300 && !FE660SequencerFrame.statusBar.getText().matches("END|EOF|ABORTED"); i++)
			Thread.sleep(50);
		System.out.println(frame.textArea.getText() + FE660SequencerFrame.statusBar.getText() + "\nDone");
		System.exit(0);
	}
}
