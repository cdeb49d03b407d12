package kmi.tools;

/**
 * Serves one client that a TCPServer accepted. provideService runs on the server's thread, so a
 * long service starts its own thread.
 */
public interface TCPServiceProvider
{
  void provideService(SimpleSocket sock);
}
