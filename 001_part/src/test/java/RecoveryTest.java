/*
 * Restores saved configurations into injar/config.jar, once from the recovery page's save points
 * and once from the loading page's user save. It also checks that saving the current configuration
 * writes save/user.jar and serves it for download. The last test runs with the save folder moved
 * away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Restoring a saved configuration from the recovery page and from the loading page. */
public class RecoveryTest extends WebTestServer {
	@Test
	public void recoveryRestoresASavePoint() throws Exception {
		write(new File(rockDir, "save/config_20260101.jar"), "saved config");
		String page = admin.get("/RockRecovery");
		assertTrue(page, page.contains("name=\"savepoint\" value=\"config_20260101.jar\""));
		// The named save point is copied to injar/config.jar, and the page refreshes back to
		// RockRecovery.
		page = admin.get("/RockRecovery?dorecovery=yes&savepoint=config_20260101.jar");
		assertTrue(page, page.contains("url=RockRecovery"));
		assertEquals("saved config", read(new File(rockDir, "injar/config.jar")));
	}

	@Test
	public void loadingPageOffersAndRunsRecovery() throws Exception {
		assertTrue(admin.get("/RockLoading").contains("Connecting to Rockhound..."));
		String page = admin.get("/RockLoading?recovery=true");
		assertTrue(page, page.contains("Rockhound Recovery") && page.contains("name=\"usersave\""));
		write(new File(rockDir, "save/user.jar"), "user config");
		// usersave=OK restores save/user.jar; noconnect=yes is sent along with it.
		admin.get("/RockLoading?dorecovery=yes&usersave=OK&noconnect=yes");
		assertEquals("user config", read(new File(rockDir, "injar/config.jar")));
	}

	@Test
	public void currentConfigIsSavedAndDownloaded() throws Exception {
		write(new File(rockDir, "config/config.jar"), "current config");
		// SAVECURRENTCONFIG copies config/config.jar to save/user.jar, and downloadconfig then
		// returns the same content.
		String page = admin.get("/RockRecovery?dorecovery=yes&SAVECURRENTCONFIG=on");
		assertTrue(page, page.contains("Configuration saved"));
		assertEquals("current config", read(new File(rockDir, "save/user.jar")));
		assertEquals("current config", admin.get("/DownloadFile?paramType=downloadconfig"));
	}

	@Test
	public void loadingPageOffersRecoveryWithoutASaveFolder() throws Exception {
		File save = new File(rockDir, "save"), away = new File(rockDir, "save.away");
		// The save folder is moved aside and put back in finally. The page is checked with no save
		// folder, and later tests find the folder where it was.
		assertTrue(save.renameTo(away));
		try {
			String page = admin.get("/RockLoading?recovery=true");
			assertTrue(page, page.contains("name=\"usersave\""));
		} finally {
			away.renameTo(save);
		}
	}
}
