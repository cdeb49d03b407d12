/*
 * Serves the help page: a drop-down of usage tips read from UsageTips.txt in the getRockDir
 * directory, filtered for the front end this server runs as. Below it the page shows the detail
 * and help text of the tip the request selects. doGet first connects to localhost port 9200, sends
 * HELPTIPS and keeps only the StationID, ProductID and ProductSSN values for the page header. It
 * then reads the tips file line by line, numbers each shown tip from 1 and compares that number
 * with the helptip parameter. The assembled page goes through TemplateLoader, using the mobile
 * template for mobile callers.
 */
import java.io.BufferedReader;
import java.io.FileReader;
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

/* ***********************************************
 * Descriptions are wrapped in <pre> to preserve
 *  new line chars
 * **********************************************/
public class HelpTips extends HttpServlet {
	 	/**
	 	 * These fields are shared by all requests to this instance; doGet assigns message,
	 	 * fullAccess, client and the three id fields directly, while pageInfo and responseVec are
	 	 * shadowed by locals.
	 	 */
	 	Vector									responseVec 			= new Vector();
		private String							message;
		String 									smartsID = "", productID = "", productSSN = "";
		String 									pageInfo = "", currentPage = "Help Tips", triggered = "";
		String 									lastEventTime = "", eventCount = "", totalEvents = "", lastTriggerTime = "", alarmStatus = "";
		boolean									client = false;
		boolean									fullAccess = false;
    
    	public void init() throws ServletException {
       	}

    
        // Process the HTTP Get request
        public void doGet(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException {
        HttpSession		session = request.getSession();

        response.setContentType("text/html");
        boolean isConnected = false;
        Socket socket = null;
        PrintWriter rdsOut = null;
        BufferedReader rdsIn = null;
        int esiteStandalone = 0;
        PrintWriter out = response.getWriter();
		
		// A failed connect ends the request with a small HTML page showing the message, before the
		// tips file is read.
		try {
                socket = new Socket("localhost", 9200);
                rdsOut = new PrintWriter(socket.getOutputStream(), true);
                rdsIn = new BufferedReader(new
                    InputStreamReader(socket.getInputStream()));
                message = "connected to host...";
                isConnected = true;
                }
        catch (Exception e) {
                message = "Couldn't connect to host...";
                if(! isConnected){
                    out.println ("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n"+
                        "<BODY>\n<H1>"+ message+ "</H1>\n</BODY></HTML>");
                    if (rdsOut != null) rdsOut.close();
                    if (rdsIn != null) rdsIn.close();
                    if (socket != null) socket.close();
                    return; }
                    }  
       	TomcatGlobals tomcatGlobals = new TomcatGlobals();
		tomcatGlobals.updateUser(session, request, response);
		int mobile = 0;
		String user = request.getRemoteUser();
		String user2 = user + session.getId();
		boolean mobileUser = false;
		// An explicit mobile=true or mobile=false is stored for this user-and-session key; any
		// other value, or none, falls back to isMobileUser for that key.
		if (request.getParameter("mobile") != null){
		  if (request.getParameter("mobile").equals("true")) {
			  mobileUser = true;
			  tomcatGlobals.setMobileUser(user2);
		  }	
		  else if (request.getParameter("mobile").equals("false")) {
			  mobileUser = false;
			  tomcatGlobals.setNonMobileUser(user2);
		  }
		  else{
			  mobileUser = tomcatGlobals.isMobileUser(user2);
		  }
		}
		else 
			mobileUser = tomcatGlobals.isMobileUser(user2);
		fullAccess = tomcatGlobals.getFullAcc();
		client = tomcatGlobals.getCli();
		Vector responseVec = new Vector();
		// This result is read once and decides below which tips are shown.
		boolean amIRock2 = tomcatGlobals.amIRock2();
		rdsOut.println("HELPTIPS");
		rdsOut.flush();
		rdsIn.mark(0);
		// A null first read counts as an empty reply, so the id fields keep whatever values they
		// already hold.
		String res = rdsIn.readLine();
		if (res == null){
			res = "##END##";
		}
		while(! res.equals("##END##")){
			responseVec.add(res);
			res = rdsIn.readLine();
		}
		String pageInfo = "";
		String maxClients = "";
		String percentCon = "";
		StringTokenizer st;
		byte[] b = null;
		// Only the three identifier lines are used and every other reply line is ignored, so the
		// page body comes entirely from the tips file.
		for(int i = 0; i < responseVec.size(); i++){
          String psInfo = (String)responseVec.elementAt(i);
          if (psInfo.startsWith("StationID")){
    		st = new StringTokenizer(psInfo, "=");
            st.nextToken(); //get Product param
            smartsID = st.nextToken();
          }
          else if (psInfo.startsWith("ProductID")){
    		st = new StringTokenizer(psInfo, "=");
            st.nextToken(); //get Product param
            productID = st.nextToken();
          }
          else if (psInfo.startsWith("ProductSSN")){
    		st = new StringTokenizer(psInfo, "=");
            st.nextToken(); //get Product param
            productSSN = st.nextToken();
          }
		}
	    pageInfo = "<center><form name=\"help\" action=\"/HelpTips\" method=\"GET\"><br><div>"+tomcatGlobals.translate("Select A Help Item")+":</div><select name=\"helptip\" id=\"helpdropdown\">";
		String helptipStr = "";
		String dtl = "";
		String desc = "";
		byte[] b64 = null;
		String helpRet = "";
		int com = 1;
		BufferedReader rdr = null;
	    try{
		    // The file name is appended directly to the getRockDir value, with no separator
		    // inserted.
		    rdr = new BufferedReader(new FileReader(tomcatGlobals.getRockDir()+"UsageTips.txt"));
		    String tflie = rdr.readLine();
		    while(tflie != null){
		    	boolean displayIt = false;
		    	// Lines starting with ';' are treated as comments and do not use up a tip number.
		    	if (tflie.startsWith(";")){
		    		tflie = rdr.readLine();
		    		continue;
		    	}
		    	String tips[] = new String[3];
		    	int cnt = 0;
		    	// Fields are split on a literal '|', since the bracket class stops it acting as
		    	// regex alternation. Only the first three are kept, as detail, systems and help
		    	// text: 'Reset unit|RockFrontEnd|<p>Hold</p>' gives detail 'Reset unit'. Missing
		    	// fields stay null, and the string concatenations below turn them into the text
		    	// null, so a one-field line has systems 'null', matches no system and is hidden.
		    	String tipz[] = tflie.split("[|]");
		    	int k = 0, m = tipz.length;
		    	for (k = 0; k < m && cnt < tips.length; k++){
		    		tips[cnt] = tipz[k];
		    		cnt++;
		    	}
		    	String detail = tips[0];
		    	String help_topic = tips[2];
		    	String systems = "" + tips[1];
		    	if (systems != null && (! systems.trim().equals(""))){
		    		// a tip is shown only if one of its first two systems matches this front end
		    		StringTokenizer stt = new StringTokenizer(systems, ",");
		    		String sysName = stt.nextToken();
		    		// Each name is tested with contains. HTTPConfig, or RockFrontEnd on a Rock2
		    		// server, leaves the tip hidden; RockFrontEnd on a non-Rock2 server, or
		    		// Rock2FrontEnd on a Rock2 server, shows it. 'Rock2FrontEnd' does not contain
		    		// 'RockFrontEnd', so those two never clash. For 'HTTPConfig,Rock2FrontEnd' on
		    		// a Rock2 server the second name shows the tip, and a blank systems field
		    		// leaves it hidden.
		    		if (sysName.contains("HTTPConfig") || (sysName.contains("RockFrontEnd") && amIRock2))
		    			displayIt = false;
		    		else if (sysName.contains("RockFrontEnd") && (! amIRock2))
		    			displayIt = true;
		    		else if (sysName.contains("Rock2FrontEnd") && amIRock2)
		    			displayIt = true;
		    		if (! displayIt && stt.hasMoreTokens()){
		    			sysName = stt.nextToken();
		    			if (sysName.contains("HTTPConfig") || (sysName.contains("RockFrontEnd") && amIRock2))
			    			displayIt = false;
			    		else if (sysName.contains("RockFrontEnd") && (! amIRock2))
			    			displayIt = true;
			    		else if (sysName.contains("Rock2FrontEnd") && amIRock2)
			    			displayIt = true;
		    		}
		    	}
		    	if (displayIt == false){
		    		tflie = rdr.readLine();
		    		continue;
		    	}//end displayIt
		    	// Tips are numbered by position among shown tips only, so a helptip value picks
		    	// the same tip only while the file and the amIRock2 result stay unchanged. With no
		    	// match, the detail and help text stay empty.
		    	if(request.getParameter("helptip")!= null && request.getParameter("helptip").equals(""+com)){
		    		helpRet = "" + detail;
		    		helptipStr = "" + help_topic;
		    	}
		    	pageInfo += "<option value=\""+com+"\">"+detail+"</option>";
		    	com++;
		    	tflie = rdr.readLine();
		    }//end while
			}catch (Exception e){
			// A read failure is logged and the page is built from the tips gathered so far; the
			// finally closes the file reader on every path.
			System.out.println("Failed to read usage tips file. Error: "+e);
		    }finally{
			if (rdr != null) rdr.close();
		    }
		pageInfo += "<input type=\"submit\" value=\"Go\" onClick=\"busycursor()\">";
		pageInfo += "</form>";				
		pageInfo += "<br><br><div><b>"+helpRet+"</b></div>";
		String textArea = helptipStr;
		// replaceAll takes regular expressions, but these three patterns have no special
		// characters and match literally; a <p> or <ul> tag that already has attributes is not
		// matched.
		textArea = textArea.replaceAll("<p>", "<p style=\"width:auto\">");
		textArea = textArea.replaceAll("</ul>", "</ul><br>");
		textArea = textArea.replaceAll("<ul>", "<br><ul style=\"width:100%\">");
		pageInfo += "<br><CENTER><pre class=\"helptip\" style=\"width:auto\">"+textArea+"</pre>";
		b = null;
		TemplateLoader  templLdr = null;
		// A mobile caller gets the loader built with true, and everyone else gets the default one.
		if (mobileUser)
			templLdr = new TemplateLoader(true);
		else
			templLdr = new TemplateLoader();
        try{
        	templLdr.loadTemplate(client, fullAccess, tomcatGlobals.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
        }catch (Exception e){
        	// The error is logged and a redirect page to StatusOverview is written instead; the
        	// connection is closed before returning.
        	System.out.println("TmplateLdr Error: "+e);
        	out.println(tomcatGlobals.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
        	rdsOut.close();
        	rdsIn.close();
        	socket.close();
        	return;
        }
                        rdsOut.close();
                        rdsIn.close();
                        socket.close();
         }// end of doGet()
         

         public void tagReplace(String startTag){
          }
     
        // Clean up resources
        public void destroy() {
        }
        
        public void StatusOverview(){
        }
}
