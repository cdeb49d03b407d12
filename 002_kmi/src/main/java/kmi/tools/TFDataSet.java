package kmi.tools;

import org.apache.commons.math3.complex.Complex;

/**
 * Transfer function from an input (stimulus) series to an output (response) series that start
 * at rest from the series' start, such as a step and its response: the transform of the output's
 * sample-to-sample differences over that of the input's, one transform of the whole series (zero
 * padded to a power of two), at the spectral lines from 0 Hz up to the corner frequency.
 */
public class TFDataSet
{
  private final double   _df;
  private final int      _points;
  private final double[] _gain;
  private final double[] _phase;
  private final double   _gain0;

  /**
   * @param overlap not used: the whole series is one transform
   * @param dB 0 gives the gain in dB (20 log10), any other value the plain ratio
   */
  public TFDataSet(double[] input, double[] output, int nScans, int sps, double cornerFreq, double overlap, int dB)
  {
    int nfft = 1;
    while (nfft < nScans)
    {
      nfft *= 2;
    }
    Complex[] fa = Welch.fft(differences(input, nScans, nfft));
    Complex[] fb = Welch.fft(differences(output, nScans, nfft));
    _df = (double) sps / nfft;
    _points = Math.min(nfft / 2 + 1, (int) Math.floor(cornerFreq / _df) + 1);
    _gain = new double[_points];
    _phase = new double[_points];
    double sum0 = 0.0;
    int n0 = 0;
    double last = 0.0;
    for (int k = 0; k < _points; k++)
    {
      Complex tf = fb[k].divide(fa[k]);
      double re = tf.getReal();
      double im = tf.getImaginary();
      double gain = Math.hypot(re, im);
      if (k > 0 && tfFreqAt(k) <= cornerFreq / 20.0)
      {
        sum0 += gain;
        n0++;
      }
      _gain[k] = (dB == 0) ? 20.0 * Math.log10(gain) : gain;
      // phase in degrees, unwrapped along the frequency axis
      double phase = (k == 0) ? 0.0 : Math.toDegrees(Math.atan2(im, re));
      while (k > 0 && phase - last > 180.0)
      {
        phase -= 360.0;
      }
      while (k > 0 && phase - last < -180.0)
      {
        phase += 360.0;
      }
      _phase[k] = phase;
      last = phase;
    }
    _gain0 = (n0 > 0) ? sum0 / n0 : Double.NaN;
  }

  /** x[i] - x[i-1] for the first n samples (0 at the first), zero padded to nfft. */
  private static double[] differences(double[] x, int n, int nfft)
  {
    double[] d = new double[nfft];
    for (int i = 1; i < n; i++)
    {
      d[i] = x[i] - x[i - 1];
    }
    return d;
  }

  public int tfPoints()
  {
    return _points;
  }

  public double tfFreqStep()
  {
    return _df;
  }

  public double tfFreqAt(int i)
  {
    return i * _df;
  }

  /** 1/f in seconds; 0 at 0 Hz. */
  public double tfPeriodAt(int i)
  {
    return (i == 0) ? 0.0 : 1.0 / tfFreqAt(i);
  }

  public double[] gain_factor()
  {
    return _gain;
  }

  public double[] phase_factor()
  {
    return _phase;
  }

  /** The plain gain averaged over the lines above 0 Hz up to a twentieth of the corner. */
  public double gain_factor0()
  {
    return _gain0;
  }
}
