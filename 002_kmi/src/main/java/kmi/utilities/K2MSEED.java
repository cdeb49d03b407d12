/*
 * Converts one EVT recording into MiniSEED files, one per used channel, written into a target
 * directory chosen on the command line. The constructor parses the switches, loads the EVT header
 * and samples, then for each channel does the following in order: it scales the samples to integer
 * counts, fills a MiniSeedChannelHolder with station and channel codes and the start time,
 * compresses the data with Steim 1 or 2, and writes the compressed words. MakeFileName builds each
 * output name from the codes and the UTC start time. Every failure is reported through error,
 * which also prints the usage text.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.altus.GenericEvent;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class K2MSEED
{
  int      _steimCompression = 2;      // default to steim2 compression
  int      _packetSize       = 9;      // default to 512 byte packets

  String   _targetDirectory  = ".";    // default to current directory
    
  final int MAX_ARRAY  = 52000000;
  final int RAMSAMPLES = 100000;     // size of in-memory rotating buffer

  /**
   * All work happens here. Each argument or file check that fails reports through error and
   * returns before any output is written.
   */
  public K2MSEED(String [] args)
  {
    String filename = null;
    
    // Arguments are taken left to right, so the first bad switch stops the run. When several
    // non-switch arguments are given, the last one becomes the filename.
    for (int i=0; i<args.length; i++)
    {
      if (args[i].startsWith("-"))
      {
        if (args[i].startsWith("-s"))
        {
          // The digits after the switch are parsed, so "-s1" gives 1. Any value other than 1 or 2
          // is rejected just below.
          _steimCompression = Misc.atoi(args[i].substring(2));
          switch (_steimCompression)
          {
            case 1:
            case 2:
              break;
            default:
              error("Unrecognized compression: "+args[i]);
              return;
          }
        }
        else if (args[i].startsWith("-t"))
        {
          // The path follows the switch with no space, as in "-tout". The directory must already
          // exist.
          _targetDirectory = args[i].substring(2);
          File dir = new File(_targetDirectory);
          if (!dir.exists() || !dir.isDirectory())
          {
            error("Unrecognized directory: "+args[i]);
            return;
          }
        }
        else
        {
          error("Unrecognized switch: "+args[i]);
          return;
        }
      }
      else
      {
        filename = args[i];
      }
    }

    if (filename == null)
    {
      error("Filename not specified on command line");
      return;
    }
    
    // Later paths are formed by plain concatenation of this field and the file name, so it must
    // end with a separator.
    if (!_targetDirectory.endsWith(File.separator))
    {
      _targetDirectory = _targetDirectory + File.separator;
    }

    // Open and read the EVT file
    try
    {
      GenericEvent evtFile = new GenericEvent();
      if (evtFile.loadFromFile(filename))
      {
        UserMsg.log("EVT file is open...");
        StringBuffer errorMessage = new StringBuffer();
        
        UserMsg.log("Reading EVT data...");
        // The header has been loaded; the samples are read here, and on failure errorMessage is
        // filled in.
        if (!evtFile.readTimeSeriesFromFile(filename,errorMessage))
        {
          error(errorMessage.toString());
          return;
        }

        // Get needed data from file
        int    numScans = evtFile.getScanCount();
        int    evtChannelCount = evtFile.getUsedChannels();
        int    cSps     = evtFile.getSampleRate();
  
        // Set up MiniSeed array
        for (int ch = 0; ch < evtChannelCount; ch++)
        {
          UserMsg.log("Processing channel "+(ch+1)+"...");
          // One temporary array is created per channel, sized to the scan count, with RAMSAMPLES
          // values kept in memory.
          FileBasedTempDataArray buffer = new FileBasedTempDataArray("samples",RAMSAMPLES,numScans);
          
          // channelIndex is 1-based. chIdx is the 0-based form used for the per-channel metadata
          // getters, while ch itself indexes the sample data.
          int chIdx = evtFile.channelIndex(ch)-1;
          
          // With a full scale of 2.5 the multiplier is 3355.4432, so a sample of 0.001 becomes
          // 3.355 and rounds to 3 counts.
          double multiplier = 8388.608 / evtFile.getFullScale(chIdx);
          for (int i = 0; i < numScans; i++)
          {
            // Rounded to the nearest count, as K2SAC does, so negative samples are not pulled toward zero.
            buffer.set((int) Math.round(evtFile.getEvtData(ch,i) * multiplier), i);
            buffer.setClock((byte) 100,i);
          }
  
          long startTime = evtFile.getStartTime();
          // The start time is in milliseconds. For example, 1234567 splits into 1234 seconds and
          // 567 ms for setTime.
          int  mseconds  = (int) (startTime % 1000);

          // Write record
          MiniSeedChannelHolder mcd = new MiniSeedChannelHolder(numScans, _packetSize,cSps);
  
          String sta = evtFile.getStationID();
          if (sta.equals("___"))          // "___" is used as the blank code
          {
            sta = "KMI";          
          }
          mcd.setStationName(sta.getBytes());
          
          String net = evtFile.getChannelNetworkCode(chIdx);
          if (net == null || net.length() == 0)
          {
            net = "KMI";
          }
          mcd.setNetworkCode(net.getBytes());
  
          String cha = evtFile.getChannelID(chIdx);
          if (cha == null || cha.length() == 0)
          {
            // A blank channel ID becomes "C" plus the 1-based index, so chIdx 0 gives "C1".
            cha = "C"+(chIdx+1);
          }
          mcd.setChannelName(cha.getBytes());
  
          String loc = evtFile.getChannelLocationCode(chIdx);
          if (loc == null || loc.length() == 0)
          {
            loc = "NA";
          }
          mcd.setLocationCode(loc.getBytes());
  
          mcd.loadData(buffer);
          mcd.setTime((int) (startTime / 1000), (short) mseconds);
  
          int null_count = 0;
          // The constructor limits _steimCompression to 1 or 2, so one branch always runs. Its
          // returned count decides how much compressed data is written below.
          switch (_steimCompression)
          {
            case 1 :
              null_count = mcd.compress_steim1(false);
              break;
  
            case 2 :
              null_count = mcd.compress_steim2(false);
              break;
          }
          // The name is built from the codes after the defaults above were applied.
          String mfile = MakeFileName(mcd,sta,net,cha,loc,startTime);
  
          // Save MiniSeed record to file
          try
          {
            File path = new File(_targetDirectory);
            if (!path.isDirectory())
            {
              path.mkdirs();
            }
            
            boolean bAppend = false;
            
            File file = new File (_targetDirectory+mfile);  // see if the file exists
            // If a file of the same name already exists, the new records are appended to it rather
            // than replacing it.
            if (file.exists())  
            {
              bAppend = true;
            }
            
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_targetDirectory+mfile,bAppend)));
            
            FileBasedIntArray idata = mcd.getCompressedData();  // different buffer type
            int packetFrameCount = mcd.getDataRecLen()/4;  // number of 4-byte ints per record
            // With a 512-byte record, packetFrameCount is 128. A returned count of 3 then writes
            // 384 ints, which is 1536 bytes.
            int limit = packetFrameCount*null_count;
  
            for (int i = 0; i < limit; i++)
            {
              out.writeInt(idata.get(i));
            }
            mcd.cleanup();  // delete temp files if used
            out.flush();
            out.close();
          }
          catch (IOException e)
          {
            // A write failure is only logged, and the loop goes on to the next channel.
            UserMsg.error("* Unable to write "+_targetDirectory+mfile+": "+e);
          }
        
          buffer.cleanup();
        }
      }
      // This runs after the channel loop, and also when loadFromFile returns false.
      evtFile.cleanupBeforeExit();
    }
    catch (IOException io)
    {
      error("I/O error on reading EVT file");
    }
  }

  /**
   * Trimmed, non-empty codes are joined with dots; empty ones are left out together with their
   * dot. The UTC time is then added as yyyyMMdd_HHmmss with ".seed", as in
   * "ABC.KMI.HNZ.NA.yyyyMMdd_HHmmss.seed".
   */
  public String MakeFileName(MiniSeedChannelHolder mcd, String sta, String net, String cha, String loc, long tmilli)
  {
    String retval = "";
    
    // Station name
    sta = sta.trim();
    if (sta.length() > 0)
    {
      retval = retval + sta + ".";
    }
    // Network
    net = net.trim();
    if (net.length() > 0)
    {
      retval = retval + net + ".";
    }
    // Channel
    cha = cha.trim();
    if (cha.length() > 0)
    {
      retval = retval + cha + ".";
    }
    // Location Code
    loc = loc.trim();
    if (loc.length() > 0)
    {
      retval = retval + loc + ".";
    }

    // Using GMT keeps the names the same whatever the local time zone of the machine.
    Calendar cal= Calendar.getInstance(TimeZone.getTimeZone("GMT")); // always get time for GMT
    cal.setTime(new Date(tmilli));
    
    String year = ""+cal.get(Calendar.YEAR);
    // Each field is left-padded with zeros to a fixed width, so year 999 becomes "0999" and minute
    // 5 becomes "05".
    while (year.length() < 4)
    {
      year = "0"+year;
    }
    
    // Calendar.MONTH counts from 0, so one is added to give 1 to 12.
    String month = ""+(cal.get(Calendar.MONTH)+1);
    while (month.length() < 2)
    {
      month = "0"+month;
    }

    String dom = ""+cal.get(Calendar.DAY_OF_MONTH);
    while(dom.length() < 2)
    {
      dom = "0"+dom;
    }

    String hour = ""+cal.get(Calendar.HOUR_OF_DAY);
    while(hour.length() < 2)
    {
      hour = "0"+hour;
    }

    String minute = ""+cal.get(Calendar.MINUTE);
    while(minute.length() < 2)
    {
      minute = "0"+minute;
    }

    String second = ""+cal.get(Calendar.SECOND);
    while(second.length() < 2)
    {
      second = "0"+second;
    }

    retval = retval + year+month+dom+"_"+hour+minute+second+".seed";
      
    return retval;
  }

  /**
   * Passing null prints only the usage lines; main does this when no arguments are given.
   */
  public static void error(String msg)
  {
    if (msg != null)
    {
      UserMsg.error("* "+msg);
      UserMsg.error("");
    }
    
    UserMsg.error("Usage: k2mseed filename -switches");
    UserMsg.error("Switches:");
    UserMsg.error("-s1(2) - Steim 1 or 2 compression (default is 2)");
    UserMsg.error("-tdir - Target directory (default is current location)");
  }
  
  public static void main(String [] args)
  {
    if (0 == args.length)
    {
      UserMsg.log("EVT to MSEED converter p/n 302440 v2.0");
      error(null);
    }    
    else
    {
      new K2MSEED(args);
    }
  }
}
