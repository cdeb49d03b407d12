package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * EtnaTest: Discover polls the eth0 range (etnatest.ini), logs in as root by telnet and reads type
 * and tag (Etna2 and iCOBI3 units). A unit's Test runs eth0.ini on it, then the PreTest
 * script's RHCOMMAND on its console, whose result file is fetched by FTP: PASS, or needs review.
 */
public class EtnaTestFrameTest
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
  public void discoverThenTestEachUnit() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=702", "RockType=Etna2", "Password=secret", "password.console=PASSWORD_PLACEHOLDER");
    units.start(3, "UnitTagNo=703", "RockType=iCOBI3", "Password=secret", "password.console=PASSWORD_PLACEHOLDER");
    Files.write(units.file(2, "root/bin/tempcheck").toPath(), "echo PASS 24.8 C > /tmp/tempcheck_result.txt\n".getBytes());
    Files.write(units.file(3, "root/bin/tempcheck").toPath(), "echo FAIL 61.0 C over limit > /tmp/tempcheck_result.txt\n".getBytes());
    for(int h = 2; h <= 3; h++)
      Files.write(units.file(h, "root/bin/ethtest").toPath(), "echo PASS\n".getBytes());
    Files.write(new File(units.dir, "eth0.ini").toPath(), "#timeout 20\nethtest > /tmp/eth0_result.txt\n".getBytes());
    File pretest = new File(units.dir, "pretest.seq");
    Files.write(pretest.toPath(), ";temperature\nRHCOMMAND 30 tempcheck\n".getBytes());
    System.setProperty("user.dir", units.dir.getPath());
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "etnatest.ini").toPath(),
      ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=3\nrootPassword=secret\nSubScriptFile=" + pretest + "\n").getBytes());
    EtnaTestFrame f = new EtnaTestFrame();
    f.discoverButton_actionPerformed(null);
    for(int i = 0; i < 600 && !f.statusBar.getText().startsWith("Discovery completed"); i++) Thread.sleep(100);
    assertEquals("Discovery completed", f.statusBar.getText());
    assertEquals(2, ETestUnit.count());
    assertEquals("702", ETestUnit.getUnit(0)._sn);
    assertEquals(units.prefix + "3", ETestUnit.getUnit(1)._eth1);
    standins.unit.AnswerDialogs.start();
    standins.unit.AnswerDialogs.messages.clear();
    for(int i = 0; i < 2; i++)
    {
      ETestUnit.generalSelect(i).setSelectedIndex(0);
      ETestUnit.serialSelect(i).setSelectedIndex(0);
      ETestUnit.cf1Select(i).setSelectedIndex(0);
      ETestUnit.cf2Select(i).setSelectedIndex(0);
      ETestUnit.sdSelect(i).setSelectedIndex(0);
      ETestUnit.gpioSelect(i).setSelectedIndex(0);
      ETestUnit.getUnit(i).testButton_actionPerformed(null);
    }
    for(int i = 0; i < 600 && (ETestUnit.getUnit(1)._warning == null || units.file(2, "tmp/tempcheck_result.txt").exists()); i++)
      Thread.sleep(100);
    assertEquals("tempcheck: Needs review", ETestUnit.getUnit(1)._warning);
    assertNull(ETestUnit.getUnit(0)._warning);
    assertNull(ETestUnit.getUnit(0)._error);
    assertFalse(units.file(2, "tmp/tempcheck_result.txt").exists());
    f.dispose();
  }

  /**
   * Test Select takes the script typed in the chooser (".seq" added) and keeps it; Scan estimates
   * the run time from SLEEP and RHCOMMAND lines and stops at an unknown command.
   */
  @Test
  public void selectThenScanEstimatesTheRunTimeAndRefusesAnUnknownCommand() throws Exception
  {
    units = new RecorderUnits();
    File script = new File(units.dir, "chamber.seq");
    Files.write(script.toPath(), ";chamber run\nTEMP -10\nSLEEP 1:30\nRHCOMMAND 1800 calcheck\nSUBTITLE cold\n".getBytes());
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "etnatest.ini").toPath(), ("PATH=" + units.dir + "\n").getBytes());
    standins.unit.AnswerDialogs.start();
    EtnaTestFrame f = new EtnaTestFrame();
    standins.unit.AnswerDialogs.chooserName = "chamber";
    f.selectButton_actionPerformed(null);
    standins.unit.AnswerDialogs.chooserName = null;
    String ini = new String(Files.readAllBytes(new File(units.dir, "etnatest.ini").toPath()));
    assertTrue(ini, ini.contains("Script=" + script + "\n"));
    standins.unit.AnswerDialogs.messages.clear();
    f.scanButton_actionPerformed(null);
    assertEquals("[Estimated run time: 02:00 (hh:mm)]", standins.unit.AnswerDialogs.messages.toString());
    Files.write(script.toPath(), "TEMP 25\nWAIT 5\nSLEEP 1:30\n".getBytes());
    standins.unit.AnswerDialogs.messages.clear();
    f.scanButton_actionPerformed(null);
    assertEquals("Invalid sequence command: WAIT 5", f.statusBar.getText());
    assertEquals("[]", standins.unit.AnswerDialogs.messages.toString());
    f.dispose();
  }

  /** Start with the script file gone: the run ends at once, so Start, Discover and the unit buttons come back. */
  @Test
  public void startWithTheScriptGoneLeavesStartUsable() throws Exception
  {
    units = new RecorderUnits();
    boolean logs = new File("testlogs").exists();
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "etnatest.ini").toPath(), ("Script=" + new File(units.dir, "gone.seq") + "\n").getBytes());
    EtnaTestFrame f = new EtnaTestFrame();
    f.startButton_actionPerformed(null);
    for(int i = 0; i < 100 && EtnaTestFrame._batchTestWorker != null; i++) Thread.sleep(100);
    if(!logs) new File("testlogs").delete();
    assertNull(EtnaTestFrame._batchTestWorker);
    assertEquals("Script file not found at scan!", f.statusBar.getText());
    assertFalse(EtnaTestFrame._abortButton.isEnabled());
    f.dispose();
  }
}
