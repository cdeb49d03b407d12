package kmi.tools;

/**
 * Transfer function from an input (stimulus) series to an output (response) series, estimated
 * as the cross spectrum over the input's auto spectrum (Welch, segments of a quarter of the
 * series at most, overlapping by the given fraction), at the spectral lines from 0 Hz up to the
 * corner frequency.
 */
public class TFDataSet
{
  private final Welch    _w;
  private final int      _points;
  private final double[] _gain;
  private final double[] _phase;
  private final double   _gain0;

  /**
   * @param dB 0 gives the gain in dB (20 log10), any other value the plain ratio
   */
  public TFDataSet(double[] input, double[] output, int nScans, int sps, double cornerFreq, double overlap, int dB)
  {
    _w = new Welch(input, output, nScans, sps, Welch.segmentLength(Math.max(1, nScans / 4)), overlap);
    _points = Math.min(_w.paa.length, (int) Math.floor(cornerFreq / _w.df) + 1);
    _gain = new double[_points];
    _phase = new double[_points];
    double sum0 = 0.0;
    int n0 = 0;
    double last = 0.0;
    for (int k = 0; k < _points; k++)
    {
      // 0 Hz holds no estimate once each segment's mean is removed: it takes the first line's
      // gain, with no phase
      int line = (k == 0 && _points > 1) ? 1 : k;
      double re = _w.pabRe[line] / _w.paa[line];
      double im = _w.pabIm[line] / _w.paa[line];
      double gain = Math.hypot(re, im);
      if (k > 0 && _w.freqAt(k) <= cornerFreq / 20.0)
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

  public int tfPoints()
  {
    return _points;
  }

  public double tfFreqStep()
  {
    return _w.df;
  }

  public double tfFreqAt(int i)
  {
    return _w.freqAt(i);
  }

  /** 1/f in seconds; 0 at 0 Hz. */
  public double tfPeriodAt(int i)
  {
    return (i == 0) ? 0.0 : 1.0 / _w.freqAt(i);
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
