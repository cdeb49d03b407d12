package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.DigitizerStandin;

/**
 * Q8Bench's LBB calibration against the digitizer stand-in: the LBB is reset before each DMM
 * reading, readings out of their range are refused, and the accepted ones are saved to the LBB's
 * database entry with who calibrated it.
 */
public class Q8LBBCalDlgTest
{
  @Test
  public void calibrationSavesTheDmmReadings() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".11";
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100127", "81");
      unit.start();
      try
      {
        new File(s.dir, "LBB").mkdirs();
        File entry = new File(s.dir, "LBB/LBB0002.cfg");
        Files.write(entry.toPath(), new byte[0]);
        Files.write(new File(s.dir, "Q8Bench.cfg").toPath(), ("LBBDir=" + s.dir + "/LBB\nLBB=0002\n").getBytes());
        s.answers.put("IP address of the unit", addr);
        s.answers.put("Serial number of the unit", "100127");
        new Q8Bench();
        Q8BenchFrame f = Q8FixtureSupport.frame(Q8BenchFrame.class);
        f.discoverButton_actionPerformed(null);
        Q8LBBCalDlg dlg = new Q8LBBCalDlg(f);
        s.answers.put("Enter measurement using DMM between TP3", "3.301");
        dlg.v3p3pcal_actionPerformed(null);
        s.answers.put("Enter measurement using DMM between TP13", "1.5");
        dlg.refpluscal_actionPerformed(null);
        assertTrue(s.shown.toString(), s.shown.contains("Value of 1.5 is too high. Range is 1.0232 to 1.025"));
        s.answers.put("Enter your initials", "JT");
        s.answers.put("Enter SN of the DMM", "DMM7");
        dlg.ok_actionPerformed(null);
        ConfigFile r = new ConfigFile(entry.getPath());
        r.read();
        assertEquals("3.301000", r.getValue("V3P3P"));
        assertEquals("1.024000", r.getValue("RefPlus"));
        assertEquals("JT", r.getValue("CalWho"));
        assertEquals("DMM7", r.getValue("DMMSN"));
        // the LBB is reset before each reading and on leaving
        assertEquals(3, java.util.Collections.frequency(unit.log, "LBB BITINIT"));
      }
      finally
      {
        unit.stop();
      }
    }
  }
}
