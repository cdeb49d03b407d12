/*
 * Drives the parameter editors and checks that their saves reach the rock. Each save test reads an
 * editor page, sends ParamSubmit with SUBMITCLICK=OK, the page's hidden fields and one changed
 * value, then checks rock.commands or the page shown again. The toggle test also checks files in
 * rockDir, and the last test confirms that a client is refused an editor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The hardware, debug and system-operation editors and their saving through ParamSubmit. */
public class ConfigPagesTest extends WebTestServer {
	@Test
	public void hardwareParametersAreSaved() throws Exception {
		String page = admin.get("/HardwareConfig");
		// The page is the assertion message, so a failure shows what was served; the starting
		// value 1 is what the later check for 4 compares against.
		assertTrue(page, page.contains("name=\"mod1:hardware_dig1.ch1.Gain\" value=\"1\"") && page.contains("Apply Changes"));
		// The hidden inputs of the fetched page go before the changed value, so the request
		// carries what the form itself would send.
		admin.get("/ParamSubmit?SUBMITCLICK=OK" + hiddenFields(page) + "&mod1:hardware_dig1.ch1.Gain=4");
		// This is checked at once, while the debug save below waits with awaitCommand for its
		// SAVEPARAMS command.
		assertTrue(rock.commands.contains("SAVEPARAMS=HARDWARE"));
		assertTrue(admin.get("/HardwareConfig").contains("name=\"mod1:hardware_dig1.ch1.Gain\" value=\"4\""));
	}

	@Test
	public void debugMasksAreSaved() throws Exception {
		String page = admin.get("/DebugLevels");
		assertTrue(page, page.contains("NAME=\"mod1:Digitizer.DebugMask\" VALUE=\"0\""));
		admin.get("/ParamSubmit?SUBMITCLICK=OK" + hiddenFields(page) + "&mod1:Digitizer.DebugMask=7");
		awaitCommand("SAVEPARAMS=DEBUG");
		assertTrue(admin.get("/DebugLevels").contains("NAME=\"mod1:Digitizer.DebugMask\" VALUE=\"7\""));
	}

	@Test
	public void systemOperationSettingsAreSaved() throws Exception {
		String page = admin.get("/SystemOperation");
		assertTrue(page, page.contains("name=\"mod1:Network\" value=\"SITE\""));
		String saved = admin.get("/ParamSubmit?SUBMITCLICK=OK" + hiddenFields(page) + "&mod1:Network=NET2");
		assertTrue(saved, saved.contains("Parameter(s) saved"));
		assertTrue(admin.get("/SiteSummary").contains("NET2"));
	}

	@Test
	public void togglesLockTheConfigAndSwitchPowerCycling() throws Exception {
		File hardware = new File(rockDir, "config/hardware.cfg");
		write(new File(rockDir, "config/config.jar"), "current config");
		write(hardware, "PowerCycled=false\n");
		// One request sets both toggles. lockconfig copies config/config.jar to
		// save/locked_config.jar, and powercyclemode sets PowerCycled=true in hardware.cfg and
		// sends PCRESTARTRH. The pcoffbutton request further down sets it back to false.
		admin.get("/ParamSubmit?toggles=TRUE&lockconfig=TRUE&powercyclemode=TRUE");
		assertEquals("current config", read(new File(rockDir, "save/locked_config.jar")));
		assertTrue(read(hardware).contains("PowerCycled=true"));
		awaitCommand("PCRESTARTRH");
		assertTrue(rock.commands.contains("PCRESTARTRH"));
		String page = admin.get("/AdminDetails?pageType=togglestatus");
		assertTrue(page, page.contains("name=\"lockconfig\" value=\"TRUE\"checked"));
		page = admin.get("/ParamSubmit?paramType=pcoffbutton");
		assertTrue(page, page.contains("Power Cycling Mode Disabled"));
		assertTrue(read(hardware).contains("PowerCycled=false"));
	}

	@Test
	public void clientCannotOpenAnEditor() throws Exception {
		Client client = new Client("client", "clientpw");
		client.get("/StatusOverview");
		// The client's session is opened on the overview first; the editor then answers with its
		// refusal text in place of the form.
		String page = client.get("/HardwareConfig");
		assertTrue(page, page.contains("Unauthorized access."));
	}
}
