package kmi.nmsmapper;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/**
 * NMS Mapper (Frame1): the Setup dialog saves the page title and the browsed map folder to
 * NMSMapper.ini (from which the maps are copied for serving), and the map server
 * (HTTP port 80, when this host lets it listen there) answers a browser with the titled page that
 * shows the primary map, the runtime log and the list of call files (folders named in mininmgr.ini).
 */
public class NMSMapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setupAndServePage() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "maps").mkdir();
        java.nio.file.Files.write(new File(dir, "maps/WORLD.bmp").toPath(), new byte[] { 'B', 'M' });
        ConfigFile cfg = new ConfigFile(new File(dir, "NMSMapper.ini").getPath());
        cfg.setValue("MapCount", "1");
        cfg.setValue("Name0", "WORLD");
        cfg.setValue("Descr0", "World map");
        cfg.setValue("PrimaryMapIndex", "0");
        new File(dir, "data/status").mkdirs();
        new File(dir, "data/status/CALL_0042.txt").createNewFile();
        new File(dir, "data/status/STAT_0042.txt").createNewFile();
        java.nio.file.Files.write(new File(dir, "nms.log").toPath(), "unit 42 called in\n".getBytes());
        java.nio.file.Files.write(new File(dir, "C:\\mininmgr.ini").toPath(),
            ("LOG: " + dir + "/nms.log\nDATA: " + dir + "/data/\n").getBytes());
        String out = GuiJob.run(dir, NMSMapperTest.class, new File(dir, "maps").getPath());
        ConfigFile ini = new ConfigFile(new File(dir, "NMSMapper.ini").getPath());
        ini.read();
        assertTrue(out, "Quake Watch".equals(ini.getValue("CustTitle")));
        assertTrue(out, (dir.getPath() + "/maps/").equals(ini.getValue("MapDirectory")));
        assertTrue(out, out.contains("TEXT ") && out.contains(": Configuration updated"));
        assertTrue(out, out.contains("KMI Mapper - v0.001"));
        assertTrue(out, out.contains("HTTP DOWN") || out.contains("<font color=blue>Quake Watch</font>")
            && out.contains("WORLD.bmp\" ALT=\"World map\"")
            && out.contains("<H2 align=\"center\">NMS Runtime Log</H2>\r\n<PRE>\r\nunit 42 called in")
            && out.contains(">CALL_0042.txt</A>") && !out.contains("STAT_0042"));
    }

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
        GuiJob.answer(args[0]);
        dlg.mapBrowseButton_actionPerformed(null);
        dlg.okButton_actionPerformed(null);
        System.out.println("TEXT " + f.textArea.getText());
        f.aboutButton_actionPerformed(null);
        if (f._httpWorker == null || f.statusBar.getText().startsWith("Unable")) {
            System.out.println("HTTP DOWN");
        } else {
            System.out.println(get("/"));
            System.out.println(get("/nmslog"));
            System.out.println(get("/callfiles"));
        }
        GuiJob.done();
    }
}
