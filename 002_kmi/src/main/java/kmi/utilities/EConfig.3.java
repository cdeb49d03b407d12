package kmi.utilities;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

public class EConfig
{
    public static class EConfigFrame implements ActionListener
    {
        Vector results;
        String[] units;
        Vector unitsVector;
        int SHIP;
        String currentUnitName;
        boolean isCurrentConfigTelnet;
        unitConnection reqThread;
        boolean updateFirmware;
        boolean cfgRunning;
        JFrame frame;
        DataConnection mbCon;

        class CFGFilter extends FileFilter 
        {
            public boolean accept(File file) {
                return (file.isFile() && file.getName().toLowerCase().endsWith(".cfg")) || file.isDirectory();
            }
            public String getDescription() {
                return "*.cfg";
            }
        }

        class LOGFilter extends FileFilter 
        {
            public boolean accept(File file) {
                return (file.isFile() && file.getName().toLowerCase().endsWith(".csv")) || file.isDirectory();
            }
            public String getDescription() {
                return "*.csv";
            }
        }
        
        class beeper extends Thread
        {
        	boolean continueBeeping;
        	public beeper()
        	{ continueBeeping = true; }

        	public void run()
        	{ while(continueBeeping)
        	 	{ Misc.sleep(5000);
        	 	 Misc.beep();
        	 	}
        	}
        	
        	public void stopBeeping()
        	{ continueBeeping = false; }
        }
        
        public class loadConfig extends Thread
        {
            int type;
            String config;
            String sn;
            String ipAddr;
            boolean isTelnet;
            DataConnection currentCon;
            String linuxVer;
            String rhVer;
            String linuxUpdateVersion;
            String macAddr;
            String hwID;
            String hwIDExtended;
            
        	public void loadConfig() { }
        	
            public loadConfig(int type, DataConnection con, boolean isTelnet) 
            {
            	linuxVer = null;
            	rhVer = null;
            	linuxUpdateVersion = null;
            	macAddr = null;
            	hwID = null;
            	hwIDExtended = null;
                this.type = 0;
                config = "";
                sn = "";
                ipAddr = "";             
                this.isTelnet = false;
                isCurrentConfigTelnet = isTelnet;    
                
                this.type = type;
                
                this.isTelnet = isTelnet;               
                switch(this.type)
                {
                    case 1:
                        config = "INIT";
                        break;                    
                    case 2:
                        config = "ATE";
                        break;                    
                    case 3:
                        config = "SHIP";
                        break;
                    case 4:
                        config = "TESTUPDATE";
                        break;
                    default: break;
                }
            	
                if(reqThread != null)
                {
                	reqThread.interrupt();
                	while(reqThread.isRunning()) Misc.sleep(20);
                }
                if ((mbCon != null) && mbCon.isConnected()) 
                	mbCon.disconnect();
                
                currentCon = con;
                reqThread = new unitConnection(con, isTelnet);
                reqThread.start();      
            }

        }// END loadConfig

        class DiscoverUnits extends Thread {
        	boolean _done;
        	Vector unitPrecheckErrors;
            public void run()
            {
                disableUI();           
            	GUI.floater("Discovering units...");
            	unitsVector = new Vector();
    	        File configFileTest = new File("EConfigs.cfg");
    	        ConfigFile configFile = new ConfigFile("EConfigs.cfg");
    	        try
    	            {
    	                if (configFileTest.exists())
    	                	configFile.read();
    	                else
    	                	configFileTest.createNewFile();
    	            }
    	        catch (Exception e)
    	            {
    	            	postAppMsg("Error reading EConfig cfg file.  Please check file.");
    	            	GUI.floater("Error reading EConfig cfg file.  Please check file.");
    	            	Misc.sleep(2000);
    	            	_done = true;
   	              }
            	while (!_done) 
            	{
            		String tmpDir = System.getProperty("java.io.tmpdir");
            		if (!tmpDir.endsWith(File.separator))
            			tmpDir += File.separator;
            		//Network base I am reading in is like: 10.0.93;

            		String ipBase = configFile.getValue("NetworkBase", "");
            		if(!ipBase.endsWith("."))
            			ipBase = ipBase + ".";
            		String ip = "";

            		Vector<FindUnit> threads = new Vector<FindUnit>();
            		for(int i = configFile.getInt("StartingIP", 2); i <= configFile.getInt("EndingIP", 254); i++)
            		{
            			ip = ipBase + i;
            			FindUnit tmpThread = new FindUnit(ip, unitsVector);
            			tmpThread.start();
            			threads.add(tmpThread);
            		}                
            		boolean done = false;
            		while(!done)
            		{
            			done = true;
            			for(int i = 0; i < threads.size(); i++)
            				if(!((FindUnit)threads.elementAt(i)).isFinished())
            					done = false;                    	
            		}               	

            		if (unitsVector.size() <= 0 )
            		{
            			postAppMsg("Discovery completed - No units found");
                        GUI.floater("Discovery completed - No units found");
                        Misc.sleep(2000);
            			GUI.floater(null);
            		}
            		else
            		{
            			String listToPrint = "";
            			postAppMsg("Discovery completed.  Units found: ");
            			for(int i = 0; i < unitsVector.size(); i++)
            				postAppMsg(unitsVector.elementAt(i) + "");

                        GUI.floater("Discovery completed.");
                        Misc.sleep(3000);
            			GUI.floater(null);
            		}
            		_done = true;
	            	GUI.floater(null);
	            	if(unitsVector.size() > 0 )
	            	{
	            		if(updateFirmware)
	                	{
	            			String[] tmp = new String[unitsVector.size()];
	            			for (int c=0; c<unitsVector.size(); c++)
	            				tmp[c] = unitsVector.elementAt(c)+"";
		            				            			
	                		StringSelectDialog tmpDialog = new StringSelectDialog(null, "Select Units to Ship Config", "Ship Config Selection", tmp, true);
	                		units = tmpDialog.getSelections();
	                	}
	                
	                	if(units != null)
	                	{
	                		postAppMsg("Units selected: ");
	                		for (int c=0; c<units.length; c++)
	                			postAppMsg(units[c]+"");
	                                   
	                		results = new Vector();
	                		postAppMsg("Doing PreChecks...");                
	                		if(!databaseCheck(units))
	                		{
	                			postAppMsg("Prechecks failed...");
	                			enableUI();
	                			cfgRunning = false;
	                			return;
	                		}
	                		postAppMsg("Error count: " + unitPrecheckErrors.size());
	                		if(unitPrecheckErrors.size() > 0)
	                		{
	                			String missingIDErrors = "";
	                			for(int i = 0; i < unitPrecheckErrors.size(); i++)
	                				missingIDErrors = missingIDErrors + unitPrecheckErrors.elementAt(i) + "\n";
	                			int unqualifiedResponse = 0;
	                			if(!updateFirmware) unqualifiedResponse = JOptionPane.OK_OPTION;
	                			else unqualifiedResponse = JOptionPane.showConfirmDialog(null, "The following units have these missing database entries:\n " + missingIDErrors + " \n\nAre you sure you want to continue with SHIP config? (These units will be skipped)", "Confirm", JOptionPane.YES_NO_OPTION);
	                			if(unqualifiedResponse != JOptionPane.OK_OPTION)
	                			{
	                				postAppMsg("Batch ship config cancelled...");
	                				enableUI();
	                				cfgRunning = false;
	                				return;
	                			}
	                		}
	                		for (int o=0; o<units.length; o++)
	                		{
	                			// Wait until current ports is closed before allowing new to open
	                			StringTokenizer st1 = new StringTokenizer(units[o], ":");
	                			String chosenIPaddress = st1.nextToken();
	                			SimpleSocket con = new SimpleSocket(chosenIPaddress, 23);
	                			if(updateFirmware)
	                                GUI.floater("Updating firmware on Unit @ " + chosenIPaddress);
	                			else
	                				GUI.floater("Running SHIP config on Unit @" + chosenIPaddress);
	                			loadConfig tempConfig = new loadConfig(SHIP, con, true);
	                			currentUnitName = units[o]+"";
	                			cfgRunning = true;
	                			tempConfig.start();
	                			while(cfgRunning) { Misc.sleep(3000); }
	                			GUI.floater(null);
	                		}
	                		
	            			if(updateFirmware)
	            			{
	            				updateFirmware = false;
	                			GUI.floater("Waiting for units to update and restart...");
	                			Misc.sleep(15 * 60 * 1000);
	                			GUI.floater(null);
	                			DiscoverUnits tmpDiscover = new DiscoverUnits();
		            			tmpDiscover.start();
		            			return;
	            			}
	            			
	                		String infoList = "";
							if(!results.isEmpty())
							{
								for (int l=0; l<results.size(); l++)
								{
									infoList = infoList+results.elementAt(l)+"\n";
								}
			        			if(!(infoList.equals(""))) GUI.info("Results of Batch Ship Config:\n"+ infoList);
			        	        long currentTime = System.currentTimeMillis();
			        	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			        	        String currentDatetime = sdf.format(new java.util.Date(currentTime));

			        	        String results_folder = "/EConfig_Batch_tests/";
			        	        new File(results_folder).mkdirs();
			        	         
			        	        File results_file = new File(results_folder + "EConfig Batch Test-" + currentDatetime + ".txt");
								try {
										BufferedWriter file = new BufferedWriter(new FileWriter(results_file));
										file.write(infoList);
										file.flush();
										file.close();
										Misc.sleep(3000);
										Desktop.getDesktop().edit(results_file);
								} catch (Exception e1) {
									GUI.error("Failed to write results file: " + e1);
								}
							}
							postAppMsg("Batch ship complete...");
	                 	}
	                	else postAppMsg("units selection cancelled...");  
	            	}
            	}	
                enableUI();
            }

            public void error(String s) { }

            boolean dataAvailable(SimpleSocket sock)
            {
                try { if(sock.getInputStream().available() <= 0) return false;
                } 
                catch(IOException e) { return false;
                }

                return true;
             }

             int getTelnetByte(SimpleSocket sock)
             {
                for(;;)
                {
                	try
                	{
                		if(sock.getInputStream().available() <= 0) return -1;
                		return sock.getInputStream().read();
                	}
                	catch(IOException e)
                    { return -1;
                    }
                }
             }
         
             boolean sendTelnetByte(SimpleSocket sock, int val)
             {
                for(;;)
                {
                	try
                	{
                		sock.getOutputStream().write(val);
                	}
                	catch(IOException e)
                	{ return false;
                	}
                	return true;
                }
             }
              
             boolean sendTelnetBuf(SimpleSocket sock, String buf)
             {
                if(!buf.equals("\r"))
                {
                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String s=df.format(new Date());
                    // Only the length is logged, the buffer may hold a password
                    System.out.println("dbg: " + s + " STB1: " + buf.length() + " chars");
                }
                for(;;)
                {
                	try
                	{
                		sock.getOutputStream().write(buf.getBytes());
                	}
                	catch(IOException e)
                	{ return false;
                	}
                	return true;
                }
         
             }

		    boolean wait(SimpleSocket sock, int val, int timeOutMS)
		    {
		        int miniInterval = 100;
		        int interval = timeOutMS;
		        for(;;)
		        {
	                if(interval <= 0) return false;
	                int nextChar = getTelnetByte(sock);               
	                if(nextChar >= 0)                                                                 
	                {
	                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
	                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
	                    String s=df.format(new Date());
	                	if(nextChar == val)                         
	                		return true;
	                    interval = timeOutMS;
	                }
	                else
	                {
	                	Misc.sleep(miniInterval);
	                	interval -= miniInterval;
	                }
		        }
		    }

             void waitIdle(SimpleSocket sock, int timeOutMS)
             {
                int miniInterval = 100;
                int interval = timeOutMS;
                for(;;)
                {
                    if(interval <= 0) break;
                    int nextChar = getTelnetByte(sock);
                    if(nextChar >= 0)
                    {
                        interval = timeOutMS;
                    }
                    else
                    {
                        Misc.sleep(miniInterval);
                        interval -= miniInterval;
                    }

                }

             }
         
             boolean waitSomething(SimpleSocket sock, int timeOutSeconds)
             {
                int miniInterval = 100;
                int interval = timeOutSeconds * (1000/miniInterval);
                for(;;)
                {
                	for(int i = 0;i < interval;i++)
                	{
                		if(dataAvailable(sock)) return true;
                		Misc.sleep(miniInterval);
                	}
                	
                	return false;
                }
             }
    
             String getRemoteValue(String ip, String logIn, String logInpwd, String key)
             {   
            	 SimpleSocket sock = null;
                 System.out.println("Connecting to " + ip + "at port 9998...");
                for(int x = 0; x < 3; x++)
                {
                	sock = new SimpleSocket(ip, 9998);                	
					try
					{ sock.connect();
					}
					catch(Exception e)
					{ Misc.sleep(3000);
					 continue;
					}
                	break;
                }
				
                if( sock == null || !sock.isConnected())
                {
                	postAppMsg(ip + ": Telnet connection cannot be made");
                	return null;
                }

                System.out.println("..get remote value...");
                 for(int i = 0; i < 3; i++)
                 {
                    sock = new SimpleSocket(ip, 23);
                    try
                    	{
                    		sock.connect();
                    	}
                    	catch(Exception e)
                    	{
                    		Misc.sleep(1000);                    			
                    		continue;
                    	}
                    break;
                }
			
                 if(sock == null || !sock.isConnected())
                 {
                     postAppMsg(ip + ": Telnet connection cannot be made");
                     return null;
                 }

                 waitSomething(sock, 40);
                 if(sock.isConnected())
                 {
                     // Refuse every option the server asks for (IAC DO x -> IAC WONT x)
                     while(true)
                     {
                        waitSomething(sock, 20);
                        if(getTelnetByte(sock) != 255) break;
                        waitSomething(sock, 20);
                        int i = getTelnetByte(sock);
                        if(i == 253)
                        {
                            waitSomething(sock, 20);
                            int refuseThis = getTelnetByte(sock);
                            sendTelnetByte(sock, 255);
                            sendTelnetByte(sock, 252);
                            sendTelnetByte(sock, refuseThis);
                        }
                        else
                        {
                            getTelnetByte(sock);
                        }
                     }      //Telnet Negotiation block
                 }


                System.out.println("getting telnet login...");
                 if(sock.isConnected())
                 {
                     if(!wait(sock, ':', 30000))
                     {
                         postAppMsg(ip + ": Cannot get telnet login (1)");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     sendTelnetBuf(sock, "root");
                     sendTelnetByte(sock, '\r');
                 }
         
                 System.out.println("get telnet pwd request...");
                 if(sock.isConnected())
                 {
                     if(!wait(sock, ':', 40000))
                     {
                         postAppMsg(ip + ": Cannot get telnet pwd request");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     sendTelnetBuf(sock, logInpwd);
                 }
                 System.out.println("getting : prompt...");
                 if(sock.isConnected())
                 {
                     boolean  isPassed = false;
                     for(int i = 0; i < 20; i++)
                     {
                         sendTelnetByte(sock, '\r');
                         if(wait(sock, '#', 40000))
                         {
                             isPassed = true;
                             break;
                         }
                     }

                     if(!isPassed)
                     {
                         postAppMsg(ip + ": Cannot get the telnet prompt (a)");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     sendTelnetBuf(sock, "su");
                     sendTelnetByte(sock, '\r');
                     if(!wait(sock, ':', 40000))
                     {
                         postAppMsg(ip + ": Cannot get telnet pwd request");
                         return null;
                     }
                     waitIdle(sock, 1000);
                     System.out.println("sending password...");
                     sendTelnetBuf(sock, logInpwd);
                 }
                 if(sock.isConnected())
                 {
                     boolean isPassed = false;
                   
                     for(int i = 0; i < 20; i++)
                     {
                         sendTelnetByte(sock, '\r');
                         if(wait(sock, '#', 40000))
                         {
                             isPassed = true;
                             break;
                         }
                     }

                     if(!isPassed)
                     {
                         postAppMsg(ip + ": Cannot get the telnet prompt (a)");
                         return null;
                     }
                     waitIdle(sock, 1000);
                 }

                   postAppMsg("getting serial #");
                   sendTelnetBuf(sock, "owview");
                   sendTelnetByte(sock, '\r');
                   int timeOut = 250;
                   StringBuffer out = new StringBuffer();                    
                   String type = null;
                   String id = null;
                   
                   while(true)
                   {
                       if(timeOut <= 0) break;
                       if(dataAvailable(sock))
                       {
	                       int i = getTelnetByte(sock);
	                       switch(i)
	                       {
           	                  case '\r':
           	                  case '\n':
	                              if(out.length() > 0)
	                              {                               
	                                  if(out.toString().startsWith("UnitType"))
	                                  {  type = out.toString().substring(9);
	                                     postAppMsg("Unit type = " + type);
	                                  }
	                                  if(out.toString().startsWith(key))
	                                  {                                        
	                                      id = out.substring(key.length()+1);
	                                      postAppMsg("Unit SN = " + id);
	                                  }
	                              }                               
	                              out.setLength(0);
	                              break;
	                          default:
	                          out.append((char)i);
	                          break;
	                      }
	                      timeOut = 250;
                       }
                       else
                       {
                           Misc.sleep(20);
                           timeOut--;
                       }
                   }

                   return (type != null && (type.equalsIgnoreCase("Etna2") || type.equalsIgnoreCase("iCOBI3"))) ?  id : null;                
             } //Get Remote Value
   
             public class FindUnit extends Thread 
             {
            	 	String address;
            	 	boolean amDone;
            	 	public FindUnit(String ip,                             
                             Vector vector)
            	 	{amDone = false;
            	 		address = ip;
            	 	}
            	 	
            	 	public boolean isFinished()
            	 	{ return amDone;
            	 	}
            	 	
                public void run() {  
                	GUI.floater("Polling units...");
                    try 
                    {                    	
                    	int retval = SystemCall.run("ping -n 1 -w 500 " + address, true);
                        if (retval == 0)
                        {
                            String id = null;
                            id = getRemoteValue(address, "root", "<password>", "UnitTagNo");
                            if (id != null)
                                unitsVector.add(address + ":SN " + id);
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    amDone = true;
                    
                }
             }            
             
        }
    }
}
