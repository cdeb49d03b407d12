/*
 * Builds the Triggering & Sensors page by asking a local service on port 9200 for its content and
 * rendering it through TemplateLoader. A request line "TRIGGERINGSENSORS" is sent, and the reply
 * lines are collected until a "##END##" line. Station, product ID and product SSN values are split
 * out, and the remaining lines become the page body. Mobile or desktop layout follows the "mobile"
 * parameter, and the choice is remembered in TomcatGlobals under the user name plus session id.
 * Users outside the fullaccess role are redirected to StatusOverview instead.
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

public class TriggeringSensors extends HttpServlet {	
	Vector responseVec = new Vector();
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Triggering & Sensors";
		
	boolean client = false;
	boolean fullAccess = false;
	
	public void init() throws ServletException {
		
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException {
		HttpSession session = req.getSession();
		res.setContentType("text/html");
		
		Socket clientSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		int intID = 0;
		boolean connected = false;
		PrintWriter o = res.getWriter();

		try {
		   // Each request opens its own autoflushing connection; when it fails, an error page is
		   // written and the method returns.
		   clientSocket = new Socket("localhost", 9200);
		   out = new PrintWriter(clientSocket.getOutputStream(), true);
		   in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		   message = "connected to host...";
		   connected = true;
		} catch (Exception e) {
		   message = "Couldn't connect to host...";
		   if (!connected) {
			   o.println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n"+
					     "<BODY>\n<H1>"+message+"</H1>\n</BODY></HTML>");
			   if (out != null) out.close();
			   if (in != null) in.close();
			   if (clientSocket != null) clientSocket.close();
			   return;
		   }
		} 
		
		TomcatGlobals tcg = new TomcatGlobals();
		tcg.updateUser(session, req, res);

		int mode = 0;
		
		boolean isMobile = false;
		// getRemoteUser returns null for an unauthenticated request, which makes the key begin
		// with "null"; the session id keeps keys separate per session.
		String userName = req.getRemoteUser();
		String userInfo = userName+session.getId();
		// "true" or "false" stores the choice for this user and session; any other value, or no
		// parameter, uses the stored choice.
		if (req.getParameter("mobile") != null) {
			if (req.getParameter("mobile").equals("true")) {
				isMobile = true;
				tcg.setMobileUser(userInfo);
			} else if (req.getParameter("mobile").equals("false")) {
				isMobile = false;
				tcg.setNonMobileUser(userInfo);
			} else {
				isMobile = tcg.isMobileUser(userInfo);
			}
		} else {
			isMobile = tcg.isMobileUser(userInfo);
		}
		
		boolean fullAccess = tcg.getFullAcc();
		boolean client = tcg.getCli();
		Vector responseVec = new Vector();
		
		// The service still receives a line, "NONE", before the connection is closed and the
		// browser is sent to StatusOverview.
		if(!req.isUserInRole("fullaccess")) {
			out.println("NONE");
			o.println(tcg.messagePageRedirect("3", "StatusOverview", tcg.translate("Unauthorized access.  Redirecting...")));
			out.close();
			in.close();
			clientSocket.close();
			return;
		} 
		out.println("TRIGGERINGSENSORS");
		out.flush();
		in.mark(0);
		try {
		
		//wait for the first line of the response
		String inString = in.readLine();
		// A null first line gets one more read; if that is also null the loop below is skipped and
		// the page is rendered with empty content and identifiers.
		if (inString == null) inString = in.readLine();
		
		// Reading stops at the "##END##" line, which is not stored, or at the end of the stream.
		while (inString != null && !inString.equals("##END##")) {
			responseVec.add(inString);
			inString = in.readLine();
		}

		//station identifiers are kept apart, everything else becomes page content
		StringTokenizer stn;
		String pageInfo = "", smartsID = "", productID = "", productSSN = "";
		
		// Each identifier line has the form key=value; for example "StationID=A12" sets smartsID
		// to "A12". The tokenizer splits on every '=', so only the text up to a second '=' is
		// kept, and a line with no value makes nextToken throw, leaving doGet through the finally
		// block.
		for (int i = 0; i < responseVec.size(); i++) {
			String element = (String) responseVec.elementAt(i);
			if (element.startsWith("StationID")) {
			    	stn = new StringTokenizer(element,"=");
			    	stn.nextToken();
			    	smartsID = stn.nextToken();
			    } else if (element.startsWith("ProductID")) {
			    	stn = new StringTokenizer(element,"=");
			    	stn.nextToken();
			    	productID = stn.nextToken();
			    } else if (element.startsWith("ProductSSN")) {
			    	stn = new StringTokenizer(element,"=");
			    	stn.nextToken();
			    	productSSN = stn.nextToken();
			    } else {
			    	// readLine has already removed line terminators, so the other lines are joined
			    	// with no separator.
			    	pageInfo = pageInfo + element;
			    }
		}

    	TemplateLoader tl;
    	// The isMobile flag decides which TemplateLoader constructor is used.
    	if (isMobile) {
    		tl = new TemplateLoader(true);
    	} else {
    		tl = new TemplateLoader();
    	}
		tl.noRefreshON();
		try {
			// The page title is the translated "Triggering & Sensors", and the rendered page is
			// written straight to the response writer.
			tl.loadTemplate(client, fullAccess, tcg.translate(currentPage), smartsID, productSSN, productID, pageInfo, o); 
		} catch (Exception e) {
			System.out.println("TmplateLdr Error: "+e);
			o.println(tcg.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
			out.close();
			in.close();
			clientSocket.close();
			return;
		}
		
		//Make sure you close out the connections
		   out.close();
		   in.close();
		   clientSocket.close(); 
		} finally {
			out.close();
			in.close();
			clientSocket.close();
		}
		
	}
	
	public void tagReplace(String temp) {

	}
	
	
	public void destroy() { }
}
