package kmi.smarts.lib;

import kmi.tools.DataConnection;

/**
 * A module's link to its device, e.g. RS232ModuleAdapter.
 */
public interface ModuleConnectionAdapter {
	public DataConnection[] connect() throws Exception;

	public void disconnect();

	public DataConnection[] getDataConnection();
}
