package kmi.tools;

/**
 * A series of values with its statistics. A double[] is wrapped as given, so removeMean() works
 * in place on the caller's array; an int[] is copied.
 */
public class DataSet
{
  /** meanType: removeMean() subtracts the plain mean (the DC offset). */
  public static final int REMOVE_DC_MEAN = 0;
  /** meanType: removeMean() subtracts the least-squares straight line (offset and drift). */
  private static final int REMOVE_LSQ_MEAN = 2;

  private final double[] _values;
  private int _meanType = REMOVE_DC_MEAN;

  public DataSet(double[] values)
  {
    _values = values;
  }

  public DataSet(int[] values)
  {
    _values = new double[values.length];
    for (int i = 0; i < values.length; i++)
    {
      _values[i] = values[i];
    }
  }

  /** The first n values of the array (Q8TestFrame's and Q8RackGrader's filled part of a buffer). */
  public DataSet(int[] values, int n)
  {
    this(java.util.Arrays.copyOf(values, n));
  }

  /** The values from index first to index last, both included, copied. */
  public DataSet(double[] values, int first, int last)
  {
    this(java.util.Arrays.copyOfRange(values, first, last + 1));
  }

  public int points()
  {
    return _values.length;
  }

  public double valueAt(int i)
  {
    return _values[i];
  }

  public double[] values()
  {
    return _values;
  }

  public double mean()
  {
    double sum = 0.0;
    for (int i = 0; i < _values.length; i++)
    {
      sum += _values[i];
    }
    return _values.length == 0 ? 0.0 : sum / _values.length;
  }

  /** How removeMean() takes the offset out: REMOVE_DC_MEAN (0) or least squares (2). */
  public void meanType(int type)
  {
    _meanType = type;
  }

  public void removeMean()
  {
    int n = _values.length;
    double mean = mean();
    double slope = 0.0;
    // x runs from -(n-1)/2 to (n-1)/2, so the least-squares line passes through the mean
    double xc = (n - 1) / 2.0;
    if (_meanType == REMOVE_LSQ_MEAN && n > 1)
    {
      double sxy = 0.0, sxx = 0.0;
      for (int i = 0; i < n; i++)
      {
        sxy += (i - xc) * (_values[i] - mean);
        sxx += (i - xc) * (i - xc);
      }
      slope = sxy / sxx;
    }
    for (int i = 0; i < n; i++)
    {
      _values[i] -= mean + slope * (i - xc);
    }
  }

  /** Root mean square of the values as they are (remove the mean first for the AC part). */
  public double rms()
  {
    double sum = 0.0;
    for (int i = 0; i < _values.length; i++)
    {
      sum += _values[i] * _values[i];
    }
    return _values.length == 0 ? 0.0 : Math.sqrt(sum / _values.length);
  }

  /** 20 log10(rms / reference): a level below the reference is negative. */
  public double rmsIndB(double reference)
  {
    return 20.0 * Math.log10(rms() / reference);
  }

  public double minPeak()
  {
    double min = Double.MAX_VALUE;
    for (int i = 0; i < _values.length; i++)
    {
      min = Math.min(min, _values[i]);
    }
    return min;
  }

  public double maxPeak()
  {
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < _values.length; i++)
    {
      max = Math.max(max, _values[i]);
    }
    return max;
  }
}
