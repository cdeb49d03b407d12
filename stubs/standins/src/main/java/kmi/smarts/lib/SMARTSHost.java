package kmi.smarts.lib;

import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;

/**
 * STAND-IN for the acquisition program (kernel) that loads the modules, which is not part of this
 * tree. It does only what the modules and panels need of it: create a module by class name with
 * its config (the config's "Sources" lists, comma separated, whose data it takes), initialise the
 * modules, deliver digitizer data under a source name such as "dig1.1" and shut them down.
 * Broadcasts and published data travel through SMARTSModule itself.
 */
public class SMARTSHost {
	public static SMARTSModule createModule( String className, String name, String configFile,
			String hardwareConfigFile) throws Exception {
		ConfigFile cfg = read(configFile);
		StringTokenizer st = new StringTokenizer(cfg.getValue("Sources", ""), ", ");
		String[] sources = new String[st.countTokens()];
		for (int i = 0; i < sources.length; i++) sources[i] = st.nextToken();
		SMARTSModule m = (SMARTSModule)Class.forName(className).newInstance();
		m.create(name, cfg, read(hardwareConfigFile), sources);
		return m;
	}

	/** Calls onInit of every module, once all are created. */
	public static void initModules() {
		Object[] modules = SMARTSModule._modules.toArray();
		for (int i = 0; i < modules.length; i++) ((SMARTSModule)modules[i]).onInit();
	}

	public static void deliver( String source, SMARTSData data) {
		SMARTSModule.deliver(source, data);
	}

	public static void shutdown() {
		SMARTSModule.shutdown();
	}

	private static ConfigFile read( String file) throws IOException {
		ConfigFile cfg = new ConfigFile(file);
		cfg.read();
		return cfg;
	}
}
