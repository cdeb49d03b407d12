package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.HTMLTemplateMgr;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class EConfig  {

  public static class EConfigFrame implements ActionListener {
    DefaultListModel model;
    String databaseDir = null;
    JFrame frame;
    JButton settingsButton, terminalButton, initConfigButton, ateConfigButton, shipConfigButton, uploadTestButton;

    public String toCfgFilename(String dirName, String sn) {
      // sn must hold at least two whitespace-separated tokens, serial then type, or nextToken
      // throws. "123 ABC" gives "ABC_123.cfg" under dirName.
      StringTokenizer st = new StringTokenizer(sn);
      int serialno = Misc.atoi(st.nextToken());
      String type = st.nextToken();
      String p;
      if (dirName != null)
        p = dirName + File.separator + type + "_" + serialno + ".cfg";
      else
        p = type + "_" + serialno + ".cfg";
      return p;
    }

    /**
     * Get latest file
     * @param dir
     * @param fname
     * @param latest only files modified after this time are considered
     * @return the directory holding the most recently modified file named fname
     * (dir itself or one of its subdirectories), or null if none is newer than latest
     */
    public String latestFile( String dir, String fname, long latest)  {
      String fileName = null;
      String[] entries = new File(dir).list();
      if (entries != null) {
        for (int l=0; l<entries.length; ++l) {
          File v = new File(dir + File.separator + entries[l]);
          // Only one level of subdirectories is searched. A subdirectory counts if it directly
          // holds fname; a plain file counts if its name matches fname ignoring case.
          if (v.isDirectory()) {
            v = new File(dir + File.separator + entries[l] + File.separator + fname);
            if (v.exists()) {
              long fImTDate = v.lastModified();
              // Strictly greater, so when two files share a timestamp the one listed first wins;
              // the order File.list returns entries in is not fixed.
              if (fImTDate  > latest) {
                latest = fImTDate;
                fileName = dir + File.separator + entries[l];
              }
            }
          } else {
            if (entries[l].equalsIgnoreCase(fname)) {
              v = new File(dir + File.separator + fname);
              long fImTDate = v.lastModified();
              if (fImTDate  > latest) {
                latest = fImTDate;
                fileName = dir;
              }
            }
          }
        }
      } 
      return fileName;
    }
    
    /**
     * Find latest rock data file if any existing (from the serial number, the selected test directory)
     * this is for a given selected test directory
     * @param baseTestDirString base directory
     * @param testDirString
     * @param sn
     * @return path of the latest data file, or null if none was found
     */
    public String latestTestData(String baseTestDirString, String testDirString, String sn) {
      StringTokenizer st = new StringTokenizer(sn);
      int serNo = Misc.atoi(st.nextToken());
      File f = new File(baseTestDirString + File.separator + testDirString);
      String path = f.getAbsolutePath();
      String fname = "unit_" + serNo + ".txt";
      // Passing -1 lets any existing file qualify, even one whose modification time is 0.
      String res = latestFile(path, fname, -1);
      // latestFile returns the holding directory, so the file name is appended to give the full
      // path.
      if (res != null) res += File.separator + fname;
      return res;
    }
    
    public String toTCSFilename(String dirName, String sn) {
      StringTokenizer st = new StringTokenizer(sn);
      String serialno = st.nextToken();
      // Only one zero is added, so "123" becomes "0123" but "12" becomes only "012". The serial
      // arriving from toShortString may already have been padded once.
      if (serialno.length() < 4)
        serialno = "0" + serialno;
      Date date = new Date(System.currentTimeMillis());
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      String str = sdf.format(date);
      String p;
      // With a directory the name is "<yyyyMMddHHmmss>_TYPE_0123.html", from the first two tokens
      // of sn. Without one, the timestamp is left out.
      if (dirName != null)
        p = dirName + File.separator + str + "_" + st.nextToken() + "_" + serialno + ".html";
      else
        p = st.nextToken() + "_" + serialno + ".html";
      return p;
    }

    public String createTCSheet(Parameters P, String dataFilename, String unitConfigHeader) throws IOException  {
      String sn = (String)P.getValue("RockUnitSerialNo");
      String type = (String)P.getValue("RockUnitType");
      if (sn == null) {
        return "";
      }

      FileOutputStream out = null;
      // This placeholder is kept only when dataFilename is null or the file cannot be opened. A
      // read error partway through keeps the lines read so far.
      String testData = "*** NO ATE TEST DATA ***\n";

      //Read in the test data file
      if (dataFilename != null) {
        FileReader r = null;
        BufferedReader br;
        try {
          r = new FileReader(dataFilename);
          testData = "";
        } catch (FileNotFoundException ex) {
        }
        br = null;
        if (r != null) {
          br = new BufferedReader(r);
        }
        String line = null;
        while (br != null) {
          try {
            line = br.readLine();
          } catch (IOException ex1) {
            break;
          }
          if (line == null) {
            break;
          }

          testData += (line + "\n");
        }
        if (br != null) {
          try {
            br.close();
          } catch (IOException ex2) {
          }
        }
      }

      //create TC Sheet
      P.setValue("TestDataResults", unitConfigHeader + testData);
      // databaseDir is joined without a separator here and for the template path, so it has to end
      // with a separator itself.
      String htmlFilename = toTCSFilename(this.databaseDir + "/TCSheets/", toShortString(P));
      try {
        out = new FileOutputStream(htmlFilename);
        String s = HTMLTemplateMgr.getHTML(this.databaseDir + type + "_TestAndConfigSheet.tf", P);
        out.write(s.getBytes());
      } catch (Throwable t) {
        if (out != null) {
          out.close();
        }
        try {
          postAppMsg("Generating TC Sheet PDF");
          runPdfConverter(htmlFilename);
          return htmlFilename + ".pdf";
        } catch (Exception e) {
          postAppMsg("Failed to create PDF TC Sheet.");
          return "";
        }
      }
      if (out != null) {
        out.close();
      }
      try {
        postAppMsg("Generating TC Sheet PDF");
        runPdfConverter(htmlFilename);
        return htmlFilename + ".pdf";
      } catch (Exception e) {
        postAppMsg("Failed to create PDF TC Sheet.");
        return "";
      }
    }

    private void runPdfConverter(String htmlFilename) throws IOException, InterruptedException {
      ProcessBuilder pb = new ProcessBuilder("wkhtmltopdf", htmlFilename, htmlFilename + ".pdf");
      // Merging stderr into stdout means one stream carries all output. Draining it before waitFor
      // keeps the child from blocking on a full pipe.
      pb.redirectErrorStream(true);
      Process proc = pb.start();
      InputStream in = proc.getInputStream();
      try {
        byte[] buf = new byte[1024];
        while (in.read(buf) != -1) {
        }
      } finally {
        in.close();
      }
      // The exit value is not used, so only an exception from starting, reading or waiting marks
      // the conversion as failed.
      proc.waitFor();
    }

    public String toShortString(Parameters P) {
      StringBuffer sb = new StringBuffer();
      String sn = (String) P.getValue("RockUnitSerialNo");
      // null here means there is no serial number; createTCSheet checks the same key first and
      // returns "" instead.
      if (sn == null) {
        return null;
      }
      if (sn.length() < 4) {
        sb.append("0");
      }
      sb.append(sn);
      // Fields are separated by spaces and ordered serial, type, IP, comment. toCfgFilename and
      // toTCSFilename rely on the first two tokens being serial and type.
      sb.append("    ");
      sb.append((String) P.getValue("RockUnitType"));
      sb.append("    ");
      sb.append((String) P.getValue("IPAddr"));
      sb.append("    ");
      sb.append((String) P.getValue("Comment", ""));
      return sb.toString();
    }

    /**
     * All six buttons are switched together; enableUI must stay the exact mirror of this list.
     */
    public void disableUI()  {
      terminalButton.setEnabled(false);
      initConfigButton.setEnabled(false);
      ateConfigButton.setEnabled(false);
      shipConfigButton.setEnabled(false);
      settingsButton.setEnabled(false);
      uploadTestButton.setEnabled(false);
    }

    public void enableUI()  {
      terminalButton.setEnabled(true);
      initConfigButton.setEnabled(true);
      ateConfigButton.setEnabled(true);
      shipConfigButton.setEnabled(true);
      settingsButton.setEnabled(true);
      uploadTestButton.setEnabled(true);
    }

    public boolean ftpDocsFile(String FTPsite, String ftpFilePath, String serverDir)  {
      try {
        // The file is deleted and recreated so each run starts from an empty script.
        File fc = new File("\\temp\\ftp.txt");
        if (fc.exists()) {
          fc.delete();
          fc.createNewFile();
        } else {
          fc.createNewFile();
        }

        // The script is fed to the command-line ftp client through -s: and contains, in order, the
        // login name, the password, a change to serverDir, binary mode, the upload and quit.
        BufferedWriter out = new BufferedWriter(new FileWriter(fc));
        out.write("root");
        out.newLine();
        out.write("<ftp-password>");
        out.newLine();
        out.write("cd " + serverDir);
        out.newLine();
        out.write("bin");
        out.newLine();
        postAppMsg("Preparing to send registration file.");
        // The path is quoted so names with spaces reach put as a single argument.
        out.write("put \""+ftpFilePath+"\"");
        out.newLine();
        out.write("quit");
        out.newLine();
        out.flush();
        out.close();
        String s = "ftp -s:\\temp\\ftp.txt "+FTPsite;
        SystemCall.run(s, true);
        // true means only that writing the script and the SystemCall.run call threw nothing.
        return true;
      } catch (Exception ex) {
        postAppMsg("Failed to write ftp files."
            + "  Exception: " + ex);
      }
      return false;
    }

    static class ListConfirm extends JFrame {
      private JPanel topPanel;
      JList listbox;
      JButton goButton;
      JButton removeButton;
      private JPanel buttonsPanel;

      private EConfigFrame owner;

      public ListConfirm(EConfigFrame owner,  Vector listEntries)  {
        this.owner = owner;
        String fileName = FileUtil.getResourceFile(getClass().
            getResourceAsStream("EConfig.gif"), "EConfig.gif");
        setIconImage(Toolkit.getDefaultToolkit().getImage(fileName));
        setTitle("Select/Remove Units to Ship Config");
        // The height is 50 pixels per entry, so an empty vector gives a window of height 0.
        setSize(300, listEntries.size() * 50);
        setBackground(Color.gray);

        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        getContentPane().add(topPanel);

        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());

        removeButton = new JButton("Remove");
        // The list model is stored on the owner rather than on this window, so removals made here
        // are visible to the owner. Each new ListConfirm replaces the owner's previous model.
        owner.model = new DefaultListModel();
        removeButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent rbpae) {
            if (owner.model == null) {
              return;
            }
            Object[] ss = listbox.getSelectedValues();
            for (int ll = 0; ll < ss.length; ++ll) {
              owner.model.removeElement(ss[ll]);
            }
          }
        });
        goButton = new JButton("Go");
        goButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent po) {
          }
        });

        for (int l = 0; l < listEntries.size(); ++l) {
          // Entries are stored as their string forms, and Remove matches selected values against
          // these strings.
          owner.model.addElement("" + listEntries.elementAt(l));
        }
        listbox = new JList(owner.model);

        topPanel.add(listbox, BorderLayout.CENTER);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        buttonsPanel.add(goButton, BorderLayout.CENTER);
        buttonsPanel.add(removeButton, BorderLayout.EAST);
      }
    }
        
    static class DiscoverUnits extends Thread  {

      boolean _done;
      Vector unitPrecheckErrors = new Vector();
      private EConfigFrame owner;

      DiscoverUnits( EConfigFrame owner) {
        this.owner = owner;
        _done = false;
      }

      public void interrupt() {
        // Only the first call interrupts the thread; after that _done is set and later calls
        // return at once.
        if (_done) {
          return;
        }
        _done = true;
        super.interrupt();
      }

         public boolean databaseCheck(String[] listEntries) {

           // check to see if all internal boards exist in database,
           // and the correct customer name has been entered.

           Vector listConfirmEntry = new Vector();
           String errString = "";

           ConfigFile infoFile = new ConfigFile("EConfigs.cfg");
           try {
             infoFile.read();
           }
           catch(Exception e1) {
             GUI.error("Could not read config file EConfigs.cfg");
             return false;
           }

           String dir = (String) infoFile.getValue("DataBaseDir") +
             "\\InProcess\\";

           // Each entry is split on ':' and only the second piece is used; its first
           // space-separated word is skipped and the second is the serial, so "A:B 1234" yields
           // 1234. These tokens are read outside the try, so an entry with too few pieces throws
           // NoSuchElementException out of this method.
           for (int i = 0; i < listEntries.length; ++i) {
             StringTokenizer serialTokens = new StringTokenizer(listEntries[i], ":");
             serialTokens.nextToken();
             StringTokenizer serialNumbers = new StringTokenizer(serialTokens.nextToken()," ");
             serialNumbers.nextToken();
             String currentSN = serialNumbers.nextToken();

             ConfigFile cpuInfo = new ConfigFile(dir +
               "ETNA2_"+currentSN+".cfg");
             try {
               cpuInfo.read();
             // Technician, customer and sales order checks are independent of each other and of
             // the board chain; they add errors but do not stop the unit from being confirmed.
             String techName = (String) cpuInfo.getValue("TechnicianName","");
             if(techName.equals("")) {
               errString = "SN: "+currentSN+": No Technician name entered for "+
                 "this product in database.";
               unitPrecheckErrors.add(errString);
             }

             String custName = (String) cpuInfo.getValue("Customer Name","None");
             // A stored value that is literally "None" counts the same as a missing key.
             if(custName.equals("None")) {
               errString = "SN: "+currentSN+": No customer name entered for this "+
                 "product in database.  ";
               unitPrecheckErrors.add(errString);
             }

             String soNumber =  (String) cpuInfo.getValue("KMI Sales Order Number","None");
             if(soNumber.equals("None")) {
               errString = "SN: "+currentSN+": No sales order number entered for " +
                 "this product in database. ";
               unitPrecheckErrors.add(errString);
             }

             // Check front panel board
             String fpboard = (String) cpuInfo.getValue("FrontPanelSerialNo","");
             if(fpboard.equals("")) {
               errString = "SN"+currentSN+": No front panel serial entry exists.";
               unitPrecheckErrors .add(errString);
             }
             else {
               // Board checks form a chain: each board is looked up only if the previous board's
               // file exists, so a unit gets at most one board error. It is confirmed only when
               // every board file up to Sensor Interface 3 is present.
               if(!(new File((String) infoFile.getValue("DataBaseDir")+
                            "\\Boards\\"+owner.frontPanelPN+"\\InProcess\\"+fpboard+".cfg")).exists()) {
                 errString = "SN"+currentSN+": No front panel board serial "+
                   "entry exists for "+fpboard;
                 unitPrecheckErrors .add(errString);
               }
               else {
                 // Check SD card board
                 String sdCard = (String) cpuInfo.getValue("SDSerialNo","");
                 if(sdCard.equals("")) {
                   errString = "SN"+currentSN+": No sd board entry exists.";
                   unitPrecheckErrors .add(errString);
                 }
                 else {
                   new ConfigFile(
                     (String) infoFile.getValue("DataBaseDir")+
                     "\\Boards\\"+owner.sdBoardPN+"\\InProcess\\"+sdCard+".cfg"
                     );

                   if(!(new File((String) infoFile.getValue("DataBaseDir")+
                           "\\Boards\\"+owner.sdBoardPN+"\\InProcess\\"+sdCard+".cfg")).exists()) {
                     errString = "SN"+currentSN+": No sd board file exists for "
                       +sdCard;
                   unitPrecheckErrors .add(errString);
                   }
                   else {
                     // Check CPU Board
                     String cpu = (String) cpuInfo.getValue("CPUBoardSerialNo", "");
                     if(cpu.equals("")) {
                       errString = "SN"+currentSN+": No cpu board entry exists.";
                       unitPrecheckErrors .add(errString);
                     }
                     else {
                       if(!(new File((String) infoFile.getValue("DataBaseDir")+
                           "\\Boards\\"+owner.cpuBoardPN+"\\InProcess\\"+cpu+".cfg")).exists()) {
                         errString = "SN"+currentSN+": No cpu board file exists "
                           +"for "+cpu;
                         unitPrecheckErrors .add(errString);
                       }
                       else {
                         // Check Carrier Board
                         String carrierBoard = (String) cpuInfo.getValue("CarrierSerialNo","");
                         if(carrierBoard.equals("")) {
                           errString = "SN"+currentSN+": No carrier board serial entry exists.";
                           unitPrecheckErrors.add(errString);
                         }
                         else {
                           if(!(new File((String) infoFile.getValue("DataBaseDir")+
                                         "\\Boards\\"+owner.carrierBoardPN+"\\InProcess\\"+carrierBoard+".cfg")).exists()) {

                             errString = "SN"+currentSN+": No carrier board file exists for "+carrierBoard;
                             unitPrecheckErrors .add(errString);
                           }
                           else {
                             // Check Sensor Interface Board #1
                             String sensorIB1 = (String) cpuInfo.getValue("SensorInterface1SerialNo","");
                             if(sensorIB1.equals("")) {
                               errString = "SN"+currentSN+": No Sensor Interface 1 serial entry exists.";
                               unitPrecheckErrors.add(errString);
                             }
                             else {
                               if(!(new File((String) infoFile.getValue("DataBaseDir")+"\\Boards\\"+owner.sensorBoardPN+"\\InProcess\\"+sensorIB1+".cfg")).exists()) {
                                 errString = "SN"+currentSN+": No sensor board file exists for "+sensorIB1;
                                 unitPrecheckErrors .add(errString);
                               }
                               else {
                                 // Check Sensor Interface Board #2
                                 String sensorIB2 = (String) cpuInfo.getValue("SensorInterface2SerialNo","");
                                 if(sensorIB2.equals("")) {
                                   errString = "SN"+currentSN+": No Sensor Interface 2 serial entry exists.";
                                   unitPrecheckErrors.add(errString);
                                 }
                                 else {
                                   if(!(new File((String) infoFile.getValue("DataBaseDir")+"\\Boards\\"+owner.sensorBoardPN+"\\InProcess\\"+sensorIB2+".cfg")).exists()) {
                                     errString = "SN"+currentSN+": No sensor board file exists for "+sensorIB2;
                                     unitPrecheckErrors .add(errString);
                                   }
                                   else {
                                     // Check Sensor Interface Board #3
                                     String sensorIB3 = (String) cpuInfo.getValue("SensorInterface3SerialNo","");
                                     if(sensorIB3.equals("")) {
                                       errString = "SN"+currentSN+": No Sensor Interface 3 serial entry exists.";
                                       unitPrecheckErrors.add(errString);
                                     }
                                     else {
                                       if(!(new File((String) infoFile.getValue("DataBaseDir")+"\\Boards\\"+owner.sensorBoardPN+"\\InProcess\\"+sensorIB3+".cfg")).exists()) {
                                         errString = "SN"+currentSN+": No sensor board file exists for "+sensorIB3;
                                         unitPrecheckErrors .add(errString);
                                       }
                                       else {
                                         listConfirmEntry.add(listEntries[i]);
                                       }
                                     }
                                   }
                                 }
                               }
                             }
                           }
                         }
                       }
                     }
                   }
                 }
               }
             }
             }
             catch(Exception e2) {
               // Any failure while reading or checking this unit's file is reported as a single
               // read error for that serial, and the loop moves on to the next entry.
               errString = "Could not read config file for SN " + currentSN;
               unitPrecheckErrors.add(errString);
             }
           }

           if(listConfirmEntry.size() > 0) {
             String ip[] = new String[listConfirmEntry.size()];
             for(int tmp=0;tmp<listConfirmEntry.size();tmp++) {
               ip[tmp] = (String) listConfirmEntry.elementAt(tmp);
             }
           }
           // Returns false only when EConfigs.cfg cannot be read; problems with individual units
           // go to unitPrecheckErrors instead.
           return true;
         }

    }
  }
}
