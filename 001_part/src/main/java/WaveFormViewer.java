/*
 * Serves the waveform viewer page by talking to a line-based server on localhost port 9200: it
 * sends one pipe-separated command built from the request and reads reply lines until an "##END##"
 * marker or end of stream. Reply lines starting StationID, ProductID and ProductSSN fill the page
 * header, and all other lines are joined as the page body. When the request carries SetupForm, it
 * first builds one HTML panel per selected channel and a websocket send call, writes them into a
 * page file generated from a template, and then redirects the browser to that file. The server
 * socket and its streams are closed before each of the method's returns.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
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

import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class WaveFormViewer extends HttpServlet {

Vector responseVec = new Vector();
private String message;
String smartsID = "";
String productID = "";
String productSSN = "";
String pageInfo = "";
String currentPage = "Waveform Viewer";
String wfvPage = "";

boolean jsWFVMode = false;
boolean client = false;
boolean fullAccess = false;

public void init() throws ServletException
{
  // Do required initialization
  message = "";
}


/**
 * Each request opens its own server connection, so nothing read from the server is kept between
 * requests.
 */
public void doGet (HttpServletRequest request,
                   HttpServletResponse response)
       throws ServletException, IOException {

HttpSession session=  request.getSession();
response.setContentType("text/html");
Socket sock = null;
PrintWriter out, snd_msg_pw = null;
BufferedReader server_reader = null;
int hot = 0;
int i = 0;

out = response.getWriter();

try
{
	//we connect to the server
		String hname = "localhost";
   sock = new Socket(hname, 9200);
   snd_msg_pw = new PrintWriter( sock.getOutputStream(), true);
   server_reader = new BufferedReader( new InputStreamReader( sock.getInputStream() ) );

   message = "connected to host...";
   hot = 1;
}
catch (Exception e)
{
   message = "Couldn't connect to host...";
	// hot is set only after the socket and both streams exist, so it is still 0 whenever this
	// catch runs; whatever was opened is closed and the method returns without writing a page.
	if (hot == 0)
	{
		if (snd_msg_pw != null) snd_msg_pw.close();
		if (server_reader != null) server_reader.close();
		if (sock != null) sock.close();
		return;
	}
}

TomcatGlobals TG = new TomcatGlobals();
//the "is this user mobile thing" starts here
TG.updateUser(session,request,response);

int adminWant = 0;
boolean mob = false;
String curuser = request.getRemoteUser();
// Mobile state is keyed by remote user plus session id, e.g. user "ops" with session "A1" gives
// "opsA1".
String UK = curuser + session.getId();
// Only "true" or "false" change the stored mobile flag; any other value, or no parameter, reads
// the flag already stored under that key.
if (request.getParameter("mobile") != null)
	{
	if (request.getParameter("mobile").equals("true"))
		{
		mob = true;
		TG.setMobileUser(UK);
		}
	else if (request.getParameter("mobile").equals("false"))
		{
		mob = false;
		TG.setNonMobileUser(UK);
		}
	else
		{
		mob = TG.isMobileUser(UK);
		}
	}
else
	{
	mob = TG.isMobileUser(UK);
	}	

boolean fullAccess = TG.getFullAcc();
boolean client = TG.getCli();
if (!request.isUserInRole("fullaccess"))
	{
	// users without the fullaccess role are redirected to the status overview
	snd_msg_pw.println("NONE");
	  // The server gets the line "NONE" instead of a command, and the browser gets the redirect
	  // page.
	  String unPage = TG.messagePageRedirect("3","StatusOverview",
	                                            TG.translate("Unauthorized access.  Redirecting..."));
			out.println(unPage);
		snd_msg_pw.close();
		server_reader.close();
		sock.close();
	  return;
	}
String command = "WAVEFORMVIEWER|"+request.getRemoteHost(); // basic command string; everything gets tacked on to the end

String toggle = request.getParameter("toggle");
int dachange = 0;
String wfvHTML = "";
String data = "";
// A toggle request sends only WFVTOGGLE and ignores any other parameters.
if (toggle != null)
	{
	dachange = 1;
	command += "|WFVTOGGLE";
	}
else
	{
	Enumeration params = request.getParameterNames();
	// Any parameter marks the request as a change, so the reply is later written as a bare
	// fragment rather than a full page.
	if (params.hasMoreElements())
		{
		dachange = 1;
		String a = (String)params.nextElement();
		// Parameters are rebuilt as an unencoded query string such as "a=1&b=2", using only the
		// first value of each name.
		data = a+"="+request.getParameter(a);
		while (params.hasMoreElements() )
			{
			String s = (String) params.nextElement();
			data += "&"+s+"="+request.getParameter(s);
			}
			boolean jsWFVMode; if (request.getParameter("SetupForm") != null) {jsWFVMode=true;}else {jsWFVMode=false;}
			if ( jsWFVMode )
			{
				String tempdata = "";
				int channelCount = 0; //keeps track of the amount of channels being watched
				String sendcall = "doSend(\"SelectedChannels:";
				String dojscall = "";
				StringTokenizer tempST = new StringTokenizer(data,"&");
				// The first parameter is dropped, so the channel scan starts at the second one.
				tempST.nextToken();
				String nextParam = tempST.nextToken();
				String firstChan = "";
				int columns = 2;
				if ( request.getParameter("columns") != null )
					{
					columns = Misc.atoi(request.getParameter("columns"));
					// A value below 1 falls back to 2, which also keeps the width division below
					// from dividing by zero.
					if (columns < 1) {columns = 2;}
					}
				int colCounter = 0;
				wfvHTML = "<table style=\"width:100%\">";
				// The scan covers only consecutive parameters whose names start with "dig" and
				// stops at the first one that does not.
				while (nextParam.startsWith("dig"))
					{
					// the channel name is the part before "="
					firstChan = new StringTokenizer(nextParam,"=").nextToken();
					// A "<name>_id" parameter holds the label shown for channel <name>, so it is
					// read through getParameter below and not counted as a channel.
					if (firstChan.endsWith("_id"))
						{
						nextParam = tempST.nextToken();
						continue;
						}
					else
						{
						colCounter++;
						String chanAttr = escapeHtml(firstChan);
						// chanArg sits in a quoted JavaScript string inside an HTML attribute, so
						// it is escaped for JavaScript first and then for HTML.
						String chanArg = escapeHtml(escapeJs(firstChan));
						// Integer division sets the cell width, e.g. 3 columns give 33% each.
						wfvHTML += "<td valign=\"top\" style=\"width:"+(100/columns)+"%\">"+
											 "<div id = \""+chanAttr+"masterdiv\" style=\"border-style:none groove groove groove\"><b>"+
											 escapeHtml(request.getParameter(firstChan+"_id"))+
											 " </b><select style=\"margin-right:20px; margin-left:20px\" id=\""+
											 chanAttr+"spectraSelection\"><option value=\"selectSpectra\" selected>"+TG.translate("Spectra")+"</option><option value=\"NONE\">NONE</option><option value=\"FFT\">FFT</option><option value=\"PSD\">PSD</option></select>"+
											 "Width<input type=\"text\" style=\"margin-left:5px\" size=\"5\" id=\""+chanAttr+"widthselection\"></input><input type=\"button\" style=\"margin-right:20px\" onclick=\"newWidth('"+chanArg+"');\" value=\""+TG.translate("Apply")+"\"></input>"+
											 "<label for=\""+chanAttr+"yaxislimit\" style=\"white-space:nowrap\">"+TG.translate("Y Limit")+"</label><input type=\"text\" style=\"margin-left:5px\" size=\"5\" id=\""+chanAttr+"yaxislimit\"></input><input type=\"button\" onclick=\"setYAxisLimit('"+chanArg+"');\" value=\""+TG.translate("Set")+"\"></input>"+
											 "<div id=\""+chanAttr+"-label\" align=\"center\"></div><div id=\""+
											 chanAttr+"\" style=\"height:180px\"></div><br><br><div id=\""+chanAttr+"fftmasterdiv\" style=\"display:none\"><label for=\""+chanAttr+"fftlogx\" style=\"white-space:nowrap\">"+TG.translate("Logx")+"</label><input style=\"margin-right:20px\" type=\"checkbox\" id=\""+chanAttr+"logx\"  onchange=\"setLogX('"+chanArg+"')\"/>"+
											 "<label for=\""+chanAttr+"fftlogy\" style=\"white-space:nowrap\">"+TG.translate("Logy")+"</label><input style=\"margin-right:20px\" type=\"checkbox\" id=\""+chanAttr+"logy\"  onchange=\"setLogY('"+chanArg+"')\"/>"+
											 "<label for=\""+chanAttr+"logyupperlimit\" style=\"white-space:nowrap\">+"+TG.translate("Y Limit")+"</label><input type=\"text\" style=\"margin-left:5px\" size=\"5\" id=\""+chanAttr+"logyupperlimit\"></input><label for=\""+chanAttr+"logylowerlimit\" style=\"white-space:nowrap\">-"+TG.translate("Y Limit")+"</label><input type=\"text\" style=\"margin-left:5px\" size=\"5\" id=\""+chanAttr+"logylowerlimit\"></input><input style=\"margin-right:20px\" type=\"button\" onclick=\"setLogLimits('"+chanArg+"');\" value=\""+TG.translate("Set")+"\"></input>"+
											 "<label for=\""+chanAttr+"spectra_averaging\" style=\"white-space:nowrap\">"+TG.translate("Avg")+"</label><input style=\"margin-right:20px\" type=\"checkbox\" id=\""+chanAttr+"spectra_averaging\"  onchange=\"setSpectraAveraging('"+chanArg+"')\"/>"+
											 "<input type=\"button\" style=\"margin-right:10px\" onclick=\"resetAveraging('"+chanArg+"');\" value=\""+TG.translate("Reset")+"\"></input>"+
											 "<a id=\"infoID\" href=\"#\" onClick=\"showFFTInfo()\" style=\"width:25px; height:25px\" align=\"center\"><img src=\"Alert.png\" style=\"height:25px; width:25px\" align=\"center\"></a>"+
											 "<div id=\""+chanAttr+"-spectralabel\" align=\"center\"></div>"+
											 "<div id=\""+chanAttr+"-fftspectra\" style=\"height:180px\"></div>"+
											 "</div></div>\n";
						// The separator goes before every channel after the first, e.g. two
						// channels give doSend("SelectedChannels:dig1,dig2.
						if (channelCount != 0) 
							{
							sendcall = sendcall+",";
							}
						channelCount++;
						// After every columns-th channel a row tag is added; with 2 columns that
						// happens after channels 2, 4 and so on.
						if (colCounter == columns)
							{
							wfvHTML += "<tr>";
							colCounter = 0;
							}
						sendcall = sendcall + escapeJs(firstChan);
						nextParam = tempST.nextToken();
						}
					}
				wfvHTML += "</table>";
				String altwebport = "";
				try
					{
					// alternate web port, if one is configured
					ConfigFile tcCFG = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
					tcCFG.read();
					// With AltWebPort 8080 the fragment becomes ":8080" + for the template; with
					// 80, or if the config cannot be read, it stays empty.
					if (tcCFG.getInt("AltWebPort",80) != 80 )
						{
						altwebport = "\":"+tcCFG.getInt("AltWebPort",80)+"\" +";
						}
					}
				catch (Exception e)
					{
					System.out.println("Error reading tcConfig file in Tomcat WFV");
					}
				// The path /wfviewer is the one that WaveFormWebSocket listens on.
				dojscall += "var wsUri = \"ws://"+ kmi.tools.Misc.getMyInsideIPAddress(false)+"/wfviewer\"";
				// The closing quote and parenthesis complete the call, e.g.
				// doSend("SelectedChannels:dig1,dig2");
				String javadatastring = sendcall+"\");";	
				
				BufferedReader wfvIN = null;
				BufferedWriter wfvOUT = null;
				try
					{
					ConfigFile tmpConfig = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
					tmpConfig.read();
					String unitImage = tmpConfig.getValue("UnitImage","rockhound.jpg");
		     	wfvPage = "";
					wfvIN = new BufferedReader (new FileReader(TG.getTomcatDir()+"webapps/ROOT/WFVTemplate.html"));
					// The generated file is overwritten on every setup request, and the redirect
					// below points the browser at it.
					wfvOUT = new BufferedWriter ( new FileWriter (	new File(TG.getTomcatDir()+"webapps/ROOT/WaveFormViewerPage.html"))); 	      

				 // Read in template file and fill in the placeholders
				 String s = wfvIN.readLine();
				 while (s != null) {
			     // Because of the else-if chain, at most one placeholder is replaced per template
			     // line.
			     if (s.contains("##CHANNELDIVS##")) {s = s.replace("##CHANNELDIVS##",wfvHTML);}
			     else if (s.contains("##WEBSOCKETURL##")) {s = s.replace("##WEBSOCKETURL##",dojscall);}
			     else if (s.contains("##UNITIMAGE##")) {s = s.replace("##UNITIMAGE##",unitImage);}
			     else if (s.contains("##ALTWEBPORT##")) {s = s.replace("##ALTWEBPORT##",altwebport);}
			     else if (s.contains("##DOSEND##")) {s = s.replace("##DOSEND##",javadatastring);}
			     if (s.contains("$$$")) { // translate the key marked with $$$
			   	    StringTokenizer stinow = null; 
			       String translate_whole = "";
			   	    // The delimiter set is the single character '$', so any run of dollar signs
			   	    // splits tokens: "Hi $$$Key$$$ now" gives "Hi ", "Key" and " now", which
			   	    // become "Hi " + translate("Key") + " now".
			   	    stinow = new StringTokenizer(s,"$$$");
						 if (stinow.countTokens() == 2) // key first, then plain text
			       {
			   			translate_whole += TG.translate(stinow.nextToken());
			       }
			   		 else if (stinow.countTokens() == 3) // plain text, key, plain text
			       {
			       String t = stinow.nextToken();
			   	   translate_whole += t + TG.translate(stinow.nextToken());
			       }
				    // With any token count other than 2 or 3, translate_whole stays empty and only
				    // the first token is kept.
				    s = translate_whole + stinow.nextToken();	      	
			     	}
				 	wfvOUT.write(s+"\n");
				 	wfvOUT.newLine();
				 	s = wfvIN.readLine();
				 }
				 wfvOUT.close();
				 }
			 	 catch (Exception e) 
				  {
				 	// A template failure is only logged, and the browser is still redirected to
				 	// whatever page file exists.
				 	System.out.println("Exception in WFV file reader: "+e);
				 	}
				 finally
				 	{
				 	try { if (wfvIN != null) wfvIN.close(); } catch (IOException ce) {}
				 	try { if (wfvOUT != null) wfvOUT.close(); } catch (IOException ce) {}
				 	}
				 }

			// The parameter string is appended even on a setup request, so the server sees the
			// same data that built the page.
			command +=  "|"+data;
		}
	}

if (mob)
	{
	command += "|MOBILEMODE";
	}

snd_msg_pw.println(command);
snd_msg_pw.flush();
server_reader.mark(0);
//we look for success
String resp = server_reader.readLine();
// No reply at all is treated as an empty reply, so the loop below is skipped.
if (resp == null)  {resp = "##END##";}
Vector responseVec = new Vector();
while (resp != null && !resp.equals("##END##"))
	{
	responseVec.add(resp);
	resp = server_reader.readLine();
	}

	String pageInfo = "";
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String tempString = "";
	String theName = "";
	StringTokenizer st = null;
	for (i = 0; i<responseVec.size(); i++)
		{
		tempString = (String) responseVec.elementAt(i);
		if (tempString.startsWith("StationID"))
			{
			st = new StringTokenizer(tempString,"=");
			st.nextToken();
			// For a line "StationID=1234" the text after the first '=' gives smartsID "1234".
			smartsID = st.nextToken();
			}
		else if(tempString.startsWith("ProductID"))
			{
			st = new StringTokenizer(tempString,"=");
			st.nextToken();
			productID = st.nextToken();
			}
		else if(tempString.startsWith("ProductSSN"))
			{
			st = new StringTokenizer(tempString,"=");
			st.nextToken();
			productSSN = st.nextToken();
			}
		else
			{
				// Body lines are joined without separators.
				pageInfo +=  tempString;
			}
		}

  // add the checkbox confirmation script
  pageInfo += 
	"<script type=\"text/javascript\">"+
	"function checkClick(cb){"+
	" console.log(\"checking...\");"+
	"var checkboxes = $(\"input[type='checkbox']\");"+
	"var submitButt = $(\"input[id='submit']\");"+
	"if(cb.checked == true){"+
	"submitButt.attr(\"disabled\", false);"+
	"return;}"+
	"submitButt.attr(\"disabled\", !checkboxes.is(\":checked\"));"+

	"}</script>";
	// A setup request gets only a redirect, a request with parameters gets the bare fragment, and
	// a request without parameters gets the full page.
	if (request.getParameter("SetupForm") == null)  // only send html code back if not trying to create a waveform setup form...
	{
	   if (dachange != 0)
		{
		out.println(pageInfo);
		}
	    
	  else{ // no parameters: render the full page
			  	TemplateLoader tmpl = null;
			  	// The mobile flag worked out above picks the mobile variant of the page template.
			  	if (mob) {tmpl = new TemplateLoader(true);}
			  	else {tmpl = new TemplateLoader();}
	      tmpl.noRefreshON();  // turn off auto-refresh
				try
					{
					  tmpl.loadTemplate(
					  client,
					  fullAccess,
					  TG.translate(currentPage), //the "title"
					  smartsID,
					  productSSN,
					  productID,
					  pageInfo, //info
					  out);
			 		}
			 		catch (Exception e)
			 		{
			 	System.out.println("TmplateLdr Error: "+e);
			 		  String unPage = TG.messagePageRedirect("3","StatusOverview",
			                                            "Failed to load template.  Redirecting...");
			    out.println(unPage);
					  snd_msg_pw.close();
						  server_reader.close();
						  sock.close(); 
			  	  return;
			 		}
				}
	}
else
	{

		 
			out.println(TG.messagePageRedirect("3","WaveFormViewerPage.html", "Loading Waveform Viewer..."));

	}

snd_msg_pw.close();
server_reader.close();
sock.close();
}



/**
 * Replaces the five characters that are special in HTML text and quoted attributes with entities,
 * e.g. a"b becomes a&quot;b; a null argument becomes the text "null".
 */
private static String escapeHtml(String s)
{
  String v = String.valueOf(s);
  StringBuilder sb = new StringBuilder(v.length());
  for (int k = 0; k < v.length(); k++)
  {
    char c = v.charAt(k);
    switch (c)
    {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
    }
  }
  return sb.toString();
}

private static String escapeJs(String s)
{
  String v = String.valueOf(s);
  StringBuilder sb = new StringBuilder(v.length());
  for (int k = 0; k < v.length(); k++)
  {
    char c = v.charAt(k);
    if (c == '\\' || c == '"' || c == '\'')
    {
      sb.append('\\').append(c);
    }
    else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
    {
      sb.append(String.format("\\u%04x", (int) c));
    }
    else
    {
      sb.append(c);
    }
  }
  return sb.toString();
}

public void tagReplace(String s)
{

}



public void destroy()
{
  // do nothing.
}

public void StatusOverview() {}

}
