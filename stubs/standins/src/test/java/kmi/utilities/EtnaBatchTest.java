package kmi.utilities;

import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** EtnaTest's chamber batch: Start, then Abort in the second console command (see ObsidianBatchTest). */
public class EtnaBatchTest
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
    ObsidianBatchTest.runAndAbort(units, "kmi.utilities.EtnaTestFrame", "etnatest.ini", "", 700, "RockType=Etna2",
      "password.console=PASSWORD_PLACEHOLDER");
  }
}
