/*
 * Handles a GET by opening a socket to port 9200 on the local host, then resolving the caller's
 * mobile state through TomcatGlobals. It sends one "LOGS:" line naming the page type and collects
 * the reply up to "##END##". StationID, ProductID and ProductSSN lines fill the header values; for
 * the docs type the remaining reply text becomes the page body. Every other type replaces that
 * body with a pre block filled from a file under glb.getRockDir() and escaped through escapeHtml,
 * and the maintenance type also adds an entry form and image links. TemplateLoader then writes the
 * finished page to the response, and the socket is closed on each path that got past the connect
 * step.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kmi.tools.UserMsg;

/**
 * Servlet that renders the error, maintenance, runtime and documentation log pages. It takes
 * station details and page text from the local SMARTS service and log text from files under the
 * SMARTS distribution folder. Each request keeps these values in its own local variables, so one
 * request never sees another's.
 */
public class Logs extends HttpServlet{


    Vector responseVec = new Vector();

    /**
     * Instance field written on every request, so concurrent requests served by this instance
     * share it; doGet prints it only in the connect-failure page.
     */
    private String message;

    /**
     * doGet declares locals with these same names, so its reads and writes go to those locals and
     * not to these fields.
     */
    String smartsID = "";
    String productID = "";
    String productSSN = "";
    String pageInfo = "";
    String currentPage = "Logs";
    boolean mobile = false;
    boolean client = false;
    boolean fullAccess = false;

    public void init() throws ServletException
    {
    }

    public void doGet (HttpServletRequest request,
                       HttpServletResponse response)
        throws ServletException, IOException
    {
        HttpSession session = request.getSession();
        String smartsID = "";
        String productID = "";
        String productSSN = "";
        String pageInfo = "";
        String currentPage = "Logs";
        boolean mobile = false;
        boolean client = false;
        boolean fullAccess = false;

        response.setContentType("text/html");

        // connect to the local SMARTS service
        int connected = 0;
        // Declared outside the try so that both the catch and the later finally can close whatever
        // was opened.
        Socket soc = null;
        PrintWriter socout = null;
        BufferedReader socin = null;

        PrintWriter out = response.getWriter();
        try {

            soc = new Socket("localhost", 9200);
            socout = new PrintWriter(soc.getOutputStream(), true);
            socin = new BufferedReader(new InputStreamReader(soc.getInputStream()));
            message = "connected to host...";
            // Set last, so any exception from the socket or either stream leaves connected at 0,
            // and the catch below then writes the error page and returns.
            connected = 1;
        } catch(Exception e) {
            message = "Couldn't connect to host...";
            if(connected==0)
            {
                out.println("<HTML>\n"+
                            "<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n"+
                            "<BODY>\n"+
                            "<H1>" + message + "</H1>\n"+
                            "</BODY></HTML>");
                // The null checks matter because the exception can come before socout or socin is
                // assigned; a refused connection, for example, leaves all three null.
                if(socout != null)
                    socout.close();
                if(socin != null)
                    socin.close();
                if(soc != null)
                    soc.close();
                return;
            }
        }

        // From here the three socket objects are non-null, and the finally at the end closes them
        // however this try ends.
        try {
        mobile = false;
        if(request.getParameter("mobile") != null){
            if(request.getParameter("mobile").equals("true"))
                mobile = true;
            else if (request.getParameter("mobile").equals("false"))
                mobile = false;
        }

        // updateUser runs first, before the mobile-state and access lookups below.
        TomcatGlobals glb = new TomcatGlobals();
        glb.updateUser(session, request, response);
        boolean setCookie = false;
        // getRemoteUser is null when no one is logged in, and string concatenation then gives
        // "null" followed by the session id, so the key still differs per session.
        String user = request.getRemoteUser();
        String sessid= session.getId();
        user = user + sessid;
        boolean isMobile = false;
        // To read new incoming parameter and then check current mobile state
        // if they differ then set accordingly
        if(request.getParameter("mobile") != null){
            // An explicit true or false is stored under the user key for later requests; any other
            // value, such as mobile=yes, or no parameter at all, reads the stored state instead.
            if(request.getParameter("mobile").equals("true")){
                isMobile = true;
                glb.setMobileUser(user);
            }else if(request.getParameter("mobile").equals("false")){
                isMobile = false;
                glb.setNonMobileUser(user);
            }
            else{
                isMobile = glb.isMobileUser(user);
            }
        }
        else{
            isMobile = glb.isMobileUser(user);
        }

        // Both flags are read from glb after updateUser and passed unchanged to loadTemplate.
        fullAccess = glb.getFullAcc();
        client = glb.getCli();

        String entry = request.getParameter("type");
        // With no type parameter, the error log is shown under its own title. An unrecognised
        // type keeps the default "Logs" title and adds no log content.
        if(entry == null)
        {
            entry = "error";
            currentPage = "Error Log";
        }
        else if(entry.equals("error"))
        {
            currentPage = "Error Log";
        }
        else if(entry.equals("maintenance"))
        {
            currentPage = "Maintenance Log";
        }
        else if(entry.equals("runtime"))
        {
            currentPage = "Runtime Logs";
        }
        else if(entry.equals("docs"))
        {
            currentPage = "Documentation Page";
        }

        // singleLine strips CR and LF so the type cannot add lines to the protocol; a type of
        // "error" followed by a newline and "x" is sent as "LOGS:errorx". When the parameter was
        // absent, the default error type is sent.
        socout.println("LOGS:" + singleLine(entry));
        socout.flush();


        socin.mark(0);
        String line = socin.readLine();
        // readLine returns null at end of stream, which means the service closed the connection
        // without sending a reply.
        if(line == null)
        {
            // Thrown inside the outer try, so the finally still closes the socket before the
            // exception leaves doGet.
            throw new IOException("No reply from the local service");
        }
        Vector subStatusList = new Vector();
        // Each line before the "##END##" marker is kept in order; the marker itself is dropped.
        while(!line.equals("##END##"))
        {
            subStatusList.add(line);
            line = socin.readLine();
        }
        String displaySubRequests = "";
        String host = "";
        pageInfo = "";
        Object configFile = null;
        for(int i = 0; i < subStatusList.size(); i++)
        {
            line = (String)subStatusList.elementAt(i);
            // Header lines have the form Name=value, and the value is the second "="-separated
            // token, so "StationID=42" gives "42"; a line with nothing after "=" makes nextToken
            // throw NoSuchElementException.
            if(line.startsWith("StationID"))
            {
                StringTokenizer st = new StringTokenizer(line, "=");
                st.nextToken();
                smartsID = st.nextToken();
            }
            else if(line.startsWith("ProductID"))
            {
                StringTokenizer st = new StringTokenizer(line, "=");
                st.nextToken();
                productID = st.nextToken();
            }
            else if(line.startsWith("ProductSSN"))
            {
                StringTokenizer st = new StringTokenizer(line, "=");
                st.nextToken();
                productSSN = st.nextToken();
            }
            else
            {
                // Unmatched lines are joined with no separator. This text survives only for the
                // docs type, because the block below replaces it for every other type.
                pageInfo += line;
            }
        }
        File file = new File("/var/lib/tomcat/RockConfigs.cfg");

        // The file paths below are built by plain concatenation, so this value needs its trailing
        // separator.
        String docsPath = glb.getRockDir();

        // Opens the div and pre block that each log branch closes with "</pre></div>"; the mobile
        // layout drops the fixed 800px width and left margin.
        if(!entry.equals("docs"))
        {
            if(!isMobile)
                pageInfo = "<div style=\"width:800px; margin-left:200px\"><p align=\"left\"><pre>";
            else
                pageInfo = "<div><p align=\"left\"><pre>";
        }


        if(entry.equals("error")) // Content page code for error logs
        {
            // A missing SMARTSError.txt leaves sb empty, so the page shows an empty block rather
            // than an error.
            File localFile = new File(docsPath + "SMARTSError.txt");

            StringBuffer sb = new StringBuffer();
            byte[] b = new byte[512];
            BufferedInputStream bis = null;
            try {
                if (null != localFile && localFile.exists()) {
                    int len = 0;
                    bis = new BufferedInputStream(new FileInputStream(localFile));
                    // read returns the number of bytes placed in b, or -1 at end of file; only
                    // positive counts are appended, and the loop stops on -1.
                    do {
                        len = bis.read(b);
                        if (len > 0) {
                            // Each chunk is decoded with the platform default charset.
                            sb.append(new String(b, 0, len));
                        }

                    } while (-1 != len);
                }

            } catch (IOException ioEx) {
                // A read failure is logged, and the text read before it is still shown.
                UserMsg.error("Failed to read file: " + localFile);
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }

            // Escaping makes markup-like text in the log appear literally inside the pre block.
            pageInfo +=  escapeHtml(sb.toString()) + "</pre></div>";
        }


        else if(entry.equals("maintenance")) // Content page code for maintenance logs
        {
            if((request.getParameter("maintenanceSubmit") != null) && (request.getParameter("maintPicSubmit")!= null))
            {
            }
            StringBuffer sb = new StringBuffer();

            String pageTitle = "New Maintenance Log Entry";
            // The form posts as multipart to /UploadFile with type=maintUpdate, and the five file
            // inputs carry up to five images with the entry.
            sb.append("<FORM METHOD=\"POST\" NAME=\"ParamForm\" enctype=\"multipart/form-data\" ACTION=\"/UploadFile\" >");
            sb.append("<input type=\"hidden\" name=\"type\" value=\"maintUpdate\"/><table class = \"tftable\">");
            sb.append("<th colspan=\"2\">"); sb.append(pageTitle); sb.append("</th>");
            sb.append("<tr>");
            sb.append("<TD>"); sb.append("Maintenance entry made");
            sb.append("<td>");
            // The entry time is fixed when the page is rendered, not when the form is submitted,
            // and the field is read-only.
            String dateEntered = "" + formatTimeString(System.currentTimeMillis());
            sb.append("<input type=text size=\"30\" name=\"EntryTime\" value =\"" + dateEntered + "\" readonly=\"readonly\"/>");
            sb.append("<tr>");
            sb.append("<TD>"); sb.append("When was visit");
            sb.append("<td>");
            sb.append("<INPUT TYPE=TEXT SIZE=30 NAME=\"VisitTime\" VALUE=\"\">");
            sb.append("<tr>");
            sb.append("<td>"); sb.append("Technician(s)");
            sb.append("<td>");
            sb.append("<INPUT TYPE=TEXT SIZE=30 NAME=\"TechID\" VALUE=\"\">");
            sb.append("<tr>");
            sb.append("<TD>"); sb.append("On-site time");
            sb.append("<td>");
            sb.append("<INPUT TYPE=TEXT SIZE=30 NAME=\"OnSite\" VALUE=\"\">");
            sb.append("<tr>");
            sb.append("<TD>"); sb.append("Maintenance performed");
            sb.append("<TD>");
            sb.append("<TEXTAREA ROWS=10 COLS=30 NAME=\"Description\"></TEXTAREA>");
            sb.append("<tr>");
            sb.append("<td>"); sb.append("Attach Image 1:");
            sb.append("<TD>");
            sb.append("<input type=\"file\" name=\"file1\"/>");
            sb.append("<tr>");
            sb.append("<td>"); sb.append("Attach Image 2:");
            sb.append("<TD>");
            sb.append("<input type=\"file\" name=\"file2\"/>");
            sb.append("<tr>");
            sb.append("<td>"); sb.append("Attach Image 3:");
            sb.append("<TD>");
            sb.append("<input type=\"file\" name=\"file3\"/>");
            sb.append("<tr>");
            sb.append("<td>"); sb.append("Attach Image 4:");
            sb.append("<TD>");
            sb.append("<input type=\"file\" name=\"file4\" />");
            sb.append("<tr>");
            sb.append("<td>"); sb.append("Attach Image 5:");
            sb.append("<TD>");
            sb.append("<input type=\"file\" name=\"file5\"  />");
            sb.append("</table>");

            sb.append("<INPUT TYPE=SUBMIT NAME=\"MaintNew\" VALUE=\"SUBMIT\"></form><br>");
            sb.append("NOTE: ALL fields must be filled out!<br><br>");

            // Offer the maintenance log zip for download if it exists

            File zipLocation = new File(docsPath + "MaintenanceLog.zip");

            String zipAddition = "";
            // The link is a fixed URL and appears only when MaintenanceLog.zip exists under
            // docsPath.
            if(zipLocation.exists())
            {
                zipAddition = "<p>Download Maintenance Log Zip: <a href=\"/Rockhound/MaintenanceLog.zip\">MaintenanceLog.zip</a></p>";
            }

            // The New Entry button shows formDiv and hides itself. The form, the zip link and then
            // the earlier pageInfo follow, so the log text read below lands inside the pre block
            // opened above.
            pageInfo = "<center><br><div><button id=\"maintButton\" onClick=\"document.getElementById('formDiv').style.display = 'block'; document.getElementById('maintButton').style.display = 'none';\">New Entry</button><div id=\"maintEntry\"></div></div><div id=\"formDiv\" style=\"display:none\">" + sb.toString() + "</div>" + zipAddition + "</center><br>" + pageInfo;

            File localFile = new File(docsPath + "MaintenanceLog.log");

            BufferedReader br = null;
            StringBuffer sb1 = new StringBuffer();
            try {
                if (null != localFile && localFile.exists()) {
                    String len = null;
                    String slices = null;
                    br = new BufferedReader(new FileReader(localFile));
                    do {

                        len =br.readLine();
                        if (len != null) {
                            // Image lines are split on ":" and must give exactly two tokens:
                            // "ATTACHED IMAGE:pic1.jpg" yields pic1.jpg, shown as the line, then a
                            // link and image under /Rockhound/Images/. A name containing another
                            // ":" gives three tokens, and the line is shown as text with no
                            // trailing newline.
                            if(len.startsWith("ATTACHED IMAGE:"))
                            {
                                StringTokenizer st = new StringTokenizer(len, ":");
                                int tokens = st.countTokens();
                                if(tokens == 2)
                                {
                                    st.nextToken();
                                    String photoPath = "" +st.nextToken();
                                    sb1.append(escapeHtml(len) + "<br>" +  "<a href = \"/Rockhound/Images/" + escapeHtml(photoPath) + "\">" + "<img style=\"width:50%\" src = \"/Rockhound/Images/" + escapeHtml(photoPath) + "\">"  + "</a>" + "<br>");

                                }
                                else
                                {
                                    sb1.append(escapeHtml(len));
                                }

                            }
                            else
                            {
                                // Plain lines keep a newline so the pre block shows one log line
                                // per row.
                                sb1.append(escapeHtml(len) + "\n");
                            }
                        }

                    } while (null != len);
                }
                else
                {
                    // This notice takes the place of the log text when MaintenanceLog.log is
                    // absent.
                    sb1.append("No Maintenance Logs Found.");
                }

            } catch (IOException ioEx) {
                UserMsg.error("Failed to read file: " + localFile);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }

            // Log lines were escaped one by one above, so only the closing tags are added here.
            pageInfo +=  sb1.toString() + "</pre></div>";

        }
        else if(entry.equals("runtime")) // Content page code for runtime logs
        {
            // Runtime text is read the same way as the error log, from SMARTSLog.txt, and a
            // missing file gives an empty block.
            File localFile = new File(docsPath + "SMARTSLog.txt");

            StringBuffer sb = new StringBuffer();
            byte[] b = new byte[512];
            BufferedInputStream bis = null;
            try {
                if (null != localFile && localFile.exists()) {
                    int len = 0;
                    bis = new BufferedInputStream(new FileInputStream(localFile));
                    do {
                        len = bis.read(b);
                        if (len > 0) {
                            sb.append(new String(b, 0, len));
                        }

                    } while (-1 != len);
                }

            } catch (IOException ioEx) {
                UserMsg.error("Failed to read file: " + localFile);
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }

            pageInfo +=  escapeHtml(sb.toString()) + "</pre></div>";

        }

        Object tempStatus = null;
        TemplateLoader tl;
        // The one-argument constructor is used only for mobile callers, matching the narrower pre
        // block chosen above.
        if(!isMobile)
            tl = new TemplateLoader();
        else
            tl = new TemplateLoader(true);
        tl.noRefreshON();
        /* Call to TemplateLoader load template function --> args -->  client flag, fullAccess flag, page title for template */
        try{
            /* Calls to tl specify current page, station id, product ssn, and product id (respectively) */
            /* Also passes page content and output writer */
            tl.loadTemplate(client, fullAccess, glb.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
        }
        catch(Exception e){
            // A failed template load is logged to standard output and replaced by a redirect page
            // to StatusOverview.
            System.out.println("TmplateLdr Error: " + e);
            // Redirects back to status overview
            out.println(glb.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
            // The finally below repeats these closes; a second close on a closed socket, reader or
            // writer has no effect.
            socout.close();
            socin.close();
            soc.close();
            return;
        }

        socout.close();
        socin.close();
        soc.close();
        } finally {
            // The finally also runs after the early return above and after any exception, such as
            // a missing reply, so the connection is released on those paths too.
            socout.close();
            socin.close();
            soc.close();
        }
    }
    /**
     * Formats the time plus glb.getUTCOffset(), added in milliseconds, with a GMT formatter, so
     * the offset shifts the shown clock time. It then appends glb.getUTC() as the zone label, or
     * "GMT" when that is null: time 0 with offset -18000000 and a null label gives "1969/12/31
     * 19:00:00 GMT".
     */
    public String formatTimeString(long time)
    {
        TomcatGlobals glb = new TomcatGlobals();
        String format = "yyyy/MM/dd HH:mm:ss";
        DateFormat dateFormat  = new SimpleDateFormat(format);

        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        long longUTC =  glb.getUTCOffset();

        String UTC ="GMT";
        if(glb.getUTC()!=null)
        {
            UTC = glb.getUTC();
            longUTC =  glb.getUTCOffset();
        }

        return dateFormat.format(new Date(time+longUTC)) + " " + UTC;

    }

    /**
     * Removes every CR and LF so a value sent to the service stays on one protocol line; "a\r\nb"
     * becomes "ab".
     */
    private static String singleLine(String value)
    {
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * Escapes the five HTML-significant characters. For example, <a href="x"> becomes &lt;a
     * href=&quot;x&quot;&gt;. A null value throws NullPointerException.
     */
    private static String escapeHtml(String value)
    {
        // Starts at the input length; each replaced character makes the output grow, one '&'
        // adding four characters.
        StringBuilder escaped = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public void tagReplace(String content){

    }

    public void destroy(){

    }

}
