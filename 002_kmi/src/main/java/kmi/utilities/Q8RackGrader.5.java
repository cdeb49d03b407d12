package kmi.utilities;

import java.awt.Font;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/**
 * Grades extracted SOH channels against config limits, checks VEP power, and checks each unit's
 * VKI and VEP against the mean of all usable units. Tracking arrays are indexed
 * [group][unit][sample].
 */
public class Q8RackGrader {
    int _nunits;
    int _nExtractedChannels;
    String[] _extractedChannels;
    int[] _extractedLength;
    int[][] _extractedRawData;
    long[] _extractedStartTime;
    double[] _extractedSPS; //sample rate

    long[][] _vkiStartTime;
    long[][] _vkiEndTime;
    boolean[][] _vkiUsable; //enough vki data?
    int[][][] _vkiRawData;
    double[][] _vkiSPS; //sample rate

    long[][] _vepStartTime;
    long[][] _vepEndTime;
    boolean[][] _vepUsable; //enough vep data?
    int[][][] _vepRawData;
    double[][] _vepSPS; //sample rate

    int _meanLowCurrent;

    double _maxVKIDev;
    double _maxVEPDev;

    /*
     * =======================================================================
     * the following code implements power_level checks
     * =======================================================================
     */
    Font bigFont = new Font("Dialog",Font.BOLD,18);

    /**
     * When true, the limit checks also write each graded channel's raw samples to a text file
     * under report_path.
     */
    boolean _dumpSOH = false;

/**
 * Returns false if the VEP channel is missing or its power exceeds the configured maximum.
 * Messages go to messages, and failures are also added to failures.
 */
boolean powerLimitChecks(Vector messages, Vector failures,
              ConfigFile cff, String report_path, String port, String deviceName, String suite) {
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
    // On a match the loop breaks, so i is left at the VEP channel's index and is used below.
    // Without a match i ends at _nExtractedChannels and must not be used.
    for(i=0;i<_nExtractedChannels;i++){
        if(channel.equals(_extractedChannels[i])) {
            found = true;
            break;
        }
    }
    if(found) {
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
            // The offset config value is scaled by the sample rate into a sample count, e.g. 30 at
            // 0.5 SPS gives 15 samples. If twice that exceeds the record length, e.g. 15 with 25
            // samples, the offset is dropped so that at least half the record is graded.
            offsetSamps = (int)(cff.getInt(offsetKey,0) * _extractedSPS[i]);
            if((2 * offsetSamps) > _extractedLength[i]) offsetSamps = 0;
        }
        //drop trailing zero samples
        while((runCount > offsetSamps) && (_extractedRawData[i][runCount - 1] == 0)) {
            runCount--;
            copyDown = true;
        }
        // If only zeros followed the offset, min and max become 0 instead of keeping the
        // sentinels. A record that was empty with nothing trimmed keeps MIN_VALUE/MAX_VALUE.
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
     // Every path reaches here, so the progress floater is always cleared.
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
	    limitKey = "" + _extractedChannels[i] + "_" + deviceName + "_" + suite + "_";
            minLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "Min");
	    maxLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "Max");
            maxMinLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "MaxMin");
            minMaxLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "MinMax");
            avgMinLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "AvgMin");
            avgMaxLimitKey = findValidLimiter(cff,_extractedChannels[i],limitKey + "AvgMax");
            rangeLimitKey  = findValidLimiter(cff,_extractedChannels[i],limitKey + "Range");
            offsetKey      = findValidLimiter(cff,_extractedChannels[i],limitKey + "Offset");
            // Limit checks run only when at least one of Min, Max, MaxMin, MinMax, AvgMin, AvgMax
            // or Range is configured. An Offset key alone triggers nothing.
            if(cff.getValue(maxLimitKey) != null || cff.getValue(minLimitKey) != null
               || cff.getValue(maxMinLimitKey) != null || cff.getValue(minMaxLimitKey) != null
               || cff.getValue(avgMinLimitKey) != null || cff.getValue(avgMaxLimitKey) != null
               || cff.getValue(rangeLimitKey) != null) {
                //execute limiter checks
                maxLimit = cff.getInt(maxLimitKey, Integer.MAX_VALUE);
                minLimit = cff.getInt(minLimitKey, Integer.MIN_VALUE);
                maxMinLimit = cff.getInt(maxMinLimitKey, Integer.MAX_VALUE);
                minMaxLimit = cff.getInt(minMaxLimitKey, Integer.MIN_VALUE);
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
                    // Any single sample outside Min/Max fails the whole run immediately, not just
                    // this channel's message.
                    if(val < minLimit || val > maxLimit) {
                        len_ok = false;
                        ok = false;
                    }
                }
		// The dump covers samples 0 to runCount, so it includes the offset samples but not the
		// trimmed trailing zeros.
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
                // Mean rounded to an int, and 0 when no sample was graded. The Avg and NSATS
                // checks compare against this rounded value.
                if(monCnt > 0) units = (int)Math.round(unitSum / monCnt);
                if(cff.getValue(maxMinLimitKey) != null && minVal > maxMinLimit){
                    messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is above MaxMin (" + minVal + ")");
                    failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is above MaxMin");
                    len_ok = false;
                }
                if(cff.getValue(minMaxLimitKey) != null && maxVal < minMaxLimit){
                    messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is below MinMax (" + maxVal + ")");
                    failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " is below MinMax");
                    len_ok = false;
                }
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
                // Reported only when Min or Max is configured. len_ok may also have been cleared
                // by the MaxMin, MinMax or Avg checks, which then produce a second "beyond limits"
                // entry.
                if(cff.getValue(minLimitKey) != null || cff.getValue(maxLimitKey) != null){
                    if(len_ok) {
                        messages.add("" + _extractedChannels[i] + " within limits");
                    } else {
                        messages.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " beyond limits (" + minVal + "-" + maxVal + ")");
                        failures.add("" + _extractedChannels[i] + " " + deviceName + "_" + suite + " beyond limits");
                        len_ok = false;
                    }
                }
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
                // Folds this channel's result into the overall verdict.
                if(!len_ok) ok = false;
                // The satellite-count check applies only to the LSU channel in the Cont suite,
                // using the same rounded mean.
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

        // Only usable units narrow the overlap, taking the latest start and earliest end among
        // them.
        for(unit = 0; unit < _nunits; unit++){
            //skip unless known to be usable
            if(!usable[unit]) continue;
            if(startTime[unit] > lateStart) lateStart = startTime[unit];
            if(endTime[unit] < earlyEnd) earlyEnd = endTime[unit];
        }
        // SPS[0] sets the sample spacing for every unit, in the same time units as start/end
        // scaled by 1000. At 1 SPS a gap of 1000 turns an overlap of 3,600,000 into 3600 - 2 =
        // 3598 samples.
        long samp_gap = (long)(1000. / SPS[0]);
        maxOverlap = (int)((earlyEnd - lateStart) / samp_gap) - 2;
        //report this
        System.out.println("Usable " + suite + " VKI overlap: " + maxOverlap);

        int[] sampOffs = new int[_nunits];
        //first produce the offsets for each unit
        for(unit = 0; unit < _nunits;unit++) {
            if(!usable[unit]) continue;
            // Aligns each unit to the common start. A unit starting 5000 earlier with gap 1000 is
            // read from its sample 5.
            sampOffs[unit] = (int)((lateStart - startTime[unit]) / samp_gap);
        }
        //now actually process the values
        _maxVKIDev = 0;
        samp = 0;
        // The first 1080 samples are skipped only when at least 2160 overlap, so at least half the
        // overlap is still examined.
        if(maxOverlap >= 2160) {
            //skip the first 1080 samples
            samp = 1080;
        }
        boolean fail = false;
        // The scan stops at the first sample where any usable unit runs past its data. _maxVKIDev
        // is the largest deviation seen up to that point.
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
                // sampCount is at least 1 here because usable[index] was checked above, and this
                // unit is part of the group mean it is compared with.
                thisTrackAvg = sampAvgSum / sampCount;
                if((sampOffs[index] + samp) >= vkiArray[index].length) {
                    fail = true;
                } else {
                    thisDev = Math.abs(vkiArray[index][sampOffs[index] + samp] - thisTrackAvg);
                    if(thisDev > _maxVKIDev) _maxVKIDev = thisDev;
                }
            }
            samp++;
       }
       if(_maxVKIDev <= maxDev) {
            messages.add("VKI Tracking");
            return true;
       }
       messages.add("VKI " + deviceName + "_" + suite  + " not tracking: " + Div10p1(_maxVKIDev));
       failures.add("VKI " + deviceName + "_" + suite  + " not tracking");
       return false;
    }
    int _maCount = 0;
    int MA_SIZE = 10;
    double _maAccum[];
    double _maVEP[][];
    double _maVEU[][];

    /**
     * movingAvgReset
     *
     * initialize moving averages to restart calculations
     */
    void movingAvgReset(){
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
        // Sums the nine newest stored values plus newSamp, dropping the oldest slot while shifting
        // left. With a window of zeros, the first call with 50 returns 5.0.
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
        // True after MA_SIZE advances since the last reset.
        if(_maCount < MA_SIZE) return false;
        return true;
    }

    /**
     * _maCount stops at MA_SIZE, so it never grows past the window size however long the scan
     * runs.
     */
    void movingAvgAdvance() {
        if(!movingAvgReady()) _maCount++;
    }

    /*
     * =======================================================================
     * the following code implements vep tracking checks 
     * =======================================================================
     */
    boolean vepTrackingChecks(Vector messages, Vector failures, int index, ConfigFile cff, String deviceName, String suite, int useIndex) {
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
        long samp_gap = (long)(1000./SPS[0]);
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
        if(maxOverlap >= 2160) {
            //skip the first 1080 samples
            samp = 1080;
        }
        fail = false;
        // The moving-average windows and count are shared fields, so they must be reset before
        // each run or the previous unit's samples would leak into this one.
        movingAvgReset();
        // fail is never cleared once set. After any unit runs out of data, the remaining
        // iterations up to maxOverlap add nothing.
        while(samp < maxOverlap) {
            //compute average value over valid data
            sampAvgSum = 0;
            sampCount = 0;
            for(unit = 0;unit < _nunits; unit++){
                if(!usable[unit]) continue;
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
                    // Deviations are recorded only once ten samples have been pushed, so samples 1
                    // to 10 after reset fill the windows without being compared.
                    if(movingAvgReady()) {
                        thisDev = Math.abs((double)thisSampDev - thisTrackAvg);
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
        messages.add("VEP " + deviceName + "_" + suite  + " not tracking: " + Outp1(_maxVEPDev / 500.));
        failures.add("VEP " + deviceName + "_" + suite  + " not tracking");
        return false;
    }


}
