package kmi.smarts.lib;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;

/**
* This class is an adapter for an RS232 style ModuleConnectionAdapter
* Implementation specific argument from the ini file is:
* <PRE>
* COMPORT=COM1 (or /dev/ttyS0 or /dev/ttyUSB0 or whatever is appropriate)
* BAUD=38400 (or appropriate baud rate per RS232 device protocol)
* COMSETTINGS=8N1N (or appropriate settings per RS232 device protocol)
* </PRE>
*/
public class RS232ModuleAdapter implements ModuleConnectionAdapter {
	private DataConnection[]	_dataCon = null;
	private Parameters			_cfg = null;
	private String				_defaultPort = null;



	public RS232ModuleAdapter( Parameters cfg, String sDefaultPort) {
		_cfg = cfg;
		_defaultPort = sDefaultPort;
	}



	//------------------------------------------------------------ cause connection
	public DataConnection[] connect() throws Exception {
		SimpleSerialPort ssp;		
		// Any previously opened port is closed before the new one is opened.
		disconnect();
		
		// Config keys ComPort, Baud and ComSettings default to the given port, 38400 and "8N1N".
		String sComPort = _cfg.getValue("ComPort", _defaultPort);
		int nBaud = _cfg.getInt("Baud", 38400);
		String sSettings = _cfg.getValue("ComSettings", "8N1N");

		ssp = new SimpleSerialPort(sComPort,nBaud, sSettings);
		// Always a one-element array, returned as is to the caller.
		_dataCon = new DataConnection[1];
		_dataCon[0] = ssp;
		_dataCon[0].connect();

		return _dataCon;
	}



	//---------------------------------------------------------- disconnect
	public void disconnect() {
		// The array is kept after disconnect, so getDataConnection still returns it.
		if ((_dataCon != null) && (_dataCon[0] != null)) _dataCon[0].disconnect();		
	}



	//---------------------------------------------------------- DataConnection
	public DataConnection[] getDataConnection() {
		return _dataCon;
	}
}
