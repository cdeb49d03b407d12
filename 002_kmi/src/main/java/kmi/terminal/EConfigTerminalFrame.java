package kmi.terminal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;

import kmi.tools.DataConnection;
import kmi.tools.StringCallback;

/**
 * Window around a KMITermPanel; closing it ends the session.
 */
public class EConfigTerminalFrame extends JFrame
{
	private JLabel _statusBar = new JLabel(" ");
	private KMITermPanel _terminalPanel;

	/**
	 * @param logFile File to log the session to, or null.
	 */
	public EConfigTerminalFrame(String title, String logFile)
	{
		super(title);
		_terminalPanel = new KMITermPanel(new StringCallback() {
			public void handle(String text)
			{
				_statusBar.setText(" " + text);
			}
		}, logFile);
		_terminalPanel.setPreferredSize(new Dimension(620, 460));
		getContentPane().add(_terminalPanel, BorderLayout.CENTER);
		getContentPane().add(_statusBar, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				_terminalPanel.endSession();
			}
		});
		pack();
	}

	/** Shows the window and starts the session; returns at once. */
	public void beginSession(DataConnection con)
	{
		setVisible(true);
		_terminalPanel.beginSession(con, false);
	}
}
