package kmi.utilities;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

/**
 * Runs one of the instrument programs in a child JVM (they end with System.exit, loop forever or
 * name fixed relative paths) in a given working folder, and collects what it prints.
 */
public class InstrumentRuns {
	final Process process;
	private final StringBuffer _out = new StringBuffer();

	public InstrumentRuns(File dir, Class<?> program, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), program.getName()));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		new Thread() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (int c; (c = r.read()) >= 0; )
						_out.append((char)c);
				} catch (IOException e) {
				}
			}
		}.start();
	}

	/** Types text on the program's standard input (left open). */
	public void type(String s) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write(s.getBytes());
		in.flush();
	}

	/** What the program printed once it holds text, or ended, or after ms. */
	public String waitFor(String text, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (_out.indexOf(text) < 0 && System.currentTimeMillis() < end && isAlive())
			Thread.sleep(50);
		if (!isAlive())
			Thread.sleep(100);
		return _out.toString();
	}

	/** The same, and the program is stopped. */
	public String until(String text, long ms) throws Exception {
		String out = waitFor(text, ms);
		process.destroy();
		return out;
	}

	private boolean isAlive() {
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	private static Process _socat;

	/** socat joining two addresses (a pty and a TCP port, say), run in dir; stopSocat ends it. */
	public static Process socat(File dir, String a, String b) throws Exception {
		_socat = new ProcessBuilder("socat", a, b).redirectErrorStream(true)
				.redirectOutput(new File(dir, "socat.log")).start();
		return _socat;
	}

	public static void stopSocat() {
		_socat.destroy();
	}

	/** A name for a pty link in dir: its own last name part, as gnu.io locks a port by that. */
	public static File ptyName(File dir, String name) {
		return new File(dir, name + (dir.getName().hashCode() & 0xffff));
	}

	/**
	 * A socat pty pair linked at ptyName(dir, a) and ptyName(dir, b) (keep dir short: gnu.io
	 * aborts on long paths); destroy the process to end it.
	 */
	public static Process ptyPair(File dir, String a, String b) throws Exception {
		File pa = ptyName(dir, a), pb = ptyName(dir, b);
		Process p = socat(dir, "pty,raw,echo=0,link=" + pa, "pty,raw,echo=0,link=" + pb);
		for (int i = 0; i < 100 && !(pa.exists() && pb.exists()); i++)
			Thread.sleep(50);
		return p;
	}

	/**
	 * From now on, answers each dialog the program shows at once: Yes or OK (GUI.info, GUI.error,
	 * GUI.getYesNo, GUI.getChoice's first choice), else closes it; a ProgressMonitor's is left, as
	 * closing it cancels.
	 */
	public static void closeDialogs() {
		Thread t = new Thread() {
			public void run() {
				for (;;) {
					try {
						Thread.sleep(100);
						EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								for (Window w : Window.getWindows())
									if (w instanceof JDialog && w.isVisible() && !((JDialog)w).getTitle().equals(UIManager.getString("ProgressMonitor.progressText"))) {
										AbstractButton b = FSS_RelaysTest.button((JDialog)w, UIManager.getString("OptionPane.yesButtonText"));
										if (b == null)
											b = FSS_RelaysTest.button((JDialog)w, UIManager.getString("OptionPane.okButtonText"));
										if (b != null) b.doClick(); else w.dispose();
									}
							}
						});
					} catch (Exception e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Runs the program to its end; what it printed. */
	public static String run(File dir, Class<?> program, String... args) throws Exception {
		return new InstrumentRuns(dir, program, args).until("\u0000", 30000);
	}
}
