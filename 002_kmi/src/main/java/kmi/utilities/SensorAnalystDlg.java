/*
 * Builds a read-only table of per-channel sensor settings from static arrays that the static read
 * method fills from an event. Call read before constructing the dialog, because jbInit copies the
 * rows out of the arrays at that moment; without a read the table has no rows. A later read
 * replaces the arrays but does not change a dialog already built. The getters give single values
 * without any dialog.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import kmi.altus.GenericEvent;

/**
 * Sensor header dialog of SensorAnalystFrame. read() keeps the per-channel sensor values of the
 * loaded event in static arrays, which TFCompute takes through the static getters (0 when a value
 * is not known), and the dialog shows them in a table, one row per channel.
 */
public class SensorAnalystDlg extends JDialog {
    /**
     * read reassigns all six arrays together with the same length, so rows.length, taken from
     * _sensorType, also bounds the other five; before any read each array is empty.
     */
    static int[] _sensorType = new int[0];
    static int[] _sensorSN = new int[0];
    static double[] _sensitivity = new double[0];
    static int[] _epiSensorGain = new int[0];
    static int[] _sensorRangeCode = new int[0];
    static double[] _calCoilSensitivity = new double[0];

    JButton okButton = new JButton();

    public SensorAnalystDlg(SensorAnalystFrame parent) {
        super(parent);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    private void jbInit() throws Exception {
        this.setTitle("Sensor Header");
        String[] columns = { "Channel", "Sensor type", "Sensor S/N", "Sensitivity (V/g)",
                             "EpiSensor gain", "Range", "Cal coil (g/V)" };
        // Channels are shown 1-based, so index 0 becomes row "1"; the type, gain and range codes
        // are turned into display text by GenericEvent's converters.
        Object[][] rows = new Object[_sensorType.length][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] { "" + (i + 1), GenericEvent.intToSensorType(_sensorType[i]),
                                     "" + _sensorSN[i], "" + _sensitivity[i],
                                     GenericEvent.intToGainCodeString(_epiSensorGain[i]),
                                     GenericEvent.intToRangeCodeString(_sensorRangeCode[i]),
                                     "" + _calCoilSensitivity[i] };
        }
        JTable table = new JTable(rows, columns);
        // Disabling the table prevents editing and selecting its cells.
        table.setEnabled(false);
        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPane.add(okButton);
        JScrollPane scrollPane = new JScrollPane(table);
        // The height grows by 18 pixels per row over a 40 pixel base, e.g. 3 channels give 40 + 3
        // * 18 = 94.
        scrollPane.setPreferredSize(new java.awt.Dimension(700, 40 + 18 * rows.length));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
    }

    /**
     * Keeps the sensor values of every used channel of the event.
     */
    public static void read(GenericEvent evt) {
        // New arrays are allocated on each call rather than resized, so values from an earlier
        // event with more channels do not linger.
        int n = evt.getUsedChannels();
        _sensorType = new int[n];
        _sensorSN = new int[n];
        _sensitivity = new double[n];
        _epiSensorGain = new int[n];
        _sensorRangeCode = new int[n];
        _calCoilSensitivity = new double[n];
        for (int i = 0; i < n; i++) {
            _sensorType[i] = evt.getSensorType(i);
            _sensorSN[i] = evt.getSensorSN(i);
            _sensitivity[i] = evt.getSensitivity(i);
            _epiSensorGain[i] = evt.getEpiSensorGain(i);
            _sensorRangeCode[i] = evt.getSensorRangeCode(i);
            _calCoilSensitivity[i] = evt.getCalCoilSensitivity(i);
        }
    }

    /**
     * Only the upper bound is tested: a channel at or beyond the stored count returns 0, while a
     * negative one reaches the array index and throws ArrayIndexOutOfBoundsException.
     */
    public static double getCalCoilSensitivity(int ch) {
        return ch < _calCoilSensitivity.length ? _calCoilSensitivity[ch] : 0;
    }

    public static double getSensitivity(int ch) {
        return ch < _sensitivity.length ? _sensitivity[ch] : 0;
    }

    public static int getEpiSensorGain(int ch) {
        return ch < _epiSensorGain.length ? _epiSensorGain[ch] : 0;
    }

    public static int getSensorRangeCode(int ch) {
        return ch < _sensorRangeCode.length ? _sensorRangeCode[ch] : 0;
    }
}
