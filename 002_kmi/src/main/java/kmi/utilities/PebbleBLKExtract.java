package kmi.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ByteUtil;
import kmi.tools.Misc;

/**
 * Create text file containing PebbleBeach data from blocks
 */
public class PebbleBLKExtract
{
   // Global variables

   /** highest number of BLK files read per extract */
   static final int BLOCKS_PER_EXTRACT = 2048;

   /**
    * _llines is the requested line limit and _nlines counts lines written across all blocks.
    */
   int _llines = 0;
   int _nlines = 0;

   /** scans stored in one page */
   private static final int SCANS_PER_PAGE = 224;
   /** fixed value */
   private static final int PAGES_PER_BLOCK = 64;
   /** fixed value */
   private static final int PAGE_SIZE = 2720;
   /** number of data bytes to skip + header size */
   private static final int PAGE_DATA_OFFSET = 32;


   public PebbleBLKExtract(String[] args)
   {
      System.out.println("PebbleBLKExtract v1.0");

      // Let user select input directory
      String inputPath = null;
      JFileChooser fc = new JFileChooser(".");
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setDialogTitle("Select BLK extraction directory");
      int val = fc.showOpenDialog(null);
      if (val == JFileChooser.APPROVE_OPTION)
      {
         // Paths are joined with backslashes, so the block and output paths assume Windows
         // separators.
         inputPath = fc.getSelectedFile().getAbsolutePath() + Misc.FILESEP;
      }
      else
      {
         System.exit(0);
      }
      System.out.println("Directory: " + inputPath);

      // Let user select output file
      String outputPath = null;
      fc = new JFileChooser(inputPath);
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fc.setFileFilter(new ExtFileFilter(".txt"));
      fc.setDialogTitle("Select the TXT file that data will be exported into");
      if(fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
      {
         System.exit(0);
      }

      String outputName = fc.getSelectedFile().getName();
      if(!outputName.endsWith(".txt"))
         outputName += ".txt";

      outputPath = fc.getSelectedFile().getParent() + Misc.FILESEP;
      outputPath += outputName;

      System.out.println("Output file: " + outputPath);
      File outputFile = new File(outputPath);
      if(outputFile.exists())
         outputFile.delete();

      //prompt to limit the number of lines
      _llines = Misc.atoi(GUI.getString("N lines","N lines"));

      try
      {
         BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));

         int n = 0;
         int consecutiveMisses = 0;
         boolean exit = false;

         // wait up to about 10 seconds for each next block file to appear
         while(!exit)
         {
            // Blocks must be named BLK0, BLK1, ... without gaps; a missing number is retried about
            // once a second and ends the run after 11 misses.
            String fileName = inputPath + "BLK" + n;
            File f = new File(fileName);
            if(f.exists())
            {
               consecutiveMisses = 0;
               if(n % 100 == 0)
                  System.out.println("Process: " + fileName);
               processBlock(writer, fileName);
               n++;
               // Each block can give up to 64 pages times 224 scans, or 14336 lines.
               if (n>=BLOCKS_PER_EXTRACT)
                  exit = true;

            }
            else
            {
               consecutiveMisses++;
               if(consecutiveMisses > 10)
               {
                  exit = true;
               }
               else
              {
                 Misc.sleep(1000);
              }
            }
         }//EndWhile !exit

         writer.close();
         writer = null;
      }
      catch(IOException e)
      {
         System.out.println("Error: " + e.toString());
      }
   }

   /**
    * process the block file
    * @param writer
    * @param blockFile
    * @throws java.io.IOException
    */
   void processBlock(BufferedWriter writer, String blockFile) throws IOException
   {
      byte[] buf = new byte[PAGE_SIZE];
      try
      {
         DataInputStream BLK = new DataInputStream(new BufferedInputStream(new FileInputStream(blockFile)));
         for( int i = 0; i < PAGES_PER_BLOCK; i++ )
         {
            // A page is read only when a full PAGE_SIZE bytes remain, so a short tail at the end
            // of the block is skipped.
            if(BLK.available() >= PAGE_SIZE)
            {
               BLK.read(buf);
               //row of data
               for( int j = 0; j < SCANS_PER_PAGE; j++ )
               {
                  // The test runs before writing, so N lines gives at most N lines; once reached, later
                  // blocks are still opened but write nothing.
                  if(_nlines >= _llines)
                  {
                     BLK.close();
                     BLK = null;
                     return;
                  }

                  // three 4-byte values per scan
                  for( int k = 0; k < 3; k++ )
                  {
                     // Scan j, value k sits at 32 + 12j + 4k; the last one (j=223, k=2) starts at
                     // 2716 and ends at 2720, which is exactly PAGE_SIZE.
                     int ival = ByteUtil.toInt4(buf, PAGE_DATA_OFFSET + (j * 12) + (k * 4));
                     if(k!=0)
                        writer.write(" ");
                     writer.write( "" + ival );
                  }
                  writer.newLine();
                  _nlines++;
               }
            }
         }

         BLK.close();
         BLK = null;
      }
      catch(IOException e)
      {
         System.out.println("Error: " + e.toString());
      }
   }

   public static void main(String[] args)
   {
      new PebbleBLKExtract(args);
   }
}
