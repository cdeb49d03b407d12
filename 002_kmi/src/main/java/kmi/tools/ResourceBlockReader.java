package kmi.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads blocks of key=value lines, such as the widget blocks of a parameter editor (.ped)
 * file. Blank lines end a block; lines starting with '#' or ';' are comments.
 */
public class ResourceBlockReader {

	private BufferedReader _in;

	public ResourceBlockReader(String fileName) throws IOException {
		this(new FileInputStream(fileName));
	}

	public ResourceBlockReader(InputStream in) {
		_in = new BufferedReader(new InputStreamReader(in));
	}

	/** The next block, or null at the end. */
	public Parameters getNextBlock() throws IOException {
		Parameters block = null;
		String line;
		while ((line = _in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
				if (block != null)
					break;
				continue;
			}
			int eq = line.indexOf('=');
			if (line.startsWith("#") || line.startsWith(";") || eq < 0)
				continue;
			if (block == null)
				block = new Parameters();
			block.setValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return block;
	}

	public void close() {
		try {
			_in.close();
		}
		catch (IOException e) {
			;
		}
	}
}
