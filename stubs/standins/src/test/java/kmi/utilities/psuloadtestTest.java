package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.PsuStandin;

/**
 * psuloadtest loads an S-record image into the PSU monitor stand-in on a socat pty, each line on
 * the monitor's prompt, then resets it.
 */
public class psuloadtestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An S2 record of the bytes at addr, with its checksum. */
	static String s2(int addr, int... data) {
		int n = data.length + 4, sum = n + (addr >> 16) + (addr >> 8 & 0xff) + (addr & 0xff);
		StringBuilder sb = new StringBuilder(String.format("S2%02X%06X", n, addr));
		for (int d : data) {
			sb.append(String.format("%02X", d));
			sum += d;
		}
		return sb.append(String.format("%02X", ~sum & 0xff)).toString();
	}

	@Test
	public void loadImage() throws Exception {
		File dir = tmp.getRoot();
		Process socat = InstrumentRuns.ptyPair(dir, "psu", "mon");
		final PsuStandin psu = new PsuStandin();
		final File mon = new File(dir, "mon");
		new Thread() {
			public void run() {
				try {
					psu.serve(new FileInputStream(mon), new FileOutputStream(mon));
				} catch (Exception e) {
				}
			}
		}.start();
		File image = new File(dir, "psu.s28");
		FileWriter fw = new FileWriter(image);
		fw.write(s2(0x10000, 1, 2, 3, 4, 5, 6, 7, 8) + "\n" + s2(0x10008, 9, 10, 11, 12) + "\nS804010000FA\n");
		fw.close();
		try {
			String out = new InstrumentRuns(dir, psuloadtest.class, new File(dir, "psu").getPath(), image.getPath())
					.until(" records, OK", 15000);
			assertTrue(out, out.contains("3 records, 12 bytes, 0 bad\r\n>"));
			assertTrue(out, out.contains("RESET\r\nPSU image: 3 records, OK"));
		} finally {
			socat.destroy();
		}
	}
}
