package kmi.utilities;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/**
 * <p> This program is used to combine two EVT files from the same instrument
 * into a single file when the two events overlap due to being close together
 * in time, such that the end of the first file lies in the pre-event data of
 * the second file.
 * 
 * This program loads both files, compares them to be sure they are from the
 * same instrument, orders them by start time and determines the combined end
 * time. The output file holds all of the first file followed by the part of
 * the second file that comes after the end of the first file.
 */
public class K2Overlap
{
  /**
   * _cfg remembers the last used directory between runs. _evt1 always ends up as the earlier file,
   * and _data3 holds the combined samples.
   */
  ConfigFile    _cfg       = null;
  String        _filePath  = null;
  
  GenericEvent  _evt1      = null;         // files being combined
  GenericEvent  _evt2      = null;         //
  int           _sps;
  long          _samplePeriod;
  long          _endTime1;
  long          _endTime2;
  
  double [][]   _data1     = null;
  double [][]   _data2     = null;
  double [][]   _data3     = null;
    
  public K2Overlap()
  {
    GUI.info("K2Combine v1.0\n\nThis program is used to combine two files from\nthe same instrument that overlap in time due\nto closely spaced events such that the end\nof the first file is in the pre-event of the\nsecond file.\n\nThe two files MUST be from the same\ninstrument and the output file cannot exist.");
    
    // A missing or unreadable config file is ignored, and the home directory is used instead.
    _cfg = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"K2Combine.cfg");
    try
    {
      _cfg.read();
    }
    catch (IOException io)
    {
    }
    
    _filePath = _cfg.getValue("PATH",System.getProperty("user.home"));

    // Load event file
    JFileChooser chooser = new JFileChooser(_filePath);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle("Open the first EVT file");
    ExtFileFilter filter = new ExtFileFilter(".evt");
    chooser.setFileFilter(filter);
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
    {
      return;                 // File Open was aborted
    }
    String file1 = chooser.getSelectedFile().getPath();
    _filePath = chooser.getSelectedFile().getParent();  // save current directory
    
    JFileChooser chooser2 = new JFileChooser(_filePath);    // open 2nd file at 1st dir's location
    chooser2.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser2.setDialogTitle("Open the second EVT file");
    chooser2.setFileFilter(filter);
    if (chooser2.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
    {
      return;                 // File Open was aborted
    }
    String file2 = chooser2.getSelectedFile().getPath();
    _filePath = chooser2.getSelectedFile().getParent();  // save another current directory
      
    _cfg.setValue("PATH",_filePath);  // save for next run
      
    // Open and read the EVT files
    
    try
    {
      // error() calls System.exit, so the code that follows never runs with a file that failed to
      // load.
      _evt1 = new GenericEvent();
      if (!_evt1.loadFromFile(file1))
      {
        error("Can't read "+file1);
      }
    }
    catch (IOException io)
    {
      error("Can't read "+file1);
    }
    
    try
    {
      _evt2 = new GenericEvent();
      if (!_evt2.loadFromFile(file2))
      {
        error("Can't read "+file2);
      }
    }
    catch (IOException io)
    {
      error("Can't read "+file2);
    }
    
    // Check to make sure files are for same instrument
    if (  (_evt1.getSampleRate()   != _evt2.getSampleRate())    // files not same sample rate
       || (_evt1.getStationID().equals(_evt2.getStationID()) == false)     // files not same station ID
       || (_evt1.getSerialNumber() != _evt2.getSerialNumber())  // files not same serial numbers
       || (_evt1.getUsedChannels() != _evt2.getUsedChannels())  // files not same channel count
       || (_evt1.getInstalledChan() != _evt2.getInstalledChan()) // files not same installed chan count
       )
    {  
      // All five header values must match, because the combined file reuses the header of the
      // earlier file.
      error("The two files are not for the same instrument");
    }

    // See if the files are in the correct order
    if (_evt1.getStartTime() > _evt2.getStartTime())
    {
      // Ordering by start time makes _evt1 the earlier file for all later arithmetic.
      GenericEvent temp = _evt1;     // they are in wrong order. Swap them.
      _evt1 = _evt2;
      _evt2 = temp;
      String tempFile = file1;       // and the file names, so each event reads its own samples
      file1 = file2;
      file2 = tempFile;
    }
    
    // Make sure the two files don't start at the same time
    if (_evt1.getStartTime() == _evt2.getStartTime())
    {
      // Equal start times would leave no clear first file.
      error("The two files start at the same time");
    }

    // OK all set. get overlap time that we want to save when combined
    
    // Get the samplerate and begin and end time of the two files
    _sps = _evt1.getSampleRate();
    // Milliseconds per sample are kept as an integer. 200 sps gives 5, while 128 sps gives 7
    // instead of 7.8125. A rate of 0 throws ArithmeticException.
    _samplePeriod = 1000/_sps;
    
    // Example: a start of 10000 ms plus 1000 scans at 5 ms gives an end of 15000 ms.
    _endTime1 = _evt1.getStartTime()+((long)_evt1.getScanCount()*1000/_sps);
    _endTime2 = _evt2.getStartTime()+((long)_evt2.getScanCount()*1000/_sps);
    
    // The files must overlap: the first has to end after the second starts.
    if (_endTime1 <= _evt2.getStartTime())
    {
      error("1st file ends before 2nd begins");
    }
    // The second file must reach past the first, or there would be nothing to add.
    if (_endTime1 >= _endTime2)
    {
      error("1st file ends after 2nd also ends");
    }

    // Read the time series data
    
    int chans1 = _evt1.getUsedChannels();
    int scans1 = _evt1.getScanCount();
    int chans2 = _evt2.getUsedChannels();
    int scans2 = _evt2.getScanCount();

    try
    {
      // file 1
      _data1 = new double[chans1][scans1];
      
      StringBuffer errorMessage = new StringBuffer();
      if (_evt1.readTimeSeriesFromFile(file1,errorMessage))
      {
        for (int ch=0; ch<chans1; ch++)
        {
          for (int i=0; i<scans1; i++)
          {
            _data1[ch][i] = _evt1.getEvtData(ch,i);
          }
        }
      }
      else
      {
        error(errorMessage.toString());
      }
      
      // file 2
      _data2 = new double[chans2][scans2];

      StringBuffer errorMessage2 = new StringBuffer();
      if (_evt2.readTimeSeriesFromFile(file2,errorMessage2))
      {
        for (int ch=0; ch<chans2; ch++)
        {
          for (int i=0; i<scans2; i++)
          {
            _data2[ch][i] = _evt2.getEvtData(ch,i);
          }
        }
      }
      else
      {
        error(errorMessage2.toString());
      }
    }
    catch (IOException io)
    {
      error("Problems reading EVT file data");
    }
    
    
    // First sample of file 2 that lies past the end of file 1. For example, (15000 - 12000) * 200 / 1000 =
    // 600.
    int start2 = (int) ((_endTime1 - _evt2.getStartTime())*_sps/1000);
    
    // Total span from the first start to the second end, measured in samples.
    int scans3 = scans1 + (scans2 - start2);
    
    // Have time series data, combine it
    _data3 = new double[chans1][scans3];
    for (int ch=0; ch<chans1; ch++)
    {
      for (int i=0; i<scans1; i++)
      {
        _data3[ch][i] = _evt1.getEvtData(ch,i);
      }
      
      // Samples from file 2 continue directly after the last sample of file 1.
      int idx=scans1;
      for (int i=start2; i<scans2; i++)
      {
        _data3[ch][idx++] = _evt2.getEvtData(ch,i);
      }
    }

    // reuse object 1 for the output data
    _evt1.cleanupBeforeExit();
      
    // The earlier file's object is cleared and resized so it can carry the combined data under its
    // own header.
    _evt1.initialMemoryAlloc(scans3);
    _evt1.setNewScanCount(scans3,false);
    _evt1.initialChannelIndexes();
      
    for (int ch=0; ch<chans1; ch++)
    {
      for (int i=0; i<scans3; i++)
      {
        _evt1.setEvtData(ch,i,_data3[ch][i]);
      }
    }
      
    // The per-channel update runs only after every sample of every channel has been set.
    for (int ch=0; ch<chans1; ch++)
    {
      _evt1.updateEvtChannelData(ch);
    }
    
    try
    {
      JFileChooser out_chooser = new JFileChooser(_filePath);
      out_chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      out_chooser.setDialogTitle("Choose EVT file to save combined data");
      out_chooser.setFileFilter(filter);
      if (out_chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
      {
        error("File Save was aborted");
      }

      String outputFile = out_chooser.getSelectedFile().getPath();
      // The extension check ignores case, so "OUT.EVT" is kept as it is.
      if (!outputFile.toLowerCase().endsWith(".evt"))
      {
        outputFile = outputFile+".evt";
      }
      File out = new File(outputFile);        
      if (out.exists())
      {
        // The program exits rather than overwrite an existing file.
        error("Output file already exists. Overwrites not allowed.");
      }

      DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
      
      // Peaks are recalculated from the combined samples before the header is written.
      _evt1.calculatePeaks();
      _evt1.writeHeader(output);
      _evt1.writeData(output,false);
      output.flush();
      output.close();
    }
    catch(IOException io)
    {
      error(io.toString());
    }

    _evt1.cleanupBeforeExit();
    _evt2.cleanupBeforeExit();
    System.exit(0);    
  }

  /**
   * Handle a fatal error by displaying a message and exiting the program
   * @param msg - the message to display
   */
  void error(String msg)
  {
    // Every error ends the process with exit status 0.
    GUI.error(msg);
    System.exit(0);
  }
  
  public static void main(String [] args)
  {
    // The constructor shows Swing dialogs, so it runs on the event dispatch thread.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        new K2Overlap();
      }
    });
  }
  
}
