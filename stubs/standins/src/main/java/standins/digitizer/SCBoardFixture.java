package standins.digitizer;

import java.io.*;
import java.util.Locale;

/**
 * Stand-in for the Q8 supercapacitor (SC) board test fixture (a device) that Q8SCBoardTester talks
 * to over a serial port at 115200 baud. Commands: 'd' discharge on, 'c' discharge off (charge),
 * '3' the capacitor stack voltage, '0' VDDL, '4' VCAP_BOT, 'g' program and ping the GPS engine,
 * 'x' read the accelerometer ("ACCEL:" then the three axes' high bytes as raw bytes, comma-separated,
 * then ",0,0"; each a value 0-255 other than CR, LF, ',' and ':'). Voltages are six space-separated
 * tokens ending in the value with a V, e.g. "VCAP + = 3.310 V 3.310V". The capacitor stack charges
 * and discharges exponentially from its state; VDDL, VCAP_BOT, the GPS and the accelerometer follow the board state.
 * Start: SCBoardFixture PTY
 */
public class SCBoardFixture
{
  public double vddl = 3.30, vcapFull = 2.60, chargeTau = 20.0, dischargeTau = 1.0;
  public double vcap = 2.0, vcapBotOn = 0.05, vcapBotOff = 0.4;
  public boolean discharging, gpsFitted = true;
  public int[] accel = {20, 241, 61};
  private long lastMs = System.currentTimeMillis();

  public static void main(String[] args) throws IOException
  {
    System.out.println("SC board fixture on " + args[0]);
    new SCBoardFixture().serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
  }

  synchronized void advance()
  {
    long now = System.currentTimeMillis();
    double dt = (now - lastMs) / 1000.0;
    lastMs = now;
    if (discharging)
      vcap *= Math.exp(-dt / dischargeTau);
    else
      vcap = vcapFull - (vcapFull - vcap) * Math.exp(-dt / chargeTau);
  }

  static String volts(String name, double v)
  {
    String s = String.format(Locale.US, "%.3f", v);
    return name + " = " + s + " V " + s + "V";
  }

  public synchronized String answer(char c)
  {
    advance();
    switch (c)
    {
      case 'd': discharging = true; return "Discharge ON";
      case 'c': discharging = false; return "Discharge OFF";
      case '3': return volts("VCAP +", vcap);
      case '0': return volts("VDDL +", vddl);
      case '4': return volts("VCAP BOT", discharging ? vcapBotOn : vcapBotOff);
      case 'g': return "GPS " + (gpsFitted ? "True" : "False");
      case 'x': return "ACCEL:" + (char) accel[0] + "," + (char) accel[1] + "," + (char) accel[2] + ",0,0";
      default: return null;
    }
  }

  public void serve(InputStream in, OutputStream out) throws IOException
  {
    int c;
    while ((c = in.read()) != -1)
    {
      String a = answer((char) c);
      if (a == null)
        continue;
      out.write((a + "\r\n").getBytes("ISO-8859-1"));
      out.flush();
    }
  }
}
