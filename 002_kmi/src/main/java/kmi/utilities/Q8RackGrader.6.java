package kmi.utilities;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class Q8RackGrader {

    String[] _q8InfoResults;
    String _statisticsFile;
    int _nunits;
    int _bottomLine;
    int _subTestState;
    int _nExtractedChannels;
    String[] _extractedChannels;
    int[] _extractedLength;
    int[][] _extractedRawData;
    long[][] _veuStartTime;
    long[][] _veuEndTime;
    boolean[][] _veuUsable;
    int[][][] _veuRawData;
    double[][] _veuSPS;
    Vector[] _flaggedUnits;
    double[] _maAccum;
    double[][] _maVEU;

    Font bigFont = new Font("Dialog",Font.BOLD,18);

    // very basic statistics
    boolean _reportMinMaxMean = false;
    Vector _statisticsTitles;
    Vector _statisticsValues;
    double _maxVKIDev, _maxVEPDev, _maxVEUDev;
    int _meanLowCurrent, _meanHighCurrent;

    boolean veuTrackingChecks(Vector repLines, Vector repFails, int espno, ConfigFile cfg, String azim, String elev, int enabled) {

	// A unit without usable VEU data fails outright, with the same text in both the report and the
	// fail list.
	if(!_veuUsable[enabled][espno]) {
	    reportLine(repLines,azim+"_"+elev+" VEU data missing");
	    reportLine(repFails,azim+"_"+elev+" VEU data missing");
	    return(false);
	}

	// A missing key gives Double.MAX_VALUE, and any tolerance above 25000 turns the check off and
	// passes.
	double devtol = cfg.getDouble(findValidLimiter(cfg,"VEU","VEU_"+azim+"_"+elev+"_Dev"),Double.MAX_VALUE);
	if(devtol>25000) return(true);

	int i, k;
	boolean fail = false;

	long latest_start = Long.MIN_VALUE;
	long earliest_end = Long.MAX_VALUE;

	// The common window runs from the latest start to the earliest end over the usable units only.
	for(i=0;i<_nunits;i++) {

	    if(!_veuUsable[enabled][i]) continue;

	    if(_veuStartTime[enabled][i]>latest_start)
		latest_start = _veuStartTime[enabled][i];

	    if(_veuEndTime[enabled][i]<earliest_end)
		earliest_end = _veuEndTime[enabled][i];

	}

	// The sample period comes from the rate of unit 0 and is used for every unit, e.g. 50 sps
	// gives 20 ms per sample.
	long msecsPerVeuSample = (long)(1000.0/_veuSPS[enabled][0]);

	// Two samples are dropped to allow for up to one sample of misalignment at each end.
	int veuSize = (int)((earliest_end-latest_start)/msecsPerVeuSample) - 2; // plus_minus 1 sample
	System.out.println("Usable "+elev+" VEU overlap: "+veuSize);

	// starting indexes
	int[] offindx = new int[_nunits];

	for(i=0;i<_nunits;i++) {
	    if(!_veuUsable[enabled][i]) continue;
	    // This is how many samples unit i began before the common start, e.g. 100 ms earlier at 20
	    // ms per sample gives offset 5.
	    offindx[i] = (int)((latest_start-_veuStartTime[enabled][i])/msecsPerVeuSample);
	}

	_maxVEUDev = 0;

	int start = 0;

	// With at least 2160 overlapping samples, the first 1080 are skipped; shorter runs are
	// compared from sample 0.
	if(veuSize>=2160)
	    start = 1080;

	boolean error = false;

	movingAvgReset();

	// Each sample's mean over all usable units is compared with this unit's sample, both
	// moving-averaged. The loop stops as soon as any unit runs out of data.
	for(k=start; k<veuSize; k++) {

	    double sumall = 0;
	    int ngood = 0;

	    for(i=0;i<_nunits;i++) {
	    
		if(!_veuUsable[enabled][i]) continue;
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

	    double avgall = movingAvg(_maAccum, sumall/(double)ngood);
	    double avgcur = movingAvg(_maVEU[espno], _veuRawData[enabled][espno][offindx[espno]+k]);
	    
	    // Deviations count only once the moving-average window is full.
	    if(movingAvgReady()) {
		double dev = Math.abs(avgcur-avgall);
		if(dev>_maxVEUDev) _maxVEUDev = dev;
	    }

	    movingAvgAdvance();
	}

	// The maximum deviation is divided by 500 for display, the same scale accumStatistics uses.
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

    void accumStatistics(ConfigFile cfg, int espno, String azim, String elev) {

	if(!_reportMinMaxMean) return;

	int i, j;

	GUI.floater("Gathering statistics for "+elev,bigFont);

	for(i=0;i<_nExtractedChannels;i++) {

	    String lim;
	    String fix = _extractedChannels[i];

	    // These channel families get no min/max/mean entries.
	    if(fix.startsWith("LL") || fix.startsWith("LH") || fix.startsWith("LN") ||
	       fix.startsWith("EL") || fix.startsWith("EH") || fix.startsWith("EN") ||
	       fix.equals("BL") || fix.equals("BH") || fix.startsWith("BN") ||
	       fix.equals("VEC") ||  fix.startsWith("A")) continue;

	    int len = _extractedLength[i];

	    int max = Integer.MIN_VALUE;
	    int min = Integer.MAX_VALUE;

	    lim = fix + "_" + azim + "_" + elev + "_Offset";

	    int offset = 0;

	    lim = findValidLimiter(cfg,fix,lim);

	    if(lim!=null) {
		offset = cfg.getInt(lim,0);
		// An offset that would discard more than half the samples is ignored, e.g. len 100 with
		// offset 60 gives 120 > 100, so the offset becomes 0.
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

	    int mean = (int)Math.round(sum/nsamp);

	    _statisticsTitles.add(fix+"_"+elev+"_Min");
	    _statisticsValues.add(""+min);
	    _statisticsTitles.add(fix+"_"+elev+"_Max");
	    _statisticsValues.add(""+max);
	    _statisticsTitles.add(fix+"_"+elev+"_Mean");
	    _statisticsValues.add(""+mean);

	}

	_statisticsTitles.add("VKI_"+elev+"_Dev");
	_statisticsValues.add(Div10p1(_maxVKIDev));

	_statisticsTitles.add("VEP_"+elev+"_Dev");
	_statisticsValues.add(Outp1(_maxVEPDev/500.0));

	_statisticsTitles.add("VEU_"+elev+"_Dev");
	_statisticsValues.add(Outp1(_maxVEUDev/500.0));

	// The low-current mean is added only for "Cyc", so the title count depends on which elevations
	// were run. It has to match the header of an existing statistics file.
	if(elev.equals("Cyc")) {

	    _statisticsTitles.add("VEC_Low_"+elev+"_Mean");
	    _statisticsValues.add(Div10p1(_meanLowCurrent));
	}

	_statisticsTitles.add("VEC_High_"+elev+"_Mean");
	_statisticsValues.add(Div10p1(_meanHighCurrent));

	GUI.floater(null);
    }

    void dumpStatistics() {

	if(!_reportMinMaxMean) return;

	boolean okay = true;

	// This bubble sort moves titles and values together so they stay paired. It starts at index 1,
	// so the first entry keeps its place.
	if(_statisticsTitles.size()>1) {
	    boolean dochg = true;
	    while(dochg) {
		dochg = false;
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

	    // A row is appended only when the stored header and the current titles hold exactly the
	    // same names. Otherwise the differences are printed and nothing is written.
	    if(vtokens.size()!=_statisticsTitles.size()) {
		System.err.println("* Statistics data not same size as existing! ("+
				   vtokens.size()+","+_statisticsTitles.size()+")");
		okay = false;
	    }

	    int i,j;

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
		// Append when the file exists; otherwise create it and write the header line first.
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
     * Config tags that start with tag + "_" act as wildcard patterns. The first one in enumeration
     * order that matches wins, so the caller can look up either the pattern key or the exact key.
     */
    String findValidLimiter(ConfigFile cfg, String tag, String limiter) {

	// return the first configured tag of this channel whose pattern
	// matches the limiter, otherwise the limiter itself

	Enumeration tags = cfg.getTags();

	tag = tag + "_";

	while(tags.hasMoreElements()) {

	    String newpat = (String)tags.nextElement();

	    if(!newpat.startsWith(tag)) continue;

	    if(wildcardMatch(newpat,limiter))
		return(newpat);
	}

	return(limiter);
    }

    /**
     * Here source is the pattern ('*' and '?') and pat is the literal text. A null pattern matches
     * anything.
     */
    boolean wildcardMatch(String source, String pat) {

	if(source==null)
	    return(true);

	// The '\0' terminators force both strings to be consumed to the end, so a bare prefix does not
	// match.
	pat += '\0';
	source += '\0';

        int n = source.length ();
        // was[j] means pattern position j is reachable before the current text character. A '*'
        // may be skipped, may absorb the character, or may consume it and move on.
        boolean[] was = new boolean [n+1];
        boolean[] is = new boolean [n+1];

        was[0] = true;

        for(int i=0;i<pat.length ();i++) {

	    char p = pat.charAt (i);

	    is = new boolean [n+1];

            for(int j=0;j<n;j++) {

		char c = source.charAt (j);

		if (was [j] && c == '*')
		    was [j+1] = true;

		if (was [j] && c == p)
		    is [j+1] = true;

		if (was [j] && c == '?')
		    is [j+1] = true;

		if (was [j] && c == '*')
		    is [j] = true;

		if (was [j] && c == '*')
		    is [j+1] = true;
	    }

	    was = is;

	}

	return (is[n]);
    }

    void sendToReport(int unit, Vector tab, String line, Vector details, Vector flags) {

	boolean color;
	int i, j;

	// A first flag of "*" marks the whole line. Each detail is then flagged if it contains any
	// flag as a substring.
	if(flags.size()>0&&(((String)flags.get(0)).equals("*"))) {
	    // The prefixes pad to equal widths (6 and 8 characters) so flagged and unflagged lines
	    // stay aligned.
	    tab.add("FLAG  "+line);
	    _flaggedUnits[unit].add("    "+line);
	} else {
	    tab.add("      "+line);
	}

	for(i=0;i<details.size();i++) {

	    color = false;

	    for(j=0;j<flags.size();j++) {

		String flag = (String)flags.get(j);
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

    /**
     * The value only ever rises, so it holds the worst result seen.
     */
    void setBottomLine(int value) {

	if(value>_bottomLine)
	    _bottomLine = value;

    }

    void setSubTestState(String label, int state) {

	if(state>_subTestState)
	    _subTestState = state;
    }
    
    String TimeToString(long time) {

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

	// Minutes and seconds are always written as zero.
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

	return(year+"/"+mon+"/"+day+" "+hour+":"+min);
    }

    /**
     * Input needs at least year, month, day and hour, separated by '/', '-', ':' or space. Minute
     * and second default to 0, and bad input ends the process.
     */
    long StringToTime(String tstr) {

	if(tstr==null) {
	    System.err.println("* Invalid time input");
	    System.exit(0);
	}

	String year, mon, day, hour, min, sec;
	StringTokenizer st = new StringTokenizer(tstr, "/-: ");

	if(st.countTokens()<4) {
	    System.err.println("* Invalid time format");
	    System.exit(0);
	}

	year = st.nextToken();
	mon  = st.nextToken();
	day  = st.nextToken();
	hour = st.nextToken();

	min = "0";
	sec = "0";

	if(st.hasMoreTokens())
	    min = st.nextToken();

	if(st.hasMoreTokens())
	    sec = st.nextToken();

	Calendar newcal = new GMTCalendar();
	newcal.set(Calendar.YEAR,Misc.atoi(year));
	// Input months are 1-based; Calendar months are 0-based.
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


    /**
     * The input is in tenths, e.g. 123 gives "12.3".
     */
    String Div10p1(double in) {

	return(Misc.places(in/10.0,1));
    }

    String Outp1(double in) {

	return(Misc.places(in,1));
    }

    public static void main(String[] argv) {

	new Q8RackGrader(argv);

    }

    private static class PlinkWorker extends Thread {

	String _addr;
	private final Q8RackGrader _grader;

	PlinkWorker(Q8RackGrader grader, String addr) {
	    super();
	    _grader = grader;
	    _addr = addr;
	    // Results are cleared up front, so they stay null until run() succeeds, and remain null if
	    // the call throws.
	    grader._q8InfoResults = null;
	}

	public void run() {

	    try {
		_grader._q8InfoResults = SystemCall.runWithStdIO("plink -ssh root@"+_addr+" -pw PASSWORD_PLACEHOLDER \"q8bepromutil -readhdr\"",null,null);
	    }
	    catch (Exception e) {
		System.out.println("Failed plink: "+e.toString());
	    }
	}
    };

}
