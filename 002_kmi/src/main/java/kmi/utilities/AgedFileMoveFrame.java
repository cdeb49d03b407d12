package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import kmi.guiutil.GUI;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

/**
* Copies aged files from one directory to another, recreating all directories in the path.
* Checks for newer files (by file modification dates).
* Verifies the copy, byte by byte.
* Optionally deletes the original files (allowing it to be used for MOVE operations.
**/
public class AgedFileMoveFrame extends JFrame
{
   /**
    * Set at the end of the constructor, after the master thread has already been started from
    * jbInit.
    */
   static AgedFileMoveFrame primaryFrame = null;

   JPanel contentPane;
   JToolBar toolBar = new JToolBar();
   BorderLayout borderLayout1 = new BorderLayout();
   JPanel jPanel3 = new JPanel();
   JPanel jPanel2 = new JPanel();
   BorderLayout borderLayout2 = new BorderLayout();
   static JLabel sourceBar = new JLabel();
   static JLabel destBar = new JLabel();
   static JLabel statusBar = new JLabel();
   BorderLayout borderLayout3 = new BorderLayout();
   BorderLayout borderLayout4 = new BorderLayout();
   JMenuBar jMenuBar1 = new JMenuBar();
   JMenu jMenu3 = new JMenu();
   JMenuItem jMenuItem6 = new JMenuItem();
   JMenu jMenuF = new JMenu();
   JMenuItem jMenuItemFX = new JMenuItem();

   /**
    * Command line: srcdir, destdir, agedays, flags; the master thread reads it.
    */
   String[] _args;
   String _srcDir = null;            // Source directory to clean.
   String _destDir = null;           // Destination directory to move to.
   private MasterThread _master = null;
   private volatile boolean _exit = false;    // true to exit the program.
   private boolean _error = false;   // true when error status has been displayed.
   private boolean _oneDir = false;  // true if only one src dir allowed.
   private boolean _deleteFiles = false; // true if files are to be deleted.
   long _newestFileTime = 0;         // Date of newest file.
   String _newestFileName = null;    // Name of the newest file.
   long _cutoffFileTime = 0;         // Date of newest file that is over the cutoff.
   String _cutoffFileName = null;    // Name of the newest file that is over the cutoff.
   String _flags = "";               // User flags.
   long _age = 0;                    // User-specified max file age in msec.
   long _currentTime = 0;            // Current date and time.
   long _cutoffTime = 0;             // Date and time cutoff.
   /**
    * Matched case-insensitively against the bare file name. Such files are still listed and
    * copied, but their dates never count toward the newest or cutoff times.
    */
   String[] _exceptions = {"Thumbs.db"}; // File names that are exceptions.
   
   /**
    * Checked before conversion to milliseconds, so it is in days.
    */
   private static final long MIN_AGE = 30;       // Minimum age in days.

   /**Construct the frame*/
   public AgedFileMoveFrame(String[] args)
   {
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      _args = args;                   // Must be set before the master thread starts.
      try
      {
         jbInit();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      primaryFrame = this;
   }

   /**Component initialization*/
   private void jbInit() throws Exception
   {
      GUI.setIconFile("kmilogo.gif");
      GUI.setGUIObject(this);
      this.setIconImage(Toolkit.getDefaultToolkit().getImage(AgedFileMoveFrame.class.getResource("kmilogo.gif")));
      contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(borderLayout1);
      this.setSize(new Dimension(800, 150));
      this.setTitle("EXC Aged File Move");
      // A JLabel is not opaque by default, so these background colours are not painted.
      sourceBar.setBackground(Color.black);
      sourceBar.setForeground(Color.blue);
      sourceBar.setText("Source:");
      destBar.setBackground(Color.black);
      destBar.setForeground(Color.blue);
      destBar.setText("Dest:");
      statusBar.setBackground(Color.black);
      statusBar.setForeground(Color.black);
      statusBar.setText("Ready");
      jPanel2.setLayout(new GridLayout(3, 1, 5, 5));
      jPanel3.setLayout(borderLayout4);
      jMenu3.setText("Help");
      jMenuItem6.addActionListener(new AgedFileMoveFrame_aboutButton_actionAdapter(this));
      jMenuItem6.setText("About");
      jMenuF.setText("File");
      jMenuItemFX.setText("Exit");
      jMenuItemFX.addActionListener(new AgedFileMoveFrame_exit_actionAdapter(this));
      jPanel3.add(jMenuBar1, BorderLayout.NORTH);
      jPanel3.add(toolBar, BorderLayout.SOUTH);
      contentPane.add(jPanel3, BorderLayout.NORTH);
      contentPane.add(jPanel2, BorderLayout.SOUTH);
      jPanel2.add(sourceBar, null);
      jPanel2.add(destBar, null);
      jPanel2.add(statusBar, null);
      jMenuBar1.add(jMenuF);
      jMenuBar1.add(jMenu3);
      jMenu3.add(jMenuItem6);
      jMenuF.add(jMenuItemFX);

      // The worker starts here, inside the constructor, so run() may begin before the frame is
      // shown.
      if (_master == null)
      {
         _exit = false;
         _error = false;
         _master = new MasterThread(this);
         _master.start();
      }
   }

   /**
   * Scan a top directory and recursively process all files therein.
   * @return True if the scan was successful, false if not.
   * If source has files newer than the cutoff, no files are copied.
   */
   boolean dirScan(String name, Vector entries, int depth)
   {                                       
      // Added before any check, pre-order: a directory always comes before its contents. moveDir
      // relies on this to create directories before their files and to delete them in reverse.
      entries.add(name);
      long time;                           // File date.
      File f = new File(name);             // Open this file.
      String noPath;                       // File name without path.

      if (!f.isDirectory())                // If it's not a directory.
      {
         // Chop off the path, leaving the file name.
         noPath = name.substring(name.lastIndexOf(File.separator)+1);
         for (int i = 0; i < _exceptions.length; i++)
            if (noPath.equalsIgnoreCase(_exceptions[i]))
               return true;               // Don't process this file.
         time = f.lastModified();         // Get the date of this file.
         if (time > _newestFileTime)      // If this is the newest file.
         {
            _newestFileTime = time;       // Keep its date.
            _newestFileName = name;       // and path.
         }
         // The scan stops at the first file newer than the cutoff, so _cutoffFileName is that
         // file, not necessarily the newest one. The whole top-level entry is then skipped and
         // entries is left partial.
         if (time > _cutoffTime)          // But if it's too new to copy.
         {
            _cutoffFileTime = time;       // Remember its date.
            _cutoffFileName = name;       // and which file it was.
            return false;                 // Can't copy this directory.
         }
      }

      if (f.isDirectory())                // If this is a directory.
      {
         // Recurses into every entry. A false from any child ends the whole scan at once.
         String[] dirs = f.list();        // Get a list of entries.
         if (dirs == null)                // An unreadable folder can't be copied.
            return false;
         for (int i = 0; i < dirs.length; i++)         // Scan each entry.
         {
            this.statusMsg("Scanning: "+name+File.separator+dirs[i]);
            if (!this.dirScan(name+File.separator+dirs[i], entries,depth+1))
               return false;
         }     
      }   
      return true;
   }

   /**
   * Move a directory list.
   * @param dirName The source entry to move, including the source directory.
   * @param entries The list of files and directories to process.
   * @return True if everything is ok.
   */
   boolean moveDir(String dirName, Vector entries)
   {
      File f = null;
      int subLen = _srcDir.length();     // Length of  source directory.
      String copyFrom;                   // Entry path relative to the source directory.
      // Strips the source prefix and its separator, e.g. _srcDir "C:\src", dirName "C:\src\a"
      // gives "a", then "D:\dst\a". This relies on _srcDir having no trailing separator, which
      // run() checks.
      String destDir = dirName.substring(subLen+1);
      destDir = _destDir+File.separator+destDir;  // Prepend new destination.
      // Create the destination directory to copy files to.
      f = new File(dirName);
      if (f.isDirectory()) (new File(destDir)).mkdirs();

      // For each entry in the directory.
      for (int i = 0; i < entries.size(); i++) 
      {
         copyFrom = (String) entries.get(i);   // Copy source.
         // Trim the source to the trailing sub-directory.
         copyFrom = copyFrom.substring(subLen+1);
         // This creates the complete src and destination names.
         destDir = _destDir + File.separator + copyFrom;
         File fx = new File((String) entries.get(i));
         // If it's a directory, just create the dir at the destination.
         if (fx.isDirectory())
         {
            (new File(destDir)).mkdirs();
            continue;
         }

         int binCopy = 1;                 // 1 to copy the file, 0 to skip the copy.
         String ext;
         ext = copyFrom;               // Copy name.
         int pos = ext.lastIndexOf(File.separator);
         // The file name after the last separator; pos > 0 leaves a name with a leading separator
         // unchanged.
         if (pos > 0) ext = copyFrom.substring(pos+1);   // Strip path.
         if (ext == null)              // If no file name.
         {
            this.errorMsg("Copy: Something ugly about "+copyFrom);
            _exit = true;              // No reason to continue.
            return false;              // Get out immediatly.
         }
         ext = ext.toUpperCase();    // Upper case everything.
         // Names starting with EF and having no dot are never copied. They are still deleted below
         // when deletion is on.
         if (ext.startsWith("EF") && ext.indexOf(".") == -1) binCopy = 0;  // An EF file.

         if (binCopy != 0)           // Need to copy the file?
         {
            // Copy the file.
            statusMsg("Copy and verify "+(String)entries.get(i));
            try
            {
               FileUtil.copy((String)entries.get(i),destDir); // Copy from src to dest.
            }
            catch(IOException ex)
            {
               this.errorMsg("Copy: Can't copy to "+destDir);
               _exit = true;
               return false;
            }
            // Verify the file is the same.
            try
            {
               // Any nonzero result is treated as a mismatch. The source is only deleted after the
               // copy compares equal.
               if (FileUtil.binaryCompare((String)entries.get(i),destDir) != 0)
               {
                  this.errorMsg("Copy: Does't verify "+destDir);
                  _exit = true;
                  return false;
               }
            }
            catch(IOException ex)
            {
               this.errorMsg("Copy: Can't verify "+destDir);
               _exit = true;
               return false;
            }
         }

         // Deletion happens per file, right after its own copy has been verified. An earlier
         // failure returns before any later file is touched.
         if (_deleteFiles)
         {
            if(!fx.delete())
            {
               this.errorMsg("Delete: Can't delete "+(String)entries.get(i));
               _exit = true;
               return false;
            }
         }
      }
      // Walking backward visits children before their parents, so each directory is already
      // emptied of files when its turn comes. Deleting a directory that is not empty fails, and
      // this aborts with an error.
      for (int i = entries.size()-1; i >= 0; i--)     // Clean up the empty directories.
      {
         f = new File((String)(entries.get(i)));
         if (!f.exists()) continue;       // Skip entries that no longer exist.
         if (!f.isDirectory()) continue;  // Skip files.
         if (_deleteFiles)            // If file deletions are turned on.
         {
            if(!f.delete())           // Delete the empty directory.
            {
               this.errorMsg("Delete: Can't delete "+(String)entries.get(i));
               _exit = true;
               return false;
            }
         }
      }
      return true;
   }

   /**File | Exit action performed*/
   public void fileExit_actionPerformed(ActionEvent e)
   {
      // Handshake: set _exit, then wait until the master thread clears it at the end of run(). A
      // null _master means the thread has already finished.
      if (_master != null)
      {
         _exit = true;
         while (_exit)
            Misc.sleep(1000);       // Wait for thread to exit.
         _master = null;
      }
      System.exit(0);
   }

   /**Overridden so we can exit when window is closed*/
   protected void processWindowEvent(WindowEvent e)
   {
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
         // Same handshake as File | Exit. Closing the window waits here until the worker clears
         // _exit.
         if (_master != null)
         {
            _exit = true;
            while (_exit)
               Misc.sleep(1000);       // Wait for thread to exit.
            _master = null;
         }
         System.exit(0);
      }
   }

   /**Help | About action performed*/
   void aboutButton_actionPerformed(ActionEvent e)
   {
      GUI.info("EXC Aged File Move Program - v1.0\nCopyright (c) 2012, Example Corp.\n\nParams: srcdir destdir agedays (flags)\nFlags=1 (one dir), D (no delete)");
   }

   /**Delegate: Shows a status message */
   public void statusMsg(String msg)
   {
      statusBar.setText(msg);
      // Resets the colour to black, so a later status message replaces a shown error.
      statusBar.setForeground(Color.black);
   }

   /**Delegate: Shows an error message */
   public void errorMsg(String msg)
   {
      // Only the first error is shown. _error is only reset in jbInit, and it also stops the
      // automatic exit at the end of run().
      if (!_error)
      {
         statusBar.setText(msg);
         statusBar.setForeground(Color.red);
         _error = true;
      }
   }

   /**Delegate: Shows source message */
   public void sourceMsg(String msg)
   {
      sourceBar.setText(msg);
   }

   /**Delegate: Shows dest message */
   public void destMsg(String msg)
   {
      destBar.setText(msg);
   }

   // Master thread to perform the job.
   private static class MasterThread extends Thread
   {
      private final AgedFileMoveFrame frame;

      private MasterThread(AgedFileMoveFrame frame)
      {
         this.frame = frame;
      }

      public void run()
      {
         // With no arguments, only the usage is shown. Clearing _exit and _master lets the exit
         // handlers close without waiting.
         if (frame._args.length == 0)    // User asked for help.
         {
            frame.errorMsg("Params: srcdir destdir agedays (flags)");
            frame._exit = true;
            // Nothing to process without a source directory.
            frame._exit = false;
            frame._master = null;
            return;
         }

         frame._srcDir = frame._args[0];  // Get the source directory.
         frame.sourceMsg("Source: "+frame._srcDir);
         File f = new File(frame._srcDir);
         // Validation errors do not return early. Every check runs and sets _exit, only the first
         // message is shown, and processing below is skipped.
         if (frame._srcDir.endsWith(File.separator))
         {
            frame.errorMsg("Src: Cannot end with slash");
            frame._exit = true;
         }
         if (!f.exists())
         {
            frame.errorMsg("Src: Directory does not exist");
            frame._exit = true;
         }
         if (!f.isDirectory())
         {
            frame.errorMsg("Src: Is not a directory");
            frame._exit = true;
         }

         frame._destDir = null;           // No destination specified.
         File fd = null;                  // No destination as file.
         if (frame._args.length >= 2)    // If a destination was given.
         {
            frame._destDir = frame._args[1];  // Get the destination directory.
            frame.destMsg("Dest: "+frame._destDir);
            fd = new File(frame._destDir);          
            if (frame._destDir.endsWith(File.separator))
            {
               frame.errorMsg("Dest: Cannot end with slash");
               frame._exit = true;
            }
            if (!fd.exists())
            {
               frame.errorMsg("Dest: Directory does not exist");
               frame._exit = true;
            }
            if (!fd.isDirectory())
            {
               frame.errorMsg("Dest: Is not a directory");
               frame._exit = true;
            }
            // Exactly two arguments are rejected: once a destination is given, the age is
            // required. With one argument the program only scans and reports.
            if (frame._args.length == 2)
            {
               frame.errorMsg("Params: srcdir destdir agedays (flags)");
               frame._exit = true;
            }
         }

         frame._age = 0;                  // Zero the cutoff age.
         frame._currentTime = System.currentTimeMillis();
         // With no age given, the cutoff is the current time, so only files dated in the future
         // block a directory.
         frame._cutoffTime = frame._currentTime;   // Cutoff requires current time.
         if (frame._args.length >= 3)
         {
            frame._age = Misc.atol(frame._args[2]);   // Get the user-specified max age.
            if (frame._age < MIN_AGE)
            {
               frame.errorMsg("Age: Minimum age is "+MIN_AGE+" days");
               frame._exit = true;
            }
            // Days to milliseconds: 30 days = 30 * 86,400,000 = 2,592,000,000 ms. The int constant
            // fits, and the product is long because _age is long.
            frame._age *= (24 * 60 * 60 * 1000);      // Convert to milliseconds.
            // Files modified after _cutoffTime are too new, and their top-level entry is not
            // copied.
            frame._cutoffTime -= frame._age;          // Convert to cutoff time.
         }

         frame._oneDir = false;
         frame._deleteFiles = false;    // Default to copy (no delete).
         if (frame._args.length >= 4)
         {
            frame._flags = frame._args[3].toUpperCase();
            // Any "1" in the flags stops after the first top-level entry that passes the scan.
            if (frame._flags.indexOf("1") >= 0) frame._oneDir = true;      // One dir only.
            // "D" turns deletion of the sources on; without it files are only copied.
            if (frame._flags.indexOf("D") >= 0) frame._deleteFiles = true; // Delete files.
         }

         if (!frame._exit)
         {
            frame._newestFileTime = 0;       // Init the newest file date.
            frame._newestFileName = null;    // Init the newest file name.
            frame._cutoffFileTime = 0;       // Init the cutoff file date.
            frame._cutoffFileName = null;    // Init the cutoff file name.
            // Each top-level entry, file or directory, is scanned and moved as its own unit. The
            // newest-file tracking adds up across all of them.
            String[] srcDirs = f.list();     // Get a list of sub-directories.
            if (srcDirs == null)             // An unreadable source can't be scanned.
            {
               frame.errorMsg("Src: Cannot read directory");
               srcDirs = new String[0];
            }
            for (int i = 0; i < srcDirs.length && !frame._exit; i++)
            {
               frame.statusMsg("Scanning: "+frame._srcDir+File.separator+srcDirs[i]);
               // A fresh list per entry, so one rejected entry does not affect the others.
               Vector entries = new Vector(); // Files to be processed.
               if (frame.dirScan(frame._srcDir+File.separator+srcDirs[i],entries,0))
               {
                   if (fd != null)               // If a destination was specified.
                   {
                      // The error has already been shown; no further entries are tried.
                      if (!frame.moveDir(frame._srcDir+File.separator+srcDirs[i],entries))
                         break;
                   }
                   if (frame._oneDir)            // If only one directory at a time.
                   {
                      // Reported through errorMsg, so _error is set and the window stays open
                      // instead of exiting on its own.
                      frame.errorMsg("One directory only");
                      frame._exit = true;
                      break;
                   }
               }
               else
               {
                  // A too-new entry is only logged to standard output, and the next entry is still
                  // processed.
                  System.out.println("Won't copy "+frame._srcDir+File.separator+srcDirs[i]+": because "+frame._cutoffFileName+" dated "+(new LocalCalendar(frame._cutoffFileTime)).toUSAString());
               }
            }
            // Scan-only mode, with no destination: report the newest file or that none was found.
            if (!frame._error && fd == null)
            {
               if (frame._newestFileName == null)  // If no files found.
               {
                  frame.errorMsg("No files found in: "+frame._srcDir);
               }
               else
               {
                  frame.statusMsg("Latest file: "+frame._newestFileName+": "+(new LocalCalendar(frame._newestFileTime)).toUSAString()); 
               }
               frame._exit = true;
            }
            frame._exit = true;     // We're done.
         }
         // Success closes the program after 10 seconds. After an error the window stays open, and
         // _exit is cleared so the exit handlers return at once.
         if (!frame._error)
         {
            Misc.sleep(10000);
            System.exit(0);
         }
         frame._exit = false;
         frame._master = null;
      }
   }
}

/**
 * Forwards File | Exit to the frame.
 */
class AgedFileMoveFrame_exit_actionAdapter implements ActionListener
{
   AgedFileMoveFrame adaptee;

   AgedFileMoveFrame_exit_actionAdapter(AgedFileMoveFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.fileExit_actionPerformed(e);
   }
}

/**
 * Forwards Help | About to the frame.
 */
class AgedFileMoveFrame_aboutButton_actionAdapter implements ActionListener
{
   AgedFileMoveFrame adaptee;

   AgedFileMoveFrame_aboutButton_actionAdapter(AgedFileMoveFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.aboutButton_actionPerformed(e);
   }
}
