package standins.unit;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.*;

/**
 * Stand-in for the outside tool KMIScan.jar that the Pebble chamber test runs as
 * `java -jar <PebbleDir>Programs/KMIScan.jar -text NETWORK` (NETWORK like 127.0.0., several joined
 * by commas): for each host 1..254 of the networks whose banner port 9999 answers (a
 * standins.unit.RecorderUnit), prints `ipadd=<address> type=<RockType> tag=<SerialNumber>
 * osver=<SMARTS.SWVersion>`, the banner giving type and serial number and the unit's console
 * (9900, its rtparams) the version ("-" when the console does not let it in). Make the jar with
 * `jar cfe KMIScan.jar standins.unit.KMIScan -C stubs/standins/target/classes standins/unit/KMIScan.class`.
 */
public class KMIScan
{
  public static void main(String[] args) throws Exception
  {
    String net = args.length > 0 ? args[args.length - 1] : "";
    final Map<String, String> found = new TreeMap<String, String>();
    List<Thread> probes = new ArrayList<Thread>();
    for (String n : net.split(","))
    {
      final String pfx = n.trim().endsWith(".") ? n.trim() : n.trim() + ".";
      if (!pfx.startsWith("127."))
        continue; // loopback only here
      for (int h = 1; h <= 254; h++)
      {
        final String ip = pfx + h;
        Thread t = new Thread(() -> {
          String line = probe(ip);
          if (line != null)
            synchronized (found) { found.put(ip, line); }
        });
        t.start();
        probes.add(t);
      }
    }
    for (Thread t : probes) t.join();
    for (String line : found.values())
      System.out.println(line);
  }

  /** The scan line of the unit at ip, or null when none answers there. */
  static String probe(String ip)
  {
    String[] banner;
    try (Socket s = new Socket())
    {
      s.connect(new InetSocketAddress(ip, 9999), 500);
      s.setSoTimeout(2000);
      banner = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine().trim().split("\\s+");
    }
    catch (Exception e)
    {
      return null;
    }
    if (banner.length < 3)
      return null;
    return "ipadd=" + ip + " type=" + banner[1] + " tag=" + banner[2] + " osver=" + version(ip);
  }

  /** SMARTS.SWVersion from the console's rtparams, or "-". */
  static String version(String ip)
  {
    try (Socket s = new Socket())
    {
      s.connect(new InetSocketAddress(ip, 9900), 500);
      s.setSoTimeout(2000);
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      if (!readTo(in, "Password: ", null))
        return "-";
      out.write("\r\n".getBytes());
      out.flush();
      if (!readTo(in, "> ", null))
        return "-";
      out.write("rtparams\r\n".getBytes());
      out.flush();
      StringBuilder sb = new StringBuilder();
      readTo(in, "> ", sb);
      for (String l : sb.toString().split("[\r\n]+"))
        if (l.startsWith("SMARTS.SWVersion=") && l.length() > 17)
          return l.substring(17).trim().replace(' ', '_');
    }
    catch (IOException e)
    {
    }
    return "-";
  }

  /** Reads until the text ends with end (true) or the unit stops sending (false). */
  static boolean readTo(InputStream in, String end, StringBuilder into) throws IOException
  {
    StringBuilder sb = into != null ? into : new StringBuilder();
    try
    {
      for (int c; (c = in.read()) >= 0;)
      {
        sb.append((char) c);
        if (sb.length() >= end.length() && sb.substring(sb.length() - end.length()).equals(end))
          return true;
      }
    }
    catch (java.net.SocketTimeoutException e)
    {
    }
    return false;
  }
}
