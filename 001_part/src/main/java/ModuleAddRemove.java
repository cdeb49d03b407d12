/*
 * Handles module add, remove and replace requests for callers in the fullaccess role by turning
 * request parameter names into command lines for the service on port 9200 of the local host. The
 * modReqType parameter picks the page title and the Add/Remove column label. Parameter names
 * starting with addMod, removeMod, replaceMod, repModChoose, repModAll or sourceModule can each
 * send a command line, and when none is sent, modReqType itself is sent. The reply up to "##END##"
 * supplies station and product values, may end the request with a redirect, and otherwise has its
 * lines appended to the body that TemplateLoader writes out. smartsID, productID, productSSN,
 * currentPage and subs are instance fields, so their values carry over between requests served by
 * the same instance.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ModuleAddRemove extends HttpServlet{


    Vector responseVec = null;

    private String message;

    /**
     * doGet writes these fields directly, so they hold the most recent request's values;
     * currentPage keeps an earlier title when modReqType matches none of the four known values.
     */
    String smartsID = "";
    String productID = "";
    String productSSN = "";
    String pageInfo = "";
    String currentPage = "Module Add/Remove";
    /**
     * Set true when a subscriptions parameter is present; inside the sourceModule branch, a local
     * String with the same name hides this field.
     */
    boolean subs = false;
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

        response.setContentType("text/html");

        // connect to the local SMARTS service
        int connected = 0;
        Socket soc = null;
        PrintWriter socout = null;
        BufferedReader socin = null;

        PrintWriter out = response.getWriter();
        try {

            soc = new Socket("localhost", 9200);
            socout = new PrintWriter(soc.getOutputStream(), true);
            socin = new BufferedReader(new InputStreamReader(soc.getInputStream()));
            message = "connected to host...";
            connected = 1;
        } catch(Exception e) {
            message = "Couldn't connect to host...";
            // On a failed connect nothing is written to the response; each socket object is closed
            // only if it was created before the exception.
            if(connected==0)
            {
                if(socout != null)
                    socout.close();
                if(socin != null)
                    socin.close();
                if(soc != null)
                    soc.close();
                return;
            }
        }

        try {
            TomcatGlobals glb = new TomcatGlobals();
            glb.updateUser(session, request, response);
            boolean setCookie = false;
            // A null remote user still forms a key: "null" followed by the session id.
            String user = request.getRemoteUser();
            String sessid= session.getId();
            user = user + sessid;
            boolean isMobile = false;
         // To read new incoming parameter and then check current mobile state
		// if they differ then set accordingly
            if(request.getParameter("mobile") != null){
                // An explicit true or false is stored under that key for later requests; any other
                // value, or none, falls back to the stored state.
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

            fullAccess = glb.getFullAcc();
            client = glb.getCli();

        // check to make sure user has full access
        if(!request.isUserInRole("fullaccess"))
        {
            // The service receives "NONE" before the redirect, so it gets one line even from a
            // refused caller.
            socout.println("NONE");
            out.println(glb.messagePageRedirect("3", "StatusOverview", glb.translate("Unauthorized access.  Redirecting...")));
            socout.close();
            socin.close();
            soc.close();
            return;
        }


        // modReqType is required: without it requestType is null, and the first equals call throws
        // NullPointerException.
        String requestType = request.getParameter("modReqType");
        String wantSubs = request.getParameter("subscriptions");
        String addRemove = "";
        if(wantSubs != null)
        {
            subs = true;
        }
        // Only the Add and Remove types set addRemove, which later labels the third table column
        // and the redirect text; the subscription and replace types leave it empty.
        if(requestType.equals("modADDReq"))
        {
            currentPage = "Add Module";
            addRemove = "Add";
        }
        else if(requestType.equals("modADDReqSUB"))
        {
            currentPage = "Select Subscription";
        }

        else if(requestType.equals("modREMReq"))
        {
            currentPage = "Remove Module";
            addRemove = "Remove" ;
        }
        else if(requestType.equals("modREPReq"))
        {
            currentPage = "Replace Module";
        }
        // flag records that an addMod parameter name was seen, even one without exactly two
        // tokens; tokenized records that at least one command line was sent.
        boolean flag = false;
        Enumeration paramList = request.getParameterNames();
        Object obj = null;
        boolean tokenized = false;
        // Commands travel in parameter names, not values: a submit button named "removeMod:7"
        // sends "RemoveModule:7". Each matching name sends its own line, so one request can send
        // several.
        while(paramList.hasMoreElements())
        {
            obj = paramList.nextElement();
            String paramValue = (String)obj;
            if(paramValue.startsWith("addMod"))
            {

                // Only a name with exactly two ":"-separated tokens is sent: "addMod:3" sends
                // "AddModule:3", while "addMod:3:4" sends nothing.
                StringTokenizer st = new StringTokenizer(paramValue, ":");
                flag = true;
                int num = st.countTokens();

                if( num == 2)
                {
                    tokenized = true;
                    st.nextToken();
                    socout.println(singleLine("AddModule:" + st.nextToken()));
                }
            }
            else if(paramValue.startsWith("sourceModule"))
            {
                // Any name starting with sourceModule lands here, but the value is read from the
                // parameter named exactly sourceModule; a missing or non-numeric value makes
                // parseInt throw NumberFormatException.
                int id = Integer.parseInt(request.getParameter("sourceModule"));

                // collect the selected subscriptions for the source module
                String subs = "";
                Enumeration paramList2 = request.getParameterNames();
                Object obj1 = null;
                String paramValue1 = "";
                while(paramList2.hasMoreElements())
                {
                    obj1 = paramList2.nextElement();
                    paramValue1 = (String)obj1;
                    if(paramValue1.startsWith("SUBS_"))
                    {
                        // Each "SUBS_x" name adds ":x". For example, sourceModule=5 with SUBS_12
                        // and SUBS_7 sends "AddModule:5:12:7".
                        subs += ":" + paramValue1.substring(5);
                    }
                }

                socout.println(singleLine("AddModule:" + id + subs));
                tokenized = true;

            }
            else if(paramValue.startsWith("removeMod"))
            {
                StringTokenizer st = new StringTokenizer(paramValue, ":");
                int num = st.countTokens();

                if( num == 2)
                {
                    tokenized = true;
                    st.nextToken();
                    socout.println(singleLine("RemoveModule:" + st.nextToken()));
                }
            }
            else if(paramValue.startsWith("replaceMod"))
            {
                StringTokenizer st = new StringTokenizer(paramValue, ":");
                int num = st.countTokens();

                if( num == 2)
                {
                    tokenized = true;
                    st.nextToken();
                    socout.println(singleLine("ReplaceModule:" + st.nextToken()));
                }
            }
            else if(paramValue.startsWith("repModChoose"))
            {

                // No token count is checked: "repModChoose:4:9" sends "ReplaceModule:4:9", extra
                // tokens are ignored, and fewer than three tokens make nextToken throw
                // NoSuchElementException.
                StringTokenizer st = new StringTokenizer(paramValue, ":");
                tokenized = true;
                st.nextToken();
                socout.println(singleLine("ReplaceModule:" + st.nextToken() + ":" + st.nextToken()));
            }
            else if(paramValue.startsWith("repModAll"))
            {

                // "repModAll:4:9" sends "ReplaceModule:4:9:All", with the same token rules as
                // repModChoose.
                StringTokenizer st = new StringTokenizer(paramValue, ":");

                tokenized = true;
                st.nextToken();
                socout.println(singleLine("ReplaceModule:" + st.nextToken() + ":" + st.nextToken() + ":All"));

            }
    }
    // When no command line was sent, including an addMod name with the wrong token count, the
    // request type itself goes to the service.
    if(!tokenized)
    {
        socout.println(singleLine(requestType));
    }
    socout.flush();
    socin.mark(0);
    String line = socin.readLine();
    // A null first read means the service closed without replying. The reply otherwise runs up to the "##END##"
    // marker, which is not kept.
    while(line == null)
    {
        // A BufferedReader at end of stream keeps returning null, so after a null first read this
        // retry throws on its first pass.
        line = socin.readLine();
        if(line == null)
            throw new IOException("Service closed the connection without a reply");
    }

    Vector subStatusList = new Vector();
    while(!line.equals("##END##"))
    {
        subStatusList.add(line);
        line = socin.readLine();
    }


    /* begin processing subStatusList */
    String pageInfo = "<div>" +
               "<form method=\"GET\" name=\"module\" action=\"/ModuleAddRemove\">";

    // The header row is skipped only for an Add page with no addMod parameter; every other case,
    // including an Add after a selection, gets Module, Help and the addRemove column.
    if(!addRemove.equals("Add") || flag == true)
    {
        pageInfo += "<table class=\"tftable\" border=\"1\">" +
                "<tr>" +
                "<th>Module</th>" +
                "<th>Help</th>";

        pageInfo += "<th>" + addRemove + "</th>" +
                "</tr>";

    }

    int column = 0;
    String hostName = "";
    String version = "";
    Object serverConfig = null;
    boolean modulesFound = true;

    for(int i = 0; i < subStatusList.size(); i++)
    {
        line = (String)subStatusList.elementAt(i);

        // Same Name=value parsing as the other header lines: the value is the second "="-separated
        // token.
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
        else if(line.startsWith("modRemoveSubscribers"))
        {
            StringTokenizer st = new StringTokenizer(line, "=");
            st.nextToken();
            // TRUE ends the request with a redirect back to the removal page, skipping the
            // template; any other value moves on to the next reply line.
            if(st.nextToken().equals("TRUE"))
            {
                 out.println(glb.messagePageRedirect("3", "ModuleAddRemove?modReqType=modREMReq", glb.translate("Module removal failed. Selected module has subscribers.  Returning to module delete page...")));
                 socout.close();
                 socin.close();
                 soc.close();
                 return;
            }
        }
       else if(line.startsWith("modEditSuccess"))
       {
            StringTokenizer st = new StringTokenizer(line, "=");
            st.nextToken();
            String editSuccess = st.nextToken();
            String pageToReturnTo = "ModuleAddRemove?modReqType=modADDReq";	// the module page, also after a subscription add or a replace
            // Add and Remove return to their own page; the other request types keep the Add page
            // default.
            if(addRemove.equals("Add"))
            {
                pageToReturnTo = "ModuleAddRemove?modReqType=modADDReq";
            }
            else if(addRemove.equals("Remove"))
            {
                pageToReturnTo = "ModuleAddRemove?modReqType=modREMReq";
            }

            // Only TRUE and FALSE end the request; any other value is dropped, and parsing
            // continues.
            if(editSuccess.equals("TRUE"))
            {
                out.println(glb.messagePageRedirect("3", pageToReturnTo, glb.translate("Module edit succeeded. Returning to " + addRemove + " Module page...") ));
                socout.close();
                socin.close();
                soc.close();
                return;

            }
            else if(editSuccess.equals("FALSE"))
            {
                out.println(glb.messagePageRedirect("3", pageToReturnTo, glb.translate("Module edit failed. Returning to " + addRemove + " Module page...") ));
                socout.close();
                socin.close();
                soc.close();
                return;

            }

        }
        else
        {
                // Remaining reply lines are appended unescaped, as markup.
                pageInfo += line;
        }
    }

    pageInfo += "</table>" +
              "</form>" +
              "</div>";
    Object tempStatus = null;
    TemplateLoader tl;
        // The layout follows the mobile state resolved at the start of the request.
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
        // Template failures are logged to standard output, and the caller is redirected to
        // StatusOverview.
        System.out.println("TmplateLdr Error: " + e);
        // Redirects back to status overview
        out.println(glb.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
        // The finally below closes these again, where a second close has no effect.
        socout.close();
        socin.close();
        soc.close();
        return;
    }

    socout.close();
    socin.close();
    soc.close();
        } finally {
            // Runs on each exit after a successful connect, including the early return for refused
            // access and the redirects in the reply loop.
            socout.close();
            socin.close();
            soc.close();
        }
    }//end of doGet method

    /**
     * Removes CR and LF so each command stays one line; a name of "removeMod:7", a newline and "X"
     * is sent as "RemoveModule:7X".
     */
    private static String singleLine(String value)
    {
        return value.replace("\r", "").replace("\n", "");
    }

    public void tagReplace(String content){

    }

    public void destroy(){

    }

    public void StatusOverview(){

    }

}
