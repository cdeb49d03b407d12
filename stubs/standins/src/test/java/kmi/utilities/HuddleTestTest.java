package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** HuddleTest: scan, select, SCP the configuration and validate, log, set up and start Rockhound. */
public class HuddleTestTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void configuresMatchingUnitsAndStartsRockhound() throws Exception
  {
    units = new RecorderUnits();
    for(int h = 2; h <= 3; h++)
      units.start(h, "HostName=b" + h, "RockType=basalt", "dig1.NPhysicalChannels=4", "SerialNumber=" + (40 - h),
        "SMARTS.SWVersion=4.2", "password.root=UNIT_PASSWORD", "password.console=UNIT_PASSWORD");
    File home = units.runHuddle("HuddleTest", "Type=basalt", "Channels=4", "MaxUnits=3");
    String out = read(new File(home, "out.log"));
    assertTrue(out, out.contains("Found 2 possibilities"));
    for(int h = 2; h <= 3; h++)
    {
      assertEquals(out, "StationID=HUD\n", read(units.file(h, "usr/rock/SMARTSDist/config/station.cfg")));
      assertFalse(units.file(h, "usr/rock/SMARTSDist/injar/ftpconfig.jar").exists());
    }
    File[] logs = new File(home, "log/HuddleTest1").listFiles();
    assertEquals(1, logs.length);
    // sorted by tag: 37 (host 3) before 38 (host 2)
    assertEquals("basalt-4,37," + units.prefix + "3\r\nbasalt-4,38," + units.prefix + "2\r\n", read(logs[0]));
    String hw = read(new File(home, "rockhound/config/hardware.cfg"));
    assertTrue(hw, hw.contains("dig1.RBServer=" + units.prefix + "3"));
    assertTrue(hw, hw.contains("dig2.ch4.Id=C08"));
    assertFalse(new File(home, "rockhound/config/smartsregistration.cfg").exists());
    File rhlog = new File(home, "rockhound/winrun.log");
    for(int i = 0; i < 50 && !rhlog.exists(); i++) Thread.sleep(100);
    Thread.sleep(500);
    assertTrue(read(rhlog).contains("dig2 " + units.prefix + "2 b2 basalt 38"));
  }

  @Test
  public void unitOfOtherTypeOrWrongPasswordIsLeftAlone() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "RockType=obsidian", "dig1.NPhysicalChannels=4", "SerialNumber=2", "SMARTS.SWVersion=4.2");
    units.start(3, "RockType=basalt", "dig1.NPhysicalChannels=4", "SerialNumber=3", "SMARTS.SWVersion=4.2",
      "password.console=other");
    File home = units.runHuddle("HuddleTest", "Type=basalt", "Channels=4");
    assertFalse(new File(home, "log").exists());
    assertTrue(read(new File(home, "out.log")).contains("Found 2 possibilities"));
    assertFalse(units.file(2, "usr/rock/SMARTSDist/config/station.cfg").exists());
    assertFalse(units.file(3, "usr/rock/SMARTSDist/config/station.cfg").exists());
  }
}
