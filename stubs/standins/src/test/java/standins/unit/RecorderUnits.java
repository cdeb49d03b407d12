package standins.unit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Test helper: recorder-unit stand-ins on a loopback prefix of their own (127.a.b.), so builds
 * that run at the same time don't share addresses; and child JVMs that start a program in a
 * folder of its own. The programs' temporary folder is that folder too, as units of the same serial
 * number in tests that run at the same time would share their result files in /tmp.
 */
public class RecorderUnits
{
  public final String prefix;
  public final File dir;
  final List<RecorderUnit> _units = new ArrayList<RecorderUnit>();

  public RecorderUnits() throws IOException
  {
    Random r = new Random();
    prefix = "127." + (100 + r.nextInt(150)) + "." + (1 + r.nextInt(250)) + ".";
    dir = Files.createTempDirectory("units").toFile();
    System.setProperty("java.io.tmpdir", dir.getPath());
  }

  /** A unit on prefix + host, its folder DIR/unitHOST, parameters key=value. */
  public RecorderUnit start(int host, String... params) throws Exception
  {
    RecorderUnit u = new RecorderUnit(prefix + host, new File(dir, "unit" + host));
    for(String p : params)
      u.setParam(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    u.start();
    _units.add(u);
    return u;
  }

  /** The unit of folder unitHOST answering on a second address too (its second network port). */
  public RecorderUnit alias(String ip, int host) throws Exception
  {
    RecorderUnit u = new RecorderUnit(ip, new File(dir, "unit" + host));
    u.start();
    _units.add(u);
    return u;
  }

  public void stop()
  {
    for(RecorderUnit u : _units) u.stop();
  }

  /** A file in a unit's folder. */
  public File file(int host, String path)
  {
    return new File(new File(dir, "unit" + host), path);
  }

  /** Runs main of cls in a child JVM in folder cwd, HOME=cwd; returns its stdout+stderr. */
  public static String runJava(File cwd, int seconds, String cls, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-Duser.home=" + cwd.getAbsolutePath());
    cmd.add("-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(cls);
    for(String a : args) cmd.add(a);
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true);
    File log = new File(cwd, "out.log");
    pb.redirectOutput(log);
    Process p = pb.start();
    if(!p.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
    return new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
  }

  /**
   * A huddle test run (HuddleTest, Etna2HuddleTest, ObsidianHuddleTest) as an operator starts it:
   * HOME/PROGRAM.cfg names the common folder holding PROGRAM1.cfg (Network = this prefix, hosts 2
   * to 3, the given keys), the Rockhound model and folder (with the winrun.bat stand-in); the
   * dialogs are answered. Returns HOME; the output is in HOME/out.log.
   */
  public File runHuddle(String program, String... keys) throws Exception
  {
    File home = Files.createTempDirectory("huddle").toFile();
    File common = new File(home, "common");
    File model = new File(home, "model");
    File rh = new File(home, "rockhound");
    new File(rh, "config").mkdirs();
    common.mkdirs();
    model.mkdirs();
    Files.write(new File(model, "hardware.cfg").toPath(), "dig1.RBServer=none\n".getBytes());
    Files.write(new File(model, "smartsregistration.cfg").toPath(), "x=1\n".getBytes());
    Files.copy(new File("../bin/winrun.bat").toPath(), new File(rh, "winrun.bat").toPath());
    File jar = new File(home, "unitconfig.jar");
    java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jar));
    z.putNextEntry(new java.util.zip.ZipEntry("station.cfg"));
    z.write("StationID=HUD\n".getBytes());
    z.close();
    StringBuilder cfg = new StringBuilder("Network=" + prefix + "\nUnitConfig=" + jar + "\nUnitRestart=0\nLongRestart=0\n"
      + "TestLog=" + home + "/log\nRockhoundModel=" + model + "\nRockhoundDir=" + rh + "\nSPS=100\n");
    for(String k : keys) cfg.append(k).append('\n');
    Files.write(new File(common, program + "1.cfg").toPath(), cfg.toString().getBytes());
    Files.write(new File(home, program + ".cfg").toPath(), ("Common=" + common + "/\n").getBytes());
    runJava(home, 120, "standins.unit.AnswerDialogs", "kmi.utilities." + program, "2", "3");
    return home;
  }
}
