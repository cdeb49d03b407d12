package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import kmi.guiutil.MultiSelectDialog;

import org.junit.Test;

/**
 * CD1P1DataTester: Open picks a data folder, the units and the day range, runs each 11bin file of
 * those units and days through CD1p1Extract and writes /cd1p1_tests/DataTest-TIME.txt (the fixed
 * folder the program names; the test removes its report).
 */
public class CD1P1DataTesterFrameTest {
	/** One CD-1.1 telemetry frame holding one uncompressed channel sector, laid out as CD1p1Extract reads it. */
	static void frame(DataOutputStream out, String ts, int[] samples) throws Exception {
		out.writeInt(5); // telemetry frame
		for (int i = 0; i < 8; i++)
			out.writeInt(0);
		out.writeInt(1); // one channel sector
		for (int i = 0; i < 7 + 3; i++) // rest of the header, then the 10-byte limits rounded to words
			out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0); // authentication off, uncompressed
		out.writeBytes("STA01BHZ00");
		out.write(new byte[10]);
		out.writeBytes(ts); // yyyyddd hh:mm:ss.sss
		out.writeInt(1000); // sector length
		out.writeInt(samples.length);
		out.writeInt(8); // only the status words
		out.write(new byte[8]);
		out.writeInt(samples.length * 4);
		for (int s : samples)
			out.writeInt(s);
		out.writeInt(0); // checksum
		out.writeInt(0); // flags
		out.writeInt(0); // no post-sector bytes
		out.writeInt(0); // frame trailer: flags, no user bytes, 64-bit checksum
		out.writeInt(0);
		out.writeLong(0);
	}

	static File file(File dir, String name, String... stamps) throws Exception {
		File f = new File(dir, name);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		int[] samples = new int[20];
		for (int i = 0; i < samples.length; i++)
			samples[i] = i * 100 - 700;
		for (String ts : stamps)
			frame(out, ts, samples);
		out.close();
		return f;
	}

	@Test
	public void reportsGapsPerUnitInTheDayRange() throws Exception {
		File data = EvtFiles.tempDir();
		File sub = new File(data, "day1");
		sub.mkdirs();
		// 2021-03-04 is day 063: UA is seamless, UB misses three seconds, UA's next day is out of range
		File ua = file(sub, "UA.20210304.11bin", "2021063 05:06:07.000", "2021063 05:06:08.000");
		File ub = file(data, "UB.20210304.11bin", "2021063 05:06:07.000", "2021063 05:06:08.000", "2021063 05:06:12.000");
		File uaLater = file(data, "UA.20210305.11bin", "2021064 05:06:07.000", "2021064 05:06:09.000");
		// UAX, whose name starts with UA's, is not chosen: its gap is not UA's
		File uax = file(data, "UAX.20210304.11bin", "2021063 05:06:07.000", "2021063 05:06:09.000");
		final List<String> answers = new ArrayList<String>(Arrays.asList(data.getPath(), "UA,UB", "2021-3-4-00", "2021-03-04-23"));
		File reports = new File("/cd1p1_tests");
		final List<File> before = Arrays.asList(reports.listFiles() == null ? new File[0] : reports.listFiles());

		CD1P1DataTester.main(new String[0]);
		final CD1P1DataTesterFrame frame = (CD1P1DataTesterFrame)find(CD1P1DataTesterFrame.class);
		Thread answerer = new Thread() {
			public void run() {
				while (frame.isShowing())
					try {
						Thread.sleep(100);
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								answer(answers);
							}
						});
					} catch (Exception e) {
						return;
					}
			}
		};
		answerer.setDaemon(true);
		answerer.start();
		try {
			frame.openButton_actionPerformed(null);
		} finally {
			answers.clear();
			frame.dispose();
		}

		File report = null;
		for (File f : reports.listFiles())
			if (!before.contains(f) && new String(Files.readAllBytes(f.toPath())).contains(data.getPath()))
				report = f;
		String text = new String(Files.readAllBytes(report.toPath()));
		report.delete();
		assertTrue(report.getName(), report.getName().matches("DataTest-\\d{14}\\.txt"));
		assertEquals("Unit: UA Pass\r\nFile: " + ua + "\r\n Result: Passed\r\nChannel Found: BHZ\r\n"
				+ "Unit: UB Failed - See Below\r\nFile: " + ub + "\r\n Result: Failed----------------------------------\r\n"
				+ "Reason: Found 1 gaps\r\nChannel Found: BHZ\r\n", text);
		assertTrue(!text.contains(uaLater.getName()) && !text.contains(uax.getName()));
	}

	static Frame find(Class<?> type) {
		for (Frame f : Frame.getFrames())
			if (type.isInstance(f) && f.isShowing())
				return f;
		throw new AssertionError("no " + type.getName() + " shown");
	}

	static final IdentityHashMap<Object, Object> handled = new IdentityHashMap<Object, Object>();

	/** Answers the dialog on show: folder chooser, unit picker (comma list), date questions; messages get OK. */
	static void answer(List<String> answers) {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing() || handled.put(w, w) != null)
				continue;
			JFileChooser chooser = child(w, JFileChooser.class);
			JOptionPane pane = child(w, JOptionPane.class);
			if (chooser != null) {
				chooser.setSelectedFile(new File(answers.remove(0)));
				chooser.approveSelection();
			} else if (w instanceof MultiSelectDialog) {
				JList list = child(w, JList.class);
				for (String unit : answers.remove(0).split(",")) {
					list.setSelectedValue(unit, false);
					button(w, "Add").doClick();
				}
				button(w, "OK").doClick();
			} else if (pane != null && pane.getWantsInput()) {
				pane.setInputValue(answers.remove(0));
				pane.setValue(JOptionPane.OK_OPTION);
			} else if (pane != null) {
				System.out.println("DIALOG: " + pane.getMessage());
				pane.setValue(JOptionPane.OK_OPTION);
			}
		}
	}

	static AbstractButton button(Container c, String text) {
		for (Component b : all(c))
			if (b instanceof AbstractButton && text.equals(((AbstractButton)b).getText()))
				return (AbstractButton)b;
		throw new AssertionError("no button " + text);
	}

	@SuppressWarnings("unchecked")
	static <T> T child(Container c, Class<T> type) {
		for (Component b : all(c))
			if (type.isInstance(b))
				return (T)b;
		return null;
	}

	static List<Component> all(Container c) {
		List<Component> list = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container)
				list.addAll(all((Container)child));
		}
		return list;
	}
}
