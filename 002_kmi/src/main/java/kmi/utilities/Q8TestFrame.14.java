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
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame
{
  /**
   * Shared by all worker threads. run() reads DBDir and LBBViaSerial from it, so it must be set
   * before any CommandWorkerThread starts.
   */
  public static ConfigFile _cfg=null;

  /**
   * Runs one test command against the unit at index _uix. The first whitespace-separated token
   * selects the test, and the remaining tokens are its arguments. A test that returns false is
   * retried every 2 seconds until it passes, the error limit is reached or _aborted is set.
   */
  class CommandWorkerThread extends Thread
  {
    boolean _done;
    String _cmd;
    int _uix;
    /**
     * The abort flag is checked only at the top of each pass. An abort therefore takes effect only
     * after the current test step and the 2-second pause have returned, and it leaves _done false.
     */
    boolean _aborted;
    
    // NOTE: This overrides run() in Thread
    public void run()
    {
      // Open local configuration file for current LBB.
      String db=_cfg.getValue("DBDir","C:\\Temp\\");
      // Adds the platform separator only when it is missing, so a configured value with or without
      // a trailing separator gives the same path.
      if(!db.endsWith(File.separator))
        db+=File.separator;
      // For example, DBDir "C:\Temp\" and LBB "12" give "C:\Temp\LBB_12.cfg".
      String fn=db+"LBB_"+Q8BTestUnit.currentLBB(_uix).getText()+".cfg";
      ConfigFile cfg=new ConfigFile(fn);
      try
      {
        cfg.read();
      }
      catch(IOException e)
      {
        // A missing or unreadable file ends the thread before any test runs, leaving _done false.
        GUI.error("Could not open LBB entry(2): "+fn);
        return;
      }

      // Repeat the command until it succeeds, fails for good or is aborted
      while(true)
      {
        // Rebuilt on every pass so that each retry reads the arguments from the start. An empty or
        // all-blank command makes nextToken throw, which ends the thread.
        StringTokenizer stk=new StringTokenizer(_cmd);
        String tok=stk.nextToken();
        // The error limit is checked before the abort flag. Reaching it marks the command done, so
        // the run moves on. An external abort does not mark it done.
        boolean abort=Q8BTestUnit.tooManyErrors(_uix); // Too many errors halts all!
        if(abort)
        {
          _done=true;
          break;
        }
        if(_aborted)
          break;
        // A command whose test returns false falls through to the pause at the bottom of the loop
        // and runs again. There is no retry count here.
        if(tok.equalsIgnoreCase("ADCSHORT"))
        {
          if(!adcShortingTest())
          {
            System.out.println("* Unable to test ADCs for shorts");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("CALDAC"))
        {
          // Three numeric arguments are required. Fewer makes nextToken throw, which ends the
          // thread.
          double vMinus5=Misc.atod(stk.nextToken());
          double vZero=Misc.atod(stk.nextToken());
          double vPlus5=Misc.atod(stk.nextToken());
          if(!caldacTest(vMinus5,vZero,vPlus5))
          {
            System.out.println("* Unable to test CALDAC");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("CMRR"))
        {
          // The five arguments are passed on as strings without parsing.
          String mv0=stk.nextToken();
          String mv10=stk.nextToken();
          String mv13p5=stk.nextToken();
          String mv17=stk.nextToken();
          String mv1=stk.nextToken();
          if(!cmrrTest(mv0,mv10,mv13p5,mv17,mv1))
          {
            System.out.println("* Unable to test CMRR");
          }
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("DEVICES"))
        {
          // Marked done after a single attempt. Failures are reported through intermediateMsg
          // instead of by retrying.
          boolean ok=false;
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"/root/bin/test_storage chamber\"";
            String[] resp=SystemCall.runWithStdIO(command,null,null);
            if(resp!=null && resp.length>0)
            {
              for(int i=0; i<resp.length; i++)
              {
                // A line counts as an error when it has a colon after its first character and no
                // ": OK". For example, "sda: FAIL" is reported, while "sda: OK" and ":x" are not.
                if(resp[i].indexOf(":")>0 && resp[i].indexOf(": OK")==-1)
                {
                  long now=System.currentTimeMillis();
                  String msg="ERROR DEVICES: "+resp[i];
                  Q8BTestUnit.intermediateMsg(_uix,now,msg);
                } 
                // The first line starting with PASS ends the scan, so any lines after it are never
                // checked for errors.
                if(resp[i].startsWith("PASS"))
                {
                  ok=true;
                  break; // We don't want further processing
                }
              }
            } 
  
            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();
              
            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
  
            // Issue 'usbpwr on' to bring up USB port
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"usbpwr on\"";
            SystemCall.run(command,true);
  
            // Set wake interval (NOT a "must have" - may ignore errors)
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
            SystemCall.run(command,true);
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          if(ok)
            System.out.println("- "+Q8BTestUnit.getSN(_uix)+": DEVICES OK");
          else
            System.out.println("* "+Q8BTestUnit.getSN(_uix)+": DEVICES FAIL");

          if(!ok)
          {
            long now=System.currentTimeMillis();
            String msg="ERROR DEVICES: Failed storage device test";
            Q8BTestUnit.intermediateMsg(_uix,now,msg);
            System.out.println("* Failed storage device test");
          } 
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("USB1TEST"))
        {
          boolean ok=false;
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"/root/bin/test_usbdrv usb1\"";
            String[] resp=SystemCall.runWithStdIO(command,null,null);
            if(resp!=null && resp.length>0)
            {
              for(int i=0; i<resp.length; i++)
              {
                if(resp[i].indexOf(":")>0 && resp[i].indexOf(": OK")==-1)
                {
                  long now=System.currentTimeMillis();
                  String msg="ERROR USB1TEST: "+resp[i];
                  Q8BTestUnit.intermediateMsg(_uix,now,msg);
                }
                if(resp[i].startsWith("PASS"))
                {
                  ok=true;
                  break; // We don't want further processing
                }
              }
            } 
  
            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();
              
            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
  
            // Issue 'usbpwr on' to bring up USB port
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"usbpwr on\"";
            SystemCall.run(command,true);
  
            // Set wake interval (NOT a "must have" - may ignore errors)
            command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
            " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
            SystemCall.run(command,true);
          } 
          catch(Exception e)
          {
            // Ignore errors
          }

          if(ok)
            System.out.println("- "+Q8BTestUnit.getSN(_uix)+": USB1TEST OK");
          else
            System.out.println("* "+Q8BTestUnit.getSN(_uix)+": USB1TEST FAIL");

          if(!ok)
          {
            long now=System.currentTimeMillis();
            String msg="ERROR USB1TEST: Failed storage device test";
            Q8BTestUnit.intermediateMsg(_uix,now,msg);
            System.out.println("* Failed USB1 device test");
          } 
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("FESTART"))
        {
          if(!feStartTest())
          {
            System.out.println("* Unable to set FE Restart baseline");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("FETESTMODE"))
        {
          boolean ok=false;
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);
           
            // Put the FE in test mode
            Q8BTestUnit.currentTest(_uix,"FE entry");
            // Started through nohup in the background with its output discarded, so the remote
            // shell returns before fetestmode finishes. The 180-second countdown below covers the
            // boot.
            String command="plink -no-antispoof -ssh -no-antispoof root@"+eth1+
            " -pw PASSWORD \"/usr/bin/nohup  /root/bin/fetestmode &> /dev/null"+
            " &\"";
            SystemCall.run(command,false);

            // Count the FE boot
            Q8BTestUnit.getUnit(_uix)._feBootCount++;

            // This will take around three minutes or so to boot
            countdown("FE Test Entry",180);
            Q8BTestUnit.currentTest(_uix,"FE check");
     
            // Try a DL to see if we are in test mode.
            // If we are, we should get something OK back.
            Vector resp=runFERequest("DL 5",2000);
           
            if(resp!=null)
            {
              for(int i=0; i<resp.size(); i++)
              {
                String rec=(String)resp.get(i);
                if(rec.startsWith("[OK"))
                {
                  ok=true;
                  break; // Don't process the rest
                }
              }
            } 
            else
            {
              System.out.println("* "+Q8BTestUnit.getSN(_uix)+
              ": Did not get a DL response");
            }

            // Only a confirmed test mode sets _done.
            if(ok)
            {
              System.out.println("- "+Q8BTestUnit.getSN(_uix)+": FE Test Mode OK");
              _done=true;
            } 
            else
            {
              System.out.println("* "+Q8BTestUnit.getSN(_uix)+": FE rebooting");

              // Bring the FE Out of test mode (reboot)
              Q8BTestUnit.currentTest(_uix,"FE restart");
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"reboot\"";
              SystemCall.run(command,false);
     
              // Wait three and a half minutes for reboot
              countdown("Reboot",210);
             
              // Disconnect all sockets
              if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
              if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
              if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();

              // Wait two seconds
              Misc.sleep(2000);
              Q8BTestUnit.setFESocket(_uix,null);
              Q8BTestUnit.setWSSocket(_uix,null);
              Q8BTestUnit.setLBBSocket(_uix,null);
                
              // USB power and the stay-on value are restored only when the LBB is not on serial.
              // With LBBViaSerial true, the 30-second USB wait is skipped as well.
              if(!Q8TestFrame._cfg.getBoolean("LBBViaSerial",false))
              {
                // Issue 'usbpwr on' to bring up USB port
                command="plink -no-antispoof -ssh root@"+eth1+
                " -pw PASSWORD \"usbpwr on\"";
                SystemCall.run(command,true);
     
                // Set wake interval (NOT a "must have" - may ignore errors)
                command="plink -no-antispoof -ssh root@"+eth1+
                " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
                SystemCall.run(command,true);
   
                // Wait thirty seconds for USB to be ready
                countdown("USB PWR",30);
              }
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
        }
        else if(tok.equalsIgnoreCase("FEVERIFY"))
        {
          if(!feVerifyTest())
          {
            System.out.println("* Unable to verify FE Restart counts");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH1SPAN"))
        {
          // Four arguments are required, and they are passed on unparsed.
          String hicount=stk.nextToken();
          String hispan=stk.nextToken();
          String lowcount=stk.nextToken();
          String lowspan=stk.nextToken();

          if(!adcHigh1SpanTest(hicount,hispan,lowcount,lowspan))
          {
            System.out.println("* Unable to test ADC high span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH8SPAN"))
        {
          String hicount=stk.nextToken();
          String hispan=stk.nextToken();
          String lowcount=stk.nextToken();
          String lowspan=stk.nextToken();

          if(!adcHigh8SpanTest(hicount,hispan,lowcount,lowspan))
          {
            System.out.println("* Unable to test ADC high span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH1RANGE"))
        {
          if(!setRange("High1",true))
          {
            System.out.println("* Unable to set high range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGH8RANGE"))
        {
          if(!setRange("High8",true))
          {
            System.out.println("* Unable to set high range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("HIGHRES"))
        {
          if(!setResMode("ON",true))
          {
            System.out.println("* Unable to set high resolution");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("ISOPWR"))
        {
          if(!isoPwrTest())
          {
            System.out.println("* Unable to test ISOPWR");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW8RANGE"))
        {
          if(!setRange("Low8",true))
          {
            System.out.println("* Unable to set low range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW64RANGE"))
        {
          if(!setRange("Low64",true))
          {
            System.out.println("* Unable to set low range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW128RANGE"))
        {
          if(!setRange("Low128",true))
          {
            System.out.println("* Unable to set low range");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOW8SPAN"))
        {
          String hicount=stk.nextToken();
          String hispan=stk.nextToken();
          String lowcount=stk.nextToken();
          String lowspan=stk.nextToken();

          if(!adcLow8SpanTest(hicount,hispan,lowcount,lowspan))
          {
            System.out.println("* Unable to test ADC low span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("LOWRES"))
        {
          if(!setResMode("OFF",true))
          {
            System.out.println("* Unable to set low resolution");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("MEMTEST"))
        {
          if(!feMemoryTest())
          {
            System.out.println("* Unable to complete FE memory test");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("MPOSSHORT"))
        {
          if(!mposShortingTest())
          {
            System.out.println("* Unable to test MPOS for shorts");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("MPOSSPAN"))
        {
          if(!mposSpanTest())
          {
            System.out.println("* Unable to test MPOS span/zero");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("POWEROFF"))
        {
          try
          {
            String eth1=Q8BTestUnit.getEth1(_uix);

            // Set wake interval (NOT a "must have" - may ignore errors)
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"echo '10\n' > /tmp/stayon";
            SystemCall.run(command,true);

            // Put FE to sleep and wait for it to power back on
            command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"poweroff\"";
            SystemCall.run(command,false);
            countdown("Wait PWR On",570);
     
            if(!_cfg.getBoolean("LBBViaSerial",false))
            {
              // Issue 'usbpwr on' to bring up USB port
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"usbpwr on\"";
              SystemCall.run(command,true);
   
              // Set wake interval (NOT a "must have" - may ignore errors)
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
              SystemCall.run(command,true);
   
              // Wait thirty seconds for USB to be ready
              countdown("USB PWR",30);
            }
  
            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();
              
            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("REBOOT"))
        {
          try
          {
            // Reboot and wait for it to come back
            String eth1=Q8BTestUnit.getEth1(_uix);
            String command="plink -no-antispoof -ssh root@"+eth1+
            " -pw PASSWORD \"reboot\"";
            SystemCall.run(command,false);

            // Wait two and a half minute for reboot
            countdown("Reboot",150);

            // Disconnect all sockets
            if(Q8BTestUnit.getFESocket(_uix)!=null) Q8BTestUnit.getFESocket(_uix).disconnect();
            if(Q8BTestUnit.getWSSocket(_uix)!=null) Q8BTestUnit.getWSSocket(_uix).disconnect();
            if(Q8BTestUnit.getLBBSocket(_uix)!=null) Q8BTestUnit.getLBBSocket(_uix).disconnect();

            // Wait two seconds
            Misc.sleep(2000);
            Q8BTestUnit.setFESocket(_uix,null);
            Q8BTestUnit.setWSSocket(_uix,null);
            Q8BTestUnit.setLBBSocket(_uix,null);
              
            if(!_cfg.getBoolean("LBBViaSerial",false))
            {
              // Issue 'usbpwr on' to bring up USB port
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"usbpwr on\"";
              SystemCall.run(command,true);
   
              // Set wake interval (NOT a "must have" - may ignore errors)
              command="plink -no-antispoof -ssh root@"+eth1+
              " -pw PASSWORD \"echo '604800\n' > /tmp/stayon";
              SystemCall.run(command,true);
   
              // Wait thirty seconds for USB to be ready
              countdown("USB PWR",30);
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          _done=true;
        }
        else if(tok.equalsIgnoreCase("SENSORCTRL"))
        {
          if(!sensorCtrlTest())
          {
            System.out.println("* Unable to test SENSORCTRL");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("SENSORPWR"))
        {
          if(!sensorPwrTest())
          {
            System.out.println("* Unable to test SENSORPWR");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("SHORTADC"))
        {
          // BITINIT must succeed first. Once it does, the command is done even if I2CBITS fails;
          // that failure is only printed.
          if(!runLBBCommand("BITINIT"))
          {
            System.out.println("* Unable to short ADC inputs (1)");
          } 
          else
          {
            if(!runLBBCommand("I2CBITS 0 0 0 0"))
              System.out.println("* Unable to short ADC inputs (2)");
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("TCXO_BORN"))
        {
          if(!tcxoBornTest())
          {
            System.out.println("* Unable to set TCXO Offset and Born-On time");
          } 
          else
          {
            _done=true;
            break;
          }
        }
        else if(tok.equalsIgnoreCase("WAITGPS"))
        {
          // Repeats every 2 seconds until TIMEQUAL reaches the limit. A reply without TIMEQUAL
          // reads as 0, so a limit of 0 or less passes on the first answered request.
          int tqlim=Misc.atoi(stk.nextToken());
          // TIMEQUAL always gives us integer
          Parameters prms=runWSRequest("TIMEQUAL");
          if(prms==null)
          {
            System.out.println("* Unable to request time quality");
          } 
          else
          {
            int tq=prms.getInt("TIMEQUAL",0);
            if(tq>=tqlim)
            {
              _done=true;
              break;
            }
          }
        }
        else if(tok.equalsIgnoreCase("WIFI"))
        {
          String levStr=stk.nextToken();
          try
          {
            if(levStr.equalsIgnoreCase("off"))
            {
              // Shut down WIFI
              String command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
              " -pw PASSWORD \"netutil wlan0 down\"";
              SystemCall.run(command,true);
              Q8BTestUnit.showWifiStateOn(_uix,false);
            }
            else
            {
              // Set the power level
              int level=Misc.atoi(levStr);
              // Levels 0 to 20 inclusive are accepted. An out-of-range level is reported and
              // nothing is sent, yet the command still prints WIFI OK and is marked done.
              if(level<0 || level>20)
              {
                long now=System.currentTimeMillis();
                String msg="ERROR WIFI: Power level out of range";
                Q8BTestUnit.intermediateMsg(_uix,now,msg);
                System.out.println("* Failed WIFI level set");
              }
              else
              {
                // wlan0 is brought up only when the cached state says it is down. There is a
                // 10-second wait before the power level is set, and the cached state is updated
                // only after the up command.
                if(!Q8BTestUnit.getWifiState(_uix)) 
                {
                  // Bring up WIFI
                  String command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
                  " -pw PASSWORD \"netutil wlan0 up\"";
                  SystemCall.run(command,true);
                  Misc.sleep(10000);
                  Q8BTestUnit.showWifiStateOn(_uix,true);
                }
                // For example, level 15 sends "iwconfig wlan0 txpower 15".
                String command="plink -no-antispoof -ssh root@"+Q8BTestUnit.getEth1(_uix)+
                " -pw PASSWORD \"iwconfig wlan0 txpower "+level+"\"";
                SystemCall.run(command,true);
              }
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          System.out.println("- "+Q8BTestUnit.getSN(_uix)+": WIFI OK");
          _done=true;
          break;
        }
        else if(tok.equalsIgnoreCase("HUMIDITY"))
        {
          // Read outside the try, so a missing limit ends the thread instead of being ignored.
          String maxStr=stk.nextToken();
          try
          {
            // Humidity limit
            double max=Misc.atoi(maxStr);

            // Reset the WS
            restartWS660();

            // Fetch the status page as text
            Vector html=getInfo(Q8BTestUnit.getEth1(_uix),
            "wget -t3 -T3 -O - 127.0.0.1:7330/Q/ 2> /dev/null | html2text -width 128");

            // Get rid of the junk
            contentPurge(html,"[Unknown INPUT type]");
            // Junk is removed before the emptiness check, so a page holding only junk lines counts
            // as empty.
            contentPurge(html,"######");
            contentHide(html,"Web_Page");

            // Verify we got something
            if(html.size()==0)
            {
              long now=System.currentTimeMillis();
              String msg="ERROR HUMIDITY: Cannot extract";
              Q8BTestUnit.intermediateMsg(_uix,now,msg);
              System.out.println("* Failed Humidity cannot extract");
            }

            // Every line starting with "Humidity" is checked, so several such lines can each raise
            // an error. When none is found, only the empty-page check can report a problem.
            for(int i=0; i<html.size(); i++)
            {
              String rec=(String)html.get(i);
              if(rec.startsWith("Humidity"))
              {
                StringTokenizer stz=new StringTokenizer(rec);
                // Skips exactly one token, the label, so "Humidity 45.2 %" reads 45.2.
                for(int j=0; j<1; j++) stz.nextToken();
                double humid=Misc.atod(stz.nextToken());
                System.out.println("Humidity found: U"+
                Q8BTestUnit.getSN(_uix)+" = "+humid);
                // Strictly greater, so a reading equal to the limit passes.
                if(humid>max)
                {
                  long now=System.currentTimeMillis();
                  String msg="ERROR HUMIDITY: Too high ("+humid+")";
                  Q8BTestUnit.intermediateMsg(_uix,now,msg);
                  System.out.println("* Failed Humidity too high");
                }
              }
            }
          } 
          catch(Exception e)
          {
            // Ignore errors
          }
          
          // We always return success
          _done=true;
          break;
        }
        // The pause between retries. Commands that break out of the loop skip it.
        Misc.sleep(2000);
      }
    }
  }
}
