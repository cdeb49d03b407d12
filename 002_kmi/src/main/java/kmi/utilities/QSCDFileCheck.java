package kmi.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.smarts.lib.QSCDPacket;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

// Check QSCD mma files. This is to get some sequence infomation from a QSCD packet file.

public class QSCDFileCheck {

  public QSCDFileCheck(String[] args) {

    // Load the settings
    try {
      // A missing or unreadable settings file is ignored, and the chooser then opens in the user's
      // home directory.
      ConfigFile cfg = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"QSCDFileCheck.ini");
      try {
        cfg.read();
      } catch (IOException e3) {
      }

      // Open the file now
      String mmafile = cfg.getValue("LOADSAVEDIR",System.getProperty("user.home"));   // Remember last directory
      JFileChooser chooser = new JFileChooser(mmafile);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setFileFilter(new ExtFileFilter(".mma"));
      chooser.setDialogTitle("Select the QSCD mma file to verify");
      int returnVal = chooser.showOpenDialog(null);
      // Cancelling or closing the chooser ends the program without reading anything.
      if(returnVal != JFileChooser.APPROVE_OPTION) System.exit(0);
      File f = chooser.getSelectedFile();
      cfg.setValue("LOADSAVEDIR",chooser.getCurrentDirectory().getPath());
      System.out.println("Selected file: "+f);
      FileInputStream fis = null;
      fis = new FileInputStream(f);

      // Read the packets and print some results
      int pc = 0,errors=0,gaps=0,crcerrors=0,last=0,first=0;
      byte[] buf = new byte[120];
      QSCDPacket pkt;
      boolean err;
      while(true) {
        err = false;
        // Each pass fills the same 120 byte buffer and builds one packet from it. The loop ends
        // at end of file; a last packet shorter than 120 bytes is not checked.
        int n = 0, r;
        while(n < buf.length && (r = fis.read(buf, n, buf.length-n)) > 0) n += r;
        if(n < buf.length) break;
        pkt = new QSCDPacket(buf);
        // The first packet supplies the station code and seeds both first and last time, so it can
        // never count as a duplicate or a gap.
        if(pc == 0) {
          System.out.println("Packets for: "+pkt.getStationCode());
          first = pkt.getTime();                 // Remember the first time
          last = first;
        } else {
          // Is it a dup or a gap?
          if(last == pkt.getTime()) {
            // A repeated time is counted as a duplicate but does not set err, so the packet is not
            // dumped.
            errors++;
          } else if(pkt.getTime()-last > 1) {
            // Only a forward step of more than one counts as a gap. For example, 100 followed by
            // 103 is a gap, while a time that goes backwards is counted as neither.
            System.out.println("Gap times: ("+pc+") "+last+" vs "+pkt.getTime());
            err = true;
            gaps++;
          }
          last = pkt.getTime();       // Update as you go
        }
        if(!pkt.checkCRC()) {
          System.out.println("CRC error: ("+pc+") is: "+Misc.toHex(pkt.calcCRC(),8)+", sb: "+Misc.toHex(pkt.getCRC(), 8));
          err = true;
          crcerrors++;
        }
        if(err) {
          printPkt(buf, 120);
        }
        pc++;
      }
      fis.close();
      fis = null;

      System.out.println("Packets: "+pc);
      DateFormat df = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Times are in seconds. Multiplying by 1000L in long avoids int overflow, since
      // 1,000,000,000 times 1000 does not fit in an int.
      String tf=df.format(new Date(first*1000L));
      String tl=df.format(new Date(last*1000L));
      System.out.println("First time: "+tf);
      System.out.println("Last time: "+tl);
      System.out.println("Duplicates: "+errors);
      System.out.println("Gaps: "+gaps);
      System.out.println("CRC errors: "+crcerrors);

    } catch (Exception e) {
      System.err.println("Err: "+e.toString());
    }
  }

  // Print bytes in hex
  public void printPkt(byte[] buf, int len) {
    // Prints 30 bytes per line with a space after every second byte, each line prefixed by the
    // offset of its first byte. For 120 bytes that gives lines at 0, 30, 60 and 90.
    int ct = 0,adr=0;
    String ls = "";

    for(int i=0; i<len; i++) {
      ls = ls + Misc.toHex(buf[i], 2);
      if(++ct >= 30) {
        System.out.println(""+adr+": "+ls);
        ls = "";
        adr = i+1;
        ct = 0;
      } else {
        if((ct&1) == 0) ls = ls+" ";
      }
    }
    if(ls.length() > 0) System.out.println(""+adr+": "+ls);
  }


  public static void main(String[] args) {

    new QSCDFileCheck(args);

  }

}
