package kmi.utilities;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * SVNSNR's ten-hour run against two unit stand-ins: the child JVM runs under libfaketime
 * (Debian faketime) at 2000 times speed, so its hourly rounds and minute pauses pass in seconds.
 * plink finds the units' host keys in PuTTY's cache, as after a first connection accepted by hand.
 */
public class SVNSNRTest
{
  /** in the running machine's multiarch folder (Java names x86-64 amd64) */
  static final String FAKETIME = "/usr/lib/" + System.getProperty("os.arch").replace("amd64", "x86_64")
    + "-linux-gnu/faketime/libfaketimeMT.so.1";
  RecorderUnits units;

  @After
  public void tearDown() throws Exception
  {
    units.stop();
    File keys = new File(System.getenv("HOME"), ".putty/sshhostkeys"); // where plink keeps it
    try(FileChannel ch = FileChannel.open(new File(keys.getParentFile(), "sshhostkeys.lock").toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock l = ch.lock())
    {
      List<String> kept = new ArrayList<String>();
      for(String s : Files.readAllLines(keys.toPath()))
        if(!s.contains("@22:" + units.prefix)) kept.add(s);
      Files.write(keys.toPath(), kept);
    }
  }

  @Test
  public void recordsEachUnitsSatelliteLevelsForTenHours() throws Exception
  {
    assertTrue("Debian package faketime", new File(FAKETIME).exists());
    units = new RecorderUnits();
    String[] gps = { "Sat12Signal=47\nSat5Signal=33\n", "Sat7Signal=27\nSat5Signal=\n" };
    for(int i = 0; i < 2; i++)
    {
      units.start(2 + i, "UnitTagNo=200" + (i + 1));
      units.file(2 + i, "dev/shm/kmitiming").mkdirs();
      Files.write(units.file(2 + i, "dev/shm/kmitiming/gps").toPath(), gps[i].getBytes());
      Process p = new ProcessBuilder("plink", "-ssh", "root@" + units.prefix + (2 + i), "-pw", "x", "exit").start();
      p.getOutputStream().write("y\n".getBytes());
      p.getOutputStream().close();
      assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    }
    File work = Files.createTempDirectory("svnsnr").toFile();
    File csv = new File(work, "snr.csv");
    Files.write(new File(work, "SVNSNR.cfg").toPath(), ("Unit1IP=" + units.prefix + "2\nUnit2IP=" + units.prefix
      + "3\nCSVFile=" + csv + "\n").getBytes());
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + work,
      "-cp", System.getProperty("java.class.path"), SVNSNRTest.class.getName()).directory(work)
      .redirectErrorStream(true).redirectOutput(new File(work, "out.log"));
    pb.environment().put("LD_PRELOAD", FAKETIME);
    pb.environment().put("FAKETIME", "+0 x2000");
    Process p = pb.start();
    if(!p.waitFor(150, TimeUnit.SECONDS)) p.destroyForcibly();
    String out = new String(Files.readAllBytes(new File(work, "out.log").toPath()));
    List<String> rows = Files.readAllLines(csv.toPath());
    assertEquals(out, "Unit,Date,Time,Data Type,5,7,12", rows.get(0));
    // 11 hourly rounds of 5 sets, one row a unit each; a satellite a unit doesn't see is left empty
    assertEquals(111, rows.size());
    for(int i = 1; i < rows.size(); i++)
      assertTrue(rows.get(i), rows.get(i).matches(i % 2 == 1 ? "2001,[0-9/]+,[0-9:]+,SNR,2.00,,10.00," : "2002,[0-9/]+,[0-9:]+,SNR,,1.00,,"));
    SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy,HH:mm:ss");
    long first = f.parse(rows.get(1).substring(5, 24)).getTime(), last = f.parse(rows.get(110).substring(5, 24)).getTime();
    assertTrue(rows.get(1) + " " + rows.get(110), last - first >= 10 * 3600000L);
  }

  /** Child JVM: takes the settings offered (unit addresses, CSV file). */
  public static void main(String[] args) throws Exception
  {
    Thread t = new Thread(() -> {
      while(true)
      {
        try { Thread.sleep(300); } catch(InterruptedException e) { return; }
        SwingUtilities.invokeLater(() -> {
          for(Window w : Window.getWindows())
            if(w instanceof Dialog && w.isShowing()) accept(w);
        });
      }
    });
    t.setDaemon(true);
    t.start();
    SVNSNR.main(args);
    System.exit(0);
  }

  static boolean accept(Container c)
  {
    for(Component k : c.getComponents())
    {
      if(k instanceof JFileChooser) { ((JFileChooser)k).approveSelection(); return true; }
      if(k instanceof JButton && "OK".equals(((JButton)k).getText())) { ((JButton)k).doClick(); return true; }
      if(k instanceof Container && accept((Container)k)) return true;
    }
    return false;
  }
}
