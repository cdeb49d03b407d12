package kmi.tools;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * An extended-precision number (about 32 significant digits) held as the unevaluated sum of two
 * doubles, hi + lo with |lo| <= ulp(hi)/2. Values are immutable: each operation returns a new one.
 */
public class DoubleDouble
{
  private static final DoubleDouble LN2  = new DoubleDouble(0.6931471805599453, 2.3190468138462996e-17);
  private static final DoubleDouble LN10 = new DoubleDouble(2.302585092994046, -2.1707562233822494e-16);
  private static final double SPLIT = 134217729.0; // 2^27 + 1

  private final double _hi;
  private final double _lo;

  public DoubleDouble(double x)
  {
    this(x, 0.0);
  }

  private DoubleDouble(double hi, double lo)
  {
    double s = hi + lo;
    _hi = s;
    _lo = lo - (s - hi);
  }

  public DoubleDouble add(DoubleDouble y)
  {
    // exact sum of the high parts (Knuth), then the low parts added in
    double s = _hi + y._hi;
    double v = s - _hi;
    double e = (_hi - (s - v)) + (y._hi - v);
    return new DoubleDouble(s, e + _lo + y._lo);
  }

  public DoubleDouble mul(DoubleDouble y)
  {
    // exact product of the high parts (Dekker), then the cross terms
    double p = _hi * y._hi;
    double a = SPLIT * _hi, ah = a - (a - _hi), al = _hi - ah;
    double b = SPLIT * y._hi, bh = b - (b - y._hi), bl = y._hi - bh;
    double e = ((ah * bh - p) + ah * bl + al * bh) + al * bl;
    return new DoubleDouble(p, e + _hi * y._lo + _lo * y._hi);
  }

  public DoubleDouble sqr()
  {
    return mul(this);
  }

  public DoubleDouble sqrt()
  {
    if (_hi <= 0.0)
    {
      return new DoubleDouble(Math.sqrt(_hi));
    }
    // one Newton step from the double root doubles its precision
    DoubleDouble y = new DoubleDouble(Math.sqrt(_hi));
    return y.add(add(y.sqr().negate()).mul(new DoubleDouble(0.5 / y._hi)));
  }

  public DoubleDouble log()
  {
    if (_hi <= 0.0)
    {
      return new DoubleDouble(Math.log(_hi));
    }
    // one Newton step on exp(x) = this from the double logarithm: x + this * exp(-x) - 1
    DoubleDouble x = new DoubleDouble(Math.log(_hi));
    return x.add(mul(x.negate().exp())).add(new DoubleDouble(-1.0));
  }

  public DoubleDouble log10()
  {
    return log().div(LN10);
  }

  public boolean gt(DoubleDouble y)
  {
    return _hi > y._hi || (_hi == y._hi && _lo > y._lo);
  }

  public String toString()
  {
    return new BigDecimal(_hi).add(new BigDecimal(_lo)).round(new MathContext(32)).stripTrailingZeros().toPlainString();
  }

  private DoubleDouble negate()
  {
    return new DoubleDouble(-_hi, -_lo);
  }

  private DoubleDouble div(DoubleDouble y)
  {
    // quotient of the high parts, corrected once with the remainder
    DoubleDouble q = new DoubleDouble(_hi / y._hi);
    DoubleDouble r = add(q.mul(y).negate());
    return q.add(new DoubleDouble(r._hi / y._hi));
  }

  private DoubleDouble exp()
  {
    // exp(x) = 2^k exp(r) with r = x - k ln2, exp(r) = (exp(r/1024))^1024 by Taylor series
    double k = Math.rint(_hi / LN2._hi);
    DoubleDouble r = add(LN2.mul(new DoubleDouble(-k))).mul(new DoubleDouble(1.0 / 1024.0));
    DoubleDouble sum = new DoubleDouble(1.0);
    DoubleDouble term = new DoubleDouble(1.0);
    for (int i = 1; i < 12; i++)
    {
      term = term.mul(r).mul(new DoubleDouble(1.0 / i));
      sum = sum.add(term);
    }
    for (int i = 0; i < 10; i++)
    {
      sum = sum.sqr();
    }
    return sum.mul(new DoubleDouble(Math.pow(2.0, k)));
  }
}
