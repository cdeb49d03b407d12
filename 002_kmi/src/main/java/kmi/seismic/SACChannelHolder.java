package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;

/**
 * One channel written as a binary SAC file (big-endian, header version 6): writeHeader() then
 * writeSamples(). Besides the standard fields the header carries, in the user fields: user0 the
 * station S/N, user1 the channel number, user2 the sensor S/N, user3 the sensor's natural
 * frequency, user4 its damping; kuser0 holds the sensor type, kinst the instrument type, kevnm
 * the original file name and scale the channel's bit weight.
 */
public class SACChannelHolder
{
  private static final float UNDEF  = -12345.0f;
  private static final int   NFLOAT = 70;
  private static final int   NINT   = 40;

  private final float[]  _f = new float[NFLOAT];
  private final int[]    _i = new int[NINT];
  private final String[] _k = new String[23];
  private final int _nScans;
  private FileBasedTempDataArray _samples = null;

  public SACChannelHolder(int nScans, int sps)
  {
    _nScans = nScans;
    java.util.Arrays.fill(_f, UNDEF);
    java.util.Arrays.fill(_i, -12345);
    java.util.Arrays.fill(_k, "-12345");
    _f[0] = 1.0f / sps;          // delta
    _f[5] = 0.0f;                // b
    _f[6] = (nScans - 1) * _f[0]; // e
    _i[76 - NFLOAT] = 6;         // nvhdr
    _i[79 - NFLOAT] = nScans;    // npts
    _i[85 - NFLOAT] = 1;         // iftype: time series
    _i[87 - NFLOAT] = 9;         // iztype: reference time is the first sample
    _i[105 - NFLOAT] = 1;        // leven
    _i[107 - NFLOAT] = 1;        // lovrok
    _i[108 - NFLOAT] = 1;        // lcalda
  }

  public void loadData(FileBasedTempDataArray samples)
  {
    _samples = samples;
  }

  public void setStationName(byte[] name)      { _k[0] = new String(name).trim(); }
  public void setNetworkCode(byte[] code)      { _k[20] = new String(code).trim(); }
  public void setChannelName(byte[] name)      { _k[19] = new String(name).trim(); }
  public void setInstrumentType(byte[] type)   { _k[22] = new String(type).trim(); }
  public void setChannelType(byte[] type)      { _k[16] = new String(type).trim(); }
  public void setOrigFileName(byte[] name)     { _k[1] = new String(name).trim(); }
  public void setStationSN(int sn)             { _f[40] = sn; }
  public void setChannelNumber(int ch)         { _f[41] = ch; }
  public void setChannelSN(int sn)             { _f[42] = sn; }
  public void setChannelNaturalFreq(float f)   { _f[43] = f; }
  public void setChannelDamping(float d)       { _f[44] = d; }
  public void setChannelBitWt(double bitWt)    { _f[3] = (float) bitWt; }
  public void setLatitude(float lat)           { _f[31] = lat; }
  public void setLongitude(float lon)          { _f[32] = lon; }
  /** The site's height in metres (stel); the caller hands the elevation. */
  public void setDepth(int metres)             { _f[33] = metres; }
  public void setAzimuth(int degrees)          { _f[57] = degrees; }
  public void setIncident(int degrees)         { _f[58] = degrees; }
  /** lpspol: non-zero means the components follow the left-hand rule. */
  public void setLeftHandRule(int leftHanded)  { _i[106 - NFLOAT] = (leftHanded != 0) ? 1 : 0; }

  /** Reference (first sample) time: seconds since 1970 (GMT) and milliseconds. */
  public void setTime(int sec, short msec)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTimeInMillis(sec * 1000L + msec);
    _i[0] = c.get(Calendar.YEAR);
    _i[1] = c.get(Calendar.DAY_OF_YEAR);
    _i[2] = c.get(Calendar.HOUR_OF_DAY);
    _i[3] = c.get(Calendar.MINUTE);
    _i[4] = c.get(Calendar.SECOND);
    _i[5] = c.get(Calendar.MILLISECOND);
  }

  /** The 632-byte header; depmin, depmax and depmen come from the loaded samples. */
  public void writeHeader(DataOutputStream out) throws IOException
  {
    if (_samples != null && _nScans > 0)
    {
      double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0.0;
      for (int n = 0; n < _nScans; n++)
      {
        int v = _samples.get(n);
        min = Math.min(min, v);
        max = Math.max(max, v);
        sum += v;
      }
      _f[1] = (float) min;
      _f[2] = (float) max;
      _f[56] = (float) (sum / _nScans);
    }
    for (int n = 0; n < NFLOAT; n++)
    {
      out.writeFloat(_f[n]);
    }
    for (int n = 0; n < NINT; n++)
    {
      out.writeInt(_i[n]);
    }
    for (int n = 0; n < _k.length; n++)
    {
      int len = (n == 1) ? 16 : 8;
      String s = _k[n];
      for (int c = 0; c < len; c++)
      {
        out.writeByte((c < s.length()) ? s.charAt(c) : ' ');
      }
    }
  }

  /** The samples as floats. */
  public void writeSamples(DataOutputStream out) throws IOException
  {
    for (int n = 0; n < _nScans; n++)
    {
      out.writeFloat(_samples.get(n));
    }
  }

  /**
   * "yyyydddhhmmss.ssss.STA.CHAN.sac" (GMT), the channel "chNN" by its number when chanId is
   * empty.
   *
   * @param withFraction include the fraction of the second (".ssss")
   * @param withExtension end with ".sac"
   */
  public static String makeFileName(int sec, int msec, byte[] station, int chNum, byte[] chanId,
                                    boolean withFraction, boolean withExtension)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyyDDDHHmmss");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    String name = f.format(new Date(sec * 1000L));
    if (withFraction)
    {
      name += "." + String.valueOf(10000 + msec * 10).substring(1);
    }
    String chan = new String(chanId).trim();
    name += "." + new String(station).trim() + "." + ((chan.length() > 0) ? chan : "ch" + (chNum < 10 ? "0" : "") + chNum);
    return withExtension ? name + ".sac" : name;
  }
}
