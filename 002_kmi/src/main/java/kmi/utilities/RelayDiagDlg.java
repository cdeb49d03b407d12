/*
 * Shows a dialog of relay toggle buttons and keeps a bench unit's relay outputs in step with them.
 * Building the dialog clears the shared Q8BenchFrame._relays list and creates seventeen RelayObj
 * entries that append themselves to it. It lays their panels into a 9 by 2 grid in list order and
 * starts a worker thread. Once a second the worker rebuilds the output patterns and sends a
 * command for each group that has a changed relay. Exit or closing the window clears _running,
 * after which the worker zeroes all outputs and ends.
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
import kmi.tools.Misc;

// This is the dialog for controlling the relays.

class RelayDiagDlg extends JDialog  {
  JPanel panel1 = new JPanel();
  JPanel panel2 = new JPanel();
  JPanel insetsPanel1 = new JPanel();
  JPanel insetsPanel2 = new JPanel();
  JButton closeButton = new JButton();
    BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout flowLayout1 = new FlowLayout();
  FlowLayout flowLayout2 = new FlowLayout();
  
  // GridLayout of the relays, GRID_ROW by GRID_COL
  GridLayout gridLayout1 = new GridLayout();
  int GRID_COL = 2;
  int GRID_ROW = 9;
  Q8BenchFrame _fview = null;
  
  // Now for the timer
  volatile boolean _running = true;

  public RelayDiagDlg(Frame frame, Q8BenchFrame fview) {
    super(frame);
    _fview = fview;
    // Without this mask, processWindowEvent would not get the closing event that stops the worker.
    this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try  {
      jbInit();
        } catch(Exception e)  {
    	    e.printStackTrace();
        }
      pack();
    }
  
  public void setVisible(boolean b) {
	  GUI.centerComponent(this,_fview);
	  super.setVisible(b);
  }

  //Component initialization
  private void jbInit() throws Exception {
    this.setTitle("Relay Diagnostics - Engineering Use Only!");
    setResizable(false);
    panel1.setLayout(borderLayout1);
    panel2.setLayout(borderLayout2);
    insetsPanel1.setLayout(flowLayout1);
    gridLayout1.setRows(GRID_ROW);
    gridLayout1.setColumns(GRID_COL);
    insetsPanel2.setLayout(gridLayout1);
    insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
    closeButton.addActionListener(new RelayDiagDlg_close_actionAdapter(this));
    closeButton.setText("Exit");
    
    getContentPane().add(panel1, null);
    // RelayObj appends itself to this static list, so it must be cleared first; otherwise a second
    // dialog would chain its relays after the old ones.
    Q8BenchFrame._relays = null;
  // Now allocate a button for each relay
    RelayObj relay = new RelayObj("K1",0,7);
    relay = new RelayObj("K2",5,1);
    relay = new RelayObj("K3",0,6);
    relay = new RelayObj("K4",5,0);
    relay = new RelayObj("K5",2,0);
    relay = new RelayObj("K6",2,2);
    relay = new RelayObj("K7",2,1);
    relay = new RelayObj("K8",1,2);
    relay = new RelayObj("K9",2,3);
    relay = new RelayObj("K10",1,5);
    relay = new RelayObj("K11",1,1);
    relay = new RelayObj("K12",1,4);
    relay = new RelayObj("K13",2,5);
    relay = new RelayObj("K14",1,0);
    relay = new RelayObj("K15",1,3);
    relay = new RelayObj("K16",2,4);
    relay = new RelayObj("K17",2,6);
    
 // Now place them into the GUI
    relay = Q8BenchFrame._relays;
    while(relay != null) {
    	 insetsPanel2.add(relay._panel);
    	 relay = relay._next;
    }
    panel2.add(insetsPanel2, BorderLayout.CENTER);
    insetsPanel1.add(closeButton, null);
    panel1.add(insetsPanel1, BorderLayout.SOUTH);
    panel1.add(panel2, BorderLayout.NORTH);
    
    // Start the timer
    Runnable runner = new Runnable() {
    	public void run() {
    		while(_running) {
    			boolean sendI2c = false;
    			boolean sendOut8 = false;
    			boolean sendOut16 = false;
    			RelayObj relay = Q8BenchFrame._relays;
    			// The patterns are rebuilt on every pass, so each I2CBITS command carries the
    			// whole state of all four ports.
    			int[] ports = {0,0,0,0};
    			int out8 = 0;
        		int out16 = 0;
    			while(relay != null) {
    				int port = relay._port;
    				int bit = relay._bit;
    				int val = relay._val;
    				if(port != 5) {
    					// K1 (port 0, bit 7) and K3 (port 0, bit 6) both at NC give ports[0] = 128
    					// | 64 = 192, and the command I2CBITS 192 0 0 0.
    					ports[port] |= (val<<bit);							// Collect up all the bit patterns
    					// Clearing _changed here sends each toggle once. Every new RelayObj starts
    					// with _changed set, so the first pass sends all three commands.
    					if(relay._changed) {
    						relay._changed = false;
    						sendI2c = true;
    					}
    				} else {		// Just 0 or 1 right now for BITSOUT
    					// On port 5 only bits 0 and 1 are used, each with its own BITSOUT command;
    					// other bits are ignored.
    					switch (bit) {
    					case 0:
    						out8 = val;
    						if(relay._changed) {
    							relay._changed = false;
    							sendOut8 = true;
    						}
    						break;
    					case 1:
    						out16 = val;
    						if(relay._changed) {
    							relay._changed = false;
    							sendOut16 = true;
    						}
    					}
    				}
    				relay = relay._next;
    			}
    			// Send the commands
    			if(sendI2c) {
    				String cmd = "I2CBITS "+ports[0]+" "+ports[1]+" "+ports[2]+" "+ports[3];
    				// The unit is looked up on each send, so commands follow whatever _fview has
    				// selected at that moment; a false return is only printed.
    				if(QTestUnit.getUnit(_fview._selectedUnit).runLBBCommand(cmd)	== false) System.out.println("Cannot send command: "+cmd);
    			}
    			if(sendOut8) {
    				String cmd = "BITSOUT 5 0 "+out8;
					if(QTestUnit.getUnit(_fview._selectedUnit).runLBBCommand(cmd)	== false) System.out.println("Cannot send command: "+cmd);
    			}
    			if(sendOut16) {
    				String cmd = "BITSOUT 5 1 "+out16;
					if(QTestUnit.getUnit(_fview._selectedUnit).runLBBCommand(cmd)	== false) System.out.println("Cannot send command: "+cmd);
    			}
    			// _running is checked only at the top of the loop, so shutdown can take up to a
    			// second.
    			Misc.sleep(1000L);			// Poll once a second
    		}
    		// Clearup
    		String cmd = "I2CBITS 0 0 0 0";
			if(QTestUnit.getUnit(_fview._selectedUnit).runLBBCommand(cmd)	== false) System.out.println("Cannot send command: "+cmd);
			cmd = "BITSOUT 5 0 0";
			if(QTestUnit.getUnit(_fview._selectedUnit).runLBBCommand(cmd)	== false) System.out.println("Cannot send command: "+cmd);
			cmd = "BITSOUT 5 1 0";
			if(QTestUnit.getUnit(_fview._selectedUnit).runLBBCommand(cmd)	== false) System.out.println("Cannot send command: "+cmd);
    	}
    };
	new Thread(runner).start();
	
  }

  void close_actionPerformed(ActionEvent e) {
	  this._running = false;		// stop the thread
	  dispose();
  }
  
  //Overridden so we can dispose when window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if(e.getID() == WindowEvent.WINDOW_CLOSING)  {
      this._running = false;		// stop the thread
      dispose();
    }
  }

  class RelayDiagDlg_close_actionAdapter implements ActionListener {
    RelayDiagDlg adaptee;

    RelayDiagDlg_close_actionAdapter(RelayDiagDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }

}
