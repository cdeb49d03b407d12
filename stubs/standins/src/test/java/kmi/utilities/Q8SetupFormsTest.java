package kmi.utilities;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import standins.unit.AnswerDialogs;

/**
 * The Setup buttons of Q8Convert and Q8Test edit ~/Q8Convert.cfg and ~/Q8Test.cfg through the
 * forms Q8Convert.ped and Q8Test.ped in the working folder.
 */
public class Q8SetupFormsTest
{
  @Test
  public void q8ConvertSetupWritesTheForm() throws Exception
  {
    ConfigFile c = setup("Q8Convert", "Q8Dir=/data/Q8/\n", 3, "/old/");
    assertEquals("/old/", c.getValue("OldPrograms"));
    assertEquals("/data/Q8/", c.getValue("Q8Dir"));
    assertEquals("C:\\Q8\\", c.getValue("Q8Local"));
    assertEquals(5, c.size());
  }

  @Test
  public void q8TestSetupWritesTheForm() throws Exception
  {
    ConfigFile c = setup("Q8Test", "Eth1Network=127.0.9.\n", 8, "20");
    assertEquals("20", c.getValue("Eth1Start"));
    assertEquals("127.0.9.", c.getValue("Eth1Network"));
    assertEquals("6", c.getValue("ChannelCount"));
    assertNull(c.getValue("Eth1List"));
    assertEquals(18, c.size()); // the nineteenth, NonComList, is written empty and reads as absent
  }

  /** Runs program in a child JVM in a folder holding its form and ~/PROGRAM.cfg, and sets field n of its Setup form. */
  static ConfigFile setup(String program, String cfg, int n, String value) throws Exception
  {
    File dir = Files.createTempDirectory("q8s").toFile();
    Files.copy(new File("../../002_kmi/forms/" + program + ".ped").toPath(), new File(dir, program + ".ped").toPath());
    File cfgFile = new File(dir, program + ".cfg");
    Files.write(cfgFile.toPath(), cfg.getBytes());
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + dir, "-Djava.io.tmpdir=" + dir, Q8SetupFormsTest.class.getName(), program, "" + n, value)
        .directory(dir).inheritIO().start();
    if (!p.waitFor(40, TimeUnit.SECONDS)) p.destroyForcibly();
    assertEquals(0, p.waitFor());
    ConfigFile c = new ConfigFile(cfgFile.getPath());
    c.read();
    return c;
  }

  /** Child JVM: starts the program, presses Setup, sets the form's field and presses Ok. */
  public static void main(String[] args) throws Exception
  {
    AnswerDialogs.start();
    Class.forName("kmi.utilities." + args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    Thread filler = new Thread(() -> {
      for (;;)
      {
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        for (Window w : Window.getWindows())
          if (w instanceof ParamEditor && w.isShowing())
          {
            List<java.awt.Component> all = all(w);
            List<JTextField> fields = new ArrayList<>();
            for (java.awt.Component k : all) if (k instanceof JTextField) fields.add((JTextField) k);
            fields.get(Integer.parseInt(args[1])).setText(args[2]);
            for (java.awt.Component k : all)
              if (k instanceof AbstractButton && "Ok".equals(((AbstractButton) k).getActionCommand()))
                SwingUtilities.invokeLater(((AbstractButton) k)::doClick);
            return;
          }
      }
    });
    filler.setDaemon(true);
    filler.start();
    Class<? extends java.awt.Frame> frame = args[0].equals("Q8Test") ? Q8TestFrame.class : Q8ConvertFrame.class;
    Q8FixtureSupport.waitFor(() -> Q8FixtureSupport.frame(frame) != null, 20000);
    SwingUtilities.invokeAndWait(() -> {
      if (args[0].equals("Q8Test")) Q8FixtureSupport.frame(Q8TestFrame.class).setupButton_actionPerformed(null);
      else Q8FixtureSupport.frame(Q8ConvertFrame.class).setupButton_actionPerformed(null);
    });
    System.exit(filler.isAlive() ? 1 : 0);
  }

  static List<java.awt.Component> all(java.awt.Container c)
  {
    List<java.awt.Component> l = new ArrayList<>();
    for (java.awt.Component k : c.getComponents())
    {
      l.add(k);
      if (k instanceof java.awt.Container) l.addAll(all((java.awt.Container) k));
    }
    return l;
  }
}
