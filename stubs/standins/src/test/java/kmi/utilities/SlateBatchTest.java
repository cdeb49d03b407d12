package kmi.utilities;

import org.junit.Test;

/** SlateTest's chamber batch: Start, then Abort in the second console command (see ObsidianBatchTest). */
public class SlateBatchTest
{
  @Test
  public void startRunsTheScriptAndAbortStopsIt() throws Exception
  {
    ObsidianBatchTest.runAndAbort("kmi.utilities.SlateTestFrame", "slatetest.ini", u -> "eth1Network=" + u.prefix
      + "\neth1Minimum=12\neth1Maximum=13\n", 800, "password.console=PASSWORD_PLACEHOLDER");
  }
}
