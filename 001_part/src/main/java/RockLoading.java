import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RockLoading extends HttpServlet 
	{
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "RockhoundLoading";
	String triggered = "";
	String lastEventTime = "";
	String eventCount = "";
	String totalEvents = "";
	String lastTriggerTime = "";
	String alarmStatus = "";
	boolean client = false;
	boolean fullAccess = false;

	public void init() throws ServletException
		{
		}

	public void doGet (HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException 
		{
		HttpSession session = request.getSession();
		response.setContentType("text/html");
		Socket BRsocket=null;
		PrintWriter os=null;
		BufferedReader br =null;
		boolean introducedSelf = false;
		PrintWriter out = response.getWriter();

		String page = "RockLoading";
		TomcatGlobals globals = null;
		onPageLoad onLoad = null;
		// Only fullaccess users get a TomcatGlobals built with this page's name; everyone else
		// gets the default one.
		if (request.isUserInRole("fullaccess"))
			{
			globals = new TomcatGlobals(page);
			}
		else
			{
			globals = new TomcatGlobals();
			}
		globals.updateUser(session, request, response);

		boolean mobileUser = false;
		String eqp = request.getRemoteUser();
		String id = session.getId();
		String modId = eqp + id;
		// As elsewhere, mobile=true or false is stored under user name plus session id, but the
		// value is overridden below.
		if (request.getParameter("mobile")!=null)
			{
			if (request.getParameter("mobile").equals("true"))
				{
				mobileUser = true;
				globals.setMobileUser(modId);
				}
			else if (request.getParameter("mobile").equals("false"))
				{
				mobileUser = false;
				globals.setNonMobileUser(modId);
				}
			else
				mobileUser = globals.isMobileUser(modId);
			}
		else
			mobileUser = globals.isMobileUser(modId);
		// the loading page is always rendered in the mobile layout
		mobileUser = true;


		fullAccess = globals.getFullAcc();
		client = globals.getCli();

		// A restore needs both the dorecovery parameter, sent as a hidden input by the recovery
		// form, and the fullaccess role; otherwise the request falls through to rendering. If
		// several button names arrive together, RESTOREDEFAULT wins over savepoint, and savepoint
		// over usersave.
		if (request.getParameter("dorecovery")!=null && request.isUserInRole("fullaccess"))
			{
			if (request.getParameter("RESTOREDEFAULT")!=null)
				{
				File saveLocation = null;
				String archiveStem = "";
				archiveStem = globals.getRockDir() + "save/factory.jar";
				saveLocation = new File(archiveStem);

				// If the factory archive is missing, nothing is changed and the user is sent to
				// StatusOverview.
				if (!saveLocation.exists())
					{
					String url = "StatusOverview";
					out.println(globals.messagePageRedirect("3", url, globals.translate("Factory Configuration not found.  Redirecting...")));
					return;
					}
				
				// Any existing injar/config.jar is deleted before copyFile writes the chosen
				// archive to that path.
				File destLocation = new File(globals.getRockDir() + "injar/config.jar");
				if (destLocation != null && destLocation.exists()) 
					{
					destLocation.delete();
					}	
				globals.copyFile(saveLocation, destLocation);
				String url = "StatusOverview";
				out.println(globals.messagePageRedirect("3", url, globals.translate("Factory Configuration Restored. Please Restart Rockhound to apply changes.  Redirecting...")));
				return;
				}
			else if (request.getParameter("savepoint")!=null)
				{
				String saveName = request.getParameter("savepoint");
				// only a plain file name inside the save directory is accepted
				saveName = new File(saveName).getName();

				String archiveStem = "";
				// For example savepoint=../x/config_a.jar becomes config_a.jar, so the source is
				// save/config_a.jar.
				archiveStem = globals.getRockDir() + "save/" + saveName;
				File saveLocation = new File(archiveStem);
				if (!saveLocation.exists())
					{
					String url = "StatusOverview";
					out.println(globals.messagePageRedirect("3", url, globals.translate("Save Point Configuration not found.  Redirecting...")));
					return;
					}
				File destLocation = new File(globals.getRockDir() + "injar/config.jar");
				if (destLocation != null && destLocation.exists()) 
					{
					destLocation.delete();
					}	
				globals.copyFile(saveLocation, destLocation);
				// A save-point restore redirects back to this page, while the other restore
				// actions go to StatusOverview.
				String url = "RockLoading";
				out.println(globals.messagePageRedirect("3", url, globals.translate("Save Point Configuration Restored. Please Restart Rockhound to apply changes.  Redirecting...")));
				return;
				}
			else if (request.getParameter("usersave")!=null)
				{
				String archiveStem = "";
				archiveStem = globals.getRockDir() + "save/user.jar";
				File saveLocation = new File(archiveStem);
				if (!saveLocation.exists())
					{
					String url = "StatusOverview";
					out.println(globals.messagePageRedirect("3", url, globals.translate("User-Saved Configuration not found.  Redirecting...")));
					return;
					}
				File destLocation = new File(globals.getRockDir() + "injar/config.jar");
				if (destLocation != null && destLocation.exists()) 
					{
					destLocation.delete();
					}	
				globals.copyFile(saveLocation, destLocation);
				String url = "StatusOverview";
				out.println(globals.messagePageRedirect("3", url, globals.translate("User-Saved Configuration Restored. Please Restart Rockhound to apply changes.  Redirecting...")));
				if (os != null)
					os.close();
				if (br != null)
					br.close();
				if (BRsocket != null)
					BRsocket.close();
				return;
				}
			}

		pageInfo = "";
		String lastPageTitle = "";
		String lastPageApp = "";
		String tmpAppend = "";

		BufferedReader fromPage_br = null;

		String targetPage = "";
		if (!mobileUser)
			{
			targetPage = "webapps/ROOT/mobileRockLoading.html";
			}
		else if (mobileUser)
			{
			targetPage = "webapps/ROOT/mobileRockLoading.html";
			}

		try
			{
			// The template path is relative to the Tomcat directory; a missing file or read error
			// is logged below, and whatever was already written stays in the response.
			fromPage_br = new BufferedReader(new FileReader(globals.getTomcatDir()+targetPage));
			String fileLine = "";
			fileLine = fromPage_br.readLine();
			while (fileLine != null)
				{
				String tmp = "";
				String tmpApp = "";
				if (fileLine.contains("##LOADINGINFO##"))
					{
					// && binds tighter than ||, so the recovery form appears when a fullaccess
					// user's last connect failure is more than 300000 ms old, or whenever recovery
					// is requested. E.g. a failure at time T viewed at T+400000 qualifies; at
					// T+200000 the wait message shows instead.
					if (globals.getLastRockConnectFail() < System.currentTimeMillis()-300000 && request.isUserInRole("fullaccess") || request.getParameter("recovery")!=null)
						{
						tmpApp = "";
						tmpApp = tmpApp+"<br><br><form name=\"RockLoading\" action=\"/RockLoading\" method=\"get\">";
						tmpApp = tmpApp+"<b> Having Trouble?</b><br><br>Restore Factory Default Configuration: <br><input type=\"SUBMIT\" name=\"RESTOREDEFAULT\" value=\"OK\">";
						tmpApp = tmpApp+"<br><br>Restore Rockhound to a previous configuration date:<br>";
						String saveLocation = globals.getRockDir()+"save/";
						File fileDir = new File(saveLocation);
						FilenameFilter filter = new FilenameFilter()
							{
							public boolean accept(File dir, String name)
								{
								// Any .jar name, in any letter case, passes; the loop then keeps
								// only names starting with config_, so factory.jar and user.jar
								// are not listed as save points.
								return name.toLowerCase().endsWith(".jar");
								}
							};
						File[] fileList = fileDir.listFiles(filter);
						// listFiles returns null when the save directory is missing or unreadable,
						// and the loop condition treats that as an empty list.
						for (int i=0; fileList != null && i<fileList.length; i++)
							{
							if (fileList[i].getName().startsWith("config_"))
								{
								// An image named after the archive plus .png, e.g.
								// config_a.jar.png, adds a View Layout link; the thumbnail is
								// embedded only for non-mobile users, and mobileUser is always
								// true here.
								File localmap = new File(globals.getRockDir()+"save/"+fileList[i].getName()+".png");
								String mapLinks = "";
								String imgTag = "";
								if (!mobileUser)
									imgTag = "<span><img src=\"/Rockhound/save/"+fileList[i].getName()+".png\" alt=\"layout image\"></span>";
								if (localmap.exists())
									{
									mapLinks = mapLinks+"<a class=\"thumb\" href=\"/Rockhound/save/"+fileList[i].getName()+".png\">"+imgTag+"-View Layout</a>";
									}
								// Each save point is a submit button whose value is its file name,
								// so clicking it sends savepoint=<name>, which the restore branch
								// resolves inside save/.
								tmpApp = tmpApp+globals.translate("Save Point:")+"<input type =\"SUBMIT\" name=\"savepoint\" value=\""+fileList[i].getName()+"\" onClick=\"return confirm('"+globals.translate("Are you sure you would like to restore to this configuration?")+"');\">"+mapLinks+"<br>";
								}
							}

						tmpApp = tmpApp+"<br>Restore Rockhound to the user saved configuration:<br><input type=\"SUBMIT\" name=\"usersave\" value=\"OK\">";
						// The hidden dorecovery field is what routes the submission to the restore
						// branch; noconnect is sent but not read in doGet.
						tmpApp = tmpApp+"<br><br><input type=\"hidden\" name=\"dorecovery\" value=\"yes\"><input type=\"hidden\" name=\"noconnect\" value=\"yes\">";
						tmpApp = tmpApp+"</form>";

						tmp = "";
						tmp = fileLine.replace("##LOADINGINFO##", tmpApp+"<br><br><a href=\"/Rockhound/SMARTSError.txt\" target=\"_new\">View Error Log</a><br><a href=\"/Rockhound/SMARTSLog.txt\" target=\"_new\">View Runtime Log</a>");
						} else 
							{
							tmp = "";
							// Outside recovery mode the page shows a wait message and a link that
							// reopens this servlet with recovery=true.
							tmpApp = "<br><br>Please wait... <br><br><a href=\"/RockLoading?recovery=true\">Go to Rockhound Recovery</a><br><a href=\"/Rockhound/SMARTSError.txt\" target=\"_new\">View Error Log</a><br><a href=\"/Rockhound/SMARTSLog.txt\" target=\"_new\">View Runtime Log</a>";
						tmp = fileLine.replace("##LOADINGINFO##", tmpApp);
						}
					out.println(""+tmp);
					fileLine = fromPage_br.readLine();
					}

				if (fileLine.contains("Copyright 2017, Example Instruments"))
					{
					tmp = "";
					tmp = fileLine.replace("Copyright 2017, Example Instruments", "Copyright "+globals.getCopyRightYear()+", Example Instruments");
					out.println(""+tmp);
					fileLine = fromPage_br.readLine();
					}

				if (fileLine.contains("##ALERTS##"))
					{
					String alert_string = "";
					try
						{
						// Alerts come from /var/log/oserrors; if the file is missing or all its
						// lines are blank, the placeholder line is replaced by an empty line.
						if (new File("/var/log/oserrors").exists())
							{
							BufferedReader alertReader = new BufferedReader(new FileReader("/var/log/oserrors"));
							String alerts = alertReader.readLine();
							boolean emptyFile = true;
							while(alerts != null)
								{
								String alertLine = alerts.replaceAll("\r", "<br>");
								alertLine = alertLine.replaceAll("\n", "<br>");
								alert_string = alert_string+alertLine+"<br>";
								alerts = alertReader.readLine();
								// emptyFile becomes false at the first line with non-whitespace
								// text and stays false.
								if (emptyFile)
									{
									if (!alertLine.trim().isEmpty())
										emptyFile = false;
									}
								}
							alertReader.close();
							if (!emptyFile)
								fileLine = fileLine.replace("##ALERTS##", "<div id=\"alert\">Alerts:<a id=\"alertid\" href=\"/DownloadFile?paramType=downloadfile:/var/log/oserrors\" style=\"width:25px; height:25px\"><img src=\"Alert.png\" style=\"height:25px; width:25px\"><span><center><b>ALERTS:</b></center><br>"+alert_string+"</span></a>");
							else
								fileLine = "";
							}
						else
							{
							fileLine = "";
							}
						}
					catch (Exception e)
						{
						// On a read error the template line is printed with its placeholder
						// unchanged.
						System.out.println("Failed to read /var/log/oserrors: " + e);
						}
					out.println(""+fileLine);
					fileLine = fromPage_br.readLine();
					}

				else if (fileLine.contains("##REFRESHTIME##"))
					{
					tmp = "";
					// When the recovery parameter is present, tmp stays empty, so the whole
					// refresh line is dropped; otherwise the placeholder becomes 5.
					if (request.getParameter("recovery") == null)
						tmp = fileLine.replace("##REFRESHTIME##", "5");
					out.println(""+tmp);
					fileLine = fromPage_br.readLine();
					}
				else if (fileLine.contains("##CONNECTINGTOP##"))
					{
					String tmpapp = "";
					tmp = "";
					// Heading and label switch to recovery wording whenever the recovery parameter
					// is present, regardless of role.
					if (request.getParameter("recovery") != null)
						tmpapp = "Rockhound Recovery";
					else
						tmpapp = "Connecting to Rockhound...";
					tmp = fileLine.replace("##CONNECTINGTOP##", tmpapp);
					out.println(""+tmp);
					fileLine = fromPage_br.readLine();
					}
				else if (fileLine.contains("##LOADINGLABEL##"))
					{
					String tmpapp = "";
					tmp = "";
					if (request.getParameter("recovery") != null)
						tmpapp = "Recovery";
					else
						tmpapp = "Connecting...";
					tmp = fileLine.replace("##LOADINGLABEL##", tmpapp);
					out.println(""+tmp);
					fileLine = fromPage_br.readLine();
					}
				else
					{
					out.println(""+fileLine);
					fileLine = fromPage_br.readLine();
					}
				}
			}

		catch (Exception e)
			{
			System.out.println("Failed to read /Rockloading.html");
			}
		finally
			{
			// The template reader is closed on every path, including after a caught read error.
			if (fromPage_br != null)
				fromPage_br.close();
			}

		return;
		}

	public void tagReplace(String infile)
		{
		}

	public void destroy()
		{
		}
	public void StatusOverview()
		{
		}
	}
