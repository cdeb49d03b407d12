package kmi.smarts.lib;

/**
 * A channel computed from the channels of a building's floors: 1 = peak floor acceleration,
 * 2 = peak floor velocity, 3 = peak interstory drift.
 */
public abstract class VirtualChannelObject {
	public static final int PFA = 1;
	public static final int PFV = 2;
	public static final int PID = 3;

	private int _type = PFA;

	public void setType( int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}

	/** Value of the current row by the type set. Types other than 2 and 3 give PFA. */
	double calc() {
		if (_type == PFV) return calcPfv();
		if (_type == PID) return calcPid();
		return calcPfa();
	}

	abstract double calcPfa();

	abstract double calcPfv();

	abstract double calcPid();
}
