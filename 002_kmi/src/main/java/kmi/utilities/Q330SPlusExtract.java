package kmi.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Extract Q330 data from images of Baler thumb drives.
 * <P>
 * The extracted data is written as hourly MiniSEED files into the unit
 * directories of a Q330 data archive in Cimarron format. Station entries
 * and unit directories are created when missing.
 */
public class Q330SPlusExtract {

  Vector _inputDirs;
  String _outputDir;
  String _unitId = null;
  int _overLap = 0;
  long _processStarted;

  static final int INPUT_MASK = 0x1;
  int input_mask = 0;
  String inputDirs[] = { "data" };

  static final int OUTPUT_MASK = 0x3;
  int output_mask = 0;
  String outputDirs[] = { "programs", "units" };

  Hashtable _hours = new Hashtable();
  Hashtable _gaps = new Hashtable();

  /*
   * Last Steim1 value written for each channel, keyed by station, network,
   * channel and location, so the compression continues across appended records.
   */
  Parameters _continuousHistory = new Parameters();

  static final int MAX_SPS = 1;
  boolean _limitSPS = false;

  public Q330SPlusExtract(final String[] args) {

    _processStarted = System.currentTimeMillis();

    System.out.println("Q330SPlusExtract v1.1");

    System.out.println("Selecting input directory...");

    /*
     * Read the config file for the previously used directories
     */
    final ConfigFile config = new ConfigFile(System.getProperty("user.home") + File.separatorChar
        + "Q330SPlusExtract.ini");

    String startLook = null;
    String startOutLook = null;

    try {
      config.read();
      startLook = config.getValue("InputDir", System.getProperty("user.home"));
      startOutLook = config.getValue("OutputDir", System.getProperty("user.home"));
    }
    catch (final IOException ioe) {
      config.setValue("InputDir", System.getProperty("user.home"));
      config.setValue("OutputDir", System.getProperty("user.home"));
      startLook = System.getProperty("user.home");
      startOutLook = System.getProperty("user.home");
    }

    /*
     * Asking for the user to select an input directory
     */
    _inputDirs = new Vector();
    // Asks again until the chooser is cancelled, and each approved directory is checked and
    // queued. Cancelling the first dialog leaves the list empty and exits below.
    for (;;) {
      final JFileChooser chooser = new JFileChooser(startLook);
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle("Directory containing input data");
      int returnVal = chooser.showOpenDialog(null);
      if (returnVal != JFileChooser.APPROVE_OPTION) {
        break;
      }
      startLook = chooser.getSelectedFile().getAbsolutePath();
      if (!startLook.endsWith(File.separator)) {
        startLook += File.separator;
      }

      /*
       * Check for the input subdirectories
       */
      final String[] files = new File(startLook).list();
      // One bit per entry of inputDirs, cleared when that subdirectory is found,
      // case-insensitively. INPUT_MASK and OUTPUT_MASK must have as many bits as their name arrays
      // have entries.
      input_mask = INPUT_MASK;
      for (int i = 0; i < files.length; i++) {
        final String filename = files[i];
        if (new File(startLook + filename).isDirectory()) {
          for (int j = 0; j < inputDirs.length; j++) {
            if (filename.equalsIgnoreCase(inputDirs[j])) {
              input_mask = input_mask & (~(0x1 << j));
              break;
            }
          }
        }
      }
      if (input_mask != 0) {
        String msg = "";
        for (int i = 0; i < inputDirs.length; i++) {
          if ((input_mask & (0x1 << i)) != 0) {
            if (msg.length() != 0) {
              msg = msg + ", ";
            }
            msg = msg + inputDirs[i];
          }
        }
        GUI.error("Input directory is missing the subdirectories " + msg);
        displayHelp();
        System.exit(1);
      }

      /*
       * Add this directory to the list and write the path to the config file
       */
      _inputDirs.add(startLook);
      config.setValue("InputDir", startLook);

      /*
       * Find out the Q330 S/N. All data in this directory
       * must come from this unit.
       */
      _unitId = null;
      // This pass only checks that the directory holds one unit. The files are counted again when
      // the directory is processed.
      final String dataFolder = startLook + "data" + File.separator;
      final String[] fileNames = new File(dataFolder).list();

      for (int i = 0; i < fileNames.length; i++) {
        final String fileName = fileNames[i];

        /*
         * Data file names have three '-' separated parts starting with "QT",
         * the second part is the unit S/N.
         */
        if (fileName.startsWith("QT-")) {
          final StringTokenizer str = new StringTokenizer(fileName, "-");
          // Names with any other number of parts are ignored and not counted.
          if (str.countTokens() == 3) {

            /*
             * Skip the "QT" prefix
             */
            str.nextToken();

            /*
             * Get the unit S/N
             */
            final String sn = str.nextToken();
            if (_unitId == null) {
              _unitId = sn;
            }
            else {
              if (!_unitId.equals(sn)) {
                GUI.error("Data directory contains data files for unit " + _unitId + " and " + sn + " - can only contain one");
                displayHelp();
                System.exit(1);
              }
            }
          }
        }
      }
    }
    if (_inputDirs.size() <= 0) {
      displayHelp();
      System.exit(1);
    }

    /*
     * Get an output directory for this program to write the files into.
     */
    System.out.println("Selecting output directory...");
    _outputDir = startOutLook;
    // The directory from the config file is offered first. Declining opens a chooser, and
    // cancelling that exits.
    if (!GUI.getYesNo(_outputDir, "Is this the proper archival directory?")) {
      final JFileChooser chooser = new JFileChooser(_outputDir);
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle("Directory to get output data");
      int returnVal = chooser.showOpenDialog(null);
      if (returnVal != JFileChooser.APPROVE_OPTION) {
        displayHelp();
        System.exit(1);
      }
      _outputDir = chooser.getSelectedFile().getAbsolutePath();
    }
    if (!_outputDir.endsWith(File.separator)) {
      _outputDir += File.separator;
    }

    /*
     * Check for output file subdirectories
     */
    final String[] files = new File(_outputDir).list();
    output_mask = OUTPUT_MASK;
    for (int i = 0; i < files.length; i++) {
      final String filename = files[i];
      if (new File(_outputDir + filename).isDirectory()) {
        for (int j = 0; j < outputDirs.length; j++) {
          if (filename.equalsIgnoreCase(outputDirs[j])) {
            output_mask = output_mask & (~(0x1 << j));
            break;
          }
        }
      }
    }
    if (output_mask != 0) {
      String msg = "";
      for (int i = 0; i < outputDirs.length; i++) {
        if ((output_mask & (0x1 << i)) != 0) {
          if (msg.length() != 0) {
            msg = msg + ", ";
          }
          msg = msg + outputDirs[i];
        }
      }
      GUI.error("Output directory is missing the subdirectories " + msg);
      displayHelp();
      System.exit(1);
    }
    config.setValue("OutputDir", _outputDir);

    /*
     * Ask if we should limit sample rate to 1sps
     */
    if (GUI.getYesNo("Limit to 1sps?", "Limit extracted sample rates?")) {
      _limitSPS = true;
    }

    /*
     * Loop for each input directory
     */
    for (int j = 0; j < _inputDirs.size(); j++) {

      /*
       * Adjusting the information to be able to deal with this input directory
       */
      final String inputDir = (String) _inputDirs.get(j);
      // Per-directory state is reset so hours, gaps and compression history never carry over
      // between drives.
      _overLap = 0;
      _hours = new Hashtable();
      _gaps = new Hashtable();
      _continuousHistory = new Parameters();

      /*
       * Find out the Q330 S/N. All data in this directory
       * must come from this unit.
       */
      _unitId = null;
      String dataFolder = inputDir + "data" + File.separator;
      int fileCount = 0;
      final String[] fileNames = new File(dataFolder).list();

      /*
       * Count the data files for this unit and record the Q330 S/N
       */
      for (int i = 0; i < fileNames.length; i++) {
        final String fileName = fileNames[i];

        /*
         * Data file names have three '-' separated parts starting with "QT",
         * the second part is the unit S/N.
         */
        if (fileName.startsWith("QT-")) {
          final StringTokenizer str = new StringTokenizer(fileName, "-");
          if (str.countTokens() == 3) {

            /*
             * Skip the "QT" prefix
             */
            str.nextToken();

            /*
             * Get the unit S/N
             */
            final String sn = str.nextToken();
            if (_unitId == null) {
              _unitId = sn;
            }
            else {
              if (!_unitId.equals(sn)) {
                GUI.error("Data directory contains data files for unit " + _unitId + " and " + sn + " - can only contain one");
                displayHelp();
                System.exit(1);
              }
            }
            fileCount++;
          }
        }
      }
      if (_unitId == null) {
        System.out.println("No data files found in " + dataFolder);
        continue;
      }
      System.out.println("Unit " + _unitId + " found, " + fileCount + " files");

      /*
       * Do we have an entry for this unit in stations.ini
       */
      boolean foundEntry = false;
      String programsFolder = _outputDir + "Programs" + File.separator;
      try {
        final BufferedReader in = new BufferedReader(new FileReader(programsFolder + "stations.ini"));
        String line;
        while ((line = in.readLine()) != null) {
          line = line.trim();
          // Any line containing the unit id as a substring counts as an entry, including longer
          // ids or paths that contain it.
          if (line.indexOf(_unitId) >= 0) {
            foundEntry = true;
            break;
          }
        }
        in.close();
      }
      catch (final IOException ioE) {
        System.err.println("** Problem reading " + programsFolder + "stations.ini: " + ioE.toString());
        System.exit(1);
      }

      /*
       * If there is no entry for this unit, write an entry
       */
      if (!foundEntry) {
        System.out.println("Adding " + _unitId + " to stations.ini");
        try {
          final BufferedWriter stationOut = new BufferedWriter(new FileWriter(programsFolder + "stations.ini", true));
          if (stationOut != null) {
            stationOut.newLine();
            stationOut.write("[" + _unitId + "]");
            stationOut.newLine();
            stationOut.write("desc=");
            stationOut.newLine();
            // The dir entry uses backslashes whatever the platform's separator.
            stationOut.write("dir=" + _outputDir + "Units\\" + _unitId + "\\");
            stationOut.newLine();
            stationOut.write("source=q330");
            stationOut.newLine();
          }
          stationOut.close();
        }
        catch (final IOException ioE) {
          System.err.println("** Problem updating " + programsFolder + "stations.ini: " + ioE.toString());
          System.exit(1);
        }
      } // updating stations.ini

      /*
       * Make sure the unit folder is in place
       */
      String unitFolder = _outputDir + "Units" + File.separator + _unitId;
      if (!new File(unitFolder).exists()) {
        System.out.println("Creating unit directory");
        new File(unitFolder).mkdirs();
      }

      /*
       * Make sure the 'data' folder for the station is in place
       */
      String dataDir = unitFolder + File.separator + "data";
      if (!new File(dataDir).exists()) {
        System.out.println("Creating unit's data directory");
        new File(dataDir).mkdirs();
      }

      /*
       * Make sure that there is a station.ini for this unit
       */
      String stationIni = unitFolder + File.separator + "station.ini";
      if (!new File(stationIni).exists()) {
        System.out.println("Creating unit station.ini");
        try {
          BufferedReader in = new BufferedReader(new FileReader(_outputDir + "model_station.ini"));
          BufferedWriter out = new BufferedWriter(new FileWriter(stationIni, false));
          String line;
          while ((line = in.readLine()) != null) {
            line = line.trim();
            // Every XXXX in the model file becomes the unit id, and lines are written trimmed.
            if (line.indexOf("XXXX") >= 0) {
              line = strReplace(line, "XXXX", _unitId);
            }
            out.write(line);
            out.newLine();
          }
          in.close();
          out.close();
        }
        catch (final IOException ioE) {
          System.err.println("** Problem creating " + stationIni + ": " + ioE.toString());
          System.exit(1);
        }
      }

      /*
       * Build the sorted array of filenames to process, so the records are
       * added to the MiniSEED archive in order.
       */
      System.out.println("Sorting input file names");
      final String orderedFileNames[] = new String[fileCount];
      final String[] fileNames2 = new File(dataFolder).list();
      int fileIx = 0;
      for (int i = 0; i < fileNames2.length; i++) {
        final String fileName = fileNames2[i];
        if (fileName.startsWith("QT-") && new StringTokenizer(fileName, "-").countTokens() == 3) {
          orderedFileNames[fileIx] = fileName;
          fileIx++;
        }
      }
      boolean swapped = true;
      while (swapped) {
        swapped = false;
        // Bubble sort by String.compareTo, which is case-sensitive. Passes repeat until none
        // swaps.
        for (int i = 0; i < (fileCount - 1); i++) {
          if (orderedFileNames[i].compareTo(orderedFileNames[i + 1]) > 0) {
            final String tmp = orderedFileNames[i];
            orderedFileNames[i] = orderedFileNames[i + 1];
            orderedFileNames[i + 1] = tmp;
            swapped = true;
          }
        }
      }

      /*
       * Process the MiniSEED records of all data files in order.
       * 
       * Notes:
       * - Samples from all input files are accumulated into hour
       * long archive files.
       * 
       * - When limiting to 1sps, records with a higher sample rate are skipped.
       * 
       * - Gaps in data streams are counted and the time of the last
       * gap is recorded.
       */
      for (int i = 0; i < fileCount; i++) {
        final String inputFileFull = dataFolder + orderedFileNames[i];
        // Integer percent, e.g. file index 3 of 8 shows 37%.
        System.out.print("Processing " + ((i * 100) / fileCount) + "%   \r");

        /*
         * Input records are 4096 bytes long
         */
        final short mseedRecSize = (short) Math.pow(2, 12);

        /*
         * Buffer for one MiniSEED record
         */
        final byte[] msData = new byte[mseedRecSize];

        // The exponent 12 matches the 4096-byte input records.
        MiniSeedChannelHolder msChannelHolder = new MiniSeedChannelHolder(12);
        StringBuffer sbSeqNumber = new StringBuffer();

        /*
         * Read a MiniSEED record from the input stream
         */
        BufferedInputStream inMSEED = null;
        try {
          int mseedSize = 0;
          inMSEED = new BufferedInputStream(new FileInputStream(inputFileFull));
          final int dataSize = inMSEED.available();
          // Only whole records are read; a trailing part shorter than 4096 bytes is ignored.
          final int totalIn = dataSize / mseedRecSize;
          for (int mseedRecIx = 0; mseedRecIx < totalIn; mseedRecIx++) {

            /*
             * MSEED buf copy of data, and the seq number store
             */
            msChannelHolder = new MiniSeedChannelHolder(12);
            sbSeqNumber = new StringBuffer();

            /*
             * read the 1 MSEED records worth of data.
             */
            inMSEED.read(msData);

            /*
             * limit to 1sps?  If so, skip unreadable records and records above 1sps
             */
            if (_limitSPS) {
              boolean skipIt = false;
              // This first decode only screens the record. It is decoded again after preset before
              // its samples are used. A -1 result or a rate above 1 skips the record, and any
              // other result goes on to the full decode.
              switch (msChannelHolder.processRecord(0, msData, false, sbSeqNumber)) {
              case -1:
                skipIt = true;
                break;
              case 0:
              case 1:

                /*
                 * we want only 1 sample per second
                 */
                int lclSps = msChannelHolder.getSamplerate();
                if (lclSps > 1) {
                  skipIt = true;
                }

                break;
              }
              if (skipIt) {
                continue;
              }
            }

            /*
             * Preset and read the record again
             */
            msChannelHolder.preset(dataSize, sbSeqNumber);
            // Result 0 falls through to 1, so both are archived; any other result drops the
            // record.
            switch (msChannelHolder.processRecord(0, msData, true, sbSeqNumber)) {
            case 0:
              mseedSize = 1;
            case 1:
              processMSEEDRecord(msChannelHolder, msData);
              break;
            }

            /*
             * clean up the space before the next MSEED packet arrives.
             */
            if (msChannelHolder != null) {
              msChannelHolder.cleanupBeforeExit();
              msChannelHolder = null;
            }

          } // loop to read in records from the file of input mseed
          inMSEED.close();
          inMSEED = null;
        }
        catch (final IOException ieo) {
          System.err.println("** Problem reading " + inputFileFull + ": " + ieo.toString());
        }
        finally {
          if (inMSEED != null) {
            try {
              inMSEED.close();
            }
            catch (final IOException ioe) {
            }
          }
        }
        // After a read error the current holder is released here, because the loop's own cleanup
        // was skipped.
        if (msChannelHolder != null) {
          msChannelHolder.cleanupBeforeExit();
          msChannelHolder = null;
        }
        System.gc();

      } // loop over all files to process

      /*
       * Before we close out, we have to flush out all the current hours in
       * progess
       */
      System.out.println("Writing partial files...");
      // Open hours are written only after all files of this directory, so an hour spanning two
      // input files is still written once.
      final Enumeration e = _hours.keys();
      while (e.hasMoreElements()) {
        final String key = (String) e.nextElement();
        final Hour hour = (Hour) _hours.get(key);
        hour.flush();
        _hours.remove(key);
      }

      /*
       * print data gap statistics before exiting
       */
      if (_gaps.size() != 0) {
        System.out.println("Data gaps:");
        final Vector v = new Vector();
        final Enumeration en = _gaps.keys();
        while (en.hasMoreElements()) {
          final String key = (String) en.nextElement();
          final DataGap thisGap = (DataGap) _gaps.get(key);
          final GMTCalendar d = new GMTCalendar(thisGap._gapTime);
          v.add(key + " had " + thisGap._gapCount + " data gap(s). Last one at " + d.toUSAString());
          _gaps.remove(key);
        }
        final String output[] = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
          output[i] = (String) v.get(i);
        }
        // Sorting the text puts the lines in key order, station first.
        Arrays.sort(output);
        for (int i = 0; i < output.length; i++) {
          System.out.println(output[i]);
        }
      }
      else {
        System.out.println("No data gaps detected!");
      }

    } // looping for each input (drive) dir

    final long seconds = (System.currentTimeMillis() - _processStarted) / 1000L;
    // Example: 3725 seconds print as 01:02:05.
    final long hours = seconds / 3600;
    final long min = (seconds - (hours * 3600)) / 60;
    System.out.println("Elapsed time: " + Misc.ltoa(hours, 2) + ":" + Misc.ltoa(min, 2) + ":" + Misc.ltoa(seconds % 60, 2));

    System.exit(0);
  }

  /*
   * Put the samples of a decoded MiniSEED record into the hourly archive
   * files, counting data gaps.
   */
  boolean processMSEEDRecord(MiniSeedChannelHolder msChannelHolder, byte[] mseedData) {
    long fileLen = 0, gapTime = 0;

    /*
     * Setup strings for the info in the miniseed record
     */
    final String stnID = fill(msChannelHolder.getStationID());
    final String locID = fill(msChannelHolder.getLocationID());
    final String compID = fill(msChannelHolder.getChannelID());
    final String networkID = fill(msChannelHolder.getNetworkCode());

    final long startTime = msChannelHolder.getStartTimeMsec();
    // The key order is station, network, channel, location, the same order Hour builds _sncl, so
    // _hours, _gaps and _continuousHistory share keys.
    final String thisSncl = stnID + networkID + compID + locID;

    final int mseedSps = msChannelHolder.getScanCount();
    int sps = msChannelHolder.getSamplerate();
    // Integer milliseconds between samples, e.g. 40 sps gives 25 msec and 100 sps gives 10. For
    // SOH the -10 rate first yields -100, and below it is replaced by one sample per 10000 msec,
    // which matches the ten 1000 msec steps Hour.add takes for each SOH sample.
    long mseedSpsPeriodMsec = 1000 / sps;
    if (sps == -10) { // SOH has the sps set to a negative 10
      sps = 1;
      mseedSpsPeriodMsec = 10000;
    }
    final long mseedEnd = msChannelHolder.getStartTimeMsec() + ((long) mseedSps * mseedSpsPeriodMsec);

    /*
     * Single sample records of high sps streams are not put into the
     * MiniSEED archive
     */
    if ((mseedSps == 1) && (sps >= 500)) {
      return true;
    }

    /*
     * Get the current hourly record
     */
    Hour hour = (Hour) _hours.get(thisSncl);
    if (hour == null) {
      // The raw rate is passed so Hour can see -10 itself and mark the stream as SOH.
      hour = new Hour(msChannelHolder, startTime, msChannelHolder.getSamplerate());
      _hours.put(thisSncl, hour);
    }

    /*
     * Loop through and process each sample
     */
    long sampleTime = startTime;
    for (int sample = 0; sample < msChannelHolder.getScanCount(); sample++) {

      /*
       * Get the sample value
       */
      final int sv = msChannelHolder.getMData(sample);

      /*
       * Positive sample rates are put into the hourly archive files
       */
      if (sps >= 1) {

        // Each sample takes one of three paths. If it falls in this hour and on time, it is
        // appended. If it falls in this hour but off time, a gap is counted and a fresh Hour
        // starts at this sample. If it falls outside the hour, the old Hour is written and a fresh
        // one starts, and a gap is counted only if the time was also off.
        if (hour.sameHour(sampleTime)) {
          if (hour.contiguous(sampleTime)) {
            hour.add(sv);
          }
          else {
            DataGap dg = (DataGap) _gaps.get(thisSncl);
            if (dg == null) {
              dg = new DataGap();
              _gaps.put(thisSncl, dg);
            }
            dg.gap(sampleTime);
            hour.flush();
            _hours.remove(thisSncl);
            hour = new Hour(msChannelHolder, sampleTime, msChannelHolder.getSamplerate());
            _hours.put(thisSncl, hour);
            hour.add(sv);
          }
        }
        else {
          if (!hour.contiguous(sampleTime)) {
            DataGap dg = (DataGap) _gaps.get(thisSncl);
            if (dg == null) {
              dg = new DataGap();
              _gaps.put(thisSncl, dg);
            }
            dg.gap(sampleTime);
          }
          hour.flush();
          _hours.remove(thisSncl);
          hour = new Hour(msChannelHolder, sampleTime, msChannelHolder.getSamplerate());
          _hours.put(thisSncl, hour);
          hour.add(sv);
        }
      }
      // The clock advances for every sample, including those of non-positive rates that are not
      // stored, so the expected time stays in step with the record.
      sampleTime += mseedSpsPeriodMsec;
    }

    return true;
  }

  /*
   * Return a blank if the string is empty
   */
  String fill(String str) {
    // A blank keeps a place for an empty or null code in the concatenated channel keys.
    if (str == null || str.length() == 0) {
      return " ";
    }
    else {
      return str;
    }
  }

  /*
   * Replace a substring in a string with a different value
   */
  String strReplace(String searchHere, String replaceThis, String replaceWith) {
    int ix = 0;
    final int len = replaceThis.length();
    // Replaces every occurrence, searching again from the start after each replacement.
    while ((ix = searchHere.indexOf(replaceThis)) >= 0) {
      searchHere = searchHere.substring(0, ix) + replaceWith + searchHere.substring(ix + len);
    }
    return searchHere;
  }

  /**
   * Holds the samples of one channel for up to one hour and writes them
   * to the archive file for that hour.
   */
  private class Hour {

    MiniSeedChannelHolder _msch;
    long _startTime; // time of the first sample in msec since 1970
    long _hourEnds; // end of this hour in msec since 1970
    long _sPeriod; // msec between successive samples
    long _nextSample; // time in msec since 1970 we expect next sample
    int _sps; // number of samples per second for this channel
    int _samples[]; // the accumulated samples
    int _sampleIx; // next index into the sample array
    String _sncl;

    /*
     * if this is a SOH data stream (sample rate of -10), this variable is
     * set to true. Each SOH sample covers 10 seconds and is added 10
     * times at 1 sps.
     */
    boolean _isSOH;

    /*
     * record size exponent of the archive files (512 byte records)
     */
    final int DEFAULT_MSEED_EXP = 9;

    // maximum number of samples in the temporary data array
    final int MAX_ARRAY = 10000000;

    // the max number of samples held in the RAM array before it is spooled to disk
    final int RAMSAMPLES = 40000;

    /**
     * Hold the samples collected from the given start time up to the end
     * of that hour.
     * 
     * @param msch the data
     * @param start time in msec since 1970
     * @param sps signal sampling rate
     */
    public Hour(MiniSeedChannelHolder msch, long start, int sps) {
      _msch = msch;
      _startTime = start;
      // Round down to the whole hour and add one hour, e.g. a start of 5,400,000 msec gives 1 and
      // so an end of 7,200,000. A fresh Hour started after a gap still ends on the same hour
      // boundary.
      _hourEnds = _startTime / (1000 * 3600);
      _hourEnds = (_hourEnds * 3600 * 1000) + (3600 * 1000);
      _isSOH = false;
      if (sps == -10) {
        _sps = 1;
        _isSOH = true;
      }
      else {
        _sps = sps;
      }
      _sPeriod = 1000 / _sps;
      _nextSample = start;
      // Room for 4000 seconds at this rate, more than the 3600 an Hour can take since sameHour
      // stops at the boundary. For SOH _sps is 1, so the 4000 slots hold 400 SOH samples added ten
      // times each.
      _samples = new int[4000 * _sps]; // a little more than an hour of data
      _sampleIx = 0;
      _sncl = fill(_msch.getStationID()) + fill(_msch.getNetworkCode()) + fill(_msch.getChannelID()) + fill(_msch.getLocationID());
    }

    /**
     * Add a sample to this hour's record, updates the next expected time
     * stamp also.
     * 
     * @param sample
     */
    void add(int sample) {
      // Ten 1 sps copies advance _nextSample by 10 x 1000 = 10000 msec, the same step
      // processMSEEDRecord uses for SOH, so contiguous() keeps matching.
      if (_isSOH) { // if the sampling rate is 1/10th then add sample 10 times
        for (int i = 0; i < 10; i++) {
          _samples[_sampleIx++] = sample;
          _nextSample += _sPeriod;
        }
      }
      else {
        _samples[_sampleIx++] = sample;
        _nextSample += _sPeriod;
      }
    }

    /**
     * @param start time
     */
    boolean sameHour(long start) {
      // Half-open range: a sample at exactly _hourEnds belongs to the next Hour.
      if (start >= _startTime && start < _hourEnds) {
        return true;
      }
      return false;
    }

    /**
     * True if this time starts where the previous data ended.
     * 
     * @param time
     */
    boolean contiguous(long time) {
      // Exact match in msec. Any jitter, even 1 msec, counts as a gap and starts a new Hour.
      if (time == _nextSample) {
        return true;
      }
      return false;
    }

    /**
     * Write the samples to the file for this hour.
     */
    void flush() {

      /*
       * Create the file name to use for the current time.
       */
      String fileName = _msch.makeFileName((int) (_startTime / 1000), _msch.getStationID().getBytes(), _msch.getNetworkCode()
          .getBytes(), _msch.getLocationID().getBytes(), 0, _msch.getChannelID().getBytes(), false, true, true, 0, true);

      /*
       * And put it into the correct day based subdirectory
       */
      final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calendar.setTime(new Date(_startTime));
      // The day folder follows GMT, not local time, and is named D followed by a two-digit year,
      // month and day.
      final String subFolder = "Units" + Misc.FILESEP + _unitId + Misc.FILESEP + "Data" + Misc.FILESEP + "D"
          + Misc.itoa((calendar.get(Calendar.YEAR)) % 100, 2) + Misc.itoa(calendar.get(Calendar.MONTH) + 1, 2) + Misc.itoa(
          calendar.get(Calendar.DAY_OF_MONTH), 2);
      final String destinationDir = _outputDir + subFolder + Misc.FILESEP;
      new File(destinationDir).mkdirs();

      /*
       * If an archive file exists already, check that the new data does not
       * overlap its data. Overlapping or unreadable archives are not appended to.
       */
      boolean append = false;
      // The existing file is read first so that appended records never start well before data
      // already in it.
      if (new File(destinationDir + fileName).exists()) {

        final short mseedRecSize = (short) Math.pow(2, DEFAULT_MSEED_EXP);

        /*
         * Buffer for one MiniSEED record of the existing file
         */
        final byte[] msData = new byte[mseedRecSize];

        MiniSeedChannelHolder msChannelHolder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
        StringBuffer sbSeqNumber = new StringBuffer();

        /*
         * read the existing file to find the end time of its data
         */
        long mseedEnd, lastData = 0;
        boolean ok = true;
        BufferedInputStream inMSEED = null;
        try {

          /*
           * Open the file for read and get the record count
           */
          inMSEED = new BufferedInputStream(new FileInputStream(destinationDir + fileName));
          final int dataSize = inMSEED.available();
          // Existing archive records are 2^9 = 512 bytes, and a trailing partial record is not
          // read.
          final int totalIn = dataSize / mseedRecSize;

          /*
           * Read and process mseed records in sequence
           */
          for (int mseedRecIx = 0; mseedRecIx < totalIn; mseedRecIx++) {
            msChannelHolder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
            sbSeqNumber = new StringBuffer();

            /*
             * read an MSEED records worth of data.
             */
            inMSEED.read(msData);

            /*
             * Preset and decode the record
             */
            msChannelHolder.preset(dataSize, sbSeqNumber);
            // A -1 result stops the scan and, through ok, drops this hour. Results outside the
            // switch leave lastData unchanged.
            switch (msChannelHolder.processRecord(0, msData, false, sbSeqNumber)) {
            case -1:
              ok = false;
              break;
            case 0:
            case 1:
              final int mseedSps = msChannelHolder.getScanCount();
              int sps = msChannelHolder.getSamplerate();
              // An existing archive that holds a record with rate -10 is never appended to, and
              // this hour's samples are discarded.
              if (sps == -10) {
                _msch = null;
                _samples = null;
                return;
              }
              final long mseedSpsPeriodMsec = 1000 / sps;
              mseedEnd = msChannelHolder.getStartTimeMsec() + ((long) mseedSps * mseedSpsPeriodMsec);
              lastData = Math.max(lastData, mseedEnd);
              break;
            }

            /*
             * clean up the space before the next MSEED packet arrives.
             */
            if (msChannelHolder != null) {
              msChannelHolder.cleanupBeforeExit();
              msChannelHolder = null;
            }

            /*
             * Stop at an unreadable record
             */
            if (!ok) {
              break;
            }

          } // loop to read in records from the existing file
          inMSEED.close();
          inMSEED = null;
        }
        catch (final IOException ieo) {
          ok = false;
        }
        finally {
          if (inMSEED != null) {
            try {
              inMSEED.close();
            }
            catch (final IOException ioe) {
            }
          }
        }
        if (msChannelHolder != null) {
          msChannelHolder.cleanupBeforeExit();
          msChannelHolder = null;
        }

        /*
         * If we start more than 5 seconds before the end of the existing data,
         * or the file could not be read, don't write anything.
         */
        if (_startTime < (lastData - 5000)) {
          ok = false;
          _overLap++;
        }
        if (!ok) {
          _msch = null;
          _samples = null;
          return;
        }

        /*
         * Append the new data to the end of the existing archive file.
         */
        append = true;
      } // checks for an archive file existing already
      MiniSeedChannelHolder msch = new MiniSeedChannelHolder(_sampleIx, DEFAULT_MSEED_EXP, _sps);
      byte[] stationName = _msch.getStationID().getBytes();
      msch.setStationName(stationName);
      byte[] networkCode = _msch.getNetworkCode().getBytes();
      msch.setNetworkCode(networkCode);
      byte[] locationID = _msch.getLocationID().getBytes();
      msch.setLocationCode(locationID);

      /*
       * Copy the samples to the miniseed holder
       */
      int ix = 0;
      FileBasedTempDataArray dataSamplesS = null;
      try {
        // At most RAMSAMPLES (40000) samples stay in memory before spooling to disk, and MAX_ARRAY
        // bounds the total.
        dataSamplesS = new FileBasedTempDataArray("samples", RAMSAMPLES, MAX_ARRAY);
      }
      catch (final IOException exc) {
        System.err.println("* Can't create sample array: " + exc.toString());
      }

      final FileBasedTempDataArray channelDataRecords[] = new FileBasedTempDataArray[] {
          dataSamplesS, null, null
      };
      for (int i = 0; i < _sampleIx; i++) {
        // Only slot 0 of channelDataRecords is filled and used.
        channelDataRecords[ix].set(_samples[i], i);
        channelDataRecords[ix].setClock((byte) 100, i);
      }
      msch.loadData(channelDataRecords[ix]);
      ix++;
      byte[] channelName = _msch.getChannelID().getBytes();
      msch.setChannelName(channelName);
      // Whole seconds plus the msec remainder, e.g. 1,234,567 msec gives 1234 s and 567 msec.
      msch.setTime((int) (_startTime / 1000), (short) (_startTime % 1000));

      /*
       * Continue the Steim1 compression from the last value written for
       * this channel.
       */
      ix = 0;
      // Starts at 0 for a channel not yet written from this input directory. The value left by
      // compression is stored so the next flush of the same channel continues from it.
      final int lastValue = _continuousHistory.getInt(_sncl, 0);
      msch.setLastValue(lastValue);
      final boolean compressOk = false;
      int lastFrameCompressed = msch.compress_steim1(compressOk);
      final int lVal = msch.getLastValue();
      _continuousHistory.setValue(_sncl, lVal + "");

      /*
       * Write (or append) the compressed records to the archive file
       */
      DataOutputStream outMSEED = null;
      try {
        outMSEED = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(destinationDir
            + fileName, append)));
        FileBasedIntArray data = msch.getCompressedData();
        // writeInt writes 4 bytes, so a record length of 512 gives 128 ints per counted unit. Only
        // lastFrameCompressed units are written, even if the buffer holds more.
        int dataSize = msch.getDataRecLen() / 4 * lastFrameCompressed;
        for (int i = 0; i < dataSize; i++) {
          outMSEED.writeInt(data.get(i));
        }
        dataSamplesS.cleanup();
        dataSamplesS = null;
        msch.cleanup();
        msch = null;
        outMSEED.flush();
        outMSEED.close();
        outMSEED = null;
      }
      catch (final IOException exc) {
        System.err.println("* Can't write MiniSEED: " + exc.toString());
      }
      finally {
        if (outMSEED != null) {
          try {
            outMSEED.close();
          }
          catch (final IOException ioe) {
          }
        }
      }
      _msch = null;
      _samples = null;
    } // flush

  } // class Hour

  /**
   * Keep track of data gaps for each signal. 
   *
   */
  private class DataGap {

    long _gapTime = 0;
    int _gapCount = 0;

    /**
     * Count a gap and keep the latest gap time.
     * @param time
     */
    void gap(long time) {
      // Keeps the latest gap time even if gaps arrive out of order, and every call is counted.
      if (time > _gapTime) {
        _gapTime = time;
      }
      _gapCount++;
    }

  }

  /*
   * Writes the help message to the GUI
   */
  void displayHelp() {
    GUI.info("Selecting directories:\n\n" + "The input directory is the top level directory of an image of a Baler thumb drive. It can be the drive itself, or an image take of the drive.\n" + "The selected directory must contain the correct subdirectories needed for the Baler drive, such as the admin, cont, and data directories.\n"
        + "\nMultiple input directories or drives can be selected for processing.\n\n" + "The output directory is the top level directory of the Q330 data archive. The selected directory must contain the correct subdirectories\n" + "needed for the processing and storing the data in Cimarron format, such as the programs and units directories.");
  }

  public static void main(final String[] args) {

    new Q330SPlusExtract(args);

  }

}
