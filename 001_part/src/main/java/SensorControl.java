/*
 * Serves the sensor control page to users in the fullaccess role and forwards relay, control-line
 * and signal sequence settings to a host process on localhost port 9200, each as one
 * pipe-delimited command line. doGet opens the socket first and resolves the session's mobile flag
 * through TomcatGlobals. It then either sends a command built from form fields and answers with a
 * redirect page, or sends a page request, reads reply lines up to "##END##" and hands them to
 * TemplateLoader. Each path closes the writer, reader and socket before returning. Instance fields
 * are kept by the servlet across requests.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kmi.tools.Misc;

public class SensorControl extends HttpServlet
{
	/**
	 * A local Vector of the same name in doGet hides this field, so replies are gathered in a
	 * fresh vector on each request.
	 */
	Vector responseVec = new Vector();
	private String message;
	/**
	 * These station and product values live on the servlet instance, so a reply that lacks one of
	 * them leaves the value from an earlier request in place.
	 */
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Sensor Control";
	/**
	 * Inside doGet a local Socket also named client hides this flag, so the flag is set through
	 * this.client.
	 */
	boolean client = false;
	boolean fullAccess = false;

	/**
	 * Nothing is prepared here; each request opens its own host connection in doGet.
	 */
	public void init() throws ServletException
	{
	}

	public void doGet(HttpServletRequest request,
                     HttpServletResponse response)
                throws ServletException, IOException
	{

		HttpSession session = request.getSession();

		response.setContentType("text/html");

		// Use "request" to read incoming HTTP headers (e.g. cookies)
		// and HTML form data (e.g. data the user entered and
		// submitted)

		// Use "response" to specify the HTTP response status
		// code and headers (e.g. the content type, cookies).

		boolean connected = false;

		Socket client;
		PrintWriter myWriter;
		BufferedReader myReader;

		int loopcount = 0;

		PrintWriter out = response.getWriter();

		// Access the host and set up the streams.
		try
		{
			// The connection is made before any access check, so every path below has to close it.
			client = new Socket("localhost", 9200);

			myWriter = new PrintWriter(client.getOutputStream(), true);
			myReader = new BufferedReader(new InputStreamReader(client.getInputStream()));

			message = "connected to host...";
			connected = true;
		}
		catch(Exception e)
		{
			message = "Couldn't connect to host...";
			myWriter = null;
			myReader = null;
			client = null;
		}

		//check to see if proper execution passed to the writer...
		//if not do not proceed
		if(!(connected))
		{
			// No TomcatGlobals exists yet on this path, so the error page is written as literal
			// HTML.
			out.println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n<BODY>\n<H1>"+message+"</H1>\n</BODY></HTML>");
			if(myWriter != null)
				myWriter.close();
			if(myReader != null)
				myReader.close();
			if(client != null)
				client.close();
			return;
		}

		String requestPage;

		TomcatGlobals checkUser = new TomcatGlobals();
		checkUser.updateUser(session, request, response);

		boolean allowOut = false;
		String user = request.getRemoteUser();
		boolean mobileUser;
		// Key under which the mobile choice is stored: the remote user name followed by the
		// session id.
		String sessionID = user + session.getId();

		// mobile=true or mobile=false records the choice for later requests; any other value, or
		// no parameter, reuses the stored choice.
		if(request.getParameter("mobile") != null)
		{
			if(request.getParameter("mobile").equals("true"))
			{
				mobileUser = true;
				checkUser.setMobileUser(sessionID);
			}
			else if(request.getParameter("mobile").equals("false"))
			{
				mobileUser = false;
				checkUser.setNonMobileUser(sessionID);
			}
			else
				mobileUser = checkUser.isMobileUser(sessionID);
		}
		else
				mobileUser = checkUser.isMobileUser(sessionID);

		fullAccess = checkUser.getFullAcc();
		this.client = checkUser.getCli();

		requestPage = "SENSORCONTROL";
      	            	
      	Vector responseVec = new Vector();

      	// Users outside this role get no page; the host is sent "NONE" and the browser is
      	// redirected.
      	if(request.isUserInRole("fullaccess"))
		{
			String stationRequested = "";
			
			requestPage = "SENSORCONTROL";
			
			// A plain page view sends "SENSORCONTROL|station". If both selectedgroup and group are
			// present, both stations are appended in that order.
			if(request.getParameter("selectedgroup") != null)
			{
				stationRequested = commandField(request.getParameter("selectedgroup"));
				requestPage += "|"+stationRequested;  
			}
			
			if(request.getParameter("group") != null)
			{
				stationRequested = commandField(request.getParameter("group"));
				requestPage += "|"+stationRequested;
				
				// Any request that carries relaysubmit ends here after one line is sent to the
				// host, whatever the parameter's value.
				if(request.getParameter("relaysubmit") != null)
				{
					// relay submit
					if(request.getParameter("relaysubmit").equals("Submit"))
					{
						requestPage += "|RELAYSET";
						
						int intReadValue = 0;
						// The hidden field holds the relay byte last read. Each checkbox below
						// sets or clears its own bit, and an unchecked box, which the browser
						// omits, counts as off. For example, currentrelays=72 (bits 3 and 6) with
						// relay1 on, relay4 off and relay2 and relay3 absent gives 72, 72, 72,
						// then 72 & 0xBF = 8.
						int intSetValue = Misc.atoi(request.getParameter("currentrelays"));
						intReadValue = intSetValue;
						
						if(request.getParameter("relay1") != null)
						{
							// Each AND mask also clears every bit above bit 7, so only the low
							// byte survives a clear.
							if(request.getParameter("relay1").equals("on"))
								intReadValue = intReadValue | 0x08; // Bit 3
							else
								intReadValue = intReadValue & 0xF7;
						}
						else
							intReadValue = intReadValue & 0xF7;
						
						if(request.getParameter("relay2") != null)
						{
							if(request.getParameter("relay2").equals("on"))
								intReadValue = intReadValue | 0x10; // Bit 4
							else
								intReadValue = intReadValue & 0xEF;
						}
						else
							intReadValue = intReadValue & 0xEF;
						
						if(request.getParameter("relay3") != null)
						{
							if(request.getParameter("relay3").equals("on"))
								intReadValue = intReadValue | 0x20; // Bit 5
							else
								intReadValue = intReadValue & 0xDF;
						}
						else
							intReadValue = intReadValue & 0xDF;
						
						if(request.getParameter("relay4") != null)
						{
							if(request.getParameter("relay4").equals("on"))
								intReadValue = intReadValue | 0x40; // Bit 6
							else
								intReadValue = intReadValue & 0xBF;
						}
						else
							intReadValue = intReadValue & 0xBF;
							
							
						// At this point the command reads "SENSORCONTROL|station|RELAYSET|relays";
						// the control lines and the DAC value follow as two more fields.
						requestPage += "|" + intReadValue;
						
						intReadValue = 0;
						// Control lines use bits 0 to 3 of a separate value. For example,
						// currentcontrols=5 with ctrl1 and ctrl2 on and the others absent gives 5,
						// 7, 3, 3.
						intSetValue = Misc.atoi(request.getParameter("currentcontrols"));
						intReadValue = intSetValue;
						
						if(request.getParameter("ctrl1") != null)
						{
							if(request.getParameter("ctrl1").equals("on"))
								intReadValue = intReadValue | 0x01; // Bit 0
							else
								intReadValue = intReadValue & 0xFE;
						}
						else
							intReadValue = intReadValue & 0xFE;
						
						if(request.getParameter("ctrl2") != null)
						{
							if(request.getParameter("ctrl2").equals("on"))
								intReadValue = intReadValue | 0x02; // Bit 1
							else
								intReadValue = intReadValue & 0xFD;
						}
						else
							intReadValue = intReadValue & 0xFD;
							
						if(request.getParameter("ctrl3") != null)
						{
							if(request.getParameter("ctrl3").equals("on"))
								intReadValue = intReadValue | 0x04; // Bit 2
							else
								intReadValue = intReadValue & 0xFB;
						}
						else
							intReadValue = intReadValue & 0xFB;
							
						if(request.getParameter("ctrl4") != null)
						{
							if(request.getParameter("ctrl4").equals("on"))
								intReadValue = intReadValue | 0x08; // Bit 3
							else
								intReadValue = intReadValue & 0xF7;
						}
						else
							intReadValue = intReadValue & 0xF7;
						
						requestPage += "|" + intReadValue;
						
						//reads in the current DAC value and sets that upon submission if 
						//no change has been made or current has not been modified.
						intReadValue = Misc.atoi(request.getParameter("saveddac"));
						
						// An empty or missing dacvalue keeps saveddac, so a submission that leaves
						// the DAC alone resends its current value.
						if((request.getParameter("dacvalue") != null) && (!(request.getParameter("dacvalue").equals(""))))
							intReadValue = Misc.atoi(request.getParameter("dacvalue"));
						
						requestPage += "|" + intReadValue;
						
					}
				
				// Send the relay values to the host
				myWriter.println(requestPage);
				myWriter.flush();
				
				// stationRequested holds the group value here, because the group branch runs after
				// the selectedgroup branch.
				out.println(checkUser.messagePageRedirect("3", "SensorControl?selectedgroup="+stationRequested,checkUser.translate("Relay/Control Line Submission Received.  Returning to Sensor Control Page...")));
				
				myWriter.close();
				myReader.close();
				client.close();
				return;
				}
				
				// Reached only when relaysubmit is absent.
				if(request.getParameter("sequencesubmit") != null)
				{
					// sequence submit
					if(request.getParameter("sequencesubmit").equals("Submit"))
					{
						String displayText = "";
						requestPage += "|SEQUENCESUBMIT";
						
						//Sequence wave type
						displayText = commandField(request.getParameter("wavetype"));
										
						//Sequence duration
						int intDuration = 60;
						// The host receives one more than the entered duration, so seqduration=30
						// sends "dur 31". With no field the command carries "dur 60".
						if(!(request.getParameter("seqduration") == null))
						intDuration = Misc.atoi(request.getParameter("seqduration"))+1;

						//Sequence attenuation
						String strAtt = "0";
						if(!(request.getParameter("attenuation") == null))
						strAtt = commandField(request.getParameter("attenuation"));
						
						//Sequence start frequency
						String strFreq = "";
						String strSwpFrq = "";
						// Start and sweep frequencies are optional; an empty or missing field
						// leaves its whole "|frq" or "|swp" part out of the command.
						if(!(request.getParameter("startfreq") == null) && !(request.getParameter("startfreq").equals("")))
						{
							strFreq = commandField(request.getParameter("startfreq"));
							strFreq = "|frq " + strFreq;
						}
						
						//Sequence sweep frequency
						if(!(request.getParameter("endfreq") == null) && !(request.getParameter("endfreq").equals("")))
						{
							strSwpFrq = commandField(request.getParameter("endfreq"));
							strSwpFrq = "|swp " + strSwpFrq;
						}
						
						// For example, group=A, wavetype=sine, attenuation=5, startfreq=100, no
						// endfreq and seqduration=30 give "SENSORCONTROL|A|SEQUENCESUBMIT|dly
						// 300|wat 0|frq 100|ctn sine|atn 5|dur 31|wat 0|cgo 0".
						requestPage += "|dly 300|wat 0" + strFreq + strSwpFrq + "|ctn " + displayText + "|atn " + strAtt + "|dur " + intDuration + "|wat 0|cgo 0";
					}
				// Send the sequence to the host
				myWriter.println(requestPage);
				myWriter.flush();

				out.println(checkUser.messagePageRedirect("3", "SensorControl?selectedgroup="+stationRequested,checkUser.translate("Sequence Submission Received.  Returning to Sensor Control Page...")));

				myWriter.close();
				myReader.close();
				client.close();
				return;
				}
			} 

		}
		else
		{
			// send a redirect message back to the web browser
			// in the event the user selects a page their not supposed
			// to be looking at
			myWriter.println("NONE");
			out.println(checkUser.messagePageRedirect("3", "StatusOverview",checkUser.translate("Unauthorized access.  Redirecting...")));

			myWriter.close();
			myReader.close();
			client.close();
			return;

		}

		try
		{
		// Only full-access users without a relay or sequence submission reach this point, so
		// requestPage is "SENSORCONTROL" plus any station fields.
		myWriter.println(requestPage);
		myWriter.flush();

		// Read in the records from the host
		boolean attempt = true;
		while(attempt)
		{
			myReader.mark(0);
			String inData = myReader.readLine();
			// If the first read gives null, one more read is tried. A second null leaves the
			// vector empty, and the page is built with no host data.
			if(inData == null)
			{
				inData = myReader.readLine();
			}
			// Lines up to the "##END##" marker are kept; end of stream also ends the loop, with or
			// without the marker.
			while(inData != null && !(inData.equals("##END##")))
			{
				responseVec.add(inData);
				inData = myReader.readLine();
			}
			attempt = false;
		}
		}
		catch(IOException e)
		{
			myWriter.close();
			myReader.close();
			client.close();
			// The writer, reader and socket are closed before the exception is passed on to the
			// container.
			throw e;
		}
				
		String dupeURL = "";
		String dupeFileName = "";
		Vector htmlData = null;
		// pageInfo is cleared on each request because it is a field; the station and product
		// fields are not cleared.
		pageInfo = "";
			
		for(int i=0; i<responseVec.size(); i++)
		{
			String entry = (String)responseVec.elementAt(i);
			if(entry.startsWith("StationID"))
			{
				// "StationID=S1" gives the tokens "StationID" and "S1". Text after a second "=" is
				// dropped, and a line with nothing after "=" makes nextToken throw.
				StringTokenizer tmpTokenizer = new StringTokenizer(entry, "=");
				String tmpString = tmpTokenizer.nextToken();
				smartsID = tmpTokenizer.nextToken();
			}
			else if(entry.startsWith("ProductID"))
			{
				StringTokenizer tmpTokenizer = new StringTokenizer(entry, "=");
				String tmpString = tmpTokenizer.nextToken();
				productID = tmpTokenizer.nextToken();

			}
			else if(entry.startsWith("ProductSSN"))
			{
				StringTokenizer tmpTokenizer = new StringTokenizer(entry, "=");
				String tmpString = tmpTokenizer.nextToken();
				productSSN = tmpTokenizer.nextToken();
			}
			else
			{
				// Every other line is appended with no separator, so line breaks from the host are
				// not kept in pageInfo.
				pageInfo += entry;
			}
		}

		// A mobile session gets the TemplateLoader built with true; either way, noRefreshON is
		// called before loading.
		TemplateLoader loadPage;

		// determines a mobile user then instantiates the TemplateLoader
		if(mobileUser)
			loadPage = new TemplateLoader(true);
		else
			loadPage = new TemplateLoader();

		loadPage.noRefreshON();

		try
		{
			// loads the template and respective information into the HttpServletResponse
			loadPage.loadTemplate(this.client, fullAccess, checkUser.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
		
		}
		catch(Exception e)
		{
			// The failure is logged to standard output, and the user is sent to StatusOverview
			// instead.
			System.out.println("TmplateLdr Error: "+e);
			out.println(checkUser.messagePageRedirect("3", "StatusOverview","Failed to load template.  Redirecting..."));
			myWriter.close();
			myReader.close();
			client.close();
			return;
		}

		myWriter.close();
		myReader.close();
		client.close();
	}

	// Removes the field delimiter and line breaks from a value placed in a host command.
	private static String commandField(String value)
	{
		// Null passes through because callers hand getParameter results in directly.
		if(value == null)
			return null;
		// Stripping "|", CR and LF keeps a form value inside one field of one command line; for
		// example, "A|RELAYSET\r\n" becomes "ARELAYSET".
		return value.replaceAll("[|\r\n]", "");
	}

	public void tagReplace(String strHtml)
	{}

	public void destroy()
	{
	}
}
