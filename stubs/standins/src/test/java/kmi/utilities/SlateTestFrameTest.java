package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * SlateTest: Discover polls both networks (slatetest.ini); a unit seen on the second network with
 * the serial of one found on the first gets that address as its Eth1.
 */
public class SlateTestFrameTest
{
  RecorderUnits units;
  String home = System.getProperty("user.home");

  @After
  public void tearDown()
  {
    units.stop();
    System.setProperty("user.home", home);
  }

  @Test
  public void discoverJoinsBothNetworkPortsOfEachUnit() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=802", "Password=secret");
    units.start(3, "UnitTagNo=803", "Password=secret");
    units.alias(units.prefix + "12", 2);
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "slatetest.ini").toPath(),
      ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=3\neth1Network=" + units.prefix
        + "\neth1Minimum=12\neth1Maximum=13\nrootPassword=secret\n").getBytes());
    SlateTestFrame f = new SlateTestFrame();
    f.discoverButton_actionPerformed(null);
    for(int i = 0; i < 900 && !f.statusBar.getText().startsWith("Discovery completed"); i++) Thread.sleep(100);
    assertEquals("Discovery completed", f.statusBar.getText());
    assertEquals(2, TestUnit.count());
    assertEquals("802", TestUnit.getUnit(0)._sn);
    assertEquals(units.prefix + "12", TestUnit.getUnit(0)._eth2);
    assertEquals("NONE", TestUnit.getUnit(1)._eth2);
    f.dispose();
  }
}
