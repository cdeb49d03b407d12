/*
 * Dialog that copies .zip archives whose GMT time lies in a chosen range into a destination
 * folder. The start and end buttons show the current range and open a modal DateTimeDlg to change
 * it. Extract walks one day folder per GMT day from the day of the start up to the end, parses
 * each file name's leading timestamp, and copies the ones inside [start, end). The result goes to
 * the owner's system log, and an error dialog appears when nothing was copied.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.FileUtil;
import kmi.tools.Language;

/**
 * Copies the RMS archives of a time range out of the recorder's data directory, on SOHGUI's
 * extract pattern: events or continuous data, start and end through DateTimeDlg, archives picked
 * by the time in their names (yyyyMMddHHmmss...zip) under
 * &lt;VIMOutputDir&gt;/EVT_1|CONT_1/Data/Dyymmdd/RMS/Source/.
 */
public class OASISDataExtractDlg extends JDialog {
  private final OASISGUI _owner;
  /**
   * Index 0 selects the EVT_1 tree and index 1 CONT_1.
   */
  private JComboBox _type = new JComboBox(new String[] { "events", "continuous" });
  private JButton _start = new JButton();
  private JButton _end = new JButton();
  private JTextField _dest = new JTextField(System.getProperty("user.home"), 25);
  /**
   * Epoch milliseconds; the buttons show them in GMT.
   */
  private long _startTime;
  private long _endTime;
  private SimpleDateFormat _shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  public OASISDataExtractDlg(OASISGUI owner) {
    super(owner, Language.translate("Data Extract"));
    _owner = owner;
    _shown.setTimeZone(TimeZone.getTimeZone("GMT"));
    _endTime = System.currentTimeMillis();
    // The range defaults to the last hour.
    _startTime = _endTime - 3600000L;
    _start.setText(_shown.format(new Date(_startTime)));
    _end.setText(_shown.format(new Date(_endTime)));
    _start.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _startTime = pick("Extract Start Time", _startTime, _start);
      }
    });
    _end.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _endTime = pick("Extract End Time", _endTime, _end);
      }
    });
    JButton extract = new JButton(Language.translate("Extract"));
    JButton close = new JButton(Language.translate("Close"));
    extract.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        extract();
      }
    });
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
    fields.add(new JLabel(Language.translate("Data")));
    fields.add(_type);
    fields.add(new JLabel(Language.translate("Start (GMT)")));
    fields.add(_start);
    fields.add(new JLabel(Language.translate("End (GMT)")));
    fields.add(_end);
    fields.add(new JLabel(Language.translate("Copy to directory")));
    fields.add(_dest);
    JPanel buttons = new JPanel();
    buttons.add(extract);
    buttons.add(close);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * Modal, so setVisible returns only after the dialog closes; the button text changes only when a
   * new time is taken.
   */
  private long pick(String title, long time, JButton shown) {
    DateTimeDlg dlg = new DateTimeDlg(_owner, title, time, false);
    dlg.setModal(true);
    dlg.setVisible(true);
    // A time at or before the epoch is treated the same as a cancel.
    if (dlg.getTime() <= 0) return time;   // cancel
    shown.setText(_shown.format(new Date(dlg.getTime())));
    return dlg.getTime();
  }

  /** Copies every archive whose time lies in [start, end); returns how many. */
  int extract() {
    // Equal times pass this check but copy nothing, since the range is half-open.
    if (_startTime > _endTime) {
      GUI.error("Extract start time must be before extract end time!");
      return 0;
    }
    String base = RuntimeParams.getParams().getValue("VIMOutputDir");
    if (base == null) {
      GUI.error("Problem with the base data directory!");
      return 0;
    }
    base = FileUtil.fixPath(base) + File.separator
        + (_type.getSelectedIndex() == 0 ? "EVT_1" : "CONT_1") + File.separator + "Data" + File.separator;
    // Day folders are named 'D' plus two-digit year, month and day, in GMT.
    SimpleDateFormat day = new SimpleDateFormat("'D'yyMMdd");
    SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss");
    day.setTimeZone(TimeZone.getTimeZone("GMT"));
    name.setTimeZone(TimeZone.getTimeZone("GMT"));
    long oneday = 24 * 60 * 60 * 1000L;
    int copied = 0;
    // Starts at GMT midnight of the start day, so a range of 23:00 to 01:00 the next day visits
    // two folders.
    for (long one = (_startTime / oneday) * oneday; one < _endTime; one += oneday) {
      File dir = new File(base + day.format(new Date(one)) + File.separator + "RMS" + File.separator + "Source");
      // A missing day folder gives null and is skipped.
      File[] files = dir.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
        String fname = files[i].getName();
        // With a ParsePosition, parse reads only the leading timestamp, ignores the rest of the
        // name and returns null instead of throwing.
        Date t = name.parse(fname, new ParsePosition(0));
        if (!fname.endsWith(".zip") || t == null) continue;
        if (t.getTime() >= _startTime && t.getTime() < _endTime) {
          try {
            FileUtil.copy(files[i].getPath(), _dest.getText() + File.separator + fname);
            copied++;
          } catch (IOException e) {
            GUI.error("Can't copy " + fname + ": " + e.getMessage());
          }
        }
      }
    }
    // Logged even when the count is 0.
    _owner.systemLog("Data extract: " + copied + " files copied to " + _dest.getText());
    if (copied == 0) GUI.error("No RMS files found in the specified time period!");
    return copied;
  }
}
