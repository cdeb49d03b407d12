package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import standins.digitizer.DigitizerStandin;

/**
 * The chamber tester (Q8Test) discovers the digitizer stand-in on the network of ~/Q8Test.cfg
 * through Q8Scan.jar, ping, the SSH probe and plink, reads its LBB serial number, and readies it
 * (USB power on, stay-on time).
 */
public class Q8TestFrameTest
{
  @Test
  public void discoverFindsAndReadiesTheUnit() throws Exception
  {
    String net = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".";
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(net + "7", new File(s.dir, "unit"), "100125", "79");
      unit.ch7BitWeight = 3.5;
      unit.start();
      try
      {
        Q8FixtureSupport.jar(new File(s.dir, "Programs"), "Q8Scan", "standins.digitizer.Q8Scan", "standins.digitizer.Q8Scan");
        Files.write(new File(s.dir, "Q8Test.cfg").toPath(), ("Eth1Network=" + net + "\nEth1Start=6\nEth1End=8\nQ8Dir=" + s.dir
            + "/\nReadSNFromLBB=true\nIgnoreChamber=true\n").getBytes());
        Q8Test.main(new String[0]);
        Q8TestFrame f = Q8FixtureSupport.frame(Q8TestFrame.class);
        f.discoverButton_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> s.shown.contains("1 units discovered"), 40000);
        assertTrue(s.shown.toString(), s.shown.contains("1 units discovered"));
        assertEquals("0079", Q8BTestUnit.getSN(0));
        assertEquals("100125", Q8BTestUnit.getESN(0));
        assertEquals(net + "7", Q8BTestUnit.getEth1(0));
        assertEquals("5180047", Q8BTestUnit.getUnit(0)._currentLBB.getText());
        assertEquals(7, Q8BTestUnit.getUnit(0)._nChannels);
        assertTrue(unit.usbPower);
        assertEquals("600\n\n", new String(Files.readAllBytes(new File(s.dir, "unit/tmp/stayon").toPath())));
      }
      finally
      {
        unit.stop();
      }
    }
  }
}
