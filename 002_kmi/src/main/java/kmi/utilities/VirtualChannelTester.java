/*
 * Turns text tables of per-channel values into a virtual-channel output file, one per input file.
 * main builds the tester, and its constructor starts a FileSelection thread. That thread takes a
 * file or directory from the first argument, or from a file chooser, and passes each file to
 * writeTXT. writeTXT reads a "TestType=" header and columns of integers, hands them to
 * VirtualChannel for the calculation, and writes the result beside the input as
 * "<name>_Output.txt". The process exits when the thread finishes.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.smarts.lib.VirtualChannel;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class VirtualChannelTester 
{
	String[] pArgs = null;
	
	/**
	 * Set by writeTXT from each input file's header before VirtualChannel is built, so it reflects
	 * the file being processed.
	 */
	int testType = 1;
	
	/**
	 * Remembers the last chooser directory between runs.
	 */
	String localCfgName = System.getProperty("user.home")+File.separatorChar+"VirtualChannelTesterSettings.cfg";

	public VirtualChannelTester(String[] pArgs)
	{
		// Save the args for later access.
		this.pArgs = pArgs;

		// Start GUI/Misc tasks.
		new FileSelection(this).start();
	}
	
	public static void main(String args[]) 
	{
		VirtualChannelTester app = new VirtualChannelTester(args);
	}
	
	/**
	 * Runs the whole job off the main thread and ends the JVM with System.exit when done or
	 * cancelled.
	 */
	public static class FileSelection extends java.lang.Thread
	{
		File[] sourceFile;

		String VERSION;
		/**
		 * True when the files came from the command line; outMsg then prints progress to the
		 * console instead of a floating window.
		 */
		boolean batLaunch;
		private final VirtualChannelTester tester;

		public FileSelection(VirtualChannelTester tester)
		{
			this.tester = tester;
			sourceFile = null;

			VERSION = "1.0";
			batLaunch = false;
		}

		public void run()
		{
			GUI.floater("Virtual Channel Tester Software Version "+VERSION);
			Misc.sleep(4000);
			GUI.floater(null);
			// With an argument, only that one path is used; a directory expands to everything
			// listFiles returns from it, one level deep.
			if(tester.pArgs.length>0)
			{
				batLaunch = true;
				sourceFile = new File[1];
				sourceFile[0] = new File(tester.pArgs[0]);
				if(sourceFile[0].isDirectory())
				{
					File[] temp = new File(sourceFile[0].getAbsolutePath()).listFiles();
					for(int i=0;i<temp.length;i++)
						writeTXT(temp[i]);
				}
				else
				{
					for(int i=0;i<sourceFile.length;i++)
						writeTXT(sourceFile[i]);
				}
			}
			else
			{
				ConfigFile myConfig = new ConfigFile(tester.localCfgName);
				try 
				{
					myConfig.read();
				}
				catch (IOException e) {}

				JFileChooser chooser = new JFileChooser(myConfig.getValue("CurrentDirectory"));
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				chooser.setDialogTitle("Select file(s) to import.");
				chooser.setMultiSelectionEnabled(true);
				int returnVal = chooser.showOpenDialog(null);
				if ( returnVal != JFileChooser.APPROVE_OPTION ) 
				{
					System.exit(0);
					return;
				} 
				else 
				{
					myConfig.setValue("CurrentDirectory",""+chooser.getCurrentDirectory());
					sourceFile = chooser.getSelectedFiles();
					// Only the first selection decides: if it is a directory, its contents are
					// processed and any other selections are ignored.
					if(sourceFile[0].isDirectory())
					{
						File[] temp = new File(sourceFile[0].getAbsolutePath()).listFiles();
						for(int i=0;i<temp.length;i++)
							writeTXT(temp[i]);
					}
					else
					{
						for(int i=0;i<sourceFile.length;i++)
							writeTXT(sourceFile[i]);
					}

				}

			}
			System.out.println("Done with virtual channel generation.");
			GUI.floater("Done with virtual channel generation.");
			Misc.sleep(2000);
			System.exit(0);
		}

		/**
		 * A failure is reported with the value of step, which counts the stages reached. It is 1
		 * while opening the file and reading the header, 2 while reading rows, 3 while building
		 * the array, and higher through the calculation and writing. For example, "Debug:2" means
		 * a row could not be read or split, and an empty file fails at step 1.
		 */
		public void writeTXT(File file)
		{
			String outputName = file+"_Output.txt";
			File outputFile = new File(outputName);

			int step = 0;
			BufferedReader input = null;
			try
			{
				outMsg("Generating Virtual Channel from File "+file);
				Misc.sleep(1000);
				step++;
				//read input file
				input = new BufferedReader(new FileReader(file.getAbsolutePath()));
				int channels = 0;
				String line;
				line = input.readLine();
				
				// The header must be "TestType=" followed by the number; substring(9) skips those
				// nine characters, so "TestType=3" gives 3.
				if(line.startsWith("TestType"))
					tester.testType = Misc.atoi(line.substring(9));
				else
					{
						GUI.error("First line in input file does not start with 'TestType='.  Please check and retry.");
						return;
					}
				step++;
				
				line = input.readLine();
				
				int lineCount = 0;
				Vector virtualData = new Vector();
	
				while(line!=null)
				{
					StringTokenizer tokenizer;
					// Rows containing a comma are split on commas, others on whitespace, so both
					// "1,2,3" and "1 2 3" give three values.
					if( line.contains(","))
						tokenizer = new StringTokenizer(line,",");
					else 
						tokenizer = new StringTokenizer(line);
					// The first data row fixes the channel count and creates one column Vector per
					// channel; every later row must match it.
					if(channels==0)
					{
						channels = tokenizer.countTokens();
						for(int i=1;i<=channels;i++)
							virtualData.add(new Vector());
					}
	
					if(tokenizer.countTokens()!=channels)
					{
						// lineCount counts data rows from 0, not counting the header.
						GUI.error("Incorrect # of channels(columns) on line "+lineCount+". Please check and retry.");
						return;
					}
					else
					{
						for(int i=1;i<=channels;i++)
							((Vector)virtualData.elementAt(i-1)).add(tokenizer.nextToken());
					}
					lineCount++;
					line = input.readLine();
				}
				step++;

				// Transposes the columns into testDataArray[channel][row]; with no data rows,
				// elementAt(0) throws and the error shows step 3.
				int[][] testDataArray = new int[virtualData.size()][((Vector)virtualData.elementAt(0)).size()];
				for(int c=0;c<virtualData.size();c++)
					for(int l=0;l<((Vector)virtualData.elementAt(0)).size();l++)
					{
						testDataArray[c][l] = Misc.atoi((String)((Vector)virtualData.elementAt(c)).elementAt(l));
					}
				step++;
				VirtualChannel vc = new VirtualChannel(tester.testType,true);
				step++;
				vc.setTestDataArray(testDataArray);
				step++;
				vc.doCalcs();
				int[] testData = vc.getTestData();
				step++;
				// Replaces any earlier output for this input, writing one result value per line.
				BufferedWriter output = new BufferedWriter(new FileWriter(outputFile));
				for(int j=0;j<testData.length;j++)
				{
					output.write(""+testData[j]);
					output.newLine();
				}
				step++;
				output.close();
			}
			catch(Exception e)
			{
				GUI.error("Could not generate virtual channeld ata from file: "+file+"\nDebug:"+step+"  Exception: "+e);
				Misc.sleep(3000);
			}
			finally
			{
				if(input!=null)
				{
					try
					{
						input.close();
					}
					catch(IOException e) {}
				}
			}
		}
		public void outMsg(String msg)
		{
			if(batLaunch)
				System.out.println(""+msg);
			else
				GUI.floater(""+msg);
		}
	}
}
