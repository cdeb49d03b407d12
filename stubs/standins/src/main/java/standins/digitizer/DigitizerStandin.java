package standins.digitizer;

import java.io.*;
import java.net.*;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.*;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.*;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.scp.server.ScpCommandFactory;

/**
 * Stand-in for a Q8 digitizer unit (a device that can't be had here). One unit listens on one
 * 127.0.0.0/8 address: the data port 7332 (connect probe; a DATA line streams the sensor channels), the LBB (lab breakout box) text commands
 * on 18801, the WS status socket on 18821, the FE port on 18811 and SSH/SCP on 22 (Apache sshd) for
 * the shell commands the test programs send through plink and SCPCom. Its file system is a folder
 * (SCP and ls/cat/echo/touch work inside it); serial number, tag, test phase, USB power, ranges,
 * relays and sensor power are state, and every measured value is computed from that state.
 * Start: DigitizerStandin ADDR ROOTDIR [SERIALNO [TAG]] (its LBB's serial is 5 then SERIALNO)
 * (after TAG, cycled=yyyy-MM-ddTHH:mm/MINUTES or continuous=...: data it recorded then, see record)
 */
public class DigitizerStandin
{
  public final String addr;
  public final File root;
  public String serialNo;
  public String tag;
  public String testPhase = "bench";
  public boolean usbPower, fsUnlocked, sensA, sensB, isoOut, highRes, highResPending;
  public String[] range = {"HIGH1", "HIGH1", "HIGH1", "HIGH1", "HIGH1", "HIGH1", "HIGH1", "HIGH1"};
  String[] rangePending;
  /** I2CBITS bytes and BITSOUT ports as last set. */
  public final int[] i2c = new int[4];
  /** BITSOUT lines by "port.bit" */
  public final Map<String, Integer> bitsOut = new HashMap<>();
  public String lbbSerial = "5180047";
  /** uV per count of channel 7 on the unit's status page (a 7-channel unit is near 3.5) */
  public double ch7BitWeight = 0.0;
  public int timeQuality = 100;
  public boolean antennaFitted = true;
  /** The SD card slot holds a card (test_storage checks the eMMC and the card). */
  public boolean sdCardFitted = true;
  /** When each sensor control line's SENSCTRL pulse ends (ms; lines 0-4 side A, 5-9 side B). */
  public final long[] scUntil = new long[10];
  /** An active sensor control line is driven with scOutV through scOutOhms; the LBB's load on it. */
  public double scOutV = 4.9, scOutOhms = 1200, scLoadOhms = 1000;
  /** The calibrator's step (SENSCAL_STEP_A/B) through calOutOhms; the LBB's load on it. */
  public double calStepV = 10.0, calOutOhms = 10, calLoadOhms = 1000;
  /** Per side: when its calibrator step ends (ms) and its sign. */
  final long[] calUntil = new long[2];
  final int[] calSign = new int[2];
  public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
  private final List<ServerSocket> servers = new ArrayList<>();
  private SshServer sshd;

  public DigitizerStandin(String addr, File root, String serialNo, String tag)
  {
    this.addr = addr;
    this.root = root;
    this.serialNo = serialNo;
    this.tag = tag;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("DigitizerStandin ADDR ROOTDIR [SERIALNO [TAG]]");
      System.exit(2);
    }
    DigitizerStandin d = new DigitizerStandin(args[0], new File(args[1]),
        args.length > 2 ? args[2] : "100001", args.length > 3 ? args[3] : "42");
    d.lbbSerial = "5" + d.serialNo; // each unit's LBB its own serial (and LBB_<SN>.cfg)
    // further arguments cycled=yyyy-MM-ddTHH:mm/MINUTES or continuous=...: data recorded then (GMT)
    java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    iso.setTimeZone(TimeZone.getTimeZone("GMT"));
    for (int i = 4; i < args.length; i++)
    {
      String[] r = args[i].split("[=/]");
      long t = iso.parse(r[1]).getTime();
      d.record(t, t + Long.parseLong(r[2]) * 60000, r[0].equals("cycled"));
    }
    d.start();
    System.out.println("Q8 stand-in on " + args[0]);
    Thread.currentThread().join();
  }

  public void start() throws IOException
  {
    root.mkdirs();
    listen(7332, null);
    listen(18801, "LBB");
    listen(18821, "WS");
    listen(18811, "FE");
    startSsh(22);
    if (dataDir != null)
    {
      Thread t = new Thread(this::record);
      t.setDaemon(true);
      t.start();
    }
  }

  public void stop()
  {
    dataDir = null; // ends the recorder
    for (ServerSocket s : servers)
      try { s.close(); } catch (IOException e) {}
    try { if (sshd != null) sshd.stop(true); } catch (IOException e) {}
    puttyHostKey(null);
  }

  /** Stops the SSH service alone: a unit whose data port answers but whose SSH server is down. */
  public void stopSsh() throws IOException
  {
    if (sshd != null) sshd.stop(true);
  }

  // ---------------------------------------------------------------- text ports

  private void listen(int port, final String kind) throws IOException
  {
    final ServerSocket ss = new ServerSocket();
    ss.setReuseAddress(true);
    ss.bind(new InetSocketAddress(InetAddress.getByName(addr), port));
    servers.add(ss);
    Thread t = new Thread(() -> {
      while (!ss.isClosed())
      {
        try
        {
          final Socket s = ss.accept();
          Thread c = new Thread(() -> serve(s, kind));
          c.setDaemon(true);
          c.start();
        }
        catch (IOException e) {}
      }
    });
    t.setDaemon(true);
    t.start();
  }

  private void serve(Socket s, String kind)
  {
    try (Socket sock = s)
    {
      InputStream in = sock.getInputStream();
      OutputStream out = sock.getOutputStream();
      StringBuilder line = new StringBuilder();
      int c;
      if (kind == null)
      {
        dataPort(in, out);
        return;
      }
      while ((c = in.read()) != -1)
      {
        if (kind == null)
          continue; // data port: connect probe only
        if (c != '\r' && c != '\n')
        {
          line.append((char) c);
          continue;
        }
        String cmd = line.toString().trim();
        line.setLength(0);
        StringBuilder reply = new StringBuilder();
        if (cmd.length() > 0)
        {
          log.add(kind + " " + cmd);
          reply.append(cmd.toUpperCase()).append("\r\n");
          List<String> lines = new ArrayList<>();
          String err = "LBB".equals(kind) ? lbb(cmd, lines) : "WS".equals(kind) ? ws(cmd, lines) : null;
          for (String l : lines)
            reply.append(l).append("\r\n");
          reply.append(err == null ? "PASS" : "FAIL " + err).append("\r\n");
        }
        reply.append(">");
        out.write(reply.toString().getBytes("US-ASCII"));
        out.flush();
        if (cmd.equalsIgnoreCase("APPLYCHANGES") || cmd.equalsIgnoreCase("REBOOT"))
          return; // the unit restarts
      }
    }
    catch (IOException e) {}
  }

  private static String v(double d)
  {
    return String.format(Locale.US, "%.3f", d);
  }

  /** Sensor inputs shorted to ground by the LBB relays (I2CBITS byte 1 bit 6 or 7). */
  boolean inputsShorted()
  {
    return (i2c[1] & 0xc0) != 0;
  }

  synchronized String lbb(String cmd, List<String> out)
  {
    String[] t = cmd.trim().split("\\s+");
    String op = t[0].toUpperCase();
    try
    {
      if (op.equals("BITINIT"))
      {
        Arrays.fill(i2c, 0);
        bitsOut.clear();
      }
      else if (op.equals("I2CBITS"))
      {
        for (int i = 0; i < 4; i++)
          i2c[i] = Integer.parseInt(t[i + 1]);
      }
      else if (op.equals("BITSOUT"))
        bitsOut.put(Integer.parseInt(t[1]) + "." + Integer.parseInt(t[2]), Integer.parseInt(t[3]));
      else if (op.equals("BITSIN"))
      {
        // port 1: bit 6 sensor A power, bit 5 sensor B power (as the bench reads them)
        char[] p1 = "00000000".toCharArray();
        if (sensA) p1[6] = '1';
        if (sensB) p1[5] = '1';
        out.add("P1=" + new String(p1));
      }
      else if (op.equals("LBBSN"))
        out.add("SN=" + lbbSerial);
      else if (op.equals("ADCVAL"))
      {
        int ch = Integer.parseInt(t[1]);
        if (ch < 5 || (ch >= 8 && ch < 13))
        {
          // sensor control lines: a line pulled by its I2C bit reads low, the others 0 V when
          // the sensor power of its side is off, else 4.9 V
          boolean a = ch < 5;
          int bit = a ? ch : ch - 8 + 5;
          boolean pulled = (i2c[3] & (1 << (bit % 8))) == 0 && i2c[1] != 0;
          boolean pw = a ? sensA : sensB;
          // the LBB loads a line active low: line 0 byte 1 bit 6, line 1 bit 7, lines 2-9 byte 3
          // bits 0-7 (the loads are off while byte 1 bits 6 and 7 are both 0)
          boolean load = (i2c[1] & 0xc0) != 0 && (bit < 2 ? (i2c[1] & (64 << bit)) == 0 : (i2c[3] & (1 << (bit - 2))) == 0);
          if (System.currentTimeMillis() < scUntil[bit])
          {
            out.add("SENAB." + (a ? "A" : "B") + ".PR" + (a ? ch : ch - 8) + "="
                + v(load ? scOutV * scLoadOhms / (scLoadOhms + scOutOhms) : scOutV));
            return null;
          }
          out.add("SENAB." + (a ? "A" : "B") + ".PR" + (a ? ch : ch - 8) + "=" + v(pw && !pulled ? 4.9 : 0.0));
        }
        else if (ch == 5) out.add("+RAIL=" + v(sensA || sensB ? 12.1 : 12.3));
        else if (ch == 6) out.add("-RAIL=" + v(sensA || sensB ? -12.1 : -12.3));
        else if (ch == 7) out.add("V3P3P=" + v(3.3));
        else if (ch == 13) out.add("REF2P048=" + v(2.048));
        else if (ch == 14) out.add("X.IO-=" + v(isoOut ? 4.0 : 0.0));
        else if (ch == 15)
          out.add("X.COM=" + v(isoDriven() ? 4.0 : 0.0));
        else return "bad channel";
      }
      else return "unknown command";
    }
    catch (RuntimeException e)
    {
      return "bad arguments";
    }
    return null;
  }

  /** The LBB drives the isolated input (BITSOUT 5 1 1). */
  boolean isoDriven()
  {
    return Integer.valueOf(1).equals(bitsOut.get("5.1"));
  }

  synchronized String ws(String cmd, List<String> out)
  {
    String c = cmd.trim().toUpperCase();
    if (c.startsWith("RANGE,"))
    {
      String[] t = c.split(",");
      rangePending = range.clone();
      for (int i = 0; i < range.length; i++)
        rangePending[i] = t[1 + Math.min(i * (t.length - 1) / range.length, t.length - 2)];
    }
    else if (c.equals("CHECKRANGE"))
      for (int i = 0; i < range.length; i++)
        out.add("CHANNEL" + (i + 1) + "=" + range[i]);
    else if (c.equals("GETHIGHRES"))
      out.add("HIGHRES=" + (highRes ? "ON" : "OFF"));
    else if (c.equals("HIGHRES_ON") || c.equals("HIGHRES_OFF"))
      highResPending = c.endsWith("ON");
    else if (c.equals("APPLYCHANGES"))
    {
      if (rangePending != null) range = rangePending;
      rangePending = null;
      highRes = highResPending;
    }
    else if (c.equals("TIMEQUAL"))
      out.add("TIMEQUAL=" + timeQuality);
    else if (c.startsWith("SENSPWR_"))
    {
      sensA = c.equals("SENSPWR_ON") || c.equals("SENSPWR_AON_BOFF");
      sensB = c.equals("SENSPWR_ON") || c.equals("SENSPWR_AOFF_BON");
    }
    else if (c.equals("GETCURRENTS"))
    {
      out.add("SYSTEM=" + v(95.0 + (sensA ? 30.0 : 0) + (sensB ? 30.0 : 0)));
      out.add("SENSA=" + v(sensA ? 30.0 : 0.2));
      out.add("SENSB=" + v(sensB ? 30.0 : 0.2));
      out.add("ANTENNA=" + v(antennaFitted ? 12.5 : 0.0));
    }
    else if (c.equals("ISOOUTPUT_ON") || c.equals("ISOOUTPUT_OFF"))
      isoOut = c.endsWith("ON");
    else if (c.equals("ISOINPUT"))
      out.add("ISOINPUT=" + (isoDriven() ? 100 : 0));
    else if (c.equals("MASSPOS") && (i2c[0] & 63) != 0)
    {
      // the bench's LBB (Q8Bench, Q8TestFrame) switches the positions of I2CBITS byte 0 to
      // ground (byte 2 = 32) or to a 9 V step (byte 2 bit 6, bit 2 minus); the others float
      for (int i = 0; i < 6; i++)
      {
        double mv = (i2c[0] & (1 << i)) == 0 ? 2.5 : (i2c[2] & 64) == 0 ? 0.0 : (i2c[2] & 4) != 0 ? -9.0 : 9.0;
        out.add("MASSPOS" + (i < 3 ? "A" : "B") + (i % 3 + 1) + "=" + v(mv));
      }
    }
    else if (c.equals("MASSPOS"))
    {
      // mass positions read 0 V while the LBB shorts them (I2CBITS byte 1 bit 7 and a 0 in the
      // matching bit of byte 3), else they float at 2.5 V
      for (int i = 0; i < 6; i++)
      {
        boolean shorted = (i2c[1] & 0x80) != 0 && (i2c[3] & (1 << i)) == 0;
        out.add("MASSPOS" + (i < 3 ? "A" : "B") + (i % 3 + 1) + "=" + v(shorted ? 0.0 : 2.5));
      }
    }
    else if (c.matches("SENSCTRL_[AB],[0-4],\\d+"))
    {
      // drives one sensor control line of side A or B for the given seconds
      String[] t = c.split(",");
      scUntil[(c.charAt(9) == 'A' ? 0 : 5) + Integer.parseInt(t[1])] = System.currentTimeMillis() + 1000L * Integer.parseInt(t[2]);
    }
    else if (c.matches("SENSCAL_STEP_[AB],\\d+,[01],.*"))
    {
      // steps side A's or B's calibrator to + (0) or - (1) calStepV for the given seconds
      String[] t = c.split(",");
      int side = c.charAt(13) == 'A' ? 0 : 1;
      calSign[side] = t[2].equals("0") ? 1 : -1;
      calUntil[side] = System.currentTimeMillis() + 1000L * Integer.parseInt(t[1]);
    }
    else if (c.equals("STOPCAL"))
      Arrays.fill(calUntil, 0);
    else if (c.equals("STOPCAL") || c.startsWith("SENSCAL_") || c.startsWith("SETDAC")
        || c.startsWith("DEBUG") || c.equals("REBOOT"))
    {
    }
    else
      return "unknown command";
    return null;
  }

  /**
   * The LBB on a serial line (the far end of a pty, as its USB serial link): joins the line to
   * this unit's LBB port until either side closes.
   */
  public void lbbSerial(InputStream in, OutputStream out) throws IOException
  {
    try (Socket s = new Socket(addr, 18801))
    {
      InputStream lbbIn = s.getInputStream();
      Thread back = new Thread(() -> {
        try { for (int c; (c = lbbIn.read()) != -1;) { out.write(c); if (lbbIn.available() == 0) out.flush(); } }
        catch (IOException e) {}
      });
      back.setDaemon(true);
      back.start();
      OutputStream lbbOut = s.getOutputStream();
      for (int c; (c = in.read()) != -1;) { lbbOut.write(c); lbbOut.flush(); }
    }
  }

  // ---------------------------------------------------------------- recorded data

  /**
   * Where the unit's data is collected (as Pecos4 keeps it, Q8Dir/Units/SERIAL_1/DATA), null for
   * none: Steim1 MiniSEED records of the channels ELZ, ELN, ELE, EHZ, EHN, EHE (and ECA when
   * ch7BitWeight is set) at sps, a file a minute, written once a second (a block a second, as the
   * bench reads at most 100 blocks past what it needs from a file).
   */
  public File dataDir;
  public int sps = 100;
  /** each channel's gain (1 exact) and offset (V), the noise (counts rms) and CMRR (dB) of all */
  public double[] gain = {1, 1, 1, 1, 1, 1, 1};
  public double[] offsetV = new double[7];
  public double noiseCounts = 0.6, cmrrDB = 100.0;
  /** the LBB's reference voltages (its calibration entry's HighRangeRef and LowRangeRef) */
  public double highRefV = 19.504762, lowRefV = 2.048;
  static final String[] CHANNELS = {"ELZ", "ELN", "ELE", "EHZ", "EHN", "EHE", "ECA"};

  /**
   * The voltage the LBB drives on channel c (I2CBITS byte 1 bit c, channel 7 byte 0 bits 4-7):
   * byte 2 bit 4 the reference, bit 3 the high one, bit 2 minus; BITSOUT 5 0 1 drives both inputs.
   */
  synchronized double inputV(int c)
  {
    boolean driven = c < 6 ? (i2c[1] & (1 << c)) != 0 : (i2c[0] & 240) != 0;
    int side = c < 3 ? 0 : 1;
    if (driven && (i2c[2] & (1 << side)) != 0 && System.currentTimeMillis() < calUntil[side])
    {
      // side A's (byte 2 bit 0) or B's (bit 1) calibrator step, loaded by byte 2 bit 7
      double v = calSign[side] * calStepV;
      return (i2c[2] & 128) != 0 ? v * calLoadOhms / (calLoadOhms + calOutOhms) : v;
    }
    if (!driven || (i2c[2] & 16) == 0)
      return 0.0;
    double v = (i2c[2] & 8) != 0 ? highRefV : lowRefV;
    if ((i2c[2] & 4) != 0)
      v = -v;
    if (Integer.valueOf(1).equals(bitsOut.get("5.0")))
      v /= Math.pow(10, cmrrDB / 20);
    return v;
  }

  /**
   * Channel c in counts: 24 bits over the range's full scale (HIGH1 20 V, HIGH8 and LOW8 2.5 V, LOW64
   * 0.3125 V; channel 7 ch7BitWeight uV a count), plus noise counts rms, clipped to 24 bits.
   */
  synchronized int counts(int c, Random rnd, double noise)
  {
    double vPerCount = c < 6 ? 20.0 / Integer.parseInt(range[c].replaceAll("\\D", "")) / 8388608.0 : ch7BitWeight * 1e-6;
    double n = (inputV(c) * gain[c] + offsetV[c]) / vPerCount + rnd.nextGaussian() * noise;
    return (int) Math.max(-8388608, Math.min(8388607, Math.round(n)));
  }

  private void record()
  {
    Random rnd = new Random(7);
    long period = 1000 / sps;
    long next = System.currentTimeMillis() / 1000 * 1000;
    for (File dir; (dir = dataDir) != null; )
    {
      try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
      int n = (int) ((System.currentTimeMillis() - next) / period);
      int nc = ch7BitWeight > 0 ? 7 : 6;
      int[][] samples = new int[nc][n];
      for (int i = 0; i < n; i++)
        for (int c = 0; c < nc; c++)
          samples[c][i] = counts(c, rnd, noiseCounts);
      dir.mkdirs();
      File f = new File(dir, String.format("%1$tY%1$tm%1$td%1$tH%1$tM.msd", new Date(next)));
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f, true))))
      {
        for (int c = 0; c < nc && n > 0; c++)
        {
          kmi.tools.FileBasedTempDataArray data = new kmi.tools.FileBasedTempDataArray("q8rec", n, n);
          for (int i = 0; i < n; i++)
            data.set(samples[c][i], i);
          kmi.seismic.MiniSeedChannelHolder h = new kmi.seismic.MiniSeedChannelHolder(n, 9, sps);
          h.setNetworkCode("Q8".getBytes());
          h.setStationName(tag.getBytes());
          h.setLocationCode("".getBytes());
          h.setChannelName(CHANNELS[c].getBytes());
          h.loadData(data);
          h.setTime((int) (next / 1000), (short) (next % 1000));
          int records = h.compress_steim1(false);
          for (int i = 0; i < records * h.getDataRecLen() / 4; i++)
            out.writeInt(h.getCompressedData().get(i));
          h.cleanup();
        }
      }
      catch (IOException e)
      {
        System.err.println("recorder: " + e);
      }
      next += n * period;
    }
  }

  // ---------------------------------------------------------------- SSH

  private void startSsh(int port) throws IOException
  {
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost(addr);
    sshd.setPort(port);
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(
        Paths.get(System.getProperty("java.io.tmpdir"), "q8-standin-hostkey.ser"));
    keys.setAlgorithm("RSA");
    keys.setKeySize(2048);
    sshd.setKeyPairProvider(keys);
    sshd.setPasswordAuthenticator((user, pw, session) -> "root".equals(user) && pw != null && pw.length() > 0);
    sshd.setKeyboardInteractiveAuthenticator(null);
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath().toAbsolutePath()));
    ScpCommandFactory scp = new ScpCommandFactory.Builder()
        .withDelegate((channel, command) -> new Shell(command)).build();
    sshd.setCommandFactory(scp);
    sshd.start();
    try
    {
      for (KeyPair kp : keys.loadKeys(null))
        if (kp.getPublic() instanceof RSAPublicKey)
          puttyHostKey((RSAPublicKey) kp.getPublic());
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Records (or with null, removes) this unit's host key in PuTTY's cache, as accepting it once
   * with PuTTY does, so that plink -batch talks to the unit.
   */
  void puttyHostKey(RSAPublicKey key)
  {
    String home = System.getenv("HOME") != null ? System.getenv("HOME") : System.getProperty("user.home");
    File dir = new File(home, ".putty");
    dir.mkdirs();
    File f = new File(dir, "sshhostkeys");
    String name = "rsa2@22:" + addr;
    synchronized (DigitizerStandin.class) // the file lock keeps other programs out, this other units
    {
      try (FileChannel lockCh = FileChannel.open(new File(dir, "sshhostkeys.lock").toPath(),
          StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock l = lockCh.lock())
      {
        List<String> lines = new ArrayList<>();
        if (f.exists())
          for (String s : Files.readAllLines(f.toPath()))
            if (!s.startsWith(name + " "))
              lines.add(s);
        if (key != null)
          lines.add(name + " 0x" + key.getPublicExponent().toString(16) + ",0x" + key.getModulus().toString(16));
        Files.write(f.toPath(), lines);
      }
      catch (IOException e)
      {
        System.err.println("putty host key: " + e);
      }
    }
  }

  File file(String path)
  {
    return new File(root, path.startsWith("/") ? path.substring(1) : path);
  }

  /** The unit's shell, for the commands the programs send. */
  class Shell extends AbstractCommandSupport
  {
    Shell(String command)
    {
      super(command, null);
    }

    public void run()
    {
      StringBuilder out = new StringBuilder();
      int rc = 0;
      for (String part : getCommand().split(";"))
        rc = exec(part.trim(), out);
      try
      {
        getOutputStream().write(out.toString().getBytes("UTF-8"));
        getOutputStream().flush();
      }
      catch (IOException e) {}
      onExit(rc);
    }
  }

  List<String> words(String cmd)
  {
    List<String> w = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    char q = 0;
    boolean any = false;
    for (char c : cmd.toCharArray())
    {
      if (q != 0)
      {
        if (c == q) q = 0;
        else cur.append(c);
      }
      else if (c == '\'' || c == '"') { q = c; any = true; }
      else if (Character.isWhitespace(c))
      {
        if (cur.length() > 0 || any) w.add(cur.toString());
        cur.setLength(0);
        any = false;
      }
      else cur.append(c);
    }
    if (cur.length() > 0 || any) w.add(cur.toString());
    return w;
  }

  synchronized int exec(String cmd, StringBuilder out)
  {
    if (cmd.isEmpty())
      return 0;
    log.add("SSH " + cmd);
    if (cmd.startsWith("wget") && cmd.contains("7330/Q/"))
    {
      // the unit's status page, as text
      out.append("Unit ").append(tag).append(" status\n");
      if (ch7BitWeight > 0)
        out.append("Channel 7 uV per count ").append(ch7BitWeight).append('\n');
      return 0;
    }
    String redirect = null;
    int gt = cmd.indexOf('>');
    if (gt > 0 && cmd.startsWith("echo"))
    {
      redirect = cmd.substring(gt + 1).trim();
      cmd = cmd.substring(0, gt).trim();
    }
    List<String> w = words(cmd);
    String op = w.get(0);
    if (op.matches("[A-Za-z_]+=.*"))
      return 0; // a shell variable
    String name = op.substring(op.lastIndexOf('/') + 1);
    switch (name)
    {
      case "q8bepromutil":
        out.append("ser_no=").append(serialNo).append('\n').append("prop_tag=").append(tag).append('\n');
        return 0;
      case "testphase":
        if (w.size() > 1 && !w.get(1).equals("-NOW"))
          testPhase = w.get(1);
        out.append(testPhase).append('\n');
        return 0;
      case "usbpwr":
        usbPower = w.size() > 1 && w.get(1).equals("on");
        return 0;
      case "fsunlock":
        fsUnlocked = true;
        return 0;
      case "touch":
        try
        {
          for (String f : w.subList(1, w.size()))
          {
            file(f).getParentFile().mkdirs();
            file(f).createNewFile();
          }
        }
        catch (IOException e) { return 1; }
        return 0;
      case "echo":
      {
        boolean n = w.size() > 1 && w.get(1).equals("-n");
        String text = String.join(" ", w.subList(n ? 2 : 1, w.size())).replace("\\n", "\n") + (n ? "" : "\n");
        if (redirect == null) { out.append(text); return 0; }
        try
        {
          file(redirect).getParentFile().mkdirs();
          Files.write(file(redirect).toPath(), text.getBytes("UTF-8"));
        }
        catch (IOException e) { return 1; }
        return 0;
      }
      case "cat":
        try
        {
          for (String f : w.subList(1, w.size()))
            out.append(new String(Files.readAllBytes(file(f).toPath()), "UTF-8"));
        }
        catch (IOException e) { out.append("cat: No such file or directory\n"); return 1; }
        return 0;
      case "ls":
        return ls(w, out);
      case "test_storage":
        out.append("eMMC: OK\n").append(sdCardFitted ? "SD: OK\n" : "SD: no card\n").append(sdCardFitted ? "PASS\n" : "FAIL\n");
        return sdCardFitted ? 0 : 1;
      case "killall": case "kmiex": case "rock":
        return 0;
      case "q8basechk":
      {
        // the base check: the data storage is mounted (its folder is there) and the clock is locked
        boolean sdata = file("/tmp/sysmnt/sdata").isDirectory();
        out.append("sdata ").append(sdata ? "mounted" : "missing").append('\n');
        out.append("time quality ").append(timeQuality).append('\n');
        out.append(sdata && timeQuality >= 80 ? "PASS" : "FAIL").append('\n');
        return 0;
      }
      default:
        out.append("sh: ").append(op).append(": not found\n");
        return 127;
    }
  }

  int ls(List<String> w, StringBuilder out)
  {
    boolean dirOnly = false, longForm = false;
    List<String> paths = new ArrayList<>();
    for (String a : w.subList(1, w.size()))
      if (a.startsWith("-"))
      {
        dirOnly |= a.contains("d");
        longForm |= a.contains("l");
      }
      else paths.add(a);
    if (paths.isEmpty()) paths.add("/");
    int rc = 0;
    for (String p : paths)
    {
      int slash = p.lastIndexOf('/');
      String last = p.substring(slash + 1);
      List<String> shown = new ArrayList<>();
      if (last.contains("*"))
      {
        String dir = slash <= 0 ? "/" : p.substring(0, slash);
        String[] names = file(dir).list();
        String re = last.replace(".", "\\.").replace("*", ".*");
        if (names != null)
          for (String n : names)
            if (n.matches(re))
              shown.add((dir.endsWith("/") ? dir : dir + "/") + n);
        Collections.sort(shown);
      }
      else if (file(p).isDirectory() && !dirOnly)
      {
        String[] names = file(p).list();
        Arrays.sort(names);
        for (String n : names)
          shown.add(n);
        for (int i = 0; i < shown.size(); i++)
          out.append(longForm ? longLine(new File(file(p), shown.get(i)), shown.get(i)) : shown.get(i)).append('\n');
        continue;
      }
      else if (file(p).exists())
        shown.add(p);
      if (shown.isEmpty())
      {
        out.append("ls: ").append(p).append(": No such file or directory\n");
        rc = 1;
      }
      for (String s : shown)
        out.append(longForm ? longLine(file(s), s) : s).append('\n');
    }
    return rc;
  }

  static String longLine(File f, String name)
  {
    return String.format(Locale.US, "%s 1 root root %8d %tb %<te %<tH:%<tM %s", f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--",
        f.length(), new Date(f.lastModified()), name);
  }

  // ---------------------------------------------------------------- recorded data

  /** Degrees C inside the unit (SOH channel VKI, in tenths) */
  public double temperature = 25.0;
  /** Supply volts (SOH channel VEP, in 1/500 V) */
  public double supplyVolts = 12.0;
  /** Noise of the six sensor inputs, counts rms */
  public double adcNoise = 2.0;

  /**
   * Records the unit's channels from start to end (ms GMT, whole minutes) into MiniSEED files of
   * up to an hour, DIR/tmp/sysmnt/sdata/data1/XX-TTTT-yyyyMMddHHmmss (TTTT the tag's last four
   * digits, the time that of the first sample): the sensor channels ELZ ELN ELE EHZ EHN EHE at
   * 100 sps (the input noise, random seeded by the serial number) and at 1 sps VEC (system current
   * in tenths of mA, as GETCURRENTS), VEP (supply, 1/500 V), VEU (5 V rail, 1/500 V), VKI
   * (temperature, tenths of degrees) and LSU (satellites in view: 9 with the antenna fitted, else
   * 0). Cycled, the sensor power is off in the first and on in the second half of each minute;
   * else it stays on.
   */
  public synchronized void record(long start, long end, boolean cycled) throws IOException
  {
    File dir = file("/tmp/sysmnt/sdata/data1");
    dir.mkdirs();
    String[] chans = {"ELZ", "ELN", "ELE", "EHZ", "EHN", "EHE", "VEC", "VEP", "VEU", "VKI", "LSU"};
    Random noise = new Random(serialNo.hashCode() * 31L + start);
    java.text.SimpleDateFormat name = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
    name.setTimeZone(TimeZone.getTimeZone("GMT"));
    String t4 = ("0000" + tag).substring(tag.length());
    for (long t = start; t < end; t = Math.min(end, t - t % 3600000L + 3600000L))
    {
      long next = Math.min(end, t - t % 3600000L + 3600000L);
      try (DataOutputStream f = new DataOutputStream(new BufferedOutputStream(
          new FileOutputStream(new File(dir, "XX-" + t4 + "-" + name.format(new Date(t)))))))
      {
        for (int c = 0; c < chans.length; c++)
        {
          int sps = c < 6 ? 100 : 1;
          int n = (int) ((next - t) / 1000 * sps);
          int[] v = new int[n];
          for (int i = 0; i < n; i++)
          {
            boolean on = !cycled || (t / 1000 + i / sps) % 60 >= 30;
            double[] soh = {(95.0 + (on ? 60.0 : 0)) * 10, supplyVolts * 500, 5.0 * 500, temperature * 10,
                antennaFitted ? 9 : 0};
            v[i] = (int) Math.round(c < 6 ? noise.nextGaussian() * adcNoise : soh[c - 6]);
          }
          writeMseed(f, chans[c], sps, t, v);
        }
      }
    }
  }

  /** One channel's samples as Steim2 records of 512 bytes, with the project's MiniSEED writer. */
  void writeMseed(DataOutputStream f, String chan, int sps, long t, int[] v) throws IOException
  {
    kmi.tools.FileBasedTempDataArray b = new kmi.tools.FileBasedTempDataArray("q8rec", v.length, v.length);
    for (int i = 0; i < v.length; i++)
    {
      b.set(v[i], i);
      b.setClock((byte) 100, i);
    }
    kmi.seismic.MiniSeedChannelHolder h = new kmi.seismic.MiniSeedChannelHolder(v.length, 9, sps);
    h.setStationName(tag.substring(Math.max(0, tag.length() - 5)).getBytes());
    h.setNetworkCode("XX".getBytes());
    h.setLocationCode("".getBytes());
    h.setChannelName(chan.getBytes());
    h.loadData(b);
    h.setTime((int) (t / 1000), (short) (t % 1000));
    int records = h.compress_steim2(false);
    for (int i = 0; i < records * h.getDataRecLen() / 4; i++)
      f.writeInt(h.getCompressedData().get(i));
    h.cleanup();
    b.cleanup();
  }

  // ---------------------------------------------------------------- data port

  /**
   * The data port 7332: a client's line DATA starts the stream of the sensor channels (what Pecos4
   * collects); without it the connection is a connect probe.
   */
  void dataPort(InputStream in, OutputStream out) throws IOException
  {
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) != -1;)
      if (c != '\n')
        line.append((char) c);
      else if (line.toString().trim().equalsIgnoreCase("DATA"))
      {
        log.add("DATA stream");
        dataStream(out);
        return;
      }
      else
        line.setLength(0);
  }

  /**
   * Streams ELZ..EHE (and ECA when ch7BitWeight is set) at 100 sps as Steim2 MiniSEED records of
   * 512 bytes, a record a channel every quarter second, each sample taken from the state of its
   * time, until the unit stops or the client goes.
   */
  void dataStream(OutputStream out) throws IOException
  {
    String[] chans = {"ELZ", "ELN", "ELE", "EHZ", "EHN", "EHE", "ECA"};
    Random noise = new Random(serialNo.hashCode());
    int nc = ch7BitWeight > 0 ? 7 : 6, n = 0;
    int[][] v = new int[nc][100];
    long start = System.currentTimeMillis() / 10 * 10;
    while (!servers.get(0).isClosed())
    {
      try { Thread.sleep(10); } catch (InterruptedException e) { return; }
      for (; start + n * 10L < System.currentTimeMillis() && n < 100; n++)
        for (int c = 0; c < nc; c++)
          v[c][n] = counts(c, noise, adcNoise);
      if (n < 25)
        continue;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int c = 0; c < nc; c++)
        writeMseed(new DataOutputStream(b), chans[c], 100, start, Arrays.copyOf(v[c], n));
      out.write(b.toByteArray());
      out.flush();
      start += n * 10L;
      n = 0;
    }
  }
}
