package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * SlateTest's SUBTEST cycle on two units (TestUnit; EtnaTest's ETestUnit is the same copy): the
 * Eth0 FTP round trip, the pretest, the General SOH read of /proc/kmissp and script, the serial
 * script made from serial.ini for each port the unit lists (ttyS0), the CF1, CF2 and SD FTP tests with their mount
 * checks, and the GPIO loopback and script. Unit 803 has nothing mounted from /dev/hdb1, so CF2
 * fails it.
 */
public class SlateSubtestTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  @Test
  public void subtestCycleRunsEachUnitsTestsAndFailsTheUnitWithoutCF2() throws Exception
  {
    units = new RecorderUnits();
    File home = ObsidianSubtestTest.station(units, "slatetest.ini", "eth1Network=" + units.prefix + "\neth1Minimum=12\neth1Maximum=13\n"
      + "SubScriptFile=" + units.dir + "/pretest.seq\n", 800, "password.console=PASSWORD_PLACEHOLDER", "TtyEcho=yes", "Loopback=ttyS0,ttyS3,GP");
    Files.write(new File(home, "pretest.seq").toPath(), ";nothing before the tests\n".getBytes());
    for(String s : new String[] { "cf1", "cf2", "sd" })
      Files.write(new File(home, s + ".ini").toPath(), "#ftp\n".getBytes());
    Files.write(new File(home, "general.ini").toPath(), "#timeout 30\nsdtest /dev/hda1 > /tmp/general_result.txt\n".getBytes());
    Files.write(new File(home, "gpio.ini").toPath(), "#timeout 30\nlooptest GP > /tmp/gpio_result.txt\n".getBytes());
    Files.write(new File(home, "serial.ini").toPath(), "#timeout 30\nlooptest ttySX > /tmp/serialttySX_result.txt\n".getBytes());
    String kmissp = "PSRTC=2026/12/17 07:00:00\nTemp=25.1\nHumidity=31\nFlags=0\nVofSC=3.3\nVof1_8VCore=1.8\nVofVCC=3.3\n"
      + "VofVBoost=5.0\nVof12VPOE=12.0\nVof12ExtDC=12.0\nVofBatt=13.5\nVofV12Batt=13.6\nVofSysPwr=12.0\nIofSysPwr=0.5\nVofVXSCore=1.2\n";
    for(int h = 2; h <= 3; h++)
      Files.write(units.file(h, "proc/kmissp").toPath(), kmissp.getBytes());
    Files.write(units.file(2, "proc/mounts").toPath(), "/dev/hda1 /mnt/cf1 ext3 rw 0 0\n/dev/hdb1 /mnt/cf2 ext3 rw 0 0\n/dev/mmca1 /mnt/sd vfat rw 0 0\n".getBytes());
    Files.write(units.file(3, "proc/mounts").toPath(), "/dev/hda1 /mnt/cf1 ext3 rw 0 0\n/dev/mmca1 /mnt/sd vfat rw 0 0\n".getBytes());

    String out = RecorderUnits.runJava(home, 200, "kmi.utilities.SlateSubtestTest$Operator");
    assertTrue(out, out.contains("status: Test complete"));
    String batch = ObsidianSubtestTest.report(home, "batch.txt");
    assertTrue(batch, batch.matches("(?s).*Test cycles: 1\\s+Units passed:\\s+S/N 802 - Passed\\s+Units failed:\\s+"
      + "S/N 803 - CF2: Device is not mounted\\s+Units with warnings:\\s+NONE.*"));
    assertTrue(ObsidianSubtestTest.report(home, "unit_803.txt").contains("CF2: Device is not mounted"));
    String soh = new String(Files.readAllBytes(new File(home, "testlogs/unit_802_soh.txt").toPath()));
    assertTrue(soh, soh.contains("2026/12/17 07:00:00 25 25.1 31 45056 3.3 1.8"));
  }

  /**
   * The operator in the child JVM: Discover, select every test of every unit in the grid (General
   * only is selected at first), Start, and wait for the run to end.
   */
  public static class Operator
  {
    public static void main(String[] args) throws Exception
    {
      standins.unit.AnswerDialogs.start();
      SlateTestFrame f = new SlateTestFrame();
      f.discoverButton_actionPerformed(null);
      for(int t = 0; t < 1800 && !f.statusBar.getText().contains("Discovery completed"); t++) Thread.sleep(100);
      for(int i = 0; i < TestUnit.count(); i++)
        for(javax.swing.JComboBox c : new javax.swing.JComboBox[] { TestUnit.getUnit(i)._serial, TestUnit.getUnit(i)._cf1,
          TestUnit.getUnit(i)._cf2, TestUnit.getUnit(i)._sd, TestUnit.getUnit(i)._gpio })
          c.setSelectedIndex(1);
      f.startButton_actionPerformed(null);
      for(int t = 0; t < 1800 && !f.statusBar.getText().contains("Test complete"); t++) Thread.sleep(100);
      System.out.println("status: " + f.statusBar.getText());
      for(int t = 0; t < 1800 && SlateTestFrame._abortButton.isEnabled(); t++) Thread.sleep(100);
      System.exit(0);
    }
  }
}
