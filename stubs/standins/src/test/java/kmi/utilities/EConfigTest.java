package kmi.utilities;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.*;
import com.healthmarketscience.jackcess.*;
import org.junit.After;
import org.junit.Test;
import standins.unit.RecorderUnits;

/**
 * EConfig against recorder-unit stand-ins: the batch ship's discovery and firmware pass over the
 * network; over a serial console (the unit's shell behind a socat pty) the INIT and ATE config
 * loads, the single ship config with its T&C sheet, the test package upload and the terminal; the
 * configs' stop at units the database lacks. EConfig runs in a child JVM in a folder of its own
 * (EConfigs.cfg, its ftp scripts and the database there), started by main below, which clicks a
 * toolbar button and answers the dialogs. Files reach the units through stubs/bin/ftp.
 */
public class EConfigTest
{
  RecorderUnits units;
  List<Process> serials = new ArrayList<Process>();

  @After
  public void tearDown()
  {
    for(Process p : serials) p.destroy();
    if(units != null) units.stop();
  }

  /** A unit's serial console: its shell (RecorderUnit -stdio) on a pty; returns the pty's path. */
  String serial(int host) throws Exception
  {
    String tty = "/tmp/ttyEC" + new Random().nextInt(100000);
    File sh = new File(units.dir, "serial" + host + ".sh");
    Files.write(sh.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '" + System.getProperty("java.class.path")
      + "' standins.unit.RecorderUnit -stdio '" + new File(units.dir, "unit" + host) + "'\n").getBytes());
    sh.setExecutable(true);
    serials.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "EXEC:" + sh.getPath()).inheritIO().start());
    for(int i = 0; i < 50 && !new File(tty).exists(); i++) Thread.sleep(100);
    return tty;
  }

  /** A working folder with EConfigs.cfg (the given lines) and the database folders db/ and opt/. */
  File station(String... cfg) throws Exception
  {
    File cwd = Files.createTempDirectory("econfig").toFile();
    StringBuilder sb = new StringBuilder("DataBaseDir=" + cwd + "/db/\nOptDataBaseDir=" + cwd + "/opt/\nModuleDataBase=" + cwd + "/epimodule.mdb\n");
    for(String l : cfg) sb.append(l).append('\n');
    Files.write(new File(cwd, "EConfigs.cfg").toPath(), sb.toString().getBytes());
    new File(cwd, "db/InProcess").mkdirs();
    return cwd;
  }

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  static void jar(File f, String entry, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(f));
    z.putNextEntry(new ZipEntry(entry));
    z.write(text.getBytes());
    z.close();
  }

  static String run(File cwd, String... args) throws Exception
  {
    String[] a = new String[args.length + 1];
    a[0] = "--drive";
    System.arraycopy(args, 0, a, 1, args.length);
    return RecorderUnits.runJava(cwd, 170, EConfigTest.class.getName(), a);
  }

  @Test
  public void batchShipDiscoversTheUnitsAndUpdatesTheirFirmware() throws Exception
  {
    units = new RecorderUnits();
    String p = units.prefix;
    File cwd = station("NetworkBase=" + p.substring(0, p.length() - 1), "StartingIP=1", "EndingIP=5");
    shipUnit(2, "Etna2", cwd);
    shipUnit(3, "iCOBI3", cwd);
    units.start(4, "UnitTagNo=704", "RockType=Obsidian");
    write(new File(cwd, "opt/updates/ETNA2/rootfs-2.2.img"), "image 2.2\n");
    jar(new File(cwd, "opt/updates/ETNA2/rock-3.6.jar"), "rock.cfg", "Version=3.6\n");
    String out = run(cwd, "3", "Batch,Yes,OK", "(?s)Firmware upload finished.*Firmware upload finished");
    // discovery: the Etna2 and iCOBI3 units, not the Obsidian one
    assertTrue(out, out.contains("Discovery completed.  Units found: "));
    assertTrue(out, out.contains(p + "2:SN 702") && out.contains(p + "3:SN 703"));
    assertFalse(out, out.contains(p + "4:SN") || out.contains(p + "1:SN"));
    assertTrue(out, out.contains("Error count: 0"));
    // the first pass sends each unit the firmware update and restarts it
    for(int h = 2; h <= 3; h++)
    {
      assertEquals("image 2.2\n", new String(Files.readAllBytes(units.file(h, "opt/kmi/updates/pending/rootfs-2.2.img").toPath())));
      assertArrayEquals(Files.readAllBytes(new File(cwd, "opt/updates/ETNA2/rock-3.6.jar").toPath()),
        Files.readAllBytes(units.file(h, "usr/rock/SMARTSDist/injar/update.jar").toPath()));
      String log = new String(Files.readAllBytes(units.file(h, "var/log/commands.log").toPath()));
      assertTrue(log, log.endsWith("initdconfig rock on\nreboot\n"));
    }
  }

  @Test
  public void ateConfigLoadsTheConfigurationOnEachUnit() throws Exception
  {
    units = new RecorderUnits();
    File[] cwds = new File[2];
    String[] outs = bothAtOnce(h -> {
      units.start(h, "UnitTagNo=80" + h, "RockType=Etna2", "IPAddr=" + units.prefix + h);
      write(units.file(h, "proc/kmiuid"), "KUID=0A1B2C3D4E5" + h + "\n");
      File cwd = cwds[h - 2] = station("ComPort=" + serial(h), "BaudRate=115200");
      write(new File(cwd, "db/InProcess/ETNA2_80" + h + ".cfg"), "RockUnitType=ETNA2\n");
      jar(new File(cwd, "opt/config/ETNA2/ATE/ate_config.jar"), "station.cfg", "StationID=AT" + h + "\n");
      return () -> run(cwd, "2", "Yes,OK", "ATE config complete|timed out|Abort|Failed to (load|read)");
    });
    for(int i = 0; i < 2; i++)
    {
      int h = 2 + i;
      assertTrue(outs[i], outs[i].contains("SN: 80" + h + "  IP: " + units.prefix + h));
      assertTrue(outs[i], outs[i].contains("ATE config complete."));
      File injar = units.file(h, "usr/rock/SMARTSDist/injar");
      assertArrayEquals(Files.readAllBytes(new File(cwds[i], "opt/config/ETNA2/ATE/ate_config.jar").toPath()),
        Files.readAllBytes(new File(injar, "config.jar").toPath()));
      assertFalse(new File(injar, "ate_config.jar").exists());
      String log = new String(Files.readAllBytes(units.file(h, "var/log/commands.log").toPath()));
      assertTrue(log, log.contains("initdconfig rock on\ninitdconfig tomcat on\ninitdconfig prus on\n"));
    }
  }

  /** Unit h's station set up: what then runs there, giving the run's output. */
  interface Station { java.util.concurrent.Callable<String> setUp(int h) throws Exception; }

  /** Sets up the stations of units 2 and 3 in turn, then runs both at once; their outputs. */
  private static String[] bothAtOnce(Station station) throws Exception
  {
    String[] outs = new String[2];
    Thread[] runs = new Thread[2];
    for(int i = 0; i < 2; i++)
    {
      final int k = i;
      java.util.concurrent.Callable<String> run = station.setUp(2 + i);
      runs[i] = new Thread(() -> { try { outs[k] = run.call(); } catch(Exception e) { outs[k] = "" + e; } });
      runs[i].start();
    }
    for(Thread t : runs) t.join();
    return outs;
  }

  /** A unit ready for SHIP, and in station cwd the database records its ship config reads. */
  void shipUnit(int h, String type, File cwd) throws Exception
  {
    String sn = "70" + h;
    units.start(h, "UnitTagNo=" + sn, "RockType=" + type, "IPAddr=" + units.prefix + h, "LinuxVersion=2.1", "SMARTS.SWVersion=3.5");
    write(units.file(h, "proc/kmiuid"), "KUID=1B2C3D4E5F6" + h + "\n");
    write(units.file(h, "usr/rock/SMARTSDist/calibrationextras.cfg"), "; extras\nADCOffset1=12\n");
    units.file(h, "usr/rock/SMARTSDist/save").mkdirs();
    units.file(h, "opt/kmi/updates/pending").mkdirs();
    File db = new File(cwd, "db");
    write(new File(db, "InProcess/ETNA2_" + sn + ".cfg"), "RockUnitType=ETNA2\nRockUnitSerialNo=" + sn + "\nTechnicianName=Tess\n"
      + "KMI Sales Order Number=SO-5\nCustomer Name=Acme\nSystemSDMfg=SanDisk\nDataSDMfg=SanDisk\nFrontPanelSerialNo=F" + h
      + "\nSDSerialNo=S" + h + "\nCPUBoardSerialNo=C" + h + "\nCarrierSerialNo=K" + h + "\nSensorInterface1SerialNo=E1" + h
      + "\nSensorInterface2SerialNo=E2" + h + "\nSensorInterface3SerialNo=E3" + h + "\nModule1SerialNo=101\nModule2SerialNo=102\nModule3SerialNo=103\n");
    String[][] boards = { { "114250-PL", "F" }, { "114255-PL", "S" }, { "811473", "C" }, { "114260-PL", "K" },
      { "114265-PL", "E1" }, { "114265-PL", "E2" }, { "114265-PL", "E3" } };
    for(String[] b : boards)
      write(new File(db, "Boards/" + b[0] + "/InProcess/" + b[1] + h + ".cfg"), "BoardRev=B\nBoardTestDate=2026-11-0" + h + "\n");
    write(new File(db, "ETNA2versions.cfg"), "LatestLinuxVersion=2.1\nLatestRockhoundVersion=3.5\n");
    write(new File(db, "Tests/ETNA2/run1/unit_" + sn + ".txt"), "Noise test PASS " + sn + "\n");
    write(new File(db, "ETNA2_TestAndConfigSheet.tf"), "<html><body>Unit $RockUnitSerialNo$ for $Customer Name$<pre>$TestDataResults$</pre></body></html>\n");
    new File(db, "TCSheets").mkdirs();
    write(new File(db, "docs/ETNA2/appendtemplate.cfg"), "manual=Documents|Manual\n");
    write(new File(db, "docs/ETNA2/manual.pdf"), "%PDF-1.4 manual\n");
    jar(new File(cwd, "opt/config/ETNA2/SHIP/ship_config.jar"), "station.cfg", "StationID=SH\n");
    modules(cwd);
  }

  /** The module database: EpiSensor modules 101-103. */
  static void modules(File cwd) throws Exception
  {
    if(new File(cwd, "epimodule.mdb").exists()) return;
    Database mdb = DatabaseBuilder.create(Database.FileFormat.V2003, new File(cwd, "epimodule.mdb"));
    TableBuilder tb = new TableBuilder("EpiModules").addColumn(new ColumnBuilder("SerialNumber", DataType.LONG));
    String[] cols = { "DateTested", "1gHorizontalSpan", "2gHorizontalSpan", "4gHorizontalSpan", "1gVerticalSpan", "2gVerticalSpan",
      "4gVerticalSpan", "NatFreq", "SensorGain" };
    for(String c : cols) tb.addColumn(new ColumnBuilder(c, DataType.TEXT));
    Table t = tb.addColumn(new ColumnBuilder("PhaseData", DataType.MEMO)).addColumn(new ColumnBuilder("XferData", DataType.MEMO)).toTable(mdb);
    StringBuilder curve = new StringBuilder("0");
    for(int i = 1; i <= 101; i++) curve.append(',').append(i * 0.5);
    for(int m = 101; m <= 103; m++)
      t.addRow(m, "2026-10-0" + (m - 100), "2.5", "1.25", "0.625", "2.49", "1.24", "0.62", "" + (200 + m), "2", curve.toString(), curve.toString());
    mdb.close();
  }

  @Test
  public void initConfigImportsTheBoardsAndWritesTheFactoryData() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=602", "RockType=Etna2", "IPAddr=" + units.prefix + 2, "LinuxVersion=2.1");
    write(units.file(2, "proc/kmiuid"), "KUID=2C3D4E5F6A72\n");
    StringBuilder info = new StringBuilder();
    String[][] boards = { { "MainBoard", "Main Board", "114260-PL" }, { "Processor", "Processor", "811473" },
      { "FrontPanel", "Front Panel", "114250-PL" }, { "SDGPS", "SD/GPS", "114255-PL" }, { "SensorInterface1", "SensorInterface1", "114265-PL" },
      { "SensorInterface2", "SensorInterface2", "114265-PL" }, { "SensorInterface3", "SensorInterface3", "114265-PL" } };
    for(int i = 0; i < boards.length; i++)
      info.append(boards[i][0] + "_BoardType=" + boards[i][1] + "\n" + boards[i][0] + "_BoardPartNo=" + boards[i][2] + "\n"
        + boards[i][0] + "_BoardSerialNo=B" + i + "\n" + boards[i][0] + "_BoardRev=C\n" + boards[i][0] + "_BoardTestDate=2026-12-0" + (i + 1) + "\n");
    write(units.file(2, "data/kmitest/kmiboardinfo.txt"), info.toString());
    write(units.file(2, "data/kmitest/kmicalibration.txt"), "DACScaleFactor=1.002\nADCScaleFactor=0.998\n");
    write(units.file(2, "data/kmitest/kmitftestlog.txt"), "TF test 1 PASS\n");
    File cwd = station("ComPort=" + serial(2), "BaudRate=115200");
    File db = new File(cwd, "db");
    write(new File(db, "InProcess/ETNA2_602.cfg"), "RockUnitType=ETNA2\nTechnicianName=Tess\nModule1SerialNo=101\nModule2SerialNo=102\nModule3SerialNo=103\n");
    for(String[] b : boards) new File(db, "Boards/" + b[2] + "/InProcess").mkdirs();
    write(new File(db, "ETNA2versions.cfg"), "LatestLinuxVersion=2.1\n");
    write(new File(db, "TestPackage/kmi.dat"), "test package 7\n");
    jar(new File(cwd, "opt/config/ETNA2/INIT/init_config.jar"), "station.cfg", "StationID=IN\n");
    modules(cwd);
    String out = run(cwd, "1", "=602,Yes,OK", "INIT config complete|timed out|Abort|Failed to (load|read/write)");
    assertTrue(out, out.contains("INIT config complete."));
    // the database: the unit's boards imported from its board file
    assertEquals("Main Board", new kmi.tools.ConfigFile(new File(db, "Boards/114260-PL/InProcess/B0.cfg").getPath()) {{ read(); }}.getValue("BoardType"));
    String rec = new String(Files.readAllBytes(new File(db, "InProcess/ETNA2_602.cfg").toPath()));
    assertTrue(rec, rec.contains("CarrierSerialNo=B0") && rec.contains("SDSerialNo=B3") && rec.contains("SensorInterface3SerialNo=B6"));
    String tf = new String(Files.readAllBytes(new File(cwd, "opt/tftestlogs").listFiles()[0].toPath()));
    assertTrue(tf, tf.contains("\nTF test 1 PASS\n"));
    // the unit: test package, calibration, first-time factory data, configuration
    assertEquals("test package 7\n", new String(Files.readAllBytes(units.file(2, "etc/kmi.dat").toPath())));
    String cal = new String(Files.readAllBytes(units.file(2, "usr/rock/SMARTSDist/calibrationextras.cfg").toPath()));
    assertTrue(cal, cal.contains("DACScaleFactor=1.002"));
    String fd = new String(Files.readAllBytes(units.file(2, "etc/fd.cfg").toPath()));
    assertTrue(fd, fd.startsWith("UnitType=Etna2\nUnitTagNo=602\n") && fd.contains("SDSerialNo=B3\n") && fd.contains("M1_NatFreq=302\n")
      && fd.contains("ADCScaleFactor=0.998\n") && fd.endsWith("KAUTH=SpecialFirstTimeAuthorization"));
    assertEquals("NStartups=1", new String(Files.readAllBytes(units.file(2, "usr/rock/SMARTSDist/config/persistent.cfg").toPath())).trim());
    assertTrue(units.file(2, "usr/rock/SMARTSDist/injar/config.jar").isFile());
  }

  @Test
  public void singleShipConfigWritesTheFactoryDataDocsAndTCSheet() throws Exception
  {
    units = new RecorderUnits();
    // one unit: Single ships the unit on the serial port (the batch test ships two over the network)
    int h = 2;
    {
      String sn = "70" + h;
      File cwd = station("BaudRate=115200");
      shipUnit(h, "Etna2", cwd);
      Files.write(new File(cwd, "EConfigs.cfg").toPath(), ("ComPort=" + serial(h) + "\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
      String out = run(cwd, "3", "Single,Yes,OK", "SHIP config complete|timed out|Abort|Failed to (load|read)");
      assertTrue(out, out.contains("SHIP config complete."));
      // the unit: configuration, factory data that its start accepts, documents, passwords
      File dist = units.file(h, "usr/rock/SMARTSDist");
      assertArrayEquals(Files.readAllBytes(new File(cwd, "opt/config/ETNA2/SHIP/ship_config.jar").toPath()),
        Files.readAllBytes(new File(dist, "injar/config.jar").toPath()));
      assertTrue(new File(dist, "save/factory.jar").isFile());
      String fd = new String(Files.readAllBytes(units.file(h, "etc/fd.cfg").toPath()));
      assertTrue(fd, fd.startsWith("UnitType=Etna2\nUnitTagNo=" + sn + "\n"));
      assertTrue(fd, fd.contains("M2_NatFreq=303\n") && fd.contains("FrontPanelSerialNo=F" + h + "\n") && fd.contains("ADCOffset1=12\n"));
      assertTrue(out, out.contains("Pre-Event buffer ready"));
      String cfg = new String(Files.readAllBytes(units.file(h, "unit.cfg").toPath()));
      assertTrue(cfg, cfg.contains("Password=kmi" + sn + "\n"));
      String log = new String(Files.readAllBytes(units.file(h, "var/log/commands.log").toPath()));
      assertTrue(log, log.contains("reboot\n") && log.contains("kmicleanup\n") && log.contains("inetdconf ftp off\n"));
      // the T&C sheet: from the template, with the latest test data; its PDF goes to the unit in docs.jar
      File[] sheets = new File(cwd, "db/TCSheets").listFiles((d, n) -> n.endsWith("_ETNA2_0" + sn + ".html"));
      assertEquals(1, sheets.length);
      String html = new String(Files.readAllBytes(sheets[0].toPath()));
      assertTrue(html, html.contains("Unit " + sn + " for Acme") && html.contains("Noise test PASS " + sn) && html.contains("Module SN 103"));
      java.util.zip.ZipFile docs = new java.util.zip.ZipFile(new File(dist, "injar/docs.jar"));
      assertNotNull(docs.getEntry("manual.pdf"));
      assertNotNull(docs.getEntry(sheets[0].getName().replace(".html", ".pdf")));
      docs.close();
    }
  }

  /** Runs the test package upload to unit 2 over its serial console; gives back the working folder. */
  File uploadTestPackage() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=402", "RockType=Etna2", "IPAddr=" + units.prefix + 2, "LinuxVersion=2.1");
    write(units.file(2, "proc/kmiuid"), "KUID=4E5F6A7B8C92\n");
    File cwd = station("ComPort=" + serial(2), "BaudRate=115200");
    write(new File(cwd, "db/InProcess/ETNA2_402.cfg"), "RockUnitType=ETNA2\n");
    write(new File(cwd, "db/ETNA2versions.cfg"), "LatestLinuxVersion=2.1\n");
    write(new File(cwd, "db/TestPackage/kmi.dat"), "test package 8\n");
    String out = run(cwd, "4", "Yes,OK", "Test package update complete|timed out|Abort|Failed to (load|get)");
    assertTrue(out, out.contains("Test package update complete."));
    return cwd;
  }

  @Test
  public void testPackageUploadSendsKmiDat() throws Exception
  {
    uploadTestPackage();
    assertEquals("test package 8\n", new String(Files.readAllBytes(units.file(2, "etc/kmi.dat").toPath())));
    String log = new String(Files.readAllBytes(units.file(2, "var/log/commands.log").toPath()));
    assertTrue(log, log.contains("fsunlock\nkmiex @KMITester\nfslock\n"));
  }

  /** The ftp script, which holds the units' root password, is not left in the working folder. */
  @Test
  public void uploadLeavesNoFtpScript() throws Exception
  {
    File cwd = uploadTestPackage();
    assertFalse(new File(cwd, "\\temp\\ftp.txt").exists());
  }

  @Test
  public void configsStopAtUnitsTheDatabaseLacks() throws Exception
  {
    units = new RecorderUnits();
    // unit 2 has no database record; unit 3's record names an SD board the database lacks
    String[] outs = bothAtOnce(h -> {
      File cwd = station("BaudRate=115200");
      if(h == 2)
      {
        units.start(h, "UnitTagNo=502", "RockType=Etna2", "IPAddr=" + units.prefix + h);
        write(units.file(h, "proc/kmiuid"), "KUID=3D4E5F6A7B82\n");
        write(new File(cwd, "db/InProcess/ETNA2_501.cfg"), "RockUnitType=ETNA2\n");
      }
      else
      {
        shipUnit(h, "Etna2", cwd);
        new File(cwd, "db/Boards/114255-PL/InProcess/S3.cfg").delete();
      }
      Files.write(new File(cwd, "EConfigs.cfg").toPath(), ("ComPort=" + serial(h) + "\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
      return () -> h == 2 ? run(cwd, "2", "Yes,OK", "failed") : run(cwd, "3", "Single,Yes,OK", "Abort|exists for");
    });
    assertTrue(outs[0], outs[0].contains("Database entry for serial number 502 timed out or failed."));
    assertTrue(outs[1], outs[1].contains("No sd board file exists for S3"));
    assertFalse(outs[1], outs[1].contains("No front panel"));
    for(int h = 2; h <= 3; h++)
      assertEquals(0, units.file(h, "usr/rock/SMARTSDist/injar").list().length);
  }

  @Test
  public void terminalTalksToTheUnitsSerialConsole() throws Exception
  {
    units = new RecorderUnits();
    units.start(2, "UnitTagNo=902", "RockType=Etna2", "Password=secret");
    File cwd = station("ComPort=" + serial(2), "BaudRate=115200");
    String out = run(cwd, "5", "OK", "Opening terminal session", "root\nsecret\nowview\n");
    String term = out.substring(out.indexOf("TERMINAL:"));
    assertTrue(out, term.contains("Password: "));
    assertTrue(out, term.contains("# "));
    assertTrue(out, term.contains("UnitTagNo=902"));
    assertTrue(out, term.contains("UnitType=Etna2"));
  }

  // ---- the child JVM: EConfig as an operator drives it ----

  /**
   * --drive BUTTON PRESS STOP [TYPED]: starts EConfig, clicks toolbar button BUTTON (0 settings,
   * 1 init, 2 ATE, 3 ship, 4 test upload, 5 terminal), answers each dialog by selecting all its
   * list entries, putting TEXT into its empty fields for each =TEXT of PRESS (comma list) and
   * pressing the first of the buttons of PRESS it has; types TYPED into
   * the terminal window (a line at a time); prints the log panes (and the terminal) once STOP
   * (a regular expression) shows in the log or after 160 s.
   */
  public static void main(String[] a) throws Exception
  {
    final String[] press = a[2].split(",");
    Timer answer = new Timer(300, e -> {
      for(Window w : Window.getWindows())
        if(w instanceof Dialog && w.isShowing()) answer(w, press);
    });
    answer.start();
    EConfig.main(new String[0]);
    JToolBar bar = null;
    for(int i = 0; i < 100 && bar == null; i++)
    {
      Thread.sleep(100);
      for(Window w : Window.getWindows())
        if(w instanceof JFrame && "EConfig".equals(((JFrame)w).getTitle()))
          for(Component c : all((Container)w)) if(c instanceof JToolBar) bar = (JToolBar)c;
    }
    final JButton b = (JButton)bar.getComponent(Integer.parseInt(a[1]));
    Object frame = b.getActionListeners()[0];
    Field f = frame.getClass().getDeclaredField("eConfigMsgs");
    f.setAccessible(true);
    JTextArea log = (JTextArea)f.get(frame);
    f = frame.getClass().getDeclaredField("unitLog");
    f.setAccessible(true);
    JTextArea unitLog = (JTextArea)f.get(frame);
    // the module database sync at the start disables the buttons while it copies
    Thread.sleep(2500);
    for(int i = 0; i < 100 && !b.isEnabled(); i++) Thread.sleep(100);
    SwingUtilities.invokeLater(b::doClick);
    java.util.regex.Pattern stop = java.util.regex.Pattern.compile(a[3]);
    for(int i = 0; i < 1600 && !stop.matcher(log.getText()).find(); i++) Thread.sleep(100);
    String term = "";
    if(a.length > 4)
    {
      JTextArea t = null;
      for(int i = 0; i < 50 && t == null; i++)
      {
        Thread.sleep(100);
        for(Window w : Window.getWindows())
          if(w.isShowing() && w.getClass().getSimpleName().equals("EConfigTerminalFrame"))
            for(Component c : all((Container)w)) if(c instanceof JTextArea) t = (JTextArea)c;
      }
      for(String line : a[4].split("\n"))
      {
        Thread.sleep(1500);
        for(char c : (line + "\n").toCharArray())
        {
          final JTextArea ta = t;
          SwingUtilities.invokeAndWait(() -> ta.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
        }
      }
      Thread.sleep(2000);
      term = "\nTERMINAL:\n" + t.getText();
    }
    System.out.println("LOG:\n" + log.getText() + "\nUNIT:\n" + unitLog.getText() + term);
    System.out.flush();
    Runtime.getRuntime().halt(0);
  }

  static void answer(Window w, String[] press)
  {
    List<Component> all = all(w);
    for(String p : press)
      for(Component k : all)
        if(p.startsWith("=") && k instanceof JTextField && ((JTextField)k).isEditable() && ((JTextField)k).getText().isEmpty())
          ((JTextField)k).setText(p.substring(1));
    for(Component k : all)
      if(k instanceof JList && ((JList)k).getModel().getSize() > 0)
        ((JList)k).setSelectionInterval(0, ((JList)k).getModel().getSize() - 1);
    for(String p : press)
      for(Component k : all)
        if(k instanceof AbstractButton && k.isShowing() && p.equals(((AbstractButton)k).getText()))
        {
          System.out.println("answered " + p);
          ((AbstractButton)k).doClick();
          return;
        }
  }

  static List<Component> all(Container c)
  {
    List<Component> l = new ArrayList<Component>();
    for(Component k : c.getComponents())
    {
      l.add(k);
      if(k instanceof Container) l.addAll(all((Container)k));
    }
    return l;
  }
}
