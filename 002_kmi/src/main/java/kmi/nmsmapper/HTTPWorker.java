package kmi.nmsmapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.altus.GenericEvent;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class HTTPWorker extends Thread
{
	boolean _isRunning = false;
	private ServerSocket _serverSocket = null;
	private String _localHost = null;
	private int _hits = 0; // hit count
	private int _tcpPort = 80;
	private String _contactLink = "www.vendor.example";
	private Frame1 _frm = null; // need reference to parent to access GUI window
	private int _refreshRate = 60; // field used to issue different refresh rates for one-time request

	/**
	 * Thread - HTTPWorker constructor.
	 */
	public HTTPWorker(String sThreadName, Frame1 frm) throws Exception
	{
		super(sThreadName);

		_evtQueue = new Vector(); // prepare the waiting event file list

		_frm = frm;

		// get my IP address - the must be an easier way to get this?
		_localHost = Misc.getMyOutsideIPAddress("127.0.0.1");

		// open the listen socket (now)
		_serverSocket = new ServerSocket(_tcpPort, 10);
	}

	/**
	 * Thread - run
	 */
	public void run()
	{
		_isRunning = true;

		while (_isRunning)
		{
			// waitForConnection() connects new sockets and returns only when a connection is ready
			DataConnection dataCon = waitForConnection();
			// 1st possible exit point, also note - shutdown cleans up this data connection
			if (dataCon == null)
				return;
			new TxWorker(this, getName(), dataCon).start();
			Misc.sleep(100L); // yield processor to other threads
		}
	}

	/**
	 * Thread - endThread
	 */
	public void endThread()
	{
		_isRunning = false;
		try {_serverSocket.close();} catch (IOException e) {}
	}

	/**
	 * Thread - waitForConnection
	 *          NOTE - returns only when valid connection is accepted
	 */
	private DataConnection waitForConnection()
	{
		DataConnection dataCon = null;

		// socket infinite loop waiting for data connection
		while (_isRunning)
		{
			try
			{
				// instantiate local variable "datacon" to input socket
				dataCon = new SimpleSocket(_serverSocket);
				dataCon.connect();

				// 2nd possible exit point, also note - shutdown cleans up this data connection
				if (!_isRunning)
				{
					dataCon.disconnect(); // close connection if shutdown started
					dataCon = null;
				}
				break;
			}
			catch (Exception e)
			{
				// make sure socket gets closed under all errors
				if (dataCon != null)
				{
					dataCon.disconnect();
					dataCon = null;
				}

				UserMsg.error(getName() + " (Rx) " + e.getMessage());
				Misc.sleep(1000L);
			}
		}

		return dataCon;
	}

	/**
	 * Thread - txHTMLPage.
	 *         Send out an HTML page back to the client (browser).
	 */
	private void txHTMLPage(DataConnection dataCon, String sPage)
	{
		// required date goo needed by HTTP protocol
		DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String sLastModified = dateFormat.format(new Date(System.currentTimeMillis() - 60000L));
		String sDate = dateFormat.format(new Date());

		// transmit page
		byte[] ayPage = sPage.getBytes();
		String sHead =	"HTTP/1.1 200 OK\r\n" + // indicate happy data follows
						"Server: KMI SMARTS HTTPServ\r\n" +
						"Allow: GET\r\n" + // indicate ok to use GET commands
						"Date: " + sDate + "\r\n" + // include current date
						"Last-Modified: " + sLastModified + "\r\n" + // include last modified date
						"Content-Length: " + ayPage.length + "\r\n" + // number of bytes to follow
						"Content-Type: " + "text/html" + "\r\n" +  // send datatype of html
						"\r\n"; // blank line before data transmission

		try {
			// blast out http header, but don't flush socket b/c more data to follow
			dataCon.getOutputStream().write(sHead.getBytes());
			// transmit the page itself in bytes
			dataCon.getOutputStream().write(ayPage);
			// flush it since no more data to follow
			dataCon.getOutputStream().flush();
			Misc.sleep(500L);
		}
		catch (IOException e) {UserMsg.error(getName() + " " + e.getMessage());}
	}

	/**
	 * Thread - txHTMLBytes.
	 *         Send out bytes back to the client (browser).
	 */
	private void txHTMLBytes(DataConnection dataCon, byte[] ayPage, long modifiedTime, String extension)
	{
		// required date goo needed by HTTP protocol
		DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String sLastModified = dateFormat.format(new Date(modifiedTime));
		String sDate = dateFormat.format(new Date());

		// transmit bytes and const header
		PrintStream ps = new PrintStream(dataCon.getOutputStream());
		String sHead =	"HTTP/1.1 200 OK\r\n" + // indicate happy data follows
						"Server: KMI SMARTS HTTPServ\r\n" +
						"Date: " + sDate + "\r\n" + // include current date
						"Content-Length: " + ayPage.length + "\r\n" + // number of bytes to follow
						"Last-Modified: " + sLastModified + "\r\n" + // include last modified date
						"Content-Type: " + extension + "\r\n\r\n"; // send datatype and header terminator
		try {
			ps.write(sHead.getBytes());
			ps.write(ayPage);
			Misc.sleep(500L);
		}
		catch (IOException e) {UserMsg.error(getName() + " " + e.getMessage());}
	}

	/**
	 * Thread - getPageFromFile.
	 *         Load a specified file into ordinary text format HTML.
	 */
	private synchronized String getPageFromFile(File file, String sTitle)
	{
		// prepare initial part page for HTML page header - we also override client caching
		String sPage = 	"<HTML>\r\n"
						+ "<HEAD>\r\n"
						+ "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
						+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
						+ "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
						+ "<TITLE>" + sTitle + "</TITLE>\r\n"
						+ "</HEAD>\r\n"
						+ "<BODY><H2 align=\"center\">" + sTitle + "</H2>\r\n"
						+ "<PRE>\r\n";

		// HTML footer in page - closes page insertions
		String sPageFooter = "</PRE>\r\n"
							+ "</BODY>\r\n"
							+ "</HTML>\r\n";

		byte[] ayIncomingChunk = new byte[512]; // buffer for grabbing and advancing through imput file

		FileInputStream fis = null;
		try {
			if (file.exists()) // if file exists, then load in and insert into page
			{
				int readSize = 0;
				fis = new FileInputStream(file);

				while (true) // break is at - if (readSize == -1) ...
				{
					readSize = fis.read(ayIncomingChunk);

					if (readSize > 0) // don't create null string if read EOF
						if (readSize > 0)
							sPage += new String(ayIncomingChunk, 0, readSize);
					if (readSize == -1) // file read/transmit complete
						break;
				}
			}

			sPage += sPageFooter;
		}
		catch (IOException e) {UserMsg.error(getName() + " " + e.getMessage());}
		finally
		{
			try {if (fis != null) fis.close();} catch (Exception e) {}
		}

		return sPage;
	}

	/**
	 * Thread - getPageFromDirectory.
	 *         Create an html page containing a link to each file matching the prefix.
	 */
	private synchronized String getPageFromDirectory(String dirPath, String sPrefix, String sTitle)
	{
		// prepare initial part page for HTML page header - we also override client caching
		String sPage = 	"<HTML>\r\n"
						+ "<HEAD>\r\n"
						+ "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
						+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
						+ "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
						+ "<TITLE>" + sTitle + "</TITLE>\r\n"
						+ "</HEAD>\r\n"
						+ "<BODY><H2 align=\"center\">" + sTitle + "</H2>\r\n"
						+ "<PRE>\r\n";

		// HTML footer in page - closes page insertions
		String sPageFooter =	"</PRE>\r\n"
								+ "</BODY>\r\n"
								+ "</HTML>\r\n";

		// scan through the data directory and extract all directory entries that match filter

		File[] ayDirFiles = new File(dirPath).listFiles();
		if (ayDirFiles == null)
			ayDirFiles = new File[0];

		// need to determine the width (in display characters) of the longest file name that matched
		int longestFile = 0;

		for (int i = 0; i < ayDirFiles.length; i++)
		{
			// get a pointer to the base name of the file or directory
			String sName = ayDirFiles[i].getName();

			if (sName.toUpperCase().startsWith(sPrefix)) // is this the prefix we are scanning for?
			{
				if (sName.length() > longestFile) // compute longest string in the match list
					longestFile = sName.length();
			}
		}

		for (int i = 0; i < ayDirFiles.length; i++)
		{
			String sName = ayDirFiles[i].getName();

			if (sName.toUpperCase().startsWith(sPrefix)) // is this the prefix we are scanning for?
			{
				sPage += "<A HREF=\"http://" + _localHost + "/" + sName + "\">" + sName + "</A>&nbsp;&nbsp;";

				// align dates into neat columns
				int iNameLength = sName.length();
				while (iNameLength < (longestFile + 2))
				{
					sPage += " "; // add spaces to the file name to obtain alignment for date column
					iNameLength++;
				}

				// append on full date
				sPage += "" + new Date(ayDirFiles[i].lastModified());

				sPage += "\r\n"; // end of line for hypertext page
			}
		}

		// append page foot on to page listing - close out with <HTML>
		sPage += sPageFooter;

		return sPage;
	}

	/**
	 * Thread - getPageFromMapDirectory.
	 *         Create an html page containing a link to each configured map.
	 *         NOTE - uses globals defined in SetupDlg.
	 */
	private synchronized String getPageFromMapDirectory(String dirPath, String sTitle)
	{
		// prepare initial part page for HTML page header - we also override client caching
		String sPage = 	"<HTML>\r\n"
						+ "<HEAD>\r\n"
						+ "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
						+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
						+ "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
						+ "<TITLE>" + sTitle + "</TITLE>\r\n"
						+ "</HEAD>\r\n"
						+ "<BODY><H2 align=\"center\">" + sTitle + "</H2>\r\n"
						+ "<PRE>\r\n";

		// HTML footer in page - closes page insertions
		String sPageFooter =	"</PRE>\r\n"
								+ "</BODY>\r\n"
								+ "</HTML>\r\n";

		// find the longest map name for column alignment

		int iLongestEntry = 0;

		for (int iMapIdx = 0; iMapIdx < SetupDlg._mapCount; iMapIdx++)
		{
			String sMapName = SetupDlg.getMapName(iMapIdx);
			if (sMapName.length() > iLongestEntry)
				iLongestEntry = sMapName.length();
		}

		for (int iMapIdx = 0; iMapIdx < SetupDlg._mapCount; iMapIdx++)
		{
			String sMapName = SetupDlg.getMapName(iMapIdx);
			sPage += "<A HREF=\"http://" + _localHost + "/map" + iMapIdx + "\">" + sMapName + "</A>&nbsp;&nbsp;";

			// align map names into neat columns
			int iNameLength = sMapName.length();
			while (iNameLength < (iLongestEntry + 2))
			{
				sPage += " "; // add spaces to the file name to obtain alignment for date column
				iNameLength++;
			}

			sPage += SetupDlg.getMapDescription(iMapIdx);

			sPage += "\r\n"; // end of line for hypertext page
		}

		// append page foot on to page listing - close out with <HTML>
		sPage += sPageFooter;

		return sPage;
	}

	/**
	 * Thread - getPageFromEVTDirectory.
	 *         Create an html page containing a link to each event file found.
	 */
	private synchronized String getPageFromEVTDirectory(String dirPath, String sPrefix, String sTitle, int iLevel)
	{
		// prepare initial part page for HTML page header - we also override client caching
		// we only add headers on the first pass
		String sPage = "";

		if (iLevel == 0)
		{
			sPage =  "<HTML>\r\n"
					  + "<HEAD>\r\n"
					  + "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
					  + "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
					  + "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
					  + "<TITLE>" + sTitle + "</TITLE>\r\n"
					  + "</HEAD>\r\n"
					  + "<BODY><H2 align=\"center\">" + sTitle + "</H2>\r\n"
					  + "<PRE>\r\n";
		}

		// HTML footer in page - closes page insertions
		String sPageFooter =    "</PRE>\r\n"
			+ "</BODY>\r\n"
			+ "</HTML>\r\n";

		// scan through the data directory and extract all directory entries that match filter
		File[] ayDirFiles = new File(dirPath).listFiles();
		if (ayDirFiles == null)
			ayDirFiles = new File[0];

		// prepare local formatter for output file size
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);
		df.setGroupingUsed(false);
		String sSize = "";
		String sDateTag = "";

		for (int i = 0; i < ayDirFiles.length; i++)
		{
			// get a pointer to the base name of the file or directory
			String sName = ayDirFiles[i].getName();

			if (ayDirFiles[i].isDirectory()) // is this a directory to be left off the list
			{
				// leave a few directory names off output page
				if ((!sName.equalsIgnoreCase("ftdates") && (!sName.equalsIgnoreCase("status")))) // need to get rid of the folders
				{
					for (int iInset = 0; iInset < iLevel; iInset++) // inset before the event file
						sPage += " ";
					sPage += "[" + sName + "]\r\n";
					sPage += getPageFromEVTDirectory(dirPath + sName + "\\", sPrefix + sName + "\\", sTitle, iLevel+2);  // recursive call on folder
				}
			}
			else
			{
				int iInset = iLevel; // prepare for indentation for event file list

				if (sName.endsWith(".evt") || sName.endsWith(".txt"))
				{
					// default to the file time stamp for the time tagged on the line
					long ldFileTime = ayDirFiles[i].lastModified();

					for (int iInset2 = 0; iInset2 < iInset; iInset2++) // inset before the event file
						sPage += " ";
					sPage += "<A HREF=\"http://" + _localHost + "/" + _localHost + "/eventdata/" + sPrefix +
						sName + "\">" + sName + "</A>&nbsp;&nbsp;";

					// align dates into neat columns
					int iNameLength = iInset + sName.length();

					while (iNameLength < 30)
					{
						sPage += " "; // add spaces to the file name to obtain alignment for date column
						iNameLength++;
					}

					// get the source feed tag
					String sSrcFeed = "";

					// if txt file then no file time stamp or source feed is available
					if (sName.endsWith(".txt"))
					{
						sSrcFeed = "TXT";
					}
					else if (sName.endsWith(".evt"))
					{
						// grab source feed and UTC time for timestamp on the file in the list
						GenericEvent evt = new GenericEvent();

						try
						{
							if (evt.loadFromFile(dirPath + sName) == true) // event file loaded complete into structure
							{
								if ((evt.getStreamFlags() & 1) == 1) // FT stream file
									sSrcFeed = "FT";
								if ((evt.getStreamFlags() & 2) == 2) // SRT stream file
									sSrcFeed = "SRT";
								ldFileTime = evt.getTriggerTime();

								// offset time stamp by time zone UTC if needed
								if (SetupDlg._utcTime == false)
								{
									Calendar cal = Calendar.getInstance(); // get default time zone
									ldFileTime -= cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
								}
							}
						}
						catch (IOException e)
						{
							sSrcFeed = "ERR";
						}
						evt.cleanupBeforeExit();
					}

					// Put in source feed tag (or spaces if none)
					while (sSrcFeed.length() < 4)
						sSrcFeed = " " + sSrcFeed;

					sPage += sSrcFeed;
					iNameLength += sSrcFeed.length();

					sSize = df.format(ayDirFiles[i].length() / 1024.0);
					while (sSize.length() < 8)
						sSize = " " + sSize;
					sPage += sSize + "kb";
					iNameLength += sSize.length();

					sPage += "  ";

					// append full date
					sPage += "" + new Date(ldFileTime);

					sPage += "\r\n"; // end of line for hypertext page
				}
			}
		}

		// append page foot on to page listing- close out with <HTML>
		if (iLevel == 0)
			sPage += sPageFooter;

		return sPage;
	}

	/**
	 * Thread - getHomePage.
	 *         Build the data to send back to client browser for display in web-page format.
	 *         NOTE - creates a default page with no query string context
	 */
	private synchronized String getHomePage(String sClientHostName)
	{
		_hits++; // bump hit count

		// prepare initial part page with the current refresh rate
		String sPage = 	"<HTML>\r\n"
						+ "<HEAD>\r\n"
						+ "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n"
						+ "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
						+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
						+ "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
						+ "<META http-equiv=\"Refresh\" content=\"" + _refreshRate + "\">\r\n"
						+ "<TITLE>";

		// fixed page title
		sPage += "TITLE";

		sPage += "</TITLE>\r\n"
					+ "</HEAD>\r\n"
					+ "<BODY bgcolor=\"#E0E0E0\">\r\n";

		// customize page title from config file
		sPage += "<H2 align=\"center\"><font color=blue>" + SetupDlg.custTitle() + "</font></H2>\r\n";
		sPage += "<P align=\"center\"> It's " + new Date() + "</P>\r\n";

		// process the incoming event queue
		processIncomingFileQueue();

		// put up last update time if available
		File file;
		if (SetupDlg._heartbeatFile.length() > 0)
		{
			file = new File(SetupDlg._heartbeatFile);
			if ((file.lastModified() + (20 * 60 * 1000)) > System.currentTimeMillis()) // old if more than 20 min old
				sPage += "<P align=\"center\"> Last NMS Heartbeat: " +  new Date(file.lastModified()) + "</P>\r\n";
			else
				sPage += "<P align=\"center\"><font color=red> Last NMS Heartbeat: " +  new Date(file.lastModified()) +
																							"</font></P>\r\n";
		}

		if ((SetupDlg._logFileNeeded == true) || (SetupDlg._callFilesNeeded == true)
						|| (SetupDlg._statusFilesNeeded == true) || (SetupDlg._eventsNeeded == true))
		{
			sPage += "<P align=\"center\">";

			// nms runtime log file
			if (SetupDlg._logFileNeeded == true)
				sPage += "<A HREF=\"http://" + _localHost + "/nmslog\">" + "NMS Log" + "</A>&nbsp;&nbsp;";

			// list the call files
			if (SetupDlg._callFilesNeeded == true)
				sPage += "<A HREF=\"http://" + _localHost + "/callfiles\">" + "Call Files" + "</A>&nbsp;&nbsp;";

			// list the status files
			if (SetupDlg._statusFilesNeeded == true)
				sPage += "<A HREF=\"http://" + _localHost + "/statusfiles\">" + "Status Files" + "</A>&nbsp;&nbsp;";

			// list the event files
			if (SetupDlg._eventsNeeded == true)
				sPage += "<A HREF=\"http://" + _localHost + "/events\">" + "Event Data" + "</A>&nbsp;&nbsp;";

			sPage += "</P>\r\n";
		}

		sPage += "<HR>";

		// map selected for this client
		int selectedMap = 0;

		selectedMap = SetupDlg.getHostMap(sClientHostName, _frm);

		sPage += "\r\n<A HREF=\"http://" + _localHost + "\\" + SetupDlg.getMapName(selectedMap) + "\"><P align=\"center\">"
					+ "<IMG SRC= \"http:\\"
					+ _localHost + "\\" + SetupDlg.getFullMapName(selectedMap) + "\" ALT=\""
					+ SetupDlg.getMapDescription(selectedMap) + "\">"
					+ "</A></P>\r\n";

		sPage += "<P align=\"center\">" + SetupDlg.getMapDescription(selectedMap) + " - "; // map menu title

		// get the other maps link
		sPage += "<A HREF=\"http://" + _localHost + "/othermaps\">" + "Other Maps" + "</A>\r\n";

		sPage += "<P>\r\n";

		sPage += "<HR>\r\n";

		// fill contact information if present
		if (SetupDlg.custContact().length() > 0)
		{
			sPage += "<P align=\"center\">";
			sPage += "For information about this site, ";
			sPage += "<A HREF=\"http://" + SetupDlg.custContact() + "\">Contact" + "</A>";
			sPage += "</P>\r\n";
		}

		sPage += "<P align=\"center\">Software Copyright (c) <A HREF=\"http://www.vendor.example/\">Example Instruments</A>, 2000-2003.  All Rights Reserved.</P>\r\n";

		// display page hit count
		sPage += "<P align=\"center\">Page hit count: " + _hits + "</P>\r\n";

		// close out the page
		sPage += "</BODY>\r\n"
					+ "</HTML>\r\n";

		// set refresh rate for automatic page
		_refreshRate = 60;

		return sPage;
	}

	String fixSlashes(String sPath)
	{
		return sPath.replace('/', '\\');
	}

	/**
	 * Only allows plain path characters and no parent directory references.
	 */
	boolean securityCheckOK(String sPath)
	{
		// add some security for browse path
		if (sPath.indexOf("..") >= 0)
			return false;

		int iPathLen = sPath.length();
		for (int iIdx = 0; iIdx < iPathLen; iIdx++)
		{
			char cChar = sPath.charAt(iIdx);

			if ((cChar != '.') && (cChar != '_'))
				if ((cChar != '-') && (cChar != '\\'))
					if ((cChar != '/'))
						if ((cChar < 'a') || (cChar > 'z'))
							if ((cChar < 'A') || (cChar > 'Z'))
								if ((cChar < '0') || (cChar > '9'))
									return false;
		}

		return true;
	}

	/**
	 * Event file waiting to be plotted on the maps.
	 */
	private class evtQueueEntry
	{
		String _filename;
		double _peak = 0.0;
		long _triggerTime;
		double _latitude;
		double _longitude;
		int _age = 0; // new
		public static final int YOUNG = 0; // constants
		public static final int OLD = 1;

		/**
		 * Constructor
		 */
		public evtQueueEntry(String sPath)
		{
			boolean ok = true;

			StringBuffer sb = new StringBuffer();

			_filename = sPath;

			// get the source feed tag and time
			GenericEvent evt = new GenericEvent();

			try
			{
				if (evt.loadFromFile(sPath) == true) // event file loaded complete into structure
				{
					if ((evt.getStreamFlags() & 1) == 1) // FT stream file
					{
						evt.cleanupBeforeExit();
						return;
					}
					if ((evt.getStreamFlags() & 2) == 2) // SRT stream file
					{
						evt.cleanupBeforeExit();
						return;
					}
				}
			}
			catch (IOException e)
			{
				return;
			}

			_triggerTime = evt.getTriggerTime();

			// need to shift event time into local time if flag says to
			if (SetupDlg._utcTime == false)
			{
				Calendar cal = Calendar.getInstance(); // get default time zone
				_triggerTime -= (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
			}

			_latitude = evt.getLatitude();
			_longitude = evt.getLongitude();
			_age = YOUNG; // assumed

			// compute the peak instrument displacement
			_peak = 0.0;

			try
			{
				if (evt.readTimeSeriesFromFile(sPath, sb) == true)
				{
					int scanCount = evt.getScanCount();
					int channelCount = evt.getUsedChannels();

					for (int c = 0; c < channelCount; c++)
					{
						double max = (-1.0) * evt.getFullScale(c);
						double min = evt.getFullScale(c);

						for (int s = 0; s < scanCount; s++)
						{
							double data = evt.getEvtData(c, s);
							if (data > max)
								max = data;
							if (data < min)
								min = data;
						}

						// convert peak to peak counts to half the range scaled by sensitivity
						double sensitivityCPG = evt.getSensitivity(c); // channel sensitivity
						if (sensitivityCPG == 0.0)
							sensitivityCPG = 1.25; // default when no sensitivity is given

						double peak = ((max - min) / (sensitivityCPG * 1000.0)) / 2.0;

						if (_peak < peak)
							_peak = peak;
					}
				}
				else
				{ // couldn't read file - entry is not queued
					ok = false;
				}
			}
			catch (IOException e)
			{
				ok = false;
			}

			evt.cleanupBeforeExit();

			if (ok)
			{
				_frm.addToGUI("New event file: " + sPath);
				_evtQueue.add(this);
			}
		}
	}

	static Vector _evtQueue = null; // events waiting to be plotted on the maps

	/**
	 * processIncomingFileQueue - process list of new files, update _evtQueue and map buffer
	 */
	void processIncomingFileQueue()
	{
		boolean changesMade = false;

		if (SetupDlg._fileCopyQueue.length() == 0) // no incoming event file list configured
			return;

		if ((new File(SetupDlg._fileCopyQueue)).exists()) // list file exists, transfer to local copy
			{
				boolean bError = false;

				// rename the incoming file queue
				String bufferFileName = "localQ.q";
				int iSlash = SetupDlg._fileCopyQueue.lastIndexOf("\\");
				if (iSlash >= 0)
					bufferFileName = SetupDlg._fileCopyQueue.substring(0, iSlash + 1) + "localQ.q";
				File flBufferFile = new File(bufferFileName);

				if (((new File(SetupDlg._fileCopyQueue)).renameTo(flBufferFile))) // renamed and transferred OK
				{
					BufferedReader buf = null;

					try {
						buf = new BufferedReader(new FileReader(flBufferFile));
					} catch (IOException e) {
						bError = true;
					}

					if (!bError)
					{
						String line = null;

						while (true)
						{
							try {
								line = buf.readLine();
							}
							catch (IOException e)
							{
								bError = true;
								break;
							}

							if (line == null)
								break;

							line = line.trim();
							if (line.length() > 0) // only process indexing if line is data
							{
								if (line.toUpperCase().endsWith(".EVT")) // only handle evt files
								{
									evtQueueEntry entry = new evtQueueEntry(line);
									changesMade = true;
								}
							}
						}

						if (!bError)
						{
							try {
								buf.close();
								flBufferFile.delete(); // make room for incoming data row
							} catch (IOException e) {}
						}
					}
				}
			}

		// remove old files and change young
		if (scanQueueEntries()) // true means need to update maps
			changesMade = true;

		// we make a call to rebuild the array into graphic buffers for the maps
		if (SetupDlg._mapUpdateForced == true)
			changesMade = true;
		SetupDlg._mapUpdateForced = false;

		if (changesMade)
		{
			long localTimeMilliSeconds = System.currentTimeMillis();
			if (SetupDlg._utcTime == false) // need to shift event time into UTC or local based on flag
			{
				Calendar cal = Calendar.getInstance(); // get default time zone
				localTimeMilliSeconds += (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
			}

			for (int mapIdx = 0; mapIdx < SetupDlg._mapCount; mapIdx++)
			{
				int iMapWidth;
				int iMapHeight;
				byte ayMapHeaderBytes[] = null;
				byte ayMapInfoBytes[] = null;
				byte ayMapColorTable[] = null;
				byte ayMapDataBytes[] = null;
				int bits_per_pixel = 0;
				int paletteOffset = 0;
				int BLACK_INDEX = -1;
				int WHITE_INDEX = -2;
				double rw = 0;
				double bitCount = 0;
				double rrw = 0;
				double rowOffset = 0;
				int bufferIndex = 0;
				int index = 0;
				boolean bError = false;

				String sFullMapName = SetupDlg._mapDirectory + SetupDlg.getMapName(mapIdx) + ".bmp";
				String sLocalMapName = SetupDlg._mapDirectory + "local\\" + SetupDlg.getMapName(mapIdx) + ".bmp";

				File flMapFile = new File(sFullMapName);

				int dummy;
				FileInputStream reader = null;

				try {
					// get the map name and read into a disk buffer
					ayMapHeaderBytes = new byte[14];
					ayMapInfoBytes = new byte[40];

					reader = new FileInputStream(flMapFile);

					reader.read(ayMapHeaderBytes);

					// get information from the header info
					int bitmapSize = ByteUtil.swapInt(ByteUtil.toInt(ayMapHeaderBytes, 2, 4)); // get the file's overall allocation
					paletteOffset = ByteUtil.swapInt(ByteUtil.toInt(ayMapHeaderBytes, 10, 4)); // offset to the bitmap data

					reader.read(ayMapInfoBytes);

					iMapWidth = ByteUtil.swapInt(ByteUtil.toInt(ayMapInfoBytes, 4, 4)); // extract the width and height
					iMapHeight = ByteUtil.swapInt(ByteUtil.toInt(ayMapInfoBytes, 8, 4)); // extract the width and height
					bits_per_pixel = ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt(ayMapInfoBytes, 14, 2));

					switch (bits_per_pixel)
					{
						case 1:
						case 4:
						case 8:
						{
							// get the colors red and yellow in the color table
							ayMapColorTable = new byte[paletteOffset - 54];
							reader.read(ayMapColorTable);

							for (int Index = 0; Index < (paletteOffset - 54); Index = Index + 4)
							{
								dummy = ByteUtil.toInt(ayMapColorTable, Index, 1);
								int Green = ByteUtil.toInt(ayMapColorTable, Index + 1, 1);
								int Red = ByteUtil.toInt(ayMapColorTable, Index + 2, 1);

								if (bits_per_pixel == 1)
								{
									if ((Red == 0) && (Green == 0) && (dummy == 0))
										BLACK_INDEX = WHITE_INDEX = (Index / 4);
								}
								else
								{
									if ((Red == 255) && (Green == 0) && (dummy == 0))
										BLACK_INDEX = (Index / 4);
									if ((Red == 255) && (Green == 255) && (dummy == 0))
										WHITE_INDEX = (Index / 4);
								}
							}
						}
					}

					// get the bytes underlying the bitmap image
					ayMapDataBytes = new byte[bitmapSize - paletteOffset];
					reader.read(ayMapDataBytes);

				} catch (IOException e) {continue;}
				finally {try {if (reader != null) reader.close();} catch (IOException e) {}}
				// we have the event attributes in the array prepare the bitmap bOutData from the attributes

				for (int i = 0; i < _evtQueue.size(); i++)
				{
					int colorIndex = 0;
					evtQueueEntry entry = (evtQueueEntry) _evtQueue.get(i);

					if (entry._age == evtQueueEntry.YOUNG)
						colorIndex = BLACK_INDEX; // build up black colored end
					else
						colorIndex = WHITE_INDEX;

					double CIRCLE_RADIUS = 0.0;

					CIRCLE_RADIUS = SetupDlg.eventSizeFactor() * entry._peak;  // peak scaled by the user size factor

					// plot a circle on the map by adding / removing bits - let's determine fit of circle to the map first
					double dMinLatitude = SetupDlg.getMapLatitudeMinus(mapIdx);
					double dMaxLatitude = SetupDlg.getMapLatitudePlus(mapIdx);
					double mapLatitudeMagnitude = Math.abs(dMaxLatitude - dMinLatitude);
					double dMapMinLongitude = SetupDlg.getMapLongitudeMinus(mapIdx);
					double dMapMaxLongitude = SetupDlg.getMapLongitudePlus(mapIdx);
					double mapLongitudeMagnitude = Math.abs(dMapMaxLongitude - dMapMinLongitude);
					double dMapXPixelsPerDegree = iMapWidth / mapLongitudeMagnitude;
					double dMapYPixelsPerDegree = iMapHeight / mapLatitudeMagnitude;

					// circle measured in pixels on the bmp map from the radius measured in degrees
					double pix_circle_radius_x = CIRCLE_RADIUS * dMapXPixelsPerDegree;
					double pix_circle_radius_y = CIRCLE_RADIUS * dMapYPixelsPerDegree;
					double pix_circle_radius = 0.0;

					if (pix_circle_radius_y > pix_circle_radius_x)
						pix_circle_radius = pix_circle_radius_x;
					else
						pix_circle_radius = pix_circle_radius_y;

					if (pix_circle_radius < 4)
						pix_circle_radius = 4.0;

					// convert the bounds for the test
					dMapMinLongitude = dMapMinLongitude * dMapXPixelsPerDegree;
					dMapMaxLongitude = dMapMaxLongitude * dMapXPixelsPerDegree;
					dMinLatitude = dMinLatitude * dMapYPixelsPerDegree;
					dMaxLatitude = dMaxLatitude * dMapYPixelsPerDegree;
					double dEventPixelLongitude = entry._longitude * dMapXPixelsPerDegree;
					double dEventPixelLatitude = entry._latitude * dMapYPixelsPerDegree;

					boolean fits_x = false;
					boolean fits_y = false;

					// compute the circle verticies
					if ((dEventPixelLongitude >= dMapMinLongitude) && (dEventPixelLongitude <= dMapMaxLongitude))
					{
						fits_x = true;
					}
					else // not inside the center column
					{
						if (dEventPixelLongitude < dMapMinLongitude) // outside on left edge
						{
							if ((dEventPixelLongitude + pix_circle_radius) > dMapMinLongitude)
								fits_x = true; // true if left edge intersects map
						}
						if (dEventPixelLongitude > dMapMaxLongitude) // outside on right edge
						{
							if ((dEventPixelLongitude - pix_circle_radius) < dMapMaxLongitude)
								fits_x = true; // true if right edge intersects map
						}
					}

					if ((dEventPixelLatitude >= dMinLatitude) && (dEventPixelLatitude <= dMaxLatitude))
					{
						fits_y = true;
					}
					else // not inside the center row
					{
						if (dEventPixelLatitude < dMinLatitude) // outside on bottom edge
						{
							if ((dEventPixelLatitude + pix_circle_radius) > dMinLatitude)
								fits_y = true; // true if bottom edge intersects map
						}
						if (dEventPixelLatitude > dMaxLatitude) // outside on top edge
						{
							if ((dEventPixelLatitude - pix_circle_radius) < dMaxLatitude)
								fits_y = true; // true if top edge intersects map
						}
					}

					if ((fits_x) && (fits_y)) // event circle exists in the map bmp area - try to draw it
					{
						// first we find out the size of the map row in bytes
						switch (bits_per_pixel)
						{
						case 1:
							bitCount = (double) iMapWidth; // /8
							bitCount = bitCount / 8.0;
							break;
						case 4:
							bitCount = (double) iMapWidth; // /2
							bitCount = bitCount / 2.0;
							break;
						case 8:
							bitCount = (double) iMapWidth; // 1 byte for index
							break;
						case 24:
							bitCount = iMapWidth * 3; // be safe, 3 bytes for RGB
							break;
						}
						rw = (double) (((int) (Math.ceil(bitCount) + 3.0) / 4) * 4); // this gives the number of bytes actually used by a row

						// draw a circle into the map by scanning in integer steps along the circumference of the circle
						double inc = iMapWidth;

						if (inc < iMapHeight)
							inc = iMapHeight;

						double angle_in_radians = 360.0 / inc * Math.PI / 180.0;
						double plot_x, plot_y;
						double CircleToPlot = pix_circle_radius;

						for (double angle = 0.0; angle < 2.0 * Math.PI; angle += angle_in_radians)
						{
							plot_x = Math.sin(angle) * CircleToPlot;  // these are in pixels
							plot_y = Math.cos(angle) * CircleToPlot;  // these are in pixels
							int ix = (int) (plot_x + dEventPixelLongitude);
							int iy = (int) (plot_y + dEventPixelLatitude);
							int okFlag = 0;

							if ((ix >= dMapMinLongitude) && (ix <= dMapMaxLongitude)) // need to handle pixel longitude offset
							{
								if ((iy >= dMinLatitude) && (iy <= dMaxLatitude)) // range ok
								{
									ix = ix - (int) dMapMinLongitude; // shift window view from lon/lat to bitmap dimensions

									iy = iy - (int) dMinLatitude; // shift window view from lon/lat to bitmap dimensions

									switch (bits_per_pixel)
									{
									case 1: // handle single bit color mode (add white or back)

										bufferIndex = (iy * (int) rw) + (ix / 8);

										if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
										{
											// that gives the byte location, which bit is represented dby this X value
											int m = ix % 8;
											int n = 8 - m;
											int tmp = 1 << (n - 1);
											int invtmp = 0xff ^ tmp; // now have the inverse
											if (colorIndex == 0) // zero is black - case for 1 bit color mashes
												ayMapDataBytes[bufferIndex] &= (byte) invtmp;
											else
												ayMapDataBytes[bufferIndex] |= (byte) tmp;
											okFlag = 1;
										}
										break;

									case 4: // handle 2^4 color mode c = (0-15)

										bufferIndex = (iy * (int) rw) + (ix / 2);

										if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
										{
											if (((ix & 1) == 0)) // even byte in b4 case
												ayMapDataBytes[bufferIndex] = (byte) ((colorIndex << 4) + (ayMapDataBytes[bufferIndex] & 0x0f));
											else // odd byte in b4 case - set low bits
												ayMapDataBytes[bufferIndex] = (byte) ((ayMapDataBytes[bufferIndex] & 0xf0) + colorIndex);
											okFlag = 1;
										}
										break;

									case 8: // handle 2^8 color mode

										bufferIndex = (iy * (int) rw) + ix;

										if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
										{
											ayMapDataBytes[bufferIndex] = (byte) colorIndex;
											okFlag = 1;
										}
										break;

									case 24: // handle 2^24 color mode

										bufferIndex = (iy * (int) rw) + (ix * 3);

										if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
										{
											switch (colorIndex)
											{
											case -2:
												// bmp file has BGR ordering
												ayMapDataBytes[bufferIndex] = 0; // B intensity
												ayMapDataBytes[bufferIndex + 1] = (byte) 0xff; // G intensity
												ayMapDataBytes[bufferIndex + 2] = (byte) 0xff; // R intensity
												okFlag = 1;
												break;
											case -1:
												// bmp file has BGR ordering
												ayMapDataBytes[bufferIndex] = 0; // B intensity
												ayMapDataBytes[bufferIndex + 1] = 0; // G intensity
												ayMapDataBytes[bufferIndex + 2] = (byte) 0xff; // R intensity
												okFlag = 1;
												break;
											}
										}
										break;

									default:
										break;
									}
								}
							}
						}

						// render the circle into a thicker line, substitute circle radius for radius - 1
						if (pix_circle_radius > 1.0)
						{
							CircleToPlot = CircleToPlot - 1.0;

							for (double angle = 0.0; angle < 2.0 * Math.PI; angle += angle_in_radians)
							{
								plot_x = Math.sin(angle) * CircleToPlot;  // these are in pixels
								plot_y = Math.cos(angle) * CircleToPlot;  // these are in pixels
								int ix = (int) (plot_x + dEventPixelLongitude);
								int iy = (int) (plot_y + dEventPixelLatitude);
								int okFlag = 0;

								if ((ix >= dMapMinLongitude) && (ix <= dMapMaxLongitude)) // need to handle pixel longitude offset
								{
									if ((iy >= dMinLatitude) && (iy <= dMaxLatitude)) // range ok
									{
										ix = ix - (int) dMapMinLongitude; // shift window view from lon/lat to bitmap dimensions

										iy = iy - (int) dMinLatitude; // shift window view from lon/lat to bitmap dimensions

										switch (bits_per_pixel)
										{
										case 1: // handle single bit color mode (add white or back)

											bufferIndex = (iy * (int) rw) + (ix / 8);

											if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
											{
												// that gives the byte location
												// now need to know which bit to make a one at x = ix % 8
												int m = ix % 8;
												int n = 8 - m;
												int tmp = 1 << (n - 1);
												int invtmp = 0xff ^ tmp; // now have the inverse
												if (colorIndex == 0) // zero is black - case for 1 bit color mashes
													ayMapDataBytes[bufferIndex] &= (byte) invtmp;
												else
													ayMapDataBytes[bufferIndex] |= (byte) tmp;
												okFlag = 1;
											}
											break;

										case 4: // handle 2^4 color mode c = (0-15)

											bufferIndex = (iy * (int) rw) + (ix / 2);

											if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
											{
												if (((ix & 1) == 0)) // even byte in b4 case
													ayMapDataBytes[bufferIndex] = (byte) ((colorIndex << 4) + (ayMapDataBytes[bufferIndex] & 0x0f));
												else // odd byte in b4 case
													ayMapDataBytes[bufferIndex] = (byte) ((ayMapDataBytes[bufferIndex] & 0xf0) + colorIndex);
												okFlag = 1;
											}
											break;

										case 8: // handle 2^8 color mode

											bufferIndex = (iy * (int) rw) + ix;

											if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
											{
												ayMapDataBytes[bufferIndex] = (byte) colorIndex;
												okFlag = 1;
											}
											break;

										case 24: // handle 2^24 color mode

											bufferIndex = (iy * (int) rw) + (ix * 3);

											if ((bufferIndex >= 0) && (bufferIndex < ayMapDataBytes.length))
											{
												switch (colorIndex)
												{
												case -2:
													ayMapDataBytes[bufferIndex] = 0; // B intensity
													ayMapDataBytes[bufferIndex + 1] = (byte) 0xff; // G intensity
													ayMapDataBytes[bufferIndex + 2] = (byte) 0xff; // R intensity
													okFlag = 1;
													break;
												case -1:
													ayMapDataBytes[bufferIndex] = 0; // B intensity
													ayMapDataBytes[bufferIndex + 1] = 0; // G intensity
													ayMapDataBytes[bufferIndex + 2] = (byte) 0xff; // R intensity
													okFlag = 1;
													break;
												}
											}
											break;

										default:
											break;
										}
									}
								}
							}
						}
					}
				}

				// map bmp is complete in memory, write it to a local map version for browser
				File flTempMap = new File(sLocalMapName);

				FileOutputStream wr = null;

				try {
					wr = new FileOutputStream(flTempMap);

					wr.write(ayMapHeaderBytes);
					wr.write(ayMapInfoBytes);
					if (ayMapColorTable != null)
						wr.write(ayMapColorTable);
					wr.write(ayMapDataBytes);

					wr.close();
				} catch (IOException e) {bError = true;}
			}
		}
	}

	/**
	 * scanQueueEntries
	 */
	boolean scanQueueEntries()
	{
		boolean changesMade = false; // default to no change for return status
		long localTimeMilliSeconds = System.currentTimeMillis();

		// convert event age parameters from hours to milliseconds
		long old_age = (long) (SetupDlg.eventOldAge() * (60 * 60 * 1000)); // multiply by milliseconds per hour
		long young_age = (long) (SetupDlg.eventYoungAge() * (60 * 60 * 1000)); // multiply by milliseconds per hour

		boolean bRestart = true;

		while (bRestart)
		{
			bRestart = false;

			// remove old files and change young
			for (int i = 0; i < _evtQueue.size(); i++)
			{
				evtQueueEntry entry = (evtQueueEntry) _evtQueue.get(i);

				// discard files older than old age
				if ((localTimeMilliSeconds - entry._triggerTime) > old_age) // older than old age
				{
					_evtQueue.removeElementAt(i);
					changesMade = true;
					bRestart = true; // exit loop and rescan
					break;
				}

				if ((localTimeMilliSeconds - entry._triggerTime) > young_age) // older than yound age
				{
					if (entry._age == evtQueueEntry.YOUNG) // is this a young file?
					{
						entry._age = evtQueueEntry.OLD;
						_evtQueue.set(i, entry);
						changesMade = true;
					}
				}
			}
		}

		return changesMade;
	}

	/**
	 * Thread - TxWorker.
	 *         Serves one HTTP request on an accepted connection, then closes it.
	 */
	private static class TxWorker extends Thread
	{
		private String _clientHost = null;
		private DataConnection _dataCon = null;
		private final HTTPWorker _parent;

		public TxWorker(HTTPWorker parent, String sThreadName, DataConnection dataCon)
		{
			super(sThreadName);
			_parent = parent;
			_dataCon = dataCon;
		}

		public void run()
		{
			// first token of the connection description is the client host
			_clientHost = new StringTokenizer(_dataCon.toString()).nextToken();
			UserMsg.log(getName() + " HTTP request from: " + _dataCon.toString());

			byte[] ayRequest = new byte[256];

			try
			{
				if (_dataCon.getInputStream().read(ayRequest) != -1)
				{
					String sMethod = new String(ayRequest, 0, 3);
					String sRequest = new String(ayRequest);
					StringTokenizer st = new StringTokenizer(sRequest);

					if (sMethod.equalsIgnoreCase("GET"))
					{
						st.nextToken(); // skip the method
						if (st.hasMoreTokens())
						{
							String sUrl = st.nextToken();

							// direct file request addressed to this host
							if (sUrl.indexOf(_parent._localHost) >= 0)
							{
								boolean bEventData = false;
								int iIdx = sUrl.indexOf("/eventdata/");
								if (iIdx >= 0)
								{
									bEventData = true;
									iIdx += 10;
								}
								else
								{
									iIdx = sUrl.lastIndexOf('\\');
									if (iIdx < 0)
										iIdx = sUrl.lastIndexOf('/');
								}

								if (iIdx > 0)
								{
									String sFileName;
									if (bEventData)
										sFileName = SetupDlg._dataDirectory + sUrl.substring(iIdx + 1);
									else
										sFileName = sUrl.substring(iIdx + 1);

									if (sFileName.indexOf(".bmp") > 0) // maps are served from the local copies
										sFileName = "local\\" + sFileName;

									File file = new File(sFileName);
									String sRelName = sUrl.substring(iIdx + 1);
									if (file.exists() && _parent.securityCheckOK(sRelName)
											&& !sRelName.startsWith("/") && !sRelName.startsWith("\\"))
									{
										byte[] ayFile = new byte[(int) file.length()];
										InputStream is = new FileInputStream(file);
										int iPos = 0;
										int iByte;
										while ((iByte = is.read()) != -1)
											ayFile[iPos++] = (byte) iByte;
										is.close();

										String sContentType = "application/octet-stream";
										if (sFileName.indexOf(".gif") > 0)
											sContentType = "image/gif";
										if (sFileName.indexOf(".bmp") > 0)
											sContentType = "image/bmp";
										if (sFileName.indexOf(".txt") > 0)
											sContentType = "text/plain";

										if (bEventData)
											_parent._frm.addToGUI("Sending " + sUrl.substring(iIdx + 1) + " to " + _clientHost);

										_parent.txHTMLBytes(_dataCon, ayFile, file.lastModified(), sContentType);
										return;
									}
								}
							}
						}

						// otherwise answer with a generated page
						String sRequest2 = new String(ayRequest, 0, 256);
						StringTokenizer st2 = new StringTokenizer(sRequest2);
						String sPage = null;
						st2.nextToken(); // skip the method
						if (st2.hasMoreTokens())
						{
							String sPath = st2.nextToken();
							if (sPath.equals("/nmslog"))
							{
								sPage = _parent.getPageFromFile(new File(SetupDlg._nmsLogFile), "NMS Runtime Log");
							}
							else if (sPath.equals("/callfiles"))
							{
								sPage = _parent.getPageFromDirectory(SetupDlg._dataDirectory + "status", "CALL_", "NMS Call Files");
							}
							else if (sPath.equals("/statusfiles"))
							{
								sPage = _parent.getPageFromDirectory(SetupDlg._dataDirectory + "status", "STAT_", "Instrument Status Files");
							}
							else if (sPath.equals("/events"))
							{
								sPage = _parent.getPageFromEVTDirectory(SetupDlg._dataDirectory, "", "Event Data Files", 0);
							}
							else if (sPath.equals("/othermaps"))
							{
								sPage = _parent.getPageFromMapDirectory(SetupDlg._mapDirectory + "local", "Other Maps");
								_parent._refreshRate = 1; // refresh right away once a map is picked
							}
							else if (sPath.startsWith("/eventdata") && sPath.endsWith(".txt"))
							{
								if (_parent.securityCheckOK(sPath.substring(10)))
									sPage = _parent.getPageFromFile(new File(SetupDlg._dataDirectory + _parent.fixSlashes(sPath).substring(10)),
																	_parent.fixSlashes(sPath).substring(10));
							}
							else if (sPath.startsWith("/call_") && sPath.endsWith(".txt"))
							{
								if (_parent.securityCheckOK(sPath.substring(1)))
									sPage = _parent.getPageFromFile(new File(SetupDlg._dataDirectory + "status\\" + sPath.substring(1)),
																	"Call File - " + sPath.substring(1));
							}
							else if (sPath.startsWith("/stat_") && sPath.endsWith(".txt"))
							{
								if (_parent.securityCheckOK(sPath.substring(1)))
									sPage = _parent.getPageFromFile(new File(SetupDlg._dataDirectory + "status\\" + sPath.substring(1)),
																	"Status File - " + sPath.substring(1));
							}
							else if (sPath.startsWith("/map"))
							{
								int iMap = Misc.atoi(sPath.substring(4));
								if (iMap < SetupDlg._mapCount)
								{
									SetupDlg.setMapHost(_clientHost, iMap);
									sPage = _parent.getHomePage(_clientHost);
								}
							}
							else
							{
								sPage = _parent.getHomePage(_clientHost);
							}
						}
						else
						{
							sPage = _parent.getHomePage(_clientHost);
						}

						if (sPage == null)
							sPage = _parent.getHomePage(_clientHost);
						_parent.txHTMLPage(_dataCon, sPage);
						return;
					}

					UserMsg.warning(getName() + " Unknown HTTP request: " + sMethod);
				}
				return;
			}
			catch (IOException e)
			{
				UserMsg.error(getName() + " (Tx) " + e.getMessage());
				return;
			}
			finally
			{
				_dataCon.disconnect();
			}
		}
	}
}
