/*
 * Stand-in (not product code): the LBB (lab breakout box) of the Pebble bench, a device PConfig
 * talks to over a serial port (8N1, 115200): a command line ended by CR is echoed in upper case,
 * then its answer lines, then PASS or FAIL and a '>' prompt.
 *   BITINIT                  all relays off
 *   I2CBITS A B C D          the relay bytes: A mass position relays (bits 3-5 MPOS1-3), B the
 *                            channel drive (bits 3-5 Ch1-3) and bits 6-7 the sensor control load
 *                            relays, C the source (bit 1 DAC, 2 minus, 3 high level, 4 reference,
 *                            6 mass position step, 7 DAC load), D the loads (bits 3-6, 0 = loaded)
 *   BITSOUT PORT BIT VALUE   output lines; 5.0 drives both inputs of a channel (common mode)
 *   ADCVAL N                 N 8-11: sensor control line PR0-PR3 as seen here, "SENAB.B.PR1=3.3000"
 * It is wired to a Pebble (RecorderUnit.pebble), which reads what the relays drive and whose
 * sensor control outputs it measures. Start: PebbleLBB PTY (one end of a socat pty pair).
 */
package standins.unit;

import java.io.*;
import java.util.*;

public class PebbleLBB
{
  public final Pebble pebble;
  public final int[] i2c = new int[4];
  public final Map<String, Integer> bitsOut = new HashMap<String, Integer>();
  /** reference levels, mass position step (V), its reference's noise (uV rms), loads (ohm) */
  public double highRefV = 10.0, lowRefV = 1.0, mposStepV = 5.0, refNoiseUV = 20.0;
  public double dacLoadOhm = 1000.0, scbLoadOhm = 4700.0;
  public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

  /** The LBB wired to pebble's inputs. */
  public PebbleLBB(Pebble pebble)
  {
    this.pebble = pebble;
    pebble.lbb = this;
  }

  public static void main(String[] args) throws IOException
  {
    PebbleLBB l = new PebbleLBB(new Pebble());
    System.out.println("Pebble LBB on " + args[0]);
    l.serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
  }

  public void serve(InputStream in, OutputStream out) throws IOException
  {
    StringBuilder line = new StringBuilder();
    int c;
    while((c = in.read()) != -1)
    {
      if(c != '\r' && c != '\n')
      {
        line.append((char)c);
        continue;
      }
      String cmd = line.toString().trim();
      line.setLength(0);
      StringBuilder reply = new StringBuilder();
      if(cmd.length() > 0)
      {
        log.add(cmd);
        List<String> lines = new ArrayList<String>();
        String err = command(cmd, lines);
        reply.append(cmd.toUpperCase()).append("\r\n");
        for(String l : lines) reply.append(l).append("\r\n");
        reply.append(err == null ? "PASS" : "FAIL " + err).append("\r\n");
      }
      reply.append(">");
      out.write(reply.toString().getBytes("US-ASCII"));
      out.flush();
    }
  }

  boolean commonMode()
  {
    return Integer.valueOf(1).equals(bitsOut.get("5.0"));
  }

  synchronized String command(String cmd, List<String> out)
  {
    String[] t = cmd.split("\\s+");
    String op = t[0].toUpperCase();
    try
    {
      if(op.equals("BITINIT"))
      {
        Arrays.fill(i2c, 0);
        bitsOut.clear();
      }
      else if(op.equals("I2CBITS"))
        for(int i = 0; i < 4; i++) i2c[i] = Integer.parseInt(t[i + 1]);
      else if(op.equals("BITSOUT"))
        bitsOut.put(Integer.parseInt(t[1]) + "." + Integer.parseInt(t[2]), Integer.parseInt(t[3]));
      else if(op.equals("ADCVAL"))
      {
        int p = Integer.parseInt(t[1]) - 8;
        if(p < 0 || p > 3) return "bad channel";
        // line PRp carries sensor control output (p + 3) % 4; its load relay is bit p + 3 of D
        boolean loaded = (i2c[1] & 0xc0) != 0 && (i2c[3] & (1 << (p + 3))) == 0;
        out.add("SENAB.B.PR" + p + "=" + Pebble.v(pebble.scbLine((p + 3) % 4, loaded, scbLoadOhm)));
      }
      else return "unknown command";
    }
    catch(RuntimeException e)
    {
      return "bad arguments";
    }
    return null;
  }
}
