/*
 * Keeps a record of built units and their boards as .cfg files in working-directory folders, and
 * moves those files between folders as a unit goes into process, on hold, shipped, scrapped or
 * deleted. Each list getter caches a sorted list of one-line unit summaries per folder. It reloads
 * a list only when that folder's .mt marker file has a newer modification time, so every operation
 * that changes a folder calls touchModTimeFiles afterwards. The summary lines built by
 * toShortString ("tag type ip comment") are passed back in as keys, and toCfgFilename,
 * toPedFilename and toTCSFilename parse them to find the matching files. Tag, MAC and JVM license
 * counters and the network settings live in etracker.cfg, which is read fresh on every call; init
 * must run first so the folders and marker files exist.
 */
package kmi.etracker;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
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
 * All members are static, so the caches, locks and the last-used board values below are shared by
 * every caller in the process.
 */
public class ETrackerOps {
    //old data cache as of last disk reading.  Set to null to reread
    private static long _inProcessModTime = 0;
    /**
     * Each stored time is the marker file's modification time when its list was last built, and is
     * compared against the marker's current time to decide whether to reload.
     */
    private static long _shippedModTime = 0;
    private static long _onHoldModTime = 0;
    private static long _scrappedModTime = 0;
    
    /**
     * A null cache forces a read on the next get whatever the marker time says, which covers the
     * first call and a marker file that does not exist.
     */
    private static Vector _inProcessCache = null;
    private static Vector _shippedCache = null;
    private static Vector _onHoldCache = null;
    private static Vector _scrappedCache = null;
    
    /**
     * One lock per folder lets the four lists load in parallel while keeping two threads from
     * rebuilding the same list at once.
     */
    private static Object _sync1 = new Object();
    private static Object _sync2 = new Object();
    private static Object _sync3 = new Object();
    private static Object _sync4 = new Object();

    static public String dash = null; //set to last used unit dash number
    /**
     * These are reset by newInProcessPart and then refilled from the first board the user edits,
     * so the rest of a serial-number range reuses the same dash number and revisions.
     */
    static public String boardRev = null;
    static public String boardPLRev = null;

    //board part numbers, also used as the folder names under Boards
    static String frontPanelPN = "114250-PL";
    static String sdBoardPN = "114255-PL";
    static String cpuBoardPN = "811473";
    static String carrierBoardPN = "114260-PL";
    static String sensorBoardPN = "114265-PL";
    static String epiModulePN = "110300-PL";
    
/**
 * Creates the working folders and mod-time files if needed and starts
 * reading the unit lists in the background.
 */
public static void
init()
	throws IOException
{
    // mkdir only creates a folder that is absent and is harmless when it already exists, so init
    // can run on every start.
    new File("InProcess").mkdir();
    new File("Shipped").mkdir();
    new File("OnHold").mkdir();
    new File("Scrapped").mkdir();
    new File("Deleted").mkdir();
    new File("TCSheets").mkdir();
    // After the first run every marker exists, so getModTime returns a real time rather than -1
    // for all four lists.
    if (getModTime("inprocess.mt") < 0)
        updateModTime("inprocess.mt");
    if (getModTime("shipped.mt") < 0)
        updateModTime("shipped.mt");
    if (getModTime("onhold.mt") < 0)
        updateModTime("onhold.mt");
    if (getModTime("scrapped.mt") < 0)
        updateModTime("scrapped.mt");

    //Parallelize the reading of these lists.  With a little luck, they are
    //cached and ready to go when the user hits the buttons to actually open
    //one of them.
    new ListReadWorker().start();
}

/**
 * @return read-only Vector of strings in short format.
 * The caller must not modify this vector!
 */
public static Vector
getInProcessList()
	throws IOException
{
    // Both the background ListReadWorker and the GUI thread call this method, so a caller that
    // arrives during a reload waits and then receives the freshly built list.
    synchronized (_sync1) {
        long t = getModTime("inprocess.mt");
        // Only a strictly newer marker time triggers a reload; an equal time keeps the cached
        // Vector, which is returned itself rather than copied.
        if (_inProcessCache == null || t > _inProcessModTime) {
            _inProcessCache = filenamesToList("InProcess", getCfgFiles("InProcess"));
            _inProcessModTime = t;
        }
        return _inProcessCache;
    }
}

/**
 * @return read-only Vector of strings in short format.
 * The caller must not modify this vector!
 */
public static Vector
getShippedList()
	throws IOException
{
    synchronized (_sync2) {
        long t = getModTime("shipped.mt");
        if (_shippedCache == null || t > _shippedModTime) {
            _shippedCache = filenamesToList("Shipped", getCfgFiles("Shipped"));
            _shippedModTime = t;
        }
        return _shippedCache;
    }
}

/**
 * @return read-only Vector of strings in short format.
 * The caller must not modify this vector!
 */
public static Vector
getOnHoldList()
	throws IOException
{
    synchronized (_sync3) {
        long t = getModTime("onhold.mt");
        if (_onHoldCache == null || t > _onHoldModTime) {
            _onHoldCache = filenamesToList("OnHold", getCfgFiles("OnHold"));
            _onHoldModTime = t;
        }
        return _onHoldCache;
    }
}

/**
 * @return read-only Vector of strings in short format.
 * The caller must not modify this vector!
 */
public static Vector
getScrappedList()
	throws IOException
{
    synchronized (_sync4) {
        long t = getModTime("scrapped.mt");
        if (_scrappedCache == null || t > _scrappedModTime) {
            _scrappedCache = filenamesToList("Scrapped", getCfgFiles("Scrapped"));
            _scrappedModTime = t;
        }
        return _scrappedCache;
    }
}

/**
 * Call this method to trigger a ModTime write after any operation that
 * modifies one of the subfolders.  This tells the cached data model that
 * it needs to re-load info about that subfolder.
 */
public static void
touchModTimeFiles()
{
    // All four markers are rewritten whichever folders changed, so every cached list reloads on
    // its next get. An IOException on one marker skips the markers after it and is only printed.
    try {
        updateModTime("inprocess.mt");
        updateModTime("shipped.mt");
        updateModTime("onhold.mt");
        updateModTime("scrapped.mt");
    }
    catch (IOException e) {
        e.printStackTrace();
    }
}

/**
 * The modification time of the named file is set to the current time.
 * Call this each time the corresponding sub-folder is modified in any
 * way which affects its contents.
 */
private static void
updateModTime(String filename)
	throws IOException
{
    OutputStream fos = null;
    try {
        // Opening the stream truncates any old content, and writing one byte sets the file's
        // modification time to now, so each marker stays a single zero byte.
        fos = new FileOutputStream(filename);  //creates file if needed    
        fos.write(0);  //set modtime to current time
    }
    finally {
        if (fos != null)
            fos.close();
    }
}

/**
 * Reads the mod-time of the named file.
 * Returns -1 if the file is non-existant.
 */
private static long
getModTime(String filename)
	throws IOException
{
    File f = new File(filename);
    // lastModified gives milliseconds since the epoch, so any existing file compares greater than
    // the -1 returned for a missing one.
    return (!f.exists()) ? -1 : f.lastModified();
}

/**
 * Builds one summary line per .cfg file in the folder and then sorts the lines as plain strings. A
 * file with no serial-number value makes toShortString return null; it is reported on the console
 * as corrupted and left out of the list.
 */
private static Vector
filenamesToList(String dirname, Vector filenames)
	throws IOException
{
    Vector lines = new Vector();
    String basedir = dirname + File.separator;

    //Create a String representing each file
    for (int i=0; i<filenames.size(); ++i) {
        ConfigFile cfg = new ConfigFile(basedir + (String)filenames.elementAt(i));
        cfg.read();  
        if(toShortString(cfg) != null) { 
        	lines.add(toShortString(cfg));
        } else {
        	System.out.println("*** CFG file " + (String)filenames.elementAt(i) + " is CORRUPTED!!");
        }

    }

    //Sort the vector
    Collections.sort(lines);

    return lines;
}

/**
 * Takes a summary line, not a bare serial number. It reads the unit file before moving it, so the
 * seven board serial numbers are still at hand after the unit file has left InProcess.
 */
public static void
moveToShipped(String serialNumber)
	throws IOException
{
    String s1 = toCfgFilename("InProcess", serialNumber);
    ConfigFile cfg = new ConfigFile(s1);
    cfg.read();
    // The address fields are set to the dash placeholder. Q330 units keep their gateway and DNS
    // values.
    cfg.setValue("IPAddr", "--------");
    cfg.setValue("IPAddr2", "--------");
    if(!ETracker.productClass().equals("Q330")) {
        cfg.setValue("Gateway", "--------");
        cfg.setValue("DNS1", "--------");
        cfg.setValue("DNS2", "--------");
    }
    
    // The name is built without a folder because moveCfg adds both the source and the destination
    // folder itself.
    String s2 = toCfgFilename(null, serialNumber);
    moveCfg(s2, "InProcess", "Shipped");

    // Each attached board's file moves from its part-number InProcess folder to Shipped. An unset
    // serial-number field gives NA.cfg, and the three sensor slots share one part-number folder.
    moveBoard(cfg.getValue("FrontPanelSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + frontPanelPN + "/InProcess/", System.getProperty("user.dir") + "/Boards/" + frontPanelPN + "/Shipped/");
    moveBoard(cfg.getValue("SDSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/"  + sdBoardPN + "/InProcess/", System.getProperty("user.dir") + "/Boards/"  + sdBoardPN + "/Shipped/");
    moveBoard(cfg.getValue("CPUBoardSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/"  + cpuBoardPN + "/InProcess/", System.getProperty("user.dir") + "/Boards/"  + cpuBoardPN + "/Shipped/");
    moveBoard(cfg.getValue("CarrierSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/"  + carrierBoardPN + "/InProcess/", System.getProperty("user.dir") + "/Boards/"  + carrierBoardPN + "/Shipped/");
    moveBoard(cfg.getValue("SensorInterface1SerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/"  + sensorBoardPN + "/InProcess/", System.getProperty("user.dir") + "/Boards/"  + sensorBoardPN + "/Shipped/");
    moveBoard(cfg.getValue("SensorInterface2SerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/"  + sensorBoardPN + "/InProcess/", System.getProperty("user.dir") + "/Boards/"  + sensorBoardPN + "/Shipped/");
    moveBoard(cfg.getValue("SensorInterface3SerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/"  + sensorBoardPN + "/InProcess/", System.getProperty("user.dir") + "/Boards/"  + sensorBoardPN + "/Shipped/");
    
    touchModTimeFiles();
}

/**
 * Units go on hold with their addresses and boards left where they are, and getNextIPAddr scans
 * OnHold, so those addresses stay counted as taken.
 */
public static void
moveToOnHold(Vector serialNumbers)
	throws IOException
{
    for (int i=0; i<serialNumbers.size(); ++i) {        
        String s1 = toCfgFilename("InProcess", (String)serialNumbers.elementAt(i));
        new ConfigFile(s1).read();

        String s2 = toCfgFilename(null, (String)serialNumbers.elementAt(i));
        moveCfg(s2, "InProcess", "OnHold");
    }
    touchModTimeFiles();
}

/**
 * Blanks the address fields like moveToShipped, but the attached board files are not moved and
 * stay in their InProcess folders.
 */
public static void
moveToScrapped(Vector serialNumbers)
	throws IOException
{

    for (int i=0; i<serialNumbers.size(); ++i) {
        String s1 = toCfgFilename("InProcess", (String)serialNumbers.elementAt(i));
        ConfigFile cfg = new ConfigFile(s1);
        cfg.read();
        cfg.setValue("IPAddr", "--------");
        cfg.setValue("IPAddr2", "--------");
        if(!ETracker.productClass().equals("Q330")) {
        	cfg.setValue("Gateway", "--------");
        	cfg.setValue("DNS1", "--------");
        	cfg.setValue("DNS2", "--------");
        }

        String s2 = toCfgFilename(null, (String)serialNumbers.elementAt(i));
        moveCfg(s2, "InProcess", "Scrapped");
    }
    touchModTimeFiles();
}

/**
 * Deleting only moves the file into the Deleted folder, so the unit file is kept on disk.
 */
public static void
deleteFromInProcess(Vector serialNumbers)
	throws IOException
{
    for (int i=0; i<serialNumbers.size(); ++i) {
        String s = toCfgFilename(null, (String)serialNumbers.elementAt(i));
        moveCfg(s, "InProcess", "Deleted");
    }
    touchModTimeFiles();
}

public static void
deleteFromShipped(Vector serialNumbers)
	throws IOException
{
    for (int i=0; i<serialNumbers.size(); ++i) {
        String s = toCfgFilename(null, (String)serialNumbers.elementAt(i));
        moveCfg(s, "Shipped", "Deleted");
    }
    touchModTimeFiles();
}

public static void
deleteFromOnHold(Vector serialNumbers)
	throws IOException
{
    for (int i=0; i<serialNumbers.size(); ++i) {
        String s = toCfgFilename(null, (String)serialNumbers.elementAt(i));
        moveCfg(s, "OnHold", "Deleted");
    }
    touchModTimeFiles();
}

public static void
printInProcessList(Object[] data)
	throws Exception
{
    // A non-empty array holds the rows the user selected; an empty one prints the whole folder
    // list from the cache instead.
    if (data.length > 0) {
        Vector v = new Vector(data.length);
        for (int i=0; i<data.length; ++i)
            v.add(data[i]);
        printSummaryList("In Process Units", v);
    }
    else
        printSummaryList("In Process Units", getInProcessList());
}

public static void
printShippedList(Object[] data)
	throws Exception
{
    if (data.length > 0) {
        Vector v = new Vector(data.length);
        for (int i=0; i<data.length; ++i)
            v.add(data[i]);
        printSummaryList("Shipped Units", v);
    }
    else
        printSummaryList("Shipped Units", getShippedList());
}

public static void
printOnHoldList(Object[] data)
	throws Exception
{
    if (data.length > 0) {
        Vector v = new Vector(data.length);
        for (int i=0; i<data.length; ++i)
            v.add(data[i]);
        printSummaryList("On-Hold Units", v);
    }
    else
        printSummaryList("On-Hold Units", getOnHoldList());
}

public static void
printScrappedList(Object[] data)
	throws Exception
{
    if (data.length > 0) {
        Vector v = new Vector(data.length);
        for (int i=0; i<data.length; ++i)
            v.add(data[i]);
        printSummaryList("Scrapped Units", v);
    }
    else
        printSummaryList("Scrapped Units", getScrappedList());
}

/**
 * Opens the Param Editor on an existing board file, looked up by serial number under the given
 * part-number folder.
 */
public static void
editPart(Frame parentFrame, String productLine, String bdTypeFolder, String serialNumber)
{
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        // Reading etracker.cfg first means a missing or unreadable settings file stops the edit
        // with an error before any board file is touched.
        cfg.read();
    }
    catch (Exception e) {
        GUI.error(e.getMessage());
        return;
    }

    String serialNo = serialNumber;

    //look for cfg file with same tag number in InProcess and Shipped
    String s1 = System.getProperty("user.dir") + "/Boards/" + bdTypeFolder + "/InProcess";
    String s2 = System.getProperty("user.dir") + "/Boards/"+ bdTypeFolder + "/Shipped";
   
    String cfgFilename;
    // Only the InProcess folder is created here; a missing Shipped folder simply fails the second
    // existence test.
    new File(s1).mkdirs();
    
    //Check if unit exists in InProcess
    cfgFilename = s1 + "/" + serialNo + ".cfg";
    // InProcess is searched first, so if a serial number exists in both folders, the InProcess
    // copy is the one edited.
    if (!new File(cfgFilename).exists()) {
        //Check if unit exists in Shipped
         cfgFilename = s2 + "/" + serialNo + ".cfg";

        if (!new File(cfgFilename).exists()) {
            String message = "Board with serial number " + serialNo + " does not exist.";
            GUI.error(message);
            return;
        }
    }

    //Let user edit the parameters held in the file
    cfg = new ConfigFile(cfgFilename);
    ParamEditor pe = new ParamEditor(parentFrame, "Parameter Editor",
                                     "newboard.ped", cfgFilename);
    // The markers are touched only when the user saves, not when the editor is cancelled.
    if (!pe.isCancelled()) 
        touchModTimeFiles();
}

/**
 * Creates InProcess board config files for a single serial number or a
 * range such as 100-200.  The first new board is shown in the Param Editor
 * and its dash number and revisions are used for the rest of the range.
 * Boards that already exist are listed to the user.
 */
public static void
newInProcessPart(Frame parentFrame, String productLine, String bTypeFolder, String product, boolean dashFiller, String targetBoxSrialNumber)
{
	//Reset the global data for the new part
	dash = "";
	// Clearing these means the first board of this call starts with empty dash and revision fields
	// instead of values left over from an earlier part.
	boardPLRev = "";
	boardRev = "";
	
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    }
    catch (Exception e) {
        GUI.error(e.getMessage());
        return;
    }

    String rangeSerialNumbers = product;

    //Calculate first and last boards in the range
    int firstSerialNo = 0;
    int lastSerialNo = 0;
    String serialNo = null;
    // A range needs exactly two parts around the dash: "100-200" gives first 100 and last 200.
    // "100-" yields one token and is rejected, and "200-200" is rejected because first must be
    // below last.
    if(product.contains("-")) {
    StringTokenizer tokenizer = new StringTokenizer(rangeSerialNumbers,"-");
    if(tokenizer.countTokens() != 2) {
     GUI.error("Serial Number entry format incorrect.  Use range format example:  100-200");
     return;
    }    		
    firstSerialNo = Misc.atoi(tokenizer.nextToken().trim()); 
    lastSerialNo = Misc.atoi(tokenizer.nextToken().trim());
	if(firstSerialNo >= lastSerialNo) {
	 GUI.error("Error: First Serial number in range greater than or equal to last serial number.  Use range format example:  100-200.  Please Retry.");
	 return;
    }
    }
    else { 
    	// Without a dash the whole entry is one serial number, so first and last are equal; e.g.
    	// "123" gives 123 for both.
    	int rangeInt = Misc.atoi(rangeSerialNumbers); 
    	firstSerialNo = rangeInt;
    	lastSerialNo = rangeInt;
    } 

    //InProcess folder for this board part number
    String s1 = System.getProperty("user.dir") + "/Boards/" + bTypeFolder + "/InProcess";

    String cfgFilename;
    new File(s1).mkdirs();

    Vector legacyBoardList = new Vector();
    boolean userEnteredData = true; 
    
    //Legacy board can be designated by using a range eg 202-207 or a single board
    if(product.contains("-")) {
    	//Check if each board of the range exists in InProcess
       for(int i = firstSerialNo; i <= lastSerialNo; i++ ) {
    	serialNo = ""+i;
        // The target box serial number is used as a prefix, so prefix "A" with serial 101 gives
        // the file A101.cfg.
        cfgFilename = s1 + "/" + targetBoxSrialNumber + serialNo + ".cfg";
     
        // An existing board is never overwritten; it is listed for the closing notice and the loop
        // moves on to the next number.
        if (new File(cfgFilename).exists()) {
        	legacyBoardList.add("" + targetBoxSrialNumber + serialNo);
        	continue;
        }

         //Fill the new file with the user's input
         int sequence = 0;
         cfg = new ConfigFile(cfgFilename);
         
         cfg.setValue("BoardSerialNo", "" + targetBoxSrialNumber + serialNo);
         cfg.setValue("BoardPartNo", bTypeFolder);
         cfg.setValue("BoardType", productLine);
         // The test date is stamped as the month abbreviation, a two-digit day and the four-digit
         // year at the time of creation.
         DateFormat date_format = new SimpleDateFormat("MMM dd, yyyy");
         long currentTime = System.currentTimeMillis();
         cfg.setValue("BoardTestDate", date_format.format(new Date(currentTime)));
         // For the first board these are the empty strings set above; for later boards they hold
         // what the user entered on the first one.
         cfg.setValue("BoardDashNumber", dash);
         cfg.setValue("BoardRev", boardRev);
	     cfg.setValue("BoardPLRev", boardPLRev);

         //Only the first new board is edited by the user
         if (userEnteredData) {
             ParamEditor pe =
                 new ParamEditor(parentFrame, "Parameter Editor",
                                 "newboard.ped", cfgFilename);
             if (pe.isCancelled()) {
                 //New file is only half complete.  Get rid of it now.
                 new File(cfgFilename).delete();
                 return;
             }
             else {
                 //Remember the user's values for the rest of the range
                 ConfigFile tempCfg = new ConfigFile(cfgFilename);
                 try {
                     tempCfg.read();
                     dash =  tempCfg.getValue("BoardDashNumber", "");
                     boardRev =  tempCfg.getValue("BoardRev", "");
                     boardPLRev =  tempCfg.getValue("BoardPLRev", "");
                 }
                 catch (Exception e) {
                     GUI.error("Failed to read cfg file: " + cfgFilename);
                     new File(cfgFilename).delete();
                     return;
                 }
                 // Clearing the flag stops the editor from opening again, so the remaining boards
                 // in the range get the preset values without user input.
                 userEnteredData = false;
                 touchModTimeFiles();
             }
         }
        }
    }
    else{
     //Check if unit exists in InProcess for a single board
    serialNo = rangeSerialNumbers;
    cfgFilename = s1 + "/" + targetBoxSrialNumber + serialNo + ".cfg";
    // An existing single board ends the method here with the notice and no editor.
    if (new File(cfgFilename).exists()) {
    	String displayString = new String("Following boards already exist in database:\n");
   		for( int i = 0; i <legacyBoardList.size(); i++) {
   			displayString += legacyBoardList.elementAt(i) + "\n";
   		}
   		GUI.info(displayString);
   		touchModTimeFiles();
   		return;
    }
    
    //Fill the new file with the user's input
    int sequence = 0;
    cfg = new ConfigFile(cfgFilename);
    
    cfg.setValue("BoardSerialNo", "" + targetBoxSrialNumber + serialNo);
    cfg.setValue("BoardPartNo", bTypeFolder);
    cfg.setValue("BoardType", productLine);
    DateFormat date_format = new SimpleDateFormat("MMM dd, yyyy");
    long currentTime = System.currentTimeMillis();
    cfg.setValue("BoardTestDate", date_format.format(new Date(currentTime)));
    cfg.setValue("BoardDashNumber", dash);
    cfg.setValue("BoardRev", boardRev);
    cfg.setValue("BoardPLRev", boardPLRev);

    //Let the user edit the new board
    if (userEnteredData) {
        ParamEditor pe =
            new ParamEditor(parentFrame, "Parameter Editor",
                            "newboard.ped", cfgFilename);
        if (pe.isCancelled()) {
            //New file is only half complete.  Get rid of it now.
            new File(cfgFilename).delete();
            return;
        }
        else {
            ConfigFile tempCfg = new ConfigFile(cfgFilename);
            try {
                tempCfg.read();
                dash =  tempCfg.getValue("BoardDashNumber", "");
                boardRev =  tempCfg.getValue("BoardRev", "");
                boardPLRev =  tempCfg.getValue("BoardPLRev", "");
            }
            catch (Exception e) {
                GUI.error("Failed to read cfg file: " + cfgFilename);
                new File(cfgFilename).delete();
                return;
            }
            touchModTimeFiles();
        }
    }
    }

    
    // In the range case this tells the user which serial numbers were skipped because their files
    // already existed.
    if(!legacyBoardList.isEmpty()) {
	String displayString = new String("Following boards already exist in database:\n");
		for( int i = 0; i <legacyBoardList.size(); i++) {
			displayString += legacyBoardList.elementAt(i) + "\n";
		}
		GUI.info(displayString);
    }

    // The markers are touched once more at the end, covering ranges where every board already
    // existed and no editor ran.
    touchModTimeFiles();
}

/**
 * Creates an InProcess unit config file with the unit type, IP addresses,
 * tag number and MAC address filled in, then runs the Param Editor so the
 * user can fill in the rest.  The file is deleted if the user cancels.
 */
public static void
newInProcessUnit(Frame parentFrame, String product)
{
    // The product name is uppercased and its spaces become underscores, e.g. "Q330 HR" becomes
    // Q330_HR, and this form names the unit file and its parameter file.
    String unitType = product.toUpperCase().replace(' ', '_');

    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    }
    catch (Exception e) {
        GUI.error(e.getMessage());
        return;
    }

    // A setting such as Q330_HR_BASETYPE can map the type to a base type; without one, the type is
    // its own base type.
    String baseType = cfg.getValue(unitType + "_BASETYPE", unitType);

    //Find the MAC address offset for the new unit
    int nextOffset = getNextMacOffset();
    if (nextOffset >= 0) {
        String OUI = getMacOUI();
        // The offset text is split into three two-character pairs after the OUI; e.g. "00A1B2"
        // gives OUI + ":00:A1:B2".
        String macOffset1 = Misc.toHex(nextOffset, 6);
        String macAddress = OUI + ":"
            + macOffset1.substring(0,2) + ":"
            + macOffset1.substring(2,4) + ":"
            + macOffset1.substring(4,6);

        //Find the tag number of the new unit
        int tagNo = getNextTagNumber(product);

        //Fill the new file with the user's input
        String s = "InProcess"
            + File.separator + unitType + "_" + fourPlaces(tagNo) + ".cfg";
        cfg = new ConfigFile(s);
        cfg.setValue(ETracker.productClass() + "UnitType", unitType);
        cfg.setValue(product + "UnitTitle", product);
        cfg.setValue(ETracker.productClass() + "UnitBaseType", baseType);
        // Each call rescans the unit files, so both sides get the lowest free host number, one on
        // network 2 and one on network 1.
        cfg.setValue("IPAddr2", getNextIPAddr(1));
        cfg.setValue("IPAddr", getNextIPAddr(0));
        cfg.setValue(ETracker.productClass() + "UnitSerialNo", "" + tagNo);
        // Q330 and Rock2 units get no MAC address field, although the MAC offset check above still
        // applies to them.
        if (!ETracker.productClass().equals("Q330") && !ETracker.productClass().equals("Rock2"))
            cfg.setValue("ProcBoardMACAddress", macAddress);

        //Other parameters are entered by the user
        String paramfile = unitType + "_params1.ped";
        ParamEditor pe =
            new ParamEditor(parentFrame, "Parameter Editor",
                            paramfile, s);
        // The parameter file named by the type, e.g. Q330_HR_params1.ped, drives which fields the
        // user fills in.
        if (pe.isCancelled()) {
            //New file is only half complete.  Get rid of it now.
            new File(s).delete();
        }
        else {
            // Rock2 units do not consume a MAC offset, matching the field skipped above.
            incNextTagNumber(product);
            if(!ETracker.productClass().equals("Rock2"))
            	incNextMacOffset();
            touchModTimeFiles();
        }
    }
    else
        GUI.error("Sorry, no more MAC addresses available!");
}

/**
 * Builds the line shown in the lists: tag, type, IP address and comment separated by four spaces.
 * It returns null when the serial-number field is absent. A tag shorter than four characters gets
 * exactly one leading zero, so "123" becomes "0123" and "42" becomes "042". A missing type or IP
 * address is appended as the text "null" by StringBuffer.
 */
public static String
toShortString(Parameters cfg)
{
    StringBuffer sb = new StringBuffer();

    String tag = cfg.getValue(ETracker.productClass() + "UnitSerialNo");
    if(tag == null) 
    	return null;
    
    if (tag.length() < 4)
        sb.append("0");
    sb.append(tag);
    sb.append("    ");
    sb.append(cfg.getValue(ETracker.productClass() + "UnitType"));
    sb.append("    ");
    sb.append(cfg.getValue("IPAddr"));
    sb.append("    ");
    sb.append(cfg.getValue("Comment", ""));

    return sb.toString();
}

public static String
toPedFilename(String line, int i)
{
    // The first token is parsed but not used; only the second token, the type, matters. E.g. "0123
    // Q330 ..." with i = 2 gives "Q330_params2.ped". A line with fewer than two tokens makes
    // nextToken throw.
    StringTokenizer tokens = new StringTokenizer(line);

    int tagNumber = Misc.atoi(tokens.nextToken());
    String type = tokens.nextToken();

    return type + "_params" + i + ".ped";
}

public static String
toCfgFilename(String dirname, String line)
{
    // The tag token goes through Misc.atoi and then fourPlaces, so for the Q330 class "0123 Q330
    // ..." becomes Q330_0123.cfg. Other classes use the number unpadded.
    StringTokenizer tokens = new StringTokenizer(line);

    int tagNumber = Misc.atoi(tokens.nextToken());
    String type = tokens.nextToken();

    if (dirname != null) {
        return dirname + File.separator + type + "_"
            + fourPlaces(tagNumber) + ".cfg";
    }
    else
        return type + "_" + fourPlaces(tagNumber) + ".cfg";
}

public static String
toTCSFilename(String dirname, String line)
{
    // Unlike toCfgFilename, the serial is kept as text and gets only one leading zero when shorter
    // than four characters; e.g. "0123 Q330 ..." in TCSheets becomes TCSheets/Q330_0123.html.
    StringTokenizer tokens = new StringTokenizer(line);

    String serialNo = tokens.nextToken(); 
    if (serialNo.length() < 4)
    	serialNo = "0" + serialNo;

    if (dirname != null) {
        return dirname + File.separator + tokens.nextToken() + "_"
            + serialNo + ".html";
    }
    else
        return tokens.nextToken() + "_" + serialNo + ".html";
}

/**
 * Find newest file with a given filename to the maximum depth of the subtree.
 * Recursive.
 * 
 * @param path start directory for search
 * @param filename base filename of the file to look for
 * @param latest the most recently found file's time so far
 * 
 * @return directory holding the newest file, or null if no files found
 */
public static String
latestFile(String path, String filename, long latest)
{
    // Each subdirectory is searched with the caller's current best time, so a subtree returns a
    // directory only when its file is newer than anything found so far. Ties keep the earlier
    // find. Names match case-insensitively, and a directory that cannot be listed yields no
    // entries.
    File dir = new File(path);
    String[] entries = dir.list();
    String newest = null;
    if (entries != null) {
        for (int i=0; i<entries.length; i++) {
            File tmpFile =
                new File(path + File.separator + entries[i]);
            if (tmpFile.isDirectory()) {
                String sub = latestFile(path + File.separator + entries[i], filename, latest);
                if (sub != null) {
                    tmpFile = new File(sub + File.separator + filename);
                    long tempDate = tmpFile.lastModified();
                    if (tempDate > latest) {
                        latest = tempDate;
                        newest = sub;
                    }
                }
            }
            else {
                if (entries[i].equalsIgnoreCase(filename)) {
                    tmpFile = new File(path + File.separator + filename);
                    long tempDate = tmpFile.lastModified();
                    if (tempDate > latest) {
                        latest = tempDate;
                        newest = path;
                    }
                }
            }
        }
    }
    return newest;
}

/**
 * @return null if no files found
 */

public static String
latestTestData(String basedir, String folder, String tagNumber)
{
    // The test file name uses the tag as an integer, so "0123 ETNA2 ..." looks for unit_123.txt if
    // Misc.atoi yields 123. The -1 starting time lets any existing file win the first comparison.
    int tagNo = Misc.atoi((new StringTokenizer(tagNumber)).nextToken());
    File f = new File(basedir + File.separator + folder);
    String root = f.getAbsolutePath();
    long latest = -1;
    String filename = "unit_" + tagNo + ".txt";
    root = latestFile(root, filename, latest);
    if (root == null)
        return null;
    else
        return root + File.separator + filename;
}

/**
 * Writes the title, a blank line and then one row per entry to a temporary file, and opens that
 * file in Notepad. The four-space column gaps from toShortString are replaced through StrUtil so
 * the columns line up on tabs. The temporary file is removed when the JVM exits, and an empty list
 * produces nothing.
 */
public static void
printSummaryList(String title, Vector data)
	throws Exception
{
    //Ignore empty lists
    if (data.size() < 1)
        return;

    //Create a temporary output file out of the list
    File f = File.createTempFile("RTr_", null);
    f.deleteOnExit();
    FileWriter w = new FileWriter(f);
    w.write(title);
    w.write(Misc.EOL);
    w.write(Misc.EOL);
    StringBuffer text = new StringBuffer();
    for (int i=0; i<data.size(); ++i) {
        w.write(Misc.EOL);
        String s = (String)data.elementAt(i);
        // replace the column spacing with tabs
        text.setLength(0);
        text.append(s);
        StrUtil.stringBufferReplace(text, 0, "    ", "\t ");
        w.write(text.toString());
    }
    w.close();

    //Open the temporary file in notepad
    String command = "notepad " + f.getAbsolutePath();
    SystemCall.run(command, false);
}

/**
 * Lists every tag of the unit's config as "tag: value" in a TreeSet, so the lines come out sorted
 * alphabetically. A unit title line heads the output, and the result opens in Notepad.
 */
public static void
printUnit(String dir, String line)
	throws Exception
{
    String filename = toCfgFilename(dir, line);
    ConfigFile cfg = new ConfigFile(filename);
    cfg.read();

    TreeSet sortedList = new TreeSet();
    Enumeration e = cfg.getTags();
    while (e.hasMoreElements()) {
        String tag = (String)e.nextElement();
        String value = cfg.getValue(tag, "");
        sortedList.add(tag + ": " + value);
    }

    //Create a temporary output file out of the list
    File tempFile = File.createTempFile("RTr_", null);
    tempFile.deleteOnExit();
    FileWriter fw = new FileWriter(tempFile);

    StringTokenizer tokens = new StringTokenizer(line);
    int tagNumber = Misc.atoi(tokens.nextToken());
    String type = tokens.nextToken();
    // newInProcessUnit stores the title under the product name as typed, while the line carries
    // the uppercased type, so these two types are mapped back to their mixed-case spelling to find
    // the UnitTitle key.
    if (type.equals("ETNA2"))
        type = "Etna2";
    if (type.equals("ICOBI3"))
        type = "iCobi3";
    fw.write( cfg.getValue(type + "UnitTitle") + " Unit #" +
              cfg.getValue(ETracker.productClass() + "UnitSerialNo", "")  );
    fw.write(Misc.EOL);
    fw.write(Misc.EOL);

    Iterator i = sortedList.iterator();
    while (i.hasNext()) {
        String s = (String)i.next();
        fw.write(s);
        fw.write(Misc.EOL);
    }
    fw.close();

    //Open the temporary file in notepad
    String command = "notepad " + tempFile.getAbsolutePath();
    SystemCall.run(command, false);
}

/**
 * Converts an ETNA2 or ICOBI3 unit to the other unit type by copying its
 * latest ATE test data to a file named after the next tag number of the
 * new type.
 *
 * @param parent Frame for centering new UI
 * @param s unit line of the unit to convert
 * @param t current unit type
 */
public static void
convertUnit(Frame parent, String s, String t)
	throws IOException
{
    ConfigFile cfg = new ConfigFile(toCfgFilename("InProcess", s));

    ConfigFile cfgCopy = cfg;

    String convertFrom = t;
    String convertTo = "";

    // Any other type leaves convertTo empty, so the tag lookup below uses the key "NextTagNumber"
    // with nothing in front of it.
    if (convertFrom.equals("ETNA2")) {
        convertTo = "iCOBI3";
    }
    else if (convertFrom.equals("ICOBI3")) {
        convertTo = "Etna2";
    }
    // The counter key takes the type's spelling in RockTypes, as the key of a new unit does
    ConfigFile settings = new ConfigFile("etracker.cfg");
    settings.read();
    // RockTypes is a semicolon-separated list; a case-insensitive match replaces convertTo with
    // the list's spelling, e.g. a list entry "iCobi3" turns "iCOBI3" into "iCobi3".
    for (StringTokenizer types = new StringTokenizer(settings.getValue("RockTypes", ""), ";"); types.hasMoreTokens();) {
        String type = types.nextToken();
        if (type.equalsIgnoreCase(convertTo))
            convertTo = type;
    }

    String rockSerialNumber = cfg.getValue("RockUnitSerialNumber");

    //get new serial number for converted unit
    String newUnitSerialNumber = "" + getNextTagNumber(convertTo);

    touchModTimeFiles();

    //save unit test data file to new name
    String oldFile = latestTestData("Tests", "ETNA2", s);
    if (oldFile != null) {
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            reader = new BufferedReader(new FileReader(oldFile));
            writer = new BufferedWriter(new FileWriter("Tests" + File.separator + "ETNA2/unit_" + newUnitSerialNumber + ".txt"));
        }
        catch (FileNotFoundException e) {
            GUI.error("No ATE Test Data found!");
            if (reader != null)
                reader.close();
            return;
        }

        String line = null;

        while (true) {
            try {
                line = reader.readLine();
            }
            catch (IOException e) {
                break;
            }
            if (line == null)
                break;
            // The "For S/N" test comes first because such a line also contains "S/N:"; a line with
            // "For S/N" is rewritten once as "For S/N: " followed by the new number.
            if (line.toUpperCase().contains("FOR S/N"))
                line = "For S/N: " + newUnitSerialNumber;
            else if (line.toUpperCase().contains("S/N:"))
                line = "  S/N: " + newUnitSerialNumber;

            // equalsIgnoreCase is needed because the RockTypes pass above may have changed the
            // spelling of convertTo.
            if (convertTo.equalsIgnoreCase("iCOBI3") && line.contains("Etna2"))
                line = line.replace("Etna2", "iCOBI3");

            writer.write(line);
            writer.newLine();
        }

        try {
            reader.close();
            writer.close();
        }
        catch (IOException e) {
        }
    }
}

/**
 * Returns true only when the user saves the shipping parameters, all attached boards are found,
 * and (for non-Q330 classes) the latest test data has no failures; the unit is then moved to
 * Shipped.
 */
public static boolean
shipUnit(Frame parentWindow, String match)
	throws IOException
{
    /*************   Ask User To Edit The Shipping Parameters ************/
    ParamEditor pe =
        new ParamEditor(parentWindow, "Parameter Editor",
                        toPedFilename(match, 2), toCfgFilename("InProcess", match));
    if (!pe.isCancelled()) {
        ConfigFile cfg = new ConfigFile(toCfgFilename("InProcess", match));
        cfg.read();

        // validate that all the parts still exist in the database.
        // abort if any missing
        String nextPath;
        boolean proceed = false;
        // The seven board checks are nested, so the first missing board file stops the chain with
        // proceed still false. An unset serial-number field is checked as NA.cfg.
        nextPath = System.getProperty("user.dir") + "/Boards/" + frontPanelPN + "/InProcess/" + cfg.getValue("FrontPanelSerialNo", "NA") + ".cfg";
        if(new File(nextPath).exists()) {
            nextPath = System.getProperty("user.dir") + "/Boards/" + sdBoardPN + "/InProcess/" + cfg.getValue("SDSerialNo", "NA") + ".cfg";
            if(new File(nextPath).exists()) {
            	nextPath = System.getProperty("user.dir") + "/Boards/" + cpuBoardPN + "/InProcess/" + cfg.getValue("CPUBoardSerialNo", "NA") + ".cfg";
            	if(new File(nextPath).exists()) {
            		nextPath = System.getProperty("user.dir") + "/Boards/" + carrierBoardPN + "/InProcess/" + cfg.getValue("CarrierSerialNo", "NA") + ".cfg";
            		if(new File(nextPath).exists()) {
            			nextPath = System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/InProcess/" + cfg.getValue("SensorInterface1SerialNo", "NA") + ".cfg";
            			if(new File(nextPath).exists()) {
            				nextPath = System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/InProcess/" + cfg.getValue("SensorInterface2SerialNo", "NA") + ".cfg";
            				if(new File(nextPath).exists()) {
            					nextPath = System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/InProcess/" + cfg.getValue("SensorInterface3SerialNo", "NA") + ".cfg";
            					if(new File(nextPath).exists()) {
            						proceed = true;
            					}
            				}
            			}
            		}
            	}
            }
        }
        
        if(proceed == true) {
    
        //If the contents of the test data file do not contain the text "FAIL" in any form,
        //then the unit may be shipped.

        String unitType = cfg.getValue(ETracker.productClass() + "UnitBaseType", "SLATE");
        BufferedReader reader = null;
        if(!ETracker.productClass().equals("Q330")) {
            // The test data is looked up in the ETNA2 tree by the unit's tag number, and with no
            // file found the unit cannot ship.
            String oldFile = latestTestData("Tests", "ETNA2", match);
            if (oldFile == null) {
                GUI.error("No ATE Test Data found!");
                return false;
            }
            boolean fail = false;
            String line = null;

            try {
                reader = new BufferedReader(new FileReader(oldFile));
            }
            catch (FileNotFoundException e) {
                GUI.error("No ATE Test Data found!");
                return false;
            }

            while (true) {
                try {
                    line = reader.readLine();
                }
                catch (IOException e) {
                    break;
                }
                if (line == null)
                    break;
                // The search is case-insensitive and matches substrings, so a line with "Failed"
                // or "failure" also blocks shipping.
                if (line.toUpperCase().indexOf("FAIL") >= 0) {
                    fail = true;
                    break;
                }
            }
            try {
                reader.close();
            }
            catch (IOException e) {
            }

            if (fail == true) {
                GUI.error("Unit failed ATE tests!");
                return false;
            }
        }

        //write the history parameter
        String oldDestValue = cfg.getValue("ShipHistory", "");
        // Each shipment adds the current date to ShipHistory, separated from earlier entries by ",
        // ", so a unit shipped twice keeps both dates.
        String currentDest = new LocalCalendar().toShortUSAString();
        StringBuffer sb = new StringBuffer();
        if (oldDestValue.length() > 0) {
            sb.append(oldDestValue);
            sb.append(", ");
            sb.append(currentDest);
        }
        else
            sb.append(currentDest);
        cfg.setValue("ShipHistory", sb.toString());

        //update the inprocess files
        moveToShipped(match);

        return true;
        }
        else {
        	GUI.error("Attached boards missing from database.  Please check and retry.");
        	return false;
        }
    }
    return false;
}

/**
 * Builds the HTML test-and-configuration sheet for one unit from a per-type template and writes it
 * into TCSheets. Nothing is written when the serial-number field is absent.
 */
public static void
createTCSheet(Parameters cfg, String oldFile)
	throws IOException
{
    String sn = cfg.getValue(ETracker.productClass() + "UnitSerialNo");
    String ut = cfg.getValue(ETracker.productClass() + "UnitType");
    if (sn == null)
        return;

    if(!ETracker.productClass().equals("Q330")) {
        // The placeholder text stays if no path is given or the file cannot be opened; testData is
        // cleared only once the reader has opened.
        String testData = "*** NO ATE TEST DATA ***\n";
        if (oldFile != null) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(oldFile));
                testData = "";
            }
            catch (FileNotFoundException e) {
            }
            String line = null;

            while (true) {
                if (reader == null)
                    break;
                try {
                    line = reader.readLine();
                }
                catch (IOException e) {
                    break;
                }
                if (line == null)
                    break;
                testData += (line + "\n");
            }

            try {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e) {
            }
        }
        cfg.setValue("TestDataResults", testData);
    }

    FileOutputStream fos = null;
    try {
        //write TCS to the TCSheets directory
        String filename = toTCSFilename("TCSheets", toShortString(cfg));
        fos = new FileOutputStream(filename);

        // templates are read from the current directory
        HTMLTemplateMgr.setTemplateDir(".");
        // get the HTML document
        String html = HTMLTemplateMgr.getHTML(ut + "_TestAndConfigSheet.tf",
                                              cfg);

        // getBytes uses the platform default charset to encode the template output.
        fos.write(html.getBytes());
    }
    finally {
        if (fos != null)
            fos.close();
    }
}

public static void
viewTCSheet(String match)
	throws Exception
{
    // A sheet is regenerated only when its file is missing, and only from the unit's file in
    // Shipped.
    String myDir = "TCSheets";
    String filename = toTCSFilename(myDir, match);
    File file = new File(filename);
    if (!file.exists()) {
        //regenerate and display
        ConfigFile cfg = new ConfigFile(toCfgFilename("Shipped", match));
        cfg.read();
        // The test-data tree is the unit's base type, with ETNA2 when the field is unset.
        String oldFile = ETrackerOps.latestTestData("Tests", cfg.getValue(ETracker.productClass() + "UnitBaseType", "ETNA2"), match);
        ETrackerOps.createTCSheet(cfg, oldFile);
    } 
    String command = "explorer " + filename;
    SystemCall.run(command, false);
}

public static void
revertShippedUnits(Frame parentWindow, Object data[])
	throws IOException
{
    for (int i=0; i < data.length; ++i) {
        String unitName2 = (String)data[i];

        // The unit file is moved first and then re-read from InProcess, so the address and
        // test-result changes apply to the reverted copy.
        moveCfg(toCfgFilename(null, unitName2), "Shipped", "InProcess");
	
	  //Change IP so it doesn't clash w/any existing units
	  String exists = toCfgFilename("InProcess", unitName2);
        ConfigFile cfg = new ConfigFile(exists);
        cfg.read();
        cfg.setValue("IPAddr2", "--------");
        cfg.setValue("IPAddr", "--------");
        // Fresh addresses are drawn so the returning unit does not take an address that another
        // InProcess or OnHold unit holds by now.
        cfg.setValue("IPAddr2", getNextIPAddr(1));
        cfg.setValue("IPAddr", getNextIPAddr(0));
        cfg.setValue("TestDataResults", "");

        //Move Boards from Shipped back to InProcess folders
        moveBoard(cfg.getValue("FrontPanelSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + frontPanelPN + "/Shipped/", System.getProperty("user.dir") + "/Boards/" + frontPanelPN + "/InProcess/");
        moveBoard(cfg.getValue("SDSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + sdBoardPN + "/Shipped/", System.getProperty("user.dir") + "/Boards/" + sdBoardPN + "/InProcess/");
        moveBoard(cfg.getValue("CPUBoardSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + cpuBoardPN + "/Shipped/", System.getProperty("user.dir") + "/Boards/" + cpuBoardPN + "/InProcess/");
        moveBoard(cfg.getValue("CarrierSerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + carrierBoardPN + "/Shipped/", System.getProperty("user.dir") + "/Boards/" + carrierBoardPN + "/InProcess/");
        moveBoard(cfg.getValue("SensorInterface1SerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/Shipped/", System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/InProcess/");
        moveBoard(cfg.getValue("SensorInterface2SerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/Shipped/", System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/InProcess/");
        moveBoard(cfg.getValue("SensorInterface3SerialNo", "NA") + ".cfg", System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/Shipped/", System.getProperty("user.dir") + "/Boards/" + sensorBoardPN + "/InProcess/");

    }
    touchModTimeFiles();
}

public static void        
revertOnHoldUnits(Frame parentWindow, Object data[])
	throws IOException
{
    // On-hold units return to InProcess unchanged, keeping the addresses they held while on hold.
    for (int i=0; i < data.length; ++i) {
        String unitName = (String)data[i];

        String unitFile = toCfgFilename(null, unitName);
        String exists = toCfgFilename("OnHold", unitName);
        ConfigFile cfg = new ConfigFile(exists);
        cfg.read();
        moveCfg(unitFile, "OnHold", "InProcess");

    }
    touchModTimeFiles();
}

public static void
revertScrappedUnit(Frame parentWindow, String unitName, String newTagNumber)
	throws IOException
{
    String unitName2 = unitName;

    String unitFile = toCfgFilename(null, unitName2);

    String exists = toCfgFilename("Scrapped", unitName);
    ConfigFile oldCfg = new ConfigFile(exists);
    oldCfg.read();

    // The unit keeps the file name its list line gives, as in the other moves, so later lookups
    // find it. Apart from the addresses and test results, the fields are copied unchanged.
    ConfigFile cfg =
        new ConfigFile(toCfgFilename("InProcess", unitName));
    cfg.load(oldCfg);
    cfg.setValue("IPAddr2", "--------");
    cfg.setValue("IPAddr", "--------");
    cfg.setValue("IPAddr2", getNextIPAddr(1));
    cfg.setValue("IPAddr", getNextIPAddr(0));
    cfg.setValue("TestDataResults", "");
    // The scrapped file is deleted only after write returns, so an exception from write leaves the
    // scrapped copy in place.
    cfg.write();
    new File(exists).delete();
    touchModTimeFiles();
}

public static int
getNextTagNumber(String product)
{
    // A read failure is shown to the user but not rethrown, and the default then applies.
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }

    String productName = product + "NextTagNumber";
    // The key is the product name followed by NextTagNumber; with no such key the numbering starts
    // at 100.
    return cfg.getInt(productName, 100);
}

public static String
getMacOUI()
{
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }
    // The OUI is returned as stored and joined with ":" to the offset pairs in newInProcessUnit.
    return cfg.getValue("MacOUI", "00:00:00");
}

//if out of mac addresses returns -1 
public static int
getNextMacOffset()
{
    // Both offsets are stored as hex text. The result is -1 once the next offset exceeds the final
    // one, and with neither key set the defaults already give -1.
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }

    int mac = Misc.htoi(cfg.getValue("NextMacOffset", "1FFFFFF"));
    if(mac > Misc.htoi(cfg.getValue("FinalMacOffset", "0"))) { 
        return -1;
    }
    return mac;
}

//if out of jvm licenses returns -1 
public static int
getNextJVMLicense()
{
    // Mirrors getNextMacOffset with decimal values; with neither key set, 1 exceeds 0 and the
    // result is -1.
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }

    int jvmlic = cfg.getInt("NextJVMLicense", 1);


    if(jvmlic > cfg.getInt("FinalJVMLicense", 0)) { 
        return -1;
    }
    return jvmlic;
}


public static void
incNextTagNumber(String product)
{
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }
    String productName = product + "NextTagNumber";
    // The stored value is read, increased by one and set back, e.g. 100 becomes 101.
    int nextNumber = 1 + cfg.getInt(productName, 100);
    cfg.setValue(productName, "" + nextNumber);
}

public static void
incNextMacOffset()
{
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }
    String offset = "NextMacOffset";
    // The offset is parsed as hex and written back as six hex digits, e.g. "00000F" is read as 15
    // and set to 16 in hex.
    int mac = Misc.htoi(cfg.getValue(offset, "0"));
    cfg.setValue(offset, Misc.toHex(1 + mac, 6));
}

public static void
incNextJVMLicense()
{
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }
    int jvmlic = 1 + cfg.getInt("NextJVMLicense", 0);
    cfg.setValue("NextJVMLicense", "" + jvmlic);
}

/**
 * Returns the lowest host number from min upward that no InProcess or OnHold unit uses on network
 * 1, joined to network 1 for side 0 or to network 2 for any other side. Shipped and Scrapped units
 * are not scanned, so their addresses can be handed out again. It returns the dash placeholder
 * when every number in range is taken.
 */
public static String
getNextIPAddr(int side)
{
    // Indexes run from 0 to 254, so the min/max bounds check on each parsed host number keeps
    // array access in range.
    boolean[] used = new boolean[255];

    //This version maintains a list of used addresses.
    ConfigFile cfg = new ConfigFile("etracker.cfg");
    try {
        cfg.read();
    } catch (Exception e) {
        GUI.error(e.getMessage());
    }

    String network1 = cfg.getValue("IPNetwork1", "192.168.1.");
    String network2 = cfg.getValue("IPNetwork2", "192.168.2.");

    int min = 10;
    int max = 254;

    //if both sides sit on the same network, keep the top addresses free
    if(network1.equals(network2))
        max = 249;

    ConfigFile cfg2;
    try {
        Vector v = getCfgFiles("InProcess");
        String nextPath;
        for (int i=0; i<v.size(); i++) {
            nextPath = "InProcess" + File.separator + (String)v.elementAt(i);
            cfg2 = new ConfigFile(nextPath);
            cfg2.read();

            String myIPAddr = cfg2.getValue("IPAddr", "");
            if (myIPAddr.startsWith(network1)) {
                // The host number is the text after the network prefix, e.g. the prefix plus "25"
                // marks 25 as used.
                String convertMe = myIPAddr.substring(network1.length());
                int myIPAddrInt = Misc.atoi(convertMe);
                if (myIPAddrInt >= min && myIPAddrInt <= max)
                    used[myIPAddrInt] = true;
            }

            // When both sides share one network, the second address of Q330S and Q330HRS units
            // takes a number from the same pool and is marked too.
            if (network1.equals(network2)) {
                String myProductType = cfg2.getValue(ETracker.productClass() + "UnitType", "Q330");
                if (myProductType.equals("Q330S") || myProductType.equals("Q330HRS")) {
                    myIPAddr = cfg2.getValue("IPAddr2", "");
                    if (myIPAddr.startsWith(network1)) {
                        String convertMe = myIPAddr.substring(network1.length());
                        int myIPAddrInt = Misc.atoi(convertMe);
                        if (myIPAddrInt >= min && myIPAddrInt <= max)
                            used[myIPAddrInt] = true;

                    }
                }
            }
        }
        v = getCfgFiles("OnHold");
        for (int i=0; i<v.size(); i++) {
            nextPath = "OnHold" + File.separator + (String)v.elementAt(i);
            cfg2 = new ConfigFile(nextPath);
            cfg2.read();
            String ipA = cfg2.getValue("IPAddr", "");
            if (ipA.startsWith(network1)) {
                String convertMe = ipA.substring(network1.length());
                int myIPAddrInt = Misc.atoi(convertMe);
                if (myIPAddrInt >= min && myIPAddrInt <= max)
                    used[myIPAddrInt] = true;
            }
            if (network1.equals(network2)) {
                String myProductType = cfg2.getValue(ETracker.productClass() + "UnitType", "Q330");
                if (myProductType.equals("Q330S") || myProductType.equals("Q330HRS")) {
                    ipA = cfg2.getValue("IPAddr2", "");
                    if (ipA.startsWith(network1)) {
                        String convertMe = ipA.substring(network1.length());
                        int myIPAddrInt = Misc.atoi(convertMe);
                        if (myIPAddrInt >= min && myIPAddrInt <= max)
                            used[myIPAddrInt] = true;
                    }
                }
            }
        }
    }
    catch (IOException e) {
        // An IOException ends the scan early, and the search below uses only the addresses marked
        // before it.
        GUI.error(e.getMessage());
    }

    for (int i=min; i<=max; i++) {
        if (!used[i]) {
            if (side == 0)
                return (network1 + i);
            else
                return (network2 + i);
        }
    }

    return "--------";
}

/**
 * Returns the .cfg file names in the folder in the order File.list gives them. The folder must
 * exist, since File.list returns null for a missing folder; init creates the unit folders.
 */
private static Vector
getCfgFiles(String dirname)
{
    Vector v = new Vector();
    File f = new File(dirname);
    String[] children = f.list();
    for (int i=0; i<children.length; ++i)
        if (children[i].endsWith(".cfg"))
            v.add(children[i]);
    return v;
}

/**
 * Only the Q330 class pads to four digits, e.g. 7 becomes "0007"; other classes and numbers of
 * four or more digits are left unchanged.
 */
private static String
fourPlaces(int number)
{
    String s = "" + number;
    if (ETracker.productClass().equals("Q330"))
        while (s.length() < 4)
            s = "0" + s;
    return s;
}

private static void
moveCfg(String filename, String oldFolder, String newFolder)
    throws IOException
{
    // The copy runs before the delete, so a copy that throws leaves the original in its old
    // folder. The result of the delete is not checked.
    String oldName = oldFolder + File.separator + filename;
    String newName = newFolder + File.separator + filename;
    FileUtil.copy(oldName, newName);
    (new File(oldName)).delete();
}

private static void
moveBoard(String filename, String oldFolder, String newFolder)
    throws IOException
{
    // The board folders are passed as absolute paths under the working directory, unlike the
    // relative unit folders that moveCfg uses.
    String oldName = oldFolder + File.separator + filename;
    String newName = newFolder + File.separator + filename;
    FileUtil.copy(oldName, newName);
    
    (new File(oldName)).delete();
}

/**
 * Started by init to fill the four list caches in the background.
 */
public static
class ListReadWorker
    extends Thread
{
    /**
     * The lists load in this order, and the first IOException skips the ones after it. A GUI call
     * for a list that is still loading waits on that list's lock.
     */
    public void run() {
        try {
            getInProcessList();
            getShippedList();
            getOnHoldList();
            getScrappedList();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

}
