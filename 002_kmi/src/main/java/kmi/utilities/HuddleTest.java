/*
 * Discovers networked units, reconfigures the ones the user selects, and prepares and launches a
 * local test setup for them, all from the constructor, which ends with System.exit. The
 * constructor reads a config file from the user's home directory, lets the user pick a test
 * config, then calls scan2. scan2 starts one FxWorker thread per address; each worker pings its
 * address and records it in _results if a line arrives on WFV_PORT. Each recorded address is then
 * queried on the console port through getDetails, sendPassword and getLine, and sendValidate uses
 * the same port after a config upload. The scan shares _results, _found, _threads and _threadCount
 * between threads, with the counters guarded by _sync.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SCPCom;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

public class HuddleTest
{
	/**
	 * Console port opened by both getDetails and sendValidate for the password login followed by a
	 * single command.
	 */
	static final int RHCONSOLEPORT = 9900;
	
	/**
	 * Filled by FxWorker threads with the address of each host that sent a non-blank line on
	 * WFV_PORT; the constructor takes the first token of each entry as a unit's address.
	 */
	private Vector _results = new Vector();
	private Vector _candidates = new Vector();
	/**
	 * Units the user chose, sorted by numeric tag; position i becomes board dig(i+1) in the
	 * hardware config and row i of the CSV log.
	 */
	private Vector _unitsUsed = new Vector();

	static final int WFV_PORT = 9999;
    /**
     * scan2 stops launching workers while _threadCount is at this limit and polls once a second
     * until one finishes.
     */
    static final int MAX_THREADS = 200;
    /**
     * FX_THREADS, THR_FIRST and THR_LAST are overwritten by scan2; FX_THREADS is the length of
     * _threads, and a THR_LAST above 255 switches the workers to two-octet addressing.
     */
    int FX_THREADS = 255;
    int THR_FIRST = 1;
    int THR_LAST = 254;
    
	private int _found = 0;
    /**
     * Network prefix without its last one or two octets, set by scan2 before any worker starts and
     * read by every worker.
     */
    private String _subnet;

    /**
     * Each worker clears its own slot when it ends; scan2 waits until every slot is null.
     */
    private FxWorker[] _threads;		// Worker threads
    Object _sync = new Object();		// Thread sync object
    int _threadCount;		// Number of concurrent threads
	
	/**
	 * Only _ipaddr is set at construction; getDetails fills the other fields together, and only
	 * when it has seen all the keys it needs.
	 */
	class UnitInfo
	{
		String _ipaddr;
		String _rockType;
		int _chCount;
		String _unitTag;
		String _swVer;
		
		public UnitInfo(String ip) {
			this._ipaddr = ip;
		}
	}
	
	/**
	 * Every failed step prints a message starting with "*" and exits with status 1, so the steps
	 * after it can assume the earlier values are present.
	 */
	public HuddleTest(String[] args)
    {
		Vector lnames;
		File cdir;
		String[] flist;
		String ulist[];
		ConfigFile config;
		String cpath, testcpath;
		String network;
		String rockhoundpath;
		String logpath;
		String ltest;
		String rockType;
		int chCount;
		int maxUnits;
		
		// Load the configuration
		cpath = System.getProperty("user.home") + File.separatorChar + "HuddleTest.cfg";
		config = new ConfigFile(cpath);
		try {
			config.read();
		}
		catch (IOException x) {
			System.err.println("* No HuddleTest.cfg defined");
			System.exit(1);
		}

		// Locate the Common directory and fix up the path if necessary
		cpath = config.getValue("Common");
		if (cpath == null) {
			System.err.println("* No Common cfg file in config");
			System.exit(1);
		}
		// The Common value may name a file, so it is cut back to its last separator, e.g.
		// "C:\cfg\common.cfg" becomes "C:\cfg\"; with no separator past index 0 it stays
		// unchanged.
		if (!cpath.endsWith(File.separator)) {
			int i;
			
			i = cpath.lastIndexOf(File.separator);
			if (i > 0)
				cpath = cpath.substring(0,i+1);
		}
		
		// Read the list of .cfg files
		lnames = new Vector();
		cdir = new File(cpath);
		flist = cdir.list();
		if (flist == null) {
			System.err.println("* Cannot read Common directory " + cpath);
			System.exit(1);
		}
		for (int i=0; i<flist.length; i++) {
			// Only names of the form HuddleTest*.cfg are offered, without the extension, e.g.
			// "HuddleTestA.cfg" becomes "HuddleTestA"; that name later builds both the test config
			// path and the log subdirectory.
			if (flist[i].startsWith("HuddleTest") && flist[i].endsWith(".cfg"))
				lnames.add(flist[i].substring(0, flist[i].indexOf(".cfg")));
		}
		
		// Have the user choose a test
		ulist = new String[lnames.size()];
		for (int i=0; i<lnames.size(); i++)
			ulist[i] = (String) lnames.get(i);
		ltest = GUI.getChoice("Select Test Configuration", "Test Select", ulist, null);
		if (ltest == null) {
			System.err.println("* No test selected");
			System.exit(1);
		}
		
		// Now open the sub-test
		testcpath = cpath + ltest + ".cfg";
		// From here on, every key is read from the chosen test config, not the home-directory one.
		config = new ConfigFile(testcpath);
		try {
			config.read();
		}
		catch (IOException x) {
			System.err.println("* No Common HuddleTest.cfg defined");
			System.exit(1);
		}

		// What network are we on
		network = config.getValue("Network");
		if (network == null) {
			System.err.println("* No Network defined in config");
			System.exit(1);
		}
		
		// Get unit config
		rockType = config.getValue("Type", "basalt");
		chCount = config.getInt("Channels", 4);
		maxUnits = config.getInt("MaxUnits", 6);
		config.getDouble("MinSwVer", 3.8);

		System.out.println("Basalt Huddle Test v1.4");
		System.out.println("");

		// Now start scanning
		try {
			System.out.println("Scanning for units on " + network + "X..."); 
			
			_results.clear();
			// Two command-line arguments, if given, set the scanned address range inside scan2.
			scan2(network, args);
		} 
		catch (Exception exe) {
			exe.printStackTrace();
			System.exit(1);
		}

		// Collect up candidates and check each
		_candidates = new Vector();
		if (_results.size() > 0) {
			for (int n = 0; n < _results.size(); ++n) {
				String line = (String) _results.elementAt(n);
				StringTokenizer st = new StringTokenizer(line);
				if (st.countTokens() > 0) {
					String ip;
					
					ip = st.nextToken();
					_candidates.add(new UnitInfo(ip));
				}
			}
		}
		
		Vector matchUnits = new Vector();
		for (int u=0; u<_candidates.size(); u++) {
			// The percentage is integer arithmetic, e.g. unit 3 of 12 prints 25%; the trailing \r
			// lets the next message overwrite the line.
			System.out.print("Checking units " + ((u * 100) / _candidates.size()) + "%\r");
			
			UnitInfo ui = (UnitInfo) _candidates.get(u);
			// Units that fail the console query are dropped; a match needs the type equal ignoring
			// case and exactly the configured channel count.
			if (getDetails(ui)) {
				if (ui._rockType.equalsIgnoreCase(rockType) && ui._chCount == chCount)
					matchUnits.add(ui);
			}
		}
		
		ulist = new String[matchUnits.size()];
		for (int i=0; i<matchUnits.size(); i++) {
			UnitInfo unit = (UnitInfo) matchUnits.get(i);
			// The dialog shows tags only, so each selection is mapped back by case-insensitive
			// tag; with duplicate tags the first matching unit wins.
			ulist[i] = unit._unitTag;
		}
		
		System.out.println("Selecting units...        ");
		
		StringSelectDialog sel = new StringSelectDialog(null, "Select Units", "Units", ulist, true);
		String[] slist = sel.getSelections();
		if (slist == null)
			System.exit(1);
		
		_unitsUsed = new Vector();
		for (int i=0; i<slist.length; i++) {
			for (int j=0; j<matchUnits.size(); j++) {
				UnitInfo unit = (UnitInfo) matchUnits.get(j);
				if (slist[i].equalsIgnoreCase(unit._unitTag)) {
					_unitsUsed.add(unit);
					break;
				}
			}
		}
		
		// The size limit is checked before any unit is changed.
		if (_unitsUsed.size() > maxUnits) {
			System.err.println("* Too many units selected, max is " + maxUnits);
			System.exit(1);
		}
		
		// Adjacent-swap sort that restarts from the start after every swap, ordering by Misc.atoi
		// of the tag; e.g. tags 12,3,7 become 3,12,7 and then 3,7,12.
		boolean swapMade = true;
		while (swapMade) {
			swapMade = false;
			for (int i=0; i<_unitsUsed.size()-1; i++) {
				int nextI = i + 1;
				UnitInfo left = (UnitInfo) _unitsUsed.get(i);
				UnitInfo right = (UnitInfo) _unitsUsed.get(nextI);
					
				if (Misc.atoi(left._unitTag) > Misc.atoi(right._unitTag)) {
					_unitsUsed.set(i, right);
					_unitsUsed.set(nextI, left);
					swapMade = true;
					break;
				}
			}
		}
		
		if (!GUI.getYesNo("Found and selected " + _unitsUsed.size() + " units. Is this correct?", "Found all?"))
			System.exit(1);
		
		System.out.println("Reconfiguring the units...");
		
		// Send all the valid imager units the config files and request they be restarted
		boolean updated = false;
		// The key is checked before the loop, so a missing UnitConfig stops the run before any
		// unit is touched.
		String unitConfigFile = config.getValue("UnitConfig");
		if (unitConfigFile == null) {
			System.err.println("* Unit configuration file not defined");
			System.exit(1);
		}
		
		for (int i=0; i<_unitsUsed.size(); i++) {
			UnitInfo unit = (UnitInfo) _unitsUsed.get(i);
			int stat;

			updated = true;
            System.out.println("Configuring " + unit._unitTag + "...");
            // Copies the local file over SCPCom to port 22 as root, landing as ftpconfig.jar in
            // the remote injar directory; a non-zero status stops the run, and units already
            // handled stay updated.
            stat = SCPCom.put(
				30,unit._ipaddr,22,"root","UNIT_PASSWORD",
				FileUtil.fixPath(unitConfigFile),"/usr/rock/SMARTSDist/injar",
                "ftpconfig.jar");
            if (stat != 0) {
				System.err.println("* Could not send configuration to unit " + unit._unitTag + ": Failed transfer");
				System.exit(1);
            }
			
			// Now send a "validate" command to tell the imager that we have updated it
			if (sendValidate(unit) == false) {
				System.err.println("* Could not send validation command to unit " + unit._unitTag);
				System.exit(1);
			}
		}
		
		System.out.println("Waiting for units to restart and stabilize...");
		
		// updated becomes true as soon as one unit goes through the loop, so with any units
		// selected LongRestart (default 1200) replaces UnitRestart (default 300).
		int seconds = config.getInt("UnitRestart", 300);
		if (updated) {
			System.out.println("(Software updates needed)");
			seconds = config.getInt("LongRestart", 1200);
		}
			
		// Counts down in 5-second steps, e.g. 1200 seconds is 240 sleeps; a value that is not a
		// multiple of 5 adds one extra step.
		while (seconds > 0) {
			System.out.print("Waiting... " + seconds + "    \r");
			Misc.sleep(5000);					
			seconds -= 5;
		}
		System.out.println("\r\nRestart wait complete");
		
		// Done with configuration - now run Rockhound!
		String logdir = config.getValue("TestLog");
		if (logdir == null) {
			System.err.println("* No test log directory defined in config");
			System.exit(1);
		}
		if (!logdir.endsWith(File.separator))
			logdir += File.separator;
			
		LocalCalendar lc = new LocalCalendar(System.currentTimeMillis());
		
		// The log path is TestLog/<test name>/HuddleTest_<timestamp>.csv; if the directory cannot
		// be created, opening the writer throws and the run ends.
		File ld = new File(logdir + ltest);
		
		ld.mkdirs();
		logpath = logdir + ltest + File.separator + "HuddleTest_" + lc.toFileName() + ".csv";
		
		try {
			BufferedWriter tw = new BufferedWriter(new FileWriter(logpath));
			
			for (int i=0; i<_unitsUsed.size(); i++) {
				UnitInfo unit = (UnitInfo) _unitsUsed.get(i);
				// One CRLF row per unit in sorted order: "<type>-<channels>,<tag>,<address>".
				tw.write(unit._rockType + "-" + unit._chCount + ",");
				tw.write(unit._unitTag + ",");
				tw.write(unit._ipaddr + "\r\n");
			}
			tw.close();
		}
		catch (IOException e) {
			System.err.println("* Log entry:" + e.toString());
			System.exit(1);
		}

		System.out.println("Configuring Rockhound...");
		
		// Set up the base rockhound configuration by copying it to the rockhound dir
		System.out.println("Copying base configuration...");
		rockhoundpath = config.getValue("RockhoundModel");
		if (rockhoundpath == null) {
			System.err.println("* Rockhound model directory not defined");
			System.exit(1);
		}
		if (!(new File(rockhoundpath)).exists()) {
			System.err.println("* Rockhound model directory does not exist");
			System.exit(1);
		}
		if (!rockhoundpath.endsWith(File.separator))
			rockhoundpath += File.separator;
		
		String rhpath = config.getValue("RockhoundDir");
		if (rhpath == null) {
			System.err.println("* Rockhound target directory not defined");
			System.exit(1);
		}
		if (!(new File(rhpath)).exists()) {
			System.err.println("* Rockhound target directory does not exist");
			System.exit(1);
		}
		if (!rhpath.endsWith(File.separator))
			rhpath += File.separator;
		// Files are copied into the config subdirectory of the target directory.
		rhpath += "config";
		rhpath += File.separator;

		// moveDir copies the model tree and leaves the source in place.
		moveDir(rockhoundpath, rhpath);
	
		System.out.println("Setting channel IDs...");
		// Each supported sample rate maps to a one-letter ID prefix; any other rate ends the run.
		int sps = config.getInt("SPS", 100);
		String act = null;
		switch (sps) {
			case 1:
				act = "I";
				break;
			case 50:
				act = "L";
				break;
			case 250:
				act = "S";
				break;
			case 500:
				act = "D";
				break;
			case 1000:
				act = "M";
				break;
			case 10:
				act = "X";
				break;
			case 100:
				act = "C";
				break;
			case 200:
				act = "B";
				break;
			case 40:
				act = "F";
				break;
			case 2000:
				act = "H";
				break;
			case 20:
				act = "T";
				break;
			default:
				break;
		}
		if (act == null) {
			System.err.println("* Can't set SPS prefix for " + sps + " sps");
			System.exit(1);
		}
		
		String hwpath = rhpath + "hardware.cfg";
		ConfigFile hwconfig = new ConfigFile(hwpath);
		try {
			hwconfig.read();
		}
		catch (IOException x) {
			System.err.println("* No target hardware.cfg defined");
			System.exit(1);
		}
		
		// IDs run on across boards for all maxUnits boards, not just the selected ones, and are
		// zero-padded to two digits; e.g. with 4 channels and prefix C, dig1.ch1 to dig1.ch4 get
		// C01 to C04 and dig2.ch1 gets C05.
		int chid = 1;
		for (int bd=1; bd<=maxUnits; bd++) {
			for (int ch=1; ch<=chCount; ch++) {
				String ckey = "dig" + bd + ".ch" + ch + ".Id";
				String id = "" + chid;
				while (id.length() < 2)
					id = "0" + id;
				hwconfig.setValue(ckey, act + id);
				chid++;
			}
		}
		
		System.out.println("Setting IP addresses IDs...");
		
		// Set the boards IP addresses in the hardware.cfg file
		String outsideIP = Misc.getMyInsideIPAddress(false);
		for (int i=0; i<maxUnits; i++) {
			String key;
			String val;
			
			// With 2 units and maxUnits 6, dig1 and dig2 get the unit addresses and dig3 to dig6
			// get this machine's address from Misc.getMyInsideIPAddress.
			if (i < _unitsUsed.size()) {
				UnitInfo unit = (UnitInfo) _unitsUsed.get(i);
				key = "dig" + (i + 1) + ".RBServer";
				val = unit._ipaddr;
			}
			else {
				key = "dig" + (i + 1) + ".RBServer";
				val = outsideIP;
			}
			hwconfig.setValue(key, val);
		}
		
        for (int i=0; i<_unitsUsed.size(); i++) {
            UnitInfo unit = (UnitInfo) _unitsUsed.get(i);
        }
		
		System.out.println("Starting Rockhound...");
		
		// The directory is read again because rhpath now ends in the config subdirectory.
		rhpath = config.getValue("RockhoundDir");
		if (!rhpath.endsWith(File.separator))
			rhpath += File.separator;
		try {
			String s;
			FileWriter fw;
			BufferedWriter bw;
			
			// The batch file in the home directory is rewritten each run; it changes to the target
			// directory and runs winrun.bat there.
			s = System.getProperty("user.home") + File.separatorChar + "rclaunch.bat";
			File f = new File(s);
			if (f.exists()) f.delete();
			fw = new FileWriter(s);
			bw = new BufferedWriter(fw);
			bw.write("@echo off");
			bw.newLine();
			bw.write("cd " + rhpath);
			bw.newLine();
			bw.write("." + Misc.FILESEP + "winrun.bat");
			bw.newLine();
			bw.close();
			
			String[] cmd = new String[1];
			cmd[0] = s;
			SystemCall.run(cmd, false);
		}
		catch (Exception e) {
			System.err.println("* Count not start Rockhound: " + e.toString());
			System.exit(1);
		}
		
		if (_unitsUsed.size() > maxUnits) {
			System.err.println("* Too many units selected, max is " + maxUnits);
			System.exit(1);
		}
		
		System.exit(0);
    }
	
	// Copy a directory and its files from one place to another
	
	void moveDir(String srcDir, String dstDir)
	{
		// Child paths are built by string concatenation, so both arguments must end with a
		// separator, as the caller and the recursion ensure.
		File dir = new File(srcDir);
		String[] list = dir.list();
		
		for (int i=0; i<list.length; i++) {
			File file = new File(dir.getAbsolutePath() + Misc.FILESEP + list[i]);
			if (file.isDirectory())
				moveDir(srcDir + list[i] + File.separator, dstDir + list[i] + File.separator);
			else {
				// Skip registration, tag and description files and jars
				if (list[i].equalsIgnoreCase("smartsregistration.cfg"))
					continue;
				if (list[i].equalsIgnoreCase("done.tag"))
					continue;
				if (list[i].equalsIgnoreCase("descr.cfg"))
					continue;
				// Any name containing ".jar" anywhere is skipped, e.g. "lib.jar.old" as well.
				if (list[i].indexOf(".jar") >= 0)
					continue;
					
				try {
					FileUtil.copy(srcDir + list[i], dstDir + list[i]);
				}
				catch (IOException x) {
					// The first copy failure ends the whole program, leaving a partly copied tree.
					System.err.println("* Cannot copy to " + dstDir + list[i] + ": " + x.toString());
					System.exit(1);
				}
			}		
		}
	}
	
	/**
	 * Send a command to the unit to tell it to validate the update
	 * 
     * @param unit
     * @return true if successful
     */
    public boolean sendValidate(UnitInfo unit)
	{
		// Uses the same login sequence as getDetails, then sends "validate update\r" and
		// disconnects; it returns false if the login or the write fails.
		String host = unit._ipaddr;
		String cmd;
		OutputStream os;
		SimpleSocket _socket = null;
		
		_socket = new SimpleSocket(host, RHCONSOLEPORT);
		
		try {
			_socket.connect();
			// The blocking read waits for the console's first byte; sendPassword returns false
			// when no bytes are waiting, so the 2-second pause lets the rest of the greeting
			// arrive first.
			_socket.getInputStream().read();
			Misc.sleep(2000);
			if (!sendPassword(_socket))
				throw new Exception("Can't send password");
		}
		catch (Exception x) {
			_socket.disconnect();
			return false;
		}
		
		try {
			cmd = "validate update\r";
			os = _socket.getOutputStream();
			os.write(cmd.getBytes());
			os.flush();
			// The pause runs before the finally block disconnects, giving the command time to be
			// sent.
			Misc.sleep(1000);
			
		}
		catch (Exception x) {
			return false;
		}
		finally {
			_socket.disconnect();
		}
		
		return true;
	}

	/**
	 * Log onto a unit and get some details about it.
	 * 
     * @return true if successful
     */
    public boolean getDetails(UnitInfo unit)
	{
		// Logs in, sends "rtparams\r", and reads key=value lines until it has the serial number,
		// channel count and software version.
		String host = unit._ipaddr;
		OutputStream os;
		String cmd;
		SimpleSocket _socket = null;
		
		_socket = new SimpleSocket(host, RHCONSOLEPORT);
		
		try {
			_socket.connect();
			_socket.getInputStream().read();
			Misc.sleep(2000);
			if (!sendPassword(_socket))
				throw new Exception("Can't send password");
		}
		catch (Exception x) {
			_socket.disconnect();
			return false;
		}
		
		try {
			// Send the command and read the response lines
			cmd = "rtparams\r";
			os = _socket.getOutputStream();
			os.write(cmd.getBytes());
			os.flush();
			Misc.sleep(1000);
			
			int nTimeout = 2000;
			// rt starts as "Rock", so a unit that never sends RockType can still complete; the
			// other three values must all be seen.
			String rt = "Rock";
			String chcount = null;
			String serial = null;
			String swver = null;
			
			long limit = System.currentTimeMillis() + nTimeout;
			// The 2-second deadline is pushed out each time a key=value line arrives; e.g.
			// "SerialNumber=1234" counts, but a line with a second '=' splits into three tokens
			// and is ignored.
			while (System.currentTimeMillis() < limit) {
				String resp = getLine(_socket, limit);
				String key, value;
				if (resp == null)
					Misc.sleep(1000);
				else {
					StringTokenizer st2 = new StringTokenizer(resp, "=");
					if (st2.countTokens() == 2) {
						key = st2.nextToken();
						value = st2.nextToken();
						
						if (key.equalsIgnoreCase("RockType"))
							rt = value;
						if (key.equalsIgnoreCase("dig1.NPhysicalChannels"))
							chcount = value;
						if (key.equalsIgnoreCase("SerialNumber"))
							serial = value;
						if (key.equalsIgnoreCase("SMARTS.SWVersion"))
							swver = value;
						if (rt != null && chcount != null && serial != null && swver != null) {
							unit._rockType = rt;
							unit._chCount = Misc.atoi(chcount);
							unit._unitTag = serial;
							unit._swVer = swver;
							// The first time all values are present the unit is filled in and true
							// returned; the finally block still closes the socket.
							return true;
						}
						
						// Extend the timeout when we get parameter lines so that we 
						// don't time out while there is stuff still going on
						limit = System.currentTimeMillis() + nTimeout;
					}
				}
			}
			
			_socket.disconnect();
		}
		catch (Exception x) {
			return false;
		}
		finally {
			_socket.disconnect();
		}
		
		return false;		
	}

	/**
	 * timeout is an absolute System.currentTimeMillis() deadline, as getDetails passes it, not a
	 * duration.
	 */
	public String getLine(SimpleSocket _socket, long timeout)
    	throws IOException
	{
		// Returns the printable characters read before CR or LF, the deadline, or a disconnect; a
		// timeout gives a possibly empty string, and null comes only from a missing stream or end
		// of stream.
		int nBuf = 0;
		StringBuffer sb = new StringBuffer();
		InputStream is;
		int prevBuf = 0;
		
		sb.setLength(0);
		is = _socket.getInputStream();
		if (is == null)
			return null;
			
		while (System.currentTimeMillis() < timeout && _socket.isConnected()) {
			// The terminator read on the previous pass ends the loop here, so it is consumed but
			// never appended.
			if (nBuf == '\r' || nBuf == '\n')
				break;
			
			if (is.available() > 0) {
				nBuf = is.read();
				if (nBuf == -1)
					return null;
				
				// Ignore LF when preceeded by CR
				if (nBuf == '\n' && prevBuf == '\r') {
					nBuf = 0;
					continue;
				}
				
				// Only append printable characters
				if (nBuf >= ' ' && nBuf <= '~')
					sb.append((char)(nBuf & 0xff));
			}
			else
				Misc.sleep(100);
		}
		
		prevBuf = nBuf;
		return sb.toString();
	}
	
	/**
	 * Send the password to the remote console
	 * 
	 * @throws IOException
	 */
	public boolean sendPassword(SimpleSocket _socket)
    	throws IOException
	{
		// Allows at most one password attempt: true once a '>' prompt is seen, false if nothing
		// arrives, or if the reply after the password has no prompt.
		boolean gotPrompt;
		boolean passwordSent = false;
		
		while (true) {
			gotPrompt = false;
			int nRead = 0;
			int nBuf;
			
			// Reads everything waiting, sleeps a second, and repeats while more has arrived, so it
			// ends after one quiet second.
			while (true) {
				while (_socket.getInputStream().available() > 0) {
					nBuf = _socket.getInputStream().read();
					++nRead;
					if (nBuf == '>')
						gotPrompt = true;
				}
				
				Misc.sleep(1000);
				// Still no input ?
				if (_socket.getInputStream().available() <= 0)
					break;
			}
		
			// Nothing at all, nothing to do
			if (nRead == 0)
				return false;
		
			// Already have a prompt
			if (gotPrompt)
				return true;
			// The password was sent and still no prompt: it was not accepted
			if (passwordSent)
				return false;

			// Send the password and check the reply again
			String pwmsg = "UNIT_PASSWORD\n";
			OutputStream os = _socket.getOutputStream();
			os.write(pwmsg.getBytes());
			os.flush();
			passwordSent = true;
		
			Misc.sleep(1000);
		}
	}
	
	/**
	 * Scan a network for a WFV server connection
	 * 
	 * @param localaddr The network address to scan
	 * @throws InterruptedException
	 */
	public Vector scan2(String localaddr, String[] args)
    	throws InterruptedException
    {
    	// Fills the shared _results through worker threads and returns it once every worker has
    	// ended; the range defaults to hosts 1 to 254.
    	int i;

    	// Nothing to scan
		if (localaddr == null)
			return _results;

		int sx = 1;
		int ex = 254;
		if (args.length == 2)
		{
			sx = Misc.htoi(args[0]);
			ex = Misc.htoi(args[1]);
			// Two arguments are read with Misc.htoi; the start must be at least 0 and the end must
			// be above the start.
			if (sx < 0 || ex <= sx) {
				System.err.println("Invalid network size: " + sx + " - " + ex);
				return _results;
			}
		}

		i = localaddr.lastIndexOf(".");
		// An end above 255 makes the scan span two octets, so the last two octets are cut from the
		// network address.
		if (ex <= 255)
		{
			if (i <= 0) {
				System.err.println("* Invalid local address: " + localaddr);
				return _results;
			}
			else
				_subnet = localaddr.substring(0, i); // Cut off the last octet
		}
		else
		{
			int j;

			j = localaddr.substring(0, i).lastIndexOf(".");
			if (j <= 0) {
				System.err.println("* Invalid local address: " + localaddr);
				return _results;
			}
			_subnet = localaddr.substring(0, j); // Cut off the last two octets
		}

		THR_FIRST = sx;
		THR_LAST = ex;
        // ex+1 slots are enough because at most ex-sx+1 workers start and sx is not negative.
        FX_THREADS = ex + 1;
		_threads = new FxWorker[FX_THREADS];
		
		// Start worker hunter threads
		int threadNum = 0;
		for (int n = THR_FIRST; n <= THR_LAST; ++n) {
			// Wait for threads to free up
			while (_threadCount >= MAX_THREADS) {
				Misc.sleep(1000);
			}
			
			// Addresses whose low octet is 0 or 255 are skipped, e.g. n=256 and n=511; skipped
			// ones take no slot, so slots stay packed.
			if (n % 256 == 0 || n % 256 == 255) // Ignore subnet addrs
				continue;
			
			// Each worker handles exactly one address, since its start and end are both n.
			_threads[threadNum] = new FxWorker(this, threadNum, n, n);
			_threads[threadNum++].start();
		}

		// Wait for threads to complete
        boolean noNonNullThreads = false;
        // Slots that were never filled are null from the start, so only started workers hold up
        // the wait.
        while (!noNonNullThreads) {
        	noNonNullThreads = true;
            for (int x = 0; x < FX_THREADS; ++x) {
                if (_threads[x] != null) noNonNullThreads = false;
            }
            
            if (!noNonNullThreads)
                Misc.sleep(500);
        }

		System.out.println("Found " + _found + " possibilities");

		// Return the results
		return _results;
	}

	public static void main(String[] args)
	{
		new HuddleTest(args);
	}

	/**
	 * Probes a range of host numbers for scan2 and reports hits into the owner's _results and
	 * _found.
	 */
	protected static class FxWorker extends Thread
	{
		int _ix;		// Thread index
		int _sx;		// Starting address
		int _ex;		// Ending address
		private final HuddleTest _owner;	// Scanner that started this thread

		public FxWorker(HuddleTest owner, int ix, int sx, int ex)
		{
			_owner = owner;
			_ix = ix;
			_sx = sx;
			_ex = ex;
			// The count rises in the constructor, before start, so scan2's thread limit sees the
			// worker at once.
			synchronized (owner._sync) {
				++owner._threadCount; // Increment count - we're running now
			}
		}
		
		// Run the thread
		public void run()
		{
			for (int n = _sx; n <= _ex; ++n) {
				String addr;
				StringBuffer sb = new StringBuffer();

				if (_owner.THR_LAST > 255) {
					addr = _owner._subnet + "." + (n / 256);
					addr = addr + "." + (n % 256);
				}
				else
					addr = _owner._subnet + "." + n;

				try {
					// See if the ping succeeds
					String cmd = "ping -n 3 -w " + 500 + " " + addr;
					if (SystemCall.run(cmd, true) != 0) {
						continue;
					}
					
					// Reads one line up to LF; end of stream first throws, and the catch below
					// drops the address without a report.
					SimpleSocket _socket = new SimpleSocket(addr, WFV_PORT);
					_socket.connect();
					
					// Read till end of stream OR end of line
					int nBuffer = 0;
					try {
					while (true) {
						nBuffer = _socket.getInputStream().read();
						if (nBuffer == '\n')
							break;	// End of line
						else if (nBuffer == -1)		// End of stream	
							throw new IOException("End of input stream.");
						else	// Just normal data
							sb.append((char) nBuffer);
						
						// Let other threads run
						Thread.yield();
					}
					} catch (IOException e) { _socket.disconnect(); throw e; }
					_socket.disconnect();
					
					// Check for a non-null message
					StringTokenizer st = new StringTokenizer(sb.toString());
					// A whitespace-only line does not count; only the address itself is recorded.
					if (st.countTokens() > 0) {
						_owner._results.add(addr);
						synchronized (_owner._sync) { _owner._found++; }
					}
				}
				catch (Exception x) {}
			}
			
            // Errors are caught inside the loop, so every worker reaches this point, clears its
            // slot and lowers the count.
            _owner._threads[_ix] = null;
            synchronized (_owner._sync) {
                --_owner._threadCount;
            }
		}
	}
}
