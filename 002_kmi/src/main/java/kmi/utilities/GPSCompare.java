/*
 * Compares satellite signal-to-noise ratios (SNR) from two GPS log files, block by block, and
 * writes them side by side to an output file. The constructor does all the work. It asks for two
 * input files and an output file through Swing dialogs. It then makes one pass over each input to
 * collect every satellite number from GSV sentences into one sorted list. Finally it walks both
 * files together, pairing blocks whose New_Block_EpochT headers carry the same epoch, and writes
 * one line per pair. The fields satnums, snr0, snr1 and satIndex are shared by every loop, and
 * header lines read ahead are pushed back through s1 and s2.
 */
package kmi.utilities;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.Misc;

public class GPSCompare {

   /**
    * Upper bound on distinct satellite numbers kept. Once every slot is filled, any further new
    * number is not recorded, and its SNR values are never found later.
    */
   private static final int MAX_SATS = 200;
   
   /**
    * First line starting with "Started" in file 1, copied into the output header. Both this field
    * and _started2 must be set before the output file is created.
    */
   String _started1;
   String _started2;

   /**
    * Satellite numbers seen in either file, filled from index 0 with no duplicates. A -1 marks the
    * first unused slot and ends every scan. After sorting, the filled prefix is ascending, and its
    * indices also index snr0 and snr1.
    */
   int[] satnums;
   /**
    * SNR per satellite for the current block of file 1, at the same index as satnums. It is reset
    * to 0 at the start of every block, so a satellite missing from a block is written as 0.0.
    */
   double[] snr0;
   double[] snr1;
   /**
    * Loop index kept as a field and reused by every loop in the constructor. Each loop resets it,
    * so no value carries from one loop to the next.
    */
   int satIndex;

   public GPSCompare(String args[]) {
      String dir;
      BufferedReader br = null;
      BufferedReader br2 = null;
      BufferedWriter bw = null;
      String s;
      StringTokenizer st;
      int count;
      
      
      _started1 = null;
      _started2 = null;
      
      ConfigFile cf = new ConfigFile(System.getProperty("user.home") + 
                                     File.separatorChar +
                                     "gpscompare.ini");

      // A failed read is ignored so that the defaults below apply, for example when the settings
      // file does not exist yet.
      try {
        cf.read();
      }
      catch (IOException iex) {
      }
      // PATH is the starting folder for both input dialogs and defaults to the home directory.
      // OPATH, used for the output dialog, defaults to that PATH value.
      dir = cf.getValue("PATH",System.getProperty("user.home"));
      final String odir = cf.getValue("OPATH",dir);

      try {
         System.out.println("GPS Compare program v1.0");

	 JFileChooser fdlg = new JFileChooser(dir);
	 fdlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
	 fdlg.setDialogTitle(Language.translate("Open 1st GPS data file"));
         final JFileChooser fc = fdlg;
	 Component parent = null;
	 int returnVal = fc.showOpenDialog(parent);
	 // Cancelling or closing any of the three dialogs ends the constructor before anything is read
	 // or written.
	 if (returnVal != JFileChooser.APPROVE_OPTION) {
	   return;
         }
	 final File f1 = fc.getSelectedFile();
         final String file1 = f1.getPath();
         cf.setValue("PATH",fc.getCurrentDirectory().getPath());

	 // The second dialog opens in the folder where the first file was chosen.
	 dir = fc.getCurrentDirectory().getPath();
	 fdlg = new JFileChooser(dir); 
	 fdlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
	 fdlg.setDialogTitle(Language.translate("Open 2nd GPS data file"));
         final JFileChooser fc2 = fdlg;
         parent = null;
	 returnVal = fc2.showOpenDialog(parent);
	 if (returnVal != JFileChooser.APPROVE_OPTION) {
	   return;
         }
         final File f2 = fc2.getSelectedFile();
         final String file2 = f2.getPath();
         cf.setValue("PATH",fc2.getCurrentDirectory().getPath());

         dir = fc2.getCurrentDirectory().getPath();
         JFileChooser outfn = new JFileChooser(odir);
         outfn.setFileSelectionMode(JFileChooser.FILES_ONLY);
         outfn.setDialogTitle(Language.translate("Open output file"));
         returnVal = outfn.showSaveDialog(parent);
	 if (returnVal != JFileChooser.APPROVE_OPTION) {
	   return;
         }
         // FileWriter later replaces an existing file at this path rather than appending to it.
         final String outputfile = outfn.getSelectedFile().getPath();
         cf.setValue("OPATH",outfn.getCurrentDirectory().getPath());
         dir = outfn.getCurrentDirectory().getPath();

         // Every slot starts at -1, the end marker, so the list is empty before the first pass.
         satnums = new int[MAX_SATS];
         for (satIndex=0;satIndex<MAX_SATS;satIndex++) {
            satnums[satIndex] = -1;
         }
         snr0 = new double[MAX_SATS];
         snr1 = new double[MAX_SATS];
         
         // We always use f1 as the base file name.
         
         // Read the input file and scan all GSV lines for the obs
         // and find all satellites.
         
         br = null;
         // First pass over file 1 collects satellite numbers only; the SNR parsed here is
         // discarded.
         br = new BufferedReader(new FileReader(file1));
         while (br != null) {

            s = br.readLine();
            if (s == null) {
               break;
            }
            
            // Check for started lines and satellite data.

            if (_started1 == null && s.startsWith("Started")) {
               // Only the first matching line is kept. Later "Started" lines fail both branches
               // and are skipped.
               _started1 = s;
            }
            else if (s.startsWith("$")) {
               // Commas are returned as tokens so that empty fields can be detected. More than 13
               // remaining tokens means the header fields plus at least one seven-token satellite
               // group.
               st = new StringTokenizer(s,",",true);
               if (st.hasMoreTokens() 
                   && isGSV(st.nextToken())
                   && st.countTokens() > 13) {
                  
                  // Discards tokens up to and including the fourth comma, passing the three fields
                  // after the sentence name. For "$GPGSV,3,1,11,03,..." the next token is
                  // satellite 03.
                  count = 0;
                  while (count < 4) {
                     if (st.nextToken().equals(",")) {
                        count++;
                     }
                  }
                  // Each satellite group is seven tokens: number, comma, elevation, comma,
                  // azimuth, comma, SNR. The trailing comments name the field that follows each
                  // comma being skipped.
                  while (st.countTokens() >= 7) {
                     int sat = Misc.atoi(st.nextToken());
                     st.nextToken(); // elev.
                     st.nextToken();
                     st.nextToken(); // az.
                     st.nextToken();
                     st.nextToken(); // snr.
                     s = st.nextToken();
                     double snr = 0.;
                     // An empty SNR field yields the comma itself, which already separates this
                     // group from the next. In that case snr stays 0 and no extra token is
                     // consumed; otherwise the comma after the value is skipped when present.
                     if (!s.equals(",")) {
                        snr = Misc.atod(s);
                        if (st.hasMoreTokens()) {
                           st.nextToken();
                        }
                     }
                     // Stores the number in the first free slot unless it is already listed,
                     // keeping the list free of duplicates in order of first appearance.
                     for (satIndex=0;satIndex<MAX_SATS;satIndex++) {
                        if (satnums[satIndex] == -1) {
                           satnums[satIndex] = sat;
                           break;
                        }
                        else if (satnums[satIndex] == sat) {
                           break;
                        }
                     }
                  }
               }
            }
         }
         br.close();
         br = null;
         
         // Read the input file and scan all GSV lines for the obs
         // and find all satellites.
         
         br = null;
         // The second pass repeats the scan for file 2 and adds its satellites to the same list,
         // so both files share one set of output columns.
         br = new BufferedReader(new FileReader(file2));
         while (br != null) {

            s = br.readLine();
            if (s == null) {
               break;
            }
            
            // Check for started lines and satellite data.

            if (_started2 == null && s.startsWith("Started")) {
               _started2 = s;
            }
            else if (s.startsWith("$")) {
               st = new StringTokenizer(s,",",true);
               if (st.hasMoreTokens() 
                   && isGSV(st.nextToken())
                   && st.countTokens() > 13) {
                  
                  count = 0;
                  while (count < 4) {
                     if (st.nextToken().equals(",")) {
                        count++;
                     }
                  }
                  while (st.countTokens() >= 7) {
                     int sat = Misc.atoi(st.nextToken());
                     st.nextToken(); // elev.
                     st.nextToken();
                     st.nextToken(); // az.
                     st.nextToken();
                     st.nextToken(); // snr.
                     s = st.nextToken();
                     double snr = 0.;
                     if (!s.equals(",")) {
                        snr = Misc.atod(s);
                        if (st.hasMoreTokens()) {
                           st.nextToken();
                        }
                     }
                     for (satIndex=0;satIndex<MAX_SATS;satIndex++) {
                        if (satnums[satIndex] == -1) {
                           satnums[satIndex] = sat;
                           break;
                        }
                        else if (satnums[satIndex] == sat) {
                           break;
                        }
                     }
                  }
               }
            }
         }
         br.close();
         br = null;
         
         
         
         // sort the satellite array
         
         boolean done = false;
         // Exchange sort over the filled prefix. Each pass stops at the first -1 and restarts
         // after a single swap, until a pass makes no swap. For example, [7,3,5,-1] becomes
         // [3,7,5] and then [3,5,7].
         while (!done) {
            done = true;
            for (satIndex=0;satIndex<MAX_SATS-1;satIndex++) {
               if (satnums[satIndex+1] == -1) {
                  break;
               }
               if (satnums[satIndex] > satnums[satIndex+1]) {
                  int temp = satnums[satIndex];
                  satnums[satIndex] = satnums[satIndex+1];
                  satnums[satIndex+1] = temp;
                  done = false;
                  break;
               }
            }
         }
         
         // now that we have all the satellites, we can walk the
         // files.

         if (_started1 == null || _started2 == null) {
            System.err.println("Files do not have valid Started lines");
            return;
         }

         bw = new BufferedWriter(new FileWriter(outputfile));
         br = new BufferedReader(new FileReader(file1));
         br2 = new BufferedReader(new FileReader(file2));
         String s2 = null;
         String s1 = null;
         bw.write("; File 1: " + _started1);
         bw.newLine();
         bw.write("; File 2: " + _started2);
         bw.newLine();
         // One iteration per header or other line of file 1. br stays non-null, so the loop ends
         // only when file 1 runs out at a block start.
         while (br != null) {
            
            for (satIndex=0;satIndex<MAX_SATS;satIndex++) {
               snr0[satIndex] = snr1[satIndex] = 0.;
            }
            
            long epoch1 = 0;
            long epoch2 = 0;
            
            // s1 holds a file 1 header that was already read while consuming the previous block,
            // and it is used before reading further.
            if (s1 != null) {
               s = s1;
               s1 = null;
            }
            else {
               s = br.readLine();
               if (s == null) {
                  break;
               }
            }
   
            // Only a line of the form New_Block_EpochT=1234 sets epoch1, here to 1234. Any other
            // line leaves epoch1 at 0, so the iteration writes nothing and moves on.
            if (s.startsWith("New_Block_EpochT")) {
               st = new StringTokenizer(s,"=");
               if (st.countTokens() == 2) {
                  st.nextToken();
                  epoch1 = Misc.atol(st.nextToken());
               }
            }
   
            // now that we have the epoch, seek that in file2.
            
            if (epoch1 > 0) {
               // Skip file2 blocks older than epoch1 and pair only with the block of epoch1. A later
               // file2 block is kept for the next round, and epoch2 stays 0, as it does when file2
               // runs out, so nothing is written for this block.
               while (br2 != null) {
                  // A file 2 header held back in an earlier round is examined before reading
                  // further.
                  if (s2 != null) {
                     s = s2;
                     s2 = null;
                  }
                  else {
                     s = br2.readLine();
                     if (s == null) {
                        break;
                     }
                  }
   
                  if (s.startsWith("New_Block_EpochT")) {
                     st = new StringTokenizer(s,"=");
                     if (st.countTokens() == 2) {
                        st.nextToken();
                        epoch2 = Misc.atol(st.nextToken());
                        if (epoch2 < epoch1) {
                           epoch2 = 0;
                           continue;
                        }
                        if (epoch2 > epoch1) {
                           s2 = s;
                           epoch2 = 0;
                        }
                        break;
                     }
                  }
               }
            }
            
            // epoch2 is never negative here, so this branch runs for every file 1 header. The file
            // 1 block is consumed even when file 2 had no match, so the next iteration starts at
            // the following header.
            if (epoch1 > 0 && epoch2 >= 0) {
   
               boolean found = false;
               // Reads the file 1 block until the next header, which is held in s1, or until end
               // of file.
               while (br != null) {
                  s = br.readLine();
                  if (s == null) {
                     break;
                  }
                  // if found a new Block header on first file, break.
                  if (s.startsWith("New_Block_EpochT")) {
                     s1 = s;
                     break;
                  }
                  else if (s.startsWith("$")) {
                     st = new StringTokenizer(s,",",true);
                     if (st.hasMoreTokens() 
                         && isGSV(st.nextToken())
                         && st.countTokens() > 13) {
                        
                        count = 0;
                        while (count < 4) {
                           if (st.nextToken().equals(",")) {
                              count++;
                           }
                        }
                        while (st.countTokens() >= 7) {
                           int sat = Misc.atoi(st.nextToken());
                           st.nextToken(); // elev.
                           st.nextToken();
                           st.nextToken(); // az.
                           st.nextToken();
                           st.nextToken(); // snr.
                           s = st.nextToken();
                           double snr = 0.;
                           if (!s.equals(",")) {
                              snr = Misc.atod(s);
                              if (st.hasMoreTokens()) {
                                 st.nextToken();
                              }
                           }
                           // Looks up the satellite's slot, stopping at the -1 end marker. found
                           // is set only when the number is listed, and a satellite reported twice
                           // in one block keeps its last SNR.
                           for (satIndex=0;satIndex<MAX_SATS;satIndex++) {
                              if (satnums[satIndex] == -1) {
                                 break;
                              }
                              else if (satnums[satIndex] == sat) {
                                 snr0[satIndex] = snr;
                                 found = true;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
   
               // sanity check to make sure we have valid grabbed 
               // base snr.
               
               if (!found) {
                  // drop this epoch.
                  epoch1 = 0;
               }
               
               // Same check for file2, whose block is read only when it matched. A block with no
               // listed satellite sets epoch2 to 0, so the pair is not written.
               found = false;
               while (br2 != null && epoch2 > 0) {
                  s = br2.readLine();
                  if (s == null) {
                     break;
                  }
                  // if found a new Block header on second file, break.
                  if (s.startsWith("New_Block_EpochT")) {
                     // The header is held in s2, so the next seek in file 2 examines it first.
                     s2 = s;
                     break;
                  }
                  else if (s.startsWith("$")) {
                     st = new StringTokenizer(s,",",true);
                     if (st.hasMoreTokens() 
                         && isGSV(st.nextToken())
                         && st.countTokens() > 13) {
                        
                        count = 0;
                        while (count < 4) {
                           if (st.nextToken().equals(",")) {
                              count++;
                           }
                        }
                        while (st.countTokens() >= 7) {
                           int sat = Misc.atoi(st.nextToken());
                           st.nextToken(); // elev.
                           st.nextToken();
                           st.nextToken(); // az.
                           st.nextToken();
                           st.nextToken(); // snr.
                           s = st.nextToken();
                           double snr = 0.;
                           if (!s.equals(",")) {
                              snr = Misc.atod(s);
                              if (st.hasMoreTokens()) {
                                 st.nextToken();
                              }
                           }
                           for (satIndex=0;satIndex<MAX_SATS;satIndex++) {
                              if (satnums[satIndex] == -1) {
                                 break;
                              }
                              else if (satnums[satIndex] == sat) {
                                 snr1[satIndex] = snr;
                                 found = true;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
   
               // sanity check to make sure we have valid grabbed 
               // snr.
               
               if (!found) {
                  // drop this epoch.
                  epoch2 = 0;
               }
               
            }

            // Writes one line per paired block, for example "1234,<date>;3,42.0,40.0;5,0.0,38.0".
            // Every listed satellite appears in ascending order, with 0.0 where a file had no
            // value in that block. The epoch is multiplied by 1000 for GMTCalendar.
            if (epoch1 > 0 && epoch2 > 0) {
               bw.write(epoch1 + "," + 
                        (new GMTCalendar(epoch1*1000)).toUSAString());
               for (satIndex=0;satIndex<MAX_SATS;satIndex++) {
                  if (satnums[satIndex] == -1) {
                     break;
                  }
                  bw.write(";" + satnums[satIndex] + "," + snr0[satIndex] + 
                           "," + snr1[satIndex]);
               }
               bw.newLine();
            }
         }
         // Streams are closed and set to null here, so the finally block finds nothing left to
         // close on the normal path. Closing bw flushes its buffered output to the file.
         br.close();
         br2.close();
         br = null;
         br2 = null;
         s2 = null;
         s1 = null;
         s = null;
         bw.close();
         bw = null;

      }
      catch (Exception ex) {
         // Any exception is reported on standard error and ends the run, and the finally block
         // closes whatever is still open.
         System.err.println("Err: " + ex.toString());
      }
      finally {
         closeQuietly(bw);
         closeQuietly(br);
         closeQuietly(br2);
      }
   }

   /**
    * Matches sentence names whose text after the first three characters is GSV in any case, such
    * as "$GPGSV" or "$glgsv". The length check keeps substring from throwing on shorter tokens,
    * and a three-character token leaves an empty remainder that does not match.
    */
   private static boolean isGSV(String t) {
      return t.length() >= 3 && t.substring(3).equalsIgnoreCase("GSV");
   }

   /**
    * Ignores null and swallows IOException, so cleanup in the finally block cannot replace the
    * exception already reported.
    */
   private static void closeQuietly(Closeable c) {
      if (c != null) {
         try {
            c.close();
         }
         catch (IOException iex) {
         }
      }
   }

   /**
    * All work happens inside the constructor; the object it creates is not used afterwards.
    */
   static public void main(String args[]) {
      GPSCompare me = new GPSCompare(args);
   }
}
