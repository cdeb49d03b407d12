package kmi.utilities;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.terminal.EConfigTerminalFrame;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class EConfig
{
  /**
   * Holds the state shared by the reader thread (unitConnection), the command thread (loadConfig)
   * and databaseSync. responseVec carries lines from the reader to loadConfig.
   */
  public static class EConfigFrame implements ActionListener {

       String           moduleDb;
       EConfigTerminalFrame eTermFrame;
       Vector responseVec;
       boolean cfgRunning;
       JFrame    frame;
       DataConnection   mbCon;
       /**
        * Sends shell commands to the unit over mbCon and scans the lines unitConnection queues in
        * responseVec. Each method clears the queue first, so only replies that arrive after the
        * command count.
        */
       public static class loadConfig extends Thread
       {
         String sn;
         String ipAddr;
         private final EConfigFrame configFrame;

         loadConfig(EConfigFrame eframe)
         {
           this.configFrame=eframe;
         }
         
       /**
        * Same check as verifyFile, but posts no message on failure.
        */
       public boolean verifyFileOp(String filename, String extMsg)
       {
         String s1 = "";
         long secs;
         try
         {

           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(), "ls "+filename);
           secs = System.currentTimeMillis()/1000;
           // Times are whole seconds, so the window lasts 10 to 11 s depending on where in the
           // current second it starts. Starting at 1000.9 s, it runs until 1011.0 s.
           while(System.currentTimeMillis()/1000 <= secs+10)
           {
             if(configFrame.responseVec.isEmpty()) {
                 // Sleeps only when the queue is empty, so a non-empty queue is drained without
                 // delay. A matching line is left at the head of responseVec.
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = "" + configFrame.responseVec.elementAt(0);
                 if (s1.contains(extMsg))
                 {
                   return true;
                 } else {
                   configFrame.responseVec.removeElementAt(0);
                 }
             }
           }
         }
         catch(Exception e){
           return false;
         }
         return false;
       }

       public boolean verifyFile(String filename, String extMsg)
       {
         try
         {
           String s1 = "";
           long secs;

           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(), "ls "+filename);
           secs = System.currentTimeMillis()/1000;
           while(System.currentTimeMillis()/1000 <= secs+10)
           {
             if(configFrame.responseVec.isEmpty()) {
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = "" + configFrame.responseVec.elementAt(0);
                 if (s1.contains(extMsg))
                 {
                   return true;
                 } else {
                   configFrame.responseVec.removeElementAt(0);
                 }
             }
           }
           configFrame.postAppMsg("Failed to verify file transfer of file: "+extMsg);
           return false;
         }
         catch(Exception e){
             configFrame.postAppMsg("Failed to verify file transfer of file: "+extMsg+" Exception: "+e);
           return false;
         }
       }
       
       public void getSN()
       {
         String s1;
         long sec1;
         
         // sn stays null unless a tag line arrives within about 5 s.
         sn = null;
         try
         {
           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(),"fddisplay");
           sec1 = System.currentTimeMillis()/1000;
           long sec2 = sec1;

           while(System.currentTimeMillis()/1000 <= sec1+5)
           {
             // resend the request every 5 seconds
             if(System.currentTimeMillis()/1000 >= sec2+5){
               sec2 = System.currentTimeMillis()/1000;
               writeOut(configFrame.mbCon.getOutputStream(),"fddisplay");
             }
             if(configFrame.responseVec.isEmpty()) {
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = (" " + configFrame.responseVec.elementAt(0)).trim();
                 if (s1.contains("UnitTagNo="))
                 {
                     // "UnitTagNo=" is ten characters, so this takes the line to begin with the
                     // key. Example: "UnitTagNo= 12345" gives "12345".
                     sn = s1.substring(10).trim();
                 }
                 configFrame.responseVec.removeElementAt(0);
                 if(sn != null) {
                     configFrame.postAppMsg("SN get success");
                     return;
                 }
             }
           }
         configFrame.postAppMsg("Failed to read SN or IP");
         return;
         }
         catch(Exception e){
           configFrame.postAppMsg("Failed to read SN or IP: "+e);
           return;
         }
       }
       
       public void getIP()
       {
         String s1;
         long sec1;
         
         sn = null;
         ipAddr = null;
         try
         {
           configFrame.responseVec.clear();
           writeOut(configFrame.mbCon.getOutputStream(), "ifconfig eth0 | grep \"inet addr\"");
           sec1 = System.currentTimeMillis()/1000;
           long sec2 = sec1;

           while(System.currentTimeMillis()/1000 <= sec1+30)
           {
             // resend the request every 5 seconds
             if(System.currentTimeMillis()/1000 >= sec2+5){
               sec2 = System.currentTimeMillis()/1000;
               writeOut(configFrame.mbCon.getOutputStream(),"ifconfig eth0 | grep \"inet addr\"");
             }
             if(configFrame.responseVec.isEmpty()) {
                 Misc.sleep(500);
             }
             while (!configFrame.responseVec.isEmpty()) {
                 s1 = (" " + configFrame.responseVec.elementAt(0)).trim();
                 if (s1.contains("inet addr:"))
                 {
                     ipAddr = s1.substring(10, s1.indexOf("Bcast")-1);
                   
                 }
                 configFrame.responseVec.removeElementAt(0);
                 if(ipAddr != null) {
                     configFrame.postAppMsg("IP get success");
                     return;
                 }
             }
           }
         configFrame.postAppMsg("Failed to read SN or IP");
         return;
         }
         catch(Exception e){
           configFrame.postAppMsg("Failed to read SN or IP: "+e);
           return;
         }
       }
       
       public boolean ftpAFile(String fname, String verify, String ftpFile)
       {
           try
           {
             boolean debug = true;
             boolean success = true;
             // Makes up to three attempts. Each runs the ftp script on the host, then lists the
             // file on the unit and looks for ftpFile in the output. Returns true on the first
             // verified attempt, and false after three failures or an exception.
             for(int i = 0; i < 3; i++) // retry loop of 3
             {
               SystemCall.run("ftp -s:\\temp\\ftp.txt "+fname,debug);

               if(debug) configFrame.postAppMsg("Sending cmd: ftp -s:\\temp\\ftp.txt "+fname);
               if(verifyFile(verify,ftpFile)) return true;

               success = false;
             }
             return success;
           }
           catch(Exception e)
           {
             configFrame.postAppMsg("Exception writing ftp file: "+e);
             return false;
           }
       }
       
       public void writeOut(OutputStream os, String msg) throws Exception
       {
         os.write(msg.getBytes());
         // Commands end with CR only, no LF.
         os.write('\r');
         os.flush();
       }
       
       public boolean waitForPreEvent(int seconds, boolean debug)
       {
           int s;
           s=0;
           long sec1, lastRequest;
           String s1="";

           if(configFrame.mbCon ==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   if (s1.contains("Pre-Event buffer ready")) {
                       return true;
                   } else if(s1.contains("Invalid authorization") || s1.contains("Authorization MD5 error") || s1.contains("Mismatched unit type")) {
                       return false;
                   } else {
                       configFrame.responseVec.removeElementAt(0);
                   }
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }
       
       /**
        * Returns true once a startup banner line appears within the given seconds.
        */
       public boolean waitForRockhound(int seconds, boolean debug)
       {
           int s;
           s=0;
           long sec1, lastRequest;
           String s1="";

           if(configFrame.mbCon ==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   if (s1.contains("Northwind Rockhound Software") || s1.contains("Starting Northwind Rockhound")) {
                       return true;
                   } else {
                       configFrame.responseVec.removeElementAt(0);
                   }
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }
       
       public boolean waitForDone(int seconds, boolean debug)
       {
           int s;
           s=0;
           long sec1, lastRequest;
           String s1="";
           boolean working = false;

           if(configFrame.mbCon==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
               // A bare CR makes the unit print a fresh line or prompt, so there is output to
               // match.
               configFrame.mbCon.getOutputStream().write(13);           
               
               configFrame.mbCon.getOutputStream().flush();

             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   // "Done" counts as success only if "Working..." came first in this call;
                   // otherwise the result is false.
                   if (s1.contains("Working...")) {
                       working = true;
                   } else if (s1.contains("Done")) {
                       // Holds the caller for 3 s after the unit reports completion.
                       Misc.sleep(3000);
                       return working;
                   }
                   configFrame.responseVec.removeElementAt(0);
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }
       
       public boolean waitForPrompt(int seconds, boolean jb1)
       {
           long sec1, lastRequest;
           String s1="";
           boolean login=false;

           if(configFrame.mbCon ==null || !configFrame.mbCon.isConnected())
           {
             configFrame.postAppMsg("Unit or serial port not Connected.");
             return false;
           }
           sec1 = System.currentTimeMillis()/1000;
           configFrame.responseVec.clear();
           try
           {
               Misc.sleep(1000);
                configFrame.mbCon.getOutputStream().write(13);
                configFrame.mbCon.getOutputStream().flush();

             lastRequest = System.currentTimeMillis();

             while(System.currentTimeMillis()/1000 <= sec1+seconds)
             {
               if(configFrame.responseVec.isEmpty() && System.currentTimeMillis() > lastRequest+5000) {
                 lastRequest = System.currentTimeMillis();
                   Misc.sleep(1000);
               }
               while (!configFrame.responseVec.isEmpty()) {
                   s1 = "" + configFrame.responseVec.elementAt(0);
                   // Any "#" in a line counts as the shell prompt, including one inside other
                   // output.
                   if (s1.contains("#")) {
                       return true;
                   } else if (s1.contains("login:") && !login) {
                       login = true;
                       configFrame.postAppMsg("Logging in");
                       String username = "";
                       if(jb1)
                           username = "root";
                       else
                           username = "root";
                       byte[] user = username.getBytes();
                      
                           configFrame.mbCon.getOutputStream().write(user);
                           
                      
                       configFrame.mbCon.getOutputStream().write('\r');
                       configFrame.mbCon.getOutputStream().flush();
                       Misc.sleep(1000);

                   } else if(s1.contains("Password:")) {
                       byte[] user = "PASSWORD_PLACEHOLDER".getBytes();
                       
                           configFrame.mbCon.getOutputStream().write(user);
                           
                       
                       configFrame.mbCon.getOutputStream().write('\r');
                       configFrame.mbCon.getOutputStream().flush();
                       Misc.sleep(1000);
                   }
                   configFrame.responseVec.removeElementAt(0);
               }
             }

           }
           catch(Exception e)
           {
             return false;
           }
           return false;
       }
  }
       
       public static class unitConnection extends Thread {
         OutputStream os = null;
         InputStream is = null;
         boolean isTelnet = false;
         boolean stop = false;
         boolean running = false;
         private final EConfigFrame configFrame;

         public void unitConnection() {}

         /**
          * Installs mbCon on the shared frame, replacing any connection already there.
          */
         public unitConnection (EConfigFrame eframe, DataConnection mbCon, boolean telnet)
         {
             this.configFrame=eframe;
             isTelnet = telnet;
             this.configFrame.mbCon = mbCon;
         }

         int getTelnetByte(DataConnection dcon)
         {
           try
           {
             // Non-blocking: returns -1 when nothing is waiting, so callers wait with
             // waitSomething first.
             if(dcon.getInputStream().available() > 0)
               return dcon.getInputStream().read();
             return -1;
           }
           catch(IOException e){
             return -1;
           }
         }
         
         boolean sendTelnetByte(DataConnection dcon, int byt)
         {
           try
           {
             dcon.getOutputStream().write(byt);
             return true;
           }
           catch(IOException e){
             return false;
           }
         }

         boolean dataAvailable(DataConnection dcon)
         {
           try
           {
             if(dcon.getInputStream().available() > 0)
               return true;
             else
               return false;
           }
           catch(IOException e){
             return false;
           }
         }
         
         DataConnection waitForConnection()
         {
           try
           {

             configFrame.postAppMsg("Creating Connection...");
             configFrame.mbCon.connect();

             if(isTelnet) {
               // Allows up to 40 s for the host's first bytes before option negotiation is read.
               waitSomething(configFrame.mbCon,40);
               if(configFrame.mbCon.isConnected()){
                 // refuse every telnet option the host asks for (IAC DO x -> IAC WONT x)
                 while(true){
                   waitSomething(configFrame.mbCon,20);
                   // The loop ends at the first waiting byte that is not 255. That byte is
                   // consumed here and lost. A -1, meaning nothing arrived within 20 s, also ends
                   // it.
                   if(getTelnetByte(configFrame.mbCon) != 255)
                     break;
                   waitSomething(configFrame.mbCon,20);
                   if(getTelnetByte(configFrame.mbCon) == 253){
                     waitSomething(configFrame.mbCon,20);
                     int rtn = getTelnetByte(configFrame.mbCon);
                     sendTelnetByte(configFrame.mbCon,255);
                     sendTelnetByte(configFrame.mbCon,252);
                     sendTelnetByte(configFrame.mbCon,rtn);
                   } else {
                     // Commands other than DO (253), such as WILL or DONT, have their option byte
                     // read and dropped with no reply.
                     getTelnetByte(configFrame.mbCon);
                   }
                 }
               }
             }
           }
           catch(Exception e)
           {
             Misc.sleep(2000);
             configFrame.postAppMsg("EConfig failed to connect to host. Error: "+e);
             configFrame.mbCon.disconnect();
             // A null return tells run() to end the thread.
             return null;
           }
           return configFrame.mbCon;
         }
         
         boolean waitSomething(DataConnection dcon, int secs)
         {
           // Polls secs*10 times at 100 ms; 20 gives 200 polls, about 20 s. Returns as soon as one
           // byte is waiting.
           for(int i=0;i<secs*10;i++)
           {
             if(dataAvailable(dcon))
               return true;
             Misc.sleep(100);
           }
           return false;
         }

         /**
          * Overrides Thread.interrupt to only set the flag. A sleeping thread is not woken; it
          * stops on its next pass.
          */
         public void interrupt()
         {
             stop = true;
         }

         public void continueSerial()
         {
             stop = false;
         }

         public boolean isRunning()
         {
           return running;
         }
         
         public void run()
         {
             while(true) {
                 Misc.sleep(20);
                 // While the terminal window is showing, this loop reads nothing and does not
                 // check stop. interrupt() therefore takes effect only after the window closes.
                 if(configFrame.eTermFrame != null && configFrame.eTermFrame.isShowing())
                     continue;
                 if(stop)
                     break;
                 running = true;
                 String serialAppendStr = "";
                 String s = "";
                 try
                 {
                   if(configFrame.mbCon == null || !configFrame.mbCon.isConnected())
                   {
                     // Reconnects whenever the link is down. os and is are refreshed only here.
                     configFrame.mbCon = waitForConnection();
                     if(configFrame.mbCon == null)
                     {
                       running = false;
                       return;
                     }
                     os = configFrame.mbCon.getOutputStream();
                     is = configFrame.mbCon.getInputStream();
                   }
                   Misc.sleep(100);
                   // Waits until the connection reports ready before reading.
                   while(!configFrame.mbCon.isTxReady())
                       Misc.sleep(20);
                   while (is.available() > 0) { // while bytes waiting
                     int c = is.read();
                     // split lines on CR/LF; prompts arrive without a line end
                     switch (c) {
                         case 10:
                         case 13:
                             // CR and LF each end a line. The empty check stops a CRLF pair from
                             // posting a blank second line.
                             if(!serialAppendStr.equals("")) {
                                 configFrame.postUnitMsg(serialAppendStr);
                                 // Lines reach responseVec only while cfgRunning is set, so the
                                 // wait methods in loadConfig see nothing otherwise.
                                 if(configFrame.cfgRunning) {
                                     s = "" + serialAppendStr;
                                     configFrame.responseVec.add(s);
                                 }
                                 serialAppendStr = "";
                             }
                             break;
                         default:
                             serialAppendStr = serialAppendStr + (char) c;
                             // Prompts arrive without a line end, so the buffer is flushed as soon
                             // as it holds "login:" or "Password:" or ends with "#". Any "#" in
                             // the stream therefore also cuts a line short.
                             if (serialAppendStr.contains("login:") || serialAppendStr.contains("Password:") || serialAppendStr.endsWith("#")) {
                                 configFrame.postUnitMsg(serialAppendStr);
                                 if(configFrame.cfgRunning) {
                                     s = "" + serialAppendStr;
                                     configFrame.responseVec.add(s);
                                 }
                                 serialAppendStr = "";
                             }
                             break;
                     }
                   }
                 }
                 catch(Exception e)
                 {
                   configFrame.postAppMsg("Failed to Connect to unit: "+e);
                   if(configFrame.mbCon.isConnected())
                     configFrame.mbCon.disconnect();
                   running = false;
                   return;
                 }
             }
             if(configFrame.mbCon.isConnected())
                 configFrame.mbCon.disconnect();
             running = false;
         }
       }

       public static class databaseSync extends Thread
       {
         long startTime;
         private final EConfigFrame configFrame;

         public databaseSync(EConfigFrame eframe)
         {
           this.configFrame=eframe;
           startTime = 0;
         }

         public void databaseSync() {}
             
         public void run()
         {
           String dbPath = "", s="";
           startTime = System.currentTimeMillis()/1000;
           File fcfg = new File("EConfigs.cfg");
           ConfigFile cfg = new ConfigFile("EConfigs.cfg");
           
           try
           {
             // A missing cfg file is created empty, so the defaults below apply.
             if(fcfg.exists())
               cfg.read();
             else
               fcfg.createNewFile();
           }
           catch(Exception e){configFrame.postAppMsg("Error reading cfg file.  Please check file.");}
           dbPath = cfg.getValue("DataBaseDir","\\");
           configFrame.moduleDb = cfg.getValue("ModuleDataBase","epimodule.mdb");
           
           File epiCopy = new File(configFrame.moduleDb);
           File epiTemp = new File("/temp/epimodule.mdb");
           File tempFolder = new File ("/temp/");
           tempFolder.mkdirs();
           
           try
           {
             if (!epiCopy.exists()) {
                 GUI.error("Module database file at " + configFrame.moduleDb + " does not exist!  Please check and restart program...");
                 // With no source database the thread ends, and no hourly sync runs.
                 return;
             }
             if(!epiTemp.exists()) {
                 GUI.floater("Please wait... Syncing module database...");
                 // The UI is disabled while the copy runs.
                 configFrame.disableUI();
                 FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
                 GUI.floater("Sync complete.");
                 Misc.sleep(1000);
                 configFrame.enableUI();
                 GUI.floater(null);
             } else if(epiCopy.lastModified() > epiTemp.lastModified() || epiCopy.length() != epiTemp.length()){
               GUI.floater("Please wait... Syncing module database...");
               configFrame.disableUI();
               FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
               GUI.floater("Sync complete.");
               Misc.sleep(1000);
               configFrame.enableUI();
               GUI.floater(null);
             }
           }
           catch(Exception e) {
             GUI.error("Failed to copy module database file.  Error: "+e);
           }
           while(true)
           {
             try
             {
               // The hourly check is made on the 5-minute wakeups, so syncs run 60 to 65 min
               // apart. While cfgRunning is set, startTime is not reset, so the deferred sync runs
               // on the first wakeup after configuration ends.
               if(System.currentTimeMillis()/1000 > startTime+(60*60)) { //update database every hour.
                 if(!configFrame.cfgRunning) { // don't modify database while configing
                   startTime = System.currentTimeMillis()/1000;
                   if (!epiCopy.exists()) {
                       GUI.error("Module database file does not exist!  Please check and restart program...");
                       return;
                   }
                   if(!epiTemp.exists()) {
                       GUI.floater("Please wait... Syncing module database...");
                       configFrame.disableUI();
                       FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
                       GUI.floater("Sync complete.");
                       Misc.sleep(1000);
                       configFrame.enableUI();
                       GUI.floater(null);
                   } else if(epiCopy.lastModified() > epiTemp.lastModified() || epiCopy.length() != epiTemp.length()){
                       GUI.floater("Please wait... Syncing module database...");
                       configFrame.disableUI();
                       FileUtil.copy(configFrame.moduleDb,"/temp/epimodule.mdb");
                       GUI.floater("Sync complete.");
                       Misc.sleep(1000);
                       configFrame.enableUI();
                       GUI.floater(null);
                   }
                 }
               }

             }
             catch(Exception e) {
               GUI.error("Failed to copy module database file.  Error: "+e);
             }
             Misc.sleep(300*1000);
           }
         }
       }
     }
}
