import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A Pebble's network settings: read through wwwhelper, saved, and shown again with the saved mode chosen. */
public class NetworkSettingsTest extends WebTestServer {
	@Test
	public void networkModeIsSavedAndShownAgain() throws Exception {
		File config = new File("/var/lib/tomcat/RockConfigs.cfg");
		String before = read(config);
		write(config, before.replace("UnitType=Rockhound", "UnitType=Pebble"));
		try {
			String page = admin.get("/AdminDetails?pageType=netconfig");
			assertTrue(page, page.contains("Network Configuration") && page.contains("name=\"ipselect\""));
			String host = "unit" + System.currentTimeMillis();
			page = admin.get("/ParamSubmit?netconfigupdate=true&ipselect=Disabled&hostname=" + host + "&domain=&ipaddr=&gateway=&mtu=1500"
					+ "&dns1=&dns2=&publicAddr=&pingHost=&eth0speed=auto");
			assertTrue(page, page.contains("NetConfig options submitted"));
			page = admin.get("/AdminDetails?pageType=netconfig");
			assertTrue(page, page.contains("<option value=\"Disabled\"selected>") && page.contains(host));
			assertTrue(read(new File(System.getenv("STANDIN_LOG"))).contains("wwwhelper reboot"));
		} finally {
			write(config, before);
		}
	}

	/** A netconf file that cannot be read gives an error page, not a form of blank settings to submit. */
	@Test
	public void unreadableNetworkSettingsAreReported() throws Exception {
		File config = new File("/var/lib/tomcat/RockConfigs.cfg");
		String before = read(config);
		write(config, before.replace("UnitType=Rockhound", "UnitType=Pebble"));
		File netconf = new File("/run/netconf.tmp");
		netconf.delete();
		netconf.mkdir();
		try {
			String page = admin.get("/AdminDetails?pageType=netconfig");
			assertTrue(page, page.contains("Failed to set/get unit type and netconfig") && !page.contains("name=\"ipselect\""));
		} finally {
			for (File f : netconf.listFiles()) f.delete();	// wwwhelper copies the kept settings into it
			netconf.delete();
			write(config, before);
		}
	}
}
