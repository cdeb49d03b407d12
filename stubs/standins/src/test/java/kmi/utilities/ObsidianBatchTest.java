package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * ObsidianTest's chamber batch, run as the operator does in a folder of its own: Discover, then
 * Start runs the script (chamber set point through settemp, a command on each unit's console
 * whose result file is fetched by FTP); Abort stops it while the units are busy with the next
 * command, and the batch and unit reports are written, marked aborted.
 */
public class ObsidianBatchTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  File station(String script) throws Exception
  {
    units = new RecorderUnits();
    for(int h = 2; h <= 3; h++)
    {
      units.start(h, "UnitTagNo=" + (500 + h), "Password=secret", "password.console=kmi");
      Files.write(units.file(h, "usr/rock/SMARTSDist/config/layout.cfg").toPath(), "Type=ContinuousRecorder\n".getBytes());
    }
    Files.write(units.file(2, "root/bin/tempcheck").toPath(), "echo PASS 24.8 C > /tmp/tempcheck_result.txt\n".getBytes());
    Files.write(units.file(3, "root/bin/tempcheck").toPath(), "echo FAIL 61.0 C > /tmp/tempcheck_result.txt\n".getBytes());
    for(int h = 2; h <= 3; h++)
      Files.write(units.file(h, "root/bin/slowcheck").toPath(), "sleep 60\n".getBytes());
    File home = units.dir;
    File seq = new File(home, "chamber.seq");
    Files.write(seq.toPath(), script.getBytes());
    assertNull(kmi.tools.FileUtil.crcSet(seq.getPath(), "2026-12-17", "1"));
    Files.write(new File(home, "obsidiantest.ini").toPath(), ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=3\n"
      + "rootPassword=secret\nScript=" + seq + "\n").getBytes());
    return home;
  }

  static String report(File home, String name) throws Exception
  {
    for(File d : home.listFiles())
      if(new File(d, "batch.txt").isFile()) return new String(Files.readAllBytes(new File(d, name).toPath()));
    return "no report in " + java.util.Arrays.toString(home.list());
  }

  @Test
  public void startRunsTheScriptAndAbortStopsIt() throws Exception
  {
    File home = station(";batch\nTEMP 30\nRHCOMMAND 60 tempcheck\nRHCOMMAND 600 slowcheck\nTEMP 40\n");
    String out = RecorderUnits.runJava(home, 200, "standins.unit.PressButtons", "kmi.utilities.ObsidianTestFrame",
      "discoverButton_actionPerformed=Discovery completed", "startButton_actionPerformed=: Command slowcheck",
      "abortButton_actionPerformed=Test aborted");
    assertTrue(out, out.contains("status: Test aborted"));
    // the chamber went to the first set point; the run stopped before the second
    assertEquals("power=on\nsetpoint=30\n", new String(Files.readAllBytes(new File(home, "chamber.state").toPath())));
    String batch = report(home, "batch.txt");
    assertTrue(batch, batch.matches("(?s).*Ended: \\d\\d/\\d\\d/20\\d\\d [0-9:]+ - \\(Aborted\\).*Temperature range: 30 to 30.*"));
    String u2 = report(home, "unit_502.txt"), u3 = report(home, "unit_503.txt");
    assertTrue(u2, u2.contains(" - (Aborted)") && !u2.contains("Warning(s): tempcheck"));
    assertTrue(u3, u3.contains("Warning(s): tempcheck: Needs review"));
    // the failed result is kept on the unit under a time-stamped name
    assertEquals(1, units.file(3, "tmp").list((d, n) -> n.endsWith("_tempcheck_result.txt")).length);
  }
}
