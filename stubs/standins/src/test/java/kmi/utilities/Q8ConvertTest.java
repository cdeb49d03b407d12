package kmi.utilities;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

/**
 * Q8Convert turns a unit's Q8 MiniSEED (read through mseed2ascii in toclaunch.bat) into hourly
 * Steim2 files of the old layout in the unit's _OC folder, writes its station.ini and stations.ini
 * entry, and starts Cimarron (rclaunch.bat); the folders come from ~/Q8Convert.cfg.
 */
public class Q8ConvertTest
{
  /** 2021-03-04 05:59:50 GMT: 2000 samples at 100 sps run into the next hour. */
  static final long START = 1614837590000L;

  static int sample(int i)
  {
    return (i % 37) * (i % 5 - 2) * 53 - 777;
  }

  @Test
  public void convertSplitsTheDataIntoHourFilesAndStartsCimarron() throws Exception
  {
    try (Q8FixtureSupport s = new Q8FixtureSupport())
    {
      File d = s.dir, data = new File(d, "Q8/Units/0042_1/Data"), old = new File(d, "Old"), models = new File(d, "Models");
      data.mkdirs(); old.mkdirs(); models.mkdirs();
      int[] samples = new int[2000];
      for (int i = 0; i < samples.length; i++) samples[i] = sample(i);
      writeMSeed(new File(data, "q8.mseed"), samples);
      Files.write(new File(models, "station.ini").toPath(), "name=model\ndata=C:\\old\nidx=C:\\old\\IDX\n".getBytes());
      Files.write(new File(old, "stations.ini").toPath(), "[Other]\ndir=x\n[Pecos2_Stations]\n".getBytes());
      Files.createSymbolicLink(new File(old, "Cimarron.exe").toPath(), new File("../bin/Cimarron").getCanonicalFile().toPath());
      Files.write(new File(d, "Q8Convert.cfg").toPath(), ("Q8Dir=" + d + "/Q8/\nQ8Local=" + d + "/local/\nQ8Programs="
          + new File("../bin").getCanonicalPath() + "/\nOldPrograms=" + old + "/\nOldModels=" + models + "/\n").getBytes());
      s.answers.put("Enter the instrument's Tag number", "42");

      Q8Convert.main(new String[0]);
      Q8ConvertFrame f = Q8FixtureSupport.frame(Q8ConvertFrame.class);
      f.openButton_actionPerformed(null);
      choose(new File(d, "local/Units/0042_1/Data/q8.mseed"));
      Q8FixtureSupport.waitFor(() -> !f.statusBar.getText().equals("Ready"), 40000);
      assertEquals(s.shown.toString(), "Conversion completed", f.statusBar.getText());

      File out = new File(d, "Q8/Units/0042_1_OC/DATA/D210304");
      String[] names = out.list();
      Arrays.sort(names);
      assertEquals(Arrays.asList("20210304_050000.0042.KM.EHZ.mseed", "20210304_060000.0042.KM.EHZ.mseed"), Arrays.asList(names));
      checkHour(new File(out, names[0]), START, 0, 1000);
      checkHour(new File(out, names[1]), START + 10000, 1000, 1000);

      String oc = d + "/Q8/Units/0042_1_OC";
      assertEquals(Arrays.asList("name=model", "data=" + oc + "/DATA", "idx=" + oc + "/IDX"),
          Files.readAllLines(new File(oc, "station.ini").toPath()));
      assertEquals(Arrays.asList("[Other]", "dir=x", "[0042_1_OC]", "desc=", "dir=" + oc, "source=q330", "[Pecos2_Stations]"),
          Files.readAllLines(new File(old, "stations.ini").toPath()));
      assertFalse(new File(d, "local/Units").list().length > 0);
      File log = new File(System.getenv().getOrDefault("STANDIN_LOG", "/tmp/standin-commands.log"));
      Q8FixtureSupport.waitFor(() -> log.exists() && text(log).contains("(in " + old + ")"), 10000);
      assertTrue(text(log).contains("Cimarron  (in " + old + ")"));
    }
  }

  static String text(File f)
  {
    try { return new String(Files.readAllBytes(f.toPath())); } catch (Exception e) { return ""; }
  }

  static void checkHour(File f, long start, int first, int n) throws Exception
  {
    MiniSeedChannelHolder h = new MiniSeedChannelHolder(9);
    assertTrue(h.readFile(f.getPath(), new StringBuffer()));
    assertEquals(start, h.getStartTimeMsec());
    assertEquals("0042", h.getStationID());
    assertEquals("XX", h.getLocationID());
    assertEquals(100, h.getSamplerate());
    assertEquals(n, h.getScanCount());
    for (int i = 0; i < n; i++)
      assertEquals(sample(first + i), h.getMData(i));
    h.cleanupBeforeExit();
  }

  /** Q8 data: Steim1 MiniSEED of channel EHZ, network KM, no location code. */
  static void writeMSeed(File file, int[] samples) throws Exception
  {
    FileBasedTempDataArray buffer = new FileBasedTempDataArray("samples", 1000, samples.length);
    for (int i = 0; i < samples.length; i++)
    {
      buffer.set(samples[i], i);
      buffer.setClock((byte) 100, i);
    }
    MiniSeedChannelHolder mcd = new MiniSeedChannelHolder(samples.length, 9, 100);
    mcd.setStationName("Q8U".getBytes());
    mcd.setNetworkCode("KM".getBytes());
    mcd.setChannelName("EHZ".getBytes());
    mcd.setLocationCode("".getBytes());
    mcd.loadData(buffer);
    mcd.setTime((int) (START / 1000), (short) 0);
    int records = mcd.compress_steim1(false);
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
    {
      FileBasedIntArray idata = mcd.getCompressedData();
      for (int i = 0; i < mcd.getDataRecLen() / 4 * records; i++)
        out.writeInt(idata.get(i));
    }
    mcd.cleanup();
    buffer.cleanup();
  }

  /** Picks file in the program's file chooser once it shows. */
  static void choose(File file) throws Exception
  {
    for (int i = 0; i < 400; i++, Thread.sleep(50))
      for (Window w : Window.getWindows())
      {
        List<JFileChooser> c = new java.util.ArrayList<>();
        if (w instanceof JDialog && w.isShowing()) find((JDialog) w, c);
        if (!c.isEmpty())
        {
          SwingUtilities.invokeAndWait(() -> { c.get(0).setSelectedFile(file); c.get(0).approveSelection(); });
          return;
        }
      }
    fail("no file chooser");
  }

  static void find(java.awt.Container k, List<JFileChooser> c)
  {
    for (java.awt.Component x : k.getComponents())
      if (x instanceof JFileChooser) c.add((JFileChooser) x);
      else if (x instanceof java.awt.Container) find((java.awt.Container) x, c);
  }
}
