package kmi.utilities;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame
{
    public static JScrollPane jScrollPane1 = new JScrollPane();
    public static ConfigFile _cfg = null;
    private static int _comFindState = 0;
    public static JButton _allLBBButton = new JButton();
    public static JButton _allCOMButton = new JButton();
    public static JButton _startButton = new JButton();
    public static JButton _abortButton = new JButton();
    public static Vector _commPortList = new Vector();
    static boolean _discoveryConnected = false;
    String[] q8InfoResults = null;
    /*
     * This thread scans the ethernet network looking for Q8 LBBs
     */
    class DiscoveryWorker extends Thread
    {
        boolean _done;
        Q8TestFrame _stf;
        public void interrupt()
        {
            if (!_done)
            {
                _done = true;
                super.interrupt();
            }
        }
        
        DiscoveryWorker(Q8TestFrame stf)
        {
            _done = false;
            _stf = null;
            _stf = stf;
        }

	public void error(String s)
	{
	}   	

	// Check for any characters from telnet Return TRUE if available
	boolean dataAvailable(SimpleSocket sock)
	{
	    try
	    {
		if (sock.getInputStream().available() <= 0)
		    return false;
		else
		    return true;
	    }
	    catch (IOException ex) 
	    {
		return false;
	    }
	}

	int getTelnetByte(SimpleSocket sock)
	{
	    try
	    {
		if (sock.getInputStream().available() <= 0)
		    return -1;
		else
		    return sock.getInputStream().read();
	    }
	    catch (IOException ex) 
	    {
		return -1;
	    }
	}
	boolean sendTelnetByte(SimpleSocket sock, int b)
	{
	    try
	    {
		sock.getOutputStream().write(b);
		return true;
	    }
	    catch (IOException ex) 
	    {
		return false;
	    }
	}
	boolean sendTelnetBuf(SimpleSocket sock, String s)
	{
	    DateFormat dateFormat;
	    Date date;
	    
	    if (!s.equals("\r"))
	    {
		dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		date = new Date();
		dateFormat.format(date);
	    }
	    try
	    {
		sock.getOutputStream().write(s.getBytes());
		return true;
	    }
	    catch (IOException ex) 
	    {
		return false;
	    }
	}
	boolean wait(SimpleSocket sock, int b, int msecs)
	{
	    int to, sc;
	    DateFormat dateFormat;
	    Date date;

	    to = msecs;
	    while (to > 0)
	    {
		sc = getTelnetByte(sock);
		if (sc < 0)
		{
		    Misc.sleep(100);
		    to -= 100;
		}
		else // There is something
		{
		    dateFormat = new SimpleDateFormat("HH:mm:ss");
		    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		    date = new Date();
		    dateFormat.format(date);

		    if (sc == b)
		    {
			return true;
		    }
		    to = msecs;
		}
	    }
	    return false;
	}
	void waitIdle(SimpleSocket sock, int msecs)
	{
	    int to, sc;
	    to = msecs;
	    
	    while (to > 0)
	    {
		sc = getTelnetByte(sock);
		if (sc < 0)
		{
		    Misc.sleep(100);
		    to -= 100;
		}
		else // There is something
		{
		    to = msecs;
		}
	    }
	}


	boolean waitSomething(SimpleSocket sock, int secs)
	{
	    int i;
	    for (i = 0; i < (secs*10); i++)
	    {
		if (dataAvailable(sock))
		    return true;
		Misc.sleep(100);
	    }
	    return false;
	}
	


	
        public void run()
        {
	    String udname = null;

	    StringTokenizer st;
	    int n;
	    String netpfx;
	    String ip;
	    int start, end, curip, ipc;
	    StringTokenizer octlist = null;
	    int oct;
	    String [] pingresult = null;
	    String [] discmd = null;
	    String ethnet;
	    String [] unithosts;
	    int uix;
	    int retries;
	    boolean hostfound;

	    String QuiD, QuPN;
	    Parameters unitpar;
	    Q8BTestUnit unit;
	    CommandWorkerThread lbbworker;
	    PlinkWorker plink;

	    // Sets _discoveryConnected once the unit accepts a connection
	    class OneShotTask implements Runnable
	    {
		String _ip;

		OneShotTask(String ip)
		{
		    _ip = ip;
		}

		public void run()
		{
		    try
		    {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(_ip, 22), 2000);
			_discoveryConnected = true;
			sock.close();
		    }
		    catch (IOException ex)
		    {
		    }
		}
	    }
	    
	    Q8BTestUnit.init(_stf);

	    _allLBBButton.setEnabled(false);
	    _allCOMButton.setEnabled(false);
	    _startButton.setEnabled(false);
	    _abortButton.setEnabled(false);

	    jScrollPane1.getViewport().removeAll();

	    while (!_done)
	    {
		udname = System.getProperty("java.io.tmpdir");
		if (!udname.endsWith(File.separator))
		    udname = udname + File.separator;

		ethnet = _cfg.getValue("Eth1Network", "192.168.1.");
		if (!ethnet.endsWith("."))
		    ethnet = ethnet + ".";
		
		start = 2;
		end = 254;
		if (_cfg.getValue("Eth1List") != null)
		    octlist = new StringTokenizer(_cfg.getValue("Eth1List"), ",; ");
		else
		{
		    start = _cfg.getInt("Eth1Start", 2);
		    end = _cfg.getInt("Eth1End", 254);
		}

		// Retrieve devices currently on the net
		pingresult = null;
		unithosts = new String[255];
		for (ipc=0; ipc<255; ipc++)
		    unithosts[ipc] = null;
		ipc = 0;

		// use Q8Scan for discovery
		String q8Dir = _cfg.getValue("Q8Dir", "C:\\Q8\\");
		
		try
		{
		    // Q8Scan 
		    statusMsg("Polling for units...");
		    discmd =  new String[4];
		    discmd[0] = "java";
		    discmd[1] = "-jar";
		    discmd[2] = q8Dir+"Programs"+File.separator+"Q8Scan.jar";
		    discmd[3] = _cfg.getValue("Eth1Network", "192.168.1.");

		    pingresult = SystemCall.runWithStdIO(discmd,null,null);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
		
		// parse the unit IP addresses in Q8Scan output
		if ((pingresult != null))
		{
		    for (int pdx=0; pdx < pingresult.length; pdx++)
		    {
			st = new StringTokenizer(pingresult[pdx]);
			ip = st.nextToken();
			if (ip.startsWith("ipadd="))
			{
			    ip = ip.substring(6);
			    unithosts[ipc++] = ip;
			}
		    }
		}
		
		// Discover the units on the network
		st = new StringTokenizer(ethnet, ",");
		while (st.hasMoreTokens())
		{
		    netpfx = st.nextToken();
		    for (curip = start; curip <= end; curip++)
		    {
			hostfound = false;
			if (octlist != null)
			{
			    if (octlist.hasMoreTokens())
			    {
				oct = Misc.atoi(octlist.nextToken());
				if ((oct < 2) || (oct > 254))
				{
				    GUI.error("Invalid octet list: "+_cfg.getValue("Eth1List"));
				    Q8BTestUnit.init(_stf);
				    break;
				}
				ip = netpfx+oct;
			    }
			    else
				break;
			}
			else
			    ip = netpfx+curip;

			statusMsg("Polling "+ip+"...");

			// Ping the possible unit
			try
			{
			    hostfound = false;
			    for (ipc=0; ipc < unithosts.length; ipc++)
			    {
				if (ip.equalsIgnoreCase(unithosts[ipc]))
				{
				    hostfound = true;
				    break;
				}
			    }
			    if (hostfound && SystemCall.run("ping -n 1 -w 500 "+ip, true) == 0)
			    {
				retries = 2;
				_discoveryConnected = false;
				for (int i=0; i<retries; i++)
				{
				    n = 20;
				    new Thread(new OneShotTask(ip)).start();
				    while ((!_discoveryConnected) && (n >= 0))
				    {
					Misc.sleep(100);
					n--;
				    }

				    if (_discoveryConnected)
					break;
				    else if (i < retries-1)
				    {
					Misc.sleep(2000);
				    }
				}
				
			    
				if (_discoveryConnected)
				{
				    QuiD = "1";
				    QuPN = "0123456789ABCDEF";
				    unitpar = new Parameters();

				    // Get the property tag from the unit
				    for (int k=0; k<3; k++)
				    {
					plink = new PlinkWorker(ip);
					plink.start();
					n = 100;
					while (n > 0 && q8InfoResults == null)
					{
					    n--;
					    Misc.sleep(100);
					}
					if (q8InfoResults != null)
					    break;
					statusMsg("Accept keys of unknown unit with PuTTY");
					// Try to force PuTTY to ask for permisson
					plink.interrupt();
					SystemCall.run(new String[] {"putty", ip}, true);
				    }

				    if (q8InfoResults != null && q8InfoResults.length > 0)
				    {
					for(int i=0; i<q8InfoResults.length; i++)
					{
					    st = new StringTokenizer(q8InfoResults[i],"=");	
					    if(st.countTokens()==2)
					    {
						unitpar.setValue(st.nextToken(),st.nextToken());
					    }
					}
				    }
				    
				    if(unitpar.size()>0)
				    {
					QuPN = unitpar.getValue("ser_no", QuPN);		    
					QuiD = unitpar.getValue("prop_tag", QuiD);		    
				    }
				    while(QuiD.length() < 4)
                    {
                    QuiD = "0" + QuiD;
                    }
				    
				    if ((QuiD != null) && !QuiD.equals("0001"))
				    {
					uix = Q8BTestUnit.count();
					unit = new Q8BTestUnit();
					unit.setEth1(ip);
					unit.setSN(QuiD);
					unit.setESN(QuPN);

					if (!unit.setNChBitW(ip))
					    statusMsg("Could not get Bit Weight for unit "+QuiD+"!");

					Q8BTestUnit.setLBBSocket(uix, null);


					SystemCall.run("plink -no-antispoof -ssh root@"+ip+" -pw PASSWORD "+"\"usbpwr on\"", true); 
					
					// make sure the Q8 stays on
					SystemCall.run("plink -no-antispoof -ssh root@"+ip+" -pw PASSWORD "+"\"echo '600\n' > /tmp/stayon", true); 
      
					if (_cfg.getBoolean("ReadSNFromLBB", false))
					{
					    lbbworker = new CommandWorkerThread(uix, QuiD, "LBBSN");
					    unitpar = lbbworker.runLBBRequest("LBBSN");
					    if (unitpar != null)
					    {
						n = unitpar.getInt("SN", -1);
						if (n > 0)
						    unit.setLBBSN(n+"");
						else
						    statusMsg("LBBSN not found for unit "+QuiD+"!");
					    }
					    else
						statusMsg("LBBSN not found for unit "+QuiD+"!");

					    // Close the LBB connection, we'll connect later
					    unit._lbbConnection.disconnect();
					    Misc.sleep(4000);
					    unit._lbbConnection = null;
					    if (lbbworker != null)
					    {
						lbbworker.interrupt();
						lbbworker = null;
					    }
					}

					updateGUIDisplay(jScrollPane1);
				    }
				}
			    }
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
		    }
		}


		if (Q8BTestUnit.count() <= 0)
		    statusMsg("Discovery completed - No units found");
		else
		{
		    statusMsg("Discovery completed");
		    _allLBBButton.setEnabled(true);
		    _allCOMButton.setEnabled(true);
		    _startButton.setEnabled(true);
		    GUI.info("" + Q8BTestUnit.count() + " units discovered");
		}

		_done = true;
	    }
    	}
	    
    }

    /*
     * This thread looks for the COM port connected to a unit's LBB
     */
    class ComTestWorker extends Thread
    {
	int _uix;
	boolean _done;

	ComTestWorker(int uix)
	{
	    _done = false;
	    _uix = uix;
	    _comFindState = 0;
	}

	public void interrupt()
	{
	    if (!_done)
	    {
		_done = true;
		super.interrupt();
	    }
	}

	void countdown(String txt, int secs)
	{
	    StringBuffer sb;
	    int s;

	    for (s=secs; s>0; s -=2)
	    {
		sb = new StringBuffer();
		sb.append(txt);
		sb.append(" ");
		sb.append(s);
		sb.append("s");
		((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._currentTestLabel.setText(sb.toString());
		Misc.sleep(2000);
	    }
	}

	public void run()
	{
	    int secs = 5;
	    String comport = null;
	    String cp;
	    Vector noncom = new Vector();
	    StringTokenizer st;
	    String sn;
	    CommandWorkerThread cmdworker;
	    DataConnection lbb;
	    Parameters par;
	    String p1;

	    // Ports which are never connected to an LBB
	    if (_cfg.getValue("NonComList") != null)
	    {
		st = new StringTokenizer(_cfg.getValue("NonComList"), ",; ");
		while (st.hasMoreTokens())
		    noncom.add(st.nextToken());
	    }

	    sn = Q8BTestUnit.getSN(_uix);
	    cmdworker = new CommandWorkerThread(_uix, sn, "SENSPWR_AON_BOFF");
	    if (cmdworker.runWSCommand("SENSPWR_AON_BOFF"))
	    {
		countdown(sn+" Pwr A", secs);
		for (int i=0; i<_commPortList.size(); i++)
		{
		    cp = (String)_commPortList.get(i);
		    for (int k=0; k<noncom.size(); k++)
		    {
			if (cp.equalsIgnoreCase((String)noncom.get(k)))
			{
			    cp = null;
			    break;
			}
		    }
		    if (cp != null)
		    {
			((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._errorCount = 0;
			Q8BTestUnit.updateErrorCountLabel(_uix);
			((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._lbbCommPort = cp;
			((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._currentTestLabel.setText(cp);
			updateGUIDisplay(jScrollPane1);

			lbb = Q8BTestUnit.getLBBSocket(_uix);
			if (lbb != null && lbb.isConnected())
			    lbb.disconnect();
			Q8BTestUnit.setLBBSocket(_uix, null);

			System.out.println("Trying "+cp);
			par = cmdworker.runLBBRequestQuick("BITSIN");
			if (par != null)
			{
			    p1 = par.getValue("P1");
			    if (p1 != null)
			    {
				// AON must be on and BON off on the matching port
				if (p1.charAt(6) != '1')
				    System.out.println("* SENSORPWR: AON is not on for A");
				else if (p1.charAt(5) == '0')
				{
				    _commPortList.remove(cp);
				    comport = cp;
				    break;
				}
				else
				    System.out.println("* SENSORPWR: BON is not off for A");
			    }
			}
		    }
		}
		((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._currentTestLabel.setText("");

		if (!cmdworker.runWSCommand("SENSPWR_ON"))
		{
		    GUI.error("Can't turn on sensor power for unit "+sn);
		    _comFindState = -1;
		}
		if (cmdworker != null)
		    cmdworker.interrupt();
		cmdworker = null;

		((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._errorCount = 0;
		Q8BTestUnit.updateErrorCountLabel(_uix);

		if (comport == null)
		{
		    GUI.error("No COM port match for unit "+sn);
		    _comFindState = -1;
		    ((Q8BTestUnit)Q8BTestUnit._units.get(_uix))._lbbCommPort = "";
		    updateGUIDisplay(jScrollPane1);
		}
		else
		    _comFindState = 1;
	    }
	    else
	    {
		GUI.error("Can't set BOFF for unit "+sn);
		_comFindState = -1;
	    }
	    _done = true;
	}
    }

    /*
     * Reads the unit header with plink
     */
    private class PlinkWorker extends Thread
    {
	String _addr;

	PlinkWorker(String addr)
	{
	    _addr = addr;
	    q8InfoResults = null;
	}

	public void run()
	{
	    try
	    {
		q8InfoResults = SystemCall.runWithStdIO("plink -no-antispoof -ssh root@"+_addr+" -pw PASSWORD \"q8bepromutil -readhdr\"", null, null);
	    }
	    catch (Exception e)
	    {
		System.out.println("Failed plink: "+e.toString());
	    }
	}
    }

    class SymWindow extends WindowAdapter
    {
	public void windowClosing(WindowEvent event)
	{
	    if (event.getSource() == Q8TestFrame.this)
		TesterFrame_windowClosing(event);
	}
    }
    
}
