/*
 * Command-line test that draws a fixed 1000 by 400 picture of shapes, arcs and font samples into a
 * KImage and encodes it with PngEncoder into dmp.png in the working directory. main parses the
 * filter and compression options into fields. drawImage must run before saveImage, because
 * saveImage encodes testImage.
 */
package kmi.guiutil;

import java.io.FileOutputStream;
import java.io.IOException;

public class TestEncoder
{
    KImage	testImage = null;
    int		filter;
    int		pixelDepth;
    int         compressionLevel;
    String	filename;
    boolean	fileSaved = false;
    
    /**
     * The title is accepted but not used.
     */
    public TestEncoder( String title )
    {
    }

    /**
     * Prints the option help and ends the JVM, so no caller continues past it.
     */
    protected static void usage()
    {
        System.out.println("Usage: TestEncoder -filter n -compress c");
        System.out.println("n is filter number 0=none (default), 1=sub, 2=up");
        System.out.println("c is compression factor (0-9); 1 default");
        System.exit( 0 );
    }
    
    public static void main( String[] args )
    {
        TestEncoder	gui;
        
        gui = new TestEncoder( "Test PNG Filter Encoder" );
        gui.filter = 0;
        gui.pixelDepth = 24;
        gui.compressionLevel = 1;
        // The index advances inside the loop: by 2 for an option with a value, and by 1 when an
        // option comes last with no value, which keeps its default. E.g. "-filter 2 -compress 9"
        // sets filter 2 and level 9, while a trailing "-compress" alone keeps level 1.
        for(int i=0; i < args.length; )
        {
            if ( args[i].equals("-filter") )
            {
                if ( i == args.length - 1 )
                {
                    i++;
                }
                else
                {
                    try
                    {
                        // A non-numeric value throws NumberFormatException, which leads to the
                        // usage text.
                        gui.filter = Integer.parseInt( args[i+1] );
                    }
                    catch( Exception ex )
                    {
                        usage();
                        break;
                    }
                    i += 2;
                }
            }
            else if ( args[i].equals("-compress") )
            {
                if ( i == args.length - 1 )
                {
                    i++;
                }
                else
                {
                    try
                    {
                        gui.compressionLevel = Integer.parseInt( args[i+1] );
                    }
                    catch( Exception ex )
                    {
                        usage();
                        break;
                    }
                    i += 2;
                }
            }
            else
            {
                // Any other argument, including a bare number, ends the program with the usage
                // text.
                usage();
                break;
            }
        }
        gui.filename = "dmp.png";
        gui.drawImage();
        gui.saveImage();
    }

    public void drawImage( )
    {
        testImage = new KImage();
        testImage.setSize( 1000, 400 );
        testImage.fill( 0, 0, 1000, 400, 0xe0e0e0 );
        testImage.rectangle( 0, 0, 1000, 400, 0x000000 ); 
        testImage.circle( 50, 100, 20, 0xe00000 ); 
        testImage.circle( 50, 100, 40, 0x0000e0 ); 
        testImage.line( 0, 0, 99, 199, 0x00e000 ); 
        testImage.line( 0, 199, 99, 0, 0x00e000 ); 
        testImage.line( 0, 100, 99, 100, 0x00e000 ); 
        testImage.line( 50, 0, 50, 199, 0x00e000 ); 
        testImage.fillCircle( 50, 100, 10, 0x000000 ); 
        testImage.arc( 50, 100, 10, 0, 180, 0xffffff );
        testImage.arc( 50, 100, 8, 90, 270, 0xff0000 );
        testImage.arc( 50, 100, 6, 180, 360, 0x00ff00 );
        testImage.arc( 50, 100, 4, 270, 450, 0x0000ff );
        // KFont draws into testImage; the samples are rendered at size 24 and again at size 12,
        // with line steps equal to the size.
        KFont font = new KFont( testImage, 0, 24, 1 );
        font.render( 540, 180, "! 0123456789!");
        font.render( 540, 204, "!ABCDEFGHIJKLM!");
        font.render( 540, 228, "!NOPQRSTUVWXYZ!");
        font.render( 540, 252, "!#$%&()*+,-._/|[]!");
        font.render( 540, 276, "!:;<>=?@|!");
        font.setSize( 12 );
        font.render( 540, 300, "! 0123456789!");
        font.render( 540, 312, "!ABCDEFGHIJKLM!");
        font.render( 540, 324, "!NOPQRSTUVWXYZ!");
        font.render( 540, 336, "!#$%&()*+,-._/|[]!");
        font.render( 540, 348, "!:;<>=?@|!");
        testImage.line( 700, 100, 700, 200, 0xffffff ); 
        font.setSize( 24 );
        font.setAlign( 11 );
        font.render( 700, 200, "VERTICAL");
    }

    public void saveImage()
    {
        // The encoder is built from the fields main set, so the chosen filter and compression
        // level reach the PNG.
        PngEncoder encoder = new PngEncoder( testImage, filter, compressionLevel );
        FileOutputStream out;
        try
        {
            out = new FileOutputStream( filename );
            byte[] b = encoder.pngEncode();
            // A null encoding prints a message; the file has already been created by then and is
            // left empty.
            if ( b == null )
            {
                System.out.println( "Null image" );
            }
            else
            {
                out.write( b );
            }
            out.flush();
            out.close();
        }
        catch ( IOException ex )
        {
            // I/O failures are printed, not rethrown.
            ex.printStackTrace();
        }
    }
}
