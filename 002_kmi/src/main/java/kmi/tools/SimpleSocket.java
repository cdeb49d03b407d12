package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP connection. Made with a host and port it is the client side; made with a ServerSocket,
 * connect() waits for one client on it and accepts that client.
 */
public class SimpleSocket implements DataConnection
{
  private String _host = null;
  private int _port = 0;
  private ServerSocket _serverSocket = null;
  private Socket _socket = null;
  private InputStream _in = null;
  private OutputStream _out = null;

  public SimpleSocket(String host, int port)
  {
    _host = host;
    _port = port;
  }

  public SimpleSocket(ServerSocket serverSocket)
  {
    _serverSocket = serverSocket;
  }

  public synchronized void connect() throws IOException
  {
    disconnect();
    Socket socket;
    if (_serverSocket != null)
    {
      socket = _serverSocket.accept();
    }
    else
    {
      socket = new Socket();
      try
      {
        socket.connect(new InetSocketAddress(_host, _port));
      }
      catch (IOException e)
      {
        socket.close();
        throw e;
      }
    }
    _in = socket.getInputStream();
    _out = socket.getOutputStream();
    _socket = socket;
  }

  public synchronized void disconnect()
  {
    if (_socket != null)
    {
      try { _socket.close(); }
      catch (IOException e) {}
      _socket = null;
    }
  }

  public boolean isConnected()
  {
    Socket socket = _socket;
    return socket != null && socket.isConnected() && !socket.isClosed();
  }

  public InputStream getInputStream()
  {
    return _in;
  }

  public OutputStream getOutputStream()
  {
    return _out;
  }

  public boolean isRxReady()
  {
    try
    {
      return isConnected() && _in.available() > 0;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public boolean isTxReady()
  {
    return isConnected();
  }

  /**
   * The IP address of the other end as text, or "" when not connected.
   */
  public String getRemoteAddressString()
  {
    Socket socket = _socket;
    if (socket == null || socket.getInetAddress() == null) return "";
    return socket.getInetAddress().getHostAddress();
  }

  /**
   * The remote address first, then the port, apart by a space (HTTPWorker takes the first word
   * as the client host).
   */
  public String toString()
  {
    Socket socket = _socket;
    if (socket != null) return getRemoteAddressString() + " " + socket.getPort();
    return _serverSocket != null ? "port " + _serverSocket.getLocalPort() : _host + " " + _port;
  }
}
