/*
 * Runs a small HTTP server on port 80 that walks an operator through an acceptance test procedure
 * read from a sequence file. The constructor reads a links file from the home directory and asks
 * the operator, through a GUI dialog, to pick a test type. It parses the chosen sequence into a
 * linked list of Step objects and then accepts connections one at a time, handing each to a
 * TxWorker thread. TxWorker either serves a static file from the HTML directory or matches the
 * request path to a handler that builds a page and reads or updates the per-unit ConfigFile. Page
 * building and request handling both lock the server instance, which holds the shared state: the
 * current unit, user, step list and details flag.
 */
package kmi.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.HTMLTemplateMgr;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class ATPServer
{
  /**
   * Wraps a StringBuffer with helpers that append fixed HTML tags. td, body and table read the
   * enclosing server's styling fields at call time, so a change to those fields affects only pages
   * built afterwards.
   */
  private class httpBuffer
  {
    /**
     * Swapped for a new buffer by replace(), so a StringBuffer obtained earlier from
     * toStringBuffer stops reflecting later changes once replace has run.
     */
    StringBuffer buf;

    public httpBuffer(String s)
    {
      buf = new StringBuffer(s);
    }

    public void append(String s)
    {
      buf.append(s);
    }

    public void append(StringBuffer s)
    {
      buf.append(s.toString());
    }

    public String toString()
    {
      return(buf.toString());
    }

    public StringBuffer toStringBuffer()
    {
      return(buf);
    }

    public void center()
    {
      buf.append("<CENTER>");
    }

    public void nocenter()
    {
      buf.append("</CENTER>");
    }

    public void p()
    {
      buf.append("<P>");
    }

    public void pcenter()
    {
      buf.append("<P align=\"center\">");
    }

    public void nop()
    {
      buf.append("</P>");
    }

    public void form()
    {
      buf.append("<FORM>");
    }

    public void form(String s)
    {
      buf.append("<FORM name=\""+s+"\">");
    }

    public void noform()
    {
      buf.append("</FORM>");
    }

    public void hr()
    {
      buf.append("<HR>");
    }

    public void br()
    {
      buf.append("<BR>");
    }

    /**
     * Without an argument the cell takes the enclosing server's table background colour.
     */
    public void td()
    {
      buf.append("<TD bgcolor=\""+ATPServer.this._tableBackgroundColor+"\">");
    }

    public void td(String col)
    {
      buf.append("<TD bgcolor=\""+col+"\">");
    }

    public void notd()
    {
      buf.append("</TD>");
    }

    public void tr()
    {
      buf.append("<TR>");
    }

    public void th(String col)
    {
      buf.append("<TH bgcolor=\""+col+"\">");
    }

    /**
     * Combines the shared styling attributes with the given colour in one BODY tag, then calls
     * fontsize, which appends nothing.
     */
    public void body(String col)
    {
      buf.append("<BODY "+ATPServer.this._stylingDetails+" bgcolor=\""+col+"\">");
      fontsize();
    }

    public void font(String col)
    {
      buf.append("<FONT color=\""+col+"\">");
    }

    public void nofont()
    {
      buf.append("</FONT>");
    }

    /**
     * Appends nothing, so every call to it in the page builders leaves the buffer unchanged.
     */
    public void fontsize()
    {
    }

    /**
     * Opens a bordered table that uses the shared table styling and background colour. The
     * matching close comes from notable.
     */
    public void table()
    {
      buf.append("<TABLE style=\""+ATPServer.this._tableStyling+"\" BORDER=\"1\" BGCOLOR=\""+ATPServer.this._tableBackgroundColor+"\" BORDERCOLORLIGHT=\"#B0B0B0\" BORDERCOLORDARK=\"#000000\">");
    }

    public void notable()
    {
      buf.append("</TABLE>");
    }

    public void noselect()
    {
      buf.append("</SELECT>");
    }

    public void header()
    {
      buf.append("<H3 align=\"center\">");
    }

    public void noheader()
    {
      buf.append("</H3>");
    }

    /**
     * Adds a TITLE attribute inside a tag that is still open. It must be called after the tag's
     * opening text and before the closing ">" is appended, which is how the page builders use it.
     */
    public void help(String s)
    {
      buf.append(" TITLE=\""+s+"\"");
    }

    /**
     * Rebuilds the buffer through strReplace, which replaces every occurrence. getSubSteps uses it
     * to swap the plain "<body>" tag for one that carries an OnLoad focus handler.
     */
    public void replace(String s, String r)
    {
      String oldstr = buf.toString();
      String newstr = ATPServer.this.strReplace(oldstr,s,r);
      buf = new StringBuffer(newstr);
    }
  }

  /**
   * Version string, printed at startup and shown in the footer of each built page.
   */
  String _ver = "v1.5";
  /**
   * Address chosen by Misc.determineIPAddresstoUse for the most recent connection. Null means the
   * request is refused. TxWorker also treats any request path that contains this address as a file
   * request.
   */
  String _localHost;
  String _outsideAddress;
  int _tcpPort;
  /**
   * Starts at 1. getHomePage, getUserName, getStepsPage and getSubSteps each add one every time
   * they build a page.
   */
  int _hits = 1;  // Server was started
  private ServerSocket _serverSocket = null;
  /**
   * Links file in the user's home directory. Each tag names a test type and its value is the path
   * of that type's sequence file.
   */
  String _cfgName;
  String _unitCfgName;
  /**
   * _cfg is the links file. _unitCfg holds one unit's recorded data, _productCfg holds the licence
   * counters from productinfo.cfg in the HTML directory.
   */
  ConfigFile _cfg;
  ConfigFile _unitCfg;
  ConfigFile _productCfg;
  /**
   * Path of the sequence file the operator chose; readATPSequence parses it.
   */
  String _atpSeq = null;

  /**
   * Head of the step list. The Step constructor appends each new step here, so list order follows
   * the order of "step" lines in the file.
   */
  Step _firstStep = null;
  /**
   * Step currently being filled while the sequence is parsed. An empty line in the step block
   * resets it to null, so substep lines must follow a "step" line.
   */
  Step _step = null;
  String _title = null;
  String _subtitle = null;
  String _unit = null;
  String _dataDir = null;
  String _htmlDir = null;
  String _exeDir = null;
  String _reportDir = null;
  String _template = null;
  String _license = null;
  /**
   * Default labels. A UnitStr line in the sequence rewrites all five: for example "Board" gives
   * "board", "BoardSN", "BoardPartNo" and "BoardType".
   */
  String _unitstr = "Unit";
  String _lcunitstr = "unit";
  String _unitsnstr = "UnitSN";
  String _unitpnstr = "UnitPartNo";
  String _unittypestr = "UnitType";
  /**
   * Only an explicit FALSE value, in any case, hides the Generate report link; any other value
   * shows it.
   */
  boolean _generatereport = true;
  /**
   * Licence count and maximum, copied from the product config into a unit's config when a new unit
   * entry is created.
   */
  int _license_count = 0;
  String _license_max = null;
  /**
   * Raw "Set,name,value" lines, kept whole. The startatp handler splits them and writes each name
   * and value into the unit config.
   */
  Vector _vars = new Vector();
  /**
   * Toggled by the /Details and /Nodetails requests. getDetails reads it to decide whether text
   * between <details> tags is included.
   */
  boolean _details = false;
  /**
   * Serial number from the UnitUpdate form. It is null when the field is missing or contains a
   * slash or backslash, because the value becomes part of a file name.
   */
  String _unitNo = null;
  /**
   * Set by UserUpdate. It is written into the unit config when the procedure starts and recorded
   * as the doneby value of each completed step.
   */
  String _userID = null;

  // Colour scheme
  private String _backgroundImage = "background_stripe.gif";
  /**
   * Colours substituted into table header bars, cells and alert text by the page builders.
   */
  private String _tableTitleFontColor = "#FFFFFF";
  private String _tableTitleBarColor = "#000000";
  private String _tableBackgroundColor = "#F0F0F0";
  private String _tableFontColor = "#000000";
  private String _pageBackgroundColor = "#E0E0E0";
  private String _pageFontColor = "#000000";
  private String _alertFontColor = "#E00000";
  /**
   * Attribute string inserted into the BODY tag of the message and redirect pages, and by
   * httpBuffer.body.
   */
  private String _stylingDetails = "body link=\"#0011CC\" alink=\"#FF3333\" vlink=\"#0011CC\" bgcolor=\"#E0E0E0\" style=\"font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;\""; // plain background

  /**
   * Inline style for every table opened through httpBuffer.table.
   */
  private String _tableStyling = "font-family: Tahoma, Arial, helvetica, sans-serif; font-size:13px; line-height: 18px;";

  /**
   * Does all the work: startup, selecting the test type, and an accept loop that does not end once
   * it is running. Each early return ends the program, because main only constructs the object.
   */
  public ATPServer(String[] argv)
  {
    System.out.println("ATPServer "+_ver);

    _localHost = "127.0.0.1";
    _tcpPort = 80;
    // The links file is read from the home directory. If it is missing, the config stays empty and
    // the count below reports it as missing or invalid.
    _cfgName = System.getProperty("user.home")+File.separatorChar+"ATPServer.cfg";
    _cfg = new ConfigFile(_cfgName);
    // A read failure is ignored here because the empty-tag count that follows catches it.
    try { _cfg.read(); } catch (IOException e) {}

    // Find how many items are in the file
    int i = 0;
    int len;
    String tag;
    // First pass counts the tags that have non-empty values so the array can be sized exactly.
    // Both passes skip empty values the same way, so the second pass fills exactly i slots.
    for (Enumeration en=_cfg.getTags(); en.hasMoreElements(); )
    {
      tag = (String)en.nextElement();
      len = _cfg.getValue(tag,"").length();
      if (len > 0) i++;
    }
    if (i == 0)
    {
      System.err.println("ATPServer links file missing or invalid");
      return;
    }

    // Create a new array
    String s[] = new String[i];
    int j = 0;
    for (Enumeration en=_cfg.getTags(); en.hasMoreElements(); )
    {
      tag = (String)en.nextElement();
      len = _cfg.getValue(tag,"").length();
      if (len > 0)
      {
        s[j] = tag;
        j++;
      }
    }

    // Sort the new array
   	boolean changed = true;
    // Bubble sort into ascending String.compareTo order, which is case-sensitive, so "Zeta" sorts
    // before "alpha". Passes repeat until one makes no swap; for example {"b","a","c"} needs one
    // swapping pass and then one clean pass.
    while (changed == true)
    {
   		changed = false;
      for (int l=0; l<j-1; l++)
      {
        String s1 = s[l];
        String s2 = s[l+1];
   			if (s1.compareTo(s2) > 0)
        {
    			s[l+1] = s1;
          s[l] = s2;
   				changed = true;
        }
   		}
    }

    // The operator picks a test type from a GUI list. The value of the chosen tag is the path of
    // the sequence file to run.
    tag = GUI.getChoice("Select Test Type","Type",s,null);
    _atpSeq = _cfg.getValue(tag,"");

    // The sequence is parsed before the socket is opened, so a bad sequence file ends the program
    // without binding the port.
    String errstr = readATPSequence(_atpSeq);
    if (errstr != null)
    {
      System.err.println("ATP sequence error: "+errstr);
      return;
    }

    try
    {
      // Listens on port 80 with a backlog of 10 pending connections. Binding a port this low
      // usually needs elevated rights on many systems.
      _serverSocket = new ServerSocket(_tcpPort,10); // port is 80
    }
    catch (IOException exc)
    {
      System.err.println("Socket open: "+exc.getMessage());
      return;
    }

    DataConnection con = null;
    while (true)
    {
      con = waitForConnection(_tcpPort);
      if (con == null) return;

      long timenow = System.currentTimeMillis();
      String hostname = "";

      // Get the IP address of the connecting machine
      StringTokenizer st = new StringTokenizer(((SimpleSocket)con).getRemoteAddressString());
      if (st.hasMoreTokens()) hostname = st.nextToken();

      // _localHost is updated while holding the server lock, the same lock TxWorker holds when it
      // reads _localHost to decide whether a path is a file request.
      synchronized (this)
      {
        _localHost = Misc.determineIPAddresstoUse(hostname);
        _outsideAddress = _localHost;
      }
      // A null address from Misc means this client is refused and its connection is closed before
      // any worker starts.
      if (_localHost == null)
      {
        System.out.println("ATPServer Rejected HTTP request from: "+hostname);
        con.disconnect();
        con = null;
        continue;
      }

      // Each worker handles exactly one request and then disconnects.
      TxWorker tx = new TxWorker(this,"ATPServer",con); // send file TO a client. This instance is NOT a daemon thread
      tx.start(hostname,timenow);

      // Timeout
      try { tx.join(2000); } catch (InterruptedException exc) { System.err.println("ATPServer (Tx) "+exc.getMessage()); }

      // The join waits at most two seconds, then the loop pauses 100 ms and accepts the next
      // connection even if that worker is still running. Overlapping workers are serialized only
      // by the server lock in TxWorker.run.
      Misc.sleep(100);
    }
  }


  /**
   * Returns null on success or an error message on the first bad line. The file starts with a main
   * block of "command,value" lines ended by the first empty line. Step blocks follow, separated by
   * empty lines. For example "Title,Final test" sets _title to "Final test". Unknown commands in
   * either block are silently skipped.
   */
  String readATPSequence(String s)
  {
    BufferedReader br = null;
    try
    {
      boolean mainBlock = true;
      br = new BufferedReader(new FileReader(s));
      String line;
      while (br != null)
      {
        line = br.readLine();
        if (line == null) break;

        if (mainBlock == true)
        {
          // Main block
          if (line.length() == 0)
          {
            mainBlock = false;
            _firstStep = null;
            _step = null;
            continue;
          }
          // Lines starting with ";" are skipped only in the main block. In the step block they go
          // through normal command parsing.
          if (line.startsWith(";")) continue;
          StringTokenizer st = new StringTokenizer(line,",");
          // Every main-block line needs a command and at least one value. Otherwise parsing stops
          // with a message naming the line.
          if (st.countTokens() < 2)
          {
            return("Main seq error: "+line);
          }
          String cmd = st.nextToken();

          if (cmd.equalsIgnoreCase("title"))
          {
            _title = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("subtitle"))
          {
            _subtitle = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("unit"))
          {
            _unit = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("DataDir"))
          {
            _dataDir = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("HTMLDir"))
          {
            _htmlDir = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("ExeDir"))
          {
            _exeDir = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("ReportDir"))
          {
            _reportDir = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("Template"))
          {
            _template = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("UnitStr"))
          {
            _unitstr = st.nextToken();
            _lcunitstr = _unitstr.toLowerCase();

            // Derives the config key names from templates. For example, with _unitstr "Board",
            // "ModeSN" becomes "BoardSN".
            _unitsnstr = strReplace("ModeSN","Mode",_unitstr);
            _unitpnstr = strReplace("ModePartNo","Mode",_unitstr);
            _unittypestr = strReplace("ModeType","Mode",_unitstr);

            continue;
          }
          if (cmd.equalsIgnoreCase("GenerateReport"))
          {
            // Any value other than FALSE, in any case, turns report generation back on, so the
            // last GenerateReport line wins.
            if (st.nextToken().toUpperCase().equals("FALSE")) _generatereport = false;
            else _generatereport = true;
            continue;
          }
          if (cmd.equalsIgnoreCase("License"))
          {
            _license = st.nextToken();
            continue;
          }
          if (cmd.equalsIgnoreCase("Set"))
          {
            // A Set line is kept only with exactly a name and a value after the command.
            // "Set,Operator,Lab" is kept, while "Set,x" and "Set,a,b,c" pass the earlier count but
            // are dropped here without an error.
            if (st.countTokens() == 2) _vars.add(line);
          }
        }
        else
        {
          // Step block
          if (line.length() == 0)
          {
            _step = null;
            continue;
          }
          String cmd;

          // An escaped comma "\," becomes %2C so the tokenizer does not split on it. Values read
          // later go through toComma to restore the comma. For example "info,Set A\, then B" shows
          // as "Set A, then B". The stored line keeps the %2C form.
          String a = strReplace(line,"\\,","%2C");  // Dummy the \comma sequence
          StringTokenizer st = new StringTokenizer(a, ",");
          if (st.countTokens() < 2)
          {
            return("Step seq error: "+a);
          }
          cmd = st.nextToken();

          if (cmd.equalsIgnoreCase("step"))
          {
            // A "step,key,description" line creates a Step, which appends itself to the list. The
            // key is the prefix of the step's "_complete" and "_doneby" entries in the unit
            // config.
            _step = new Step(toComma(st.nextToken()),toComma(st.nextToken()));
            continue;
          }
          if (cmd.equalsIgnoreCase("details") ||
              cmd.equalsIgnoreCase("ask") ||
              cmd.equalsIgnoreCase("yn") ||
              cmd.equalsIgnoreCase("info") ||
              cmd.equalsIgnoreCase("header") ||
              cmd.equalsIgnoreCase("wait"))
          {
            // Substep lines are stored whole, still in %2C form. getSubSteps and the SubstepUpdate
            // handler tokenize them again.
            if (_step != null) _step.addLine(a);
            else return("Step not defined "+a);
            continue;
          }
          if (cmd.equalsIgnoreCase("launch"))
          {
            // A "launch,description,program" line. exeDescr and exeExe return null unless the
            // stored line has exactly three fields.
            if (_step != null) _step.addExe(a);
            else return("Step not defined "+a);
            continue;
          }
        }
      }
    }
    catch (IOException ie) { return(ie.getMessage()); }
    finally
    {
      // The reader is closed in finally, whether parsing finished or returned early with an error.
      if (br != null)
      {
        try { br.close(); } catch (IOException exc) {}
      }
    }

    return(null);
  }


  /**
   * Returns true for any name. The file-serving path in TxWorker calls it as the last condition
   * before sending a file.
   */
  boolean securityCheckOK(String s)
  {
    return(true);
  }


  /**
   * Walks the launch lines of every step and reports whether exe exactly matches,
   * case-sensitively, the program field of one of them. StepExe runs a program only when this is
   * true, so only programs named in the sequence file can be launched.
   */
  private boolean isLaunchEntry(String exe)
  {
    for (Step s = _firstStep; s != null; s = s.next)
    {
      for (int n=0; n<s.exes.size(); n++)
      {
        String e = s.exeExe(n);
        if (e != null && e.equals(exe)) return(true);
      }
    }
    return(false);
  }


  /**
   * Sends a bare 304 status line with no headers. Write failures are ignored, and the worker's
   * finally block still closes the connection.
   */
  private void txHTMLNotModified(DataConnection dcon)
  {
    String str;
    str  = "HTTP/1.1 304 Not Modified\r\n\r\n";

    try
    {
      dcon.getOutputStream().write(str.getBytes());
      dcon.getOutputStream().flush();
    }
    catch (IOException exc)
    {
    }
  }


  /**
   * Writes a 200 header with the body length, the current time and the file's last-modified time
   * as GMT dates, and the given content type, then writes the bytes themselves.
   */
  private void txHTMLBytes(DataConnection dcon, byte[] data, long lastmod, String contenttype)
  {
    PrintStream out = null;

    // Create a date string
    DateFormat d = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    // GMT with the same pattern that TxWorker uses when it compares an If-Modified-Since header,
    // so a date echoed back by the browser matches exactly.
    d.setTimeZone(TimeZone.getTimeZone("GMT"));

    String lastmodstamp = d.format(new Date(lastmod));
    String currenttimestamp = d.format(new Date());

    // Create the header
    out = new PrintStream(dcon.getOutputStream());
    String str = "HTTP/1.1 200 OK\r\n"+
                 "Server: Acme ATPServer\r\n"+
                 "Date: "+currenttimestamp+"\r\n"+
                 "Content-Length: "+data.length+"\r\n"+
                 "Last-Modified: "+lastmodstamp+"\r\n"+
                 "Content-"+"Type: "+contenttype+"\r\n\r\n";

    try
    {
      out.write(str.getBytes());
      out.write(data);
    }
    catch (IOException exc)
    {
    }
  }


  /**
   * Reads a file's bytes into a page. When asked, it wraps them in an HTML head, a heading,
   * centred replacedata and a PRE block. A null or missing file yields just the wrapper, or an
   * empty string when no wrapper is requested.
   */
  private synchronized String getPageFromFile(File file, String header, StringBuffer replacedata, boolean includeheaderandfooter)
  {
    httpBuffer outBuffer = new httpBuffer("");

    if (includeheaderandfooter == true)
    {
      outBuffer.append("<HTML>\r\n<HEAD>\r\n<META http-equiv=\"Content-Type\" content=\"text/plain; charset=iso-8859-1\">");
      outBuffer.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n");
      outBuffer.append("<TITLE>");
      outBuffer.append(header);
      outBuffer.append("</TITLE>\r\n</HEAD>\r\n<BODY "+_stylingDetails+">");
      outBuffer.header();
      outBuffer.append(header);
      outBuffer.noheader();
      if (replacedata != null)
      {
        outBuffer.center();
        outBuffer.append(replacedata);
        outBuffer.nocenter();
      }
      outBuffer.append("<PRE>\r\n");
      outBuffer.fontsize();
    }

    String footer = "</PRE>\r\n</BODY>\r\n</HTML>\r\n";

    BufferedInputStream fin = null;
    try
    {
      if (file != null && file.exists() == true)
      {
        int len = 0;
        byte[] in = new byte[512];
        fin = new BufferedInputStream(new FileInputStream(file));

        // Reads in 512-byte chunks until read returns -1. A chunk of zero bytes appends nothing.
        do
        {
          len = fin.read(in);
          if (len > 0)
          {
            outBuffer.append(new String(in,0,len));
          }
        } while (len != -1);
      }
    }
    catch (IOException e) { UserMsg.error("ATPServer (getPageFromFile) "+e.getMessage()); }
    finally
    {
      if (fin != null)
      {
        try { fin.close(); } catch (Exception exc) {}
      }
    }

    if (includeheaderandfooter == true) outBuffer.append(footer);

    return(outBuffer.toString());
  }


  /**
   * Builds a page whose meta refresh sends the browser to redirectpage after the given number of
   * seconds. The message appears as the title and heading. SubstepUpdate uses 0 seconds with
   * "/startatp" to move straight to the next step, and 5 seconds to leave an error visible
   * briefly.
   */
  private synchronized String getHomePageRedirect(String message, String redirectpage, int seconds)
  {
    final String html = "<HTML>\r\n<HEAD>\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">"+
                        "\r\n<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">"+
                        "\r\n<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">"+
                        "\r\n<META http-equiv=\"Refresh\" content=\""+seconds+"; URL="+redirectpage+"\">\r\n<TITLE>";
    httpBuffer outBuffer =  null;

    outBuffer = new httpBuffer(html);
    outBuffer.append(message);
    outBuffer.append("</TITLE>\r\n</HEAD>\r\n<BODY "+_stylingDetails+">");
    outBuffer.fontsize();

    outBuffer.header();
    outBuffer.append(message);
    outBuffer.noheader();
    outBuffer.append("<PRE>\r\n");
    outBuffer.append("</PRE>\r\n</BODY>\r\n</HTML>\r\n");

    return(outBuffer.toString());
  }


  /**
   * Builds a message page. When showReturnButton is true, it adds form "okform" with an OK button,
   * and the body's OnLoad focuses document.okform.home. The form and the handler are added under
   * the same flag because the handler refers to that form.
   */
  private synchronized String getMessageThenHome(String header, String replacedata, boolean showReturnButton)
  {
    httpBuffer outBuffer = new httpBuffer("<HTML>\r\n<HEAD>\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
    outBuffer.append("\r\n<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n");
    outBuffer.append("<TITLE>");
    outBuffer.append(header);
    if (showReturnButton == true) outBuffer.append("</TITLE>\r\n</HEAD>\r\n<BODY "+_stylingDetails+" OnLoad=\"document.okform.home.focus();\">");
    else outBuffer.append("</TITLE>\r\n</HEAD>\r\n<BODY "+_stylingDetails+">");
    outBuffer.fontsize();
    outBuffer.header();
    outBuffer.append(header);
    outBuffer.noheader();
    if (replacedata != null) outBuffer.append(replacedata);
    outBuffer.append("<PRE>\r\n");
    final String footer = "</PRE>\r\n</BODY>\r\n</HTML>\r\n";

    outBuffer.center();
    if (showReturnButton == true) outBuffer.form("okform");

    if (showReturnButton == true)
    {
      // The button reloads the top page. Submitting a form with no ACTION sends "?home=OK" to the
      // current path, which TxWorker turns into a redirect to "/".
      outBuffer.append("<INPUT TYPE=SUBMIT NAME=\"home\" VALUE=\"OK\" ONCLICK=\"javascript:top.location.reload()\"");
      outBuffer.help("Return to the main screen");
      outBuffer.append(">");
      outBuffer.noform();
    }
    outBuffer.nocenter();
    outBuffer.append(footer);

    return(outBuffer.toString());
  }


  /**
   * First page: a serial-number form that submits to UnitUpdate by GET. The inline script carries
   * shared helpers; this page's markup calls only chkInteger and busycursor.
   */
  private synchronized String getHomePage(String hostname)
  {
    httpBuffer outBuffer = new httpBuffer("<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");

    outBuffer.append("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
    outBuffer.append("function decision(message, url){");
    outBuffer.append("  if (confirm(message)) location.href = url;");
    outBuffer.append("}");
    outBuffer.append("function vardecision(message, url, val){");
    outBuffer.append("  if (confirm(message)) location.href = url+val;");
    outBuffer.append("}");
    outBuffer.append("function askData(valmessage, confmessage, url){");
    outBuffer.append("  var inputedData = prompt (valmessage, \"\" );");
    outBuffer.append("  if (confirm(confmessage)) location.href = url+inputedData;");
    outBuffer.append("}");
    outBuffer.append("function isInteger(inputVal){");
    outBuffer.append("  inputStr = \"\" + inputVal;");
    outBuffer.append("  for (var i=0; i<inputStr.length; i++)");
    outBuffer.append("  {");
    outBuffer.append("    var oneChar = inputStr.charAt(i);");
    outBuffer.append("    if ((i==0) && (oneChar == \"-\"))");
    outBuffer.append("    {");
    outBuffer.append("      continue;");
    outBuffer.append("    }");
    outBuffer.append("    if ((oneChar < \"0\") || (oneChar > \"9\"))");
    outBuffer.append("    {");
    outBuffer.append("      return false;");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("  return true;");
    outBuffer.append("}");
    outBuffer.append("function chkInteger(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  if (item.value == \"\")");
    outBuffer.append("  {");
    outBuffer.append("    return;");
    outBuffer.append("  }");
    outBuffer.append("  if (isInteger(item.value) == false)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value is not an integer\");");
    outBuffer.append("    item.focus();");
    outBuffer.append("    item.select();");
    outBuffer.append("  }");
    outBuffer.append("  if (min_v < max_v)");
    outBuffer.append("  {");
    outBuffer.append("    if (item.value < min_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value is below minimum value of \"+min_v);");
    outBuffer.append("      item.focus();");
    outBuffer.append("      item.select();");
    outBuffer.append("    }");
    outBuffer.append("    if (item.value > max_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value is above maximum value of \"+max_v);");
    outBuffer.append("      item.focus();");
    outBuffer.append("      item.select();");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function busycursor()");
    outBuffer.append("{");
    outBuffer.append("  window.document.body.style.cursor = \"wait\";");
    outBuffer.append("}");
    outBuffer.append("</script>");

    outBuffer.append("<TITLE>");
    outBuffer.append("Acme ATPServer");
    outBuffer.append("</TITLE></HEAD>");
    // The OnLoad handler finds the input by form name and field name, so renaming either one
    // breaks the initial focus.
    outBuffer.append("<body OnLoad=\"document.unitform.unitno.focus();\">");
    outBuffer.append("<h1>"+_title+"</h1>");

    outBuffer.hr();

    outBuffer.append("<FORM NAME=\"unitform\" ACTION=\"UnitUpdate\">");
    // "Mode SN: " becomes, for example, "Unit SN: " with the default label.
    outBuffer.append(strReplace("Mode SN: ","Mode",_unitstr));
    // The browser checks that the value is an integer from 1 to 9999999 when the field loses
    // focus. On the server, UnitUpdate rejects only slashes and backslashes.
    outBuffer.append("<INPUT TYPE=TEXT SIZE=7 NAME=\"unitno\" VALUE=\"\" onBlur=\"chkInteger(this, 1, 9999999)\">  ");
    outBuffer.append("<INPUT TYPE=SUBMIT NAME=\"UnitEntry\" VALUE=\"OK\"");
    outBuffer.append(" ONCLICK=\"busycursor()\"");
    outBuffer.append(">");
    outBuffer.noform();

    outBuffer.hr();

    outBuffer.append("<h5>"+_subtitle+", S/W "+_ver+"</h5>");

    // Counted under the method's lock, like the other page builders.
    _hits++;
    outBuffer.append("</body>");
    outBuffer.append("</html>");

    return(outBuffer.toString());
  }


  /**
   * Second page, shown after the unit is chosen: a user ID form that submits to UserUpdate. The
   * browser checks for a length of 2 to 12, while the server accepts any non-empty value.
   */
  private synchronized String getUserName(String hostname)
  {
    httpBuffer outBuffer = new httpBuffer("<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");

    outBuffer.append("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
    outBuffer.append("function decision(message, url){");
    outBuffer.append("  if (confirm(message)) location.href = url;");
    outBuffer.append("}");
    outBuffer.append("function vardecision(message, url, val){");
    outBuffer.append("  if (confirm(message)) location.href = url+val;");
    outBuffer.append("}");
    outBuffer.append("function askData(valmessage, confmessage, url){");
    outBuffer.append("  var inputedData = prompt (valmessage, \"\" );");
    outBuffer.append("  if (confirm(confmessage)) location.href = url+inputedData;");
    outBuffer.append("}");
    outBuffer.append("function isInteger(inputVal){");
    outBuffer.append("  inputStr = \"\" + inputVal;");
    outBuffer.append("  for (var i=0; i<inputStr.length; i++)");
    outBuffer.append("  {");
    outBuffer.append("    var oneChar = inputStr.charAt(i);");
    outBuffer.append("    if ((i==0) && (oneChar == \"-\"))");
    outBuffer.append("    {");
    outBuffer.append("      continue;");
    outBuffer.append("    }");
    outBuffer.append("    if ((oneChar < \"0\") || (oneChar > \"9\"))");
    outBuffer.append("    {");
    outBuffer.append("      return false;");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("  return true;");
    outBuffer.append("}");
    outBuffer.append("function chkInteger(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  if (item.value == \"\")");
    outBuffer.append("  {");
    outBuffer.append("    return;");
    outBuffer.append("  }");
    outBuffer.append("  if (isInteger(item.value) == false)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value is not an integer\");");
    outBuffer.append("    item.focus();");
    outBuffer.append("    item.select();");
    outBuffer.append("  }");
    outBuffer.append("  if (min_v < max_v)");
    outBuffer.append("  {");
    outBuffer.append("    if (item.value < min_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value is below minimum value of \"+min_v);");
    outBuffer.append("      item.focus();");
    outBuffer.append("      item.select();");
    outBuffer.append("    }");
    outBuffer.append("    if (item.value > max_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value is above maximum value of \"+max_v);");
    outBuffer.append("      item.focus();");
    outBuffer.append("      item.select();");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function chkLength(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  str = item.value;");
    outBuffer.append("  if (str.length < min_v)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value is too short, must be at least \"+min_v+\" characters\");");
    outBuffer.append("    item.focus();");
    outBuffer.append("    item.select();");
    outBuffer.append("  }");
    outBuffer.append("  if (str.length > max_v)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value is too long, must be less than \"+max_v+\" characters\");");
    outBuffer.append("    item.focus();");
    outBuffer.append("    item.select();");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function busycursor()");
    outBuffer.append("{");
    outBuffer.append("  window.document.body.style.cursor = \"wait\";");
    outBuffer.append("}");
    outBuffer.append("</script>");

    outBuffer.append("<TITLE>");
    outBuffer.append("Acme ATPServer");
    outBuffer.append("</TITLE></HEAD>");
    // Focus goes to the userid field of userform by name, matching the form built below.
    outBuffer.append("<body OnLoad=\"document.userform.userid.focus();\">");
    outBuffer.append("<h1>"+_title+"</h1>");
    outBuffer.hr();

    outBuffer.append("<FORM NAME=\"userform\" ACTION=\"UserUpdate\">");
    outBuffer.append("User ID: ");
    outBuffer.append("<INPUT TYPE=TEXT SIZE=6 NAME=\"userid\" VALUE=\"\" onBlur=\"chkLength(this, 2, 12)\">  ");
    outBuffer.append("<INPUT TYPE=SUBMIT NAME=\"UserEntry\" VALUE=\"OK\"");
    outBuffer.append(" ONCLICK=\"busycursor()\"");
    outBuffer.append(">");
    outBuffer.noform();

    outBuffer.hr();

    outBuffer.append("<h5>"+_subtitle+", S/W "+_ver+"</h5>");

    _hits++;
    outBuffer.append("</body>");
    outBuffer.append("</html>");

    return(outBuffer.toString());
  }


  /**
   * Lists each step with a checkbox that reflects the step's key_complete entry in the unit
   * config. Completed steps get an enabled, checked box; the others get a disabled, unchecked box.
   * Browsers do not submit disabled boxes, so Save can only clear completed steps. _unitCfg must
   * already be set by UnitUpdate.
   */
  private synchronized String getStepsPage(String hostname)
  {
    httpBuffer outBuffer = new httpBuffer("<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");

    outBuffer.append("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
    outBuffer.append("function decision(message, url){");
    outBuffer.append("  if (confirm(message)) location.href = url;");
    outBuffer.append("}");
    outBuffer.append("function vardecision(message, url, val){");
    outBuffer.append("  if (confirm(message)) location.href = url+val;");
    outBuffer.append("}");
    outBuffer.append("function askData(valmessage, confmessage, url){");
    outBuffer.append("  var inputedData = prompt (valmessage, \"\" );");
    outBuffer.append("  if (confirm(confmessage)) location.href = url+inputedData;");
    outBuffer.append("}");
    outBuffer.append("function isInteger(inputVal){");
    outBuffer.append("  inputStr = \"\" + inputVal;");
    outBuffer.append("  for (var i=0; i<inputStr.length; i++)");
    outBuffer.append("  {");
    outBuffer.append("    var oneChar = inputStr.charAt(i);");
    outBuffer.append("    if ((i==0) && (oneChar == \"-\"))");
    outBuffer.append("    {");
    outBuffer.append("      continue;");
    outBuffer.append("    }");
    outBuffer.append("    if ((oneChar < \"0\") || (oneChar > \"9\"))");
    outBuffer.append("    {");
    outBuffer.append("      return false;");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("  return true;");
    outBuffer.append("}");
    outBuffer.append("function chkInteger(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  if (item.value == \"\")");
    outBuffer.append("  {");
    outBuffer.append("    return;");
    outBuffer.append("  }");
    outBuffer.append("  if (isInteger(item.value) == false)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value is not an integer\");");
    outBuffer.append("    item.focus();");
    outBuffer.append("    item.select();");
    outBuffer.append("  }");
    outBuffer.append("  if (min_v < max_v)");
    outBuffer.append("  {");
    outBuffer.append("    if (item.value < min_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value is below minimum value of \"+min_v);");
    outBuffer.append("      item.focus();");
    outBuffer.append("      item.select();");
    outBuffer.append("    }");
    outBuffer.append("    if (item.value > max_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value is above maximum value of \"+max_v);");
    outBuffer.append("      item.focus();");
    outBuffer.append("      item.select();");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function chkLength(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  str = item.value;");
    outBuffer.append("  if (str.length < min_v)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value is too short, must be at least \"+min_v+\" characters\");");
    outBuffer.append("    item.focus();");
    outBuffer.append("    item.select();");
    outBuffer.append("  }");
    outBuffer.append("  if (str.length > max_v)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value is too long, must be less than \"+max_v+\" characters\");");
    outBuffer.append("    item.focus();");
    outBuffer.append("    item.select();");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function busycursor()");
    outBuffer.append("{");
    outBuffer.append("  window.document.body.style.cursor = \"wait\";");
    outBuffer.append("}");
    outBuffer.append("</script>");

    outBuffer.append("<TITLE>");
    outBuffer.append("Acme ATPServer");
    outBuffer.append("</TITLE></HEAD>");
    outBuffer.append("<body>");
    outBuffer.append("<h1>"+_title+"</h1>");

    {
      // When the unit config holds a part number under the derived key, it is shown along with the
      // serial; otherwise only the serial is shown.
      String pnstr = _unitCfg.getValue(_unitpnstr);
      if (pnstr != null)
      {
        String s = strReplace("Mode P/N: ","Mode",_unitstr);
        outBuffer.append("<h3>"+s+pnstr+", S/N: "+_unitNo+"</h3>");
      }
      else
      {
        String s = strReplace("Mode S/N: ","Mode",_unitstr);
        outBuffer.append("<h3>"+s+_unitNo+"</h3>");
      }
    }

    outBuffer.hr();

    outBuffer.append("<FORM NAME=\"stepsform\" ACTION=\"StepsUpdate\">");
    outBuffer.table();

    outBuffer.tr();
    // Title bar cell spanning both columns, using the title bar and title font colours.
    outBuffer.append("<TH COLSPAN=\"2\" bgcolor=\""+_tableTitleBarColor+"\">");
    outBuffer.font(_tableTitleFontColor);
    outBuffer.fontsize();
    outBuffer.append("Test Steps");
    outBuffer.nofont();

    String descr;
    String line;
    String complete;
    int incompletesteps = 0;
    int completesteps = 0;
    Step step = _firstStep;
    while (step != null)
    {
      outBuffer.tr();

      descr = step.descr;
      complete = "";

      outBuffer.append("<TD bgcolor=\""+_tableBackgroundColor+"\"");
      outBuffer.append(">");
      outBuffer.fontsize();
      outBuffer.font(_tableFontColor);
      outBuffer.append(descr); // Step description
      outBuffer.td();
      outBuffer.fontsize();
      // getBoolean defaults to false, so a step with no recorded entry counts as incomplete.
      if (_unitCfg.getBoolean(step.key+"_complete",false) == true) complete = "CHECKED "; // Whether step completed yet
      if (complete.length() > 0)
      {
        outBuffer.append("<INPUT TYPE=CHECKBOX "+complete+"NAME=\""+step.key+"\">");
        completesteps++;
      }
      else
      {
        outBuffer.append("<INPUT TYPE=CHECKBOX DISABLED NAME=\""+step.key+"\">");
        incompletesteps++;
      }

      step = step.next;
    }

    outBuffer.tr();
    outBuffer.notable();
    outBuffer.br();
    outBuffer.append("<INPUT TYPE=SUBMIT NAME=\"StepEntry\" VALUE=\"Save\"");
    outBuffer.append(" ONCLICK=\"busycursor()\"");
    outBuffer.help("Click here to save cleared tests so they can be re-run");
    outBuffer.append(">");
    outBuffer.noform();

    // Shown when no step is incomplete, which includes a sequence with no steps at all.
    if (incompletesteps == 0)
    {
      outBuffer.font(_alertFontColor);
      outBuffer.append("<h3>All Tests Completed</h3>");
      outBuffer.nofont();
    }

    outBuffer.hr();

    // Reset all steps to incomplete
    outBuffer.append("<a href=\"clearsteps\" ONCLICK=\"busycursor()\"");
    outBuffer.help("Click here to clear and re-run all tests");
    outBuffer.append(">Clear all steps</a>");
    outBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
    // Begin or Continue is chosen by whether any step is complete. With 5 steps: 0 done shows
    // Begin ATP, 2 done shows Continue ATP, and 5 done shows neither link.
    if (incompletesteps != 0)
    {
      if (completesteps == 0)
      {
        outBuffer.append("<a href=\"startatp\" ONCLICK=\"busycursor()\"");
        // The help text uses the lower-case label, so "mode" becomes "unit" with the default
        // label.
        outBuffer.help(strReplace("Click here to begin the ATP for this mode","mode",_lcunitstr));
        outBuffer.append(">Begin ATP</a>");
      }
      else
      {
        outBuffer.append("<a href=\"startatp\" ONCLICK=\"busycursor()\"");
        outBuffer.help("Click here to continue the ATP where it left off");
        outBuffer.append(">Continue ATP</a>");
      }
      outBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
    }

    if (_generatereport == true)
    {
      outBuffer.append("<a href=\"genreport\" ONCLICK=\"busycursor()\"");
      outBuffer.help("Click here to generate the T&C sheet to ship to the customer");
      outBuffer.append(">Generate report</a>");
      outBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
    }
    outBuffer.append("<a href=\"genstats\" ONCLICK=\"busycursor()\"");
    // The stats link is always shown, while the report link above depends on the GenerateReport
    // setting.
    outBuffer.help(strReplace("Click here to generate a CSV that holds the output of all tested modes","mode",_lcunitstr));
    outBuffer.append(">Generate stats</a>");

    // Exit to main screen
    outBuffer.p();
    outBuffer.append("<a href=\"home\" ONCLICK=\"busycursor()\"");
    outBuffer.help(strReplace("Click here to select a different mode","mode",_lcunitstr));
    outBuffer.append(strReplace(">Mode Select</a>","Mode",_unitstr));
    outBuffer.hr();

    outBuffer.append("<h5>"+_subtitle+", S/W "+_ver+"</h5>");

    _hits++;
    outBuffer.append("</body>");
    outBuffer.append("</html>");

    return(outBuffer.toString());
  }


  /**
   * Builds one OPTION element, marked SELECTED when val equals cur ignoring case. For example, val
   * "Yes" with cur "yes" is preselected.
   */
  private String makeOptionString(String val, String cur)
  {
    if (val.equalsIgnoreCase(cur)) return("<OPTION SELECTED VALUE=\""+val+"\">"+val+"</OPTION>");
    return("<OPTION VALUE=\""+val+"\">"+val+"</OPTION>");
  }


  /**
   * Renders input rows for a step, starting at its substep cursor and taking lines until nextLine
   * returns null, so one page shows all of the step's remaining substeps. If none remain, it moves
   * to the first incomplete step or the steps page. A malformed line sends the steps page instead.
   */
  private synchronized String getSubSteps(String hostname, Step step)
  {
    httpBuffer outBuffer = new httpBuffer("<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");

    outBuffer.append("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
    outBuffer.append("function decision(message, url){");
    outBuffer.append("  if (confirm(message)) location.href = url;");
    outBuffer.append("}");
    outBuffer.append("function vardecision(message, url, val){");
    outBuffer.append("  if (confirm(message)) location.href = url+val;");
    outBuffer.append("}");
    outBuffer.append("function askData(valmessage, confmessage, url){");
    outBuffer.append("  var inputedData = prompt (valmessage, \"\" );");
    outBuffer.append("  if (confirm(confmessage)) location.href = url+inputedData;");
    outBuffer.append("}");
    outBuffer.append("function isInteger(inputVal){");
    outBuffer.append("  inputStr = \"\" + inputVal;");
    outBuffer.append("  for (var i=0; i<inputStr.length; i++)");
    outBuffer.append("  {");
    outBuffer.append("    var oneChar = inputStr.charAt(i);");
    outBuffer.append("    if ((i==0) && (oneChar == \"-\"))");
    outBuffer.append("    {");
    outBuffer.append("      continue;");
    outBuffer.append("    }");
    outBuffer.append("    if ((oneChar < \"0\") || (oneChar > \"9\"))");
    outBuffer.append("    {");
    outBuffer.append("      return false;");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("  return true;");
    outBuffer.append("}");
    outBuffer.append("function isFloat(inputVal){");
    outBuffer.append("  oneDecimal = false;");
    outBuffer.append("  inputStr = \"\" + inputVal;");
    outBuffer.append("  for (var i=0; i<inputStr.length; i++)");
    outBuffer.append("  {");
    outBuffer.append("    var oneChar = inputStr.charAt(i);");
    outBuffer.append("    if ((i==0) && (oneChar == \"-\"))");
    outBuffer.append("    {");
    outBuffer.append("      continue;");
    outBuffer.append("    }");
    outBuffer.append("    if ((oneChar == \".\") && (!oneDecimal))");
    outBuffer.append("    {");
    outBuffer.append("      oneDecimal = true;");
    outBuffer.append("      continue;");
    outBuffer.append("    }");
    outBuffer.append("    if ((oneChar < \"0\") || (oneChar > \"9\"))");
    outBuffer.append("    {");
    outBuffer.append("      return false;");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("  return true;");
    outBuffer.append("}");
    outBuffer.append("function chkInteger(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  if (item.value == \"\")");
    outBuffer.append("  {");
    outBuffer.append("    return;");
    outBuffer.append("  }");
    outBuffer.append("  if (isInteger(item.value) == false)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value for \"+item.name+\" is not an integer\");");
    outBuffer.append("  }");
    outBuffer.append("  if (min_v < max_v)");
    outBuffer.append("  {");
    outBuffer.append("    if (item.value < min_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value for \"+item.name+\" is below minimum value of \"+min_v);");
    outBuffer.append("    }");
    outBuffer.append("    if (item.value > max_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value for \"+item.name+\" is above maximum value of \"+max_v);");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function chkLength(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  str = item.value;");
    outBuffer.append("  if (str.length < min_v)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value for \"+item.name+\" is too short, must be at least \"+min_v+\" characters\");");
    outBuffer.append("  }");
    outBuffer.append("  if (str.length > max_v)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value for \"+item.name+\" is too long, must be less than \"+max_v+\" characters\");");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function chkFloat(item, min_v, max_v)");
    outBuffer.append("{");
    outBuffer.append("  var str;");
    outBuffer.append("  if (item.value == \"\")");
    outBuffer.append("  {");
    outBuffer.append("    return;");
    outBuffer.append("  }");
    outBuffer.append("  if (isFloat(item.value) == false)");
    outBuffer.append("  {");
    outBuffer.append("    alert(\"Value for \"+item.name+\" is not a floating point value\");");
    outBuffer.append("  }");
    outBuffer.append("  if (min_v < max_v)");
    outBuffer.append("  {");
    outBuffer.append("    if (item.value < min_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value for \"+item.name+\" is below minimum value of \"+min_v);");
    outBuffer.append("    }");
    outBuffer.append("    if (item.value > max_v)");
    outBuffer.append("    {");
    outBuffer.append("      alert(\"Value for \"+item.name+\" is above maximum value of \"+max_v);");
    outBuffer.append("    }");
    outBuffer.append("  }");
    outBuffer.append("}");
    outBuffer.append("function busycursor()");
    outBuffer.append("{");
    outBuffer.append("  window.document.body.style.cursor = \"wait\";");
    outBuffer.append("}");
    outBuffer.append("</script>");

    outBuffer.append("<TITLE>");
    outBuffer.append("Acme ATPServer");
    outBuffer.append("</TITLE></HEAD>");
    outBuffer.append("<body>");
    outBuffer.append("<h1>"+_title+"</h1>");

    // Show P/N if available
    {
      // Shows the part number when one is recorded, plus a link to show or hide the text inside
      // details sections.
      String pnstr = _unitCfg.getValue(_unitpnstr);
      if (pnstr != null)
      {
        String s = strReplace("Mode P/N: ","Mode",_unitstr);
        outBuffer.append("<b>"+s+pnstr+", S/N: "+_unitNo+"</b>");
        outBuffer.br();
        if (_details == true)
        {
          outBuffer.append("<a href=\"Nodetails\" ONCLICK=\"busycursor()\"");
          outBuffer.help("Click here to hide details if available");
          outBuffer.append(">Hide details</a>");
          // The toggle is a plain GET link, so values typed into the form are not sent. The note
          // warns the operator to submit first.
          outBuffer.append("  (Click OK first to save any entered data, or it will be lost)");
        }
        else
        {
          outBuffer.append("<a href=\"Details\" ONCLICK=\"busycursor()\"");
          outBuffer.help("Click here to show details if available");
          outBuffer.append(">Show details</a>");
          outBuffer.append("  (Click OK first to save any entered data, or it will be lost)");
        }
      }
      else
      {
        String s = strReplace("Mode S/N: ","Mode",_unitstr);
        outBuffer.append("<b>"+s+_unitNo+"</b>");
        outBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        outBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        outBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        if (_details == true)
        {
          outBuffer.append("<a href=\"Nodetails\" ONCLICK=\"busycursor()\"");
          outBuffer.help("Click here to hide details if available");
          outBuffer.append(">Hide details</a>");
        }
        else
        {
          outBuffer.append("<a href=\"Details\" ONCLICK=\"busycursor()\"");
          outBuffer.help("Click here to show details if available");
          outBuffer.append(">Show details</a>");
        }
      }
    }

    outBuffer.hr();
    outBuffer.append("<h3>"+step.descr+"</h3>");

    // Synopsis stuff
    String synopsis = step.getDetails();

    // Is another page of substeps needed?
    String line = step.nextLine();
    // Null means the cursor is past the last substep. The code then searches for the first step
    // not yet marked complete.
    if (line == null)
    {
      // Move on to the first step not yet completed
      String key = null;
      Step st = _firstStep;
      while (st != null)
      {
        key = st.key;
        if (_unitCfg.getBoolean(key+"_complete",false) == false) break;

        st = st.next;
        key = null;
      }
      // A null key after the loop means every step is complete, so the steps page is returned
      // instead.
      if (key == null) return(getStepsPage(hostname)); // If there is no more data...
      else
      {
        // The cursor is reset before recursing. A step with no substep lines returns the steps
        // page here, so the recursion stops.
        st.firstSubstep();
        if (st.nextLine() == null) return(getStepsPage(hostname));
        return(getSubSteps(hostname,st)); // If there is more data
      }
    }

    outBuffer.append(synopsis);
    outBuffer.append("<FORM NAME=\"substepform\" ACTION=\"SubstepUpdate\">");
    outBuffer.br();
    // Focus is set only when the very first row is an input. An info or header row first still
    // clears the flag, so no field gets focus.
    boolean firstrow = true; // Only an input on the first row gets the focus

    outBuffer.table();
    while (line != null)
    {
      StringTokenizer st = new StringTokenizer(line,",");
      if (st.countTokens() <= 0)
      {
        System.out.println("*** Invalid step: "+line);
        return(getStepsPage(hostname));
      }
      outBuffer.append("<TR>");
      String cmd = st.nextToken();

      if (cmd.equalsIgnoreCase("ask") == true)
      {
        if (st.countTokens() < 2)
        {
          System.out.println("*** Invalid ASK: "+line);
          return(getStepsPage(hostname));
        }
        String prompt = toComma(st.nextToken());
        String varname = toComma(st.nextToken());
        String inputtype;
        String lowerlimit;
        String upperlimit;
        // The value already stored for the variable is pre-filled, so revisiting a step shows
        // earlier entries.
        String current = _unitCfg.getValue(varname,""); // Get the default if configured
        String gui = "";

        httpBuffer buf = new httpBuffer("");
        if (st.countTokens() == 0)
        {
          buf.append("<INPUT TYPE=TEXT SIZE=10 NAME=\""+varname+"\" VALUE=\""+current+"\">  ");
        }
        else if ((st.countTokens() == 3) ||
                 (st.countTokens() == 4))
        {
          inputtype = st.nextToken();
          lowerlimit = st.nextToken();
          upperlimit = st.nextToken();
          if (st.hasMoreTokens() == true)
          {
            String defaultstr = st.nextToken();
            // The default from the sequence line is used only when the unit config has no value
            // for the variable.
            current = _unitCfg.getValue(varname,defaultstr);
          }

          if (inputtype.equalsIgnoreCase("S") == true)
          {
            // Equal limits give a hint such as "8 characters"; different limits give one such as
            // "2 to 12 characters".
            if (lowerlimit.equals(upperlimit))
            {
              gui = ""+lowerlimit+" characters";
            }
            else
            {
              gui = ""+lowerlimit+" to "+upperlimit+" characters";
            }
            // The field width is the upper limit plus 2; for example an upper limit of 12 gives
            // SIZE=14.
            buf.append("<INPUT TYPE=TEXT SIZE="+(Misc.atoi(upperlimit)+2)+" NAME=\""+varname+"\" VALUE=\""+current+"\" onBlur=\"chkLength(this, "+lowerlimit+", "+upperlimit+")\">  ");
          }
          else if (inputtype.equalsIgnoreCase("I") == true)
          {
            gui = "Range "+lowerlimit+" to "+upperlimit;
            // The limits are converted by Misc.atoi before being written into the chkInteger call,
            // so the browser receives numbers.
            buf.append("<INPUT TYPE=TEXT SIZE=10 NAME=\""+varname+"\" VALUE=\""+current+"\" onBlur=\"chkInteger(this, "+Misc.atoi(lowerlimit)+", "+Misc.atoi(upperlimit)+")\">  ");
          }
          else if (inputtype.equalsIgnoreCase("F") == true)
          {
            gui = "Range "+lowerlimit+" to "+upperlimit;
            buf.append("<INPUT TYPE=TEXT SIZE=12 NAME=\""+varname+"\" VALUE=\""+current+"\" onBlur=\"chkFloat(this, "+Misc.atof(lowerlimit)+", "+Misc.atof(upperlimit)+")\">  ");
          }
          else
          {
            System.out.println("*** Invalid ASK: "+line);
            return(getStepsPage(hostname));
          }
        }
        else
        {
          System.out.println("*** Invalid ASK: "+line);
          return(getStepsPage(hostname));
        }

        outBuffer.append("<TD>");
        outBuffer.append(prompt);
        outBuffer.append("</TD>");
        outBuffer.append("<TD>");
        outBuffer.append(gui);
        outBuffer.append("</TD>");
        outBuffer.append("<TD>");
        outBuffer.append(buf.toString());
        outBuffer.append("</TD>");
        if (firstrow == true)
        {
          // Swaps the literal "<body>" tag appended above for one with an OnLoad handler that
          // focuses this input by name in substepform.
          outBuffer.replace("<body>","<body  OnLoad=\"document.substepform."+varname+".focus();\">");
        }
      }
      else if (cmd.equalsIgnoreCase("yn") == true)
      {
        if (st.countTokens() < 2)
        {
          System.out.println("*** Invalid YN: "+line);
          return(getStepsPage(hostname));
        }
        String prompt = toComma(st.nextToken());
        String varname = toComma(st.nextToken());
        String current = _unitCfg.getValue(varname,"--"); // Get the default if configured

        httpBuffer buf = new httpBuffer("");

        // Start list to select from
        buf.append("<SELECT NAME=\""+varname+"\">");

        // Add a default "no choice"
        buf.append(makeOptionString("--",current));

        if (st.countTokens() == 0)
        {
          buf.append(makeOptionString("Yes",current));
          buf.append(makeOptionString("No",current));
        }
        else
        {
          while (st.hasMoreTokens() == true)
          {
            buf.append(makeOptionString(st.nextToken(),current));
          }
        }

        buf.noselect();
        outBuffer.append("<TD>");
        outBuffer.append(prompt);
        outBuffer.append("</TD>");
        outBuffer.append("<TD>");
        outBuffer.append("</TD>");
        outBuffer.append("<TD>");
        outBuffer.append(buf.toString());
        outBuffer.append("</TD>");
        if (firstrow == true)
        {
          outBuffer.replace("<body>","<body  OnLoad=\"document.substepform."+varname+".focus();\">");
        }
      }
      else if (cmd.equalsIgnoreCase("info") == true)
      {
        if (st.countTokens() < 1)
        {
          System.out.println("*** Invalid INFO: "+line);
          return(getStepsPage(hostname));
        }
        String prompt = toComma(st.nextToken());

        outBuffer.append("<TD COLSPAN=3>");
        outBuffer.append(prompt);
        outBuffer.append("</TD>");
      }
      else if (cmd.equalsIgnoreCase("header") == true)
      {
        if (st.countTokens() < 1)
        {
          System.out.println("*** Invalid HEADER: "+line);
          return(getStepsPage(hostname));
        }
        String prompt = toComma(st.nextToken());

        // A header line shows its text as a full-width bar, black with white text.
        outBuffer.append("<TH COLSPAN=3 ALIGN=LEFT BGCOLOR=\"#000000\">");
        outBuffer.font("#FFFFFF");
        outBuffer.append(prompt);
        outBuffer.append("</TH>");
        outBuffer.font("#000000");
      }
      else if (cmd.equalsIgnoreCase("wait") == true)
      {
        if (st.countTokens() < 1)
        {
          System.out.println("*** Invalid WAIT: "+line);
          return(getStepsPage(hostname));
        }
        String prompt = toComma(st.nextToken());

        // A wait line appends its text followed by a colon directly inside the row, with no cell
        // around it.
        outBuffer.append(prompt+": ");
      }

      outBuffer.append("</TR>");
      // The cursor is left after the last line once the page is built. The SubstepUpdate handler
      // resets it before validating, and startatp resets it before rendering.
      step.nextSubstep();
      line = step.nextLine();
      firstrow = false;
    }
    outBuffer.append("</TABLE>");
    outBuffer.append("<BR>");
    outBuffer.append("<BR>");
    outBuffer.append("<INPUT TYPE=SUBMIT NAME=\"multistep\" VALUE=\"OK\"");
    outBuffer.append(" ONCLICK=\"busycursor()\"");
    outBuffer.append(">");
    outBuffer.noform();

    // Launch EXEs?
    if (step.exeExe(0) != null)
    {
      // Launch links are listed until exeDescr returns null. A launch line without exactly three
      // fields ends the list there. Each link puts the program name in the path after "/StepExe=".
      outBuffer.hr();

      int exenum = 0;
      while (true)
      {
        String descr = step.exeDescr(exenum);
        String exe = step.exeExe(exenum);
        if (descr == null) break;

        outBuffer.append("<a href=\"StepExe="+exe+"\" ONCLICK=\"busycursor()\""); // Filename in GET. Just call it "xxx.exe", not the whole path...
        outBuffer.help("Click here to run "+exe.toUpperCase());
        outBuffer.append(">"+descr+"</a>");
        outBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        exenum++;
      }
    }
    outBuffer.p();

    // Go to the steps list
    outBuffer.append("<a href=\"ListSteps\" ONCLICK=\"busycursor()\"");
    outBuffer.help("Click here to return to the list of steps for this ATP");
    outBuffer.append(">List of Steps</a>");
    outBuffer.hr();

    outBuffer.append("<h5>"+_subtitle+", S/W "+_ver+"</h5>");

    _hits++;
    outBuffer.append("</body>");
    outBuffer.append("</html>");

    return(outBuffer.toString());
  }


  /**
   * Sends a 200 header with no-cache, a Last-Modified one minute in the past, and a length taken
   * from the same default-charset encoding used to write the body, so the length matches the bytes
   * sent. Write failures are ignored.
   */
  private void txHTMLPage(DataConnection dcon, String xhtml)
  {
    // Create a date string
    DateFormat d = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    d.setTimeZone(TimeZone.getTimeZone("GMT"));

    String lastmod = d.format(new Date(System.currentTimeMillis()-60000)); // one minute ago
    String date = d.format(new Date());
    String length = String.valueOf(xhtml.getBytes().length);
    String str = "HTTP/1.1 200 OK\r\n"+
                 "Server: Acme ATPServer\r\n"+
                 "Allow: GET\r\n"+
                 "Date: "+date+"\r\n"+
                 "Cache-Control: no-cache\r\n"+
                 "Last-Modified: "+lastmod+"\r\n"+
                 "Content-Length: "+length+"\r\n"+
                 "Content-Type: text/html\r\n\r\n";

    try
    {
      String s = xhtml;
      dcon.getOutputStream().write(str.getBytes());
      dcon.getOutputStream().write(s.getBytes());

      dcon.getOutputStream().flush();
    }
    catch (IOException exc)
    {
    }
  }


  /**
   * Turns %2C back into commas after readATPSequence escaped them.
   */
  String toComma(String s)
  {
    return(strReplace(s,"%2C",","));
  }


  /**
   * Replaces every non-overlapping occurrence from left to right. The search resumes after the
   * inserted text, so text that contains repl is not matched again. For example, "a,a" with "a"
   * replaced by "aa" gives "aa,aa".
   */
  String strReplace(String text, String repl, String with)
  {
    int start = 0;
    int replLength = repl.length();

    while (start >= 0)
    {
      start = text.indexOf(repl, start);
      if (start >= 0)
      {
        text = text.substring(0, start) + with + text.substring(start + replLength);
        start += with.length(); // Continue after the replacement so it is not matched again
      }
    }
    return(text);
  }


  /**
   * Formats a time as "yyyy/MM/dd HH:mm:ss" in GMT and appends " GMT".
   */
  protected String formatTimeString(long millis)
  {
    DateFormat d = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    d.setTimeZone(TimeZone.getTimeZone("GMT"));
    return(d.format(new Date(millis))+" GMT");
  }


  /**
   * Blocks until a client connects. On any failure it disconnects the partial connection, reports
   * the error, waits one second and tries again.
   */
  private DataConnection waitForConnection(int t)
  {
    DataConnection con = null;
    while (true)
    {
      try
      {
        con = new SimpleSocket(_serverSocket);
        con.connect();
        return(con);
      }
      catch (Exception e)
      {
        if (con != null)
        {
          con.disconnect();
          con = null;
        }
        UserMsg.error("ATPServer WFC "+e.getMessage());
        Misc.sleep(1000);
      }
    }
  }


  /**
   * One thread per accepted connection. It reads the request, then handles it entirely while
   * holding the server's lock, so page building and state changes from overlapping workers do not
   * interleave. The connection is closed in finally.
   */
  private static class TxWorker extends Thread
  {
    private DataConnection _dataCon;
    private long _theTimeNow;
    private String _hostname;
    private final ATPServer server;

  	public TxWorker(ATPServer server, String nm, DataConnection con)
    {
  		super(nm);
      this.server = server;
      _dataCon = null;
      _theTimeNow = 0;
    	_dataCon = con;
  	}

    /**
     * Stores the host name and accept time before starting the thread, so run sees them.
     */
    public void start(String hostname, long tnow)
    {
      _hostname = hostname;
      _theTimeNow = tnow;
      super.start();
    }

  	public void run()
    {
      // The buffer holds up to 800000 bytes, but the first read takes at most 16384 bytes.
      byte[] inBuffer = new byte[800000];
      int rdLen, len;

    	try
      {
        // Read an HTML request from a browser
        rdLen = _dataCon.getInputStream().read(inBuffer,0,16384);
        // Nothing read, whether 0 or -1, returns at once. The finally block still disconnects.
        if (rdLen > 0)
        {
        	String requestStr = new String(inBuffer,0,rdLen);

          if (requestStr == null) return;

          // See how much we need to read
          len  = requestStr.indexOf("Content-Length:");

          // For a request starting "POS" that has a Content-Length header, reading continues until
          // header end + 4 + the declared length. For example, headers ending at index 300 with
          // length 50 give a total of 354.
          if (requestStr.indexOf("POS") == 0 &&
              len > 0)
          {
            int totallen = requestStr.indexOf("\r\n\r\n");
            len = Misc.atoi(requestStr.substring(len+15));

            totallen += 4 + len;

            while (rdLen < totallen)
            {
              if (_dataCon.getInputStream().available() <= 0) // Don't block on read
              {
                boolean moredata = false;
                int timeout = 15000;
                // Polls available() every 20 ms for up to 15 seconds, so a stalled client cannot
                // hold the worker forever. On timeout the request is handled with what was read.
                while (timeout > 0)
                {
                  if (_dataCon.getInputStream().available() > 0)
                  {
                    moredata = true;
                    break;
                  }

                  Misc.sleep(20);
                  timeout -= 20;
                }
                if (moredata == false)
                {
                  break;
                }
              }

              // Reads at most 128 bytes at a time into the buffer after what is already there.
              rdLen += _dataCon.getInputStream().read(inBuffer,rdLen,128);

              // Check if more to read
              if (rdLen >= totallen) break;

              Thread.yield();
            }
          }
        }
    else return;

        // Everything from here on runs under the server's lock, including GUI prompts and report
        // generation.
        synchronized (server)
        {
        if (rdLen > 0)
        {
          // See if this is a GET request
          String filename = null;
          byte[] outBuffer = null;
          // The method is judged by its first three bytes: "POS" stands for POST and "HEA" for
          // HEAD. HEAD gets the same full response as GET.
          String getstr = new String(inBuffer,0,3);
          String str = new String(inBuffer,0,rdLen);

    String xhtml = null;

          StringTokenizer reqtok = new StringTokenizer(str);
          if (getstr.equalsIgnoreCase("GET") == true ||
              getstr.equalsIgnoreCase("POS") == true ||
              getstr.equalsIgnoreCase("HEA") == true)
          {
            // The first token is the method and the second is the request target.
            filename = reqtok.nextToken();

            if (reqtok.hasMoreTokens() == true)
            {
              filename = reqtok.nextToken();

              // Determine if it is a "local content" file
              boolean localcontent = false;
              // Extensions are found as substrings anywhere in the target, so "/a.html?x" also
              // counts as local content.
              if (filename.indexOf(".pdf") >= 0) localcontent = true;
              if (filename.indexOf(".html") >= 0) localcontent = true;
              if (filename.indexOf(".jpg") >= 0) localcontent = true;
              if (filename.indexOf(".JPG") >= 0) localcontent = true;
              if (filename.indexOf(".png") >= 0) localcontent = true;
              if (filename.indexOf(".PNG") >= 0) localcontent = true;
              if (filename.indexOf(".gif") >= 0) localcontent = true;
              if (filename.indexOf(".GIF") >= 0) localcontent = true;

              if (filename.indexOf(server._localHost) >= 0 ||
                  localcontent == true)
              {
                // Find the last backslash or forward slash
                int i = filename.lastIndexOf(92); // Backslash
                if (i < 0) i = filename.lastIndexOf(47); // Forward slash

                if (i >= 0)
                {
                  String filepath = null;
                  if (localcontent == true)
                  {
                    // For local content, everything after the first character is kept, so
                    // subdirectories survive: "/img/a.png" becomes "img/a.png". For other paths
                    // only the part after the last slash is used.
                    i = 0;
                    filepath = filename.substring(i+1);

                    filepath.replace('/',File.separatorChar);
                    filepath.replace('\\',File.separatorChar);
                  }
                  else
                  {
                    filepath = filename.substring(i+1);
                  }

                  // The path is joined to _htmlDir by string concatenation, so _htmlDir must end
                  // with a separator. The canonical-path test refuses anything that resolves
                  // outside that directory, such as "/../x.cfg"; such requests fall through to
                  // page dispatch.
                  File file = new File(server._htmlDir+filepath);
                  if (file != null &&
                      file.exists() == true &&
                      file.getCanonicalPath().startsWith(new File(server._htmlDir).getCanonicalPath()+File.separator) &&
                      server.securityCheckOK(filename.substring(i+1)) == true)
                  {
                    // Check if the file has changed
                    int ifmodstart = -1;
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    // Check the "If-Modified-Since:" element
                    ifmodstart = str.indexOf("If-Modified-Since:");
                    // If the If-Modified-Since value starts with the file's time formatted exactly
                    // as txHTMLBytes sends it, a 304 goes out. A date in any other form never
                    // matches, and the file is sent again.
                    if (ifmodstart >= 0)
                    {
                      String timestr = str.substring(ifmodstart+18).trim();

                      // Strictly speaking we should compare the larger date time,but we should be OK
                      // as long as we give the dates we sent to the client
                      if (timestr.indexOf(sdf.format(new Date(file.lastModified()))) == 0)
                      {
                        server.txHTMLNotModified(_dataCon);
                        return;
                      }
                    }

                    // Create the buffer to hold the file
                    outBuffer = new byte[(int)file.length()];

                    // The file is copied byte by byte into an array sized from the file's length.
                    int ch, k;
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    k = 0; ch = 0;
                    while((ch = bis.read()) != -1)
                    {
                      outBuffer[k++] = (byte)ch;
                    }
                    bis.close();

                    // The content type comes from substrings of the path. Later checks override
                    // earlier ones, so "a.png.html" gets text/html. An extension not listed leaves
                    // it null.
                    String contentType = null;
                    if (filepath.indexOf(".png") > 0) contentType = "image/png";
                    if (filepath.indexOf(".gif") > 0) contentType = "image/gif";
                    if (filepath.indexOf(".jpg") > 0) contentType = "image/jpg";
                    if (filepath.indexOf(".bmp") > 0) contentType = "image/bmp";
                    if (filepath.indexOf(".txt") > 0) contentType = "text/plain";
                    if (filepath.indexOf(".cfg") > 0) contentType = "text/plain";
                    if (filepath.indexOf(".pdf") > 0) contentType = "application/pdf";
                    if (filepath.indexOf(".html") > 0) contentType = "text/html";
                    if (filepath.indexOf(".PNG") > 0) contentType = "image/png";
                    if (filepath.indexOf(".GIF") > 0) contentType = "image/gif";
                    if (filepath.indexOf(".JPG") > 0) contentType = "image/jpg";
                    server.txHTMLBytes(_dataCon,outBuffer,file.lastModified(),contentType);
                    return;
                  }
                }
              }
            }

            // Dispatch looks only at the first 64 bytes of the request. Routes are tested in order
            // by substring, so the first match wins.
            str = new String(inBuffer,0,64); // Copy the first bit for analysis

            // The OK button on the message page submits okform to the current path with "home=OK",
            // and that request lands here.
            if (str.indexOf("?home") != -1)
            {
              xhtml = server.getHomePageRedirect("Exit to home page","/",0);
            }
            else if (str.indexOf("/UnitUpdate") != -1)
            {
              // The serial is cleared first, so a request without the field leaves it null.
              server._unitNo = null;

              // Get the unit number
              StringTokenizer parts = new StringTokenizer(filename.substring(12),"&");
              // Parsing starts at index 12 to skip "/UnitUpdate?". Fields are handled only when
              // the submit button's value is present.
              if (filename.indexOf("UnitEntry=OK") != -1)
              {
                boolean nosave = false;

                while (parts.hasMoreTokens() == true)
                {
                  String s = parts.nextToken();
                  // Returning delimiters makes "=" its own token, so at least three tokens means
                  // name, "=" and value. Extra tokens are joined back on. "unitno=123" gives
                  // "unitno", "=", "123"; "unitno=" gives two tokens and is skipped.
                  StringTokenizer varval = new StringTokenizer(s,"=",true);
                  if (varval.countTokens() >= 3)
                  {
                    String varname = varval.nextToken();
                    varval.nextToken(); // Discard "="

                    String value = varval.nextToken();
                    while (varval.hasMoreTokens() == true)
                    {
                      value += varval.nextToken();
                    }

                    if (varname.equalsIgnoreCase("unitno") == true)
                    {
                      server._unitNo = value;
                    }
                  }
                }

                // A serial containing a path separator is rejected because it becomes part of the
                // config file name.
                if (server._unitNo != null && (server._unitNo.indexOf('/') >= 0 || server._unitNo.indexOf('\\') >= 0)) server._unitNo = null;

                // Create the Unit config file name
                server._unitCfgName = server._dataDir+server._unit+"_"+server._unitNo+".cfg";
                // The file name is the data directory, unit, "_" and serial plus ".cfg". For
                // example, unit "U" and serial "123" give "U_123.cfg"; a null serial gives
                // "U_null.cfg".
                server._unitCfg = new ConfigFile(server._unitCfgName);

                // Try to read the product cfg file
                String productinfo = server._htmlDir+"productinfo.cfg";
                server._productCfg = new ConfigFile(productinfo);
                // Read errors are ignored, so a missing product file starts empty and licence
                // counts begin from there.
                try { server._productCfg.read(); } catch (IOException exc) {}

                // Read the data if there
                try { server._unitCfg.read(); }
                catch (IOException exc)
                {
                  // Create a new file and set the unit sn if not provided
                  if (GUI.getYesNo("Do you want to create this entry?","Not found") == true)
                  {
                    // A failed read of the unit file means the unit is new. The operator confirms
                    // on the server's GUI, not in the browser, and the request waits under the
                    // lock until the dialog is answered.
                    server._unitCfg.setValue(server._unitsnstr,server._unitNo);

                    // If there is a license, count this unit against it
                    if (server._license != null)
                    {
                      // The licence counter is incremented in the product config and read back.
                      // The maximum defaults to "NA". Both are copied into the new unit's config.
                      server._productCfg.incIntParam(server._license+"_count",1);
                      server._license_count = server._productCfg.getInt(server._license+"_count",1);
                      server._license_max = server._productCfg.getValue(server._license+"_max","NA");
                      server._unitCfg.setValue(server._license+"_count",""+server._license_count);
                      server._unitCfg.setValue(server._license+"_max",server._license_max);
                    }
                  }
                  else
                  {
                    nosave = true;
                    xhtml = server.getHomePageRedirect("Unit selection cancelled","/",5);
                  }
                }
                // Moves on to the user ID page unless the operator cancelled creating the entry.
                if (nosave == false)
                {
                  // Get the user name next
                  xhtml = server.getUserName(_hostname);
                }
              }
              else xhtml = server.getHomePageRedirect("Use the OK button to confirm entries","/",5);
            }
            else if (str.indexOf("/UserUpdate") != -1)
            {
              // Get the user name
              StringTokenizer parts = new StringTokenizer(filename.substring(12),"&");
              // Index 12 skips "/UserUpdate?". The first non-empty userid field sets the user and
              // builds the steps page.
              if (filename.indexOf("UserEntry=OK") != -1)
              {
                while (parts.hasMoreTokens() == true)
                {
                  String s = parts.nextToken();
                  StringTokenizer varval = new StringTokenizer(s,"=",true);
                  if (varval.countTokens() >= 3)
                  {
                    String varname = varval.nextToken();
                    varval.nextToken(); // Discard "="

                    String value = varval.nextToken();
                    while (varval.hasMoreTokens() == true)
                    {
                      value += varval.nextToken();
                    }

                    if (varname.equalsIgnoreCase("userid") == true && value.length() > 0)
                    {
                      server._userID = value;

                      // Get the Steps page
                      xhtml = server.getStepsPage(_hostname);
                    }
                  }
                }
              }
              // A missing or empty user ID shows the same form again.
              if (xhtml == null) xhtml = server.getUserName(_hostname); // Stay on this page
            }
            else if (str.indexOf("/ListSteps") != -1)
            {
              xhtml = server.getStepsPage(_hostname);
            }
            else if (str.indexOf("/StepsUpdate") != -1)
            {
              // Get the Steps and go back to the Steps page
              StringTokenizer parts = new StringTokenizer(filename.substring(13),"&");
              // Index 13 skips "/StepsUpdate?". Submitted boxes carry "on". Each step whose key is
              // not among the submitted names, compared ignoring case, is marked incomplete;
              // submitted ones are left as they are.
              if (filename.indexOf("StepEntry=Save") != -1)
              {
                // Assemble a list of cleared steps
                Vector checked = new Vector();
                while (parts.hasMoreTokens() == true)
                {
                  String s = parts.nextToken();
                  StringTokenizer varval = new StringTokenizer(s,"=",true);
                  if (varval.countTokens() >= 3)
                  {
                    String varname = varval.nextToken();
                    varval.nextToken(); // Discard "="

                    String value = varval.nextToken();
                    if (value.equalsIgnoreCase("on") == true)
                    {
                      checked.add(varname);
                    }
                  }
                }
                Step st = server._firstStep;
                while (st != null)
                {
                  boolean wasincluded = false;
                  for (int i=0; i<checked.size(); i++)
                  {
                    String s = (String)checked.get(i);
                    if (st.key.equalsIgnoreCase(s) == true) wasincluded = true;
                  }

                  if (wasincluded == false)
                  {
                    server._unitCfg.setValue(st.key+"_complete","false");
                  }

                  st = st.next;
                }
              }
              xhtml = server.getStepsPage(_hostname);
            }
            else if (str.indexOf("/clearsteps") != -1)
            {
              // Get the Steps and go back to the Steps page
              Step st = server._firstStep;
              while (st != null)
              {
                server._unitCfg.setValue(st.key+"_complete","false");
                st = st.next;
              }

              xhtml = server.getStepsPage(_hostname);
            }
            else if (str.indexOf("/startatp") != -1)
            {
              // Find the first step not done
              String key = null;
              // Finds the first step not yet marked complete. Steps are always worked through in
              // list order.
              Step st = server._firstStep;
              while (st != null)
              {
                key = st.key;
                if (server._unitCfg.getBoolean(key+"_complete",false) == false) break;

                st = st.next;
                key = null;
              }

              if (key == null) xhtml = server.getStepsPage(_hostname); // If there is no more data...
              else
              {
                // Save the unit type etc
                {
                  // These header values are written each time the procedure starts or continues,
                  // so they reflect the latest user and date.
                  server._unitCfg.setValue(server._unittypestr,server._unit);
                  server._unitCfg.setValue("SubTitle",server._subtitle);
                  server._unitCfg.setValue("UserID",server._userID);
                  server._unitCfg.setValue("Date",new LocalCalendar().toUSAString());

                  // Record any other special variables
                  for (int i=0; i<server._vars.size(); i++)
                  {
                    String va = (String)server._vars.get(i);
                    StringTokenizer sp = new StringTokenizer(va,",");
                    // Set lines were kept only with exactly three fields, so these three nextToken
                    // calls always have a token.
                    sp.nextToken(); // Discard the "Set"

                    String varname = sp.nextToken();
                    String value = sp.nextToken();
                    server._unitCfg.setValue(varname,value);
                  }
                }

                // Resets the cursor so the page starts at the step's first substep.
                st.firstSubstep();
                xhtml = server.getSubSteps(_hostname,st); // If there is more data
              }
            }
            else if (str.indexOf("/SubstepUpdate") != -1)
            {
              // Index 15 skips "/SubstepUpdate?". Each submitted field is matched against the ask
              // and yn lines of the first incomplete step, checked by type and stored. Any failure
              // sets error, and the step then stays incomplete.
              boolean error = false;

              Step st = null;
              StringTokenizer parts = new StringTokenizer(filename.substring(15),"&");
              if (filename.indexOf("multistep=OK") >= 0)
              {
                while (parts.hasMoreTokens() == true)
                {
                  String s = parts.nextToken();
                  StringTokenizer varval = new StringTokenizer(s,"=",true);
                  // Two tokens are enough here, so a blank entry such as "name=" is still checked
                  // with empty data.
                  if (varval.countTokens() >= 2)
                  {
                    String varname = varval.nextToken();
                    varval.nextToken(); // Discard "="

                    String data = "";
                    while (varval.hasMoreTokens() == true)
                    {
                      data += varval.nextToken();
                    }

                    // Decodes the query value as ISO-8859-1, turning "+" into a space and %XX
                    // escapes back into characters.
                    data = URLDecoder.decode(data,"ISO-8859-1");

                    // The submit button itself carries no data
                    if (varname.equalsIgnoreCase("multistep") == true) continue;

                    // Find a step to submit
                    String key = null;
                    // The same first incomplete step is found for every field, because nothing is
                    // marked complete until all fields are processed.
                    st = server._firstStep;
                    while (st != null)
                    {
                      key = st.key;
                      if (server._unitCfg.getBoolean(key+"_complete",false) == false) break;

                      st = st.next;
                      key = null;
                    }

                    if (st != null)
                    {
                      // The cursor is reset so every substep line of the step is scanned for the
                      // field's variable.
                      st.firstSubstep();
                      String line = st.nextLine();
                      while (line != null)
                      {
                        StringTokenizer sp = new StringTokenizer(line,",");
                        if (sp.countTokens() <= 0)
                        {
                          System.out.println("*** Invalid step: "+line);
                        }
                        else
                        {
                          String cmd = sp.nextToken();

                          if (cmd.equalsIgnoreCase("ask") == true)
                          {
                            if (sp.countTokens() < 2)
                            {
                              System.out.println("*** Invalid ASK: "+line);
                            }
                            else
                            {
                              String prompt = server.toComma(sp.nextToken());
                              String var = server.toComma(sp.nextToken());
                              if (varname.equalsIgnoreCase(var) == true)
                              {
                                if (sp.countTokens() == 3 ||
                                    sp.countTokens() == 4)
                                {
                                  String inputtype = sp.nextToken();
                                  String lowerlimit = sp.nextToken();
                                  String upperlimit = sp.nextToken();

                                  if (inputtype.equalsIgnoreCase("S") == true)
                                  {
                                    // The length limits are inclusive. With limits 2 and 12, "A"
                                    // fails and "AB" passes.
                                    if (data.length() < Misc.atoi(lowerlimit) || data.length() > Misc.atoi(upperlimit))
                                    {
                                      System.out.println("*** "+varname+": Input is improper length");
                                      error = true;
                                      break;
                                    }
                                  }
                                  else if (inputtype.equalsIgnoreCase("I") == true)
                                  {
                                    if (data.length() <= 0)
                                    {
                                      System.out.println("*** "+varname+": Input is improper length");
                                      error = true;
                                      break;
                                    }

                                    // Check if data is a valid number
                                    boolean isnumber = true;
                                    // Accepts digits and sign characters in any position. The
                                    // range check that follows uses Misc.atoi.
                                    for (int j=0; j<data.length(); j++)
                                    {
                                      char c = data.charAt(j);
                                      if ((c < '0' || c > '9') && c != '-' && c != '+')
                                      {
                                        isnumber = false;
                                        break;
                                      }
                                    }
                                    if (isnumber == false)
                                    {
                                      System.out.println("*** "+varname+": Input is not a number");
                                      error = true;
                                      break;
                                    }
                                    // The range is inclusive. With limits 0 and 10, 10 passes and
                                    // 11 fails.
                                    if (Misc.atoi(data) < Misc.atoi(lowerlimit) || Misc.atoi(data) > Misc.atoi(upperlimit))
                                    {
                                      System.out.println("*** "+varname+": Value is out of range");
                                      error = true;
                                      break;
                                    }
                                  }
                                  else if (inputtype.equalsIgnoreCase("F") == true)
                                  {
                                    if (data.length() <= 0)
                                    {
                                      System.out.println("*** "+varname+": Input is improper length");
                                      error = true;
                                      break;
                                    }

                                    // Check if data is a valid number
                                    boolean isnumber = true;
                                    for (int j=0; j<data.length(); j++)
                                    {
                                      char c = data.charAt(j);
                                      // Same character check as for integers, plus the decimal
                                      // point. The range check uses Misc.atof.
                                      if ((c < '0' || c > '9') && c != '-' && c != '+' && c != '.')
                                      {
                                        isnumber = false;
                                        break;
                                      }
                                    }
                                    if (isnumber == false)
                                    {
                                      System.out.println("*** "+varname+": Input is not a number");
                                      error = true;
                                      break;
                                    }
                                    if (Misc.atof(data) < Misc.atof(lowerlimit) || Misc.atof(data) > Misc.atof(upperlimit))
                                    {
                                      System.out.println("*** "+varname+": Value is out of range");
                                      error = true;
                                      break;
                                    }
                                  }
                                }

                                // Save the data
                                server._unitCfg.setValue(varname,data);
                                // A match stores the value and stops scanning lines. The breaks
                                // taken on errors also leave this loop, so a bad value is not
                                // saved, but later fields are still checked.
                                break;
                              }
                            }
                          }
                          else if (cmd.equalsIgnoreCase("yn") == true)
                          {
                            if (sp.countTokens() < 2)
                            {
                              System.out.println("*** Invalid YN: "+line);
                            }
                            else
                            {
                              String prompt = server.toComma(sp.nextToken());
                              String var = server.toComma(sp.nextToken());
                              if (varname.equalsIgnoreCase(var) == true)
                              {
                                boolean isfound = false;

                                // Read the options
                                Vector responses = new Vector();
                                if (sp.hasMoreTokens() == true)
                                {
                                  while (sp.hasMoreTokens() == true)
                                  {
                                    String choice = sp.nextToken();
                                    responses.add(choice);
                                  }
                                }
                                else
                                {
                                  responses.add("Yes");
                                  responses.add("No");
                                }

                                for (int m=0; m<responses.size(); m++)
                                {
                                  if (data.equalsIgnoreCase((String)responses.get(m)) == true)
                                  {
                                    isfound = true;
                                    break;
                                  }
                                }

                                // The value must equal one of the choices, ignoring case. "--" is
                                // not a choice, so leaving the list unselected counts as an error.
                                if (isfound == true) server._unitCfg.setValue(varname,data);
                                else
                                {
                                  System.out.println("*** "+varname+": Entry is not a valid choice");
                                  error = true;
                                  break;
                                }
                                break;
                              }
                            }
                          }
                        }

                        st.nextSubstep();
                        line = st.nextLine();
                      }
                    }
                    else
                    {
                      System.out.println("*** Ran off end of steps list unexpectedly");
                      // The page built here is not kept. Because st is null, the code after the
                      // loop sends the errors redirect.
                      server.getStepsPage(_hostname);
                    }
                  }
                }

                if (error == false && st != null)
                {
                  // Go to the next screen that needs input
                  server._unitCfg.setValue(st.key+"_complete","true");
                  server._unitCfg.setValue(st.key+"_doneby",server._userID);

                  xhtml = server.getHomePageRedirect("Next step","/startatp",0);
                }
                else
                {
                  // The five-second redirect returns to /startatp, which renders the same step
                  // from its first substep, with stored values pre-filled.
                  xhtml = server.getHomePageRedirect("Errors in input, check console output","/startatp",5);
                }
              }
              else if (filename.indexOf("waitstep=OK") >= 0)
              {
                // Find a step to submit
                String key = null;
                st = server._firstStep;
                while (st != null)
                {
                  key = st.key;
                  if (server._unitCfg.getBoolean(key+"_complete",false) == false) break;

                  st = st.next;
                  key = null;
                }

                if (st != null)
                {
                  // Advances the first incomplete step's cursor by one substep and renders from
                  // there.
                  st.nextSubstep();
                  xhtml = server.getSubSteps(_hostname,st); // If there is more data
                }
                else
                {
                  System.out.println("*** Ran off end of steps list unexpectedly");
                  xhtml = server.getStepsPage(_hostname); // If there is no more data...
                }
              }

              if (xhtml == null)
              {
                // Reached when the form carried neither OK marker. The operator is sent back to
                // /startatp after five seconds.
                if (error == false) xhtml = server.getHomePageRedirect("Use the OK button to confirm entries","/startatp",5);
              }
            }
            else if (str.indexOf("/StepExe") != -1)
            {
              // Index 9 skips "/StepExe=", so "/StepExe=tool.exe" gives "tool.exe". The program
              // path is the exe directory followed by that name.
              String filename2 = filename.substring(9);

              if (server.isLaunchEntry(filename2) == true)
              {
                try
                {
                  String[] cmd = new String[1];
                  cmd[0] = server._exeDir+filename2;
                  SystemCall.run(cmd,false);
                }
                catch (Exception exc)
                {
                  // Can't run - error
                  GUI.error(Language.translate("Can't launch ")+" ("+filename2+"): "+exc);
                }
              }
              else
              {
                System.out.println("*** Not a launch entry: "+filename2);
              }

              // Find the step
              String key = null;
              // The cursor is not reset here. If it is past the last line, getSubSteps itself
              // finds the first incomplete step and resets it.
              Step st = server._firstStep;
              while (st != null)
              {
                key = st.key;
                if (server._unitCfg.getBoolean(key+"_complete",false) == false) break;

                st = st.next;
                key = null;
              }

              if (st != null)
              {
                xhtml = server.getSubSteps(_hostname,st); // If there is more data
              }
              else
              {
                System.out.println("*** Unable to find where I was before EXE");
                xhtml = server.getStepsPage(_hostname); // If there is no more data...
              }
            }
            else if (str.indexOf("/Details") != -1)
            {
              // Turning details on re-renders the current step, so getDetails now includes the
              // text inside details sections.
              server._details = true;

              // Find the step
              String key = null;
              Step st = server._firstStep;
              while (st != null)
              {
                key = st.key;
                if (server._unitCfg.getBoolean(key+"_complete",false) == false) break;

                st = st.next;
                key = null;
              }

              if (st != null)
              {
                xhtml = server.getSubSteps(_hostname,st); // If there is more data
              }
              else
              {
                System.out.println("*** Unable to find where I was before EXE");
                xhtml = server.getStepsPage(_hostname); // If there is no more data...
              }
            }
            else if (str.indexOf("/Nodetails") != -1)
            {
              server._details = false;

              // Find the step
              String key = null;
              Step st = server._firstStep;
              while (st != null)
              {
                key = st.key;
                if (server._unitCfg.getBoolean(key+"_complete",false) == false) break;

                st = st.next;
                key = null;
              }

              if (st != null)
              {
                xhtml = server.getSubSteps(_hostname,st); // If there is more data
              }
              else
              {
                System.out.println("*** Unable to find where I was before EXE");
                xhtml = server.getStepsPage(_hostname); // If there is no more data...
              }
            }
            else if (str.indexOf("/genreport") != -1)
            {
              // Fills the template from the unit config and writes it to the report directory as
              // unit_serial.html, with every "+" turned into a space. An IOException here reaches
              // run's handler, so no page is sent and the connection closes.
              FileOutputStream out = null;
              String filename2 = server._reportDir+server._unit+"_"+server._unitNo+".html";

              try
              {
                out = new FileOutputStream(filename2);
                HTMLTemplateMgr.setTemplateDir(server._htmlDir);
                out.write(HTMLTemplateMgr.getHTML(server._template,server._unitCfg).replace('+',' ').getBytes());
              }
              finally
              {
                if (out != null) out.close();
              }

              // Open the report
              File f = new File(filename2);
              // When the report file exists, it is opened on the server by passing its path to an
              // external viewer command. A launch failure is only printed.
              if (f != null &&
                  f.exists() == true)
              {
                String cmdstr = "explorer "+filename2;

                try
                {
                  String[] cmd = new String[2];
                  cmd[0] = "explorer";
                  cmd[1] = filename2;
                  SystemCall.run(cmd,false);
                }
                catch (Exception exc)
                {
                  // Can't run - error
                  System.out.println("Can't run TC sheet: "+exc.toString());
                }
              }

              xhtml = server.getStepsPage(_hostname);
            }
            else if (str.indexOf("/genstats") != -1)
            {
              // Find all possible column names
              Vector columnnames = new Vector();
              // The first pass collects the union of tag names with non-null values across the
              // unit's .cfg files in the data directory. Duplicates are ignored regardless of
              // case, and the first-seen order sets the CSV column order.
              File[] flist = new File(server._dataDir).listFiles();
              if (flist != null)
              {
                for (int i=0; i<flist.length; i++)
                {
                  String path = flist[i].getAbsolutePath();
                  String file = flist[i].getName();
                  // The file must end in .cfg in any case and start with the unit name.
                  if (path.toUpperCase().indexOf(".CFG") == path.length()-4)
                  {
                    if (file.startsWith(server._unit) == true)
                    {
                      ConfigFile cfg = new ConfigFile(path);
                      cfg.read();
                      Enumeration en = cfg.getTags();
                      while (en.hasMoreElements())
                      {
                        String tag = (String)en.nextElement();
                        if (cfg.getValue(tag) != null)
                        {
                          boolean exists = false;
                          for (int k=0; k<columnnames.size(); k++)
                          {
                            String colname = (String)columnnames.get(k);
                            if (colname.equalsIgnoreCase(tag) == true)
                            {
                              exists = true;
                              break;
                            }
                          }
                          if (exists == false) columnnames.add(tag);
                        }
                      }
                    }
                  }
                }
              }

              // Create the CSV heading
              BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(new FileOutputStream(server._dataDir+server._unit+".csv"));
              String outstr = "";
              for (int k=0; k<columnnames.size(); k++)
              {
                if (k != 0) outstr += ",";
                String colname = (String)columnnames.get(k);
                outstr += colname;
              }
              bufferedoutputstream.write(outstr.getBytes());
              bufferedoutputstream.write("\r\n".getBytes());

              // Read and save all the data found
              if (flist != null)
              {
                for (int i=0; i<flist.length; i++)
                {
                  String path = flist[i].getAbsolutePath();
                  String file = flist[i].getName();
                  if (path.toUpperCase().indexOf(".CFG") == path.length()-4)
                  {
                    if (file.startsWith(server._unit) == true)
                    {
                      ConfigFile cfg = new ConfigFile(path);
                      // The second pass writes one row per matching file. A column missing from a
                      // file gets "NA", so every row has as many fields as the header.
                      cfg.read();
                      Enumeration en = cfg.getTags();
                      String line = "";
                      for (int k=0; k<columnnames.size(); k++)
                      {
                        String colname = (String)columnnames.get(k);
                        String val = cfg.getValue(colname,"NA");

                        // Write line to CSV file
                        if (line.length() != 0) line += ",";
                        line += val;
                      }
                      bufferedoutputstream.write(line.getBytes());
                      bufferedoutputstream.write("\r\n".getBytes());
                    }
                  }
                }
              }
              bufferedoutputstream.close();

              xhtml = server.getStepsPage(_hostname);
            }
            else xhtml = server.getHomePage(_hostname); // Go back to start
          }
          else
          {
            System.err.println("ATPServer Unknown HTTP request: " + getstr);
          }

          // A page is sent only when one was built. File and 304 responses return earlier, and an
          // unknown method gets nothing.
          if (xhtml != null) server.txHTMLPage(_dataCon, xhtml);
        }
        }
      }
      catch (IOException excio)
      {
        // Ignore exceptions caused by client disconnecting
      }
      finally
      {
        // Always closes the connection, including after the early returns for file, 304 and empty
        // reads.
        _dataCon.disconnect();
      }
	  }
  }


  /**
   * One test step. It links itself into the server's list when built and holds its substep lines,
   * its launch lines and a cursor. It is an inner class because its constructor and getDetails use
   * the server's _firstStep, _htmlDir and _details.
   */
  private class Step
  {
    Step next;
    String key;
    String descr;
    Vector lines;
    Vector exes;
    /**
     * Count of non-details substep lines already consumed. nextLine returns the line at this
     * position.
     */
    int lSeq;

    /**
     * Walks to the tail and appends, so steps keep file order. The first step becomes the head.
     */
    Step(String k, String s)
    {
      // Add to the list
      Step st = _firstStep;
      while (st != null)
      {
        if (st.next == null)
        {
          st.next = this;
          break;
        }

        st = st.next;
      }
      if (_firstStep == null) _firstStep = this;

      key = k;
      descr = s;
      lines = new Vector();
      exes = new Vector();
      lSeq = 0;
      next = null;
    }

    void addLine(String s)
    {
      lines.add(s);
    }

    void addExe(String s)
    {
      exes.add(s);
    }

    /**
     * Moves the cursor back to the first substep; used before rendering or validating a step from
     * the start.
     */
    void firstSubstep()
    {
      lSeq = 0;
    }

    void nextSubstep()
    {
      lSeq++;
    }

    /**
     * Returns HTML read from the files named on "details" lines; a later details line replaces
     * earlier text. The scan stops once it reaches the cursor among the other lines, so with
     * [details, ask] the file is read at cursor 0, but with [ask, details] it is not.
     */
    String getDetails()
    {
      String str = "No details specified";

      int lineword = 0;
      for (int i=0; i<lines.size(); i++)
      {
        String line = (String)lines.get(i);
        StringTokenizer st = new StringTokenizer(line,",");
        if (st.countTokens() < 2)
        {
          str = "Invalid step details: "+line;
          break;
        }

        String word = st.nextToken();
        if (word.equalsIgnoreCase("details") == true)
        {
          {
            // Takes the text after the 8-character "details," prefix as the file name.
            String sid = line.substring(8);
            String sid2 = sid.toLowerCase();

            // File is html file?
            if (sid2.endsWith(".html") == false &&
                  sid2.endsWith(".htm") == false)
            {
              // Appends ".html" when the name ends in neither .html nor .htm, so "intro" becomes
              // "intro.html".
              sid += ".html"; // Try appending .html to it
            }
            String syncfilename = FileUtil.fixPath(_htmlDir+sid);
            try
            {
              str = "";
              BufferedReader br = new BufferedReader(new FileReader(syncfilename));
              String linehtml;
              boolean inDetails = false;
              while (br != null)
              {
                linehtml = br.readLine();
                if (linehtml == null) break;

                // Blank lines are skipped, and the kept lines are joined with no line breaks.
                if (linehtml.length() == 0) continue;

                String lowerhtml = linehtml.toLowerCase();

                // The tag lines themselves are never included. With _details false the lines
                // between the tags are dropped; with it true they are kept.
                if (lowerhtml.startsWith("<details>") == true)
                {
                  inDetails = true;
                  continue;
                }
                if (lowerhtml.startsWith("</details>") == true)
                {
                  inDetails = false;
                  continue;
                }

                if (_details == true)
                {
                  str += linehtml;
                }
                else
                {
                  if (inDetails == false) str += linehtml;
                }
              }
              br.close();

            }
            catch (IOException ie)
            {
              // A read failure is printed. The text keeps whatever was read, which is empty if the
              // file could not be opened.
              System.out.println("Details: "+ie.toString());
            }
          }
          continue;
        }

        if (lineword >= lSeq) break;

        lineword++;
      }

      return(str);
    }

    /**
     * Returns the non-details line at the cursor position, or null once the cursor is past the
     * end. With [details,x; ask,a,b; info,c] and cursor 1, it returns the info line. A line with
     * fewer than two fields also returns null, which ends the page.
     */
    String nextLine()
    {
      String str = null;

      int lineword = 0;
      for (int i=0; i<lines.size(); i++)
      {
        String line = (String)lines.get(i);
        StringTokenizer st = new StringTokenizer(line,",");
        if (st.countTokens() < 2)
        {
          System.out.println("Invalid step details: "+line);
          str = null;
          break;
        }

        if (st.nextToken().equalsIgnoreCase("details") == true)
        {
          continue;
        }

        if (lineword >= lSeq)
        {
          str = line;
          break;
        }
        lineword++;
      }

      return(str);
    }

    String exeDescr(int i)
    {
      // Returns the second field of the i-th launch line, or null when i is past the end or the
      // line does not have exactly three fields.
      if (i >= exes.size()) return(null);

      String line = (String)exes.get(i);
      StringTokenizer st = new StringTokenizer(line,",");
      if (st.countTokens() != 3) return(null);

      st.nextToken();
      return(st.nextToken());
    }

    String exeExe(int i)
    {
      // Returns the third field, the program name, with the same null cases as exeDescr.
      // isLaunchEntry compares against this value.
      if (i >= exes.size()) return(null);

      String line = (String)exes.get(i);
      StringTokenizer st = new StringTokenizer(line,",");
      if (st.countTokens() != 3) return(null);

      st.nextToken();
      st.nextToken();
      return(st.nextToken());
    }

  }


  public static void main(String[] argv)
  {
    // All work happens in the constructor, which returns only when startup fails.
    ATPServer at = new ATPServer(argv);
  }

}
