package kmi.jsupport;

import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 JSupport wraps the native support library and provides convenience
 methods and workarounds for OS nuances in a single class for use by the app.
*/
public class JSupport
 {
 private static JSupport _staticThis = null;
 private static String _macAddr = null; // Cache the result so we only ask once

 /** True once the native library has been loaded. */
 private static boolean _libLoaded = false;

 private static String _libName = null;

 /**
  * A load failure is reported and _libLoaded stays false, so the methods give their not-loaded
  * results.
  */
 static
  {
  try
   {
   _libName = getNativeLibName();
   System.loadLibrary(_libName); // This gets/loads native lib
   _libLoaded = true;
   }
  catch (LinkageError le) // java.lang.UnsatisfiedLinkError
   {
   UserMsg.error("Failed to load " + _libName);
   }

  // The native methods are instance methods, so one shared instance is created to call them
  // through.
  _staticThis = new JSupport();  // Executes first instance's ctor
  }

 private native String native_getMACAddr();
 private native long native_getDiskKBAvailable(String path);
 private native long native_getDiskKBTotal(String path);
 private native void native_setOSTime
  (int year, int month, int day, int hour, int min, int sec, int millis,
  int dayOfWeek);
 private native boolean native_ioperm
  (int start_port, int num_ports, boolean turn_on);
 private native int native_inb(int port_address); // Windows not supported
 private native void native_outb(int port_address, int value); // Win not supported
 private native boolean native_isKMIHardware();
 private native long native_regCalc(int upcode, String hardchars);


/**
 Returns the shared library name to be loaded, determining by system property
 and auto-detection.

 <P>Use the JSUPPORTLIBNAME system property to over-ride the default
 library name.

 @return Shared library name, e.g., "kmijsupportx86linux".
*/
 private static String getNativeLibName()
  {
  // If the property has been set, use it.
  String libName = System.getProperty("JSUPPORTLIBNAME");
  // A value set here is used exactly as given, with no architecture or OS suffix added.
  if (libName != null) { return libName; }

  // Auto-detect architecture.

  String osName = System.getProperty("os.name").toLowerCase();
  String archName = System.getProperty("os.arch").toLowerCase();

  // Both 64-bit x86 spellings map to "amd64", e.g. "x86_64" on Linux gives
  // "kmijsupportamd64linux".
  if (archName.equalsIgnoreCase("x64") ||
   archName.equalsIgnoreCase("x86_64")) { archName = "amd64"; }

  // Only names ending in "86" that start with "i" or "x" become "x86", e.g. "i386". Other names
  // ending in "86" are kept as read.
  if (archName.endsWith("86"))
   {
   if (archName.startsWith("i") || archName.startsWith("x"))
    archName = "x86";
   }
  else if (archName.startsWith("arm") ||
   archName.indexOf("xscale") != -1 ||
   (archName.indexOf("strong") != -1 && archName.indexOf("arm") != -1))
   { archName = "arm"; }
  else if (archName.indexOf("sparc") != -1) { archName = "sparc"; }
  else if (archName.startsWith("ppc") ||
   (archName.indexOf("power") != -1 && archName.endsWith("pc")))
   { archName = "ppc"; }

  // Auto-detect OS.

  if (osName.indexOf("windows") != -1) { osName = "win"; }
  else if (osName.indexOf("linux") != -1) { osName = "linux"; }
  else if (osName.indexOf("solaris") != -1) { osName = "solaris"; }
  else if (osName.startsWith("mac"))
   {
   // "mac os x" ends in "x" and gives "macosx".
   if (osName.endsWith("x")) { osName = "macosx"; }
   else { osName = "mac"; }
   }

  // Unmatched names pass through lowercased, e.g. "i386" on "Windows 10" gives
  // "kmijsupportx86win".
  return "kmijsupport" + archName + osName;
  }

 /**
  Returns the MAC (hardware) address of the PC - should be unique world wide.
  If no address can be found, "ERROR getMACAddr" is returned.

  @param fallBack If "true", parses the command line for the host address
   as a secondary (backup) means of acquiring the MAC address. If "false",
   overrides the fall-back option.
 */
 public static final String getMACAddr(boolean fallBack)
  {
  // The first result is cached, including the error text, so fallBack has no effect on later
  // calls.
  if (_macAddr == null)
   {
   String addr = "";

   if (Misc.isWindows())
    {
    if (_libLoaded) { addr = _staticThis.native_getMACAddr(); }

    // Fall-back if needed
    if (_libLoaded && addr.indexOf("ERROR") == -1) { }
    else if (fallBack) { addr = MACAddrParser.parseIPConfig(); }
    }
   else
    {
    // Try dmesg first; if that fails, fall back to ifconfig.

    addr = MACAddrParser.parseDMesg();
    // With fallBack false, a null from dmesg stays null and becomes the error text below.
    if (addr == null && fallBack) { addr = MACAddrParser.parseIFConfig(); }
    }

   if (addr == null) { addr = "ERROR getMACAddr"; }

   // Hex digits are stored upper case. The error text becomes "ERROR GETMACADDR".
   _macAddr = addr.toUpperCase();
   }

  return _macAddr;
  }

/**
 Returns the 1-minute load average from /proc/loadavg, or null if it can't be
 read. Applies to Linux only.
*/
 public static final String getCPULoad()
  {
  String loadString = null;
  // Any failure running the command is swallowed and gives null.
  try
   { loadString = SystemCall.runWithStdIO("cat /proc/loadavg", null, null)[0]; }
  catch (Exception e) { }

  // For "0.42 0.30 0.25 1/123 4567" this returns "0.42".
  if (loadString != null) // Return just 1st element
   { return new StringTokenizer(loadString).nextToken(); }
  return null;
  }

/**
 Returns the number of KB of available disk space in the partition containing
 the argument directory, unless -1 is returned, which indicates JSupport lib
 is not loaded and thus no results available.

 @return Number of free disk space in KB; -1 means JSupport lib not loaded.
*/
 public static final long getDiskKBAvailable(String dir)
  { return _libLoaded ? _staticThis.native_getDiskKBAvailable(dir) : -1; }

 /** Same as getDiskKBAvailable() except returns total KB in partition. */
 public static final long getDiskKBTotal(String dir)
  { return _libLoaded ? _staticThis.native_getDiskKBTotal(dir) : -1; }

 /** Sets the O/S time through the native library, if it is loaded. */
 public static final void setOSTime(
  int year, int month, int day, int hour, int min, int sec, int millis,
  int dayOfWeek)
  {
  // Does nothing when the library isn't loaded.
  if (_libLoaded)
   {
   _staticThis.native_setOSTime
    (year, month, day, hour, min, sec, millis, dayOfWeek);
   }
  }

 /** Permits ports to be read and written by the process. "start_port" and
  "num_ports" specify port ranges starting at a given address. Windows not
  supported; returns false there or when the native lib isn't loaded. */
 public static final boolean ioPerm
  (int start_port, int num_ports, boolean turn_on)
  {
  // Returns false on Windows even when the library is loaded.
  if (!Misc.isWindows() && _libLoaded)
   { return _staticThis.native_ioperm(start_port, num_ports, turn_on); }
  return false;
  }

 /** Windows not supported.
  @exception UnsupportedOperationException when called from Windows */
 public static final int inB(int port_address)
  {
  if (Misc.isWindows()) { throw new UnsupportedOperationException("inB()"); }
  // Returns 0 when the library isn't loaded, which looks the same as a port reading 0.
  return _libLoaded ? _staticThis.native_inb(port_address) : 0;
  }

 /** Windows not supported.
  @exception UnsupportedOperationException when called from Windows */
 public static final void outB(int port_address, int value)
  {
  if (Misc.isWindows()) { throw new UnsupportedOperationException("outB()"); }
  if (_libLoaded) { _staticThis.native_outb(port_address, value); }
  }

/** Returns false if JNI not loaded */
 public static final boolean isKMIHardware()
  {
  boolean result = false;
  if (_libLoaded) { result = _staticThis.native_isKMIHardware(); }
  return result;
  }

/**
 Computes a register value through the native library; 0 if it isn't loaded.
*/
 public static final long regCalc(int addr, String hardChars)
  {
  // Returns 0 when the library isn't loaded.
  return _libLoaded ? _staticThis.native_regCalc(addr, hardChars) : 0;
  }


 /*** Test method. **********************************************************/

 /**
  Do some tests
 */
 public static void main(String[] args)
  {
  System.out.println("KMI java jsupport test.");

  System.out.println("MAC addr: " + getMACAddr(true)); // With fall-back

  System.out.println("Disk total: " + getDiskKBTotal(".") + " KB");

  System.out.println("Disk avail: " + getDiskKBAvailable(".") + " KB");

  System.out.println("Is KMI Hw: " + isKMIHardware());

  System.out.println("regCalc: " + regCalc(1,
   "(c) Copyright Example Corp. All rights reserved."));

  int port = 0x379;

  // The port is only read after access is granted. ioPerm returns false on Windows, so inB is
  // never reached there and can't throw.
  if (ioPerm(port, 1, true)) // Request access to a single port
   {
   System.out.println("lp0 Stat  : " + inB(port));
   }
  }
 }
