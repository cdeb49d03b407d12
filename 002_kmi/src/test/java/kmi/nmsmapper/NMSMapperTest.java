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
 * NMS Mapper (Frame1): the Setup dialog saves the page title to NMSMapper.ini, and the map server
 * (HTTP port 80, when this host lets it listen there) answers a browser with the titled page that
 * shows the primary map.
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
        cfg.setValue("MapDirectory", dir.getPath() + "/maps/");
        cfg.setValue("MapCount", "1");
        cfg.setValue("Name0", "WORLD");
        cfg.setValue("Descr0", "World map");
        cfg.setValue("PrimaryMapIndex", "0");
        String out = GuiJob.run(dir, NMSMapperTest.class);
        ConfigFile ini = new ConfigFile(new File(dir, "NMSMapper.ini").getPath());
        ini.read();
        assertTrue(out, "Quake Watch".equals(ini.getValue("CustTitle")));
        assertTrue(out, out.contains("TEXT ") && out.contains(": Configuration updated"));
        assertTrue(out, out.contains("HTTP DOWN") || out.contains("<font color=blue>Quake Watch</font>")
            && out.contains("WORLD.bmp\" ALT=\"World map\""));
    }

    /** Child JVM: runs in the test folder. */
    public static void main(String[] args) throws Exception {
        GuiJob.answer();
        NMSMapper.main(new String[0]);
        Frame1 f = GuiJob.frame(Frame1.class);
        SetupDlg dlg = new SetupDlg(f);
        dlg.custTitle.setText("Quake Watch");
        dlg.okButton_actionPerformed(null);
        System.out.println("TEXT " + f.textArea.getText());
        if (f._httpWorker == null || f.statusBar.getText().startsWith("Unable")) {
            System.out.println("HTTP DOWN");
        } else {
            Socket s = new Socket("127.0.0.1", 80);
            s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            StringBuilder page = new StringBuilder();
            for (int c; (c = in.read()) >= 0 && page.indexOf("</HTML>") < 0;)
                page.append((char) c);
            System.out.println(page);
            s.close();
        }
        GuiJob.done();
    }
}
