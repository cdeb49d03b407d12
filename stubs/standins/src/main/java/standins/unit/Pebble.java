/*
 * Stand-in (not product code): the analog front end and timing of a Pebble unit, part of
 * RecorderUnit, for the Pebble bench program PConfig. The unit's console (9900, 9991) hands it
 *   pblvrng [RANGE]       input range in volts ("VRANGE=20.0"); a new range restarts acquisition
 *   pblpubl               "PUBLISHING=TRUE", FALSE for restartMs after a range change
 *   pbltq                 time quality, "TQ=100"
 *   pblchl SECS           each channel's mean in volts, "Ch1: 9.999821"
 *   pbldac 0..65535|off   the calibration DAC (0 is minus, 65535 plus full scale)
 *   pblscb BITS           the four sensor control outputs
 *   pblmpos               the three mass positions in volts, "MPOS1: 5.000"
 *   noisetest ext SECS .. each channel's dynamic range in dB, "Ch1: 141.4 dB"
 * Every reading follows from this state and from what the bench's LBB (PebbleLBB) wired to the
 * inputs drives; with no LBB the inputs are shorted and the mass positions open.
 */
package standins.unit;

import java.util.*;

public class Pebble
{
  /** The LBB wired to the unit's inputs, or null. */
  public PebbleLBB lbb;
  public String range = "20.0";
  public long restartMs = 2000;
  long _restartEnd;
  public int timeQuality = 100;
  public volatile int scb;
  public String dac = "off";
  public double dacFullScaleV = 10.0, dacOutputOhm = 100.0;
  /** input noise (uV rms) and common mode rejection (dB) of each channel */
  public double[] noiseUV = { 2.0, 2.0, 2.0 };
  public double[] cmrrDB = { 110.0, 110.0, 110.0 };
  /** what an open mass position input reads; the level and output resistance of a sensor control line */
  public double mposOpenV = 0.05, scbHighV = 3.3, scbOutputOhm = 1000.0;

  static String v(double d)
  {
    return String.format(Locale.US, "%.4f", d);
  }

  /** The reply lines of a Pebble command, or null for a command that is not one. */
  public synchronized List<String> command(String line)
  {
    List<String> w = UnitShell.words(line);
    String op = w.get(0);
    List<String> out = new ArrayList<String>();
    if(op.equals("pblvrng"))
    {
      if(w.size() > 1 && !w.get(1).equals(range))
      {
        range = w.get(1);
        _restartEnd = System.currentTimeMillis() + restartMs;
      }
      out.add("VRANGE=" + range);
    }
    else if(op.equals("pblpubl")) out.add("PUBLISHING=" + (System.currentTimeMillis() >= _restartEnd ? "TRUE" : "FALSE"));
    else if(op.equals("pbltq")) out.add("TQ=" + timeQuality);
    else if(op.equals("pbldac"))
    {
      if(w.size() > 1) dac = w.get(1);
      out.add("DAC=" + dac);
    }
    else if(op.equals("pblscb"))
    {
      if(w.size() > 1) scb = Integer.parseInt(w.get(1));
      out.add("SCB=" + scb);
    }
    else if(op.equals("pblchl"))
      for(int k = 0; k < 3; k++)
      {
        double fs = Double.parseDouble(range);
        out.add("Ch" + (k + 1) + ": " + String.format(Locale.US, "%.6f", Math.max(-fs, Math.min(fs, input(k)))));
      }
    else if(op.equals("pblmpos"))
      for(int k = 0; k < 3; k++) out.add("MPOS" + (k + 1) + ": " + v(mpos(k)));
    else if(op.equals("noisetest"))
      for(int k = 0; k < 3; k++)
      {
        double ref = lbb != null && driven(k) ? lbb.refNoiseUV : 0.0;
        double noise = Math.sqrt(noiseUV[k] * noiseUV[k] + ref * ref) * 1e-6;
        out.add("Ch" + (k + 1) + ": " + String.format(Locale.US, "%.1f", 20 * Math.log10(Double.parseDouble(range) / Math.sqrt(2) / noise)) + " dB");
      }
    else return null;
    return out;
  }

  boolean driven(int k)
  {
    return (lbb.i2c[1] & (8 << k)) != 0;
  }

  /** The DAC output in volts, unloaded. */
  double dacVolts()
  {
    if(dac.equals("off")) return 0.0;
    return (Integer.parseInt(dac) / 65535.0 * 2 - 1) * dacFullScaleV;
  }

  /** The differential voltage at channel k: the LBB's reference or the DAC, when it drives k. */
  double input(int k)
  {
    if(lbb == null) return 0.0;
    synchronized(lbb)
    {
      if(!driven(k)) return 0.0;
      int f = lbb.i2c[2];
      double v = 0.0;
      if((f & 16) != 0) v = (f & 8) != 0 ? lbb.highRefV : lbb.lowRefV;
      else if((f & 2) != 0) v = dacVolts() * ((f & 128) != 0 ? lbb.dacLoadOhm / (lbb.dacLoadOhm + dacOutputOhm) : 1.0);
      if((f & 4) != 0) v = -v;
      // driven on both inputs at once, only what the channel fails to reject remains
      if(lbb.commonMode()) v = v / Math.pow(10, cmrrDB[k] / 20);
      return v;
    }
  }

  /** Mass position k: open, shorted, or stepped plus or minus by the LBB. */
  double mpos(int k)
  {
    if(lbb == null) return mposOpenV;
    synchronized(lbb)
    {
      if((lbb.i2c[0] & (8 << k)) == 0) return mposOpenV;
      int f = lbb.i2c[2];
      if((f & 64) == 0) return 0.0;
      return (f & 4) != 0 ? -lbb.mposStepV : lbb.mposStepV;
    }
  }

  /** Sensor control line sn as the LBB sees it, loaded by its resistor or not. */
  double scbLine(int sn, boolean loaded, double loadOhm)
  {
    if((scb & (1 << sn)) == 0) return 0.0;
    return loaded ? scbHighV * loadOhm / (loadOhm + scbOutputOhm) : scbHighV;
  }
}
