package kmi.utilities;

import org.junit.Test;

/** EtnaTest's chamber batch: Start, then Abort in the second console command (see ObsidianBatchTest). */
public class EtnaBatchTest
{
  @Test
  public void startRunsTheScriptAndAbortStopsIt() throws Exception
  {
    ObsidianBatchTest.runAndAbort("kmi.utilities.EtnaTestFrame", "etnatest.ini", u -> "", 700, "RockType=Etna2",
      "password.console=PASSWORD_PLACEHOLDER");
  }
}
