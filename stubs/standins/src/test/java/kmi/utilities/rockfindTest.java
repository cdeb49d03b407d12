package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** rockfind scans this host's subnet (set by ./kmiipaddr_<os>, as the program reads it) for units. */
public class rockfindTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  @Test
  public void scanReportsEachUnitAndOneWhoseConsoleIsDown() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "HostName=obs2", "RockType=Obsidian", "dig1.NPhysicalChannels=4", "SerialNumber=1002");
    units.start(3, "HostName=etna3", "RockType=Etna 2", "dig1.NPhysicalChannels=3", "SerialNumber=2003");
    // a unit whose acquisition program (console) is down
    units.start(4, "HostName=down4").stopService(9900);
    File cwd = Files.createTempDirectory("rockfind").toFile();
    File ip = new File(cwd, "kmiipaddr_" + System.getProperty("os.name"));
    Files.write(ip.toPath(), ("#!/bin/sh\necho " + units.prefix + "1\n").getBytes());
    ip.setExecutable(true);
    // this host's own name resolves to loopback only, so the program takes the kmiipaddr answer
    String host = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath())).trim();
    Files.write(new File(cwd, "hosts").toPath(), ("127.0.0.1 " + host + "\n").getBytes());
    String out = RecorderUnits.runJava(cwd, 50, "-Djdk.net.hosts.file=hosts", "kmi.utilities.rockfind", "2", "4");
    assertTrue(out, out.contains("Found " + units.prefix + "2, Obsidian-4, SN 1002"));
    assertTrue(out, out.contains("Found " + units.prefix + "3, Etna2-3, SN 2003"));
    assertTrue(out, out.contains("Found " + units.prefix + "4, (down4: Details unavailable)"));
    assertTrue(out, out.contains("Found 3 instruments"));
  }
}
