package kmi.utilities;

import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** SlateTest's chamber batch: Start, then Abort in the second console command (see ObsidianBatchTest). */
public class SlateBatchTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  @Test
  public void startRunsTheScriptAndAbortStopsIt() throws Exception
  {
    units = new RecorderUnits();
    ObsidianBatchTest.runAndAbort(units, "kmi.utilities.SlateTestFrame", "slatetest.ini", "eth1Network=" + units.prefix
      + "\neth1Minimum=12\neth1Maximum=13\n", 800, "password.console=PASSWORD_PLACEHOLDER");
  }
}
