/*
 * Builds the user-management page for a signed-in user who holds the fullaccess role. doGet opens
 * a line-based socket to a local host process on port 9200, sends CHANGEAUTHINFO and collects
 * reply lines up to ##END##, taking only the StationID value from them. It then reads the admin
 * and client name lists from TomcatGlobals and builds three HTML forms into pageInfo: change
 * password, add user and delete user. TemplateLoader wraps that HTML in the mobile or desktop
 * page. After the connection succeeds, every exit path closes the socket and its streams.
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

public class ChangeAuthInfo extends HttpServlet {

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
	
	
	public void init() throws ServletException{

		message = "";

	}
	
	public void tagReplace(String incStr){
	
	}
	
/**
 * Writes exactly one response body: a plain connect-failure line, a redirect page or the template
 * page.
 */
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	HttpSession session = request.getSession();

        response.setContentType("text/html");

        Socket socket = null;
        PrintWriter socketOut = null;
        BufferedReader socketIn = null;


	int count = 0;

	// These locals hide the fields of the same names, so smartsID, pageInfo, client and fullAccess
	// set here never reach the fields, while productID, productSSN and currentPage are still read
	// from the fields.
	Vector<String> responseVec = new Vector<String>();
	String smartsID = "";
	String pageInfo = "";
	boolean client = false;
	boolean fullAccess = false;

        PrintWriter out = response.getWriter();



        // CONNECT TO HOST

        try {
            // Host and port are fixed; if the connection is refused, the catch below writes a
            // plain-text line and returns before any user or role lookup.
            socket = new Socket("localhost", 9200);
            // Autoflush is on, so each println command reaches the host at once.
            socketOut = new PrintWriter(socket.getOutputStream(), true);
            socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            message = "connected to host...";

                        int connectFlag = 1;

        } 
        catch(Exception e) {
                message = "Couldn't connect to host...";
                int connectFlag = 0;

                if (connectFlag == 0){
                        if (socketOut != null) socketOut.close();
                        if (socketIn != null) socketIn.close();
                        if (socket != null) socket.close();
                        out.println("Couldn't connect to host...");
                        return;
                }
        }

	try {
	TomcatGlobals glablsRef = new TomcatGlobals();
	glablsRef.updateUser(session, request, response);
	
	int passed = 0;

	String userName = request.getRemoteUser();
	String userHashName = userName + session.getId();

	boolean isMobile;
	
	// A mobile value of "true" or "false" stores the preference under userHashName, which is the
	// remote user name followed by the session id (bob and A1B2 give bobA1B2). Any other value, or
	// no parameter, reads the stored choice back.
	if (request.getParameter("mobile") != null)
	{	
		if(request.getParameter("mobile").equals("true"))
		{
			isMobile = true;
			glablsRef.setMobileUser(userHashName);
		}
		else if (request.getParameter("mobile").equals("false"))
		{
			isMobile = false;
			glablsRef.setNonMobileUser(userHashName);
		}
		else
		{
			isMobile = glablsRef.isMobileUser(userHashName);	
		}
	}
	else
	{
		isMobile = glablsRef.isMobileUser(userHashName);	
	}



	// UPDATE GLOBALS
	fullAccess = glablsRef.getFullAcc();
	client = glablsRef.getCli();

	// The role check comes after connecting, so the host is still sent NONE before the redirect to
	// StatusOverview, and nothing else is rendered.
	if (!request.isUserInRole("fullaccess")){
		socketOut.println("NONE");
		out.println(glablsRef.messagePageRedirect("3", "StatusOverview", glablsRef.translate("Unauthorized access.  Redirecting...")));
		socketOut.close();
		socketIn.close();
	        socket.close();
		return;
		}

	// The new-user form carries this session's token, which NewUserSubmit asks for.
	String formToken = (String) session.getAttribute("formtoken");
	// The token is created only when the session has none, so every page view in one session
	// carries the same token. 130 random bits printed in base 32 give at most 26 digits (130 / 5).
	if (formToken == null) {
		formToken = new java.math.BigInteger(130, new java.security.SecureRandom()).toString(32);
		session.setAttribute("formtoken", formToken);
	}

	// The host answers with lines closed by a ##END## line; all of them are buffered in
	// responseVec before any parsing.
	socketOut.println("CHANGEAUTHINFO");
	socketOut.flush();
	socketIn.mark(0);

	String tmp = socketIn.readLine();
	
	// need to block until system responds...
	
	if (tmp == null)
		tmp = "##END##";


	// A null first reply is turned into ##END## so the loop is skipped, and a stream that ends
	// before ##END## also ends the loop, keeping whatever arrived.
	while(tmp != null && !(tmp.equals("##END##")))
	{
		responseVec.add(tmp);
		tmp = socketIn.readLine();
	}
	
	
	// ITERATE THRU VECTOR
	String startDate = "";
	String startTime = "";

	for (int whatArray = 0; whatArray < responseVec.size(); whatArray++){

		tmp = responseVec.elementAt(whatArray);

		// Only StationID lines are used; StationID=S1 gives smartsID S1, a later StationID line
		// overrides an earlier one, and a line with nothing after '=' makes nextToken throw
		// NoSuchElementException.
		if (tmp.startsWith("StationID")){
			StringTokenizer st = new StringTokenizer(tmp, "=");
			st.nextToken();
			smartsID = st.nextToken();
			}
		}

		String tomDir = glablsRef.getTomcatDir();

		// The path is the Tomcat directory followed directly by conf/. If the file can't be
		// opened, FileNotFoundException leaves doGet through the finally block.
		BufferedReader theUsers = new BufferedReader(new FileReader(tomDir + "conf/tomcat-users.xml"));
		tmp = theUsers.readLine();

		while (!(tmp == null)){
			tmp = theUsers.readLine();
			}
		theUsers.close();
	
	
		glablsRef.init();

		// pageInfo gathers three forms. The first is a GET to UserUpdateAuth with userstring, upo,
		// upn and upv. The second is a POST to NewUserSubmit with formtoken, usertypeselect
		// (adminadd or clientadd), newuser, npn and npv. The third is a GET to DeleteUser with
		// userstringomit and opv.
		pageInfo = "<center><div><form class=\"myform\" method=\"GET\" action=\"UserUpdateAuth\"><table><tr><td colspan=\"2\"><b>" + glablsRef.translate("User Password Change") + ":</b></td></tr><tr><td colspan=\"2\">";

		tmp = glablsRef.translate("User Name") + ": <select name=\"userstring\">";
	
		int aa = 0;
		// The change list holds every admin and then every client, each name used as both option
		// value and label.
		for (aa = 0; aa < glablsRef.getAdmins().size(); aa++)
			{
			tmp = tmp + "<option value = \"" + glablsRef.getAdmins().elementAt(aa) + "\">" + glablsRef.getAdmins().elementAt(aa) + "</option>";
			}

		for (aa = 0; aa < glablsRef.getClients().size(); aa++)
			{
			tmp = tmp + "<option value = \"" + glablsRef.getClients().elementAt(aa) + "\">" + glablsRef.getClients().elementAt(aa) + "</option>";
			}	
	
		tmp = tmp + "</select>";
		pageInfo = pageInfo + tmp + "</td></tr><tr><td>" + glablsRef.translate("Old Password") + ":</td><td><input type=\"password\" name=\"upo\" autocomplete=\"off\"/ ></td></tr><td>" + glablsRef.translate("New Password") + ":</td><td><input type=\"password\" name=\"upn\" autocomplete=\"off\"/ ></td></tr><tr><td>" + glablsRef.translate("Verify New Password") + ":</td><td><input type=\"password\" name=\"upv\" autocomplete=\"off\"/ ></td></tr><tr><td colspan=\"2\"><input type=\"submit\" value=\"Submit\" /></td></tr></table><p></p><p></p></form><form class=\"myform\" method=\"POST\" action=\"NewUserSubmit\"><input type=\"hidden\" name=\"formtoken\" value=\"" + formToken + "\"><table><tr><td colspan=\"2\"><b>" + glablsRef.translate("Add New User") + ":</b></td></tr><tr><td colspan=\"2\">" + glablsRef.translate("User Type") + ": <select name=\"usertypeselect\"><option value=\"adminadd\">" + glablsRef.translate("Admin") + "</option><option value=\"clientadd\">" + glablsRef.translate("Client") + "</option></select></td></tr><tr><td>" + glablsRef.translate("New UserName") + ":</td><td><input type=\"text\" name=\"newuser\" autocomplete=\"off\"/ ></td></tr><tr><td>" + glablsRef.translate("New Password") + ":</td><td><input type=\"password\" name=\"npn\" autocomplete=\"off\"/ ></td></tr><tr><td>" + glablsRef.translate("Verify New Password") + ":</td><td><input type=\"password\" name=\"npv\" autocomplete=\"off\"/ ></td></tr><tr><td colspan=\"2\"><input type=\"submit\" value=\"Submit\" /></td></tr></table></form><p></p><p></p><form class=\"myform\" method=\"GET\" action=\"DeleteUser\"><table><tr><td colspan=\"2\"><b>" + glablsRef.translate("Delete User") + ":</b></td></tr><tr><td colspan=\"2\">";



		// configure and display the delete form.  omit the current admin.
		tmp = glablsRef.translate("User Name") + ": <select name=\"userstringomit\">";

		aa = 0;
		// Only admins are compared with the remote user name; every client is listed.
		for (aa = 0; aa < glablsRef.getAdmins().size(); aa++)
			{
			if (!((glablsRef.getAdmins().elementAt(aa)).equals(request.getRemoteUser()))){
			tmp = tmp + "<option value = \"" + glablsRef.getAdmins().elementAt(aa) + "\">" + glablsRef.getAdmins().elementAt(aa) + "</option>";
				}
			}

		for (aa = 0; aa < glablsRef.getClients().size(); aa++)
			{
			tmp = tmp + "<option value = \"" + glablsRef.getClients().elementAt(aa) + "\">" + glablsRef.getClients().elementAt(aa) + "</option>";
			}

		tmp = tmp + "</select>";		
		pageInfo = pageInfo + tmp + "</td></tr><tr><td>" + glablsRef.translate("Enter Admin Password") + ":</td><td><input type=\"password\" name=\"opv\" autocomplete=\"off\"/ ></td></tr><tr><td colspan=\"2\"><input type=\"submit\" value=\"Submit\" /></td></tr></table></form>"; 
		pageInfo = pageInfo + "</div>";
		
		Object displayed = null;
		
		TemplateLoader ldr = null;
		
		if (isMobile)
		{	ldr = new TemplateLoader(true);
		}
		else
		{
			ldr = new TemplateLoader();
		}

		ldr.noRefreshON();

		try{
		// The page title is the translated currentPage field, "Passwords"; productSSN and
		// productID are the fields, which stay empty strings because nothing here assigns them.
		ldr.loadTemplate(client, fullAccess, glablsRef.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
		}	
		catch (Exception e){
		// A template error is printed to standard output and the user gets a redirect to
		// StatusOverview; the streams are closed here and again by finally.
		System.out.println("TmplateLdr Error: " + e);
		out.println(glablsRef.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
		socketOut.close();
                socketIn.close();
                socket.close();
                return;
		}

	} finally {
// Runs on every exit from the try, including exceptions and the early returns that already closed
// the streams.
socketOut.close();
socketIn.close();
socket.close();
	}


		}
	public void destroy(){

	}
	
	public void StatusOverview(){
	
	}



}
