package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standins.digitizer.SCBoardFixture;

/**
 * Q8SCBoardTester against the SC board fixture stand-in on a pty: the board discharges below the
 * limit, then a board whose GPS engine does not answer fails the run, and the fail row with its
 * reason lands in the results CSV. A sound board passes: its run (two minutes of charge logging)
 * goes in a child JVM under libfaketime (Debian faketime) at 20 times speed, the fixture here.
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
      Q8FixtureSupport.waitFor(() -> csv.exists() && csv.length() > 0, 120000);
      String rows = new String(Files.readAllBytes(csv.toPath()));
      assertTrue(rows, rows.trim().endsWith(",JT,SC12,FAIL - GPS read/ping failed."));
      assertTrue(fixture.discharging);
      // a second board in the same start (Merge lets the next Start ask for its SN) gets its own row
      s.answers.put("Enter SN", "SC16");
      Q8FixtureSupport.waitFor(() -> Q8SCBoardTesterFrame._startButton.isEnabled(), 120000);
      f.mergeButton_actionPerformed(null);
      long first = csv.length();
      f.startButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> csv.length() > first, 120000);
      rows = new String(Files.readAllBytes(csv.toPath()));
      assertTrue(rows, rows.contains(",JT,SC12,FAIL") && rows.trim().endsWith(",JT,SC16,FAIL - GPS read/ping failed."));
    }
  }

  /** The next board, started more than a quarter hour after the last without Merge, is asked for its own SN. */
  @Test
  public void aBoardAfterTheSnWindowGetsItsOwnSn() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("scq");
      SCBoardFixture fixture = new SCBoardFixture();
      fixture.gpsFitted = false;
      s.attach(pty[1], fixture::serve);
      File csv = new File(s.dir, "sc.csv");
      Files.write(new File(s.dir, "Q8SCBoardTester.cfg").toPath(), ("COM=" + pty[0] + "\nCSVFile=" + csv + "\n").getBytes());
      s.answers.put("Enter your initials", "JT");
      s.answers.put("Enter SN", "SC12");
      new Q8SCBoardTester();
      Q8SCBoardTesterFrame f = Q8FixtureSupport.frame(Q8SCBoardTesterFrame.class);
      f.startButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> csv.length() > 0 && Q8SCBoardTesterFrame._startButton.isEnabled(), 120000);
      // the last board was 16 minutes ago
      Q8SCBoardTesterFrame._cfg.setValue("LASTBOARDTIME", "" + (System.currentTimeMillis() - 16 * 60000L));
      s.answers.put("Enter SN", "SC17");
      long first = csv.length();
      f.startButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> csv.length() > first, 120000);
      String rows = new String(Files.readAllBytes(csv.toPath()));
      assertTrue(rows, rows.trim().endsWith(",JT,SC17,FAIL - GPS read/ping failed."));
      Q8FixtureSupport.waitFor(() -> Q8SCBoardTesterFrame._startButton.isEnabled(), 120000); // the run has ended
    }
  }

  /** Merge: each unabsorbed board file in TestDir becomes a CSV row, key fields first and the rest by name, once; Data opens TestDir. */
  @Test
  public void mergeAppendsEachBoardFileOnceAndDataOpensTheFolder() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      File data = new File(s.dir, "data");
      data.mkdirs();
      File csv = new File(s.dir, "merged.csv");
      Files.write(new File(s.dir, "Q8SCBoardTester.cfg").toPath(), ("COM=/dev/null\nCSVFile=" + csv + "\nTestDir=" + data + "/\n").getBytes());
      File board = new File(data, "Q8_SCBoard_SC15_20261217.cfg");
      Files.write(board.toPath(), "VDDL=3.300\nTESTED=12/17/2026\nCAL=Y\nSN=F7\nTECH=JT\nUUT SN=SC15\nVCAP=!_>1.100\n".getBytes());
      new Q8SCBoardTester();
      Q8SCBoardTesterFrame f = Q8FixtureSupport.frame(Q8SCBoardTesterFrame.class);
      f.mergeButton_actionPerformed(null);
      f.mergeButton_actionPerformed(null);
      // the CSV (the results log, there from the start) gets the row, once
      java.util.List<String> rows = Files.readAllLines(csv.toPath());
      assertEquals(rows.toString(), 1, java.util.Collections.frequency(rows, "SC15,F7,Y,JT,12/17/2026,!_>1.100,3.300"));
      assertEquals("SC15,F7,Y,JT,12/17/2026,!_>1.100,3.300", rows.get(rows.size() - 1));
      assertTrue(new String(Files.readAllBytes(board.toPath())).contains("ABSORBED=true"));
      // Data folder opens the result folder in the file browser
      f.dataButton_actionPerformed(null);
      assertTrue(Q8FixtureSupport.standinLog().stream().anyMatch(l -> l.endsWith(" explorer " + data + "/")));
    }
  }

  /** Setup (started in 002_kmi/forms) edits ~/Q8SCBoardTester.cfg through its form, and the window takes the new limit. */
  @Test
  public void setupEditsTheLimits() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      File cfg = new File(s.dir, "Q8SCBoardTester.cfg");
      Files.write(cfg.toPath(), ("COM=/dev/ttyUSB1\nCSVFile=" + s.dir + "/sc.csv\nTestDir=" + s.dir + "/\n").getBytes());
      String out = s.runSetup("Q8SCBoardTester", 3, "0.4", "DischargeLimit");
      assertTrue(out, out.contains("DischargeLimit=0.4"));
      String text = new String(Files.readAllBytes(cfg.toPath()));
      assertTrue(text, text.contains("DischargeLimit=0.4") && text.contains("COM=/dev/ttyUSB1") && text.contains("VCAPFull=7.35"));
    }
  }

  /**
   * A run in a child JVM under libfaketime at 20 times speed (two minutes of charge logging pass
   * in seconds), the fixture (when given) on the far end of a pty here; returns the CSV rows.
   */
  static String runSpedUp(Q8FixtureSupport s, SCBoardFixture fixture, String sn) throws Exception
  {
    String[] pty = s.ptyPair("scp");
    if (fixture != null)
      s.attach(pty[1], fixture::serve);
    File csv = new File(s.dir, "sc.csv");
    File cfg = new File(s.dir, "Q8SCBoardTester.cfg");
    Files.write(cfg.toPath(), ("COM=" + pty[0] + "\nCSVFile=" + csv + "\nTestDir=" + s.dir + "/\nVCAPFull=7.35\n").getBytes());
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), Q8SCBoardTesterTest.class.getName(), cfg.getPath(), sn).directory(s.dir)
        .redirectErrorStream(true).redirectOutput(new File(s.dir, "out.log"));
    pb.environment().put("LD_PRELOAD", SVNSNRTest.FAKETIME);
    pb.environment().put("FAKETIME", "+0 x20");
    Process p = pb.start();
    if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
    String out = new String(Files.readAllBytes(new File(s.dir, "out.log").toPath()));
    return csv.exists() ? new String(Files.readAllBytes(csv.toPath())) : out;
  }

  @Test
  public void runPassesASoundBoardAndLogsItsCharge() throws Exception
  {
    assertTrue("Debian package faketime", new File(SVNSNRTest.FAKETIME).exists());
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      SCBoardFixture fixture = new SCBoardFixture();
      // a board whose capacitors charge within the two minutes (seconds here) of the sped-up run
      fixture.chargeTau = 0.5;
      File[] before = new File("/temp").listFiles();
      String rows = runSpedUp(s, fixture, "SC13");
      assertTrue(rows, rows.trim().endsWith(",JT,SC13,PASS"));
      // the accelerometer bytes the fixture holds are shown
      String out = new String(Files.readAllBytes(new File(s.dir, "out.log").toPath()));
      assertTrue(out, out.contains("ACCEL 20 241 61"));
      // discharge is on again at the end; the charge log rises to the full per-cell 2.45 V
      assertTrue(fixture.discharging);
      java.util.List<File> logs = new java.util.ArrayList<>(java.util.Arrays.asList(new File("/temp").listFiles()));
      if (before != null) logs.removeAll(java.util.Arrays.asList(before));
      assertEquals(1, logs.size());
      java.util.List<String> charge = Files.readAllLines(logs.get(0).toPath());
      logs.get(0).delete();
      double first = Double.parseDouble(charge.get(0)), last = Double.parseDouble(charge.get(charge.size() - 1));
      assertTrue(charge.toString(), first < 1.0 && last >= 2.45 && last <= fixture.vcapFull);
    }
  }

  /** A board that never discharges to the limit fails after the two minutes (seconds here) of its discharge instead of hanging. */
  @Test
  public void aBoardThatNeverDischargesFails() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      SCBoardFixture fixture = new SCBoardFixture();
      fixture.dischargeTau = Double.POSITIVE_INFINITY;
      String rows = runSpedUp(s, fixture, "SC18");
      assertTrue(rows, rows.trim().endsWith(",JT,SC18,FAIL - Discharge failed."));
    }
  }

  /** A board that charges past half the per-cell target but never to it fails two minutes after the first two instead of hanging. */
  @Test
  public void aBoardThatNeverChargesToFullFails() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      SCBoardFixture fixture = new SCBoardFixture();
      fixture.chargeTau = 0.5;
      fixture.vcapFull = 2.0;
      File[] before = new File("/temp").listFiles();
      String rows = runSpedUp(s, fixture, "SC19");
      for (File f : new File("/temp").listFiles())
        if (before == null || !java.util.Arrays.asList(before).contains(f)) f.delete();
      assertTrue(rows, rows.trim().endsWith(",JT,SC19,FAIL - SC Charge failed"));
    }
  }

  /** A fixture that never answers: each command gives up after its 30 s, and the board fails rather than the run hanging. */
  @Test
  public void silentFixtureFailsTheBoard() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String rows = runSpedUp(s, null, "SC14");
      assertTrue(rows, rows.trim().endsWith(",JT,SC14,FAIL - GPS read/ping failed."));
    }
  }

  /**
   * The child JVM of a sped-up run (its config the file given, the board SN): Start, then Stop
   * once the steps have passed, as the operator does; a failed run ends by itself.
   */
  public static void main(String[] args) throws Exception
  {
    Q8FixtureSupport s = new Q8FixtureSupport();
    Files.copy(new File(args[0]).toPath(), new File(s.dir, "Q8SCBoardTester.cfg").toPath());
    s.answers.put("Enter your initials", "JT");
    s.answers.put("Enter SN", args[1]);
    new Q8SCBoardTester();
    Q8SCBoardTesterFrame f = Q8FixtureSupport.frame(Q8SCBoardTesterFrame.class);
    f.startButton_actionPerformed(null);
    Q8FixtureSupport.waitFor(() -> f.textArea.getText().matches("(?s).*(All Tests Complete/Passed\\.|Fail\n|FAIL\n).*"), 600000);
    if (f.textArea.getText().contains("All Tests Complete/Passed."))
    {
      Q8FixtureSupport.waitFor(() -> !f.ch3.getText().isEmpty(), 600000);
      System.out.println("ACCEL " + f.ch1.getText() + " " + f.ch2.getText() + " " + f.ch3.getText());
      f.stopButton_actionPerformed(null);
    }
    Q8FixtureSupport.waitFor(() -> !f.conThread.isRunning() && Q8SCBoardTesterFrame._startButton.isEnabled(), 600000);
    System.out.println(f.textArea.getText());
    System.exit(0);
  }
}
