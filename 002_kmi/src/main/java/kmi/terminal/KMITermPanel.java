package kmi.terminal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kmi.tools.DataConnection;
import kmi.tools.StringCallback;

/**
 * Terminal over a DataConnection: typed keys go to the connection, received text is shown and,
 * while a log file is set, appended to it.
 */
public class KMITermPanel extends JPanel
{
	private JTextArea _text = new JTextArea();
	private StringCallback _status;
	private DataConnection _con = null;
	private OutputStream _log = null;
	private volatile boolean _active = false;
	private volatile boolean _suspended = false;
	private Object _sessionLock = new Object();

	/**
	 * @param status Gets the session's status messages, may be null.
	 * @param logFile File to log the session to, or null.
	 */
	public KMITermPanel(StringCallback status, String logFile)
	{
		_status = status;
		setLayout(new BorderLayout());
		_text.setEditable(false);
		_text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		_text.setBackground(Color.black);
		_text.setForeground(Color.green);
		_text.addKeyListener(new KeyHandler());
		add(new JScrollPane(_text), BorderLayout.CENTER);
		setLogFile(logFile);
	}

	/**
	 * Starts the session on con.
	 * @param block True to return only when endSession is called.
	 */
	public void beginSession(DataConnection con, boolean block)
	{
		synchronized(_sessionLock)
		{
			_con = con;
			_active = true;
			_suspended = false;
		}
		status("Session started");
		new Reader().start();
		_text.requestFocus();
		if (block)
		{
			synchronized(_sessionLock)
			{
				while (_active)
				{
					try
					{
						_sessionLock.wait();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		}
	}

	public void endSession()
	{
		synchronized(_sessionLock)
		{
			if (!_active)
				return;
			_active = false;
			_sessionLock.notifyAll();
		}
		setLogFile(null);
		status("Session ended");
	}

	/** Stops reading and sending, so that another user (XModem) may use the connection. */
	public void suspendSession()
	{
		_suspended = true;
		status("Session suspended");
	}

	public void resumeSession()
	{
		_suspended = false;
		status("Session resumed");
	}

	/** Logs the received text to fileName (appending), or stops logging with null. */
	public synchronized void setLogFile(String fileName)
	{
		try
		{
			if (_log != null)
				_log.close();
			_log = null;
			if (fileName != null)
				_log = new FileOutputStream(fileName, true);
		}
		catch (IOException e)
		{
			status("Unable to open log file");
		}
	}

	public void requestFocus()
	{
		_text.requestFocus();
	}

	private void status(String msg)
	{
		if (_status != null)
			_status.handle(msg);
	}

	private synchronized void log(byte[] b, int len) throws IOException
	{
		if (_log != null)
			_log.write(b, 0, len);
	}

	/** Shows received text: CR is dropped and a backspace removes the last character. */
	private void show(final String s)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				for (int i = 0; i < s.length(); i++)
				{
					char c = s.charAt(i);
					int len = _text.getDocument().getLength();
					if (c == '\b')
					{
						if (len > 0)
							_text.replaceRange("", len - 1, len);
					}
					else if (c != '\r')
						_text.append(String.valueOf(c));
				}
				_text.setCaretPosition(_text.getDocument().getLength());
			}
		});
	}

	/** Reads the connection while the session lasts. */
	class Reader extends Thread
	{
		Reader()
		{
			setDaemon(true);
		}

		public void run()
		{
			byte[] buf = new byte[1024];
			try
			{
				while (_active)
				{
					InputStream in = _con == null ? null : _con.getInputStream();
					if (_suspended || in == null || in.available() == 0)
					{
						sleep(20);
						continue;
					}
					int n = in.read(buf);
					if (n < 0)
						break;
					log(buf, n);
					show(new String(buf, 0, n, "ISO-8859-1"));
				}
			}
			catch (Exception e)
			{
				status("Connection lost");
			}
		}
	}

	/** Sends each typed character; Enter sends a CR. */
	class KeyHandler extends KeyAdapter
	{
		public void keyTyped(KeyEvent e)
		{
			char c = e.getKeyChar();
			e.consume();
			if (!_active || _suspended || _con == null || c == KeyEvent.CHAR_UNDEFINED)
				return;
			try
			{
				OutputStream out = _con.getOutputStream();
				out.write(c == '\n' ? '\r' : c);
				out.flush();
			}
			catch (Exception ex)
			{
				status("Connection lost");
			}
		}
	}
}
