/*
 * Runs a bench test of GPS antennas. A background thread steps an external antenna switch through
 * a reference port and then each test port, reads NMEA text from one serial port, keeps satellite
 * numbers and signal-to-noise ratios from GSV sentences, and rates each port good or bad. The
 * reference is judged against fixed limits from a config file in the user's home directory, and
 * each test port against the reference's results minus configured deviations. The thread, the
 * Swing listeners and the widgets share the thread's state number, the satellite arrays and the
 * status bar. Frame setup builds the widgets and starts the thread, and a click on the action
 * button moves the thread from idle to running.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SystemCall;

/** 
 * GPS antenna tester to verify proper operation of GPS antennas. Runs
 * on Windows only.
 */
public class GPSAntTester 	 
{
    GPSAntTesterFrame frame;
    /**
     * Static so exitApp and the action button's listener can reach the single tester thread;
     * jbInit starts a thread only while this is null.
     */
    static TesterThread _testerThread = null;
    JLabel statusBar;
    ConfigFile cfg = null;
    static final int NUM_PORTS = 4;
    /**
     * Capacity of the shared satellite arrays; a new PRN that arrives when every slot is taken is
     * dropped.
     */
    static final int MAX_SATS = 500;
    AntennaWidget[] antennaPorts = new AntennaWidget[NUM_PORTS];
    /**
     * PRN numbers seen on the selected port, filled from the front, with the first -1 ending the
     * list; snrs holds the matching SNR at the same index. All antenna widgets share these arrays,
     * so every port switch clears them.
     */
    int sats[] = new int[MAX_SATS];
    double snrs[] = new double[MAX_SATS];
    ActionButton actionButton = new ActionButton();
    //Construct the frame
	
    public GPSAntTester(String[] args)
    {                
        // Building the frame also builds the widgets and starts the tester thread, which reaches
        // the frame through the frame constructor's own early assignment of this field.
        frame = new GPSAntTesterFrame(this,args);
	//Validate frames that have preset sizes
	//Pack frames that have useful preferred size info, e.g. from their layout
	if (packFrame) 
	{
	    frame.pack();
	}
	else 
	{
	    // packFrame is false, so the fixed 400 by 500 size set in jbInit is kept and only laid
	    // out.
	    frame.validate();
        }
	//Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Clamping only changes the computed position, not the frame's size, so a frame larger than
	// the screen is placed at 0 instead of at a negative offset.
	Dimension frameSize = frame.getSize();
	if (frameSize.height > screenSize.height)
	{
	    frameSize.height = screenSize.height;
	}
	if (frameSize.width > screenSize.width) 
	{
	    frameSize.width = screenSize.width;
	}
	// On a 1920 by 1080 screen the 400 by 500 frame gets its top-left corner at (760, 290).
	frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	frame.setVisible(true);
    }

    // Select antenna port via the VNX_SWtest switch utility
    void selectPort(int p)
    {
	try
	{
            // Ports are 0-based here and 1-based for the switch utility, so port 0 is passed as
            // "-s 1". The path is passed unquoted: as one element of the array it may hold spaces, and
            // quote marks in it would be part of the name outside Windows.
            String[] s = {vnxPath + "VNX_SWtest" + ".exe", "-s", p+1+""};
            // Without the switch the antenna read is not the port's, so a switch utility that
            // cannot run or fails ends the tester, as a serial port that cannot open does.
            if (SystemCall.run(s, true) != 0)
                throw new IOException("VNX_SWtest -s " + (p+1) + " failed");
        }
	catch ( Exception e )
	{
            GUI.error("Antenna switch failed: " + e.toString());
            exitApp();
	}

        // The purge mark makes the next read drain and drop bytes received from the previous
        // antenna, and clearing empties the shared satellite arrays so the new port's counts start
        // from nothing.
        antennaPorts[p].purgeRequired();
        antennaPorts[p].clearStatistics();
    }
	
    //Exit
    public static void exitApp()
    {
        // The loop flag is cleared and the thread interrupted because it may be sleeping between
        // passes; the static handle is then dropped before the process exits.
        if (_testerThread != null)
        {
            _testerThread.running = false;
            _testerThread.interrupt();
            _testerThread = null;
        }
	System.exit(0);
    }

    //Main entry point
    public static void main(String[] args)
    {
        try 
        {
	    // A failure here only prints the trace, and the default look and feel stays in use.
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
        catch(Exception e) 
        {
	    e.printStackTrace();
	} 

        new GPSAntTester(args);
    } // main

	
    //File | Exit action performed
    class JMenuFileExit_ActionAdapter implements ActionListener 
    {
	private GPSAntTesterFrame adaptee;
		
        /**
         * Both menu adapters only forward the event to the frame's handler for their item.
         */
        JMenuFileExit_ActionAdapter(GPSAntTesterFrame adaptee) 
        {
	    this.adaptee = adaptee;
	}
		
        public void actionPerformed(ActionEvent e) 
        {
	    adaptee.fileExit_actionPerformed(e);
	}
    }

    //Help | About action performed	
    class JMenuHelpAbout_ActionAdapter implements ActionListener 
    {
        private GPSAntTesterFrame adaptee;
	
        JMenuHelpAbout_ActionAdapter(GPSAntTesterFrame adaptee) 
        {
	    this.adaptee = adaptee;
	}
	
        public void actionPerformed(ActionEvent e) 
        {
	    adaptee.jMenuHelpAbout_actionPerformed(e);
	}
    }


    // Antenna port tester loop 
    private static class TesterThread extends Thread 
    {     	
	/**
	 * exitApp clears running to end the loop. state is volatile because the button listener on the
	 * event thread writes it while this thread switches on it.
	 */
	public boolean running;
	public volatile int state;
	public int port;
        public SimpleSerialPort sp;
        /**
         * Seconds of settling after a switch, reused as the number of one-second read retries for
         * a test port.
         */
        public int waitDelay;
        private final GPSAntTester outer;

        private TesterThread(GPSAntTester outer)
        {
          this.outer = outer;
          running = false;
          // Starts at TST_IDLE1 so a click that comes before run begins is treated as idle.
          state = 1;
          port = 0;
          sp = null;
          waitDelay = 0;

        }
        
        public void run()
        {   
            int ps, settleTimer = 0;            
            long settleStart = 0;

            // A read error on the config file is ignored, leaving the getters below with the
            // default arguments they are given.
            outer.cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "GPSAntTester.cfg");
            try { outer.cfg.read(); } catch (IOException e) {}
            waitDelay = outer.cfg.getInt("WaitDelay", 30);
            String prt = outer.cfg.getValue("Port", "COM8");
            outer.vnxPath = outer.cfg.getValue("VNXPath", "C:\\acme\\Q330\\JavaRoot\\projects\\utilities\\src\\acme\\GPSAntTester\\Lab Brick\\Acme Version");
            // A trailing separator is added so selectPort can append the switch program's name
            // directly.
            if ( outer.vnxPath.endsWith(File.separator) == false )  outer.vnxPath += File.separator;
            outer.requiredSatellites = outer.cfg.getInt("ReqNSats", 10);
            outer.deviationSatellites = outer.cfg.getInt("DevNSats", 2);
            outer.requiredSNR = outer.cfg.getDouble("ReqSNR", 26.0);
            outer.deviationSNR = outer.cfg.getDouble("DevSNR", 2.0);
            outer.minimumSNR = outer.cfg.getDouble("MinSNR", 8.0);
            // Serial speed is fixed at 9600 baud; only the port name is configurable.
            ps = 9600;
	    //initialize serial port...
	    try
            { 
                // If the port cannot open, the error is shown and the process exits.
                sp = new SimpleSerialPort(prt, ps, "8N1N");
		sp.connect();     
            } 
            catch ( Exception e ) 
            {
                GUI.error("catch1: " + e.toString());
                exitApp();
            } // try

            running = true;
            // Each loop pass runs one state step; the countdown states sleep one second per pass
            // and decrement settleTimer.
            state = TST_IDLE1;
            while (running == true)
            {                
                switch(state)
                {
                    // Initialize controls and settle time
               
                    case TST_IDLE1:
                        // Idle entry puts every widget back to the no-information look, switches
                        // in the reference antenna and allows waitDelay seconds to settle.
                        port = 0;
                        outer.frame.statusMsg("Initializing");
                        outer.actionButton.setState("GO");
                        outer.antennaPorts[0].setInitializing();
                        outer.antennaPorts[1].setInitializing();
                        outer.antennaPorts[2].setInitializing();
                        outer.antennaPorts[3].setInitializing();
                        outer.selectPort(0);
                        settleTimer= waitDelay;
                        state = TST_IDLE2;
                    break;
               
                    case TST_IDLE2:
                        // Each pass shows the seconds left; with WaitDelay 30 this takes about 30
                        // one-second passes before reading begins.
                        outer.antennaPorts[0].setState(STATE_SETTLING);
                        outer.antennaPorts[0].setColor(_settleColor);
                        outer.frame.statusMsg("Settling port " + port + " ("+ settleTimer +")");
                        if (settleTimer > 0)
                        {
                            Misc.sleep(1000);
                            settleTimer--;
                            break;
                        }
                        // settleStart marks the end of settling, and readGPSInfo measures its
                        // too-early window from it.
                        settleStart = System.currentTimeMillis();
                        state = TST_IDLE3;
                    break;

                    case TST_IDLE3:                
                        outer.frame.statusMsg("Idle");
                        // The reference is read over and over while idle, so its satellite count
                        // and average SNR, kept in its widget fields, stay current until the
                        // button starts a run.
                        outer.antennaPorts[0].readGPSInfo(sp, settleStart);
                    break;
                
                    // Entered only when the button listener sets it after the reference was rated
                    // good.
                    case TST_RUNNING1:
                        port = 1;
                        state = TST_RUNNING2;
                    break;

                    case TST_RUNNING2:
                        outer.frame.statusMsg("Selecting port " + port);
                        // Switching clears the shared arrays, but the reference widget's
                        // nSatellites and avgSNR fields keep the values that test ports are
                        // compared with.
                        outer.selectPort(port);
                        outer.antennaPorts[port].setState(STATE_SETTLING);
                        outer.antennaPorts[port].setColor(_settleColor);
                        settleTimer = waitDelay;
                        state = TST_RUNNING3;
                    break;

                    case TST_RUNNING3:
                        outer.frame.statusMsg("Settling port " + port + " ("+ settleTimer +")");
                        if (settleTimer > 0)
                        {
                            Misc.sleep(1000);
                            settleTimer--;
                            break;
                        }
                        // After settling, the timer is reloaded as the read budget: up to
                        // waitDelay one-second retries.
                        settleTimer = waitDelay;
                        settleStart = System.currentTimeMillis();
                        state = TST_RUNNING4;
                    break;

                    case TST_RUNNING4:                
                        outer.frame.statusMsg("Reading port " + port  + " ("+ settleTimer +")");
                        outer.antennaPorts[port].readGPSInfo(sp, settleStart);
                        // A good rating ends this port at once; otherwise it is read again after a
                        // one-second pause until the budget runs out.
                        if (outer.antennaPorts[port].state == STATE_GOOD)
                        {
                            state = TST_RUNNING5;
                            break;
                        }
                        if ( settleTimer > 0 ) 
                        {
                            Misc.sleep(1000); // 1 sec pause loop
                            settleTimer--;
                            break;
                        }
                        // Any rating other than good once the budget is spent, including not-yet,
                        // is recorded as bad.
                        outer.antennaPorts[port].state = STATE_BAD;
                        state = TST_RUNNING5;
                    break;
               
                    case TST_RUNNING5:
                        port++;
                        // numUnits is the NumUnits setting minus one, so with the default of 4 the
                        // run covers ports 1, 2 and 3 and completes after port 3.
                        if (port > outer.numUnits)
                        {
                            outer.frame.statusMsg("Test complete");
                            outer.actionButton.setState("Complete");                            
                            // TST_COMPLETE stays until a button click sets TST_IDLE1 to start
                            // over.
                            state = TST_COMPLETE;
                            break;
                        }
                        state = TST_RUNNING2;
                    break;                
                } // switch(state)
            } // while (running == true)
            exitApp();
        }	
    } // TesterThread
    	

    // Action button to start test
    private class ActionButton
    {
        /**
         * The action button's label shows the phase: "--" before the thread first idles, GO while
         * idle, Complete after a run.
         */
        public JButton button = new JButton();
        public String title;

        ActionButton()
        {
            setState("--");
            button.setPreferredSize(new Dimension(300, 70));
            // Style 1 is Font.BOLD.
            button.setFont(new java.awt.Font("Dialog", 1, 18));
            setColor(Color.blue);
            button.addActionListener(new ButtonClickListener());
        }

        void setColor(Color x)
        {
            button.setBackground(x);
            button.setForeground(Color.white);
            button.setContentAreaFilled(false);
            button.setBorder(BorderFactory.createRaisedBevelBorder());
            button.setOpaque(true);
        }

        void setState(String s)
        {
            title = s;
            button.setText(title);
        }

        private class ButtonClickListener implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                // TST_IDLE is the highest idle step number, so this branch covers all three idle
                // steps; a run starts only once the reference is rated good.
                if ( _testerThread.state <= TST_IDLE )
                {
                    // Ratings at or below STATE_SETTLING mean the reference has none yet; a
                    // not-yet rating gets no message and does not start the run.
                    if ( antennaPorts[0].state <= STATE_SETTLING )
                    {
                        GUI.info("*Test is initializing, or not ready*");
                    }

                    if ( antennaPorts[0].state == STATE_BAD )
                    {
                        GUI.error(antennaPorts[0].title + "\n\n" + antennaPorts[0].status);
                    }
              
                    if ( antennaPorts[0].state == STATE_GOOD )
                    {
                        _testerThread.state = TST_RUNNING1;  // Good start data
                    }
                }
                else
                {
                    // Values 10 to 15 are the running steps; the only other value the thread sets
                    // is TST_COMPLETE, which allows a restart.
                    if ( _testerThread.state <= TST_RUNNING )
                    {
                        GUI.error("*Test is running now*");
                    }
                    else
                    {
                        if ( _testerThread.state == TST_COMPLETE )
                        {
                            // A restart goes back through idle initialization and reference
                            // settling.
                            _testerThread.state = TST_IDLE1;
                        }
                    }                            
                }
            } // actionPerformed  
        } // ButtonClickListener 
    } // ActionButton
           
    // Widget to select antennas and display positive statistics
    private class AntennaWidget
    {    
        /**
         * One widget per switch port, with port 0 as the reference; its button color shows the
         * rating, and a click shows the title and status text.
         */
        public JButton button; 
		
        public String status; // Line#1-2 status of port antenna        	
        public String title; // Title of port antenna        	
        public int port; // Port address
        public int state; // Current status        	
        public int lastState = -1; // Previous status        	
        /**
         * NMEA parser state kept across calls: gpsbuf holds the partial line, checksum the running
         * XOR after '$', offeredChecksum the hex value after '*', and verifyChecksum whether '*'
         * was seen. A line split across two reads is finished on the next call.
         */
        public StringBuffer gpsbuf = null;
        public int checksum = 0;
        public boolean verifyChecksum = false;
        public int offeredChecksum = 0;
        /**
         * True after a switch; sentences completed during the next drain are ignored.
         */
        public boolean purgeNeeded = true;
        public int nSatellites = 0;
        public double avgSNR = 0.0;
        	
        AntennaWidget(int num, String label)
        {
            port = num;
            title = label;
            button = new JButton(label);
            button.setPreferredSize(new Dimension(300, 70));
            button.setFont(new java.awt.Font("Dialog", 1, 18));
            setColor(_startupColor);
            button.addActionListener(new ButtonClickListener());                
            status = "No information yet";
            gpsbuf = new StringBuffer();
            state = STATE_UNKNOWN;
        }

        /**
         * The color is compared by reference with the shared constants, and only red and dark gray
         * get white text.
         */
        void setColor(Color x) 
        {  
           button.setBackground(x);
           button.setContentAreaFilled(false);
           button.setBorder(BorderFactory.createRaisedBevelBorder());
           button.setOpaque(true);               
            
           // Light text on the dark backgrounds
           if (x == _errColor || x == _notyetColor) button.setForeground(Color.white);
           else button.setForeground(Color.black);
        }   

	void setStatus(String x)
        {
            status = x;
        }

	void setState(int x)
        {
            state = x;
        }
        

        /**
         * Resets the look and the rating, but not the parser buffer or the statistics.
         */
        void setInitializing()
        {
            setColor(_startupColor);
            status = "No information yet";
            state = STATE_UNKNOWN;
        }
        
        //
        // Read GPS info 
        //
        void readGPSInfo(SimpleSerialPort sp, long stTm)
        {       
            // Drains every byte available now, then rates the port from whatever the shared arrays
            // hold so far.
            try {
                if ( sp.isConnected() == true ) {
                    int inV;
                    while ( sp.getInputStream().available() > 0 ) {        
                        if ( (inV = sp.getInputStream().read()) < 0 )
                            continue;
                        // CR (13) and LF (10) end a line; with CRLF endings the LF finds an empty
                        // buffer and is skipped.
                        if ( inV != 10 && inV != 13 ) {
                            gpsbuf.append((char)inV);
                            if ( inV == '$' ) {            
                                checksum = 0;
                                // 0xFFFF can never equal the 8-bit running XOR, so a line with no
                                // '*' field is rejected.
                                offeredChecksum = 0xFFFF;
                            }
                            else {
                                // From '*' onward the characters are the sent checksum, not data.
                                if ( inV == '*' ) {            
                                    offeredChecksum = 0;
                                    verifyChecksum = true;
                                }
                                else {
                                    if ( verifyChecksum )  {            
                                        if ( inV >= '0' && inV <= '9' ) inV -= '0';
                                        if ( inV >= 'A' && inV <= 'Z' ) inV = inV - 'A' + 10;
                                        // Hex digits fold into an 8-bit value: for "*7A", 7 and
                                        // then (7 << 4) + 10 = 0x7A.
                                        offeredChecksum = ((offeredChecksum << 4) + inV) & 0xff;
                                    }
                                    else {            
                                        // Only characters between '$' and '*' enter the XOR; the
                                        // two marks themselves do not.
                                        checksum = (checksum ^ inV) & 0xff;
                                    } // else (- verifyChecksum -)
                                } // else (- inV != '*' -)
                            } // else (- inV != '$' -)
                        }
                        else {
                            if ( gpsbuf.length() > 0 ) {
                                // Only lines whose XOR equals the sent checksum are parsed; the
                                // buffer and checksum mode are reset either way.
                                if ( checksum == offeredChecksum )                    
                                    processGPSCmd(gpsbuf.toString());
                                gpsbuf = new StringBuffer();
                                verifyChecksum = false;
                            } // if ( gpsbuf.length() > 0 )
                        } // else (- inV == 10 || inV == 13 -)
                    } // while ( available() > 0)

                    // The purge flag drops after one full drain, so sentences count from the next
                    // call on.
                    purgeNeeded = false;
                } // if ( sp.isConnected() == true )
                else {
                    frame.statusMsg("Port disconnected");
                } // else (- sp.isConnected() == true -)
            } // try
            catch ( Exception e ) {
                GUI.error("catch2: " + e.toString());
                exitApp();
            } // catch ( Exception e )

            // The reference uses fixed limits from the config; each test port is compared with the
            // reference's last results.
            if ( port == 0 )
            {
                lastState = state;
                state = STATE_GOOD;
                String nStat = "";
                String sig;
                int nSnr = 0;
                double sumSnr = 0.0;
                
                // Count number of sats located
                for (nSatellites = 0; nSatellites < MAX_SATS; nSatellites++ )
                {
                    // The count is the length of the -1-terminated list, which is the number of
                    // distinct PRNs accepted since the last clear.
                    if (sats[nSatellites] == -1) break;
                }
                // With ReqNSats 10, nine satellites rate bad and ten pass.
                if (nSatellites < requiredSatellites)
                {
                    nStat = nSatellites + " satellites seen, " + requiredSatellites + " needed\n";
                    state = STATE_BAD;
                }
                else
                    nStat = nSatellites + " satellites seen\n";
                // Average SNR of sats
                nSnr = 0;
                sumSnr = 0.0;
                for (int j = 0; j < MAX_SATS; j++)
                {
                    if ( sats[j] == -1 ) break;                          
                    sumSnr += snrs[j];
                    System.out.println("Port: " + port + " snr["+j+"]: " + snrs[j]);                    
                    nSnr++;
                }
                // No satellites gives an average of 0.0, which fails any positive ReqSNR.
                if ( nSnr > 0 )
                {
                    avgSNR = sumSnr/nSnr;
                }
                else
                {
                    avgSNR = 0.0;                
                }
                System.out.println("Port: " + port + " AvgSNR: " + avgSNR);                    
                // With the default ReqSNR of 26.0, an average of 25.9 is bad and 26.0 is good.
                if ( avgSNR < requiredSNR )
                {
                    sig = nStat + "Average SNR of " + Misc.places(avgSNR, 1) +
                            " too low, " + Misc.places(requiredSNR, 1) + " needed";
                    state = STATE_BAD;
                }
                else
                {
                    sig = nStat + "Average SNR " + Misc.places(avgSNR, 1);
                }
                setStatus(sig);

                // Too early to call it bad until the wait period is nearly over
                if ( state == STATE_BAD &&
                     System.currentTimeMillis() < (stTm + _testerThread.waitDelay*1000 - 5000) )
                {
                    // A bad result shows as not yet until five seconds before the wait ends: with
                    // WaitDelay 30, results before settleStart + 25000 ms are downgraded.
                    state = STATE_NOTYET;                  
                }
            }
            else
            {
                //we want to compare port to 0, and have it be greater or as good as 0.
                //if we get bad info...  it just loops for a bit.

  	        lastState = state;
                state = STATE_GOOD;
                String nStat = "";
                String sig;
                int nSnr = 0;
                double sumSnr = 0.0;
                for (nSatellites = 0; nSatellites < MAX_SATS; nSatellites++)
                {
                    if (sats[nSatellites] == -1)   break;
                }
                // With a reference of 12 satellites and DevNSats 2, a test port needs at least 10.
                if (nSatellites < antennaPorts[0].nSatellites - deviationSatellites)
                {
                    nStat = nSatellites + " satellites seen, " + (antennaPorts[0].nSatellites - deviationSatellites) + " needed\n";
                    state = STATE_BAD;
                }
                else
                    nStat = nSatellites + " satellites seen\n";				    
                nSnr = 0;
                sumSnr = 0.0;
                for (int j=0; j<MAX_SATS; j++)
                {
                    if ( sats[j] == -1 ) break;                          
                    sumSnr += snrs[j];
                    System.out.println("Port: " + port + " snr["+j+"]: " + snrs[j]);                    
                    nSnr++;
                }
                if ( nSnr > 0 )
                {
                    avgSNR = sumSnr/nSnr;
                }
                else
                {
                    avgSNR = 0.0;                
                }
                System.out.println("Port: " + port + " AvgSNR: " + avgSNR);                    
                // With a reference average of 30.0 and DevSNR 2.0, a test port needs 28.0 or more.
                if (avgSNR < antennaPorts[0].avgSNR - deviationSNR)
                {
                    sig = nStat + "Average SNR of " + Misc.places(avgSNR, 1) +
                            " too low, " + Misc.places(antennaPorts[0].avgSNR - deviationSNR, 1) + " needed";
                    state = STATE_BAD;
                }
                else
                {
                    sig = nStat + "Average SNR " + Misc.places(avgSNR, 1);
                }
                setStatus(sig);
                // Too early to call it bad until the wait period is nearly over
                if ( state == STATE_BAD &&
                     System.currentTimeMillis() < (stTm + _testerThread.waitDelay*1000 - 5000) )
                {
                    state = STATE_NOTYET;                  
                }
            }

            // The button is recolored only when the rating differs from the one before this call.
            if (state != lastState)
            {
                switch (state)
                {
                default:
                    break;

                case STATE_UNKNOWN:
                    setColor(_startupColor);
                    break;

                case STATE_NOTYET:
                    setColor(_notyetColor);
                    break;

                case STATE_SETTLING:
                    setColor(_settleColor);
                    break;

                case STATE_BAD:
                    setColor(_errColor);
                    break;

                case STATE_GOOD:
                    setColor(_okColor);
                    break;                    
                }
            }
        } // readGPSInfo
            	
        //
        // Process GPS command
        //
        void processGPSCmd(String cmd)
        {    
            // Nothing is parsed while a purge is pending or for text not starting with '$'.
            if ( purgeNeeded == true || cmd.startsWith("$") == false ) 
                return;
            // Commas come back as tokens, so an empty field appears as two commas in a row rather
            // than as an empty token.
            StringTokenizer st = new StringTokenizer(cmd, ",", true);
            if ( st.hasMoreTokens() == false ) 
                return;
            // The first token is like "$GPGSV"; dropping its first three characters leaves the
            // sentence type for any two-letter talker.
            if ( st.nextToken().substring(3).equalsIgnoreCase("GSV") == false ) 
                return;
            int tokenCount = st.countTokens();
            int commaCount;
            // More than 13 remaining tokens means the 7 header tokens (message count, message
            // number, satellites in view, with their commas) plus at least one 7-token satellite
            // block.
            if ( tokenCount <= 13 ) 
                return;
            String tok;
            
            // Stops after the fourth comma, where the first satellite's PRN follows.
            for ( commaCount = 0; commaCount < 4; ) {    // comma---#,comma---?,comma
                tok = st.nextToken();
                if ( tok.equals(",") == true ) commaCount++;
            }
            // A block is PRN, elevation, azimuth and SNR with commas between; the sentence's last
            // block has no trailing comma and so holds exactly seven tokens.
            while ( st.countTokens() >= 7 ) { // ?,pEl,comma,pAzi,comma,pSnr,commaMayb
                int prn = Misc.atoi(st.nextToken());
                st.nextToken();
                st.nextToken(); // elevation (ignored)
                st.nextToken();
                st.nextToken(); // azimuth (ignored)
                st.nextToken();
                String snrStr = st.nextToken();
                double snr = 0;    
                // An empty SNR field returns the comma itself, which already separates the next
                // block, so nothing more is taken; otherwise the comma after the SNR is skipped
                // when there is one.
                if ( snrStr.equals(",") == false ) {
                    // The sentence's last SNR carries its checksum, e.g. "35*7A".
                    snr = Misc.atod(snrStr.split("\\*")[0]);
                    if ( st.hasMoreTokens() )
                        st.nextToken();
                }    
                // Only SNRs from MinSNR up to just below 40 are kept.
                if (snr >= minimumSNR && snr < 40)
                {
                    for (int j = 0; j < MAX_SATS; j++)
                    {
                        // A PRN already listed gets its SNR replaced, and a new one takes the
                        // first -1 slot: with sats [5, 12, -1], PRN 12 updates slot 1 and PRN 7
                        // fills slot 2.
                        if (sats[j] == prn || sats[j] == -1)
                        {
                            sats[j] = prn;
                            snrs[j] = snr;
                            break;
                        }
                    }
                }        
            } // while ( st.countTokens() >= 7 )
        } // processGPSCmd

        // Need to be read at least once to eliminate left-over data
	public void purgeRequired()
        {
            purgeNeeded = true;
	}
        
        // Must be clear to enable new count process
	public void clearStatistics()
        {
            // nSatellites and avgSNR belong to this widget, but the -1 fill empties the arrays
            // every widget shares.
            nSatellites = 0;
            avgSNR = 0.0;
            for (int j = 0; j < MAX_SATS; j++)
            {
                sats[j] = -1;
            }
	}

    	// GPS information click probe
        private class ButtonClickListener implements ActionListener  
        {    	
            public void actionPerformed(ActionEvent e)
            {                
                // Shows the last status text from readGPSInfo, or the initial placeholder.
                GUI.info(title + "\n\n" + status);
            }
        } // ButtonClickListener
    }  // AntennaWidget
	
    /**
     * Main window; it also reads NumUnits, builds the widgets and menus, and starts the tester
     * thread.
     */
    private static class GPSAntTesterFrame extends JFrame 
    {
        JPanel contentPane;
        BorderLayout borderLayout1 = new BorderLayout();
        JPanel jPanel1 = new JPanel();
        GridLayout gridLayout2 = new GridLayout();
        JPanel jPanel2 = new JPanel();
        BorderLayout borderLayout3 = new BorderLayout();
        private final GPSAntTester outer;
	
        //Construct the frame
        public GPSAntTesterFrame(GPSAntTester parent, String[] args)
        {
            outer = parent;
            // Assigned before jbInit starts the tester thread, whose first states call
            // frame.statusMsg before the outer constructor's own assignment would happen.
            outer.frame = this;
            // Window events must be enabled for processWindowEvent to receive the close request.
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            try 
            {
                jbInit();
	    }
            catch(Exception e) 
            {
                e.printStackTrace();
	    }
        }
	
        //Component initialization
        private void jbInit() throws Exception 
        {
            GUI.setIconFile("kmilogo.gif");
            GUI.setGUIObject(this);
            Image img = Toolkit.getDefaultToolkit().getImage(getClass().getResource("kmilogo.gif"));
            setIconImage(img);
			
            contentPane = (JPanel) this.getContentPane();
            this.setSize(new Dimension(400, 500));
            this.setTitle("GPS Antenna Tester");
            // Status bar
            outer.statusBar = new JLabel();
            outer.statusBar.setBackground(Color.black);
            outer.statusBar.setForeground(Color.red);
            outer.statusBar.setText("Ready");
            // Button layout
            gridLayout2.setColumns(1);
            // Five rows hold the reference, three test ports and the action button.
            gridLayout2.setRows(5);
            gridLayout2.setVgap(5);
            jPanel1.setLayout(gridLayout2);
            jPanel2.setLayout(borderLayout3);           
            // Antenna buttons
            outer.antennaPorts[0] = outer.new AntennaWidget(0, "Reference");
            outer.antennaPorts[1] = outer.new AntennaWidget(1, "Test Port 1");
            outer.antennaPorts[2] = outer.new AntennaWidget(2, "Test Port 2");
            outer.antennaPorts[3] = outer.new AntennaWidget(3, "Test Port 3");   
            // action button
            outer.actionButton = outer.new ActionButton();
            
            outer.cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "GPSAntTester.cfg");
            try { outer.cfg.read(); } catch (IOException e) {}
            // NumUnits counts the reference too; after the decrement numUnits is the highest test
            // port index, used by both the button loop below and the run loop.
            outer.numUnits = outer.cfg.getInt("NumUnits", 4);
            outer.numUnits--;

            jPanel1.add(outer.antennaPorts[0].button);
            for (int i=1; i<=outer.numUnits; i++) {           
                jPanel1.add(outer.antennaPorts[i].button);              
            }            
            jPanel1.add(outer.actionButton.button);              
            
            jPanel2.add(outer.statusBar, java.awt.BorderLayout.SOUTH);
            contentPane.add(jPanel1, java.awt.BorderLayout.NORTH);
            contentPane.add(jPanel2, java.awt.BorderLayout.SOUTH);
            outer.jMenuFile.setMnemonic('F');
            outer.jMenuFile.setText("File");
            outer.jMenuFileExit.setMnemonic('X');
            outer.jMenuFileExit.setText("Exit");
            outer.jMenuFileExit.addActionListener(outer.new JMenuFileExit_ActionAdapter(this));
            outer.jMenuHelp.setMnemonic('H');
            outer.jMenuHelp.setText("Help");
            outer.jMenuHelpAbout.setMnemonic('A');
            outer.jMenuHelpAbout.setText("About");
            outer.jMenuHelpAbout.addActionListener(outer.new JMenuHelpAbout_ActionAdapter(this));
            outer.jMenuFile.add(outer.jMenuFileExit);
            outer.jMenuHelp.add(outer.jMenuHelpAbout);
            outer.jMenuBar.add(outer.jMenuFile);
            outer.jMenuBar.add(outer.jMenuHelp);
            this.setJMenuBar(outer.jMenuBar);           
            
            // Instantiate thread and start it if it does not exist yet
            if ( _testerThread == null)
            {
                // Started last, once the status bar, widgets and action button it uses exist.
                _testerThread = new TesterThread(outer);
                _testerThread.start();
            }
        }

        // Help | About
        public void jMenuHelpAbout_actionPerformed(ActionEvent e) 
        {
            // Port numbers in this text are the switch's 1-based ones, as passed by selectPort.
            GUI.info("Acme GPS Antenna Tester\nv1.2" + "\n\n" +
                     "Config parameters in user/GPSAntTester.cfg\n" +
                     "Reference antenna connected to port 1\n" +
                     "Antennas to test connected to ports 2-4" + "\n\n" +
                     "Colors:" + "\n" +                     
                     "Light gray - No information" + "\n" +
                     "Orange - Input stabilizing" + "\n" + 
                     "Dark gray - Too early to tell" + "\n" + 
                     "Red - Bad" + "\n" + 
                     "Green - Good");
        }
		
        // File | Exit
        public void fileExit_actionPerformed(ActionEvent e) 
        {
	    exitApp();
            System.exit(0);
        }
	
        // Overridden so we can exit when window is closed
        protected void processWindowEvent(WindowEvent e) 
        {
            // The superclass handles the event first; closing the window then stops the tester and
            // ends the process.
            super.processWindowEvent(e);
            if (e.getID() == WindowEvent.WINDOW_CLOSING) 
            {
                exitApp();
                System.exit(0);
            }
        }
	
        //
        // Show status at the bottom
        //
        public void statusMsg(String msg)
        {
            // Every settling, reading and completion message goes through this one label.
            outer.statusBar.setText( msg );
        }
	
    }  // GPSAntTesterFrame

    /**
     * Overwritten from NumUnits in jbInit.
     */
    int numUnits = 3;
    /**
     * Limits loaded from the config when the tester thread starts; these zeros hold only before
     * that.
     */
    int requiredSatellites = 0;
    int deviationSatellites = 0;
    double requiredSNR = 0;
    double deviationSNR = 0;
    double minimumSNR = 0;
    /**
     * Folder of the switch utility, ending with a separator once loaded.
     */
    String vnxPath = "";
    
    private static Color _startupColor = Color.lightGray; // Idle
    private static Color _settleColor = Color.orange;     // Settling        
    private static Color _okColor = Color.green;          // Processed good
    private static Color _errColor = Color.red;           // Processed bad
    private static Color _notyetColor = Color.darkGray;   // Too early to tell

    /**
     * Numeric order matters: the button listener treats values up to STATE_SETTLING as not rated
     * yet.
     */
    static final int STATE_INIT = -1; // Initialize status (process)
    static final int STATE_UNKNOWN = 0; // Idle with No information yet        	
    static final int STATE_SETTLING = 1; // Stabilize misc status (process)        	
    static final int STATE_NOTYET = 2; // Too early to tell        	
    static final int STATE_GOOD = 3; // Positive        	
    static final int STATE_BAD = 4; // Negative        	  
    
    static final int TST_IDLE1 = 1;
    static final int TST_IDLE2 = 2;
    static final int TST_IDLE3 = 3;
    /**
     * TST_IDLE and TST_RUNNING are upper bounds for the button listener's range tests, not steps
     * the loop switches on; TST_IDLE equals TST_IDLE3.
     */
    static final int TST_IDLE = 3;
    static final int TST_RUNNING1 = 10;
    static final int TST_RUNNING2 = 11;
    static final int TST_RUNNING3 = 12;
    static final int TST_RUNNING4 = 13;
    static final int TST_RUNNING5 = 14;
    static final int TST_RUNNING = 15;
    static final int TST_COMPLETE = 30;

    private JMenuBar jMenuBar = new JMenuBar();
    private JMenu jMenuFile = new JMenu();
    private JMenuItem jMenuFileExit = new JMenuItem();
    private JMenu jMenuHelp = new JMenu();
    private JMenuItem jMenuHelpAbout = new JMenuItem();
    
    /**
     * False, so the constructor validates the frame instead of packing it.
     */
    boolean packFrame = false;
}
