package kmi.smarts.lib;

/**
 * A virtual channel over the floor channels of a building, one value per row (sample):
 * <PRE>
 * PFA  largest absolute acceleration over the channels
 * PFV  largest absolute velocity, each channel's mean removed and integrated (sum per sample)
 * PID  largest absolute difference of displacement (velocity integrated) between neighbouring
 *      channels, channel c and c+1 being adjacent floors
 * </PRE>
 * Values are in counts (per sample for the integrals) and rounded to int. In test mode the data
 * come from setTestDataArray, the only source this class has.
 */
public class VirtualChannel extends VirtualChannelObject {
	private int[][] _data = null;
	private int[] _out = new int[0];
	private int _row;
	private double[] _mean;
	private double[] _vel;
	private double[] _disp;

	public VirtualChannel( int testType, boolean testMode) {
		setType(testType);
	}

	/** @param data samples indexed [channel][row] */
	public void setTestDataArray( int[][] data) {
		_data = data;
	}

	public void doCalcs() {
		int nCh = _data.length;
		int nRows = (nCh > 0) ? _data[0].length : 0;
		_mean = new double[nCh];
		_vel = new double[nCh];
		_disp = new double[nCh];
		for (int c = 0; c < nCh; c++) {
			for (int r = 0; r < nRows; r++) _mean[c] += _data[c][r];
			if (nRows > 0) _mean[c] /= nRows;
		}
		_out = new int[nRows];
		for (_row = 0; _row < nRows; _row++) {
			for (int c = 0; c < nCh; c++) {
				_vel[c] += _data[c][_row] - _mean[c];
				_disp[c] += _vel[c];
			}
			_out[_row] = (int)Math.round(calc());
		}
	}

	public int[] getTestData() {
		return _out;
	}

	double calcPfa() {
		double max = 0.0;
		for (int c = 0; c < _data.length; c++) max = Math.max(max, Math.abs(_data[c][_row]));
		return max;
	}

	double calcPfv() {
		double max = 0.0;
		for (int c = 0; c < _vel.length; c++) max = Math.max(max, Math.abs(_vel[c]));
		return max;
	}

	double calcPid() {
		double max = 0.0;
		for (int c = 0; c + 1 < _disp.length; c++) max = Math.max(max, Math.abs(_disp[c + 1] - _disp[c]));
		return max;
	}
}
