/*
 * Repeatedly connects to a device port, sends a fixed command sequence and prints whatever comes
 * back. After each connect it waits two seconds, then runs 100 rounds of three paced backslashes
 * and a carriage return followed by the line "AQ PEA 1", reading replies for two seconds per
 * round. It then disconnects, pauses two seconds and reconnects. The outer loop ends only when a
 * stream fails to open or an exception is thrown.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class AQPeakTest
{
  static final int EMU_PORT = 9801;

  String addr = "10.0.3.14";

  public AQPeakTest( String[] args )
  {
    // The digitizer's address may be given, e.g. 127.0.0.1 for a stand-in on this machine.
    if( args.length > 0 ) addr = args[0];
    int loops = 0;
    // loops counts rounds across all connections while conn counts connections, so the 101st round
    // prints "Loop: 101, conn: 2".
    int conn = 0;

    try
    {
      while( true )
      {
        SimpleSocket s = new SimpleSocket( addr, EMU_PORT );
        s.connect();
        try
        {

        InputStream input = s.getInputStream();
        if( input == null )
        {
          System.out.println( "Input stream did not open" );
          // Leaving the outer loop here still passes through the finally block, so the socket is
          // disconnected.
          break;
        }

        OutputStream os = s.getOutputStream();
        if( os == null )
        {
          System.out.println( "Output stream did not open" );
          break;
        }
        BufferedWriter out = new BufferedWriter( new OutputStreamWriter( os ) );

        Misc.sleep( 2000 );

        conn++;

        for( int n = 0; n < 100; ++n )
        {
          System.out.println( "Loop: " + (++loops) + ", conn: " + conn );

          // send
          os.write( '\\' );
          Misc.sleep( 300 );
          os.write( '\\' );
          Misc.sleep( 300 );
          os.write( '\\' );
          Misc.sleep( 300 );
          os.write( '\r' );

          os.write( 'A' );
          os.write( 'Q' );
          os.write( ' ' );
          os.write( 'P' );
          os.write( 'E' );
          os.write( 'A' );
          os.write( ' ' );
          os.write( '1' );
          os.write( '\r' );

          // read
          long timeout = System.currentTimeMillis() + 2000;
          int b;
          char ch;
          while( System.currentTimeMillis() < timeout )
          {
            if( input.available() > 0 )
            {
              b = input.read();
              // Only the low eight bits are kept, so each byte prints as a single character.
              ch = (char)(0xFF & b);
              System.out.print( ch );
            }
            else
            {
              Misc.sleep( 10 );
            }
          }
        }

        }
        finally
        {
          s.disconnect();
        }
        Misc.sleep( 2000 );

        s = null;
      }
    }
    catch( IOException e )
    {
      System.out.println( "ErrIO: " + e.toString() );
    }
    catch( Exception e )
    {
      System.out.println( "ErrX: " + e.toString() );
    }
  }

  public static void main( String[] args )
  {
    AQPeakTest busterTest = new AQPeakTest( args );
  }
}
