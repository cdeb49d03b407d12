package kmi.seismic;

/**
 * An IIR filter on integer samples made of second-order sections. The coefficients come five to
 * a section, {a1, a2, b0, b1, b2}, for
 * y[n] = b0 x[n] + b1 x[n-1] + b2 x[n-2] + a1 y[n-1] + a2 y[n-2].
 */
public class IIRFilterImpl
{
  final DblMultiStageIIRImpl _stages = new DblMultiStageIIRImpl(0);
  private final int _settle;
  /** the input level the filter starts from after a reset (it starts settled there) */
  double _preset = 0.0;
  /** the output follows every _decimation-th input sample */
  int _decimation = 1;
  private int _count = 0;
  private int _out = 0;

  /** @param settle samples after a reset during which the output stays 0 */
  public IIRFilterImpl(int settle)
  {
    _settle = settle;
  }

  /** @param decimation the output follows every decimation-th input sample */
  public void setCoefficients(double[] coeff, int decimation)
  {
    int sections = coeff.length / 5;
    _stages.setStages(sections);
    for (int s = 0; s < sections; s++)
    {
      _stages.setCoefficients(s, new double[] { coeff[5 * s + 2], coeff[5 * s + 3], coeff[5 * s + 4] },
                              new double[] { 1.0, coeff[5 * s], coeff[5 * s + 1] });
    }
    _decimation = Math.max(1, decimation);
    reset();
  }

  public void reset()
  {
    _stages.reset();
    _stages.preset(_preset);
    _count = 0;
    _out = 0;
  }

  public void filter(int sample)
  {
    _stages.filter(sample);
    _count++;
    if (_count > _settle && (_count - 1) % _decimation == 0)
    {
      _out = (int) Math.round(_stages.filtered());
    }
  }

  public int filtered()
  {
    return _out;
  }
}
