package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.RelayFixtureStandin;

/**
 * FSS_Relays against the relay fixture stand-in on a socat pty: its buttons set the relays and
 * its once-a-second poll (Q) shows them.
 */
public class FSS_RelaysTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
			if (k instanceof Container && button((Container)k, text) != null)
				return button((Container)k, text);
		}
		return null;
	}

	static void click(final AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * FSS_Relays closes the port right after each command, and gnu.io flushes it on close. A UART
	 * has sent the byte by then; on a pty the flush drops it if socat has not read it yet, as on a
	 * busy machine. So a click the fixture has not seen in 10 s is made again, up to three times.
	 */
	static void set(RelayFixtureStandin fixture, AbstractButton b, int bits) throws Exception {
		for (int i = 0; i < 3 && fixture.bits != bits; i++) {
			click(b);
			long end = System.currentTimeMillis() + 10000;
			while (fixture.bits != bits && System.currentTimeMillis() < end)
				Thread.sleep(100);
		}
		assertEquals(bits, fixture.bits);
	}

	@Test
	public void setRelaysAndMonitor() throws Exception {
		File dir = tmp.getRoot();
		Process socat = InstrumentRuns.ptyPair(dir, "fss", "fix");
		final File fix = InstrumentRuns.ptyName(dir, "fix");
		final RelayFixtureStandin fixture = new RelayFixtureStandin();
		new Thread() {
			public void run() {
				try {
					fixture.serve(new FileInputStream(fix), new FileOutputStream(fix));
				} catch (Exception e) {
				}
			}
		}.start();
		FileWriter fw = new FileWriter(new File(dir, "FSS_Relays.cfg"));
		fw.write("ComPort=" + InstrumentRuns.ptyName(dir, "fss") + "\n");
		fw.close();
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		try {
			FSS_Relays tester = new FSS_Relays(new String[0]);
			Window w = SwingUtilities.getWindowAncestor(tester.statusBar);
			// polling: the relays as they start
			long end = System.currentTimeMillis() + 10000;
			while (!"Relays: 0000".equals(tester.statusBar.getText()) && System.currentTimeMillis() < end)
				Thread.sleep(100);
			// one command goes out a poll, so each click waits for the relays to follow
			set(fixture, button(w, "V Connected"), 0x02);
			set(fixture, button(w, "Die Cold"), 0x0A);
			set(fixture, button(w, "MTG Hot"), 0x4A);
			// the poll reads them back
			end = System.currentTimeMillis() + 10000;
			while (!"Relays: 004A".equals(tester.statusBar.getText()) && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals("Relays: 004A", tester.statusBar.getText());
			set(fixture, button(w, "Reset Bits"), 0);
			w.dispose();
		} finally {
			System.setProperty("user.home", home);
			socat.destroy();
		}
	}
}
