package kmi.seismic;

/**
 * A cascade of IIR stages on doubles. Each stage runs
 * y[n] = b[0] x[n] + b[1] x[n-1] + ... + a[1] y[n-1] + a[2] y[n-2] + ...
 * (a[0] is not used), and each stage's output is the next stage's input.
 */
public class DblMultiStageIIRImpl
{
  private double[][] _b = new double[0][];
  private double[][] _a = new double[0][];
  private double[][] _x;
  private double[][] _y;
  private double _out = 0.0;

  /** @param stages number of stages; setStages may change it */
  public DblMultiStageIIRImpl(int stages)
  {
    setStages(stages);
  }

  public void setStages(int stages)
  {
    _b = new double[stages][];
    _a = new double[stages][];
    for (int s = 0; s < stages; s++)
    {
      _b[s] = new double[] { 1.0 };
      _a[s] = new double[] { 1.0 };
    }
    reset();
  }

  public void setCoefficients(int stage, double[] b, double[] a)
  {
    _b[stage] = b.clone();
    _a[stage] = a.clone();
    reset();
  }

  /** Clears the filter's memory. */
  public void reset()
  {
    _x = new double[_b.length][];
    _y = new double[_b.length][];
    for (int s = 0; s < _b.length; s++)
    {
      _x[s] = new double[_b[s].length];
      _y[s] = new double[_a[s].length];
    }
    _out = 0.0;
  }

  public void filter(double sample)
  {
    double v = sample;
    for (int s = 0; s < _b.length; s++)
    {
      v = step(_b[s], _a[s], _x[s], _y[s], v);
    }
    _out = v;
  }

  public double filtered()
  {
    return _out;
  }

  /**
   * Fills the memory as though the input had always been at this level: each stage then holds
   * its steady-state output.
   */
  void preset(double level)
  {
    double v = level;
    for (int s = 0; s < _b.length; s++)
    {
      double sb = 0.0, sa = 0.0;
      for (int k = 0; k < _b[s].length; k++)
      {
        sb += _b[s][k];
      }
      for (int k = 1; k < _a[s].length; k++)
      {
        sa += _a[s][k];
      }
      java.util.Arrays.fill(_x[s], v);
      v = (v == 0.0) ? 0.0 : v * sb / (1.0 - sa);
      java.util.Arrays.fill(_y[s], v);
    }
    _out = v;
  }

  /**
   * One sample through one stage: x holds the inputs and y the past outputs, newest first.
   */
  static double step(double[] b, double[] a, double[] x, double[] y, double in)
  {
    System.arraycopy(x, 0, x, 1, x.length - 1);
    x[0] = in;
    double out = 0.0;
    for (int k = 0; k < b.length; k++)
    {
      out += b[k] * x[k];
    }
    for (int k = 1; k < a.length; k++)
    {
      out += a[k] * y[k - 1];
    }
    if (y.length > 1)
    {
      System.arraycopy(y, 0, y, 1, y.length - 1);
    }
    if (y.length > 0)
    {
      y[0] = out;
    }
    return out;
  }
}
