package kmi.tools;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens on a TCP port and hands each accepted client, already connected, to a
 * TCPServiceProvider. Started as a thread: new Thread(new TCPServer(provider, port)).start().
 */
public class TCPServer implements Runnable
{
  private TCPServiceProvider _provider;
  private int _port;

  public TCPServer(TCPServiceProvider provider, int port)
  {
    _provider = provider;
    _port = port;
  }

  /**
   * Accepts clients until the port can't be listened on.
   */
  public void run()
  {
    ServerSocket serverSocket;
    try
    {
      serverSocket = new ServerSocket(_port);
    }
    catch (IOException e)
    {
      UserMsg.error("TCPServer: cannot listen on port " + _port + ": " + e.getMessage());
      return;
    }
    while (true)
    {
      SimpleSocket sock = new SimpleSocket(serverSocket);
      try
      {
        sock.connect();
      }
      catch (IOException e)
      {
        UserMsg.error("TCPServer: accept on port " + _port + " failed: " + e.getMessage());
        try { Thread.sleep(1000); }
        catch (InterruptedException ie) { return; }
        continue;
      }
      _provider.provideService(sock);
    }
  }
}
