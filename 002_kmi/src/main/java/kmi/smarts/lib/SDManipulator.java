package kmi.smarts.lib;

/**
 * Sets and reads the trigger flags of a SMARTSData block.
 */
public class SDManipulator {
	public static void setTriggered( SMARTSData sd, boolean b) {
		set(sd, SMARTSData.TRIGGERED, b);
	}

	public static void setKbTriggered( SMARTSData sd, boolean b) {
		set(sd, SMARTSData.KB_TRIGGERED, b);
	}

	public static void setNwTriggered( SMARTSData sd, boolean b) {
		set(sd, SMARTSData.NW_TRIGGERED, b);
	}

	/**
	 * True when any of the three trigger flags is set.
	 */
	public static boolean isTriggered( SMARTSData sd) {
		return sd._flags != 0;
	}

	private static void set( SMARTSData sd, int flag, boolean b) {
		if (b) sd._flags |= flag;
		else sd._flags &= ~flag;
	}
}
