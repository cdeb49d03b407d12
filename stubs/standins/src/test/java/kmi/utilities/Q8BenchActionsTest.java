package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.DigitizerStandin;

/**
 * Q8Bench's unit-action buttons against the digitizer stand-in: the link check, shorting the
 * inputs on the LBB, USB power over ssh, reboot; and a range switch, which the unit applies with a
 * restart after which the bench reconnects (the program waits its fixed 90 s for that); the low
 * range span test then finds the range set and reads the LBB's reference on it.
 */
public class Q8BenchActionsTest
{
  @Test
  public void unitActionsAndARangeSwitch() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".14";
    File result = new File("bench_100129.cfg"), log = new File("bench_100129.log");
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100129", "83");
      try
      {
        Q8BenchFrame f = Q8FixtureSupport.bench(s, unit, "0005", "ShortDelay=1\nSampleSize=3\nZeroSize=3\nNumChannels=3\n");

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

        SwingUtilities.invokeAndWait(() -> f.rangeSelect.setSelectedItem("Low8"));
        Q8FixtureSupport.waitFor(() -> f.statusBar.getText().startsWith("Range "), 150000);
        assertEquals("Range Low8", f.statusBar.getText());
        assertEquals("LOW8", unit.range[5]);
        assertTrue(unit.log.toString(), unit.log.contains("WS APPLYCHANGES") && unit.log.contains("WS TIMEQUAL"));

        // the low range span test finds the range set and reads the LBB's 2.048 V over its 2.5 V
        f.noTests_actionPerformed(null);
        for (int i = 0; i < ATest.count(); i++)
          if (ATest.getMnemonic(i).equals("LoSpan")) ATest.setCheck(i);
        f.startButton_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> !Q8BenchFrame._batchTestWorker.isRunning(), 300000);
        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged, logged.contains("LoSpan PASS"));
        ConfigFile r = new ConfigFile(result.getPath());
        r.read();
        assertEquals(6871948, Integer.parseInt(r.getValue("LR_Plus_1")), 3);
        assertEquals(1, java.util.Collections.frequency(unit.log, "WS APPLYCHANGES"));
      }
      finally
      {
        unit.stop();
        result.delete();
        log.delete();
      }
    }
  }
}
