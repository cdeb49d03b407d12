package kmi.smarts.lib;

import java.io.File;
import java.util.Enumeration;

import kmi.smarts.guilib.OASISBuildingDlg;
import kmi.smarts.guilib.OASISGUI;
import kmi.smarts.guilib.OASISWindSensorDlg;
import kmi.smarts.guilib.PGAGUI;
import kmi.smarts.guilib.SOHGUI;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * EXAMPLE of the host's part (stands in for the acquisition program): from the files in the
 * given directory (runtime.cfg, trigger.cfg, panels.cfg, hardware.cfg and the panels' own
 * OASISGUI.cfg, PGAGUI.cfg, SOHGUI.cfg, copied into a fresh home directory) it creates a
 * ThresholdTriggerModule and a module that shows OASISGUI, PGAGUI and SOHGUI, then feeds them one
 * second of generated data per second from two digitizers of three channels, with a burst every
 * 30 s. A triggered output counts an event and is told to the panels as OASIS Trigger and PGA
 * Alarm1GPIO broadcasts, as the recorder's own modules would.
 * <PRE>
 * java -cp "stubs/standins/target/*:stubs/standins/target/lib/*" kmi.smarts.lib.ModulePanelsExample stubs/standins/example
 * </PRE>
 */
public class ModulePanelsExample extends SMARTSModule {
	private static final int SPS = 100;
	private OASISGUI _oasis;
	private PGAGUI _pga;
	private SOHGUI _soh;

	public static void main( String[] args) throws Exception {
		String dir = (args.length > 0) ? args[0] : "stubs/standins/example";
		File home = File.createTempFile("panels", "");
		home.delete();
		home.mkdirs();
		String[] files = new File(dir).list();
		for (int i = 0; i < files.length; i++)
			FileUtil.copy(dir + File.separator + files[i], home + File.separator + files[i]);
		// The panels keep their settings in the user's home directory.
		System.setProperty("user.home", home.getPath());
		String at = home.getPath() + File.separator;

		ConfigFile runtime = new ConfigFile(at + "runtime.cfg");
		runtime.read();
		for (Enumeration e = runtime.getTags(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			RuntimeParams.setParam(key, runtime.getValue(key));
		}
		SMARTSHost.createModule("kmi.smarts.lib.ThresholdTriggerModule", "Trigger", at + "trigger.cfg", at + "hardware.cfg");
		SMARTSHost.createModule("kmi.smarts.lib.ModulePanelsExample", "Panels", at + "panels.cfg", at + "hardware.cfg");
		SMARTSHost.initModules();
		feed();
	}

	protected void onCreate() {
		_oasis = new OASISGUI();
		_pga = new PGAGUI();
		_soh = new SOHGUI(getConfig());
		OASISBuildingDlg building = new OASISBuildingDlg(_oasis);
		_oasis.setBuilding(building);
		building.setVisible(true);
		OASISWindSensorDlg wind = new OASISWindSensorDlg(_oasis);
		_oasis.setWindSensor(wind);
		wind.setVisible(true);
	}

	protected void onInit() {
		// opens OASISGUI's waveform view
		broadcast(command(new String[] { "OASIS", "WFVUPDATE" }));
	}

	protected void onArrival( String source, SMARTSData data) {
		if (source.equals("Trigger")) {
			boolean on = SDManipulator.isTriggered(data);
			if (on) {
				ConfigFile persistent = getPersistentConfig();
				persistent.setValue("EventCount", "" + (persistent.getInt("EventCount", 0) + 1));
				RuntimeParams.setParam("LastEventLocal", new GMTCalendar(data.getStartTime()).toShortString());
				broadcast(command(new String[] { "OASIS", "Trigger", "1", data.getDigitizerId() }));
			}
			broadcast(command(new String[] { "PGA", "Alarm1GPIO", on ? "TRUE" : "FALSE" }));
			return;
		}
		_oasis.arrivals(data);
		_pga.arrivals(data);
		_soh.arrivals(data);
	}

	protected void onBroadcast( Parameters p) {
		_oasis.broadcasts(p);
		_pga.broadcasts(p);
	}

	public String getCategory() {
		return "GUI";
	}

	private static Parameters command( String[] argv) {
		Parameters p = new Parameters();
		p.setValue("Argc", "" + argv.length);
		for (int i = 0; i < argv.length; i++) p.setValue("Argv" + i, argv[i]);
		return p;
	}

	/** One second of data per second, and the counters and health values the kernel keeps. */
	private static void feed() {
		for (int second = 0; !Thread.interrupted(); second++) {
			long now = (System.currentTimeMillis() / 1000) * 1000;
			boolean burst = (second % 30) >= 20 && (second % 30) < 23;
			for (int dig = 1; dig <= 2; dig++) {
				for (int ch = 1; ch <= 3; ch++) {
					int[] s = new int[SPS];
					for (int i = 0; i < SPS; i++) {
						double a = burst ? 20000 / dig : 300;
						s[i] = (int)(a * Math.sin(2 * Math.PI * (ch + dig) * i / SPS) + 50 * (Math.random() - 0.5));
					}
					SMARTSHost.deliver("dig" + dig + "." + ch, new SMARTSData(s, now, SPS, ch, "dig" + dig));
				}
				String battery = Misc.places(12.5 + Math.sin(second / 60.0), 2);
				RuntimeParams.setParam("dig" + dig + ".LocalBattery", battery);
				RuntimeParams.setParam("rb" + dig + ".LocalBattery", battery);
			}
			RuntimeParams.setParam("DataIntegrator.NArrivals", "" + second);
			RuntimeParams.setParam("DataIntegrator.NGroupsPublished", "" + second);
			RuntimeParams.setParam("DataIntegrator.NewestNomTQueued", "" + now);
			Misc.sleep(1000);
		}
	}
}
