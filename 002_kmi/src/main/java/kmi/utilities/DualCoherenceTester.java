/*
 * Reads two series of numbers from text files, runs a dual coherence analysis on them with
 * DualCoherenceDataSet, and writes a report file. The constructor works in order: it parses file 1
 * into data1 and file 2 into data2, and runs the analysis at the given sample rate. It then writes
 * one line per spectrum point to a report named after the current local time. main takes the
 * sample rate and the two file names from the command line.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.StringTokenizer;

import kmi.tools.DualCoherenceDataSet;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

public class DualCoherenceTester  {
	/**
	 * Each instance allocates both arrays at this size, about 160 MB each as doubles. A file with
	 * more values than this throws an index exception while parsing, which the catch prints.
	 */
	static final int MAX_ARRAY				= 20000010;
	
	private boolean packFrame = false;

	private double data1[] = new double[MAX_ARRAY];	
	private double data2[] = new double[MAX_ARRAY];	
	private int datacnt=0;
	private int _sps = 0;
	String line = "";
	
	public DualCoherenceTester (int sps, String f1file, String f2file) {
		_sps = sps;
        System.out.println(" file1= "+f1file);
        System.out.println(" file2= "+f2file);     
        
        // read data from file1
        BufferedReader in = null;
        BufferedReader in2 = null;
        try {
            in =  new BufferedReader(new FileReader(f1file)); // input stream reader
            datacnt=0; 
            // Tokens are split on spaces only, so a line may hold several values. A token that is
            // not a number throws, and the catch prints the stack trace, keeping the values read
            // so far.
            while((line = in.readLine())!= null) {
                StringTokenizer tok = new StringTokenizer(line," ");
                int numtk = tok.countTokens();
                while(tok.hasMoreTokens()){
                    data1[datacnt] = Double.parseDouble(tok.nextToken());
                    datacnt++;
                }//while  
            }//while 
            System.out.println("  processed "+datacnt+" samples from file: "+f1file);
            
        } catch(IOException e) {
             System.err.println(e.getMessage());
        } catch (Exception e) {
        	 e.printStackTrace();
        } finally {
			if (in != null) {try {in.close();} catch (IOException e) {}}
        }
         
        // read data from file2
        try{
        	in2 = new BufferedReader(new FileReader(f2file));
        	// datacnt is reset here, so after this loop it holds the count from file 2 alone, and
        	// that count is what the analysis receives for both arrays.
        	datacnt=0;
        	line="";
            while ((line = in2.readLine()) != null) {
            	StringTokenizer tok = new StringTokenizer(line," ");
            	int numtk = tok.countTokens();
            	for (int x=0; x< numtk; x++) {
            		data2[datacnt] = Double.parseDouble(tok.nextToken());
            		datacnt++; 
            	}//for  
            }//while 
            System.out.println("  processed "+datacnt+" samples from file: "+f2file);
        } catch(IOException e) {
            System.err.println(e.getMessage());
        } catch (Exception e) {
        	 e.printStackTrace();
        } finally {
			if (in2 != null) {try {in2.close();} catch (IOException e) {}}
        }
        
        // call to run the library
        DualCoherenceDataSet test3 = new DualCoherenceDataSet(data1, data2, datacnt, _sps);
        // The steps-per-decade setting must be made before run() for the analysis to use it.
        test3.setStepsPerDecade(20);
        test3.run();
        // get the results
        int numResults = test3.dcSpectrumPoints();
        int j = 0;
        double freq = 0.0;
        String perLine = "";
        String head = "";
        String eq = convertTime_System(true);
        // convertTime_System(true) returns 14 digits, MMDDYYYYHHMMSS; dropping the last two
        // removes the seconds, leaving a 12-digit stamp that ends in hour and minute.
        String fileEQ = eq.substring(0, eq.length()-2);
        String fName = "CoherenceReport " + fileEQ + ".txt";
        PrintWriter outFile = null;
        try {
        	// Autoflush is on, so each println reaches the file as it is written.
        	outFile = new PrintWriter(new BufferedWriter(new FileWriter(fName)),true);
        	outFile.println(" Coherence Report " + fileEQ);
        	outFile.println("   correlation:  " + Misc.places(test3.getCorrelation(), 6));
        	outFile.println(" calculated " + numResults +" spectrum points,  log Hz vs. counts^2/Hz dB");
        	outFile.println("     #       Hz,      EqnPSD,   APSD,   BPSD,    coherence");
	        // Index 0 is skipped, so the rows run from 1 to numResults-1, one fewer than the count
	        // printed in the header.
	        for (int i=1; i<numResults; i++) {      
	            // j is read directly from the second cross entry's sdata at the same index as the
	            // band.
	            j = test3.pans.cross[1].sdata[i].ncoeff;    // coefficient
	            freq = test3.dcBandCenterAt(i);
	            // Frequency is printed with 4 decimals and the three PSD values with 1; coherence
	            // is printed unformatted.
	            String band = Misc.places(freq,4);
	            double eqnpsd = test3.dcEqnPSDAt(i);
	            String eqn = Misc.places(eqnpsd,1);
	            double apsd = test3.dcAPSDAt(i);
	            String ap = Misc.places(apsd,1);
	            double bpsd = test3.dcBPSDAt(i);
	            String bp = Misc.places(bpsd,1);
	            double coh = test3.dcCoherenceAt(i);
	            perLine =  "  "+j+"   "+band+",   "+eqn+",    "+ap+",  "+bp+",  "+coh;
	            outFile.println(perLine);
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        }
        if (outFile != null) outFile.close();
	}

	/** Builds a timestamp string of the current local time.
	 *  @return timestamp: MMDDYYYYHHMMSS if convertToGMT is true, otherwise DDMMYYYYHHMMSS
	 *  @param convertToGMT true puts the month before the day, false the day before the month
	 */
	public static String convertTime_System(boolean convertToGMT) {
		// Fields are read one at a time from the same calendar object, so all of them describe the
		// moment it was created.
		LocalCalendar cal = new LocalCalendar();
		
		StringBuffer buf = new StringBuffer();
		// month first
		if (convertToGMT) {
			// Calendar.MONTH is zero-based, so January reads as 0 and prints as 01 after adding 1.
			buf.append(Misc.itoa(cal.get(Calendar.MONTH)+1, 2));
			buf.append(Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2));
			// The year is appended without padding, normally four digits.
			buf.append(cal.get(Calendar.YEAR));
			buf.append(Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
			buf.append(Misc.itoa(cal.get(Calendar.MINUTE), 2));
			buf.append(Misc.itoa(cal.get(Calendar.SECOND), 2));
		} else {
			// day first
			buf.append(Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2));
			buf.append(Misc.itoa(cal.get(Calendar.MONTH)+1, 2));
			buf.append(cal.get(Calendar.YEAR));
			buf.append(Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
			buf.append(Misc.itoa(cal.get(Calendar.MINUTE), 2));
			buf.append(Misc.itoa(cal.get(Calendar.SECOND), 2));
		}
	
		return buf.toString();
	}
	
	public static void main(String[] args) {
		String f1 = "";
		String f2 = "";
		int sps = 0;
		// The arguments are expected in the order sample rate, file 1, file 2.
		if (args.length > 0) {
			sps = Misc.atoi(args[0]);
		}
		f1 = args[1];
		f2 = args[2];
    	new DualCoherenceTester(sps, f1, f2);
	}
}
