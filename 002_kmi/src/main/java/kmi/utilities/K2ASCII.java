/*
 * Converts an event file into plain-text channel files and, when asked, into a readable header
 * report. The constructor parses the command line, then calls convertAscii, which loads the event
 * into the static _evt and writes one file of volt values for each used channel. writeHeader then
 * uses the same _evt to build a report with buildEvtHeader. That report decodes coded header
 * fields through eVal and eMask against paired code and description arrays, and lays out
 * per-channel tables three channels wide with ChannelInfoBuf. The loaded event is released through
 * cleanupBeforeExit at the end of the constructor.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kmi.altus.GenericEvent;
import kmi.tools.DataSet;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

/**
 * All the work runs from the constructor, so creating an instance is the whole program run; the
 * static fields below carry state between the constructor and the instance methods.
 */
public class K2ASCII
{
   /**
    * Printed only in the help banner, together with DATE and CRYEAR.
    */
   private static final String VER = "1.2";
   private static final String DATE = "18 Jan 2021";
   private static final String CRYEAR = "2021";


   /**
    * Set by the -h switch (matched case-insensitively); it decides whether a header report is
    * written after conversion.
    */
   static boolean _doHeader = false;
   /**
    * Scratch index of the last '.' in a file name, reused by the constructor and convertAscii to
    * swap the extension.
    */
   static int _lastix = -1;
   /**
    * Assigned by convertAscii before loading; writeHeader, buildEvtHeader's caller and the final
    * cleanup all rely on it afterwards.
    */
   static GenericEvent _evt;
   /**
    * Holds the last non-switch argument, always ending in ".evt" once parsing is done.
    */
   static String _fileName="";

   /**
    * Parses switches and the file name, prints help or an error and returns early on bad input,
    * otherwise converts the file and optionally writes the header.
    */
   public K2ASCII(String[] argv) {

     int i, err=0;

     if (argv.length > 0) {

       for (i=0; i < argv.length; i++) {
         // Any argument starting with '-' is treated as a switch; everything else is taken as the
         // file name.
         if (argv[i].startsWith("-")) {
           // Matching by prefix means "-?" followed by anything still shows help, and the break
           // ignores every argument after it, even a valid file name.
           if (argv[i].startsWith("-?")) {
             err = 1;         // stop parsing, show help
             break;
           }
           else if (argv[i].equalsIgnoreCase("-h")) {
             // Only the exact text -h or -H enables the header; "-hx" falls through to the
             // unknown-switch branch.
             _doHeader = true;
           }
           else {
             // An unknown switch stops the run at once, before the help text and before any file
             // is touched.
             System.err.println("** Switch argument unknown **");
             return;
           }
         }
         else {
           // With several file names the last one wins. A name without the extension gets ".evt"
           // added, so "quake" becomes "quake.evt", while "QUAKE.EVT" is kept as given.
           _fileName = argv[i];
           if (!_fileName.toLowerCase().endsWith(".evt")) {
             _fileName += ".evt";
           }
         }
       }
     }
     else err = 1;

     // Reached when there are no arguments or a "-?" switch was seen.
     if (err!=0) {
       System.err.println("");
       System.err.println("K2ASCII p/n 302450 v"+VER+" (c) "+CRYEAR+" Sample Instruments Co. "+DATE);
       System.err.println("Commandline Usage: k2ascii [filename|-?] -switches");
       System.err.println("");
       System.err.println("Switches:");
       System.err.println("-? - This Help screen.");
       System.err.println("-H - Write formatted header, filename.HDR, to disk");
       System.err.println("Output:  Separate file, filename.###, for each channel.");
       System.err.println("           xx.xxxxxxxxx V, max +/- FullScale Volts");
       return;
     }

     // Catches a command line made only of switches, such as just "-h", which leaves the name
     // empty.
     if (_fileName==null || _fileName.length()==0) {
       System.err.println("** Filename not specified on command line **");
       return;
     }

     System.out.println("Process file... " + _fileName);


     // convertAscii loads the static _evt that writeHeader and cleanupBeforeExit use, so it must
     // run first; the header is written only for an event it loaded.
     boolean converted = convertAscii(_fileName);

     // The header needs the event loaded by convertAscii, so it is skipped when conversion failed.
     if (_doHeader && converted) {
       String headName="";
       // The header name replaces everything after the last dot, so "data/quake.evt" gives
       // "data/quake.hdr"; the dot must come after position 0, otherwise headName stays empty.
       _lastix = _fileName.lastIndexOf('.');
       if (_lastix > 0) {
         headName = _fileName.substring(0,_lastix) + ".hdr";
       }

       if (writeHeader(_fileName,headName)) {
         System.out.println("Header File written, " + headName);
       }
       else {
         System.err.println("** Unable to open a .hdr file");
       }
     }


     // Runs whether or not conversion succeeded, because convertAscii creates _evt before any step
     // that can fail.
     _evt.cleanupBeforeExit();
   }

   /**
    * Loads the header and the sample data of argFile into _evt, then writes one text file per used
    * channel. It returns false on any load or I/O failure.
    */
   public boolean convertAscii (String argFile) {

     StringBuffer err = new StringBuffer();
     int i, j;

     try {
     BufferedWriter writer;
     _evt = new GenericEvent();

     // The header must load first; readTimeSeriesFromFile below depends on the event already
     // knowing its layout.
     if (!_evt.loadFromFile(argFile)) {
       System.err.println("* Unable to load EVT file " + argFile);
       return false;
     }

     long t0 = System.currentTimeMillis();

     // The callee fills err with the reason on failure, and that text is printed as is.
     if (! _evt.readTimeSeriesFromFile(argFile, err)) {
       System.err.println("* " + err.toString());
       _evt.cleanupBeforeExit();
       return false;
     }

     // Every channel file gets exactly scans lines, one value per scan.
     int scans = _evt.getScanCount();
     int channels = _evt.getUsedChannels();

     String tempstr="";
     double gain;
     String outputFile="";

     // j counts used channels in order from 0, not physical channel numbers; the number for the
     // file name comes from channelIndex.
     for (j=0; j < channels; j++) {
       int chanidx = _evt.channelIndex(j);
        tempstr = ""+ chanidx;
       // Pads the channel number to three digits. For example, 5 becomes "005" here and then has
       // length 3, so the next test is skipped; 12 skips this test and becomes "012"; 123 is left
       // unchanged.
       if (tempstr.length()==1) {
          tempstr = "00"+chanidx;
       }
       if (tempstr.length()==2) {
          tempstr = "0"+chanidx;
       }
    
       // With "quake.evt" and channel 5 this gives "quake.005", placing each channel file beside
       // the event file.
       _lastix = argFile.lastIndexOf('.');
       if (_lastix > 0) {
         outputFile = argFile.substring(0,_lastix) + "." + tempstr;
       }

       // FileWriter truncates an existing file of the same name, so rerunning the tool overwrites
       // earlier output.
       writer = new BufferedWriter(new FileWriter(outputFile));

       // Samples are divided by 1000 to print volts, so a stored value of 2500 prints as
       // 2.500000000.
       gain = 1000; // output in volts

       // Exactly nine fraction digits and no thousands separators keep every line the same shape.
       // DecimalFormat() follows the default locale, so the decimal separator can be a comma on
       // some systems.
       DecimalFormat df = new DecimalFormat();
       df.setMinimumFractionDigits(9);
       df.setMaximumFractionDigits(9);
       df.setGroupingUsed(false);
       for (i=0; i < scans; i++) {
         // getEvtData is indexed by used-channel position j and scan i, the same order as the loop
         // above.
         writer.write(""+df.format(_evt.getEvtData(j,i)/gain));
         writer.newLine();
       }

       // Each writer is closed before the next channel starts, so a failure on a later channel
       // leaves the finished files in place.
       writer.flush();
       writer.close();
       System.out.println("Channel data written to disk... " + outputFile);
     }
     return true;
     }
     catch (IOException e) {
       System.err.println("* I/O error on reading EVT file");
       System.err.println("* Try to open genEvent failed...");
       return false;
     }
  }

   /**
    * Writes a header file named headfile: one line holding the event name and the current time,
    * followed by the text from buildEvtHeader. It returns false when no name was given or the file
    * cannot be written.
    */
   public boolean writeHeader (String evtfile, String headfile) {
   String header="";
   String mdate="";
   long t0 = System.currentTimeMillis();

     // The constructor passes an empty name when the event name had no usable dot; that case takes
     // the else branch.
     if (headfile != "") {
       try {
         BufferedWriter writer = new BufferedWriter(new FileWriter(headfile));
         mdate += convertSystemTime();
         header = "Header file for "+evtfile + "  " + mdate;
         // The first line ends in CRLF, but the lines from buildEvtHeader end in a bare "\n".
         header += "\r\n" ;
         // Reads the static _evt, so convertAscii must already have loaded it.
         header += buildEvtHeader(evtfile,_evt);
         writer.write(header);
         writer.flush();
         writer.close();
         return true;
       }
       catch (IOException e) {
         System.err.println("Unable to open Header file");
         return false;
       }
     }
     else {
       System.err.println("Unable to load .EVT file to read header.");
       return false;
     }
   }


   /**
    * Builds the whole header report as one string. It first covers instrument, channel and timing
    * fields, then three-column tables of peaks, sensors, gains and triggers, then GPS and modem
    * settings, and finally the peak-to-peak value of each channel.
    */
   public String buildEvtHeader (String fileName, GenericEvent theEvtData)
   {
     String str = "";
     int val, i, j, k, scans;

     // The header version is compared against this value just below.
     final int pre130 = 130;
     boolean old130 = false;
     // Set to 1 only for header versions 140 and 150; it enables extra trigger rows, the
     // anti-alias line and the CPPC output line.
     int evtHeaderVersionUsed = 0;

     // Each code array is paired by position with the description array that follows it; eVal and
     // eMask take the description at the index of the matching code, so the two arrays must stay
     // the same length and order.
     int restartErrors[] = {0x20, 0x80, };
     String restartDesc[] = {"Watchdog reset", "Power down",  };

     int errCodes[] = {0x1, };
     String errDesc[] = {"DSP error",  };

     // Altus buf256Src
     int buf256Source[] = {0, 1, 2, };
     String buf256SourceDesc[] = {"Dynamic 256-2048", "Fixed 256", "Dynamic 256-4096",  };

     // clock sources
     int clockSrc[] = {0, 1, 2, 3, 4, 5, };
     String clockDesc[] = {"RTC", "Keyboard", "External pulse", "GPS", "TOE", "NTP",  };

     int storageDrive[] = {0, 1, };
     String driveDesc[] = {"A:", "B:",  };

     // Altus DFS
     int dfsRate[] = {0, 1, 2, 3, };
     String dfsDesc[] = {"OFF", "4800 baud", "9600 baud", "19200 baud",  };

     // Altus filters
     int AltusFilterTypes[] = {0, 1, 2, };
     String filterDesc[] = {
     "IIR A", "Classic SM", "IIR C",  };

     // Altus trigger types
     int triggerTypes[] = {0, 1, };
     String triggerDesc[] = {"Threshold", "STA/LTA",  };

     // recorder (extension unit) types
     int extUnitTypes[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 41, 42, 43, 44, 45, 46, 47, };
     String extUnitDesc[] = {"K2", "Etna", "MW", "Makalu", "Rock", "QDR",  "SSA", "Etna-SI", "Etna-JM",
                             "Basalt", "Granite", "Obsidian", "Obsidian L", "Etna2", "iCOBI3", "Pebble", };

     // Altus GPS modes string
     int gpsModeValues[] = {0, 1, 2, };
     String gpsModeDesc[] = {"Free Field", "Master", "Slave",  };

     int gpsStatusErrcodes[] = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, };
     String gpsStatusDesc[] = {
     "Checking GPS presence", "GPS present", "GPS comm error",
     "GPS lock timed out", "GPS not locked", "GPS power is ON", };

     int gpsSOHcodes[] = {0, 1, 3, 8, 9, 10, 11, 12, };
     String gpsSOHDesc[] = {
     "Doing position fixes", "Don't have GPS time yet", "PDOP is too high",
     "No usable satellites", "Only 1 usable satellite", "Only 2 usable satellites",
     "Only 3 usable satellites", "The chosen satellite is unusable",  };

     int modemFlagValues[] = {0x01, 0x10, 0x02, 0x04, 0x20, 0x08, 0x40, };
     String modemFlagDesc[] = {
     "Auto answer on", "Call on event", "Call on low battery", "Call on loss of AC",
     "Call on loss of GPS lock", "Call on overtemperature", "call on alarm trigger",  };

     if ((theEvtData.getHeaderVersion() == 140) || (theEvtData.getHeaderVersion() == 150)) {
       evtHeaderVersionUsed = 1;
     }
     if (theEvtData.getHeaderVersion() <= pre130) {
       old130 = true;
     }

     str += "File: ";
     str += fileName;
     // The file's modification time is shown in local time. File.lastModified returns 0 for a
     // missing file, which convertTime prints as "none".
     str += "  " + convertTime(new File(fileName).lastModified(), true);
     str += "\n";

     str += "EVT Header, Version " + Misc.places(theEvtData.getHeaderVersion(),2) + ", ";
     str += "S/N " + theEvtData.getSerialNumber();
     str += "\n";

     // add information about the Altus recorder (extension unit)
     val = theEvtData.getExtUnitType();
     // eVal returns text with a leading space, or " Unknown (hex)" for a code not in the table.
     str += eVal(val, extUnitTypes, extUnitDesc);

     str += "  "+"Stn: "+theEvtData.getStationID();
     str += "  "+"Site: "+theEvtData.getSiteID();
     // Bit 0 marks a functional test and bit 1 a sensor response test; both can appear together.
     val = theEvtData.getStreamFlags();
     if ((val & 0x01) == 1) {
       str += "  Functional Test";
     }
     if ((val & 0x02) == 2) {
       str += "  Sensor Response Test";
     }
     str += "\n";

     // add info about which channels are present in this file
     str += " "+theEvtData.getMaxChannels()+"  channel unit, ";
     str += theEvtData.getUsedChannels()+" channel(s) selected: ";
     // Checks the first 18 channel slots and prints them numbered from 1, so slot 0 shows as "1".
     for (i=0; i < 18; i++) {
       if (theEvtData.isChannelEnabled( i)) {
         str += " "+(i+1);
       }
     }
     str += "\n";

     // display either keyboard or channels that triggered this event
     val = theEvtData.getTriggerBitmap();
     if (val != 0) {
       str += " Channel(s) triggered: ";
       for (i=0; i < 18; i++) {
         if ((val & (1 << i)) != 0) {
           str += " "+(i+1);
         }
       }
     }
     else {
       str += " Keyboard or External Trigger";
     }

     str += "\n";
     str += "Comment: "+theEvtData.getComment();

     str += "\n";
     str += "UserCodes: ";
     // Always prints four user codes, two spaces apart.
     for (i=0; i < 4; i++) {
       str += "  "+theEvtData.getUserCode( i);
     }

     // add battery voltage and its minimum alarm threshold
     str += "\n\n";
     String battery;
     // The sign of the stored voltage carries the charging state: 12.5 prints "12.5V", 0 prints
     // "charging", and -12.5 prints "12.5V, charging".
     if (theEvtData.getBatteryVoltage()  > 0.0) {
       battery = ""+theEvtData.getBatteryVoltage()+"V";
     }
     else if (theEvtData.getBatteryVoltage()  == 0.0) {
       battery = "charging";
     }
     else {
       battery = ""+(-theEvtData.getBatteryVoltage())+"V, charging";
     }
     str += "Main battery: "+ battery +", minimum alarm voltage: "+ theEvtData.getMinAlarmVoltage() + "V";

     // add A2D summary
     str += "\n";
     str += "   "+ theEvtData.getA2DBits()+" bit A/D"+ " with group delay: "+ theEvtData.getGroupDelay() + " msec";

     // add internal temperature
     str += "\n";
     str += "Temperature: "+ theEvtData.getTemperature()+" deg.C";

     // add info about exctraordinary events, like restarts or errors
     str += "\n\n";
     str += "Restart Source(s):\n";
     // eMask prints one line for each set bit; for example 0xA0 lists both the watchdog reset and
     // the power-down lines.
     val = theEvtData.getRestartSource();
     str += eMask(val, restartErrors, restartDesc);

     str += "\n";
     str += "System Error(s):\n";
     val = theEvtData.getSystemErrors();
     str += eMask(val, errCodes, errDesc);

     str += "\n";
     str += "I/O Error(s): "+theEvtData.getIOErrors();

     // add Altus-specific items
     str += "\n\n";
     str += "Block File Transfer Buffer:";
     val = theEvtData.getBuf256();
     str += eVal(val, buf256Source, buf256SourceDesc);

     str += "\n\n";
     str += "Altus Time Source:";

     // The same clock source is decoded again further down in the GPS section.
     val = theEvtData.getClockSource();  
     str += eVal(val, clockSrc, clockDesc);


     str += "\n";
     str += "Event Start Time: ";
     // Event times are shown in GMT, unlike the file time at the top, which is local.
     str += convertTime(theEvtData.getStartTime(), false);

     str += "\n";
     str += "Event Trigger Time: ";
     str += convertTime(theEvtData.getTriggerTime(), false);
     str += "\n";

     str += "\n";
     str += "Samples per second: "+ theEvtData.getSampleRate() +"\n";
     str += "Duration: "+ theEvtData.getDuration() +" seconds\n";
     str += "Pre-event: "+ theEvtData.getPreEvent()+" seconds\n";
     str += "Minimum runtime: "+ theEvtData.getMinRunTime()+" seconds\n";
     str += "Post-event: "+ theEvtData.getPostEvent()  +" seconds\n";
     str += "Array propagation window: "+ theEvtData.getAPW() +" seconds\n";

     // Each drive code is decoded separately; a code outside 0 and 1 shows as Unknown with its hex
     // value.
     val = theEvtData.getPrimaryStorage();
     str += "Storage: Primary"+ eVal(val, storageDrive, driveDesc);
     val = theEvtData.getSecondaryStorage();
     str += ", Secondary"+ eVal(val, storageDrive, driveDesc);

     // additional ALTUS dfs fields
     str += "\n\n";
     str += "Digital Field Station:";

     val = theEvtData.getDFSBaudRate(); 
     str += eVal(val, dfsRate, dfsDesc);

     // additional Altus fields
     str += "\n\n";
     str += "Program versions:";
     // Program block versions use the same two-place formatting as the header version.
     str += " bootBlk "+Misc.places(theEvtData.getBootVersion(),2) ;
     str += ", appBlk "+Misc.places(theEvtData.getAppVersion(),2) ;
     str += ", dspBlk "+Misc.places(theEvtData.getDspVersion(),2) ;

     str += "\n\n";
     str += "User input or GPS averaged:\n";
     // Instrument position is printed with six decimals, while the GPS position below gets only
     // two.
     str += "Instrument latitude: "+Misc.places(theEvtData.getLatitude(),6)+" Degrees North";
     str += "\n";
     str += "Instrument longitude: "+Misc.places(theEvtData.getLongitude(),6)+" Degrees East" ;
     str += "\n";
     str += "Instrument elevation: "+theEvtData.getElevation()+" Meters relative sea level";
     str += "\n";

     str += "\n";
     str += "GPS latitude: "+Misc.places(theEvtData.getGpsLatitude(),2)+" Degrees North";
     str += "\n";
     str += "GPS longitude: "+Misc.places(theEvtData.getGpsLongitude(),2)+" Degrees East";
     str += "\n";
     str += "GPS altitude: "+theEvtData.getGpsAltitude()+" Meters relative sea level";
     str += "\n";

     // display max peak values
     str += "\n";
     // Each pass of this loop prints one block of seven rows covering up to three used channels,
     // stepping i by 3.
     i=0;
     while (i < theEvtData.getUsedChannels()) {
       // firstCol and lastCol bound the current group; the inner loop also stops at the last used
       // channel, so five channels give groups of 3 and 2.
       int firstCol = i;
       int lastCol = i+2;
       ChannelInfoBuf labelRow1 = new ChannelInfoBuf();  
       ChannelInfoBuf labelRow2 = new ChannelInfoBuf();
       ChannelInfoBuf valueRow3 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow4 = new ChannelInfoBuf();
       ChannelInfoBuf valueRow5 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow6 = new ChannelInfoBuf();
       ChannelInfoBuf valueRow7 = new ChannelInfoBuf();
       labelRow1.append("Ch    ");
       labelRow2.append("  MaxPeak:");
       valueRow3.append("   at seconds:");
       labelRow4.append("  MinPeak:");
       valueRow5.append("   at seconds:");
       labelRow6.append("  Mean:");
       valueRow7.append("  AcqOffset:");
       // k is the column number 1 to 3 within the group and sets where each value ends.
       for(j=firstCol; (j <= lastCol) && (j<theEvtData.getUsedChannels()); j++) {
         // column position within this group of three
         k = j-firstCol+1;
         // channelIndex(j) is the number printed in the "Ch" row; one less is used to index the
         // per-channel header arrays.
         int chanIdx = theEvtData.channelIndex(j) - 1;
         // The channel number starts at column 2+16*k+4, so the numbers land at 22, 38 and 54 for
         // k = 1, 2 and 3.
         labelRow1.padTo(2+16*k + 4);
         labelRow1.append(""+ theEvtData.channelIndex( j));
         // Peak, mean and offset are converted from counts to volts as counts / fullScaleADC *
         // fullScale. Example: 4194304 counts with fullScaleADC 8388608 and fullScale 2.5 prints
         // 1.2500000V. The header keeps these per channel number, fullScaleADC per used channel j.
         labelRow2.rightJustify(
                    Misc.places(theEvtData.getChannelMaxPeak(chanIdx)/theEvtData.getFullScaleADC(j)*theEvtData.getFullScale(chanIdx),7)+"V", 
                    2+16*k + 10);
         labelRow4.rightJustify(
                    Misc.places(theEvtData.getChannelMinPeak(chanIdx)/theEvtData.getFullScaleADC(j)*theEvtData.getFullScale(chanIdx),7)+"V",
                    2+16*k + 10);
         labelRow6.rightJustify(
                    Misc.places(theEvtData.getChannelMean(chanIdx)/theEvtData.getFullScaleADC(j)*theEvtData.getFullScale(chanIdx),7)+"V", 
                    2+16*k + 10);
         valueRow7.rightJustify(
                    Misc.places(theEvtData.getChannelAcqOffset(chanIdx)/theEvtData.getFullScaleADC(j)*theEvtData.getFullScale(chanIdx),7)+"V", 
                    2+16*k + 10);

         // Peak offsets are sample counts, so dividing by the sample rate gives seconds; an offset
         // of 250 at 100 samples per second prints 2.500.
         valueRow3.rightJustify(
                    (Misc.places((double) theEvtData.getChannelMaxPeakOffset(chanIdx)/
                           theEvtData.getSampleRate(),3)), 
                    2+16*k + 10);
         valueRow5.rightJustify(
                    (Misc.places((double) theEvtData.getChannelMinPeakOffset(chanIdx)/
                           theEvtData.getSampleRate(),3)), 
                    2+16*k + 10);
       }
       // All rows are emitted only after the column loop, because each row is built up across all
       // three channels first.
       str+=labelRow1.toString();
       str+="\n";
       str+=labelRow2.toString();
       str+="\n";
       str+=valueRow3.toString();
       str+="\n";
       str+=labelRow4.toString();
       str+="\n";
       str+=valueRow5.toString();
       str+="\n";
       str+=labelRow6.toString();
       str+="\n";
       str+=valueRow7.toString();
       str+="\n";
       str +="\n";
       i = i + 3;
     }


     // display channel ids, sensor info, and sensor location
     i=0;
     // Second block type: channel ID, sensor type and serial number, optional mapping rows, sensor
     // displacement, and altitude with azimuth, again three channels per block.
     while (i < theEvtData.getUsedChannels()) {
       int firstCol = i;
       int lastCol = i+2;
       ChannelInfoBuf labelRow1 = new ChannelInfoBuf();  
       ChannelInfoBuf labelRow2 = new ChannelInfoBuf();
       ChannelInfoBuf sensorRow3 = new ChannelInfoBuf();
       ChannelInfoBuf sensorRow4 = new ChannelInfoBuf();
       ChannelInfoBuf mapRow5 = new ChannelInfoBuf();
       ChannelInfoBuf invRow6 = new ChannelInfoBuf();
       ChannelInfoBuf nRow7 = new ChannelInfoBuf();
       ChannelInfoBuf eRow8 = new ChannelInfoBuf();
       ChannelInfoBuf upRow9 = new ChannelInfoBuf();
       ChannelInfoBuf dRow10 = new ChannelInfoBuf();
       labelRow1.append("Ch    ");
       labelRow2.append("  Chan ID:");
       sensorRow3.append("  Sensors:");
       mapRow5.append("  Mapped Channel:");
       invRow6.append("  Inverted:");
       nRow7.append("  Displace, N:");
       eRow8.append("  Displace, E:");
       upRow9.append("  Displace, U:");
       dRow10.append("  Alt,Azi(deg):");
       for(j=firstCol; (j <= lastCol) && (j<theEvtData.getUsedChannels()); j++) {
         k = j-firstCol+1;
         int chanIdx = theEvtData.channelIndex(j) - 1;
         labelRow1.padTo(2+16*k + 4);
         labelRow1.append(""+ theEvtData.channelIndex( j));
         // The goal is two columns short of the other rows, so the trailing comma keeps the ID
         // text aligned with the values below.
         labelRow2.rightJustify(theEvtData.getChannelID(chanIdx)+",", 
                                2+16*k + 9 - 2);

         String sensorStr = GenericEvent.intToSensorType(theEvtData.getSensorType(chanIdx));
         // When the type code has no name, the raw code is appended, for example "UNKNOWN (99)".
         if (sensorStr.equalsIgnoreCase("UNKNOWN")) {
           sensorStr += " (";
           sensorStr += theEvtData.getSensorType(chanIdx);
           sensorStr += ")";
         }

         sensorRow3.rightJustify(sensorStr, 2+16*k + 9 + 1);

         sensorRow4.rightJustify("s/n "+theEvtData.getSensorSN(chanIdx), 
                          2+16*k + 9);
         // Mapping and inversion rows are filled only for application version 260 and above; the
         // same test at the bottom decides whether they are printed at all.
         if (theEvtData.getAppVersion() >= 260) {
           // Validation runs only on the first channel of each triple (index 0, 3, 6, ...). It can
           // rewrite the mapping of that channel and the next two before they are read here.
           if ((chanIdx%3) == 0) validateChannelMapping(theEvtData, chanIdx);
           // The low seven bits hold a 0-based physical channel, printed from 1; a stored 0x02
           // prints "3".
           mapRow5.rightJustify(""+
                 ((theEvtData.getChannelPhysicalMapping(chanIdx)&0x7f) + 1), 2+16*k + 9);
           String invStr = "no";
           // Bit 0x80 of the same mapping byte marks the channel as inverted.
           if ((theEvtData.getChannelPhysicalMapping(chanIdx)&0x80) != 0) {
             invStr = "yes";
           }
           invRow6.rightJustify( invStr, 2+16*k + 9);
         }
         nRow7.rightJustify(""+ theEvtData.getSensorOffsetN(chanIdx), 2+16*k + 9);
         eRow8.rightJustify(""+ theEvtData.getSensorOffsetE(chanIdx), 2+16*k + 9);
         upRow9.rightJustify(""+ theEvtData.getSensorOffsetUp(chanIdx), 2+16*k + 9);
         // Altitude and azimuth share one cell: the altitude with its comma ends five columns
         // before the goal, and the azimuth is then right-justified to the goal. If the row is
         // already past that point, the azimuth is simply appended.
         dRow10.rightJustify(""+ theEvtData.getSensorAltitude(chanIdx)+",", 
                                2+16*k + 9 - 5);
         dRow10.rightJustify(""+ theEvtData.getSensorAzimuth(chanIdx), 2+16*k + 9);
       }
       str+=labelRow1.toString();
       str+="\n";
       str+=labelRow2.toString();
       str+="\n";
       str+=sensorRow3.toString();
       str+="\n";
       str+=sensorRow4.toString();
       str+="\n";
       if (theEvtData.getAppVersion() >= 260) {
         str+=mapRow5.toString();
         str+="\n";
         str+=invRow6.toString();
         str+="\n";
       }
       str+=nRow7.toString();
       str+="\n";
       str+=eRow8.toString();
       str+="\n";
       str+=upRow9.toString();
       str+="\n";
       str+=dRow10.toString();
       str+="\n";
       str+="\n";
       i = i + 3;
     }

     // display gain, fullscale, sensitivity, damping, natural freq and EpiSensor info
     i=0;
     // Third block type: gain, full scale, sensitivity, damping and natural frequency for every
     // channel, plus four rows that hold values only for sensor type 32.
     while (i < theEvtData.getUsedChannels()) {
       int firstCol = i;
       int lastCol = i+2;
       ChannelInfoBuf labelRow1 = new ChannelInfoBuf();  
       ChannelInfoBuf labelRow2 = new ChannelInfoBuf();
       ChannelInfoBuf valueRow3 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow4 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow5 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow6 = new ChannelInfoBuf();
       ChannelInfoBuf valueRow7 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow8 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow9 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow10 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow11 = new ChannelInfoBuf();
       labelRow1.append("Ch    ");
       labelRow2.append("  Gain:");
       valueRow3.append("  Fullscale:");
       labelRow4.append("  Sensitivity:");
       labelRow5.append("  Damping:");
       labelRow6.append("  NatFreq:");
       valueRow7.append("  EpiSensor only:");
       labelRow8.append("   CalCoil:");
       labelRow9.append("   Sensor Gain:");
       labelRow10.append("   Range:");
       labelRow11.append("   Sensed Range:");
       for(j=firstCol; (j <= lastCol) && (j<theEvtData.getUsedChannels()); j++) {
         k = j-firstCol+1;
         int chanIdx = theEvtData.channelIndex(j) - 1;
         labelRow1.padTo(2+16*k + 4);
         labelRow1.append(""+ theEvtData.channelIndex( j));
         labelRow2.rightJustify(""+ theEvtData.getSensorGain(chanIdx), 
                                2+16*k + 9);
         valueRow3.rightJustify(Misc.places(theEvtData.getFullScale(chanIdx), 2)+"V", 
                                2+16*k + 9);
         labelRow4.rightJustify(Misc.places(theEvtData.getSensitivity(chanIdx),4)+"V/g", 
                                2+16*k + 9);
         labelRow5.rightJustify(Misc.places(theEvtData.getDamping(chanIdx),4), 
                                2+16*k + 9);
         labelRow6.rightJustify(Misc.places(theEvtData.getNaturalFrequency(chanIdx),2)+"Hz", 
                                2+16*k + 9);
         // Only sensor type code 32 carries the cal coil, sensor gain, range and sensed range
         // values; other types print "---" so the columns stay aligned.
         if (theEvtData.getSensorType(chanIdx) == 32) {
           labelRow8.rightJustify((Misc.places(theEvtData.getCalCoilSensitivity(chanIdx),4)), 
                                2+16*k + 9);
           labelRow9.rightJustify(""+ theEvtData.getEpiSensorGain(chanIdx), 
                                2+16*k + 9);
           labelRow10.rightJustify(GenericEvent.intToRangeCodeString(theEvtData.getSensorRangeCode(chanIdx)), 
                                2+16*k + 9);
           labelRow11.rightJustify(
                         GenericEvent.intToRangeCodeString(theEvtData.getSensorSensedRangeCode(chanIdx)), 
                                2+16*k + 9);
         }
         else {
           labelRow8.rightJustify("---", 2+16*k + 9);
           labelRow9.rightJustify("---", 2+16*k + 9);
           labelRow10.rightJustify("---", 2+16*k + 9);
           labelRow11.rightJustify("---", 2+16*k + 9);
         }
       }
       str+=labelRow1.toString();
       str+="\n";
       str+=labelRow2.toString();
       str+="\n";
       str+=valueRow3.toString();
       str+="\n";
       str+=labelRow4.toString();
       str+="\n";
       str+=labelRow5.toString();
       str+="\n";
       str+=labelRow6.toString();
       str+="\n";
       str+=valueRow7.toString();
       str+="\n";
       str+=labelRow8.toString();
       str+="\n";
       str+=labelRow9.toString();
       str+="\n";
       str+=labelRow10.toString();
       str+="\n";
       str+=labelRow11.toString();
       str+="\n";
       str+="\n";
       i = i + 3;
     }

     // display triggering parameters (Threshold, STA/LTA)
     i=0;
     // Fourth block type: trigger settings. Its columns sit six positions further right (8+16*k)
     // to make room for the longer row labels.
     while (i < theEvtData.getUsedChannels()) {
       int firstCol = i;
       int lastCol = i+2;
       ChannelInfoBuf labelRow1 = new ChannelInfoBuf();  
       ChannelInfoBuf labelRow2 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow3 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow4 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow5 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow6 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow7 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow8 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow9 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow10 = new ChannelInfoBuf();
       ChannelInfoBuf labelRow11 = new ChannelInfoBuf();
       labelRow1.append("Ch    ");
       labelRow2.append("Trigger Filter:");
       labelRow3.append("Trigger Type:");
       // This test, repeated below, decides whether the extended trigger layout is used: header
       // version 140 or 150, or raw instrument type 20 with application version 1000 or above. The
       // extra leading space keeps the threshold labels aligned with the longer labels of that
       // layout.
       if (evtHeaderVersionUsed != 0 || (theEvtData.getRawInstrumentType() == 20 && theEvtData.getAppVersion() >= 1000)) {
         labelRow4.append(" ");
         labelRow5.append(" ");
       }
       labelRow4.append("Trigger Threshold:");
       labelRow5.append("Detrigger Threshold:");
       labelRow6.append(" STA Length(sec):");
       labelRow7.append(" LTA Length(sec):");
       labelRow8.append(" Trigger Ratio:");
       labelRow9.append(" Detrigger% of Trigger:");
       labelRow10.append("Alarm Trig Threshold:");
       labelRow11.append("Votes:");
       for(j=firstCol; (j <= lastCol) && (j<theEvtData.getUsedChannels()); j++) {
         // Stays 0 when the extended layout is off, so such events always show threshold values
         // and dashes for the STA/LTA rows.
         int trigType = 0;
         k = j-firstCol+1;
         int chanIdx = theEvtData.channelIndex(j) - 1;
         labelRow1.padTo(8+16*k + 4);
         labelRow1.append(""+ theEvtData.channelIndex( j));
         if (evtHeaderVersionUsed != 0 || (theEvtData.getRawInstrumentType() == 20 && theEvtData.getAppVersion() >= 1000)) {
           trigType = theEvtData.getTriggerType(chanIdx);
           labelRow2.rightJustify(eVal(theEvtData.getTriggerFilterType(chanIdx), AltusFilterTypes, filterDesc), 
                                      8+16*k + 9);
           labelRow3.rightJustify(eVal(trigType, triggerTypes, triggerDesc), 
                                      8+16*k + 9);
         }
         // 0 = threshold trigger, otherwise STA/LTA
         if (trigType == 0) {
           // Thresholds are stored as fractions of full scale and printed as percentages; 0.01
           // prints "1.000%FS".
           labelRow4.rightJustify(Misc.places(theEvtData.getThreshold(chanIdx)*100.0, 3)+"%FS", 
                                      8+16*k + 9);
           labelRow5.rightJustify(Misc.places(theEvtData.getDetriggerThreshold(chanIdx)*100.0, 3)+"%FS", 
                                      8+16*k + 9);
           labelRow6.rightJustify("----", 8+16*k + 9);
           labelRow7.rightJustify("----", 8+16*k + 9);
           labelRow8.rightJustify("----", 8+16*k + 9);
           labelRow9.rightJustify("----", 8+16*k + 9);
         }
         else {
           labelRow4.rightJustify("----", 8+16*k + 9);
           labelRow5.rightJustify("----", 8+16*k + 9);
           labelRow6.rightJustify(Misc.places(theEvtData.getSTALength(chanIdx), 1), 
                                      8+16*k + 9);
           labelRow7.rightJustify(""+ theEvtData.getLTALength(chanIdx), 
                                      8+16*k + 9);
           labelRow8.rightJustify(Misc.places(theEvtData.getSTALTATriggerRatio(chanIdx), 1), 
                                      8+16*k + 9);
           // The detrigger percent is printed with no decimal places.
           labelRow9.rightJustify(Misc.places(theEvtData.getSTALTADetriggerPercent(chanIdx), 0)+"%", 
                                      8+16*k + 9);
         }
         labelRow10.rightJustify(Misc.places(theEvtData.getAlarmThreshold(chanIdx)*100.0, 3)+"%FS",
                                      8+16*k + 9);
         labelRow11.rightJustify(""+ theEvtData.getChannelVotes(chanIdx), 
                                 8+16*k + 9);
       }
       str+=labelRow1.toString();
       str+="\n";
       // Filter and type rows, and the STA/LTA rows below, are emitted only under the same
       // condition that filled them.
       if (evtHeaderVersionUsed != 0 || (theEvtData.getRawInstrumentType() == 20 && theEvtData.getAppVersion() >= 1000)) {
         str+=labelRow2.toString();
         str+="\n";
         str+=labelRow3.toString();
         str+="\n";
       }
       str+=labelRow4.toString();
       str+="\n";
       str+=labelRow5.toString();
       str+="\n";
       if (evtHeaderVersionUsed != 0 || (theEvtData.getRawInstrumentType() == 20 && theEvtData.getAppVersion() >= 1000)) {
         str+=labelRow6.toString();
         str+="\n";
         str+=labelRow7.toString();
         str+="\n";
         str+=labelRow8.toString();
         str+="\n";
         str+=labelRow9.toString();
         str+="\n";
       }
       str+=labelRow10.toString();
       str+="\n";
       str+=labelRow11.toString();
       str+="\n";
       str+="\n";
       i = i + 3;
     }

     // Only the extended header versions carry this field; a value of 1 means causal, and any
     // other value is printed as non-causal.
     if (evtHeaderVersionUsed != 0) {
       String filterStr = "Causal";
       if (theEvtData.getAntiAliasFilter() != 1) {
         filterStr = "Non-Causal";
       }
       str += "Anti-alias Filter: "+filterStr  +"\n";
     }

     // external trigger votes, keyboard trigger votes, stream dependent triggers
     str+="External Trigger Votes: "+ theEvtData.getExternalVotes()+"\n";
     // External and keyboard votes are global, not per channel, so they follow the per-channel
     // trigger table.
     str+="Keyboard Trigger Votes: "+ theEvtData.getKeyboardVotes()+"\n";

     str += "Stream: Votes to trigger: "+ theEvtData.getTriggerVotes() ;
     str += ", Votes to detrigger: "+ theEvtData.getDetriggerVotes() +"\n";
     str += "\n";

     // Altus GPS operating specs
     str+="GPS";
     // The GPS mode is an exact code, decoded with eVal rather than eMask.
     val = theEvtData.getGpsMode();
     str += eVal(val, gpsModeValues, gpsModeDesc) ;
     str += "\n";
     str+="GPS turn on interval: "+ theEvtData.getGpsTurnOnInterval()  +" minute(s)\n";
     str+="GPS maximum on time: "+ theEvtData.getGpsMaxTurnOnTime()    +" minute(s)\n";
     // The GPS local offset is printed in hours with two decimals.
     str+="All times as set manually, or " +Misc.places(theEvtData.getGpsLocalOffset(),2)+" hour(s) from UTC if from GPS\n";

     str += "Clock Source:";
     val = theEvtData.getClockSource();
     str += eVal(val, clockSrc, clockDesc);
     str += "\n";

     str += "GPS Status byte decoded:\n";
     // The status byte is a bit set, so several lines can print; its lines come from eMask and
     // already end in "\n".
     val = theEvtData.getGpsStatus();
     str += eMask(val, gpsStatusErrcodes, gpsStatusDesc);
     str += "GPS SOH byte:\n";
     // The SOH byte is a single code, so at most one description prints.
     val = theEvtData.getGpsSOH();
     str += eVal(val, gpsSOHcodes, gpsSOHDesc);
     str += "\n";

     str += "GPS updated the RTC "+ theEvtData.getGPSRTCUpdates() ;
     str += " times since last reset\n";
     str += "Drift at last two RTC updates to UTC: ";
     // The drift and time fields below each hold two entries, index 0 and index 1, shown side by
     // side.
     str += theEvtData.getGPSDrift( 0) +" & " ;
     str += theEvtData.getGPSDrift( 1) +" msec\n";

     str += "Last GPS update times were:\n  "; 
     // GPS times are printed in GMT; an entry of 0 prints "none".
     str += convertTime(theEvtData.getGPSUpdate(0), false) ;
     str += " & " ;
     str += convertTime(theEvtData.getGPSUpdate(1), false) +"\n";

     str += "Last GPS turn on times were:\n  "; 
     str += convertTime(theEvtData.getGPSTurnOn(0), false) ;
     str += " & " ;
     str += convertTime(theEvtData.getGPSTurnOn(1), false) +"\n";

     str += "Last GPS lock times were:\n  "; 
     str += convertTime(theEvtData.getGpsLastLock(0), false) ;
     str += " & " ;
     str += convertTime(theEvtData.getGpsLastLock(1), false) ;
     str += "\n";
     str += "Count of times GPS lock timed out: ";
     str += theEvtData.getGPSLockfailures() ;
     str += "\n";

     str+= "\n";
     str+= "Modem strings [null terminated] from header:\n";

     // Modem strings are printed as returned, without quoting, so an empty string leaves the label
     // alone.
     str += "  Initialization: "+theEvtData.getModemInit();
     str += "\n";

     str += "  Dialing prefix: "+theEvtData.getModemPrefix();
     str += "\n";
    
     str += "  Dialing suffix: "+theEvtData.getModemSuffix();
     str += "\n";

     str += "  Hangup command: "+theEvtData.getModemHangup();
     str += "\n";

     str += "  Callout message: "+theEvtData.getModemCallMsg();
     str += "\n";
     str += "  Callout acknowledge message: "+theEvtData.getModemAckMsg();
     str += "\n";

     str += "Cellular phone parameters:\n";
     // Bit 0 of the CPPC value enables the power control output; this line appears only for the
     // extended header versions.
     if (evtHeaderVersionUsed != 0) {
       String cppcStr = "disabled";
       if ((theEvtData.getModemCPPC() & 1) == 1) {
         cppcStr = "enabled";
       }
       str += "  Cellular Phone Power Control (CPPC) output ";
       str += cppcStr;
       str += "\n";
     }

     str += "  CPPC duration: "+theEvtData.getModemCPPCDuration()+" minutes";
     str += "\n";
     str += "  CPPC warmup: "+theEvtData.getModemCPPCWarmup()+" minutes";
     str += "\n";

     // Bit 1 turns on the cellular trigger, and bit 2, checked only when bit 1 is set, picks the
     // impulse-trigger wording over the duration wording.
     if ((theEvtData.getModemCPPC() & 2) == 2) {
       str += "  Cellular trigger ";
       str += "enabled";
     }
     else {
       str += "  Cellular trigger ";
       str += "disabled";
     }

     str += "\n";

     if ((theEvtData.getModemCPPC() & 2) == 2) {
       if ((theEvtData.getModemCPPC() & 4) == 4) {
         str += "    Impulse trigger: pre-event + post-event\n";
       }
       else {
         str += "    Duration: CPPC duration + CPPC warmup\n";
       }
     }
     str += "  Call-in windows times or timed event start times:\n";
     // Five windows are stored as minutes from midnight; a negative value prints OFF, and 135
     // gives hour 2 and minute 15, each passed through Misc.itoa with width 2.
     for (i=0; i < 5; i++) {
       if (theEvtData.getModemCPPCWindow( i) < 0) 
         str +=  "   OFF  ";
       else {
         str += "   "+Misc.itoa(theEvtData.getModemCPPCWindow( i)/60, 2);
         str += ":"+Misc.itoa(theEvtData.getModemCPPCWindow( i)%60, 2);
       }         
     }
     str += "\n";

     str = str + "Checkin Time (callout): ";
     // The check-in time uses the same minutes-from-midnight split as the windows, followed by the
     // days-to-skip count.
     if (theEvtData.getDailyCheckin()) {
       str += Misc.itoa(theEvtData.getDailyCkiMinutes()/60, 2);
       str += ":"+Misc.itoa(theEvtData.getDailyCkiMinutes()%60, 2);
       str += ", skip "+theEvtData.getDailyCkiDays()+" days\n";
     }
     else
       str += "Not active\n";


     str = str + "Phone Numbers:\n";
     // Phone number entries 0 and 1 are shown as numbers 1 and 2.
     str = str + "  1: "+theEvtData.getPhoneNumber( 0);
     str = str + "    2: "+theEvtData.getPhoneNumber(1);
     str += "\n";

     str = str + "Auto answer/call modes:\n";
     // A zero flag value prints "None" and skips the call completion line; otherwise every
     // matching flag is listed by eMask.
     if (theEvtData.getModemFlags() == 0) {
       str += "  None";
       str += "\n";
     }
     else {
       val = theEvtData.getModemFlags();
       str += eMask(val, modemFlagValues, modemFlagDesc);
       str += "  Call completion ";
       if (theEvtData.getModemCompleteCall()) {
         str += "enabled\n";
       }
       else {
         str += "disabled\n";
       }
     }

     str = str + "Wait for connection "+theEvtData.getModemWait()+" seconds";
     str += "\n";
     str = str + "Pause "+theEvtData.getModemPause()+" seconds between calls";
     str += "\n";
     str = str + "Extend pause between calls "+theEvtData.getModemExtendCall()+" minutes";
     str += "\n";
     str = str + "Max dial attempts: "+theEvtData.getModemMaxDials();
     str += "\n";
     str += "\n";

     // display peak-to-peak values
     i=0;
     // Last block type: peak-to-peak voltage per channel, computed from the sample data and not
     // from the header peaks.
     while (i < theEvtData.getUsedChannels()) {
       int firstCol = i;
       int lastCol = i+2;
       ChannelInfoBuf labelRow1 = new ChannelInfoBuf();  
       ChannelInfoBuf labelRow2 = new ChannelInfoBuf();
       labelRow1.append("Ch    ");
       labelRow2.append("  Peak-to-peak:");
       for(j=firstCol; (j <= lastCol) && (j<theEvtData.getUsedChannels()) ; j++) {
         k = j-firstCol+1;
         labelRow1.padTo(2+16*k + 4);
         // This heading shows the channel ID rather than the channel number used in the other
         // tables.
         labelRow1.append(""+ theEvtData.getChannelID(theEvtData.channelIndex(j) - 1));
  
         // Copies used channel j's samples into an array so that DataSet can scan them for the
         // maximum and minimum.
         scans = theEvtData.getScanCount();
         double [] evtTempVbuf = new double [scans];
         for (int n=0; n < scans; n++) {
           evtTempVbuf[n] = theEvtData.getEvtData(j, n);
         }
         DataSet evtTempVbuf2 = new DataSet(evtTempVbuf);
  
         // The difference is divided by 1000 like the channel files; samples from -800 to 1200
         // print 2.000000V.
         labelRow2.rightJustify(Misc.places((evtTempVbuf2.maxPeak()-evtTempVbuf2.minPeak())/1000.0, 6)+"V", 
                                2+16*k + 10);
       }
       str+=labelRow1.toString();
       str+="\n";
       str+=labelRow2.toString();
       str+="\n";
       str+="\n";
       i = i + 3;
     }
     str+="\n";
  
     return str;
   }

   /**
    * Checks that the three channels starting at nCh map onto physical channels nCh, nCh+1 and
    * nCh+2 in some order. If not, or if all three mappings are zero, it resets them to the
    * identity mapping nCh→nCh, nCh+1→nCh+1, nCh+2→nCh+2.
    */
   public void validateChannelMapping(GenericEvent theEvtData, int nCh)
   {
     boolean wiredIncorrect = false;
     boolean noMapping = true;
     boolean threeChAssigned[] = new boolean[3];
     int i, mapPhysicalCh;
  
     // One flag per physical slot in the triple, set when some channel maps onto it.
     threeChAssigned[2] = threeChAssigned[1] = threeChAssigned[0] = false;
     // Only the low seven bits are compared, so the inversion bit does not affect validation.
     for (i=nCh; i < (nCh+3); i++) {
       if ((mapPhysicalCh = (theEvtData.getChannelPhysicalMapping( i)&0x7f)) != 0) {
         noMapping = false;
       }
       // Mappings that point outside the triple are ignored, which leaves a slot unset and forces
       // the reset.
       if ((mapPhysicalCh-nCh) >= 0 && (mapPhysicalCh-nCh) <= 2) {
         threeChAssigned[mapPhysicalCh-nCh] = true;
       }
     }
     // With nCh 3 and mappings 3, 5, 4 all three slots are covered and nothing changes; with 3, 3,
     // 4 slot 2 stays false and the mappings are reset.
     if (threeChAssigned[0] == false) wiredIncorrect = true;
     if (threeChAssigned[1] == false) wiredIncorrect = true;
     if (threeChAssigned[2] == false) wiredIncorrect = true;
  
     // Mappings of all zero also count as unmapped even when nCh is 0, although the reset then
     // writes the same 0, 1, 2 layout.
     if (noMapping || wiredIncorrect) {
       theEvtData.setChannelPhysicalMapping( nCh, nCh);
       theEvtData.setChannelPhysicalMapping( nCh+1, nCh+1);
       theEvtData.setChannelPhysicalMapping( nCh+2, nCh+2);
     }
   }

   /**
    * Decodes a bit set: each table code that shares a bit with value adds an indented line with
    * its description. If nothing matched, a zero value prints "None Known" and any other value
    * prints "Unknown" with four hex digits.
    */
   public String eMask(int value, int[] valueSet, String [] strSet) {
     String ret = "";
     int i;
     for(i=0; i < valueSet.length; i++) {
       if ((value & valueSet[i]) != 0) {
         ret += "  "+strSet[i]+"\n";
       }
     }
     if (ret.length() == 0) {
       if (value == 0) {
         ret += "None Known\n";
       }
       else {
         ret += "Unknown ("+Misc.toHex(value, 4)+")\n";
       }
     }
     return ret;
   }

   /**
    * Decodes a single code by exact match and returns the description with a leading space. A
    * value missing from the table returns " Unknown" with its four-digit hex form.
    */
   public String eVal(int value, int[] valueSet, String [] strSet) {
     String ret = "";
     int i;
     for(i=0; i < valueSet.length; i++) {
       if (value == valueSet[i]) {
         ret += " "+strSet[i];
       }
     }
     if (ret.length() == 0) {
       ret += " Unknown ("+Misc.toHex(value,4)+")";
     }
     return ret;
   }

   /**
    * Formats the current local time as month abbreviation, day, year, hour and minute; it stamps
    * the first line of the header file.
    */
   public String convertSystemTime() {
     // format the current time as short date and short time
     LocalCalendar timer = new LocalCalendar();
     StringBuffer result = new StringBuffer();

     // use numeric code for month
     int k = timer.get(Calendar.MONTH) * 3;
     // Calendar.MONTH is zero-based, so March gives 2, k becomes 6, and the substring from 6 to 9
     // is "Mar".
     result.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(k, k+3));
     result.append(" " + timer.get(Calendar.DAY_OF_MONTH));
     result.append(", " + timer.get(Calendar.YEAR));

     result.append("  " + Misc.itoa(timer.get(Calendar.HOUR_OF_DAY), 2));
     result.append(":" + Misc.itoa(timer.get(Calendar.MINUTE), 2));
     return result.toString();
   }

   /**
    * Formats a millisecond timestamp the same way as convertSystemTime but adds seconds and
    * milliseconds; isLocal picks LocalCalendar, otherwise GMTCalendar.
    */
   public String convertTime(long milli, boolean isLocal)
   {
     // A zero timestamp means the field was never set and prints "none" rather than a calendar
     // date.
     if (milli == 0) return "none";
     GregorianCalendar timer;
     if (isLocal)
       timer = new LocalCalendar(milli);
     else
       timer = new GMTCalendar(milli);

     StringBuffer result = new StringBuffer();

     // use numeric code for month
     int k = timer.get(Calendar.MONTH) * 3;
     result.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(k, k+3));
     result.append(" " + timer.get(Calendar.DAY_OF_MONTH));
     result.append(", " + timer.get(Calendar.YEAR));

     result.append("  " + Misc.itoa(timer.get(Calendar.HOUR_OF_DAY), 2));
     result.append(":" + Misc.itoa(timer.get(Calendar.MINUTE), 2));
     result.append(":" + Misc.itoa(timer.get(Calendar.SECOND), 2));
     result.append("." + Misc.itoa(timer.get(Calendar.MILLISECOND), 3));
     return result.toString();
   }

   /**
    * One output row of a per-channel table; text is appended left to right, and padTo and
    * rightJustify place each value by column.
    */
   class ChannelInfoBuf {
     StringBuffer sbuf = new StringBuffer();

     public void append(String value) {
       sbuf.append(value);
     }

      /**
       * Adds spaces only while the row is shorter than goal; a row already longer is left alone,
       * with no truncation.
       */
      public void padTo(int goal) {
       while (sbuf.length() < goal) {
         sbuf.append(' ');
       }
     }

     /**
      * Makes value end at column goal when the row is short enough: a 10-character value with goal
      * 28 pads the row to 18, then appends. If the row is already longer, the value is just
      * appended after it.
      */
     public void rightJustify(String value, int goal) {
       padTo(goal - value.length());
       sbuf.append(value);
     }
     public String toString() {
       return sbuf.toString();
     }
   }


   /**
    * Creating the instance runs the whole conversion, because all work happens in the constructor.
    */
   public static void main(String[] theArguments) {
      new K2ASCII(theArguments);
   }

}
