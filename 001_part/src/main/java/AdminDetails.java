/*
 * Serves an administrator page for GET requests. It opens a line-based text connection to a local
 * service on port 9200, sends that service one command word chosen from the request, and collects
 * its reply lines up to an ##END## marker. Reply lines with a known key prefix fill the station,
 * product and serial fields and two toggle flags, and all other lines are copied into the page
 * body unchanged. The pageType value then decides what is added to the body: a network settings
 * form, a toggles form with a power-cycle switch, or upload forms and action buttons. The finished
 * body goes to a template loader that writes the page, while a submittype request only forwards an
 * action command and answers with a redirect page.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class AdminDetails extends HttpServlet {

	Vector responseVec = new Vector();
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Rockhound";
	boolean client = false;
	boolean fullAccess = false;
	
	public void init() throws ServletException {}

	/**
	 * Order matters here. The service connection is opened first so that a failed connect can
	 * answer with a plain error page before any session or role work is done. The role check then
	 * runs before any command other than NONE is written to the service.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Per-request page state
		Vector responseVec = new Vector();
		String message;
		String smartsID = "";
		String productID = "";
		String productSSN = "";
		String pageInfo = "";
		String currentPage = "Rockhound";
		boolean client = false;
		boolean fullAccess = false;
		HttpSession session = request.getSession();
		response.setContentType("text/html");
		Socket pkTalkSocket = null;
		PrintWriter pkTalkOut = null;
		BufferedReader pkTalkIn = null;
		// Set to 1 only after the socket and both streams exist, so an exception anywhere in the
		// try leaves it at 0 and the catch writes the error page.
		int connectedToHost = 0;
		PrintWriter out = response.getWriter();
		try {
			pkTalkSocket = new Socket("localhost", 9200);
			// Auto-flush is on, so each println below is sent to the service as soon as it is
			// written.
			pkTalkOut = new PrintWriter(pkTalkSocket.getOutputStream(), true);
			pkTalkIn = new BufferedReader(new InputStreamReader(pkTalkSocket.getInputStream()));
			message = "connected to host...";
			connectedToHost = 1;
		} catch (Exception e) {
			message = "Couldn't connect to host...";
			if (connectedToHost == 0) {
				out
						.println("<HTML>\n"
								+ "<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n"
								+ "<BODY>\n" + "<H1>" + message + "</H1>\n"
								+ "</BODY></HTML>");
				// Any of the three may still be null, depending on which constructor threw, so
				// each one is closed only if it was created.
				if (pkTalkOut != null) {
					pkTalkOut.close();
				}
				if (pkTalkIn != null) {
					pkTalkIn.close();
				}
				if (pkTalkSocket != null) {
					pkTalkSocket.close();
				}
				// Without a connection nothing else runs, so session tracking, the role check and
				// page building are all skipped.
				return;
			}
		}
		TomcatGlobals glob = new TomcatGlobals();
		glob.updateUser(session, request, response);
		boolean mobile = false;
		// With no authenticated user, getRemoteUser returns null and the key then begins with the
		// text null, followed by the session id.
		String userId = request.getRemoteUser() + session.getId();
		
		// A mobile value of true or false sets and stores the choice under userId. Any other
		// value, or no parameter at all, falls back to the choice stored earlier for that key.
		if(request.getParameter("mobile") != null) {
			if(request.getParameter("mobile").equals("true")) {
				mobile = true;
				glob.setMobileUser(userId);
			} else if(request.getParameter("mobile").equals("false")) {
				mobile = false;
				glob.setNonMobileUser(userId);
			} else {
				mobile = glob.isMobileUser(userId); 
			}
		} else {
			mobile = glob.isMobileUser(userId);
		}
		
		// These two flags are only passed on to the template loader at the end; nothing in this
		// method branches on them.
		fullAccess = glob.getFullAcc();
		client = glob.getCli();
		 		
		responseVec = new Vector();
		
		// Users without the fullaccess role still send NONE over the open connection, then get a
		// redirect page to StatusOverview instead of the admin page.
		if (!request.isUserInRole("fullaccess")) {
			pkTalkOut.println("NONE");
			out.println(glob.messagePageRedirect("3", "StatusOverview", glob.translate("Unauthorized access.  Redirecting...")));
			pkTalkOut.close();
			pkTalkIn.close();
			pkTalkSocket.close();
			return;
		}
		
		String pageType = request.getParameter("pageType");
		String submitType = request.getParameter("submittype");
		//If submitType exists, it is validate, restartRH or reboot
		if(submitType != null) {
			if(submitType.equalsIgnoreCase("validate")) {
				pkTalkOut.println("VALIDATE");
				out.println(glob.messagePageRedirect("3", "AdminDetails?pageType=admindetails", glob.translate("Validate command submitted.  Returning to Admin Details Page...")));
			} else if(submitType.equalsIgnoreCase("restartRH")) {
				pkTalkOut.println("RESTARTRH");
				out.println(glob.messagePageRedirect("3", "StatusOverview", glob.translate("Restart submitted.  Returning to homepage...")));
			} else if(submitType.equalsIgnoreCase("reboot")) {
				pkTalkOut.println("REBOOT");
				out.println(glob.messagePageRedirect("3", "StatusOverview", glob.translate("Reboot command submitted.  Returning to homepage...")));
			}
			// One reply line is read after the command and discarded, and a second read is tried
			// only if the first returns null. The redirect page has already been written by then.
			// An unrecognised submittype sends no command and writes no page, but still waits for
			// a reply line here.
			String serverInputLine = pkTalkIn.readLine();	
			if(serverInputLine == null) {
				serverInputLine = pkTalkIn.readLine();	
			}
			
			pkTalkOut.close();
			pkTalkIn.close();
			pkTalkSocket.close();
			return;
		} else if(pageType == null) {
			pkTalkOut.println("NONE");
			out.println(glob.messagePageRedirect("3", "StatusOverview", glob.translate("Redirecting...")));
			pkTalkOut.close();
			pkTalkIn.close();
			pkTalkSocket.close();
			return;
		} else if(pageType.equals("togglestatus")) {
			//send "TOGGLESSTATUS" to pk
			pkTalkOut.println("TOGGLESSTATUS");
			currentPage = glob.translate("Advanced Toggles");
		} else if(pageType.equals("netconfig")) {
			//send "ADMINDETAILS" to pk
			pkTalkOut.println("ADMINDETAILS");
			currentPage = glob.translate("Network Configuration");
		} else if(pageType.equals("admindetails")) {
			//send "ADMINDETAILS" to pk
			pkTalkOut.println("ADMINDETAILS");
			currentPage = glob.translate("Admin Details");
		}
		
		// If pageType matches none of the three branches above, no command is written, currentPage
		// keeps its default title, and the read below waits on the service regardless.
		pkTalkOut.flush();
		pkTalkIn.mark(0);
		String serverInputLine;
		// A null on the first read is retried once. After that, either a null or the ##END## line
		// ends collection, and the marker itself is never stored.
		serverInputLine = pkTalkIn.readLine();
		if(serverInputLine == null) {
			serverInputLine = pkTalkIn.readLine();	
		}
		while(serverInputLine != null && !serverInputLine.equals("##END##")) {
			responseVec.add(serverInputLine); //save the response for later process					
			serverInputLine = pkTalkIn.readLine();
		}
		
		// Both flags stay false when the reply has no ADVANCED= or TEST= line. A value other than
		// TRUE or FALSE leaves the flag unchanged.
		boolean advancedChecked = false;
		boolean testChecked = false;
		String advancedStr = "";
		String testStr = "";
		pageInfo = ("<center>");
		// Lines are matched by prefix in this order, and the first match wins, so keyed lines
		// never reach the page body. For example, ProductID=1234 sets productID to 1234, while a
		// line such as <tr><td>Uptime is appended to pageInfo as is. Only the text between the
		// first and second = is kept, so a=b=c yields b. A key with nothing after = makes the
		// second nextToken throw NoSuchElementException, which is not caught in this method.
		for(int id = 0; id < responseVec.size(); id++) {
			String tempStr = (String)responseVec.elementAt(id);
			if(tempStr.startsWith("StationID")) {
				StringTokenizer st = new StringTokenizer(tempStr, "=");
				st.nextToken();
				smartsID = st.nextToken();
			} else if(tempStr.startsWith("ProductID")) {
				StringTokenizer st = new StringTokenizer(tempStr, "=");
				st.nextToken();
				productID = st.nextToken();
			} else if(tempStr.startsWith("ProductSSN")) {
				StringTokenizer st = new StringTokenizer(tempStr, "=");
				st.nextToken();
				productSSN = st.nextToken();
			} else if(tempStr.startsWith("ADVANCED=")) {
				StringTokenizer st = new StringTokenizer(tempStr, "=");
				st.nextToken();
				String temptext = st.nextToken();
				if(temptext.equals("TRUE")) {
					advancedChecked = true;
				} else if(temptext.equals("FALSE")) {
					advancedChecked = false;
				}
			} else if(tempStr.startsWith("TEST=")) {
				StringTokenizer st = new StringTokenizer(tempStr, "=");
				st.nextToken();
				String temptext = st.nextToken();
				if(temptext.equals("TRUE")) {
					testChecked = true;
				} else if(temptext.equals("FALSE")) {
					testChecked = false;
				}
			} else {
				pageInfo += (tempStr);
			}			
		}
		// The network form is built only when the unit config's UnitType equals the one value
		// tested below. Any other unit type gets the unauthorized redirect even though it holds
		// the fullaccess role.
		if (pageType.equals("netconfig")) {
			ConfigFile rhConfig = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
			try {
				rhConfig.read();
				if(!rhConfig.getValue("UnitType", "Rockhound").equals("Pebble")) {
					out.println(glob.messagePageRedirect("3", "StatusOverview", glob.translate("Unauthorized access.  Redirecting...")));
					pkTalkOut.close();
					pkTalkIn.close();
					pkTalkSocket.close();
					return;
				} else {
					SystemCall.run("wwwhelper getnetconf", true);
				}
			} catch(Exception e) {
				System.out.println("Failed to set/get unit type and netconfig.");
				out.println(glob.messagePageRedirect("3", "StatusOverview", glob.translate("Failed to set/get unit type and netconfig.  Redirecting...")));
				pkTalkOut.close();
				pkTalkIn.close();
				pkTalkSocket.close();
				return;
			}
			
			// The temporary network file is read only after this 500 ms pause following the helper
			// call. If that read throws, the user is redirected with the same failure text.
			Misc.sleep(500L);
			
			String iptype = "";
			String hostname = "";
			String domain = "";
			String ipaddr = "";
			String gateway = "";
			String dns1 = "";
			String dns2 = "";
			String publicaddr = "";
			String pinghost = "";
			String eth0speed = "";
			
			try {
				ConfigFile tempConfig = new ConfigFile("/run/netconf.tmp");
				tempConfig.read();
				
				// A missing key yields an empty string, which leaves the matching form field
				// blank.
				iptype = tempConfig.getValue("NET_Eth0Mode", "");
				hostname = tempConfig.getValue("NET_HostName", "");
				domain = tempConfig.getValue("NET_DomainName", "");
				gateway = tempConfig.getValue("NET_DefGW", "");
				dns1 = tempConfig.getValue("NET_DNS1", "");
				dns2 = tempConfig.getValue("NET_DNS2", "");
				publicaddr = tempConfig.getValue("NET_PublicAddr", "");
				pinghost = tempConfig.getValue("NET_NWPingHost", "");
				ipaddr = tempConfig.getValue("NET_Eth0AddrCIDR", "");
				eth0speed = tempConfig.getValue("NET_Eth0Speed", "");
			} catch (Exception e) {
				System.out.println("Failed to read netconfig: " + e);
				out.println(glob.messagePageRedirect("3", "StatusOverview", glob.translate("Failed to set/get unit type and netconfig.  Redirecting...")));
				pkTalkOut.close();
				pkTalkIn.close();
				pkTalkSocket.close();
				return;
			}
			
			StringBuffer strBuff = new StringBuffer();
			String headerText = "<CENTER>Network Parameters</CENTER>";
			// The hidden netconfigupdate=true field is sent with every submission of this form to
			// /ParamSubmit.
			strBuff.append("<FORM METHOD=\"GET\" NAME=\"ParamForm\"  ACTION=\"/ParamSubmit\" ><input type=\"hidden\" name=\"netconfigupdate\" value=\"true\">"
					+ "<table class = \"tftable\">");

			strBuff.append("<th colspan=\"2\">");
			strBuff.append(headerText);
			strBuff.append("</th><tr>");
			strBuff.append("<tr><td>IP Type:");
			String selectedStat = "";
			String selectedDHCP = "";
			String selectedDisabled = "";
			
			// An unknown or blank mode selects no option, so the browser shows the first one,
			// DHCP.
			switch(iptype) {
				case "Static":
					selectedStat = "selected";
				break;
				
				case "DHCP":
					selectedDHCP = "selected";
				break;
				
				case "Disabled":
					selectedDisabled = "selected";
				break;
				
				default:
				break;
			}
			
			
			strBuff.append("<td><select title=\"Sets the mode for the wired network connection.\" name=\"ipselect\" id=\"iptype\">");
			strBuff.append("<option value=\"DHCP\"" + selectedDHCP + ">DHCP</option>");
			strBuff.append("<option value=\"Static\"" + selectedStat + ">STATIC</option>");
			strBuff.append("<option value=\"Disabled\"" + selectedDisabled + ">DISABLED</option>");
			strBuff.append("</select>");
			
			strBuff.append("<tr><td>Hostname:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"hostname\" VALUE=\"" + hostname + "\" title=\"Network hostname for the device.\" >");
			
			strBuff.append("<tr><td>Domain:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"domain\" VALUE=\"" + domain + "\" title=\"Alpha-numeric; may include a hyphen but not in the first or last position. May be blank.\" >");
			
			strBuff.append("<tr><td>IP Address/CIDR:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"ipaddr\" VALUE=\"" + ipaddr + "\" title=\"Numeric notation (nnn.nnn.nnn.nnn/nn). Required in Static mode. Ignored in DHCP mode. Class-C example: 192.168.1.10/24\" >");
			
			strBuff.append("<tr><td>Gateway:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"gateway\" VALUE=\"" + gateway + "\" title=\"Numeric notation (nnn.nnn.nnn.nnn). Required in Static mode. Ignored in DHCP mode\" >");
			
			strBuff.append("<tr><td>MTU:");
			// MTU is always shown as 1500, because no network key is read for it.
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"mtu\" VALUE=\"1500\" title=\"Default: 1500. Range: 576-9000.\" >");
			
			strBuff.append("<tr><td>DNS1:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"dns1\" VALUE=\"" + dns1 + "\" title=\"Numeric notation (nnn.nnn.nnn.nnn). Required in Static mode. Ignored in DHCP mode.\" >");
			
			strBuff.append("<tr><td>DNS2:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"dns2\" VALUE=\"" + dns2 + "\" title=\"Numeric notation (nnn.nnn.nnn.nnn). May be blank. Ignored in DHCP mode.\" >");
			
			
			strBuff.append("<tr><td>Public Address:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"publicAddr\" VALUE=\"" + publicaddr + "\" title=\"Public IP Address to be used for the device.\" >");

			strBuff.append("<tr><td>Ping Host:");
			strBuff.append("<td><INPUT TYPE=TEXT SIZE=20 NAME=\"pingHost\" VALUE=\"" + pinghost + "\" title=\"Host the network will ping to verify connectivity.\" >");
			
			strBuff.append("<tr><td>Eth0 Speed:");
			strBuff.append("<td><select title=\"Eth0 Speed\" name=\"eth0speed\" id=\"eth0speed\">");
			// The two selection strings from the IP type are reused for the speed list. Exactly 10
			// selects 10Mbit, and anything else, including blank, selects 100Mbit.
			selectedStat = "";
			selectedDHCP = "";
			if(eth0speed.equals("10")) {
				selectedStat = "selected";
			} else {
				selectedDHCP = "selected";
			}			
			
			strBuff.append("<option value=\"10\"" + selectedStat + ">10Mbit</option>");
			strBuff.append("<option value=\"100\"" + selectedDHCP + ">100Mbit</option>");			
			strBuff.append("</select>");
			
			strBuff.append("</table>");
			strBuff.append("<br>");
			// The browser's confirm dialog must return true before the form is submitted.
			strBuff.append("<INPUT TYPE=SUBMIT NAME=\"netconfignew\" VALUE=\"SUBMIT\" onClick=\"return confirm('Warning: The network settings of the device will now change.  If the unit changes address you will need to update the URL in your browser to reconnect. Or if the network settings are not correct, it may become unreachable until corrected on site.');\"></form><br>");
			pageInfo += strBuff.toString();
		}
		// The checkbox states come from the ADVANCED and TEST reply lines and from the lock state
		// reported by glob. An unchecked box is left out of the submitted query entirely.
		if (pageType.equals("togglestatus")) {
			String advancedvalchecked = "";
			if(advancedChecked) {
				advancedvalchecked = "checked";
			}
			String testvalchecked = "";
			if(testChecked) {
				testvalchecked = "checked";
			}
			String lockConfigs = "";
			if(glob.isConfigLocked()) {
				lockConfigs = "checked";
			}
			
			pageInfo +=
					"<br><br><form name=\"ParamSubmit\" action=\"/ParamSubmit\" method=\"get\">" +
	      					"<br><table class=\"tftable\" border=\"1\"><tr><td>" + glob.translate("Show Advanced Parameters") + ":" +	      				
	      					"<td><label class=\"switch\"><input type=\"checkbox\" name=\"advmodules\" value=\"TRUE\"" + advancedvalchecked + "><span class=\"slider round\"></span></label>" +
	      		  			"<tr><td>" + glob.translate("Show Test Modules and Parameters") + ":" +
	      		  			"<td><label class=\"switch\"><input type=\"checkbox\" name=\"testmodules\" value=\"TRUE\"" + testvalchecked + "><span class=\"slider round\"></span></label>" + 
			  				"<tr><td>" + glob.translate("Lock Configuration") + ":" +
	      		  				"<td><label class=\"switch\"><input type=\"checkbox\" name=\"lockconfig\" value=\"TRUE\"" + lockConfigs + "><span class=\"slider round\"></span></label>";
					// The power-cycle row is added only when UnitImage equals the image name
					// checked here. Every other unit gets the toggles form closed without that
					// row.
					ConfigFile rhConfig = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
					try {
						rhConfig.read();
						if(rhConfig.getValue("UnitImage", "").equals("pebble.png")) {
							// The list holds the modules that must all appear in the layout file.
							// Each one found is removed, so an empty list after the scan means
							// every required module is present.
							Vector pebText = new Vector();
							pebText.add("ContinuousRecorder");
							pebText.add("PebbleFrontEnd");
							pebText.add("DataIntegrator");
							boolean forbidden = false;
							ConfigFile pcf = new ConfigFile(glob.getRockDir() + "PowerCycleForbidden.cfg");
							String value = "";
							String type = "";
							try {
								pcf.read();
								File layout = new File(glob.getRockDir() + "config/layout.cfg");
								BufferedReader br = new BufferedReader(new FileReader(layout));
								String temp = br.readLine();
								// Tick off required modules found in the layout and stop at the first forbidden one
								temploop:
								while(temp != null) {
									if(temp.startsWith("Type=")) {
										StringTokenizer st = new StringTokenizer(temp, "=");
										st.nextToken();
										String moduleType = st.nextToken();
										for(int i = 0; i < pebText.size(); i++) {
											if(moduleType.equals(pebText.elementAt(i))) {
												pebText.removeElementAt(i);
											}
										}
										// Module types that are absent from the forbidden-module
										// config count as false. The first type marked true stops
										// the scan at once and records its name in type for the
										// message.
										value = pcf.getValue(moduleType, "false");
										if(value.equals("true")) {
											type = moduleType;
											forbidden = true;
											break temploop;
										}
									}
									temp = br.readLine();
								}
								
								br.close();
								ConfigFile hwConf = new ConfigFile(glob.getRockDir() + "config/hardware.cfg");
								hwConf.read();
								String isPC = "";
								// The row is chosen in this order. If SPSMismatch is not false,
								// the switch is disabled with the sample-rate message. If a
								// forbidden module was found, the switch is disabled and names it.
								// If a required module is missing, the switch is disabled and
								// names the first name still in the list. Otherwise a live switch
								// is shown, checked whenever the hardware config's PowerCycled
								// value is not false. For example, a layout with only two of the
								// three required types names the remaining one.
								if(rhConfig.getValue("SPSMismatch", "false").equals("false")) {
									if(!forbidden) {										
										if(pebText.size() == 0) {
											isPC = hwConf.getValue("PowerCycled", "false");
											if(isPC.equals("false")) {
												pageInfo += "<tr><td>" + glob.translate("Power Cycle Mode") + ":" +
														"<td><label class=\"switch\"><input onclick=\"alert('Note: If turning power-cycled mode on, system will reboot.  If disabling power-cycled mode, Rockhound will restart.')\" type=\"checkbox\" name=\"powercyclemode\" value=\"TRUE\"><span class=\"slider round\"></span></label>";
											} else {
												pageInfo += "<tr><td>" + glob.translate("Power Cycle Mode") + ":" +
														"<td><label class=\"switch\"><input onclick=\"alert('Note: If turning power-cycled mode on, system will reboot.  If disabling power-cycled mode, Rockhound will restart.')\" type=\"checkbox\" name=\"powercyclemode\" value=\"TRUE\" checked><span class=\"slider round\"></span></label>";
											}
										} else {
											pageInfo += "<tr><td>" + glob.translate("Power Cycle Mode") + ":" +
													"<a id=\"alertid\" onclick=\"alertPC('Unable to set power cycling mode.  Required module not detected: " + pebText.elementAt(0) + "'); disablePCButton();\" style=\"width:25px; height:25px\"><img src=\"Alert.png\" style=\"height:25px; width:25px\"></a>" +
													"<td><label class=\"switch\"><input onclick=\"alertPC('Unable to set power cycling mode.  Required module not detected: " + pebText.elementAt(0) + "'); disablePCButton();\"" +
													" type=\"checkbox\" id=\"powercyclemode\" name=\"powercyclemode\" value=\"TRUE\" disabled><span class=\"slider round\"></span></label></td>";
										}
									} else {
										pageInfo += "<tr><td>" + glob.translate("Power Cycle Mode") + ":" +
												"<a id=\"alertid\" onclick=\"alertPC('Unable to set power cycling mode.  Forbidden module detected: " + type + "'); disablePCButton();\" style=\"width:25px; height:25px\"><img src=\"Alert.png\" style=\"height:25px; width:25px\"></a>" +
												"<td><label class=\"switch\"><input onclick=\"alertPC('Unable to set power cycling mode.  Forbidden module detected: " + type + "'); disablePCButton();\"" +
												" type=\"checkbox\" id=\"powercyclemode\" name=\"powercyclemode\" value=\"TRUE\" disabled><span class=\"slider round\"></span></label>";
									}
								} else {
									pageInfo += "<tr><td>" + glob.translate("Power Cycle Mode") + ":" +
											"<a id=\"alertid\" onclick=\"alertPC('Unable to set power cycling mode.  Channel samplerate(s) over 1000 or sample rate mismatch.'); disablePCButton();\" style=\"width:25px; height:25px\"><img src=\"Alert.png\" style=\"height:25px; width:25px\"></a>" +
											"<td><label class=\"switch\"><input onclick=\"alertPC('Unable to set power cycling mode.  Channel samplerate(s) over 1000 or sample rate mismatch.'); disablePCButton();\"" +
											" type=\"checkbox\" id=\"powercyclemode\" name=\"powercyclemode\" value=\"TRUE\" disabled><span class=\"slider round\"></span></label>";
								}
							} catch (Exception e) {
								// Failures reading the forbidden list, the layout or the hardware
								// config are only logged. The toggles form is still closed below,
								// just without the power-cycle row.
								System.out.println("Error getting forbidden/required modules: " + e);
							} 
						}
					} catch (Exception e) {
						System.out.println("Error setting up power cycle page: " + e);
					}
						// UnitImage is checked again on the config object so that the alertPC and
						// disablePCButton scripts used by the disabled switches are emitted only
						// for that unit.
						if(rhConfig.getValue("UnitImage", "").equals("pebble.png")) {
							pageInfo +=	"<input type=\"hidden\" name=\"toggles\" value=\"TRUE\"></table><br><br>" +
								    "<input type=\"submit\" value=\"Go\"></form><script>function disablePCButton() {document.getElementById(\"powercyclemode\").value=false; }</script><script>function alertPC(msg) { alert(msg) } </script>";
						} else {
							pageInfo +=	"<input type=\"hidden\" name=\"toggles\" value=\"TRUE\"></table><br><br>" +
								    "<input type=\"submit\" value=\"Go\"></form>";
						}
		} else if (pageType.equals("admindetails")) {
			
			ConfigFile rhConfig = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
			try {
				rhConfig.read();
			} catch (IOException e) {
				// A read failure is only logged, and page building continues with the same config
				// object.
				System.out.println("Error reading unit config: " + e);
			}
			
			pageInfo += "<br>" + glob.translate("Download parameters here") + ": <a href=\"/Rockhound/config/config.jar\">Parameters</a><br><br>";
			if (rhConfig.getBoolean("EnableXMLConfigs", false)) {
				pageInfo += glob.translate("Download XML parameters here (right-click then 'save as')") + ": <a href=\"/Rockhound/config/config.xml\">Parameters</a><br><br>";
			}
			
			pageInfo += glob.translate("View/Download registration file") + ": <a href=\"/Rockhound/config/smartsregistration.cfg\">Registration</a><br><br>";
			// The language selector appears only when the languages file exists and defines
			// AvailableLanguageFiles. Its comma-separated value becomes one option per entry, so
			// en,de gives two options. An IOException while reading leaves the selector out.
			File languageFile = new File(glob.getRockDir() + "httplanguages.cfg");
			if(languageFile.exists()) {
				ConfigFile lcf = new ConfigFile(glob.getRockDir() + "httplanguages.cfg");
				try {
					lcf.read();
					String value = lcf.getValue("AvailableLanguageFiles", null);
					if(value != null) {
						StringTokenizer st = new StringTokenizer(value, ",");
						pageInfo += "<form name=\"ParamSubmit\" action=\"/ParamSubmit\" method=\"get\">" + glob.translate("Select Language File") + ":" +
								"<select name =\"selectedLanguage\">";
						// countTokens is taken once before the loop, because its result drops each
						// time nextToken consumes a token.
						int count = st.countTokens();
						for(int i = 0; i < count; i++) {
							String temp = st.nextToken();
							pageInfo += "<option value=\"" + temp + "\">" + temp + "</option>";
						}
						pageInfo += "</select><input type=\"hidden\" name=\"languageselection\" value=\"TRUE\"><input type=\"submit\" value=\"Go\"></form><br><br>";
					}
				} catch (IOException e) {
	
				}
			}

			// Four upload forms share one table. Each is a multipart POST to /UploadFile, and they
			// differ only in the hidden type field: parameters, firmware, registration or
			// documentation.
			pageInfo = pageInfo	+ "<table class = \"tftable\"><tr><td><FORM METHOD=\"POST\" NAME=\"ParamForm\" enctype=\"multipart/form-data\" ACTION=\"/UploadFile\" >"
						+ "<input type=\"hidden\" name=\"type\" value=\"parameters\"/>";
					pageInfo = pageInfo + glob.translate("Send Parameters File") + ":";
						pageInfo = pageInfo + "<TD>";
					pageInfo = pageInfo + "<input type=\"file\" name=\"file1\"/><br><td>";
				pageInfo = pageInfo + "<INPUT TYPE=SUBMIT NAME=\"MaintNew\" VALUE=\"" + glob.translate("SEND") + "\"></form></tr>";

			pageInfo = pageInfo	+ "<tr><td><FORM METHOD=\"POST\" NAME=\"ParamForm\" enctype=\"multipart/form-data\" ACTION=\"/UploadFile\" >"
									+ "<input type=\"hidden\" name=\"type\" value=\"firmware\"/>";
					pageInfo = pageInfo + glob.translate("Send Firmware Update") + ":";
						pageInfo = pageInfo + "<TD>";
						pageInfo = pageInfo + "<input type=\"file\" name=\"file1\"/><br><td>";
						pageInfo = pageInfo + "<INPUT TYPE=SUBMIT NAME=\"MaintNew\" VALUE=\"";
						pageInfo = pageInfo + glob.translate("SEND") + "\"></form></tr>";
						
			pageInfo = pageInfo	+ "<tr><td><FORM METHOD=\"POST\" NAME=\"ParamForm\" enctype=\"multipart/form-data\" ACTION=\"/UploadFile\" >"
					+ "<input type=\"hidden\" name=\"type\" value=\"registration\"/>";
					pageInfo = pageInfo + glob.translate("Send Registration File") + ":";
						pageInfo = pageInfo + "<TD>";
					pageInfo = pageInfo + "<input type=\"file\" name=\"file1\"/><br><td>";
				pageInfo = pageInfo + "<INPUT TYPE=SUBMIT NAME=\"MaintNew\" VALUE=\"" + glob.translate("SEND") + "\"></form></tr>";
			
			pageInfo = pageInfo	+ "<tr><td><FORM METHOD=\"POST\" NAME=\"ParamForm\" enctype=\"multipart/form-data\" ACTION=\"/UploadFile\" >"
					+ "<input type=\"hidden\" name=\"type\" value=\"documentation\"/>";
					pageInfo = pageInfo + glob.translate("Send Documentation Package") + ":";
						pageInfo = pageInfo + "<TD>";
					pageInfo = pageInfo + "<input type=\"file\" name=\"file1\"/><br><td>";
				pageInfo = pageInfo + "<INPUT TYPE=SUBMIT NAME=\"MaintNew\" VALUE=\"" + glob.translate("SEND") + "\"></form></tr></table>";
				
			
			// Each button calls decision with a question and a URL back to this servlet. Its
			// submittype is turned into VALIDATE, RESTARTRH or REBOOT by the branch near the top
			// of this method, and the action parameter is not read here.
			pageInfo = pageInfo +  "<br><input type=\"button\" onclick=\"decision('" + glob.translate("Are you sure") + "?', " +
							"'/AdminDetails?submittype=validate&action=validate&pageType=admindetails')\"" +
							" value=\"" + glob.translate("Validate/Apply Patch") + "\" name=\"validateApply\"></input>";
			
			pageInfo = pageInfo +  "<br><input type=\"button\" onclick=\"decision('" + glob.translate("Are you sure") + "?', " +
					"'/AdminDetails?submittype=restartRH&action=rockrestart&pageType=admindetails')\"" +
					" value=\"" + glob.translate("Restart Rockhound") + "\" name=\"rockrestart\"></input>";
			
			pageInfo = pageInfo +  "<br><input type=\"button\" onclick=\"decision('" + glob.translate("Are you sure") + "?', " +
					"'/AdminDetails?submittype=reboot&action=rockrestart&pageType=admindetails')\"" +
					" value=\"" + glob.translate("Reboot") + "\" name=\"reboot\"></input>";
		}
		TemplateLoader tmplt = null;
		// The mobile choice resolved earlier picks which TemplateLoader constructor is used.
		if(mobile) {
			tmplt = new TemplateLoader(true);
		} else {
			tmplt = new TemplateLoader();
		}
		
		tmplt.noRefreshON();
		try {
			// The page title, the station and product fields, and the assembled pageInfo are all
			// handed over here, and the loader writes to out. If it throws, a redirect page is
			// written and the connection closed.
			tmplt.loadTemplate(client, fullAccess, currentPage, smartsID, productSSN, productID, pageInfo, out);
		} catch (Exception e) {
			System.out.println("TmplateLdr Error: " + e);
			out.println(glob.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
			pkTalkOut.close();
			pkTalkIn.close();
			pkTalkSocket.close();
			return;
		}

		// On the normal path the service connection stays open until the page has been written,
		// and is closed only then.
		pkTalkOut.close();
		pkTalkIn.close();
		pkTalkSocket.close();

	}
	
	public void tagReplace(String line) {
	}

	public void destroy() {

	}

}
