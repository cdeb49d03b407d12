/*
 * Dialog that edits the serial port and baud rate a CompassFrame uses, reading and writing them
 * directly in the frame's _commPort and _baudIndex fields. The fields start from the frame's
 * current values. OK copies them back, has the frame close its connection and save its
 * configuration, then disposes. Cancel and the window close box dispose without changing the
 * frame.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Language;

public class CompassAdvDlg extends JDialog 
	{
// ********************************************************************************************
// M E M B E R V A R I A B L E S
// ********************************************************************************************
	// Components 
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JPanel insetsPanel2 = new JPanel();
	JButton closeButton = new JButton();
	JButton cancelButton = new JButton();
	
	// Input field objects
	LabeledTextField commPort = new LabeledTextField();  
	LabeledChoiceField baudSelect = new LabeledChoiceField();
	
	// Layouts
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	GridLayout gridLayout1 = new GridLayout();

	// Links to the parent
	Frame _parent = null;
	/**
	 * _fview supplies the starting values, receives the edited ones and is the component the
	 * dialog is centered on; _parent is only the owner passed to JDialog.
	 */
	CompassFrame _fview = null;

// ********************************************************************************************
// C O N S T R U C T O R
// ********************************************************************************************
public CompassAdvDlg(Frame parent,CompassFrame frame) 
	{
	super(parent);
	_parent = parent;
	_fview = frame;
	// Turns on delivery of window events to processWindowEvent, which disposes the dialog on
	// close.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	try{ jbInit();} 
	catch(Exception e){ e.printStackTrace();}
	pack();
	}
// ********************************************************************************************
// setVisible - center on the compass frame and show
// ********************************************************************************************
public void setVisible(boolean b)
	{
	// Centering runs on every call, including setVisible(false), and happens before showing so the
	// dialog appears at the centered spot.
	GUI.centerComponent(this, _fview);
	super.setVisible(b);
	}
// ********************************************************************************************
// jbInit - setup the dialog box
// ********************************************************************************************
private void jbInit() throws Exception 
	{
	// Set up the dialog box
	setTitle("Compass Setup");
	setResizable(false);
	// The components created in the field declarations are replaced here, before anything is added
	// to a panel, so only these instances appear.
	commPort = new LabeledTextField("Serial Port:","",true,null); 
	commPort.setToolTipText("COM port to Compass");
	commPort.setText(_fview._commPort);
	
	// The combo box index is stored, not the rate text: _baudIndex 3 selects 2400 and 5 selects
	// 9600, so reordering or inserting entries changes which rate a saved index means.
	String[] v = {"300","600","1200","2400","4800","9600"};
	baudSelect = new LabeledChoiceField(Language.translate("Baud Rate:"),v,false,null,false);
	baudSelect.setToolTipText("Baud rate selection");
	baudSelect.getComboBox().setSelectedIndex(_fview._baudIndex);
	
	panel1.setLayout(borderLayout1);
	panel2.setLayout(borderLayout2);
	insetsPanel1.setLayout(flowLayout1);
	// Two rows in one column stack the port field above the baud field.
	gridLayout1.setRows(2);
	gridLayout1.setColumns(1);
	insetsPanel2.setLayout(gridLayout1);
	insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
	closeButton.addActionListener(new CompassAdvDlg_close_actionAdapter(this));
	closeButton.setText("OK");
	cancelButton.addActionListener(new CompassAdvDlg_cancel_actionAdapter(this));
	cancelButton.setText("Cancel");
	getContentPane().add(panel1, null);
	insetsPanel2.add(commPort);
	insetsPanel2.add(baudSelect);
	panel2.add(insetsPanel2, BorderLayout.CENTER);
	// Cancel is added before OK, so it appears to the left in the flow layout.
	insetsPanel1.add(cancelButton, null);
	insetsPanel1.add(closeButton, null);
	panel1.add(insetsPanel1, BorderLayout.SOUTH);
	panel1.add(panel2, BorderLayout.NORTH);
	}
// ********************************************************************************************
// cancel_actionPerformed - get out, don't save anything
// ********************************************************************************************
void cancel_actionPerformed(ActionEvent e) 
	{
	dispose();
	}
// ********************************************************************************************
// close_actionPerformed - get out and save all the config data
// ********************************************************************************************
void close_actionPerformed(ActionEvent e)
	{
	// Both values are copied into the frame before closeConnection and saveConfig run, so those
	// calls see the new port and baud index.
	_fview._commPort = commPort.getText();
	_fview._baudIndex = baudSelect.getComboBox().getSelectedIndex();
	_fview.closeConnection();
	_fview.saveConfig();
	dispose();
	}
// ********************************************************************************************
// processWindowEvent - process the close window event
// ********************************************************************************************
protected void processWindowEvent(WindowEvent  e)
	{
	super.processWindowEvent(e);
	// Closing the window takes the same path as Cancel: nothing is copied to the frame.
	if (e.getID() == WindowEvent.WINDOW_CLOSING) 
		{
		dispose();
		}
	}
// ********************************************************************************************
// ********************************************************************************************
class CompassAdvDlg_cancel_actionAdapter implements ActionListener 
	{
	/**
	 * Holds the dialog and forwards the Cancel button's action to cancel_actionPerformed.
	 */
	CompassAdvDlg adaptee;
	
	CompassAdvDlg_cancel_actionAdapter(CompassAdvDlg adaptee) 
		{
		this.adaptee = adaptee;
		}
	public void actionPerformed(ActionEvent e) 
		{
		adaptee.cancel_actionPerformed(e);
		}
	}
// ********************************************************************************************
// ********************************************************************************************
class CompassAdvDlg_close_actionAdapter implements ActionListener 
	{
	/**
	 * Holds the dialog and forwards the OK button's action to close_actionPerformed.
	 */
	CompassAdvDlg adaptee;
	
	CompassAdvDlg_close_actionAdapter(CompassAdvDlg adaptee) 
		{
		this.adaptee = adaptee;
		}
	public void actionPerformed(ActionEvent e) 
		{
		adaptee.close_actionPerformed(e);
		}
	}
	}
