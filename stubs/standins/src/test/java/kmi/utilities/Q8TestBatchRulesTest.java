package kmi.utilities;

import static kmi.utilities.Q8TestBatchTest.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standins.digitizer.DigitizerStandin;

/**
 * The chamber tester's Abort and Reprocess against digitizer stand-ins, and the rules its batch
 * rests on: a command times out units that don't reach the script's limit, and a unit failed for
 * too many errors is rejected rather than run; results grade a unit by their ERROR and WARNING lines.
 */
public class Q8TestBatchRulesTest
{
  @Test
  public void abortStopsTheRunAndReportsItAborted() throws Exception
  {
    withUnits((s, net, a, b) -> {
      Q8TestFrame f = bench(s, net, "ReadSNFromLBB=true\nIgnoreChamber=true\n", "SUBTITLE Soak\nSLEEP 1:00\nEND\n", a);
      f.startButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> f.statusBar.getText().matches("Line 3: Sleeping.*"), 20000);
      assertTrue(Q8TestFrame._abortButton.isEnabled());
      f.abortButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> Q8TestFrame._batchTestWorker == null, 15000);
      assertNull("still running", Q8TestFrame._batchTestWorker);
      assertFalse(Q8TestFrame._abortButton.isEnabled());

      File rep = only(new File(s.dir, "rep"));
      String batch = read(new File(rep, "batch.txt"));
      assertTrue(batch, batch.contains(" - (Aborted)") && batch.contains("Unit tests aborted:\n   S/N 0079\r\n"));
      assertTrue(read(new File(rep, "unit_0079.html")).contains(" - (Aborted)<BR>"));
      assertEquals("chamber_aborted", a.testPhase);
    });
  }

  @Test
  public void reprocessRegradesTheResultsOfABatch() throws Exception
  {
    withUnits((s, net, a, b) -> {
      Q8TestFrame f = bench(s, net, "ReadSNFromLBB=true\n", "SENSORPWR\n", a, b);
      // the results a batch left: 0079 measured in range, 0080 a rail out of range and a warning
      File batch = new File(s.dir, "int/20261217_060000");
      batch.mkdirs();
      Files.write(new File(batch, "unitdirs.cfg").toPath(), ("UnitSN1=0079\nUnitLBB1=5180047\nUnitESN1=100125\nUnitEth11=" + net
          + "7\nUnitSN2=0080\nUnitLBB2=5180048\nUnitESN2=100126\nUnitEth12=" + net + "8\nLowTemp=-20\nHighTemp=60\n"
          + "StartTime=1797400800000\nEndTime=1797404400000\nAborted=false\n").getBytes());
      Files.write(new File(batch, "0079.steps").toPath(), ("1 SENSORPWR\n2 INFO SENSORPWR: +RAIL (12.1V)\n").getBytes());
      Files.write(new File(batch, "0080.steps").toPath(), ("1 SENSORPWR\n2 ERROR SENSORPWR: -RAIL out of range (-11.0V)\n"
          + "3 WARNING humidity   near limit\n").getBytes());

      SwingUtilities.invokeLater(() -> f.reprocessButton.doClick());
      chooseFolder(batch, 10000);
      File rep = new File(s.dir, "rep/" + new kmi.tools.LocalCalendar(1797400800000L).toFileName());
      Q8FixtureSupport.waitFor(() -> new File(rep, "batch.txt").length() > 0 && "chamber_warning".equals(b.testPhase), 20000);

      assertTrue(read(new File(rep, "unit_0079.html")).contains(" - PASS<BR>"));
      String ub = read(new File(rep, "unit_0080.html"));
      assertTrue(ub, ub.contains("Failed.") && ub.contains("SENSORPWR: -RAIL out of range (-11.0V)")
          && ub.contains("Warning(s):<BR>&nbsp&nbsphumidity near limit"));
      String txt = read(new File(rep, "batch.txt"));
      assertTrue(txt, txt.contains("Temperature range: -20 to 60") && txt.contains("Units passed:\n   S/N 0079 - Passed\r\n")
          && txt.contains("Units failed:\n   S/N 0080 - FAILED (see unit report)\r\n")
          && txt.contains("Units with warnings:\n   S/N 0080 - Needs review\r\n"));
      assertEquals("chamber_done", a.testPhase);
      assertEquals("chamber_warning", b.testPhase);
    });
  }

  /** Reprocessing a batch whose units are not this session's in its order sets the final phase of the batch's unit. */
  @Test
  public void reprocessSetsThePhaseOfTheBatchsOwnUnit() throws Exception
  {
    withUnits((s, net, a, b) -> {
      Q8TestFrame f = bench(s, net, "ReadSNFromLBB=true\n", "SENSORPWR\n", a, b);
      File batch = new File(s.dir, "int/20261217_060000");
      batch.mkdirs();
      Files.write(new File(batch, "unitdirs.cfg").toPath(), ("UnitSN1=0080\nUnitLBB1=5180048\nUnitESN1=100126\nUnitEth11=" + net
          + "8\nStartTime=1797400800000\nEndTime=1797404400000\nAborted=false\n").getBytes());
      Files.write(new File(batch, "0080.steps").toPath(), "1 SENSORPWR\n2 ERROR SENSORPWR: -RAIL out of range (-11.0V)\n".getBytes());

      SwingUtilities.invokeLater(() -> f.reprocessButton.doClick());
      chooseFolder(batch, 10000);
      Q8FixtureSupport.waitFor(() -> "chamber_fail".equals(b.testPhase), 20000);
      assertEquals("chamber_fail", b.testPhase);
      assertEquals("bench", a.testPhase);
    });
  }

  @Test
  public void commandsTimeOutUnitsBelowTheLimitAndRejectFailedUnits() throws Exception
  {
    withUnits((s, net, a, b) -> {
      b.timeQuality = 40;
      Q8TestFrame f = bench(s, net, "ReadSNFromLBB=true\n", "END\n", a, b);
      File dir = new File(s.dir, "imd");
      dir.mkdirs();
      Q8BTestUnit.setIntermediate(0, dir.getPath());
      Q8BTestUnit.setIntermediate(1, dir.getPath());
      Q8TestFrame.BatchTestWorker w = f.new BatchTestWorker(f, f);
      w.runOnAllUnits("WAITGPS 90", "20", 20, true); // a unit that reaches the limit has 18 s to answer, one that doesn't times out
      Q8TestFrame._batchTestWorker = w; // the units' Fail buttons work while a batch runs
      SwingUtilities.invokeAndWait(() -> {
        f.updateGUIDisplay(Q8TestFrame.jScrollPane1);
        Q8BTestUnit.failButton(1).doClick();
      });
      w.runOnAllUnits("WAITGPS 50", "20", 20, true);
      w.closeAllIntermediates();
      Q8TestFrame._batchTestWorker = null;

      assertFalse(new File(dir, "0079.steps").exists());
      assertEquals(2, count(a, "WS TIMEQUAL"));
      String steps = read(new File(dir, "0080.steps"));
      assertTrue(steps, steps.matches("\\d+ ERROR WAITGPS Timed out\n\\d+ ERROR WAITGPS Unit rejected for too many errors\n"));
    });
  }

  static int count(DigitizerStandin u, String entry)
  {
    synchronized (u.log)
    {
      return (int) u.log.stream().filter(entry::equals).count();
    }
  }

  /** Chooses folder in the program's showing file chooser. */
  static void chooseFolder(File folder, long ms) throws Exception
  {
    JFileChooser[] found = new JFileChooser[1];
    Q8FixtureSupport.waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          for (java.awt.Component c : ((JDialog) w).getContentPane().getComponents())
            if (c instanceof JFileChooser) found[0] = (JFileChooser) c;
      return found[0] != null;
    }, ms);
    assertNotNull("no file chooser", found[0]);
    SwingUtilities.invokeLater(() -> {
      found[0].setSelectedFile(folder);
      found[0].approveSelection();
    });
  }
}
