package kmi.smarts.lib;

import kmi.tools.Parameters;

/**
 * The runtime parameters shared by all modules and panels of one acquisition program: digitizer
 * names ("digN.Name"), state of health values ("digN.LocalXXX"), counters ("DataIntegrator.*") and
 * values the modules publish (e.g. "&lt;uniqId&gt;.TriggerVotes").
 */
public class RuntimeParams {
	private static Parameters _params = new Parameters();

	public static Parameters getParams() {
		return _params;
	}

	public static void setParam( String key, String value) {
		synchronized (_params) {
			_params.setValue(key, value);
		}
	}
}
