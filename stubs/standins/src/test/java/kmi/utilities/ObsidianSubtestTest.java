package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * ObsidianTest's SUBTEST cycle on two units: telnet login and su, the Eth0 FTP round trip, the
 * General SOH read of /proc/kmipsu, then the station's general, serial1-3, sd1, sd2 and gpio
 * scripts run on each unit by `bash /tmp/<test>.ini`, their result files fetched by FTP. Unit 503
 * has no card in its second slot, so its sd1 script fails and the unit fails the batch.
 */
public class ObsidianSubtestTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  @Test
  public void subtestCycleRunsEachUnitsTestsAndFailsTheUnitWithoutCard() throws Exception
  {
    units = new RecorderUnits();
    File home = station(units, "obsidiantest.ini", "", 500, "password.console=kmi", "TtyEcho=yes", "Loopback=serial1,serial2,serial3,GP");
    String[][] scripts = { { "general", "sdtest /dev/mmcblk0p1" }, { "sd1", "sdtest /dev/mmcblk1p1" },
      { "sd2", "sdtest /dev/sda1" }, { "gpio", "looptest GP" }, { "serial1", "looptest serial1" },
      { "serial2", "looptest serial2" }, { "serial3", "looptest serial3" } };
    for(String[] s : scripts)
      Files.write(new File(home, s[0] + ".ini").toPath(), ("#timeout 30\n" + s[1] + " > /tmp/" + s[0] + "_result.txt\n").getBytes());
    String kmipsu = "PSRTC=1797500000\nTemp=25.1\nHumidity=31\nFlags=0\nBBVolts=12.1\nVofSC=3.3\nVof1_8VCore=1.8\nVofVCC=3.3\n"
      + "VofVBoost=5.0\nVof12VPOE=12.0\nVof12ExtDC=12.0\nVofBattCharge=13.5\nVofV12Batt=13.6\nVofSysPwr=12.0\n"
      + "VofIofSysPwr=0.5\nVofIofBBIn=0.1\nVofIofBC=0.2\nVofSnsrPwrSw=12.0\nVofVBB=12.0\nVofSagFilt=11.9\n";
    for(int h = 2; h <= 3; h++)
      Files.write(units.file(h, "proc/kmipsu").toPath(), kmipsu.getBytes());
    Files.write(units.file(2, "proc/mounts").toPath(), "/dev/mmcblk0p1 / ext3 rw 0 0\n/dev/mmcblk1p1 /media/sd1 vfat rw 0 0\n/dev/sda1 /media/sd2 vfat rw 0 0\n".getBytes());
    Files.write(units.file(3, "proc/mounts").toPath(), "/dev/mmcblk0p1 / ext3 rw 0 0\n/dev/sda1 /media/sd2 vfat rw 0 0\n".getBytes());

    String out = RecorderUnits.runJava(home, 200, "standins.unit.PressButtons", "kmi.utilities.ObsidianTestFrame",
      "discoverButton_actionPerformed=Discovery completed", "startButton_actionPerformed=Test complete");
    assertTrue(out, out.contains("status: Test complete"));
    String batch = report(home, "batch.txt");
    assertTrue(batch, batch.matches("(?s).*Test cycles: 1\\s+Units passed:\\s+S/N 502 - Passed\\s+Units failed:\\s+"
      + "S/N 503 - SD1: FAIL /dev/mmcblk1p1 not mounted\\s+Units with warnings:\\s+NONE.*"));
    assertTrue(report(home, "unit_503.txt").contains("SD1: FAIL /dev/mmcblk1p1 not mounted"));
    // each unit's SOH row was logged from its power supply readings (only the first cycle, which the report skips)
    String soh = new String(Files.readAllBytes(new File(home, "testlogs/unit_502_soh.txt").toPath()));
    assertTrue(soh, soh.contains("1797500000 25 25.00 25.1 31 45056 12.1 3.3 1.8"));
  }

  /** A report file of the run's folder (the one holding batch.txt). */
  static String report(File home, String name) throws Exception
  {
    for(File d : home.listFiles())
      if(new File(d, "batch.txt").isFile()) return new String(Files.readAllBytes(new File(d, name).toPath()));
    return "no report in " + java.util.Arrays.toString(home.list());
  }

  /** Two units tagged tagBase+2 and tagBase+3 and the station's ini, stamped script and FTP file. */
  static File station(RecorderUnits units, String ini, String keys, int tagBase, String... params) throws Exception
  {
    for(int h = 2; h <= 3; h++)
    {
      String[] p = java.util.Arrays.copyOf(params, params.length + 2);
      p[params.length] = "UnitTagNo=" + (tagBase + h);
      p[params.length + 1] = "Password=secret";
      units.start(h, p);
      Files.write(units.file(h, "usr/rock/SMARTSDist/config/layout.cfg").toPath(), "Type=ContinuousRecorder\n".getBytes());
      units.file(h, "proc").mkdirs();
    }
    File home = units.dir;
    File seq = new File(home, "cycles.seq");
    Files.write(seq.toPath(), ";cycles\nSUBTEST 0:01\n".getBytes());
    assertNull(kmi.tools.FileUtil.crcSet(seq.getPath(), "2026-12-17", "1"));
    Files.write(new File(home, "eth0.ini").toPath(), "#ftp\n".getBytes());
    Files.write(new File(home, "ftptest.dat").toPath(), new byte[] { 1, 2, 3, (byte)0xff, 0, 10, 13 });
    Files.write(new File(home, ini).toPath(), ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=3\n" + keys
      + "rootPassword=secret\nIgnoreChamber=true\nScript=" + seq + "\n").getBytes());
    return home;
  }
}
