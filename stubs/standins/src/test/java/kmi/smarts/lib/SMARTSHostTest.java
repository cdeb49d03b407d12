package kmi.smarts.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import kmi.tools.Parameters;

import org.junit.After;
import org.junit.Test;

public class SMARTSHostTest {
	/** Keeps what the trigger module publishes. */
	public static class Collector extends SMARTSModule {
		static Vector _got = new Vector();

		protected void onArrival( String source, SMARTSData data) {
			_got.add(data);
		}

		public String getCategory() {
			return "Test";
		}
	}

	private static String file( String text) throws Exception {
		File f = File.createTempFile("module", ".cfg");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	@After
	public void shutdown() {
		SMARTSHost.shutdown();
	}

	@Test
	public void triggerModuleTakesConfigDataAndBroadcasts() throws Exception {
		String hw = file("NChannels=1\n");
		SMARTSHost.createModule("kmi.smarts.lib.ThresholdTriggerModule", "Trig",
			file("Sources=dig1.1\nThreshold=100\nTriggerVotes=3\n"), hw);
		SMARTSHost.createModule("kmi.smarts.lib.SMARTSHostTest$Collector", "Out", file("Sources=Trig\n"), hw);
		SMARTSHost.initModules();

		// Data of another channel don't reach the trigger.
		SMARTSHost.deliver("dig1.2", new SMARTSData(new int[] { 500 }, 0L, 100, 2, "dig1"));
		assertEquals(0, Collector._got.size());

		SMARTSHost.deliver("dig1.1", new SMARTSData(new int[] { 0, 500, 600, 0 }, 1000L, 100, 1, "dig1"));
		assertEquals("3", RuntimeParams.getParams().getValue("dig1.1.TriggerVotes"));
		// A state change is published once: cleared at sample 0, set at 1, cleared at 3.
		assertEquals(3, Collector._got.size());
		SMARTSData on = (SMARTSData)Collector._got.get(1);
		assertTrue(SDManipulator.isTriggered(on));
		assertEquals(1010L, on.getStartTime());
		assertEquals("dig1", on.getDigitizerId());
		assertFalse(SDManipulator.isTriggered((SMARTSData)Collector._got.get(2)));

		// A keyboard trigger broadcast forces the next block triggered.
		Parameters p = new Parameters();
		p.setValue("Argc", "2");
		p.setValue("Argv0", "KBTRI");
		p.setValue("Argv1", "1");
		SMARTSModule.broadcast(p);
		SMARTSHost.deliver("dig1.1", new SMARTSData(new int[] { 0, 0 }, 2000L, 100, 1, "dig1"));
		assertEquals(4, Collector._got.size());
		assertTrue(SDManipulator.isTriggered((SMARTSData)Collector._got.get(3)));
	}
}
