package kmi.utilities;

/**
 * Theoretical EpiSensor gain in dB at the frequencies of SensorAnalystFrame's transfer function
 * (point j is at j * freqStep Hz). The sensor is modelled as flat from DC with a two-pole
 * Butterworth roll-off at its 200 Hz band edge (-3 dB there), the band the frame checks. dB is
 * added to every point (0 for SRT data).
 */
public class EPITFGainTheoDataSet {
    /** Band edge of the sensor in Hz. */
    static final double CORNER_FREQ = 200.0;

    int _points;
    double _freqStep;
    int _dB;

    public EPITFGainTheoDataSet(int points, double freqStep, int dB) {
        _points = points;
        _freqStep = freqStep;
        _dB = dB;
    }

    public double[] gain_theo() {
        double[] gain = new double[_points];
        for (int j = 0; j < _points; j++) {
            double r = j * _freqStep / CORNER_FREQ;
            gain[j] = _dB - 10.0 * Math.log10(1.0 + r * r * r * r);
        }
        return gain;
    }
}
