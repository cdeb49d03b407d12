package kmi.filtergen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kmi.seismic.IIRFilterImpl1;

public class FilterScreenTest {
	/** A designed band-pass run as the batch checkers run their filter file. */
	@Test
	public void bandPassThroughIIRFilterImpl1() {
		int sps = 200;
		double[][] nd = FilterScreen.design(0.5, 4.0, sps);
		IIRFilterImpl1 f = new IIRFilterImpl1(2000);
		f.setCoefficients(nd[0], nd[1], 1.0, 0L, 1);
		double centre = Math.sqrt(0.5 * 4.0);
		int peak = 0;
		for (int i = 0; i < 20000; i++) {
			f.filter(10000 + (int) Math.round(10000 * Math.sin(2 * Math.PI * centre * i / sps)));
			if (i < 2000) {
				assertEquals(0, f.filtered());
			} else if (i > 10000) {
				peak = Math.max(peak, f.filtered());
			}
		}
		// the offset is gone and the centre frequency passes at 0 dB
		assertEquals(10000, peak, 20);
		// a corner passes at -3 dB
		f.reset();
		peak = 0;
		for (int i = 0; i < 20000; i++) {
			f.filter((int) Math.round(10000 * Math.sin(2 * Math.PI * 4.0 * i / sps)));
			if (i > 10000) peak = Math.max(peak, f.filtered());
		}
		assertEquals(7071, peak, 100);
	}
}
