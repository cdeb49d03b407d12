/*
 * Shows a compass's parameters in a dialog and lets the user edit and write back the selectable
 * ones, working against state kept on the owning CompassFrame. Building the dialog starts a
 * ParamsFetchThread in read mode. That thread polls the frame's updater every 500 ms, animates the
 * fields still unknown, and copies in values as the frame's _paramDispUpdate stage advances. OK
 * parses the seven editable fields into the frame's _params fields, switches the updater to write
 * mode and closes the dialog once that mode ends. Read Again restarts the updater in read mode
 * with a fresh fetch thread.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Misc;

public class CompassParamsDlg extends JDialog {
	
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JPanel insetsPanel2= new JPanel();
	JPanel insetsPanel3= new JPanel();
	
	JButton readAgainButton = new JButton();
	JButton cancelButton = new JButton();
	JButton closeButton = new JButton();
	
	LabeledTextField serialNumber = new LabeledTextField();
	LabeledTextField softwareVersion = new LabeledTextField();
	LabeledTextField hardwareVersion = new LabeledTextField();
	LabeledTextField unitType = new LabeledTextField();
	LabeledTextField calibrationDate = new LabeledTextField();

	LabeledTextField baudRate = new LabeledTextField();
	LabeledTextField messageRate = new LabeledTextField();
	LabeledTextField headingType = new LabeledTextField();
	LabeledTextField variation = new LabeledTextField();
	LabeledTextField aOffset = new LabeledTextField();
	LabeledTextField dampingType = new LabeledTextField();
	LabeledTextField dampingRate = new LabeledTextField();

	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	GridLayout gridLayout1 = new GridLayout();
	GridLayout gridLayout2 = new GridLayout();
	Frame _parent = null;
	
	/**
	 * Frame whose updater, _paramDispUpdate stage and _params fields are read and written here,
	 * both by the button handlers and by the fetch threads.
	 */
	CompassFrame _fview = null;

	/**
	 * Updater mode values compared with _fview._updater.getMode(); this class acts only on the
	 * read, write and done values.
	 */
	static final int IDLE_MODE = 0;
	static final int ROSE_MODE1 = 10;
	static final int ROSE_MODE2 = 11;
	static final int PARAMS_READ_MODE = 20;
	static final int PARAMS_WRITE_MODE = 21;
	static final int PARAMS_DONE_MODE = 22;
	static final int AUTOCAL_MODE = 30;
	static final int AUTOCAL_ZERO_MODE = 31;
	static final int AUTOCAL_STEP_MODE = 32;
	static final int AUTOCAL_END_MODE = 33;
	static final int TERM_MODE = 40;

	/**
	 * Read stages in the order values arrive: each stage means every field up to and including it
	 * is known. Both fall-through switches in ParamsFetchThread list their cases in this order, so
	 * a new stage must be placed in both.
	 */
	static final int PARAMS_HAVE_NOTHING = 0;
	static final int PARAMS_HAVE_RO = 1;
	static final int PARAMS_HAVE_BAUD = 2;
	static final int PARAMS_HAVE_MSGRATE = 3;
	static final int PARAMS_HAVE_HDGTYPE = 4;
	static final int PARAMS_HAVE_VAR = 5;
	static final int PARAMS_HAVE_AOFFS = 6;
	static final int PARAMS_HAVE_DMPTYPE = 7;
	static final int PARAMS_HAVE_DMPRATE = 8;
	
	public CompassParamsDlg(Frame frame, CompassFrame fv) {
		super(frame);
		_parent = frame;
		_fview = fv;
		// Needed so processWindowEvent below receives window events even when no WindowListener is
		// added.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// A failure while building the UI is only printed; the dialog is still packed and
		// returned, possibly without some components.
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		pack();
	};
	
	public void setVisible(boolean val) {
		// Centers over the compass frame on every call, including setVisible(false).
		GUI.centerComponent(this, _fview);
		super.setVisible(val);
	}

	private void jbInit()  throws Exception {
		this.setTitle("Compass Parameters");
		this.setResizable(false);
		
		// These replace the instances made by the field initializers, so the fields added to the
		// panels below are these ones.
		serialNumber = new LabeledTextField("Serial number:", "", false, null);
		softwareVersion = new LabeledTextField("Software version:", "", false, null);
		hardwareVersion = new LabeledTextField("Hardware version:", "", false, null);
		unitType = new LabeledTextField("Unit type:", "", false, null);
		calibrationDate = new LabeledTextField("Calibration date:", "", false, null);

		baudRate = new LabeledTextField("Baud rate:", "", true, null);
		messageRate = new LabeledTextField("Message rate:", "", true, null);
		headingType = new LabeledTextField("Heading type:", "", true, null);
		variation = new LabeledTextField("Variation:", "", true, null);
		aOffset = new LabeledTextField("'A' Offfset:", "", true, null);
		dampingType = new LabeledTextField("Damping type:", "", true, null);
		dampingRate = new LabeledTextField("Damping rate:", "", true, null);

		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		readAgainButton.addActionListener(new CompassParamsDlg_readAgain_actionAdapter(this));
		readAgainButton.setText("Read Again");
		closeButton.addActionListener(new CompassParamsDlg_close_actionAdapter(this));
		closeButton.setText("OK");
		cancelButton.addActionListener(new CompassParamsDlg_cancel_actionAdapter(this));
		cancelButton.setText("Cancel");

		this.getContentPane().add(panel1, null);

		TitledBorder border = BorderFactory.createTitledBorder("Parameters");
		// Rows match the five identity fields added below; gridLayout2 gets seven rows for the
		// selectable group.
		gridLayout1.setRows(5);
		gridLayout1.setColumns(1);
		insetsPanel2.setLayout(gridLayout1);
		insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
		insetsPanel2.setBorder(border);
		insetsPanel2.add(serialNumber);
		insetsPanel2.add(softwareVersion);
		insetsPanel2.add(hardwareVersion);
		insetsPanel2.add(unitType);
		insetsPanel2.add(calibrationDate);
		
		border = BorderFactory.createTitledBorder("Selectable Parameters");
		gridLayout2.setRows(7);
		gridLayout2.setColumns(1);
		insetsPanel3.setLayout(gridLayout2);
		insetsPanel3.setBorder(new EmptyBorder(10, 10, 10, 10));
		insetsPanel3.setBorder(border);
		insetsPanel3.add(baudRate);
		insetsPanel3.add(messageRate);
		insetsPanel3.add(headingType);
		insetsPanel3.add(variation);
		insetsPanel3.add(aOffset);
		insetsPanel3.add(dampingType);
		insetsPanel3.add(dampingRate);

		panel2.add(insetsPanel2, BorderLayout.NORTH);
		panel2.add(insetsPanel3, BorderLayout.CENTER);
		insetsPanel1.add(readAgainButton, null);
		insetsPanel1.add(closeButton, null);
		insetsPanel1.add(cancelButton, null);
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2, BorderLayout.NORTH);

		// Reading starts as soon as the UI is built, before the dialog is shown. The thread loops
		// only while the updater is in read mode; otherwise it goes straight to the done-or-error
		// check.
		ParamsFetchThread pft = new ParamsFetchThread(this, PARAMS_READ_MODE, PARAMS_HAVE_NOTHING);
		pft.start();
	}
	
	/**
	 * Field text is turned into numbers by Misc.atoi and Misc.atod before the write starts; the
	 * heading type is copied as plain text.
	 */
	void close_actionPerformed(ActionEvent e) {
		_fview._paramsBaud = Misc.atoi(baudRate.getText());
		_fview._paramsMsgRate = Misc.atoi(messageRate.getText());
		_fview._paramsHdgType = headingType.getText();
		_fview._paramsVariation = Misc.atod(variation.getText());
		_fview._paramsOffset = Misc.atod(aOffset.getText());
		_fview._paramsDampingType = Misc.atoi(dampingType.getText());
		_fview._paramsDampingRate = Misc.atoi(dampingRate.getText());

		// Waiting runs on its own thread so the event thread is not blocked while the compass is
		// being written.
		Thread ct = new Thread(new Runnable() {
			public void run() {
				// Start the updater in parameter-write mode
				_fview.restartUpdater(PARAMS_WRITE_MODE);
				ParamsFetchThread pft = new ParamsFetchThread(CompassParamsDlg.this, PARAMS_WRITE_MODE, PARAMS_HAVE_NOTHING);
				pft.start();

				// Wait until that mode has finished before closing the dialog
				while (_fview._updater != null && _fview._updater.getMode() == PARAMS_WRITE_MODE) {
					Misc.sleep(500);
				}

				// The dialog closes whether the write ended in done mode, in another mode or with
				// a null updater; no result is checked here.
				dispose();
			}
		});
		ct.start();
	}
	
	void cancel_actionPerformed(ActionEvent e) {
		dispose();
	}
	
	void readAgain_actionPerformed(ActionEvent e) {
		// The updater is put into read mode first; if the fetch thread checked the mode before
		// that, its loop could end at once and report an error.
		_fview.restartUpdater(PARAMS_READ_MODE);
		ParamsFetchThread pft = new ParamsFetchThread(this, PARAMS_READ_MODE, PARAMS_HAVE_NOTHING);
		pft.start();
	}
	
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// Closing from the window frame discards edits in the same way as Cancel.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			this.dispose();
		}
	}

	/**
	 * Forwards the button's action to the dialog; the two adapters below do the same for Cancel
	 * and OK.
	 */
	class CompassParamsDlg_readAgain_actionAdapter implements java.awt.event.ActionListener {
		CompassParamsDlg adaptee;

		CompassParamsDlg_readAgain_actionAdapter(CompassParamsDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.readAgain_actionPerformed(e);
		}
	}

	class CompassParamsDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
		CompassParamsDlg adaptee;

		CompassParamsDlg_cancel_actionAdapter(CompassParamsDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.cancel_actionPerformed(e);
		}
	}

	class CompassParamsDlg_close_actionAdapter implements java.awt.event.ActionListener {
		CompassParamsDlg adaptee;

		CompassParamsDlg_close_actionAdapter(CompassParamsDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.close_actionPerformed(e);
		}
	}

	/**
	 * Refreshes the fields for one read or write pass and ends on its own when the updater leaves
	 * that mode or becomes null.
	 */
	private static class ParamsFetchThread extends Thread {
		int mode;			// PARAMS_READ_MODE or PARAMS_WRITE_MODE
		int dispstate;		// PARAMS_HAVE_RO, PARAMS_HAVE_BAUD, etc.
		private final CompassParamsDlg dlg;
		
		public ParamsFetchThread(CompassParamsDlg dlg, int mode, int dispstate) {
			this.dlg      = dlg;
			this.mode = mode;
			// Writes the starting stage into the shared frame field, so each new thread resets the
			// read progress; with PARAMS_HAVE_NOTHING every field starts out animated.
			dlg._fview._paramDispUpdate = dispstate;
		}
		
		public void run() {
			// Read parameters repeatedly until the fetcher is done
			
			int i = 0;
			
			switch(mode) {
			case CompassParamsDlg.PARAMS_READ_MODE:
				while (dlg._fview._updater != null && dlg._fview._updater.getMode() == CompassParamsDlg.PARAMS_READ_MODE) {
					String s = "";
					// i cycles from 0 to 4, giving zero to four leading dots; after ". . . .
					// Reading" the text returns to "Reading".
					switch (i) {
					case 0: s = "Reading"; break;
					case 1: s = ". Reading"; break;
					case 2: s = ". . Reading"; break;
					case 3: s = ". . . Reading"; break;
					case 4: s = ". . . . Reading"; break;
					}
					
					// Show the reading animation in the fields not fetched yet
					
					switch (dlg._fview._paramDispUpdate) {
					// Cases fall through, so entering at the current stage animates the next
					// unknown field and every later one. For stage PARAMS_HAVE_BAUD, message rate
					// through damping rate animate. For PARAMS_HAVE_DMPRATE no case matches and
					// nothing animates.
					case CompassParamsDlg.PARAMS_HAVE_NOTHING:
						dlg.serialNumber.setText(s);
						dlg.softwareVersion.setText(s);
						dlg.hardwareVersion.setText(s);
						dlg.unitType.setText(s);
						dlg.calibrationDate.setText(s);
					case CompassParamsDlg.PARAMS_HAVE_RO:
						dlg.baudRate.setText(s);
					case CompassParamsDlg.PARAMS_HAVE_BAUD:
						dlg.messageRate.setText(s);
					case CompassParamsDlg.PARAMS_HAVE_MSGRATE:
						dlg.headingType.setText(s);
					case CompassParamsDlg.PARAMS_HAVE_HDGTYPE:
						dlg.variation.setText(s);
					case CompassParamsDlg.PARAMS_HAVE_VAR:
						dlg.aOffset.setText(s);
					case CompassParamsDlg.PARAMS_HAVE_AOFFS:
						dlg.dampingType.setText(s);
					case CompassParamsDlg.PARAMS_HAVE_DMPTYPE:
						dlg.dampingRate.setText(s);
					}
					
					// Now show whatever we know about the things we have
					
					switch (dlg._fview._paramDispUpdate) {
					// Falls through in the other direction. Stage PARAMS_HAVE_BAUD shows baud rate
					// plus the five identity fields, and PARAMS_HAVE_NOTHING matches no case, so
					// nothing is filled.
					case CompassParamsDlg.PARAMS_HAVE_DMPRATE:
						dlg.dampingRate.setText("" + dlg._fview._paramsDampingRate);
					case CompassParamsDlg.PARAMS_HAVE_DMPTYPE:
						dlg.dampingType.setText("" + dlg._fview._paramsDampingType);
					case CompassParamsDlg.PARAMS_HAVE_AOFFS:
						dlg.aOffset.setText("" + dlg._fview._paramsOffset);
					case CompassParamsDlg.PARAMS_HAVE_VAR:
						dlg.variation.setText("" + dlg._fview._paramsVariation);
					case CompassParamsDlg.PARAMS_HAVE_HDGTYPE:
						dlg.headingType.setText(dlg._fview._paramsHdgType);
					case CompassParamsDlg.PARAMS_HAVE_MSGRATE:
						dlg.messageRate.setText("" + dlg._fview._paramsMsgRate);
					case CompassParamsDlg.PARAMS_HAVE_BAUD:
						dlg.baudRate.setText("" + dlg._fview._paramsBaud);
					case CompassParamsDlg.PARAMS_HAVE_RO:
						dlg.serialNumber.setText(dlg._fview._paramsUnitSN);
						dlg.softwareVersion.setText(dlg._fview._paramsSwVer);
						dlg.hardwareVersion.setText(dlg._fview._paramsHwVer);
						dlg.unitType.setText(dlg._fview._paramsUnitType);
						dlg.calibrationDate.setText(dlg._fview._paramsCalDate);
					}
		
					// Each pass waits 500 ms, so the mode check and the animation step both run
					// about twice a second.
					Misc.sleep(500);
					i = (i+1) % 5;
				};
				
				// Only PARAMS_DONE_MODE counts as success. Any other mode, or a null updater,
				// reports an error and leaves the last animation text in the fields.
				if (dlg._fview._updater == null || dlg._fview._updater.getMode() != CompassParamsDlg.PARAMS_DONE_MODE) {
					GUI.error("Could not read compass parameters");
				} else {
					dlg.serialNumber.setText(dlg._fview._paramsUnitSN);
					dlg.softwareVersion.setText(dlg._fview._paramsSwVer);
					dlg.hardwareVersion.setText(dlg._fview._paramsHwVer);
					dlg.unitType.setText(dlg._fview._paramsUnitType);
					dlg.calibrationDate.setText(dlg._fview._paramsCalDate);
					dlg.baudRate.setText("" + dlg._fview._paramsBaud);
					dlg.messageRate.setText("" + dlg._fview._paramsMsgRate);
					dlg.headingType.setText(dlg._fview._paramsHdgType);
					dlg.variation.setText("" + dlg._fview._paramsVariation);
					dlg.aOffset.setText("" + dlg._fview._paramsOffset);
					dlg.dampingType.setText("" + dlg._fview._paramsDampingType);
					dlg.dampingRate.setText("" + dlg._fview._paramsDampingRate);
				}

				break;
			
			case CompassParamsDlg.PARAMS_WRITE_MODE:
				while (dlg._fview._updater != null && dlg._fview._updater.getMode() == CompassParamsDlg.PARAMS_WRITE_MODE) {
					String s = "";
					switch (i) {
					case 0: s = "Writing"; break;
					case 1: s = ". Writing"; break;
					case 2: s = ". . Writing"; break;
					case 3: s = ". . . Writing"; break;
					case 4: s = ". . . . Writing"; break;
					}

					// Only the seven selectable fields animate; the identity fields keep their
					// values. Nothing refills these fields when writing ends.
					dlg.baudRate.setText(s);
					dlg.messageRate.setText(s);
					dlg.headingType.setText(s);
					dlg.variation.setText(s);
					dlg.aOffset.setText(s);
					dlg.dampingType.setText(s);
					dlg.dampingRate.setText(s);

					Misc.sleep(500);
					i = (i+1) % 5;
				}
			}
		}
	}
}
