/*
 * A Swing dialog that edits three instant-messaging settings kept in IMConfig.ini: a name and two
 * IP ports. It also offers static accessors that other code can call without opening the dialog.
 * The values are cached in static fields, and the _updateNeeded flag marks that cache as stale so
 * that readParams reloads it from the file on the next access. The constructor forces a reload,
 * may override the name, and builds the form from the cached values. OK writes the form back to
 * the file, marks the cache stale and reports the outcome through the parent frame; Cancel only
 * closes the dialog.
 */
package kmi.nmsmapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.tools.ConfigFile;

/** Dialog box that allows to edit the IM Setup parameters. */
public class IMSetupDlg extends JDialog {
	Border titledBorder1;
	Border titledBorder2;
	Border myNameBorder;
	Border discoveryPortBorder;
	Border messagePortBorder;

	JPanel parametersPane = new JPanel();
	JPanel innerPane = new JPanel();
	JPanel myNamePane = new JPanel();
	JPanel discoveryPortPane = new JPanel();
	JPanel messagePortPane = new JPanel();
	JPanel mainPane = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel okCancelPane = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	GridLayout gridLayout1 = new GridLayout();
	GridLayout gridLayout2 = new GridLayout();
	GridLayout gridLayout3 = new GridLayout();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JTextField myName = new JTextField();
	JTextField discoveryPort = new JTextField();
	JTextField messagePort = new JTextField();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * These statics start with the same values that readParams passes as the second argument to
	 * each getter, so the accessors return them before any load succeeds.
	 */
	static String _myName = "The Shadow";
	static int _discoveryPort = 9010;
	static int _messagePort = 9011;
	static boolean _updateNeeded = true;
	/**
	 * The owning frame, which receives the status messages that okButton_actionPerformed writes.
	 */
	IMFrame _parent = null;

	/**
	* This is a constructor of the dialog. It sets up the size,
	* positions all visual element at the initial state.
	* @param parent The parent frame of the dialog.
	* @param someBuddy Name to use instead of the configured one, or null
	*/
	public IMSetupDlg(IMFrame parent, String someBuddy) {
		super(parent);
		_parent = parent;
		_updateNeeded = true;// Updates parameters from the Config file
		// The flag was just set, so this reload runs even if an earlier call had already filled
		// the cache, and the form shows what the file holds now.
		readParams();
		// This assigns the shared static, not just the text field, so myName() returns someBuddy
		// until the next reload.
		if (someBuddy != null)
			_myName = someBuddy;
		// If component setup throws, the trace is printed and pack still runs on whatever was
		// built.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
	}

	/**
	 * Component initialization.
	 * @throws Exception on each error
	 */
	private void jbInit() throws Exception {
		this.getContentPane().setBackground(SystemColor.control);
		this.setTitle("IM Setup");
		myNameBorder =
			BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.black),
				"My Name",
				TitledBorder.LEFT,
				TitledBorder.TOP,
				new Font("Dialog", 0, 12),
				Color.black);
		discoveryPortBorder =
			BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.black),
				"Discovery IP Port",
				TitledBorder.LEFT,
				TitledBorder.TOP,
				new Font("Dialog", 0, 12),
				Color.black);
		messagePortBorder =
			BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.black),
				"Message IP Port",
				TitledBorder.LEFT,
				TitledBorder.TOP,
				new Font("Dialog", 0, 12),
				Color.black);
		mainPane.setLayout(borderLayout2);
		innerPane.setMinimumSize(new Dimension(119, 91));
		innerPane.setLayout(borderLayout1);
		parametersPane.setLayout(gridLayout2);
		okCancelPane.setLayout(gridLayout1);
		// With two rows set, GridLayout stacks Cancel above OK in one column.
		gridLayout1.setColumns(1);
		gridLayout1.setRows(2);
		gridLayout1.setVgap(5);
		gridLayout2.setColumns(1);
		gridLayout2.setRows(3);
		gridLayout2.setVgap(1);
		gridLayout3.setColumns(2);
		gridLayout3.setRows(2);
		gridLayout3.setVgap(1);
		cancelButton.addActionListener(
			new IMSetupDlg_cancelButton_actionAdapter(this));
		cancelButton.setToolTipText("Exit and discard changes");
		cancelButton.setText("Cancel");
		okButton.addActionListener(
			new IMSetupDlg_okButton_actionAdapter(this));
		okButton.setText("OK");
		okButton.setToolTipText("Save the modified parameters");
		myNamePane.setLayout(flowLayout1);
		myNamePane.setBorder(myNameBorder);
		myName.setToolTipText("The name that will identify you");
		discoveryPortPane.setLayout(flowLayout1);
		discoveryPortPane.setBorder(discoveryPortBorder);
		discoveryPort.setToolTipText("IP port used for discovery");
		messagePortPane.setLayout(flowLayout1);
		messagePortPane.setBorder(messagePortBorder);
		messagePort.setToolTipText("IP port used for sending messages");
		// flowLayout1 is a single instance shared by all three parameter panes, so this alignment
		// applies to each of them even though it is set after they received it.
		flowLayout1.setAlignment(FlowLayout.LEFT);
		this.getContentPane().setLayout(borderLayout4);
		this.getContentPane().add(innerPane, BorderLayout.CENTER);
		innerPane.add(parametersPane, BorderLayout.NORTH);
		parametersPane.add(myNamePane, null);
		parametersPane.add(discoveryPortPane, null);
		parametersPane.add(messagePortPane, null);
		myNamePane.add(myName, null);
		discoveryPortPane.add(discoveryPort, null);
		messagePortPane.add(messagePort, null);
		innerPane.add(mainPane, BorderLayout.SOUTH);
		mainPane.add(okCancelPane, BorderLayout.EAST);
		okCancelPane.add(cancelButton, null);
		okCancelPane.add(okButton, null);
		// Init
		myName.setText(_myName);
		myName.setColumns(50);
		// Concatenating with an empty string turns the port into text, e.g. 9010 becomes "9010".
		discoveryPort.setText(_discoveryPort + "");
		discoveryPort.setColumns(50);
		messagePort.setText(_messagePort + "");
		messagePort.setColumns(50);
	}
	
	public static void readParams() {
		if (_updateNeeded) {
			// The flag is cleared before reading, so a read that fails is not retried on every
			// accessor call until something sets the flag again.
			_updateNeeded = false;
			ConfigFile config = new ConfigFile("IMConfig.ini");
			// A read failure is ignored and the getters below still run against the config object.
			try { config.read(); } catch (IOException ioe) {}
			_myName = config.getValue("MyName", "The Shadow");
			_discoveryPort = config.getInt("DiscoveryPort", 9010);
			_messagePort = config.getInt("MessagePort", 9011);
		}
	}
	
	/**
	 * Each accessor goes through readParams, so after OK sets the flag, the next call here picks
	 * up the saved file.
	 */
	public static String myName() {
		readParams();
		return _myName;
	}

	public static int discoveryPort() {
		readParams();
		return _discoveryPort;
	}

	public static int messagePort() {
		readParams();
		return _messagePort;
	}
	
	/**
	 * Reads the parameters, updates the environment and writes
	 * the parameters onto the HD back
	 * @param e the action event
	 */
	void okButton_actionPerformed(ActionEvent e) {
		// The file is loaded first, so the write starts from its current content rather than from
		// these three keys alone.
		ConfigFile config = new ConfigFile("IMConfig.ini");
		try { config.read(); } catch (IOException ioe) {}
		try {
			config.setValue("MyName", myName.getText());
			// Port text is stored exactly as typed; it is turned back into a number only by getInt
			// on the next reload.
			config.setValue("DiscoveryPort", discoveryPort.getText());
			config.setValue("MessagePort", messagePort.getText());
			config.write();
			// This is reached only after a successful write; on failure the cached values stay as
			// they were.
			_updateNeeded = true;
			_parent.addToGUIFromMe("Configuration updated");
		} catch (IOException ioe) {
			_parent.addToGUIFromMe("Configuration could not be saved");
		}
		// The dialog closes whether or not the save succeeded.
		this.dispose();
	}

	/**
	 * Cancels the dialog and do nothing else
	 * @param e the action event
	 */
	void cancelButton_actionPerformed(ActionEvent e) {
		this.dispose();
	}

	/**
	 * This adapter, like the OK one below, forwards the button event to the dialog's
	 * package-private handler.
	 */
	class IMSetupDlg_cancelButton_actionAdapter implements ActionListener {
		IMSetupDlg adaptee;
		IMSetupDlg_cancelButton_actionAdapter(IMSetupDlg adaptee) {
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e) {
			adaptee.cancelButton_actionPerformed(e);
		}
	}

	class IMSetupDlg_okButton_actionAdapter implements ActionListener {
		IMSetupDlg adaptee;
		IMSetupDlg_okButton_actionAdapter(IMSetupDlg adaptee) {
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e) {
			adaptee.okButton_actionPerformed(e);
		}
	}
}
