package kmi.seismic;

/**
 * A decimating FIR filter on integer samples: out = sum of coeff[k] x[n-k], produced once every
 * decimation input samples.
 */
public class FIRFilterImpl
{
  private final int _settle;
  private double[] _coeff = { 1.0 };
  private int[]    _history = new int[1];
  private int _decimation = 1;
  private int _newest = 0;
  private int _count = 0;
  private int _out = 0;
  private int _sps = 0;

  /** @param settle input samples after a reset before the first output */
  public FIRFilterImpl(int settle)
  {
    _settle = settle;
  }

  public void setCoefficients(double[] coeff, int decimation)
  {
    _coeff = coeff.clone();
    _decimation = Math.max(1, decimation);
    reset();
  }

  /** The input rate; the output rate is sps / decimation. */
  public void setSPS(int sps)
  {
    _sps = sps;
  }

  public void reset()
  {
    _history = new int[_coeff.length];
    _newest = 0;
    _count = 0;
    _out = 0;
  }

  /** Takes the next input sample; true when an output sample is ready in filtered(). */
  public boolean filter(int sample)
  {
    _newest = (_newest + 1) % _history.length;
    _history[_newest] = sample;
    _count++;
    if (_count <= _settle || (_count - 1) % _decimation != 0)
    {
      return false;
    }
    double sum = 0.0;
    for (int k = 0; k < _coeff.length; k++)
    {
      sum += _coeff[k] * _history[(_newest - k + _history.length) % _history.length];
    }
    _out = (int) Math.round(sum);
    return true;
  }

  public int filtered()
  {
    return _out;
  }
}
