/*
 * Swing window that asks the user for an EVT file, hands it to K2ASCII for conversion and, when
 * the header toggle is on, has K2ASCII write a header file beside it. Each conversion also writes
 * a short outcome log to a .shd file named after the input. The open handler reads a configuration
 * file in the user's home directory to choose where the file chooser starts, and saves the chosen
 * folder back for next time. The header toggle only flips a flag that the open handler reads after
 * a successful conversion. Progress goes to a scrolling text area, and results go to a one-line
 * status label.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ConfigFile;
import kmi.tools.UserMsg;

/**
* Frame that converts an EVT file to ASCII and optionally saves a formatted header.
*/
public class AsciiFrameBB extends JFrame
{
   /**
    * VER, DATE and CRYEAR are only joined into the About dialog text.
    */
   private static final String VER = " 1.0";
   private static final String DATE = " 10 Apr 2006";
   private static final String CRYEAR = "2006";     // Year for copyright notice
   /**
    * Flipped by the header toggle and read only after convertAscii succeeds, so it applies to the
    * next file opened.
    */
   boolean doHeaderButton = false; // Flag to do a Header
   JPanel contentPane;
   ImageIcon image1;
   ImageIcon image2;
   ImageIcon image3;
   JTextArea textArea = new JTextArea();
   JScrollPane jScrollPane1 = new JScrollPane();
   /**
    * addToGUI calls this after each append so the newest line stays visible.
    */
   ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
   JButton aboutButton = new JButton();
   JButton openButton = new JButton();
   JToggleButton headerButton = new JToggleButton();
   JToolBar toolBar = new JToolBar();
   BorderLayout borderLayout1 = new BorderLayout();
   JPanel jPanel2 = new JPanel();
   JLabel statusBar = new JLabel();
   BorderLayout borderLayout3 = new BorderLayout();

   /**
    * Resolved under the user.home directory each time a file is opened.
    */
   static String _configFileName = "K2Ascii.cfg"; // User configuration file.
   ConfigFile _cfg = null;    // User configuration.
   String _filePath = null;   // From cfg file.

   /**
    * Kept between opens; each conversion overwrites it with the new input's .shd path.
    */
   String shdName = "";       // Name of the .shd file to write.
   /**
    * Opened at the start of each conversion and flushed and closed at the end of the same handler.
    */
   BufferedWriter shdFile;
   int lastix = -1;
   String sxx = "";

   final  int  MAX_ARRAY   = 100000;
   final  int  RAMSAMPLES  =  40000;
   String netWork = "";

   /**Construct the frame*/
   public AsciiFrameBB()
   {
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

   /**Component initialization*/
   private void jbInit() throws Exception
   {
      GUI.setIconFile("kmilogo.gif");
      GUI.setGUIObject(this);
      this.setIconImage(Toolkit.getDefaultToolkit().getImage(AsciiFrameBB.class.getResource("kmilogo.gif")));
      image1 = new ImageIcon(AsciiFrameBB.class.getResource("open.gif"));
      image2 = new ImageIcon(AsciiFrameBB.class.getResource("header.gif"));
      image3 = new ImageIcon(AsciiFrameBB.class.getResource("help.gif"));
      contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(borderLayout1);
      this.setSize(new Dimension(600, 300));
      this.setTitle("K2ASCII");
      textArea.setBorder(BorderFactory.createRaisedBevelBorder());
      textArea.setText("");
      openButton.setIcon(image1);
      openButton.addActionListener(new AsciiFrameBB_openButton_actionAdapter(this));
      openButton.setToolTipText("Convert one EVT file");
      headerButton.setIcon(image2);
      headerButton.addActionListener(new AsciiFrameBB_headerButton_actionAdapter(this));
      headerButton.setToolTipText("Save formatted header to disk");
      aboutButton.setIcon(image3);
      aboutButton.addActionListener(new AsciiFrameBB_aboutButton_actionAdapter(this));
      aboutButton.setToolTipText("Help");

      statusBar.setBackground(Color.black);
      statusBar.setForeground(Color.red);
      statusBar.setText("Ready");
      jPanel2.setLayout(borderLayout3);
      contentPane.add(toolBar, BorderLayout.NORTH);
      toolBar.add(openButton);
      toolBar.add(headerButton);
      toolBar.add(aboutButton);
      contentPane.add(jScrollPane1, BorderLayout.CENTER);
      jScrollPane1.getViewport().add(textArea, null);
      contentPane.add(jPanel2, BorderLayout.SOUTH);
      jPanel2.add(statusBar, BorderLayout.SOUTH);
   }

   /**Overridden so we can exit when window is closed*/
   protected void processWindowEvent(WindowEvent e)
   {
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
         System.exit(0);
      }
   }

   /**File | Open action performed*/
   void openButton_actionPerformed(ActionEvent e)
   {
      String path;
      // The configuration is read again on every open. A read failure is ignored, so a missing
      // file falls back to the user.home default in the getValue call.
      _cfg = new ConfigFile(System.getProperty("user.home")
         + File.separatorChar + _configFileName);
      try
      {
         _cfg.read();
      }
      catch (IOException ex)
      {
      }
      _filePath = _cfg.getValue("PATH",System.getProperty("user.home"));
      JFileChooser chooser = new JFileChooser(_filePath);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setDialogTitle("Open an EXC EVT file");
      chooser.setFileFilter(new ExtFileFilter(".evt"));
      // Cancelling returns at once, so nothing is converted and no .shd file is created.
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         path = chooser.getSelectedFile().getPath();
         try
         {
            // Stores the chooser's folder, not the file, so the next dialog opens there. A write
            // failure is ignored.
            _filePath = chooser.getCurrentDirectory().getPath();
            _cfg.setValue("PATH",_filePath);
            _cfg.write();
         }
         catch (IOException ex)
         {
         }
      }
      else
      {
         return;
      }

      // A name typed without the extension gets it added, e.g. "run1" becomes "run1.evt".
      if (!path.toLowerCase().endsWith(".evt"))
      {
         path += ".evt";
      }
      initGUI();
      addToGUI("Processing " + path);
      UserMsg.log("Process file... " + path);

// Create the SHD file...
       lastix = path.lastIndexOf('.');
       // Path ends in .evt by this point, so the last dot is the extension's. For example,
       // C:\data\a.evt gives C:\data\a.shd.
       if (lastix > 0)
       {  shdName = path.substring(0,lastix);
          shdName = shdName.concat(".shd");
       } 
       
       if (shdName != "")
       {  try
          {  shdFile = new BufferedWriter(new FileWriter(shdName));
          }
          catch (IOException ex)
          {  System.err.println("Unable to open a .shd file");
             // If the .shd file can't be created, writing to a StringWriter lets the later write,
             // flush and close calls run without error; their text is simply discarded.
             shdFile = new BufferedWriter(new StringWriter());
          }
       }
       else
       {  System.err.println("Unable to open a .shd file");
       }
       
      // K2ASCII gets the path and "-h" as its argument array, and convertAscii is then given the
      // path again.
      String[] paramArray = new String[2];
      paramArray[0] = path;
      paramArray[1] = "-h";
      K2ASCII k2 = new K2ASCII(paramArray);
      if (k2.convertAscii(path))
      {
         statusMsg("Conversion completed");
         // The header is attempted only when the conversion succeeded and the toggle is on.
         if (doHeaderButton)
         {
            String hPath = "";
            lastix = path.lastIndexOf('.');
            if (lastix > 0)
            {
               // Same stem as the input with .hdr instead, e.g. a.evt becomes a.hdr.
               hPath = path.substring(0, lastix) + ".hdr";
            }
            addToGUI("Processing " + hPath);
            // The outcome is logged to the .shd file. A failure is also shown in the text area.
            if (k2.writeHeader(path, hPath))
            {
                try
                 {  sxx = "Header File written, "+hPath+"\r\n";
                    shdFile.write(sxx);
                 }
                 catch (IOException ioe) {}                 
      }
            else
            {
               addToGUI("Unable to open a .hdr file");
                try
                 {  sxx = "Unable to write header File\r\n";
                    shdFile.write(sxx);
                 }
                 catch (IOException ioe) {}                 
               
            }
         }
      }
      else
      {
         // A failed conversion skips the header step entirely and only logs the failure.
         statusMsg("Conversion failed");
            try
            {  sxx = "Unable to convert file\r\n";
               shdFile.write(sxx);
            }
            catch (IOException ioe) {}                 
      }

    // Runs on every path past the chooser so the .shd file is always closed. Errors here are
    // ignored.
    try
     {
        shdFile.flush();
        shdFile.close();
     }
     catch (IOException ioe) {}
    }

   /**
   * Header button action performed
   */
   void headerButton_actionPerformed(ActionEvent e)
   {
      // Flips the flag and sets the button's selected state to match, so the toggle's look always
      // follows the flag.
      if (!doHeaderButton)
      {
         doHeaderButton = true;
         addToGUI("Formatted header will be saved");
      }
      else
      {
         doHeaderButton = false;
         addToGUI("Formatted header cancelled");
      }
      headerButton.setSelected(doHeaderButton);
   }

   /**Help | About action performed*/
   void aboutButton_actionPerformed(ActionEvent e)
   {
      GUI.info("K2ASCII - "+VER+"\nCopyright (c) "+CRYEAR+", Example Corp.\n"+DATE);
   }

   /**
   * Shows a status message
   */
   void statusMsg(String msg)
   {
      statusBar.setText(msg);
   }

   /**Initialize GUI components */
   void initGUI()
   {
      textArea.setText("");
   }

   /**Add status message text to GUI.*/
   void addToGUI(String txt)
   {
      // The platform line separator is used so each message lands on its own line.
      textArea.append(txt + System.getProperty("line.separator"));
      kScroller.scroll();
   }
}
