package standins.digitizer;

import java.io.*;
import java.util.*;

/**
 * Stand-in for the Q8 power/dust board test fixture (a device) that Q8BETF and Q8TFPowerDust talk
 * to over a serial port at 115200 baud: single-character commands answered with NAME=VALUE lines.
 * Step mode (Q8BETF): '.' identify, 'P'/'p' board power on/off, 'L'/'l' load on/off, '0' rail
 * voltages, '6' rail currents, '7' dust sensor, '5' I2C scan, '4' supply, '1' calibration flag (CAL=Y);
 * each answer ends with RESULT=. Run mode (Q8TFPowerDust): '.' runs all steps and reports them in
 * one go (KVMODE=1 first when the fixture is in maintenance mode). The readings follow the board
 * state: power, load, the supply voltage, the rails' output resistance and the I2C devices fitted.
 * The rails are named by their test points (+7.35, +3P3, +10R2), as Q8TFPowerDust looks them up.
 * Start: PowerBoardFixture PTY [run] (PTY: one end of a socat pty pair).
 */
public class PowerBoardFixture
{
  public boolean runMode, maintenance, powered, loaded;
  public String boardSerial = "PD0001";
  public String calibrated = "Y";
  public double supply = 13.2;
  /** nominal rail voltages (V), output resistance (ohm) and load current (A) */
  public final String[] rails = {"+7.35", "+3P3", "+10R2"};
  public double[] nominal = {7.35, 3.31, 10.2};
  public double[] resistance = {0.08, 0.05, 0.2};
  public double[] load = {0.5, 0.8, 0.25};
  public int[] i2cDevices = {0x20, 0x48, 0x50, 0x68};
  public int dustCounts = 120;

  public PowerBoardFixture(boolean runMode)
  {
    this.runMode = runMode;
  }

  public static void main(String[] args) throws IOException
  {
    PowerBoardFixture f = new PowerBoardFixture(args.length > 1 && args[1].equals("run"));
    System.out.println("power board fixture on " + args[0]);
    f.serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
  }

  public void serve(InputStream in, OutputStream out) throws IOException
  {
    int c;
    while ((c = in.read()) != -1)
    {
      List<String> lines = new ArrayList<>();
      synchronized (this)
      {
        if (runMode && c == '.')
        {
          if (maintenance)
            lines.add("KVMODE=1");
          for (char step : ".P067L067l541p".toCharArray())
            step(step, lines, loaded ? "L" : "");
        }
        else if (!step((char) c, lines, ""))
          continue;
      }
      StringBuilder sb = new StringBuilder();
      for (String l : lines)
        sb.append(l).append("\r\n");
      out.write(sb.toString().getBytes("US-ASCII"));
      out.flush();
    }
  }

  static String v(double d)
  {
    return String.format(Locale.US, "%.3f", d);
  }

  double current(int i)
  {
    return powered ? (loaded ? load[i] : 0.01) : 0.0;
  }

  /** One step's answer lines; false for a character the fixture ignores. */
  boolean step(char c, List<String> out, String suffix)
  {
    switch (c)
    {
      case '.': out.add("SN=" + boardSerial); out.add("FW=1.0"); break;
      case 'P': powered = true; break;
      case 'p': powered = false; loaded = false; break;
      case 'L': loaded = true; break;
      case 'l': loaded = false; break;
      case '0':
        for (int i = 0; i < rails.length; i++)
          out.add(rails[i] + suffix + "=" + v(powered ? Math.min(nominal[i], supply - 0.6) - current(i) * resistance[i] : 0.0));
        break;
      case '6':
        for (int i = 0; i < rails.length; i++)
          out.add("I" + rails[i].substring(1) + suffix + "=" + v(current(i)));
        break;
      case '7': out.add("DUST" + suffix + "=" + (powered ? dustCounts : 0)); break;
      case '5':
        if (powered)
          for (int i = 0; i < i2cDevices.length; i++)
            out.add("I2C" + (i + 1) + "=0x" + Integer.toHexString(i2cDevices[i]));
        break;
      case '4':
      {
        double watts = 0;
        for (int i = 0; i < rails.length; i++)
          watts += nominal[i] * current(i);
        out.add("VIN=" + v(supply));
        out.add("IIN=" + v(0.02 + watts / supply / 0.85));
        break;
      }
      case '1': out.add("CAL=" + calibrated); break;
      default: return false;
    }
    out.add("RESULT" + suffix + "=" + (c == '5' && powered && i2cDevices.length < 4 ? "FAIL" : "OK"));
    return true;
  }
}
