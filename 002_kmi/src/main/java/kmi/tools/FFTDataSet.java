package kmi.tools;

import org.apache.commons.math3.complex.Complex;

/**
 * Amplitude spectrum of a series: the series is zero-padded to a power of two, and a sine of
 * amplitude A on a bin reads A (divided by the sensitivity, the counts per unit).
 */
public class FFTDataSet
{
  private final double[] _amplitude;
  private final double   _df;
  private double _sensitivity = 1.0;

  public FFTDataSet(double[] data, int sps)
  {
    int nfft = 1;
    while (nfft < data.length)
    {
      nfft *= 2;
    }
    double[] x = new double[nfft];
    System.arraycopy(data, 0, x, 0, data.length);
    Complex[] f = Welch.fft(x);
    _amplitude = new double[nfft / 2 + 1];
    for (int k = 0; k < _amplitude.length; k++)
    {
      _amplitude[k] = ((k == 0) ? 1.0 : 2.0) * f[k].abs() / Math.max(1, data.length);
    }
    _df = (double) sps / nfft;
  }

  /** Counts per unit: the values are divided by it. */
  public void sensitivity(int countsPerUnit)
  {
    _sensitivity = countsPerUnit;
  }

  public int fftPoints()
  {
    return _amplitude.length;
  }

  public double fftFreqAt(int i)
  {
    return i * _df;
  }

  public double fftValueAt(int i)
  {
    return _amplitude[i] / _sensitivity;
  }
}
