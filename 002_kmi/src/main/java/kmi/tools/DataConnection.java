package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte link to a device or host: a TCP socket, a serial port or a dialled modem.
 * connect() throws when the link can't be made; the streams are those of the open link.
 */
public interface DataConnection
{
  /**
   * Open the link. Calling it on an open link opens it anew.
   */
  void connect() throws IOException;

  /**
   * Close the link; the object can be connected again later.
   */
  void disconnect();

  boolean isConnected();

  InputStream getInputStream();

  OutputStream getOutputStream();

  /**
   * True when received bytes wait to be read.
   */
  boolean isRxReady();

  /**
   * True when the link is open and may be written to.
   */
  boolean isTxReady();
}
