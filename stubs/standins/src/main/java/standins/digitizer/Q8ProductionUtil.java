package standins.digitizer;

import java.io.*;
import java.util.*;

/**
 * Stand-in for the outside tool Q8ProductionUtil.jar that the rack grader runs as
 * `java -jar Q8ProductionUtil.jar NETWORKS COMMAND SNS` (NETWORKS like "127.0.2,127.0.3", SNS a
 * comma list of unit tags): finds the units on the networks (SSH port 22), reads each one's tag
 * with plink `q8bepromutil -readhdr`, runs COMMAND on the listed ones and prints `Q8_<tag>=<ip>`
 * for them. Make the jar as Q8Scan's, with main class standins.digitizer.Q8ProductionUtil.
 */
public class Q8ProductionUtil
{
  public static void main(String[] args) throws Exception
  {
    Set<String> wanted = new HashSet<>(Arrays.asList(args[2].split(",")));
    for (String ip : Q8Scan.units(args[0], 1))
    {
      String tag = null;
      for (String line : plink(ip, "q8bepromutil -readhdr"))
        if (line.startsWith("prop_tag="))
          tag = line.substring(9).trim();
      if (tag == null || !wanted.contains(tag))
        continue;
      plink(ip, args[1]);
      System.out.println("Q8_" + tag + "=" + ip);
    }
  }

  static List<String> plink(String ip, String command) throws IOException, InterruptedException
  {
    Process p = new ProcessBuilder("plink", "-batch", "-ssh", "root@" + ip, "-pw", "PASSWORD", command)
        .redirectErrorStream(true).start();
    p.getOutputStream().close();
    List<String> lines = new ArrayList<>();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    for (String l; (l = in.readLine()) != null;) lines.add(l);
    p.waitFor();
    return lines;
  }
}
