package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CompassApp's window on the port of ~/compass.ini (a socat pty) shows what the compass sends.
 * The compass's commands are not in the tree, so its far end here only sends lines.
 */
public class CompassAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsWhatTheCompassSends() throws Exception {
		File dir = tmp.getRoot();
		Process socat = InstrumentRuns.ptyPair(dir, "cmp", "hdg");
		FileWriter fw = new FileWriter(new File(dir, "compass.ini"));
		fw.write("CommPort=" + InstrumentRuns.ptyName(dir, "cmp") + "\nBaudIndex=4\n");
		fw.close();
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		CompassFrame frame = null;
		try {
			new CompassApp(new String[0]);
			for (Frame f : Frame.getFrames())
				if (f instanceof CompassFrame && f.isVisible())
					frame = (CompassFrame)f;
			long end = System.currentTimeMillis() + 10000;
			while (!frame.statusBar.getText().startsWith("Connected") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals("Connected to " + InstrumentRuns.ptyName(dir, "cmp") + " at 4800 baud", frame.statusBar.getText());
			FileOutputStream compass = new FileOutputStream(InstrumentRuns.ptyName(dir, "hdg"));
			compass.write("HDG 123.4\r\nHDG 123.6\r\n".getBytes());
			compass.flush();
			end = System.currentTimeMillis() + 10000;
			while (!frame.textArea.getText().contains("123.6") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals("HDG 123.4\r\nHDG 123.6\r\n", frame.textArea.getText());
			compass.close();
		} finally {
			System.setProperty("user.home", home);
			if (frame != null) {
				frame.closeConnection();
				frame.dispose();
			}
			socat.destroy();
		}
	}
}
