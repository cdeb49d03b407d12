package kmi.utilities;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame {
  JTextArea textArea = new JTextArea();
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
  JLabel statusBar = new JLabel();
  JLabel scriptBar = new JLabel();
  public static ConfigFile _cfg = null;
  public static BatchTestWorker _batchTestWorker = null;
  public static JButton _discoverButton = new JButton();
  public static JButton _allLBBButton = new JButton();
  public static JButton _allCOMButton = new JButton();
  public static JButton _startButton = new JButton();
  static Hashtable _fileDetails = new Hashtable();
  public static int _ntGaps = 0;

  //====================================================
  // Time to string in HH:MM
  //====================================================
  String timeToHHMM(long mSecs) {
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(0);
    // Two-digit zero padding without grouping, so large hour counts print without separators.
    df.setMinimumIntegerDigits(2);
    df.setGroupingUsed(false);
    String sign = "";
    if (mSecs < 0) {sign = "-"; mSecs = -mSecs;}
    // Rounded to the nearest minute
    long roundedMins = ((mSecs+500)/1000+30)/60;
    long minsSincePrevHour = roundedMins-(roundedMins/60)*60;
    String sMins = ":" + df.format(minsSincePrevHour);
    long hours = roundedMins/60;
    return sign + df.format(hours) + sMins;
  }
  
  //====================================================
  // Time to string in HH:MM:SS
  //====================================================
  String timeToHHMMSS(long mSecs) {
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(0);
    df.setMinimumIntegerDigits(2);
    df.setGroupingUsed(false);
    String sign = "";
    if (mSecs < 0) {sign = "-"; mSecs = -mSecs;}
    long rounded = (mSecs+500)/1000;
    long secsSincePrevMinute = rounded-(rounded/60)*60;
    String sSecs = ":" + df.format(secsSincePrevMinute);
    long minsSincePrevHour = rounded/60;
    // e.g. 3,661,400 ms rounds to 3661 s, giving "01:01:01". Hours do not wrap at 24.
    minsSincePrevHour = minsSincePrevHour-(minsSincePrevHour/60)*60;
    String sMins = ":" + df.format(minsSincePrevHour);
    long hours = rounded/(60*60);
    return sign + df.format(hours) + sMins + sSecs;
  }
  
  //====================================================
  // Status message on the form
  //====================================================
  void statusMsg(String msg) {
    statusBar.setText(msg);
  }
  
  //====================================================
  // Script message on the form
  //====================================================
  void scriptMsg(String msg) {
    scriptBar.setText(msg);
  }
  
  //====================================================
  // Initialise the GUI for a test
  //====================================================
  void initGUIForTest() {
    textArea.setText(""); // Clear GUI
  }
  
  //====================================================
  // Write something to GUI
  //====================================================
  void addToGUI(String msg) {                 
    // Appends the message as its own line and scrolls the view.
    textArea.append(msg); 
    textArea.append(System.getProperty("line.separator"));                  
    kScroller.scroll();
  }
  
  
  //====================================================
  // Update the display for the whole GUI
  //====================================================
  void updateGUIDisplay(JScrollPane jScrollPane1) {
    boolean testInProgress = false;
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    JPanel table = new JPanel();
    GridLayout gl = new GridLayout();
    Font boldFont = new Font("Dialog", Font.BOLD, 14);
    gl.setHgap(4);
    gl.setVgap(1);
    // With rows fixed and no column count set, GridLayout derives the columns from the cell count.
    // The header row and every unit row must therefore add the same number of cells (11, or 13
    // with LBBViaSerial). The blank label pads the header to match.
    gl.setRows(Q8BTestUnit.count()+1);
    table.setLayout(gl);
    JLabel item1Label = new JLabel("Eth0"); item1Label.setFont(boldFont); table.add(item1Label);
    JLabel item2Label = new JLabel("S/N"); item2Label.setFont(boldFont); table.add(item2Label);
    JLabel item3Label = new JLabel("ESN"); item3Label.setFont(boldFont); table.add(item3Label);
    JLabel item4Label = new JLabel("LBB SN"); item4Label.setFont(boldFont); table.add(item4Label);
    // _cfg must be set before this is called.
    if (_cfg.getBoolean("LBBViaSerial", false)) {
      JLabel item5Label = new JLabel("LBB COM");  item5Label.setFont(boldFont); table.add(item5Label);
      JLabel item6Label = new JLabel("COM Find"); item6Label.setFont(boldFont); table.add(item6Label);
    }
    JLabel item7Label = new JLabel("Info"); item7Label.setFont(boldFont); table.add(item7Label);
    JLabel item8Label = new JLabel("Comm Test"); item8Label.setFont(boldFont); table.add(item8Label);
    JLabel item9Label = new JLabel("Testing"); item9Label.setFont(boldFont); table.add(item9Label);
    JLabel item10Label = new JLabel("Actions"); item10Label.setFont(boldFont); table.add(item10Label);
    
    JLabel item11Label = new JLabel("Throw out"); item11Label.setFont(boldFont); table.add(item11Label);
    JLabel item12Label = new JLabel("Resurrect"); item12Label.setFont(boldFont); table.add(item12Label);
    
    
    JLabel blankLabel = new JLabel(""); table.add(blankLabel);
    for (int i = 0; i < Q8BTestUnit.count(); i++) {
      table.add(new JLabel(Q8BTestUnit.getEth1(i)));
      table.add(new JLabel(Q8BTestUnit.getSN(i)));
      table.add(new JLabel(Q8BTestUnit.getESN(i)));
      table.add(Q8BTestUnit.currentLBB(i));
      if (_cfg.getBoolean("LBBViaSerial", false)) {
        table.add(new JLabel(Q8BTestUnit.getCommPort(i)));
        table.add(Q8BTestUnit.comFindButton(i)); 
        // Per-unit buttons are locked while a batch run is active or that unit is testing. Fail
        // and heal are enabled only during a batch run.
        Q8BTestUnit.comFindButton(i).setEnabled(_batchTestWorker == null && !Q8BTestUnit.testInProgress(i));
      }
      table.add(Q8BTestUnit.infoButton(i)); 
      if (Q8BTestUnit.testInProgress(i)) testInProgress = true;
      table.add(Q8BTestUnit.testButton(i));
      Q8BTestUnit.testButton(i).setEnabled(_batchTestWorker == null && !Q8BTestUnit.testInProgress(i));
      JLabel ctLabel = new JLabel(Q8BTestUnit.currentTest(i).getText());
      ctLabel.setBackground(Color.black);
      ctLabel.setForeground(Color.blue);
      Q8BTestUnit.setCurrentTestLabel(i, ctLabel);
      table.add(ctLabel); 
      JLabel ecLabel = new JLabel(""+Q8BTestUnit.getUnit(i)._errorCount);
      ecLabel.setBackground(Color.black);
      ecLabel.setForeground(Color.black);
      Q8BTestUnit.setErrorCountLabel(i, ecLabel);
      table.add(ecLabel);
      table.add(Q8BTestUnit.failButton(i));
      Q8BTestUnit.failButton(i).setEnabled(_batchTestWorker != null);
      table.add(Q8BTestUnit.healButton(i));
      Q8BTestUnit.healButton(i).setEnabled(_batchTestWorker != null);
      table.add(Q8BTestUnit.removeButton(i));
      Q8BTestUnit.removeButton(i).setEnabled(_batchTestWorker == null && !Q8BTestUnit.testInProgress(i));
     }
 
    // One unit under test is enough to lock the global buttons.
    _discoverButton.setEnabled(_batchTestWorker == null && !testInProgress);
    _startButton.setEnabled(_batchTestWorker == null && !testInProgress);
    _allLBBButton.setEnabled(_batchTestWorker == null && !testInProgress);
    _allCOMButton.setEnabled(_batchTestWorker == null && !testInProgress);
    panel.add(table);
    // Adding to the viewport replaces the previous view with the rebuilt table.
    jScrollPane1.getViewport().add(panel, null);
  }
  
  //====================================================
  // Extract some data points from a dataset
  //====================================================
  DataSet extract(DataSet ds, int start, int n, int total) {
    // Always returns n*total points starting at index start. Points past the end of ds are zero,
    // and values are truncated to int.
    int count = n*total;
    int[] data = new int[count]; 
    int ix = 0;
    int totalPoints = ds.points();
    while (count > 0) {
      if (start < totalPoints) data[ix] = (int)ds.valueAt(start++);
      else data[ix] = 0;
      ix++;
      count--;
    }
    return new DataSet(data);
  }
  
  //====================================================
  // For debugging
  //====================================================
  void debugSampleOutput(DataSet ds) {
    int cnt = 0;
    for (int i = 0; i < ds.points(); i++) {
      System.out.print(ds.valueAt(i) + " ");
      cnt++;
      // Ten values per line, ending with a newline for any partial last line.
      if (cnt >= 10) {cnt = 0; System.out.println("");}
    }
    if (cnt > 0) System.out.println("");
  }
  
  //====================================================
  // Get data sets for all channels for the unit 
  //====================================================
  DataSet[] getData(String unit, String[] chanArray, double rate, long capStart, int secs, int testLength) {
    // The gap count is static and reset on each call, so it reflects only the latest extraction.
    _ntGaps = 0;
    statusMsg("Waiting for data");
    System.out.println("Data extraction: " + unit + " - " + capStart);
    // The capture start is rounded up to a whole second, e.g. 1,000,250 becomes 1,001,000.
    capStart = ((capStart+999)/1000)*1000;
    // Timeout is the test length + 2 hours
    long endTime = System.currentTimeMillis() + (2*60*60 + testLength)*1000;
    DataSet[] dArray = new DataSet[chanArray.length];
    int[] pointNums = new int[chanArray.length];
    long[] lastPrevSampleStartMSecs = new long[chanArray.length];
    long[] lastPrevSampleStopMSecs = new long[chanArray.length];
    int[] lastPrevSampleNPoints = new int[chanArray.length];
    long[] curLastTimeAdded = new long[chanArray.length];
    int ix;
    int totalToExtract = 0;
    long latestBlockTime = 0;
    // The number of points per channel, truncated, e.g. 50 sps for 600 s gives 30000.
    totalToExtract = (int)(rate * secs);
    // We make these arrays big so that no danger of out of bounds
    int[][] pdata = new int[chanArray.length][totalToExtract+100];
    for (int i = 0; i < chanArray.length; i++) {
      pointNums[i] = 0; // Nothing collected
      lastPrevSampleStartMSecs[i] = 0l;
      lastPrevSampleStopMSecs[i] = 0l;
      lastPrevSampleNPoints[i] = 0;
      curLastTimeAdded[i] = 0; // Nothing collected
    }
    while (true) {
      // Get the data files for the unit
      String Q8Exe = _cfg.getValue("Q8Dir", "C:\\Q8\\");
      String ProgDir = _cfg.getValue("Q8Programs", "C:\\Q8\\Programs\\");
      File fileDir = new File(Q8Exe + "Units" + File.separator + unit + "_1" + File.separator + "DATA");
      if (fileDir != null) {
          File[] listFiles = fileDir.listFiles();
          if (listFiles != null) {
          // Sort the file names
          String[] fNames = new String[listFiles.length];
          // Preset the file names
          for (int i = 0; i < listFiles.length; i++) fNames[i] = listFiles[i].getAbsolutePath();
          // Bubble sort (small numbers)
          boolean more = true;
          // Files are handled in ascending path order, so sample order depends on names sorting
          // chronologically.
          while (more) {
            more = false;
            for (int i = 0; i < listFiles.length-1; i++) {
              String f1 = fNames[i];
              String f2 = fNames[i+1];
              if (f1.compareTo(f2) > 0) {fNames[i] = f2; fNames[i+1] = f1; more = true;}
            }
          }
          // Go through all the files in name order
          for (int i = 0; i < listFiles.length; i++) {
            String fName = fNames[i];
            String cName = Q8Exe + unit + ".txt";
            // The previous output is removed so a failed conversion cannot leave stale text to be
            // read. A missing file then raises an IOException below, which is ignored, and the
            // channel gets nothing from this file.
            if ((new File(cName)).exists()) (new File(cName)).delete();
            long fileSize = (new File(fName)).length();
            boolean processIt = true;
            Q8ChamberFileDetails fd = (Q8ChamberFileDetails)_fileDetails.get(fName);
            // Skip an unchanged file whose data all ends before the capture start
            if (fd != null) {
              if (fd.fileSize()==fileSize && capStart > fd.latestTime()) {
                processIt = false;
              }
            }
            if (processIt) {
              // Run a program to extract the data to text
              String[] cmd = {
                "TEMP",  
                "TEMP", 
                "TEMP",
                "TEMP"
              };
              cmd[0] = ProgDir + "mseed2ascii.exe";
              cmd[1] = "-o"; cmd[2] = '\"' + cName + '\"'; cmd[3] = '\"' + fName + '\"';
              try {

                String appCmd = cmd[0] + " " + cmd[1] + " " + cmd[2] + " " + cmd[3];
                String batchFile = System.getProperty("user.home") + File.separatorChar + "toclaunch.bat";
                File batchFL = new File(batchFile);
                if (batchFL.exists()) batchFL.delete();
                FileWriter fw = new FileWriter(batchFile);
                // start /WAIT makes the batch file wait until the converter exits before the text
                // output is read. The paths are quoted so that spaces survive.
                fw.write("start /WAIT " + appCmd);
                fw.close();
                SystemCall.run(batchFile, true);
                latestBlockTime = 0l;
              } catch (Exception ex) {
                System.err.println("Extraction fail: " + ex.toString());
                // Any failure to launch the converter abandons the whole collection, with null.
                return null;
              }
              for (ix = 0; ix < chanArray.length; ix++) {
                // Only read channels that still need data
                if (pointNums[ix] < totalToExtract) {
                  int samplesToRead = 0;
                  BufferedReader textFile = null;
                  String line;
                  try {
                    textFile = new BufferedReader(new FileReader(cName));
                    // Non-header lines, including the samples of blocks for other channels or
                    // skipped blocks, fail the TIMESERIES test and are passed over.
                    while ((line = textFile.readLine()) != null) {
                      // Header format:
                      // TIMESERIES 0001_01_STXN_H3_R_D, 52969 samples, 50 sps, 2012-05-26T16:03:11.110000, TSPAIR, INTEGER, Counts
                      if (line.startsWith("TIMESERIES")) {
                        StringTokenizer st1 = new StringTokenizer(line);
                        if (st1.countTokens() >= 7) {
                          String junk = st1.nextToken();
                          String seriesName = st1.nextToken();
                          int npoints = Misc.atoi(st1.nextToken());
                          junk = st1.nextToken();
                          junk = st1.nextToken();
                          junk = st1.nextToken();
                          String timeStr = st1.nextToken();
                          st1 = new StringTokenizer(seriesName, "_");
                          if (st1.countTokens() >= 4) {
                            junk = st1.nextToken();
                            junk = st1.nextToken();
                            String chName = st1.nextToken();
                            junk = st1.nextToken();
                            if (chName.equalsIgnoreCase(chanArray[ix])) {
                              st1 = new StringTokenizer(timeStr, "-T:");
                              if (st1.countTokens() >= 6) {
                                int year = Misc.atoi(st1.nextToken());
                                int month = Misc.atoi(st1.nextToken());
                                int date = Misc.atoi(st1.nextToken());
                                int hrs = Misc.atoi(st1.nextToken());
                                int minutes = Misc.atoi(st1.nextToken());
                                double seconds = Misc.atod(st1.nextToken());
                                
                                // Header times are UTC. Every field is set, including
                                // milliseconds, so nothing is kept from the current time.
                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month-1);
                                cal.set(Calendar.DATE, date);
                                cal.set(Calendar.HOUR_OF_DAY, hrs);
                                cal.set(Calendar.MINUTE, minutes);
                                cal.set(Calendar.SECOND, (int)seconds);
                                cal.set(Calendar.MILLISECOND, (int)(seconds*1000)%1000);
                                long sampleStartTime = cal.getTime().getTime(); // GMT!!
                                // The sample period is 1000/rate truncated to whole milliseconds.
                                // At 50 sps a 52969-sample block ends 52968 * 20 = 1,059,360 ms
                                // after its start.
                                long sampleStopTime = sampleStartTime + (long)(npoints-1)*(long)(1000/rate);
                                // Save the last time
                                if (sampleStopTime > latestBlockTime) latestBlockTime = sampleStopTime;
                                samplesToRead = 0;
                                // Don't write any if too early
                                if (sampleStopTime >= capStart) {
                                  // Skip a block already taken from an earlier file
                                  if (
                                    !(sampleStopTime <= lastPrevSampleStopMSecs[ix] && npoints <= lastPrevSampleNPoints[ix])
                                  ) { 
                                    // Check for a gap before adding to data array
                                    if (lastPrevSampleStopMSecs[ix] != 0l) {
                                      // A new block counts as a gap when its start is at least
                                      // half a sample period from where the previous block should
                                      // have continued. At 50 sps the period is 20 ms: a previous
                                      // stop of 1,000,000 expects 1,001,020 minus 1,000 =
                                      // 1,000,020, so a start of 1,000,035 (off by 15, at least
                                      // 10) is counted. Overlaps count too, because of the
                                      // absolute value.
                                      if (lastPrevSampleStartMSecs[ix] != sampleStartTime) {
                                        long expectedStart = lastPrevSampleStopMSecs[ix] + (long)(1000/rate);
                                        long psiDiff = Math.abs(expectedStart - sampleStartTime); 
                                        if (psiDiff >= (long)(1000/rate)/2) {
                                          _ntGaps++;
                                        }
                                        
                                      } 
                                    }           
                                    lastPrevSampleStartMSecs[ix] = sampleStartTime;
                                    lastPrevSampleStopMSecs[ix] = sampleStopTime;
                                    lastPrevSampleNPoints[ix] = npoints;
                                    samplesToRead = npoints;
                                    // Read the block's samples
                                    int[] sFile = new int[samplesToRead];
                                    int pos;
                                    for (pos = 0; pos < samplesToRead; pos++) {
                                      if ((line=textFile.readLine()) != null) sFile[pos] = Misc.atoi(line);
                                      else {
                                        System.err.println("End of samples unexpectedly looking for " + chName);
                                        // A block shorter than its header count abandons the whole
                                        // collection, with null.
                                        return null;
                                      }
                                    }
                                    int addPos = pointNums[ix];
                                    long sampleTime2 = sampleStartTime;
                                    for (int xx = 0; xx < sFile.length; xx++) {
                                      if (sampleTime2 >= capStart) {
                                        // Samples older than the last one appended for this
                                        // channel are dropped, so overlapping blocks only add
                                        // newer data. The break keeps addPos within
                                        // totalToExtract, well inside the extra 100 slots of
                                        // pdata.
                                        if (sampleTime2 >= curLastTimeAdded[ix]) {
                                          pdata[ix][addPos++] = sFile[xx];
                                          curLastTimeAdded[ix] = sampleTime2;
                                          if (addPos >= totalToExtract) break;
                                        }
                                      }
                                      sampleTime2 += (long)(1000/rate);
                                    }
                                    pointNums[ix] = addPos;
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  } catch (IOException ioe) {
                  } finally { if (textFile != null) { try {textFile.close();} catch (IOException ioe) { } textFile = null;}}
                }
              }
              // Update the last time for this file and size
              _fileDetails.put(fName, new Q8ChamberFileDetails(latestBlockTime, fileSize, System.currentTimeMillis()));
              // Check if all the channel buffers are full
              boolean allFull = true;
              for (ix = 0; ix < chanArray.length; ix++) {
                if (pointNums[ix] < totalToExtract) {allFull = false; break;}
              }
              // Completion is checked after each converted file, so data is returned as soon as
              // every channel holds totalToExtract points, even if more files remain.
              if (allFull) {
                for (ix = 0; ix < chanArray.length; ix++) {
                  dArray[ix] = new DataSet(pdata[ix], totalToExtract);
                  // Find the peak values
                  int maxVal = -10000000;
                  int maxPos = 0;
                  int minVal = 10000000;
                  int minPos = 0;
                  for (int p = 0; p < totalToExtract; p++) {
                    int value = pdata[ix][p];
                    if (value > maxVal) {maxVal = value; maxPos = p;}
                    if (value < minVal) {minVal = value; minPos = p;}
                  }
                  System.out.println("Peaks: Ch" + (ix+1) + " " + capStart + " " + minPos + ":" + minVal + " " + maxPos + ":" + maxVal);
                }
                statusMsg("Got data");
                return dArray;
              }
            }
          }
        }
      }
      if (System.currentTimeMillis() > endTime) {
        statusMsg("Data timeout");
        System.out.println("* Data extraction timeout: " + unit);
        return null;
      }
      // Report progress using the shortest channel
      int minLen = Integer.MAX_VALUE;
      for (ix = 0; ix < chanArray.length; ix++) {
        if (pointNums[ix] < minLen) minLen = pointNums[ix];
      }
      statusMsg("Collecting " + minLen + "/" + totalToExtract);
      // Waits 30 s between passes over the data directory.
      for (ix = 0; ix < 30; ix++) Misc.sleep((long)1000);  
    }
 }
 }
