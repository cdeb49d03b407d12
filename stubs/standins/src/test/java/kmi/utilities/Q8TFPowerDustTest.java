package kmi.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import kmi.tools.ConfigFile;
import standins.digitizer.PowerBoardFixture;

/**
 * Q8TFPowerDust against the power board fixture stand-in (run mode) on a pty: a run under limits in
 * engineering mode (#CRC debug), the merge into the CSV, and the CRC rules of the limit file and
 * its password.
 */
public class Q8TFPowerDustTest
{
  @Test
  public void runInEngineeringModeMergeThenSetTheCrc() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("tfpd");
      PowerBoardFixture fixture = new PowerBoardFixture(true);
      s.attach(pty[1], fixture::serve);
      File data = new File(s.dir, "data");
      data.mkdirs();
      File limits = new File(s.dir, "Q8TFPowerDust.cfg");
      Files.write(new File(s.dir, "Q8TFPowerDustLocal.cfg").toPath(),
          ("COM=" + pty[0] + "\nTestDir=" + data + "/\nCSVFile=" + s.dir + "/pd.csv\n").getBytes());
      Files.write(limits.toPath(), "#CRC debug\n+10R2L_MIN=10.1\n+10R2L_MAX=10.2\nIIN_MAX=0.01\nIIN_MIN=0\n+3P3_MIN=3.4\n+3P3_MAX=3.5\n".getBytes());
      s.answers.put("Enter your initials", "JT");
      s.answers.put("Enter Power/Dust SN", "PD9");

      new Q8TFPowerDust();
      Q8TFPowerDustFrame f = Q8FixtureSupport.frame(Q8TFPowerDustFrame.class);
      f.startButton_actionPerformed(null);
      File result = new File(data, "Q8_PDBoard_PD9_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".cfg");
      ConfigFile r = Q8FixtureSupport.waitForKeys(result, 30000, "Parameters");
      assertTrue(r.getValue("Parameters"), r.getValue("Parameters").contains("under development"));
      assertEquals("10.150", r.getValue("+10R2L"));
      assertEquals("!_<0.039", r.getValue("IIN"));
      assertEquals("PD9", r.getValue("UUT SN"));
      // the fixture shows as calibrated; a failed reading is named by its test point and page
      java.util.List<javax.swing.JTextArea> cells = new java.util.ArrayList<>();
      for (java.awt.Component c : PebbleTestFrameTest.standinsChildren(f.getContentPane()))
        if (c instanceof javax.swing.JTextArea) cells.add((javax.swing.JTextArea) c);
      assertTrue(cells.stream().anyMatch(c -> c.getText().equals("CAL=Y") && c.getBackground().equals(java.awt.Color.green)));
      assertTrue(cells.stream().anyMatch(c -> c.getText().matches("\\+3P3=3\\.3\\d+\nE_98: Pg 15 : 6B")));

      // Merge appends the result to the CSV and marks it absorbed
      f.mergeButton_actionPerformed(null);
      String merged = new String(Files.readAllBytes(new File(s.dir, "pd.csv").toPath()));
      assertTrue(merged, merged.contains("!_<0.039") && merged.contains("PD9"));
      r.read();
      assertEquals("true", r.getValue("ABSORBED"));
      // Data folder opens the result folder in the file browser
      f.dataButton_actionPerformed(null);
      assertTrue(Q8FixtureSupport.standinLog().stream().anyMatch(l -> l.endsWith(" explorer " + data + "/")));

      // the CRC header: refused without the password, set with it, and broken by an edit
      s.answers.put("CRC updates", "guess");
      f.crcButton_actionPerformed(null);
      assertTrue(s.shown.contains("Not authorized"));
      assertTrue(Q8TFPowerDustFrame.crcCheck(limits.getPath(), "#").startsWith("*"));
      s.answers.put("CRC updates", "OKtoSetCRC");
      s.answers.put("Use this form", "2026/12/17");
      s.answers.put("Version information", "1");
      f.crcButton_actionPerformed(null);
      assertNull(Q8TFPowerDustFrame.crcCheck(limits.getPath(), "#"));
      Files.write(limits.toPath(), new String(Files.readAllBytes(limits.toPath())).replace("10.2", "10.3").getBytes());
      assertEquals("CRC mismatch in " + limits, Q8TFPowerDustFrame.crcCheck(limits.getPath(), "#"));
    }
  }

  /** Setting the CRC of engineering limits that hold a ';' note stamps them so that the run's check passes. */
  @Test
  public void crcSetOnLimitsWithANoteChecks() throws Exception
  {
    File limits = Files.createTempFile("limits", ".cfg").toFile();
    limits.deleteOnExit();
    Files.write(limits.toPath(), "#CRC debug\n; bench 2\n+10R2L_MIN=10.1\n".getBytes());
    assertNull(Q8TFPowerDustFrame.crcSet(limits.getPath(), "2026/12/17", "1"));
    assertNull(Q8TFPowerDustFrame.crcCheck(limits.getPath(), "#"));
  }

  /**
   * DIAG sends a one-letter code to the fixture and prints its answer line until the prompt is
   * cancelled; Schematic and PWB open their PDFs in the viewer, or say the file is missing.
   */
  @Test
  public void diagSendsACodeAndTheDocumentButtonsOpenThePdfs() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("tfdiag");
      PowerBoardFixture fixture = new PowerBoardFixture(true);
      s.attach(pty[1], fixture::serve);
      Files.write(new File(s.dir, "Q8TFPowerDustLocal.cfg").toPath(), ("COM=" + pty[0] + "\nTestDir=" + s.dir + "/\n").getBytes());
      Files.write(new File(s.dir, "Q8TFPowerDust.cfg").toPath(), "V12L_MIN=11.9\n".getBytes());
      new Q8TFPowerDust();
      Q8TFPowerDustFrame f = Q8FixtureSupport.frame(Q8TFPowerDustFrame.class);

      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      java.io.PrintStream stdout = System.out;
      Thread diag = new Thread(() -> f.diagButton_actionPerformed(null));
      s.answers.put("Enter TF command code", "P");
      System.setOut(new java.io.PrintStream(out, true));
      try
      {
        diag.start();
        Q8FixtureSupport.waitFor(() -> out.toString().contains("RESULT=OK"), 10000);
        s.answers.put("Enter TF command code", null); // the next prompt is cancelled
        diag.join(15000);
      }
      finally
      {
        System.setOut(stdout);
      }
      assertTrue(out.toString(), out.toString().contains("RESULT=OK") && fixture.powered && !diag.isAlive());

      String sch = Q8TFPowerDustFrame._schematicPDF, pwb = Q8TFPowerDustFrame._pwbPDF;
      Q8TFPowerDustFrame._schematicPDF = new File(s.dir, sch).getPath();
      Q8TFPowerDustFrame._pwbPDF = new File(s.dir, pwb).getPath();
      try
      {
        f.schButton_actionPerformed(null);
        assertTrue(s.shown.contains(Q8TFPowerDustFrame._schematicPDF + " file was not found!"));
        Files.write(new File(s.dir, sch).toPath(), "%PDF-1.4\n".getBytes());
        Files.write(new File(s.dir, pwb).toPath(), "%PDF-1.4\n".getBytes());
        f.schButton_actionPerformed(null);
        f.pwbButton_actionPerformed(null);
      }
      finally
      {
        Q8TFPowerDustFrame._schematicPDF = sch;
        Q8TFPowerDustFrame._pwbPDF = pwb;
      }
      for (String pdf : new String[] {sch, pwb})
      {
        String opened = " rundll32 url.dll,FileProtocolHandler " + new File(s.dir, pdf);
        Q8FixtureSupport.waitFor(() -> { try { return Q8FixtureSupport.standinLog().stream().anyMatch(l -> l.endsWith(opened)); }
          catch (java.io.IOException e) { return false; } }, 5000);
        assertTrue(pdf, Q8FixtureSupport.standinLog().stream().anyMatch(l -> l.endsWith(opened)));
      }
    }
  }

  /**
   * Limits whose stamp no longer matches are run as unverified, and a fixture that never answers
   * ends the run after its silence: the report holds no readings but says so.
   */
  @Test
  public void unverifiedLimitsAndASilentFixtureAreReported() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      String[] pty = s.ptyPair("tfsil");
      File data = new File(s.dir, "data");
      data.mkdirs();
      File limits = new File(s.dir, "Q8TFPowerDust.cfg");
      Files.write(new File(s.dir, "Q8TFPowerDustLocal.cfg").toPath(),
          ("COM=" + pty[0] + "\nTestDir=" + data + "/\nCSVFile=" + s.dir + "/pd.csv\n").getBytes());
      Files.write(limits.toPath(), "+10R2L_MIN=10.1\n+10R2L_MAX=10.2\n".getBytes());
      assertNull(Q8TFPowerDustFrame.crcSet(limits.getPath(), "2026/12/17", "1"));
      Files.write(limits.toPath(), new String(Files.readAllBytes(limits.toPath())).replace("10.2", "10.4").getBytes());
      s.answers.put("Enter your initials", "JT");
      s.answers.put("Enter Power/Dust SN", "PD10");

      new Q8TFPowerDust();
      Q8FixtureSupport.frame(Q8TFPowerDustFrame.class).startButton_actionPerformed(null);
      ConfigFile r = Q8FixtureSupport.waitForKeys(new File(data, "Q8_PDBoard_PD10_NA.cfg"), 40000, "Parameters");
      assertTrue(s.shown.toString(), s.shown.contains("Unverified parameters: CRC mismatch in " + limits));
      assertEquals("CRC mismatch in " + limits, r.getValue("Parameters"));
      assertEquals("!_>NONE", r.getValue("I2CS"));
      assertNull(r.getValue("+10R2L"));
    }
  }

  /**
   * Setup, Limits (started in 002_kmi/forms): refused without the password; with it the form
   * edits the limits and the old #CRC/#DATE header is put back, so the edited file no longer
   * matches its stamp until the CRC is set again.
   */
  @Test
  public void setupOfTheLimitsKeepsTheHeaderAndNeedsThePassword() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      File limits = new File(s.dir, "Q8TFPowerDust.cfg");
      Files.write(new File(s.dir, "Q8TFPowerDustLocal.cfg").toPath(), ("COM=/dev/null\nTestDir=" + s.dir + "/\n").getBytes());
      Files.write(limits.toPath(), "V5_MIN=4.9\nV5_MAX=5.1\n".getBytes());
      assertNull(Q8TFPowerDustFrame.crcSet(limits.getPath(), "2026/12/17", "3"));
      String stamped = new String(Files.readAllBytes(limits.toPath()));
      // the shipped limits form names no readings (the fixture names them): the site adds its blocks
      new File(s.dir, "fixtures").mkdirs();
      Files.write(new File(s.dir, "fixtures/Q8TFPowerDust.ped").toPath(), ("Type=StringParamWidget\nName=V5_MIN\nValidate=0,20,0,0,0\n\n"
          + "Type=StringParamWidget\nName=V5_MAX\nValidate=0,20,0,0,0\n").getBytes());
      String out = s.runSetup("Q8TFPowerDust", 1, "5.3", "V5_MAX", "Select Configuration=Limits", "Parameters are password=guess");
      assertTrue(out, out.contains("V5_MAX=5.1"));
      assertEquals(stamped, new String(Files.readAllBytes(limits.toPath())));
      out = s.runSetup("Q8TFPowerDust", 1, "5.3", "V5_MAX", "Select Configuration=Limits", "Parameters are password=OKtoModify");
      assertTrue(out, out.contains("V5_MAX=5.3"));
      java.util.List<String> lines = Files.readAllLines(limits.toPath());
      assertEquals(java.util.Arrays.asList(stamped.split("\n")).subList(0, 2), lines.subList(0, 2));
      assertTrue(lines.toString(), lines.contains("V5_MAX=5.3") && lines.contains("V5_MIN=4.9"));
      assertEquals("CRC mismatch in " + limits, Q8TFPowerDustFrame.crcCheck(limits.getPath(), "#"));
    }
  }
}
