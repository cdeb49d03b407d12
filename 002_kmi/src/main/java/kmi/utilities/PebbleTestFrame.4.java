package kmi.utilities;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 * Swing frame that gathers the results of a batch of unit tests into a report folder named after
 * the batch start time.
 */
public class PebbleTestFrame extends JFrame
{
   /**
    * Shared settings that processReports reads ReportDir, DBDir, RetrieveData and Script from, so
    * it must be assigned before any report is built.
    */
   public static ConfigFile _cfg=null;
   Font bigFont = new Font("Dialog", 1, 18);

   String _version="0.16";

   // Used for csv summary spreadsheet
   Parameters _csvResults=new Parameters();

// Builds the report folder for a batch of unit tests: retrieves unit data,
// writes per-unit HTML and text reports, then the batch summary and CSV.
void processReports(String batchDir)
{
   int i;
   String serialNumber;
   String esn;
   String eth1;
   String lbb;
   // Per-batch data: StartTime, EndTime, LowTemp, HighTemp, Aborted and the
   // UnitSN/UnitESN/UnitEth1/UnitLBB keys numbered from 1.
   ConfigFile cfg=new ConfigFile(batchDir+File.separator+"unitdirs.cfg");
   int unitsToDownload;
   int unitsDownloaded;
   int unit;
   try {
      cfg.read();
   }
   catch (IOException e) {
      GUI.error("Intermediate batch data not found");
      return;
   }

   // Full scale is split over 2^23 = 8388608 counts, so the high-range gain is 20/8388608, about
   // 2.384e-6 per count.
   double adcRes=(double)0x800000;  // 2^23 counts
   double gain=20.0/adcRes;
   double logGainRatio=Math.log(10.0);

   long sTime=cfg.getLong("StartTime",0);
   long eTime=cfg.getLong("EndTime",0);
   int lowTemp=cfg.getInt("LowTemp",0);
   int highTemp=cfg.getInt("HighTemp",0);
   boolean wasAborted=cfg.getBoolean("Aborted",false);

   LocalCalendar lc=new LocalCalendar(sTime);
   String reportName=lc.toFileName();
   String reportDir=_cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+reportName;
   boolean getData=_cfg.getBoolean("RetrieveData",true);

   // Create the report directory
   File dir=new File(reportDir);
   // The folder name comes only from StartTime, so running the same batch again stops here rather
   // than overwriting an earlier report.
   if (dir.exists()) {
      GUI.error("Report directory "+reportDir+" already exists!");
      return;
   }
   dir.mkdirs();

   // Count the units so the per-unit error and warning lists can be sized
   i=0;
   // Units are numbered 1, 2, 3 and so on. Counting stops at the first missing UnitSN, so a gap in
   // the numbering hides every unit after it. With no units the arrays have length 0 and the loop
   // below ends at once.
   for (;;) {
      unit=i+1;
      serialNumber=cfg.getValue("UnitSN"+unit);
      if (serialNumber==null)
         break;
      i++;
   }
   unitsToDownload=i;
   Vector errs[]=new Vector[unitsToDownload];
   Vector warnings[]=new Vector[unitsToDownload];

   String failUnits="";
   String passUnits="";
	String reviewUnits="";  // PASS units that need to be reviewed

   unitsDownloaded=0;
   // unitsDownloaded is both the unit number minus one and the index into errs and warnings. If
   // the loop ends early, the summary later covers only the units handled so far.
   do {
      unit=unitsDownloaded+1;

      serialNumber=cfg.getValue("UnitSN"+unit);
      esn=cfg.getValue("UnitESN"+unit);
      eth1=cfg.getValue("UnitEth1"+unit);
      lbb=cfg.getValue("UnitLBB"+unit);
      if (serialNumber == null)
         break;

      String dbDir=_cfg.getValue("DBDir","C:\\Temp\\");
      // Normalise to a trailing separator so the LBB file name can be appended directly.
      if (dbDir.endsWith(File.separator) == false)
         dbDir=dbDir+File.separator;

      String fname=dbDir+"LBB_"+lbb+".cfg";
      ConfigFile lbbCfg=new ConfigFile(fname);
      try {
         lbbCfg.read();
      }
      catch (IOException e) {
         GUI.info("Could not open LBB entry(1)");
         break;
      }
      double highRef=lbbCfg.getDouble("HighRangeRef",19.504762);
      double lowRef=lbbCfg.getDouble("LowRangeRef",2.048);
      // For example, the default 2.048 becomes 16.384.
      lowRef=lowRef*8.0;

      // The fourth character of a data file name encodes its hour (0-9, then A-Z)
      String alphaString="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String fileString;

      errs[unitsDownloaded]=new Vector();
      warnings[unitsDownloaded]=new Vector();

      try {
         // Retrieve data files from the unit

         if (getData) {
            String destDir2=_cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+reportName
               +File.separatorChar+"unit_"+serialNumber+"_data";
            dir=new File(destDir2);
            dir.mkdirs();

            String srcDir="/data/cont/P"+serialNumber+"/Data/";
            String destDir;
            String dateDirectory;
            String fileName;

            // Get data for all days covered by the test sequence

            // start of the first day, in ms since epoch
            long days=sTime/86400000;
            days=days*86400000;
            String subDir;
            Calendar fileCal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            fileCal.setTime(new Date(sTime));
            // Only files from two hours before the start hour onward are fetched on the first day.
            // The value is clamped at 0, so no files from the previous day are requested.
            int startHour=fileCal.get(Calendar.HOUR_OF_DAY)-2; // Could be previous day
            if (startHour < 0)
               startHour=0;
            // Every day whose midnight falls before EndTime is fetched, which includes the end day
            // when the test ends after midnight.
            while (days < eTime) {
               // The millisecond date used in the loop begins at 00:00:00 on the day
               // of interest.
               fileCal.setTime(new Date(days));
               subDir="D";
               // The folder name is D followed by year mod 100, month and day. Calendar months are
               // 0-based, hence the +1.
               subDir+=Misc.itoa((fileCal.get(Calendar.YEAR)%100),2);
               subDir+=Misc.itoa((fileCal.get(Calendar.MONTH)+1),2);
               subDir+=Misc.itoa((fileCal.get(Calendar.DAY_OF_MONTH)),2);
               destDir=destDir2+File.separatorChar+subDir;
               dir=new File(destDir);
               dir.mkdirs();
               srcDir="/data/cont/P"+serialNumber+"/Data/"+subDir;
               String cmd="plink -ssh root@"+eth1+" -pw YOUR_PASSWORD \"ls -1 "+srcDir+"\"";
               try {
                  // Each line printed by the remote "ls -1" is treated as one file name in that
                  // day's folder.
                  String rv[]=SystemCall.runWithStdIO(cmd,null,null);
                  int j;
                  for (j=0; j<rv.length; j++) {
                     fileName=rv[j];
                     // A name shorter than four characters throws here. The catch below then ends
                     // retrieval for this unit's remaining days.
                     fileString=fileName.substring(3,4);
                     int k;
                     int skip=0;
                     // A character not in alphaString never sets skip, so such files are always
                     // downloaded.
                     for (k=0; k<alphaString.length(); k++) {
                        if (fileString.equals(alphaString.substring(k,k+1))) {
                           if (k<startHour)
                              skip=1;
                           break;
                        }
                     }
                     if (skip == 1)
                        continue;
                     GUI.floater("Get "+serialNumber+": "+subDir+"/"+fileName, bigFont);
                     // A failed download skips the rest of this day's files, but the next day is
                     // still tried.
                     if (download(eth1,srcDir+"/"+fileName,destDir) == false)
                        break;
                     GUI.floater(null);
                  }
               }
               catch (Exception e) {
                  System.err.println("Retrieval listing failure for "+srcDir+": "+e.toString());
                  // After a listing failure no further days are fetched for this unit. Its report
                  // is still written from the steps file.
                  break;
               }
               days=days+86400000;
               // Only the first day is trimmed by hour; later days are fetched whole.
               startHour=0;
            }
         }

         // Now generate report for unit

         BufferedWriter reportFile=new BufferedWriter(new FileWriter(
                                                         _cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+
                                                         reportName+File.separatorChar+"unit_"+serialNumber+".html"));
         BufferedWriter reportFileTxt=new BufferedWriter(new FileWriter(
                                                            _cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+
                                                            reportName+File.separatorChar+"unit_"+serialNumber+".txt"));

         // Open unit report 'steps' file
         BufferedReader inFile=new BufferedReader(new FileReader(batchDir+File.separator+serialNumber+".steps"));

         String logEntry;
         String moreString="";
         while (inFile != null) {
            logEntry=inFile.readLine();
            if (logEntry==null)
               break;
            System.out.println("Step line: "+logEntry);
            StringTokenizer st=new StringTokenizer(logEntry);
            // Every line must hold at least a time stamp and a command token, since nextToken
            // throws when the tokens run out.
            st.nextToken(); // Skip time stamp
            String command=st.nextToken();
            // The text report records only the command names, including ones the HTML report does
            // not recognise.
            reportFileTxt.write(command);
            reportFileTxt.newLine();

            // Commands match regardless of case. Each handled command ends with continue, and an
            // unknown command adds nothing to the HTML.
            if (command.equalsIgnoreCase("ADCSHORT")) {
               moreString+="ADC Shorting Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("CALDAC")) {
               moreString+="CALDAC Span Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("CMRR")) {
               moreString+="CMRR Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("DEVICES")) {
               moreString+="Storage devices check";
               moreString+="<BR>";
               continue;
            }

            // Any ERROR line marks the unit as failed. The remaining tokens are joined with single
            // spaces, so the original spacing is lost.
            if (command.equalsIgnoreCase("ERROR")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+="<font color=red>";
               moreString+="Error: "+errString;
               moreString+="</font>";
               moreString+="<BR>";
               errs[unitsDownloaded].add(errString);
               continue;
            }

            if (command.equalsIgnoreCase("INFO")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+=errString;
               moreString+="<BR>";
               continue;
            }

            // gain is declared outside the unit loop, so a range command carries over into the
            // next unit until another range command resets it.
            if (command.equalsIgnoreCase("HIGHRANGE")) {
               gain=20.0/adcRes;
               moreString+="Set to HIGH range";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("LOWRANGE")) {
               // Low range: 2.5/8388608, about 2.98e-7 per count.
               gain=2.5/adcRes;
               moreString+="Set to LOW range";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("MPOSSHORT")) {
               moreString+="Mass Position shorting check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("MPOSSPAN")) {
               moreString+="Mass Position span/zero check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("NOISETEST")) {
               moreString+="Noise Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("SENSORCTRL")) {
               moreString+="Sensor Control check";
               moreString+="<BR>";
               continue;
            }

            // No <BR> is added because the H2 heading already breaks the line.
            if (command.equalsIgnoreCase("SUBTITLE")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+="<H2>";
               moreString+=errString;
               moreString+="</H2>";
               continue;
            }

            if (command.equalsIgnoreCase("RAMP")) {
               // RAMP needs three tokens. The third, the ramp duration, is read only to check it
               // is present.
               int tempFrom=Misc.atoi(st.nextToken());
               int tempTo=Misc.atoi(st.nextToken());
               Misc.atoi(st.nextToken()); // ramp minutes
               moreString+="Temperature ramped "+tempFrom+" to "+tempTo;
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("SDTEST")) {
               moreString+="SD card check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("TEMP")) {
               moreString+="Temperature set to "+st.nextToken();
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("TIMING")) {
               moreString+="Timing mode set to "+st.nextToken();
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("USB1TEST")) {
               moreString+="USB1 check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("USB0TEST")) {
               moreString+="USB0 check";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("VCOCHECK")) {
               moreString+="VCO Pull Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("VCOVERIFY")) {
               moreString+="VCO Recovery Test";
               moreString+="<BR>";
               continue;
            }

            if (command.equalsIgnoreCase("WAITGPS")) {
               String waitString=st.nextToken();
               int percent=Misc.atoi(waitString);
               moreString+="Waited for GPS "+percent+"%";
               moreString+="<BR>";
               continue;
            }

            // Warnings do not fail a unit. They put it on the batch list of units that need
            // review.
            if (command.equalsIgnoreCase("WARNING")) {
               String errString="";
               for (;;) {
                  if (!st.hasMoreTokens())
                     break;
                  if (errString.length() > 0)
                     errString+=" ";
                  errString+=st.nextToken();
               }
               moreString+="Warning: "+errString;
               moreString+="<BR>";
               warnings[unitsDownloaded].add(errString);
            }
         }

         if (reportFile != null) {
            String linkColor="\"#0011CC\"";    // link color (blue)
            String visitedColor="\"#0011CC\""; // visited link color (blue)
            String activeColor="\"#FF3333\"";  // active (selected) link color (red)
            String color="bgcolor=\"#E0E0E0\"";

            String sHTML="";
               sHTML+="<!DOCTYPE html><HTML>\r\n";
               sHTML+="<HEAD>\r\n";
               sHTML+="<META http-equiv=\"Content-Type\" content=\"text/plain; charset=iso-8859-1\">";
               sHTML+="<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n";
               sHTML+="<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n";
               sHTML+="<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n";
            sHTML+="<TITLE>";
            reportFile.write(sHTML);
            reportFile.newLine();
            sHTML="UNIT REPORT";
            sHTML+="</TITLE>\r\n";
            sHTML+="</HEAD>\r\n";
				sHTML+="<BODY "+"link="+linkColor+" alink="+activeColor+" vlink="+visitedColor+" "+color+" "+"style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;\""+">";
            reportFile.write(sHTML);

            reportFile.write("<H1>");
            reportFile.write("UNIT REPORT");
            reportFile.write("</H1>");

            reportFile.write("For S/N: "+serialNumber);
            reportFile.write("<BR>");
            reportFile.write("  Eth0: "+eth1);
            reportFile.write("<BR>");
            reportFile.write("  ESN: "+esn);
            reportFile.write("<BR>");
            reportFile.write("  LBB: "+lbb);
            reportFile.write("<P>");

            reportFile.write("Started: "+new LocalCalendar(sTime).toString());
            reportFile.write("<BR>");
            // Pass or fail depends only on whether any ERROR line was seen.
            if (errs[unitsDownloaded].size() > 0) {
               reportFile.write("<font color=red>");
               reportFile.write("Failed.");
               reportFile.write("</font>");
               reportFile.write("<BR>");
            }
            if (errs[unitsDownloaded].size() <= 0) {
               reportFile.write("Ended: "+new LocalCalendar(eTime).toString());
               if (wasAborted)
                  reportFile.write(" - (Aborted)");
               else
                  reportFile.write(" - PASS");
            }
            else  {
               if (errs[unitsDownloaded].size() > 0) {
                  reportFile.write("Error(s):");
                  reportFile.write("<BR>");
               }
               for (int m=0; m<errs[unitsDownloaded].size(); m++) {
                  String errString=(String)errs[unitsDownloaded].get(m);
                  reportFile.write("&nbsp&nbsp<font color=red>");
                  reportFile.write(errString);
                  reportFile.write("</font>");
                  reportFile.write("<BR>");
               }
            }
            reportFile.write("<BR>");

            if (warnings[unitsDownloaded].size() > 0) {
               reportFile.write("Warning(s):");
               reportFile.write("<BR>");
            }
            for (int m=0; m<warnings[unitsDownloaded].size(); m++) {
               String warnString=(String)warnings[unitsDownloaded].get(m);
               reportFile.write("&nbsp&nbsp");
               reportFile.write(warnString);
               reportFile.write("<BR>");
            }
            reportFile.write("<P>");

            reportFile.write("Pebble ATE Software: v"+_version);

            reportFile.write("<P>");
            reportFile.newLine();
            // Integer.MAX_VALUE in LowTemp means no temperature range. A missing key reads as 0
            // and prints "0 to 0".
            if (lowTemp == Integer.MAX_VALUE)
               reportFile.write("Temperature range: N/A");
            else
               reportFile.write("Temperature range: "+lowTemp+" to "+highTemp);
            reportFile.write("<P>");

            reportFile.write(moreString);

            reportFile.write("<BR>");
            reportFile.write("</BODY>\r\n</HTML>");
            reportFile.newLine();
            reportFile.close();
            reportFileTxt.close();
         }
      }
      catch (IOException e) {
         GUI.error("Cannot create unit "+serialNumber+" report");
      }
      // This receives the whole array after each unit. Entries for units not yet processed are
      // still null.
      PebbleBTestUnit.reportUnitErrors(errs);
      unitsDownloaded++;
   } while (true);

   // Insert a copy of the test script into the report folder
   try {
      // The copy keeps only the last separator-delimited part of the script path as its file name.
      StringTokenizer seqTokens=new StringTokenizer(_cfg.getValue("Script","blank.seq"),File.separator);
      String baseName=null;
      while (seqTokens.hasMoreTokens()) {
         baseName=seqTokens.nextToken();
      }
      FileUtil.copy(_cfg.getValue("Script","blank.seq"),
                    _cfg.getValue("ReportDir","C:\\Temp\\")+File.separatorChar+reportName+File.separatorChar+baseName);
   }
   catch (IOException e) {
      GUI.error("Cannot copy script");
   }

   // Insert overall unit test report in report saved directory
   try {
      BufferedWriter batchFile=new BufferedWriter(new FileWriter(reportDir+File.separatorChar+"batch.txt"));
      if (batchFile != null) {
         batchFile.write("BATCH REPORT");
         batchFile.newLine();
         batchFile.newLine();
         batchFile.write("Started: "+new LocalCalendar(sTime).toString());
         batchFile.newLine();
         batchFile.write("Ended: "+new LocalCalendar(eTime).toString());
         if (wasAborted)
            batchFile.write(" - (Aborted)");
         batchFile.newLine();
         batchFile.newLine();
         if (lowTemp == Integer.MAX_VALUE)
            batchFile.write("Temperature range: N/A");
         else
            batchFile.write("Temperature range: "+lowTemp+" to "+highTemp);
         batchFile.newLine();
         batchFile.newLine();
         // Only units that got through the loop are listed. Fail takes precedence over aborted,
         // and aborted over pass. A unit with warnings also appears in the review list, whatever
         // its status.
         for (int m=0; m<unitsDownloaded; m++) {
            unit=m+1;

            serialNumber=cfg.getValue("UnitSN"+unit);
            esn=cfg.getValue("UnitESN"+unit);
            eth1=cfg.getValue("UnitEth1"+unit);
            lbb=cfg.getValue("UnitLBB"+unit);

            String fileString="NA";
            if (errs[m].size() > 0) {
               failUnits+="   S/N "+serialNumber+" - FAILED (see unit report)\r\n";
               fileString="fail";
            }
            else if (wasAborted) {
               passUnits+="   S/N "+serialNumber+"\r\n";
               fileString="aborted";
            }
            else {
               passUnits+="   S/N "+serialNumber+" - Passed\r\n";
               fileString="done";
            }

            if (warnings[m].size() > 0) {
               reviewUnits+="   S/N "+serialNumber+" - Needs review\r\n";
               fileString="warning";
            }
         }
         // In an aborted batch the error-free units are listed under this heading without
         // "Passed".
         if (wasAborted)
            batchFile.write("Unit tests aborted:");
         else
            batchFile.write("Units passed:");
         batchFile.newLine();
         if (passUnits.length() == 0)
            batchFile.write("   NONE\r\n");
         else
            batchFile.write(passUnits);
         batchFile.newLine();
         batchFile.write("Units failed:");
         batchFile.newLine();
         if (failUnits.length() == 0)
            batchFile.write("   NONE\r\n");
         else
            batchFile.write(failUnits);
         batchFile.newLine();
         batchFile.write("Units with warnings:");
         batchFile.newLine();
         if (reviewUnits.length() == 0)
            batchFile.write("   NONE\r\n");
         else
            batchFile.write(reviewUnits);
         batchFile.newLine();
         batchFile.close();
      }

      int j;
      String tagName;
      BufferedWriter csvFile=new BufferedWriter(new FileWriter(reportDir+File.separatorChar+"batch.csv"));
      if (csvFile != null) {
         csvFile.write("Unit SN");
         // CSV columns follow PebbleBTestUnit's count, not unitsDownloaded. Result keys use the
         // zero-based column index j.
         for (j=0; j<PebbleBTestUnit.count(); j++)
            csvFile.write(","+PebbleBTestUnit.getSN(j));
         csvFile.newLine();
         csvFile.write("Unit ESN");
         for (j=0; j<PebbleBTestUnit.count(); j++)
            csvFile.write(","+PebbleBTestUnit.getESN(j));
         csvFile.newLine();
         csvFile.write("LBB");
         for (j=0; j<PebbleBTestUnit.count(); j++)
            csvFile.write(","+PebbleBTestUnit.getLBBSN(j));
         csvFile.newLine();

          // Build a list of the distinct test names in the result tags (name|unit)
          Vector tags=new Vector();
          // Result tags have the form "testName|unitIndex".
          Enumeration e=_csvResults.getTags();
          while (e.hasMoreElements()) {
              String tag=(String)e.nextElement();

              StringTokenizer st=new StringTokenizer(tag,"|");
              // A tag without exactly one '|' separating two parts is ignored.
              if (st.countTokens() != 2)
                  continue;  // Bad tag
              String testName=st.nextToken();

              // Add the test name if it is not listed yet
              boolean tagFound=false;
              int k;
              for (k=0; k<tags.size(); k++) {
                  // Duplicates are found regardless of case, and the first spelling seen is kept.
                  if (((String)tags.get(k)).equalsIgnoreCase(testName)) {
                      tagFound=true;
                      break;
                  }
              }
              if (!tagFound)
                  tags.add(testName);
          } // while (e.hasMoreElements())

          // Sort the test names alphabetically
          boolean sorted=true;
          // Bubble sort: passes repeat until one makes no swap. "sorted" is true when a swap
          // happened. compareTo is case-sensitive, so upper-case names sort before lower-case
          // ones.
          while (sorted == true)  {
              sorted=false;
              for (int k=0; k<tags.size()-1; k++) {
                String first=(String)tags.get(k);
                String second=(String)tags.get(k+1);
                if (first.compareTo(second) > 0) {
                    tags.set(k,second);
                    tags.set(k+1,first);
                    sorted=true;
                }
              }
          }
          
          // Now insert data into csv file based on tags found
          for (int k=0; k<tags.size(); k++) {
              tagName=(String)tags.get(k);
              csvFile.write(tagName);
              for (j=0; j<PebbleBTestUnit.count(); j++) {
                  String key=tagName+"|"+j;
                  String value="NA";
                  // A unit with no result for this test gets "NA".
                  value=_csvResults.getValue(key,"NA");
                  csvFile.write(","+value);
              }
              csvFile.newLine();
          }
         

         csvFile.close();
      }
   }
   catch (IOException e) {
      GUI.error("Cannot create batch report");
   }
} // processReports()

} // public class PebbleTestFrame
