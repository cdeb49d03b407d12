/*
 * Turns a text file of whitespace-separated integer samples, one line per time step and one column
 * per channel, into either scaled ASCII values or MiniSEED files, driven by PebbleFilter.cfg in
 * the user's home directory and by Swing dialogs. The constructor does all of the work: it reads
 * the settings, builds a chain of FIR stages for each channel from a filter text file, then
 * streams the input through FilterAndPut and noiseFilter. FilterAndPut leaves each channel's
 * result in _outSamples, which the constructor reads once a line's last channel yields output. For
 * MiniSEED, samples are collected per hour and handed to writeMSEED, which places its files under
 * the directory built by modifiedDirectory.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.seismic.FIRFilterImpl;
import kmi.seismic.IIRFilterImpl;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

public class PebbleFilter {
  ConfigFile      _cfg;
  String          _baseDir;
  String          _cfgName;
  String          _inputFile;
  String          _outputFile;
  String          _staId;
  double          _voltageRange;
  int             _nChannels;
  String          _filterFile;
  /**
   * Starts as the input rate and is divided by each stage's decimation while the stages are built,
   * so it ends as the output rate used for timing and MiniSEED.
   */
  int             _sps;
  double          _filterScale;
  boolean         _outputGuarded;
  int             _stages;
  /**
   * Indexed [channel][stage]; every channel gets its own stage objects so filter state never mixes
   * between channels, and it stays null when no stages are configured.
   */
  FIRFilterImpl[][] _filters;
  int             _filterPreset;
  int[]           _inSamples;
  /**
   * Written by FilterAndPut when a channel's last stage produces a sample, and read by the
   * constructor right after.
   */
  int[]           _outSamples;
  boolean         _noiseFiltered;
  boolean         _miniSEED;
  IIRFilterImpl[] _ntFilter;

  private static final int DEFAULT_MSEED_EXP = 9;
  static final int RAMSAMPLES = 40000;

  // Noise filter coefficients
  double[] _ntCoefficients = {
    1.9916448784060770, -0.9916635779663920,   0.9958271139767020,
   -1.9916542279534040,  0.9958271139767020,   1.9938717712648210,
   -0.9938904917798936,  0.9969405657611787,  -1.9938811315223570,
    0.9969405657611787,  1.9977406687103210,  -0.9977594255469739,
    0.9988750235643237, -1.9977500471286470,   0.9988750235643237
  };


  public PebbleFilter(String[] args) {

    System.out.println("PebbleFilter v1.0");
    try {

      // Read config file
      _baseDir = System.getProperty("user.dir");
      _cfgName = System.getProperty("user.home") + File.separatorChar +
          "PebbleFilter.cfg";
      _cfg = new ConfigFile(_cfgName);
      // The file is read only when it exists; otherwise every getValue call below falls back to
      // its default.
      if (new File(_cfgName).exists()) _cfg.read();

      // Only ASCII or MSEED, in any letter case, is accepted; anything else ends the run before
      // any dialog opens.
      String outputFormat = _cfg.getValue("OutputFormat", "ASCII");
      if (outputFormat.equalsIgnoreCase("ASCII")) {
        GUI.info("Output format: ASCII");
        _miniSEED = false;
      }
      else if (outputFormat.equalsIgnoreCase("MSEED")) {
        GUI.info("Output format: MiniSEED");
        _miniSEED = true;
      }
      else {
        GUI.error("Invalid output format: "+outputFormat);
        return;
      }

      {
        // Set the input file
        _inputFile = _cfg.getValue("InputFile", "");
        JFileChooser srcChooser = new JFileChooser(_inputFile);
        srcChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        srcChooser.setSelectedFile(new File(_inputFile));
        srcChooser.setFileFilter(new ExtFileFilter(".txt"));
        srcChooser.setDialogTitle("Select a TXT file for data input");
        // Cancelling the dialog ends the run, and a ".txt" suffix is appended when the chosen name
        // lacks one.
        if (srcChooser.showOpenDialog(null) !=
            JFileChooser.APPROVE_OPTION) return;
        _inputFile = srcChooser.getSelectedFile().getPath();
        if (!_inputFile.endsWith(".txt")) _inputFile = _inputFile + ".txt";
        _cfg.setValue("InputFile", _inputFile);
      }

      // Not MiniSEED?
      if (!_miniSEED) {

        // Set the output file
        _outputFile = _cfg.getValue("OutputFile", "");
        JFileChooser dstChooser = new JFileChooser(_outputFile);
        dstChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        dstChooser.setSelectedFile(new File(_outputFile));
        dstChooser.setFileFilter(new ExtFileFilter(".asc"));
        dstChooser.setDialogTitle("Select a ASC file for data output");
        if (dstChooser.showSaveDialog(null) !=
            JFileChooser.APPROVE_OPTION) return;
        _outputFile = dstChooser.getSelectedFile().getPath();
        if (!_outputFile.endsWith(".asc")) _outputFile = _outputFile + ".asc";
        _cfg.setValue("OutputFile", _outputFile);

        File f = new File(_outputFile);
        // An existing output file is deleted only after the user agrees; declining ends the run.
        if (f.exists()) {
          if (!GUI.getYesNo("Delete " + _outputFile + "?", "Overwrite error!"))
            return;
          f.delete();
        }

      }
      else { // MiniSEED output goes to a directory

        // Set the output directory
        _outputFile = _cfg.getValue("OutputFile", ".");
        JFileChooser dstChooser = new JFileChooser(_outputFile);
        dstChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dstChooser.setDialogTitle("Select the unit directory");
        if (dstChooser.showOpenDialog(null) !=
            JFileChooser.APPROVE_OPTION) return;
        _outputFile = dstChooser.getSelectedFile().getAbsolutePath();
        // A trailing separator is appended because modifiedDirectory joins this path directly to
        // the station directory name.
        if (!_outputFile.endsWith(File.separator))
          _outputFile = _outputFile + File.separator;
        _cfg.setValue("OutputFile", _outputFile);
        System.out.println("Output directory: " + _outputFile);

        _staId = _cfg.getValue("StationId", "KMI");
        _staId = GUI.getString("Base station ID (ex PB01)", "Station ID", _staId);
        // A null from the dialog means it was cancelled.
        if (_staId == null) {
          return;
        }
        _cfg.setValue("StationId", _staId);
      }

      // The full-scale voltage is asked for only for ASCII, since MiniSEED stores unscaled counts.
      if (!_miniSEED) { // Get the full scale range
        String voltageRange = GUI.getString("Full Scale in V", "Full Scale",
            _cfg.getValue("VoltageRange", "20.0"));
        if (voltageRange == null) return;
        _voltageRange = Misc.atod(voltageRange);
        _cfg.setValue("VoltageRange", voltageRange);
      }

      // Get the number of channels
      _nChannels = _cfg.getInt("NChannels", 3);

      _noiseFiltered = _cfg.getBoolean("NoiseFilter", false);
      // One IIR filter per channel is always built, even when NoiseFilter is false, so noiseFilter
      // can index it safely.
      _ntFilter = new IIRFilterImpl[_nChannels];

      for (int i=0; i<_nChannels; i++) {
        _ntFilter[i] = new IIRFilterImpl(0);
        _ntFilter[i].setCoefficients(_ntCoefficients, 1);
      }

      // Set up the required filters
      _sps = _cfg.getInt("SPS", 100);

      // Get filters from the file
      _filterFile = _cfg.getValue("FilterFile", ".\\filter.txt");
      if (_filterFile == null) {
        System.err.println("DFSFrontEnd has no filter file defined!");
        return;
      }
      if (!(new File(_filterFile)).exists()) {
        System.err.println("DFSFrontEnd filter file does not exist: " +
            _filterFile);
        return;
      }

      // Get the filters to use
      int i = 0;
      while (_cfg.getValue("FiltSel"+(i + 1)) != null) i++;

      // Get the filter scale factor
      _filterScale = _cfg.getDouble("FiltScale", 1.0);

      _outputGuarded = _cfg.getBoolean("OutputGuarded", false);
      _filterPreset = _cfg.getInt("FilterPreset", 10000);

      // Copy selected filters information from the whole list
      _stages = i;
      if (_stages > 0) {
        _filters = new FIRFilterImpl[_nChannels][_stages];

        // For each filter stage
        for (i = 0; i < _stages; i++) {
          // Get the filter stage name
          String filterSel = _cfg.getValue("FiltSel"+(i + 1));

          // Get the decimation
          int dec = _cfg.getInt("FiltDec" + (i + 1), 1);

          // Find stage in filter file
          boolean copying = false;
          boolean found = false;
          String line = null;
          int idx = 0;
          double[] coeff = null;
          // The filter file is reread from its start for every stage; a TAPS= line must come
          // before the block it sizes, because that is where the coefficient array is allocated.
          BufferedReader cfgInput = new BufferedReader(new FileReader(_filterFile));
          while ((line = cfgInput.readLine()) != null) {
            if (!line.startsWith(";") && line.length() >= 1) {
              if (line.startsWith("INDEX=")) continue;
              if (line.startsWith("TAPS=")) {
                int taps = Misc.atoi(line.substring(5));
                coeff = new double[taps];
              }
              else if (line.startsWith("static fract32")) {
                // The match is a prefix test on the text after "static fract32 ", so the first
                // block whose name begins with the selected name is taken.
                if (line.substring(15).startsWith(filterSel)) {
                  copying = true;
                  found = true;
                  idx = 0;
                }
              }
              else if (line.startsWith("}")) {
                if (copying) {
                  // Create a filter for all data channels
                  for (int j=0; j<_nChannels; j++) {
                    _filters[j][i] = new FIRFilterImpl(0);
                    _filters[j][i].setCoefficients(coeff, dec);
                    _filters[j][i].setSPS(_sps);
                    _filters[j][i].reset();
                  }
                  // For example, 1000 SPS with stage decimations of 4 and then 5 gives 250 and
                  // then 50.
                  _sps /= dec;
                  break;
                }
              }
              else if (copying)
                coeff[idx++] = Misc.atof(line) / 2147483648.;
              else if (line.startsWith("SPS=") || line.startsWith("GDC="))
                ; else if (line.startsWith("GDAC=")) ;
            }
          }
          cfgInput.close();
          // A missing stage ends the run without processing any data.
          if (!found) {
            System.err.println("DFSFrontEnd: Filter stage not found: " +
                               filterSel);
            return;
          }

          cfgInput = null;
          line = null;
          coeff = null;

        }
      }

      if (!_miniSEED) {
        _inSamples  = new int[_nChannels];
        _outSamples = new int[_nChannels];

        // Open the input and output files
        BufferedReader rafInput = new BufferedReader(new FileReader(_inputFile));
        BufferedWriter rafOutput = new BufferedWriter(new FileWriter(_outputFile));

        // Read in all points and filter them
        String line = null;
        int nLines = 0;
        while ( (line = rafInput.readLine()) != null) {
          // Read in next set of channels
          StringTokenizer tok = new StringTokenizer(line);
          // A line with the wrong number of columns stops processing there, and everything written
          // so far is kept.
          if (tok.countTokens() != _nChannels) {
            System.err.println("Incorrect channel count: " + line);
            break;
          }

          boolean putOK = false;
          for (int k=0; k<_nChannels; k++) {
            _inSamples[k] = Misc.atoi(tok.nextToken());

            // On the first line only, each channel is fed its first sample _filterPreset times
            // (10000 by default) before the real one, and the outputs during that priming are
            // discarded.
            if (nLines == 0) {
              int preset = _filterPreset;
              for (i=0; i<preset; i++)
                FilterAndPut(k, _inSamples[k]);
            }

            // Filter and put into buffer
            putOK = FilterAndPut(k, _inSamples[k]);
          }

          // Passed all filters?
          if (putOK) {
            String s = "";
            for (int k=0; k<_nChannels; k++) {
              if (k != 0) s = s+" ";

              // Noise kill
              double s1 = noiseFilter(k, _outSamples[k]);
              // Dividing by 8388608 (2^23) maps a full-scale 24-bit count to _voltageRange volts;
              // with 20 V, a count of 4194304 gives 10.0.
              s1 = s1 * _voltageRange / 8388608;

              s = s + s1;
            }
            rafOutput.write(s);
            rafOutput.newLine();
          }

          nLines++;
        }

        // Close the files
        rafInput.close();
        rafOutput.close();
        line = null;
        rafInput = null;
        rafOutput = null;

        return;
      }

      System.out.println("Output SPS: " + _sps);

      // For MiniSEED output
      double nextTime = System.currentTimeMillis();
      double startTime = nextTime;
      double period = 1000.0 / _sps;

      // Output buffers in output period
      int[][] miniSEEDData = new int[_nChannels][3602 * _sps];
      int miniSEEDSamples = 0;

      {
        _inSamples = new int[_nChannels];
        _outSamples = new int[_nChannels];

        // Open the input file
        BufferedReader rafInput = new BufferedReader(new FileReader(_inputFile));
        String line = null;
        int nLines = 0;

        while ( (line = rafInput.readLine()) != null) {
          // Read in next set of channels
          StringTokenizer tok = new StringTokenizer(line);
          if (tok.countTokens() != _nChannels) {
            System.err.println("Incorrect channel count: " + line);
            break;
          }

          boolean putOK = false;
          for (int k=0; k<_nChannels; k++) {
            _inSamples[k] = Misc.atoi(tok.nextToken());

            if (nLines == 0) {
              int preset = _filterPreset;
              for (i=0; i<preset; i++)
                FilterAndPut(k, _inSamples[k]);
            }

            // Filter and put into buffer
            putOK = FilterAndPut(k, _inSamples[k]);
          }

          // Passed all filters?
          if (putOK) {

            // Time within the current hour in milliseconds
            long currentHour = (long)(nextTime / (1000 * 60 * 60));
            // A remainder within the hour smaller than one period marks the first sample of a new
            // hour; at 20 ms, a time 10 ms past the hour flushes the block and starts a new one at
            // that time.
            double totalPeriod = nextTime - currentHour * 1000 * 60 * 60;
            if (totalPeriod < period) {
              // new hour: write what was accumulated
              writeMSEED(miniSEEDData, miniSEEDSamples, startTime);
              startTime = nextTime;
              miniSEEDSamples = 0;
            }

            for (int k=0; k<_nChannels; k++) {
              double chValue = noiseFilter(k, _outSamples[k]);
              // MiniSEED receives the noise-filtered counts without voltage scaling.
              miniSEEDData[k][miniSEEDSamples] = (int)Math.round(chValue);
            }

            // Advance the filter time
            nextTime += period;
            miniSEEDSamples++;
          }

          nLines++;
        }

        // Close input file
        rafInput.close();
        line = null;
        rafInput = null;

        // The last, partial hour is written when the input ends.
        writeMSEED(miniSEEDData, miniSEEDSamples, startTime);
        return;
      }
    }
    catch (IOException e) {
      // Only IOException is caught here, and it just ends the run after printing its message.
      System.err.println("Error: " + e.toString());
    }
  }

  /**
   * Writes one MiniSEED file per channel, named C1, C2 and so on, from the first miniSEEDSamples
   * values of each row, and does nothing when there are no samples.
   */
  protected void writeMSEED(int[][]miniSEEDData, int miniSEEDSamples, double startTime) {
    if (miniSEEDSamples > 0) {
    // For seperate channel, create MiniSEED files
      for (int ch = 0; ch < _nChannels; ch++) {
        FileBasedTempDataArray inputBuffer = null;
        MiniSeedChannelHolder msChannel = null;
        try {
          // Determine channel name
          String chName = "C" + (ch + 1);

          inputBuffer = new FileBasedTempDataArray("samples", RAMSAMPLES,
                                                   miniSEEDSamples);
          msChannel = new MiniSeedChannelHolder(miniSEEDSamples,
                                                DEFAULT_MSEED_EXP, _sps);

          // Copy the samples into the input buffer
          int nsamples = miniSEEDSamples;
          for (int blocks = 0; blocks < nsamples; blocks++) {
            inputBuffer.set(miniSEEDData[ch][blocks], blocks);
            inputBuffer.setClock((byte) 0x64, blocks);
          }
          msChannel.setStationName(_staId.getBytes());
          // The network code is fixed to "XX" and the location code is empty, both here and in the
          // file name below.
          msChannel.setNetworkCode("XX".getBytes());
          msChannel.setLocationCode("".getBytes());
          msChannel.setChannelName(chName.getBytes());
          msChannel.loadData(inputBuffer);
          // startTime is split into whole seconds and a millisecond remainder; 1500.7 ms truncates
          // to 1500, giving 1 s and 500 ms.
          long t = (long) startTime;
          int offsetMilliSec = (int) (t % 1000);
          t -= offsetMilliSec;
          msChannel.setTime( (int) (t / 1000L), (short) offsetMilliSec);
          // Steim1 compression returns a record count, and the number of ints to write is that
          // count times the record length divided by four bytes per int.
          int nRecords = msChannel.compress_steim1(false);

          long millisecs = (t);
          String msfilename = msChannel.makeFileName( (int) (millisecs / 1000),
              _staId.getBytes(), // station
              "XX".getBytes(), // network
              "".getBytes(), // location code
              ch + 1,
              chName.getBytes(), // channel
              false,
              true,
              true,
              0,
              false);

          // Modify output directory name
          String msdirectory = modifiedDirectory(_outputFile, millisecs, _staId +
                                                 "_1");
          File staDir = new File(msdirectory);
          if (!staDir.isDirectory()) staDir.mkdirs();
          boolean appendFlag = false;
          File tmpFile = new File(msdirectory + msfilename);
          // When a file of the same name already exists, the new records are appended to it rather
          // than replacing it.
          if (tmpFile.exists()) appendFlag = true;

          DataOutputStream outputStream = null;

          outputStream = new DataOutputStream(
              new BufferedOutputStream(
                  new FileOutputStream( (msdirectory + msfilename),
                                       appendFlag)
              ));
          System.out.println(" Creating: " + msdirectory + msfilename);

          FileBasedIntArray outputBuffer = msChannel.getCompressedData();
          int n = (msChannel.getDataRecLen() / 4) * nRecords;

          // The finally blocks make sure the compressed buffer is cleaned up and the stream is
          // flushed and closed even if a write fails.
          try {
            for (int l = 0; l < n; l++) {
              outputStream.writeInt(outputBuffer.get(l));
            }
          }
          finally {
            outputBuffer.cleanup();
            try {
              outputStream.flush();
            }
            finally {
              outputStream.close();
            }
          }

        }
        // try
        catch (IOException e) {
          System.err.println("Error: " + e.toString());
        }

        // The per-channel temporary buffers are released after each channel, whether or not
        // writing succeeded.
        msChannel.cleanup();
        inputBuffer.cleanup();
      }
    }

  }

  /**
   * Modify the output directory according to date and station.
   * @param definedOutputPartition String: the base output directory
   * @param millisecs long: the current time in the milliseconds
   * @param definedOutputStation String: the station directory name
   * @return String: the MiniSEED file's output directory, like
   * &lt;partition&gt;KMI_1/Data/Dyymmdd/
   */
  public String modifiedDirectory(String definedOutputPartition,
                                  long millisecs, String definedOutputStation) {
    String modifiedOutputDirectory;
    // The calendar uses GMT, so the date folder follows the UTC day of millisecs, not the local
    // day.
    Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    gc.setTime(new Date(millisecs));

    // Two-digit year, month (Calendar months start at 0, hence the +1) and day make up the folder
    // name.
    String monthFolder = Misc.itoa( (gc.get(Calendar.YEAR) % 100), 2) +
                          Misc.itoa( (gc.get(Calendar.MONTH) + 1), 2) +
                          Misc.itoa( (gc.get(Calendar.DATE)), 2);

    // The Data output directory is named like Dyymmdd
    monthFolder = "D" + monthFolder;
    modifiedOutputDirectory = definedOutputStation + Misc.FILESEP +
        "Data" + Misc.FILESEP + monthFolder;

    // The result is the partition, then station/Data/D followed by the date, then a trailing
    // separator, ready for a file name to be appended.
    modifiedOutputDirectory = definedOutputPartition + modifiedOutputDirectory +
        Misc.FILESEP;
    monthFolder = null;

    return modifiedOutputDirectory;
  }

  /**
   * When noise filtering is on, the sample goes through that channel's own IIR filter and its
   * filtered value is returned; otherwise the input is returned unchanged.
   */
  protected int noiseFilter(int channel, int inSample) {
    if (_noiseFiltered) {
      _ntFilter[channel].filter(inSample);
      inSample = _ntFilter[channel].filtered();
    }
    return inSample;
  }

  /** Filter a sample and add to the output buffers. */
  protected boolean FilterAndPut(int channel, int inSample) {
    // Filter and put into output buffer
    int outSample = (int) Math.round((inSample * 64 * _filterScale));

    // Filter
    for(int i=0; i<_stages; i++) {
      FIRFilterImpl filter = _filters[channel][i];
      // A stage that returns false has no output yet because of its decimation, so nothing is
      // produced for this input.
      if (filter.filter(outSample)) {
        outSample = filter.filtered();
      }
      else
        return false;

      // If all filter stages complete, we have an output sample
      if(i == (_stages - 1)) {
        // When output is guarded, the value is clipped with Misc.sampleClip at 0x7FFFFF instead of
        // being rounded down; otherwise it is divided by 64 with halves rounded away from zero:
        // 100 gives (100+32)>>6 = 2 and -96 gives -((32+96)>>6) = -2.
        if (_outputGuarded)
          outSample = Misc.sampleClip(outSample, 0x7FFFFF);
        else if (outSample >= 0)          // Round
          outSample = (outSample + 32) >> 6;
        else
          outSample = -((32 - outSample) >> 6);

        _outSamples[channel] = outSample;
        return true;
      }
    }

    // With no stages, every input yields an output sample with the same scaling and rounding.
    if (_stages == 0) {
      if (_outputGuarded)
        outSample = Misc.sampleClip(outSample, 0x7FFFFF);
      else if (outSample >= 0)          // Round
        outSample = (outSample + 32) >> 6;
      else
        outSample = -((32 - outSample) >> 6);

      _outSamples[channel] = outSample;
      return true;
    }

    return false;
  }


  /**
   * All the work runs inside the constructor; args are passed in but never read.
   */
  public static void main(String[] args) {
    PebbleFilter pebbleFilter = new PebbleFilter(args);
  }
}
