import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class StateOfHealth extends HttpServlet
{
	Vector responseVec = new Vector();
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Overview";
	boolean client = false;
	boolean fullAccess = false;

	public void init() throws ServletException
	{
		message = "";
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

		Socket client;
		PrintWriter myWriter;
		BufferedReader myReader;

		boolean connected = false;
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
		out.println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n<BODY>\n<H1>"+message+"</H1>\n</BODY></HTML>");
		if(myWriter != null)
			myWriter.close();
		if(myReader != null)
			myReader.close();
		if(client != null)
			client.close();
		return;
	}

	// Timeout defined as 15 minutes of inactivity, after which the session
	// is logged out and the user is redirected to the logged out page.
      	String user = request.getRemoteUser();
	String sessionID;
	boolean isClient = false;
	boolean fullAccess = false;

		try
		{
		TomcatGlobals root = new TomcatGlobals();
		root.updateLoginCount();
		HashMap loggedInUsers = root.getUserInfo();

		sessionID = user + session.getId();
		if(loggedInUsers.containsKey(""+sessionID))
		{
			// check if the user has been idle longer than 15 minutes
			if(Long.parseLong((String)loggedInUsers.get(sessionID))<System.currentTimeMillis()-900000)
			{
				if(root.getAdminSession().equals(""+sessionID))
					root.setAdminSession("NONE");

				out.println(root.messagePageRedirect("-0", "LoggedOut.html",root.translate("You have been logged out.  Please close your browser and re-login.")));
				myWriter.close();
				myReader.close();
		        client.close();
				return;
			}
			else
			{
				loggedInUsers.put(sessionID, ""+System.currentTimeMillis());

				if(request.isUserInRole("fullaccess"))
				{
					if(root.getAdminSession().equals("NONE"))
					{
						root.setAdminSession(""+sessionID);
						fullAccess = true;
					}
					else if(root.getAdminSession().equals(sessionID))
						fullAccess = true;
					else
						fullAccess = false;
				}
				else
				{
					isClient = true;
					fullAccess = false;
				}
			}
		}
		else
		{
			loggedInUsers.put(""+sessionID, ""+System.currentTimeMillis());

			if(request.isUserInRole("fullaccess"))
			{
				if(root.getAdminSession().equals("NONE"))
				{
					root.setAdminSession(""+sessionID);
					fullAccess = true;
				}
				else if(root.getAdminSession().equals(sessionID))
					fullAccess = true;
				else
					fullAccess = false;
			}
			else
			{
				isClient = true;
				fullAccess = false;
			}
		}
		}
		catch(Exception e)
		{
			System.out.println("Error: "+e);
		}

      	// Send a request to the host for the Overview records
      	myWriter.println("STATUSOVERVIEW");
      	myWriter.flush();

      	// Read in the records from the host
	Vector responseVec = new Vector();
	boolean attempt = true;
	try
	{
	while(attempt)
	{
		myReader.mark(0);
        String inData = myReader.readLine();
        if(inData == null)
        {
                throw new IOException("Host closed the connection");
        }
        while( !(inData.equals("##END##")) )
        {
              	responseVec.add(inData);
                inData = myReader.readLine();
        }
	        attempt = false;
	}
	}
	finally
	{
		if(attempt)
		{
			myWriter.close();
			myReader.close();
			client.close();
		}
	}

	String sqlResponse = "";

	for(int i=0; i<responseVec.size(); i++)
	{
	    	String entry = (String)responseVec.elementAt(i);
		if(entry.startsWith("StationID"))
			smartsID = entry.substring(10);
		else if(entry.startsWith("ProductID"))
			productID = entry.substring(10);
		else if(entry.startsWith("ProductSSN"))
			productSSN = entry.substring(11);
	}

	pageInfo = "Coming Soon";

	TemplateLoader loadPage = new TemplateLoader();

	TomcatGlobals root = null;
	try
	{
		root = new TomcatGlobals();
		loadPage.loadTemplate(isClient, fullAccess, root.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
	}
	catch(Exception e)
	{
		System.out.println("TmplateLdr Error: "+e);
		out.println(root.messagePageRedirect("3", "StatusOverview","Failed to load template.  Redirecting..."));
		myWriter.close();
		myReader.close();
		client.close();
		return;
	}

	myWriter.close();
	myReader.close();
	client.close();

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
