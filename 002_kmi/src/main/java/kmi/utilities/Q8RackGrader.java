/*
 * Grades a batch of rack-tested units from the data each one recorded during a cycled window and a
 * continuous window, then writes a report for each unit and a batch summary. The constructor runs
 * the whole session: it reads the per-user config, prompts the operator, looks up unit addresses,
 * fetches or copies data and logs, converts the recorded files to text, and grades each unit.
 * gatherWorkingData fills the shared _extracted* arrays for one unit and one window, and the check
 * methods read those arrays, so every check must follow the gather call for the same unit and
 * window. The VKI, VEP and VEU streams of every unit are also copied into per-window stores during
 * pre-processing, so the tracking checks can compare one unit against the whole group. Results go
 * into _bottomLine and _subTestState, which can only rise through setBottomLine and
 * setSubTestState, on a scale from 0 (PLATINUM) to 4 (FAIL).
 */
package kmi.utilities;

import java.awt.Font;
import java.util.StringTokenizer;
import java.util.Vector;
import kmi.tools.ConfigFile;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import javax.swing.JFileChooser;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import kmi.tools.SCPCom;
import kmi.seismic.DblMultiStageIIRImpl;
import kmi.tools.DataSet;
import java.util.Enumeration;
import kmi.tools.GMTCalendar;

public class Q8RackGrader
{
	/**
	 * TEST_MODES sizes the per-window time arrays; slot 0 (MODE_CYC) holds the cycled window and
	 * slot 1 (MODE_CONT) the continuous window, matching the literal 0 and 1 that the code passes
	 * as the which, useIndex and enabled arguments.
	 */
	final static int TEST_MODES   = 2;
	final static int MODE_CYC   = 0;
	final static int MODE_CONT  = 1;


	/**
	 * Per-user top-level configuration read from the home directory; it supplies directories, the
	 * network list, the last batch name and the four window times, and new choices are stored with
	 * setValue.
	 */
	ConfigFile _cfg;
	String _version = "3.13";
	String _sns;
	String _baseDir;
	String _cfgName;
	String _batchName;
	String _oldBatchName;
	String _rackReportDir;
	/**
	 * Scratch text for the window prompts, always in the "YYYY/MM/DD HH" form that TimeToString
	 * produces and StringToTime reads back.
	 */
	String _displayTime;
	String _paramsFile;
	String _currentCalDir;  // calibration results directory to be used
	/**
	 * Output lines of the unit header read, copied from a PlinkWorker after its poll loop; each
	 * worker's constructor resets it to null, so a value left over from an earlier unit cannot
	 * pass for a fresh result.
	 */
	String [] _q8InfoResults;
	String _benchReportDir;

	String _programsDir;
	String _archiveDir;
	String _statisticsFile;

	/**
	 * Milliseconds added to a UTC instant to display local time, and subtracted from an entered
	 * local time to store UTC.
	 */
	long _tzOffset;

	/**
	 * Window bounds in UTC milliseconds, slot 0 cycled and slot 1 continuous; gatherWorkingData
	 * keeps only the records that overlap the window it is given, and the file selection uses the
	 * same bounds.
	 */
	long [] _startTimes = new long[TEST_MODES];
	long [] _endTimes =   new long[TEST_MODES];

	/**
	 * Number of units found by the address lookup, or taken from the serial list in no-fetch mode;
	 * it sizes every per-unit array, while _punits is the count of valid serials that
	 * convertToList parsed, and the two are compared before any work starts.
	 */
	int _nunits;
	int _punits;  // number of units to be processed
	/**
	 * Overall grade of the unit being graded, reset to 2 for each unit and raised only through
	 * setBottomLine.
	 */
	int _bottomLine;
	/**
	 * Grade of the current report section; setSubTestState only raises it, and the accelerometer,
	 * current and digitizer sections save it and restore it when they end clean.
	 */
	int _subTestState;
	/**
	 * Set when the batch name entered differs from the stored one, ignoring case; only a new batch
	 * gets window prompts, purged directories and fresh downloads.
	 */
	boolean _newBatch;

	/**
	 * Results of the latest gatherWorkingData call, as parallel arrays indexed by channel slot 0
	 * to _nExtractedChannels-1; each call replaces them, so they always describe the unit and
	 * window gathered last.
	 */
	int _nExtractedChannels;
	String [] _extractedChannels;
	int [] _extractedLength;
	int [][] _extractedRawData;
	/**
	 * Count of timing discontinuities per channel slot, read by anyDataGaps and listDataGaps.
	 */
	int [] _extractedGaps;
	long [] _extractedLastTime;
	long [] _extractedStartTime;
	int [] _extractedCount;
	double [] _extractedSPS;

	/**
	 * Per-window copies of each unit's VKI stream, indexed [window][unit]; they outlive the shared
	 * _extracted* arrays so vkiTrackingChecks can use every unit at once, and the VEP and VEU
	 * groups below follow the same layout.
	 */
	long [][] _vkiStartTime;
	long [][] _vkiEndTime;
	int [][] _vkiLength;
	boolean [][] _vkiUsable;
	int [][][] _vkiRawData;
	double [][] _vkiSPS;
	long [][] _vepStartTime;
	long [][] _vepEndTime;
	int [][] _vepLength;
	boolean [][] _vepUsable;
	int [][][] _vepRawData;
	double [][] _vepSPS;
	long [][] _veuStartTime;
	long [][] _veuEndTime;
	int [][] _veuLength;
	boolean [][] _veuUsable;
	int [][][] _veuRawData;
	double [][] _veuSPS;

	/**
	 * Per-unit channel count (6 or 7) and channel 7 bit weight; a 7-channel unit adds the ECA
	 * noise checks and reads CH7_ limit overrides.
	 */
	int [] _channelCount;
	double [] _ch7BitWeight;

  /**
   * Means of the longest low and high VEC current runs, set by vecLimitChecks; powerLimitChecks
   * multiplies by _meanLowCurrent and accumStatistics reports both, so vecLimitChecks must run
   * before them for the same unit and window.
   */
  int _meanLowCurrent;
  int _meanHighCurrent;
  /**
   * Largest deviation from the group found by the most recent tracking check of each kind;
   * accumStatistics writes these into the statistics row.
   */
  double _maxVKIDev;
  double _maxVEPDev;
  double _maxVEUDev;

	/**
	 * Parallel lists of serial number and IP address, where the index is the unit number q used
	 * everywhere else; in no-fetch mode every IP is "NONE".
	 */
	Vector _usns = new Vector();
	Vector _uips = new Vector();
	/**
	 * Per unit, the lines that sendToReport flagged; the batch report lists them under each failed
	 * unit.
	 */
	Vector [] _flaggedUnits;

	// statistics screen displays
	Vector _statisticsTitles;
	/**
	 * Value column paired with _statisticsTitles by index; both are rebuilt for each unit,
	 * starting with "UnitSN" and the serial number.
	 */
	Vector _statisticsValues;

	/**
	 * Working directory for the combined data file and the converted text files; "-cdrive"
	 * switches it to the C drive.
	 */
	String _tempDir = "D:\\Temp\\";

	/**
	 * Target of the per-unit, per-window file concatenation; it is deleted before each
	 * concatenation because FileUtil.concat appends to it.
	 */
	String _combined_dat = "combined.dat";

	Font bigFont = new Font("Dialog",Font.BOLD,18);

	// batch control flags

	boolean _noFetch = false;
	/**
	 * Behaviour switches set from command-line arguments in the constructor; all start false.
	 */
	boolean _archAccel = false;
	boolean _archCurrent = false;
	boolean _reportMinMaxMean = false;
	boolean _dumpASCIIData = false;
	boolean _dumpSOH = false;

	boolean _initCFG = false;


	/**
	 * Grade levels, where a lower value is better; the grading code uses the literal values 0 to 4
	 * in this same order.
	 */
	final static int UNIT_PLATINUM = 0;
	final static int UNIT_GOLD = 1;
	final static int UNIT_PASS = 2;
	final static int UNIT_WARN = 3;
	final static int UNIT_FAIL = 4;

	/**
	 * Moving-average state shared by the VEP and VEU tracking checks: _maCount counts samples fed
	 * since the last reset, MA_SIZE is the window length, _maAccum holds the group-mean window and
	 * _maVEP and _maVEU hold one window per unit.
	 */
	int _maCount = 0;
	int MA_SIZE = 10;
	double [] _maAccum;
	double [][] _maVEP;
	double [][] _maVEU;

	/**
	 * Splits the text on spaces, underscores and equals signs and keeps tokens of exactly six
	 * characters that start with "51". For example "SN=510002 x 510001_510003" gives the tokens
	 * SN, 510002, x, 510001 and 510003, keeps the three serials, sorts them to
	 * "510001,510002,510003" and sets _punits to 3.
	 */
	public String convertToList(String sns)
		{
		// Builds a sorted, comma separated list of the valid serial numbers;
		// returns null unless more than one is found

		// Create an array from the serial numbers
		Vector tokens = new Vector();

		for (StringTokenizer st = new StringTokenizer(sns," _=");
				st.hasMoreTokens(); )
			{
			String s = st.nextToken();

			if (s.length() == 6 && s.startsWith("51"))
				tokens.add(s);  // s is a valid token
			}

		// With fewer than two valid serials, null is returned and _punits keeps its old value, so
		// the constructor treats a one-unit list as invalid.
		if (tokens.size() <= 1)
			return null;

		// Sort the tokens into ascending order - simple bubble sort
		boolean swap = true;

		// Every kept token has six characters, so String.compareTo order matches numeric order,
		// for example "510009" before "510010"; passes repeat until one makes no swap.
		while (swap)
			{
			swap = false;

			for (int i = 0; i < tokens.size() - 1; i++)
				{
				String s1 = (String)tokens.get(i);
				String s2 = (String)tokens.get(i+1);

				if (s1.compareTo(s2) > 0)
					{
					tokens.set(i,s2);
					tokens.set(i+1,s1);
					swap = true;
				  }
			  }
		  }

		//TODO: Make sure only unique serial numbers are included

		// Now record the number of units to test
		_punits = tokens.size();

		// _punits is later compared with the number of units the address lookup returned, to warn
		// about units that were not found.
		System.out.println(_punits + " Units to be processed");

		// Joins the sorted serials with commas and no spaces; the constructor splits this string
		// on "," again for the lookup and for no-fetch mode.
		String uniqueSNS = "";

		for (int i = 0; i < tokens.size(); i++)
			{
			String sn = (String)tokens.get(i);

			if (uniqueSNS.length() > 0)
				uniqueSNS += ",";

			uniqueSNS += sn;
			}

		return uniqueSNS;
	  }
    
    /**
     * Runs the remote header read on its own thread so the constructor can poll _result with a
     * time limit and abandon a connection that hangs while SSH waits for an unknown host key to be
     * accepted.
     */
    private class PlinkWorker extends Thread
        {
        String _addr;
        /**
         * Volatile so that the assignment made in run() is seen by the polling thread in the
         * constructor.
         */
        volatile String[] _result;
        
        PlinkWorker(String address)
          {
          _addr = address;
          // Clears the grader's shared result before the new attempt starts.
          Q8RackGrader.this._q8InfoResults = null;
          }
        
        /**
         * Read the unit's header information over SSH into the grader's info results.
         */
        public void run()
          {
          // On an exception _result stays null, so the caller keeps polling until its full wait
          // runs out and then treats the attempt as failed.
          try
            {
            // This will hang if SSH is waiting on having unknown keys accepted
            _result = SystemCall.runWithStdIO("plink -ssh root@" + _addr + " -pw PASSWORD \"q8bepromutil -readhdr\"",null,null);
            }
            
          catch (Exception ex) 
            { 
            System.out.println("Failed plink: " + ex.toString()); 
            }
          }
        }
    
    /**
     * Runs the whole grading session: options, configuration, prompts, address lookup, setup,
     * pre-processing, grading, per-unit reports and the batch report. Cancelling most prompts
     * returns early, and the final-check and unit-count prompts end the process instead.
     */
    public Q8RackGrader(String[] argv)
        {
        // Sets the same defaults as the field initialisers so that the argument loop below starts
        // from a known state.
        _version = "3.13"; 
        
        _tempDir = "D:\\Temp\\";
        _combined_dat = "combined.dat";
        bigFont = new Font("Dialog", Font.BOLD, 18);
        
        _noFetch = false;
        
        _archAccel = false;     // Accel from archive, not fetch
        _archCurrent = false;   // Current from archive, not fetch
        
        _reportMinMaxMean = false;
        
        _dumpASCIIData = false;
        _dumpSOH = false;
        
        _initCFG = false;

        _usns = new Vector();
        _uips = new Vector();
        
        _startTimes = new long[2];
        _endTimes = new long[2]; 
        
        // Each argument is compared exactly and case-sensitively against the known flags; unknown
        // arguments are ignored and the order does not matter.
        for(int q=0;q<argv.length;q++)
          {
          if (argv[q].equals("-nofetch"))
            _noFetch = true;
          if (argv[q].equals("-archaccel"))
            _archAccel = true;
          if (argv[q].equals("-archcurrent"))
            _archCurrent = true;
          if (argv[q].equals("-initcfg"))
            _initCFG = true;
          if (argv[q].equals("-reportminmaxmean"))
            _reportMinMaxMean = true;
          if (argv[q].equals("-dumpascii"))
            _dumpASCIIData = true;
          if (argv[q].equals("-dumpsoh"))
            _dumpSOH = true;
           // Moves the working directory to the C drive for machines that have no D drive temp
           // folder.
           if (argv[q].equals("-cdrive"))
            _tempDir = "C:\\Temp\\"; 
          }
        
        System.out.println("Q8RackGrader v" + _version);
        System.out.println("=================");
        
        try
            {
            _baseDir = System.getProperty("user.dir");
            
            // The top-level config lives in the user's home directory and is read only if it
            // already exists, so a first run starts from the defaults given in each getValue call.
            _cfgName = System.getProperty("user.home") + File.separatorChar + "Q8RackGrader.cfg";
        
            _cfg = new ConfigFile(_cfgName);
            
            if (new File(_cfgName).exists())
                _cfg.read();
            
            // Shows the available options, the ones selected and every configured path before any
            // input is asked for, so the operator can stop a run that points at the wrong places.
            String msg = "This will grade a batch of Q8s that have been in cycled and continuous modes.\n" +
                    "They must be currently powered on and are accessed by a list of SNs\n\n" +
                    "Program options available:\n" +
                    "-archaccel - Fetch accelerometer verificatioon from archive rather than from LAN\n" +
                    "-archcurrent - Fetch current calibrations from archive rather than from LAN\n" +                    
                    "-initcfg - Initialize configuration of working files and directories\n" +
                    "-nofetch - Fetch data from archive rather than direct from units\n" +
                    "-dumpascii = Dump ASCII of extracted LF data to working data files\n" + 
                    "-dumpsoh - Dump ASCII of extracted SOH data to working data files\n" +  
                    "-reportminmaxmean - Report min/max/mean of SOH values to the statistics file\n\n" +
                    "Selected options:\n";
            
            if (_archAccel)
                msg += "    -archaccel\n";

            if (_archCurrent)
                msg += "    -archcurrent\n";

            if (_initCFG)
                msg += "    -initcfg\n";
            
            if (_noFetch)
                msg += "    -nofetch\n";
            
            if (_dumpASCIIData)
                msg += "    -dumpascii\n";
            
            if (_dumpSOH)
                msg += "    -dumpsoh\n";
            
            if (_reportMinMaxMean)
                msg += "    -reportminmaxmean\n";
            
            msg += "\nTop level CFG file: " + _cfgName + "\n";
            msg += "Limits and parameters: " + "" + _cfg.getValue("ParamsFile","") + "\n";
            msg += "Archive directory: " + "" + _cfg.getValue("ArchiveDir",".") + "\n";
            msg += "Statistics accumulation: " + "" + _cfg.getValue("StatisticsFile","") + "\n";
            msg += "Current calibration directory: " + "" + _cfg.getValue("CurrentCalDir",".") + "\n";            
            msg += "Bench report directory: " + "" + _cfg.getValue("BenchReportDir","C:\\Temp\\") + "\n";
            msg += "Q8 Programs directory: " + "" + _cfg.getValue("ProgramsDir","X:\\Q8\\Programs\\") + "\n";
            msg += "Report storage directory: " + "" + _cfg.getValue("RackReportDir",".") + "\n";       
            msg += "Last batch name: " + "" + _cfg.getValue("LastBatchName",null) + "\n";
            
            GUI.info(msg);
            
            // The operator pastes raw text holding serial numbers; convertToList pulls out the
            // valid ones, and cancelling the prompt gives null and ends the constructor.
            _sns = GUI.getString("Raw, extractable list of SNs","Units");
            if (_sns == null)
                {
                System.err.println("* No serial numbers");
                return;
                }
            
            _sns = convertToList(_sns);
            if (_sns == null)
                {
                System.err.println("* Invalid list of units");
                return;
                }
            
            // The tokenizer is used only to count the units shown to the operator; it is replaced
            // later when the lookup reply is parsed.
            StringTokenizer st = new StringTokenizer(_sns,",");
            
            System.out.println(_sns);
            
            GUI.info("" + st.countTokens() + " Units to be processed");
            
            // First look up the IPs of the units from the list of serial numbers
            String[] reply = null;
            
            // In fetch mode a helper jar is run with the configured network list (default
            // "10.0.2,10.0.3"), a remote command and the serial list, and its output lines are
            // parsed below into serial and IP pairs.
            if (!_noFetch)
                {
                GUI.floater("Fetching IPs",bigFont);
            
                reply = SystemCall.runWithStdIO("java -jar Q8ProductionUtil.jar \"" + _cfg.getValue("Networks","10.0.2,10.0.3") + "\" \"PATH=/root/bin:$PATH; kmiex @KMITester\" \"" + _sns + "\"",null,null);
                
                GUI.floater(null);
                }
            
            else
                {
                // In no-fetch mode data comes from an archive directory; with -initcfg the
                // operator picks it, and a separator is appended so paths such as _archiveDir +
                // "U" + sn can be built by concatenation.
                _archiveDir = _cfg.getValue("ArchiveDir",".");
                
                if (_initCFG)
                    {
                    JFileChooser fc = new JFileChooser(_archiveDir);
            
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setDialogTitle("Select an offline archive directory");
                    // Cancelling any directory or file chooser ends the constructor without
                    // grading.
                    if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
                        return;  
           
                    _archiveDir = fc.getSelectedFile().getPath();
            
                    if (!_archiveDir.endsWith(File.separator))
                        _archiveDir += File.separator;
                
                    _cfg.setValue("ArchiveDir",_archiveDir);
                    }
                }
            
            // The statistics CSV is needed only with -reportminmaxmean, because dumpStatistics
            // returns at once without that flag.
            if (_reportMinMaxMean)
                {
                _statisticsFile = _cfg.getValue("StatisticsFile","");
                
                if (_initCFG)
                    {
                    JFileChooser fc = new JFileChooser(_statisticsFile);
            
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fc.setSelectedFile(new File(_statisticsFile));
                    fc.setFileFilter(new ExtFileFilter(".csv"));
                    fc.setDialogTitle("Select a CSV file for statistics accumulation");
                    if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                        return;  
           
                    _statisticsFile = fc.getSelectedFile().getPath();
            
                    // The ".csv" extension is added when the operator typed a name without it.
                    if (!_statisticsFile.endsWith(".csv"))
                        _statisticsFile += ".csv";
                
                    _cfg.setValue("StatisticsFile",_statisticsFile);
                    }
                }
            
            // A fetch run with no lookup output cannot find any unit, so it stops here.
            if (reply == null && !_noFetch)
                {
                System.err.println("* No lookup response");
                return;
                }
            
            else if (!_noFetch)
                {
                for(int q=0;q<reply.length;q++)
                    {
                    String str = reply[q];
                
                    if (str.startsWith("Q8_") && !str.startsWith("Q8_1="))
                        {
                        st = new StringTokenizer(str,"=");
                        // A line must split on '=' into exactly two parts, so a value that
                        // contains a further '=' is not taken as a unit.
                        if (st.countTokens() == 2)
                            {
                            _usns.add(st.nextToken().substring(3));
                            _uips.add(st.nextToken());
                            _nunits++;
                            }
                        }
                    }
                }
            
            // Handling for fetch suppression
            else
                {   
                // Without fetching, every serial from the sorted list becomes a unit with the
                // placeholder IP "NONE", so _nunits equals _punits.
                st = new StringTokenizer(_sns,",");
            
                while (st.hasMoreTokens())
                    {
                    _usns.add(st.nextToken());
                    _uips.add("NONE");
                    _nunits++;
                    }
                }
            
            GUI.info("Note that if batch name changes, the data will be re-fetched,\n" +
                    "else the same data will be re-processed with potentially\n" +
                    "different paramneters, code, or limits");
                
            // A reused batch re-processes files already downloaded, so new limits or code can be
            // tried on the same data without contacting the units.
            _newBatch = false;
                
            _oldBatchName = _cfg.getValue("LastBatchName",null);
                
            _batchName = GUI.getString("Rack batch name - Q8Rack_YYYYMMDD","Batch name",_oldBatchName);
            if (_batchName == null)
                {
                System.err.println("* Batch name entry aborted");
                return;
                } 
            
            // When no name is stored, _oldBatchName is null and equalsIgnoreCase(null) is false,
            // so the first run is always treated as a new batch.
            if (!_batchName .equalsIgnoreCase(_oldBatchName))
                {
                _cfg.setValue("LastBatchName",_batchName);
                _newBatch = true;
                }
            
            // Directory settings are read with their defaults here; the choosers below may replace
            // them only for a new batch run with -initcfg.
            _rackReportDir = _cfg.getValue("RackReportDir",".");
            _currentCalDir = _cfg.getValue("CurrentCalDir",".");
            _benchReportDir = _cfg.getValue("BenchReportDir","C:\\Temp\\");
            _programsDir = _cfg.getValue("ProgramsDir","X:\\Q8\\Programs\\");
            
            // Display strings for the final check; they stay "N/A" for a reused batch because only
            // a new batch prompts for the windows.
            String cs = "N/A";
            String ce = "N/A";
            String as = "N/A";
            String ae = "N/A";
            
            // Time zone offset in milliseconds
            _tzOffset = new LocalCalendar().getTimeZoneOffset();
            
            // The four window bounds are stored in the config as UTC milliseconds, and all four
            // share the same default when a key is missing.
            _startTimes[0] = _cfg.getLong("CycledStartTime",1609459200000L);
            _endTimes[0] = _cfg.getLong("CycledEndTime",1609459200000L);
            
            _startTimes[1] = _cfg.getLong("ContinuousStartTime",1609459200000L);
            _endTimes[1] = _cfg.getLong("ContinuousEndTime",1609459200000L);
            
            // Only a new batch offers the directory choosers and asks for the test windows; a
            // reused batch keeps the stored windows and directories.
            if (_newBatch)
                {
                if (_initCFG)
                    {
                    JFileChooser fc = new JFileChooser(_rackReportDir);
            
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setDialogTitle("Select a rack batch storage directory");
                    if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
                        return;  
           
                    _rackReportDir = fc.getSelectedFile().getPath();
            
                    if (!_rackReportDir.endsWith(File.separator))
                        _rackReportDir += File.separator;
                
                    _cfg.setValue("RackReportDir",_rackReportDir);
                    }
                
                // The current calibration and bench report directories are chosen only when
                // fetching, because in no-fetch mode those files come from the archive directory.
                if (!_noFetch)
                    {
                    if (_initCFG)
                        {
                        JFileChooser fc = new JFileChooser(_currentCalDir);
            
                        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        fc.setDialogTitle("Select a current calibration storage directory");
                        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                            return;  
           
                        _currentCalDir = fc.getSelectedFile().getPath();
            
                        if (!_currentCalDir.endsWith(File.separator))
                            _currentCalDir += File.separator;
                
                        _cfg.setValue("CurrentCalDir",_currentCalDir);
                        }
                    
                    if (_initCFG)
                        {
                        JFileChooser fc = new JFileChooser(_benchReportDir);
            
                        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        fc.setDialogTitle("Select a bench test report directory");
                        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                            return;  
           
                        _benchReportDir = fc.getSelectedFile().getPath();
            
                        if (!_benchReportDir.endsWith(File.separator))
                            _benchReportDir += File.separator;
                
                        _cfg.setValue("BenchReportDir",_benchReportDir);
                        }
                    }
                
                if (_initCFG)
                    {
                    JFileChooser fc = new JFileChooser(_programsDir);
            
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setDialogTitle("Select a Q8 programs directory");
                    if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                        return;  
           
                    _programsDir = fc.getSelectedFile().getPath();
            
                    if (!_programsDir.endsWith(File.separator))
                        _programsDir += File.separator;
                
                    _cfg.setValue("ProgramsDir",_programsDir);
                    }
                
                // Parameters and limits file
                _paramsFile = _cfg.getValue("ParamsFile","");
                
                if (_initCFG)
                    {
                    JFileChooser fc = new JFileChooser(_paramsFile);
            
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fc.setSelectedFile(new File(_paramsFile));
                    fc.setFileFilter(new ExtFileFilter(".cfg"));
                    fc.setDialogTitle("Select a CFG file for parameters and limits");
                    if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                        return;  
           
                    _paramsFile = fc.getSelectedFile().getPath();
            
                    if (!_paramsFile.endsWith(".cfg"))
                        _paramsFile += ".cfg";
                
                    _cfg.setValue("ParamsFile",_paramsFile);
                    }
                
                // Cycled testing time period
                _displayTime = TimeToString(_startTimes[0] + _tzOffset);
                // The stored UTC value plus _tzOffset is shown as a local default, the operator
                // edits it, and subtracting _tzOffset from the parsed value stores UTC again; with
                // an offset of -8 hours an entry of hour 09 is stored as 17:00 UTC. A cancelled
                // prompt gives null, and StringToTime then ends the process.
                _displayTime = GUI.getString("Cycled start YYYY/MM/DD HH","Cycled start",_displayTime);
                cs = _displayTime;
                _startTimes[0] = StringToTime(_displayTime) - _tzOffset;
                _cfg.setValue("CycledStartTime","" + _startTimes[0]);
        
                _displayTime = TimeToString(_endTimes[0] + _tzOffset);
                _displayTime = GUI.getString("Cycled end YYYY/MM/DD HH","Cycled end",_displayTime);
                ce = _displayTime;
                _endTimes[0] = StringToTime(_displayTime) - _tzOffset;
                _cfg.setValue("CycledEndTime","" + _endTimes[0]);
                
                // Continuous testing time period
                _displayTime = TimeToString(_startTimes[1] + _tzOffset);
                _displayTime = GUI.getString("Continuous start YYYY/MM/DD HH","Continuous start",_displayTime);
                as = _displayTime;
                _startTimes[1] = StringToTime(_displayTime) - _tzOffset;
                _cfg.setValue("ContinuousStartTime","" + _startTimes[1]);
        
                _displayTime = TimeToString(_endTimes[1] + _tzOffset);
                _displayTime = GUI.getString("Continuous end YYYY/MM/DD HH","Continuous end",_displayTime);
                ae = _displayTime;
                _endTimes[1] = StringToTime(_displayTime) - _tzOffset;
                _cfg.setValue("ContinuousEndTime","" + _endTimes[1]);
                } 
            
            // Let the operator confirm the settings before proceeding
            String nofrun = "We WILL fetch data from the units";
            if (_noFetch)
                nofrun = "We WILL NOT fetch data from the units";
            
            // The operator confirms the report directory, unit count, fetch mode and windows;
            // cancelling ends the process before any file is written.
            if (!GUI.getOKCancel("Report directory: " + _rackReportDir + _batchName + 
                "\n\nNumber of units: " + _nunits + "\n" + nofrun +
                        "\n\nCycled Start: " + cs + "\nCycled End: " + ce + "\nContinuous Start: " + as + "\nContinuous End: " + ae,"Final Check"))
                {
                System.exit(0);
                return;
                }
            
            // Global checking that all units are ready to be tested as requested
            if (_nunits != _punits)
                {
                // The lookup found a different number of units than the list held; the sorted list
                // and every lookup line are printed so the missing or extra units can be
                // identified, and the operator chooses whether to continue.
                System.out.println("* Number of units does not match: " + _punits + " vs " + _nunits);

                // Display the actual list of units and the lookup results
                System.out.println("* Sorted list: " + _sns);
                System.out.println("* NoFetch boolean: " + _noFetch);

                if (reply == null && !_noFetch)
                    System.out.println("* No utility results");
                else if (!_noFetch)
                    for(int q=0;q<reply.length;q++)
                        {
                        String str = reply[q];
                        System.out.println("* " + q + ": " + str);
                        }
                
                if (!GUI.getYesNo("Continue with only " + _nunits + " units?","Continue?"))
                    {
                    System.exit(0);
                    return;
                    }
                }
            
            System.out.println("Have all dates: " + _nunits);
            
            // Ready to start pulling telemetry
            File f = new File(_rackReportDir);
            // Creates the report root, the batch directory and the working directory if they do
            // not exist yet.
            if (!f.exists())
                f.mkdirs();
            
            f = new File(_rackReportDir + _batchName);
            if (!f.exists())
                f.mkdirs();
            
            f = new File(_tempDir);
            if (!f.exists())
                f.mkdirs();
            

            System.out.println("Dirs created: " + _nunits);

            // batch.txt is opened now, and so truncated, but is written only after every unit has
            // been graded.
            String batchName = _rackReportDir + _batchName + Misc.FILESEP + "batch.txt";
        
            BufferedWriter bw = new BufferedWriter(new FileWriter(batchName));
            
            // Lists of units by grade
            Vector pu = new Vector();
            // Grade lists filled by the switch on _bottomLine: plu platinum, gu gold, pu pass, wu
            // warnings and fu failed.
            Vector plu = new Vector();
            Vector gu = new Vector();
            Vector wu = new Vector();
            Vector fu = new Vector();
            
            // Load the parameters and limits file
            _paramsFile = _cfg.getValue("ParamsFile","");
                
            // The parameters file holds the limits; the checks read it through getInt and
            // getDouble, mostly with keys resolved by findValidLimiter.
            ConfigFile params = new ConfigFile(_paramsFile);
            params.read();           
            
            // Remove stale combined text files from the temp directory
            f = new File(_tempDir);
            // Deletes the converted text files of earlier runs from the working directory; their
            // names end in "combined.txt", like the "_cyc_combined.txt" and "_cont_combined.txt"
            // outputs written below.
            if (f != null)
                {
                File[] files = f.listFiles();
                if (files != null)
                    for(int q=0;q<files.length;q++)
                        {
                        String path = files[q].getAbsolutePath();
                        if (path.endsWith("combined.txt"))
                            {
                            f = new File(path);
                            f.delete();
                            }
                        }
                }
        
            // Things to keep in reference for the binary data of interest
            String[][][] mseed = new String[2][_nunits][];
            
            // The per-window stores are sized [2][_nunits]; the first index is the window (0
            // cycled, 1 continuous), and the raw data rows stay null for a unit whose stream is
            // not found.
            _vkiStartTime = new long[2][_nunits];
            _vkiEndTime = new long[2][_nunits];
            _vkiLength = new int[2][_nunits];
            _vkiRawData = new int[2][_nunits][];
            _vkiSPS = new double[2][_nunits];
            _vkiUsable = new boolean[2][_nunits];
            
            _vepStartTime = new long[2][_nunits];
            _vepEndTime = new long[2][_nunits];
            _vepLength = new int[2][_nunits];
            _vepRawData = new int[2][_nunits][];
            _vepSPS = new double[2][_nunits];
            _vepUsable = new boolean[2][_nunits];
            
            _veuStartTime = new long[2][_nunits];
            _veuEndTime = new long[2][_nunits];
            _veuLength = new int[2][_nunits];
            _veuRawData = new int[2][_nunits][];
            _veuSPS = new double[2][_nunits];
            _veuUsable = new boolean[2][_nunits];
            
            _channelCount = new int[_nunits];
            _ch7BitWeight = new double[_nunits];
            
            _flaggedUnits = new Vector[_nunits];
            
        
        System.out.println("Start setup: " + _nunits);

            // First pass over the units: work out each unit's channel count, by reading its status
            // page when fetching or by asking once for all units otherwise.
            for(int q=0;q<_nunits;q++)
                {
                int faulted = 0;
                
                String ip = (String) _uips.get(q);
                String sn = (String) _usns.get(q);
                
                System.out.println("Setting up " + sn + " (" + (q+1) + " of " + _nunits +  ")");
                
                if (!_noFetch)
                    {
                    // If ssh key failure, must get on with PuTTY to accept the key and proceed
                    for(int cnt=0;cnt<3;cnt++)
                        {
                        // Up to three attempts are made, each polling up to 100 times at 100 ms
                        // (about 10 seconds) for the worker's result; after a timeout the worker
                        // is interrupted and an interactive terminal session to the unit is opened
                        // so the operator can accept its host key before the next try.
                        PlinkWorker pw = new PlinkWorker(ip);
                        pw.start();

                        int win = 100;
                        
                        while (win-- > 0 && pw._result == null)
                            Misc.sleep(100L);

                        _q8InfoResults = pw._result;
                        if (_q8InfoResults != null)
                            break;   
                        
                        // If it got here, it did not succeed, SSH hung waiting for accepting a key
                        System.out.println("--> Accept keys of unknown unit with PuTTY");

                        pw.interrupt();
                        pw = null;
                        
                        SystemCall.run(new String[] { "putty",ip },true);
                        }

                    // Detect the channel count from the channel 7 bit weight
                    int chCount = -1;
                    // Reads the unit's local status web page through SSH as plain text; getInfo
                    // returns an empty vector on failure, which leaves chCount at -1 and leads to
                    // the prompt below.
                    Vector lines = getInfo(ip, "wget -t3 -T3 -O - 127.0.0.1:7330/Q/ 2> /dev/null | html2text -width 128");
                    
                    for(int s=0;s<lines.size();s++)
                        {
                        String str = (String) lines.get(s);
                        
                        // The value follows five words, so "Channel 7 uV per count: 3.5" gives the
                        // weight 3.5; a weight strictly between 3.0 and 4.0 means 7 channels and
                        // anything else means 6.
                        if (str.startsWith("Channel 7 uV per count"))
                            {
                            st = new StringTokenizer(str);
                            
                            // Skip "Channel 7 uV per count:"
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            
                            _ch7BitWeight[q] = Misc.atod(st.nextToken());
                            
                            chCount = 6;
                            if (_ch7BitWeight[q] > 3.0 && _ch7BitWeight[q] < 4.0)
                                chCount = 7;
                            System.out.println("Unit " + sn + " Ch7 Bit Weight: " + _ch7BitWeight[q]); 
                            break;
                            }
                        }                       
                    System.out.println("Unit " + sn + " number of channels detected: " + chCount);
                    
                    // When the page gave no weight, the operator supplies the count and, for 7
                    // channels, a weight in the range 3 to 4 inclusive; any other answer or a
                    // cancel ends the process.
                    if (chCount <= 0)
                        {
                        String str = GUI.getString("How many channels (6 or 7)","Channels");
                        if (str == null)
                            {
                            System.err.println("* Channel count not specified");
                            System.exit(0);
                            return;
                            }
                        
                        chCount = Misc.atoi(str);
                        if (chCount != 6 && chCount != 7)
                            {
                            System.err.println("* Channel count must be 6 or 7");
                            System.exit(0);
                            return;
                            }
                        
                        // A 6-channel unit records the placeholder weight 5.0.
                        double cw = 5.0;
                        if (chCount == 7)
                            {
                            str = GUI.getString("Channel 7 bit weight (3-4 uV/ct)","Weight");
                            if (str == null)
                                {
                                System.err.println("* Channel 7 bit weight not specified");
                                System.exit(0);
                                return;
                                }
                        
                            cw = Misc.atod(str);
                            
                            if (cw < 3.0 || cw > 4.0)
                                {
                                System.err.println("* Channel 7 bit weight invalid: " + str);
                                System.exit(0);
                                return;
                                }
                            }
                        
                        _channelCount[q] = chCount;
                        _ch7BitWeight[q] = cw;
                        }
                    
                    _channelCount[q] = chCount;
                    }
                
                // No fetch suppression - one channel count applies to all units
                else
                    {
                    // In no-fetch mode one answer applies to every unit; all entries are filled
                    // here and the break leaves the setup loop after its first pass.
                    String str = GUI.getString("How many channels (6 or 7)","Channels");
                    if (str == null)
                        {
                        System.err.println("* Channel count not specified");
                        System.exit(0);
                        return;
                        }
                    
                    int chCount = Misc.atoi(str);
                    if (chCount != 6 && chCount != 7)
                        {
                        System.err.println("* Channel count must be 6 or 7");
                        System.exit(0);
                        return;
                        }
                    
                    double cw = 5.0;
                    if (chCount == 7)
                        {
                        str = GUI.getString("Channel 7 bit weight (3-4 uV/ct)","Weight");
                        if (str == null)
                            {
                            System.err.println("* Channel 7 bit weight not specified");
                            System.exit(0);
                            return;
                            }
                        
                        cw = Misc.atod(str);
                        
                        if (cw < 3.0 || cw > 4.0)
                            {
                            System.err.println("* Channel 7 bit weight invalid: " + str);
                            System.exit(0);
                            return;
                            }
                        }
                    
                    for(int d=0;d<_nunits;d++)
                        {
                        _channelCount[d] = chCount;
                        _ch7BitWeight[d] = cw;
                        }
                    break;
                    }
                }
            
            // Check for consistency in channel count detection - all units must match
            int chCount = -1;
            // The first unit's count becomes the reference, and any unit with a different count
            // ends the process, so every later check can assume the same channel layout for the
            // whole batch.
            for(int q=0;q<_nunits;q++)
                if (chCount < 0)
                    chCount =  _channelCount[q];
                else if (chCount != _channelCount[q])
                    {
                    System.err.println("* Unit " + (String) _usns.get(q) + " has " + _channelCount[q] + " channels, others have " + chCount);
                    System.exit(0);
                    return;
                    }
            
            System.out.println("Start preprocessing: " + _nunits);

            // Second pass over the units: make sure logs are kept, fetch or copy data for a new
            // batch, then combine and convert each window's files and store the VKI, VEP and VEU
            // streams.
            for(int q=0;q<_nunits;q++)
                {
                int faulted = 0;
                
                String ip = (String) _uips.get(q);
                String sn = (String) _usns.get(q);
                
                System.out.println("Pre-processing " + sn + " (" + (q+1) + " of " + _nunits + ")");
                
                if (!_noFetch)
                    {
                    // For every unit, make sure it has a KEEPLOGS file, or it will be set up to get one
                    reply = SystemCall.runWithStdIO("plink -ssh root@" + ip + " -pw PASSWORD \"ls -1 /\"",null,null);
                    // The unit's root directory is listed; if no entry starts with "KEEPLOGS" the
                    // file system is unlocked and that file created. A null or empty listing skips
                    // the rest of this unit, so its streams stay unusable and grading later
                    // reports the extraction as failed.
                    if (reply != null)
                        {
                        if (reply.length > 0)
                            {
                            boolean exists = false;
                            for(int n=0;n<reply.length;n++)
                                {
                                String nstr = reply[n];
                                if (nstr.startsWith("KEEPLOGS"))
                                    {
                                    exists = true;
                                    break;
                                    }
                                }
                            
                            if (!exists)
                                SystemCall.run("plink -ssh root@" + ip + " -pw PASSWORD \"fsunlock;touch /KEEPLOGS\"",true);
                            }
                        else
                            faulted++;
                        }
                    else
                        faulted++;

                    if (faulted > 0)
                        {
                        System.err.println("* Unable to check for keeplogs!");
                        continue;
                        }
                    }
                
                // Only a new batch purges the unit's directories and downloads again; otherwise
                // the files kept from the earlier run are re-processed.
                if (_newBatch)
                    {
                    GUI.floater("Purging " + sn + " data directories",bigFont);
                    
                    // Make sure directories exist with this structure
                    f = new File(_rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cyc_data");
                    if (!f.exists())
                        f.mkdirs();
                    
                    // Purge possibly-existing data from a prior run in each directory
                    f = new File(_rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cyc_data");
                    // Deletes each entry listed in cyc_data so files outside the new window cannot
                    // be combined into this run's data.
                    if (f != null)
                        {
                        File[] files = f.listFiles();
                        if (files != null)
                            for(int x=0;x<files.length;x++)
                                {
                                String path = files[x].getAbsolutePath();
                                f = new File(path);
                                f.delete();
                                }
                        }
           
                    // Make sure directories exist with this structure
                    f = new File(_rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cont_data");
                    if (!f.exists())
                        f.mkdirs();

                    f = new File(_rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "logs");
                    if (!f.exists())
                        f.mkdirs();
                    
                    f = new File(_rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cont_data");
                    if (f != null)
                        {
                        File[] files = f.listFiles();
                        if (files != null)
                            for(int x=0;x<files.length;x++)
                                {
                                String path = files[x].getAbsolutePath();
                                f = new File(path);
                                f.delete();
                                }
                        }

                    f = new File(_rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "logs");
                    if (f != null)
                        {
                        File[] files = f.listFiles();
                        if (files != null)
                            for(int x=0;x<files.length;x++)
                                {
                                String path = files[x].getAbsolutePath();
                                f = new File(path);
                                f.delete();
                                }
                        }
                    
                    GUI.floater(null);
                
                    // File listings per data directory in SDATA
                    String[][] sdata = null;
                    // sdata holds one file listing per remote data directory and sdataDirs their
                    // paths; both stay null when nothing is found, which skips the downloads
                    // below.
                    String[] sdataDirs = null;
                
                    // Counts the remote entries under /tmp/sysmnt/sdata whose path starts with
                    // ".../data"; a second pass of the same test fills the arrays in the same
                    // order.
                    int modality = 0;
                    if (!_noFetch)
                        {
                        System.out.println("IP: " + ip);
                        
                        // First, check the SDATA directories for data files
                        reply = SystemCall.runWithStdIO("plink -ssh root@" + ip + " -pw PASSWORD \"ls -1 -d /tmp/sysmnt/sdata/*\"",null,null);
                
                        modality = 0;
                        for(int w=0;w<reply.length;w++)
                            if (reply[w].startsWith("/tmp/sysmnt/sdata/data"))
                                modality++;
                        
                        if (modality > 0)
                            {
                            sdata = new String[modality][];
                            sdataDirs = new String[modality];

                            modality = 0;
                            for(int w=0;w<reply.length;w++)
                                if (reply[w].startsWith("/tmp/sysmnt/sdata/data"))
                                    {
                                    sdataDirs[modality] = reply[w];
                                    sdata[modality] = SystemCall.runWithStdIO("plink -ssh root@" + ip + " -pw PASSWORD \"ls -1 " + reply[w] + "\"",null,null);
                                    modality++;
                                    }
                            }
                        else
                            System.err.println("* No data found in /tmp/sysmnt/sdata");
                        }
                    // No fetch suppression
                    else
                        {
                        // No-fetch mode treats the archive folder U<sn> as a single data directory
                        // holding only its plain files; the names are counted first so the array
                        // can be sized exactly.
                        File bf = new File(_archiveDir + "U" + sn);
                        if (bf != null)
                            {
                            File[] files = bf.listFiles();
        
                            if (files != null)
                                {
                                int n1 = 0;
                                for(int s=0;s<files.length;s++)
                                    if (files[s].isFile())                                
                                        n1++;
        
                                sdata = new String[1][n1];
                                modality = 1;
                                n1 = 0;
                                for(int s=0;s<files.length;s++)
                                    if (files[s].isFile())
                                        sdata[0][n1++] = files[s].getName();
                                }
                            }
                        }
                    
                    if (sdata != null && sdata.length > 0)
                        {
                        // ----------------- Cycled data
                
                        String localPath = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cyc_data";
                
                        // Start 3 hours early to capture data recorded before the test period
                        double time1 = 0;
                        // Each file name, from index 8 on, is read as a number and compared with
                        // the YYYYMMDDHH0000 bounds from TimeToFileString, both ends inclusive;
                        // the lower bound is moved 3 hours (10,800,000 ms) earlier, so a start at
                        // 12:00 gives a bound written YYYYMMDD090000.
                        double time2 = Misc.atod(TimeToFileString(_startTimes[0] - 1000*60*60*3));
                        double time3 = Misc.atod(TimeToFileString(_endTimes[0]));
                    
                        if (!_noFetch)
                            for(int w=0;w<modality;w++)
                                {
                                String remotePath = sdataDirs[w];
        
                                for(int e=0;e<sdata[w].length;e++)
                                    {
                                    String fname = sdata[w][e];
                                    // Only names starting "XX-" or "KX-" are treated as data
                                    // files.
                                    if (fname.startsWith("XX-") || fname.startsWith("KX-"))
                                        {
                                        time1 = Misc.atod(fname.substring(8));
                                        if (time1 >= time2 && time1 <= time3)
                                            {
                                            GUI.floater("Cyc Download: " + fname,bigFont);
                                            // A failed download counts a fault, and the check
                                            // after each file returns from the constructor,
                                            // abandoning the remaining units and the batch report.
                                            if (!download(ip,remotePath + "/" + fname,localPath))
                                                faulted++;
                                            GUI.floater(null);
                                            }
                                        }
                                    if (faulted > 0)
                                        return;
                                    }
                                }
        
                        // No fetch suppression
                        else
                            {
                            for(int e=0;e<sdata[0].length;e++)
                                {
                                String fname = sdata[0][e];
                                if (fname.startsWith("XX-") || fname.startsWith("KX-"))
                                    {
                                    time1 = Misc.atod(fname.substring(8));
                                    if (time1 >= time2 && time1 <= time3)
                                        {
                                        GUI.floater("Cyc Download: " + fname,bigFont);
                                        
                                        // In no-fetch mode the chosen files are copied from the
                                        // archive into the same local directory that a download
                                        // would have used.
                                        FileUtil.copy(_archiveDir + "U" + sn + File.separatorChar + fname,localPath + File.separatorChar + fname);
                                        GUI.floater(null);
                                        }
                                    }
                                }
                            
                            if (faulted > 0)
                                return;
                            }
                        
                        // ----------------- Continuous data
                
                        localPath = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cont_data";
        
                        // Start 3 hours early to capture data recorded before the test period
                        time1 = 0;
                        // Same selection for the continuous window, using slot 1 of the window
                        // bounds and the cont_data directory.
                        time2 = Misc.atod(TimeToFileString(_startTimes[1] - 1000*60*60*3));
                        time3 = Misc.atod(TimeToFileString(_endTimes[1]));
        
                        if (!_noFetch)
                            for(int w=0;w<modality;w++)
                                {
                                String remotePath = sdataDirs[w];
                            
                                for(int e=0;e<sdata[w].length;e++)
                                    {
                                    String fname = sdata[w][e];
                                    if (fname.startsWith("XX-") || fname.startsWith("KX-"))
                                        {
                                        time1 = Misc.atod(fname.substring(8));
                                        if (time1 >= time2 && time1 <= time3)
                                            {
                                            GUI.floater("Cont Download: " + fname,bigFont);
                                            if (!download(ip,remotePath + "/" + fname,localPath))
                                                faulted++;
                                            GUI.floater(null);
                                            }
                                        }
                                    if (faulted > 0)
                                        return;
                                    }
                                }
        
                        // No fetch suppresion
                        else
                            {
                            for(int e=0;e<sdata[0].length;e++)
                                {
                                String fname = sdata[0][e];
                                if (fname.startsWith("XX-") || fname.startsWith("KX-"))
                                    {
                                    time1 = Misc.atod(fname.substring(8));
                                    if (time1 >= time2 && time1 <= time3)
                                        {
                                        GUI.floater("Cont Download: " + fname,bigFont);
                                        
                                        FileUtil.copy(_archiveDir + "U" + sn + File.separatorChar + fname,localPath + File.separatorChar + fname);
                                        GUI.floater(null);
                                        }
                                    }
                                }
                            
                            if (faulted > 0)
                                return;
                            }
                        }
                    
                    GUI.floater(null);
                    
                    if (!_noFetch)
                        {
                        String logPath = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "logs";
                        
                        // Get the log files into the logs directory
                        String[][] logReply = new String[1][];
                        // Lists /var/log in long form; an entry with exactly nine fields that does
                        // not start with 'd' (a directory) is a file whose ninth field is its
                        // name, as in the sample line below, and each one is downloaded whatever
                        // its date.
                        logReply[0] = SystemCall.runWithStdIO("plink -ssh root@" + ip + " -pw PASSWORD \"ls -l /var/log\"",null,null);
                    
                        if (logReply[0] != null && logReply[0].length > 0)
                            {
                            for(int o=0;o<logReply[0].length;o++)
                                {
                                //-rw------- 1 root root     1071531 Feb  5 20:11 message.20190205-201123.gz
                                st = new StringTokenizer(logReply[0][o]);
                                if (st.countTokens() == 9 && !logReply[0][o].startsWith("d"))
                                    {
                                    for(int i=0;i<8;i++)
                                        st.nextToken();
                                    String w = st.nextToken();
        
                                    GUI.floater("Log Download: " + w,bigFont);
                                    if (!download(ip,"/var/log/" + w,logPath))
                                        faulted++;
                                    GUI.floater(null);

                                    if (faulted > 0)
                                        return;
                                    }
                                }
                            }
        
                        // Get the persist log files within the test period
                        logReply[0] = SystemCall.runWithStdIO("plink -ssh root@" + ip + " -pw PASSWORD \"ls -1 /tmp/persist/log\"",null,null);
                    
                        // Persistent log archives are kept only when their name time falls between
                        // 3 hours before the cycled start and the continuous end, so one range
                        // covers both windows.
                        if (logReply[0] != null && logReply[0].length > 0)
                            {
                            double time1 = 0;
                            double time2 = Misc.atod(TimeToFileString(_startTimes[0] - 1000*60*60*3));
                            double time3 = Misc.atod(TimeToFileString(_endTimes[1]));
            
                            for(int o=0;o<logReply[0].length;o++)
                                {
                                // Characters 11-14, 16-17, 19-20, 22-23 and 25-26 give year,
                                // month, day, hour and minute, as in the sample name below;
                                // multiplying by 100 adds a seconds field of 00 so the value has
                                // the same 14 digits as the bounds.
                                if (logReply[0][o].startsWith("logs-"))
                                    {
                                    // logs-v0369-2019-12-02-16-59.tar.gz
                                    time1 = Misc.atod(logReply[0][o].substring(11,15) + logReply[0][o].substring(16,18) + logReply[0][o].substring(19,21) + logReply[0][o].substring(22,24) + logReply[0][o].substring(25,27))*100;
                    
                                    if (time1 >= time2 && time1 <= time3)
                                        {
                                        GUI.floater("Log Download: " + logReply[0][o],bigFont);
                                        if (!download(ip,"/tmp/persist/log/" + logReply[0][o],logPath))
                                            faulted++;
                                        GUI.floater(null);

                                        if (faulted > 0)
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    
                    // The intent of the no fetch modality is that if fetching has already happened, then post processing can be accomplished
                    // without having to go out to the units
                    }
                
                // Now combine the multiple files into a single one, then convert to ASCII
                // --------------- combine the cycled data
                
                String dataDir = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cyc_data";
                 
                // Combining and converting run for every unit, new batch or not, working from
                // whatever the unit's data directories hold now.
                GUI.floater("Combine data from " + dataDir,bigFont);
            
                // Make sure the master isn't still there from a prior sn failure
                f = new File(_tempDir + _combined_dat);
                f.delete();
            
                File directory = new File(dataDir);
                if (directory != null)
                    {
                    File[] files = directory.listFiles();
                    if (files != null)
                        for(int x=0;x<files.length;x++)
                            {
                            String path = files[x].getAbsolutePath();
                            FileUtil.concat(path,_tempDir + _combined_dat);
                            }
                    }
            
                GUI.floater("Converting data from " + dataDir,bigFont);
            
                // Converter command: the program from the programs directory, "-o", the quoted
                // output text file, then the quoted combined input file.
                String[] args = new String[4];
            
                args[0] = _programsDir + "mseed2ascii.exe";
                args[1] = "-o";
                args[2] = "\"" + _tempDir + "u" + sn + "_cyc_combined.txt" + "\"";
                args[3] = "\"" + _tempDir + _combined_dat + "\"";
            
                // Full conversion command line
                String mseedConvert = args[0] + " " + args[1] + " " + args[2] + " " + args[3];
            
                // Run the conversion through a batch file
                String batFile = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
            
                // The command is written to toclaunch.bat in the home directory with " 2>&1" so
                // both output streams return as the captured lines; the file is rewritten for each
                // conversion.
                f = new File(batFile);
                if (f.exists())
                    f.delete();
            
                FileWriter fw = new FileWriter(batFile);

                fw.write(mseedConvert + " 2>&1");
                fw.close();
                fw = null;

                // Convert the combined data to ASCII
                mseed[0][q] = SystemCall.runWithStdIO(batFile,null,null);
                
                boolean haveAny;
                
                // Window slot 0 makes gatherWorkingData keep only cycled-window records; its
                // result also decides whether the stream copies below are made.
                haveAny = gatherWorkingData(dataDir,_tempDir,mseed[0][q],"u" + sn + "_cyc_combined.txt",0);
                GUI.floater(null);
            
                // Figure out VKI usability
                _vkiUsable[0][q] = false;
                // 0.1 is a nonzero placeholder rate for a unit without this stream; the tracking
                // checks return before reading it when the unit being checked is unusable.
                _vkiSPS[0][q] = 0.1; 
                if (haveAny)
                    for(int y=0;y<_nExtractedChannels;y++)
                        {
                        // The first VKI slot is copied into an array owned by the per-window
                        // store, because the next gatherWorkingData call replaces every
                        // _extracted* array.
                        if (_extractedChannels[y].equals("VKI"))
                            {
                            _vkiStartTime[0][q] = _extractedStartTime[y];
                            _vkiEndTime[0][q] = _extractedLastTime[y];
                            _vkiLength[0][q] = _extractedLength[y];
                            _vkiUsable[0][q] = true;
                            _vkiRawData[0][q] = new int[_extractedLength[y]];
                            for(int extd=0;extd<_extractedLength[y];extd++)
                                _vkiRawData[0][q][extd] = _extractedRawData[y][extd];
                            _vkiSPS[0][q] = _extractedSPS[y];
                            System.out.println(sn + " Cyc VKI len: " + _vkiLength[0][q]);
                            break;
                            }
                        }
            
                // Figure out VEP usability
                _vepUsable[0][q] = false;
                // Same copy for the VEP stream of the cycled window.
                _vepSPS[0][q] = 0.1; 
                if (haveAny)
                    for(int y=0;y<_nExtractedChannels;y++)
                        {
                        if (_extractedChannels[y].equals("VEP"))
                            {
                            _vepStartTime[0][q] = _extractedStartTime[y];
                            _vepEndTime[0][q] = _extractedLastTime[y];
                            _vepLength[0][q] = _extractedLength[y];
                            _vepUsable[0][q] = true;
                            _vepRawData[0][q] = new int[_extractedLength[y]];
                            for(int extd=0;extd<_extractedLength[y];extd++)
                                _vepRawData[0][q][extd] = _extractedRawData[y][extd];
                            _vepSPS[0][q] = _extractedSPS[y];
                            System.out.println(sn + " Cyc VEP len: " + _vepLength[0][q]);
                            break;
                            }
                        }
                    
                // Figure out VEU usability
                _veuUsable[0][q] = false;
                // Same copy for the VEU stream of the cycled window.
                _veuSPS[0][q] = 0.1; 
                if (haveAny)
                    for(int y=0;y<_nExtractedChannels;y++)
                        {
                        if (_extractedChannels[y].equals("VEU"))
                            {
                            _veuStartTime[0][q] = _extractedStartTime[y];
                            _veuEndTime[0][q] = _extractedLastTime[y];
                            _veuLength[0][q] = _extractedLength[y];
                            _veuUsable[0][q] = true;
                            _veuRawData[0][q] = new int[_extractedLength[y]];
                            for(int extd=0;extd<_extractedLength[y];extd++)
                                _veuRawData[0][q][extd] = _extractedRawData[y][extd];
                            _veuSPS[0][q] = _extractedSPS[y];
                            System.out.println(sn + " Cyc VEU len: " + _veuLength[0][q]);
                            break;
                            }
                        }
            
                // --------------- combine the continuous data
            
                dataDir = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cont_data";
                 
                // Continuous window: the same combine, convert and copy steps, using mseed[1], the
                // cont_data directory and window slot 1.
                GUI.floater("Combine data from " + dataDir,bigFont);
            
                // Make sure the master isn't still there from a prior sn failure
                f = new File(_tempDir + _combined_dat);
                f.delete();
            
                directory = new File(dataDir);
                if (directory != null)
                    {
                    File[] files = directory.listFiles();
                    if (files != null)
                        for(int x=0;x<files.length;x++)
                            {
                            String path = files[x].getAbsolutePath();
                            FileUtil.concat(path,_tempDir + _combined_dat);
                            }
                    }
            
                GUI.floater("Converting data from " + dataDir,bigFont);
            
                args = new String[4];
            
                args[0] = _programsDir + "mseed2ascii.exe";
                args[1] = "-o";
                args[2] = "\"" + _tempDir + "u" + sn + "_cont_combined.txt" + "\"";
                args[3] = "\"" + _tempDir + _combined_dat + "\"";
            
                // Full conversion command line
                mseedConvert = args[0] + " " + args[1] + " " + args[2] + " " + args[3];
            
                // Run the conversion through a batch file
                batFile = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
            
                f = new File(batFile);
                if (f.exists())
                    f.delete();
            
                fw = new FileWriter(batFile);

                fw.write(mseedConvert + " 2>&1");
                fw.close();
                fw = null;

                // Convert the combined data to ASCII
                mseed[1][q] = SystemCall.runWithStdIO(batFile,null,null);
                
                // Window slot 1 makes gatherWorkingData keep only continuous-window records.
                haveAny = gatherWorkingData(dataDir,_tempDir,mseed[1][q],"u" + sn + "_cont_combined.txt",1);
                GUI.floater(null);
            
                // Figure out VKI usability
                _vkiUsable[1][q] = false;
                _vkiSPS[1][q] = 0.1; 
                if (haveAny)
                    for(int y=0;y<_nExtractedChannels;y++)
                        {
                        if (_extractedChannels[y].equals("VKI"))
                            {
                            _vkiStartTime[1][q] = _extractedStartTime[y];
                            _vkiEndTime[1][q] = _extractedLastTime[y];
                            _vkiLength[1][q] = _extractedLength[y];
                            _vkiUsable[1][q] = true;
                            _vkiRawData[1][q] = new int[_extractedLength[y]];
                            for(int extd=0;extd<_extractedLength[y];extd++)
                                _vkiRawData[1][q][extd] = _extractedRawData[y][extd];
                            _vkiSPS[1][q] = _extractedSPS[y];
                            System.out.println(sn + " Cont VKI len: " + _vkiLength[1][q]);
                            break;
                            }
                        }
            
                 // Figure out VEP usability
                _vepUsable[1][q] = false;
                _vepSPS[1][q] = 0.1; 
                if (haveAny)
                    for(int y=0;y<_nExtractedChannels;y++)
                        {
                        if (_extractedChannels[y].equals("VEP"))
                            {
                            _vepStartTime[1][q] = _extractedStartTime[y];
                            _vepEndTime[1][q] = _extractedLastTime[y];
                            _vepLength[1][q] = _extractedLength[y];
                            _vepUsable[1][q] = true;
                            _vepRawData[1][q] = new int[_extractedLength[y]];
                            for(int extd=0;extd<_extractedLength[y];extd++)
                                _vepRawData[1][q][extd] = _extractedRawData[y][extd];
                            _vepSPS[1][q] = _extractedSPS[y];
                            System.out.println(sn + " Cont VEP len: " + _vepLength[1][q]);
                            break;
                            }
                        }
                    
                // Figure out VEU usability
                _veuUsable[1][q] = false;
                _veuSPS[1][q] = 0.1; 
                if (haveAny)
                    for(int y=0;y<_nExtractedChannels;y++)
                        {
                        if (_extractedChannels[y].equals("VEU"))
                            {
                            _veuStartTime[1][q] = _extractedStartTime[y];
                            _veuEndTime[1][q] = _extractedLastTime[y];
                            _veuLength[1][q] = _extractedLength[y];
                            _veuUsable[1][q] = true;
                            _veuRawData[1][q] = new int[_extractedLength[y]];
                            for(int extd=0;extd<_extractedLength[y];extd++)
                                _veuRawData[1][q][extd] = _extractedRawData[y][extd];
                            _veuSPS[1][q] = _extractedSPS[y];
                            System.out.println(sn + " Cont VEU len: " + _veuLength[1][q]);
                            break;
                            }
                        }
                }
            
            // Having completed the extraction of base data, now generate the applicable reporting
            // =================================================================================================
        
            for(int q=0;q<_nunits;q++)
                {
                // Third pass: grade each unit into summary lines (issues) and detail lines (sub),
                // then write its report file.
                _flaggedUnits[q] = new Vector();
                
                int faulted = 0;
                
                String ip = (String) _uips.get(q);
                String sn = (String) _usns.get(q);
                
                // Summary lines and detail lines for the unit report
                Vector issues = new Vector();
                Vector sub = new Vector();
                
                // Each unit starts at PASS; checks can only raise this, and the only way to reach
                // GOLD or PLATINUM is the copy from _subTestState near the end, made while the
                // value is still 2.
                _bottomLine = 2;

                System.out.println("Processing " + sn + " (" + (q+1) + " of " + _nunits + ")");
                
                // Statistics are reset for each unit
                _statisticsTitles = new Vector();
                // The statistics row is rebuilt for each unit, with the serial in the first
                // column, which dumpStatistics keeps in place while sorting.
                _statisticsTitles.add("UnitSN");
                _statisticsValues = new Vector();
                _statisticsValues.add(sn);                
                
                if (!_noFetch)
                    {
                    // Versions
                    Vector flags = new Vector();
                    // The versions listing is added to the details with no flags, so it never
                    // marks the unit.
                    sendToReport(q, sub, "Versions:", getInfo(ip, "versions"),flags);
                    reportLine(sub,"");
                    }
                
                // system info doesn't use any preloading of data from params file
                if (!_noFetch)
                    {
                    // OS status starts at PASS; a "Relinks" line whose second word is a count
                    // above 1, such as "Relinks 2", makes it a warning.
                    _subTestState = 2;

                    Vector flags = new Vector();

                    String var = "Relinks";
                    Vector lines = getInfo(ip, "sysinfo");
                    for(int u=0;u<lines.size();u++)
                        {
                        String str = (String) lines.get(u);
                    
                        if (str.startsWith(var))
                            {
                            st = new StringTokenizer(str);
                            st.nextToken();
                            if (Misc.atoi(st.nextToken()) > 1)
                                {
                                flags.add(var);                        
                                setBottomLine(3);
                                setSubTestState(var,3);
                                }
                            }
                        }
                    
                    if (_subTestState == 2)
                        reportLine(issues,"OS Status OK");
                    else
                        reportLine(issues,"OS Status WARN");
            
                    sendToReport(q, sub, "OS Status:", lines,flags);
                    reportLine(sub,"");
                    }
                
                if (!_noFetch)
                    {
                    // Base check
                    _subTestState = 4;
                    
                    // The base check starts at FAIL, and only an output line starting "PASS"
                    // brings it back to PASS, so an empty or missing reply fails.
                    Vector flags = new Vector();
                
                    Vector lines = getInfo(ip, "/root/bin/q8basechk");
                    for(int u=0;u<lines.size();u++)    
                        {
                        String str = (String) lines.get(u);
                    
                        if (str.startsWith("PASS"))
                            _subTestState = 2;
                        }                    
                    
                    if (_subTestState == 2)
                        reportLine(issues,"q8basechk OK");
                    else
                        {
                        reportLine(issues,"q8basechk FAIL");
                        // A first flag of "*" makes sendToReport mark the section heading itself
                        // as flagged.
                        flags.add("*");
                        setBottomLine(4);
                        }
                    
                    sendToReport(q, sub, "Base Check:", lines,flags);
                    reportLine(sub,"");
                    }
                
                // Data analysis starts at PLATINUM so that clean noise results can keep a unit
                // above PASS; the OS and base-check section states survive only through
                // _bottomLine.
                _subTestState = 0;
                
                Vector flags = new Vector();
                
                // Expected stream counts default to 58, and 7-channel units can override them with
                // the CH7_ keys.
                int expectedCyc = params.getInt("ExpectedCycChannels",58);
                int expectedCont = params.getInt("ExpectedContChannels",58);
                
                if (_channelCount[q] == 7)
                    {
                    expectedCyc = params.getInt("CH7_ExpectedCycChannels",expectedCyc);
                    expectedCont = params.getInt("CH7_ExpectedContChannels",expectedCont);
                    }
                
                // --------------- Review the cycled data
                
                String dataDir = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cyc_data";
                
                // Gathers this unit's cycled data again from the stored converter output, because
                // pre-processing of later units replaced the shared _extracted* arrays.
                boolean haveAny = gatherWorkingData(dataDir,_tempDir,mseed[0][q],"u" + sn + "_cyc_combined.txt",0);
                
                GUI.floater(null);
                
                Vector details = new Vector();
                
                if (haveAny)
                    {
                    if (_nExtractedChannels > 0)
                        details.add("Cycled data extraction OK");
                    
                    // Fewer streams than expected fails the unit, for example 55 streams against
                    // the default of 58.
                    if (_nExtractedChannels >= expectedCyc)
                        details.add("Cycled streams found: " + _nExtractedChannels);
                    else 
                        {
                        details.add("Expected Cycled streams: " + expectedCyc + " (got " + _nExtractedChannels + ")");
                        flags.add("Expected Cycled streams");
                        setBottomLine(4);
                        setSubTestState("CycExp",4);
                        }
            
                    if (!anyDataGaps())
                        {
                        if (_nExtractedChannels > 0)
                            details.add("Cycled data has no gaps");
                        }
                    else
                        {
                        listDataGaps(details);  
                        
                        flags.add("Gaps");
                        setBottomLine(4);
                        setSubTestState("CycGaps",4);
                        }
                    
                    int sstate;
                    
                    // ******ELZ - both noise sweep types
                    sstate = 0;
                    // Each channel runs the first filter pass and, only if that passes, the
                    // second: pass and pass gives 0, pass then fail gives 1 (GOLD), and a
                    // first-pass failure gives 4 and skips the second pass.
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "ELZ", "Room1", "Cyc",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "ELZ", "Room1", "Cyc",1))
                            sstate = noiseStatus(sstate,1);
                        }
                    else
                        {
                        // Size the F2 statistics so the reporting has values
                        dummyUpF2Stats("ELZ","Cyc");
                        sstate = noiseStatus(sstate,4);
                        }
                    setBottomLine(sstate);
                    setSubTestState("CycELZ",sstate);
                    
                    // ******ELN - both noise sweep types
                    sstate = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "ELN", "Room1", "Cyc",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "ELN", "Room1", "Cyc",1))
                            sstate = noiseStatus(sstate,1);
                        }
                    else
                        {
                        // Size the F2 statistics so the reporting has values
                        dummyUpF2Stats("ELN","Cyc");
                        sstate = noiseStatus(sstate,4);
                        }
                    setBottomLine(sstate);
                    setSubTestState("CycELN",sstate);
                    
                    // ******ELE - both noise sweep types
                    sstate = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "ELE", "Room1", "Cyc",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "ELE", "Room1", "Cyc",1))
                            sstate = noiseStatus(sstate,1);
                        }
                    else
                        {            
                        // Size the F2 statistics so the reporting has values
                        dummyUpF2Stats("ELE","Cyc");
                        sstate = noiseStatus(sstate,4);
                        }
                    setBottomLine(sstate);
                    setSubTestState("CycELE",sstate);
                    
                    // ******EHZ - both noise sweep types
                    sstate = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "EHZ", "Room1", "Cyc",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "EHZ", "Room1", "Cyc",1))
                            sstate = noiseStatus(sstate,1);
                        }
                    else
                        {
                        // Size the F2 statistics so the reporting has values
                        dummyUpF2Stats("EHZ","Cyc");
                        sstate = noiseStatus(sstate,4);
                        }
                    setBottomLine(sstate);
                    setSubTestState("CycEHZ",sstate);
                    
                    // ******EHN - both noise sweep types
                    sstate = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "EHN", "Room1", "Cyc",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "EHN", "Room1", "Cyc",1))
                            sstate = noiseStatus(sstate,1);
                        }
                    else
                        {
                        // Size the F2 statistics so the reporting has values
                        dummyUpF2Stats("EHN","Cyc");
                        sstate = noiseStatus(sstate,4);
                        }
                    setBottomLine(sstate);
                    setSubTestState("CycEHN",sstate);
                    
                    // ******EHE - both noise sweep types
                    sstate = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "EHE", "Room1", "Cyc",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "EHE", "Room1", "Cyc",1))
                            sstate = noiseStatus(sstate,1);
                        }
                    else
                        {
                        // Size the F2 statistics so the reporting has values
                        dummyUpF2Stats("EHE","Cyc");
                        sstate = noiseStatus(sstate,4);
                        }
                    setBottomLine(sstate);
                    setSubTestState("CycEHE",sstate);
                    
                    // ******Channel 7 (ECA)
                    int activeChannels = 6;
                    // The seventh channel, ECA, is noise-checked only on 7-channel units, and its
                    // limits can be overridden by CH7_ keys inside erNoiseCheck.
                    if (_channelCount[q] == 7)
                        {
                        activeChannels = 7;
                        
                        sstate = 0;
                        if (erNoiseCheck(details, flags, params, dataDir, sn, "ECA", "Room1", "Cyc",0))
                            {
                            if (!erNoiseCheck(details, flags, params, dataDir, sn, "ECA", "Room1", "Cyc",1))
                                sstate = noiseStatus(sstate,1);
                            }
                        else
                            {
                            // Size the F2 statistics so the reporting has values
                            dummyUpF2Stats("ECA","Cyc");
                            sstate = noiseStatus(sstate,4);
                            }
                        setBottomLine(sstate);
                        setSubTestState("CycECA",sstate);
                        }
                    
                    // Dump the ASCII of the data being reviewed
                    if (_dumpASCIIData)
                        {
                        // Prepare indirect map of the main channels
                        int[] ch = new int[activeChannels];
                        
                        // Maps each main channel name to its slot in the extracted arrays; a name
                        // that is not found leaves slot 0 in its place.
                        for(int c=0;c<_nExtractedChannels;c++)
                            {
                            if (_extractedChannels[c].equals("ELZ"))
                                ch[0] = c;
                            if (_extractedChannels[c].equals("ELN"))
                                ch[1] = c;
                            if (_extractedChannels[c].equals("ELE"))
                                ch[2] = c;
                            if (_extractedChannels[c].equals("EHZ"))
                                ch[3] = c;
                            if (_extractedChannels[c].equals("EHN"))
                                ch[4] = c;
                            if (_extractedChannels[c].equals("EHE"))
                                ch[5] = c;
                            if (_extractedChannels[c].equals("ECA"))
                                ch[6] = c;
                            }
                        
                        for(int c=0;c<activeChannels;c++)                
                            {
                            int n = ch[c];
                        
                            String fname = dataDir + "\\" + "Cyc_" + _extractedChannels[n] + ".txt";
                        
                            BufferedWriter ibm = new BufferedWriter(new FileWriter(fname));
                            ibm.write("# " + sn + " " + _extractedChannels[n]);
                            ibm.newLine();
            
                            ibm.write("# " + TimeToReportString(_extractedStartTime[n]));
                            ibm.newLine();
                        
                            int dln = _extractedLength[n];
                            // Offset and clip are in seconds and become samples through the stream
                            // rate; the offset is skipped only when the data holds at least twice
                            // it, and the clip is cut only when what remains holds at least twice
                            // it. At 1 sample per second with 100,000 samples, the defaults give a
                            // start of 21,600 and an end of 89,200.
                            int off = (int) (params.getInt(findValidLimiter(params,"NOISE","NOISE_Room1_Cyc_Offset"),21600) * _extractedSPS[n]);
                            int dlc = (int) (params.getInt(findValidLimiter(params,"NOISE","NOISE_Room1_Cyc_Clip"),10800) * _extractedSPS[n]);
                        
                            int dls = 0;
                            if (dln >= off*2)
                                dls = off;
            
                            int dle = dln;
                            if (dle-dls >= dlc*2)
                                dle -= dlc;
                        
                            // Drop trailing zero samples
                            for(;dle>0;--dle)
                                if (_extractedRawData[n][dle-1] != 0)
                                    break;
                            
                            for(int i=dls;i<dle;i++)
                                {
                                ibm.write("" + _extractedRawData[n][i]);
                                ibm.newLine();
                                }
                        
                            ibm.close();
                            ibm = null;
                            }
                        }
                    
                    // Look at vector correlations
                    if (!vecLimitChecks(details, flags, params, dataDir, sn, "Room1", "Cyc"))
                        {
                        // The section label passed to setSubTestState has no effect on the grade;
                        // only the state value is compared.
                        setBottomLine(4);
                        setSubTestState("CycVEC",4);
                        }   

                    // Look at power indicators
                    if (!powerLimitChecks(details, flags, params, dataDir, sn, "Room1", "Cyc"))
                        {
                        // powerLimitChecks multiplies by the _meanLowCurrent that vecLimitChecks,
                        // called just above, set for this unit and window.
                        setBottomLine(4);
                        setSubTestState("CycVEC",4);
                        }   

                    // Look at the simpler veins of SOH variations
                    if (!simpleLimitChecks(details, flags, params, dataDir, sn, "Room1", "Cyc"))
                        {
                        setBottomLine(4);
                        setSubTestState("CycSOH",4);
                        }   
                    
                    // Look at VKI for timing variations
                    if (!vkiTrackingChecks(details, flags, q, params, "Room1", "Cyc",0))
                        {
                        // The tracking checks compare this unit with every usable unit through the
                        // per-window stores filled during pre-processing; 0 selects the cycled
                        // window.
                        setBottomLine(4);
                        setSubTestState("CycVKI",4);
                        }   

                    // Look at VEP for timing variations
                    if (!vepTrackingChecks(details, flags, q, params, "Room1", "Cyc",0))
                        {
                        setBottomLine(4);
                        setSubTestState("CycVEP",4);
                        }   
                    
                    // Look at VEU for timing variations
                    if (!veuTrackingChecks(details, flags, q, params, "Room1", "Cyc",0))
                        {
                        setBottomLine(4);
                        setSubTestState("CycVEU",4);
                        }   
                    
                    // Accumulate SOH statistics
                    accumStatistics(params, q, "Room1","Cyc");
                    }
                else
                    {
                    // Without any extracted cycled data none of the cycled checks run, and the
                    // unit fails.
                    details.add("Cycled data extraction FAIL");
                    flags.add("Cycled data extraction");
                    setBottomLine(4);
                    setSubTestState("CycExt",4);
                    }
        
                // --------------- Review the continuous data
                
                dataDir = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "cont_data";
                 
                // Re-gathers the continuous data of this unit from mseed[1][q], replacing the
                // cycled data the checks above used.
                haveAny = gatherWorkingData(dataDir,_tempDir,mseed[1][q],"u" + sn + "_cont_combined.txt",1);
                
                GUI.floater(null);

                if (haveAny)
                    {
                    if (_nExtractedChannels > 0)
                        details.add("Continuous data extraction OK");
                    
                    if (_nExtractedChannels >= expectedCont)
                        details.add("Continuous streams found: " + _nExtractedChannels);
                    else 
                        {
                        details.add("Expected Continuous streams: " + expectedCont + " (got " + _nExtractedChannels + ")");
                        flags.add("Expected Continuous streams");
                        setBottomLine(4);
                        setSubTestState("ContExp",4);
                        }
            
                    if (!anyDataGaps())
                        {
                        if (_nExtractedChannels > 0)
                            details.add("Continuous data has no gaps");
                        }
                    else
                        {
                        listDataGaps(details);  
                        
                        flags.add("ContGaps");
                        setBottomLine(4);
                        setSubTestState("ContGaps",4);
                        }
                    
                    int noiseMap;
                    
                    // ******ELZ - both noise sweep types
                    noiseMap = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "ELZ", "Room1", "Cont",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "ELZ", "Room1", "Cont",1))
                            noiseMap = noiseStatus(noiseMap,1);
                        }
                    else
                        {
                        dummyUpF2Stats("ELZ","Cont");
                        noiseMap = noiseStatus(noiseMap,4);
                        }
                    setBottomLine(noiseMap);
                    setSubTestState("ContELZ",noiseMap);
                    
                    // ******ELN - both noise sweep types
                    noiseMap = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "ELN", "Room1", "Cont",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "ELN", "Room1", "Cont",1))
                             noiseMap = noiseStatus(noiseMap,1);
                        }
                    else
                        {
                        dummyUpF2Stats("ELN","Cont");
                        noiseMap = noiseStatus(noiseMap,4);
                        }
                    setBottomLine(noiseMap);
                    setSubTestState("ContELN",noiseMap);
                    
                    // ******ELE - both noise sweep types
                    noiseMap = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "ELE", "Room1", "Cont",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "ELE", "Room1", "Cont",1))
                            noiseMap = noiseStatus(noiseMap,1);
                        }
                    else
                        {
                        dummyUpF2Stats("ELE","Cont");
                        noiseMap = noiseStatus(noiseMap,4);
                        }
                    setBottomLine(noiseMap);
                    setSubTestState("ContELE",noiseMap);          
                    
                    // ******EHZ - both noise sweep types
                    noiseMap = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "EHZ", "Room1", "Cont",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "EHZ", "Room1", "Cont",1))
                            noiseMap = noiseStatus(noiseMap,1);
                        }
                    else
                        {
                        dummyUpF2Stats("EHZ","Cont");
                        noiseMap = noiseStatus(noiseMap,4);
                        }
                    setBottomLine(noiseMap);
                    setSubTestState("ContEHZ",noiseMap);           
                    
                    // ******EHN - both noise sweep types
                    noiseMap = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "EHN", "Room1", "Cont",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "EHN", "Room1", "Cont",1))
                            noiseMap = noiseStatus(noiseMap,1);
                        }
                    else
                        {
                        dummyUpF2Stats("EHN","Cont");
                        noiseMap = noiseStatus(noiseMap,4);
                        }
                    setBottomLine(noiseMap);
                    setSubTestState("ContEHN",noiseMap);
                    
                    // ******EHE - both noise sweep types
                    noiseMap = 0;
                    if (erNoiseCheck(details, flags, params, dataDir, sn, "EHE", "Room1", "Cont",0))
                        {
                        if (!erNoiseCheck(details, flags, params, dataDir, sn, "EHE", "Room1", "Cont",1))
                             noiseMap = noiseStatus(noiseMap,1);
                        }
                    else
                        {
                        dummyUpF2Stats("EHE","Cont");
                        noiseMap = noiseStatus(noiseMap,4);
                        }
                    setBottomLine(noiseMap);
                    setSubTestState("ContEHE",noiseMap);    
                    
                    // ******Channel 7 (ECA)
                    int activeChannels = 6;
                    if (_channelCount[q] == 7)
                        {
                        activeChannels = 7;
                        
                        noiseMap = 0;
                        if (erNoiseCheck(details, flags, params, dataDir, sn, "ECA", "Room1", "Cont",0))
                            {
                            if (!erNoiseCheck(details, flags, params, dataDir, sn, "ECA", "Room1", "Cont",1))
                                 noiseMap = noiseStatus(noiseMap,1);
                            }
                        else
                            {
                            dummyUpF2Stats("ECA","Cont");
                            noiseMap = noiseStatus(noiseMap,4);
                            }
                        setBottomLine(noiseMap);
                        setSubTestState("ContECA",noiseMap);    
                        }
                    
                    // Dump the ASCII of the data being reviewed
                    if (_dumpASCIIData)
                        {
                        // Prepare indirect map of the main channels
                        int[] ch = new int[activeChannels];
                        
                        for(int c=0;c<_nExtractedChannels;c++)
                            {
                            if (_extractedChannels[c].equals("ELZ"))
                                ch[0] = c;
                            if (_extractedChannels[c].equals("ELN"))
                                ch[1] = c;
                            if (_extractedChannels[c].equals("ELE"))
                                ch[2] = c;
                            if (_extractedChannels[c].equals("EHZ"))
                                ch[3] = c;
                            if (_extractedChannels[c].equals("EHN"))
                                ch[4] = c;
                            if (_extractedChannels[c].equals("EHE"))
                                ch[5] = c;
                            if (_extractedChannels[c].equals("ECA"))
                                ch[6] = c;
                            }
                        
                        for(int c=0;c<activeChannels;c++)                
                            {
                            int n = ch[c];
                        
                            String fname = dataDir + "\\" + "Cont_" + _extractedChannels[n] + ".txt";
                        
                            BufferedWriter ibm = new BufferedWriter(new FileWriter(fname));
                            ibm.write("# " + sn + " " + _extractedChannels[n]);
                            ibm.newLine();
            
                            ibm.write("# " + TimeToReportString(_extractedStartTime[n]));
                            ibm.newLine();
                
                            int dln = _extractedLength[n];
                            int off = (int) (params.getInt(findValidLimiter(params,"NOISE","NOISE_Room1_Cont_Offset"),21600) * _extractedSPS[n]);
                            int dlc = (int) (params.getInt(findValidLimiter(params,"NOISE","NOISE_Room1_Cont_Clip"),10800) * _extractedSPS[n]);
                        
                            int dls = 0;
                            if (dln >= off*2)
                                dls = off;
            
                            int dle = dln;
                            if (dle-dls >= dlc*2)
                                dle -= dlc;
                        
                            // Drop trailing zero samples
                            for(;dle>0;--dle)
                                if (_extractedRawData[n][dle-1] != 0)
                                    break;
                            
                            for(int i=dls;i<dle;i++)
                                {
                                ibm.write("" + _extractedRawData[n][i]);
                                ibm.newLine();
                                }
                        
                            ibm.close();
                            ibm = null;
                            }
                        }

                    // Look at vector correlations
                    if (!vecLimitChecks(details, flags, params, dataDir, sn, "Room1", "Cont"))
                        {
                        setBottomLine(4);
                        setSubTestState("ContVEC",4);
                        }   

                    // Look at the simpler veins of SOH variations
                    if (!simpleLimitChecks(details, flags, params, dataDir, sn, "Room1", "Cont"))
                        {
                        setBottomLine(4);
                        setSubTestState("ContSOH",4);
                        }   
                    
                    // Look at VKI for timing variations
                    if (!vkiTrackingChecks(details, flags, q, params, "Room1", "Cont",1))
                        {
                        setBottomLine(4);
                        setSubTestState("ContVKI",4);
                        }   

                   // Look at VEP for timing variations
                    if (!vepTrackingChecks(details, flags, q, params, "Room1", "Cont",1))
                        {
                        setBottomLine(4);
                        setSubTestState("ContVEP",4);
                        }   
                    
                    // Look at VEU for timing variations
                    if (!veuTrackingChecks(details, flags, q, params, "Room1", "Cont",1))
                        {
                        setBottomLine(4);
                        setSubTestState("ContVEU",4);
                        }   
                    
                    // Accumulate SOH statistics
                    accumStatistics(params, q, "Room1","Cont");
                    }
                else
                    {
                    details.add("Continuous data extraction FAIL");
                    flags.add("Continuous data extraction");
                    setBottomLine(4);
                    setSubTestState("ContExt",4);
                    }
                
                // Turns the highest state reached in data analysis into the summary line.
                if (_subTestState == 0)
                    reportLine(issues,"Data analysis PLATINUM");
                else if (_subTestState == 1)
                    reportLine(issues,"Data analysis GOLD");
                else if (_subTestState == 2)
                    reportLine(issues,"Data analysis PASS");
                else if (_subTestState == 3)
                    reportLine(issues,"Data analysis WARN");
                else
                    reportLine(issues,"Data analysis FAIL");
            
                sendToReport(q, sub, "Data analysis:", details,flags);
                reportLine(sub,"");
        
                // -------------------- Accelerometer verify
                
                int savedState = _subTestState;
                // Each of the next sections starts at FAIL and drops to PASS only on a clean
                // result; a PASS then restores the saved state, so a clean section leaves PLATINUM
                // or GOLD intact, while a WARN or FAIL replaces it.
                _subTestState = 4;
                flags = new Vector();
                
                boolean skipped = false;
                Vector lines = null;
                
                // ======== Get the accelerometer file
                if (!_noFetch)
                    {
                    // When fetching, the accelerometer result comes from the bench report
                    // directory as Q8AccelCorr_U<sn>.cfg.
                    lines = getAddlData(_benchReportDir + "Q8AccelCorr_U" + sn + ".cfg");
                    }
                else
                    {
                    // In no-fetch mode the file is read from the archive only with -archaccel;
                    // otherwise the section is skipped and counts as PASS.
                    if (_archAccel)
                        // Get accelerometer file from the archive
                        lines = getAddlData(_archiveDir + "U" + sn + File.separatorChar + "Q8AccelCorr_U" + sn + ".cfg");
                    else
                        {
                        skipped = true;
                        _subTestState = 2;
                        }
                    }
                
                if (!skipped)
                    {
                    // A missing file is a warning, not a failure, and the detail shows the single
                    // line "MISSING".
                    if (lines == null)
                        {
                        reportLine(issues,"Accelerometer verify MISSING");
                        lines = new Vector();
                        lines.add("MISSING");
                        setBottomLine(3);
                        _subTestState = 3;
                        flags.add("*");
                        }
                    else
                        {
                        // Sorts the lines for display while keeping '#' comment lines from moving
                        // down.
                        sort(lines,true);

                        // Check the Z value of Q8AccelCorr_U followed by the sn of interest
                        ConfigFile accel = new ConfigFile(_noFetch ? _archiveDir + "U" + sn + File.separatorChar + "Q8AccelCorr_U" + sn + ".cfg" : _benchReportDir + "Q8AccelCorr_U" + sn + ".cfg");
                        accel.read();
            
                        // The default of -5000 puts a missing ZVal out of range; values from 990
                        // to 1010 inclusive pass, so 1004 is OK and 1012 is a warning.
                        double z = accel.getDouble("ZVal",-5000);
                        if (z < 990 || z > 1010)                
                            {
                            reportLine(issues,"Accelerometer verify WARN");
                            setBottomLine(3);
                            _subTestState = 3;
                            flags.add("ZVal");
                            }
                        else
                            {
                            reportLine(issues,"Accelerometer verify OK");
                            _subTestState = 2;
                            }
                        }

                    sendToReport(q, sub, "Accelerometer verify:", lines,flags);
                    reportLine(sub,"");
                    }
                
                if (_subTestState == 2)
                    _subTestState = savedState;

                // -------------------- Current check
                savedState = _subTestState;
                _subTestState = 4;
                flags = new Vector();
                
                skipped = false;
                lines = null;
                
                // Current limits in mA: above 14.52 fails, above 13.2 warns, and anything else is
                // OK.
                double warnCurrent = params.getDouble("WarnCurrent",13.2);
                double failCurrent = params.getDouble("FailCurrent",14.52);
                
                // ======== Get the current file
                File idir = null;
                String idirs = _currentCalDir;
                
                // The current calibration directory is used when fetching; no-fetch mode reads the
                // unit's archive folder with -archcurrent and otherwise skips the section as PASS.
                if (!_noFetch)
                    idir = new File(_currentCalDir);
                else
                    {
                    if (_archCurrent)
                        {
                        idir = new File(_archiveDir + "U" + sn);
                        idirs = _archiveDir + "U" + sn;
                        if (!idirs.endsWith(File.separator))
                            idirs += File.separator;
                        }
                    else
                        {
                        skipped = true;
                        _subTestState = 2;
                        }
                    }
                
                if (!skipped)
                    {
                    if (idir.exists())
                        {
                        // Find the latest current calibration file for this unit
                        String most = null;
                        
                        File[] files = idir.listFiles();
                        // Picks the name starting "CurrentCal_<sn>" that sorts last by
                        // String.compareTo.
                        for (int v=0;v<files.length;v++)
                            {
                            String fpath = files[v].getName();
                            if (fpath.startsWith("CurrentCal_" + sn))
                                {
                                if (most == null)
                                    most = fpath;
                                else if (fpath.compareTo(most)>0)
                                    most = fpath;
                                }
                            }
            
                        if (most == null)
                            {
                            reportLine(issues,"Current calibration file MISSING");
                            lines = new Vector();
                            lines.add("MISSING");
                            setBottomLine(4);
                            flags.add("*");
                            }
                        else
                            {
                            lines = getAddlData(idirs + most);

                            // Find variable, get value
                            for(int i=0;i<lines.size();i++)
                                {
                                // The value is the eighth word of the line: "system current (mA)"
                                // fills three words and four more are skipped. For example 13.5 is
                                // above 13.2 but not above 14.52, so it is a warning; on a warning
                                // or failure _subTestState stays at 4 and is not restored.
                                String var = "system current (mA)";
                                String line = (String) lines.get(i);
                    
                                if (line.startsWith(var))
                                    {
                                    st = new StringTokenizer(line);

                                    for(int ix=0;ix<7;ix++)
                                        st.nextToken();

                                    double a = Misc.atod(st.nextToken());
                                    if (a > failCurrent)
                                        {
                                        reportLine(issues,"Current calibration FAIL");
                                        setBottomLine(4);
                                        flags.add(var);
                                        }
                                    else if (a > warnCurrent)
                                        {
                                        reportLine(issues,"Current calibration WARNING");
                                        setBottomLine(3);
                                        flags.add(var);                        
                                        }
                                    else
                                        {
                                        reportLine(issues,"Current calibration OK");
                                        _subTestState = 2;
                                        }
                                    }
                                }
                            }
                        }
                    else
                        {
                        // A missing calibration directory fails the unit.
                        reportLine(issues,"Current calibration directory MISSING");
                        lines = new Vector();
                        lines.add("MISSING");
                        setBottomLine(4);
                        flags.add("*");
                        }

                    sendToReport(q, sub, "Current calibration:", lines,flags);
                    reportLine(sub,"");
                    }
                
                if (_subTestState == 2)
                    _subTestState = savedState;
                
                // Digitizer status needs the unit's live status page, so it runs only when
                // fetching.
                if (!_noFetch)
                    {
                    // Digitizer status    
                    savedState = _subTestState;
                    _subTestState = 2;

                    flags = new Vector();
                    
                    String sysSupVersion = params.getValue("SysSupVersion","1.125");
                    String pldVersion = params.getValue("PLDVersion","21,7");
                    
                    int powerOnMin = params.getInt("PowerOnMin",48);
                    int powerOnMax = params.getInt("PowerOnMax",20000);                  
                    int powerUpsMax = params.getInt("PowerUpsMax",300);
                    
                    double humidityMax = params.getDouble("HumidityMax",15.0);
                    double vcoGrouping = params.getDouble("VCOGrouping",10.0);
                    
                    // RecentData is in seconds; the default of 7200 gives 7,200,000 ms as the
                    // greatest allowed age of the newest data file.
                    long recentMillis = params.getInt("RecentData",2*60*60)*1000;
                    
                    double minSdataCap = params.getDouble("MinSDataCapacity",18.7);
        
                    double minStorageRatio = params.getDouble("MinStorageRatio",1.4);
                    double maxStorageRatio = params.getDouble("MaxStorageRatio",1.6);
                    
                    double vco;
                    double initialVcoControl=0;
                    double bestVcoControl=0;

                    double sdataWritten = 0;
            
                    long stamp;
                    
                    // Web interface gives digitizer status
                    lines = getInfo(ip, "wget -t3 -T3 -O - 127.0.0.1:7330/Q/ 2> /dev/null | html2text -width 128");
                    // Drops page lines that contain either marker and cuts each line at
                    // "Web_Page", so only status text is left for parsing and reporting.
                    contentPurge(lines,"[Unknown INPUT type]");
                    contentPurge(lines,"######");
                    contentHide(lines,"Web_Page");
                    
                    for(int x=0;x<lines.size();x++)
                        {
                        String str = (String) lines.get(x);
                        
                        if (str.startsWith("System Supervisor Version"))
                            {
                            // Each status line is parsed by skipping a fixed number of words; here
                            // the value after "System Supervisor Version" must equal the
                            // configured text exactly.
                            st = new StringTokenizer(str);
                            for(int yw=0;yw<3;yw++)
                                st.nextToken();

                            String atr = st.nextToken();
                            
                            if (!atr.equals(sysSupVersion))
                                {
                                flags.add("System Supervisor Version");
                                setBottomLine(4);
                                setSubTestState("Supv",4);                           
                                }
                            }
                        
                        if (str.startsWith("PLD Versions"))
                            {
                            st = new StringTokenizer(str);
                            // The value after "PLD Versions" is compared as text with the default
                            // "21,7".
                            st.nextToken();
                            st.nextToken();
                            
                            String pld = st.nextToken();
        
                            if (!pld.equals(pldVersion))
                                {
                                flags.add("PLD Versions");
                                setBottomLine(4);
                                setSubTestState("PLD",4);                           
                                }
                            }
        
                        if (str.startsWith("Time of Last FE Boot"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<5;x2++)
                                st.nextToken();
                        
                            // The boot time is the date and time words joined with a space and
                            // read as GMT; a front-end boot strictly between the cycled start and
                            // the continuous end fails the unit.
                            stamp = StringToTime(st.nextToken() + " " + st.nextToken());
                            if (stamp > _startTimes[0] &&  stamp < _endTimes[1])
                                {
                                flags.add("Time of Last FE Boot");
                                setBottomLine(4);
                                setSubTestState("FEBoot",4);   
                                }
                            }
                        
                        if (str.startsWith("Time of Last BE Boot"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<5;x2++)
                                st.nextToken();
                            stamp = StringToTime(st.nextToken() + " " + st.nextToken());
                            // A back-end boot after the continuous start fails the unit.
                            if (stamp > _startTimes[1])
                                {
                                flags.add("Time of Last BE Boot");
                                setBottomLine(4);
                                setSubTestState("BEBoot",4);   
                                }
                            }
        
                        if (str.startsWith("Power On Hours"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();

                            int pox = Misc.atoi(st.nextToken());
                            // Power-on hours outside 48 to 20000 (the defaults, both ends allowed)
                            // give a warning.
                            if (pox < powerOnMin || pox > powerOnMax)
                                {
                                flags.add("Power On Hours");
                                setBottomLine(3);
                                setSubTestState("PoH",3);   
                                }
                            }
                        
                        if (str.startsWith("Humidity"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<1;x2++)
                                st.nextToken();
                            // The value follows the first word; humidity above 15.0 by default
                            // fails.
                            double humidity = Misc.atod(st.nextToken());
                            if (humidity > humidityMax)
                                {
                                flags.add("Humidity");
                                setBottomLine(4);
                                setSubTestState("Hum",4);   
                                }
                            }
                        
                        if (str.startsWith("Checksum Errors"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<2;x2++)
                                st.nextToken();
                            int cks = Misc.atoi(st.nextToken());
                            // Any nonzero checksum error count fails.
                            if (cks != 0)
                                {
                                flags.add("Checksum Errors");
                                setBottomLine(4);
                                setSubTestState("Cks",4);   
                                }
                            }
                        
                        if (str.startsWith("Initial VCO"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<2;x2++)
                                st.nextToken();
                            vco = Misc.atod(st.nextToken());
                            // The initial and best VCO values are only stored here, for the "VCO
                            // Control" comparison that follows.
                            initialVcoControl = vco;
                            }                        
                        
                        if (str.startsWith("Best VCO"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<2;x2++)
                                st.nextToken();
                            vco = Misc.atod(st.nextToken());
                            bestVcoControl = vco;
                            }                        
                        
                        if (str.startsWith("VCO Control"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<2;x2++)
                                st.nextToken();
                            vco = Misc.atod(st.nextToken());
                            // The control value must be within the grouping of both stored values;
                            // with initial 2000, best 2005, control 2012 and grouping 10, the
                            // difference of 12 from the initial value fails. A value not yet seen
                            // counts as 0.
                            if (Math.abs(vco-initialVcoControl) > vcoGrouping || Math.abs(vco-bestVcoControl) > vcoGrouping)
                                {
                                flags.add("VCO Control");
                                setBottomLine(4);
                                setSubTestState("VCO",4);   
                                }
                            }
                        
                        if (str.startsWith("Number of Power-ups"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            int ups = Misc.atoi(st.nextToken());
                            // More power-ups than the limit, 300 by default, fails.
                            if (ups > powerUpsMax)
                                {
                                flags.add("Number of Power-ups");
                                setBottomLine(4);
                                setSubTestState("NPU",4);   
                                }
                            }
                        
                        if (str.startsWith("Drive /sdata status"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            String s = st.nextToken();
                            // Any drive status other than "available" fails.
                            if (!s.equals("available"))
                                {
                                flags.add("Drive /sdata status");
                                setBottomLine(4);
                                setSubTestState("SData",4);
                                }                            
                            }
                        
                        if (str.startsWith("Drive /sdata faults"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            int faults = Misc.atoi(st.nextToken());
                            if (faults != 0)
                                {
                                flags.add("Drive /sdata faults");
                                setBottomLine(4);
                                setSubTestState("SFault",4);   
                                }
                            }
                        
                        if (str.startsWith("Drive /sdata capacity"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            double cap = Misc.atod(st.nextToken());
                            // sdata capacity below the minimum, 18.7 by default, fails.
                            if (cap < minSdataCap)
                                {
                                flags.add("Drive /sdata capacity");
                                setBottomLine(4);
                                setSubTestState("SCap",4);   
                                }
                            }
                        
                        // Make sure recent for latest file
                        if (str.startsWith("Drive /sdata last file written"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<5;x2++)
                                st.nextToken();
                            
                            // Build YYYY/MM/DD HH:MM:SS from the file name
                            String atr = st.nextToken();
                            // Characters 8 to 21 of the file name are taken as YYYYMMDDHHMMSS and
                            // rebuilt as "YYYY/MM/DD HH:MM:SS" for StringToTime, which reads them
                            // as GMT.
                            atr = atr.substring(8,12) + "/" + atr.substring(12,14) + "/" + atr.substring(14,16) + " " + atr.substring(16,18) + ":" + atr.substring(18,20) + ":" + atr.substring(20,22);
                            stamp = StringToTime(atr);
                            // The newest file fails when it is older than recentMillis compared
                            // with the current time.
                            if (System.currentTimeMillis()-stamp > recentMillis)
                                {
                                flags.add("Drive /sdata last file written");
                                setBottomLine(4);
                                setSubTestState("SWrite",4);   
                                }
                            }
                        
                        if (str.startsWith("Drive /sdata written"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            // The sdata total is kept for the ratio test on the usb1 total; a usb1
                            // line parsed before this line would compare against 0.
                            sdataWritten = Misc.atod(st.nextToken());
                            }
                        
                        if (str.startsWith("Drive usb1 status"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            String s = st.nextToken();
                            if (!s.equals("available"))
                                {
                                flags.add("Drive usb1 status");
                                setBottomLine(4);
                                setSubTestState("UStat",4);   
                                }                            
                            }
                        
                        if (str.startsWith("Drive usb1 faults"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            int faults = Misc.atoi(st.nextToken());
                            if (faults != 0)
                                {
                                flags.add("Drive usb1 faults");
                                setBottomLine(4);
                                setSubTestState("UFault",4);   
                                }
                            }
                        
                        if (str.startsWith("Drive usb1 written"))
                            {
                            st = new StringTokenizer(str);
                            for(int x2=0;x2<3;x2++)
                                st.nextToken();
                            double ctr = Misc.atod(st.nextToken());
                            
                            // The ratio of sdata to usb1 totals must lie within 1.4 to 1.6 by
                            // default; 150 against 100 gives 1.5 and passes, while 170 against 100
                            // gives 1.7 and fails.
                            if ((sdataWritten/ctr < minStorageRatio) || (sdataWritten/ctr > maxStorageRatio))
                                {
                                flags.add("Drive /sdata/sdata written");
                                flags.add("Drive usb1 written");
                                setBottomLine(4);
                                setSubTestState("UWrite",4);   
                                }
                            }
                        }
                    if (_subTestState == 0)
                        reportLine(issues,"Digitizer Status PLATINUM");
                    else if (_subTestState == 1)
                        reportLine(issues,"Digitizer Status GOLD");
                    else if (_subTestState == 2)
                        reportLine(issues,"Digitizer Status PASS");
                    else if (_subTestState == 3)
                        reportLine(issues,"Digitizer Status WARN");
                    else
                        reportLine(issues,"Digitizer Status FAIL");
        
                    sendToReport(q, sub, "Digitizer Status:", lines,flags);
                    reportLine(sub,"");
                    }
                
                // A clean digitizer section brings back the state from before it.
                if (_subTestState == 2)
                    _subTestState = savedState;
                
                // A unit still at PASS takes the section state, so a unit with no warnings can end
                // PLATINUM or GOLD; the earlier clean sections restored _subTestState to its data
                // analysis value.
                if (_bottomLine == 2)
                    _bottomLine = _subTestState;
                
                // Add to statistics
                dumpStatistics();
                
                // The report RackReport_<sn>.txt is written inside the unit's own directory in the
                // batch.
                String rptName = _rackReportDir + _batchName + Misc.FILESEP + "U" + sn + Misc.FILESEP + "RackReport_" + sn + ".txt";
        
                BufferedWriter w = new BufferedWriter(new FileWriter(rptName));
                w.write("Unit: " + sn);
                w.newLine();
        
                if (!_noFetch)
                    {
                    w.write("IP: " + ip);
                    w.newLine();
                    }

                // Each window is printed in local time and then in UTC.
                w.write("Cycled start: " + TimeToReportString(_startTimes[0] + _tzOffset) + " local");
                w.write(" (" + TimeToReportString(_startTimes[0]) + " UTC)");
                w.newLine();
                w.write("Cycled end: " + TimeToReportString(_endTimes[0] + _tzOffset) + " local");
                w.write(" (" + TimeToReportString(_endTimes[0]) + " UTC)");
                w.newLine();
                w.write("Continuous start: " + TimeToReportString(_startTimes[1] + _tzOffset) + " local");
                w.write(" (" + TimeToReportString(_startTimes[1]) + " UTC)");
                w.newLine();
                w.write("Continuous End: " + TimeToReportString(_endTimes[1] + _tzOffset) + " local");
                w.write(" (" + TimeToReportString(_endTimes[1]) + " UTC)");
                w.newLine();
                
                w.write("Report date: " + TimeToReportString(System.currentTimeMillis() + _tzOffset) + " local");
                w.write(" (" + TimeToReportString(System.currentTimeMillis()) + " UTC)");
                w.newLine();
                
                w.write("RackGrader: v" + _version);
                w.newLine();
                
                if (_noFetch)
                    {
                    w.write("*SANITY CHECK MODE*");
                    w.newLine();
                    }
                
                w.newLine();
                
                // The final grade picks the report headline and the batch list the unit joins.
                switch (_bottomLine)
                    {
                    case 0:
                        w.write("TLDR; PLATINUM");
                        plu.add(sn);
                        break;
                    case 1:
                        w.write("TLDR; GOLD");
                        gu.add(sn);
                        break;
                    case 2:
                        w.write("TLDR; PASS");
                        pu.add(sn);
                        break;
                    case 3:
                        w.write("TLDR; WARNINGS");
                        wu.add(sn);
                        break;
                    case 4:
                        w.write("TLDR; FAIL");
                        fu.add(sn);
                        break;
                    }
                    
                w.newLine();
                w.newLine();
                w.write("Summary:");
                w.newLine();
                    
                for(int k=0;k<issues.size();k++)
                    {
                    w.write("    " + (String) issues.get(k));
                    w.newLine();
                    }
        
                w.newLine();
                w.write("Detail:");
                w.newLine();
                    
                for(int k=0;k<sub.size();k++)
                    {
                    w.write((String) sub.get(k));
                    w.newLine();
                    }
        
                w.newLine();
                
                w.close();
                w = null;
                }
       
            // The batch report is written only after every unit has been graded, using the grade
            // lists and each unit's flagged lines.
            bw.write("BATCH REPORT");
            bw.newLine();
            bw.newLine();
            
            bw.write("Cycled start: " + TimeToReportString(_startTimes[0] + _tzOffset));
            bw.newLine();
            
            bw.write("Cycled end: " + TimeToReportString(_endTimes[0] + _tzOffset));
            bw.newLine();
            
            bw.write("Continuous start: " + TimeToReportString(_startTimes[1] + _tzOffset));
            bw.newLine();
            
            bw.write("Continuous End: " + TimeToReportString(_endTimes[1] + _tzOffset));
            bw.newLine();
            
            bw.newLine();
        
            bw.write("Platinum units:");
            bw.newLine();
        
            if (plu.size() == 0)
                {
                bw.write("  NONE");
                bw.newLine();
                }
            else
                {
                for(int d=0;d<plu.size();d++)
                    {
                    bw.write("  " + plu.get(d));
                    bw.newLine();
                    }
                }
            
            bw.newLine();
            
            bw.write("Gold units:");
            bw.newLine();
            if (gu.size() == 0)
                {
                bw.write("  NONE");
                bw.newLine();
                }
            else
                {
                for(int d=0;d<gu.size();d++)
                    {
                    bw.write("  " + gu.get(d));
                    bw.newLine();
                    }
                }

            bw.newLine();
            
            // Passed units are only listed if there are any
            
            if (pu.size() > 0)
                {
                // Passed units get a heading only when there are any, while the other grades
                // always print "NONE" when empty.
                bw.write("Units passed:");
                bw.newLine();
            
                for(int d=0;d<pu.size();d++)
                    {
                    bw.write("  " + pu.get(d));
                    bw.newLine();
                    }
                
                bw.newLine();
                }

            bw.write("Units with warnings:");
            bw.newLine();
            
            if (wu.size() == 0)
                {
                bw.write("  NONE");
                bw.newLine();
                }
            else
                {
                for(int d=0;d<wu.size();d++)
                    {
                    bw.write("  " + wu.get(d));
                    bw.newLine();
                    }
                }

            bw.newLine();
            
            bw.write("Units FAILED:");
            bw.newLine();
            
            if (fu.size() == 0)
                {
                bw.write("  NONE");
                bw.newLine();
                }
            else
                {
                for(int d=0;d<fu.size();d++)
                    {
                    String s = (String) fu.get(d);
                    bw.write("  " + s);
                    bw.newLine();
                    
                    // Matches the failed serial back to its unit index, ignoring case, to list
                    // that unit's flagged lines, or "Missing detail" when it has none.
                    for(int e=0;e<_nunits;e++)
                        if (s.equalsIgnoreCase((String) _usns.get(e)))
                            if (_flaggedUnits[e].size() > 0)
                                {
                                for(int g=0;g<_flaggedUnits[e].size();g++)
                                    {
                                    bw.write((String) _flaggedUnits[e].get(g));
                                    bw.newLine();
                                    }
                                }
                            else
                                {
                                bw.write("    * Missing detail");
                                bw.newLine();     
                                }
                    }
                }

            bw.close();
            bw = null;
            }
        catch (Exception e)
            {
            // Any exception in the session is printed with its stack trace, and the process then
            // exits.
            System.err.println("Error: " + e.toString());
            e.printStackTrace();
            }

        System.exit(0);
        }

	/**
	 * Adds the two second-pass statistics columns with the value "NA"; the arguments are a channel
	 * and a window label, so ("ELZ","Cyc") adds "F2_ELZ_Cyc_Noise" and "F2_ELZ_Cyc_Peak", the same
	 * titles erNoiseCheck adds on its second pass.
	 */
	void dummyUpF2Stats(String station,String chan)
	{
		String prefix = "F2_";
		_statisticsTitles.add(prefix + station + "_" + chan + "_Noise");
		_statisticsValues.add("NA");
		_statisticsTitles.add(prefix + station + "_" + chan + "_Peak");
		_statisticsValues.add("NA");
	}

	// Returns the higher of the two status values
	int noiseStatus(int status,int nstatus)
	{
		// Used to build each channel's noise state from 0, 1 and 4.
		if (nstatus > status)
			status = nstatus;
		return status;
	}

	//
	// Remote access methods
	//

	/**
	 * Obtain output from a command on a remote system
	 * @param station The remote host.
	 * @param cmd The command to execute
	 * @return Output from the command.  The command should produce output one line at a time.
	 */
	Vector getInfo(String station,String cmd)
	{
		// Runs the command on the unit over SSH and keeps the non-empty output lines; it never
		// returns null, so a failure shows up to callers only as an empty vector.
		Vector records = new Vector();
		try
		{
			String[] sysout = SystemCall.runWithStdIO(
				"plink -ssh root@" + station + " -pw PASSWORD \"" + cmd + "\"",
				null,null);
			if (sysout == null)
				System.err.println("* No response to " + cmd);
			else if (sysout.length > 0)
			{
				for (int i = 0; i < sysout.length; i++)
					if (sysout[i].length() != 0)
						records.add(sysout[i]);
			}
			else
				System.err.println("* No data from " + cmd);
		}
		catch (Exception e)
		{
			System.err.println("* " + cmd + ": " + e.toString());
		}
		return records;
	}

	/**
	 * Read the non-empty lines of a file.
	 * @param fileName The name of the file to get the data from
	 * @return A vector of the lines read, or null if the file could not be read.
	 */
	Vector getAddlData(String fileName)
	{
		// Reads every non-empty line of a file; null means it could not be opened or read, which
		// callers report as missing.
		Vector records = new Vector();
		try
		{
			BufferedReader fin = new BufferedReader(
			new FileReader(fileName));
			while (fin != null)
			{
				String line = fin.readLine();
				if (line == null)
					break;
				if (line.length() != 0)
					records.add(line);
			}
			fin.close();
			fin = null;
		}
		catch (FileNotFoundException e)
		{
			System.err.println(fileName + ": not found");
			return null;
		}
		catch (IOException e)
		{
			System.err.println(fileName + ": " + e.toString());
			return null;
		}
		return records;
	}

	/**
	 * Download a file from remote system
	 * @param host Remote host to get file from
	 * @param remoteFile name of remote file
	 * @param localFile what to call the local copy
	 */
	boolean download(String host,String remoteFile,String localFile)
	{
		// Copies the remote file over SCP on port 22 as root, with 30 as the first argument;
		// callers pass a local directory, and any nonzero return is taken as failure.
		if (SCPCom.get(30,host,22,"root","PASSWORD",remoteFile,localFile) != 0)
		{
			System.err.println("* SCP transfer failed");
			return false;
		}
		return true;
	}

	//
	// Data analysis methods
	//

	/**
	 * Extract the trace data from the grading data set, storing the data traces
	 * extracted into members of the class.
	 * @param tmp Temp message for error tracking
	 * @param working Directory holding the ascii data file
	 * @param sysout Output lines listing the records written
	 * @param file Name of the ascii data file within the working directory
	 * @param which Index of the time window to keep
	 * @return true if all was fine
	 */
	boolean gatherWorkingData(String tmp,String working,String[] sysout,String file,int which)
	{
		// Rebuilds the shared _extracted* arrays from the converter's output lines and its text
		// file, and keeps only records that overlap window slot which. It returns false when there
		// is no output, when the file cannot be read, or when a header names a channel the output
		// lines did not list.
		_nExtractedChannels = 0;
		try
		{
			if (sysout != null)
			{
				if (sysout.length > 0)
				{
					// Every array is sized to the number of output lines, which bounds the number
					// of distinct channels, so the slot search below always finds a free slot.
					_extractedChannels = new String[sysout.length];
					_extractedLength = new int[sysout.length];
					_extractedRawData = new int[sysout.length][];
					_extractedGaps = new int[sysout.length];
					_extractedLastTime = new long[sysout.length];
					_extractedStartTime = new long[sysout.length];
					_extractedCount = new int[sysout.length];
					_extractedSPS = new double[sysout.length];
					// First pass to count up channels
					for (int ln = 0; ln < sysout.length; ln++)
					{
						if (sysout[ln].length() != 0)
						{
							// A "Wrote" line gives the sample count as its second word and the
							// file name as its fifth; the name split on '_' must have at least
							// four parts, and the third part is the channel, so "x_y_VKI_z" names
							// the VKI channel.
							if (sysout[ln].startsWith("Wrote"))
							{
								StringTokenizer parser = new StringTokenizer(sysout[ln]);
								if (parser.countTokens() >= 7)
								{
									parser.nextToken();
									int nSamples = Misc.atoi(parser.nextToken());
									parser.nextToken();
									parser.nextToken();
									String name = parser.nextToken();
									StringTokenizer fileName = new StringTokenizer(name,"_");
									if (fileName.countTokens() >= 4)
									{
										fileName.nextToken();
										fileName.nextToken();
										String chan = fileName.nextToken();
										fileName.nextToken();
										for (int i = 0; i < sysout.length; i++)
										{
											// The first free slot takes a new channel, and a slot
											// with the same name adds the count, so each channel's
											// length becomes the total it has over all records.
											if (_extractedChannels[i] == null)
											{
												// First sign of this channel
												_extractedChannels[i] = chan;
												_extractedLength[i] = nSamples;
												_extractedGaps[i] = 0;
												_nExtractedChannels++;
												break;
											}
											else if (_extractedChannels[i].equals(chan))
											{
												// Adding to existing
												_extractedLength[i] += nSamples;
												break;
											}
										}
									}
								}
							}
						}
					}
					// Space is allocated for every listed sample; the trim at the end sets the
					// length to the samples that fell inside the window.
					for (int i = 0; i < _nExtractedChannels; i++)
						if (_extractedChannels[i] != null)
							_extractedRawData[i] = new int[_extractedLength[i]];

					GUI.floater("Processing data " + tmp,bigFont);

					TimeZone tz = TimeZone.getTimeZone("GMT");
					try
					{
						BufferedReader fin = new BufferedReader(new FileReader(working + file));
						while (true)
						{
							String line = fin.readLine();
							if (line == null)
								break;
							// A "TIMESERIES" header gives the name as its second word, the sample
							// count as its third, the rate as its fifth and the start time as its
							// seventh; the sample lines follow the header, and lines of records
							// outside the window are passed over because only header lines are
							// examined.
							if (line.startsWith("TIMESERIES"))
							{
								StringTokenizer parser = new StringTokenizer(line);
								if (parser.countTokens() >= 7)
								{
									parser.nextToken();
									String name = parser.nextToken();
									int nSamples = Misc.atoi(parser.nextToken());
									parser.nextToken();
									double sps = Misc.atod(parser.nextToken());
									// Sample spacing in whole milliseconds; 40 samples per second
									// gives 25 ms, and a 100-sample record starting at t ends at t
									// + 99 × 25.
									long tinc = (long) (1000.0/sps);
									parser.nextToken();
									String time = parser.nextToken();
									StringTokenizer fileName = new StringTokenizer(name,"_");
									if (fileName.countTokens() >= 4)
									{
										fileName.nextToken();
										fileName.nextToken();
										String chan = fileName.nextToken();
										fileName.nextToken();
										int chanIndex;
										// Looks up the header's channel among the listed slots;
										// reaching an empty slot first means the output lines
										// never listed it.
										for (chanIndex = 0; chanIndex < _nExtractedChannels; chanIndex++)
											if (_extractedChannels[chanIndex] == null)
											{
												System.err.println("* No real data for " + chan);
												return false;
											}
											else if (_extractedChannels[chanIndex].equals(chan))
												break;
										// The start time is split on '-', 'T' and ':' into year,
										// month, day, hour, minute and decimal seconds, read in
										// GMT.
										StringTokenizer tokenized = new StringTokenizer(time,"-T:");
										if (tokenized.countTokens() >= 6)
										{
											int year = Misc.atoi(tokenized.nextToken());
											int month = Misc.atoi(tokenized.nextToken());
											int day = Misc.atoi(tokenized.nextToken());
											int hour = Misc.atoi(tokenized.nextToken());
											int minute = Misc.atoi(tokenized.nextToken());
											double sec = Misc.atod(tokenized.nextToken());
											Calendar c = Calendar.getInstance(tz);
											c.set(Calendar.YEAR,year);
											c.set(Calendar.MONTH,month-1);
											c.set(Calendar.DAY_OF_MONTH,day);
											c.set(Calendar.HOUR_OF_DAY,hour);
											c.set(Calendar.MINUTE,minute);
											long msec = Math.round(sec*1000.0);
											c.set(Calendar.SECOND,(int) (msec/1000));
											// 12.345 s gives 12345 % 1000 = 345 ms.
											c.set(Calendar.MILLISECOND,(int) (msec%1000));
											long recordStart = c.getTime().getTime();
											long recordEnd = recordStart+(nSamples-1)*tinc;
											// A record is kept when its time span overlaps the
											// window at all, so records that straddle either bound
											// are kept whole.
											if (recordEnd >= _startTimes[which] && recordStart <= _endTimes[which])
											{
												// A last time of 0 marks the channel's first kept
												// record, which fixes its start time and rate; later
												// records count a gap when they start at least half
												// a sample period away from the expected time. For
												// example, a last end of 1000 and a spacing of 25
												// expect 1025, so a start of 1100 counts a gap.
												// Channels whose names start with 'A' are never
												// counted.
												if (_extractedLastTime[chanIndex] != 0)
												{
													if (Math.abs(_extractedLastTime[chanIndex]+tinc-recordStart) >= tinc/2 && !chan.startsWith("A"))
														_extractedGaps[chanIndex]++;
												}
												else
												{
													_extractedStartTime[chanIndex] = recordStart;
													_extractedSPS[chanIndex] = sps;
													_extractedCount[chanIndex] = 0;
												}
												_extractedLastTime[chanIndex] = recordEnd;
												// This is a channel we care about
												int dataIndex = _extractedCount[chanIndex];
												for (int i = 0; i < nSamples; i++)
												{
													String dataLine = fin.readLine();
													if (dataLine == null)
													{
														System.err.println("* End of samples unexpectedly looking for " + chan);
														return false;
													}
													// Samples are appended after those already stored
													// for the channel, so records are joined in file
													// order.
													_extractedRawData[chanIndex][dataIndex+i] = Misc.atoi(dataLine);
												}
												_extractedCount[chanIndex] += nSamples;
											}
										}
									}
								}
							}
						}
						fin.close();
						fin = null;
						// a channel's length is the samples its records in the window gave; a channel
						// without any is not extracted
						int kept = 0;
						// Moves the channels that kept samples to the front, in their original
						// order; because kept never exceeds i, no entry is overwritten before it
						// is read.
						for (int i = 0; i < _nExtractedChannels; i++)
							if (_extractedCount[i] > 0)
							{
								_extractedChannels[kept] = _extractedChannels[i];
								_extractedLength[kept] = _extractedCount[i];
								_extractedRawData[kept] = _extractedRawData[i];
								_extractedGaps[kept] = _extractedGaps[i];
								_extractedStartTime[kept] = _extractedStartTime[i];
								_extractedLastTime[kept] = _extractedLastTime[i];
								_extractedSPS[kept++] = _extractedSPS[i];
							}
						_nExtractedChannels = kept;
					}
					catch (IOException e)
					{
						System.err.println("* Error reading MSEED data " + e.toString());
						return false;
					}
				}
				else
				{
					System.err.println("* No mseed2ascii2 output in " + tmp);
					return false;
				}
			}
			else
			{
				System.err.println("* No mseed2ascii1 output in " + tmp);
				return false;
			}
		}
		catch (Exception e)
		{
			System.err.println("* Extraction error: " + e.toString());
			return false;
		}
		return true;
	}	// End gatherWorkingData

	/**
	 * Removes every line containing the text; stepping i back tests the line that shifted into the
	 * removed position.
	 */
	void contentPurge(Vector raw,String excl)
	{
		for (int i = 0; i < raw.size(); i++)
		{
			String line = (String) raw.get(i);
			if (line.indexOf(excl) >= 0)
			{
				raw.remove(i);
				i--;
			}
		}
	}
	/**
	 * Cuts each line at the first occurrence of the text, so "abc Web_Page xyz" becomes "abc ".
	 */
	void contentHide(Vector raw,String excl)
	{
		for (int i = 0; i < raw.size(); i++)
		{
			String line = (String) raw.get(i);
			int k = line.indexOf(excl);
			if (k >= 0)
			{
				line = line.substring(0,k);
				raw.set(i,line);
			}
		}
	}
	/**
	 * Alphabetically sort the lines in a vector.
	 * @param raw Vector of lines
	 * @param comments if true treat lines beginning with # as comments and
	 * don't move them down
	 */
	void sort(Vector raw,boolean comments)
	{
		// Bubble sort by String.compareTo; a '#' line never swaps with the line after it, but a
		// later line sorting above it can swap past it, so ["b","#c","a"] ends as ["#c","a","b"].
		if (raw.size() <= 1)
			return;
		boolean change = true;
		while (change)
		{
			change = false;
			for (int i = 0; i < raw.size()-1; i++)
			{
				String line1 = (String) raw.get(i);
				String line2 = (String) raw.get(i+1);
				if (comments && line1.startsWith("#"))
					continue;
				if (line1.compareTo(line2) > 0)
				{
					raw.set(i,line2);
					raw.set(i+1,line1);
					change = true;
				}
			}
		}
	}

	/**
	 * True when any channel from the latest gather counted a gap.
	 */
	boolean anyDataGaps()
	{
		for (int i = 0; i < _nExtractedChannels; i++)
			if (_extractedGaps[i] > 0)
				return true;
		return false;
	}
	/**
	 * Adds one detail line per channel with gaps, giving the count, for example "Gaps found (3) in
	 * ELZ".
	 */
	void listDataGaps(Vector results)
	{
		for (int i = 0; i < _nExtractedChannels; i++)
			if (_extractedGaps[i] > 0)
				results.add("Gaps found (" + _extractedGaps[i] + ") in " +
					_extractedChannels[i]);
	}

  /**
   * Noise and peak test of one channel from the latest gather; lowPass 0 selects the first filter
   * set and 1 the second (the "F2_" statistics). It appends two statistics columns and pass and
   * fail lines, and returns false when the channel is missing or either limit is broken.
   */
  boolean erNoiseCheck(Vector passMessages, Vector failMessages, ConfigFile config,
                       String filesPath, String descriptor, String channel,
                       String srcGroup, String stage, int lowPass)
  {
    /*****************************************************************
     * 1. Apply a two-stage IIR filter
     * 2. Discard the Offset time at start and the Clip time at end
     *    where the data is long enough for it
     * 3. Check for any deviation abs() > peak limit
     * 4. Compute the rms level in dB relative to 8388608
     * 5. Compare this value with the noise level limit
     *****************************************************************/
    boolean success = true;
    int i, j, k, len = 0, offset, offs2;
    boolean gotit = false;
    // Starts at the smallest positive double so that any nonzero filtered sample raises it; with
    // no samples after settling the reported peak stays at this tiny value.
    double deviation = Double.MIN_VALUE;
    double dev[];
    int settle;
    String description = null;
    String prefix = null;
    double limit;
    double rmsLimit;
    String key;

    if(lowPass == 0)
      description = "100-VLPBP";
    else
      description = "100-BP0.005-0.01";

    GUI.floater(channel + " Noise test " + description, bigFont);
    
    for(k=0; k<_nExtractedChannels; k++) {
      if(channel.equals(_extractedChannels[k])) {
        gotit = true;
        len = _extractedLength[k];
        dev = new double[len];
        for(i=0; i<len; i++)
          dev[i] = (double)_extractedRawData[k][i];
        // The channel's mean is removed before filtering, using DataSet mean type 2.
        DataSet d1 = new DataSet(dev);
        d1.meanType(2);
        d1.removeMean();
        dev = d1.values();
        double b0A[] = null, a0A[] = null;
        double b1A[] = null, a1A[] = null;
        if(lowPass == 0) { // 100-VLPBP
          double c0b0A[] = { .9999259576542224,-1.9998519153084449,.9999259576542224 };
          double c0a0A[] = { 1.0,1.999851909826176,-.9998519207907138 };
          double c0b1A[] = { 4.3843150565064546E-8,8.768630113012909E-8,4.3843150565064546E-8 };
          double c0a1A[] = { 1.0,1.999407674863995,-.9994078502365974 };
          b0A = c0b0A;
          a0A = c0a0A;
          b1A = c0b1A;
          a1A = c0a1A;
        } else {
          double c0b0A[] = { .9996858900762,-2.999057670229,2.999057670229,-.9996858900762 };
          double c0a0A[] = { 1.0,2.999371681472,-2.99874356032,.9993718788175 };
          double c0b1A[] = { 3.098680403917E-11,9.29604121175E-11,9.29604121175E-11,3.098680403917E-11 };
          double c0a1A[] = { 1.0,2.998743362959,-2.997487515363,.9987441521556 };
          b0A = c0b0A;
          a0A = c0a0A;
          b1A = c0b1A;
          a1A = c0a1A;
        }
        // Two cascaded stages, each given its numerator and denominator coefficients from the set
        // chosen above.
        DblMultiStageIIRImpl iir = new DblMultiStageIIRImpl(0);
        iir.setStages(2);
        iir.setCoefficients(0, b0A, a0A);
        iir.setCoefficients(1, b1A, a1A);
        iir.reset();
        // Settle the filter on the first sample
        for(i=0; i<20000; i++)
          iir.filter(dev[0]);

        String qualifier = "NOISE_" + srcGroup + "_" + stage + "_Offset";
        qualifier = findValidLimiter(config, "NOISE", qualifier);
        offset = config.getInt(qualifier, 21600);
        // Offset and clip are configured in seconds and converted to samples through the stream
        // rate; at 40 samples per second the default offset of 21,600 s is 864,000 samples, which
        // needs at least 1,728,000 samples to be applied.
        offset = (int)((double)offset * _extractedSPS[k]);
        qualifier = "NOISE_" + srcGroup + "_" + stage + "_Clip";
        qualifier = findValidLimiter(config, "NOISE", qualifier);
        offs2 = config.getInt(qualifier, 10800);
        offs2 = (int)((double)offs2 * _extractedSPS[k]);

        int t1 = 0;
        int t2 = len;

        if(len >= 2*offset)
          t1 = offset;
        if(t2 - t1 >= 2*offs2)
          t2 -= offs2;
        // Trailing zero samples in the raw data are dropped from the end so unfilled space does
        // not enter the statistics.
        while(t2 > 0 && _extractedRawData[k][t2-1] == 0)
          t2--;

        // Every sample from index 0 up to t2 is filtered, including the offset region, so the
        // filter has run through the offset before the measured part begins; fd counts the
        // filtered samples.
        int fd = 0;
        for(j=0; j<t2; j++) {
          iir.filter(dev[j]);
          dev[j] = iir.filtered();
          fd++;
        }
  
        if(_dumpASCIIData)
          try {
            String path = filesPath + "\\" + stage + "_filt_" +
                          _extractedChannels[k] + ".txt";
            BufferedWriter fw = new BufferedWriter(new FileWriter(path));
  
            fw.write("# " + descriptor + " " + _extractedChannels[k]);
            fw.newLine();
            fw.write("# " + TimeToReportString(_extractedStartTime[k]));
            fw.newLine();
            
            len = _extractedLength[k];
            
            for(i=0; i<fd; i++) {
              fw.write(dev[i] + "");
              fw.newLine();
            }
            fw.close();
            fw = null;
          } catch(IOException e) {
            System.err.println("Filtered IO: " + e.toString());
          }

        qualifier = "NOISE_" + srcGroup + "_" + stage + "_Settle";
        qualifier = findValidLimiter(config, "NOISE", qualifier);
        // The settle time, in seconds and converted to samples, is skipped after t1 before peaks
        // and RMS are measured; at 1 sample per second with t1 = 21,600 and the default of 10,800,
        // measuring starts at 32,400.
        settle = config.getInt(qualifier, 10800);
        settle = (int)((double)settle * _extractedSPS[k]);
        int lowCount = 0;
        int highCount = 0;

        int t3 = t1 + settle;
        if(lowPass == 0) {
          prefix = "";
          // The peak limit defaults to 0.7 for the first filter and 0.2 for the second, and an ECA
          // channel reads "CH7_" plus the resolved key with that value as its default.
          key = "PEAKLIM_" + srcGroup + "_" + stage + "_Max";
          key = findValidLimiter(config, "PEAKLIM", key);
          limit = config.getDouble(key, 0.7);
          if(channel.equalsIgnoreCase("ECA")) {
            key = "CH7_" + key;
            limit = config.getDouble(key, limit);
          }
        } else {
          prefix="F2_";
          key = "PEAKLIM_F2_" + srcGroup + "_" + stage + "_Max";
          key = findValidLimiter(config, "PEAKLIM_F2", key);          
          limit = config.getDouble(key, 0.2);
          if(channel.equalsIgnoreCase("ECA")) {
            key = "CH7_" + key;
            limit = config.getDouble(key, limit);
          }
        }
          
        // Counts samples above the limit by sign for the report, and keeps the largest absolute
        // filtered value.
        for(i=t3; i<fd; i++) {
          if(Math.abs(dev[i]) > limit) {
            if(dev[i] > 0.0)
              highCount++;
            else
              lowCount++;
          }
          if(Math.abs(dev[i]) > deviation)
            deviation = Math.abs(dev[i]);
        }
        
        t1 += settle;
        
        // RMS in dB against the reference 8388608.0, taken over indices t1 to fd-1 of the filtered
        // data after t1 has been moved past the settle time.
        DataSet d2 = new DataSet(dev, t1, fd - 1);
        double rms = d2.rmsIndB(8388608.0);

        // The statistics titles, such as "ELZ_Cyc_Noise" or "F2_ELZ_Cyc_Peak", must match
        // dummyUpF2Stats and the columns of the statistics file.
        _statisticsTitles.add(prefix + channel + "_" + stage + "_Noise");
        _statisticsValues.add("" + Misc.places(rms, 1));

        _statisticsTitles.add(prefix + channel + "_" + stage + "_Peak");
        _statisticsValues.add("" + Misc.places(deviation, 1));

        if(lowPass == 0) {
          key = "NOISE_" + srcGroup + "_" + stage + "_Rms";
          key = findValidLimiter(config, "NOISE", key);
          rmsLimit = config.getDouble(key, 140);
          if(channel.equalsIgnoreCase("ECA")) {
            key = "CH7_" + key;
            rmsLimit = config.getDouble(key, rmsLimit);
          }
        } else {
          key = "NOISE_F2_" + srcGroup + "_" + stage + "_Rms";
          key = findValidLimiter(config, "NOISE_F2", key);
          rmsLimit = config.getDouble(key, 164);
          if(channel.equalsIgnoreCase("ECA")) {
            key = "CH7_" + key;
            rmsLimit = config.getDouble(key, rmsLimit);
          }
        }
        
        // The RMS passes when it is at or above the limit, 140 dB by default for the first filter
        // and 164 dB for the second, with CH7_ overrides for ECA.
        if(rms >= rmsLimit) {
          passMessages.add(description + ": " + channel + " " + srcGroup + "_" +
                           stage + " noise level OK (" +
                           Misc.places(rms, 1) + ")");          
        } else {
          passMessages.add(description + ": " + channel + " " + srcGroup + "_" +
                           stage + " noise level " + Misc.places(rms, 1) +
                           "dB (limit " + rmsLimit + "dB)");
          failMessages.add(description + ": " + channel + " " + srcGroup + "_" +
                           stage + " noise level");
          success = false;
        }
        // A peak above the limit fails independently of the RMS result.
        if(deviation > limit) {
          passMessages.add(description + ": " + channel + " " + srcGroup + "_" +
                           stage + " filtered peak " + Misc.places(deviation, 2) +
                           " (limit " + limit + ") [" + highCount + "/" + lowCount + "]");
          failMessages.add(description + ": " + channel + " " + srcGroup + "_" +
                           stage + " filtered peak");
          success = false;
        }
        break;
      }
    }
    if(!gotit) {
      passMessages.add(channel + " " + srcGroup + "_" + stage + " not found for noise test");
      failMessages.add(channel + " " + srcGroup + "_" + stage + " not found");
      success = false;
    }
    GUI.floater(null);
    return success;
  } // erNoiseCheck()  

  /**
   * Splits the VEC current stream into runs below the low threshold and runs above the high
   * threshold, keeps the longest of each, and checks each run's mean against its own minimum and
   * maximum. Values between the thresholds neither extend nor end a run, and Div10p1 shows the
   * means divided by ten.
   */
  boolean vecLimitChecks(Vector passMessages, Vector failMessages, ConfigFile config,
                         String filesPath, String descriptor,
                         String srcGroup, String stage)
  {
    boolean success = true;
    boolean gotit = false;
    int i, n, k;
    String qualifier;
    String channel = "VEC";

    double lowMsAmps;
    double lowMsAmpsMin;
    double lowMsAmpsMax;
    double highMsAmps;
    double highMsAmpsMin;
    double highMsAmpsMax;

    qualifier = "VEC_" + srcGroup + "_" + stage + "_Low";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    // The default low threshold of -1 turns off the low-current check, and _meanLowCurrent then
    // stays 0.
    lowMsAmps = config.getDouble(qualifier, -1.0);
    // A low threshold of zero or less skips the low current check

    qualifier = "VEC_" + srcGroup + "_" + stage + "_LowMin";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    lowMsAmpsMin = config.getDouble(qualifier, Integer.MIN_VALUE);
    qualifier = "VEC_" + srcGroup + "_" + stage + "_LowMax";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    lowMsAmpsMax = config.getDouble(qualifier, 280.0);

    qualifier = "VEC_" + srcGroup + "_" + stage + "_High";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    highMsAmps = config.getDouble(qualifier, 1000.0);
    qualifier = "VEC_" + srcGroup + "_" + stage + "_HighMin";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    highMsAmpsMin = config.getDouble(qualifier, Integer.MIN_VALUE);
    qualifier = "VEC_" + srcGroup + "_" + stage + "_HighMax";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    highMsAmpsMax = config.getDouble(qualifier, Integer.MAX_VALUE);


    // Both means are reset on every call, so powerLimitChecks and the statistics never use a value
    // from another unit or window.
    _meanHighCurrent = 0;
    _meanLowCurrent = 0;

    int j = 0;
        
    GUI.floater(channel + " Current level test", bigFont);
    
    n = 0;    
    for(k=0; k<_nExtractedChannels; k++) {
      if(channel.equals(_extractedChannels[k])) {
        gotit = true;
        n = _extractedLength[k];
        // Trailing zero samples are ignored, so space left unfilled at the end does not form a
        // low-current run.
        for(; n > 0; n--)
          if(_extractedRawData[k][n - 1] != 0)
            break;

        int a[] = new int[n]; // longest low current run
        int b[] = new int[n]; // longest high current run
        int c[] = new int[n]; // run being collected
        int m1 = 0, m3 = 0;   // lengths of the high and low runs
        
        j = 0;
        // runtype 0 means no run has started, 1 a low run and 2 a high run; switching type saves
        // the finished run when it is the longest of its kind. With low 200 and high 1000, the
        // samples 150, 160, 500, 1100, 1200, 1150, 170 give a low run of 2 (mean 155) and a high
        // run of 3 (mean 1150).
        int runtype = 0;
        for(i=0; i<n; i++) {
          if(_extractedRawData[k][i] <= lowMsAmps) {
            switch(runtype) {
              case 0: j = 0;
                      runtype = 1;
                      break;
              case 2: if(j > m1) {
                        for(int kk=0; kk<j; kk++) {
                          b[kk] = c[kk];
                          m1 = j;
                        }
                      }
                      j = 0;
                      runtype = 1;
            }
            c[j++] = _extractedRawData[k][i];
          }
          if(_extractedRawData[k][i] >= highMsAmps) {
            switch(runtype) {
              case 1: if(j > m3) {
                        for(int kk=0; kk<j; kk++) {
                          a[kk] = c[kk];
                          m3 = j;
                        }
                      }
                      j = 0;
                      runtype = 2;
                      break;
              case 0: j = 0;
                      runtype = 2;
            }
            c[j++] = _extractedRawData[k][i];
          }                                      
        }
        
        if(_dumpSOH)
          try {
            String path = filesPath + "\\" + stage + "_" +
                          _extractedChannels[k] + ".txt";
            BufferedWriter fw = new BufferedWriter(new FileWriter(path));
  
            fw.write("# " + descriptor + " " + _extractedChannels[k]);
            fw.newLine();
            fw.write("# " + TimeToReportString(_extractedStartTime[k]));
            fw.newLine();
            
            for(i=0; i<n; i++) {
              fw.write(_extractedRawData[k][i] + "");
              fw.newLine();
            }
            fw.close();
            fw = null;
          } catch(IOException e) {
            System.err.println("VEC limit IO: " + e.toString());
          }

        // The run still open at the end is compared and saved the same way.
        switch(runtype) {
          case 0: break;
          case 1: if(j > m3) {
                    for(i=0; i<j; i++) {
                      a[i] = c[i];
                      m3 = j;
                    }
                  }
                  break;
          case 2: if(j > m1) {
                    for(i=0; i<j; i++) {
                      b[i] = c[i];
                      m1 = j;
                    }
                  }
                  break;
        }

        if(lowMsAmps > 0.0) {
          if(m3 == 0) {
            passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                             "No low current data found");
            failMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                             "No low current data");
            success = false;
          } else {
            // The mean of the longest low run is truncated to an int, then compared with the low
            // minimum and maximum, both ends allowed.
            DataSet d1 = new DataSet(a, m3);
            _meanLowCurrent = (int)d1.mean();
            if(_meanLowCurrent < lowMsAmpsMin) {
              passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                               "Low mean current too low: " + Div10p1(_meanLowCurrent));
              failMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                               "Low mean current too low");
              success = false;      
            }
            if(_meanLowCurrent > lowMsAmpsMax) {
              passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                               "Low mean current too high: " + Div10p1(_meanLowCurrent));
              failMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                               "Low mean current too high");
              success = false;      
            }
            if(_meanLowCurrent >= lowMsAmpsMin &&
               _meanLowCurrent <= lowMsAmpsMax) {
              passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                               "Low mean current OK (" + Div10p1(_meanLowCurrent) + ")");
            }
          }
        }
        // The high-current check always runs, and a stream with no value at or above the high
        // threshold fails.
        if(m1 == 0) {
          passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                           "No high current data found");
          failMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                           "No high current data");
          success = false;
        } else {
          DataSet d1 = new DataSet(b, m1);
          _meanHighCurrent = (int)d1.mean();
          if(_meanHighCurrent < highMsAmpsMin) {
            passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                             "High mean current too low: " + Div10p1(_meanHighCurrent));
            failMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                             "High mean current too low");
            success = false;      
          }
          if(_meanHighCurrent > highMsAmpsMax) {
            passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                             "High mean current too high: " + Div10p1(_meanHighCurrent));
            failMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                             "High mean current too high");
            success = false;      
          }
          if(_meanHighCurrent >= highMsAmpsMin &&
             _meanHighCurrent <= highMsAmpsMax) {
            passMessages.add(channel + " " + srcGroup + "_" + stage + " " + 
                             "High mean current OK (" + Div10p1(_meanHighCurrent) + ")");
          }
        }
        
        break;
      }
    }
    
    if(!gotit) {
      passMessages.add(channel + " " + srcGroup + "_" + stage + " not found for current level test");
      failMessages.add(channel + " " + srcGroup + "_" + stage + " not found");
      success = false;
    }
    GUI.floater(null);
    return success;
  }

    /*
     * =======================================================================
     * the following code implements power_level checks
     * =======================================================================
     */

boolean powerLimitChecks(Vector messages, Vector failures,
              ConfigFile cff, String report_path, String port, String deviceName, String suite) {
    // Mean VEP after an offset, times the low current mean from vecLimitChecks, times 2, divided
    // by 10000, compared with POWER_<device>_<suite>_Max; a mean of 5000 and a current of 150 give
    // 150.0 mW. The arguments after the config receive the data directory, the serial, the room
    // and the window label.
    boolean ok = true;
    boolean found = false;
    String channel = "VEP";
    int i;
    String offsetKey;
    String limitKey;
    int[] monVals;
    int monCnt;
    int runCount;
    int val;
    int units;
    double power;
    double unitSum;
    int minVal;
    int maxVal;
    int offsetSamps;
    boolean copyDown;

    GUI.floater("" + channel + " Power level test",bigFont);
    // When the VEP channel is found, the loop stops with i at its slot.
    for(i=0;i<_nExtractedChannels;i++){
        if(channel.equals(_extractedChannels[i])) {
            found = true;
            break;
        }
    }
    if(found) {
        // findValidLimiter returns the limiter itself when no pattern matches, so both keys are
        // always set; a missing power limit reads as 0, so any positive power then fails.
        runCount = _extractedLength[i];
        //offset limiter
        offsetKey = findValidLimiter(cff,channel,channel + "_" +  deviceName + "_" + suite + "_Offset");
        //power specific limiter
        limitKey = findValidLimiter(cff,"POWER","POWER_" + deviceName + "_" + suite + "_Max");
        maxVal = Integer.MIN_VALUE;
        minVal = Integer.MAX_VALUE;
        unitSum = 0;
        offsetSamps = 0;
        copyDown = false;
        if(offsetKey != null) {
            // An offset, in seconds converted to samples, that is more than half the data is
            // ignored; with 10,000 samples at 1 sample per second an offset of 6000 becomes 0.
            offsetSamps = (int)(cff.getInt(offsetKey,0) * _extractedSPS[i]);
            if((2 * offsetSamps) > _extractedLength[i]) offsetSamps = 0;
        }
        //drop trailing zero samples
        while((runCount > offsetSamps) && (_extractedRawData[i][runCount - 1] == 0)) {
            runCount--;
            copyDown = true;
        }
        if(((runCount - offsetSamps) <= 0) && copyDown)
        { minVal = 0; maxVal = 0; }
        monCnt = 0;
        for(monVals = _extractedRawData[i],units = offsetSamps;
            units < runCount;units++){
            val = monVals[units];
            if(val > maxVal) maxVal = val;
            if(val < minVal) minVal = val;
            unitSum += val;
            monCnt++;
        }
        units = 0;
        // The mean is rounded to an int, and it is 0 when no samples remain after the offset.
        if(monCnt > 0) units = (int)Math.round(unitSum / monCnt);
        //mean VEP times low current, scaled to milliwatts
        power = units * _meanLowCurrent * 2 / 10000.0;
        if(power > cff.getDouble(limitKey,0)) {
            messages.add(""  + channel + " " + deviceName + "_" + suite + " VEC*VEP means too high (" + Outp1(power) + "mW)");
            failures.add(""  + channel + " " + deviceName + "_" + suite + " VEC*VEP means too high (" + Outp1(power) + "mW)");
            ok = false;
         } else {
             messages.add("" + deviceName + "_" + suite + " VEC*VEP power check OK (" + Outp1(power) + "mW)");
        }
    } else {
        messages.add(channel + " " + deviceName + "_" + suite + " not found for power level test");
        failures.add(channel + " " + deviceName + "_" + suite + " not found");
        ok =  false;
    }
     GUI.floater(null);
     return ok;
}

/*
 * =======================================================================
 * the following code implements simple_limit checks on soh data
 * =======================================================================
 */

boolean simpleLimitChecks(Vector messages, Vector failures,
          			                 ConfigFile cff, String report_path, String port, String deviceName, String suite) {
        // Checks every extracted channel that has at least one SOH limit configured for this room
        // and window, and returns false if any channel breaks one.
        boolean ok = true;
        boolean len_ok;
        String limitKey;
        String maxLimitKey;
        String minLimitKey;
        String maxMinLimitKey;
        String minMaxLimitKey;
        String avgMinLimitKey;
        String avgMaxLimitKey;
        String rangeLimitKey;
        String offsetKey;
        int minLimit;
        int maxLimit;
        int maxMinLimit;
        int minMaxLimit;
        int avgMinLimit;
        int avgMaxLimit;
        int rangeLimit;
        int monCnt;
        int runCount;
        int val;
        int i, units;
        int maxVal, minVal;
        int[] monVals;
        double unitSum;
        BufferedWriter monw;
        String locatorSats;
        int offsetSamps;
        boolean copyDown;

        GUI.floater("Limit checking SOH at " + deviceName + "/" + suite,bigFont);

        for(i=0;i<_nExtractedChannels;i++){
	    // Keys are "<channel>_<device>_<suite>_" plus a suffix, resolved through findValidLimiter
	    // with the channel name as the tag, so patterns such as "LSU_*_Cont_Min" can cover several
	    // rooms.
	    limitKey = "" + _extractedChannels[i] + "_" + deviceName + "_" + suite + "_";
            minLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "Min");
	    maxLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "Max");
            maxMinLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "MaxMin");
            minMaxLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "MinMax");
            avgMinLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "AvgMin");
            avgMaxLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "AvgMax");
            rangeLimitKey  = findValidLimiter(cff,_extractedChannels[i],limitKey + "Range");
            offsetKey      = findValidLimiter(cff,_extractedChannels[i],limitKey + "Offset");
            // A channel is checked only when at least one of the seven limit keys has a value; a
            // null from getValue counts as not configured.
            if(cff.getValue(maxLimitKey) != null || cff.getValue(minLimitKey) != null
               || cff.getValue(maxMinLimitKey) != null || cff.getValue(minMaxLimitKey) != null
               || cff.getValue(avgMinLimitKey) != null || cff.getValue(avgMaxLimitKey) != null
               || cff.getValue(rangeLimitKey) != null) {
                //execute limiter checks
                maxLimit = cff.getInt(maxLimitKey, Integer.MAX_VALUE);
                minLimit = cff.getInt(minLimitKey, Integer.MIN_VALUE);
                maxMinLimit = cff.getInt(maxMinLimitKey, Integer.MAX_VALUE);
                minMaxLimit = cff.getInt(minMaxLimitKey, Integer.MIN_VALUE);
                // The defaults keep an unset Min or Max from ever tripping the per-sample test;
                // the other limits are used only when their key is set.
                avgMinLimit = cff.getInt(avgMinLimitKey, Integer.MAX_VALUE);
                avgMaxLimit = cff.getInt(avgMaxLimitKey, Integer.MIN_VALUE);
                rangeLimit = cff.getInt(rangeLimitKey, Integer.MAX_VALUE);
                runCount = _extractedLength[i];
                maxVal = Integer.MIN_VALUE;
                minVal = Integer.MAX_VALUE;
                unitSum = 0;
                offsetSamps = 0;
                copyDown = false;
                if(offsetKey != null) {
		   offsetSamps = (int)(cff.getInt(offsetKey,0) * _extractedSPS[i]);
                   if((2 * offsetSamps) > _extractedLength[i]) offsetSamps = 0;
                }
                //drop trailing zero samples
                while((runCount > offsetSamps) && (_extractedRawData[i][runCount - 1] == 0)) {
                      runCount = runCount - 1;
                      copyDown = true;
                }
                if((runCount - offsetSamps) <= 0 && copyDown)
                { minVal = 0; maxVal = 0; }
                monCnt = 0;
                len_ok = true;
                for(monVals = _extractedRawData[i],units = offsetSamps;
                    units < runCount;units++){
                    val = monVals[units];
                    if(val > maxVal) maxVal = val;
                    if(val < minVal) minVal = val;
                    unitSum += val;
                    monCnt++;
                    // Min and Max apply to every sample after the offset, so a single sample out
                    // of range breaks them.
                    if(val < minLimit || val > maxLimit) {
                        len_ok = false;
                        ok = false;
                    }
                }
		if(_dumpSOH) {
                    try {
                        monw = new BufferedWriter(new FileWriter(report_path + "\\" + suite + "_" + _extractedChannels[i] + ".txt"));
                        monw.write("# " + port + " " + _extractedChannels[i]);
                        monw.newLine();
                        monw.write("# " + TimeToReportString(_extractedStartTime[i]));
			monw.newLine();
                        for(units = 0; units < runCount ;units++){
                            monw.write("" + _extractedRawData[i][units]);
                            monw.newLine();
                        }
                        monw.close(); monw = null;
                   } catch (IOException ex1) {
                     System.err.println("SOH limit IO: " + ex1.toString());
                   }
                }
                units = 0;
                if(monCnt > 0) units = (int)Math.round(unitSum / monCnt);
                // MaxMin caps the smallest sample: with MaxMin 100, a lowest sample of 120 fails.
                if(cff.getValue(maxMinLimitKey) != null && minVal > maxMinLimit){
                    messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is above MaxMin (" + minVal + ")");
                    failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is above MaxMin");
                    len_ok = false;
                }
                // MinMax sets a floor under the largest sample.
                if(cff.getValue(minMaxLimitKey) != null && maxVal < minMaxLimit){
                    messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is below MinMax (" + maxVal + ")");
                    failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is below MinMax");
                    len_ok = false;
                }
                // AvgMin and AvgMax bound the rounded mean of the samples after the offset.
                if(cff.getValue(avgMinLimitKey) != null && units < avgMinLimit){
                    messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is below AvgMin (" + units + ")");
                    failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is below AvgMin");
                    len_ok = false;
                }
                if(cff.getValue(avgMaxLimitKey) != null && units > avgMaxLimit){
                    messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is above AvgMax (" + units + ")");
                    failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is above AvgMax");
                    len_ok = false;
                }
                // The "within" or "beyond limits" line appears only when Min or Max is set, but
                // len_ok also carries the MaxMin, MinMax and average failures, so any of those
                // also produces a "beyond limits" line.
                if(cff.getValue(minLimitKey) != null || cff.getValue(maxLimitKey) != null){
                    if(len_ok) {
                        messages.add("" + _extractedChannels[i] + " within limits");
                    } else {
                        messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " beyond limits (" + minVal + "-" + maxVal + ")");
                        failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " beyond limits");
                        len_ok = false;
                    }
                }
                // Range bounds the spread of the samples; a minimum of 10 and a maximum of 45 give
                // 35, which fails a limit of 30.
                if(cff.getValue(rangeLimitKey) != null){
                    if((maxVal - minVal) <= rangeLimit) {
                        messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " within range");
                    } else {
                        messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " beyond range (" + minVal + "-" + maxVal + ")");
                        failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " beyond range");
                        len_ok = false;
                        ok = false;
                    }
                }
                if(!len_ok) ok = false;
                // On the continuous window, the rounded mean of the LSU channel must reach the
                // configured NSATS value.
                if(_extractedChannels[i].equals("LSU")) {
                    if(suite.equals("Cont")) {
		      //check the satellites they can see
  	              locatorSats = findValidLimiter(cff,_extractedChannels[i],limitKey + "NSATS");
                      if(cff.getValue(locatorSats) != null) {
                          if(units >= cff.getInt(locatorSats,6)) {
                              messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " mean sats OK: " + units);
                          } else {
                              messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " too few mean sats (" + units + ")");
                              failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " too few mean sats");
                              ok = false;
                          }
                      }
                    }
                }
            } //have limiters
        } //channels
	GUI.floater(null);
        if(ok) return true; else return false;
}

/*
 * =======================================================================
 * the following code implements vki tracking checks 
 * =======================================================================
 */
 
    /**
     * vkiTrackingChecks
     *
     * @return boolean true if the unit's VKI stays within the allowed deviation from the group mean
     */
    boolean vkiTrackingChecks(Vector messages, Vector failures,
          int index, ConfigFile cff, String deviceName, String suite, int useIndex) {
        // Compares this unit's VKI with the mean of every usable unit at each aligned sample and
        // fails when the largest absolute difference passes VKI_<device>_<suite>_Dev. A missing
        // limit means Double.MAX_VALUE, so the check then always passes once the data is present.
        boolean[] usable = _vkiUsable[useIndex];
        long[] startTime = _vkiStartTime[useIndex];
        long[] endTime = _vkiEndTime[useIndex];
        double[] SPS = _vkiSPS[useIndex];
        int[][] vkiArray = _vkiRawData[useIndex];
        int maxOverlap;
        int unit;
        double thisDev;
        long lateStart,earlyEnd;
        double thisTrackAvg;
        int samp;
        double sampAvgSum;
        int sampCount;
        //gotta be valid on this unit
        if(!usable[index]) {
            messages.add("" + deviceName + "_" + suite  + " VKI data missing");
            failures.add("" + deviceName + "_" + suite  + " VKI data missing");
            return false;
        }
        //look up the allowed deviation for this group
        String maxDevKey = "VKI_" + deviceName + "_" + suite + "_Dev";
        maxDevKey = findValidLimiter(cff,"VKI",maxDevKey);
        double maxDev = cff.getDouble(maxDevKey, Double.MAX_VALUE);

        //we now know the valid data on some channel[s], so build mutual overlap
        //first find latest first, earliest last
        lateStart = Long.MIN_VALUE;
        earlyEnd = Long.MAX_VALUE;

        // The common overlap runs from the latest start to the earliest end over the usable units
        // only.
        for(unit = 0; unit < _nunits; unit++){
            //skip unless known to be usable
            if(!usable[unit]) continue;
            if(startTime[unit] > lateStart) lateStart = startTime[unit];
            if(endTime[unit] < earlyEnd) earlyEnd = endTime[unit];
        }
        // SPS[index] sets the sample spacing for every unit, in the same time units as start/end
        // scaled by 1000. At 1 SPS a gap of 1000 turns an overlap of 3,600,000 into 3600 - 2 =
        // 3598 samples.
        long samp_gap = (long)(1000. / SPS[index]);
        maxOverlap = (int)((earlyEnd - lateStart) / samp_gap) - 2;
        //report this
        System.out.println("Usable " + suite + " VKI overlap: " + maxOverlap);

        int[] sampOffs = new int[_nunits];
        //first produce the offsets for each unit
        for(unit = 0; unit < _nunits;unit++) {
            if(!usable[unit]) continue;
            // Each unit's offset in samples aligns its index 0 with lateStart; a unit that started
            // 5000 ms earlier at 1000 ms per sample skips 5 samples.
            sampOffs[unit] = (int)((lateStart - startTime[unit]) / samp_gap);
        }
        //now actually process the values
        _maxVKIDev = 0;
        samp = 0;
        // With at least 2160 overlapping samples the first 1080 are skipped; a shorter overlap is
        // used from its start.
        if(maxOverlap >= 2160) {
            //skip the first 1080 samples
            samp = 1080;
        }
        boolean fail = false;
        // Stops at the end of the overlap or as soon as a unit's data runs out; the largest
        // deviation found up to then is still compared with the limit.
        while((samp < maxOverlap) && !fail) {
            //compute average value over valid data
            sampAvgSum = 0;
            sampCount = 0;
            for(unit = 0;unit < _nunits; unit++){
                if(!usable[unit]) continue;
                if((sampOffs[unit] + samp) >= vkiArray[unit].length) {
                    fail = true;
                    break;
                }
                sampAvgSum += (double)vkiArray[unit][sampOffs[unit] + samp];
                sampCount++;
            }
            if(!fail) {
                thisTrackAvg = sampAvgSum / sampCount;
                if((sampOffs[index] + samp) >= vkiArray[index].length) {
                    fail = true;
                } else {
                    // For example, values 100, 104 and 108 with this unit at 108 give a group mean
                    // of 104 and a deviation of 4.
                    thisDev = Math.abs(vkiArray[index][sampOffs[index] + samp] - thisTrackAvg);
                    if(thisDev > _maxVKIDev) _maxVKIDev = thisDev;
                }
            }
            samp++;
       }
       // The failure message shows the deviation divided by ten.
       if(_maxVKIDev <= maxDev) {
            messages.add("VKI Tracking");
            return true;
       }
       messages.add("VKI " + deviceName + "_" + suite  + " not tracking: " + Div10p1(_maxVKIDev));
       failures.add("VKI " + deviceName + "_" + suite  + " not tracking");
       return false;
    }

    /**
     * movingAvgReset
     *
     * initialize moving averages to restart calculations
     */
    void movingAvgReset(){
        // Gives zeroed windows for the group and for every unit; each VEP or VEU scan calls it
        // first so no values carry over from an earlier scan.
        _maCount = 0;
        _maAccum = new double[MA_SIZE];
        _maVEP = new double[_nunits][MA_SIZE];
        _maVEU = new double[_nunits][MA_SIZE];
    }

    /**
     * movingAvg
     *
     * @return double mean value of averaged data
     */
    double movingAvg(double[] sampArray, double newSamp) {
        // Shifts the window left, drops the oldest value and puts the new one last; the result is
        // always the sum over MA_SIZE, so with ten slots the first value of 50 after a reset gives
        // 5.0, and only ten values of 50 give 50.
        double sum = newSamp;
        int units;
        for(units = 1; units < MA_SIZE;units++) {
            sum += sampArray[units];
            sampArray[units - 1] = sampArray[units];
        }
        //store the newest sample in the last slot
        sampArray[MA_SIZE - 1] = newSamp;
        //MA_SIZE contributions were made, including zeroes, so
        //it appears to come off cold
        return (sum / MA_SIZE);
    }

    /**
     * movingAvgReady
     *
     * @return boolean true if reasonable to report averaged data this time
     */
    boolean movingAvgReady() {
        // True once MA_SIZE samples have been counted since the reset.
        if(_maCount < MA_SIZE) return false;
        return true;
    }

    void movingAvgAdvance() {
        // Counts up to MA_SIZE and then stops; because the ready test comes before the advance,
        // the first deviation is recorded on the eleventh sample, when the window holds ten real
        // values.
        if(!movingAvgReady()) _maCount++;
    }

    /*
     * =======================================================================
     * the following code implements vep tracking checks 
     * =======================================================================
     */
    boolean vepTrackingChecks(Vector messages, Vector failures, int index, ConfigFile cff, String deviceName, String suite, int useIndex) {
        // Same alignment as the VKI check, but compares moving averages of the group mean and of
        // this unit's VEP, so short spikes are smoothed before the deviation is measured.
        boolean[] usable = _vepUsable[useIndex];
        long[] startTime = _vepStartTime[useIndex];
        long[] endTime = _vepEndTime[useIndex];
        double[] SPS = _vepSPS[useIndex];
        int[][] vepArray = _vepRawData[useIndex];
        double maxDev;
        int maxOverlap;
        int unit;
        double thisDev;
        long lateStart,earlyEnd;
        double thisTrackAvg, thisSampDev;
        double sampAvgSum;
        int sampCount;
        boolean fail;

        if(!usable[index]) {
            messages.add("" + deviceName + "_" + suite  + " VEP data missing");
            failures.add("" + deviceName + "_" + suite  + " VEP data missing");
            return false;
        }
        //look up the allowed deviation for this group
        String maxDevKey = "VEP_" + deviceName + "_" + suite + "_" + "Dev";
        // A limit above 25000, including the Double.MAX_VALUE used when the key is missing,
        // returns true before _maxVEPDev is reset.
        maxDev = cff.getDouble(findValidLimiter(cff,"VEP",maxDevKey), Double.MAX_VALUE);
        //a very large limit disables the check
        if(maxDev > 25000.0) return true;

        //we now know the valid data on some channels, so build mutual overlap
        //first find latest first, earliest last
        lateStart = Long.MIN_VALUE;
        earlyEnd = Long.MAX_VALUE;

        for(unit = 0; unit < _nunits; unit++){
            //skip unless known to be usable
            if(!usable[unit]) continue;
            if(startTime[unit] > lateStart) lateStart = startTime[unit];
            if(endTime[unit] < earlyEnd) earlyEnd = endTime[unit];
        }
        // The sample spacing comes from this unit's rate and is applied to every unit.
        long samp_gap = (long)(1000./SPS[index]);
        maxOverlap = (int)((earlyEnd - lateStart) / samp_gap) - 2;
        //report this
        System.out.println("Usable " + suite + " VEP overlap: " + maxOverlap);
        int samp;
        int[] sampOffs = new int[_nunits];
        //first produce the offsets for each unit
        for(unit = 0; unit < _nunits;unit++) {
            if(!usable[unit]) continue;
            sampOffs[unit] = (int)((lateStart - startTime[unit]) / samp_gap);
        }
        //now actually process the values
        _maxVEPDev = 0;
        samp = 0;
        // With at least 2160 overlapping samples the first 1080 are skipped.
        if(maxOverlap >= 2160) {
            //skip the first 1080 samples
            samp = 1080;
        }
        fail = false;
        // The group window and this unit's window share _maCount, which advances once per sample
        // after both are fed.
        movingAvgReset();
        while(samp < maxOverlap) {
            //compute average value over valid data
            sampAvgSum = 0;
            sampCount = 0;
            for(unit = 0;unit < _nunits; unit++){
                if(!usable[unit]) continue;
                // Once any unit's data runs out, fail stays set and the remaining samples are
                // passed over without comparison.
                if((sampOffs[unit] + samp) >= vepArray[unit].length) {
                    fail = true;
                    break;
                }
                sampAvgSum += (double)vepArray[unit][sampOffs[unit] + samp];
                sampCount++;
            }
            if(!fail) {
                //compare moving averages of the group mean and this unit's VEP
                if((sampOffs[index] + samp) >= vepArray[index].length) {
                    fail = true;
                } else {
                    thisTrackAvg = movingAvg(_maAccum, sampAvgSum / sampCount);
                    thisSampDev = movingAvg(_maVEP[index], vepArray[index][sampOffs[index] + samp]);
                    if(movingAvgReady()) {
                        thisDev = Math.abs(thisSampDev - thisTrackAvg);
                        if(thisDev > _maxVEPDev) _maxVEPDev = thisDev;
                    }
                    movingAvgAdvance();
                }
            }
            samp++;
        }
        if(_maxVEPDev <= maxDev) {
            messages.add("VEP Tracking");
            return true;
        }
        // The failure message shows the deviation divided by 500, so 750 is shown as 1.5.
        messages.add("VEP " + deviceName + "_" + suite  + " not tracking: " + Outp1(_maxVEPDev / 500.));
        failures.add("VEP " + deviceName + "_" + suite  + " not tracking");
        return false;
    }

    /**
     * VEU version of the moving-average tracking check: espno is the unit, azim receives the room,
     * elev the window label and enabled the window slot.
     */
    boolean veuTrackingChecks(Vector repLines, Vector repFails, int espno, ConfigFile cfg, String azim, String elev, int enabled) {

	if(!_veuUsable[enabled][espno]) {
	    reportLine(repLines,azim+"_"+elev+" VEU data missing");
	    reportLine(repFails,azim+"_"+elev+" VEU data missing");
	    return(false);
	}

	double devtol = cfg.getDouble(findValidLimiter(cfg,"VEU","VEU_"+azim+"_"+elev+"_Dev"),Double.MAX_VALUE);
	// A limit above 25000, including the Double.MAX_VALUE used when the key is missing, skips the
	// check as passed.
	if(devtol>25000) return(true);

	int i, k;
	boolean fail = false;

	long latest_start = Long.MIN_VALUE;
	long earliest_end = Long.MAX_VALUE;

	for(i=0;i<_nunits;i++) {

	    if(!_veuUsable[enabled][i]) continue;

	    if(_veuStartTime[enabled][i]>latest_start)
		latest_start = _veuStartTime[enabled][i];

	    if(_veuEndTime[enabled][i]<earliest_end)
		earliest_end = _veuEndTime[enabled][i];

	}

	// The sample period comes from the rate of the unit being checked and is used for every unit, e.g. 50 sps
	// gives 20 ms per sample.
	long msecsPerVeuSample = (long)(1000.0/_veuSPS[enabled][espno]);

	// The overlap in samples, from the latest start to the earliest end over usable units.
	int veuSize = (int)((earliest_end-latest_start)/msecsPerVeuSample) - 2; // plus_minus 1 sample
	System.out.println("Usable "+elev+" VEU overlap: "+veuSize);

	// starting indexes
	int[] offindx = new int[_nunits];

	for(i=0;i<_nunits;i++) {
	    if(!_veuUsable[enabled][i]) continue;
	    offindx[i] = (int)((latest_start-_veuStartTime[enabled][i])/msecsPerVeuSample);
	}

	_maxVEUDev = 0;

	int start = 0;

	// With at least 2160 overlapping samples the first 1080 are skipped.
	if(veuSize>=2160)
	    start = 1080;

	boolean error = false;

	// Fresh moving-average windows, so nothing carries over from the VEP scan.
	movingAvgReset();

	for(k=start; k<veuSize; k++) {

	    double sumall = 0;
	    int ngood = 0;

	    for(i=0;i<_nunits;i++) {
	    
		if(!_veuUsable[enabled][i]) continue;
		// The loop ends as soon as any usable unit, or the unit being checked, runs out of
		// samples.
		if(offindx[i]+k>=_veuRawData[enabled][i].length) {
		    error = true;
		    break;
		}
		ngood++;
		sumall += _veuRawData[enabled][i][offindx[i]+k];
	    }

	    if(error) break;

	    if(offindx[espno]+k>=_veuRawData[enabled][espno].length) {
		error = true;
		break;
	    }

	    // The same pattern as the VEP check: the group mean and this unit's sample each go through
	    // a moving average, and the difference is recorded only once the windows are full.
	    double avgall = movingAvg(_maAccum, sumall/(double)ngood);
	    double avgcur = movingAvg(_maVEU[espno], _veuRawData[enabled][espno][offindx[espno]+k]);
	    
	    if(movingAvgReady()) {
		double dev = Math.abs(avgcur-avgall);
		if(dev>_maxVEUDev) _maxVEUDev = dev;
	    }

	    movingAvgAdvance();
	}

	// The failure message divides the deviation by 500, as the VEP message and the statistics
	// columns do.
	double fps = 500;

	if(_maxVEUDev<=devtol) {
	    reportLine(repLines,"VEU Tracking");
	} else {
	    reportLine(repLines,"VEU "+azim+"_"+elev+" not tracking: "+Outp1(_maxVEUDev/fps));
	    reportLine(repFails,"VEU "+azim+"_"+elev+" not tracking");
	    fail = true;
	}

	return(!fail);
    }

    /**
     * With -reportminmaxmean, adds Min, Max and Mean columns for each remaining SOH channel from
     * the latest gather, then the tracking deviations and VEC current means; it runs after the
     * tracking checks so those values belong to this unit and window.
     */
    void accumStatistics(ConfigFile cfg, int espno, String azim, String elev) {

	if(!_reportMinMaxMean) return;

	int i, j;

	GUI.floater("Gathering statistics for "+elev,bigFont);

	for(i=0;i<_nExtractedChannels;i++) {

	    String lim;
	    String fix = _extractedChannels[i];

	    // Skips channels whose names start with LL, LH, LN, EL, EH, EN, BN or A, and those named
	    // BL, BH or VEC.
	    if(fix.startsWith("LL") || fix.startsWith("LH") || fix.startsWith("LN") ||
	       fix.startsWith("EL") || fix.startsWith("EH") || fix.startsWith("EN") ||
	       fix.equals("BL") || fix.equals("BH") || fix.startsWith("BN") ||
	       fix.equals("VEC") ||  fix.startsWith("A")) continue;

	    int len = _extractedLength[i];

	    int max = Integer.MIN_VALUE;
	    int min = Integer.MAX_VALUE;

	    lim = fix + "_" + azim + "_" + elev + "_Offset";

	    int offset = 0;

	    // The Offset value is used directly as a sample count and dropped when it is more than
	    // half the data.
	    lim = findValidLimiter(cfg,fix,lim);

	    if(lim!=null) {
		offset = cfg.getInt(lim,0);
		if((offset*2)>len) offset = 0;
	    }

	    double sum = 0;
	    int nsamp = 0;

	    for(j=offset;j<len;j++) {
		int val = _extractedRawData[i][j];
		if(val>max) max = val;
		if(val<min) min = val;
		sum += val;
		nsamp++;
	    }

	    // With no samples, sum/nsamp is NaN and Math.round gives 0, while min and max keep their
	    // extreme start values.
	    int mean = (int)Math.round(sum/nsamp);

	    _statisticsTitles.add(fix+"_"+elev+"_Min");
	    _statisticsValues.add(""+min);
	    _statisticsTitles.add(fix+"_"+elev+"_Max");
	    _statisticsValues.add(""+max);
	    _statisticsTitles.add(fix+"_"+elev+"_Mean");
	    _statisticsValues.add(""+mean);

	}

	// The deviation columns are the latest values of the tracking checks, shown the same way as
	// their report messages.
	_statisticsTitles.add("VKI_"+elev+"_Dev");
	_statisticsValues.add(Div10p1(_maxVKIDev));

	_statisticsTitles.add("VEP_"+elev+"_Dev");
	_statisticsValues.add(Outp1(_maxVEPDev/500.0));

	_statisticsTitles.add("VEU_"+elev+"_Dev");
	_statisticsValues.add(Outp1(_maxVEUDev/500.0));

	// The low current mean is reported only for the cycled window, while the high current mean is
	// reported for both.
	if(elev.equals("Cyc")) {

	    _statisticsTitles.add("VEC_Low_"+elev+"_Mean");
	    _statisticsValues.add(Div10p1(_meanLowCurrent));
	}

	_statisticsTitles.add("VEC_High_"+elev+"_Mean");
	_statisticsValues.add(Div10p1(_meanHighCurrent));

	GUI.floater(null);
    }

    /**
     * Appends this unit's statistics row to the CSV file, writing a header row first when the file
     * does not exist yet. The row is written only when its title set matches the file's header
     * exactly in size and content; otherwise the missing and extra titles are printed and nothing
     * is written.
     */
    void dumpStatistics() {

	if(!_reportMinMaxMean) return;

	boolean okay = true;

	if(_statisticsTitles.size()>1) {
	    boolean dochg = true;
	    while(dochg) {
		dochg = false;
		// Sorts titles from index 1 on, moving each value with its title, so "UnitSN" stays in the
		// first column.
		for(int i=1;i<_statisticsTitles.size()-1;i++) {
		    String here = (String)_statisticsTitles.get(i);
		    String next = (String)_statisticsTitles.get(i+1);
		    if(here.compareTo(next)>0) {
			String hereval = (String)_statisticsValues.get(i);
			String nextval = (String)_statisticsValues.get(i+1);
			_statisticsTitles.set(i,next);
			_statisticsTitles.set(i+1,here);
			_statisticsValues.set(i,nextval);
			_statisticsValues.set(i+1,hereval);
			dochg = true;
		    }
		}
	    }
	}

	boolean filexists = false;

	if(new File(_statisticsFile).exists())
	    filexists = true;

	Vector titlesOnFileOnly = new Vector();
	Vector titlesOnCodeOnly = new Vector();

	if(filexists) {

	    BufferedReader in = null;
	    String tstr = null;

	    try {
		in = new BufferedReader(new FileReader(_statisticsFile));
		// Only the first line, the header, is read from an existing file.
		tstr = in.readLine();
		in.close();
		in = null;
	    } catch (IOException ioe) {
		System.err.println("* Unable to open statistics file: "+ioe.toString());
		return;
	    }

	    Vector vtokens = new Vector();
	    StringTokenizer st = new StringTokenizer(tstr,",");
					    
	    while(st.hasMoreTokens()) {
		String title = st.nextToken();
		vtokens.add(title);
	    }

	    // A different column count blocks the write even when every title is shared.
	    if(vtokens.size()!=_statisticsTitles.size()) {
		System.err.println("* Statistics data not same size as existing! ("+
				   vtokens.size()+","+_statisticsTitles.size()+")");
		okay = false;
	    }

	    int i,j;

	    // Titles only in the file are listed as "Missing", and titles only in this row as "Extra".
	    for(i=0;i<vtokens.size();i++) {
		String here = (String)vtokens.get(i);
		boolean found = false;
		for(j=0;j<_statisticsTitles.size();j++) {
		    String there = (String)_statisticsTitles.get(j);
		    if(here.equals(there)) {
			found = true;
			break;
		    }
		}
		if(!found) {
		    titlesOnFileOnly.add(here);
		}
	    }

	    for(i=0;i<_statisticsTitles.size();i++) {
		String here = (String)_statisticsTitles.get(i);
		boolean found = false;
		for(j=0;j<vtokens.size();j++) {
		    String there = (String)vtokens.get(j);
		    if(here.equals(there)) {
			found = true;
			break;
		    }
		}
		if(!found) {
		    titlesOnCodeOnly.add(here);
		}
	    }
	}

	if(titlesOnFileOnly.size()!=0) {
	    String fexp = "";
	    for(int i=0;i<titlesOnFileOnly.size();i++) {
		if(fexp.length()>0)
		    fexp = fexp + ",";
		fexp += titlesOnFileOnly.get(i);
	    }
	    System.err.println("Missing statistics for: "+fexp);
	}

	if(titlesOnCodeOnly.size()!=0) {
	    String cexp = "";
	    for(int i=0;i<titlesOnCodeOnly.size();i++) {
		if(cexp.length()>0)
		    cexp = cexp + ",";
		cexp += titlesOnCodeOnly.get(i);
	    }
	    System.err.println("Extra statistics for: "+cexp);
	}

	if(okay&&(titlesOnFileOnly.size()==0)&&(titlesOnCodeOnly.size()==0)) {

	    try {
		// Appends when the file exists and creates it otherwise.
		BufferedWriter fd = new BufferedWriter(new FileWriter(_statisticsFile,filexists));

		if(fd!=null) {

		    if(!filexists) {
			String tline = "";
			for(int i=0;i<_statisticsTitles.size();i++) {
			    if(tline.length()>0)
				tline = tline + ",";
			    tline += (String)_statisticsTitles.get(i);
			}
			fd.write(tline);
			fd.newLine();
		    }
		    
		    String vline = "";
		    for(int i=0;i<_statisticsValues.size();i++) {
			if(vline.length()>0)
			    vline = vline + ",";
			vline += (String)_statisticsValues.get(i);
		    }

		    fd.write(vline);
		    fd.newLine();
		    fd.close();
		    fd = null;
		}

	    } catch (IOException ioe) {
		System.err.println("* Unable to write statistics file: "+ioe.toString());
		return;
	    }
	}
    }

    /**
     * Returns the first config key in enumeration order that starts with tag + "_" and whose
     * wildcard pattern matches the limiter, otherwise the limiter itself. For example, a key
     * "VEC_*_Cyc_Low" matches "VEC_Room1_Cyc_Low", so the wildcard key's value is used for every
     * room.
     */
    String findValidLimiter(ConfigFile cfg, String tag, String limiter) {

	// return the first configured tag of this channel whose pattern
	// matches the limiter, otherwise the limiter itself

	Enumeration tags = cfg.getTags();

	tag = tag + "_";

	while(tags.hasMoreElements()) {

	    String newpat = (String)tags.nextElement();

	    // Keys of other channels are skipped before any matching is tried.
	    if(!newpat.startsWith(tag)) continue;

	    if(wildcardMatch(newpat,limiter))
		return(newpat);
	}

	return(limiter);
    }

    /**
     * source is the pattern, holding '*' and '?', and pat is the literal text; a null pattern
     * matches anything. After step i, is[j] is true when the first i literal characters can be
     * matched by the first j pattern characters, so "A*C" matches "ABC" and "A?C" matches "AXC".
     */
    boolean wildcardMatch(String source, String pat) {

	if(source==null)
	    return(true);

	// A '\0' is appended to both so the end of the text must line up with the end of the pattern.
	pat += '\0';
	source += '\0';

        int n = source.length ();
        boolean[] was = new boolean [n+1];
        boolean[] is = new boolean [n+1];

        was[0] = true;

        for(int i=0;i<pat.length ();i++) {

	    char p = pat.charAt (i);

	    is = new boolean [n+1];

            for(int j=0;j<n;j++) {

		char c = source.charAt (j);

		// A '*' is skipped for free by marking the next pattern position as reachable at the same
		// literal position.
		if (was [j] && c == '*')
		    was [j+1] = true;

		if (was [j] && c == p)
		    is [j+1] = true;

		if (was [j] && c == '?')
		    is [j+1] = true;

		// A '*' can also take the current character and stay in place, or take it and move on.
		if (was [j] && c == '*')
		    is [j] = true;

		if (was [j] && c == '*')
		    is [j+1] = true;
	    }

	    was = is;

	}

	// Matches only when the whole literal, including its end marker, has reached the end of the
	// pattern.
	return (is[n]);
    }

    void sendToReport(int unit, Vector tab, String line, Vector details, Vector flags) {

	boolean color;
	int i, j;

	// A first flag of "*" marks the heading itself and adds it to the unit's flagged lines.
	if(flags.size()>0&&(((String)flags.get(0)).equals("*"))) {
	    tab.add("FLAG  "+line);
	    _flaggedUnits[unit].add("    "+line);
	} else {
	    tab.add("      "+line);
	}

	for(i=0;i<details.size();i++) {

	    color = false;

	    for(j=0;j<flags.size();j++) {

		String flag = (String)flags.get(j);
		// A detail line is flagged when it contains any flag text, case-sensitively; the flag
		// "Gaps" marks "Gaps found (2) in ELZ" but not "Cycled data has no gaps".
		int indx = ((String)details.get(i)).indexOf(flag);

		if(indx>=0) {
		    color = true;
		    tab.add("FLAG    "+details.get(i));
		    _flaggedUnits[unit].add("    "+details.get(i));
		    break;
		}
		
	    }

	    if(!color) {
		tab.add("        "+details.get(i));
	    }

	}

    }
    void reportLine(Vector tab, String line) {

	tab.add(line);

    }

    void setBottomLine(int value) {

	// Only raises the overall grade, so a later clean check can never undo an earlier warning or
	// failure.
	if(value>_bottomLine)
	    _bottomLine = value;

    }

    void setSubTestState(String label, int state) {

	// The label has no effect; only a higher state replaces the current one.
	if(state>_subTestState)
	    _subTestState = state;
    }
    
    String TimeToString(long time) {

	// Formats the instant as "YYYY/MM/DD HH" in GMT; callers add _tzOffset first to show local
	// time.
	Calendar testcal = new GMTCalendar(time);
	String year = ""+testcal.get(Calendar.YEAR);
	String mon = ""+(testcal.get(Calendar.MONTH)+1);
	mon = TwoDigits(mon);
	String day = ""+testcal.get(Calendar.DATE);
	day = TwoDigits(day);
	String hour = ""+testcal.get(Calendar.HOUR_OF_DAY);
	hour = TwoDigits(hour);

	return(year+"/"+mon+"/"+day+" "+hour);
    }

    String TimeToFileString(long time) {

	Calendar testcal = new GMTCalendar(time);
	String year = ""+testcal.get(Calendar.YEAR);
	String mon = ""+(testcal.get(Calendar.MONTH)+1);
	mon = TwoDigits(mon);
	String day = ""+testcal.get(Calendar.DATE);
	day = TwoDigits(day);
	String hour = ""+testcal.get(Calendar.HOUR_OF_DAY);
	hour = TwoDigits(hour);

	// Digits only, YYYYMMDDHH0000, compared as a number with file name times; minutes are dropped,
	// so 13:47 gives ...130000.
	return(year+mon+day+hour+"0000");
    }

    String TimeToReportString(long time) {

	Calendar testcal = new GMTCalendar(time);
	String year = ""+testcal.get(Calendar.YEAR);
	String mon = ""+(testcal.get(Calendar.MONTH)+1);
	mon = TwoDigits(mon);
	String day = ""+testcal.get(Calendar.DATE);
	day = TwoDigits(day);
	String hour = ""+testcal.get(Calendar.HOUR_OF_DAY);
	hour = TwoDigits(hour);
	String min = ""+testcal.get(Calendar.MINUTE);
	min = TwoDigits(min);

	// Adds minutes, "YYYY/MM/DD HH:MM", for report lines.
	return(year+"/"+mon+"/"+day+" "+hour+":"+min);
    }

    long StringToTime(String tstr) {

	// A null input, such as a cancelled prompt, ends the process.
	if(tstr==null) {
	    System.err.println("* Invalid time input");
	    System.exit(0);
	}

	String year, mon, day, hour, min, sec;
	// Splits on '/', '-', ':' and spaces; at least year, month, day and hour are required, and
	// fewer ends the process.
	StringTokenizer st = new StringTokenizer(tstr, "/-: ");

	if(st.countTokens()<4) {
	    System.err.println("* Invalid time format");
	    System.exit(0);
	}

	year = st.nextToken();
	mon  = st.nextToken();
	day  = st.nextToken();
	hour = st.nextToken();

	// Minutes and seconds default to 0, so "YYYY/MM/DD 07" means 07:00:00.000 GMT.
	min = "0";
	sec = "0";

	if(st.hasMoreTokens())
	    min = st.nextToken();

	if(st.hasMoreTokens())
	    sec = st.nextToken();

	Calendar newcal = new GMTCalendar();
	newcal.set(Calendar.YEAR,Misc.atoi(year));
	newcal.set(Calendar.MONTH,Misc.atoi(mon)-1);
	newcal.set(Calendar.DATE,Misc.atoi(day));
	newcal.set(Calendar.HOUR_OF_DAY,Misc.atoi(hour));
	newcal.set(Calendar.MINUTE,Misc.atoi(min));
	newcal.set(Calendar.SECOND,Misc.atoi(sec));
	newcal.set(Calendar.MILLISECOND,0);

	return(newcal.getTimeInMillis());
    }

    String TwoDigits(String in) {

	while(in.length()<2) in = "0"+in;
	return(in);
    }


    String Div10p1(double in) {

	// Divides by ten and formats to one decimal place, so 1553 becomes 155.3.
	return(Misc.places(in/10.0,1));
    }

    String Outp1(double in) {

	return(Misc.places(in,1));
    }

    public static void main(String[] argv) {

	// The constructor runs the whole session and ends the process itself.
	new Q8RackGrader(argv);

    }

	}
