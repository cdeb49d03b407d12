package kmi.utilities;

import java.awt.Font;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import kmi.guiutil.GUI;
import kmi.seismic.DblMultiStageIIRImpl;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Misc;

public class Q8RackGrader {
  int _nExtractedChannels;
  String _extractedChannels[];
  int _extractedLength[];
  int _extractedRawData[][];
  long _extractedStartTime[];
  double _extractedSPS[];

  int _meanLowCurrent;
  int _meanHighCurrent;
  Vector _statisticsTitles; /* Of String */
  Vector _statisticsValues; /* Of String */

  Font bigFont = new Font("Dialog", Font.BOLD, 18);

  boolean _dumpASCIIData = false;
  boolean _dumpSOH = false;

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
    // Double.MIN_VALUE is the smallest positive double. If no sample is examined, this is the peak
    // that gets reported.
    double deviation = Double.MIN_VALUE;
    double dev[];
    int settle;
    String description = null;
    String prefix = null;
    double limit;
    double rmsLimit;
    String key;

    // lowPass selects both the filter and the label used in every message. Only zero and non-zero
    // are distinguished.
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
        DataSet d1 = new DataSet(dev);
        d1.meanType(2);
        // The mean is removed before the filter is settled on dev[0]. This keeps the settling
        // level near zero.
        d1.removeMean();
        dev = d1.values();
        double b0A[] = null, a0A[] = null;
        double b1A[] = null, a1A[] = null;
        // lowPass 0 uses two stages with three coefficients each. Any other value uses two stages
        // with four coefficients each. Both sets are used only through setCoefficients.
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
        // The config values are in seconds and are converted here to a sample count. For example,
        // 21600 s at 1 SPS is 21600 samples.
        offset = (int)((double)offset * _extractedSPS[k]);
        qualifier = "NOISE_" + srcGroup + "_" + stage + "_Clip";
        qualifier = findValidLimiter(config, "NOISE", qualifier);
        offs2 = config.getInt(qualifier, 10800);
        offs2 = (int)((double)offs2 * _extractedSPS[k]);

        int t1 = 0;
        int t2 = len;

        // Trimming applies only when enough data is left. For example, at 1 SPS with 50000
        // samples, an offset of 21600 gives t1 = 21600. Then 28400 >= 2*10800, so t2 = 39200. A
        // settle of 10800 starts the statistics at 32400.
        if(len >= 2*offset)
          t1 = offset;
        if(t2 - t1 >= 2*offs2)
          t2 -= offs2;
        // Trailing zeros in the raw data are treated as missing samples. They are left out of
        // filtering and of every statistic that follows.
        while(t2 > 0 && _extractedRawData[k][t2-1] == 0)
          t2--;

        int fd = 0;
        // The filter runs from sample 0, not from t1. The discarded offset section therefore also
        // warms the filter before the measured window. Filtering is in place, and fd marks how
        // much of dev holds filtered values.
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
        settle = config.getInt(qualifier, 10800);
        settle = (int)((double)settle * _extractedSPS[k]);
        int lowCount = 0;
        int highCount = 0;

        // The peak check and the rms window both start settle samples after t1. This lets the
        // filter transient die out first.
        int t3 = t1 + settle;
        if(lowPass == 0) {
          prefix = "";
          key = "PEAKLIM_" + srcGroup + "_" + stage + "_Max";
          key = findValidLimiter(config, "PEAKLIM", key);
          limit = config.getDouble(key, 0.7);
          // For channel ECA, a CH7_-prefixed key can override the limit. When that key is missing,
          // the general value is kept.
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
          
        // deviation is the largest absolute filtered value from t3 on. highCount and lowCount
        // count positive and negative excursions beyond the limit and are used only in the
        // message.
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
        
        DataSet d2 = new DataSet(dev, t1, fd - 1);
        // 8388608 is 2^23, the full scale of a signed 24-bit sample.
        double rms = d2.rmsIndB(8388608.0);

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
        
        // A level at or above rmsLimit passes. passMessages receives every outcome with its
        // numbers, while failMessages receives only a short tag for each failure.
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
   * Finds the longest run of low-current samples and the longest run of high-current samples on
   * VEC and checks each run's mean against its configured limits. Returns false if VEC is absent,
   * a required run is missing, or a mean is out of range.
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
    // The default of -1.0 means the low check is skipped unless a threshold is configured.
    lowMsAmps = config.getDouble(qualifier, -1.0);
    // A low threshold of zero or less skips the low current check

    qualifier = "VEC_" + srcGroup + "_" + stage + "_LowMin";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    // Integer.MIN_VALUE and Integer.MAX_VALUE as defaults leave that bound effectively unchecked.
    lowMsAmpsMin = config.getDouble(qualifier, Integer.MIN_VALUE);
    qualifier = "VEC_" + srcGroup + "_" + stage + "_LowMax";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    lowMsAmpsMax = config.getDouble(qualifier, 280.0);

    qualifier = "VEC_" + srcGroup + "_" + stage + "_High";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    // Unlike the low check, the high check always runs, with a default threshold of 1000.
    highMsAmps = config.getDouble(qualifier, 1000.0);
    qualifier = "VEC_" + srcGroup + "_" + stage + "_HighMin";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    highMsAmpsMin = config.getDouble(qualifier, Integer.MIN_VALUE);
    qualifier = "VEC_" + srcGroup + "_" + stage + "_HighMax";
    qualifier = findValidLimiter(config, "VEC", qualifier);
    highMsAmpsMax = config.getDouble(qualifier, Integer.MAX_VALUE);


    // Both means are reset first. They stay 0 if VEC is missing or no run is found, so a value
    // from an earlier call never survives.
    _meanHighCurrent = 0;
    _meanLowCurrent = 0;

    int j = 0;
        
    GUI.floater(channel + " Current level test", bigFont);
    
    n = 0;    
    for(k=0; k<_nExtractedChannels; k++) {
      if(channel.equals(_extractedChannels[k])) {
        gotit = true;
        n = _extractedLength[k];
        // Trailing zero samples are dropped as missing data, so they cannot form a false low run.
        for(; n > 0; n--)
          if(_extractedRawData[k][n - 1] != 0)
            break;

        // Each run can hold at most n samples, so buffers of length n cannot overflow.
        int a[] = new int[n]; // longest low current run
        int b[] = new int[n]; // longest high current run
        int c[] = new int[n]; // run being collected
        int m1 = 0, m3 = 0;   // lengths of the high and low runs
        
        j = 0;
        int runtype = 0;
        for(i=0; i<n; i++) {
          // Samples between the two thresholds neither extend nor end a run, so a run can contain
          // gaps of mid-level samples. A run ends only when a sample at the other threshold
          // arrives.
          if(_extractedRawData[k][i] <= lowMsAmps) {
            switch(runtype) {
              case 0: j = 0;
                      runtype = 1;
                      break;
              // A strict comparison means that when two runs are equally long, the earlier one is
              // kept.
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
              int v2 = _extractedRawData[k][i];
              int v3 = v2;
              fw.write(v3 + "");
              fw.newLine();
            }
            fw.close();
            fw = null;
          } catch(IOException e) {
            System.err.println("VEC limit IO: " + e.toString());
          }

        // The run still open at the end of the data has not been compared yet. Without this step,
        // a longest run that reaches the end of the data would be lost.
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
            DataSet d1 = new DataSet(a, m3);
            // The mean is truncated toward zero before it is compared with the limits.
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
        // A missing high run always fails, whatever the low threshold is.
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
}
