package kmi.smarts.lib;

import kmi.seismic.Trigger;

/**
 * STAND-IN for a trigger module of the acquisition program (none is part of this tree): a
 * TriggerBase whose trigger and alarm fire while a sample's magnitude is above the config's
 * "Threshold" and "AlarmThreshold" (counts).
 */
public class ThresholdTriggerModule extends TriggerBase {
	protected void createTriggerImpl( String uniqId, int samplingRate) {
		setTriggerImpl(new Level(getConfig().getInt("Threshold", 1000)));
		setAlarmImpl(new Level(getConfig().getInt("AlarmThreshold", 5000)));
	}

	static class Level implements Trigger {
		private final int _level;

		Level( int level) {
			_level = level;
		}

		public boolean isExceeded( int sample) {
			return Math.abs(sample) > _level;
		}

		public void notifyOfGlobalTrigger( boolean triggered) {
		}

		public void reset() {
		}

		public String toString() {
			return "Level " + _level;
		}
	}
}
