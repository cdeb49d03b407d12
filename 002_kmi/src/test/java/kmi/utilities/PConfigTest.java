package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Pebble bench takes its station settings and the limits PConfigTestsDlg checks from
 * PConfig.cfg, one key per field.
 */
public class PConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheTestLimitsFromItsConfig() throws Exception {
        File cfg = tmp.newFile("PConfig.cfg");
        FileWriter w = new FileWriter(cfg);
        w.write("reportDir=/data/reports\nspanDur=120\nhighSpanVal=2.5\ntimingRequired=95\n");
        w.close();

        PConfig.PConfigFrame frame = new PConfig.PConfigFrame(null);
        frame.cfgName = cfg.getPath();
        frame.readConfig();
        frame.frame.dispose();

        assertEquals("/data/reports", frame.reportDir);
        assertEquals(120, frame.spanDur);
        assertEquals(2.5, frame.highSpanVal, 0.0);
        assertEquals(95, frame.timingRequired);
        // Keys the file leaves out keep their values.
        assertEquals(115200, frame.baudRate);
    }
}
