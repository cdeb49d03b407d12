package kmi.utilities;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.*;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * EConfig against recorder-unit stand-ins: batch discovery over the network, the ATE config load
 * and the terminal over a serial console (the unit's shell behind a socat pty), the single ship
 * config with its T&C sheet. EConfig runs in a child JVM in a folder of its own (EConfigs.cfg and
 * its ftp scripts there), started by main below, which clicks a toolbar button and answers the
 * dialogs.
 */
public class EConfigTest
{
  RecorderUnits units;
  List<Process> serials = new ArrayList<Process>();

  @After
  public void tearDown()
  {
    for(Process p : serials) p.destroy();
    if(units != null) units.stop();
  }

  /** A unit's serial console: its shell (RecorderUnit -stdio) on a pty; returns the pty's path. */
  String serial(int host) throws Exception
  {
    String tty = "/tmp/ttyEC" + new Random().nextInt(100000);
    File sh = new File(units.dir, "serial" + host + ".sh");
    Files.write(sh.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '" + System.getProperty("java.class.path")
      + "' standins.unit.RecorderUnit -stdio '" + new File(units.dir, "unit" + host) + "'\n").getBytes());
    sh.setExecutable(true);
    serials.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "EXEC:" + sh.getPath()).inheritIO().start());
    for(int i = 0; i < 50 && !new File(tty).exists(); i++) Thread.sleep(100);
    return tty;
  }

  /** A working folder with EConfigs.cfg (the given lines) and the database folders db/ and opt/. */
  File station(String... cfg) throws Exception
  {
    File cwd = Files.createTempDirectory("econfig").toFile();
    StringBuilder sb = new StringBuilder("DataBaseDir=" + cwd + "/db/\nOptDataBaseDir=" + cwd + "/opt/\nModuleDataBase=" + cwd + "/epimodule.mdb\n");
    for(String l : cfg) sb.append(l).append('\n');
    Files.write(new File(cwd, "EConfigs.cfg").toPath(), sb.toString().getBytes());
    new File(cwd, "db/InProcess").mkdirs();
    Files.write(new File(cwd, "epimodule.mdb").toPath(), new byte[0]);
    return cwd;
  }

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  static void jar(File f, String entry, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(f));
    z.putNextEntry(new ZipEntry(entry));
    z.write(text.getBytes());
    z.close();
  }

  static String run(File cwd, String... args) throws Exception
  {
    String[] a = new String[args.length + 1];
    a[0] = "--drive";
    System.arraycopy(args, 0, a, 1, args.length);
    return RecorderUnits.runJava(cwd, 170, EConfigTest.class.getName(), a);
  }

  @Test
  public void batchShipDiscoversTheEtna2AndICOBI3Units() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=702", "RockType=Etna2");
    units.start(3, "UnitTagNo=703", "RockType=iCOBI3");
    units.start(4, "UnitTagNo=704", "RockType=Obsidian");
    String p = units.prefix;
    File cwd = station("NetworkBase=" + p.substring(0, p.length() - 1), "StartingIP=1", "EndingIP=5");
    String out = run(cwd, "3", "Batch,Cancel,OK", "units selection cancelled");
    assertTrue(out, out.contains("Discovery completed.  Units found: "));
    assertTrue(out, out.contains(p + "2:SN 702"));
    assertTrue(out, out.contains(p + "3:SN 703"));
    assertFalse(out, out.contains(p + "4:SN"));
    assertFalse(out, out.contains(p + "1:SN"));
  }

  @Test
  public void ateConfigLoadsTheConfigurationOnEachUnit() throws Exception
  {
    units = new RecorderUnits();
    File[] cwds = new File[2];
    String[] outs = new String[2];
    Thread[] runs = new Thread[2];
    for(int i = 0; i < 2; i++)
    {
      final int h = 2 + i;
      units.start(h, "UnitTagNo=80" + h, "RockType=Etna2", "IPAddr=" + units.prefix + h);
      write(units.file(h, "proc/kmiuid"), "KUID=0A1B2C3D4E5" + h + "\n");
      final File cwd = cwds[i] = station("ComPort=" + serial(h), "BaudRate=115200");
      write(new File(cwd, "db/InProcess/ETNA2_80" + h + ".cfg"), "RockUnitType=ETNA2\n");
      jar(new File(cwd, "opt/config/ETNA2/ATE/ate_config.jar"), "station.cfg", "StationID=AT" + h + "\n");
      final int k = i;
      runs[i] = new Thread(() -> { try { outs[k] = run(cwd, "2", "Yes,OK", "ATE config complete|failed"); } catch(Exception e) { outs[k] = "" + e; } });
      runs[i].start();
    }
    for(int i = 0; i < 2; i++)
    {
      runs[i].join();
      int h = 2 + i;
      assertTrue(outs[i], outs[i].contains("SN: 80" + h + "  IP: " + units.prefix + h));
      assertTrue(outs[i], outs[i].contains("ATE config complete."));
      File injar = units.file(h, "usr/rock/SMARTSDist/injar");
      assertArrayEquals(Files.readAllBytes(new File(cwds[i], "opt/config/ETNA2/ATE/ate_config.jar").toPath()),
        Files.readAllBytes(new File(injar, "config.jar").toPath()));
      assertFalse(new File(injar, "ate_config.jar").exists());
      String log = new String(Files.readAllBytes(units.file(h, "var/log/commands.log").toPath()));
      assertTrue(log, log.contains("initdconfig rock on\ninitdconfig tomcat on\ninitdconfig prus on\n"));
    }
  }

  @Test
  public void terminalTalksToTheUnitsSerialConsole() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=902", "RockType=Etna2", "Password=secret");
    File cwd = station("ComPort=" + serial(2), "BaudRate=115200");
    String out = run(cwd, "5", "OK", "Opening terminal session", "root\nsecret\nowview\n");
    String term = out.substring(out.indexOf("TERMINAL:"));
    assertTrue(out, term.contains("Password: "));
    assertTrue(out, term.contains("# "));
    assertTrue(out, term.contains("UnitTagNo=902"));
    assertTrue(out, term.contains("UnitType=Etna2"));
  }

  // ---- the child JVM: EConfig as an operator drives it ----

  /**
   * --drive BUTTON PRESS STOP [TYPED]: starts EConfig, clicks toolbar button BUTTON (0 settings,
   * 1 init, 2 ATE, 3 ship, 4 test upload, 5 terminal), answers each dialog by selecting all its
   * list entries and pressing the first of the buttons PRESS (comma list) it has; types TYPED into
   * the terminal window (a line at a time); prints the log panes (and the terminal) once STOP
   * (a regular expression) shows in the log or after 160 s.
   */
  public static void main(String[] a) throws Exception
  {
    final String[] press = a[2].split(",");
    Timer answer = new Timer(300, e -> {
      for(Window w : Window.getWindows())
        if(w instanceof Dialog && w.isShowing()) answer(w, press);
    });
    answer.start();
    EConfig.main(new String[0]);
    JToolBar bar = null;
    for(int i = 0; i < 100 && bar == null; i++)
    {
      Thread.sleep(100);
      for(Window w : Window.getWindows())
        if(w instanceof JFrame && "EConfig".equals(((JFrame)w).getTitle()))
          for(Component c : all((Container)w)) if(c instanceof JToolBar) bar = (JToolBar)c;
    }
    final JButton b = (JButton)bar.getComponent(Integer.parseInt(a[1]));
    Object frame = b.getActionListeners()[0];
    Field f = frame.getClass().getDeclaredField("eConfigMsgs");
    f.setAccessible(true);
    JTextArea log = (JTextArea)f.get(frame);
    f = frame.getClass().getDeclaredField("unitLog");
    f.setAccessible(true);
    JTextArea unitLog = (JTextArea)f.get(frame);
    Thread.sleep(1000);
    SwingUtilities.invokeLater(b::doClick);
    java.util.regex.Pattern stop = java.util.regex.Pattern.compile(a[3]);
    for(int i = 0; i < 1600 && !stop.matcher(log.getText()).find(); i++) Thread.sleep(100);
    String term = "";
    if(a.length > 4)
    {
      JTextArea t = null;
      for(int i = 0; i < 50 && t == null; i++)
      {
        Thread.sleep(100);
        for(Window w : Window.getWindows())
          if(w.isShowing() && w.getClass().getSimpleName().equals("EConfigTerminalFrame"))
            for(Component c : all((Container)w)) if(c instanceof JTextArea) t = (JTextArea)c;
      }
      for(String line : a[4].split("\n"))
      {
        Thread.sleep(1500);
        for(char c : (line + "\n").toCharArray())
        {
          final JTextArea ta = t;
          SwingUtilities.invokeAndWait(() -> ta.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
        }
      }
      Thread.sleep(2000);
      term = "\nTERMINAL:\n" + t.getText();
    }
    System.out.println("LOG:\n" + log.getText() + "\nUNIT:\n" + unitLog.getText() + term);
    System.out.flush();
    Runtime.getRuntime().halt(0);
  }

  static void answer(Window w, String[] press)
  {
    List<Component> all = all(w);
    for(Component k : all)
      if(k instanceof JList && ((JList)k).getModel().getSize() > 0)
        ((JList)k).setSelectionInterval(0, ((JList)k).getModel().getSize() - 1);
    for(String p : press)
      for(Component k : all)
        if(k instanceof AbstractButton && k.isShowing() && p.equals(((AbstractButton)k).getText()))
        {
          System.out.println("answered " + p);
          ((AbstractButton)k).doClick();
          return;
        }
  }

  static List<Component> all(Container c)
  {
    List<Component> l = new ArrayList<Component>();
    for(Component k : c.getComponents())
    {
      l.add(k);
      if(k instanceof Container) l.addAll(all((Container)k));
    }
    return l;
  }
}
