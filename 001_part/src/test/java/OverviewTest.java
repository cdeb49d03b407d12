/*
 * Checks what the overview shows the full-access admin and a client, that a wrong password gets
 * 401, and how full access passes between two admin sessions. It also checks that the overview
 * still answers when the rock closes without a reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The overview page for each role, the refused login and the full-access takeover. */
public class OverviewTest extends WebTestServer {
	@Test
	public void overviewShowsRockStatusToEachRole() throws Exception {
		// Noting the list size first lets commandsSince(from) hold only the commands sent during
		// this test.
		int from = rock.commands.size();
		String page = admin.get("/StatusOverview");
		assertEquals(200, admin.status);
		assertTrue(page, page.contains("Rockhound ST01, SN: 1234") && page.contains("[Digitizer, EventRecorder]"));
		assertTrue(page, page.contains("/HardwareConfig") && !page.contains("Limited Access"));
		// The client sees the same module list but is marked limited, with neither the editor
		// links nor the takeover offer.
		String seen = new Client("client", "clientpw").get("/StatusOverview");
		assertTrue(seen, seen.contains("[Digitizer, EventRecorder]") && seen.contains("(Limited Access)"));
		assertFalse(seen, seen.contains("/HardwareConfig") || seen.contains("Take Full Access"));
		assertTrue(commandsSince(from).contains("STATUSOVERVIEW"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Client intruder = new Client("admin", "guess");
		intruder.get("/StatusOverview");
		assertEquals(401, intruder.status);
	}

	@Test
	public void secondAdminTakesFullAccess() throws Exception {
		Client second = new Client("admin", "adminpw");
		String page = second.get("/StatusOverview");
		// A second admin session starts limited while the first holds full access.
		// FullAccessRequest moves full access to the second, leaving the first limited until it
		// asks again.
		assertTrue(page, page.contains("(Limited Access)") && page.contains("Take Full Access"));
		page = second.get("/FullAccessRequest");
		assertTrue(page, page.contains("/HardwareConfig") && !page.contains("Limited Access"));
		assertTrue(admin.get("/StatusOverview").contains("(Limited Access)"));
		assertFalse(admin.get("/FullAccessRequest").contains("Limited Access"));
	}

	@Test
	public void fullAccessRequestAsTheFirstPageOfASessionLeadsToTheOverview() throws Exception {
		// A session whose first request is the takeover still ends on a page with the takeover
		// offer.
		String page = new Client("admin", "adminpw").get("/FullAccessRequest");
		assertTrue(page, page.contains("Take Full Access"));
	}

	@Test
	public void overviewAnswersWhenRockClosesWithoutReply() throws Exception {
		// Only the status is checked: the overview must answer 200 even when the rock sends
		// nothing.
		getWhileRockHangsUp("/StatusOverview");
		assertEquals(200, admin.status);
	}
}
