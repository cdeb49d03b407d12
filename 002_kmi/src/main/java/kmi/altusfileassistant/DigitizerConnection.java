package kmi.altusfileassistant;

import java.io.File;
import java.io.IOException;

import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.SimpleModem;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;

/**
 * Digitizer connection management.
 */
public class DigitizerConnection
{
  /**
   * Also the base name of the configuration file under "digitizers".
   */
  private String _name = null;
  /**
   * Created on first use and owned here. Later calls reuse it.
   */
  private DataConnection _dataCon = null;

  /**
   * Constructor.
   */
  public DigitizerConnection(String name)
  {
    _name = name;
  }

  /**
   * Get the digitizer connection name.
   */
  public String getName()
  {
    return _name;
  }
  
  /**
   * Get the ConfigFile object for the connection.
   * A null is returned if the name is missing or "OFFLINE".
   * The file is only read if it already exists.
   */
  public ConfigFile getConfigFile() throws IOException
  {
    // Do make sure that this is not a temporary connection.
    if (_name == null || _name.equalsIgnoreCase("OFFLINE")) return null;
    
    // Obtain a configuration file.
    String cfgFileName = "digitizers" + File.separator + _name + ".cfg"; 
    // For example, name "A1" gives "digitizers/A1.cfg" on a "/" system, relative to the working
    // directory.
    ConfigFile result = new ConfigFile(cfgFileName);
    
    // A missing file gives an empty ConfigFile instead of an error.
    if ((new File(cfgFileName)).isFile())
    {
      result.read();
    }
    
    return result;
  }

  /**
   * Check the connection state.
   */
  public boolean isConnected()
  {
    // False until getDataConnection has created the connection.
    if (_dataCon != null)
    {
      return _dataCon.isConnected();
    }
    
    return false;
  }
  
  /**
   * Get the data connection object.
   * This object is owned by DigitizerConnection object, so do not 
   * call disconnect() yourself.
   */
  public DataConnection getDataConnection() throws Exception
  {
    // Do make sure that this is not a temporary connection.
    if (_name == null || _name.equalsIgnoreCase("OFFLINE")) return null;

    // If the connection is already established, just reconnect.
    if (_dataCon != null)
    {
      // The existing object is reconnected without rereading the config. Settings change only for
      // a new DigitizerConnection.
      if (!_dataCon.isConnected()) _dataCon.connect();
      return _dataCon;
    }
    
    // A fresh data connection object is needed.
    ConfigFile cfg = getConfigFile();
    // cfg is never null here, because the same OFFLINE check ran above. Missing keys fall back to
    // "" or 0.
    String conType = "";
    
    // Retrieve the connection type, default to empty if not found in the file.
    conType = cfg.getValue("ConnectionType", "");

    // Now create and connnect the data connection.
    if (conType.equals("MODEM"))
    {
      _dataCon = new SimpleModem
                     ( cfg.getValue("MODEMPort", ""),
                       cfg.getInt("MODEMBaud", 0),
                       cfg.getValue("MODEMPortSettings", ""),
                       0,
                       0,
                       30000,
                       cfg.getValue("MODEMInitStr"),
                       cfg.getValue("MODEMDialStr"),
                       cfg.getValue("MODEMPhNum")
                     );
    }
    else if (conType.equals("RS232"))
    {
      _dataCon = new SimpleSerialPort
                     ( cfg.getValue("RS232Port", ""),
                       cfg.getInt("RS232Baud", 0),
                       cfg.getValue("RS232PortSettings", ""),
                       false,  // No hardware handshake.
                       0,      // Automatic input-stream buffer size.
                       0       // Automatic output-stream buffer size.
                     );
    }
    else if (conType.equals("TCP"))
    {
      _dataCon = new SimpleSocket
                     ( cfg.getValue("TCPRemoteHost", ""),
                       cfg.getInt("TCPRemotePort", 0)
                     );
    }
    else if (conType.equals("UDP"))
    {
      // Throwing here leaves _dataCon null, so a later call reads the config again.
      throw new IOException("UDP is unavailable in this version.");
    }
    else
    {
      throw new IOException("Unknown connection type.");
    }
    
    // Connect and return the result.
    _dataCon.connect();
    
    // If connect throws, _dataCon is already set, so the next call takes the reconnect path.
    return _dataCon;
  }
  
  /**
   * Disconnect the data connection object if it is already created.
   */
  public void disconnect()
  {
    // The object is kept, so getDataConnection can reconnect it later.
    if (_dataCon != null)
    {
      _dataCon.disconnect();
    }
  }
  
}
