package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.DigitizerStandin;

/**
 * Q8Bench's level tests against the digitizer stand-in: the mass positions the LBB grounds or
 * steps to 9 V read so on the WS socket while the others float, and the isolated input and
 * output follow the LBB and the unit's commands.
 */
public class Q8BenchLevelsTest
{
  @Test
  public void massPositionsAndIsolatedIoPass() throws Exception
  {
    String addr = "127." + (1 + new Random().nextInt(250)) + "." + (1 + new Random().nextInt(250)) + ".15";
    File result = new File("bench_100130.cfg"), log = new File("bench_100130.log");
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      DigitizerStandin unit = new DigitizerStandin(addr, new File(s.dir, "unit"), "100130", "84");
      unit.start();
      try
      {
        new File(s.dir, "LBB").mkdirs();
        Files.write(new File(s.dir, "LBB/LBB0004.cfg").toPath(), new byte[0]);
        Files.write(new File(s.dir, "Q8Bench.cfg").toPath(), ("LBBDir=" + s.dir + "/LBB\nLBB=0004\nMPOSSettle=1\nISOSettle=1\nNumChannels=3\n").getBytes());
        s.answers.put("IP address of the unit", addr);
        s.answers.put("Serial number of the unit", "100130");
        new Q8Bench();
        Q8BenchFrame f = Q8FixtureSupport.frame(Q8BenchFrame.class);
        f.discoverButton_actionPerformed(null);
        f.noTests_actionPerformed(null);
        for (int i = 0; i < ATest.count(); i++)
          if (ATest.getMnemonic(i).matches("MPOSShort|MPOSSpan|ISOPWR")) ATest.setCheck(i);
        f.startButton_actionPerformed(null);
        Q8FixtureSupport.waitFor(() -> !Q8BenchFrame._batchTestWorker.isRunning(), 150000);
        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged, logged.contains("MPOSShort PASS") && logged.contains("MPOSSpan PASS") && logged.contains("ISOPWR PASS"));
        ConfigFile r = new ConfigFile(result.getPath());
        r.read();
        assertEquals("2.5", r.getValue("MPOSOpen_1"));
        assertEquals("0.0", r.getValue("MPOSGnd_2"));
        assertEquals("9.0", r.getValue("MPOSPlus_3"));
        assertEquals("-9.0", r.getValue("MPOSMinus_3"));
        assertEquals("All tests passed", f.statusBar.getText());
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
