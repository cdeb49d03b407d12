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
}
