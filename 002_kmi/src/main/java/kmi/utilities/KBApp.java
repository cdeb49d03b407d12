package kmi.utilities;

/**
 * Stand-alone launcher that opens a KBAppFrame with the command line arguments.
 * 
 */
public class KBApp
{
  public KBApp(String[] args)
  {
    // The command line arguments go unchanged to the KBAppFrame method of a new frame.
    new KBAppFrame().KBAppFrame(args);
  }

  //---------------------------------------------------------------------------
  // Startup the app
  //---------------------------------------------------------------------------
  
  public static void main(String[] args)
  {
    new KBApp(args);
  }
}
