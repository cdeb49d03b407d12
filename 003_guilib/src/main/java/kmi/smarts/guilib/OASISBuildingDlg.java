/*
 * Live window that draws a building, one floor per channel id, in the TreeMap's sorted id order
 * from the bottom up. arrivals stores each channel's latest sample and running absolute peak, and
 * broadcasts resets peaks on AlarmReset. Painting shifts each floor sideways by its latest sample
 * scaled against the largest peak. The map is locked in all three places, since data arrives
 * separately from painting. Closing the window tells the owner to drop its reference.
 */
package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JPanel;

import kmi.smarts.lib.SMARTSData;
import kmi.tools.Parameters;

/**
 * Building wireframe of OASISGUI: one floor per channel, ordered by id from the ground up, each
 * drawn shifted by its latest sample against the largest peak seen. A floor whose source
 * contributed to the trigger (OASISGUI.contributors()) is drawn red.
 */
public class OASISBuildingDlg extends JFrame {
  private final OASISGUI _owner;
  /** uniqId to {latest sample, peak} */
  private final Map _floors = new TreeMap();
  /**
   * Painting is delegated so it can lock the map and use the panel's current size.
   */
  private final JPanel _plot = new JPanel() {
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      paintBuilding(g, getWidth(), getHeight());
    }
  };

  public OASISBuildingDlg(OASISGUI owner) {
    super("Building");
    _owner = owner;
    _plot.setBackground(Color.white);
    getContentPane().add(_plot);
    setSize(600, 600);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Clears the owner's reference before the frame is disposed.
        _owner.setBuilding(null);
        dispose();
      }
    });
  }

  public void arrivals(SMARTSData data) {
    // A packet without samples changes nothing and causes no repaint.
    if (data.getNSamples() == 0) return;
    synchronized (_floors) {
      int[] floor = (int[])_floors.get(data.getUniqId());
      if (floor == null) _floors.put(data.getUniqId(), floor = new int[2]);
      int[] s = data.getSamples();
      floor[0] = s[s.length - 1];
      // The peak only grows until an AlarmReset.
      for (int i = 0; i < s.length; i++) floor[1] = Math.max(floor[1], Math.abs(s[i]));
    }
    _plot.repaint();
  }

  public void broadcasts(Parameters broadcast) {
    // Any other broadcast only repaints.
    if (broadcast.getValue("Argv1", "none").equalsIgnoreCase("AlarmReset")) {
      synchronized (_floors) {
        for (Iterator it = _floors.values().iterator(); it.hasNext();) {
          int[] floor = (int[])it.next();
          // Each peak drops to the size of that floor's latest sample.
          floor[1] = Math.abs(floor[0]);
        }
      }
    }
    _plot.repaint();
  }

  void paintBuilding(Graphics g, int w, int h) {
    synchronized (_floors) {
      int n = _floors.size();
      if (n == 0) return;
      // Starts at 1 so the division below never divides by zero when all samples are 0.
      int peak = 1;
      for (Iterator it = _floors.values().iterator(); it.hasNext();) peak = Math.max(peak, ((int[])it.next())[1]);
      // The ground line sits 20 px above the bottom, and each floor is half as wide as the panel
      // (half on each side of its centre).
      int storey = (h - 40) / n, half = w / 4;
      int prevX = w / 2, prevY = h - 20, i = 0;
      for (Iterator it = _floors.entrySet().iterator(); it.hasNext(); i++) {
        Map.Entry e = (Map.Entry)it.next();
        String id = (String)e.getKey();
        // The largest shift is half / 2 pixels: with w = 600, half is 150, so a sample of 50
        // against a peak of 100 shifts 50 * 75 / 100 = 37 px.
        int x = w / 2 + ((int[])e.getValue())[0] * (half / 2) / peak;
        int y = h - 20 - (i + 1) * storey;
        // The source key is the id up to its first '.', so ids must contain a '.'.
        boolean hit = _owner.contributors().containsKey(id.substring(0, id.indexOf('.')));
        g.setColor(hit ? Color.red : Color.black);
        g.drawLine(x - half, y, x + half, y);
        // Walls join the previous floor's ends (at first the centre of the ground line) to this
        // floor's ends.
        g.drawLine(prevX - half, prevY, x - half, y);
        g.drawLine(prevX + half, prevY, x + half, y);
        g.drawString(id, 5, y - 2);
        prevX = x;
        prevY = y;
      }
    }
  }
}
