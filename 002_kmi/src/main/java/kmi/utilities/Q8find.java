/*
 * Scans host numbers on the local IPv4 network for units that answer a ping and accept a TCP
 * connection, then prints each with details read over ssh, followed by the total. The constructor
 * builds the subnet prefix from a configured or detected local address, starts one FxWorker per
 * host number under a running-count throttle, and polls the worker slots until all are cleared
 * before calling System.exit. Each FxWorker pings, tries the port up to three times, and on
 * success lets a PlinkWorker fill its result fields, handed over through the volatile _fxIsDone
 * flag. _sync guards the shared counters.
 */
package kmi.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

//***** Q8find ******************************************************
//**
//**    Find Q8 instruments on the network.
//**
//**************************************************************************
public class Q8find {

/**
 * Number of units reported; workers raise it under _sync and the constructor prints it once all
 * workers are done.
 */
int _found = 0;
String _localHost;
String _subnet;
/**
 * TCP port tried after a ping reply; a fourth argument overrides it.
 */
int Q8_PORT = 7332;
/**
 * Cap on running workers: the launch loop waits, polling each second, while _threadCount is at or
 * above it. A third argument overrides it.
 */
int MAX_THREADS = 200;
int FX_THREADS = 255;
int THR_FIRST = 1;
/**
 * A value above 254 makes run build two-octet host parts, e.g. z = 513 gives prefix.2.1.
 */
int THR_LAST = 254;
FxWorker[] _threads;
Object _sync = new Object();
int _threadCount;
/**
 * Addresses that accepted a connection, each stored as both key and value.
 */
Hashtable foundUnits = new Hashtable();

//***** CONSTRUCTOR ******************************************************
public Q8find (String[] args) {

	// local host info; LocalAddress in ~/Q8find.cfg names the address whose network is scanned
	ConfigFile cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "Q8find.cfg");
	try {cfg.read();}
	catch (IOException e) {}
	// A missing or unreadable config file is ignored; without LocalAddress the detected inside
	// address is used.
	_localHost = cfg.getValue("LocalAddress");
	if (_localHost == null)
	try {_localHost = Misc.getMyInsideIPAddress(false);}
	catch (Exception e) {}

	int nx1 = 1;
	int nx2 = 254;
	if (args.length >= 2) {
		nx1 = Misc.htoi(args[0]);
		nx2 = Misc.htoi(args[1]);
		// Without two arguments the range stays 1..254; a range whose end is not above its start
		// stops here before any thread starts.
		if (nx1 < 0 || nx2 <= nx1) {
			System.err.println ("Invalid network size: "+nx1+" - "+nx2);
			return;
		}
		if (args.length >= 3) MAX_THREADS = Misc.atoi(args[2]);
		if (args.length >= 4) Q8_PORT = Misc.atoi(args[3]);
	}

	// get subnet base address from localhost
	if (_localHost == null) {
		System.err.println ("* Invalid local address: "+_localHost);
		return;
	}
	int posLastDot = _localHost.lastIndexOf(".");
	if (nx2 <= 254) { // 3 level
		if (posLastDot <= 0) {
			System.err.println ("* Invalid local address: "+_localHost);
			return;
		}
		_subnet = _localHost.substring(0,posLastDot);
	} else { // four-level
		int posNextToLastDot = _localHost.substring(0, posLastDot).lastIndexOf(".");
		if (posNextToLastDot <= 0) {
			System.err.println ("* Invalid local address: "+_localHost);
			return;
		}
		_subnet = _localHost.substring(0,posNextToLastDot);
	}
	THR_FIRST = nx1;
	THR_LAST = nx2;
	// Sized nx2+1, which covers every index threadNum can reach, since at most nx2-nx1+1 workers
	// start.
	FX_THREADS = nx2+1;
	_threads = new FxWorker[FX_THREADS];

	// kick off threads
	int threadNum = 0;
	// Each worker gets one host number as both start and end. The count is raised in the FxWorker
	// constructor, before start, so the throttle sees it at once.
	for (int i=THR_LAST; i >= THR_FIRST; i--) {
		while (_threadCount >= MAX_THREADS) Misc.sleep(1000L);
		// Host numbers whose low byte is 0 or 255 are skipped, e.g. 256 and 511.
		if (i % 256 == 0 || i % 256 == 255) continue; // skip 0 and 255
		_threads[threadNum] = new FxWorker (this, threadNum, i, i);
		_threads[threadNum].start();
		++threadNum;
	} // for each IP address
	boolean done = false;
	// Workers clear their own slot when done, so an all-null array means every probe has finished;
	// checked every 500 ms.
	while (done == false) {
		done = true;
		for (int i=0; i < FX_THREADS; i++) {
			if (_threads[i] != null) done = false;
		}
		if (done == false) Misc.sleep(500L);
	}
	System.out.println("Found " + _found + " instruments");
	System.exit(0);
} // constructor

public static void main(String[] args) {
	new Q8find(args);
}


/** class FxWorker
  *
  * Probes a range of host numbers on the subnet for a Q8 instrument.
  */
protected static class FxWorker extends Thread {
	final Q8find outer;
	int _ix = 0;
	int _sx = 0;
	int _ex = 0;
	int _tx = 0;
	/**
	 * Output lines of the two remote commands, written by PlinkWorker and read by getDetails once
	 * _fxIsDone turns true.
	 */
	String[] _q8InfoResults = null;
	String[] _testPhaseResults = null;
	volatile boolean _discoveryConnected = false;
	volatile boolean _fxIsDone = false;
	/** FxWorker
	  *
	  * Registers itself in the owner's running thread count.
	  */
	public FxWorker (Q8find outer, int ix, int sx, int ex) {
		this.outer = outer;
		_ix = ix;
		_sx = sx;
		_ex = ex;
		synchronized (outer._sync) {
			++outer._threadCount;
		}
	} // FxWorker

	public String getDetails (final String addr) {
		String serno = "??";
		String uid = "1";
		String hex = "0123456789ABCDEF";
		String phase = "NA";
		Parameters infoPairs = new Parameters();

		for (int x=0; x < 3; x++) {
			PlinkWorker worker = new PlinkWorker (this, addr);
			worker.start();
			int tmo = 100;
			while (tmo > 0 && _fxIsDone == false) {
				Misc.sleep(100L);
				--tmo;
			}
			if (null != _q8InfoResults) break;
			GUI.floater("Accept keys of unknown unit with PuTTY");
			worker.interrupt();
			try {
				String[] cmd = {"putty", addr};
				SystemCall.run(cmd, true);
			} catch (Exception e) {
				System.out.println ("** Can't run PuTTY");
			}
			GUI.floater(null);
		}
		if (null != _q8InfoResults && _q8InfoResults.length > 0) {
			for (int i=0; i < _q8InfoResults.length; i++) {
				StringTokenizer st = new StringTokenizer (_q8InfoResults[i], "=");
				// StringTokenizer merges adjacent delimiters, so a==b still gives two tokens,
				// while a=b=c or a bare key gives another count and is skipped.
				if (st.countTokens() == 2) {
					infoPairs.setValue(st.nextToken(),st.nextToken());
				}
			}
		}
		if (null != _testPhaseResults && _testPhaseResults.length > 0) {
			for (int i=0; i < _testPhaseResults.length; i++) {
				infoPairs.setValue("phase",_testPhaseResults[i]);
			}
		}
		if (infoPairs.size() > 0) {
			serno = infoPairs.getValue("ser_no",hex);
			uid = infoPairs.getValue("prop_tag",uid);
			phase = infoPairs.getValue("phase","Unknown");
		}
		while (uid.length() < 4) uid = "0" + uid;
		return "Q8 #"+uid+" (Test phase "+phase+")";
	}


	/** getLine
	  *
	  * Reads printable characters until CR/LF, disconnect or the deadline.
	  */
	public String getLine (SimpleSocket s, long tmo) throws IOException {
		// tmo is an absolute deadline in epoch milliseconds. A CR or LF ends the line on the next
		// pass without being stored, and bytes outside 32..126 are dropped. The method returns
		// null when the stream is missing or at its end, and the text read so far when the
		// deadline or a disconnect stops the loop.
		StringBuffer line = new StringBuffer();
		int ch = 0;
		int prev = 0;
		line.setLength(0);
		InputStream is = s.getInputStream();
		if (is == null) return null;
		while (System.currentTimeMillis() < tmo) {
			if (s.isConnected() == false) break;
			if (ch == '\r' || ch == '\n') break;
			if (is.available() > 0) {
				ch = is.read();
				if (ch == -1) return null;
				if (ch == '\n' && prev == '\r') {
					ch = 0;
					continue;
				}
				if (ch >= 32 && ch <= 126) {
					char cx = (char) (0xff & (char) ch);
					line.append (cx);
				}
			} else {
				Misc.sleep(100L);
			}
		} // read to timeout
		return (line.toString ());
	} // getLine


	/**
	 * Probes host numbers _sx.._ex and stops at the first unit found. A host is tried only after a
	 * single ping with a 500 ms wait returns zero. Up to three connection attempts then follow,
	 * each in its own thread and each given about 5.1 s (tmo 50 down to 0, 51 polls of 100 ms),
	 * with a 2 s pause after each failed try but the last.
	 */
	public void run() {
		for (int z=_sx; z <= _ex; z++) {
			StringBuffer cmd = new StringBuffer();
			String addr;
			if (outer.THR_LAST > 254) {
				addr = outer._subnet + "." + (z/256) + "." + (z%256);
			} else {
				addr = outer._subnet + "." + z;
			}
			try {
				cmd.setLength(0);
				cmd.append ("ping -n 1 -w 500 "+addr);
				int err = SystemCall.run(cmd.toString(), true);
				if (err == 0) {
					int retries = 3;
					_discoveryConnected = false;
					_tx = 0;
					while (_tx < retries) {
						int tmo = 50;
						new Thread (new Runnable() {
							public void run() {
								SimpleSocket s = new SimpleSocket(addr, outer.Q8_PORT);
								try {
									s.connect();
									s.disconnect();
									_discoveryConnected = true;
									if (outer.foundUnits.get(addr) == null) outer.foundUnits.put(addr, addr);
								} catch (Exception e) {
								}
							}
						}).start();

						while (_discoveryConnected == false && tmo >=0) {
							Misc.sleep(100L);
							--tmo;
						}
						if (_discoveryConnected) {
							break;
						}
						if (_tx < retries-1) Misc.sleep(2000L);
						++_tx;
					} // for each retry on a single Q8

					// Details are fetched only for a unit that accepted a connection; an exception
					// anywhere in the probe skips the host silently.
					if (_discoveryConnected) {
						String idinfo = getDetails(addr);
						System.out.println ("Found "+addr+", "+idinfo);
						synchronized (outer._sync) {
							++outer._found;
						}
						break;
					} // end was able to connect to discovery OS
				} // end was able to ping Internet address
			}
			catch (Exception e) {
			}
		}
		// The slot is cleared before the count drops: the constructor's wait loop watches the
		// slots, and the launch throttle watches the count.
		outer._threads[_ix] = null;
		synchronized (outer._sync) {
			--outer._threadCount;
		}
	} // run

	/**
	 * Runs the two remote commands over ssh as root with plink and stores their output lines on
	 * the owning worker.
	 */
	private static class PlinkWorker extends Thread {
		String _addr;
		private final FxWorker owner;
		PlinkWorker (FxWorker owner, String addr) {
			super();
			this.owner = owner;
			_addr = addr;
			// Reset before start, so the wait in getDetails cannot see results from an earlier
			// try.
			owner._q8InfoResults = null;
			owner._testPhaseResults = null;
			owner._fxIsDone = false;
		}
		public void run() {
			try {
				owner._q8InfoResults = SystemCall.runWithStdIO ("plink -ssh root@"+_addr+" -pw YOUR_PASSWORD \"q8bepromutil -readhdr\"", null, null);
				owner._testPhaseResults = SystemCall.runWithStdIO ("plink -ssh root@"+_addr+" -pw YOUR_PASSWORD \"/root/bin/testphase -NOW\"", null, null);
				owner._fxIsDone = true;
			} catch (Exception e) {
				System.out.println ("** Failed plink: "+e.toString());
				// _fxIsDone is set on failure too, so getDetails stops waiting early; a null
				// _q8InfoResults then leads to another try.
				owner._fxIsDone = true;
			}
		}
	} // end class PlinkWorker
} // end class FxWorker

}
