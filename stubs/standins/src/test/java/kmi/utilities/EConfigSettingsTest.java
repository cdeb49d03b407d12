package kmi.utilities;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.*;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.unit.AnswerDialogs;

/**
 * EConfig's settings button edits EConfigs.cfg through the form EConfigParams.ped, both in the
 * working folder.
 */
public class EConfigSettingsTest
{
  @Test
  public void settingsButtonWritesEConfigsCfg() throws Exception
  {
    File dir = Files.createTempDirectory("econfigset").toFile();
    Files.copy(new File("../../002_kmi/forms/EConfigParams.ped").toPath(), new File(dir, "EConfigParams.ped").toPath());
    File cfgFile = new File(dir, "EConfigs.cfg");
    Files.write(cfgFile.toPath(), ("ComPort=/dev/ttyS1\nDataBaseDir=" + dir + "/db/\nModuleDataBase=" + dir + "/none.mdb\n").getBytes());
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + dir, "-Djava.io.tmpdir=" + dir, EConfigSettingsTest.class.getName())
        .directory(dir).inheritIO().start();
    if (!p.waitFor(40, TimeUnit.SECONDS)) p.destroyForcibly();
    assertEquals(0, p.waitFor());
    ConfigFile c = new ConfigFile(cfgFile.getPath());
    c.read();
    assertEquals("9600", c.getValue("BaudRate"));
    assertEquals("/dev/ttyS1", c.getValue("ComPort"));
    assertEquals(dir + "/db/", c.getValue("DataBaseDir"));
    assertEquals("254", c.getValue("EndingIP"));
    assertEquals(6, c.size()); // OptDataBaseDir and NetworkBase are written empty and read as absent
  }

  /** Child JVM: starts EConfig, presses its settings button, sets the baud rate and presses Ok. */
  public static void main(String[] args) throws Exception
  {
    AnswerDialogs.start();
    EConfig.main(new String[0]);
    Thread filler = new Thread(() -> {
      try { Q8FixtureSupport.fillForm(4, "9600", 600000); } catch (InterruptedException e) { return; }
    });
    filler.setDaemon(true);
    filler.start();
    JButton settings = null;
    for (int i = 0; i < 100 && settings == null; i++)
    {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && "EConfig".equals(((JFrame) w).getTitle()))
          for (Component k : EConfigTest.all(w)) if (k instanceof JToolBar) settings = (JButton) ((JToolBar) k).getComponent(0);
    }
    SwingUtilities.invokeAndWait(settings::doClick);
    Runtime.getRuntime().halt(filler.isAlive() ? 1 : 0);
  }
}
