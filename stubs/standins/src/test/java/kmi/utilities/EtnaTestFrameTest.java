package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** EtnaTest: Discover polls the eth0 range (etnatest.ini), logs in as root by telnet and reads type and tag: only Etna2 and iCOBI3 units count. */
public class EtnaTestFrameTest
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
  public void discoverFindsTwoUnitsByTag() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=702", "RockType=Etna2", "Password=secret");
    units.start(3, "UnitTagNo=703", "RockType=iCOBI3", "Password=secret");
    // a unit of another type is left out
    units.start(4, "UnitTagNo=704", "RockType=Obsidian", "Password=secret");
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "etnatest.ini").toPath(),
      ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=4\nrootPassword=secret\n").getBytes());
    EtnaTestFrame f = new EtnaTestFrame();
    f.discoverButton_actionPerformed(null);
    for(int i = 0; i < 600 && !f.statusBar.getText().startsWith("Discovery completed"); i++) Thread.sleep(100);
    assertEquals("Discovery completed", f.statusBar.getText());
    assertEquals(2, ETestUnit.count());
    assertEquals("702", ETestUnit.getUnit(0)._sn);
    assertEquals(units.prefix + "3", ETestUnit.getUnit(1)._eth1);
    f.dispose();
  }
}
