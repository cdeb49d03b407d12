package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/** ObsidianTest: Discover polls the eth0 range (obsidiantest.ini), logs in by telnet and reads the unit tags. */
public class ObsidianTestFrameTest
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
    for(int h = 2; h <= 3; h++)
    {
      units.start(h, "UnitTagNo=" + (500 + h), "Password=secret");
      Files.write(units.file(h, "usr/rock/SMARTSDist/config/layout.cfg").toPath(), "Type=ContinuousRecorder\n".getBytes());
    }
    System.setProperty("user.home", units.dir.getPath());
    Files.write(new File(units.dir, "obsidiantest.ini").toPath(),
      ("eth0Network=" + units.prefix + "\neth0Minimum=2\neth0Maximum=4\nrootPassword=secret\n").getBytes());
    ObsidianTestFrame f = new ObsidianTestFrame();
    f.discoverButton_actionPerformed(null);
    for(int i = 0; i < 600 && !f.statusBar.getText().startsWith("Discovery completed"); i++) Thread.sleep(100);
    assertEquals("Discovery completed", f.statusBar.getText());
    assertEquals(2, OTestUnit.count());
    assertEquals("502", OTestUnit.getUnit(0)._sn);
    assertEquals("503", OTestUnit.getUnit(1)._sn);
    f.dispose();
  }
}
