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
 * Servlet that shows the layout page, or the layout differences page, from the local backend on
 * port 9200, using a mobile or desktop template.
 */
public class LayoutDisplay extends HttpServlet {
    /**
     * Shared by all requests this servlet instance handles. Each connected request reads into its
     * own local Vector instead.
     */
    @SuppressWarnings("unchecked")
    Vector responseVec = null;
    private String message;
    String smartsID = "";			// variable to store the Smarts ID
    String productID = "";			// variable to store the Product ID
    String productSSN = "";
    String pageInfo = "";
    String currentPage = "Layout Display";
    boolean client = false;
    boolean fullAccess = false;

    public void init() throws ServletException {
        message	= "";
    }

    public void doGet (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        HttpSession session = request.getSession();

        boolean connected = false;
        String lastStation = "";		// last Smarts ID parsed
        String lastProduct = "";		// last Product ID parsed
        response.setContentType("text/html");
        Socket sock = null; // socket to server talk
        PrintWriter toServer = null; //output writer
        BufferedReader fromServer = null; // input reader

        int i = 0;

        //output user response
        PrintWriter out = response.getWriter();

        try {
            sock	= new Socket ("localhost", 9200);
            toServer	= new PrintWriter (sock.getOutputStream(), true);
            fromServer	= new BufferedReader(new InputStreamReader(sock.getInputStream()));
            message = "connected to host...";
            connected = true;
        } catch (Exception e) {
            message = "Couldn't connect to host...";
            connected = false;
            out.println(message);
        }

        // make sure that we're really 1) connected and
        // 2) have a sane security level
        try {
        if (connected) {
            TomcatGlobals globals = new TomcatGlobals();
            globals.updateUser(session, request, response);
            int mobileJSP = 0;
            // Key for the stored mobile preference. When no user is authenticated, getRemoteUser
            // returns null and the key begins with the text "null".
            String mobUser = request.getRemoteUser()+session.getId();
            boolean mobile = false;

            // Get and set the mobile variable
            if (request.getParameter("mobile") != null) {
                // Only the exact values "true" and "false" change the stored preference. Any other
                // value, or no parameter, uses what was stored for this key.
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

            // Set on each request and kept per request, so that another differences
            // request cannot leave "Layout Differences" as the title.
            String currentPage = "Layout Display";
            // Only layoutdiffs=true asks for differences; any other value or no parameter asks for
            // the plain display. No client host is sent with either command.
            if (request.getParameter("layoutdiffs") != null) {
                if (request.getParameter("layoutdiffs").equals("true")) {
                    toServer.println("LAYOUTDIFFS");
                    currentPage = "Layout Differences";
                }
                else {
                    toServer.println("LAYOUTDISPLAY");
                }
            }
            else {
                toServer.println("LAYOUTDISPLAY");
            }
            toServer.flush();
            fromServer.mark(0);
            String fromline = fromServer.readLine();

            // stop if the host closed without a reply
            if ( fromline == null) {
                out.println("No reply from host...");
                return;
            }

            // read all response
            Vector responseVec = null;;
            responseVec = new Vector(); // vector to store server response
            // The reply ends with a "##END##" line, which is not stored.
            while (!fromline.equals("##END##")) { //read in the file
                responseVec.add(fromline);
                fromline = fromServer.readLine();
            }

            /****************************************
             *******  parse response from server  ***
             ****************************************/

            // Make a string of just the page information.
            String pageInfo = "";
            String smartsID = "", productID = "", productSSN = "";
            String qryParam = "";
            String lineParse = "";
            StringTokenizer st;
            for (i = 0; i< responseVec.size(); i++) {
                qryParam = ((String)responseVec.elementAt(i)); // grab server line
                // If it's station or product information, store it, and otherwise add it to the pageInfo.
                if (qryParam.startsWith("StationID")) {
                    // For "StationID=12" the value is "12". Text after a second '=' is dropped,
                    // and a line with no value makes nextToken throw.
                    st = new StringTokenizer(qryParam, "=");
                    lineParse = st.nextToken(); //lineParse = "StationID"
                    lastStation = st.nextToken();
                    smartsID = lastStation;
                }
                else if (qryParam.startsWith("ProductID")) {
                    st = new StringTokenizer(qryParam, "=");
                    lineParse = st.nextToken(); //lineParse = "ProductID"
                    lastProduct = st.nextToken();
                    productID = lastProduct;
                }
                else if (qryParam.startsWith("ProductSSN")) {
                    st = new StringTokenizer(qryParam, "=");
                    lineParse = st.nextToken(); //lineParse = "ProductSSN"
                    productSSN = st.nextToken();
                }
                else {
                    pageInfo += qryParam;
                } // End if/then structure
            } // End for i

            // If there's a map tag in the pageInfo, remove it and make the
            // image link to /SystemOperation instead.
            if (pageInfo.contains("<map")) {
                // Removes the image map and makes each "<IMG" tag open /SystemOperation on click.
                int mapS = pageInfo.indexOf("<map");
                // The +6 is the length of "</map>", so for "<map name=m></map>" the cut ends just
                // past the closing '>'. This expects the closing tag written exactly as "</map>".
                int mapE = pageInfo.indexOf("</map") + 6;
                // replace removes every copy of that exact text, not only the first.
                pageInfo = pageInfo.replace(pageInfo.substring(mapS, mapE),"");
                // The match is case-sensitive, so lowercase "<img" tags get no click handler.
                pageInfo = pageInfo.replace("<IMG", "<IMG onclick=\"location.href='/SystemOperation'\"");
            }

            /*****************************************
             *************  buildHTML data to send  *********
             *****************************************/
            TemplateLoader tl;
            if (mobile == true){
                tl = new TemplateLoader(true);
                mobileJSP = 1;
            }
            else {
                tl = new TemplateLoader();
            }
            tl.noRefreshON();
            try {
                //Sends the page information to be put into the template and loads template
                tl.loadTemplate(client, fullAccess, globals.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
            }
            catch (Exception e) {
                System.out.println("TmplateLdr Error: " + e);
                out.println(globals.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
                // These are closed here before the return; the close block below runs as well.
                toServer.close();
                fromServer.close();
                sock.close();
                return;
            } // End try/catch to create the LayoutDisplay page
        }     // End if (connected)
        } finally {
        // Close communication ports and socket
        if (toServer != null) {
            toServer.close();
        }
        if (fromServer != null) {
            fromServer.close();
        }
        if (sock != null) {
            sock.close();
        }
        }
    }
    public void tagReplace(String cLine) {
    }

    public void destroy() {
    }
    public void StatusOverview() {
    }
}
