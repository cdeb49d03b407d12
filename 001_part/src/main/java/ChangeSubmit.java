/*
 * Applies a password change to Tomcat's tomcat-users.xml. The admin change arrives as apo/apn/apv,
 * and an optional client change as cpo/cpn/cpv. doGet connects to the local host process on port
 * 9200 and checks the fields. It then copies the users file to tomcat-users-tmp.xml, replacing the
 * stored MD5 digest (from md5PW) of each user whose old password matches. The copy goes back over
 * the original only if every requested change found a match. The temporary file is then deleted,
 * the host is sent RESTARTTOMCAT on success or ##NOTHING## otherwise, and the browser is
 * redirected to StatusOverview or back to ChangeAuthInfo.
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
import java.security.MessageDigest;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ChangeSubmit extends HttpServlet {

Vector<String> responseVec = new Vector();
private String message; // resposne msg.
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
boolean client = false;
boolean fullAccess = false;

/**
 * The doGet locals of the same names hide these six fields, which keep their empty values.
 */
String adminOld = "";
String adminNew = "";
String adminVerify = "";
String clientOld = "";
String clientNew = "";
String clientVerify = "";
	
	
    public void init() throws ServletException{

        message = "";

    }
	
    public void tagReplace(String incStr){
	
    }
	
    /**
     * All six password parameters must be present, because each is trimmed right after it is read
     * and an absent one throws NullPointerException before the checks.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    HttpSession session = request.getSession();

    response.setContentType("text/html");

    Socket socket = null;
    PrintWriter socketOut = null;
    BufferedReader socketIn = null;


    int count = 0;

    PrintWriter out = response.getWriter();


    // CONNECT TO HOST

    try {
        // If the connection fails, a small HTML page showing message is written and doGet returns
        // before any file is touched.
        socket = new Socket("localhost", 9200);
        socketOut = new PrintWriter(socket.getOutputStream(), true);
        socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        message = "connected to host...";

                int connectFlag = 1;

    } 
    catch(Exception e) {
            message = "Couldn't connect to host...";
                        int connectFlag = 0;

            if (connectFlag == 0){
                out.println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n<BODY>\n<H1>" + message + "</H1>\n</BODY></HTML>");
                if (socketOut != null) socketOut.close();
                if (socketIn != null) socketIn.close();
                if (socket != null) socket.close();
                return;
            }
    }

	// UPDATE GLOBALS
	
	TomcatGlobals globalsRef = new TomcatGlobals();
	globalsRef.updateUser(session, request, response);	
	fullAccess = globalsRef.getFullAcc();	
	client = globalsRef.getCli();	

	// load new passwords
	String adminOld = request.getParameter("apo");
	adminOld = adminOld.trim();
	String adminNew = request.getParameter("apn");
	adminNew = adminNew.trim();
	String adminVerify = request.getParameter("apv");
	adminVerify = adminVerify.trim();
	
	String clientOld = request.getParameter("cpo");
	clientOld = clientOld.trim();
	String clientNew = request.getParameter("cpn");
	clientNew = clientNew.trim();
	String clientVerify = request.getParameter("cpv");
	clientVerify = clientVerify.trim();


	// VALIDATE NEW VALUES
	int validFlag = 1;	


	// The admin fields are required: apo must be non-empty, and apn and apv must then be non-empty
	// and equal. The client fields are checked only when cpo is given. For example, apo=a, apn=b,
	// apv=b with cpo empty passes, but an empty apo fails even with full client fields.
	if (!(adminOld.equals(""))){

		if (adminNew.equals(""))
			validFlag = 0;
		else if (adminVerify.equals(""))
			validFlag = 0;
		else if (!(adminVerify.equals(adminNew)))
			validFlag = 0;

		}
	else validFlag = 0;

	if (!(clientOld.equals(""))){

                if (clientNew.equals(""))
                        validFlag = 0;
                else if (clientVerify.equals(""))
                        validFlag = 0;
                else if (!(clientVerify.equals(clientNew)))
                        validFlag = 0;

        }


	// Bad input tells the host ##NOTHING## and redirects back to ChangeAuthInfo without opening
	// the users file.
	if (validFlag == 0){
		socketOut.println("##NOTHING##");
		out.println(globalsRef.messagePageRedirect("3", "ChangeAuthInfo", globalsRef.translate("Authentication Info Update Failed.  Please check fields and retry.")));
		socketOut.close();
		socketIn.close();
		socket.close();
		return;
		}

	// UPDATE THE AUTHENTICATION FILE
		String prefix = "";
		String suffix = "";

						String tomDir = globalsRef.getTomcatDir();



		BufferedReader theUsers = null;
		BufferedWriter tempWriter = null;
		try {
		// A full copy goes to tomcat-users-tmp.xml first; the original is overwritten only after
		// the scan shows every requested change matched.
		theUsers = new BufferedReader(new FileReader(tomDir + "/conf/tomcat-users.xml"));
		tempWriter = new BufferedWriter(new FileWriter(tomDir + "/conf/tomcat-users-tmp.xml"));

		String tmp = theUsers.readLine();
		// a change asked for is done once a line of its user was rewritten; other users' lines are kept
		boolean adminWritten = false, clientWritten = clientOld.equals("");
	
		// copy every line, rewriting the password of matching user entries
		while (!(tmp == null)){
			// A user line is split on double quotes and rebuilt token by token. <user
			// username="bob" password="H" roles="fullaccess"/> gives seven tokens: '<user
			// username=', 'bob', ' password=', 'H', ' roles=', 'fullaccess' and '/>'. So the
			// second token is the name and the fourth the stored digest. Attributes must keep that
			// order with non-empty values, since StringTokenizer skips empty tokens and a shorter
			// line throws NoSuchElementException.
			if (tmp.contains("username=")){
				String tmpString = tmp;
				String origString = tmp;
				tmp = "";
				StringTokenizer st = new StringTokenizer(tmpString, "\"");

				// The fullaccess test comes first, so a line containing both fullaccess and client
				// is handled as an admin entry.
				if (tmpString.contains("fullaccess")){

				 	tmpString = st.nextToken();
				 	tmp = tmp + tmpString + "\"";
				 	tmpString = st.nextToken();
				 	tmp = tmp + tmpString + "\"";
				 	String passedUser = "" + tmpString;
				 	tmpString = st.nextToken();
				 	tmp = tmp + tmpString + "\"";
					tmpString = st.nextToken();

					if (!(adminOld.equals(""))) {
	
		    			// Each fullaccess line whose digest equals md5PW(its name, apo) gets
		    			// md5PW(its name, apn), so every admin with that old password is changed.
		    			// Lines that don't match keep their digest.
		    			if (tmpString.equals(md5PW(passedUser, adminOld)))
						{	
						tmp = tmp + md5PW(passedUser, adminNew) + "\"";
						adminWritten = true;
						}
	    					else{
	    						tmp = tmp + tmpString + "\"";
	    					}
	    			}
					else
					{
					tmp = tmp + tmpString + "\"";
					}

	    			// The last three tokens are copied back, the final one without a trailing
	    			// quote because the original line ended with it.
	    			tmpString = st.nextToken();
	    			tmp = tmp + tmpString + "\"";	 	 
	    			tmpString = st.nextToken();
	    			tmp = tmp + tmpString + "\"";	
	    			tmpString = st.nextToken();
	    			tmp = tmp + tmpString;
					}
				else if (origString.contains("client")){

				 	tmpString = st.nextToken();
				 	tmp = tmp + tmpString + "\"";
				 	tmpString = st.nextToken();
				 	tmp = tmp + tmpString + "\"";
				 	String passedUser = "" + tmpString;
				 	tmpString = st.nextToken();
				 	tmp = tmp + tmpString + "\"";
					tmpString = st.nextToken();

					if (!(clientOld.equals(""))) {
	
		    			// The same rewrite uses cpo and cpn. clientWritten starts true when cpo is
		    			// empty, so a request with no client change needs only an admin match.
		    			if (tmpString.equals(md5PW(passedUser, clientOld)))
						{
						tmp = tmp + md5PW(passedUser, clientNew) + "\"";
						clientWritten = true;
						}
	    					else{
	    						tmp = tmp + tmpString + "\"";
	    					}
	    			}
					else
					{
					tmp = tmp + tmpString + "\"";
					}

	    			tmpString = st.nextToken();
	    			tmp = tmp + tmpString + "\"";	 	 
	    			tmpString = st.nextToken();
	    			tmp = tmp + tmpString + "\"";	
	    			tmpString = st.nextToken();
	    			tmp = tmp + tmpString;
					}			

				}	// finished scanning line...				

			// Every line, changed or not, is written with a newline, so the copy keeps the
			// original line order.
			tempWriter.write(tmp);
			tempWriter.flush();
			tempWriter.newLine();
			tmp = theUsers.readLine();
		}

		tempWriter.close();
		theUsers.close();

		// READ NEW PERMISSIONS FILE
		// REPLACE OLD WITH NEW
		if (adminWritten && clientWritten) {
		BufferedReader newUserRdr = new BufferedReader(new FileReader(tomDir + "/conf/tomcat-users-tmp.xml"));
		BufferedWriter newUserWtr = new BufferedWriter(new FileWriter(tomDir + "/conf/tomcat-users.xml"));	
		tmp = newUserRdr.readLine();

		// scanning file here 
		while (!(tmp == null))
			{
			newUserWtr.write(tmp);
			newUserWtr.newLine();
			newUserWtr.flush();
			tmp = newUserRdr.readLine();
			}
		newUserWtr.close();
            	newUserRdr.close();
		}
		// The temporary file is deleted whether or not it was copied back; a failed delete only
		// prints to standard output.
		try {

                File file = new File(tomDir + "/conf/tomcat-users-tmp.xml");
                if(file.exists()){
                    file.delete();
                    }
                }
                catch (Exception e){
                System.out.println("Error deleteing file...");
                }
		
		
		int failFlag = adminWritten && clientWritten ? 0 : 1;


		if (failFlag != 0){
			socketOut.println("##NOTHING##");
			out.println(globalsRef.messagePageRedirect("3", "ChangeAuthInfo", globalsRef.translate("Authentication Info Update Failed.  Please check fields and retry.")));
			}
		else{
				// On success the host is sent RESTARTTOMCAT, and the redirect text tells the user
				// the web server is restarting.
				socketOut.println("RESTARTTOMCAT");
				out.println(globalsRef.messagePageRedirect("3", "StatusOverview", globalsRef.translate("Authentication Info Update Success.  Restarting Web Server...")));
			}				


	socketOut.flush();
	socketOut.close();
	socketIn.close();
	socket.close();
		} finally {
		// Closes the file streams and socket on any exit, including exceptions during the copy; on
		// the normal path they are already closed.
		if (tempWriter != null) tempWriter.close();
		if (theUsers != null) theUsers.close();
		socketOut.close();
		socketIn.close();
		socket.close();
		}

		
		}
		
	public void destroy(){

	}

	/**
	 * Returns the lowercase hex MD5 of the first argument, a fixed middle string and the second
	 * argument joined by colons. Callers pass the user name first and the plain password second,
	 * so a digest belongs to one user. On any exception it prints to standard output and returns
	 * an empty string.
	 */
	public String md5PW(String password, String passwordMD5){

	String passDigesting = "";
	String digestInput = password + ":" + "RockHound" + ":" + passwordMD5;
	MessageDigest mdPW = null;


	try{
	byte[] bytesOfMessage = digestInput.getBytes("UTF-8");
	MessageDigest md = MessageDigest.getInstance("MD5");
	
	byte[] thedigest = md.digest(bytesOfMessage);	

	StringBuffer hexString = new StringBuffer();
    		// A 16-byte MD5 gives 32 characters. Byte 0x0A becomes 0x10A, printed as 10a, and
    		// substring(1, 3) keeps 0a; a negative byte such as 0xF3 is masked to 0..255 first.
    		for (int i=0;i<thedigest.length;i++) {
			// two hex digits per byte, keeping the leading zero
			hexString.append(Integer.toHexString((0xFF & thedigest[i]) | 0x100).substring(1, 3));
    		}
    	passDigesting = hexString.toString();
	}
	catch (Exception e){
	System.out.println("Failed to digest pw... ?");
	}

	return passDigesting;
	}


}
