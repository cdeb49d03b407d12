/*
 * Deletes files selected on the recorded-files or documentation page and redirects back. doGet
 * opens a socket to a local service on port 9200, requires the full-access flag from updateUser
 * and sends DELETINGFILES. It then walks the request parameters: each selectfile value is a path
 * deleted when it lies in the data directory or the docs folder and exists, and docspage=true
 * chooses the return page. A message page reports whether any deletion failed, and ##END## is sent
 * before the connection closes. md5PW hex-encodes an MD5 digest built from username, a fixed realm
 * and password.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DeleteFiles extends HttpServlet {
    Vector responseVec = new Vector();
    
    private String message;
    
    String smartsID = "";
    String productID = "";
    String productSSN = "";
    String pageInfo = "";
    String currentPage = "Passwords";
    
    String triggered = "";
    String lastEventTime = "";
    String eventCount = "";
    String totalEvents = "";
    String lastTriggerTime = "";
    String alarmStatus = "";
    
    String adminOld = "";
    String adminNew = "";
    String adminVerify = "";
    
    String clientOld = "";
    String clientNew = "";
    String clientVerify = "";
    
    /**
     * Fixed serialization version for this Serializable servlet class.
     */
    static final long serialVersionUID = 1L;
 
    private static final int BUFSIZE = 4096; // 4KB
    
    boolean client = false;
    boolean fullAccess = false;
    
    public void tagReplace(String tag){
    }
    
    public void init() throws ServletException {
        // Do required initialization
        message = "";
        
    }
    
    public void destroy() {
    }
    
    public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        HttpSession session = request.getSession();
        
        response.setContentType("text/html");
        
        // Connect to SMARTS process...
        Socket sock = null;
        PrintWriter writer = null;
        BufferedReader reader = null;
        
        boolean connected = false;
        int connectCount=0;
        
        PrintWriter responseOutput = response.getWriter();
        
        // The body runs once: both branches break, so there is a single connection attempt.
        while (true)
        {
            try
            {
                sock = new Socket("localhost", 9200);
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
        
        // The failure page shows the message set in the catch block above as its heading.
        if (connected==false)
        {
            // alert on screen
            responseOutput.println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n<BODY>\n<H1>" + message + "</H1>\n</BODY></HTML>");
            if (writer != null) { writer.close(); }
            if (reader != null) { reader.close(); }
            if (sock != null) { sock.close(); }
            return;
        }

        String statusText = "";
        
        TomcatGlobals rockGlob = new TomcatGlobals();
        rockGlob.updateUser(session, request, response);
        
        fullAccess = rockGlob.getFullAcc();
        client = rockGlob.getCli();

        boolean docspage = false;
        boolean deleteFailed = false;
        
        // Access depends on getFullAcc after updateUser; without it NONE is sent in place of the
        // command and a redirect page is shown.
        if (!fullAccess) {
            writer.println("NONE");
            responseOutput.println(rockGlob.messagePageRedirect("3", "StatusOverview", rockGlob.translate("Unauthorized access.  Redirecting...")));
            writer.close();
            reader.close();
            sock.close();
            return;
        }
        
        String sendStr = "DELETINGFILES";
        
        // Opens the batch on the socket; the closing ##END## is sent after every parameter has
        // been handled and the redirect page written.
        writer.println(sendStr);
        
        // Parameter order is up to the container, so docspage may come before or after the files;
        // it only affects the redirect, which is chosen after the loop.
        Enumeration e = request.getParameterNames();
        
        Object o = null;
        while (e.hasMoreElements())
        {
            
            String tempStr = (String)(e.nextElement());
            
            // Any parameter whose name begins with selectfile, such as selectfile0 or selectfile1,
            // carries one path.
            if (tempStr.startsWith("selectfile"))
            {
                //this is an incoming parameter
                String tmpValue = request.getParameter(""+tempStr);
                File tmpFile = new File(""+tmpValue);
                // A path outside both allowed folders is left alone and marks the batch as failed;
                // a path inside them that no longer exists is skipped without counting as a
                // failure.
                if (!TomcatGlobals.inFolder(tmpFile, rockGlob.getDataDir()) && !TomcatGlobals.inFolder(tmpFile, rockGlob.getRockDir() + "docs")) {
                    deleteFailed = true;
                } else if (tmpFile.exists()) {
                    // File.delete reports failure by returning false rather than throwing, so the
                    // result sets deleteFailed.
                    if (!tmpFile.delete()) {
                        deleteFailed = true;
                    }
                }
            }
            //if this is true, we came from docs
            if (tempStr.startsWith("docspage") && request.getParameter(""+tempStr).equals("true"))
            {
                docspage = true;
            }
          
        }
        
        String origPageRequest = "";
        // Both targets are reached through a redirect page; the translated text depends only on
        // deleteFailed.
        if (docspage)
        {
            origPageRequest = "Logs?type=docs";
            
            responseOutput.println(rockGlob.messagePageRedirect(
                    "3", 
                    origPageRequest, 
                    rockGlob.translate(deleteFailed ? "Some file(s) could not be deleted.  Returning to Documentation page..." : "File(s) Deleted.  Returning to Documentation page...")));
            
            
        }
        else
        {
            origPageRequest = "RecordedFiles";
            
            responseOutput.println(rockGlob.messagePageRedirect(
                    "3", 
                    origPageRequest, 
                    rockGlob.translate(deleteFailed ? "Some file(s) could not be deleted.  Returning to Recorded Files page..." : "File(s) Deleted.  Returning to Recorded Files page...")));
            
                }
        
        // Ends the DELETINGFILES batch; flush then pushes it out before the socket is closed.
        writer.println("##END##");
        writer.flush();
        
        writer.close();
        reader.close();
        sock.close();
        
        
    }
    
    /**
     * Builds the string username:realm:password, digests its UTF-8 bytes with MD5 and returns the
     * 16 bytes as 32 lowercase hex characters.
     */
    public String md5PW(String username, String password){
        String md5Password="";
        String realm = "RockHound";
        
        String plainTxt = username + ":" + realm + ":" + password;
        
        Object Exception = null;
        try{
            //Get the bytes of the string
            byte[] bytesOfMessage = (plainTxt).getBytes("UTF-8");
            
            //Get instance of an implementation of the MD5 algorithm
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            //Pass the bytes of the message to the digest method to get
            //the hashed bytes
            byte[] digestResult = md.digest(bytesOfMessage);
            
            StringBuffer sb = new StringBuffer();
            
            for(int i=0; i<digestResult.length; i++){
                // OR-ing with 0x100 forces three hex digits so dropping the first keeps two,
                // zero-padded: byte 0x0a gives 0x10a, "10a", "0a"; byte -1 masks to 0xff, gives
                // 0x1ff, "1ff", "ff".
                sb.append(Integer.toHexString((digestResult[i] & 0xff) | 0x100).substring(1,3));
            }
            
            md5Password = sb.toString();
            
        }
        catch(Exception exp){
            // On any failure the error is printed and the empty string is returned.
            System.out.println("Failed to digest pw... ?");
        }
        
        return md5Password;
    }
    
}
