package kmi.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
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

	/**
	 * Removes the head of the queue and returns it, or null when the queue is empty. The file stays
	 * locked from its reading to its rewriting, so a program that locks it to add a line waits for
	 * the rewrite instead of losing its line to it.
	 */
	public synchronized String get() {
		Vector v = lines();
		if (v.size() == 0)
			return null;
		String head = (String)v.elementAt(0);
		try {
			RandomAccessFile out = new RandomAccessFile(_fileName, "rw");
			try {
				// read again under the lock, so that lines added since the read above stay queued
				out.getChannel().lock();
				v.removeAllElements();
				String line;
				while ((line = out.readLine()) != null)
					if (line.trim().length() > 0)
						v.addElement(line);
				out.setLength(0);
				for (int i = 1; i < v.size(); i++) {
					out.writeBytes((String)v.elementAt(i));
					out.writeBytes(System.getProperty("line.separator"));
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
