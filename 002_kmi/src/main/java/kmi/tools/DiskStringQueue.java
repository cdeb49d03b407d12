package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * A first in, first out queue of strings kept in a text file, one a line, so that it outlives
 * the program. Other programs add lines to the file; each call reads the file afresh.
 */
public class DiskStringQueue {

	private String _fileName;

	public DiskStringQueue(String fileName) {
		_fileName = fileName;
	}

	public synchronized boolean hasData() {
		return lines().size() > 0;
	}

	/** The head of the queue, or null when it is empty. */
	public synchronized String peek() {
		Vector v = lines();
		return v.size() > 0 ? (String)v.elementAt(0) : null;
	}

	/** Removes the head of the queue and returns it, or null when the queue is empty. */
	public synchronized String get() {
		Vector v = lines();
		if (v.size() == 0)
			return null;
		String head = (String)v.elementAt(0);
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(_fileName));
			try {
				for (int i = 1; i < v.size(); i++) {
					out.write((String)v.elementAt(i));
					out.newLine();
				}
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			UserMsg.error("Cannot write " + _fileName + ": " + e);
		}
		return head;
	}

	/** The non blank lines of the file; none when it is missing. */
	private Vector lines() {
		Vector v = new Vector();
		try {
			BufferedReader in = new BufferedReader(new FileReader(_fileName));
			try {
				String line;
				while ((line = in.readLine()) != null)
					if (line.trim().length() > 0)
						v.addElement(line);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			;
		}
		return v;
	}
}
