package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.DigitizerStandin;

/**
 * The rack grader (Q8RackGrader, started as its README line says, in a JVM of its own since it
 * ends with System.exit) grades a batch of three digitizer stand-ins online (found by
 * Q8ProductionUtil.jar on three loopback networks, their recorded data fetched by SCP and converted
 * by the mseed2ascii stand-in) and offline from an archive folder; then the limit checks and the
 * parsing of the converter's report that the grades rest on.
 */
public class Q8RackGraderTest
{
  static final String BATCH = "Q8Rack_20250602";
  /** 2025-06-02 10:00 GMT: the cycled data starts here, the continuous data two hours later */
  static final long T0 = 1748858400000L;

  /** Limits: channel counts, the noise tests' timing, and the SOH and current limits */
  static final String PARAMS = "ExpectedCycChannels=11\nExpectedContChannels=11\n"
      + "NOISE_*_Offset=0\nNOISE_*_Clip=0\nNOISE_*_Settle=900\nNOISE_*_Rms=-200\nNOISE_F2_*_Rms=-200\n"
      + "VEC_*_Cyc_Low=1000\nVEC_*_LowMax=1000\nVEC_*_High=1200\nPOWER_*_Cyc_Max=1500\n"
      + "VKI_*_Dev=20\nVEP_*_Min=5500\nLSU_*_Cont_Min=0\nLSU_*_Cont_NSATS=4\n";

  /** Runs in the grader's JVM: HOME, prompt answers (PROMPT=ANSWER) up to "--", then the flags. */
  public static void main(String[] args) throws Exception
  {
    Q8FixtureSupport s = new Q8FixtureSupport();
    System.setProperty("user.home", args[0]);
    int i = 1;
    for (; !args[i].equals("--"); i++)
      s.answers.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    Q8RackGrader.main(Arrays.copyOfRange(args, i + 1, args.length));
  }

  static String grade(File home, List<String> answers, String... flags) throws Exception
  {
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + home, "-Duser.timezone=UTC", "-cp", System.getProperty("java.class.path"),
        Q8RackGraderTest.class.getName(), home.getPath()));
    cmd.addAll(answers);
    cmd.add("--");
    cmd.addAll(Arrays.asList(flags));
    Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
    new Thread(() -> { try { if (!p.waitFor(180, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly(); }
      catch (InterruptedException e) {} }).start();
    String out = new String(Q8findTest.readAll(p.getInputStream()));
    p.waitFor();
    return out;
  }

  static List<String> answers()
  {
    return new ArrayList<>(Arrays.asList("Raw, extractable list of SNs=510102 x 510101", "Rack batch name=" + BATCH,
        "Cycled start=2025/06/02 10", "Cycled end=2025/06/02 11", "Continuous start=2025/06/02 12",
        "Continuous end=2025/06/02 13", "How many channels=6"));
  }

  /** The grader's settings, and the bench results on the grading PC (accelerometer, current). */
  static void setup(File home, String... sns) throws Exception
  {
    File bench = new File(home, "bench"), cal = new File(home, "cal");
    bench.mkdirs();
    cal.mkdirs();
    for (String sn : sns)
    {
      Files.write(new File(bench, "Q8AccelCorr_U" + sn + ".cfg").toPath(), "ZVal=1002\n".getBytes());
      Files.write(new File(cal, "CurrentCal_" + sn + "_20250601.txt").toPath(),
          "system current (mA) at 12 V input: 12.4\n".getBytes());
    }
    Files.write(new File(home, "params.cfg").toPath(), PARAMS.getBytes());
    Files.write(new File(home, "Q8RackGrader.cfg").toPath(), ("ParamsFile=" + home + "/params.cfg\nRackReportDir=" + home
        + "/rack/\nBenchReportDir=" + bench + "/\nCurrentCalDir=" + cal + "/\nProgramsDir=" + new File("../bin").getAbsolutePath()
        + "/\nArchiveDir=" + home + "/archive/\nStatisticsFile=" + home + "/stats.csv\n").getBytes());
  }

  static String read(File f) throws Exception
  {
    assertTrue(f + " missing", f.exists());
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void gradesARackOnline() throws Exception
  {
    File home = Files.createTempDirectory("q8rack").toFile();
    String net = "127." + (1 + new Random().nextInt(250)) + ".";
    int b = 1 + new Random().nextInt(240);
    DigitizerStandin good = new DigitizerStandin(net + b + ".10", new File(home, "u1"), "100301", "510101");
    DigitizerStandin bad = new DigitizerStandin(net + (b + 1) + ".10", new File(home, "u2"), "100302", "510102");
    bad.antennaFitted = false; // it sees no satellites
    DigitizerStandin noCont = new DigitizerStandin(net + (b + 2) + ".10", new File(home, "u3"), "100303", "510103");
    for (DigitizerStandin u : new DigitizerStandin[] {good, bad, noCont})
    {
      u.ch7BitWeight = 5.0;
      u.record(T0, T0 + 1200000, true);
      if (u != noCont) // it recorded no continuous data
        u.record(T0 + 7200000, T0 + 8400000, false);
      u.start();
    }
    try
    {
      setup(home, "510101", "510102", "510103");
      Files.write(new File(home, "Q8RackGrader.cfg").toPath(), ("Networks=" + net + b + "," + net + (b + 1) + "," + net + (b + 2)
          + "\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
      Q8FixtureSupport.jar(home, "Q8ProductionUtil", "standins.digitizer.Q8ProductionUtil",
          "standins.digitizer.Q8ProductionUtil", "standins.digitizer.Q8Scan");
      List<String> answers = answers();
      answers.set(0, answers.get(0) + " 510103");
      String out = grade(home, answers, "-reportminmaxmean");
      File dir = new File(home, "rack/" + BATCH);
      String batch = read(new File(dir, "batch.txt"));
      assertTrue(out + batch, batch.contains("Platinum units:\n  510101\n"));
      // the units are listed in the order the scan found them; a unit without continuous data fails on its own
      assertTrue(out + batch, batch.contains("Units FAILED:\n  510102\n    LSU Room1_Cont too few mean sats (0)\n  510103\n"
          + "    Expected Continuous streams: 11 (got 0)\n    ELZ Room1_Cont not found for noise test\n"));
      String r1 = read(new File(dir, "U510101/RackReport_510101.txt"));
      assertTrue(r1, r1.contains("IP: " + net + b + ".10\n") && r1.contains("TLDR; PLATINUM"));
      assertTrue(r1, r1.contains("q8basechk OK") && r1.contains("Accelerometer verify OK") && r1.contains("Current calibration OK"));
      assertTrue(r1, r1.contains("VEC Room1_Cyc Low mean current OK (95.0)") && r1.contains("Room1_Cyc VEC*VEP power check OK (1140.0mW)"));
      String r2 = read(new File(dir, "U510102/RackReport_510102.txt"));
      assertTrue(r2, r2.contains("TLDR; FAIL") && r2.contains("FLAG    LSU Room1_Cont too few mean sats (0)"));
      assertTrue(new File(dir, "U510102/cont_data/XX-0102-20250602120000").isFile());
      assertTrue(bad.fsUnlocked && new File(home, "u2/KEEPLOGS").isFile());
      // -reportminmaxmean: a header and a row of SOH statistics per unit that has them all
      String[] stats = read(new File(home, "stats.csv")).split("\n");
      assertEquals(3, stats.length);
      List<String> titles = Arrays.asList(stats[0].split(","));
      assertEquals("UnitSN", titles.get(0));
      // the rows come in the order the units were found: each unit's row by its UnitSN
      Map<String, String[]> rows = new HashMap<>();
      for (int r = 1; r < stats.length; r++) rows.put(stats[r].split(",")[0], stats[r].split(","));
      assertEquals(new HashSet<>(Arrays.asList("510101", "510102")), rows.keySet());
      assertEquals("0", rows.get("510102")[titles.indexOf("LSU_Cont_Max")]);
      assertEquals("155.0", rows.get("510101")[titles.indexOf("VEC_High_Cyc_Mean")]);
      assertEquals("250 250 6000", rows.get("510101")[titles.indexOf("VKI_Cyc_Mean")] + " "
          + rows.get("510101")[titles.indexOf("VKI_Cont_Mean")] + " " + rows.get("510101")[titles.indexOf("VEP_Cont_Mean")]);
    }
    finally
    {
      good.stop();
      bad.stop();
      noCont.stop();
    }
  }

  @Test
  public void gradesARackOfflineFromTheArchive() throws Exception
  {
    File home = archived();
    String out = grade(home, answers(), "-nofetch", "-archaccel", "-archcurrent", "-reportminmaxmean");
    File dir = new File(home, "rack/" + BATCH);
    // the continuous statistics take in only the window's samples, not the cycled file fetched with them
    String[] stats = read(new File(home, "stats.csv")).split("\n");
    List<String> head = Arrays.asList(stats[0].split(","));
    List<String> row = Arrays.asList(Arrays.stream(stats).filter(l -> l.startsWith("510101,")).findFirst().get().split(","));
    assertEquals("250 6000 6000", row.get(head.indexOf("VKI_Cont_Mean")) + " " + row.get(head.indexOf("VEP_Cont_Mean")) + " "
        + row.get(head.indexOf("VEP_Cont_Min")));
    String batch = read(new File(dir, "batch.txt"));
    assertTrue(out + batch, batch.contains("Platinum units:\n  510101\n"));
    assertTrue(out + batch, batch.matches("(?s).*Units FAILED:\n  510102\n    100-VLPBP: ELZ Room1_Cyc filtered peak \\d.*"));
    String r1 = read(new File(dir, "U510101/RackReport_510101.txt"));
    assertTrue(r1, r1.contains("*SANITY CHECK MODE*") && r1.contains("TLDR; PLATINUM") && !r1.contains("IP:"));
    String r2 = read(new File(dir, "U510102/RackReport_510102.txt"));
    assertTrue(r2, r2.contains("TLDR; FAIL") && r2.contains("FLAG    100-VLPBP: EHE Room1_Cont filtered peak"));
  }

  /** Offline without -archaccel and -archcurrent: the checks left out do not fail a good unit. */
  @Test
  public void checksLeftOutOfflineKeepAGoodUnitsGrade() throws Exception
  {
    File home = archived();
    String out = grade(home, answers(), "-nofetch");
    String r1 = read(new File(home, "rack/" + BATCH + "/U510101/RackReport_510101.txt"));
    assertTrue(out + r1, r1.contains("TLDR; PLATINUM"));
  }

  /** Settings and an archive of both units' recordings and bench results; 510102's input is noisy. */
  static File archived() throws Exception
  {
    File home = Files.createTempDirectory("q8rack").toFile();
    setup(home, "510101", "510102");
    for (String sn : new String[] {"510101", "510102"})
    {
      DigitizerStandin u = new DigitizerStandin("127.0.0.1", new File(home, "u" + sn), "1" + sn, sn);
      u.adcNoise = sn.equals("510102") ? 400 : 2; // a noisy input
      u.record(T0, T0 + 1200000, true);
      u.record(T0 + 7200000, T0 + 8400000, false);
      File a = new File(home, "archive/U" + sn);
      a.mkdirs();
      for (File f : new File(u.root, "tmp/sysmnt/sdata/data1").listFiles())
        Files.copy(f.toPath(), new File(a, f.getName()).toPath());
      for (String f : new String[] {"Q8AccelCorr_U" + sn + ".cfg", "CurrentCal_" + sn + "_20250601.txt"})
        Files.copy(new File(home, (f.startsWith("Q8") ? "bench/" : "cal/") + f).toPath(), new File(a, f).toPath());
    }
    return home;
  }

  /** The grader as its start makes it, left at the serial number prompt (cancelled). */
  static Q8RackGrader grader() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      return new Q8RackGrader(new String[0]);
    }
  }

  /** Extracted channels: name, samples per second, samples. */
  static void channels(Q8RackGrader g, Object... c)
  {
    int n = c.length / 3;
    g._nExtractedChannels = n;
    g._extractedChannels = new String[n];
    g._extractedLength = new int[n];
    g._extractedRawData = new int[n][];
    g._extractedSPS = new double[n];
    for (int i = 0; i < n; i++)
    {
      g._extractedChannels[i] = (String) c[3 * i];
      g._extractedSPS[i] = (Integer) c[3 * i + 1];
      g._extractedRawData[i] = (int[]) c[3 * i + 2];
      g._extractedLength[i] = g._extractedRawData[i].length;
    }
  }

  static ConfigFile limits(String text) throws Exception
  {
    File f = File.createTempFile("limits", ".cfg");
    Files.write(f.toPath(), text.getBytes());
    ConfigFile c = new ConfigFile(f.getPath());
    c.read();
    return c;
  }

  @Test
  public void limitChecks() throws Exception
  {
    Q8RackGrader g = grader();
    ConfigFile c = limits("VEP_*_Min=5500\nVEP_Room1_*_Offset=2\nVKI_*_Range=5\nLSU_*_Min=0\nLSU_*_NSATS=4\n"
        + "VEC_*_Cyc_Low=1000\nVEC_*_LowMax=980\nVEC_*_High=1200\nPOWER_*_Cyc_Max=1200\n");
    // wildcard keys: the first configured key of the channel whose pattern matches, else the name
    assertEquals("VEP_*_Min", g.findValidLimiter(c, "VEP", "VEP_Room1_Cyc_Min"));
    assertEquals("VEP_Room1_Cyc_Max", g.findValidLimiter(c, "VEP", "VEP_Room1_Cyc_Max"));
    assertEquals("VEP_Lab_Cyc_Offset", g.findValidLimiter(c, "VEP", "VEP_Lab_Cyc_Offset"));
    Vector<String> msg = new Vector<>(), fail = new Vector<>();
    // two low samples inside the offset are passed over; a 6 step range is beyond 5; LSU mean 3
    // sats is too few only in the continuous suite
    channels(g, "VEP", 1, new int[] {100, 100, 6000, 6000, 6000, 6000}, "VKI", 1, new int[] {250, 256, 250, 250},
        "LSU", 1, new int[] {3, 3, 3, 3});
    assertFalse(g.simpleLimitChecks(msg, fail, c, "", "", "Room1", "Cont"));
    assertEquals("[VEP within limits, VKI Room1_Cont beyond range (250-256), LSU within limits, "
        + "LSU Room1_Cont too few mean sats (3)]", msg.toString());
    assertEquals("[VKI Room1_Cont beyond range, LSU Room1_Cont too few mean sats]", fail.toString());
    msg.clear();
    fail.clear();
    channels(g, "VEP", 1, new int[] {6000, 6000, 5400, 6000, 6000, 6000}, "VKI", 1, new int[] {250, 250, 251, 250},
        "LSU", 1, new int[] {5, 5, 5, 5});
    assertFalse(g.simpleLimitChecks(msg, fail, c, "", "", "Room2", "Cyc")); // no offset here
    assertEquals("[VEP Room2_Cyc beyond limits]", fail.toString());
    // currents: the longest low and high runs (mid-level samples neither extend nor end a run)
    msg.clear();
    fail.clear();
    channels(g, "VEC", 1, new int[] {950, 950, 1550, 1100, 1550, 1550, 960, 970, 960, 1600, 0, 0}, "VEP", 1,
        new int[] {6000, 6000, 6000});
    assertTrue(g.vecLimitChecks(msg, fail, c, "", "", "Room1", "Cyc"));
    assertEquals("[VEC Room1_Cyc Low mean current OK (96.3), VEC Room1_Cyc High mean current OK (155.0)]", msg.toString());
    assertTrue(g.powerLimitChecks(msg, fail, c, "", "", "Room1", "Cyc")); // 12 V at 96.3 mA
    assertEquals("Room1_Cyc VEC*VEP power check OK (1155.6mW)", msg.lastElement());
    channels(g, "VEC", 1, new int[] {1050, 1050, 950, 950, 950});
    assertFalse(g.vecLimitChecks(msg, fail, c, "", "", "Room1", "Cyc"));
    assertEquals("[VEC Room1_Cyc No high current data]", fail.toString());
    channels(g, "VEC", 1, new int[] {1050, 990, 1000, 1300});
    assertFalse(g.vecLimitChecks(msg, fail, c, "", "", "Room1", "Cyc"));
    assertTrue(fail.toString(), fail.lastElement().equals("VEC Room1_Cyc Low mean current too high"));
    channels(g, "VEC", 1, new int[] {1000, 1300}, "VEP", 1, new int[] {6000});
    g.vecLimitChecks(msg, fail, c, "", "", "Room1", "Cyc");
    c.setValue("POWER_*_Cyc_Max", "1000");
    assertFalse(g.powerLimitChecks(msg, fail, c, "", "", "Room1", "Cyc"));
    assertEquals("VEP Room1_Cyc VEC*VEP means too high (1200.0mW)", fail.lastElement());
  }

  @Test
  public void parsesTheSerialListAndTheConverterReport() throws Exception
  {
    Q8RackGrader g = grader();
    assertEquals("510045,510123", g.convertToList("sns=510123_510045 12345 5100456 520001"));
    assertNull(g.convertToList("510123 51012"));
    // mseed2ascii: the channels and their sample counts from the Wrote lines, the samples of the
    // records in the window from the TIMESERIES blocks; a late record is a gap
    File f = File.createTempFile("conv", ".txt");
    StringBuilder t = new StringBuilder();
    String[][] blocks = {{"VKI", "10:00", "60"}, {"LSU", "10:00", "60"}, {"VKI", "10:01", "60"}, {"VKI", "10:03", "1"},
        {"VKI", "12:00", "1"}};
    String[] report = new String[blocks.length + 1];
    for (int b = 0; b < blocks.length; b++)
    {
      int n = Integer.parseInt(blocks[b][2]);
      t.append("TIMESERIES XX_0101__" + blocks[b][0] + "_D, " + n + " samples, 1 sps, 2025-06-02T" + blocks[b][1]
          + ":00.000000, SLIST, INTEGER, Counts\n");
      for (int i = 0; i < n; i++)
        t.append(b * 100 + i).append('\n');
      report[b] = "Wrote " + n + " samples for XX_0101__" + blocks[b][0] + "_D to " + f;
    }
    report[blocks.length] = "Wrote 182 samples from 5 traces to " + f;
    Files.write(f.toPath(), t.toString().getBytes());
    g._startTimes[0] = T0;
    g._endTimes[0] = T0 + 3600000;
    assertTrue(g.gatherWorkingData("test", f.getParent() + "/", report, f.getName(), 0));
    assertEquals(2, g._nExtractedChannels);
    assertEquals("VKI LSU", g._extractedChannels[0] + " " + g._extractedChannels[1]);
    int[] vki = g._extractedRawData[0];
    assertEquals("122 0 59 200 259 300 0", vki.length + " " + vki[0] + " " + vki[59] + " " + vki[60] + " " + vki[119] + " "
        + vki[120] + " " + vki[121]);
    assertEquals(T0 + 180000, g._extractedLastTime[0]);
    assertEquals(1, g._extractedGaps[0]);
    assertEquals(0, g._extractedGaps[1]);
    Vector<String> v = new Vector<>();
    g.listDataGaps(v);
    assertEquals("[Gaps found (1) in VKI]", v.toString());
    assertFalse(g.gatherWorkingData("test", f.getParent() + "/", new String[0], f.getName(), 0));
    // report lines: a flag marks the details holding it, and "*" the whole section
    g._flaggedUnits = new Vector[] {new Vector()};
    Vector<String> tab = new Vector<>();
    g.sendToReport(0, tab, "Data analysis:", new Vector<>(Arrays.asList("LSU within limits", "LSU Room1_Cont too few")),
        new Vector<>(Arrays.asList("too few")));
    g.sendToReport(0, tab, "Accelerometer verify:", new Vector<>(Arrays.asList("MISSING")), new Vector<>(Arrays.asList("*")));
    assertEquals("[      Data analysis:,         LSU within limits, FLAG    LSU Room1_Cont too few, FLAG  Accelerometer verify:,"
        + "         MISSING]", tab.toString());
    assertEquals("[    LSU Room1_Cont too few,     Accelerometer verify:]", g._flaggedUnits[0].toString());
  }
}
