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

/**
 * Scans for units, keeps those of the configured type and channel count, sends firmware and
 * configuration, logs them, prepares the Rockhound configuration and starts it; every failure
 * exits with status 1.
 */
public class Etna2HuddleTest
{
    /**
     * Console port used by getDetails and sendValidate.
     */
    static final int RHCONSOLEPORT = 9900;
    
    /**Use during scan to queue results. */
    private Vector _results = new Vector();
    private Vector _candidates = new Vector();
    /**
     * Selected units, sorted by numeric tag before use.
     */
    private Vector _unitsUsed = new Vector();

    // Communications port
    static final int WFV_PORT = 9998;
    // Maximum number of threads
    static final int MAX_THREADS = 200;
    /**
     * Defaults only; scan2 overwrites these from the scan range.
     */
    int FX_THREADS = 255;
    int THR_FIRST = 1;
    int THR_LAST = 254;

    /** the number of units found during checks */
    private int _found = 0;

    /** the subnet to be scanned */
    private String _subnet;

    /** References to threads. */
    private FxWorker[] _threads;


    /**Lock and counter for current number of Worker threads. */
    Object _sync = new Object();
    /**
     * Changed only while holding _sync.
     */
    int _threadCount;

    /** A collection of information about units we find on the network. */
    class UnitInfo
    {
        String _ipaddr;
        String _rockType;
        int    _chCount;
        String _unitTag;
        String _swVer;

        public UnitInfo(String ipaddr)
        {
            _ipaddr = ipaddr;
        }
    }


    /**
     * Scans the network for units, lets the user select and configure them,
     * then sets up and starts Rockhound for the selected units.
     * @param args Optional first and last scan address, in hex
     */
    public Etna2HuddleTest(String[] args)
    {

        String cfgPath = System.getProperty("user.home") + File.separatorChar +
            "Etna2HuddleTest.cfg";
        ConfigFile cfg = new ConfigFile(cfgPath);
        try {  cfg.read();  }
        catch(IOException e) {
            System.err.println("* No Etna2HuddleTest.cfg defined");
            System.exit(1);
        }

        String master = cfg.getValue("Common");
        if(master == null) {
            System.err.println("* No Common cfg file in config");
            System.exit(1);
        }
        // A value naming a file is cut back to its folder with the trailing separator, so
        // "C:\t\common.cfg" becomes "C:\t\".
        if(!master.endsWith(File.separator)) {
            int ix = master.lastIndexOf(File.separator);
            if(ix > 0)
                master = master.substring(0, ix+1);
        }

        Vector v = new Vector();
        File f = new File(master);
        String[] files = f.list();
        if(files == null) {
            System.err.println("* Cannot read Common directory " + master);
            System.exit(1);
        }
        for(int i=0; i<files.length; i++) {
            // Choices are the Etna2HuddleTest*.cfg names without ".cfg"; the extension is put back
            // below when the chosen file is opened.
            if(files[i].startsWith("Etna2HuddleTest") &&
               files[i].endsWith(".cfg"))
                v.add(files[i].substring(0, files[i].indexOf(".cfg")));
        }

        String[] items = new String[v.size()];
        for(int i=0; i<v.size(); i++)
            items[i] = (String)v.get(i);

        String configName = GUI.getChoice("Select Test Configuration",
                                          "Test Select", items, null);
        if(configName == null) {
            System.err.println("* No test selected");
            System.exit(1);
        }

        String fileName = master + configName + ".cfg";
        ConfigFile testCfgFile = new ConfigFile(fileName);
        try {  testCfgFile.read();  }
        catch(IOException e) {
            System.err.println("* No Common Etna2HuddleTest.cfg defined");
            System.exit(1);
        }

        String network = testCfgFile.getValue("Network");
        if(network == null) {
            System.err.println("* No Network defined in config");
            System.exit(1);
        }
        
        String type = testCfgFile.getValue("Type", "Etna2");
        int chCount = testCfgFile.getInt("Channels", 4);
        int maxCount = testCfgFile.getInt("MaxUnits", 12);
        testCfgFile.getDouble("MinSwVer", 3.12);  //not used

        System.out.println("Etna2 Huddle Test v2.1");
        System.out.println("");
      	//First, scan the network
      	try
      	{
            System.out.println("Scanning for units on " + network + "X...");

            _results.clear();
            // Network may list several addresses separated by commas; results add up because the
            // list is cleared only once.
            StringTokenizer stok = new StringTokenizer(network, ",");
            while(stok.hasMoreTokens())
            	scan2(stok.nextToken(), args);
      	}
      	catch(Exception e)
      	{
            e.printStackTrace();
            System.exit(1);
      	}



      //Now hunt and get information on the ROCKs
      _candidates = new Vector();

      if(_results.size()>0)
        {
            int index = 0;
            while(index<_results.size())
                {
                    String str = (String)_results.elementAt(index++);

                    StringTokenizer stok = new StringTokenizer(str);
                    if(stok.countTokens()<=0) continue;
                    String tok = stok.nextToken();    //the unit address
                    _candidates.add(new UnitInfo(tok));
                }
        }


        //Find the units that match the filter parameters of the
        //selected test configuration
        Vector filtered = new Vector();
        for(int i=0; i<_candidates.size(); i++) {
        	// Whole-number percent; the carriage return rewrites the same line.
        	System.out.print("Checking units " + i*100/_candidates.size()
        			+ "%\r");
            UnitInfo ui = (UnitInfo)_candidates.get(i);
            if(!getDetails(ui))
                continue;

            if(!ui._rockType.equalsIgnoreCase(type))
                continue;
            // The channel count must equal the configured one exactly.
            if(ui._chCount != chCount)
                continue;

            filtered.add(ui);
        }

        //Display the selection list
        items = new String[filtered.size()];
        for(int i=0; i<filtered.size(); i++) {
            UnitInfo ui = (UnitInfo)filtered.get(i);
            items[i] = ui._unitTag;
        }
        System.out.println("Selecting units...        ");
        StringSelectDialog dlg =
            new StringSelectDialog(null, "Select Units", "Units", items, true);
        String[] selected = dlg.getSelections();
        // Cancel exits; an empty selection carries on with no units.
        if(selected == null)
        	System.exit(1);

        _unitsUsed = new Vector();
        for(int i=0; i<selected.length; i++) {
            for(int j=0; j<filtered.size(); j++) {
                UnitInfo ui = (UnitInfo)filtered.get(j);
                // Tags match without regard to case and the first unit with a tag wins, so
                // duplicate tags select one unit.
                if(selected[i].equalsIgnoreCase(ui._unitTag)) {
                    _unitsUsed.add(ui);
                    break;
                }
            }
        }

        //Check for too many units
        if(_unitsUsed.size() > maxCount) {
            System.err.println("* Too many units selected, max is " +
                               maxCount);
            System.exit(1);
        }

        // Order by unit tag
        boolean moved = true;
        // Each swap restarts the pass, which ends only when a pass finds no pair out of order by
        // numeric tag.
        while(moved) {
        	moved = false;
            for(int i=0; i<_unitsUsed.size()-1; i++) {
            	int j = i + 1;
                UnitInfo uia = (UnitInfo)_unitsUsed.get(i);
                UnitInfo uib = (UnitInfo)_unitsUsed.get(j);
                if(Misc.atoi(uia._unitTag) > Misc.atoi(uib._unitTag)) {
                    _unitsUsed.set(i, uib);
                	_unitsUsed.set(j, uia);
                	moved = true;
                    break;
                }
            }
        }


        //Confirm this is correct
        String msg = "Found and selected " + _unitsUsed.size() +
            " units. Is this correct?";
        boolean ok = GUI.getYesNo(msg, "Found all?");
        if(!ok) System.exit(1);


        //Update the units
        String update = testCfgFile.getValue("UnitFirmware");
        if(update != null) {
            System.out.println("Updating the units...");
            for(int i=0; i<_unitsUsed.size(); i++)  {
                UnitInfo ui = (UnitInfo)_unitsUsed.get(i);
                System.out.println("Updating " + ui._unitTag + "...");
                int ret = SCPCom.put(30, ui._ipaddr,
                                     22, "root", "changeme",
                                     FileUtil.fixPath(update),
                                     "/usr/rock/SMARTSDist/injar",
                                     "ftpupdate.jar");
                // Any failed transfer exits at once; units sent before it keep the new file.
                if(ret!=0) {
                    System.err.println("* Could not send update to unit " +
                                       ui._unitTag + ": Failed transfer");
                    System.exit(1);
                }
            }
        }


        //Reconfigure the units
        System.out.println("Reconfiguring the units...");
        boolean updated = false;
        String unitCfg = testCfgFile.getValue("UnitConfig");
        if(unitCfg == null){
            System.err.println("* Unit configuration file not defined");
            System.exit(1);
        }
        
        for(int i=0; i<_unitsUsed.size(); i++) {
            UnitInfo ui = (UnitInfo)_unitsUsed.get(i);
            // Set whenever at least one unit is configured, so LongRestart applies then and
            // UnitRestart only with no units.
            updated = true;
            System.out.println("Configuring " + ui._unitTag +
                               " (" + ui._ipaddr + ")...");
            int ret = SCPCom.put(30, ui._ipaddr,
                                 22, "root", "changeme",
                                 FileUtil.fixPath(unitCfg),
                                 "/usr/rock/SMARTSDist/injar",
                                 "ftpconfig.jar");
            if(ret!=0) {
                System.err.println("* Could not send configuration to unit " +
                                   ui._unitTag + ": Failed transfer");
                System.exit(1);
            }
            if(!sendValidate(ui)) {
                System.err.println("* Could not send validation command to unit " +
                        ui._unitTag);
                System.exit(1);
            }
        }


        //Wait for units to restart and stabalise
        System.out.println("Waiting for units to restart and stabilize...");
        int waitSecs = testCfgFile.getInt("UnitRestart", 300);
        if(updated) {
            waitSecs = testCfgFile.getInt("LongRestart", 1200);
        }
        // Counts down in five-second steps, so 1200 gives 240 sleeps and an odd value rounds up to
        // the next step.
        for(int i=waitSecs; i>0; i-=5) {
        	System.out.print("Waiting... " + i + "    \r");
        	Misc.sleep(5000);
        }
        System.out.println("\r\nRestart wait complete");
        
        

        //Log the units used
        String log = testCfgFile.getValue("TestLog");
        if(log == null) {
            System.err.println("* No test log directory defined in config");
            System.exit(1);
        }
        if(!log.endsWith(File.separator))
            log = log + File.separator;
        
        LocalCalendar cal = new LocalCalendar(System.currentTimeMillis());
        String outDir = log + configName;
        File outDirFile = new File(outDir);
        outDirFile.mkdirs();
        outDir = log + configName + File.separator + "Etna2HuddleTest_" +
            cal.toFileName() + ".csv";
        try
        {
            BufferedWriter out = new BufferedWriter(new FileWriter(outDir));
            for(int i=0; i<_unitsUsed.size(); i++) {
                UnitInfo ui = (UnitInfo)_unitsUsed.get(i);
                out.write(ui._rockType + "-" + ui._chCount + "," +
                          ui._unitTag + "," + ui._ipaddr + "\r\n");
            }
            out.close();
        }
        catch(IOException e) {
            System.err.println("* Log entry:" + e.toString());
            System.exit(1);
        }


        //Copy in the Rockhound model configuration
        System.out.println("Configuring Rockhound...");
        System.out.println("Copying base configuration...");
        String model = testCfgFile.getValue("RockhoundModel");
        if(model == null) {
            System.err.println("* Rockhound model directory not defined");
            System.exit(1);
        }
        if(!(new File(model)).exists()) {
            System.err.println("* Rockhound model directory does not exist");
            System.exit(1);
        }
        // Paths below are built by concatenation, so both directories need a trailing separator.
        if(!model.endsWith(File.separator))  model += File.separator;
        String targRockDir = testCfgFile.getValue("RockhoundDir");
        if(targRockDir == null) {
            System.err.println("* Rockhound target directory not defined");
            System.exit(1);
        }
        if(!(new File(targRockDir)).exists()) {
            System.err.println("* Rockhound target directory does not exist");
            System.exit(1);
        }
        if(!targRockDir.endsWith(File.separator))
            targRockDir += File.separator;
        String rockDir = targRockDir + "config";
        rockDir += File.separator;
        moveDir(model, rockDir);


        //Add all the units to the hardware config file
        System.out.println("Setting channel IDs...");
        int sps   = testCfgFile.getInt("SPS", 100);
        String chFilePrefix = null;
        // Only these sample rates have a channel prefix; any other rate exits.
        switch (sps) {
        case    1: chFilePrefix = "I";  break;
        case   10: chFilePrefix = "X";  break;
        case   20: chFilePrefix = "T";  break;
        case   40: chFilePrefix = "F";  break;
        case   50: chFilePrefix = "L";  break;
        case  100: chFilePrefix = "C";  break;
        case  200: chFilePrefix = "B";  break;
        case  250: chFilePrefix = "S";  break;
        case  500: chFilePrefix = "D";  break;
        case 1000: chFilePrefix = "M";  break;
        case 2000: chFilePrefix = "H";  break;
        }
        if(chFilePrefix==null) {
            System.err.println("* Can't set SPS prefix for " + sps + " sps");
            System.exit(1);
        }
        
        String hardwareFile = rockDir + "hardware.cfg";
        cfg = new ConfigFile(hardwareFile);
        try { cfg.read();  }
        catch(IOException e) {
            System.err.println("* No target hardware.cfg defined");
            System.exit(1);
        }
        // Channel numbers run on across digitizers rather than restarting, so 12 slots of 4
        // channels at 100 sps give C01 to C48; numbers above 99 come out with three digits.
        int chNum = 1;
        // Every one of the MaxUnits digitizer slots is written, even past the selected units; an
        // unused slot uses its own slot number in place of a tag.
        for(int i=1; i<=maxCount; i++)
            {
                // Digitizer number comes from the unit tag when a unit is assigned
                int iDig = i;
                if(i<=_unitsUsed.size()) {
                	UnitInfo ui = (UnitInfo)_unitsUsed.get(i-1);
                    iDig = Misc.atoi(ui._unitTag);
                }
                // Only the last four decimal digits of the tag are used: the upper two become the
                // network code and the lower two the location code, so tag 12345 gives 2345,
                // network "23" and location "45".
                iDig %= 10000;

                for(int j=1; j<=chCount; j++) {

                    String id = "dig" + i + ".ch" + j + ".Id";

                    // Two-digit channel number
                    String sChNum = "" + chNum;
                    while(sChNum.length()<2)
                        sChNum = "0" + sChNum;

                    cfg.setValue(id, chFilePrefix + sChNum);

                    // Network code from the upper digits of the unit tag
                    String sNetCode  = "" + iDig/100;
                    while(sNetCode.length()<2)
                    	sNetCode = "0" + sNetCode;
                    cfg.setValue("dig" + i + ".ch" + j + ".NetworkCode",
                    			 sNetCode);

                    // Location code from the lower two digits of the unit tag
                    String sLocCode  = "" + iDig%100;
                    while(sLocCode.length()<2)
                    	sLocCode = "0" + sLocCode;
                    cfg.setValue("dig" + i + ".ch" + j + ".LocationCode",
                    			 sLocCode);

                    chNum++;
                }
            }

        System.out.println("Setting IP addresses IDs...");
        
        String myAddr = Misc.getMyInsideIPAddress(false);
        // Slots without a unit point their server at this machine's inside address.
        for(int i=0; i<maxCount; i++)
            {
                String id = "";
                String val = "";
                int index = i+1;
                if(i<_unitsUsed.size()) {
                    UnitInfo ui = (UnitInfo)_unitsUsed.get(i);
                    id  = "dig" + index + ".RBServer";
                    val = ui._ipaddr;
                }
                else {
                	id  = "dig" + index + ".RBServer";
                	val = myAddr;
                }
                cfg.setValue(id, val);
            }

        for(int i=0; i<_unitsUsed.size(); i++) {
            UnitInfo ui = (UnitInfo)_unitsUsed.get(i);
        }

        //Now, you want to start Rockhound
        System.out.println("Starting Rockhound...");
        String rhdir = testCfgFile.getValue("RockhoundDir");
        if(!rhdir.endsWith(File.separator)) rhdir = rhdir + File.separator;
        try {
        	String tmpFile = System.getProperty("user.home") + File.separatorChar +
        						"rclaunch.bat";
        	File fd = new File(tmpFile);
        	// The batch file is rebuilt on every run: it changes to the Rockhound folder and runs
        	// winrun.bat from there.
        	if(fd.exists()) fd.delete();
		   BufferedWriter out = new BufferedWriter(new FileWriter(tmpFile));
		   out.write("@echo off");
		   out.newLine();
		   out.write("cd " + rhdir);
		   out.newLine();
		   out.write("." + Misc.FILESEP + "winrun.bat");
		   out.newLine();
		   out.close();
		   out = null;
		   Misc.sleep(2000);
		   String[] cmdLine = new String[1];
		   cmdLine[0] = tmpFile;
		   SystemCall.run(cmdLine, false);
		   Misc.sleep(5000);
		}
		catch(Exception e) {
			System.err.println("* Count not start Rockhound: " + e.toString());
			System.exit(1);
      }
        

        //Check for too many units
        if(_unitsUsed.size() > maxCount) {
            System.err.println("* Too many units selected, max is " +
                               maxCount);
            System.exit(1);
        }
        
        System.exit(0);
    }


    /**
     * Copies src into targ recursively; both paths must end with a separator, and any copy failure
     * exits the program.
     */
    void moveDir(String src, String targ)
    {
        File tmp = new File(src);
        String[] files = tmp.list();

        for(int j=0; j<files.length; j++) {
            String file = tmp.getAbsolutePath() + Misc.FILESEP + files[j];
            File subdir = new File(file);
            if(subdir.isDirectory()) {
                String subSrc = src + files[j] + File.separator;
                String subTarg = targ + files[j] + File.separator;
                moveDir(subSrc, subTarg);
                continue;
            }

            //Do common exceptions
            if(files[j].equalsIgnoreCase("smartsregistration.cfg"))
                continue;
            if(files[j].equalsIgnoreCase("done.tag")) continue;
            if(files[j].equalsIgnoreCase("descr.cfg")) continue;
            // Any name containing ".jar", not only ending in it, is left out, as are the three
            // files above.
            if(files[j].indexOf(".jar")>=0) continue;

            try {
                FileUtil.copy(src + files[j], targ + files[j]);
                continue;
            }
            catch(IOException e) {
                System.err.println("* Cannot copy to " + targ + files[j]
                                   + ": " + e.toString());                
                System.exit(1);
            }
        }
    }


    /**
     * Reports true once the command is written; no reply is read.
     */
    public boolean sendValidate(UnitInfo ui)
    {
    	String ipaddr = ui._ipaddr;
        SimpleSocket ss = new SimpleSocket(ipaddr, RHCONSOLEPORT);
        try {
            ss.connect();

            // Read the first character printed during autostart.
            ss.getInputStream().read();

            // Wait for the Rockhound to finish startup during which time it does not
            // process incoming command.
            Misc.sleep(2000);

            // A silent console makes sendPassword return false, which ends up as a false result
            // here.
            if(!sendPassword(ss)) throw new Exception("Can't send password");

            // Console commands end with CR.
            String command = "validate update" + '\r';

            OutputStream os = ss.getOutputStream();
            os.write(command.getBytes());
            os.flush();
            Misc.sleep(1000);
        }
        catch(Exception e) { return(false); }      
        finally { try { ss.disconnect(); } catch(Exception e) { } }

        return(true);
    }


    /**
     * Fills in ui only on success; any exception or timeout leaves it unchanged and returns false.
     */
    public boolean getDetails(UnitInfo ui)
    {
        String ipaddr = ui._ipaddr;
        SimpleSocket ss = new SimpleSocket(ipaddr, RHCONSOLEPORT);
        try {
            ss.connect();

            // Read the first character printed during autostart.
            ss.getInputStream().read();

            // Wait for the Rockhound to finish startup during which time it does not
            // process incoming command.
            Misc.sleep(2000);

            if(!sendPassword(ss)) throw new Exception("Can't send password");

            String command = "rtparams" + '\r';

            OutputStream os = ss.getOutputStream();
            os.write(command.getBytes());
            os.flush();
            Misc.sleep(1000);


            int waitSeconds = 2;

            String rockType   = "Rock";
            String chCount    = null;
            String uniqueId   = null;
            String swVersion  = null;

            // A line with exactly one key=value pair pushes the deadline two seconds past now; any
            // other line does not, so two quiet seconds end the query.
            long stmax = System.currentTimeMillis() + (1000 * waitSeconds);
            while(System.currentTimeMillis() < stmax) {
                String line = getLine(ss, stmax);
                if(line==null) { Misc.sleep(1000); continue; }
                // Runs of '=' merge, so "a=b=c" and "key=" do not give two tokens and are ignored.
                StringTokenizer stok = new StringTokenizer(line, "=");
                if(stok.countTokens()!=2) continue;
                String key = stok.nextToken();
                String val = stok.nextToken();

                if(key.equalsIgnoreCase("Etna2") &&
                   val.equalsIgnoreCase("true"))
                    rockType = "Etna2";

                if(key.equalsIgnoreCase("dig1.NPhysicalChannels"))
                    chCount = val;

                if(key.equalsIgnoreCase("SerialNumber"))
                    uniqueId = val;

                if(key.equalsIgnoreCase("SMARTS.SWVersion"))
                    swVersion = val;

                // rockType starts as "Rock" and is never null, so success depends on the channel
                // count, serial number and software version all being reported.
                if((rockType!=null) && (chCount!=null) && (uniqueId!=null) &&
                   (swVersion!=null))
                    {
                        ui._rockType = rockType;
                        ui._chCount = Misc.atoi(chCount);
                        ui._unitTag = uniqueId;
                        ui._swVer = swVersion;
                        return(true);
                    }

                //Extend wait
                stmax = System.currentTimeMillis() + (1000 * waitSeconds);
            }

            ss.disconnect();
            return(false);
        }
        catch(Exception e) { }
        finally { try { ss.disconnect(); } catch(Exception e) { } }

        return(false);
    }


    /**
     * Special method to fetch one line of text from a console socket.
     * For this to work properly, the SimpleSocket must not be buffered
     * by the SimpleSocket implementation.
     *
     * @param ss the console socket
     * @param stmax time limit in milliseconds
     * @return the printable characters of the line, or null at end of stream
     * @throws IOException
     */
    public String getLine(SimpleSocket ss, long stmax)
    throws IOException
    {
        // Returns only printable ASCII, stops at the first CR or LF, and hands back what it has,
        // possibly empty, when stmax passes; null means only end of stream or no stream.
        StringBuffer stringBuffer = new StringBuffer();
        int lastOctet = 0;
        stringBuffer.setLength(0);

        InputStream is = ss.getInputStream();
        if(is == null) return null;

        int octet = 0;
        while(System.currentTimeMillis() < stmax && ss.isConnected() &&
              (octet != '\r' && octet != '\n'))
            {
                // Polling available() keeps read() from blocking past the deadline.
                if(is.available() > 0)
                    {
                        octet = is.read();
                        if(octet == -1) return null;
                        if(octet == '\n' && lastOctet == '\r') {
                            octet = 0;
                            continue;
                        }

                        if(octet < ' ' || octet > '~') continue;
                        stringBuffer.append((char)(255 & octet));
                        continue;
                    }

                // Nothing available yet; wait briefly.
                Misc.sleep(100);
            }

        int endCondition = octet;
        return stringBuffer.toString();
    }


    /**
     * The Rock is looking for a \n character so this shouldn't be modified
     * unless the Rock changes.
     * @param ss SimpleSocket instance
     * @throws IOException
     * @return True if the command prompt was seen.  False if nothing was received
     * or the password was not accepted.
     */
    public boolean sendPassword(SimpleSocket ss)
    throws IOException
    {
        // Input is drained until a full second passes with nothing new; a '>' anywhere in that
        // output counts as the command prompt.
        boolean commandPromptSeen = false;
        int readCount = 0;
        boolean passwordSent = false;
        while(true) {

            // Read characters from the Rockhound console while available.
            int chCount;
            while((chCount=ss.getInputStream().available()) > 0) {
                int ch = ss.getInputStream().read();
                ++readCount;
                if(ch == '>') commandPromptSeen = true;
            }

            Misc.sleep(1000);
            chCount=ss.getInputStream().available();

            // More characters arrived while waiting, keep reading.
            if(chCount > 0) continue;

            // This is also the exit when the unit stays silent after the password was sent.
            if(readCount == 0) return(false); // Nothing received in any loop.
            if(commandPromptSeen) return(true); // Password accepted.
            if(passwordSent) return(false); // Password not accepted.

            // At this point, we know we have not been presented with a command prompt
            // so we must send a password.  The right one would of course be best :)
            String password = ("changeme" + '\n');

            // Send the password to the Rockhound.
            OutputStream os = ss.getOutputStream();
            os.write(password.getBytes());
            os.flush();
            Misc.sleep(1000);

            // Reset so the next round judges only the reply to the password.
            commandPromptSeen = false;
            readCount = 0;
            passwordSent = true;
        } // End of while(true)
    }


    // Scan the subnet for candidate units

    public Vector scan2(String me, String[] args)
        throws InterruptedException
        {
            // A null entry adds nothing and returns what has been gathered so far.
            if(me == null) return _results;
            int first = 1;
            int last  = 254;
            // Exactly two arguments give a hex range, e.g. "10" "FE" scans 16 to 254; any other
            // count keeps 1 to 254.
            if(args.length == 2)
                {
                    first = Misc.htoi(args[0]);
                    last = Misc.htoi(args[1]);
                    // The range must start at zero or above and end after it starts.
                    if(first < 0 || last <= first)
                        {
                            System.err.println("Invalid network size: " + first +
                                               " - " + last);
                            return _results;
                        }
                }

            /*
             * If the last address is 255 or less, we use simple Class C
             * addressing, otherwise we use the x.y.z+ syntax.
             */
            int dot = me.lastIndexOf(".");
            if(last <= 255)
                {
                    if(dot <= 0)
                        {
                            System.err.println("* Invalid local address: " + me);
                            return _results;
                        }
                    // Use the "a.b.c" part of the address as the subnet.
                    _subnet = me.substring(0, dot);
                }
            else
                {
                    int dot2 = me.substring(0, dot).lastIndexOf(".");
                    if(dot2 <= 0)
                        {
                            System.err.println("* Invalid local address: " + me);
                            return _results;
                        }
                    // Use the "a.b" part of the address as the subnet.
                    _subnet = me.substring(0, dot2);
                }

            THR_FIRST = first;
            THR_LAST = last;
            // Sized from last, not the range length, so it always holds one slot per address.
            FX_THREADS = last + 1;

            // Create the set of worker threads
            _threads = new FxWorker[FX_THREADS];

            int tix = 0;

            // Create the set of worker threads
            for(int ix = THR_FIRST; ix <= THR_LAST;)
                {
                    // Wait until a thread is free if the number of threads
                    // is exceeds the maximum allowed.
                    while(_threadCount >= MAX_THREADS) Misc.sleep(1000);

                    // Skip .0 and .255 addresses ...
                    if(ix % 256 == 0 || (ix % 256) == 255) ++ix;
                    else
                        {
                            // tix counts only started workers, so it stays below the FX_THREADS
                            // array size of last+1 and later slots stay null; 1 to 254 gives 254
                            // workers in slots 0 to 253.
                            _threads[tix] = new FxWorker(this, tix, ix, ix);
                            _threads[tix++].start();
                            ++ix;
                        }
                }

            boolean threadsActive = true;

            // wait for all threads to finish
            while(threadsActive)
                {
                    threadsActive = false;
                    // A slot turns null only when its worker ends, so this waits until every
                    // started worker has finished.
                    for(int ix = 0; ix < FX_THREADS; ++ix)
                        if(_threads[ix] != null) threadsActive = true;
                    if(threadsActive) Misc.sleep(500);
                }

            System.out.println("Found " + _found + " possibilities");
            return _results;
        }

    public static void main(String[] args)
        {
            new Etna2HuddleTest(args);
        }

 /**
  * The worker thread class.
  * For each address in its range, the worker pings the address and, if it
  * answers, connects to port WFV_PORT and reads one line of text. If the line
  * is not empty, the address is added to the results.
  */
 protected static class FxWorker extends Thread
 {
     int _ix, _sx, _ex;
     private final Etna2HuddleTest owner;

     /**
      * The active count rises here on the creating thread, before start(), so the MAX_THREADS wait
      * in scan2 sees the new worker at once.
      */
     public FxWorker(Etna2HuddleTest owner, int ix, int sx, int ex)
     {
         this.owner = owner;
         _ix = ix;
         _sx = sx;
         _ex = ex;

         // Update the count of active threads.
         synchronized(owner._sync)  {  ++owner._threadCount;  }
     }

     public void run()
     {
         for(int ix = _sx; ix <= _ex; ++ix)
         {
             try
             {
                 // Run to ping the one unit at the address specified.
                 StringBuffer s = new StringBuffer();
                 String out = null;
                 String address = null;
                 // The address form must match the subnet prefix that scan2 chose, so THR_LAST has
                 // to be set before any worker starts.
                 if(owner.THR_LAST > 255)
                     address = owner._subnet + "." + ix/256 + "." + ix % 256;
                 else
                     address = owner._subnet + "." + ix;
                 // Windows ping syntax, three echoes with a 500 ms timeout each; exit code 0 is
                 // taken as a reply.
                 String cmd = "ping -n 3 -w 500 " + address;
                 // Ping the address and continue if successful.
                 if(SystemCall.run(cmd, true) == 0)
                 {
                     // Create the connected socket for the WFV_PORT.
                     SimpleSocket s1 = new SimpleSocket(address, WFV_PORT);
                     // Try to connect to the WFV_PORT.
                     s1.connect();              
                     int ch;
                     // A line is read up to '\n'; end of stream throws, and the empty catch then
                     // leaves the address unrecorded.
                     try {
                     while((ch=s1.getInputStream().read()) != '\n')
                     {
                         if(ch == -1) throw new IOException("End of input stream.");
                         s.append((char)ch);
                         yield();
                     }
                     } catch(IOException ioe) { s1.disconnect(); throw ioe; }

                     s1.disconnect();              
                     StringTokenizer t1;
                     // Only a line with some non-whitespace text marks the address as a unit.
                     if((t1 = new StringTokenizer(s.toString())).countTokens() > 0)
                     {
                         owner._results.add(address);
                         synchronized(owner._sync)  {  ++owner._found;  }
                     }
                 }
                 
             }
             catch(Exception e) { }
         }

         // Remove this thread from the thread list.
         owner._threads[_ix] = null;
         // Update the count of active threads.
         synchronized(owner._sync)  {  --owner._threadCount;  }
     }
 }


}
