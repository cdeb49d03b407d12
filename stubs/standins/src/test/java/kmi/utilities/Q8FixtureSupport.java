package kmi.utilities;

import java.awt.Window;
import java.io.*;
import java.nio.file.Files;
import java.util.*;

import javax.swing.*;

/**
 * For the Q8 program tests: answers the programs' option-pane dialogs (as a user would, by the
 * start of the question) and records every message shown; makes socat pty pairs; points
 * user.home at a fresh folder for the programs' home-folder configs.
 */
class Q8FixtureSupport implements Closeable
{
  final File dir;
  final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
  final Map<String, String> answers = new LinkedHashMap<>();
  private final String oldHome = System.getProperty("user.home");
  private final List<Process> procs = new ArrayList<>();
  private volatile boolean open = true;

  Q8FixtureSupport() throws IOException
  {
    dir = Files.createTempDirectory("q8t").toFile();
    System.setProperty("user.home", dir.getPath());
    Thread t = new Thread(this::answerDialogs);
    t.setDaemon(true);
    t.start();
  }

  private void answerDialogs()
  {
    while (open)
    {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
        try
        {
          JOptionPane pane = find(((JDialog) w).getContentPane());
          if (pane == null)
            continue;
          // answered from the second look on (at the first, its show() may not wait yet: an answer
          // then is lost), and answered again, the same, at each look while it still shows
          if (pane.getClientProperty("seen") == null)
          {
            pane.putClientProperty("seen", Boolean.TRUE);
            continue;
          }
          if (pane.getClientProperty("answer") == null)
          {
            String msg = String.valueOf(pane.getMessage());
            String answer = null;
            for (Map.Entry<String, String> e : answers.entrySet())
              if (msg.startsWith(e.getKey()))
                answer = e.getValue();
            shown.add(msg);
            pane.putClientProperty("answer", new String[] {answer});
          }
          final String a = ((String[]) pane.getClientProperty("answer"))[0];
          SwingUtilities.invokeLater(() -> {
            if (pane.getWantsInput())
            {
              pane.setInputValue(a);
              pane.setValue(a == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
            }
            else // a yes/no question is answered "no" when its answer is "no"
              pane.setValue("no".equals(a) ? JOptionPane.NO_OPTION : JOptionPane.OK_OPTION);
          });
        }
        catch (RuntimeException e)
        {
          // a dialog still being built (this thread is not the event thread), or the answers changed
          // while read: looked at again next round
        }
      try { Thread.sleep(100); } catch (InterruptedException e) { return; }
    }
  }

  private static JOptionPane find(java.awt.Container c)
  {
    if (c instanceof JOptionPane)
      return (JOptionPane) c;
    for (java.awt.Component k : c.getComponents())
      if (k instanceof java.awt.Container)
      {
        JOptionPane p = find((java.awt.Container) k);
        if (p != null)
          return p;
      }
    return null;
  }

  /**
   * A socat pty pair in dir: the paths of the program's end and the stand-in's end. The names
   * carry a number of this run, as gnu.io locks a port by its last name part.
   */
  String[] ptyPair(String name) throws Exception
  {
    name += dir.getName().hashCode() & 0xffff;
    File a = new File(dir, name + "a"), b = new File(dir, name + "b");
    procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
        .redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start());
    for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) Thread.sleep(50);
    return new String[] {a.getPath(), b.getPath()};
  }

  /** Runs the stand-in's serve(in, out) on the far end of a pty pair in a daemon thread. */
  interface Serve { void serve(InputStream in, OutputStream out) throws IOException; }

  void attach(String far, Serve s)
  {
    Thread t = new Thread(() -> {
      try { s.serve(new FileInputStream(far), new FileOutputStream(far)); }
      catch (IOException e) {}
    });
    t.setDaemon(true);
    t.start();
  }

  /** The showing window of the program's frame class. */
  static <T> T frame(Class<T> c)
  {
    T found = null;
    for (java.awt.Frame w : java.awt.Frame.getFrames())
      if (c.isInstance(w) && w.isShowing()) found = c.cast(w);
    return found;
  }

  /** The outside tool NAME.jar in folder, made of the stand-in classes, with main class main. */
  static File jar(File folder, String name, String main, String... classes) throws IOException
  {
    folder.mkdirs();
    File jar = new File(folder, name + ".jar");
    java.util.jar.Manifest m = new java.util.jar.Manifest();
    m.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
    m.getMainAttributes().put(java.util.jar.Attributes.Name.MAIN_CLASS, main);
    try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new FileOutputStream(jar), m))
    {
      for (String c : classes)
      {
        String path = c.replace('.', '/') + ".class";
        out.putNextEntry(new java.util.jar.JarEntry(path));
        try (InputStream in = Q8FixtureSupport.class.getClassLoader().getResourceAsStream(path))
        {
          byte[] b = new byte[8192];
          for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        }
      }
    }
    return jar;
  }

  /** Waits for the config file (written a value at a time) to hold all the keys. */
  static kmi.tools.ConfigFile waitForKeys(File f, long ms, String... keys) throws InterruptedException
  {
    kmi.tools.ConfigFile c = new kmi.tools.ConfigFile(f.getPath());
    waitFor(() -> {
      try { c.read(); } catch (IOException e) { return false; }
      for (String k : keys) if (c.getValue(k) == null) return false;
      return true;
    }, ms);
    return c;
  }

  /** The lines the outside-program stand-ins (explorer, rundll32, ...) logged to $STANDIN_LOG. */
  static List<String> standinLog() throws IOException
  {
    String log = System.getenv("STANDIN_LOG");
    File f = new File(log == null ? "/tmp/standin-commands.log" : log);
    return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
  }

  /**
   * Q8Bench at the bench of the digitizer stand-in unit (started here, recording into the Q8 folder's
   * unit folder; the converter in its Programs folder) and of LBB number lbb, its Q8Bench.cfg holding
   * settings too; its frame once the unit is discovered.
   */
  static Q8BenchFrame bench(Q8FixtureSupport s, standins.digitizer.DigitizerStandin unit, String lbb, String settings) throws Exception
  {
    File q8 = new File(s.dir, "Q8");
    unit.dataDir = new File(q8, "Units/" + unit.serialNo + "_1/DATA");
    unit.start();
    File conv = new File(q8, "Programs/mseed2ascii.exe");
    conv.getParentFile().mkdirs();
    Files.write(conv.toPath(), ("#!/bin/sh\nexec " + new File("../bin/mseed2ascii").getCanonicalPath() + " \"$@\"\n").getBytes());
    conv.setExecutable(true);
    new File(s.dir, "LBB").mkdirs();
    Files.write(new File(s.dir, "LBB/LBB" + lbb + ".cfg").toPath(), new byte[0]);
    Files.write(new File(s.dir, "Q8Bench.cfg").toPath(), ("LBBDir=" + s.dir + "/LBB\nLBB=" + lbb + "\nQ8Dir=" + q8 + "/\n" + settings).getBytes());
    s.answers.put("IP address of the unit", unit.addr);
    s.answers.put("Serial number of the unit", unit.serialNo);
    new Q8Bench();
    Q8BenchFrame f = frame(Q8BenchFrame.class);
    f.discoverButton_actionPerformed(null);
    return f;
  }

  static void waitFor(java.util.function.BooleanSupplier done, long ms) throws InterruptedException
  {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end)
      Thread.sleep(100);
  }

  /**
   * Child JVM of a Setup run, started in the folder holding the program's form: starts the program
   * (LAUNCHER), presses Setup on its FRAME, types VALUE into the form's field number INDEX and
   * presses Ok; prints KEY=value as the window's config holds it afterwards. Option panes whose
   * message starts with PROMPT get ANSWER.
   * Arguments: LAUNCHER FRAME INDEX VALUE KEY [PROMPT=ANSWER ...]
   */
  public static void main(String[] args) throws Exception
  {
    String home = System.getProperty("user.home");
    Q8FixtureSupport answering = new Q8FixtureSupport();
    System.setProperty("user.home", home);
    for (int i = 5; i < args.length; i++)
      answering.answers.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    Class<?> fc = Class.forName(args[1]);
    Object f = frame(fc);
    Thread t = new Thread(() -> {
      try { fillForm(Integer.parseInt(args[2]), args[3], 600000); } catch (InterruptedException e) { return; }
    });
    t.setDaemon(true);
    t.start();
    java.lang.reflect.Method setup = fc.getDeclaredMethod("setupButton_actionPerformed", java.awt.event.ActionEvent.class);
    setup.setAccessible(true);
    setup.invoke(f, (Object) null);
    System.out.println(args[4] + "=" + ((kmi.tools.ConfigFile) fc.getField("_cfg").get(null)).getValue(args[4]));
    System.exit(0);
  }

  /**
   * Waits up to ms for a ParamEditor form to show, then types value into its text field number
   * index and presses its Ok; the form, or null if none showed.
   */
  static kmi.parameditor.ParamEditor fillForm(int index, String value, long ms) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w instanceof kmi.parameditor.ParamEditor && w.isShowing())
        {
          List<javax.swing.JTextField> fields = new ArrayList<>();
          List<JButton> buttons = new ArrayList<>();
          collect(w, fields, buttons);
          SwingUtilities.invokeLater(() -> {
            fields.get(index).setText(value);
            for (JButton b : buttons) if (b.getText().equals("Ok")) b.doClick();
          });
          return (kmi.parameditor.ParamEditor) w;
        }
    return null;
  }

  static void collect(java.awt.Container c, List<javax.swing.JTextField> fields, List<JButton> buttons)
  {
    for (java.awt.Component k : c.getComponents())
    {
      if (k instanceof javax.swing.JTextField) fields.add((javax.swing.JTextField) k);
      if (k instanceof JButton) buttons.add((JButton) k);
      if (k instanceof java.awt.Container) collect((java.awt.Container) k, fields, buttons);
    }
  }

  /** Runs the Setup of a fixture program in a child JVM in a copy of 002_kmi/forms (a form the test put in dir/fixtures first is kept; see main); its output. */
  String runSetup(String program, int index, String value, String key, String... answers) throws Exception
  {
    File cwd = new File(dir, "fixtures");
    cwd.mkdirs();
    for (File form : new File("../../002_kmi/forms").listFiles())
      if (!new File(cwd, form.getName()).exists()) Files.copy(form.toPath(), new File(cwd, form.getName()).toPath());
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
        "-cp", System.getProperty("java.class.path"), Q8FixtureSupport.class.getName(),
        "kmi.utilities." + program, "kmi.utilities." + program + "Frame", "" + index, value, key));
    cmd.addAll(Arrays.asList(answers));
    Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).redirectOutput(new File(dir, "setup.log")).start();
    if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
    return new String(Files.readAllBytes(new File(dir, "setup.log").toPath()));
  }

  public void close()
  {
    open = false;
    for (Process p : procs) p.destroyForcibly();
    System.setProperty("user.home", oldHome);
    for (Window w : Window.getWindows()) w.dispose();
  }
}
