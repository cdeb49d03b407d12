package kmi.utilities;

import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class Q8RackGrader
    {    
    ConfigFile _cfg;
    
    String _version;
    String _sns;
    String _baseDir;
    String _cfgName;
    String _batchName;
    String _oldBatchName;
    String _rackReportDir;
    String _displayTime;
    String _paramsFile;
    String _currentCalDir;
    String[] _q8InfoResults;
    String _benchReportDir;
    String _programsDir;
    String _archiveDir;
    String _statisticsFile;

    long _tzOffset;
    long[] _startTimes;
    long[] _endTimes;
    
    int _nunits;
    int _punits;
    int _bottomLine;
    int _subTestState;
    
    boolean _newBatch;    
    
    int _nExtractedChannels;
    String[] _extractedChannels;
    int[] _extractedLength;
    int[][] _extractedRawData;
    long[] _extractedLastTime;
    long[] _extractedStartTime;
    double[] _extractedSPS;
    
    long[][] _vkiStartTime;
    long[][] _vkiEndTime;
    int[][] _vkiLength;
    boolean[][] _vkiUsable;
    int[][][] _vkiRawData;
    double[][] _vkiSPS;
    
    long[][] _vepStartTime;
    long[][] _vepEndTime;
    int[][] _vepLength;
    boolean[][] _vepUsable;
    int[][][] _vepRawData;
    double[][] _vepSPS;
    
    long[][] _veuStartTime;
    long[][] _veuEndTime;
    int[][] _veuLength;
    boolean[][] _veuUsable;
    int[][][] _veuRawData;
    double[][] _veuSPS;
    
    Vector _usns;
    Vector _uips;
    
    int[] _channelCount;
    double[] _ch7BitWeight;
    
    Vector[] _flaggedUnits;
    
    // Statistics support
    Vector _statisticsTitles;
    Vector _statisticsValues;
    
    String _tempDir;
    String _combined_dat;
    
    Font bigFont;
    
    boolean _noFetch;
    boolean _archAccel;
    boolean _archCurrent;
    boolean _reportMinMaxMean;
    boolean _dumpASCIIData;
    boolean _dumpSOH;
    boolean _initCFG;
    
    private class PlinkWorker extends Thread
        {
        String _addr;
        
        PlinkWorker(String address)
          {
          _addr = address;
          Q8RackGrader.this._q8InfoResults = null;
          }
        
        /**
         * Read the unit's header information over SSH into the grader's info results.
         */
        public void run()
          {
          try
            {
            // This will hang if SSH is waiting on having unknown keys accepted
            Q8RackGrader.this._q8InfoResults = SystemCall.runWithStdIO("plink -ssh root@" + _addr + " -pw PASSWORD \"q8bepromutil -readhdr\"",null,null);
            }
            
          catch (Exception ex) 
            { 
            System.out.println("Failed plink: " + ex.toString()); 
            }
          }
        }
    
    public Q8RackGrader(String[] argv)
        {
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
           if (argv[q].equals("-cdrive"))
            _tempDir = "C:\\Temp\\"; 
          }
        
        System.out.println("Q8RackGrader v" + _version);
        System.out.println("=================");
        
        try
            {
            _baseDir = System.getProperty("user.dir");
            
            _cfgName = System.getProperty("user.home") + File.separatorChar + "Q8RackGrader.cfg";
        
            _cfg = new ConfigFile(_cfgName);
            
            if (new File(_cfgName).exists())
                _cfg.read();
            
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
            
            StringTokenizer st = new StringTokenizer(_sns,",");
            
            System.out.println(_sns);
            
            GUI.info("" + st.countTokens() + " Units to be processed");
            
            // First look up the IPs of the units from the list of serial numbers
            String[] reply = null;
            
            if (!_noFetch)
                {
                GUI.floater("Fetching IPs",bigFont);
            
                reply = SystemCall.runWithStdIO("java -jar Q8ProductionUtil.jar \"10.0.2,10.0.3\" \"PATH=/root/bin:$PATH; kmiex @KMITester\" \"" + _sns + "\"",null,null);
                
                GUI.floater(null);
                }
            
            else
                {
                _archiveDir = _cfg.getValue("ArchiveDir",".");
                
                if (_initCFG)
                    {
                    JFileChooser fc = new JFileChooser(_archiveDir);
            
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setDialogTitle("Select an offline archive directory");
                    if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
                        return;  
           
                    _archiveDir = fc.getSelectedFile().getPath();
            
                    if (!_archiveDir.endsWith(File.separator))
                        _archiveDir += File.separator;
                
                    _cfg.setValue("ArchiveDir",_archiveDir);
                    }
                }
            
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
            
                    if (!_statisticsFile.endsWith(".csv"))
                        _statisticsFile += ".csv";
                
                    _cfg.setValue("StatisticsFile",_statisticsFile);
                    }
                }
            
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
                
            _newBatch = false;
                
            _oldBatchName = _cfg.getValue("LastBatchName",null);
                
            _batchName = GUI.getString("Rack batch name - Q8Rack_YYYYMMDD","Batch name",_oldBatchName);
            if (_batchName == null)
                {
                System.err.println("* Batch name entry aborted");
                return;
                } 
            
            if (!_batchName .equalsIgnoreCase(_oldBatchName))
                {
                _cfg.setValue("LastBatchName",_batchName);
                _newBatch = true;
                }
            
            _rackReportDir = _cfg.getValue("RackReportDir",".");
            _currentCalDir = _cfg.getValue("CurrentCalDir",".");
            _benchReportDir = _cfg.getValue("BenchReportDir","C:\\Temp\\");
            _programsDir = _cfg.getValue("ProgramsDir","X:\\Q8\\Programs\\");
            
            String cs = "N/A";
            String ce = "N/A";
            String as = "N/A";
            String ae = "N/A";
            
            // Time zone offset in milliseconds
            _tzOffset = new LocalCalendar().getTimeZoneOffset();
            
            _startTimes[0] = _cfg.getLong("CycledStartTime",1609459200000L);
            _endTimes[0] = _cfg.getLong("CycledEndTime",1609459200000L);
            
            _startTimes[1] = _cfg.getLong("ContinuousStartTime",1609459200000L);
            _endTimes[1] = _cfg.getLong("ContinuousEndTime",1609459200000L);
            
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
            if (!f.exists())
                f.mkdirs();
            
            f = new File(_rackReportDir + _batchName);
            if (!f.exists())
                f.mkdirs();
            
            f = new File(_tempDir);
            if (!f.exists())
                f.mkdirs();
            

            System.out.println("Dirs created: " + _nunits);

            String batchName = _rackReportDir + _batchName + "\\batch.txt";
        
            BufferedWriter bw = new BufferedWriter(new FileWriter(batchName));
            
            // Lists of units by grade
            Vector pu = new Vector();
            Vector plu = new Vector();
            Vector gu = new Vector();
            Vector wu = new Vector();
            Vector fu = new Vector();
            
            // Load the parameters and limits file
            _paramsFile = _cfg.getValue("ParamsFile","");
                
            ConfigFile params = new ConfigFile(_paramsFile);
            params.read();           
            
            // Remove stale combined text files from the temp directory
            f = new File(_tempDir);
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
                        PlinkWorker pw = new PlinkWorker(ip);
                        pw.start();

                        int win = 100;
                        
                        while (win-- > 0 && _q8InfoResults == null)
                            Misc.sleep(100L);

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
                    Vector lines = getInfo(ip, "wget -t3 -T3 -O - 127.0.0.1:7330/Q/ 2> /dev/null | html2text -width 128");
                    
                    for(int s=0;s<lines.size();s++)
                        {
                        String str = (String) lines.get(s);
                        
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
                        break;
                        }
                    }
                
                if (_newBatch)
                    {
                    GUI.floater("Purging " + sn + " data directories",bigFont);
                    
                    // Make sure directories exist with this structure
                    f = new File(_rackReportDir + _batchName + "\\U" + sn + "\\cyc_data");
                    if (!f.exists())
                        f.mkdirs();
                    
                    // Purge possibly-existing data from a prior run in each directory
                    f = new File(_rackReportDir + _batchName + "\\U" + sn + "\\cyc_data");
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
                    f = new File(_rackReportDir + _batchName + "\\U" + sn + "\\cont_data");
                    if (!f.exists())
                        f.mkdirs();

                    f = new File(_rackReportDir + _batchName + "\\U" + sn + "\\logs");
                    if (!f.exists())
                        f.mkdirs();
                    
                    f = new File(_rackReportDir + _batchName + "\\U" + sn + "\\cont_data");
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

                    f = new File(_rackReportDir + _batchName + "\\U" + sn + "\\logs");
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
                    String[] sdataDirs = null;
                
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
                
                        String localPath = _rackReportDir + _batchName + "\\U" + sn + "\\cyc_data";
                
                        // Start 3 hours early to capture data recorded before the test period
                        double time1 = 0;
                        double time2 = Misc.atod(TimeToFileString(_startTimes[0] - 1000*60*60*3));
                        double time3 = Misc.atod(TimeToFileString(_endTimes[0]));
                    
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
                                            GUI.floater("Cyc Download: " + fname,bigFont);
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
                                        
                                        FileUtil.copy(_archiveDir + "U" + sn + File.separatorChar + fname,localPath + File.separatorChar + fname);
                                        GUI.floater(null);
                                        }
                                    }
                                }
                            
                            if (faulted > 0)
                                return;
                            }
                        
                        // ----------------- Continuous data
                
                        localPath = _rackReportDir + _batchName + "\\U" + sn + "\\cont_data";
        
                        // Start 3 hours early to capture data recorded before the test period
                        time1 = 0;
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
                        String logPath = _rackReportDir + _batchName + "\\U" + sn + "\\logs";
                        
                        // Get the log files into the logs directory
                        String[][] logReply = new String[1][];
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
                    
                        if (logReply[0] != null && logReply[0].length > 0)
                            {
                            double time1 = 0;
                            double time2 = Misc.atod(TimeToFileString(_startTimes[0] - 1000*60*60*3));
                            double time3 = Misc.atod(TimeToFileString(_endTimes[1]));
            
                            for(int o=0;o<logReply[0].length;o++)
                                {
                                if (logReply[0][o].startsWith("logs-"))
                                    {
                                    // logs-v0369-2019-12-02-16-59.tar.gz
                                    time1 = Misc.atod(logReply[0][o].substring(20))*100;
                    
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
                
                String dataDir = _rackReportDir + _batchName + "\\U" + sn + "\\cyc_data";
                 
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
            
                String[] args = new String[4];
            
                args[0] = _programsDir + "mseed2ascii.exe";
                args[1] = "-o";
                args[2] = "\"" + _tempDir + "u" + sn + "_cyc_combined.txt" + "\"";
                args[3] = "\"" + _tempDir + _combined_dat + "\"";
            
                // Full conversion command line
                String mseedConvert = args[0] + " " + args[1] + " " + args[2] + " " + args[3];
            
                // Run the conversion through a batch file
                String batFile = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
            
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
                
                haveAny = gatherWorkingData(dataDir,_tempDir,mseed[0][q],"u" + sn + "_cyc_combined.txt",0);
                GUI.floater(null);
            
                // Figure out VKI usability
                _vkiUsable[0][q] = false;
                _vkiSPS[0][q] = 0.1; 
                if (haveAny)
                    for(int y=0;y<_nExtractedChannels;y++)
                        {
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
            
                dataDir = _rackReportDir + _batchName + "\\U" + sn + "\\cont_data";
                 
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
                _flaggedUnits[q] = new Vector();
                
                int faulted = 0;
                
                String ip = (String) _uips.get(q);
                String sn = (String) _usns.get(q);
                
                // Summary lines and detail lines for the unit report
                Vector issues = new Vector();
                Vector sub = new Vector();
                
                _bottomLine = 2;

                System.out.println("Processing " + sn + " (" + (q+1) + " of " + _nunits + ")");
                
                // Statistics are reset for each unit
                _statisticsTitles = new Vector();
                _statisticsTitles.add("UnitSN");
                _statisticsValues = new Vector();
                _statisticsValues.add(sn);                
                
                if (!_noFetch)
                    {
                    // Versions
                    Vector flags = new Vector();
                    sendToReport(q, sub, "Versions:", getInfo(ip, "versions"),flags);
                    reportLine(sub,"");
                    }
                
                // system info doesn't use any preloading of data from params file
                if (!_noFetch)
                    {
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
                        flags.add("*");
                        setBottomLine(4);
                        }
                    
                    sendToReport(q, sub, "Base Check:", lines,flags);
                    reportLine(sub,"");
                    }
                
                _subTestState = 0;
                
                Vector flags = new Vector();
                
                int expectedCyc = params.getInt("ExpectedCycChannels",58);
                int expectedCont = params.getInt("ExpectedContChannels",58);
                
                if (_channelCount[q] == 7)
                    {
                    expectedCyc = params.getInt("CH7_ExpectedCycChannels",expectedCyc);
                    expectedCont = params.getInt("CH7_ExpectedContChannels",expectedCont);
                    }
                
                // --------------- Review the cycled data
                
                String dataDir = _rackReportDir + _batchName + "\\U" + sn + "\\cyc_data";
                
                boolean haveAny = gatherWorkingData(dataDir,_tempDir,mseed[0][q],"u" + sn + "_cyc_combined.txt",0);
                
                GUI.floater(null);
                
                Vector details = new Vector();
                
                if (haveAny)
                    {
                    if (_nExtractedChannels > 0)
                        details.add("Cycled data extraction OK");
                    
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
                        setBottomLine(4);
                        setSubTestState("CycVEC",4);
                        }   

                    // Look at power indicators
                    if (!powerLimitChecks(details, flags, params, dataDir, sn, "Room1", "Cyc"))
                        {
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
                    details.add("Cycled data extraction FAIL");
                    flags.add("Cycled data extraction");
                    setBottomLine(4);
                    setSubTestState("CycExt",4);
                    }
        
                // --------------- Review the continuous data
                
                dataDir = _rackReportDir + _batchName + "\\U" + sn + "\\cont_data";
                 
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
                _subTestState = 4;
                flags = new Vector();
                
                boolean skipped = false;
                Vector lines = null;
                
                // ======== Get the accelerometer file
                if (!_noFetch)
                    {
                    lines = getAddlData(_benchReportDir + "Q8AccelCorr_U" + sn + ".cfg");
                    }
                else
                    {
                    if (_archAccel)
                        // Get accelerometer file from the archive
                        lines = getAddlData(_archiveDir + "U" + sn + File.separatorChar + "Q8AccelCorr_U" + sn + ".cfg");
                    else
                        skipped = true;
                    }
                
                if (!skipped)
                    {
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
                        sort(lines,true);

                        // Check the Z value of Q8AccelCorr_U followed by the sn of interest
                        ConfigFile accel = new ConfigFile(_benchReportDir + "Q8AccelCorr_U" + sn + ".cfg");
                        accel.read();
            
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
                
                double warnCurrent = params.getDouble("WarnCurrent",13.2);
                double failCurrent = params.getDouble("FailCurrent",14.52);
                
                // ======== Get the current file
                File idir = null;
                String idirs = _currentCalDir;
                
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
                        skipped = true;
                    }
                
                if (!skipped)
                    {
                    if (idir.exists())
                        {
                        // Find the latest current calibration file for this unit
                        String most = null;
                        
                        File[] files = idir.listFiles();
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
                    contentPurge(lines,"[Unknown INPUT type]");
                    contentPurge(lines,"######");
                    contentHide(lines,"Web_Page");
                    
                    for(int x=0;x<lines.size();x++)
                        {
                        String str = (String) lines.get(x);
                        
                        if (str.startsWith("System Supervisor Version"))
                            {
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
                            atr = atr.substring(8,12) + "/" + atr.substring(12,14) + "/" + atr.substring(14,16) + " " + atr.substring(16,18) + ":" + atr.substring(18,20) + ":" + atr.substring(20,22);
                            stamp = StringToTime(atr);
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
                
                if (_subTestState == 2)
                    _subTestState = savedState;
                
                if (_bottomLine == 2)
                    _bottomLine = _subTestState;
                
                // Add to statistics
                dumpStatistics();
                
                String rptName = _rackReportDir + _batchName + "\\U" + sn + "\\RackReport_" + sn + ".txt";
        
                BufferedWriter w = new BufferedWriter(new FileWriter(rptName));
                w.write("Unit: " + sn);
                w.newLine();
        
                if (!_noFetch)
                    {
                    w.write("IP: " + ip);
                    w.newLine();
                    }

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
            System.err.println("Error: " + e.toString());
            e.printStackTrace();
            }

        System.exit(0);
        }
    }
