package standins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * STAND-IN for the recorder's acquisition program ("Rock"), which can't be had here. It listens on
 * 127.0.0.1:9200, the line socket the web front end (001_part) talks to: one command line per
 * connection (SAVEPARAMS and DELETINGFILES bring more lines up to ##END##), answered with
 * StationID=, ProductID=, ProductSSN=, page lines and ##END## (##DONE## after SAVEPARAMS; nothing
 * after the commands the servlets send without reading). Every page is made from the state it keeps:
 * the hardware, system-operation, debug and state-of-health parameters saved, the modules added and
 * removed, the trigger state and events, the sensor relays, and the files under its data folder.
 * It appends each command to SMARTSLog.txt in the rock folder and keeps them in {@link #commands}.
 * Start: java -cp "stubs/standins/target/*" standins.RockStandin ROCKDIR DATADIR
 */
public class RockStandin implements Runnable {
	public static final int PORT = 9200;
	static final String[] KNOWN_MODULES = { "Digitizer", "EventRecorder", "StreamRecorder", "SOHMonitor", "Modem" };
	static final List<String> NO_REPLY = Arrays.asList("NONE", "##NOTHING##", "RESTARTTOMCAT", "MAINTLOGUPDATE",
			"APPLYCHANGES", "PCRESTARTRH");

	public final Vector<String> commands = new Vector<String>();
	final Map<String, Map<String, String>> params = new LinkedHashMap<String, Map<String, String>>();
	final List<String> modules = new ArrayList<String>(Arrays.asList("Digitizer", "EventRecorder"));
	final Map<String, List<String>> subscriptions = new LinkedHashMap<String, List<String>>();
	final File rockDir, dataDir;
	boolean triggered, alarm, locked, advanced, testModules;
	int eventCount, totalEvents;
	String lastTriggerTime = "none", lastEventTime = "none", sensorState = "relays 0 controls 0 dac 0", sequence = "none";
	final ServerSocket server;

	public RockStandin(File rockDir, File dataDir) throws IOException {
		this.rockDir = rockDir;
		this.dataDir = dataDir;
		group("SYSOP").put("StationID", "ST01");
		group("SYSOP").put("Network", "SITE");
		group("SYSOP").put("AutoRecord", "true");
		group("HARDWARE").put("dig1.ch1.Gain", "1");
		group("HARDWARE").put("dig1.ch1.SampleRate", "100");
		group("HARDWARE").put("dig1.ch2.Gain", "1");
		group("HARDWARE").put("dig1.ch2.SampleRate", "100");
		group("DEBUG").put("Digitizer.DebugMask", "0");
		group("DEBUG").put("EventRecorder.DebugMask", "0");
		group("SOH").put("TemperatureLimit", "60");
		group("SOH").put("AlarmOnLowBattery", "true");
		server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
	}

	Map<String, String> group(String name) {
		if (!params.containsKey(name))
			params.put(name, new LinkedHashMap<String, String>());
		return params.get(name);
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread(new Runnable() {
					public void run() { serve(s); }
				}).start();
			} catch (IOException e) { }
		}
	}

	public void close() throws IOException { server.close(); }

	void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				List<String> body = new ArrayList<String>();
				if (line.startsWith("SAVEPARAMS=") || line.equals("DELETINGFILES"))
					for (String l = in.readLine(); l != null && !l.equals("##END##"); l = in.readLine())
						body.add(l);
				String reply = handle(line, body);
				if (reply != null) out.print(reply);
				out.flush();
			}
			s.close();
		} catch (IOException e) { }
	}

	/** Returns the reply to one command, null where the servlets read none; then records the command. */
	synchronized String handle(String cmd, List<String> body) {
		log(cmd);
		String reply;
		try {
			reply = answer(cmd, body);
		} catch (RuntimeException e) {	// a command it can't read still gets a whole reply
			log("cannot read " + cmd + ": " + e);
			reply = "StationID=" + group("SYSOP").get("StationID") + "\n##END##\n";
		}
		commands.add(cmd);
		return reply;
	}

	String answer(String cmd, List<String> body) {
		String[] f = cmd.split("\\|");
		if (cmd.equals("##END##")) return "##END##\n";
		if (NO_REPLY.contains(cmd) || cmd.equals("DELETINGFILES")) return null;
		if (cmd.startsWith("SAVEPARAMS=")) {
			String g = cmd.split("=")[1];
			for (String p : body) {
				int eq = p.indexOf('=');
				if (eq > 0) group(g).put(p.substring(0, eq), p.substring(eq + 1));
			}
			return g.equals("DEBUG") ? null : "##DONE##\n";
		}
		if (cmd.startsWith("TRIGGERSUBMIT:")) { trigger(cmd.split(":", 3)); return null; }
		if (cmd.startsWith("TOGGLES|")) { testModules = f[1].equals("TRUE"); advanced = f[2].equals("TRUE"); return null; }
		if (f[0].equals("SENSORCONTROL") && cmd.contains("|RELAYSET|")) {
			sensorState = "relays " + f[f.length - 3] + " controls " + f[f.length - 2] + " dac " + f[f.length - 1];
			return null;
		}
		if (f[0].equals("SENSORCONTROL") && cmd.contains("|SEQUENCESUBMIT|")) {
			sequence = cmd.substring(cmd.indexOf("|SEQUENCESUBMIT|") + 16);
			return null;
		}
		StringBuilder page = new StringBuilder();
		// The product name and serial number are fixed here, whatever recorder is meant; only the
		// station ID follows the saved SYSOP group.
		page.append("StationID=" + group("SYSOP").get("StationID") + "\nProductID=Rockhound\nProductSSN=1234\n");
		page.append(page(f, cmd));
		return page + "##END##\n";
	}

	String page(String[] f, String cmd) {
		String c = f[0];
		if (c.startsWith("STATUSOVERVIEW"))
			return "Triggered=" + triggered + "\nEventCount=" + eventCount + "\nTotalEvents=" + totalEvents
					+ "\nLastTriggerTime=" + lastTriggerTime + "\nLastEventTime=" + lastEventTime + "\nAlarm=" + alarm
					+ "\n<table class=\"tftable\"><tr><td>Station</td><td>" + group("SYSOP").get("StationID")
					+ "</td></tr><tr><td>Modules</td><td>" + modules + "</td></tr><tr><td>Events</td><td>" + eventCount
					+ "</td></tr><tr><td>Triggered</td><td>" + triggered + "</td></tr><tr><td>Alarm</td><td>" + alarm
					+ "</td></tr></table>\n";
		if (c.equals("SOHPAGE") || c.equals("UPDATESOH")) {
			if (c.equals("UPDATESOH"))
				for (String kv : f[3].split("&")) {
					int eq = kv.indexOf('=');
					if (eq > 0 && group("SOH").containsKey(kv.substring(0, eq))) group("SOH").put(kv.substring(0, eq), kv.substring(eq + 1));
				}
			StringBuilder b = new StringBuilder("<form action=\"/SOHPageUpdate\" method=\"get\"><table class=\"tftable\">");
			for (Map.Entry<String, String> e : group("SOH").entrySet()) {
				boolean flag = e.getValue().equals("true") || e.getValue().equals("false");
				b.append("<tr><td>" + e.getKey() + "</td><td>" + (flag ? "<input type=\"checkbox\" name=\"" + e.getKey() + "\""
						+ (e.getValue().equals("true") ? " checked" : "") + "><input type=\"hidden\" name=\"" + e.getKey() + "_chkbox\" value=\"1\">"
						: "<input name=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\">") + "</td></tr>");
			}
			return b + "</table><input type=\"submit\" value=\"Update\"></form>\n";
		}
		if (c.equals("TRIGGERINGSENSORS"))
			return "<p>Triggered: " + triggered + ", events: " + eventCount + " of " + totalEvents + ", last trigger: "
					+ lastTriggerTime + ", alarm: " + alarm + ", sensors locked: " + locked + "</p><p>"
					+ link("doft", "Functional test") + link("dosrt", "Sensor response test") + link("dokb", "Trigger")
					+ link("doclrevt", "Clear events") + link("doclrala", "Clear alarm") + link("dolock", "Lock sensors")
					+ link("dounlock", "Unlock sensors") + link("domassctr", "Center masses") + "</p>\n";
		if (c.equals("CONFIG.HARDWARE")) return rows("HARDWARE", "hardware_");
		if (c.startsWith("CONFIG.SYSOP")) return rows("SYSOP", "");
		if (c.equals("CONFIG.DEBUG")) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, String> e : group("DEBUG").entrySet())
				b.append(e.getKey().split("\\.")[0] + "|" + e.getKey() + "|" + e.getValue() + "|debug output bits\n");
			return b.toString();
		}
		if (c.startsWith("RECORDEDFILES:")) return files(Integer.parseInt(c.substring(14)));
		if (c.equals("FILEVIEWER")) {
			StringBuilder b = new StringBuilder("<ul>");
			for (File file : dataFiles())
				b.append("<li><a href=\"/DownloadFile?paramType=downloadfile:" + file.getPath() + "\">" + file.getName() + "</a> "
						+ file.length() + " bytes</li>");
			return b + "</ul>\n";
		}
		if (c.equals("CHANNELSUMMARY") || c.equals("WAVEFORMVIEWER")) return channels(c.equals("WAVEFORMVIEWER"), f);
		if (c.equals("SITESUMMARY"))
			return "<table class=\"tftable\"><tr><td>Station</td><td>" + group("SYSOP").get("StationID") + "</td></tr><tr><td>Network</td><td>"
					+ group("SYSOP").get("Network") + "</td></tr><tr><td>Recording</td><td>" + group("SYSOP").get("AutoRecord")
					+ "</td></tr></table>\n";
		if (c.equals("LAYOUTWIZARD") || c.equals("LAYOUTDISPLAY") || c.equals("LAYOUTDIFFS")) {
			StringBuilder b = new StringBuilder(c.equals("LAYOUTDISPLAY") ? "<map name=\"layout\"><area href=\"/SystemOperation\"></map>" : "");
			for (String m : modules)
				b.append(c.equals("LAYOUTDISPLAY") ? "<IMG src=\"/Alert.png\" alt=\"" + m + "\">" : "<p>" + m
						+ (subscriptions.containsKey(m) ? " reads " + subscriptions.get(m) : "") + "</p>");
			return b + "\n";
		}
		if (c.equals("ADMINDETAILS") || c.equals("TOGGLESSTATUS"))
			return "ADVANCED=" + (advanced ? "TRUE" : "FALSE") + "\nTEST=" + (testModules ? "TRUE" : "FALSE") + "\n";
		if (c.startsWith("LOGS:docs")) {
			StringBuilder b = new StringBuilder("<form action=\"/DeleteFiles\" method=\"get\"><input type=\"hidden\" name=\"docspage\" value=\"true\">");
			File[] docs = new File(rockDir, "docs").listFiles();
			for (int i = 0; docs != null && i < docs.length; i++)
				b.append("<input type=\"checkbox\" name=\"selectfile" + i + "\" value=\"" + docs[i].getPath() + "\">"
						+ "<a href=\"/Rockhound/docs/" + docs[i].getName() + "\">" + docs[i].getName() + "</a><br>");
			return b + "<input type=\"submit\" value=\"Delete\"></form>\n";
		}
		if (c.equals("SENSORCONTROL"))
			return "<p>Group " + (f.length > 1 ? f[1] : "1") + ": " + sensorState + ", last sequence: " + sequence + "</p>"
					+ "<form action=\"/SensorControl\" method=\"get\"><input type=\"hidden\" name=\"group\" value=\"1\">"
					+ "<input type=\"checkbox\" name=\"relay1\">Relay 1<input type=\"checkbox\" name=\"ctrl1\">Control 1"
					+ "<input name=\"dacvalue\"><input type=\"submit\" name=\"relaysubmit\" value=\"Submit\"></form>\n";
		if (c.startsWith("mod") || c.startsWith("AddModule") || c.startsWith("RemoveModule") || c.startsWith("ReplaceModule"))
			return modules(cmd.split(":"));
		if (c.equals("FILEUPLOAD"))
			return "<form action=\"/UploadFile\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"type\" value=\"firmware\">"
					+ "<input type=\"file\" name=\"file1\"><input type=\"submit\" value=\"Upload\"></form>\n";
		if (c.equals("VALIDATE")) return "<p>Configuration valid: " + modules.contains("Digitizer") + "</p>\n";
		return "";
	}

	void trigger(String[] t) {
		String now = new Date().toString();
		String type = t[1];
		// A functional test, sensor response test or keyboard trigger each just counts an event
		// and writes a one-line text file, such as event3.evt holding the type and trigger time,
		// into the data folder; no waveform is recorded.
		if (type.equals("doft") || type.equals("dosrt") || type.equals("dokb")) {
			triggered = true;
			eventCount++;
			totalEvents++;
			lastTriggerTime = type.equals("dokb") && t.length > 2 ? t[2] : now;
			lastEventTime = now;
			if (dataDir.isDirectory()) {
				try {
					FileWriter w = new FileWriter(new File(dataDir, "event" + totalEvents + ".evt"));
					w.write(type + " " + lastTriggerTime + "\n");
					w.close();
				} catch (IOException e) { }
			}
		} else if (type.equals("doclrevt")) { eventCount = 0; triggered = false; }
		else if (type.equals("doclrala")) alarm = false;
		else if (type.equals("dolock")) locked = true;
		else if (type.equals("dounlock")) locked = false;
	}

	static String link(String type, String text) {
		return "<a href=\"/TriggerSensor?type=" + type + "\">" + text + "</a> ";
	}

	String rows(String g, String prefix) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : group(g).entrySet())
			b.append("<tr><td>" + e.getKey() + "</td><td><input name=\"mod1:" + prefix + e.getKey() + "\" value=\"" + e.getValue()
					+ "\"></td><td></td></tr>\n");
		return b.toString();
	}

	List<File> dataFiles() {
		List<File> list = new ArrayList<File>();
		File[] all = dataDir.listFiles();
		if (all != null) list.addAll(Arrays.asList(all));
		java.util.Collections.sort(list);
		return list;
	}

	String files(int pageNo) {
		List<File> list = dataFiles();
		StringBuilder b = new StringBuilder("<p>" + list.size() + " files</p>");
		for (int i = (pageNo - 1) * 10; i >= 0 && i < list.size() && i < pageNo * 10; i++)
			b.append("<input type=\"checkbox\" name=\"selectfile" + i + "\" value=\"" + list.get(i).getPath() + "\">"
					+ "<a href=\"/DownloadFile?paramType=downloadfile:" + list.get(i).getPath() + "\">" + list.get(i).getName() + "</a><br>");
		if (list.size() > pageNo * 10) b.append("<a href=\"/RecordedFiles?page=" + (pageNo + 1) + "\">Next</a>");
		return b + "<input type=\"submit\" value=\"Delete\">\n";
	}

	String channels(boolean viewer, String[] f) {
		StringBuilder b = new StringBuilder(viewer ? "<form action=\"/WaveFormViewer\" method=\"get\"><input type=\"hidden\" name=\"SetupForm\" value=\"1\">" : "<table class=\"tftable\">");
		for (Map.Entry<String, String> e : group("HARDWARE").entrySet()) {
			if (!e.getKey().endsWith(".SampleRate")) continue;
			String ch = e.getKey().substring(0, e.getKey().length() - 11);
			String id = ch.replace(".", "");
			b.append(viewer ? "<input type=\"checkbox\" name=\"" + id + "\" checked>" + ch + "<input type=\"hidden\" name=\"" + id + "_id\" value=\"" + ch + "\">"
					: "<tr><td>" + ch + "</td><td>" + e.getValue() + " sps</td><td>gain " + group("HARDWARE").get(ch + ".Gain") + "</td></tr>");
		}
		// When viewer settings are given (other than MOBILEMODE), the page only repeats them back
		// and the channel form built above is dropped; no waveform data is produced.
		if (viewer && f.length > 2 && !f[2].equals("MOBILEMODE")) return "<p>Viewer settings: " + f[2] + "</p>\n";
		return b + (viewer ? "<input name=\"columns\" value=\"2\"><input type=\"submit\" value=\"View\"></form>\n" : "</table>\n");
	}

	String modules(String[] m) {
		if (m[0].equals("AddModule")) {
			int n = Integer.parseInt(m[1]);
			if (n < 0 || n >= KNOWN_MODULES.length || modules.contains(KNOWN_MODULES[n])) return "modEditSuccess=FALSE\n";
			List<String> reads = new ArrayList<String>();
			for (int i = 2; i < m.length; i++) reads.add(modules.get(Integer.parseInt(m[i])));
			modules.add(KNOWN_MODULES[n]);
			subscriptions.put(KNOWN_MODULES[n], reads);
			return "modEditSuccess=TRUE\n";
		}
		if (m[0].equals("RemoveModule") || (m[0].equals("ReplaceModule") && m.length > 2)) {
			int n = Integer.parseInt(m[1]);
			if (n < 0 || n >= modules.size()) return "modEditSuccess=FALSE\n";
			for (List<String> reads : subscriptions.values())
				if (reads.contains(modules.get(n))) return "modRemoveSubscribers=TRUE\n";
			subscriptions.remove(modules.get(n));
			if (m.length > 2) modules.set(n, KNOWN_MODULES[Integer.parseInt(m[2])]);
			else modules.remove(n);
			return "modEditSuccess=TRUE\n";
		}
		String type = m[0].equals("ReplaceModule") ? "modREPReq" : m[0];
		StringBuilder b = new StringBuilder("<input type=\"hidden\" name=\"modReqType\" value=\"" + type + "\">");
		boolean current = type.equals("modREMReq") || (type.equals("modREPReq") && m.length == 1);
		for (int i = 0; i < (current ? modules.size() : KNOWN_MODULES.length); i++) {
			String name = current ? modules.get(i) : KNOWN_MODULES[i];
			if (!current && modules.contains(name)) continue;
			String button = type.equals("modADDReq") ? "addMod:" + i : type.equals("modREMReq") ? "removeMod:" + i
					: type.equals("modADDReqSUB") ? null : current ? "replaceMod:" + i : "repModChoose:" + m[1] + ":" + i;
			b.append("<tr><td>" + name + "</td><td>" + (subscriptions.containsKey(name) ? "reads " + subscriptions.get(name) : "") + "</td><td>"
					+ (button == null ? "<input type=\"radio\" name=\"sourceModule\" value=\"" + i + "\">"
							: "<input type=\"submit\" name=\"" + button + "\" value=\"" + name + "\">") + "</td></tr>");
		}
		if (type.equals("modADDReqSUB")) {
			for (int i = 0; i < modules.size(); i++)
				b.append("<tr><td>" + modules.get(i) + "</td><td>subscribe</td><td><input type=\"checkbox\" name=\"SUBS_" + i + "\"></td></tr>");
			b.append("<tr><td colspan=\"3\"><input type=\"submit\" value=\"Add\"></td></tr>");
		}
		return b + "\n";
	}

	void log(String line) {
		System.out.println("Rock stand-in: " + line);
		try {
			FileWriter w = new FileWriter(new File(rockDir, "SMARTSLog.txt"), true);
			w.write(new Date() + " " + line + "\n");
			w.close();
		} catch (IOException e) { }
	}

	public static void main(String[] args) throws IOException {
		new RockStandin(new File(args[0]), new File(args[1])).run();
	}
}
