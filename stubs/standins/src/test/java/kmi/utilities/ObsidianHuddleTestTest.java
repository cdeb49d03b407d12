/*
 * Two tests start units on hosts 2 and 3, run ObsidianHuddleTest on them through runHuddle, then
 * check the files on the units and in the returned folder; tearDown stops the units field each
 * test sets.
 */
package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** ObsidianHuddleTest: scan, select, SCP the configuration and validate, log, set up Rockhound. */
public class ObsidianHuddleTestTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  @Test
  public void configuresObsidianUnitsAndSetsUpRockhound() throws Exception
  {
    units = new RecorderUnits();
    for(int h = 2; h <= 3; h++)
      units.start(h, "HostName=o" + h, "Rock2=true", "dig1.NPhysicalChannels=4", "SerialNumber=" + (20 + h),
        "SMARTS.SWVersion=3.2", "password.root=<password>", "password.console=<password>");
    File home = units.runHuddle("ObsidianHuddleTest", "Type=obsidian", "Channels=4", "SPS=200");
    String out = new String(Files.readAllBytes(new File(home, "out.log").toPath()));
    for(int h = 2; h <= 3; h++)
      assertTrue(out, units.file(h, "usr/rock/SMARTSDist/config/station.cfg").exists());
    File[] logs = new File(home, "log/ObsidianHuddleTest1").listFiles();
    assertTrue(out, logs[0].getName().startsWith("ObsidianHuddleTest_"));
    String hw = new String(Files.readAllBytes(new File(home, "rockhound/config/hardware.cfg").toPath()));
    assertTrue(hw, hw.contains("dig2.RBServer=" + units.prefix + "3"));
    assertTrue(hw, hw.contains("dig1.ch1.Id=B01"));
  }

  /** A unit that refuses the SCP login: reported, and the run ends there before the log and Rockhound. */
  @Test
  public void unitRefusingTheConfigurationEndsTheRun() throws Exception
  {
    units = new RecorderUnits();
    for(int h = 2; h <= 3; h++)
      units.start(h, "HostName=o" + h, "Rock2=true", "dig1.NPhysicalChannels=4", "SerialNumber=" + (20 + h),
        "SMARTS.SWVersion=3.2", "password.root=" + (h == 2 ? "<password>" : "other"), "password.console=<password>");
    File home = units.runHuddle("ObsidianHuddleTest", "Type=obsidian", "Channels=4");
    String out = new String(Files.readAllBytes(new File(home, "out.log").toPath()));
    assertTrue(out, out.contains("* Could not send configuration to unit 23: Failed to authenticate"));
    assertTrue(out, units.file(2, "usr/rock/SMARTSDist/config/station.cfg").exists());
    assertFalse(out, units.file(3, "usr/rock/SMARTSDist/config/station.cfg").exists());
    assertFalse(new File(home, "log").exists());
    assertFalse(new File(home, "rockhound/config/hardware.cfg").exists());
  }
}
