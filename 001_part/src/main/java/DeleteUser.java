/*
 * Removes a user entry from conf/tomcat-users.xml under the directory from getTomcatDir and asks
 * the local service to restart the web server. doGet connects to port 9200 and requires the
 * fullaccess role and a non-empty opv parameter. It hashes opv for the signed-in user with
 * TomcatGlobals.md5PW and compares the result with the password on that user's line. Unless that
 * comparison rejects the request, lines naming the user in userstringomit are dropped by copying
 * the file to tomcat-users-tmp.xml without them and copying the result back. A success page
 * redirecting to StatusOverview is written, then RESTARTTOMCAT is sent.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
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

public class DeleteUser extends HttpServlet {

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

  boolean client = false;
  boolean fullAccess = false;
 
  public void tagReplace(String tag){
  }

  public void init() throws ServletException {

    // Do required initialization
	message = "";
    
  }

  public void destroy() {
  }

  public void StatusOverview() {
  }

  public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
    HttpSession session = request.getSession();

    response.setContentType("text/html");
    
    // Connect to SMARTS process...
  	Socket sock = null;
  	PrintWriter writer = null;
  	BufferedReader reader = null;
        
    boolean connected = false;
    int connectCount=0;
    
    PrintWriter responseOutput = response.getWriter();
    
    // The body runs once: both branches break, so there is a single connection attempt.
    while (true)
    {
		try
		{
			sock = new Socket("localhost", 9200);
			writer = new PrintWriter(sock.getOutputStream(), true);
			reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			message = "connected to host...";
			connected = true;
			break;
		}
		catch (Exception E)
		{
			connectCount++;
      		message = "Couldn't connect to host...";
      		break;
		}
    }
    
    if (connected==false)
    {
    	// alert on screen
    	responseOutput.println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n<BODY>\n<H1>" + message + "</H1>\n</BODY></HTML>");
    	if (writer != null) { writer.close(); }
  		if (reader != null) { reader.close(); }
  		if (sock != null) { sock.close(); }
    	return;
    }
    
    TomcatGlobals rockGlob = new TomcatGlobals();
    rockGlob.updateUser(session, request, response);
    
	fullAccess = rockGlob.getFullAcc();
	client = rockGlob.getCli();
    
	// Users without the fullaccess role get NONE on the socket and a redirect instead of any file
	// change.
	if (request.isUserInRole("fullaccess") == false) {
		writer.println("NONE");
		responseOutput.println(rockGlob.messagePageRedirect("3", "StatusOverview", rockGlob.translate("Unauthorized access.  Redirecting...")));
		writer.close();
		reader.close();
		sock.close();
		return;
	}
    
	String userStr = "";
	String oldVerification = "";
	
	// userstringomit names the account to remove; opv is the signed-in user's own password, used
	// to confirm the request.
	userStr = request.getParameter("userstringomit");
	
	oldVerification = request.getParameter("opv");

	TomcatGlobals md5pw = new TomcatGlobals();
	md5pw.init();
	
	// A missing or empty opv is rejected before the users file is read.
	if (oldVerification == null || oldVerification.equals("")) {
      	writer.println("NONE");
      	responseOutput.println(rockGlob.messagePageRedirect( 
      			"3", 
      			"ChangeAuthInfo", 
      			rockGlob.translate("Authentication Info Update Failed.  Please check fields and retry."))
      			);
      	writer.close();
  		reader.close();
  		sock.close();
      	return;
	}
    											 
	//load current credentials, since we're just verifying old pw
	String currentPassword = "";
		
	String tcd = rockGlob.getTomcatDir();
    BufferedReader readUsers = new BufferedReader(new FileReader(tcd +"conf/tomcat-users.xml"));
    String getUserFile = "";
        
    getUserFile = readUsers.readLine();
    
    String us = request.getRemoteUser();
    
    while (getUserFile != null)
    {
    	String tempStr = getUserFile;
        
        // The quotes in the match keep similar names apart: us "bob" matches username="bob" but
        // not username="bobby".
        if (tempStr.contains("username=\"" + us + "\""))
        {
        	// Splits on double quotes, so <user username="bob" password="abc" ...> yields <user
        	// username=, bob, password=, abc; the fourth token is taken as the stored password,
        	// which holds only when username is the first attribute and password the second.
        	StringTokenizer tT = new StringTokenizer(tempStr, "\"");
        	tT.nextToken();
        	tT.nextToken();//username
        	tT.nextToken();
        	currentPassword = tT.nextToken();
        	
        	String md5Password = md5pw.md5PW(us, oldVerification);
        	
        	// A mismatch sends NONE, shows a failure redirect to ChangeAuthInfo and returns before
        	// the file is changed.
        	if (!currentPassword.equals(md5Password)) {
    	      	writer.println("NONE");
    	      	responseOutput.println(rockGlob.messagePageRedirect( 
    	      			"3", 
    	      			"ChangeAuthInfo", 
    	      			rockGlob.translate("Authentication Info Update Failed.  Please check fields and retry."))
    	      			);
    	      	readUsers.close();
    	      	writer.close();
    	  		reader.close();
    	  		sock.close();
    	      	return;
        	}
		}
		getUserFile = readUsers.readLine();
    }
    readUsers.close();

	// The lock lets only one DeleteUser request at a time rewrite the file; it does not exclude
	// code that takes a different lock.
	synchronized (DeleteUser.class) {
	BufferedReader brUsers = new BufferedReader(new FileReader(tcd +"conf/tomcat-users.xml"));
    
	//temporary user file without the deleted user
	BufferedWriter bwUsers = new BufferedWriter(new FileWriter(tcd +"conf/tomcat-users-tmp.xml"));
	
	
	// Copies each line into the temporary file except lines naming userStr; FileWriter truncates
	// on open, so the original cannot be rewritten in place while it is being read.
	String skip = brUsers.readLine();
	while (skip != null)
	{
		if (skip.contains("username=\"" + userStr + "\""))
		{
			skip = brUsers.readLine();
			continue;
		}
		bwUsers.write(skip);
		bwUsers.flush();
		
		bwUsers.newLine();
		skip = brUsers.readLine();
	}
	
	bwUsers.close();
	brUsers.close();
	
	// Second pass: copies the filtered temporary file back over tomcat-users.xml line by line.
	BufferedReader bwUpdate = new BufferedReader(new FileReader(tcd +"conf/tomcat-users-tmp.xml"));
	BufferedWriter bwWriteRock = new BufferedWriter(new FileWriter(tcd +"conf/tomcat-users.xml"));
	
	skip = bwUpdate.readLine();
    while (skip != null)
    {
    	bwWriteRock.write(skip);
        bwWriteRock.flush();        	
        bwWriteRock.newLine();
        skip = bwUpdate.readLine();
    }
    bwWriteRock.close();
    bwUpdate.close();
	}

    String osName = System.getProperty("os.name");
    
    String redirectPage = "";
    
    // The success page is written before the restart command, so the browser receives it before
    // the web server is restarted.
    redirectPage = rockGlob.messagePageRedirect( 
				      			"3", 
				      			"StatusOverview", 
				      			rockGlob.translate("Authentication Info Update Success.  Restarting Web Server..."));
	responseOutput.println(redirectPage);
	
	// Last command of the request, sent after the users file has been rewritten.
	writer.println("RESTARTTOMCAT");
	writer.flush();

	writer.close();
		reader.close();
		sock.close();
    	return;
    
  }
    
}
