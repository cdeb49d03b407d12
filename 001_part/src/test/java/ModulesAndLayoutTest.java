/*
 * Adds and removes modules through ModuleAddRemove, using field names that carry a module index.
 * It then checks the replies, rock.commands and the overview. It also checks that a module with
 * subscribers is refused removal, and that the layout wizard and display list the modules.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Modules added and removed, with subscriptions, and the layout wizard and display that show them. */
public class ModulesAndLayoutTest extends WebTestServer {
	@Test
	public void moduleIsAddedAndRemoved() throws Exception {
		String page = admin.get("/ModuleAddRemove?modReqType=modADDReq");
		// The offered add field carries index 2 for StreamRecorder, and the same name is sent back
		// to add it.
		assertTrue(page, page.contains("name=\"addMod:2\" value=\"StreamRecorder\""));
		String done = admin.get("/ModuleAddRemove?modReqType=modADDReq&addMod:2=StreamRecorder");
		assertTrue(done, done.contains("Module edit succeeded"));
		page = admin.get("/ModuleAddRemove?modReqType=modREMReq");
		assertTrue(page, page.contains("name=\"removeMod:2\" value=\"StreamRecorder\""));
		admin.get("/ModuleAddRemove?modReqType=modREMReq&removeMod:2=StreamRecorder");
		assertFalse(admin.get("/StatusOverview").contains("StreamRecorder"));
	}

	@Test
	public void subscribedModuleIsKeptFromRemoval() throws Exception {
		String page = admin.get("/ModuleAddRemove?modReqType=modADDReqSUB");
		assertTrue(page, page.contains("name=\"sourceModule\" value=\"3\"") && page.contains("name=\"SUBS_0\""));
		// SUBS_0=on subscribes the new module to source module 3, and the command AddModule:3:0
		// shows it. The reply refreshes back to the add page.
		String done = admin.get("/ModuleAddRemove?modReqType=modADDReqSUB&sourceModule=3&SUBS_0=on");
		assertTrue(rock.commands.contains("AddModule:3:0"));
		assertTrue(done, done.contains("Module edit succeeded") && done.contains("url=ModuleAddRemove?modReqType=modADDReq\""));
		// Digitizer at index 0 now has a subscriber, so its removal must be refused.
		done = admin.get("/ModuleAddRemove?modReqType=modREMReq&removeMod:0=Digitizer");
		assertTrue(done, done.contains("Selected module has subscribers"));
		// The module at index 2 is removed again; the reply is not checked.
		admin.get("/ModuleAddRemove?modReqType=modREMReq&removeMod:2=SOHMonitor");
	}

	@Test
	public void layoutWizardAndDisplayShowTheModules() throws Exception {
		String page = admin.get("/LayoutWizard");
		assertTrue(page, page.contains("Layout Wizard") && page.contains("<p>EventRecorder</p>"));
		page = admin.get("/LayoutDisplay");
		// The display must link the module to /SystemOperation and contain no image map.
		assertTrue(page, page.contains("alt=\"EventRecorder\"") && page.contains("/SystemOperation") && !page.contains("<map"));
	}
}
