package kmi.nmsmapper;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays a WAV file on its own thread. A missing file or a machine without a sound device only
 * logs the failure.
 */
public class AePlayWave extends Thread {
	private String _filename;

	public AePlayWave(String wavFile) {
		_filename = wavFile;
	}

	public void run() {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(_filename));
			SourceDataLine line = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, in.getFormat()))) {
			line.open(in.getFormat());
			line.start();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf, 0, buf.length)) > 0) line.write(buf, 0, n);
			line.drain();
		} catch (Exception e) {
			System.err.println("Playing " + _filename + ": " + e);
		}
	}
}
