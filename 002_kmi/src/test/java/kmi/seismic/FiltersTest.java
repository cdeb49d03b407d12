/*
 * Checks three filter implementations against hand-worked outputs. A two-stage IIR cascade gets an
 * impulse, a three-section IIR gets a constant, and a four-tap FIR that decimates by 2 gets a
 * ramp.
 */
package kmi.seismic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FiltersTest {
	/** Q8FilterTest's form: y = sum b x + a1 y[n-1] + ..., stages in cascade. */
	@Test
	public void multiStageImpulse() {
		DblMultiStageIIRImpl f = new DblMultiStageIIRImpl(0);
		f.setStages(2);
		f.setCoefficients(0, new double[] { 1.0, 1.0 }, new double[] { 1.0, 0.5 });
		f.setCoefficients(1, new double[] { 2.0 }, new double[] { 1.0 });
		f.reset();
		// Stage 0 outputs 1 first, then 1 + 0.5·1 = 1.5, then 0.75, then 0.375, with the second
		// array's 0.5 acting on the previous output. Stage 1 doubles each of these.
		double[] expect = { 2.0, 3.0, 1.5, 0.75 };
		for (int i = 0; i < expect.length; i++) {
			f.filter(i == 0 ? 1.0 : 0.0);
			assertEquals(expect[i], f.filtered(), 1e-12);
		}
		// reset clears the stored history, so a zero input gives exactly zero.
		f.reset();
		f.filter(0.0);
		assertEquals(0.0, f.filtered(), 0.0);
	}

	/** PebbleFilter's noise filter: three high-pass sections take out the offset. */
	@Test
	public void pebbleNoiseFilterRemovesOffset() {
		// The fifteen values are three groups of five, one per section.
		double[] nt = {
			1.9916448784060770, -0.9916635779663920,   0.9958271139767020,
			-1.9916542279534040,  0.9958271139767020,   1.9938717712648210,
			-0.9938904917798936,  0.9969405657611787,  -1.9938811315223570,
			0.9969405657611787,  1.9977406687103210,  -0.9977594255469739,
			0.9988750235643237, -1.9977500471286470,   0.9988750235643237 };
		IIRFilterImpl f = new IIRFilterImpl(0);
		f.setCoefficients(nt, 1);
		f.filter(100000);
		// The first output is the input scaled by the third value of each group.
		assertEquals(100000 * 0.9958271139767020 * 0.9969405657611787 * 0.9988750235643237, f.filtered(), 1.0);
		for (int i = 0; i < 20000; i++) {
			f.filter(100000);
		}
		// After 20000 more samples of the same constant, the output must have settled within 100
		// of zero.
		assertEquals(0, f.filtered(), 100);
	}

	/** PebbleFilter's decimating stages: an output every second input, the mean of the last four. */
	@Test
	public void firDecimates() {
		FIRFilterImpl f = new FIRFilterImpl(0);
		// The filter has four taps of 0.25 and emits on every second input. The outputs are 4/4 =
		// 1, then (4+8+12)/4 = 6, then (8+12+16+20)/4 = 14. filter returns true only on the inputs
		// that produce an output.
		f.setCoefficients(new double[] { 0.25, 0.25, 0.25, 0.25 }, 2);
		f.setSPS(100);
		f.reset();
		assertTrue(f.filter(4));
		assertEquals(1, f.filtered());
		assertFalse(f.filter(8));
		assertTrue(f.filter(12));
		assertEquals(6, f.filtered());
		assertFalse(f.filter(16));
		assertTrue(f.filter(20));
		assertEquals(14, f.filtered());
	}
}
