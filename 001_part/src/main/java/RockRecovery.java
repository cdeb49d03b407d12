/*
 * Serves a recovery page that talks to a line-based service on local port 9200 and manages
 * configuration jars in the save, config and injar directories under the getRockDir path. Each GET
 * can open the socket, but skips it when a noconnect parameter is present. It then sends either
 * RESTARTRH or NOTHING and collects reply lines up to an ##END## marker to read the station and
 * product identifiers. When dorecovery is present, the clicked button picks one action: save
 * config/config.jar as save/user.jar, or copy the factory jar, a named save point or user.jar over
 * injar/config.jar; each action ends with a redirect page. Otherwise the form is built from the
 * save directory listing and handed to a TemplateLoader, and the finally block closes whichever
 * socket streams were opened.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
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

public class RockRecovery extends HttpServlet
{
  /**
   * These fields are shared by every request the container routes to this instance, but doGet
   * declares same-named locals for all of them except message and currentPage, so only those two
   * are used from here.
   */
  Vector responseVec = null;
  private String message;
  String smartsID="";
  String productID="";
  String productSSN="";
  String pageInfo="";
  String currentPage="Rock Recovery";
  boolean client=false;
  boolean fullAccess=false;
  
  public void init() throws ServletException
  {
    message = "";   
  }//End Init

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
  {
    HttpSession session = request.getSession ();
    Vector responseVec = null;
    String smartsID="", productID="", productSSN="", pageInfo="";
    boolean client=false, fullAccess=false;
    response.setContentType("text/html");
    Socket socket = null;
    PrintWriter sockout=null;
    BufferedReader sockin=null;
    // c becomes 1 only after the socket and both streams exist, and the catch block uses it to
    // decide whether to release what was created and end the request.
    int c = 0;
    PrintWriter out = response.getWriter();
    
    // With noconnect present the socket variables stay null. The recovery branches test the same
    // parameter before closing them, and the finally block tests for null.
    if (request.getParameter("noconnect") == null) {      
        try{
            // The writer is built with autoflush, so each println to the service is sent at once.
            socket = new Socket("localhost", 9200);
            sockout = new PrintWriter(socket.getOutputStream(), true);
            sockin = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            message = "connected to host...";
            c = 1;
        }
        catch(Exception e){
            message = "Couldn't connect to host...";
            out.println("Couldn't connect to host...");
            if(c == 0){
                if(sockout != null) sockout.close();
                if(sockin != null) sockin.close();
                if(socket != null) socket.close();
                return;
            }// end if
        }//end catch
    }
    
    try {
    TomcatGlobals TG = new TomcatGlobals();
    boolean mobile=false;
    
    String userName = request.getRemoteUser();
    // The mobile preference is stored under the remote user name joined with the session id. With
    // no authenticated user the key begins with the text null.
    String userSesh = userName + session.getId();
    
    // mobile=true or mobile=false records the choice for this key through TomcatGlobals. Any other
    // value, or no parameter, falls back to the stored choice.
    if(request.getParameter("mobile") != null) {
        if(request.getParameter("mobile").equals("true")) {
           mobile = true;
           TG.setMobileUser(userSesh);
        }else if(request.getParameter("mobile").equals("false")) {
            mobile = false;
            TG.setNonMobileUser(userSesh);
        }else {   
            mobile = TG.isMobileUser(userSesh);                          
        }//end if else
    }else {
       mobile = TG.isMobileUser(userSesh);
    } //end if else
    
    if (request.getParameter("noconnect") == null) {
        // The access flags are read only after updateUser has been given this session, request and
        // response, and only when a socket is open; with noconnect both stay false.
        TG.updateUser(session, request, response);
        fullAccess = TG.getFullAcc();
        client = TG.getCli();
        
        if(request.getParameter("submittype") != null) {
            
            // A restart sends RESTARTRH and writes a redirect page to StatusOverview. It reads one
            // reply line, and a second only if the first was null, discards them, then closes the
            // connection and returns.
            if(request.getParameter("submittype").equals("restartRH")) {
                sockout.println("RESTARTRH");

                out.println(TG.messagePageRedirect("3", "StatusOverview",
                    TG.translate("Restart submitted.  Returning to homepage...")));

                String lastStuff = sockin.readLine();
                if(lastStuff == null) {
                    lastStuff = sockin.readLine();
                }
                
            sockout.close();
            sockin.close();
            socket.close();                      
            return;
            }//end if         
        }//end if 
        
        
        // Any other request sends NOTHING and reads the reply. A leading null gets one more read,
        // and collection stops at ##END## or end of stream, so the marker itself is never stored.
        sockout.println("NOTHING");
        sockout.flush();      
        sockin.mark(0);
        String tString = sockin.readLine();

        if(tString == null){ tString = sockin.readLine(); }
        responseVec = null;
        pageInfo = "";
        responseVec = new Vector();

        while (tString != null && !tString.equals("##END##")){
            responseVec.add(tString);
            tString = sockin.readLine();
        }//end while
    }
    
    // The form always carries a hidden dorecovery field, so the name of the submit button decides
    // the branch: save, factory restore, save point, then user save. Each writes a redirect page
    // and returns; if none matches, the page is rebuilt below.
    if(request.getParameter("dorecovery") != null){
        String returnMessage = "";
        
        if(request.getParameter("SAVECURRENTCONFIG") != null) {
            try{
                // Saving copies the live config/config.jar over save/user.jar. On failure the
                // exception is printed to standard output and a redirect back to this page is
                // written instead of the success message.
                TomcatGlobals.copyFile(new File(TG.getRockDir() + "config/config.jar"), new File(TG.getRockDir() + "save/user.jar"));
            }catch(Exception e){
                System.out.println("Failed to save configuration: " + e);
                out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("Failed to save configuration.  Check logs for more information. Redirecting..."))));
                if (request.getParameter("noconnect") == null) {
                    sockout.close();
                    sockin.close();
                    socket.close();
                }
                return;
            }
            
            out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("Configuration saved. Redirecting..."))));
                if (request.getParameter("noconnect") == null) {
                sockout.close();
                sockin.close();
                socket.close();
            }    
            return;
        }else if(request.getParameter("RESTOREDEFAULT") != null) {            
            // Restores write to injar/config.jar rather than config/config.jar, deleting any
            // existing copy first, and the message asks for a restart to apply the change.
            File sourceFile = new File(TG.getRockDir() + "save/factory.jar");
            
            if(!sourceFile.exists()){                
                out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("Factory Configuration not found.  Redirecting..."))));
                
                if (request.getParameter("noconnect") == null) {
                    sockout.close();
                    sockin.close();
                    socket.close();
                }
                return;       
            }
            
            File destinFile = new File(TG.getRockDir() + "injar/config.jar");
            
            if(destinFile.exists())
                    destinFile.delete();
            
            TomcatGlobals.copyFile(sourceFile, destinFile);
            out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("Factory Configuration Restored. Please Restart Rockhound to apply changes.  Redirecting..."))));
               
            if (request.getParameter("noconnect") == null) {
                sockout.close();
                sockin.close();
                socket.close();
            }
            return;
            
        }else if(request.getParameter("savepoint") != null) {
            // The value is the file name on the clicked button, such as config_a.jar or a pebble_
            // jar. Because getName drops any directory part, a value of ../x.jar resolves to
            // save/x.jar.
            String savename = request.getParameter("savepoint");         
            
            // only a plain file name inside the save directory is accepted
            File sourceFile = new File(TG.getRockDir() + "save/" + new File(savename).getName());
            
            if(!sourceFile.exists()){                
                out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("Save Point Configuration not found.  Redirecting..."))));
                
                if (request.getParameter("noconnect") == null) {
                    sockout.close();
                    sockin.close();
                    socket.close();
                }
                return;       
            }
            
            File destinFile = new File(TG.getRockDir() + "injar/config.jar");
            
            if(destinFile.exists())
                    destinFile.delete();
            
            TomcatGlobals.copyFile(sourceFile, destinFile);
            out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("Save Point Configuration Restored. Please Restart Rockhound to apply changes.  Redirecting..."))));
               
            if (request.getParameter("noconnect") == null) {
                sockout.close();
                sockin.close();
                socket.close();
            }
            return;
            
            
            
        }else if(request.getParameter("usersave") != null) {
            
              // This restores whatever the save branch above last wrote to save/user.jar, and
              // reports not found if nothing has been saved yet.
              File sourceFile = new File(TG.getRockDir() + "save/user.jar");
            
              if(!sourceFile.exists()){                
                   out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("User-Saved Configuration not found.  Redirecting..."))));
                
                if (request.getParameter("noconnect") == null) {
                    sockout.close();
                    sockin.close();
                    socket.close();
                }
                return;       
              }
              
              File destinFile = new File(TG.getRockDir() + "injar/config.jar");
              
              if(destinFile.exists())
                  destinFile.delete();
              
              TomcatGlobals.copyFile(sourceFile, destinFile);
              out.println(TG.messagePageRedirect("3", "RockRecovery",
                    (TG.translate("User-Saved Configuration Restored. Please Restart Rockhound to apply changes.  Redirecting..."))));               
               
            if (request.getParameter("noconnect") == null) {
              sockout.close();
              sockin.close();
              socket.close();
            }
              
            return;              
            
        } //End if
    } //end of dorecovery
    
    pageInfo="";
    String tempInfo="";
    String saveName="";
    File newestSave = null;
    
    // With noconnect, responseVec is null and the loop is skipped, leaving the identifiers empty.
    // Otherwise a line StationID=A12 is tokenized on '=' into StationID and A12, and the second
    // token is kept. A line with nothing after '=' makes nextToken throw.
    for(int x =0; responseVec != null && x < responseVec.size(); x++){
        
          String tempS = (String)responseVec.elementAt(x);
            
          if(tempS.startsWith("StationID")){   
             StringTokenizer strTok = new StringTokenizer(tempS, "=");
             strTok.nextToken();
             smartsID = strTok.nextToken();               
          }else if(tempS.startsWith("ProductID")){
             StringTokenizer strTok = new StringTokenizer(tempS, "=");
             strTok.nextToken();
             productID = strTok.nextToken();
          }else if(tempS.startsWith("ProductSSN")){
             StringTokenizer strTok = new StringTokenizer(tempS, "=");
             strTok.nextToken();            
             productSSN = strTok.nextToken();
          }            
    }//End For
    
    // The form submits by GET to /RockRecovery. Each button's confirm dialog cancels the submit
    // when declined, and the button's name carries the chosen action into the dorecovery branches.
    pageInfo += ("<center><br><br><form name=\"RockRecovery\" action=\"/RockRecovery\" method=\"get\">" +  
                        "<b>" + TG.translate("Having Trouble") + "?</b><br><br>" +
                        TG.translate("Restore Factory Default Configuration") + ": <br>" + 
                        "<input type=\"SUBMIT\" name=\"RESTOREDEFAULT\" value=\"OK\" " +
                        "onClick=\"return confirm('" + 
                        TG.translate("Are you sure you would like to restore to this configuration?") + 
                        "');\"><br><br>" +
                
                        TG.translate("Save Current User Configuration") + ": <br>" +
                        "<input type=\"SUBMIT\" name=\"SAVECURRENTCONFIG\" value=\"OK\" " +
                        "onClick=\"return confirm('" +  
                        TG.translate("Are you sure you would like to save the current configuration?") + 
                        "');\"><br><br>" +
                        TG.translate("Restore Rockhound to a previous configuration date") + ":<br>");
    
    
    File saveDir = new File(TG.getRockDir() + "save/");
    // Only names ending in .jar, matched case-insensitively, are listed, and only those starting
    // with config_ become save-point buttons. They appear in whatever order listFiles returns,
    // which is not sorted.
    File[] saveFiles = saveDir.listFiles(new FilenameFilter() {
    public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".jar");
        }
    });
    
    for (int x3=0; x3 < saveFiles.length; x3++){
        if (saveFiles[x3].getName().startsWith("config_")){
            // A layout link appears only when a PNG named after the jar exists beside it, e.g.
            // config_a.jar.png. For mobile clients the inline preview image inside the link is
            // left out.
            File pngPrev = new File(TG.getRockDir() + "save/" + saveFiles[x3].getName() + ".png");
            String linkDRY = "";
            String addThisIn="";
            
            if(!mobile){
              addThisIn = "<span><img src=\"/Rockhound/save/" + saveFiles[x3].getName() + ".png\" alt=\"layout image\"></span>";
            }
            
            if (pngPrev.exists()){
                linkDRY = "<a class=\"thumb\" href=\"/Rockhound/save/" + saveFiles[x3].getName() + ".png\">" +  
                    addThisIn + "-" + TG.translate("View Layout") + "</a>";
            }
            
            pageInfo += ("" + TG.translate("Save Point:") +
                    "<input type =\"SUBMIT\" name=\"savepoint\" value=\"" + saveFiles[x3].getName()  + 
                    "\" onClick=\"return confirm('" + 
                    TG.translate("Are you sure you would like to restore to this configuration?") + 
                    "');\">" + linkDRY + "&nbsp;&nbsp;<a href=\"/Rockhound/save/" + saveFiles[x3].getName() + "\"" + ">Download</a><br>");
        }//End If
    }//End For   
    
    // The pebble list appears only when UnitImage in this config file equals pebble.png. Any
    // exception while reading the file or listing the directory is printed, and the rest of the
    // page still renders.
    ConfigFile configFile = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
    
    try{
        configFile.read();
        
        if (configFile.getValue("UnitImage","").equals("pebble.png") == true){
            
            File theSaveDir = new File(TG.getRockDir() + "save/");
            File[] theFiles = theSaveDir.listFiles();
            boolean headerPrinted = false;
            
            for (int y=0; y < theFiles.length; y++){
                
                String strTec = theFiles[y].getName();
                
                // For pebble_Low_Power.jar, the text before the first '.' is split on '_', the
                // leading pebble token is dropped, and Low and Power are joined with a space to
                // label the button Low Power:. A name like pebble_.jar yields one token and is
                // skipped.
                if (strTec.startsWith("pebble_") && strTec.endsWith(".jar")){
                    
                    StringTokenizer tok1 = new StringTokenizer(strTec, ".");
                    StringTokenizer tok2 = new StringTokenizer(tok1.nextToken(), "_");
                    
                    if(tok2.countTokens() >= 2){
                        // The section heading is added once, just before the first file that
                        // yields a label.
                        if (headerPrinted == false){
                            headerPrinted = true;
                            pageInfo += ("<br>" + TG.translate("Pebble Configurations") + ": <br>");
                        }//End If
                        String configLabel = "";
                        tok2.nextToken();
                        
                        while (tok2.hasMoreTokens()){
                            configLabel += (tok2.nextToken());
                            if(tok2.hasMoreTokens())
                                configLabel += " ";
                        }
                        pageInfo += ("" + TG.translate(configLabel + ":") +
                            "<input type =\"SUBMIT\" name=\"savepoint\" value=\"" + strTec  + 
                            "\" onClick=\"return confirm('" + 
                            TG.translate("Are you sure you would like to restore to this configuration?") + 
                            "');\"><br>");
                    }
                }
            }//End For
        }                     
    }catch (Exception fa){
        System.out.println("Failed to load list of pebble configs: " + fa);
    }
    
    // The hidden dorecovery field added here is what sends the next submit of this form into the
    // recovery branches above.
    pageInfo += ("<br>" + 
            TG.translate("Restore Rockhound to the user saved configuration") + ":<br>" +
            "<input type=\"SUBMIT\" name=\"usersave\" value=\"OK\" " +
            "onClick=\"return confirm('" + 
            TG.translate("Are you sure you would like to restore to this configuration?") + 
            "');\"><br><br>" +
            "<input type=\"hidden\" name=\"dorecovery\" value=\"yes\">" +
            "</form>");
    // The restart button sits outside the form and passes a URL with submittype=restartRH to the
    // page's decision script, which leads to the restart path near the top of doGet.
    pageInfo += ("<br><input type=\"button\" onclick=\"decision('Are you sure?', '/RockRecovery?submittype=restartRH')\" value=\"" + TG.translate("Restart Rockhound") + "\" name=\"reboot\"></input>");
        
    TemplateLoader TL = null;
    // The loader is built with true for mobile clients and is given the response writer along with
    // the page title, identifiers, access flags and the assembled body.
    if (mobile)
        TL = new TemplateLoader(true);
    else
        TL = new TemplateLoader();
        
    try{
        TL.loadTemplate(client, fullAccess, TG.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
    }catch(Exception e){
        System.out.println("TmplateLdr Error: " + e);
        out.println(TG.messagePageRedirect("3", "StatusOverview",
                        "Failed to load template.  Redirecting..."));
        
        sockout.close();
        sockin.close();
        socket.close();
        return;
    }
    
    } finally {
    // This runs on every exit from the outer try, including the early returns after explicit
    // closes. Closing an already closed socket or stream again has no effect.
    if (sockout != null) sockout.close();
    if (sockin != null) sockin.close();
    if (socket != null) socket.close();
    }
    }//end doget
    
    /**
     * tagReplace, destroy and StatusOverview have empty bodies, so the servlet does nothing extra
     * at shutdown.
     */
    public void tagReplace(String passedPageTemplate){}

    public void destroy(){}
        
    public void StatusOverview(){}
}//end recovery class
