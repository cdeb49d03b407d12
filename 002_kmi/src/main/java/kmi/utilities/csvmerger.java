/*
 * Joins CSV files taken in several directories into one file per channel, written in the first
 * directory as merged_ plus the channel name plus .csv. Each file name gives the station and
 * channel as its second and third fields, split on underscores and dots. For each such file in the
 * first directory, its rows are copied; then the rows of files with the same station and channel
 * in the later directories are appended, in the order the directories were picked. A row is kept
 * only when its leading offset is larger than the last offset written for that station and
 * channel, held in the chdata table.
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

import kmi.tools.ExtFilenameFilter;
import kmi.tools.Misc;

public class csvmerger {
	public static void main(String[] args) {
		new csvmerger(args);
	}

	/**
	 * Per station and channel record of the last offset written; matches compares both names
	 * exactly.
	 */
	public class chdata {
		String _chn;
		String _sta;
		int _offset;
		
		public chdata (String s, String c) {
			_sta = s;
			_chn = c;
			_offset = 0;
		}
		
		public boolean matches (String s, String c) {
			if (s.equals (_sta) && c.equals(_chn))
				return true;
			return false;
		}
	
		public int getOffs () {
			return _offset;
		}
		
		public void putOffs (int o) {
			_offset = o;
		}
	}
	
	chdata _chdata[];
	byte[] _bigbuf;
	int _bufSiz;
	
	public csvmerger (String[] args) {
		int x;
		// Room for 500 distinct station and channel pairs, filled from the front.
		_chdata = new chdata[500];
		_bigbuf = new byte[65525];

		System.out.println("CSV merger 1.0. When asked, select directories in order data was taken.");
		Vector dirs = new Vector();
		String startDir = ".";
		JFileChooser dc;
		// Directories are picked one by one until the dialog is cancelled; each later dialog opens
		// in the last one chosen.
		while (true) {
			dc = new JFileChooser(startDir);
			dc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			dc.setDialogTitle("Select data directories");
			if (dc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				break;
			// The trailing separator lets file names be appended directly to the path.
			startDir = dc.getSelectedFile().getAbsolutePath() + File.separator;
			dirs.add(startDir);
		}
		if (dirs.size() <= 0) {
			System.err.println("No directories selected");
			System.exit(0);
		}
	
		String dir = (String) dirs.get(0);
		ExtFilenameFilter fn = new ExtFilenameFilter(".csv");
		File dd = new File(dir);
		File df[] = dd.listFiles(fn);
		Vector done = new Vector();
		for (x=0; x<df.length; x++) {
			int p;
			System.out.println("Processing: " + df[x].getPath());
	
			String name = df[x].getName();
			// Skips outputs of an earlier run so they are not merged into themselves.
			if (name.startsWith("merged_"))
				continue;
			// For a name like a_S1_C2.csv, sta is S1 and chn is C2.
			StringTokenizer t = new StringTokenizer(name, "_.");
			t.nextToken(); // ignore the filename
			String sta = t.nextToken();
			String chn = t.nextToken();
	
			int acc;
			acc=0;
			p=0;
			// Finds the pair's slot or takes the first empty one; a found slot has its offset
			// reset to 0, so each first-directory file starts its own rising sequence.
			while (acc < 500) {
				if (_chdata[acc] == null) {
					_chdata[acc] = new chdata(sta, chn);
					p = acc;
					break;
				}
				if (_chdata[acc].matches(sta, chn)) {
					p = acc;
					_chdata[p].putOffs(0);
					break;
				}
				acc++;
			}
	
			String of = dir + "merged_" + chn + ".csv";
			int reset = 0;
	
			File mers = new File(of);
			// The file is started afresh, with its header line, the first time this run uses it, and only once.
			if (mers.exists() == false || done.contains(chn) == false) {
				done.add(chn);
				reset = 1;
			}
	
			try {
				BufferedOutputStream out = new BufferedOutputStream (
						new FileOutputStream(of, reset == 0));
				BufferedReader dis = new BufferedReader(new FileReader(df[x].getPath()));
				int i=getLine(dis);
				while (i>0) {
					String mf = new String(_bigbuf, 0, _bufSiz);
					// The header is written only into a freshly started file; otherwise it is
					// skipped.
					if (mf.startsWith("Offset")) {
						if (reset == 0) {
							i=getLine(dis);
							continue;
						}
						reset = 0;
					}
					else {		
						int off;
		
						off = Misc.atoi(mf);
						// Offsets must rise: after 120 is written, a row with 115 or 120 is
						// dropped, and a row with 130 is written and becomes the new mark.
						if (off <= _chdata[p].getOffs()) {
							i=getLine(dis);
							continue;
						}
						_chdata[p].putOffs(off);
					}
					writeout(out);
					i=getLine(dis);
				}
				// we've found all from the first; now search other
				// directory files for the same channel name
				dis.close();
				// Later directories are scanned in pick order for the same station and channel;
				// their headers are always skipped and the same rising-offset rule applies, so
				// overlapping rows are written once.
				for (int t1=1; t1<dirs.size(); t1++) {
					String mdir = (String) dirs.get(t1);
					File mdirs = new File(mdir);
					File mfiles[] = mdirs.listFiles(fn);
					for (int t2=0; t2<mfiles.length; t2++) {
						String md = mfiles[t2].getName();
						StringTokenizer ek = new StringTokenizer(md, "_.");
						ek.nextToken();
						String sta2 = ek.nextToken();
						String chn2 = ek.nextToken();
						if (sta.equals(sta2) && chn.equals(chn2)) {
							System.out.println("Sub-processing: " + mfiles[t2].getPath());
							dis = new BufferedReader(new FileReader(mfiles[t2].getPath()));
							i=getLine(dis);
							while (i>0) {
								String mf = new String(_bigbuf, 0, _bufSiz);
								if (mf.startsWith("Offset")) {
									i=getLine(dis);
									continue;
								}
								int off;
		
								off = Misc.atoi(mf);
								if (off <= _chdata[p].getOffs()) {
									i=getLine(dis);
									continue;
								}
								_chdata[p].putOffs(off);
								writeout(out);
								i=getLine(dis);
							}
							dis.close();
						}
					}
				}
				
				out.close();
			}
			catch (IOException e) {
				System.err.println("Error: " + e.toString());
			}
		}
	}
	
	/**
	 * Reads one nonblank line into _bigbuf with spaces and CR removed and returns its length, or 0
	 * at end of input or on a NUL byte.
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

	public void writeout(BufferedOutputStream dos) throws IOException  {
		for (int y=0; y<_bufSiz; y++)
			dos.write(_bigbuf[y]);
		dos.write(13);
		dos.write(10);
	}


}
