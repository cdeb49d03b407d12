import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;

import standins.RockStandin;

/** The overview page for each role, the refused login and the full-access takeover. */
public class OverviewTest extends WebTestServer {
	@Test
	public void overviewShowsRockStatusToEachRole() throws Exception {
		int from = rock.commands.size();
		String page = admin.get("/StatusOverview");
		assertEquals(200, admin.status);
		assertTrue(page, page.contains("Rockhound ST01, SN: 1234") && page.contains("[Digitizer, EventRecorder]"));
		assertTrue(page, page.contains("/HardwareConfig") && !page.contains("Limited Access"));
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
		assertTrue(page, page.contains("(Limited Access)") && page.contains("Take Full Access"));
		page = second.get("/FullAccessRequest");
		assertTrue(page, page.contains("/HardwareConfig") && !page.contains("Limited Access"));
		assertTrue(admin.get("/StatusOverview").contains("(Limited Access)"));
		assertFalse(admin.get("/FullAccessRequest").contains("Limited Access"));
	}

	@Test
	public void fullAccessRequestAsTheFirstPageOfASessionLeadsToTheOverview() throws Exception {
		String page = new Client("admin", "adminpw").get("/FullAccessRequest");
		assertTrue(page, page.contains("Take Full Access"));
	}

	@Test
	public void overviewAnswersWhenRockClosesWithoutReply() throws Exception {
		rock.close();
		final ServerSocket mute = whenPortFree(new Callable<ServerSocket>() {
			public ServerSocket call() throws IOException {
				return new ServerSocket(RockStandin.PORT, 50, InetAddress.getByName("127.0.0.1"));
			}
		});
		new Thread(new Runnable() {
			public void run() {	// takes each command, then closes without a reply
				try {
					while (true) {
						Socket s = mute.accept();
						new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.close();
					}
				} catch (IOException e) { }
			}
		}).start();
		try {
			admin.get("/StatusOverview");	// times out after 20 s while the page spins
			assertEquals(200, admin.status);
		} finally {
			mute.close();
			rock = whenPortFree(new Callable<RockStandin>() {
				public RockStandin call() throws IOException { return new RockStandin(rockDir, dataDir); }
			});
			new Thread(rock).start();
		}
	}

	/** Binds the Rock port, waiting up to 5 s for the closed server before to let it go. */
	static <T> T whenPortFree(Callable<T> bind) throws Exception {
		for (int i = 0; ; i++)
			try {
				return bind.call();
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
	}
}
