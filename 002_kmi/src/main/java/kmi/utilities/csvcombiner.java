/*
 * Combines several CSV grids into one grid, written beside the first selected file as
 * merge_out.csv. In each grid, rows are keyed by DAC value and columns by frequency. The
 * constructor runs the whole job: it asks for the files and six limits, takes the row and column
 * layout from the first file, then reads each file's grid. For each grid it takes the mean over a
 * DAC and frequency window and keeps the per-cell maximum. Each output cell is that maximum plus
 * the largest window mean seen, clipped to the clip limits. getLine and writeout share _bigbuf and
 * _bufSiz as the current line.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.Language;
import kmi.tools.Misc;

public class csvcombiner {
	public static void main(String[] args) {
		new csvcombiner(args);
	}
	
	/**
	 * Holds one line of at most 65525 bytes: getLine fills it and sets _bufSiz, and writeout emits
	 * its first _bufSiz bytes.
	 */
	byte[] _bigbuf;
	int _bufSiz;
	String _outputDir;
	String[] _files;
	int _mindac, _maxdac;
	double _minfreq, _maxfreq;
	double _minclip, _maxclip;
	int _dacs[];
	double _frequencies[];
	/**
	 * _working holds the grid of the file being read, with rows in the first file's DAC order;
	 * _maxes keeps each cell's largest value across files, starting at negative infinity.
	 */
	double _working[][], _maxes[][]; // of dacs, frequencies
	boolean _first;
	String _title;
	/**
	 * Largest plane average over all files; it starts at zero, so it stays zero unless some
	 * average is positive.
	 */
	double _bigoffs;
	Vector _dacvector;
	
	public csvcombiner (String[] args) {
		_bigbuf = new byte[65525];
		_mindac = 0;
		_maxdac = 0;
		_minfreq = 0;
		_maxfreq = 0;
		_minclip = 0;
		_maxclip = 0;
		_bigoffs = 0f;
		
		System.out.println("CSV combiner 1.0. When asked, select all files to be processed.");
		JFileChooser fc = new JFileChooser(".");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(true);
		fc.setDialogTitle(Language.translate("Open files to process"));
		fc.setFileFilter(new ExtFileFilter(".csv"));

		// A cancelled dialog or an empty selection ends the constructor with nothing written.
		if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File[] files;
		files = fc.getSelectedFiles();
		if (files.length <= 0)
			return;
		_files = new String[files.length];
		for (int x=0; x<files.length; x++)
			_files[x] = files[x].getPath();

		// get output dir

		_outputDir = files[0].getParent();

		System.out.println("Output dir: " + _outputDir);
	
		// Each limit is asked again until it reads as a positive number. DAC limits are compared
		// with the shifted DAC values, that is the row value plus 32768.
		while (_mindac <= 0)
			_mindac = Misc.atoi(GUI.getString("Minimum DAC", "Offset plane: DAC limits"));
		while (_maxdac <= 0)
			_maxdac = Misc.atoi(GUI.getString("Maximum DAC", "Offset plane: DAC limits"));
		while (_minfreq <= 0f)
			_minfreq = Misc.atod(GUI.getString("Minimum Frequency", "Offset plane: Frequency limits"));
		while (_maxfreq <= 0f)
			_maxfreq = Misc.atod(GUI.getString("Maximum Frequency", "Offset plane: Frequency limits"));
		while (_minclip <= 0f)
			_minclip = Misc.atod(GUI.getString("Minimum Clip", "Output amplitude clipping"));
		while (_maxclip <= 0f)
			_maxclip = Misc.atod(GUI.getString("Maximum Clip", "Output amplitude clipping"));


		_bigoffs = 0f;
		_first = true;

		for (int x=0; x<_files.length; x++) {
			// The first file is read once here for its layout and again below for its values, so
			// it takes part in the maximum like every other file.
			if (_first == true) {
				// read in first file to get initial frequencies and dacs
				// set output maxes to -inf
				try {
					int i;
					System.out.println("Reading first file");

					_dacvector = new Vector();
					BufferedReader dis = new BufferedReader(new FileReader(_files[x]));
					i=getLine(dis);
					while (i>0) {
						String p = new String(_bigbuf, 0, _bufSiz);
						// In the header line, each field after the first is a frequency; the line
						// itself, with its spaces removed by getLine, is kept as the output
						// header.
						if (p.startsWith("Offset")) {
							_title = p;
							int y=0;
							StringTokenizer st = new StringTokenizer(p, ",");
							st.nextToken();
							
							_frequencies = new double[st.countTokens()];
							System.out.println("Create frequency array");

							while (st.hasMoreTokens())
								_frequencies[y++] = Misc.atod(st.nextToken());
						}
						else {
							int dc;
							dc = Misc.atoi(p);
							// A row whose DAC reads as -100 is kept as 32668.
							dc = dc + 32768;
							_dacvector.add(""+dc);
						}
						i=getLine(dis);
					}
					System.out.println("Create DAC array");
					_dacs = new int[_dacvector.size()];
					for (int y=0; y<_dacvector.size(); y++)
						_dacs[y] = Misc.atoi((String) _dacvector.get(y));
					System.out.println("Create data arrays: " + _dacs.length + "X" + _frequencies.length);
					// Both grids are sized from the first file, so later files must have the same
					// or fewer rows and columns.
					_working = new double[_dacs.length][_frequencies.length];
					_maxes = new double[_dacs.length][_frequencies.length];
					for (int y=0; y<_dacs.length; y++)
						for (int u=0; u<_frequencies.length; u++)
							_maxes[y][u] = Double.NEGATIVE_INFINITY;
					dis.close();
					_first = false;
				}
				catch (IOException u) {
					System.err.println("Error: " + u.toString());
				}
			}

			System.out.println("Read " + _files[x]);

			try {
				int i,y;
				y=0;

				BufferedReader dis = new BufferedReader(new FileReader(_files[x]));
				i=getLine(dis);
				while (i>0) {
					String p = new String(_bigbuf, 0, _bufSiz);
					if (p.startsWith("Offset")) {
						// ignore for now
					}
					else {
						int u;

						u=0;
						// The first field is the DAC and is skipped; the rest fill row y in order,
						// so rows are matched to DACs by position, not by value.
						StringTokenizer st = new StringTokenizer(p, ",");
						st.nextToken();
						while (st.hasMoreTokens())
							_working[y][u++] = Misc.atod(st.nextToken());
						y++;
					}
					i=getLine(dis);
				}
				dis.close();

				System.out.println("Computing plane average");
				double davg;
				
				davg = 0;
				y = 0;										
				// Mean over cells inside both windows; for example, two in-window cells of 2.0 and
				// 4.0 give davg 3.0.
				for (int p=0; p<_dacs.length; p++)
					if (_dacs[p] >= _mindac && _dacs[p] <= _maxdac)
						for (int r=0; r<_frequencies.length; r++)
							if (_frequencies[r] >= _minfreq && _frequencies[r] <= _maxfreq) {
								davg += _working[p][r];
								y++;
							}
				davg = davg / (double) y;
				System.out.println("Working offset: " + davg);

				for (int p=0; p<_dacs.length; p++)
					for (int r=0; r<_frequencies.length; r++);

				// see if they're larger than previous dac/freq buckets

				for (int p=0; p<_dacs.length; p++)
					for (int r=0; r<_frequencies.length; r++)
						if (_working[p][r] > _maxes[p][r])
							_maxes[p][r] = _working[p][r];
				// Only the largest plane average is kept, and it is added to every output cell.
				if (davg > _bigoffs)
					_bigoffs = davg;
				System.out.println("Max offset: " + _bigoffs);
			}
			catch (IOException u) {
				System.err.println("Error: " + u.toString());
			}
		}

		try {
			BufferedOutputStream out = new BufferedOutputStream (
					new FileOutputStream(_outputDir+ File.separator + "merge_out.csv"));
			// Output reuses _bigbuf so writeout can emit the saved header and then each row, each
			// ended by CR LF.
			_bigbuf = _title.getBytes();
			_bufSiz = _bigbuf.length;
			writeout(out);
			for (int y=0; y<_dacs.length; y++) {
				StringBuffer sb = new StringBuffer();
				sb.append(_dacs[y]);
				for (int u=0; u<_frequencies.length; u++) {
					double amp;
					// With a maximum of 5.0, _bigoffs 2.0 and clip limits 1.0 to 6.0, the cell
					// becomes 7.0 and is clipped to 6.0.
					amp = _maxes[y][u] + _bigoffs;
					amp = clip(amp);
					sb.append(",");
					sb.append(amp);
				}
				_bigbuf = sb.toString().getBytes();
				_bufSiz = _bigbuf.length;
				writeout(out);
			}
			out.close();
		}
		catch (IOException e) {
			System.err.println("Error: " + e.toString());
		}
		// Exits explicitly so the threads started by the Swing dialogs do not keep the program
		// running.
		System.exit(0);
	}
	
	/**
	 * Reads one nonblank line into _bigbuf and returns its length, or 0 at end of input. Spaces
	 * and CR are dropped, and an LF ends the line only once something is stored, so blank lines
	 * are skipped; a NUL byte or end of stream also ends it. For "12, 3.5" followed by CR LF it
	 * stores "12,3.5" and returns 6.
	 */
	public int getLine(BufferedReader dis)
	throws IOException
	{
		int k;
		_bufSiz = 0;
		for (;;) {
			k = dis.read();
			if (k <= 0) break;
			if (k == 32) continue;
			if (k == 13) continue;
			if (k == 10) {
				if (_bufSiz > 0) break;
				continue;
			}
			_bigbuf[_bufSiz++] = (byte) k;
		}
		return _bufSiz;
	}

	/**
	 * Writes the current line followed by CR LF, the line ending every output row uses.
	 */
	public void writeout(BufferedOutputStream dos) throws IOException  {
		for (int y=0; y<_bufSiz; y++)
			dos.write(_bigbuf[y]);
		dos.write(13);
		dos.write(10);
	}

  /**
   * Bounds a value to the clip range; with limits 1.0 and 6.0, 0.5 gives 1.0 and 7.0 gives 6.0.
   */
  public double clip(double in) {
    if (in < _minclip)
      return _minclip;
    if (in > _maxclip)
      return _maxclip;
    return in;
  }


}
