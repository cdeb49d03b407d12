package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class OASISDigitizerConfigDlg extends JDialog {
  JPanel       panel1;
  JPanel       panel2;
  JPanel       insetsPanel1;
  JPanel       insetsPanel2;
  JPanel       insetsPanel3;
  JPanel       insetsPanel4;
  JPanel       insetsPanel5;
  JButton      closeButton;
  JButton      cancelButton;
  JButton      paramUpdate;
  JButton      paramUp;
  JButton      paramDown;
  JButton      paramDelete;
  JComboBox    paramSelect;
  JLabel       statusBar;

  LabeledTextField    paramTitle = null;
  LabeledChoiceField  paramEnable = null;
  LabeledTextField    paramTooltip = null;
  LabeledChoiceField  paramType = null;
  LabeledTextField    paramHighLimit = null;
  LabeledTextField    paramLowLimit = null;
  LabeledTextField    paramFlagAlert = null;

  Border       paramsBorder;
  Border       propertiesBorder;
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout   flowLayout1 = new FlowLayout();
  FlowLayout   flowLayout2 = new FlowLayout();
  GridLayout   gridLayout2 = new GridLayout();
  Frame        _parent = null;
  /**
   * A copy of owner.parameters(), handed to the owner on OK; null stands for an empty list.
   */
  Vector       _wParameters = null;
  /** Index of the shown entry in _wParameters, -1 for none. */
  int          _parameterSelectIndex = -1;
  private final OASISGUI owner;

  // **********************************************************************
  // Standard form code
  // **********************************************************************

  public OASISDigitizerConfigDlg(OASISGUI owner) {
    super(owner);
    this.owner = owner;
    panel1 = new JPanel();
    panel2 = new JPanel();
    insetsPanel1 = new JPanel();
    insetsPanel2 = new JPanel();
    insetsPanel3 = new JPanel();
    insetsPanel4 = new JPanel();
    insetsPanel5 = new JPanel();
    closeButton = new JButton();
    cancelButton = new JButton();
    paramUpdate = new JButton();
    paramUp = new JButton();
    paramDown = new JButton();
    paramDelete = new JButton();
    paramSelect = new JComboBox();
    statusBar = new JLabel();
    _parent = owner;

    // work on a copy of the owner's parameter list, so it and its entries change only on OK
    _wParameters = copyParameters(owner.parameters());

    // Lets processWindowEvent receive window events without a registered listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private Vector copyParameters(Vector src) {
    if (src == null) {
      return null;
    }
    Vector copy = new Vector();
    for (int i = 0; i < src.size(); i++) {
      OASISDigitizerParameters dp = (OASISDigitizerParameters) src.get(i);
      OASISDigitizerParameters cp = new OASISDigitizerParameters(dp._keyname);
      cp._title = dp._title;
      cp._enabled = dp._enabled;
      cp._tooltip = dp._tooltip;
      cp._type = dp._type;
      cp._highLimit = dp._highLimit;
      cp._lowLimit = dp._lowLimit;
      cp._alerts = dp._alerts;
      copy.add(cp);
    }
    return copy;
  }

  public void setVisible(boolean b) {
    // Centred on the parent each time before showing.
    GUI.centerComponent(this, _parent);
    super.setVisible(b);
  }

  /**
   * jbInit : layout the digitizer configuration form
   *
   * @exception Exception if box layout fails
   */
  private void jbInit() throws Exception {
    setTitle(Language.translate("Digitizer Parameter Setup"));
    setResizable(false);

    paramSelect.addActionListener(new OASISDigitizerConfigDlg_select_actionAdapter(this));
    paramSelect.setToolTipText(Language.translate("Parameter selection for editing or deletion"));
    paramSelect.removeAllItems();

    paramTitle = new LabeledTextField(Language.translate("Title"), "", true, null);
    paramTitle.getTextField().setColumns(30);
    paramTitle.setToolTipText(Language.translate("Parameter title to be displayed on the main page"));

    // The selected index is stored as _enabled, so No must stay at 0 and Yes at 1.
    String [] enableChoices = new String[2];
    enableChoices[0] = "No";
    enableChoices[1] = "Yes";
    paramEnable = new LabeledChoiceField(Language.translate("Enabled"),
        enableChoices, false, null);
    paramEnable.setToolTipText(Language.translate("Parameter enabled for display"));
    paramTooltip = new LabeledTextField(Language.translate("Tool Tip"), "", true, null);
    paramTooltip.setToolTipText(Language.translate("Parameter tool tip to be displayed on the main page (blank is none)"));

    // Order must match the OASISDigitizerParameters type constants, because the selected index is
    // stored as the type.
    String [] typeChoices = new String[6];
    typeChoices[0] = "Text Only (no limits)";
    typeChoices[1] = "Numeric (with limits)";
    typeChoices[2] = "Battery Voltage (with limits)";
    typeChoices[3] = "Storage Free Space (with limits)";
    typeChoices[4] = "Time Value (no limits)";
    typeChoices[5] = "Flags";
    paramType = new LabeledChoiceField(Language.translate("Type"),
        typeChoices, false, null);
    paramType.getComboBox().addActionListener(new OASISDigitizerConfigDlg_type_actionAdapter(this));
    paramType.setToolTipText(Language.translate("Parameter type - NOTE: Use Numeric for Battery voltage on Q330"));
    paramHighLimit = new LabeledTextField(Language.translate("High Limit"), "", true, null);
    paramHighLimit.setToolTipText(Language.translate("Numeric parameter high limits"));
    paramLowLimit = new LabeledTextField(Language.translate("Low Limit"), "", true, null);
    paramLowLimit.setToolTipText(Language.translate("Numeric parameter low limit"));
    paramFlagAlert = new LabeledTextField(Language.translate("Flag Alerts"), "", true, null);
    paramFlagAlert.setToolTipText(Language.translate("Flag parameter alert conditions"));

    paramsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
        Language.translate("Parameter Selection"), TitledBorder.LEFT, TitledBorder.TOP,
        new Font("Dialog", Font.PLAIN, 12), Color.black);
    propertiesBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
        Language.translate("Parameter Properties"), TitledBorder.LEFT, TitledBorder.TOP,
        new Font("Dialog", Font.PLAIN, 12), Color.black);

    panel1.setLayout(borderLayout1);
    panel2.setLayout(borderLayout2);
    insetsPanel1.setLayout(flowLayout1);
    // Seven rows, one per property field added below.
    gridLayout2.setRows(7);
    gridLayout2.setColumns(1);
    insetsPanel2.setLayout(new BorderLayout(10, 10));
    insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
    flowLayout2.setAlignment(FlowLayout.LEFT);
    insetsPanel3.setLayout(flowLayout2);
    insetsPanel4.setLayout(gridLayout2);

    // Action Buttons
    closeButton.addActionListener(new OASISDigitizerConfigDlg_close_actionAdapter(this));
    closeButton.setText(Language.translate("OK"));
    cancelButton.addActionListener(new OASISDigitizerConfigDlg_cancel_actionAdapter(this));
    cancelButton.setText(Language.translate("Cancel"));
    paramUpdate.addActionListener(new OASISDigitizerConfigDlg_update_actionAdapter(this));
    paramUpdate.setToolTipText(Language.translate("Load all available parameters"));
    paramUpdate.setText(Language.translate("List Update"));
    paramDelete.addActionListener(new OASISDigitizerConfigDlg_delete_actionAdapter(this));
    paramDelete.setToolTipText(Language.translate("Delete a parameter entry"));
    paramDelete.setText(Language.translate("Delete"));
    paramUp.addActionListener(new OASISDigitizerConfigDlg_up_actionAdapter(this));
    paramUp.setToolTipText(Language.translate("Move a parameter entry up in the list"));
    paramUp.setText(Language.translate("Up"));
    paramDown.addActionListener(new OASISDigitizerConfigDlg_down_actionAdapter(this));
    paramDown.setToolTipText(Language.translate("Move a parameter entry down in the list"));
    paramDown.setText(Language.translate("Down"));

    getContentPane().add(panel1, null);
    statusBar.setBackground(Color.lightGray);
    statusBar.setForeground(Color.blue);
    statusBar.setText(" ");

    insetsPanel2.add(insetsPanel3, BorderLayout.NORTH);
    insetsPanel2.add(insetsPanel4, BorderLayout.SOUTH);
    insetsPanel3.setBorder(paramsBorder);
    insetsPanel3.add(paramSelect);
    insetsPanel3.add(paramUpdate);
    insetsPanel3.add(paramUp);
    insetsPanel3.add(paramDown);
    insetsPanel3.add(paramDelete);
    insetsPanel4.setBorder(propertiesBorder);
    insetsPanel4.add(paramTitle);
    insetsPanel4.add(paramEnable);
    insetsPanel4.add(paramTooltip);
    insetsPanel4.add(paramType);
    insetsPanel4.add(paramHighLimit);
    insetsPanel4.add(paramLowLimit);
    insetsPanel4.add(paramFlagAlert);

    insetsPanel5.setLayout(new BorderLayout(10, 0));
    insetsPanel5.setBorder(new EmptyBorder(0, 10, 0, 10));
    insetsPanel5.add(statusBar);
    panel2.add(insetsPanel2, BorderLayout.CENTER);
    panel2.add(insetsPanel5, BorderLayout.SOUTH);
    insetsPanel1.add(closeButton, null);
    insetsPanel1.add(cancelButton, null);

    panel1.add(insetsPanel1, BorderLayout.SOUTH);
    panel1.add(panel2, BorderLayout.NORTH);

    // now update parameter displays
    updateParameterDisplays();
  }

  /**
   * updateParameterDisplays : update the empty or non-empty display
   */
  void updateParameterDisplays() {
    // reset the current row
    _parameterSelectIndex = -1;

    // clear the select combo
    paramSelect.removeAllItems();
    // The selection was set to -1 above before the combo was cleared. Adding the first item
    // selects it and fires the combo's action listener, and with -1 select_actionPerformed
    // writes nothing into an entry.
    if (_wParameters == null) {
      // add parameter list empty to the select combo
      paramSelect.addItem("Parameter List is Empty");

      // then disable all of the fields
      paramTitle.getTextField().setEnabled(false);
      paramEnable.getComboBox().setEnabled(false);
      paramTooltip.getTextField().setEnabled(false);
      paramType.getComboBox().setEnabled(false);
      paramHighLimit.getTextField().setEnabled(false);
      paramLowLimit.getTextField().setEnabled(false);
      paramFlagAlert.getTextField().setEnabled(false);
    }
    else {
      // add the parameter keynames to the select combo
      for (int i = 0; i < _wParameters.size(); i++) {
        OASISDigitizerParameters entry = (OASISDigitizerParameters)_wParameters.get(i);
        paramSelect.addItem(entry.getKeyname());
      }

      // select and display the first item
      updateParameterSelection(_wParameters, 0);
    }
  }

  /**
   * updateParameterSelection : update the display after a selection change
   */
  void updateParameterSelection(Vector wParameters, int selectIndex) {
    OASISDigitizerParameters entry = null;
    // An index outside the list only clears the status bar; the fields keep their previous
    // contents. The index is still recorded as the selection below.
    if (selectIndex < 0 ||
        wParameters == null || selectIndex >= wParameters.size()) {
      statusBar.setText(" ");
    }
    else {
      // display the selected parameter and enable the fields that apply
      // to its type
      entry = (OASISDigitizerParameters) wParameters.get(selectIndex);
      paramSelect.setSelectedIndex(selectIndex);

      paramTitle.setText(entry.getTitle());
      paramTitle.getTextField().setEnabled(true);
      paramEnable.getComboBox().setSelectedIndex(entry.getEnable());
      paramEnable.getComboBox().setEnabled(true);
      paramTooltip.setText(entry.getTooltip());
      paramTooltip.getTextField().setEnabled(true);
      paramType.getComboBox().setSelectedIndex(entry.getType());
      paramType.getComboBox().setEnabled(true);
      paramHighLimit.setText(entry.getHighLimit());
      // High limit only for NUMERIC and BATTERY, low limit also for FREESPACE, alert mask only
      // for FLAGS. type_actionPerformed applies the same rule when the type changes.
      paramHighLimit.getTextField().setEnabled(entry.getType() == OASISDigitizerParameters.NUMERIC ||
          entry.getType() == OASISDigitizerParameters.BATTERY);
      paramLowLimit.setText(entry.getLowLimit());
      paramLowLimit.getTextField().setEnabled(entry.getType() == OASISDigitizerParameters.NUMERIC ||
          entry.getType() == OASISDigitizerParameters.BATTERY ||
          entry.getType() == OASISDigitizerParameters.FREESPACE);
      paramFlagAlert.setText(entry.getAlerts());
      paramFlagAlert.getTextField().setEnabled(entry.getType() == OASISDigitizerParameters.FLAGS);
      // Shown one-based, e.g. "Parameter 2 of 5".
      statusBar.setText(Language.translate("Parameter") + " " + (selectIndex+1) + " " +
          Language.translate("of") + " " + wParameters.size());
    }
    _parameterSelectIndex = selectIndex;
  }

  /**
   * up_actionPerformed : move parameter selection up the list
   */
  void up_actionPerformed(ActionEvent event) {
    // ignore if the list is empty or nothing is selected
    if (_wParameters != null && _parameterSelectIndex >= 0) {
      // take note of existing selection
      int selectIndex = _parameterSelectIndex;

      // first update the parameters
      if (!select_actionPerformed(event)) {
        // Misordered limits leave the order unchanged.
        return;
      }

      // ignore if first in list
      if (_parameterSelectIndex > 0) {
        // exchange the elements
        OASISDigitizerParameters entry1 =
            (OASISDigitizerParameters)
            _wParameters.get(_parameterSelectIndex);
        OASISDigitizerParameters entry2 =
            (OASISDigitizerParameters)
            _wParameters.get(_parameterSelectIndex-1);
        // Swap with the entry above. The old index was noted first because
        // updateParameterDisplays resets the selection to -1.
        _wParameters.set(_parameterSelectIndex, entry2);
        _wParameters.set(_parameterSelectIndex-1, entry1);

        // rebuild the parameters and update the display
        updateParameterDisplays();
        // Keeps the moved entry selected at its new position.
        updateParameterSelection(_wParameters, selectIndex-1);
      }
      else {
        // oops
        GUI.error(Language.translate("This parameter is already at the front of the list"));
      }
    }
  }

  /**
   * down_actionPerformed : move parameter selection down the list
   */
  void down_actionPerformed(ActionEvent event) {
    // ignore if the list is empty or nothing is selected
    if (_wParameters != null && _parameterSelectIndex >= 0) {
      // take note of existing selection
      int selectIndex = _parameterSelectIndex;

      // first update the parameters
      if (!select_actionPerformed(event)) {
        // Misordered limits leave the order unchanged.
        return;
      }

      // ignore if last in list
      if (_parameterSelectIndex < (_wParameters.size() - 1)) {
        // exchange the elements
        OASISDigitizerParameters entry1 =
            (OASISDigitizerParameters)
            _wParameters.get(_parameterSelectIndex);
        OASISDigitizerParameters entry2 =
            (OASISDigitizerParameters)
            _wParameters.get(_parameterSelectIndex+1);
        // Swap with the entry below, using the index noted before the selection was reset.
        _wParameters.set(_parameterSelectIndex, entry2);
        _wParameters.set(_parameterSelectIndex+1, entry1);

        // rebuild the parameters and update the display
        updateParameterDisplays();
        // Keeps the moved entry selected at its new position.
        updateParameterSelection(_wParameters, selectIndex+1);
      }
      else {
        // oops
        GUI.error(Language.translate("This parameter is already at the end of the list"));
      }
    }
  }

  /**
   * delete_actionPerformed : delete parameter entry
   */
  void delete_actionPerformed(ActionEvent event) {
    // ignore if the list is empty or nothing is selected
    if (_wParameters == null || _parameterSelectIndex < 0) {
      return;
    }

    // now remove the selected entry
    if (!GUI.getYesNo(Language.translate("This will delete the current parameter from the list"),
        Language.translate("Are you sure you want to do this?"))) {
      return;
    }

    // take a note of the selected index
    int selectIndex = _parameterSelectIndex;

    // update the parameters list to reflect the deletion
    _wParameters.remove(_parameterSelectIndex);

    // empty the list if this was the last entry
    if (_wParameters.size() <= 0) {
      // A list emptied by deletion becomes null, which is how the rest of the dialog recognises
      // an empty list.
      _wParameters = null;
    }

    // rebuild the parameters and update the display
    updateParameterDisplays();

    if (_wParameters != null) {
      // NOTE: parameter selection index will reflect the entry after
      // deletion since deletion represents a selection
      if (selectIndex >= _wParameters.size()) {
        // After removal the same index holds the following entry; deleting the last entry wraps
        // to the first. Example: of three entries, deleting the second selects the former third
        // at index 1, deleting the third selects index 0.
        updateParameterSelection(_wParameters, 0);
      }
      else {
        updateParameterSelection(_wParameters, selectIndex);
      }
    }
  }

  /**
   * type_actionPerformed : set limit entries according to the selected type
   */
  void type_actionPerformed(ActionEvent e) {
    // ignore if the list is empty or nothing is selected
    if (_wParameters != null && _parameterSelectIndex >= 0) {
      // Same enabling rule as updateParameterSelection, taken from the type now chosen in the
      // combo.
      paramHighLimit.getTextField().
          setEnabled(paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.NUMERIC ||
          paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.BATTERY);
      paramLowLimit.getTextField().
          setEnabled(paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.NUMERIC ||
          paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.BATTERY ||
          paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.FREESPACE);
      paramFlagAlert.getTextField().
          setEnabled(paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.FLAGS);
    }
  }

  /**
   * select_actionPerformed : parameter selection
   */
  boolean select_actionPerformed(ActionEvent e) {
    // ignore if the list is empty or nothing is selected
    if (_wParameters != null && _parameterSelectIndex >= 0) {
      // first update the existing entry
      OASISDigitizerParameters entry =
          (OASISDigitizerParameters) _wParameters.get(_parameterSelectIndex);
      // The entry is written before the limit check, so even on a false return it holds what was
      // typed.
      entry.setTitle(paramTitle.getText());
      entry.setEnable(paramEnable.getComboBox().getSelectedIndex());
      entry.setTooltip(paramTooltip.getText());
      entry.setType(paramType.getComboBox().getSelectedIndex());
      entry.setHighLimit(paramHighLimit.getText());
      entry.setLowLimit(paramLowLimit.getText());
      entry.setAlerts(paramFlagAlert.getText());

      // validate high and low limits
      if ((paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.NUMERIC ||
          paramType.getComboBox().getSelectedIndex() ==
          OASISDigitizerParameters.BATTERY) &&
          Misc.atod(paramHighLimit.getText()) <
          Misc.atod(paramLowLimit.getText())) {
        // oops
        GUI.error(Language.translate("High and Low parameter limits misordered!"));
        // Equal limits pass; e.g. high 5 with low 10 fails for NUMERIC or BATTERY. If the combo
        // has already moved to another entry, it is put back so the fields still belong to the
        // entry that failed.
        if (paramSelect.getSelectedIndex() != _parameterSelectIndex) {
          // update with original selection if different
          updateParameterSelection(_wParameters, _parameterSelectIndex);
        }
        // False tells Up, Down and OK to stop where they are.
        return false;
      }
    }

    // select from the list and display selected parameter
    int selectIndex = paramSelect.getSelectedIndex();
    // Also runs with an empty list. The index is then out of range and only the status bar
    // changes.
    updateParameterSelection(_wParameters, selectIndex);

    return true;
  }

  /**
   * update_actionPerformed : update from the digitizer
   */
  void update_actionPerformed(ActionEvent e) {
    // check with the user and if OK then update the list of parameters from
    // the available digitizer parameters
    if (!GUI.getYesNo(Language.translate("This will load and make available all digitizer run time parameters"),
        Language.translate("Are you sure you want to do this?"))) {
      return;
    }

    // first update the parameters
    if (!select_actionPerformed(e)) {
      return;
    }

    // refresh local parameters list (keeping any existing ones)
    _wParameters = lookUpNSOHFields(_wParameters);
    // Existing entries keep their settings; only newly found keys are appended.
    updateParameterDisplays();
  }

  /**
   * close_actionPerformed : event handler (OK)
   */
  void close_actionPerformed(ActionEvent e) {
    // first update the parameters
    if (!select_actionPerformed(e)) {
      return;
    }

    // load global copy of the parameters list
    owner.setParameters(_wParameters);

    // save the parameters and write out the configuration
    int count = owner.parameters() == null ? 0 : owner.parameters().size();
    // Deferred writing covers the whole batch of values and is switched off again on both the
    // failure and success paths.
    OASISGUI.cfg().setDeferredWrite(true);
    // Keys and value formats must match those read in the OASISGUI constructor.
    OASISGUI.cfg().setValue("DigParamCount", "" + count);
    for (int i = 0; i < count; i++) {
      OASISDigitizerParameters digParam =
          (OASISDigitizerParameters) owner.parameters().get(i);
      OASISGUI.cfg().setValue("ParamKey" + i, digParam.getKeyname());
      OASISGUI.cfg().setValue("ParamTitle" + i, digParam.getTitle());
      OASISGUI.cfg().setValue("ParamEnable" + i, "" + digParam.getEnable());
      OASISGUI.cfg().setValue("ParamToolTip" + i, digParam.getTooltip());
      OASISGUI.cfg().setValue("ParamType" + i, "" + digParam.getType());
      OASISGUI.cfg().setValue("ParamHighLimit" + i, "" + digParam.getHighLimit());
      OASISGUI.cfg().setValue("ParamLowLimit" + i, "" + digParam.getLowLimit());
      OASISGUI.cfg().setValue("ParamAlerts" + i, "" + digParam.getAlerts());
    }
    try {
      OASISGUI.cfg().write();
    }
    catch(IOException ioE) {
      GUI.error("Failed to write updated parameters");
      OASISGUI.cfg().setDeferredWrite(false);
      return;
    }

    // Reached only after a successful write. On failure the dialog stays open and the display
    // keeps its old columns.
    OASISGUI.cfg().setDeferredWrite(false);

    // update secondary organization
    owner.updateDisplayOrganization();
    owner.systemLog("Digitizer parameter configuration updated");

    _parent.pack();
    _parent.setExtendedState(Frame.MAXIMIZED_BOTH);

    // leave
    dispose();
  }

  /**
   * cancel_actionPerformed : event handler (Cancel)
   */
  void cancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  /**
   * processWindowEvent : catch window close event
   */
  protected void processWindowEvent(WindowEvent e) {
    // The superclass handles the event first, so listeners still see it before the dialog is
    // disposed.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
  }

  class OASISDigitizerConfigDlg_select_actionAdapter implements java.awt.event.ActionListener {
     OASISDigitizerConfigDlg adaptee;

     OASISDigitizerConfigDlg_select_actionAdapter(OASISDigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
     }

     public void actionPerformed(ActionEvent e) {
        adaptee.select_actionPerformed(e);
     }
  }

  class OASISDigitizerConfigDlg_type_actionAdapter implements java.awt.event.ActionListener {
     OASISDigitizerConfigDlg adaptee;

     OASISDigitizerConfigDlg_type_actionAdapter(OASISDigitizerConfigDlg adaptee) {
        this.adaptee = adaptee;
     }

     public void actionPerformed(ActionEvent e) {
        adaptee.type_actionPerformed(e);
     }
  }

  class OASISDigitizerConfigDlg_close_actionAdapter implements java.awt.event.ActionListener {
    OASISDigitizerConfigDlg adaptee;

    OASISDigitizerConfigDlg_close_actionAdapter(OASISDigitizerConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }

  class OASISDigitizerConfigDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
    OASISDigitizerConfigDlg adaptee;

    OASISDigitizerConfigDlg_cancel_actionAdapter(OASISDigitizerConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancel_actionPerformed(e);
    }
  }

  class OASISDigitizerConfigDlg_update_actionAdapter implements java.awt.event.ActionListener {
    OASISDigitizerConfigDlg adaptee;

    OASISDigitizerConfigDlg_update_actionAdapter(OASISDigitizerConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.update_actionPerformed(e);
    }
  }

  class OASISDigitizerConfigDlg_delete_actionAdapter implements java.awt.event.ActionListener {
    OASISDigitizerConfigDlg adaptee;

    OASISDigitizerConfigDlg_delete_actionAdapter(OASISDigitizerConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.delete_actionPerformed(e);
    }
  }

  class OASISDigitizerConfigDlg_up_actionAdapter implements java.awt.event.ActionListener {
    OASISDigitizerConfigDlg adaptee;

    OASISDigitizerConfigDlg_up_actionAdapter(OASISDigitizerConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.up_actionPerformed(e);
    }
  }

  class OASISDigitizerConfigDlg_down_actionAdapter implements java.awt.event.ActionListener {
    OASISDigitizerConfigDlg adaptee;

    OASISDigitizerConfigDlg_down_actionAdapter(OASISDigitizerConfigDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.down_actionPerformed(e);
    }
  }

  /**
   * Ported from PGAGUI.lookUpNSOHFields, with the source names OASISGUI uses.
   */
  Vector lookUpNSOHFields(Vector currentParams) {
    Vector collection = null;

    // obtain digitizers state-of-health parameters
    Parameters runParams = RuntimeParams.getParams();
    if (currentParams != null) {
      // include entries from current list
      collection = new Vector();
      for (int i = 0; i < currentParams.size(); i++) {
        collection.add(currentParams.get(i));
      }
    }

    // look for local SOH entries of the first source (rb1, with dig1
    // after it when republished)
    Enumeration keys = runParams.getTags();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      // Read again on each key, but it cannot change within one call.
      boolean bRepub = runParams.getBoolean("Republish", false);
      String prefix = "rb1.Local";
      // With Republish set the keys carry the digitizer after the source, so the prefix grows to match.
      if (bRepub) {
        prefix = "rb1.dig1.Local";
      }

      // match the local SOH prefix
      if (key.startsWith(prefix)) {
        if (collection == null) {
          collection = new Vector();
        }

        // look for a duplicate
        String newKey = key.substring(prefix.length());
        boolean bFound = false;
        for (int i = 0; i < collection.size(); i++) {
          OASISDigitizerParameters item = (OASISDigitizerParameters) collection.get(i);
          if (newKey.equals(item.getKeyname())) {
            bFound = true;
            break;
          }
        }

        // OK we can add it
        if (!bFound) {
          // New entries start disabled and of type TEXT, as the OASISDigitizerParameters constructor
          // sets.
          collection.add(new OASISDigitizerParameters(newKey));
        }
      }
    }

    return collection;
  }
}
