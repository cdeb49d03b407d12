/*
 * Dialog that maps a channel name to its four parts (data kind, group, component, channel) and
 * back, using the owner's lookupName in both directions. Decode searches every part combination
 * for the typed name, while Encode builds the name from the chosen parts. Both then show the
 * owner's raw id for those parts. The combo indexes carry the part values: kind and group
 * directly, component and channel shifted by one.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.tools.Language;

/**
 * Decodes a channel name (e.g. "N34") into its parts and encodes the parts into a name, through
 * SOHGUI.lookupName, and shows the raw channel id that SOHGUI.lookupRaw gives for it.
 */
public class DecodeDlg extends JDialog {
  /**
   * A kind's index in this array is the rms argument passed to lookupName.
   */
  private static final String[] KINDS = { "Source", "Structure" };
  /**
   * The selected index is passed as the group number.
   */
  private static final String[] GROUPS = { "0", "1", "2" };
  private final SOHGUI _owner;
  private JTextField _name = new JTextField(6);
  private JComboBox _rms = new JComboBox(KINDS);
  private JComboBox _group = new JComboBox(GROUPS);
  /**
   * Filled with -1..34 in the constructor, so index = value + 1.
   */
  private JComboBox _comp = new JComboBox();
  private JComboBox _ch = new JComboBox();
  private JLabel _raw = new JLabel(" ");

  public DecodeDlg(SOHGUI owner) {
    super(owner, Language.translate("Decode/Encode Channel Names"));
    _owner = owner;
    // toFunnyHex covers -1..34
    for (int i = -1; i <= 34; i++) {
      _comp.addItem("" + i);
      _ch.addItem("" + i);
    }
    // Index 1 stands for value 0.
    _comp.setSelectedIndex(1);
    _ch.setSelectedIndex(1);
    JButton decode = new JButton(Language.translate("Decode"));
    JButton encode = new JButton(Language.translate("Encode"));
    decode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        decode();
      }
    });
    encode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        encode();
      }
    });
    JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
    fields.add(new JLabel(Language.translate("Channel name")));
    fields.add(_name);
    fields.add(new JLabel(Language.translate("Data")));
    fields.add(_rms);
    fields.add(new JLabel(Language.translate("Group")));
    fields.add(_group);
    fields.add(new JLabel(Language.translate("Component")));
    fields.add(_comp);
    fields.add(new JLabel(Language.translate("Channel")));
    fields.add(_ch);
    fields.add(new JLabel(Language.translate("Raw channel")));
    fields.add(_raw);
    JPanel buttons = new JPanel();
    buttons.add(decode);
    buttons.add(encode);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(owner);
  }

  /** Finds the parts whose encoded name is the one typed, ignoring case. */
  void decode() {
    // Tries up to 2 * 3 * 36 * 36 = 7776 combinations; the first match in the order kind, group,
    // component, channel wins.
    String name = _name.getText().trim();
    for (int rms = 0; rms < KINDS.length; rms++) {
      for (int group = 0; group < GROUPS.length; group++) {
        for (int comp = -1; comp <= 34; comp++) {
          for (int ch = -1; ch <= 34; ch++) {
            if (_owner.lookupName(rms, group, comp, ch).equalsIgnoreCase(name)) {
              _rms.setSelectedIndex(rms);
              _group.setSelectedIndex(group);
              _comp.setSelectedIndex(comp + 1);
              _ch.setSelectedIndex(ch + 1);
              showRaw(rms, group, comp, ch);
              return;
            }
          }
        }
      }
    }
    // On no match the combos keep their previous selections.
    _raw.setText(Language.translate("Unknown name"));
  }

  void encode() {
    int rms = _rms.getSelectedIndex(), group = _group.getSelectedIndex();
    // Undoes the index shift, e.g. index 0 gives -1.
    int comp = _comp.getSelectedIndex() - 1, ch = _ch.getSelectedIndex() - 1;
    _name.setText(_owner.lookupName(rms, group, comp, ch));
    showRaw(rms, group, comp, ch);
  }

  private void showRaw(int rms, int group, int comp, int ch) {
    // Source ids come from the runtime parameters; a position past their end has none.
    try {
      _raw.setText(_owner.lookupRaw(rms, group, comp, ch));
    } catch (RuntimeException e) {
      _raw.setText("NA");
    }
  }
}
