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

  /** The addresses from first to 254 of the comma-separated networks where TCP 22 answers. */
  static List<String> units(String networks, int first) throws InterruptedException
  {
    final List<String> found = new ArrayList<>();
    List<Thread> probes = new ArrayList<>();
    for (String net : networks.split(","))
    {
      final String pfx = net.trim().endsWith(".") ? net.trim() : net.trim() + ".";
      if (!pfx.startsWith("127."))
        continue; // loopback only here
      for (int h = first; h <= 254; h++)
      {
        final String ip = pfx + h;
        Thread t = new Thread(() -> {
          try (Socket s = new Socket())
          {
            s.connect(new InetSocketAddress(ip, 22), 500);
            synchronized (found) { found.add(ip); }
          }
          catch (Exception e) {}
        });
        t.start();
        probes.add(t);
      }
    }
    for (Thread t : probes) t.join();
    found.sort(null);
    return found;
  }
}
