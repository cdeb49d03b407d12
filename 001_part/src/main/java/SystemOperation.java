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

/**
 * This is the HTTP servlet that is called to access the system operation
 * configuration page.
 */
public class SystemOperation extends HttpServlet {
    Vector responseVec = null;
    private String message;
    // Unit identification and page content
    String smartsID = "";
    String productID = "";
    String productSSN = "";
    String pageInfo = "";
    String currentPage = "Configuration";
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
        response.setContentType("text/html");
        // create sockets
        Socket socket = null;
        PrintWriter socketstream = null;
        BufferedReader instream = null;
        String tagline = "";
        int responseindex = 0;
        // Per-request unit identification, page content and access flags
        String smartsID = "";
        String productID = "";
        String productSSN = "";
        String pageInfo = "";
        boolean client = false;
        boolean fullAccess = false;
        boolean isconnected = true;
        PrintWriter out = response.getWriter();
        try {
            socket = new Socket("localhost", 9200);
            socketstream = new PrintWriter(socket.getOutputStream(), true);
            instream = new BufferedReader(new InputStreamReader(socket
                    .getInputStream()));
            message = "connected to host...";
            isconnected = true;
        } catch (Exception exc) {
            isconnected = false;
            message = "Couldn't connect to host...";
        }
        // On connection failure the response body is left empty.
        if (!isconnected) {
            if (socketstream != null)
                socketstream.close();
            if (instream != null)
                instream.close();
            if (socket != null)
                socket.close();
            return;
        }
        // get globals
        TomcatGlobals gb = new TomcatGlobals();
        // get user info
        gb.updateUser(session, request, response);
        fullAccess = gb.getFullAcc();
        client = gb.getCli();
        /*
         * Redirect unauthorized access.
         */
        if (!request.isUserInRole("fullaccess")) {
            // The backend gets a placeholder command, but no reply is read before the socket
            // closes.
            socketstream.println("NONE");
            out.println(gb.messagePageRedirect("3", "StatusOverview",
                gb.translate("Unauthorized access.  Redirecting...")));
            socketstream.close();
            instream.close();
            socket.close();
            return;
        }
        String parameter = "";
        // User for Mobile tracking
        String remUser = request.getRemoteUser();
        String remote_user = remUser + session.getId();
        boolean mobile = false;
        if (request.getParameter("mobile") != null) {
            if (request.getParameter("mobile").equals("true")) {
                mobile = true;
                gb.setMobileUser(remote_user);
            } else if (request.getParameter("mobile").equals("false")) {
                mobile = false;
                gb.setNonMobileUser(remote_user);
            } else
                mobile = gb.isMobileUser(remote_user);
        } else
            mobile = gb.isMobileUser(remote_user);
        // Assemble code to ask for configuration information from backend
        String response_code = "CONFIG.SYSOP";
        // pw mode system operation support
        String pwStr = "";
        // pw=true sends "CONFIG.SYSOP.TRUE" and adds a hidden dopwds field, so ParamSubmit stays
        // in password mode. pw=false or no pw sends "CONFIG.SYSOP.FALSE". Any other value sends
        // plain "CONFIG.SYSOP".
        if (request.getParameter("pw") != null) {
            parameter = request.getParameter("pw");
            if (parameter.equals("true")) {
                response_code = response_code + ".TRUE";
                pwStr = "<input type=\"hidden\" name=\"dopwds\" value=\"true\" />";
            } else if (parameter.equals("false"))
                response_code = response_code + ".FALSE";
        } else
            response_code = response_code + ".FALSE";
        // The command must be sent before any reply lines are read.
        socketstream.println(response_code);
        socketstream.flush();
        // mark the instream
        instream.mark(0);
        // config page begin
        pageInfo = "";
        // The form opened here is closed by the tags appended after the backend content. The
        // backend lines are expected to supply the table inside it.
        String paramPage = "<div><form method=\"GET\" id=\"paramform\" name=\"paramform\" action=\"/ParamSubmit\">"
                + pwStr
                + "<input type=\"hidden\" name=\"paramType\" value=\"sysop\" />";
        // Determine whether apply or ok buttons appear on the page
        if (!mobile) {
            // The floating OK, Cancel and Apply menu appears only on the desktop layout. Mobile
            // pages get the form without these buttons. All three buttons share the name
            // SUBMITCLICK, so ParamSubmit tells them apart by the translated value.
            paramPage += "<TABLE style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; "
                    + "line-height: 18px; border-top: 1px solid #000000; border-bottom: 1px solid #000000; "
                    + "position:fixed; z-index:100; margin-left:50px; margin-top:100px;\" BORDER=\"1\" "
                    + "BGCOLOR=\"#F0F0F0\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\" id=\"okmenu\">"
                    + "<TR><TH COLSPAN=\"2\" bgcolor=\"#4b545f\"><FONT color=\"#FFFFFF\">"
                    + gb.translate("Save Changes")
                    + "?</FONT>"
                    + "<TR><TD bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click OK to accept changes\" VALUE=\""
                    + gb.translate("OK")
                    + "\""
                    + "ONCLICK=\"busycursor()\"></CENTER></TD><TD bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click Cancel to reject changes\" VALUE=\""
                    + gb.translate("Cancel")
                    + "\""
                    + "ONCLICK=\"busycursor()\"></CENTER></TD>"
                    + "<TR><TH colspan=\"2\" bgcolor=\"#F0F0F0\"><CENTER><INPUT TYPE=SUBMIT NAME=\"SUBMITCLICK\" TITLE=\"Click OK to apply changes\" "
                    + "VALUE=\"" + gb.translate("Apply Changes") + "\""
                    + "ONCLICK=\"busycursor()\"></CENTER></TH></TR>"
                    + "<TR><TH COLSPAN=\"2\"><a href=\"#top\">"
                    + gb.translate("Back to Top") + "</a></FONT>" + "<TR></TABLE>";
        }

        // Without full access, or while configuration is locked, the form opening and the buttons
        // are dropped. The backend content and the closing tags are still added.
        if ((!fullAccess) || (gb.isConfigLocked())) {
            paramPage = "";
        }
        pageInfo += paramPage;

        try {
            // get a line
            tagline = instream.readLine();
            // if we have a null line, read once more
            if (tagline == null) {
                tagline = instream.readLine();
            }
            // create a response vector
            Vector responseVec = new Vector();
            // process until the end marker or the end of the stream
            while ((tagline != null) && !(tagline.equals("##END##"))) {
                // store the line
                responseVec.add(tagline);
                // next line
                tagline = instream.readLine();
            }
            /*
             * Split the reported unit fields from the page content
             */
            responseindex = 0; // initialize index
            // loop through the content
            while (responseindex < responseVec.size()) {
                // get a line from the response vector
                tagline = (String) responseVec.elementAt(responseindex);
                // These prefixes are matched with the '='. A line such as "StationID=12" sets
                // smartsID to "12". An empty value sets it to an empty string.
                if (tagline.startsWith("StationID=")) {
                    StringTokenizer tokenizer = new StringTokenizer(tagline, "=");
                    tokenizer.nextToken();
                    smartsID = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
                } else if (tagline.startsWith("ProductID=")) {
                    StringTokenizer tokenizer = new StringTokenizer(tagline, "=");
                    tokenizer.nextToken();
                    productID = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
                } else if (tagline.startsWith("ProductSSN=")) {
                    StringTokenizer tokenizer = new StringTokenizer(tagline, "=");
                    tokenizer.nextToken();
                    productSSN = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
                } else {
                    // Markup lines are joined with no separator, because readLine strips line breaks.
                    pageInfo += (tagline);
                }
                // next field
                responseindex++;
            }
        } catch (IOException e) {
            // close the connection before passing the error on
            socketstream.close();
            instream.close();
            socket.close();
            throw e;
        }
        // These closing tags end the table from the backend and the form opened above.
        pageInfo += "</table></form></div>";
        /*
         * ***********************************************
         * ||| Fill the page template |||
         * ***********************************************
         */
        TemplateLoader templateLoader = null;
        // mobile?
        if (mobile)
            templateLoader = new TemplateLoader(true);
        else
            templateLoader = new TemplateLoader();
        // refresh off
        templateLoader.noRefreshON();
        // indicate it's a config page
        templateLoader.configPageON();
        // noRefresh and configPage are set before the template loads, so the template can use
        // them. The socket closes only after the template is written.
        try {
            templateLoader.loadTemplate(client, fullAccess, gb
                    .translate(currentPage), smartsID, productSSN, productID,
                    pageInfo, out);
        } catch (Exception e) {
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
        // do cleanup and return
        socketstream.close();
        instream.close();
        socket.close();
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
