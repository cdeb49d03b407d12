package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * ObsidianTest's chamber batch, run as the operator does in a folder of its own: Discover, then
 * Start runs the script (chamber set point through settemp, a command on each unit's console
 * whose result file is fetched by FTP) to its end and writes the batch and unit reports; Abort
 * stops a run while the units are busy with a command, and the reports are marked aborted.
 * EtnaBatchTest and SlateBatchTest run the aborted batch on their stations.
 */
public class ObsidianBatchTest
{
  @Test
  public void startRunsTheScriptAndAbortStopsIt() throws Exception
  {
    runAndAbort("kmi.utilities.ObsidianTestFrame", "obsidiantest.ini", u -> "", 500, "password.console=kmi");
  }

  @Test
  public void startRunsTheScriptToTheEnd() throws Exception
  {
    RecorderUnits units = new RecorderUnits();
    try
    {
      File home = station(units, "obsidiantest.ini", "", 500, ";batch\nTEMP 30\nRHCOMMAND 60 tempcheck\n", "password.console=kmi");
      String out = RecorderUnits.runJava(home, 200, "standins.unit.PressButtons", "kmi.utilities.ObsidianTestFrame",
        "discoverButton_actionPerformed=Discovery completed", "startButton_actionPerformed=Test complete");
      assertTrue(out, out.matches("(?s).*status: Test complete at: \\d\\d/\\d\\d/20\\d\\d [0-9:]+\n.*"));
      String batch = report(home, "batch.txt");
      assertTrue(batch, batch.matches("(?s).*Units passed:\\s+S/N 502 - Passed\\s+S/N 503 - Passed\\s+Units failed:\\s+NONE.*"));
      assertTrue(report(home, "unit_502.txt").contains(" - PASS"));
      assertTrue(report(home, "unit_503.txt").contains("Warning(s): tempcheck: Needs review"));
    }
    finally
    {
      units.stop();
    }
  }

  /**
   * Two units tagged tagBase+2 and tagBase+3 (root password "secret", the other params) with
   * their check programs, and the station's ini naming their network and the stamped script.
   */
  static File station(RecorderUnits units, String ini, String keys, int tagBase, String script, String... params) throws Exception
  {
    for(int h = 2; h <= 3; h++)
    {
      String[] p = java.util.Arrays.copyOf(params, params.length + 2);
      p[params.length] = "UnitTagNo=" + (tagBase + h);
      p[params.length + 1] = "Password=secret";
      units.start(h, p);
      Files.write(units.file(h, "usr/rock/SMARTSDist/config/layout.cfg").toPath(), "Type=ContinuousRecorder\n".getBytes());
      Files.write(units.file(h, "root/bin/slowcheck").toPath(), "sleep 60\n".getBytes());
    }
    Files.write(units.file(2, "root/bin/tempcheck").toPath(), "echo PASS 24.8 C > /tmp/tempcheck_result.txt\n".getBytes());
    Files.write(units.file(3, "root/bin/tempcheck").toPath(), "echo FAIL 61.0 C > /tmp/tempcheck_result.txt\n".getBytes());
    File home = units.dir;
    File seq = new File(home, "chamber.seq");
    Files.write(seq.toPath(), script.getBytes());
    assertNull(kmi.tools.FileUtil.crcSet(seq.getPath(), "2026-12-17", "1"));
    Files.write(new File(home, ini).toPath(), ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=3\n" + keys
      + "rootPassword=secret\nScript=" + seq + "\n").getBytes());
    return home;
  }

  /** runAndAbort below on units of its own, stopped at the end; keys (the ini's own lines) may name the units' prefix. */
  static void runAndAbort(String frame, String ini, Function<RecorderUnits, String> keys, int tagBase, String... params) throws Exception
  {
    RecorderUnits units = new RecorderUnits();
    try
    {
      runAndAbort(units, frame, ini, keys.apply(units), tagBase, params);
    }
    finally
    {
      units.stop();
    }
  }

  /** The station's batch started and aborted in the second console command; chamber and reports checked. */
  static void runAndAbort(RecorderUnits units, String frame, String ini, String keys, int tagBase, String... params) throws Exception
  {
    File home = station(units, ini, keys, tagBase, ";batch\nTEMP 30\nRHCOMMAND 60 tempcheck\nRHCOMMAND 600 slowcheck\nTEMP 40\n", params);
    String out = RecorderUnits.runJava(home, 200, "standins.unit.PressButtons", frame,
      "discoverButton_actionPerformed=Discovery completed", "startButton_actionPerformed=: Command slowcheck",
      "abortButton_actionPerformed=Test aborted");
    assertTrue(out, out.contains("status: Test aborted"));
    // the chamber went to the first set point; the run stopped before the second
    assertEquals("power=on\nsetpoint=30\n", new String(Files.readAllBytes(new File(home, "chamber.state").toPath())));
    String batch = report(home, "batch.txt");
    assertTrue(batch, batch.matches("(?s).*Ended: \\d\\d/\\d\\d/20\\d\\d [0-9:]+ - \\(Aborted\\).*Temperature range: 30 to 30.*"));
    String u2 = report(home, "unit_" + (tagBase + 2) + ".txt"), u3 = report(home, "unit_" + (tagBase + 3) + ".txt");
    assertTrue(u2, u2.contains(" - (Aborted)") && !u2.contains("Warning(s): tempcheck"));
    assertTrue(u3, u3.contains("Warning(s): tempcheck: Needs review"));
    // the failed result is kept on the unit under a time-stamped name
    assertEquals(1, units.file(3, "tmp").list((d, n) -> n.endsWith("_tempcheck_result.txt")).length);
  }

  static String report(File home, String name) throws Exception
  {
    for(File d : home.listFiles())
      if(new File(d, "batch.txt").isFile()) return new String(Files.readAllBytes(new File(d, name).toPath()));
    return "no report in " + java.util.Arrays.toString(home.list());
  }
}
