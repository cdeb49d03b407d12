/*
 * Scans a range of addresses on the local network for instruments and prints the type, channel
 * count and serial number of each one found. The constructor works out the network prefix from the
 * local address and starts one FxWorker thread per host number, keeping no more than MAX_THREADS
 * running at once. Each worker pings its address and reads a one-line banner from WFV_PORT. If a
 * banner arrives, it logs in on RHCONSOLEPORT and parses the "rtparams" reply. Workers share
 * _threads, _threadCount and _found with the constructor, which waits until every worker has
 * cleared its _threads slot and then prints the total.
 */
package kmi.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
 * The rockfind program looks for instruments in a given subnet and reports
 * the instrument types and serial numbers.
 */

public class rockfind
{
  int        type      = 1;
  int        _found    = 0;
  String     _localHost;
  String     _subnet;
  /**
   * Port that sends the one-line banner; the fourth command-line argument replaces it.
   */
  int        WFV_PORT      = 9999;
  final static int RHCONSOLEPORT = 9900;
  /**
   * Cap on workers alive at once, checked against _threadCount before each start; the third
   * argument replaces it.
   */
  int        MAX_THREADS   = 200;
  int        FX_THREADS    = 255;
  int        THR_FIRST     = 1;
  int        THR_LAST      = 254;
  /**
   * One slot per started worker, indexed by start order; a worker nulls its own slot when it ends.
   */
  FxWorker[] _threads;
  Object     _sync         = new Object();
  int        _threadCount;

/**
 * Scans the subnet for instruments and prints what was found.
 * @param args The command line arguments supplied.
 */
  public rockfind(String[] args)
  {
    int    first = 1, last = 254, lastDot, nextLastDot;

    try
    {
      // Any failure leaves _localHost null, which is reported below.
      _localHost = Misc.getMyInsideIPAddress(false);
    }
    catch (Exception e) {}

    // With fewer than two arguments the range stays 1 to 254.
    if(args.length >= 2)
    {
  /* command line ranges: start - end */
      first = Misc.htoi(args[0]);
      last  = Misc.htoi(args[1]);

      // Requires first >= 0 and last > first, so a range of one address is rejected.
      if(first < 0 || last <= first)
      {
        System.err.println("Invalid network size: " + first + " - " + last);
        return;
      }

      if(args.length >= 3) MAX_THREADS = Misc.atoi(args[2]);
      if(args.length >= 4) WFV_PORT = Misc.atoi(args[3]);
    }

    if(_localHost == null)
    {
      System.err.println("* Invalid local address: " + _localHost);
      return;
    }
    lastDot   = _localHost.lastIndexOf(".");
    // Up to 255 the local address minus its last octet is the prefix. Above that, two octets are
    // dropped and run() splits i, e.g. 300 becomes ".1.44".
    if(last <= 255)
    {
  /* find subnet, e.g. 203.0.113 in 203.0.113.53 */
      if(lastDot <= 0)
      {
        System.err.println("* Invalid local address: " +
          _localHost);
        return;
      }
      _subnet = _localHost.substring(0, lastDot);
    }
    else
    {
  /* handle subnets > 255; for now, only consider last 2 octets */
      nextLastDot = _localHost.substring(0, lastDot).lastIndexOf(".");
      if(nextLastDot <= 0)
      {
        System.err.println("* Invalid local address: " +
          _localHost);
        return;
      }
      _subnet = _localHost.substring(0, nextLastDot);
    }

    THR_FIRST = first;
    THR_LAST = last;
    // last + 1 slots are enough: tx counts at most last - first + 1 workers, and first is never
    // negative.
    FX_THREADS = last + 1;
    _threads = new FxWorker[FX_THREADS];

    // Walks host numbers from high to low. Before each start it sleeps in one-second steps until a
    // running worker has ended.
    for(int tx = 0, i = THR_LAST; i >= THR_FIRST; i--)
    {
      while(_threadCount >= MAX_THREADS) Misc.sleep(1000L);

      // Skips host numbers whose low byte is 0 or 255, for example 256 and 511.
      if(i % 256 == 0 || i % 256 == 255) continue;

      _threads[tx] = new FxWorker(this, tx, i, i);
      _threads[tx++].start();
    }

    boolean threadsLeft = true;

    // Polls every 500 ms and stops only when all slots are null, that is, when every started
    // worker has finished run().
    while(threadsLeft)
    {
      threadsLeft = false;
      for(int i = 0; i < FX_THREADS; i++)
        if(_threads[i] != null)
        {
          threadsLeft = true;
          break;
        }

      if(threadsLeft) Misc.sleep(500L);
    }

    System.out.println("Found " + _found + " instruments");
  }

/**
 * This is the static entry point.
 * @param args The command line arguments supplied.
 */
  public static void main(String[] args)
  {
    new rockfind(args);
  }

  protected static class FxWorker extends Thread
  {
    int       _ix, _sx, _ex;
    private rockfind owner;

    /**
     * The shared count rises here, before start(), so the constructor's throttle loop counts this
     * worker at once.
     */
    public FxWorker(rockfind x, int ix, int sx, int ex)
    {
      owner = x;
      _ix = ix;
      _sx = sx;
      _ex = ex;
      synchronized(x._sync)
      {
        x._threadCount++;
      }
    }
    /**
     * Logs in on the console port, sends "rtparams" and collects key=value lines. It returns
     * "type-channels, SN serial", so RockType=Etna 2, dig1.NPhysicalChannels=3 and
     * SerialNumber=100 give "Etna2-3, SN 100". Any exception, or a missing key, gives the "Details
     * unavailable" text instead.
     */
    public String getDetails(String host, String ip)
    {
      String           type, numChannels, serial;
      String           x, cmd;
      String           result = null;
      int              timeout=2000;
      StringTokenizer  st;
      OutputStream     out;
      long             endwait;

      SimpleSocket sock = new SimpleSocket(ip, RHCONSOLEPORT);
      try
      {
        sock.connect();
        // Blocks until the console sends at least one byte and discards it.
        sock.getInputStream().read();

        kmi.tools.Misc.sleep(2000);
        if(!sendPassword(sock))
        {
          throw(new Exception("Can't send password"));
        }
        cmd = "rtparams\r";
        out = sock.getOutputStream();
        out.write(cmd.getBytes());
        out.flush();
        kmi.tools.Misc.sleep(1000);
        type = "Rock";
        numChannels = null;
        serial = null;
        // The two-second window is an idle timeout: it is pushed forward only after a line that
        // splits into exactly two parts on "=".
        endwait = System.currentTimeMillis() + timeout;
        while(System.currentTimeMillis() < endwait)
        {
          if((x = getLine(sock, endwait)) == null)
          {
            kmi.tools.Misc.sleep(1000);
            continue;
          }
          st = new StringTokenizer(x, "=");
          // A value that itself holds "=" gives more than two tokens, so that line is ignored.
          if(st.countTokens() != 2) continue;

          String key = st.nextToken();
          String val = st.nextToken();

          if(key.equalsIgnoreCase("RockType"))
          {
            type = val;
            if(type.equalsIgnoreCase("Etna 2")) type = "Etna2";
          }
          if(key.equalsIgnoreCase("dig1.NPhysicalChannels")) numChannels = val;
          if(key.equalsIgnoreCase("SerialNumber")) serial = val;
          if(type != null && numChannels != null && serial != null)
          {
            result = type + "-" + numChannels + ", SN " + serial;
            break;
          }
          endwait = System.currentTimeMillis() + timeout;
        }
        sock.disconnect();
      }
      catch (Exception e)
      {
      }
      if(result == null)
        result = "(" + host + ": Details unavailable)";

      return(result);
    }
    /**
     * Reads one line as printable ASCII and ends at the first CR or LF, at the deadline or on
     * disconnect. It returns the text gathered so far, which may be empty, or null on end of
     * stream or when there is no input stream.
     */
    public String getLine(SimpleSocket sock, long endwait) throws IOException
    {
      int          c=0, lastC=0;
      StringBuffer sb = new StringBuffer();
      InputStream  in;

      sb.setLength(0);
      if((in = sock.getInputStream()) == null) return(null);

      while(System.currentTimeMillis() < endwait && sock.isConnected() &&
        c != '\r' && c != '\n')
      {
        if(in.available() > 0)
        {
          lastC = c;
          c = in.read();
          if(c == -1)
          {
            return(null);
          }
          if(c == '\n' && lastC == '\r')
          {
            c = 0;
            continue;
          }
          // Control and non-ASCII bytes are dropped, so CR and LF never appear in the returned
          // text.
          if(c < 32 || c > 126) continue;
          sb.append((char)(0xff & c));
        }
        else
        {
          kmi.tools.Misc.sleep(100);
        }
      }
      return(sb.toString());
    }

    /**
    * Sends the password if one is required.
    *
    * @throws IOException if an I/O error occurs during operation.
    * @return true if a prompt was seen, false if the remote host sent nothing.
    */
    public boolean sendPassword(SimpleSocket sock) throws IOException
    {
      // Drains pending input, counting bytes and watching for '>'. After a one-second pause with
      // nothing more waiting, it returns false if no byte came and true if a prompt came.
      // Otherwise it sends the password and starts again with fresh counters.
      boolean     sawPrompt;
      int         i, nBytes;
      String      passWord;
      OutputStream out;

  /* flush the socket input */
      while(true)
      {
        nBytes = 0;
        sawPrompt = false;
        while(true)
        {
          if(sock.getInputStream().available() > 0)
          {
            i = sock.getInputStream().read();
            nBytes++;
            if(i == (int)'>') sawPrompt = true;
            continue;
          }
          kmi.tools.Misc.sleep(1000);

          if(sock.getInputStream().available() <= 0)
          {
            if(nBytes == 0)
            {
  /* nothing available at all */
              return(false);
            }
            if(sawPrompt) return(true);
  /* something available, but no prompt, and nothing waiting now; most
   * likely, we're talking to telnet - send password and look again */
            passWord = "PASSWORD\n";
            out = sock.getOutputStream();
            out.write(passWord.getBytes());
            out.flush();
            kmi.tools.Misc.sleep(1000);
            break;
          }
        }
      }
    }

    /**
     * Probes each host number from _sx to _ex; the constructor passes the same number for both.
     */
    public void run()
    {
      StringBuffer val=null;
      int i, j;
      String ip, details, server;

      for(i = _sx; i <= _ex; i++)
      {
        val = new StringBuffer();
        details = null;
        // A range above 255 uses the two-octet prefix, so i = 513 becomes prefix + ".2.1".
        if(owner.THR_LAST > 255)
          ip = owner._subnet + "." + (i / 256) + "." + (i % 256);
        else
          ip = owner._subnet + "." + i;
        try
        {
          // A non-zero exit from ping means no reply, and the address is skipped without opening a
          // socket.
          if(kmi.tools.SystemCall.run(
            "ping -n 3 -w 500 " + ip, true) != 0) continue;

          SimpleSocket sock = new SimpleSocket(ip, owner.WFV_PORT);

          sock.connect();
          // Reads the banner up to '\n'; its first whitespace-separated token is the host name
          // passed to getDetails.
          while((j = sock.getInputStream().read()) != '\n')
          {
            if(j == -1) throw new IOException("End of input stream.");

            val.append((char)j);
            Thread.yield();
          }
          sock.disconnect();
          StringTokenizer st = new StringTokenizer(val.toString());
          if(st.countTokens() > 0)
          {
            server = st.nextToken();
            details = getDetails(server, ip);
            System.out.println("Found " + ip +
              ", " + details);
            synchronized(owner._sync)
            {
              owner._found++;
            }
          }
        }
        catch (Exception ex)
        {
          // Any failure on one address only skips it, so the slot and count cleanup below still
          // runs.
          continue;
        }
      }
      // The slot is cleared before the count drops; the constructor's final wait depends only on
      // the slots.
      owner._threads[_ix] = null;
      synchronized(owner._sync)
      {
        owner._threadCount--;
      }
    }
  }
}
