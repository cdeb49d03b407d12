/*
 * Before each test, an Apache FtpServer starts on port 21 of a random 127.0.0.x address. It has
 * one user whose home is a temp folder holding a tmp subfolder, and the server is stopped after
 * the test. The tests call FTPCom's put, get and delete on /tmp and check return values and files
 * on both sides. The get calls give 1 on success, 0 when the remote file is missing, and -1 when
 * the login or the connection is refused. The put and delete calls return booleans.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FTPCom against an Apache FtpServer on port 21 (FTPCom's only port) of its own loopback address.
 */
public class FTPComTest
{
  /**
   * This value goes in the mode argument. One ASCII get passes 0 instead.
   */
  private static final int PASSIVE = 2;

  /**
   * The last octet is between 2 and 251, so separate runs on one host listen on different
   * addresses.
   */
  private final String _host = "127.0.0." + (2 + new Random().nextInt(250));
  private File _root;
  private File _local;
  private FtpServer _server;

  @Before
  public void setUp() throws Exception
  {
    _root = Files.createTempDirectory("ftproot").toFile();
    // The tmp subfolder is what the client's "/tmp" resolves to under the user's home.
    new File(_root, "tmp").mkdir();
    _local = Files.createTempDirectory("ftplocal").toFile();
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress(_host);
    lf.setPort(21);
    sf.addListener("default", lf.createListener());
    UserManager um = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName("root");
    user.setPassword("secret");
    user.setHomeDirectory(_root.getPath());
    // Write permission is what lets the user upload and delete.
    user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    um.save(user);
    sf.setUserManager(um);
    _server = sf.createServer();
    _server.start();
  }

  @After
  public void tearDown()
  {
    // Stopping the server frees the address and port for the next test's server.
    _server.stop();
  }

  @Test
  public void putGetDeleteRoundTrip() throws Exception
  {
    byte[] data = new byte[70000];
    new Random(1).nextBytes(data);
    File sent = new File(_local, "ftpsend.dat");
    Files.write(sent.toPath(), data);
    FTPCom ftp = new FTPCom(_host);

    // Deleting a file that is not there yet still has to return true.
    assertTrue(ftp.deleteFile("ftpsend.dat", "/tmp", "root", "secret", PASSIVE));
    assertTrue(ftp.putBinaryFile(sent.getPath(), "ftpsend.dat", "/tmp", "root", "secret", PASSIVE, false));
    File back = new File(_local, "ftpreturn.dat");
    assertEquals(1, ftp.getBinaryFile("ftpsend.dat", back.getPath(), "/tmp", "root", "secret", PASSIVE));
    assertArrayEquals(data, Files.readAllBytes(back.toPath()));

    // The file is placed straight into the server folder with a CRLF ending. trim makes the check
    // pass whatever line ending the ASCII transfer leaves.
    Files.write(new File(_root, "tmp/result.txt").toPath(), "PASS\r\n".getBytes());
    File result = new File(_local, "result.txt");
    assertEquals(1, ftp.getAsciiFile("result.txt", result.getPath(), "/tmp", "root", "secret", 0));
    assertEquals("PASS", new String(Files.readAllBytes(result.toPath())).trim());

    assertTrue(ftp.deleteFile("ftpsend.dat", "/tmp", "root", "secret", PASSIVE));
    assertFalse(new File(_root, "tmp/ftpsend.dat").exists());
  }

  @Test
  public void missingRemoteFileFailsAndLeavesNoLocalFile() throws Exception
  {
    File local = new File(_local, "none.txt");
    assertEquals(0, new FTPCom(_host).getAsciiFile("none.txt", local.getPath(), "/tmp", "root", "secret", PASSIVE));
    // A failed get must not leave an empty local file behind.
    assertFalse(local.exists());
  }

  @Test
  public void refusedLoginAndConnection() throws Exception
  {
    File local = new File(_local, "x.txt");
    assertEquals(-1, new FTPCom(_host).getAsciiFile("x.txt", local.getPath(), "/tmp", "root", "wrong", PASSIVE));
    // With the server stopped, the get and put calls that follow meet a refused connection.
    _server.stop();
    assertEquals(-1, new FTPCom(_host).getBinaryFile("x.txt", local.getPath(), "/tmp", "root", "secret", PASSIVE));
    assertFalse(new FTPCom(_host).putBinaryFile(local.getPath(), "x.txt", "/tmp", "root", "secret", PASSIVE, false));
  }
}
