/*
 * Forwards File Viewer button clicks to viewerButton_actionPerformed, which passes the request
 * straight to the adapter's onViewer.
 */
package kmi.altusfileassistant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AltusFileChooserDialog_viewerButton_actionAdapter implements ActionListener {
  private AltusFileChooserDialog adaptee;

  AltusFileChooserDialog_viewerButton_actionAdapter(AltusFileChooserDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.viewerButton_actionPerformed(e);
  }
}
