package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.PowerBoardFixture;

/**
 * Q8BETF against the power board fixture stand-in on a pty: a board run is judged by the limits
 * of ~/Q8BETF.cfg, and Merge moves the unabsorbed results into the CSV once.
 */
public class Q8BETFTest
{
  @Test
  public void runJudgesReadingsAndMergeAbsorbsTheResult() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("betf");
      PowerBoardFixture fixture = new PowerBoardFixture(false);
      s.attach(pty[1], fixture::serve);
      File data = new File(s.dir, "data");
      data.mkdirs();
      File csv = new File(s.dir, "boards.csv");
      Files.write(new File(s.dir, "Q8BETF.cfg").toPath(), ("COMTF=" + pty[0] + "\nTestDir=" + data + "/\nCSVFile=" + csv
          + "\nLoaded V5_MIN=4.99\nLoaded V5_MAX=5.1\nUnloaded V5_MIN=4.99\nUnloaded V5_MAX=5.1\n").getBytes());
      s.answers.put("Enter your initials", "JT");
      s.answers.put("Enter BE SN", "BE77");

      new Q8BETF();
      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._startButton.doClick());
      File result = new File(data, "Q8_PDBoard_BE77_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".cfg");
      ConfigFile r = Q8FixtureSupport.waitForKeys(result, 20000, "Loaded V5", "Unloaded V5", "I2CS", "SN", "TECH");
      // 5.02 V less 0.5 A through 0.08 ohm is below the 4.99 V floor; 10 mA unloaded is not
      assertEquals("!_>4.980", r.getValue("Loaded V5"));
      assertEquals("5.019", r.getValue("Unloaded V5"));
      assertEquals("4", r.getValue("I2CS"));
      assertEquals("PD0001", r.getValue("SN"));
      assertEquals("JT", r.getValue("TECH"));

      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._mergeButton.doClick());
      Q8FixtureSupport.waitFor(() -> s.shown.contains("CSV Merge complete"), 10000);
      String merged = new String(Files.readAllBytes(csv.toPath()));
      assertTrue(merged, merged.contains("!_>4.980") && merged.split("\r\n").length == 2);
      r.read();
      assertEquals("true", r.getValue("ABSORBED"));
      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._mergeButton.doClick());
      Q8FixtureSupport.waitFor(() -> s.shown.lastIndexOf("CSV Merge complete") != s.shown.indexOf("CSV Merge complete"), 10000);
      assertEquals(merged, new String(Files.readAllBytes(csv.toPath())));
    }
  }
}
