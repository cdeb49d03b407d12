/*
 * Handles multipart form posts that either record a maintenance visit with attached pictures or
 * store administrator uploads of parameter, firmware, registration or documentation files. doPost
 * first opens a socket to port 9200 on the local host, refreshes the user's access flags through
 * TomcatGlobals, parses the request with Commons FileUpload and walks the parsed items with one
 * shared iterator. The form field named type picks the branch, and the items after it are consumed
 * inside that branch. The maintenance branch appends to a text log, rebuilds an HTML copy and a
 * zip archive, and then sends MAINTLOGUPDATE over the socket; the admin branches need full access
 * and send ##NOTHING##. Fields such as filePath live on the servlet instance, so requests handled
 * by the same instance share them.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadFile extends HttpServlet {

	Vector responseVec = new Vector();
	private String message;
	String smartsID = "";
	String productID = "";
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "File Upload";
	String triggered = "";
	String lastEventTime = "";
	String eventCount = "";
	String totalEvents = "";
	String lastTriggerTime = "";
	String alarmStatus = "";
	/**
	 * Upper bound for the whole request body: 5000 * 1024 = 5,120,000 bytes, applied through
	 * setSizeMax before the request is parsed.
	 */
	private int maxFileSize = 5000 * 1024;
	/**
	 * 4 * 1024 = 4096 bytes, passed to the factory as its in-memory size threshold.
	 */
	private int maxMemSize = 4 * 1024;

	/**
	 * Target folder for the branch being run; each branch sets it, and the firmware branch resets
	 * it for each item.
	 */
	String filePath = "";

	// maintenance items
	String visitTime = "n/a";
	String techID = "n/a";
	String onSite = "n/a";
	String maintDescr = "n/a";

	/**
	 * Both flags are copied from TomcatGlobals at the start of every post.
	 */
	boolean client = false;
	boolean fullAccess = false;

	public void init() throws ServletException {
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// get session from incoming request
		HttpSession session = request.getSession();
		response.setContentType("text/html");
		// Open a socket connection to KMI.

		Socket socket = null;
		PrintWriter socketOut = null;
		BufferedReader socketIn = null;
		int counter = 0;

		boolean connected = false;
		PrintWriter out = response.getWriter();

		try {
			// The socket is opened before anything else, so if nothing listens on port 9200 the
			// user gets a one-line error page and no upload is parsed or written.
			socket = new Socket("localhost", 9200);
			socketOut = new PrintWriter(socket.getOutputStream(), true);
			socketIn = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));

			message = "connected to host...";
			connected = true;

		} catch (Exception e) {

			message = "Couldn't connect to host...";

			if (connected == false) {
				out
						.println("<HTML>\n"
								+ "<HEAD><TITLE>StatusOverview</TITLE></HEAD>\n"
								+ "<BODY>\n"
								+ "<H1>"
								+ message
								+ "</H1>\n" + "</BODY></HTML>");

				// Any of the three may still be null here, depending on which constructor failed,
				// so each is checked before it is closed.
				if (socketOut != null) {
					socketOut.close();
				}
				if (socketIn != null) {
					socketIn.close();
				}
				if (socket != null) {
					socket.close();
				}
				return;
			}

		}

		// Use java global to get server root & other info
		TomcatGlobals globals = new TomcatGlobals();
		globals.updateUser(session, request, response);
		fullAccess = globals.getFullAcc();
		client = globals.getCli();
		String type = "";

		// handle the upload according to the form's type field
		try {

			// This parameter only gives type a starting value; the branches below run only after
			// the multipart field named type has overwritten it.
			if (request.getParameter("admindetailssubmit") != null) {

				type = request.getParameter("admindetailssubmit");

			}

			// Get the factory object to create a parser
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			// Get the multipart items as a list
			upload.setSizeMax(maxFileSize);
			// setSizeMax must be called before parseRequest, because parsing applies the limit; a
			// body over 5,120,000 bytes makes parsing throw, and the catch at the end then prints
			// the short failure page.
			List items = upload.parseRequest(request);
			boolean isMulti = ServletFileUpload.isMultipartContent(request);

			// Send response to browser for display using response object

			response.setContentType("text/html");

			Vector uploadedFiles = new Vector();

			// One iterator serves the whole request: the outer loop looks for the type field, and
			// each branch keeps reading from the same iterator, so a branch only sees the items
			// after that field, and the form must place type before its files and fields.
			Iterator iter = items.iterator();

			while (iter.hasNext()) {

				FileItem item = (FileItem) iter.next();

				if (item.isFormField()) {

					String name = item.getFieldName();
					String value = item.getString();

					if (name.equals("type")) {
						type = value;

						if (type.equals("maintUpdate")) {

							// These locals hide the fields of the same name, so each maintenance
							// request starts from n/a and the log entry uses only values sent with
							// this request.
							String visitTime = "n/a";
							String techID = "n/a";
							String onSite = "n/a";
							String maintDescr = "n/a";

							// Pictures go to the Images folder under getRockDir; mkdirs creates it
							// when missing and leaves an existing folder as it is.
							filePath = globals.getRockDir() + "Images/";
							File df = new File(filePath);
							df.mkdirs();

							factory.setSizeThreshold(maxMemSize);
							factory.setRepository(new File(
									"/var/lib/tomcat/temp"));
							upload.setSizeMax(maxFileSize);

							try {
								out.println("<html>");
								out.println("<head>");
								// The browser returns to /Logs?type=maintenance after 3 seconds.
								out
										.println("<meta http-equiv=\"refresh\" content=\"3; url=/Logs?type=maintenance\" />");
								out.println("<title>Servlet upload</title>");
								out.println("</head>");
								out.println("<body>");

								while (iter.hasNext()) {

									item = (FileItem) iter.next();
									// handle a file upload (not form fields)
									if (!item.isFormField()
											&& !item.getName().equals("")
											&& item.getName() != null) {
										String fieldName = item.getFieldName();
										// baseName drops any client-side path, so C:\pics\a.jpg
										// becomes a.jpg.
										String fileName = baseName(item.getName());
										// Only pictures are kept; the form attaches images.
										if (!fileName.toLowerCase().matches(".+\\.(jpe?g|png|gif|bmp)")) {
											out.println(escapeHtml(fileName) + " is not an image and was not attached.<br>");
											continue;
										}
										String contentType = item
												.getContentType();
										boolean isInMem = item.isInMemory();
										long sizeInBytes = item.getSize();
										File uploadedFile = null;

										// What file to save name is

										if (fileName.lastIndexOf("\\") >= 0) {

											uploadedFile = new File(filePath
													+ fileName.substring(fileName
															.lastIndexOf("\\")));
										} else {

											uploadedFile = new File(filePath
													+ fileName
															.substring(fileName
																	.lastIndexOf("\\") + 1));
										}

										// A name already in the folder gets a number in front, so no earlier picture is overwritten.
										for (int n = 1; uploadedFile.exists(); n++) {
											// If a.jpg exists, 1_a.jpg is tried next, then
											// 2_a.jpg, and so on until a name is free.
											uploadedFile = new File(filePath + n + "_" + fileName);
										}
										// The stored name, with any number prefix, is what the log
										// entry records and what the HTML page later links to.
										uploadedFiles.add("" + uploadedFile.getName());
										item.write(uploadedFile);

										// check items that may come from the
										// maintenance form
									} else {

										// Form fields and empty file inputs land here; only the
										// four known field names are kept, and an empty value
										// leaves the n/a default in place.
										String fieldName = item.getFieldName();

										if (fieldName.equals("VisitTime")) {
											value = item.getString();

											if (!value.equals("")
													&& value != null) {
												visitTime = value;
											}

										} else if (fieldName.equals("TechID")) {
											value = item.getString();

											if (!value.equals("")
													&& value != null) {
												techID = value;
											}

										} else if (fieldName.equals("OnSite")) {
											value = item.getString();

											if (!value.equals("")
													&& value != null) {
												onSite = value;
											}

										} else if (fieldName
												.equals("Description")) {
											value = item.getString();

											if (!value.equals("")
													&& value != null) {
												maintDescr = value;
											}

										}

									}
								}
								out.println("Updated Maintenance Log...  ");

								out.println("</body>");
								out.println("</html>");

							} catch (Exception e) {
								// The error is printed and rethrown, so no log or zip is written,
								// and the outer catch adds its failure page after the HTML already
								// sent.
								System.out
										.println("Error or Missing File During Upload: "
												+ e);
								throw e;
							}

							// write maintenance details to a log file
							// first check to see if file exists
							File maintenanceLog = new File(globals.getRockDir()
									+ "MaintenanceLog.log");

							BufferedWriter out_file = null;

							// if the file already exists, we append to it
							if (maintenanceLog.exists()) {

								out_file = new BufferedWriter(new FileWriter(
										maintenanceLog, true));

								// it is the first update, so create a new file
							} else {

								out_file = new BufferedWriter(new FileWriter(
										maintenanceLog));

							}

							// Each entry starts with a row of = signs, then one line each for
							// time, visit, technicians, duration and description, plus one
							// ATTACHED IMAGE: line per stored picture; the HTML step below depends
							// on that exact prefix.
							out_file
									.write("=============================================================================");
							out_file.newLine();
							out_file
									.write("Maintenance Log Entry Time: "
											+ formatTimeString(System
													.currentTimeMillis()));
							out_file.newLine();
							out_file.write("Visit date and Time: " + visitTime);
							out_file.newLine();
							out_file.write("Technician(s): " + techID);
							out_file.newLine();
							out_file.write("Duration: " + onSite);
							out_file.newLine();
							out_file.write("Description: " + maintDescr);
							out_file.newLine();

							for (int i = 0; i < uploadedFiles.size(); i++) {
								out_file.write("ATTACHED IMAGE:"
										+ (String) uploadedFiles.elementAt(i));
								out_file.newLine();
							}

							out_file.flush();
							out_file.close();

							// Create Html file version of maintenance entry log
							String tomcatDir = globals.getRockDir();
							// The HTML copy is rebuilt from the whole text log on each maintenance
							// post rather than appended to, so it mirrors the log line for line
							// inside a pre block.
							out_file = new BufferedWriter(new FileWriter(
									tomcatDir + "MaintenanceLog.html"));

							BufferedReader in = new BufferedReader(
									new FileReader(tomcatDir
											+ "MaintenanceLog.log"));

							String line = in.readLine();
							out_file.write("<pre>");
							out_file.newLine();

							while (line != null) {

								if (line.startsWith("ATTACHED IMAGE:")) {

									// Splitting on colons turns ATTACHED IMAGE:a.jpg into two
									// tokens, and the second becomes the link and image source
									// under Images/; a line with nothing after the colon gives one
									// token and is written as plain escaped text.
									StringTokenizer st = new StringTokenizer(
											line, ":");
									if (st.countTokens() < 2) {

										// no tokens
										out_file.write(escapeHtml(line));
										out_file.newLine();
									} else {

										String header = st.nextToken();
										// The name is escaped before it is placed in the href and
										// src attributes as well as in the visible text.
										value = escapeHtml(st.nextToken());

										out_file.write("ATTACHED IMAGE:"
												+ value + "<br>"
												+ "<a href = \"" + value + "\">"
												+ "<img style=\"width:50%\" src=\"Images/"
												+ value + "\"></a><br>");
										out_file.newLine();
									}

								} else {

									out_file.write(escapeHtml(line));
									out_file.newLine();
								}

								line = in.readLine();
							}

							in.close();
							out_file.write("</pre>");
							out_file.flush();
							out_file.close();

							// Create zip file and append html and log files
							BufferedInputStream origin = null;
							// MaintenanceLog.zip is recreated on each maintenance post and holds
							// the text log, the HTML copy and every regular file in the Images
							// folder.
							FileOutputStream dest = new FileOutputStream(
									tomcatDir + "MaintenanceLog.zip");
							ZipOutputStream out3 = new ZipOutputStream(
									new BufferedOutputStream(dest));

							// append 'log' version
							ZipEntry zipEntry = new ZipEntry(
									"MaintenanceLog.Log");
							out3.putNextEntry(zipEntry);
							BufferedInputStream in3 = new BufferedInputStream(
									new FileInputStream(tomcatDir
											+ "MaintenanceLog.log"));

							// The log is copied one byte at a time; read returns -1 at end of
							// file, which ends the loop.
							int ch = in3.read();

							while (ch >= 0) {

								out3.write(ch);
								ch = in3.read();

							}

							in3.close();
							out3.closeEntry();

							// append 'html' version
							zipEntry = new ZipEntry("MaintenanceLog.html");
							out3.putNextEntry(zipEntry);
							in3 = new BufferedInputStream(new FileInputStream(tomcatDir
									+ "MaintenanceLog.html"));

							ch = in3.read();

							while (ch >= 0) {

								out3.write(ch);
								ch = in3.read();

							}

							in3.close();
							out3.closeEntry();

							// append image files
							File folder = new File(tomcatDir + "Images/");
							File[] listOfFiles = folder.listFiles();
							ArrayList list_of_file_paths = new ArrayList();

							// Subfolders are left out of the archive and only reported on standard
							// output.
							for (int p = 0; p < listOfFiles.length; p++) {

								if (listOfFiles[p].isFile()) {

									list_of_file_paths.add(""
											+ listOfFiles[p].getAbsolutePath());

								} else {

									System.out.println(listOfFiles[p].getName()
											+ "is not an img file");
								}

							}

							for (int k = 0; k < list_of_file_paths.size(); k++) {

								String s = (String) list_of_file_paths.get(k);
								// Keeps the part after the last separator: for a path ending in
								// Images/a.jpg this gives a.jpg, which is stored in the zip as
								// /Images/a.jpg.
								String fileName = s.substring(s
										.lastIndexOf(File.separator) + 1,
										s.length());
								ZipEntry zipEntryNext = new ZipEntry(
										"/Images/" + fileName);
								out3.putNextEntry(zipEntryNext);
								origin = new BufferedInputStream(
										new FileInputStream(s));

								int BUFFER_SIZE = 16384;
								int count;
								byte data[] = new byte[BUFFER_SIZE];

								// Copies in 16384-byte chunks and writes only the count actually
								// read; -1 marks the end of the file.
								while ((count = origin.read(data)) >= 0) {

									out3.write(data, 0, count);
								}

								out3.closeEntry();
								origin.close();

							}

							// finish up
							out3.close();

							// Tells the local service that the maintenance log changed, then
							// closes the connection and leaves doPost.
							socketOut.println("MAINTLOGUPDATE");
							socketOut.flush();

							socketOut.close();
							socketIn.close();
							socket.close();

							return;

						}// end maintenance update

						// Every branch below needs full access; a maintenance update does not,
						// because it has already returned above.
						if (!globals.getFullAcc()) {
							out.println(globals.messagePageRedirect("3", "StatusOverview", globals.translate("Unauthorized access.  Redirecting...")));
							return;
						}

						// rockbuilder/injar file update Parameters update
						if (type.equals("parameters")) {

							filePath = globals.getRockDir() + "injar/";
							File df = new File(filePath);
							df.mkdirs();
							// "Upload Files":

							factory.setSizeThreshold(maxMemSize);
							factory.setRepository(new File(
									"/var/lib/tomcat/temp"));
							upload.setSizeMax(maxFileSize);

							try {
								out.println("<html>");
								out.println("<head>");
								out
										.println("<meta http-equiv=\"refresh\" content=\"3; url=/AdminDetails?pageType=admindetails\" />");
								out.println("<title>Servlet upload</title>");
								out.println("</head>");
								out.println("<body>");

								// Process the uploaded file items
								while (iter.hasNext()) {

									// Only .jar or .xml files are kept, and whatever the client
									// called them, a jar is saved as ftpconfig.jar and an xml as
									// config.xml in injar, so each upload lands at the same path.
									FileItem fi = (FileItem) iter.next();
									// handle a file upload (not form fields)
									if (!fi.isFormField()
											&& !fi.getName().equals("")
											&& fi.getName() != null
											&& (fi.getName().endsWith(".jar") || fi
													.getName().endsWith(".xml"))) {

										String fieldName = fi.getFieldName();
										String fileName = "ftpconfig.jar";

										if (fi.getName().endsWith(".xml")) {

											fileName = "config.xml";
										}

										uploadedFiles.add("" + fileName);

										String contentType = fi
												.getContentType();
										boolean isInMem = fi.isInMemory();
										long sizeInBytes = fi.getSize();
										File uploadedFile = null;

										// What file to save name is
										if (fileName.lastIndexOf("\\") >= 0) {

											uploadedFile = new File(filePath
													+ fileName.substring(fileName
															.lastIndexOf("\\")));
										} else {

											uploadedFile = new File(filePath
													+ fileName
															.substring(fileName
																	.lastIndexOf("\\") + 1));
										}

										fi.write(uploadedFile);
									}

								}

								out
										.println(globals
												.translate("Uploaded Parameters... Returning to Administrative Details Page"));

								out.println("</body>");
								out.println("</html>");

							} catch (Exception ex) {
								System.out.println("Failed to upload file: "
										+ ex);
								// Unlike the other admin branches, this one rethrows, so the outer
								// catch also prints the failure page.
								throw ex;
							}

						}

						else if (type.equals("firmware")) {

							// "Upload Files":

							factory.setSizeThreshold(maxMemSize);
							factory.setRepository(new File(
									"/var/lib/tomcat/temp"));
							upload.setSizeMax(maxFileSize);

							try {
								out.println("<html>");
								out.println("<head>");
								out
										.println("<meta http-equiv=\"refresh\" content=\"3; url=/AdminDetails?pageType=admindetails\" />");
								out.println("<title>Servlet upload</title>");
								out.println("</head>");
								out.println("<body>");

								// Process the uploaded file items
								while (iter.hasNext()) {

									// The folder is chosen per item: a .jar goes to injar as
									// ftpupdate.jar, and anything else keeps its base name under
									// /opt/kmi/updates/pending/; only items from the field file1
									// are then written.
									FileItem fi = (FileItem) iter.next();

									// if this is a jar write to the injar
									// folder, otherwise write it to the
									// updates/pending folder

									String fileName2 = "";

									if (fi.getName() != null) {

										if (fi.getName().endsWith(".jar")) {

											filePath = globals.getRockDir()
													+ "injar/";
											fileName2 = "ftpupdate.jar";
										} else {

											filePath = "/opt/kmi/updates/pending/";
											fileName2 = baseName(fi.getName());
										}
									}

									File df = new File(filePath);
									df.mkdirs();

									// handle a file upload (not form fields)
									if (!fi.isFormField()
											&& !fi.getName().equals("")
											&& fi.getName() != null
											&& fi.getFieldName()
													.equals("file1")) {

										String fieldName = fi.getFieldName();

										uploadedFiles.add("" + fileName2);

										String contentType = fi
												.getContentType();
										boolean isInMem = fi.isInMemory();
										long sizeInBytes = fi.getSize();
										File uploadedFile = null;

										// What file to save name is in
										// different dirs
										if (fileName2.lastIndexOf("\\") >= 0) {

											uploadedFile = new File(filePath
													+ fileName2
															.substring(fileName2
																	.lastIndexOf("\\")));
										} else {

											uploadedFile = new File(filePath
													+ fileName2
															.substring(fileName2
																	.lastIndexOf("\\") + 1));
										}

										fi.write(uploadedFile);

									}

								}

								out
										.println(globals
												.translate("Uploaded Firmware... Returning to Administrative Details Page"));

								out.println("</body>");
								out.println("</html>");

							} catch (Exception ex) {
								// Errors here are only printed, so the page stays without its
								// closing tags and the socket still gets ##NOTHING## below.
								System.out.println("Failed to upload file: "
										+ ex);
							}

						}

						else if (type.equals("registration")) {

							// The registration file is saved under config with the fixed name
							// smartsregistration.cfg, whatever the uploaded name was.
							filePath = globals.getRockDir() + "config/";
							File df = new File(filePath);
							df.mkdirs();

							// "Upload Files":

							factory.setSizeThreshold(maxMemSize);
							factory.setRepository(new File(
									"/var/lib/tomcat/temp"));
							upload.setSizeMax(maxFileSize);

							try {
								out.println("<html>");
								out.println("<head>");
								out
										.println("<meta http-equiv=\"refresh\" content=\"3; url=/AdminDetails?pageType=admindetails\" />");
								out.println("<title>Servlet upload</title>");
								out.println("</head>");
								out.println("<body>");

								// Process the uploaded file items
								while (iter.hasNext()) {

									FileItem fi = (FileItem) iter.next();
									// handle a file upload (not form fields)
									if (!fi.isFormField()
											&& !fi.getName().equals("")
											&& fi.getName() != null
											&& fi.getFieldName()
													.equals("file1")) {
										String fieldName = fi.getFieldName();
										String fileName = "smartsregistration.cfg";

										uploadedFiles.add("" + fileName);

										String contentType = fi
												.getContentType();
										boolean isInMem = fi.isInMemory();
										long sizeInBytes = fi.getSize();
										File uploadedFile = null;

										// What file to save name is in
										// different dirs
										if (fileName.lastIndexOf("\\") >= 0) {

											uploadedFile = new File(filePath
													+ fileName.substring(fileName
															.lastIndexOf("\\")));
										} else {

											uploadedFile = new File(filePath
													+ fileName
															.substring(fileName
																	.lastIndexOf("\\") + 1));
										}

										fi.write(uploadedFile);

									}

								}

								out
										.println(globals
												.translate("Uploaded Registration File... Returning to Administrative Details Page"));

								out.println("</body>");
								out.println("</html>");

							} catch (Exception ex) {
								System.out.println("Failed to upload file: "
										+ ex);
							}

						}

						// get general doc jar update files
						else if (type.equals("documentation")) {

							// "Upload Files":
							filePath = globals.getRockDir() + "injar/";
							File df = new File(filePath);
							df.mkdirs();

							factory.setSizeThreshold(maxMemSize);
							factory.setRepository(new File(
									"/var/lib/tomcat/temp"));
							upload.setSizeMax(maxFileSize);

							try {
								out.println("<html>");
								out.println("<head>");
								out
										.println("<meta http-equiv=\"refresh\" content=\"3; url=/AdminDetails?pageType=admindetails\" />");
								out.println("<title>Servlet upload</title>");
								out.println("</head>");
								out.println("<body>");

								// Process the uploaded file items
								while (iter.hasNext()) {

									FileItem fi = (FileItem) iter.next();

									// handle a file upload (not form fields)
									if (!fi.isFormField()
											&& !fi.getName().equals("")
											&& fi.getName() != null
											&& fi.getFieldName()
													.equals("file1")) {

										String fieldName = fi.getFieldName();
										String fileName = "ftpdocs.jar";

										uploadedFiles.add("" + fileName);

										String contentType = fi
												.getContentType();
										boolean isInMem = fi.isInMemory();
										long sizeInBytes = fi.getSize();
										File uploadedFile = null;

										// What file to save name is in
										// different dirs
										if (fileName.lastIndexOf("\\") >= 0) {

											uploadedFile = new File(filePath
													+ fileName.substring(fileName
															.lastIndexOf("\\")));
										} else {

											uploadedFile = new File(filePath
													+ fileName
															.substring(fileName
																	.lastIndexOf("\\") + 1));
										}

										fi.write(uploadedFile);
									}
								}

								out
										.println(globals
												.translate("Uploaded Documentation Package... Returning to Administrative Details Page"));

								out.println("</body>");
								out.println("</html>");

							} catch (Exception ex) {
								System.out.println("Failed to upload file: "
										+ ex);
							}
						}

						// The admin branches end here, and so does a full-access post with an
						// unknown type, which writes nothing to the page.
						socketOut.println("##NOTHING##");
						socketOut.flush();

						socketOut.close();
						socketIn.close();
						socket.close();

						return;
					}
				}
			}

			// Reached when no type field was found; the page stays empty.
			return;
		} catch (Exception ex) {
			// Parse errors, and errors rethrown by the maintenance or parameters branch, end here
			// with a short failure page.
			System.out.println("Exception making upload file factory: " + ex);
			out.println("<html><body>Upload failed.</body></html>");

		} finally {
			// Runs on every exit from the try block, including the returns above.
			socketOut.close();
			socketIn.close();
			socket.close();
		}

	}

	// Returns the last component of a client-supplied file name
	private static String baseName(String name) {
		// The later of the last slash and the last backslash marks the cut: dir\a.png gives a.png,
		// and with neither, max(-1, -1) + 1 = 0 keeps the whole name.
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}

	// Escapes text for inclusion in the HTML log page
	private static String escapeHtml(String s) {
		// Replaces the five characters that matter in HTML text and quoted attributes, so a<b
		// becomes a&lt;b; every other character passes through unchanged.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c == '\'') sb.append("&#39;");
			else sb.append(c);
		}
		return sb.toString();
	}

	public void tagReplace(String tag) {
	}

	// Method to take incoming alarm time, in UTC, and
	// create a string of local time + seconds
	public String formatTimeString(long time) {

		TomcatGlobals globals = new TomcatGlobals();
		// The formatter is fixed to GMT and the offset is added to the instant instead, so with an
		// offset of 3,600,000 ms a time of 12:00:00 GMT prints as 13:00:00.
		DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		long utcOffset = globals.getUTCOffset();
		// GMT is printed after the time unless getUTC returns a zone string, which then replaces
		// it.
		String tzString = "GMT";

		// if KMI has indicated the local time zone, use it
		// to adjust alarm from UTC to that timezone.
		if (globals.getUTC() != null) {

			tzString = globals.getUTC();
			utcOffset = globals.getUTCOffset();
		}

		Date date = new Date(time + utcOffset);
		String dateString = formatter.format(date);

		return dateString + " " + tzString;

	}

	public void destroy() {
	}

	public void StatusOverview() {
	}

}
