/*
 * Forwards a single trigger command from a browser request to a local service on port 9200 over a
 * line-based socket protocol, then sends the browser a redirect page back to the
 * Triggering/Sensors page. A new connection is opened for each request, and a failed connection
 * ends the request with a short error page. Only users in the fullaccess role send a command, and
 * the command is chosen by the "type" parameter. md5PW is a separate helper that returns a hex MD5
 * digest of the user name and password.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TriggerSensor extends HttpServlet {	
	Vector responseVec = new Vector();
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Trigger Sensor";
	String triggered = "";
	String lastEventTime = "";
	String eventCount = "";
	String totalEvents = "";
	String lastTriggerTime = "";
	String alarmStatus = "";
	String adminOld = "";
	String adminNew = "";
	String adminVerify = "";
	String clientOld = "";
	String clientNew = "";
	String clientVerify = "";
	
	static final long serialVersionUID = 1L;

	private static final int BUFSIZE = 4096;
	
	boolean client = false;
	boolean fullAccess = false;
	
	public void init() throws ServletException {
		message = "";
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
		   // Each request opens its own connection; the writer is created with autoflush, so each
		   // println is sent to the service immediately.
		   clientSocket = new Socket("localhost", 9200);
		   out = new PrintWriter(clientSocket.getOutputStream(), true);
		   in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		   message = "connected to host...";
		   connected = true;
		} catch (Exception e) {
		   // When the connection fails, an error page is written and the method returns, so the
		   // code below never runs with a null socket or writer.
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
		
		//get the requested trigger action
		String strMode = ""+req.getParameter("type");
		TomcatGlobals tcg = new TomcatGlobals();
		tcg.updateUser(session, req, res);
		fullAccess = tcg.getFullAcc();
		client = tcg.getCli();
		
		// Nothing is sent for users without the fullaccess role or for a type that matches no
		// branch, including a missing parameter, which the concatenation above turns into the text
		// "null"; all of these still get the same redirect page.
		if (!req.isUserInRole("fullaccess")) {
			  // trigger commands require full access
		} else if (strMode.equals("doft")) {
			  out.println("TRIGGERSUBMIT:doft");
		} else if (strMode.equals("dosrt")) {
			  out.println("TRIGGERSUBMIT:dosrt");	  
		} else if (strMode.equals("dokb")) {
			// Carriage returns and line feeds are removed so the trigger time stays on the single
			// command line; a missing parameter is sent as the text "null".
			String trigtime = (""+req.getParameter("trigtime")).replaceAll("[\\r\\n]", "");
			out.println("TRIGGERSUBMIT:dokb:"+trigtime);		  
		} else if (strMode.equals("doclrevt")) {
			  out.println("TRIGGERSUBMIT:doclrevt");		  
		} else if (strMode.equals("doclrala")) {
			  out.println("TRIGGERSUBMIT:doclrala");	  
		} else if (strMode.equals("dolock")) {
			  out.println("TRIGGERSUBMIT:dolock");		  
		} else if (strMode.equals("dounlock")) {
			  out.println("TRIGGERSUBMIT:dounlock");		  	  
		} else if (strMode.equals("domassctr")) {
			  out.println("TRIGGERSUBMIT:domassctr");
	    }
		// The service's reply is never read; the connection is closed right after the command and
		// before any page output.
		out.flush();
		out.close();
		in.close();
		clientSocket.close();
		// The redirect page is built with the argument "3" and the translated notice, pointing at
		// the TriggeringSensors servlet.
		String rURL = "TriggeringSensors";
		//returns to the Triggering/Sensors page
		o.println(tcg.messagePageRedirect("3", rURL, tcg.translate("Sensor page submission received.  Returning to Triggering/Sensors page...")));
		
	}
	
	//nothing happens here yet
	public void tagReplace(String temp) {
	}
	
	public String md5PW(String strUser, String strPW) {
    	String hashPW = "";
    	// The user name, a fixed middle segment and the password are joined with colons, so the
    	// same password gives different digests for different users.
    	String modPW = strUser+":RockHound:"+strPW;
    	try {
    		byte[] bArray = modPW.getBytes("UTF-8");
    	    byte[] md5PW = MessageDigest.getInstance("MD5").digest(bArray);
    	    StringBuffer hexPW = new StringBuffer();
    	    for (int i = 0; i < md5PW.length; i++) {
    	    	// Because & binds tighter than |, each byte is masked to 0..255 and then 0x100 is
    	    	// added, so the hex text always has three digits and substring(1, 3) keeps two
    	    	// zero-padded ones; for example byte 0x0A becomes 0x10A, "10a", then "0a".
    	    	hexPW.append(Integer.toHexString(0xFF & md5PW[i] | 0x100).substring(1, 3));
    	    }
    	    hashPW = hexPW.toString();
    	} catch (Exception e) {
    		// When hashing fails the error is printed and the empty string from the start is
    		// returned.
    		System.out.println("Failed to digest pw... ?");
    	}

        	return hashPW;
    }
	
	public void destroy() { }
}
