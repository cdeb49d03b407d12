package kmi.utilities;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class PebbleTestFrame extends JFrame
{
  public static ConfigFile _cfg = null;

  /**
   * Each test method sends commands through runLBBCommand and runRHRequest and reports through
   * PebbleBTestUnit, always passing the same _uix.
   */
  class CommandWorkerThread extends Thread
  {
    int _uix;

    /**
     * Runs the high-span check in three phases (plus step, minus step, shorted inputs), each read
     * back as "pblchl" channel lines. It returns false only when the unit file cannot be read or
     * BITINIT or the first I2CBITS fails. Out-of-limit readings, timeouts and wrong channel counts
     * only post ERROR messages and still return true; "INFO High Span test OK" appears only when
     * none occurred.
     */
    boolean adcHighSpanTest(String sepandiff,String zeroband)
    {
      int numValues = 30;
      int postResetTime = 30;
      Integer timeToSettle = new Integer(15);

      String id = PebbleBTestUnit.currentLBB(_uix).getText();
      String lbbdbdir = _cfg.getValue("DBDir","C:\\Temp\\");
      // Ensures a separator before the file name, so "C:\Temp" becomes "C:\Temp\LBB_<id>.cfg".
      if (!lbbdbdir.endsWith(File.separator))
        lbbdbdir = lbbdbdir+File.separator;
      String BBUnitFile = lbbdbdir+"LBB_"+id+".cfg";

      ConfigFile BBUnit = new ConfigFile(BBUnitFile);
      try
        {BBUnit.read();}
      catch (IOException ioex)
      {
        GUI.info("Could not open LBB entry(hst)");
        return(false);
      }

      double highspanH=BBUnit.getDouble("HighRangeRef",18.0);
      BBUnit.getDouble("LowRangeRef",2.048);
      // Both limits arrive as percentages, so "5" becomes 0.05 and is compared with a fractional
      // error below.
      double highspanOffsetSep = Misc.atod(sepandiff)/100.0;
      double highspanZeroOffsetSep = Misc.atod(zeroband)/100.0;

      if (!runLBBCommand("BITINIT"))
          return(false);

      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      boolean errorPresent = false;
      // Captured once and passed to every message of this test, so all of them share the same
      // start time.
      long timeNow = System.currentTimeMillis();

      PebbleBTestUnit.currentTest(_uix,"Checking range");
      if (!setRange(_uix,"20.0"))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN could not set high range");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step plus");
      runLBBCommand("I2CBITS 0 63 24 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"HIGHSPAN Checking levels");
      String readHighSpan = "pblchl "+numValues+"\r";
      // The wait budget is numValues+10*postResetTime, 30+10*30 = 330 with the values here.
      Vector result = runRHRequest(_uix,readHighSpan,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN Timeout");
        // An empty Vector lets the parse loop run zero times, so chlCount stays 0 and the phase is
        // also reported invalid.
        result = new Vector();
        errorPresent = true;
      }
      int chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        // A line counts only if text from "Ch" on splits into exactly two whitespace tokens and
        // the first ends in ':', e.g. "Ch1: 18.02" gives name "Ch1" and value 18.02. Other lines
        // are skipped silently.
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              // Relative error against the reference, e.g. highspanH 18.0 and a reading of 18.9
              // give 0.05, which fails a sepandiff of "4" (0.04) and passes "5".
              double chldif = Math.abs(chlread-highspanH)/highspanH;
              accumRawData("HIGHSPAN_PLUS_"+chlname,_uix,chlread+"");
              chlCount++;
              if (chldif > highspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR HIGHSPAN "+s+":"+Misc.places(chldif,2)+
                  " (limit "+highspanH+":"+highspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      // Exactly three channel lines must parse. Fewer (including after a timeout) or more both
      // mark the phase invalid.
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HSPAN+ Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step minus");
      runLBBCommand("I2CBITS 0 63 28 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"HIGHSPAN Checking levels");
      String readHighSpanMinus = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readHighSpanMinus,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              // The minus step is judged against the negated reference: a reading of -17.1 with
              // highspanH 18.0 gives |-17.1+18.0|/18.0 = 0.05.
              double chldif = Math.abs(chlread+highspanH)/highspanH;
              accumRawData("HIGHSPAN_MINUS_"+chlname,_uix,chlread+"");
              chlCount++;

              if (chldif > highspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR HIGHSPAN "+s+":"+Misc.places(chldif,2)+
                  " (limit "+highspanH+":"+highspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HSPAN- Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
      runLBBCommand("I2CBITS 0 0 0 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"HIGHSPAN Checking levels");
      String readHighSpanZeroDiff = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readHighSpanZeroDiff,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HIGHSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              // With shorted inputs the reading itself is the error, scaled by the span: 0.36
              // against 18.0 gives 0.02, checked against zeroband/100 rather than sepandiff.
              double chldif = (Math.abs(chlread))/highspanH;
              accumRawData("HIGHSPAN_ZERO_"+chlname,_uix,chlread+"");
              chlCount++;

              if (chldif > highspanZeroOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR HIGHSPAN "+s+":"+Misc.places(chldif,2)+
                  " (limit "+highspanH+":"+highspanZeroOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR HSPAN_ZERO Invalid");
        errorPresent = true;
      }

      if (!errorPresent)
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "INFO High Span test OK");
      return(true);
    }

    /**
     * Same three-phase structure as adcLowSpanTest's high-span twin, but on the 2.5 range with
     * lowspanH as reference. The return value has the same meaning: false only on the unit file or
     * the initial commands failing.
     */
    boolean adcLowSpanTest(String sepandiff,String zeroband)
    {
      int numValues = 30;
      int postResetTime = 30;
      Integer timeToSettle = new Integer(15);

      String id = PebbleBTestUnit.currentLBB(_uix).getText();
      String bbdbdir = _cfg.getValue(
        "DBDir","C:\\Temp\\");
      if (!bbdbdir.endsWith(File.separator))
        bbdbdir = bbdbdir+File.separator;
      String BBUnitFile = bbdbdir+"LBB_"+id+".cfg";

      ConfigFile BBUnit = new ConfigFile(BBUnitFile);
      try
        {BBUnit.read();}
      catch (IOException ioex)
      {
        GUI.info("Could not open LBB entry(hst)");
        return(false);
      }

      BBUnit.getDouble("HighRangeRef",18.0);
      double lowspanH=BBUnit.getDouble("LowRangeRef",2.048);
      double lowspanOffsetSep = Misc.atod(sepandiff)/100.0;
      double lowspanZeroOffsetSep = Misc.atod(zeroband)/100.0;

      if (!runLBBCommand("BITINIT"))
          return(false);

      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      boolean errorPresent = false;
      long timeNow = System.currentTimeMillis();

      PebbleBTestUnit.currentTest(_uix,"Checking range");
      if (!setRange(_uix,"2.5"))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN could not set low range");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step plus");
      runLBBCommand("I2CBITS 0 63 16 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"LOWSPAN Checking levels");
      String readLowSpan = "pblchl "+numValues+"\r";
      Vector result = runRHRequest(_uix,readLowSpan,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      int chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              accumRawData("LOWSPAN_PLUS_"+chlname,_uix,chlread+"");
              chlCount++;
              // E.g. lowspanH 2.048 and a reading of 2.150 give about 0.05.
              if (Math.abs(chlread-lowspanH)/lowspanH > lowspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR LOWSPAN "+s+":"+
                  Misc.places(Math.abs(chlread-lowspanH)/lowspanH,2)+
                  " (limit "+lowspanH+":"+lowspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LSPAN+ Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Step minus");
      runLBBCommand("I2CBITS 0 63 20 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"LOWSPAN Checking levels");
      String readLowSpanMinus = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readLowSpanMinus,
        numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              accumRawData("LOWSPAN_MINUS_"+chlname,_uix,chlread+"");
              chlCount++;
              // A minus reading of -1.95 with lowspanH 2.048 gives |-1.95+2.048|/2.048, about
              // 0.048.
              if (Math.abs(chlread+lowspanH)/lowspanH > lowspanOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR LOWSPAN "+s+":"+
                  Misc.places(Math.abs(chlread+lowspanH)/lowspanH,2)+
                  " (limit "+lowspanH+":"+lowspanOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LSPAN- Invalid");
        errorPresent = true;
      }

      PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
      runLBBCommand("I2CBITS 0 0 0 0");
      countdown("Settling",timeToSettle.intValue());

      PebbleBTestUnit.currentTest(_uix,"LOWSPAN Checking levels");
      String readLowSpanZeroDiff = "pblchl "+numValues+"\r";
      result = runRHRequest(_uix,readLowSpanZeroDiff,numValues+10*postResetTime);
      if ((result == null) || (result.size() == 0))
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LOWSPAN Timeout");
        result = new Vector();
        errorPresent = true;
      }
      chlCount = 0;
      for (int i=0; i<result.size(); i++)
      {
        String s = (String)result.get(i);
        int pos = s.indexOf("Ch");
        if (pos >= 0)
        {
          s = s.substring(pos);
          StringTokenizer st = new StringTokenizer(s);
          if (st.countTokens() == 2)
          {
            String chlname = st.nextToken();
            if (chlname.endsWith(":"))
            {
              chlname = chlname.substring(0,chlname.length()-1);
              double chlread = Misc.atod(st.nextToken());
              accumRawData("LOWSPAN_ZERO_"+chlname,_uix,chlread+"");
              chlCount++;
              // Shorted-input offset relative to the low span: 0.041 against 2.048 is about 0.02.
              if ((Math.abs(chlread))/lowspanH > lowspanZeroOffsetSep)
              {
                PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                  "ERROR LOWSPAN "+s+":"+
                  Misc.places((Math.abs(chlread))/lowspanH,2)+
                  " (limit "+lowspanH+":"+lowspanZeroOffsetSep+")");
                errorPresent = true;
              }
            }
          }
        }
      }
      if (chlCount != 3)
      {
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "ERROR LSPAN_ZERO Invalid");
        errorPresent = true;
      }

      if (!errorPresent)
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "INFO Low Span test OK");
      return(true);
    }

    /**
     * Drives each of four sensor control bits in turn. With the bit set and unloaded, its own
     * channel must read within [okInf, okSup] and every other channel at most "missing". When
     * loaded, it must read within [missing, tooHigh].
     */
    boolean sensorCtrlTest()
    {
      Integer timeToSettle = new Integer(5);
      // adcch, adcpr and adcma are parallel arrays indexed by sensor number 0..3. They must stay
      // in the same order and match the loop bound of 4.
      int[] adcch = new int[] {9,10,11,8};
      int[] adcpr = new int[] {1,2,3,0};
      int[] adcma = new int[] {239,223,191,247};
      double okInf = 4.2;
      double okSup = 5.2;
      double missing = 2.4;
      double tooHigh = 3.2;

      PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
      if (!runLBBCommand("BITINIT"))
          return(false);

      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      boolean errorPresent = false;
      long timeNow = System.currentTimeMillis();

      // Doubles each pass, so the "pblscb" values sent are 1, 2, 4 and 8, one bit per sensor.
      int bit = 1;
      for (int i=0; i<4; i++)
      {
        PebbleBTestUnit.currentTest(_uix,"Testing sensor control "+(i+1));
        runLBBCommand("I2CBITS 0 192 0 255");

        String writeCmdBitPort =
          "pblscb "+bit+"\r";
        runRHRequest(_uix,writeCmdBitPort,10);
        countdown("Settling",timeToSettle.intValue());

        for (int j=0; j<4; j++)
        {
          String msg = "ADCVAL "+adcch[j];
          Parameters adcv = runLBBRequest(msg);
          if (adcv == null)
            adcv = new Parameters();
          // The default of 99.0 for a missing key or failed request is above okSup, missing and
          // tooHigh, so an absent value is always reported as an error.
          double test = adcv.getDouble("SENAB.B.PR"+adcpr[j],99.0);
          // Only the channel belonging to the active bit should be driven. Any other channel above
          // "missing" is reported as shorted to it.
          if (i==j)
          {
            accumRawData("SENSORCTRL_UNLOADED_"+(i+1),_uix,test+"");
            if (test > okSup || test < okInf)
            {
              PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                "ERROR SCBIT "+(i+1)+
                " unloaded out of range :"+test+
                " (limits "+okSup+":"+okInf+")");
              errorPresent = true;
            }
          }
          else
          {
            accumRawData("SENSORCTRL_"+(i+1)+"v"+(j+1),_uix,test+"");
            if (test > missing)
            {
              PebbleBTestUnit.intermediateMsg(_uix,timeNow,
                "ERROR SCBIT "+(i+1)+
                " shorted with "+(j+1)+": "+test);
              errorPresent = true;
            }
          }
        }

        String str = "I2CBITS 0 192 0 "+adcma[i];
        runLBBCommand(str);
        countdown("Settling",timeToSettle.intValue());

        String msg = "ADCVAL "+adcch[i];
        Parameters adcv = runLBBRequest(msg);
        if (adcv == null)
          adcv = new Parameters();
        double test = adcv.getDouble("SENAB.B.PR"+adcpr[i],99.0);
        accumRawData("SENSORCTRL_LOADED_"+(i+1),_uix,test+"");
        if (test > tooHigh || test < missing)
        {
          PebbleBTestUnit.intermediateMsg(_uix,timeNow,
            "ERROR SCBIT "+(i+1)+
            " loaded out of range :"+test+
            " (limits "+tooHigh+":"+missing+")");
          errorPresent = true;
        }

        bit = bit*2;
      }

      // Control bits and I2C outputs are reset to 0 even when errors were found. Only a failure of
      // the final I2CBITS makes the method return false.
      PebbleBTestUnit.currentTest(_uix,"Clearing control bits");
      String writeCmdBitClear =
        "pblscb "+0+"\r";
      runRHRequest(_uix,writeCmdBitClear,10);
      if (!runLBBCommand("I2CBITS 0 0 0 0"))
        return(false);

      if (!errorPresent)
        PebbleBTestUnit.intermediateMsg(_uix,timeNow,
          "INFO SENSORCTRL test OK");

      return(true);
    }
  }
}
