package kmi.tools;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Welch estimate of the one-sided auto and cross spectral densities of one or two series:
 * segments of nfft samples (a power of two) overlapping by the given fraction, each with its mean
 * removed and a Hann window applied, averaged. Units are the series' units squared per Hz.
 * The spectral classes of this package share it.
 */
class Welch
{
  final int      nfft;
  final double   df;
  final double[] paa;
  final double[] pbb;
  final double[] pabRe;
  final double[] pabIm;

  /** b may be null: then only paa is computed. Only the first n samples are used. */
  Welch(double[] a, double[] b, int n, double sps, int nfft, double overlap)
  {
    this.nfft = nfft;
    df = sps / nfft;
    int bins = nfft / 2 + 1;
    paa = new double[bins];
    pbb = new double[bins];
    pabRe = new double[bins];
    pabIm = new double[bins];

    double[] w = new double[nfft];
    double wss = 0.0;
    for (int i = 0; i < nfft; i++)
    {
      w[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / nfft);
      wss += w[i] * w[i];
    }
    int step = Math.max(1, (int) Math.round(nfft * (1.0 - overlap)));
    int segments = 0;
    for (int start = 0; start + nfft <= n; start += step)
    {
      Complex[] fa = transform(a, start, w);
      Complex[] fb = (b == null) ? null : transform(b, start, w);
      for (int k = 0; k < bins; k++)
      {
        paa[k] += fa[k].abs() * fa[k].abs();
        if (fb != null)
        {
          pbb[k] += fb[k].abs() * fb[k].abs();
          Complex c = fa[k].conjugate().multiply(fb[k]);
          pabRe[k] += c.getReal();
          pabIm[k] += c.getImaginary();
        }
      }
      segments++;
    }
    for (int k = 0; k < bins; k++)
    {
      // one-sided: every bin but DC and Nyquist takes the power of its negative twin
      double scale = ((k == 0 || k == nfft / 2) ? 1.0 : 2.0) / (sps * wss * Math.max(1, segments));
      paa[k] *= scale;
      pbb[k] *= scale;
      pabRe[k] *= scale;
      pabIm[k] *= scale;
    }
  }

  double freqAt(int k)
  {
    return k * df;
  }

  /** The largest power of two not above n (1 for n below 2), at most 65536. */
  static int segmentLength(int n)
  {
    int p = 1;
    while (p * 2 <= n && p < 65536)
    {
      p *= 2;
    }
    return p;
  }

  /** FFT of nfft samples from start, mean removed, times the window w. */
  static Complex[] transform(double[] x, int start, double[] w)
  {
    int nfft = w.length;
    double mean = 0.0;
    for (int i = 0; i < nfft; i++)
    {
      mean += x[start + i];
    }
    mean /= nfft;
    double[] seg = new double[nfft];
    for (int i = 0; i < nfft; i++)
    {
      seg[i] = (x[start + i] - mean) * w[i];
    }
    return fft(seg);
  }

  /** Forward FFT of a series whose length is a power of two. */
  static Complex[] fft(double[] x)
  {
    return new FastFourierTransformer(DftNormalization.STANDARD).transform(x, TransformType.FORWARD);
  }
}
