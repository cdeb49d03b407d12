/*
 * Submits the state-of-health form back to the service on local port 9200 and renders the page it
 * returns. Each GET flattens the request parameters into name=value& pairs and appends them to an
 * UPDATESOH command with the client host and full-access flag, then reads reply lines until
 * ##END##. A value of on becomes true, and a name ending in _chkbox stands in for an unchecked box
 * so the service receives false for it. The reply is split into identifiers and body as in SOHPage
 * and wrapped in a TemplateLoader page. The socket is closed on the explicit paths after an
 * exchange error, a template failure or normal rendering.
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

public class SOHPageUpdate extends HttpServlet
{
  Vector responseVec = null;
  private String message;
  String smartsID="";
  String productID="";
  String productSSN="";
  String pageInfo="";
  String currentPage="State Of Health";
  boolean client=false;
  boolean fullAccess=false;
 
  public void init() throws ServletException{}

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException{
    HttpSession session = request.getSession ();
    response.setContentType("text/html");
    Socket socket = null;
    PrintWriter sockout=null;
    BufferedReader sockin=null;
    int c = 0;
    PrintWriter out = response.getWriter();
        
    // On connection failure the request ends without writing anything to the response.
    try{
            socket = new Socket("localhost", 9200);
            sockout = new PrintWriter(socket.getOutputStream(), true);
            sockin = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            message = "connected to host...";
            c = 1;
        }
        catch(Exception e){
            message = "Couldn't connect to host...";
            if(c == 0){
                if(sockout != null) sockout.close();
                if(sockin != null) sockin.close();
                if(socket != null) socket.close();
                return;
            }// end if
        }//end catch
    
    TomcatGlobals TG = new TomcatGlobals();
    TG.updateUser(session, request, response);
    boolean mobile=false;
    
    String userName = request.getRemoteUser();
    String userSesh = userName + session.getId();
    
    if(request.getParameter("mobile") != null){
        if(request.getParameter("mobile").equals("true")){
           mobile = true;
           TG.setMobileUser(userSesh);
        }else if(request.getParameter("mobile").equals("false")){
            mobile = false;
            TG.setNonMobileUser(userSesh);
        }else{
            mobile = TG.isMobileUser(userSesh);
        }//end if else
    }else{
       mobile = TG.isMobileUser(userSesh); 
    } //end if else
    
    boolean fullAccess = TG.getFullAcc();
    boolean client = TG.getCli();
    String fullAcc="false";
    
    if(fullAccess)
        fullAcc="true";
    
    String printLine = "UPDATESOH|" + request.getRemoteHost() + "|" + fullAcc;
                
    String tempThing=null;
    Enumeration paramEnum = request.getParameterNames();
    String tempString = null;
    tempThing="";
                   
    // Names come in getParameterNames order. For a box a with marker a_chkbox, a sent as on adds
    // a=true and the marker is skipped; if only a_chkbox arrives, the marker adds a=false.
    while(paramEnum.hasMoreElements()){
         tempString = (String)paramEnum.nextElement();
         String tempst2 = request.getParameter("" + tempString);
         
         if(tempst2.equals("on"))
             tempst2 = "true";
         
         // a checkbox marker only counts when its checkbox was not sent
         if(tempString.endsWith("_chkbox")){
             
             tempString = tempString.replace("_chkbox", "");
             
             if(request.getParameter("" + tempString) != null){
                 continue;
             }else{
                 tempst2 = "false";
             }
         }    
         // Every pair ends with '&', so two parameters give a=true&b=5& and no parameters leave
         // the last field empty.
         tempThing += (stripDelims(tempString) + "=" + stripDelims(tempst2) + "&");
    }
        
    Vector responseVec = new Vector();
    try{
    sockout.println(printLine + "|" + tempThing );
    sockout.flush();      
    sockin.mark(0);
    String tString = sockin.readLine();


    // A null first reply gets one more read before collection, which stops at ##END## or end of
    // stream.
    if(tString == null){ tString = sockin.readLine(); }

    while (tString != null && !tString.equals("##END##")){
        responseVec.add(tString);
        tString = sockin.readLine();
    }//end while
    }catch(IOException e){
        sockout.close();
        sockin.close();
        socket.close();
        throw e;
    }
    
    String pageInfo="";
    String smartsID="";
    String productID="";
    String productSSN="";
    String pageHeader = "";
    String pageFooter = "";
    String tempInfo = null;
    boolean headFootSetting = true;
        
    for(int x =0; x < responseVec.size(); x++){   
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
          }else{
              // Non-identifier lines are concatenated without separators to form the page body.
              pageInfo += tempS;
          }//end if tests           
    }//End For
    
    TemplateLoader TL = null;

    if (mobile)
        TL = new TemplateLoader(true);
    else
        TL = new TemplateLoader();
                
    // If the template fails, a redirect to StatusOverview is written and the connection is closed
    // before returning.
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
    
    sockout.close();
    sockin.close();
    socket.close();
    }
    
    public void tagReplace(String passedPageTemplate){}

    /**
     * Removing '|', CR and LF keeps a name or value from adding fields to the '|'-separated
     * command or ending the line early; '=' and '&' are kept as sent.
     */
    private String stripDelims(String s){
        return s.replace("|", "").replace("\r", "").replace("\n", "");
    }

    public void destroy(){}
        
    public void StatusOverview(){}
}//end class SOHPageUpdate
