package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * ObsidianTest: Discover polls the eth0 range (obsidiantest.ini), logs in by telnet and reads the
 * unit tags; a unit's Test runs the local eth0.ini on the unit and reads its result file.
 */
public class ObsidianTestFrameTest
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

  /** Two units (hosts 2, 3) with their link test programs; Discover; Eth0 alone selected; Test on each. */
  ObsidianTestFrame discoverAndTestEth0(String ethtest2, String ethtest3, int timeout) throws Exception
  {
    units = new RecorderUnits();
    for(int h = 2; h <= 3; h++)
    {
      units.start(h, "UnitTagNo=" + (500 + h), "Password=secret");
      Files.write(units.file(h, "usr/rock/SMARTSDist/config/layout.cfg").toPath(), "Type=ContinuousRecorder\n".getBytes());
    }
    // the units' own link test programs
    Files.write(units.file(2, "root/bin/ethtest").toPath(), ethtest2.getBytes());
    Files.write(units.file(3, "root/bin/ethtest").toPath(), ethtest3.getBytes());
    Files.write(new File(units.dir, "eth0.ini").toPath(), ("#timeout " + timeout + "\nethtest > /tmp/eth0_result.txt\n").getBytes());
    System.setProperty("user.dir", units.dir.getPath());
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "obsidiantest.ini").toPath(),
      ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=4\nrootPassword=secret\n").getBytes());
    ObsidianTestFrame f = new ObsidianTestFrame();
    f.discoverButton_actionPerformed(null);
    for(int i = 0; i < 600 && !f.statusBar.getText().startsWith("Discovery completed"); i++) Thread.sleep(100);
    assertEquals("Discovery completed", f.statusBar.getText());
    assertEquals(2, OTestUnit.count());
    assertEquals("502", OTestUnit.getUnit(0)._sn);
    assertEquals("503", OTestUnit.getUnit(1)._sn);
    standins.unit.AnswerDialogs.start();
    standins.unit.AnswerDialogs.messages.clear();
    for(int i = 0; i < 2; i++)
    {
      // the Eth0 test alone
      OTestUnit.generalSelect(i).setSelectedIndex(0);
      OTestUnit.serialSelect(i).setSelectedIndex(0);
      OTestUnit.sd1Select(i).setSelectedIndex(0);
      OTestUnit.sd2Select(i).setSelectedIndex(0);
      OTestUnit.gpioSelect(i).setSelectedIndex(0);
    }
    OTestUnit.getUnit(0).testButton_actionPerformed(null);
    OTestUnit.getUnit(1).testButton_actionPerformed(null);
    for(int i = 0; i < 600 && standins.unit.AnswerDialogs.messages.size() < 2; i++) Thread.sleep(100);
    return f;
  }

  @Test
  public void discoverThenTestEachUnit() throws Exception
  {
    ObsidianTestFrame f = discoverAndTestEth0("echo PASS 100 Mb/s\n", "echo FAIL no carrier\n", 20);
    assertTrue(standins.unit.AnswerDialogs.messages.toString(), standins.unit.AnswerDialogs.messages.contains("Test completed"));
    assertEquals("Eth0: FAIL no carrier", OTestUnit.getUnit(1)._error);
    assertNull(OTestUnit.getUnit(0)._error);
    f.dispose();
  }

  /** A test program that hangs past the script's #timeout, and one that leaves an empty result, are reported. */
  @Test
  public void hungTestProgramAndEmptyResultAreReported() throws Exception
  {
    ObsidianTestFrame f = discoverAndTestEth0("sleep 30\necho PASS\n", "echo -n\n", 3);
    assertEquals("Eth0: Script did not complete within specified timeout", OTestUnit.getUnit(0)._error);
    assertEquals("Eth0: Unspecified script error", OTestUnit.getUnit(1)._error);
    f.dispose();
  }

  /**
   * Test Select takes the script typed in the chooser (".seq" added) and keeps it; Scan refuses a
   * script whose CRC stamp does not match and estimates the run time of a stamped one.
   */
  @Test
  public void selectThenScanChecksTheStampAndEstimatesTheRunTime() throws Exception
  {
    units = new RecorderUnits();
    File script = new File(units.dir, "chamber.seq");
    Files.write(script.toPath(), ";chamber run\nTEMP 25\nSLEEP 1:30\nRHCOMMAND 1800 calcheck\n".getBytes());
    assertNull(kmi.tools.FileUtil.crcSet(script.getPath(), "2026-12-17", "1"));
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "obsidiantest.ini").toPath(), ("PATH=" + units.dir + "\n").getBytes());
    standins.unit.AnswerDialogs.start();
    ObsidianTestFrame f = new ObsidianTestFrame();
    standins.unit.AnswerDialogs.chooserName = "chamber";
    f.selectButton_actionPerformed(null);
    standins.unit.AnswerDialogs.chooserName = null;
    String ini = new String(Files.readAllBytes(new File(units.dir, "obsidiantest.ini").toPath()));
    assertTrue(ini, ini.contains("Script=" + script + "\n"));
    standins.unit.AnswerDialogs.messages.clear();
    f.scanButton_actionPerformed(null);
    assertEquals("[Estimated run time: 02:00 (hh:mm)]", standins.unit.AnswerDialogs.messages.toString());
    // an edited line breaks the stamp
    String text = new String(Files.readAllBytes(script.toPath())).replace("SLEEP 1:30", "SLEEP 9:30");
    Files.write(script.toPath(), text.getBytes());
    standins.unit.AnswerDialogs.messages.clear();
    f.scanButton_actionPerformed(null);
    assertEquals("CRC mismatch in " + script, f.statusBar.getText());
    f.dispose();
  }

  /** Start on the stamped script (edited from, to afterwards when given); the run's end is waited for. */
  ObsidianTestFrame start(String text, String from, String to) throws Exception
  {
    units = new RecorderUnits();
    boolean logs = new File("testlogs").exists();
    File script = new File(units.dir, "chamber.seq");
    Files.write(script.toPath(), text.getBytes());
    assertNull(kmi.tools.FileUtil.crcSet(script.getPath(), "2026-12-17", "1"));
    if(from != null) Files.write(script.toPath(), new String(Files.readAllBytes(script.toPath())).replace(from, to).getBytes());
    System.setProperty("user.dir", units.dir.getPath());
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "obsidiantest.ini").toPath(), ("Script=" + script + "\n").getBytes());
    standins.unit.AnswerDialogs.start();
    ObsidianTestFrame f = new ObsidianTestFrame();
    OTestUnit.init(f);
    f.startButton_actionPerformed(null);
    for(int i = 0; i < 100 && ObsidianTestFrame._batchTestWorker != null; i++) Thread.sleep(100);
    if(!logs) new File("testlogs").delete();
    return f;
  }

  /** Start with a script whose stamp no longer matches: the run ends at once, so Start, Discover and Abort are as before. */
  @Test
  public void startWithABrokenStampLeavesStartUsable() throws Exception
  {
    ObsidianTestFrame f = start(";chamber run\nSLEEP 0:01\n", "SLEEP 0:01", "SLEEP 9:01");
    assertNull(ObsidianTestFrame._batchTestWorker);
    assertTrue(f.statusBar.getText(), f.statusBar.getText().startsWith("CRC mismatch in "));
    assertFalse(ObsidianTestFrame._abortButton.isEnabled());
    f.dispose();
  }

  /** A line of blanks in the script is passed over like an empty one, and the run goes on to its end. */
  @Test
  public void aLineOfBlanksInTheScriptIsPassedOver() throws Exception
  {
    ObsidianTestFrame f = start(";chamber run\n \t \nSUBTITLE blanks\n", null, null);
    assertNull(ObsidianTestFrame._batchTestWorker);
    assertTrue(f.statusBar.getText(), f.statusBar.getText().startsWith("Test complete at: "));
    f.dispose();
  }
}
