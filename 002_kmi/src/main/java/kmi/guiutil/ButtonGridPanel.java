/*
 * Lays out up to a fixed number of named buttons in a grid and reports clicks by button name.
 * addButton gives each button its name as action command, adds it to the panel and stores it in a
 * name-keyed table. The text and color setters look the button up in that table and ignore names
 * that aren't there. One shared listener passes the clicked name to the callback, so clicks before
 * setClickCallback are dropped.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JPanel;

import kmi.tools.StringCallback;

public class ButtonGridPanel extends JPanel {

  private int _nButtons = 0;
  private int _maxButtons = 0;
  private GridLayout _layout = null;
  private Hashtable _butonList = new Hashtable();
  private StringCallback _callback = null;
  private ActionListener _clickListener = new ClickListener();

  public ButtonGridPanel(int maxButtons) {
    _maxButtons = maxButtons;
    // Columns are the square root rounded down, and 0 rows lets GridLayout add rows as needed:
    // maxButtons 10 gives 3 columns and, when full, 4 rows.
    int sqrt = (int) Math.sqrt(_maxButtons);
    _layout = new GridLayout(0, sqrt, 0, 0);
    setLayout(_layout);
  }


  public void addButton(String name) {
    // Calls past the limit are ignored. A repeated name still adds a second button and counts
    // toward the limit, but the table then maps the name only to the newest button.
    if (_nButtons < _maxButtons) {
      JButton b = new JButton(name);
      b.setActionCommand(name);
      b.addActionListener(_clickListener);
      _butonList.put(name, b);
      add(b);
      _nButtons++;
    }
  }


  public JButton getButton(String name) {
    return (JButton) _butonList.get(name);
  }


  public void setButtonText(String name, String text) {
    JButton b = getButton(name);
    if (b != null) {
      b.setText(text);
    }
  }


  public void setButtonBGColor(String name, Color c) {
    JButton b = getButton(name);
    if (b != null) {
      b.setBackground(c);
    }
  }


  public void setButtonFGColor(String name, Color c) {
    JButton b = getButton(name);
    if (b != null) {
      b.setForeground(c);
    }
  }


  // set callback for click event
  public void setClickCallback(StringCallback callback) {
    _callback = callback;
  }


  class ClickListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (_callback != null) {
        _callback.handle(e.getActionCommand());
      }
    }
  }

}
