/*
 * Stand-in (not product code): the Linux shell of a recorder unit, for standins.unit.RecorderUnit.
 * It runs the command lines the test and configuration stations send (telnet on 23, SSH exec on
 * 22, the consoles on 9900/9991, a serial console on stdio) against the unit's own folder and
 * parameters: echo/cat/rm/cp/ls/mkdir with '>'/'>>' redirection, ';' and '&&' lists, `bash file`
 * and `bash -c`, owview, lsoptions, eepromread, fddisplay, versions. Writes to /proc/<x> merge
 * key=value lines into that file, as the unit's drivers keep them. Any other command is looked up
 * as a script in the unit's folder (its path, or /root/bin, /usr/bin, /usr/sbin) and run by this
 * shell; without one it is "command not found". Commands with no effect here (inetdconf, fsunlock,
 * usbpwr, reboot, rock, statserial, ...) are appended to <unit>/var/log/commands.log.
 * Also ifconfig (the unit's address, or IPAddr), mv, `cmd | grep TEXT`, setallpasswds (sets the
 * unit's Password) and fdwrite FILE (its key=value lines become the unit's parameters, the file
 * its factory data etc/fd.cfg); on the serial console, reboot shows the start (boot()) and login.
 * The test programs the stations' scripts run: sdtest DEV (write and read back on DEV's mount
 * point from /proc/mounts) and looptest PORT (loopback plugs listed in unit.cfg Loopback=...;
 * with GP listed, the GP In bit of /proc/kmipsu and /proc/kmissp Flags follows GP Out).
 */
package standins.unit;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class UnitShell
{
  final RecorderUnit _unit;
  String _cwd = "/root";

  public UnitShell(RecorderUnit unit)
  {
    _unit = unit;
  }

  /** Runs one command line; returns its exit status, output goes to out. */
  public int run(String line, PrintStream out)
  {
    int rc = 0;
    for(String part : splitList(line))
    {
      String cmd = part.trim();
      boolean needOk = cmd.startsWith("&&");
      if(needOk) cmd = cmd.substring(2).trim();
      if(needOk && rc != 0) continue;
      if(cmd.length() == 0 || cmd.startsWith("#")) continue;
      rc = runSimple(cmd, out);
    }
    return rc;
  }

  /** Splits at ';' and before '&&' outside quotes. */
  static List<String> splitList(String line)
  {
    List<String> parts = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    char q = 0;
    for(int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if(q != 0)
      {
        if(c == q) q = 0;
      }
      else if(c == '"' || c == '\'') q = c;
      else if(c == ';' || (c == '&' && i + 1 < line.length() && line.charAt(i + 1) == '&'))
      {
        parts.add(sb.toString());
        sb.setLength(0);
        if(c == ';') continue;
      }
      sb.append(c);
    }
    parts.add(sb.toString());
    return parts;
  }

  /** Splits into words, honouring quotes and backslash escapes in double quotes. */
  static List<String> words(String s)
  {
    List<String> w = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    boolean in = false;
    char q = 0;
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if(q != 0)
      {
        if(c == q) q = 0;
        else if(q == '"' && c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '"') sb.append(s.charAt(++i));
        else sb.append(c);
      }
      else if(c == '"' || c == '\'') { q = c; in = true; }
      else if(Character.isWhitespace(c))
      {
        if(in) w.add(sb.toString());
        sb.setLength(0);
        in = false;
      }
      else if(c == '>')
      {
        if(in) w.add(sb.toString());
        sb.setLength(0);
        boolean app = i + 1 < s.length() && s.charAt(i + 1) == '>';
        if(app) i++;
        w.add(app ? ">>" : ">");
        in = false;
      }
      else { sb.append(c); in = true; }
    }
    if(in) w.add(sb.toString());
    return w;
  }

  File file(String path)
  {
    String p = path.startsWith("/") ? path : _cwd + "/" + path;
    return new File(_unit._dir, p);
  }

  /** The files a word names, '*' and '?' in the last part expanded. */
  List<File> glob(String path)
  {
    List<File> r = new ArrayList<File>();
    File f = file(path);
    String name = f.getName();
    if(name.indexOf('*') < 0 && name.indexOf('?') < 0)
    {
      r.add(f);
      return r;
    }
    String re = name.replace(".", "\\.").replace("?", ".").replace("*", ".*");
    File[] list = f.getParentFile().listFiles();
    if(list != null)
    {
      Arrays.sort(list);
      for(File x : list)
        if(x.getName().matches(re)) r.add(x);
    }
    return r;
  }

  int runSimple(String cmd, PrintStream out)
  {
    List<String> w = words(cmd);
    String redirect = null;
    boolean append = false;
    for(int i = 0; i < w.size(); i++)
      if(w.get(i).equals(">") || w.get(i).equals(">>"))
      {
        append = w.get(i).equals(">>");
        if(i + 1 < w.size()) redirect = w.get(i + 1);
        w = new ArrayList<String>(w.subList(0, i));
        break;
      }
    if(w.isEmpty()) return 0;
    int bar = w.indexOf("|");
    if(bar > 0 && bar + 2 < w.size() && w.get(bar + 1).equals("grep"))
    {
      // `cmd | grep TEXT`: the lines of cmd's output that hold TEXT
      ByteArrayOutputStream left = new ByteArrayOutputStream();
      exec(new ArrayList<String>(w.subList(0, bar)), new PrintStream(left, true));
      int rc = 1;
      for(String l : left.toString().split("\n"))
        if(l.contains(w.get(bar + 2))) { out.print(l + "\n"); rc = 0; }
      return rc;
    }
    if(redirect == null) return exec(w, out);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int rc = exec(w, new PrintStream(buf, true));
    try
    {
      File f = file(redirect);
      f.getParentFile().mkdirs();
      if(redirect.startsWith("/proc/"))
      {
        _unit.mergeKeyValues(f, buf.toString("ISO-8859-1"));
        gpLoop(f);
      }
      else
      {
        OutputStream os = new FileOutputStream(f, append);
        os.write(buf.toByteArray());
        os.close();
      }
    }
    catch(IOException e)
    {
      out.print("sh: " + redirect + ": " + e.getMessage() + "\r\n");
      return 1;
    }
    return rc;
  }

  int exec(List<String> w, PrintStream out)
  {
    String name = w.get(0);
    String base = name.substring(name.lastIndexOf('/') + 1);
    List<String> args = w.subList(1, w.size());
    try
    {
      if(base.equals("echo"))
      {
        boolean esc = false, nl = true;
        StringBuilder sb = new StringBuilder();
        for(String a : args)
        {
          if(a.equals("-e")) { esc = true; continue; }
          if(a.equals("-n")) { nl = false; continue; }
          if(sb.length() > 0) sb.append(' ');
          sb.append(a);
        }
        String s = sb.toString();
        if(esc) s = s.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
        out.print(s + (nl ? "\n" : ""));
        return 0;
      }
      if(base.equals("cat"))
      {
        int rc = 0;
        for(String a : args)
          for(File f : glob(a))
          {
            if(!f.isFile())
            {
              out.print("cat: " + a + ": No such file or directory\n");
              rc = 1;
              continue;
            }
            out.write(Files.readAllBytes(f.toPath()));
          }
        return rc;
      }
      if(base.equals("rm"))
      {
        for(String a : args)
          if(!a.startsWith("-"))
            for(File f : glob(a)) delete(f);
        return 0;
      }
      if(base.equals("cp") && args.size() == 2)
      {
        File to = file(args.get(1));
        if(to.isDirectory()) to = new File(to, file(args.get(0)).getName());
        Files.copy(file(args.get(0)).toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return 0;
      }
      if(base.equals("mkdir"))
      {
        for(String a : args)
          if(!a.startsWith("-")) file(a).mkdirs();
        return 0;
      }
      if(base.equals("ls"))
      {
        for(String a : args.isEmpty() ? Collections.singletonList(_cwd) : args)
          for(File f : glob(a))
          {
            String[] names = f.isDirectory() ? f.list() : (f.exists() ? new String[] { f.getName() } : null);
            if(names == null) { out.print("ls: " + a + ": No such file or directory\n"); return 1; }
            Arrays.sort(names);
            for(String n : names) out.print(n + "\n");
          }
        return 0;
      }
      if(base.equals("cd"))
      {
        String to = args.isEmpty() ? "/root" : args.get(0);
        _cwd = to.startsWith("/") ? to : _cwd + "/" + to;
        return 0;
      }
      if(base.equals("pwd")) { out.print(_cwd + "\n"); return 0; }
      // sleep SECONDS: a test program that takes its time (or hangs) on the unit
      if(base.equals("sleep"))
      {
        try { Thread.sleep((long)(Double.parseDouble(args.get(0)) * 1000)); } catch(InterruptedException e) {}
        return 0;
      }
      if(base.equals("bash") || base.equals("sh"))
      {
        if(args.size() >= 2 && args.get(0).equals("-c")) return run(args.get(1), out);
        if(args.isEmpty()) return 0;
        return script(file(args.get(0)), args.subList(1, args.size()), out);
      }
      if(base.equals("owview"))
      {
        out.print("UnitTagNo=" + _unit.param("UnitTagNo", "") + "\n");
        out.print("SerialNumber=" + _unit.param("SerialNumber", "") + "\n");
        out.print("UnitType=" + _unit.param("RockType", "") + "\n");
        return 0;
      }
      if(base.equals("eepromread"))
      {
        out.print("ESerialNo=" + _unit.param("SerialNumber", "") + "\n");
        out.print("UnitTagNo=" + _unit.param("UnitTagNo", "") + "\n");
        return 0;
      }
      if(base.equals("fddisplay"))
      {
        out.print("UnitTagNo=" + _unit.param("UnitTagNo", "") + "\n");
        out.print("Serial Number: " + _unit.param("SerialNumber", "") + "\n");
        out.print("Tag Number: " + _unit.param("UnitTagNo", "") + "\n");
        return 0;
      }
      if(base.equals("lsoptions"))
      {
        for(String o : _unit.param("Options", "").split(","))
          if(o.trim().length() > 0) out.print(o.trim() + "\n");
        return 0;
      }
      if(base.equals("versions"))
      {
        out.print("Linux=" + _unit.param("LinuxVersion", "") + "\n");
        out.print("Update=" + _unit.param("LinuxUpdate", "") + "\n");
        out.print("SMARTS=" + _unit.param("SMARTS.SWVersion", "") + "\n");
        out.print("KMI Etna2 Arm Filesystem " + _unit.param("LinuxVersion", "") + "\n");
        if(_unit.param("LinuxUpdate", null) != null) out.print("KMI Etna2 Update " + _unit.param("LinuxUpdate", "") + "\n");
        out.print("KMI Rockhound " + _unit.param("SMARTS.SWVersion", "") + "\n");
        return 0;
      }
      if(base.equals("validate"))
      {
        out.print(_unit.validate() + "\n");
        return 0;
      }
      if(base.equals("su") || base.equals("exit")) return 0;
      if(base.equals("ifconfig"))
      {
        out.print("eth0      Link encap:Ethernet  HWaddr " + _unit.param("MacAddress", "00:00:00:00:00:00") + "\n");
        out.print("          inet addr:" + _unit.param("IPAddr", _unit._ip) + "  Bcast:" + _unit.param("IPAddr", _unit._ip).replaceAll("\\d+$", "255") + "  Mask:255.255.255.0\n");
        return 0;
      }
      if(base.equals("mv") && args.size() == 2)
      {
        File to = file(args.get(1));
        if(to.isDirectory()) to = new File(to, file(args.get(0)).getName());
        Files.move(file(args.get(0)).toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return 0;
      }
      if(base.equals("setallpasswds"))
      {
        // the unit's passwords are set to the given one; it reports as it works
        try { Thread.sleep(500); } catch(InterruptedException e) {}
        out.print("Working...\n");
        if(args.size() > 0) _unit.setParam("Password", args.get(0));
        _unit.logCommand(join(w));
        out.print("Done\n");
        return 0;
      }
      if(base.equals("fdwrite") && args.size() == 1)
      {
        // the factory data (EEPROM) file's key=value lines become the unit's parameters
        Map<String, String> m = new LinkedHashMap<String, String>();
        RecorderUnit.readKeyValues(file(args.get(0)), m);
        file("/etc").mkdirs();
        Files.copy(file(args.get(0)).toPath(), file("/etc/fd.cfg").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        for(Map.Entry<String, String> e : m.entrySet()) _unit.setParam(e.getKey(), e.getValue());
        _unit.logCommand(join(w));
        return 0;
      }
      if(Arrays.asList("chmod", "fslock", "kmicleanup", "pscutoff").contains(base))
      {
        _unit.logCommand(join(w));
        return 0;
      }
      if(base.equals("sdtest") && args.size() == 1) return sdtest(args.get(0), out);
      if(base.equals("looptest") && args.size() == 1)
      {
        boolean ok = looped(args.get(0));
        out.print((ok ? "PASS " : "FAIL ") + args.get(0) + (ok ? " loopback" : " no loopback") + "\n");
        return ok ? 0 : 1;
      }
      // the unit's own programs and scripts
      File prog = name.indexOf('/') >= 0 ? file(name) : null;
      for(String dir : new String[] { "/root/bin/", "/usr/bin/", "/usr/sbin/", "/usr/rock/bin/" })
        if(prog == null || !prog.isFile()) prog = file(dir + base);
      if(prog.isFile()) return script(prog, args, out);
      if(Arrays.asList("inetdconf", "initdconfig", "fsunlock", "usbpwr", "reboot", "rock", "statserial",
         "netconfig", "setallpasswds", "kmiex", "sync").contains(base))
      {
        _unit.logCommand(join(w));
        return 0;
      }
      out.print("sh: " + name + ": command not found\n");
      return 127;
    }
    catch(IOException e)
    {
      out.print(base + ": " + e.getMessage() + "\n");
      return 1;
    }
  }

  int script(File f, List<String> args, PrintStream out) throws IOException
  {
    if(!f.isFile())
    {
      out.print("bash: " + f.getName() + ": No such file or directory\n");
      return 127;
    }
    int rc = 0;
    for(String l : new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).split("\r?\n"))
    {
      for(int i = 0; i < args.size(); i++) l = l.replace("$" + (i + 1), args.get(i));
      rc = run(l, out);
    }
    return rc;
  }

  /**
   * sdtest DEV: DEV is looked up in the unit's /proc/mounts; on its mount point a 64 KiB pattern
   * is written and read back. Prints "PASS DEV ..." or "FAIL DEV not mounted|read-only|...".
   */
  int sdtest(String dev, PrintStream out) throws IOException
  {
    String[] m = null;
    File mounts = file("/proc/mounts");
    if(mounts.isFile())
      for(String l : new String(Files.readAllBytes(mounts.toPath()), StandardCharsets.ISO_8859_1).split("\r?\n"))
        if(l.startsWith(dev + " ")) m = l.trim().split("\\s+");
    String err = m == null || m.length < 4 ? "not mounted" : Arrays.asList(m[3].split(",")).contains("ro") ? "read-only" : null;
    if(err == null)
    {
      File t = file(m[1] + "/.sdtest");
      t.getParentFile().mkdirs();
      byte[] b = new byte[65536];
      new Random().nextBytes(b);
      Files.write(t.toPath(), b);
      if(!Arrays.equals(b, Files.readAllBytes(t.toPath()))) err = "read-back differs";
      t.delete();
    }
    out.print((err == null ? "PASS " + dev + " read-back ok" : "FAIL " + dev + " " + err) + "\n");
    return err == null ? 0 : 1;
  }

  /** Whether a loopback plug is fitted on PORT (serial port name or GP): unit.cfg Loopback=a,b,... */
  boolean looped(String port)
  {
    return Arrays.asList(_unit.param("Loopback", "").split(",")).contains(port);
  }

  /** The power supply driver's GP In (Flags bit 0) follows GP Out (bit 1) when a GP loopback plug is fitted. */
  void gpLoop(File f) throws IOException
  {
    Map<String, String> m = new HashMap<String, String>();
    RecorderUnit.readKeyValues(f, m);
    if(!looped("GP") || m.get("Flags") == null || !m.get("Flags").matches("\\d+")) return;
    int flags = Integer.parseInt(m.get("Flags"));
    _unit.mergeKeyValues(f, "Flags=" + ((flags & ~1) | ((flags >> 1) & 1)));
  }

  static void delete(File f)
  {
    File[] kids = f.listFiles();
    if(kids != null) for(File k : kids) delete(k);
    f.delete();
  }

  static String join(List<String> w)
  {
    StringBuilder sb = new StringBuilder();
    for(String s : w) sb.append(sb.length() > 0 ? " " : "").append(s);
    return sb.toString();
  }

  /**
   * A login session as the unit's telnetd and serial getty give it: telnet option request,
   * "login:", "Password:", prompt '$' ('#' for root), su to root, command lines ended by CR or LF.
   * With TtyEcho=yes in unit.cfg, each command line is echoed as the unit's tty does.
   */
  public void session(InputStream in, OutputStream os, boolean telnet) throws IOException
  {
    PrintStream out = new PrintStream(os, true, "ISO-8859-1");
    if(telnet)
    {
      os.write(new byte[] { (byte)255, (byte)253, (byte)24 });
      os.flush();
    }
    String user;
    while(true)
    {
      out.print("\r\n" + _unit.param("HostName", "unit") + " login: ");
      if((user = readLine(in, telnet)) == null) return;
      if(user.trim().length() == 0) continue;
      user = user.trim();
      out.print("Password: ");
      String pw = readLine(in, telnet);
      if(pw == null) return;
      if(_unit.passwordOk(user, pw)) break;
      out.print("\r\nLogin incorrect\r\n");
    }
    boolean root = user.equals("root");
    while(true)
    {
      out.print("\r\n" + (root ? "# " : "$ "));
      String line = readLine(in, telnet);
      if(line == null) return;
      if(_unit.param("TtyEcho", "no").equals("yes")) out.print(line + "\r\n");
      line = line.trim();
      if(line.equals("exit") || line.equals("logout"))
      {
        if(root && !user.equals("root")) { root = false; continue; }
        return;
      }
      if(line.equals("su") || line.startsWith("su "))
      {
        out.print("Password: ");
        String pw = readLine(in, telnet);
        if(pw == null) return;
        if(_unit.passwordOk("root", pw)) root = true;
        else out.print("\r\nsu: Authentication failure");
        continue;
      }
      if(!telnet && line.equals("reboot"))
      {
        // the serial console shows the unit's start, then its login again
        _unit.logCommand(line);
        try { Thread.sleep(2000); } catch(InterruptedException e) {}
        out.print("\r\nStarting Northwind Rockhound\r\n" + boot() + "\r\n");
        session(in, os, telnet);
        return;
      }
      if(line.length() == 0) continue;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      run(line, new PrintStream(buf, true));
      out.print(buf.toString("ISO-8859-1").replace("\r\n", "\n").replace("\n", "\r\n"));
    }
  }

  /**
   * The acquisition program's start: it checks the factory data written by fdwrite (etc/fd.cfg):
   * KAUTH is the MD5 of the hardware id (KUID of /proc/kmiuid) and the file's other lines joined.
   */
  String boot() throws IOException
  {
    Map<String, String> id = new HashMap<String, String>();
    if(file("/proc/kmiuid").isFile()) RecorderUnit.readKeyValues(file("/proc/kmiuid"), id);
    StringBuilder data = new StringBuilder(id.containsKey("KUID") ? id.get("KUID") : "");
    String kauth = null;
    if(file("/etc/fd.cfg").isFile())
      for(String l : new String(Files.readAllBytes(file("/etc/fd.cfg").toPath()), StandardCharsets.ISO_8859_1).split("\r?\n"))
        if(l.startsWith("KAUTH=")) kauth = l.substring(6).trim();
        else data.append(l);
    try
    {
      StringBuilder md5 = new StringBuilder();
      for(byte b : java.security.MessageDigest.getInstance("MD5").digest(data.toString().getBytes(StandardCharsets.ISO_8859_1)))
        md5.append(String.format("%02x", b));
      if(kauth == null || !(kauth.equals(md5.toString()) || kauth.equals("SpecialFirstTimeAuthorization")))
        return "Invalid authorization";
    }
    catch(java.security.NoSuchAlgorithmException e) { return "Authorization MD5 error"; }
    return "Pre-Event buffer ready";
  }

  boolean _lastCR;

  /** A line ended by CR or LF (an LF or NUL right after a CR is dropped); telnet commands are skipped. */
  String readLine(InputStream in, boolean telnet) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    while(true)
    {
      int c = in.read();
      if(c < 0) return sb.length() > 0 ? sb.toString() : null;
      boolean afterCR = _lastCR;
      _lastCR = c == '\r';
      if(telnet && c == 255)
      {
        int verb = in.read();
        if(verb >= 251 && verb <= 254) in.read();
        continue;
      }
      if((c == '\n' || c == 0) && afterCR && sb.length() == 0) continue;
      if(c == '\r' || c == '\n') return sb.toString();
      if(c == 0) continue;
      sb.append((char)c);
    }
  }
}
