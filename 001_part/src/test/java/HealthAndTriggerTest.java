/*
 * Covers the state-of-health page and its update, the triggering page and trigger actions, and
 * sensor control. Requests go through the inherited sessions. Each test then checks the command
 * string the rock received, using awaitCommand where the command may arrive later, and checks the
 * page shown again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** State of health and its update, triggering and sensors, the trigger actions and sensor control. */
public class HealthAndTriggerTest extends WebTestServer {
	@Test
	public void stateOfHealthIsShownAndUpdated() throws Exception {
		String page = admin.get("/SOHPage");
		assertTrue(page, page.contains("State Of Health") && page.contains("name=\"TemperatureLimit\" value=\"60\""));
		page = admin.get("/SOHPageUpdate?TemperatureLimit=70&AlarmOnLowBattery_chkbox=1");
		assertTrue(rock.commands.contains("UPDATESOH|127.0.0.1|true|TemperatureLimit=70&AlarmOnLowBattery=false&"));
		assertTrue(page, page.contains("name=\"TemperatureLimit\" value=\"70\"") && !page.contains(" checked"));
	}

	@Test
	public void triggerActionReachesRockAndShowsOnTheTriggeringPage() throws Exception {
		String page = admin.get("/TriggeringSensors");
		assertTrue(page, page.contains("Triggering &amp; Sensors") && page.contains("/TriggerSensor?type=doft"));
		String done = admin.get("/TriggerSensor?type=dokb&trigtime=2026-01-02T10:00:00");
		assertTrue(done, done.contains("url=TriggeringSensors"));
		awaitCommand("TRIGGERSUBMIT:dokb:2026-01-02T10:00:00");
		assertTrue(admin.get("/TriggeringSensors").contains("last trigger: 2026-01-02T10:00:00"));
	}

	@Test
	public void sensorRelaysControlLinesAndSequenceAreSet() throws Exception {
		// With relay1 and ctrl2 ticked against current values of 0, the awaited command is
		// RELAYSET with relays 8, controls 2 and DAC 5.
		String done = admin.get("/SensorControl?group=1&relaysubmit=Submit&currentrelays=0&relay1=on&currentcontrols=0&ctrl2=on&saveddac=0&dacvalue=5");
		assertTrue(done, done.contains("url=SensorControl?selectedgroup=1"));
		awaitCommand("SENSORCONTROL|1|RELAYSET|8|2|5");
		// A duration of 9 must come out as dur 10, and the empty endfreq adds no field after frq
		// 2.
		admin.get("/SensorControl?group=1&sequencesubmit=Submit&wavetype=sine&seqduration=9&attenuation=3&startfreq=2&endfreq=");
		awaitCommand("SENSORCONTROL|1|SEQUENCESUBMIT|dly 300|wat 0|frq 2|ctn sine|atn 3|dur 10|wat 0|cgo 0");
		String page = admin.get("/SensorControl?selectedgroup=1");
		assertTrue(page, page.contains("relays 8 controls 2 dac 5") && page.contains("dly 300|wat 0|frq 2|ctn sine|atn 3|dur 10"));
	}

	@Test
	public void clientSessionDoesNotMakeLaterVisitorsClients() throws Exception {
		Client client = new Client("client", "clientpw");
		client.get("/StatusOverview");
		assertFalse(client.get("/StateOfHealth").contains("Take Full Access"));
		Client second = new Client("admin", "adminpw");
		second.get("/StatusOverview");
		assertTrue(second.get("/StateOfHealth").contains("Take Full Access"));
	}

	@Test
	public void stateOfHealthAnswersWhenTheHostHangsUp() throws Exception {
		// The page must still answer, and say so, when the rock closes the connection without a
		// reply.
		String page = getWhileRockHangsUp("/SOHPage");
		assertTrue(page, page.contains("No response from host"));
	}
}
