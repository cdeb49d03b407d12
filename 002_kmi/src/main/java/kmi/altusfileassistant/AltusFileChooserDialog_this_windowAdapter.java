/*
 * Forwards the window's close request to this_windowClosing, which notifies the adapter through
 * onCancel and then disposes the dialog.
 */
package kmi.altusfileassistant;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AltusFileChooserDialog_this_windowAdapter extends WindowAdapter {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_this_windowAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void windowClosing(WindowEvent e) {
    adaptee.this_windowClosing(e);
  }
}
