/*
 * Dialog that edits one time as text and turns it into epoch milliseconds. The same
 * SimpleDateFormat formats the initial value and parses the reply, so what is shown always parses
 * back. OK stores the parsed time and closes, Cancel stores -1, and getTime reads the result after
 * the dialog has closed; the caller makes it modal.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.Language;

/**
 * Asks for a date and time, shown as "yyyy/MM/dd HH:mm:ss" in GMT (or local time when asked).
 * getTime gives the chosen time in ms, or -1 when cancelled.
 */
public class DateTimeDlg extends JDialog {
  private JTextField _field = new JTextField(19);
  /**
   * Parsing is lenient by default, so out-of-range fields roll over; month 13 becomes January of
   * the next year.
   */
  private SimpleDateFormat _format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  /**
   * Stays -1 until OK parses the text.
   */
  private long _time = -1L;

  public DateTimeDlg(Frame owner, String title, long initialMs, boolean local) {
    super(owner, title);
    if (!local) _format.setTimeZone(TimeZone.getTimeZone("GMT"));
    _field.setText(_format.format(new Date(initialMs)));
    _field.setToolTipText(local ? Language.translate("Local time") : Language.translate("GMT"));
    JButton ok = new JButton(Language.translate("OK"));
    JButton cancel = new JButton(Language.translate("Cancel"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // On a parse error _time keeps its value and the dialog stays open for another try.
          _time = _format.parse(_field.getText().trim()).getTime();
          dispose();
        } catch (ParseException ex) {
          GUI.error(Language.translate("Enter the time as yyyy/mm/dd hh:mm:ss"));
        }
      }
    });
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A Cancel after an earlier failed OK still gives -1.
        _time = -1L;
        dispose();
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().add(_field, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(owner);
  }

  public long getTime() {
    return _time;
  }
}
