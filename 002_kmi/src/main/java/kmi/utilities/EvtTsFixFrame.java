/*
 * Shifts the timestamps in EVT recording files forward by 1024 GPS weeks when a file's start year
 * falls inside a configured inclusive range, and rewrites each file in place. With no arguments
 * the constructor builds a Swing window whose open button lets the user pick files. With an
 * argument it processes that one path at once and then exits, or returns if asked to. Before each
 * batch the year bounds are read from evttsfix.ini in the user's home directory, which the setup
 * dialog writes. processFiles loads each file through GenericEvent, shifts the times, writes the
 * file back, logs to the text area and prints one CSV result line to stdout.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.altus.GenericEvent;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;

public class EvtTsFixFrame extends JFrame
{
   JPanel contentPane;
   ImageIcon image0;
   ImageIcon image1;
   ImageIcon image3;
   JTextArea textArea = new JTextArea();
   JScrollPane jScrollPane1 = new JScrollPane();
   ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
   JButton setupButton = new JButton();
   JButton aboutButton = new JButton();
   JButton openButton = new JButton();
   JToolBar toolBar = new JToolBar();
   BorderLayout borderLayout1 = new BorderLayout();
   JPanel jPanel2 = new JPanel();
   JLabel statusBar = new JLabel();
   BorderLayout borderLayout3 = new BorderLayout();
   /**
    * Paths that processFiles walks in order, filled either from the first command-line argument or
    * from the file chooser selection.
    */
   String [] _dfiles = null;
   String _filePath = null;

   /**
    * Inclusive bounds on the GMT year of a file's start time; files outside them are left
    * untouched. Both are overwritten from the ini file before processing.
    */
   int _earliestYear = 1982;
   int _latestYear = 2016;

   //Length of 1024 GPS weeks, in milliseconds
   private static final long OFFSET_1024 = 619315200000L;

   //Construct the frame
   public EvtTsFixFrame ( String[] fll )
   {
      // No arguments means interactive mode: window events are enabled so processWindowEvent can
      // exit on close, and the components are built; this constructor does not make the frame
      // visible.
      if (fll.length < 1)
      {
         //start as an application
         enableEvents(AWTEvent.WINDOW_EVENT_MASK);
         try
         {
            jbInit();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else
      {
         // Batch mode: a missing or unreadable ini file is ignored, so the second argument of each
         // getInt is what remains in use.
         ConfigFile cf = new ConfigFile(System.getProperty("user.home")+
            File.separatorChar+"evttsfix.ini");
         try { cf.read(); } catch (IOException ioE) { };

         _earliestYear = cf.getInt("earliestYear", 1982);
         _latestYear = cf.getInt("latestYear", 2016);

         //app started in command line mode
         _dfiles = new String[1];
         // Only the first argument is processed; any further arguments are ignored.
         _dfiles[0] = fll[0];
         processFiles();

         //exit application
         System.exit(0);
      }
   }

   /**
    * Behaves like the one-argument constructor, except that batch mode returns instead of exiting
    * when exitWhenDone is false, so the caller's JVM keeps running.
    */
   public EvtTsFixFrame ( String[] fll, boolean exitWhenDone )
   {
      if (fll.length < 1)
      {
         //start as an application
         enableEvents(AWTEvent.WINDOW_EVENT_MASK);
         try
         {
            jbInit();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else
      {
         ConfigFile cf = new ConfigFile(System.getProperty("user.home")+
            File.separatorChar+"evttsfix.ini");
         try { cf.read(); } catch (IOException ioE) { };

         _earliestYear = cf.getInt("earliestYear", 1982);
         _latestYear = cf.getInt("latestYear", 2016);

         //app started in command line mode
         _dfiles = new String[1];
         _dfiles[0] = fll[0];
         processFiles();

         //exit application
         if (exitWhenDone)
         {
            System.exit(0);
         }
      }
   }

   //Component initialization
   private void jbInit() throws Exception
   {
      //Set icon and register the GUI object
      GUI.setIconFile("kmilogo.gif");
      GUI.setGUIObject(this);
      setIconImage(Toolkit.getDefaultToolkit().getImage(
                   EvtTsFixFrame.class.getResource("kmilogo.gif")));

      //load icon images
      image0 = new ImageIcon(EvtTsFixFrame.class.getResource("Wizard.gif"));
      image1 = new ImageIcon(EvtTsFixFrame.class.getResource("open.gif"));
      image3 = new ImageIcon(EvtTsFixFrame.class.getResource("help.gif"));

      contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(borderLayout1);
      this.setSize(new Dimension(600, 300));
      this.setTitle("EvtTsFix");
      textArea.setBorder(BorderFactory.createRaisedBevelBorder());
      textArea.setText("");
      setupButton.setIcon(image0);
      setupButton.addActionListener(new EvtTsFixFrame_setupButton_actionAdapter(this));
      setupButton.setToolTipText("Setup EvtTsFix");
      aboutButton.setIcon(image3);
      aboutButton.addActionListener(new EvtTsFixFrame_aboutButton_actionAdapter(this));
      aboutButton.setToolTipText("Help");
      openButton.setIcon(image1);
      openButton.addActionListener(new EvtTsFixFrame_openButton_actionAdapter(this));
      openButton.setToolTipText("Open EVT files to potentially fix");
      statusBar.setBackground(Color.black);
      statusBar.setForeground(Color.red);
      statusBar.setText("Ready");
      jPanel2.setLayout(borderLayout3);
      contentPane.add(toolBar, BorderLayout.NORTH);
      toolBar.add(setupButton);
      toolBar.add(openButton);
      toolBar.add(aboutButton);
      contentPane.add(jScrollPane1, BorderLayout.CENTER);
      jScrollPane1.getViewport().add(textArea, null);
      contentPane.add(jPanel2, BorderLayout.SOUTH);
      jPanel2.add(statusBar, BorderLayout.SOUTH);
   }

   //File | Exit action performed
   public void fileExit_actionPerformed(ActionEvent e)
   {
      System.exit(0);
   }

   //Overriden so we can exit when window is closed
   protected void processWindowEvent(WindowEvent e)
   {
      // The superclass handles the event first; on closing, the whole JVM then exits rather than
      // only this frame.
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
         System.exit(0);
      }
   }

   void setupButton_actionPerformed(ActionEvent e)
   {
      EvtTsFixSetupDlg dlg = new EvtTsFixSetupDlg(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = getSize();
      Point loc = getLocation();
      // Centres the dialog over the frame: a 600x300 frame at (100,100) and a 200x100 dialog give
      // x = (600-200)/2+100 = 300 and y = (300-100)/2+100 = 200.
      dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
      // Because the dialog is modal, show blocks until the dialog disposes itself on OK or Cancel.
      dlg.setModal(true);
      dlg.show();
   }

   void aboutButton_actionPerformed(ActionEvent e)
   {
      GUI.info("EvtTsFix - v1.3\nCopyright (c) 2018, Acme Sensors Ltd.");
   }

   /**
    * The ini file is read twice here: readParams refreshes the dialog's static copies, then the
    * frame reads PATH and the year bounds into its own fields, which are the ones processFiles
    * uses.
    */
   void openButton_actionPerformed(ActionEvent e)
   {
      //Read configuration parameters from the configuration file.
      EvtTsFixSetupDlg.readParams();

      //Set the initial status message.
      statusMsg("Ready");

      //Shift GPS milestones and EVT start/trigger times for files whose
      //start year lies within the configured range

      ConfigFile cf = new ConfigFile(System.getProperty("user.home")+
         File.separatorChar+"evttsfix.ini");
      // Read errors are swallowed, so the home directory and the default years apply when the file
      // is absent.
      try { cf.read(); } catch (IOException ioE) { };
      _filePath = cf.getValue("PATH", System.getProperty("user.home"));
      _earliestYear = cf.getInt("earliestYear", 1982);
      _latestYear = cf.getInt("latestYear", 2016);

      //prompt for EVT files to fix
      JFileChooser dlg = new JFileChooser(_filePath);
      dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
      dlg.setMultiSelectionEnabled(true);
      dlg.setDialogTitle("Open EVT files to fix");
      // Cancelling returns before the log is cleared, so the previous results stay visible.
      if (dlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      {
         return;
      }

      initGUIForTest();

      File [] selectedFiles = dlg.getSelectedFiles();
      if (selectedFiles.length > 0)
      {
         _dfiles = new String[selectedFiles.length];
         for (int i=0; i<selectedFiles.length; i++)
            _dfiles[i] = selectedFiles[i].getPath();
      }

      //update the ini file path
      cf.setValue("PATH", dlg.getCurrentDirectory().getPath());
      // The chosen directory is stored as PATH so the next chooser opens there; a failed write is
      // ignored.
      try { cf.write(); } catch (IOException ioE) { };
      _filePath = dlg.getCurrentDirectory().getPath();

      // Runs on the Swing event thread, so the window does not repaint until every selected file
      // has been handled.
      processFiles();

      statusMsg("Conversion completed");
   }


   /**
    * Each file ends with an outcome: 0 when its times were shifted and written, 1 when it was
    * skipped (wrong instrument type or start year out of range), and -1 when its header or samples
    * could not be read or an IOException occurred.
    */
   void processFiles()
   {
      for (int i=0; i<_dfiles.length; i++)
      {
         //output info for the log/batch use
         int outcome = -1;
         String stationID = null;
         String oldTime = null;
         String newTime = null;

         addToGUI("Processing "+_dfiles[i]);

         //Create a generic event object for the EVT file.
         try
         {
            GenericEvent ge = new GenericEvent();

            //Load the event metadata from a local EVT file.
            if (ge.loadFromFile(_dfiles[i]))
            {
               // newTime starts equal to oldTime, so a skipped file reports an unchanged start
               // time.
               stationID = ge.getStationID();
               oldTime = stringTime(ge.getStartTime());
               newTime = oldTime;

				   int sd = ge.getRawInstrumentType();
               // Only raw instrument types 9, 10 and 20 are adjusted; any other type is logged and
               // counted as a skip (outcome 1).
               if ( (sd == 9) ||
                    (sd == 10) ||
                    (sd == 20) )
				   {
                  long startTime = ge.getStartTime();
                  long triggerTime = ge.getTriggerTime();

                  //proceed with EVT conversion if the start time is
                  //from the specified years
                  int startYear = (new GMTCalendar(
                     startTime)).get(Calendar.YEAR);

                  // The range is inclusive: with bounds E..L, a start in year L is shifted and one
                  // in year L+1 is skipped.
                  if ((startYear < _earliestYear) || (startYear > _latestYear))
                  {
                     addToGUI("* Adjustment not needed");
                     outcome = 1;
                  }
                  else
                  {
				         StringBuffer errorMsg = new StringBuffer();
                     // The samples must be loaded into ge before the file is reopened below,
                     // because FileOutputStream truncates the original file and the data is
                     // written back from memory.
                     if (ge.readTimeSeriesFromFile(_dfiles[i], errorMsg))
           			   {
                        //if necessary, shift the GPS update, turn-on and
                        //last-lock times
                        long gpsTime = ge.getGPSUpdate(0);
                        // 1024 weeks x 7 days x 86,400,000 ms = 619,315,200,000 ms, the value of
                        // OFFSET_1024. Each GPS value is tested against the year range on its own,
                        // apart from the start-time test.
                        int gpsYear = (new GMTCalendar(gpsTime)
                           ).get(Calendar.YEAR);
                        if ((gpsYear >= _earliestYear) &&
                            (gpsYear <= _latestYear))
                        {
                           //add the 1024-week offset
                           ge.setGPSUpdate(gpsTime + OFFSET_1024, 0);
                        }

                        // Index 1 is checked separately from index 0, so either, both or neither
                        // may be shifted.
                        gpsTime = ge.getGPSUpdate(1);
                        gpsYear = (new GMTCalendar(gpsTime)
                           ).get(Calendar.YEAR);
                        if ((gpsYear >= _earliestYear) &&
                            (gpsYear <= _latestYear))
                        {
                           //add the 1024-week offset
                           ge.setGPSUpdate(gpsTime + OFFSET_1024, 1);
                        }

                        gpsTime = ge.getGPSTurnOn(0);
                        gpsYear = (new GMTCalendar(gpsTime)
                           ).get(Calendar.YEAR);
                        if ((gpsYear >= _earliestYear) &&
                            (gpsYear <= _latestYear))
                        {
                           //add the 1024-week offset
                           ge.setGPSTurnOn(gpsTime + OFFSET_1024, 0);
                        }

                        gpsTime = ge.getGPSTurnOn(1);
                        gpsYear = (new GMTCalendar(gpsTime)
                           ).get(Calendar.YEAR);
                        if ((gpsYear >= _earliestYear) &&
                            (gpsYear <= _latestYear))
                        {
                           //add the 1024-week offset
                           ge.setGPSTurnOn(gpsTime + OFFSET_1024, 1);
                        }

                        gpsTime = ge.getGpsLastLock(0);
                        gpsYear = (new GMTCalendar(gpsTime)
                           ).get(Calendar.YEAR);
                        if ((gpsYear >= _earliestYear) &&
                            (gpsYear <= _latestYear))
                        {
                           //add the 1024-week offset
                           ge.setGpsLastLock(gpsTime + OFFSET_1024, 0);
                        }

                        gpsTime = ge.getGpsLastLock(1);
                        gpsYear = (new GMTCalendar(gpsTime)
                           ).get(Calendar.YEAR);
                        if ((gpsYear >= _earliestYear) &&
                            (gpsYear <= _latestYear))
                        {
                           //add the 1024-week offset
                           ge.setGpsLastLock(gpsTime + OFFSET_1024, 1);
                        }

                        //shift EVT start and trigger times by 1024 weeks
                        ge.setStartTime(startTime + OFFSET_1024);
                        // The trigger time has no year check of its own; it moves by the same
                        // offset as the start time, so the gap between them is kept.
                        ge.setTriggerTime(triggerTime + OFFSET_1024);

                        //write the modified EVT file to disk
                        OutputStream evtStream = new BufferedOutputStream(
                           new FileOutputStream(_dfiles[i]));
                        // The finally block frees ge and closes the stream even if a write throws;
                        // that IOException then reaches the outer catch and outcome stays -1.
                        try
                        {
        	               ge.calculatePeaks();
        	               ge.writeHeader(evtStream);
        	               ge.writeData(evtStream, false);
                        }
                        finally
                        {
                           ge.cleanupBeforeExit();
                           evtStream.close();
                        }

                        addToGUI("* Timestamps adjusted");
                        // Read back from ge, so the CSV line reports the shifted start time.
                        newTime = stringTime(ge.getStartTime());
                        outcome = 0;
                     }
                     else
                     {
                        // The reason filled in by readTimeSeriesFromFile is logged; outcome stays
                        // -1 and the file is not reopened.
                        addToGUI("* "+errorMsg.toString());
                        ge.cleanupBeforeExit();
                     }
                  }
               }
               else
               {
                  addToGUI("* Not an Altus EVT file");
                  outcome = 1;
               }
            }
            else
            {
               // Header load failed; outcome stays -1, so only the path and -1 are printed.
               addToGUI("* BAD (cannot read header)");
            }
         }
         catch (IOException ioE)
         {
             addToGUI("* Error: " + ioE.toString());
         }

         // The stdout line is "path,outcome,station,oldTime,newTime" for outcomes 0 and 1, and
         // "path,-1" for failures, for use in batch logs.
         switch (outcome)
         {
            case 0:
            case 1:
               System.out.println(_dfiles[i]+","+outcome+","+stationID+
                  ","+oldTime+","+newTime);
               break;

            case -1:
               System.out.println(_dfiles[i]+","+outcome);
               break;

            default:
               break;
         }
      }
   }

   /**
    * Formats an epoch-millisecond time through GMTCalendar's file-name form for the log and CSV
    * output.
    */
   String stringTime(long ms)
   {
      return (new GMTCalendar(ms)).toFileName();
   }

   void statusMsg(String msg)
   {
      statusBar.setText(msg);
   }

   /**
    * Clears the log; called before each chooser batch, once the user has approved the file
    * selection.
    */
   void initGUIForTest()
   {
      textArea.setText("");
   }

   /**
    * Appends the message with the platform line separator, then scrolls the view so the latest
    * line is visible.
    */
   void addToGUI(String msg)
   {
      textArea.append(msg);
      textArea.append(System.getProperty("line.separator"));
      kScroller.scroll();
   }
}
