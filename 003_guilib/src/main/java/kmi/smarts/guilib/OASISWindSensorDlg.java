/*
 * Tracks, for each channel, its latest sample and its lowest and highest samples since it first
 * appeared or since the last AlarmReset. The TreeMap keeps the rows sorted by uniqId. After every
 * arrival or broadcast, the text area is rebuilt from the map under its lock.
 */
package kmi.smarts.guilib;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

/**
 * Wind sensor view of OASISGUI: the latest, lowest and highest reading of each channel, with
 * the "Units" of OASISGUI.wsCfg() (counts when unset).
 */
public class OASISWindSensorDlg extends JFrame {
  private final OASISGUI _owner;
  /** uniqId to {latest, min, max} */
  private final Map _readings = new TreeMap();
  private final JTextArea _text = new JTextArea(10, 40);

  public OASISWindSensorDlg(OASISGUI owner) {
    super("Wind Sensor");
    _owner = owner;
    _text.setEditable(false);
    _text.setFont(new Font("Monospaced", Font.BOLD, 14));
    getContentPane().add(new JScrollPane(_text));
    pack();
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Clearing the owner's reference here means that later data are no longer passed to a
        // disposed window.
        _owner.setWindSensor(null);
        dispose();
      }
    });
  }

  public void arrivals(SMARTSData data) {
    if (data.getNSamples() == 0) return;
    int[] s = data.getSamples();
    synchronized (_readings) {
      int[] r = (int[])_readings.get(data.getUniqId());
      // A new channel's minimum and maximum start at its first sample, so they do not begin pinned
      // at zero.
      if (r == null) _readings.put(data.getUniqId(), r = new int[] { 0, s[0], s[0] });
      // The latest reading is the last sample of the block, not an average.
      r[0] = s[s.length - 1];
      for (int i = 0; i < s.length; i++) {
        r[1] = Math.min(r[1], s[i]);
        r[2] = Math.max(r[2], s[i]);
      }
    }
    show_();
  }

  public void broadcasts(Parameters broadcast) {
    if (broadcast.getValue("Argv1", "none").equalsIgnoreCase("AlarmReset")) {
      synchronized (_readings) {
        // AlarmReset removes every channel, so the extremes restart from the next data to arrive.
        _readings.clear();
      }
    }
    show_();
  }

  private void show_() {
    // The units are read again on every refresh, so a changed "Units" value shows the next time
    // the text is rebuilt.
    String units = (OASISGUI.wsCfg() == null) ? "counts" : OASISGUI.wsCfg().getValue("Units", "counts");
    StringBuffer sb = new StringBuffer();
    synchronized (_readings) {
      for (Iterator it = _readings.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry)it.next();
        int[] r = (int[])e.getValue();
        sb.append(e.getKey() + ": " + r[0] + " " + units + "  (min " + r[1] + ", max " + r[2] + ")\n");
      }
    }
    _text.setText(sb.toString());
  }
}
