/*
 * Builds, when the class loads, one array of header byte offsets per repeated field, so the
 * field's value for index i (channel, voter slot, user code, phone number or window) starts at
 * TABLE[i], and the step is the field's width in bytes. The tables of a layout are packed end to
 * end, so widening or lengthening one would run into the next. In the plain layout, the run from
 * CHANID at 1004 through IIRTRIGGERFILTER ends at 1526 without a gap.
 */
package kmi.altus;

/**
 * Offset tables of the parameter header fields that repeat per channel, voter slot, user code,
 * phone number, call-in window or GPS record. AltusParms indexes them; the plain tables hold the
 * ETNA/K2 layout (12 channels, 15 voter slots), the M tables the MTW layout (18 channels, 21 voter
 * slots). The GPS tables serve both layouts.
 * <p>
 * The tree gives no values for these offsets: this is this project's own layout, placed in the
 * bytes that AltusParms' fixed offsets leave free. Each table is start + index * step.
 */
public class AltusHPO
{
	/**
	 * Four 2-byte codes at 836 to 842, starting right where MINPEAKOFFSET's 48 bytes end (788 + 12
	 * * 4).
	 */
	public static final int[] USERCODES = seq(836, 4, 2);
	/**
	 * Four-byte ids at 1004, 1008 … 1048. The block ends at 1052, where MODEMPHONENUMBER's two
	 * 24-byte numbers (1052 and 1076) begin, and those end at 1100, where CHANNETWORKCODE starts.
	 */
	public static final int[] CHANID = seq(1004, 12, 4);
	public static final int[] CHANNETWORKCODE = seq(1100, 12, 2);
	public static final int[] CHANLOCATIONCODE = seq(1124, 12, 2);
	public static final int[] SENSORTYPE = seq(1268, 12, 2);
	public static final int[] SENSORSERIALNUMBER = seq(1292, 12, 2);
	public static final int[] SENSORSERIALNUMBEREXT = seq(1316, 12, 2);
	public static final int[] GAIN = seq(1364, 12, 2);
	public static final int[] FULLSCALE = seq(272, 12, 4);
	public static final int[] SENSITIVITY = seq(368, 12, 4);
	public static final int[] NATURALFREQUENCY = seq(320, 12, 4);
	/**
	 * The plain layout's 4-byte per-channel values form a chain of 48-byte blocks from 80:
	 * DAMPING, DETRIGGERTHRESHOLD at 128, ALARMTRIGGERTHRESHOLD at 176, EPICALCOIL, FULLSCALE,
	 * NATURALFREQUENCY, SENSITIVITY, TRIGGERTHRESHOLD and MAXPEAK, which ends at 512 where
	 * VOTERWEIGHT starts.
	 */
	public static final int[] DAMPING = seq(80, 12, 4);
	public static final int[] EPICALCOIL = seq(224, 12, 4);
	public static final int[] EPIRANGE = seq(1430, 12, 1);
	public static final int[] EPISENSEDRANGE = seq(1442, 12, 1);
	public static final int[] EPISENSORGAIN = seq(1418, 12, 1);
	public static final int[] PHYSICALCHANMAPPED = seq(1454, 12, 1);
	public static final int[] NORTH = seq(1148, 12, 2);
	public static final int[] EAST = seq(1172, 12, 2);
	public static final int[] UP = seq(1196, 12, 2);
	public static final int[] ALTITUDE = seq(1220, 12, 2);
	public static final int[] AZIMUTH = seq(1244, 12, 2);
	public static final int[] TRIGGERTYPE = seq(1466, 12, 1);
	public static final int[] TRIGGERTHRESHOLD = seq(416, 12, 4);
	public static final int[] DETRIGGERTHRESHOLD = seq(128, 12, 4);
	public static final int[] ALARMTRIGGERTHRESHOLD = seq(176, 12, 4);
	public static final int[] STASECONDSTIMESTEN = seq(1478, 12, 1);
	public static final int[] LTASECONDS = seq(1490, 12, 1);
	public static final int[] STALTARATIOXTEN = seq(1340, 12, 2);
	public static final int[] STALTAPERCENT = seq(1502, 12, 1);
	public static final int[] IIRTRIGGERFILTER = seq(1514, 12, 1);
	public static final int[] MAXPEAK = seq(464, 12, 4);
	public static final int[] MINPEAK = seq(692, 12, 4);
	public static final int[] MAXPEAKOFFSET = seq(740, 12, 4);
	public static final int[] MINPEAKOFFSET = seq(788, 12, 4);
	public static final int[] MEAN = seq(908, 12, 4);
	public static final int[] AQOFFSET = seq(956, 12, 4);
	/**
	 * One-byte voter fields take 15 bytes each: VOTERTYPE covers 1388 to 1402, VOTERCHANNELNUMBER
	 * starts at 1403, and EPISENSORGAIN follows at 1418.
	 */
	public static final int[] VOTERTYPE = seq(1388, 15, 1);
	public static final int[] VOTERCHANNELNUMBER = seq(1403, 15, 1);
	public static final int[] VOTERWEIGHT = seq(512, 15, 2);
	public static final int[] MODEMPHONENUMBER = seq(1052, 2, 24);
	/**
	 * Five 2-byte start times at 542 to 550, placed after the 30 bytes of VOTERWEIGHT (512 + 15 *
	 * 2).
	 */
	public static final int[] MODEMCELLSTARTTIME = seq(542, 5, 2);

	/**
	 * The M tables keep the same field widths with 18 channels or 21 voter slots, so each 4-byte
	 * channel block is 72 bytes long: MDAMPING at 80 is followed by MDETRIGGERTHRESHOLD at 152.
	 */
	public static final int[] MUSERCODES = seq(764, 4, 2);
	public static final int[] MCHANID = seq(1340, 18, 4);
	public static final int[] MCHANNETWORKCODE = seq(1460, 18, 2);
	public static final int[] MCHANLOCATIONCODE = seq(1496, 18, 2);
	public static final int[] MSENSORTYPE = seq(1772, 18, 2);
	public static final int[] MSENSORSERIALNUMBER = seq(1808, 18, 2);
	public static final int[] MSENSORSERIALNUMBEREXT = seq(1844, 18, 2);
	public static final int[] MGAIN = seq(1916, 18, 2);
	public static final int[] MFULLSCALE = seq(368, 18, 4);
	public static final int[] MSENSITIVITY = seq(512, 18, 4);
	public static final int[] MNATURALFREQUENCY = seq(440, 18, 4);
	public static final int[] MDAMPING = seq(80, 18, 4);
	public static final int[] MEPICALCOIL = seq(296, 18, 4);
	public static final int[] MEPIRANGE = seq(2022, 18, 1);
	public static final int[] MEPISENSEDRANGE = seq(2040, 18, 1);
	public static final int[] MEPISENSORGAIN = seq(2004, 18, 1);
	public static final int[] MPHYSICALCHANMAPPED = seq(2058, 18, 1);
	public static final int[] MNORTH = seq(1532, 18, 2);
	public static final int[] MEAST = seq(1568, 18, 2);
	public static final int[] MUP = seq(1604, 18, 2);
	public static final int[] MALTITUDE = seq(1700, 18, 2);
	public static final int[] MAZIMUTH = seq(1736, 18, 2);
	public static final int[] MTRIGGERTYPE = seq(2076, 18, 1);
	public static final int[] MTRIGGERTHRESHOLD = seq(692, 18, 4);
	public static final int[] MDETRIGGERTHRESHOLD = seq(152, 18, 4);
	public static final int[] MALARMTRIGGERTHRESHOLD = seq(224, 18, 4);
	public static final int[] MSTASECONDSTIMESTEN = seq(2094, 18, 1);
	public static final int[] MLTASECONDS = seq(2112, 18, 1);
	public static final int[] MSTALTARATIOXTEN = seq(1880, 18, 2);
	public static final int[] MSTALTAPERCENT = seq(2130, 18, 1);
	public static final int[] MIIRTRIGGERFILTER = seq(2148, 18, 1);
	public static final int[] MMAXPEAK = seq(908, 18, 4);
	public static final int[] MMINPEAK = seq(980, 18, 4);
	public static final int[] MMAXPEAKOFFSET = seq(1052, 18, 4);
	public static final int[] MMINPEAKOFFSET = seq(1124, 18, 4);
	public static final int[] MMEAN = seq(1196, 18, 4);
	public static final int[] MAQOFFSET = seq(1268, 18, 4);
	public static final int[] MVOTERTYPE = seq(1962, 21, 1);
	public static final int[] MVOTERCHANNELNUMBER = seq(1983, 21, 1);
	public static final int[] MVOTERWEIGHT = seq(584, 21, 2);
	public static final int[] MMODEMPHONENUMBER = seq(1412, 2, 24);
	public static final int[] MMODEMCELLSTARTTIME = seq(1952, 5, 2);

	/**
	 * Two entries per GPS field. The four tables fill 1672 to 1699 and MALTITUDE begins at 1700,
	 * so in the MTW layout they sit between the end of MUP (1640) and MALTITUDE.
	 */
	public static final int[] GPSLASTLOCKTIME = seq(1672, 2, 4);
	public static final int[] GPSLASTTURNONTIME = seq(1680, 2, 4);
	public static final int[] GPSLASTUPDATETIME = seq(1688, 2, 4);
	public static final int[] GPSLASTDRIFT = seq(1696, 2, 2);

	/**
	 * Returns count offsets: start, start + step, and so on. For example, seq(1052, 2, 24) gives
	 * {1052, 1076}, and a count of 0 gives an empty array.
	 */
	private static int[] seq(int start, int count, int step)
	{
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++)
			offsets[i] = start + i * step;
		return offsets;
	}
}
