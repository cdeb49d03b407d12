package kmi.seismic;

/**
 * An IIR filter on integer samples given as one transfer function
 * H(z) = gain * (num[0] + num[1] z^-1 + ...) / (den[0] + den[1] z^-1 + ...),
 * the form of the band-pass filter files (a gain line, then "den num" per line).
 */
public class IIRFilterImpl1 extends IIRFilterImpl
{
  /** @param settle samples after a reset during which the output stays 0 */
  public IIRFilterImpl1(int settle)
  {
    super(settle);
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
    _stages.setStages(1);
    _stages.setCoefficients(0, b, a);
    _preset = preset;
    _decimation = Math.max(1, decimation);
    reset();
  }
}
