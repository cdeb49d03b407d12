/*
 * Changes a Tomcat user's password in conf/tomcat-users.xml on a GET request. doGet opens a socket
 * to port 9200 on the local host, rejects callers outside the fullaccess role, checks that the
 * old, new and verify parameters are present and that new equals verify, then rewrites the users
 * file through a temporary copy, swapping the hash of the old password for the hash of the new one
 * on that user's line. Each exit after the connection sends one word over the socket: NONE,
 * NOTHING on failure, or RESTARTTOMCAT once the file has been replaced.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserUpdateAuth extends HttpServlet{
	Vector responseVec = new Vector();
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Passwords";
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

	boolean client=false;
	boolean fullAccess = false;
	
	public void init() throws ServletException
   	{
		//global init
		message = "";
	}
	
	public void doGet (HttpServletRequest request, HttpServletResponse response)
         	throws ServletException, IOException {
		
		//get session from incoming request
		HttpSession session = request.getSession();
		response.setContentType("text/html");
		//Open a socket connection to KMI.
		
		Socket socket = null;
        PrintWriter socketOut = null;
        BufferedReader socketIn = null;
		int counter=0;
		
		boolean connected = false;
        PrintWriter out = response.getWriter();	
		
		try {
			// If this connection fails, the user gets a one-line error page and the users file is
			// never opened.
			socket = new Socket("localhost", 9200);
			socketOut = new PrintWriter(socket.getOutputStream(), true);
			socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			message = "connected to host...";
			connected = true;
			
		} catch (Exception e) {
			
			message = "Couldn't connect to host...";
			
			if(connected==false){
				out.println(
						"<HTML>\n" +
						"<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n" +
						"<BODY>\n" +
						"<H1>" + message + "</H1>\n" +
						"</BODY></HTML>");
				
				if(socketOut != null){
					socketOut.close();
				}
				if(socketIn != null){
					socketIn.close();
				}
				if(socket != null){
					socket.close();
				}
				return;
			}
			
		}
		
		
		//Use java global to get server root & other info
		TomcatGlobals globals = new TomcatGlobals();
		globals.updateUser(session,request, response);
		fullAccess = globals.getFullAcc();
		client = globals.getCli();

		// make sure this has fullaccess or pathway for the client
		if(!request.isUserInRole("fullaccess")){
			
			socketOut.println("NONE");
			out.println(globals.messagePageRedirect("3","StatusOverview",globals.translate("Unauthorized access.  Redirecting...")));

        	socketOut.close();
        	socketIn.close();
        	socket.close();
        	    
        	return;		
		}
		
		//get post data:  userstring (login), old password (upo), new (upn), verify(upv)
		String userToChange = request.getParameter("userstring");
		String oldPW = request.getParameter("upo");
		String newPW = request.getParameter("upn");
		String verifyPW = request.getParameter("upv");
		
		//check for missing data
		if(oldPW == null || newPW == null || verifyPW == null || oldPW.equals("") || newPW.equals("") || verifyPW.equals("")){
			
			out.println(globals.messagePageRedirect("3","ChangeAuthInfo",globals.translate("Authentication Info Update Failed.  Please check fields and retry.")));
        	socketOut.println("NOTHING");
        	socketOut.flush();
        	
        	socketOut.close();
        	socketIn.close();
        	socket.close();
        	    
        	return;
		}
		
		//check for bad verification
		if(newPW.equals(verifyPW)==false){
			
			out.println(globals.messagePageRedirect("3","ChangeAuthInfo",globals.translate("Authentication Info Update Failed.  Please check fields and retry.")));
        	socketOut.println("NOTHING");
        	socketOut.flush();
        	
        	socketOut.close();
        	socketIn.close();
        	socket.close();
        	    
        	return;
		}
		
		//we have data, update the password for current client
		BufferedReader in = new BufferedReader(new FileReader(globals.getTomcatDir()+"conf/tomcat-users.xml"));
		// Changes go to tomcat-users-tmp.xml first; the real file is only rewritten once the
		// user's line has been found with a matching old password.
		BufferedWriter out_file = new BufferedWriter(new FileWriter(globals.getTomcatDir()+"conf/tomcat-users-tmp.xml"));
		String line=in.readLine();
		TomcatGlobals globals2 = new TomcatGlobals();		
		boolean found = false;
		
		 //write a tmp file then write it back out
        while (line != null){
            
        	boolean good = false;

        	//note the 'username="' gets us to the right line
        	if (line.contains("username=\"" + userToChange + "\"")){
        		
        		// Check the old password
        		if(line.contains(globals2.md5PW(userToChange,oldPW))){
        			good=true;
        			found=true;
        		}else{
        			//bad old password
        			out_file.close();
        			in.close();
        			
        			out.println(globals.messagePageRedirect("3","ChangeAuthInfo",globals.translate("Authentication Info Update Failed.  Please check fields and retry.")));
                	socketOut.println("NOTHING");
                	socketOut.flush();
                	
                	socketOut.close();
                	socketIn.close();
                	socket.close();
                	    
                	return;	
        		}
        	}
        	
        	if(good){
                String oldOfTheOld = globals2.md5PW(userToChange,oldPW);
                String newNew = globals2.md5PW(userToChange,newPW);
                
                // Only that user's line is changed, by replacing the old hash text with the new
                // hash; every other line is copied as read.
                line = line.replace(oldOfTheOld, newNew);
        	}
        	
        	//write change to tmp file
        	out_file.write(line);
            out_file.flush();
            out_file.newLine();
        	
            line=in.readLine();
        	
        	
        }

        out_file.close();
        in.close();
        
        // When no line names the user, the temp file is removed and the real users file is left
        // untouched.
        if(!found){
        	new File(globals.getTomcatDir()+"conf/tomcat-users-tmp.xml").delete();
        	out.println(globals.messagePageRedirect("3","ChangeAuthInfo",globals.translate("Authentication Info Update Failed.  Please check fields and retry.")));
        	socketOut.println("NOTHING");
        	socketOut.flush();
        	
        	socketOut.close();
        	socketIn.close();
        	socket.close();
        	    
        	return;
        }
        
        // Now just read out of temp and overwrite the real one with changes.
        
        //next read temp file and write out 
        in = new BufferedReader(new FileReader(globals.getTomcatDir()+"conf/tomcat-users-tmp.xml"));
        // The temp file is copied back line by line rather than renamed, and newLine ends every
        // line, so the result ends with a line break.
        out_file = new BufferedWriter(new FileWriter(globals.getTomcatDir()+"conf/tomcat-users.xml"));
        line=in.readLine();
        
        while (line != null){
            
        	out_file.write(line);
            out_file.flush();
            out_file.newLine();
            line=in.readLine();
        	
        	
        }
        
        out_file.close();
        in.close();
        
        File f = new File(globals.getTomcatDir()+"conf/tomcat-users-tmp.xml");
        f.delete();
        
		
        //now go to status page
        out.println(globals.messagePageRedirect("3","StatusOverview",globals.translate("Authentication Info Update Success.  Restarting Web Server...")));
        
    	// Asks the local service to restart the web server, as the page text announces.
    	socketOut.println("RESTARTTOMCAT");
    	socketOut.flush();
    	
    	socketOut.close();
    	socketIn.close();
    	socket.close();
		
	}
	
	public void tagReplace (String tag){}
	
	public void destroy(){}
	
	public void StatusOverview(){}
}
