/*
 * Handles GET submissions from the settings pages of a web interface and passes them on to a
 * controller process that listens on local port 9200. doGet opens that socket first. It then takes
 * one branch, chosen from the request parameters: alert dismissal, network settings, language,
 * feature toggles, or a parameter save or command picked from SUBMITCLICK and paramType. Most
 * branches write a command line, and sometimes name=value lines, to the controller, then write a
 * redirect page built by TomcatGlobals, and some wait for an end marker before closing the socket,
 * writer and reader. Some branches also edit config files or run system commands directly, and
 * md5PW is a separate hex-digest helper.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

/*
This receives the GET request from the browser for changes
in base system parameters or changes to alert page parameters
or anything of that sort.
*/
    //	Receives the alert edits and performs the appropriate changes.
public class ParamSubmit extends HttpServlet {
    Vector responseVec = new Vector(); //This holds the response string converted
      //into a vector of lines
    private String message; 			//Contains editing status messages
    String smartsID="";
    String productID="";
    String productSSN="";
    String pageInfo="";
    String currentPage = "Passwords";
    String triggered="";
    String lastEventTime="";
    String eventCount="";
    String totalEvents="";
    String lastTriggerTime="";
    String alarmStatus="";
    String adminOld = "";
    String adminNew = "";
    String adminVerify = "";
    String clientOld = "";
    String clientNew = "";
    String clientVerify = "";
    boolean applyChanges=false;
    /**
     * HttpServlet is Serializable, so a fixed id keeps the serialized form stable across rebuilds
     * of this class.
     */
    static final long serialVersionUID = 1L;
    private static final int BUFSIZE = 4096;
    boolean client=false;
    boolean fullAccess=false;
    // Initializes the servlet.
    public void init() throws ServletException{
        // init runs once per servlet instance, while doGet overwrites message on each connection
        // attempt before the failure page reads it.
        message = "";
    }

    public boolean checkSafeArray(String str) {
        // A blank value counts as acceptable, so optional fields such as DNS2 can be left empty.
        // Required fields are tested for emptiness separately by the caller.
        if (str.trim().equals("")) return true;
        String unsafeStr = "[]{}();<>*|\\&$!\"#`:'";
        // Each listed character is compared against each character of str, and the method returns
        // at the first match without checking the rest.
        for (int ii=0; ii<unsafeStr.length(); ii++) {
            for (int io=0; io<str.length(); io++) {
                if (unsafeStr.charAt(ii) == str.charAt(io)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     Process GET requests from the browser.
     @param request What was received from the browser.
     @param response What will be sent back to the browser.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        HttpSession session = request.getSession();
        response.setContentType("text/html");
        //Socket for communication with the backing SystemController
        Socket sock=null;
        // prw sends one command per line to the controller and flushes on each println because
        // autoflush is on; bfr reads the controller's reply lines.
        PrintWriter prw=null;
        BufferedReader bfr=null;
        int closeSock=0;//This will be set to 1 once the connection is set up.
        //The PrintWriter and BufferedReader used to talk with the SystemController

        //pointer to outgoing pipe: the response's writer, taken at the first page text, so a download can take the output stream.
        PrintWriter out = new PrintWriter(new Writer() {
            // Each write looks up response.getWriter() at that moment, so nothing claims the
            // writer until page text is actually printed. The download branch never prints and can
            // therefore call getOutputStream.
            public void write(char[] c, int off, int len) throws IOException { response.getWriter().write(c, off, len); }
            public void flush() throws IOException { response.getWriter().flush(); }
            // Closing this wrapper leaves the response writer open, so the container still owns
            // and finishes it.
            public void close() {}
        });
        // The controller connection must exist before any branch runs, because every branch below
        // writes to prw or closes sock.
        try{
            //Connect to system controller port
            sock = new Socket("localhost",9200);
            //Initialize our communications interfaces.
            prw = new PrintWriter(sock.getOutputStream(),true);
            bfr = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            message = "connected to host...";
            // The catch can only run before this line is reached, so in the catch closeSock is
            // still 0 and the failure page is always sent.
            closeSock = 1;
        }catch(Exception e){
            message = "Couldn't connect to host...";
            if(closeSock==0){ //If we didn't make a socket.
                // Failure page shown when the controller port cannot be reached; no branch below
                // runs.
                String htmlString = "<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n<BODY>\n<H1>"+message+"</H1>\n</BODY></HTML>";
                out.println(htmlString);
                if(prw!=null) prw.close();
                if(bfr!=null) bfr.close();
                if(sock!=null) sock.close();
                return;
            }
        }
        String paramType = "";
        TomcatGlobals globals = new TomcatGlobals();
        // The user's access state comes from TomcatGlobals and is copied into the fullAccess and
        // client fields.
        globals.updateUser(session, request, response);
        fullAccess = globals.getFullAcc();
        client = globals.getCli();
        String gotoString = "";
        // For mobile clients every redirect to StatusOverview gets "?mobile=true" appended, so the
        // user returns to the mobile layout.
        if(new TomcatGlobals().mobile()) {
            gotoString = "?mobile=true";
        }
        if(request.getParameter("alertdismiss")!=null) {
            globals.setAlertDismiss();
            // The controller gets a no-op command followed by the end marker. The loop then reads
            // and discards reply lines until the controller echoes ##END##, so the socket is
            // closed only after the controller has finished.
            prw.println("NOTHING");
            out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Alerts dismissed.  Returning to homepage...")));
            prw.println("##END##");
            String resp = bfr.readLine();
            while(!resp.equals("##END##")) {
                resp = bfr.readLine();
            }
            prw.flush();
            prw.close();
            bfr.close();
            sock.close();
            return;
        }
        // The network settings branch reads the pending network file, checks every submitted
        // field, and only writes the values and triggers a reboot if all checks pass. A missing
        // field makes a call on null throw, and the catch at the end of this branch turns that
        // into an error page.
        if(request.getParameter("netconfigupdate")!=null) {
            try {
            ConfigFile netcfg = new ConfigFile("/run/netconf.tmp");
            netcfg.read();
            String hostname = request.getParameter("hostname");
            String ipselect = request.getParameter("ipselect");
            String domain = request.getParameter("domain");
            String staticip = request.getParameter("ipaddr");
            String gateway = request.getParameter("gateway");
            String mtusize = request.getParameter("mtu");
            String dns1 = request.getParameter("dns1");
            String dns2 = request.getParameter("dns2");
            String publicaddr = request.getParameter("publicAddr");
            String pingHost = request.getParameter("pingHost");
            String speed = request.getParameter("eth0speed");
            boolean errorFlag = false;
            String messageString = "";
            // The required fields depend on the mode: Static needs hostname, address and gateway,
            // while DHCP and Disabled need only a hostname. Any other mode value skips this part
            // and goes to the shared checks below.
            if(ipselect.equals("Static")) {
              System.out.println("Setting Static...");
              if(hostname.equals("") || !checkSafeArray(hostname)) {
                errorFlag = true;
                messageString = "Hostname missing or invalid.  Please fix and try again.";
              }
              if(staticip.equals("") || !checkSafeArray(staticip)) {
                errorFlag = true;
                messageString = "IP Address missing or invalid.  Please fix and try again.";
              }
              if(gateway.equals("") || !checkSafeArray(gateway)) {
                errorFlag = true;
                messageString = "Gateway missing or invalid.  Please fix and try again.";
              }
            } else if(ipselect.equals("DHCP")) {
              System.out.println("Setting dhcp...");
              if(hostname.equals("") || !checkSafeArray(hostname)) {
                errorFlag = true;
                messageString = "Hostname missing or invalid.  Please fix and try again.";
              }
            } else if(ipselect.equals("Disabled")) {
              System.out.println("Setting disabled...");
              if(hostname.equals("") || !checkSafeArray(hostname)) {
                errorFlag = true;
                messageString = "Hostname missing or invalid.  Please fix and try again.";
              }
            }
            // These checks run whatever the mode. Each failing check overwrites messageString, so
            // only the last failure is reported. For example, with both domain and DNS1 invalid,
            // the page names DNS1.
            System.out.println("Checking domain");
            if(!checkSafeArray(domain)) {
              errorFlag = true;
              messageString = "Domain invalid.  Please fix and try again.";
            }
            if(!checkSafeArray(staticip)) {
              errorFlag = true;
              messageString = "Ip Address invalid.  Please fix and try again.";
            }
            if(!checkSafeArray(gateway)) {
              errorFlag = true;
              messageString = "Gateway invalid.  Please fix and try again.";
            }
            if(!checkSafeArray(mtusize)) {
              errorFlag = true;
              messageString = "MTU invalid.  Please fix and try again.";
            }
            if(!checkSafeArray(dns1)) {
              errorFlag = true;
              messageString = "DNS1 invalid.  Please fix and try again.";
            }
            if(!checkSafeArray(dns2)) {
              errorFlag = true;
              messageString = "DNS2 invalid.  Please fix and try again.";
            }
            if(!checkSafeArray(publicaddr)) {
              errorFlag = true;
              messageString = "Public Address invalid.  Please fix and try again.";
            }
            if(!checkSafeArray(pingHost)) {
              errorFlag = true;
              messageString = "Ping Host value invalid.  Please fix and try again.";
            }
            // Link speed is the only field allowed to be absent, because it is tested for null
            // before the character check.
            if(speed!=null && !checkSafeArray(speed)) {
              errorFlag = true;
              messageString = "Link speed invalid.  Please fix and try again.";
            }
            // When any check fails, nothing is written to netcfg and no command runs; the user is
            // sent back to the netconfig page with the message.
            if(errorFlag) {
              prw.println("##NOTHING##");
              out.println(globals.messagePageRedirect("3", "AdminDetails?pageType=netconfig", messageString+globals.translate("Returning to NetConfig page...")));
              prw.println("##END##");
              prw.flush();
              prw.close();
              bfr.close();
              sock.close();
              return;
            }
            // The values are written to the pending file in one pass after validation, including
            // the address and gateway when the mode is DHCP or Disabled.
            netcfg.setValue("NET_Eth0Mode", ipselect);
            netcfg.setValue("NET_HostName", hostname);
            netcfg.setValue("NET_DomainName", domain);
            netcfg.setValue("NET_Eth0MTU", mtusize);
            netcfg.setValue("NET_Eth0AddrCIDR", staticip);
            netcfg.setValue("NET_DefGW", gateway);
            netcfg.setValue("NET_DNS1", dns1);
            netcfg.setValue("NET_DNS2", dns2);
            netcfg.setValue("NET_PublicAddr", publicaddr);
            netcfg.setValue("NET_NWPingHost", pingHost);
            netcfg.setValue("NET_Eth0Speed", speed);
            // The new settings are applied first, followed by a one-second pause, and only then is
            // the reboot requested.
            SystemCall.run("wwwhelper setnetconf", false);
            Misc.sleep(1000);
              SystemCall.run("wwwhelper reboot", false);
            prw.println("##NOTHING##");
            out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("NetConfig options submitted.  Returning to homepage...")));
            prw.println("##END##");
            prw.flush();
            prw.close();
            bfr.close();
            sock.close();
            return;
            } catch(Exception e) {
              // Any exception in this branch, including one from a missing parameter, ends here.
              // The controller gets the no-op and end marker without a wait for its reply.
              prw.println("##NOTHING##");
              out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Error doing netconfig: "+e)));
              prw.println("##END##");
              prw.flush();
              prw.close();
              bfr.close();
              sock.close();
              return;
            }
        }
        // The chosen language name is stored as TranslateFile in httplanguages.cfg. If
        // selectedLanguage is absent, nothing changes but the same restart message is still shown.
        if(request.getParameter("languageselection")!=null) {
            String langMessage = "Language file changed.  Please restart system for changes to take effect.  Returning to homepage...";
            if(request.getParameter("selectedLanguage")!=null) {
                String chosenLanguage = request.getParameter("selectedLanguage");
                try {
                  ConfigFile httpLanguages = new ConfigFile(globals.getRockDir()+"httplanguages.cfg");
                  httpLanguages.read();
                  httpLanguages.setValue("TranslateFile", chosenLanguage);
                } catch(Exception e) {
                  langMessage = "Error changing language file: "+e;
                }
            }
            // This branch sends only the no-op line and no end marker, then closes without reading
            // a reply.
            prw.println("##NOTHING##");
            out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate(langMessage)));
            prw.flush();
            prw.close();
            bfr.close();
            sock.close();
            return;
        }
        if(request.getParameter("toggles")!=null) {
          // Both flags default to "FALSE" when their fields are missing, and submitted values are
          // forwarded exactly as received.
          String test = "FALSE";
          String adv = "FALSE";
          if(request.getParameter("testmodules")!=null) {
            test = request.getParameter("testmodules");
          }
          if(request.getParameter("advmodules")!=null) {
            adv = request.getParameter("advmodules");
          }
          //Power Cycled stuff
          if(request.getParameter("powercyclemode")!=null) {
            try {
              ConfigFile hwcfg = new ConfigFile(globals.getRockDir() + "config/hardware.cfg");
              hwcfg.read();
              // Power cycle mode is switched on only if it is currently off, and only then is
              // PCRESTARTRH sent. If it is already on, no command is sent from here.
              if(hwcfg.getValue("PowerCycled", "false").equals("false")) {
                hwcfg.setValue("PowerCycled", "true");
                prw.println("PCRESTARTRH");
                out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Power Cycle Mode set.  Rebooting system.")));
              }
            } catch(Exception e) {
              System.out.println("Error reading power cycle mode files: "+e);
              prw.println("NOTHING");
              out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Error reading power cycle mode files.  Returning to homepage...")+e));
            }
          } else {
            try {
              ConfigFile hwcfg = new ConfigFile(globals.getRockDir() + "config/hardware.cfg");
              hwcfg.read();
              // With the checkbox absent, the mode is turned off only if it was on, again sending
              // PCRESTARTRH only when the value actually changes.
              if(hwcfg.getValue("PowerCycled", "false").equals("true")) {
                hwcfg.setValue("PowerCycled", "false");
                prw.println("PCRESTARTRH");
              }
            } catch(Exception e) {
              System.out.println("Error: Failed to write power cycled mode. "+e);
              out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Error: Failed to write power cycled mode - "+e)));
            }
          }
          //Lock config stuff
          if(request.getParameter("lockconfig")!=null) {
            // Locking copies the main config jar into save/locked_config.jar, but only if no
            // locked copy exists yet, so an earlier locked copy is never overwritten. Unlocking
            // deletes that copy.
            String savedConfigPath = globals.getRockDir() + "save/locked_config.jar";
            if(!new File(savedConfigPath).exists()) {
              String mainConfigPath = globals.getRockDir() + "config/config.jar";
              FileUtil.copy(mainConfigPath, savedConfigPath);
            }
          } else {
            File tryDel = new File(globals.getRockDir() + "save/locked_config.jar");
            if(tryDel.exists()) {
              tryDel.delete();
            }
          }
          //We've done all of that stuff ourself.  Now for the toggle stuff
          prw.println("TOGGLES|"+test+"|"+adv);
          out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Toggles submitted.  Returning to homepage...")));

          prw.println("##END##");
          // Drains the controller's reply until its ##END## echo, as in the alert dismissal
          // branch.
          String resp = bfr.readLine();
          while(!resp.equals("##END##")) {
            resp = bfr.readLine();
          }
          prw.flush();
          prw.close();
          bfr.close();
          sock.close();
          return;
        }
        String action="";
        // This local shadows the field of the same name, so each request starts with applyChanges
        // false.
        boolean applyChanges=false;
        // Cancel writes the page and a no-op command and closes, without saving anything.
        if(request.getParameter("SUBMITCLICK")!=null&&request.getParameter("SUBMITCLICK").equals("Cancel")) {
          out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Parameter editing canceled.  Returning to homepage...")));
          prw.println("##NOTHING##");
          prw.close(); bfr.close(); sock.close(); return;
        }
        // OK saves without applying. "applychanges" and "Apply Changes" save with applyChanges
        // true. In all three, an absent paramType means the controller's apply command, and an
        // unrecognised paramType leaves action empty so no branch below matches.
        if(request.getParameter("SUBMITCLICK")!=null&&request.getParameter("SUBMITCLICK").equals("OK")) {
          applyChanges = false;
          if(request.getParameter("paramType")!=null) {
            if(request.getParameter("paramType").equals("hardware")) {
              action = "hardware";
            } else if(request.getParameter("paramType").equals("sysop")) {
              action = "sysop";
            } else if(request.getParameter("paramType").equals("debug")) {
              action = "debug";
            }
          } else {
            action = "applychanges";
          }
        } else if(request.getParameter("SUBMITCLICK")!=null&&request.getParameter("SUBMITCLICK").equals("applychanges")) {
          applyChanges = true;
          if(request.getParameter("paramType")!=null) {
            if(request.getParameter("paramType").equals("hardware")) {
              action = "hardware";
            } else if(request.getParameter("paramType").equals("sysop")) {
              action = "sysop";
            } else if(request.getParameter("paramType").equals("debug")) {
              action = "debug";
            }
          } else {
            action = "applychanges";
          }
        } else if(request.getParameter("SUBMITCLICK")!=null&&request.getParameter("SUBMITCLICK").equals("Apply Changes")) {
          applyChanges = true;
          if(request.getParameter("paramType")!=null) {
            if(request.getParameter("paramType").equals("hardware")) {
              action = "hardware";
            } else if(request.getParameter("paramType").equals("sysop")) {
              action = "sysop";
            } else if(request.getParameter("paramType").equals("debug")) {
              action = "debug";
            }
          } else {
            action = "applychanges";
          }
        } else {
          // Without SUBMITCLICK, paramType is used directly as the action. This is the only way to
          // reach logout, formatUSB, pcoffbutton and downloadfile.
          action = request.getParameter("paramType");
        }
        if(action==null) action="";
        if(action.equals("debug")) {
          // The header line tells the controller which group to save. With applyChanges it becomes
          // "SAVEPARAMS=DEBUG=TRUE".
          String saveParams = "SAVEPARAMS=DEBUG";
          if(applyChanges) {
            saveParams = saveParams+"=TRUE";
          }
          prw.println(saveParams);

          Enumeration paramField = request.getParameterNames();
          Object  param2;

          /// loop to search through all the parameters found
          /// which are returned via the parameter fields, this a
          /// generic way to find all the new values returned....

          String nextParamFromHTML="";
          while (paramField.hasMoreElements()) {
            nextParamFromHTML = (String)paramField.nextElement();
            // Only fields named "mod…" with exactly two colon-separated tokens are forwarded, and
            // the second token is the parameter name. For example, "mod3:loglevel" with value 5
            // sends "loglevel=5", while "mod:a:b" has three tokens and is skipped.
            if (nextParamFromHTML.startsWith("mod")) {
              String splitChar=":";
              StringTokenizer st = new StringTokenizer(nextParamFromHTML, splitChar);
              if(st.countTokens()==2) {
                param2 = st.nextToken();
                param2 = st.nextToken();
                prw.println(""+param2+"="+request.getParameter(""+nextParamFromHTML));
              }
            }
          }
          out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Parameter(s) saved.  Returning to homepage...")));
          // Debug saves send the end marker but do not wait for a reply, and fall through to the
          // shared close at the end.
          prw.println("##END##");
        } else if(action.equals("hardware")) {
          String saveParams = "SAVEPARAMS=HARDWARE";
          if(applyChanges) {
            saveParams = saveParams+"=TRUE";
          }
          prw.println(saveParams);

          Enumeration paramField = request.getParameterNames();
          Object  param2;

          /// loop to search through all the parameters found
          /// which are returned via the parameter fields, this a
          /// generic way to find all the new values returned....

          String nextParamFromHTML="";
          while (paramField.hasMoreElements()) {
            nextParamFromHTML = (String)paramField.nextElement();
            if (nextParamFromHTML.startsWith("mod")) {
              String splitChar=":";
              StringTokenizer st = new StringTokenizer(nextParamFromHTML, splitChar);
              if(st.countTokens()==2) {
                param2 = st.nextToken();
                param2 = st.nextToken();
                String param = (String)param2;
                // The "hardware_" prefix (9 characters) is stripped, so "mod1:hardware_baud" with
                // value 9600 sends "baud=9600".
                if(param.startsWith("hardware_")) {
                  param = param.substring(9);
                }
                prw.println(""+param+"="+request.getParameter(""+nextParamFromHTML));
              }
            }
          }
          prw.println("##END##");
          String resp = bfr.readLine();
          // Hardware and sysop saves wait for ##DONE## from the controller, not ##END##, before
          // writing the page.
          while(!resp.equals("##DONE##")) {
            resp = bfr.readLine();
          }
          out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Parameter(s) saved.  Returning to homepage...")));
        } else if(action.equals("sysop")) {
          String saveParams = "SAVEPARAMS=SYSOP";
          if(applyChanges) {
            saveParams = saveParams+"=TRUE";
          }
          // With dopwds=true and applyChanges the header becomes "SAVEPARAMS=SYSOP=TRUE=SENDPWDS".
          if(request.getParameter("dopwds")!=null) {
            if(request.getParameter("dopwds").equals("true")) {
              saveParams=saveParams+"=SENDPWDS";
            }
          }
          prw.println(saveParams);

          Enumeration paramField = request.getParameterNames();
          Object  param2;

          /// loop to search through all the parameters found
          /// which are returned via the parameter fields, this a
          /// generic way to find all the new values returned....

          String nextParamFromHTML="";
          while (paramField.hasMoreElements()) {
            nextParamFromHTML = (String)paramField.nextElement();
            if (nextParamFromHTML.startsWith("mod")) {
              String splitChar=":";
              StringTokenizer st = new StringTokenizer(nextParamFromHTML, splitChar);
              if(st.countTokens()==2) {
                param2 = st.nextToken();
                param2 = st.nextToken();
                String param = (String)param2;
                String value = request.getParameter(""+nextParamFromHTML);
                // Browsers submit a checkbox only when it is checked, so the form pairs each
                // checkbox with a "_haschkbox" field that is always sent. The checkbox itself is
                // skipped here, and its state is read when its marker is met.
                if(param.endsWith("_togglechkbox")) {
                  continue;
                }
                // For a marker "mod2:alarm_haschkbox", the value is "true" if
                // "mod2:alarm_togglechkbox" was also submitted and "false" otherwise. Both
                // suffixes are then removed, so the controller receives "alarm=true" or
                // "alarm=false".
                if(param.endsWith("_haschkbox")) {
                  value = "false";
                  String checkSearch = nextParamFromHTML.replace("_haschkbox", "_togglechkbox");
                  if(request.getParameter(""+checkSearch)!=null) {
                    value = "true";
                  }
                  param = param.replace("_togglechkbox", "").replace("_haschkbox", "");
                }
                prw.println(""+param+"="+value);
              }
            }
          }
          prw.println("##END##");
          String resp = bfr.readLine();
          while(!resp.equals("##DONE##")) {
            resp = bfr.readLine();
          }
          out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Parameter(s) saved.  Returning to homepage...")));
          prw.close(); bfr.close(); sock.close(); return;
        } else if(action.equals("logout")) {
          prw.println("##NOTHING##");
          String uname = request.getRemoteUser();
          // The session is ended with a key made from the remote user name followed by the session
          // id.
          globals.logout(uname+session.getId());
          out.println(globals.messagePageRedirect("-0", "LoggedOut.html", globals.translate("You have been logged out.  Please close your browser and re-login.")));
          prw.close(); bfr.close(); sock.close(); return;
        } else if(action.equals("formatUSB")) {
          prw.println("NOTHING");
          String formatMessage = "Formatting all connected USB drives... Returning to homepage.";
          try {
            // The format command runs directly on the server, and its exception text becomes the
            // page message.
            SystemCall.run("usbdriveformat -FORMAT", false);
          } catch(Exception e) {
            formatMessage = "Error formatting USB drives: "+e;
          }
          out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate(formatMessage)));
          prw.close();
          bfr.close();
          sock.close();
        } else if(action.equals("applychanges")) {
          // Asks the controller to apply the saved parameters and closes without waiting for a
          // reply.
          prw.println("APPLYCHANGES");
          out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Applying Parameters.  Returning to home page...")));
          prw.close(); bfr.close(); sock.close(); 
        } else if(action.equals("pcoffbutton")) {
          prw.println("NOTHING");
          try {
            ConfigFile hwcfg = new ConfigFile(globals.getRockDir() + "config/hardware.cfg");
            hwcfg.read();
            // Power cycle mode is cleared in hardware.cfg, and the page and controller connection
            // are closed before the restart command runs.
            hwcfg.setValue("PowerCycled", "false");
            out.println(globals.messagePageRedirect("3", "StatusOverview"+gotoString, globals.translate("Power Cycling Mode Disabled.  Restarting Rockhound...")));
            prw.close(); bfr.close(); sock.close(); 
            SystemCall.run("rock restart", false);
          } catch(Exception e) {
            System.out.println("Error attempting to disabled power cycling mode: "+e);
          }
        } else if(action.startsWith("downloadfile:")) {
          try {
          // The action has the form "downloadfile:<path>" and only the second colon-separated
          // token is used, so a path containing another colon is cut at that colon.
          StringTokenizer st = new StringTokenizer(action, ":");
          st.nextToken();
          String filetoget = st.nextToken();
          File file = new File(filetoget);
          // A path outside the data directory returns with no content written. The finally block
          // still closes the controller connection.
          if (!TomcatGlobals.inFolder(file, globals.getDataDir())) {
            System.out.println("File download unauthorized.");
            return;
          }
          final int DEFAULT_BUFFER_SIZE = 4096;
              // The binary stream is taken here, so nothing must be printed through out in this
              // branch, because a response cannot give both a writer and a stream.
              ServletOutputStream outs = response.getOutputStream();
              String mime = getServletConfig().getServletContext().getMimeType(filetoget);
              // The MIME type comes from the servlet context by file extension; unknown types are
              // sent as generic binary.
              if(mime==null) mime = "application/octet-stream";
              response.setContentType(mime);
              response.setContentLength((int)file.length());
              String fn = new File(filetoget).getName();
              // Content-Disposition attachment makes the browser save the file under its last path
              // component instead of displaying it.
              response.setHeader("Content-Disposition","attachment; filename=\""+fn+"\"");
              byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
              int inputstring = 0;
              DataInputStream in = new DataInputStream(new FileInputStream(file));
              try {
              // Copies the file in 4096-byte chunks until read returns -1 at end of file.
              while((in!=null)&&((inputstring=in.read(buffer))!=-1)) {
                outs.write(buffer, 0, inputstring);
              }
              outs.close();
              } finally {
              in.close();
              }
          } finally {
            prw.close(); bfr.close(); sock.close();
          }
        }
        // Branches that did not return close the controller connection here: debug, hardware,
        // formatUSB, applychanges, pcoffbutton, downloadfile and an unmatched action.
        prw.flush();
        prw.close(); bfr.close(); sock.close(); 
    }




    public void tagReplace(String paramName) {

    }

    /**
     * Builds the MD5 digest of the user name, a fixed middle token and the password, joined by
     * colons, and returns it as 32 lowercase hex characters, or "" if digesting throws.
     */
    public String md5PW(String user, String pword) {
        String retpw = "";
        String tStr = user+":RockHound:"+pword;
        try{
            byte[] dined = (tStr).getBytes("UTF-8");
            byte[] outs = MessageDigest.getInstance("MD5").digest(dined);
            StringBuffer strBuff = new StringBuffer();
            for(int ii=0;ii<outs.length;ii++) {
                // OR-ing 0x100 makes every byte three hex digits before the first is dropped,
                // which keeps leading zeros. For example, byte 0x0A gives "10a" and then "0a", and
                // byte -1 gives 0x1FF, "1ff", then "ff".
                strBuff.append(Integer.toHexString(outs[ii] & 0xFF | 0x100).substring(1,3));
            }
            retpw = strBuff.toString();
        }catch(Exception e){
            System.out.println("Failed to digest pw... ?");
        }
        return retpw;
    }
    // Just does whatever needs to be done at the end of a servlet life.
    public void destroy(){
    }
}
