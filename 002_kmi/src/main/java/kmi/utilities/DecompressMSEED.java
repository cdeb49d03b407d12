/*
 * Decodes a mini-SEED file into a plain text file beside it. main takes the input path from the
 * first argument and creates a ".temp" marker file next to it for the duration of the run. It then
 * calls OutputTxtFiles and deletes the marker. OutputTxtFiles reads the file with
 * MiniSeedChannelHolder, stores the station IDs, timing and samples in fields, and writes them
 * out.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.Language;

public class DecompressMSEED {
	ConfigFile _localCfg = null;

	String _dfiles[] = null;
	String _outputDir = null;
	String _inputDir = null;
	String _path = null;
	
	String	_channelId = null;
	String	_stationId = null;
	String	_networkId = null;
	String	_locationId = null;
	
	private static final int DEFAULT_MSEED_EXP = 9;	//512 bytes

	long	_startTimeMsec;
	int		_sps;
	int		_periodMS;
	int		_scanCount;
	
	static final int RAMSAMPLES = 40000;
	int _chnum;
	int[] _data = null;	// data array

	//-------------------------------------------------------------------------
	public void OutputTxtFiles(String msFile) {
		try {
			boolean readFile = false;
			MiniSeedChannelHolder holder;
			StringBuffer errBuf;
			
			// decompress mini-SEED into arrays
			holder = new MiniSeedChannelHolder(DEFAULT_MSEED_EXP);
			
			// read the file
			errBuf = new StringBuffer();
			// readFile reports failure through its return value and puts the reason into errBuf.
			readFile = holder.readFile(msFile, errBuf);
			// try other record size exponents
			if (!readFile) {					
				holder = new MiniSeedChannelHolder(10);
				errBuf = new StringBuffer();
				readFile = holder.readFile(msFile, errBuf);
				if (!readFile) {
					holder = new MiniSeedChannelHolder(12);
					errBuf = new StringBuffer();
					readFile = holder.readFile(msFile, errBuf);
				}
			}
			if (readFile) {
				_channelId = holder.getChannelID();
				_stationId = holder.getStationID();
				_networkId = holder.getNetworkCode();
				_locationId = holder.getLocationID();
				_sps = holder.getSamplerate();
				// Integer division: 100 samples per second gives 10 ms, 40 gives 25, and 3 gives
				// 333 with the remainder dropped.
				_periodMS = 1000 / _sps;

				_scanCount = holder.getScanCount();			// number of samples
				_startTimeMsec = holder.getStartTimeMsec();	// start time in msec

				// get the int data from holder
				_data = new int[_scanCount];
				for (int i = 0; i < _scanCount; i++) {
					_data[i] = holder.getMData(i);
				}
				
				// write to TXT file
				// Output is msFile plus ".txt": start time in ms, then period in ms, then one
				// sample per line.
				try (BufferedWriter out = new BufferedWriter(new FileWriter(msFile+".txt"))) {
					out.write(String.valueOf(_startTimeMsec)+"\n");
					out.write(String.valueOf(_periodMS)+"\n");
					for (int i = 0; i < _scanCount; i++) {
						out.write(String.valueOf(_data[i])+"\n");
					}
					out.close();
				} catch (IOException e) {
					GUI.error("* "+e.getMessage());
				}
			}
			else {
				GUI.error("* "+errBuf.toString());
				holder.cleanupBeforeExit();
			}
			holder.cleanupBeforeExit();
		} catch (IOException e) {
			GUI.error(Language.translate("*** Can't process input file"));
		}
	}
	
	public static void main(String args[]) {
		try {
			String inputFile = args[0];
			File temp = new File(inputFile+".temp");
			// The marker file stays in place while decoding runs and is deleted once
			// OutputTxtFiles returns.
			temp.createNewFile();
			DecompressMSEED mse = new DecompressMSEED();
			mse.OutputTxtFiles(inputFile);
			temp.delete();
		} catch (IOException e) {}
		
	}

}
