/*
 * Checks the channel and site summaries, including a site summary cut short by the rock. It also
 * checks that HelpTips reads UsageTips.txt from the rock folder and shows only the tips meant for
 * this front end.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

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
		String page = getWhileRockHangsUp("/SiteSummary");
		assertTrue(page, page.contains("Site Summary"));
	}

	@Test
	public void helpTipsShowTheFrontEndsTips() throws Exception {
		// Lines are name|front ends|HTML. The semicolon line is skipped and the HTTPConfig-only
		// tip is left out, so Triggers is numbered 1 and Modems 2.
		write(new File(rockDir, "UsageTips.txt"), "; tips\nTriggers|RockFrontEnd|<p>How triggers work</p>\n"
				+ "Setup|HTTPConfig|<p>hidden</p>\nModems|Rock2FrontEnd,RockFrontEnd|<p>Modem wiring</p>\n");
		String page = admin.get("/HelpTips?helptip=2");
		assertTrue(page, page.contains("<option value=\"1\">Triggers</option><option value=\"2\">Modems</option>"));
		assertTrue(page, page.contains("<b>Modems</b>") && page.contains("Modem wiring") && !page.contains("hidden"));
	}

	@Test
	public void helpTipsFormPostsBackAndTipsAfterALineWithMoreFieldsShow() throws Exception {
		// The first line has a fourth field, and the line after it must still be read and numbered
		// 2.
		write(new File(rockDir, "UsageTips.txt"), "Triggers|RockFrontEnd|<p>How triggers work</p>|old\nModems|RockFrontEnd|<p>Modem wiring</p>\n");
		String page = admin.get("/HelpTips?helptip=2");
		assertTrue(page, page.contains("action=\"/HelpTips\"") && page.contains("<b>Modems</b>") && page.contains("Modem wiring"));
	}
}
