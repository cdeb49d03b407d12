/*
 * Opens a pseudo-terminal pair through Pty, gives one end's path to SimpleSerialPort or
 * SimpleModem, and plays the device on the other end by opening the peer link directly. setUp
 * polls until the peer link exists, because it can appear after open returns. The modem helper
 * runs a daemon thread that splits the peer's input at carriage returns, records each line and
 * replies from a fixed script. This lets the dialing tests check both what SimpleModem sent and
 * how it reacts to OK, CONNECT, BUSY or silence. tearDown closes the pty after each test.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SimpleSerialPort and SimpleModem on a socat pty pair: the test holds the other end.
 */
public class SerialLinkTest
{
  private Pty _pty;
  private String _port;
  private String _peer;

  @Before
  public void setUp() throws Exception
  {
    _pty = new Pty();
    _peer = _pty.dir + "/peer";
    _port = _pty.open("port", "pty,raw,echo=0,link=" + _peer);
    // Waits at most 100 × 50 ms = 5 s for the link; if it never appears, the test goes on and its
    // later steps fail.
    for (int i = 0; i < 100 && !new java.io.File(_peer).exists(); i++) Thread.sleep(50);
  }

  @After
  public void tearDown()
  {
    _pty.close();
  }

  /**
   * Blocks until n bytes have been read one at a time; an end of stream would be stored as
   * (byte)-1, so callers use it only when n bytes are sure to come.
   */
  private static byte[] readBytes(InputStream in, int n) throws IOException
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte)in.read();
    return b;
  }

  @Test
  public void serialRoundTrip() throws Exception
  {
    SimpleSerialPort port = new SimpleSerialPort(_port, 115200, "8N1N");
    port.connect();
    assertTrue(port.isConnected());
    assertTrue(port.isTxReady());
    // The same peer path is opened twice, once for each direction, on the one device.
    OutputStream peerOut = new FileOutputStream(_peer);
    InputStream peerIn = new FileInputStream(_peer);
    peerOut.write("hello".getBytes());
    peerOut.flush();
    // Polls up to 100 × 20 ms for isRxReady, so the blocking read that follows finds "hello"
    // already waiting.
    for (int i = 0; i < 100 && !port.isRxReady(); i++) Thread.sleep(20);
    assertEquals("hello", new String(readBytes(port.getInputStream(), 5)));
    port.getOutputStream().write("world".getBytes());
    port.getOutputStream().flush();
    assertEquals("world", new String(readBytes(peerIn, 5)));
    port.disconnect();
    assertFalse(port.isConnected());
    peerOut.close();
    peerIn.close();
  }

  @Test
  public void missingPortThrows() throws Exception
  {
    // A path in the pty's folder that nothing created, so connect has no device to open.
    SimpleSerialPort port = new SimpleSerialPort(_pty.dir + "/none", 9600, "8N1N");
    try
    {
      port.connect();
      fail("a missing port opened");
    }
    catch (IOException e)
    {
      assertFalse(port.isConnected());
    }
  }

  /**
   * Plays the modem on the peer end: each command line gets the answer of the same index
   * (null: silence), and the lines are kept.
   */
  private List<String> modem(final String... answers)
  {
    final List<String> commands = new Vector<String>();
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          InputStream in = new FileInputStream(_peer);
          OutputStream out = new FileOutputStream(_peer);
          StringBuffer line = new StringBuffer();
          int c;
          while ((c = in.read()) >= 0)
          {
            if (c != '\r')
            {
              line.append((char)c);
              continue;
            }
            // Replies are matched by line index: the first command gets answers[0], the second
            // answers[1], and any line beyond the script gets no reply.
            String answer = commands.size() < answers.length ? answers[commands.size()] : null;
            commands.add(line.toString());
            line.setLength(0);
            if (answer != null)
            {
              // Each reply is wrapped in CR LF on both sides.
              out.write(("\r\n" + answer + "\r\n").getBytes());
              out.flush();
            }
          }
        }
        catch (IOException e) {}
      }
    };
    // Daemon, so a thread still blocked reading the peer cannot keep the JVM alive after the test.
    t.setDaemon(true);
    t.start();
    return commands;
  }

  @Test
  public void modemDialsAndConnects() throws Exception
  {
    List<String> commands = modem("OK", "CONNECT 9600");
    // The 5000 here, against 300 in modemSilenceTimesOut, bounds how long connect waits for an
    // answer; the dial line is the prefix joined to the number, "ATDT5551234".
    SimpleModem m = new SimpleModem(_port, 9600, "8N1N", 0, 0, 5000, "ATZ", "ATDT", "5551234");
    m.connect();
    assertTrue(m.isConnected());
    assertEquals("ATZ", commands.get(0));
    assertEquals("ATDT5551234", commands.get(1));
    m.disconnect();
    assertFalse(m.isConnected());
  }

  @Test
  public void modemBusyRefusesTheConnection() throws Exception
  {
    modem("OK", "BUSY");
    SimpleModem m = new SimpleModem(_port, 9600, "8N1N", 0, 0, 5000, "ATZ", "ATDT", "5551234");
    try
    {
      m.connect();
      fail("a busy line connected");
    }
    catch (IOException e)
    {
      // The exception message carries the modem's answer word, which lets the caller tell BUSY
      // from other refusals.
      assertTrue(e.getMessage().contains("BUSY"));
      assertFalse(m.isConnected());
    }
  }

  @Test
  public void modemSilenceTimesOut() throws Exception
  {
    List<String> commands = modem("OK");
    SimpleModem m = new SimpleModem(_port, 9600, "8N1N", 0, 0, 300, "ATZ", "ATDT", "5551234");
    long start = System.currentTimeMillis();
    try
    {
      m.connect();
      fail("an unanswered dial connected");
    }
    catch (IOException e)
    {
      assertFalse(m.isConnected());
      // Both the init and the dial line arrived, though only the first was answered, so the dial
      // went out and the 300 limit then ended the wait well inside 5 s.
      assertEquals(2, commands.size());
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
  }
}
