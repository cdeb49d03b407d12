package kmi.tools;

/**
 * Two-input coherence analysis: the reference is series A and the unit under test is series B.
 * run() estimates the auto and cross spectra (Welch, segments of an eighth of the series at most,
 * half overlapped) and averages them in bands spaced logarithmically, stepsPerDecade to a decade,
 * with centres falling from the Nyquist frequency (band 0) down to the lowest resolved frequency.
 * Per band: the PSDs of A and B in dB, the magnitude-squared coherence of A and B, and the PSD of
 * the part of B that is not coherent with A ("Eqn", B's own noise), in dB.
 */
public class DualCoherenceDataSet
{
  /** One band of a spectrum: how many spectral lines were averaged, and their mean power. */
  public static class Band
  {
    public int    ncoeff;
    public double value;
  }

  /** A banded spectrum. */
  public static class Spectrum
  {
    public Band[] sdata;
  }

  /** The banded spectra: cross[0] of A, cross[1] of A with B (magnitude), cross[2] of B. */
  public static class Analysis
  {
    public Spectrum[] cross = new Spectrum[3];
  }

  public Analysis pans = null;

  private final double[] _a;
  private final double[] _b;
  private final int      _n;
  private final int      _sps;
  private int      _stepsPerDecade = 10;
  private double[] _center;
  private double[] _coherence;
  private double[] _eqn;

  public DualCoherenceDataSet(double[] seriesA, double[] seriesB, int count, int sps)
  {
    _a = seriesA;
    _b = seriesB;
    _n = count;
    _sps = sps;
  }

  public void setStepsPerDecade(int steps)
  {
    _stepsPerDecade = steps;
  }

  public void run()
  {
    Welch w = new Welch(_a, _b, _n, _sps, Welch.segmentLength(Math.max(1, _n / 8)), 0.5);
    int bands = 1;
    double nyquist = _sps / 2.0;
    while (nyquist * Math.pow(10.0, -(double) bands / _stepsPerDecade) >= w.df)
    {
      bands++;
    }
    _center = new double[bands];
    _coherence = new double[bands];
    _eqn = new double[bands];
    pans = new Analysis();
    for (int s = 0; s < 3; s++)
    {
      pans.cross[s] = new Spectrum();
      pans.cross[s].sdata = new Band[bands];
    }
    double half = Math.pow(10.0, 0.5 / _stepsPerDecade);
    for (int i = 0; i < bands; i++)
    {
      _center[i] = nyquist * Math.pow(10.0, -(double) i / _stepsPerDecade);
      int lo = (int) Math.ceil(_center[i] / half / w.df);
      int hi = Math.min(w.paa.length - 1, (int) Math.ceil(_center[i] * half / w.df) - 1);
      if (hi < lo)
      {
        // a band narrower than the line spacing takes its nearest line
        lo = hi = Math.min(w.paa.length - 1, (int) Math.round(_center[i] / w.df));
      }
      double saa = 0.0, sbb = 0.0, sre = 0.0, sim = 0.0;
      for (int k = lo; k <= hi; k++)
      {
        saa += w.paa[k];
        sbb += w.pbb[k];
        sre += w.pabRe[k];
        sim += w.pabIm[k];
      }
      int count = hi - lo + 1;
      double coh = (saa > 0.0 && sbb > 0.0) ? (sre * sre + sim * sim) / (saa * sbb) : 0.0;
      _coherence[i] = Math.min(1.0, coh);
      // the incoherent part of B, kept above 1e-15 of B so the dB value stays finite
      _eqn[i] = Math.max(1.0 - _coherence[i], 1e-15) * sbb / count;
      double[] values = { saa / count, Math.sqrt(sre * sre + sim * sim) / count, sbb / count };
      for (int s = 0; s < 3; s++)
      {
        Band band = new Band();
        band.ncoeff = count;
        band.value = values[s];
        pans.cross[s].sdata[i] = band;
      }
    }
  }

  public int dcSpectrumPoints()
  {
    return _center.length;
  }

  /** Band centre in Hz; the centres fall with the index. */
  public double dcBandCenterAt(int i)
  {
    return _center[i];
  }

  public double dcAPSDAt(int i)
  {
    return dB(pans.cross[0].sdata[i].value);
  }

  public double dcBPSDAt(int i)
  {
    return dB(pans.cross[2].sdata[i].value);
  }

  public double dcEqnPSDAt(int i)
  {
    return dB(_eqn[i]);
  }

  public double dcCoherenceAt(int i)
  {
    return _coherence[i];
  }

  /** Correlation coefficient of the two series in time (-1 to 1). */
  public double getCorrelation()
  {
    double ma = 0.0, mb = 0.0;
    for (int i = 0; i < _n; i++)
    {
      ma += _a[i];
      mb += _b[i];
    }
    ma /= _n;
    mb /= _n;
    double sab = 0.0, saa = 0.0, sbb = 0.0;
    for (int i = 0; i < _n; i++)
    {
      sab += (_a[i] - ma) * (_b[i] - mb);
      saa += (_a[i] - ma) * (_a[i] - ma);
      sbb += (_b[i] - mb) * (_b[i] - mb);
    }
    return sab / Math.sqrt(saa * sbb);
  }

  private static double dB(double power)
  {
    return 10.0 * Math.log10(power);
  }
}
