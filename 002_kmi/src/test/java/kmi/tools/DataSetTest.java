/*
 * Checks DataSet's statistics and its two offset-removal modes, then DoubleDouble arithmetic, all
 * against hand-worked values.
 */
package kmi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataSetTest {
	@Test
	public void statistics() {
		DataSet ds = new DataSet(new int[] { 1, 2, 3, 4, 10 });
		assertEquals(5, ds.points());
		assertEquals(4.0, ds.mean(), 1e-12);
		// The squares sum to 1 + 4 + 9 + 16 + 100 = 130, taken over 5 points.
		assertEquals(Math.sqrt(130.0 / 5), ds.rms(), 1e-12);
		assertEquals(1.0, ds.minPeak(), 0.0);
		assertEquals(10.0, ds.maxPeak(), 0.0);
		ds.removeMean();
		// With the mean of 4 removed, the first value of 1 becomes -3.
		assertEquals(-3.0, ds.valueAt(0), 1e-12);
		assertEquals(0.0, ds.mean(), 1e-12);
		// a sine of amplitude 2^23 has an RMS of 2^23/sqrt(2): -3.01 dB re 2^23
		double[] sine = new double[1000];
		for (int i = 0; i < sine.length; i++) {
			sine[i] = 8388608.0 * Math.sin(2 * Math.PI * i / 100.0);
		}
		assertEquals(-3.0103, new DataSet(sine).rmsIndB(8388608.0), 1e-3);
	}

	/** Q8FilterTest's two offset removals: the plain mean, and the least-squares line (type 2). */
	@Test
	public void meanTypes() {
		double[] ramp = new double[101];
		for (int i = 0; i < ramp.length; i++) {
			ramp[i] = 5.0 + 0.5 * i;
		}
		DataSet plain = new DataSet(ramp.clone());
		plain.meanType(DataSet.REMOVE_DC_MEAN);
		plain.removeMean();
		// The ramp runs from 5 to 55 with a mean of 30, so its first value becomes 5 − 30 = -25.
		assertEquals(-25.0, plain.valueAt(0), 1e-9);
		DataSet lsq = new DataSet(ramp);
		lsq.meanType(2);
		lsq.removeMean();
		// The ramp is an exact line, so removing the fitted line leaves zero everywhere.
		assertEquals(0.0, lsq.maxPeak(), 1e-9);
		assertEquals(0.0, lsq.minPeak(), 1e-9);
		// the double[] is worked on in place
		assertEquals(0.0, ramp[100], 1e-9);
	}

	@Test
	public void doubleDouble() {
		// toString gives about 32 significant digits.
		assertEquals("1.4142135623730950488016887242097", new DoubleDouble(2).sqrt().toString());
		assertEquals("0.69314718055994530941723212145818", new DoubleDouble(2).log().toString());
		assertTrue(new DoubleDouble(3).log10().toString().startsWith("0.4771212547196624372950"));
		assertEquals("132", new DoubleDouble(11).mul(new DoubleDouble(12)).toString());
		assertEquals("23", new DoubleDouble(11).add(new DoubleDouble(12)).toString());
		// 3 squared is 9, which must compare greater than 8.
		assertTrue(new DoubleDouble(3).sqr().gt(new DoubleDouble(8)));
	}
}
