package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SCPCom against an Apache MINA sshd server with SCP on 127.0.0.1; results 0 done, 1 no
 * connection, 2 login refused, 3 transfer failed.
 */
public class SCPComTest
{
  private File _root;
  private File _local;
  private SshServer _server;

  @Before
  public void setUp() throws Exception
  {
    _root = Files.createTempDirectory("scproot").toFile();
    new File(_root, "injar").mkdir();
    _local = Files.createTempDirectory("scplocal").toFile();
    _server = SshServer.setUpDefaultServer();
    _server.setHost("127.0.0.1");
    _server.setPort(0);
    // The host key is generated in the local temp folder, not in the served root, so it never
    // appears among the files SCP can reach.
    _server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(_local, "hostkey").toPath()));
    _server.setPasswordAuthenticator((user, password, session) -> "root".equals(user) && "changeme".equals(password));
    _server.setCommandFactory(new ScpCommandFactory());
    // The virtual file system maps remote "/" onto _root, which is why "/injar" lands in
    // _root/injar and "/nodir" does not exist.
    _server.setFileSystemFactory(new VirtualFileSystemFactory(_root.toPath()));
    _server.start();
  }

  @After
  public void tearDown() throws Exception
  {
    _server.stop(true);
  }

  @Test
  public void putThenGetRoundTrip() throws Exception
  {
    byte[] data = new byte[50000];
    // Seed 2 gives the same 50000 bytes on every run, so a mismatch is repeatable.
    new Random(2).nextBytes(data);
    File jar = new File(_local, "config.jar");
    Files.write(jar.toPath(), data);
    int port = _server.getPort();
    assertEquals(0, SCPCom.put(30, "127.0.0.1", port, "root", "changeme", jar.getPath(), "/injar", "ftpconfig.jar"));
    assertArrayEquals(data, Files.readAllBytes(new File(_root, "injar/ftpconfig.jar").toPath()));
    File back = new File(_local, "back.jar");
    assertEquals(0, SCPCom.get(30, "127.0.0.1", port, "root", "changeme", "/injar/ftpconfig.jar", back.getPath()));
    assertArrayEquals(data, Files.readAllBytes(back.toPath()));
  }

  @Test
  public void failuresGiveTheirCodes() throws Exception
  {
    File jar = new File(_local, "config.jar");
    Files.write(jar.toPath(), new byte[10]);
    int port = _server.getPort();
    assertEquals(2, SCPCom.put(30, "127.0.0.1", port, "root", "wrong", jar.getPath(), "/injar", "a.jar"));
    // Login succeeds but "/nodir" is absent under the root, so the copy itself fails, giving 3
    // rather than 2.
    assertEquals(3, SCPCom.put(30, "127.0.0.1", port, "root", "changeme", jar.getPath(), "/nodir", "a.jar"));
    // The port number is kept while nothing listens on it any more, so the next attempt cannot
    // connect and gives 1.
    _server.stop(true);
    assertEquals(1, SCPCom.put(30, "127.0.0.1", port, "root", "changeme", jar.getPath(), "/injar", "a.jar"));
  }

  @Test
  public void silentServerTimesOut() throws Exception
  {
    // The system accepts the TCP connection into the backlog, but nothing ever reads or answers on
    // it, so no SSH greeting arrives and only the first argument, 1 here against 30 elsewhere, can
    // end the attempt.
    ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    File jar = new File(_local, "config.jar");
    Files.write(jar.toPath(), new byte[10]);
    long start = System.currentTimeMillis();
    try
    {
      assertEquals(1, SCPCom.put(1, "127.0.0.1", silent.getLocalPort(), "root", "changeme", jar.getPath(), "/injar", "a.jar"));
    }
    finally
    {
      silent.close();
    }
    // The 10-second bound shows the short first argument, not a longer wait, ended the call.
    assertTrue(System.currentTimeMillis() - start < 10000);
  }
}
