package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

/**
 * Main window of the compass tool. The serial port and baud rate are set in CompassAdvDlg and kept
 * in compass.ini in the user's home directory; CompassParamsDlg shows the compass parameters. An
 * updater thread owns the serial link and runs in one of the modes named in CompassParamsDlg. The
 * compass's command set is not known here: in the display and terminal modes the updater shows
 * what the compass sends, and a parameter read or write ends at once without PARAMS_DONE_MODE, so
 * the dialog reports that the parameters could not be read.
 */
public class CompassFrame extends JFrame {
	/** Baud rates selected by _baudIndex (the list CompassAdvDlg offers). */
	static final int[] BAUD_RATES = {300, 600, 1200, 2400, 4800, 9600};

	String _commPort = "COM1";
	int _baudIndex = 5;
	Updater _updater = null;

	/** Progress of a parameter read, one of CompassParamsDlg's PARAMS_HAVE_* values. */
	int _paramDispUpdate = CompassParamsDlg.PARAMS_HAVE_NOTHING;
	int _paramsBaud = 0;
	int _paramsMsgRate = 0;
	String _paramsHdgType = "";
	double _paramsVariation = 0.0;
	double _paramsOffset = 0.0;
	int _paramsDampingType = 0;
	int _paramsDampingRate = 0;
	String _paramsUnitSN = "";
	String _paramsSwVer = "";
	String _paramsHwVer = "";
	String _paramsUnitType = "";
	String _paramsCalDate = "";

	boolean _sysExitEnabled = false;
	String _cfgName = System.getProperty("user.home") + File.separatorChar + "compass.ini";

	JTextArea textArea = new JTextArea();
	JLabel statusBar = new JLabel();
	JButton setupButton = new JButton();
	JButton paramsButton = new JButton();
	JButton displayButton = new JButton();
	JButton aboutButton = new JButton();

	public CompassFrame() {
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		readConfig();
		restartUpdater(CompassParamsDlg.ROSE_MODE1);
	}

	private void jbInit() throws Exception {
		GUI.setGUIObject(this);
		setTitle("Compass");
		setupButton.setText("Setup");
		setupButton.setToolTipText("Serial port and baud rate");
		setupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { setupButton_actionPerformed(e); }
		});
		paramsButton.setText("Parameters");
		paramsButton.setToolTipText("Read and write the compass parameters");
		paramsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { paramsButton_actionPerformed(e); }
		});
		displayButton.setText("Display");
		displayButton.setToolTipText("Show what the compass sends");
		displayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { restartUpdater(CompassParamsDlg.ROSE_MODE1); }
		});
		aboutButton.setText("About");
		aboutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { GUI.info("Compass\nSerial compass tool"); }
		});
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolBar.add(setupButton);
		toolBar.add(paramsButton);
		toolBar.add(displayButton);
		toolBar.add(aboutButton);
		textArea.setEditable(false);
		statusBar.setForeground(Color.red);
		statusBar.setText("Ready");
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
	}

	/** With true, closing the window ends the program (the stand-alone start sets it). */
	public void setSysExitEnabled(boolean enabled) {
		_sysExitEnabled = enabled;
	}

	void setupButton_actionPerformed(ActionEvent e) {
		CompassAdvDlg dlg = new CompassAdvDlg(this, this);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	void paramsButton_actionPerformed(ActionEvent e) {
		// The dialog animates its fields only while the updater is in read mode.
		restartUpdater(CompassParamsDlg.PARAMS_READ_MODE);
		CompassParamsDlg dlg = new CompassParamsDlg(this, this);
		dlg.setModal(true);
		dlg.setVisible(true);
		restartUpdater(CompassParamsDlg.ROSE_MODE1);
	}

	void statusMsg(String msg) {
		statusBar.setText(msg);
	}

	void readConfig() {
		ConfigFile cf = new ConfigFile(_cfgName);
		// A missing file leaves the defaults.
		try { cf.read(); } catch (IOException e) { }
		_commPort = cf.getValue("CommPort", _commPort);
		_baudIndex = cf.getInt("BaudIndex", _baudIndex);
		if (_baudIndex < 0 || _baudIndex >= BAUD_RATES.length) _baudIndex = 5;
	}

	public void saveConfig() {
		ConfigFile cf = new ConfigFile(_cfgName);
		try {
			cf.read();
		} catch (IOException e) { }
		try {
			cf.setValue("CommPort", _commPort);
			cf.setValue("BaudIndex", "" + _baudIndex);
			cf.write();
		} catch (IOException e) {
			statusMsg("Could not save " + _cfgName);
		}
	}

	/** Stops the updater, which closes the serial link. */
	public void closeConnection() {
		Updater u = _updater;
		_updater = null;
		if (u != null) {
			u.quit();
			try {
				u.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Starts a new updater on the current port in the given mode. */
	public void restartUpdater(int mode) {
		closeConnection();
		_updater = new Updater(mode);
		_updater.start();
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			closeConnection();
			dispose();
			if (_sysExitEnabled) System.exit(0);
		}
	}

	/**
	 * Owns the serial link for one mode. Display and terminal modes append what the compass sends
	 * to the text area; every other mode ends in IDLE_MODE, since the commands for it are unknown.
	 */
	class Updater extends Thread {
		volatile int _mode;
		volatile boolean _quit = false;

		Updater(int mode) {
			_mode = mode;
		}

		public int getMode() {
			return _mode;
		}

		void quit() {
			_quit = true;
			interrupt();
		}

		public void run() {
			if (_mode != CompassParamsDlg.ROSE_MODE1 && _mode != CompassParamsDlg.ROSE_MODE2
					&& _mode != CompassParamsDlg.TERM_MODE) {
				statusMsg("The compass commands for this function are not known");
				_mode = CompassParamsDlg.IDLE_MODE;
				return;
			}
			SimpleSerialPort port = null;
			try {
				port = new SimpleSerialPort(_commPort, BAUD_RATES[_baudIndex], "8N1N");
				port.connect();
				statusMsg("Connected to " + _commPort + " at " + BAUD_RATES[_baudIndex] + " baud");
				InputStream in = port.getInputStream();
				while (!_quit) {
					if (in.available() > 0) {
						byte[] buf = new byte[in.available()];
						int n = in.read(buf);
						if (n > 0) textArea.append(new String(buf, 0, n));
					} else {
						Misc.sleep(100);
					}
				}
			} catch (Exception e) {
				statusMsg("Serial port: " + e.getMessage());
			}
			try {
				if (port != null) port.disconnect();
			} catch (Exception e) { }
			_mode = CompassParamsDlg.IDLE_MODE;
		}
	}
}
