/*
 * Builds the status overview page from a backend service reached over TCP at localhost port 9200.
 * The servlet sends one command line, then reads reply lines until "##END##" or the end of the
 * stream. Lines with a known key prefix fill the identification and status strings, and every
 * other line is appended to the page body that TemplateLoader renders. TomcatGlobals supplies user
 * access, mobile tracking, translation and the card-error and password-warning flags; either flag
 * replaces the template with a redirect page. The status strings are instance fields, so all
 * requests on the servlet instance share them, and a reply without a key keeps the earlier value.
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

import kmi.tools.ConfigFile;

/**
 * This is the HTTP servlet that is called to access the status overview page.
 */
public class StatusOverview extends HttpServlet {
    // For handling responses to requests for content
    Vector responseVec = new Vector();
    /**
     * Holds the connection status text; only the failed-connection page prints it.
     */
    private String message;
    // Unit identification and page content
    String smartsID = "";
    String productID = "";
    String productSSN = "";
    String pageInfo = "";
    /**
     * Passed through gb.translate as the page name given to loadTemplate.
     */
    String currentPage = "Overview";
    // Extracted info
    String triggered = "";
    /**
     * Assigned only in the parse loop in doGet and never reset per request.
     */
    String lastEventTime = "";
    String eventCount = "";
    String totalEvents = "";
    String lastTriggerTime = "";
    String alarmStatus = "";
    /**
     * doGet declares locals with these names, so these fields keep their initial values.
     */
    boolean client = false;
    boolean fullAccess = false;

    // On init
    public void init() throws ServletException {
    }

    // On request
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Session object
        HttpSession session = request.getSession();
        // Set before getWriter is called at the writer line, since the servlet API only applies
        // the content type's encoding to a writer obtained afterwards.
        response.setContentType("text/html");
        // create sockets
        Socket socket = null;
        PrintWriter socketstream = null;
        BufferedReader instream = null;
        String tagline = "";
        String response_str = "";
        int responseindex = 0;
        boolean isconnected = true;
        PrintWriter out = response.getWriter();
        try {
            socket = new Socket("localhost", 9200);
            // Autoflush is on, so each println to the backend is flushed at once.
            socketstream = new PrintWriter(socket.getOutputStream(), true);
            instream = new BufferedReader(new InputStreamReader(socket
                    .getInputStream()));
            message = "connected to host...";
            isconnected = true;
        } catch (Exception exc) {
            isconnected = false;
            message = "Couldn't connect to host...";
            if (!isconnected) {
                // Any exception while opening the socket or its streams ends the request with this
                // one-heading page.
                out.println("<HTML>\n"
                        + "<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n"
                        + "<BODY>\n" + "<H1>" + message + "</H1>\n"
                        + "</BODY></HTML>");
                // Each resource is closed only if non-null, because the failure can come from any
                // of the three constructors.
                if (socketstream != null)
                    socketstream.close();
                if (instream != null)
                    instream.close();
                if (socket != null)
                    socket.close();
                return;
            }
        }
        // The finally block runs on every exit below, including the early returns, so those paths
        // close the streams a second time there.
        try {
        // get globals
        TomcatGlobals gb = new TomcatGlobals();
        // get user info
        gb.updateUser(session, request, response);
        // These locals are what loadTemplate receives.
        boolean fullAccess = gb.getFullAcc();
        boolean client = gb.getCli();
        // Determine if unit is a Pebble
        boolean pebble = false;
        // If the config file can't be read, the exception is logged and pebble stays false.
        try {
            ConfigFile configFile = new ConfigFile(
                    "/var/lib/tomcat/RockConfigs.cfg");
            configFile.read();
            // A missing UnitType key yields "Rockhound", which is not a Pebble.
            String type = configFile.getValue("UnitType", "Rockhound");
            if (type.equals("Pebble")) {
                pebble = true;
            }
        } catch (Exception e) {
            System.out.println("Exception in rockfonfig mobilecheck..." + e);
        }
        // User for Mobile tracking
        String remUser = request.getRemoteUser();
        // Tracking key is the login name joined to the session id; with no authenticated user,
        // getRemoteUser gives null and the key begins with the text "null".
        String remote_user = remUser + session.getId();
        boolean mobile = false;
        if (request.getParameter("mobile") != null) {
            // On a Pebble, any present mobile parameter forces mobile mode, so "?mobile=false"
            // still gives true; with no parameter the Pebble check is not used.
            if (request.getParameter("mobile").equals("true") || pebble == true) {
                mobile = true;
                gb.setMobileUser(remote_user);
            } else if (request.getParameter("mobile").equals("false")) {
                mobile = false;
                gb.setNonMobileUser(remote_user);
            } else
                mobile = gb.isMobileUser(remote_user);
        } else
            mobile = gb.isMobileUser(remote_user);

        // Set by the checkbox on the password warning form built further down.
        if ((request.getParameter("warningaccept") != null)
                && (request.getParameter("warningaccept")
                        .equals("warningaccept")))
            gb.pwChangeAck();

        /*
         * Check to see if there was a card error.  Clear it here, and
         * redirect to the home page with info.
         */
        if (gb.getCardError()) {
            // A command and then "##END##" are sent, and the loop below drains the backend's reply
            // before the socket is closed.
            socketstream.println("NOTHING");
            gb.clearCardError();
            out.println(gb.messagePageRedirect("3", "StatusOverview",
                gb.translate("WARNING: Data card possibly missing or "
                    + "low on space.  Redirecting to home page.")));

            socketstream.println("##END##");
            // A backend that closes without sending "##END##" makes readLine return null, which
            // ends the loop.
            response_str = instream.readLine();
            while (response_str != null && !(response_str.equals("##END##"))) {
                response_str = instream.readLine();
            }
            // do cleanup and return
            socketstream.flush();
            socketstream.close();
            instream.close();
            socket.close();
            return;
        }
        // better clear the response Vector before proceeding
        Vector responseVec = new Vector();
        // send code
        if (!mobile)
            socketstream.println("STATUSOVERVIEW");
        else
            socketstream.println("STATUSOVERVIEWMOBILE");
        socketstream.flush();
        // mark the instream
        instream.mark(0);
        // wait for response
        tagline = instream.readLine();
        // A null first line gets one more read; if that is also null, the loop is skipped and the
        // page body stays empty.
        if (tagline == null)
            tagline = instream.readLine();
        // page the input
        while (tagline != null && !(tagline.equals("##END##"))) {
            // gather it using a vector
            responseVec.add(tagline);
            // next line
            tagline = instream.readLine();
        }
        /*
         * Split the reported status fields from the page content
         */
        responseindex = 0; // initialize index
        response_str = "";
        // Config information strings
        String pageInfo = "";
        // Unlike the status fields, these locals start empty on every request.
        String smartsID = "", productID = "", productSSN = "";
        // Each backend line is either "Key=value" or page markup. For example, "EventCount=5" sets
        // eventCount to "5". The value is the second '='-separated token, so text after a further
        // '=' is dropped. A key with an empty value gives an empty string.
        while (responseindex < responseVec.size()) {
            // get a line from the response vector
            response_str = (String) responseVec.elementAt(responseindex);
            // These first three prefixes are tested without '=', so any line starting "StationID"
            // is parsed and its first token discarded. ProductID is tested before ProductSSN, but
            // neither prefix matches the other.
            if (response_str.startsWith("StationID")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                smartsID = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("ProductID")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                productID = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("ProductSSN")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                productSSN = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("Triggered=")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                triggered = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("EventCount=")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                eventCount = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("TotalEvents=")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                totalEvents = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("LastTriggerTime=")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                lastTriggerTime = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("LastEventTime=")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                lastEventTime = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else if (response_str.startsWith("Alarm=")) {
                StringTokenizer tokenizer = new StringTokenizer(response_str, "=");
                tokenizer.nextToken();
                alarmStatus = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            } else {
                // readLine removes line breaks, so page lines are joined with nothing between
                // them.
                pageInfo = pageInfo + response_str;
            }
            // next field
            responseindex++;
        }

        // The warning is written only while the first-warning flag is set and the user has not
        // acknowledged it.
        if (gb.getFirstPWWarning()) {
            // Show the default password warning until it is acknowledged
            if (!gb.getPWChangeAck()) {
                // Carries mobile mode through the redirect target and the form submission so the
                // next request stays mobile.
                String mobiletag = "", mobileIn = "";
                if (gb.mobile()) {
                    mobiletag = "?mobile=true";
                    mobileIn = "<input type=\"hidden\" id=\"mobile\" name=\"mobile\" value=\"true\">";
                }
                out.println(gb.messagePageRedirect("120", "StatusOverview"
                        + mobiletag, ("<center><b><p style=\"color:red\"> "
                        + "WARNING:</p></b>  This product ships with a "
                        + "device-specific password to prevent unauthorized "
                        + "use/access.  It is highly recommended you change "
                        + "the password to something stronger and unique for "
                        + "added security. <br><br>Passwords created from "
                        + "phrases of more than 20 characters are examples of "
                        + "strong passwords. Passwords should be set for the web "
                        + "page, as well as root, admin, and client ssh login "
                        + "accounts.  See Application Note 83 on docs.example: "
                        + "<q>Setting Global Passwords</q>."
                        + "<br><br>We highly recommend the use of a VPN for "
                        + "added security. Application Note 84 available on "
                        + "docs.example can be used as a guide.<br><br>"
                        + "Additional features such as iptables or intelligent "
                        + "firewall routers can be used to further restrict "
                        + "access from only approved hosts.<br><br>"
                        + "<form action=\"/StatusOverview\" method=\"get\">"
                        + "<input type=\"checkbox\" id=\"warningaccept\" name=\"warningaccept\" value=\"warningaccept\">"
                        + mobileIn + "<label for=\"warningaccept\"> "
                        + "I understand.  Please do not show me this again.</label><br>"
                        + "<input type=\"submit\" value=\"Ok\"></form></center>")));

                // Cleared after the warning is written, so later requests skip this block unless
                // the flag is set again.
                gb.setFirstPWWarning(false);
                // do cleanup and return
                socketstream.close();
                instream.close();
                socket.close();
                return;
            } else
                gb.setFirstPWWarning(false);
        }
        /*
         * ***********************************************
         * ||| Fill the page template |||
         * ***********************************************
         */
        TemplateLoader templateLoader = null;
        // mobile?
        if (mobile) {
            // The true argument selects the mobile template.
            templateLoader = new TemplateLoader(true);
        } else {
            templateLoader = new TemplateLoader();
        }
        try {
            // Renders the page to out with the parsed identification fields and the concatenated
            // page body.
            templateLoader.loadTemplate(client, fullAccess, gb
                    .translate(currentPage), smartsID, productSSN, productID,
                    pageInfo, out);
        } catch (Exception e) {
            // The error is logged, and a redirect back to this page is written in place of the
            // template.
            System.out.println("TmplateLdr Error: " + e);
            // redirect to status overview
            out.println(gb.messagePageRedirect("3", "StatusOverview", "Failed "
                    + "to load template.  Redirecting..."));
            // do cleanup and return
            socketstream.close();
            instream.close();
            socket.close();
            return;
        }

        } finally {
        // do cleanup and return
        socketstream.close();
        instream.close();
        socket.close();
        }
    }

    // tag replace used to establish language etc
    public void tagReplace(String filedata) {
    }

    // Clean up resources
    public void destroy() {
    }

    // Not a constructor; does nothing
    public void StatusOverview() {
    }
}
