/*
 * Converts MiniSEED recordings into text files of "milliseconds,sample" lines, one output per
 * input. main builds the object, and its constructor keeps the arguments and starts a
 * FileSelection thread that does the rest. Given an argument, the thread converts that path, or
 * each entry of that directory, and reports on the console. Otherwise it shows a file chooser
 * whose last directory is kept in a settings file. Every input goes through writeCSV, and the
 * thread ends the JVM with System.exit once the chosen inputs are done.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class MSeed2CSV
{
	String []pArgs = null;
	/**
	 * Settings file in the user's home directory; only the "CurrentDirectory" key is read and set
	 * here.
	 */
	String localCfgName = System.getProperty("user.home") + File.separatorChar + "MStoCSVSettings.cfg";	//local

	public MSeed2CSV(String [] pargs)
	{ 
		pArgs = pargs;
    (new FileSelection(this)).start();
	}

  public static void main(String [] allargs)
  {
    MSeed2CSV x = new MSeed2CSV(allargs);
  }

  public static class FileSelection extends Thread
  {
		File[] sourceFile=null;
	  MiniSeedChannelHolder mSeed=null;
	  String VERSION = "1.0";
	  boolean batLaunch = false;
		private final MSeed2CSV owner;

		public FileSelection(MSeed2CSV owner)
		{
			this.owner = owner;
		}

    public void run()
    {
			GUI.floater("MiniSEED to CSV Converter Software Version " + VERSION);

			Misc.sleep(4000L);
	    GUI.floater(null);
	    
	    // Any argument switches to batch mode, but only the first argument is used; outMsg then
	    // prints to the console instead of a floater.
	    if (owner.pArgs.length > 0)
	    {
	      batLaunch = true;
	      sourceFile = new File[1];
			  sourceFile[0] = new File(owner.pArgs[0]);

        // A directory is expanded one level deep: each entry, subdirectories included, is passed
        // to writeCSV.
        if(sourceFile[0].isDirectory())
			  {
				  File dir  = new File(sourceFile[0].getAbsolutePath());
          File fileList[] = dir.listFiles();
				  for (int i=0; i<fileList.length; i++)
            writeCSV(fileList[i]);

          System.exit(0);
        }
			  else
			  {
				  for (int i=0; i<sourceFile.length; i++)
		        writeCSV(sourceFile[i]);
				}
			  // Exiting here keeps batch runs from reaching the chooser below.
			  System.exit(0);
	    }

	    ConfigFile cfg = new ConfigFile(owner.localCfgName);
   		try 
   		{ cfg.read(); } catch(IOException e) {} 

		  JFileChooser chooser = new JFileChooser(cfg.getValue("CurrentDirectory",""));

	    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    chooser.setDialogTitle("Select MiniSEED file(s) or Directory to Convert.");
	    chooser.setMultiSelectionEnabled(true);
	    int stat = chooser.showOpenDialog(null);
	    if (stat != JFileChooser.APPROVE_OPTION)
      { System.exit(0); return; }

		  // Save the current directory
		  cfg.setValue("CurrentDirectory", "" + chooser.getCurrentDirectory());

		  sourceFile = chooser.getSelectedFiles();
      // Only the first selection is tested; when it is a directory, its entries are converted and
      // the other selections are not visited.
      if(sourceFile[0].isDirectory())
			{
				File dir  = new File(sourceFile[0].getAbsolutePath());
        File fileList[] = dir.listFiles();
				for (int i=0; i<fileList.length; i++)
          writeCSV(fileList[i]);

        System.exit(0);
      }
      else
			{
				for (int i=0; i<sourceFile.length; i++)
			    writeCSV(sourceFile[i]);
		  }
		  System.exit(0);

      System.out.println("Done with conversion.");
      GUI.floater("Done with conversion.");
	    Misc.sleep(2000L);
		  System.exit(0);
    }

    /**
     * Writes fname plus ".csv" next to the input. An existing output is left untouched and the
     * input is skipped, so a rerun over a directory converts only files that have no CSV yet.
     */
    public void writeCSV(File fname)
    {
      String outfilename = fname + ".csv";
      File outfile = new File(outfilename);
      if(!outfile.exists())
      {            
				// Only the size argument 9 is tried here, whereas MSeed2TXT falls back to 10 and
				// 12.
				mSeed = new MiniSeedChannelHolder(9);
        StringBuffer inbuf = new StringBuffer();
        BufferedWriter ofp = null;
        try
        {  
          outMsg("Converting File " + fname);
          if(mSeed.readFile(fname.getAbsolutePath(), inbuf))
          {
            long stime = mSeed.getStartTimeMsec();
			      int numscans = mSeed.getScanCount();
			      int numSeconds = mSeed.getSamplerate();
            // Integer division gives the nominal step printed below: 100 Hz gives 10 ms, and 3 Hz
            // gives 333 ms. Each timestamp is computed from the sample index so the remainder does
            // not accumulate. A rate of 0 throws ArithmeticException, which the catch below reports
            // as "Could not convert".
            long timeSpacing = 1000 / numSeconds;
            System.out.println(" " + stime + " " + numscans + " " + numSeconds + " " + timeSpacing);
            ofp = new BufferedWriter(new FileWriter(outfilename));
				    long t = stime;
            for (int i=0; i<numscans; i++)
			      {
              ofp.write("" + t + "," + mSeed.getMData(i) + "\n");
				      // With a start of 0 ms at 3 Hz, the lines get 0, 333, 666 and 1000 ms rather
				      // than 999.
				      t = stime + (i + 1) * 1000L / numSeconds;
		        }
            ofp.flush();
            ofp.close();
            ofp = null;
				    mSeed.cleanupBeforeExit();
          }
		      else
          {
            outMsg("Could not convert file: " + fname);
            Misc.sleep(3000L);
				    mSeed.cleanupBeforeExit();
          }            
		    }
        catch(Exception e)  
        { 
          // The writer is non-null only if the exception came while writing, so a partial CSV is
          // removed and the next run retries that input.
          if (ofp != null)
          {
            try { ofp.close(); } catch(IOException ce) {}
            outfile.delete();
          }
          outMsg("Could not convert file: " + fname + "\nException: " + e);
          Misc.sleep(3000L);
			    mSeed.cleanupBeforeExit();
        }
      }
      if (mSeed != null)
        mSeed.cleanupBeforeExit();
    }

    public void outMsg(String s)
    {
      if (batLaunch)
        System.out.println("" + s);
      else
        GUI.floater("" + s);
    }
	}
}
