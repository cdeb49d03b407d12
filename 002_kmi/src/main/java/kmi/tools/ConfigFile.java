package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Parameters kept in a text file of key=value lines; lines starting with '#' are comments, and a
 * key with an empty value ("key=") is read as absent.
 * Each setValue writes the file at once, unless deferred writing is on, when write() does it.
 */
public class ConfigFile extends Parameters {

	private String _fileName = null;
	private boolean _deferredWrite = false;

	public ConfigFile() {}

	public ConfigFile(String fileName) {
		_fileName = fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public boolean exists() {
		return new File(_fileName).exists();
	}

	/**
	 * Replaces the values with those of the file.
	 * @throws java.io.FileNotFoundException when the file is missing; the values are then empty
	 */
	public void read() throws IOException {
		_values.clear();
		BufferedReader in = new BufferedReader(new FileReader(_fileName));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int eq = line.indexOf('=');
				if (line.trim().startsWith("#") || eq < 0 || line.substring(eq + 1).trim().length() == 0)
					continue;
				super.setValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		finally {
			in.close();
		}
	}

	/** Writes all values to the file, creating it when missing. */
	public void write() throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(_fileName));
		try {
			for (Iterator it = _values.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry e = (Map.Entry)it.next();
				out.write(e.getKey() + "=" + e.getValue());
				out.newLine();
			}
		}
		finally {
			out.close();
		}
	}

	/** With true, setValue no longer writes the file; write() must be called. */
	public void setDeferredWrite(boolean deferred) {
		_deferredWrite = deferred;
	}

	/** Sets key to value (null removes it) and writes the file unless writing is deferred. */
	public void setValue(String key, String value) {
		super.setValue(key, value);
		if (!_deferredWrite) {
			try {
				write();
			}
			catch (IOException e) {
				UserMsg.error("Cannot write " + _fileName + ": " + e);
			}
		}
	}

	/** Adds n to the integer value of key (0 when absent). */
	public void incIntParam(String key, int n) {
		setValue(key, "" + (getInt(key, 0) + n));
	}
}
