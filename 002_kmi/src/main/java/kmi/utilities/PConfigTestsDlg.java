package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

/**
 * Progress dialog for the bench tests. It has one button per test defined in the config file, plus
 * a last button used as a status line. Building it creates the buttons and starts the test thread
 * at once.
 */
class PConfigTestsDlg extends JDialog {

   // UI
   JPanel panel1  = new JPanel();
   JPanel panel2  = new JPanel();
   JPanel insetsPanel1 = new JPanel();
   JPanel insetsPanel2 = new JPanel();
   /**
    * testButtons, buttonLabels and buttonsEnabled are parallel arrays: one slot per test, plus the
    * status slot at the end.
    */
   JButton[] testButtons = null;
   String[] buttonLabels = null;
   boolean[] buttonsEnabled = null;
   JButton closeButton    = new JButton();
   JButton abortButton    = new JButton();
   BorderLayout borderLayout1 = new BorderLayout();
   BorderLayout borderLayout2 = new BorderLayout();
   FlowLayout flowLayout1 = new FlowLayout();
   FlowLayout flowLayout2 = new FlowLayout();
   GridLayout gridLayout1 = new GridLayout();


   JFrame _parent = null;
   String _testCfg = null;
   String _report = null;
   PebbleTestThread _tThread = null;

   Vector testErrors = null;

  volatile boolean aborted = false;

  public PConfigTestsDlg( JFrame parent, String testCfg, String report) {

    super( parent);

    _parent = parent;
    _testCfg = testCfg;
    _report = report;

    // Enables window events so processWindowEvent sees WINDOW_CLOSING without a listener being
    // registered.
    enableEvents( AWTEvent.WINDOW_EVENT_MASK);
    boolean initOk = true;
    try {
      jbInit();
    }
    catch ( Exception e) {
      e.printStackTrace();
      initOk = false;
    }

    pack();

    // Start the test...
    if ( initOk) {
       _tThread = new PebbleTestThread( this);
       // The thread starts as soon as the dialog is built, before setVisible is called.
       _tThread.start();
    } // if()

  } // PConfigTestsDlg()

  /**
   * Centers on the parent before each show.
   */
  public void setVisible( boolean vis) {
    GUI.centerComponent( this, _parent);
    super.setVisible( vis);
  } // setVisible()


  /**
   * state 0..5 picks the suffix and colors; any other value changes nothing.
   */
  void buttonColor( JButton b, String label, int state) {
     String s = label;

     switch (state) {
     case 0:   // test not enabled
         b.setLabel( s + " (Skipped)");
         b.setBackground( Color.gray);
         b.setForeground( Color.black);
         break;
     case 1:   // test enabled, waiting to be run
         b.setLabel( s + " (Waiting)");
         b.setBackground( Color.black);
         b.setForeground( Color.white);
         break;
     case 2:   // test running
         b.setLabel( s + " (Running)");
         b.setBackground( Color.yellow);
         b.setForeground( Color.black);
         break;
     case 3:   // test passed
         b.setLabel( s + " (PASS)");
         b.setBackground( Color.green);
         b.setForeground( Color.black);
         break;
     case 4:   // test failed
         b.setLabel( s + " (FAIL)");
         b.setBackground( Color.red);
         b.setForeground( Color.white);
         break;
     case 5:   // status button
         b.setLabel( s);
         b.setBackground( Color.lightGray);
         b.setForeground( Color.red);
         break;
     } // switch()
  } // buttonColor()
  

  /**
   * Writes to the status slot, the last button, which jbInit fills.
   */
  void buttonStatus( String status) {

    buttonColor( testButtons[testButtons.length -1], status, 5);
 

  } // buttonStatus()

  /**
   * replaceAll takes a regex, but "_" has no special meaning there.
   */
  String UnderscoreToWS( String s) {

    return( s.replaceAll( "_", " "));
  } // UnderscoreToWS()

  private void jbInit() throws Exception {

    setTitle( Language.translate( "Pebble Bench Test Progress"));
    setResizable( false);
    setUndecorated( true);

    // Load the configuration file
    ConfigFile cfg = new ConfigFile( _testCfg);
    cfg.read();

    // Find the number of tests in this catagory
    // These will be given as "TestN", where N is the test number
    // We will check if the test is enabled and place its label in a button
    int numTests = cfg.size();

    // Make room for 'Ready' status, which goes one more past the end...
    testButtons = new JButton[ numTests +1];
    buttonLabels = new String[ numTests +1];
    buttonsEnabled = new boolean[ numTests +1];

    int count = 0;
    Enumeration kenum = cfg.getTags();
    while (kenum.hasMoreElements()) {
       String key = (String)kenum.nextElement();

       // Expect all keys to start with "Test"
       if ( ! key.startsWith( "Test")) {
          // Invalid key!
          GUI.error( "Test Key " + key + " is invalid!");
          return;
       } // if()

       // The next chars should be a number
       String ns = key.substring( 4);
       // The number after "Test" becomes a zero-based slot, and the thread later passes that slot
       // to runPebbleTest as the case number. So "Test1..." runs case 0, "Test2..." runs case 1,
       // and so on. Numbers must run from 1 to cfg.size() with no gaps or repeats, or a slot stays
       // null or the index falls outside the arrays.
       int i = Misc.atoi( ns) - 1;

       // The rest of the key is the button label
       // Replace all underscores ("_") with spaces
       String label = key.substring( 6);
       // The label is everything from index 6 on, so exactly two characters follow "Test" before
       // it: "Test01Time_Quality" gives "Time Quality" here.
       label = UnderscoreToWS( label);
       testButtons[i] = new JButton( label);
       buttonLabels[i] = label;

       // See if test is enabled and invoke the method to color the button
       buttonsEnabled[i] = cfg.getBoolean( key, false);
       int status = 0;
       if ( buttonsEnabled[i])
          status = 1;
       buttonColor( testButtons[i], buttonLabels[i], status);
     } // while()

    // We've got one more place for the 'status' button
    testButtons[ numTests] = new JButton( "");
    buttonLabels[ numTests] = 
         "-------------------- -------------------- Ready -------------------- --------------------";
    buttonsEnabled[ numTests] = false;
    buttonColor( testButtons[ numTests], buttonLabels[ numTests], 5);


    panel1.setLayout(borderLayout1);
    panel2.setLayout(borderLayout2);
    insetsPanel1.setLayout( flowLayout1);
    // One row per test plus the status row, in a single column.
    gridLayout1.setRows( numTests +1);
    gridLayout1.setColumns( 1);
    insetsPanel2.setLayout( gridLayout1);

    insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
    closeButton.addActionListener(new PConfigTestsDlg_close_actionAdapter(this));
    closeButton.setText( Language.translate( "OK"));

    abortButton.addActionListener(new PConfigTestsDlg_abort_actionAdapter(this));
    abortButton.setText( Language.translate( "Abort"));

    getContentPane().add(panel1, null);

    // Adjust the size of the panel size according to the number of
    // tests to display. Each test displayed in one row, like a
    // table. All the buttons added here are modified by 
    // buttonStatus() during testing
    for (int i=0; i < numTests +1; i++)
       insetsPanel2.add( testButtons[i]);

    panel2.add(insetsPanel2, BorderLayout.CENTER);


    insetsPanel1.add(closeButton, null);
    insetsPanel1.add(abortButton, null);

    panel1.add(insetsPanel1, BorderLayout.SOUTH);
    panel1.add(panel2,       BorderLayout.NORTH);

  } // jbInit()

  void close_actionPerformed(ActionEvent e) {
    dispose();
  } // close_actionPerformed()


  void abort_actionPerformed( ActionEvent e) {

    // aborted stops the thread before its next test, and interrupt asks it to stop. The 2 s wait
    // gives a running step time to react before the dialog goes away.
    if ( _tThread != null) {
       // Stop the test!
       aborted = true;
       _tThread.interrupt();

       // Wait until we're _really_ stopped
       Misc.sleep( 2000);
       _tThread = null;
    } // if()

    dispose();
  } // abort_actionPerformed()


  /**
   * Non-blocking check. An I/O error reads as "no data".
   */
  static public boolean dataAvailable( SimpleSocket sock) {

     // Check if there is data available without waiting
     try {
        if ( sock.getInputStream().available() > 0)
           return( true);
     }
     catch (IOException IOE) {
        return( false);
     } // trycatch

    return( false);

  } // dataAvailable()


  /**
   * Polls for up to secs seconds in 100 ms steps; 20 gives 200 polls. Returns true as soon as any
   * byte is waiting and leaves it unread.
   */
  static public boolean waitSomething( SimpleSocket sock, int secs) {

     for (int i=0; i < secs * 10; i++) {
        if ( dataAvailable( sock))
           return( true);

        Misc.sleep( 100);
     } // for()

    return( false);
  } // waitSomething()



  /**
   * Reads bytes until ww arrives or tmo milliseconds pass with nothing received. The timeout
   * counts only empty 100 ms polls and restarts on every other byte, so a steady stream of other
   * bytes keeps it waiting. Every byte read here, ww included, is consumed.
   */
  static public boolean waitchar( SimpleSocket sock, int ww, int tmo) {

     int c;
     int left = tmo;

     while (left > 0) {
        if ( (c=getTelnetByte( sock)) >= 0) {

           // Format a timestamp...
           DateFormat fmt = new SimpleDateFormat( "HH:mm:ss");
           fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
           String ts = fmt.format( new Date());

           if ( c == ww)
              return( true);

           // Restart the timeout on any received character
           left = tmo;
        } else {

           Misc.sleep( 100);
           // Collect the sleep time...
           left -= 100;
        } // if()

     } // while()

     return( false);
  } // waitchar()


  /**
   * Discards input until the console has been silent for tmo ms, counted in 100 ms steps. There is
   * no overall limit: continuous output keeps it looping.
   */
  static public void waitIdle( SimpleSocket sock, int tmo) {

     int c;
     int left = tmo;

     while (left > 0) {
        if ( (c=getTelnetByte( sock)) >= 0) {
           // Restart the idle time on any received character
           left = tmo;
        } else {
           Misc.sleep( 100);
           // Collect the sleep time...
           left -= 100;
        } // if()

     } // while()

  } // waitIdle()


  /**
   * Reads a byte only when one is already buffered, so it does not block. Returns -1 both when
   * nothing is waiting and on an I/O error, so callers cannot tell the two apart.
   */
  static public int getTelnetByte( SimpleSocket sock) {

     int nn = 0;

     // Check if there is data to read
     try {
        if ( sock.getInputStream().available() > 0) {
           // Get the byte
           nn = sock.getInputStream().read();
           return( nn);
        } // if()
     }
     catch (IOException IOE) {
        return( -1);
     } //

     return( -1);
   } // getTelnetByte()


  /**
   * OutputStream.write(int) sends only the low 8 bits of b. Returns false on an I/O error.
   */
  static public boolean sendTelnetByte( SimpleSocket sock, int b) {

     try {
        sock.getOutputStream().write( b);
     }
     catch( IOException IOE) {
        return( false);
     } //

    return( true);
  } // sendTelnetByte()


  /**
   * getBytes() uses the platform default charset, so any non-ASCII text depends on the host. No
   * line end is added; callers send CR separately.
   */
  static public boolean sendTelnetBuf( SimpleSocket sock, String msg) {

     // Format a timestamp...
     if ( ! msg.equals( "\r")) {
        DateFormat fmt = new SimpleDateFormat( "HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String ts = fmt.format( new Date());
     } // if()

     try {
        sock.getOutputStream().write( msg.getBytes());
     }
     catch( IOException IOE) {
        return( false);
     } //

    return( true);
  } // sendTelnetBuf() 



  public static Vector testRockConsoleCommand( String ipAddr, String passwd,
                    int timeout, int resptime, String cmd) {

     StringBuffer line = new StringBuffer();
     SimpleSocket sock = null;
     Vector resp = new Vector();


     // Up to three connection attempts, 3 s apart. If all fail, the socket is left unconnected and
     // an empty Vector comes back, which callers record as a timeout.
     int attempts = 3;
     int a = 0;

     while (a < attempts) {
        sock = new SimpleSocket( ipAddr, 9900);

        // Open the connection
        try {
           sock.connect();
        } catch( Exception e) {
           Misc.sleep( 3000);
           a++;
           continue;
        } // trycatch


        // Connection established
        break;
     } // while()

     if ((sock == null) || ( ! sock.isConnected())) {
        return( resp);
     } // if()

     // Wait for the telnet process to send the 
     // initial negotiation sequence
     waitSomething( sock, 40);


     // Now we have to process the telnet negotiation
     int curCmd = 253;
     int curOption = 0;
     if ( sock.isConnected()) {
        // Each round expects IAC (255), a command byte and an option byte. The first byte that is
        // not 255 ends negotiation and is consumed here, so the password wait that follows does
        // not see it.
        while (true) {
           waitSomething( sock, 20);
           int recv = getTelnetByte( sock);
           if ( recv != 255)
              break;

           waitSomething( sock, 20);
           curCmd = getTelnetByte( sock);
           // Following DO
           if ( curCmd == 253) {
              // On DO (253) the option byte is read and answered with IAC (255) WONT (252) for
              // that same option, so every option the console asks for is refused and the link
              // stays plain text.
              waitSomething( sock, 20);
              curOption = getTelnetByte( sock);

              // Send the 'won't
              sendTelnetByte( sock, 255);
              sendTelnetByte( sock, 252);
              sendTelnetByte( sock, curOption);
           } else {
              // Any other command byte has its option byte read and dropped without a reply.
              curOption = getTelnetByte( sock);
           }  // if()
        } // while()
     } // if()


     if ( sock.isConnected()) { 

        // Wait up to 40000 msecs for the PWD request
        if ( ! waitchar( sock, (int)':', 40*1000)) {
           System.out.println( ipAddr + ": Cannot get telnet pwd request"); 
           sock.disconnect();
           return( resp);
        } // if()


        // Give some time to settle
        waitIdle( sock, 1000);

        // The password goes out without a line end; the first CR of the prompt loop below
        // completes it.
        sendTelnetBuf( sock, passwd);
     } // if()

     if ( sock.isConnected()) { 
        // Ensure next prompt of >
        boolean gotPro = false;
        int tries = 0;
        // Up to 20 CRs, each waiting up to 40 s for '>', so this step can take about 800 s before
        // giving up. Each wait restarts whenever a byte arrives, so a busy console can stretch it
        // further.
        while (tries < 20) {
           sendTelnetByte( sock, 13);
           if ( waitchar( sock, (int)'>', 40*1000)) {
              // OK
              gotPro = true;
              break;
           } // if()

           tries++;
        } // while()

        if ( ! gotPro) {
           GUI.error( ipAddr + ": Cannot get the telnet prompt (a)"); 
           sock.disconnect();
           return( resp);
        } // if()

        // Drains the rest of the prompt so the command reply starts clean.
        waitIdle( sock, 1000);
     } // if()

     System.out.println( "Sending: " + cmd);
     sendTelnetBuf( sock, cmd);
     // CR (13) submits the command.
     sendTelnetByte( sock, 13);

     // Collect the response lines; once two lines are in,
     // wait only the response time for the rest
     int loops = (timeout*1000) / 20;
     int ch = 0;
     Object who = null;
     Object ret = null;
     line.setLength( 0);

     while (loops > 0) {

        if ( dataAvailable( sock)) {
           ch = getTelnetByte( sock);

           switch (ch) {
           // CR and LF both end a line and empty lines are dropped, so a CRLF pair yields one
           // entry. A trailing line with no CR or LF when the wait ends is not returned.
           case 13:
           case 10:
              if ( line.length() > 0) {
                 resp.add( line.toString());
              } // if()

              line.setLength( 0);
              break;
           default:
              line.append( (char)ch);
              break;
           } // switch()

           // From the second line on, every received byte resets the countdown to resptime.
           // Resptime 3 gives 150 polls, so collection ends after about 3 s of silence.
           if ( resp.size() >= 2) {
              loops = ((resptime*1000) / 20);
           } else {
              continue;
           } // if()
        } else {

           Misc.sleep( 20);
           loops--;
        } // if()

     } // while()


     // Returns whatever lines were collected. An empty Vector means no connection, no password
     // request, no prompt, or no reply; callers treat it as a timeout.
     sock.disconnect();
     return( resp);

  } // testRockConsoleCommand()


  /**
   * Makes sure the VRANGE reply contains range, setting it when it does not. There are up to 5
   * passes. Each pass queries "pblvrng"; on no match it sends "pblvrng <range>", waits 30 s, then
   * polls "pblpubl" up to 30 times for a line containing "TRUE". The polls are 2 s apart plus each
   * command's own time. Returns false and adds one error line only when no pass succeeds.
   */
  boolean setRange( String label, String range, Vector errors) {


    Font font = new Font( "Dialog", Font.BOLD, 18);
    int retries = 5;
    int retry = 0;
    Object resp = null;
    boolean failed = true;
 
    while (retry < retries) {
       
       buttonStatus( label + ": Checking VRANGE");
       Vector presp = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pblvrng");
       for (int v=0; v < presp.size(); v++) {
          System.out.println( "resp" + v + ": " + (String)presp.get( v));
          // Plain substring match against every reply line.
          if ( ((String) presp.get( v)).contains( range)) {
            // already set
            failed = false;
            break;
          } // if()
       } // for()

       if ( failed == false)
          break;

       buttonStatus( label + ": Setting VRANGE to " + range);
       Vector cresp = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pblvrng " + range);

       // Now wait for the pebble to restart...
       Misc.sleep( 30000);

       // Check that the restart has finished
       boolean rfailed = true;
       for (int i=0; i < 30; i++) {
          buttonStatus( label + ": Waiting restart");
          Vector vres = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pblpubl");
          for (int j=0; j < vres.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vres.get( j));
             if ( ((String) vres.get( j)).contains( "TRUE")) {
                // its back
                rfailed = false;
                break;
             } // if()
          } // for()

          if ( rfailed == false) {
             // restarted
             break;
          } // if()

          Misc.sleep( 2000);
       } // for()

       // A restart alone is no success: failed stays true, and the next pass queries VRANGE
       // again and leaves the loop only when the reply contains range.
       
       // try again
       retry++;
       
    } // while()

    if ( failed == true) {
       errors.add( "* Unable to set range to " + range);
       return( false);
    } // if()

  return( true);

  } // setRange()


  /**
   * Counts settle seconds down on the status button, one per second. Zero or less waits nothing.
   * The status text is cleared at the end either way.
   */
  void settleAfterChange( String label, int settle) {

     Font font = new Font( "Dialog", Font.BOLD, 18);    


     // Settle the pebble after any adjust
     for (int s=settle; s > 0; s--) {
        buttonStatus( label + ": Settling: " + s);
        Misc.sleep( 1000);    
     } // for()
     buttonStatus( "");

  } // settleAfterChange()


  /**
   * Runs test slot which (0-based, in config order) and returns whether it passed. Most checks
   * only set passed false and add a line to testErrors, so a test carries on and reports every
   * problem it finds. A failed setRange is the only thing that ends a case early. A slot with no
   * matching case runs nothing and returns true.
   */
  boolean runPebbleTest( int which, ConfigFile statscfg) {

    Font font = new Font( "Dialog", Font.BOLD, 18);
    boolean passed = true;
    double value = 0;
    Object who = null;
    int mPos = 1;


    // Test Error List
    testErrors = new Vector();

    // testErrors was replaced just above. The thread prints it right after a failing test, so each
    // report section lists only that test's errors.
    String label = buttonLabels[ which];
    buttonStatus( label);

    switch ( which) {

    case 0:  // Wait for the time quality to become stable
       boolean stable = false;
       boolean done = false;
       // Both settings are in minutes: timingStable 5 and timingTimeout 60 give stime 300 s and
       // timeout 3600 s.
       int stime = PConfig._globalPConfigFrame.timingStable * 60;

       int timeout = PConfig._globalPConfigFrame.timingTimeout * 60;

       while ((! done) && (timeout > 0)) {
          // A long 300 s window for the first reply lines, then 10 s of silence ends the read.
          Vector vpbltq = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 300, 10, "pbltq");
          if ( vpbltq.size() != 0) {

             Object rkey = null, rvalue = null;
             buttonStatus( label + ": Reading TQ");
             for (int j=0; j < vpbltq.size(); j++) {

                String pbltq = (String) vpbltq.get( j);
                StringTokenizer cst = new StringTokenizer( pbltq, "=");
                // Only "key=value" lines count. "TQ=87" yields q 87, and the key match ignores
                // case.
                if (cst.countTokens() != 2) {
                   continue;
                } // if()

                // Get the key
                rkey = cst.nextToken();
                // Check that it's what we want
                if ( ! ((String) rkey).equalsIgnoreCase( "TQ")) {
                   continue;
                } // if()
                // Get the value
                rvalue = cst.nextToken();

                // Check the value
                int q = Misc.atoi( (String) rvalue);

                // While stable, each TQ line counts as 30 s of stable time, the same as one
                // round's sleep. With stime 300, about ten more readings at or above
                // timingRequired are needed. One reading below it drops back to waiting for the
                // quality.
                if ( stable == true) {
                   buttonStatus( label + ": Waiting TQ Stable >= " + PConfig._globalPConfigFrame.timingRequired + "% (is " + q + "%, " + stime + " remains)");
                   if ( q < PConfig._globalPConfigFrame.timingRequired) {
                      // lost, start again
                      buttonStatus( label + ": TQ unstable, (is " + q + "%, " + timeout + " remains)");
                      stable = false;
                      break;
                   } // if()

                   stime -= 30;
                   if ( stime <= 0) {
                      done = true;
                      break;
                   } // if()

                   continue;
                } // if()

                // Check to see if we want the quality.
                buttonStatus( label + ": Waiting Quality >= " + PConfig._globalPConfigFrame.timingRequired + "% (is " + q + "%, " + timeout + " remains)");
                // The first reading at or above the limit starts the stable period with a full
                // stime.
                if ( q >= PConfig._globalPConfigFrame.timingRequired) {
                   stable = true;
                   stime = PConfig._globalPConfigFrame.timingStable * 60;
                   break;
                } // if()

              } // for() PBLTQ
          } // if()

          // done ends the while straight away, without the 30 s sleep.
          if (done == true)
             continue;

          Misc.sleep( 30000);

          // Only the 30 s sleeps count against timeout. The time each pbltq call takes is not
          // deducted, so the real wait runs longer than timingTimeout.
          timeout -= 30;

          // Continue until timeout
       } // while()


       // Check that stable time was found
       if ( done == false) {
          passed = false;
       } // if()


       break;  // end of case 0 - Time Quality


    case 1:  // Short the ADCs

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       // Set the range to 20v (LINE)
       if ( setRange( label, "20.0", testErrors) == false) {
          passed = false;
          break;
       } // if()

       // b takes 8, 16 and 32 for Ch1, Ch2 and Ch3, one bit each in the second I2CBITS field.
       // Their sum, 56, is the value the span tests use to drive all three lines together.
       int b = 8;

       for (int bl=0; bl < 3; bl++) {
          String chan = "Ch" + (bl + 1);

          // Only channel chan is driven on this pass; the other channels are the ones checked.
          PTestUnit.lbbCommand( "I2CBITS 0 " + b + " 24 0");

          settleAfterChange( label, PConfig._globalPConfigFrame.adcShortSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          Vector vchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.adcShortDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.adcShortDur);
          // An empty reply is recorded as a timeout, but the test goes on to the next channel.
          if ( vchl.size() == 0) {
             statscfg.setValue( "ADCShortError", "Timeout");
             passed = false;
          } // if()

          String shorted = "";
          for (int j=0; j < vchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);


             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             // Exactly two tokens are needed, "Ch2:" and the value. A line with any text after the
             // value is skipped.
             if (cst.countTokens() != 2)
                continue;

             // Get the ":"
             Object rkey = cst.nextToken();
             // Get the "StatsValue"

             // If it's NOT the value for the current Analog line,
             // then check it for shorting!...
             if ( ((String) rkey).endsWith( ":")) {
                String number = ((String)rkey).substring( 0, ((String)rkey).length()-1);
                // The driven channel's own reading is skipped; only the other channels are checked
                // for a short.
                if ( number.equalsIgnoreCase( chan))
                   continue;

                Object rvalue = cst.nextToken();
                double currentV = Misc.atod( (String) rvalue);
                statscfg.setValue( "ADCShortV." + number + "." + chan, currentV + "");

                // Any other channel above adcShortStep counts as shorted to chan, e.g. "* ADCShort
                // Channel Ch1 is shorted with channels Ch2,Ch3". Each reading is stored as
                // ADCShortV.<other>.<driven>, e.g. "ADCShortV.Ch2.Ch1".
                if ( currentV > PConfig._globalPConfigFrame.adcShortStep) {
                   // We have a short
                   if ( shorted.length() > 0)
                      shorted = shorted + ",";

                   shorted = shorted + number;
                } // if()

             } // if()
  
          } // for()
  
          if ( shorted.length() > 0) {
             testErrors.add( "* ADCShort Channel " + chan + " is shorted with channels " + shorted);
             passed = false;
          } // if()

          b = b * 2;
       } // for( bl)

       // Clears the I2C bits so the next test starts from the same state.
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       break;  // end of case 1 - ADC Short

    case 2:  // HN

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       // Set the range to 20v (LINE)
       if ( setRange( label, "20.0", testErrors) == false) {
          passed = false;
          break;
       } // if()


       // No reason to wait - we are just reading the pebble...
       buttonStatus( label + ": Checking noise");
       Vector vnoi = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.noiseDur + 120, 5, "noisetest ext " + PConfig._globalPConfigFrame.noiseDur + " 0 0 0");
       if ( vnoi.size() == 0) {
          statscfg.setValue( "HighNoiseError", "Timeout");
          passed = false;
       } // if()

       int hnchs = 0;
       for (int j=0; j < vnoi.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vnoi.get( j));
          
          //  Find the Ch
          String sch = (String) vnoi.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);


          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          // Noise lines need exactly three tokens: channel, value and one more word.
          if (cst.countTokens() != 3)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "HighNoise." + zschan, value + "");

          hnchs++;

          
          // A value below highNoiseLimit fails, so the higher reading is the better one here.
          if ( value < PConfig._globalPConfigFrame.highNoiseLimit) {
             testErrors.add( "* " + sch + " (limit " + PConfig._globalPConfigFrame.highNoiseLimit + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       // Exactly three channel lines are required; a fourth also fails the test.
       if ( hnchs != 3) {
          testErrors.add( "* HighNoise did not return 3 channels");
          passed = false;
       } // if()

       break;  // end of case 2 - High noise


    case 3:  // Line Span

       // ppctg, and below vchl and hscs, are declared in this case and reused by case 7 through
       // the shared switch scope. Case 7 assigns them before reading. These declarations cannot
       // move into a block of their own without breaking case 7. Tolerance is a fraction:
       // highSpanErr 2 gives ppctg 0.02.
       double ppctg = 0;

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       // Tolerance percentage
       ppctg = PConfig._globalPConfigFrame.highSpanErr / 100.0;

       // Set the range to 20v (LINE)
       if ( setRange( label, "20.0", testErrors) == false) {
          passed = false;
          break;
       } // if()

  
       // Get all 3 lines, going positive DC high
       PTestUnit.lbbCommand( "I2CBITS 0 56 24 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.settleDur);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       Vector vchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.spanDur);
       if ( vchl.size() == 0) {
          statscfg.setValue( "HighSpanPlusError", "Timeout");
          passed = false;
       } // if()

       int hscs = 0;
       for (int j=0; j < vchl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vchl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vchl.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "HighSpanPlusV." + zschan, value + "");

          // Count the valid lines
          hscs++;

          // Check against the tolerance
          System.out.println( zschan + ": HSPLUS " + value + " " + PConfig._globalPConfigFrame.highSpanVal + " " + PConfig._globalPConfigFrame.highSpanErr);
          // Relative error against highSpanVal. With highSpanVal 10 and ppctg 0.02, a reading of
          // 10.3 gives 0.03 and fails, while 10.1 gives 0.01 and passes.
          if (Math.abs(value - PConfig._globalPConfigFrame.highSpanVal)/PConfig._globalPConfigFrame.highSpanVal > ppctg) {
             testErrors.add( "* HighSpanPlus " + sch + " (limit " + PConfig._globalPConfigFrame.highSpanVal + ":" + PConfig._globalPConfigFrame.highSpanErr + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       if ( hscs != 3) {
          testErrors.add( "* HighSpanPlus did not return 3 channels");
          passed = false;
       } // if()


       // Change the direction of the line...
       PTestUnit.lbbCommand( "I2CBITS 0 56 28 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.settleDur);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       vchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.spanDur);
       if ( vchl.size() == 0) {
          statscfg.setValue( "HighSpanMinusError", "Timeout");
          passed = false;
       } // if()

       hscs = 0;
       for (int j=0; j < vchl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vchl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vchl.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "HighSpanMinusV." + zschan, value + "");

          // Count the valid lines
          hscs++;

          // Check against the tolerance
          System.out.println( zschan + ": HSMINUS " + value + " " + PConfig._globalPConfigFrame.highSpanVal + " " + PConfig._globalPConfigFrame.highSpanErr);
          // The minus step should read -highSpanVal, so the value is added: -9.9 with highSpanVal
          // 10 gives 0.01.
          if (Math.abs(value + PConfig._globalPConfigFrame.highSpanVal)/PConfig._globalPConfigFrame.highSpanVal > ppctg) {
             testErrors.add( "* HighSpanMinus " + sch + " (limit " + PConfig._globalPConfigFrame.highSpanVal + ":" + PConfig._globalPConfigFrame.highSpanErr + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       if ( hscs != 3) {
          testErrors.add( "* HighSpanMinus did not return 3 channels");
          passed = false;
       } // if()


       // Now short the inputs...
       buttonStatus( label + ": Shorting inputs");

       // Clear I2C bits
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.settleDur);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       vchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.spanDur);
       if ( vchl.size() == 0) {
          statscfg.setValue( "HighSpanZeroError", "Timeout");
          passed = false;
       } // if()

       hscs = 0;
       for (int j=0; j < vchl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vchl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vchl.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "HighSpanZeroV." + zschan, value + "");

          // Count the valid lines
          hscs++;

          // Check against the zero limit
          System.out.println( zschan + ": HSZERO " + value + " " + PConfig._globalPConfigFrame.highSpanZero);
          // The shorted reading is judged by an absolute limit in the reading's own units, not by
          // a percentage.
          if (Math.abs(value) > PConfig._globalPConfigFrame.highSpanZero) {
             testErrors.add( "* HighSpanZero " + sch + " (limit " + PConfig._globalPConfigFrame.highSpanZero + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       if ( hscs != 3) {
          testErrors.add( "* HighSpanZero did not return 3 channels");
          passed = false;
       } // if()
       
       break;  // end of case 3 - Line Span


    case 4:  // Check the DAC

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       // Set the range to 20v (LINE)
       if ( setRange( label, "20.0", testErrors) == false) {
          passed = false;
          break;
       } // if()


       // DAC plus step. The DAC command is sent twice with a settle after each, then Ch1 is read
       // unloaded and again loaded.
       buttonStatus( label + ": DAC Plus step");

       // First set the dac bit to positive
       PTestUnit.lbbCommand( "I2CBITS 0 8 2 0");
       // Set the DAC high
       // Set it twice to make sure it takes...
       testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pbldac 65535");
       settleAfterChange( label, PConfig._globalPConfigFrame.dacSpanSettle);
       testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pbldac 65535");
       settleAfterChange( label, PConfig._globalPConfigFrame.dacSpanSettle);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       Vector vdhl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.dacSpanDur);
       if ( vdhl.size() == 0) {
          statscfg.setValue( "DACSpanError", "Timeout");
          passed = false;
       } // if()

       for (int j=0; j < vdhl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vdhl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vdhl.get( j);
          // Only Ch1 is read in this test; lines for other channels are skipped.
          int Chi = sch.indexOf( "Ch1");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          // Each Ch1 line overwrites DACSpanPlusU, and each one is range-checked.
          statscfg.setValue( "DACSpanPlusU", value + "");

          // Check value range
          if ((value < PConfig._globalPConfigFrame.dacSpanULower) ||
              (value > PConfig._globalPConfigFrame.dacSpanUUpper)) {
             testErrors.add( "* DACSpan+ unloaded out of range :" + value
                 + " (limits " + PConfig._globalPConfigFrame.dacSpanULower
                 + ":" + PConfig._globalPConfigFrame.dacSpanUUpper + ")");
             passed = false;
          } // if()

       } // for()

       // The third I2CBITS field goes from 2 to 130 (adding 128) to apply the load. The reading
       // must then fall within dacSpanLLower..dacSpanLUpper.
       buttonStatus( label + ": Applying load");
       // Apply the dac load
       PTestUnit.lbbCommand( "I2CBITS 0 8 130 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.dacSpanSettle);


       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       vdhl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.dacSpanDur);
       if ( vdhl.size() == 0) {
          statscfg.setValue( "DACSpanError", "Timeout");
          passed = false;
       } // if()

       for (int j=0; j < vdhl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vdhl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vdhl.get( j);
          int Chi = sch.indexOf( "Ch1");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "DACSpanPlusL", value + "");

          // Check value range
          if ((value < PConfig._globalPConfigFrame.dacSpanLLower) ||
              (value > PConfig._globalPConfigFrame.dacSpanLUpper)) {
             testErrors.add( "* DACSpan+ loaded out of range :" + value
                 + " (limits " + PConfig._globalPConfigFrame.dacSpanLLower
                 + ":" + PConfig._globalPConfigFrame.dacSpanLUpper + ")");
             passed = false;
          } // if()

       } // for()


       buttonStatus( label + ": DAC Minus step");

       // Now change the direction of the dac
       PTestUnit.lbbCommand( "I2CBITS 0 8 2 0");
       // Set the DAC low
       // Set it twice to make sure it takes...
       testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pbldac 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.dacSpanSettle);
       testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pbldac 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.dacSpanSettle);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       Vector vdlhl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.dacSpanDur);
       if ( vdlhl.size() == 0) {
          statscfg.setValue( "DACSpanError", "Timeout");
          passed = false;
       } // if()

       // Check the results...
       for (int j=0; j < vdlhl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vdlhl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vdlhl.get( j);
          int Chi = sch.indexOf( "Ch1");
          if (Chi < 0)
             continue;

          // Get the rest of the line
          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          // Negates the minus reading so the same positive limits apply. -9.8 becomes 9.8 for the
          // check, while the stored and printed value keeps the sign, since -value gives -9.8
          // back.
          value = -value;
          statscfg.setValue( "DACSpanMinusU", -value + "");

          // Check value range
          if ((value < PConfig._globalPConfigFrame.dacSpanULower) ||
              (value > PConfig._globalPConfigFrame.dacSpanUUpper)) {
             testErrors.add( "* DACSpan- unloaded out of range :" + (-value)
                 + " (limits " + PConfig._globalPConfigFrame.dacSpanULower
                 + ":" + PConfig._globalPConfigFrame.dacSpanUUpper + ")");
             passed = false;
          } // if()

       } // for()

       buttonStatus( label + ": Applying load");
       // Apply the dac load
       PTestUnit.lbbCommand( "I2CBITS 0 8 130 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.dacSpanSettle);


       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       vdlhl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.dacSpanDur);
       if ( vdlhl.size() == 0) {
          statscfg.setValue( "DACSpanError", "Timeout");
          passed = false;
       } // if()

       for (int j=0; j < vdlhl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vdlhl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vdlhl.get( j);
          int Chi = sch.indexOf( "Ch1");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue; 

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          value = -value;
          statscfg.setValue( "DACSpanMinusL", -value + "");

          // Check value range
          if ((value < PConfig._globalPConfigFrame.dacSpanLLower) ||
              (value > PConfig._globalPConfigFrame.dacSpanLUpper)) {
             testErrors.add( "* DACSpan- loaded out of range :" + (-value)
                 + " (limits " + PConfig._globalPConfigFrame.dacSpanLLower
                 + ":" + PConfig._globalPConfigFrame.dacSpanLUpper + ")");
             passed = false;
          } // if()

       } // for()

       buttonStatus( label + ": Clearing control inputs, resetting DAC");

       // Clear stuff...
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");
       // Turns the DAC off once the test is done.
       testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pbldac off");

       break;  // end of case 4 - Check the DAC


       case 5:  // CMRR, high and low range
          
          // Per-channel readings, index 0..2 for Ch1..Ch3. A channel that returns no line keeps
          // 0.0.
          double[] highPlusU = new double[3];
          double[] highPlusC = new double[3];
          double[] highMinusU = new double[3];
          double[] highMinusC = new double[3];
          
          double[] lowPlusU = new double[3];
          double[] lowPlusC = new double[3];
          double[] lowMinusU = new double[3];
          double[] lowMinusC = new double[3];
                   
          buttonStatus( label + ": Shorting inputs");

          // Make sure we start clean
          PTestUnit.lbbCommand( "BITINIT");
          // BITSOUT 5 0 1 below switches to the compensated (C) reading and BITSOUT 5 0 0 back to
          // uncompensated (U). Each step ends with 0 0, so the next one starts uncompensated.
          PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

          // Tell software to DON'T change range with gain
         
          PTestUnit.lbbCommand( "BITSOUT 5 0 0");

          // Set the range to 20v (LINE)
          // This tests the HIGH gain range

          if ( setRange( label, "20.0", testErrors) == false) {
             passed = false;
             break;
          } // if()

          buttonStatus( label + ": High Plus step");
         
          PTestUnit.lbbCommand( "I2CBITS 0 56 24 0");
                            
          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          Vector vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "HighCMRRPlusError", "Timeout");
             passed = false;
          } // if()

          int hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             // The token keeps its colon, so keys here read "HighCMRRPlusU.Ch1:". Anything reading
             // the stats file must use that form.
             if ( ! zschan.endsWith( ":"))
                continue;
             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
             // Get the next token, the value
             String svalue = cst.nextToken();
             // zi comes from the text after "Ch", so the channel must be 1..3. Otherwise the array
             // store throws, and the exception ends the test thread.
             value = Misc.atod( svalue);
             statscfg.setValue( "HighCMRRPlusU." + zschan, value + "");

             // Count the valid lines
             hpus++;
             
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             highPlusU[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* HRCMRRU+ did not return 3 channels");
             passed = false;
          } // if()

          // ----------

          // HIGH + out, compensated
                  
          buttonStatus( label + ": Compensating");

          PTestUnit.lbbCommand( "BITSOUT 5 0 1");

          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "HighCMRRPlusError", "Timeout");
             passed = false;
          } // if()

          hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             if ( ! zschan.endsWith( ":"))
                continue;

             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
             // Get the next token, the value
             String svalue = cst.nextToken();
             value = Misc.atod( svalue);
             statscfg.setValue( "HighCMRRPlusC." + zschan, value + "");

             // Count the valid lines
             hpus++;
                 
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             highPlusC[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* HRCMRRC+ did not return 3 channels");
             passed = false;
          } // if()


          // Measurements done, reset/initialize gain switch
          buttonStatus( label + ": Uncompensating");
          PTestUnit.lbbCommand( "BITSOUT 5 0 0");
      
         
          buttonStatus( label + ": High Minus step");

          // ----------

          // HIGH - out, uncompensated

          PTestUnit.lbbCommand( "I2CBITS 0 56 28 0");
                                        
          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "HighCMRRMinusError", "Timeout");
             passed = false;
          } // if()

          hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             if ( ! zschan.endsWith( ":"))
                continue;
             // Get the next token, the value
             String svalue = cst.nextToken();
             value = Misc.atod( svalue);

             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
                 
             statscfg.setValue( "HighCMRRMinusU." + zschan, value + "");

             // Count the valid lines
             hpus++;
                 
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             highMinusU[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* HRCMRRU- did not return 3 channels");
             passed = false;
          } // if()

          // ----------

          // HIGH - out, compensated

          buttonStatus( label + ": Compensating");

          PTestUnit.lbbCommand( "BITSOUT 5 0 1");
                        
          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "HighCMRRMinusError", "Timeout");
             passed = false;
          } // if()

          hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             if ( ! zschan.endsWith( ":"))
                continue;
             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
             // Get the next token, the value
             String svalue = cst.nextToken();
             value = Misc.atod( svalue);
             statscfg.setValue( "HighCMRRMinusC." + zschan, value + "");

             // Count the valid lines
             hpus++;
                 
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             highMinusC[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* HRCMRRC- did not return 3 channels");
             passed = false;
          } // if()



          // Measurements done, reset/initialize gain switch
          buttonStatus( label + ": Uncompensating");
          PTestUnit.lbbCommand( "BITSOUT 5 0 0");


          double cmrrCalcU = 0;
          double cmrrCalcC = 0;

          // Per channel, U and C are the plus-minus differences without and with compensation.
          for (int ii=0; ii < 3; ii++) {
             cmrrCalcU = Math.abs( highPlusU[ii] - highMinusU[ii]);
             cmrrCalcC = Math.abs( highPlusC[ii] - highMinusC[ii]);
             
       
             // Calculate CMRR
             String cmrrText = "OK";
             double cmrrDB = 200;
       
             // A U difference under 0.00001 keeps 200 dB and the text "OK", so it passes any limit
             // up to 200. That also covers a channel missing from every reading, which stays 0.0;
             // it has already failed on the channel count. Otherwise, a higher dB is better, and
             // below cmrrHighLimit fails.
             if (cmrrCalcU < 0.00001) {
                // Too small to measure, keep the default
             } else {
                 
                 // 20*ln(x)/2.302585093 is 20*log10(x), and abs makes the result positive either
                 // way. U diff 0.1 and C diff 0.001 give log10(0.01) = -2, so 40 dB.
                 cmrrDB = 20*Math.log( cmrrCalcC/cmrrCalcU)/2.302585093;
                 if (cmrrDB < 0) {
                    cmrrDB = -cmrrDB;
                 } // if()
                 
                 cmrrText = Misc.places( cmrrDB, 1);
        
             } // if()
             statscfg.setValue( "HighCMRR.Ch" + (ii+1), cmrrText);
       
             // Check against the tolerance value
             // cmrrLimit is in dB
             if ( cmrrDB < PConfig._globalPConfigFrame.cmrrHighLimit) {
                 testErrors.add("* HighCMRR Ch" + (ii+1) + " out of range: " + cmrrText + " (limit " + PConfig._globalPConfigFrame.cmrrHighLimit + ")");
                 passed = false;
       // Not a stop
             } // if()
             
           

          } // for()


          // Repeat for Low Gain
          // Set the range to 2.5v (LINE)
          if ( setRange( label, "2.5", testErrors) == false) {
             // Ending here leaves the case without the BITINIT and I2CBITS clear at its end.
             passed = false;
             break;
          } // if()

          buttonStatus( label + ": Low Plus step");

          // ----------

          // LOW + out, uncompensated

          PTestUnit.lbbCommand( "I2CBITS 0 56 16 0");
                            
          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "LowCMRRPlusError", "Timeout");
             passed = false;
          } // if()

          hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             if ( ! zschan.endsWith( ":"))
                continue;
             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
             // Get the next token, the value
             String svalue = cst.nextToken();
             value = Misc.atod( svalue);
             statscfg.setValue( "LowCMRRPlusU." + zschan, value + "");

             // Count the valid lines
             hpus++;
                 
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             lowPlusU[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* LRCMRRU+ did not return 3 channels");
             passed = false;
          } // if()

          // ----------

          // LOW + out, compensated

          buttonStatus( label + ": Compensating");

          PTestUnit.lbbCommand( "BITSOUT 5 0 1");
                        
          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "LowCMRRPlusError", "Timeout");
             passed = false;
          } // if()

          hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             if ( ! zschan.endsWith( ":"))
                continue;
             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
             // Get the next token, the value
             String svalue = cst.nextToken();
             value = Misc.atod( svalue);
             statscfg.setValue( "LowCMRRPlusC." + zschan, value + "");

             // Count the valid lines
             hpus++;
                 
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             lowPlusC[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* LRCMRRC+ did not return 3 channels");
             passed = false;
          } // if()


          // Measurements done, reset/initialize gain switch
          buttonStatus( label + ": Uncompensating");
          PTestUnit.lbbCommand( "BITSOUT 5 0 0");

          buttonStatus( label + ": Low Minus step");

          // ----------

          // LOW - out, uncompensated

          PTestUnit.lbbCommand( "I2CBITS 0 56 20 0");
                                        
          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "LowCMRRMinusError", "Timeout");
             passed = false;
          } // if()

          hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             if ( ! zschan.endsWith( ":"))
                continue;
             // Get the next token, the value
             String svalue = cst.nextToken();
             value = Misc.atod( svalue);

             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
                 
             statscfg.setValue( "LowCMRRMinusU." + zschan, value + "");

             // Count the valid lines
             hpus++;
                 
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             lowMinusU[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* LRCMRRU- did not return 3 channels");
             passed = false;
          } // if()

          // ----------

          // LOW - out, compensated

          buttonStatus( label + ": Compensating");

          PTestUnit.lbbCommand( "BITSOUT 5 0 1");
                        
          settleAfterChange( label, PConfig._globalPConfigFrame.cmrrSettle);

          // Start the pblchl
          buttonStatus( label + ": Checking levels");
          vhpchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.cmrrDur);
          if ( vhpchl.size() == 0) {
             statscfg.setValue( "LowCMRRMinusError", "Timeout");
             passed = false;
          } // if()

          hpus = 0;
          for (int j=0; j < vhpchl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vhpchl.get( j));
             
             // Expecting a string in the form of:
             // Ch1: nn.n *text*
             //  Find the Ch
             String sch = (String) vhpchl.get( j);
             int Chi = sch.indexOf( "Ch");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel token including the ":", e.g. "Ch1:"
             String zschan = cst.nextToken();
             if ( ! zschan.endsWith( ":"))
                continue;
             // Setup the array pointer
             int zi = Misc.atoi( zschan.substring(2))-1;
             // Get the next token, the value
             String svalue = cst.nextToken();
             value = Misc.atod( svalue);
             statscfg.setValue( "LowCMRRMinusC." + zschan, value + "");

             // Count the valid lines
             hpus++;
                 
             // Store the value to compare later
             // So DON'T stop if it misses!
                 
             lowMinusC[zi] = value;
             

          } // for()

          if ( hpus != 3) {
             testErrors.add( "* LRCMRRC- did not return 3 channels");
             passed = false;
          } // if()

          // Turn off bits
          buttonStatus( label + ": Uncompensating");
          PTestUnit.lbbCommand( "BITSOUT 5 0 0");

          for (int ii=0; ii < 3; ii++) {
             cmrrCalcU = Math.abs( lowPlusU[ii] - lowMinusU[ii]);
             cmrrCalcC = Math.abs( lowPlusC[ii] - lowMinusC[ii]);
             
       
             // Calculate CMRR
             String cmrrText = "OK";
             double cmrrDB = 200;
       
             if (cmrrCalcU < 0.00001) {
                // Too small to measure, keep the default
             } else {
                 
                 cmrrDB = 20*Math.log( cmrrCalcC/cmrrCalcU)/2.302585093;
                 if (cmrrDB < 0) {
                    cmrrDB = -cmrrDB;
                 } // if()
                 
                 cmrrText = Misc.places( cmrrDB, 1);
        
             } // if()
             statscfg.setValue( "LowCMRR.Ch" + (ii+1), cmrrText);
       
             // Check against the tolerance value
             // cmrrLimit is in dB
             if ( cmrrDB < PConfig._globalPConfigFrame.cmrrLowLimit) {
                 testErrors.add("* LowCMRR Ch" + (ii+1) + " out of range: " + cmrrText + " (limit " + PConfig._globalPConfigFrame.cmrrLowLimit + ")");
                 passed = false;
       // Not a stop
             } // if()
             
           

          } // for()

          buttonStatus( label + ": Clearing control inputs");

          // Make sure we start clean
          PTestUnit.lbbCommand( "BITINIT");
          PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");    

       break;  // end of Case - 5 CMRR
       
       
    case 6:  // LOW noise

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       // Set the range to 2.5v (LINE)
       if ( setRange( label, "2.5", testErrors) == false) {
          passed = false;
          break;
       } // if()


       // No reason to wait - we are just reading the pebble...
       buttonStatus( label + ": Checking noise");
       Vector vlownoi = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.noiseDur + 120, 5, "noisetest ext " + PConfig._globalPConfigFrame.noiseDur + " 0 0 0");
       if ( vlownoi.size() == 0) {
          statscfg.setValue( "LowNoiseError", "Timeout");
          passed = false;
       } // if()

       int lnchs = 0;
       for (int j=0; j < vlownoi.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vlownoi.get( j));
          
          //  Find the Ch
          String sch = (String) vlownoi.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 3)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "LowNoise." + zschan, value + "");

          lnchs++;

          
          // Same rule as the high-range noise test, against lowNoiseLimit.
          if ( value < PConfig._globalPConfigFrame.lowNoiseLimit) {
             testErrors.add( "* " + sch + " (limit " + PConfig._globalPConfigFrame.lowNoiseLimit + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       if ( lnchs != 3) {
          testErrors.add( "* LowNoise did not return 3 channels");
          passed = false;
       } // if()

       break;  // end of case 6 - Low noise


    case 7:  // Line Span - Low

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       // Tolerance percentage
       ppctg = PConfig._globalPConfigFrame.lowSpanErr / 100.0;

       // Set the range to 2.5v (LINE)
       if ( setRange( label, "2.5", testErrors) == false) {
          passed = false;
          break;
       } // if()

  
       // Get all 3 lines, going positive DC
       PTestUnit.lbbCommand( "I2CBITS 0 56 16 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.settleDur);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       // vchl and hscs are the variables declared in case 3, assigned again here.
       vchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.spanDur);
       if ( vchl.size() == 0) {
          statscfg.setValue( "LowSpanPlusError", "Timeout");
          passed = false;
       } // if()

       hscs = 0;
       for (int j=0; j < vchl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vchl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vchl.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "LowSpanPlusV." + zschan, value + "");

          // Count the valid lines
          hscs++;

          // Check against the tolerance
          if (Math.abs(value - PConfig._globalPConfigFrame.lowSpanVal)/PConfig._globalPConfigFrame.lowSpanVal > ppctg) {
             testErrors.add( "* LowSpanPlus " + sch + " (limit " + PConfig._globalPConfigFrame.lowSpanVal + ":" + PConfig._globalPConfigFrame.lowSpanErr + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       if ( hscs != 3) {
          testErrors.add( "* LowSpanPlus did not return 3 channels");
          passed = false;
       } // if()


       // Change the direction of the line...
       PTestUnit.lbbCommand( "I2CBITS 0 56 20 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.settleDur);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       vchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.spanDur);
       if ( vchl.size() == 0) {
          statscfg.setValue( "LowSpanMinusError", "Timeout");
          passed = false;
       } // if()

       hscs = 0;
       for (int j=0; j < vchl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vchl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vchl.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "LowSpanMinusV." + zschan, value + "");

          // Count the valid lines
          hscs++;

          // Check against the tolerance
          if (Math.abs(value + PConfig._globalPConfigFrame.lowSpanVal)/PConfig._globalPConfigFrame.lowSpanVal > ppctg) {
             testErrors.add( "* LowSpanMinus " + sch + " (limit " + PConfig._globalPConfigFrame.lowSpanVal + ":" + PConfig._globalPConfigFrame.lowSpanErr + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       if ( hscs != 3) {
          testErrors.add( "* LowSpanMinus did not return 3 channels");
          passed = false;
       } // if()


       // Now short the inputs...
       buttonStatus( label + ": Shorting inputs");

       // Clear I2C bits
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");
       settleAfterChange( label, PConfig._globalPConfigFrame.settleDur);

       // Start the pblchl
       buttonStatus( label + ": Checking levels");
       vchl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.spanDur + 300, 30, "pblchl " + PConfig._globalPConfigFrame.spanDur);
       if ( vchl.size() == 0) {
          statscfg.setValue( "LowSpanZeroError", "Timeout");
          passed = false;
       } // if()

       hscs = 0;
       for (int j=0; j < vchl.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vchl.get( j));
          
          // Expecting a string in the form of:
          // Ch1: nn.n *text*
          //  Find the Ch
          String sch = (String) vchl.get( j);
          int Chi = sch.indexOf( "Ch");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel number, e.g. "Ch1"
          String zschan = cst.nextToken();
          // Strip the ":"
          if ( zschan.endsWith( ":"))
             zschan = zschan.substring( 0, zschan.length()-1);
          else
             continue;
          // Get the next token, the value
          String svalue = cst.nextToken();
          value = Misc.atod( svalue);
          statscfg.setValue( "LowSpanZeroV." + zschan, value + "");

          // Count the valid lines
          hscs++;

          // Check against the zero limit
          if (Math.abs(value) > PConfig._globalPConfigFrame.lowSpanZero) {
             testErrors.add( "* LowSpanZero " + sch + " (limit " + PConfig._globalPConfigFrame.lowSpanZero + ")");
             passed = false;
             // Not a stop
          } // if()

       } // for()

       if ( hscs != 3) {
          testErrors.add( "* LowSpanZero did not return 3 channels");
          passed = false;
       } // if()
       
       break;  // end of case 7 - Low Span

    case 8:  // SCBits

       // Parallel tables indexed by sensor 0..3: the ADC number to read, the PR index in the reply
       // key, and the fourth I2CBITS field that loads that sensor. All three keep four entries to
       // match both loops.
       int[] scbns = { 9, 10, 11, 8};
       int[] scbpl = { 1, 2, 3, 0};
       // Each value is 0xff with one bit cleared: 0x10, 0x20, 0x40 and 0x08.
       int[] scouts = { 0xef, 0xdf, 0xbf, 0xf7};

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       // Loop through all of the scbnumbits
       int scbsn = 1;
       
       // scbsn takes 1, 2, 4 and 8, one bit per sensor, for "pblscb".
       for (int sn=0; sn < 4; sn++) {
          buttonStatus( label + ": Testing sensor control " + (sn+1));

          // Resets the fields before each sensor; a fourth field of 255 has no bit cleared, unlike
          // the scouts values.
          PTestUnit.lbbCommand( "I2CBITS 0 " + "192 0 255");

          testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pblscb " + scbsn);

          settleAfterChange( label, PConfig._globalPConfigFrame.scbitsSettle);

          for (int n=0; n < 4; n++) {

             // Get the ADC value
             // ADCVAL num
             who = PTestUnit.lbbRequest( "ADCVAL" + " " + scbns[n]);
             // A missing reply becomes an empty Parameters, so getDouble falls back to 99.0. That
             // value is then judged against the limits like any reading.
             if (who == null)
                who = new Parameters();

             // Get the value
             double levelH = ((Parameters)who).getDouble( "SENAB.B.PR" + scbpl[n], 99.0);

               // The enabled sensor must sit within scbitsULower..scbitsUUpper. Every other sensor
               // must not exceed scbitsLLower, the loaded lower limit, or it counts as shorted.
               if ( sn == n) {
                  statscfg.setValue( "SCBits.Unloaded." + (sn+1), levelH + "");
                  if ( (levelH > PConfig._globalPConfigFrame.scbitsUUpper) || 
                       (levelH < PConfig._globalPConfigFrame.scbitsULower)) {
                     testErrors.add( "* SCBit " + (sn +1) + " unloaded out of range :" + levelH
                        + " (limits " + PConfig._globalPConfigFrame.scbitsUUpper
                        + ":" + PConfig._globalPConfigFrame.scbitsULower + ")");
                     passed = false;
                  } // if()
               } else {
                  statscfg.setValue( "SCBits.ShortCheck." + (sn+1) + "." + (n+1), levelH + "");
                  if (levelH > PConfig._globalPConfigFrame.scbitsLLower) {
                     testErrors.add( "* SCBit " + (sn +1) + " shorted with " + (n+1) + ": " + levelH);
                     passed = false;
                  } // if()
               } // if()
            } // for n

         // Now load the scbit
          PTestUnit.lbbCommand( "I2CBITS 0 " + "192 0 " + scouts[sn]);

          settleAfterChange( label, PConfig._globalPConfigFrame.scbitsSettle);

          // Get the reading
          who = PTestUnit.lbbRequest( "ADCVAL" + " " + scbns[sn]);
          if (who == null)
             who = new Parameters();

          // Get the value
          double levelS = ((Parameters)who).getDouble( "SENAB.B.PR" + scbpl[sn], 99.0);
          statscfg.setValue( "SCBits.Loaded." + (sn+1), levelS + "");
          if ( (levelS > PConfig._globalPConfigFrame.scbitsLUpper) || 
               (levelS < PConfig._globalPConfigFrame.scbitsLLower)) {
             testErrors.add( "* SCBit " + (sn +1) + " loaded out of range :" + levelS
                        + " (limits " + PConfig._globalPConfigFrame.scbitsLUpper
                        + ":" + PConfig._globalPConfigFrame.scbitsLLower + ")");
             passed = false;
          } // if()

          scbsn *= 2;
       } // for sc

       // Set them all back to off
       buttonStatus( label + ": Clearing control bits");
       // pblscb 0 turns all sensor control bits off.
       testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", 10, 3, "pblscb 0");

        // Clear stuff...
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");         

       break;  // end of case 8 - SCBits


    case 9:   // MPosition limits

       buttonStatus( label + ": Shorting inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");


       // Loop through all of the mposbits
       int mposn = 8;
       
       // mposn takes 8, 16 and 32 as the first I2CBITS field, one position per pass.
       for (int sn=0; sn < 3; sn++) {
          buttonStatus( label + ": MPOS Step " + (sn+1));

          PTestUnit.lbbCommand( "I2CBITS " + mposn + " 0 120 0");

          // Give it a chance to settle...
          settleAfterChange( label, PConfig._globalPConfigFrame.mposSettle);
          buttonStatus( label + ": Checking levels");

          // Start the pblmpos
          Vector vphl = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 120, 5, "pblmpos");
          if ( vphl.size() == 0) {
             statscfg.setValue( "MPOSShortError", "Timeout");
             passed = false;
          } // if()

          // Half the expected step is the threshold: mposStep 5 gives 2.5. The stepped position
          // must read at least that, and every other position at most that.
          double xd = (PConfig._globalPConfigFrame.mposStep / 2.0);

          int mpls = 0;
          for (int j=0; j < vphl.size(); j++) {
             System.out.println( "resp" + j + ": " + (String)vphl.get( j));
             
             // Expecting a string in the form of:
             // MPOSn: nn.n
             //  Find the MPOS
             String sch = (String) vphl.get( j);
             int Chi = sch.indexOf( "MPOS");
             if (Chi < 0)
                continue;

             sch = sch.substring( Chi);

             // Parse it
             StringTokenizer cst = new StringTokenizer( sch);
             if (cst.countTokens() != 2)
                continue;

             // Get the channel name
             String mposName = cst.nextToken();
             // Get the 'value'
             String mposv = cst.nextToken();
             double mposvd = Misc.atod( mposv);
             // mn is the text after "MPOS", e.g. "2:" for "MPOS2:"; wch is its number minus 1.
             String mn = mposName.substring( 4);

             mpls++;
             int wch = Misc.atoi( mn) - 1;
             // Is this the stepped pos?
             if ( sn == wch) {
                statscfg.setValue( "MPOS" + (sn+1) + ".Step", mposv);
                if ( mposvd < xd) {
                   testErrors.add( "* MPOSShort MPOS" + (sn+1) + " did not step: " + mposvd +
                        " (limit " + xd + ")");
                   passed = false;
                } // if()
             } else {
                // The key has no dot before ShortCheck, e.g. "MPOS1ShortCheck.2" for stepped
                // position 1 and position 2.
                statscfg.setValue( "MPOS" + (sn+1) + "ShortCheck." + (wch+1),
                       mposv);
                if ( mposvd > xd) {
                   testErrors.add( "* MPOSShort MPOS" + (sn+1) + " shorted with MPOS" + (wch+1));
                   passed = false;
                } // if()
             } // if()
          } // for()

          if ( mpls != 3) {
             testErrors.add( "* MPOS_SHORT did not return 3 channels");
             passed = false;
          } // if()

          // Shift the bit...
          mposn *= 2;
       } // for()

       // Set them back to zero
       buttonStatus( label + ": Clearing control inputs");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       break;  // end of Case 9 - MPosition


    case 10:   // MPosition Span

       buttonStatus( label + ": Shorting ADC inputs");

       // Clear stuff...
       PTestUnit.lbbCommand( "BITINIT");

       // Move all 3 into the 'open' mode
       buttonStatus( label + ": Opening inputs");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");
       // 56 is 8+16+32, so all three positions are stepped together. mposn is declared in case 9
       // and reused here through the shared switch scope, so it is assigned before use.
       mposn = 56;

       settleAfterChange( label, PConfig._globalPConfigFrame.mposSettle);
       buttonStatus( label + ": Checking levels");

       // Start the pblmpos
       Vector vpso = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 120, 5, "pblmpos");
       if ( vpso.size() == 0) {
          statscfg.setValue( "MPOSSpanError", "Timeout");
          passed = false;
       } // if()

       int mwso = 0;
       for (int j=0; j < vpso.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vpso.get( j));
          
          // Expecting a string in the form of:
          // MPOSn: nn.n
          //  Find the MPOS
          String sch = (String) vpso.get( j);
          int Chi = sch.indexOf( "MPOS");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel name
          // Get the 'value'
          String mposName = cst.nextToken();
          String mposv = cst.nextToken();
          double mposvd = Misc.atod( mposv);

          mwso++;
          // The key keeps the colon from the token, e.g. "MPOS1:.Open".
          statscfg.setValue( "" + mposName + ".Open", mposv);

          // The open reading must be within mposOpen ± mposOpenTolerance.
          if (Math.abs(mposvd - PConfig._globalPConfigFrame.mposOpen) > PConfig._globalPConfigFrame.mposOpenTolerance) {
             testErrors.add( "* MPOSSpan " + mposName + " Open out of range: " + mposvd + " (limit " + (PConfig._globalPConfigFrame.mposOpen - PConfig._globalPConfigFrame.mposOpenTolerance) + ":" + (PConfig._globalPConfigFrame.mposOpen + PConfig._globalPConfigFrame.mposOpenTolerance) + ")");
             passed = false;
          } // if()
       } // for()

       if ( mwso != 3) {
          testErrors.add( "* MPOS_OPEN did not return 3 channels");
          passed = false;
       } // if()

       buttonStatus( label + ": Shorting inputs");
       PTestUnit.lbbCommand( "I2CBITS " + mposn + " 0 32 0");

       settleAfterChange( label, PConfig._globalPConfigFrame.mposSettle);
       buttonStatus( label + ": Checking levels");

       // Start the pblmpos
       vpso = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 120, 5, "pblmpos");
       if ( vpso.size() == 0) {
          statscfg.setValue( "MPOSSpanError", "Timeout");
          passed = false;
       } // if()

       mwso = 0;
       for (int j=0; j < vpso.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vpso.get( j));
          
          // Expecting a string in the form of:
          // MPOSn: nn.n
          //  Find the MPOS
          String sch = (String) vpso.get( j);
          int Chi = sch.indexOf( "MPOS");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel name
          // Get the 'value'
          String mposName = cst.nextToken();
          String mposv = cst.nextToken();
          double mposvd = Misc.atod( mposv);

          mwso++;

          statscfg.setValue( "" + mposName + ".Short", mposv);

          // The shorted reading must be within mposShort ± mposZeroTolerance.
          if ( Math.abs( mposvd - PConfig._globalPConfigFrame.mposShort) > PConfig._globalPConfigFrame.mposZeroTolerance) {
             testErrors.add( "* MPOSSpan " + mposName + " Short out of range: " + mposvd + " (limit " + (PConfig._globalPConfigFrame.mposShort - PConfig._globalPConfigFrame.mposZeroTolerance) + ":" + (PConfig._globalPConfigFrame.mposShort + PConfig._globalPConfigFrame.mposZeroTolerance) + ")");
             passed = false;
          } // if()
       } // for()

       if ( mwso != 3) {
          testErrors.add( "* MPOS_SHORT did not return 3 channels");
          passed = false;
       } // if()


       // Start positive DC high testing
       buttonStatus( label + ": Plus step inputs");
       PTestUnit.lbbCommand( "I2CBITS " + mposn + " 0 120 0");

       settleAfterChange( label, PConfig._globalPConfigFrame.mposSettle);
       buttonStatus( label + ": Checking levels");

       // Start the pblmpos
       vpso = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 120, 5, "pblmpos");
       if ( vpso.size() == 0) {
          statscfg.setValue( "MPOSSpanError", "Timeout");
          passed = false;
       } // if()

       mwso = 0;
       for (int j=0; j < vpso.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vpso.get( j));
          
          // Expecting a string in the form of:
          // MPOSn: nn.n
          //  Find the MPOS
          String sch = (String) vpso.get( j);
          int Chi = sch.indexOf( "MPOS");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel name
          // Get the 'value'
          String mposName = cst.nextToken();
          String mposv = cst.nextToken();
          double mposvd = Misc.atod( mposv);

          mwso++;

          statscfg.setValue( "" + mposName + ".Plus", mposv);

          // The plus step must be within mposStep ± mposTolerance, e.g. step 5 and tolerance 0.5
          // give 4.5..5.5.
          if ( Math.abs( mposvd - PConfig._globalPConfigFrame.mposStep) > PConfig._globalPConfigFrame.mposTolerance) {
             testErrors.add( "* MPOSSpan " + mposName + " Plus out of range: " + mposvd + " (limit " + (PConfig._globalPConfigFrame.mposStep - PConfig._globalPConfigFrame.mposTolerance) + ":" + (PConfig._globalPConfigFrame.mposStep + PConfig._globalPConfigFrame.mposTolerance) + ")");
             passed = false;
          } // if()
       } // for()

       if ( mwso != 3) {
          testErrors.add( "* MPOS+ did not return 3 channels");
          passed = false;
       } // if()

       // Start negative DC high testing
       buttonStatus( label + ": Minus step inputs");
       PTestUnit.lbbCommand( "I2CBITS " + mposn + " 0 124 0");

       settleAfterChange( label, PConfig._globalPConfigFrame.mposSettle);
       buttonStatus( label + ": Checking levels");

       // Start the pblmpos
       vpso = testRockConsoleCommand( PConfig._globalipAddr, "CONSOLE_PASSWORD", PConfig._globalPConfigFrame.dacSpanDur + 120, 5, "pblmpos");
       if ( vpso.size() == 0) {
          statscfg.setValue( "MPOSSpanError", "Timeout");
          passed = false;
       } // if()

       mwso = 0;
       for (int j=0; j < vpso.size(); j++) {
          System.out.println( "resp" + j + ": " + (String)vpso.get( j));
          
          // Expecting a string in the form of:
          // MPOSn: nn.n
          //  Find the MPOS
          String sch = (String) vpso.get( j);
          int Chi = sch.indexOf( "MPOS");
          if (Chi < 0)
             continue;

          sch = sch.substring( Chi);

          // Parse it
          StringTokenizer cst = new StringTokenizer( sch);
          if (cst.countTokens() != 2)
             continue;

          // Get the channel name
          // Get the 'value'
          String mposName = cst.nextToken();
          String mposv = cst.nextToken();
          double mposvd = Misc.atod( mposv);

          mwso++;

          statscfg.setValue( "" + mposName + ".Minus", mposv);

          // The minus step expects -mposStep, so the value is added before the tolerance check.
          if ( Math.abs( mposvd + PConfig._globalPConfigFrame.mposStep) > PConfig._globalPConfigFrame.mposTolerance) {
             testErrors.add( "* MPOSSpan " + mposName + " Minus out of range: " + mposvd + " (limit " + (-(PConfig._globalPConfigFrame.mposStep - PConfig._globalPConfigFrame.mposTolerance)) + ":" + (-(PConfig._globalPConfigFrame.mposStep + PConfig._globalPConfigFrame.mposTolerance)) + ")");
             passed = false;
          } // if()
       } // for()

       if ( mwso != 3) {
          testErrors.add( "* MPOS- did not return 3 channels");
          passed = false;
       } // if()

       // Set them back to zero
       buttonStatus( label + ": Clearing control inputs");
       PTestUnit.lbbCommand( "I2CBITS 0 0 0 0");

       break;  // end of Case 10 - MPosition


    } // switch()


    // Clear the button status...
    buttonStatus( "");


    return( passed);
  } // runPebbleTest()


  /**
   * Closing the window disposes the dialog but does not interrupt the test thread; only Abort does
   * that.
   */
  protected void processWindowEvent( WindowEvent e) {

      super.processWindowEvent( e);

      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        dispose();
      } // if()

  } // processWindowEvent()


  /**
   * Runs the enabled tests in slot order on its own thread and writes a text report line per test.
   * Each test's readings go into a stats config.
   */
  static class PebbleTestThread extends Thread {
    private final PConfigTestsDlg dlg;

    PebbleTestThread( PConfigTestsDlg parent) {
       dlg = parent;
    } // PebbleTestThread() - Constructor

    public void PebbleTestThread() {
    } // PebbleTestThread()


    public void run() {
      // reportDir "/data" with report "unit7" gives "/data/unit7.txt" and "/data/unit7.cfg". A
      // separator is added only when one is missing.
      String mstr = PConfig._globalPConfigFrame.reportDir;

      if (! mstr.endsWith( File.separator))
         mstr = mstr + File.separator;

      mstr = mstr + dlg._report + ".txt";
      System.out.println( "MainReport: " + mstr);
      String sstr = PConfig._globalPConfigFrame.reportDir;
      if (! sstr.endsWith( File.separator))
         sstr = sstr + File.separator;

      sstr = sstr + dlg._report + ".cfg";
      System.out.println( "StatsReport: " + sstr);
      ConfigFile statscfg = new ConfigFile( sstr);

      try {
        // FileWriter replaces an existing report of the same name.
        BufferedWriter out = new BufferedWriter( new FileWriter( mstr));

        out.write( "PEBBLE BENCH TEST v" + PConfig._globalPConfigFrame.VERSION);
        out.newLine();
        out.write( "Using LBB s/n " + PConfig._globalPConfigFrame._selectedLBB);
        out.newLine();
        out.newLine();

        // Close stays disabled and Abort enabled while tests run. Both flip back after the loop
        // ends or an I/O error stops it.
        dlg.closeButton.setEnabled( false);
        dlg.abortButton.setEnabled( true);

        // length - 1 leaves out the status slot at the end.
        for (int i=0; i < dlg.testButtons.length -1; i++) {

           if ( dlg.aborted)
              break;

           if ( dlg.buttonsEnabled[i] == true) {
              dlg.buttonColor(dlg.testButtons[i], dlg.buttonLabels[i],2);

              // The slot index doubles as the test case number.
              if (dlg.runPebbleTest( i, statscfg)) {
                 dlg.buttonColor(dlg.testButtons[i], dlg.buttonLabels[i],3);
                 out.write( dlg.buttonLabels[i] + ": Pass");
                 out.newLine();
              } else {
                 dlg.buttonColor(dlg.testButtons[i], dlg.buttonLabels[i],4);
                 out.write( dlg.buttonLabels[i] + ": FAIL");
                 out.newLine();

                 // testErrors holds only the test just run.
                 for (int ix=0; ix < dlg.testErrors.size(); ix++) {
                    String mv = (String) dlg.testErrors.get( ix);
                    out.write( "  " + mv);
                    out.newLine();
                  } // for()
              } // if()

           } else {
              out.write( dlg.buttonLabels[i] + ": Skipped");
              out.newLine();
           } // if()

        } // for()


        out.close();
      }
      catch ( IOException e) {
        // An I/O error stops the remaining tests; they are neither run nor reported.
        System.out.println( "* Report file error: " + e.toString());
      } // trycatch

      dlg.closeButton.setEnabled( true);
      dlg.abortButton.setEnabled( false);
   } // run()

  } // PebbleTestThread


  /**
   * Forwards the Abort button to the dialog's handler.
   */
  class PConfigTestsDlg_abort_actionAdapter implements ActionListener {
    PConfigTestsDlg adaptee;

    PConfigTestsDlg_abort_actionAdapter(PConfigTestsDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.abort_actionPerformed(e);
    }
  } // PConfigTestsDlg_abort_actionAdapter


  class PConfigTestsDlg_close_actionAdapter implements ActionListener {
    PConfigTestsDlg adaptee;

    PConfigTestsDlg_close_actionAdapter(PConfigTestsDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  } // PConfigTestsDlg_close_actionAdapter


} // PConfigTestsDlg
