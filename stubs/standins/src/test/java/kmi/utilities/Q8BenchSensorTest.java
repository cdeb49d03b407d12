package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.DigitizerStandin;

/**
 * Q8Bench's sensor control and DAC span tests against the digitizer stand-in: the line a SENSCTRL
 * pulse drives reads high alone, drops under the LBB's load and clears when the pulse ends; the
 * calibrator's steps reach ELZ and EHZ through the LBB, unloaded and loaded. (About six minutes:
 * the sensor control test waits out each line's 20 s pulse, the DAC span test its four steps.)
 */
public class Q8BenchSensorTest
{
  @Test
  public void sensorControlAndDacSpanPass() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".17";
    File result = new File("bench_100136.cfg"), log = new File("bench_100136.log");
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100136", "88");
      try
      {
        Q8BenchFrame f = Q8FixtureSupport.bench(s, unit, "0005", "ShortDelay=2\nSampleSize=3\nCalWait=1\nCalStop=1\nNumChannels=7\n");
        f.noTests_actionPerformed(null);
        for (int i = 0; i < ATest.count(); i++)
          if (ATest.getMnemonic(i).matches("SNSCTRL|DACSpan")) ATest.setCheck(i);
        f.startButton_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> !Q8BenchFrame._batchTestWorker.isRunning(), 480000);
        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged, logged.contains("DACSpan PASS") && logged.contains("SNSCTRL PASS"));
        assertEquals("All tests passed", f.statusBar.getText());
        ConfigFile r = new ConfigFile(result.getPath());
        r.read();
        // the 10 V step, and under the LBB's 1 kOhm load on the 10 Ohm output 9.901 V
        assertEquals(10.0, Double.parseDouble(r.getValue("CALA_Plus_NoLoadV")), 0.001);
        assertEquals(-9.901, Double.parseDouble(r.getValue("CALB_Minus_LoadedV")), 0.001);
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
