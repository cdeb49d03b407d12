package kmi.utilities;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.unit.PebbleLBB;
import standins.unit.RecorderUnit;

/**
 * PConfig against a Pebble unit stand-in and the bench's LBB on a pty: the enabled tests of the
 * test file run on the unit, the others are reported skipped; the noise test switches the unit to
 * its range first; the mass positions follow the LBB's relays and pass, a channel noisier than the
 * noise limit fails with its reading in the report.
 */
public class PConfigBenchTest
{
  @Test
  public void runsTheTestFileOnTheUnitAndReportsEachTest() throws Exception
  {
    String addr = address(12);
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      RecorderUnit unit = new RecorderUnit(addr, new File(s.dir, "unit"));
      unit.pebble.noiseUV[1] = 40.0;
      unit.pebble.range = "40.0";
      unit.start();
      try
      {
        String[] pty = s.ptyPair("plbb");
        PebbleLBB lbb = new PebbleLBB(unit.pebble);
        s.attach(pty[1], lbb::serve);
        String text = runPConfig(s, addr, "PB0042", "LBB0007", "lbbComPort=" + pty[0] + "\nreportDir=" + s.dir
            + "\nnoiseDur=10\nhighNoiseLimit=120\nmposStep=5.0\ndacSpanDur=10\n", 2, 9);
        assertTrue(text, text.startsWith("PEBBLE BENCH TEST v1.0") && text.contains("Using LBB s/n LBB0007"));
        assertTrue(text, text.contains("Time Quality: Skipped") && text.contains("MPOS Span: Skipped"));
        // 2 uV on the 20 V range is 137 dB; 40 uV on Ch2 is 111 dB, below the 120 dB limit
        assertTrue(text, text.contains("High Noise: FAIL\n  * Ch2: 111.0 dB (limit 120.0)\nHigh Span: Skipped"));
        assertTrue(text, text.contains("MPOS Short: Pass"));
        ConfigFile stats = new ConfigFile(new File(s.dir, "PB0042.cfg").getPath());
        stats.read();
        // the noise test first switched the unit to the 20 V range and waited for its restart
        assertEquals("20.0", unit.pebble.range);
        assertEquals("137.0", stats.getValue("HighNoise.Ch1"));
        assertEquals("5.0000", stats.getValue("MPOS2.Step"));
        assertEquals("0.0500", stats.getValue("MPOS2ShortCheck.3"));
        assertTrue(lbb.log.toString(), lbb.log.contains("I2CBITS 16 0 120 0"));
      }
      finally
      {
        unit.stop();
      }
    }
  }

  /** Abort while a test runs ends the run after that test: the report holds none of the tests after it. */
  @Test
  public void abortEndsTheRunAfterTheRunningTest() throws Exception
  {
    String addr = address(14);
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      RecorderUnit unit = new RecorderUnit(addr, new File(s.dir, "unit"));
      unit.start();
      try
      {
        String[] pty = s.ptyPair("palbb");
        s.attach(pty[1], new PebbleLBB(unit.pebble)::serve);
        File report = startPConfig(s, addr, "PB0044", "LBB0009", "lbbComPort=" + pty[0] + "\nreportDir=" + s.dir + "\nnoiseDur=10\n", 2, 9);
        PConfigTestsDlg[] dlg = new PConfigTestsDlg[1];
        Q8FixtureSupport.waitFor(() -> {
          for (Window w : Window.getWindows())
            if (w instanceof PConfigTestsDlg && "PB0044".equals(((PConfigTestsDlg) w)._report))
              dlg[0] = (PConfigTestsDlg) w;
          return dlg[0] != null && dlg[0].testButtons != null && dlg[0].testButtons[2] != null
              && dlg[0].testButtons[2].getText().endsWith("(Running)");
        }, 60000);
        SwingUtilities.invokeLater(() -> dlg[0].abortButton.doClick());
        String text = waitForReport(report, "High Noise");
        assertTrue(text, text.contains("High Noise") && !text.contains("MPOS Short"));
      }
      finally
      {
        unit.stop();
      }
    }
  }

  /**
   * The unit started as the README says, serving its bench LBB on a pty (lbb=PTY): PConfig's ADC
   * short and mass position short run through that LBB on the unit's own front end.
   */
  @Test
  public void lbbTestsRunThroughTheLbbOfTheUnitsStart() throws Exception
  {
    String addr = address(13);
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("pulbb");
      File log = new File(s.dir, "unit.log");
      ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
          "standins.unit.RecorderUnit", addr, new File(s.dir, "unit").getPath(), "lbb=" + pty[1]).redirectErrorStream(true).redirectOutput(log);
      pb.environment().put("HOME", s.dir.getPath());
      Process unit = pb.start();
      try
      {
        Q8FixtureSupport.waitFor(() -> log.length() > 0, 30000);
        String text = runPConfig(s, addr, "PB0043", "LBB0008", "lbbComPort=" + pty[0] + "\nreportDir=" + s.dir + "\nmposStep=5.0\n", 1, 9);
        assertTrue(text, text.contains("ADC Short: Pass") && text.contains("MPOS Short: Pass"));
        ConfigFile stats = new ConfigFile(new File(s.dir, "PB0043.cfg").getPath());
        stats.read();
        // the unit's mass positions follow the relays of the LBB its start serves
        assertEquals("5.0000", stats.getValue("MPOS2.Step"));
      }
      finally
      {
        unit.destroyForcibly();
      }
    }
  }

  /** A loopback address with two random middle parts and the last part given. */
  private static String address(int last)
  {
    Random r = new Random();
    return "127." + (1 + r.nextInt(250)) + "." + (1 + r.nextInt(250)) + "." + last;
  }

  /**
   * Writes PConfig.cfg and a test file enabling the tests at the given indexes, runs them from
   * PConfig's window on the unit at addr and gives back the report once it is complete.
   */
  private static String runPConfig(Q8FixtureSupport s, String addr, String sn, String lbbSn, String cfgText, int... enabled)
      throws Exception
  {
    return waitForReport(startPConfig(s, addr, sn, lbbSn, cfgText, enabled), "MPOS Span");
  }

  /** Starts the tests as runPConfig does and gives back the report file (written when the run ends). */
  private static File startPConfig(Q8FixtureSupport s, String addr, String sn, String lbbSn, String cfgText, int... enabled)
      throws Exception
  {
    File cfg = new File(s.dir, "PConfig.cfg"), tests = new File(s.dir, "PConfigTests.cfg");
    Files.write(cfg.toPath(), cfgText.getBytes());
    String[] names = {"Time_Quality", "ADC_Short", "High_Noise", "High_Span", "DAC_Span", "CMRR", "Low_Noise", "Low_Span",
        "SC_Bits", "MPOS_Short", "MPOS_Span"};
    StringBuilder t = new StringBuilder();
    for (int i = 0; i < names.length; i++)
    {
      boolean on = false;
      for (int e : enabled)
        on |= e == i;
      t.append(String.format("Test%02d%s=%b\n", i + 1, names[i], on));
    }
    Files.write(tests.toPath(), t.toString().getBytes());

    PConfig.main(new String[0]);
    PConfig.PConfigFrame f = PConfig._globalPConfigFrame;
    f.cfgName = cfg.getPath();
    f.readConfig();
    f.ipField.setText(addr);
    f.snField.setText(sn);
    f.lbbField.setText(lbbSn);
    f.testField.setText(tests.getPath());
    SwingUtilities.invokeLater(() -> f.runButton.doClick());
    return new File(s.dir, sn + ".txt");
  }

  /** The report once it contains line (or after 180 s). */
  private static String waitForReport(File report, String line) throws Exception
  {
    Q8FixtureSupport.waitFor(() -> {
      try { return new String(Files.readAllBytes(report.toPath())).contains(line); }
      catch (java.io.IOException e) { return false; }
    }, 180000);
    return new String(Files.readAllBytes(report.toPath()));
  }
}
