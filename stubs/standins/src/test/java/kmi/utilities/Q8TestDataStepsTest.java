package kmi.utilities;

import static kmi.utilities.Q8TestBatchTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standins.digitizer.DigitizerStandin;

/**
 * The chamber tester's data steps: Start launches Pecos4 (the stand-in, in the programs folder), which
 * collects the units' channels into their DATA folders; the report grades each step from that data.
 */
public class Q8TestDataStepsTest
{
  @Test
  public void dataStepsAreGradedFromTheCollectedChannels() throws Exception
  {
    String net = net();
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin a = unit(s, net + "7", "100125", "79", "5180047");
      DigitizerStandin b = unit(s, net + "8", "100126", "80", "5180048");
      b.adcNoise = 1000; // the idle inputs read far above the short limit
      try
      {
        Q8TestFrame f = bench(s, net, "ReadSNFromLBB=true\nIgnoreChamber=true\n", "ADCSHORT\nHIGH1SPAN 0.5 0.1 1 1\nEND\n", a, b);
        File bin = null;
        for (String p : System.getenv("PATH").split(File.pathSeparator))
          if (bin == null && new File(p, "Pecos4.exe").canExecute())
            bin = new File(p);
        Files.createSymbolicLink(new File(s.dir, "Programs/Pecos4.exe").toPath(), new File(bin, "Pecos4.exe").toPath());
        File conv = new File(s.dir, "Programs/mseed2ascii.exe");
        Files.write(conv.toPath(), ("#!/bin/sh\nexec " + new File(bin, "mseed2ascii.exe") + " \"$@\"\n").getBytes());
        conv.setExecutable(true);
        s.answers.put("Pecos4 MUST be running", "no");
        s.answers.put("Purge the data", "no");
        run(f, 300000);

        String[] data = new File(s.dir, "Units/0080_1/DATA").list();
        assertTrue(data != null && data.length > 0 && data[0].matches("\\d{12}\\.msd"));
        File rep = only(new File(s.dir, "rep"));
        String ua = read(new File(rep, "unit_0079.html")), ta = read(new File(rep, "unit_0079.txt"));
        assertTrue(ua, ua.contains(" - PASS") && ua.contains("ADCSHORT test OK<BR>HIGH1SPAN test OK<BR>"));
        // the plus step reads the LBB's reference
        assertTrue(ta, ta.matches("(?s).*\\nPlus,0,19\\.50\\d*\\n.*"));
        String ub = read(new File(rep, "unit_0080.html"));
        assertTrue(ub, ub.contains("Failed.") && ub.contains("ADCSHORT Channel 1 is shorted with channels")
            && ub.contains("ADCSHORT test failed<BR>HIGH1SPAN test OK<BR>"));
      }
      finally
      {
        a.stop();
        b.stop();
      }
    }
  }
}
