package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import standins.digitizer.DigitizerStandin;

/**
 * Q8find, started as its users start it (its own JVM, it ends with System.exit), scans the
 * loopback network that ~/Q8find.cfg names and reports the digitizer stand-ins there with the
 * tag and test phase that each unit answers through plink; a unit whose SSH server is down is
 * still reported, without tag and phase.
 */
public class Q8findTest
{
  @Test
  public void findsTheUnitsOnTheNetwork() throws Exception
  {
    File home = Files.createTempDirectory("q8find").toFile();
    String net = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250));
    DigitizerStandin[] units = new DigitizerStandin[3];
    for (int i = 0; i < 3; i++)
    {
      units[i] = new DigitizerStandin(net + "." + (5 + i), new File(home, "unit" + i), "10012" + i, "7" + (7 + i));
      units[i].start();
    }
    units[0].testPhase = "chamber";
    units[2].stopSsh();
    try
    {
      Files.write(new File(home, "Q8find.cfg").toPath(), ("LocalAddress=" + net + ".1\n").getBytes());
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "kmi.utilities.Q8find", "4", "8")
          .directory(home).redirectErrorStream(true).start();
      String out = new String(readAll(p.getInputStream()));
      p.waitFor();
      assertTrue(out, out.contains("Found " + net + ".5, Q8 #0077 (Test phase chamber)"));
      assertTrue(out, out.contains("Found " + net + ".6, Q8 #0078 (Test phase bench)"));
      assertTrue(out, out.contains("Found " + net + ".7, Q8 #0001 (Test phase NA)"));
      assertTrue(out, out.contains("Found 3 instruments"));
    }
    finally
    {
      for (DigitizerStandin u : units) u.stop();
    }
  }

  static byte[] readAll(java.io.InputStream in) throws java.io.IOException
  {
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
    return b.toByteArray();
  }
}
