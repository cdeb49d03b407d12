/*
 * Builds in a temporary folder the config index, the test config, a stations list, a unit's
 * station.ini and a viewer config tree. It then runs Q330SPlusATE through DialogAnswers with the
 * answers 1234 and 6. The checks read back the rewritten hardware, front-end module and transient
 * configs, and the log that the copied winrun.bat writes when started. The helpers write a file
 * after creating its folders, and load a ConfigFile.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/**
 * Q330SPlusATE points the viewer (RHDir of the Q330Test.cfg named in ~/Q330CfgDB.cfg) at the asked
 * Q330S+: its address and serial from Units/TAG/station.ini go into config/hardware.cfg, the channel
 * layout into the front end's module config, and ~/rclaunch.bat starts winrun.bat (the stand-in).
 */
public class Q330SPlusATETest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are created first because the config tree is several levels deep.
	 */
	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void setsUpTheViewerForASixChannelUnit() throws Exception {
		File d = tmp.getRoot();
		// Both paths end in a slash because the lines below join them to subpaths by plain
		// concatenation.
		String q330 = d + "/q330/", rh = d + "/rh/";
		write(new File(d, "Q330CfgDB.cfg"), "Q330CfgDB=" + d + "/Q330Test.cfg\n");
		write(new File(d, "Q330Test.cfg"), "Q330Dir=" + q330 + "\nQ330Progs=" + q330 + "Programs/\nRHDir=" + rh + "\n");
		// Two sections, so the program must pick 1234 by name and follow its dir line to the
		// unit's station.ini.
		write(new File(q330, "Programs/stations.ini"), "[1200]\ndir=x\n[1234]\ndesc=\ndir=" + q330 + "Units/1234/\n");
		write(new File(q330, "Units/1234/station.ini"), "q330eth=127.0.0.9\nq330sn=0100000A1234ABCD\n");
		// Starts with six channels and ch12 named X. Answering 6 must raise NChannels to 12 and
		// make channel 12 C12.
		write(new File(rh, "config/hardware.cfg"), "dig1.Name=1200\nNChannels=6\ndig1.ch12.Id=X\n");
		write(new File(rh, "config/transient.cfg"), "TestsActive=true\nDoTests=all\nDontTests=none\n");
		// VCh9=old must be replaced and NPhysicalChannels raised from 3 to 6.
		write(new File(rh, "config/modules/_dig1_1_Q330FrontEnd.cfg"), "VCh9=old\nNPhysicalChannels=3\n");
		write(new File(rh, "config/modules/DataIntegrator.cfg"), "Sources=dig1\n");
		// COPY_ATTRIBUTES keeps the execute permission so the script can be launched.
		Files.copy(new File(LicenseCheckTest.onPath("winrun.bat")).toPath(), new File(rh, "winrun.bat").toPath(), StandardCopyOption.COPY_ATTRIBUTES);

		// Answers in order: unit tag 1234, then six channels.
		String out = DialogAnswers.run(d, "kmi.utilities.Q330SPlusATE", new String[] { "1234", "6" });

		ConfigFile hw = read(rh + "config/hardware.cfg");
		assertEquals(out, "1234", hw.getValue("dig1.Name"));
		assertEquals("0100000A1234ABCD", hw.getValue("dig1.SerialNo"));
		assertEquals("127.0.0.9", hw.getValue("dig1.Host"));
		assertEquals("12", hw.getValue("NChannels"));
		assertEquals("C12", hw.getValue("dig1.ch12.Id"));
		assertEquals("8388608", hw.getValue("dig1.ch1.FullScaleADCCounts"));
		ConfigFile fe = read(rh + "config/modules/_dig1_1_Q330FrontEnd.cfg");
		assertEquals("6", fe.getValue("NPhysicalChannels"));
		assertEquals("12", fe.getValue("NDigitizerChannels"));
		// Virtual channels 1 to 6 are physical channels at 100 sps and 7 to 12 the same channels
		// at 1000 sps, so VCh9 is ch3 1000sps.
		assertEquals("ch1 100sps", fe.getValue("VCh1"));
		assertEquals("ch6 100sps", fe.getValue("VCh6"));
		assertEquals("ch1 1000sps", fe.getValue("VCh7"));
		assertEquals("ch3 1000sps", fe.getValue("VCh9"));
		ConfigFile tr = read(rh + "config/transient.cfg");
		// Tests are switched off, DoTests is removed and the front end's failed-lives count is
		// reset to 0.
		assertEquals("false", tr.getValue("TestsActive"));
		assertEquals("0", tr.getValue("_dig1_1_Q330FrontEnd.PastFailedLives"));
		assertNull(tr.getValue("DoTests"));
		// winrun.bat logs its arguments, and the exact text shows it was started with dig1's new
		// host.
		assertEquals("dig1 Host 127.0.0.9\n", new String(Files.readAllBytes(new File(rh, "winrun.log").toPath())));
	}

	/**
	 * Loads a config file fully before the caller reads values from it.
	 */
	static ConfigFile read(String name) throws Exception {
		ConfigFile c = new ConfigFile(name);
		c.read();
		return c;
	}
}
