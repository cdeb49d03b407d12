/*
 * Shows a non-modal terminal window over a DataConnection, with buttons to log the session to a
 * file and to choose and send a firmware file. A caller may set a default log directory, then
 * calls beginSession to show the dialog and start the KMITermPanel session; endSession or closing
 * the window ends that session and disposes the dialog. Sending runs in a FirmwareIOWorker thread
 * that pauses the terminal session, pushes the chosen file with XModem over the same connection,
 * and then resumes it. StatusHandler routes status strings from the panel and the transfer to the
 * status bar, and _sendingFirmware blocks a second transfer while one runs.
 */
package kmi.altusfileassistant;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.terminal.KMITermPanel;
import kmi.tools.DataConnection;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;
import kmi.tools.XModem;

/**
 * Terminal dialog with session logging and firmware upload.
 */
public class AltusTerminalDialog extends JDialog
{
  /**
   * Set by beginSession and handed to XModem by FirmwareIOWorker; null until beginSession runs.
   */
  private DataConnection _dataCon = null;
  private JPanel _topPanel = new JPanel();
  private JButton loggingButton = new JButton();
  private JButton selectFWButton = new JButton();
  private JButton sendFWButton = new JButton();
  private JLabel statusBar = new JLabel();
  private KMITermPanel _terminalPanel;
  private String _defaultLogDir = null;
  /**
   * Null until a file is approved in the firmware chooser; Send Firmware refuses to start while it
   * is null.
   */
  private String _firmwareFilename = null;
  /**
   * Non-null exactly while logging is on; the logging button toggles on this value.
   */
  private String _logFilename = null;
  private String _title = null;
  /**
   * Set on the event thread before the worker starts and cleared in the worker's finally block;
   * while true, Send Firmware presses return at once.
   */
  private boolean _sendingFirmware = false;
  private JDialog _this = null;

  public AltusTerminalDialog(Frame frame, String title)
  {
    // The false argument makes the dialog non-modal, so setVisible in beginSession returns at once
    // and the terminal session starts right after it.
    super(frame, Language.translate("Terminal") + " - " + title, false);
    _this = this;
    _title = title;

    // StatusHandler is an inner class, so this instance writes the panel's status strings into
    // this dialog's status bar.
    _terminalPanel = new KMITermPanel(new StatusHandler(), null);

    try 
    {
      jbInit();
      // pack runs after jbInit so the size comes from the finished layout, including the
      // terminal's 620x460 preferred size.
      pack();

      // Center in screen or parent window.
      GUI.centerComponent(this, frame);
    }
    catch(Exception e) 
    {
      e.printStackTrace();
    }
  }

  public void setDefaultLogDir(String logDir)
  {
    _defaultLogDir = logDir;
  }

  public void beginSession(DataConnection dataCon)
  {
    _dataCon = dataCon;

    // Shown before the panel session begins.
    setVisible(true);
    
    _terminalPanel.beginSession(dataCon, true);
  }

  public void endSession()
  {
    _terminalPanel.endSession();

    dispose();
  }

  private ImageIcon loadImage(String name) 
  {
    ImageIcon image = null;
    // A bare name such as "logging.gif" resolves relative to this class's package; a missing image
    // returns null and the button keeps only its text.
    URL imageURL = getClass().getResource(name);
    if (imageURL != null) 
    {
      return new ImageIcon(imageURL);
    } 
    else 
    {
      System.err.println("Unable to open " + name);
      return null;
    }
  }

  private void jbInit() throws Exception
  {
    _terminalPanel.setPreferredSize(new Dimension(620, 460));
    
    loggingButton.setIcon(loadImage("logging.gif"));
    selectFWButton.setIcon(loadImage("selectfw.gif"));
    sendFWButton.setIcon(loadImage("sendfw.gif"));

    loggingButton.setText(Language.translate("Log Session"));
    loggingButton.setToolTipText(Language.translate("Log the current session to a file"));
    loggingButton.addActionListener(new AltusTerminalDialog_loggingButton_actionAdapter(this));
    selectFWButton.setText(Language.translate("Select Firmware"));
    selectFWButton.setToolTipText(Language.translate("Select the firmware to be sent to the unit"));
    selectFWButton.addActionListener(new AltusTerminalDialog_selectFWButton_actionAdapter(this));
    sendFWButton.setText(Language.translate("Send Firmware"));
    sendFWButton.setToolTipText(Language.translate("Send the selected firmware to the unit"));
    sendFWButton.addActionListener(new AltusTerminalDialog_sendFWButton_actionAdapter(this));
    addWindowListener(new AltusTerminalDialog_this_windowAdapter(this));
    
    // A single space rather than empty text keeps the label one text row high under pack;
    // StatusHandler also prefixes a space.
    statusBar.setText(" ");

    this.getContentPane().setLayout(new BorderLayout());
    
    // Top panel.
    _topPanel.add(loggingButton);
    _topPanel.add(selectFWButton);
    _topPanel.add(sendFWButton);

    this.getContentPane().add(_topPanel, BorderLayout.NORTH);
    
    this.getContentPane().add(_terminalPanel, BorderLayout.CENTER);

    this.getContentPane().add(statusBar, BorderLayout.SOUTH);
  }

  void this_windowClosing(WindowEvent e)
  {
    // Close everything and destroy.
    _terminalPanel.endSession();

    dispose();
  }

  void loggingButton_actionPerformed(ActionEvent e)
  {
    // A set filename means logging is on, so this press stops it by passing null to the panel;
    // otherwise a file is chosen and logging starts.
    if (_logFilename != null)
    {
      // Terminate the logging.
      _logFilename = null;
      _terminalPanel.setLogFile(null);
      loggingButton.setText(Language.translate("Log Session"));
    }
    else
    {
      // Invoke a file chooser.
      JFileChooser fc = new JFileChooser(File.separator);
      fc.setDialogTitle(Language.translate("Select log file"));
      fc.setMultiSelectionEnabled(false);
      fc.setFileHidingEnabled(true);
      fc.setDragEnabled(false); 
      
      // Use default path if specified and valid.
      if (_defaultLogDir != null)
      {
        File defaultDir = new File(_defaultLogDir);
        // If the directory cannot be created, the check on the next line leaves the chooser at the
        // filesystem root.
        if (!defaultDir.isDirectory()) defaultDir.mkdirs();
        if (defaultDir.isDirectory()) fc.setCurrentDirectory(defaultDir);
      }
      
      // Suggest a file name based on the dialog title.
      fc.setSelectedFile(new File("terminal-" + _title + "-log.txt"));
      
      if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
      {
        // Start logging to this file.
        _logFilename = fc.getSelectedFile().getPath();
        _terminalPanel.setLogFile(_logFilename);
        loggingButton.setText(Language.translate("Close Log"));
      }
    }

    _terminalPanel.requestFocus();
  }

  void selectFWButton_actionPerformed(ActionEvent e)
  {
    // Cleared before the chooser opens, so cancelling it drops any earlier choice.
    _firmwareFilename = null;
    
    // Invoke a file chooser.
    JFileChooser fc = new JFileChooser(File.separator);
    fc.setDialogTitle(Language.translate("Select firmware"));
    fc.setMultiSelectionEnabled(false);
    fc.setFileHidingEnabled(true);
    fc.setDragEnabled(false); 
    
    // Set the default path under "firmware".
    File firmwareDir = new File("firmware");
    // "firmware" is relative to the working directory and is used only if it exists.
    if (firmwareDir.isDirectory()) fc.setCurrentDirectory(firmwareDir);
    
    if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
    {
      _firmwareFilename = fc.getSelectedFile().getPath();
      
      UserMsg.info(Language.translate("Firmware selected") + ": " + _firmwareFilename);
    }
    
    _terminalPanel.requestFocus();

  }

  void sendFWButton_actionPerformed(ActionEvent e)
  {
    try
    {
      // Checks run in order: a running transfer ignores the press, a missing file shows an error,
      // a declined confirmation does nothing; finally restores terminal focus on every return.
      if (_sendingFirmware) return;
      
      if (_firmwareFilename == null)
      {
        GUI.error(this, Language.translate("Please select a firmware file first."));
        return;
      }

      if (!GUI.getYesNo(this, Language.translate("Start firmware transfer now?"), 
                        Language.translate("Confirm")))
        return;
       
      // The transfer runs in a background thread.
      _sendingFirmware = true;
      new FirmwareIOWorker(this).start();
    }
    finally
    {
      _terminalPanel.requestFocus();
    }
  }

  class StatusHandler implements StringCallback
  {
    public void handle(String data)
    {
      statusBar.setText(" " + Language.translate(data));
    }
  }  
  
  
  static class FirmwareIOWorker extends Thread
  {
    private final AltusTerminalDialog dialog;
    
    FirmwareIOWorker(AltusTerminalDialog dialog)
    {
      this.dialog = dialog;
    }
    
    public void run()
    {
      // Starts false so the finally block reports failure both when send returns false and when
      // any step throws.
      boolean success = false;
      
      // Sequence: pause the terminal session, wait one second, send by XModem with status shown in
      // the status bar, wait one second, resume the session.
      try
      {
        // Temporarily suspend the terminal session.
        dialog._terminalPanel.suspendSession();
        
        // Wait a little to stabilize things.
        Misc.sleep(1000);
        
        // Send firmware file using X-MODEM.
        XModem xmodem = new XModem(dialog._dataCon, dialog.new StatusHandler());
        success = xmodem.send(dialog._firmwareFilename);
        
        // Wait a little to let things finish gracefully.
        Misc.sleep(1000);
  
        // Resume terminal access.
        dialog._terminalPanel.resumeSession();
        
        if (success)
        {
          GUI.info(dialog._this, Language.translate("Firmware transfer completed."));
        }      
      }
      finally
      {
        if (!success)
        {
          GUI.error(Language.translate("Firmware transfer failed."));
        }
        // Cleared on every outcome so Send Firmware works again.
        dialog._sendingFirmware = false;
      }
    }
  }
}
