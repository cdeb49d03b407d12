/*
 * Renders the page for editing debug masks. doGet opens a line-based socket to a local service on
 * port 9200, runs updateUser and requires the fullaccess role. It then sends CONFIG.DEBUG and
 * collects reply lines until ##END## or end of stream. Lines starting with StationID, ProductID or
 * ProductSSN give header values; every other line becomes one table row with an editable mask
 * field inside a GET form to /ParamSubmit. The finished HTML and header values go to
 * TemplateLoader together with the response writer, and the try/finally closes the socket streams
 * once the connection exists.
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

public class DebugLevels extends HttpServlet {

  Vector responseVec = null;	
	
  private String message;

  String smartsID = "";
  String productID = "";
  String productSSN = "";

  String pageInfo = "";
  /**
   * Untranslated page title; doGet passes it through translate before handing it to the template
   * loader.
   */
  String currentPage = "Debug Levels";
  
  boolean client = false;
  boolean fullAccess = false;

  public void tagReplace(String tag){
  }

  public void init() throws ServletException {
  }

  public void destroy() {
  }

  public void StatusOverview() {
  }

  /**
   * The & is replaced first so entities made by the later replacements are not escaped twice:
   * "<a>" becomes "&lt;a&gt;", whereas doing & last would turn it into "&amp;lt;a&amp;gt;".
   */
  private static String escapeHtml(String s) {
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
    HttpSession session = request.getSession();

    // These locals shadow the same-named fields, so values parsed from the reply stay local to
    // this request.
    String smartsID = "";
    String productID = "";
    String productSSN = "";
    String pageInfo = "";
    boolean client = false;
    boolean fullAccess = false;

    response.setContentType("text/html");
    
    // Connect to SMARTS process...
  	Socket sock = null;
  	PrintWriter writer = null;
  	BufferedReader reader = null;
        
    boolean connected = false;
    int connectCount=0;
    
    PrintWriter responseOutput = response.getWriter();
    
    // The body runs once, because both the success and the failure branch break, so there is a
    // single connection attempt.
    while (true)
    {
		try
		{
			sock = new Socket("localhost", 9200);
			// Autoflush is on, so each println is sent to the service at once.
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
    
    // Without a connection, any stream already opened is closed and the method returns before the
    // role check, writing no page body.
    if (connected==false)
    {
    	if (writer != null) { writer.close(); }
    	if (reader != null) { reader.close(); }
    	if (sock != null) { sock.close(); }
    	return;
    }
    
    try {
    TomcatGlobals rockGlob = new TomcatGlobals();
    rockGlob.updateUser(session, request, response);

	int continueFlag = 0;
	
	String cn = request.getRemoteUser();
    // Key for the stored mobile choice: remote user name followed by session id, e.g. "alice" plus
    // "A1B2" gives "aliceA1B2"; a null remote user gives a key starting with "null".
    String userStr = cn + session.getId();

    boolean mobilePage = false;
	
	// mobile=true or mobile=false sets the mode and records it under userStr; any other value, or
	// no parameter, falls back to isMobileUser for that key.
	if (request.getParameter("mobile") != null) {
		if (request.getParameter("mobile").equals("true")) {
			mobilePage = true;
			rockGlob.setMobileUser(userStr);
		} else if (request.getParameter("mobile").equals("false")) {
			mobilePage = false;
			rockGlob.setNonMobileUser(userStr);
		} else {
			mobilePage = rockGlob.isMobileUser(userStr);
		}
	} else {
		mobilePage = rockGlob.isMobileUser(userStr);
	}
	
	fullAccess = rockGlob.getFullAcc();
	client = rockGlob.getCli();
    
    // Users without the role get NONE sent on the socket in place of a command, plus a redirect
    // page to StatusOverview.
    if (!request.isUserInRole("fullaccess")) {
    	writer.println("NONE");
    	responseOutput.println(rockGlob.messagePageRedirect(
    			"3", 
    			"StatusOverview", 
    			rockGlob.translate("Unauthorized access.  Redirecting..."))
    			);
    	writer.close();
		reader.close();
		sock.close();
    	return;
    }
    
    String sendStr = "CONFIG.DEBUG";

	writer.println(sendStr);
	writer.flush();
	String str = "";
	// Reply protocol: one item per line, ended by a line reading ##END##.
	reader.mark(0);
	// wait for the first line of the reply
	while (true)
	{
		// Reads only the first reply line; the loop exits after one read either way, and null
		// (closed stream) skips the collection loop below.
		str = reader.readLine();
		if (str==null) { break; }
		else break;
	}
	Vector strVec = new Vector();
	// Collects each line up to, not including, ##END##; if the service closes without sending it,
	// readLine returns null and what arrived so far is kept.
	while (true)
	{
		if (str == null || str.equals("##END##"))
		{
			break;
		}
		else
		{
			strVec.add(str);
		}
		str = reader.readLine();
	}
	
	pageInfo = "";

    String topMenu = "";
	
    //check if config is locked
    if (fullAccess && !rockGlob.isConfigLocked() && !mobilePage)
    {
	    // All three buttons share the name SUBMITCLICK, so the form submits the translated label
	    // of the clicked button as that field's value.
	    topMenu="<TABLE style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px; border-top: 1px solid #000000; border-bottom: 1px solid #000000; position:fixed; z-index:100; margin-left:50px; margin-top:100px;\" BORDER=\"1\" BGCOLOR=\"#F0F0F0\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\" id=\"okmenu\"><TR><TH COLSPAN=\"2\" bgcolor=\"#4b545f\"><FONT color=\"#FFFFFF\">" + 
	    		rockGlob.translate("Save Changes") + "?</FONT>" + 
	    		"<TR><TD bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click OK to accept changes\" VALUE=\"" + 
	    		rockGlob.translate("OK") + "\"ONCLICK=\"busycursor()\"></CENTER></TD>" +
	    		"<TD bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click Cancel to reject changes\" VALUE=\"" + 
	    		rockGlob.translate("Cancel") + "\"ONCLICK=\"busycursor()\"></CENTER></TD>" +
	    		"<TR><TH colspan=\"2\" bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click OK to apply changes\" VALUE=\"" + 
	    		rockGlob.translate("Apply Changes") + "\"ONCLICK=\"busycursor()\"></CENTER></TH></TR>" +
	    		"<TR><TH COLSPAN=\"2\"><a href=\"#top\">" + rockGlob.translate("Back to Top") + "</a></FONT>" +
	    		"<TR></TABLE>";
    }
    
    // Display list of parameters with debug masks and info buttons next to each
    pageInfo = "<div><form method=\"GET\" name=\"paramform\" action=\"/ParamSubmit\">" + topMenu + "<table class=\"tftable\" border=\"1\"><input type=\"hidden\" name=\"paramType\" value=\"debug\" /><tr><th>" + 
            rockGlob.translate("Module") + "</th><th>" + rockGlob.translate("Debug Mask") + "</th><th>Info</th></tr>";
    
    String lastSection = "";
    String lastComment = "";
    
    lastSection=null;
    // modNo counts module rows from 1 and advances only on them, so StationID and other header
    // lines leave no gaps in the field names.
    int modNo=1;
    for (int j=0;j<strVec.size();j++)
    {
    	String entry = (String)strVec.elementAt(j);
    
	    if (entry.startsWith("StationID"))
	    {
        	// Splits on = and keeps the second token: "StationID=42" gives "42". A line with
        	// nothing after = has no second token, so nextToken throws NoSuchElementException and
        	// the finally closes the connection as it propagates.
        	StringTokenizer tempTok = new StringTokenizer(entry,"=");
        	tempTok.nextToken();
        	smartsID = tempTok.nextToken();
	    }
	    else if (entry.startsWith("ProductID"))
	    {
        	StringTokenizer tempTok = new StringTokenizer(entry,"=");
        	tempTok.nextToken();
        	productID = tempTok.nextToken();
	    }
	    else if (entry.startsWith("ProductSSN"))
    	{
    		StringTokenizer tempTok = new StringTokenizer(entry,"=");
        	tempTok.nextToken();
        	productSSN = tempTok.nextToken();
    	}
		else
		{
        	// Module lines are module|parameter|value with an optional comment field, e.g.
        	// "Net|net.debug|7|Network tracing". StringTokenizer skips empty fields, so an empty
        	// value shifts the later fields left, and fewer than three tokens throws.
        	StringTokenizer tempTok = new StringTokenizer(entry,"|");
        	String tmp_modName = tempTok.nextToken();
        	String tmp_fullParamName = tempTok.nextToken();
        	String tmp_value = tempTok.nextToken();
        	String comments = "";
        	if (tempTok.hasMoreTokens())
        	{
        		comments = tempTok.nextToken();
        		if (comments==null) { comments = ""; }
        	}
           	pageInfo += "<tr><td>";
                
            
        	pageInfo += "<span title=\""+escapeHtml(comments)+"\">" + tmp_modName + "</span></td><td>";
        	pageInfo += "<INPUT TYPE=TEXT NAME=\"mod" + modNo + ":" + tmp_fullParamName + "\" VALUE=\"" + tmp_value + "\">";
        	
        	pageInfo += "</td><td>";
        	// Backslashes and quotes are escaped for the JavaScript string first and the result is
        	// HTML-escaped second, because the browser decodes the attribute's entities before
        	// running the script: a ' becomes \' and then \&#39;, which decodes back to \'.
        	pageInfo += "<button type=\"button\" onClick=\"alert('"+escapeHtml(comments.replace("\\", "\\\\").replace("'", "\\'"))+"')\">?</button>";
        	pageInfo += "</td></tr>";
	
        	modNo++;
		}
	}
	pageInfo += "</table></form></div>";
    
    /****************** replace template section ***********************/
    TemplateLoader tmplLdr = null;
    // The mobile flag picks which TemplateLoader constructor is used.
    if (mobilePage) {
    		tmplLdr = new TemplateLoader(true);
    	} else {
    		tmplLdr = new TemplateLoader();
    	}
    
    tmplLdr.noRefreshON();
    tmplLdr.configPageON();

    try {
    	// The loader gets the header values parsed above and the finished table, and writes to
    	// responseOutput.
    	tmplLdr.loadTemplate(client, fullAccess, rockGlob.translate(currentPage), smartsID, productSSN, productID, pageInfo, responseOutput);
	} catch (Exception e) {
		// A template failure is logged to stdout and answered with a redirect page instead.
		System.out.println("TmplateLdr Error: " + e);
        responseOutput.println(rockGlob.messagePageRedirect( 
              "3", 
              "StatusOverview", 
              "Failed to load template.  Redirecting..."));
        writer.close();
        reader.close();
        sock.close();
        return;
	}

    /*****************************************************************/

    } finally {
		// Runs on every exit from the try, including exceptions thrown while parsing the reply.
		writer.close();
		reader.close();
		sock.close();
    }
  }
	
}
