package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.Parameters;

/**
 * The base of every module of the acquisition program. The program (kernel) creates a module,
 * hands it its name, its config and the names of the sources it takes data from, and calls
 * onCreate; when all modules exist it calls onInit. Data published by a module, or delivered by
 * the kernel under a source name, arrive through onArrival at every module taking that source.
 * Broadcasts reach every enabled module through onBroadcast.
 * <PRE>
 * Config keys read here: Enabled (default true), DebugMask (default 0).
 * </PRE>
 */
public abstract class SMARTSModule {
	/** All created modules, in creation order. */
	static Vector _modules = new Vector();
	private static ConfigFile _persistentConfig = null;

	private String _name = null;
	private ConfigFile _config = null;
	private ConfigFile _hardwareConfig = null;
	private String[] _sources = new String[0];
	private boolean _enabled = true;
	private int _debugMask = 0;
	private boolean _quit = false;
	private boolean _shutdownPending = false;
	private boolean _readyForShutdown = false;

	//------------------------------------------------------------------------- hooks
	/** Called once the module has its name and config. */
	protected void onCreate() throws SMARTSException {
	}

	/** Called when all modules have been created. */
	protected void onInit() {
	}

	/** Data from a source this module takes. */
	protected void onArrival( String sourceModule, SMARTSData data) {
	}

	protected void onBroadcast( Parameters p) {
	}

	protected void onShutdownPending() {
	}

	/** True for modules that take one channel only. */
	protected boolean isSingleChModule() {
		return false;
	}

	/** Category in the manuals, e.g. "Trigger". */
	public abstract String getCategory();

	//------------------------------------------------------------------------- kernel side
	/**
	 * Gives the module its name, config and sources, registers it and calls onCreate.
	 * @param sources names of the modules or digitizers whose data it takes
	 */
	void create( String name, ConfigFile config, ConfigFile hardwareConfig, String[] sources)
			throws SMARTSException {
		_name = name;
		_config = config;
		_hardwareConfig = hardwareConfig;
		_sources = sources;
		_enabled = config.getBoolean("Enabled", true);
		_debugMask = config.getInt("DebugMask", 0);
		_modules.add(this);
		onCreate();
	}

	/** Hands the data to every enabled module that takes the source. */
	static void deliver( String source, SMARTSData data) {
		Object[] modules = _modules.toArray();
		for (int i = 0; i < modules.length; i++) {
			SMARTSModule m = (SMARTSModule)modules[i];
			if (!m._enabled || m._quit) continue;
			for (int j = 0; j < m._sources.length; j++) {
				if (m._sources[j].equals(source)) {
					m.onArrival(source, data);
					break;
				}
			}
		}
	}

	/** Tells every module that shutdown is pending, then quits and forgets them all. */
	static void shutdown() {
		Object[] modules = _modules.toArray();
		for (int i = 0; i < modules.length; i++) {
			SMARTSModule m = (SMARTSModule)modules[i];
			m._shutdownPending = true;
			m.onShutdownPending();
			m._quit = true;
		}
		_modules.removeAllElements();
	}

	//------------------------------------------------------------------------- services
	/** Sends the parameters (Argc, Argv0, Argv1, ...) to every enabled module. */
	public static void broadcast( Parameters p) {
		Object[] modules = _modules.toArray();
		for (int i = 0; i < modules.length; i++) {
			SMARTSModule m = (SMARTSModule)modules[i];
			if (m._enabled && !m._quit) m.onBroadcast(p);
		}
	}

	/**
	 * Values kept across restarts, e.g. "EventCount". Unless the kernel set another, it is
	 * SMARTSPersistent.cfg in the user's home directory.
	 */
	public static synchronized ConfigFile getPersistentConfig() {
		if (_persistentConfig == null) {
			_persistentConfig = new ConfigFile(System.getProperty("user.home") + File.separatorChar
				+ "SMARTSPersistent.cfg");
			try { _persistentConfig.read(); }
			catch (IOException e) {}
		}
		return _persistentConfig;
	}

	static synchronized void setPersistentConfig( ConfigFile cfg) {
		_persistentConfig = cfg;
	}

	/** Hands the data to every module that takes this module's output. */
	public void publishOutput( SMARTSData data) {
		deliver(_name, data);
	}

	public String getName() {
		return _name;
	}

	public ConfigFile getConfig() {
		return _config;
	}

	public ConfigFile getHardwareConfig() {
		return _hardwareConfig;
	}

	public boolean isDebugMask( int mask) {
		return (_debugMask & mask) != 0;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public boolean isQuit() {
		return _quit;
	}

	public boolean isShutdownPending() {
		return _shutdownPending;
	}

	public void setReadyForShutdown() {
		_readyForShutdown = true;
	}
}
