/*
 * Converts noise reports into CSV. Each .txt file in the fixed work directory is scanned, and each
 * line starting with "Etna2 ADC Noise" becomes one row: its last three colon-separated values
 * rounded to two places, then the token count minus four. Files are handled one at a time, each
 * with its own reader and writer.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.Misc;

public class ADCNoise
{
  String workDir = "C:\\DMP\\adcnoise";

  public ADCNoise( String[] args )
  {
    System.out.println( "ADCNoise v1.0" );

    String[] names = new File( workDir ).list();

    for( int i = 0; i < names.length; i++ )
    {
      if( !names[i].endsWith( ".txt" ) ) continue;

      String inFilename =  workDir + File.separator + names[i];
      // Drops the four characters of ".txt", so "a.txt" becomes "a.csv".
      String outFilename = inFilename.substring( 0, inFilename.length() - 4 );
      System.out.println( inFilename );
      outFilename += ".csv";

      File f = new File( outFilename );
      if( f.exists() ) f.delete();

      try( BufferedReader in = new BufferedReader( new FileReader( inFilename ) );
           BufferedWriter out = new BufferedWriter( new FileWriter( outFilename ) ) )
      {

        while( true )
        {
          String line = in.readLine();
          if( line == null ) break;

          if( line.startsWith( "Etna2 ADC Noise" ) )
          {
            StringTokenizer tk = new StringTokenizer( line, ":" );
            // This is counted before any token is consumed. A line of six colon-separated tokens
            // gives 2, and lines under five tokens are skipped, so the value written is at least
            // 1.
            int temp = tk.countTokens() - 4;
            if( tk.countTokens() < 5 ) continue;
            // the last three tokens are the values
            while( tk.countTokens() > 3 ) tk.nextToken();
            double vmin = Misc.atod( tk.nextToken() );
            double vmax = Misc.atod( tk.nextToken() );
            double vavg = Misc.atod( tk.nextToken() );

            out.write( Misc.places( vmin, 2 ) + "," +
                       Misc.places( vmax, 2 ) + "," +
                       Misc.places( vavg, 2 ) + "," + temp );
            out.newLine();
          }
        }

        in.close();
        out.close();
      }
      catch( IOException e )
      {
        // A failure is reported and the loop moves on to the next file.
        System.err.println( "Error processing " + inFilename + ": " + e.getMessage() );
      }
    }
  }

  public static void main( String[] args )
  {
    ADCNoise adcNoise = new ADCNoise( args );
  }
}
