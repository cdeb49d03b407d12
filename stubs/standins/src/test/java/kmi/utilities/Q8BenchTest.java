package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.DigitizerStandin;

/**
 * Q8Bench against the digitizer stand-in: discover the unit on the bench and run the sensor power
 * test through the LBB and WS ports; a unit without a GPS antenna fails on its antenna current.
 */
public class Q8BenchTest
{
  @Test
  public void discoverAndRunTheSensorPowerTest() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".9";
    File result = new File("bench_100124.cfg"), log = new File("bench_100124.log");
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100124", "78");
      unit.antennaFitted = false;
      unit.start();
      // the LBB on the bench and its (empty) calibration entry
      new File(s.dir, "LBB").mkdirs();
      java.nio.file.Files.write(new File(s.dir, "LBB/LBB0001.cfg").toPath(), new byte[0]);
      java.nio.file.Files.write(new File(s.dir, "Q8Bench.cfg").toPath(), ("LBBDir=" + s.dir + "/LBB\nLBB=0001\n").getBytes());
      s.answers.put("IP address of the unit", addr);
      s.answers.put("Serial number of the unit", "100124");
      new Q8Bench();
      Q8BenchFrame f = Q8FixtureSupport.frame(Q8BenchFrame.class);
      f.discoverButton_actionPerformed(null);
      f.noTests_actionPerformed(null);
      for (int i = 0; i < ATest.count(); i++)
        if (ATest.getMnemonic(i).equals("SNSPWR")) ATest.setCheck(i);
      f.startButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> !Q8BenchFrame._batchTestWorker.isRunning(), 50000);
      unit.stop();
      ConfigFile r = new ConfigFile(result.getPath());
      r.read();
      assertEquals("155.000", r.getValue("SNSPWR_AB_SYSTEM"));
      assertEquals("0.200", r.getValue("SNSPWR_BONLY_SENSA"));
      assertEquals("30.000", r.getValue("SNSPWR_AONLY_SENSA"));
      assertTrue(f.statusBar.getText(), f.statusBar.getText().startsWith("1 test(s) failed"));
      String logged = new String(java.nio.file.Files.readAllBytes(log.toPath()));
      assertTrue(logged, logged.contains("SNSPWR: Antenna current out of range") && logged.contains("SNSPWR FAIL"));
    }
    finally
    {
      result.delete();
      log.delete();
    }
  }

  @Test
  public void relayDiagnosticsSwitchTheLbbRelays() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".10";
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100126", "80");
      unit.start();
      try
      {
        s.answers.put("IP address of the unit", addr);
        s.answers.put("Serial number of the unit", "100126");
        new Q8Bench();
        Q8BenchFrame f = Q8FixtureSupport.frame(Q8BenchFrame.class);
        f.discoverButton_actionPerformed(null);
        final Q8BenchFrame bench = f;
        javax.swing.SwingUtilities.invokeLater(() -> bench.relayDiagButton_actionPerformed(null));
        Q8FixtureSupport.waitFor(() -> Q8BenchFrame._relays != null && Q8BenchFrame._relays._next != null, 10000);
        RelayObj k1 = Q8BenchFrame._relays, k4 = k1._next._next._next;
        javax.swing.SwingUtilities.invokeAndWait(() -> { k1._button.doClick(); k4._button.doClick(); });
        Q8FixtureSupport.waitFor(() -> unit.i2c[0] == 128 && Integer.valueOf(1).equals(unit.bitsOut.get("5.0")), 15000);
        assertEquals(128, unit.i2c[0]);
        assertEquals(Integer.valueOf(1), unit.bitsOut.get("5.0"));
        for (java.awt.Window w : java.awt.Window.getWindows())
          if (w instanceof RelayDiagDlg) javax.swing.SwingUtilities.invokeAndWait(() -> ((RelayDiagDlg) w).close_actionPerformed(null));
        Q8FixtureSupport.waitFor(() -> unit.i2c[0] == 0 && unit.bitsOut.get("5.0") == 0, 15000);
        assertEquals(0, unit.i2c[0]);
        assertEquals(Integer.valueOf(0), unit.bitsOut.get("5.0"));
      }
      finally
      {
        unit.stop();
      }
    }
  }
}
