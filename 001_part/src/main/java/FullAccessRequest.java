/*
 * Records a visit for the current user and session, decides whether that session holds the single
 * full-access admin slot kept by TomcatGlobals, and redirects to /StatusOverview. A session's key
 * is the remote user name followed by the session id. The user map from getUserInfo stores each
 * key's last-seen time in milliseconds as a string. A caller in the fullaccess role claims the
 * slot when it is NONE; a known session also takes it over from another holder, but a new session
 * does not.
 */
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FullAccessRequest extends HttpServlet {
	 	/**
	 	 * These fields are shared by all requests to this instance; doGet writes only fullAccess
	 	 * and client and uses its own local mobile.
	 	 */
	 	Vector									responseVec 			= new Vector();
		private String							message;
		String 									smartsID = "", productID = "", productSSN = "";
		String 									pageInfo = "", currentPage = "Overview", triggered = "";
		String 									lastEventTime = "", eventCount = "", totalEvents = "", lastTriggerTime = "", alarmStatus = "";
		String									mobile = "false";
		boolean									client = false;
		boolean									fullAccess = false;
    
    	public void init() throws ServletException {
    	    message = "";
       	}

    	
        // Process the HTTP Get request
        public void doGet(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException {
	        HttpSession		session = request.getSession();
	
	        response.setContentType("text/html");
	        // Only the exact parameter value true makes the redirect carry mobile=true; any other
	        // value, or no parameter, keeps false.
	        String mobile = "false";
	        if (request.getParameter("mobile") != null){
				  if (request.getParameter("mobile").equals("true")) {
					  mobile = "true";
				  }	
				  else if (request.getParameter("mobile").equals("false")) {
					  mobile = "false";
				  }
			}
	        String user = request.getRemoteUser();
	        try{
	        	TomcatGlobals gblVal = new TomcatGlobals();
	        	gblVal.updateLoginCount();
	        	HashMap userList = gblVal.getUserInfo();
	        	// String concatenation turns a missing remote user into the text null, so a
	        	// request without a user is keyed as null plus the session id.
	        	String user2 = user + session.getId();
	        	if (userList.containsKey(""+user2)){
	       			// The stored time must parse as a long, or NumberFormatException goes to the
	       			// catch below and a 500 is sent instead of the redirect. The entry is then
	       			// refreshed to the current time.
	       			long tmpTme = Long.parseLong((String)userList.get(user2));
	       			userList.put(user2, ""+System.currentTimeMillis());
	        		if (request.isUserInRole("fullaccess")){
		        		if (gblVal.getAdminSession().equals("NONE")){
		        			gblVal.setAdminSession(""+user2);
		        			response.sendRedirect("/StatusOverview?mobile="+mobile);
		        			fullAccess = true;
		        		}
		        		else if (gblVal.getAdminSession().equals(user2)){
		        			response.sendRedirect("/StatusOverview?mobile="+mobile);
		        		}
		        		else{
		        			// On this known-session branch the slot is taken even when another
		        			// session holds it, and the fullAccess and client fields are left
		        			// unchanged.
		        			gblVal.setAdminSession(user2);
		        			response.sendRedirect("/StatusOverview?mobile="+mobile);
		        		}
	        		}
	        		else response.sendRedirect("/StatusOverview?mobile="+mobile);
	        	}
	        	else{
	        		userList.put(""+user2, ""+System.currentTimeMillis());
	        		// determine ability to view things based on user
			       	if (request.isUserInRole("fullaccess")){
		        		if (gblVal.getAdminSession().equals("NONE")){
		        			gblVal.setAdminSession(""+user2);
		        			fullAccess = true;
		        		}
		        		else if (gblVal.getAdminSession().equals(user2)){
		        			fullAccess = true;
		        		}
		        		else {
		        			// A new session in the role that finds the slot held by someone else
		        			// gets no full access and does not take the slot.
		        			fullAccess = false;
		        		}
		        	}
		        	else {
		        		// Callers outside the fullaccess role are marked as clients.
		        		client = true;
		        		fullAccess = false;
		        	}
			       	response.sendRedirect("/StatusOverview?mobile="+mobile);
	        	}
	        }catch(Exception e){
	        	System.out.println("Error: "+e);
	        	// sendRedirect commits the response, so an exception thrown after a redirect is
	        	// only logged.
	        	if (!response.isCommitted()) {
	        		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        	}
	        }
	
	
         }// end of doGet()
         

         public void tagReplace(String startTag){
          }
     
        // Clean up resources
        public void destroy() {
        }
        
        public void FullAccessRequest(){
        }
}
