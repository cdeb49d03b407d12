/*
 * Builds the site summary page from records supplied by a host process on localhost port 9200.
 * doGet connects, resolves the session's mobile flag through TomcatGlobals and sends
 * "SITESUMMARY". It reads reply lines until "##END##" or end of stream, separates the station and
 * product lines from the rest and passes them to TemplateLoader. Once the request has been sent,
 * the finally block closes the writer, reader and socket whether or not the page loads.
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

public class SiteSummary extends HttpServlet
{
	Vector responseVec = null;
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Site Summary";
	/**
	 * A local Socket named client in doGet hides this flag, so the flag is set through
	 * this.client.
	 */
	boolean client = false;
	boolean fullAccess = false;

	public void init() throws ServletException
	{
	}

	public void doGet(HttpServletRequest request,
                     HttpServletResponse response)
                throws ServletException, IOException
	{

	HttpSession session = request.getSession();

	response.setContentType("text/html");

	boolean connected = false;

	Socket client;
	PrintWriter myWriter;
	BufferedReader myReader;

	int loopcount = 0;

	PrintWriter out = response.getWriter();

	// Access the host and set up the streams.
	try
	{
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
		// A failed connection returns without writing anything to the response.
		if(myWriter != null)
			myWriter.close();
		if(myReader != null)
			myReader.close();
		if(client != null)
			client.close();
		return;
	}

	TomcatGlobals globals = new TomcatGlobals();
	globals.updateUser(session , request, response);

	String sessionID;
	String user;
	boolean mobileUser;
	boolean allowOut = false;
      	user = request.getRemoteUser();
      	sessionID = user + session.getId();

	// mobile=true or mobile=false stores the choice for this user and session; any other value, or
	// none, uses the stored choice.
	if(request.getParameter("mobile") != null)
	{
		if(request.getParameter("mobile").equals("true"))
		{
			mobileUser = true;
			globals.setMobileUser(sessionID);
		}
		else if(request.getParameter("mobile").equals("false"))
		{
			mobileUser = false;
			globals.setNonMobileUser(sessionID);
		}
		else
			mobileUser = globals.isMobileUser(sessionID);
	}
	else
			mobileUser = globals.isMobileUser(sessionID);

	fullAccess = globals.getFullAcc();
	this.client = globals.getCli();

	try
	{
	// Write something to the host
	myWriter.println("SITESUMMARY");
	myWriter.flush();
	myReader.mark(0);

	// Read from the host
	String recvString = myReader.readLine();
	// After a null first read, one more read is tried; a second null leaves the vector empty.
	if(recvString == null)
	{
	 	recvString = myReader.readLine();
	}

	// This local vector hides the field of the same name.
	Vector responseVec = new Vector();

	while(recvString != null && !(recvString.equals("##END##")))
	{
	 	responseVec.add(recvString);
		recvString = myReader.readLine();
	}

	String dupeURL = "";
	String dupeFileName = "";
	// These locals hide the fields of the same names, so only values parsed from this reply reach
	// loadTemplate, and the fields keep their initial values.
	String pageInfo = "";
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String entry;
	StringTokenizer tmpTokenizer;

	// read in what the host has returned, stored in a Vector
	int i = 0;
	boolean getData = true;

	// Every branch advances i, so the loop visits each reply line exactly once.
	while(i < responseVec.size())
        {
                if(getData)
                {
                	entry = (String)responseVec.elementAt(i);
			if(entry.startsWith("StationID"))
			{
				// For "ProductID=P7" the second token, "P7", is kept; a line with nothing after
				// "=" makes nextToken throw.
				tmpTokenizer = new StringTokenizer(entry, "=");
				String tmpString = tmpTokenizer.nextToken();
				smartsID = tmpTokenizer.nextToken();

				getData = true;
				i++;
			}
			else if(entry.startsWith("ProductID"))
			{
				tmpTokenizer = new StringTokenizer(entry, "=");
				String tmpString = tmpTokenizer.nextToken();
				productID = tmpTokenizer.nextToken();

				getData = true;
				i++;
			}
			else if(entry.startsWith("ProductSSN"))
			{
				tmpTokenizer = new StringTokenizer(entry, "=");
				String tmpString = tmpTokenizer.nextToken();
				productSSN = tmpTokenizer.nextToken();

				getData = true;
				i++;
			}
			else
			{
				// All other lines are joined without separators to form the page body.
				pageInfo += entry;
				i++;
			}
                }
        }

	TemplateLoader loadPage;

	// Mobile sessions get the TemplateLoader built with true.
	if(mobileUser)
		loadPage = new TemplateLoader(true);
	else
		loadPage = new TemplateLoader();

	try
	{
		loadPage.loadTemplate(this.client, fullAccess, globals.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
	}
	catch(Exception e)
	{
		System.out.println("TmplateLdr Error: "+e);
		// The error is logged to standard output, and the user is redirected to StatusOverview.
		out.println(globals.messagePageRedirect("3", "StatusOverview","Failed to load template.  Redirecting..."));
		myWriter.close();
		myReader.close();
		client.close();
		return;
	}

	}
	finally
	{
	myWriter.close();
	myReader.close();
	client.close();
	}

	}

	public void tagReplace(String in)
	{
	}

	public void destroy()
	{
	}

	public void StatusOverview()
	{
	}

}
