import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import standins.RockStandin;

/** Channel and site summaries, and the help tips read from the rock folder. */
public class SummariesAndHelpTest extends WebTestServer {
	@Test
	public void channelSummaryListsTheChannels() throws Exception {
		String page = admin.get("/ChannelSummary");
		assertTrue(page, page.contains("Channel Summary") && page.contains("<td>dig1.ch2</td><td>100 sps</td>"));
	}

	@Test
	public void siteSummaryShowsTheStation() throws Exception {
		String page = admin.get("/SiteSummary");
		assertTrue(page, page.contains("Site Summary") && page.contains("<td>Station</td><td>ST01</td>"));
	}

	@Test
	public void siteSummaryEndsWhenRockClosesWithoutReplying() throws Exception {
		rock.close();	// in its place a Rock that reads the command and hangs up
		ServerSocket m = null;
		for (int i = 0; m == null; i++)	// the port is free once the stand-in's accept has ended
			try { m = new ServerSocket(RockStandin.PORT, 50, InetAddress.getByName("127.0.0.1")); }
			catch (BindException e) { if (i == 100) throw e; Thread.sleep(50); }
		final ServerSocket mute = m;
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket s = mute.accept();
						new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.close();
					}
				} catch (Exception e) { }
			}
		}).start();
		try {
			String page = admin.get("/SiteSummary");
			assertTrue(page, page.contains("Site Summary"));
		} finally {
			mute.close();
			for (int i = 0; ; i++)
				try { rock = new RockStandin(rockDir, dataDir); break; }
				catch (BindException e) { if (i == 100) throw e; Thread.sleep(50); }
			new Thread(rock).start();
		}
	}

	@Test
	public void helpTipsShowTheFrontEndsTips() throws Exception {
		write(new File(rockDir, "UsageTips.txt"), "; tips\nTriggers|RockFrontEnd|<p>How triggers work</p>\n"
				+ "Setup|HTTPConfig|<p>hidden</p>\nModems|Rock2FrontEnd,RockFrontEnd|<p>Modem wiring</p>\n");
		String page = admin.get("/HelpTips?helptip=2");
		assertTrue(page, page.contains("<option value=\"1\">Triggers</option><option value=\"2\">Modems</option>"));
		assertTrue(page, page.contains("<b>Modems</b>") && page.contains("Modem wiring") && !page.contains("hidden"));
	}

	@Test
	public void helpTipsFormPostsBackAndTipsAfterALineWithMoreFieldsShow() throws Exception {
		write(new File(rockDir, "UsageTips.txt"), "Triggers|RockFrontEnd|<p>How triggers work</p>|old\nModems|RockFrontEnd|<p>Modem wiring</p>\n");
		String page = admin.get("/HelpTips?helptip=2");
		assertTrue(page, page.contains("action=\"/HelpTips\"") && page.contains("<b>Modems</b>") && page.contains("Modem wiring"));
	}
}
