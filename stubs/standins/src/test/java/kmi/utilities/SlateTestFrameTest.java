package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * SlateTest: Discover polls both networks (slatetest.ini); a unit seen on the second network with
 * the serial of one found on the first gets that address as its Eth1. A unit's Test runs the link
 * script on each of its addresses, then the PreTest script's RHCOMMAND on its console, whose result
 * file is fetched by FTP: PASS, or needs review.
 */
public class SlateTestFrameTest
{
  RecorderUnits units;
  String home = System.getProperty("user.home");
  String cwd = System.getProperty("user.dir");

  @After
  public void tearDown()
  {
    units.stop();
    standins.unit.AnswerDialogs.stop();
    System.setProperty("user.home", home);
    System.setProperty("user.dir", cwd);
  }

  @Test
  public void discoverJoinsBothNetworkPortsThenTestEachUnit() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=802", "Password=secret", "password.console=PASSWORD_PLACEHOLDER");
    units.start(3, "UnitTagNo=803", "Password=secret", "password.console=PASSWORD_PLACEHOLDER");
    units.alias(units.prefix + "12", 2);
    Files.write(units.file(2, "root/bin/tempcheck").toPath(), "echo PASS 24.8 C > /tmp/tempcheck_result.txt\n".getBytes());
    Files.write(units.file(3, "root/bin/tempcheck").toPath(), "echo FAIL 61.0 C over limit > /tmp/tempcheck_result.txt\n".getBytes());
    for(int h = 2; h <= 3; h++)
      Files.write(units.file(h, "root/bin/ethtest").toPath(), "echo ran >> /tmp/ethtest_runs.txt\necho PASS\n".getBytes());
    for(String eth : new String[] { "eth0", "eth1" })
      Files.write(new File(units.dir, eth + ".ini").toPath(), ("#timeout 20\nethtest > /tmp/" + eth + "_result.txt\n").getBytes());
    File pretest = new File(units.dir, "pretest.seq");
    Files.write(pretest.toPath(), ";temperature\nRHCOMMAND 30 tempcheck\n".getBytes());
    System.setProperty("user.dir", units.dir.getPath());
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "slatetest.ini").toPath(),
      ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=3\neth1Network=" + units.prefix
        + "\neth1Minimum=12\neth1Maximum=13\nrootPassword=secret\nSubScriptFile=" + pretest + "\n").getBytes());
    SlateTestFrame f = new SlateTestFrame();
    f.discoverButton_actionPerformed(null);
    for(int i = 0; i < 900 && !f.statusBar.getText().startsWith("Discovery completed"); i++) Thread.sleep(100);
    assertEquals("Discovery completed", f.statusBar.getText());
    assertEquals(2, TestUnit.count());
    assertEquals("802", TestUnit.getUnit(0)._sn);
    assertEquals(units.prefix + "12", TestUnit.getUnit(0)._eth2);
    assertEquals("NONE", TestUnit.getUnit(1)._eth2);
    standins.unit.AnswerDialogs.start();
    for(int i = 0; i < 2; i++)
    {
      TestUnit.generalSelect(i).setSelectedIndex(0);
      TestUnit.serialSelect(i).setSelectedIndex(0);
      TestUnit.cf1Select(i).setSelectedIndex(0);
      TestUnit.cf2Select(i).setSelectedIndex(0);
      TestUnit.sdSelect(i).setSelectedIndex(0);
      TestUnit.gpioSelect(i).setSelectedIndex(0);
      TestUnit.getUnit(i).testButton_actionPerformed(null);
    }
    for(int i = 0; i < 600 && (TestUnit.getUnit(1)._warning == null || units.file(2, "tmp/tempcheck_result.txt").exists()); i++)
      Thread.sleep(100);
    assertEquals("tempcheck: Needs review", TestUnit.getUnit(1)._warning);
    assertNull(TestUnit.getUnit(0)._warning);
    assertNull(TestUnit.getUnit(0)._error);
    assertNull(TestUnit.getUnit(1)._error);
    // the link script ran on both addresses of unit 802, on the one of 803
    assertEquals(2, Files.readAllLines(units.file(2, "tmp/ethtest_runs.txt").toPath()).size());
    assertEquals(1, Files.readAllLines(units.file(3, "tmp/ethtest_runs.txt").toPath()).size());
    assertFalse(units.file(2, "tmp/tempcheck_result.txt").exists());
    f.dispose();
  }

  /**
   * Test Select takes the script typed in the chooser (".seq" added); Scan of a script in
   * engineering mode (;CRC debug) says so, then estimates the run time (subtest windows, sleeps,
   * console commands); a script without a stamp is refused.
   */
  @Test
  public void selectThenScanAScriptUnderDevelopment() throws Exception
  {
    units = new RecorderUnits();
    File script = new File(units.dir, "cycle.seq");
    Files.write(script.toPath(), ";CRC debug\nSUBTEST 1:00 0:10\nSLEEP 0:30\nRHCOMMAND 1800 calcheck\n".getBytes());
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "slatetest.ini").toPath(), ("PATH=" + units.dir + "\n").getBytes());
    standins.unit.AnswerDialogs.start();
    SlateTestFrame f = new SlateTestFrame();
    standins.unit.AnswerDialogs.chooserName = "cycle";
    f.selectButton_actionPerformed(null);
    standins.unit.AnswerDialogs.chooserName = null;
    standins.unit.AnswerDialogs.messages.clear();
    f.scanButton_actionPerformed(null);
    assertEquals("[" + script + " is under development and is not released!, Estimated run time: 02:00 (hh:mm)]",
      standins.unit.AnswerDialogs.messages.toString());
    Files.write(script.toPath(), "SLEEP 0:30\n".getBytes());
    standins.unit.AnswerDialogs.messages.clear();
    f.scanButton_actionPerformed(null);
    assertEquals("CRC value is not first line of " + script, f.statusBar.getText());
    f.dispose();
  }
}
