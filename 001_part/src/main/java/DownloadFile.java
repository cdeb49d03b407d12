/*
 * Streams a file to the browser as an attachment. doGet connects to a local service on port 9200
 * and branches on the paramType parameter. "downloadfile:<path>" serves the path after the checks
 * below, serving a /tmp copy of /var/log/oserrors when the path contains oserrors.
 * "downloadconfig" serves config/config.jar under the install directory to users in the fullaccess
 * role. Both branches send ##NOTHING## on the socket before streaming, and the socket is closed
 * afterwards. md5PW hex-encodes an MD5 digest built from username, a fixed realm and password.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DownloadFile extends HttpServlet {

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
    
    // Connect to SMARTS process...
  	Socket sock = null;
  	PrintWriter writer = null;
  	BufferedReader reader = null;
        
    boolean connected = false;
    int connectCount=0;
    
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
    
    // The content type is set only here because the download branches set their own from the
    // file's MIME type.
    if (connected==false)
    {
    	// alert on screen
    	response.setContentType("text/html");
    	response.getWriter().println("<HTML>\n<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n<BODY>\n<H1>" + message + "</H1>\n</BODY></HTML>");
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
    
	// A missing paramType becomes "" so the startsWith tests below match neither branch and
	// nothing is written to the response.
	String dPT = request.getParameter("paramType");
	if (dPT == null) { dPT = ""; }
	
  	if (dPT.startsWith("downloadfile:")) {
    	writer.println("##NOTHING##");
    	// Splits on colons and keeps the second token: "downloadfile:/data/rec1.wav" gives
    	// "/data/rec1.wav"; a path containing a colon is cut there, and "downloadfile:" alone
    	// makes nextToken throw.
    	StringTokenizer getFile = new StringTokenizer(dPT,":");
    	getFile.nextToken();

    	String fileLoc = getFile.nextToken();
    	
    	// A path is refused unless it is inside the data directory or contains oserrors, and any
    	// path with .. is refused; refusals are only logged, leaving the response body empty.
    	if (!TomcatGlobals.inFolder(new File(fileLoc), rockGlob.getDataDir()) && !fileLoc.contains("oserrors"))
    	{
    		//invalid download for rock user
    		System.out.println("File download unauthorized.");
    	}
    	else if (fileLoc.contains(".."))
    	{
    		System.out.println("File download unauthorized.");
    	}
    	else
    	{
    	System.out.println("File download authorized.");
    	
    	// The log is copied to /tmp/oserrors.txt and the copy is served, so the download gets a
    	// .txt name and MIME type.
    	if (fileLoc.contains("oserrors"))
    	{
    		File oSE = new File("/var/log/oserrors");
    		File newFile = new File("/tmp/oserrors.txt");
    		
    		TomcatGlobals.copyFile(oSE, newFile);
    		fileLoc = "/tmp/oserrors.txt";
    	}
    	
    	java.io.File f = new java.io.File(fileLoc);

    	int length   = 0;
    	ServletOutputStream op       = response.getOutputStream();
    	ServletContext      context  = getServletConfig().getServletContext();
    	// The MIME type comes from the container's mapping for the file extension; unknown
    	// extensions fall back to application/octet-stream.
    	String              mimetype = context.getMimeType(fileLoc);

    	//
    	//  Set the response and go!
    	//
    	//
    	response.setContentType( (mimetype != null) ? mimetype : "application/octet-stream" );
    	// The file length is cast to int, so lengths above Integer.MAX_VALUE wrap.
    	response.setContentLength( (int)f.length() );
    	
    	//set filename for the download
    	File outFile = new File(fileLoc);
    	String outFileName = outFile.getName();
    	
    	// The attachment name is the last path component, e.g. /tmp/oserrors.txt is offered as
    	// oserrors.txt.
    	response.setHeader( "Content-Disposition","attachment; filename=\"" + outFileName + "\"" );
    	
    	//
    	//  Stream to the requester.
    	//
    	byte[] bbuf = new byte[BUFSIZE];
    	DataInputStream in = new DataInputStream(new FileInputStream(f));
    	
    	try
    	{
    	// Copies in chunks of BUFSIZE: a 10000-byte file is sent as 4096, 4096 and 1808 bytes,
    	// then read returns -1.
    	while ((in != null) && ((length = in.read(bbuf)) != -1))
    	{
    		op.write(bbuf,0,length);
    	}
    	}
    	catch (IOException e)
    	{
    		// On a read or write error the file and socket are closed and the exception is
    		// rethrown to the container.
    		in.close();
    		writer.close();
    		reader.close();
    		sock.close();
    		throw e;
    	}
    	
    	op.close();
    	in.close();
    	}
  	} 
  	else if (dPT.startsWith("downloadconfig") && request.isUserInRole("fullaccess")) {
  		writer.println("##NOTHING##");
    	
    	File configFile = new File("/var/lib/tomcat/RockConfigs.cfg");
    	
    	// Path of the served archive, under getRockDir.
    	String fileLoc = rockGlob.getRockDir() + "config/config.jar";

    	java.io.File f = new java.io.File(fileLoc);

    	int length   = 0;
    	ServletOutputStream op       = response.getOutputStream();
    	ServletContext      context  = getServletConfig().getServletContext();
    	String              mimetype = context.getMimeType(fileLoc);

    	//  Set the response and go!
    	//
    	response.setContentType( (mimetype != null) ? mimetype : "application/octet-stream" );
    	response.setContentLength( (int)f.length() );
    	
    	//set filename for the download
    	File outFile = new File(fileLoc);
    	String outFileName = outFile.getName();
    	
    	response.setHeader( "Content-Disposition","attachment; filename=\"" + outFileName + "\"" );
    	
    	//
    	//  Stream to the requester.
    	//
    	byte[] bbuf = new byte[BUFSIZE];
    	DataInputStream in = new DataInputStream(new FileInputStream(f));
    	
    	while ((in != null) && ((length = in.read(bbuf)) != -1))
    	{
    		op.write(bbuf,0,length);
    	}
    	
    	op.close();
    	in.close();
    }
	// Common exit for both branches and for refused or unmatched requests: flushes any queued
	// line, then closes the socket.
	writer.flush();
	
	writer.close();
	reader.close();
	sock.close();
    
	return;
  	
	}
  
  /**
   * Builds username:realm:password, digests its UTF-8 bytes with MD5 and returns 32 lowercase hex
   * characters, or the empty string if digesting fails.
   */
  public String md5PW(String username, String password){
	  String md5Password = "";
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
			  // zero-padded: byte 0x05 gives 0x105, "105", "05".
			  sb.append(Integer.toHexString((digestResult[i] & 0xff) | 0x100).substring(1,3));
		  }
		  
		  md5Password = sb.toString();
		  
	  }
	  catch(Exception exp){
		  System.out.println("Failed to digest pw... ?");
	  }
	  
	  return md5Password;
  }
}
