package kmi.rtracker;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.HTMLTemplateMgr;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.StrUtil;
import kmi.tools.SystemCall;

/**
 * The operations of the tracker. A common set of the most basic operations are provided as static methods,
 * with local read/write access to the tracker directories (InProcess, Shipped, etc.).
 */
public class RTrackerOps
{
	/**
	 * These hold the .mt file timestamp in effect when the matching cache was built.
	 */
	private static long   _inProcessModTime = 0;
	private static long   _shippedModTime   = 0;
	private static long   _onHoldModTime    = 0;
	private static long   _scrappedModTime  = 0;

	private static Vector _inProcessCache   = null;
	private static Vector _shippedCache     = null;
	private static Vector _onHoldCache      = null;
	private static Vector _scrappedCache    = null;

	/**
	 * Each list has its own lock, so rebuilding one list does not block readers of another.
	 */
	private static Object _sync1            = new Object();
	private static Object _sync2            = new Object();
	private static Object _sync3            = new Object();
	private static Object _sync4            = new Object();


	// Initialization
	// --------------
	/**
	 * Initializes the tracker.
	 *
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void init() throws IOException
	{
		// create directory tree
		new File("InProcess").mkdir();
		new File("Shipped").mkdir();
		new File("OnHold").mkdir();
		new File("Scrapped").mkdir();

		new File("Deleted").mkdir();
		new File("TCSheets").mkdir();

		// A missing .mt file reports -1, so it is created here and later touches always compare as
		// newer.
		if (getModTime("inprocess.mt") < 0)
			updateModTime("inprocess.mt");
		if (getModTime("shipped.mt") < 0)
			updateModTime("shipped.mt");
		if (getModTime("onhold.mt") < 0)
			updateModTime("onhold.mt");
		if (getModTime("scrapped.mt") < 0)
			updateModTime("scrapped.mt");

		// Now, just to speed things up, read the lists in a background thread
		new ListReadWorker().start();
	}

	// ListReadWorker
	// --------------
	/**
	 * Helper thread class that reads-in the lists.
	 */
	static public class ListReadWorker extends Thread
	{
		// run
		// ---
		public void run()
		{
			try
			{
				getInProcessList();
				getShippedList();
				getOnHoldList();
				getScrappedList();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	// Basic list ops.
	// ---------------

	/**
	 * Returns a short-info list of in-process units. The <em>ModTime</em> file is checked to see if
	 * the cached copy of the list is still current; otherwise, the list is regenerated.
	 *
	 * @throws IOException
	 *             If an IO error occurred.
	 * @see kmi.rtracker.RTrackerOps#toShortString
	 */
	public static Vector getInProcessList() throws IOException
	{
		synchronized (_sync1)
		{
			long modTime = getModTime("inprocess.mt");

			// The list is rebuilt when there is no cache yet or the .mt file is newer than the
			// build. Every caller gets the same Vector instance until the next rebuild.
			if (_inProcessCache == null || modTime > _inProcessModTime)
			{
				// The directory must exist; init creates all four.
				_inProcessCache = filenamesToList("InProcess", getCfgFiles("InProcess"));
				_inProcessModTime = modTime;
			}

			return _inProcessCache;
		}
	}

	/**
	 * Returns a short-info list of shipped units. The <em>ModTime</em> file is checked to see if
	 * the cached copy of the list is still current; otherwise, the list is regenerated.
	 *
	 * @throws IOException
	 *             If an IO error occurred.
	 * @see kmi.rtracker.RTrackerOps#toShortString
	 */
	public static Vector getShippedList() throws IOException
	{
		synchronized (_sync2)
		{
			long modTime = getModTime("shipped.mt");

			if (_shippedCache == null || modTime > _shippedModTime)
			{
				_shippedCache = filenamesToList("Shipped", getCfgFiles("Shipped"));
				_shippedModTime = modTime;
			}

			return _shippedCache;
		}
	}

	/**
	 * Returns a short-info list of on-hold units. The <em>ModTime</em> file is checked to see if
	 * the cached copy of the list is still current; otherwise, the list is regenerated.
	 *
	 * @throws IOException
	 *             If an IO error occurred.
	 * @see kmi.rtracker.RTrackerOps#toShortString
	 */
	public static Vector getOnHoldList() throws IOException
	{
		synchronized (_sync3)
		{
			long modTime = getModTime("onhold.mt");

			if (_onHoldCache == null || modTime > _onHoldModTime)
			{
				_onHoldCache = filenamesToList("OnHold", getCfgFiles("OnHold"));
				_onHoldModTime = modTime;
			}

			return _onHoldCache;
		}
	}

	/**
	 * Returns a short-info list of scrapped units. The <em>ModTime</em> file is checked to see if
	 * the cached copy of the list is still current; otherwise, the list is regenerated.
	 *
	 * @throws IOException
	 *             If an IO error occurred.
	 * @see kmi.rtracker.RTrackerOps#toShortString
	 */
	public static Vector getScrappedList() throws IOException
	{
		synchronized (_sync4)
		{
			long modTime = getModTime("scrapped.mt");

			if (_scrappedCache == null || modTime > _scrappedModTime)
			{
				_scrappedCache = filenamesToList("Scrapped", getCfgFiles("Scrapped"));
				_scrappedModTime = modTime;
			}

			return _scrappedCache;
		}
	}

	/**
	 * Touches the ModTime files. In this way, the timestamps of ModTime files effectively signal
	 * changes in their corresponding lists.
	 */
	public static void touchModTimeFiles()
	{
		try
		{
			updateModTime("inprocess.mt");
			updateModTime("shipped.mt");
			updateModTime("onhold.mt");
			updateModTime("scrapped.mt");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	// Smaller helper routines
	// -----------------------
	private static void updateModTime(String filename) throws IOException
	{
		OutputStream outStream = null;

		try
		{
			// Only the file's timestamp matters; the single byte written is never read.
			outStream = new FileOutputStream(filename);
			outStream.write(0);
		}
		finally
		{
			if (outStream != null)
				outStream.close();
		}
	}

	private static long getModTime(String filename) throws IOException
	{
		File f = new File(filename);

		if (!f.exists())
			return -1;

		return f.lastModified();
	}

	private static Vector filenamesToList(String dir, Vector list) throws IOException
	{
		int i;
		Vector result = new Vector();
		String dirPrefix = dir + File.separator;

		for (i = 0; i < list.size(); i++)
		{
			// A cfg without a UnitSerialNo yields a null info-line. It is left out of the list and
			// reported on the console.
			ConfigFile cfg = new ConfigFile(dirPrefix + list.elementAt(i));
			cfg.read();

			if (toShortString(cfg) != null)
				result.add(toShortString(cfg));
			else
				System.out.println("*** CFG file " + list.elementAt(i) + " is CORRUPTED!!");
		}

		Collections.sort(result);

		return result;
	}

	// Basic data manipulation
	// -----------------------

	/**
	 * Moves the selected unit into the Shipped directory. If needed the units network addresses are cleared.
	 *
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void moveToShipped(String unitID) throws IOException
	{

		// Zero-out network addresses.
		String cfgFilename = toCfgFilename("InProcess", unitID);
		// The addresses are changed on the InProcess file before moveCfg copies it to Shipped.
		ConfigFile cfg = new ConfigFile(cfgFilename);
		cfg.read();
		cfg.setValue("IPAddr", "--------");
		cfg.setValue("IPAddr2", "--------");

		// Q330 units keep Gateway and DNS values; other products have those cleared too.
		if (!RTracker.productClass().equals("Q330"))
		{
			cfg.setValue("Gateway", "--------");
			cfg.setValue("DNS1", "--------");
			cfg.setValue("DNS2", "--------");
		}

		String shortFilename = toCfgFilename(null, unitID);
		// moveCfg takes the bare filename and joins it with both directories.
		moveCfg(shortFilename, "InProcess", "Shipped");

		touchModTimeFiles();
	}

	/**
	 * Moves a list of selected units into the OnHold directory.
	 *
	 * @param units
	 *            A vector of unit keys to move.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void moveToOnHold(Vector units) throws IOException
	{
		int i;

		// An exception stops the loop: earlier units are already moved and the .mt files are not
		// touched.
		for (i = 0; i < units.size(); i++)
		{
			String cfgFilename = toCfgFilename("InProcess", (String) units.elementAt(i));
			ConfigFile cfg = new ConfigFile(cfgFilename);
			cfg.read();
			String shortFilename = toCfgFilename(null, (String) units.elementAt(i));
			moveCfg(shortFilename, "InProcess", "OnHold");
		}

		touchModTimeFiles();
	}

	/**
	 * Moves a list of selected units into the Scrapped directory. If needed the units network addresses
	 * are cleared.
	 *
	 * @param units
	 *            A vector of unit keys to move.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void moveToScrapped(Vector units) throws IOException
	{
		int i;

		for (i = 0; i < units.size(); i++)
		{
			// Zero-out network addresses.
			String cfgFilename = toCfgFilename("InProcess", (String) units.elementAt(i));
			ConfigFile cfg = new ConfigFile(cfgFilename);
			cfg.read();
			cfg.setValue("IPAddr", "--------");
			cfg.setValue("IPAddr2", "--------");

			if (!RTracker.productClass().equals("Q330"))
			{
				cfg.setValue("Gateway", "--------");
				cfg.setValue("DNS1", "--------");
				cfg.setValue("DNS2", "--------");
			}

			String shortFilename = toCfgFilename(null, (String) units.elementAt(i));
			moveCfg(shortFilename, "InProcess", "Scrapped");
		}

		touchModTimeFiles();
	}

	/**
	 * Deletes (by moving to the Deleted directory) a list of selected units from the InProcess directory.
	 *
	 * @param units
	 *            A vector of unit keys to move.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void deleteFromInProcess(Vector units) throws IOException
	{
		int i;

		for (i = 0; i < units.size(); i++)
		{
			String shortFilename = toCfgFilename(null, (String) units.elementAt(i));
			moveCfg(shortFilename, "InProcess", "Deleted");
		}

		touchModTimeFiles();
	}

	/**
	 * Deletes (by moving to the Deleted directory) a list of selected units from the Shipped directory.
	 *
	 * @param units
	 *            A vector of unit keys to move.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void deleteFromShipped(Vector units) throws IOException
	{
		int i;

		for (i = 0; i < units.size(); i++)
		{
			String cfgFilename = toCfgFilename(null, (String) units.elementAt(i));
			moveCfg(cfgFilename, "Shipped", "Deleted");
		}

		touchModTimeFiles();
	}

	/**
	 * Deletes (by moving to the Deleted directory) a list of selected units from the OnHold directory.
	 *
	 * @param units
	 *            A vector of unit keys to move.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void deleteFromOnHold(Vector units) throws IOException
	{
		int i;

		for (i = 0; i < units.size(); i++)
		{
			String cfgFilename = toCfgFilename(null, (String) units.elementAt(i));
			moveCfg(cfgFilename, "OnHold", "Deleted");
		}

		touchModTimeFiles();
	}

	/**
	 * Prints the in-process list. If no units are supplied, all units are printed.
	 *
	 * @param units
	 *            An array of unit keys; can be empty (in which case all in-process units are printed).
	 * @throws Exception
	 *             If an IO error occurred.
	 */
	public static void printInProcessList(Object[] units) throws Exception
	{
		// An empty array prints the whole cached list; selected entries are printed as given.
		if (units.length > 0)
		{
			Vector list = new Vector(units.length);
			int i;

			for (i = 0; i < units.length; i++)
				list.add(units[i]);

			printSummaryList("In Process Units", list);
		}
		else
			printSummaryList("In Process Units", getInProcessList());
	}

	/**
	 * Prints the shipped list. If no units are supplied, all units are printed.
	 *
	 * @param units
	 *            An array of unit keys; can be empty (in which case all shipped units are printed).
	 * @throws Exception
	 *             If an IO error occurred.
	 */
	public static void printShippedList(Object[] units) throws Exception
	{
		if (units.length > 0)
		{
			Vector list = new Vector(units.length);
			int i;

			for (i = 0; i < units.length; i++)
				list.add(units[i]);

			printSummaryList("Shipped Units", list);
		}
		else
			printSummaryList("Shipped Units", getShippedList());
	}

	/**
	 * Prints the on-hold list. If no units are supplied, all units are printed.
	 *
	 * @param units
	 *            An array of unit keys; can be empty (in which case all on-hold units are printed).
	 * @throws Exception
	 *             If an IO error occurred.
	 */
	public static void printOnHoldList(Object[] units) throws Exception
	{
		if (units.length > 0)
		{
			Vector list = new Vector(units.length);
			int i;

			for (i = 0; i < units.length; i++)
				list.add(units[i]);

			printSummaryList("On-Hold Units", list);
		}
		else
			printSummaryList("On-Hold Units", getOnHoldList());
	}

	/**
	 * Prints the scrapped list. If no units are supplied, all units are printed.
	 *
	 * @param units
	 *            An array of unit keys; can be empty (in which case all scrapped units are printed).
	 * @throws Exception
	 *             If an IO error occurred.
	 */
	public static void printScrappedList(Object[] units) throws Exception
	{
		if (units.length > 0)
		{
			Vector list = new Vector(units.length);
			int i;

			for (i = 0; i < units.length; i++)
				list.add(units[i]);

			printSummaryList("Scrapped Units", list);
		}
		else
			printSummaryList("Scrapped Units", getScrappedList());
	}

	// Unit-specific manipulation
	// --------------------------

	/**
	 * Instantiates a new in-process unit.
	 *
	 * @param frame The owner frame.
	 * @param unitDesc
	 *            The string description of the unit (as from the Instantiate dialog).
	 */
	public static void newInProcessUnit(Frame frame, String unitDesc)
	{
		// "Abc def" becomes "ABC_DEF". This names both the cfg file and the .ped files.
		String unitType = unitDesc.toUpperCase().replace(' ', '_');
		ConfigFile scheme = new ConfigFile("rtracker.cfg");

		try
		{
			scheme.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
			return;
		}

		// Without a "<TYPE>_BASETYPE" entry, the base name is the unit type itself.
		String baseName = scheme.getValue(unitType + "_BASETYPE", unitType);

		// The MAC check runs for every product, including Rock2 and Q330, which store no MAC. When
		// offsets run out, no unit can be instantiated at all.
		int index = getNextMacOffset();
		String macAddr = "";

		if (index >= 0)
		{
			String OUI = getMacOUI();
			// Six hex digits split into three octets. Offset 0x12 gives "000012", so the address
			// is OUI + ":00:00:12".
			String hexOffset = Misc.toHex(index, 6);
			macAddr = OUI + ":" + hexOffset.substring(0, 2) + ":" + hexOffset.substring(2, 4) + ":" + hexOffset.substring(4, 6);
		}
		else
		{
			GUI.error("Sorry, no more MAC addresses available!");
			return;
		}

		// Tag, MAC offset and license are only read here. They are incremented below only after
		// the editor is confirmed, so a cancelled dialog consumes none of them.
		int tag = getNextTagNumber(baseName);
		String newCfgFilename = "InProcess" + File.separator + unitType + "_" + fourPlaces(tag) + ".cfg";
		ConfigFile cfg = new ConfigFile(newCfgFilename);

		cfg.setValue(RTracker.productClass() + "UnitType", unitType);
		cfg.setValue(RTracker.productClass() + "UnitTitle", unitDesc);
		cfg.setValue(RTracker.productClass() + "UnitBaseType", baseName);
		cfg.setValue("IPAddr2", getNextIPAddr(1));
		cfg.setValue("IPAddr", getNextIPAddr(0));
		cfg.setValue(RTracker.productClass() + "UnitSerialNo", "" + tag);

		// Q330 stores no MAC but still advances the offset below; only Rock2 skips the increment.
		if (!RTracker.productClass().equals("Q330") && !RTracker.productClass().equals("Rock2"))
			cfg.setValue("ProcBoardMACAddress", macAddr);

		if (!baseName.equalsIgnoreCase("SLATE") && !baseName.equalsIgnoreCase("Q330"))
		{
			int license = getNextJVMLicense();

			// The unit is still created without a JVMLicense. shipUnit later refuses to ship it
			// for that reason.
			if (license > 0)
				cfg.setValue("JVMLicense", "" + license);
			else
				GUI.error("Sorry, no more JVM licenses available!");
		}

		ParamEditor editor = new ParamEditor(frame, "Parameter Editor", unitType + "_params1.ped", newCfgFilename);

		// Cancelling removes the new cfg file, so the unit never shows up in the InProcess list.
		if (editor.isCancelled() == true)
		{
			// rollback, i.e., delete, config file
			File uac = new File(newCfgFilename);

			uac.delete();
		}
		else
		{
			if (!baseName.equalsIgnoreCase("SLATE") && !baseName.equalsIgnoreCase("Q330"))
				incNextJVMLicense();

			incNextTagNumber(baseName);

			if (!RTracker.productClass().equals("Rock2"))
				incNextMacOffset();

			touchModTimeFiles();
		}
	}

	/**
	 * Converts the specified unit's information into an info-line (as given by the tracker's info-line format).
	 *
	 * @param p
	 *            The map given by a Parameters instance.
	 * @return Returns the info-line representing the unit's data.
	 */
	public static String toShortString(Parameters p)
	{
		StringBuffer sb = new StringBuffer();
		String tag = p.getValue(RTracker.productClass() + "UnitSerialNo");

		if (tag == null)
		{
			return null;
		}

		// Adds only one zero, so "100" becomes "0100" and "7" becomes "07". The key then sorts as
		// a string: "0100" < "0101" < "1000".
		if (tag.length() < 4)
			sb.append("0");
		sb.append(tag);
		sb.append("    ");
		sb.append(p.getValue(RTracker.productClass() + "UnitType"));
		sb.append("    ");
		sb.append(p.getValue("IPAddr"));
		sb.append("    ");
		sb.append(p.getValue("Comment", ""));

		return sb.toString();
	}

	/**
	 * Computes the filename for the given unit key (as given by the tracker's list) and parameter index
	 * number.
	 *
	 * @param key
	 *            The unit key (as show by the tracker's list).
	 * @param index
	 *            The parameters file index (1,2,...).
	 * @return The filename.
	 */
	public static String toPedFilename(String key, int index)
	{
		// The key's first token is the tag, which is skipped, and the second is the unit type.
		// "0100    TYPE ..." with index 2 gives "TYPE_params2.ped".
		StringTokenizer st = new StringTokenizer(key);
		Misc.atoi(st.nextToken());
		String baseName = st.nextToken();

		return baseName + "_params" + index + ".ped";
	}

	/**
	 * Given a unit key (as shown by the tracker's list), this method returns the corresponding filename. If
	 * 'dir' is given, the filename is given for that directory.
	 *
	 * @param dir
	 *            The directory for which the full pathname is returned.
	 * @param unit
	 *            The unit key (as show by the tracker's list).
	 * @return the pathname/filename.
	 */
	public static String toCfgFilename(String dir, String unit)
	{
		String filename;

		// the unit key starts with the tag number followed by the base name
		StringTokenizer st = new StringTokenizer(unit);
		// The tag goes through atoi, so a leading zero is dropped, and fourPlaces pads it back
		// only for Q330. Key "0100 TYPE" gives "TYPE_100.cfg" for other products and
		// "TYPE_0100.cfg" for Q330.
		int tag = Misc.atoi(st.nextToken());
		String baseName = st.nextToken();

		if (dir != null)
			filename = dir + File.separator + baseName + "_" + fourPlaces(tag) + ".cfg";
		else
			filename = baseName + "_" + fourPlaces(tag) + ".cfg";

		return filename;
	}

	/**
	 * Given a unit key (as shown by the tracker's list), this method returns the corresponding TCS filename. If
	 * 'dir' is given, the TCS filename is given for that directory.
	 *
	 * @param dir
	 *            The directory for which the full pathname is returned.
	 * @param unit
	 *            The unit key (as show by the tracker's list).
	 * @return the pathname/filename.
	 */
	public static String toTCSFilename(String dir, String unit)
	{
		String filename;

		// the unit key starts with the tag number followed by the base name
		StringTokenizer st = new StringTokenizer(unit);
		// Unlike toCfgFilename, the tag stays a string and gets at most one leading zero. Key
		// "0100 TYPE" gives "TYPE_0100.html" for every product, so a sheet name can differ from
		// its cfg name.
		String tag = st.nextToken();

		if (tag.length() < 4)
			tag = "0" + tag;

		String baseName = st.nextToken();

		if (dir != null)
			filename = dir + File.separator + baseName + "_" + tag + ".html";
		else
			filename = baseName + "_" + tag + ".html";

		return filename;
	}

	/**
	 * Given a filename, recursively traverses the specified directory and finds the latest version of the specified
	 * file. The 'time' parameter can be used to specify a timestamp (in msec) below which the search is to be
	 * aborted (i.e., files earlier then the specified time are not considered). -1 or 0 signifies the search is to be
	 * performed without any time restriction.
	 *
	 * @param dir
	 *            The directory to search.
	 * @param filename
	 *            The filename to look for (case-insensitive).
	 * @param time
	 *            The timestamp a file must be newer than.
	 * @return The directory holding the latest version of the file, or null if none was found.
	 */
	public static String latestFile(String dir, String filename, long time)
	{
		File d = new File(dir);
		String[] fl = d.list();
		String latest = null;
		// Files must be strictly newer than the running best. Passing it down means deeper matches
		// must beat everything found so far.
		long lastTime = time;

		if (fl != null)
		{
			int i;

			for (i = 0; i < fl.length; i++)
			{
				File file = new File(dir + File.separator + fl[i]);

				if (file.isDirectory() == true)
				{
					String r = latestFile(dir + File.separator + fl[i], filename, lastTime);

					if (r != null)
					{
						// check time of part
						File partFile = new File(r + File.separator + filename);
						long mod = partFile.lastModified();

						if (mod > lastTime)
						{
							lastTime = mod;
							latest = r;
						}
					}
				}
				else if (fl[i].equalsIgnoreCase(filename) == true)
				{
					// check time of part
					File partFile = new File(dir + File.separator + filename);
					long mod = partFile.lastModified();

					if (mod > lastTime)
					{
						lastTime = mod;
						// The directory is returned, not the file path; latestTestData appends the
						// name.
						latest = dir;
					}
				}
			}
		}

		return latest;
	}

	/**
	 * Finds the latest test results for the given unit.
	 *
	 * @param testsDir
	 *            The root directory of the test results.
	 * @param baseName
	 *            The unit's base type.
	 * @param unit
	 *            The unit key (as show by the tracker's list).
	 * @return The test results filename, or null if none was found.
	 */
	public static String latestTestData(String testsDir, String baseName, String unit)
	{
		// we must look at lastModified().
		// recurse down through the tree and keep track of the latest modTime

		// the unit key starts with the tag number
		StringTokenizer st = new StringTokenizer(unit);
		int tag = Misc.atoi(st.nextToken());
		String startDir = new File(testsDir + File.separator + baseName).getAbsolutePath();
		// atoi drops leading zeros, so key "0100 ..." searches for "unit_100.txt".
		String unitFile = "unit_" + tag + ".txt";

		String dir = latestFile(startDir, unitFile, -1);

		if (dir != null)
			return dir + File.separator + unitFile;
		else
			return null;
	}

	public static void printSummaryList(String tag, Vector list) throws Exception
	{
		// An empty list opens nothing.
		if (list.size() < 1)
			return;

		File tempFile = File.createTempFile("RTr_", null);
		// The file is deleted only when the JVM exits, so the viewer can still open it.
		tempFile.deleteOnExit();

		FileWriter out = new FileWriter(tempFile);
		out.write(tag);
		out.write(Misc.EOL);
		out.write(Misc.EOL);

		StringBuffer sb = new StringBuffer();
		int i;

		for (i = 0; i < list.size(); i++)
		{
			out.write(Misc.EOL);
			String line = (String) list.elementAt(i);
			sb.setLength(0);
			sb.append(line);
			// The four-space column separators of the info-line are swapped for tab plus space.
			StrUtil.stringBufferReplace(sb, 0, "    ", "\t ");

			out.write(sb.toString());
		}

		out.close();

		String cmd = "notepad " + tempFile.getAbsolutePath();
		SystemCall.run(cmd, false);
	}

	public static void printUnit(String dir, String unit) throws Exception
	{

		String filename = toCfgFilename(dir, unit);
		ConfigFile config = new ConfigFile(filename);
		config.read();
		// The TreeSet prints "tag: value" lines in alphabetical order.
		TreeSet sorted = new TreeSet();
		Enumeration enu = config.getTags();

		while (enu.hasMoreElements() == true)
		{
			String tag = (String) enu.nextElement();
			String value = config.getValue(tag, "");
			sorted.add(tag + ": " + value);
		}

		File tempFile = File.createTempFile("RTr_", null);
		tempFile.deleteOnExit();
		FileWriter out = new FileWriter(tempFile);
		out
				.write(config
						.getValue(RTracker.productClass() + "UnitTitle") + " Unit #" + config.getValue(RTracker.productClass() + "UnitSerialNo", ""));
		out.write(Misc.EOL);
		out.write(Misc.EOL);
		Iterator iter = sorted.iterator();

		while (iter.hasNext() == true)
		{
			String line = (String) iter.next();
			out.write(line);
			out.write(Misc.EOL);
		}

		out.close();

		String cmd = "notepad " + tempFile.getAbsolutePath();
		SystemCall.run(cmd, false);
	}

	/**
	 * Ships a unit.
	 *
	 * @param frame The owner frame.
	 * @param unit
	 *            The unit key as show in the tracker's list.
	 * @return Returns true of the unit was successfully shipped; false otherwise.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static boolean shipUnit(Frame frame, String unit) throws IOException
	{
		// The second parameter set is edited first. Cancelling returns before any check and leaves
		// the unit in InProcess.
		ParamEditor dlg = new ParamEditor(frame, "Parameter Editor", toPedFilename(unit, 2), toCfgFilename("InProcess", unit));

		if (dlg.isCancelled() == true)
			return false;

		// check if JVM license assigned, if needed
		ConfigFile cfg = new ConfigFile(toCfgFilename("InProcess", unit));
		cfg.read();
		// A missing base type defaults to "SLATE", which skips the license check.
		String baseName = cfg.getValue(RTracker.productClass() + "UnitBaseType", "SLATE");

		if (!baseName.equalsIgnoreCase("SLATE") && !baseName.equalsIgnoreCase("Q330"))
		{
			int license = cfg.getInt("JVMLicense", -1);

			if (license < 0)
			{
				GUI.error("No JVM License has been assigned!");
				return false;
			}
		}

		if (RTracker.productClass().equals("Q330") == false)
		{
			// check ATE test results, find the latest timestamp

			String fn = latestTestData("Tests", baseName, unit);

			if (fn == null)
			{
				// pop up error, return false
				GUI.error("No ATE Test Data found!");
				return false;
			}

			boolean failed = false;

			BufferedReader in = null;

			try
			{
				in = new BufferedReader(new FileReader(fn));
			}
			catch (FileNotFoundException e)
			{
				GUI.error("No ATE Test Data found!");
				return false;
			}

			String line;

			while (true)
			{
				try
				{
					line = in.readLine();
				}
				catch (IOException e)
				{
					break;
				}

				if (line == null)
					break;

				// Any line containing "FAIL" in any case rejects the unit. A read error ends the
				// scan as if the file had ended.
				if (line.toUpperCase().indexOf("FAIL") >= 0)
				{
					failed = true;
					break;
				}
			}

			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}

			if (failed == true)
			{
				// pop up error, return false
				GUI.error("Unit failed ATE tests!");
				return false;
			}
		}

		// add 'date' to shipmentHistory
		String shipmentHistory = cfg.getValue("ShipHistory", "");
		String date = new LocalCalendar().toShortUSAString();
		StringBuffer sb = new StringBuffer();

		// Dates are appended as a comma list, e.g. "a" plus date d gives "a, d".
		if (shipmentHistory.length() > 0)
		{
			sb.append(shipmentHistory);
			sb.append(", ");
			sb.append(date);
		}
		else
			sb.append(date);

		cfg.setValue("ShipHistory", sb.toString());

		moveToShipped(unit);

		return true;
	}

	/**
	 * Creates a TCS (Test and Config Sheet) file.
	 *
	 * @param parameters
	 *            The configuration file of the unit that needs a TCS.
	 * @param pathname
	 *            The filename of the test results for the given parameters.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void createTCSheet(Parameters parameters, String pathname) throws IOException
	{
		String tag = parameters.getValue(RTracker.productClass() + "UnitSerialNo");
		String type = parameters.getValue(RTracker.productClass() + "UnitType");

		if (tag == null)
		{
			return;
		}

		if (RTracker.productClass().equals("Q330") == false)
		{
			// The placeholder stays if the file cannot be opened. A read error keeps the lines
			// read so far.
			String results = "*** NO ATE TEST DATA ***\n";

			if (pathname != null)
			{
				BufferedReader in = null;

				try
				{
					in = new BufferedReader(new FileReader(pathname));
					results = "";
				}
				catch (FileNotFoundException e)
				{
				}

				String line;

				while (in != null)
				{
					try
					{
						line = in.readLine();
					}
					catch (IOException e)
					{
						break;
					}

					if (line == null)
						break;

					results += line;
					results += "\n";
				}

				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
				}
			}

			parameters.setValue("TestDataResults", results);
		}

		// write out the file
		FileOutputStream out = null;

		try
		{
			// The sheet name comes from the unit's own info-line, parsed again by toTCSFilename.
			String TCSFile = toTCSFilename("TCSheets", toShortString(parameters));
			out = new FileOutputStream(TCSFile);

			HTMLTemplateMgr.setTemplateDir(".");

			String templateName = type + "_TestAndConfigSheet.tf";
			String sheet = HTMLTemplateMgr.getHTML(templateName, parameters);

			out.write(sheet.getBytes());
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

	/**
	 * Views the Test and Config Sheet.
	 *
	 * @param unit
	 *            The unit key as show in the tracker's list.
	 * @throws Exception
	 *             If an IO error occurred.
	 */
	public static void viewTCSheet(String unit) throws Exception
	{
		String fileName = toTCSFilename("TCSheets", unit);

		// An existing sheet is shown as is. Only a missing one is built, and only from the Shipped
		// copy.
		if (new File(fileName).exists() == false)
		{
			// create first --- must load config and test data!

			ConfigFile cfg = new ConfigFile(toCfgFilename("Shipped", unit));
			cfg.read();
			String baseType = cfg.getValue(RTracker.productClass() + "UnitBaseType", "SLATE");
			String testData = latestTestData("Tests", baseType, unit);

			// generate TCSheet
			createTCSheet(cfg, testData);
		}

		String cmd = "explorer " + fileName;
		SystemCall.run(cmd, false);
	}

	/**
	 * Reverts a list of shipped units back to the InProcess directory. The unit's IP addresses are reassigned.
	 *
	 * @param frame The owner frame.
	 * @param units
	 *            An array of unit keys to move.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void revertShippedUnits(Frame frame, Object[] units) throws IOException
	{
		int i;

		for (i = 0; i < units.length; i++)
		{
			String unitId = (String) units[i];

			String cfgFilename = toCfgFilename(null, unitId);

			moveCfg(cfgFilename, "Shipped", "InProcess");

			// make sure IP shows -------- so the reassignment is done
			String inProcessFilename = toCfgFilename("InProcess", unitId);
			ConfigFile cfg = new ConfigFile(inProcessFilename);
			cfg.read();

			// The new addresses are assigned after the file is already in InProcess.
			cfg.setValue("IPAddr2", "--------");
			cfg.setValue("IPAddr", "--------");
			cfg.setValue("IPAddr2", getNextIPAddr(1));
			cfg.setValue("IPAddr", getNextIPAddr(0));
			cfg.setValue("TestDataResults", "");
		}

		touchModTimeFiles();
	}

	/**
	 * Reverts a list of on-hold units back to the InProcess directory.
	 *
	 * @param frame The owner frame.
	 * @param units
	 *            An array of unit keys to move.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void revertOnHoldUnits(Frame frame, Object[] units) throws IOException
	{
		int i;

		for (i = 0; i < units.length; i++)
		{
			String unitId = (String) units[i];
			String cfgFilename = toCfgFilename(null, unitId);
			String inOnHoldFilename = toCfgFilename("OnHold", unitId);

			ConfigFile cfg = new ConfigFile(inOnHoldFilename);
			cfg.read();

			// On-hold units keep their IP addresses when moved back.
			moveCfg(cfgFilename, "OnHold", "InProcess");
		}

		touchModTimeFiles();
	}

	/**
	 * Reverts a scrapped unit back to the InProcess directory under a new name. The unit's IP addresses are
	 * reassigned.
	 *
	 * @param frame The owner frame.
	 * @param unitId
	 *            The unit key of the scrapped unit.
	 * @param newType
	 *            The new configuration filename (without extension) in the InProcess directory.
	 * @throws IOException
	 *             If an IO error occurred.
	 */
	public static void revertScrappedUnit(Frame frame, String unitId, String newType) throws IOException
	{
		// load the scrapped config
		String cfgFilename = toCfgFilename(null, unitId);
		String inScrappedFilename = toCfgFilename("Scrapped", unitId);
		ConfigFile scrapped = new ConfigFile(inScrappedFilename);
		scrapped.read();

		// load to target location --- retype!!!
		String inProcessFilename = "InProcess" + File.separator + newType + ".cfg";
		ConfigFile inProcess = new ConfigFile(inProcessFilename);
		inProcess.load(scrapped);

		// make sure IP shows -------- so the reassignment is done
		inProcess.setValue("IPAddr2", "--------");
		inProcess.setValue("IPAddr", "--------");
		inProcess.setValue("IPAddr2", getNextIPAddr(1));
		inProcess.setValue("IPAddr", getNextIPAddr(0));
		inProcess.setValue("TestDataResults", "");
		// The scrapped file is deleted only after the new file is written.
		inProcess.write();

		// delete the scrapped version
		new File(inScrappedFilename).delete();

		touchModTimeFiles();
	}

	/**
	 * Returns the next tag number for the given base name.
	 *
	 * @param baseType
	 *            The base name (e.g. SLATE, Q660, etc.).
	 * @return The next tag number.
	 */
	public static int getNextTagNumber(String baseType)
	{
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		// Read failures are only shown, so the default of 100 applies when rtracker.cfg cannot be
		// read.
		return cfg.getInt(baseType + "NextTagNumber", 100);
	}

	public static String getMacOUI()
	{
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		return cfg.getValue("MacOUI", "00:00:00");
	}

	public static int getNextMacOffset()
	{
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		// With no keys set, the defaults (next 0x1FFFFFF, final 0) make this return -1, so new
		// units are refused until both offsets are configured. Example: "00001A" with final
		// "0000FF" returns 26.
		int index = Misc.htoi(cfg.getValue("NextMacOffset", "1FFFFFF"));
		int last = Misc.htoi(cfg.getValue("FinalMacOffset", "0"));

		if (index > last)
			return -1;

		return index;
	}

	public static int getNextJVMLicense()
	{
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		// The same rule applies here: with no FinalJVMLicense the result is -1, and the caller
		// then stores no license for the unit.
		int license = cfg.getInt("NextJVMLicense", 1);
		int last = cfg.getInt("FinalJVMLicense", 0);

		if (license > last)
			return -1;

		return license;
	}

	/**
	 * Increment next tag number for the given base name.
	 *
	 * @param baseType
	 *            The base type (e.g. SLATE, Q660, etc.).
	 */
	public static void incNextTagNumber(String baseType)
	{
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		int tag = cfg.getInt(baseType + "NextTagNumber", 100);
		tag++;

		cfg.setValue(baseType + "NextTagNumber", "" + tag);
	}

	public static void incNextMacOffset()
	{
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		int offset = Misc.htoi(cfg.getValue("NextMacOffset", "0"));

		offset++;

		// The offset is stored as six hex digits: "00001A" becomes "00001B".
		cfg.setValue("NextMacOffset", Misc.toHex(offset, 6));
	}

	public static void incNextJVMLicense()
	{
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		int license = cfg.getInt("NextJVMLicense", 0);
		license++;

		cfg.setValue("NextJVMLicense", "" + license);
	}

	/**
	 * Assigns the next IP address scanning all currently used IPs. Unused IP addresses are reused.
	 *
	 * @param which
	 *            0 = network1 (values in x.x.x form) or 1 = network2
	 * @return The IP address to assign to the unit.
	 */
	public static String getNextIPAddr(int which)
	{
		// marks which host numbers are already in use
		boolean[] dhcpMgr = new boolean[255];
		// load config
		ConfigFile cfg = new ConfigFile("rtracker.cfg");

		try
		{
			cfg.read();
		}
		catch (Exception e)
		{
			GUI.error(e.getMessage());
		}

		String network1 = cfg.getValue("IPNetwork1", "192.168.1.");
		String network2 = cfg.getValue("IPNetwork2", "192.168.2.");
		int start = 10;
		int end = 254;

		// When both networks share a prefix, the range stops at 249, and the IPAddr2 of
		// Q330S/Q330HRS units is marked as used too. Otherwise their second address could be
		// handed out again.
		if (network1.equals(network2))
			end = 249;

		try
		{
			// scan in process dir, mark used
			Vector inProcess = getCfgFiles("InProcess");
			int i;

			for (i = 0; i < inProcess.size(); i++)
			{
				ConfigFile inProcessCfg = new ConfigFile("InProcess" + File.separator + (String) inProcess.elementAt(i));
				inProcessCfg.read();

				String addr = inProcessCfg.getValue("IPAddr", "");
				String prefix1 = network1;
				String prefix2 = network2;

				if (addr.startsWith(prefix1))
				{
					addr = addr.substring(prefix1.length());
					// now what is left must be the number
					int num = Misc.atoi(addr);

					// The range check keeps the index inside the 255-slot array, where 254 is the
					// highest valid index.
					if (num >= start && num <= end)
						dhcpMgr[num] = true;
				}

				if (network1.equals(network2))
				{
					// scan Q330S as well
					String unitType = inProcessCfg.getValue(RTracker.productClass() + "UnitType", "Q330");

					if (unitType.equals("Q330S") || unitType.equals("Q330HRS"))
					{
						addr = inProcessCfg.getValue("IPAddr2", "");

						if (addr.startsWith(prefix2))
						{
							addr = addr.substring(prefix2.length());
							// now what is left must be the number
							int num = Misc.atoi(addr);

							if (num >= start && num <= end)
								dhcpMgr[num] = true;
						}
					}
				}
			}

			// scan on hold dir, mark used
			Vector onHold = getCfgFiles("OnHold");

			for (i = 0; i < onHold.size(); i++)
			{
				ConfigFile onHoldCfg = new ConfigFile("OnHold" + File.separator + (String) onHold.elementAt(i));
				onHoldCfg.read();

				String addr = onHoldCfg.getValue("IPAddr", "");
				String prefix1 = network1;
				String prefix2 = network2;

				if (addr.startsWith(prefix1))
				{
					addr = addr.substring(prefix1.length());
					// now what is left must be the number
					int num = Misc.atoi(addr);

					if (num >= start && num <= end)
						dhcpMgr[num] = true;
				}

				if (network1.equals(network2))
				{
					// scan Q330S as well
					String unitType = onHoldCfg.getValue(RTracker.productClass() + "UnitType", "Q330");

					if (unitType.equals("Q330S") || unitType.equals("Q330HRS"))
					{
						addr = onHoldCfg.getValue("IPAddr2", "");

						if (addr.startsWith(prefix2))
						{
							addr = addr.substring(prefix2.length());
							// now what is left must be the number
							int num = Misc.atoi(addr);

							if (num >= start && num <= end)
								dhcpMgr[num] = true;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			GUI.error(e.getMessage());
		}

		// find the first free number and go with it
		int i;

		for (i = start; i <= end; i++)
		{
			if (dhcpMgr[i] == false)
				return which == 0 ? network1 + i : network2 + i;
		}

		// All numbers from start to end are taken. The caller stores this placeholder as the
		// address.
		return "--------";
	}

	// PRIVATE
	private static Vector getCfgFiles(String dir)
	{
		Vector vector = new Vector();
		String[] files = new File(dir).list();

		int i;

		for (i = 0; i < files.length; i++)
		{
			// Only names ending in lower-case ".cfg" count. The order follows File.list and is
			// unspecified.
			if (files[i].endsWith(".cfg") == true)
				vector.add(files[i]);
		}

		return vector;
	}

	/**
	 * Only Q330 pads to four digits: 7 becomes "0007" there and "7" elsewhere.
	 */
	private static String fourPlaces(int n)
	{
		String sn = "" + n;

		if (RTracker.productClass().equals("Q330") == true)
		{
			while (sn.length() < 4)
				sn = "0" + sn;
		}

		return sn;
	}

	private static void moveCfg(String cfg, String srcDir, String destDir) throws IOException
	{
		String src = srcDir + File.separator + cfg;
		String dest = destDir + File.separator + cfg;
		// The source is deleted only after the copy returns, so a failed copy leaves the unit
		// where it was.
		FileUtil.copy(src, dest);
		new File(src).delete();
	}
}
