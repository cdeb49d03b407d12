package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import standins.digitizer.DigitizerStandin;

/**
 * The chamber tester (Q8Test) runs a batch on two digitizer stand-ins: Start readies the units and
 * Pecos4's files, writes the authorisation record itself, runs the script and grades the units.
 */
public class Q8TestBatchTest
{
  static String net()
  {
    return "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".";
  }

  static DigitizerStandin unit(Q8FixtureSupport s, String ip, String esn, String tag, String lbb)
  {
    DigitizerStandin u = new DigitizerStandin(ip, new File(s.dir, "unit" + tag), esn, tag);
    u.lbbSerial = lbb;
    return u;
  }

  /** A test on fixture s with units 0079 (net + 7) and 0080 (net + 8), which bench starts. */
  interface TwoUnits { void run(Q8FixtureSupport s, String net, DigitizerStandin a, DigitizerStandin b) throws Exception; }

  /** Runs test on a new fixture and net with units 0079 and 0080, and stops the units at its end. */
  static void withUnits(TwoUnits test) throws Exception
  {
    String net = net();
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin a = unit(s, net + "7", "100125", "79", "5180047");
      DigitizerStandin b = unit(s, net + "8", "100126", "80", "5180048");
      try
      {
        test.run(s, net, a, b);
      }
      finally
      {
        a.stop();
        b.stop();
      }
    }
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /**
   * A chamber bench in s.dir (Programs with Q8Scan.jar, stations660.ini and an empty auth.ini,
   * Models, the LBB database, ~/Q8Test.cfg, the script test.seq); starts the units and the
   * program and discovers them.
   */
  static Q8TestFrame bench(Q8FixtureSupport s, String net, String cfg, String script, DigitizerStandin... units) throws Exception
  {
    File progs = new File(s.dir, "Programs"), models = new File(s.dir, "Models"), db = new File(s.dir, "db");
    Q8FixtureSupport.jar(progs, "Q8Scan", "standins.digitizer.Q8Scan", "standins.digitizer.Q8Scan");
    Files.write(new File(progs, "stations660.ini").toPath(), "[0042_1]\ndir=old\n[Pecos4_Stations]\nname_0=0042_1\n".getBytes());
    new File(progs, "auth.ini").createNewFile();
    models.mkdirs();
    Files.write(new File(models, "station.ini").toPath(),
        "[station]\ndata=\nidx=\nq660eth=\nq660sn=\nwebport=\nstation=\nfilemax=\ntotaldisk=\nrate=100\n".getBytes());
    Files.write(new File(models, "station660.ini").toPath(), "id=\nname_0=\npath_0=\n".getBytes());
    db.mkdirs();
    for (DigitizerStandin u : units)
    {
      Files.write(new File(db, "LBB_" + u.lbbSerial + ".cfg").toPath(), "HighRangeRef=19.504762\nLowRangeRef=2.048\n".getBytes());
      u.start();
    }
    Files.write(new File(s.dir, "test.seq").toPath(), (";CRC debug\n" + script).getBytes());
    Files.write(new File(s.dir, "Q8Test.cfg").toPath(), ("Eth1Network=" + net + "\nEth1Start=6\nEth1End=9\nQ8Dir=" + s.dir
        + "/\nQ8Programs=" + progs + "/\nDBDir=" + db + "\nIntermedDir=" + s.dir + "/int\nReportDir=" + s.dir
        + "/rep\nScript=" + s.dir + "/test.seq\nPecos4Storage=64MB\n" + cfg).getBytes());
    Q8Test.main(new String[0]);
    Q8TestFrame f = Q8FixtureSupport.frame(Q8TestFrame.class);
    f.discoverButton_actionPerformed(null);
    Q8FixtureSupport.waitFor(() -> s.shown.contains(units.length + " units discovered"), 40000);
    assertEquals(s.shown.toString(), units.length, Q8BTestUnit.count());
    return f;
  }

  /** Presses Start and waits for the batch to end. */
  static void run(Q8TestFrame f, long ms) throws Exception
  {
    f.startButton_actionPerformed(null);
    Q8FixtureSupport.waitFor(() -> Q8TestFrame._batchTestWorker == null, ms);
    assertNull("batch still running", Q8TestFrame._batchTestWorker);
  }

  /** The one folder in dir (a batch's intermediate or report folder). */
  static File only(File dir)
  {
    File[] l = dir.listFiles();
    assertEquals(1, l.length);
    return l[0];
  }

  @Test
  public void startRunsTheScriptOnBothUnitsAndGradesThem() throws Exception
  {
    File chamber = new File("chamber.state");
    try
    {
      withUnits((s, net, a, b) -> {
        b.sdCardFitted = false;
        Q8TestFrame f = bench(s, net, "ReadSNFromLBB=true\n", "SUBTITLE Chamber power\nTEMP 30\nSENSORPWR\nDEVICES\nEND\n", a, b);
        s.answers.put("Pecos4 MUST be running", "no");
        s.answers.put("Purge the data", "no");
        run(f, 90000);

        // Pecos4's files and the authorisation record the program writes for each unit
        String auth = read(new File(s.dir, "Programs/auth.ini"));
        assertTrue(auth, auth.matches("100125=[0-9A-Fa-f]{32}\\r?\\n100126=[0-9A-Fa-f]{32}\\r?\\n"));
        assertNotEquals(auth.substring(7, 39), auth.substring(auth.indexOf('\n') + 8).trim());
        String st = read(new File(s.dir, "Programs/stations660.ini"));
        assertTrue(st, st.startsWith("[0042_1]\ndir=old\n[0079_1]\n") && st.contains("[0080-1-W]")
            && st.endsWith("[Pecos4_Stations]\nname_0=0079_1\nname_1=0080_1\n"));
        String ini = read(new File(s.dir, "Units/0079_1/station.ini"));
        assertTrue(ini, ini.contains("q660eth=" + net + "7\nq660sn=100125\nwebport=10079\nstation=XX-00079\nfilemax=131072\ntotaldisk=64\nrate=100"));
        assertEquals("power=on\nsetpoint=30\n", read(chamber));

        kmi.tools.ConfigFile dirs = new kmi.tools.ConfigFile(new File(only(new File(s.dir, "int")), "unitdirs.cfg").getPath());
        dirs.read();
        assertEquals("0080", dirs.getValue("UnitSN2"));
        assertEquals("5180048", dirs.getValue("UnitLBB2"));
        assertEquals("false", dirs.getValue("Aborted"));
        assertEquals("30", dirs.getValue("LowTemp"));

        // the measured rails pass unit 0079; the card missing from 0080 fails it
        File rep = only(new File(s.dir, "rep"));
        String ua = read(new File(rep, "unit_0079.html"));
        assertTrue(ua, ua.contains(" - PASS") && ua.contains("<H2>Chamber power</H2>Temperature set to 30<BR>Sensor power check<BR>"
            + "SENSORPWR: +RAIL (12.1V)<BR>SENSORPWR: -RAIL (-12.1V)<BR>SENSORPWR: V3P3P (3.3V)<BR>SENSORPWR: REF2P048 (2.048V)<BR>"));
        String ub = read(new File(rep, "unit_0080.html"));
        assertTrue(ub, ub.contains("Failed.") && ub.contains("DEVICES: SD: no card") && ub.contains("DEVICES: Failed storage device test"));
        assertTrue(new File(rep, "unit_0079_data/station.ini").isFile());
        assertTrue(new File(rep, "test.seq").isFile());
        String batch = read(new File(rep, "batch.txt"));
        assertTrue(batch, batch.contains("Temperature range: 30 to 30") && batch.contains("Units passed:\n   S/N 0079 - Passed\r\n")
            && batch.contains("Units failed:\n   S/N 0080 - FAILED (see unit report)\r\n"));
        assertEquals("chamber_done", a.testPhase);
        assertEquals("chamber_fail", b.testPhase);
        assertTrue(a.usbPower && b.usbPower);
      });
    }
    finally
    {
      chamber.delete();
    }
  }
}
