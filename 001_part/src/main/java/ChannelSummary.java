/*
 * Renders the channel summary page. doGet opens a socket to the local host process on port 9200,
 * sends CHANNELSUMMARY and reads reply lines until ##END##. Lines starting with StationID,
 * ProductID or ProductSSN supply the values passed to loadTemplate, and every other line is
 * appended unchanged as HTML body text. TemplateLoader then writes the mobile or desktop page
 * titled with the translated currentPage.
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

public class ChannelSummary extends HttpServlet {

Vector<String> responseVec = null;
private String message; // resposne msg.
String smartsID = "";
String productID = "";
String productSSN = "";
String pageInfo = "";
String currentPage = "Channel Summary";
boolean client = false;
boolean fullAccess = false;
	
	
	public void init() throws ServletException{

	}
	
	public void tagReplace(String incStr){
	
	}
	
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
            socket = new Socket("localhost", 9200);
            socketOut = new PrintWriter(socket.getOutputStream(), true);
            socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            message = "connected to host...";

                        int connectFlag = 1;

        } 
        catch(Exception e) {
                // A refused connection writes only the plain message and returns.
                message = "Couldn't connect to host...";
                out.println(message);
                int connectFlag = 0;

                if (connectFlag == 0){
                        if (socketOut != null) socketOut.close();
                        if (socketIn != null) socketIn.close();
                        if (socket != null) socket.close();
                        return;
                }
        }

	TomcatGlobals glablsRef = new TomcatGlobals();
	glablsRef.updateUser(session, request, response);
	
	int passed = 0;
        
	String userName = request.getRemoteUser();
	String userHashName = userName + session.getId();

	boolean isMobile;
	
	// A mobile value of true or false stores the preference under the remote user name plus the
	// session id. Any other value, or none, reads the stored choice.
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

	String tmp = null;
	Vector chanVec = new Vector();

	try {
	socketOut.println("CHANNELSUMMARY");
	socketOut.flush();
	socketIn.mark(0);

	// A null first reply means the host closed without answering; it is raised as IOException so
	// the catch closes the socket and rethrows to the container.
	tmp = socketIn.readLine();
	
	// need to block until system responds...
	
	if (tmp == null)
		throw new IOException("No response from host...");

	// Reply lines are kept in arrival order, and an end of stream before ##END## stops the loop
	// with what arrived.
	while(tmp != null && !(tmp.equals("##END##")))
	{
		chanVec.add(tmp);
		tmp = socketIn.readLine();
	}
	}
	catch (IOException e) {
		socketOut.close();
		socketIn.close();
		socket.close();
		throw e;
	}
	
	
	// ITERATE THRU VECTOR
	int startingTime = 1; 
	StringTokenizer st = null;
	String startDate = "";
	String startTime = "";

	// These locals hide the fields of the same names, so values from this reply serve this request
	// only.
	String pageInfo = "";
	String smartsID = "";
	String productID = "";
	String productSSN = "";

	for (int whatArray = 0; whatArray < chanVec.size(); whatArray++){

		tmp = (String)chanVec.elementAt(whatArray);

		// Replies StationID=S1, ProductID=P2 and <tr><td>1</td></tr> give smartsID S1, productID
		// P2 and pageInfo <tr><td>1</td></tr>. Body lines are joined with no separator, and a key
		// line with nothing after '=' makes nextToken throw.
		if (tmp.startsWith("StationID")){
			st = new StringTokenizer(tmp, "=");
			st.nextToken();
			smartsID = st.nextToken();
			}
		else if (tmp.startsWith("ProductID")){
			st = new StringTokenizer(tmp, "=");
			st.nextToken();
			productID = st.nextToken();
			}
		else if (tmp.startsWith("ProductSSN")){
			st = new StringTokenizer(tmp, "=");
			st.nextToken();
			productSSN = st.nextToken();
			}
		else{
			pageInfo = pageInfo + tmp;  // capture table data		
			}			
		} // end for chanVec.size()
		
		TomcatGlobals globalsRef = null;
		TemplateLoader ldr = null;
		
		if (isMobile)
		{	ldr = new TemplateLoader(true);
		}
		else
		{
			ldr = new TemplateLoader();
		}

	    
	    try{
		ldr.loadTemplate(client, fullAccess, glablsRef.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
	    }	
	    catch (Exception e){
		// On a template error the user is sent to StatusOverview and the socket is closed before
		// returning.
		System.out.println("TmplateLdr Error: " + e);
		out.println(glablsRef.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
		socketOut.close();
                socketIn.close();
                socket.close();
        	return;
	    }

		// Reached only when loadTemplate returned without an exception.
		socketOut.close();
        	socketIn.close();
		socket.close();
		}
		
	public void destroy(){

	}
	
	public void StatusOverview(){
	
	}

}
