package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * FTPRecover resends the files queued in /usr/rock/SMARTSDist/FTPSenderQueue.dat. That fixed
 * path is given to the child alone: it runs in a mount namespace of its own with an overlay on /usr.
 */
public class FTPRecoverTest
{
  RecorderUnits units;

  @After
  public void tearDown()
  {
    units.stop();
  }

  /**
   * Runs FTPRecover HOST /upload on the queue given (mount namespace, /usr overlaid) for up to
   * seconds, or until its output holds twice the text until; its output.
   */
  String run(File work, String queue, String host, int seconds, String until) throws Exception
  {
    File smarts = new File(work, "up/rock/SMARTSDist");
    smarts.mkdirs();
    Files.write(new File(smarts, "FTPSenderQueue.dat").toPath(), queue.getBytes());
    new File(work, "ovl").mkdirs();
    String javaExe = System.getProperty("java.home") + "/bin/java";
    ProcessBuilder pb = new ProcessBuilder("unshare", "-m", "sh", "-c",
      "mount -t overlay overlay -o lowerdir=/usr,upperdir=up,workdir=ovl /usr && exec \"$0\" \"$@\"",
      javaExe, "-cp", System.getProperty("java.class.path"), "kmi.utilities.FTPRecover", host, "/upload")
      .directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.log"));
    Process p = pb.start();
    File log = new File(work, "out.log");
    for(int i = 0; i < seconds * 10 && p.isAlive(); i++)
    {
      if(until != null && new String(Files.readAllBytes(log.toPath())).split(until, -1).length > 2) break;
      Thread.sleep(100);
    }
    p.destroyForcibly().waitFor();
    return new String(Files.readAllBytes(log.toPath()));
  }

  /**
   * Starts unit 2 with the FTP password given and an empty upload folder, and gives back a new
   * working folder holding the file name with the text "event".
   */
  File workWithQueuedFile(String password, String name) throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "password.rock=" + password);
    units.file(2, "upload").mkdirs();
    File work = Files.createTempDirectory("ftprecover").toFile();
    Files.write(new File(work, name).toPath(), "event".getBytes());
    return work;
  }

  @Test
  public void resendsQueuedFilesReplacingOldCopiesAndDropsMissingOnes() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "password.rock=ftp-password");
    // an older copy already on the server is replaced
    units.file(2, "upload/events").mkdirs();
    Files.write(units.file(2, "upload/events/a.evt").toPath(), "old".getBytes());
    File work = Files.createTempDirectory("ftprecover").toFile();
    File events = new File(work, "events");
    events.mkdirs();
    byte[] data = new byte[3000];
    new java.util.Random(4).nextBytes(data);
    Files.write(new File(events, "a.evt").toPath(), data);
    String out = run(work, events + "/a.evt\n" + events + "/gone.evt\n", units.prefix + "2", 50, null);
    assertArrayEquals(out, data, Files.readAllBytes(units.file(2, "upload/events/a.evt").toPath()));
    assertTrue(out, out.contains("FTP file is missing and will be ignored: " + events + "/gone.evt"));
    assertEquals(out, 0, new File(work, "up/rock/SMARTSDist/FTPSenderQueue.dat").length());
  }

  /** A server that refuses the login: the failure is reported, the file stays queued and is tried again. */
  @Test
  public void refusedLoginKeepsTheFileQueued() throws Exception
  {
    File work = workWithQueuedFile("other", "b.evt");
    String out = run(work, work + "/b.evt\n", units.prefix + "2", 30, "FTPSender FTP command failed: login");
    assertEquals(out, 2, out.split("Trying to send " + work + "/b.evt", -1).length - 1);
    assertEquals(work + "/b.evt\n", new String(Files.readAllBytes(new File(work, "up/rock/SMARTSDist/FTPSenderQueue.dat").toPath())));
    assertFalse(units.file(2, "upload/" + work.getName()).exists());
  }

  /** A queued name without a folder (one in the working folder) is sent into the base folder. */
  @Test
  public void queuedNameWithoutFolderIsSent() throws Exception
  {
    File work = workWithQueuedFile("ftp-password", "c.evt");
    String out = run(work, "c.evt\n", units.prefix + "2", 20, null);
    assertEquals(out, "event", new String(Files.readAllBytes(units.file(2, "upload/c.evt").toPath())));
    assertEquals(out, 0, new File(work, "up/rock/SMARTSDist/FTPSenderQueue.dat").length());
  }
}
