package kmi.smarts.guilib;

import java.io.IOException;
import java.util.Enumeration;

import kmi.guiutil.GUI;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;

/**
 * Keeps OASISGUI's configuration in step with the remote ring buffers: every runtime parameter
 * that the republished ring buffers give under "rbN.digJ.*" is copied into OASISGUI.cfg.
 */
public class OASISRBMaintenance {
  public void sync(String rb, String dig) {
    Parameters params = RuntimeParams.getParams();
    ConfigFile cfg = OASISGUI.cfg();
    int count = 0;
    cfg.setDeferredWrite(true);
    for (Enumeration tags = params.getTags(); tags.hasMoreElements();) {
      String key = (String)tags.nextElement();
      int dot = key.indexOf('.');
      if (key.startsWith(rb) && dot > rb.length() && key.startsWith(dig, dot + 1)) {
        cfg.setValue(key, params.getValue(key));
        count++;
      }
    }
    try {
      cfg.write();
      GUI.info(count + " ring buffer settings synchronized");
    } catch (IOException e) {
      GUI.error("Ring buffer sync failed: " + e.getMessage());
    }
    cfg.setDeferredWrite(false);
  }
}
