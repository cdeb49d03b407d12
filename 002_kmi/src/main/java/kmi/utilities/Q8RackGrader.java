package kmi.utilities;

import java.awt.Font;
import java.util.StringTokenizer;
import java.util.Vector;
import kmi.tools.ConfigFile;

public class Q8RackGrader
{
	/**
	 * Sizes _startTimes and _endTimes, which are indexed by MODE_CYC and MODE_CONT.
	 */
	final static int TEST_MODES   = 2;
	final static int MODE_CYC   = 0;
	final static int MODE_CONT  = 1;


	ConfigFile _cfg;
	String _version = "3.13";
	String _sns;
	String _baseDir;
	String _cfgName;
	String _batchName;
	String _oldBatchName;
	String _rackReportDir;
	String _displayTime;
	String _paramsFile;
	String _currentCalDir;  // calibration results directory to be used
	String [] _q8InfoResults;
	String _benchReportDir;

	String _programsDir;
	String _archiveDir;
	String _statisticsFile;

	long _tzOffset;

	long [] _startTimes = new long[TEST_MODES];
	long [] _endTimes =   new long[TEST_MODES];

	int _nunits;
	int _punits;  // number of units to be processed
	int _bottomLine;
	int _subTestState;
	boolean _newBatch;

	int _nExtractedChannels;
	String [] _extractedChannels;
	int [] _extractedLength;
	int [][] _extractedRawData;
	int [] _extractedGaps;
	long [] _extractedLastTime;
	long [] _extractedStartTime;
	int [] _extractedCount;
	double [] _extractedSPS;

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

	int [] _channelCount;
	double [] _ch7BitWeight;

  int _meanLowCurrent;
  int _meanHighCurrent;
  double _maxVKIDev;
  double _maxVEPDev;
  double _maxVEUDev;

	Vector _usns = new Vector();
	Vector _uips = new Vector();
	Vector [] _flaggedUnits;

	// statistics screen displays
	Vector _statisticsTitles;
	Vector _statisticsValues;

	String _tempDir = "D:\\Temp\\";

	String _combined_dat = "combined.dat";

	Font bigFont = new Font("Dialog",Font.BOLD,18);

	// batch control flags

	boolean _noFetch = false;
	boolean _archAccel = false;
	boolean _archCurrent = false;
	boolean _reportMinMaxMean = false;
	boolean _dumpASCIIData = false;
	boolean _dumpSOH = false;

	boolean _initCFG = false;


	final static int UNIT_PLATINUM = 0;
	final static int UNIT_GOLD = 1;
	final static int UNIT_PASS = 2;
	final static int UNIT_WARN = 3;
	final static int UNIT_FAIL = 4;

	int _maCount = 0;
	int MA_SIZE = 10;
	double [] _maAccum;
	double [][] _maVEP;
	double [][] _maVEU;

	public String convertToList(String sns)
		{
		// Builds a sorted, comma separated list of the valid serial numbers;
		// returns null unless more than one is found

		// Create an array from the serial numbers
		Vector tokens = new Vector();

		// Splitting on space, underscore and equals means "sns=510123_510045" yields the tokens
		// "sns", "510123" and "510045".
		for (StringTokenizer st = new StringTokenizer(sns," _=");
				st.hasMoreTokens(); )
			{
			String s = st.nextToken();

			// Only tokens of exactly six characters starting with "51" are kept; all others are
			// dropped silently.
			if (s.length() == 6 && s.startsWith("51"))
				tokens.add(s);  // s is a valid token
			}

		// Null is returned for zero or one valid serial number, and _punits is left unchanged in
		// that case.
		if (tokens.size() <= 1)
			return null;

		// Sort the tokens into ascending order - simple bubble sort
		boolean swap = true;

		while (swap)
			{
			// Passes repeat until one makes no swap, so the list ends in ascending order.
			swap = false;

			for (int i = 0; i < tokens.size() - 1; i++)
				{
				String s1 = (String)tokens.get(i);
				String s2 = (String)tokens.get(i+1);

				// Every kept token has the same length, so this string order matches numeric order
				// for all-digit serials.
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

		System.out.println(_punits + " Units to be processed");

		String uniqueSNS = "";

		for (int i = 0; i < tokens.size(); i++)
			{
			String sn = (String)tokens.get(i);

			// The comma goes between entries only, so the result has no leading or trailing comma.
			if (uniqueSNS.length() > 0)
				uniqueSNS += ",";

			uniqueSNS += sn;
			}

		return uniqueSNS;
	  }

	}
