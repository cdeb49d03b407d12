import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class TomcatGlobals
{
	/*		Variables and methods available to all tomcat pages.  Also keeps track of user login information with HashMap.
	 */
	public Socket echoSocket = null;		// Holds socket connection to Rock.
	public PrintWriter out = null;			// Sends commands to Rock.
	public BufferedReader in = null;		// Receives output from Rock.
	public String tomcatDirectory = null;			// Holds the tomcat directory.
	public String rockDirectory = null;	// Holds the Rock directory.
	public static String UTC=null;									// Time Zone Designation ON Rock.
	public static long UTC_OFFSET = 0;								// Time Zone Adjust ON Rock.
	boolean fullAcc = false;				// Denotes system admin status.
	boolean cli = false;					// Denotes if session has a non-admin user.
	
	// Used to translate strings sent to client.
	public static Language _clientLanguage=null;
	
	static boolean firstStartup = true;					// Stores if Tomcat was just started up or not.
	static boolean dataCardError = false;				// Stores state of data card error message to share across sessions.
	static boolean firstDataCardCheck = true;			// Tells if this is the first time through data card check routine.
	static boolean firstPWWarning = true;				// First check of password age, show pop-up, true on startup.
	static public int loginCount = 0;					// How many sessions for this instance of Tomcat?
	boolean adminLoggedIn = false;
	public static String masterSession = "NONE";				// Stores ID of session that owns login.
	public static String currentLanguage = "ENGLISH";			// Stores current client language
	public static HashMap userInfo = new HashMap();			// Maps user+session ID to the time of last activity.
	public static HashMap mobileUsers = new HashMap();			// Tracks if a user session is a mobile session (or not).
	public static Vector admins = new Vector();				// Stores who the admins and clients are.
	public static Vector clients = new Vector();
	public static BufferedReader langBuf = null;
	public static long lastRockConnectFail = -1;				// Stores the time when rock died...so we know when to sound alert.  -1 signifies that rock is running.
	public static String lastAlertDismiss = "";
	public static long lastAlertDismissTime = 0;
	
	String savedDebugMsgs = "";							// Stores debug msgs from Rock.
	String savedHWMsgs = "";							// Stores HW msgs from Rock.
	String savedSysOpMsgs = "";							// Stores SysOp msgs from Rock.
	String tomcatVersion = "2.2";
	String tmpUniqueUser = "";
	String copyRightYear = "2024";
	
	// Used for getting and setting station ID and SSN.
	public String stationID = null;
	public String stationSSN = null;
	
	public TomcatGlobals() {
		// Load the language translation file, if configured.
		if(_clientLanguage==null) {
			ConfigFile frontConfig = new ConfigFile(getRockDir()+"httplanguages.cfg");
			try {
				frontConfig.read();
				String fileToUse = getRockDir()+frontConfig.getValue("TranslateFile");
				if (fileToUse!=null && new File(fileToUse).isFile())
				{
					_clientLanguage = new Language();
					_clientLanguage.init(fileToUse);
				}
			} catch(IOException e) { }
		}
		if (TomcatGlobals.firstStartup == true) {
			// Server needs to mount the data card.  Create the dir if 
			// it doesn't exist.
			try {
				if (new File("/data/").exists()) {
					File outputDir = new File("/data/png/");
					if (!outputDir.exists()) {
						outputDir.mkdirs();
					}
					if (!Misc.isWindows()) {
						if(Misc.isLinux()) {
							SystemCall.run("ln -s /data/png /var/lib/tomcat",false);
						} else {
							SystemCall.run("ln -s /data/png /var/lib/tomcat",false);
						}
					}
				} else {
					if (firstDataCardCheck) {
						TomcatGlobals.dataCardError = true;
						firstDataCardCheck = false;
					}
				}
			} catch (Exception z) { System.out.println("Error reading/updating server file.  Exception: "+z); }

			// Record the Tomcat version and load the alert dismiss state.
			ConfigFile serverCfg = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
			try {
				serverCfg.read();
				serverCfg.setValue("TomcatVersion",tomcatVersion);
				lastAlertDismiss = serverCfg.getValue("LastAlertDismiss","");
				lastAlertDismissTime = serverCfg.getLong("LastAlertDismissTime",0);
			} catch(IOException e) { }

		}
		// If we're connected, we're connected...we aren't still waiting to connect.
		if (lastRockConnectFail > -1) { lastRockConnectFail = -1; }
		
	}
	
	public void setFirstPWWarning(boolean boo) { firstPWWarning = boo; }
	public boolean getFirstPWWarning() { return firstPWWarning; }
	
	public TomcatGlobals(String checkRock) {
		if(_clientLanguage==null) {
			ConfigFile frontConfig = new ConfigFile(getRockDir()+"httplanguages.cfg");
			try {
				frontConfig.read();
				String fileToUse = getRockDir()+frontConfig.getValue("TranslateFile");
				if (fileToUse!=null && new File(fileToUse).isFile())
				{
					_clientLanguage = new Language();
					_clientLanguage.init(fileToUse);
				}
			} catch(IOException e) { }
		}
		if (TomcatGlobals.firstStartup == true) {
			ConfigFile serverCfg = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
			try {
				serverCfg.read();
				if (serverCfg.getValue("TomcatVersion") == null) { serverCfg.setValue("TomcatVersion",tomcatVersion); }
				lastAlertDismiss = serverCfg.getValue("LastAlertDismiss","");
				lastAlertDismissTime = serverCfg.getLong("LastAlertDismissTime",0);
			} catch(IOException e) { }
		}
		if (checkRock.equals("RockLoading") && (lastRockConnectFail == -1)) {
			// Not already in failed mode...record when the connection to Rock failed.
			lastRockConnectFail = System.currentTimeMillis();
		}
		
	}
	
	public boolean isConfigLocked() {
		if (new File(getRockDir() + "save/locked_config.jar").exists()) 
			{ return true; }
		return false;
	}

	// To check for datacard error messages.
	public boolean getCardError() { return(dataCardError); }
	public void clearCardError() { dataCardError = false; }
	
	public boolean isMobileUser(String user) {
		if (mobileUsers.containsKey(user)) {
			if (((String) mobileUsers.get(user)).equals("true")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public void setNonMobileUser(String user) {
		mobileUsers.put(user,"false");
	}
	
	public void setMobileUser(String user) {
		mobileUsers.put(user,"true");
	}
	
	
	// Returns if this unit is mobile or not.
	public boolean mobile() {
		ConfigFile serverCfg = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
		try {
			serverCfg.read();
			String unittype = serverCfg.getValue("UnitType","Rockhound");
			if (unittype.equals("Pebble")) { return true; } else { return false; }
		} catch(Exception e) { 
			return false; 
		}
	}
	
	// User has dismissed alert box.  Store a digest of the current OS error log
	// and the dismiss time in the config file.
	public void setAlertDismiss() {
		ConfigFile serverCfg = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
		try {
			FileInputStream fis = new FileInputStream("/var/log/oserrors");
			
			byte[] buffer = new byte[1024];
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			int numRead;
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					algorithm.update(buffer,0,numRead);
				}
			} while(numRead != -1);
			fis.close();
			byte[] messageDigest =algorithm.digest();
			String dismissStr = "";
			for (int i = 0; i < messageDigest.length; i++) {
				dismissStr += Integer.toString((messageDigest[i] & 0xff) + 0x100,16).substring(1);
			}

			serverCfg.read();
			serverCfg.setValue("LastAlertDismiss",dismissStr);
			serverCfg.setValue("LastAlertDismissTime",""+System.currentTimeMillis());
		} catch(Exception e) { 
		}
	}
	
	public String getLastAlertDismiss() { return(lastAlertDismiss); }
	public long getLastAlertDismissTime() { return(lastAlertDismissTime); }
	
	// Returns the time the connection to Rock failed, or -1 if Rock is running.
	public long getLastRockConnectFail() {
		return(lastRockConnectFail);
	}
	
	public String translate(String str) {
		if(_clientLanguage==null) { return(str); }
		return(_clientLanguage.translateHTML(str));
	}

	
	public void init() {
		updateUserNames();
	}
	
	
	public boolean amIRock2() {
		try {
			String filename = "/var/lib/tomcat/RockConfigs.cfg";
			File outFile = new File(filename);
			if (!outFile.exists()) { 
				File dirOne = outFile.getParentFile();
				dirOne.mkdirs(); 
				outFile.createNewFile();
			}	
			ConfigFile sntpConfig = new ConfigFile(filename);
			sntpConfig.read();
			String rock2 = sntpConfig.getValue("Rock2","false");
			if (rock2.equalsIgnoreCase("true")) { return true; } else { return false; }
		} catch (Exception e) {
			System.out.println("Failed to read cfg file: "+e);
		}
		return false;
	}

	public boolean amIetna2() {
		try {
			String filename = "/var/lib/tomcat/RockConfigs.cfg";
			File outFile = new File(filename);
			if (!outFile.exists()) { 
				File dirOne = outFile.getParentFile();
				dirOne.mkdirs(); 
				outFile.createNewFile();
			}
			ConfigFile sntpConfig = new ConfigFile(filename);
			sntpConfig.read();
			String etna2 = sntpConfig.getValue("Etna2","false");
			if (etna2.equalsIgnoreCase("true")) { return true; } else { return false; }
		} catch (Exception e) {
			System.out.println("Failed to read cfg file: "+e);
		}
		return false;
	}
	
	public boolean amIaPebble() {
		try {
			String filename = "/var/lib/tomcat/RockConfigs.cfg";
			File outFile = new File(filename);
			if (!outFile.exists()) { 
				File dirOne = outFile.getParentFile();
				dirOne.mkdirs(); 
				outFile.createNewFile();
			}
			
			ConfigFile rockConfig = new ConfigFile(filename);
			rockConfig.read();
			String unittype = rockConfig.getValue("UnitType","Rockhound");
			if (unittype.equals("Pebble")) { return true; } else { return false; }
		} catch (Exception e) {
			System.out.println("Failed to read cfg file: "+e);
		}
		return false;
	}
	public void updateUserNames() {
		BufferedReader tomcatUsers = null;
		try {
			tomcatUsers = new BufferedReader(new FileReader(getTomcatDir()+"conf/tomcat-users.xml"));
			String tmpstr = tomcatUsers.readLine();
			StringTokenizer st = null;
			while (tmpstr != null) {
				String newStr = null;
				if (tmpstr.contains("username=") && tmpstr.contains("roles=\"fullaccess")) {
					st = new StringTokenizer(tmpstr,"\"");
					String tmpstr2 = "";
					// Second quote-delimited token is the user name.
					st.nextToken(); tmpstr2 = st.nextToken();
					if (!admins.contains(tmpstr2+"")) {
						admins.add(tmpstr2);
					}
				}
				if (tmpstr.contains("username=") && tmpstr.contains("roles=\"client,")) {
					st = new StringTokenizer(tmpstr,"\"");
					String tmpstr2 = "";
					st.nextToken(); tmpstr2 = st.nextToken();
					if (!clients.contains(tmpstr2+"")) {
						clients.add(tmpstr2);
					}
				}
				
				tmpstr = tomcatUsers.readLine();			
			}
			tomcatUsers.close();
		} catch (Exception e) {
			System.out.println("Error updating user name hashmap: "+e);
		}	
	}
	
	public String getSavedDebug() { return(savedDebugMsgs); }
	public String getSavedHW() { return(savedHWMsgs); }
	public String getSN() {
		try {
			String filename = "/var/lib/tomcat/RockConfigs.cfg";
			File outFile = new File(filename);
			if (!outFile.exists()) { 
				File dirOne = outFile.getParentFile();
				dirOne.mkdirs(); 
				outFile.createNewFile();
			}

			ConfigFile serverConfig = new ConfigFile(filename);
			serverConfig.read();
			return serverConfig.getValue("SN","0");
		} catch (Exception e) { System.out.println("Failed to read cfg file: "+e); }
		return "0";
	}
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if(!destFile.exists()) {
			destFile.createNewFile();
		}
	
		FileChannel source = null;
		FileChannel destination = null;
	
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		}
		finally {
			if(source != null) {
				source.close();
			}
			if(destination != null) {
				destination.close();
			}
		}
	} 
	public String getSavedSysOp() { return(savedSysOpMsgs); }
	public String getStationID() { return(stationID); }
	public void setStationID(String newID) { stationID = newID+""; }
	public String getStationSSN() { return(stationSSN); }
	public void setStationSSN(String newSSN) { stationSSN = newSSN+""; }
	// Admin and client lists are filled from tomcat-users.xml by updateUserNames().
	public Vector getAdmins() {
		return(admins);	
	}
	
	public void addAdmin() {
		
	}
	
	public Vector getClients() {
		return(clients);	

	}
	
	public void UserPing(String user) {
		
	}
	public void updateLoginCount() {
		loginCount++;
		return;
	}
	
	public int getLoginCount() {
		return(loginCount);
	}
	
	public HashMap getUserInfo() {
		return(userInfo);
	}
	
	public void adminLogin() {
		adminLoggedIn = true;
	}
	
	public void adminLogout() {
		adminLoggedIn = false;
	}
	
	public String getAdminSession() {
		return(masterSession);
	}
	
	public void setAdminSession(String user) {
		masterSession = user;
	}
	
	public void logout(String user) {
		synchronized (TomcatGlobals.class) { userInfo.put(user,"-1"); }
		return;
	}
	
	public boolean updateUser(HttpSession mySession, HttpServletRequest request, HttpServletResponse response) {
		init();
		String user = request.getRemoteUser();
		synchronized (TomcatGlobals.class) {
		try {
			updateLoginCount();
			String tmpUniqueUser = user+mySession.getId();
			this.tmpUniqueUser = tmpUniqueUser;
			
			if (userInfo.containsKey(""+tmpUniqueUser)) {	
				if (Long.parseLong((String) userInfo.get(tmpUniqueUser)) < System.currentTimeMillis()-900000) {
					// User is back from a timeout...
					userInfo.put(tmpUniqueUser,""+System.currentTimeMillis());
					// But has this session been replaced?  If there is already a fullaccess user 
					// logged in
					if (request.isUserInRole("fullaccess")) {
						if (getAdminSession().equals("NONE")) {
							// No admin session yet...so make this session the admin one...
							setAdminSession(""+tmpUniqueUser);
							fullAcc = true;
						} else if (getAdminSession().equals(tmpUniqueUser)) {
							// Already have the fullaccess, this is the admin session, reload...
							fullAcc = true;
						} else if (Long.parseLong((String) userInfo.get(getAdminSession())) < (System.currentTimeMillis()-900000)) {
							// The current admin session has timed out...
							fullAcc = true;
							// Null out the timed-out admin...set this admin session.  Timeout!
							userInfo.put(getAdminSession(),"0");
							setAdminSession(""+tmpUniqueUser);
							fullAcc = true;
						} else {
							// This person has the right role, but an admin session is active.
							fullAcc = false;
						}
					} else { 
						cli = true; 
						fullAcc = false;
					}
				} else {
					// User still has an active session...
					
					// Update their current timestamp..
					userInfo.put(tmpUniqueUser,""+System.currentTimeMillis());
					// But has this session been replaced?  If there is already a fullaccess user 
					// logged in
					if (request.isUserInRole("fullaccess")) {
						if (getAdminSession().equals("NONE")) {
							// No admin session yet...so make this session the admin one...
							setAdminSession(""+tmpUniqueUser);
							fullAcc = true;
						} else if (getAdminSession().equals(tmpUniqueUser)) {
							// Already have the fullaccess, this is the admin session, reload...
							fullAcc = true;
						} else if (Long.parseLong((String) userInfo.get(getAdminSession())) < (System.currentTimeMillis()-900000)) {
							// The current admin session has timed out...
							fullAcc = true;
							// Null out the timed-out admin...set this admin session.  Timeout!
							userInfo.put(getAdminSession(),"0");
							setAdminSession(""+tmpUniqueUser);
							fullAcc = true;
						} else {
							// This person has the right role, but an admin session is active.
							fullAcc = false;
						}
					} else { 
						cli = true; 
						fullAcc = false;
					}
				}
			} else {
				// User is not active...this is a login session
				userInfo.put(""+tmpUniqueUser,""+System.currentTimeMillis());
				// But has this session been replaced?  If there is already a fullaccess user 
				// logged in
				if (request.isUserInRole("fullaccess")) {
					if (getAdminSession().equals("NONE")) {
						// No admin session yet...so make this session the admin one...
						setAdminSession(""+tmpUniqueUser);
						fullAcc = true;
					} else if (getAdminSession().equals(tmpUniqueUser)) {
						// Already have the fullaccess, this is the admin session, reload...
						fullAcc = true;
					} else {
						// This person has the right role, but an admin session is active.
						// They're redirected to the status overview...
						
						fullAcc = false;
						response.sendRedirect("/StatusOverview");
					}
				} else { 
					cli = true; 
					fullAcc = false;
					response.sendRedirect("/StatusOverview");
				}
			}
			
			
		} catch (Exception e) {
			System.out.println("Error: "+e);
		}
		}
		return false;
	}
	
	public String getTomcatDir() {
		if (tomcatDirectory == null) {
			tomcatDirectory = "/usr/tomcat/";
			try {
				// Retrieve path to Tomcat folder from Server's file
				if (new File("/var/lib/tomcat/RockConfigs.cfg").exists()) {
					BufferedReader br = new BufferedReader(new FileReader("/var/lib/tomcat/RockConfigs.cfg"));
					String tmpstr = br.readLine();
					while (tmpstr != null) {
						if (tmpstr.startsWith("TomcatDir=")) {
							StringTokenizer st = new StringTokenizer(tmpstr,"=");
							st.nextToken();
							tomcatDirectory = st.nextToken();
							break;	
						}
						tmpstr = br.readLine();
					}
					br.close();
				} else { tomcatDirectory = "/usr/tomcat/"; }
			} catch (Exception e) { System.out.println("Error reading config file: "+e); return("/usr/tomcat/"); }
			return(tomcatDirectory);
		} else {
			return (tomcatDirectory);
		}
		
	}
	
	public String getRockDir() {
		if (rockDirectory == null) {
			try {
				// Retrieve path to Rock folder from Server's file
				if (new File("/var/lib/tomcat/RockConfigs.cfg").exists()) {
					BufferedReader br = new BufferedReader(new FileReader("/var/lib/tomcat/RockConfigs.cfg"));
					String tmpstr = br.readLine();
					while (tmpstr != null) {
						if (tmpstr.startsWith("RockDirectory=")) {
							StringTokenizer st = new StringTokenizer(tmpstr,"=");
							st.nextToken();
							rockDirectory = st.nextToken();
							break;		
						}
						tmpstr = br.readLine();
					}
					br.close();
					if (rockDirectory == null) { rockDirectory = "/usr/rock/SMARTSDist/"; }
				} else { rockDirectory = "/usr/rock/SMARTSDist/"; }
				
			} catch (Exception e) { System.out.println("Error reading config file: "+e); return("/usr/rock/SMARTSDist/"); }
			return(rockDirectory);
		} else {
			return (rockDirectory);
		}
		
	}

	// The recorder's data folder (DataDirectory= in /var/lib/tomcat/RockConfigs.cfg, else the data card /data/).
	public String getDataDir() {
		String dataDirectory = "/data/";
		try {
			if (new File("/var/lib/tomcat/RockConfigs.cfg").exists()) {
				ConfigFile rockConfigs = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
				rockConfigs.read();
				dataDirectory = rockConfigs.getValue("DataDirectory", dataDirectory);
			}
		} catch (Exception e) { System.out.println("Error reading config file: "+e); }
		return(dataDirectory);
	}

	// True when the file, with links and ".." resolved, lies inside the folder.
	public static boolean inFolder(File file, String folder) {
		try {
			return file.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
		} catch (IOException e) { return false; }
	}

	public boolean getFullAcc() {
		return(fullAcc);
	}

	public boolean getCli() {
		return(cli);
	}
	
	public long getUTCOffset() {
		if (UTC_OFFSET == 0) {
			try {
				// Retrieve UTC offset from Server's file
				if (new File("/var/lib/tomcat/RockConfigs.cfg").exists()) {
					BufferedReader br = new BufferedReader(new FileReader("/var/lib/tomcat/RockConfigs.cfg"));
					String tmpstr = br.readLine();
					while (tmpstr != null) {
						if (tmpstr.startsWith("UTC_Offset=")) {
							StringTokenizer st = new StringTokenizer(tmpstr,"=");
							st.nextToken();
							UTC_OFFSET = Long.parseLong(st.nextToken(),10);
							break;		
						}
						tmpstr = br.readLine();
					}
					br.close();
				} else { UTC_OFFSET = 0; }
			} catch (Exception e) { System.out.println("Error reading config file: "+e); return(0); }
			return(UTC_OFFSET);
		} else {
			return(UTC_OFFSET);
		}
	}
	
	
	
public void pwChangeAck() {
		
		ConfigFile serverCfg = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
		try {
			serverCfg.read();
			serverCfg.setValue("PWChangeAck","true");
		} catch(IOException e) { }
		
		
	}

	public boolean getPWChangeAck() {
		// Retrieve password change acknowledgement from Server's file
		ConfigFile serverCfg = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
		try {
			serverCfg.read();
			if (serverCfg.getValue("PWChangeAck","false").equals("false")) {
				return false;
			} else if (serverCfg.getValue("PWChangeAck","false").equals("true")) {
				return true;
			}
		} catch(IOException e) { return true; }

		return true;
	}
	
	
	public String getUTC() {
		if (UTC == null) {
			try {
				// Retrieve time zone from Server's file
				if (new File("/var/lib/tomcat/RockConfigs.cfg").exists()) {
					BufferedReader br = new BufferedReader(new FileReader("/var/lib/tomcat/RockConfigs.cfg"));
					String tmpstr = br.readLine();
					while (tmpstr != null) {
						if (tmpstr.startsWith("UTC=")) {
							StringTokenizer st = new StringTokenizer(tmpstr,"=");
							st.nextToken();
							UTC = st.nextToken();
							break;
						}
						tmpstr = br.readLine();
					}
					br.close();
				} else { UTC = "GMT"; }
			} catch (Exception e) { System.out.println("Error reading config file: "+e); return("GMT"); }
			return UTC;
		} else {
			return UTC;
		}
		
	}
	public String getCopyRightYear() { return(copyRightYear); }
	public String getVersion() { return(tomcatVersion); }
	
	public String messagePageRedirect(String wait, String url, String message) {
		StringBuffer outString = new StringBuffer();
		try {
			String tmpstr = null;
			BufferedReader br = null;
			if (isMobileUser(tmpUniqueUser)) {
				br = new BufferedReader(new FileReader(getTomcatDir()+"/webapps/ROOT/mobileMessageRedirect.html"));
			} else {
				br = new BufferedReader(new FileReader(getTomcatDir()+"/webapps/ROOT/MessageRedirect.html"));
			}
			tmpstr = br.readLine();
			
			while (tmpstr != null) {
				if (tmpstr.contains("##REDIRECTTIME##")) {
					tmpstr = tmpstr.replace("##REDIRECTTIME##",wait);
				}
				if (tmpstr.contains("##REDIRECTPAGE##")) {
					tmpstr = tmpstr.replace("##REDIRECTPAGE##",url);
				}
				if (tmpstr.contains("##MESSAGE##")) {
					tmpstr = tmpstr.replace("##MESSAGE##",message);
				}
				outString.append(tmpstr);
				tmpstr = br.readLine();
			}
			br.close();
			
		} catch (Exception e) {
			System.out.println("Error reading redirect page info: "+e);
		}
		
		return outString.toString();
	}
	
	public String md5PW(String username, String password) {
		String returnStr = "";
		String fullstr = username+":RockHound:"+password;
		
		StringBuffer hexString = null;
		try {
			byte[] defaultBytes = fullstr.getBytes("UTF-8");
			MessageDigest algorithm = null;
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();
			
			hexString = new StringBuffer();
			for (int i=0;i<messageDigest.length;i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]|0x100).substring(1,3));
			returnStr = new String(hexString);
		} catch (Exception e) { 
			System.out.println("Failed to digest pw... ?");
		}
		return(returnStr);
		
	}
}
