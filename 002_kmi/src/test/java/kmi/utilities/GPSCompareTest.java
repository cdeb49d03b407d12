package kmi.utilities;

import static kmi.utilities.SmallToolsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GPSCompare: asks for two NMEA logs and an output file; writes one line per epoch found in both, the SNR of each satellite in each file. */
public class GPSCompareTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String block(long epoch, int snr) {
        return "New_Block_EpochT=" + epoch + "\n$GPGSV,1,1,01,05,40,180," + snr + "\n";
    }

    /** An epoch missing from the second log is left out; the next ones still pair with their own. */
    @Test
    public void epochMissingFromTheSecondLogIsSkipped() throws Exception {
        File d = tmp.getRoot(), f1 = new File(d, "a.txt"), f2 = new File(d, "b.txt"), out = new File(d, "out.txt");
        write(f1, "Started A\n" + block(1000000000, 41) + block(1000000001, 42) + block(1000000002, 43));
        write(f2, "Started B\n" + block(1000000000, 31) + block(1000000002, 33));
        String log = DialogAnswers.run(d, "kmi.utilities.GPSCompare", new String[] { f1.getPath(), f2.getPath(), out.getPath() });
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals(log + lines, 4, lines.size());
        assertTrue(lines.toString(), lines.get(2).startsWith("1000000000,") && lines.get(2).endsWith(";5,41.0,31.0"));
        assertTrue(lines.toString(), lines.get(3).startsWith("1000000002,") && lines.get(3).endsWith(";5,43.0,33.0"));
    }
}
