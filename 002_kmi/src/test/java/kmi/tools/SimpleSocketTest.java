/*
 * Runs a TCPServer on a free loopback port in a daemon thread. Its provider upper-cases each byte
 * it reads back to the sender and records how the accepted socket reports its peer and itself. A
 * client SimpleSocket retries connect until the server listens, exchanges "ping" for "PING", and
 * checks the state flags before and after disconnect. A second test connects to a just-released
 * port to reach the failure path.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * SimpleSocket both as client and, through TCPServer, as the accepted end, on 127.0.0.1.
 */
public class SimpleSocketTest
{
  /**
   * Binding port 0 lets the system choose; the socket is closed at once and only the number is
   * returned, so the port is free just at that moment.
   */
  private static int freePort() throws IOException
  {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Test
  public void roundTripThroughTCPServer() throws Exception
  {
    final BlockingQueue<String> peers = new ArrayBlockingQueue<String>(1);
    TCPServiceProvider echo = new TCPServiceProvider()
    {
      public void provideService(SimpleSocket sock)
      {
        peers.add(sock.getRemoteAddressString() + "|" + new StringTokenizer(sock.toString()).nextToken());
        try
        {
          int c;
          while ((c = sock.getInputStream().read()) >= 0)
          {
            sock.getOutputStream().write(Character.toUpperCase((char)c));
            sock.getOutputStream().flush();
          }
        }
        catch (IOException e) {}
        sock.disconnect();
      }
    };
    int port = freePort();
    Thread server = new Thread(new TCPServer(echo, port));
    server.setDaemon(true);
    server.start();

    SimpleSocket client = new SimpleSocket("127.0.0.1", port);
    // The server thread may not be bound yet, so connect is retried every 100 ms; after the 51st
    // failure the IOException is rethrown.
    for (int tries = 0; !client.isConnected(); tries++)
    {
      try { client.connect(); }
      catch (IOException e) { if (tries > 50) throw e; Thread.sleep(100); }
    }
    assertTrue(client.isTxReady());
    client.getOutputStream().write("ping".getBytes());
    client.getOutputStream().flush();
    byte[] answer = new byte[4];
    for (int i = 0; i < 4; i++) answer[i] = (byte)client.getInputStream().read();
    assertEquals("PING", new String(answer));
    // After exactly four echoed bytes nothing more is waiting, so isRxReady must be false.
    assertFalse(client.isRxReady());
    assertEquals("127.0.0.1|127.0.0.1", peers.poll(5, TimeUnit.SECONDS));
    client.disconnect();
    assertFalse(client.isConnected());
    assertFalse(client.isTxReady());
  }

  @Test
  public void refusedConnectionThrows() throws Exception
  {
    // freePort released this port and nothing listens there, so connect is refused.
    SimpleSocket client = new SimpleSocket("127.0.0.1", freePort());
    try
    {
      client.connect();
      fail("connect to a closed port succeeded");
    }
    catch (IOException e)
    {
      assertFalse(client.isConnected());
    }
  }
}
