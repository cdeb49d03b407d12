/*
 * Small dialog for one unit's parameters: editable unit ID, g range and voltage range fields plus
 * an ignore checkbox, in a single column above an OK button. The range fields start from the
 * owning EpiBC2Frame's _gRange and _vRange. OK parses them with Misc.atod, writes them back to
 * those frame fields and disposes, while closing the window disposes without writing. The getters
 * read the fields' current text, so callers get whatever the user typed.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Misc;

public class EpiBCUnitDlg extends JDialog {
  JPanel panel1 = new JPanel();
  JPanel panel2 = new JPanel();
  JPanel insetsPanel1 = new JPanel();
  JPanel insetsPanel2 = new JPanel();
  JButton closeButton = new JButton();
  LabeledTextField unitID = new LabeledTextField();
  LabeledTextField gRange = new LabeledTextField();
  LabeledTextField vRange = new LabeledTextField();
  JCheckBox skipMe = new JCheckBox("Ignore data from this one");
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout flowLayout1 = new FlowLayout();
  FlowLayout flowLayout2 = new FlowLayout();
  GridLayout gridLayout1 = new GridLayout();
  EpiBC2Frame _fview = null;
  String _unit = null;
  String _unitInit = null;
  boolean _single = false;

  public EpiBCUnitDlg(Frame parent, EpiBC2Frame fview, String unit, String unitInit,
                      boolean single) {
    super(parent); 
    
    _fview = fview;
    _unit = unit;
    _unitInit = unitInit;
    _single = single;
    // Needed so processWindowEvent receives window events, including the close handled below.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    try {
      // A failure while building only prints the stack trace; the dialog is still packed.
      jbInit();
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    pack();
  }

  public void setVisible(boolean b) {
    // Re-centers over the frame view on every call, hiding included, then shows or hides.
    GUI.centerComponent(this,_fview);
    super.setVisible(b);
  }

  private void jbInit() throws Exception {
    if (_single)
      setTitle("Unit Parameters for " + _unit);
    else
      setTitle("Unit/Triax Parameters for " + _unit);

    setResizable(false);
    // Replaces the components created by the field initializers; the ranges start as text of the
    // frame's current doubles, such as "2.0".
    unitID = new LabeledTextField("Unit ID:", _unitInit, true, null);
    gRange =
          new LabeledTextField("g Range:", "" + _fview._gRange, true, null);
    vRange =
          new LabeledTextField("Voltage Range (Volts):", "" + _fview._vRange, true,
                               null);
    skipMe.setToolTipText("Ignore data from this one if it is to be removed from the test");
    panel1.setLayout(borderLayout1);
    panel2.setLayout(borderLayout2);
    insetsPanel1.setLayout(flowLayout1);
    gridLayout1.setRows(5);
    gridLayout1.setColumns(1);
    insetsPanel2.setLayout(gridLayout1);
    // Insets of 10 pixels top, bottom and right and 60 on the left push the fields away from the
    // left edge.
    insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
    closeButton.addActionListener(new EpiBCUnitDlg_close_actionAdapter(this));
    closeButton.setText("OK");
    getContentPane().add(panel1, null);
    insetsPanel2.add(unitID);
    insetsPanel2.add(gRange);
    insetsPanel2.add(vRange);
    insetsPanel2.add(skipMe);
    panel2.add(insetsPanel2, BorderLayout.CENTER);
    insetsPanel1.add(closeButton, null);
    panel1.add(insetsPanel1, BorderLayout.SOUTH);
    panel1.add(panel2, BorderLayout.NORTH);
  }

  public String getUnitID() {
    return unitID.getText();
  }

  public double getGRange() {
    return Misc.atod(gRange.getText());
  }

  public double getVRange() {
    return Misc.atod(vRange.getText());
  }

  public boolean getSkipMe() {
    return skipMe.isSelected();
  }

  void close_actionPerformed(ActionEvent e) {
    // Only OK copies the ranges back; the unit ID and checkbox stay in the dialog for the getters.
    _fview._gRange = Misc.atod(gRange.getText());
    _fview._vRange = Misc.atod(vRange.getText());
    dispose();
  }

  // Dispose the dialog when its window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // Closing disposes without the write-back done by OK, so edited ranges are dropped.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
  }

  /**
   * Forwards OK clicks to close_actionPerformed on the dialog.
   */
  class EpiBCUnitDlg_close_actionAdapter implements ActionListener {
    EpiBCUnitDlg adaptee;

    EpiBCUnitDlg_close_actionAdapter(EpiBCUnitDlg adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }
}
