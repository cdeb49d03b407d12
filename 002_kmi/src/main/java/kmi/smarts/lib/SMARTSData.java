package kmi.smarts.lib;

/**
 * One block of samples of one channel, as the modules pass it to each other. A block without
 * samples (null) carries only its time and the trigger flags that SDManipulator sets.
 */
public class SMARTSData {
	static final int TRIGGERED = 1;
	static final int KB_TRIGGERED = 2;
	static final int NW_TRIGGERED = 4;

	private int[] _samples;
	private long _startTime;
	private int _sps;
	private int _chNumber;
	private String _digitizerId;
	int _flags = 0;

	/**
	 * @param samples the samples, or null
	 * @param sampleTime time of the first sample, in ms since 1970
	 * @param sps samples per second
	 * @param chNumber channel number on the digitizer
	 * @param digitizerId e.g. "dig1"
	 */
	public SMARTSData( int[] samples, long sampleTime, int sps, int chNumber, String digitizerId) {
		_samples = samples;
		_startTime = sampleTime;
		_sps = sps;
		_chNumber = chNumber;
		_digitizerId = digitizerId;
	}

	public int[] getSamples() {
		return _samples;
	}

	public int getNSamples() {
		return (_samples == null) ? 0 : _samples.length;
	}

	public int getSPS() {
		return _sps;
	}

	public int getChNumber() {
		return _chNumber;
	}

	public String getDigitizerId() {
		return _digitizerId;
	}

	public long getStartTime() {
		return _startTime;
	}

	/**
	 * Time of sample i in ms, e.g. sample 50 at 100 sps is 500 ms after the start.
	 */
	public long getSampleTime( int i) {
		return (_sps > 0) ? _startTime + (i * 1000L) / _sps : _startTime;
	}

	/**
	 * The channel's id across the system, e.g. "dig1.3" for channel 3 of dig1.
	 */
	public String getUniqId() {
		return _digitizerId + "." + _chNumber;
	}
}
