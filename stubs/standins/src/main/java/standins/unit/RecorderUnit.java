/*
 * Stand-in (not product code): one recorder unit on a loopback address, for the test and
 * configuration stations (ObsidianTest, EtnaTest, SlateTest, PebbleTest, the huddle tests, EConfig,
 * rockfind, FTPRecover). Start:
 *   java -cp "stubs/standins/target/*:stubs/standins/target/lib/*" standins.unit.RecorderUnit IP DIR [key=value ...]
 *   java ... standins.unit.RecorderUnit -stdio DIR     (the unit's serial console on stdin/stdout, e.g. behind socat)
 * With lbb=PTY among the arguments it also serves the bench LBB wired to this unit's Pebble (PebbleLBB)
 * on PTY, one end of a socat pty pair (lbbSerial from Java).
 * DIR is the unit's file system; DIR/unit.cfg holds its parameters (SerialNumber, UnitTagNo,
 * RockType, dig1.NPhysicalChannels, SMARTS.SWVersion, HostName, Options, password.<user> ...);
 * key=value arguments are stored there. It serves on IP: the console on TCP 9900 and the Pebble
 * console on 9991 (password, then '>' prompt; `rtparams`, `validate update`, other commands run by
 * the unit's shell and end with "<cmd> complete|error"), a banner line on 9999 and 9998, a telnet
 * login shell on 23 (UnitShell), FTP on 21 (Apache FtpServer over DIR) and SSH/SCP on 22 (Apache
 * sshd, exec commands run by UnitShell, SCP into DIR). Passwords: password.<user> (or Password) in
 * unit.cfg; '*' or none set accepts any.
 * The consoles also answer the Pebble bench's `pbl*` commands and `noisetest` (Pebble, PebbleLBB) when
 * the unit has no script of that name.
 */
package standins.unit;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class RecorderUnit
{
  final String _ip;
  final File _dir;
  final File _cfg;
  final LinkedHashMap<String, String> _params = new LinkedHashMap<String, String>();
  final List<ServerSocket> _sockets = new ArrayList<ServerSocket>();
  FtpServer _ftp;
  SshServer _ssh;
  /** The Pebble's front end and timing, for the console's `pbl*` commands (PConfig). */
  public final Pebble pebble = new Pebble();

  public RecorderUnit(String ip, File dir) throws IOException
  {
    _ip = ip;
    _dir = dir;
    _dir.mkdirs();
    for(String d : new String[] { "usr/rock/SMARTSDist/injar", "usr/rock/SMARTSDist/config", "tmp", "root/bin", "data/events", "etc" })
      new File(dir, d).mkdirs();
    _cfg = new File(dir, "unit.cfg");
    if(_cfg.isFile()) readKeyValues(_cfg, _params);
  }

  public static void main(String[] args) throws Exception
  {
    RecorderUnit u = new RecorderUnit(args[0], new File(args[1]));
    String lbb = null;
    for(int i = 2; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      if(args[i].startsWith("lbb=")) lbb = args[i].substring(4);
      else if(eq > 0) u.setParam(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    if(args[0].equals("-stdio"))
    {
      // a serial line echoes what is typed, as the unit's tty does
      InputStream echo = new FilterInputStream(System.in) {
        public int read() throws IOException
        {
          int c = super.read();
          if(c >= 0) System.out.print(c == '\r' ? "\r\n" : String.valueOf((char)c));
          return c;
        }
      };
      new UnitShell(u).session(echo, System.out, false);
      System.exit(0);
    }
    u.start();
    u.puttyHostKey(true);
    if(lbb != null)
    {
      InputStream in = new FileInputStream(lbb);
      OutputStream out = new FileOutputStream(lbb);
      new Thread(() -> { try { u.lbbSerial(in, out); } catch(IOException e) { System.err.println("LBB: " + e); } }).start();
    }
    System.out.println("Recorder unit " + u.param("SerialNumber", "?") + " on " + args[0]);
  }

  /** The bench LBB wired to this unit's Pebble, on a serial line (the far end of a pty) until it closes. */
  public void lbbSerial(InputStream in, OutputStream out) throws IOException
  {
    new PebbleLBB(pebble).serve(in, out);
  }

  /** Starts all services on the unit's address. */
  public void start() throws Exception
  {
    listen(9900, "console");
    listen(9991, "console");
    listen(9999, "banner");
    listen(9998, "banner");
    listen(23, "telnet");
    startFtp();
    startSsh();
  }

  public void stop()
  {
    for(ServerSocket s : _sockets)
      try { s.close(); } catch(IOException e) {}
    if(_ftp != null) _ftp.stop();
    try { if(_ssh != null) _ssh.stop(true); } catch(IOException e) {}
  }

  /** Stops one TCP service (e.g. 9900 when the acquisition program is down). */
  public void stopService(int port) throws IOException
  {
    for(ServerSocket s : _sockets)
      if(s.getLocalPort() == port) s.close();
  }

  public synchronized String param(String key, String def)
  {
    String v = _params.get(key);
    return v == null ? def : v;
  }

  public synchronized void setParam(String key, String value) throws IOException
  {
    _params.put(key, value);
    StringBuilder sb = new StringBuilder();
    for(Map.Entry<String, String> e : _params.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
    Files.write(_cfg.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
  }

  boolean passwordOk(String user, String pw)
  {
    String want = param("password." + user, param("Password", "*"));
    return want.equals("*") || want.equals(pw);
  }

  static void readKeyValues(File f, Map<String, String> m) throws IOException
  {
    for(String l : new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).split("[\r\n]+"))
    {
      int eq = l.indexOf('=');
      if(eq > 0 && !l.startsWith("#")) m.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
    }
  }

  /** A write to a /proc file: its key=value lines are merged into what the file holds. */
  synchronized void mergeKeyValues(File f, String text) throws IOException
  {
    LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
    if(f.isFile()) readKeyValues(f, m);
    for(String l : text.split("[\r\n]+"))
    {
      int eq = l.indexOf('=');
      if(eq > 0) m.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
    }
    StringBuilder sb = new StringBuilder();
    for(Map.Entry<String, String> e : m.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
    Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
  }

  synchronized void logCommand(String cmd) throws IOException
  {
    File log = new File(_dir, "var/log/commands.log");
    log.getParentFile().mkdirs();
    Writer w = new FileWriter(log, true);
    w.write(cmd + "\n");
    w.close();
  }

  /**
   * `validate update`: the configuration and update jars SCP'd or FTP'd into injar are unpacked
   * into the configuration folder, as the unit does before it restarts.
   */
  synchronized String validate() throws IOException
  {
    File injar = new File(_dir, "usr/rock/SMARTSDist/injar");
    File config = new File(_dir, "usr/rock/SMARTSDist/config");
    File[] jars = injar.listFiles();
    int n = 0;
    if(jars != null)
      for(File jar : jars)
      {
        if(!jar.getName().endsWith(".jar")) continue;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(jar));
        for(ZipEntry e; (e = zin.getNextEntry()) != null; )
        {
          File out = new File(config, e.getName());
          if(!out.getCanonicalPath().startsWith(config.getCanonicalPath())) continue;
          if(e.isDirectory()) { out.mkdirs(); continue; }
          out.getParentFile().mkdirs();
          Files.copy(zin, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        zin.close();
        jar.delete();
        n++;
      }
    if(n == 0) return "validate: nothing to update";
    setParam("Updates", String.valueOf(Integer.parseInt(param("Updates", "0")) + n));
    return "validate: " + n + " update(s) applied, restarting";
  }

  void listen(int port, final String kind) throws IOException
  {
    final ServerSocket ss = new ServerSocket();
    ss.setReuseAddress(true);
    ss.bind(new java.net.InetSocketAddress(InetAddress.getByName(_ip), port));
    _sockets.add(ss);
    Thread t = new Thread(() -> {
      while(!ss.isClosed())
      {
        try
        {
          final Socket s = ss.accept();
          Thread c = new Thread(() -> {
            try
            {
              if(kind.equals("banner")) banner(s.getOutputStream());
              else if(kind.equals("telnet")) new UnitShell(this).session(new BufferedInputStream(s.getInputStream()), s.getOutputStream(), true);
              else console(s.getInputStream(), s.getOutputStream());
            }
            catch(IOException e) {}
            try { s.close(); } catch(IOException e) {}
          });
          c.setDaemon(true);
          c.start();
        }
        catch(IOException e) {}
      }
    });
    t.setDaemon(true);
    t.start();
  }

  void banner(OutputStream os) throws IOException
  {
    os.write((param("HostName", "unit") + " " + param("RockType", "Rock") + " " + param("SerialNumber", "") + "\n")
      .getBytes(StandardCharsets.ISO_8859_1));
    os.flush();
  }

  /** The acquisition program's console: password, then '>' prompt and commands. */
  void console(InputStream in, OutputStream os) throws IOException
  {
    PrintStream out = new PrintStream(os, true, "ISO-8859-1");
    UnitShell sh = new UnitShell(this);
    out.print("\r\nRockhound console on " + param("HostName", "unit") + "\r\nPassword: ");
    for(int tries = 0; ; tries++)
    {
      String pw = sh.readLine(in, false);
      if(pw == null || tries == 3) return;
      if(passwordOk("console", pw.trim())) break;
      out.print("\r\nInvalid password\r\nPassword: ");
    }
    while(true)
    {
      out.print("\r\n> ");
      String line = sh.readLine(in, false);
      if(line == null) return;
      line = line.trim();
      if(line.length() == 0) continue;
      if(line.equals("exit") || line.equals("quit")) return;
      String name = UnitShell.words(line).get(0);
      if(line.equals("rtparams"))
      {
        synchronized(this)
        {
          for(Map.Entry<String, String> e : _params.entrySet())
            if(!e.getKey().startsWith("password.") && !e.getKey().equals("Password"))
              out.print(e.getKey() + "=" + e.getValue() + "\r\n");
        }
        continue;
      }
      if(name.equals("validate"))
      {
        out.print(validate() + "\r\n");
        continue;
      }
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int rc = sh.run(line, new PrintStream(buf, true));
      // without a script of the unit's own, the Pebble's front end answers its commands
      List<String> pbl = rc == 127 ? pebble.command(line) : null;
      if(pbl != null)
      {
        buf.reset();
        for(String l : pbl) buf.write((l + "\n").getBytes("ISO-8859-1"));
        rc = 0;
      }
      out.print(buf.toString("ISO-8859-1").replace("\r\n", "\n").replace("\n", "\r\n"));
      out.print(name + (rc == 0 ? " complete" : " error") + "\r\n");
    }
  }

  void startFtp() throws Exception
  {
    FtpServerFactory f = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress(_ip);
    lf.setPort(21);
    f.addListener("default", lf.createListener());
    f.setUserManager(new Users());
    _ftp = f.createServer();
    _ftp.start();
  }

  void startSsh() throws IOException
  {
    _ssh = SshServer.setUpDefaultServer();
    _ssh.setHost(_ip);
    _ssh.setPort(22);
    _ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(_dir, "etc/ssh_host_key").toPath()));
    _ssh.setPasswordAuthenticator((user, password, session) -> passwordOk(user, password));
    _ssh.setCommandFactory(new ScpCommandFactory.Builder()
      .withDelegate((channel, command) -> new ShellCommand(command)).build());
    _ssh.setFileSystemFactory(new VirtualFileSystemFactory(_dir.toPath()));
    _ssh.start();
  }

  /** An SSH exec request run by the unit's shell. */
  class ShellCommand implements Command
  {
    final String _command;
    OutputStream _out;
    ExitCallback _exit;

    ShellCommand(String command) { _command = command; }
    public void setInputStream(InputStream in) {}
    public void setOutputStream(OutputStream out) { _out = out; }
    public void setErrorStream(OutputStream err) {}
    public void setExitCallback(ExitCallback callback) { _exit = callback; }
    public void destroy(ChannelSession channel) {}

    public void start(ChannelSession channel, Environment env)
    {
      new Thread(() -> {
        PrintStream ps = new PrintStream(_out, true);
        int rc = new UnitShell(RecorderUnit.this).run(_command, ps);
        ps.flush();
        _exit.onExit(rc);
      }).start();
    }
  }

  /** FTP users are checked against the unit's passwords; each has the unit's whole folder. */
  class Users implements UserManager
  {
    public User getUserByName(String name) { return user(name); }
    public String[] getAllUserNames() { return new String[] { "root" }; }
    public void delete(String name) {}
    public void save(User user) {}
    public boolean doesExist(String name) { return true; }
    public String getAdminName() { return "root"; }
    public boolean isAdmin(String name) { return false; }

    public User authenticate(Authentication a) throws AuthenticationFailedException
    {
      if(a instanceof UsernamePasswordAuthentication)
      {
        UsernamePasswordAuthentication up = (UsernamePasswordAuthentication)a;
        if(passwordOk(up.getUsername(), up.getPassword())) return user(up.getUsername());
      }
      throw new AuthenticationFailedException("Login incorrect");
    }

    User user(String name)
    {
      BaseUser u = new BaseUser();
      u.setName(name);
      u.setHomeDirectory(_dir.getAbsolutePath());
      u.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
      return u;
    }
  }
  /**
   * Records this unit's SSH host key in PuTTY's cache ($HOME/.putty/sshhostkeys), as accepting it
   * once in PuTTY does, so that plink talks to the unit without asking; with add false, removes it.
   */
  public void puttyHostKey(boolean add) throws Exception
  {
    String home = System.getenv("HOME") != null ? System.getenv("HOME") : System.getProperty("user.home");
    File dir = new File(home, ".putty");
    dir.mkdirs();
    File f = new File(dir, "sshhostkeys");
    java.security.PublicKey k = _ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
    String name, value;
    if(k instanceof java.security.interfaces.ECPublicKey)
    {
      java.security.interfaces.ECPublicKey ec = (java.security.interfaces.ECPublicKey)k;
      String curve = "nistp" + ec.getParams().getCurve().getField().getFieldSize();
      name = "ecdsa-sha2-" + curve + "@22:" + _ip;
      value = curve + ",0x" + ec.getW().getAffineX().toString(16) + ",0x" + ec.getW().getAffineY().toString(16);
    }
    else
    {
      java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey)k;
      name = "rsa2@22:" + _ip;
      value = "0x" + rsa.getPublicExponent().toString(16) + ",0x" + rsa.getModulus().toString(16);
    }
    synchronized(RecorderUnit.class)
    {
      try(java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(new File(dir, "sshhostkeys.lock").toPath(),
        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE); java.nio.channels.FileLock l = ch.lock())
      {
        List<String> lines = new ArrayList<String>();
        if(f.exists())
          for(String s : Files.readAllLines(f.toPath()))
            if(!s.startsWith(name + " ")) lines.add(s);
        if(add) lines.add(name + " " + value);
        Files.write(f.toPath(), lines);
      }
    }
  }
}
