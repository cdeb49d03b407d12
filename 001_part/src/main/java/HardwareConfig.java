/*
 * Builds the hardware parameter page as an HTML form that submits to /ParamSubmit, with rows
 * supplied by a local service. doGet connects to localhost port 9200, works out whether the caller
 * is a mobile user, and turns away callers outside the fullaccess role with a redirect page. For
 * other callers it sends CONFIG.HARDWARE and appends each reply line to the form until ##END## or
 * the end of the stream. It then passes the result to TemplateLoader, using the mobile template
 * when needed. The save table with OK, Cancel and Apply Changes is added only for full-access,
 * non-mobile users while the configuration is not locked.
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

public class HardwareConfig extends HttpServlet {
	 	/**
	 	 * These fields are shared by all requests to this instance; doGet declares its own
	 	 * pageInfo and id locals, but it assigns message, fullAccess and client here, so every
	 	 * request writes to the same three fields.
	 	 */
	 	Vector									responseVec 			= null;
		private String							message;
		String 									smartsID = "", productID = "", productSSN = "";
		String 									pageInfo = "", currentPage = "Hardware";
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
		
		// If the connect fails, doGet returns without writing anything to the response.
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
		// An explicit mobile=true or mobile=false is stored for this user-and-session key through
		// TomcatGlobals; any other value, or no parameter, falls back to what isMobileUser reports
		// for that key.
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
		// A caller without the role gets NONE sent to the service instead of CONFIG.HARDWARE, then
		// a redirect page to StatusOverview, and the connection is closed.
		if (! (request.isUserInRole("fullaccess"))){
			rdsOut.println("NONE");
			out.println(tomcatGlobals.messagePageRedirect("3", "StatusOverview", tomcatGlobals.translate("Unauthorized access.  Redirecting...")));
			rdsOut.close();
			rdsIn.close();
			socket.close();
			return;
		}
		
		rdsOut.println("CONFIG.HARDWARE");
		rdsOut.flush();
		rdsIn.mark(0);
		String formReset = "";
		// Being in the fullaccess role only opens the page. The save table also needs the
		// fullAccess flag from TomcatGlobals, a non-mobile caller and an unlocked configuration;
		// otherwise formReset is empty and adds no buttons.
		if (fullAccess && ! mobileUser && (! tomcatGlobals.isConfigLocked()))
			formReset = "<TABLE style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px; border-top: 1px solid #000000; border-bottom: 1px solid #000000; position:fixed; z-index:100; margin-left:50px; margin-top:100px;\" BORDER=\"1\" BGCOLOR=\"#F0F0F0\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\" id=\"okmenu\">"+
							"<TR><TH COLSPAN=\"2\" bgcolor=\"#4b545f\"><FONT color=\"#FFFFFF\">"+tomcatGlobals.translate("Save Changes")+"?</FONT>"+
							"<TR><TD bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click OK to accept changes\" VALUE=\""+tomcatGlobals.translate("OK")+"\"ONCLICK=\"busycursor()\"></CENTER></TD>"+
							"<TD bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click Cancel to reject changes\" VALUE=\""+tomcatGlobals.translate("Cancel")+"\"ONCLICK=\"busycursor()\"></CENTER></TD>" +
						  "<TR><TH colspan=\"2\" bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click OK to apply changes\" VALUE=\""+tomcatGlobals.translate("Apply Changes")+"\"ONCLICK=\"busycursor()\"></CENTER></TH></TR>"+
						  "<TR><TH COLSPAN=\"2\"><a href=\"#top\">Back to Top</a></FONT>"+
						"<TR></TABLE>";
		String pageInfo = "", smartsID = "", productID = "", productSSN = "";
		// The form opening, the hidden paramType=hardware field and the header row come first;
		// service lines add the rows, and the closing tags are appended after the loop.
		pageInfo = "<div><form method=\"GET\" name=\"paramform\" action=\"/ParamSubmit\">"+formReset+
							     "<table class=\"tftable\" border=\"1\">" +
								 "<input type=\"hidden\" name=\"paramType\" value=\"hardware\" />" +
							     "<tr><th>" + tomcatGlobals.translate("Hardware Parameter") + "</th><th>"+tomcatGlobals.translate("Value")+"</th><th>"+tomcatGlobals.translate("Info")+"</th></tr>"; 
		StringTokenizer st;
		try {
		// If the first readLine returns null, one more read is made; two nulls in a row leave only
		// the header and the closing tags.
		String res = rdsIn.readLine();
		if (res == null){
			res = rdsIn.readLine();
		}
		while(res != null && ! res.equals("##END##")){
            String pStr = "";
            byte[] b = null;
          if (res.startsWith("StationID")){
    		st = new StringTokenizer(res, "=");
            st.nextToken(); //get Product param
            smartsID = st.nextToken();
          }
          else if (res.startsWith("ProductID")){
    		st = new StringTokenizer(res, "=");
            st.nextToken(); //get Product param
            productID = st.nextToken();
          }
          else if (res.startsWith("ProductSSN")){
    		st = new StringTokenizer(res, "=");
            st.nextToken(); //get Product param
            productSSN = st.nextToken();
          }
          else if (res.startsWith("HARDWAREERROR")){
    		// An error line replaces everything built so far, including the form opening and the
    		// save table, with the text after the first colon. For example, 'HARDWAREERROR:Board
    		// missing' leaves pageInfo as 'Board missing'. Text after a second colon is dropped,
    		// and later lines are still appended.
    		st = new StringTokenizer(res, ":");
            st.nextToken(); //get Product param
            pageInfo = st.nextToken();
          }
          else 
              pageInfo += res;
          res = rdsIn.readLine();
		}
		pageInfo += "</table></form></div>";
		TemplateLoader  templLdr = null;
		// A mobile caller gets the loader built with true; noRefreshON and configPageON are called
		// on either loader before loadTemplate.
		if (mobileUser)
			templLdr = new TemplateLoader(true);
		else
			templLdr = new TemplateLoader();
		templLdr.noRefreshON();
		templLdr.configPageON();
        try{
        	templLdr.loadTemplate(client, fullAccess, tomcatGlobals.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
        }catch (Exception e){
        	// The catch closes the connection and returns, and the enclosing finally then closes
        	// the same objects again; a second close on a PrintWriter, BufferedReader or Socket
        	// has no effect.
        	System.out.println("TmplateLdr Error: "+e);
        	out.println(tomcatGlobals.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
        	rdsOut.close();
        	rdsIn.close();
        	socket.close();
        	return;
        }
		} finally {
            // This runs on every exit from the reading block, including an IOException from
            // readLine, so the socket is released on those paths as well.
            rdsOut.close();
            rdsIn.close();
            socket.close();
		}
         }// end of doGet()
         

         public void tagReplace(String startTag){
          }
     
        // Clean up resources
        public void destroy() {
        }
        
        public void StatusOverview(){
        }
}
