package kmi.tools;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Natural frequency and damping of a force-balance sensor from its step response record (SRT).
 * After the step (the largest jump between samples) a second-order sensor's samples obey
 * y[n] = a1 y[n-1] + a2 y[n-2] + c; a1 and a2 are fitted by least squares over the next half
 * second, and the poles z of z^2 - a1 z - a2 give s = ln(z) * sps, from which
 * wn^2 = s1 s2 and 2 zeta wn = -(s1 + s2).
 */
public class FBANFDAMPDataSet
{
  private double _freq = Double.NaN;
  private double _damping = Double.NaN;
  private double _sensitivity = 1.0;

  public FBANFDAMPDataSet(double[] data, int nScans, int sps)
  {
    int step = 1;
    for (int i = 2; i < nScans; i++)
    {
      if (Math.abs(data[i] - data[i - 1]) > Math.abs(data[step] - data[step - 1]))
      {
        step = i;
      }
    }
    int from = step + 2;
    int to = Math.min(nScans, from + Math.max(sps / 2, 8));
    if (to - from < 3)
    {
      return;
    }
    double[][] rows = new double[to - from][];
    double[] y = new double[to - from];
    for (int i = from; i < to; i++)
    {
      rows[i - from] = new double[] { data[i - 1], data[i - 2], 1.0 };
      y[i - from] = data[i];
    }
    double[] x;
    try
    {
      x = new QRDecomposition(new Array2DRowRealMatrix(rows, false)).getSolver().solve(new ArrayRealVector(y, false)).toArray();
    }
    catch (SingularMatrixException e)
    {
      return;
    }
    Complex root = new Complex(x[0] * x[0] + 4.0 * x[1]).sqrt();
    Complex s1 = root.add(x[0]).divide(2.0).log().multiply(sps);
    Complex s2 = root.negate().add(x[0]).divide(2.0).log().multiply(sps);
    double wn = Math.sqrt(s1.multiply(s2).getReal());
    _freq = wn / (2.0 * Math.PI);
    _damping = -s1.add(s2).getReal() / (2.0 * wn);
  }

  /** Counts per unit of the record; the frequency and damping don't depend on it. */
  public void sensitivity(double countsPerUnit)
  {
    _sensitivity = countsPerUnit;
  }

  /** Natural frequency in Hz (NaN if the record holds no step). */
  public double SRTFreq()
  {
    return _freq;
  }

  /** Damping as a fraction of critical (NaN if the record holds no step). */
  public double SRTDamping()
  {
    return _damping;
  }
}
