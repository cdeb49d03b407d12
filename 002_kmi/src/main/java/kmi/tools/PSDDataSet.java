package kmi.tools;

/**
 * Power spectral density of a series (Welch, segments of a quarter of the series at most, half
 * overlapped), in the series' units squared per Hz.
 */
public class PSDDataSet
{
  private final Welch _psd;

  public PSDDataSet(double[] data, int sps)
  {
    _psd = new Welch(data, null, data.length, sps, Welch.segmentLength(Math.max(1, data.length / 4)), 0.5);
  }

  public int psdPoints()
  {
    return _psd.paa.length;
  }

  public double psdFreqAt(int i)
  {
    return _psd.freqAt(i);
  }

  public double psdValueAt(int i)
  {
    return _psd.paa[i];
  }
}
