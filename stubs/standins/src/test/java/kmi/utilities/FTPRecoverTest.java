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

  @Test
  public void resendsQueuedFilesAndDropsMissingOnes() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "password.rock=ftp-password");
    units.file(2, "upload").mkdirs();
    File work = Files.createTempDirectory("ftprecover").toFile();
    File events = new File(work, "events");
    events.mkdirs();
    byte[] data = new byte[3000];
    new java.util.Random(4).nextBytes(data);
    Files.write(new File(events, "a.evt").toPath(), data);
    File smarts = new File(work, "up/rock/SMARTSDist");
    smarts.mkdirs();
    Files.write(new File(smarts, "FTPSenderQueue.dat").toPath(),
      (events + "/a.evt\n" + events + "/gone.evt\n").getBytes());
    new File(work, "ovl").mkdirs();
    String javaExe = System.getProperty("java.home") + "/bin/java";
    ProcessBuilder pb = new ProcessBuilder("unshare", "-m", "sh", "-c",
      "mount -t overlay overlay -o lowerdir=/usr,upperdir=up,workdir=ovl /usr && exec \"$0\" \"$@\"",
      javaExe, "-cp", System.getProperty("java.class.path"), "kmi.utilities.FTPRecover", units.prefix + "2", "/upload")
      .directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.log"));
    assertTrue(pb.start().waitFor(50, java.util.concurrent.TimeUnit.SECONDS));
    String out = new String(Files.readAllBytes(new File(work, "out.log").toPath()));
    assertArrayEquals(out, data, Files.readAllBytes(units.file(2, "upload/events/a.evt").toPath()));
    assertTrue(out, out.contains("FTP file is missing and will be ignored: " + events + "/gone.evt"));
    assertEquals(out, 0, new File(smarts, "FTPSenderQueue.dat").length());
  }
}
