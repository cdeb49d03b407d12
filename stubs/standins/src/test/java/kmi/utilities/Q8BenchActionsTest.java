package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.Test;

import standins.digitizer.DigitizerStandin;

/**
 * Q8Bench's unit-action buttons against the digitizer stand-in: the link check, shorting the
 * inputs on the LBB, USB power over ssh, reboot; and a range switch, which the unit applies with a
 * restart after which the bench reconnects (the program waits its fixed 90 s for that).
 */
public class Q8BenchActionsTest
{
  @Test
  public void unitActionsAndARangeSwitch() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".14";
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100129", "83");
      unit.start();
      try
      {
        s.answers.put("IP address of the unit", addr);
        s.answers.put("Serial number of the unit", "100129");
        new Q8Bench();
        Q8BenchFrame f = Q8FixtureSupport.frame(Q8BenchFrame.class);
        f.discoverButton_actionPerformed(null);

        f.commTest_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> f.statusBar.getText().startsWith("LBB link"), 20000);
        assertEquals("LBB link OK, WS link OK", f.statusBar.getText());

        f.shortInputs_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> f.statusBar.getText().startsWith("Inputs shorted"), 20000);
        assertEquals("[0, 63, 24, 0]", Arrays.toString(unit.i2c));

        f.usbPower_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> f.statusBar.getText().startsWith("USB power on"), 30000);
        assertTrue(unit.log.toString(), unit.usbPower);

        f.rebootQ8_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> f.statusBar.getText().startsWith("Reboot sent"), 20000);
        assertTrue(unit.log.toString(), unit.log.contains("WS REBOOT"));

        SwingUtilities.invokeAndWait(() -> f.rangeSelect.setSelectedItem("High8"));
        Q8FixtureSupport.waitFor(() -> f.statusBar.getText().startsWith("Range "), 150000);
        assertEquals("Range High8", f.statusBar.getText());
        assertEquals("HIGH8", unit.range[5]);
        assertTrue(unit.log.toString(), unit.log.contains("WS APPLYCHANGES") && unit.log.contains("WS TIMEQUAL"));
      }
      finally
      {
        unit.stop();
      }
    }
  }
}
