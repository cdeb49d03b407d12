package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A dialled link through an AT modem on a serial port. connect() opens the port, sends the
 * init string and then the dial string with the phone number, and waits for CONNECT; closing
 * the port drops DTR, which hangs the modem up.
 */
public class SimpleModem extends SimpleSerialPort
{
  private static final String[] FAILURES = { "NO CARRIER", "BUSY", "NO DIALTONE", "NO ANSWER", "ERROR" };

  private int _timeout;
  private String _initStr;
  private String _dialStr;
  private String _phoneNumber;

  /**
   * timeout: milliseconds to wait for each modem answer.
   */
  public SimpleModem(String portName, int baud, String settings, int inBufSize, int outBufSize,
                     int timeout, String initStr, String dialStr, String phoneNumber)
  {
    super(portName, baud, settings, false, inBufSize, outBufSize);
    _timeout = timeout;
    _initStr = (initStr == null) ? "" : initStr;
    _dialStr = (dialStr == null) ? "" : dialStr;
    _phoneNumber = (phoneNumber == null) ? "" : phoneNumber;
  }

  public synchronized void connect() throws IOException
  {
    super.connect();
    try
    {
      if (_initStr.length() > 0) command(_initStr, "OK");
      command(_dialStr + _phoneNumber, "CONNECT");
    }
    catch (IOException e)
    {
      super.disconnect();
      throw e;
    }
  }

  /**
   * Sends one AT command and reads answer lines until one starts with the expected word.
   */
  private void command(String cmd, String expected) throws IOException
  {
    OutputStream out = getOutputStream();
    out.write((cmd + "\r").getBytes());
    out.flush();
    InputStream in = getInputStream();
    StringBuffer line = new StringBuffer();
    long end = System.currentTimeMillis() + _timeout;
    while (true)
    {
      if (in.available() == 0)
      {
        if (System.currentTimeMillis() > end)
          throw new IOException("Modem: no answer to " + cmd);
        try { Thread.sleep(20); }
        catch (InterruptedException e) { throw new IOException("Modem: interrupted"); }
        continue;
      }
      int c = in.read();
      if (c != '\r' && c != '\n')
      {
        line.append((char)c);
        continue;
      }
      String answer = line.toString().trim();
      line.setLength(0);
      if (answer.startsWith(expected)) return;
      for (int i = 0; i < FAILURES.length; i++)
      {
        if (answer.startsWith(FAILURES[i]))
          throw new IOException("Modem: " + answer);
      }
    }
  }
}
