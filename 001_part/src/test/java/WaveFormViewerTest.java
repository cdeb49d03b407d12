/*
 * Checks the waveform viewer. The setup form is submitted with chosen channels, and the page it
 * writes, WaveFormViewerPage.html under the ROOT webapp, is checked. Then a WebSocket client logs
 * in as admin, connects to /wfviewer, selects a channel and waits for one relayed line.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.Test;

/** The waveform viewer: its setup page, the page it writes, and the /wfviewer WebSocket relay. */
public class WaveFormViewerTest extends WebTestServer {
	@Test
	public void viewerPageIsWrittenForTheChosenChannels() throws Exception {
		String page = admin.get("/WaveFormViewer");
		assertTrue(page, page.contains("name=\"SetupForm\"") && page.contains("name=\"dig1ch1\""));
		// Only dig1ch1 is ticked although both channel ids are sent. The written page therefore
		// selects dig1ch1, has no div for dig1ch2, and carries the server's port for its socket
		// address.
		page = admin.get("/WaveFormViewer?SetupForm=1&dig1ch1=on&dig1ch1_id=dig1.ch1&dig1ch2_id=dig1.ch2&columns=2");
		page = admin.get("/WaveFormViewerPage.html");
		assertTrue(page, page.contains("doSend(\"SelectedChannels:dig1ch1\");") && page.contains("var altPort = \":" + port + "\" +"));
		assertTrue(page, page.contains("\"dig1ch1masterdiv\"") && !page.contains("dig1ch2masterdiv"));
	}

	@Test
	public void viewerPageIsWrittenWithoutAColumnCount() throws Exception {
		// An empty column count must still give a 200 reply naming the page; with one channel, the
		// written page uses width:50%.
		String page = admin.get("/WaveFormViewer?SetupForm=1&dig1ch2=on&dig1ch2_id=dig1.ch2&columns=");
		assertTrue(page, admin.status == 200 && page.contains("WaveFormViewerPage.html"));
		page = read(new File(tomcatDir, "webapps/ROOT/WaveFormViewerPage.html"));
		assertTrue(page, page.contains("\"dig1ch2masterdiv\"") && page.contains("width:50%"));
	}

	@Test
	public void webSocketRelaysTheSelectedChannel() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().build();
		// Tomcat's WebSocket client reads these user properties to answer the server's login
		// challenge with the admin account.
		config.getUserProperties().put("org.apache.tomcat.websocket.WS_AUTHENTICATION_USER_NAME", "admin");
		config.getUserProperties().put("org.apache.tomcat.websocket.WS_AUTHENTICATION_PASSWORD", "adminpw");
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			public void onOpen(Session s, EndpointConfig c) {
				s.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String line) { received.add(line); }
				});
			}
		}, config, URI.create("ws://127.0.0.1:" + port + "/wfviewer"));
		session.getBasicRemote().sendText("SelectedChannels:dig1ch2");
		// Waits up to five seconds for the first line; null means none arrived.
		String line = received.poll(5, TimeUnit.SECONDS);
		session.close();
		// A line is the channel name followed by two integers, the second possibly negative, for
		// example dig1ch2 17 -3.
		assertTrue(line, line != null && line.matches("dig1ch2 \\d+ -?\\d+"));
	}
}
