package kmi.altusfileassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.altus.AltusPacket;
import kmi.tools.LocalCalendar;
import standins.AltusStandin;

/**
 * The file browser's job against the recorder stand-in on 127.0.0.1: AltusIOTask lists a
 * directory, fetches two files (one of several blocks) and deletes one, as the browser's buttons
 * queue it.
 */
public class AltusFileBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listFetchDelete() throws Exception {
		File data = new File(tmp.newFolder("recorder"), "A/DATA");
		data.mkdirs();
		byte[] event = new byte[3000];
		for (int i = 0; i < event.length; i++)
			event[i] = (byte)(i * 7);
		File ev1 = new File(data, "EV001.EVT");
		Files.write(ev1.toPath(), event);
		ev1.setLastModified(AltusPacket.get1970To1980MS() + 1234567000L);
		File ev2 = new File(data, "EV002.EVT");
		Files.write(ev2.toPath(), new byte[] { 1, 2, 3 });

		File store = tmp.newFolder("store");
		File cfg = digitizer(new AltusStandin(data.getParentFile().getParentFile()), "altustest", "StorageDir=" + store.getPath() + "\n");
		DigitizerConnection digitizer = new DigitizerConnection("altustest");
		AltusIOTask task = new AltusIOTask(new JFrame(), digitizer, AltusIOTask.FILEBROWSER_TASK, true);
		try {
			task.start();
			// The browser lists A:\ by itself; the chooser then sends the commands below.
			task.exec("DIR A:\\DATA\\");
			task.exec("GET A:\\DATA\\EV001.EVT A:\\DATA\\EV002.EVT ");
			task.exec("DEL A:\\DATA\\EV002.EVT ");
			File got1 = new File(store, "altustest_EV001.EVT");
			File got2 = new File(store, "altustest_EV002.EVT");
			for (int i = 0; i < 200 && (ev2.exists() || !got2.exists()); i++)
				Thread.sleep(50);
			assertFalse(task.isError());
			assertArrayEquals(event, Files.readAllBytes(got1.toPath()));
			assertEquals(3, got2.length());
			// The local copy takes its time from the listing.
			long listed = AltusPacket.get1970To1980MS() + 1234567000L;
			assertEquals(listed - new LocalCalendar(listed).getTimeZoneOffset(), got1.lastModified());
			assertFalse(ev2.exists());
			assertTrue(ev1.exists());
		} finally {
			task.interrupt();
			digitizer.disconnect();
			cfg.delete();
			cfg.getParentFile().delete();
		}
	}

	/** StorageMethod 4 keeps the recorder's folders; a file in the drive root goes under StorageDir itself. */
	@Test
	public void driveRootFileKeepsFolders() throws Exception {
		File drive = new File(tmp.newFolder("recorder"), "A");
		drive.mkdirs();
		Files.write(new File(drive, "ROOT.EVT").toPath(), new byte[] { 4, 5, 6 });
		File store = tmp.newFolder("store");
		File cfg = digitizer(new AltusStandin(drive.getParentFile()), "altusroot", "StorageDir=" + store.getPath() + "\nStorageMethod=4\n");
		DigitizerConnection digitizer = new DigitizerConnection("altusroot");
		AltusIOTask task = new AltusIOTask(new JFrame(), digitizer, AltusIOTask.FILEBROWSER_TASK, true);
		try {
			task.start();
			task.exec("GET A:\\ROOT.EVT ");
			File got = new File(store, "ROOT.EVT");
			for (int i = 0; i < 200 && got.length() < 3; i++)
				Thread.sleep(50);
			assertEquals(3, got.length());
			assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(got.toPath()));
			assertTrue(task.isAlive());
		} finally {
			task.interrupt();
			digitizer.disconnect();
			cfg.delete();
			cfg.getParentFile().delete();
		}
	}

	/**
	 * Serves the stand-in to the first client on a loopback port and writes digitizers/NAME.cfg
	 * (read by DigitizerConnection from the working folder) to reach it, with the lines more;
	 * returns that file, for the caller to delete.
	 */
	static File digitizer(final AltusStandin standin, String name, String more) throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					server.close();
					standin.serve(s.getInputStream(), s.getOutputStream());
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		File cfg = new File("digitizers", name + ".cfg");
		cfg.getParentFile().mkdirs();
		FileWriter w = new FileWriter(cfg);
		w.write("ConnectionType=TCP\nTCPRemoteHost=127.0.0.1\nTCPRemotePort=" + server.getLocalPort() + "\n" + more);
		w.close();
		return cfg;
	}
}
