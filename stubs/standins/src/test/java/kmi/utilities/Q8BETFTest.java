package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.PowerBoardFixture;

/**
 * Q8BETF against the power board fixture stand-in on a pty: a board run is judged by the limits
 * of ~/Q8BETF.cfg, and Merge moves the unabsorbed results into the CSV once.
 */
public class Q8BETFTest
{
  /**
   * The program's Run and Merge buttons are static (one window a JVM): the window of one test
   * lets go of them, so the next test's click reaches its own window only.
   */
  @After
  public void releaseButtons()
  {
    for (javax.swing.JButton b : new javax.swing.JButton[] {Q8BETFFrame._startButton, Q8BETFFrame._mergeButton})
      for (java.awt.event.ActionListener l : b.getActionListeners())
        b.removeActionListener(l);
  }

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
          + "\nLoaded +7.35_MIN=7.32\nLoaded +7.35_MAX=7.4\nUnloaded +7.35_MIN=7.32\nUnloaded +7.35_MAX=7.4\n").getBytes());
      s.answers.put("Enter your initials", "JT");
      s.answers.put("Enter BE SN", "BE77");

      new Q8BETF();
      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._startButton.doClick());
      File result = new File(data, "Q8_PDBoard_BE77_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".cfg");
      ConfigFile r = Q8FixtureSupport.waitForKeys(result, 20000, "Loaded +7.35", "Unloaded +7.35", "I2CS", "SN", "TECH");
      // 7.35 V less 0.5 A through 0.08 ohm is below the 7.32 V floor; 10 mA unloaded is not
      assertEquals("!_>7.310", r.getValue("Loaded +7.35"));
      assertEquals("7.349", r.getValue("Unloaded +7.35"));
      assertEquals("4", r.getValue("I2CS"));
      assertEquals("PD0001", r.getValue("SN"));
      assertEquals("JT", r.getValue("TECH"));

      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._mergeButton.doClick());
      Q8FixtureSupport.waitFor(() -> s.shown.contains("CSV Merge complete"), 10000);
      String merged = new String(Files.readAllBytes(csv.toPath()));
      assertTrue(merged, merged.contains("!_>7.310") && merged.split("\r\n").length == 2);
      // the board's serial (UUT_SN), the fixture's, its calibration, tech and date lead the row
      assertTrue(merged, merged.split("\r\n")[1].startsWith("BE77,PD0001,Y,JT,"));
      // the fixture is shown as calibrated
      assertTrue(fields(Q8FixtureSupport.frame(Q8BETFFrame.class)).contains("CAL=Y"));
      r.read();
      assertEquals("true", r.getValue("ABSORBED"));
      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._mergeButton.doClick());
      Q8FixtureSupport.waitFor(() -> s.shown.lastIndexOf("CSV Merge complete") != s.shown.indexOf("CSV Merge complete"), 10000);
      assertEquals(merged, new String(Files.readAllBytes(csv.toPath())));
      // Data folder opens the result folder in the file browser
      Q8FixtureSupport.frame(Q8BETFFrame.class).dataButton_actionPerformed(null);
      assertTrue(Q8FixtureSupport.standinLog().stream().anyMatch(l -> l.endsWith(" explorer " + data + "/")));
    }
  }

  /** A fixture that stops answering after the first two commands: the run is shown as aborted, no result is written, and the next run can open the port. */
  @Test
  public void fixtureStoppingMidRunAbortsTheRun() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("betfstop");
      PowerBoardFixture fixture = new PowerBoardFixture(false);
      // the fixture takes two commands ('.' and 'P'), then is gone
      s.attach(pty[1], (in, out) -> fixture.serve(new java.io.FilterInputStream(in) {
        int left = 2;
        public int read() throws java.io.IOException { return left-- > 0 ? super.read() : -1; }
      }, out));
      File data = new File(s.dir, "data");
      data.mkdirs();
      Files.write(new File(s.dir, "Q8BETF.cfg").toPath(), ("COMTF=" + pty[0] + "\nTestDir=" + data + "/\nCSVFile="
          + s.dir + "/boards.csv\n").getBytes());
      s.answers.put("Enter your initials", "JT");
      s.answers.put("Enter BE SN", "BE78");

      new Q8BETF();
      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._startButton.doClick());
      Q8BETFFrame f = Q8FixtureSupport.frame(Q8BETFFrame.class);
      Q8FixtureSupport.waitFor(() -> fields(f).contains("ABORTED=Y"), 40000);
      java.util.List<String> shown = fields(f);
      assertTrue(shown.toString(), shown.contains("ABORTED=Y") && shown.contains("TF SN=PD0001"));
      assertEquals(0, data.list().length);

      // the aborted run let go of the port: the next run opens it and writes its result
      s.attach(pty[1], new PowerBoardFixture(false)::serve);
      SwingUtilities.invokeAndWait(() -> Q8BETFFrame._startButton.doClick());
      ConfigFile r = Q8FixtureSupport.waitForKeys(new File(data, "Q8_PDBoard_BE78_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".cfg"), 40000, "TECH");
      assertEquals(s.shown.toString(), "JT", r.getValue("TECH"));
    }
  }

  /** Setup (started in 002_kmi/forms, as the README says) edits ~/Q8BETF.cfg through its form, and the window takes the new value. */
  @Test
  public void setupEditsTheFixtureSettings() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      File cfg = new File(s.dir, "Q8BETF.cfg");
      Files.write(cfg.toPath(), "COMTF=/dev/ttyUSB0\nTestDir=/old/\nCSVFile=/old/boards.csv\nV5_MIN=4.9\n".getBytes());
      String out = s.runSetup("Q8BETF", 1, "/new/results/", "TestDir");
      assertTrue(out, out.contains("TestDir=/new/results/"));
      ConfigFile c = new ConfigFile(cfg.getPath());
      c.read();
      assertEquals("/new/results/", c.getValue("TestDir"));
      assertEquals("/dev/ttyUSB0", c.getValue("COMTF"));
      assertEquals("4.9", c.getValue("V5_MIN"));
    }
  }

  /** The texts of the frame's result fields. */
  static java.util.List<String> fields(java.awt.Container c)
  {
    java.util.List<String> l = new java.util.ArrayList<>();
    for (java.awt.Component k : c.getComponents())
    {
      if (k instanceof javax.swing.JTextField) l.add(((javax.swing.JTextField) k).getText());
      if (k instanceof java.awt.Container) l.addAll(fields((java.awt.Container) k));
    }
    return l;
  }
}
