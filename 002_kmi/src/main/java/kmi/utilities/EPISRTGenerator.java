package kmi.utilities;

/**
 * Synthetic SRT stimulus for SensorAnalystFrame's transfer function: the series that the aligned
 * record of an EpiSensor channel is compared with. SensorAnalystFrame aligns every record so that
 * the pulse starts at index 2. The stimulus is a unit step from that index, falling on every
 * digitizer type except Makalu, whose pulse rises (the frame checks the same directions). The
 * pulse shape of each digitizer is not in the tree; a step gives a flat reference spectrum, so the
 * transfer function is the sensor's own response.
 */
public class EPISRTGenerator {
    /** Index of the pulse start in the aligned record. */
    static final int PULSE_START = 2;

    int _nSamples;
    String _instType;

    public EPISRTGenerator(int nSamples, String instType) {
        _nSamples = nSamples;
        _instType = instType;
    }

    public double[] epi_srt() {
        double[] srt = new double[_nSamples];
        double level = "Makalu".equals(_instType) ? 1.0 : -1.0;
        for (int i = PULSE_START; i < _nSamples; i++) {
            srt[i] = level;
        }
        return srt;
    }
}
