/*
 * Serves the File Upload page by fetching its content from a local line-based service and wrapping
 * it in the shared page template. doGet opens a socket to localhost port 9200, sends the
 * FILEUPLOAD command and collects reply lines until a ##END## line or the end of the stream.
 * StationID, ProductID and ProductSSN lines become the header values, and every other line is
 * joined into the page body. TemplateLoader then writes that body to the response, along with the
 * access flags TomcatGlobals reports for the current user. The connection is closed on the normal
 * path and on the template-failure path.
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

public class FileUpload extends HttpServlet {
	 	/**
	 	 * Every request to this servlet instance shares these fields. doGet declares locals with
	 	 * the same names for responseVec, message, the three ids, pageInfo, client and fullAccess,
	 	 * so those fields keep their initial values; only currentPage is read, as the page title.
	 	 */
	 	Vector									responseVec 			= new Vector();
		private String							message;
		String 									smartsID = "", productID = "", productSSN = "";
		String 									pageInfo = "", currentPage = "File Upload", triggered = "";
		String 									lastEventTime = "", eventCount = "", totalEvents = "", lastTriggerTime = "", alarmStatus = "";
		boolean									client = false;
		boolean									fullAccess = false;
    
    	public void init() throws ServletException {
       	}

    
        // Process the HTTP Get request
        public void doGet(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException {
        HttpSession		session = request.getSession();
        Vector responseVec;
        String message;
        String smartsID = "", productID = "", productSSN = "", pageInfo = "";
        boolean client, fullAccess;

        response.setContentType("text/html");
        boolean isConnected = false;
        Socket socket = null;
        PrintWriter rdsOut = null;
        BufferedReader rdsIn = null;
        int esiteStandalone = 0;
        PrintWriter out = response.getWriter();
		
		// A failed connect ends the request with a small HTML page showing the message, before any
		// user lookup or template work.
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
		// The two flags are read right after updateUser has been given this request's session,
		// request and response.
		tomcatGlobals.updateUser(session, request, response);
		fullAccess = tomcatGlobals.getFullAcc();
		client = tomcatGlobals.getCli();
		
		responseVec = new Vector();
		rdsOut.println("FILEUPLOAD");
		rdsOut.flush();
		rdsIn.mark(0);
		
		// If the first readLine returns null, one more read is made; a second null skips the loop
		// and leaves the page body empty.
		String inputleft = rdsIn.readLine();
		if (inputleft == null){
			inputleft = rdsIn.readLine();
		}
		// If the service closes the stream before sending ##END##, the loop stops at null and
		// keeps whatever lines arrived.
		while(inputleft != null && ! inputleft.equals("##END##")){
			responseVec.add(inputleft);
			inputleft = rdsIn.readLine();
		}
		pageInfo = "";
		String eventItem = "";
		String btnVal = "";
		StringTokenizer st;
		// Each identifier line is split on '=' and only the second token is kept, so
		// 'StationID=A=B' gives 'A'; a line 'StationID=' has no second token, and nextToken throws
		// NoSuchElementException out of doGet. Because matching uses startsWith, any line that
		// begins with one of the three names counts as that field. All other lines are appended to
		// pageInfo with no separator.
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
	          else 
	              pageInfo += psInfo;
		}
		TemplateLoader  templLdr = new TemplateLoader();
        try{
        	templLdr.loadTemplate(client, fullAccess, tomcatGlobals.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
        }catch (Exception e){
        	// The error is logged to standard output and a redirect page to StatusOverview is
        	// written in place of the template; the connection is closed before returning.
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
        
        /**
         * Declared void, so Java treats this as an ordinary empty method, not a constructor.
         */
        public void StatusOverview(){
        }
}
