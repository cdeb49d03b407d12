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
    if(redirect == null) return exec(w, out);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int rc = exec(w, new PrintStream(buf, true));
    try
    {
      File f = file(redirect);
      f.getParentFile().mkdirs();
      if(redirect.startsWith("/proc/"))
        _unit.mergeKeyValues(f, buf.toString("ISO-8859-1"));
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
        return 0;
      }
      if(base.equals("validate"))
      {
        out.print(_unit.validate() + "\n");
        return 0;
      }
      if(base.equals("su") || base.equals("exit")) return 0;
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
      if(line.length() == 0) continue;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      run(line, new PrintStream(buf, true));
      out.print(buf.toString("ISO-8859-1").replace("\r\n", "\n").replace("\n", "\r\n"));
    }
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
