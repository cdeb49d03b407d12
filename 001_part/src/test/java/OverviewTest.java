import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The overview page for each role, the refused login and the full-access takeover. */
public class OverviewTest {

	@BeforeClass
	public static void start() throws Exception {
		WebTestServer.start();
	}

	@Test
	public void overviewShowsRockStatusToEachRole() throws Exception {
		int from = WebTestServer.rock.commands.size();
		String page = WebTestServer.admin.get("/StatusOverview");
		assertEquals(200, WebTestServer.admin.status);
		assertTrue(page, page.contains("Rockhound ST01, SN: 1234") && page.contains("[Digitizer, EventRecorder]"));
		assertTrue(page, page.contains("/HardwareConfig") && !page.contains("Limited Access"));
		String seen = new WebTestServer.Client("client", "clientpw").get("/StatusOverview");
		assertTrue(seen, seen.contains("[Digitizer, EventRecorder]") && seen.contains("(Limited Access)"));
		assertFalse(seen, seen.contains("/HardwareConfig") || seen.contains("Take Full Access"));
		assertTrue(WebTestServer.commandsSince(from).contains("STATUSOVERVIEW"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		WebTestServer.Client intruder = new WebTestServer.Client("admin", "guess");
		intruder.get("/StatusOverview");
		assertEquals(401, intruder.status);
	}

	@Test
	public void secondAdminTakesFullAccess() throws Exception {
		WebTestServer.Client second = new WebTestServer.Client("admin", "adminpw");
		String page = second.get("/StatusOverview");
		assertTrue(page, page.contains("(Limited Access)") && page.contains("Take Full Access"));
		page = second.get("/FullAccessRequest");
		assertTrue(page, page.contains("/HardwareConfig") && !page.contains("Limited Access"));
		assertTrue(WebTestServer.admin.get("/StatusOverview").contains("(Limited Access)"));
		assertFalse(WebTestServer.admin.get("/FullAccessRequest").contains("Limited Access"));
	}
}
