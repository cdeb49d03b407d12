package kmi.utilities;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

//	FILE: 	RelayObj.java
//	CLASS:	RelayObj
//
// Description: This is for doing relay diagnostics. Internal use only.

class RelayObj {
	String _label;
	int _port;		// The port that this relay is on (0-3, or 5 for BITSOUT)
	int _bit;			// Which bit is this relay on
	JTextArea _text;
	JButton _button;
	RelayObj _next;
	Border _border;
	JPanel _panel;
	int _val;			// 0=NO, 1=NC
	boolean _changed;				// If true, send command to LBB for this relay
	
	/**
	 * Each new relay appends itself to the tail of Q8BenchFrame._relays. The walk to the end keeps
	 * creation order.
	 */
	public RelayObj(String label, int port, int bit) {
		_label = label;
		_text = new JTextArea(_label);
		_button = new JButton("??");
			 // The button initialization and layout
		 _button.setText("NO");
		 _button.setBackground(Color.black);
		 _button.setContentAreaFilled(false);
		 _button.setBorder(BorderFactory.createRaisedBevelBorder());
		 _button.setOpaque(true);
		 _button.setForeground(Color.white);
		 _button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					buttonActionPerformed(e);
				}
			});
		 
		 // Now the rectangle outline
		 _border = new LineBorder(Color.gray,2);
		 _panel = new JPanel();
		 _panel.setBorder(_border);
		 _panel.setLayout(new GridLayout(1,2));
		 _panel.add(_text);
		 _panel.add(_button);
		 
		 _port = port;
		 _bit = bit;
		 _val = 0;
		 // Marked as changed so the first poll sends this relay's initial NO state.
		 _changed = true;
		 
		 // Add us to the list
		 _next = null;
		 if(Q8BenchFrame._relays == null) {
			 Q8BenchFrame._relays = this;
		 } else {
			 RelayObj last = Q8BenchFrame._relays;
			 while(last._next != null) last = last._next;		// Go until last
			 last._next = this;
		 }
		
	}
	
	/**
	 * Flips between NO (0) and NC (1) and marks the relay changed. The polling thread sends the
	 * command within about a second.
	 */
	private void buttonActionPerformed(ActionEvent e) {
		// Toggle the state of this relay
		if(_val == 0) { // Toggle to NC
			 _button.setText("NC");
			 _button.setBackground(Color.green);
			 _button.setContentAreaFilled(false);
			 _button.setBorder(BorderFactory.createRaisedBevelBorder());
			 _button.setOpaque(true);
			 _button.setForeground(Color.black);
			 _val = 1;
		} else { // Toggle to NO
			 _button.setText("NO");
			 _button.setBackground(Color.black);
			 _button.setContentAreaFilled(false);
			 _button.setBorder(BorderFactory.createRaisedBevelBorder());
			 _button.setOpaque(true);
			 _button.setForeground(Color.white);
			 _val = 0;
		}
		_changed = true;
		System.out.println("Pressed "+_label+": "+_val);
	}

}
