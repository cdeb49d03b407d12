package kmi.seismic;

/**
 * An IIR filter on integer samples given as one transfer function
 * H(z) = gain * (num[0] + num[1] z^-1 + ...) / (den[0] + den[1] z^-1 + ...),
 * the form of the band-pass filter files (a gain line, then "den num" per line).
 */
public class IIRFilterImpl1
{
  private final DblMultiStageIIRImpl _stage = new DblMultiStageIIRImpl(1);
  private final int _settle;
  private long _preset = 0;
  private int _decimation = 1;
  private int _count = 0;
  private int _out = 0;

  /** @param settle samples after a reset during which the output stays 0 */
  public IIRFilterImpl1(int settle)
  {
    _settle = settle;
  }

  /**
   * @param preset the input level the filter starts from after a reset (it starts settled there)
   * @param decimation the output follows every decimation-th input sample
   */
  public void setCoefficients(double[] num, double[] den, double gain, long preset, int decimation)
  {
    double[] b = new double[num.length];
    double[] a = new double[den.length];
    for (int k = 0; k < num.length; k++)
    {
      b[k] = gain * num[k] / den[0];
    }
    a[0] = 1.0;
    for (int k = 1; k < den.length; k++)
    {
      a[k] = -den[k] / den[0];
    }
    _stage.setCoefficients(0, b, a);
    _preset = preset;
    _decimation = Math.max(1, decimation);
    reset();
  }

  public void reset()
  {
    _stage.reset();
    _stage.preset(_preset);
    _count = 0;
    _out = 0;
  }

  public void filter(int sample)
  {
    _stage.filter(sample);
    _count++;
    if (_count > _settle && (_count - 1) % _decimation == 0)
    {
      _out = (int) Math.round(_stage.filtered());
    }
  }

  public int filtered()
  {
    return _out;
  }
}
