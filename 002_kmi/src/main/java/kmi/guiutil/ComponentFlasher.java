/*
 * Thread that starts itself on construction and flashes a set of registered components. Each cycle
 * swaps every component's background and foreground colors, waits half a period, then swaps them
 * back. It runs until quit() is called. add and remove use the same monitor that a flash cycle
 * holds. They therefore wait until the cycle's swap, sleep and swap back are all done.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import kmi.tools.Misc;

public class ComponentFlasher extends Thread {

  protected int _delay = 500;
  protected Vector _componentList = new Vector();
  protected volatile boolean _quit = false;
  protected boolean _beep = false;

  public ComponentFlasher() {
    start();
  }

  public ComponentFlasher(int delay) {
    setPeriodMS(delay);
    start();
  }

  public void setPeriodMS(int ms) {
    // A 1000 ms period gives a 500 ms _delay for each half. Values outside 200 to 5000 keep the
    // current half-period, which starts at 500.
    if (ms >= 200 && ms <= 5000) {
      // set delay to ONE HALF of total period
      _delay = ms / 2;
    }
  }


  public void quit() {
    _quit = true;
  }

  public void run() {
    int i = 0;
    int n = 0;
    int tick = 0;
    Color bg = null;

    // A quit() call made before run() starts is kept and ends the loop at once.
    while (!_quit) {
      tick++;
      Misc.sleep(_delay);
      // Holding the lock through both swaps keeps the list from changing in between, so every
      // component is swapped back to its own colors.
      synchronized (this) {
        n = _componentList.size();
        // tick & 3 is zero on every fourth cycle, so beeping only happens then, and only when
        // components are registered.
        if (n > 0 && _beep && (tick & 3) == 0) {
          Misc.beep();
        }
        for (i = 0; i < n; i++) {
          Component c = (Component) _componentList.elementAt(i);
          bg = c.getBackground();
          c.setBackground(c.getForeground());
          c.setForeground(bg);
          yield();
        }
        Misc.sleep(_delay);
        for (i = 0; i < n; i++) {
          Component c = (Component) _componentList.elementAt(i);
          bg = c.getBackground();
          c.setBackground(c.getForeground());
          c.setForeground(bg);
          yield();
        }
      }
    }
  }

  public synchronized void add(Component c) {
    if (!_componentList.contains(c)) {
      _componentList.addElement(c);
    }
  }

  public synchronized void remove(Component c) {
    _componentList.removeElement(c);
  }

  // emit a beep when flashing
  public void setBeepEnabled(boolean in) {
    _beep = in;
  }

}
