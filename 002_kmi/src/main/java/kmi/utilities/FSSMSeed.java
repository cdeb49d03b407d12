/*
 * Interactive converter between plain-text sample files and miniSEED, driven by Swing dialogs. The
 * constructor loads FSSMSeed.cfg from the user's home directory and takes the remembered folders,
 * full scale and sample rate from it. It then asks for one of four functions and runs it once.
 * Each function picks an input file and an output file with file choosers, stores the chosen
 * folders back into the ConfigFile object, deletes any existing output file and converts the data
 * line by line. The text formats hold one value per line: volts, integer counts or hex words.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Language;
import kmi.tools.Misc;

/**
 * Convert between ASCII and miniSEED
 * 
 */
public class FSSMSeed {

	/**
	 * Capacity limits passed to FileBasedTempDataArray when samples are collected for miniSEED
	 * output.
	 */
	final int MAX_ARRAY = 1000000;
	final int RAMSAMPLES = 800000;
	/**
	 * Encoding selectors compared against _encoding; only STEIM1 selects Steim-1, and any other
	 * value selects Steim-2.
	 */
	final int STEIM1 = 10;
	final int STEIM2 = 11;
	static final int DEFAULT_MSEED_EXP = 9;	
	String _asciiPath;
	String _countsPath;
	String _fullScale;
	String _inASCII;
	String _outASCII;
	String _inMSEED;
	String _outMSEED;
	String _inHex;
	/**
	 * Counts per volt, computed in asciiToCounts from the full-scale entry.
	 */
	double _scaleFactor = 0;
	ConfigFile _cfg;
	int _sps = 100;	
	/**
	 * Set to STEIM2 here and not changed elsewhere in this class, so asciiToMSEED compresses with
	 * Steim-2.
	 */
	int _encoding = STEIM2;
	

	/**
	 * Constructor
	 */
	public FSSMSeed(String[] args) {

		String cfgPath = (System.getProperty("user.home") + File.separatorChar + "FSSMSeed.cfg");

		_cfg = new ConfigFile(cfgPath);
		try {
			// A missing or unreadable config file is ignored, and each getValue or getInt below
			// then falls back to its default.
			_cfg.read();
		} catch (IOException e) {
			// fall back to defaults
		}
		_asciiPath = _cfg.getValue("ASCIIPATH", ".");
		_countsPath = _cfg.getValue("COUNTSPATH", _asciiPath);
		_fullScale = _cfg.getValue("FULLSCALE", "20.0");
		_inASCII = _cfg.getValue("INASCII", ".");
		_outASCII = _cfg.getValue("OUTASCII", ".");
		_inMSEED = _cfg.getValue("INMSEED", ".");
		_outMSEED = _cfg.getValue("OUTMSEED", ".");
		_inHex = _cfg.getValue("INHEX", ".");		
		_sps = _cfg.getInt("SPS", 100);
		
		String ans = GUI.getString("A=ASCII V to Counts\nB=ASCII to MSEED\nC=MSEED to ASCII\nD=Hex to ASCII", "Choose function");
		if (ans == null) {
			GUI.error("No selection");
			return;
		}

		// Only the first letter matters, case-insensitively; an answer starting with any other
		// letter ends without doing anything.
		if (ans.toUpperCase().startsWith("A"))
			asciiToCounts();
		else if (ans.toUpperCase().startsWith("B"))
			asciiToMSEED();
		else if (ans.toUpperCase().startsWith("C"))
			mseedToASCII();
		else if (ans.toUpperCase().startsWith("D"))
			hexToASCII();
	}

	/**
	 * Convert voltage file to counts
	 */
	void asciiToCounts()
	{
		JFileChooser newFileDlg = new JFileChooser(_asciiPath);
		newFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		newFileDlg.setDialogTitle(Language.translate("Open an ASCII file of Volts"));
		if (newFileDlg.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		_cfg.setValue("ASCIIPATH", newFileDlg.getSelectedFile().getParent());

		// Get save file
		JFileChooser openFileDlg = new JFileChooser(_countsPath);
		openFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		openFileDlg.setDialogTitle(Language.translate("Output file in counts"));
		openFileDlg.setFileFilter(new ExtFileFilter(".asc"));
		if (openFileDlg.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String outPath = openFileDlg.getSelectedFile().getPath();
		if (!outPath.toLowerCase().endsWith(".asc")) {
			outPath += ".asc";
		}
		_cfg.setValue("COUNTSPATH", openFileDlg.getSelectedFile().getParent());

		// get full scale range
		_fullScale = GUI.getString("Conversion to Counts","Full Scale", _fullScale);
		_scaleFactor = Misc.atod(_fullScale);
		if (_scaleFactor <= 0) {
			GUI.error("Invalid");
			return;
		}
		// The scale factor is 2^23 counts divided by full scale; with the default 20.0 this is
		// 8388608 / 20 = 419430.4 counts per volt.
		_scaleFactor = (1 << 23) / _scaleFactor;
		_cfg.setValue("FULLSCALE", _fullScale);

		// Go convert
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			// delete output file
			File f = new File(outPath);
			if (f.exists())
				f.delete();
			in = new BufferedReader(new FileReader(newFileDlg.getSelectedFile().getPath()));
			out = new BufferedWriter(new FileWriter(outPath));

			String line;
			for (;;) {
				line = in.readLine();
				if (line == null)
					break;

				double dval = Misc.atod(line);
				dval *= _scaleFactor;
				// The cast truncates toward zero: 1.5 V at full scale 20.0 gives 629145.6, which
				// is written as 629145, and -1.5 V is written as -629145.
				int val = (int) dval;
				out.write(val + "");
				out.write("\n");
			}

		} catch (FileNotFoundException ex) {
			// A missing input file is reported on stdout only; other read or write errors end the
			// conversion silently and leave whatever output was already written.
			System.out.println("Could not find " + newFileDlg.getSelectedFile().getPath());

		} catch (IOException ex) {
			// will just exit
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e2) {
			}
		}
	}
	
	/**
	 * Convert ASCII (in counts) to MSEED
	 */
	void asciiToMSEED()
	{
		DataOutputStream dataStream = null;
		MiniSeedChannelHolder holder;
		final byte[] station = "KMI".getBytes();
		final byte[] network = "KX".getBytes();
		final byte[] location = "KM".getBytes();
		final byte[] channel = "C1".getBytes();
		FileBasedTempDataArray dataArray;
		
		JFileChooser newFileDlg = new JFileChooser(_inASCII);
		newFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		newFileDlg.setDialogTitle(Language.translate("Open an ASCII file of Counts"));
		newFileDlg.setFileFilter(new ExtFileFilter(".asc"));
		if (newFileDlg.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String inPath = newFileDlg.getSelectedFile().getPath();
		if (!inPath.toLowerCase().endsWith(".asc") && !newFileDlg.getSelectedFile().exists()) {
			inPath += ".asc";
		}
		_cfg.setValue("INASCII", newFileDlg.getSelectedFile().getParent());

		// Get save file
		JFileChooser openFileDlg = new JFileChooser(_outMSEED);
		openFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		openFileDlg.setDialogTitle(Language.translate("Output MiniSEED file"));
		openFileDlg.setFileFilter(new ExtFileFilter(".mseed"));
		if (openFileDlg.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String outPath = openFileDlg.getSelectedFile().getPath();
		if (!outPath.toLowerCase().endsWith(".mseed")) {
			outPath += ".mseed";
		}
		_cfg.setValue("OUTMSEED", openFileDlg.getSelectedFile().getParent());

		// get the sample rate
		_sps = Misc.atoi(GUI.getString("Sample rate of the ASCII data","SPS", _sps + ""));
		// The sample rate defaults to the last value used and must be positive; it is passed to
		// the MiniSeedChannelHolder constructor below.
		if(_sps <= 0)
		{
			GUI.error("Invalid");
			return;
		}
		_cfg.setValue("SPS", _sps + "");

		try {
			// The sample buffer is created before any reading, so an I/O error here stops the
			// function before the input is opened.
			dataArray = new FileBasedTempDataArray("samples", RAMSAMPLES, MAX_ARRAY);
		} catch (IOException e1) {
			GUI.error("IO Error: "+e1.toString());
			return;
		} 
		
		int nSamples = 0;
		BufferedReader in = null;
		try {
			// delete output file
			File f = new File(outPath);
			if (f.exists())
				f.delete();
			in = new BufferedReader(new FileReader(newFileDlg.getSelectedFile().getPath()));

			String line;
			for (;;) {
				line = in.readLine();
				if (line == null)
					break;

				int val = Misc.atoi(line);
				// Each line becomes the sample at index nSamples, so nSamples ends as the number
				// of lines read; if reading fails partway, the samples read so far are still
				// encoded.
				dataArray.set(val, nSamples);
				dataArray.setClock((byte)100,nSamples);
				++nSamples;
			}

		} catch (FileNotFoundException ex) {
			System.out.println("Could not find " + newFileDlg.getSelectedFile().getPath());

		} catch (IOException ex) {
			// will just exit
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
			}
		}

		// The holder is sized from the number of samples actually read and is given fixed station,
		// network, location and channel codes.
		holder = new MiniSeedChannelHolder(nSamples, DEFAULT_MSEED_EXP, _sps);
		holder.setStationName(station);
		holder.setNetworkCode(network);
		holder.setLocationCode(location);
		holder.loadData(dataArray);
		holder.setChannelName(channel);
		long now = System.currentTimeMillis();
		// The start time is the current wall-clock time split into whole seconds and milliseconds,
		// not a time taken from the input.
		holder.setTime((int) (now / 1000L), (short) (now % 1000));

		// Do steim
		int x = 0;
		if (_encoding == STEIM1)
			x = holder.compress_steim1(false);
		else
			x = holder.compress_steim2(false);
		
		try {
			DataOutputStream outStream = new DataOutputStream(new FileOutputStream(outPath));
			FileBasedIntArray ba = holder.getCompressedData();
			// The number of 32-bit ints written is the compression result times the record length
			// in ints; for example, a 512-byte record length and a result of 3 write 128 * 3 = 384
			// ints.
			int n = (holder.getDataRecLen() / 4) * x;
			for (int i = 0; i < n; i++) {
				outStream.writeInt(ba.get(i));
			}
			// The holder and the sample buffer are released only after a successful write; an
			// IOException reports the error and returns.
			holder.cleanup();

			outStream.flush();
			outStream.close();
			dataStream = null;
			dataArray.cleanup();
		} catch (IOException e) {
			GUI.error("*** Can't write output file");
			return;
		}
		try {
			if (dataStream != null) {
				dataStream.close();
			}
		} catch (IOException e2) {
		}
	}
	
	/**
	 * Convert miniSEED to ASCII (counts)
	 */
	void mseedToASCII()
	{
		MiniSeedChannelHolder holder;
		
		
		JFileChooser newFileDlg = new JFileChooser(_inMSEED);
		newFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		newFileDlg.setDialogTitle(Language.translate("Open a MiniSEED file"));
		newFileDlg.setFileFilter(new ExtFileFilter(".mseed"));
		if (newFileDlg.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String inPath = newFileDlg.getSelectedFile().getPath();
		if (!inPath.toLowerCase().endsWith(".mseed") && !newFileDlg.getSelectedFile().exists()) {
			inPath += ".mseed";
		}
		_cfg.setValue("INMSEED", newFileDlg.getSelectedFile().getParent());

		// Get save file
		JFileChooser openFileDlg = new JFileChooser(_outASCII);
		openFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		openFileDlg.setDialogTitle(Language.translate("Output ASCII data in counts"));
		openFileDlg.setFileFilter(new ExtFileFilter(".asc"));
		if (openFileDlg.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String outPath = openFileDlg.getSelectedFile().getPath();
		if (!outPath.toLowerCase().endsWith(".asc")) {
			outPath += ".asc";
		}
		_cfg.setValue("OUTASCII", openFileDlg.getSelectedFile().getParent());

		BufferedWriter out = null;
		try {
			// delete output file
			File f = new File(outPath);
			if (f.exists())
				f.delete();
			
			// readFile returns false when the file cannot be read, and that case is reported in a
			// dialog; header fields go to stdout and samples go to the output file.
			holder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);

			// Read file
			if (holder.readFile(inPath, new StringBuffer()) == true) {
																	
				System.out.println("# Station ID: " + holder.getStationID());
				System.out.println("# Location ID: " + holder.getLocationID());
				System.out.println("# Channel ID: " + holder.getChannelID());
				System.out.println("# Network Code: " + holder.getNetworkCode());

				System.out.println("# Start Time: " + holder.getFormattedTime());
				System.out.println("# Samplerate: " + holder.getSamplerate());
				System.out.println("# Encoding format: " + holder.getEncodingFormat());
				System.out.println("# Compression Stats: " + holder.getCompressionStats());
				out = new BufferedWriter(new FileWriter(outPath));

				// Writes one line per scan, each holding the integer value from getMData.
				int nScans = holder.getScanCount();
		        for(int ix = 0; ix < nScans; ++ix)
		        {
					int val = holder.getMData(ix);
					out.write(val + "");
					out.write("\n");						
		        }				
				holder.cleanupBeforeExit();
				if (out != null) {
					out.close();
				}
			} else
				GUI.error("File: " + inPath + " not read.");
		} catch (IOException e2) {
			GUI.error("*** Can't deal with input file");
		}
	}
	
	/**
	 * Convert hex to ASCII (counts)
	 */
	void hexToASCII()
	{
		JFileChooser newFileDlg = new JFileChooser(_inHex);
		newFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		newFileDlg.setDialogTitle(Language.translate("Open an HEX value of raw data"));
		newFileDlg.setFileFilter(new ExtFileFilter(".hex"));
		if (newFileDlg.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String inPath = newFileDlg.getSelectedFile().getPath();
		if (!inPath.toLowerCase().endsWith(".hex") && !newFileDlg.getSelectedFile().exists()) {
			inPath += ".hex";
		}
		_cfg.setValue("INHEX", newFileDlg.getSelectedFile().getParent());

		// Get save file
		JFileChooser openFileDlg = new JFileChooser(_countsPath);
		openFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		openFileDlg.setDialogTitle(Language.translate("Output file in counts"));
		openFileDlg.setFileFilter(new ExtFileFilter(".asc"));
		if (openFileDlg.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String outPath = openFileDlg.getSelectedFile().getPath();
		if (!outPath.toLowerCase().endsWith(".asc")) {
			outPath += ".asc";
		}
		_cfg.setValue("COUNTSPATH", openFileDlg.getSelectedFile().getParent());

		// Go convert
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			// delete output file
			File f = new File(outPath);
			if (f.exists())
				f.delete();
			in = new BufferedReader(new FileReader(inPath));
			out = new BufferedWriter(new FileWriter(outPath));

			String line;
			for (;;) {
				line = in.readLine();
				if (line == null)
					break;

				int val = Misc.htoi(line);
				// Drops the low 8 bits with a sign-preserving shift; a parsed 0x123456 becomes
				// 0x1234 and is written as 4660.
				val = val >> 8;
				out.write(val + "");
				out.write("\n");
			}

		} catch (FileNotFoundException ex) {
			System.out.println("Could not find " + newFileDlg.getSelectedFile().getPath());

		} catch (IOException ex) {
			// will just exit
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e2) {
			}
		}
	}	
	
	public static void main(String[] args) {
		new FSSMSeed(args);
	}
}
