/*
 * Keeps a fixed-length ring of recent samples per channel, filled by arrivals and drawn by
 * paintTraces as stacked green traces on a black panel. Both methods lock the same map, so a ring
 * is never repainted while it is being shifted. Broadcasts only refresh the title and repaint.
 * Closing the window clears the owner's reference through setWaveforms(null).
 */
package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

/**
 * Waveform view of OASISGUI: one trace per channel over the last seconds of data ("Seconds" in
 * OASISGUI.wfCfg(), default 10), each scaled to its own peak. The title shows the trigger level.
 */
public class OASISWaveformDlg extends JFrame {
  private final OASISGUI _owner;
  /** uniqId to its ring of samples, in arrival order of the channels. */
  private final Map _traces = new LinkedHashMap();
  private final JPanel _plot = new JPanel() {
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      paintTraces(g, getWidth(), getHeight());
    }
  };

  public OASISWaveformDlg(OASISGUI owner) {
    super("Waveforms");
    _owner = owner;
    _plot.setBackground(Color.black);
    getContentPane().add(_plot);
    setSize(800, 600);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        _owner.setWaveforms(null);
        dispose();
      }
    });
  }

  public void arrivals(SMARTSData data) {
    if (data.getNSamples() == 0) return;
    int seconds = (OASISGUI.wfCfg() == null) ? 10 : OASISGUI.wfCfg().getInt("Seconds", 10);
    synchronized (_traces) {
      int[] ring = (int[])_traces.get(data.getUniqId());
      // The ring length is seconds times samples per second, and never less than 1. For example,
      // 10 s at 100 sps gives 1000 samples. If either value changes, the ring is rebuilt filled
      // with zeros.
      int len = Math.max(1, seconds * data.getSPS());
      if (ring == null || ring.length != len) {
        ring = new int[len];
        _traces.put(data.getUniqId(), ring);
      }
      int[] s = data.getSamples();
      int n = Math.min(s.length, len);
      // The ring shifts left by n and the block's last n samples fill the end. For example, with
      // len 1000 and 250 new samples, old slots 250..999 move to 0..749. If a block is longer than
      // the ring, only its newest len samples are kept.
      System.arraycopy(ring, n, ring, 0, len - n);
      System.arraycopy(s, s.length - n, ring, len - n, n);
    }
    _plot.repaint();
  }

  public void broadcasts(Parameters broadcast) {
    String msg = broadcast.getValue("Argv1", "none");
    if (msg.equalsIgnoreCase("Trigger") || msg.equalsIgnoreCase("AlarmReset")) {
      setTitle("Waveforms - trigger level " + _owner.triggerLevel());
    }
    _plot.repaint();
  }

  void paintTraces(Graphics g, int w, int h) {
    synchronized (_traces) {
      if (_traces.isEmpty()) return;
      // Each channel gets an equal horizontal band of the panel's height. Because peak starts at
      // 1, an all-zero ring never divides by zero.
      int band = h / _traces.size();
      int row = 0;
      for (Iterator it = _traces.entrySet().iterator(); it.hasNext(); row++) {
        Map.Entry e = (Map.Entry)it.next();
        int[] ring = (int[])e.getValue();
        int peak = 1;
        for (int i = 0; i < ring.length; i++) peak = Math.max(peak, Math.abs(ring[i]));
        int mid = row * band + band / 2;
        g.setColor(Color.green);
        for (int i = 1; i < ring.length; i++) {
          // Each trace is scaled so that a sample equal to peak reaches band/2 - 2 pixels from the
          // band's centre line.
          g.drawLine((i - 1) * w / ring.length, mid - ring[i - 1] * (band / 2 - 2) / peak,
              i * w / ring.length, mid - ring[i] * (band / 2 - 2) / peak);
        }
        g.setColor(Color.white);
        g.drawString(e.getKey() + "  peak " + peak, 5, row * band + 15);
      }
    }
  }
}
