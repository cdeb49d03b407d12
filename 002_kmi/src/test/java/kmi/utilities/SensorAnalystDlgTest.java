package kmi.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kmi.altus.GenericEvent;

/**
 * TFCompute takes each EpiSensor channel's calibration values from the event header through
 * SensorAnalystDlg, and falls back to its defaults where the dialog answers 0.
 */
public class SensorAnalystDlgTest {
    @Test
    public void keepsTheHeaderValuesOfEveryUsedChannel() {
        GenericEvent evt = new GenericEvent();
        evt.setHeaderVersion(130);
        evt.setUsedChannels(3);
        evt.setSensitivity(2.5f, 1);
        evt.setEpiSensorGain(4, 1);
        evt.setSensorRangeCode(3, 1);
        evt.setCalCoilSensitivity(0.04f, 1);

        SensorAnalystDlg.read(evt);

        assertEquals(2.5, SensorAnalystDlg.getSensitivity(1), 1e-6);
        assertEquals(4, SensorAnalystDlg.getEpiSensorGain(1));
        assertEquals(3, SensorAnalystDlg.getSensorRangeCode(1));
        assertEquals(0.04, SensorAnalystDlg.getCalCoilSensitivity(1), 1e-6);
        // Unset header values and channels past the used ones read 0, the frame's "unknown".
        assertEquals(0.0, SensorAnalystDlg.getSensitivity(0), 0.0);
        assertEquals(0.0, SensorAnalystDlg.getSensitivity(5), 0.0);
        assertEquals(0, SensorAnalystDlg.getEpiSensorGain(5));
    }
}
