/*
 * Handles a POST that adds a login entry to the web container's conf/tomcat-users.xml and then
 * asks a service on localhost port 9200 to restart the server. It first opens the socket; if that
 * fails, it shows an error page and stops. It then requires the "fullaccess" role, a form token
 * matching the session's "formtoken", non-empty fields, a user type of adminadd or clientadd, and
 * matching passwords. Each refusal sends "NONE" over the socket and shows a redirect page built by
 * TomcatGlobals. On success it writes a temporary copy with the new entry, copies that over the
 * original and sends "RESTARTTOMCAT".
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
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

public class NewUserSubmit extends HttpServlet {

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
	
	
	public void init() throws ServletException {
		message = "";		
	}

	public void destroy() {
		// do nothing
	}
	
	public void tagReplace(String line) {
	}
	
	public void StatusOverview() {
	}

	// Escapes a value for use inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// for example a"b becomes a&quot;b, whereas replacing & last would give a&amp;quot;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// Posted only, with the token of the ChangeAuthInfo form, so a link from elsewhere adds no user.
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		
		HttpSession session = request.getSession();
		String message = "";
		response.setContentType("text/html");
		Socket socket = null;
		PrintWriter writer = null;
		BufferedReader reader = null;
		boolean messageRead = false;
		PrintWriter out = response.getWriter();
		try {
			// The reply to the local service is one line per request: "NONE" when the request is
			// refused, "RESTARTTOMCAT" after the file is rewritten.
			socket = new Socket("localhost", 9200);
			// Autoflush is on, so each println reaches the service at once.
			writer = new PrintWriter(socket.getOutputStream(), true);
			reader = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
			message = "connected to host...";
			messageRead = true;
		} catch (Exception e) {
			message = "Couldn't connect to host...";
		}
		// The constructor can fail before writer or reader exists, so each is closed only if it
		// was created.
		if (messageRead == false) {
			// Report the failed connection to the local service
			out
					.println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n"
							+ "<BODY>\n" + "<H1>"
							+ message
							+ "</H1>\n"
							+ "</BODY></HTML>");
			if (writer != null) {
				writer.close();
			}
			if (reader != null) {
				reader.close();
			}
			if (socket != null) {
				socket.close();
			}
			return;
		}

		TomcatGlobals globals = new TomcatGlobals();
		globals.updateUser(session, request, response);
		fullAccess = globals.getFullAcc();
		client = globals.getCli();
		
		// The role comes from the container's own login check, and it is tested before any form
		// parameter is read.
		if (request.isUserInRole("fullaccess") == false) {
			writer.println("NONE");
			// Redirect unauthorized access
			out.println(globals.messagePageRedirect("3", "StatusOverview", globals.translate("Unauthorized access.  Redirecting...")));
			writer.close();
			reader.close();
			socket.close();
			return;
		}
		String userTypeSelect = request.getParameter("usertypeselect");
		String newUser = request.getParameter("newuser");
		String newPassword = request.getParameter("npn");
		String newPasswordVerify = request.getParameter("npv");

		TomcatGlobals userGlobals = new TomcatGlobals();

		// A missing session token fails the check before equals is called. The user type must be
		// one of the two values that later choose the role list.
		if (session.getAttribute("formtoken") == null || !session.getAttribute("formtoken").equals(request.getParameter("formtoken"))
				|| newUser == null || newPassword == null || newPasswordVerify == null || newUser.equals("") || newPassword.equals("") || newPasswordVerify.equals("")
				|| userTypeSelect == null || !(userTypeSelect.equals("adminadd") || userTypeSelect.equals("clientadd"))) {
			writer.println("NONE");
			out
					.println(globals.messagePageRedirect("3", "ChangeAuthInfo", globals.translate("Authentication Info Update Failed.  Please check fields and retry.")));
			writer.close();
			reader.close();
			socket.close();
			return;
		} else {
			// A password mismatch shows the same failure message as an empty or invalid field.
			if (newPassword.equals(newPasswordVerify) == false) {
				writer.println("NONE");
				out
						.println(globals.messagePageRedirect("3", "ChangeAuthInfo", globals.translate("Authentication Info Update Failed.  Please check fields and retry.")));
				writer.close();
				reader.close();
				socket.close();
				return;
			} else {
				String escapedUser = escapeXmlAttribute(newUser);
				// Refuse to add a user that is already listed
				BufferedReader br1 = new BufferedReader(new FileReader(globals
						.getTomcatDir()
						+ "conf/tomcat-users.xml"));
				String fileLine1 = br1.readLine();
				
				while (fileLine1 != null) {
					// The escaped name is searched for because that is how it is stored. The
					// closing quote is part of the pattern, so "bob" matches username="bob" but
					// not username="bobby".
					if (fileLine1.contains("username=\"" + escapedUser + "\"")) {
						writer.println("NONE");
						out
								.println(globals.messagePageRedirect("3", "ChangeAuthInfo", globals.translate("Authentication Info Update Failed.  User already exists? Please check fields and retry.")));
						br1.close();
						writer.close();
						reader.close();
						socket.close();
						return;
					}
					fileLine1 = br1.readLine();
				}
				
				br1.close();
				// Write a copy with the new user inserted before the first existing user entry
				br1 = new BufferedReader(new FileReader(globals
						.getTomcatDir()
						+ "conf/tomcat-users.xml"));
				BufferedWriter bw2 = new BufferedWriter(new FileWriter(globals
						.getTomcatDir()
						+ "conf/tomcat-users-tmp.xml"));
				String fileLine = br1.readLine();
				boolean foundIt = false;
				while (fileLine != null) {
					// The new entry goes just above the first line that contains username=, and
					// foundIt keeps later user lines from getting another copy. If no line
					// contains username=, the copy is written without a new entry.
					if (fileLine.contains("username=") && foundIt == false) {
						String role = "";
						if (userTypeSelect.equals("adminadd")) {
							// adminadd gets the fullaccess role and clientadd gets the client
							// role. Both also get the same three other roles.
							role = "fullaccess, tomcat, admin, manager-gui";
						} else if (userTypeSelect.equals("clientadd")) {
							role = "client, tomcat, admin, manager-gui";
						} 
						// The stored password is whatever md5PW returns for the user name and
						// password together, written as one self-closing user element.
						bw2.write("<user username=\"" + escapedUser + "\" password=\"" + userGlobals.md5PW(newUser, newPassword) + "\" roles=\"" + role + "\"/>");
						bw2.flush();
						bw2.newLine();
						foundIt = true;
					} 
					bw2.write(fileLine);
					bw2.flush();
					bw2.newLine();
					fileLine = br1.readLine();
				}
				bw2.close();
				br1.close();
				// Copy the updated file back over the original
				br1 = new BufferedReader(new FileReader(globals
						.getTomcatDir()
						+ "conf/tomcat-users-tmp.xml"));
				// The temporary file is copied back line by line over the original and is left in
				// place afterwards. newLine writes the platform line separator after each line.
				BufferedWriter bw3 = new BufferedWriter(new FileWriter(globals
						.getTomcatDir()
						+ "conf/tomcat-users.xml"));
				fileLine = br1.readLine();
				while (fileLine != null) {
					bw3.write(fileLine);
					bw3.flush();
					bw3.newLine();
					fileLine = br1.readLine();
				}
					bw3.close();
					br1.close();
				
				System.getProperty("os.name");
				
					// The success page is printed before the restart request is sent. writer.flush
					// ensures the service receives RESTARTTOMCAT before the socket is closed.
					out
							.println(globals.messagePageRedirect("3", "StatusOverview", globals.translate("Authentication Info Update Success.  Restarting Web Server...")));
					writer.println("RESTARTTOMCAT");
					writer.flush();
					
				
				writer.close();
				reader.close();
				socket.close();
				return;
			}
		}
	}
}
