/*
 * Serves a page of recorded files by querying a back-end service on localhost port 9200 and
 * wrapping its reply in the site template. doGet connects first and returns with no output if that
 * fails. Otherwise it records the mobile preference and sends a RECORDEDFILES request for the
 * requested page. It then reads reply lines until an ##END## marker or end of stream. Station,
 * product and serial values are taken from key=value lines, the other lines become HTML inside a
 * form submitting to /DeleteFiles, and TemplateLoader writes the page.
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

public class RecordedFiles extends HttpServlet 
	{
	Vector responseVec = null;
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Recorded Files";
	boolean client = false;
	boolean fullAccess = false;

	public void init() throws ServletException
		{
		message = "";
		}

	public void doGet (HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException 
		{
		HttpSession session = request.getSession();
		response.setContentType("text/html");
		Socket BRsocket=null;
		PrintWriter os=null;
		BufferedReader br =null;
		boolean introducedSelf = false;
		boolean connected = false;
		PrintWriter out = response.getWriter();
		
		try
			{
			BRsocket = new Socket("localhost",9200);
			os = new PrintWriter(BRsocket.getOutputStream(),true); 
			br = new BufferedReader(new InputStreamReader(BRsocket.getInputStream()));
			message = "connected to host...";
			connected = true;
			}
		catch(Exception e)
			{
			message = "Couldn't connect to host...";
			}
		// If the socket or its streams could not be opened, whatever exists is closed and the
		// method returns without writing any HTML, leaving an empty text/html response.
		if (!connected)
			{
			if (os != null)
				os.close();
			if (br != null)
				br.close();
			if (BRsocket != null)
				BRsocket.close();
			return;
			}
		try
			{



		TomcatGlobals globals = new TomcatGlobals();
		globals.updateUser(session, request, response);
		boolean mobileUser = false;

		String eqp = request.getRemoteUser();
		String id = session.getId();
		// The mobile choice is keyed by remote user name joined with the session id, e.g. user
		// "op" with session "A1" gives "opA1".
		String modId = eqp + id;
		// mobile=true or mobile=false stores the choice for later requests; any other value, or no
		// parameter, reads the stored choice.
		if (request.getParameter("mobile")!=null)
			{
			if (request.getParameter("mobile").equals("true"))
				{
				mobileUser = true;
				globals.setMobileUser(modId);
				}
			else if (request.getParameter("mobile").equals("false"))
				{
				mobileUser = false;
				globals.setNonMobileUser(modId);
				}
			else
				mobileUser = globals.isMobileUser(modId);
			}
		else
			mobileUser = globals.isMobileUser(modId);


		boolean fullAccess = globals.getFullAcc();
		boolean client = globals.getCli();


		// Without a page parameter the first page is requested; otherwise the value is forwarded
		// as given, e.g. page=3 sends RECORDEDFILES:3.
		String thisPage = "1";
		String thisPage_S = request.getParameter("page");
		if (thisPage_S != null)
			{
			thisPage = thisPage_S;
			}
		
		os.println("RECORDEDFILES"+":"+thisPage);
		os.flush();
		
		br.mark(0);    
		String response_S = br.readLine();
		if (response_S == null)
			{
			throw new IOException("Connection closed by host...");
			}
	
		Vector responseVec = null;
		String pageInfo = "";
		responseVec = new Vector();
		String smartsID = "";
		String productID = "";
		String productSSN = "";
		// If the stream ends before ##END## arrives, the lines read so far are still rendered.
		while (response_S != null && !response_S.equals("##END##"))
			{
			responseVec.add(response_S);
			response_S = br.readLine();
			}

		pageInfo = "<form name=\"DeleteFiles\" action=\"/DeleteFiles\" method=\"get\">";
		String currentProduct = "";
		String nextMLink = "";
		String thisLine = "";
		String tmpStr = null;
	
		for (int x=0; x<responseVec.size(); x++)
			{
			thisLine = (String)responseVec.elementAt(x); 

			// A line such as StationID=S12 is split on '=' and the second token kept; with nothing
			// after '=', nextToken throws NoSuchElementException.
			if (thisLine.startsWith("StationID"))
				{
				StringTokenizer temp = new StringTokenizer(thisLine, "=");
				tmpStr = temp.nextToken();
				smartsID = temp.nextToken();
				}
			else if (thisLine.startsWith("ProductID"))
				{
				StringTokenizer temp = new StringTokenizer(thisLine, "=");
				tmpStr = temp.nextToken();
				productID = temp.nextToken();
				}
			else if (thisLine.startsWith("ProductSSN"))
				{
				StringTokenizer temp = new StringTokenizer(thisLine, "=");
				tmpStr = temp.nextToken();
				productSSN = temp.nextToken();
				}
			else
				pageInfo = pageInfo + thisLine;
			}
		// Every non-key line sits between the opening form tag and this closing tag, so any inputs
		// they contain are submitted to /DeleteFiles.
		pageInfo = pageInfo + "</form>";

		tmpStr = null;		
		onPageLoad onLoad = null;
		TemplateLoader tmpLoad = null;

		if (mobileUser)
			tmpLoad = new TemplateLoader(true);
		else
			tmpLoad = new TemplateLoader();

		tmpLoad.noRefreshON();
		
		try 
			{
			tmpLoad.loadTemplate(client, fullAccess, globals.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);	
			}
		catch (Exception e)
			{
			System.out.println("TmplateLdr Error: " + e);
			String url = "StatusOverview";
			out.println(globals.messagePageRedirect("3", url, "Failed to load template.  Redirecting..."));
			os.close();
			br.close();
			BRsocket.close();
			return;
			}
		os.close();
		br.close();
		BRsocket.close();
		return;
			}
		finally
			{
			// Closing an already closed Socket has no effect, so this runs harmlessly after the
			// normal and template-failure paths and still releases the socket when an exception
			// escapes.
			BRsocket.close();
			}
		
		}


	public void tagReplace(String infile)
		{
		}

	public void destroy()
		{
		}
	public void StatusOverview()
		{
		}
	}
