/*
 * Prompts for an episensor module serial number, looks up that module's test results in the
 * epimodule.mdb database, and writes an HTML datasheet with two embedded canvas charts for phase
 * and gain. It then converts the sheet to PDF with wkhtmltopdf and opens the HTML with explorer. A
 * background EpiDBSync thread copies the network database into /TCSheets/epimodule every five
 * seconds whenever the copy is missing, older or a different size. The copy and the prompt loop's
 * sheet build both synchronize on the shared dbFile vector, so a lookup cannot overlap a copy that
 * holds the lock.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.guiutil.GUI;
import kmi.nmsmapper.EpiDB;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class EpiSheetPrinter 
{
	/**
	 * Printed on the console, in the prompt title and in the header of every generated sheet.
	 */
	String Version = "1.11";
	/**
	 * Its contents are not used here; only its monitor serves as the lock shared by the sync
	 * thread and the prompt loop.
	 */
	Vector dbFile = new Vector();
	/**
	 * Background thread that mirrors the network database file into a local folder, so lookups
	 * still work when the network copy is unreachable.
	 */
	public static class EpiDBSync extends Thread
	{
		/**
		 * True only while a copy is running; each copy resets it in a finally block, so a failed
		 * copy cannot leave it stuck at true.
		 */
		boolean updating;
		private final EpiSheetPrinter printer;
		
		public EpiDBSync(EpiSheetPrinter printer) 
		{ 
			this.printer = printer;
			updating = false;
			// Calls the ordinary method of the same name, not a constructor, so the local folder
			// exists before the first copy.
			EpiDBSync();
		}
		
		/**
		 * mkdirs returns false when the folder already exists, and that result is ignored, so
		 * repeated calls are harmless.
		 */
		public void EpiDBSync()
		{
			new File("/TCSheets/epimodule/").mkdirs();
		}
		
		boolean isUpdating()
		{
			return updating;
		}
		
		/**
		 * Never returns; each pass sleeps five seconds, then takes the dbFile lock for the whole
		 * compare-and-copy step.
		 */
		public void run() 
		{
			while (true) 
			{
				Misc.sleep(5000);
				try 
				{
					synchronized(printer.dbFile)
					{
						File sourceFile = new File("Q:\\ERecords\\EpiModuleDataBase\\epimodule.mdb");	
						File destFile = new File("/TCSheets/epimodule/epimodule.mdb");
						// File.lastModified and File.length return 0 for a missing file, so an
						// unreachable source with an existing nonzero local copy still differs in
						// size and triggers a copy attempt.
						if(destFile.exists())
						{
							boolean doCopy = false;
							// Either test alone forces a copy; for example, a source stamped later
							// than the local copy is copied even when both sizes match.
							if(sourceFile.lastModified() > destFile.lastModified())
								doCopy = true;
							if(sourceFile.length() != destFile.length())
								doCopy = true;
							if(doCopy)
							{
								updating = true;
								try {
									FileUtil.copy("Q:\\ERecords\\EpiModuleDataBase\\epimodule.mdb", "/TCSheets/epimodule/epimodule.mdb");
								} finally {
									updating = false;
								}
							}
						}
						else
						{
							updating = true;
							try {
								FileUtil.copy("Q:\\ERecords\\EpiModuleDataBase\\epimodule.mdb", "/TCSheets/epimodule/epimodule.mdb");
							} finally {
								updating = false;
							}
						}
					}
					
				} catch (Exception e) 
				{
					// The loop keeps running after an error, so the copy is retried on the next
					// pass five seconds later.
					GUI.error("Failed to copy over epimodule.mdb file...  Error: "+e);
				}
			}
		}
	}
	
	/**
	 * Inner, non-static class, so it reads the outer instance's Version and dbFile directly.
	 */
	public class EpiSheetPrinterFrame
	{
		String serialNo = "";
		
		/**
		 * Despite its name this is a void method, not a constructor; it starts the sync thread and
		 * then prompts forever, leaving only through System.exit.
		 */
		public void EpiSheetPrinterFrame(String args[])
		{
			System.out.println("EpiModule Sheet Printer Version: "+Version);
			EpiDBSync dbSync = new EpiDBSync(EpiSheetPrinter.this);
			dbSync.start();
			while(true)
			{
				Misc.sleep(20);
				String sn = GUI.getString("Epi Module Serial Number:", "Epi Module Serial Printer Ver: "+Version);
				// A null or blank answer ends the whole program, including the sync thread.
				if(sn == null || sn.trim().equals(""))
				{
					System.exit(0);
				}
				// Holds the raw text entered; it is turned into a number only inside
				// buildModuleSheet.
				serialNo = sn;
				try
				{
					GUI.floater("Checking/syncing module database...");
					// Holding this lock means no copy is in progress, since the sync thread copies
					// only inside the same lock; the isUpdating poll below is an extra check.
					synchronized(dbFile){
					while (dbSync.isUpdating())
						Misc.sleep(200);
					GUI.floater(null);
					GUI.floater("Looking up epi module datasheet...");
					// The returned path is ignored here; failures surface either as "null.txt" or
					// as an exception caught below.
					buildModuleSheet(serialNo);
					GUI.floater(null);
					}
				} catch (Exception e)
				{
					// Clears the status floater first so it does not stay on screen behind the
					// error.
					GUI.floater(null);
					GUI.error("Failed to build epi module sheet.  Error: "+e);
				}
			}
		}

		/**
		 * Returns the absolute path of the generated HTML file, or "null.txt" when the lookup or
		 * file writing fails; an exception while building the chart data propagates to the caller.
		 */
		public String buildModuleSheet(String moduleSerial) throws Exception 
		{
			int moduleSerialInt = Misc.atoi(moduleSerial);
			EpiDB edb = new EpiDB();
			Parameters calcs;
			// The lookup uses the network database when it is reachable, else the synced local
			// copy of epimodule.mdb.
			if(new File("Q:\\ERecords\\EpiModuleDataBase\\epimodule.mdb").exists())
				calcs = edb.epiModuleLookup("Q:\\ERecords\\EpiModuleDataBase\\epimodule.mdb", moduleSerialInt);
				
			else
				calcs = edb.epiModuleLookup("/TCSheets/epimodule/epimodule.mdb", moduleSerialInt);
				
			if(calcs != null)
			{
				// The returned value is discarded.
				calcs.getTags();
				new File("/TCSheets/EpisensorModules/").mkdirs();
				// Written before the Error check, so this stats file is produced even for a lookup
				// that reports an error.
				File f = new File("/TCSheets/EpisensorModules/"+moduleSerialInt+"_allStats.txt");
				try(BufferedWriter fw = new BufferedWriter(new FileWriter(f))){
					fw.write(edb.getExtras().toSingleLine("\n"));
					fw.flush();
					fw.close();
				}
				catch(Exception e)
				{
					// A failure here is only reported; building the sheet continues.
					GUI.error("Failed to make allstats file "+f+": "+e);
				}
				// A lookup that fails still returns Parameters, marked by an Error entry.
				if(calcs.getValue("Error", null) != null)
				{
					System.out.println("No valid result from DB lookup: "+calcs.getValue("Error"));
					return "null.txt";
				}
				else
				{
					System.out.println("Done with epi lookup.");
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				java.util.Date startDateObj = new Date(System.currentTimeMillis());
				String startTime = dateFormat.format(startDateObj);
				// Holds per-model comma-separated phase and transfer lists, read as M0_PhaseData
				// and M0_XferData.
				Parameters frequencyData = edb.getSensCalcs();
				// Spans are printed as absolute values, so a stored -2.5 appears as 2.5 Volts/g;
				// the other values are copied as stored text.
				String sensorData = "<center>Date Printed: "+startTime+", EpiModuleSheet Printer Version: "+Version+"</center>\n<center><b>Episensor Module Serial No. "+moduleSerialInt+" DataSheet</b><br><br>"
						+ "<table border=\"1\">"
							+ "<tr>"
								+ "<td>Date Tested:"
								+ "<td>"+calcs.getValue("M0_DateTested")+""
							+ "<tr>"
								+ "<td>Span at 1/4g (horizontal):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_1/4gHorizontalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 1/4g (vertical):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_1/4gVerticalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 1/2g (horizontal):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_1/2gHorizontalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 1/2g (vertical):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_1/2gVerticalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 1g (horizontal):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_1gHorizontalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 1g (vertical):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_1gVerticalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 2g(horizontal):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_2gHorizontalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 2g(vertical):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_2gVerticalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 4g(horizontal):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_4gHorizontalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Span at 4g(vertical):"
								+ "<td>"+Math.abs(Misc.atod(calcs.getValue("M0_4gVerticalSpan")))+" Volts/g"
							+ "<tr>"
								+ "<td>Bandwith (-3dB) @1g:"
								+ "<td>"+calcs.getValue("M0_NatFreq")+" Hz"
							+ "<tr>"
								+ "<td>Gain at 100Hz:"
								+ "<td>"+calcs.getValue("M0_Gain")+" dB"
							+ "<tr>"
								+ "<td>Phase at 100Hz:"
								+ "<td>"+calcs.getValue("M0_Phase")+""
										+ " Degrees"
							+ "<tr>"
								+ "<td>Non-Linearity:"
								+ "<td>"+calcs.getValue("M0_NonLinearity")+" ug/g^2"
							+ "<tr>"
								+ "<td>Cal-Coil Sensitivity:"
								+ "<td>"+calcs.getValue("M0_FinalCalCoilSens")+" g/Volt"
							+ "<tr>"
								+ "<td>Mechanical Alignment Error:"
								+ "<td>"+calcs.getValue("M0_MechError")+" Degrees"
							+ "<tr>"
								+ "<td>Poles And Zeroes:"
								+ "<td> See Manual"
							+ "<br>"
						+ "</table>"
					+ "</center>"
					+ "<br>"
					+ "<br>";
						// The script paths are relative, so they resolve against the folder
						// holding the generated HTML file.
						String code = sensorData + "<script src=\"Scripts/jquery-1.6.min.js\" type=\"text/javascript\"></script>\n" +
								"<script src=\"Scripts/canvasChart.js\" type=\"text/javascript\"></script>\n" +
								"<script type=\"text/javascript\">\n" +
									"var xPadding = 30;\n" +
									"var yPadding = 30;\n";
						// Runs once, for i equal to 0, producing data0 and data1 to match
						// dataArray below.
						for(int i = 0; i<1; i++)
						{
							// String concatenation turns a missing value into the text "null",
							// which the tokenizer then returns as a single token.
							String ph = ""+frequencyData.getValue("M"+i+"_PhaseData");
							String gn = ""+frequencyData.getValue("M"+i+"_XferData");
							StringTokenizer phToke = new StringTokenizer(ph, ",");
							StringTokenizer gnToke = new StringTokenizer(gn, ",");
							// Phase curve
							code = code + "var data"+(2*i)+" = { values:[\n";
							// Emits 101 points at X = 0, 2, ..., 200; the first is forced to Y 0,
							// so exactly 100 phase tokens are consumed, and fewer raise
							// NoSuchElementException.
							for(int j = 0; j<101; j++)
							{
								if(j==0)
								{
									code = code + "{ X: \""+(2*j)+"\", Y: 0 },\n";
									continue;
								}
								// Stored as a positive magnitude; the chart labels its y axis with
								// a leading '-' instead.
								String phVal = Math.abs(Misc.atod(phToke.nextToken()))+"";
								code = code + "{ X: \""+(2*j)+"\", Y: "+phVal+" },\n";
								
							}
							// Four padding points make 105 values; the drawing loops stop at index
							// 100, but getXPixel divides by the full length, so these narrow the
							// point spacing.
							code = code + "{ X: \""+(202)+"\", Y: 0 },\n";
							code = code + "{ X: \""+(204)+"\", Y: 0 },\n";
							code = code + "{ X: \""+(206)+"\", Y: 0 },\n";
							code = code + "{ X: \""+(208)+"\", Y: 0 },\n";
							// Gain curve, relative to the first transfer value
							code = code + "]};\n" +
									"var data"+(2*i+1)+" = { values:[\n";
							// Reference level taken from the first transfer value; every later
							// gain point is measured against it.
							double vScat = 0;
							for(int k = 0; k<101; k++)
							{
								if(k==0)
								{
									// The first token is consumed as the reference, so the gain
									// loop uses 101 tokens in all.
									vScat = Math.abs(Misc.atod(gnToke.nextToken()));
									code = code + "{ X: \""+(2*k)+"\", Y: 0 },\n";
								continue;
								}
								double vScatCalCoil = Misc.atod(gnToke.nextToken());

							// For example, a reference of 10.0 and a value of 7.0 give 3.0,
							// plotted downward as 3 below the reference.
							double gainScatter = vScat-vScatCalCoil;
								code = code + "{ X: \""+(2*k)+"\", Y: "+(gainScatter)+" },\n";
							}
							code = code + "{ X: \""+(202)+"\", Y: 0 },\n";
							code = code + "{ X: \""+(204)+"\", Y: 0 },\n";
							code = code + "{ X: \""+(206)+"\", Y: 0 },\n";
							code = code + "{ X: \""+(208)+"\", Y: 0 },\n";
							code = code + "]};\n";
						}
						// getMaxY rounds the largest Y up to the next multiple of ten (37 becomes
						// 40, and 40 becomes 50) for the gain scale, while phase uses a fixed
						// 190-degree scale; Y pixels grow downward from the top axis.
						code += 
								"var dataArray = [data0, data1];\n" +
								" function getMaxY(dat) {\n" +
								"    var max = 0;\n" +
								"    for(var i = 0; i < dat.values.length; i ++) {\n" +
								"        if(dat.values[i].Y > max) {\n" +
								"            max = dat.values[i].Y;\n" +
								"        }\n" +
								"    }\n" +
								"    max += 10 - max % 10;\n" +
								"    return max;\n" +
								"}\n" +
								"function getXPixel(val, dat, grph) {\n" +
								"    return ((grph.width() - xPadding) / dat.values.length) * val + (xPadding);\n" +
								"}\n" +
								"function getYPixelGain(val, grph, dat) {\n" +
								"    return (((grph.height() - yPadding) / getMaxY(dat)) * val) + yPadding;\n" +
								"}\n" +
								"function getYPixel(val, grph, dat) {\n" +
								"    return (((grph.height() - yPadding) / 190) * val) + yPadding;\n" +
								"}\n" +
								"$(document).ready(function() {\n" +
								"\tvar graphArray = [$('#graph0'), $('#graph1'), $('#graph2'), $('#graph3'), $('#graph4'), $('#graph5')];\n" +
								"\t\t\tvar data = dataArray[0];\n" +
								"\t\tvar graph = graphArray[0];\n" +
								"\t\tvar c = graph[0].getContext('2d');\n" +
								"\t\t c.lineWidth = 2;\n" +
								"                c.strokeStyle = '#333';\n" +
								"                c.font = 'italic 8pt sans-serif';\n" +
								"                c.textAlign = \"center\";\n" +
								" \t\t //Draw the axises...\n" +
								"                c.beginPath();\n" +
								"                c.moveTo(xPadding, yPadding);\n" +
								"\t\t c.lineTo(xPadding, graph.height());\n" +
								"                c.moveTo(xPadding, yPadding);\n" +
								"                c.lineTo(graph.width(), yPadding);\n" +
								"                c.stroke();\n" +
								"  //draw the x value texts \n" +
								"                for(var i = 0; i < data.values.length; i++) {\n" +
								"\t\t\t\t\tif(i % 10 == 0)\n\t\t\t\t\t{\n" +
								"                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n" +
								"\t\t\t\t\t}\n\t\t\t\t}\n" +
								"                //Draw the y values...\n" +
								"                c.textAlign = \"right\";\n" +
								"                c.textBaseline = \"middle\";\n" +
								"                for(var i = 0; i < 190; i += 10) {\n" +
								"                    c.fillText('-' + i, xPadding - 10, getYPixel(i, graph, data));\n" +
								"                }\n" +
								"                c.strokeStyle = '#f00';\n" +
								"                c.beginPath();\n" +
								"                c.moveTo(getXPixel(0, data, graph), getYPixel(data.values[0].Y, graph, data));\n" +
								"                for(var i = 1; i < data.values.length; i ++) {\n" +
								"                if(i<101){\n" +
								"                    c.lineTo(getXPixel(i, data, graph), getYPixel(data.values[i].Y, graph, data));\n" +
								"                  }\n                }\n" +
								"                c.stroke();\n" +
								"\t\t\t\tdata = dataArray[1];\n" +
								"\t\tgraph = graphArray[1];\n" +
								"\t\tc = graph[0].getContext('2d');\n" +
								"\t\t c.lineWidth = 2;\n" +
								"                c.strokeStyle = '#333';\n" +
								"                c.font = 'italic 8pt sans-serif';\n" +
								"                c.textAlign = \"center\";\n" +
								" // Draw the axises\n" +
								"                c.beginPath();\n" +
								"                c.moveTo(xPadding, yPadding);\n" +
								"                c.lineTo(xPadding, graph.height());\n" +
								"                c.moveTo(xPadding, yPadding);\n" +
								"                c.lineTo(graph.width(), yPadding);\n" +
								"                c.stroke();\n" +
								"                for(var i = 0; i < data.values.length; i ++) {\n" +
								"\t\t\t\t\tif(i % 10 == 0)\n\t\t\t\t\t{\n" +
								"                    c.fillText(data.values[i].X, getXPixel(i, data, graph), 20);\n" +
								"\t\t\t\t}                }\n" +
								"                c.textAlign = \"right\";\n" +
								"                c.textBaseline = \"middle\";\n" +
								"                for(var i = 0; i < 10; i += 1) {\n" +
								"                    c.fillText('-' + i, xPadding - 10, getYPixelGain(i, graph, data));\n" +
								"                }\n" +
								"                c.strokeStyle = '#f00';\n" +
								"                c.beginPath();\n" +
								"                c.moveTo(getXPixel(0, data, graph), getYPixelGain(data.values[0].Y, graph, data));\n" +
								"                for(var i = 1; i < data.values.length; i ++) {\n" +
								"                if(i<101){\n" +
								"                    c.lineTo(getXPixel(i, data, graph), getYPixelGain(data.values[i].Y, graph, data));\n" +
								"                }\n                }\n" +
								"                c.stroke();\n" +
								"});\n" +
								"   </script>\n" +
								"\t<div>\n" +
								"\t\t<b>Phase, \n" +
								"\t\tX - Frequency (Hz), \n" +
								"\t\tY - Degrees (-)  <br>\n" +
								"\t\t</b>\n" +
								"\t</div>\n" +
								"<br>\n" +
								" <canvas id=\"graph0\" width=\"550\" height=\"300\"></canvas><br><br>\n" +
								" <div>\n" +
								"\t\t<b>Gain, \n" +
								"\t\tX - Frequency (Hz), \n" +
								"\t\tY - dB Gain (-)  <br>\n" +
								"\t\t</b>\n" +
								"\t</div>\n" +
								"\t<br>\n" +
								" <canvas id=\"graph1\" width=\"550\" height=\"300\"></canvas><br><br>\n" +
								"<br>\n";
						String finalCode = code;
						// The template must exist in the output folder; a read or write failure
						// returns "null.txt".
						try (BufferedReader fr = new BufferedReader(new FileReader("/TCSheets/EpisensorModules/EpiModuleTemplate.html"));
							BufferedWriter fw = new BufferedWriter(new FileWriter("/TCSheets/EpisensorModules/"+moduleSerialInt+".html")))
						{
							String line = "";
							line = fr.readLine();
							while (line != null)
							{
								// The template marks where the generated sheet goes
								if (line.contains("XXEPIMODULEDATAXX"))
								{
									// String.replace substitutes every occurrence of the marker on
									// that line.
									line = line.replace("XXEPIMODULEDATAXX", finalCode);
								}
								fw.write(line);
								fw.newLine();
								line = fr.readLine();
							}
							fw.flush();
							fw.close();
							fr.close();
							line = "";
						} catch (Exception e)
						{
							System.out.println("Failed to read/write module datasheet. Exception: "+e);
							return "null.txt";
						}
						String htmlPath;
						try
						{
							File htmlFile = new File("/TCSheets/EpisensorModules/"+moduleSerialInt+".html");
							// The PDF is named by appending .pdf to the full HTML name, so
							// 1234.html produces 1234.html.pdf.
							String command = "wkhtmltopdf --enable-local-file-access "+htmlFile.getAbsolutePath()+" "+htmlFile.getAbsolutePath()+".pdf";
							SystemCall.run(command, true);
							// Set only when the conversion call returns without throwing.
							htmlPath = htmlFile.getAbsolutePath();
						} catch (Exception e)
						{
							System.out.println("Failed to read/write module pdf file. Exception: "+e);
							return "null.txt";
						}
						// Opens the HTML file, not the PDF; this call sits outside any try, so its
						// exception reaches the caller.
						String command2 = "explorer "+htmlPath;
						SystemCall.run(command2, true);
						return htmlPath; 
						
			}
			else
			{
				// calcs is null on this branch, so the message shows "null".
				System.out.println("No valid result from DB lookup: "+calcs);
				return "null.txt";
			}
		}
	
	}
	
	/**
	 * Runs the entire interactive session, so construction does not return normally.
	 */
	public EpiSheetPrinter(String args[])
	{
		new EpiSheetPrinterFrame().EpiSheetPrinterFrame(args);
		
	}
	
	public static void main(String[] args)
	{
		new EpiSheetPrinter(args);
	}
	
}
