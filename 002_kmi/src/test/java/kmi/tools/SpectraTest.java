/*
 * Checks the FFT, PSD, dual coherence, transfer-function and step-response classes against
 * synthetic inputs whose answers are known in advance. The inputs are sines placed on exact bin
 * frequencies, seeded Gaussian noise, scaled copies of one signal, and an analytic damped step.
 * noise returns the same samples for a given seed, so every assertion is repeatable.
 */
package kmi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class SpectraTest {
	static double[] noise(long seed, int n) {
		Random r = new Random(seed);
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = r.nextGaussian();
		}
		return x;
	}

	@Test
	public void fftPeakOfSine() {
		double[] x = new double[1024];
		for (int i = 0; i < x.length; i++) {
			// At 128 samples per second over 1024 points the bin spacing is 128/1024 = 0.125 Hz;
			// 10 Hz is bin 80, exactly 80 cycles, so there is no leakage.
			x[i] = 3000.0 * Math.sin(2 * Math.PI * 10.0 * i / 128.0);
		}
		FFTDataSet fft = new FFTDataSet(x, 128);
		// A 3000-count amplitude divided by a sensitivity of 1000 gives the peak value 3.0
		// asserted below.
		fft.sensitivity(1000);
		int peak = 0;
		for (int k = 0; k < fft.fftPoints(); k++) {
			if (fft.fftValueAt(k) > fft.fftValueAt(peak)) peak = k;
		}
		// A 1024-point real transform yields 1024/2 + 1 = 513 bins, from 0 up to 64 Hz.
		assertEquals(513, fft.fftPoints());
		assertEquals(10.0, fft.fftFreqAt(peak), 1e-9);
		assertEquals(3.0, fft.fftValueAt(peak), 1e-6);
	}

	@Test
	public void psdOfSineAndNoise() {
		int sps = 100;
		double[] x = noise(1, 100000);
		// white noise of variance 1 spreads evenly over 0..50 Hz: 0.02 per Hz
		PSDDataSet white = new PSDDataSet(x, sps);
		double sum = 0.0;
		// The first and last bins are left out of the average, which divides by psdPoints() - 2 to
		// match.
		for (int k = 1; k < white.psdPoints() - 1; k++) sum += white.psdValueAt(k);
		assertEquals(0.02, sum / (white.psdPoints() - 2), 0.001);
		// 12.5 Hz at 100 sps is exactly 8 samples per cycle, and an amplitude of 10 stands far
		// above the 0.02-per-Hz floor.
		for (int i = 0; i < x.length; i++) x[i] += 10.0 * Math.sin(2 * Math.PI * 12.5 * i / sps);
		PSDDataSet psd = new PSDDataSet(x, sps);
		int peak = 0;
		for (int k = 0; k < psd.psdPoints(); k++) {
			if (psd.psdValueAt(k) > psd.psdValueAt(peak)) peak = k;
		}
		assertEquals(12.5, psd.psdFreqAt(peak), 0.01);
	}

	@Test
	public void coherence() {
		double[] a = noise(2, 40000);
		DualCoherenceDataSet same = new DualCoherenceDataSet(a, a.clone(), a.length, 200);
		same.setStepsPerDecade(20);
		same.run();
		assertEquals(1.0, same.getCorrelation(), 1e-12);
		// Band 0 is centred at 100 Hz, half of 200 sps, and centres fall as the index rises.
		assertEquals(100.0, same.dcBandCenterAt(0), 1e-9);
		assertTrue(same.dcBandCenterAt(1) < same.dcBandCenterAt(0));
		for (int i = 1; i < same.dcSpectrumPoints(); i++) {
			assertEquals(1.0, same.dcCoherenceAt(i), 1e-6);
			assertEquals(same.dcAPSDAt(i), same.dcBPSDAt(i), 1e-9);
			// With B identical to A, dcEqnPSDAt lies more than 100 below BPSD, while for
			// independent noise the two agree within 1.
			assertTrue(same.dcEqnPSDAt(i) < same.dcBPSDAt(i) - 100);
			assertTrue(same.pans.cross[1].sdata[i].ncoeff >= 1);
		}
		DualCoherenceDataSet other = new DualCoherenceDataSet(a, noise(3, 40000), a.length, 200);
		other.setStepsPerDecade(20);
		other.run();
		// A quarter of the way down the band list, away from both ends.
		int mid = other.dcSpectrumPoints() / 4;
		assertTrue(other.dcCoherenceAt(mid) < 0.2);
		assertEquals(other.dcBPSDAt(mid), other.dcEqnPSDAt(mid), 1.0);
	}

	@Test
	public void transferFunctionOfGainTwo() {
		double[] in = noise(4, 20000);
		double[] out = new double[in.length];
		for (int i = 0; i < in.length; i++) out[i] = 2.0 * in[i];
		// The output is exactly twice the input, so every point must read 20·log10(2) ≈ 6.0206 dB
		// with phase 0. The 200.0 caps the last frequency: it is at most 200, and one more step
		// would pass it.
		TFDataSet tf = new TFDataSet(in, out, in.length, 1000, 200.0, 0.63, 0);
		assertEquals(2.0, tf.gain_factor0(), 1e-9);
		assertEquals(0.0, tf.tfFreqAt(0), 0.0);
		assertTrue(tf.tfFreqAt(tf.tfPoints() - 1) <= 200.0);
		assertTrue(tf.tfFreqAt(tf.tfPoints() - 1) + tf.tfFreqStep() > 200.0);
		for (int k = 0; k < tf.tfPoints(); k++) {
			assertEquals(6.0206, tf.gain_factor()[k], 1e-3);
			assertEquals(0.0, tf.phase_factor()[k], 1e-6);
		}
	}

	/** Step response of a 50 Hz sensor damped at 0.7 of critical, step between samples. */
	@Test
	public void naturalFrequencyAndDamping() {
		int sps = 1000;
		double wn = 2 * Math.PI * 50.0, zeta = 0.7, wd = wn * Math.sqrt(1 - zeta * zeta);
		double[] x = new double[2000];
		for (int i = 0; i < x.length; i++) {
			// The step starts at 0.2003 s, between samples 200 and 201, so no sample falls on the
			// edge itself.
			double t = i / (double) sps - 0.2003;
			// An offset of 100 plus a 5000-count second-order step, whose ringing at wd decays at
			// the rate zeta·wn.
			x[i] = 100.0 + ((t < 0) ? 0.0 : 5000.0 * (1 - Math.exp(-zeta * wn * t) / Math.sqrt(1 - zeta * zeta) * Math.sin(wd * t + Math.acos(zeta))));
		}
		FBANFDAMPDataSet fb = new FBANFDAMPDataSet(x, x.length, sps);
		fb.sensitivity(1000.0);
		assertEquals(50.0, fb.SRTFreq(), 0.01);
		assertEquals(0.7, fb.SRTDamping(), 0.001);
	}
}
