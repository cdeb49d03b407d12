package kmi.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The serial port and baud rate set in CompassAdvDlg are saved by the frame and used again at the
 * next start.
 */
public class CompassFrameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsThePortAndBaudRateForTheNextStart() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            CompassFrame first = new CompassFrame();
            first._commPort = "/dev/ttyCOMPASS";
            first._baudIndex = 2;
            first.closeConnection();
            first.saveConfig();
            first.dispose();

            CompassFrame next = new CompassFrame();
            next.closeConnection();
            next.dispose();
            assertEquals("/dev/ttyCOMPASS", next._commPort);
            assertEquals(2, next._baudIndex);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
