package kmi.smarts.lib;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Runs VirtualChannel types 1 to 3 on the same two-channel data and compares each result with a
 * hand-set row.
 */
public class VirtualChannelTest {
	@Test
	public void virtualChannelTypesAsTheTesterDrivesThem() {
		// [channel][row]; channel 1 is a constant offset, which the integrals remove.
		int[][] data = { { 0, 10, -10, 0 }, { 4, 4, 4, 4 } };
		int[][] expected = { { 4, 10, 10, 4 }, { 0, 10, 0, 0 }, { 0, 10, 10, 10 } };
		for (int type = 1; type <= 3; type++) {
			VirtualChannel vc = new VirtualChannel(type, true);
			vc.setTestDataArray(data);
			vc.doCalcs();
			assertArrayEquals("type " + type, expected[type - 1], vc.getTestData());
		}
	}
}
