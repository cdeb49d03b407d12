/*
 * Builds a modal dialog that shows the record's hardware id, prefills the name and serial from the
 * record, and on OK writes the trimmed entries back into that same RegData object, so the caller
 * reads isCancelled() and the record once construction returns.
 */
package kmi.registration;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;

/**
 * Modal registration entry: asks who the program is registered to, the registration number and
 * the unlock code, and puts them in the record. The constructor blocks until OK or Cancel.
 */
public class RegDialog extends JDialog implements ActionListener {
	private RegData _rd;
	/**
	 * Starts true, so closing the window without pressing OK also counts as cancelled.
	 */
	private boolean _cancelled = true;
	private JTextField _toField = new JTextField(24);
	private JTextField _serialField = new JTextField(24);
	private JTextField _codeField = new JTextField(24);

	public RegDialog(RegData rd) {
		super(GUI.getParentFrame(null), "Register " + rd.getProgramName() + " " + rd.getModuleName(), true);
		_rd = rd;
		_toField.setText(rd._registeredTo);
		_serialField.setText(rd._serial);
		JPanel fields = new JPanel(new GridLayout(4, 2, 5, 5));
		fields.add(new JLabel("Hardware Id:"));
		fields.add(new JLabel(rd.getHWIdString()));
		fields.add(new JLabel("Registered To:"));
		fields.add(_toField);
		fields.add(new JLabel("Registration #:"));
		fields.add(_serialField);
		fields.add(new JLabel("Unlock Code:"));
		fields.add(_codeField);
		JPanel buttons = new JPanel();
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(this);
		cancel.addActionListener(this);
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// This must come last, because on a modal dialog this call blocks until the dialog closes.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		// A button's action command defaults to its label, so Cancel leaves the record untouched.
		if ("OK".equals(e.getActionCommand())) {
			_rd._registeredTo = _toField.getText().trim();
			_rd._serial = _serialField.getText().trim();
			// An empty field stores "" rather than null, so RegData.storeTo still writes the
			// module key.
			_rd._unlockCode = _codeField.getText().trim();
			_cancelled = false;
		}
		dispose();
	}

	public boolean isCancelled() {
		return _cancelled;
	}
}
