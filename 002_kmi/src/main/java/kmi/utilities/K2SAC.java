/*
 * Converts one EVT recording into SAC files, one per used channel. The constructor reads the
 * switches, loads the EVT header and samples, and then, for each channel, scales the samples to
 * integer counts in a temporary buffer. It next fills a SACChannelHolder with station, sensor,
 * location and time details and writes the header and samples to a file next to the input. Two
 * naming modes, chosen with -n, differ only in whether the channel ID goes into the file name.
 * try/finally blocks release the per-channel buffer and the event's resources even when a write
 * throws.
 */
package kmi.utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kmi.altus.GenericEvent;
import kmi.seismic.SACChannelHolder;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * This class is used to convert EVT data files to SAC formatted 
 * data, one output file per channel. The output filenames are based
 * on the start date/time of the EVT file data.
 *
 */
public class K2SAC
{
  /**
   * These are the naming modes selected with the -n switch and checked before the EVT file is
   * opened.
   */
  final int FILE_MODE1  = 1;
  final int FILE_MODE2  = 2;
  
  /**
   * Minimum capacity of each per-channel sample buffer; larger scan counts raise it.
   */
  final int MAX_ARRAY  = 100000;
  /**
   * This many samples of each channel buffer are held in memory.
   */
  final int RAMSAMPLES = 40000;     // size of in-memory rotating buffer

  
  public K2SAC(String [] args)
  {
    String  filename    = null;
    String  networkCode = "";
    int     fileMode    = FILE_MODE1;
    
    // Switches other than -n and -w are ignored without a message. When several non-switch
    // arguments are given, the last one is the filename.
    for (int i=0; i<args.length; i++)
    {
      if (args[i].startsWith("-"))
      {
        if (args[i].startsWith("-n"))
        {
          fileMode = Misc.atoi(args[i].substring(2));
        }
        if (args[i].startsWith("-w"))
        {
          // The text after -w is used as the network code; it stays empty when the switch is
          // absent.
          networkCode = args[i].substring(2);
        }
      }
      else
      {
        filename = args[i];
      }
    }

    if (filename == null)
    {
      UserMsg.log("* Filename not specified on command line");
      return;
    }
    
    switch (fileMode)
    {
      case FILE_MODE1:
      case FILE_MODE2:
        break;
      default:
        UserMsg.log("* File Naming mode unrecognized");
        return;
    }
        
    // Open and read the EVT file
    try
    {
      GenericEvent evtFile = new GenericEvent();
      // The inner finally calls cleanupBeforeExit once the event object exists, whatever happens
      // after that. IOExceptions reach the outer catch.
      try
      {
      if (evtFile.loadFromFile(filename))
      {
        StringBuffer errorMessage = new StringBuffer();
        
        if (evtFile.readTimeSeriesFromFile(filename,errorMessage))
        {
          // Get needed data from file
          int  numScans        = evtFile.getScanCount();
          int  evtChannelCount = evtFile.getUsedChannels();
    
          // Set up SAC array
          for (int ch = 0; ch < evtChannelCount; ch++)
          {
            // channelIndex is 1-based. chIdx is the 0-based index for metadata, while ch indexes
            // the sample data.
            int chIdx = evtFile.channelIndex(ch)-1;
            
            // Capacity is the larger of MAX_ARRAY and the scan count, so 5000 scans give 100000
            // and 250000 scans give 250000.
            FileBasedTempDataArray buffer = new FileBasedTempDataArray("samples",RAMSAMPLES,Math.max(MAX_ARRAY,numScans));
            try
            {
            
            // With a full scale of 2.5 the multiplier is 3355.4432, so a sample of 0.001 becomes 3
            // counts after rounding.
            double multiplier = 8388.608 / evtFile.getFullScale(chIdx);
            for (int i = 0; i < numScans; i++)
            {
              buffer.set((int)Math.round(evtFile.getEvtData(ch,i)*multiplier),i);
            }
    
            SACChannelHolder sac = new SACChannelHolder(evtFile.getScanCount(),evtFile.getSampleRate());
    
            sac.setStationName(evtFile.getStationID().getBytes());
            sac.setNetworkCode(networkCode.getBytes());
            sac.setStationSN(evtFile.getSerialNumber());
            sac.loadData(buffer);
            sac.setChannelNumber(chIdx+1);
            sac.setChannelName(evtFile.getChannelID(chIdx).getBytes());
            sac.setChannelSN(evtFile.getSensorSN(chIdx));
            sac.setChannelNaturalFreq(evtFile.getNaturalFrequency(chIdx));
            sac.setChannelDamping(evtFile.getDamping(chIdx));
            // This applies the inverse of the sample scaling, multiplied by 1E6. A full scale of
            // 2.5 gives about 0.298.
            sac.setChannelBitWt(evtFile.getFullScale(chIdx)*1E6 / 8388608.0);
            sac.setChannelType(GenericEvent.intToSensorType(evtFile.getSensorType(chIdx)).getBytes());
            sac.setLeftHandRule(evtFile.getSensorType(chIdx));
    
            String instrumentType = "";
            
            // Unit type codes map to instrument names. Any code not listed leaves the name as an
            // empty string.
            switch (evtFile.getExtUnitType())
            {
              case 0:        
                instrumentType = "K2";
                break;
                
              case 1:        
                instrumentType = "Etna";
                break;
                
              case 2:        
                instrumentType = "MW";
                break;
                
              case 3:        
                instrumentType = "Makalu";
                break;
                
              case 4:        
                instrumentType = "ROCK";
                break;
                
              case 5:        
                instrumentType = "QDR";
                break;
                
              case 6:        
                instrumentType = "SSA";
                break;
                
              case 7:        
                instrumentType = "Etna-SI";
                break;
                
              case 8:        
                instrumentType = "Etna-JM";
                break;
                
              case 41:
                instrumentType = "Basalt";
                break;
                    
              case 42:
                instrumentType = "Granite";
                break;
                    
              case 43:
                instrumentType = "Obsidian";
                break;

              case 44:
                instrumentType = "Obsidian L";
                break;
                    
              case 45:
                instrumentType = "Etna2";
                break;
                    
              case 46:
                instrumentType = "iCOBI3";
                break;
                    
              case 47:
                instrumentType = "Pebble";
                break;
            }
            
            sac.setInstrumentType(instrumentType.getBytes());
            
            // Time
            long curTime = evtFile.getStartTime();
            // The start time in milliseconds is split into whole seconds and the remaining
            // milliseconds.
            int seconds  = (int) (curTime / 1000);
            int milli    = (int) (curTime % 1000);

            sac.setTime(seconds,(short)milli);
          
            // Location
            sac.setLatitude(evtFile.getLatitude());
            sac.setLongitude(evtFile.getLongitude());
            sac.setDepth(evtFile.getElevation());

            // Sensor Orientation
            sac.setAzimuth(evtFile.getSensorAzimuth(chIdx));
            sac.setIncident(evtFile.getSensorAltitude(chIdx));
            
            // Generate file name depending on mode selected
            String outputFileName = "";
            String file = "";
            // Both modes strip the directory and extension from the input name, store the bare
            // name as the original file name, and put the output beside the input. Mode 2 passes
            // the channel ID where mode 1 passes empty bytes.
            switch (fileMode)
            {
              case FILE_MODE1:
                file = filename;
                String path = "";
                
                int sepLoc = file.lastIndexOf(File.separator);
                // The directory part, separator included, is kept only when a separator appears
                // after index 0. A bare name leaves path empty, so the output goes to the working
                // directory.
                if (sepLoc > 0)
                {
                  path = file.substring(0,sepLoc+1);
                  file = file.substring(sepLoc+1);
                }
                
                // The text from the last dot on is dropped, so "abc.evt" becomes "abc". A name
                // whose only dot is at index 0 is kept whole.
                int periodLoc = file.lastIndexOf('.');
                if (periodLoc > 0)
                {
                  file = file.substring(0,periodLoc);
                }
                
                sac.setOrigFileName(file.getBytes());
                
                seconds  = (int) (evtFile.getStartTime() / 1000);
                milli    = (int) (evtFile.getStartTime() % 1000);
                outputFileName = path+SACChannelHolder.makeFileName(
                                               seconds, 
                                               milli, 
                                               evtFile.getStationID().getBytes(), 
                                               chIdx+1, 
                                               "".getBytes(), 
                                               true, 
                                               true);
                break;
                
              case FILE_MODE2:
                file = filename;
                path = "";
                
                sepLoc = file.lastIndexOf(File.separator);
                if (sepLoc > 0)
                {
                  path = file.substring(0,sepLoc+1);
                  file=file.substring(sepLoc+1);
                }
                
                periodLoc = file.lastIndexOf('.');
                if (periodLoc > 0)
                {
                  file = file.substring(0,periodLoc);
                }
                
                sac.setOrigFileName(file.getBytes());
                
                seconds  = (int) (evtFile.getStartTime() / 1000);
                milli    = (int) (evtFile.getStartTime() % 1000);
                outputFileName = path+SACChannelHolder.makeFileName(
                                               seconds, 
                                               milli, 
                                               evtFile.getStationID().getBytes(), 
                                               chIdx+1, 
                                               evtFile.getChannelID(chIdx).getBytes(), 
                                               true, 
                                               true);
                break;
            }
            // This break leaves the channel loop, so the remaining channels are not written.
            if (outputFileName.length() <= 0)
            {
              UserMsg.log("* Cannot create output filename");
              break;
            }
            else
            {
              // An existing file of the same name is overwritten. The finally block closes the
              // stream even if writing fails.
              DataOutputStream out = new DataOutputStream(new FileOutputStream(outputFileName));
              try
              {
                sac.writeHeader(out);
                sac.writeSamples(out);
                out.flush();
              }
              finally
              {
                out.close();
              }
            }
            
            }
            finally
            {
              // Each channel's temporary buffer is released here, whether or not the write
              // succeeded.
              buffer.cleanup();
            }
            
          }      
       }
       else
       {
         // The samples could not be read, so no channel files are written and only the reader's
         // message is logged.
         UserMsg.log("* "+errorMessage.toString());
       }
     }
     }
     finally
     {
       evtFile.cleanupBeforeExit();
     }
   }
   catch (IOException io)
   {
     // Load and write failures from any channel end here, and the remaining channels are skipped.
     UserMsg.log("* I/O error on reading EVT file");
   }
  }

  /**
   * With no arguments only the banner and usage lines are printed, and no conversion is attempted.
   */
  public static void main(String [] args)
  {
    if (0 == args.length)
    {
      UserMsg.log("EVT to SAC converter p/n 302447 v1.0");
      UserMsg.log("Copyright (c) 2003-2004, Sample Instruments Ltd.");
      UserMsg.log("");
      UserMsg.log("Usage: k2sac filename -switches");
      UserMsg.log("Switches:");
      UserMsg.log("-wXXX - Network name (defaults to blank)");
      UserMsg.log("-n1 - Names files as yyyydddhhmmss.ssss.staid.chxx.sac (default)");
      UserMsg.log("-n2 - Names files as yyyydddhhmmss.ssss.staid.chanid.sac");
    }    
    else
    {
      new K2SAC(args);
    }
  }
}
