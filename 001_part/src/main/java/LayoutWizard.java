/*
 * Serves a page by sending "LAYOUTWIZARD|" plus the client host to a local service on port 9200,
 * reading reply lines up to an end marker, and splitting them into station, product ID and product
 * SSN values and an HTML body. The parsed IDs are also stored in instance fields shared by all
 * requests. A request whose reply lacks an ID reuses the last one seen. The result goes to a
 * TemplateLoader, in mobile form or not, which writes the page. If the connection fails, nothing
 * is written to the response.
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

public class LayoutWizard extends HttpServlet {
    Vector responseVec	= new Vector();
    private String message;
    /**
     * doGet seeds its local IDs from these three fields and writes back any ID found in a reply,
     * so the values carry from one request to the next.
     */
    String smartsID = "";			// variable to store the Smarts ID
    String productID = "";			// variable to store the Product ID
    String productSSN = "";
    String pageInfo = "";
    /**
     * Passed through globals.translate to give the page title.
     */
    String currentPage = "Layout Wizard";
    boolean client = false;
    boolean fullAccess = false;

    public void init() throws ServletException {
        message	= "";
    }


    public void doGet (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        HttpSession session = request.getSession();

        boolean connected = false;
        response.setContentType("text/html");
        Socket sock = null; // socket to server talk
        PrintWriter toServer = null; //output writer
        BufferedReader fromServer = null; // input reader
        int i = 0;

        //output user response
        PrintWriter out = response.getWriter();

        try {
            // Any failure here leaves connected false, and the response body stays empty.
            sock	= new Socket ("localhost", 9200);
            toServer	= new PrintWriter (sock.getOutputStream(), true);
            fromServer	= new BufferedReader(
                    new InputStreamReader(sock.getInputStream()));
            message = "connected to host...";
            connected = true;
        }
        catch (Exception e) {
            message = "Couldn't connect to host...";
            connected = false;
        }

        // make sure that we're really 1) connected and
        // 2) have a sane security level
        if (connected) {
            TomcatGlobals globals = new TomcatGlobals();
            globals.updateUser(session, request, response);
            int mobileJSP = 0;
            // Key for the mobile setting. A null remote user becomes the text "null" before the
            // session id.
            String mobUser = request.getRemoteUser()+session.getId();
            boolean mobile = false;

            // Get and set the mobile variable
            if (request.getParameter("mobile") != null) {
                // "true" and "false" record the choice for this key. Any other value, or no
                // parameter, uses the choice stored earlier.
                if (request.getParameter("mobile").equals("true")) {
                    mobile = true;
                    globals.setMobileUser(mobUser);
                }
                else if (request.getParameter("mobile").equals("false")) {
                    mobile = false;
                    globals.setNonMobileUser(mobUser);
                }
                else {
                    mobile = globals.isMobileUser(mobUser);
                }
            }
            else {
                mobile = globals.isMobileUser(mobUser);
            }

            boolean fullAccess	 = globals.getFullAcc();
            boolean client = globals.getCli();

            try {
            toServer.println("LAYOUTWIZARD|" +	 request.getRemoteHost());
            toServer.flush();
            fromServer.mark(0);
            // With autoflush on, println has already sent the line; the extra flush is harmless.
            String fromline = fromServer.readLine();

            // wait for response
            if ( fromline == null) {
                // A null first read is retried once. If it is null again, the loop below adds
                // nothing and the page body is empty.
                fromline = fromServer.readLine();
            }

            // read all response
            Vector responseVec = new Vector(); // vector to store server response
            // The "##END##" marker ends the read and is not stored; end of stream also ends it.
            while (fromline != null && !fromline.equals("##END##")) { //read in the file
                responseVec.add(fromline);
                fromline = fromServer.readLine();
            }

            /****************************************
             ***** parse response from server  ******
             ****************************************/
            // Make a string of just the page information.
            String pageInfo = "";
            // Start from the values kept by earlier requests.
            String smartsID = this.smartsID;
            String productID = this.productID;
            String productSSN = this.productSSN;
            String qryParam = "";
            String lineParse = "";
            StringTokenizer st;
            for (i = 0; i< responseVec.size(); i++) {
                qryParam = ((String)responseVec.elementAt(i)); // grab server line
                // If it's station or product information, store it, and otherwise add it to the pageInfo.
                if (qryParam.startsWith("StationID")) {
                    // The value is the text after the first "=" and up to any next "=":
                    // "StationID=a=b" gives "a". For "StationID=" the second nextToken throws, and
                    // the finally block still closes the socket.
                    st = new StringTokenizer(qryParam, "=");
                    lineParse = st.nextToken(); //lineParse = "StationID"
                    smartsID = st.nextToken();
                    this.smartsID = smartsID;
                }
                else if (qryParam.startsWith("ProductID")) {
                    st = new StringTokenizer(qryParam, "=");
                    lineParse = st.nextToken(); //lineParse = "ProductID"
                    productID = st.nextToken();
                    this.productID = productID;
                }
                else if (qryParam.startsWith("ProductSSN")) {
                    st = new StringTokenizer(qryParam, "=");
                    lineParse = st.nextToken(); //lineParse = "ProductSSN"
                    productSSN = st.nextToken();
                    this.productSSN = productSSN;
                }
                else {
                    // Lines are joined with no separator, so any line breaks in the body are lost.
                    pageInfo += qryParam;
                } // End if/then structure
            } // End for i

            /******************************************
             *************  buildHTML data to send  *************
             ******************************************/

            TemplateLoader tl;
            if (mobile == true){
                tl = new TemplateLoader(true);
                mobileJSP = 1;
            }
            else {
                tl = new TemplateLoader();
            }
            // loadTemplate writes the finished page to out itself.
            try {
                //Sends the page information to be put into the template and loads template
                tl.loadTemplate(
                        client, fullAccess,
                        globals.translate(currentPage),
                        smartsID, productSSN, productID,
                        pageInfo, out);
            }
            catch (Exception e) {
                System.out.println("TmplateLdr Error: " + e);
                // Replaces the page with a message page that redirects to StatusOverview.
                out.println(globals.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
                toServer.close();
                fromServer.close();
                sock.close();
                return;
            } // End try/catch to create the LayoutWizard page
            } finally {
                // Runs on normal exit, on the return above and on parse exceptions, so closing
                // here again after the catch block does no harm.
                toServer.close();
                fromServer.close();
                sock.close();
            }
        }     // End if (connected)

        // Close communication ports and socket
        if (toServer != null) {
            // On the connected path these objects are already closed. After a failed connect, this
            // closes whatever was opened before the failure, for example a socket whose streams
            // could not be obtained.
            toServer.close();
        }
        if (fromServer != null) {
            fromServer.close();
        }
        if (sock != null) {
            sock.close();
        }
    }

    public void tagReplace(String cLine) {
    }

    public void destroy() {
    }
    public void StatusOverview() {
    }
}
