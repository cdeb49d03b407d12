package kmi.filtergen;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
 * Band-pass filter generation: from two corner frequencies and a sample rate it designs a
 * second-order band-pass IIR filter and saves it as a filter file (a gain line, then "den num" per
 * coefficient, as the batch checkers read it) into a folder. The folder starts at the given path
 * and is kept in the config under the given key.
 */
public class FilterScreen extends JDialog
{
  private final ConfigFile _cfg;
  private final String     _key;
  private final JTextField _low    = new JTextField("0.5", 8);
  private final JTextField _high   = new JTextField("4.0", 8);
  private final JTextField _sps    = new JTextField("200", 8);
  private final JTextField _folder = new JTextField(24);
  private final JTextField _name   = new JTextField("bandpass.txt", 24);

  public FilterScreen(String path, ConfigFile cfg, String key)
  {
    super((Frame) null, "Band-pass filter generation", false);
    _cfg = cfg;
    _key = key;
    _folder.setText(path);

    JPanel fields = new JPanel(new GridLayout(5, 2, 4, 4));
    fields.add(new JLabel("Low corner (Hz)"));
    fields.add(_low);
    fields.add(new JLabel("High corner (Hz)"));
    fields.add(_high);
    fields.add(new JLabel("Samples per second"));
    fields.add(_sps);
    fields.add(new JLabel("Folder"));
    fields.add(_folder);
    fields.add(new JLabel("File name"));
    fields.add(_name);

    JButton save = new JButton("Save");
    save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        save();
      }
    });
    JButton close = new JButton("Close");
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(save);
    buttons.add(close);

    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  void save()
  {
    double low = Misc.atod(_low.getText());
    double high = Misc.atod(_high.getText());
    double sps = Misc.atod(_sps.getText());
    if (low <= 0.0 || high <= low || high >= sps / 2.0)
    {
      GUI.error(this, "The corners must satisfy 0 < low < high < samples per second / 2");
      return;
    }
    double[][] nd = design(low, high, sps);
    File file = new File(_folder.getText(), _name.getText());
    try
    {
      PrintWriter out = new PrintWriter(new FileWriter(file));
      out.println("; band-pass " + low + " to " + high + " Hz at " + sps + " samples/s");
      out.println("1.0");
      for (int k = 0; k < 3; k++)
      {
        out.println(nd[1][k] + " " + nd[0][k]);
      }
      out.close();
    }
    catch (IOException e)
    {
      GUI.error(this, "Can't write " + file + ": " + e.getMessage());
      return;
    }
    _cfg.setValue(_key, _folder.getText());
    GUI.info(this, "Saved " + file);
  }

  /**
   * A second-order band-pass with 0 dB at the geometric centre of the corners, by the bilinear
   * transform: {numerator, denominator}, denominator[0] = 1.
   */
  static double[][] design(double low, double high, double sps)
  {
    double w0 = 2.0 * Math.PI * Math.sqrt(low * high) / sps;
    double octaves = Math.log(high / low) / Math.log(2.0);
    double alpha = Math.sin(w0) * Math.sinh(Math.log(2.0) / 2.0 * octaves * w0 / Math.sin(w0));
    double a0 = 1.0 + alpha;
    return new double[][] {
      { alpha / a0, 0.0, -alpha / a0 },
      { 1.0, -2.0 * Math.cos(w0) / a0, (1.0 - alpha) / a0 }
    };
  }
}
