/*
 * Prepares a working folder for the mapper: a 100 by 100 white BMP map, an event file moved to 35N
 * 115W with the current trigger time and listed in a queue file, an NMSMapper.ini describing that
 * one map, and a mininmgr.ini naming a log, a data folder and the queue. It then runs main in a
 * second JVM through GuiJob.run and checks the printed output, the saved ini and the served map
 * copy. In that JVM, main saves settings through SetupDlg and, if the HTTP worker started, fetches
 * pages with get over port 80. Otherwise it prints "HTTP DOWN", which makes the page and pixel
 * checks pass or be skipped.
 */
package kmi.nmsmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.altus.GenericEvent;
import kmi.tools.ConfigFile;
import kmi.utilities.EvtFiles;

/**
 * NMS Mapper (Frame1): the Setup dialog saves the page title and the browsed map folder to
 * NMSMapper.ini (from which the maps are copied for serving), and the map server
 * (HTTP port 80, when this host lets it listen there) answers a browser with the titled page that
 * shows the primary map, the runtime log and the list of call files (folders named in mininmgr.ini);
 * an event file named in the incoming queue is drawn as a red circle on the served copy of the map.
 */
public class NMSMapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setupAndServePage() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "maps").mkdir();
        // Every pixel is set to white, so any red pixel counted later can only come from drawing
        // on the map.
        BufferedImage white = new BufferedImage(100, 100, BufferedImage.TYPE_3BYTE_BGR);
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++)
                white.setRGB(x, y, 0xffffff);
        ImageIO.write(white, "bmp", new File(dir, "maps/WORLD.bmp"));
        // an event now at 35N 115W, in the middle of the map (30..40N, 120..110W)
        File evtFile = EvtFiles.write(new File(dir, "quake.evt"), "STA", 100, EvtFiles.counts(2, 100));
        // The generated file is loaded, its time series read, its position and trigger time set,
        // and its header and data written back over the same path, so the queued file carries the
        // new position.
        GenericEvent evt = new GenericEvent();
        evt.loadFromFile(evtFile.getPath());
        evt.readTimeSeriesFromFile(evtFile.getPath(), new StringBuffer());
        evt.setLatitude(35f);
        evt.setLongitude(-115f);
        evt.setTriggerTime(System.currentTimeMillis());
        DataOutputStream evtOut = new DataOutputStream(new FileOutputStream(evtFile));
        evt.writeHeader(evtOut);
        evt.writeData(evtOut, false);
        evtOut.close();
        // The queue holds the event file's path on one line; the COPYQUEUE entry below names this
        // file, and the output must report "New event file: " with that path.
        java.nio.file.Files.write(new File(dir, "queue.txt").toPath(), (evtFile.getPath() + "\n").getBytes());
        // The map spans 30..40 latitude and -120..-110 longitude, so the event at 35, -115 sits at
        // the middle, near pixel (50, 50) of the 100 pixel image.
        ConfigFile cfg = new ConfigFile(new File(dir, "NMSMapper.ini").getPath());
        cfg.setValue("MapCount", "1");
        cfg.setValue("Name0", "WORLD");
        cfg.setValue("Descr0", "World map");
        cfg.setValue("PrimaryMapIndex", "0");
        cfg.setValue("LatMinus0", "30");
        cfg.setValue("LatPlus0", "40");
        cfg.setValue("LongMinus0", "-120");
        cfg.setValue("LongPlus0", "-110");
        // Both files sit in the status folder, but only the CALL_ file may appear in the call file
        // list.
        new File(dir, "data/status").mkdirs();
        new File(dir, "data/status/CALL_0042.txt").createNewFile();
        new File(dir, "data/status/STAT_0042.txt").createNewFile();
        java.nio.file.Files.write(new File(dir, "nms.log").toPath(), "unit 42 called in\n".getBytes());
        // Where the backslash is not a path separator, this is one file in the test folder whose
        // name begins with C:\. The DATA entry ends with a slash.
        java.nio.file.Files.write(new File(dir, "C:\\mininmgr.ini").toPath(),
            ("LOG: " + dir + "/nms.log\nDATA: " + dir + "/data/\nCOPYQUEUE: " + dir + "/queue.txt\n").getBytes());
        // The maps folder is the only argument; the second JVM answers the Browse dialog with it.
        String out = GuiJob.run(dir, NMSMapperTest.class, new File(dir, "maps").getPath());
        ConfigFile ini = new ConfigFile(new File(dir, "NMSMapper.ini").getPath());
        ini.read();
        assertTrue(out, "Quake Watch".equals(ini.getValue("CustTitle")));
        // The saved MapDirectory is the browsed path with a slash appended.
        assertTrue(out, (dir.getPath() + "/maps/").equals(ini.getValue("MapDirectory")));
        assertTrue(out, out.contains("TEXT ") && out.contains(": Configuration updated"));
        assertTrue(out, out.contains("KMI Mapper - v0.001"));
        // The && terms bind tighter than ||, so "HTTP DOWN" alone passes; otherwise every page
        // fragment must be present.
        assertTrue(out, out.contains("HTTP DOWN") || out.contains("<font color=blue>Quake Watch</font>")
            && out.contains("WORLD.bmp\" ALT=\"World map\"")
            && out.contains("<H2 align=\"center\">NMS Runtime Log</H2>\r\n<PRE>\r\nunit 42 called in")
            && out.contains(">CALL_0042.txt</A>") && !out.contains("STAT_0042")
            && out.contains("New event file: " + evtFile.getPath()) && out.contains("MAP9 true"));
        if (!out.contains("HTTP DOWN")) {
            // The served copy has a backslash inside its name. More than 10 red pixels show a mark
            // was drawn, while the white centre pixel shows the mark is not filled at the event's
            // position.
            BufferedImage map = ImageIO.read(new File(dir, "maps/local\\WORLD.bmp"));
            int red = 0;
            for (int x = 0; x < 100; x++)
                for (int y = 0; y < 100; y++)
                    red += (map.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
            assertTrue("red pixels " + red, red > 10);
            assertEquals(0xffffff, map.getRGB(50, 50) & 0xffffff);
        }
    }

    /**
     * Sends an HTTP/1.0 GET to the loopback port 80 and casts each byte to a char, so only
     * single-byte text arrives intact. Reading stops at end of stream or once the page holds
     * "</HTML>"; the test runs after each read, so one byte past the tag is read and dropped. A
     * read waiting more than 10 seconds throws.
     */
    static String get(String path) throws Exception {
        Socket s = new Socket("127.0.0.1", 80);
        s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        StringBuilder page = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && page.indexOf("</HTML>") < 0;)
            page.append((char) c);
        s.close();
        return page.toString();
    }

    /** Child JVM: runs in the test folder. */
    public static void main(String[] args) throws Exception {
        GuiJob.answer();
        NMSMapper.main(new String[0]);
        Frame1 f = GuiJob.frame(Frame1.class);
        SetupDlg dlg = new SetupDlg(f);
        dlg.custTitle.setText("Quake Watch");
        // The folder passed as the argument is the answer given to the map Browse dialog.
        GuiJob.answer(args[0]);
        dlg.mapBrowseButton_actionPerformed(null);
        dlg.okButton_actionPerformed(null);
        f.aboutButton_actionPerformed(null);
        // A missing worker or a status bar starting with "Unable" means the server is not
        // listening, so the page fetches are skipped.
        if (f._httpWorker == null || f.statusBar.getText().startsWith("Unable")) {
            System.out.println("HTTP DOWN");
        } else {
            System.out.println(get("/"));
            System.out.println(get("/nmslog"));
            System.out.println(get("/callfiles"));
            System.out.println("MAP9 " + get("/map9").contains("<font color=blue>Quake Watch</font>"));
        }
        // The text area is printed so the test can find the ": Configuration updated" entry.
        System.out.println("TEXT " + f.textArea.getText());
        GuiJob.done();
    }
}
