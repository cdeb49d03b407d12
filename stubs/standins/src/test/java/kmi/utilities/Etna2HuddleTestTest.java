package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** Etna2HuddleTest: scan (banner on 9998), firmware and configuration by SCP, validate, log. */
public class Etna2HuddleTestTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  @Test
  public void updatesAndConfiguresEtna2Units() throws Exception
  {
    units = new RecorderUnits();
    for(int h = 2; h <= 3; h++)
      units.start(h, "HostName=e" + h, "Etna2=true", "dig1.NPhysicalChannels=3", "SerialNumber=" + (10 + h),
        "SMARTS.SWVersion=3.2", "password.root=changeme", "password.console=changeme");
    File fw = Files.createTempFile("fw", ".jar").toFile();
    java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(fw));
    z.putNextEntry(new java.util.zip.ZipEntry("firmware.ver"));
    z.write("2.1\n".getBytes());
    z.close();
    File home = units.runHuddle("Etna2HuddleTest", "Type=Etna2", "Channels=3", "UnitFirmware=" + fw);
    String out = new String(Files.readAllBytes(new File(home, "out.log").toPath()));
    for(int h = 2; h <= 3; h++)
    {
      assertTrue(out, units.file(h, "usr/rock/SMARTSDist/config/firmware.ver").exists());
      assertTrue(out, units.file(h, "usr/rock/SMARTSDist/config/station.cfg").exists());
    }
    File[] logs = new File(home, "log/Etna2HuddleTest1").listFiles();
    String log = new String(Files.readAllBytes(logs[0].toPath()));
    assertTrue(log, log.contains(",12," + units.prefix + "2"));
    assertTrue(log, log.contains(",13," + units.prefix + "3"));
  }

  /** A unit whose console does not answer is left out; the unit that answers is configured and logged alone. */
  @Test
  public void unitWhoseConsoleIsDownIsLeftOut() throws Exception
  {
    units = new RecorderUnits();
    standins.unit.RecorderUnit u = null;
    for(int h = 2; h <= 3; h++)
      u = units.start(h, "HostName=e" + h, "Etna2=true", "dig1.NPhysicalChannels=3", "SerialNumber=" + (10 + h),
        "SMARTS.SWVersion=3.2", "password.root=changeme", "password.console=changeme");
    // the acquisition program of host 3 is down
    u.stopService(9900);
    File home = units.runHuddle("Etna2HuddleTest", "Type=Etna2", "Channels=3");
    String out = new String(Files.readAllBytes(new File(home, "out.log").toPath()));
    assertTrue(out, out.contains("Found 2 possibilities"));
    assertTrue(out, units.file(2, "usr/rock/SMARTSDist/config/station.cfg").exists());
    assertFalse(out, units.file(3, "usr/rock/SMARTSDist/config/station.cfg").exists());
    File[] logs = new File(home, "log/Etna2HuddleTest1").listFiles();
    String log = new String(Files.readAllBytes(logs[0].toPath()));
    assertTrue(log, log.contains(",12," + units.prefix + "2"));
    assertFalse(log, log.contains(units.prefix + "3"));
  }
}
