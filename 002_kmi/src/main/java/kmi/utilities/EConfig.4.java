package kmi.utilities;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.swing.JOptionPane;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.nmsmapper.EpiDB;
import kmi.registration.RegCalc;
import kmi.registration.RegData;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class EConfig {
 
 public static class EConfigFrame implements ActionListener {
  
  InputStream is;
  
  public class loadConfig extends Thread {
   String config;
   String sn;
   String ipAddr;
   boolean isTelnet;
   String linuxVer;
   String rhVer;
   String linuxUpdateVersion;
   String macAddr;
   String hwID;

   public void run() {
    
    postAppMsg("Starting "+config+" config process...");
    disableUI();
    cfgRunning = true;
    boolean got = false;
    long t1;
    try {
     t1 = System.currentTimeMillis();
     do {
      if (mbCon.isConnected()) {
       got = true;
       mbCon.getOutputStream().write('\r');
       mbCon.getOutputStream().flush();
       if(!waitForPrompt(120, isTelnet)){
        postAppMsg(config+" config timed out or failed...");
        enableUI();
        cfgRunning = false;
        return;
       }
       ConfigFile appCfg = new ConfigFile("EConfigs.cfg");
       appCfg.read();
       databaseDir = appCfg.getValue("DataBaseDir");
       getIP();
       if(config.equals("INIT")){
		String enteredSN = GUI.getString("Serial Number", "Serial Number");
		getSN();
		if(sn == null){
		  sn = enteredSN;
		}else{
		  if(!sn.equals(enteredSN) && !sn.equals(enteredSN)){
		    int ans = JOptionPane.showConfirmDialog(null, "The Serial number you've entered does not match the serial number that was previously applied to this unit."
							    +"  Are you sure you would like to convert the serial number from"+sn+" to "+enteredSN+"?", "Confirm", JOptionPane.YES_NO_OPTION);
		    if(ans != JOptionPane.YES_OPTION){
		      postAppMsg("INIT config cancelled...");
		      enableUI();
		      cfgRunning = false;
		      return;
		    }else{
		      sn = enteredSN;
		    }
		  }
		}
       }else{
		getSN();       
       }
       postAppMsg("SN: "+sn+"  IP: "+ipAddr);
       if(sn == null || ipAddr == null){
        postAppFailMsg(" No SN or ipAddr found ");
        enableUI();
        cfgRunning = false;
        return;
       }
	if(!isTelnet){
		currentUnitName = ipAddr + ":" + sn + " ";
	}
        mbCon.getOutputStream().write('\r');
        mbCon.getOutputStream().flush();
	if(!waitForPrompt(120, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	}
	getHWId();
	if(macAddr == null){
		postAppFailMsg("Failed to get Macc Addr.");
		enableUI();
		cfgRunning = false;
		return;
	}
       
       //Attempt file operations...
	File f1 = new File(appCfg.getValue("DataBaseDir")+"\\InProcess\\");
	postAppMsg("getting database info from:"+f1);
	File [] files = f1.listFiles();
	String fileName = "";

	String dbFileName = "noname.cfg";
	int myCount = 0;
	for(int i = 0; i < files.length; i++){
	  String these = files[i].getName();
	  if(these.endsWith("_"+sn+".cfg")){	  
	    dbFileName = these;
	  }
	}

	postAppMsg("db file name= "+dbFileName);
	if(dbFileName.equals("noname.cfg")){
	  postAppFailMsg("Database entry for serial number "+sn+" timed out or failed.  Please verify database entry exists and retry.");
	  if(!isTelnet)
	     GUI.error("Database entry for serial number "+sn+" timed out or failed.  Please verify database entry exists and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	}

	
	ConfigFile dbCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\InProcess\\"+dbFileName);
	try{
	dbCfg.read();
	}catch(Exception err){
	  postAppFailMsg("Database read for db timed out or failed... Error: "+err);
	  enableUI();
	  cfgRunning = false;
	  return;	  
	}
	unitType = dbCfg.getValue("RockUnitType", "NA"); 	
	UserMsg.info("Unit type = "+unitType);
	if(unitType.equals("NA")){
	  postAppFailMsg("Failed to read unit type from database entry "+dbFileName);
	  enableUI();
	  cfgRunning = false;
	  return;	  
	}
	
        if(config.equals("TESTUPDATE")) {
	 getLinuxVersions(10);
	 if(linuxVer == null) {
	  postAppFailMsg("Failed to get linux versions from unit.  Test Package update aborted.");
	  cfgRunning = false;
	  enableUI();
	  return;
	 }
	 File fileT = new File(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
	 if(!fileT.exists()){
	  postAppFailMsg("No versions file found in "+appCfg.getValue("DataBaseDir")+". Please fix and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 
	 }
	 ConfigFile versionCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
	 versionCfg.read();
	 boolean linUpdateOK = true;
         if(linuxUpdateVersion != null && !linuxUpdateVersion.equals(versionCfg.getValue("LatestLinuxUpdate"))) {
          linUpdateOK = false;
         }
         if(linuxUpdateVersion == null && versionCfg.getValue("LatestLinuxUpdate", null) != null) {
          linUpdateOK = false;
         }
	 if(!linuxVer.equals(versionCfg.getValue("LatestLinuxVersion")) || !linUpdateOK) {
	  GUI.error("Versions on the device are not up to date. Please fix and retry.");
	  postAppFailMsg("Versions on the device are not up to date. Please fix and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	 Misc.sleep(250);
	 if(!waitForPrompt(120, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 writeOut(mbCon.getOutputStream(), "inetdconf telnet on");
	 Misc.sleep(250);
	 if(!waitForPrompt(120, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 postAppMsg("fsunlock...");
	 writeOut(mbCon.getOutputStream(), "fsunlock");
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	   return;
	 }
	 File tpFile = new File(appCfg.getValue("DataBaseDir") + "\\TestPackage\\kmi.dat");
	 if(!tpFile.exists()) {
	  if(!isTelnet)
	    GUI.error("No kmi.dat file exists in database.  Aborting config.");
	  postAppFailMsg("No kmi.dat file exists in database.  Aborting config.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }

	 File fileF = new File("\\temp\\ftp.txt");
	if(fileF.exists()) {
	  fileF.delete();
	  fileF.createNewFile();
	}
	else {
	 fileF.createNewFile();
	}

	BufferedWriter bfwF = new BufferedWriter(new FileWriter(fileF));
	 bfwF.write("root");
	 bfwF.newLine();
	 bfwF.write("kmi");
	 bfwF.newLine();
	 bfwF.write("cd /etc/");
	 bfwF.newLine();
	 bfwF.write("bin");
	 bfwF.newLine();
	 bfwF.write("put \""+tpFile.getAbsolutePath()+"\"");
	 bfwF.newLine();
	 bfwF.write("quit");
	 bfwF.newLine();
	 bfwF.flush();
	 bfwF.close();
	 
	 if(!ftpAFile(ipAddr, "/etc/","kmi.dat")) {
	  if(!isTelnet)
	    GUI.error("Failed to send kmi.dat file via FTP.  Aborting config");
	  postAppFailMsg("Failed to send kmi.dat file via FTP.  Aborting config");
	  enableUI();
	  cfgRunning = false;
	  return;	    
	 }
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	   return;
	 }
	 
	 writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }
	 writeOut(mbCon.getOutputStream(), "fslock");
	 if(!waitForPrompt(60, isTelnet)){
	  postAppFailMsg(config + " config timed out or failed...");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }

	 postAppSuccessMsg("Test package update complete.");
	 enableUI();
	 cfgRunning = false;
	 return;
	}else if(config.equals("INIT")){
	  if(!getBoardInfo(dbCfg)){
	    postAppMsg("No board info file found or failed to import ALL board information...  Continuing with config...");
	  } 
		
	  dbCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\InProcess\\"+dbFileName);
	  dbCfg.read();
		if (getINITCalibration() == true) {
			writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
			Misc.sleep(250);
			if (!waitForPrompt(120, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}
			File fileF = new File("\\temp\\ftp.txt");
			if (fileF.exists()) {
				fileF.delete();
				fileF.createNewFile();
			} else {
				fileF.createNewFile();
			}

			BufferedWriter bfwF = new BufferedWriter(new FileWriter(fileF));
			bfwF.write("root");
			bfwF.newLine();
			bfwF.write("kmi");
			bfwF.newLine();
			bfwF.write("cd /usr/rock/SMARTSDist/");
			bfwF.newLine();
			bfwF.write("bin");
			bfwF.newLine();

			bfwF.write("put \"/Temp/calibrationextras.cfg\"");
			
			bfwF.newLine();
			bfwF.write("quit");
			bfwF.newLine();
			bfwF.flush();
			bfwF.close();

			if (!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/", "calibrationextras")) {
				if (!isTelnet)
					GUI.error("Failed to send calibration extras  file via FTP.  Aborting config");
				postAppFailMsg("Failed to send calibration extras file via FTP.  Aborting config");
				enableUI();
				cfgRunning = false;
				return;
			}
			if (!waitForPrompt(60, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}
		}
	  if(!getTFTestLog(sn)){
	    postAppMsg("No tf test log info file found.  Continuing with config...");
	  }
	 getLinuxVersions(10);
	 if(linuxVer == null) {
	  postAppFailMsg("Failed to get linux versions from unit.  Config load aborted.");
	  cfgRunning = false;
	  enableUI();
	  return;
	 }
	 File fileT = new File(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
	 if(!fileT.exists()){
	  postAppFailMsg("No versions file found in "+appCfg.getValue("DataBaseDir")+". Please fix and retry.");
	  enableUI();
	  cfgRunning = false;
	  return;
	 }

	 ConfigFile versionCfg = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
	 versionCfg.read();
	 boolean linUpdateOK = true;
         if(linuxUpdateVersion != null && !linuxUpdateVersion.equals(versionCfg.getValue("LatestLinuxUpdate"))) {
          linUpdateOK = false;
         }
         if(linuxUpdateVersion == null && versionCfg.getValue("LatestLinuxUpdate", null) != null) {
          linUpdateOK = false;
         }

          if(!linuxVer.equals(versionCfg.getValue("LatestLinuxVersion")) || !linUpdateOK) {
	   int ans = JOptionPane.showConfirmDialog(null, "Firmware versions on device do not match latest in database.  Would you like to upload latest firmware?", "Version Mismatch", JOptionPane.YES_NO_CANCEL_OPTION);
	   if(ans == JOptionPane.YES_OPTION) {
            JOptionPane.showMessageDialog(null,"Ok, will now update to latest firmware versions.  Come back later when I'm finished.");
	    postAppMsg("Uploading latest firmware.");
	     writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	     Misc.sleep(250);
	     if(!waitForPrompt(120, isTelnet)){
	      postAppFailMsg(config + " config timed out or failed...");
	      enableUI();
	      cfgRunning = false;
	      return;
	     }

		    writeOut(mbCon.getOutputStream(), "rm /opt/kmi/updates/update.failure");
		    Misc.sleep(250);
		    if (!waitForPrompt(120, isTelnet)) {
			    postAppFailMsg(config + " config timed out or failed...");
			    enableUI();
			    cfgRunning = false;
			    return;
		    }
		    writeOut(mbCon.getOutputStream(), "rm /opt/kmi/updates/update.log");
		    Misc.sleep(250);
		    if (!waitForPrompt(120, isTelnet)) {
			    postAppFailMsg(config + " config timed out or failed...");
			    enableUI();
			    cfgRunning = false;
			    return;
		    }
		    writeOut(mbCon.getOutputStream(), "rm -r /data/*");
		    Misc.sleep(250);
		    if (!waitForPrompt(120, isTelnet)) {
			    postAppFailMsg(config + " config timed out or failed...");
			    enableUI();
			    cfgRunning = false;
			    return;
		    }

	     File fileF2 = new File("\\temp\\ftp.txt");
	     if(fileF2.exists()) {
	      fileF2.delete();
	      fileF2.createNewFile();
	     }
	     else {
	      fileF2.createNewFile();
	     }

	     BufferedWriter bfwF2 = new BufferedWriter(new FileWriter(fileF2));
	     bfwF2.write("root");
	     bfwF2.newLine();
	     bfwF2.write("kmi");
	     bfwF2.newLine();
	     bfwF2.write("cd /opt/kmi/updates/pending/");
	     bfwF2.newLine();
	     bfwF2.write("bin");
	     bfwF2.newLine();
	     File dbDirF2 = new File(appCfg.getValue("OptDataBaseDir")+"\\updates\\"+unitType+"\\");
	     File[] filesToFtpF2 = dbDirF2.listFiles();
	     String updFile = "";
	     String jarFile = "";
	     if(filesToFtpF2 == null || filesToFtpF2.length == 0) {
	      postAppFailMsg(appCfg.getValue("OptDataBaseDir")+"\\updates\\"+unitType+"\\"+"  database directory empty.  Aborting.");
	      enableUI();
	      cfgRunning = false;
	      return;
	     }
	     else {
	      for(int j = 0; j < filesToFtpF2.length; j++) {
	       if(filesToFtpF2[j].isFile()){
		if(filesToFtpF2[j].getName().endsWith(".jar")){
		 jarFile = filesToFtpF2[j].getName();
		}
		updFile = filesToFtpF2[j].getName();
		postAppMsg("Preparing to Sending File "+filesToFtpF2[j].getAbsolutePath());
		bfwF2.write("put \""+filesToFtpF2[j].getAbsolutePath()+"\"");
		bfwF2.newLine();
	       }
	      }
	      bfwF2.write("quit");
	      bfwF2.newLine();
	      bfwF2.flush();
	      bfwF2.close();
		      if(!ftpAFile(ipAddr, "/opt/kmi/updates/pending/",updFile)) {
	       if(!isTelnet)
		 GUI.error("Failed to send update files via FTP.  Aborting config");
	       postAppFailMsg("Failed to send update files via FTP.  Aborting config");
	       enableUI();
	       cfgRunning = false;
	       return;	    
	      }
	      if(!jarFile.equals("")) {
	       writeOut(mbCon.getOutputStream(), "mv /opt/kmi/updates/pending/"+jarFile+" /usr/rock/SMARTSDist/injar/update.jar");
	       if(!waitForPrompt(60,isTelnet)) {
		postAppFailMsg(config+" config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	       }
	      }

	      writeOut(mbCon.getOutputStream(), "reboot");
	      if(isTelnet) {
	       postAppFailMsg("Firmware uploaded.  Unit requires re-ship config.  Rebooting device...");
	       enableUI();
	       cfgRunning = false;
	       return;
	      }
	      else {
	       GUI.floater("Firmware upload finished.  Rebooting device.  Please wait...");
	      }

	      Misc.sleep(600000);

	      linuxVer = null;
              linuxUpdateVersion = null;

	      if(!waitForPrompt(3000, isTelnet)){
	       postAppFailMsg(config + " config timed out or failed...");
	       enableUI();
	       cfgRunning = false;
	       return;
	      }

	      long waitTime = System.currentTimeMillis();

	      while(linuxVer == null) {
	       if(System.currentTimeMillis() > waitTime + 300000) {
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	       }
	       Misc.sleep(1000);
	       getLinuxVersions(10);
	      }

	      ConfigFile versionCfg4C = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
	      versionCfg4C.read();

	      waitTime = System.currentTimeMillis();

              while(!linuxVer.equals(versionCfg4C.getValue("LatestLinuxVersion")) || !linuxUpdateVersion.equals(versionCfg4C.getValue("LatestLinuxUpdate"))) {
	       if(System.currentTimeMillis() > waitTime + 600000) {
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	       }
	       Misc.sleep(1000);
	       getLinuxVersions(10);
	      }

	      GUI.floater("Update successful.  Proceeding with Init config.");
	      Misc.sleep(3000);
	      GUI.floater(null);
	     }
           }
           else if(ans == JOptionPane.NO_OPTION) {
            JOptionPane.showMessageDialog(null, "Ok, will NOT do firmware update. Continuing with config.");
	    postAppMsg("Continuing with current config.");
	     writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	     Misc.sleep(250);
	     if(!waitForPrompt(120, isTelnet)){
	      postAppFailMsg(config + " config timed out or failed...");
	      enableUI();
	      cfgRunning = false;
	      return;
	     }
           }
           else {
	     JOptionPane.showMessageDialog(null, "Ok, please replace card and retry.  Aborting config.");
	     postAppFailMsg("Versions update cancelled.  Aborting config upload.");
	     enableUI();
	     cfgRunning = false;
	     return;
           }
          }

          Vector pwdVec = new Vector();

	  if(dbCfg.getValue("TechnicianName", "").equals("")){
	    pwdVec.add("No Technician name entered for this product in database.  Aborting config.");
	  }
	  String fpSN = dbCfg.getValue("FrontPanelSerialNo","");
	  if(fpSN.equals("")){
	    pwdVec.add("No front panel serial entry exists.");
	  }
	  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+frontPanelPN+"\\InProcess\\"+fpSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No front panel board serial entry exists for "+fpSN);
	  }	  
	  String sdSN = dbCfg.getValue("SDSerialNo","");
	  if(sdSN.equals("")){
	    pwdVec.add("No sd board entry exists.");
	  }	  
	  ConfigFile sdFile = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sdBoardPN+"\\InProcess\\"+sdSN+".cfg");
	  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sdBoardPN+"\\InProcess\\"+sdSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sd board file exists for "+sdSN);
	  }
	  String cpuSN = dbCfg.getValue("CPUBoardSerialNo", "");
	  if(cpuSN.equals("")){
	    pwdVec.add("No cpu board entry exists.");
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+cpuBoardPN+"\\InProcess\\"+cpuSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No cpu board file exists for "+cpuSN);
	  }
	  String caSN = dbCfg.getValue("CarrierSerialNo", "");
	  if(caSN.equals("")){
	    pwdVec.add("No carrier board serial entry exists.");
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+carrierBoardPN+"\\InProcess\\"+caSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No carrier board file exists for "+caSN);
	  }
	  String seSN = dbCfg.getValue("SensorInterface1SerialNo", "");
	  if(seSN.equals("")){
	          dbCfg.setValue("SensorInterface1SerialNo", GUI.getString("Sensor Interface 1 Serial Number", "Sensor Interface 1 Serial Number")); 
	          seSN = dbCfg.getValue("SensorInterface1SerialNo", "");
		  dbCfg.setValue("Module1SerialNo", GUI.getString("Sensor MODULE 1 Serial Number", "Sensor MODULE 1 Serial Number"));
	    
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+seSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sensor board file exists for "+seSN);
	  }	  
	  seSN = dbCfg.getValue("SensorInterface2SerialNo", "");
	  if(seSN.equals("")){
	          dbCfg.setValue("SensorInterface2SerialNo", GUI.getString("Sensor Interface 2 Serial Number", "Sensor Interface 2 Serial Number")); 
	          seSN = dbCfg.getValue("SensorInterface2SerialNo", "");
		  dbCfg.setValue("Module2SerialNo", GUI.getString("Sensor MODULE 2 Serial Number", "Sensor MODULE 2 Serial Number"));
	    
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+seSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sensor board file exists for "+seSN);
	  }
	  
	  seSN = dbCfg.getValue("SensorInterface3SerialNo", "");
	  if(seSN.equals("")){
	          dbCfg.setValue("SensorInterface3SerialNo", GUI.getString("Sensor Interface 3 Serial Number", "Sensor Interface 3 Serial Number")); 
	          seSN = dbCfg.getValue("SensorInterface3SerialNo", "");
		  dbCfg.setValue("Module3SerialNo", GUI.getString("Sensor MODULE 3 Serial Number", "Sensor MODULE 3 Serial Number"));
	    
	  }	  
	  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+seSN+".cfg");
	  if(!fileT.exists()){
	    pwdVec.add("No sensor board file exists for "+seSN);
	  }

          
          if(pwdVec.size() > 0 ){
	    String message = "";
	    for(int i = 0; i < pwdVec.size(); i++){
	      message += pwdVec.elementAt(i) + "\n";
	    }
	    postAppFailMsg(message);
	    if(!isTelnet)	    
	      GUI.error(message);
	    postAppFailMsg(message);
	    enableUI();
	    cfgRunning = false;
	    return;
          }

	  writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
	  Misc.sleep(250);
	  if(!waitForPrompt(120, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  writeOut(mbCon.getOutputStream(), "inetdconf telnet on");
	  Misc.sleep(250);
	  if(!waitForPrompt(120, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  postAppMsg("fsunlock...");
	  writeOut(mbCon.getOutputStream(), "fsunlock");
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  postAppMsg("doing init config ftp...");
	  File fw = new File(appCfg.getValue("DataBaseDir")+"\\TestPackage\\kmi.dat");
	  if(!fw.exists()){
	    if(!isTelnet)
	      GUI.error("No kmi.dat file exists in database.  Aborting config.");
	    postAppFailMsg("No kmi.dat file exists in database.  Aborting config.");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }

	File f = new File("\\temp\\ftp.txt");
	if(f.exists()) {
	  f.delete();
	  f.createNewFile();
	}
	else {
	  f.createNewFile();
	}

	BufferedWriter bfw = new BufferedWriter(new FileWriter(f));
	  bfw.write("root");
	  bfw.newLine();
	  bfw.write("kmi");
	  bfw.newLine();
	  bfw.write("cd /etc/");
	  bfw.newLine();
	  bfw.write("bin");
	  bfw.newLine();
	  bfw.write("put \""+fw.getAbsolutePath()+"\"");
	  bfw.newLine();
	  bfw.write("quit");
	  bfw.newLine();
	  bfw.flush();
	  bfw.close();
	  postAppMsg("verifying ftp transfer...");
	  if(!ftpAFile(ipAddr, "/etc/","kmi.dat")) {
	    if(!isTelnet)
	      GUI.error("Failed to send kmi.dat file via FTP.  Aborting config");
	    postAppFailMsg("Failed to send kmi.dat file via FTP.  Aborting config");
	    enableUI();
	    cfgRunning = false;
	    return;	    
	  }
	  postAppMsg("done with init config ftp...");
	  
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  writeOut(mbCon.getOutputStream(), "fslock");
	  if(!waitForPrompt(60, isTelnet)){
	    postAppFailMsg(config + " config timed out or failed...");
	    enableUI();
	    cfgRunning = false;
	    return;
	  }
	  
	  //Remove mergedcustmodules.cfg file...
	  writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/mergedcustmodules.cfg");
	  Misc.sleep(250);
	  if (!waitForPrompt(120, isTelnet)) {
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
	  }

	  File dbFile = new File(appCfg.getValue("DataBaseDir")+"\\InProcess\\"+dbFileName);
	  postAppMsg("Searching for DataBase entry for "+appCfg.getValue("DataBaseDir")+"\\InProcess\\"+dbFileName);
	  if(!dbFile.exists()){
	    postAppFailMsg("Database entry not found for Etna2 SN "+sn);
	    enableUI();
	    cfgRunning = false;
	    return;		
	  }else{
	    postAppMsg("Database entry found.");

	    try{
	      String eepromData = "";
	      File eepromFile = new File("eepromFile");
	      BufferedWriter bw = new BufferedWriter(new FileWriter(eepromFile));
	      
	      String unitType = dbCfg.getValue("RockUnitType", "Etna2");		    
	      if(unitType.equals("ETNA2")){
	        unitType = "Etna2";
	      }
              if(unitType.equals("ICOBI3")){
                unitType = "iCOBI3";
              }
	      bw.write("UnitType="+unitType);
	      bw.newLine();
	      bw.write("UnitTagNo="+sn);
	      bw.newLine();
	      postAppMsg("Reading epi module database info...");
	      GUI.floater("Looking up epi module information...");

	      String epi1 = dbCfg.getValue("Module1SerialNo", "");
	      String epi2 = dbCfg.getValue("Module2SerialNo", "");
	      String epi3 = dbCfg.getValue("Module3SerialNo", "");
	      
	      postAppMsg("Epi1: "+epi1);
	      postAppMsg("Epi2: "+epi2);
	      postAppMsg("Epi3: "+epi3);
	      
	      if(epi1.equals("") || epi2.equals("") || epi3.equals("")){
		if(!isTelnet)
		 GUI.error("Failed to read epi module info.");
		GUI.floater(null);
		postAppFailMsg("Failed to read epimodule info.");
		enableUI();
		cfgRunning = false;
		return;		 
	      }
	      int[] sernums = {Misc.atoi(epi1),Misc.atoi(epi2),Misc.atoi(epi3)};
	      EpiDB db = new EpiDB();
	      postAppMsg("Starting Epi Module lookup...");
	      Parameters results = db.epiModuleLookup("/temp/"+EConfigFrame.this.dbFileName, sernums);
	      if(results == null){
		if(!isTelnet)
		  GUI.error("No valid result from DB lookup");
		postAppFailMsg("No valid result from DB lookup");
		enableUI();
		cfgRunning = false;
		return;		 
	      }else{
		Enumeration tags = results.getTags();
		if(results.getValue("Error", null) != null){
		  if(!isTelnet)
		    GUI.error("No valid result from DB lookup: "+results.getValue("Error"));
		  postAppFailMsg("No valid result from DB lookup: "+results.getValue("Error"));
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		while(tags.hasMoreElements()){
		  String tag = (String) tags.nextElement();
		  String value = results.getValue(tag, "");
		  bw.write(tag+"="+value);
		  bw.newLine();
		}
		postAppMsg("Done with epi lookup.");
		GUI.floater(null);
		String serNo = dbCfg.getValue("FrontPanelSerialNo","");
		if(serNo.equals("")){
		  postAppFailMsg("No front panel serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("FrontPanelSerialNo="+serNo);
		bw.newLine();
		bw.write("FrontPanelPartNo="+frontPanelPN);
		bw.newLine();
		ConfigFile fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+frontPanelPN+"\\InProcess\\"+serNo+".cfg");
		fpFile.read();

		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("FrontPanelDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("FrontPanelBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("FrontPanelBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}
		
		bw.write("FrontPanelTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
	        bw.newLine();

		serNo = dbCfg.getValue("SDSerialNo","");
		if(serNo.equals("")){
		  postAppFailMsg("No sd board entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SDSerialNo="+serNo);
		bw.newLine();
		bw.write("SDPartNo="+sdBoardPN);
		bw.newLine();

		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sdBoardPN+"\\InProcess\\"+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SDBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SDBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SDBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}
		
		bw.write("SDBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
	        bw.newLine();

		
		serNo = dbCfg.getValue("CPUBoardSerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No cpu board serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("CPUBoardSerialNo="+serNo);
		bw.newLine();
		bw.write("CPUBoardPartNo="+cpuBoardPN);
			bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+cpuBoardPN+"\\InProcess\\"+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("CPUBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("CPUBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("CPUBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}		
		bw.write("CPUBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		
		serNo = dbCfg.getValue("CarrierSerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No carrier board serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("CarrierBoardSerialNo="+serNo);
		bw.newLine();
		bw.write("CarrierBoardPartNo="+carrierBoardPN);
		bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+carrierBoardPN+"\\InProcess\\"+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("CarrierBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("CarrierBoardRev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("CarrierBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}
		bw.write("CarrierBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();
		
		serNo = dbCfg.getValue("SensorInterface1SerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No sensor interface entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SensorInterface1SerialNo="+serNo);
		bw.newLine();
		bw.write("SensorInterface1PartNo="+sensorBoardPN);
		bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SensorInterface1DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SensorInterface1Rev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SensorInterface1PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}	
		bw.write("SensorInterface1TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		serNo = dbCfg.getValue("SensorInterface2SerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No sensor interface serial entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SensorInterface2SerialNo="+serNo);
		bw.newLine();
		bw.write("SensorInterface2PartNo="+sensorBoardPN);
	bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SensorInterface2DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SensorInterface2Rev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SensorInterface2PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}	
		bw.write("SensorInterface2TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		serNo = dbCfg.getValue("SensorInterface3SerialNo", "");
		if(serNo.equals("")){
		  postAppFailMsg("No sensor interface entry exists.");
		  enableUI();
		  cfgRunning = false;
		  return;		 
		}
		bw.write("SensorInterface3SerialNo="+serNo);
		bw.newLine();
		bw.write("SensorInterface3PartNo="+sensorBoardPN);
	bw.newLine();
		fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+serNo+".cfg");
		fpFile.read();
		if(!fpFile.getValue("BoardDashNumber", "").equals("")){
		  bw.write("SensorInterface3DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardRev", "").equals("")){
		  bw.write("SensorInterface3Rev="+fpFile.getValue("BoardRev", "N/A"));
		  bw.newLine();		  
		}
		if(!fpFile.getValue("BoardPLRev", "").equals("")){
		  bw.write("SensorInterface3PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
		  bw.newLine();		  
		}	

		bw.write("SensorInterface3TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
		bw.newLine();

		//Do Calibration Info...
		Vector calValues = new Vector();
		if(!getCalibrationExtras(calValues)){
		  if(!isTelnet)
		    GUI.error("Failed to read/write calibration values.");
		  postAppFailMsg("Failed to read/write calibration values....");
		  enableUI();
		  cfgRunning = false;
		  return;		 		  
		}
		if(!calValues.isEmpty()){
		  for(int i = 0; i < calValues.size(); i++){
		    bw.write(""+calValues.elementAt(i));
		    bw.newLine();
		  }
		}
		
		bw.write("KAUTH=SpecialFirstTimeAuthorization");	      
		
		bw.flush();
		bw.close();

		File f2 = new File("\\temp\\ftp.txt");
		if(f2.exists()) {
		  f2.delete();
		  f2.createNewFile();
		}
		else {
		  f2.createNewFile();
		}

		BufferedWriter bfw2 = new BufferedWriter(new FileWriter(f2));
		bfw2.write("root");
		bfw2.newLine();
		bfw2.write("kmi");
		bfw2.newLine();
		bfw2.write("cd /tmp/");
		bfw2.newLine();
		bfw2.write("bin");
		bfw2.newLine();
		bfw2.write("put \""+eepromFile.getAbsolutePath()+"\"");
		bfw2.newLine();
		bfw2.write("quit");
		bfw2.newLine();
		bfw2.flush();
		bfw2.close();
		
		if(!ftpAFile(ipAddr, "/tmp/","eepromFile")) {
		  if(!isTelnet)
		    GUI.error("Failed to send EEPROM file via FTP.  Aborting config");
		  postAppFailMsg("Failed to send EEPROM file via FTP.  Aborting config");
		  enableUI();
		  cfgRunning = false;
		  return;	    
		}
		writeOut(mbCon.getOutputStream(), "fdwrite /tmp/eepromFile");
		writeOut(mbCon.getOutputStream(), "rm /tmp/eepromFile");


		postAppMsg("Sending persistent.cfg file...");
		File f3 = new File("/temp/persistent.cfg");
		if(!f3.exists()){
		  f3.createNewFile();
		}
		ConfigFile cFile = new ConfigFile("/temp/persistent.cfg");
		cFile.read();
		cFile.setValue("NStartups", "1");
		File f4 = new File("\\temp\\ftp.txt");
		if(f4.exists()) {
		  f4.delete();
		  f4.createNewFile();
		}
		else {
		  f4.createNewFile();
		}

		BufferedWriter bfw3 = new BufferedWriter(new FileWriter(f4));
		bfw3.write("root");
		bfw3.newLine();
		bfw3.write("kmi");
		bfw3.newLine();
		bfw3.write("cd /usr/rock/SMARTSDist/config/");
		bfw3.newLine();
		bfw3.write("bin");
		bfw3.newLine();
		bfw3.write("put \""+f3.getAbsolutePath()+"\"");
		bfw3.newLine();
		bfw3.write("quit");
		bfw3.newLine();
		bfw3.flush();
		bfw3.close();
		
		if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/config/","persistent.cfg")) {
		  if(!isTelnet)
		    GUI.error("Failed to send persistent.cfg file via FTP.  Aborting config");
		  postAppFailMsg("Failed to send persistent.cfg file via FTP.  Aborting config");
		  enableUI();
		  cfgRunning = false;
		  return;	    
		}
		
	      }
	    }catch(Exception err2){
	      if(!isTelnet)
		GUI.error("Failed to read/write eeprom file. Error: "+err2);
	      postAppFailMsg("Failed to read/write eeprom file.");
	      enableUI();
	      cfgRunning = false;
	      return;
	    }
	  }
	 	}
       
	if (config.equals("SHIP")) {
		  postAppMsg("Doing ship config on unittype = "+unitType);
                  if(unitType.equals("ICOBI3")) {
		    String selection = null;
                    while(selection == null) {
		     String[] choices = { "Generic", "Top", "Middle", "Bottom" };
		     StringSelectDialog ssd = new StringSelectDialog(frame, "Select iCobi3 Type:", "iCOBI3 Type", choices);
		     selection = ssd.getSelection();
                     String iCobiPos = "";
		     if(selection == choices[GENERIC]) {
		      iCOBI3Type = GENERIC;
		     }
                     else if(selection == choices[TOP]) {
                      iCOBI3Type = TOP;
                      iCobiPos = "Top";
                     }
                     else if(selection == choices[MIDDLE]) {
                      iCOBI3Type = MIDDLE;
                      iCobiPos = "Middle";
                     }
                     else if(selection == choices[BOTTOM]) {
                      iCOBI3Type = BOTTOM;
                      iCobiPos = "Bottom";
                     }
                     if(iCOBI3Type > 0){
                      dbCfg.setValue("UnitLocation", iCobiPos);
                     }
                    }
                  }
		  Vector pwdVec = new Vector();
		  if(dbCfg.getValue("TechnicianName", "").equals("")){
		    pwdVec.add("No Technician name entered for this product in database.  Aborting config.");
		  }
		  for(int i = 1; i <= 10; i++){
		    if(!dbCfg.getValue("RHLicense"+i, "NA").equals("NA")){
		      if(dbCfg.getValue("Customer Name", "None").equals("None")){		    
			pwdVec.add("No customer name entered for this product in database.  Aborting config.");
		      }
		    }
		  }
		  if(dbCfg.getValue("KMI Sales Order Number", "None").equals("None")){
		    pwdVec.add("No sales order number entered for this product in database.  Aborting config.");
		  }

		  if(dbCfg.getValue("SystemSDMfg", "").equals("")){
		    pwdVec.add("No sd manufacturer entry exists. Aborting.");
		  }
		  if(dbCfg.getValue("DataSDMfg", "").equals("")){
		    pwdVec.add("No data manufacturer entry exists. Aborting.");
		  }

		  String fpSN = dbCfg.getValue("FrontPanelSerialNo","");
		  if(fpSN.equals("")){
		    pwdVec.add("No front panel serial entry exists.");
		  }
		  File fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+frontPanelPN+"\\InProcess\\"+fpSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No front panel board serial entry exists for "+fpSN);
		  }	  
		  String sdSN = dbCfg.getValue("SDSerialNo","");
		  if(sdSN.equals("")){
		    pwdVec.add("No sd board entry exists.");
		  }	  
		  ConfigFile sdFile = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sdBoardPN+"\\InProcess\\"+sdSN+".cfg");
		  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sdBoardPN+"\\InProcess\\"+sdSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sd board file exists for "+sdSN);  
		  }
		  String cpuSN = dbCfg.getValue("CPUBoardSerialNo", "");
		  if(cpuSN.equals("")){
		    pwdVec.add("No cpu board entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+cpuBoardPN+"\\InProcess\\"+cpuSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No cpu board file exists for "+cpuSN);  
		  }
		  String caSN = dbCfg.getValue("CarrierSerialNo", "");
		  if(caSN.equals("")){
		    pwdVec.add("No carrier board serial entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+carrierBoardPN+"\\InProcess\\"+caSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No carrier board file exists for "+caSN);  
		  }
		  String seSN = dbCfg.getValue("SensorInterface1SerialNo", "");
		  if(seSN.equals("")){
		    pwdVec.add("No sensor interface 1 entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+seSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sensor board file exists for "+seSN);  
		  }	  
		  seSN = dbCfg.getValue("SensorInterface2SerialNo", "");
		  if(seSN.equals("")){
		    pwdVec.add("No sensor interface 2 entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+seSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sensor board file exists for "+seSN);  
		  }
		  seSN = dbCfg.getValue("SensorInterface3SerialNo", "");
		  if(seSN.equals("")){
		    pwdVec.add("No sensor interface 3 entry exists.");
		  }	  
		  fileT = new File(appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+seSN+".cfg");
		  if(!fileT.exists()){
		    pwdVec.add("No sensor board file exists for "+seSN);  
		  }
		  if(pwdVec.size() > 0 ){
		    String message = "";
		    for(int i = 0; i < pwdVec.size(); i++){
		      message += pwdVec.elementAt(i) + "\n";
		    }
		    postAppFailMsg(message);
		    if(!isTelnet)	    
		      GUI.error(message);  
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  postAppMsg("fsunlock...");
		  writeOut(mbCon.getOutputStream(), "fsunlock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

			writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
			postAppMsg("Unpacking utils with @KMITester...");
			if (!waitForPrompt(60, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}
		  writeOut(mbCon.getOutputStream(), "fslock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  writeOut(mbCon.getOutputStream(), "inetdconf ftp on");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  writeOut(mbCon.getOutputStream(), "inetdconf telnet on");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  //check versions...
		  getVersions(10);
		  if(linuxVer == null || rhVer == null) {
		   postAppFailMsg("Failed to get versions from unit.  Config load aborted.");
		   cfgRunning = false;
		   enableUI();
		   return;
		  }
		  File fileT2 = new File(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
		  if(!fileT2.exists()){
		   postAppFailMsg("No versions file found in "+appCfg.getValue("DataBaseDir")+". Please fix and retry.");
		   enableUI();
		   cfgRunning = false;
		   return;
		  }

		  ConfigFile versionCfg2 = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
		  versionCfg2.read();
		  boolean linUpdateOK = true;
		  if(linuxUpdateVersion != null && !linuxUpdateVersion.equals(versionCfg2.getValue("LatestLinuxUpdate"))) {
		   linUpdateOK = false;
		  }
		  if(linuxUpdateVersion == null && versionCfg2.getValue("LatestLinuxUpdate", null) != null) {
		   linUpdateOK = false;
		  }
		  if(!linuxVer.equals(versionCfg2.getValue("LatestLinuxVersion")) || !rhVer.equals(versionCfg2.getValue("LatestRockhoundVersion")) || !linUpdateOK || (isTelnet && updateFirmware)){
		   int ans;
		   if(!isTelnet) {
		    ans = JOptionPane.showConfirmDialog(null, "Firmware versions on device do not match latest in database.  Would you like to upload latest firmware?", "Version Mismatch", JOptionPane.YES_NO_OPTION);
		   }
		   else {
		    if(updateFirmware) {
		     ans = JOptionPane.YES_OPTION;
		    }
		    else {
		     postAppFailMsg("Firmware versions on device do not match latest in database.");
		     enableUI();
		     cfgRunning = false;
		     return;
		    }
		   }
		   if(ans == JOptionPane.YES_OPTION) {
		    if(!isTelnet)
		      JOptionPane.showMessageDialog(null,"Ok, will now update to latest firmware versions.  Come back later when I'm finished.");
		    postAppMsg("Uploading latest firmware.");
		    File f5 = new File("\\temp\\ftp.txt");
		    if(f5.exists()) {
		      f5.delete();
		      f5.createNewFile();
		    }
		    else {
		      f5.createNewFile();
		    }
		    

		    BufferedWriter bfw5 = new BufferedWriter(new FileWriter(f5));
		    bfw5.write("root");
		    bfw5.newLine();
		    bfw5.write("kmi");
		    bfw5.newLine();
		    bfw5.write("cd /opt/kmi/updates/pending/");
		    bfw5.newLine();
		    bfw5.write("bin");
		    bfw5.newLine();
		    File dbDir = new File(appCfg.getValue("OptDataBaseDir")+"\\updates\\"+unitType+"\\");
		    File[] filesToFtp = dbDir.listFiles();
		    String updFile = "";
		    String jarFile = "";
		    if(filesToFtp == null || filesToFtp.length == 0) {
		     postAppFailMsg(appCfg.getValue("OptDataBaseDir")+"\\updates\\"+unitType+"\\"+"  database directory empty.  Aborting.");
		     enableUI();
		     cfgRunning = false;
		     return;
		    }
		    else {
		     for(int j = 0; j < filesToFtp.length; j++) {
		      if(filesToFtp[j].isFile()){
		       if(filesToFtp[j].getName().endsWith(".jar")){
			jarFile = filesToFtp[j].getName();
		       }
		       updFile = filesToFtp[j].getName();
		       postAppMsg("Preparing to Sending File "+filesToFtp[j].getAbsolutePath());
		       bfw5.write("put \""+filesToFtp[j].getAbsolutePath()+"\"");
		       bfw5.newLine();
		      }
		     }
		     bfw5.write("quit");
		     bfw5.newLine();
		     bfw5.flush();
		     bfw5.close();
		     if(!ftpAFile(ipAddr, "/opt/kmi/updates/pending/",updFile)) {
		      if(!isTelnet)
			GUI.error("Failed to send update files via FTP.  Aborting config");
		      postAppFailMsg("Failed to send update files via FTP.  Aborting config");
		      enableUI();
		      cfgRunning = false;
		      return;	    
		     }
		     if(!jarFile.equals("")) {
		      writeOut(mbCon.getOutputStream(), "mv /opt/kmi/updates/pending/"+jarFile+" /usr/rock/SMARTSDist/injar/update.jar");
		      if(!waitForPrompt(60, isTelnet)){
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		      }
		     }
                     writeOut(mbCon.getOutputStream(), "initdconfig rock on");
                     if(!waitForPrompt(30, isTelnet)) {
                      postAppFailMsg(config + " config timed out or failed...");
                      enableUI();
                      cfgRunning = false;
                      return;
                     }
		     writeOut(mbCon.getOutputStream(), "reboot");
		     if(updateFirmware && isTelnet) {
		      postAppMsg("Firmware upload finished.");
		      cfgRunning = false;
		      return;
		     }
		     else {
		      GUI.floater("Firmware upload finished.  Rebooting device.  Please wait...");
		     }

		     Misc.sleep(30000);
		     
		     if(!isTelnet) {
		      if(!waitForRockhound(3600,isTelnet)) {
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return; 
		      }
		     }
		     else {
		       if(!waitForPrompt(60, isTelnet)){
			 postAppFailMsg(config + " config timed out or failed...");
			 enableUI();
			 cfgRunning = false;
			 return;
		       }		     		     
		     }

		     linuxVer = null;
		     rhVer = null;
		     linuxUpdateVersion = null;

		     if(!waitForPrompt(600, isTelnet)){
		      postAppFailMsg(config + " config timed out or failed...");
		      enableUI();
		      cfgRunning = false;
		      return;
		     }

		     long waitTime = System.currentTimeMillis();

		     while(linuxVer == null || rhVer == null) {
		      if(System.currentTimeMillis() > waitTime + 300000) {
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		      }
		      Misc.sleep(1000);
		      getVersions(10);
		     }

		     ConfigFile versionCfg3 = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\"+unitType+"versions.cfg");
		     versionCfg3.read();

		     waitTime = System.currentTimeMillis();

		     while(!linuxVer.equals(versionCfg3.getValue("LatestLinuxVersion")) || !rhVer.equals(versionCfg3.getValue("LatestRockhoundVersion")) || !linuxUpdateVersion.equals(versionCfg3.getValue("LatestLinuxUpdate"))) {
		      if(System.currentTimeMillis() > waitTime + 1200000) {
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		      }
		      Misc.sleep(1000);
		      getVersions(10);
		     }

		     GUI.floater("Update successful.  Proceeding with Ship config.");
		     Misc.sleep(3000);
		     GUI.floater(null);
		     writeOut(mbCon.getOutputStream(), "kmiex @KMITester");
		     if(!waitForPrompt(60, isTelnet)){
		      postAppFailMsg(config + " config timed out or failed...");
		      enableUI();
		      cfgRunning = false;
		      return;
		     }
		     dbCfg.setValue("RHVersion", rhVer);
		     dbCfg.setValue("LinuxVersion", linuxVer);
		     if(linuxUpdateVersion != null) {
		      dbCfg.setValue("LinuxUpdateVersion", linuxUpdateVersion);
		     }
		    }
		   }
		   else {
		    JOptionPane.showMessageDialog(null, "Ok, please replace card and retry.  Aborting config.");
		    postAppFailMsg("Versions update cancelled.  Aborting config upload.");
		    enableUI();
		    cfgRunning = false;
		    return;
		   }
		  }
		  else {
		   dbCfg.setValue("RHVersion", rhVer);
		   dbCfg.setValue("LinuxVersion", linuxVer);
		   if(linuxUpdateVersion != null){
		    dbCfg.setValue("LinuxUpdateVersion", linuxUpdateVersion);
		   }
		  }
		  File dbF = new File(appCfg.getValue("DataBaseDir")+"\\InProcess\\"+dbFileName);
		  postAppMsg("Searching for DataBase entry for "+appCfg.getValue("DataBaseDir")+"\\InProcess\\"+dbFileName);
		  if(dbF.exists()){
		    postAppMsg("Database entry found.");
		    
		    try{
		      String reportData = "";
		      File eepromFile = new File("eepromFile");
		      BufferedWriter bw = new BufferedWriter(new FileWriter(eepromFile));
		      
		      String unitType = dbCfg.getValue("RockUnitType", "Etna2");		    
		      if(unitType.equals("ETNA2")){
			unitType = "Etna2";
		      }
                      if(unitType.equals("ICOBI3")){
                        unitType = "iCOBI3";
                      }
		      bw.write("UnitType="+unitType);
		      String eepromData = hwID+"UnitType="+unitType;
		      bw.newLine();
		      bw.write("UnitTagNo="+sn);
		      eepromData += "UnitTagNo="+sn;
		      bw.newLine();
		      postAppMsg("Reading epi module database info...");
		      GUI.floater("Looking up epi module information...");

		      String epi1 = dbCfg.getValue("Module1SerialNo", "");
		      String epi2 = dbCfg.getValue("Module2SerialNo", "");
		      String epi3 = dbCfg.getValue("Module3SerialNo", "");

		      postAppMsg("Epi1: "+epi1);
		      postAppMsg("Epi2: "+epi2);
		      postAppMsg("Epi3: "+epi3);

		      if(epi1.equals("") || epi2.equals("") || epi3.equals("")){
			if(!isTelnet)
			 GUI.error("Failed to read epi module info. Module Record/SN Blank.");
			GUI.floater(null);
			postAppFailMsg("Failed to read epimodule info.  Module Record/SN Blank.");
			enableUI();
			cfgRunning = false;
			return;		 
		      }
		      int[] sernums = {Misc.atoi(epi1),Misc.atoi(epi2),Misc.atoi(epi3)};
		      EpiDB db = new EpiDB();
		      postAppMsg("Starting Epi Module lookup...");
		      Parameters results = db.epiModuleLookup("/temp/"+EConfigFrame.this.dbFileName, sernums);
		      if(results == null){
			if(!isTelnet)
			  GUI.error("No valid result from DB lookup");
			postAppFailMsg("No valid result from DB lookup");
			enableUI();
			cfgRunning = false;
			return;		 
		      }else{
			Enumeration tags = results.getTags();
			if(results.getValue("Error", null) != null){
			  if(!isTelnet)
			    GUI.error("No valid result from DB lookup: "+results.getValue("Error"));
			  postAppFailMsg("No valid result from DB lookup: "+results.getValue("Error"));
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			while(tags.hasMoreElements()){
			  String tag = (String) tags.nextElement();
			  String value = results.getValue(tag, "");
			  bw.write(tag+"="+value);
			  bw.newLine();
			  eepromData += tag+"="+value;
			}
			postAppMsg("Done with epi lookup.");
			GUI.floater(null);
			String serNo = dbCfg.getValue("FrontPanelSerialNo","");
			if(serNo.equals("")){
			  postAppFailMsg("No front panel serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("FrontPanelSerialNo="+serNo);
			eepromData += "FrontPanelSerialNo="+serNo;
			bw.newLine();
			bw.write("FrontPanelPartNo="+frontPanelPN);
			eepromData += "FrontPanelPartNo="+frontPanelPN;
			bw.newLine();
			ConfigFile fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+frontPanelPN+"\\InProcess\\"+serNo+".cfg");
			fpFile.read();
			
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("FrontPanelDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "FrontPanelDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("FrontPanelDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("FrontPanelBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "FrontPanelBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("FrontPanelBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("FrontPanelBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "FrontPanelBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("FrontPanelBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}
		      
			bw.write("FrontPanelTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "FrontPanelTestDate="+fpFile.getValue("BoardTestDate", "N/A");
	        bw.newLine();

			serNo = dbCfg.getValue("SDSerialNo","");
			if(serNo.equals("")){
			  postAppFailMsg("No sd board entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SDSerialNo="+serNo);
			eepromData += "SDSerialNo="+serNo;
			bw.newLine();
			bw.write("SDPartNo="+sdBoardPN);
			eepromData += "SDPartNo="+sdBoardPN;
			bw.newLine();

			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sdBoardPN+"\\InProcess\\"+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SDBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SDBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SDBoardDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SDBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SDBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SDBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SDBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SDBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SDBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}		
			bw.write("SDBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SDBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A");
	        bw.newLine();

			
			serNo = dbCfg.getValue("CPUBoardSerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No cpu board serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("CPUBoardSerialNo="+serNo);
			eepromData += "CPUBoardSerialNo="+serNo;
			bw.newLine();
			bw.write("CPUBoardPartNo="+cpuBoardPN);
			eepromData += "CPUBoardPartNo="+cpuBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+cpuBoardPN+"\\InProcess\\"+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("CPUBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "CPUBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("CPUBoardDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("CPUBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "CPUBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("CPUBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("CPUBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "CPUBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("CPUBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}		
			bw.write("CPUBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "CPUBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			serNo = dbCfg.getValue("CarrierSerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No carrier board serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("CarrierBoardSerialNo="+serNo);
			eepromData += "CarrierBoardSerialNo="+serNo;
			bw.newLine();
			bw.write("CarrierBoardPartNo="+carrierBoardPN);
			eepromData += "CarrierBoardPartNo="+carrierBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+carrierBoardPN+"\\InProcess\\"+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("CarrierBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "CarrierBoardDashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("CarrierBoardDashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("CarrierBoardRev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "CarrierBoardRev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("CarrierBoardRev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("CarrierBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "CarrierBoardPLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("CarrierBoardPLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}
			bw.write("CarrierBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "CarrierBoardTestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();
			
			serNo = dbCfg.getValue("SensorInterface1SerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No sensor interface entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SensorInterface1SerialNo="+serNo);
			eepromData += "SensorInterface1SerialNo="+serNo;
			bw.newLine();
			bw.write("SensorInterface1PartNo="+sensorBoardPN);
			eepromData += "SensorInterface1PartNo="+sensorBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SensorInterface1DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SensorInterface1DashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SensorInterface1DashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SensorInterface1Rev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SensorInterface1Rev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SensorInterface1Rev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SensorInterface1PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SensorInterface1PLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SensorInterface1PLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}	
			bw.write("SensorInterface1TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SensorInterface1TestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			serNo = dbCfg.getValue("SensorInterface2SerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No sensor interface serial entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SensorInterface2SerialNo="+serNo);
			eepromData += "SensorInterface2SerialNo="+serNo;
			bw.newLine();
			bw.write("SensorInterface2PartNo="+sensorBoardPN);
			eepromData += "SensorInterface2PartNo="+sensorBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SensorInterface2DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SensorInterface2DashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SensorInterface2DashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SensorInterface2Rev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SensorInterface2Rev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SensorInterface2Rev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SensorInterface2PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SensorInterface2PLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SensorInterface2PLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}	
			bw.write("SensorInterface2TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SensorInterface2TestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			serNo = dbCfg.getValue("SensorInterface3SerialNo", "");
			if(serNo.equals("")){
			  postAppFailMsg("No sensor interface entry exists.");
			  enableUI();
			  cfgRunning = false;
			  return;		 
			}
			bw.write("SensorInterface3SerialNo="+serNo);
			eepromData += "SensorInterface3SerialNo="+serNo;
			bw.newLine();
			bw.write("SensorInterface3PartNo="+sensorBoardPN);
			eepromData += "SensorInterface3PartNo="+sensorBoardPN;
			bw.newLine();
			fpFile = new ConfigFile(""+appCfg.getValue("DataBaseDir")+"\\Boards\\"+sensorBoardPN+"\\InProcess\\"+serNo+".cfg");
			fpFile.read();
			if(!fpFile.getValue("BoardDashNumber", "").equals("")){
			  bw.write("SensorInterface3DashNo="+fpFile.getValue("BoardDashNumber", "N/A"));
			  eepromData += "SensorInterface3DashNo="+fpFile.getValue("BoardDashNumber", "N/A");
			  dbCfg.setValue("SensorInterface3DashNo", fpFile.getValue("BoardDashNumber", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardRev", "").equals("")){
			  bw.write("SensorInterface3Rev="+fpFile.getValue("BoardRev", "N/A"));
			  eepromData += "SensorInterface3Rev="+fpFile.getValue("BoardRev", "N/A");
			  dbCfg.setValue("SensorInterface3Rev", fpFile.getValue("BoardRev", ""));
			  bw.newLine();		  
			}
			if(!fpFile.getValue("BoardPLRev", "").equals("")){
			  bw.write("SensorInterface3PLRev="+fpFile.getValue("BoardPLRev", "N/A"));
			  eepromData += "SensorInterface3PLRev="+fpFile.getValue("BoardPLRev", "N/A");
			  dbCfg.setValue("SensorInterface3PLRev", fpFile.getValue("BoardPLRev", ""));
			  bw.newLine();		  
			}	

			bw.write("SensorInterface3TestDate="+fpFile.getValue("BoardTestDate", "N/A"));
			eepromData += "SensorInterface3TestDate="+fpFile.getValue("BoardTestDate", "N/A");
			bw.newLine();

			//Do Calibration Info...
			Vector calValues = new Vector();
			if(!getCalibrationExtras(calValues)){
			  if(!isTelnet)
			    GUI.error("Failed to read/write calibration values.");
			  postAppFailMsg("Failed to read/write calibration values....");
			  enableUI();
			  cfgRunning = false;
			  return;		 		  
			}
			if(!calValues.isEmpty()){
			  for(int i = 0; i < calValues.size(); i++){
			    bw.write(""+calValues.elementAt(i));
			    eepromData+= ""+calValues.elementAt(i);
			    bw.newLine();
			  }
			}
			
			String authCode = "SpecialFirstTimeAuthorization"; 
  
			byte [] bareau = eepromData.getBytes();


			try {

				byte [] digest2 = MD5Calc.calc(bareau, 0, bareau.length);
				StringBuffer digestSB = new StringBuffer();
				for (int i = 0; i < digest2.length; i++) {
				  digestSB.append(Misc.toHex(digest2[i], 2));
				}
			  authCode = digestSB.toString().toLowerCase();  	       	

		          bw.write("KAUTH="+authCode);	      
	    

			  bw.flush();
			  bw.close();	      
		       } 
		       catch(Exception err){
		          postAppFailMsg("* Authorization MD5 error: " + err.toString());
			  enableUI();
	                  cfgRunning = false;
	                  return;		          
	               }

			
			File f2 = new File("\\temp\\ftp.txt");
			if(f2.exists()) {
			  f2.delete();
			  f2.createNewFile();
			}
			else {
			  f2.createNewFile();
			}

			BufferedWriter bfw2 = new BufferedWriter(new FileWriter(f2));
			bfw2.write("root");
			bfw2.newLine();
			bfw2.write("kmi");
			bfw2.newLine();
			bfw2.write("cd /tmp/");
			bfw2.newLine();
			bfw2.write("bin");
			bfw2.newLine();
			bfw2.write("put \""+eepromFile.getAbsolutePath()+"\"");
			bfw2.newLine();
			bfw2.write("quit");
			bfw2.newLine();
			bfw2.flush();
			bfw2.close();

			System.out.println("ftp -s:\\temp\\ftp.txt "+ipAddr+" true");
			postAppMsg("ftp -s:\\temp\\ftp.txt "+ipAddr+" true");
			
			if(!ftpAFile(ipAddr, "/tmp/","eepromFile")) {
			  if(!isTelnet)
			    GUI.error("Failed to send EEPROM file via FTP.  Aborting config");
			  postAppFailMsg("Failed to send EEPROM file via FTP.  Aborting config");
			  enableUI();
			  cfgRunning = false;
			  return;	    
			}
			writeOut(mbCon.getOutputStream(), "fdwrite /tmp/eepromFile");
			writeOut(mbCon.getOutputStream(), "rm /tmp/eepromFile");

			

			String mReport = reportData+"<br>";
			mReport += "<tr><th colspan = \"7\" style=\"min-width:300px\">Sensitivity Values (V/g)</th></tr>";
			mReport += "<tr><td>Axis</td><td>SN</td><td>1G</td><td>2G</td><td>4G</td><td>NF(Hz)</td><td>Date Tested</td>";
			int adjustInt = 0;
			for(int i = 0; i < 3; i++){
			  if(i == 0 || i == 1){
			    if(i == 0){
			      mReport += "<tr><td>X<td>"+epi1;
			    }else{
			      mReport += "<tr><td>Y<td>"+epi2;
			    }
			    adjustInt = Misc.atoi(results.getValue("M"+i+"_SensorGain"));
			    
			    String gainAdjust = "2.5";
			    
			    switch(adjustInt){
			      case 1:
				gainAdjust = "1.25";
				break;
			      case 2:
				gainAdjust = "2.5";
				break;
			      case 4:
				gainAdjust = "5.0";
				break;
			      case 8:
				gainAdjust = "10.0";
				break;
			      default:
				// keep the default adjust of 2.5...
				break;
			    }
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_1gHorizontalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_2gHorizontalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_4gHorizontalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+results.getValue("M"+i+"_NatFreq", "N/A");
			    mReport += "</td><td>"+results.getValue("M"+i+"_DateTested", "N/A");
			  }else{
			    adjustInt = Misc.atoi(results.getValue("M"+i+"_SensorGain"));
			    String gainAdjust = "2.5";
			    switch(adjustInt){
			      case 1:
				gainAdjust = "1.25";
				break;
			      case 2:
				gainAdjust = "2.5";
				break;
			      case 4:
				gainAdjust = "5.0";
				break;
			      case 8:
				gainAdjust = "10.0";
				break;
			      default:
				// keep the default adjust of 2.5...
				break;
			    }
			    mReport += "<tr><td>Z<td>"+epi3;
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_1gVerticalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_2gVerticalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+(Math.abs(Misc.atof(results.getValue("M"+i+"_4gVerticalSpan")))*(Misc.atof(gainAdjust)/2.5f));
			    mReport += "<td>"+results.getValue("M"+i+"_NatFreq", "N/A");
			    mReport += "</td><td>"+results.getValue("M"+i+"_DateTested", "N/A");
			  }
			}

			mReport += "</table></center>  <br><br>\n";
			mReport += "<script src=\"Scripts/jquery-1.6.min.js\" type=\"text/javascript\"></script>\n"+
				"<script src=\"Scripts/canvasChart.js\" type=\"text/javascript\"></script>\n" +
				"<script type=\"text/javascript\">\n"+
				"var xPadding = 30;\n"+
				"var yPadding = 30;\n";
			// Phase and gain plot data for each of the three modules
			for(int i = 0; i < 3; i++){
			  Parameters params = db.getSensCalcs();
			  String phaseDataString = ""+params.getValue("M"+i+"_PhaseData");
			  String xFerDataString = ""+params.getValue("M"+i+"_XferData");
			  postAppMsg("Reading phaseData for module "+i);
			  StringTokenizer st = new StringTokenizer(phaseDataString, ",");
			  StringTokenizer stg = new StringTokenizer(xFerDataString, ",");
			  mReport += "var data"+(i*2)+" = { values:[\n";
			  for(int j = 0; j < 101; j++){
			    if(j == 0){
			      mReport += "{ X: \""+(j*2)+"\", Y: 0 },\n";
			    }else{
			      mReport += "{ X: \""+(j*2)+"\", Y: "+Math.abs(Misc.atod(st.nextToken()))+" },\n";
			    }
			  }
			  //Added X-Axis spacing...
			  mReport += "{ X: \""+202+"\", Y: 0 },\n";
			  mReport += "{ X: \""+204+"\", Y: 0 },\n";
			  mReport += "{ X: \""+206+"\", Y: 0 },\n";
			  mReport += "{ X: \""+208+"\", Y: 0 },\n";
			  mReport += "]};\n";
			  mReport += "var data"+((i*2)+1)+" = { values:[\n";
			  postAppMsg("Reading xFer for module "+i);								  
			  double value = 0;
			  for(int j = 0; j < 101; j++){
			    if(j == 0){
			      value = Math.abs(Misc.atod(stg.nextToken()));
			      mReport += "{ X: \""+(j*2)+"\", Y: 0 },\n";
			      postAppMsg("xFerReference = "+value);
			    }else{
			      double subValue = Misc.atod(stg.nextToken());
			      mReport += "{ X: \""+(j*2)+"\", Y: "+(value-subValue) +" },\n";
			    }
			  }
			  //Added X-Axis spacing...
			  mReport += "{ X: \""+202+"\", Y: 0 },\n";
			  mReport += "{ X: \""+204+"\", Y: 0 },\n";
			  mReport += "{ X: \""+206+"\", Y: 0 },\n";
			  mReport += "{ X: \""+208+"\", Y: 0 },\n";
			  mReport += "]};\n";
			  
			}
			postAppMsg("DataSheet plots complete... Check HTML file.");

			mReport += "var dataArray = [data0, data1, data2, data3, data4, data5];\n";

		   mReport += " function getMaxY(dat) {\n"+
			"    var max = 0;\n"+
			"    for(var i = 0; i < dat.values.length; i ++) {\n"+
			"        if(dat.values[i].Y > max) {\n"+
			"            max = dat.values[i].Y;\n"+
			"        }\n"+
			"    }\n"+
			"    max += 10 - max % 10;\n"+
			"    return max;\n"+
			"}\n"+
			"function getXPixel(val, dat, grph) {\n"+
			"    return ((grph.width() - xPadding) / dat.values.length) * val + (xPadding);\n"+
			"}\n"+
			"function getYPixelGain(val, grph, dat) {\n"+
			"    return (((grph.height() - yPadding) / getMaxY(dat)) * val) + yPadding;\n"+
			"}\n"+
			"function getYPixel(val, grph, dat) {\n"+
			"    return (((grph.height() - yPadding) / 190) * val) + yPadding;\n"+
			"}\n"+
			"$(document).ready(function() {\n"+
			"\tvar graphArray = [$('#graph0'), $('#graph1'), $('#graph2'), $('#graph3'), $('#graph4'), $('#graph5')];\n"+
			"\t\t\tvar data = dataArray[0];\n"+
			"\t\tvar graph = graphArray[0];\n"+
		   "\t\tvar c = graph[0].getContext('2d');\n"+
		   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
              	   " \t\t //Draw the axises...\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
		   "\t\t c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
		  "  //draw the x value texts \n"+
                   "                for(var i = 0; i < data.values.length; i++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t\t}\n"+
				"\t\t\t\t}\n"+
                   "                //Draw the y values...\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 190; i += 10) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixel(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixel(data.values[0].Y, graph, data));\n"+
		   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
		   "\t\t\tc.lineTo(getXPixel(i, data, graph), getYPixel(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
		   
		   "\t\t\t\tdata = dataArray[1];\n"+
		   "\t\tgraph = graphArray[1];\n"+
                   "\t\tc = graph[0].getContext('2d');\n"+
                   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
                   " // Draw the axises\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
                   "                for(var i = 0; i < data.values.length; i ++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t}"+
				"                }\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 10; i += 1) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixelGain(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixelGain(data.values[0].Y, graph, data));\n"+
                   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
                   "                    c.lineTo(getXPixel(i, data, graph), getYPixelGain(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+

			"\t\t\t\tdata = dataArray[2];\n"+
		   "\t\tgraph = graphArray[2];\n"+
		   "\t\tc = graph[0].getContext('2d');\n"+
		   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
              	   " \t\t //Draw the axises...\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
		   "\t\t c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
		  "  //draw the x value texts \n"+
                   "                for(var i = 0; i < data.values.length; i++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t\t}\n"+
				"\t\t\t\t}\n"+
                   "                //Draw the y values...\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 190; i += 10) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixel(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixel(data.values[0].Y, graph, data));\n"+
		   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
		   "\t\t\tc.lineTo(getXPixel(i, data, graph), getYPixel(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
		   
		   "\t\t\t\tdata = dataArray[3];\n"+
		   "\t\tgraph = graphArray[3];\n"+
                   "\t\tc = graph[0].getContext('2d');\n"+
                   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
                   " // Draw the axises\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
                   "                for(var i = 0; i < data.values.length; i ++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t}"+
				"                }\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 10; i += 1) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixelGain(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixelGain(data.values[0].Y, graph, data));\n"+
                   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
                   "                    c.lineTo(getXPixel(i, data, graph), getYPixelGain(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
			"\t\t\t\tdata = dataArray[4];\n"+
		   "\t\tgraph = graphArray[4];\n"+
		   "\t\tc = graph[0].getContext('2d');\n"+
		   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
              	   " \t\t //Draw the axises...\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
		   "\t\t c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
		  "  //draw the x value texts \n"+
                   "                for(var i = 0; i < data.values.length; i++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t\t}\n"+
				"\t\t\t\t}\n"+
                   "                //Draw the y values...\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 190; i += 10) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixel(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixel(data.values[0].Y, graph, data));\n"+
		   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
		   "\t\t\tc.lineTo(getXPixel(i, data, graph), getYPixel(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+
		   
		   "\t\t\t\tdata = dataArray[5];\n"+
		   "\t\tgraph = graphArray[5];\n"+
                   "\t\tc = graph[0].getContext('2d');\n"+
                   "\t\t c.lineWidth = 2;\n"+
                   "                c.strokeStyle = '#333';\n"+
                   "                c.font = 'italic 8pt sans-serif';\n"+
                   "                c.textAlign = \"center\";\n"+
                   " // Draw the axises\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(xPadding, graph.height());\n"+
                   "                c.moveTo(xPadding, yPadding);\n"+
                   "                c.lineTo(graph.width(), yPadding);\n"+
                   "                c.stroke();\n"+
                   "                for(var i = 0; i < data.values.length; i ++) {\n"+
					"\t\t\t\t\tif(i % 10 == 0)\n"+
					"\t\t\t\t\t{\n"+
                   "                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n"+
					"\t\t\t\t}"+
				"                }\n"+
                   "                c.textAlign = \"right\";\n"+
                   "                c.textBaseline = \"middle\";\n"+
                   "                for(var i = 0; i < 10; i += 1) {\n"+
                   "                    c.fillText('-' + i, xPadding - 10, getYPixelGain(i, graph, data));\n"+
                   "                }\n"+
                   "                c.strokeStyle = '#f00';\n"+
                   "                c.beginPath();\n"+
                   "                c.moveTo(getXPixel(0, data, graph), getYPixelGain(data.values[0].Y, graph, data));\n"+
                   "                for(var i = 1; i < data.values.length; i ++) {\n"+
                   "                    if(i < 101){\n"+
                   "                    c.lineTo(getXPixel(i, data, graph), getYPixelGain(data.values[i].Y, graph, data));\n"+
                   "                    }\n"+
                   "                }\n"+
                   "                c.stroke();\n"+

		   		   "});\n"+
		   
			"   </script>\n"+
			"\t<div>\n"+
			"\t\t<b>Module SN "+epi1+" Phase, \n\t\tX - Frequency (Hz), \n\t\tY - Degrees (-)  <br>\n\t\t</b>\n\t</div>\n"+
			"<br>\n"+
			" <canvas id=\"graph0\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			" <div>\n\t\t<b>Module SN "+epi1+" Gain, \n\t\tX - Frequency (Hz), \n\t\tY - dB Gain (-)  <br>\n\t\t</b>\n\t</div>\n\t<br>\n"+
			" <canvas id=\"graph1\" width=\"550\" height=\"300\"></canvas><br><br>"+
			"<p style=\"page-break-before: always\">\n"+
			" \t<div>\n\t\t<b>Module SN "+epi2+" Phase, \n\t\tX - Frequency (Hz), \n\t\tY - Degrees (-)  <br>\n\t\t</b>\n\t</div>\n"+
			"<br>\n"+
			" <canvas id=\"graph2\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			" <div>\n\t\t<b>Module SN "+epi2+" Gain, \n\t\tX - Frequency (Hz), \n\t\tY - dB Gain (-)  <br>\n"+
			"</b>\n"+
			"</div>\n\t<br>\n"+
			" <canvas id=\"graph3\" width=\"550\" height=\"300\"></canvas><br><br>"+
			"<p style=\"page-break-before: always\">\n"+
			"<div>\n"+
			"<b>Module SN "+epi3+" Phase, \nX - Frequency (Hz), \nY - Degrees (-)  <br>\n</b>\n</div>\n<br>\n<canvas id=\"graph4\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			"<div>\n"+
			"<b>Module SN "+epi3+" Gain \nX - Frequency (Hz) \nY - dB Gain (-)  <br>\n</b>\n</div>\n<br>\n<canvas id=\"graph5\" width=\"550\" height=\"300\"></canvas><br><br>\n"+
			"<br>\n";

			String repData = mReport + "<p style=\"page-break-before: always\">"+
			"<TABLE align=\"CENTER\" width=\"90%\" border=0 STYLE=\"font-size: x-small\"><pre>";
			String tcSheetName = generateTCSheet(sn+" "+EConfigFrame.this.unitType, repData);
			if(tcSheetName == null){
			  postAppFailMsg("Failed to read/write TCSheet!");
			  enableUI();
			  cfgRunning = false;
			  return;		 						
			}
			if(!tcSheetName.equals("") && tcSheetName != null){
				writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/docs/*");
				if (!waitForPrompt(60, isTelnet)) {
					postAppFailMsg(config + " config timed out or failed...");
					enableUI();
					cfgRunning = false;
					return;
				}
				String fileRoot = databaseDir+"/docs/"+EConfigFrame.this.unitType+"/";
				File f3 = new File(fileRoot);
				if(f3.exists() && f3.isDirectory() && f3.list().length > 0){
					//Do jar stuff...
					String appFileName = fileRoot+"appendtemplate.cfg";
					File appFile = new File(appFileName);
					if(!appFile.exists()){
						postAppFailMsg("appendtemplate.cfg does not exist in database!");
						enableUI();
						cfgRunning = false;
						return;
					}
					FileUtil.copy(appFile.getAbsolutePath(), "/temp/append.cfg");
					ConfigFile appendCfg = new ConfigFile("/temp/append.cfg");
					appendCfg.read();
					appendCfg.setValue((new File(tcSheetName)).getName().replace(".pdf", "").replace(".html", ""), "Documents|DataSheet");
					String ext = ".pdf";
					try{
						String jarFileName = "/temp/docs.jar";
						File jarFile = new File(jarFileName);
						jarFile.delete();
						JarOutputStream jos = 
							new JarOutputStream(new FileOutputStream(jarFileName));
						jos.putNextEntry(new ZipEntry("append.cfg"));
						BufferedReader br = new BufferedReader(new FileReader("/temp/append.cfg"));

						int i;
						while ((i = br.read()) >= 0)
						    jos.write(i);
						br.close();
						jos.closeEntry();

							String docName = tcSheetName.substring(tcSheetName.lastIndexOf(File.separator)+1).replace(".html", "");
							jos.putNextEntry(new ZipEntry(docName));

							BufferedInputStream frdocs= new BufferedInputStream(new FileInputStream(tcSheetName));
							byte[] buffer = new byte[16384];
							int bytesRead = 0;

							while ((bytesRead = frdocs.read(buffer)) >= 0) {
							    jos.write(buffer, 0, bytesRead);
							}

							jos.closeEntry();
							frdocs.close();

						File[] filesDir = f3.listFiles();
						for(int j = 0; j < filesDir.length; j++){
							String docPath = filesDir[j].getAbsolutePath();
							if(docPath.endsWith(ext)){
								String docsName = docPath.substring(docPath.lastIndexOf(File.separator)+1);
								jos.putNextEntry(new ZipEntry(docsName));
								BufferedInputStream frdoc= new BufferedInputStream(new FileInputStream(docPath));


								byte[] buffer2 = new byte[16384];
								int bytesRead2 = 0;

								while ((bytesRead2 = frdoc.read(buffer2)) >= 0) {
								    jos.write(buffer2, 0, bytesRead2);
								}
								jos.closeEntry();
								frdoc.close();
							}
						}
						jos.close();
						if(!ftpDocsFile(ipAddr, jarFileName,"/usr/rock/SMARTSDist/injar/")) {
							    postAppFailMsg("Failed to ftp write docs.jar file.");
							    enableUI();
							    cfgRunning = false;
							    return;	    
						}
						if(!verifyFile("/usr/rock/SMARTSDist/injar/","docs.jar")) {
						  if(!isTelnet)
						    GUI.error("Failed to send docs.jar file via FTP.  Aborting config");
						  postAppFailMsg("Failed to send docs.jar file via FTP.  Aborting config");
						  enableUI();
						  cfgRunning = false;
						  return;	    
						}

						} catch(IOException ioe) {
						if(!isTelnet)
						  GUI.error("Cannot create JAR file: "+ioe.toString());
						postAppFailMsg("Cannot create JAR file: "+ioe.toString());
						enableUI();
						cfgRunning = false;
						return;
					}
				}else{
					postAppFailMsg("/docs Directory in database does not exist or is empty!");
					enableUI();
					cfgRunning = false;
					return;
				}
			}else{
			  postAppFailMsg("Failed to read/write TCSheet!");
			  enableUI();
			  cfgRunning = false;
			  return;		 						

			}

			}
		    }catch(Exception err){
		    if(!isTelnet)
		      GUI.error("Failed to read/write eeprom file. Error: "+err);
		    postAppFailMsg("Failed to read/write eeprom file.");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  
		}else{
		  postAppFailMsg("Database entry not found for SN "+sn);
		  enableUI();
		  cfgRunning = false;
		  return;		  
		  
		}
	      }
	      
  	      File f6 = new File("\\temp\\ftp.txt");
	      if(f6.exists()) {
		f6.delete();
		f6.createNewFile();
	      }
	      else {
		f6.createNewFile();
	      }
	      
	      BufferedWriter bfw6 = new BufferedWriter(new FileWriter(f6));
	      bfw6.write("root");
	      bfw6.newLine();
	      bfw6.write("kmi");
	      bfw6.newLine();
              bfw6.write("cd /usr/rock/SMARTSDist/injar/");
	      bfw6.newLine();
	      bfw6.write("bin");
	      bfw6.newLine();

              File fw6 = null;
              String cFile2 = "";
              if(dbCfg.getValue("RHSpecialConfig", null) != null){
                fw6 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\"+dbCfg.getValue("RHSpecialConfig")+".jar");
                if(!fw6.exists()) {
 	          postAppFailMsg("Unable to find/send file "+fw6+".  Aborting.");
	          enableUI();
	          cfgRunning = false;
	          return;
                }else{
	          postAppMsg("Preparing to Sending File "+fw6);
	          bfw6.write("put \""+fw6.getAbsolutePath()+"\"");
	          bfw6.newLine();
                }
              
              }else{

                if(unitType.equals("ICOBI3")) {
                  // 0 generic, 1 top, 2 middle, 3 bottom
                  switch(iCOBI3Type) {
                   case 0:
                    cFile2 = config;
                    break;
                   case 1:
                    cFile2 = "top";
                    break;
                   case 2:
                    cFile2 = "middle";
                    break;
                   case 3:
                    cFile2 = "bottom";
                    break;
                   default:
                    break;
                  }
                  if(config.equals("INIT") || config.equals("ATE")) {
                   fw6 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\"+config.toLowerCase()+"_config.jar");
                  }
                  else {
                   fw6 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\"+cFile2.toLowerCase()+"_config.jar");
                  }
                }
                else {
		 fw6 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\"+config.toLowerCase()+"_config.jar");
                }
		
		if(!fw6.exists()) {
		  postAppFailMsg("Unable to find/send file "+fw6+".  Aborting.");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
		else {
		  postAppMsg("Preparing to Sending File "+fw6);
		  bfw6.write("put \""+fw6.getAbsolutePath()+"\"");
		  bfw6.newLine();
		}
              }

	      File nsFile = null;
	      File cpuFile = null;
		    
	      bfw6.write("quit");
	      bfw6.newLine();
	      bfw6.flush();
	      bfw6.close();
	      
	      if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/injar/",".jar")) {
                if(!isTelnet)
		  GUI.error("Failed to send config file via FTP.  Aborting config");
		postAppFailMsg("Failed to send config file via FTP.  Aborting config");
		enableUI();
		cfgRunning = false;
		return;	    
	      }

              if(unitType.equals("ICOBI3") && config.equals("SHIP")) {
	       File f7 = new File("\\temp\\ftp.txt");
	       if(f7.exists()) {
		 f7.delete();
		 f7.createNewFile();
	       }
	       else {
		 f7.createNewFile();
	       }
	       
	       BufferedWriter bfw7 = new BufferedWriter(new FileWriter(f7));
	       bfw7.write("root");
	       bfw7.newLine();
	       bfw7.write("kmi");
	       bfw7.newLine();
	       bfw7.write("cd /usr/rock/SMARTSDist/save/");
	       bfw7.newLine();
	       bfw7.write("bin");
	       bfw7.newLine();
	       File f8 = new File(appCfg.getValue("OptDataBaseDir")+"\\config\\"+unitType+"\\"+config+"\\ship_config.jar");
	        if(!f8.exists()) {
		 postAppFailMsg("Unable to find/send file "+f8+".  Aborting.");
		 enableUI();
		 cfgRunning = false;
		 return;
		}
		 postAppMsg("Preparing to Sending File "+f8);
		 bfw7.write("put \""+f8.getAbsolutePath()+"\"");
		 bfw7.newLine();
		 bfw7.write("quit");
		 bfw7.newLine();
		 bfw7.flush();
		 bfw7.close();

		 if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/save/","ship_config.jar")) {
		  GUI.error("Failed to send config file via FTP.  Aborting config");
 		  postAppFailMsg("Failed to send config file via FTP.  Aborting config");
		  enableUI();
		  cfgRunning = false;
		  return;	    
		 }
               }

	      writeOut(mbCon.getOutputStream(), "chmod 755 /opt/kmi/updates/pending/");
	      if(!waitForPrompt(60, isTelnet)){
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	      }
              if(unitType.equals("ICOBI3") && config.equals("SHIP")) {
               writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+cFile2.toLowerCase()+"_config.jar /usr/rock/SMARTSDist/injar/config.jar");
               writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/save/ship_config.jar /usr/rock/SMARTSDist/save/iCOBI3_generic.jar");
               writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+cFile2.toLowerCase()+"_config.jar");
              }
              else if(config.equals("SHIP")) {
               if(dbCfg.getValue("RHSpecialConfig", null) != null){
                writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+dbCfg.getValue("RHSpecialConfig", config.toLowerCase())+".jar /usr/rock/SMARTSDist/injar/config.jar");
                writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+dbCfg.getValue("RHSpecialConfig", config.toLowerCase())+".jar");

               }else{
                writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar /usr/rock/SMARTSDist/injar/config.jar");
                writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar");
               }

              }
              else {
 	       writeOut(mbCon.getOutputStream(), "mv /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar /usr/rock/SMARTSDist/injar/config.jar");
 	       writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/injar/"+config.toLowerCase()+"_config.jar");
              }
	      Misc.sleep(1000);
	      if(verifyFileOp("/usr/rock/SMARTSDist/injar/", config.toLowerCase()+"_config.jar")){
					 postAppFailMsg("Failed to delete "+config.toLowerCase()+"_config.jar in /usr/rock/SMARTSDist/injar/");
		 enableUI();
		 cfgRunning = false;
		 return;
	      
	      }
	      if(!waitForPrompt(60, isTelnet)){
		postAppFailMsg(config + " config timed out or failed...");
		enableUI();
		cfgRunning = false;
		return;
	      }
	      if(config.equals("ATE")){
		postAppMsg("Doing initdconfigs and enabling prus...");
		writeOut(mbCon.getOutputStream(), "initdconfig rock on");		
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
		writeOut(mbCon.getOutputStream(), "initdconfig tomcat on");		
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
		writeOut(mbCon.getOutputStream(), "initdconfig prus on");		
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
	      }
	      if(config.equals("SHIP")){
		writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/config/smartsregistration.cfg");
		if(!waitForPrompt(60, isTelnet)){
		  postAppFailMsg(config + " config timed out or failed...");
		  enableUI();
		  cfgRunning = false;
		  return;
		}


		boolean doLicense = false;
		
		ConfigFile dbFileIn = new ConfigFile(appCfg.getValue("DataBaseDir")+"\\INPROCESS\\"+dbFileName);
		dbFileIn.read();
		Vector features = null;
		
		boolean hasLicense = false;
		for(int i = 1; i <= 10; i++){
		  if(!dbFileIn.getValue("RHLicense"+i, "NA").equals("NA")){
		    hasLicense = true;
		    break;
		  }
		}
		getHWId();
		if(hwID == null) {
			postAppFailMsg("Failed to get hw ID from device.  Aborting config.");
			cfgRunning = false;
			enableUI();
			return;
		}
		dbCfg.read();
		dbCfg.setValue("MacAddress", macAddr);
		dbCfg.setValue("HWId", hwID);
		if(hasLicense){
        	  String custName = dbFileIn.getValue("Customer Name", "None");
        	  if(custName.equals("None")){
        	    postAppFailMsg("No customer name entered for this product in database.  Aborting config.");
        	    enableUI();
        	    cfgRunning = false;
        	    return;		 
        	  }
        	  doLicense = true;
	          
		  
		  BufferedWriter bfw6lic = new BufferedWriter(new FileWriter("/temp/smartsregistration.cfg"));
		  Date currentDate = new Date(System.currentTimeMillis());
		  SimpleDateFormat fmtdate = new SimpleDateFormat("EEE, MMM d, HH:mm:ss, z, yyyy");
		  int serNumModForDate = Misc.atoi(sn);
		  serNumModForDate += 10000;
		  String regSerialNo = serNumModForDate+"";
		  while(regSerialNo.length() < 8) {
		   regSerialNo = "0"+regSerialNo;
		  }
		  bfw6lic.write("# Registration Information");
		  bfw6lic.newLine();
		  bfw6lic.write("# "+fmtdate.format(currentDate));
		  bfw6lic.newLine();
		  bfw6lic.write("# Customer: "+custName);
		  bfw6lic.newLine();
		  bfw6lic.write("# Site: Etna 2, SN: "+sn);
		  bfw6lic.newLine();
		  
		  bfw6lic.write("ProgramName=ROCK");
		  bfw6lic.newLine();
		  bfw6lic.write("Copyright=Example Instruments Co.");
		  bfw6lic.newLine();
		  bfw6lic.write("SerialNumber="+regSerialNo);
		  bfw6lic.newLine();
		  bfw6lic.write("RegisteredTo="+custName);
		  bfw6lic.newLine();
		  bfw6lic.write("HWId="+hwID);
		  bfw6lic.newLine();
		  
		  	  int latestID = 6283;
			  String mainName = "ROCK";
			  String mainCopyright = "Example Instruments Co.";
			  String mainRegUsername = custName;
			  String mainSerial = regSerialNo;
			  String mainUnitDescr = dbCfg.getValue("RockUnitType", "Etna2")+", SN: "+sn;
			  RegData regKey = new RegData(mainName, "Main", mainCopyright, mainRegUsername,mainSerial,hwID);
			  long mainRegMod = RegCalc.calc((short) latestID, regKey.getRegComposite());
			  bfw6lic.write("Main="+mainRegMod);
			  bfw6lic.newLine();
		  
			  Vector regFeatureVec = new Vector();
			  String s = "";
			  for(int y = 1; y < 30; y++) {
		           String pkg = dbFileIn.getValue("RHLicense"+y, "None");
		           if(!pkg.equals("None") && !pkg.equals("NA")){

		            if(pkg.equals("PACKAGE-CustomModules")){
		              regFeatureVec.add("CustomCode");
		            } else if(pkg.equals("PACKAGE-AllDataFormats")) {
		              regFeatureVec.add("SACArchiver");
		              regFeatureVec.add("COSMOSArchiver");
		              regFeatureVec.add("MSMArchiver");
		              regFeatureVec.add("MatLabL5Archiver");
		              regFeatureVec.add("MatLabArchiver");
		              regFeatureVec.add("SEISANArchiver");
		              regFeatureVec.add("SUDSArchiver");
		              regFeatureVec.add("BCSIMSArchiver");
		              regFeatureVec.add("SEISLOGArchiver");
		            } else if(pkg.equals("PACKAGE-AltusEmulation")) {
		              regFeatureVec.add("AltusRS232Emulator");
		              regFeatureVec.add("AltusTCPEmulator");
		            } else if(pkg.equals("PACKAGE-JMAModule")) {
		              regFeatureVec.add("JMASummary");
		            } else if(pkg.equals("PACKAGE-CGSVersionChanges")) {
		              regFeatureVec.add("CGSAltusRS232Emulator");
		              regFeatureVec.add("CGSAltusTCPEmulator");
		              regFeatureVec.add("CGSVoter");
		              regFeatureVec.add("SOHFileGenerator");
		              regFeatureVec.add("FTPSender");
		              regFeatureVec.add("SCPSender");
		            } else if(pkg.equals("PACKAGE-USGSSOHFileGenerator")) {
		              regFeatureVec.add("SOHFileGenerator");
		            } else if(pkg.equals("PACKAGE-FTPSCPModules")) {
		              regFeatureVec.add("FTPSender");
		              regFeatureVec.add("SCPSender");
		              regFeatureVec.add("SLinkMirror");
		            } else if(pkg.equals("PACKAGE-EMailSenders")) {
		              regFeatureVec.add("EMailMsgSender");
		              regFeatureVec.add("EMailFileSender");
		            }
		            else { 
		             boolean assigned = false;
		             if(regFeatureVec.size() > 0) {
		              for(int t = 0; t < regFeatureVec.size(); t++) { 
		               if(pkg.equals(regFeatureVec.elementAt(t)+"")) {
		                assigned = true;
		               }
		              }  
		             }
		             if(!assigned) {
		                regFeatureVec.add(pkg);
		             }
		            }
		           }
		          }
		          if(regFeatureVec.size() > 0) {
		           for(int z = 0; z < regFeatureVec.size(); z++) {
		            String regFeature = "Feature."+regFeatureVec.elementAt(z);
		            if((regFeatureVec.elementAt(z)+"").equals("QSCDPush"))
		             regFeature = regFeatureVec.elementAt(z)+"";
		  
		              RegData featureRegKey = new RegData(mainName, regFeature, mainCopyright, mainRegUsername,mainSerial,hwID);
		              long featureRegMod = RegCalc.calc((short) latestID, featureRegKey.getRegComposite());
		              bfw6lic.write(regFeature+"="+featureRegMod);
		              bfw6lic.newLine();
		           }
		          }
			        
                         bfw6lic.flush();
                         bfw6lic.close();

		        File fw7 = new File("\\temp\\ftp.txt");
			if(fw7.exists()) {
			  fw7.delete();
			  fw7.createNewFile();
			}
			else {
			  fw7.createNewFile();
			}
			
			BufferedWriter bfw7lic = new BufferedWriter(new FileWriter(fw7));
			bfw7lic.write("root");
			bfw7lic.newLine();
			bfw7lic.write("kmi");
			bfw7lic.newLine();
			bfw7lic.write("cd /usr/rock/SMARTSDist/config/");
			bfw7lic.newLine();
			bfw7lic.write("bin");
			bfw7lic.newLine();
			postAppMsg("Preparing to send registration file.");
			bfw7lic.write("put \""+"/temp/smartsregistration.cfg"+"\"");
			bfw7lic.newLine();
			bfw7lic.write("quit");
			bfw7lic.newLine();
			bfw7lic.flush();
			bfw7lic.close();
      
				      if(!ftpAFile(ipAddr, "/usr/rock/SMARTSDist/config/", "smartsregistration.cfg")) {
					if(!isTelnet)
					  GUI.error("Failed to send registration file via FTP.  Aborting config");
					postAppFailMsg("Failed to send registration file via FTP.  Aborting config");
					enableUI();
					cfgRunning = false;
					return;	    
				      }
				
		        }
		        
		  writeOut(mbCon.getOutputStream(), "fsunlock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  
                  if(doLicense){
		   writeOut(mbCon.getOutputStream(), "rm -f /usr/rock/SMARTSDist/disallowed.cfg");
		   if(!waitForPrompt(60, isTelnet)){
		     postAppFailMsg(config + " config timed out or failed...");
		     enableUI();
		     cfgRunning = false;
		     return;
		   }

 		   File fl2U = new File("\\temp\\ftp.txt");
		   if(fl2U.exists()) {
		     fl2U.delete();
		     fl2U.createNewFile();
		   }
		   else {
		     fl2U.createNewFile();
		   }
		   
		   BufferedWriter bfw2Up = new BufferedWriter(new FileWriter(fl2U));
		   bfw2Up.write("root");
		   bfw2Up.newLine();
		   bfw2Up.write("kmi");
		   bfw2Up.newLine();
		   bfw2Up.write("cd /opt/kmi/updates/pending/");
		   bfw2Up.newLine();
		   bfw2Up.write("bin");
		   bfw2Up.newLine();
		   File dbDirlic = new File(appCfg.getValue("OptDataBaseDir")+"\\license\\updates\\"+unitType+"\\");
		   File[] filesToFtplic = dbDirlic.listFiles();
		   String updFilelic = "";
		   if(filesToFtplic == null || filesToFtplic.length == 0){
		     postAppFailMsg(appCfg.getValue("OptDataBaseDir")+"\\license\\updates\\"+unitType+"\\"+" database directory empty.  Aborting.");
		     enableUI();
		     cfgRunning = false;
		     return;
		   }else{
		     for(int i = 0; i < filesToFtplic.length; i++){
		       if(filesToFtplic[i].isFile()){
			 if(filesToFtplic[i].getName().endsWith(".jar")){
			    updFilelic = filesToFtplic[i].getName();
			 }
			 postAppMsg("Preparing to Sending File "+filesToFtplic[i].getAbsolutePath());
			 bfw2Up.write("put \""+filesToFtplic[i].getAbsolutePath()+"\"");
			 bfw2Up.newLine();
		       }
		     }
		     bfw2Up.write("quit");
		     bfw2Up.newLine();
		     bfw2Up.flush();
		     bfw2Up.close();
		     if(!ftpAFile(ipAddr, "/opt/kmi/updates/pending/",".jar")) {
		       if(!isTelnet)
			 GUI.error("Failed to send update file via FTP.  Aborting config");
		       postAppFailMsg("Failed to send update file via FTP.  Aborting config");
		       enableUI();
		       cfgRunning = false;
		       return;	    
		     }
		     writeOut(mbCon.getOutputStream(), "mv /opt/kmi/updates/pending/"+updFilelic+" /usr/rock/SMARTSDist/injar/update.jar");
		     if(!waitForPrompt(60, isTelnet)){
		       postAppFailMsg(config + " config timed out or failed...");
		       enableUI();
		       cfgRunning = false;
		       return;
		     }

		   }		   
		  }
		  
			//Remove mergedcustmodules.cfg file...
			writeOut(mbCon.getOutputStream(), "rm /usr/rock/SMARTSDist/mergedcustmodules.cfg");
			Misc.sleep(250);
			if (!waitForPrompt(120, isTelnet)) {
				postAppFailMsg(config + " config timed out or failed...");
				enableUI();
				cfgRunning = false;
				return;
			}

			  writeOut(mbCon.getOutputStream(), "cp /usr/rock/SMARTSDist/injar/config.jar /usr/rock/SMARTSDist/save/factory.jar");
			  writeOut(mbCon.getOutputStream(), "cp /usr/rock/SMARTSDist/injar/config.jar /usr/rock/SMARTSDist/save/user.jar");
			  if(!verifyFileOp("/usr/rock/SMARTSDist/save/", "factory.jar")){
			    postAppFailMsg("Failed to copy factory.jar file.");
			    enableUI();
			    cfgRunning = false;
			    return;			  
			  }
			  if(!verifyFileOp("/usr/rock/SMARTSDist/save/", "user.jar")){
			    postAppFailMsg("Failed to copy user.jar file.");
			    enableUI();
			    cfgRunning = false;
			    return;			  
			  }
                          if(unitType.equals("ICOBI3")) {
                           // 0 generic, 1 top, 2 middle, 3 bottom
                           switch(iCOBI3Type) {
                            case 0:
                             writeOut(mbCon.getOutputStream(), "echo -e \"# Maintained by netconfig\n\nauto lo eth0\n\niface lo inet loopback\n\niface eth0 inet dhcp\n\nauto eth0:1\niface eth0:1 inet static\naddress 192.168.222.245\nnetmask 255.255.255.0\n\n\" > /etc/network/interfaces");
                             break;
                            case 1:
                             writeOut(mbCon.getOutputStream(), "netconfig TOP \"\" static \"192.168.1.33\" 255.255.255.0 1 \"192.168.1.1\" \"\" \"\"");
                             break;
                            case 2:
                             writeOut(mbCon.getOutputStream(), "netconfig MIDDLE \"\" static \"192.168.1.22\" 255.255.255.0 1 \"192.168.1.1\" \"\" \"\"");
                             break;
                            case 3:
                             writeOut(mbCon.getOutputStream(), "netconfig BOTTOM \"\" static \"192.168.1.11\" 255.255.255.0 1 \"192.168.1.1\" \"\" \"\"");
                             break;
                            default:
                             break;
                           }// End of switch.
                           switch(iCOBI3Type) {
                            case 1:
                            case 2:
                            case 3:
			     if(!waitForPrompt(60, isTelnet)){
			      postAppFailMsg(config + " config timed out or failed...");
			      enableUI();
			      cfgRunning = false;
			      return;
		             }
                             writeOut(mbCon.getOutputStream(), "grep -v \" mtu \" /etc/network/interfaces > /run/nfix.tmp; fsunlock; cp /run/nfix.tmp /etc/network/interfaces; fslock");
                             break;
                            default:
                             break;
                           }
                          }
                          else {
                           writeOut(mbCon.getOutputStream(), "echo -e \"# Maintained by netconfig\n\nauto lo eth0\n\niface lo inet loopback\n\niface eth0 inet dhcp\n\nauto eth0:1\niface eth0:1 inet static\naddress 192.168.222.245\nnetmask 255.255.255.0\n\n\" > /etc/network/interfaces");
                          }
			  if(!waitForPrompt(60, isTelnet)){
			   postAppFailMsg(config + " config timed out or failed...");
			   enableUI();
			   cfgRunning = false;
			   return;
			  }
			  writeOut(mbCon.getOutputStream(), "rm /mnt/sysrw/etc/resolv.conf");
			  if(!waitForPrompt(10, isTelnet)){
			   postAppFailMsg(config + " config timed out or failed...");
			   enableUI();
			   cfgRunning = false;
			   return;
			  }
			  writeOut(mbCon.getOutputStream(), "rm /mnt/sysrw/etc/pocreply");
			  if(!waitForPrompt(10, isTelnet)){
			   postAppFailMsg(config + " config timed out or failed...");
			   enableUI();
			   cfgRunning = false;
			   return;
			  }
			  writeOut(mbCon.getOutputStream(), "fslock");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
 		  writeOut(mbCon.getOutputStream(), "inetdconf ftp off");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

                  if(!isTelnet) {
 		   writeOut(mbCon.getOutputStream(), "inetdconf telnet off");
		   if(!waitForPrompt(60, isTelnet)){
		     postAppFailMsg(config + " config timed out or failed...");
		     enableUI();
		     cfgRunning = false;
		     return;
		   }
                  }

        	  writeOut(mbCon.getOutputStream(), "pscutoff high");
        	  if(!waitForPrompt(60, isTelnet)){
    		    postAppFailMsg(config + " config timed out or failed...");
    		    enableUI();
    		    cfgRunning = false;
    		    return;
    		  }
		  writeOut(mbCon.getOutputStream(), "rm -rf /data/*");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  writeOut(mbCon.getOutputStream(), "rm -f /usr/rock/SMARTSDist/config/persistent.cfg");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  postAppMsg("Doing initdconfigs and enabling prus...");
		  writeOut(mbCon.getOutputStream(), "initdconfig rock on");		
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  writeOut(mbCon.getOutputStream(), "initdconfig tomcat on");		
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
		  writeOut(mbCon.getOutputStream(), "initdconfig prus on");		
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }
                  postAppMsg("Rebooting device and cleaning up...");
                  if(!isTelnet) {
		   writeOut(mbCon.getOutputStream(), "reboot");
		   if(!waitForPreEvent(900,isTelnet)){
		    if(!isTelnet)
		      GUI.error("Config Failed or timed out after reboot");
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		   }
                  }
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

		  String plPasswd = "kmi"+sn;
		  writeOut(mbCon.getOutputStream(),"setallpasswds " + plPasswd + " " + plPasswd);
		  if(!waitForDone(60,isTelnet)) {
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;		    
		  }
		  writeOut(mbCon.getOutputStream(), "kmicleanup");
		  if(!waitForPrompt(60, isTelnet)){
		    postAppFailMsg(config + " config timed out or failed...");
		    enableUI();
		    cfgRunning = false;
		    return;
		  }

                  if(isTelnet) {
		   writeOut(mbCon.getOutputStream(), "inetdconf telnet off");
		   if(!waitForPrompt(60, isTelnet)){
		     postAppFailMsg(config + " config timed out or failed...");
		     enableUI();
		     cfgRunning = false;
		     return;
 		  }
                  Misc.sleep(30000);
		  writeOut(mbCon.getOutputStream(), "reboot");
                  }
		  //If the config is ICOBI3, display end note to tech to place colored sticker.
		  if(unitType.equals("ICOBI3")){
		    GUI.info("iCOBI3 config complete.  Please remember to place Top/Middle/Bottom STICKER on the unit.");
		  }
		  postAppSuccessMsg(config+" config complete.");
		  enableUI();
		  cfgRunning = false;
		  return;
		}
	      break;
	  }
	  Misc.sleep(1000);
	} while(System.currentTimeMillis() <= t1 + 5000);
	if(!got){
	  postAppFailMsg("Connection timed out...");
	  enableUI();
	  cfgRunning = false;
	  return;
	}
       } catch (Exception e) {
	enableUI();
	cfgRunning = false;
        postAppFailMsg("Failed to load config.  Error: "+e);
	return;
       }
       enableUI();
       cfgRunning = false;
       postAppSuccessMsg(config+" config complete.");
      }
     }
  }

}
