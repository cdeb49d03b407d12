import java.io.BufferedReader;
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

/**
 * Servlet that asks the local backend on port 9200 for the file viewer page and renders the reply
 * through TemplateLoader.
 */
public class InteractiveFileViewer extends HttpServlet {
	/**
	 * These fields live on the servlet instance, so all requests it serves share them. doGet
	 * works on its own local copies, so parsed values are not kept between requests.
	 */
	Vector responseVec	= new Vector();
	@SuppressWarnings("unused")
	private	String		message;
	String smartsID = "";			// variable to store the Smarts ID
	String productID = "";			// variable to store the Product ID
	String productSSN = "";
	String pageInfo = "";
	String currentPage = "Interactive File Viewer";
	boolean client = false;
	boolean fullAccess = false;

	public void init() throws ServletException {
		message	= "";
	}


	public void doGet (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		HttpSession session = request.getSession();

		boolean connected = false;
		String lastStation = "";		// last Smarts ID parsed
		String lastProduct = "";		// last Product ID parsed
		String smartsID = "";			// Smarts ID for this request
		String productID = "";			// Product ID for this request
		String productSSN = "";
		response.setContentType("text/html");
		Socket sock = null; // socket to server talk
		PrintWriter toServer = null; //output writer
		BufferedReader fromServer = null; // input reader

		int i = 0;

		//output user response
		PrintWriter out = response.getWriter();

		try {
			// If this fails, an error message is written to out.
			sock	= new Socket ("localhost", 9200);
			toServer	= new PrintWriter (sock.getOutputStream(), true);
			fromServer	= new BufferedReader(
					new InputStreamReader(sock.getInputStream()));
			message = "connected to host...";
			connected = true;
		}
		catch (Exception e) {
			message = "Couldn't connect to host...";
			out.println("Couldn't connect to host...");
			connected = false;
		}

		// make sure that we're really 1) connected and
		// 2) have a sane security level
		try {
		if (connected) {
			TomcatGlobals globals = new TomcatGlobals();
			globals.updateUser(session, request, response);
			boolean fullAccess	 = globals.getFullAcc();
			boolean client = globals.getCli();

			// Each connection carries one request line, "FILEVIEWER|" followed by the client host.
			// The reply is read line by line up to the "##END##" marker, which is not stored.
			toServer.println("FILEVIEWER|" +	 request.getRemoteHost());
			toServer.flush();
			fromServer.mark(0);
			String fromline = fromServer.readLine();

			// wait for response
			if ( fromline == null) {
				fromline = fromServer.readLine();
			}

			// read all response
			Vector responseVec = new Vector(); // vector to store server response
			while (fromline != null && !fromline.equals("##END##")) { //read in the file
				responseVec.add(fromline);
				fromline = fromServer.readLine();
			}

			// Make a string of just the page information.
			String pageInfo = "";
			String qryParam = "";
			String lineParse = "";
			StringTokenizer st;
			for (i = 0; i< responseVec.size(); i++) {
				qryParam = ((String)responseVec.elementAt(i)); // grab server line
				// If it's station or product information, store it, and otherwise add it to the pageInfo.
				if (qryParam.startsWith("StationID")) {
					// Lines have the form "Name=value", so for "StationID=12" the second token is
					// "12". Text after a second '=' is dropped, and a line with no value makes
					// nextToken throw.
					st = new StringTokenizer(qryParam, "=");
					lineParse = st.nextToken(); //lineParse = "StationID"
					lastStation = st.nextToken();
					smartsID = lastStation;
				}
				else if (qryParam.startsWith("ProductID")) {
					st = new StringTokenizer(qryParam, "=");
					lineParse = st.nextToken(); //lineParse = "ProductID"
					lastProduct = st.nextToken();
					productID = lastProduct;
				}
				else if (qryParam.startsWith("ProductSSN")) {
					st = new StringTokenizer(qryParam, "=");
					lineParse = st.nextToken(); //lineParse = "ProductSSN"
					productSSN = st.nextToken();
				}
				else {
					// Lines are joined with no separator, so any line breaks must already be in
					// the markup.
					pageInfo += qryParam;
				} // End if/then structure
			} // End for i

			/**************************************
			 ******  buildHTML data to send  ******
			 **************************************/
			TemplateLoader tl = new TemplateLoader();
			try {
				//Sends the page information to be put into the template and loads template
				tl.loadTemplate(client, fullAccess, globals.translate(currentPage), smartsID, productSSN, productID, pageInfo, out);
			}
			catch (Exception e) {
				System.out.println("TmplateLdr Error: " + e);
				out.println(globals.messagePageRedirect("3", "StatusOverview", "Failed to load template.  Redirecting..."));
				// These are closed here; the close block below also runs.
				toServer.close();
				fromServer.close();
				sock.close();
				return;
			} // End try/catch to create the InteractiveFileViewer page
		}     // End if (connected)
		} finally {

		// Close communication ports and socket
		if (toServer != null) {
			toServer.close();
		}
		if (fromServer != null) {
			fromServer.close();
		}
		if (sock != null) {
			sock.close();
		}
		}
	}
	public void tagReplace(String cLine) {
	}

	public void destroy() {
	}
	public void StatusOverview() {
	}
}
