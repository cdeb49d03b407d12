package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;
import standins.unit.AnswerDialogs;
import standins.unit.RecorderUnit;
import standins.unit.RecorderUnits;

/**
 * PebbleTest: Discover takes the units KMIScan.jar reports on Eth1Network, pings them and reads
 * their EEPROM through plink; Test Select picks the script; Start runs it on every unit (SD card
 * test through plink, GPS time quality on the Pebble console 9991) and writes the reports. A unit
 * of another type or one plink can't read is left out; a unit whose LBB has no database entry
 * stops the run.
 */
public class PebbleTestFrameTest
{
  RecorderUnits units;
  final List<RecorderUnit> started = new ArrayList<RecorderUnit>();
  final List<Process> ptys = new ArrayList<Process>();
  String home = System.getProperty("user.home");

  @After
  public void tearDown() throws Exception
  {
    for(RecorderUnit u : started) u.puttyHostKey(false);
    units.stop();
    for(Process p : ptys) p.destroyForcibly();
    AnswerDialogs.stop();
    System.setProperty("user.home", home);
  }

  @Test
  public void discoverSelectAndRunAScript() throws Exception
  {
    units = new RecorderUnits();
    for(int h = 2; h <= 3; h++)
    {
      RecorderUnit u = units.start(h, "SerialNumber=E00" + h, "UnitTagNo=4" + h, "RockType=Pebble", "SMARTS.SWVersion=2.1");
      u.puttyHostKey(true);
      started.add(u);
      Files.write(units.file(h, "root/bin/pbltq").toPath(), "echo TQ=100\n".getBytes());
    }
    // a unit of another type on the same network is not taken
    RecorderUnit other = units.start(4, "SerialNumber=E004", "UnitTagNo=44", "RockType=Etna2");
    other.puttyHostKey(true);
    started.add(other);
    // nor a Pebble whose EEPROM plink can't read (its host key was never accepted)
    units.start(5, "SerialNumber=E005", "UnitTagNo=45", "RockType=Pebble");
    Files.write(units.file(2, "root/bin/test_sd2").toPath(), "echo PASS\n".getBytes());
    // each unit's LBB on a serial port of its own (RecorderUnit's lbb=PTY; lbbSerial here), the
    // second unit's listed first to the Discover button's port scan
    String[] lbbPort = new String[2];
    for(int i = 0; i < 2; i++)
    {
      File a = new File(units.dir, "ttyPb" + i + (units.dir.getName().hashCode() & 0xffff));
      ptys.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + a + "x").start());
      for(int k = 0; k < 100 && !a.exists(); k++) Thread.sleep(50);
      lbbPort[i] = a.getPath();
      RecorderUnit u = started.get(i);
      Thread t = new Thread(() -> {
        try { u.lbbSerial(new java.io.FileInputStream(a + "x"), new java.io.FileOutputStream(a + "x")); } catch(java.io.IOException e) {}
      });
      t.setDaemon(true);
      t.start();
    }
    System.setProperty("gnu.io.rxtx.SerialPorts", lbbPort[1] + File.pathSeparator + lbbPort[0]);
    Files.write(units.file(3, "root/bin/test_sd2").toPath(), "echo Error: no SD card\n".getBytes());
    File dir = units.dir;
    Q8FixtureSupport.jar(new File(dir, "Programs"), "KMIScan", "standins.unit.KMIScan", "standins.unit.KMIScan");
    File script = new File(dir, "chamber.seq");
    Files.write(script.toPath(), ";chamber run\nSUBTITLE Room\nTEMP 25\nSDTEST\nWAITGPS 80 60\nEND\n".getBytes());
    assertNull(kmi.tools.FileUtil.crcSet(script.getPath(), "2026-12-17", "1"));
    new File(dir, "db").mkdirs();
    Files.write(new File(dir, "db/LBB_0000042.cfg").toPath(), "HighRangeRef=19.5\n".getBytes());
    System.setProperty("user.home", dir.getPath());
    Files.write(new File(dir, "PebbleTest.cfg").toPath(), ("Eth1Network=" + units.prefix + "\nEth1Start=2\nEth1End=5\nPebbleDir="
      + dir + "/\nIgnoreChamber=true\nDBDir=" + dir + "/db\nIntermedDir=" + dir + "/im\nReportDir=" + dir
      + "/reports\nRetrieveData=false\n").getBytes());
    AnswerDialogs.start();
    AnswerDialogs.messages.clear();
    PebbleTestFrame f = new PebbleTestFrame();
    f.discoverButton_actionPerformed(null);
    for(int i = 0; i < 600 && !f.statusBar.getText().startsWith("Discovery completed"); i++) Thread.sleep(100);
    assertEquals("Discovery completed", f.statusBar.getText());
    assertEquals(2, PebbleBTestUnit.count());
    assertEquals("0042", PebbleBTestUnit.getSN(0));
    assertEquals("E002", PebbleBTestUnit.getESN(0));
    assertEquals(units.prefix + "3", PebbleBTestUnit.getEth1(1));

    // Test Select: the operator picks the script in the file chooser
    AnswerDialogs.stop();
    new Thread(() -> {
      for(int i = 0; i < 100; i++)
      {
        try { Thread.sleep(200); } catch(InterruptedException e) { return; }
        for(java.awt.Window w : java.awt.Window.getWindows())
          for(java.awt.Component c : standinsChildren(w))
            if(c instanceof JFileChooser && w.isShowing())
            {
              SwingUtilities.invokeLater(() -> { ((JFileChooser)c).setSelectedFile(script); ((JFileChooser)c).approveSelection(); });
              return;
            }
      }
    }).start();
    f.selectButton_actionPerformed(null);
    assertEquals(script.getPath(), PebbleTestFrame._cfg.getValue("Script"));
    AnswerDialogs.start();

    // All COM find: each unit's sensor control output 1 alone is switched on, and the port whose
    // LBB reads it is the unit's; each LBB has its database entry
    assertEquals(2, PebbleTestFrame._commPortList.size());
    f.allCOMButton_actionPerformed(null);
    for(int i = 0; i < 600 && !(PebbleTestFrame._commPortList.isEmpty() && started.get(1).pebble.scb == 0); i++) Thread.sleep(100);
    assertEquals(lbbPort[0], PebbleBTestUnit.getUnit(0)._lbbCommPort);
    assertEquals(lbbPort[1], PebbleBTestUnit.getUnit(1)._lbbCommPort);
    assertFalse(AnswerDialogs.messages.toString(), AnswerDialogs.messages.toString().contains("No COM port match"));
    for(int i = 0; i < 2; i++)
      PebbleBTestUnit.currentLBB(i).setText("42");
    // a unit whose LBB has no database entry stops the run before the script
    PebbleBTestUnit.currentLBB(1).setText("43");
    f.startButton_actionPerformed(null);
    for(int i = 0; i < 300 && !f.statusBar.getText().equals("Aborted"); i++) Thread.sleep(100);
    assertEquals("Aborted", f.statusBar.getText());
    assertTrue(AnswerDialogs.messages.toString(), AnswerDialogs.messages.contains("Database entry not found for LBB 0000043!"));
    assertFalse(new File(dir, "im").exists());
    PebbleBTestUnit.currentLBB(1).setText("42");
    f.startButton_actionPerformed(null);
    for(int i = 0; i < 1200 && !f.statusBar.getText().equals("Tests complete"); i++) Thread.sleep(100);
    assertEquals("Tests complete", f.statusBar.getText());
    assertTrue(new String(Files.readAllBytes(units.file(2, "var/log/commands.log").toPath())).contains("kmiex @KMITester"));
    File[] reports = new File(dir, "reports").listFiles();
    assertEquals(1, reports.length);
    String batch = new String(Files.readAllBytes(new File(reports[0], "batch.txt").toPath()));
    assertTrue(batch, batch.matches("(?s).*Units passed:\\s+S/N 0042.*Units failed:\\s+S/N 0043 - FAILED.*"));
    String r2 = new String(Files.readAllBytes(new File(reports[0], "unit_0042.html").toPath()));
    String r3 = new String(Files.readAllBytes(new File(reports[0], "unit_0043.html").toPath()));
    assertTrue(r2, r2.contains("<H2>Room</H2>") && r2.contains("SD card check") && r2.contains("Waited for GPS 80%"));
    assertFalse(r2, r2.contains("Error"));
    assertTrue(r3, r3.contains("Error: SDTEST: Error: no SD card"));
    f.dispose();
  }

  static List<java.awt.Component> standinsChildren(java.awt.Container c)
  {
    List<java.awt.Component> l = new ArrayList<java.awt.Component>();
    for(java.awt.Component k : c.getComponents())
    {
      l.add(k);
      if(k instanceof java.awt.Container) l.addAll(standinsChildren((java.awt.Container)k));
    }
    return l;
  }
}
