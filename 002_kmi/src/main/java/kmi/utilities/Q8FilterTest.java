/*
 * Measures how four ways of shifting a sample series change the level left after a fixed two-stage
 * IIR filter. The constructor loops: it asks for a .txt file and reads all whitespace-separated
 * numbers into one array. It passes that array to filterAndNoise four times: unchanged, with its
 * first sample subtracted, and through two DataSet mean-removal modes. The four dB results are
 * printed on one line; cancelling the dialog returns, and any exception prints its message and
 * ends the loop.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.seismic.DblMultiStageIIRImpl;
import kmi.tools.DataSet;
import kmi.tools.Misc;

public class Q8FilterTest
    {
    /**
     * Filters a copy of d, so the caller's array is left as it was, and returns the RMS of the
     * filtered copy in dB from DataSet.rmsIndB with 8388608 as its reference argument.
     */
    double filterAndNoise(double[] d)
        {
        int i, nsamp = d.length;
        double[] g = new double[nsamp];
        for (i=0; i<nsamp; i++) g[i] = d[i];

        double[] b0 = new double[]{ 0.9999259576542224, -1.9998519153084449, 0.9999259576542224 };
        double[] a0 = new double[]{ 1.0, 1.999851909826176, -0.9998519207907138 };

        double[] b1 = new double[]{ 4.3843150565064546e-08, 8.768630113012909e-08, 4.3843150565064546e-08 };
        double[] a1 = new double[]{ 1.0, 1.999407674863995, -0.9994078502365974 };


        DblMultiStageIIRImpl dmsi = new DblMultiStageIIRImpl(0);
        dmsi.setStages(2);
        dmsi.setCoefficients(0, b0, a0);
        dmsi.setCoefficients(1, b1, a1);
        dmsi.reset();
          
        // prime the filter with the first sample
        for (i=0; i<1000; i++) dmsi.filter(g[0]);
  
        for (i=0; i<g.length; i++)
            {
            // Each sample is pushed with filter and its output read back with filtered,
            // overwriting g in place.
            dmsi.filter(g[i]);
            g[i] = dmsi.filtered();
            }

        DataSet s = new DataSet(g);
        return s.rmsIndB(8388608.);
        }

    /**
     * Shifts the series so its first sample becomes zero, e.g. {5, 7, 4} gives {0, 2, -1}; an
     * empty array throws at d[0].
     */
    double[] simpleFirst(double[] d)
        {
        double[] c = new double[d.length];
        double first = d[0];
        for (int i=0; i<d.length; i++)
            c[i] = d[i] - first;
        return c;
        }

    /**
     * Differs from lsqMean only in the mean-type code handed to DataSet before removeMean (0 here,
     * 2 there).
     */
    double[] simpleMean(double[] d)
        {
        DataSet ds = new DataSet(d);
        ds.meanType(0);
        ds.removeMean();
        return ds.values();
        }

    double[] lsqMean(double[] d)
        {
        DataSet ds = new DataSet(d);
        ds.meanType(2);
        ds.removeMean();
        return ds.values();
        }

    public Q8FilterTest(String[] args)
        {
        boolean done = false;
        while (!done)
            {
            JFileChooser fc = new JFileChooser(".");
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setDialogTitle("Open an unfiltered data file");
            fc.setFileFilter(new ExtFileFilter(".txt"));
            int returnVal = fc.showOpenDialog(null);
            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;
            
            String ddfname = fc.getSelectedFile().getPath();
            // The check ignores case, so data.TXT is kept, while a name typed without an extension
            // gets .txt appended.
            if (!ddfname.toLowerCase().endsWith(".txt")) 
                ddfname = ddfname + ".txt";
            System.out.println("File: "+ddfname);

            int nlines = 0, nsamp = 0;

            try
                {
                String line;
                BufferedReader br = new BufferedReader(new FileReader(ddfname));
		// This first pass only counts tokens to size d; both passes stop at end of file or at the
		// first empty line, so numbers after a blank line are never read.
		while ( (line = br.readLine()) != null && line.length() != 0)
                    {
                    StringTokenizer st = new StringTokenizer(line);
                    nsamp += st.countTokens();
                    nlines++;
                    }
                br.close();

                double[] g = null, d = new double[nsamp];
                int iout = 0;

                br = new BufferedReader(new FileReader(ddfname));
		while ( (line = br.readLine()) != null && line.length() != 0)
                    {
                    StringTokenizer st = new StringTokenizer(line);
                    while (st.hasMoreTokens())
                        d[iout++] = Misc.atod(st.nextToken());
                    nsamp += st.countTokens();
                    nlines++;
                    }
                br.close();
                g = null;


                double rms1 = 0., rms2 = 0., rms3 = 0., rms4 = 0.;

                // An empty file leaves nsamp at 0, so filterAndNoise throws at g[0] and the catch
                // below ends the loop.
                rms1 = filterAndNoise(d);
                rms2 = filterAndNoise(simpleFirst(d));
                rms3 = filterAndNoise(simpleMean(d));
                rms4 = filterAndNoise(lsqMean(d));


                // Columns are unchanged, first-sample-removed, mean type 0 and mean type 2, each
                // rounded to two places by Misc.places.
                System.out.println("   "+
                      Misc.places(rms1, 2)+"\t"+
                      Misc.places(rms2, 2)+"\t"+
                      Misc.places(rms3, 2)+"\t"+
                      Misc.places(rms4, 2)
                      );
                }
            catch (Exception e)
                {
                System.out.println("Error: "+e.toString());
                done = true;
                }
	    }
        }

    public static void main(String[] args)
        { new Q8FilterTest(args); }
    }
