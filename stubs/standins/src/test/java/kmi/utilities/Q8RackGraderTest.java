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
 * ends with System.exit) grades a batch of two digitizer stand-ins online (found by
 * Q8ProductionUtil.jar on two loopback networks, their recorded data fetched by SCP and converted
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
      + "NOISE_*_Offset=0\nNOISE_*_Clip=0\nNOISE_*_Settle=900\nNOISE_*_Rms=-220\nNOISE_F2_*_Rms=-260\n"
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
        + "/\nArchiveDir=" + home + "/archive/\n").getBytes());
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
    for (DigitizerStandin u : new DigitizerStandin[] {good, bad})
    {
      u.ch7BitWeight = 5.0;
      u.record(T0, T0 + 1200000, true);
      u.record(T0 + 7200000, T0 + 8400000, false);
      u.start();
    }
    try
    {
      setup(home, "510101", "510102");
      Files.write(new File(home, "Q8RackGrader.cfg").toPath(), ("Networks=" + net + b + "," + net + (b + 1) + "\n").getBytes(),
          java.nio.file.StandardOpenOption.APPEND);
      Q8FixtureSupport.jar(home, "Q8ProductionUtil", "standins.digitizer.Q8ProductionUtil",
          "standins.digitizer.Q8ProductionUtil", "standins.digitizer.Q8Scan");
      String out = grade(home, answers());
      File dir = new File(home, "rack/" + BATCH);
      String batch = read(new File(dir, "batch.txt"));
      assertTrue(out + batch, batch.contains("Platinum units:\n  510101\n"));
      assertTrue(out + batch, batch.contains("Units FAILED:\n  510102\n    LSU Room1_Cont too few mean sats (0)\n"));
      String r1 = read(new File(dir, "U510101/RackReport_510101.txt"));
      assertTrue(r1, r1.contains("IP: " + net + b + ".10\n") && r1.contains("TLDR; PLATINUM"));
      assertTrue(r1, r1.contains("q8basechk OK") && r1.contains("Accelerometer verify OK") && r1.contains("Current calibration OK"));
      assertTrue(r1, r1.contains("VEC Room1_Cyc Low mean current OK (95.0)") && r1.contains("Room1_Cyc VEC*VEP power check OK (1140.0mW)"));
      String r2 = read(new File(dir, "U510102/RackReport_510102.txt"));
      assertTrue(r2, r2.contains("TLDR; FAIL") && r2.contains("FLAG    LSU Room1_Cont too few mean sats (0)"));
      assertTrue(new File(dir, "U510102/cont_data/XX-0102-20250602120000").isFile());
      assertTrue(bad.fsUnlocked && new File(home, "u2/KEEPLOGS").isFile());
    }
    finally
    {
      good.stop();
      bad.stop();
    }
  }
}
