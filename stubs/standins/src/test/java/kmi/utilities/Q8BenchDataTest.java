package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.DigitizerStandin;

/**
 * Q8Bench's data tests against the digitizer stand-in, whose recorded data follows the LBB's
 * relays and the range: the ADC shorting test finds each channel's step alone and passes; a
 * channel with a gain error fails the high range span test on that channel only.
 */
public class Q8BenchDataTest
{
  @Test
  public void adcShortPassesAndAGainErrorFailsTheHighSpan() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".13";
    File result = new File("bench_100128.cfg"), log = new File("bench_100128.log");
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100128", "82");
      unit.gain[2] = 0.995;
      try
      {
        Q8BenchFrame f = Q8FixtureSupport.bench(s, unit, "0003", "ShortDelay=1\nSampleSize=3\nZeroSize=3\n");
        f.pecos4Button_actionPerformed(null);
        assertTrue(s.shown.toString(), s.shown.contains("Start Pecos4 collecting data from the unit"));
        f.noTests_actionPerformed(null);
        for (int i = 0; i < ATest.count(); i++)
          if (ATest.getMnemonic(i).equals("ADCShort") || ATest.getMnemonic(i).equals("HiSpan")) ATest.setCheck(i);
        f.startButton_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> !Q8BenchFrame._batchTestWorker.isRunning(), 360000);

        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged, logged.contains("ADCShort PASS") && logged.contains("HiSpan FAIL"));
        assertTrue(logged, logged.contains("HiSpan: Span, channel 3 (0.50%) exceeds limit"));
        assertFalse(logged, logged.contains("channel 1 ("));
        ConfigFile r = new ConfigFile(result.getPath());
        r.read();
        // 19.504762 V on the 20 V range
        assertEquals(8180891, Integer.parseInt(r.getValue("HR_Plus_1")), 3);
        assertEquals("0.50", r.getValue("HR_Span_3"));
        assertTrue(f.statusBar.getText(), f.statusBar.getText().startsWith("1 test(s) failed"));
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
