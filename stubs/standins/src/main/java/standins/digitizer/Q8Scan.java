package standins.digitizer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside tool Q8Scan.jar that the chamber test runs as
 * `java -jar <Q8Dir>Programs/Q8Scan.jar NETWORK` (NETWORK like 127.0.5., several joined by
 * commas): prints `ipadd=<address>` for each host 2..254 of the networks whose SSH port takes a
 * connection. Make the jar with
 * `jar cfe Q8Scan.jar standins.digitizer.Q8Scan -C stubs/standins/target/classes standins/digitizer`.
 */
public class Q8Scan
{
  public static void main(String[] args) throws Exception
  {
    for (String ip : units(args.length > 0 ? args[0] : "", 2))
      System.out.println("ipadd=" + ip);
  }

  /**
   * The addresses from first to 254 of the comma-separated networks where TCP 22 answers, in the
   * order a scan of each network in turn, host by host, finds them.
   */
  static List<String> units(String networks, int first) throws InterruptedException
  {
    String[] nets = networks.split(",");
    final String[] found = new String[nets.length * 255];
    List<Thread> probes = new ArrayList<>();
    for (int n = 0; n < nets.length; n++)
    {
      String net = nets[n];
      final String pfx = net.trim().endsWith(".") ? net.trim() : net.trim() + ".";
      if (!pfx.startsWith("127."))
        continue; // loopback only here
      for (int h = first; h <= 254; h++)
      {
        final String ip = pfx + h;
        final int slot = n * 255 + h;
        Thread t = new Thread(() -> {
          try (Socket s = new Socket())
          {
            s.connect(new InetSocketAddress(ip, 22), 500);
            found[slot] = ip;
          }
          catch (Exception e) {}
        });
        t.start();
        probes.add(t);
      }
    }
    for (Thread t : probes) t.join();
    List<String> units = new ArrayList<>();
    for (String ip : found)
      if (ip != null)
        units.add(ip);
    return units;
  }
}
