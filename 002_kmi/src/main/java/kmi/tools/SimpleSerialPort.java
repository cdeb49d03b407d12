package kmi.tools;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port (through the gnu.io package) as a DataConnection. The port is a name the system
 * knows ("COM1", "/dev/ttyS0") or any device path, such as a pseudo-terminal. The settings are
 * four letters: data bits, parity (N, E, O, M, S), stop bits, handshake (H = RTS/CTS,
 * S = XON/XOFF, anything else none), e.g. "8N1N".
 */
public class SimpleSerialPort implements DataConnection
{
  /** gnu.io finds only the ports it scans or the ones this system property lists. */
  private static final String PORTS_PROPERTY = "gnu.io.rxtx.SerialPorts";
  private static final int OPEN_TIMEOUT = 2000;

  private String _portName;
  private int _baud;
  private String _settings;
  private boolean _hwHandshake;
  private int _inBufSize;
  private int _outBufSize;
  private SerialPort _port = null;
  private InputStream _in = null;
  private OutputStream _out = null;

  public SimpleSerialPort(String portName, int baud, String settings)
  {
    this(portName, baud, settings, false, 0, 0);
  }

  /**
   * hwHandshake forces RTS/CTS whatever the settings say; a buffer size of 0 leaves the
   * driver's own.
   */
  public SimpleSerialPort(String portName, int baud, String settings, boolean hwHandshake,
                          int inBufSize, int outBufSize)
  {
    _portName = portName;
    _baud = baud;
    _settings = (settings == null) ? "" : settings.toUpperCase();
    _hwHandshake = hwHandshake;
    _inBufSize = inBufSize;
    _outBufSize = outBufSize;
  }

  public synchronized void connect() throws IOException
  {
    disconnect();
    try
    {
      CommPortIdentifier id = portIdentifier(_portName);
      SerialPort port = (SerialPort)id.open("kmi", OPEN_TIMEOUT);
      try
      {
        port.setSerialPortParams(_baud, dataBits(), stopBits(), parity());
        port.setFlowControlMode(flowControl());
        if (_inBufSize > 0) port.setInputBufferSize(_inBufSize);
        if (_outBufSize > 0) port.setOutputBufferSize(_outBufSize);
        _in = port.getInputStream();
        _out = port.getOutputStream();
      }
      catch (UnsupportedCommOperationException e)
      {
        port.close();
        throw new IOException(_portName + ": unsupported settings " + _baud + " " + _settings);
      }
      _port = port;
    }
    catch (NoSuchPortException e)
    {
      throw new IOException(_portName + ": no such port");
    }
    catch (PortInUseException e)
    {
      throw new IOException(_portName + ": port in use");
    }
  }

  /**
   * A port missing from the scan that exists as a file is added to the listed ports.
   */
  private static CommPortIdentifier portIdentifier(String name) throws NoSuchPortException
  {
    try
    {
      return CommPortIdentifier.getPortIdentifier(name);
    }
    catch (NoSuchPortException e)
    {
      if (!new File(name).exists()) throw e;
      synchronized (SimpleSerialPort.class)
      {
        String listed = System.getProperty(PORTS_PROPERTY);
        System.setProperty(PORTS_PROPERTY,
                           (listed == null || listed.length() == 0) ? name : listed + File.pathSeparator + name);
      }
      return CommPortIdentifier.getPortIdentifier(name);
    }
  }

  private char setting(int i, char dflt)
  {
    return (_settings.length() > i) ? _settings.charAt(i) : dflt;
  }

  private int dataBits()
  {
    switch (setting(0, '8'))
    {
      case '5': return SerialPort.DATABITS_5;
      case '6': return SerialPort.DATABITS_6;
      case '7': return SerialPort.DATABITS_7;
      default: return SerialPort.DATABITS_8;
    }
  }

  private int parity()
  {
    switch (setting(1, 'N'))
    {
      case 'E': return SerialPort.PARITY_EVEN;
      case 'O': return SerialPort.PARITY_ODD;
      case 'M': return SerialPort.PARITY_MARK;
      case 'S': return SerialPort.PARITY_SPACE;
      default: return SerialPort.PARITY_NONE;
    }
  }

  private int stopBits()
  {
    return (setting(2, '1') == '2') ? SerialPort.STOPBITS_2 : SerialPort.STOPBITS_1;
  }

  private int flowControl()
  {
    char handshake = setting(3, 'N');
    if (_hwHandshake || handshake == 'H')
      return SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT;
    if (handshake == 'S')
      return SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;
    return SerialPort.FLOWCONTROL_NONE;
  }

  public synchronized void disconnect()
  {
    if (_port != null)
    {
      _port.close();
      _port = null;
    }
  }

  public boolean isConnected()
  {
    return _port != null;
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

  /**
   * With RTS/CTS handshake the other end must also hold CTS up.
   */
  public boolean isTxReady()
  {
    SerialPort port = _port;
    if (port == null) return false;
    return (flowControl() & SerialPort.FLOWCONTROL_RTSCTS_OUT) == 0 || port.isCTS();
  }

  public String toString()
  {
    return _portName + " " + _baud + " " + _settings;
  }
}
