package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standins.digitizer.SCBoardFixture;

/**
 * Q8SCBoardTester against the SC board fixture stand-in on a pty: the board discharges below the
 * limit, then a board whose GPS engine does not answer fails the run, and the fail row with its
 * reason lands in the results CSV.
 */
public class Q8SCBoardTesterTest
{
  @Test
  public void runFailsABoardWithoutGps() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("scb");
      SCBoardFixture fixture = new SCBoardFixture();
      fixture.gpsFitted = false;
      s.attach(pty[1], fixture::serve);
      File csv = new File(s.dir, "sc.csv");
      Files.write(new File(s.dir, "Q8SCBoardTester.cfg").toPath(),
          ("COM=" + pty[0] + "\nCSVFile=" + csv + "\nTestDir=" + s.dir + "/\nDischargeLimit=.5\n").getBytes());
      s.answers.put("Enter your initials", "JT");
      s.answers.put("Enter SN", "SC12");

      new Q8SCBoardTester();
      Q8SCBoardTesterFrame f = Q8FixtureSupport.frame(Q8SCBoardTesterFrame.class);
      f.startButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> csv.exists() && csv.length() > 0, 40000);
      String rows = new String(Files.readAllBytes(csv.toPath()));
      assertTrue(rows, rows.trim().endsWith(",JT,SC12,FAIL - GPS read/ping failed."));
      assertTrue(fixture.discharging);
    }
  }
}
