package kmi.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A text log. Each append adds one line "yyyy/MM/dd HH:mm:ss text". With a maximum size set,
 * a file grown past it is cut at a line start to the newest keepPercent percent of that size.
 */
public class LogFile {

	private String _fileName;
	private FileWriter _out;
	private long _maxSize = 0;
	private int _keepPercent = 100;
	private String _lastText = null;

	public LogFile(String fileName) throws IOException {
		_fileName = fileName;
		_out = new FileWriter(fileName, true);
	}

	public void setMaxSize(long maxSize, int keepPercent) {
		_maxSize = maxSize;
		_keepPercent = keepPercent;
	}

	/** Appends text stamped with when, or with the present time when when is null. */
	public void append(Date when, String text) {
		if (when == null)
			when = new Date();
		_lastText = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(when) + " " + text + "\n";
		try {
			if (_out == null)
				_out = new FileWriter(_fileName, true);
			_out.write(_lastText);
			if (_maxSize > 0 && new File(_fileName).length() + _lastText.length() > _maxSize)
				trim();
		}
		catch (IOException e) {
			System.err.println("LogFile " + _fileName + ": " + e);
		}
	}

	/** The last line appended, with its time stamp and line end. */
	public String getLastText() {
		return _lastText;
	}

	public void flush() {
		if (_out == null)
			return;
		try {
			_out.flush();
		}
		catch (IOException e) {
			System.err.println("LogFile " + _fileName + ": " + e);
		}
	}

	public void close() {
		if (_out == null)
			return;
		try {
			_out.close();
			_out = null;
		}
		catch (IOException e) {
			System.err.println("LogFile " + _fileName + ": " + e);
		}
	}

	private void trim() throws IOException {
		_out.close();
		RandomAccessFile raf = new RandomAccessFile(_fileName, "rw");
		try {
			long keep = _maxSize * _keepPercent / 100;
			long start = Math.max(0, raf.length() - keep);
			byte[] b = new byte[(int)(raf.length() - start)];
			raf.seek(start);
			raf.readFully(b);
			int i = 0;
			if (start > 0) {
				while (i < b.length && b[i] != '\n')
					i++;
				i++;
			}
			raf.seek(0);
			if (i < b.length)
				raf.write(b, i, b.length - i);
			raf.setLength(Math.max(0, b.length - i));
		}
		finally {
			raf.close();
			_out = new FileWriter(_fileName, true);
		}
	}
}
