package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;

/**
 * FSS_Relays' File > Config on a socat pty (in a JVM of its own, as the program keeps its poll
 * thread in a static): the form saves a changed baud rate and the program opens the port at it.
 */
public class FSS_RelaysConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String speed(File pty) throws Exception {
		Process p = new ProcessBuilder("stty", "-F", pty.getPath(), "speed").start();
		return new Scanner(p.getInputStream()).next();
	}

	@Test
	public void configSavesBaudRateThePortOpensAt() throws Exception {
		File dir = tmp.getRoot();
		Process socat = InstrumentRuns.ptyPair(dir, "fss", "fix");
		File fss = InstrumentRuns.ptyName(dir, "fss");
		File cfg = new File(dir, "FSS_Relays.cfg");
		FileWriter fw = new FileWriter(cfg);
		fw.write("ComPort=" + fss + "\n");
		fw.close();
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		try {
			FSS_Relays tester = new FSS_Relays(new String[0]);
			JFrame w = (JFrame)SwingUtilities.getWindowAncestor(tester.statusBar);
			final AbstractButton config = w.getJMenuBar().getMenu(0).getItem(0);
			assertEquals("Config", config.getText());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					config.doClick();
				}
			});
			// the second field is the baud rate; Ok saves it, and the poll thread reads the file as at a
			// start and opens the port at it
			ParamEditor form = Q8FixtureSupport.fillForm(1, "57600", 10000);
			long end = System.currentTimeMillis() + 15000;
			while (form.isShowing() && System.currentTimeMillis() < end)
				Thread.sleep(100);
			ConfigFile c = new ConfigFile(cfg.getPath());
			c.read();
			assertEquals("57600", c.getValue("BaudRate"));
			assertEquals(fss.getPath(), c.getValue("ComPort"));
			while (!"57600".equals(speed(fss)) && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals("57600", speed(fss));
			w.dispose();
		} finally {
			System.setProperty("user.home", home);
			socat.destroy();
		}
	}
}
